package com.talrero.handheldapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/server) on loopback, SOAP on port 80 (so that addresses
 * without a port reach it, as the server scan makes them; system property stub.soapPort names
 * another) and REST on the port of system property stub.restPort (443 in the pom's test run: the
 * screen saver's images; else a free port), and points the app's server settings at it: key 2
 * (SOAP), keys 191 and 33 (REST).
 */
public final class StandIn {

    private StandIn() {}

    public static StubServer start(Context context) throws Exception {
        FakeAndroidKeyStore.install();
        StubServer server = new StubServer();
        int[] ports = server.start(Integer.getInteger("stub.soapPort", 80), Integer.getInteger("stub.restPort", 0));
        PreferencesHandler prefs = new PreferencesHandler(context);
        prefs.saveSharedPrefProperty(2, StubServer.LOOPBACK + (ports[0] == 80 ? "" : ":" + ports[0]));
        prefs.saveSharedPrefProperty(191, StubServer.LOOPBACK);
        prefs.saveSharedPrefProperty(33, String.valueOf(ports[1]));
        return server;
    }

    /**
     * Runs the main looper, and the clock with it, until the condition holds: background tasks
     * post their results to the main looper, and delayed messages wait for the clock.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
