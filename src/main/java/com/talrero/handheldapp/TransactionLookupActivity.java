/*
 * Lets a user look up past transactions and open one for redemption. The user may first pick a
 * customer through a dialog built in code. FetchCustomersTask queries customers off the UI thread,
 * createTableLayout lists them, and tapping a row copies that customer's id into the lookup form.
 * handleGetTransaction reads the form (reference id, OTP, date range, customer id) and converts
 * the dates with getEnteredDate. It then starts FetchTransactionDetailsTask, which fills the
 * shared transactionList, and populateAllTransaction draws that list as a table whose rows open
 * TransactionRedemptionActivity. The date format chosen in onCreate, with or without the year,
 * governs every date shown, picked and parsed here.
 */
package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.CustomersList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionList;
import com.talrero.parafaithhlibrary.transaction.TransactionSearchParameters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class TransactionLookupActivity extends FoundationActivity
{

    /**
     * Holds the "Caller" extra when it is Login or Landing, and "Lookup" otherwise.
     * handleClickGoBack uses it to choose the screen to return to, and moveToScreen passes it on.
     */
    private String activityName = "Lookup";
    /**
     * Set only when a row in the customer search table is tapped; resetScreen reads it to fill the
     * customer id field.
     */
    private CustomerDTO customerDTO;
    private DeviceEnvironment deviceEnvironment;
    private TalreroFormatter talreroFormatter;
    /**
     * Kept as a field so the search button handler and createTableLayout can reach the results
     * table inside the dialog by id. Each call to handleSearchCustomers replaces it.
     */
    AlertDialog searchCustomerDialog;
    private PreferencesHandler prefHandler;
    public static final String UI_DATE_FORMAT_WITH_YEAR = "dd-MM-yyyy";
    public static final String UI_DATE_FORMAT_WITHOUT_YEAR = "dd-MM";
    /**
     * Holds one of the two format constants, chosen in onCreate. The same pattern formats and
     * parses the date fields, the picker results and the customer birthday and anniversary cells,
     * so text written by one step can be read back by another.
     */
    private String uiDateFormat = "";
    private Transaction transaction;
    /**
     * Replaced on each search. The worker thread of FetchTransactionDetailsTask fills it, and
     * populateAllTransaction reads it on the UI thread after onPostExecute.
     */
    private TransactionList transactionList;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Context context = getApplicationContext();
        super.onCreate(savedInstanceState);
        // The default handler is process-wide. It applies to every thread that has no handler of
        // its own, not only to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new FoundationActivity.TopExceptionHandler(this));
        prefHandler = new PreferencesHandler(context);
        // Must run before any findViewById below, including the Go Back lookup for the Login
        // caller.
        setContentView(R.layout.activity_transaction_lookup);
        try
        {
            deviceEnvironment = new DeviceEnvironment(getApplicationContext());
            talreroFormatter = new TalreroFormatter(this);
            // Preference 162 equal to "Y" selects the day-month format; any other value selects
            // day-month-year.
            if ((prefHandler.getSharedPreferenceValue(162)).compareTo("Y") == 0)
                uiDateFormat = UI_DATE_FORMAT_WITHOUT_YEAR;
            else
                uiDateFormat = UI_DATE_FORMAT_WITH_YEAR;
        }
        catch (Exception ex)
        {
            // A failure here is only reported; the activity stays open.
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
            customerDBox.show();
        }
        // When launched from Login, the Go Back button is hidden and "Login" is recorded. When
        // launched from Landing, the button stays visible and later leads back to the landing
        // page. Any other caller keeps "Lookup".
        if(this.getIntent().getExtras() != null)
        {
            if(this.getIntent().getExtras().getString("Caller").compareTo("Login") == 0) {
                findViewById(R.id.goBackButton).setVisibility(View.GONE);
                activityName = "Login";
            }
            else if(this.getIntent().getExtras().getString("Caller").compareTo("Landing") == 0)
            {
                activityName = "Landing";
            }
        }
    }

    /**
     * Builds the customer search dialog entirely in code. It has three label and field rows for
     * name, phone and email, and a scrollable results table below them. The dialog stays open
     * across searches until a customer row is tapped or Cancel is pressed.
     */
    public void handleSearchCustomers(View view)
    {
        try
        {
            TalreroAlertDialog searchCustomerAlert = new TalreroAlertDialog(this, getString(R.string.searchCustomerCaption), "");
            LinearLayout searchCustomerMainLayout = new LinearLayout(this);
            searchCustomerMainLayout.setOrientation(LinearLayout.VERTICAL);

            // Each row is a RelativeLayout. The entry field is placed RIGHT_OF its label, so the
            // label's id must be set before addRule reads it.
            RelativeLayout row = new RelativeLayout(this);
            ((RelativeLayout) row).setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // A Button with clicks disabled serves as the label; the width comes from a dimension
            // resource, so labels in the three rows can be sized apart.
            Button nameLabel = new Button(this);
            nameLabel.setGravity(Gravity.LEFT);
            nameLabel.setClickable(false);
            nameLabel.setText(getResources().getString(R.string.name));
            nameLabel.setId(R.id.nameLabel);
            nameLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_name_label_width));
            row.addView(nameLabel);

            final EditText nameEntryField = new EditText(this);
            nameEntryField.setId(R.id.nameEntryField);
            nameEntryField.setSingleLine();
            nameEntryField.setInputType(InputType.TYPE_CLASS_TEXT);
            nameEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            entryFieldParams.addRule(RelativeLayout.RIGHT_OF, nameLabel.getId());
            nameEntryField.setLayoutParams(entryFieldParams);
            row.addView(nameEntryField);
            searchCustomerMainLayout.addView(row);

            RelativeLayout row1 = new RelativeLayout(this);
            ((RelativeLayout) row1).setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            Button phoneNumberLabel = new Button(this);
            phoneNumberLabel.setGravity(Gravity.LEFT);
            phoneNumberLabel.setClickable(false);
            phoneNumberLabel.setText(getResources().getString(R.string.phoneNumber));
            phoneNumberLabel.setId(R.id.phoneNoLabel);
            phoneNumberLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_phoneNumber_label_width));
            row1.addView(phoneNumberLabel);
            final EditText phoneNumberEntryField = new EditText(this);
            phoneNumberEntryField.setId(R.id.phoneNoEntryField);
            phoneNumberEntryField.setSingleLine();
            phoneNumberEntryField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            phoneNumberEntryField.setGravity(Gravity.LEFT);

            RelativeLayout.LayoutParams entryFieldParams1 = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            entryFieldParams1.addRule(RelativeLayout.RIGHT_OF, phoneNumberLabel.getId());
            phoneNumberEntryField.setLayoutParams(entryFieldParams1);

            row1.addView(phoneNumberEntryField);
            searchCustomerMainLayout.addView(row1);

            RelativeLayout row2 = new RelativeLayout(this);
            ((RelativeLayout) row2).setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            Button emailIdLabel = new Button(this);
            emailIdLabel.setGravity(Gravity.LEFT);
            emailIdLabel.setClickable(false);
            emailIdLabel.setText(getResources().getString(R.string.emailIdText));
            emailIdLabel.setId(R.id.emailIdLabel);
            emailIdLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_emailId_label_width));
            row2.addView(emailIdLabel);
            final EditText emailIdEntryField = new EditText(this);
            emailIdEntryField.setId(R.id.emailIdEntryField);
            emailIdEntryField.setSingleLine();
            emailIdEntryField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailIdEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams2 = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            entryFieldParams2.addRule(RelativeLayout.RIGHT_OF, emailIdLabel.getId());
            emailIdEntryField.setLayoutParams(entryFieldParams2);
            row2.addView(emailIdEntryField);
            searchCustomerMainLayout.addView(row2);

            // The results table sits in a horizontal scroll view inside a vertical one. This lets
            // the fifteen fixed-width columns and any number of rows be scrolled both ways.
            ScrollView customersLayoutVScrollView = new ScrollView(this);
            customersLayoutVScrollView.setVerticalScrollBarEnabled(true);
            customersLayoutVScrollView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            HorizontalScrollView customersLayoutHScrollView = new HorizontalScrollView(this);
            customersLayoutHScrollView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            TableLayout customersLayout = new TableLayout(this);
            customersLayout.setId(R.id.customersTableLayout);
            customersLayout.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            customersLayoutHScrollView.addView(customersLayout);
            customersLayoutVScrollView.addView(customersLayoutHScrollView);
            searchCustomerMainLayout.addView(customersLayoutVScrollView);

            // The positive button gets a null listener here, and the real one is attached in
            // onShow. AlertDialog dismisses itself after its own button handler runs, but
            // replacing the button's View click listener keeps the dialog open on validation
            // errors and while results load. getButton returns null until the dialog is shown,
            // hence the OnShowListener.
            searchCustomerAlert.setPositiveButton(getResources().getString(R.string.search), null);
            searchCustomerAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                }
            });
            searchCustomerAlert.setView(searchCustomerMainLayout);
            // Back and outside touches do not close the dialog; only Cancel or a tap on a customer
            // row does.
            searchCustomerAlert.setCancelable(false);
            searchCustomerDialog = searchCustomerAlert.create();
            searchCustomerDialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                public void onShow(DialogInterface dialog)
                {
                    final Button searchButton = searchCustomerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    searchButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            try
                            {
                                // At least one of the three criteria is required; any single
                                // non-empty field is enough.
                                if (nameEntryField.getText().toString().compareTo("") == 0 && phoneNumberEntryField.getText().toString().compareTo("") == 0 && emailIdEntryField.getText().toString().compareTo("") == 0)
                                    throw new Exception(getString(R.string.enterSearchCriteria));
                                String loginId = prefHandler.getSharedPreferenceValue(0);
                                String macAddress = deviceEnvironment.getMacId();
                                String customerName = nameEntryField.getText().toString();
                                String phoneNumber = phoneNumberEntryField.getText().toString();
                                String emailId = emailIdEntryField.getText().toString();
                                TableLayout customersTableLayout = (TableLayout) searchCustomerDialog.findViewById(R.id.customersTableLayout);
                                // Old results are cleared before the new fetch, so stale rows do
                                // not stay visible while it runs. createTableLayout clears the
                                // table again when results arrive.
                                customersTableLayout.removeAllViews();
                                FetchCustomersTask fetchCustomersTask = new FetchCustomersTask();
                                // The argument order must match the params indices 0 to 4 read in
                                // doInBackground.
                                fetchCustomersTask.execute(loginId, macAddress, customerName, phoneNumber, emailId);
                            }
                            catch (Exception e)
                            {
                                TalreroAlertDialog searchCustomerValidationFailedAlert = new TalreroAlertDialog(TransactionLookupActivity.this, getResources().getString(R.string.searchCustomersFailedCaption), "" + e.getMessage());
                                searchCustomerValidationFailedAlert.show();
                            }
                        }
                    });
                }
            });
            searchCustomerDialog.show();
        }
        catch (Exception e)
        {
            new TalreroAlertDialog(this, getResources().getString(R.string.searchCustomerFieldsFailed), getResources().getString(R.string.exceptionTitle) + e.getMessage()).show();
        }
    }

    /**
     * "OK" means success; any other status string is an error message shown to the user. customers
     * may be null on failure, but it is used only after the status check.
     */
    private void handleCustomersListFetch(String responseStatus, CustomersList customers)
    {
        try
        {
            if (responseStatus.compareTo("OK") != 0)
                throw new Exception(responseStatus);
            createTableLayout(customers);
        }
        catch (Exception e)
        {
            TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(this, getResources().getString(R.string.fetchCustomersFailedCaption), "" + e.getMessage());
            customersListFetchFailed.show();
        }
    }

    private class FetchCustomersTask extends AsyncTask<String, String, String>
    {
        private CustomersList customers;
        private TalreroProgressDialog progressDialogue;

        @Override
        protected void onPreExecute()
        {
            // The progress dialog is shown on the UI thread before the query starts. onPostExecute
            // dismisses it in both outcomes.
            progressDialogue = new TalreroProgressDialog(TransactionLookupActivity.this, getResources().getString(R.string.fetchingCustomers));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String status = "OK";
            String loginId = params[0];
            String macAddress = params[1];
            String customerName = params[2];
            String phoneNumber = params[3];
            String emailId = params[4];
            try
            {
                // Connectivity is checked first, so no server call is attempted while offline; the
                // message becomes the failure status.
                if (!Utilities.isNetworkAvailable(TransactionLookupActivity.this))
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                // The CustomersList constructor performs the query. The result is kept in the
                // task's field, where onPostExecute picks it up.
                customers = new CustomersList(new Server(TransactionLookupActivity.this), loginId, macAddress, customerName, phoneNumber, emailId);
            }
            catch (Exception e)
            {
                // The "" + concatenation turns a null message into the text "null". That still
                // differs from "OK", so the failure path runs.
                status = "" + e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status)
        {
            progressDialogue.dismiss();
            handleCustomersListFetch(status, customers);
        }
    }

    /**
     * Rebuilds the results table inside searchCustomerDialog from the fetched customers. It adds
     * one header row and then one tappable row per customer, with fifteen columns in the order of
     * lookupColumns.
     */
    private void createTableLayout(CustomersList customers) throws ParseException
    {
        TableLayout customersTableLayout = (TableLayout) searchCustomerDialog.findViewById(R.id.customersTableLayout);
        customersTableLayout.removeAllViews();
        // The header and the data cells both come from this one list, so list order is column
        // order and they always line up.
        ArrayList<String> lookupColumns = new ArrayList<>();
        lookupColumns.add("CUSTOMER_ID");
        lookupColumns.add("CARD_NUMBER");
        lookupColumns.add("TITLE");
        lookupColumns.add("CUSTOMER_NAME");
        lookupColumns.add("MIDDLE_NAME");
        lookupColumns.add("LAST_NAME");
        lookupColumns.add("USERNAME");
        lookupColumns.add("UNIQUE_ID");
        lookupColumns.add("BIRTH_DATE");
        lookupColumns.add("ANNIVERSARY");
        lookupColumns.add("VERIFIED");
        lookupColumns.add("EXTERNALSYSTEMREF");
        lookupColumns.add("CHANNEL");
        lookupColumns.add("CUSTOMER_LAST_UPDATED_BY");
        lookupColumns.add("CUSTOMER_LAST_UPDATED_DATE");
        // With zero results an alert is shown. The table is left empty, since it was cleared
        // above, and the dialog stays open for another search.
        if (customers.size() == 0)
            new TalreroAlertDialog(this, getResources().getString(R.string.searchCustomerStatusCaption), getResources().getString(R.string.noCustomersFoundMessage)).show();
        else
        {
            TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            TableRow headerRow = new TableRow(this);
            headerRow.setLayoutParams(tableRowLayoutParams);
            headerRow.setBackgroundColor(Color.GRAY);
            for (int hCIterator = 0; hCIterator < lookupColumns.size(); hCIterator += 1)
            {
                TextView headerColumn;
                headerColumn = new TextView(this);
                // Underscores become spaces and CUSTOMER_NAME is shown as FIRST NAME. For example
                // "MIDDLE_NAME" becomes "MIDDLE NAME" before capitalizeString.
                String headerName = Utilities.capitalizeString((lookupColumns.get(hCIterator).compareTo("CUSTOMER_NAME") == 0 ? "FIRST_NAME" : lookupColumns.get(hCIterator)).replace('_', ' '));
                // Every header and data cell here is 300 px wide, which keeps the columns aligned.
                headerColumn = createHeaderTextViewObject(headerColumn, headerName, 300);
                headerRow.addView(headerColumn);
            }
            customersTableLayout.addView(headerRow);
            for (int rIterator = 0; rIterator < customers.size(); rIterator += 1)
            {
                CustomerDTO customerDTO = customers.get(rIterator);
                TableRow row = new TableRow(this);
                row.setLayoutParams(tableRowLayoutParams);
                row.setBackgroundColor(Color.GRAY);
                row.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_LookUpTable_Row_MinHeight));
                // The tag carries the customer's DTO, so the click listener recovers the customer
                // without an index lookup.
                row.setTag(customerDTO);
                for (int cIterator = 0; cIterator < lookupColumns.size(); cIterator += 1)
                {
                    String fieldName = lookupColumns.get(cIterator);
                    TextView column = new TextView(this);
                    // Each column value is read by field name, and its toString is the cell text.
                    String value = customerDTO.getPIFieldValue(new CustomerFieldStruct(fieldName, new ArrayList<String>(), "TEXT", null, "N", 999)).toString();
                    // Birthday and anniversary are reformatted into uiDateFormat only when
                    // non-empty. The last-updated date is converted from the database format into
                    // the formatter's default date-time format.
                    if (Arrays.asList("BIRTH_DATE", "ANNIVERSARY").contains(fieldName) && value != null && value.compareTo("") != 0)
                        value = talreroFormatter.formatDateTime(uiDateFormat, talreroFormatter.convertFromDBDateFormat(value));
                    else if (fieldName.compareTo("CUSTOMER_LAST_UPDATED_DATE") == 0)
                        value = talreroFormatter.formatDateTime(talreroFormatter.convertFromDBDateFormat(value));
                    column = applyEffectsToView(column, value, 300);
                    row.addView(column);
                }
                row.setClickable(true);
                row.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The dialog is dismissed first. The outer field is then named explicitly,
                        // because the loop's local customerDTO shadows it.
                        searchCustomerDialog.dismiss();
                        TableRow selectedRow = (TableRow) view;
                        TransactionLookupActivity.this.customerDTO = (CustomerDTO) selectedRow.getTag();
                        resetScreen();
                    }
                });
                customersTableLayout.addView(row);
            }
        }
    }
    /**
     * Styles a bold header cell. A white cell with 2 px margins on a gray row leaves gray lines
     * between cells, and a width of -1 leaves the width to the layout.
     */
    private TextView createHeaderTextViewObject(TextView textViewField, String textToDisplay, int width)
    {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins(2, 2, 2, 2);
        textViewField.setLayoutParams(params);
        textViewField.setText(textToDisplay);
        textViewField.setBackgroundColor(Color.WHITE);
        textViewField.setTextColor(Color.BLACK);
        textViewField.setGravity(Gravity.CENTER);
        textViewField.setTypeface(null, Typeface.BOLD);
        textViewField.setPadding(5, 5, 5, 5);
        textViewField.setTextSize(17);
        if (width != -1)
            textViewField.setWidth(width);
        return textViewField;
    }
    /**
     * Styles a data cell exactly like createHeaderTextViewObject, except that the text is not
     * bold.
     */
    private TextView applyEffectsToView(TextView viewField, String textToDisplay, int width)
    {
        TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        rowElementsLytParam.setMargins(2, 2, 2, 2);
        viewField.setGravity(Gravity.CENTER);
        viewField.setLayoutParams(rowElementsLytParam);
        viewField.setText(textToDisplay);
        viewField.setGravity(Gravity.CENTER);
        viewField.setTextSize(17);
        viewField.setPadding(5, 5, 5, 5);
        viewField.setBackgroundColor(Color.WHITE);
        viewField.setTextColor(Color.BLACK);
        if (width != -1)
            viewField.setWidth(width);
        return viewField;
    }

    /**
     * Needs customerDTO to be non-null; in this file it runs only after a customer row tap has set
     * it. Only the customer id field is filled; the other criteria are left as they were.
     */
    public void resetScreen()
    {
        EditText edt_customerID = (EditText) findViewById(R.id.customerIdEntryField);
        edt_customerID.setText(String.valueOf(customerDTO.getId()));
    }

    /**
     * super is not called, so the system back key never closes this screen; it only shows a
     * dialog. Leaving goes through handleClickGoBack or moveToScreen.
     */
    @Override
    public void onBackPressed()
    {
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * A Landing caller returns to LandingPageActivity; Login and Lookup callers go to
     * GameActivity. finish removes this screen from the back stack.
     */
    public void handleClickGoBack(View view) {

        playButtonSound();
        Intent intent;
        if (activityName.compareTo("Landing") == 0) {
            intent = new Intent(this, LandingPageActivity.class);
        } else {
            intent = new Intent(this, GameActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Pre-fills the range with today and tomorrow, both at midnight. The lenient Calendar turns
     * day + 1 on a month's last day into the first day of the next month.
     */
    public void initiateDate() {
        EditText fromEditText = (EditText) findViewById(R.id.fromDateEntryField);
        EditText toEditText = (EditText) findViewById(R.id.toDateEntryField);
        try {
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            Date selectedDate = convertToDatePickerFormat(currentYear, currentMonth, currentDay, 0, 0, 0);
            fromEditText.setText(new SimpleDateFormat(uiDateFormat).format(selectedDate));

            Date selectedNextDate = convertToDatePickerFormat(currentYear, currentMonth, currentDay + 1, 0, 0, 0);
            toEditText.setText(new SimpleDateFormat(uiDateFormat).format(selectedNextDate));
        } catch (Exception e) {
            new TalreroAlertDialog(this, getResources().getString(R.string.setDateFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage()).show();
        }
    }

    /**
     * Shared by both date fields. The picker opens on the field's current date, or on today when
     * the field is empty. A chosen future date is rejected and the picker reopens, while
     * cancelling clears the field.
     */
    public void handleDateSelection(final View currentView) {
        try {
            final EditText currentEditText = (EditText) currentView;
            Calendar calendar = Calendar.getInstance();
            if (currentEditText.getText().toString().compareTo("") != 0) {
                String selectedDate = currentEditText.getText().toString();
                try {
                    Date setDate = talreroFormatter.parseDate(uiDateFormat, selectedDate);
                    calendar.setTime(setDate);
                    // Year-less text parses into 1970; the picker opens in the current year, as
                    // the search takes it.
                    if (uiDateFormat.compareTo(UI_DATE_FORMAT_WITHOUT_YEAR) == 0)
                        calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                }
                catch (ParseException e) {
                    // unparsable text: the picker opens on today's date
                }
            }
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog scheduledDateToPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                    // The chosen day is taken at midnight and compared with the current time.
                    // Today therefore passes, since its midnight lies before now, and every later
                    // day fails.
                    Date selectedDate = convertToDatePickerFormat(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    if (selectedDate.after(new Date())) {
                        TalreroAlertDialog invalidDate = new TalreroAlertDialog(TransactionLookupActivity.this, getResources().getString(R.string.invalidDateCaption), getResources().getString(R.string.invalidDateValueGreaterthanCurrent));
                        invalidDate.setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK reopens the picker for the same field, so the user loops
                                // until a valid day is picked or the picker is cancelled.
                                handleDateSelection(currentView);
                            }
                        });
                        invalidDate.show();

                    } else {
                        // Written in uiDateFormat so that getEnteredDate can parse it back with
                        // the same pattern.
                        currentEditText.setText(new SimpleDateFormat(uiDateFormat).format(selectedDate));
                    }
                }
            }, currentYear, currentMonth, currentDay);
            // Cancelling empties the field, which drops that bound from the next search.
            scheduledDateToPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    currentEditText.setText("");
                }
            });
            // This hides the year spinner by looking up the platform's internal view id named
            // "year", so the picker matches the year-less format. The calendar-mode picker has
            // no such view; it opens with its year shown.
            if(uiDateFormat.compareTo(UI_DATE_FORMAT_WITHOUT_YEAR) == 0) {
                View yearView = ((ViewGroup) scheduledDateToPicker.getDatePicker()).findViewById(getResources().getIdentifier("year", "id", "android"));
                if (yearView != null) yearView.setVisibility(View.GONE);
            }
            scheduledDateToPicker.show();
        }
        catch(Exception e){
            TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this, getResources().getString(R.string.setDateFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            setTimeFailed.show();
        }
    }
    /**
     * Builds a Date at the given local time. setTimeInMillis(0) first zeroes the milliseconds,
     * which set does not touch. The month is zero-based as in Calendar and DatePicker, and
     * out-of-range days roll over because the Calendar is lenient.
     */
    private Date convertToDatePickerFormat(int year, int month, int day, int hour, int min, int sec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        cal.set(year, month, day, hour, min, sec);                         //set the date
        Date date = cal.getTime();
        return date;
    }


    /**
     * Collects the five criteria, converts the dates into the database format and starts the
     * background fetch. Validation or conversion errors are shown in a dialog instead.
     */
    public void handleGetTransaction(View view) {

        try {

            EditText screenEditText = (EditText) findViewById(R.id.transactionRefIdEntryField);
            String trxRefId = screenEditText.getText().toString();

            screenEditText = (EditText) findViewById(R.id.transactionOTPEntryField);
            String trxOTP = screenEditText.getText().toString();

            screenEditText = (EditText) findViewById(R.id.fromDateEntryField);
            String fromDate = screenEditText.getText().toString();

            screenEditText = (EditText) findViewById(R.id.toDateEntryField);
            String toDate = screenEditText.getText().toString();

            screenEditText = (EditText) findViewById(R.id.customerIdEntryField);
            String customerId = screenEditText.getText().toString();

            // At least one of the five criteria must be filled; any single one is enough.
            if (trxRefId.compareTo("") == 0 && trxOTP.toString().compareTo("") == 0 && fromDate.compareTo("") == 0 && toDate.compareTo("") == 0 && customerId.compareTo("") == 0)
                throw new Exception(getString(R.string.enterSearchCriteria));

            final LinkedHashMap<String, Object> transactionParams = new LinkedHashMap<>();
            if (fromDate.compareTo("") != 0) {
                fromDate = getEnteredDate(fromDate);
            }
            if (toDate.compareTo("") != 0) {
                // The date part before the "T" of the database format is kept and the time is set
                // to 23:59:00. This makes the range cover the selected end day up to that minute,
                // and it relies on the converted text containing a "T".
                String[] separated = getEnteredDate(toDate).split("T");
                separated[1] = "23:59:00";
                toDate = separated[0] + "T" + separated[1];
            }
            transactionParams.put("transactionSearchParameters", new TransactionSearchParameters(customerId, trxRefId, trxOTP, fromDate, toDate));
            // The site id comes from preference 162's neighbour in the same store, key 188. The
            // three build flags are fixed for every call.
            transactionParams.put("siteId", prefHandler.getSharedPreferenceValue(188));
            transactionParams.put("buildChildRecords", true);
            transactionParams.put("buildTickets", false);
            transactionParams.put("buildReceipt", false);
            Utilities.hideKeyboard(this);
            // A fresh list is created for each search, so earlier results never mix into the new
            // ones.
            transactionList = new TransactionList();
            transactionList.clearTransaction();
            fetchTransactionDetails(transactionParams);
        }
        catch (Exception ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this, getResources().getString(R.string.TransactionSetupFetchCaption), "" + ex.getMessage());
            transactionDBox.show();
        }
    }

    /**
     * From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run without
     * queuing behind other AsyncTasks on the default serial executor. Older platforms use plain
     * execute.
     */
    private void fetchTransactionDetails(LinkedHashMap<String, Object> transactionParams) {
        try {
            final FetchTransactionDetailsTask transactionDetailsTask = new FetchTransactionDetailsTask();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                transactionDetailsTask.execute(transactionParams);
            else
                transactionDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, transactionParams);

        } catch (Exception Ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this, getResources().getString(R.string.TransactionSetupFetchCaption), "" + Ex.getMessage());
            transactionDBox.show();
        }
    }

    private class FetchTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionLookupActivity.this, getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String resultStatus = "OK";

            // The map is the only parameter fetchTransactionDetails passes, which makes this cast
            // hold.
            LinkedHashMap<String, Object> transactionParams = (LinkedHashMap<String, Object>) param[0];
            try {
                // fetchTrxList fills the activity's transactionList in place; the returned status
                // string carries only "OK" or the error text.
                transactionList.fetchTrxList(new Server(TransactionLookupActivity.this), transactionParams);
            } catch (Exception ex) {
                resultStatus = "" + ex.getMessage();
            }
            return resultStatus;
        }

        @Override
        protected void onPostExecute(String result) {
            // The isShowing check avoids dismissing a dialog that is already gone.
            if (progressDialog.isShowing()) progressDialog.dismiss();

            handleTrxDetailsDisplay(result);
        }


    }

    /**
     * Parses text in uiDateFormat and returns it in the database format. handleGetTransaction
     * splits the result at "T" for the end of the range.
     */
    private String getEnteredDate(String selectedValue) throws ParseException {
        Calendar enteredDate = Calendar.getInstance();
        enteredDate.setTime(new SimpleDateFormat( uiDateFormat).parse(selectedValue));
        if(uiDateFormat.compareTo(UI_DATE_FORMAT_WITHOUT_YEAR) == 0) {
            // With the year-less format, parsing gives no real year. The picker refuses future
            // dates, so the entered day is taken in the current year.
            enteredDate.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        }
        return Utilities.convertToDBDateFormat(enteredDate.getTime());
    }

    /**
     * On failure the customer id field is emptied, so a previously chosen customer is not reused,
     * and the message is shown. Exceptions thrown while drawing rows in populateAllTransaction
     * land here too.
     */
    private void handleTrxDetailsDisplay(String serverResponse) {
        try {
            if (serverResponse.compareTo("OK") != 0) throw new Exception(serverResponse);
            populateAllTransaction();

        } catch (Exception e) {
            ((EditText) findViewById(R.id.customerIdEntryField)).setText("");
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchTrxDetailsFailedCaption), "" + e.getMessage());
            transactionDBox.show();
        }
    }

    /**
     * Shows the results area and rebuilds both the header table and the row table. Each
     * transaction becomes one row of id, OTP, date and amount, and tapping a row opens it for
     * redemption.
     */
    public void populateAllTransaction() throws Exception {

        ((RelativeLayout) findViewById(R.id.allTransactionRelLayout)).setVisibility(View.VISIBLE);

        TableLayout trxGridLayout = (TableLayout) findViewById(R.id.transactionViewTableLyt);
        trxGridLayout.removeAllViews();
        // The header lives in its own TableLayout. The fixed widths 300, 250, 400 and 250 px are
        // used in both tables, which keeps the columns aligned.
        populateHeaderRowLayout();
        TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRowLayoutParams.setMargins(2, 2, 2, 2);

        // One listener serves every row; the row's tag tells it which transaction was tapped.
        View.OnClickListener transactionRowClickListener = new View.OnClickListener() {
            public void onClick(View transactionRowView) {
                playButtonSound();
                transaction = (Transaction) transactionRowView.getTag();
                moveToScreen(transaction);
            }
        };

        for (int orderIterator = 0; orderIterator < transactionList.getLineCount(); orderIterator++) {

            Transaction transaction = transactionList.getTransaction(orderIterator);
            TableRow transactionViewRow = new TableRow(this);
            transactionViewRow.setBackgroundColor(Color.GRAY);
            transactionViewRow.setGravity(Gravity.CENTER);

            transactionViewRow.addView(createTextViewObject(String.valueOf(transaction.getTrxId()), 300, false));
            transactionViewRow.addView(createTextViewObject(String.valueOf(transaction.getTrxOTP()), 250, false));
            // The server's "yyyy-MM-dd'T'HH:mm:ss" text is reshown as day, short month name, year
            // and 12-hour time with AM/PM; for example, hour 14:30 appears as 02:30 PM. Text that
            // does not parse throws ParseException up to handleTrxDetailsDisplay.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = simpleDateFormat.parse(transaction.getTrxDate());
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd MMM yyyy hh:mm a");
            String dateString = simpleDateFormat1.format(date);
            transactionViewRow.addView(createTextViewObject(dateString, 400, false));
            // The net amount text is parsed as a double before formatting. Non-numeric text throws
            // NumberFormatException, which handleTrxDetailsDisplay catches.
            transactionViewRow.addView(createTextViewObject(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getNetAmount())), 250, false));

            transactionViewRow.setTag(transaction);
            transactionViewRow.setLayoutParams(tableRowLayoutParams);
            transactionViewRow.setOnClickListener(transactionRowClickListener);
            // The drawable background replaces the gray color set when the row was created.
            transactionViewRow.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
            trxGridLayout.addView(transactionViewRow, tableRowLayoutParams);
        }
    }

    public void populateHeaderRowLayout() {

        TableLayout trxHeaderGridLayout = (TableLayout) findViewById(R.id.transactionViewTableHeaderLyt);
        trxHeaderGridLayout.removeAllViews();
        TableRow.LayoutParams tableRowHeaderLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRowHeaderLayoutParams.setMargins(2, 2, 2, 2);
        TableRow tableHeaderRow = new TableRow(this);
        tableHeaderRow.setBackgroundColor(Color.GRAY);

        tableHeaderRow.setLayoutParams(tableRowHeaderLayoutParams);
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_trxId), 300, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_trxOTP), 250, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_date), 400, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_amount), 250, true));


        tableHeaderRow.setBackground(getResources().getDrawable(R.drawable.rectangleborder));

        trxHeaderGridLayout.addView(tableHeaderRow, tableRowHeaderLayoutParams);

    }


    /**
     * Makes a cell of the given width and a fixed 130 px height. The text size is applied in pixel
     * units because getDimensionPixelOffset already returns pixels, so it is not scaled a second
     * time.
     */
    private TextView createTextViewObject(String textToDisplay, int width, boolean isHeader) {

        TextView textViewField = new TextView(this);
        textViewField.setText(textToDisplay);

        TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(width, 130);
        rowElementsLytParam.setMargins(1, 1, 1, 1);
        textViewField.setLayoutParams(rowElementsLytParam);

        textViewField.setBackgroundColor(Color.WHITE);
        textViewField.setTextColor(Color.BLACK);
        textViewField.setGravity(Gravity.CENTER);
        if (isHeader) {
            textViewField.setTypeface(null, Typeface.BOLD);
            textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Header_Text_size));
        } else {
            textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Row_Text_size));
        }
        textViewField.setPadding(10, 5, 10, 5);
        return textViewField;
    }

    /**
     * Hands the tapped Transaction to TransactionRedemptionActivity along with activityName as the
     * caller. finish removes this screen, so returning from there does not land back here.
     */
    private void moveToScreen(Transaction transaction) {

        Intent intent = new Intent(this, TransactionRedemptionActivity.class);
        intent.putExtra("Transaction", transaction);
        intent.putExtra("Caller", activityName);
        startActivity(intent);
        finish();

    }
}
