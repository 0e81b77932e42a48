package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.StubServer;

import java.io.FileNotFoundException;
import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the header's Home, Config and Logout buttons and the online indicator; job 8: the crash screen. */
@RunWith(RobolectricTestRunner.class)
public class HeaderTest {

    private StubServer server;
    private PreferencesHandler prefs;
    private Thread.UncaughtExceptionHandler crashHandler;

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
    }

    /** The launch screen (a Foundation screen with the header) as the program opens it. */
    private static LaunchActivity openLaunchFromStart() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.clientImageView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        return Robolectric.buildActivity(LaunchActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Clicks a header button, checks the confirmation and answers it with the given button. */
    private static Intent clickAndAnswer(LaunchActivity launch, int buttonId, int answer) {
        Dialog before = ShadowDialog.getLatestDialog();
        launch.findViewById(buttonId).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != before && confirm.isShowing());
        assertEquals(launch.getString(R.string.confirmationTitle), String.valueOf(shadowOf(confirm).getTitle()));
        assertEquals(launch.getString(R.string.confirmationMessage), String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(launch).getNextStartedActivity();
    }

    private static int indicatorArt(ImageView indicator) {
        return shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void headerButtonsAskFirstThenGoHomeToConfigurationAndToLogout() throws Exception {
        prefs.saveSharedPrefProperty(0, "manager");
        LaunchActivity launch = openLaunchFromStart();

        assertNull(clickAndAnswer(launch, R.id.iconFoundationHome, DialogInterface.BUTTON_NEGATIVE));

        Intent home = clickAndAnswer(launch, R.id.iconFoundationHome, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LaunchActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        Intent config = clickAndAnswer(launch, R.id.iconFoundationConfig, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConfigurationActivity.class.getName(), config.getComponent().getClassName());

        Intent logout = clickAndAnswer(launch, R.id.iconFoundationLogOut, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LogOutActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals("FoundationActivity", logout.getStringExtra("callerTask"));
    }

    @Test
    public void logoutWithNobodyLoggedInSaysSoAndGoesNowhere() throws Exception {
        prefs.saveSharedPrefProperty(0, "");
        LaunchActivity launch = openLaunchFromStart();
        assertNull(clickAndAnswer(launch, R.id.iconFoundationLogOut, DialogInterface.BUTTON_POSITIVE));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(launch.getString(R.string.logoutFailedCaption), String.valueOf(shadowOf(failed).getTitle()));
        assertEquals(launch.getString(R.string.alreadyLoggedOutMessage), String.valueOf(shadowOf(failed).getMessage()));
    }

    @Test
    public void indicatorFollowsTheServerStatusPolledAtTheIntervalOfKey179() throws Exception {
        prefs.saveSharedPrefProperty(179, "3");
        LaunchActivity launch = openLaunchFromStart();
        ImageView indicator = launch.findViewById(R.id.iconFoundationOnlineIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        StandIn.waitFor(() -> indicatorArt(indicator) == R.drawable.ic_menu_online_indicator);

        synchronized (server.getState()) {
            server.getState().serverStatus = 0;
        }
        long wentOffline = SystemClock.uptimeMillis();
        // the next check is due 3 s after the last result
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_menu_online_indicator, indicatorArt(indicator));
        StandIn.waitFor(() -> indicatorArt(indicator) == R.drawable.ic_menu_offline_indicator);
        assertTrue(SystemClock.uptimeMillis() - wentOffline < FoundationActivity.DEFAULT_SERVER_CHECK_INTERVEL);

        synchronized (server.getState()) {
            server.getState().serverStatus = 1;
        }
        StandIn.waitFor(() -> indicatorArt(indicator) == R.drawable.ic_menu_online_indicator);
    }

    @Test
    public void indicatorIsOfflineWithoutAServerAndHiddenWithAZeroInterval() throws Exception {
        String address = prefs.getSharedPreferenceValue(2);
        prefs.clearSharedPreferenceValue(2);
        ImageView noServer = openLaunchFromStart().findViewById(R.id.iconFoundationOnlineIndicator);
        assertEquals(View.VISIBLE, noServer.getVisibility());
        assertEquals(R.drawable.ic_menu_offline_indicator, indicatorArt(noServer));

        prefs.saveSharedPrefProperty(2, address);
        prefs.saveSharedPrefProperty(179, "0");
        ImageView noPolling = openLaunchFromStart().findViewById(R.id.iconFoundationOnlineIndicator);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.INVISIBLE, noPolling.getVisibility());
    }

    @Test
    public void uncaughtExceptionOnAFoundationScreenOpensTheCrashScreenWithTheError() throws Exception {
        LaunchActivity launch = openLaunchFromStart();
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
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("stock list unreadable", new FileNotFoundException("stock.db"));
            });
            worker.start();
            worker.join();
        } finally {
            System.setSecurityManager(previous);
        }

        Intent crash = shadowOf(launch).getNextStartedActivity();
        assertEquals(ErrorHandler.class.getName(), crash.getComponent().getClassName());
        assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ErrorHandler errorScreen = Robolectric.buildActivity(ErrorHandler.class, crash).setup().get();
        String shown = ((TextView) errorScreen.findViewById(R.id.TextView02)).getText().toString();
        assertTrue(shown.startsWith("App Got Crashed java.lang.IllegalStateException: stock list unreadable"));
        assertTrue(shown.contains("--------- Cause ---------\n\njava.io.FileNotFoundException: stock.db"));
    }
}
