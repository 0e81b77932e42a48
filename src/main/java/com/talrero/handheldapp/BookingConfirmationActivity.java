/*
 * Shows one reservation so it can be booked, paid, emailed, cancelled or have its guest list
 * updated on the server. On entry the form is filled one of two ways. Coming from the add-ons
 * step, it reads numbered preference keys and the local add-on table. Coming from search, it
 * fetches the reservation and its add-ons from the web service. Each server action is an inner
 * AsyncTask: doInBackground builds name/value parameters and makes the SOAP call, and
 * onPostExecute passes the reply to a handle method or shows an alert built in the background.
 * State shared across these paths lives in bookingId, confirmationCode, the attendee flags and
 * preference keys 53 (reservation fetched) and 58 (status), and bookingConfScreenButtonStatus sets
 * the buttons from them.
 */
package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler.SavePreferencesException;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.reservation.Reservation;
import com.talrero.parafaithhlibrary.reservation.ReservationGuestDetails;
import com.talrero.parafaithhlibrary.reservation.ReservationPackage;
import com.talrero.parafaithhlibrary.reservation.data.AddOnsDataSource;
import com.talrero.parafaithhlibrary.reservation.data.ReservationGuestDetailsDataSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * One onClick switch serves all seven clickable views that onCreate registers with this listener.
 */
public class BookingConfirmationActivity extends FoundationActivity implements View.OnClickListener {

	public static String customerIdForSearch; 
	/**
	 * Matched in onActivityResult so that only the guest-details screen started from onClick
	 * updates the attendee flags.
	 */
	private int REQUEST_CODE = 100;
	/**
	 * Starts at -1, becomes 0 once guests are saved or loaded from the server, and becomes 1 when
	 * the guest screen reports new guest data. A value of 1 makes handleReservation save the
	 * guests right after a successful booking.
	 */
	private int attendeeInfoSetFlag = -1;
	/**
	 * Passed to the guest screen as an extra and overwritten from its result. After a server save
	 * or fetch it is reset to 0.
	 */
	public int attendeeAlteredFlag = -1;
	/**
	 * Set to 1 after a server save or fetch, so the guest screen can tell that the stored guests
	 * already match the server.
	 */
	public int attendeeSavedFlag = -1;

	/**
	 * A value of -1 means nothing has been booked on the server yet. createAddonsTable and the
	 * book handler both check for it: they total the add-ons into the estimate and send an
	 * estimate of 0.
	 */
	int bookingId;
	/**
	 * Holds a single space for a new reservation until handleReservation stores the code the
	 * server returns. The cancel task and the alert texts both use it.
	 */
	String confirmationCode;
	String callingActivity;
	/**
	 * Stays -1 for a new reservation unless preference key 52 holds a customer id, which
	 * loadBookingInfo then parses into it.
	 */
	int customerId;

	PreferencesHandler sharedPreference;

	/**
	 * Written from PackageListFetcher's background thread and read by
	 * saveReservationInfoToSharedPreferences to find the spinner index. It stays null until the
	 * fetch finishes.
	 */
	ArrayList<ReservationPackage> packageList;
	private Spinner packageNameSpinner;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookingconfirmationscreen);
        
        // Every thread's uncaught exceptions go to TopExceptionHandler from this point on,
        // including those from the AsyncTasks below.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        sharedPreference = new PreferencesHandler(getApplicationContext());
        packageNameSpinner =(Spinner) findViewById(R.id.packageName);
        
        
        // The package fetch runs alongside the rest of onCreate. loadBookingInfo may therefore
        // select a spinner index before the adapter exists, and handlePackageList applies the
        // stored index again once the list arrives.
        PackageListFetcher packageListFetcher = new PackageListFetcher();
		packageListFetcher.execute();
		
		// The launching intent must carry a fromIntent extra. With any value other than these two,
		// the screen only wires its listeners and shows an empty form.
		if (getIntent().getExtras().getString("fromIntent").equals("ExtraAddOnsActivity")){
			 
			ArrayList<Product> addOnsList = null; 
			Bundle bundle = getIntent().getExtras();
			callingActivity = bundle.getString("fromIntent");
			
			// These defaults mark the reservation as not yet booked. They last until the stored
			// code and id below, or a later booking reply, replace them.
			bookingId = -1;
			confirmationCode =" ";
			customerId = -1;

			try{
				// The back button writes keys 50 (code) and 51 (id). If both are present, a
				// booking already exists, so book, pay, email and the payment entry are enabled
				// again.
				if(!sharedPreference.getSharedPreferenceValue(50).equals("") && !sharedPreference.getSharedPreferenceValue(51).equals("")){
					bookingId = Integer.parseInt(sharedPreference.getSharedPreferenceValue(51));				
					confirmationCode = sharedPreference.getSharedPreferenceValue(50);
					
					Button bookBtn = (Button) findViewById(R.id.bookReservation);
					bookBtn.setEnabled(true);			
					
					EditText confirmationCodeBox = (EditText) findViewById(R.id.confirmationCodeInBookinConf);
					confirmationCodeBox.setText(confirmationCode);
					
					Button payReservationButton= (Button) findViewById(R.id.payReservationAmount);
					payReservationButton.setEnabled(true);			
					
					EditText payEntryField = (EditText) findViewById(R.id.payEntryField);
					payEntryField.setEnabled(true);
					
					Button emailReservationDetails= (Button) findViewById(R.id.emailReservationDetails);
					emailReservationDetails.setEnabled(true);			
					
				}
				
			}catch(SavePreferencesException e){
			}
			
			// Both loads share one try, so a failure in loadBookingInfo also skips loadAddOnsInfo.
			// bookingId is already set above, and createAddonsTable uses it to decide whether to
			// total the add-ons.
			try {			
				
				loadBookingInfo();
				addOnsList = loadAddOnsInfo();
				
				
			} catch(SavePreferencesException e){
			}catch(Exception e){
			}
			// With no local add-ons the table is hidden and its label shows a message instead, so
			// the estimate keeps whatever loadBookingInfo restored.
			if(!addOnsList.isEmpty()) 
				createAddonsTable(addOnsList);
			else{
				TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayoutForBookingConfAddOns);
				TextView addOnsLabel = (TextView) findViewById(R.id.labelAddOns);				
				addOnsLabel.setText(getResources().getString(R.string.noAddOnSelectedMessage));
				tableLayout.setVisibility(View.GONE);
				
				
			}

		} 
		else if (getIntent().getExtras().getString("fromIntent").equals("ReservationSearchActivity")){

			Bundle bundle = getIntent().getExtras();
			callingActivity = bundle.getString("fromIntent");
			// The search screen passes the booking id as text, and it must be integer text for
			// parseInt to succeed.
			bookingId = Integer.parseInt(bundle.getString("bookingId"));
			confirmationCode =bundle.getString("confirmationCode");

			// The new label matters later: onClick compares the back button's text with this
			// string to choose MakeReservationActivity rather than the add-ons screen.
			Button editBookingInfoButton = (Button) findViewById(R.id.goBackFromBookingConf);
			editBookingInfoButton.setText(getResources().getString(R.string.EditBookingInfoText));
			
			EditText confirmationCodeBox = (EditText) findViewById(R.id.confirmationCodeInBookinConf);
			confirmationCodeBox.setText(String.valueOf(confirmationCode));
			
			Button payReservationButton= (Button) findViewById(R.id.payReservationAmount);
			payReservationButton.setEnabled(true);			
			
			EditText payEntryField = (EditText) findViewById(R.id.payEntryField);
			payEntryField.setEnabled(true);	
			
			Button emailReservationDetails= (Button) findViewById(R.id.emailReservationDetails);
			emailReservationDetails.setEnabled(true);	

			String reservationId = String.valueOf(bookingId);

			// On success, this task starts the add-ons task for the same id, so details and
			// add-ons arrive one after the other without another call here.
			GetReservationDetailsTask reservationDetailsTask = new GetReservationDetailsTask();
			reservationDetailsTask.execute(reservationId);	
		}

		// All seven views are registered whichever branch ran above. Buttons that the branch did
		// not enable stay at their layout state.
		Button backButton = (Button)findViewById(R.id.goBackFromBookingConf);
		Button bookButton = (Button)findViewById(R.id.bookReservation);
		Button clearButton = (Button)findViewById(R.id.clearReservationDetails);
		Button emailButton = (Button)findViewById(R.id.emailReservationDetails);
		Button payButton = (Button)findViewById(R.id.payReservationAmount);
		Button homeButton = (Button)findViewById(R.id.goToMakeReservationFromBookingConf);
		TextView goToReservationGuest = (TextView)findViewById(R.id.goToReservationGuestDetails);

		backButton.setOnClickListener(this);
		bookButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		payButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		goToReservationGuest.setOnClickListener(this);

	}

	/**
	 * Fetches every package, stores the list in the outer packageList and returns it, so
	 * handlePackageList can fill the spinner.
	 */
	class PackageListFetcher extends AsyncTask<String,String,ArrayList<ReservationPackage>> {
		TalreroAlertDialog asynkTaskAlertDBox;
		/**
		 * The activity instance is created only to reuse its getPackageListFromObject parser on
		 * the reply. It is never started.
		 */
		MakeReservationActivity makeReservationActivity = new MakeReservationActivity();
		@Override
		protected ArrayList<ReservationPackage> doInBackground(String... args) {

			ArrayList<ReservationPackage> packageListFetched = null;
			SoapObject result;

			try {
				// If the device is offline or the call throws, the task prepares an alert and
				// returns null. onPostExecute shows that alert on the UI thread.
				if(Utilities.isNetworkAvailable(BookingConfirmationActivity.this)){
					result = ServerCallHandler.performServerWSCall(new Server(
							BookingConfirmationActivity.this),"GetPackageList",
							"http://vendor.example/GetPackageList", null);
				}else{
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg));
					return null;
				}
			} catch (Exception e) {
				asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), (getResources().getString(R.string.exceptionTitle))+e.getMessage());
				return null;
			}
			// The service reports an error as a single element whose PackageID is the text ERROR
			// and whose ProductName holds the message. A normal reply with one package passes this
			// check and is parsed as usual.
			if (result.getPropertyCount() == 1) {
				SoapObject errorObj = (SoapObject) result.getProperty(0);
				if (errorObj.getProperty("PackageID").equals("ERROR")) {

					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), errorObj.getProperty("ProductName").toString());
					return null;
				}
			}

			// The list is assigned from the background thread before onPostExecute runs.
			// saveReservationInfoToSharedPreferences can therefore find it once this task has
			// finished.
			BookingConfirmationActivity.this.packageList = makeReservationActivity.getPackageListFromObject(result);
			packageListFetched = BookingConfirmationActivity.this.packageList;
			return packageListFetched;
		}

		/**
		 * A null list means doInBackground took one of its error returns and left an alert to
		 * show.
		 */
		public void onPostExecute(ArrayList<ReservationPackage> packageList) {

			if (packageList != null) {
				handlePackageList(packageList);
			}else{
				asynkTaskAlertDBox.show();
			}
		}
	}

	

	/**
	 * Fetches the products attached to a booking. handleReservationAddOnDetails then keeps only
	 * the entries that are not the package itself.
	 */
	class GetReservationAddOnsTask extends AsyncTask<String, String, SoapObject> {
		TalreroAlertDialog asynkTaskAlertDBox;
		
		String bookingId;
		
		@Override
		protected SoapObject doInBackground(String... params) {
			SoapObject result = null;
			bookingId = params[0];

			ArrayList<NameValuePair> getBookingProductsParams = new ArrayList<NameValuePair>();

			getBookingProductsParams.add(new BasicNameValuePair("BookingId", bookingId));
			getBookingProductsParams.add(new BasicNameValuePair("message", null));

			try {
				if(Utilities.isNetworkAvailable(BookingConfirmationActivity.this)){
					result = ServerCallHandler.performServerWSCall(new Server(
							BookingConfirmationActivity.this),"GetBookingProducts", 
							"http://vendor.example/GetBookingProducts",getBookingProductsParams);
				}else{
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg));
				}
			} catch (Exception e) {
				asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), e.getMessage());
			}

			// The result stays null when the device is offline or the call throws. In those cases
			// the matching alert was prepared above.
			return result;
		}

		public void onPostExecute(SoapObject result) {

			if (result != null)
				handleReservationAddOnDetails(result);
			else{
				asynkTaskAlertDBox.show();
			}
		}
	}

	/**
	 * Fetches a booking's details for the search path. On success it starts the add-ons fetch and
	 * fills the form.
	 */
	class GetReservationDetailsTask extends AsyncTask<String, String, SoapObject> {
		TalreroAlertDialog asynkTaskAlertDBox;
		String bookingId;
		
		@Override
		protected SoapObject doInBackground(String... params) {
			SoapObject result = null;
			// The id is kept in a field so onPostExecute can start the add-ons task with the same
			// booking.
			bookingId = params[0];

			ArrayList<NameValuePair> getReservationDetailsParams = new ArrayList<NameValuePair>();

			getReservationDetailsParams.add(new BasicNameValuePair("bookingID", bookingId));
			getReservationDetailsParams.add(new BasicNameValuePair("message", null));

			try {
				if(Utilities.isNetworkAvailable(BookingConfirmationActivity.this)){
					result = ServerCallHandler.performServerWSCall(new Server(
							BookingConfirmationActivity.this),"GetReservationDetails", 
							"http://vendor.example/GetReservationDetails",getReservationDetailsParams);
				}else{
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg));
				}
			} catch (Exception e) {
				asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), e.getMessage());
			}

			return result;
		}

		/**
		 * The add-ons task is queued before handleReservationDetails runs. Its reply is handled in
		 * a later onPostExecute, after the form and preferences have been filled.
		 */
		public void onPostExecute(SoapObject result) {
			if (result != null){
				GetReservationAddOnsTask getReservationAddOnsTask = new GetReservationAddOnsTask();
				getReservationAddOnsTask.execute(bookingId);

				handleReservationDetails(result);
			}else{
				asynkTaskAlertDBox.show();
			}

		}
	}

	/**
	 * Creates or re-submits the reservation from fourteen positional strings. Their order must
	 * match the execute call in the book branch of onClick.
	 */
	class BookReservationTask extends AsyncTask<String, String, SoapObject>{

		TalreroAlertDialog asynkTaskAlertDBox;
		
		@Override
		protected  SoapObject doInBackground(String... params) {
			SoapObject result = null;
			String bookingId = params[0];
			String customerId = params[1];
			String bookingName = params[2];
			String forDateTime = params[3];
			String packageId = params[4];
			String duration = params[5];
			String quantity = params[6];
			String phone = params[7];
			String email = params[8];
			String remarks = params[9];
			String confirmationCode = params[10];
			String estAmount = params[11];
			// Age, gender and address are always sent as 0, null and null, because the form has no
			// fields for them.
			String age = "0";
			String gender = null;
			String address = null;
			// An empty estimate is sent as 0, so the service always receives a number in estamt.
			if(estAmount.equals(""))
				estAmount="0";
			
			String customerName = params[12];
			String altContact = params[13];
			
			// Add-ons come from the local table, which createAddonsTable last wrote. They are not
			// read from the on-screen table.
			AddOnsDataSource dataSource = new AddOnsDataSource(BookingConfirmationActivity.this);
			dataSource.open();
			ArrayList<Product> addOns = dataSource.getAddOns();
			dataSource.close();

			
			
			ArrayList<NameValuePair> makeReservationAndConfirmationParams = new ArrayList<NameValuePair>();

			makeReservationAndConfirmationParams.add(new BasicNameValuePair("bookingid", bookingId));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("customerid", customerId));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("bookingname", bookingName));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("fordatetime", forDateTime));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("packageid", packageId));		
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("duration", duration));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("quantity", quantity));				
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("phone", phone));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("email", email));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("remarks", remarks));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("reservationcode", confirmationCode));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("estamt", estAmount));		
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("Message", null));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("customername", customerName));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("alternatecontactno", altContact));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("age", age));
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("gender", gender));		
			makeReservationAndConfirmationParams.add(new BasicNameValuePair("address", address));
			// Each add-on adds one addonproductid and one addonquantity pair under the same names.
			// For example, two add-ons append four pairs in the order id, qty, id, qty.
			for (Product addOn : addOns) {
				makeReservationAndConfirmationParams.add(new BasicNameValuePair("addonproductid", String.valueOf(addOn.getProductId())));
				makeReservationAndConfirmationParams.add(new BasicNameValuePair("addonquantity", addOn.getQuantity()));
			}
			
			try {
				// Connectivity is checked only after the parameters are built. Going offline
				// returns null with a network alert, so no request is sent.
				if(!Utilities.isNetworkAvailable(BookingConfirmationActivity.this)){
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg));
					return null;
				}
				result = ServerCallHandler.performServerWSCall(new Server(BookingConfirmationActivity.this), "MakeReservationAndConfirmation",
						"http://vendor.example/MakeReservationAndConfirmation", makeReservationAndConfirmationParams);
			} catch (Exception e) {
				asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall),(getResources().getString(R.string.exceptionTitle))+ e.getMessage());
				return null;
			}

			return result;
		}

		/**
		 * A null result means the call never produced a reply. After the alert, the buttons come
		 * back: all six if the reservation was fetched (key 53), otherwise every button except
		 * email and pay, since nothing is booked yet.
		 */
		public void onPostExecute(SoapObject result) {
			if (result != null){
				handleReservation(result);
				
			}
			else{
				asynkTaskAlertDBox.show();
				try {
					if(Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53))){		
						bookingConfScreenButtonStatus(true, true, true, true, true, true);
					}else{
						bookingConfScreenButtonStatus(true, true, true, false, true, false);
						
					}
				} catch (SavePreferencesException e) {
					
				}
				
				
			}
			
		}
	}

	/**
	 * Records an advance payment against the booking id. The amount is the text the pay branch of
	 * onClick has already checked.
	 */
	class MakeReservationPaymentTask extends AsyncTask<String, String, SoapObject>{

		TalreroAlertDialog asynkTaskAlertDBox;
		@Override
		protected  SoapObject doInBackground(String... params) {
			SoapObject result = null;
			String bookingId = params[0];
			String advanceAmount = params[1];

			ArrayList<NameValuePair> confirmBookingWithPaymentParams = new ArrayList<NameValuePair>();

			confirmBookingWithPaymentParams.add(new BasicNameValuePair("BookingId", bookingId));
			confirmBookingWithPaymentParams.add(new BasicNameValuePair("AdvanceAmount", advanceAmount));
			// No payment reference is collected on this screen, so the pair is sent with a null
			// value.
			confirmBookingWithPaymentParams.add(new BasicNameValuePair("PaymentReference", null));
			confirmBookingWithPaymentParams.add(new BasicNameValuePair("message", null));

			try {
				if(Utilities.isNetworkAvailable(BookingConfirmationActivity.this)){
					result = ServerCallHandler.performServerWSCall(new Server(
							BookingConfirmationActivity.this),"ConfirmBookingWithPayment", 
							"http://vendor.example/ConfirmBookingWithPayment",confirmBookingWithPaymentParams);
				}else{
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg));
				}
			} catch (Exception e) {
				asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), e.getMessage());
			}

			return result;
		}

		public void onPostExecute(SoapObject result) {
			if (result != null){
				handleReservationPaymentResponse(result);
				
			}else{		
				asynkTaskAlertDBox.show();
			}
		}
	}

	/**
	 * Cancels by confirmation code rather than booking id. The code comes from the
	 * confirmationCode field when the user confirms the dialog.
	 */
	class CancelReservationTask extends AsyncTask<String, String, SoapObject> {

		TalreroAlertDialog asynkTaskAlertDBox;
		@Override
		protected SoapObject doInBackground(String... params) {
			SoapObject result = null;
			String confirmationCode = params[0];

			ArrayList<NameValuePair> cancelReservationParams = new ArrayList<NameValuePair>();

			cancelReservationParams.add(new BasicNameValuePair("ReservationCode", confirmationCode));
			cancelReservationParams.add(new BasicNameValuePair("Message", null));

			try {
				if(Utilities.isNetworkAvailable(BookingConfirmationActivity.this)){
					result = ServerCallHandler.performServerWSCall(new Server(
							BookingConfirmationActivity.this),"CancelReservation", 
							"http://vendor.example/CancelReservation",cancelReservationParams);
				}else{
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg));
				}
			} catch (Exception e) {
				asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), (getResources().getString(R.string.exceptionTitle))+ e.getMessage());
			}

			return result;
		}

		public void onPostExecute(SoapObject result) {
			if (result != null)
				handleCancelReservation(result);
			else{
				asynkTaskAlertDBox.show();
			}

		}

	}

	/**
	 * Asks the service to email the booking details. All buttons stay disabled for the whole
	 * request.
	 */
	class SendReservationEmailTask extends AsyncTask<String, String, SoapObject> {
		TalreroAlertDialog asynkTaskAlertDBox;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling everything here prevents a second send or other action while the request
			// runs. Both reply paths end in enableButtonWhenEmailSentOrError, which restores the
			// buttons.
			bookingConfScreenButtonStatus(false, false, false, false, false, false);			
		}

		@Override
		protected SoapObject doInBackground(String... params) {
			SoapObject result = null;
			String bookingId = params[0];

			ArrayList<NameValuePair> sendBookingEmailParams = new ArrayList<NameValuePair>();

			sendBookingEmailParams.add(new BasicNameValuePair("BookingId", bookingId));
			sendBookingEmailParams.add(new BasicNameValuePair("message", null));

			try {
				if(Utilities.isNetworkAvailable(BookingConfirmationActivity.this)){
					result = ServerCallHandler.performServerWSCall(new Server(
							BookingConfirmationActivity.this),"SendBookingEmail", 
							"http://vendor.example/SendBookingEmail",sendBookingEmailParams);
				}else{
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg));
				}
			} catch (Exception e) {
				asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), (getResources().getString(R.string.exceptionTitle))+ e.getMessage());
			}

			return result;
		}

		public void onPostExecute(SoapObject result) {
			if (result != null)
				handleSendReservationEmailResponse(result);
			else{
				// The buttons are restored before the alert so the screen is usable once it is
				// dismissed.
				enableButtonWhenEmailSentOrError();
				asynkTaskAlertDBox.show();
				
			}
		}
	}

	/**
	 * Sends every locally stored guest to the service for one booking. The same task serves both
	 * the booking just made and the Update button.
	 */
	class SaveReservationGuestDetailsTask extends AsyncTask<String, String, SoapObject>{

		TalreroAlertDialog asynkTaskAlertDBox;
		/**
		 * This is "true" when handleReservation starts the task right after booking. The alerts
		 * then repeat the new booking number and code, because the usual success alert was
		 * skipped.
		 */
		Boolean bookingDoneNow = false;
		@Override
		protected SoapObject doInBackground(String... params) {
			String bookingId = params[0];
			bookingDoneNow = Boolean.parseBoolean(params[1]);
			// Guests are read from the local database on the background thread, before
			// connectivity is checked.
			ArrayList<ReservationGuestDetails> reservationGuestDetails = getReservationGuestDetailsFromDB();
			SoapObject result = null;
			try {
				if(!Utilities.isNetworkAvailable(BookingConfirmationActivity.this)){
					if(bookingDoneNow)
						asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), (getResources().getString(R.string.reservationSuccessCaption)+"\n"+getResources().getString(R.string.bookingNumber)+ bookingId + "\n"+getResources().getString(R.string.reservationCode) + confirmationCode + "\n" +getResources().getString(R.string.attendeeInfoSaveFailedMsg)+" : "+getResources().getString(R.string.networkUnavailableMsg)));
					else
						asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.networkUnavailableCaption), getResources().getString(R.string.networkUnavailableMsg));
				}
				else {
					// Each guest goes as one Attendee element, with the fields GetBookingAttendees returns.
					SoapObject attendees = new SoapObject(null, "Attendees");
					for (ReservationGuestDetails guest : reservationGuestDetails)
						attendees.addProperty("Attendee", new SoapObject(null, "Attendee").addProperty("AttendeeName", guest.getName())
								.addProperty("AttendeeAge", guest.getAge()).addProperty("AttendeeGender", guest.getGender())
								.addProperty("PhoneNo", guest.getPhone()).addProperty("AttendeeEmail", guest.getEmail())
								.addProperty("Request", guest.getSpecialReq()).addProperty("remarks", guest.getRemarks())
								.addProperty("PartyName", String.valueOf(guest.getPartyInNameOf())));
					// A LinkedHashMap keeps the insertion order, so BookingId, Attendees and
					// message go out in that sequence.
					Map<String, Object> attendeeParams = new LinkedHashMap<String, Object>();
					attendeeParams.put("BookingId", bookingId);
					attendeeParams.put("Attendees", attendees);
					attendeeParams.put("message", null);
					// The generic complex-parameter call is used because Attendees is a nested
					// SoapObject rather than a plain name/value string.
					result = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(new Server(BookingConfirmationActivity.this),
							"UpdateBookingAttendees", "http://vendor.example/UpdateBookingAttendees", attendeeParams, null);
				}
			} catch (Exception e) {
				if(bookingDoneNow)
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), (getResources().getString(R.string.reservationSuccessCaption)+"\n"+getResources().getString(R.string.bookingNumber)+ bookingId + "\n"+getResources().getString(R.string.reservationCode) + confirmationCode + "\n" +getResources().getString(R.string.attendeeInfoSaveFailedMsg)+ " due to Exception :" + e.getMessage()));
				else
					asynkTaskAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.exceptionDuringServerCall), (getResources().getString(R.string.exceptionTitle))+ e.getMessage());
			}

			return result;
		}

		public void onPostExecute(SoapObject result) {
			if (result != null){
				
				handleUpdateAttendeesResponse(result);				
			}else{
				// On the Update path, a failure gives the button back its Update label and enables
				// it, so the save can be retried after the alert.
				if(!bookingDoneNow){
					((Button)findViewById(R.id.bookReservation)).setText(getResources().getString(R.string.textUpdate));
					((Button)findViewById(R.id.bookReservation)).setEnabled(true);
				}
				asynkTaskAlertDBox.show();
			}
		}
	}

	
	@Override
	public void onClick(View v) {

		try {
			// The estimate and minimum advance are saved to keys 56 and 57 on every click.
			// loadBookingInfo restores them when this screen is reopened from the add-ons step.
			sharedPreference.saveSharedPrefProperty(56, ((EditText) findViewById(R.id.estimateAmount)).getText().toString());
			sharedPreference.saveSharedPrefProperty(57, ((EditText) findViewById(R.id.MinAdvanceAmountValue)).getText().toString());
		} catch (SavePreferencesException e1) {
			
		}		
		switch(v.getId()){
		case R.id.goBackFromBookingConf: 
			// The code and id are stored only once a booking exists. On return from the add-ons
			// screen, onCreate finds keys 50 and 51 and enables book, pay and email again.
			if((confirmationCode!=null) && (bookingId!= -1)){
				try {
					sharedPreference.saveSharedPrefProperty(50,confirmationCode);
					sharedPreference.saveSharedPrefProperty(51,String.valueOf(bookingId));
				} catch (SavePreferencesException e) {
					
				}
			}
			Intent intent = new Intent();
			// The back button's label decides where it goes. It reads EditBookingInfoText only on
			// the search path, which leads to the reservation form; otherwise it returns to the
			// add-ons screen.
			if(((Button)findViewById(R.id.goBackFromBookingConf)).getText().toString().equals(getResources().getString(R.string.EditBookingInfoText))){
				intent.putExtra("fromIntent", "BookingConfirmationActivity");
				intent.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.MakeReservationActivity");
				
			}
			else {
				intent.putExtra("fromIntent", "BookingConfirmationActivity");
				intent.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.ExtraAddOnsActivity");
				
			}
			startActivity(intent);
			break;

		case R.id.bookReservation:
			// The literal Update is the label onActivityResult and SaveReservationGuestDetailsTask
			// set. With that label, the button saves guests for the existing booking instead of
			// booking.
			if(((Button)findViewById(R.id.bookReservation)).getText().toString().equals("Update")){
				((Button)findViewById(R.id.bookReservation)).setEnabled(false);
				SaveReservationGuestDetailsTask reservationGuestDetailsTask = new SaveReservationGuestDetailsTask();
				reservationGuestDetailsTask.execute(String.valueOf(bookingId), String.valueOf(false));
			}
			else {			
				try {
					// For a reservation not fetched from the server, every button is disabled
					// during the request. BookReservationTask and handleReservation enable them
					// again.
					if(!Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53))){
						bookingConfScreenButtonStatus(false, false, false, false, false, false);
					}
				} catch (SavePreferencesException e) {
					
				}
				// The form shows dates as dd-MMM-yyyy and times as HH:mm, while the service takes
				// an ISO-style value. For example, 05-Mar-2015 and 14:30 become
				// 2015-03-05T14:30:00.
				SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdfOutput = new SimpleDateFormat("dd-MMM-yyyy");
				SimpleDateFormat sdfOutput1 = new SimpleDateFormat("HH:mm");
				SimpleDateFormat sdfOutput2 = new SimpleDateFormat("HH:mm:ss");
				String forDateTime = null;
				int packageId=0;
				
				// A parse failure leaves forDateTime null, and that null is passed on to the task
				// unchanged.
				try {
					Date inputDate = sdfOutput.parse(((EditText) findViewById(R.id.bookedDateOfReservation)).getText().toString());
					String forDate = sdfInput.format(inputDate);
					Date Time  = sdfOutput1.parse(((EditText) findViewById(R.id.startTime)).getText().toString());
					String forTime  = sdfOutput2.format(Time);
					forDateTime = forDate+"T"+forTime;
				} catch(ParseException e){
					
				}
				try {
					// Key 36 holds the package id saved for the reservation. If it is empty or not
					// a number, packageId stays 0.
					packageId = Integer.parseInt(sharedPreference.getSharedPreferenceValue(36));
				} catch (NumberFormatException | SavePreferencesException e) {
					
				}
				
				// Duration is end minus start in minutes. For example, 10:00 to 11:30 gives 90.
				long duration =  getTimeDiffInMins(((EditText)findViewById(R.id.startTime)).getText().toString(),((EditText)findViewById(R.id.endTime)).getText().toString());
				// The guest count field must hold integer text, because parseInt runs here on the
				// UI thread.
				int quantity = Integer.parseInt(((EditText)findViewById(R.id.noOfGuests)).getText().toString());
				String phone =((EditText)findViewById(R.id.contactNumber)).getText().toString();
				String email =((EditText)findViewById(R.id.emailId)).getText().toString();
				String remarks =((EditText)findViewById(R.id.remark)).getText().toString();
				String customerName =((EditText)findViewById(R.id.customerName)).getText().toString();
				String altContact =((EditText)findViewById(R.id.altContactNumber)).getText().toString();
				String estAmount = null;
				// A new booking (bookingId -1) sends an estimate of 0. A re-submission sends the
				// estimate currently shown.
				if(bookingId==-1)
					estAmount = "0";
				else
					estAmount = ((EditText)findViewById(R.id.estimateAmount)).getText().toString();
				BookReservationTask reservationTask = new BookReservationTask();			
				// The argument order is the contract with BookReservationTask: index 0 is the id,
				// 10 the code, 11 the estimate and 13 the alternate contact.
				reservationTask.execute(String.valueOf(bookingId), String.valueOf(customerId), ((EditText) findViewById(R.id.bookingName)).getText().toString(), forDateTime, String.valueOf(packageId), String.valueOf(duration), String.valueOf(quantity), phone, email, remarks, confirmationCode, estAmount, customerName, altContact);
			}			
			break;	

		case R.id.clearReservationDetails: 	
			
				
			AlertDialog.Builder cancelReservationAlertDBox = new AlertDialog.Builder(BookingConfirmationActivity.this);
			cancelReservationAlertDBox.setTitle(getResources().getString(R.string.alertTitleConfirmCancelReservation));
			cancelReservationAlertDBox.setMessage(getResources().getString(R.string.alertMessageConfirmation));
			cancelReservationAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener(){	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An empty code box means nothing exists on the server, so only local state is
					// cleared. Otherwise the cancel goes to the server, and
					// handleCancelReservation clears local state after success.
					if(((EditText) findViewById(R.id.confirmationCodeInBookinConf)).getText().toString().equals("")){
						clearAllPreferences();
						clearReservationDB();
						goToMakeReservation();				
					
					}
					else{
						CancelReservationTask cancelReservationTask;
						cancelReservationTask = new CancelReservationTask();
						cancelReservationTask.execute(confirmationCode);
					}
				}
			});

			cancelReservationAlertDBox.setNegativeButton(getResources().getString(R.string.cancel), null);
			cancelReservationAlertDBox.show();
         
			
			
			break;

		case R.id.emailReservationDetails: 			
			// The email is requested by booking id. With bookingId still -1 the task sends -1.
			String reservationId = String.valueOf(bookingId);
			SendReservationEmailTask sendEmailTask = new SendReservationEmailTask();
			sendEmailTask.execute(reservationId);					
			break;

		case R.id.goToReservationGuestDetails:
			
			// The guest screen receives the three attendee flags and the guest count from key 40.
			// It returns updated flags to onActivityResult under REQUEST_CODE.
			Intent launchReservationGuestDetailsIntent = new Intent(this, ReservationGuestDetailsActivity.class);
			try {
				launchReservationGuestDetailsIntent.putExtra("bookingId", String.valueOf(bookingId)); 
				launchReservationGuestDetailsIntent.putExtra("attendeeInfoSetFlag", attendeeInfoSetFlag);
				launchReservationGuestDetailsIntent.putExtra("attendeeAlteredFlag", attendeeAlteredFlag);
				launchReservationGuestDetailsIntent.putExtra("attendeeSavedFlag", attendeeSavedFlag);
				launchReservationGuestDetailsIntent.putExtra("guestCount", sharedPreference.getSharedPreferenceValue(40).toString());
				
			} catch (SavePreferencesException e1) {
				
			}			
			this.startActivityForResult(launchReservationGuestDetailsIntent, REQUEST_CODE);
			
			break;
			
		case R.id.payReservationAmount: 	
		
			// With no estimate or minimum advance, nothing has been priced yet, so the click does
			// nothing. The checks below stop at the first failure: empty, zero, above the
			// estimate, then the first-payment or balance rule.
			if(!((EditText) findViewById(R.id.estimateAmount)).getText().toString().equals("") && !((EditText) findViewById(R.id.MinAdvanceAmountValue)).getText().toString().equals("")){				
				if(((EditText) findViewById(R.id.payEntryField)).getText().toString().equals("")){
					new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.emptyPaidAmountCaption), getResources().getString(R.string.emptyPaidAmountMsg)).show();
					break;
				}
			
				if(Float.parseFloat(((EditText) findViewById(R.id.payEntryField)).getText().toString()) == 0){
					new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.invalidPaidAmountCaption), getResources().getString(R.string.invalidPaidAmountMsg)).show();
					break;				
				}							
				if(Float.parseFloat(((EditText) findViewById(R.id.payEntryField)).getText().toString()) > Float.parseFloat(((EditText) findViewById(R.id.estimateAmount)).getText().toString())){
					new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.invalidPaidAmountCaption), getResources().getString(R.string.paidAmtGreaterThanEstAmtMsg)).show();					
					break;				
				}	
				String paidReservationAmount = ((EditText) findViewById(R.id.payEntryField)).getText().toString();	
				
				// A paid value of 0 marks the first payment, which must reach the minimum advance.
				// For example, a minimum of 200 with 150 entered is rejected.
				if(((EditText) findViewById(R.id.paidAmountValue)).getText().toString().equals("0")){
					if(Float.parseFloat(paidReservationAmount)< Float.parseFloat(((EditText) findViewById(R.id.MinAdvanceAmountValue)).getText().toString())){
						new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.invalidPaidAmountCaption), getResources().getString(R.string.minPaidAmtMsg)+((EditText) findViewById(R.id.MinAdvanceAmountValue)).getText().toString()).show();
						break;
					}
				}
				else {
					// A later payment may not exceed the balance. For example, an estimate of 1000
					// with 400 already paid rejects an entry of 700, because only 600 remains.
					if(Float.parseFloat(paidReservationAmount) > Float.parseFloat(((EditText) findViewById(R.id.estimateAmount)).getText().toString()) - Float.parseFloat(((EditText) findViewById(R.id.paidAmountValue)).getText().toString())){
						new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.invalidPaidAmountCaption), getResources().getString(R.string.paidAmtMoreThanBalanceAmtMsg)).show();
						break;
					}
				}
				
				
				
				MakeReservationPaymentTask paymentTask = new MakeReservationPaymentTask();
				paymentTask.execute(String.valueOf(bookingId), paidReservationAmount);	
			}
			break;


		case R.id.goToMakeReservationFromBookingConf:
			
			// Starting a new reservation wipes the stored keys and the add-on table first, so the
			// next form does not pick up this reservation.
			clearAllPreferences();
			clearReservationDB();
			goToMakeReservation();
			break;

		}
	}

	

	/**
	 * The reservation form is started in a new task, and this activity is not finished here.
	 */
	private void goToMakeReservation() {
		Intent launchMakeReservation=new Intent(this, MakeReservationActivity.class);
		launchMakeReservation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launchMakeReservation); 
	}

	/**
	 * Keys 36 through 58 are cleared in order, 23 keys in all. An exception stops the clearing at
	 * the failing key.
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

			
		} catch(SavePreferencesException e){
			
		} 

	}

	/**
	 * The add-on table is emptied with its own open and close, so it does not depend on any other
	 * data source being open.
	 */
	private void clearReservationDB(){
		AddOnsDataSource dataSource = new AddOnsDataSource(BookingConfirmationActivity.this);
		dataSource.open();
		dataSource.clearAddOnTable();
		dataSource.close();			
	}

	/**
	 * Returns the add-ons as last written by saveAddOnsToDataBase or the add-ons screen. The list
	 * may be empty.
	 */
	private ArrayList<Product> loadAddOnsInfo(){
		AddOnsDataSource dataSource = new AddOnsDataSource(this);
		dataSource.open();
		ArrayList<Product> addOnsResponse = dataSource.getAddOns();
		dataSource.close();			
		return addOnsResponse;
	}

	/**
	 * Fills the form from the preference keys that saveReservationInfoToSharedPreferences writes,
	 * so local drafts and fetched reservations are shown the same way.
	 */
	private void loadBookingInfo() throws SavePreferencesException{

		// Key 47 must hold an integer spinner index. If it is empty, parseInt throws before any
		// field below is filled.
		packageNameSpinner.setSelection(Integer.parseInt(sharedPreference.getSharedPreferenceValue(47)));
		
		((EditText) findViewById(R.id.bookingName)).setText(sharedPreference.getSharedPreferenceValue(41));
		((EditText) findViewById(R.id.bookedDateOfReservation)).setText(sharedPreference.getSharedPreferenceValue(37));		
		((EditText) findViewById(R.id.startTime)).setText(sharedPreference.getSharedPreferenceValue(38));		
		((EditText) findViewById(R.id.endTime)).setText(sharedPreference.getSharedPreferenceValue(39));
		((EditText) findViewById(R.id.noOfGuests)).setText(sharedPreference.getSharedPreferenceValue(40));				
		((EditText) findViewById(R.id.customerName)).setText(sharedPreference.getSharedPreferenceValue(42));
		((EditText) findViewById(R.id.emailId)).setText(sharedPreference.getSharedPreferenceValue(43));
		((EditText) findViewById(R.id.contactNumber)).setText(sharedPreference.getSharedPreferenceValue(44));
		((EditText) findViewById(R.id.altContactNumber)).setText(sharedPreference.getSharedPreferenceValue(45));	
		((EditText) findViewById(R.id.remark)).setText(sharedPreference.getSharedPreferenceValue(46));
		((EditText) findViewById(R.id.paidAmountValue)).setText(sharedPreference.getSharedPreferenceValue(55));
		((EditText) findViewById(R.id.estimateAmount)).setText(sharedPreference.getSharedPreferenceValue(56));
		((EditText) findViewById(R.id.MinAdvanceAmountValue)).setText(sharedPreference.getSharedPreferenceValue(57));
		// Key 52 holds the customer id written by saveReservationInfoToSharedPreferences; it is
		// empty for a booking not loaded from search, which keeps its customer id.
		if(!sharedPreference.getSharedPreferenceValue(52).equals(""))
			customerId = Integer.parseInt(sharedPreference.getSharedPreferenceValue(52).toString());	

	}

	/**
	 * Key 53 set to true marks the screen as showing a reservation fetched from the server. Button
	 * handling in booking, email and guest updates branches on it.
	 */
	private void setReservationFetchedFlag(){
		try {
			sharedPreference.saveSharedPrefProperty(53,"true");
		} catch (SavePreferencesException e) {
			
		}
	}

	/** Method to Populate the Addons Table **/
	private void createAddonsTable( ArrayList<Product> addOnsList){

		// The total is added up only for a new booking. For example, add-on totals of 150 and 50.5
		// give an estimate of 200.5.
		float totalAddOnsAmount=0;
		try{
			TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayoutForBookingConfAddOns);
			// The table is cleared first, so repeated calls (local load and then server add-ons)
			// do not stack rows.
			tableLayout.removeAllViews();

			TableRow.LayoutParams tableRowHeadderLayoutParams = new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);			
			TableRow tableHeadderRow = new TableRow(this);		
			tableHeadderRow.setLayoutParams(tableRowHeadderLayoutParams);
			tableHeadderRow.addView(createTextViewObject(getResources().getString(R.string.titleItemName)));
			tableHeadderRow.addView(createTextViewObject(getResources().getString(R.string.RefundGameQuantity)));
			tableHeadderRow.addView(createTextViewObject(getResources().getString(R.string.TrxHeaderPriceCaption)));
			tableHeadderRow.addView(createTextViewObject(getResources().getString(R.string.TrxHeaderTotalCaption)));
			// The header goes at index 0, which is why saveAddOnsToDataBase starts reading rows at
			// index 1.
			tableLayout.addView(tableHeadderRow, 0);


			for(int i=0; i<addOnsList.size(); i++){
				final Product product = addOnsList.get(i);
				TableRow tr = new TableRow(this);
				TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
				tableRowLayoutParams.setMargins(5, 2, 5, 0);
				tr.setLayoutParams(tableRowLayoutParams);
				TextView Item = new TextView(this);
				TextView qty = new TextView(this);
				qty.setMinWidth(150);					

				TextView price = new TextView(this);
				price.setMinWidth(100);
				TextView total = new TextView(this);
				total.setMinWidth(100);


				applyEffectsToTextView(Item);
				applyEffectsToTextView(qty);
				applyEffectsToTextView(price);
				applyEffectsToTextView(total);

				// The product id is kept as the row tag. saveAddOnsToDataBase reads it back
				// because the id has no visible cell.
				tr.setTag(product.getProductId());
				Item.setText(product.getProductName());
				qty.setText(product.getQuantity());
				price.setText(product.getProductPrice());
				total.setText(product.getTotal());
				tr.addView(Item);
				tr.addView(qty);
				tr.addView(price);
				tr.addView(total);

				tableLayout.addView(tr, i+1);
				// Each total must be float text. An exception ends the loop, and the catch below
				// discards it.
				if(bookingId == -1)
					totalAddOnsAmount += Float.parseFloat(product.getTotal());
			}


		}catch(Exception e){

		}
		// This runs outside the try, so if a row failed, the estimate still shows the sum of the
		// rows before it.
		if(bookingId == -1)
			((EditText) findViewById(R.id.estimateAmount)).setText(String.valueOf(totalAddOnsAmount));
		// Saving the table back keeps the local add-on store equal to what is shown, including
		// add-ons fetched from the server for a searched booking.
		saveAddOnsToDataBase();
	}

	/**
	 * Builds one bold header cell. On SDK 15 or lower, the text is black and a separate border
	 * drawable is used.
	 */
	private TextView createTextViewObject(String textToDisplay){
		TextView textViewField = new TextView(this);

		textViewField.setText(textToDisplay);
		textViewField.setGravity(Gravity.CENTER); 
		textViewField.setTypeface(null,Typeface.BOLD);
		if (android.os.Build.VERSION.SDK_INT <= 15) { 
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
	 * Styles a data cell like a header cell but without bold and with no vertical padding, on the
	 * same SDK 15 rule.
	 */
	private void applyEffectsToTextView(TextView textViewField){

		textViewField.setGravity(Gravity.CENTER); 
		if (android.os.Build.VERSION.SDK_INT <= 15) {
			textViewField.setTextColor(Color.BLACK);
			textViewField.setBackgroundResource(R.drawable.applybordertoviewforversionlessthan16);
		}
		else
			textViewField.setBackgroundResource(R.drawable.applybordertoview);
		textViewField.setPadding(10, 0, 10, 0);
		textViewField.setTextSize(17);
	}

	/**
	 * The local table is cleared and rewritten from the on-screen rows. Cells are read by position
	 * (name, quantity, price, total), which must match the order createAddonsTable adds them.
	 */
	private void saveAddOnsToDataBase(){
		
		AddOnsDataSource dataSource = new AddOnsDataSource(this);
		dataSource.open();
		dataSource.clearAddOnTable();
		TableLayout table = (TableLayout) findViewById(R.id.tableLayoutForBookingConfAddOns);
		for (int i = 1; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);					
			dataSource.saveAddOns(row.getTag().toString(), ((TextView) row.getChildAt(0)).getText()
					.toString(), ((TextView) row.getChildAt(1)).getText().toString(), ((TextView) row.getChildAt(2))
					.getText().toString(), ((TextView) row.getChildAt(3))
					.getText().toString());			
		}

		dataSource.close();
	}
	/**
	 * The book button is enabled only when it reads Update, so a Book label keeps whatever state
	 * the caller set.
	 */
	public void enableUpdateButton(){
		if(((Button) findViewById(R.id.bookReservation)).getText().toString().equals("Update"))
				((Button)findViewById(R.id.bookReservation)).setEnabled(true);
	}
	
	
	
	public void handleUpdateAttendeesResponse(SoapObject soapObject) {
		// The service's reply keeps its outcome as Key and Value in its first property. Value
		// carries the message shown when Key is not SUCCESS.
		SoapObject soapResult = (SoapObject) soapObject.getProperty(0);

		String key = soapResult.getProperty("Key").toString();
		String value =soapResult.getProperty("Value").toString();


		if(key.equals("SUCCESS")){	
			// Success sets the flags to saved with no pending changes, so handleReservation will
			// not resend the guests on a later booking.
			attendeeSavedFlag = 1;
			attendeeAlteredFlag = 0;
			attendeeInfoSetFlag = 0;
			
			try {
				// A confirmed reservation or an Update click gets an attendee-saved title.
				// Otherwise the booking was just made, so the title reports the booking together
				// with the saved guests.
				if(sharedPreference.getSharedPreferenceValue(58).equals("CONFIRMED")||((Button)findViewById(R.id.bookReservation)).getText().toString().equals("Update")){
					TalreroAlertDialog saveAttendeeSuccessAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this, getResources().getString(R.string.attendeeInfoSaveSuccessCaption), getResources().getString(R.string.bookingNumber) + bookingId + "\n" + getResources().getString(R.string.reservationCode) + confirmationCode + "\n" + getResources()
							.getString(R.string.attendeeInfoSaveSuccessMsg));
					saveAttendeeSuccessAlertDBox.show();
				}
				else{
					TalreroAlertDialog bookingSuccessAndAttendeeSavedAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this, getResources().getString(R.string.reservationSuccessCaption), getResources().getString(R.string.bookingNumber) + bookingId + "\n" + getResources().getString(R.string.reservationCode) + confirmationCode + "\n" + getResources()
							.getString(R.string.attendeeInfoSaveSuccessMsg));
					bookingSuccessAndAttendeeSavedAlertDBox.show();
				}
					
				// For a fetched reservation, the label returns to Book, and the button stays
				// enabled unless the status is CONFIRMED. Otherwise only the label is reset.
				if(Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53))){
					if(((Button)findViewById(R.id.bookReservation)).getText().toString().equals("Update"))
						((Button)findViewById(R.id.bookReservation)).setText(getResources().getString(R.string.book));
					if(sharedPreference.getSharedPreferenceValue(58).toString().equals("CONFIRMED"))
						((Button)findViewById(R.id.bookReservation)).setEnabled(false);
					else				
						((Button)findViewById(R.id.bookReservation)).setEnabled(true);
				}else{
					((Button)findViewById(R.id.bookReservation)).setText(getResources().getString(R.string.book));
					
				}
			} catch (Resources.NotFoundException e) {
				
			} catch (SavePreferencesException e) {
				
			}

		} else{
			// The failure alert still shows the booking number and code, and the Update button is
			// enabled again for a retry.
			TalreroAlertDialog bookingSuccessAndsaveAttendeeFailedAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this, 
					getResources().getString(R.string.attendeeInfoSaveFailedCaption),getResources().getString(R.string.bookingNumber) + bookingId + "\n" + getResources().getString(R.string.reservationCode) + confirmationCode + "\n" + getResources()
					.getString(R.string.attendeeInfoSaveFailedMsg) + " : " + value);
			bookingSuccessAndsaveAttendeeFailedAlertDBox.show();
			if(((Button)findViewById(R.id.bookReservation)).getText().toString().equals("Update"))
				((Button)findViewById(R.id.bookReservation)).setEnabled(true);
			
		}
	}
	
	/**
	 * Runs on SaveReservationGuestDetailsTask's background thread. It opens and closes its own
	 * data source for each call.
	 */
	public ArrayList<ReservationGuestDetails> getReservationGuestDetailsFromDB() {
		ReservationGuestDetailsDataSource guestDataStore = new ReservationGuestDetailsDataSource(BookingConfirmationActivity.this);
		guestDataStore.open();
		ArrayList<ReservationGuestDetails> guestDetails = guestDataStore.getReservationGuestDetails();
		guestDataStore.close();
		return guestDetails;
	}
	
	public void handleReservationAddOnDetails(SoapObject result) {
		ArrayList<Product> addOnsFetchedList= new ArrayList<Product>();

		for (int i = 0; i < result.getPropertyCount(); i++) {
			Product addOns = new Product();
			// Only entries with IsPackage set to N count as add-ons, and only their id and name
			// are copied. For example, a reply with the package and two extras yields two
			// products.
			if(((SoapObject) result.getProperty(i)).getProperty("IsPackage").toString().equals("N")){
				addOns.setProductId(Integer.parseInt(((SoapObject) result.getProperty(i)).getProperty("ProductID").toString()));
				addOns.setProductName(((SoapObject) result.getProperty(i)).getProperty("ProductName").toString());
				addOnsFetchedList.add(addOns);
			}

		}
		// An empty result hides the table and shows the no-add-on message, the same way onCreate
		// does for an empty local table.
		if(addOnsFetchedList.isEmpty()) {
			TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayoutForBookingConfAddOns);
			TextView addOnsLabel = (TextView) findViewById(R.id.labelAddOns);				
			addOnsLabel.setText(getResources().getString(R.string.noAddOnSelectedMessage));
			tableLayout.setVisibility(View.GONE);
		}else {
			createAddonsTable(addOnsFetchedList); 
		}
	}



	public void handleReservationDetails(SoapObject result) {

		// The fetched flag is set before anything else, so button logic triggered during this load
		// already treats the reservation as from the server.
		setReservationFetchedFlag();
		attendeeSavedFlag = 1;
		attendeeAlteredFlag = 0;
		attendeeInfoSetFlag = 0;			
		// The reservation is the first property of the reply. getReservationObject converts each
		// field to a string or null.
		SoapObject reservationInfoSoapObject = (SoapObject) result.getProperty(0);
		Reservation reservationInfo = getReservationObject(reservationInfoSoapObject);	

		// A confirmed or cancelled booking can no longer be booked, cancelled or paid, so only
		// email and new reservation stay enabled.
		if (reservationInfo.getStatus().equals("CONFIRMED") || reservationInfo.getStatus().equals("CANCELLED")){
			 bookingConfScreenButtonStatus(false, false, false, true, true, false);                            
			((Button) findViewById(R.id.payReservationAmount)).setEnabled(false);
		}

		// Values are saved first and then loaded back, because loadBookingInfo reads only from
		// preferences.
		saveReservationInfoToSharedPreferences(reservationInfo);
		try {			
			loadBookingInfo();
		} catch (SavePreferencesException e) {
			
		}		

	}


	/** Enables or disables the screen's action buttons **/
	private void bookingConfScreenButtonStatus(Boolean backBtnStatus,Boolean cancelBtnStatus,Boolean bookBtnStatus,Boolean emailBtnStatus,Boolean newBtnStatus,Boolean payBtnStatus ) {

		// The argument order is back, cancel, book, email, new, pay. For example, (true, true,
		// true, false, true, false) leaves only email and pay off.
		Button backButton = (Button)findViewById(R.id.goBackFromBookingConf);
		backButton.setEnabled(backBtnStatus);

		Button cancelButton = (Button)findViewById(R.id.clearReservationDetails);
		cancelButton.setEnabled(cancelBtnStatus);
		Button bookButton = (Button)findViewById(R.id.bookReservation);
		bookButton.setEnabled(bookBtnStatus);
		Button emailButton = (Button)findViewById(R.id.emailReservationDetails);
		emailButton.setEnabled(emailBtnStatus);
		Button newButton = (Button)findViewById(R.id.goToMakeReservationFromBookingConf);
		newButton.setEnabled(newBtnStatus);
		Button payButton = (Button)findViewById(R.id.payReservationAmount);
		payButton.setEnabled(payBtnStatus);		


			}

	public  void handleSendReservationEmailResponse(SoapObject result){
		// The buttons disabled by the task's onPreExecute come back before the reply is read,
		// whatever the outcome.
		enableButtonWhenEmailSentOrError();
		SoapObject soapResult = (SoapObject) result.getProperty(0);

		String key = soapResult.getProperty("Key").toString();
		String value =soapResult.getProperty("Value").toString();
		
		if(key.equals("SUCCESS")){
			TalreroAlertDialog emailSendSuccessfullyAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this, getResources().getString(R.string.emailSentSuccessfullyCaption), getResources().getString(R.string.emailSentSuccessfullyMsg));
			emailSendSuccessfullyAlertDBox.show();

		} else{
			TalreroAlertDialog paymentFailedAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this, getResources().getString(R.string.emailSendingFailedCaption),value);
			paymentFailedAlertDBox.show();		
		}

	}

	private void enableButtonWhenEmailSentOrError() {
		try {
			// Fetched and BOOKED enables everything. Fetched with another status enables only
			// email, new and an Update button. Not fetched and BOOKED enables cancel, email, new
			// and pay. Not fetched and CONFIRMED enables email and new. Any other status leaves
			// the buttons as onPreExecute set them.
			if(Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53))){
				if(sharedPreference.getSharedPreferenceValue(58).toString().equals("BOOKED"))
					bookingConfScreenButtonStatus(true, true, true, true, true, true);
				else{
					bookingConfScreenButtonStatus(false, false, false, true, true, false);
					enableUpdateButton();
				}
			}
			else {
				if(sharedPreference.getSharedPreferenceValue(58).toString().equals("BOOKED")){
					bookingConfScreenButtonStatus(false, true, false, true, true, true);
					enableUpdateButton();
					
				}
				else if(sharedPreference.getSharedPreferenceValue(58).toString().equals("CONFIRMED")){
					bookingConfScreenButtonStatus(false, false, false, true, true, false);
					enableUpdateButton();
				}
			}
		} catch (SavePreferencesException e) {
			
		}		
	}

	public  void handleReservationPaymentResponse(SoapObject result){
		SoapObject soapResult = (SoapObject) result.getProperty(0);

		String key = soapResult.getProperty("Key").toString();
		String value =soapResult.getProperty("Value").toString();

		// Success stores CONFIRMED in key 58. Button handling elsewhere then treats the booking as
		// paid, for example by disabling book after a guest update.
		if(key.equals("SUCCESS")){

			try {
				sharedPreference.saveSharedPrefProperty(58,"CONFIRMED");
			} catch (SavePreferencesException e) {
				
			}
			TalreroAlertDialog paymentDoneSuccessfullyAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this, getResources().getString(R.string.paymentSuccessfulCaption), getResources().getString(R.string.paymentSuccessfulMsg));
			paymentDoneSuccessfullyAlertDBox.show();
			((EditText) findViewById(R.id.paidAmountValue)).setText(((EditText) findViewById(R.id.payEntryField)).getText().toString());
			((EditText) findViewById(R.id.payEntryField)).setText("");
			((EditText) findViewById(R.id.payEntryField)).setEnabled(false);
			
			// After payment only email and new remain. The exception is an Update label, which
			// keeps book enabled so pending guest changes can still be saved.
			if(((Button)findViewById(R.id.bookReservation)).getText().toString().equals("Update"))
				bookingConfScreenButtonStatus(false, false, true, true, true, false);
			else
				bookingConfScreenButtonStatus(false, false, false, true, true, false);

		} else{
			TalreroAlertDialog paymentFailedAlertDBox = new TalreroAlertDialog(BookingConfirmationActivity.this, getResources().getString(R.string.paymentFailedCaption),value);
			paymentFailedAlertDBox.show();		
		}

	}	

	public  void handleCancelReservation(SoapObject result){

		// The outcome is read from Key and Value in the reply's first property. On failure, Value
		// is shown as the alert message.
		SoapObject soapResult = (SoapObject) result.getProperty(0);
		String key = soapResult.getProperty("Key").toString();
		String value =soapResult.getProperty("Value").toString();		

		if(key.equals("SUCCESS")){

			AlertDialog.Builder cancelSuccessAlertDBox = new AlertDialog.Builder(BookingConfirmationActivity.this);
			cancelSuccessAlertDBox.setTitle(getResources().getString(R.string.cancelReservationSuccessCaption));
			cancelSuccessAlertDBox.setMessage(getResources().getString(R.string.cancelReservationSuccessMsg));
			cancelSuccessAlertDBox.setPositiveButton("OK",
					new DialogInterface.OnClickListener(){	
				// Local state is cleared only after the user dismisses the success dialog, then
				// the reservation form opens.
				public void onClick(DialogInterface dialog, int which) {
					clearAllPreferences();
					clearReservationDB();
					goToMakeReservation();	
				}});

			cancelSuccessAlertDBox.show();

		} else{
			TalreroAlertDialog cancelFailedAlertDialogue = new TalreroAlertDialog(BookingConfirmationActivity.this, getResources().getString(R.string.cancelReservationFailedCaption),value);
			cancelFailedAlertDialogue.show();		
		}

	}	


	public void handleReservation(SoapObject soapObject) {
		if(soapObject != null){
			// The outcome sits two levels down, in the first property of the first property.
			// bookingid, reservationcode, estamt and advanceAmount are read from the top level.
			SoapObject soapResult = (SoapObject) ((SoapObject) soapObject.getProperty(0)).getProperty(0);

			String key = soapResult.getProperty("Key").toString();
			String value =soapResult.getProperty("Value").toString();

			if(key.equals("SUCCESS")){ 
				
				try {
					// BOOKED in key 58 drives later button choices in
					// enableButtonWhenEmailSentOrError.
					sharedPreference.saveSharedPrefProperty(58, "BOOKED");
				} catch (SavePreferencesException e) {
					
				}
				bookingId = Integer.parseInt(soapObject.getProperty("bookingid").toString());
				confirmationCode = soapObject.getProperty("reservationcode").toString();

				// If guests were entered before booking, they are saved now with bookingDoneNow
				// true, and that task's alert replaces the plain success alert below.
				if(attendeeInfoSetFlag == 1){
					String ipAddress = null;
					String portNumber = null;
					try {
						ipAddress = sharedPreference.getSharedPreferenceValue(2);
						portNumber = sharedPreference.getSharedPreferenceValue(33);
					} catch (SavePreferencesException e) {
						
					}
					Boolean displayBookingInfo = true;
					SaveReservationGuestDetailsTask reservationGuestDetailsTask = new SaveReservationGuestDetailsTask();
					reservationGuestDetailsTask.execute(String.valueOf(bookingId), String.valueOf(displayBookingInfo));
				}else{
					new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.reservationSuccessCaption), (getResources().getString(R.string.bookingNumber)+ bookingId + "\n"+getResources().getString(R.string.reservationCode) + confirmationCode)).show();
				}
				
				

				EditText confirmationCodeBox = (EditText) findViewById(R.id.confirmationCodeInBookinConf);
				confirmationCodeBox.setText(String.valueOf(confirmationCode));			
				
				
				((EditText) findViewById(R.id.estimateAmount)).setText(soapObject.getProperty("estamt").toString());
				((EditText) findViewById(R.id.MinAdvanceAmountValue)).setText(soapObject.getProperty("advanceAmount").toString());
				
								
				((EditText) findViewById(R.id.paidAmountValue)).setText("0");					
				((EditText) findViewById(R.id.payEntryField)).setEnabled(true);

				try {
					// A fetched reservation gets every button back. A new booking leaves back and
					// book off and enables cancel, email, new and pay.
					if(Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53))){
						bookingConfScreenButtonStatus(true, true, true, true, true, true);
					}
					else{
						bookingConfScreenButtonStatus(false, true, false, true, true, true);						
					}
				} catch (SavePreferencesException e) {
					
				}
						

			} else{
				// After a refusal, a new reservation gets every button except email and pay. The
				// book button is enabled in both cases so the user can submit again.
				new TalreroAlertDialog(BookingConfirmationActivity.this,getResources().getString(R.string.reservationFailedCaption),value).show();
				try {
					if(!Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53)))
						bookingConfScreenButtonStatus(true, true, true, false, true, false);
				} catch (SavePreferencesException e) {
				}
				((Button)findViewById(R.id.bookReservation)).setEnabled(true);				
			}
		}

	}

	private Reservation getReservationObject(SoapObject reservationInfoObject) {

		Reservation reservation = new Reservation();

		// Each field is read in its own try, so a missing property leaves only that field unset.
		// The text anyType{} is what an empty element yields, and it is stored as null.
		try{
			if(reservationInfoObject.getProperty("BookingId").toString().equals("anyType{}"))
				reservation.setBookingId(null);
			else
				reservation.setBookingId(reservationInfoObject.getProperty("BookingId").toString());

		}catch(Exception e){

		}
		try{
			if(reservationInfoObject.getProperty("bookingName").toString().equals("anyType{}"))
				reservation.setBookingName(null);
			else
				reservation.setBookingName(reservationInfoObject.getProperty("bookingName").toString());

		}catch(Exception e){

		}
		try{
			if(reservationInfoObject.getProperty("CustomerFieldList").toString().equals("anyType{}"))
				reservation.setCustomerName(null);
			else
				reservation.setCustomerName(reservationInfoObject.getProperty("CustomerFieldList").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("timeFrom").toString().equals("anyType{}"))
				reservation.setFromDateTime(null);
			else
				reservation.setFromDateTime(reservationInfoObject.getProperty("timeFrom").toString());


		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("timeTo").toString().equals("anyType{}"))
				reservation.setToDateTime(null);
			else
				reservation.setToDateTime(reservationInfoObject.getProperty("timeTo").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("Quantity").toString().equals("anyType{}"))
				reservation.setQuantity(null);
			else
				reservation.setQuantity(reservationInfoObject.getProperty("Quantity").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("contactNO").toString().equals("anyType{}"))
				reservation.setContactNo(null);
			else
				reservation.setContactNo(reservationInfoObject.getProperty("contactNO").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("Email").toString().equals("anyType{}"))
				reservation.setEmail(null);
			else

				reservation.setEmail(reservationInfoObject.getProperty("Email").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("ReservationCode").toString().equals("anyType{}"))
				reservation.setReservationCode(null);
			else
				reservation.setReservationCode(reservationInfoObject.getProperty("ReservationCode").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("packageID").toString().equals("anyType{}"))
				reservation.setPackageId(null);
			else
				reservation.setPackageId(reservationInfoObject.getProperty("packageID").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("packageName").toString().equals("anyType{}"))
				reservation.setPackageName(null);
			else
				reservation.setPackageName(reservationInfoObject.getProperty("packageName").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("Remarks").toString().equals("anyType{}"))
				reservation.setRemarks(null);
			else
				reservation.setRemarks(reservationInfoObject.getProperty("Remarks").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("alternateContactNo").toString().equals("anyType{}"))
				reservation.setAltContactNumber(null);
			else
				reservation.setAltContactNumber(reservationInfoObject.getProperty("alternateContactNo").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("CustomerID").toString().equals("anyType{}"))
				reservation.setCustomerId(null);
			else
				reservation.setCustomerId(reservationInfoObject.getProperty("CustomerID").toString());

		}catch(Exception e){

		}
		try{

			if(reservationInfoObject.getProperty("Status").toString().equals("anyType{}"))
				reservation.setStatus(null);
			else
				reservation.setStatus(reservationInfoObject.getProperty("Status").toString());

		}catch(Exception e){

		}
		// A BOOKED reservation has no amounts yet, so paid, estimate and minimum advance are set
		// to null. For other statuses, trxnetAmount becomes the estimate and advanceAmount the
		// minimum advance.
		if(reservation.getStatus().toString().equals("BOOKED")){
			reservation.setAdvancePaid(null);
			reservation.setEstimatedAmount(null);
			reservation.setMinAdvanceAmount(null);
		}
		else{
			try{

				if(reservationInfoObject.getProperty("advancePaid").toString().equals("anyType{}"))
					reservation.setAdvancePaid(null);
				else
					reservation.setAdvancePaid(reservationInfoObject.getProperty("advancePaid").toString());

			}catch(Exception e){

			}
			try{

				if(reservationInfoObject.getProperty("trxnetAmount").toString().equals("anyType{}"))
					reservation.setEstimatedAmount(null);
				else
					reservation.setEstimatedAmount(reservationInfoObject.getProperty("trxnetAmount").toString());

			}catch(Exception e){

			}
			try{

				if(reservationInfoObject.getProperty("advanceAmount").toString().equals("anyType{}"))
					reservation.setMinAdvanceAmount(null);
				else
					reservation.setMinAdvanceAmount(reservationInfoObject.getProperty("advanceAmount").toString());

			}catch(Exception e){

			}
		}

		return reservation;

	}

	public void saveReservationInfoToSharedPreferences(Reservation reservationInfo) {
		String fromDateString = null,fromTimeString = null,toTimeString = null;
		String reservationInfoString="";
		int spinnerIndexSelected =0;
		ReservationPackage selectedPackage = null;
		// A fresh handler replaces the field, and every later use of sharedPreference goes through
		// this new instance.
		sharedPreference = new PreferencesHandler(getApplicationContext());

		try{
			SimpleDateFormat sdfInput = new SimpleDateFormat("dd-MMM-yyyy");
			SimpleDateFormat sdfInput1 = new SimpleDateFormat("MM/dd/yyyy");
			SimpleDateFormat sdfInput2 = new SimpleDateFormat("kk:mm:ss");		
			
			String fromDateTime = reservationInfo.getFromDateTime();
			 // The server sends date and time separated by a space. For example, 03/05/2015
			 // 14:30:00 becomes 05-Mar-2015 and 14:30. Hours and minutes are not zero-padded, so
			 // 09:05 becomes 9:5.
			 String[] splitDate = fromDateTime.split(" ");			
			Date fromDate = sdfInput1.parse(splitDate[0]);
			Date fromTime = sdfInput2.parse(splitDate[1]);
			 fromDateString = sdfInput.format(fromDate);
			 fromTimeString = fromTime.getHours()+":"+fromTime.getMinutes();      
			String toDateTime = reservationInfo.getToDateTime();
			// Only the time part of the end value is kept, because the form has a single date
			// field.
			Date toTime = sdfInput2.parse(toDateTime.split(" ")[1]);
			 toTimeString = toTime.getHours()+":"+toTime.getMinutes();

		} catch(ParseException e){			
			
		}		
		try{		

			sharedPreference.saveSharedPrefProperty(36, reservationInfo.getPackageId());
			// Key 54 gets a comma-joined summary of package, date, start, end and quantity, for
			// example 12,05-Mar-2015,14:30,16:0,4.
			reservationInfoString +=reservationInfo.getPackageId()+",";
			sharedPreference.saveSharedPrefProperty(37, fromDateString);
			reservationInfoString += fromDateString+",";
			sharedPreference.saveSharedPrefProperty(38, fromTimeString);
			reservationInfoString +=fromTimeString+",";
			sharedPreference.saveSharedPrefProperty(39, toTimeString);
			reservationInfoString += toTimeString+",";
			sharedPreference.saveSharedPrefProperty(40, reservationInfo.getQuantity());
			reservationInfoString += reservationInfo.getQuantity();
			sharedPreference.saveSharedPrefProperty(41, reservationInfo.getBookingName());
			sharedPreference.saveSharedPrefProperty(42, reservationInfo.getCustomerName());
			sharedPreference.saveSharedPrefProperty(43, reservationInfo.getEmail());
			sharedPreference.saveSharedPrefProperty(44, reservationInfo.getContactNo());
			sharedPreference.saveSharedPrefProperty(45, reservationInfo.getAltContactNumber());
			sharedPreference.saveSharedPrefProperty(46, reservationInfo.getRemarks());
			sharedPreference.saveSharedPrefProperty(52, reservationInfo.getCustomerId());
			sharedPreference.saveSharedPrefProperty(54, reservationInfoString);
			sharedPreference.saveSharedPrefProperty(55,reservationInfo.getAdvancePaid());
			sharedPreference.saveSharedPrefProperty(56,reservationInfo.getEstimatedAmount());
			sharedPreference.saveSharedPrefProperty(57,reservationInfo.getMinAdvanceAmount());
			sharedPreference.saveSharedPrefProperty(58,reservationInfo.getStatus());
			

			// The spinner index comes from matching the package id in packageList. If the list has
			// not arrived or nothing matches, the index stays 0 and key 49 is not written.
			if(packageList != null && !packageList.isEmpty()){
				for(int i=0; i<packageList.size();i++){
					if(Integer.parseInt(packageList.get(i).getPackageId()) == Integer.parseInt(reservationInfo.getPackageId()) ){
						spinnerIndexSelected= i;
						selectedPackage= packageList.get(i);
						break;
					}

				}

			}
			sharedPreference.saveSharedPrefProperty(47, String.valueOf(spinnerIndexSelected));
			if(selectedPackage != null)
				sharedPreference.saveSharedPrefProperty(49, selectedPackage.getPackageName().toString());
		} catch(SavePreferencesException e){			
			
		}	
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.booking_confirmation, menu);
		return true;
	}

	/**
	 * Parses both times as HH:mm and returns the difference in minutes, or 0 if either fails to
	 * parse. An end before the start gives a negative value: 23:00 to 01:00 yields -1320.
	 */
	long getTimeDiffInMins(String startTime, String endTime){
		Date date1 = null;
		Date date2 = null;
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		try {			

			date1 = df.parse(startTime);
			date2 = df.parse(endTime);           

		} catch(Exception e){
			return 0;
		}

		long diff = date2.getTime() - date1.getTime();    	    
		long minutes = diff / (1000*60);
		return minutes;

	}


	/**
	 * The adapter is set first, then the index stored in key 47 is applied. A selection made
	 * earlier by loadBookingInfo, before any adapter existed, therefore takes effect now.
	 */
	public void handlePackageList(ArrayList<ReservationPackage> packageList) {

		ArrayAdapter<ReservationPackage> adapter = new ArrayAdapter<ReservationPackage>(this,android.R.layout.simple_spinner_item, packageList);
		packageNameSpinner.setAdapter(adapter);		
		try {
			if(!sharedPreference.getSharedPreferenceValue(47).equals("")){
				packageNameSpinner.setSelection(Integer.parseInt(sharedPreference.getSharedPreferenceValue(47)));
				
			}
				
		} catch(Exception e){
		}
	}
	/**
	 * Back shows an alert and does not call super, so the hardware back key never leaves this
	 * screen.
	 */
	@Override
	public void onBackPressed() {
	
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(BookingConfirmationActivity.this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE){
			if (resultCode == RESULT_OK) {	
				// The altered and saved flags always take the guest screen's values. The info-set
				// flag only moves to 1 here and is never cleared by this method.
				attendeeAlteredFlag = data.getExtras().getInt("attendeeAlteredFlag");
				attendeeSavedFlag = data.getExtras().getInt("attendeeSavedFlag");
				if(data.getExtras().getInt("attendeeInfoSetFlag")==1 ){					
					attendeeInfoSetFlag =1;
					try {						
						// If the reservation is confirmed, fetched, or already has its book button
						// disabled, the guests can no longer ride along with a booking. The button
						// becomes Update so they can be saved on their own.
						if(sharedPreference.getSharedPreferenceValue(58).equals("CONFIRMED") || !((Button)findViewById(R.id.bookReservation)).isEnabled()||(Boolean.parseBoolean(sharedPreference.getSharedPreferenceValue(53)))){
							((Button)findViewById(R.id.bookReservation)).setText("Update");
							((Button)findViewById(R.id.bookReservation)).setEnabled(true);
						}
					} catch (SavePreferencesException e) {
					}
				}
			}
		
		}
	}

}
