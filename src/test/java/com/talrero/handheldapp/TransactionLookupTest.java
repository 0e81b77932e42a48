package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.talrero.parafaithhlibrary.transaction.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionLookupTest extends StandInTestBase {

    @Before
    public void logInOnTheSite() throws Exception {
        // Keys 0 and 188 are written before each test, so every activity built afterwards reads
        // them when it starts.
        prefs.saveSharedPrefProperty(0, "manager");
        prefs.saveSharedPrefProperty(188, "1");
    }

    /** The lookup as the landing page's Redemption button opens it (null caller: no extras). */
    static TransactionLookupActivity openLookup(String caller) {
        Intent intent = new Intent();
        // The flag and the explicit class name ride on the intent that buildActivity hands to the
        // screen, so the screen's getIntent sees the same extras it would get from a real launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (caller != null)
            intent.putExtra("Caller", caller);
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.TransactionLookupActivity");
        // setup() runs create, start and resume, so the layout and its click listeners exist
        // before any caller clicks.
        return Robolectric.buildActivity(TransactionLookupActivity.class, intent).setup().get();
    }

    /** Searches by reference id and waits for the one result row. */
    static TableLayout search(TransactionLookupActivity lookup, String referenceId) {
        set(lookup, R.id.transactionRefIdEntryField, referenceId);
        lookup.findViewById(R.id.getTransactionButton).performClick();
        TableLayout table = lookup.findViewById(R.id.transactionViewTableLyt);
        // The search answers off the main thread; the wait ends only once the table holds exactly
        // one row, which also confirms the reference id matched a single transaction.
        StandIn.waitFor(() -> table.getChildCount() == 1);
        return table;
    }

    @Test
    public void searchesByReferenceIdOrCustomerAndOpensTheTappedTransaction() throws Exception {
        TransactionLookupActivity lookup = openLookup("Landing");

        // With every criterion empty, the click shows an alert with the enterSearchCriteria text
        // instead of searching.
        lookup.findViewById(R.id.getTransactionButton).performClick();
        assertEquals(lookup.getString(R.string.enterSearchCriteria), message(alert()));

        TableLayout table = search(lookup, "1001");
        assertEquals("1001", cell(table, 0, 0));
        assertEquals("4821", cell(table, 0, 1));
        // The expected text reformats the stored timestamp with the same pattern, default locale
        // and time zone as the screen, so the check holds on any machine; for 2024-03-01T09:15:00
        // it gives 01 Mar 2024 09:15 AM in an English locale.
        assertEquals(new java.text.SimpleDateFormat("dd MMM yyyy hh:mm a").format(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2024-03-01T09:15:00")), cell(table, 0, 2));
        assertEquals("$12.50", cell(table, 0, 3));

        // the customer search dialog fills in the customer id of the row picked
        lookup.findViewById(R.id.searchCustomerButton).performClick();
        // Running the main looper lets the click finish building the customer dialog, so
        // searchCustomerDialog is set before it is read.
        idle();
        AlertDialog dialog = lookup.searchCustomerDialog;
        ((EditText) dialog.findViewById(R.id.nameEntryField)).setText("jones");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TableLayout customers = dialog.findViewById(R.id.customersTableLayout);
        StandIn.waitFor(() -> customers.getChildCount() == 2); // header and Mary Jones
        // Row 0 is the header, so cell(customers, 1, 3) reads column 3 of the first customer
        // found.
        assertEquals("Mary", cell(customers, 1, 3));
        customers.getChildAt(1).performClick();
        assertEquals("2", text(lookup, R.id.customerIdEntryField));

        set(lookup, R.id.transactionRefIdEntryField, "");
        lookup.findViewById(R.id.getTransactionButton).performClick();
        StandIn.waitFor(() -> table.getChildCount() == 1 && cell(table, 0, 0).equals("1002"));

        // Tapping a result row starts TransactionRedemptionActivity with the Transaction as a
        // serializable extra, passes Caller on, and finishes the lookup.
        table.getChildAt(0).performClick();
        Intent next = shadowOf(lookup).getNextStartedActivity();
        assertEquals(TransactionRedemptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", ((Transaction) next.getSerializableExtra("Transaction")).getTrxId());
        assertEquals("Landing", next.getStringExtra("Caller"));
        assertTrue(lookup.isFinishing());
    }

    @Test
    public void aDateRangeTakesInTheWholeOfItsLastDay() {
        TransactionLookupActivity lookup = openLookup("Landing");
        // as the date pickers fill them in
        set(lookup, R.id.fromDateEntryField, "01-03-2024");
        set(lookup, R.id.toDateEntryField, "01-03-2024");
        lookup.findViewById(R.id.getTransactionButton).performClick();
        TableLayout table = lookup.findViewById(R.id.transactionViewTableLyt);
        // A date range can return any number of rows, so the wait is on the results layout turning
        // visible rather than on a row count.
        StandIn.waitFor(() -> lookup.findViewById(R.id.allTransactionRelLayout).getVisibility() == View.VISIBLE);
        assertEquals(1, table.getChildCount());
        assertEquals("1001", cell(table, 0, 0)); // 09:15 that day; 1002 is the next day
    }

    @Test
    public void yearLessDatesSearchAndPickInTheCurrentYear() throws Exception {
        // With key 162 set to Y, the date fields are given dd-MM text with no year, which the test
        // expects the search to read as the current year.
        prefs.saveSharedPrefProperty(162, "Y");
        java.time.LocalDate today = java.time.LocalDate.now();
        synchronized (server.getState()) {
            server.getState().game.findTransaction("1001").date = today + "T09:15:00";
        }
        TransactionLookupActivity lookup = openLookup("Landing");
        String dayAndMonth = today.format(java.time.format.DateTimeFormatter.ofPattern("dd-MM"));
        set(lookup, R.id.fromDateEntryField, dayAndMonth);
        set(lookup, R.id.toDateEntryField, dayAndMonth);
        lookup.findViewById(R.id.getTransactionButton).performClick();
        TableLayout table = lookup.findViewById(R.id.transactionViewTableLyt);
        StandIn.waitFor(() -> lookup.findViewById(R.id.allTransactionRelLayout).getVisibility() == View.VISIBLE);
        assertEquals(1, table.getChildCount());
        assertEquals("1001", cell(table, 0, 0));

        // the picker reopens on the field's day in the current year, where it refuses later days
        lookup.findViewById(R.id.fromDateEntryField).performClick();
        // The click on the field opens a DatePickerDialog, and getLatestDialog returns it.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(today.getYear(), picker.getDatePicker().getYear());
    }

    @Test
    public void goBackReturnsToTheCallingScreen() {
        TransactionLookupActivity lookup = openLookup("Landing");
        // With Caller Landing, the back button starts LandingPageActivity; with no Caller extra it
        // starts GameActivity.
        lookup.findViewById(R.id.goBackButton).performClick();
        assertEquals(LandingPageActivity.class.getName(), shadowOf(lookup).getNextStartedActivity().getComponent().getClassName());

        lookup = openLookup(null);
        lookup.findViewById(R.id.goBackButton).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(lookup).getNextStartedActivity().getComponent().getClassName());

        // opened from login, the lookup is the home screen: no way back
        lookup = openLookup("Login");
        assertEquals(View.GONE, lookup.findViewById(R.id.goBackButton).getVisibility());
    }
}
