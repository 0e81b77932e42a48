/*
 * Drives the launch activity under Robolectric against the server object from the base class. Each
 * test edits that server's shared state inside a synchronized block, opens a fresh LaunchActivity
 * and clicks Login. It then waits for either a started activity or an alert, and checks the next
 * screen's class name, the alert text and the preference keys the launch wrote. The @Before hook
 * sets key 100 to POS, so each test starts as a POS device unless it overwrites that key. The scan
 * tests instead save an address nothing answers at in key 2 and drive the start and stop buttons.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrero.stubserver.State;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launch screen against the stand-in: server check, POS device validation (this device's MAC
 * is 02:00:00:00:00:00, Handheld POS 1), APK update, splash image, FirstData key, then the next
 * screen; the server scan; the update download (UpdateAPKActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends StandInTestBase {

    /**
     * The MAC this device reports. The refused-machine test moves the server's record away from it
     * and back, and both refusal messages are expected to end with it.
     */
    private static final String MAC = "02:00:00:00:00:00";

    @Before
    public void makeThisAPosMachine() throws Exception {
        // Key 100 holds the device's usage type, which picks the screen Login goes to. Tests
        // needing Game, Reservation or an empty type overwrite it after this runs.
        prefs.saveSharedPrefProperty(100, "POS");
    }

    /** Opens the launch screen as the splash screen does. */
    private static LaunchActivity openLaunchScreen() {
        // The intent carries no extras. setup() runs create, start and resume, so the Login button
        // is wired before any test clicks it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    /** Presses Login and waits for the next screen or an alert. */
    private static void pressLogin(LaunchActivity launch) {
        // Clears the dialog Robolectric last recorded, so that a dialog shown by an earlier press
        // in the same test is not mistaken for this press's alert.
        ShadowAlertDialog.reset();
        launch.findViewById(R.id.launchLoginPage).performClick();
        waitForNextScreenOrAlert(launch);
    }

    /** Clicks a dialog button; the dialog delivers the click through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        // performClick only hands the click to the dialog, so the main looper must run before the
        // caller can see what the button did.
        dialog.getButton(button).performClick();
        idle();
    }

    private static String status(LaunchActivity launch) {
        return text(launch, R.id.statusLine6);
    }

    /**
     * Used where a test repeats the whole launch several times and only the final screen matters,
     * as the splash test does after each change to the site.
     */
    private static void loginOpensTheLoginScreen() {
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);
        assertEquals("com.talrero.handheldapp.LoginActivity", nextScreen(launch));
    }

    /** The APK's download address on the stand-in, at the address and port key 2 names. */
    private String apkUrl() throws Exception {
        // Reads key 2 at call time, because a scan can replace the saved address during a test.
        return "http://" + prefs.getSharedPreferenceValue(2) + "/APK/handheldapp.apk";
    }

    @Test
    public void loginChecksServerAndDeviceThenOpensTheLoginScreen() throws Exception {
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);

        // No alert at all means none of the launch steps stopped to ask or report anything.
        assertNull(alert());
        assertEquals("com.talrero.handheldapp.LoginActivity", nextScreen(launch));
        // Keys 91 to 93 hold the splash file name, its modification time turned from the server's
        // ISO form into day-month-year with dashes, and a flag saying whether this launch fetched
        // the image.
        assertEquals("splash.png", prefs.getSharedPreferenceValue(91));
        assertEquals("15-01-2024 10:30:00", prefs.getSharedPreferenceValue(92));
        assertEquals("Y", prefs.getSharedPreferenceValue(93));
    }

    @Test
    public void splashImageIsFetchedAgainOnlyWhenTheServersIsNewer() throws Exception {
        // Pre-stores the time the server reports, so the first launch finds it equal and writes N
        // in key 93 instead of fetching.
        prefs.saveSharedPrefProperty(92, "15-01-2024 10:30:00");
        loginOpensTheLoginScreen();
        assertEquals("N", prefs.getSharedPreferenceValue(93));

        // Server state is only ever changed or read holding its monitor, as every access in these
        // tests does.
        synchronized (server.getState()) {
            // A later time than the saved one makes the next launch fetch again and store that
            // time in key 92 in the app's format.
            server.getState().site.splashImageModified = "2024-02-01T09:00:00";
        }
        loginOpensTheLoginScreen();
        assertEquals("Y", prefs.getSharedPreferenceValue(93));
        assertEquals("01-02-2024 09:00:00", prefs.getSharedPreferenceValue(92));

        // the site has no image any more
        synchronized (server.getState()) {
            // An empty image name clears all three splash keys rather than keeping the last image.
            server.getState().site.splashImage = "";
        }
        loginOpensTheLoginScreen();
        assertEquals("", prefs.getSharedPreferenceValue(91));
        assertEquals("", prefs.getSharedPreferenceValue(92));
        assertEquals("N", prefs.getSharedPreferenceValue(93));
    }

    @Test
    public void loggedInUserGoesToTheScreenOfTheDevicesUsage() throws Exception {
        // the cashier must open a shift on a POS machine; the server reports it closed
        prefs.saveSharedPrefProperty(0, "cashier");
        // Key 0 is the logged-in user and key 9 says whether that user needs a shift. With Y, the
        // closed shift state lands in key 8 and ShiftActivity opens with Caller set to Login.
        prefs.saveSharedPrefProperty(9, "Y");
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);
        // Read directly rather than through nextScreen, so that the Caller extra of the same
        // intent can be checked.
        Intent shift = shadowOf(launch).getNextStartedActivity();
        assertEquals("com.talrero.handheldapp.ShiftActivity", shift.getComponent().getClassName());
        assertEquals("Login", shift.getStringExtra("Caller"));
        assertEquals("CLOSED", prefs.getSharedPreferenceValue(8));

        // the manager needs no shift
        prefs.saveSharedPrefProperty(0, "manager");
        prefs.saveSharedPrefProperty(9, "N");
        launch = openLaunchScreen();
        pressLogin(launch);
        assertEquals("com.talrero.handheldapp.CardActivity", nextScreen(launch));

        // The user stays logged in and only the usage type changes, so a Game device goes straight
        // to GameActivity.
        prefs.saveSharedPrefProperty(100, "Game");
        launch = openLaunchScreen();
        pressLogin(launch);
        assertEquals(GameActivity.class.getName(), nextScreen(launch));

        // a reservation device starts a new reservation: the saved one is cleared
        prefs.saveSharedPrefProperty(100, "Reservation");
        // Keys 36 and 58 hold the saved reservation's fields. A Reservation device empties both
        // before opening MakeReservationActivity.
        prefs.saveSharedPrefProperty(36, "Birthday package");
        prefs.saveSharedPrefProperty(58, "2");
        launch = openLaunchScreen();
        pressLogin(launch);
        assertEquals("com.talrero.handheldapp.MakeReservationActivity", nextScreen(launch));
        assertEquals("", prefs.getSharedPreferenceValue(36));
        assertEquals("", prefs.getSharedPreferenceValue(58));

        // a device without a usage type is stopped there
        prefs.saveSharedPrefProperty(100, "");
        launch = openLaunchScreen();
        pressLogin(launch);
        // An empty usage type raises UsageErrorMsg and starts no screen.
        assertEquals(launch.getString(R.string.UsageErrorMsg), message(alert()));
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void posMachineNotKnownOrNotActiveIsRefused() throws Exception {
        synchronized (server.getState()) {
            // With the record under another MAC, the lookup by this device's MAC fails. The
            // expected text names the MAC twice: once inside the refusal and once appended after
            // it.
            server.getState().findPosMachine(MAC).macAddress = "02:00:00:00:00:01";
        }
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);
        assertEquals("POS machine " + MAC + " is not registered " + MAC, message(alert()));
        assertEquals(launch.getString(R.string.deviceValidationFailed), status(launch));
        // A refused device also disables Login, so the screen offers no retry.
        assertFalse(launch.findViewById(R.id.launchLoginPage).isEnabled());
        assertNull(shadowOf(launch).getNextStartedActivity());

        synchronized (server.getState()) {
            State.PosMachine machine = server.getState().findPosMachine("02:00:00:00:00:01");
            machine.macAddress = MAC;
            // Restores the MAC but marks the machine inactive. The app then shows its own
            // posNotValid text followed by the MAC.
            machine.active = false;
        }
        launch = openLaunchScreen();
        pressLogin(launch);
        assertEquals(launch.getString(R.string.posNotValid) + " " + MAC, message(alert()));
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    /** The FirstData settings of the stand-in's merchant, keys 131 to 142; key 130 asks for a new key. */
    private void saveFirstDataSettings(String merchantId) throws Exception {
        // U in key 130 asks for a new key. A successful fetch rewrites it to F, and a failure
        // leaves U.
        prefs.saveSharedPrefProperty(130, "U");
        prefs.saveSharedPrefProperty(131, "30");
        prefs.saveSharedPrefProperty(132, "160");
        prefs.saveSharedPrefProperty(133, "00010000001");
        prefs.saveSharedPrefProperty(134, "HANDHELDPOS");
        prefs.saveSharedPrefProperty(135, "RCT001");
        prefs.saveSharedPrefProperty(136, "00000001");
        prefs.saveSharedPrefProperty(137, merchantId);
        prefs.saveSharedPrefProperty(138, "10001");
        prefs.saveSharedPrefProperty(139, "840");
        prefs.saveSharedPrefProperty(140, "5812");
        prefs.saveSharedPrefProperty(141, "RPGTT");
        // Key 33 supplies the port of the FirstData endpoint, so the app's key request goes to the
        // test server over HTTPS.
        prefs.saveSharedPrefProperty(142, "https://127.0.0.1:" + prefs.getSharedPreferenceValue(33) + "/firstdata");
    }

    @Test
    public void firstDataKeyIsFetchedAndReportedToTheServerBeforeLogin() throws Exception {
        saveFirstDataSettings("RCTST0000001");
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);

        assertEquals("com.talrero.handheldapp.LoginActivity", nextScreen(launch));
        // Exactly one key is issued, and the site stores id 1 together with the very key issued
        // under that id.
        assertEquals("F", prefs.getSharedPreferenceValue(130));
        synchronized (server.getState()) {
            Map<String, String> issued = server.getState().issuedFirstDataKeys;
            assertEquals(1, issued.size());
            assertEquals("1", server.getState().site.firstDataKeyId);
            assertEquals(issued.get("1"), server.getState().site.firstDataKey);
        }
    }

    @Test
    public void firstDataKeyFailureIsShownAndLoginGoesOn() throws Exception {
        // the processor does not know the merchant
        saveFirstDataSettings("RCTST0000009");
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);
        AlertDialog declined = alert();
        assertTrue(message(declined), message(declined).endsWith("FirstData request failed: AuthenticationError"));
        // A key failure does not stop the launch: OK on the dialog continues to LoginActivity.
        click(declined, DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.talrero.handheldapp.LoginActivity", nextScreen(launch));
        assertEquals("U", prefs.getSharedPreferenceValue(130));
        synchronized (server.getState()) {
            assertEquals("", server.getState().site.firstDataKeyId);
        }

        // settings missing: no request at all
        prefs.clearSharedPreferenceValue(142);
        launch = openLaunchScreen();
        pressLogin(launch);
        AlertDialog missing = alert();
        assertEquals(launch.getString(R.string.fDKeyFetchFailed), message(missing));
        click(missing, DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.talrero.handheldapp.LoginActivity", nextScreen(launch));
    }

    /**
     * Saves a server address nothing answers at, presses Login, waits for the scan to be offered
     * and starts it. The scan tries the saved subnet's addresses without a port, so port 80.
     */
    private LaunchActivity startScanFrom(String savedAddress) throws Exception {
        prefs.saveSharedPrefProperty(2, savedAddress);
        LaunchActivity launch = openLaunchScreen();
        Button startScan = launch.findViewById(R.id.startScan);
        // Clicked directly rather than through pressLogin, because a failed server check leads to
        // the scan offer, not to a screen or alert. The wait is therefore on the scan button.
        launch.findViewById(R.id.launchLoginPage).performClick();
        StandIn.waitFor(startScan::isEnabled);
        assertTrue(status(launch).startsWith(launch.getString(R.string.initiateScan)));
        startScan.performClick();
        return launch;
    }

    @Test
    public void scanFindsTheServerOnTheSavedSubnetThenGoesOn() throws Exception {
        // A host that does not answer, on the server's own subnet. The scan reaches the server,
        // saves its address in key 2 in place of the old one, and login proceeds.
        LaunchActivity launch = startScanFrom("127.0.0.9");
        StandIn.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals("com.talrero.handheldapp.LoginActivity", nextScreen(launch));
        assertEquals("127.0.0.1", prefs.getSharedPreferenceValue(2));
    }

    @Test
    public void stopEndsTheScan() throws Exception {
        LaunchActivity launch = startScanFrom("127.0.0.9");
        assertTrue(launch.findViewById(R.id.stop).isEnabled());
        // After Stop, the status falls back to the scan prompt, the two buttons swap back, key 2
        // keeps the saved address and no screen starts.
        launch.findViewById(R.id.stop).performClick();
        // the address being checked answers no more; no other is tried
        StandIn.waitFor(() -> status(launch).startsWith(launch.getString(R.string.initiateScan)));
        assertTrue(launch.findViewById(R.id.startScan).isEnabled());
        assertFalse(launch.findViewById(R.id.stop).isEnabled());
        assertEquals("127.0.0.9", prefs.getSharedPreferenceValue(2));
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void scanOfASubnetWithoutServerEndsAtDotOne() throws Exception {
        // A subnet with no server: the scan ends with serverScanFailed, disables Login, Start and
        // Stop, and leaves key 2 as it was.
        LaunchActivity launch = startScanFrom("127.0.1.9");
        StandIn.waitFor(() -> status(launch).equals(launch.getString(R.string.serverScanFailed)));
        assertFalse(launch.findViewById(R.id.launchLoginPage).isEnabled());
        assertFalse(launch.findViewById(R.id.startScan).isEnabled());
        assertFalse(launch.findViewById(R.id.stop).isEnabled());
        assertEquals("127.0.1.9", prefs.getSharedPreferenceValue(2));
    }

    @Test
    public void newerApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        synchronized (server.getState()) {
            // A versionCode above the app's own, which key 90 shows as 1, makes the launch offer
            // the update and set key 88 to Y.
            server.getState().apk.versionCode = 2;
        }
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);
        AlertDialog prompt = alert();
        assertEquals(launch.getString(R.string.apkUpdateAvailableMessage), message(prompt));
        assertEquals("Y", prefs.getSharedPreferenceValue(88));
        assertEquals("1", prefs.getSharedPreferenceValue(90));
        click(prompt, DialogInterface.BUTTON_POSITIVE);

        // The update screen receives the new version code as a string and the download URL built
        // from key 2.
        Intent update = shadowOf(launch).getNextStartedActivity();
        assertEquals("2", update.getStringExtra("updatableAppVersionCode"));
        assertEquals(apkUrl(), update.getStringExtra("updatableAppUrl"));
        assertEquals(UpdateAPKActivity.class.getName(), update.getComponent().getClassName());
        // Building the screen starts the download. Install is enabled once the file is complete,
        // and its bytes must equal the APK in the project's stubs folder.
        UpdateAPKActivity screen = Robolectric.buildActivity(UpdateAPKActivity.class, update).setup().get();
        StandIn.waitFor(() -> screen.findViewById(R.id.installAPK).isEnabled());
        File apk = new File(screen.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "handheldapp.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/apk/handheldapp.apk")), Files.readAllBytes(apk.toPath()));

        // Install hands the file over as ACTION_VIEW with the APK MIME type, through a content URI
        // of the app's provider, and grants read permission.
        screen.findViewById(R.id.installAPK).performClick();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.talrero.handheldapp.provider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(uri.getPath().endsWith("/handheldapp.apk"));
    }

    @Test
    public void updateMissingOnTheServerEndsTheDownloadWithItsStatus() throws Exception {
        synchronized (server.getState()) {
            server.getState().apk.versionCode = 2;
            // Names a file the server does not have, so the download ends with HTTP 404.
            server.getState().apk.file = "handheldapp-2.apk";
        }
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);
        click(alert(), DialogInterface.BUTTON_POSITIVE);

        UpdateAPKActivity screen = Robolectric.buildActivity(UpdateAPKActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        TextView status = screen.findViewById(R.id.apkDownloadStatusUpdator);
        // A failed download shows downloadFailed plus the HTTP status, hides the progress bar and
        // keeps Install disabled.
        StandIn.waitFor(() -> status.getText().toString().startsWith(screen.getString(R.string.downloadFailed)));
        assertTrue(status.getText().toString().endsWith("HTTP status: 404"));
        assertEquals(View.GONE, screen.findViewById(R.id.apkDownloadProgressBar).getVisibility());
        assertFalse(screen.findViewById(R.id.installAPK).isEnabled());
    }

    @Test
    public void pendingUpdateShowsTheUpdateButtonAndIsMandatoryAfterItsDay() throws Exception {
        synchronized (server.getState()) {
            server.getState().apk.versionCode = 2;
        }
        // "Remind later" goes on to login; the update stays pending from today
        LaunchActivity launch = openLaunchScreen();
        pressLogin(launch);
        // The negative button is Remind later.
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        StandIn.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals("com.talrero.handheldapp.LoginActivity", nextScreen(launch));

        // the next start shows the update button, which opens the update screen at once
        LaunchActivity again = openLaunchScreen();
        // The pending update survives the restart, so the indicator is visible and opens the
        // update screen without any dialog.
        View updateButton = again.findViewById(R.id.updateApplicationIndicator);
        assertEquals(View.VISIBLE, updateButton.getVisibility());
        updateButton.performClick();
        StandIn.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(apkUrl(), shadowOf(again).getNextStartedActivity().getStringExtra("updatableAppUrl"));

        // released on an earlier day: the update can no longer be put off
        prefs.saveSharedPrefProperty(89, "01-01-2024");
        LaunchActivity later = openLaunchScreen();
        pressLogin(later);
        AlertDialog mandatory = alert();
        assertEquals(later.getString(R.string.apkObsoleteMessage), message(mandatory));
        assertFalse(shadowOf(mandatory).isCancelable());
        assertEquals(View.GONE, mandatory.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
