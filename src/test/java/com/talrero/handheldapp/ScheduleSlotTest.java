package com.talrero.handheldapp;

import static com.talrero.handheldapp.RescheduleBookingTest.next;
import static com.talrero.handheldapp.RescheduleBookingTest.pickDate;
import static com.talrero.handheldapp.RescheduleBookingTest.settle;
import static com.talrero.handheldapp.RescheduleBookingTest.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrero.parafaithhlibrary.attraction.AttractionScheduleView;
import com.talrero.stubserver.FnbCalls;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The schedule slots of the facilities (ScheduleSlotActivity, opened from the card screen with
 * rescheduling on, key 193): by date, past ones on request; a slot's long press offers block or
 * unblock, reserve or release (with remarks), moving the schedule (its impacted schedules
 * confirmed) and moving its bookings. Tomorrow: Laser Arena 10:00, 14:00, 18:00 (blocked),
 * 22:00 (2 units booked); Trampoline Park 12:00, 23:00 (reserved, 1 unit booked).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSlotTest extends StandInTestBase {

    /** Long-presses the slot and presses the action of the alert it opens. */
    private static void act(ScheduleSlotActivity screen, int scheduleId, int action) {
        slot(screen, scheduleId).performLongClick();
        idle();
        RescheduleBookingTest.alert(screen).findViewById(action).performClick();
        idle();
    }

    /** Answers the screen's prompt (remarks) with OK, and waits for what it sends. */
    private static void answer(ScheduleSlotActivity screen, String remarks) {
        AlertDialog prompt = RescheduleBookingTest.alert(screen);
        if (remarks != null)
            ((EditText) shadowOf(prompt).getView()).setText(remarks);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        settle(screen);
    }

    /** The day records of the stand-in: "schedule:status:remarks" each. */
    private List<String> records() {
        List<String> found = new ArrayList<>();
        synchronized (server.getState()) {
            for (FnbCalls.DayRecord record : server.getState().attractions.dayRecords)
                found.add(record.scheduleId + ":" + record.status + ":" + record.remarks);
        }
        return found;
    }

    /** The schedules of the bookings: "booking:schedule" each. */
    private List<String> bookings() {
        List<String> found = new ArrayList<>();
        synchronized (server.getState()) {
            for (FnbCalls.Booking booking : server.getState().attractions.bookings)
                found.add(booking.id + ":" + booking.scheduleId);
        }
        return found;
    }

    private static int slots(ScheduleSlotActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.scheduleSlotRecyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void slotsAreBlockedReservedAndMovedWithRemarks() throws Exception {
        CardActivity card = RescheduleBookingTest.openCardScreen();
        card.findViewById(R.id.rescheduleAttractions).performClick();
        ScheduleSlotActivity screen = next(card, ScheduleSlotActivity.class);

        // yesterday's slots are all past: shown only on request
        pickDate(screen.findViewById(R.id.currentEntryField), LocalDate.now().minusDays(1));
        assertEquals(screen.getString(R.string.empty_attraction_schedule), message(RescheduleBookingTest.alert(screen)));
        ((CheckBox) screen.findViewById(R.id.showPastScheduleCheckbox)).setChecked(true);
        settle(screen);
        assertEquals(6, slots(screen));
        assertTrue(((AttractionScheduleView) slot(screen, 1).getTag()).PastSchedule);
        ((CheckBox) screen.findViewById(R.id.showPastScheduleCheckbox)).setChecked(false);
        settle(screen);

        // tomorrow in the Laser Arena
        pickDate(screen.findViewById(R.id.currentEntryField), LocalDate.now().plusDays(1));
        assertEquals(6, slots(screen));
        ((Spinner) screen.findViewById(R.id.facilityTypeSlotListBox)).setSelection(1); // - All -, Laser Arena, Trampoline Park
        idle();
        settle(screen);
        assertEquals(4, slots(screen));

        act(screen, 3, R.id.btnUnblockSchedule);
        answer(screen, "Repaired");
        act(screen, 1, R.id.btnBlockSchedule);
        answer(screen, "Staff training");
        act(screen, 2, R.id.btnReserveSchedule);
        answer(screen, "School trip");
        assertEquals(screen.getString(R.string.alertReserveScheduleSuccess), message(RescheduleBookingTest.alert(screen)));
        answer(screen, null);
        assertEquals(List.of("6:OPEN:Birthday party", "1:BLOCKED:Staff training", "2:OPEN:School trip"), records());
        act(screen, 2, R.id.btnReleaseSchedule);
        answer(screen, "Trip cancelled");
        assertEquals(List.of("6:OPEN:Birthday party", "1:BLOCKED:Staff training"), records());

        // the 22:00 schedule, with its bookings, moves to 18:00 once its impact is confirmed
        act(screen, 4, R.id.btnMoveSchedule);
        slot(screen, 3).performClick();
        settle(screen);
        answer(screen, null);
        assertEquals(List.of("1:3", "2:6"), bookings());

        // the Trampoline party's bookings move to 12:00; the reservation stays
        ((Spinner) screen.findViewById(R.id.facilityTypeSlotListBox)).setSelection(2);
        idle();
        settle(screen);
        act(screen, 6, R.id.btnMoveScheduleBooking);
        slot(screen, 5).performClick();
        settle(screen);
        assertEquals(List.of("1:3", "2:5"), bookings());
        assertEquals(List.of("6:OPEN:Birthday party", "1:BLOCKED:Staff training"), records());

        viewWithText(screen, R.string.fnbDone).performClick();
        assertEquals(CardActivity.class.getName(), nextScreen(screen));
    }
}
