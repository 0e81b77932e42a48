/*
 * Lets the user pick a day and fetches that day's attraction schedules in two chained background
 * loads, then fills a facility spinner from the result. On create, the date field is set to today
 * and the day-attraction load starts. When that load returns data, its list is saved into the
 * shared ScheduleDetails and the schedule load starts, using the same date text. Both loads are
 * started through one mTask slot that is cancelled first, and each reuses the progressDialog
 * field. Choosing a new date in the picker writes it into the field and restarts the chain.
 */
package com.talrero.handheldapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.attraction.AttractionScheduleDTO;
import com.talrero.parafaithhlibrary.attraction.DayAttractionScheduleDTO;
import com.talrero.parafaithhlibrary.attraction.ScheduleDetails;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Screen holding one ScheduleDetails instance that both background tasks write into and that
 * moveToSlotsScreen passes on to the slots screen.
 */
public class RescheduleAttractionActivity extends FoundationActivity {
    private Context mContext;
    private DeviceEnvironment mDeviceEnvironment;
    public static final String UI_DATE_FORMAT_WITHOUT_YEAR = "dd-MM";
    public static final String UI_DATE_FORMAT_WITH_YEAR = "dd-MM-yyyy";

    /**
     * Pattern used to show the date in the field, to parse it back in handleDateSelection and
     * getEnteredDate, and to format the picker result; onCreate sets it to the pattern with a
     * year.
     */
    private String uiDateFormat = "";
    private TalreroFormatter mTalreroFormatter;
    private TextView mTextView;
    private Spinner facilityTypeSpinner;
    private ScheduleDetails scheduleDetails;
    private TalreroProgressDialog progressDialog;
    /**
     * Sent as-is to the schedule query and the slots screen; handleEditClick treats -1 as no
     * facility chosen.
     */
    private int facilityMapId = -1;
    /**
     * When true, a schedule load that returns data goes straight to the slots screen instead of
     * filling the spinner.
     */
    private boolean needToRedirect = false;
    /**
     * Limits spinner set-up to the first schedule load with data, so date changes later only
     * refresh the saved schedules.
     */
    private boolean initialLoad = true;
    /**
     * Only task tracked at a time; cancelRunningTask clears it before each new load.
     */
    private DataLoadTask mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is kept for the DataManager built inside both tasks' background
        // loads.
        mContext = this.getApplicationContext();
        super.onCreate(savedInstanceState);
        // Replaces the default uncaught-exception handler for every thread of the process, not
        // just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new FoundationActivity.TopExceptionHandler(this));
        setContentView(R.layout.activity_reschedule_attraction);
        try {
            mDeviceEnvironment = new DeviceEnvironment(getApplicationContext());
            mTalreroFormatter = new TalreroFormatter(this);
            uiDateFormat = UI_DATE_FORMAT_WITH_YEAR;
            facilityTypeSpinner = (Spinner) findViewById(R.id.facilityTypeListBox);
            scheduleDetails = new ScheduleDetails();
            // Runs last because it needs the formatter pattern, the spinner and scheduleDetails
            // that the lines above set up; it also starts the first load. Any exception here ends
            // in the alert below instead of crashing.
            currentDate();
        } catch (Exception ex) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
            customerDBox.show();
        }
    }

    /**
     * Second stage of the load chain: fetches schedules for the date in the field and either
     * redirects or builds the facility spinner.
     */
    private class GetAttractionSchedules extends DataLoadTask<List<AttractionScheduleDTO>> {
        @Override
        protected void onStartLoading() { // called in UI thread
            super.onStartLoading();
            // Overwrites the shared progressDialog field, so onEndLoading dismisses the dialog of
            // whichever task started last.
            progressDialog = new TalreroProgressDialog(RescheduleAttractionActivity.this, getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, List<AttractionScheduleDTO> result, Exception error) { // called in UI thread
            // Dismissed before any branch, so the dialog closes on success, on empty data and on
            // failure alike.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (success) {
                if (hasData) {
                    scheduleDetails.saveScheduleDetails(result);
                    if (needToRedirect) {
                        moveToSlotsScreen();
                    } else if (initialLoad) {
                        // The name/id mapping is built before populateFacilitySpinner, because the
                        // spinner reads its entries from that map.
                        scheduleDetails.createFacilityNameIdMapping();
                        populateFacilitySpinner();
                        initialLoad = false;
                    }
                } else {
                    // A successful load with no data gets its own message, separate from the
                    // failure alert below.
                    TalreroAlertDialog emptyDailog = new TalreroAlertDialog(RescheduleAttractionActivity.this, getResources().getString(R.string.searchAttractionScheduleFailedCaption), "" + getResources().getString(R.string.empty_attraction_schedule));
                    emptyDailog.show();
                }
            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(RescheduleAttractionActivity.this, getResources().getString(R.string.searchAttractionFailedCaption), "" + error.getMessage());
                customersListFetchFailed.show();
            }
        }

        @Override
        protected List<AttractionScheduleDTO> loadInBackground() throws Exception { // called in worker thread
            // The field always holds day-month-year text, which is reordered for the query; for
            // example day 05 and month 03 become year-03-05. A parse failure throws here and
            // reaches onEndLoading as a failed load.
            Date date = new SimpleDateFormat(UI_DATE_FORMAT_WITH_YEAR).parse(mTextView.getText().toString().trim());
            String outputDateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
            // The facility id and -1 go as strings; the remaining filters are passed as null or
            // false.
            return new DataManager(mContext, RescheduleAttractionActivity.this).getDataManager().getAttractionScheduleList(outputDateStr, false, String.valueOf(facilityMapId), String.valueOf(-1), null, null, null, false);
        }
    }

    /**
     * First stage of the load chain; its only success path with data starts the schedule load.
     */
    private class GetDayAttractionSchedules extends DataLoadTask<List<DayAttractionScheduleDTO>> {
        @Override
        protected void onStartLoading() { // called in UI thread
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(RescheduleAttractionActivity.this, getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, List<DayAttractionScheduleDTO> result, Exception error) { // called in UI thread
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (success) {
                if (hasData) {
                    // The day list is saved before loadAttractionSchedule runs, so both lists sit
                    // in the same ScheduleDetails when the second load finishes.
                    scheduleDetails.saveDayAttractionList(result);
                    loadAttractionSchedule();
                } else {
                    TalreroAlertDialog emptyDailog = new TalreroAlertDialog(RescheduleAttractionActivity.this, getResources().getString(R.string.searchAttractionScheduleFailedCaption), "" + getResources().getString(R.string.empty_day_attraction_schedule));
                    emptyDailog.show();
                }
            } else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(RescheduleAttractionActivity.this, getResources().getString(R.string.searchAttractionFailedCaption), "" + error.getMessage());
                customersListFetchFailed.show();
            }
        }

        @Override
        protected List<DayAttractionScheduleDTO> loadInBackground() throws Exception { // called in worker thread
            // Unlike the schedule load, the date text is passed unchanged in its day-month-year
            // form.
            return new DataManager(mContext, RescheduleAttractionActivity.this).getDataManager().getDayAttractionList(mTextView.getText().toString().trim());
        }
    }

    private void loadAttractionSchedule() {
        // Cancelling first keeps a stale load from delivering after the new one; this also runs
        // while GetDayAttractionSchedules is finishing and calls it.
        cancelRunningTask();
        mTask = new GetAttractionSchedules();
        mTask.run();
    }

    private void loadDayAttractionSchedule() {
        cancelRunningTask();
        mTask = new GetDayAttractionSchedules();
        mTask.run();
    }

    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Shows today in the date field and starts the load chain; onCreate calls it once.
     */
    private void currentDate() throws Exception {
        mTextView = (TextView) findViewById(R.id.dateField);
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Hour, minute and second are zeroed so only the calendar day is formatted.
        Date selectedDate = convertToDatePickerFormat(currentYear, currentMonth, currentDay, 0, 0, 0);
        mTextView.setText(new SimpleDateFormat(uiDateFormat).format(selectedDate));
        loadDayAttractionSchedule();
    }

    /**
     * Click handler for the date field: opens a picker preset to the field's date, or to today
     * when the field is empty or cannot be parsed.
     */
    public void handleDateSelection(View currentView) {
        try {
            // A view that is not a TextView throws here and is reported by the catch at the end.
            TextView currentEditText = (TextView) currentView;
            Calendar calendar = Calendar.getInstance();
            if (currentEditText.getText().toString().compareTo("") != 0) {
                String selectedDate = currentEditText.getText().toString();
                try {
                    Date setDate = mTalreroFormatter.parseDate(uiDateFormat, selectedDate);
                    // On a ParseException the calendar keeps the current time, so the picker opens
                    // on today.
                    calendar.setTime(setDate);
                } catch (ParseException e) {
                }
            }
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog scheduledDateToPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                /**
                 * The callback method executed when date is selected in the
                 * DatePicker Dialog.
                 */
                @Override
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based like Calendar.MONTH, so it passes through to
                    // Calendar.set without change.
                    Date selectedDate = convertToDatePickerFormat(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    currentEditText.setText(new SimpleDateFormat(uiDateFormat).format(selectedDate));
                    // Every date picked restarts the full chain, beginning with the day-attraction
                    // load.
                    loadDayAttractionSchedule();
                }
            }, currentYear, currentMonth, currentDay);
            /**
             * The callback method executed when Cancel button in the Date Picker
             * Dialog is clicked.
             */
            scheduledDateToPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                /**
                 * The callback method executed when the dialog is canceled.
                 */
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });

            scheduledDateToPicker.show();
        } catch (Exception e) {
            TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this, getResources().getString(R.string.setDateFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            setTimeFailed.show();
        }
    }

    /**
     * Builds a Date from separate fields with a zero-based month, for example (year, 0, 1, 0, 0,
     * 0) gives midnight on the first of January.
     */
    private Date convertToDatePickerFormat(int year, int month, int day, int hour, int min, int sec) {
        Calendar cal = Calendar.getInstance();
        // Starting from the epoch leaves the millisecond field at 0, because Calendar.set with
        // these six fields does not change milliseconds. Two calls with the same arguments
        // therefore give equal dates.
        cal.setTimeInMillis(0L);
        cal.set(year, month, day, hour, min, sec);
        Date date = cal.getTime();
        return date;
    }

    /**
     * Parses text in uiDateFormat and returns it through Utilities.convertToDBDateFormat.
     */
    private String getEnteredDate(String selectedValue) throws ParseException {
        Calendar enteredDate = Calendar.getInstance();
        enteredDate.setTime(new SimpleDateFormat(uiDateFormat).parse(selectedValue));
        if (uiDateFormat.compareTo(UI_DATE_FORMAT_WITHOUT_YEAR) == 0)
            enteredDate.set(Calendar.YEAR, 1900);
        return Utilities.convertToDBDateFormat(enteredDate.getTime());
    }

    private void populateFacilitySpinner() {
        // The spinner shows the map's String values, not its Integer keys.
        HashMap<Integer, String> hashMap = scheduleDetails.getHashMap();
        ArrayList<String> keyList = new ArrayList<>(hashMap.values());
        // The values arrive in HashMap iteration order and are then reversed, so their order
        // depends on the map's hashing rather than on the data.
        Collections.reverse(keyList);
        ArrayAdapter<String> facilityTypeDataAdapter = new ArrayAdapter<String>(RescheduleAttractionActivity.this,
                android.R.layout.simple_spinner_item, keyList);
        facilityTypeDataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        facilityTypeSpinner.setAdapter(facilityTypeDataAdapter);

    }

    private void populateHeaderRowLayout() {
        TableLayout scheduleHeaderGridLayout = (TableLayout) findViewById(R.id.scheduleViewTableHeaderLyt);
        // Clearing first keeps repeated calls from stacking a second header row.
        scheduleHeaderGridLayout.removeAllViews();
        TableRow.LayoutParams tableRowHeaderLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tableRowHeaderLayoutParams.setMargins(2, 2, 2, 2);
        TableRow tableHeaderRow = new TableRow(RescheduleAttractionActivity.this);
        tableHeaderRow.setBackgroundColor(Color.GRAY);
        tableHeaderRow.setLayoutParams(tableRowHeaderLayoutParams);
        // Six header cells: five are 200 px wide and the booked-units cell is 180 px, so data rows
        // must use matching widths to line up.
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.attraction_play_name), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_scheduleFromDate), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_scheduleToDate), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_totalUnits), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_availableUnits), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_bookedUnits), 180, true));
        tableHeaderRow.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        scheduleHeaderGridLayout.addView(tableHeaderRow, tableRowHeaderLayoutParams);
    }

    /**
     * Makes one table cell with a fixed 130 px height; isHeader chooses bold text and the header
     * text size, otherwise the row size.
     */
    private TextView createTextViewObject(String textToDisplay, int width, boolean isHeader) {
        TextView textViewField = new TextView(RescheduleAttractionActivity.this);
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

    public void handleClickCancel(View currentView) {
        playButtonSound();
        Intent i = new Intent();
        // The target activity is named by package and class string, so renaming that class breaks
        // this only at run time.
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp." + "CardActivity");
        startActivity(i);
    }

    public void handleEditClick(View currentView) {
        // Shows the error only while "- All -" or nothing is selected and no facility id is set.
        // In every other case the click does nothing.
        Object selectedFacility = facilityTypeSpinner.getSelectedItem();
        if ((selectedFacility == null || selectedFacility.toString().equals("- All -")) && facilityMapId == -1) {
            TalreroAlertDialog customersListFetchFailed =
                    new TalreroAlertDialog(this, getResources().getString(R.string.validationFailedCaption), "" + getResources().getString(R.string.errorFacilityNotSelected));
            customersListFetchFailed.show();
        }
    }

    private void moveToSlotsScreen() {
        // Runs before putExtra so the converted schedule data is inside the object placed in the
        // intent.
        scheduleDetails.convertListToGson();
        playButtonSound();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp." + "AttractionSlotsActivity");
        i.putExtra("ScheduleDetails", scheduleDetails);
        i.putExtra("FacilityMapId", facilityMapId);
        // The flow type sent is the element at index 1 of ScheduleDetails.flowType.
        i.putExtra("FlowType", ScheduleDetails.flowType.get(1));
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }
}
