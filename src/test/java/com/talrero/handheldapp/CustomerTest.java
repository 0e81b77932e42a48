/*
 * Opens the customer screen from the intent the card screen starts and fills its personal, contact
 * and address tables by row and column. It then checks the alerts and what the stub server and
 * preferences hold. Each test first clears the tables screen the card screen also starts, so the
 * next started activity is the customer screen. Server calls are waited out with
 * TransactionTest.settle or StandIn.waitFor before any alert is read.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.stubserver.GameCalls;
import com.talrero.stubserver.SurveyCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The customer screen (CustomerActivity) as the card screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest extends StandInTestBase {

    /** The entry of the row of this table, at this column. */
    private static View entry(CustomerActivity screen, int table, int row, int column) {
        // Rows are children of the TableLayout and cells are children of each row. In the contact
        // table, column 0 is the type spinner and column 1 the entry.
        return ((ViewGroup) ((TableLayout) screen.findViewById(table)).getChildAt(row)).getChildAt(column);
    }

    private static TextView field(CustomerActivity screen, int table, int row, int column) {
        // The cast fails if that cell is not a text view.
        return (TextView) entry(screen, table, row, column);
    }

    @Test
    public void aBlankFormFilledWithItsMandatoryFieldsSavesANewCustomerWhoAnswersTheVisitSurvey() throws Exception {
        CardActivity card = openCardScreen("manager", "manager1").get();
        shadowOf(card).clearNextStartedActivities(); // the machine's tables screen, opened too
        card.findViewById(R.id.customerDetailsButton).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, next).setup().get();
        // Waits for the screen's start-up server calls so the tables are built before fields are
        // filled.
        TransactionTest.settle();

        // Rows 1 and 3 of the personal table take the first and last names.
        field(customer, R.id.personalInfoTable, 1, 1).setText("Ann");
        field(customer, R.id.personalInfoTable, 3, 1).setText("Lee");
        customer.findViewById(R.id.addContactRowBtn).performClick();
        ((Spinner) entry(customer, R.id.contactTable, 0, 0)).setSelection(1); // PHONE
        // The contact row just added, with PHONE chosen at index 1 and its value in column 1.
        field(customer, R.id.contactTable, 0, 1).setText("5550300");
        customer.findViewById(R.id.addAddressRowBtn).performClick();
        field(customer, R.id.addressTable, 0, 1).setText("1 Main St");
        // Set after the screen opened, this takes effect for the save that follows.
        prefs.saveSharedPrefProperty(127, "Y"); // surveys on
        customer.findViewById(R.id.saveCustomerDetails).performClick();
        TransactionTest.settle();

        assertEquals("The customer is saved.", message(alert()));
        int id;
        synchronized (server.getState()) {
            List<GameCalls.Customer> customers = server.getState().game.customers;
            // The newest server customer is the one just saved; lastUpdatedBy carries the
            // logged-in user.
            GameCalls.Customer saved = customers.get(customers.size() - 1);
            assertEquals("Ann Lee 5550300 manager", saved.firstName + " " + saved.lastName + " " + saved.phone + " " + saved.lastUpdatedBy);
            id = saved.id;
        }
        // Key 126 holds the saved customer's id.
        assertEquals(String.valueOf(id), pref(126));

        // OK: the visit survey for the new customer, its answer posted with UpdateSurveyQuestion
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TransactionTest.settle();
        // OK on the saved alert starts the survey for a result rather than as a plain start.
        ShadowActivity.IntentForResult asked = shadowOf(customer).getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), asked.intent.getComponent().getClassName());
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, asked.intent).setup().get();
        // An error alert also ends the wait, so a server failure shows up as a wrong label instead
        // of a timeout.
        StandIn.waitFor(() -> text(survey, R.id.questionLabel).length() > 0 || alert() != null);
        assertEquals("How was your visit today?", text(survey, R.id.questionLabel));
        LinearLayout answers = survey.findViewById(R.id.answersLayout);
        ((CheckBox) ((ViewGroup) answers.getChildAt(0)).getChildAt(0)).performClick(); // Excellent
        // Submitting moves to the second question, which is then submitted with nothing ticked.
        viewWithText(survey, R.string.surveySubmitButtonText).performClick();
        TransactionTest.settle();
        assertEquals("What could we do better?", text(survey, R.id.questionLabel));
        viewWithText(survey, R.string.surveySubmitButtonText).performClick();
        TransactionTest.settle();

        synchronized (server.getState()) {
            List<SurveyCalls.Mapping> mappings = server.getState().surveys.mappings;
            SurveyCalls.Mapping mapping = mappings.get(mappings.size() - 1);
            // The newest mapping ties the survey's data set to this customer's id.
            assertEquals("CUSTOMER " + id, mapping.objectName + " " + mapping.objectId);
            List<String> given = new ArrayList<>();
            for (SurveyCalls.Answer answer : server.getState().surveys.answers)
                if (answer.dataSetId == mapping.dataSetId) given.add(answer.responseValueId + " " + answer.createdBy);
            // One answer is stored for the data set, response 1 by manager; the unanswered second
            // question adds none.
            assertEquals(List.of("1 manager"), given);
        }
    }

    @Test
    public void tickingTheTermsShowsTheirImageToReadBeforeAgreeingAndCloseUnticksThem() throws Exception {
        synchronized (server.getState()) {
            server.getState().shifts.customerTermsAndConditions = "O"; // the site asks for them
        }
        CardActivity card = openCardScreen("manager", "manager1").get();
        shadowOf(card).clearNextStartedActivities(); // the machine's tables screen, opened too
        card.findViewById(R.id.customerDetailsButton).performClick();
        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        TransactionTest.settle();
        // the flags of the personal tab in order: opt-in promotions, terms and conditions, verified
        java.util.List<android.widget.CheckBox> flags = new java.util.ArrayList<>();
        TableLayout personal = customer.findViewById(R.id.personalInfoTable);
        // Check boxes are found by type in column 1 instead of by row number; the second one is
        // the terms box.
        for (int row = 0; row < personal.getChildCount(); row++)
            if (((ViewGroup) personal.getChildAt(row)).getChildAt(1) instanceof android.widget.CheckBox)
                flags.add((android.widget.CheckBox) ((ViewGroup) personal.getChildAt(row)).getChildAt(1));
        android.widget.CheckBox terms = flags.get(1);

        // Reset so that alert() returns the terms dialog opened by ticking.
        ShadowAlertDialog.reset();
        terms.setChecked(true);
        AlertDialog shown = alert();
        assertEquals(customer.getString(R.string.termsAndConditionsText), title(shown));
        org.junit.Assert.assertFalse(shown.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // read to the end first
        // Closing without agreeing unticks the box again.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        org.junit.Assert.assertFalse(terms.isChecked());
    }

    @Test
    public void aYearLessBirthDateOpensItsPicker() throws Exception {
        prefs.saveSharedPrefProperty(162, "Y"); // dates without a year
        CardActivity card = openCardScreen("manager", "manager1").get();
        shadowOf(card).clearNextStartedActivities(); // the machine's tables screen, opened too
        card.findViewById(R.id.customerDetailsButton).performClick();
        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        TransactionTest.settle();
        field(customer, R.id.personalInfoTable, 5, 1).performClick(); // BIRTH_DATE
        // With key 162 set to Y, clicking the field opens a date picker.
        assertEquals(android.app.DatePickerDialog.class, org.robolectric.shadows.ShadowDialog.getLatestDialog().getClass());
    }

    private static String saved(int key) {
        // Reads the app's preferences file directly, with a missing key reading as empty.
        return RuntimeEnvironment.getApplication().getSharedPreferences("HandheldPreferences", 0).getString(String.valueOf(key), "");
    }

    /** Types into the contact row and leaves it: the screen has the server validate it. */
    private static EditText leaveContact(CustomerActivity customer, int type, String value) {
        customer.findViewById(R.id.addContactRowBtn).performClick();
        TableLayout contacts = customer.findViewById(R.id.contactTable);
        // Each call adds a row, so the new one is the table's last child.
        TableRow row = (TableRow) contacts.getChildAt(contacts.getChildCount() - 1);
        ((Spinner) row.getChildAt(0)).setSelection(type);
        EditText field = (EditText) row.getChildAt(1);
        field.setText(value);
        // Reset so the wait below sees only the validation alert.
        ShadowAlertDialog.reset();
        // Calls the focus listener directly to act as if the field lost focus, which starts the
        // validation.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        StandIn.waitFor(() -> alert() != null);
        return field;
    }

    @Test
    public void aCardsCustomerOpensRefusesABadEmailSavesAndIsVerifiedByTheCodeSentToThem() throws Exception {
        CardActivity card = openCardScreen("manager", "manager1").get();
        set(card, R.id.cardNumberEntryField, "1A2B3C4D");
        card.findViewById(R.id.fetchCardDetails).performClick();
        // Key 126 becomes 1 once the card's customer has loaded.
        StandIn.waitFor(() -> "1".equals(saved(126)));
        shadowOf(card).clearNextStartedActivities();
        card.findViewById(R.id.customerAddDetailsButton).performClick();
        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        TableLayout personal = customer.findViewById(R.id.personalInfoTable);
        // The personal table holds more than its first row once the customer's fields arrive.
        StandIn.waitFor(() -> personal.getChildCount() > 1 || alert() != null);
        TransactionTest.settle();
        assertEquals("John", field(customer, R.id.personalInfoTable, 1, 1).getText().toString());

        // Index 2 is EMAIL; the server refuses this address and its message is shown as is.
        EditText email = leaveContact(customer, 2, "john@nowhere"); // EMAIL
        assertEquals("Error: Email id john@nowhere is not valid", message(alert()));
        alert().dismiss();
        email.setText("john@example.org");
        customer.findViewById(R.id.saveCustomerDetails).performClick();
        TransactionTest.settle();
        assertEquals("The customer is saved.", message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the code sent, then typed into the verify prompt, checked, and taken
        ShadowAlertDialog.reset();
        customer.findViewById(R.id.sendVerificationCode).performClick();
        StandIn.waitFor(() -> alert() != null);
        assertEquals(customer.getString(R.string.sendVCodeSuccessCaption), title(alert()));
        String code;
        synchronized (server.getState()) {
            // The code is read from the server's profile for customer 1 and typed into the prompt
            // as the customer would.
            code = server.getState().customers.findProfile(1).verificationCode;
        }
        customer.findViewById(R.id.verifyCustomerDetails).performClick();
        AlertDialog verify = alert();
        ((EditText) verify.findViewById(1002)).setText(code);
        // The dialog's views are found by the ids it gives them; the click sends the typed code
        // for checking.
        verify.findViewById(1003).performClick();
        TransactionTest.settle();
        // OK is enabled only after a successful check; a replacing alert also ends the wait.
        StandIn.waitFor(() -> verify.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() || alert() != verify);
        assertEquals("John", ((EditText) verify.findViewById(1005)).getText().toString());
        verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TransactionTest.settle();
        StandIn.waitFor(() -> alert() != null && alert() != verify);
        // Accepting saves the customer again, and the server record then shows verified as Y.
        assertEquals("The customer is saved.", message(alert()));
        synchronized (server.getState()) {
            assertEquals("Y", server.getState().game.customers.get(0).verified);
        }
    }

    @Test
    public void withoutACardABadPhoneIsRefusedAndASearchPicksACustomerWithItsCard() throws Exception {
        CardActivity card = openCardScreen("manager", "manager1").get();
        shadowOf(card).clearNextStartedActivities();
        card.findViewById(R.id.customerDetailsButton).performClick();
        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        TransactionTest.settle();

        // Index 1 is PHONE; letters in the number make the server refuse it.
        leaveContact(customer, 1, "555-CALL"); // PHONE
        assertEquals("Error: Phone number 555-CALL is not valid", message(alert()));
        alert().dismiss();

        customer.findViewById(R.id.lookUpCustomers).performClick();
        idle();
        AlertDialog search = alert();
        ((EditText) search.findViewById(R.id.nameEntryField)).setText("mary");
        // The search results fill a table inside the same dialog.
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TableLayout found = search.findViewById(R.id.customersTableLayout);
        TransactionTest.settle();
        // More than one row means at least one customer was found beneath the first row.
        StandIn.waitFor(() -> found.getChildCount() > 1);
        found.getChildAt(found.getChildCount() - 1).performClick();
        TransactionTest.settle();
        // Picking the last row loads that customer's card number into the details label and their
        // first name into the form.
        assertEquals(customer.getString(R.string.cardNumber) + "5E6F7A8B", text(customer, R.id.labelCustDetailsCardDetails));
        assertEquals("Mary", field(customer, R.id.personalInfoTable, 1, 1).getText().toString());
    }
}
