package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private StubServer server;
    private PreferencesHandler prefs;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start(RuntimeEnvironment.getApplication());
        prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        prefs.saveSharedPrefProperty(100, "POS");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.launchLoginPage).performClick();
        TextView status = launch.findViewById(R.id.statusLine6);
        long end = System.currentTimeMillis() + 15000;
        String last = "";
        while (System.currentTimeMillis() < end && shadowOf(launch).peekNextStartedActivity() == null) {
            try { StandIn.waitFor(() -> false); } catch (AssertionError e) {}
        }
        System.out.println("STATUS: " + status.getText());
        System.out.println("STARTED: " + shadowOf(launch).peekNextStartedActivity());
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) System.out.println("DIALOG: " + shadowOf((android.app.AlertDialog) d).getMessage());
        System.out.println("91=" + prefs.getSharedPreferenceValue(91) + " 92=" + prefs.getSharedPreferenceValue(92) + " 93=" + prefs.getSharedPreferenceValue(93));
    }
}
