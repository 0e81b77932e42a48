/*
 * Checks the landing page in three ways. Its schedule table lists the server's schedules that
 * start within a window from now and refreshes on a timer. The header's status polling stops on
 * pause and restarts on resume. The redemption button's target depends on the redemption mode.
 * Schedules are added straight to the server state under its lock. Expected start and end times
 * use the same hh:mm a format the table cells show, and timers run by advancing the Robolectric
 * main looper clock.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;

import com.talrero.stubserver.GameCalls;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest extends StandInTestBase {

    @Before
    public void setSite() throws Exception {
        // Key 188 is set to 1, the same value as the facilityMapId of every schedule this class
        // adds.
        prefs.saveSharedPrefProperty(188, "1");
    }

    /** The landing page as login opens it (key 186 on). */
    private LandingPageActivity openLandingPage() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LandingPageActivity");
        return Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
    }

    /** A daily schedule starting at the given time (to the minute), lasting 30 minutes. */
    private void addSchedule(LocalDateTime from, int total, int available, int booked) {
        GameCalls.Schedule schedule = new GameCalls.Schedule();
        schedule.facilityMapId = 1;
        schedule.name = "Go Karts";
        // Times are kept to the minute as HH:mm. An end that passes midnight wraps, so a start of
        // 23:50 gives 00:20.
        schedule.fromTime = String.format("%02d:%02d", from.getHour(), from.getMinute());
        LocalDateTime to = from.plusMinutes(30);
        schedule.toTime = String.format("%02d:%02d", to.getHour(), to.getMinute());
        schedule.totalUnits = total;
        schedule.availableUnits = available;
        schedule.bookedUnits = booked;
        synchronized (server.getState()) {
            server.getState().game.schedules.add(schedule);
        }
    }

    private static String shown(LocalDateTime time) {
        // Truncates to the minute, as the schedule strings drop seconds, and formats in the system
        // default zone and locale.
        Date date = Date.from(time.truncatedTo(ChronoUnit.MINUTES).atZone(ZoneId.systemDefault()).toInstant());
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
    }

    @Test
    public void showsTheSchedulesOfTheComingMinutesAndRefreshesThem() throws Exception {
        prefs.saveSharedPrefProperty(187, "true");
        // Key 189 is the refresh interval (60 s) and key 190 the window in minutes (30).
        prefs.saveSharedPrefProperty(189, "60");
        prefs.saveSharedPrefProperty(190, "30");
        LocalDateTime now = LocalDateTime.now();
        synchronized (server.getState()) {
            server.getState().game.schedules.clear();
        }
        addSchedule(now.plusMinutes(5), 10, 8, 3);
        addSchedule(now.plusMinutes(90), 20, 20, 0); // after the 30 minutes

        LandingPageActivity landing = openLandingPage();
        TableLayout table = landing.findViewById(R.id.scheduleViewTableLyt);
        // Only the schedule 5 minutes ahead falls inside the 30-minute window, so one row.
        StandIn.waitFor(() -> table.getChildCount() == 1);
        assertEquals(shown(now.plusMinutes(5)), cell(table, 0, 0));
        assertEquals(shown(now.plusMinutes(35)), cell(table, 0, 1));
        assertEquals("10", cell(table, 0, 2));
        assertEquals("5", cell(table, 0, 3)); // available 8 less booked 3
        assertEquals("3", cell(table, 0, 4));
        assertEquals("2", cell(table, 0, 5)); // total 10 less available 8

        // a schedule added on the server shows after the key-189 interval (60 s)
        addSchedule(now.plusMinutes(20), 12, 12, 1);
        // 60 s of looper time runs the refresh; the new 20-minute schedule shows as the second
        // row, after the 5-minute one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        StandIn.waitFor(() -> table.getChildCount() == 2);
        assertEquals(shown(now.plusMinutes(20)), cell(table, 1, 0));
    }

    @Test
    public void theSchedulesAreStillRefreshedAfterTheScreenWasPausedAndResumed() throws Exception {
        prefs.saveSharedPrefProperty(187, "true");
        prefs.saveSharedPrefProperty(189, "60");
        prefs.saveSharedPrefProperty(190, "30");
        LocalDateTime now = LocalDateTime.now();
        synchronized (server.getState()) {
            server.getState().game.schedules.clear();
        }
        addSchedule(now.plusMinutes(5), 10, 8, 3);

        Intent intent = new Intent();
        // No CLEAR_TOP flag here; the controller is kept so the screen can be paused and resumed.
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LandingPageActivity");
        ActivityController<LandingPageActivity> controller =
                Robolectric.buildActivity(LandingPageActivity.class, intent).setup();
        TableLayout table = controller.get().findViewById(R.id.scheduleViewTableLyt);
        StandIn.waitFor(() -> table.getChildCount() == 1);
        // The schedule is added only after pause and resume, so a refresh after 60 s shows that
        // the timer survived the pause.
        controller.pause();
        controller.resume();

        addSchedule(now.plusMinutes(20), 12, 12, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        StandIn.waitFor(() -> table.getChildCount() == 2);
        assertEquals(shown(now.plusMinutes(20)), cell(table, 1, 0));
    }

    @Test
    public void theHeadersServerStatusPollingStopsWhileTheScreenIsPausedAndRestartsOnResume() throws Exception {
        // Built without an intent; the status checker is posted to the handler once setup runs.
        ActivityController<LandingPageActivity> controller = Robolectric.buildActivity(LandingPageActivity.class).setup();
        FoundationActivity header = controller.get();
        StandIn.waitFor(() -> header.handler.hasCallbacks(header.m_statusChecker));
        controller.pause();
        // Pause removes the pending check at once.
        assertFalse(header.handler.hasCallbacks(header.m_statusChecker));
        controller.resume();
        StandIn.waitFor(() -> header.handler.hasCallbacks(header.m_statusChecker));
    }

    @Test
    public void redemptionOpensTransactionLookupOrTheGameScreenByTheRedemptionMode() throws Exception {
        // Key 113 "Transaction" leads to transaction lookup with Caller "Landing"; "Card" leads to
        // the game screen.
        prefs.saveSharedPrefProperty(113, "Transaction");
        LandingPageActivity landing = openLandingPage();
        landing.findViewById(R.id.redemptionButton).performClick();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals("com.talrero.handheldapp.TransactionLookupActivity", next.getComponent().getClassName());
        assertEquals("Landing", next.getStringExtra("Caller"));

        prefs.saveSharedPrefProperty(113, "Card");
        // A new landing page is opened for the second mode, so each click is read from that
        // screen's own started activities.
        landing = openLandingPage();
        landing.findViewById(R.id.redemptionButton).performClick();
        next = shadowOf(landing).getNextStartedActivity();
        assertEquals("com.talrero.handheldapp.GameActivity", next.getComponent().getClassName());
    }
}
