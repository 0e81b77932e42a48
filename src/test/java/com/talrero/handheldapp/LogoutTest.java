package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging out (LogOutActivity, opened by the header's Logout) against the stand-in: the manager,
 * who needs no shift, logs in on this POS machine and out again.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends StandInTestBase {

    /** The login keys LogOutActivity clears. */
    private static final int[] LOGIN_KEYS = { 0, 1, 6, 8, 152, 154, 184 };

    /** The launch screen Logout was pressed on. */
    private LaunchActivity launch;

    /** Logs the manager in and presses Logout on the launch screen's header; returns the logout screen's intent. */
    private Intent logInThenPressLogout() throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, "manager", "manager1");
        assertEquals("com.talrero.handheldapp.CardActivity", nextScreen(login));
        assertEquals("manager", prefs.getSharedPreferenceValue(0));

        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        pressHeaderButton(launch, R.id.iconFoundationLogOut, DialogInterface.BUTTON_POSITIVE);
        Intent logout = shadowOf(launch).getNextStartedActivity();
        assertEquals(LogOutActivity.class.getName(), logout.getComponent().getClassName());
        return logout;
    }

    private static String status(LogOutActivity screen) {
        return text(screen, R.id.logoutStatusLine1);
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

        pressHeaderButton(screen, R.id.iconFoundationHome, DialogInterface.BUTTON_POSITIVE);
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
