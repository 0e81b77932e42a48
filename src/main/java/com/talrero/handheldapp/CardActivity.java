/*
 * Runs the handheld's card screen. onCreate reads preference flags to show or hide buttons, sends
 * customer-mode devices to FacilityActivity or, when preference 145 is set, to FnBTabActivity, and
 * otherwise starts the card and barcode readers. A number that is typed, read from an NFC tag or
 * scanned goes through handleCardNumber or handleBarcodeNumber, which stop the readers and run
 * FetchCardDetailsTask; handleCardDetailsDisplay then renders the card, possibly several times as
 * summary callbacks arrive. On write-capable readers a Timer posts SaveLoadValuesDetailsTask to
 * the main thread each sync period; onPause cancels it and onResume schedules a wrapper.
 * Navigation handlers release the readers before leaving.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.attraction.ScheduleDetails;
import com.talrero.parafaithhlibrary.barcode.AdyenBarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader.BarcodeReaderException;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader.OnBarcodeReadListener;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.barcode.PDABarcodeReader;
import com.talrero.parafaithhlibrary.barcode.ZebraTC70BarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReader.InvalidCardReaderRequestException;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.card.CardReaderFactory.CardReaderFactoryException;
import com.talrero.parafaithhlibrary.card.CardReaderWriter;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.card.ReadWriteCard;
import com.talrero.parafaithhlibrary.card.loadvalue.LoadBonusDataSource;
import com.talrero.parafaithhlibrary.facility.FacilityMapDTO;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment.DeviceEnvironmentException;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler.SavePreferencesException;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.lookups.LookupValuesDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.waiver.AccountCreditPlusSummary;
import com.talrero.parafaithhlibrary.waiver.AccountSummary;
import com.talrero.parafaithhlibrary.waiver.BusinessDateTime;
import com.talrero.parafaithhlibrary.waiver.SiteTime;
import com.talrero.parafaithhlibrary.weeklycollection.WeeklyCollectionPOSReportDTO;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * The activity is both the screen and the barcode listener: onBarcodeRead and onBarcodeReadFailed
 * receive scan results, and the public handleCardNumber, handleCardSearchProgress and
 * resolveIntent methods take card input from typing or NFC intents. The activity is passed to both
 * reader factories as their context. Most state is kept in fields shared between the UI thread,
 * AsyncTask background threads and the load values Timer thread, so the order in which tasks
 * finish decides what is on screen.
 */
public class CardActivity extends FoundationActivity implements OnBarcodeReadListener{

        /**
         * onActivityResult accepts this code and does nothing with it; any other request code
         * shows an alert that names the code.
         */
        public static final int REQUEST_CODE = 0;

        /**
         * Set in onCreate and consulted by nearly every handler to pick behaviour by reader type
         * (HF NFC, Adyen, PDA broadcast, TC70X) and by write capability.
         */
        private DeviceEnvironment devEnv;
        /**
         * Created first in onCreate; all preference reads and writes in this class go through it
         * using numeric slot indexes.
         */
        private PreferencesHandler prefHandler;
        /**
         * Assigned on a background thread by FetchCardDetailsTask.doInBackground and read on the
         * UI thread afterwards. It stays null until a fetch completes, so handlers that call
         * card.getCardId() or card.getCredits() expect a card to have been fetched first; a failed
         * fetch leaves the previous card in place.
         */
        private Card card;
        /**
         * Made in startCardReaders and replaced in handleOnCardTap after the old one is released;
         * stays null when the factory throws in startCardReaders.
         */
        private CardReader cardReader;
        /**
         * Set by handleRegistrationStatus from preference 128 and reused when a regular card is
         * shown to decide whether the add-customer button appears.
         */
        private boolean isCustomerRegistrationAllowed;
        private TextView cardNumberStatus;
        /**
         * Tracks whether the extra details area is expanded; handleShowMoreCardDetails flips it
         * and each render of a card resets it to false with the "show more" button text.
         */
        private boolean moreDetailsOn;
        private EditText cardNumberField;
        private Button goButton;
        private ImageButton cardTapButton;
        /**
         * Kept so a new progress toast can cancel the previous one first, and so onStop can cancel
         * a toast still on screen.
         */
        private Toast cardProgressToast;
        /**
         * The TimerTask currently scheduled on loadValuesTimer; onPause cancels it and sets it to
         * null, which is the signal onResume checks before scheduling a replacement.
         */
        private TimerTask loadValuesTask;
        /**
         * Created once in onCreate for write-capable readers; onDestroy cancels it, which ends the
         * original task and any rescheduled wrapper.
         */
        private Timer loadValuesTimer;
        /**
         * Keeps the first TimerTask so its run body can be reused after a pause, because the
         * cancelled task object itself cannot be scheduled again.
         */
        private TimerTask loadValuesSyncTask;
        /**
         * Sync period in milliseconds, stored so onResume can reschedule with the same period that
         * onCreate used.
         */
        private long loadValuesPeriod;
        /**
         * True only after onCreate finished setting up the load values timer; gates all timer
         * handling in onResume, onPause and performPreExitOperation.
         */
        private boolean isReadWrite;
        /**
         * Parsed from preference 15 in onCreate and passed to each ReadWriteCard built by
         * FetchCardDetailsTask.
         */
        private int customerCode;
        /**
         * Batch limit for one SaveLoadValuesDetailsTask run, read from preference 30: a value
         * above 50 becomes 50 and a non-numeric value becomes 5, so "80" gives 50 and "12" gives
         * 12.
         */
        private long totalLoadValuesToSend = 0;

        /**
         * Static NFC dispatch state written by setupIntent and used by enableForegroundDispatch
         * and onPause; being static, it is shared by every instance of this activity.
         */
        private static PendingIntent mPendingIntent;
        private static IntentFilter mFilters[];
        private static NfcAdapter mAdapter;

        /**
         * Filled by the AccountSummary callback in FetchCardDetailsTask and reset to zero before
         * each new card is displayed.
         */
        double creditPlusTime;
        /**
         * Text shown in the time label with " Mins" appended; it starts as "0" so the label reads
         * as zero until AccountSummary answers, and it is parsed as a double before formatting.
         */
        String formattedCreditPlusTime = "0";

        /**
         * May be set to null by stopReaders for PDA broadcast readers; handleClearCardDetails
         * builds a new instance when it finds null.
         */
        private BarcodeReader barcodeReader;
        /**
         * Once set to true these stop further release attempts; a card tap that makes a new card
         * reader clears cardReaderReleased.
         */
        boolean cardReaderReleased, barcodeReaderReleased;

        /**
         * Startup order matters: the layout is set before any findViewById, prefHandler is built
         * before handleRegistrationStatus and the preference reads, and devEnv decides whether the
         * screen redirects or starts readers. Any exception escaping the steps below is caught
         * once at the end and shown as a screen-load alert.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {

                // The application context, not the activity, is passed to PreferencesHandler and
                // DeviceEnvironment.
                Context context = getApplicationContext();
                super.onCreate(savedInstanceState);

                //Global exception handling
                Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

                // Must come before the view lookups below, which return null without an inflated
                // layout.
                setContentView(R.layout.cardscreen);
                try {
                        // Defaults to "" so the caller comparison further down has a string to
                        // compare when the activity was started without extras.
                        String caller = "";
                        Bundle bundle = getIntent().getExtras();
                        if(bundle != null)
                                caller = bundle.getString("caller");
                        prefHandler = new PreferencesHandler(context);
                        RelativeLayout cardDetailsLyt = (RelativeLayout)findViewById(R.id.gamePlayCardDetailsLayout);
                        // 8 is the value of View.GONE, so both card detail layouts start hidden
                        // until a fetch succeeds and handleCardDetailsDisplay reveals them.
                        cardDetailsLyt.setVisibility(8);
                        RelativeLayout cardStatusLyt = (RelativeLayout)findViewById(R.id.gamePlayDetailsLayout);
                        cardStatusLyt.setVisibility(8);
                        this.moreDetailsOn = false;

                        cardNumberField = (EditText)findViewById(R.id.cardNumberEntryField);
                        cardNumberStatus = (TextView)findViewById(R.id.labelCardNumberStatus);
                        goButton = (Button)findViewById(R.id.fetchCardDetails);
                        cardTapButton = (ImageButton)findViewById(R.id.tapCardIcon);
                        // The reports button stays only when preferences 6 and 178 are both "Y";
                        // with 6 = "Y" and 178 = "N" it is hidden.
                        if ((prefHandler.getSharedPreferenceValue(6).compareTo("Y") != 0)
                                        || (prefHandler.getSharedPreferenceValue(178).compareTo("Y") != 0))
                                ((Button)findViewById(R.id.viewReports)).setVisibility(8);
                        // Only an exact "N" in preference 181 hides the sales button; any other
                        // value, including an empty one, leaves it shown.
                        if (prefHandler.getSharedPreferenceValue(181).compareTo("N") == 0)
                                ((Button)findViewById(R.id.showTodaySalesButton)).setVisibility(8);

                        // Boolean.valueOf returns true only for the text "true" in any letter
                        // case, so a value such as "Y" keeps both reschedule buttons hidden.
                        if (Boolean.valueOf(prefHandler.getSharedPreferenceValue(193)))
                        {
                                findViewById(R.id.rescheduleAttractions).setVisibility(View.VISIBLE);
                                findViewById(R.id.rescheduleAttractionsBooking).setVisibility(View.VISIBLE);
                        }

                        // Reads preferences 128 and 35, so it has to run after prefHandler is
                        // created.
                        handleRegistrationStatus();
                        //Dev-env checks
                        try {
                                // Builds the device environment that every later branch of
                                // onCreate depends on; a construction failure is reported in an
                                // alert with the exception message.
                                devEnv = new DeviceEnvironment(context);
                        } catch (DeviceEnvironmentException e) {
                                TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardScreenSetupCaption), getResources().getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
                                cardScreenDBox.show();
                        }

                        // Customer-mode devices go straight to FacilityActivity with CLEAR_TOP,
                        // and none of the reader or timer setup below runs for them.
                        if (devEnv.isCustomerMode())
                        {
                                //Dev environment is set to customer mode. Move to Facility purchase screen
                                moveToScreen(FacilityActivity.class);

                        }
                        else
                        {
                                // Preference 145 holds facility data as a Gson string; when it is
                                // non-empty the screen moves on to FnBTabActivity, unless
                                // FnBTabActivity itself launched this screen with the "caller"
                                // extra, which keeps the two screens from redirecting to each
                                // other.
                                String facilitiesGsonString = prefHandler.getSharedPreferenceValue(145);
                                if (caller.compareTo("FnBTabActivity") != 0 && facilitiesGsonString != null && facilitiesGsonString.compareTo("") != 0)
                                        moveToScreen(FnBTabActivity.class);
                                else
                                {
                                        // Only write-capable readers keep load bonus records on
                                        // the device, so only they purge old records, parse the
                                        // customer code and start the periodic upload timer.
                                        if (devEnv.isCardReaderWriteCapable())
                                        {
                                                //Purge Load Bonus Data
                                                try
                                                {
                                                        // The data source is opened, purged and closed in
                                                        // sequence here; a purge count above zero is
                                                        // reported with the number of records removed.
                                                        LoadBonusDataSource lbDataSource = new LoadBonusDataSource(getApplicationContext());
                                                        lbDataSource.open();
                                                        int purgeCount = lbDataSource.purgeLoadBonusRecords();
                                                        lbDataSource.close();

                                                        if (purgeCount != 0)
                                                                new TalreroAlertDialog(this, getResources().getString(R.string.CardLoadBonusPurgeCaption), getResources().getString(R.string.CardLoadBonusPurgeSuccess) + " " + String.valueOf(purgeCount) + getResources().getString(R.string.recordPurgeCaption)).show();
                                                }
                                                catch(Exception ex)
                                                {
                                                        // A purge failure is reported but setup continues,
                                                        // so the timer and readers still start.
                                                        new TalreroAlertDialog(this, getResources().getString(R.string.CardLoadBonusPurgeCaption), getResources().getString(R.string.CardLoadBonusPurgeFailure) + ex.getMessage()).show();
                                                }
                                                try
                                                {
                                                        // A non-numeric customer code shows an alert and
                                                        // returns from onCreate, skipping the timer,
                                                        // startCardReaders and the schedule data loading
                                                        // below.
                                                        customerCode = Integer.parseInt(prefHandler.getSharedPreferenceValue(15));
                                                } catch (NumberFormatException e) {
                                                        new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), getResources().getString(R.string.CardInvalidCustomerCodeMsg)).show();
                                                        return;
                                                }
                                                // Created on the main thread, so runnables posted to
                                                // it run on the UI thread even though the Timer
                                                // fires on its own thread; the AsyncTask is
                                                // therefore started from the UI thread.
                                                final Handler loadValuesHandler =new Handler();
                                                loadValuesTimer = new Timer();
                                                // Each timer tick does no work itself; it posts a
                                                // runnable that starts a new
                                                // SaveLoadValuesDetailsTask with the device MAC id.
                                                loadValuesTask = new TimerTask()
                                                {
                                                        public void run()
                                                        {

                                                                loadValuesHandler.post(new Runnable()
                                                                {
                                                                        @SuppressLint("InlinedApi")
                                                                        public void run()
                                                                        {
                                                                                //Execute the async task
                                                                                SaveLoadValuesDetailsTask loadBonusTask = new SaveLoadValuesDetailsTask();

                                                                                // On Honeycomb and later, execute() uses a serial
                                                                                // executor shared by all AsyncTasks, so the thread
                                                                                // pool executor lets the upload run alongside other
                                                                                // tasks such as a card fetch.
                                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                                                                        loadBonusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, devEnv.getMacId());
                                                                                else
                                                                                        loadBonusTask.execute(devEnv.getMacId());
                                                                        }

                                                                });
                                                        }
                                                };

                                                // The saved reference lets onResume reuse this
                                                // task's run body inside a new TimerTask after
                                                // onPause has cancelled the scheduled one.
                                                loadValuesSyncTask = loadValuesTask;
                                                long syncFrequency;
                                                //Read Sync Frequency Preference Value
                                                String syncFrequencyStr =  prefHandler.getSharedPreferenceValue(29);
                                                // Parses preference 29 as seconds: "900" becomes
                                                // 600, "0" or "-5" become 180, a non-numeric value
                                                // becomes 180 and "120" stays 120; the result is
                                                // then multiplied by 1000, so "120" ends as 120000
                                                // ms.
                                                try
                                                {
                                                        syncFrequency = Long.parseLong(syncFrequencyStr);
                                                        //Value more than 10 minutes becomes 600 secs.
                                                        if (syncFrequency > 600)
                                                                syncFrequency = 600; //Max 10 minutes
                                                        else if (syncFrequency <= 0)
                                                                syncFrequency = 180; //Default frequency
                                                } catch (NumberFormatException e) {
                                                        //Default frequency = 180 secs if null or invalid
                                                        syncFrequency = 180;
                                                }

                                                //Convert to milli sec
                                                syncFrequency = syncFrequency * 1000;
                                                //Read Load Bonus max. Max Value Sync Batch Size Preference Value
                                                try
                                                {
                                                        // The batch limit is capped at 50 and falls back to
                                                        // 5 when preference 30 is not a number; values of 50
                                                        // or less are kept as read.
                                                        totalLoadValuesToSend = Long.parseLong(prefHandler.getSharedPreferenceValue(30));
                                                        //Value more than 50 becomes 50.
                                                        if (totalLoadValuesToSend > 50)
                                                                totalLoadValuesToSend = 50; //Max. 50
                                                } catch (NumberFormatException e) {
                                                        //Default number of recs to be sent = 5 if null or invalid
                                                        totalLoadValuesToSend = 5;
                                                }

                                                // The same period is stored for onResume; the first
                                                // run starts 30 seconds after creation, so with
                                                // "120" the uploads run at 30 s, 150 s, 270 s and so
                                                // on.
                                                loadValuesPeriod = syncFrequency;
                                                loadValuesTimer.schedule(loadValuesTask, 30000, syncFrequency);
                                                // Set last, so a failure earlier in this block
                                                // leaves the timer handling in onPause and onResume
                                                // switched off.
                                                isReadWrite = true;
                                        }

                                        // Runs for every device that reached this branch, whether
                                        // or not the reader is write capable.
                                        startCardReaders();

                                        //Get preference value to schedule
					if (Boolean.valueOf(prefHandler.getSharedPreferenceValue(193)))
					{
						// When both cached slots 195 and 196 are empty, loadGetLookUp fetches the
						// colour codes from the server and then chains the facility map fetch;
						// otherwise loadPreferenceToSchedule rebuilds ScheduleDetails from the
						// cached JSON.
						if ((prefHandler.getSharedPreferenceValue(195).equals("")) && (prefHandler.getSharedPreferenceValue(196).equals("")))
						{
							loadGetLookUp();
						}
						else
						{
							loadPreferenceToSchedule();
						}
					}
					// Empties preference 217 on every startup that reaches the reader branch.
					clearRegisterdCustomerNameFromSharedPreference();
                                }
                        }
                }catch(Exception Ex)
                {
                        // Catches failures from any step of onCreate, including view lookups and
                        // preference reads, and reports them in one alert.
                        TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,getResources().getString(R.string.screenLoadFailedCaption) , getResources().getString(R.string.exceptionTitle) + Ex.getMessage());
                        cardReaderValidationDBox.show();
                }
        }

        /**
         * Card and barcode setup sit in separate try blocks, so a card reader failure still lets
         * the barcode reader start, and each failure gets its own alert.
         */
        private void startCardReaders()
        {
                //Card Reader - START
                try {
                        CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
                        // The factory chooses the reader implementation for the device; the card
                        // number length check in handleCardNumber uses the instance created here.
                        cardReader = cardReaderFactory.getReaderInstance();

                        // HF NFC readers receive tags through the activity's intents, so the
                        // PendingIntent and filter are prepared here and enabled in onResume.
                        if (devEnv.isCardReaderHFNFC())
                        {
                                setupIntent();
                        }

                        // Adyen readers do not search at startup; their search starts from
                        // handleOnCardTap on a background task.
                        if (!devEnv.isCardReaderAdyen())
                        {
                                cardReader.startCardSearch();
                        }
                } catch (Exception e) {
                        TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), getResources().getString(R.string.CardReaderUsageMsg));
                        cardReaderValidationDBox.show();
                }
                //Card Reader - END

                try {
                        BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
                        barcodeReader = barcodeReaderFactory.getReaderInstance();

                        // TC70X and Adyen barcode readers are not started here; the Adyen reader
                        // is started from a scanner key press in onKeyUp.
                        if ((barcodeReader != null) && !devEnv.isBarcodeReaderTC70X() && !devEnv.isAdyenBarcodeReader())
                                barcodeReader.startBarcodeReader();
                }
                catch (Exception ex)
                {
                        //Error during bar code reader setup, notify user
                        TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReaderSetupFailedCaption) ,
                                        getResources().getString(R.string.barcodeReaderSetupFailedMessage) + ex.getMessage());
                        barcodeReaderFailedAlert.show();
                }
        }
        
        /**
         * Shows the customer-without-card button only when preferences 128 and 35 are both "Y". A
         * preference exception leaves isCustomerDetailsWithoutCardAllowed false, so the button is
         * hidden in that case.
         */
        private void handleRegistrationStatus()
        {
                Button cardCustomerDetailsButton = (Button)findViewById(R.id.customerDetailsButton);
                boolean isCustomerDetailsWithoutCardAllowed = false;
                try {
                        String allowCustomerRegistration = prefHandler.getSharedPreferenceValue(128);
                        if ((allowCustomerRegistration != null)&&(allowCustomerRegistration.compareTo("Y") == 0))
                                isCustomerRegistrationAllowed = true;
                        else
                                isCustomerRegistrationAllowed = false;

                        String allowCustomerWithoutCard = prefHandler.getSharedPreferenceValue(35);
                        if ((allowCustomerWithoutCard != null)&&(allowCustomerWithoutCard.compareTo("Y") == 0))                  
                                isCustomerDetailsWithoutCardAllowed = true;

                } catch (SavePreferencesException e) {
                }
                if (isCustomerRegistrationAllowed &&isCustomerDetailsWithoutCardAllowed)
                        cardCustomerDetailsButton.setVisibility(View.VISIBLE);               	
                else
                        cardCustomerDetailsButton.setVisibility(View.GONE);                	

        }

        /**
         * The PendingIntent reopens this same activity class with SINGLE_TOP, so a discovered tag
         * is handed to onNewIntent of the running screen rather than creating a new one; the
         * filter matches only TAG_DISCOVERED.
         */
        @SuppressLint("NewApi")
        @TargetApi(9)
        public void setupIntent()
        {
                mAdapter = NfcAdapter.getDefaultAdapter(this);
                mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                IntentFilter techFilter=new IntentFilter("android.nfc.action.TAG_DISCOVERED");
                mFilters = new IntentFilter[] { techFilter };
        }

        /**
         * Reschedules the upload timer if onPause cancelled it, restarts a stopped card search,
         * enables NFC dispatch and restarts PDA broadcast barcode readers, then calls super last.
         */
        @SuppressLint("NewApi")
        @Override
        public void onResume()
        {
                // On the first resume after onCreate loadValuesTask is still set, so no second
                // schedule is added; only after onPause has cleared it does a wrapper get
                // scheduled, again with a 30 second delay.
                if (isReadWrite && (loadValuesTask == null) && (loadValuesSyncTask != null) && (loadValuesTimer != null))
                {
                        final TimerTask syncTask = loadValuesSyncTask;
                        loadValuesTask = new TimerTask()
                        {
                                public void run()
                                {
                                        // Delegates to the saved task's run, which posts a new
                                        // SaveLoadValuesDetailsTask through the main-thread
                                        // handler.
                                        syncTask.run();
                                }
                        };
                        loadValuesTimer.schedule(loadValuesTask, 30000, loadValuesPeriod);
                }

                try {

                        // Adyen readers are left alone because their search runs through
                        // AdyenNFCCardTask; NFC dispatch is enabled only when a card reader
                        // exists.
                        if (cardReader != null)
                        {
                                //Check and start card reader
                                if (!cardReader.getCardReaderStatus() && !devEnv.isCardReaderAdyen())
                                        cardReader.startCardSearch();

                                //Initialize the NFC reader
                                enableForegroundDispatch();
                        }
                } catch (InvalidCardReaderRequestException e) {
                        // A card reader start failure is shown with the exception message; the
                        // barcode check below still runs.
                        TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.cardReaderErrorGoHome) + e.getMessage());
                        cardReaderResultDBox.show();
                }

                try {
                        //Check and start barcode reader
                        if ((barcodeReader != null) && devEnv.isBarcodeReaderPDABroadcast() && !barcodeReader.getBarcodeReaderStatus())
                                barcodeReader.startBarcodeReader();
                } catch (BarcodeReaderException e) {
                        TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStartCaption) , "" + e.getMessage());
                        startReaderFailedAlert.show();
                }

                super.onResume();
        }

        /**
         * Foreground dispatch routes discovered tags to this activity while it is in front;
         * onPause disables it again, and Android requires that pairing.
         */
        private void enableForegroundDispatch()
        {
                if (devEnv.isCardReaderHFNFC() && (mAdapter != null))
                        mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
        }

        /**
         * Tag intents from the PendingIntent arrive here while the activity is running; they are
         * handled only for HF NFC readers, and any failure is shown in an alert.
         */
        @Override
        public void onNewIntent(Intent intent)
        {
                try
                {
                        if (devEnv.isCardReaderHFNFC())
                                resolveIntent(intent);
                }
                catch(Exception ex)
                {
                        TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), ex.getMessage());
                        cardReaderResultDBox.show();
                }
        }
        /**
         * Waits 500 ms on the UI thread, then stops the card search, cancels the upload task,
         * disables NFC dispatch and stops PDA broadcast readers. All steps share one try block
         * whose catch is empty, so an exception skips the remaining steps without notice.
         */
        @Override
        public void onPause()
        {
                try
                {
                        Thread.sleep(500);
                        //Stop card reader if its running
                        if ((cardReader != null) && cardReader.getCardReaderStatus())
                                cardReader.stopCardSearch();

                        // A cancelled TimerTask never runs again, so onResume schedules a new
                        // one and the sync ticks continue after a pause.
                        if (isReadWrite && (loadValuesTask != null))
                        {
                                // Setting the field to null is what tells onResume to schedule a
                                // replacement.
                                loadValuesTask.cancel();
                                loadValuesTask = null;
                        }

                        // Pairs with enableForegroundDispatch in onResume.
                        if (devEnv.isCardReaderHFNFC() && (mAdapter != null))
                                mAdapter.disableForegroundDispatch(this);

                        if (barcodeReader != null)
                        {
                                // Only PDA broadcast readers are stopped, matching the restart
                                // condition in onResume.
                                if (devEnv.isBarcodeReaderPDABroadcast() && barcodeReader.getBarcodeReaderStatus())
                                        barcodeReader.stopBarcodeReader();
                        }

                }catch (Exception e)
                {

                }

                super.onPause();
        }

        /**
         * Turns an NFC tag ID into a card number: the ID bytes are converted to a string by
         * Utilities, the first 8 characters are kept and passed to handleCardNumber, so a
         * 14-character result becomes its 8-character prefix.
         */
        @SuppressLint("InlinedApi")
        public void resolveIntent(Intent intent) throws InvalidCardReaderRequestException
        {
                // Intents other than TAG_DISCOVERED are ignored.
                String action = intent.getAction();

                //Handle TAG discovered
                if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        byte[] tagNumber = tagFromIntent.getId();

                        try {

                                // A result shorter than 8 characters makes substring throw; the
                                // catch below shows the message in an alert.
                                String cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length, this);

                                if ((cardNumberStrg != null)&&(cardNumberStrg.compareTo("") != 0))
                                {
                                        //Handle the tag appropriately
                                        String result = cardNumberStrg.substring(0, 8);
                                        handleCardNumber(result);
                                }

                        } catch (Exception e) {
                                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.nfc_card_read), e.getMessage());
                                cardReaderValidationDBox.show();
                        }

                }
        }

        /**
         * Handles scanned numbers with the same fetch as handleCardNumber but without its length
         * check and without writing the number into the text field. An empty barcode is rejected
         * with an alert.
         */
        public void handleBarcodeNumber(String barcodeNumber)
        {
                try
                {
                        if (barcodeNumber.compareTo("") == 0)
                                throw new BarcodeReaderException(getResources().getString(R.string.invalidBarCodeErrorMsg));

                        // Stops both readers before the fetch so no further reads arrive while it
                        // runs.
                        stopReaders();

                        //Perform Card details fetch
                        FetchCardDetailsTask cardDetailsTask = new FetchCardDetailsTask();
                        // Preference 0 is passed as the task's loginId parameter.
                        cardDetailsTask.execute(barcodeNumber, prefHandler.getSharedPreferenceValue(0));                        
                }
                catch (SavePreferencesException e) {
                        //Issue in preferences handling
                        TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReadeFetchPrefCaption), e.getMessage());
                        cardReaderValidationDBox.show();
                }
                catch (InvalidCardReaderRequestException e) {
                        //Issue in stopping card thread
                        TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadStopCardThreadCaption), e.getMessage());
                        cardReaderValidationDBox.show();
                }
                catch (BarcodeReaderException e) {
                        //Error in stopping barcode reader
                        TalreroAlertDialog stopBarcodeFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStopCaption) , e.getMessage());
                        stopBarcodeFailedAlert.show();
                }
        }

        /**
         * Stops only readers that report themselves active. A PDA broadcast barcode reader is also
         * dropped, so onResume will not restart it and handleClearCardDetails creates a fresh one.
         */
        private void stopReaders() throws InvalidCardReaderRequestException, BarcodeReaderException
        {
                if (cardReader != null)
                {
                        //If the card reading thread is alive, stop the card reading thread
                        if (cardReader.getCardReaderStatus())
                                cardReader.stopCardSearch();
                }

                if (barcodeReader != null)
                {
                        //If the barcode reader is active, stop the reader
                        if (barcodeReader.getBarcodeReaderStatus())
                        {
                                barcodeReader.stopBarcodeReader();

                                //If reader is part of PDA interface then nullify the reference
                                if (devEnv.isBarcodeReaderPDABroadcast())
                                        barcodeReader = null;
                        }

                }
        }

        //Card number handling method to handle all type of readers the same way
        @SuppressLint("InlinedApi")
        public void handleCardNumber(String cardNumber)
        {
                //Card number fetched, so turn off the card reading thread
                if ((cardReader == null) || (cardNumber.length() == cardReader.getCardNumberLength()))
                {
                        // Reached when the number length equals cardReader.getCardNumberLength(),
                        // or with no reader started, where a typed number has no length to match.
                        // Typed, tapped and scanned card numbers all take the same check.
                        try {

                                //Play sound after successful card read
                                playButtonSound();

                                // Stops both readers once a number of the right length is
                                // accepted, so the same card is not read again during the fetch.
                                stopReaders();

                                // Looks the field up by id again; it is the same view held in
                                // cardNumberField.
                                EditText textBoxOnScreen = (EditText)findViewById(R.id.cardNumberEntryField);        	
                                // Shows the accepted number, so a tapped card appears in the field
                                // as if it had been typed.
                                textBoxOnScreen.setText(cardNumber);

                                //Perform Card details fetch
                                FetchCardDetailsTask cardDetailsTask = new FetchCardDetailsTask();
                                // Preference 0 goes to the task as the loginId used for read-only
                                // cards.
                                cardDetailsTask.execute(cardNumber, prefHandler.getSharedPreferenceValue(0));

                        } catch (SavePreferencesException e) {
                                //Issue in preferences handling
                                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadFetchPreferencesCaption), e.getMessage());
                                cardReaderValidationDBox.show();
                        }
                        catch (InvalidCardReaderRequestException e) {
                                //Issue in stopping card thread
                                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadStopCardThreadCaption), e.getMessage());
                                cardReaderValidationDBox.show();
                        }
                        catch (BarcodeReaderException e) {
                                //Error in stopping barcode reader
                                TalreroAlertDialog stopBarcodeFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStopCaption) , e.getMessage());
                                stopBarcodeFailedAlert.show();
                        }
                }
                else {
                        //Card number string length is wrong, so show the alert box
                        TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber);
                        // With a reader whose card number length is 8, typing "1234" lands here
                        // and shows the invalid-length caption followed by " 1234".
                        cardReaderValidationDBox.show();
                }
        }

        /**
         * Criticality 0 replaces any current toast with a centred short toast; 1 shows an alert;
         * any other value does nothing.
         */
        public void handleCardSearchProgress(String cardProgress, Integer criticality)
        {
                if (criticality == 0)
                {
                        if (cardProgressToast != null)
                                cardProgressToast.cancel();

                        cardProgressToast = Toast.makeText(this, cardProgress , Toast.LENGTH_SHORT);
                        cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
                        cardProgressToast.show();
                }
                else if (criticality == 1)
                {
                        //Async task failure
                        TalreroAlertDialog cardSearchProgressAlert = new TalreroAlertDialog(this, getResources().getString(R.string.cardreadFailedCaption) , "" + cardProgress);
                        cardSearchProgressAlert.show();
                }
        }

        //Card number fetch button action handler
        public void handleFetchCardDetails(View view)
        {
                // Routes a typed number through handleCardNumber so it gets the same length check
                // as a tapped card.
                EditText cardNumberField = (EditText)findViewById(R.id.cardNumberEntryField);
                handleCardNumber(cardNumberField.getText().toString());
        }

        public void handleReports(View view)
        {

                // CLEAR_TOP and the "callerTask" extra identify this screen to ReportActivity.
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("callerTask", "CardActivity");        	
                i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.ReportActivity");
                startActivity(i);
        }

        /**
         * Renders the outcome of a fetch. It can run up to three times for one card (once straight
         * away and once per summary callback), so each pass rewrites the same preferences and
         * views and collapses the details area again. Any exception, such as a non-numeric amount,
         * is caught at the end and shown in an alert, leaving widgets that were not yet updated
         * unchanged.
         */
        private void handleCardDetailsDisplay(String cardDetailsFetchResults)
        {
                try {
                        //Handle error result from server. Result must be "OK" on successful fetch otherwise any other string
                        if (cardDetailsFetchResults.compareTo("OK") == 0)
                        {
                                //Play sound after successful fetch
                                playButtonSound();

                                EditText textBoxOnScreen = (EditText)findViewById(R.id.cardNumberEntryField);
                                // The card number comes from the fetched card rather than the text
                                // field, so the field shows the number the card reports.
                                textBoxOnScreen.setText(card.getCardNumber());
                                //Save card number into preferences
                                prefHandler.saveSharedPrefProperty(5, card.getCardNumber());
                                prefHandler.saveSharedPrefProperty(171, card.getStatus());
                                //TODO - Set the global value for date time format
                                SimpleDateFormat currentDateTime = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
                                // Stores the fetch time as day/abbreviated month/year with 24-hour
                                // hours and minutes.
                                prefHandler.saveSharedPrefProperty(1, currentDateTime.format(new Date()));

                                //Clear the registered customer
                                clearRegisteredCustomerDetails();

                                TextView textFieldOnScreen = (TextView)findViewById(R.id.labelCardStatusValue); 

                                // A tech card shows a fixed caption instead of its status text.
                                if (card.isTechCard())
                                        textFieldOnScreen.setText(getResources().getString(R.string.CardDetailsTechCardCaption));
                                else
                                        textFieldOnScreen.setText(card.getStatus());

                                RelativeLayout cardStatusLayout = (RelativeLayout)findViewById(R.id.gamePlayDetailsLayout);
                                cardStatusLayout.setVisibility(View.VISIBLE);
                                RelativeLayout cardCustomerDetailsButtonLayout = (RelativeLayout)findViewById(R.id.withoutCardButtonLyt);
                                // The without-card button area is hidden while a card is on
                                // screen; handleClearCardDetails shows it again.
                                cardCustomerDetailsButtonLayout.setVisibility(View.GONE);
                                //Permission settings used to show the buttons
                                String deactivateFPRequiresMGRApproval =  prefHandler.getSharedPreferenceValue(146);
                                String isManager =  prefHandler.getSharedPreferenceValue(6);

                                //Formatter for amounts and dates
                                TalreroFormatter talreroFormatter= new TalreroFormatter(this);


                                // Three branches: tech cards, cards whose status is anything other
                                // than "New Card", and new cards, which hide all details and keep
                                // only the products button.
                                if (card.isTechCard()) //Tech Card
                                {
                                        //Populate the fetched values on screen
                                        TextView textFieldOnScreen1 = (TextView)findViewById(R.id.labelCardMembershipTypeValue);
                                        textFieldOnScreen1.setText(card.getMembership());

                                        TextView textFieldOnScreen2 = (TextView)findViewById(R.id.labelCardCustomerNameValue);
                                        textFieldOnScreen2.setText(card.getCustomerName());

                                        TextView textFieldOnScreen3 = (TextView)findViewById(R.id.labelCardIssueDateValue);
                                        // Tech cards show the issue date as received, while the
                                        // regular branch passes it through formatDateTime.
                                        textFieldOnScreen3.setText(card.getIssueDate());

                                        TextView textFieldOnScreen4 = (TextView)findViewById(R.id.labelCardDepositValue);
                                        // Each amount is shown as-is when empty and otherwise
                                        // parsed as a double and formatted; a non-numeric,
                                        // non-empty value throws NumberFormatException into the
                                        // outer catch and stops the render there.
                                        textFieldOnScreen4.setText(card.getDeposit().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getDeposit())) : card.getDeposit());

                                        TextView textFieldOnScreen5 = (TextView)findViewById(R.id.labelCardCreditsValue);
                                        textFieldOnScreen5.setText(card.getCredits().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getCredits())) : card.getCredits());

                                        TextView textFieldOnScreen6 = (TextView)findViewById(R.id.labelTimeValue);
                                        // Stays "0 Mins" formatted until the AccountSummary
                                        // callback replaces formattedCreditPlusTime; an empty
                                        // value shows as " Mins" with no number.
                                        textFieldOnScreen6.setText(formattedCreditPlusTime.compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(formattedCreditPlusTime)) + " Mins" : formattedCreditPlusTime + " Mins");

                                        Button button = (Button)findViewById(R.id.lastTimePlay);

                                        TextView textFieldOnScreen7 = (TextView)findViewById(R.id.labelCardBonusValue);
                                        textFieldOnScreen7.setText(card.getBonus().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getBonus())) : card.getBonus());

                                        TextView textFieldOnScreen8 = (TextView)findViewById(R.id.labelCardCreditPlusValue);
                                        textFieldOnScreen8.setText(card.getCreditPlus().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getCreditPlus())) : card.getCreditPlus());

                                        TextView textFieldOnScreen9 = (TextView)findViewById(R.id.labelCardGameValue);
                                        textFieldOnScreen9.setText(card.getGames().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getGames())) : card.getGames());

                                        TextView textFieldOnScreen10 = (TextView)findViewById(R.id.labelCardLoyaltyPtsValue);
                                        textFieldOnScreen10.setText(card.getLoyaltyPoints().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getLoyaltyPoints())) : card.getLoyaltyPoints());

                                        TextView textFieldOnScreen11 = (TextView)findViewById(R.id.labelCardTicketsValue);
                                        textFieldOnScreen11.setText(card.getTickets().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getTickets())) : card.getTickets());

                                        TextView textFieldOnScreen12 = (TextView)findViewById(R.id.labelUsedCreditsValue);
                                        textFieldOnScreen12.setText(card.getCreditsPlayed().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getCreditsPlayed())) : card.getCreditsPlayed());

                                        //Show the more details button, and change button text
                                        Button furtherCardDetailsButton = (Button)findViewById(R.id.showMoreButton);
                                        // Resets the toggle text and flag so a new card starts
                                        // collapsed.
                                        furtherCardDetailsButton.setText(R.string.showMoreButtonText);
                                        moreDetailsOn = false;

                                        RelativeLayout PurchaseGamePlayLayout = (RelativeLayout)findViewById(R.id.relativeLayoutPurchaseGamePlay);
                                        // Tech cards hide the purchase and game play area and the
                                        // refund, add-customer and load-items buttons.
                                        PurchaseGamePlayLayout.setVisibility(View.GONE);

                                        RelativeLayout linkedCardInfoLayout = (RelativeLayout)findViewById(R.id.relativeLayoutForLinkedCardInfo);
                                        linkedCardInfoLayout.setVisibility(View.VISIBLE);

                                        RelativeLayout cardDetailsLayout = (RelativeLayout)findViewById(R.id.gamePlayCardDetailsLayout);
                                        cardDetailsLayout.setVisibility(View.VISIBLE);

                                        Button refundCardDetailsButton = (Button)findViewById(R.id.refundCardButton);
                                        refundCardDetailsButton.setVisibility(View.GONE);

                                        Button showMoreButton = (Button)findViewById(R.id.showMoreButton);
                                        showMoreButton.setVisibility(View.VISIBLE);

                                        Button showProductsButton = (Button)findViewById(R.id.showProductsButton);
                                        // INVISIBLE keeps the products button's space in the
                                        // layout, unlike GONE.
                                        showProductsButton.setVisibility(View.INVISIBLE);

                                        Button customerDetailsButton = (Button)findViewById(R.id.customerAddDetailsButton);
                                        customerDetailsButton.setVisibility(View.GONE);

                                        Button loadItemsButton = (Button)findViewById(R.id.loadItemsButton);
                                        loadItemsButton.setVisibility(View.GONE);

                                        Button deactivateFingerPrintBtn = (Button)findViewById(R.id.deactivateFingerPrintButton);
                                        //TOOD : Handle based on function rights setting
                                        if (card.hasFingerPrint())
                                        {
                                                // For a card with a fingerprint, the button shows
                                                // when approval is not required, or when it is and
                                                // the user is a manager; with 146 = "Y" and manager
                                                // "N" it is hidden.
                                                if (deactivateFPRequiresMGRApproval.compareTo("Y")==0)
                                                {
                                                        if (isManager.compareTo("Y")==0)
                                                                deactivateFingerPrintBtn.setVisibility(View.VISIBLE);
                                                        else
                                                                deactivateFingerPrintBtn.setVisibility(View.GONE);
                                                }
                                                else
                                                        deactivateFingerPrintBtn.setVisibility(View.VISIBLE);
                                        }
                                        else
                                                deactivateFingerPrintBtn.setVisibility(View.GONE);                                        
                                        Button tranferToken = (Button)findViewById(R.id.goToTransferTokensFromCardScreen);                                        
                                        // Transfer is hidden only when 146 is "Y" and the user is
                                        // not a manager; with 146 = "N" anyone sees it.
                                        if (prefHandler.getSharedPreferenceValue(146).compareTo("Y")==0)
                                        {
                                                if (isManager.compareTo("Y")==0)
                                                        tranferToken.setVisibility(View.VISIBLE);
                                                else
                                                        tranferToken.setVisibility(View.GONE);

                                        }
                                        else
                                                tranferToken.setVisibility(View.VISIBLE);
                                }
                                else if(card.getStatus().compareTo("New Card") != 0)
                                {
                                        //Populate the fetched values on screen
                                        TextView textFieldOnScreen1 = (TextView)findViewById(R.id.labelCardMembershipTypeValue);
                                        textFieldOnScreen1.setText(card.getMembership());

                                        TextView textFieldOnScreen2 = (TextView)findViewById(R.id.labelCardCustomerNameValue);
                                        textFieldOnScreen2.setText(card.getCustomerName());

                                        TextView textFieldOnScreen3 = (TextView)findViewById(R.id.labelCardIssueDateValue);
                                        // Regular cards format the issue date through
                                        // TalreroFormatter.
                                        textFieldOnScreen3.setText(talreroFormatter.formatDateTime(card.getIssueDate()));

                                        TextView textFieldOnScreen4 = (TextView)findViewById(R.id.labelCardDepositValue);
                                        textFieldOnScreen4.setText(card.getDeposit().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getDeposit())) : card.getDeposit());

                                        TextView textFieldOnScreen5 = (TextView)findViewById(R.id.labelCardCreditsValue);
                                        textFieldOnScreen5.setText(card.getCredits().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getCredits())) : card.getCredits());

                                        TextView textFieldOnScreen6 = (TextView)findViewById(R.id.labelTimeValue);
                                        textFieldOnScreen6.setText(formattedCreditPlusTime.compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(formattedCreditPlusTime)) + " Mins" : formattedCreditPlusTime + " Mins");

                                        Button button = (Button)findViewById(R.id.lastTimePlay);

                                        TextView textFieldOnScreen7 = (TextView)findViewById(R.id.labelCardBonusValue);
                                        textFieldOnScreen7.setText(card.getBonus().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getBonus())) : card.getBonus());

                                        TextView textFieldOnScreen8 = (TextView)findViewById(R.id.labelCardCreditPlusValue);
                                        textFieldOnScreen8.setText(card.getCreditPlus().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getCreditPlus())) : card.getCreditPlus());

                                        TextView textFieldOnScreen9 = (TextView)findViewById(R.id.labelCardGameValue);
                                        textFieldOnScreen9.setText(card.getGames().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getGames())) : card.getGames());

                                        TextView textFieldOnScreen10 = (TextView)findViewById(R.id.labelCardLoyaltyPtsValue);
                                        textFieldOnScreen10.setText(card.getLoyaltyPoints().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getLoyaltyPoints())) : card.getLoyaltyPoints());

                                        TextView textFieldOnScreen11 = (TextView)findViewById(R.id.labelCardTicketsValue);
                                        textFieldOnScreen11.setText(card.getTickets().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getTickets())) : card.getTickets());

                                        TextView textFieldOnScreen12 = (TextView)findViewById(R.id.labelUsedCreditsValue);
                                        textFieldOnScreen12.setText(card.getCreditsPlayed().compareTo("") != 0 ? talreroFormatter.formatAmount(Double.parseDouble(card.getCreditsPlayed())) : card.getCreditsPlayed());

                                        //Show the more details button, and change button text
                                        Button furtherCardDetailsButton = (Button)findViewById(R.id.showMoreButton);
                                        // Collapses the details toggle for the newly shown card.
                                        furtherCardDetailsButton.setText(R.string.showMoreButtonText);
                                        moreDetailsOn = false;

                                        //Reveal the card status details
                                        RelativeLayout cardDetailsLayout = (RelativeLayout)findViewById(R.id.gamePlayCardDetailsLayout);
                                        cardDetailsLayout.setVisibility(View.VISIBLE);

                                        RelativeLayout cardMoreDetailsLayout = (RelativeLayout)findViewById(R.id.relativeLayoutCardAddDetails);
                                        // Hides the extra details area, matching moreDetailsOn =
                                        // false.
                                        cardMoreDetailsLayout.setVisibility(View.GONE);

                                        RelativeLayout PurchaseGamePlayLayout = (RelativeLayout)findViewById(R.id.relativeLayoutPurchaseGamePlay);
                                        PurchaseGamePlayLayout.setVisibility(View.VISIBLE);

                                        RelativeLayout linkedCardInfoLayout = (RelativeLayout)findViewById(R.id.relativeLayoutForLinkedCardInfo);
                                        linkedCardInfoLayout.setVisibility(View.VISIBLE);

                                        Button customerDetailsButton = (Button)findViewById(R.id.customerAddDetailsButton);
                                        // Uses the flag computed by handleRegistrationStatus from
                                        // preference 128.
                                        if (isCustomerRegistrationAllowed)
                                                customerDetailsButton.setVisibility(View.VISIBLE);
                                        else
                                                customerDetailsButton.setVisibility(View.GONE);

                                        Button showMoreButton = (Button)findViewById(R.id.showMoreButton);
                                        showMoreButton.setVisibility(View.VISIBLE);

                                        Button showProductsButton = (Button)findViewById(R.id.showProductsButton);
                                        showProductsButton.setVisibility(View.VISIBLE);

                                        Button deactivateFingerPrintBtn = (Button)findViewById(R.id.deactivateFingerPrintButton);
                                        //TOOD : Handle based on function rights setting
                                        if (card.hasFingerPrint())
                                        {
                                                // The same approval and manager rule as for tech
                                                // cards decides the fingerprint button when the card
                                                // has a fingerprint.
                                                if (deactivateFPRequiresMGRApproval.compareTo("Y")==0)
                                                {
                                                        if (isManager.compareTo("Y")==0)
                                                                deactivateFingerPrintBtn.setVisibility(View.VISIBLE);
                                                }
                                                else
                                                        deactivateFingerPrintBtn.setVisibility(View.VISIBLE);
                                        }
                                        else
                                                deactivateFingerPrintBtn.setVisibility(View.GONE);                                        

                                        Button tranferToken = (Button)findViewById(R.id.goToTransferTokensFromCardScreen);

                                        // Preference 146 is read again here; the rule is the same
                                        // as for tech cards.
                                        if (prefHandler.getSharedPreferenceValue(146).compareTo("Y")==0)
                                        {
                                                if (isManager.compareTo("Y")==0)
                                                        tranferToken.setVisibility(View.VISIBLE);
                                                else
                                                        tranferToken.setVisibility(View.GONE);

                                        }
                                        else
                                                tranferToken.setVisibility(View.VISIBLE);

                                        try
                                        {
                                                // A customer id of -1 is not stored, leaving slot
                                                // 126 empty after the clear above; a save failure is
                                                // ignored.
                                                if (card.getCustomerId() !=-1)
                                                        prefHandler.saveSharedPrefProperty(126, String.valueOf(card.getCustomerId()));
                                        } catch (SavePreferencesException e) {
                                        }

                                        Button refundButton = (Button)findViewById(R.id.refundCardButton);
                                        try {
                                                String refundAllowed =  prefHandler.getSharedPreferenceValue(7);
                                                // Refund shows only when preference 7 is "Y"; any
                                                // exception hides it and shows an alert.
                                                if (refundAllowed.compareTo("Y") == 0)
                                                        refundButton.setVisibility(View.VISIBLE);
                                                else
                                                        refundButton.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                                new TalreroAlertDialog(this, getResources().getString(R.string.CardFetchedPreferencesCaption) , getResources().getString(R.string.refundFailMessage) + "\n" + getResources().getString(R.string.exceptionTitle) + e.getMessage()).show();
                                                refundButton.setVisibility(View.GONE);
                                        }

                                        Button loadItemsButton = (Button)findViewById(R.id.loadItemsButton);
                                        try {
                                                String isManagerApprovalReq =  prefHandler.getSharedPreferenceValue(82);
                                                // Load items is hidden only when 82 is "Y" and the
                                                // manager value is exactly "N"; with 82 = "Y" and an
                                                // empty manager value it still shows.
                                                if ((isManagerApprovalReq.compareTo("Y") == 0) && (isManager.compareTo("N") == 0))
                                                        loadItemsButton.setVisibility(View.GONE);
                                                else
                                                        loadItemsButton.setVisibility(View.VISIBLE);
                                        } catch (SavePreferencesException e) {
                                                new TalreroAlertDialog(this, getResources().getString(R.string.CardFetchedPreferencesCaption) , getResources().getString(R.string.isManagerFetchFailedCaption) + e.getMessage()).show();
                                                loadItemsButton.setVisibility(View.GONE);
                                        }
                                }
                                else
                                {
                                        // A "New Card" has no balances to show, so every detail
                                        // layout and action except products is hidden.
                                        RelativeLayout PurchaseGamePlayLayout = (RelativeLayout)findViewById(R.id.relativeLayoutPurchaseGamePlay);
                                        PurchaseGamePlayLayout.setVisibility(View.GONE);

                                        RelativeLayout linkedCardInfoLayout = (RelativeLayout)findViewById(R.id.relativeLayoutForLinkedCardInfo);
                                        linkedCardInfoLayout.setVisibility(View.GONE);

                                        RelativeLayout cardDetailsLayout = (RelativeLayout)findViewById(R.id.gamePlayCardDetailsLayout);
                                        cardDetailsLayout.setVisibility(View.GONE);

                                        Button refundCardDetailsButton = (Button)findViewById(R.id.refundCardButton);
                                        refundCardDetailsButton.setVisibility(View.GONE);

                                        Button customerDetailsButton = (Button)findViewById(R.id.customerAddDetailsButton);
                                        customerDetailsButton.setVisibility(View.GONE);

                                        Button showProductsButton = (Button)findViewById(R.id.showProductsButton);
                                        showProductsButton.setVisibility(View.VISIBLE);

                                        Button loadItemsButton = (Button)findViewById(R.id.loadItemsButton);
                                        loadItemsButton.setVisibility(View.GONE);

                                        Button showMoreButton = (Button)findViewById(R.id.showMoreButton);
                                        showMoreButton.setVisibility(View.GONE);

                                        Button deactivateFingerPrintBtn = (Button)findViewById(R.id.deactivateFingerPrintButton);
                                        deactivateFingerPrintBtn.setVisibility(View.GONE);

                                        Button tranferToken = (Button)findViewById(R.id.goToTransferTokensFromCardScreen);
                                        tranferToken.setVisibility(View.GONE);
                                }
                        }
                        else
                        {
                                //Fetch failed, so show the reason why.
                                TalreroAlertDialog cardDetailsFetchFailed=new TalreroAlertDialog(this,getResources().getString(R.string.CardDetailsFetchCaption),"" + cardDetailsFetchResults);
                                // Not cancelable, so the user has to press OK, which clicks the
                                // clear button and runs handleClearCardDetails to reset the field,
                                // preferences and readers.
                                cardDetailsFetchFailed.setCancelable(false);
                                cardDetailsFetchFailed.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                ((Button)findViewById(R.id.clearCardDetailsButton)).performClick();
                                        }
                                });
                                cardDetailsFetchFailed.show();
                        }
                } catch (Exception e1) {
                        // Reached by parse errors in amounts, failed preference saves and missing
                        // views during rendering.
                        new TalreroAlertDialog(this, getResources().getString(R.string.CardFetchedPreferencesCaption) , e1.getMessage()).show();
                }
        }

        //Show more card details
        public void handleShowMoreCardDetails(View currentView)
        {
                // Toggles the extra details area and the button text together with moreDetailsOn.
                playButtonSound();
                int visibilityStatus;
                String buttonText;

                if (moreDetailsOn == false)
                {
                        visibilityStatus = View.VISIBLE;
                        buttonText = getResources().getString(R.string.CardDetailsMoreMsg) ;
                        moreDetailsOn = true;        		
                }
                else
                {
                        visibilityStatus = View.GONE;
                        buttonText = getResources().getString(R.string.CardDetailsLessMsg);
                        moreDetailsOn = false;        		
                }
                //Update button text and the visibility of the more details area
                Button furtherCardDetailsButton = (Button)findViewById(R.id.showMoreButton);
                furtherCardDetailsButton.setText(buttonText);

                RelativeLayout cardMoreDetailsLayout = (RelativeLayout)findViewById(R.id.relativeLayoutCardAddDetails);
                cardMoreDetailsLayout.setVisibility(visibilityStatus);
        }

        //Clear card details from screen
        public void handleClearCardDetails(View currentView)
        {
                // Empties the field, slots 5 and 171, restarts readers, hides the card layouts and
                // recomputes the without-card button. The reader restarts sit inside the try, so a
                // failure there shows an alert while the layout reset after it still runs.
                playButtonSound();
                //Clear the value in the card number field
                cardNumberField.setText("");

                try {
                        //Reset the preferences
                        prefHandler.saveSharedPrefProperty(5, "");
                        prefHandler.saveSharedPrefProperty(171, "");

                        //Start the reader if not started already and device is pre-setup
                        if (!cardReader.getCardReaderStatus() && !devEnv.isCardReaderAdyen())
                                cardReader.startCardSearch();

                        //Recreate reader instance if not initialized before
                        if (barcodeReader == null)
                        {
                                // Builds a new barcode reader when none is held, such as after
                                // stopReaders dropped a PDA reader; TC70X and Adyen readers are
                                // created but not started here.
                                if (devEnv.isBarcodeReaderTypeValid())
                                {
                                        if (devEnv.isBarcodeReaderPDABroadcast())
                                                barcodeReader = new PDABarcodeReader(this);
                                        else if (devEnv.isBarcodeReaderTC70X())
                                                barcodeReader = new ZebraTC70BarcodeReader(this);

                                        //Read barcode 
                                        if (!devEnv.isBarcodeReaderTC70X() && !devEnv.isAdyenBarcodeReader())
                                                barcodeReader.startBarcodeReader();
                                }
                        }
                        else
                        {
                                // Restarts an existing reader that is not active, unless it is an
                                // Adyen reader, which starts from onKeyUp.
                                if (!barcodeReader.getBarcodeReaderStatus() && !devEnv.isAdyenBarcodeReader())
                                        barcodeReader.startBarcodeReader();
                        }

                } catch (Exception ex) {
                        //Error in card number status reset
                        TalreroAlertDialog cardReaderClearDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadClearingCardCaption) , ex.getMessage());
                        cardReaderClearDBox.show();
                }

                //Toggle display of details            
                RelativeLayout cardDetailsLayout = (RelativeLayout)findViewById(R.id.gamePlayCardDetailsLayout);
                // Hides both card layouts and shows the without-card area again, undoing what a
                // successful render revealed.
                cardDetailsLayout.setVisibility(View.GONE);

                RelativeLayout cardStatusLayout = (RelativeLayout)findViewById(R.id.gamePlayDetailsLayout);
                cardStatusLayout.setVisibility(View.GONE);
                RelativeLayout cardCustomerDetailsButtonLayout = (RelativeLayout)findViewById(R.id.withoutCardButtonLyt);
                cardCustomerDetailsButtonLayout.setVisibility(View.VISIBLE);

                //Reset card status display
                cardNumberStatus.setText(R.string.cardNumberStatus);               

                // Recomputes the without-card button after its layout has been made visible again.
                handleRegistrationStatus();
                //Clear registered customer from screen
                clearRegisteredCustomerDetails();
        }

        //Fetch Products details
        public void handleProductsDetails(View currentView)
        {
                // Requires a number in the text field, not a fetched card, before releasing the
                // readers and opening ProductsActivity; a release or launch failure shows an
                // alert.
                playButtonSound();
                if (cardNumberField.getText().toString().compareTo("") == 0)
                {
                        TalreroAlertDialog cardReaderProductLaunchDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.CardTapCaption));
                        cardReaderProductLaunchDBox.show();
                }
                else
                {
                        try {
                                // Releases hardware before the next screen starts so it can use
                                // the readers.
                                releaseReaders();
                                //Launch the ProductsActivity
                                Intent i = new Intent ();
                                i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.ProductsActivity");
                                startActivity(i);
                        } catch (Exception e) {
                                //Error trying to stop card thread
                                TalreroAlertDialog cardReaderStopExecDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.cardReaderStopFailed));
                                cardReaderStopExecDBox.show();
                        }
                }
        }

        public void handleShowTodaysSales(View currentView)
        {		
                try
                {
                        FetchTodaysSalesTask fetchTodaysSalesTask = new FetchTodaysSalesTask();
                        // Preference 68 is sent as the POS machine name and -1 as the site id.
                        fetchTodaysSalesTask.execute(prefHandler.getSharedPreferenceValue(68), String.valueOf(-1) );
                } catch (SavePreferencesException e) {
                        //Issue in preferences handling
                        TalreroAlertDialog fetchPrefsFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.fetchPreferencesFailedAlert), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                        fetchPrefsFailedAlert.show();
                }
        }

        /**
         * Fetches the POS collection report: onPreExecute shows a plain alert and keeps the dialog
         * returned by show() so onPostExecute can close it. The response is stored in a field
         * during doInBackground and read in onPostExecute.
         */
        class FetchTodaysSalesTask extends AsyncTask<String, String, String>
        {
                SoapObject serverResponse;
                AlertDialog salesAlertDialogueObject;

                @Override
                protected void onPreExecute() {
                        TalreroAlertDialog todaysSalesAlert = new TalreroAlertDialog(CardActivity.this, getResources().getString(R.string.todaysSales), getResources().getString(R.string.fetchingCaption));
                        salesAlertDialogueObject = todaysSalesAlert.show();
                }
                @Override
                protected String doInBackground(String... params) {
                        // The result is "OK" unless the network is missing or the call throws, in
                        // which case it carries the reason.
                        String status = "OK";
                        String posName = params[0];
                        String siteId = params[1];

                        try
                        {
                                if (Utilities.isNetworkAvailable(CardActivity.this))
                                {
                                        ArrayList<NameValuePair> posWeeklyReportParams = new ArrayList<>();

                                        posWeeklyReportParams.add(new BasicNameValuePair("siteId", siteId));
                                        posWeeklyReportParams.add(new BasicNameValuePair("posMachine", posName));

                                        // Sends siteId and posMachine as the call parameters; the
                                        // response is kept for handleFetchTodaysSalesResponse.
                                        serverResponse = ServerCallHandler.performServerWSCall(new Server(CardActivity.this),"GetWeeklyCollectionPOS", "http://vendor.example/GetWeeklyCollectionPOS", posWeeklyReportParams);
                                }
                                else
                                        status = getResources().getString(R.string.networkUnavailableMsg);
                        }
                        catch(Exception e)
                        {
                                status = getResources().getString(R.string.exceptionTitle) + e.getMessage();
                        }

                        return status;
                }

                @Override
                protected void onPostExecute(String status)
                {
                        // Closes the "fetching" alert before the result or failure alert appears.
                        salesAlertDialogueObject.cancel();
                        handleFetchTodaysSalesResponse(status, serverResponse);
                }
        }

        /**
         * A non-OK status is thrown and caught to show it as a failure. On success the first
         * property of the response becomes a WeeklyCollectionPOSReportDTO and its today collection
         * is shown with the currency symbol; 1250 shows as the symbol followed by
         * formatAmount(1250.0). A null response shows a collection of 0.
         */
        private void handleFetchTodaysSalesResponse(String status, SoapObject serverResponse)
        {
                try {
                        if (status.compareTo("OK") != 0)
                                throw new Exception(status);
                        else
                        {        			
                                int salesCollectionToday = 0;

                                if (serverResponse != null)
                                {
                                        SoapObject posCollection = (SoapObject)serverResponse.getProperty(0);

                                        WeeklyCollectionPOSReportDTO posWeekCollection = new WeeklyCollectionPOSReportDTO(posCollection);
                                        salesCollectionToday = posWeekCollection.getCollectionToday();
                                }

                                TalreroFormatter talreroFormatter= new TalreroFormatter(this);
                                String currencySymbol = talreroFormatter.getCurrencySymbol();

                                TalreroAlertDialog salesCollectionAlert = new TalreroAlertDialog(this, getResources().getString(R.string.todaysSales), getResources().getString(R.string.todaySalesMessage) + " " + currencySymbol + talreroFormatter.formatAmount(new Double (salesCollectionToday)));
                                salesCollectionAlert.show();
                        }
                } catch (Exception e) {
                        TalreroAlertDialog fetchSalesFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.fetchTodaysTaskFailedCaption), "" + e.getMessage());
                        fetchSalesFailedAlert.show();
                }
        }

        public void handleViewOrders(View view)
        {
                try {
                        // Plays the sound and releases both readers before opening the orders
                        // screen; a failure shows an alert with the message.
                        playButtonSound();
                        releaseReaders();

                        //Launch the Orders activity
                        Intent intent = new Intent (this, ViewOrderActivity.class);
                        startActivity(intent);
                } catch (Exception e) {
                        //Error trying to stop card thread
                        TalreroAlertDialog cardReaderStopExecDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.cardReaderStopFailed) + e.getMessage());
                        cardReaderStopExecDBox.show();
                }
        }

        public void handlePendingOrders(View view)
        {
                try {
                        // Same release-then-launch order as handleViewOrders, for the pending
                        // orders screen.
                        playButtonSound();
                        releaseReaders();

                        //Launch the pending orders activity
                        Intent intent = new Intent (this, ViewPendingOrdersActivity.class);
                        startActivity(intent);
                } catch (Exception e) {
                        //Error trying to stop card thread
                        TalreroAlertDialog cardReaderStopExecDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.cardReaderStopFailed) + e.getMessage());
                        cardReaderStopExecDBox.show();
                }
        }

        public void handleProductsDetailsWithoutCard(View currentView)
        {		
                try {
                        // Empties slots 5 and 171 before opening products without a card, so the
                        // previous card number is no longer stored.
                        playButtonSound();
                        //Reset the preferences
                        prefHandler.saveSharedPrefProperty(5, "");
                        prefHandler.saveSharedPrefProperty(171, "");

                        releaseReaders();

                        //Launch the ProductsActivity
                        Intent i = new Intent ();
                        i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.ProductsActivity");
                        startActivity(i);
                } catch (Exception e) {
                        //Error trying to stop card thread
                        TalreroAlertDialog cardReaderStopExecDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.cardReaderStopFailed) + e.getMessage());
                        cardReaderStopExecDBox.show();
                }
        }

        //Refund a card
        public void handleRefundCard(View currentView)
        {
                // Opens RefundActivity only when the text field holds a number; the readers stay
                // as they are.
                playButtonSound();
                if (cardNumberField.getText().toString().compareTo("") == 0)
                {
                        TalreroAlertDialog cardReaderProductLaunchDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.CardTapCaption));
                        cardReaderProductLaunchDBox.show();
                }
                else
                {
                        Intent i = new Intent ();
                        i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.RefundActivity");
                        startActivity(i);
                }
        }



        public void handleCustomerDetails(View currentView)
        {
                // Opens CustomerActivity only when the text field holds a number; an empty field
                // shows the tap-card alert.
                playButtonSound();
                if (cardNumberField.getText().toString().compareTo("") == 0)
                {
                        TalreroAlertDialog cardReaderProductLaunchDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.CardTapCaption));
                        cardReaderProductLaunchDBox.show();
                }
                else
                {
                        Intent i = new Intent ();
                        i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.CustomerActivity");
                        startActivity(i);

                }

        }

        public void handleParentChildCardLinking(View currentView){
                // Needs a fetched card, since the parent card id comes from card.
                Intent intent = new Intent (this, LinkCardsActivity.class);
                intent.putExtra("parentCardId",card.getCardId());
                startActivity(intent);
        }

        public void handleCustomerDetailsWithoutCard(View currentView)
        {		
                try {
                        // Empties slots 5 and 171, releases the readers and opens CustomerActivity
                        // with CLEAR_TOP; any failure shows an alert.
                        playButtonSound();
                        //Reset the preferences
                        prefHandler.saveSharedPrefProperty(5, "");
                        prefHandler.saveSharedPrefProperty(171, "");

                        releaseReaders();

                        //Launch the CustomerActivity
                        Intent i = new Intent ();
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.CustomerActivity");
                        startActivity(i);
                } catch (Exception e) {
                        //Error trying to stop card thread
                        TalreroAlertDialog cardReaderStopExecDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.cardReaderStopFailed) + e.getMessage());
                        cardReaderStopExecDBox.show();
                }
        }


        public void handleLoadItems(View currentView)
        {
                // The readers are released outside any try block, but releaseReaders swallows its
                // own failures.
                playButtonSound();
                if (cardNumberField.getText().toString().compareTo("") == 0)
                {
                        TalreroAlertDialog cardReaderProductLaunchDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.CardTapCaption));
                        cardReaderProductLaunchDBox.show();
                }
                else
                {
                        releaseReaders();
                        Intent i = new Intent ();
                        i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.LoadPointsActivity");
                        startActivity(i);
                }
        }

        public void handleGamePlay(View currentView)
        {
                // Same guard and release-then-launch order as handleLoadItems, for
                // GamePlayActivity.
                playButtonSound();
                if (cardNumberField.getText().toString().compareTo("") == 0)
                {
                        TalreroAlertDialog cardReaderProductLaunchDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.CardTapCaption));
                        cardReaderProductLaunchDBox.show();
                }
                else
                {
                        releaseReaders();
                        Intent i = new Intent ();
                        i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.GamePlayActivity");
                        startActivity(i);
                }
        }

        public void handlePurchases(View currentView)
        {
                // Same guard and release-then-launch order, for PurchaseActivity.
                playButtonSound();
                if (cardNumberField.getText().toString().compareTo("") == 0)
                {
                        TalreroAlertDialog cardReaderProductLaunchDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), getResources().getString(R.string.CardTapCaption));
                        cardReaderProductLaunchDBox.show();
                }
                else
                {
                        releaseReaders();
                        Intent i = new Intent ();
                        i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.PurchaseActivity");
                        startActivity(i);
                }
        }

        public void handleTransferTokens(View currentView)
        {
                // The card number comes from the text field while the id and credits come from the
                // fetched card object, so a card must have been fetched first.
                playButtonSound();

                releaseReaders();
                Intent intent = new Intent(this,TransferCreditsActivity.class);
                intent.putExtra("transfererCardNo",((EditText)findViewById(R.id.cardNumberEntryField)).getText().toString());
                intent.putExtra("transfererCardId",card.getCardId());
                intent.putExtra("transfererCredits",card.getCredits());
                startActivity(intent);
        }

        /**
         * Releases readers and opens ViewActivities for the fetched card's id.
         */
        public void handleViewChildActivities(View currentView){

                //View all child activities of the parent card
                releaseReaders();
                Intent intent = new Intent(this,ViewActivities.class);
                intent.putExtra("parentCardId" , card.getCardId());
                startActivity(intent);
        }

        /**
         * Builds the card on a background thread: read-only devices create a ReadOnlyCard from the
         * server with the login id, write-capable devices create a ReadWriteCard through the
         * reader, which must implement CardReaderWriter for the cast to succeed. Any exception
         * message becomes the result, so the result is "OK" only when the card was built.
         */
        private class FetchCardDetailsTask extends AsyncTask<String, String, String>
        {
                @Override
                protected String doInBackground(String... param) {

                        String cardNumber = param[0];
                        String loginId = param[1];
                        String statusMessage = "OK";

                        try
                        {
                                if (!devEnv.isCardReaderWriteCapable())
                                        card = new ReadOnlyCard(new Server(CardActivity.this), loginId, cardNumber);
                                else
                                        card = new ReadWriteCard(CardActivity.this, (CardReaderWriter)cardReader, cardNumber, customerCode);
                        }
                        catch(Exception Ex)
                        {
                                // On failure card keeps whatever card was built before.
                                statusMessage = Ex.getMessage();
                        }        	

                        return statusMessage;
                }

                /**
                 * Resets the time fields, renders once, and for read-only cards with time on them
                 * starts two summary calls whose callbacks re-render in whichever order they
                 * complete.
                 */
                protected void onPostExecute(final String result) {

                        //Set credit plus time to zero.
                        creditPlusTime = 0;
                        // Cleared before rendering so minutes from the previous card are not shown
                        // for this one.
                        formattedCreditPlusTime = "0";

                        // Only a successfully fetched read-only card gets the summary calls;
                        // failures and write-capable cards render once.
                        if((card instanceof ReadOnlyCard) && "OK".equals(result)) {
                                ReadOnlyCard readOnlyCard = (ReadOnlyCard) card;
                                // Renders straight away so the card shows without waiting for the
                                // summaries.
                                handleCardDetailsDisplay(result);
                                //condition checks if time string queried from DB is "0" to avoid unnecessary calls
                                if (!readOnlyCard.getCardTime().equals("0")) {
                                        AccountCreditPlusSummary accountCreditPlusSummary = new AccountCreditPlusSummary(CardActivity.this,
                                                readOnlyCard, new AccountCreditPlusSummary.OnTimeReceivedListener() {
                                                @Override
                                                public void onTimeReceived(JSONObject resultJSON) {
                                                        // optInt gives 0 and optString gives "" when a key
                                                        // is missing; these fields feed handleLastTimePlay
                                                        // and displayDialogContent.
                                                        minutes = resultJSON.optInt("timeInMins");
                                                        isCreditPlusTypeTime = resultJSON.optBoolean("isCreditPlusTypeTime");
                                                        playStartTime = resultJSON.optString("playStartTime");
                                                        handleCardDetailsDisplay(result);
                                                }
                                        });
                                        //Invoking web handler for asynchronous task
                                        accountCreditPlusSummary.getAccountCreditPlusSummaryAsync();

                                        //AccountSummary call to retrieve Credit Plus Time in minutes
                                        AccountSummary accountSummary = new AccountSummary(CardActivity.this,
                                                readOnlyCard, new AccountSummary.OnTimeReceivedListener() {
                                                @Override
                                                public void onTimeReceived(JSONObject resultJSON) {
                                                        // optDouble gives NaN for a missing key;
                                                        // formattedCreditPlusTime is what the time label
                                                        // shows on the next render.
                                                        creditPlusTime = resultJSON.optDouble("CreditPlusTime");
                                                        formattedCreditPlusTime = resultJSON.optString("FormattedCreditPlusTime");
                                                        handleCardDetailsDisplay(result);
                                                }
                                        });
                                        //Invoking web handler for asynchronous task
                                        accountSummary.getAccountSummaryAsync();
                                } else {
                                        // Renders a second time for cards without time, matching
                                        // the other branches' extra render.
                                        handleCardDetailsDisplay(result);
                                }
                        }else{
                                handleCardDetailsDisplay(result);
                        }
                }
        }


        /**
         * Shows an alert only for a non-null result other than "OK" and "All load bonus
         * transmitted", then resets the status label that the upload's progress text had replaced.
         */
        private void handleLoadBonusServerCall(String responseFromWS)
        {        	
                //Local handling only if the fetch failed, else do nothing
                if ((responseFromWS != null)&& (responseFromWS.compareTo("OK") != 0) && (responseFromWS.compareTo("All load bonus transmitted") != 0))
                {
                        //Show the error on screen
                        TalreroAlertDialog loadBonusResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.bonusTransmitted), responseFromWS);
                        loadBonusResultDBox.show();
                }        		

                //Update card status
                cardNumberStatus.setText(getResources().getString(R.string.CardReaderAwaitingCardMsg));
        }

        //Async task for saving the load values details on the server
        private class SaveLoadValuesDetailsTask extends AsyncTask<String , String, String>
        {        	
                /**
                 * Counts pending load bonus records, reports the count, and sends up to the batch
                 * limit one at a time, stopping at the first failure. The returned status
                 * describes the last outcome and is passed to handleLoadBonusServerCall.
                 */
                protected synchronized String doInBackground(String... param) {

                        String statusMessage = "OK";
                        String macAddress = param[0];

                        //Open the Load bonus table
                        LoadBonusDataSource loadBonusDataSource = new LoadBonusDataSource(getApplicationContext());
                        loadBonusDataSource.open();
                        // The thread id is passed with each transmitted record.
                        int threadId = android.os.Process.myTid();        		

                        try
                        {
                                long countOfLoadBonusToSend;
                                //get count of records eligible for sync
                                countOfLoadBonusToSend = loadBonusDataSource.TotalLoadBonusToTransmit();

                                loadBonusDataSource.close();

                                // With 12 pending and a batch limit of 5 the progress text ends in
                                // "12 5"; zero pending sets the all-transmitted message and skips
                                // the upload.
                                if (countOfLoadBonusToSend > 0)
                                        publishProgress(getResources().getString(R.string.CardLoadBonusTransmitMsg) + String.valueOf(countOfLoadBonusToSend) + " " + String.valueOf(totalLoadValuesToSend));
                                else
                                        statusMessage = getResources().getString(R.string.CardLoadBonusTransmittedMsg);

                                boolean failedToTransmit = false;
                                // Starts at -1; each retrieveLoadBonus call receives the id the
                                // previous call returned.
                                long lbIdLast = -1;

                                if (countOfLoadBonusToSend > 0)
                                {
                                        if (Utilities.isNetworkAvailable(CardActivity.this))
                                        {
                                                // With 12 pending and a limit of 5 the loop runs 5
                                                // times; the rest wait for the next timer tick.
                                                if (countOfLoadBonusToSend > totalLoadValuesToSend)
                                                        countOfLoadBonusToSend = totalLoadValuesToSend;

                                                // failedToTransmit ends the loop after the first
                                                // failed record.
                                                for (int i=0;(i < countOfLoadBonusToSend)&&!failedToTransmit; i++)
                                                {
                                                        ReadWriteCard currCard = new ReadWriteCard(CardActivity.this);
                                                        //Retrieve load bonus details and send across for transmission
                                                        lbIdLast = currCard.retrieveLoadBonus(getApplicationContext(), lbIdLast);

                                                        try
                                                        {
                                                                //Transmit the load bonus
                                                                if (Utilities.isNetworkAvailable(CardActivity.this))
                                                                {
                                                                        try{
                                                                                currCard.transmitLoadBonus(getApplicationContext(), new Server(CardActivity.this), macAddress, threadId);
                                                                        }catch(Exception e)
                                                                        {
                                                                                statusMessage = getResources().getString(R.string.NetworkFailureMsg) + e.getMessage();
                                                                                failedToTransmit = true;
                                                                        }

                                                                }
                                                                else
                                                                {
                                                                        statusMessage = getResources().getString(R.string.NetworkOfflineMsg);
                                                                        failedToTransmit = true;
                                                                }
                                                        }
                                                        catch(Exception e)
                                                        {
                                                                // An exception without a message is reported with
                                                                // the network issues text instead.
                                                                if (e.getMessage() == null)
                                                                        statusMessage = getResources().getString(R.string.NetworkIssuesMsg);
                                                                else
                                                                        statusMessage = "Error: " + e.getMessage();

                                                                failedToTransmit = true;
                                                        }
                                                }
                                        }
                                        else
                                                statusMessage = getResources().getString(R.string.NetworkOfflineMsg);       				
                                }

                        }
                        catch(Exception Ex)
                        {
                                // Appends to the current status, so a failure while it is still
                                // "OK" gives "OKError: " followed by the message; the data source
                                // is closed here too.
                                statusMessage += "Error: " + Ex.getMessage();
                                loadBonusDataSource.close();
                        }        		

                        return statusMessage;
                }	

                protected void onProgressUpdate(String... progress)
                {
                        // Runs on the UI thread and writes the progress text into the card status
                        // label.
                        cardNumberStatus.setText(progress[0]);
                }                

                @Override
                protected void onPostExecute(String result) {
                        handleLoadBonusServerCall(result);
                }
        }        

        /**
         * A new reader instance is made on every tap, after the previous one is released. HF NFC
         * re-arms the intent and searches, Adyen searches on a background thread, and other types
         * start searching.
         */
        public void handleOnCardTap(View view)
        {
                try
                {
                        // Releases the old reader before building a new one; the reset flag below
                        // lets the new reader be released later.
                        releaseCardReader();
                        CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
                        cardReader = cardReaderFactory.getReaderInstance();
                        cardReaderReleased = false;

                        if (devEnv.isCardReaderHFNFC())
                        {
                                setupIntent();
                                cardReader.startCardSearch();
                        }
                        else if (devEnv.isCardReaderAdyen()) 
                        {
                                AdyenNFCCardTask adyenNFCCardTask = new AdyenNFCCardTask();
                                adyenNFCCardTask.execute();
                        }
                        else
                                cardReader.startCardSearch();
                } catch (CardReaderFactoryException e) {
                        // Factory and reader errors are only printed; no alert is shown.
                        e.printStackTrace();
                } catch (InvalidCardReaderRequestException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Runs the Adyen card search on a background thread behind a progress dialog; a thrown
         * exception makes the result false and its message is shown in an alert after the dialog
         * closes.
         */
        public class AdyenNFCCardTask extends AsyncTask<String, String, Boolean>
        {
                private TalreroProgressDialog progressDialog;
                private String exceptionMessage;

                @Override
                protected void onPreExecute() {
                        progressDialog  = new TalreroProgressDialog(CardActivity.this, getString(R.string.launchCardAcquistionCaption));
                        progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(String... param)
                {
                        try
                        {
                                cardReader.startCardSearch();
                        } catch (Exception e) 
                        {
                                exceptionMessage = e.getMessage();
                                return false;
                        }
                        return true;
                }

                @Override
                public void onPostExecute(Boolean printStatus)
                {
                        //Hide the progress dialog
                        if (progressDialog.isShowing())
                                progressDialog.dismiss();

                        if (!printStatus)
                        {
                                //Async task failure
                                TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(CardActivity.this, getResources().getString(R.string.screenLoadFailedCaption) , "" + exceptionMessage);
                                screenLoadFailedAlert.show();
                        }                	
                }
        }

        /**
         * Starts the Adyen barcode reader on a background thread when onKeyUp sees an Adyen
         * scanner key; a failure shows its message after the progress dialog closes.
         */
        public class ReadAdyenBarcodeAsyncTask extends AsyncTask<String, String, Boolean>
        {
                private TalreroProgressDialog progressDialog;
                private String exceptionMessage;

                @Override
                protected void onPreExecute() {
                        progressDialog  = new TalreroProgressDialog(CardActivity.this, getResources().getString(R.string.fetchingCaption));
                        progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(String... param)
                {
                        try
                        {
                                barcodeReader.startBarcodeReader();
                        } catch (Exception e) 
                        {
                                exceptionMessage = e.getMessage();
                                return false;
                        }
                        return true;
                }

                @Override
                public void onPostExecute(Boolean printStatus)
                {
                        //Hide the progress dialog
                        if (progressDialog.isShowing())
                                progressDialog.dismiss();

                        if (!printStatus)
                        {
                                //Async task failure
                                TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(CardActivity.this, getResources().getString(R.string.screenLoadFailedCaption) , "" + exceptionMessage);
                                screenLoadFailedAlert.show();
                        }                	
                }
        }

        public void handleDeactivateFingerPrintButton(View view)
        {        	
                // Asks for confirmation; Yes starts DeactivateFingerPrintTask with the card id and
                // preference 0 as user id, and No just closes the dialog.
                TalreroAlertDialog deactivateConfirmationDialogBox = new TalreroAlertDialog(this, getResources().getString(R.string.deActivateFingerPrintCaption), getResources().getString(R.string.deActivateFingerPrintMessage));

                deactivateConfirmationDialogBox.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {  
                                try {
                                        //Deactivation confirmed, so run the deactivation task
                                        DeactivateFingerPrintTask deactivateFingerPrintTask = new DeactivateFingerPrintTask();
                                        deactivateFingerPrintTask.execute(card.getCardId(), prefHandler.getSharedPreferenceValue(0));

                                } catch (Exception ex) {
                                        TalreroAlertDialog prefFetchFailedDBox = new TalreroAlertDialog(CardActivity.this, getResources().getString(R.string.fetchPreferencesFailedAlert), "" + ex.getMessage());
                                        prefFetchFailedDBox.show();                                	
                                }
                        }
                });
                deactivateConfirmationDialogBox.setNegativeButton(getResources().getString(R.string.no), null);
                deactivateConfirmationDialogBox.show();
        }

        /**
         * Calls the deactivation service and returns its result text, the network-unavailable
         * message, or the exception message; onPostExecute closes the progress dialog first.
         */
        private class DeactivateFingerPrintTask extends AsyncTask<String, String, String>
        {
                private TalreroProgressDialog progressDialog = null;
                private SoapObject serverResponse;

                protected void onPreExecute()
                {
                        progressDialog  = new TalreroProgressDialog(CardActivity.this, getResources().getString(R.string.deactivatingFingerPrint));
                        progressDialog.show();        	
                }        	

                protected String doInBackground(String... params)
                {                	
                        String status;
                        String cardId = params[0];
                        String userId = params[1];        	          

                        try
                        {
                                if (Utilities.isNetworkAvailable(CardActivity.this))
                                {
                                        ArrayList<NameValuePair> detailsFetchParams = new ArrayList<NameValuePair>();

                                        detailsFetchParams.add(new BasicNameValuePair("cardId", cardId));
                                        detailsFetchParams.add(new BasicNameValuePair("userId", userId));

                                        // The result property's text is passed on, and
                                        // handleDeactivateFingerPrintResponse treats "true" in any
                                        // case as success.
                                        serverResponse = ServerCallHandler.performServerWSCall(new Server(CardActivity.this, 30000, 1), "DeactivateFingerprint", "http://vendor.example/DeactivateFingerprint", detailsFetchParams);
                                        status = serverResponse.getPrimitivePropertyAsString("DeactivateFingerprintResult");        			
                                }
                                else
                                {
                                        status = getResources().getString(R.string.networkUnavailableMsg);
                                }
                        }
                        catch(Exception ex)
                        {
                                status = "" + ex.getMessage();
                        }

                        return status;
                }

                public void onPostExecute(String status) 
                {	
                        //Hide the progress dialog
                        if ((progressDialog != null)&&(progressDialog.isShowing()))
                                progressDialog.dismiss();

                        handleDeactivateFingerPrintResponse(status);
                }

        }

        private void handleDeactivateFingerPrintResponse(String status)
        {	
                // On success the dialog is not cancelable and its OK hides the deactivate button;
                // any other status is shown as the failure text.
                if (status.compareToIgnoreCase("true") == 0)
                {
                        TalreroAlertDialog fingerPrintDeactivationSuccess = new TalreroAlertDialog(this, getResources().getString(R.string.deactivateFingerPrintSuccessCaption), getResources().getString(R.string.deactivateFingerPrintSuccessMessage));
                        fingerPrintDeactivationSuccess.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                        ((Button)findViewById(R.id.deactivateFingerPrintButton)).setVisibility(View.GONE);                				
                                }
                        });
                        fingerPrintDeactivationSuccess.setCancelable(false);
                        fingerPrintDeactivationSuccess.show();
                }
                else
                {
                        TalreroAlertDialog fingerPrintDeactivationFailed = new TalreroAlertDialog(this, getResources().getString(R.string.CardValidationCaption), status);
                        fingerPrintDeactivationFailed.show();
                }
        }

        /**
         * Empties slots 126 and 125; save failures are ignored.
         */
        private void clearRegisteredCustomerDetails()
        {
                //Clear the customer details from preference
                try {
                        prefHandler.saveSharedPrefProperty(126, "");//Customer ID
                        prefHandler.saveSharedPrefProperty(125, "");//Customer Name
                } catch (SavePreferencesException e) {
                        //Error in resetting customer id and name
                }
        }

        /**
         * Runs before leaving through the config, home or logout actions: clears the registered
         * customer, releases the readers and cancels the scheduled upload task. Any failure is
         * swallowed so navigation still proceeds.
         */
        private void performPreExitOperation()
        {
                try
                {
                        //Reset the registered customer, release the readers and cancel the load bonus task
                        clearRegisteredCustomerDetails();
                        releaseReaders();

                        if (isReadWrite && (loadValuesTask != null))
                                loadValuesTask.cancel();

                }catch(Exception e){
                }
        }

        @Override
        public void handleFoundationConfig(View currentView)
        {
                //Clear the customer details from preference
                performPreExitOperation();
                // Cleanup runs before the base class navigates away.
                super.handleFoundationConfig(currentView);
        }

        @Override
        public void handleFoundationHome(View currentView)
        {
                //Clear the customer details from preference
                performPreExitOperation();
                //Call the super class handling
                super.handleFoundationHome(currentView);
        }

        @Override
        public void handleFoundationLogout(View currentView)
        {	
                //Clear the customer details from preference
                performPreExitOperation();
                //Call the super class handling
                super.handleFoundationLogout(currentView);
        }

        /**
         * Shows a dialog instead of calling super, so the back button does not close this screen.
         */
        @Override
        public void onBackPressed()
        {
                //Show dialog box for handling back press
                TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
                backButtonDBox.show();
        }

        @Override
        public void onBarcodeReadFailed(String failureMessage) {
                //Display the error message from the barcode reader
                TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReadErrorCaption) , "" + failureMessage);
                // Shows the reader's failure message in an alert.
                barcodeReadFailed.show();
        }

        /**
         * Scanned numbers go through handleBarcodeNumber, which stops readers and starts the card
         * fetch.
         */
        @Override
        public void onBarcodeRead(String barcodeNumber) {
                //Handle the read barcode number
                handleBarcodeNumber(barcodeNumber);
        }

        /**
         * Adyen scanner keys start ReadAdyenBarcodeAsyncTask for Adyen readers; PDA scanner keys
         * start a stopped non-broadcast reader; the first back key release goes to super. The
         * Adyen check comes first, so a key valid for both takes the Adyen path. Every other key
         * returns true and counts as handled.
         */
        @Override
        public boolean onKeyUp (int keyCode, KeyEvent event) 
        {	      
                if( AdyenBarcodeReader.isValidScannerKey(keyCode))
                {
                        try
                        {
                                // A device without a valid barcode reader type gets an alert
                                // instead of a scan.
                                if (!devEnv.isBarcodeReaderTypeValid())
                                        throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));        				

                                if ((barcodeReader != null) && devEnv.isAdyenBarcodeReader())
                                {
                                        ReadAdyenBarcodeAsyncTask readAdyenBarcodeTask = new ReadAdyenBarcodeAsyncTask();
                                        readAdyenBarcodeTask.execute();                        		        		
                                }
                        }
                        catch(Exception e)
                        {
                                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReadFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                                barcodeScanFailedAlert.show();
                        }
                }
                else if(PDABarcodeReader.isValidScannerKey(keyCode))
                {
                        try
                        {
                                if (!devEnv.isBarcodeReaderTypeValid())
                                        throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));        				

                                // Broadcast readers are started by onResume and
                                // handleClearCardDetails instead, so only other reader types are
                                // started by the key.
                                if ((barcodeReader != null)&&(!devEnv.isBarcodeReaderPDABroadcast()))
                                        if (!barcodeReader.getBarcodeReaderStatus())
                                                barcodeReader.startBarcodeReader();

                        }
                        catch(Exception e)
                        {
                                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReadFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                                barcodeScanFailedAlert.show();                        
                        }
                }
                else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
                        return super.onKeyUp(keyCode, event);

                return true;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                // REQUEST_CODE results are accepted without action; any other code is reported
                // through a thrown and caught exception that names it.
                switch(requestCode)
                {
                case REQUEST_CODE:
                        break;

                default:        		
                        try
                        {
                                throw new Exception(getResources().getString(R.string.invalidRequestCode) + requestCode);
                        }
                        catch(Exception ex)
                        {        			
                                TalreroAlertDialog handleActivityResultFailed = new TalreroAlertDialog(this, getResources().getString(R.string.handleActivityResultFail), "" + ex.getMessage());
                                handleActivityResultFailed.show();
                        }
                        break;
                }
        }

        /**
         * Passes the transaction under the "Transaction" extra key.
         */
        private void moveToScreen(Class<?> destinationClass, Transaction transaction)
        {
                //Move to the destination screen, passing the transaction only
                moveToScreen(destinationClass, "Transaction", transaction);
        }

        /**
         * An empty key means no extra is added.
         */
        private void moveToScreen(Class<?> destinationClass)
        {
                //Move to the destination screen, without passing on any serializable object data
                moveToScreen(destinationClass, "", null);
        }

        /**
         * Adds the extra only for a non-empty key and always uses CLEAR_TOP, so an existing
         * instance of the destination is brought forward with the activities above it closed.
         */
        private void moveToScreen(Class<?> destinationClass, String extraKey, Serializable extraValue)
        {
                //Move to the destination screen, passing the key value pair on to the next screen
                Intent intent = new Intent(this, destinationClass);
                //Only if a key value pair has been specified, add it to the intent object
                if ((extraKey != null)&&(extraKey.compareTo("") != 0))
                        intent.putExtra(extraKey, extraValue);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);        	
        }

        //Method to release all resources for readers
        private void releaseReaders()
        {        	
                //Release all hardware resources
                releaseCardReader();
                // Card reader first, then barcode reader; each has its own release flag.
                releaseBarcodeReader();
        }

        /**
         * The flag is set even when the reader is null or the release throws, so later calls do
         * nothing until handleOnCardTap makes a new reader and resets it.
         */
        private void releaseCardReader()
        {        	
                if (!cardReaderReleased)
                {
                        try {
                                if (cardReader != null)
                                {
                                        //If the card reading thread is alive, stop the card reading thread
                                        if (cardReader.getCardReaderStatus())
                                                cardReader.stopCardSearch();

                                        cardReader.releaseReader();
                                }
                        }catch(Exception e)
                        {
                                //Issue in releasing card reader resources
                        }

                        cardReaderReleased = true;
                }
        }

        /**
         * The flag is set only after a successful release, so a null reader or a thrown exception
         * leaves it false and a later call tries again.
         */
        private void releaseBarcodeReader()
        {
                if (!barcodeReaderReleased)
                {
                        try {
                                if (barcodeReader != null)
                                {
                                        //If the barcode reader is active, stop the reader
                                        if (barcodeReader.getBarcodeReaderStatus())
                                                barcodeReader.stopBarcodeReader();

                                        //Release barcode reader resources
                                        barcodeReader.releaseBarcodeReader();
                                        barcodeReaderReleased = true;
                                }
                        } catch (Exception e) {
                                //Issue in releasing barcode reader resources
                        }
                }
        }

        @Override
        protected void onStop()
        {        	
                // Cancels a progress toast so it does not stay over the next screen.
                if (cardProgressToast != null)
                        cardProgressToast.cancel();

                super.onStop();
        }

        @Override
        protected void onDestroy()
        {	
                try
                {
                        // Cancelling the Timer ends both the original task and any wrapper
                        // onResume scheduled; release failures are ignored.
                        if (loadValuesTimer != null)
                                loadValuesTimer.cancel();

                        releaseReaders();
                }
                catch(Exception e)
                {
                        //Error in releasing reader, silently ignore.
                }

                super.onDestroy();
        }

        /**
         * Filled from the lookup fetches or the cached preferences, then passed to the schedule
         * screens.
         */
        private ScheduleDetails scheduleDetails=new ScheduleDetails();

        public void handleRescheduleAttraction(View view)
        {
                // Releases the readers and opens ScheduleSlotActivity with the flow type and the
                // current schedule details, using CLEAR_TOP.
                playButtonSound();
                releaseReaders();

                //Launch the schedule slot activity
                Intent i = new Intent ();
                i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.ScheduleSlotActivity");

                //Pass value for launching the reschedule screen
                i.putExtra("FlowType", ScheduleDetails.flowType.get(1));

                //Pass the schedule details also along
                i.putExtra("ScheduleDetails", scheduleDetails);

                //Stack handling
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
        }

        public void handleRescheduleAttractionBookingClick(View view) {
                // Stores the schedule details as JSON in slot 194 rather than an extra, then opens
                // RescheduleBookingActivity; a failure shows its message.
                try {
                        //Play sound
                        playButtonSound();
                        releaseReaders();

                        Gson gson = new Gson();
                        String json = gson.toJson(scheduleDetails);
                        prefHandler.saveSharedPrefProperty(194, json);
                        Intent i;
                        i = new Intent(this, RescheduleBookingActivity.class);
                        //Stack handling
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                } catch (Exception ex) {
                        TalreroAlertDialog customerDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), ex.getMessage());
                        customerDBox.show();
                }
        }

        /**
         * Returns minutes from time1 to time2 after cutting both to whole minutes by formatting
         * and reparsing at minute precision. With time1 at 10:05:59.900 and time2 at 10:20:00.000
         * on the same day, both become 10:05 and 10:20, giving "15 Mins. left"; swapped, "15 Mins.
         * overdue"; equal minutes give "0 Mins."; a parse failure gives "Invalid date format".
         */
        public static String getTimeDifference(String time1, String time2) {

                // Create an instance of SimpleDateFormat
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                String result;

                try {
                        // Parse the input time strings into Date objects
                        //ignoring seconds
                        Date date1 = sdfInput.parse(time1);
                        date1 = sdfOutput.parse(sdfOutput.format(date1));
                        // Parse the input time strings into Date objects
                        //ignoring seconds
                        Date date2 = sdfInput.parse(time2);
                        date2 = sdfOutput.parse(sdfOutput.format(date2));

                        // Calculate the time difference in milliseconds
                        long diffInMillis = date2.getTime() - date1.getTime();
                        // Integer division; after the minute truncation the difference is an exact
                        // multiple of 60000 ms.
                        long diffInMinutes = diffInMillis / (60 * 1000);

                        if (diffInMinutes > 0) {
                                result = diffInMinutes + " Mins. left";
                        } else if (diffInMinutes < 0) {
                                result = Math.abs(diffInMinutes) + " Mins. overdue";
                        } else {
                                result = "0 Mins.";
                        }

                } catch (ParseException e) {
                        // Handle parsing exceptions
                        e.printStackTrace();
                        result = "Invalid date format";
                }

                return result;
        }

        /**
         * Adds the floored minutes to a millisecond timestamp and returns it in the same pattern:
         * a timestamp at 10:30:00.000 plus 45.9 gives 11:15:00.000, and -0.5 floors to -1. A parse
         * failure prints the stack trace and returns null.
         */
        public static String addMinutesToTimestamp(String timestamp, double minutes) {
                String updatedTimestamp = null;
                try {
                        // Define the formatter for the input timestamp
                        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

                        // Parse the input timestamp to LocalDateTime
                        LocalDateTime dateTime = LocalDateTime.parse(timestamp, inputFormatter);

                        // Convert minutes to whole number
                        long minutesToAdd = (long) Math.floor(minutes);

                        // Add the whole number of minutes to the LocalDateTime
                        LocalDateTime updatedDateTime = dateTime.plus(minutesToAdd, ChronoUnit.MINUTES);

                        // Format the updated DateTime back to a string
                        updatedTimestamp = updatedDateTime.format(inputFormatter);
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return updatedTimestamp;
        }

        /**
         * Brings a timestamp to exactly three fractional digits for the millisecond pattern: no
         * dot adds ".000", ".5" becomes ".500", ".25" becomes ".250", and ".1234567" becomes
         * ".123". Only the text between the first and second dots is kept as the fraction.
         */
        public static String normalizeMilliseconds(String dateString) {
                if (!dateString.contains(".")) {
                        return dateString + ".000";
                }

                String[] parts = dateString.split("\\.");
                String millis = parts[1];

                if (millis.length() == 1) {
                        millis += "00";
                } else if (millis.length() == 2) {
                        millis += "0";
                } else if (millis.length() > 3) {
                        millis = millis.substring(0, 3);
                }

                return parts[0] + "." + millis;
        }


        /**
         * Written by the summary and business time callbacks and read by displayDialogContent;
         * minutes starts at 0.
         */
        String businessStartTime, businessEndTime, playStartTime;
        int minutes;
        boolean isCreditPlusTypeTime;

        //Show the last time play details in a dialog
        public void displayDialogContent(String currentSiteTime) {
                //currentSiteTime Format: yyyy-MM-dd'T'HH:mm:ss
                try {
                        // Input matches the millisecond timestamps; output shows day, short month,
                        // year and 12-hour time with AM or PM.
                        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy hh:mm a");

                        // After this append, normalizeMilliseconds trims the result: "06:00:00"
                        // becomes "06:00:00.000", and "06:00:00.000" becomes "06:00:00.000.000",
                        // whose second part "000" yields "06:00:00.000" again.
                        businessStartTime += ".000";
                        businessEndTime += ".000";

                        LocalDateTime businessStartTimeF = LocalDateTime.parse(normalizeMilliseconds(businessStartTime), inputFormatter);
                        LocalDateTime businessEndTimeF = LocalDateTime.parse(normalizeMilliseconds(businessEndTime), inputFormatter);
                        // The site time arrives with a 'T' separator; a value ending "T14:03:27"
                        // becomes " 14:03:27.000".
                        String normalizedCurrentSiteTime =normalizeMilliseconds(currentSiteTime.replace("T", " "));
                        LocalDateTime siteTimeF = LocalDateTime.parse(normalizedCurrentSiteTime, inputFormatter);

                        // A site time outside the business day shows the not-available message.
                        if (siteTimeF.isBefore(businessStartTimeF) || siteTimeF.isAfter(businessEndTimeF)) {
                                TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this, "Data Not Found", "Last Time Play information is not available.");
                                cardScreenDBox.show();
                        } else {
                                // Check if playStartTime is empty or "null".
                                if (playStartTime.isEmpty() || playStartTime.equalsIgnoreCase("null") || playStartTime.equalsIgnoreCase(null)) {
                                        TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this, "Data Not Found", "Last Time Play information is not available.");
                                        cardScreenDBox.show();
                                } else {
                                        //Format all Date
                                        LocalDateTime playStartTimeF = LocalDateTime.parse(normalizeMilliseconds(playStartTime), inputFormatter);
                                        String currentSiteTime2 = siteTimeF.format(outputFormatter);
                                        String currentPlayStartTime = playStartTimeF.format(outputFormatter);
                                        // The end is start plus the floored minutes: a start at
                                        // 13:00 with 90 minutes ends at 14:30.
                                        String playEndTimeStr = addMinutesToTimestamp(normalizeMilliseconds(playStartTime), minutes);

                                        LocalDateTime playEndTimeF = LocalDateTime.parse(normalizeMilliseconds(playEndTimeStr), inputFormatter);
                                        String validTill = playEndTimeF.format(outputFormatter);

                                        // A play that began before the current business day is not
                                        // shown.
                                        if (playStartTimeF.isBefore(businessStartTimeF)) {
                                                TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this, "Data Not Found", "Last Time Play information is not available.");
                                                cardScreenDBox.show();
                                        } else if (playEndTimeF.isAfter(businessEndTimeF)) {
                                                long minutes = Duration.between(playStartTimeF, businessEndTimeF).toMinutes();
                                                if (minutes > 0) {
                                                        TalreroAlertDialog cardNullDBox = new TalreroAlertDialog(this, "Last Time Play Details",
                                                                "as of " + currentSiteTime2,
                                                                "Play Start  : " + currentPlayStartTime + "\n\n" +
                                                                        "Valid Till    : " + validTill + "\n\n" +
                                                                        "Time Left   : " + getTimeDifference(normalizedCurrentSiteTime, playEndTimeStr));
                                                        cardNullDBox.show();
                                                } else {
                                                        TalreroAlertDialog cardNullDBox = new TalreroAlertDialog(this, "Data Not Found", "Last Time Play information is not available.");
                                                        cardNullDBox.show();
                                                }
                                        } else {
                                                // Within the business day, Time Left is measured
                                                // from site time to play end: site 14:10 and end
                                                // 14:30 give "20 Mins. left".
                                                TalreroAlertDialog cardTimeDBox = new TalreroAlertDialog(this, "Last Time Play Details",
                                                        "as of " + currentSiteTime2,
                                                        "Play Start  : " + currentPlayStartTime + "\n\n" +
                                                                "Valid Till    : " + validTill + "\n\n" +
                                                                "Time Left   : " + getTimeDifference(normalizedCurrentSiteTime, playEndTimeStr));
                                                cardTimeDBox.show();
                                        }
                                }
                        }
                } catch (Exception e) {
                        // Failures are printed and no dialog appears.
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                }
        }


        public void handleLastTimePlay(View view) {
                try {
                        // The server keeps credit plus for a ReadOnlyCard only; a card of a
                        // write-capable device ends in the ClassCastException caught below.
                        ReadOnlyCard readOnlyCard = (ReadOnlyCard) card;
                        boolean isRestIpAddressSet;
                        // An empty preference 191 counts as no REST address being set.
                        if (prefHandler.getSharedPreferenceValue(191).compareTo("") == 0) {
                                isRestIpAddressSet = false;
                        } else {
                                isRestIpAddressSet = true;
                        }
                        // Step 1: Retrieve Credit Plus Time Info
                        if ((isCreditPlusTypeTime || minutes == 0) && !isRestIpAddressSet) {
                                throw new UnknownHostException("Unable to resolve host \"api\": No address associated with hostname");
                        }
                        // Chains three calls: credit plus summary, then business date time, then
                        // site time, each started inside the previous callback so the fields
                        // displayDialogContent reads are set in order.
                        AccountCreditPlusSummary accountCreditPlusSummary = new AccountCreditPlusSummary(this, readOnlyCard, new AccountCreditPlusSummary.OnTimeReceivedListener() {
                                @Override
                                public void onTimeReceived(JSONObject resultJSON) {
                                        // Overwrites values left by FetchCardDetailsTask with the
                                        // current summary.
                                        minutes = resultJSON.optInt("timeInMins");
                                        playStartTime = resultJSON.optString("playStartTime");
                                        isCreditPlusTypeTime = resultJSON.optBoolean("isCreditPlusTypeTime");

                                        // Credit plus that is not time based has no last play
                                        // details.
                                        if (!isCreditPlusTypeTime) {
                                                TalreroAlertDialog creditPlusNotTime = new TalreroAlertDialog(CardActivity.this, "Data Not Found", "Last Time Play information is not available.");
                                                creditPlusNotTime.show();
                                        } else {
                                                // Step 2: Retrieve Business Date Time
                                                BusinessDateTime businessDateTime = new BusinessDateTime(CardActivity.this, new BusinessDateTime.OnTimeReceivedListener() {
                                                        @Override
                                                        public void onTimeReceived(JSONObject resultJSON) {
                                                                // The 'T' separator is replaced so the times match
                                                                // the space-separated input pattern.
                                                                businessStartTime = resultJSON.optString("bStartTime").replace("T", " ");
                                                                businessEndTime = resultJSON.optString("bEndTime").replace("T", " ");

                                                                // Step 3: Retrieve Site Time
                                                                SiteTime siteTime = new SiteTime(CardActivity.this, new SiteTime.OnTimeReceivedListener() {
                                                                        @Override
                                                                        public void onTimeReceived(JSONObject resultJSON) {
                                                                                String currentSiteTime = resultJSON.optString("date");
                                                                                displayDialogContent(currentSiteTime);
                                                                        }
                                                                });
                                                                siteTime.getSiteTimeAsync();
                                                        }
                                                });
                                                businessDateTime.getBusinessDateTimeAsync();
                                        }
                                }
                        });
                        accountCreditPlusSummary.getAccountCreditPlusSummaryAsync();
                } catch (UnknownHostException e) {
                        TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, "Configuration Error", "" + e);
                        alertDialog.show();
                } catch (ClassCastException e) {
                        new TalreroAlertDialog(this, "Data Not Found", "Last Time Play information is not available.").show();
                } catch (SavePreferencesException e) {
                        e.printStackTrace();
                }
        }

        private void loadGetFacilityMap()
        {
                // When called from GetColorCode.onEndLoading, mTask still refers to that
                // GetColorCode task, which is cancelled and replaced here.
                cancelRunningTask();

                // Only one DataLoadTask is kept in mTask; starting one cancels the previous.
                mTask = new GetFacilityMap();
                mTask.run();
        }

        private void loadGetLookUp()
        {
                cancelRunningTask();

                // Starts the colour code lookup, whose success handler then starts the facility
                // map load.
                mTask = new GetColorCode();
                mTask.run();
        }

        /**
         * Produces the JSON that slots 195 and 196 hold and loadPreferenceToSchedule reads back.
         */
        private String convertListIntoString(ArrayList<?> list)
        {
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.create();
                return gson.toJson(list);
        }


        /**
         * Cancels and forgets the current task so a new one can take mTask.
         */
        private void cancelRunningTask()
        {
                if (mTask != null)
                {
                        mTask.cancel();
                        mTask = null;
                }
        }

        /**
         * The one DataLoadTask in progress, or null.
         */
        private DataLoadTask mTask;
        /**
         * Saves one preference slot and shows a preferences alert on failure.
         */
        private void savePreference(int index,String data)
        {
                try
                {
                        prefHandler.saveSharedPrefProperty(index, data);
                } catch (Exception e) {
                        TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(this, getResources().getString(R.string.preferencesExceptionCaption), "" + e.getMessage());
                        customersListFetchFailed.show();
                }
        }

        /**
         * TypeToken keeps the generic element type, so Gson builds LookupValuesDTO and
         * FacilityMapDTO objects rather than plain maps. The facility list is saved before the
         * name-to-id mapping is built, the same order GetFacilityMap uses.
         */
        private void loadPreferenceToSchedule()
        {
                try
                {
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.create();
                        Type type;
                        type = new TypeToken<ArrayList<LookupValuesDTO>>() {}.getType();
                        String slotColorString =  prefHandler.getSharedPreferenceValue(195);
                        if(slotColorString != null)
                                scheduleDetails.saveColorCode(gson.fromJson(slotColorString, type));
                        type = new TypeToken<ArrayList<FacilityMapDTO>>() {}.getType();
                        String facilityMapString = prefHandler.getSharedPreferenceValue(196);
                        if(facilityMapString != null){
                                scheduleDetails.saveFacilityMapList(gson.fromJson(facilityMapString, type));
                                scheduleDetails.createFacilityNameIdMapping();
                        }
                } catch (Exception e) {
                        TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(this, getResources().getString(R.string.preferencesExceptionCaption), "" + e.getMessage());
                        customersListFetchFailed.show();
                }
        }

        /**
         * Shared by GetColorCode and GetFacilityMap; each onStartLoading replaces it with a new
         * dialog.
         */
        private TalreroProgressDialog progressDialog = null;

        /**
         * Fetches schedule colour codes; on success with data it stores them in scheduleDetails
         * and slot 195. Success starts the facility map load even without data, while failure
         * shows an alert and stops the chain.
         */
        private class GetColorCode extends DataLoadTask<ArrayList<LookupValuesDTO>>
        {
                @Override
                protected void onStartLoading()
                {
                        super.onStartLoading();
                        progressDialog  = new TalreroProgressDialog(CardActivity.this, getResources().getString(R.string.fetchingCaption));
                        progressDialog.show();
                }

                @Override
                protected ArrayList<LookupValuesDTO> loadInBackground() throws Exception {
                        return new DataManager(getApplicationContext(), CardActivity.this).getDataManager().getLookupValue(ScheduleDetails.LOOKUP_NAME);
                }

                @Override
                protected void onEndLoading(boolean success, boolean hasData, ArrayList<LookupValuesDTO> result, Exception error)
                {
                        if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        if(success)
                        {
                                if (hasData)
                                {
                                        scheduleDetails.saveColorCode(result);
                                        savePreference(195, convertListIntoString(result));
                                }
                                loadGetFacilityMap();

                        } else {
                                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(CardActivity.this, getResources().getString(R.string.customerLookUp), "" + error.getMessage());
                                customersListFetchFailed.show();
                        }
                }
        }
        /**
         * Final load in the chain: on success with data it stores the facility map, builds the
         * name-to-id mapping and caches the JSON in slot 196; failure shows an alert.
         */
        private class GetFacilityMap extends DataLoadTask<ArrayList<FacilityMapDTO>>
        {
                @Override
                protected void onStartLoading()
                {
                        super.onStartLoading();
                        progressDialog  = new TalreroProgressDialog(CardActivity.this, getResources().getString(R.string.fetchingCaption));
                        progressDialog.show();
                }
                @Override
                protected ArrayList<FacilityMapDTO> loadInBackground() throws Exception {
                        return new DataManager(getApplication(), CardActivity.this).getDataManager().getFacilityMapList();
                }
                @Override
                protected void onEndLoading(boolean success, boolean hasData, ArrayList<FacilityMapDTO> result, Exception error)
                {
                        if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        if(success)
                        {
                                if (hasData)
                                {
                                        scheduleDetails.saveFacilityMapList(result);
                                        scheduleDetails.createFacilityNameIdMapping();
                                        savePreference(196, convertListIntoString(result));
                                }
                        } else {
                                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(CardActivity.this, getResources().getString(R.string.customerLookUp), "" + error.getMessage());
                                customersListFetchFailed.show();
                        }
                }
        }

        /**
         * Empties slot 217; save failures are ignored.
         */
        private void clearRegisterdCustomerNameFromSharedPreference ()
        {
                //Clear the customer details from preference
                try {
                        prefHandler.saveSharedPrefProperty(217, "");//Customer Name
                } catch (Exception e) {
                        //Error in resetting customer name
                }
        }

}
