/*
 * Exercises the report screen in three scenarios, each building activities with Robolectric
 * against the base class's stub server and shared preferences. The first edits the server's shift
 * list under a lock, walks the card screen's previous-reports dialog (type spinner, date picker,
 * report list), then checks the shown image and the server's print record. The second logs a
 * supervisor out into the shift screen, ends the day, switches between the two reports and waits
 * for bytes in the bonded printer's output file. The third swaps in an adapter shadow that only
 * starts switching on and checks that printing stays enabled meanwhile.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrero.stubserver.LoginCalls;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shift reports: printed before, looked up from the card screen by type and date, shown and
 * printed again through the server (key 69 "NONE"); and those of the end of day, which the shift
 * screen opens, shown and printed on the Bluetooth printer (the Zebra printer's stand-in). The
 * site sends dates as dd/MM/yyyy (shifts.json), kept in key 70 at login.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends StandInTestBase {

    /** The report the screen shows, as the data: URL of its image. */
    private static String shownReport(ReportActivity screen) {
        // Returns an empty string rather than null when the view is hidden or has loaded nothing,
        // so the contains() and equals() checks in the waits below can run before the report
        // arrives.
        WebView view = screen.findViewById(R.id.reportWebView);
        return view.getVisibility() == View.VISIBLE && shadowOf(view).getLastLoadDataWithBaseURL() != null
                ? shadowOf(view).getLastLoadDataWithBaseURL().data : "";
    }

    @Test
    public void aReportPrintedBeforeIsFoundByTypeAndDateShownAndPrintedThroughTheServer() throws Exception {
        // the supervisor's shift 2 on this POS machine closed this morning with the day's end
        LoginCalls.Shift shift;
        // Every read and write of the server state in this class happens inside a block locked on
        // that state object.
        synchronized (server.getState()) {
            // Index 1 is the second shift in the list, the one the comment above calls shift 2.
            shift = server.getState().shifts.shifts.get(1);
            // Closing it at 07:00 today puts it on the date the picker defaults to, so the lookup
            // below finds it.
            shift.closed = LocalDate.now() + "T07:00:00";
            shift.reportId = 1;
            shift.dayReportId = 2;
            // The next id follows the two just assigned, so any report the server issues later
            // does not reuse 1 or 2.
            server.getState().shifts.nextReportId = 3;
        }
        prefs.saveSharedPrefProperty(69, "NONE");
        CardActivity card = CardNavigationTest.cardScreen().get();
        // The lookup's date field is compared below in this same pattern, so login must already
        // have stored it.
        assertEquals("dd/MM/yyyy", pref(70));

        card.findViewById(R.id.viewReports).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, next).setup().get();
        Spinner type = screen.previousReportsDialog.findViewById(R.id.spReportTypeList);
        type.setSelection(1);
        // Idling lets the selection listener run before the selected item is read.
        idle();
        assertEquals("POSZ", type.getSelectedItem());

        EditText date = screen.previousReportsDialog.findViewById(R.id.etFromDate);
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming without changing the date keeps today, the day the shift was closed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), date.getText().toString());
        Spinner list = screen.previousReportsDialog.findViewById(R.id.spReportList);
        // The report list gets its adapter only when the lookup answers; exactly one report
        // matches type POSZ and today.
        StandIn.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getCount());

        screen.previousReportsDialog.findViewById(R.id.btnOkay).performClick();
        // Waits for the web view to hold an inline PNG image of the chosen report.
        StandIn.waitFor(() -> shownReport(screen).contains("data:image/png;base64,iVBOR"));

        assertEquals("Printing on network printer Initiated", message(clickForAlert(screen.findViewById(R.id.print_action))));
        synchronized (server.getState()) {
            assertEquals(1, server.getState().shifts.printedReports.size());
            // The entry names the type and id 2, which matches the dayReportId set above.
            assertTrue(server.getState().shifts.printedReports.get(0).startsWith("POSZ 2 on "));
        }
    }

    @Test
    public void theEndOfDaysReportsAreShownAndPrintedOnTheBluetoothPrinter() throws Exception {
        prefs.saveSharedPrefProperty(69, "Zebra");
        prefs.saveSharedPrefProperty(106, "Zebra");
        // Key 60 gets the same address that the adapter lists as bonded below.
        prefs.saveSharedPrefProperty(60, "AA:BB:CC:00:11:22");
        prefs.saveSharedPrefProperty(219, "200");
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(bluetooth.getRemoteDevice("AA:BB:CC:00:11:22")));
        // From here, printer output lands in files under devices, which the end of this test
        // reads.
        useDevices();
        // the supervisor logs in and out; the logout opens the shift screen, where the day ends
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, "supervisor", "supervisor1");
        // Takes the intent login started off the queue, so it is not mistaken for a later screen.
        shadowOf(login).getNextStartedActivity();
        Intent logout = new Intent().setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LogOutActivity")
                .putExtra("callerTask", "FoundationActivity");
        LogOutActivity logOutScreen = Robolectric.buildActivity(LogOutActivity.class, logout).setup().get();
        ShiftActivity shift = Robolectric.buildActivity(ShiftActivity.class, shadowOf(logOutScreen).getNextStartedActivity()).setup().get();
        // The status label shows the fetching text until the shift data comes back.
        StandIn.waitFor(() -> !text(shift, R.id.labelShiftStatus).equals(shift.getString(R.string.fetchingShiftData)));
        set(shift, R.id.cashierCashEntryField, "395.50");
        set(shift, R.id.cashierCardEntryField, "34");
        set(shift, R.id.cashierGameCardEntryField, "14");
        // Ending the day first asks for confirmation; only its positive button goes on.
        android.app.AlertDialog warning = clickForAlert(shift.findViewById(R.id.endOfDayButton));
        assertEquals(shift.getString(R.string.endOfDay), title(warning));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> shadowOf(shift).peekNextStartedActivity() != null);

        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, shadowOf(shift).getNextStartedActivity()).setup().get();
        assertTrue(screen.findViewById(R.id.print_action).isEnabled());
        String posz = shownReport(screen);
        // The failure message is the open alert's text, or the screen's intent when no alert is
        // showing.
        assertTrue(alert() == null ? screen.getIntent().toString() : message(alert()), posz.startsWith("<html>") && posz.contains("data:image/png;base64,iVBOR"));
        // The second report must differ from the first and still be an inline PNG image.
        screen.findViewById(R.id.posxreport).performClick();
        assertTrue(!shownReport(screen).equals(posz) && shownReport(screen).contains("data:image/png;base64,iVBOR"));

        screen.findViewById(R.id.print_action).performClick();
        // The file name is the bonded address with its colons removed.
        File printed = new File(devices, "printer-AABBCC001122");
        // Printing is done once bytes are written and the print button is enabled again.
        StandIn.waitFor(() -> printed.length() > 0 && screen.findViewById(R.id.print_action).isEnabled());
        // The output must begin with the fixed prefix this test expects.
        assertTrue(new String(Files.readAllBytes(printed.toPath())).startsWith("^XA^PW"));
    }

    /** The adapter as Android has it: enable() only starts switching it on, and until it is on it lists no bonded devices. */
    @Implements(BluetoothAdapter.class)
    public static class SwitchingOnBluetoothAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // The state moves only to TURNING_ON, never on, so the adapter stays in its switching
            // phase.
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }

        @Implementation
        protected Set<BluetoothDevice> getBondedDevices() {
            // Until the adapter reports enabled, the bonded set is empty even though a device was
            // bonded.
            return isEnabled() ? super.getBondedDevices() : Collections.emptySet();
        }
    }

    @Test
    @Config(shadows = SwitchingOnBluetoothAdapter.class)
    public void aPairedPrinterIsNotJudgedUnpairedWhileBluetoothSwitchesOn() throws Exception {
        prefs.saveSharedPrefProperty(69, "Zebra");
        prefs.saveSharedPrefProperty(60, "AA:BB:CC:00:11:22");
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(bluetooth.getRemoteDevice("AA:BB:CC:00:11:22")));
        // Starting with the adapter off makes the screen ask to switch it on.
        shadowOf(bluetooth).setState(BluetoothAdapter.STATE_OFF);
        // The extras match what the shift screen sends after closing a shift, with a POSX report
        // supplied directly.
        Intent shiftClosed = new Intent().setClassName("com.talrero.handheldapp", ReportActivity.class.getName())
                .putExtra("callerTask", "ShiftActivity").putExtra("callerAction", "CloseShift").putExtra(ReportActivity.REPORT_POSX, "iVBOR");
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, shiftClosed).setup().get();
        // The state can only be TURNING_ON if the screen called enable() through the shadow above.
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, bluetooth.getState());
        // The print button stays enabled while the bonded list is still empty.
        assertTrue(screen.findViewById(R.id.print_action).isEnabled());
    }
}
