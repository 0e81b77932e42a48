package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logging out (LogOutActivity, opened by the header's Logout) against the stand-in: the manager,
 * who needs no shift, logs in on this POS machine and out again.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /** The login keys LogOutActivity clears. */
    private static final int[] LOGIN_KEYS = { 0, 1, 6, 8, 152, 154, 184 };

    private StubServer server;
    private PreferencesHandler prefs;
    /** The launch screen Logout was pressed on. */
    private LaunchActivity launch;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start(RuntimeEnvironment.getApplication());
        prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Presses a header button of the screen and confirms. */
    private static void headerButton(Activity screen, int id) {
        ShadowAlertDialog.reset();
        screen.findViewById(id).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the manager in and presses Logout on the launch screen's header; returns the logout screen's intent. */
    private Intent logInThenPressLogout() throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, "manager", "manager1");
        assertEquals("com.talrero.handheldapp.CardActivity", LoginTest.started(login));
        assertEquals("manager", prefs.getSharedPreferenceValue(0));

        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        headerButton(launch, R.id.iconFoundationLogOut);
        Intent logout = shadowOf(launch).getNextStartedActivity();
        assertEquals(LogOutActivity.class.getName(), logout.getComponent().getClassName());
        return logout;
    }

    private static String status(LogOutActivity screen) {
        return ((TextView) screen.findViewById(R.id.logoutStatusLine1)).getText().toString();
    }

    private static boolean done(LogOutActivity screen) {
        return !status(screen).equals(screen.getString(R.string.loggingOutText));
    }

    @Test
    public void logoutEndsTheSessionOnTheServerClearsTheLoginAndGoesHome() throws Exception {
        LogOutActivity screen = Robolectric.buildActivity(LogOutActivity.class, logInThenPressLogout()).setup().get();
        StandIn.waitFor(() -> done(screen));

        assertEquals(screen.getString(R.string.logoutMessage), status(screen));
        for (int key : LOGIN_KEYS)
            assertEquals("key " + key, "", prefs.getSharedPreferenceValue(key));
        synchronized (server.getState()) {
            assertEquals("", server.getState().findPosMachine("02:00:00:00:00:00").loggedInLoginId);
            assertTrue(server.getState().tokens.isEmpty());
        }

        headerButton(screen, R.id.iconFoundationHome);
        assertEquals(LaunchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenIsRenewedButASystemUserTheServerRefusesKeepsTheLogin() throws Exception {
        // a token the server no longer knows: the system user logs in again and the logout goes on
        Intent logout = logInThenPressLogout();
        prefs.saveSharedPrefProperty(184, "expired");
        int tokens;
        synchronized (server.getState()) {
            tokens = server.getState().tokens.size();
        }
        LogOutActivity screen = Robolectric.buildActivity(LogOutActivity.class, logout).setup().get();
        StandIn.waitFor(() -> done(screen));
        assertEquals(screen.getString(R.string.logoutMessage), status(screen));
        assertEquals("", prefs.getSharedPreferenceValue(0));
        synchronized (server.getState()) {
            assertEquals(tokens, server.getState().tokens.size()); // the new token has ended too
        }

        // the server refuses the system user: its message is shown and the login is kept
        logout = logInThenPressLogout();
        prefs.saveSharedPrefProperty(184, "expired");
        EncryptedPreferencesHandler.savePreferences("SystemUserPassword", "wrong", launch);
        LogOutActivity refused = Robolectric.buildActivity(LogOutActivity.class, logout).setup().get();
        StandIn.waitFor(() -> done(refused));
        assertEquals("Invalid system user id or password", status(refused));
        assertEquals("manager", prefs.getSharedPreferenceValue(0));
    }
}
