package com.talrero.handheldapp;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.reservation.Reservation;
import com.talrero.parafaithhlibrary.reservation.ReservationPackage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class ReservationSearchActivity extends FoundationActivity implements View.OnClickListener
{
    private PreferencesHandler sharedPreference;
    private ArrayList<ReservationPackage> packageList;
    private Spinner packageNameSpinner;
    private int selectedPackageID;
    View.OnClickListener reservationTableRowClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sharedPreference = new PreferencesHandler(this);
        setContentView(R.layout.searchreservationscreen);
        // This replaces the default handler for every thread in the process, not just this
        // activity, each time onCreate runs.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        // If the device is online, fetch the list of packages from the server and display it in the package list spinner on the UI.
        PackageListFetcher packageListFetcher = new PackageListFetcher();
        // The task starts before packageNameSpinner is assigned below. Its onPostExecute runs on
        // the UI thread only after onCreate returns, so the spinner is already set when the
        // adapter is attached.
        packageListFetcher.execute();

        packageNameSpinner = (Spinner) findViewById(R.id.packageNameSpinnerForSearch);
        packageNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ReservationPackage selectedPackage = (ReservationPackage) parent.getItemAtPosition(position);
                // The package id string must be numeric, or parseInt throws. Until a selection is
                // reported, selectedPackageID keeps its default of 0, and that is the value a
                // search sends as packageID.
                selectedPackageID = Integer.parseInt(selectedPackage.getPackageId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Click listeners for all the buttons and text fields in the view.
        EditText dateOfReservation = (EditText) findViewById(R.id.chooseDateForSearch);
        Button searchButton = (Button) findViewById(R.id.searchReservationDetails);
        Button homeButton = (Button) findViewById(R.id.goToMakeReservationFromSearchReservation);
        dateOfReservation.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        reservationTableRowClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TableRow row = (TableRow) view;
                Intent launchBookingConfirmation = new Intent(ReservationSearchActivity.this, BookingConfirmationActivity.class);
                launchBookingConfirmation.putExtra("fromIntent", "ReservationSearchActivity");
                // The tag is the booking id stored by createReservationsTable. Child 0 is the
                // confirmation code view because it is added to the row first, so reordering the
                // row's columns changes what is sent here.
                launchBookingConfirmation.putExtra("bookingId", row.getTag().toString());
                launchBookingConfirmation.putExtra("confirmationCode", ((TextView) row.getChildAt(0)).getText().toString());
                startActivity(launchBookingConfirmation);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.reservation_search, menu);
        return true;
    }

    /*
     * This subroutine fills the package spinner with the packages fetched from the server.
     */
    public void handleGetPackageListResponse(ArrayList<ReservationPackage> packageList)
    {
        ArrayAdapter<ReservationPackage> adapter = new ArrayAdapter<ReservationPackage>(this, android.R.layout.simple_spinner_item, packageList);
        packageNameSpinner.setAdapter(adapter);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.chooseDateForSearch:
                {
                int year;
                int month;
                int day;

                // Display date picker and setup the listener for selecting the date from the picker.
                // If no date is selected on the datepicker, go with the current date.
                if ( ((EditText)findViewById(R.id.chooseDateForSearch)).getText().toString().equals("") )
                {
                    // Calendar.MONTH is zero-based, which is what DatePickerDialog takes.
                    // Calendar.DATE is the day of the month.
                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DATE);
                }
                else // Else consider the date selected previously.
                {
                    Date dateOfReservation = null;
                    // This pattern matches the text written by convertToDatePickerFormat.
                    SimpleDateFormat datePickerDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                    String selectedDate = ((EditText) findViewById(R.id.chooseDateForSearch)).getText().toString();
                    try
                    {
                        dateOfReservation = datePickerDateFormat.parse(selectedDate);
                    }
                    catch (ParseException e)
                    {

                    }
                    // The displayed "dd-MMM-yyyy" text is reformatted as "dd-MM-yyyy" so that day,
                    // month and year can each be read as numbers.
                    String[] splitdate = formatter.format(dateOfReservation).split("-");
                    year = Integer.parseInt(splitdate[2]);;
                    // The parsed month part is always 1 to 12, so the subtraction always happens.
                    // A month part of 08 becomes 7, the zero-based month that DatePickerDialog
                    // expects.
                    month = (Integer.parseInt(splitdate[1])< 13)? Integer.parseInt(splitdate[1])- 1: Integer.parseInt(splitdate[1]);
                    day  = Integer.parseInt(splitdate[0]);
                }

                DatePickerDialog reservationDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
                {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        ((EditText) findViewById(R.id.chooseDateForSearch)).setText(convertToDatePickerFormat(year, monthOfYear, dayOfMonth));
                    }
                }, year, month, day);
                reservationDatePicker.show();
                    break;
                }

            case R.id.goToMakeReservationFromSearchReservation:
                {
                Intent launchMakeReservation = new Intent(this, MakeReservationActivity.class);
                launchMakeReservation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchMakeReservation);
                    break;
                }

            case R.id.searchReservationDetails:
                {
                // The field text is converted from its display format to "yyyy-MM-dd" for the
                // server. If it is empty or does not parse, the ParseException is caught and no
                // search is started.
                String selectedDate = ((EditText) findViewById(R.id.chooseDateForSearch)).getText().toString();
                SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date;
                try
                {
                    date = inputDateFormat.parse(selectedDate);
                    String dateForSearch = outputDateFormat.format(date);

                    // Call the asynctask that searches the reservation details based on the criteria provided.
                    SearchReservationDetailsTask searchReservationDetails = new SearchReservationDetailsTask();
                    // The argument order must match the indexes read in doInBackground.
                    searchReservationDetails.execute(dateForSearch, ((EditText) findViewById(R.id.bookingNameEntryFieldForSearch)).getText().toString(),
                            ((EditText) findViewById(R.id.confirmationCodeEntryFieldForSearch)).getText().toString(),
                            String.valueOf(selectedPackageID));
                }
                catch (ParseException e)
                {
                    ((EditText) findViewById(R.id.chooseDateForSearch)).setError("Please choose a date");
                }

                break;
                }
        }
    }

    /**
     * This asynchronous task fetched all the reservation details and displays them in the UI based on the given criteria
     * and shows it to the user.
     */
    class SearchReservationDetailsTask extends AsyncTask<String, String, SoapObject>
    {
        TalreroAlertDialog asynkTaskAlertDBox;
        /**
         * Set to 1 only together with asynkTaskAlertDBox, so onPostExecute shows the dialog only
         * when one was built.
         */
        int showAlertDBox = 0;

        @Override
        protected SoapObject doInBackground(String... params)
        {
            // The order matches the execute call in onClick: date, booking name, confirmation
            // code, package ID. params[3] is the package ID even though the local is named
            // bookingId.
            String date = params[0], bookingName = params[1], customerCode = params[2], bookingId = params[3];
            ArrayList<NameValuePair> getReservationsParams = new ArrayList<NameValuePair>();
            getReservationsParams.add(new BasicNameValuePair("bookingName", bookingName));
            getReservationsParams.add(new BasicNameValuePair("confirmationcode", customerCode));
            getReservationsParams.add(new BasicNameValuePair("date", date));
            getReservationsParams.add(new BasicNameValuePair("packageID", bookingId));
            // The "message" parameter is always sent with a null value.
            getReservationsParams.add(new BasicNameValuePair("message", null));
            SoapObject getReservationsResponse = null;

            try
            {
                if (Utilities.isNetworkAvailable(ReservationSearchActivity.this))
                {
                    // check for response from the server.
                    getReservationsResponse = ServerCallHandler.performServerWSCall(new Server(ReservationSearchActivity.this),
                                                "GetReservationDetailsCustomData", "http://vendor.example/GetReservationDetailsCustomData",
                                                 getReservationsParams);
                }
                else
                {
                    // The dialog is only built on the background thread. It is shown later from
                    // onPostExecute on the UI thread.
                    asynkTaskAlertDBox = new TalreroAlertDialog(ReservationSearchActivity.this,
                            (String) getResources().getString(R.string.networkUnavailableCaption),
                            (String) getResources().getString(R.string.networkUnavailableMsg));
                    showAlertDBox = 1;
                }
            }
            catch (Exception e)
            {
                asynkTaskAlertDBox = new TalreroAlertDialog(ReservationSearchActivity.this,
                        (String) getResources().getString(R.string.exceptionDuringServerCall),
                        (String) getResources().getString(R.string.exceptionTitle) + e.getMessage());
                showAlertDBox = 1;
            }
            return getReservationsResponse;
        }


        @Override
        public void onPostExecute(SoapObject response)
        {
            // If there are reservations matching the given criteria and are supplied by the server,
            // create the table and display the reservations in the table.
            // else if there has been an error in connecting to the server or some other error , show it to the user,
            // else  make the error message text box visible.
            if (response != null)
            {
                handleReservationInfo(response);
            }
            else if (showAlertDBox == 1)
            {
                asynkTaskAlertDBox.show();
            }
            else
            {
                setErrorMessageDBoxVisibility(View.VISIBLE);
                setReservationTableVisibility(View.GONE);
            }
        }
    }

    /**
     * This AsyncTask fetches the list of packages from the server.
     */
    class PackageListFetcher extends AsyncTask<String, String, ArrayList<ReservationPackage>>
    {
        TalreroAlertDialog asynkTaskAlertDBox;
        /**
         * This instance is used only for its getPackageListFromObject parser. It is never started
         * as an activity.
         */
        MakeReservationActivity makeReservationActivity = new MakeReservationActivity();

        @Override
        protected ArrayList<ReservationPackage> doInBackground(String... params)
        {
            SoapObject response;
            ArrayList<ReservationPackage> list = null;
            try
            {
                if (!Utilities.isNetworkAvailable(ReservationSearchActivity.this))
                {
                    asynkTaskAlertDBox = new TalreroAlertDialog(ReservationSearchActivity.this,
                            (String) getResources().getString(R.string.networkUnavailableCaption),
                            (String) getResources().getString(R.string.networkUnavailableMsg));
                    return list;
                }
                // check for response from the server.
                response = ServerCallHandler.performServerWSCall(new Server(ReservationSearchActivity.this),
                        "GetPackageList", "http://vendor.example/GetPackageList", null);
            }
            catch (Exception e)
            {
                asynkTaskAlertDBox = new TalreroAlertDialog(ReservationSearchActivity.this,
                        (String) getResources().getString(R.string.exceptionDuringServerCall),
                        (String) getResources().getString(R.string.exceptionTitle) + e.getMessage());
                return list;
            }

            // A reply with a single property whose PackageID is "ERROR" is the server's error
            // reply, and its message comes in ProductName. Any other reply, including a single
            // valid package, is parsed as a package list.
            if (response.getPropertyCount() == 1)
            {
                SoapObject parsedResponse = (SoapObject) response.getProperty(0);
                if (parsedResponse.getProperty("PackageID").toString().equals("ERROR"))
                {
                    asynkTaskAlertDBox = new TalreroAlertDialog(
                                        ReservationSearchActivity.this,
                                        (String) getResources().getString(R.string.exceptionDuringServerCall),
                                        parsedResponse.getProperty("ProductName").toString());

                    return list;
                }
            }
            // This also stores the list in the activity's packageList field, and that write
            // happens on the background thread.
            packageList = makeReservationActivity.getPackageListFromObject(response);
            list = packageList;

            return list;
        }


        @Override
        public void onPostExecute(ArrayList<ReservationPackage> packageList)
        {
            // If there are packages supplied by the server,
            // create the dropdown and display them in the UI,
            //else if there has been an error in connecting to the server or some other error , show it to the user
            if (packageList != null)
            {
                handleGetPackageListResponse(packageList);
            }
            else
            {
                // Every early return in doInBackground builds asynkTaskAlertDBox before returning
                // null.
                asynkTaskAlertDBox.show();
            }
        }
    }

    /**
     * This subroutine fetches the reservations supplied by the server and builds the table containing them for display.
     */
    public void createReservationsTable(ArrayList<Reservation> reservationsList)
    {
        try
        {
            TableLayout reservationsTable = (TableLayout) findViewById(R.id.reservationsTableInSearchReservation);

            // if the table is invisible, make it visible and make the error message text box invisible.
            if (reservationsTable.getVisibility() == View.GONE)
            {
                setReservationTableVisibility(View.VISIBLE);
                setErrorMessageDBoxVisibility(View.GONE);
            }

            // If the table is not empty, it implies that the user has made a new search and hence has to
            // clear all existing data under the table before adding new data.
            reservationsTable.removeAllViews();
            // Creating the table header row and populate it with the table column headers.
            LayoutParams tableRowHeadderLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            TableRow tableHeadderRow = new TableRow(this);
            tableHeadderRow.setLayoutParams(tableRowHeadderLayoutParams);
            tableHeadderRow.addView(createTextViewObject("Confirmation Code"));
            tableHeadderRow.addView(createTextViewObject("Name"));
            // This header sits over the column filled from CustomerFieldList through
            // getCustomerName.
            tableHeadderRow.addView(createTextViewObject("CustomerFieldList"));
            tableHeadderRow.addView(createTextViewObject("Date"));
            tableHeadderRow.addView(createTextViewObject("Time From"));
            tableHeadderRow.addView(createTextViewObject("Time To"));
            tableHeadderRow.addView(createTextViewObject("Status"));
            tableHeadderRow.addView(createTextViewObject("Guest Count"));
            tableHeadderRow.addView(createTextViewObject("Total Amount"));
            tableHeadderRow.addView(createTextViewObject("Amount Paid"));
            reservationsTable.addView(tableHeadderRow,0);
            // iterating through all the reservations fetched from the server and parse the data and add
            for (int i = 0; i < reservationsList.size(); i++)
            {
                Reservation product = reservationsList.get(i);
                TableRow row = new TableRow(this);
                LayoutParams tableRowLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                tableRowLayoutParams.setMargins(5, 2, 5, 0);
                row.setLayoutParams(tableRowLayoutParams);
                TextView confirmationCodeTextView = new TextView(this);
                TextView bookingNameTextView = new TextView(this);
                TextView customerNameTextView = new TextView(this);
                TextView dateTextView = new TextView(this);
                TextView timeFromTextView = new TextView(this);
                TextView timeToTextView = new TextView(this);
                TextView statusTextView = new TextView(this);
                TextView guestCountTextView = new TextView(this);
                TextView totalAmountTextView = new TextView(this);
                TextView AmountPaidTextView = new TextView(this);

                // Function to change the text view properties on the app running in different versions of Android.
                applyEffectsToTextView(confirmationCodeTextView);
                applyEffectsToTextView(bookingNameTextView);
                applyEffectsToTextView(customerNameTextView);
                applyEffectsToTextView(dateTextView);
                applyEffectsToTextView(timeFromTextView);
                applyEffectsToTextView(timeToTextView);
                applyEffectsToTextView(statusTextView);
                applyEffectsToTextView(guestCountTextView);
                applyEffectsToTextView(totalAmountTextView);
                applyEffectsToTextView(AmountPaidTextView);

                // Date and time formats used for reformatting the supplied values in the web service.
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                SimpleDateFormat inputDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                // kk is the 1 to 24 hour field. The parsed Date is used only for its hour and
                // minute.
                SimpleDateFormat timeFormat  = new SimpleDateFormat("kk:mm:ss");
                Date date;
                Date time;

                // The value is expected as "MM/dd/yyyy kk:mm:ss". An empty string, which
                // handleReservationInfo stores for an empty timeFrom, splits into one part, so
                // splitDate[1] throws. The row is then still added with those fields left blank.
                String fromDateString = "";
                String fromTimeString = "";
                try
                {
                    String fromDateTime =  product.getFromDateTime(); // the format of the date and time provided is month/date/year hour:min:seconds
                    String[] splitDate = fromDateTime.split(" ");
                    date = inputDateFormat.parse(splitDate[0]);
                    time = timeFormat.parse(splitDate[1]);
                    fromDateString = outputDateFormat.format(date);
                    // Hours and minutes are joined without zero padding, so a time of 14:05:00 is
                    // shown as "14:5".
                    fromTimeString = time.getHours()+":" + time.getMinutes();
                }
                catch (Exception e)
                {
                    // Start date and time stay blank for this row.
                }

                // Only the time part of the end value is used. The date column shows the start
                // date alone.
                String toTimeString = "";
                try
                {
                    String toDateTime =  product.getToDateTime();
                    String[] splitToDate = toDateTime.split(" ");
                    time = timeFormat.parse(splitToDate[1]);
                    toTimeString = time.getHours()+":" + time.getMinutes();
                }
                catch (Exception e)
                {
                    // End time stays blank for this row.
                }

                // Set all the values to the different fields.
                confirmationCodeTextView.setText(product.getReservationCode());
                bookingNameTextView.setText(product.getBookingName());
                customerNameTextView.setText(product.getCustomerName());
                dateTextView.setText(fromDateString);
                timeFromTextView.setText(fromTimeString);
                timeToTextView.setText(toTimeString);
                statusTextView.setText(product.getStatus());
                guestCountTextView.setText(product.getQuantity());
                totalAmountTextView.setText(product.getEstimatedAmount());
                AmountPaidTextView.setText(product.getAdvancePaid());
                // reservationTableRowClickListener reads this tag back when the row is tapped.
                row.setTag(product.getBookingId());
                // Adding all the fields to the table.
                row.addView(confirmationCodeTextView);
                row.addView(bookingNameTextView);
                row.addView(customerNameTextView);
                row.addView(dateTextView);
                row.addView(timeFromTextView);
                row.addView(timeToTextView);
                row.addView(statusTextView);
                row.addView(guestCountTextView);
                row.addView(totalAmountTextView);
                row.addView(AmountPaidTextView);
                row.setClickable(true);
                row.setFocusable(true);
                row.setOnClickListener(reservationTableRowClickListener);
                row.setBackgroundResource(R.drawable.tablerowonclickeffect);
                // The index is offset by one so the header stays at index 0.
                reservationsTable.addView(row, i+1);
            }
        }
        catch (Exception e)
        {

        }

    }

    /**
     * This function sets the visibility value of the reservations table as specified by the parameter.
     */
    private void setReservationTableVisibility(int visibility)
    {
        TableLayout reservationsTable = (TableLayout) findViewById(R.id.reservationsTableInSearchReservation);
        // Setting the visibility value for the table as specified in the parameters.
        reservationsTable.setVisibility(visibility);
    }

    /**
     * This function sets the visibility value of the error message text box as specified by the parameter.
     */
    public void setErrorMessageDBoxVisibility(int visibility)
    {
        TextView errorMessageDisplayBox = (TextView) findViewById(R.id.errorMessageBoxInReservationSearch);
        // Setting the visibility value for the text box as specified in the parameters.
        errorMessageDisplayBox.setVisibility(visibility);
    }

    public void handleReservationInfo(SoapObject response)
    {
        ArrayList<Reservation> reservationDetails = new ArrayList<Reservation>();
        // Parsing the SOAP response.
        for (int i=0;i<response.getPropertyCount();i++)
        {
            SoapObject elementObject = (SoapObject) response.getProperty(i);
            Reservation reservation = new Reservation();
            try
            {
                // ksoap2 renders an empty element as "anyType{}" through toString. An empty
                // ReservationCode or BookingId ends parsing at that element, and it and all later
                // elements are dropped. If reading any property throws, the exception is swallowed
                // and the reservation is still added without that field.
                if (elementObject.getProperty("ReservationCode").toString().equals("anyType{}") == true)
                {
                    break;
                }
                reservation.setReservationCode(elementObject.getProperty("ReservationCode").toString());
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("BookingId").toString().equals("anyType{}") == true)
                {
                    break;
                }
                reservation.setBookingId(elementObject.getProperty("BookingId").toString());
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("bookingName").toString().equals("anyType{}") == true)
                {
                    reservation.setBookingName("");
                }
                else
                {
                    reservation.setBookingName(elementObject.getProperty("bookingName").toString());
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("CustomerFieldList").toString().equals("anyType{}") == true)
                {
                    reservation.setCustomerName("");
                }
                else
                {
                    reservation.setCustomerName(elementObject.getProperty("CustomerFieldList").toString());
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("timeFrom").toString().equals("anyType{}") == true)
                {
                    reservation.setFromDateTime("");
                }
                else
                {
                    reservation.setFromDateTime(elementObject.getProperty("timeFrom").toString());
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("timeTo").toString().equals("anyType{}") == true)
                {
                    reservation.setToDateTime("");
                }
                else
                {
                    reservation.setToDateTime(elementObject.getProperty("timeTo").toString());
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("Quantity").toString().equals("anyType{}") == true)
                {
                    // Quantity, Status, advancePaid and trxnetAmount become null when empty, while
                    // the text fields above become "".
                    reservation.setQuantity(null);
                }
                else
                {
                    reservation.setQuantity(elementObject.getProperty("Quantity").toString());
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("Status").toString().equals("anyType{}") == true)
                {
                    reservation.setStatus(null);
                }
                else
                {
                    reservation.setStatus(elementObject.getProperty("Status").toString());
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("advancePaid").toString().equals("anyType{}") == true)
                {
                    reservation.setAdvancePaid(null);
                }
                else
                {
                    reservation.setAdvancePaid(elementObject.getProperty("advancePaid").toString());
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (elementObject.getProperty("trxnetAmount").toString().equals("anyType{}") == true)
                {
                    reservation.setEstimatedAmount(null);
                }
                else
                {
                    reservation.setEstimatedAmount(elementObject.getProperty("trxnetAmount").toString());
                }
            }
            catch (Exception e)
            {

            }
            reservationDetails.add(reservation);

        }
        // This is called even when the list is empty, and in that case the table shows only the
        // header row.
        createReservationsTable(reservationDetails);


    }

    /**
     * This function creates a bold header text view object and returns it.
     */
    private TextView createTextViewObject(String textToDisplay)
    {
        TextView textViewField = new TextView(this);
        textViewField.setText(textToDisplay);
        textViewField.setTypeface(null, Typeface.BOLD);

        // Applying different effects to versions of Android below 16 and versions from 16 onwards.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            textViewField.setTextColor(Color.BLACK);
            textViewField.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
        }
        else
        {
            textViewField.setBackgroundResource(R.drawable.applybordertoview);
        }

        textViewField.setPadding(10, 5, 10, 5);
        textViewField.setGravity(Gravity.CENTER);
        // The size is taken in scaled pixels, the unit setTextSize uses by default.
        textViewField.setTextSize(17);
        return textViewField;
    }

    /**
     * Function to handle the text view object's settings for all versions of Android.
     */
    private void applyEffectsToTextView(TextView textViewField)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            textViewField.setTextColor(Color.BLACK);
            textViewField.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
        }
        else
        {
            textViewField.setBackgroundResource(R.drawable.applybordertoview);
        }
        textViewField.setGravity(Gravity.CENTER);
        textViewField.setTextSize(17);
        textViewField.setPadding(10, 4, 10, 4);
    }

    /**
     * On pressing the back button in the device, a confirmation dialog is shown.
     */
    @Override
    public void onBackPressed()
    {
        // Custom Dialog Box (TalreroAlertDialog) asking the user to confirm going back.
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(
                this,
                (String) getResources().getString(R.string.BackButtonCaption),
                (String) getResources().getString(R.string.BackButtonMessage));
        // super.onBackPressed is not called, so pressing back only shows the dialog and never
        // finishes the activity from here.
        backButtonDBox.show();
    }

    // Function to provide date in the required format for the date picker.
    private static String convertToDatePickerFormat(int year, int month, int day)
    {
        Calendar cal = Calendar.getInstance();
        // Zeroing the calendar first clears the hour, minute, second and millisecond fields, which
        // set(year, month, day) leaves untouched, so the result carries only the chosen date. The
        // month here is zero-based, as DatePickerDialog delivers it.
        cal.setTimeInMillis(0);
        cal.set(year, month, day);
        Date date = cal.getTime();
        // The output uses the default locale's short month name. The parsers that read this text
        // back use the same pattern and the same default locale, so the round trip holds only
        // while the locale stays unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        return sdf.format(date);
    }
}
