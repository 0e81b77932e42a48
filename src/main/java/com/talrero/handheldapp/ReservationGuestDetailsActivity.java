/*
 * Shows an editable grid with one row per guest and fills it from the local SQLite store, from a
 * SOAP server call, or leaves it blank, depending on flags passed in the launching intent.
 * onCreate picks the source. The server path runs through GetAttendeeDetailsTask,
 * handleAttendeesInfo and getGuestDetailsListFromResponseObject before createGuestDetailsTable
 * builds the rows. The Save button copies every row that has a name into the local database and
 * updates the flags. The Back button hands the flags back to the caller as the activity result.
 * The flags use -1 for "not set" and 1 for "set", and the saved flag becomes 0 after a local save.
 */
package com.talrero.handheldapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.reservation.ReservationGuestDetails;
import com.talrero.parafaithhlibrary.reservation.data.ReservationGuestDetailsDataSource;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * Implements the click listener itself, so the Save and Back buttons share the single onClick
 * dispatcher below.
 */
public class ReservationGuestDetailsActivity extends FoundationActivity implements View.OnClickListener{

	/**
	 * Number of data rows to draw below the header; it comes from a string extra, not an int
	 * extra.
	 */
	int guestCount;
	public int attendeeAlteredFlag =-1;	//used to see if the guest details are changed by the user
	public int attendeeSavedFlag = -1;	//used to see if the guest details are saved by the user
	public int attendeeInfoSetFlag = -1;//used to see if the guest details are set for this booking
	/**
	 * Assigned only in saveGuestDetailsInfoToDB and never reset, so once one named row is saved it
	 * stays 1 for the rest of this activity's life.
	 */
	public int attendeeInfoSavedToDBFlag = -1;	//used to see if the guest details are saved to the local database
	PreferencesHandler sharedPreference;
	/**
	 * String.valueOf on a missing extra gives the text "null" rather than a null reference; "-1"
	 * marks a booking that has no server-side id yet.
	 */
	String bookingId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.reservationguestdetailsscreen);
        // Replaces the process-wide default handler, so uncaught exceptions on any thread go to
        // TopExceptionHandler, not only those from this screen.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        
        sharedPreference = new PreferencesHandler(getApplicationContext());
        
        // A non-numeric or missing "guestCount" extra throws here and stops onCreate before any
        // table or button is set up.
        guestCount = Integer.parseInt(getIntent().getExtras().getString("guestCount")); 
      attendeeAlteredFlag = getIntent().getExtras().getInt("attendeeAlteredFlag");	//used to see if the guestdetails are changed by the user
        attendeeSavedFlag = getIntent().getExtras().getInt("attendeeSavedFlag");		//used to see if the guestdetails are saved by the user
        attendeeInfoSetFlag = getIntent().getExtras().getInt("attendeeInfoSetFlag");	//used to see if the guestdetails are set for this booking
        bookingId = String.valueOf(getIntent().getExtras().getString("bookingId"));	//booking Id to be passed to server to get attendee details
        
        //if the guest details were altered earlier, fetch them from the sqlite database and load them to the page.
        if(attendeeAlteredFlag == 1)
        	createGuestDetailsTable(Integer.parseInt(getIntent().getExtras().getString("guestCount")), loadAttendeeDataFromDB());
        
        //if the guest details were saved, load them from the server
        else  if(attendeeSavedFlag == 1){
        	// The SOAP call runs off the UI thread, so the table stays empty until onPostExecute
        	// builds it; the buttons below are wired before that happens.
        	GetAttendeeDetailsTask getAttendeeDetailsTask = new GetAttendeeDetailsTask();
    		getAttendeeDetailsTask.execute(bookingId);
        }
        
       //for an existing booking with no flags set, fetch the guest details from the server (if any) or display empty table.
       
        else if(attendeeAlteredFlag == -1 && attendeeInfoSetFlag == -1 && attendeeSavedFlag == -1 && !bookingId.equals("-1")){
        	// Reached only when no flag has been set and the id is not "-1"; a missing id, read as
        	// "null", also passes this check and is sent to the server.
        	GetAttendeeDetailsTask getAttendeeDetailsTask = new GetAttendeeDetailsTask();
    		getAttendeeDetailsTask.execute(bookingId);
        }
        
        else {
        	// Covers a new booking ("-1") and flag mixes not handled above, for example altered 0
        	// and saved 0.
        	createGuestDetailsTable(guestCount, null);		//Display empty page with empty table
        }
        
        Button saveGuestDetailsBtn = (Button)findViewById(R.id.saveGuestDetails);
        Button goBackToBookingConfFromReservationGuestDetailsBtn = (Button)findViewById(R.id.goBackToBookingConfFromReservationGuestDetails);
        
        saveGuestDetailsBtn.setOnClickListener(this);
        goBackToBookingConfFromReservationGuestDetailsBtn.setOnClickListener(this);
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reservation_guest_details, menu);
		return true;
	}

	@Override
	public void onClick(View clickedView) {
		// Both buttons are told apart only by view id.
		switch(clickedView.getId()){
			case R.id.saveGuestDetails:
				try{
					// Any exception thrown while the data source writes rows is caught below and
					// shown with its message in a failure dialog.
					saveGuestDetailsInfoToDB();
					// The success dialog depends on the field being 1, which needs at least one
					// named row to have been saved during this activity's life.
					if(attendeeInfoSavedToDBFlag == 1){
						TalreroAlertDialog rowsSuccessfullyInsertedAlertDBox = new TalreroAlertDialog(ReservationGuestDetailsActivity.this, ReservationGuestDetailsActivity.this.getResources().getString(R.string.guestDetailsInsertDBSuccessCaption), ReservationGuestDetailsActivity.this.getResources().getString(R.string.guestDetailsInsertDBSuccessMsg));
						rowsSuccessfullyInsertedAlertDBox.show();
					}
				}catch(Exception e){
					TalreroAlertDialog rowsInsertFailedAlertDBox = new TalreroAlertDialog(ReservationGuestDetailsActivity.this, ReservationGuestDetailsActivity.this.getResources().getString(R.string.guestDetailsInsertDBFailedCaption), ReservationGuestDetailsActivity.this.getResources().getString(R.string.exceptionTitle) + e.getMessage());
					rowsInsertFailedAlertDBox.show();
				}
				break;
			case R.id.goBackToBookingConfFromReservationGuestDetails:
				closeActivityAndReturnResult();
				break;
				
		}
	}
	
	
	
	/**
	 * Closes ReservationGuestDetailsActivity and returns to the BookingConfirmationActivity
	 */
	private void closeActivityAndReturnResult(){
		
		// This Intent only carries the flags back; setResult hands it to the activity that started
		// this one for a result, and no new screen is launched.
		Intent returnToBookingConfirmationActivity = new Intent(ReservationGuestDetailsActivity.this, BookingConfirmationActivity.class);
		returnToBookingConfirmationActivity.putExtra("attendeeAlteredFlag", attendeeAlteredFlag);
		returnToBookingConfirmationActivity.putExtra("attendeeSavedFlag", attendeeSavedFlag);
		returnToBookingConfirmationActivity.putExtra("attendeeInfoSetFlag", attendeeInfoSetFlag);

		setResult(Activity.RESULT_OK, returnToBookingConfirmationActivity);
		finish();
	}

	
	
	/**
	 * Loads previously saved Guest data(ReservationGuestDetails) from sqlite DB.  
	 * @return ArrayList of Guest data (ReservationGuestDetails) 
	 */
	private ArrayList<ReservationGuestDetails> loadAttendeeDataFromDB(){
		
		// The data source is opened before the read and closed after it. The list is not filtered
		// by bookingId here; it is whatever the last save left in the table.
		ReservationGuestDetailsDataSource reservationGuestDetailsDataSource = new ReservationGuestDetailsDataSource(ReservationGuestDetailsActivity.this);
		reservationGuestDetailsDataSource.open();
		ArrayList<ReservationGuestDetails> guestList = reservationGuestDetailsDataSource.getReservationGuestDetails();
		reservationGuestDetailsDataSource.close();
		return guestList;
	}
	
	
	
	/**
	 * Creates the table for Guest Details information labels. 
	 * @param guestCount
	 * @param attendeeList
	 */
	private void createGuestDetailsTable(int guestCount, ArrayList<ReservationGuestDetails> attendeeList){	
		try{
			// Index order matters: 0 is Male and 1 is Female, which the selection below and the
			// saved spinner text both depend on.
			final String[] items = {"Male", "Female"};
			TableLayout guestDetailsTable = (TableLayout) findViewById(R.id.guestDetailsTableInReservationGuestDetails);
			// Clearing first lets a later call, such as the one after a server reply, replace the
			// grid instead of appending a second header and set of rows.
			guestDetailsTable.removeAllViews();
			guestDetailsTable.setBackgroundResource(R.drawable.applybordertoview);
		
			TableRow.LayoutParams tableRowHeadderLayoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			TableRow tableHeadderRow = new TableRow(this);
			tableHeadderRow.setLayoutParams(tableRowHeadderLayoutParams);
		
			tableHeadderRow.addView(createTextViewObject("Name"));
			tableHeadderRow.addView(createTextViewObject("Age"));
			tableHeadderRow.addView(createTextViewObject("Gender"));
			tableHeadderRow.addView(createTextViewObject("Phone No"));
			tableHeadderRow.addView(createTextViewObject("Email"));
			tableHeadderRow.addView(createTextViewObject("Special Request"));
			tableHeadderRow.addView(createTextViewObject("Remarks"));
			tableHeadderRow.addView(createTextViewObject("Party In Name Of"));		
			// The header sits at child index 0, so guest row i is at index i+1;
			// saveGuestDetailsInfoToDB starts reading at 1 for this reason.
			guestDetailsTable.addView(tableHeadderRow, 0);
		
			// A guestCount of 0 leaves only the header, and Save then stores nothing.
			for(int i=0; i < guestCount; i++) {
				TableRow tableRow = new TableRow(this);
				tableRow.setGravity(Gravity.CENTER);
				TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tableRowLayoutParams.setMargins(5, 2, 5, 0);
				tableRow.setLayoutParams(tableRowLayoutParams);
			
				
				EditText name = new EditText(this);
				name.setWidth(300);
			
				EditText age = new EditText(this);
				age.setInputType(InputType.TYPE_CLASS_NUMBER);
				age.setWidth(100);
			
				Spinner gender = new Spinner(this);
				// The anonymous subclass greys the text of the collapsed spinner only; the
				// dropdown keeps the default view set below.
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, items)
					{
		             @Override
		             public View getView(int position, View convertView, ViewGroup parent)
		             {
		             View view = super.getView(position, convertView, parent);
		             ((TextView) view).setTextColor(Color.GRAY);
		             return view;
		            }
		        };
		        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				gender.setAdapter(spinnerArrayAdapter);
			
				EditText phoneNo = new EditText(this);
				phoneNo.setInputType(InputType.TYPE_CLASS_PHONE);
				phoneNo.setWidth(300);
			
				EditText email = new EditText(this);
				email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
				email.setWidth(400);
			
				EditText specialReq = new EditText(this);
				specialReq.setWidth(400);
			
				EditText remarks = new EditText(this);
				remarks.setWidth(400);
			
				// The checkbox is column 7 and is read back as "true" or "false" on save.
				CheckBox partyInName = new CheckBox(this);
				TableRow.LayoutParams checkBoxParam = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				checkBoxParam.gravity = Gravity.CENTER;
				partyInName.setLayoutParams(checkBoxParam);
				
				applyEffectsToEditText(name);
				applyEffectsToEditText(age);
				applyEffectsToEditText(phoneNo);
				applyEffectsToEditText(email);
				applyEffectsToEditText(specialReq);
				applyEffectsToEditText(remarks);
			
				//set the pre-saved (or server fetched) attendee details to this table.
				if(attendeeList != null && attendeeList.size() > i){
					ReservationGuestDetails currentReservationGuestDetailObj = attendeeList.get(i);
					name.setText(currentReservationGuestDetailObj.getName());
					age.setText(currentReservationGuestDetailObj.getAge());
					// Only an exact "Male" selects index 0; any other value, including null,
					// selects Female.
					gender.setSelection(("Male".equals(currentReservationGuestDetailObj.getGender()))?0:1);
					phoneNo.setText(currentReservationGuestDetailObj.getPhone());
					email.setText(currentReservationGuestDetailObj.getEmail());
					specialReq.setText(currentReservationGuestDetailObj.getSpecialReq());
					remarks.setText(currentReservationGuestDetailObj.getRemarks());
					// Boolean.TRUE.equals treats a null flag as unchecked.
					partyInName.setChecked(Boolean.TRUE.equals(currentReservationGuestDetailObj.getPartyInNameOf()));
				}
			
			// This add order fixes column indices 0 to 7, which saveGuestDetailsInfoToDB reads
			// back by position; reordering these calls would store values in the wrong fields.
			tableRow.addView(name);
			tableRow.addView(age);
			tableRow.addView(gender);
			tableRow.addView(phoneNo);
			tableRow.addView(email);
			tableRow.addView(specialReq);
			tableRow.addView(remarks);
			tableRow.addView(partyInName);
	
			// Devices at API 15 or lower get a different border drawable for each row.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
				tableRow.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
			}
			else {
				tableRow.setBackgroundResource(R.drawable.applybordertoview);
			}
			guestDetailsTable.addView(tableRow, i+1);
		}
	
	} catch(Exception ex){}
}
	
	
	/**
	 * A private utility method created to eliminate redundancy in code and increase readability
	 * @param textToDisplay
	 * @return TextView to be used as column headers of the guest details table
	 */
	private TextView createTextViewObject(String textToDisplay){
		
		// Builds one bold, centred, padded header cell; it is called once for each of the eight
		// column titles.
		TextView textViewField = new TextView(ReservationGuestDetailsActivity.this);
		textViewField.setText(textToDisplay);
		textViewField.setGravity(Gravity.CENTER);
		textViewField.setTypeface(null,Typeface.BOLD);
		
	    // On API 15 or lower the text is forced to black, matching the older border drawable.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
	    	textViewField.setTextColor(Color.BLACK);
	    	textViewField.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
	    }
	    else {
	    	textViewField.setBackgroundResource(R.drawable.applybordertoview);
	    }
	    
	    textViewField.setPadding(10, 5, 10, 5);
	    textViewField.setTextSize(17);
	    return textViewField;
	}
	
	

	/**
	 * A private method created to eliminate redundancy and increase readability
	 * @param view
	 */
	private void applyEffectsToEditText(EditText view){
		EditText editTextField = (EditText)view;
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			editTextField.setTextColor(Color.BLACK);
		}
		// Multi-line entry with text anchored to the top, so long requests or remarks wrap within
		// the cell.
		editTextField.setSingleLine(false);
		editTextField.setGravity(Gravity.TOP);
		editTextField.setTextSize(17);
	}
	

	
	
	/**
	 * Saves the guest details from the table into the sqlite DB   
	 */
	private void saveGuestDetailsInfoToDB() throws Exception{
		
		//deleting the old guestdetails info from database and save the new one 
		ReservationGuestDetailsDataSource reservationGuestDetailDataSouce = new ReservationGuestDetailsDataSource(ReservationGuestDetailsActivity.this);
		// The store must be open before it is cleared and written, and it is closed only after the
		// loop completes.
		reservationGuestDetailDataSouce.open();
		// Clearing first makes every save a full replacement: rows removed from the grid or left
		// without a name disappear from the store. If a write below throws, the table stays
		// cleared and close is skipped.
		reservationGuestDetailDataSouce.clearReservationGuestDetailsTable();
	 
		TableLayout guestDetailsTable = (TableLayout) findViewById(R.id.guestDetailsTableInReservationGuestDetails);
		
		if(guestDetailsTable.getChildCount() > 0){
			// Starting at 1 skips the header row; each child is cast to TableRow, as
			// createGuestDetailsTable adds them.
			for(int i=1; i<guestDetailsTable.getChildCount(); i++){
				TableRow guestDetailsTableRow = (TableRow)guestDetailsTable.getChildAt(i);	
			
			//storing the value in the ReservationGuestDetailsDataSource only if the name field is not empty
				if(!((TextView)guestDetailsTableRow.getChildAt(0)).getText().toString().equals("")){
					// Values are read by column position and stored as text. Gender is the
					// spinner's "Male" or "Female", and the checkbox becomes "true" or "false".
					reservationGuestDetailDataSouce.saveReservationGuestDetails(((TextView)guestDetailsTableRow.getChildAt(0)).getText().toString(), 
												((TextView)guestDetailsTableRow.getChildAt(1)).getText().toString(), 
												((Spinner)guestDetailsTableRow.getChildAt(2)).getSelectedItem().toString(), 
												((TextView)guestDetailsTableRow.getChildAt(3)).getText().toString(),
												((TextView)guestDetailsTableRow.getChildAt(4)).getText().toString(), 	
												((TextView)guestDetailsTableRow.getChildAt(5)).getText().toString(), 
												((TextView)guestDetailsTableRow.getChildAt(6)).getText().toString(),
												String.valueOf(((CheckBox)guestDetailsTableRow.getChildAt(7)).isChecked()));
					// Set once per stored row, so it ends at 1 only if at least one row had a
					// name.
					attendeeInfoSavedToDBFlag = 1;
				}
				
			}
			
		}

		reservationGuestDetailDataSouce.close();
		
		//If the Guest details are saved into the sqlite DB, update the flags accordingly
		if(attendeeInfoSavedToDBFlag == 1){
			// With altered set to 1, reopening this screen takes the first branch in onCreate and
			// loads from the database instead of the server.
			attendeeInfoSetFlag = 1;
			attendeeAlteredFlag = 1;
			attendeeSavedFlag = 0;
		}

	}
	
	/**
	 * Fetches attendees for one booking off the UI thread. Fields set in doInBackground are read
	 * in onPostExecute on the UI thread, which AsyncTask runs after the background work completes.
	 */
	class GetAttendeeDetailsTask extends AsyncTask<String, String, SoapObject> {
		
		private TalreroAlertDialog asynkTaskAlertDBox;
		/**
		 * 1 means a dialog was prepared in the background and should be shown instead of building
		 * a table.
		 */
		int showAlertDBox = 0;
		private SoapObject parsedResponse;
		
	   /**
    	 * The system calls this to perform work in a worker thread and
         * delivers it to onPostExecute
    	 */
		protected SoapObject doInBackground(String... params) {
			
			SoapObject response = null;
			
	   		// The single execute argument is the booking id passed from onCreate.
	   		String bookingId = params[0];
	   		
	   		ArrayList<NameValuePair> attendeeParams = new ArrayList<NameValuePair>();
	   		attendeeParams.add(new BasicNameValuePair("BookingId", bookingId));
	   		attendeeParams.add(new BasicNameValuePair("message", null));
	   		
	   		try{
	   			
	   			// Without a network no call is made; the response stays null and the prepared
	   			// alert is shown by onPostExecute.
	   			if(Utilities.isNetworkAvailable(ReservationGuestDetailsActivity.this)){
					// Calls the "GetBookingAttendees" operation with the booking id; the helper
					// returns the reply as a SoapObject.
					response = ServerCallHandler.performServerWSCall(new Server(ReservationGuestDetailsActivity.this), "GetBookingAttendees", "http://semnox.com/GetBookingAttendees", attendeeParams);
	   			}
	   			else {
	        		showAlertDBox = 1;
	 				asynkTaskAlertDBox = new TalreroAlertDialog(ReservationGuestDetailsActivity.this, ReservationGuestDetailsActivity.this.getResources().getString(R.string.networkUnavailableCaption), ReservationGuestDetailsActivity.this.getResources().getString(R.string.networkUnavailableMsg));
	     		}
			} catch(Exception ex){
				showAlertDBox = 1;
				// The dialog text is the exception's message, which may be null.
				asynkTaskAlertDBox = new TalreroAlertDialog(ReservationGuestDetailsActivity.this, ReservationGuestDetailsActivity.this.getResources().getString(R.string.exceptionDuringServerCall), ex.getMessage());
			}
			     
	   		return response;
		}
	      
		/**
		 * After the call to the server is completed, this method is called 
		 * with the return value from doInBackground()
		 * 
		 */
	   public void onPostExecute(SoapObject response){
	    
		   // Three outcomes: a reply fills the table; a null reply with an alert shows only the
		   // dialog and builds no table; a null reply without an alert builds an empty table.
		   if(response != null){
			   handleAttendeesInfo(response);
		   }
		   else{
			   if(showAlertDBox == 1){
				   asynkTaskAlertDBox.show();
			   } 
			   else {
				   createGuestDetailsTable(guestCount, null);
			   }
		   }
	   }
         
	}	

	
	/**
	 * Creates the Guest details table with data loaded from the XML.  
	 * @param response of AttendeeList (XML)
	 */	
	public void handleAttendeesInfo(SoapObject response){
	
		// The table always gets guestCount rows, whatever number of attendees the reply holds.
		ArrayList<ReservationGuestDetails> attendeeList = getGuestDetailsListFromResponseObject(response);
		createGuestDetailsTable(guestCount, attendeeList);
	}
	
	
	/**
	 * Extracts Guest data (ReservationGuestDetails) from the XML.
	 * @param response of AttendeeList (XML)
	 * @return ArrayList of Guest data (ReservationGuestDetails)
	 */
	private ArrayList<ReservationGuestDetails> getGuestDetailsListFromResponseObject(SoapObject response){
		
		ArrayList<ReservationGuestDetails> attendeeList = new ArrayList<ReservationGuestDetails>();
				
		// Each top-level property is cast to SoapObject as one attendee; the cast is outside the
		// per-field try blocks, so a non-object child throws out of this method.
		for(int i=0; i<response.getPropertyCount(); i++){
			SoapObject responseObj = (SoapObject) response.getProperty(i);
			ReservationGuestDetails currentReservationGuestDetailObj = new ReservationGuestDetails();
			
			try{
				// ksoap2 renders an empty element as "anyType{}", which is stored as null. Each
				// field has its own try block, so a missing property leaves only that field unset
				// and the rest are still read.
				if(responseObj.getProperty("AttendeeName").toString().equals("anyType{}")){
					currentReservationGuestDetailObj.setName(null);
				}
				else {
					currentReservationGuestDetailObj.setName(responseObj.getProperty("AttendeeName").toString());
				}
		    	}catch(Exception ex){}		    	 
				
				try{
					if(responseObj.getProperty("AttendeeAge").toString().equals("anyType{}")){
						currentReservationGuestDetailObj.setAge(null);
					}
					else {
						currentReservationGuestDetailObj.setAge(responseObj.getProperty("AttendeeAge").toString());
					}
				}catch(Exception ex){}
					
				
				try{
					if(responseObj.getProperty("AttendeeGender").toString().equals("anyType{}")){
						currentReservationGuestDetailObj.setGender(null);
					}
					else {
						currentReservationGuestDetailObj.setGender(responseObj.getProperty("AttendeeGender").toString());
					}
				}catch(Exception ex){}
				 
				 
				try{
					if(responseObj.getProperty("PhoneNo").toString().equals("anyType{}")){
						currentReservationGuestDetailObj.setPhone(null);
					}
					else{
						currentReservationGuestDetailObj.setPhone(responseObj.getProperty("PhoneNo").toString());
					}
				}catch(Exception ex){}

				 
				try{
					if(responseObj.getProperty("AttendeeEmail").toString().equals("anyType{}")){
						currentReservationGuestDetailObj.setEmail(null);
					}
					else {
						currentReservationGuestDetailObj.setEmail(responseObj.getProperty("AttendeeEmail").toString());
					}
				}catch(Exception ex){}
				 
				 
				 try{
					if(responseObj.getProperty("Request").toString().equals("anyType{}")){
						currentReservationGuestDetailObj.setSpecialReq(null);
					}
					else {
						currentReservationGuestDetailObj.setSpecialReq(responseObj.getProperty("Request").toString());
					}
				 }catch(Exception ex){}
				 
				 
				 try{
					// Property names are matched exactly, so the lowercase "remarks" differs in
					// case from the other keys.
					if(responseObj.getProperty("remarks").toString().equals("anyType{}")){
						currentReservationGuestDetailObj.setRemarks(null);
					}
					else {
						currentReservationGuestDetailObj.setRemarks(responseObj.getProperty("remarks").toString());
					}
				 }catch(Exception ex){}
				 
				 
				try{
					if(responseObj.getProperty("PartyName").toString().equals("anyType{}")){
						currentReservationGuestDetailObj.setPartyInNameOf(null);
					}
					else {
						// Boolean.parseBoolean yields true only for "true" in any letter case; any
						// other text becomes false.
						currentReservationGuestDetailObj.setPartyInNameOf(Boolean.parseBoolean(responseObj.getProperty("PartyName").toString()));
					}
				 }catch(Exception ex){}
				
				
				 // Each attendee is added even when every field failed, so list positions stay
				 // aligned with the reply's order.
				 attendeeList.add(currentReservationGuestDetailObj);
			}
			
		return attendeeList;
	}
}
