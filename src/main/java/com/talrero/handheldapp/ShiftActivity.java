/*
 * Shows the logged-in cashier's shift state and lets them open a shift, close it or run end of day
 * against the server. onCreate reads preferences and starts FetchShiftDetailsTask with the device
 * MAC id, and handleOpenShiftServerCall then fills the amount labels and picks which button to
 * show. The button handlers read the three cashier entry fields and start SaveShiftDetailsTask or
 * EndOfDayTask. Each task returns "OK" or an exception message to its handler, which opens
 * CardActivity, ReportActivity or LogOutActivity, or shows an alert. All of them share
 * loggedInUser, prefHandler, devEnvironment, showAmountFields and uiDateTimeFormat, which onCreate
 * sets up before any handler runs.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.user.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class ShiftActivity extends FoundationActivity {
	
	/**
	 * Starts true and becomes false only when preference 181 is exactly "N"; while false, every
	 * amount label shows "-" instead of the user's figures.
	 */
	private boolean showAmountFields = true;
	/**
	 * Used until onCreate replaces it with preference 71; handleEndOfDay formats with whatever
	 * value is left here.
	 */
	String uiDateTimeFormat = "dd/MMM/yyyy HH:mm";
	/**
	 * Sent as the "callerTask" extra so ReportActivity and LogOutActivity can see the request came
	 * from this screen; the two action constants go in "callerAction" to tell a shift-close report
	 * from an end-of-day report.
	 */
	public static final String REQUEST_ACTIVITY_SHIFT = "ShiftActivity";
	public static final String REQUEST_ACTION_ENDOFDAY = "EndOfDay";
	public static final String REQUEST_ACTION_SHIFTCLOSE = "CloseShift";
	
	/*
	 * Object to read/update the user shared preferences
	 */
	PreferencesHandler prefHandler;
	
	/**
	 * Supplies the MAC id that is the first parameter of every background task.
	 */
	DeviceEnvironment devEnvironment;
	
	/**
	 * Background tasks update this object off the UI thread, and the handlers then read its shift
	 * status and amounts on the UI thread to decide what to show.
	 */
	User loggedInUser;
	
	/* 
	 * This displays the shift status
	 * based on the tasks response
	 * status
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shiftscreen);
		
		Context ctx = getApplicationContext();
		
		prefHandler = new PreferencesHandler(ctx);
		//Device Environment
		try{
			// If this fails, only an alert is shown and onCreate carries on, so the fetch below
			// still runs with devEnvironment in its failed state.
			devEnvironment = new DeviceEnvironment(ctx);
		}catch(DeviceEnvironment.DeviceEnvironmentException e){
			TalreroAlertDialog shiftScreenDBox = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftScreenSetupCaption), getResources().getString(R.string.CardDevEnvFailureMessage)+e.getMessage() );
			shiftScreenDBox.show();
		}
		
		loggedInUser = new User(ctx);
		
		TextView statusLabel = (TextView)findViewById(R.id.labelShiftStatus);
		statusLabel.setText(getResources().getString(R.string.fetchingShiftData) );

		// All three action buttons start hidden, and handleOpenShiftServerCall reveals the right
		// one once the shift status is known.
		Button  closeShiftBut = (Button) findViewById(R.id.closeShiftButton);
		closeShiftBut.setVisibility(View.GONE);
		Button  openShiftBut = (Button) findViewById(R.id.openShiftButton);
		openShiftBut.setVisibility(View.GONE);
		
		// Hide End Of Day button
		Button  endOfDayButton = (Button) findViewById(R.id.endOfDayButton);
		endOfDayButton.setVisibility(View.GONE);
		
		TextView loginUserNameLabel = (TextView)findViewById(R.id.labelLoginUserName);
		// One try covers all these preference reads, so a failure at any of them skips the rest
		// and leaves showAmountFields true and the default date pattern.
		try{
			loginUserNameLabel.setText( prefHandler.getSharedPreferenceValue( 0 ) );
			uiDateTimeFormat = prefHandler.getSharedPreferenceValue(71);
			TextView loginTimeLabel = (TextView)findViewById(R.id.labelLoginTimeValue);
			SimpleDateFormat currentDateTime = new SimpleDateFormat(uiDateTimeFormat);	
			// The login time label shows the moment this screen was created, formatted with the
			// preference pattern.
			String currentTime = currentDateTime.format(new Date());
			loginTimeLabel.setText(currentTime);
			// Only an exact "N" hides amounts; "n", "Y" or any other value keeps them visible.
			if(prefHandler.getSharedPreferenceValue(181).compareTo("N")==0){
				showAmountFields = false;
			}
		}catch(Exception ex){
			TalreroAlertDialog shiftDBox = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftScreenSetupCaption), ex.getMessage());
			shiftDBox.show();
		}
		
		try{		
			FetchShiftDetailsTask shiftDetailsTask = new FetchShiftDetailsTask();
			
			// executeOnExecutor exists from API 11, and the thread pool lets this task run beside
			// other AsyncTasks instead of waiting in the default serial queue.
			if(android.os.Build.VERSION.SDK_INT >= 11)
				shiftDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, devEnvironment.getMacId());
			else
				shiftDetailsTask.execute(devEnvironment.getMacId());
		}
		catch(Exception ex){
			TalreroAlertDialog shiftDBox = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftFetchCaption), ex.getMessage());
			shiftDBox.show();
		}
	}
	
		
	/**
	 * Handles the server call response 
	 * @param resultOfWSCall
	 */
	public void handleOpenShiftServerCall( String resultOfWSCall ){
		// The fetch task returns "OK" or an exception message; anything else, including null, goes
		// to the alert branch.
		if( resultOfWSCall != null && resultOfWSCall.compareTo("OK") == 0 ){
			//1. Display the shift details fields for reading.
			if( loggedInUser.getShiftStatus() == User.SHIFT_OPEN ){		
				TextView systemCashField = (TextView)findViewById(R.id.labelSystemCashEntryField);
				systemCashField.setText( showAmountFields ? loggedInUser.getShiftAmount() : "-");
				
				
				TextView systemCardField = (TextView)findViewById(R.id.labelSystemCardEntryField);
				systemCardField.setText( showAmountFields ? loggedInUser.getShiftCards() : "-");
				
				TextView systemGameCardField = (TextView)findViewById(R.id.labelSystemGameCardEntryField);
				systemGameCardField.setText( showAmountFields ? loggedInUser.getShiftGameCard() : "-");
				
				TextView netCashField = (TextView)findViewById(R.id.labelNetCashEntryField);
				netCashField.setText( showAmountFields ? loggedInUser.getNetShiftAmount(): "-");
				
				
				TextView netCardField = (TextView)findViewById(R.id.labelNetCardEntryField);
				netCardField.setText( showAmountFields ? loggedInUser.getNetShiftCards() : "-");
				
				TextView netGameCardField = (TextView)findViewById(R.id.labelNetGameCardEntryField);
				netGameCardField.setText( showAmountFields ? loggedInUser.getNetShiftGameCard() : "-");
				
				// When a shift is open, the status label names the next possible action, closing
				// it.
				TextView statusLabel = (TextView)findViewById(R.id.labelShiftStatus);
				statusLabel.setText(getResources().getString(R.string.closeShift));
				
				//2. Show the Close Shift Button.
				Button  openShiftBut = (Button) findViewById(R.id.openShiftButton);
				openShiftBut.setVisibility(View.GONE);
				Button  closeShiftBut = (Button) findViewById(R.id.closeShiftButton);
				closeShiftBut.setVisibility(View.VISIBLE);
				
				//3. Show the End of day Button only when both related settings are set to Y.
				try{
					// End of Day appears only when both preference 6 and preference 178 are "Y",
					// for example "Y" and "N" keeps it hidden.
					if( (prefHandler.getSharedPreferenceValue(6).compareTo("Y")==0)
							&& (prefHandler.getSharedPreferenceValue(178).compareTo("Y")==0) ){
					Button  endOfDayBut = (Button) findViewById(R.id.endOfDayButton);
					endOfDayBut.setVisibility(View.VISIBLE);
					}
				}catch(PreferencesHandler.SavePreferencesException ex){
	    			TalreroAlertDialog shiftDBox = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftScreenSetupCaption), ex.getMessage());
	    			shiftDBox.show();
	    		}

			}else{ //If shift is not open
				TextView statusLabel = (TextView)findViewById(R.id.labelShiftStatus);
				statusLabel.setText("Open Shift");
								
				Button  closeShiftBut = (Button) findViewById(R.id.closeShiftButton);
				closeShiftBut.setVisibility(View.GONE);
				
				Button  openShiftBut = (Button) findViewById(R.id.openShiftButton);
				openShiftBut.setVisibility(View.VISIBLE);
				
				//Reset the system data as no shift is open
				TextView systemCashField = (TextView)findViewById(R.id.labelSystemCashEntryField);
				systemCashField.setText("0");
				
				TextView systemCardField = (TextView)findViewById(R.id.labelSystemCardEntryField);
				systemCardField.setText("0");
				
				TextView systemGameCardField = (TextView)findViewById(R.id.labelSystemGameCardEntryField);
				systemGameCardField.setText("0");
			}
		}else{
			// The alert body is the server or exception message itself, which may be null.
			TalreroAlertDialog shiftDBox = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftStatusCaption), resultOfWSCall);
			shiftDBox.show();
		}
	}
	
	/*
	 * Attempt to save the shift cash information.
	 */
	private void processShiftData( View currentView, String action ){
		//Get cash entry field
		EditText cashEntryField = (EditText) findViewById(R.id.cashierCashEntryField);
		// The raw text of the fields is passed on as is; no number parsing or empty check happens
		// here.
		String cashDetails = cashEntryField.getText().toString();
		
		EditText cardEntryField = (EditText) findViewById(R.id.cashierCardEntryField);
		String cardDetails = cardEntryField.getText().toString();
		
		EditText gameCardEntryField = (EditText) findViewById(R.id.cashierGameCardEntryField);
		String gameCardDetails = gameCardEntryField.getText().toString();
		
		try{		
			SaveShiftDetailsTask shiftDetailsTask = new SaveShiftDetailsTask();
			
			// The parameter order here must match the indexes 0 to 4 that
			// SaveShiftDetailsTask.doInBackground reads.
			if(android.os.Build.VERSION.SDK_INT >= 11)
				shiftDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, devEnvironment.getMacId(), action, cashDetails, cardDetails, gameCardDetails);
			else
				shiftDetailsTask.execute(devEnvironment.getMacId(), action, cashDetails, cardDetails, gameCardDetails);
		}
		catch(Exception ex){
			TalreroAlertDialog shiftDBox = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftSaveCaption), ex.getMessage());
			shiftDBox.show();
		}
	}
	
	/**
	 * Handles the server call response 
	 * @param resultOfWSCall
	 */
	public void handleSaveShiftServerCall( String resultOfWSCall, LinkedHashMap<String,String> shiftStatusDetails ){
		if( resultOfWSCall != null && resultOfWSCall.compareTo("OK") == 0 ){
			// The branch follows the user's shift status after the background call, not the action
			// string, so a successful open lands here and a successful close goes to the else.
			if( loggedInUser.getShiftStatus() == User.SHIFT_OPEN ){
		
				try{
					
					// Preference 8 is set to "Open"; a save failure is swallowed and navigation to
					// CardActivity still happens.
					prefHandler.saveSharedPrefProperty( 8 , "Open");
				}
				catch(PreferencesHandler.SavePreferencesException ex){}
				
				Intent i = new Intent();
				i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
				startActivity(i);
				
			}
			else {
				try {
					// With "OK" as the result, a null map here means closeShift itself returned
					// null.
					if (shiftStatusDetails == null)
						throw new Exception(getResources().getString(R.string.unknownException));

					// Both SUCCESS and ERROR non-empty means the close went through but the report
					// failed, for example SUCCESS "a" and ERROR "b" gives the fixed message below.
					if (shiftStatusDetails.get("SUCCESS") != null
							&& shiftStatusDetails.get("SUCCESS").compareTo("") != 0
							&& shiftStatusDetails.get("ERROR") != null
							&& shiftStatusDetails.get("ERROR").compareTo("") != 0) {
						throw new Exception("Shift Closed. Unable to Generate Report.");
					}

					// An empty ERROR counts as no error, so a map whose ERROR is "" opens the
					// report even without a SUCCESS key.
					if (shiftStatusDetails.get("ERROR") != null
							&& shiftStatusDetails.get("ERROR").compareTo("") != 0) {
						throw new Exception(getResources().getString(R.string.unableToCloseShift) + shiftStatusDetails.get("ERROR"));
					} else {
						// Close Shift Success. Hence show the report
						Intent i = new Intent();
						// CLEAR_TOP pops any activities above an existing ReportActivity in the
						// back stack before it is shown.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("callerTask", ShiftActivity.REQUEST_ACTIVITY_SHIFT);
						i.putExtra("callerAction", ShiftActivity.REQUEST_ACTION_SHIFTCLOSE);
						i.putExtra("POSX", shiftStatusDetails.get("POSX"));
						i.putExtra("POSX_REPORT_ID", shiftStatusDetails.get("POSX_REPORT_ID"));
						i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ReportActivity");
						startActivity(i);
					}
				} catch (Exception ex) {
					// Every exception in the close branch ends here, and pressing OK logs the user
					// out, so a close that fails to report still leads to logout.
					TalreroAlertDialog shiftDBox = new TalreroAlertDialog(ShiftActivity.this,
							getResources().getString(R.string.ShiftStatusCaption), ex.getMessage());
					shiftDBox.setPositiveButton(getResources().getString(R.string.creditCardDataOk),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Logout on close shift report
									Intent i = new Intent();
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra("callerTask", ShiftActivity.REQUEST_ACTIVITY_SHIFT);
									i.setClassName("com.talrero.handheldapp",
											"com.talrero.handheldapp.LogOutActivity");
									startActivity(i);
								}
							});
					shiftDBox.show();
				}
			}
		}
		else{
			TalreroAlertDialog saveShiftFailedAlert = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftStatusCaption), resultOfWSCall);
			saveShiftFailedAlert.show();
		}
	}
	
	/**
	 * Handles the server call response 
	 * @see EndOfDayTask
	 * @param resultOfWSCall
	 */
	public void handleEndOfDayServerCall( String resultOfWSCall, LinkedHashMap<String,String> endOfDayResponse ){
		// Uses the same SUCCESS and ERROR checks as a shift close, but every failure only shows an
		// alert and the user stays on this screen.
		if( resultOfWSCall != null && resultOfWSCall.compareTo("OK") == 0 ){			
			
			try{
				if (endOfDayResponse == null)
					throw new Exception(getResources().getString(R.string.unknownException));

				if (endOfDayResponse.get("SUCCESS") != null
						&& endOfDayResponse.get("SUCCESS").compareTo("") != 0
						&& endOfDayResponse.get("ERROR") != null
						&& endOfDayResponse.get("ERROR").compareTo("") != 0) {
					// When both keys are non-empty, the endOfDaySuccess text is shown through the
					// exception path, so the user sees it in an alert instead of the reports.
					throw new Exception(getResources().getString(R.string.endOfDaySuccess));
				}

				if (endOfDayResponse.get("ERROR") != null
						&& endOfDayResponse.get("ERROR").compareTo("") != 0) {
					throw new Exception(getResources().getString(R.string.endOfDayFail) + endOfDayResponse.get("ERROR"));
				}else {
					// EOD Success. Hence show the reports
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("callerTask", ShiftActivity.REQUEST_ACTIVITY_SHIFT);
					i.putExtra("callerAction", ShiftActivity.REQUEST_ACTION_ENDOFDAY);
					// End of day passes the POSX, POSZ and sales report values, where a shift
					// close passes POSX only; a missing key becomes a null extra.
					i.putExtra("POSX", endOfDayResponse.get("POSX"));
					i.putExtra("POSX_REPORT_ID", endOfDayResponse.get("POSX_REPORT_ID"));
					i.putExtra("POSZ", endOfDayResponse.get("POSZ"));
					i.putExtra("POSZ_REPORT_ID", endOfDayResponse.get("POSZ_REPORT_ID"));
					i.putExtra("SALESREPORT", endOfDayResponse.get("SALESREPORT"));
					i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ReportActivity");
					startActivity(i);
				}
			}catch (Exception ex) {
				TalreroAlertDialog shiftDBox = new TalreroAlertDialog(ShiftActivity.this,
						getResources().getString(R.string.ShiftScreenEndofDayStatusCaption), ex.getMessage());
				shiftDBox.show();
			}
		}
		else{
			TalreroAlertDialog saveShiftFailedAlert = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftScreenEndofDayStatusCaption), resultOfWSCall);
			saveShiftFailedAlert.show();
		}
	}


	/**
	 * super is not called, so the back key never leaves this screen and only shows the information
	 * popup.
	 */
	public void onBackPressed()
	{
		//Back-press only shows an information popup
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage) );
		backButtonDBox.show();
	}
	
	/*
	 * Handle the open shift button click event.
	 * Gets the cash entry and process.
	 */
	public void handleOpenShift( View currentView ){		
		playButtonSound();
		// "Open" must match the compareTo check in SaveShiftDetailsTask, and any other string is
		// treated as a close.
		processShiftData(currentView, "Open");
	}
	
	/*
	 * Handle the close shift button click event.
	 * Gets the cash entry and process. 
	 */
	public void handleCloseShift( View currentView ){		
		playButtonSound();
		processShiftData(currentView, "Close");
	}
	
	// Handle the End of Day button click event 
	public void handleEndOfDay( View currentView ){		

		playButtonSound();
		// The warning shows the next occurrence of hour startTime, for example with startTime 6 at
		// 14:30 the hour is past 6, so a day is added and the time becomes 06:00 tomorrow; at
		// 03:10 it becomes 06:00 today.
		Calendar calendar = Calendar.getInstance();
		Date currDate = Calendar.getInstance().getTime();
		try {
			// Display end of day warning message
			int startTime = Integer.parseInt(prefHandler.getSharedPreferenceValue(180));
			// getHours gives the local hour, 0 to 23, that is compared with the preference value.
			int currHour = currDate.getHours();
			if (currHour >= startTime)
				calendar.add(Calendar.DATE, 1);
			currDate = calendar.getTime();
			// Only the hour and minutes are reset; seconds stay from the current time and show
			// only if the pattern includes them.
			currDate.setHours(startTime);
			currDate.setMinutes(0);

			SimpleDateFormat df = new SimpleDateFormat( uiDateTimeFormat );
			String formattedDate = df.format(currDate);

			TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(ShiftActivity.this ,
					getResources().getString(R.string.endOfDay), getResources().getString(R.string.endOfDayWarningMessage) + " " + formattedDate);

			// Not cancelable, so the dialog can only be closed with OK or Cancel.
			talreroAlertDialog.setCancelable(false);

			// Set OK button and the corresponding event to be fired
			talreroAlertDialog.setPositiveButton(getResources().getString(R.string.creditCardDataOk),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							playButtonSound();
							// processEndOfDay runs on the UI thread from this click and reads the
							// entry fields at that moment, not when End of Day was first pressed.
							processEndOfDay();
						}
					});

			// Set Cancel button and the corresponding event to be fired
			talreroAlertDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

			// Finally show the popup to user
			talreroAlertDialog.show();
		}catch (Exception e) {
			// A missing or non-numeric preference 180 throws here and shows this alert instead of
			// the warning.
			e.printStackTrace();
			TalreroAlertDialog saveShiftFailedAlert = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftScreenEndofDayStatusCaption), e.getMessage());
			saveShiftFailedAlert.show();
		}
	}
	
	
	/*
	 * Attempt to save the shift cash information.
	 */
	private void processEndOfDay(){
		//Get cash entry field
		EditText cashEntryField = (EditText) findViewById(R.id.cashierCashEntryField);
		// Reads the same three cashier fields as processShiftData, so the amounts for end of day
		// are whatever is typed at confirmation time.
		String cashDetails = cashEntryField.getText().toString();
		
		EditText cardEntryField = (EditText) findViewById(R.id.cashierCardEntryField);
		String cardDetails = cardEntryField.getText().toString();
		
		EditText gameCardEntryField = (EditText) findViewById(R.id.cashierGameCardEntryField);
		String gameCardDetails = gameCardEntryField.getText().toString();
		
		try{		
			EndOfDayTask endOfDayTask = new EndOfDayTask();
			
			// Four parameters with no action string; EndOfDayTask reads them by index 0 to 3 in
			// this order.
			if(android.os.Build.VERSION.SDK_INT >= 11)
				endOfDayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, devEnvironment.getMacId(), cashDetails, cardDetails, gameCardDetails);
			else
				endOfDayTask.execute(devEnvironment.getMacId(), cashDetails, cardDetails, gameCardDetails);
		}
		catch(Exception ex){
			TalreroAlertDialog shiftDBox = new TalreroAlertDialog(ShiftActivity.this, getResources().getString(R.string.ShiftScreenEndofDaySaveCaption), ex.getMessage());
			shiftDBox.show();
		}
	}
	
	/*
	 * Call the web service to get the current user's shift details
	 */
	private class FetchShiftDetailsTask extends AsyncTask<String, String, String>
	{
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, around
		 * the network work.
		 */
		private TalreroProgressDialog progressDialog = null;
		
		@Override
		protected void  onPreExecute() {
			progressDialog = new TalreroProgressDialog(ShiftActivity.this, ShiftActivity.this.getResources().getString(R.string.fetchingShiftDetail) );
			progressDialog.show();
		}
		
		@Override
		protected String  doInBackground(String... param) {

			// Stays "OK" unless a call throws, in which case the exception message becomes the
			// result that handleOpenShiftServerCall checks.
			String statusMessage = "OK";

			String macAddress = param[0];
			int shiftStatus;

			try{
				//FETCH THE SHIFT STATUS
				shiftStatus = loggedInUser.fetchShiftStatus( new Server(ShiftActivity.this), macAddress );
				//IF SHIFT STATUS IS OPEN GET THE SHIFT DETAILS.
				if( shiftStatus == User.SHIFT_OPEN ){	 
					// Shift amounts are loaded only for an open shift, which matches the only
					// branch of handleOpenShiftServerCall that reads them.
					loggedInUser.getShiftDetails( new Server(ShiftActivity.this), macAddress );
				}
			}
			catch( Exception ex ){
				statusMessage = ex.getMessage();
			}
			
			return statusMessage;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed before the handler runs, so any alert or new
			// activity it starts is not covered by it.
			if( progressDialog != null && progressDialog.isShowing() ){
				progressDialog.dismiss();
			}
			handleOpenShiftServerCall(result);
		}

	}
	
	
	/*
	 * Save the shift cash field details 
	 */
	private class SaveShiftDetailsTask extends AsyncTask<String, String, String>
	{
		private TalreroProgressDialog progressDialog = null; 
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
		 * there, and it stays null for an open action or when closeShift throws.
		 */
		LinkedHashMap<String,String> shiftStatusDetails = null;
		
		@Override
		protected void  onPreExecute() {
			progressDialog = new TalreroProgressDialog(ShiftActivity.this, ShiftActivity.this.getResources().getString(R.string.fetchingShiftDetail) );
			progressDialog.show();
		}
		
		@Override
		protected String  doInBackground(String... param) {

			String returnMessage = "OK";

			String macAddress = param[0];			
			String action = param[1];
			String cashDetails = param[2];
			String cardDetails = param[3];
			String gameCardDetails = param[4];

			try{
				//IF THE ACTION IS OPEN THEN OPEN THE SHIFT.
				if( action.compareTo("Open") == 0 ){	 
					loggedInUser.openShift( new Server(ShiftActivity.this), macAddress, cashDetails, cardDetails, gameCardDetails )	;
				}
				else{
					//OTHERWISE CLOSE THE SHIFT.
					shiftStatusDetails = loggedInUser.closeShift( new Server(ShiftActivity.this, 50000), macAddress, cashDetails, cardDetails, gameCardDetails );
				}
			}
			catch( Exception ex ){
				returnMessage = ex.getMessage();
			}
			
			return returnMessage;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if( progressDialog != null && progressDialog.isShowing() ){
				progressDialog.dismiss();
			}
			handleSaveShiftServerCall(result, shiftStatusDetails);
		}

	}
	
	/*
	 * Save the End Of Day details 
	 */
	private class EndOfDayTask extends AsyncTask<String, String, String>
	{
		private TalreroProgressDialog progressDialog = null; 
		
		/**
		 * Stays null if endOfDay throws, but in that case the result is not "OK" and the handler
		 * never reads the map.
		 */
		LinkedHashMap<String,String> endOfDayResponse;
		
		@Override
		protected void  onPreExecute() {
			progressDialog = new TalreroProgressDialog(ShiftActivity.this, ShiftActivity.this.getResources().getString(R.string.fetchingShiftDetail) );
			progressDialog.show();
		}
		
		@Override
		protected String  doInBackground(String... param) {

			String returnMessage = "OK";

			String macAddress = param[0];			
			String cashDetails = param[1];
			String cardDetails = param[2];
			String gameCardDetails = param[3];

			try{
				// A single call both performs end of day and returns the map of report and status
				// values.
				endOfDayResponse = loggedInUser.endOfDay( new Server(ShiftActivity.this,50000), macAddress, cashDetails, cardDetails, gameCardDetails );				
			}
			catch( Exception ex ){
				returnMessage = ex.getMessage();
			}
			
			return returnMessage;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if( progressDialog != null && progressDialog.isShowing() ){
				progressDialog.dismiss();
			}
			// Passes both the status string and the response map, so the handler can tell a failed
			// call from a server-reported error.
			handleEndOfDayServerCall(result, endOfDayResponse);
		}

	}
}
