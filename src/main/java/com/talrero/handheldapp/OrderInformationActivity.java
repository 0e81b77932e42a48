/*
 * Collects optional customer card details for the order in the serialized "Transaction" extra,
 * then asks the server whether the order's table is vacant before passing the updated Transaction
 * to ProductsActivity. Card numbers come from a card reader, from NFC tag intents delivered by
 * foreground dispatch, or from a barcode scanner, and each is length-checked before it is written
 * into the card number field. Moving focus off that field, or pressing OK with a number not yet
 * looked up, runs FetchCardDetailsAsyncTask, which fills the shared card field that the OK and
 * table-confirmation steps read. The readers start and stop with resume and pause, and
 * performPreExitOperation releases both before the screen is left.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.barcode.PDABarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * Also acts as the barcode listener: onBarcodeRead and onBarcodeReadFailed receive the scanner's
 * results and route them into the same card number handling used for card and NFC reads.
 */
public class OrderInformationActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener
{
    /**
     * Request code passed to promptAuthorization; onActivityResult ignores results that carry any
     * other request code.
     */
    private static final int REQUEST_CODE = 10;
    /**
     * Sub-request sent with the authorization prompt from handleFoundationHome; when it returns
     * with status "Success", onActivityResult runs the base class home navigation.
     */
    public static final int SUB_REQUEST_CODE_HOME = 10000;

    private DeviceEnvironment devEnvironment;
	private CardReader cardReader;
	private BarcodeReader barcodeReader;
    /**
     * Guards for releaseBarcodeReader and releaseCardReader. Both start false by default, and they
     * let performPreExitOperation run from cancel, table confirmation, the foundation icons and
     * onDestroy without releasing a reader twice.
     */
    boolean barcodeReaderReleased;
    boolean cardReaderReleased;
	/**
	 * The NFC dispatch state is static, so it is shared by every instance of this activity. It is
	 * set only by setupIntent, which runs only when the card reader is HF NFC. Until then mAdapter
	 * is null and both foreground dispatch methods do nothing.
	 */
	private static IntentFilter[] mFilters;
	private static PendingIntent mPendingIntent;
	private static NfcAdapter mAdapter;
	/**
	 * Holds the last progress toast, so that a new progress message cancels the one still showing
	 * and onStop can cancel it.
	 */
	private Toast cardProgressToast;
	private Transaction transaction;
	/**
	 * Stays null until a card lookup succeeds on the background thread. While it is non-null,
	 * scans are ignored and OK skips the lookup. The card field's gained-focus branch resets it to
	 * null.
	 */
	private ReadOnlyCard card;

    private PreferencesHandler preferencesHandler;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.orderinformationscreen);
        
        try
        {
        	preferencesHandler = new PreferencesHandler(getApplicationContext());

            Context context = getApplicationContext();
			devEnvironment = new DeviceEnvironment(context);

            // In customer mode these icons are hidden, and the config and logout handlers below
            // also ignore clicks.
            if(devEnvironment.isCustomerMode()) {
                findViewById(R.id.iconFoundationConfig).setVisibility(View.GONE);
                findViewById(R.id.iconFoundationLogOut).setVisibility(View.GONE);
            }

        	// A missing extra throws, so the load-failure dialog shows and no field below is
        	// filled in.
        	transaction = (Transaction) getIntent().getSerializableExtra("Transaction");
        	if(transaction == null)
                throw new Exception(getResources().getString(R.string.noParameter));

            EditText tableNameEntryField = (EditText) findViewById(R.id.tableNameEntryField);
            tableNameEntryField.setText(transaction.getOrderHeader().getTableName());
            // Table and waiter names come from the order header and cannot be edited here.
            tableNameEntryField.setFocusable(false);

            EditText waiterNameEntryField = (EditText) findViewById(R.id.waiterNameEntryField);
            waiterNameEntryField.setText(transaction.getOrderHeader().getWaiterName());
            waiterNameEntryField.setFocusable(false);

            EditText cardNoEntryField = (EditText) findViewById(R.id.cardNoEntryField);
            // When requestFocus gives the field focus, the listener's gained-focus branch runs: it
            // clears the fields and starts the readers.
            cardNoEntryField.setOnFocusChangeListener(new CardNoFieldFocusChangeListener());
            ((EditText) findViewById(R.id.cardNoEntryField)).requestFocus();
        }
        catch(Exception e)
        {
            // Appending "" turns a null exception message into the text "null", so the dialog
            // never receives null. The same idiom recurs throughout this class.
            TalreroAlertDialog screenLoadFailed = new TalreroAlertDialog(this, getResources().getString(R.string.screenLoadFail), e.getMessage()+"");
            screenLoadFailed.show();
        }
    }
    
    private void initialiseBarcodeReader()
    { 
    	try
    	{
    		Log.i("", "");

    		// On the first call the factory builds the reader. It is started at once unless the
    		// device is a TC70X. An existing reader is restarted only if its status reports it
    		// stopped. stopCardReaders nulls a PDA-broadcast reader, so the next call here builds
    		// a new instance.
    		if(barcodeReader == null)
    		{
	    		barcodeReader = new BarcodeReaderFactory(this).getReaderInstance();
	    		if(barcodeReader != null && !devEnvironment.isBarcodeReaderTC70X())
					barcodeReader.startBarcodeReader();
    		}
    		else if(barcodeReader.getBarcodeReaderStatus() == false)
                barcodeReader.startBarcodeReader();
    	}
    	catch(Exception ex)
    	{
    		// Setup errors are shown here rather than thrown, so the barcode catch in
    		// startCardReaders never receives them.
    		TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReaderSetupFailedCaption), getResources().getString(R.string.barcodeReaderSetupFailedMessage) + ex.getMessage());
    		barcodeReaderFailedAlert.show();
    	}
    }
    
    /**
     * Reuses an existing reader by restarting its search. On first use it builds the reader from
     * the factory. For HF NFC readers it prepares the NFC pending intent and filters before the
     * search starts, because onResume needs them to enable foreground dispatch.
     */
    private void initialiseCardReader()  throws Exception
    {
    	try
    	{
	    	if(cardReader != null)
	    	{
	    		cardReader.startCardSearch();
	    	}
	    	else
	    	{
				cardReader = new CardReaderFactory(this).getReaderInstance();
				if (devEnvironment.isCardReaderHFNFC())
				    setupIntent();

            cardReader.startCardSearch();
	    	}
    	}
        catch(Exception ex)
        {
            // Only the message is carried forward; the original exception type and stack are
            // dropped.
            throw new Exception(ex.getMessage()+"");
        }
    }
    
    /**
     * The card reader starts first. If it fails, the rethrow skips barcode reader setup, and one
     * dialog is shown whose text is prefixed with the card or barcode start-failure string.
     */
    private void startCardReaders()
    {
    	try
    	{
			try
			{				
				initialiseCardReader();
			}
			catch (Exception e1)
			{
				throw new Exception(getResources().getString(R.string.nfcReaderFailToStart) + e1.getMessage());
			}
			
			try
			{
				initialiseBarcodeReader();					
			}
			catch(Exception e)
			{
				throw new Exception(getResources().getString(R.string.barcodeReaderFailToStart) + e.getMessage());
			}
    	}
    	catch(Exception e)
    	{
    		TalreroAlertDialog startReaderFailed = new TalreroAlertDialog(this, getResources().getString(R.string.startReaderFailed), e.getMessage()+"");
    		startReaderFailed.show();
    	}
    }

    /**
     * The three values travel as Object varargs: card number, login id, and isSave boxed to
     * Boolean. doInBackground casts them back in the same order.
     */
    private void fetchCardDetails(String cardNumber, String loginId, boolean isSave)
    {
        FetchCardDetailsAsyncTask fetchCardDetailsAsyncTask = new FetchCardDetailsAsyncTask();
        fetchCardDetailsAsyncTask.execute(cardNumber, loginId, isSave);
    }
    
    @SuppressLint("InlinedApi")
	public void handleCardNumber(String cardNumber)
    {
    	try
    	{
    		stopCardReaders();

            if(card == null)
            {
					if (cardNumber.length() == (cardReader.getCardNumberLength()))
					{
						EditText cardNoEntryField = (EditText) findViewById(R.id.cardNoEntryField);
						cardNoEntryField.setText(cardNumber);

						EditText remarksEntryField = (EditText) findViewById(R.id.remarksEntryField);
						EditText customerNameEntryField = (EditText) findViewById(R.id.customerNameEntryField);

						// Focus moves off the card field to whichever of the two fields does not
						// already hold it. When the card field loses focus, its listener starts
						// the lookup with isSave false.
						if (customerNameEntryField.hasFocus())
							remarksEntryField.requestFocus();
						else
							customerNameEntryField.requestFocus();
					}
					else
					{
						TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber);
						cardReaderValidationDBox.show();
					}
            }
    	}
    	catch(Exception e)
    	{
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            cardReaderValidationDBox.show();
    	}
    }
    
    /**
     * Follows the same checks as handleCardNumber. The card field is focused before its text is
     * set: if it did not already have focus, the gained-focus branch runs first and clears the
     * fields. The scanned text therefore survives, and moving focus away then starts the lookup.
     */
    public void handleBarcodeNumber(String cardNumber)
    {
    	try
    	{
    		stopCardReaders();

            if(card == null)
    		{
					if (cardNumber.length() == (cardReader.getCardNumberLength())) 
					{
						((EditText) findViewById(R.id.cardNoEntryField)).requestFocus();
						((EditText) findViewById(R.id.cardNoEntryField)).setText(cardNumber);

						EditText remarksEntryField = (EditText) findViewById(R.id.remarksEntryField);
                        EditText customerNameEntryField = (EditText) findViewById(R.id.customerNameEntryField);

                        if(customerNameEntryField.hasFocus())
                            remarksEntryField.requestFocus();
                        else
                            customerNameEntryField.requestFocus();
					}
					else 
					{
						TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeRead), getResources().getString(R.string.CardReadInvalidLength) + " "+ cardNumber);
						cardReaderValidationDBox.show();
					}
    		}
    	}
    	catch(Exception e)
    	{
    		TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReaderStopCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
    		cardReaderValidationDBox.show();
    	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// On a scanner key the reader is started on key-up, except for the PDA-broadcast type,
		// which onResume starts instead. Only a first, non-repeated back key-up goes to the base
		// class. Every other key is consumed by returning true.
		if(PDABarcodeReader.isValidScannerKey(keyCode))
		{
			try
			{
				if(!devEnvironment.isBarcodeReaderTypeValid())
					throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
					
				if(barcodeReader != null && !devEnvironment.isBarcodeReaderPDABroadcast())
					barcodeReader.startBarcodeReader();
			}
			catch(Exception e)
			{
				TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReadFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
				barcodeScanFailedAlert.show();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			return super.onKeyUp(keyCode, event);	
		}

		return true;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setupIntent()
	{
		// The pending intent reopens this activity with SINGLE_TOP, so tag discoveries reach
		// onNewIntent on the running instance. The single filter matches ACTION_TAG_DISCOVERED,
		// the only action that resolveIntent handles.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);	
		mFilters = new IntentFilter[] { techFilter };
	}

	public void handleCardSearchProgress(String cardProgress, Integer criticality)
    {
		// Criticality 0 replaces any visible toast with a centred short one. Criticality 1 shows
		// an alert. Any other value is ignored.
		if(criticality == 0) 
		{
			if(cardProgressToast != null)
				cardProgressToast.cancel();
			
			cardProgressToast = Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT);
			cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
			cardProgressToast.show();
		}
		else if(criticality == 1)
		{
			TalreroAlertDialog cardSearchProgressAlert = new TalreroAlertDialog(this, getResources().getString(R.string.cardreadFailedCaption), cardProgress+"");
			cardSearchProgressAlert.show();
		}
    }
	
	@Override
    public void onResume()
    { 
		try
		{
			// cardReader is created only when the card field first gains focus, so on the first
			// resume it may be null and is skipped. Afterwards a stopped search is restarted
			// before NFC dispatch is enabled.
			if(cardReader != null && cardReader.getCardReaderStatus() == false)
				cardReader.startCardSearch();
	
			enableForegroundDispatch();			
		}
		catch(CardReader.InvalidCardReaderRequestException e)
		{
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.cardReaderErrorGoHome) + e.getMessage());
        	cardReaderResultDBox.show();
		}
		
		try
		{				
			// Only the PDA-broadcast barcode reader is restarted on resume. The other types are
			// started by setup or by the scanner key.
			if(barcodeReader != null && devEnvironment.isBarcodeReaderPDABroadcast())
			{
				if(barcodeReader.getBarcodeReaderStatus() == false)
					barcodeReader.startBarcodeReader();					
			}
		}
		catch(BarcodeReader.BarcodeReaderException e)
		{
			TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStartCaption), e.getMessage()+"");
			startReaderFailedAlert.show();
		}

        super.onResume();
    }
	
	@Override
	public void onNewIntent(Intent intent) 
	{
		try 
		{				
			// NFC intents are acted on only when the card reader is configured as HF NFC. Any
			// error from resolving the tag is shown as a card read dialog.
			if(devEnvironment.isCardReaderHFNFC())
				resolveIntent(intent);
		} 
		catch (Exception ex) 
		{
            TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), ex.getMessage());
            cardReaderResultDBox.show();
		}
	}
	
    @Override
    public void onPause()
    {   
    	try 
    	{ 
    		Thread.sleep(500);
    		
    		// Any exception while stopping is swallowed, so super.onPause is still reached.
    		if ((cardReader != null) && cardReader.getCardReaderStatus()) 
    			cardReader.stopCardSearch();	    	
	    	
	    	// Enabled in onResume and disabled here, so that dispatch is active only while this
	    	// activity is in the foreground.
	    	disableForegroundDispatch();	    	
	    	
	    	// Mirrors onResume: only the PDA-broadcast barcode reader is stopped on pause.
	    	if(barcodeReader != null && devEnvironment.isBarcodeReaderPDABroadcast())
	    	{
				if(barcodeReader.getBarcodeReaderStatus())
					barcodeReader.stopBarcodeReader();
	    	}
    	} catch (Exception ex) 
		{ 
    	} 

    	super.onPause();
    }
    
	@Override
	public void onBarcodeRead(String barcode)
	{
		handleBarcodeNumber(barcode);		
	}

	@Override
	public void onBarcodeReadFailed(String failureMessage)
	{
		TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReadErrorCaption), failureMessage+"");
		barcodeReadFailed.show();
	}
	
	@SuppressLint("InlinedApi")
	public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException 
	{		
		// Only tag-discovered intents are handled. The tag id bytes are converted to a hex string
		// at a fixed length equal to the byte count. A null or empty result is ignored, and
		// conversion or handling errors show an NFC read dialog.
		String action = intent.getAction();
		
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
		{
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			byte[] tagNumber = tagFromIntent.getId();

			try
			{
				String cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length,this);
							
				if(cardNumberStrg != null && cardNumberStrg.compareTo("") != 0)
				{
					// The card number is the first 8 hex digits of the tag id
					String result = cardNumberStrg.substring(0, 8);
					handleCardNumber(result);
				}
			}
			catch(Exception e)
			{
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.nfc_card_read), e.getMessage());
    			cardReaderValidationDBox.show();
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
    }

    /**
     * Readers are released before CardActivity is started. This activity itself is not finished
     * here.
     */
    public void handleCancelButtonClick(View v)
    {
    	performPreExitOperation();
    	goToCardScreen();
    }

    private void goToCardScreen()
	{
		Intent intent = new Intent(this, CardActivity.class);
		startActivity(intent);
	}
	
	/**
	 * With a number in the card field and no card loaded yet, the lookup runs with isSave true,
	 * and its success clicks the save button again. With an empty field, or a card already loaded,
	 * table availability is checked directly. The login id is read from preference slot 0.
	 */
	public void handleOkButtonClick(View v)
	{
		try
		{
			if(transaction != null)
			{
				EditText customerNameEntryField = (EditText) findViewById(R.id.customerNameEntryField);
				EditText cardNoEntryField = (EditText) findViewById(R.id.cardNoEntryField);

				String cardNumber = cardNoEntryField.getText().toString();

				if(cardNumber.compareTo("") != 0 && card == null) {
					fetchCardDetails(cardNumber, preferencesHandler.getSharedPreferenceValue(0),true);
				}else
				{
					ConfirmTableAvailabilityTask confirmTableReservationTask = new ConfirmTableAvailabilityTask();
					confirmTableReservationTask.execute(String.valueOf(transaction.getOrderHeader().getTableId()));
				}

            }
		}
		catch(Exception e)
		{
			TalreroAlertDialog okFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.validateInformationFailed), getResources().getString(R.string.exceptionTitle) + e.getMessage());
			okFailedAlert.show();
		}
	}
	
	/**
	 * The status is "OK" from a successful lookup, or else the exception message from
	 * doInBackground, which is rethrown and shown. Card id "-1" is rejected, but that card stays
	 * set, so a later OK skips the lookup and table confirmation treats it as no card.
	 */
	private void handleCardDetailsResponse(String status, Boolean isSave)
	{
		try
		{
			if(status.compareTo("OK") == 0)
			{
				if(card.getCardId().compareTo("-1") == 0)
                    throw new Exception(getResources().getString(R.string.tappedInvalidCardMsg));

                String customerName = "";

				if(card.getCustomerName() != null && card.getCustomerName().compareTo("") != 0)
					customerName = card.getCustomerName();

				// The missing-name warning is shown only for a lookup started by leaving the
				// field. During a save the flow continues without it.
				if(customerName != null && customerName.compareTo("") == 0 && !isSave)
				{
					TalreroAlertDialog noCustomerNameAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.validCard), getResources().getString(R.string.carddValidationError));
					noCustomerNameAlertDBox.show();
				}

				((EditText) findViewById(R.id.cardNoEntryField)).setText(card.getCardNumber());
				((EditText) findViewById(R.id.customerNameEntryField)).setEnabled(false);
				((EditText) findViewById(R.id.customerNameEntryField)).setText(customerName);

				// Performs a click on the saveOrderInformation button, so the submission continues
				// once the card details are in place.
				if(isSave)
					((Button) findViewById(R.id.saveOrderInformation)).performClick();
			}
            else
                throw new Exception(status);

		}
        catch(Exception e)
        {
            ((EditText) findViewById(R.id.cardNoEntryField)).requestFocus();
			// Refocusing the card field, if it was not focused, runs its gained-focus branch,
			// which clears the card and restarts the readers for another attempt.
			TalreroAlertDialog detailsFetchFailed = new TalreroAlertDialog(this, getResources().getString(R.string.customerDetailFetch), e.getMessage() + "");
			detailsFetchFailed.show();
		}
	}
	
	/**
	 * Expects a KeyValueStruct whose Key is "TableStatus" and whose Value is "Vacant" or
	 * "Occupied". Any other key, value or non-OK status ends in the error dialog.
	 */
	private void handleConfirmTableAvailability(String responseStatus, SoapObject response)
	{
		try
		{
			if(responseStatus.compareTo("OK") == 0)
			{
				SoapObject responseElement = (SoapObject) response.getProperty("KeyValueStruct");
				String key = responseElement.getPropertyAsString("Key");
				String value = responseElement.getPropertyAsString("Value");
				
				if(key.compareTo("TableStatus") == 0)
				{
					if(value.compareTo("Vacant") == 0)
					{
                        EditText editTextOnScreen = (EditText) findViewById(R.id.remarksEntryField);
                        String remarks = editTextOnScreen.getText().toString();
                        // These are the values used when no valid card is loaded. For example,
                        // with no card, setCardId(-1) and empty number and name are stored. A card
                        // with id "123" gives setCardId(123), plus that card's number and name.
                        String cardId = "-1";
                        String cardNumber = "";
                        String customerName = "";

						if(card != null && card.getCardId().compareTo("-1") != 0)
                        {
                            cardId = card.getCardId();
                            cardNumber = card.getCardNumber();
                            customerName = card.getCustomerName();
                        }

                        transaction.getOrderHeader().setCardId(Integer.parseInt(cardId));
                        transaction.getOrderHeader().setCardNumber(cardNumber);
                        transaction.getOrderHeader().setRemarks(remarks);
                        transaction.getOrderHeader().setCustomerName(customerName);

                        preferencesHandler.saveSharedPrefProperty(5, cardNumber);

                        // Readers are released before ProductsActivity takes over with the updated
                        // Transaction.
                        performPreExitOperation();

						Intent intent = new Intent(this, ProductsActivity.class);
						intent.putExtra("Transaction", transaction);
						startActivity(intent);
					}
					else if(value.compareTo("Occupied") == 0)
					{
						TalreroAlertDialog tableOccupiedAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.tableOccupied), getResources().getString(R.string.chooseOtherTable));
						// The dialog cannot be dismissed; its OK button returns to CardActivity.
						tableOccupiedAlertDBox.setCancelable(false);
						tableOccupiedAlertDBox.setPositiveButton(getResources().getString(R.string.OK), 
							  										new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int which) 
																			{
																				goToCardScreen();
																			}
																		});
						tableOccupiedAlertDBox.show();
					}
					else
						throw new Exception(getResources().getString(R.string.InvalidValueMsg) + value);
				}
				else
					throw new Exception("Invalid response. Key: " + key + "\nValue: " + value);
			}
			else
                throw new Exception(responseStatus);
		}
		catch(Exception e)
		{
			TalreroAlertDialog fetchTableStatusFailed = new TalreroAlertDialog(this, "Fetch Table Status", e.getMessage()+"");
			fetchTableStatusFailed.show();
		}

	}
	
	private void enableForegroundDispatch()
	{
		// Both dispatch methods are no-ops unless the reader is HF NFC and setupIntent has
		// obtained an adapter.
		if(devEnvironment.isCardReaderHFNFC() && mAdapter != null)
			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
	}
	
	private void disableForegroundDispatch()
	{
		if(devEnvironment.isCardReaderHFNFC() && mAdapter != null)
			mAdapter.disableForegroundDispatch(this);		
	}
	
	/**
	 * Stops only the readers that report running. A PDA-broadcast barcode reader is also dropped
	 * to null, so the resume, pause and key handlers skip it until initialiseBarcodeReader builds
	 * a new one.
	 */
	private void stopCardReaders() throws CardReader.InvalidCardReaderRequestException, BarcodeReader.BarcodeReaderException
	{
		if ((cardReader != null) && cardReader.getCardReaderStatus()) {
			cardReader.stopCardSearch();	    	 
		}
		if((barcodeReader != null) && barcodeReader.getBarcodeReaderStatus())
		{
			barcodeReader.stopBarcodeReader();
			
			if(devEnvironment.isBarcodeReaderPDABroadcast())
				barcodeReader = null;
		}
	}
	
	/**
	 * Exceptions are swallowed, and each release method also catches its own, so leaving the
	 * screen is never blocked by reader errors.
	 */
	private void performPreExitOperation()
	{
		try
		{
			releaseCardReader();
			releaseBarcodeReader();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * cardReaderReleased becomes true after the first call, whether or not a reader existed or the
	 * release succeeded, so every later call does nothing.
	 */
	private void releaseCardReader()
	{
		if(cardReaderReleased == false)
		{
			try
			{
				if(cardReader != null)
				{
					if(cardReader.getCardReaderStatus())
						cardReader.stopCardSearch();
					
					cardReader.releaseReader();
				}
			}
			catch(Exception e)
			{
				
			}

			cardReaderReleased = true;
		}
	}
	
	/**
	 * barcodeReaderReleased is set only after a non-null reader is released without error. A null
	 * or failing reader leaves the flag false, so the next call tries again.
	 */
	private void releaseBarcodeReader()
	{
		if(barcodeReaderReleased == false)
		{
			try
			{
				if(barcodeReader != null)
				{
					if(barcodeReader.getBarcodeReaderStatus())
						barcodeReader.stopBarcodeReader();
					
					barcodeReader.releaseBarcodeReader();
					
					barcodeReaderReleased = true;
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}
    
    @Override
    protected void onStop()
    {
    	// Cancels any pending card progress toast so it does not stay on screen after this
    	// activity is hidden.
    	if(cardProgressToast != null)
			cardProgressToast.cancel();
		
    	super.onStop();
    }
    
    @Override 				
	public void onDestroy() 
	{
    	// Thanks to the released flags, this only releases readers that were not already released
    	// on an earlier exit path.
    	performPreExitOperation();

		super.onDestroy();
	}

    @Override
    public void handleFoundationConfig(View currentView)
    {
        // In customer mode, config and logout clicks do nothing, and home first requires
        // authorization, whose result returns in onActivityResult.
        if(!devEnvironment.isCustomerMode())
        {
            performPreExitOperation();
            super.handleFoundationConfig(currentView);
        }
    }

    @Override
    public void handleFoundationHome(View currentView)
    {
        if(!devEnvironment.isCustomerMode())
        {
            performPreExitOperation();
            super.handleFoundationHome(currentView);
        }
        else
        {
            promptAuthorization(this, REQUEST_CODE, SUB_REQUEST_CODE_HOME, "Authorization Needed");
        }
    }

    @Override
    public void handleFoundationLogout(View currentView)
    {
        if(!devEnvironment.isCustomerMode())
        {
            performPreExitOperation();
            super.handleFoundationLogout(currentView);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Only a dialog is shown; the base back handling is not called, so back does not leave
        // this screen.
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result code 9000 is handled. Status "Exit" does nothing. "Success" with
        // SUB_REQUEST_CODE_HOME calls the base home handler directly, skipping this class's
        // customer-mode check. Any other status is shown as an authorization failure. Any other
        // result code, or an unknown sub-request, ends in a non-cancelable error dialog.
        if(requestCode == REQUEST_CODE)
        {
            try
            {
                switch(resultCode)
                {
                    case 9000:
                        Bundle bundle = data.getExtras();
                        String status = bundle.getString("Status");

                        if(status.compareTo("Exit") != 0)
                        {
                            if(status.compareTo("Success") == 0)
                            {
                                int subRequestCode = bundle.getInt("SubRequest");
                                if(subRequestCode == SUB_REQUEST_CODE_HOME)
                                    super.handleFoundationHome(findViewById(R.id.iconFoundationHome));
                                else
                                    throw new Exception("Sub request not handheld, Code: " + subRequestCode);
                            }
                            else
                            {
                                TalreroAlertDialog authorizeFailed = new TalreroAlertDialog(this, "Authorization - Failed", status + "");
                                authorizeFailed.show();
                            }
                        }
                        break;

                    default:
                        throw new Exception("There is no action found for -\nRequestCode: " + requestCode + "\nResponseCode: " + resultCode);
                }
            }
            catch(Exception ex)
            {
                TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", ex.getMessage()+"");
                customerDetailsAlertBox.setCancelable(false);
                customerDetailsAlertBox.show();
            }
        }
    }

    /**
     * isSave is stored by doInBackground and read in onPostExecute, which runs on the UI thread
     * after doInBackground returns.
     */
    private class FetchCardDetailsAsyncTask extends AsyncTask<Object, String, String>
    {
        private TalreroProgressDialog progressDialog;
        private Boolean isSave;
        @Override

        protected void onPreExecute()
        {
            progressDialog = new TalreroProgressDialog(OrderInformationActivity.this, getResources().getString(R.string.fetchCardFailed));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params)
        {
            // Remains "OK" unless the lookup throws. In that case the exception message becomes
            // the status that handleCardDetailsResponse shows; a null message becomes "null".
            String status = "OK";
            String cardNumber = (String)params[0];
            String loginId = (String)params[1];
            isSave = (Boolean)params[2];

            try
            {
                if(Utilities.isNetworkAvailable(OrderInformationActivity.this))
                {
                    // card is assigned on the background thread and read on the UI thread in
                    // onPostExecute. It is read from the server whatever the reader: the order
                    // needs only its id, number and customer.
                    card = new ReadOnlyCard(new Server(OrderInformationActivity.this), loginId, cardNumber);
                }
                else
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
            }
            catch(Exception Ex)
            {
                status = Ex.getMessage()+"";
            }

            return status;
        }

        @Override
        public void onPostExecute(String responseStatus)
        {
            // The dialog is dismissed only if it is still showing, and the response is always
            // passed on afterwards.
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            handleCardDetailsResponse(responseStatus, isSave);
        }
    }

    /**
     * Drives the card flow from focus on the card number field. Gaining focus prepares for a new
     * read, and losing focus looks up whatever was typed or scanned.
     */
    private class CardNoFieldFocusChangeListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            final EditText cardNoEntryField =  (EditText) findViewById(R.id.cardNoEntryField);
            EditText customerNameEntryField = (EditText) findViewById(R.id.customerNameEntryField);

            try
            {
                if(v.getId() == cardNoEntryField.getId())
                {
                    if(hasFocus)
                    {
                        // Gaining focus discards the loaded card, clears both fields, re-enables
                        // the customer name and starts the readers. For example, typing a number
                        // and then tapping remarks starts a lookup with isSave false.
                        card = null;

                        cardNoEntryField.setText("");
                        customerNameEntryField.setText("");
                        customerNameEntryField.setEnabled(true);
                        startCardReaders();
                    }
                    else
                    {
                        String cardNumber = cardNoEntryField.getText().toString();

                        if (cardNumber.compareTo("") != 0)
                        {
                            String loginId = preferencesHandler.getSharedPreferenceValue(0);
                            fetchCardDetails(cardNumber, loginId,false);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                TalreroAlertDialog cardDetailsFetchFailed = new TalreroAlertDialog(OrderInformationActivity.this, getResources().getString(R.string.fetchCardDetailsFailedCaption), e.getMessage()+"");
                cardDetailsFetchFailed.show();
            }
        }
    }

    /**
     * The SOAP response is kept in a field so that onPostExecute can pass it on.
     * handleConfirmTableAvailability reads it only when the status is "OK".
     */
    private class ConfirmTableAvailabilityTask extends AsyncTask<String, String, String>
    {
        private TalreroProgressDialog progressDialog;
        private SoapObject confTableReservationResponse;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new TalreroProgressDialog(OrderInformationActivity.this, getResources().getString(R.string.conformingTableAvailability));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String status = "OK";
            String tableId = params[0];

            // Sends the table id, given as a string, as the single "tableId" parameter of the
            // CheckTableAvailability call.
            ArrayList<NameValuePair> confirmTableReservationParams = new ArrayList<NameValuePair>();
            confirmTableReservationParams.add(new BasicNameValuePair("tableId", tableId));

            try
            {
                if(Utilities.isNetworkAvailable(OrderInformationActivity.this))
                    confTableReservationResponse = ServerCallHandler.performServerWSCall(new Server(OrderInformationActivity.this), "CheckTableAvailability", "http://vendor.example/CheckTableAvailability", confirmTableReservationParams);
                else
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
            }
            catch(Exception e)
            {
                // On failure the exception message becomes the status, and the response field
                // keeps whatever value it had, usually null.
                status = e.getMessage()+"";
            }

            return status;
        }

        @Override
        public void onPostExecute(final String responseStatus)
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            handleConfirmTableAvailability(responseStatus, confTableReservationResponse);
        }
    }
}
