package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.talrero.parafaithhlibrary.attraction.AttractionScheduleView;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.FnbCalls;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rescheduling attraction bookings from the card screen (key 193 on): the booking screen
 * (RescheduleBookingActivity) lists and searches the bookings, the slot screen
 * (AttractionSlotsActivity) moves their units to other slots, and for a group the card screen
 * (AssignCardActivity) puts the new bookings on the transaction's cards. Transaction 1003 holds
 * 2 Laser Tag units (22:00, card 1A2B3C4D) and 1 Trampoline unit (23:00, card 5E6F7A8B) tomorrow.
 */
@RunWith(RobolectricTestRunner.class)
public class RescheduleBookingTest extends StandInTestBase {

    private static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    /**
     * The card screen of a POS login with rescheduling on, once it has the slot colours and
     * facility maps: the POS machine serves a food and beverage facility, so the card screen
     * opens the tables first, and their Close button comes back to it.
     */
    static CardActivity openCardScreen() throws Exception {
        new PreferencesHandler(RuntimeEnvironment.getApplication()).saveSharedPrefProperty(193, "true");
        FnBTabActivity tables = next(openCardScreen("manager", "manager1").get(), FnBTabActivity.class);
        viewWithText(tables, R.string.closeButtonText).performClick();
        CardActivity card = next(tables, CardActivity.class);
        assertEquals(View.VISIBLE, card.findViewById(R.id.rescheduleAttractionsBooking).getVisibility());
        return card;
    }

    /**
     * Waits until the screen's load is done: its progress dialog (the one it keeps, else any of
     * its own) is not showing.
     */
    static void settle(Activity screen) {
        StandIn.waitFor(() -> {
            try {
                Field field = screen.getClass().getDeclaredField("progressDialog");
                field.setAccessible(true);
                Dialog progress = (Dialog) field.get(screen);
                return progress == null || !progress.isShowing();
            } catch (NoSuchFieldException e) {
                return ShadowDialog.getShownDialogs().stream()
                        .noneMatch(dialog -> dialog instanceof ProgressDialog && of(dialog, screen) && dialog.isShowing());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Whether the screen made the dialog. */
    private static boolean of(Dialog dialog, Activity screen) {
        Context context = dialog.getContext();
        while (context != screen && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return context == screen;
    }

    /** The alert of the screen showing last (other screens' timers show dialogs too), or null. */
    static AlertDialog alert(Activity screen) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && of(dialog, screen) && dialog.isShowing())
                found = (AlertDialog) dialog;
        return found;
    }

    /** Picks the date in the date picker the field opens. */
    static void pickDate(View field, LocalDate date) {
        Activity screen = (Activity) field.getContext();
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) alert(screen);
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        settle(screen);
    }

    /** The screen the given one started last, built as the app builds it. */
    static <T extends Activity> T next(Activity screen, Class<T> type) {
        StandIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(type, intent).setup().get();
        settle(opened);
        return opened;
    }

    /** The item views of a list, laid out, each scrolled into view. */
    static List<View> items(RecyclerView list) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int position = i;
            list.scrollToPosition(position);
            StandIn.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
            views.add(list.findViewHolderForAdapterPosition(position).itemView);
        }
        return views;
    }

    /** The slot of this schedule in the slot grid, shown on screen to be tapped. */
    static View slot(Activity screen, int scheduleId) {
        for (View view : items(screen.findViewById(R.id.scheduleSlotRecyclerView)))
            if (((AttractionScheduleView) view.getTag()).ScheduleDetailsDTO.getScheduleId() == scheduleId) {
                assertTrue(view.getGlobalVisibleRect(new Rect()));
                return view;
            }
        throw new AssertionError("no slot " + scheduleId);
    }

    /** The booking screen from the card screen, showing tomorrow's bookings. */
    private RescheduleBookingActivity openBookings() throws Exception {
        CardActivity card = openCardScreen();
        card.findViewById(R.id.rescheduleAttractionsBooking).performClick();
        RescheduleBookingActivity bookings = next(card, RescheduleBookingActivity.class);
        pickDate(bookings.findViewById(R.id.labelDate), TOMORROW);
        return bookings;
    }

    /** Opens the slot screen for the booking in the row, for the group or the booking alone. */
    private AttractionSlotsActivity reschedule(RescheduleBookingActivity bookings, int row, boolean group) {
        ((TableLayout) bookings.findViewById(R.id.bookingViewTableLyt)).getChildAt(row).performClick();
        idle();
        alert(bookings).findViewById(group ? R.id.btnRescheduleGroup : R.id.btnReschedule).performClick();
        settle(bookings);
        return next(bookings, AttractionSlotsActivity.class);
    }

    /** Gives up the booking of the summary row and books its units on a slot instead. */
    private void move(AttractionSlotsActivity slots, int summaryRow, int scheduleId, String units) {
        items(slots.findViewById(R.id.summaryViewRecycler)).get(summaryRow).findViewById(R.id.iconDeleteSchedule).performClick();
        idle();
        slot(slots, scheduleId).performClick();
        AlertDialog quantity = alert(slots);
        EditText field = (EditText) shadowOf(quantity).getView();
        field.setText(units);
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The bookings of transaction 1003 on the stand-in: "schedule:units:line:card" each. */
    private List<String> bookingsOfTransaction() {
        List<String> found = new ArrayList<>();
        synchronized (server.getState()) {
            for (FnbCalls.Booking booking : server.getState().attractions.bookings)
                if (booking.trxId == 1003)
                    found.add(booking.scheduleId + ":" + booking.units + ":" + booking.lineId + ":" + booking.cardNumber);
        }
        return found;
    }

    @Test
    public void aBookingFoundBySearchMovesToAnotherSlot() throws Exception {
        RescheduleBookingActivity bookings = openBookings();
        TableLayout table = bookings.findViewById(R.id.bookingViewTableLyt);
        assertEquals(2, table.getChildCount());
        assertEquals("1003 1A2B3C4D John Smith Laser Arena 10:00 PM 2", String.join(" ", cell(table, 0, 0), cell(table, 0, 1),
                cell(table, 0, 2), cell(table, 0, 3), cell(table, 0, 4), cell(table, 0, 5)));

        // searched by transaction and session type
        viewWithText(bookings, R.string.search).performClick();
        idle();
        AlertDialog search = alert(bookings);
        ((EditText) search.findViewById(R.id.trxIdEntryField)).setText("1003");
        Spinner session = search.findViewById(R.id.sessionTypeSpinner);
        session.setSelection(2); // - All -, Laser Arena, Trampoline Park
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(bookings);
        assertEquals(1, table.getChildCount());
        assertEquals("Trampoline Park Birthday", cell(table, 0, 3) + " " + cell(table, 0, 6));

        viewWithText(bookings, R.string.fnbRefresh).performClick();
        settle(bookings);
        AttractionSlotsActivity slots = reschedule(bookings, 0, false);
        assertEquals(1, ((RecyclerView) slots.findViewById(R.id.summaryViewRecycler)).getAdapter().getItemCount());
        move(slots, 0, 2, "2");
        viewWithText(slots, R.string.fnbDone).performClick();
        settle(slots);
        AlertDialog done = alert(slots);
        assertEquals(slots.getString(R.string.alertHeaderSuccessUpdated), title(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RescheduleBookingActivity.class.getName(), nextScreen(slots));

        // the two units, one booking each, are on the 14:00 slot with the same line and card
        assertEquals(List.of("6:1:5005:5E6F7A8B", "2:1:5004:1A2B3C4D", "2:1:5004:1A2B3C4D"), bookingsOfTransaction());
    }

    /** Picks the card of the transaction's list, then the new booking it goes to. */
    private static void assign(AssignCardActivity cards, int card, int booking) {
        items(cards.findViewById(R.id.cardsInTrxProduct)).get(card).performClick();
        ViewGroup bookings = items(cards.findViewById(R.id.assignCardRecyclerView)).get(0).findViewById(R.id.lineaLayout);
        bookings.getChildAt(booking).performClick();
        idle();
    }

    @Test
    public void aGroupFoundByCustomerMovesAndItsCardsAreAssigned() throws Exception {
        RescheduleBookingActivity bookings = openBookings();
        TableLayout table = bookings.findViewById(R.id.bookingViewTableLyt);

        // searched by the customer the lookup finds
        viewWithText(bookings, R.string.search).performClick();
        idle();
        AlertDialog search = alert(bookings);
        search.findViewById(R.id.customerLookupBtn).performClick();
        idle();
        AlertDialog lookup = alert(bookings);
        ((EditText) lookup.findViewById(R.id.nameEntryField)).setText("Smith");
        lookup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TableLayout customers = lookup.findViewById(R.id.customersTableLayout);
        StandIn.waitFor(() -> customers.getChildCount() == 2); // header and John Smith
        customers.getChildAt(1).performClick();
        assertEquals("John", ((EditText) search.findViewById(R.id.firstNameEntryFiled)).getText().toString());
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(bookings);
        assertEquals(2, table.getChildCount());

        // the group: both bookings of the transaction; the Laser Tag units go to 14:00, the Trampoline unit stays
        AttractionSlotsActivity slots = reschedule(bookings, 0, true);
        assertEquals(2, ((RecyclerView) slots.findViewById(R.id.summaryViewRecycler)).getAdapter().getItemCount());
        move(slots, 0, 2, "2");
        slot(slots, 2); // still on screen beside the slot's details and the three bookings
        viewWithText(slots, R.string.fnbDone).performClick();
        AssignCardActivity cards = next(slots, AssignCardActivity.class);

        // Laser Tag's two new bookings go on the card of its line; Trampoline has none to place
        assign(cards, 0, 0);
        assign(cards, 0, 1);
        viewWithText(cards, R.string.fnbDone).performClick();
        assertEquals(cards.getString(R.string.cardCountStatus, 0, 0), text(cards, R.id.cardCountStatus));
        viewWithText(cards, R.string.fnbDone).performClick();
        settle(cards);
        AlertDialog done = alert(cards);
        assertEquals(cards.getString(R.string.alertHeaderSuccessUpdated), title(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RescheduleBookingActivity.class.getName(), nextScreen(cards));
        // both on line 5004, which holds 2 units; the booking kept is not given up
        assertEquals(List.of("6:1:5005:5E6F7A8B", "2:1:5004:1A2B3C4D", "2:1:5004:1A2B3C4D"), bookingsOfTransaction());
    }
}
