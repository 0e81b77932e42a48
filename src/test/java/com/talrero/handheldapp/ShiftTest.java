/*
 * Runs shift handling on ShiftActivity against the test server. It covers opening a shift after
 * login, closing one at logout with its computed figures, and end of day. It also checks that end
 * of day is refused or hidden under some conditions. A screen is reached either straight after
 * login or through LogOutActivity, whose started intent opens the shift screen. Background results
 * are awaited through resultOf, which reports the next started screen, or null when an alert
 * appears instead. Server state is read and changed only inside a lock on that state object.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.talrero.stubserver.LoginCalls;
import com.talrero.stubserver.TransactionCalls;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shifts (ShiftActivity) against the stand-in: the cashier needs a shift and has none open; the
 * supervisor, a manager, needs one and has shift 2 open on this POS machine (opening 150.00 cash,
 * 30 cards, 12 game cards; taken in 245.50, 4, 2). The site allows end of day; its business day
 * starts at 06:00.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest extends StandInTestBase {

    /** Opens the shift screen from the intent given and waits for its shift details. */
    private static ShiftActivity openShiftScreen(Intent intent) {
        assertEquals(ShiftActivity.class.getName(), intent.getComponent().getClassName());
        ShiftActivity screen = Robolectric.buildActivity(ShiftActivity.class, intent).setup().get();
        // The status label shows the fetching caption until the shift details arrive, so any other
        // text means the screen has loaded.
        StandIn.waitFor(() -> !text(screen, R.id.labelShiftStatus).equals(screen.getString(R.string.fetchingShiftData)));
        return screen;
    }

    /** Logs in as the user, then out as the header's Logout does: a shift user lands on the shift screen. */
    private static ShiftActivity shiftScreenAtLogout(String loginId, String password) throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, loginId, password);
        // The intent the login started is consumed so it cannot be taken for a later screen. The
        // shift screen comes from the logout screen instead.
        shadowOf(login).getNextStartedActivity();
        Intent logout = new Intent();
        logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        logout.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LogOutActivity");
        // The caller extra marks the logout as coming from the header. For a user who needs a
        // shift, LogOutActivity then starts the shift screen.
        logout.putExtra("callerTask", "FoundationActivity");
        LogOutActivity logOutScreen = Robolectric.buildActivity(LogOutActivity.class, logout).setup().get();
        return openShiftScreen(shadowOf(logOutScreen).getNextStartedActivity());
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void enterFigures(Activity screen, String cash, String cards, String gameCards) {
        set(screen, R.id.cashierCashEntryField, cash);
        set(screen, R.id.cashierCardEntryField, cards);
        set(screen, R.id.cashierGameCardEntryField, gameCards);
    }

    /** Waits for the screen's background task: the screen it starts next, or null and an alert. */
    private static Intent resultOf(Activity screen) {
        ShadowAlertDialog.reset(); // the result arrives on the main looper, which only waitFor runs
        // Blocks until the screen starts another activity or shows an alert. Which one happened is
        // told by whether the returned intent is null.
        waitForNextScreenOrAlert(screen);
        return shadowOf(screen).getNextStartedActivity();
    }

    private LoginCalls.Shift openShiftOf(String loginId) {
        // The server state is shared with the server's request threads, so reads lock on it.
        synchronized (server.getState()) {
            return server.getState().shifts.openShift(loginId);
        }
    }

    /** The cashier logs in, opens a shift with 20.00 cash, and is logged out. */
    private void openTheCashiersShiftAndLogOut() throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, "cashier", "cashier1");
        ShiftActivity screen = openShiftScreen(shadowOf(login).getNextStartedActivity());
        enterFigures(screen, "20", "0", "0");
        screen.findViewById(R.id.openShiftButton).performClick();
        resultOf(screen);
        // Clearing key 0 lets the next login in the same test start from a logged-out device.
        prefs.saveSharedPrefProperty(0, ""); // logged out, as LogOutActivity leaves it
    }

    private static void assertPng(String base64) {
        byte[] png = Base64.getDecoder().decode(base64);
        // Checks only that the decoded report starts with the first four bytes of the PNG
        // signature.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
    }

    @Test
    public void cashierOpensAShiftAfterLoginAndGoesToTheCardScreen() throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, "cashier", "cashier1");
        ShiftActivity screen = openShiftScreen(shadowOf(login).getNextStartedActivity());
        assertEquals("Open Shift", text(screen, R.id.labelShiftStatus));
        assertEquals("cashier", text(screen, R.id.labelLoginUserName));
        assertTrue(shown(screen, R.id.openShiftButton));
        assertTrue(!shown(screen, R.id.closeShiftButton) && !shown(screen, R.id.endOfDayButton));
        // With no shift open, the system cash figure starts at 0.
        assertEquals("0", text(screen, R.id.labelSystemCashEntryField));

        enterFigures(screen, "50", "5", "3");
        screen.findViewById(R.id.openShiftButton).performClick();
        // Opening a shift with cash 50, cards 5 and game cards 3 leads on to the card screen. The
        // server's open shift then holds exactly those opening figures.
        assertEquals("com.talrero.handheldapp.CardActivity", resultOf(screen).getComponent().getClassName());
        LoginCalls.Shift shift = openShiftOf("cashier");
        assertEquals(50.0, shift.openingCash, 0);
        assertEquals(5, shift.openingCards);
        assertEquals(3, shift.openingGameCards);
        // the user read back from the settings has the shift open
        assertEquals(com.talrero.parafaithhlibrary.user.User.SHIFT_OPEN, new com.talrero.parafaithhlibrary.user.User(screen).getShiftStatus());
    }

    @Test
    public void closingAtLogoutShowsTheShiftsFiguresAndGoesToItsReport() throws Exception {
        // Adds one sale by the supervisor on that POS machine. It has three payments of 20, one
        // for each payment mode 1–3, so each of the shift's system figures grows.
        synchronized (server.getState()) { // a sale in the shift: 20.00 cash, a card and a game card payment
            TransactionCalls.Trx sale = new TransactionCalls.Trx();
            sale.loginId = "supervisor";
            sale.posMachine = "02:00:00:00:00:00";
            for (int mode = 1; mode <= 3; mode++) {
                TransactionCalls.Payment payment = new TransactionCalls.Payment();
                payment.paymentModeId = mode; // Cash, Credit Card, Game Card
                payment.amount = 20;
                // The payment is stamped with the current time to the second, with no fraction, so
                // it falls inside the open shift.
                payment.date = java.time.LocalDateTime.now().withNano(0).format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                sale.payments.add(payment);
            }
            server.getState().transactions.transactions.add(sale);
        }
        ShiftActivity screen = shiftScreenAtLogout("supervisor", "supervisor1");
        assertEquals(screen.getString(R.string.closeShift), text(screen, R.id.labelShiftStatus));
        assertTrue(shown(screen, R.id.closeShiftButton) && !shown(screen, R.id.openShiftButton));
        assertTrue(shown(screen, R.id.endOfDayButton));
        // System cash = opening 150.00 + taken 245.50 + this sale's 20 = 415.50. Cards = 30 + 4 +
        // 1 = 35, and game cards = 12 + 2 + 1 = 15.
        assertEquals("415.50", text(screen, R.id.labelSystemCashEntryField));
        assertEquals("35", text(screen, R.id.labelSystemCardEntryField));
        assertEquals("15", text(screen, R.id.labelSystemGameCardEntryField));
        // Net figures subtract the opening ones: 415.50 − 150.00 = 265.50, 35 − 30 = 5, and 15 −
        // 12 = 3.
        assertEquals("265.50", text(screen, R.id.labelNetCashEntryField));
        assertEquals("5", text(screen, R.id.labelNetCardEntryField));
        assertEquals("3", text(screen, R.id.labelNetGameCardEntryField));

        enterFigures(screen, "390", "34", "14");
        screen.findViewById(R.id.closeShiftButton).performClick();
        // Closing sends the user to the report screen. The extras name the caller and action, and
        // carry the X report id and a PNG image.
        Intent report = resultOf(screen);
        assertEquals("com.talrero.handheldapp.ReportActivity", report.getComponent().getClassName());
        assertEquals("ShiftActivity", report.getStringExtra("callerTask"));
        assertEquals("CloseShift", report.getStringExtra("callerAction"));
        assertEquals("1", report.getStringExtra("POSX_REPORT_ID"));
        assertPng(report.getStringExtra("POSX"));
        synchronized (server.getState()) {
            // The closing cash entered, 390, is stored on the shift at index 1 of the server's
            // list.
            assertEquals(390.0, server.getState().shifts.shifts.get(1).closingCash, 0);
        }
    }

    @Test
    public void endOfDayWarnsOfTheNextBusinessDayThenGoesToTheDaysReports() throws Exception {
        ShiftActivity screen = shiftScreenAtLogout("supervisor", "supervisor1");
        enterFigures(screen, "395.50", "34", "14");
        screen.findViewById(R.id.endOfDayButton).performClick();
        // End of day first asks for confirmation. The warning ends with the next business day's
        // start as two-digit day/three-letter month/four-digit year, followed by 06:00.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.endOfDay), title(warning));
        assertTrue(message(warning).matches(
                java.util.regex.Pattern.quote(screen.getString(R.string.endOfDayWarningMessage)) + " \\d\\d/\\w{3}/\\d{4} 06:00"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming leads to the report screen with both the X and Z report ids and images.
        Intent reports = resultOf(screen);
        assertEquals("com.talrero.handheldapp.ReportActivity", reports.getComponent().getClassName());
        assertEquals("EndOfDay", reports.getStringExtra("callerAction"));
        assertEquals("1", reports.getStringExtra("POSX_REPORT_ID"));
        assertEquals("2", reports.getStringExtra("POSZ_REPORT_ID"));
        assertPng(reports.getStringExtra("POSZ"));
        // The sales report arrives as a data URI, so its prefix is cut off before the PNG check.
        assertPng(reports.getStringExtra("SALESREPORT").substring("data:image/png;base64,".length()));
    }

    @Test
    public void endOfDayIsRefusedWhileAnotherUsersShiftIsOpenOnThePosMachine() throws Exception {
        // The cashier's shift stays open on the same POS machine, which is what blocks the
        // supervisor's end of day.
        openTheCashiersShiftAndLogOut();
        ShiftActivity screen = shiftScreenAtLogout("supervisor", "supervisor1");
        screen.findViewById(R.id.endOfDayButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null result means an alert came instead of a next screen. The alert names the cashier
        // whose shift is still open, and both shifts remain open on the server.
        assertNull(resultOf(screen));
        assertEquals(screen.getString(R.string.endOfDayFail) + "A shift is still open on this POS machine for cashier",
                message(alert()));
        assertTrue(openShiftOf("supervisor") != null && openShiftOf("cashier") != null);
    }

    @Test
    public void endOfDayButtonIsHiddenFromNonManagersAndWhereTheSiteDisallowsIt() throws Exception {
        openTheCashiersShiftAndLogOut();
        ShiftActivity cashierScreen = shiftScreenAtLogout("cashier", "cashier1");
        // The cashier is not a manager, so only Close Shift is shown.
        assertTrue(shown(cashierScreen, R.id.closeShiftButton) && !shown(cashierScreen, R.id.endOfDayButton));
        prefs.saveSharedPrefProperty(0, "");

        synchronized (server.getState()) {
            // With end of day turned off for the site, even the supervisor's screen hides the
            // button.
            server.getState().shifts.endOfDay = false;
        }
        ShiftActivity notAllowed = shiftScreenAtLogout("supervisor", "supervisor1");
        assertTrue(shown(notAllowed, R.id.closeShiftButton) && !shown(notAllowed, R.id.endOfDayButton));
    }
}
