/*
 * Shows the schedules for a site over a time window read from preferences, and refreshes them on a
 * timer. loadScheduleData builds the query and starts FetchScheduleTask. The task fills a fresh
 * scheduleList in the background, then handleScheduleDetailsDisplay redraws the header and rows.
 * On success it re-posts m_statusChecker after m_interval, and that runnable calls
 * loadScheduleData again, closing the loop. onPause cancels the pending post, and onResume
 * re-posts it when pollPending shows one is due. Two button handlers route to other screens.
 */
package com.talrero.handheldapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.reservation.schedule.ScheduleDetailsDTO;
import com.talrero.parafaithhlibrary.reservation.schedule.ScheduleList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * This class is used to Display Available  Schedules.
 * 
 */
public class LandingPageActivity extends FoundationActivity 
{

	/**
	 * Used both to format the dates from getDate and to parse them back in getEnteredDate, so both
	 * sides must use the same pattern.
	 */
	public static final String UI_DATE_FORMAT_WITH_YEAR = "dd-MM-yyyy HH:mm:ss";
	public static final String UI_DATE_FORMAT_WITHOUT_YEAR = "dd-MM";
	private String uiDateFormat = "";
	private TalreroFormatter talreroFormatter;
	private PreferencesHandler prefHandler; 
	private ScheduleList scheduleList;
	private DeviceEnvironment deviceEnvironment;
	/**
	 * In milliseconds: 600000 ms is 10 minutes.
	 */
	public static final int DEFAULT_SCHEDULE_CHECK_INTERVEL = 600000;
	/**
	 * Poll delay in milliseconds; it stays 0 if onCreate fails before initializePostScheduleCheck
	 * runs.
	 */
	private int m_interval; 
	private Handler handler;
	private boolean isPaused;
	/**
	 * True once a successful load wants a next poll. onResume uses it to restart a delay that
	 * onPause removed or that was never posted while paused.
	 */
	private boolean pollPending;
	/**
	 * Each run clears pollPending and reloads. The next post only happens after that load
	 * succeeds, so a failed fetch ends the polling.
	 */
	Runnable m_statusChecker = new Runnable()
	{
	    @Override public void run() 
	    {
	    pollPending = false;
	    loadScheduleData();
	    }
	};
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Uncaught exceptions on threads without their own handler go to TopExceptionHandler from
		// here on.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		setContentView(R.layout.activity_landing_page);
		try 
		{
			deviceEnvironment = new DeviceEnvironment(getApplicationContext());
			prefHandler = new PreferencesHandler(this);
			uiDateFormat = UI_DATE_FORMAT_WITH_YEAR;

			// Boolean.parseBoolean is true only for "true", ignoring case; anything else skips the
			// first load. No later code posts m_statusChecker in that case, so the screen then
			// never polls.
			if (Boolean.parseBoolean(prefHandler.getSharedPreferenceValue(187))) {
				loadScheduleData();
			}
			// Runs after the load has started, but the handler is still ready in time:
			// onPostExecute runs on the main thread, which cannot happen until onCreate returns.
			initializePostScheduleCheck();
		}

		catch (Exception ex)
		{
			TalreroAlertDialog customerDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
			customerDBox.show();
		}
	}

	/**
	 * This method will do the call to fetch the Schedule details by
	 *  creating FetchScheduleTask asynctask.
	 */
	private void loadScheduleData() {
		try {
			LinkedHashMap<String, Object> scheduleParams = new LinkedHashMap<String, Object>();
			// A site id that is not a number throws NumberFormatException here, which the catch
			// turns into a dialog.
			scheduleParams.put("siteId", Integer.valueOf(prefHandler.getSharedPreferenceValue(188)));
			scheduleParams.put("startDate", getEnteredDate(getDate(0)));
			// An empty preference means 30. The count is added to the minute field in getDate, so
			// the window runs from now to that many minutes later.
			scheduleParams.put("endDate", getEnteredDate(getDate(prefHandler.getSharedPreferenceValue(190).compareTo("") == 0 ? 30:Integer.valueOf(prefHandler.getSharedPreferenceValue(190)).intValue())));
			scheduleParams.put("facilityMapId", -1);
			scheduleList = new ScheduleList();
			FetchScheduleTask scheduleTask = new FetchScheduleTask();

			// Before Honeycomb, execute already ran tasks in parallel. From Honeycomb on, execute
			// is serial, so the thread pool executor is named explicitly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				scheduleTask.execute(scheduleParams);
			} else {
				scheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scheduleParams);
			}
		} catch (Exception ex) {
			TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.ScheduleSetupFetchCaption), ""+ex.getMessage());
			transactionDBox.show();
		}
	}

	/**
	 * Rebuilds the current date and time with afterSomeMin added to the minutes. Calendar is
	 * lenient, so 14:50 plus 30 becomes 15:20. On failure it shows a dialog and returns null;
	 * parsing that null in getEnteredDate then throws into loadScheduleData's catch.
	 */
	private String getDate(int afterSomeMin) {
		String stringDate = null;
		try {
			Calendar calendar = Calendar.getInstance();

			int currentYear = calendar.get(Calendar.YEAR);
			int currentMonth = calendar.get(Calendar.MONTH);
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

			Date selectedDate = convertToDatePickerFormat(currentYear, currentMonth, currentDay, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) + afterSomeMin, calendar.get(Calendar.SECOND));
			stringDate = new SimpleDateFormat(uiDateFormat).format(selectedDate);
		}
		catch (Exception e) {
			TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.setDateFailedCaption),
					getResources().getString(R.string.exceptionTitle)
					+ e.getMessage());

			setTimeFailed.show();
		}
		return stringDate;
	}

	private Date convertToDatePickerFormat(int year, int month, int day, int hour, int min, int sec) {
		Calendar cal = Calendar.getInstance();
		// set() below does not touch milliseconds, so starting from 0 ms keeps stray milliseconds
		// out of the result.
		cal.setTimeInMillis(0);
		cal.set(year, month, day, hour, min, sec);
		Date date = cal.getTime();
		return date;
	}

	/**
	 * Parses a uiDateFormat string back into a date and converts it to the database date format
	 * that the schedule query uses.
	 */
	private String getEnteredDate(String selectedValue) throws ParseException {

		Calendar enteredDate = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
		enteredDate.setTime(new SimpleDateFormat(uiDateFormat).parse(selectedValue));

		// The literal matches UI_DATE_FORMAT_WITHOUT_YEAR. With the format that onCreate assigns,
		// this branch is not taken.
		if(uiDateFormat.compareTo("dd-MM") == 0)//if date does not come with year its set to 1900(default year in java)
			enteredDate.set(Calendar.YEAR,1900);

		return Utilities.convertToDBDateFormat(enteredDate.getTime());
	}

	private void handleScheduleDetailsDisplay(String serverResponse) {
		try {
			if (serverResponse.compareTo("OK") != 0) {
				throw new Exception(serverResponse);
			}			
			populateAllSchedules();
			// While paused, nothing is posted, but pollPending still records that a poll is due,
			// so onResume can post it.
			if (!isPaused) {
				handler.postDelayed(m_statusChecker, m_interval);
			}
			pollPending = true;


		}
		catch (Exception e) {
			TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.ScheduleSetupFetchCaption),
					""+e.getMessage());
			transactionDBox.show();
		}
	}

	private void initializePostScheduleCheck() {
				
		try {
			String savedInterval = prefHandler.getSharedPreferenceValue(189);
			// The preference holds seconds: "30" gives 30000 ms. A non-numeric value throws, and
			// the catch uses the 10 minute default instead.
			m_interval = savedInterval.compareTo("") == 0 ? DEFAULT_SCHEDULE_CHECK_INTERVEL : Integer.parseInt(savedInterval) * 1000;
			handler = new Handler();
		} catch (Exception e) {
			m_interval = DEFAULT_SCHEDULE_CHECK_INTERVEL;
			handler = new Handler();
		}
		
	}
	
	private void populateAllSchedules() throws Exception {

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.availableScheduleRelLayout);
		layout.setVisibility(View.VISIBLE);
		
		TableLayout scheduleGridLayout = (TableLayout) findViewById(R.id.scheduleViewTableLyt);
		scheduleGridLayout.removeAllViews();
		
		// The header lives in its own table layout, separate from the rows, and is rebuilt on
		// every refresh.
		populateHeaderRowLayout();

		TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
		tableRowLayoutParams.setMargins(2, 2,2,2);

		int noOfActiveSchedules = scheduleList.getLineCount();

		for (int scheduleIterator = 0; scheduleIterator < noOfActiveSchedules; scheduleIterator++) {
			final ScheduleDetailsDTO schedule = scheduleList.getSchedule(scheduleIterator);

			TableRow availableScheduleRow = new TableRow(this);
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a",Locale.getDefault());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy",Locale.getDefault());
			Date date = Utilities.convertFromDBDateFormat(schedule.getScheduleFromDate()) ;
			// The label is overwritten for each schedule, so it ends up showing the date of the
			// last one. With no schedules it keeps its previous text.
			TextView txv_date = (TextView) findViewById(R.id.labelDate);
			txv_date.setText("Schedule Date: "+dateFormat.format(date));	

			availableScheduleRow.setBackgroundColor(Color.GRAY);
			availableScheduleRow.setGravity(Gravity.CENTER);
			availableScheduleRow.addView(createTextViewObject(String.valueOf(sdf.format(date)), 200,false));
			date = Utilities.convertFromDBDateFormat(schedule.getScheduleToDate()) ;
			availableScheduleRow.addView(createTextViewObject(String.valueOf(sdf.format(date)), 200,false));
			availableScheduleRow.addView(createTextViewObject(String.valueOf(schedule.getTotalUnits()), 200,false));
			// This equals available minus booked. For example, total 10, available 8, booked 3
			// gives 10 - 3 - 2 = 5.
			availableScheduleRow.addView(createTextViewObject(String.valueOf(schedule.getTotalUnits() - schedule.getBookedUnits() -(schedule.getTotalUnits() - schedule.getAvailableUnits())), 200,false));
			availableScheduleRow.addView(createTextViewObject(String.valueOf(schedule.getBookedUnits()), 180,false));
			// Total minus available, shown under the sixth header (redeemed units).
			availableScheduleRow.addView(createTextViewObject(String.valueOf((schedule.getTotalUnits() - schedule.getAvailableUnits())), 200,false));

			availableScheduleRow.setTag(availableScheduleRow);			
			availableScheduleRow.setLayoutParams(tableRowLayoutParams);
			availableScheduleRow.setBackground(getResources().getDrawable( R.drawable.rectangleborder ) );

			scheduleGridLayout.addView(availableScheduleRow,tableRowLayoutParams);
		}		
	}

	private void populateHeaderRowLayout() {

		TableLayout scheduleHeaderGridLayout = (TableLayout) findViewById(R.id.scheduleViewTableHeaderLyt);
		scheduleHeaderGridLayout.removeAllViews();

		TableRow.LayoutParams tableRowHeaderLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
		tableRowHeaderLayoutParams.setMargins(2, 2,2,2);

		TableRow tableHeaderRow = new TableRow(this);
		tableHeaderRow.setBackgroundColor(Color.GRAY);		
		tableHeaderRow.setLayoutParams(tableRowHeaderLayoutParams);
		tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_scheduleFromDate), 200, true));
		tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_scheduleToDate), 200, true));
		tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_totalUnits), 200, true));
		tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_availableUnits), 200, true));
		tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_bookedUnits), 180, true));
		tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_redeemedUnits), 200, true));
		tableHeaderRow.setBackground(getResources().getDrawable( R.drawable.rectangleborder));
		scheduleHeaderGridLayout.addView(tableHeaderRow, tableRowHeaderLayoutParams);
	}
	
	private TextView createTextViewObject(String textToDisplay, int width, boolean isHeader)
	{
		TextView textViewField = new TextView(this);
		textViewField.setText(textToDisplay);
		// Width and the 130 height are raw pixels, not dp, so cell size does not scale with screen
		// density.
		TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams((int)(width),(int)(130));
		rowElementsLytParam.setMargins(1, 1, 1, 1);
		textViewField.setLayoutParams(rowElementsLytParam);
		textViewField.setBackgroundColor(Color.WHITE);
		textViewField.setTextColor(Color.BLACK);
		textViewField.setGravity(Gravity.CENTER);

		if(isHeader){
			textViewField.setTypeface(null, Typeface.BOLD);
			// getDimensionPixelOffset returns whole pixels, hence COMPLEX_UNIT_PX rather than sp.
			textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Header_Text_size));   
		}
		else
			textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Row_Text_size));
		
		textViewField.setPadding(10, 5, 10, 5);
		return textViewField;
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    isPaused = true;
	    // Removes any pending poll so no fetch fires while the screen is hidden.
	    stopRepeatingTask();
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    isPaused = false;
	    if (pollPending) {
	        // Restarts a full interval instead of the time that remained before the pause.
	        handler.postDelayed(m_statusChecker, m_interval);
	    }
	}
	@Override
	void stopRepeatingTask() 
	{
		// The header's server status polling is stopped as on every other screen.
		super.stopRepeatingTask();
		// m_interval is still 0 when onCreate failed before the handler was created. Skipping this
		// call then avoids touching a null handler.
		if (m_interval != 0) {
			handler.removeCallbacks(m_statusChecker);
		}
	}
	
	/**
	 * Shows the back button dialog instead of leaving the screen.
	 */
	@Override
	public void onBackPressed() 
	{
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(
				this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	/**
	 * This method is called when the redemption button is clicked.
	 * @param view
	 */
	public void handleRedemptionClick(View view){

		// Redemption mode equal to entry 1 of DeviceEnvironment.redemptionType opens
		// TransactionLookupActivity with a "Caller" extra; any other mode opens GameActivity.
		if(deviceEnvironment.getRedemptionModeType().equals(DeviceEnvironment.redemptionType.get(1))){
			Intent i = new Intent();
			// If the target activity is already in the task, the activities above it are finished
			// instead of a new copy being stacked.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("Caller", "Landing");
			i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.TransactionLookupActivity");
			startActivity(i);
		}else{
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.GameActivity");
			startActivity(i);
		}
	}

	/**
	 * Listens to the Sale button click event; currently does nothing.
	 *
	 * @param view sale button view on landing page screen
	 */
	public void handleSaleClick(View view){

	}


	/**
	 * This class is used to make asynchronous call to fetch the Schedule details 
	 *
	 */
	private class FetchScheduleTask extends AsyncTask<Object, String, String> {

		private TalreroProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {

			// Built on the UI thread before the background work starts, and dismissed in
			// onPostExecute.
			progressDialog = new TalreroProgressDialog(LandingPageActivity.this, getResources().getString(R.string.fetchingCaption));
			progressDialog.show();
		}


		@Override
		protected String doInBackground (Object... param) {

			String statusMessage = "OK";
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, Object> scheduleParams = (LinkedHashMap<String, Object>) param[0];
			try {
				// Fills the scheduleList that loadScheduleData created for this run, on the worker
				// thread.
				scheduleList.fetchScheduleList(new Server(LandingPageActivity.this),scheduleParams);
			}
			catch(Exception ex) {
				// Prefixing "" turns a null message into "null", so the compareTo in
				// handleScheduleDetailsDisplay never gets null.
				statusMessage =""+ex.getMessage();
			}
			return statusMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before the result is handled, so an error dialog is not
			// hidden behind it.
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			handleScheduleDetailsDisplay(result);
		}
	}

}
