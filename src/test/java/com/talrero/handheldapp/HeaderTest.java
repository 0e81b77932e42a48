/*
 * Exercises the header shared by the foundation screens and the crash screen it leads to. Each
 * header button raises a confirmation dialog before starting its screen. The online indicator's
 * picture follows the server status, polled on the main looper at the interval in key 179. Most
 * tests open the launch screen through openLaunchFromSplash, advance the Robolectric main looper
 * clock to make polls due, and compare the indicator drawable's resource id. One test checks that
 * a check still running when the screen pauses schedules no further check. The last sends an
 * uncaught worker-thread exception to the crash screen.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the header's Home, Config and Logout buttons and the online indicator; job 8: the crash screen. */
@RunWith(RobolectricTestRunner.class)
public class HeaderTest extends StandInTestBase {

    /** Presses a header button, checks the confirmation and answers it with the given button. */
    private static Intent clickAndAnswer(LaunchActivity launch, int buttonId, int answer) {
        // pressHeaderButton clicks the button and answers the dialog it returns; every header
        // button uses the same confirmation title and message.
        AlertDialog confirmation = pressHeaderButton(launch, buttonId, answer);
        assertEquals(launch.getString(R.string.confirmationTitle), title(confirmation));
        assertEquals(launch.getString(R.string.confirmationMessage), message(confirmation));
        // Gives null when the answer started no screen, as with the negative button.
        return shadowOf(launch).getNextStartedActivity();
    }

    private static int indicatorArt(ImageView indicator) {
        // Returns 0 when no picture is set; otherwise the resource id the drawable was created
        // from, for comparison with the online and offline drawables.
        return indicator.getDrawable() == null ? 0 : shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void headerButtonsAskFirstThenGoHomeToConfigurationAndToLogout() throws Exception {
        prefs.saveSharedPrefProperty(0, "manager");
        LaunchActivity launch = openLaunchFromSplash();

        assertNull(clickAndAnswer(launch, R.id.iconFoundationHome, DialogInterface.BUTTON_NEGATIVE));

        Intent home = clickAndAnswer(launch, R.id.iconFoundationHome, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LaunchActivity.class.getName(), home.getComponent().getClassName());
        // Home reopens the launch screen with CLEAR_TOP, which drops the screens stacked above it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        Intent config = clickAndAnswer(launch, R.id.iconFoundationConfig, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConfigurationActivity.class.getName(), config.getComponent().getClassName());

        Intent logout = clickAndAnswer(launch, R.id.iconFoundationLogOut, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LogOutActivity.class.getName(), logout.getComponent().getClassName());
        // The logout intent carries the header's caller name under "callerTask".
        assertEquals("FoundationActivity", logout.getStringExtra("callerTask"));
    }

    @Test
    public void logoutWithNobodyLoggedInSaysSoAndGoesNowhere() throws Exception {
        // An empty user in key 0 counts as nobody logged in: the confirmation still shows, but
        // nothing starts and a failure alert follows.
        prefs.saveSharedPrefProperty(0, "");
        LaunchActivity launch = openLaunchFromSplash();
        assertNull(clickAndAnswer(launch, R.id.iconFoundationLogOut, DialogInterface.BUTTON_POSITIVE));
        AlertDialog failed = alert();
        assertEquals(launch.getString(R.string.logoutFailedCaption), title(failed));
        assertEquals(launch.getString(R.string.alreadyLoggedOutMessage), message(failed));
    }

    @Test
    public void indicatorFollowsTheServerStatusPolledAtTheIntervalOfKey179() throws Exception {
        prefs.saveSharedPrefProperty(179, "3");
        LaunchActivity launch = openLaunchFromSplash();
        ImageView indicator = launch.findViewById(R.id.iconFoundationOnlineIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // The first check runs when the screen starts; wait until its online result is drawn.
        StandIn.waitFor(() -> indicatorArt(indicator) == R.drawable.ic_menu_online_indicator);

        // the next check is due 3 s after the last result
        long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue(String.valueOf(due), due > 2900 && due <= 3000);

        synchronized (server.getState()) {
            server.getState().serverStatus = 0;
        }
        // Advancing exactly that far runs the check while the status is 0, so the indicator turns
        // offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due));
        StandIn.waitFor(() -> indicatorArt(indicator) == R.drawable.ic_menu_offline_indicator);

        synchronized (server.getState()) {
            server.getState().serverStatus = 1;
        }
        // One more 3 s interval runs the next check, which sees status 1 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StandIn.waitFor(() -> indicatorArt(indicator) == R.drawable.ic_menu_online_indicator);
    }

    @Test
    public void aCheckStillRunningWhenTheScreenPausesPostsNoNextOneAndResumePollsAgain() throws Exception {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity launch = controller.get();
        ImageView indicator = launch.findViewById(R.id.iconFoundationOnlineIndicator);
        StandIn.waitFor(() -> indicatorArt(indicator) == R.drawable.ic_menu_online_indicator);
        // Holding the state lock keeps the server from answering the check fired by the 5 s idle,
        // so that check is still running when the screen pauses. The status is set to 0 before the
        // lock is released.
        synchronized (server.getState()) { // the next check waits on the server until the screen has paused
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            controller.pause();
            server.getState().serverStatus = 0;
        }
        // Waits for the running check's background task to finish, then idles the main looper so
        // its late result is delivered after the pause.
        StandIn.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
        // The late result must not post another check on a paused screen.
        assertFalse(launch.handler.hasCallbacks(launch.m_statusChecker));

        controller.resume();
        StandIn.waitFor(() -> indicatorArt(indicator) == R.drawable.ic_menu_offline_indicator);
        // Resume runs a new check, which is offline because the status is now 0, and schedules the
        // next one.
        assertTrue(launch.handler.hasCallbacks(launch.m_statusChecker));
    }

    @Test
    public void indicatorIsOfflineWithoutAServerAndHiddenWithAZeroInterval() throws Exception {
        // Key 2 holds the server address. It is saved here, cleared for the first screen, and
        // restored for the second.
        String address = prefs.getSharedPreferenceValue(2);
        prefs.clearSharedPreferenceValue(2);
        ImageView noServer = openLaunchFromSplash().findViewById(R.id.iconFoundationOnlineIndicator);
        assertEquals(View.VISIBLE, noServer.getVisibility());
        // With no server, the indicator is visible and already offline, without any wait.
        assertEquals(R.drawable.ic_menu_offline_indicator, indicatorArt(noServer));

        prefs.saveSharedPrefProperty(2, address);
        prefs.saveSharedPrefProperty(179, "0");
        ImageView noPolling = openLaunchFromSplash().findViewById(R.id.iconFoundationOnlineIndicator);
        // Even after 10 s of looper time, an interval of 0 leaves the indicator hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.INVISIBLE, noPolling.getVisibility());
    }

    @Test
    public void uncaughtExceptionOnAFoundationScreenOpensTheCrashScreenWithTheError() throws Exception {
        LaunchActivity launch = openLaunchFromSplash();
        // The previous manager is put back in the finally block, whatever the worker does.
        SecurityManager previous = System.getSecurityManager();
        // the handler ends the process after opening the crash screen; keep the test JVM alive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here turns the handler's process exit into an exception, so the test
                // JVM keeps running.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread worker = new Thread(() -> {
                // An exception escaping a plain thread goes to the default uncaught-exception
                // handler; the cause is chained so the crash text can show it.
                throw new IllegalStateException("stock list unreadable", new FileNotFoundException("stock.db"));
            });
            worker.start();
            // Joining waits until the handler has run, including its blocked exit, before the
            // started intent is read.
            worker.join();
        } finally {
            System.setSecurityManager(previous);
        }

        Intent crash = shadowOf(launch).getNextStartedActivity();
        assertEquals(ErrorHandler.class.getName(), crash.getComponent().getClassName());
        // The crash screen is started in a new task.
        assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ErrorHandler errorScreen = Robolectric.buildActivity(ErrorHandler.class, crash).setup().get();
        String shown = ((TextView) errorScreen.findViewById(R.id.TextView02)).getText().toString();
        assertTrue(shown.startsWith("App Got Crashed java.lang.IllegalStateException: stock list unreadable"));
        // The shown text begins with the exception's own line, and the cause follows after a
        // separator line.
        assertTrue(shown.contains("--------- Cause ---------\n\njava.io.FileNotFoundException: stock.db"));
    }
}
