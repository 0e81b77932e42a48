/*
 * Drives the login screen end to end with Robolectric. openLoginScreen stores the device settings
 * and walks from the splash and launch screens into LoginActivity. logIn types the credentials,
 * presses OK and runs the main looper until a screen starts or an alert shows. Each test then
 * checks the next screen, the preference keys the login leaves and the server's record of who is
 * logged in on the POS machine. A second login in the same test first blanks key 0 and opens a
 * fresh login screen.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logging in (LoginActivity) against the stand-in: users manager/manager1 (no shift),
 * cashier/cashier1 (shift required, closed), supervisor/supervisor1 (manager, shift open) on the
 * POS machine 02:00:00:00:00:00 (Handheld POS 1, id 1) of site 1.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTestBase {

    /**
     * A device of the given usage with an LF wedge card reader and its system user set: from the
     * splash screen through the launch screen's Login button to the login screen, as the program goes.
     */
    static LoginActivity openLoginScreen(String usageType) throws Exception {
        // Keys 100 and 101 are written before the splash screen starts, so the whole launch path
        // already sees the usage type ("POS" or "Game") and the card reader setting.
        PreferencesHandler prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
        prefs.saveSharedPrefProperty(100, usageType);
        prefs.saveSharedPrefProperty(101, "LF Wedge");
        LaunchActivity launch = openLaunchFromSplash();
        // The system user goes into encrypted preferences before Login is pressed; the stale-token
        // test later blanks the id again on the login screen.
        EncryptedPreferencesHandler.savePreferences("SystemUserId", "system", launch);
        EncryptedPreferencesHandler.savePreferences("SystemUserPassword", "system1", launch);
        launch.findViewById(R.id.launchLoginPage).performClick();
        // The next screen is recorded only once the main looper runs, which waitFor does. peek
        // leaves the intent in place so getNextStartedActivity can take it.
        StandIn.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Enters the credentials, presses OK and waits for the next screen or an alert. */
    static void logIn(LoginActivity login, String loginId, String password) {
        set(login, R.id.loginEntryField, loginId);
        set(login, R.id.passwordEntryField, password);
        // Clearing the last dialog record means alert() can afterwards find only a dialog raised
        // by this attempt.
        ShadowAlertDialog.reset(); // results arrive on the main looper, which only waitFor runs
        login.findViewById(R.id.loginOkButton).performClick();
        waitForNextScreenOrAlert(login);
    }

    /**
     * The cashier needs a shift and it is closed, so the login ends on ShiftActivity with key 8
     * CLOSED and key 6 N, where the manager gets Y.
     */
    @Test
    public void cashierLogsInOnThePosMachineAndIsSentToOpenAShift() throws Exception {
        LoginActivity login = openLoginScreen("POS");
        logIn(login, "cashier", "cashier1");

        assertEquals(ShiftActivity.class.getName(), nextScreen(login));
        assertEquals("cashier", prefs.getSharedPreferenceValue(0));
        assertEquals("N", prefs.getSharedPreferenceValue(6));
        assertEquals("1", prefs.getSharedPreferenceValue(158));
        assertEquals("Handheld POS 1", prefs.getSharedPreferenceValue(68));
        assertEquals("1", prefs.getSharedPreferenceValue(72));
        assertEquals("CLOSED", prefs.getSharedPreferenceValue(8));
        synchronized (server.getState()) {
            assertEquals("cashier", server.getState().findPosMachine("02:00:00:00:00:00").loggedInLoginId);
        }
    }

    /**
     * A refusal shows the app's ValidationFailedMsg and the server's reason, joined by one space.
     * Nothing is started, key 0 stays empty and the machine keeps no logged-in user.
     */
    @Test
    public void wrongPasswordShowsTheServersRefusalAndClearEmptiesTheFields() throws Exception {
        LoginActivity login = openLoginScreen("POS");
        logIn(login, "cashier", "wrong");
        AlertDialog refusal = alert();
        assertEquals(login.getString(R.string.UserIdPasswordCaption), title(refusal));
        assertEquals(login.getString(R.string.ValidationFailedMsg) + " Invalid login id or password", message(refusal));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs.getSharedPreferenceValue(0));
        synchronized (server.getState()) {
            assertEquals("", server.getState().findPosMachine("02:00:00:00:00:00").loggedInLoginId);
        }

        set(login, R.id.cardNumberEntryFieldInLogin, "1A2B3C4D");
        // Clear also empties the card number typed after the refusal, and puts focus back on the
        // login id field.
        login.findViewById(R.id.loginClearButton).performClick();
        assertEquals("", text(login, R.id.loginEntryField));
        assertEquals("", text(login, R.id.passwordEntryField));
        assertEquals("", text(login, R.id.cardNumberEntryFieldInLogin));
        assertTrue(login.findViewById(R.id.loginEntryField).hasFocus());
    }

    /**
     * With the system user id blanked and key 184 holding a token the running server does not
     * know, the token cannot be renewed, so the alert ends with Unauthorized.
     */
    @Test
    public void aStaleTokenWithoutASystemUserRefusesTheLoginInsteadOfLettingItThrough() throws Exception {
        LoginActivity login = openLoginScreen("POS");
        EncryptedPreferencesHandler.savePreferences("SystemUserId", "", login);
        prefs.saveSharedPrefProperty(184, "token-of-an-earlier-server-run");
        logIn(login, "manager", "manager1");
        AlertDialog refusal = alert();
        assertTrue(message(refusal), message(refusal).endsWith("Unauthorized"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void posUserWithoutAShiftToOpenGoesToTheCardScreen() throws Exception {
        // the manager needs no shift; the supervisor needs one and has it open
        LoginActivity login = openLoginScreen("POS");
        // The manager needs no shift, so OK goes straight to CardActivity with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        logIn(login, "manager", "manager1");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals("com.talrero.handheldapp.CardActivity", next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Y", prefs.getSharedPreferenceValue(6));

        prefs.saveSharedPrefProperty(0, ""); // logged out, as LogOutActivity leaves it
        LoginActivity again = openLoginScreen("POS");
        // The supervisor needs a shift and has it open, so the card screen follows here as well,
        // with key 8 OPEN.
        logIn(again, "supervisor", "supervisor1");
        assertEquals("com.talrero.handheldapp.CardActivity", nextScreen(again));
        assertEquals("OPEN", prefs.getSharedPreferenceValue(8));
    }

    /**
     * The three logins show the order of the choices. With defaults the login goes to
     * GameActivity. With key 113 set to Transaction it goes to TransactionLookupActivity. With key
     * 186 also true it goes to LandingPageActivity even though 113 still says Transaction, so 186
     * wins.
     */
    @Test
    public void gameMachineLoadsItsMachineListThenGoesWhereKey186AndTheRedemptionModeSay() throws Exception {
        LoginActivity login = openLoginScreen("Game");
        logIn(login, "manager", "manager1");
        assertEquals("com.talrero.handheldapp.GameActivity", nextScreen(login));
        // sorted by name; a game machine is no POS machine, so none is logged in on
        assertEquals("[101=Air Hockey, 102=Basketball, 103=Car Racer]", prefs.getSharedPreferenceValue(198));
        synchronized (server.getState()) {
            assertEquals("", server.getState().findPosMachine("02:00:00:00:00:00").loggedInLoginId);
        }

        prefs.saveSharedPrefProperty(113, "Transaction");
        prefs.saveSharedPrefProperty(0, ""); // logged out, as LogOutActivity leaves it
        LoginActivity transactionMode = openLoginScreen("Game");
        logIn(transactionMode, "manager", "manager1");
        Intent next = shadowOf(transactionMode).getNextStartedActivity();
        assertEquals(TransactionLookupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Login", next.getStringExtra("Caller"));

        prefs.saveSharedPrefProperty(186, "true");
        prefs.saveSharedPrefProperty(0, ""); // logged out, as LogOutActivity leaves it
        LoginActivity landing = openLoginScreen("Game");
        logIn(landing, "manager", "manager1");
        assertEquals(LandingPageActivity.class.getName(), nextScreen(landing));
    }

    @Test
    public void gameMachineOfAnUnknownSiteGetsNoListAndStaysOnTheLoginScreen() throws Exception {
        // Site 7 is unknown to the server. Key 198 starts with a one-machine list, so the test can
        // see that the failure clears an older list.
        prefs.saveSharedPrefProperty(188, "7");
        prefs.saveSharedPrefProperty(198, "[101=Air Hockey]");
        LoginActivity login = openLoginScreen("Game");
        logIn(login, "manager", "manager1");
        AlertDialog failed = alert();
        assertEquals(login.getString(R.string.MachineNameCaption), title(failed));
        // Here the server's reason is shown alone, under MachineNameCaption, without the
        // ValidationFailedMsg prefix a refused password gets.
        assertEquals("Site 7 not found", message(failed));
        assertEquals("", prefs.getSharedPreferenceValue(198));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
