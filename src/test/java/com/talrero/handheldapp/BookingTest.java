/*
 * Exercises the booking confirmation screen, using ReservationTest's helpers to reach it through
 * the reservation and add-ons screens. Each test builds a fresh confirmation with openConfirmation
 * and acts on it through clicks. It then checks both the screen and the record the server keeps,
 * read through booking() while holding the server state's lock. Editing guests is a
 * result-returning launch: openGuests stores its launch intent in guestsLaunch. closeGuests must
 * follow with that same intent so the confirmation receives the guests, so the two calls pair in
 * that order.
 */
package com.talrero.handheldapp;

import static com.talrero.handheldapp.ReservationTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.talrero.stubserver.ReservationCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Booking from the confirmation screen (BookingConfirmationActivity), its guests
 * (ReservationGuestDetailsActivity), payment, email and cancellation. New bookings get id 3 and
 * code RSV00003 from the stand-in; Birthday Party costs 15.00 a guest with a 20% advance, a pizza 12.50.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest extends StandInTestBase {

    /** A filled reservation for 8 guests, 14:00-16:00 on 20-Jan-2027, with 2 pizzas, on the confirmation screen. */
    private BookingConfirmationActivity openConfirmation() throws Exception {
        // The confirmation is reached as a user would reach it: the filled form, then the add-ons
        // screen, where row 1 of the add-ons table gets quantity 2, then the confirmation button.
        MakeReservationActivity screen = ReservationTest.openReservationScreen();
        ReservationTest.fill(screen, "20-Jan-2027", "14:00", "16:00", "8", "kim.lee@example.com");
        ExtraAddOnsActivity addOns = ReservationTest.proceedToAddOns(screen);
        ReservationTest.pick(row(addOns, R.id.addOnsTableInAddOnsScreen, 1), "2");
        addOns.findViewById(R.id.goToBookingConfirmation).performClick();
        // Under Robolectric the add-ons screen only records the intent it starts, so the
        // confirmation is built from that intent here.
        BookingConfirmationActivity confirmation = Robolectric.buildActivity(BookingConfirmationActivity.class,
                shadowOf(addOns).getNextStartedActivity()).setup().get();
        // The package spinner gets its adapter once the packages arrive; waiting for it keeps
        // later clicks from racing that load.
        StandIn.waitFor(() -> ((android.widget.Spinner) confirmation.findViewById(R.id.packageName)).getAdapter() != null);
        return confirmation;
    }

    private AlertDialog book(BookingConfirmationActivity confirmation) {
        return clickForAlert(confirmation.findViewById(R.id.bookReservation));
    }

    private ReservationCalls.Booking booking(int id) {
        // The server thread changes this state, so reads take the lock on the state object.
        // findBooking takes the id as a string.
        synchronized (server.getState()) {
            return server.getState().reservations.findBooking(String.valueOf(id));
        }
    }

    /** The last launch of the guest screen. */
    private Intent guestsLaunch;

    /** Opens the guest screen from the confirmation's link, as a result-returning launch. */
    private ReservationGuestDetailsActivity openGuests(BookingConfirmationActivity confirmation) {
        confirmation.findViewById(R.id.goToReservationGuestDetails).performClick();
        // receiveResult matches a result to its request by this intent, so closeGuests needs the
        // one from the latest openGuests.
        guestsLaunch = shadowOf(confirmation).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ReservationGuestDetailsActivity.class, guestsLaunch).setup().get();
    }

    /** Leaves the guest screen with its Back button, handing its result to the confirmation. */
    private void closeGuests(ReservationGuestDetailsActivity guests, BookingConfirmationActivity confirmation) {
        guests.findViewById(R.id.goBackToBookingConfFromReservationGuestDetails).performClick();
        assertTrue(guests.isFinishing());
        // Separately built activities do not pass results to each other, so the guest screen's
        // result code and intent are handed to the confirmation explicitly.
        shadowOf(confirmation).receiveResult(guestsLaunch, shadowOf(guests).getResultCode(), shadowOf(guests).getResultIntent());
    }

    private static EditText guestField(Activity guests, int row, int column) {
        // Each row holds EditTexts by column. Column 0 is the name and column 5 the request, as
        // the attendees' name and request fields show.
        return (EditText) row(guests, R.id.guestDetailsTableInReservationGuestDetails, row).getChildAt(column);
    }

    @Test
    public void bookShowsTheBookingIdAndCodeTheServerAssigns() throws Exception {
        BookingConfirmationActivity confirmation = openConfirmation();
        AlertDialog booked = book(confirmation);
        assertEquals(confirmation.getString(R.string.reservationSuccessCaption), title(booked));
        assertEquals(confirmation.getString(R.string.bookingNumber) + "3\n" + confirmation.getString(R.string.reservationCode) + "RSV00003",
                message(booked));
        assertEquals("RSV00003", text(confirmation, R.id.confirmationCodeInBookinConf));
        // 8 guests at 15.00 make 120.00 and 2 pizzas at 12.50 make 25.00, so the estimate is
        // 145.00. The 20% advance on 145.00 is 29.00.
        assertEquals("145.00", text(confirmation, R.id.estimateAmount));
        assertEquals("29.00", text(confirmation, R.id.MinAdvanceAmountValue));
        // Once booked, payment opens and Book is disabled.
        assertTrue(confirmation.findViewById(R.id.payReservationAmount).isEnabled());
        assertFalse(confirmation.findViewById(R.id.bookReservation).isEnabled());

        // the whole two hours are booked, at the time and for the guests entered
        ReservationCalls.Booking booking = booking(3);
        // The duration of 120 is 14:00 to 16:00 in minutes. The status stays BOOKED until a
        // payment is made.
        assertEquals("2027-01-20T14:00:00 120 8 BOOKED Lee Party", booking.from + " " + booking.durationMinutes + " "
                + booking.guests + " " + booking.status + " " + booking.bookingName);
        // with its add-ons, which the estimate counts
        assertEquals(1, booking.products.size());
        assertEquals("Pizza 2", booking.products.get(0).name + " " + booking.products.get(0).quantity);
    }

    @Test
    public void aRefusedBookingLeavesBackCancelAndNewUsable() throws Exception {
        BookingConfirmationActivity confirmation = openConfirmation();
        ((EditText) confirmation.findViewById(R.id.bookingName)).setText("");
        AlertDialog refused = book(confirmation);
        assertEquals(confirmation.getString(R.string.reservationFailedCaption), title(refused));
        // After a failure all four buttons stay enabled, so the user can correct the form and
        // retry, or leave.
        assertTrue(confirmation.findViewById(R.id.bookReservation).isEnabled());
        assertTrue(confirmation.findViewById(R.id.goBackFromBookingConf).isEnabled());
        assertTrue(confirmation.findViewById(R.id.clearReservationDetails).isEnabled());
        assertTrue(confirmation.findViewById(R.id.goToMakeReservationFromBookingConf).isEnabled());
    }

    @Test
    public void guestsAreKeptLocallySentAfterBookingAndLoadedBack() throws Exception {
        BookingConfirmationActivity confirmation = openConfirmation();
        ReservationGuestDetailsActivity guests = openGuests(confirmation);
        // One header row plus one row per guest, so guest rows start at index 1.
        assertEquals(1 + 8, ((android.widget.TableLayout) guests.findViewById(R.id.guestDetailsTableInReservationGuestDetails)).getChildCount());
        guestField(guests, 1, 0).setText("Kim Lee");
        guestField(guests, 1, 1).setText("30");
        guestField(guests, 2, 0).setText("Sam Lee");
        guestField(guests, 2, 5).setText("No nuts");
        // Before booking, Save only stores the guests locally, so the caption is the local insert
        // one.
        guests.findViewById(R.id.saveGuestDetails).performClick();
        assertEquals(guests.getString(R.string.guestDetailsInsertDBSuccessCaption), title(alert()));
        closeGuests(guests, confirmation);

        // booking sends the guests with it
        AlertDialog booked = book(confirmation);
        assertEquals(confirmation.getString(R.string.reservationSuccessCaption), title(booked));
        // When guests are sent with the booking, the attendee-saved message is appended to the
        // success text.
        assertTrue(message(booked), message(booked).endsWith(confirmation.getString(R.string.attendeeInfoSaveSuccessMsg)));
        ReservationCalls.Booking booking = booking(3);
        // Only the two filled rows out of eight become attendees.
        assertEquals(2, booking.attendees.size());
        assertEquals("Sam Lee No nuts", booking.attendees.get(1).name + " " + booking.attendees.get(1).request);

        // the guest screen now loads them from the server
        ReservationGuestDetailsActivity again = openGuests(confirmation);
        // The guests load after the screen opens, so this waits for row 1 to exist and to hold the
        // saved name.
        StandIn.waitFor(() -> row(again, R.id.guestDetailsTableInReservationGuestDetails, 1) != null
                && guestField(again, 1, 0).getText().toString().equals("Kim Lee"));
        assertEquals("30", guestField(again, 1, 1).getText().toString());
        assertEquals("Sam Lee", guestField(again, 2, 0).getText().toString());
        // Row 3 stays empty because only two guests were saved.
        assertEquals("", guestField(again, 3, 0).getText().toString());

        // a change after booking is sent with Update
        guestField(again, 3, 0).setText("Max Lee");
        again.findViewById(R.id.saveGuestDetails).performClick();
        closeGuests(again, confirmation);
        Button update = confirmation.findViewById(R.id.bookReservation);
        // After booking, the Book button reads Update. Pressing it sends the changed guests and
        // answers with the attendee-saved caption, leaving three attendees.
        assertEquals("Update", update.getText().toString());
        AlertDialog updated = book(confirmation);
        assertEquals(confirmation.getString(R.string.attendeeInfoSaveSuccessCaption), title(updated));
        assertEquals(3, booking(3).attendees.size());
    }

    @Test
    public void aGuestLoadedWithoutAGenderIsListedWithTheOthers() throws Exception {
        BookingConfirmationActivity confirmation = openConfirmation();
        ReservationGuestDetailsActivity guests = openGuests(confirmation);
        guestField(guests, 1, 0).setText("Kim Lee");
        guestField(guests, 2, 0).setText("Sam Lee");
        guests.findViewById(R.id.saveGuestDetails).performClick();
        closeGuests(guests, confirmation);
        book(confirmation);
        booking(3).attendees.get(0).gender = ""; // the server sends an empty gender

        // The reload must not stop at the guest with no gender: both rows are filled, with Sam Lee
        // in row 2 and Kim Lee in row 1.
        ReservationGuestDetailsActivity again = openGuests(confirmation);
        StandIn.waitFor(() -> row(again, R.id.guestDetailsTableInReservationGuestDetails, 2) != null
                && guestField(again, 2, 0).getText().toString().equals("Sam Lee"));
        assertEquals("Kim Lee", guestField(again, 1, 0).getText().toString());
    }

    @Test
    public void payEmailAndCancelShowTheServersAnswer() throws Exception {
        BookingConfirmationActivity confirmation = openConfirmation();
        book(confirmation);

        // email goes to the booking's address
        AlertDialog emailed = clickForAlert(confirmation.findViewById(R.id.emailReservationDetails));
        assertEquals(confirmation.getString(R.string.emailSentSuccessfullyCaption), title(emailed));
        synchronized (server.getState()) {
            assertEquals(1, server.getState().reservations.sentEmails.size());
            assertEquals("kim.lee@example.com", server.getState().reservations.sentEmails.get(0).to);
        }

        // the first payment must cover the advance of 29.00
        set(confirmation, R.id.payEntryField, "20");
        confirmation.findViewById(R.id.payReservationAmount).performClick();
        AlertDialog tooLittle = alert();
        assertEquals(confirmation.getString(R.string.minPaidAmtMsg) + "29.00", message(tooLittle));
        set(confirmation, R.id.payEntryField, "30");
        // 30 covers the advance, so the booking becomes CONFIRMED with advancePaid 30.0. Once
        // paid, it can no longer be cancelled.
        AlertDialog paid = clickForAlert(confirmation.findViewById(R.id.payReservationAmount));
        assertEquals(confirmation.getString(R.string.paymentSuccessfulCaption), title(paid));
        assertEquals("30", text(confirmation, R.id.paidAmountValue));
        assertEquals("CONFIRMED 30.0", booking(3).status + " " + booking(3).advancePaid);
        assertFalse(confirmation.findViewById(R.id.clearReservationDetails).isEnabled());

        // an unpaid booking can be cancelled, once
        BookingConfirmationActivity other = openConfirmation();
        book(other);
        assertEquals("RSV00004", text(other, R.id.confirmationCodeInBookinConf));
        other.findViewById(R.id.clearReservationDetails).performClick();
        AlertDialog sure = alert();
        assertEquals(other.getString(R.string.alertTitleConfirmCancelReservation), title(sure));
        // Cancel asks for confirmation first; alertAfter picks up the dialog that follows the
        // confirming one.
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog cancelled = alertAfter(sure);
        assertEquals(other.getString(R.string.cancelReservationSuccessCaption), title(cancelled));
        assertEquals("CANCELLED", booking(4).status);
        // Dismissing the cancellation notice opens the reservation screen and clears preference
        // key 36.
        cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MakeReservationActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.getSharedPreferenceValue(36));

        // Cancelling the same booking again is refused, with the already-cancelled message naming
        // its code.
        other.findViewById(R.id.clearReservationDetails).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = alertAfter(alert());
        assertEquals(other.getString(R.string.cancelReservationFailedCaption), title(again));
        assertEquals("Reservation RSV00004 is already cancelled", message(again));
    }
}
