/*
 * Drives the search screen reached from the reservation screen: it fills the package spinner and
 * text fields, clears the results table, waits for it to refill and opens result rows on the
 * confirmation screen. The first two tests act on the birthday booking, cancelling it and then
 * re-booking it through the edit form and add-ons screen. Both check the status and customer id
 * the server stores. The third checks that package, date, name and code narrow the results, and
 * that a confirmed booking opens with booking, payment and cancel disabled but email enabled.
 */
package com.talrero.handheldapp;

import static com.talrero.handheldapp.ReservationTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Finding bookings (ReservationSearchActivity) and opening one on the confirmation screen. The
 * stand-in holds RSV00001 (Birthday Party, Smith Birthday, BOOKED, 10 guests, Pizza and Cake,
 * two guests) and RSV00002 (Laser Tag Group, Office Outing, CONFIRMED, 100.00 of 200.00 paid),
 * both on 10-Feb-2027.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationSearchTest extends StandInTestBase {

    /**
     * Every search and row lookup in this class goes through this results table.
     */
    private static final int RESULTS = R.id.reservationsTableInSearchReservation;

    /** The search screen, opened from the reservation screen's Search button. */
    private ReservationSearchActivity openSearch() throws Exception {
        // The search screen can only be reached from the reservation screen, so that one is built
        // first.
        MakeReservationActivity screen = ReservationTest.openReservationScreen();
        screen.findViewById(R.id.goToSearchReservationScreen).performClick();
        ReservationSearchActivity search = Robolectric.buildActivity(ReservationSearchActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The package spinner fills only after its data loads; a search before that would have no
        // package to select.
        StandIn.waitFor(() -> ((Spinner) search.findViewById(R.id.packageNameSpinnerForSearch)).getSelectedItem() != null);
        idle();
        return search;
    }

    /**
     * Each search sets all four filters, so no filter carries over from the previous call; empty
     * strings leave the name or code unset.
     */
    private void search(ReservationSearchActivity search, int packageIndex, String date, String name, String code) {
        ((Spinner) search.findViewById(R.id.packageNameSpinnerForSearch)).setSelection(packageIndex);
        idle();
        set(search, R.id.chooseDateForSearch, date);
        set(search, R.id.bookingNameEntryFieldForSearch, name);
        set(search, R.id.confirmationCodeEntryFieldForSearch, code);
        TableLayout results = search.findViewById(RESULTS);
        // Emptying the table first makes the wait below end only on rows from this search, not on
        // rows left from the last one.
        results.removeAllViews();
        search.findViewById(R.id.searchReservationDetails).performClick();
        // The other-date search in the third test still ends with one row, so this wait also ends
        // when nothing matches.
        StandIn.waitFor(() -> results.getChildCount() > 0);
    }

    /**
     * Joins a row's cells with single spaces, giving strings like the booking line compared in the
     * first test.
     */
    private static String line(TableRow row) {
        StringBuilder line = new StringBuilder();
        // The index check keeps a space out of the front of the string.
        for (int i = 0; i < row.getChildCount(); i++)
            line.append(i == 0 ? "" : " ").append(cell(row, i));
        return line.toString();
    }

    /** Taps a result row and opens the confirmation screen it launches, once the booking is loaded. */
    private BookingConfirmationActivity open(ReservationSearchActivity search, int index) {
        // Tapping a row starts the confirmation screen; its intent is built by hand, since
        // Robolectric does not launch it.
        row(search, RESULTS, index).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        BookingConfirmationActivity confirmation = Robolectric.buildActivity(BookingConfirmationActivity.class, intent).setup().get();
        // The booking name fills in only after the booking loads, so the checks below wait for it.
        StandIn.waitFor(() -> !text(confirmation, R.id.bookingName).isEmpty());
        return confirmation;
    }

    @Test
    public void searchFindsABookingAndOpensItReadyToCancel() throws Exception {
        ReservationSearchActivity search = openSearch();
        // Package 0 with only a date gives two rows, the birthday booking in row 1.
        search(search, 0, "10-Feb-2027", "", "");
        assertEquals(2, ((TableLayout) search.findViewById(RESULTS)).getChildCount());
        // Times show as 14:0 and 16:0; the expected string keeps the screen's format exactly.
        assertEquals("RSV00001 Smith Birthday Anna Smith 10-Feb-2027 14:0 16:0 BOOKED 10 200.00 0.00", line(row(search, RESULTS, 1)));

        BookingConfirmationActivity confirmation = open(search, 1);
        assertEquals("RSV00001", text(confirmation, R.id.confirmationCodeInBookinConf));
        assertEquals("10-Feb-2027 14:0 16:0 10 anna.smith@example.com Balloons", text(confirmation, R.id.bookedDateOfReservation) + " "
                + text(confirmation, R.id.startTime) + " " + text(confirmation, R.id.endTime) + " " + text(confirmation, R.id.noOfGuests)
                + " " + text(confirmation, R.id.emailId) + " " + text(confirmation, R.id.remark));
        assertEquals("Birthday Party", ((Spinner) confirmation.findViewById(R.id.packageName)).getSelectedItem().toString());
        // Waits for three add-on rows; the cake is in the third.
        ReservationTest.waitForRows(confirmation, R.id.tableLayoutForBookingConfAddOns, 3);
        assertEquals("Cake", cell(row(confirmation, R.id.tableLayoutForBookingConfAddOns, 2), 0));
        assertEquals(confirmation.getString(R.string.EditBookingInfoText),
                text(confirmation, R.id.goBackFromBookingConf));

        // it can be cancelled: the booking opened is the one cancelled
        assertTrue(confirmation.findViewById(R.id.clearReservationDetails).isEnabled());
        confirmation.findViewById(R.id.clearReservationDetails).performClick();
        // Cancelling first asks for confirmation; alertAfter then finds the alert that follows it.
        AlertDialog sure = alert();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(confirmation.getString(R.string.cancelReservationSuccessCaption), title(alertAfter(sure)));
        synchronized (server.getState()) {
            // The booking code's server key is 1; its status must have changed on the server, not
            // only on screen.
            assertEquals("CANCELLED", server.getState().reservations.findBooking("1").status);
        }
    }

    @Test
    public void aBookingEditedThroughTheAddOnsKeepsItsCustomer() throws Exception {
        ReservationSearchActivity search = openSearch();
        // Searching by the booking's code as well ensures row 1 is that booking.
        search(search, 0, "10-Feb-2027", "", "RSV00001");
        BookingConfirmationActivity confirmation = open(search, 1);
        // The button labelled for editing opens the reservation form filled from this booking.
        confirmation.findViewById(R.id.goBackFromBookingConf).performClick();
        MakeReservationActivity form = Robolectric.buildActivity(MakeReservationActivity.class,
                shadowOf(confirmation).getNextStartedActivity()).setup().get();
        // The form's package spinner fills only after its data loads, so the test waits before
        // moving on.
        StandIn.waitFor(() -> ((Spinner) form.findViewById(R.id.packageNameForReservation)).getSelectedItem() != null);
        idle();
        ExtraAddOnsActivity addOns = ReservationTest.proceedToAddOns(form);
        addOns.findViewById(R.id.goToBookingConfirmation).performClick();
        BookingConfirmationActivity again = Robolectric.buildActivity(BookingConfirmationActivity.class,
                shadowOf(addOns).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> ((Spinner) again.findViewById(R.id.packageName)).getAdapter() != null);
        // Booking again must succeed, and the server must keep customer 7 on the booking.
        assertEquals(again.getString(R.string.reservationSuccessCaption), title(clickForAlert(again.findViewById(R.id.bookReservation))));
        synchronized (server.getState()) {
            assertEquals(7, server.getState().reservations.findBooking("1").customerId);
        }
    }

    @Test
    public void searchFiltersByPackageNameAndCodeAndAConfirmedBookingOpensLocked() throws Exception {
        ReservationSearchActivity search = openSearch();
        // Package 1 combined with the birthday code leaves one row.
        search(search, 1, "10-Feb-2027", "", "RSV00001");
        assertEquals(1, ((TableLayout) search.findViewById(RESULTS)).getChildCount());
        // A date with no bookings still leaves one row.
        search(search, 0, "11-Feb-2027", "", "");
        assertEquals(1, ((TableLayout) search.findViewById(RESULTS)).getChildCount());
        // The name filter matches the office outing in upper case.
        search(search, 1, "10-Feb-2027", "OFFICE", "");
        assertEquals(2, ((TableLayout) search.findViewById(RESULTS)).getChildCount());
        assertEquals("RSV00002", cell(row(search, RESULTS, 1), 0));

        BookingConfirmationActivity confirmation = open(search, 1);
        assertEquals("Laser Tag Group", ((Spinner) confirmation.findViewById(R.id.packageName)).getSelectedItem().toString());
        // The estimate, the paid amount and the minimum advance come from the stored amounts.
        assertEquals("200.00 100.00 100.00", text(confirmation, R.id.estimateAmount) + " "
                + text(confirmation, R.id.paidAmountValue) + " " + text(confirmation, R.id.MinAdvanceAmountValue));
        // A confirmed booking opens with booking, payment and cancel disabled; only email stays
        // enabled.
        assertFalse(confirmation.findViewById(R.id.bookReservation).isEnabled());
        assertFalse(confirmation.findViewById(R.id.payReservationAmount).isEnabled());
        assertFalse(confirmation.findViewById(R.id.clearReservationDetails).isEnabled());
        assertTrue(confirmation.findViewById(R.id.emailReservationDetails).isEnabled());
        // Opening the booking stores its status under key 58.
        assertEquals("CONFIRMED", prefs.getSharedPreferenceValue(58));
    }
}
