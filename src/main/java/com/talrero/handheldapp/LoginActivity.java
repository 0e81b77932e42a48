/*
 * Drives the login screen: a card number arrives from the card reader, an NFC tag or a barcode
 * scan, and the OK button hands login id, password, card number and MAC id to the
 * UserValidityChecker background task. That task builds the User and, for POS machines with a
 * valid login, fetches display groups, products, waivers, printer setup, payment modes,
 * facilities, screen savers and terms data, caching each as a string under a numbered
 * shared-preference key, then passes a status string to handleLoginValidation on the UI thread.
 * handleLoginValidation releases the readers and routes by usage type: to the shift, card or
 * reservation screen, or, for game machines, to a GetMachineList task whose result reaches
 * handleListGenServerCall, which opens a landing, transaction lookup or game screen. Reader state
 * is shared by the lifecycle callbacks: readers start in onCreate, onResume and the clear button,
 * stop in onPause or after a read, and are released once, guarded by the two released flags.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talrero.parafaithhlibrary.adyenLookup.AdyenManufacturerLookup;
import com.talrero.parafaithhlibrary.adyenLookup.AdyenManufacturerLookupParams;
import com.talrero.parafaithhlibrary.adyenLookup.AdyenPaymentConfigurationLookup;
import com.talrero.parafaithhlibrary.adyenLookup.AdyenPaymentConfigurationLookupParams;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.barcode.PDABarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.facility.FacilityList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.posPrinterLookup.PosPrinterLookup;
import com.talrero.parafaithhlibrary.posPrinterLookup.PosPrinterLookupParams;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinter.PosPrinterDTOList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinter.PosPrinterParams;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules.PosPrintOverrideRulesList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules.PosPrinterOverrideRuleParams;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionsList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionsParams;
import com.talrero.parafaithhlibrary.printerLookups.PrinterLookup;
import com.talrero.parafaithhlibrary.printerLookups.PrinterLookupParams;
import com.talrero.parafaithhlibrary.printerSetup.PrinterSetup;
import com.talrero.parafaithhlibrary.printerSetup.PrinterSetupParams;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductsFilterParams;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupList;
import com.talrero.parafaithhlibrary.screensaver.ScreenSaverList;
import com.talrero.parafaithhlibrary.user.User;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUser;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKey;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKeyParams;
import com.talrero.parafaithhlibrary.waiver.FetchSecondsSinceEpoch;
import com.talrero.parafaithhlibrary.waiver.SourceTypeLookUp;
import com.talrero.parafaithhlibrary.waiver.SourceTypeParam;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTOList;
import com.talrero.parafaithhlibrary.waiver.WaiverSetParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * Provides UI for the login screen and facilitates validation of login.
 * Provides a platform for usage type configuration (POS, EZPlay Game, Reservation) based on redemption type
 */
public class LoginActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

	public static String INTENT_EXTRA = "LoginActivity";
	private PreferencesHandler prefHandler;
	private DeviceEnvironment devEnvironment;
	private CardReader cardReader;
	private BarcodeReader barcodeReader;
	private User loggedInUser;
	private Toast cardProgressToast;
	/**
	 * 15 * 60 * 1000 = 900000 milliseconds, i.e. 15 minutes; used whenever preference key 189 is
	 * empty or cannot be parsed as an integer.
	 */
	public final static int DEFAULT_SCHEDULE_CHECK_INTERVEL = 15 * 60 * 1000;
	/**
	 * Held in milliseconds: onCreate reads key 189 as seconds and multiplies by 1000, so "300"
	 * gives 300000; the int multiplication wraps for values above 2147483 seconds.
	 */
	private int m_productRefreshInterval;
	/**
	 * Filled by the background login task only when the fetched products carry waiver set ids and
	 * key 191 is non-empty; otherwise it keeps its previous value, null on a fresh activity.
	 */
	SourceTypeLookUp sourceTypeLook;
	/**
	 * Assigned and filled in the background login task under the same conditions as
	 * sourceTypeLook; its entries are then attached to the product list before that list is cached
	 * under key 164.
	 */
	WaiverSetDTOList waiverSetDTOList;
	/** boolean indicator on whether card reader is released. */
	boolean cardReaderReleased;
	/** boolean indicator on whether barcode reader is released. */
	boolean barcodeReaderReleased;
	PrinterSetup printerSetup;

	/**
	 * Sets up the screen and both readers. Each reader is created in its own try block, so a card
	 * reader failure shows an alert but still lets the barcode reader start, while the outer catch
	 * covers a failure constructing DeviceEnvironment, after which neither reader is created and
	 * later null checks skip them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Sets the standard Java networking property that turns off persistent HTTP connections
		// for URL connections opened later in this process, which includes every server call made
		// from this screen.
		System.setProperty("http.keepAlive", "false");
		// The application context, not the activity, is passed to the preference and
		// device-environment helpers created below.
		Context context = this.getApplicationContext();
			setContentView(R.layout.loginscreen);
		prefHandler = new PreferencesHandler(context);
		try{
			devEnvironment = new DeviceEnvironment(context);
			try{
				// Key 189 holds the interval in seconds as text: "" selects the default, "60"
				// becomes 60000 ms, and non-numeric text makes parseInt throw, which the catch
				// below also maps to the default.
				String m_productRefreshIntervalAsString = prefHandler.getSharedPreferenceValue(189);
				if(m_productRefreshIntervalAsString.compareTo("") != 0)
					m_productRefreshInterval = Integer.parseInt(m_productRefreshIntervalAsString)*1000;
				else
					m_productRefreshInterval = DEFAULT_SCHEDULE_CHECK_INTERVEL;	
			}
			catch(Exception ex){
				m_productRefreshInterval = DEFAULT_SCHEDULE_CHECK_INTERVEL;	
			}
			try{
				// The factory decides the concrete reader type; getReaderInstance is assumed
				// non-null here, and a null would throw inside this try and surface as the card
				// reader startup alert.
				CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
		        cardReader = cardReaderFactory.getReaderInstance();
		        // setupIntent must run before onResume, because enableForegroundDispatch reads the
		        // static adapter, pending intent and filters it fills; the lifecycle guarantees
		        // onCreate precedes onResume.
		        if (this.devEnvironment.isCardReaderHFNFC()) {
		        	setupIntent();
		        }
		        // Readers for which isCardReaderAdyen is true are never started from this screen;
		        // onResume and the clear button repeat the same exclusion.
		        if (!devEnvironment.isCardReaderAdyen()) {
		        	cardReader.startCardSearch();
		        }
			}
			catch(Exception ex){
				// Concatenating with "" turns a null exception message into the text "null"
				// instead of passing null to the dialog.
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.CardReaderStartupCaption), ""+ex.getMessage());
	            cardReaderValidationDBox.show(); 
			}
			try{
		        BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
		        barcodeReader = barcodeReaderFactory.getReaderInstance();
		        // The factory may return null, which is checked here; TC70X and Adyen-type barcode
		        // readers are left stopped at creation, and non-broadcast readers are otherwise
		        // started by the scanner key in onKeyUp.
		        if (barcodeReader != null && !devEnvironment.isBarcodeReaderTC70X() && !devEnvironment.isAdyenBarcodeReader()) {
		        	barcodeReader.startBarcodeReader();
		        }
			}
			catch(Exception ex){
				TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.barcodeReaderSetupFailedCaption), 
						getResources().getString(R.string.barcodeReaderSetupFailedMessage)+ex.getMessage());
                barcodeReaderFailedAlert.show();
			}
	     }
	    catch(Exception ex){
	    	// Reached only when DeviceEnvironment construction throws, since the inner blocks
	    	// catch their own failures; devEnvironment then stays null.
	    	TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.screenLoadFailedCaption), ""+ex.getMessage());
            screenLoadFailedAlert.show();
	    }
    }
	
	/**
     * Updates the card entry field with the card number read from the card reader
     * 
     * @param cardNumber card number read
     */
    public void handleCardNumber(String cardNumber){
		// The number is accepted only when its length matches the reader's expected length;
		// resolveIntent always passes exactly 8 characters, so NFC reads succeed only when
		// getCardNumberLength returns 8.
		if (cardNumber.length() == cardReader.getCardNumberLength()) {
	        try{
	    		playButtonSound();
	        	// Both readers are stopped once a valid number is captured so a second read cannot
	        	// overwrite the field; for PDA broadcast barcode readers this also nulls
	        	// barcodeReader, which handleLoginScreenClear later recreates.
	        	stopReaders();
	        	EditText textBoxOnScreen = (EditText) findViewById(R.id.cardNumberEntryFieldInLogin);
	        	textBoxOnScreen.setText(cardNumber);
	        }
	        catch(Exception ex){
	            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.CardReadStopCardThreadCaption), ex.getMessage());
	            cardReaderValidationDBox.show();
	        }
		}
		else {
			TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.CardReadInvalidLength)+" "+cardNumber);
            cardReaderValidationDBox.show();
		}
    }
	
	/**
     * Shows the messages to be shown while reading card
     */
    public void handleCardSearchProgress(String message, Integer criticality){
		// Criticality 0 shows a short centred toast, 1 shows an alert, and any other value is
		// ignored; an Integer null would fail when unboxed for this comparison.
		if (criticality == 0) {
	        // Cancelling the previous toast keeps rapid progress messages from queueing up one
	        // after another.
	        if (null != cardProgressToast)
	            cardProgressToast.cancel();

			cardProgressToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
			cardProgressToast.show();
		}
		else if (criticality == 1) {
			TalreroAlertDialog cardSearchProgressAlert = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.cardreadFailedCaption), ""+message);
            cardSearchProgressAlert.show();
		}
    }
	
	/**
     * Kicks-off the login validation
     * 
     * @param currentView the current view
     */
	@SuppressLint("InlinedApi")
	public void handleLoginScreenOK(View currentView){
		// Collects the three fields as entered; an empty card number or empty credentials are not
		// checked here and are passed on as empty strings.
		playButtonSound();
        EditText textBoxOnScreen = (EditText) findViewById(R.id.loginEntryField);
        String loginId = textBoxOnScreen.getText().toString();
        textBoxOnScreen = (EditText) findViewById(R.id.passwordEntryField);
        String passWord = textBoxOnScreen.getText().toString();
        textBoxOnScreen = (EditText) findViewById(R.id.cardNumberEntryFieldInLogin);
        String cardNumber = textBoxOnScreen.getText().toString();
        
        // The keyboard is hidden explicitly only on API level 27 (O_MR1) and below.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1){
			Utilities.hideKeyboard(LoginActivity.this);
        }
        
        try {
			// A new task instance is created per press because an AsyncTask can be executed only
			// once; the four arguments must stay in this order, as doInBackground reads them as
			// param[0] to param[3].
			UserValidityChecker userValidityChecker = new UserValidityChecker();

	    	// Below API 11 the plain execute is used; from API 11 the thread-pool executor lets
	    	// this task run alongside other AsyncTasks instead of waiting on the default serial
	    	// executor.
	    	if (Build.VERSION.SDK_INT < 11){
	    		userValidityChecker.execute(loginId, passWord, cardNumber, devEnvironment.getMacId());
	    	}
			else{
				userValidityChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginId, passWord, cardNumber, devEnvironment.getMacId());
			}
        }
        catch(Exception Ex){
            // Covers failures while starting the task, such as devEnvironment being null after a
            // failed onCreate.
            TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.UserIdPasswordCaption), getResources().getString(R.string.FailedValidationMsg)+Ex.getMessage());
            loginValidationDBox.show();
        }
    }
	
	/** Used to handle NFC intent */
	private static PendingIntent mPendingIntent;
	/** Used to compare the intent for use with NFC */
	private static IntentFilter[] mFilters;
	/**
	 * Null when the device has no NFC hardware, which is why enableForegroundDispatch and onPause
	 * check it before use.
	 */
	private static NfcAdapter mAdapter;
	
	/** Sets up the necessary steps for NFC card reading */
    @SuppressLint("NewApi")
	@TargetApi(9)
    public void setupIntent() {
		// The pending intent relaunches this same activity with SINGLE_TOP, so while it is in
		// front a scanned tag is delivered to onNewIntent of the existing instance rather than
		// creating a new one.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    	// Only plain tag-discovered events are filtered; resolveIntent ignores any other action.
    	IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
    	mFilters = new IntentFilter[] { techFilter };
	}

    /** Resume invoked when the activity is loaded or brought back from being minimized */
	@Override
	public void onResume() {
	    // Restarts a card search that onPause or a successful read stopped; because
	    // enableForegroundDispatch sits in the same try, an exception from startCardSearch also
	    // leaves NFC dispatch disabled for this resume.
	    try {
			if (cardReader != null && !cardReader.getCardReaderStatus() && !devEnvironment.isCardReaderAdyen())
				cardReader.startCardSearch();
			enableForegroundDispatch();
		} 
	    catch (CardReader.InvalidCardReaderRequestException e) {
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.cardReaderErrorGoHome)+e.getMessage());
            cardReaderResultDBox.show();
		}
	    try{
	    	// Only PDA broadcast barcode readers are restarted here, matching onPause, which stops
	    	// only that type; a reader nulled by stopReaders is skipped until the clear button
	    	// recreates it.
	    	if ((barcodeReader != null) && devEnvironment.isBarcodeReaderPDABroadcast() && !barcodeReader.getBarcodeReaderStatus() && !devEnvironment.isAdyenBarcodeReader()) {
	    		barcodeReader.startBarcodeReader();
	    	}
	    }
	    catch(BarcodeReader.BarcodeReaderException ex){
	    	TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(LoginActivity.this, getString(R.string.barcodeReaderStartCaption), ""+ex.getMessage());
            startReaderFailedAlert.show();
	    }
	    // super.onResume is called after the readers are started, so a reader alert is shown
	    // before the base class resumes.
	    super.onResume();
	}

	/** Method used to enable foreground dispatch for NFC cards */
	private void enableForegroundDispatch() {
		// Dispatch is enabled only for HF NFC card readers with an adapter present; the null tech
		// list means the intent filter alone decides which tags are delivered.
		if(this.devEnvironment.isCardReaderHFNFC() && mAdapter != null) {
			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
		}
	}

	/** OnPause for the activity */
	@Override
	public void onPause() {		
	    try{
	    	// This blocks the UI thread for 500 ms before the card search is stopped. An
	    	// exception from stopping the card search is caught and ignored.
	    	Thread.sleep(500);
		    if (cardReader != null && cardReader.getCardReaderStatus())
			    	cardReader.stopCardSearch();
	    }
	    catch(Exception Ex){
	    }
	    // super.onPause is called between stopping the card search and releasing NFC and barcode
	    // resources, so the foreground dispatch is still disabled within this pause callback.
	    super.onPause();
	    try{
		    // Undoes what onResume enabled: NFC dispatch for HF NFC devices and the PDA broadcast
		    // barcode reader; any exception is swallowed so the pause finishes without an alert.
		    if (this.devEnvironment.isCardReaderHFNFC() && mAdapter != null) {
				mAdapter.disableForegroundDispatch(this);
			}
		    	
		    if ((barcodeReader != null) && devEnvironment.isBarcodeReaderPDABroadcast() && !devEnvironment.isAdyenBarcodeReader()) {
		    	barcodeReader.stopBarcodeReader();
		    }
	    }
	    catch(Exception Ex){
	    }
	}
	
	/** Resolve card reading intent for NFC card */
	@SuppressLint("InlinedApi")
	public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException {
        // A null tag would throw outside the inner try; that exception reaches onNewIntent, which
        // shows it in a card-read alert.
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] tagNumber = tagFromIntent.getId();
            String cardNumberStrg;
    		try{
    	        // The tag id bytes are turned into a fixed-length hex string; if that string is
    	        // shorter than 8 characters, substring throws and the catch shows the NFC read
    	        // alert instead of filling the field.
    	        cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length, LoginActivity.this);
    	        if(cardNumberStrg != null && cardNumberStrg.compareTo("") != 0) {
    	        	String result = cardNumberStrg.substring(0, 8);				//Making the first 8 digits of the card number to be the UID
    	        	handleCardNumber(result);
    	        }
    	    }
    	    catch(Exception ex){
    	        TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.nfc_card_read), ex.getMessage());
    	        cardReaderValidationDBox.show();
    	    }
        } 
	}

	/** On receiving a new intent */
	@Override
	public void onNewIntent(Intent intent) {
		// Tag intents are only acted on for HF NFC card readers; other devices drop them silently.
		try{
			if (this.devEnvironment.isCardReaderHFNFC()) {
		        resolveIntent(intent);		//Pass the intent onto a method to resolve it
			}
		}
		catch(Exception ex) {
	       	TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.CardReadCaption), ex.getMessage());
	       	cardReaderResultDBox.show();
		}
    }
	
    /**
     * Clears the login, password and card number fields
     * 
     * @param currentView the current view
     */
	public void handleLoginScreenClear(View currentView){
		// Resets the form and restarts whichever readers a previous read stopped, so the user can
		// scan again after clearing.
		playButtonSound();
        EditText textBoxOnScreen = (EditText) findViewById(R.id.loginEntryField);
        textBoxOnScreen.setText("");
        textBoxOnScreen.requestFocus();
        
        textBoxOnScreen = (EditText) findViewById(R.id.passwordEntryField);
        textBoxOnScreen.setText("");
        
        textBoxOnScreen = (EditText) findViewById(R.id.cardNumberEntryFieldInLogin);
        textBoxOnScreen.setText("");
        
        try{
		     if (cardReader != null && !cardReader.getCardReaderStatus() && !devEnvironment.isCardReaderAdyen()) {
		    	 cardReader.startCardSearch();
		     }
		     // barcodeReader is null after stopReaders discarded a PDA broadcast reader, so a
		     // fresh instance is built through the factory with the same start conditions as
		     // onCreate; an existing stopped reader is simply restarted.
		     if(barcodeReader == null){
		    	 BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
		         barcodeReader = barcodeReaderFactory.getReaderInstance();
		         if (barcodeReader != null && !devEnvironment.isBarcodeReaderTC70X() && !devEnvironment.isAdyenBarcodeReader()){
		        	 barcodeReader.startBarcodeReader();
		         }
		     }
		     else if(!barcodeReader.getBarcodeReaderStatus()){
		    	 barcodeReader.startBarcodeReader();
		     }
	    }
        catch(CardReader.InvalidCardReaderRequestException ex){
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.CardReaderStartupCaption), 
            										getResources().getString(R.string.CardReaderStartupMsg) +" "+ ex.getMessage());
            cardReaderValidationDBox.show(); 
        }
        catch(BarcodeReaderFactory.BarcodeReaderFactoryException ex){
        	TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.barcodeReaderSetupFailedCaption), 
					getResources().getString(R.string.barcodeReaderSetupFailedMessage)+ex.getMessage());
            barcodeReaderFailedAlert.show();
        }
        catch(BarcodeReader.BarcodeReaderException ex){
	    	TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(LoginActivity.this, getString(R.string.barcodeReaderStartCaption), ""+ex.getMessage());
            startReaderFailedAlert.show();
	    }
    }
    
	/**
     * Handles the login result from the website
     * 
     * @param result result obtained from web services
	 * @throws PreferencesHandler.SavePreferencesException 
     */
    void handleLoginValidation(String result) throws PreferencesHandler.SavePreferencesException{
	    	// Readers are released before any branch runs, so they are released for failed logins
	    	// as well as successful ones.
	    	releaseReaders();
	    	
	    	/** Validation OK: Go to the next page for the usage type */
	    	if (result.compareTo("OK") == 0) {
	    		
	    		try {
			        // Key 164 holds the product list JSON that the background task saved at the
			        // end of the POS fetch chain; any failure reading or parsing it is only
			        // printed.
			        String productListGsonString = prefHandler.getSharedPreferenceValue(164);
			        
			        ProductList productList = new ProductList(productListGsonString);
			        
			        if (productList.size() != 0){
			        	// The run body refetches the products with the same filter used at login
			        	// and overwrites key 164; its log line converts the interval to minutes,
			        	// e.g. 900000 ms logs 15.0.
			        	new java.lang.Runnable() {
							@Override
							public void run() {			
									 try {
				                        Log.e("LoginActivity","Timer is called : "+m_productRefreshInterval/(double)60000);
				                        
				                        //refresh products and cache the same.
				                        ProductsFilterParams productsFilterParams  = new ProductsFilterParams(devEnvironment.getMacId(), "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), 
				                        																"Tablet", true, -1, false,-1, false, -1);
				                        ProductList productList = new ProductList();
				                        productList.fetchProductList(new Server(LoginActivity.this), productsFilterParams);	                        
				                        prefHandler.saveSharedPrefProperty(164, productList.getGsonString()); 
				                        Log.e("LoginActivity","Product list fetched and saved");
									 } 
									 catch (Exception ule) {
										 ule.printStackTrace();
									 }
							}
			        	};
			        }
		        }
		        catch (Exception e) {
		        	e.printStackTrace();
		        }
	    		
				// Routes in a fixed order: a POS machine whose user needs a shift that is not open
				// goes to the shift screen first, then an invalid usage type stops with an alert,
				// and only then are POS, game and reservation machines handled; loggedInUser was
				// set by doInBackground before it returned OK.
				if (loggedInUser.isShiftRequired() && loggedInUser.getShiftStatus() != User.SHIFT_OPEN && devEnvironment.isPOSMachine()) {
					Intent i = new Intent();
					// CLEAR_TOP removes activities above an existing instance of the target in the
					// task, so each of these launches returns to a single copy of that screen.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ShiftActivity");
                    startActivity(i);   
                }
				else if (!devEnvironment.isUsageTypeValid()) {
					TalreroAlertDialog typeSetupErrorDialogBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.UsageErrorCaption), getResources().getString(R.string.UsageErrorMsg));
				    typeSetupErrorDialogBox.show();
				}
		        /** POS Machine setup: Go to the Card Page */
		        else if (devEnvironment.isPOSMachine()) {
		        	try {
		        		// Boolean.valueOf is true only for "true" ignoring case, so an empty or
		        		// other value in key 193 leaves keys 195 and 196 untouched.
		        		if (Boolean.valueOf(prefHandler.getSharedPreferenceValue(193))) {
		        			prefHandler.clearSharedPreferenceValue(195);
		        			prefHandler.clearSharedPreferenceValue(196);
		        		}
		        		Intent i = new Intent();
		        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
			            startActivity(i);   
		        	}
		        	catch(Exception ex){
			            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.screenLoadFailedCaption),
			            												getResources().getString(R.string.exceptionTitle)+ex.getMessage());
			            cardReaderValidationDBox.show();
			        }
		        } //End pos machine
		        /** Game Machine setup: Fetch the machine list */
		        else if (devEnvironment.isGameMachine()) {
		        	try {
		        		// The site id read from key 188 becomes param[0], the siteId of the
		        		// machine list request; the task runs on the default executor.
		        		GetMachineList getCurrListDetails = new GetMachineList();
						getCurrListDetails.execute(prefHandler.getSharedPreferenceValue(188));
					}
		        	catch (PreferencesHandler.SavePreferencesException ex) {
		    			TalreroAlertDialog excepBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.PreferencesExceptionCaption), ex.getMessage());
		                excepBox.show();
		    		}
			    }
			    else if (devEnvironment.isReservation()) {
                    //Clear the preferences left over from a previous reservation
			        try {
                        // Clears the 23 consecutive keys 36 to 58; all share one try, so a failure
                        // on any key skips the remaining clears and the reservation screen launch.
                        prefHandler.clearSharedPreferenceValue(36);
                        prefHandler.clearSharedPreferenceValue(37);
                        prefHandler.clearSharedPreferenceValue(38);
                        prefHandler.clearSharedPreferenceValue(39);
                        prefHandler.clearSharedPreferenceValue(40);
                        prefHandler.clearSharedPreferenceValue(41);
                        prefHandler.clearSharedPreferenceValue(42);
                        prefHandler.clearSharedPreferenceValue(43);
                        prefHandler.clearSharedPreferenceValue(44);
                        prefHandler.clearSharedPreferenceValue(45);
                        prefHandler.clearSharedPreferenceValue(46);
                        prefHandler.clearSharedPreferenceValue(47);
                        prefHandler.clearSharedPreferenceValue(48);
                        prefHandler.clearSharedPreferenceValue(49);
                        prefHandler.clearSharedPreferenceValue(50);
                        prefHandler.clearSharedPreferenceValue(51);
                        prefHandler.clearSharedPreferenceValue(52);
                        prefHandler.clearSharedPreferenceValue(53);
                        prefHandler.clearSharedPreferenceValue(54);
                        prefHandler.clearSharedPreferenceValue(55);
                        prefHandler.clearSharedPreferenceValue(56);
                        prefHandler.clearSharedPreferenceValue(57);
                        prefHandler.clearSharedPreferenceValue(58);
                        
					    Intent i = new Intent();
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		                i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.MakeReservationActivity");
					    startActivity(i); 	
                    }
                    catch (Exception ex) {
                        TalreroAlertDialog launchReservationFailedAlertDBox = new TalreroAlertDialog(LoginActivity.this, "Reservation - Clear Preference", "Exception : " + ex.getMessage());
                        launchReservationFailedAlertDBox.show();				        
                    }
			    }
	    	}
	    	/** Internet not available */
	    	else if (result.compareTo(getResources().getString(R.string.networkOffline)) == 0) {
	    		TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.UserIdPasswordCaption), getResources().getString(R.string.LoginExpiredMsg));
	            loginValidationDBox.show();	
	    	}
	    	//System user authentication failed: clear the system user and ask for it in the configuration screen
	    	else if(result.contains("SystemAuthException")){
	    		prefHandler.clearSharedPreferenceValue(184);
	    		EncryptedPreferencesHandler.clearPreferences("SystemUserPassword", this);
	    		TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(LoginActivity.this, "User id/Password Validation", "System User Login is required");
	    		// The configuration screen opens only when OK is pressed, and without CLEAR_TOP,
	    		// so this activity stays beneath it.
	    		loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int id) {
	    			    Intent i = new Intent();
	        			i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
	        			startActivity(i);
	    	          }
	    	        });
	    		loginValidationDBox.show();
	    	}
	    	/** Validation failure: Display the error returned from login page */
	    	else {
	            // Any other result, such as an exception message from the background task, is
	            // appended to the generic failure text.
	            TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.UserIdPasswordCaption), getResources().getString(R.string.ValidationFailedMsg)+" "+result);
	            loginValidationDBox.show(); 
	    	}
    }
    
	/**
	* onKeyUp for scanner button read
	* The PDA scanner requires a button
	*/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// The scanner key starts non-broadcast readers on demand, which suits reader types that
		// onCreate leaves stopped; an invalid barcode reader type is reported through the same
		// alert path as a start failure.
		if (PDABarcodeReader.isValidScannerKey(keyCode)) {
			try {
				if (!devEnvironment.isBarcodeReaderTypeValid()) {
					throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
				}
				if (barcodeReader != null && !devEnvironment.isBarcodeReaderPDABroadcast() && !barcodeReader.getBarcodeReaderStatus() && !devEnvironment.isAdyenBarcodeReader())
					barcodeReader.startBarcodeReader();
			}
			catch(Exception ex){
				TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.barcodeReadFailedCaption),"Exception: "+ex.getMessage());
				barcodeScanFailedAlert.show();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only the first back key-up, with no repeat, reaches the base class; every other key
			// returns true and is consumed here.
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Displays the barcode read failure message
	 * 
	 * @param errorMessage error message string
	 */
	@Override
	public void onBarcodeReadFailed(String errorMessage){
		// Prefixing "" shows the text "null" when the reader reports no message.
		TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.barcodeReadErrorCaption), ""+errorMessage);
		barcodeReadFailed.show();
	}

	/**
     * Stops the card reader and barcode reader before exit.
     * 
     * @throws CardReader.InvalidCardReaderRequestException
     */
    private void stopReaders()throws CardReader.InvalidCardReaderRequestException, BarcodeReader.BarcodeReaderException{
		// Stops only readers that report themselves running; exceptions propagate to the read
		// handlers, which show them in an alert.
		if (cardReader != null && cardReader.getCardReaderStatus())
			cardReader.stopCardSearch();
		if(barcodeReader != null && barcodeReader.getBarcodeReaderStatus()){
	    	  barcodeReader.stopBarcodeReader();
	    	  // A PDA broadcast reader is discarded after stopping, which makes onResume and
	    	  // onPause skip barcode handling until handleLoginScreenClear creates a new one.
	    	  if(devEnvironment.isBarcodeReaderPDABroadcast()){
	    		  barcodeReader = null;
	    	  }
	    }
	}

	/**
	 * Updates the textbox on login screen with data from barcode reader
	 * 
	 * @param barcodeNumber data obtained from barcode reader
	 */
	@Override
	public void onBarcodeRead(String barcodeNumber){
		// Unlike handleCardNumber, no length check is applied; any scanned text is placed in the
		// card number field after the readers stop.
		try {
			playButtonSound();
	    	stopReaders();
	    	
	    	EditText textBoxOnScreen = (EditText) findViewById(R.id.cardNumberEntryFieldInLogin);
	    	textBoxOnScreen.setText(barcodeNumber);
		}
		catch(Exception ex){
			TalreroAlertDialog barcodeReadFailedAlert = new TalreroAlertDialog(LoginActivity.this, 
					getResources().getString(R.string.barcodeReadFailedCaption), getResources().getString(R.string.exceptionTitle)+ex.getMessage());
	        barcodeReadFailedAlert.show();
		}
	}

	/** Handles options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Returning true without adding items leaves the options menu with no entries.
		return true;
	}

	/** Shows a dialog instead of going back when the back button is pressed */
	@Override
	public void onBackPressed(){
		// super.onBackPressed is not called, so the back button only shows this dialog and does
		// not finish the activity.
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
    }
	
    	    
    /** Releases the card and barcode readers */    
	private void releaseReaders() {
		releaseCardReader();
		releaseBarcodeReader();
	}
    
	/** Releases card reader */
	private void releaseCardReader() {
	   	// The card flag is set even if stopping or releasing threw, so a card reader is released
	   	// at most once and never retried.
	   	if(!cardReaderReleased){
	   		try {
	   			if (cardReader != null) {
	   				if (cardReader.getCardReaderStatus())
	   					cardReader.stopCardSearch();
	   				cardReader.releaseReader();
	   			}
	    	}
	    	catch(Exception ex){
	    		//No action
	    	}
	   		cardReaderReleased = true;
		}
	}

	/** Releases barcode reader */
	private void releaseBarcodeReader() {
	   	// The barcode flag is set only after a successful release of a non-null reader, so a
	   	// failed release, or a reader nulled by stopReaders, leaves the flag false and a later
	   	// call tries again.
	   	if(!barcodeReaderReleased){
	   		try {
			    if(barcodeReader != null){
			    	if (barcodeReader.getBarcodeReaderStatus())
			    		barcodeReader.stopBarcodeReader();
			    	barcodeReader.releaseBarcodeReader();
			    	barcodeReaderReleased = true;
			    }
			}
			catch(Exception ex){
				//No action
			}
		}
	}

	/**
     * Methods for handling main menu options
     * 
     * @param currentView the current view
     */
	@Override
	public void handleFoundationConfig(View currentView){
		// Readers are released before the base class navigates away, so the next screen can claim
		// the hardware; the same holds for home and logout below.
		releaseReaders();
		super.handleFoundationConfig(currentView);
	}
    
	@Override
	public void handleFoundationHome(View currentView){
		releaseReaders();
		super.handleFoundationHome(currentView);
	}
    
	@Override
	public void handleFoundationLogout(View currentView){
		releaseReaders();
		super.handleFoundationLogout(currentView);
	}
    
	/** Upon stopping the activity */
	@Override
	protected void onStop () {
	    // Cancels any card-progress toast still pending so it does not appear over the next
	    // screen.
	    if (cardProgressToast != null)
	        cardProgressToast.cancel();
	    super.onStop();
	}
	
	/** Upon destroying the activity */
	@Override
	protected void onDestroy(){
		// The released flags make this call do nothing for a reader already released in
		// handleLoginValidation or a menu handler.
		try	{
			releaseReaders();
		}
		catch (Exception ex) {
			// DO NOTHING
		}
		super.onDestroy();
    }
	
	/**
	 * Runs the login call and the POS data downloads off the UI thread; its input is the four
	 * strings from handleLoginScreenOK, progress values are dialog messages, and its result is the
	 * status string passed to handleLoginValidation.
	 */
	private class UserValidityChecker extends AsyncTask<String, String, String> {
        
    	private TalreroProgressDialog talreroProgressDialog = null;

    	@Override
        protected void onPreExecute(){
    		// Created in onPreExecute, which runs on the UI thread before doInBackground, so the
    		// dialog exists before any progress message is sent.
    		talreroProgressDialog = new TalreroProgressDialog(LoginActivity.this, getResources().getString(R.string.verifyingLoginCredentials));
    		talreroProgressDialog.show();
        }
		
		@Override
		protected void onProgressUpdate(String... values){
			// doInBackground calls this method directly instead of publishProgress, so it runs on
			// the worker thread, and the dialog update is therefore posted to the UI thread
			// through runOnUiThread.
			final String message = values[0];
			if (talreroProgressDialog != null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						talreroProgressDialog.setMessage(message);
					}
				});
				
			}
		}

		@Override
		protected String doInBackground(String... param) {
			// Remains "OK" unless the network is unavailable or an exception is thrown, so a login
			// that skips the POS fetch chain still returns "OK".
			String statusMessage = "OK";
			String loginId = param[0];
            String passWord = param[1];
            String cardNumber = param[2];
            String macAddress = param[3];
            try{
	         	//Checkup if the network is available if not poping up the message
	         	if (Utilities.isNetworkAvailable(LoginActivity.this)) {
				//
				//   Login Validation Starts
				//
	
				loggedInUser  = new User(getApplicationContext(), loginId, passWord, cardNumber, new Server(LoginActivity.this), devEnvironment.isGameMachine(), devEnvironment.getMacId());
				// The whole download chain below runs only for a valid login on a POS machine;
				// game and reservation machines return after the User is built.
				if (loggedInUser.isLoginValid() && devEnvironment.isPOSMachine()) {
					loginId = loggedInUser.getLoginId(); // a card login names its user only now
	                
	                // Retrieve the display groups on every login
	                onProgressUpdate(getResources().getString(R.string.fetchingDisplayGroups));
					// Display groups are fetched for the resolved login id and the MAC address and
					// cached under key 124 on every such login.
					DisplayGroupList displayGroupList  = new DisplayGroupList(new Server(LoginActivity.this), macAddress, loginId);
					prefHandler.saveSharedPrefProperty(124, displayGroupList.getGsonString());
				
					
					// When key 191 is non-empty, the public key and the server's
					// seconds-since-epoch are fetched first because both are inputs to
					// AuthenticateUserParams; values from keys 158 and 68 and Build.ID are passed
					// through unchanged.
					if(!prefHandler.getSharedPreferenceValue(191).isEmpty())
					{
					//******************** authentication based on ID and password ********************
					FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(prefHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
				
					String publicKey = new FetchPublicKey(fetchPkeyParams, prefHandler, LoginActivity.this).fetchPublickKey();
					
					String secondSinceEpoch = new FetchSecondsSinceEpoch(prefHandler, LoginActivity.this).fetchSecondsSinceEpoch();
					
					
					AuthenticateUserParams authUserParams = new AuthenticateUserParams( Build.ID, prefHandler.getSharedPreferenceValue(158), loginId,
							passWord, prefHandler.getSharedPreferenceValue(68),publicKey, secondSinceEpoch, LoginActivity.this);
					
					new AuthenticateUser(LoginActivity.this, prefHandler, authUserParams).authenticateUser();
					}
				   /** 
					* Product List is fetched after the display groups and before the login validation result is returned,
					* so that the product names are updated with the latest values.
				    */
					// Fetch the products that are assigned to the Display group of the login user
					onProgressUpdate(getResources().getString(R.string.fetchingProducts));
					// The timestamp uses the device's default time zone with no zone suffix; the
					// same filter values are used by the refresh runnable in
					// handleLoginValidation.
					ProductsFilterParams productsFilterParams  = new ProductsFilterParams(macAddress, "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()),
							"Tablet", true, -1, false,-1, false, -1);
	    	        ProductList productList = new ProductList();
	    	        productList.fetchProductList(new Server(LoginActivity.this), productsFilterParams);
	    	        
	    	        //fetch the waivers only when the products have waiver set ids
	    	        if(productList.getWaiverSetIdList().size()>0)
	    	        {
	    	        	
	    	        	// Waivers and the WAIVER_SOURCE source type lookup are fetched only when
	    	        	// key 191 is non-empty and at least one product has a waiver set id.
	    	        	if(!prefHandler.getSharedPreferenceValue(191).isEmpty())
						{
	    	        		onProgressUpdate(getResources().getString(R.string.fetchWaiverCaption));
	    	        	WaiverSetParams waiverSetParams = new WaiverSetParams(true);
	    	        	waiverSetDTOList = new WaiverSetDTOList(LoginActivity.this , waiverSetParams);
	    	        	waiverSetDTOList.fetchWaiverSetDetails();
						
						onProgressUpdate(getResources().getString(R.string.fetchingSourceTypeMessage));
						
						SourceTypeParam sourceTypeParam = new SourceTypeParam("1", "WAIVER_SOURCE");
						
						sourceTypeLook = new SourceTypeLookUp(LoginActivity.this, sourceTypeParam);
						
						String baseUrl = AuthenticateUserParams.getBaseUrl(prefHandler, true);
						
						// The base URL for the source type lookup is built from the preferences by
						// AuthenticateUserParams.getBaseUrl; the lookup result is kept in
						// sourceTypeLook.
						sourceTypeLook.fetchSourceTypeLookUpValues(baseUrl);
						
						//assign the waiver sets to the products
						if(!waiverSetDTOList.getWaiverSetDTOList().isEmpty() && waiverSetDTOList.getWaiverSetDTOList().size()>0)
							productList.assignWaiversToTheProduct(waiverSetDTOList.getWaiverSetDTOList());
			        
					}//waiver call for product ends here
					
	    	        }
	    	        
	    	       
	    	        // Saved whether or not waivers were attached; handleLoginValidation later
	    	        // reads this key back.
	    	        prefHandler.saveSharedPrefProperty(164, productList.getGsonString());
	    	        
	    	        //fetch Adyen Manufacturers from server
					if(!prefHandler.getSharedPreferenceValue(191).isEmpty())
					{
						// The manufacturer lookup values are serialised and cached under key 229,
						// and the payment configuration map under key 236 below.
						onProgressUpdate(getString(R.string.fetchingAdyenManufacturersCaption)); 	
						AdyenManufacturerLookupParams adyenManufacturerLookupParams = new AdyenManufacturerLookupParams("ADYEN_MANUFACTURERS");
						AdyenManufacturerLookup adyenManufacturerLookup = new AdyenManufacturerLookup(prefHandler, LoginActivity.this, adyenManufacturerLookupParams);
						adyenManufacturerLookup.getAdyenManufacturerLookup();
						ArrayList<String> lookupValueList = adyenManufacturerLookup.getLookupValueList();
						prefHandler.saveSharedPrefProperty(229, adyenManufacturerLookup.getGsonString(lookupValueList));
					}
					
					//fetch Adyen Payment Configuration Items from server
					if(!prefHandler.getSharedPreferenceValue(191).isEmpty())
					{
						onProgressUpdate(getString(R.string.fetchAdyenPaymentConfigCaption)); 	
						AdyenPaymentConfigurationLookupParams adyenPaymentConfigurationLookupParams = new AdyenPaymentConfigurationLookupParams("ADYEN_PAYMENT_CONFIGURATION");
						AdyenPaymentConfigurationLookup adyenPaymentConfigurationLookup = new AdyenPaymentConfigurationLookup(prefHandler, LoginActivity.this, adyenPaymentConfigurationLookupParams);
						adyenPaymentConfigurationLookup.getAdyenPaymentConfigurationLookup();
						HashMap<String, String> lookupValueDescMap = adyenPaymentConfigurationLookup.getLookUpValueDesc();
						adyenPaymentConfigurationLookup.getGsonString(lookupValueDescMap);
						prefHandler.saveSharedPrefProperty(236, adyenPaymentConfigurationLookup.getGsonString(lookupValueDescMap));
					}
					
					/*
					 * Fetch the POS printer type lookup and the POS Printer DTO List.
					 * If there are POS printers, fetch their POS PrintOverrideRules and the
					 * PrintOverrideOptions of those rules, then set the paper size of the printer.
					 */
					if(!prefHandler.getSharedPreferenceValue(191).isEmpty())
					{
     					// The printer type lookup id is cached as text under key 220, then the POS
     					// printer list is fetched with values from keys 72, 68 and 158.
     					onProgressUpdate(getResources().getString(R.string.fetchPOSPrintersCaption));
     					PosPrinterLookupParams posPrinterLookupParams = new PosPrinterLookupParams("PRINTER_TYPE");
     					PosPrinterLookup posPrinterLookup = new PosPrinterLookup(prefHandler, LoginActivity.this, posPrinterLookupParams);			
     					posPrinterLookup.getPosPrinterLookup();
     					int lookupValueId = posPrinterLookup.getLookupValueId();
     					prefHandler.saveSharedPrefProperty(220, String.valueOf(lookupValueId));
     					
     					PosPrinterParams posPrinterParams = new PosPrinterParams(prefHandler.getSharedPreferenceValue(72), prefHandler.getSharedPreferenceValue(68), prefHandler.getSharedPreferenceValue(158), true,true);
     					PosPrinterDTOList posPrinterDTOList = new PosPrinterDTOList(posPrinterParams, prefHandler, LoginActivity.this);	
     					posPrinterDTOList.fetchPOSPrinterDTOList();
     					
     					// With no POS printers nothing is saved under keys 214, 215, 216 or 219,
     					// and the paper size remains whatever an earlier login stored.
     					if(posPrinterDTOList.getPosPrinterDTOList().size() > 0){	
     						prefHandler.saveSharedPrefProperty(214, posPrinterDTOList.getGsonString());
     						onProgressUpdate(getResources().getString(R.string.fetchPosPrinterOverrideRulesCaption));
     						// Override rules are fetched only for a non-empty comma-separated
     						// printer id list, and options only when at least one rule comes back;
     						// rules go to key 215 and options to key 216.
     						String posMachinePrinterId = posPrinterDTOList.getPOSPrinterIdInCommaSeperatedFormat();
     						if(posMachinePrinterId.equals("")){		
     						}
     						else{			
     							PosPrinterOverrideRuleParams posPrinterOverrideRuleParams = new PosPrinterOverrideRuleParams(posMachinePrinterId);			
     							PosPrintOverrideRulesList posPrintOverrideRulesList = new PosPrintOverrideRulesList(LoginActivity.this, prefHandler, posPrinterOverrideRuleParams);
     							posPrintOverrideRulesList.fetchPosPrinterOverrideRuleList();		
     							if(posPrintOverrideRulesList.getPosPrintOverrideRuleDTOList().size() > 0){				
     								prefHandler.saveSharedPrefProperty(215, posPrintOverrideRulesList.getGsonString());
     								onProgressUpdate(getResources().getString(R.string.fetchPosPrinterOverrideOptionsCaption));			
     								String posPrinterOverrideOptionId = posPrintOverrideRulesList.getPOSPrinterOverrideOptionIdInCommaSeperatedFormat();
     								PosPrinterOverrideOptionsParams posPrinterOverrideOptionsParams = new PosPrinterOverrideOptionsParams(posPrinterOverrideOptionId);					
     								PosPrinterOverrideOptionsList posPrinterOverrideOptionsList = new PosPrinterOverrideOptionsList(prefHandler, LoginActivity.this, posPrinterOverrideOptionsParams);					
     								posPrinterOverrideOptionsList.fetchPrinterOverrideOptionsList();
     								prefHandler.saveSharedPrefProperty(216, posPrinterOverrideOptionsList.getGsonString());					
     							}
     						}
     						
     						int printerId = posPrinterDTOList.getPrinterId();	     				
     						PrinterSetupParams printerSetupParams = new PrinterSetupParams("true");
     						PrinterSetup printerSetup = new PrinterSetup(prefHandler, LoginActivity.this, printerSetupParams);			
     						//PrinterSetup Call
     						printerSetup.getPrinterSetup();			
     						// A printer id of -1 stores the default size and then throws; the
     						// catch turns the message into the status, so the login ends in the
     						// validation-failure alert and the payment, facility, screen-saver,
     						// terms and shift fetches below are skipped.
     						if(printerId == -1){	
     							setPaperPrinterSize(576); //576 is the default page size.
     							throw new Exception(getResources().getString(R.string.printerErrorCaption));
     						}			
     						// A known paper size id is mapped through the PRINTER_PAPER_SIZE
     						// lookup and that value is stored under key 219; an id of -1 stores
     						// 576 instead.
     						int paperSizeId = printerSetup.getPaperSizeId(printerId);
     						if(paperSizeId != -1){					
     							PrinterLookupParams printerLookupParams = new PrinterLookupParams("PRINTER_PAPER_SIZE");
     							PrinterLookup printerLookup = new PrinterLookup(prefHandler, LoginActivity.this, printerLookupParams);					
     							printerLookup.getPrinterLookup();
     							int description = printerLookup.getLookupValueId(paperSizeId);	
     							setPaperPrinterSize(description);					
     						}
     						else{	
     							setPaperPrinterSize(576); //576 is the default page size.
     						}
     					}
     				}
					
					// Payment modes, facilities and screen savers are each fetched and cached in
					// turn under keys 120, 145 and 155; an exception in any of them ends the chain
					// with its message as the status.
					onProgressUpdate(getResources().getString(R.string.fetchingPaymentModes));	
					PaymentModesList paymentModesList = new PaymentModesList(new Server(LoginActivity.this));
	    	        prefHandler.saveSharedPrefProperty(120, paymentModesList.getGsonString());
	    	        
	    	        onProgressUpdate(getResources().getString(R.string.fetchingFacilities));
	    	        FacilityList facilityList = new FacilityList(new Server(LoginActivity.this), macAddress);
			        prefHandler.saveSharedPrefProperty(145, facilityList.getGsonString());
	    	        
					onProgressUpdate(getResources().getString(R.string.fetchingScreenSaver));
    	        	ScreenSaverList themesList = new ScreenSaverList(new Server(LoginActivity.this), prefHandler.getSharedPreferenceValue(68));
	    	        prefHandler.saveSharedPrefProperty(155, themesList.getGsonString());
					//Terms and conditions: mandatory ("M") or optional ("O")
	    	        String richContentId = "-1";
	    	        String imageName = "";
					
			        if((!Utilities.isNullOrEmpty(loggedInUser.getCustomerTermsAndConditionsFlag()))){
				        if(loggedInUser.getCustomerTermsAndConditionsFlag().compareTo("M") ==0 || loggedInUser.getCustomerTermsAndConditionsFlag().compareTo("O") ==0 ){
					        CustomerFieldList customerFieldList = new CustomerFieldList();
						    Server serverInfo = new Server(LoginActivity.this, 30000, 1);
						    onProgressUpdate(getResources().getString(R.string.fetchingTnCImage));
						    LinkedHashMap<String, String> nameValuePair = customerFieldList.fetchCustomerTnC(serverInfo, loggedInUser.getPOSName(), loggedInUser.getSiteId(), "TABLET", "REGISTRATION");
							if(nameValuePair != null){
								richContentId = nameValuePair.get("RichContentId");
								imageName = nameValuePair.get("ImageName");
							}
				        }
			        }
			        prefHandler.saveSharedPrefProperty(170, richContentId);
	    	        prefHandler.saveSharedPrefProperty(169, imageName);
	    	        
					// The shift status is fetched only when a shift is required;
					// handleLoginValidation reads it to decide whether to open the shift screen.
					if (loggedInUser.isShiftRequired()) {
						onProgressUpdate(getResources().getString(R.string.fetchingShiftStatus));
						loggedInUser.fetchShiftStatus(new Server(LoginActivity.this), devEnvironment.getMacId());
					}
				}
        	}
        	/** No network connectivity */ 
        	else{
        		statusMessage = getResources().getString(R.string.networkOffline);
        	}
        	}
		
         	catch (Exception e){
	    	      // A null exception message makes toString throw NullPointerException, which is
	    	      // mapped to the generic exception title.
	    	      try {	    	      		
	    	      		statusMessage = e.getMessage().toString();
	    		  }
	    	      catch (NullPointerException exp) {
	    	      		statusMessage = getResources().getString(R.string.exceptionTitle);
	    		  }   
			}
            
         	return statusMessage;
		}
		
		@Override
		protected void onPostExecute(String result){
	        // onPostExecute runs on the UI thread, so handleLoginValidation may update views and
	        // start activities; a preference save failure there is only printed.
	        if (talreroProgressDialog.isShowing())
        {
        	talreroProgressDialog.dismiss();
	        }
	        
	        try {
				handleLoginValidation(result);
			} 
	        catch (PreferencesHandler.SavePreferencesException e) {
				e.printStackTrace();
			}
		}

		
		}
	
	/**
     * Handles the feedback from the web server
     * 
     * @param resultOfListGenCall result of the machine list call
     * @param listOfMachineDet machine list
     */
    public void handleListGenServerCall(	String resultOfListGenCall,
	    										ArrayList<NameValuePair> listOfMachineDet){
    	
    	// Receives the machine list result from GetMachineList, which sends "OK" only together
    	// with a non-empty list, because onPostExecute replaces an empty result with the
    	// failedToFetchList text.
    	try{
    		if (resultOfListGenCall.compareTo("OK") != 0) {
                // On failure key 198 is cleared to "" so no stale machine list remains, and the
                // alert is skipped if the activity is already finishing.
                prefHandler.saveSharedPrefProperty(198, "");
                TalreroAlertDialog machineListError = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.MachineNameCaption), resultOfListGenCall);
            
                if(!isFinishing()) {
                    machineListError.show();
                }
            }
            else if (listOfMachineDet.size() > 0) {
                // The list is stored as its toString form: the ArrayList brackets around
                // name=value pairs, such as "[12=Alpha, 7=Beta]".
                prefHandler.saveSharedPrefProperty(198, String.valueOf(listOfMachineDet));
                // Key 186 set to "true" takes priority; otherwise the redemption mode picks the
                // transaction lookup screen, which is told it was called from Login, and any other
                // mode opens the game screen.
                if(Boolean.parseBoolean(prefHandler.getSharedPreferenceValue(186))){
                	Intent i = new Intent();
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LandingPageActivity");
                    startActivity(i);
                }
                else if(devEnvironment.getRedemptionModeType().equals(DeviceEnvironment.redemptionType.get(1))){
                	Intent i = new Intent();
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("Caller", "Login");
                    i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.TransactionLookupActivity");
                    startActivity(i);
                }
                else{
                	Intent i = new Intent();
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.GameActivity");
                    startActivity(i);
                }
            }
    	}
        catch (Exception ex) {
			TalreroAlertDialog excepBox = new TalreroAlertDialog(LoginActivity.this, getResources().getString(R.string.PreferencesExceptionCaption), ex.getMessage());
            excepBox.show();
		}
    }
	
    /**
     * Fetches the site's machines on a worker thread and hands them, sorted by name, to
     * handleListGenServerCall; listOfMachineDet is created in doInBackground and read in
     * onPostExecute, which AsyncTask runs after doInBackground completes.
     */
    private class GetMachineList	extends AsyncTask<String, String, String> {
		private TalreroProgressDialog talreroProgressDialog = null;
		private ArrayList<NameValuePair> listOfMachineDet;
		
        @Override
        protected void onPreExecute() {
        	talreroProgressDialog = new TalreroProgressDialog(LoginActivity.this, getResources().getString(R.string.fetchingCaption));
            talreroProgressDialog.show();
        }
		
        @Override
        protected String doInBackground(String... param) {
    		String status = "OK";
    		String siteId	= param[0];
			// A new list is made on every run, so a failed or null response leaves it empty rather
			// than holding an earlier result.
			listOfMachineDet = new ArrayList<NameValuePair>();
            try{
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				
                params.add(new BasicNameValuePair("siteId", siteId));
                //http request
				SoapObject responseFromWS = ServerCallHandler.performServerWSCall(new Server(LoginActivity.this), "GetSiteMachineList",
						"http://vendor.example/GetSiteMachineList", params);
								
		        // A null response leaves the list empty with status "OK", which onPostExecute then
		        // reports as failedToFetchList.
		        if(responseFromWS != null){
					int numberOfProp = responseFromWS.getPropertyCount();
					
					// A single property whose first field is "ERROR" carries the server's message
					// in its second field; throwing makes that message the returned status.
					if (numberOfProp == 1){
						//Error
						SoapObject gameDetails = (SoapObject) responseFromWS.getProperty(0);
						if (gameDetails.getProperty(0).toString().compareTo("ERROR")==0){
							throw new Exception(gameDetails.getProperty(1).toString());
						}
					}

					// Each property is a pair whose first field becomes the pair name and whose
					// second becomes the value.
					for (int i = 0; i < numberOfProp; i++){
						SoapObject gameDetails = (SoapObject) responseFromWS.getProperty(i);
						listOfMachineDet.add(new BasicNameValuePair(gameDetails.getProperty(0).toString(),gameDetails.getProperty(1).toString()));
					}
					
					// Sorting the machines before sending it back				
					Comparator<NameValuePair> comp = new Comparator<NameValuePair>() {
					    @Override
					    public int compare(NameValuePair p1, NameValuePair p2) {
					        // Ordered by value, ignoring case, so "beta" and "Alpha" sort as
					        // Alpha, beta; Collections.sort is stable, so equal names keep their
					        // server order.
					        return p1.getValue().compareToIgnoreCase(p2.getValue());
					    }
					};
					 
					Collections.sort(listOfMachineDet, comp);

				}
			}
            catch (Exception Ex){
            	// Prefixing "" turns a null exception message into the status "null".
            	status = ""+ Ex.getMessage();
            }       
    		return status;
    	}
        
        @Override
        protected void onPostExecute(String status){
            if(talreroProgressDialog.isShowing())
            	talreroProgressDialog.dismiss();
		
    		String result = "OK";
    		// A failed call reports the status returned by doInBackground. Otherwise an empty list
    		// is reported with the failedToFetchList text, and a non-empty list is reported as "OK".
    		if (status.compareTo("OK") != 0)
    			result = status;
    		else if (listOfMachineDet.size() <=0)
    			result = getResources().getString(R.string.failedToFetchList);
    		handleListGenServerCall(result,listOfMachineDet);
    	}
	}
    
    /**
     * Stores the size as text under key 219, e.g. 576 becomes "576"; it is called from the
     * background login task, so it runs on the worker thread there.
     */
    public void setPaperPrinterSize(int description) throws PreferencesHandler.SavePreferencesException{
    	prefHandler.saveSharedPrefProperty(219, String.valueOf(description));
    }
	
}
