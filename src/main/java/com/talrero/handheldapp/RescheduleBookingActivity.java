/*
 * Lists attraction bookings in a table, lets the operator narrow them by card, customer,
 * transaction, date or session type, and starts the rescheduling of one booking or of its group.
 * Bookings load through GetAttractionBooking into populateAllAttractionBooking. Tapping a row
 * leads through showOptionAlert and preLoadItems to GetTransaction, then GetAttractionSchedules,
 * then moveToSlotsScreen, which saves ScheduleDetails as JSON under preference key 194 and opens
 * AttractionSlotsActivity. These steps share ScheduleDetails, the date label, productsList and the
 * single running DataLoadTask in mTask, and each new load cancels the task before it. A card read
 * by the card reader or by NFC foreground dispatch can fill the search dialog's card field, and a
 * customer lookup dialog run by an AsyncTask picks the customer used as a search filter.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talrero.parafaithhlibrary.attraction.AttractionBookingDTO;
import com.talrero.parafaithhlibrary.attraction.AttractionBookingView;
import com.talrero.parafaithhlibrary.attraction.AttractionScheduleView;
import com.talrero.parafaithhlibrary.attraction.ScheduleDetails;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.CustomersList;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.restservice.transaction.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RescheduleBookingActivity extends FoundationActivity {

    /**
     * Application context, captured first in onCreate; it is handed to PreferencesHandler and
     * DeviceEnvironment, and, together with the activity itself, to each DataManager created by
     * the load tasks.
     */
    private Context mContext;
    /**
     * One progress dialog field shared by FetchCustomersTask and the three DataLoadTask classes;
     * each start overwrites it with a new dialog, and each end dismisses whichever dialog the
     * field holds at that moment.
     */
    private TalreroProgressDialog progressDialog;
    private PreferencesHandler preHandler;
    private DeviceEnvironment devEnv;
    private CardReader cardReader;
    private Toast cardProgressToast;
    /**
     * The date label from the main layout; its dd-MM-yyyy text is the working date of the screen.
     * currentDate and both date pickers write it, handleRefreshClick and the search dialog read
     * it, and GetAttractionSchedules parses it when fetching schedules for a reschedule.
     */
    private TextView mEditText;
    /**
     * Kept as a field because the customer lookup rows built in createTableLayout write the chosen
     * first name into it; handleSearchClick creates a new one each time it builds the search
     * dialog.
     */
    private EditText firstNameEntryField;
    /**
     * Customer picked from the lookup table. When set, its id is sent as the customer filter of
     * the booking search; nothing in this class clears it, so it stays in effect for later
     * searches until another customer row is tapped.
     */
    private CustomerDTO customerDTO;
    /**
     * handleCardNumber checks whether this dialog is showing to decide if a scanned card number
     * has a field to go into.
     */
    AlertDialog searchAttractionBookingDialog;
    /**
     * Holds whichever dialog was built last: the customer lookup from handleSearchCustomers or the
     * option alert from showOptionAlert. createTableLayout and the option buttons dismiss through
     * it, so each relies on its own dialog being the one most recently created.
     */
    AlertDialog searchCustomerDialog;
    /**
     * Pattern used to parse and format the date label; onCreate sets it to the with-year form,
     * which is also the pattern the pickers and load tasks use directly, so all of them read and
     * write the same text.
     */
    private String uiDateFormat = "";
    public static final String UI_DATE_FORMAT_WITH_YEAR = "dd-MM-yyyy";
    public static final String UI_DATE_FORMAT_WITHOUT_YEAR = "dd-MM";
    private TalreroFormatter mTalreroFormatter;
    /**
     * Booking and schedule state carried to the slots screen: restored from preferences in
     * onCreate, filled by preLoadItems and by the transaction and schedule tasks, then serialized
     * back in moveToSlotsScreen.
     */
    private ScheduleDetails scheduleDetails;
    private String scheduleFromTime = null;
    private String scheduleToTime = null;
    /**
     * Product ids sent to the schedule query and to AttractionSlotsActivity as the ProductIdList
     * extra. preLoadItems sets a single id, and GetTransaction replaces it with the transaction's
     * list when a group reschedule is chosen.
     */
    private String productsList = null;
    /**
     * Session type filter taken from the search dialog's spinner; the empty-criteria check treats
     * -1 as no session filter.
     */
    private int facilityMapId = -1;

    /**
     * Booking behind the table row tapped last; preLoadItems and loadGetTransaction read its
     * product, card, transaction and line ids.
     */
    private AttractionBookingView selectedAttractionBooking;

    /**
     * The one DataLoadTask this screen currently owns; every load method cancels it before storing
     * and running a new one.
     */
    private DataLoadTask mTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        // Installs TopExceptionHandler as the default handler for every thread of the process, not
        // just for this screen, and replaces any handler set before it.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(R.layout.activity_reschedule_booking);

        try {
            this.preHandler = new PreferencesHandler(this.mContext);
            mTalreroFormatter = new TalreroFormatter(this);
            this.devEnv = new DeviceEnvironment(this.mContext);
            uiDateFormat = UI_DATE_FORMAT_WITH_YEAR;
            // ScheduleDetails JSON is stored under preference key 194, the same key that
            // moveToSlotsScreen writes, so this state travels between this screen and the slots
            // screen. An empty string means nothing is stored, and a fresh object is used.
            String scheduleJson = preHandler.getSharedPreferenceValue(194);
            if (!scheduleJson.equals("")) {
                Gson g = new Gson();
                scheduleDetails = g.fromJson(scheduleJson,ScheduleDetails.class);
            } else {
                scheduleDetails = new ScheduleDetails();
            }
            // Card readers start before the first load. startCardReaders catches its own failures,
            // so only an exception from the helpers above or from currentDate reaches the alert
            // below.
            startCardReaders();
            currentDate();
        } catch (Exception ex) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this,getResources().getString(R.string.fetchDetailsFailedCaption),ex.getMessage());
            customerDBox.show();
        }
    }

    /**
     * Sets the label to today's date at midnight and loads every booking for it, with the session,
     * transaction, customer and card filters all unset (-1 or null). Calendar.MONTH is zero-based
     * and is passed on unchanged because convertToDatePickerFormat hands it straight to
     * Calendar.set; the formatter prints it one-based, so month index 2 shows as 03.
     */
    private void currentDate() throws Exception{
        mEditText = (TextView) findViewById(R.id.labelDate);
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DATE);
        Date selectedDate = convertToDatePickerFormat(currentYear,currentMonth,currentDay,0,0,0);
        mEditText.setText(new SimpleDateFormat(uiDateFormat).format(selectedDate));
        loadAttractionBooking(mEditText.getText().toString(), -1, -1, -1, null);
    }

    /**
     * Builds a Date from picker-style fields, with the month zero-based as DatePicker reports it.
     * Calendar.set with six fields leaves milliseconds alone, so the clock is first reset to epoch
     * 0 to make them zero. The default lenient Calendar rolls values that are out of range into
     * the next field, so day 32 of month index 0 becomes day 1 of month index 1.
     */
    private Date convertToDatePickerFormat(int year,int month,int day, int hour, int min, int sec)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);

        cal.set(year, month, day,hour,min,sec );
        Date date = cal.getTime();

        return date;
    }

    /**
     * Builds the booking search dialog in code with five rows: card, first name with a customer
     * lookup button, transaction id, from date and session type. When Search passes validation,
     * the dialog closes and loadAttractionBooking runs, with blank criteria turned into null or
     * -1.
     */
    public void handleSearchClick(View currentView){

        /* On Search button search for the Attraction Bookings
           Search Attraction Booking pop up is alerted
         */

        try {
            TalreroAlertDialog searchAttractionBookingAlert = new TalreroAlertDialog(this,getString(R.string.searchBookingCaption),"");
            // create linear layout with vertical orientation
            LinearLayout searchCustomerMainLayout = new LinearLayout(this);

            searchCustomerMainLayout.setOrientation(LinearLayout.VERTICAL);
            // the linear layout will hold card number, first name, trx id, from date & session type fields

            // 1. Card number layout
            RelativeLayout row = new RelativeLayout(this);
            row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button cardLabel = new Button(this);
            cardLabel.setGravity(Gravity.LEFT);
            cardLabel.setClickable(false);
            cardLabel.setText(getResources().getString(R.string.cardNoTxt));
            cardLabel.setId(R.id.cardNumber);
            cardLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_name_label_width));
            row.addView(cardLabel);

            final EditText cardEntryField = new EditText(this);
            cardEntryField.setId(R.id.cardEntryField);
            cardEntryField.setSingleLine();
            // The card field takes no keyboard input and cannot be focused. It is filled only by
            // handleCardNumber after a scan, which finds it through R.id.cardEntryField while this
            // dialog is showing.
            cardEntryField.setInputType(InputType.TYPE_NULL);
            cardEntryField.setAllCaps(true);
            cardEntryField.setFocusable(false);
            cardEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams.addRule(RelativeLayout.RIGHT_OF,cardLabel.getId());
            cardEntryField.setLayoutParams(entryFieldParams);
            row.addView(cardEntryField);

            searchCustomerMainLayout.addView(row);

            // 2. First Name layout
            RelativeLayout row1 = new RelativeLayout(this);
            row1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button firstNameLabel = new Button(this);
            firstNameLabel.setGravity(Gravity.LEFT);
            firstNameLabel.setClickable(false);
            firstNameLabel.setText(getResources().getString(R.string.firstName));
            firstNameLabel.setId(R.id.firstName);
            firstNameLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_phoneNumber_label_width));
            row1.addView(firstNameLabel);

            firstNameEntryField = new EditText(this);
            firstNameEntryField.setId(R.id.firstNameEntryFiled);
            firstNameEntryField.setSingleLine();
            firstNameEntryField.setInputType(InputType.TYPE_CLASS_TEXT);
            firstNameEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams1.addRule(RelativeLayout.RIGHT_OF,firstNameLabel.getId());
            // Placed left of the lookup button by id even though that button is added later in the
            // same RelativeLayout; RelativeLayout resolves these rules at layout time, so the
            // order of the addView calls does not matter.
            entryFieldParams1.addRule(RelativeLayout.LEFT_OF,R.id.customerLookupBtn);
            firstNameEntryField.setLayoutParams(entryFieldParams1);
            row1.addView(firstNameEntryField);

            final Button lookUpButton = new Button(this);
            lookUpButton.setGravity(Gravity.CENTER);
            lookUpButton.setClickable(true);
            lookUpButton.setText(getResources().getString(R.string.lookupBtnText));
            lookUpButton.setId(R.id.customerLookupBtn);
            lookUpButton.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_phoneNumber_label_width));
            RelativeLayout.LayoutParams entryFieldParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lookUpButton.setLayoutParams(entryFieldParams2);
            lookUpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens the customer lookup dialog on top of this one; picking a customer
                    // there fills firstNameEntryField and sets customerDTO.
                    handleSearchCustomers(view);
                }
            });

            row1.addView(lookUpButton);
            searchCustomerMainLayout.addView(row1);

            // 3. Trx Id layout

            RelativeLayout row2 = new RelativeLayout(this);
            row2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button trxNumberLabel = new Button(this);
            trxNumberLabel.setGravity(Gravity.LEFT);
            trxNumberLabel.setClickable(false);
            trxNumberLabel.setText(getResources().getString(R.string.trxRefId));
            trxNumberLabel.setId(R.id.trxIdNoLabel);
            trxNumberLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_phoneNumber_label_width));
            row2.addView(trxNumberLabel);

            final EditText trxNumberEntryField = new EditText(this);
            trxNumberEntryField.setId(R.id.trxIdEntryField);
            trxNumberEntryField.setSingleLine();
            trxNumberEntryField.setInputType(InputType.TYPE_CLASS_TEXT);
            trxNumberEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams3.addRule(RelativeLayout.RIGHT_OF,trxNumberLabel.getId());
            trxNumberEntryField.setLayoutParams(entryFieldParams3);
            row2.addView(trxNumberEntryField);

            searchCustomerMainLayout.addView(row2);

            //4  From Date row layout

            RelativeLayout row3 = new RelativeLayout(this);
            row3.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button fromTimeLabel = new Button(this);
            fromTimeLabel.setGravity(Gravity.LEFT);
            fromTimeLabel.setClickable(false);
            fromTimeLabel.setText(getResources().getString(R.string.fromDate));
            fromTimeLabel.setId(R.id.fromDate);
            fromTimeLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_phoneNumber_label_width));
            row3.addView(fromTimeLabel);

            final EditText fromDateEntryField = new EditText(this);
            fromDateEntryField.setId(R.id.fromDateEntryFiled);
            fromDateEntryField.setSingleLine();
            // Because the field is not focusable, a tap raises the click listener instead of
            // opening a keyboard, and alertDateSelection then offers a date picker.
            fromDateEntryField.setFocusable(false);
            fromDateEntryField.setFocusableInTouchMode(false);
            fromDateEntryField.setInputType(InputType.TYPE_CLASS_TEXT);

            // Starts with the screen's current date, so the from-date criterion is filled unless
            // the label is empty.
            fromDateEntryField.setText(mEditText.getText().toString());
            fromDateEntryField.setGravity(Gravity.LEFT);
            fromDateEntryField.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    alertDateSelection(view);
                }
            });
            RelativeLayout.LayoutParams entryFieldParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams4.addRule(RelativeLayout.RIGHT_OF,fromTimeLabel.getId());
            fromDateEntryField.setLayoutParams(entryFieldParams4);
            row3.addView(fromDateEntryField);

            searchCustomerMainLayout.addView(row3);

            //5 . session type


            RelativeLayout row4 = new RelativeLayout(this);
            row4.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button sessionTypeLabel = new Button(this);
            sessionTypeLabel.setGravity(Gravity.LEFT);
            sessionTypeLabel.setClickable(false);
            sessionTypeLabel.setText(getResources().getString(R.string.textLabelSessionType));
            sessionTypeLabel.setId(R.id.fromDate);
            sessionTypeLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_phoneNumber_label_width));
            row4.addView(sessionTypeLabel);

            final Spinner sessionTypeSpinner = new Spinner(this);
            sessionTypeSpinner.setId(R.id.sessionTypeSpinner);
            sessionTypeSpinner.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams5.addRule(RelativeLayout.RIGHT_OF,sessionTypeLabel.getId());
            sessionTypeSpinner.setLayoutParams(entryFieldParams5);
            // Adds an entry keyed -1 named "- All -" to the map returned by getHashMap before the
            // map's names fill the spinner.
            HashMap<Integer,String> hashMap = scheduleDetails.getHashMap();
            hashMap.put( -1, "- All -");
            ArrayList<String> keyList = new ArrayList<>(hashMap.values());
            // Names are sorted without regard to case. Because '-' sorts below digits and letters,
            // "- All -" comes before every name that starts with either. The spinner keeps only
            // names, and the Search handler maps the chosen name back to an id with
            // getFacilityByName.
            Collections.sort(keyList, new Comparator<String>(){
                public int compare(String s, String t1) {

                    return s.compareToIgnoreCase(t1);
                }});
            ArrayAdapter<String> facilityTypeDataAdapter = new ArrayAdapter<String> (this,android.R.layout.simple_spinner_item, keyList);
            facilityTypeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sessionTypeSpinner.setAdapter(facilityTypeDataAdapter);

            row4.addView(sessionTypeSpinner);

            searchCustomerMainLayout.addView(row4);

            //set positive and negative buttons
            searchAttractionBookingAlert.setPositiveButton(getResources().getString(R.string.search),null);
            searchAttractionBookingAlert.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            searchAttractionBookingAlert.setView(searchCustomerMainLayout);
            searchAttractionBookingAlert.setCancelable(false);

            searchAttractionBookingDialog = searchAttractionBookingAlert.create();
            searchAttractionBookingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The Search button's listener is replaced once the dialog is shown, so a
                    // click does not dismiss the dialog automatically. It closes only through the
                    // explicit dismiss after validation passes, which means a validation error
                    // leaves it open.
                    Button searchButton =  searchAttractionBookingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    searchButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                String sessionName = (String) sessionTypeSpinner.getSelectedItem();
                                facilityMapId = scheduleDetails.getFacilityByName(sessionName);

                                // Throws only when every text field is blank and the session is
                                // -1. The date field cannot be typed into and starts from the
                                // label, so in practice this fires only when the label itself is
                                // empty. Typed first-name text counts toward this check, but the
                                // search sends customerDTO's id, not that text.
                                if (cardEntryField.getText().toString().compareTo("") == 0 && trxNumberEntryField.getText().toString().compareTo("") == 0
                                        && fromDateEntryField.getText().toString().compareTo("") == 0 && firstNameEntryField.getText().toString().compareTo("") == 0 && facilityMapId == -1)
                                    throw new Exception(getString(R.string.enterSearchCriteria));

                                String cardNumber = cardEntryField.getText().toString();
                                String trxNumber = trxNumberEntryField.getText().toString();
                                String fromDate = fromDateEntryField.getText().toString();

                                searchAttractionBookingDialog.dismiss();
                                // Blank fields become null or -1. An empty transaction field gives
                                // -1 and "1234" gives 1234; text that is not an integer throws
                                // NumberFormatException after the dialog has already been
                                // dismissed, and the catch below reports it.
                                loadAttractionBooking(fromDate.equals("") ? null : fromDate,facilityMapId,
                                        trxNumber.equals("") ? -1 : Integer.parseInt(trxNumber),customerDTO != null ? customerDTO.getId() : -1,
                                        !cardNumber.equals("") ? cardNumber : null);

                            } catch (Exception e) {
                                TalreroAlertDialog searchCustomerValidationFailedAlert = new TalreroAlertDialog(RescheduleBookingActivity.this,getResources().getString(R.string.searchAttractionBookingFailedCaption),
                                        "" + e.getMessage());
                                searchCustomerValidationFailedAlert.show();
                            }
                        }
                    });

                }
            });

            searchAttractionBookingDialog.show();

        } catch (Exception e) {
            new TalreroAlertDialog(this, getResources().getString(R.string.searchBookingFailed), getResources().getString(R.string.exceptionTitle) + e.getMessage()).show();
        }

    }

    /**
     * Gets a reader from CardReaderFactory, sets up NFC foreground dispatch only on HF NFC
     * devices, then starts the card search. Any failure shows the reader usage message and can
     * leave cardReader null, which onResume and onPause check before using it.
     */
    private void startCardReaders() {
        try {
            CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
            cardReader = cardReaderFactory.getReaderInstance();
            if(devEnv.isCardReaderHFNFC()) {
                setupIntent();
            }
            cardReader.startCardSearch();
        } catch (Exception e) {
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,getResources().getString(R.string.CardReaderStartupCaption),getResources().getString(R.string.CardReaderUsageMsg));
            cardReaderValidationDBox.show();
        }
    }


    /*
     * Method handles progress of card search.
     * Informational progress is displayed in a Toast, errors are displayed in an alert.
     */

    public void handleCardSearchProgress(String cardProgress, Integer criticality) {

        // Criticality must not be null, because it is unboxed for the comparison. A value of 0
        // shows a centred toast, 1 shows an alert, and any other value is ignored.
        if(criticality == 0) {
            if(cardProgressToast != null) {
                cardProgressToast.cancel();
            }
            // Cancelling the previous toast first keeps progress messages from queueing up behind
            // one another.
            cardProgressToast = Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT);
            cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
            cardProgressToast.show();
        }
        else if(criticality == 1) {
            TalreroAlertDialog cardSearchProgressAlert = new TalreroAlertDialog(this,getResources().getString(R.string.cardreadFailedCaption),""+cardProgress);
            cardSearchProgressAlert.show();
        }
    }

    /**
     * These fields are static, so the NFC setup is shared by every instance of this activity
     * class. setupIntent fills them, and the dispatch calls in onResume and onPause read them.
     */
    private static IntentFilter[] mFilters;
    private static PendingIntent mPendingIntent;
    private static NfcAdapter mAdapter;
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void setupIntent() {
        // getDefaultAdapter returns null on a device without NFC, which is why both dispatch calls
        // also test mAdapter.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Discovered tags are delivered back to this activity. FLAG_ACTIVITY_SINGLE_TOP makes an
        // instance already on top receive them in onNewIntent instead of a new instance being
        // started.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Only ACTION_TAG_DISCOVERED is matched, the same action that resolveIntent checks.
        final IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mFilters = new IntentFilter[] {techFilter};
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        // Restarts the card search if it is not running, as is the case after onPause or after a
        // scan stopped it in handleCardNumber, then enables foreground dispatch again. Nothing
        // happens if startCardReaders left cardReader null.
        try {
            if(cardReader != null) {
                if(cardReader.getCardReaderStatus() == false) {
                    cardReader.startCardSearch();
                }
                enableForegroundDispatch();
            }
        } catch (CardReader.InvalidCardReaderRequestException e) {
            TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this,getResources().getString(R.string.CardReadCaption),getResources().getString(R.string.cardReaderErrorGoHome)+e.getMessage());
            cardReaderResultDBox.show();
        }
        super.onResume();
    }

    /**
     * Stops card search and foreground dispatch while the screen is not in the foreground;
     * onResume starts both again.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        if(cardReader != null) {
            try {
                // Errors while stopping are ignored so that pausing always goes on to the dispatch
                // call and super.onPause.
                stopReaders();
            } catch (Exception e) {
            }
            if(devEnv.isCardReaderHFNFC() && mAdapter != null) {
                mAdapter.disableForegroundDispatch(this);
            }
        }
        super.onPause();
    }

    /**
     * Enables dispatch only when the device reader is HF NFC and setupIntent found an adapter;
     * with null tech lists, the filters alone decide which tags arrive.
     */
    private void enableForegroundDispatch() {
        if(devEnv.isCardReaderHFNFC() && mAdapter != null) {
            mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            // Only HF NFC devices take card numbers from intents; on other devices, new intents
            // are ignored here.
            if(devEnv.isCardReaderHFNFC()) {
                resolveIntent(intent);
            }
        } catch (Exception ex) {
            TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this,getResources().getString(R.string.CardReadCaption),ex.getMessage());
            cardReaderResultDBox.show();
        }
    }

    @SuppressLint("InlinedApi")
    public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException{
        // Reads the tag id from the intent, converts it to a hex string with Utilities, and passes
        // the first eight characters to handleCardNumber. An empty result is dropped, and a result
        // shorter than eight characters makes substring throw, which the catch shows as an NFC
        // read alert. A null tag makes getId throw outside that try, and onNewIntent catches it.
        String action = intent.getAction();
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] tagNumber = tagFromIntent.getId();
            try {
                String cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length, this);
                if(cardNumberStrg != null && cardNumberStrg.compareTo("") != 0) {
                    String result = cardNumberStrg.substring(0, 8);//This is UID
                    handleCardNumber(result);
                }
            } catch (Exception e) {
                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,getResources().getString(R.string.nfc_card_read),e.getMessage());
                cardReaderValidationDBox.show();
            }
        }
    }

    /*
     * Card scanning handler. Button sound is played, card search is stopped and, if the search booking
     * pop up is showing, the card number is set in its card entry field.
     */
    @SuppressLint("InlinedApi")
    public void handleCardNumber(String cardNumber) {

        // Accepts a number only if its length equals the reader's expected length; otherwise an
        // alert shows the rejected number. For example, the eight-character UID from resolveIntent
        // passes only when getCardNumberLength returns 8.
        if(cardNumber.length() == cardReader.getCardNumberLength()) {
            try {

                playButtonSound();
                // After the search stops, no further card is read until onResume restarts it. If
                // the booking search dialog is not showing, the scanned number is not stored
                // anywhere.
                stopReaders();
                if(searchAttractionBookingDialog != null && searchAttractionBookingDialog.isShowing()){
                    final EditText cardEntryField = (EditText) searchAttractionBookingDialog.findViewById(R.id.cardEntryField);
                    cardEntryField.setText(cardNumber);
                }

            } catch (CardReader.InvalidCardReaderRequestException e) {
                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,getResources().getString(R.string.CardReadStopCardThreadCaption),e.getMessage());
                cardReaderValidationDBox.show();
            } catch (BarcodeReader.BarcodeReaderException e) {
                TalreroAlertDialog stopBarcodeFailedAlert = new TalreroAlertDialog(this,getString(R.string.barcodeReaderStopCaption),e.getMessage());
                stopBarcodeFailedAlert.show();
            }
        }
        else {
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,getResources().getString(R.string.CardReadCaption),
                    getResources().getString(R.string.CardReadInvalidLength)+" "+cardNumber);
            cardReaderValidationDBox.show();
        }
    }

    private void stopReaders()    throws CardReader.InvalidCardReaderRequestException, BarcodeReader.BarcodeReaderException {
        // Stops only a search that is running, so a second call, such as onPause after a scan,
        // does nothing.
        if(cardReader != null && cardReader.getCardReaderStatus() == true) {
            cardReader.stopCardSearch();
        }
    }

    /**
     * Opens a date picker on the label's date, or on today if the text is empty or does not parse
     * with uiDateFormat. Choosing a date rewrites the label and reloads all bookings for it with
     * no other filters. Parsing uses uiDateFormat while writing uses the with-year constant, and
     * they agree because onCreate sets the one to the other.
     */
    public void performDateSelection(View currentView) {

        /*
            Sets date selection view
         */

        try {
            final TextView currentTextView = (TextView) currentView;
            Calendar calendar = Calendar.getInstance();
            if(currentTextView.getText().toString().compareTo("") != 0) {
                String selectedDate = currentTextView.getText().toString();
                try {
                    Date setDate = mTalreroFormatter.parseDate(uiDateFormat, selectedDate);
                    calendar.setTime(setDate);
                } catch (ParseException e1) {
                }
            }
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DATE);
            DatePickerDialog scheduledDateToPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    Date selectedDate = convertToDatePickerFormat(year,monthOfYear,dayOfMonth,0,0,0);
                    currentTextView.setText(new SimpleDateFormat(UI_DATE_FORMAT_WITH_YEAR).format(selectedDate));
                    loadAttractionBooking(currentTextView.getText().toString(), -1, -1, -1, null);
                }
            },currentYear,currentMonth,currentDay);
            scheduledDateToPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling leaves both the label and the table as they were.
                public void onCancel(DialogInterface dialog) {
                }
            });
            scheduledDateToPicker.show();
        } catch (Exception e1) {
            TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this,getResources().getString(R.string.setDateFailedCaption),getResources().getString(R.string.exceptionTitle)+e1.getMessage());
            setTimeFailed.show();
        }
    }

    /**
     * Uses the same kind of picker as performDateSelection, but for the search dialog's from-date
     * field, and loads nothing. It also copies the chosen date into the screen's label, so the
     * label changes even if the search is then cancelled; GetAttractionSchedules later reads that
     * label.
     */
    public void alertDateSelection(View currentView) {

        /*
            Sets date selection view
         */

        try {
            final EditText currentEditView = (EditText) currentView;
            Calendar calendar = Calendar.getInstance();
            if(currentEditView.getText().toString().compareTo("") != 0) {
                String selectedDate = currentEditView.getText().toString();
                try {
                    Date setDate = mTalreroFormatter.parseDate(uiDateFormat, selectedDate);
                    calendar.setTime(setDate);
                } catch (ParseException e1) {
                }
            }
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DATE);
            DatePickerDialog scheduledDateToPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    Date selectedDate = convertToDatePickerFormat(year,monthOfYear,dayOfMonth,0,0,0);
                    currentEditView.setText(new SimpleDateFormat(UI_DATE_FORMAT_WITH_YEAR).format(selectedDate));
                    mEditText.setText(new SimpleDateFormat(UI_DATE_FORMAT_WITH_YEAR).format(selectedDate));
                }
            },currentYear,currentMonth,currentDay);
            scheduledDateToPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            scheduledDateToPicker.show();
        } catch (Exception e1) {
            TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this,getResources().getString(R.string.setDateFailedCaption),getResources().getString(R.string.exceptionTitle)+e1.getMessage());
            setTimeFailed.show();
        }
    }

    /**
     * Cancels and forgets the current task so that each new load replaces it in mTask.
     */
    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Starts a booking search, where a null date, -1 ids and a null card are what callers pass for
     * criteria left blank. run() starts the task, whose overrides below show progress, query
     * DataManager and fill the table.
     */
    private void loadAttractionBooking(String fromDate,int facilityMapId,int trxNumber,int customerID,String cardNumber) {
        cancelRunningTask();
        mTask = new GetAttractionBooking(fromDate,facilityMapId,trxNumber,customerID,cardNumber);
        mTask.run();
    }

    /**
     * Rebuilds the table body and header from scratch. One click listener serves all rows; it
     * reads the booking from the row's tag and opens the reschedule options.
     */
    private void populateAllAttractionBooking(List<AttractionBookingView> attractionBookingViewList) {

        /*
            Display the list of attraction bookings in a table view
         */

        try {
            TableLayout bookingTableLayout = (TableLayout) findViewById(R.id.bookingViewTableLyt);
            bookingTableLayout.removeAllViews();
            populateHeaderRowLayout();
            TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tableRowLayoutParams.setMargins(2, 2, 2, 2);

            View.OnClickListener attractionBookingRowClickListener = new View.OnClickListener() {
                public void onClick(View transactionRowView) {
                    playButtonSound();
                    selectedAttractionBooking = (AttractionBookingView) transactionRowView.getTag();
                    showOptionAlert();
                }
            };

            for (int bkAttrIteration = 0; bkAttrIteration < attractionBookingViewList.size(); bkAttrIteration++) {
                AttractionBookingView attractionBookingView = attractionBookingViewList.get(bkAttrIteration);
                TableRow bookingViewRow = new TableRow(this);
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                // The time column shows the schedule start on a 12-hour clock, so a 14:30 start
                // reads 02:30 PM, with the AM/PM text following the default locale.
                Date date = Utilities.convertFromDBDateFormat(attractionBookingView.AttractionBookingDTO.getScheduleFromDate());
                bookingViewRow.setBackgroundColor(Color.GRAY);
                bookingViewRow.setGravity(Gravity.CENTER);
                // The seven cells and their widths (200, 200, 200, 250, 200, 200, 200 px) must
                // stay in step with populateHeaderRowLayout, which draws the matching headers in a
                // separate table.
                bookingViewRow.addView(createTextViewObject(attractionBookingView.TrxNo, 200, false));
                bookingViewRow.addView(createTextViewObject(attractionBookingView.CardNumber, 200, false));
                // CustomerName and Remarks are tested with isEmpty, so each must be non-null; a
                // null throws, and the catch below shows an alert while keeping the rows added so
                // far.
                if (attractionBookingView.CustomerName.isEmpty()) {
                    bookingViewRow.addView(createTextViewObject("", 200, false));
                } else {
                    bookingViewRow.addView(createTextViewObject(attractionBookingView.CustomerName, 200, false));
                }
                bookingViewRow.addView(createTextViewObject(attractionBookingView.FacilityMapName, 250, false));
                bookingViewRow.addView(createTextViewObject(String.valueOf(dateFormat.format(date)), 200, false));
                bookingViewRow.addView(createTextViewObject(String.valueOf(attractionBookingView.AttractionBookingDTO.getBookedUnits()), 200, false));
                bookingViewRow.addView(createTextViewObject(attractionBookingView.Remarks.isEmpty() ? "" : attractionBookingView.Remarks, 200, false));
                bookingViewRow.setTag(attractionBookingView);
                bookingViewRow.setClickable(true);
                bookingViewRow.setLayoutParams(tableRowLayoutParams);
                bookingViewRow.setOnClickListener(attractionBookingRowClickListener);
                // This drawable replaces the gray colour set earlier as the row background.
                bookingViewRow.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
                bookingTableLayout.addView(bookingViewRow, tableRowLayoutParams);
            }
        } catch (Exception e) {
            TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(this, getResources().getString(R.string.searchAttractionFailedCaption), "" + e.getMessage());
            customersListFetchFailed.show();
        }
    }

    /**
     * The header lives in its own TableLayout, so its columns line up with the body only through
     * the fixed widths that createTextViewObject gives each cell.
     */
    private void populateHeaderRowLayout() {

        /* Populate Attraction Booking table header layout
         */

        TableLayout scheduleHeaderGridLayout = (TableLayout) findViewById(R.id.bookingViewTableHeaderLyt);
        // Cleared first because every search redraws the header.
        scheduleHeaderGridLayout.removeAllViews();
        TableRow.LayoutParams tableRowHeaderLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRowHeaderLayoutParams.setMargins(2, 2, 2, 2);
        TableRow tableHeaderRow = new TableRow(this);
        tableHeaderRow.setBackgroundColor(Color.GRAY);
        tableHeaderRow.setLayoutParams(tableRowHeaderLayoutParams);
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.columnTrxNo), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.columnCardNumber), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.ConfigurationCustomerCaption), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.columnSessionType), 250, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.columnTime), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.unitsText), 200, true));
        tableHeaderRow.addView(createTextViewObject(getResources().getString(R.string.column_remarks), 200, true));

        tableHeaderRow.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        scheduleHeaderGridLayout.addView(tableHeaderRow, tableRowHeaderLayoutParams);
    }

    /**
     * Each cell gets a fixed pixel width and a fixed height of 130 px, so long text does not
     * stretch a column; 1 px margins let the row's background show between the white cells.
     * Headers are bold, and both text sizes are read from dimens and applied in raw pixels.
     */
    private TextView createTextViewObject(String textToDisplay, int width, boolean isHeader) {

        /* Create a header or row cell for the booking table
        */

        TextView textViewField = new TextView(this);
        textViewField.setText(textToDisplay);
        final TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(width, 130);
        rowElementsLytParam.setMargins(1,1,1,1);
        textViewField.setLayoutParams(rowElementsLytParam);
        textViewField.setBackgroundColor(Color.WHITE);
        textViewField.setTextColor(Color.BLACK);
        textViewField.setGravity(Gravity.CENTER);
        if(isHeader) {
            textViewField.setTypeface(null, Typeface.BOLD);
            textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Header_Text_size));
        }
        else
            textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Row_Text_size));
        textViewField.setPadding(10, 5, 10, 5);
        return textViewField;
    }

    private View inflateBookingLayout(AttractionBookingDTO attractionBookingDTO) throws Exception{

        View child = getLayoutInflater().inflate(R.layout.reschedule_booking_layout, null);

        TextView mTextView = (TextView) child.findViewById(R.id.txvTrxId);
        mTextView.setText(String.valueOf(getResources().getString(R.string.trxRefId)+" "+attractionBookingDTO.getTrxId()));

        final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy",Locale.getDefault());
        Date date = Utilities.convertFromDBDateFormat(attractionBookingDTO.getScheduleFromDate());

        TextView mTextView1 = (TextView) child.findViewById(R.id.txvScheduleDetails);
        mTextView1.setText(String.valueOf(attractionBookingDTO.getAttractionPlayName()+" -->> "+dateFormat.format(date)+" "+sdf.format(date)));


        TextView mTextView2 = (TextView) child.findViewById(R.id.txvUnits);
        mTextView2.setText(String.valueOf(getResources().getString(R.string.unitsText)+attractionBookingDTO.getBookedUnits()));

        TextView mTextView3 = (TextView) child.findViewById(R.id.txvCardNumber);
        mTextView3.setVisibility(View.GONE);

        return child;
    }

    /**
     * Fetches schedules for the label's date; this is the step that leads to moveToSlotsScreen.
     */
    private void loadAttractionSchedule() {
        cancelRunningTask();
        mTask = new GetAttractionSchedules();
        mTask.run();
    }

    /**
     * Fetches the selected booking's transaction; GetTransaction then continues to
     * loadAttractionSchedule.
     */
    private void loadGetTransaction() {
        cancelRunningTask();
        mTask = new GetTransaction(selectedAttractionBooking.AttractionBookingDTO.getTrxId());
        mTask.run();
    }

    /**
     * super is not called, so back never leaves this screen; it only shows the back-button
     * message.
     */
    @Override
    public void onBackPressed() {
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,getResources().getString(R.string.BackButtonCaption),
                getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * Opens CardActivity by its explicit package and class name; this activity is not finished
     * here.
     */
    public void handleClickCancel(View currentView) {
        playButtonSound();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
        startActivity(i);
    }

    public void handleRefreshClick(View currentView) {
        // Reloads by the label's date only, dropping the transaction, customer, card and session
        // filters of the last search.
        loadAttractionBooking(mEditText.getText().toString(), -1, -1, -1, null);
    }

    /**
     * Both option buttons dismiss through searchCustomerDialog, which holds this alert by the time
     * they can be pressed because it is assigned before show. Reschedule passes false and group
     * reschedule passes true to preLoadItems. The OK button is added and then hidden on show, so
     * Cancel is the only dialog button that appears.
     */
    private void showOptionAlert() {

        /* Reschedule option alert
         */

        TalreroAlertDialog alert = new TalreroAlertDialog(this,getString(R.string.selectOptionCaption),"");
        View alertLayoutView = getLayoutInflater().inflate(R.layout.reschedulebookingalert, null);
        alertLayoutView.findViewById(R.id.btnReschedule).setOnClickListener(new View.OnClickListener() {
            public void onClick(View alertView) {
                searchCustomerDialog.dismiss();
                preLoadItems(false);
            }
        });
        alertLayoutView.findViewById(R.id.btnRescheduleGroup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View alertView) {
                searchCustomerDialog.dismiss();
                preLoadItems(true);
            }
        });
        alert.setView(alertLayoutView);
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.setPositiveButton("OK",null);
        alert.setCancelable(false);
        searchCustomerDialog = alert.create();
        searchCustomerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button searchButton =  ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                searchButton.setVisibility(View.GONE);

            }
        });
        searchCustomerDialog.show();
    }

    private void preLoadItems(boolean isRescheduleGroup){
        // Starts with only the selected booking's product; GetTransaction swaps in a product list
        // built from the transaction when a group reschedule is chosen.
        productsList = String.valueOf(selectedAttractionBooking.ProductId);
        scheduleDetails.setIsGroupReschedule(isRescheduleGroup);
        // Records which card, transaction and line are being moved, in the ScheduleDetails object
        // that moveToSlotsScreen later serializes.
        scheduleDetails.selectedTrxIdCard(selectedAttractionBooking.CardNumber,selectedAttractionBooking.AttractionBookingDTO.getTrxId(),
                selectedAttractionBooking.AttractionBookingDTO.getLineId());

        loadGetTransaction();
    }

    /**
     * Builds the customer lookup dialog: name, phone and email rows above an empty result table
     * wrapped in vertical and horizontal scroll views, so the fifteen 300 px columns from
     * createTableLayout can scroll both ways. Search validates the input, clears old results and
     * starts FetchCustomersTask.
     */
    public void handleSearchCustomers(View view) {
        try {
            TalreroAlertDialog searchCustomerAlert = new TalreroAlertDialog(this,getString(R.string.searchCustomerCaption),"");

            // create linear layout with vertical orientation
            LinearLayout searchCustomerMainLayout = new LinearLayout(this);

            searchCustomerMainLayout.setOrientation(LinearLayout.VERTICAL);
            // the linear layout will hold name, Phone Number & emailId fields

            // 1. Name layout
            RelativeLayout row = new RelativeLayout(this);
            row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button nameLabel = new Button(this);
            nameLabel.setGravity(Gravity.LEFT);
            nameLabel.setClickable(false);
            nameLabel.setText(getResources().getString(R.string.name));
            nameLabel.setId(R.id.nameLabel);
            nameLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_name_label_width));
            row.addView(nameLabel);

            final EditText nameEntryField = new EditText(this);
            nameEntryField.setId(R.id.nameEntryField);
            nameEntryField.setSingleLine();
            nameEntryField.setInputType(InputType.TYPE_CLASS_TEXT);
            nameEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams.addRule(RelativeLayout.RIGHT_OF,nameLabel.getId());
            nameEntryField.setLayoutParams(entryFieldParams);

            row.addView(nameEntryField);
            searchCustomerMainLayout.addView(row);

            // 2. Phone Number layout
            RelativeLayout row1 = new RelativeLayout(this);
            row1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button phoneNumberLabel = new Button(this);
            phoneNumberLabel.setGravity(Gravity.LEFT);
            phoneNumberLabel.setClickable(false);
            phoneNumberLabel.setText(getResources().getString(R.string.phoneNumber));
            phoneNumberLabel.setId(R.id.phoneNoLabel);
            phoneNumberLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_phoneNumber_label_width));
            row1.addView(phoneNumberLabel);

            final EditText phoneNumberEntryField = new EditText(this);
            phoneNumberEntryField.setId(R.id.phoneNoEntryField);
            phoneNumberEntryField.setSingleLine();
            phoneNumberEntryField.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneNumberEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams1.addRule(RelativeLayout.RIGHT_OF,phoneNumberLabel.getId());
            phoneNumberEntryField.setLayoutParams(entryFieldParams1);

            row1.addView(phoneNumberEntryField);
            searchCustomerMainLayout.addView(row1);

            // 3. Email Id layout 
            RelativeLayout row2 = new RelativeLayout(this);
            row2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button emailIdLabel = new Button(this);
            emailIdLabel.setGravity(Gravity.LEFT);
            emailIdLabel.setClickable(false);
            emailIdLabel.setText(getResources().getString(R.string.emailIdText));
            emailIdLabel.setId(R.id.emailIdLabel);
            emailIdLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_emailId_label_width));
            row2.addView(emailIdLabel);

            final EditText emailIdEntryField = new EditText(this);
            emailIdEntryField.setId(R.id.emailIdEntryField);
            emailIdEntryField.setSingleLine();
            emailIdEntryField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailIdEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams2.addRule(RelativeLayout.RIGHT_OF,emailIdLabel.getId());
            emailIdEntryField.setLayoutParams(entryFieldParams2);

            row2.addView(emailIdEntryField);
            searchCustomerMainLayout.addView(row2);

            ScrollView customersLayoutVScrollView = new ScrollView(this);
            customersLayoutVScrollView.setVerticalScrollBarEnabled(true);
            customersLayoutVScrollView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            //create horizontal scroll view
            HorizontalScrollView customersLayoutHScrollView = new HorizontalScrollView(this);
            customersLayoutHScrollView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            TableLayout customersLayout = new TableLayout(this);
            customersLayout.setId(R.id.customersTableLayout);
            customersLayout.setLayoutParams( new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            customersLayoutHScrollView.addView(customersLayout);
            customersLayoutVScrollView.addView(customersLayoutHScrollView);

            searchCustomerMainLayout.addView(customersLayoutVScrollView);

            //set positive and negative buttons
            searchCustomerAlert.setPositiveButton(getResources().getString(R.string.search),null);
            searchCustomerAlert.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            searchCustomerAlert.setView(searchCustomerMainLayout);
            searchCustomerAlert.setCancelable(false);

            // Overwrites the shared dialog field; createTableLayout finds the result table through
            // it.
            searchCustomerDialog = searchCustomerAlert.create();
            searchCustomerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button searchButton =  searchCustomerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    searchButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {

                                // At least one of name, phone or email must be filled in;
                                // otherwise the error shows and the dialog stays open.
                                if(nameEntryField.getText().toString().compareTo("") == 0 && phoneNumberEntryField.getText().toString().compareTo("") == 0
                                        && emailIdEntryField.getText().toString().compareTo("") == 0)
                                    throw new Exception(getString(R.string.enterSearchCriteria));

                                // The login id from preference key 0 and the device MAC id are
                                // sent with the criteria; the five arguments must stay in the
                                // order in which doInBackground reads them by index.
                                String loginId = preHandler.getSharedPreferenceValue(0);
                                String macAddress = devEnv.getMacId();
                                String customerName = nameEntryField.getText().toString();
                                String phoneNumber = phoneNumberEntryField.getText().toString();
                                String emailId = emailIdEntryField.getText().toString();
                                TableLayout customersTableLayout = (TableLayout) searchCustomerDialog.findViewById(R.id.customersTableLayout);
                                // Old results are cleared before the fetch, so a failed fetch
                                // leaves the table empty.
                                customersTableLayout.removeAllViews();
                                FetchCustomersTask fetchCustomersTask = new FetchCustomersTask();
                                fetchCustomersTask.execute(loginId,macAddress,customerName,phoneNumber,emailId);
                            } catch (Exception e) {
                                TalreroAlertDialog searchCustomerValidationFailedAlert = new TalreroAlertDialog(RescheduleBookingActivity.this,getResources().getString(R.string.searchCustomersFailedCaption),
                                        "" + e.getMessage());
                                searchCustomerValidationFailedAlert.show();
                            }
                        }
                    });

                }
            });

            searchCustomerDialog.show();

        } catch (Exception e) {
            new TalreroAlertDialog(this, getResources().getString(R.string.searchCustomerFieldsFailed), getResources().getString(R.string.exceptionTitle) + e.getMessage()).show();
        }
    }

    /**
     * "OK" is the status that doInBackground returns on success; any other string is an error
     * message and is shown in an alert.
     */
    private void handleCustomersListFetch(String responseStatus, CustomersList customers) {
        try {
            if (responseStatus.compareTo("OK") != 0)
                throw new Exception(responseStatus);
            createTableLayout(customers);
        } catch (Exception e) {
            TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(this,getResources().getString(R.string.fetchCustomersFailedCaption),
                    "" + e.getMessage());
            customersListFetchFailed.show();
        }
    }

    /**
     * Fills the lookup table with one header row and one row per customer, using fifteen field
     * keys as the columns. With zero customers, a no-results alert appears and the table stays
     * empty.
     */
    private void createTableLayout(CustomersList customers) throws ParseException {
        TableLayout customersTableLayout = (TableLayout) searchCustomerDialog.findViewById(R.id.customersTableLayout);
        customersTableLayout.removeAllViews();
        ArrayList<String> lookupColumns = new ArrayList<String>();
        lookupColumns.add("CUSTOMER_ID");
        lookupColumns.add("CARD_NUMBER");
        lookupColumns.add("TITLE");
        lookupColumns.add("CUSTOMER_NAME");
        lookupColumns.add("MIDDLE_NAME");
        lookupColumns.add("LAST_NAME");
        lookupColumns.add("USERNAME");
        lookupColumns.add("UNIQUE_ID");
        lookupColumns.add("BIRTH_DATE");
        lookupColumns.add("ANNIVERSARY");
        lookupColumns.add("VERIFIED");
        lookupColumns.add("EXTERNALSYSTEMREF");
        lookupColumns.add("CHANNEL");
        lookupColumns.add("CUSTOMER_LAST_UPDATED_BY");
        lookupColumns.add("CUSTOMER_LAST_UPDATED_DATE");

        if(customers.size() == 0) {
            new TalreroAlertDialog(this,getResources().getString(R.string.searchCustomerStatusCaption),getResources().getString(R.string.noCustomersFoundMessage)).show();
        }
        else {
            TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            TableRow headerRow = new TableRow(this);
            headerRow.setLayoutParams(tableRowLayoutParams);
            headerRow.setBackgroundColor(Color.GRAY);

            for(int hCIterator = 0; hCIterator < lookupColumns.size(); hCIterator++) {
                TextView headerColumn = new TextView(this);
                // Header text is the key with CUSTOMER_NAME shown as FIRST_NAME and underscores
                // turned into spaces before capitalizeString, so BIRTH_DATE first becomes "BIRTH
                // DATE".
                String headerName = Utilities.capitalizeString((lookupColumns.get(hCIterator).compareTo("CUSTOMER_NAME") == 0 ? "FIRST_NAME" : lookupColumns.get(hCIterator)).replace('_',' '));
                headerColumn = createHeaderTextViewObject(headerColumn,headerName,300);
                headerRow.addView(headerColumn);
            }
            customersTableLayout.addView(headerRow);

                for(int rIterator = 0; rIterator < customers.size(); rIterator++) {
                    CustomerDTO customerDTO = customers.get(rIterator);
                    TableRow row = new TableRow(this);
                    row.setLayoutParams(tableRowLayoutParams);
                    row.setBackgroundColor(Color.GRAY);
                    row.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_LookUpTable_Row_MinHeight));
                    row.setTag(customerDTO);
                    for(int cIterator = 0; cIterator < lookupColumns.size(); cIterator++) {
                        String fieldName = lookupColumns.get(cIterator);
                        TextView column = new TextView(this);
                        String value = customerDTO.getPIFieldValue(new CustomerFieldStruct(fieldName,new ArrayList<String>(),"TEXT",null,"N",999)).toString();
                        // Birth date and anniversary are reformatted with uiDateFormat only when
                        // they are non-empty, while the last-updated date is always converted and
                        // printed with the formatter's default pattern.
                        if(Arrays.asList("BIRTH_DATE","ANNIVERSARY").contains(fieldName) && value != null && value.compareTo("") != 0)
                            value = mTalreroFormatter.formatDateTime(uiDateFormat,mTalreroFormatter.convertFromDBDateFormat(value));
                        else if(fieldName.compareTo("CUSTOMER_LAST_UPDATED_DATE") == 0)
                            value = mTalreroFormatter.formatDateTime(mTalreroFormatter.convertFromDBDateFormat(value));
                        column = applyEffectsToView(column,value,300);
                        row.addView(column);
                    }
                    row.setClickable(true);
                    row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Tapping a row closes the lookup, keeps the customer for the booking
                            // search, and puts its first name into the search dialog; the row's
                            // local customerDTO is the same object as its tag.
                            searchCustomerDialog.dismiss();
                            TableRow selectedRow = (TableRow) view;
                            RescheduleBookingActivity.this.customerDTO = (CustomerDTO) selectedRow.getTag();
                            firstNameEntryField.setText(customerDTO.getProfileDTO().getFirstName());

                        }
                    });
                    customersTableLayout.addView(row);
                }

        }
    }

    /**
     * Width 300 is always passed here, so setWidth always runs; the MATCH_PARENT test skips it
     * only for -1. A text size of 17 is in scaled pixels, the unit that setTextSize(float) uses.
     */
    private TextView createHeaderTextViewObject(TextView textViewField, String textToDisplay, int width) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
        params.setMargins(2, 2, 2, 2);
        textViewField.setLayoutParams(params);
        textViewField.setText(textToDisplay);
        textViewField.setBackgroundColor(Color.WHITE);
        textViewField.setTextColor(Color.BLACK);
        textViewField.setGravity(Gravity.CENTER);
        textViewField.setTypeface(null,Typeface.BOLD);
        textViewField.setPadding(5,5,5,5);
        textViewField.setTextSize(17);

        if(width != TableRow.LayoutParams.MATCH_PARENT) {
            textViewField.setWidth(width);
        }
        return textViewField;
    }

    /**
     * Styles a body cell of the lookup table the same way as a header cell, but without bold.
     */
    private TextView applyEffectsToView(TextView viewField,String textToDisplay,int width) {
        final TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
        rowElementsLytParam.setMargins(2, 2, 2, 2);
        viewField.setGravity(Gravity.CENTER);
        viewField.setLayoutParams(rowElementsLytParam);
        viewField.setText(textToDisplay);
        viewField.setGravity(Gravity.CENTER);
        viewField.setTextSize(17);
        viewField.setPadding(5,5,5,5);
        viewField.setBackgroundColor(Color.WHITE);
        viewField.setTextColor(Color.BLACK);
        if(width != TableRow.LayoutParams.MATCH_PARENT) {
            viewField.setWidth(width);
        }

        return viewField;
    }

    /**
     * The order matters: filterFacilityOnProduct and convertListToGson run before serializing, so
     * the saved JSON carries their results. It is stored under key 194, which onCreate reads back,
     * and the products go along as the ProductIdList extra. Any failure shows an alert and keeps
     * the user on this screen.
     */
    private void moveToSlotsScreen() {
        try {
            scheduleDetails.filterFacilityOnProduct();
            scheduleDetails.convertListToGson();
            Gson gson = new Gson();
            final String json = gson.toJson(scheduleDetails);
            preHandler.saveSharedPrefProperty(194,json);
            Intent i = new Intent(this, AttractionSlotsActivity.class);
            i.putExtra("ProductIdList", productsList);
            startActivity(i);
        } catch (Exception ex) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this,getResources().getString(R.string.fetchDetailsFailedCaption),ex.getMessage());
            customerDBox.show();
        }
    }

    /**
     * Runs the customer search as an AsyncTask: doInBackground does the network work, while
     * onPreExecute and onPostExecute open and close the progress dialog.
     */
    private class FetchCustomersTask extends AsyncTask<String,String,String> {

        private CustomersList customers;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(RescheduleBookingActivity.this,getResources().getString(R.string.fetchingCustomers));
            progressDialog.show();
    }

        @Override
        protected String doInBackground(String... params) {
            String status = "OK";
            String loginId = params[0];
            String macAddress = params[1];
            String customerName = params[2];
            String phoneNumber = params[3];
            String emailId = params[4];
            try {
                // Without a network, the exception's message becomes the status. Prefixing ""
                // turns a null message into "null", which is still not "OK", so it is handled as a
                // failure.
                if(Utilities.isNetworkAvailable(RescheduleBookingActivity.this))
                    customers = new CustomersList(new Server(RescheduleBookingActivity.this),loginId,macAddress,customerName,phoneNumber,emailId);
                else
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
            } catch (Exception e) {
                status = ""+e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            progressDialog.dismiss();
            // customers stays null when the fetch fails; handleCustomersListFetch uses it only
            // after the status check passes.
            handleCustomersListFetch(status,customers);
        }
    }

    /**
     * Loads the selected booking's transaction by id as the first step of a reschedule.
     */
    private class GetTransaction extends DataLoadTask<List<Transaction>> {
        
        private int trxId = -1;

        public GetTransaction(int trxId) {
            this.trxId = trxId;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(RescheduleBookingActivity.this,getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, List<Transaction> result, Exception error) {
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if (success) {
                if (hasData) {
                    if (progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // saveTransaction and createProductQtyMap run first. For a group reschedule,
                    // productsList is then rebuilt by createProductListString, and the chain
                    // continues with loadAttractionSchedule. An empty result shows the
                    // empty-transaction alert and stops the chain.
                    scheduleDetails.saveTransaction(result);
                    scheduleDetails.createProductQtyMap();
                    if (scheduleDetails.isRescheduleGroup()) {
                        productsList = scheduleDetails.createProductListString();
                    }
                    loadAttractionSchedule();

                }
                else {
                    TalreroAlertDialog emptyDailog = new TalreroAlertDialog(RescheduleBookingActivity.this, getResources().getString(R.string.fetchTrxFailedCaption), "" + getResources().getString(R.string.emptyTransactionMessage));
                    emptyDailog.show();
                }
            }
            else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(RescheduleBookingActivity.this, getResources().getString(R.string.fetchTrxFailedCaption), "" + error.getMessage());
                customersListFetchFailed.show();

            }
        }

        @Override
        protected List<Transaction> loadInBackground() throws Exception {
            return new DataManager(mContext,RescheduleBookingActivity.this).getDataManager().getTransaction( trxId, mContext,RescheduleBookingActivity.this);
        }
    }

    /**
     * Loads attraction schedules for the label's date as the second step of a reschedule.
     */
    private class GetAttractionSchedules extends DataLoadTask<List<AttractionScheduleView>> {

        public GetAttractionSchedules() {
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(RescheduleBookingActivity.this,getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, List<AttractionScheduleView> result, Exception error) {
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if (success) {
                if (hasData) {
                    if (progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // Schedules are saved into ScheduleDetails before moveToSlotsScreen serializes
                    // it, so the slots screen receives them; an empty result shows an alert and
                    // stops here.
                    scheduleDetails.saveAttractionScheduleView(result);
                    moveToSlotsScreen();
                }
                else {
                    TalreroAlertDialog emptyDailog = new TalreroAlertDialog(RescheduleBookingActivity.this, getResources().getString(R.string.searchAttractionScheduleFailedCaption), "" + getResources().getString(R.string.empty_attraction_schedule));
                    emptyDailog.show();
                }
            }
            else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(RescheduleBookingActivity.this, getResources().getString(R.string.searchAttractionFailedCaption), "" + error.getMessage());
                customersListFetchFailed.show();

            }
        }

        @Override
        protected List<AttractionScheduleView> loadInBackground() throws Exception {
            // Reads the screen's date label, not a value from the booking, and converts its
            // dd-MM-yyyy text to the yyyy-MM-dd form sent to getAttractionScheduleView; text that
            // does not parse throws ParseException out of this method.
            Date date_ = new SimpleDateFormat(RescheduleBookingActivity.UI_DATE_FORMAT_WITH_YEAR).parse(mEditText.getText().toString().trim());
            String outputDateStr = new SimpleDateFormat("yyyy-MM-dd").format(date_);

            return new DataManager(mContext,RescheduleBookingActivity.this).getDataManager().getAttractionScheduleView(outputDateStr, false, String.valueOf(-1), scheduleFromTime, scheduleToTime, productsList, false, false);
        }
    }

    /**
     * Booking search task. Its facilityMapId shadows the activity's field, so the query uses the
     * value given to the constructor.
     */
    private class GetAttractionBooking extends DataLoadTask<List<AttractionBookingView>> {

        private String attractionFromDate = null;
        private int facilityMapId = -1;
        private int trxId,customerId;
        private String cardNumber;

        public GetAttractionBooking(String fromDate,int facilityId,int trxNumber,int customerID,String card) {

            attractionFromDate = fromDate;
            facilityMapId = facilityId;
            trxId = trxNumber;
            customerId = customerID;
            cardNumber = card;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(RescheduleBookingActivity.this,getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, List<AttractionBookingView> result, Exception error) {
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if (success) {
                if (hasData) {
                    // Only a non-empty result redraws the table; an empty one shows an alert and
                    // leaves the previous rows in place.
                    populateAllAttractionBooking(result);
        }
                else {
                    TalreroAlertDialog emptyDailog = new TalreroAlertDialog(RescheduleBookingActivity.this, getResources().getString(R.string.searchAttractionFailedCaption), "" + getResources().getString(R.string.empty_attraction_booking));
                    emptyDailog.show();
                }
            }
            else {
                TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(RescheduleBookingActivity.this, getResources().getString(R.string.searchAttractionFailedCaption), "" + error.getMessage());
                customersListFetchFailed.show();

            }
        }

        @Override
        protected List<AttractionBookingView> loadInBackground() throws Exception {

            String outputDateStr= null;

            // A null date skips conversion and is sent as null. Otherwise the dd-MM-yyyy text is
            // rewritten as yyyy-MM-dd, and text that does not parse throws ParseException from
            // here.
            if (attractionFromDate != null){
                Date date = new SimpleDateFormat(RescheduleBookingActivity.UI_DATE_FORMAT_WITH_YEAR).parse(attractionFromDate.trim());
                outputDateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
            }
            return new DataManager(mContext,RescheduleBookingActivity.this).getDataManager().getAttractionList(outputDateStr, facilityMapId, trxId, customerId, cardNumber);
        }
    }
}
