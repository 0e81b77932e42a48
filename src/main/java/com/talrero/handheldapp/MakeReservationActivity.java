/*
 * Drives the reservation entry screen: it loads bookable packages from a SOAP service into a
 * spinner, lets the user pick a date and a start and end time through pickers, and takes the guest
 * count and contact details. Losing focus on a field checks it against the selected package's
 * date, time, duration and quantity limits. Both action buttons validate through
 * ReservationPackage.checkAvailability and then run CheckBookingAvailabilityTask, whose reply
 * reaches handleBookingAvailability; proceedWithBookingFlag decides whether a success only reports
 * availability or opens the add-ons screen. Form values are kept in shared preferences under
 * numeric keys, saved before leaving and reloaded when the screen is reopened from the add-ons or
 * confirmation screens. The clear button wipes those keys and the stored add-on table.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.reservation.ReservationPackage;
import com.talrero.parafaithhlibrary.reservation.data.AddOnsDataSource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * Handles clicks and focus changes for the date and time fields itself; the buttons and the
 * spinner get their own anonymous listeners in onCreate.
 */
public class MakeReservationActivity extends FoundationActivity implements
		View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Set by PackageListFetcher on its background thread to the list it has just parsed.
	 */
	private ArrayList<ReservationPackage> packageList;
	private Spinner packageNameSpinner;
	/**
	 * Spinner position of the chosen package; saveReservationDataToPreferences stores it under key
	 * 47 and handlePackageList restores it from there.
	 */
	private int spinnerIndexSelected;
	/**
	 * Shared preferences wrapper; saveReservationDataToPreferences replaces it with a new instance
	 * on each save.
	 */
	PreferencesHandler sharedPreference;
	/**
	 * Holds the "fromIntent" extra only when it is "ExtraAddOnsActivity" or
	 * "BookingConfirmationActivity"; otherwise it stays null, and handlePackageList then skips
	 * restoring the spinner position.
	 */
	public String calledIntent=null;
	/**
	 * Null until the spinner reports a selection, so every validation that reads it before the
	 * package list arrives ends in a caught NullPointerException.
	 */
	private ReservationPackage selectedPackage;
	/**
	 * -1 when the check availability button starts a check, 0 when the proceed button does. handleBookingAvailability
	 * reads it to choose between opening the next screen and showing a message.
	 */
	private int proceedWithBookingFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reservationscreen);
		// The default handler is process-wide, so this replaces the uncaught-exception handler for
		// every thread, not only for this screen.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
				MakeReservationActivity.this));

		sharedPreference = new PreferencesHandler(this.getApplicationContext());
		
		// Starts in "check only" mode, so a server reply that arrives without a proceed click only
		// shows a message.
		proceedWithBookingFlag = -1;
		
		// The task's onPostExecute runs on the main thread, which is busy in onCreate until it
		// returns, so packageNameSpinner is assigned below before handlePackageList can use it.
		PackageListFetcher packageListFetcher = new PackageListFetcher();
		packageListFetcher.execute();

		packageNameSpinner = (Spinner) findViewById(R.id.packageNameForReservation);

		// When the screen is launched without extras, getExtras() returns null and the catch
		// swallows the failure, leaving the fields empty and calledIntent null. A loading failure
		// is swallowed the same way.
		try {
			if(this.getIntent().getExtras().getString("fromIntent").equals("ExtraAddOnsActivity")) {
				calledIntent = this.getIntent().getExtras()
						.getString("fromIntent");
				loadInfoFromPreferences(sharedPreference);}
				else if(this.getIntent().getExtras().getString("fromIntent").equals("BookingConfirmationActivity")) {
					calledIntent = this.getIntent().getExtras()
							.getString("fromIntent");
					loadInfoFromPreferences(sharedPreference);}

		} catch (Exception ex) {

		}

		// The date and time fields open pickers on click and are checked on focus loss; the guest
		// count and email fields are only checked on focus loss.
		EditText dateOfReservation = (EditText) findViewById(R.id.dateOfReservation);
		EditText startTime = (EditText) findViewById(R.id.reservationStartTime);
		EditText endTime = (EditText) findViewById(R.id.reservationEndTime);
		EditText guestCount = (EditText) findViewById(R.id.noOfGuestEntryField);
		EditText Email = (EditText) findViewById(R.id.emailIdEntryField);

		dateOfReservation.setOnClickListener(this);
		startTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		dateOfReservation.setOnFocusChangeListener(this);
		startTime.setOnFocusChangeListener(this);
		endTime.setOnFocusChangeListener(this);
		guestCount.setOnFocusChangeListener(this);
		Email.setOnFocusChangeListener(this);

		packageNameSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						
						// Both values are read later: the position is saved to preferences, and
						// the package supplies the limits and the id for every check.
						spinnerIndexSelected = position;
						selectedPackage = (ReservationPackage) parent
								.getItemAtPosition(position);
						

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		
		Button checkAvailabilityButton = (Button) findViewById(R.id.chechAvailabilityDetails);
		checkAvailabilityButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// The flow is validate locally, then call the server with proceedWithBookingFlag
				// at -1 so a positive reply only shows the "available" dialog.
				try {
					ReservationPackage pack = new ReservationPackage();
					// checkAvailability either returns a result or throws InvalidInputException,
					// whose message is shown by the catch below; a false result sends nothing to
					// the server.
					Boolean isValidInputExist=pack.checkAvailability(selectedPackage, selectedPackage.getPackageId(), ((EditText) findViewById(R.id.dateOfReservation)).getText().toString(), ((EditText) findViewById(R.id.reservationStartTime)).getText().toString(), ((EditText) findViewById(R.id.reservationEndTime)).getText().toString(), ((EditText) findViewById(R.id.noOfGuestEntryField)).getText().toString(),
							((EditText) findViewById(R.id.bookingNameEntryField)).getText().toString(), ((EditText) findViewById(R.id.customerNameEntryField)).getText().toString() ,((EditText) findViewById(R.id.emailIdEntryField)).getText().toString());
					if(isValidInputExist){
						proceedWithBookingFlag = -1;
						// The parameter string is "packageId,dateTime,duration", split back into
						// three parts and passed with the guest count in the order doInBackground
						// reads them.
						String jobparams = getcheckAvailabilityParams(selectedPackage);
						String[] params = jobparams.split(",");
						CheckBookingAvailabilityTask checkAvailability = new CheckBookingAvailabilityTask();
						checkAvailability.execute(params[0], params[1], params[2], ((EditText) findViewById(R.id.noOfGuestEntryField)).getText().toString());	
					}
				} catch (ParseException e) {
					
				}catch(NullPointerException e){
					
				}
				
				catch (ReservationPackage.InvalidInputException e) {
					TalreroAlertDialog alertDialog = new TalreroAlertDialog(MakeReservationActivity.this, getResources().getString(R.string.alertCaption),e.getMessage());
					alertDialog.show();
				}		
				
			}
			
		});
		
		Button bookButton = (Button) findViewById(R.id.proceedBooking);
		bookButton.setOnClickListener(new View.OnClickListener() {
			// Kept on the listener object, so it holds the last stored check between clicks; it is
			// filled only when key 53 is true.
			String[] reservationInfo = null;

			public void onClick(View v) {
				
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
					try {
						// Key 53 holds a boolean flag and key 54 a comma-separated record of
						// package id, date, start time, end time and guest count, in that order,
						// as the comparison below reads them.
						if(Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53))) {
							String reservationData=sharedPreference.getSharedPreferenceValue(54);
							reservationInfo=reservationData.split(",");
						}
						// The server call is skipped only if every value matches the stored
						// record: the package id and guest count as integers, the date as a parsed
						// dd-MMM-yyyy date, and both times ignoring case. Because of &&,
						// reservationInfo is not read when key 53 is false.
						if(Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53)) &&   Integer.parseInt(selectedPackage.getPackageId().toString())== Integer.parseInt(reservationInfo[0])&&
								formatter.parse(((EditText) findViewById(R.id.dateOfReservation)).getText().toString()).compareTo(formatter.parse(reservationInfo[1]))==0 && ((EditText) findViewById(R.id.reservationStartTime)).getText().toString().equalsIgnoreCase(reservationInfo[2])
									&& ((EditText) findViewById(R.id.reservationEndTime)).getText().toString().equalsIgnoreCase(reservationInfo[3])&&
									Integer.parseInt(((EditText) findViewById(R.id.noOfGuestEntryField)).getText().toString())==(Integer.parseInt(reservationInfo[4]))) {
							
							// For a matched record only the contact fields are checked, in this
							// order: booking name, customer name, email present, email format. The
							// first failure shows its dialog and stops.
							if(((EditText) findViewById(R.id.bookingNameEntryField)).getText().toString().equals(""))
							{
								TalreroAlertDialog alertDialog = new TalreroAlertDialog(MakeReservationActivity.this, getResources().getString(R.string.emptyBookingNameCaption), getResources().getString(R.string.emptyBookingNameMsg));
								alertDialog.show();
							}
							else if(((EditText) findViewById(R.id.customerNameEntryField)).getText().toString().equals("")){
								TalreroAlertDialog alertDialog = new TalreroAlertDialog(MakeReservationActivity.this, getResources().getString(R.string.emptyCustomerNameCaption), getResources().getString(R.string.emptyCustomerNameMsg));
								alertDialog.show();
							}
							else if(((EditText) findViewById(R.id.emailIdEntryField)).getText().toString().equals("")){
								TalreroAlertDialog alertDialog = new TalreroAlertDialog(MakeReservationActivity.this, getResources().getString(R.string.emptyEmailCaption), getResources().getString(R.string.emptyEmailMsg));
								alertDialog.show();
							}
							else if(!Utilities.checkEmail(((EditText) findViewById(R.id.emailIdEntryField)).getText().toString()))
							{
								TalreroAlertDialog alertDialog = new TalreroAlertDialog(MakeReservationActivity.this,
										getResources().getString(R.string.invalidEmailCaption),
										getResources().getString(R.string.invalidEmailMsg));
								alertDialog.show();
							}
							else
							{
							proceedToNextActivity();
							}
						}
						else
						{
						// Without a matching record, the input is validated and sent to the server
						// with the flag at 0, so handleBookingAvailability itself calls
						// proceedToNextActivity on success.
						ReservationPackage pack = new ReservationPackage();
						Boolean isValidInputExist=pack.checkAvailability(selectedPackage, selectedPackage.getPackageId(), ((EditText) findViewById(R.id.dateOfReservation)).getText().toString(), ((EditText) findViewById(R.id.reservationStartTime)).getText().toString(), ((EditText) findViewById(R.id.reservationEndTime)).getText().toString(), ((EditText) findViewById(R.id.noOfGuestEntryField)).getText().toString(),
									((EditText) findViewById(R.id.bookingNameEntryField)).getText().toString(), ((EditText) findViewById(R.id.customerNameEntryField)).getText().toString() ,((EditText) findViewById(R.id.emailIdEntryField)).getText().toString());
									if(isValidInputExist){
										proceedWithBookingFlag = 0;
										String jobparams = getcheckAvailabilityParams(selectedPackage);
										String[] params = jobparams.split(",");
										CheckBookingAvailabilityTask checkAvailability = new CheckBookingAvailabilityTask();
										checkAvailability.execute(params[0], params[1], params[2], ((EditText) findViewById(R.id.noOfGuestEntryField)).getText().toString());	
									}
						}
									
									}catch (ReservationPackage.InvalidInputException e) {
					TalreroAlertDialog alertDialog = new TalreroAlertDialog(MakeReservationActivity.this, getResources().getString(R.string.alertCaption),e.getMessage());
					alertDialog.show();
					
				} catch (ParseException exc) {
				} catch (NumberFormatException exc) {
				} catch (NullPointerException exc) {
				} catch (PreferencesHandler.SavePreferencesException e) {
					
				}

			}
		});
		
		
		// Opens the search screen without saving or clearing anything on this screen.
		Button searchButton = (Button) findViewById(R.id.goToSearchReservationScreen);
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
								Intent searchReservationIntent = new Intent(
								MakeReservationActivity.this,
								ReservationSearchActivity.class);
								startActivity(searchReservationIntent);
				
							}

						});	
		
		
		
		Button clearButton = (Button) findViewById(R.id.clearMakeReservationInfo);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Resets the spinner to its first package, which also fires onItemSelected and
				// updates selectedPackage and spinnerIndexSelected.
				packageNameSpinner.setSelection(0);
				packageNameSpinner.requestFocus();
			 ((EditText) findViewById(R.id.dateOfReservation)).setText("");
			 ((EditText) findViewById(R.id.reservationStartTime)).setText("");
			 ((EditText) findViewById(R.id.reservationEndTime)).setText("");
			 ((EditText) findViewById(R.id.noOfGuestEntryField)).setText("");
			 ((EditText) findViewById(R.id.bookingNameEntryField)).setText("");
			 ((EditText) findViewById(R.id.customerNameEntryField)).setText("");
			 ((EditText) findViewById(R.id.emailIdEntryField)).setText("");
			 ((EditText) findViewById(R.id.contactNumberEntryField)).setText("");
			 ((EditText) findViewById(R.id.altContactEntryField)).setText("");
			 ((EditText) findViewById(R.id.remarkEntryField)).setText("");
			 
			 // Clearing preferences and the add-on table keeps a later reopening of this screen,
			 // or the add-ons screen, from bringing back the old values.
			 clearAllPreferences();
			 clearReservationDB();
			}
		});
	}
	
	/**
	 * Loads keys 37 to 46 into the same fields that saveReservationDataToPreferences writes them
	 * from. The package itself is restored later from key 47 in handlePackageList, because the
	 * spinner has no adapter yet.
	 */
	private void loadInfoFromPreferences(PreferencesHandler sharedPreference) throws PreferencesHandler.SavePreferencesException {
		((EditText) findViewById(R.id.dateOfReservation))
				.setText(sharedPreference
						.getSharedPreferenceValue(37));
		((EditText) findViewById(R.id.reservationStartTime))
				.setText(sharedPreference
						.getSharedPreferenceValue(38));
		((EditText) findViewById(R.id.reservationEndTime))
				.setText(sharedPreference
						.getSharedPreferenceValue(39));
		((EditText) findViewById(R.id.noOfGuestEntryField))
				.setText(sharedPreference
						.getSharedPreferenceValue(40));
		((EditText) findViewById(R.id.bookingNameEntryField))
				.setText(sharedPreference
						.getSharedPreferenceValue(41));
		((EditText) findViewById(R.id.customerNameEntryField))
				.setText(sharedPreference
						.getSharedPreferenceValue(42));
		((EditText) findViewById(R.id.emailIdEntryField))
				.setText(sharedPreference
						.getSharedPreferenceValue(43));
		((EditText) findViewById(R.id.contactNumberEntryField))
				.setText(sharedPreference
						.getSharedPreferenceValue(44));
		((EditText) findViewById(R.id.altContactEntryField))
				.setText(sharedPreference
						.getSharedPreferenceValue(45));
		((EditText) findViewById(R.id.remarkEntryField))
				.setText(sharedPreference
						.getSharedPreferenceValue(46));

	}
	
	/**
	 * Builds "packageId,yyyy-MM-ddTHH:mm:ss,duration" from the screen. A date field that does not
	 * parse as dd-MMM-yyyy, or a start time that does not parse as HH:mm, throws ParseException to
	 * the caller.
	 */
	protected String getcheckAvailabilityParams(ReservationPackage selectedPackage) throws ParseException {
		String packageId = selectedPackage.getPackageId();
		// The duration is the whole number of minutes from start to end; for example, 09:00 to
		// 10:30 gives 90.
		String duration = String.valueOf(getTimeDiffInMins(
				((EditText) findViewById(R.id.reservationStartTime)).getText().toString(), 
				((EditText) findViewById(R.id.reservationEndTime)).getText()
						.toString()));
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
		SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy");
		// The date is reformatted from the screen's dd-MMM-yyyy form to yyyy-MM-dd, and a start
		// time such as 9:30 becomes 09:30:00. They are joined with "T" into a single date-time
		// value.
		Date inputDate = formatter1.parse(((EditText) findViewById(R.id.dateOfReservation)).getText().toString());
		String forDate = formatter.format(inputDate);
		Date Time = sdf.parse(((EditText) findViewById(R.id.reservationStartTime)).getText().toString());
		String forTime = sdf2.format(Time);
		String forDateTime = forDate+"T"+forTime;
		return packageId + "," + forDateTime + "," + duration;
	}
	
	/**
	 * Removes keys 36 to 58, which covers every key this screen saves and also the key 53/54
	 * record that the book button compares against. A failure stops the remaining removals without
	 * a message.
	 */
	private void clearAllPreferences(){
		try {
			sharedPreference.clearSharedPreferenceValue(36);
			sharedPreference.clearSharedPreferenceValue(37);
			sharedPreference.clearSharedPreferenceValue(38);
			sharedPreference.clearSharedPreferenceValue(39);
			sharedPreference.clearSharedPreferenceValue(40);
			sharedPreference.clearSharedPreferenceValue(41);
			sharedPreference.clearSharedPreferenceValue(42);
			sharedPreference.clearSharedPreferenceValue(43);
			sharedPreference.clearSharedPreferenceValue(44);
			sharedPreference.clearSharedPreferenceValue(45);
			sharedPreference.clearSharedPreferenceValue(46);
			sharedPreference.clearSharedPreferenceValue(47);
			sharedPreference.clearSharedPreferenceValue(48);
			sharedPreference.clearSharedPreferenceValue(49);
			sharedPreference.clearSharedPreferenceValue(50);
			sharedPreference.clearSharedPreferenceValue(51);
			sharedPreference.clearSharedPreferenceValue(52);
			sharedPreference.clearSharedPreferenceValue(53);
			sharedPreference.clearSharedPreferenceValue(54);
			sharedPreference.clearSharedPreferenceValue(55);
			sharedPreference.clearSharedPreferenceValue(56);
			sharedPreference.clearSharedPreferenceValue(57);
			sharedPreference.clearSharedPreferenceValue(58);
		} catch (PreferencesHandler.SavePreferencesException e) {
		}
	}
	
	/**
	 * The table is cleared between open and close, so the data source is released again after each
	 * clear.
	 */
	private void clearReservationDB()
	{
		//Clearing the stored add-on selections
		
		AddOnsDataSource dataSource=new AddOnsDataSource(this);
		dataSource.open();
		
		dataSource.clearAddOnTable();
		dataSource.close();
	}
	
	/**
	 * Saves before starting the next screen, so the values are already in preferences when this
	 * screen is reopened and calls loadInfoFromPreferences.
	 */
	public void proceedToNextActivity() {
		saveReservationDataToPreferences();
		Intent intent = new Intent(this, ExtraAddOnsActivity.class);
		intent.putExtra("fromIntent", "MakeReservationActivity");
		intent.putExtra("pakageIdSelected", selectedPackage.getPackageId().toString());
		startActivity(intent);
	}

	/**
	 * Stores the package id at key 36, the ten form fields at keys 37 to 46, the spinner position
	 * at key 47 and the package name at key 49. Any exception stops the saving at that key, leaves
	 * the later keys unchanged and raises no message.
	 */
	protected void saveReservationDataToPreferences() {
		try {
			sharedPreference = new PreferencesHandler(this.getApplicationContext());
			sharedPreference.saveSharedPrefProperty(36, selectedPackage.getPackageId().toString());
			EditText editTextOnScreen = (EditText) findViewById(R.id.dateOfReservation);
			sharedPreference.saveSharedPrefProperty(37, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.reservationStartTime);
			sharedPreference.saveSharedPrefProperty(38, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.reservationEndTime);
			sharedPreference.saveSharedPrefProperty(39, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.noOfGuestEntryField);
			sharedPreference.saveSharedPrefProperty(40, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.bookingNameEntryField);
			sharedPreference.saveSharedPrefProperty(41, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.customerNameEntryField);
			sharedPreference.saveSharedPrefProperty(42, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.emailIdEntryField);
			sharedPreference.saveSharedPrefProperty(43, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.contactNumberEntryField);
			sharedPreference.saveSharedPrefProperty(44, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.altContactEntryField);
			sharedPreference.saveSharedPrefProperty(45, editTextOnScreen.getText().toString());
			editTextOnScreen = (EditText) findViewById(R.id.remarkEntryField);
			sharedPreference.saveSharedPrefProperty(46, editTextOnScreen.getText().toString());
			sharedPreference.saveSharedPrefProperty(47, String.valueOf(spinnerIndexSelected));
			sharedPreference.saveSharedPrefProperty(49, selectedPackage.getPackageName().toString());
		} catch (Exception ex) {
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.make_reservation, menu);
		return true;
	}

	/**
	 * Opens a picker for whichever of the three date and time fields was clicked, seeded from the
	 * field's current text or from the current date and time when the field is empty or fails to
	 * parse.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {
		final Calendar calendar = Calendar.getInstance();
		int yy;
		int mm;
		int dd;
		Date dateOfValidity = null;
		String startTimeText = null;
		Date endTime = null;
		Date time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

		// In the time cases, mm and dd carry the hour and minute passed to the picker; in the date
		// case they carry month and day.
		switch (view.getId()) {
		case R.id.reservationEndTime: {
			if (((EditText) findViewById(R.id.reservationEndTime)).getText()
					.toString().equals("")) {
				mm = calendar.get(Calendar.HOUR_OF_DAY);
				dd = calendar.get(Calendar.MINUTE);
			} else {
				String endTimeText = ((EditText) findViewById(R.id.reservationEndTime))
						.getText().toString();

				try {
					endTime = sdf.parse(endTimeText);
				} catch (ParseException e1) {
					endTime = calendar.getTime();
				}

				// The text is parsed with HH:mm, so the Date has that time of day and getHours and
				// getMinutes return it directly.
				mm = endTime.getHours();
				dd = endTime.getMinutes();
			}

			// The last argument selects a 24-hour picker, which matches the HH:mm format used to
			// parse the field back.
			TimePickerDialog tDialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hours,
								int minutes) {
							String min = "";

							// Only the minutes are padded, so a choice of 9 hours and 5 minutes is
							// written as "9:05", which HH:mm still parses.
							if (minutes < 10)
								min = "0" + String.valueOf(minutes);
							else
								min = String.valueOf(minutes);

							((EditText) findViewById(R.id.reservationEndTime))
									.setText(hours + ":" + min);
						}
					}, mm, dd, true);
			tDialog.show();

			break;
		}

		case R.id.reservationStartTime: {

			if (((EditText) findViewById(R.id.reservationStartTime)).getText()
					.toString().equals("")) {
				mm = calendar.get(Calendar.HOUR_OF_DAY);
				dd = calendar.get(Calendar.MINUTE);

			} else {

				startTimeText = ((EditText) findViewById(R.id.reservationStartTime))
						.getText().toString();

				try {
					time = sdf.parse(startTimeText);
				} catch (ParseException e2) {
					time = calendar.getTime();
				}
				mm = time.getHours();
				dd = time.getMinutes();

			}

			TimePickerDialog tDialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hours,
								int minutes) {
							String min = "";

							if (minutes < 10)
								min = "0" + String.valueOf(minutes);
							else
								min = String.valueOf(minutes);

							((EditText) findViewById(R.id.reservationStartTime))
									.setText(hours + ":" + min);
						}
					}, mm, dd, true);
			tDialog.show();

			break;

		}
		case R.id.dateOfReservation: {

			if (((EditText) findViewById(R.id.dateOfReservation)).getText()
					.toString().equals("")) {
				yy = calendar.get(Calendar.YEAR);
				mm = calendar.get(Calendar.MONTH);
				dd = calendar.get(Calendar.DAY_OF_MONTH);
			} else {
				// Round-trips through dd-MM-yyyy to pull out numeric parts; the picker wants a
				// zero-based month, so the text 07 becomes month 6.
				SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy");
				SimpleDateFormat formatter2 = new SimpleDateFormat("dd-MM-yyyy");
				String dateOfValidity1 = ((EditText) findViewById(R.id.dateOfReservation))
						.getText().toString();

				try {
					dateOfValidity = formatter1.parse(dateOfValidity1);
				} catch (ParseException e1) {
					dateOfValidity = calendar.getTime();
				}
				String dateStr = formatter2.format(dateOfValidity);
				String splitdate[] = (dateStr.split("-"));

				yy = Integer.parseInt(splitdate[2]);

				if (Integer.parseInt(splitdate[1]) < 13)
					mm = Integer.parseInt(splitdate[1]) - 1;
				else
					mm = Integer.parseInt(splitdate[1]);

				dd = Integer.parseInt(splitdate[0]);

			}

			// The selected date goes through convertToDatePickerFormat, so the field always holds
			// dd-MMM-yyyy, the form that every parser in this class expects.
			DatePickerDialog dDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							((EditText) findViewById(R.id.dateOfReservation))
									.setText(convertToDatePickerFormat(year,
											monthOfYear, dayOfMonth));
						}
					}, yy, mm, dd);
			dDialog.show();

			break;
		}

		}

	}

	/**
	 * Runs only when a field loses focus and shows an alert for a value outside the selected
	 * package's limits. A caught NullPointerException, for example when no package is selected
	 * yet, ends the check silently.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		// kk is the 1 to 24 hour field. Package times are parsed with the dot form (for example
		// "9.30"), and entered times with the colon form.
		SimpleDateFormat formatter2 = new SimpleDateFormat("kk:mm");
		SimpleDateFormat formatter3 = new SimpleDateFormat("kk.mm");

		try {
			if (!hasFocus) {

				switch (view.getId()) {
				case R.id.dateOfReservation:
					if (!(((EditText) findViewById(R.id.dateOfReservation))
							.getText().toString().equals(""))) {
						SimpleDateFormat formatter1;
						Date startDate = null;
						Date endDate = null;
						Date date = null;

						String dateOfValidity = ((EditText) findViewById(R.id.dateOfReservation))
								.getText().toString();
						formatter1 = new SimpleDateFormat("dd-MMM-yyyy");

						// This reassigns only the local copy; each call starts again with the
						// kk:mm format, so the time cases below are unaffected.
						formatter2 = new SimpleDateFormat("yyyy-MM-dd");
						try {
							date = (Date) formatter1.parse(dateOfValidity);
							// Only the text before the first colon of each package date is kept,
							// and parse(String) ignores anything after the yyyy-MM-dd part, so a
							// time suffix such as "T00" is dropped.
							startDate = formatter2.parse(
									(selectedPackage.getValidFromdate())
											.split(":")[0]);
							endDate = formatter2.parse((selectedPackage
									.getValidToDate()).split(":")[0]);

							
						} catch (ParseException e) {
						}

						// The bounds are exclusive: a date equal to the package's first or last
						// valid day parses to the same midnight and triggers the alert.
						if (date.compareTo(startDate) > 0
								&& date.compareTo(endDate) < 0) {

						} else {
							TalreroAlertDialog alertDialog = new TalreroAlertDialog(
									MakeReservationActivity.this,
									getResources().getString(
											R.string.invalidDateCaption),
									getResources()
											.getString(R.string.dateSelected)
											+ formatter1.format(date)
											+ getResources().getString(
													R.string.shouldBeBetween)
											+ formatter1.format(startDate)
											+ getResources().getString(
													R.string.and)
											+ formatter1.format(endDate));
							
							alertDialog.show();
						}
					}
					break;

				case R.id.reservationStartTime:
					if (!(((EditText) findViewById(R.id.reservationStartTime))
							.getText().toString().equals(""))) {

						try {
							String validFromTime = null;
							String validToTime = null;
							String selectedTime = ((EditText) findViewById(R.id.reservationStartTime))
									.getText().toString();
							// Both sides parse to a time on the same base day, so compareTo
							// compares only the time of day; the bounds here are inclusive.
							Date date = formatter2.parse(selectedTime);
							validFromTime = selectedPackage.getValidFromTime()
									.toString();
							validToTime = selectedPackage.getValidToTime()
									.toString();
							Date startTime = formatter3.parse(validFromTime);
							Date endTime = formatter3.parse(validToTime);

							// Only a start time inside the window goes on to the duration check
							// against the package's minimum and maximum time.
							if (date.compareTo(startTime) >= 0
									&& date.compareTo(endTime) <= 0) {
								validateTime();
							} else {
								TalreroAlertDialog alertDialog = new TalreroAlertDialog(
										MakeReservationActivity.this,
										getResources().getString(
												R.string.invalidStartTimeCaption),
										"Start time "
												+ date.getHours()
												+ ":"
												+ date.getMinutes()
												+ ":"
												+ date.getSeconds()
												+ " should be between "
												+ startTime.getHours()
												+ ":"
												+ startTime.getMinutes()
												+ ":"
												+ startTime.getSeconds()
										        + " and "
												+ endTime.getHours()
												+ ":"
												+ endTime.getMinutes()
												+ ":"
												+ endTime.getSeconds());
								
								alertDialog.show();
							}
						} catch (ParseException e) {
							
						}

					}
					break;

				case R.id.reservationEndTime:
					if (!(((EditText) findViewById(R.id.reservationEndTime))
							.getText().toString().equals(""))) {

						try {
							String validFromTime = null;
							String validToTime = null;
							String selectedTime = ((EditText) findViewById(R.id.reservationEndTime))
									.getText().toString();
							Date date = formatter2.parse(selectedTime);
							validFromTime = selectedPackage.getValidFromTime()
									.toString();
							validToTime = selectedPackage.getValidToTime()
									.toString();
							Date startTime = formatter3.parse(validFromTime);
							Date endTime = formatter3.parse(validToTime);

							// The same inclusive window as for the start time, then the same
							// duration check.
							if (date.compareTo(endTime) <= 0
									&& date.compareTo(startTime) >= 0) {
								validateTime();
							} else {
								TalreroAlertDialog alertDialog = new TalreroAlertDialog(
										MakeReservationActivity.this,
										getResources().getString(
												R.string.invalidEndTimeCaption),
										"End Time "
												+ date.getHours()
												+ ":"
												+ date.getMinutes()
												+ ":"
												+ date.getSeconds()
												+ " should be between "
												+ startTime.getHours()
												+ ":"
												+ startTime.getMinutes()
												+ ":"
												+ startTime.getSeconds()
												+ " and "
												+ endTime.getHours()
												+ ":"
												+ endTime.getMinutes()
												+ ":"
												+ endTime.getSeconds());
								
								alertDialog.show();
							}
						} catch (ParseException e) {
							
						}
					}
					break;

				case R.id.noOfGuestEntryField:
					try {
						Integer guestCount = Integer
								.parseInt(((EditText) findViewById(R.id.noOfGuestEntryField))
										.getText().toString());
						Integer minCount = Integer
								.parseInt(selectedPackage.getPackageMinQuantity());
						// Valid counts run from the package minimum to the available quantity,
						// both inclusive; for example, with 2 and 10, 1 reports "less" and 11
						// reports "more". A non-numeric or empty field is caught and shows
						// nothing.
						if (guestCount >= minCount && guestCount <= Integer
								.parseInt(selectedPackage.getFacilityAvailableQty())) {
						} else {
							if (guestCount < minCount) {
								TalreroAlertDialog alertDialog = new TalreroAlertDialog(
										MakeReservationActivity.this,
										getResources().getString(
												R.string.invalidGuestCountCaption),
										getResources().getString(
												R.string.guestCountIsLessMsg)
												+ " i.e "
												+ selectedPackage
														.getPackageMinQuantity());
								alertDialog.show();
							} else {
								if (guestCount > Integer
										.parseInt(selectedPackage.getFacilityAvailableQty())) {
									TalreroAlertDialog alertDialog = new TalreroAlertDialog(
											MakeReservationActivity.this,
											getResources()
													.getString(
															R.string.invalidGuestCountCaption),
											getResources().getString(
													R.string.guestCountIsMoreMsg)
													+ " i.e "
													+ selectedPackage
															.getFacilityAvailableQty());
									alertDialog.show();
								}
							}
						}
					} catch (Exception e) {
					}
					break;

				// An empty email is not reported here; the proceed path reports it instead.
				case R.id.emailIdEntryField:
					if (!(((EditText) findViewById(R.id.emailIdEntryField))
							.getText().toString().equals(""))) {
						if (!Utilities.checkEmail(((EditText) findViewById(R.id.emailIdEntryField))
								.getText().toString())) {
							TalreroAlertDialog alertDialog = new TalreroAlertDialog(
									MakeReservationActivity.this,
									getResources().getString(
											R.string.invalidEmailCaption),
									getResources().getString(
											R.string.invalidEmailMsg));
							alertDialog.show();
						}
					}
					break;

				}
			}

		} catch (NullPointerException nullExc) {
		}

	}

	/**
	 * Checks the booked span against the package's minimum and maximum minutes, only when both
	 * times and both limits are non-empty. For example, 10:00 to 10:45 with a minimum of 60 gives
	 * 45 and shows the "less" alert. Any exception, such as a non-numeric limit, ends the check
	 * silently.
	 */
	public void validateTime() {
		try {
			if (!((EditText) findViewById(R.id.reservationStartTime)).getText()
					.toString().equals("")
					&& !((EditText) findViewById(R.id.reservationEndTime))
							.getText().toString().equals("")
					&& !selectedPackage.getFacMinTime().equals("")
					&& !selectedPackage.getFacMaxTime().equals("")) {

				if (getTimeDiffInMins(
						((EditText) findViewById(R.id.reservationStartTime))
								.getText().toString(),
						((EditText) findViewById(R.id.reservationEndTime))
								.getText().toString()) < Long
						.parseLong(selectedPackage.getFacMinTime())) {

					TalreroAlertDialog alertDialog = new TalreroAlertDialog(
							MakeReservationActivity.this,
							getResources().getString(
									R.string.invalidTimeCaption), getResources()
									.getString(R.string.timeDurationIsLessMess)
									+ " i.e."
									+ String.valueOf(selectedPackage
											.getFacMinTime()) + " Mins ");
					
					alertDialog.show();

				} else if (getTimeDiffInMins(
						((EditText) findViewById(R.id.reservationStartTime))
								.getText().toString(),
						((EditText) findViewById(R.id.reservationEndTime))
								.getText().toString()) > Long
						.parseLong(selectedPackage.getFacMaxTime())) {

					TalreroAlertDialog alertDialog = new TalreroAlertDialog(
							MakeReservationActivity.this,
							getResources().getString(
									R.string.invalidTimeCaption), getResources()
									.getString(R.string.timeDurationIsMoreMess)
									+ " i.e."
									+ String.valueOf(selectedPackage
											.getFacMaxTime()) + " Mins ");
					
					alertDialog.show();
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Receives the non-null server reply for the availability check and decides between the
	 * success action and an "unavailable" alert.
	 */
	private void handleBookingAvailability(SoapObject soapObject) {
		
		// Both buttons were disabled in onPreExecute; they are enabled again before the reply is
		// read, so that a failure in the rest of this method does not leave them disabled.
		setButtonStatus(true, true);
			
		// The first property of the reply is read as a Key/Value pair.
		SoapObject countryList = (SoapObject) soapObject.getProperty(0);
		String responseKey = countryList.getProperty("Key").toString();
		String responseMsg = countryList.getProperty("Value").toString();

		// The check passes only if the key is VALIDATEBOOKING and the value parses as true
		// (case-insensitive). In every other case the value text itself is shown as the reason.
		if (responseKey.equals("VALIDATEBOOKING")
				&& Boolean.parseBoolean(responseMsg)) {


			// 0 means the proceed button started this check, so success leads straight to the
			// add-ons screen.
			if (proceedWithBookingFlag == 0) {
				
				proceedToNextActivity();
				
			} else {
				TalreroAlertDialog alertDialog = new TalreroAlertDialog(
						MakeReservationActivity.this,
						getResources().getString(
								R.string.bookingAvailableCaption),
						getResources().getString(R.string.bookingAvailableMsg));
				
				alertDialog.show();
			}
			
		} else {

			TalreroAlertDialog alertDialog = new TalreroAlertDialog(
					MakeReservationActivity.this,
					getResources().getString(
							R.string.bookingUnAvailableCaption), responseMsg);
			
			alertDialog.show();
		}

	}
	
	/**
	 * Enables or disables the check availability button and the proceed button; the availability
	 * task turns both off while it waits and back on when it finishes.
	 */
	public void setButtonStatus(Boolean chechAvailabilityStatus, Boolean proceedBookingStatus){
		Button makeReservationScreenButton = (Button) findViewById(R.id.chechAvailabilityDetails);
		makeReservationScreenButton.setEnabled(chechAvailabilityStatus);
		Button makeReservationScreenButton1 = (Button) findViewById(R.id.proceedBooking);
		makeReservationScreenButton1.setEnabled(proceedBookingStatus);
	}
	

	

	/**
	 * Fills the spinner from the fetched list. The adapter shows each package through its toString
	 * text.
	 */
	public void handlePackageList(ArrayList<ReservationPackage> packageList) {

		ArrayAdapter<ReservationPackage> dataAdapter = new ArrayAdapter<ReservationPackage>(
				MakeReservationActivity.this,
				android.R.layout.simple_spinner_item, packageList);
		
		packageNameSpinner.setAdapter(dataAdapter);
		
		// When the screen was reopened from the add-ons or confirmation screen, the saved position
		// under key 47 is reselected. A null calledIntent, an empty key or a non-numeric value
		// leaves the first package selected.
		try {
			if ((this.calledIntent.equals("ExtraAddOnsActivity") || this.calledIntent.equals("BookingConfirmationActivity"))
					&& !(sharedPreference
							.getSharedPreferenceValue(47)
							.equals(""))) {
				packageNameSpinner
				.setSelection(Integer
						.parseInt(sharedPreference
								.getSharedPreferenceValue(47)));
			}

		} catch (Exception ex) {

		}
	}
	/**
	 * Returns the minutes from fromTime to toTime, both read as HH:mm on the same day, so an end
	 * before the start gives a negative result; for example, 10:30 to 09:00 gives -90.
	 */
	long getTimeDiffInMins(String fromTime, String toTime) {

		long minutes;

		if (fromTime.equals("") || toTime.equals("")) {
			minutes = (Long) null;
		} else {

			Date fromDate = null;
			Date toDate = null;
			DateFormat df = new SimpleDateFormat("HH:mm");
			try {
				fromDate = df.parse(fromTime);
				toDate = df.parse(toTime);

			} catch (Exception e) {
			}

			// Both times are parsed on the same base day, so the difference in milliseconds is
			// exactly the time-of-day gap.
			long diff = toDate.getTime() - fromDate.getTime();

			// Below API 9 the value is divided by 60000 by hand; otherwise TimeUnit does the same
			// conversion, and both truncate toward zero.
			if (Build.VERSION.SDK_INT < 9) {
				int min = (int) (diff / (1000 * 60));
				minutes = min;
			} else {
				minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
			}
		}
		return minutes;
	}
	
	/**
	 * Turns each child of the SOAP result into one ReservationPackage, in the order the server
	 * returned them.
	 */
	public ArrayList<ReservationPackage> getPackageListFromObject(
			SoapObject soapObject) {

		ArrayList<ReservationPackage> packageList = new ArrayList<>();

		SoapObject countryList = null;
		ReservationPackage package1 = null;

		// One package per child property; a result with no children gives an empty list.
		for (int i = 0; i < soapObject.getPropertyCount(); i++) {

			countryList = (SoapObject) soapObject.getProperty(i);

			package1 = new ReservationPackage();

			try {
				// The text "anyType{}" marks an empty element and is stored as null. Each field
				// has its own try, so a failure reading one property leaves only that field unset
				// and the rest are still read.
				if (countryList.getProperty("PackageID").toString()
						.equals("anyType{}"))
					package1.setPackageId(null);
				else
					package1.setPackageId(countryList.getProperty("PackageID")
							.toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("ProductName").toString()
						.equals("anyType{}"))
					package1.setPackageName(null);
				else
					package1.setPackageName(countryList
							.getProperty("ProductName").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("Description").toString()
						.equals("anyType{}"))
					package1.setPackageDescription(null);
				else
					package1.setPackageDescription(countryList.getProperty(
							"Description").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("Duration").toString()
						.equals("anyType{}"))
					package1.setPackageDuration(null);
				else
					package1.setPackageDuration(countryList
							.getProperty("Duration").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("MinimumQuantity").toString()
						.equals("anyType{}"))
					package1.setPackageMinQuantity(null);
				else
					package1.setPackageMinQuantity(countryList.getProperty(
							"MinimumQuantity").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("Price").toString()
						.equals("anyType{}"))
					package1.setPackagePrice(null);
				else
					package1.setPackagePrice(countryList.getProperty("Price")
							.toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("PriceType").toString()
						.equals("anyType{}"))
					package1.setPackagePriceType(null);
				else
					package1.setPackagePriceType(countryList.getProperty(
							"PriceType").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("ValidFromTime").toString()
						.equals("anyType{}"))
					package1.setValidFromTime(null);
				else
					package1.setValidFromTime(countryList.getProperty(
							"ValidFromTime").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("ValidToTime").toString()
						.equals("anyType{}"))
					package1.setValidToTime(null);
				else
					package1.setValidToTime(countryList.getProperty(
							"ValidToTime").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("ValidFromDate").toString()
						.equals("anyType{}"))
					package1.setValidFromdate(null);
				else
					package1.setValidFromdate(countryList.getProperty(
							"ValidFromDate").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("ValidToDate").toString()
						.equals("anyType{}"))
					package1.setValidToDate(null);
				else
					package1.setValidToDate(countryList
							.getProperty("ValidToDate").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("FacilityMinimumTime").toString()
						.equals("anyType{}"))
					package1.setFacMinTime(null);
				else
					package1.setFacMinTime(countryList.getProperty(
							"FacilityMinimumTime").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("FacilityMaximumTime").toString()
						.equals("anyType{}"))
					package1.setFacMaxTime(null);
				else
					package1.setFacMaxTime(countryList.getProperty(
							"FacilityMaximumTime").toString());

			} catch (Exception exc) {
			}
			try {
				if (countryList.getProperty("FacilityAvailableQty").toString()
						.equals("anyType{}"))
					package1.setFacilityAvailableQty(null);
				else
					package1.setFacilityAvailableQty(countryList.getProperty(
							"FacilityAvailableQty").toString());

			} catch (Exception exc) {
			}

			// The package is added even if some or all of its fields failed to read.
			packageList.add(package1);
		}
		return packageList;
	}
	
	
	/**
	 * Turns the picker's year, zero-based month and day into dd-MMM-yyyy text; for example, month
	 * 2, day 5 gives "05-Mar-" plus the year. The month abbreviation follows the default locale.
	 */
	@SuppressLint("SimpleDateFormat")  
	  private static String convertToDatePickerFormat(int year, int month, int day)  
	  {  
	    Calendar cal = Calendar.getInstance();  
	    // Zeroing the time first means the result has no leftover hour or minute from the current
	    // time, since set() changes only the year, month and day.
	    cal.setTimeInMillis(0);  
	    // month starts with 0  
	    cal.set(year, month, day);  
	    Date date = cal.getTime();  
	    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");  
	    return sdf.format(date);  
	  }

	/**
	 * The superclass is not called, so Back only shows this dialog; whether the screen closes
	 * depends on the dialog.
	 */
	@Override
	public void onBackPressed() {
		TalreroAlertDialog backButtonDBox=new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}
	
	/**
	 * Runs one availability request; the arguments are package id, date-time, duration in minutes
	 * and guest count, in that order.
	 */
	class CheckBookingAvailabilityTask extends
	AsyncTask<String, String, SoapObject> {
		TalreroAlertDialog asynkTaskAlertDBox;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling both buttons keeps a second check from starting while this one is waiting.
			setButtonStatus(false, false);
		}

		@Override
		protected SoapObject doInBackground(String... params) {
	String NAMESPACE = "http://reservations.example/";
	String SOAP_ACTION = "http://reservations.example/ValidateBookingAvailability";
	String METHOD_NAME = "ValidateBookingAvailability";

	new SoapObject(NAMESPACE, METHOD_NAME);

	String packageId = params[0];
	String forDateTime = params[1];
	String duration = params[2];
	String guestCount = params[3];

	SoapObject validateBookingResult = null;

	try {
		// The request fields go to the service with these exact names, with an empty message
		// field.
		ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("PackageId", packageId));
		requestParams.add(new BasicNameValuePair("ForDateTime", forDateTime));
		requestParams.add(new BasicNameValuePair("DurationInMinutes", duration));
		requestParams.add(new BasicNameValuePair("quantity", guestCount));
		requestParams.add(new BasicNameValuePair("message", null));

		// Without a network the call is not made; a dialog is prepared here and shown in
		// onPostExecute on the main thread, together with the null result.
		if(Utilities.isNetworkAvailable(MakeReservationActivity.this))
			validateBookingResult = ServerCallHandler
				.performServerWSCall(new Server(
						MakeReservationActivity.this),
						METHOD_NAME, SOAP_ACTION, requestParams);
		else{
			asynkTaskAlertDBox = new TalreroAlertDialog(
					MakeReservationActivity.this,
					getResources().getString(R.string.networkUnavailableCaption),
					getResources().getString(R.string.networkUnavailableMsg));
			validateBookingResult = null;
		}

	} catch (Exception exc) {
		asynkTaskAlertDBox = new TalreroAlertDialog(
				MakeReservationActivity.this,
				getResources().getString(
						R.string.exceptionDuringServerCall),
				getResources().getString(R.string.exceptionTitle) + exc.getMessage());
		validateBookingResult = null;
	}

	return validateBookingResult;
		}

		/**
		 * A null response means an offline or failed call; the prepared dialog is shown and the
		 * buttons are enabled again, since handleBookingAvailability, which otherwise enables
		 * them, is not reached.
		 */
		@Override
		public void onPostExecute(SoapObject response) {
			if (response != null) {
				handleBookingAvailability(response);
			} else {
				asynkTaskAlertDBox.show();
				setButtonStatus(true, true);
			}
		}
	}
	
	/**
	 * Fetches the package list in the background; a null result means failure, and the dialog
	 * prepared in doInBackground explains it.
	 */
	class PackageListFetcher extends
	AsyncTask<String, String, ArrayList<ReservationPackage>> {
		TalreroAlertDialog asynkTaskAlertDBox;

		@Override
		protected ArrayList<ReservationPackage> doInBackground(String... arg0) {
	String SOAP_ACTION = "http://reservations.example/GetPackageList";
	String METHOD_NAME = "GetPackageList";

	SoapObject getPackageListResult = null;
	ArrayList<ReservationPackage> packageList = null;
	String siteId = "-1";

	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	params.add(new BasicNameValuePair("SiteId", siteId));
	params.add(new BasicNameValuePair("message", null));

	try {
	  
		if(Utilities.isNetworkAvailable(MakeReservationActivity.this))
		 getPackageListResult = ServerCallHandler
				.performServerWSCall(new Server(
						MakeReservationActivity.this),
						METHOD_NAME, SOAP_ACTION, params);
		else{
			asynkTaskAlertDBox = new TalreroAlertDialog(
					MakeReservationActivity.this,
					getResources().getString(R.string.networkUnavailableCaption),
					getResources().getString(R.string.networkUnavailableMsg));
			return packageList;
		}

	} catch (Exception exc) {
		asynkTaskAlertDBox = new TalreroAlertDialog(
				MakeReservationActivity.this,
				getResources().getString(
						R.string.exceptionDuringServerCall),
				getResources().getString(R.string.exceptionTitle) + exc.getMessage());
		return packageList;
	}

	// A single entry whose PackageID is "ERROR" is the service's error form, with the message
	// carried in ProductName, so it returns null instead of a one-item list.
	if (getPackageListResult.getPropertyCount() == 1) {

		SoapObject pt = (SoapObject) getPackageListResult
				.getProperty(0);

		if (pt.getProperty("PackageID").toString().equals("ERROR")) {
			
			asynkTaskAlertDBox = new TalreroAlertDialog(
					MakeReservationActivity.this,
					getResources().getString(
					R.string.exceptionDuringServerCall), 
					pt.getProperty("ProductName").toString());
			return packageList;
		}
	}

	packageList = getPackageListFromObject(getPackageListResult);

	// The parsed list is also stored on the activity before it is handed to onPostExecute.
	MakeReservationActivity.this.packageList = packageList;

	return MakeReservationActivity.this.packageList;
		}

		/**
		 * A non-null list, even an empty one, goes to the spinner; only null shows the failure
		 * dialog.
		 */
		public void onPostExecute(ArrayList<ReservationPackage> packageList) {
			if (packageList != null) {
				handlePackageList(packageList);
			} else {
				asynkTaskAlertDBox.show();
			}
		}
	}

}
