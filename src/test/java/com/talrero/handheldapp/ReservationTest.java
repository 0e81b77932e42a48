/*
 * Drives the reservation flow in Robolectric against the test server. It opens
 * MakeReservationActivity once its package list has loaded, fills the form, and checks the
 * refusals raised on leaving a field or on the availability check. It then follows the proceed
 * path through ExtraAddOnsActivity and BookingConfirmationActivity and back again. Robolectric
 * does not start activities itself, so each step takes the intent the current screen started and
 * builds the next screen from it. The static helpers assume this order: open the screen, fill it,
 * then proceed to the add-ons.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Making a reservation (MakeReservationActivity) and picking its add-ons (ExtraAddOnsActivity).
 * The stand-in's packages: 1 Birthday Party (15.00 a guest, 5-30 guests, 60-180 minutes,
 * 10:00-20:00, 2026-01-01 to 2027-12-31; add-ons Pizza 12.50, Cake 25.00, Goodie Bag 4.00),
 * 2 Laser Tag Group; booking RSV00001 holds 10 of the 30 Birthday Party places on 10-Feb-2027
 * 14:00-16:00.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest extends StandInTestBase {

    /** Opens the reservation screen as login and launch do on a reservation device, once its packages are in. */
    static MakeReservationActivity openReservationScreen() throws Exception {
        // Key 100 is written before the activity is built because setup() runs its creation, and
        // the setting has to be in place by then.
        new PreferencesHandler(RuntimeEnvironment.getApplication()).saveSharedPrefProperty(100, "Reservation");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.MakeReservationActivity");
        // setup() carries the activity through create, start and resume, so the screen's loading
        // of packages has begun when this returns.
        MakeReservationActivity screen = Robolectric.buildActivity(MakeReservationActivity.class, intent).setup().get();
        Spinner packages = screen.findViewById(R.id.packageNameForReservation);
        // The package spinner is filled by a background call, so a selected item is the sign that
        // the package limits have arrived. idle() then runs whatever the main looper was handed
        // after that.
        StandIn.waitFor(() -> packages.getSelectedItem() != null);
        idle();
        return screen;
    }

    /**
     * Fills every field the availability check looks at. The booking name, customer name and
     * contact number are fixed, so callers only vary date, times, guest count and email.
     */
    static void fill(Activity screen, String date, String start, String end, String guests, String email) {
        set(screen, R.id.dateOfReservation, date);
        set(screen, R.id.reservationStartTime, start);
        set(screen, R.id.reservationEndTime, end);
        set(screen, R.id.noOfGuestEntryField, guests);
        set(screen, R.id.bookingNameEntryField, "Lee Party");
        set(screen, R.id.customerNameEntryField, "Kim Lee");
        set(screen, R.id.emailIdEntryField, email);
        set(screen, R.id.contactNumberEntryField, "5550303");
    }

    /** Proceeds from a filled reservation screen (its availability check included) to the add-ons screen. */
    static ExtraAddOnsActivity proceedToAddOns(MakeReservationActivity screen) {
        // Proceeding runs the availability check first and starts the next screen only afterwards.
        // The wait uses peek so the intent is not consumed until it is read on the next line.
        screen.findViewById(R.id.proceedBooking).performClick();
        StandIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        ExtraAddOnsActivity addOns = Robolectric.buildActivity(ExtraAddOnsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Four rows means row 0 plus one row each for Pizza, Cake and Goodie Bag, which the tests
        // reach at indexes 1 to 3.
        waitForRows(addOns, R.id.addOnsTableInAddOnsScreen, 4);
        return addOns;
    }

    static void waitForRows(Activity screen, int table, int rows) {
        // Polls until the table holds exactly the given number of children, because the rows are
        // added once the add-on list has loaded.
        StandIn.waitFor(() -> ((TableLayout) screen.findViewById(table)).getChildCount() == rows);
    }

    static TableRow row(Activity screen, int table, int index) {
        return (TableRow) ((TableLayout) screen.findViewById(table)).getChildAt(index);
    }

    /** Ticks an add-on row and types its quantity digit by digit, as the keypad does. */
    static void pick(TableRow row, String quantity) {
        // Child 0 is the row's checkbox and child 2 its quantity field. Ticking comes first, then
        // the quantity.
        row.getChildAt(0).performClick();
        EditText field = (EditText) row.getChildAt(2);
        field.setText(quantity);
        // Only the key-up of the last digit is sent, computed from the character. For "12" the
        // last char is '2', so the key is KEYCODE_0 + 2, i.e. KEYCODE_2. That key event is what
        // makes the row recompute, since setText alone is not expected to.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + quantity.charAt(quantity.length() - 1) - '0'));
    }

    @Test
    public void checkAvailabilityThenProceedSavesTheFormAndOpensTheAddOns() throws Exception {
        MakeReservationActivity screen = openReservationScreen();
        assertEquals("Birthday Party", ((Spinner) screen.findViewById(R.id.packageNameForReservation)).getSelectedItem().toString());
        fill(screen, "20-Jan-2027", "14:00", "16:00", "8", "kim.lee@example.com");

        // Check availability must report the slot as available before proceeding. Eight guests on
        // 20-Jan-2027 fit the 5–30 limit, and that day has no booking.
        AlertDialog available = clickForAlert(screen.findViewById(R.id.chechAvailabilityDetails));
        assertEquals(screen.getString(R.string.bookingAvailableCaption), title(available));

        screen.findViewById(R.id.proceedBooking).performClick();
        StandIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExtraAddOnsActivity.class.getName(), next.getComponent().getClassName());
        // The selected package id travels as an extra, named as the receiving screen reads it.
        // Package 1 is Birthday Party.
        assertEquals("1", next.getStringExtra("pakageIdSelected"));
        // Proceeding saves the form under numbered preference keys. The test checks the package
        // id, date, end time, guest count, email and package name.
        assertEquals("1", prefs.getSharedPreferenceValue(36));
        assertEquals("20-Jan-2027", prefs.getSharedPreferenceValue(37));
        assertEquals("16:00", prefs.getSharedPreferenceValue(39));
        assertEquals("8", prefs.getSharedPreferenceValue(40));
        assertEquals("kim.lee@example.com", prefs.getSharedPreferenceValue(43));
        assertEquals("Birthday Party", prefs.getSharedPreferenceValue(49));
    }

    /** Types the value into the field and leaves it, as the user does; returns the alert that follows, if any. */
    private static AlertDialog leave(MakeReservationActivity screen, int field, String value) {
        // The current alert is remembered so that a newly shown one can be told apart from it.
        AlertDialog before = alert();
        set(screen, field, value);
        View view = screen.findViewById(field);
        // Calling the focus listener directly with hasFocus false stands in for the user leaving
        // the field. That is where the screen runs its per-field checks.
        view.getOnFocusChangeListener().onFocusChange(view, false);
        idle();
        // Compares by identity: if no new dialog appeared, the field passed its check and null is
        // returned.
        return alert() == before ? null : alert();
    }

    private static void assertRefused(AlertDialog refusal, String title, String messageStart) {
        assertEquals(title, title(refusal));
        // The full message is passed as the failure text, so a mismatch shows what was actually
        // said.
        assertTrue(message(refusal), message(refusal).startsWith(messageStart));
    }

    @Test
    public void fieldChecksRefuseInputOutsideThePackagesLimits() throws Exception {
        MakeReservationActivity screen = openReservationScreen();
        fill(screen, "20-Jan-2027", "14:00", "16:00", "8", "kim.lee@example.com");
        assertRefused(leave(screen, R.id.dateOfReservation, "31-Dec-2027"), screen.getString(R.string.invalidDateCaption),
                "Date selected 31-Dec-2027 should be between 01-Jan-2026 and 31-Dec-2027");
        // The message prints times as hour:minute:second without zero padding, so "9:30" becomes
        // "9:30:0" and the package's opening hour 10:00 becomes "10:0:0".
        assertRefused(leave(screen, R.id.reservationStartTime, "9:30"), screen.getString(R.string.invalidStartTimeCaption),
                "Start time 9:30:0 should be between 10:0:0 and 20:0:0");
        assertRefused(leave(screen, R.id.reservationEndTime, "20:30"), screen.getString(R.string.invalidEndTimeCaption),
                "End Time 20:30:0 should be between 10:0:0 and 20:0:0");
        set(screen, R.id.reservationStartTime, "14:00");
        // 14:00 to 14:30 lasts 30 minutes, below the package's 60-minute minimum.
        assertRefused(leave(screen, R.id.reservationEndTime, "14:30"), screen.getString(R.string.invalidTimeCaption),
                screen.getString(R.string.timeDurationIsLessMess) + " i.e.60");
        // 14:00 to 17:30 lasts 210 minutes, above the 180-minute maximum.
        assertRefused(leave(screen, R.id.reservationEndTime, "17:30"), screen.getString(R.string.invalidTimeCaption),
                screen.getString(R.string.timeDurationIsMoreMess) + " i.e.180");
        // Guest counts are checked against 5–30: 4 falls below the minimum and 31 above the
        // maximum.
        assertRefused(leave(screen, R.id.noOfGuestEntryField, "4"), screen.getString(R.string.invalidGuestCountCaption),
                screen.getString(R.string.guestCountIsLessMsg) + " i.e 5");
        assertRefused(leave(screen, R.id.noOfGuestEntryField, "31"), screen.getString(R.string.invalidGuestCountCaption),
                screen.getString(R.string.guestCountIsMoreMsg) + " i.e 30");
        assertRefused(leave(screen, R.id.emailIdEntryField, "kim.lee@"), screen.getString(R.string.invalidEmailCaption),
                screen.getString(R.string.invalidEmailMsg));

        // inside every limit: no alert
        fill(screen, "20-Jan-2027", "14:00", "16:00", "8", "kim.lee@example.com");
        // Leaving each field again with its current, valid value must raise no alert. This shows
        // the refusals above came from the values, not from the act of leaving.
        for (int field : new int[] { R.id.dateOfReservation, R.id.reservationStartTime, R.id.reservationEndTime, R.id.noOfGuestEntryField, R.id.emailIdEntryField })
            assertEquals(null, leave(screen, field, text(screen, field)));
    }

    @Test
    public void checkAvailabilityShowsWhyTheFormOrTheServerRefuses() throws Exception {
        MakeReservationActivity screen = openReservationScreen();
        // a missing form value is refused before the server is asked
        fill(screen, "10-Feb-2027", "14:00", "16:00", "21", "kim.lee@example.com");
        set(screen, R.id.bookingNameEntryField, "");
        // An empty booking name is refused with a form alert, before any availability result comes
        // back.
        AlertDialog refused = clickForAlert(screen.findViewById(R.id.chechAvailabilityDetails));
        assertEquals(screen.getString(R.string.alertCaption), title(refused));
        assertEquals("Enter the booking name", message(refused));

        // RSV00001 holds 10 of the 30 places then; 21 more do not fit
        set(screen, R.id.bookingNameEntryField, "Lee Party");
        // Capacity is 30 and RSV00001 holds 10 on that date and time, so 20 are free. The 21
        // guests requested do not fit.
        AlertDialog full = clickForAlert(screen.findViewById(R.id.chechAvailabilityDetails));
        assertEquals(screen.getString(R.string.bookingUnAvailableCaption), title(full));
        assertEquals("Only 20 places are free at that time", message(full));
        // An unavailable result leaves the proceed button enabled, which the next step relies on.
        assertTrue(screen.findViewById(R.id.proceedBooking).isEnabled());


        // the package's hours: 18:30 to 20:30 ends after closing
        set(screen, R.id.reservationStartTime, "18:30");
        set(screen, R.id.reservationEndTime, "20:30");
        // Proceed repeats the package-hours check: 20:30 runs past the 20:00 closing, so the alert
        // appears and no next screen is started.
        AlertDialog late = clickForAlert(screen.findViewById(R.id.proceedBooking));
        assertEquals("Birthday Party can be booked between 10:00 and 20:00", message(late));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void deletingAQuantityDigitRecomputesTheTotal() throws Exception {
        MakeReservationActivity screen = openReservationScreen();
        fill(screen, "20-Jan-2027", "14:00", "16:00", "8", "kim.lee@example.com");
        TableRow pizza = row(proceedToAddOns(screen), R.id.addOnsTableInAddOnsScreen, 1);
        pick(pizza, "12");
        // 12 pizzas at 12.50 each give 150.0.
        assertEquals("150.0", cell(pizza, 4));
        EditText field = (EditText) pizza.getChildAt(2);
        field.setText("1");
        // After the text becomes "1", the delete key recomputes from what is left: 1 × 12.50 =
        // 12.5.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("12.5", cell(pizza, 4));
    }

    @Test
    public void addOnsPicksSurviveNextAndBack() throws Exception {
        MakeReservationActivity screen = openReservationScreen();
        fill(screen, "20-Jan-2027", "14:00", "16:00", "8", "kim.lee@example.com");
        ExtraAddOnsActivity addOns = proceedToAddOns(screen);
        int table = R.id.addOnsTableInAddOnsScreen;
        assertEquals("Pizza", cell(row(addOns, table, 1), 1));
        assertEquals("12.50", cell(row(addOns, table, 1), 3));
        assertEquals("Goodie Bag", cell(row(addOns, table, 3), 1));
        // Two pizzas and one cake are ticked; Goodie Bag stays unticked, which the back navigation
        // later checks.
        pick(row(addOns, table, 1), "2");
        pick(row(addOns, table, 2), "1");
        // Pizza 2 × 12.50 = 25.0.
        assertEquals("25.0", cell(row(addOns, table, 1), 4));

        // Next: the confirmation lists the picks and estimates their total
        addOns.findViewById(R.id.goToBookingConfirmation).performClick();
        BookingConfirmationActivity confirmation = Robolectric.buildActivity(BookingConfirmationActivity.class,
                shadowOf(addOns).getNextStartedActivity()).setup().get();
        int picked = R.id.tableLayoutForBookingConfAddOns;
        // Three rows: row 0 followed by one row for each ticked add-on, Pizza and Cake.
        assertEquals(3, ((TableLayout) confirmation.findViewById(picked)).getChildCount());
        TableRow pizza = row(confirmation, picked, 1);
        assertEquals("Pizza 2 12.50 25.0", cell(pizza, 0) + " " + cell(pizza, 1) + " " + cell(pizza, 2) + " " + cell(pizza, 3));
        // The estimate sums the picked add-ons: Pizza 25.0 + Cake 1 × 25.00 = 50.0.
        assertEquals("50.0", text(confirmation, R.id.estimateAmount));
        assertEquals("Lee Party", text(confirmation, R.id.bookingName));
        assertEquals("16:00", text(confirmation, R.id.endTime));

        // Back from the confirmation: the add-ons screen shows the picks again
        confirmation.findViewById(R.id.goBackFromBookingConf).performClick();
        // Back builds a new add-ons screen from the intent the confirmation started, so the ticks
        // and quantities must come from state kept across screens, not from the old views.
        Intent back = shadowOf(confirmation).getNextStartedActivity();
        ExtraAddOnsActivity again = Robolectric.buildActivity(ExtraAddOnsActivity.class, back).setup().get();
        waitForRows(again, table, 4);
        TableRow pizzaAgain = row(again, table, 1);
        assertTrue(((CheckBox) pizzaAgain.getChildAt(0)).isChecked());
        assertEquals("2", cell(pizzaAgain, 2));
        assertEquals("25.0", cell(pizzaAgain, 4));
        assertFalse(((CheckBox) row(again, table, 3).getChildAt(0)).isChecked());

        // Back to the reservation screen: the form and the package come back
        again.findViewById(R.id.goBackToReservation).performClick();
        // The reservation form rebuilt from the back intent must show the values saved on proceed.
        MakeReservationActivity form = Robolectric.buildActivity(MakeReservationActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        assertEquals("20-Jan-2027", text(form, R.id.dateOfReservation));
        assertEquals("kim.lee@example.com", text(form, R.id.emailIdEntryField));
        // The package spinner reloads asynchronously, so it must have a selection before
        // proceeding again.
        StandIn.waitFor(() -> ((Spinner) form.findViewById(R.id.packageNameForReservation)).getSelectedItem() != null);

        // and the picks are still there for the same package
        idle();
        // Proceeding a second time with the same package brings back the earlier quantities: 2
        // pizzas and 1 cake.
        ExtraAddOnsActivity third = proceedToAddOns(form);
        assertEquals("2", cell(row(third, table, 1), 2));
        assertEquals("1", cell(row(third, table, 2), 2));
    }
}
