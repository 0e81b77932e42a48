package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.PaymentProcessors;
import com.talrero.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests share. Each test gets the stand-in server, fresh from its data files, with the
 * app's server settings pointed at it, and the app's preferences; afterwards the server stops and
 * the crash handler the screens install, which ends the process, is taken out again so that it
 * cannot end a later test. Below, the steps through screens and the looks at them that tests of
 * several areas take.
 */
public abstract class StandInTestBase {

    protected StubServer server;
    protected PreferencesHandler prefs;
    private Thread.UncaughtExceptionHandler crashHandler;
    /** The folder where the serial, I2C and printer stand-ins find their devices, once useDevices made it. */
    protected File devices;

    @Before
    public void startServer() throws Exception {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = StandIn.start(RuntimeEnvironment.getApplication());
        prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        if (devices != null) {
            System.clearProperty("stub.devices");
            for (File device : devices.listFiles())
                device.delete();
            devices.delete();
        }
    }

    /** Makes the devices folder and points the device stand-ins (the stub.devices property) at it. */
    protected File useDevices() throws Exception {
        devices = Files.createTempDirectory("devices").toFile();
        System.setProperty("stub.devices", devices.getPath());
        return devices;
    }

    /** Appends bytes to what the device (a file in the devices folder) sends. */
    protected void appendTo(String device, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(devices, device), true)) {
            out.write(bytes);
        }
    }

    /** Appends a line to what the device sends; an empty one only makes the device. */
    protected void appendTo(String device, String line) throws Exception {
        appendTo(device, (line.isEmpty() ? "" : line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** What the payment processors' stand-in has charged to the card and not given back. */
    double used(String card) {
        synchronized (server.getState()) {
            for (PaymentProcessors.Card c : server.getState().payments.cards)
                if (c.number.equals(card))
                    return c.used;
        }
        throw new AssertionError("no card " + card);
    }

    String pref(int key) throws Exception {
        return prefs.getSharedPreferenceValue(key);
    }

    /**
     * A POS device (key 100 "POS") whose user logs in with the login screen and lands on the card
     * screen, as the program goes; returns the card screen's controller.
     */
    static org.robolectric.android.controller.ActivityController<CardActivity> openCardScreen(String loginId, String password) throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, loginId, password);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(CardActivity.class, next).setup();
    }

    static LaunchActivity openLaunchFromSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.clientImageView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
    }

    /** Presses a header button (Home, Config, Logout) and answers the confirmation it asks; returns that. */
    static AlertDialog pressHeaderButton(Activity screen, int buttonId, int answer) {
        ShadowAlertDialog.reset();
        screen.findViewById(buttonId).performClick();
        AlertDialog confirmation = alert();
        confirmation.getButton(answer).performClick();
        idle();
        return confirmation;
    }

    /** Runs what the main looper has due now (dialog clicks, broadcasts). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the screen the given one started last. */
    static String nextScreen(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /** The showing alert that is not a progress dialog, or null. */
    static AlertDialog alert() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing() ? latest : null;
    }

    /** Waits, while background tasks finish, until the screen has started another or shown an alert. */
    static void waitForNextScreenOrAlert(Activity screen) {
        StandIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || alert() != null);
    }

    /** Waits for an alert (not a progress dialog) shown after the given dialog. */
    static AlertDialog alertAfter(Dialog before) {
        StandIn.waitFor(() -> alert() != null && alert() != before);
        return alert();
    }

    /** Clicks the view and waits for the alert that answers the click. */
    static AlertDialog clickForAlert(View view) {
        AlertDialog before = alert();
        view.performClick();
        return alertAfter(before);
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void set(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    static String cell(TableRow row, int column) {
        return ((TextView) row.getChildAt(column)).getText().toString();
    }

    static String cell(TableLayout table, int row, int column) {
        return cell((TableRow) table.getChildAt(row), column);
    }

    /** The one view of the screen showing the given text (for buttons without an id). */
    static View viewWithText(Activity screen, int textId) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** An NFC tag with this id, as Android delivers it to the screen in front. */
    static Intent nfcTagDiscovered(byte[] id) {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0));
        intent.putExtra(NfcAdapter.EXTRA_ID, id);
        return intent;
    }
}
