package com.talrero.commonactivitieslibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.barcode.AdyenBarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreDTO;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.PrintFormat.AdyenPrintFormat;
import com.talrero.parafaithhlibrary.framework.PrintFormat.CardConnectPrintFormat;
import com.talrero.parafaithhlibrary.framework.PrintFormat.PrintFormat;
import com.talrero.parafaithhlibrary.framework.PrintHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardAuthorization.AuthCreditCardReaderFactory;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReaderFactory;
import com.talrero.parafaithhlibrary.payment.cardreader.IngenicoCardReadResponseDTO;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.CreditCardGatewayFactory;
import com.talrero.parafaithhlibrary.payment.gateway.ElementPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.FirstDataPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.IngenicoISMP4PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.MercuryPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.cardconnect.CardConnectPaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCRequestPGWDTO;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.zebra.sdk.comm.ConnectionException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Receives scanner results through onBarcodeRead and onBarcodeReadFailed, since barcode readers
 * are built by BarcodeReaderFactory with this activity. A Transaction comes in through the
 * "Transaction" extra and goes back under the same key with result code 5 when the screen ends
 * normally.
 */
public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener
{
    /**
     * Extra key that tells the caller whether the cancel button closed the screen.
     * moveToTransactionScreen writes the literal string instead of this constant, so both must
     * keep the same text or the caller reads a missing extra.
     */
    public static final String PAYMENT_CANCEL_BUTTON_CLICK_EXTRA = "PAYMENT_CANCEL_BUTTON_CLICK_EXTRA";

    /**
     * Result code of this screen. moveToTransactionScreen and handlePaymentScreenExit pass the
     * literal 5 to setResult, so changing this constant alone doesn't change what callers receive.
     */
    public static final int RESULT_CODE = 5;
    /**
     * Key of the response extra; handlePaymentScreenExit writes an empty string under the same
     * literal text.
     */
    public static final String PAYMENT_RESPONSE = "paymentResponse";
    public static final String customerRecieptIntentExtraKey = "printCustomerReciept";
    public static final String merchantRecieptIntentExtraKey = "printMerchantReciept";


    /*
    transaction object the payments are applied to.
     */
    private Transaction transaction;
    /**
     * Modes offered on this screen, parsed in onCreate from the "paymentModesList" string extra; a
     * missing or empty extra stops the screen from loading and shows the load failure alert.
     */
    private PaymentModesList paymentModesList;

    /**
     * Game card found by ValidateGameCardBalanceTask. It is written on the task's background
     * thread and read afterwards by handleValidateCardDetails and handleApplyPayment, which
     * refuses a debit payment while it is null or its card id is -1.
     */
    private CardCoreDTO cardCoreDTO = null;
    /**
     * Tap-card reader. handleOnCardIBTap and initialiseCardReader replace it, and stopCardReaders
     * sets it to null for UnipayIII readers so the next start builds a fresh instance through the
     * factory.
     */
    private CardReader cardReader;
    /**
     * Credit card reader made by CreditCardReaderFactory or AuthCreditCardReaderFactory;
     * terminateCreditCardReader stops the old one before a replacement is built, so two readers
     * aren't left feeding results to the screen.
     */
    private CreditCardReader creditCardReader;
    //following variables are declared for supporting electronic credit card payment.
    private PaymentGateway creditCardGateway;
    /**
     * PaymentStatusUpdater that readers and gateways post their progress to. Each reader start
     * makes a new one, as do most gateway getters; terminateCreditCardStatusUpdator tells the old
     * one to ignore further messages and clears this field.
     */
    private Handler creditCardStatusHandler;


    /**
     * Source of the numbered configuration values read throughout this screen through
     * getSharedPreferenceValue and saveSharedPrefProperty.
     */
    private PreferencesHandler prefHandler;
    /**
     * Hold the values under preference keys 122 and 123; handleSelectedPaymentMode refuses any
     * mode other than credit card, or any mode other than debit card, when the matching value is
     * exactly "Y".
     */
    private String onlyCreditCardPaymentAllowed = "";
    private String onlyGameCardPaymentAllowed = "";

    /**
     * Formats amounts for labels, the table and dialogs, and parses them back; the change and
     * amount dialogs read their fields with its parseAmount after filling them with formatAmount.
     */
    private TalreroFormatter talreroFormatter;
    /**
     * Device capabilities used across the screen: which card and barcode reader types are fitted,
     * the MAC id sent with server calls, and the receipt print settings.
     */
    private DeviceEnvironment devEnvironment;

    /**
     * Scanner used for game card and QR payments; stopCardReaders releases it and sets it to null,
     * and initialiseBarcodeReader builds a new one when a mode needs it.
     */
    private BarcodeReader barcodeReader;
    /**
     * Set by releaseBarcodeReader once a reader has really been released, so releaseReaders can
     * run from both moveToTransactionScreen and onDestroy without releasing the same reader twice.
     */
    boolean barcodeReaderReleased;

    /**
     * Progress dialog shared by PaymentStatusUpdater cases 7 and 8 and by
     * SaveTransactionDetailsTask; a later dismiss reaches whichever dialog was stored here last.
     */
    private TalreroProgressDialog progressDialog;

    /**
     * Non-cancelable dialog asking for a tap or scan on the game card form; dismissing it stops
     * the card and barcode readers through its dismiss listener.
     */
    private Dialog cardGifDialog;
    /**
     * Last card search toast; it is cancelled before a new one shows and in onStop, so messages
     * don't queue up or linger after the screen is hidden.
     */
    private Toast cardProgressToast;

    /**
     * Once-only release flags for the tap reader and the credit card reader, set by
     * releaseCardReader and releaseCreditCardReader.
     */
    boolean readerReleased;
	boolean creditCardReaderReleased;

    /**
     * Alert that the card and gateway flows replace as they go; closeCurrentAlertOnScreen
     * dismisses it before a new step shows its own dialog, so only one such alert stays open.
     */
    private AlertDialog currentAlertDBoxOnScreen = null;
    /**
     * True while the game card form waits for a card. handleCardNumber and handleBarcodeNumber
     * start a lookup only while it is set, loadPaymentForm sets it for debit modes, and a
     * successful lookup clears it so later reads are ignored.
     */
    private boolean isGameCardPayment = false;

    // This is to keep track of the payment entry to be deleted.
    private int deletablePaymentIndex = -1;

    /**
     * Characters accepted by the amount fields' DigitsKeyListener: the ten digits plus dot and
     * comma as decimal separators.
     */
    private String amountEntryKeypadString = "0123456789.,";
    /**
     * Dialog width computed in onCreate; the applied payments table splits it into the remove
     * column and three content columns.
     */
    private int currentScreenWidth;

    /**
     * Cash handed over, recorded by the change dialog and passed to applyPayment for cash
     * payments; it is reset to 0.0 when the dialog opens and when Cancel is pressed.
     */
    private Double cashTenderedAmount = 0.0;
    
    /**
     * Set to true by createAndPrintReciept when it builds that copy, which happens when the
     * device's receipt setting for the copy is "Y".
     */
    boolean printMerchantReciept= false;
    boolean printCustomerReciept=false;
    /**
     * Receipt texts built by createAndPrintReciept, and the card number shown on the approved
     * payment, which PaymentStatusUpdater case 6 reuses when it records a CardConnect reversal.
     */
    String merchantReceipt = "", customerReceipt = "", cardNumberForVoidOperation = "";

    private AlertDialog printOverrideOptionAlertObject = null;

    /**
     * Kind of card request in progress: "PerformSale", "PreAuthorization", "Authorization", or
     * empty after a successful save. UpdateCCRequestTask maps it to SALE, TATokenRequest or
     * Authorization, and handleUpdateCCRequestPGW hands it to the gateway.
     */
    private String typeOfAuth = "";
    /**
     * Result of isPreAuthCompleted taken when the transaction type dialog opens; it disables the
     * pre-auth button and is passed on to the auth reader factory and to the gateway's
     * doTransaction.
     */
    private boolean preAuthCompleted = false;

    /**
     * Changed to "ASK_FOR_REPRINT" by PrintAsyncTask when printing a receipt fails.
     */
    public String reprint_none = "No_Reprint";

    /**
     * Choice made in showEntryModeOptions: the option text, whether it means manual keying, and
     * isManual, which takes that flag on OK and is passed to AdyenPaymentGateway by
     * getAdyenGateway.
     */
    private String entryModeOption = "";
    private boolean entryModeIsManual = false;
    boolean isManual = false;


    /**
     * Static, so the pending intent, filter list and adapter made by setupIntent are shared across
     * activity instances and read by enableForegroundDispatch.
     */
    private static PendingIntent mPendingIntent;
    private static IntentFilter[] mFilters;
	private static NfcAdapter mAdapter;

    /**
     * Transaction type dialog; each of its three buttons dismisses it right after starting the
     * matching reader.
     */
    AlertDialog authsButtonViewObject;

    //view object for credit card
    View creditCardView;

    /**
     * Set to "A" by handlePrintException whenever a receipt fails to print.
     */
    private String printStatus;

    /**
     * Amount entry and cash tendered dialogs, kept in fields so their own error alerts can dismiss
     * or re-show them.
     */
    AlertDialog amountEntryFormObject;
    AlertDialog cashPaymentFormDialogObject;

    /**
     * Entry mode dialog built by showEntryModeOptions.
     */
    AlertDialog entryModeOptionsViewObj;

    /**
     * Sets up the payment screen from the "Transaction" and "paymentModesList" intent extras.
     * Any failure while loading is shown in an alert dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Tracks whether super.onCreate has run, so the catch block calls it only when the failure
        // came before that point; an Activity must call super.onCreate on every path.
        boolean superCreated = false;
        try
        {
            Context context = this.getApplicationContext();
            devEnvironment = new DeviceEnvironment(context);
            // The theme, the outside-touch rule, the hidden action bar and the blur flag are all
            // applied before super.onCreate and setContentView.
            devEnvironment.setTheme(PaymentActivity.this);

            // Touches outside the dialog-sized window don't finish the activity, so a stray tap
            // doesn't end the screen in the middle of a payment.
            setFinishOnTouchOutside(false);
            this.getActionBar().setDisplayShowHomeEnabled(false);
            this.getActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            superCreated = true;
            super.onCreate(savedInstanceState);
            setContentView(R.layout.paymentscreen);

            LayoutInflater inflater = getLayoutInflater();
            // This inflated copy isn't added to the screen. Its creditCardLytInPaymentScreen view
            // is only a holder whose tag setCreditCardPaymentTag writes and getPaymentCardDetails
            // reads, separate from the copy getCreditCardPaymentForm shows.
            creditCardView = inflater.inflate(R.layout.creditcarddetailslayout, null);

            // Turns off persistent HTTP connections for the whole process, so each server call
            // opens a new connection.
            System.setProperty("http.keepAlive", "false");
            // Keeps the layout still when the keyboard opens; displayChangeCalculationForm
            // switches to pan mode for its own dialog.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            prefHandler = new PreferencesHandler(context);

            talreroFormatter = new TalreroFormatter(PaymentActivity.this);


            // Shrinks the window from the display size using the margin resource. For example,
            // with a margin of 250 on a 1080 by 1920 display, the width loses (250 - 50) / 2 = 100
            // and becomes 980, and the height loses 200 and becomes 1720; the division is integer
            // division.
            currentScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
            int currentScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

            currentScreenWidth -= (getResources().getInteger(R.integer.FacilityActivity_Screen_Margin) - 50) / 2;
            currentScreenHeight -= getResources().getInteger(R.integer.FacilityActivity_Screen_Margin) - 50;

            getWindow().setLayout(currentScreenWidth, currentScreenHeight);
            getWindow().setGravity(Gravity.CENTER);

            // The serialized Transaction is converted from its JSON form to lists before use;
            // moveToTransactionScreen converts it back before returning it. A missing extra throws
            // here and ends in the load failure alert.
            transaction = (Transaction) getIntent().getSerializableExtra("Transaction");
            transaction.convertGsonToList();

            String paymentModesString = getIntent().getStringExtra("paymentModesList");

            // null is tested first so compareTo can't throw; the empty string is refused with the
            // same message.
            if(paymentModesString == null || paymentModesString.compareTo("") == 0)
                throw new Exception(getResources().getString(R.string.paymentModesNotAvailable));

            paymentModesList = new PaymentModesList(paymentModesString);

            // Read once here; later changes to these preferences don't affect a screen that is
            // already open.
            onlyCreditCardPaymentAllowed = prefHandler.getSharedPreferenceValue(122);
            onlyGameCardPaymentAllowed = prefHandler.getSharedPreferenceValue(123);

            // Order matters: refreshPaymentInfo puts the balance into the amount button's tag, the
            // mode buttons and table are built next, and handleDefaultPaymentSelection runs last
            // because it checks that loadPaymentModes added rows.
            refreshPaymentInfo();
            ArrayList<PaymentModeDTO> paymentModes = paymentModesList.getList();
            loadPaymentModes(paymentModes);
            populateHeaderRowLayout();
            refreshPaymentDetails();
            // true marks an automatic start, which skips the amount dialog and leaves NFC
            // foreground dispatch to onResume.
            handleDefaultPaymentSelection(paymentModes, true);

        } catch (Exception e) {
            // When the failure came after super.onCreate, it isn't called a second time; the alert
            // then shows the exception message under the load failure caption.
            if (!superCreated)
                super.onCreate(savedInstanceState);
            TalreroAlertDialog fragmentScreenDBox = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.paymentScreenLoadFail), "" + e.getMessage());
            fragmentScreenDBox.show();
        }
    }

    /**
     * Selects the mode automatically when exactly one is configured and its button row exists, so
     * a single-mode screen opens straight on that mode's form for the full balance; with two or
     * more modes nothing is selected.
     */
    private void handleDefaultPaymentSelection(ArrayList<PaymentModeDTO> paymentModes, boolean isAutoStartOnLoad) {

        if (paymentModes != null && paymentModes.size() == 1) {
            LinearLayout paymentModesLayout = (LinearLayout)findViewById(R.id.paymentModesLayout);
            if (paymentModesLayout.getChildCount() != 0) {
                handleSelectedPaymentMode(paymentModes.get(0), isAutoStartOnLoad);
            }
        }
    }

    /**
     * Fills the total, paid and balance labels from the transaction's string amounts and resets
     * the amount button to the balance under the generic caption. For example net "50.00", paid
     * "20.00" and balance "30.00" give a button caption ending in 30.00 and a tag of 30.0.
     */
    public void refreshPaymentInfo() throws TalreroFormatter.TalreroFormatException, PreferencesHandler.SavePreferencesException {

        TextView totalTextField = (TextView)findViewById(R.id.totalTextField);
        TextView paidTextField = (TextView)findViewById(R.id.paidTextField);
        TextView balanceTextField = (TextView)findViewById(R.id.balanceTextField);

        totalTextField.setText(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getNetAmount())));
        paidTextField.setText(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getTotalPaidAmount())));
        balanceTextField.setText(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getBalanceAmount())));

        // A null mode selects the plain caption in updatePaymentAmount, and the zero tip isn't
        // shown.
        updatePaymentAmount(null, Double.parseDouble(transaction.getBalanceAmount()), 0.0d);

    }

    /**
     * Lays mode buttons out three to a row. The loop adds the current row before every index that
     * is a nonzero multiple of three, so seven modes make rows of indexes 0-2, 3-5 and 6; the last
     * row is added after the loop, which leaves one empty row when there are no modes.
     */
    private void loadPaymentModes(ArrayList<PaymentModeDTO> paymentModes) {

        LinearLayout paymentModesLayout = (LinearLayout)findViewById(R.id.paymentModesLayout);
        paymentModesLayout.removeAllViews();

        LinearLayout pModeLayout = getPaymentModeLayout();

        for(int pModeIterator = 0;pModeIterator < paymentModes.size();pModeIterator++) {

            PaymentModeDTO paymentModeDTO = paymentModes.get(pModeIterator);

            Button paymentModeButton = getPaymentModeButton(paymentModeDTO);

            if(pModeIterator > 0 && (pModeIterator % 3) == 0) {
                paymentModesLayout.addView(pModeLayout);
                pModeLayout = getPaymentModeLayout();
                pModeLayout.addView(paymentModeButton);
            } else {
                pModeLayout.addView(paymentModeButton);
            }
        }

        paymentModesLayout.addView(pModeLayout);
    }

    /**
     * Replaces whatever form is in paymentFormWrapper with the form for the chosen mode and starts
     * the hardware that mode needs. The new form's tag carries the mode, which getPaymentMode
     * reads later, so every branch must add a tagged layout as the first child.
     */
    private void loadPaymentForm(PaymentModeDTO paymentModeDTO, Boolean isAutoStartOnLoad) throws Exception {

        LinearLayout paymentFormWrapper = (LinearLayout)findViewById(R.id.paymentFormWrapper);
        paymentFormWrapper.removeAllViews();
        if(paymentModeDTO.isCash()) {

            paymentFormWrapper.addView(getCashPaymentForm(paymentModeDTO));

        } else if(paymentModeDTO.isCreditCard()) {

             // ALIPAY and WECHAT modes, matched ignoring case, use a QR form built by the gateway
             // from the factory instead of the card detail layout.
             if(paymentModeDTO.getPaymentGateway().equalsIgnoreCase("ALIPAY") || paymentModeDTO.getPaymentGateway().equalsIgnoreCase("WECHAT")) {
                 creditCardGateway = CreditCardGatewayFactory.getPaymentGateway(paymentModeDTO.getPaymentGateway(), this.getApplicationContext(), this, paymentModeDTO);
                 getGatewayCreditCardPaymentForm(paymentFormWrapper, creditCardGateway);
                 startCardReaders(isAutoStartOnLoad);
             }
            else {
                    // Any other credit card mode shows the card detail layout; without a
                    // configured gateway its fields become editable for manual entry and the
                    // reader status label is hidden.
                    LinearLayout ccLayout = getCreditCardPaymentForm(paymentModeDTO);

                    if (!paymentModeDTO.isGatewayConfigured()) {
                        ccLayout.findViewById(R.id.creditCardStatusLabel).setVisibility(View.GONE);
                        ccLayout.findViewById(R.id.creditCardNameLabelValue).setFocusableInTouchMode(true);
                        ccLayout.findViewById(R.id.creditCardNumberLabelValue).setFocusableInTouchMode(true);
                        ccLayout.findViewById(R.id.creditCardExpDateLabelValue).setFocusableInTouchMode(true);
                        ccLayout.findViewById(R.id.creditCardManualEntryLayout).setVisibility(View.VISIBLE);
                    }

                    paymentFormWrapper.addView(ccLayout);
                    // With a gateway, the value under preference key 226 decides: "Y" in any case
                    // opens the sale, pre-auth and authorization choice, and anything else starts
                    // the reader for a plain sale straight away.
                    if (paymentModeDTO.isGatewayConfigured()) {
                        if (prefHandler.getSharedPreferenceValue(226)
                                .equalsIgnoreCase("Y")) {
                            showAuthsButtonstComponent(paymentModeDTO);
                        } else {
                            typeOfAuth = "PerformSale";
                            initialiseCreditCardReader(paymentModeDTO);
                        }
                    }
             }

        } else if(paymentModeDTO.isDebitCard()) {
            // The debit form opens the tap or scan dialog; the readers start after it, and
            // isGameCardPayment enables the card lookup when a number is read.
            paymentFormWrapper.addView(getDebitCardPaymentForm(paymentModeDTO));
            startCardReaders(isAutoStartOnLoad);
            this.isGameCardPayment = true;
        }
        else {
            // Other modes need only a free-text reference.
            paymentFormWrapper.addView(getOtherPaymentForm(paymentModeDTO));
        }
    }

    /**
     * Shows two check boxes that behave as a pair: checking one unchecks the other, and unchecking
     * the one that is checked puts Swiped back. On OK the manual flag goes to isManual and the
     * reader starts exactly as in loadPaymentForm.
     */
    private void showEntryModeOptions(PaymentModeDTO paymentModeDTO) {

        LinearLayout entryModeOptionsView = new LinearLayout(PaymentActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        entryModeOptionsView.setLayoutParams(layoutParams);
        entryModeOptionsView.setOrientation(LinearLayout.VERTICAL);
        entryModeOptionsView.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        CheckBox swipedCheckbox = new CheckBox(PaymentActivity.this);
        swipedCheckbox.setText("Swiped");
        swipedCheckbox.setLayoutParams(checkboxLayoutParams);

        CheckBox keyedCheckbox = new CheckBox(PaymentActivity.this);
        keyedCheckbox.setText("Keyed");
        keyedCheckbox.setLayoutParams(checkboxLayoutParams);


        entryModeOptionsView.addView(swipedCheckbox);
        entryModeOptionsView.addView(keyedCheckbox);

        // Swiped is the starting choice, matching the field values set right after.
        swipedCheckbox.setChecked(true);
        keyedCheckbox.setChecked(false);

        this.entryModeOption = "Swiped";
        this.entryModeIsManual = false;

        // Unchecking Swiped while Keyed is also unchecked re-checks Swiped at once, so one box
        // stays checked.
        swipedCheckbox.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    keyedCheckbox.setChecked(false);
                    entryModeOption = "Swiped";
                    entryModeIsManual = false;
                } else if (!keyedCheckbox.isChecked()) {
                    swipedCheckbox.setChecked(true);
                }
            }
        });

        // Checking Keyed clears Swiped; that change reaches the Swiped listener with Keyed already
        // checked, so nothing more happens. Unchecking Keyed re-checks Swiped, whose listener then
        // records the Swiped choice.
        keyedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    swipedCheckbox.setChecked(false);
                    entryModeOption = "Keyed";
                    entryModeIsManual = true;
                } else if (!swipedCheckbox.isChecked()) {
                    swipedCheckbox.setChecked(true);
                }
            }
        });


        TalreroAlertDialog entryModeOptionAlert = new TalreroAlertDialog(PaymentActivity.this,"Select Entry Mode","");

        entryModeOptionAlert.setCancelable(false);
        entryModeOptionAlert.setView(entryModeOptionsView);

        entryModeOptionAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (entryModeOption != null) {
                        // isManual is what getAdyenGateway hands to the gateway, so it is set
                        // before any reader or gateway is started below.
                        isManual = entryModeIsManual;
                        if (prefHandler.getSharedPreferenceValue(226)
                                .equalsIgnoreCase("Y")) {
                            showAuthsButtonstComponent(paymentModeDTO);
                        } else {
                            typeOfAuth = "PerformSale";
                            initialiseCreditCardReader(paymentModeDTO);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        entryModeOptionsViewObj = entryModeOptionAlert.create();
        entryModeOptionsViewObj.show();
    }

    /**
     * The cash form has no fields; it exists so the selected mode can be read from its tag.
     */
    private LinearLayout getCashPaymentForm(PaymentModeDTO paymentModeDTO)
    {
        LinearLayout cashPaymentForm = getLayout(R.id.cashPaymentForm);
        cashPaymentForm.setTag(paymentModeDTO);

        return cashPaymentForm;
    }

    /**
     * Row with weight sum 3 for three mode buttons of weight 1 each, so a short last row keeps the
     * same button width as full rows.
     */
    private LinearLayout getPaymentModeLayout() {
        LinearLayout paymentModeLayout = getLayout(-1);
        paymentModeLayout.setWeightSum((float) 3.0);
        paymentModeLayout.setOrientation(LinearLayout.HORIZONTAL);
        paymentModeLayout.setGravity(Gravity.CENTER_VERTICAL);
        return paymentModeLayout;
    }

     /**
      * Inflates a fresh card detail layout for display; reader results are later written into it
      * by updateCreditCardPaymentView through the activity's findViewById.
      */
     private LinearLayout getCreditCardPaymentForm(PaymentModeDTO paymentModeDTO) {

        LinearLayout creditCardPaymentFrom = getLayout(R.id.creditCardPaymentForm);
        creditCardPaymentFrom.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = getLayoutInflater();
        View creditCardPaymentView = inflater.inflate(R.layout.creditcarddetailslayout,null);
        ((TextView)creditCardPaymentView.findViewById(R.id.creditCardStatusLabel)).setText(getResources().getString(R.string.ConnectCreditCardReaderDeviceMsg));

        creditCardPaymentFrom.addView(creditCardPaymentView);
        creditCardPaymentFrom.setTag(paymentModeDTO);
        return creditCardPaymentFrom;
    }

    /**
     * Passes the gateway a map from resource names to this app's resource ids, so it can build its
     * dialog and form from them, and adds the form only when the gateway is enabled and QR code
     * enabled.
     */
    private void getGatewayCreditCardPaymentForm(LinearLayout paymentFormWrapper, PaymentGateway creditCardReader) {

        ArrayList<String> idStringNames = new ArrayList<String>();
        idStringNames.add("Theme_Dialog");
        idStringNames.add("gif_dialog_layout");
        idStringNames.add("tvGifDialogTitle");
        idStringNames.add("wvGifDialogImage");
        idStringNames.add("ivGifDialogClose");
        idStringNames.add("debitCardPaymentForm");
        idStringNames.add("paymentAmountField");


        HashMap<String, Integer> userInterfaceIDHashMap = new HashMap<String, Integer>();
        userInterfaceIDHashMap.put(idStringNames.get(0),R.style.Theme_Dialog);
        userInterfaceIDHashMap.put(idStringNames.get(1), R.layout.gif_dialog_layout);
        userInterfaceIDHashMap.put(idStringNames.get(2),R.id.tvGifDialogTitle);
        userInterfaceIDHashMap.put(idStringNames.get(3),R.id.wvGifDialogImage);
        userInterfaceIDHashMap.put(idStringNames.get(4),R.id.ivGifDialogClose);
        userInterfaceIDHashMap.put(idStringNames.get(5),R.id.debitCardPaymentForm);
        userInterfaceIDHashMap.put(idStringNames.get(6),R.id.paymentAmountField);

        // The checks use the creditCardGateway field while the form comes from the parameter;
        // loadPaymentForm passes the field itself, so both are the same object.
        if (creditCardGateway.isGatewayEnabled() && creditCardGateway.isQRCodeEnabled()) {
            paymentFormWrapper.addView(creditCardReader.loadPaymentForm(userInterfaceIDHashMap, cardReader, barcodeReader, transaction));
        }

    }


    /**
     * Builds the game card form and shows the non-cancelable dialog that waits for a tap or scan.
     * Closing the dialog clears the form, its dismiss listener stops the readers, and a scanner
     * key pressed while it is open starts a barcode read on a background task.
     */
    public LinearLayout getDebitCardPaymentForm(PaymentModeDTO paymentModeDTO)
    {
        LinearLayout debitCardPaymentFrom = getLayout(R.id.debitCardPaymentForm);
        debitCardPaymentFrom.setOrientation(LinearLayout.VERTICAL);

        cardGifDialog = new Dialog(PaymentActivity.this, R.style.Theme_Dialog);
        cardGifDialog.setCancelable(false); cardGifDialog.setContentView(R.layout.gif_dialog_layout);
        // Any dismissal, including the one in handleCardNumber after a read, stops card search and
        // releases the barcode reader; errors are only printed.
        cardGifDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try
                {
                    stopCardReaders();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        );

        cardGifDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Reacts on key down to keys AdyenBarcodeReader accepts as scanner keys and
                // consumes them; other keys return false and keep their usual handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && AdyenBarcodeReader.isValidScannerKey(keyCode)) {
                    ReadAdyenBarcodeAsyncTask readAdyenBarcodeTask = new ReadAdyenBarcodeAsyncTask();
                    readAdyenBarcodeTask.execute(new String[0]);
                    handled = true;
                }
                return handled;
            }
        });

        cardGifDialog.show();


        // get the references of tv and iv of gif dialog

        TextView tvCardGifDialogTitle = cardGifDialog.findViewById(R.id.tvGifDialogTitle);
        WebView gifWebView = cardGifDialog.findViewById(R.id.wvGifDialogImage);
        ImageButton ibCardDialogImage = cardGifDialog.findViewById(R.id.tapCardIcon);
        ImageView ivCardGifDialogClose = cardGifDialog.findViewById(R.id.ivGifDialogClose);
        ivCardGifDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The form is removed before the dialog closes, so the amount button returns
                    // to the full balance; formatting or preference errors are ignored here.
                    clearPaymentForm();
                } catch (TalreroFormatter.TalreroFormatException | PreferencesHandler.SavePreferencesException ignored) {
                }
                cardGifDialog.dismiss();
            }
        });

        // set the dialog title and image based on payment type ('Y' / 'y' marks a QR code mode)

        if (paymentModeDTO.getIsQRCode() == 89 || paymentModeDTO.getIsQRCode()== 121) {
            // QR modes get the scan message and the tap card drawable on the image button; other
            // modes keep the default image with the tap or scan text.
            tvCardGifDialogTitle.setText(getResources().getString(R.string.qrCodeScanMessage));
            ibCardDialogImage.setImageResource(R.drawable.ic_tap_card);
        } else {
            tvCardGifDialogTitle.setText(getResources().getString(R.string.cardTapScan));
        }

        // The tag lets getPaymentMode and handleValidateCardDetails find the selected debit mode.
        debitCardPaymentFrom.setTag(paymentModeDTO);
        return debitCardPaymentFrom;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);

    }

    /**
     * Creates a new reader instance on each tap, after the previous one is stopped and released.
     * NFC readers register the intent before searching; Adyen reads on a background task. Other
     * reader types start searching.
     */
    public void handleOnCardIBTap(View view)
    {
        try
        {
            // Each tap builds a new reader through the factory; the previous one is stopped only
            // if it is still searching, and then released either way.
            CardReaderFactory cardReaderFactory = new CardReaderFactory(this);

            if (cardReader != null) {
                if (cardReader.getCardReaderStatus())
                    cardReader.stopCardSearch();
                cardReader.releaseReader();
            }
            cardReader = cardReaderFactory.getReaderInstance();

            // HF NFC readers need the pending intent and filter from setupIntent; tags then arrive
            // through onNewIntent once foreground dispatch is enabled by initialiseCardReader or
            // onResume.
            if (devEnvironment.isCardReaderHFNFC()){
                setupIntent();
                cardReader.startCardSearch();
            }
            else if (devEnvironment.isCardReaderAdyen()){
                // Adyen readers start searching on a background task, whose failure message is
                // shown as an alert.
                AdyenNFCCardTask adyenNFCCardTask = new AdyenNFCCardTask();
                adyenNFCCardTask.execute(new String[0]);
            }
            else
                cardReader.startCardSearch();
        } catch (CardReaderFactory.CardReaderFactoryException e)
        {
            // Factory and reader errors are only printed; the user sees no message for them.
            e.printStackTrace();
        } catch (CardReader.InvalidCardReaderRequestException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Builds read-only rows for the found card: number, available amount, amount to use and what
     * would be left. For example 25.00 available and a payment of "10.0" give a balance of 15.00;
     * a payment larger than the available amount shows a negative balance.
     */
    private LinearLayout getDebitCardDetailsForm(PaymentModeDTO selectedPaymentMode, CardCoreDTO card, String paymentAmount) throws TalreroFormatter.TalreroFormatException {

        LinearLayout cardInfoMainLayout = getLayout(R.id.debitCardDetailsForm);
        cardInfoMainLayout.setOrientation(LinearLayout.VERTICAL);
        /* card info rows: number, available amount, used amount and balance */
        ArrayList<NameValuePair> cardInfo = new ArrayList<>();
        cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardNumber), card.getCard_number()));
        cardInfo.add(new BasicNameValuePair("Amount:", talreroFormatter.formatAmount(card.getAvailableCardAmount())));
        cardInfo.add(new BasicNameValuePair("Used:", talreroFormatter.formatAmount(Double.parseDouble(paymentAmount))));

        double balanceCardAmount = (card.getAvailableCardAmount() - Double.parseDouble(paymentAmount));
        cardInfo.add(new BasicNameValuePair("Balance:", talreroFormatter.formatAmount(balanceCardAmount)));

        for (int cIIterator = 0; cIIterator < cardInfo.size(); cIIterator++) {
            RelativeLayout cardInfoRows = new RelativeLayout(this);
            cardInfoRows.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            Button cardInfoLabel = new Button(this);
            cardInfoLabel.setGravity(Gravity.LEFT);
            cardInfoLabel.setClickable(false);
            cardInfoLabel.setText(cardInfo.get(cIIterator).getName());
            // Ids 1111 to 1114 give each label its own id so the value's RIGHT_OF rule can point
            // at it inside its row.
            cardInfoLabel.setId(cIIterator+1111);
            cardInfoLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.ProductActivity_cardInfoPopUp_fieldName_width));
            cardInfoRows.addView(cardInfoLabel);

            EditText cardInfoLabelValue = new EditText(this);
            cardInfoLabelValue.setText(cardInfo.get(cIIterator).getValue());
            cardInfoLabelValue.setSingleLine();
            cardInfoLabelValue.setClickable(false);
            cardInfoLabelValue.setFocusable(false);
            cardInfoLabelValue.setFocusableInTouchMode(false);
            cardInfoLabelValue.setGravity(Gravity.LEFT);

            RelativeLayout.LayoutParams customerInfoLabelValueParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            customerInfoLabelValueParams.addRule(RelativeLayout.RIGHT_OF, cardInfoLabel.getId());
            cardInfoLabelValue.setLayoutParams(customerInfoLabelValueParams);
            cardInfoRows.addView(cardInfoLabelValue);
            // Rows are inserted at their loop index, which keeps the order of cardInfo.
            cardInfoMainLayout.addView(cardInfoRows, cIIterator);
        }
        // Keeps the selected mode on the new form, because this form replaces the debit form that
        // held the tag before.
        cardInfoMainLayout.setTag(selectedPaymentMode);
        return cardInfoMainLayout;
    }

    /**
     * The reference EditText must stay the first child: handleApplyPayment reads child 0 of this
     * form as the reference text.
     */
    private LinearLayout getOtherPaymentForm(PaymentModeDTO paymentModeDTO) {
        LinearLayout othersPaymentFrom = getLayout(R.id.otherPaymentForm);
        othersPaymentFrom.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        EditText referenceEntryField = new EditText(this);
        referenceEntryField.setLayoutParams(params);
        // References are cut off at 500 characters by the input filter.
        referenceEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        referenceEntryField.setPadding(10, 10, 10, 10);
        referenceEntryField.setLines(3);
        referenceEntryField.setHint(R.string.enterReferenceString);
        othersPaymentFrom.addView(referenceEntryField);
        othersPaymentFrom.setTag(paymentModeDTO);
        return othersPaymentFrom;
    }

    /**
     * Plain full-width layout; -1 means the layout gets no id.
     */
    private LinearLayout getLayout(int id) {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        if(id!=-1)
            linearLayout.setId(id);
        return linearLayout;
    }

    /**
     * Runs when a mode button is pressed or on auto-start. Readers of the previous mode are
     * stopped first, then the restriction checks run in order, and any failure appears as an alert
     * instead of a form.
     */
    private void handleSelectedPaymentMode(PaymentModeDTO selectedPaymentMode, boolean isAutoStartOnLoad) {
        try {
            // stop reading card
            stopCardReaders();
            // Stopping the credit card reader also silences its status handler, so late messages
            // from the previous mode are dropped.
            terminateCreditCardReader();

            // Exact "Y" is required; lower-case "y" doesn't restrict the mode.
            if (onlyCreditCardPaymentAllowed.compareTo("Y") == 0 && selectedPaymentMode.isCreditCard() == false)
                throw new Exception(getResources().getString(R.string.onlyCreditCardPaymentAllowed));

            if (onlyGameCardPaymentAllowed.compareTo("Y") == 0 && selectedPaymentMode.isDebitCard() == false)
                throw new Exception(getResources().getString(R.string.onlyDebitCardPaymentAllowed));

            // check for manager approval
            if (selectedPaymentMode.isManagerApprovalRequired()) {
                // A mode needing manager approval is refused when preference key 6 is exactly "N";
                // any other value lets it through.
                if (prefHandler.getSharedPreferenceValue(6).compareTo("N") == 0)
                    throw new Exception(getResources().getString(R.string.managerApprovalRequired));
            }
            else {
                // The gateway support check runs only for modes without manager approval; an empty
                // gateway name skips it, and a name missing from DeviceEnvironment.paymentGateways
                // is refused with that name in the message.
                if (selectedPaymentMode.isCreditCard()) {
                    if (selectedPaymentMode.getPaymentGateway().compareTo("")!=0 && DeviceEnvironment.paymentGateways.contains(selectedPaymentMode.getPaymentGateway()) == false)
                        throw new Exception(selectedPaymentMode.getPaymentGateway() + " " + getResources().getString(R.string.paymentGatewayNotSupported));
                }
            }

            // Leaving a debit mode stops tap and scan results from starting a card lookup.
            if (!selectedPaymentMode.isDebitCard()) {
                isGameCardPayment = false;
            }

            // The amount form starts from the current balance.
            displayPaymentAmountForm(transaction.getBalanceAmount(), selectedPaymentMode, isAutoStartOnLoad);

        } catch (Exception e) {
            TalreroAlertDialog paymentSectionSelectionFailed = new TalreroAlertDialog(this, getResources().getString(R.string.paymentSelectionFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getLocalizedMessage());
            paymentSectionSelectionFailed.show();
        }
    }

    /**
     * Clicking reads the mode back from the button's tag, so the listener doesn't hold its own
     * reference.
     */
    public Button getPaymentModeButton(PaymentModeDTO paymentModeDTO) {
        Button pModeButton = getPaymentButton(paymentModeDTO);
        pModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSelectedPaymentMode((PaymentModeDTO) v.getTag(), false);
            }
        });
        return pModeButton;
    }

    public Button getPaymentButton(PaymentModeDTO paymentModeDTO) {
        Button paymentTabButton = new Button(this);
        // Width 0 with weight 1 shares the row equally among three buttons; the height is 150
        // pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 150, 1.0f);
        paymentTabButton.setLayoutParams(params);
        paymentTabButton.setText(paymentModeDTO.getPaymentMode());
        paymentTabButton.setTag(paymentModeDTO);
        return paymentTabButton;
    }

    /**
     * Shows the tendered amount entry with the change calculation for a cash payment.
     */
    private void displayChangeCalculationForm(String payableAmount, final PaymentModeDTO selectedPaymentMode) throws TalreroFormatter.TalreroFormatException {
        // Reset so a value from an earlier cash dialog isn't carried into this payment.
        cashTenderedAmount = 0.0;
        LinearLayout.LayoutParams qtyViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout alertMainLayout = new LinearLayout(this);
        alertMainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        List<String> alertLabelsList = Arrays.asList(getResources().getString(R.string.amtToPay),
                getResources().getString(R.string.tenderedAmt),
                getResources().getString(R.string.changeToGive));

        // Pan mode keeps the tendered field visible above the keyboard while this dialog is open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        LinearLayout rowLayout1 = new LinearLayout(this);
        rowLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button labelPayableAmtName = new Button(this);
        labelPayableAmtName.setText(alertLabelsList.get(0));
        labelPayableAmtName.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelPayableAmtName.setId(R.id.labelPayableAmount);
        labelPayableAmtName.setGravity(Gravity.LEFT);
        labelPayableAmtName.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        rowLayout1.addView(labelPayableAmtName);
        final EditText payableAmtField = new EditText(this);
        payableAmtField.setGravity(Gravity.CENTER);
        payableAmtField.setClickable(false);
        payableAmtField.setFocusable(false);
        payableAmtField.setFocusableInTouchMode(false);
        payableAmtField.setLayoutParams(qtyViewParams);
        rowLayout1.addView(payableAmtField);
        alertMainLayout.addView(rowLayout1);
        payableAmtField.setText(talreroFormatter.formatAmount(Double.parseDouble(payableAmount)));
        LinearLayout rowLayout2 = new LinearLayout(this);
        rowLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button labelTenderAmount = new Button(this);
        labelTenderAmount.setText(alertLabelsList.get(1));
        labelTenderAmount.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelTenderAmount.setId(R.id.labelTenderAmount);
        labelTenderAmount.setGravity(Gravity.LEFT);
        labelTenderAmount.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        rowLayout2.addView(labelTenderAmount);
        final EditText tenderAmtField = new EditText(this);
        // Seven characters at most, for example "9999.99"; the digit key listener accepts digits,
        // dot and comma.
        tenderAmtField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        tenderAmtField.setInputType(InputType.TYPE_CLASS_NUMBER);
        tenderAmtField.setKeyListener(DigitsKeyListener.getInstance(amountEntryKeypadString));
        tenderAmtField.setGravity(Gravity.CENTER);
        tenderAmtField.requestFocus();
        tenderAmtField.setLayoutParams(qtyViewParams);
        rowLayout2.addView(tenderAmtField);
        alertMainLayout.addView(rowLayout2);
        LinearLayout rowLayout3 = new LinearLayout(this);
        rowLayout3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button labelChangeAmt = new Button(this);
        labelChangeAmt.setText(alertLabelsList.get(2));
        labelChangeAmt.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelChangeAmt.setId(R.id.labelChangeAmount);
        labelChangeAmt.setGravity(Gravity.LEFT);
        labelChangeAmt.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        rowLayout3.addView(labelChangeAmt);
        final EditText changeAmtField = new EditText(this);
        changeAmtField.setGravity(Gravity.CENTER);
        changeAmtField.setClickable(false);
        changeAmtField.setFocusable(false);
        changeAmtField.setFocusableInTouchMode(false);
        changeAmtField.setLayoutParams(qtyViewParams);
        rowLayout3.addView(changeAmtField);
        alertMainLayout.addView(rowLayout3);
        tenderAmtField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Recomputes change on every edit as tendered minus payable. For example 50
                    // tendered against 32.50 shows 17.50, and 20 tendered shows -12.50; clearing
                    // the field clears the change.
                    if (tenderAmtField.getText().toString().compareTo("") != 0) {
                        Double payableAmt = talreroFormatter.parseAmount(payableAmtField.getText().toString());
                        Double tenderAmt = talreroFormatter.parseAmount(tenderAmtField.getText().toString());
                        Double changeAmt = tenderAmt - payableAmt;
                        changeAmtField.setText(talreroFormatter.formatAmount(changeAmt));
                    } else {
                        changeAmtField.setText("");
                    }
                } catch (Exception e) {
                    TalreroAlertDialog amtCalcExceptionAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.calcChangeFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    amtCalcExceptionAlert.show();
                }
            }
        });
        AlertDialog.Builder cashTransactionAlert = new AlertDialog.Builder(this);
        cashTransactionAlert.setCancelable(false);
        cashTransactionAlert.setTitle(getResources().getString(R.string.enterTenderedAmtCaption));
        cashTransactionAlert.setView(alertMainLayout);
        cashTransactionAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Empty text and the exact text "0" are refused; "0.00" passes this test and
                    // is parsed as a number.
                    if (tenderAmtField.getText().toString().compareTo("") == 0 || tenderAmtField.getText().toString().compareTo("0") == 0)
                        throw new Exception(getResources().getString(R.string.enterTenderedAmount));
                    else {
                        Double tenderedAmount = talreroFormatter.parseAmount(tenderAmtField.getText().toString());
                        Double payableAmt = talreroFormatter.parseAmount(payableAmtField.getText().toString());
                        cashTenderedAmount = tenderedAmount;
                        // The payment is the smaller of tendered and payable: 20 tendered on 32.50
                        // pays 20, while 50 tendered pays 32.50 and the rest is change.
                        handlePaymentAmount(selectedPaymentMode, tenderedAmount < payableAmt ? tenderedAmount : payableAmt, false);
                        return;
                    }
                } catch (Exception e) {
                    // Its OK button re-shows the same cash dialog so the cashier can correct the
                    // amount.
                    TalreroAlertDialog saveFailedAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), "" + e.getMessage());
                    saveFailedAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cashPaymentFormDialogObject.show();
                        }
                    });
                    saveFailedAlert.show();
                }
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Cancel still loads the cash form, for the full payable amount and with no
                    // tendered amount.
                    cashTenderedAmount = 0.0;
                    cashPaymentFormDialogObject.dismiss();
                    handlePaymentAmount(selectedPaymentMode, Double.parseDouble(payableAmount), false);
                } catch (Exception e) {
                    TalreroAlertDialog saveFailedAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), "" + e.getMessage());
                    saveFailedAlert.show();
                }
            }
        });
        cashPaymentFormDialogObject = cashTransactionAlert.create();
        cashPaymentFormDialogObject.show();
    }

    /**
     * Sets the amount button caption and stores the payment amount as the button's Double tag. For
     * a gateway credit card mode with preference key 223 "Y", the caption also shows the tip, such
     * as "Card: 30.00 Tip: 5.00", while the tag keeps 30.0 alone.
     */
    private void updatePaymentAmount(PaymentModeDTO selectedPaymentMode, Double paymentAmount, Double tipAmount) throws TalreroFormatter.TalreroFormatException, PreferencesHandler.SavePreferencesException {
        Button pButton = (Button) findViewById(R.id.paymentAmountField);
        String paymentModeText = getResources().getString(R.string.paymentAmount);
        if (selectedPaymentMode != null) {
            paymentModeText = selectedPaymentMode.getPaymentMode();
            if (selectedPaymentMode.isGatewayConfigured() && selectedPaymentMode.isCreditCard()){
                if (prefHandler.getSharedPreferenceValue(223).equalsIgnoreCase("Y")) {
                    pButton.setText(paymentModeText + ": " + talreroFormatter.formatAmount(paymentAmount) + " " + "Tip: " + talreroFormatter.formatAmount(tipAmount));
                    pButton.setTag(paymentAmount);
                }else {
                    updatePaymentFieldAmount(pButton,paymentModeText,paymentAmount);
                }
            }
            else {
                updatePaymentFieldAmount(pButton,paymentModeText,paymentAmount);
            }
        } else {
            updatePaymentFieldAmount(pButton,paymentModeText,paymentAmount);
        }
    }

    private void updatePaymentFieldAmount(Button pButton, String paymentModeText, Double paymentAmount) throws TalreroFormatter.TalreroFormatException {
        pButton.setText(paymentModeText + ": " + talreroFormatter.formatAmount(paymentAmount));
        pButton.setTag(paymentAmount);
    }

    /**
     * The tag set by updatePaymentAmount is the one place the current payment amount lives;
     * readers, apply and save all read it here. toString of the Double is parsed back, so 30.0
     * round-trips exactly.
     */
    private double getPaymentAmount() {
        Button pButton = (Button) findViewById(R.id.paymentAmountField);
        return Double.parseDouble(pButton.getTag().toString());
    }

    /**
     * Same tag as text, e.g. "30.0", for callers that pass the amount on as a string.
     */
    private String getPaymentAmountInString() {
        Button pButton = (Button) findViewById(R.id.paymentAmountField);
        return pButton.getTag().toString();
    }

    /**
     * Cash goes to the tendered dialog; other modes go straight to their form for the full balance
     * on auto-start, or to the amount dialog after a button press.
     */
    private void displayPaymentAmountForm(String payableAmount, PaymentModeDTO selectedPaymentMode, boolean isAutoStartOnLoad) {
        try {
            if (selectedPaymentMode.isCash())
                displayChangeCalculationForm(payableAmount, selectedPaymentMode);
            else
            if (isAutoStartOnLoad)
                handlePaymentAmount(selectedPaymentMode, Double.parseDouble(payableAmount), isAutoStartOnLoad);
            else
                displayAmountEntryForm(payableAmount, selectedPaymentMode);
        }
        catch (Exception ex){
            TalreroAlertDialog paymentErrorAlertBox = new TalreroAlertDialog(this, getResources().getString(R.string.paymentAmtEntryFailed), "" + ex.getMessage());
            paymentErrorAlertBox.show();
        }

    }

    /**
     * Asks for the amount of a non-cash payment, prefilled with the formatted balance. OK checks
     * the text and the balance before loading the form; Cancel loads the form for the full amount
     * except for CardConnect, AdyenPayment and debit modes, which are then left without a form.
     */
    private void displayAmountEntryForm(String payableAmount, final PaymentModeDTO selectedPaymentMode) throws TalreroFormatter.TalreroFormatException {
        //Create amount entry layout to populate inside alert box
        LinearLayout amountEntryForm = new LinearLayout(PaymentActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        amountEntryForm.setLayoutParams(layoutParams);
        amountEntryForm.setOrientation(LinearLayout.VERTICAL);
        amountEntryForm.setGravity(Gravity.CENTER);

        final LinearLayout.LayoutParams qtyViewParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);

        LinearLayout rowLayout = new LinearLayout(PaymentActivity.this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelTenderAmount = new TextView(PaymentActivity.this);
        labelTenderAmount.setTextAppearance(PaymentActivity.this, android.R.style.TextAppearance_DeviceDefault_Medium);
        labelTenderAmount.setText(getResources().getString(R.string.amtToPay));
        labelTenderAmount.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelTenderAmount.setId(R.id.labelTenderAmount);
        labelTenderAmount.setGravity(Gravity.CENTER);
        labelTenderAmount.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));

        final EditText paymentAmtEntryField = new EditText(PaymentActivity.this);
        paymentAmtEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        paymentAmtEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
        paymentAmtEntryField.setText(talreroFormatter.formatAmount(Double.parseDouble(payableAmount)));
        paymentAmtEntryField.setKeyListener(DigitsKeyListener.getInstance(amountEntryKeypadString));
        paymentAmtEntryField.setGravity(Gravity.CENTER);
        paymentAmtEntryField.requestFocus();
        paymentAmtEntryField.setLayoutParams(qtyViewParams);

        rowLayout.addView(labelTenderAmount);
        rowLayout.addView(paymentAmtEntryField);

        amountEntryForm.addView(rowLayout);

        final TalreroAlertDialog amountEntryFormAlertBox = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.amtEntryFormCaption), "");
        amountEntryFormAlertBox.setView(amountEntryForm);
        amountEntryFormAlertBox.setCancelable(false);

        amountEntryFormAlertBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                try {
                    // Empty text and the exact text "0" are refused before parsing.
                    if ((paymentAmtEntryField.getText().toString().compareTo("") == 0) || (paymentAmtEntryField.getText().toString().compareTo("0") == 0)) {
                        throw new Exception(getResources().getString(R.string.invalidAmt));
                    } else {
                        Double enteredPaymentAmount = talreroFormatter.parseAmount(paymentAmtEntryField.getText().toString());
                        // The entered amount may not exceed the transaction's current balance; an
                        // equal amount is accepted.
                        if (enteredPaymentAmount > Double.parseDouble(transaction.getBalanceAmount())) {
                            throw new Exception(getResources().getString(R.string.invalidAmt_paymentAmtGreater));
                        } else {
                            handlePaymentAmount(selectedPaymentMode, enteredPaymentAmount, false);
                        }
                    }
                } catch (Exception e) {
                    final TalreroAlertDialog amtCalcExceptionAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    amtCalcExceptionAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK on the error alert closes the entry dialog; the mode button has
                            // to be pressed again to retry.
                            amountEntryFormObject.dismiss();
                        }
                    });
                    amtCalcExceptionAlert.show();
                }
            }
        });

        amountEntryFormAlertBox.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    amountEntryFormObject.dismiss();
                    // For these modes Cancel leaves no form, so no reader, gateway request or tap
                    // dialog starts.
                    if ((selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") != 0)
                            && (selectedPaymentMode.getPaymentGateway().compareTo("AdyenPayment") != 0)
                            && (!selectedPaymentMode.isDebitCard())) {
                        handlePaymentAmount(selectedPaymentMode, Double.parseDouble(payableAmount), false);
                    }
                } catch (Exception e) {
                    final TalreroAlertDialog amtCalcExceptionAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), "Exception: " + e.getMessage());
                    amtCalcExceptionAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // If loading the form fails, the entry dialog is shown again.
                            amountEntryFormObject.show();
                        }
                    });
                    amtCalcExceptionAlert.show();
                }
            }
        });

        amountEntryFormObject = amountEntryFormAlertBox.create();
        amountEntryFormObject.show();
    }

    /**
     * The amount is stored before the form loads, because initialiseCreditCardReader and the debit
     * lookup read it back through getPaymentAmount.
     */
    private void handlePaymentAmount(PaymentModeDTO selectedPaymentMode, Double enteredPaymentAmount, boolean isAutoStartOnLoad) throws Exception {
        updatePaymentAmount(selectedPaymentMode, enteredPaymentAmount, 0.0);
        if (selectedPaymentMode != null) {
            loadPaymentForm(selectedPaymentMode, isAutoStartOnLoad);
        }
    }

    /**
     * Builds the header row with the same column widths as refreshPaymentDetails.
     */
    public void populateHeaderRowLayout() {
        TableLayout appliedPaymentsTableHeaderLayout = findViewById(R.id.appliedPaymentsTableHeader);
        appliedPaymentsTableHeaderLayout.removeAllViews();

        // One tenth of the width goes to the remove column and the rest is split in three: a width
        // of 1000 gives 100 and 300 each. The row height is one twentieth of the display height,
        // 96 pixels on a 1920-pixel display.
        int removeButtonWidth = currentScreenWidth / 10,
                rowContentWidth = (currentScreenWidth - removeButtonWidth) / 3,
                rowHeight = getResources().getDisplayMetrics().heightPixels / 20;

        TableRow headerRow = new TableRow(this);
        headerRow.setBackgroundColor(Color.GRAY);
        headerRow.addView(createTextViewObject("X", removeButtonWidth, Color.BLACK, Gravity.CENTER, true));
        headerRow.addView(createTextViewObject("Payment mode", rowContentWidth, Color.BLACK, Gravity.LEFT, true));
        headerRow.addView(createTextViewObject("Details", rowContentWidth, Color.BLACK, Gravity.CENTER, true));
        headerRow.addView(createTextViewObject("Amount", rowContentWidth, Color.BLACK, Gravity.CENTER, true));

        TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
        tableRowLayoutParams.setMargins(5, 1, 5, 0);
        appliedPaymentsTableHeaderLayout.addView(headerRow, tableRowLayoutParams);
    }

    /**
     * Rebuilds the applied payments table from the transaction's payments, one row per payment in
     * list order, and clears any pending delete index.
     */
    public void refreshPaymentDetails() throws Exception {
        try {
            deletablePaymentIndex = -1;
            TableLayout appliedPaymentsTableLayout = findViewById(R.id.appliedPaymentsTable);
            appliedPaymentsTableLayout.removeAllViews();

            int removeButtonWidth = currentScreenWidth / 10,
                    rowContentWidth = (currentScreenWidth - removeButtonWidth) / 3,
                    rowHeight = getResources().getDisplayMetrics().heightPixels / 20;

            TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            tableRowLayoutParams.setMargins(5, 1, 5, 0);

            // Shared listener: after a Yes confirmation it passes the row's payment, kept in the
            // button tag, to removeSavedPayment.
            View.OnClickListener removeButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final TalreroAlertDialog deleteConfirmationAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.deleteConfirmationCaption), getResources().getString(R.string.deleteConfirmationMessage));
                    deleteConfirmationAlert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TrxPayment trxPayment = (TrxPayment) view.getTag();
                            removeSavedPayment(trxPayment);
                        }
                    });

                    deleteConfirmationAlert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                    deleteConfirmationAlert.setCancelable(false);
                    deleteConfirmationAlert.show();
                }
            };

            // Maps payment id to its row index so child payments can disable their parent's row
            LinkedHashMap<Integer, Integer> tableRowsEntries = new LinkedHashMap<Integer, Integer>();

            for (int pIterator = 0; pIterator < transaction.getTrxPayments().size(); pIterator++) {
                TrxPayment trxPayment = (TrxPayment) transaction.getTrxPayments().get(pIterator);
                TableRow tableRow = new TableRow(this);
                tableRow.setBackgroundColor(Color.GRAY);

                Button removeButton = new Button(this);
                removeButton.setLayoutParams(new TableRow.LayoutParams(removeButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                removeButton.setText("X");
                removeButton.setTag(trxPayment);
                // Only payments without a parent get a working remove button; entries that point
                // to a parent payment don't respond to clicks.
                if (trxPayment.getParentPaymentId() == -1) {
                    removeButton.setOnClickListener(removeButtonClickListener);
                }
                tableRow.addView(removeButton);
                tableRow.addView(createTextViewObject(trxPayment.getSelectedPaymentMode().getPaymentMode(),
                        rowContentWidth, Color.BLACK, Gravity.LEFT | Gravity.CENTER_VERTICAL, false));

                String detailsText;
                // Details column: card number for debit, invoice number for credit card, or the
                // authorization text when the invoice number is "-1", and the typed reference for
                // other modes.
                if (trxPayment.getSelectedPaymentMode().isDebitCard())
                    detailsText = trxPayment.getPaymentCardNumber();
                else if (trxPayment.getSelectedPaymentMode().isCreditCard()) {
                    if (trxPayment.getInvoiceNumber().compareTo("-1") == 0)
                        detailsText = trxPayment.getCreditCardAuthorization();
                    else
                        detailsText = trxPayment.getInvoiceNumber();
                } else
                    detailsText = trxPayment.getReference();

                tableRow.addView(createTextViewObject(detailsText, rowContentWidth, Color.BLACK, Gravity.CENTER, false));
                tableRow.addView(createTextViewObject(talreroFormatter.getCurrencySymbol() +
                        talreroFormatter.formatAmount(trxPayment.getAmount()), rowContentWidth, Color.BLACK, Gravity.CENTER, false));

                //Add the table row to the view
                appliedPaymentsTableLayout.addView(tableRow, tableRowLayoutParams);

                // Row indexes match list positions because one row is added per payment. For
                // example payment 10 at row 0 and payment 11 with parent 10 at row 1 grey out rows
                // 0 and 1, so neither can be removed again.
                tableRowsEntries.put(trxPayment.getPaymentId(), pIterator);
                if (trxPayment.getParentPaymentId() != -1) {
                    Integer parentRowIndex = tableRowsEntries.get(trxPayment.getParentPaymentId());
                    disableRow(appliedPaymentsTableLayout, parentRowIndex);
                    disableRow(appliedPaymentsTableLayout, pIterator);
                }
            }
        } catch (TalreroFormatter.TalreroFormatException e) {
            // Formatting errors are rethrown with the refresh failure caption in front of the
            // message.
            throw new Exception(getString(R.string.refreshPaymentDetailsFailed) + e.getMessage());
        }
    }

    /**
     * Disables every cell of a row and paints its text cells light gray; Button is a TextView
     * subclass, so the remove button is painted too.
     */
    private void disableRow(TableLayout appliedPaymentsTableLayout, Integer rowPosition) {
        TableRow row = (TableRow) appliedPaymentsTableLayout.getChildAt(rowPosition);
        for (int rIterator = 0; rIterator < row.getChildCount(); rIterator++) {
            View childView = row.getChildAt(rIterator);
            childView.setEnabled(false);
            if (childView instanceof TextView) {
                childView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    /**
     * Deletes a payment after confirmation. Gateway card payments are reversed through the gateway
     * and recorded later by PaymentStatusUpdater case 6; other payments are dropped locally when
     * unsaved, or cancelled and saved when already stored.
     */
    private void removeSavedPayment(TrxPayment trxPayment)
    {
        try
        {
            // The network is checked before anything changes.
            if (!Utilities.isNetworkAvailable(this))
                throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

            // PaymentStatusUpdater case 6 uses this index to find the payment the gateway
            // reversed, and updatePayment takes the save path while it isn't -1;
            // refreshPaymentDetails sets it back to -1.
            deletablePaymentIndex = transaction.getTrxPayments().indexOf(trxPayment);

            PaymentModeDTO selectedPaymentMode = trxPayment.getSelectedPaymentMode();

            if(selectedPaymentMode.isCreditCard() && selectedPaymentMode.isGatewayConfigured())
            {
                /** Void For Mercury Gateway */
                if(selectedPaymentMode.getPaymentGateway().compareTo("Mercury") == 0)
                {
                    throw new Exception("Void or Refund is not supported by Mercury gateway in handheld");
                }
                /** Void For ElementExpress Gateway */
                else if(selectedPaymentMode.getPaymentGateway().compareTo("ElementExpress") == 0)
                {
                    throw new Exception("Void or Refund is not supported by ElementExpress gateway in handheld");
                }
                /** Void For FirstData Gateway */
                else if(selectedPaymentMode.getPaymentGateway().compareTo("FirstData") == 0)
                {
                    // FirstData reversals are allowed only while canPaymentBeVoided accepts the
                    // stored transaction time; otherwise the delete fails with a message.
                    if(!FirstDataPaymentGateway.canPaymentBeVoided(talreroFormatter.convertFromDBDateFormat(trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime())))
                    {
                        throw new Exception(getResources().getString(R.string.refundNotSupportedBy)+ "FirstData" + getResources().getString(R.string.gatewayInHandheld));
                    }
                    else
                    {
                        //Void to be performed

                        CCTransactionsPGWDTO ccTransactionPGW = trxPayment.getCcTransactionsPGWDTO();

                        String cardSource = "Magnetic Stripe Reader";
                        // Capture status "0" marks a keyed payment; any other value is sent as a
                        // swiped card.
                        if(ccTransactionPGW.getCaptureStatus().compareTo(String.valueOf(0)) == 0)
                            cardSource = "Manual Entry";

                        // Acquirer data is pipe separated; the last three entries are network id, transmission date and expiry date
                        String acqData = ccTransactionPGW.getAcqRefData();
                        // The stored acquirer data is split on the pipe. With nine fields
                        // a|b|c|d|e|f|NW|TD|EX, the network id is index 6, the transmission time
                        // index 7 and the expiry index 8, counted from the end so the card-type
                        // fields in front may vary in number.
                        String []acqDataSplit = acqData.split("\\|");

                        int maxSize = acqDataSplit.length;

                        String authNwId = acqDataSplit[maxSize-3];
                        String transmissionDate = acqDataSplit[maxSize-2];
                        String expDate = acqDataSplit[maxSize-1];

                        PaymentCardDetails paymentCardDetails = new PaymentCardDetails(cardSource, expDate);

                        Date transactionDate = new Date();
                        String currentDate = FirstDataPaymentGateway.getLocalDateTime(transactionDate);

                        String invoiceNumber = FirstDataPaymentGateway.getInvoiceNumber();

                        // A new invoice number, STAN and transmission time are made for the
                        // reversal, and its amount is the original payment amount.
                        PaymentParams voidTrxParams = new PaymentParams(paymentCardDetails, invoiceNumber, String.valueOf(trxPayment.getAmount()), FirstDataPaymentGateway.getSTAN(), transactionDate, currentDate, FirstDataPaymentGateway.getTransmissionDateTime(currentDate));

                        voidTrxParams.setVoid(true);
                        voidTrxParams.setPaymentMode(selectedPaymentMode);
                        voidTrxParams.setAuthPaymentType(ccTransactionPGW.getCardType());
                        voidTrxParams.setOriginalRefNumber(ccTransactionPGW.getInvoiceNo());
                        voidTrxParams.setOriginalTrxAmount(ccTransactionPGW.getPurchase());
                        voidTrxParams.setOriginalAuthAmount(ccTransactionPGW.getAuthorize());
                        voidTrxParams.setAuthToken(ccTransactionPGW.getTokenID());
                        voidTrxParams.setAuthCardType(ccTransactionPGW.getUserTraceData());
                        voidTrxParams.setOriginalResponseCode(ccTransactionPGW.getdSIXReturnCode());
                        voidTrxParams.setOriginalLocalDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(ccTransactionPGW.getTransactionDatetime())));
                        voidTrxParams.setOriginalSTAN(ccTransactionPGW.getProcessData());

                        voidTrxParams.setOriginalAuthId(ccTransactionPGW.getAuthCode());
                        voidTrxParams.setOriginalAuthNetworkID(authNwId);
                        voidTrxParams.setOriginalTransmissionDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(transmissionDate)));

                        //CardType Info Appended
                        if(ccTransactionPGW.getUserTraceData().compareTo("Visa") == 0)
                            voidTrxParams.setVisaCardInfo(acqDataSplit[0], acqDataSplit[1], acqDataSplit[2]);

                        else if(ccTransactionPGW.getUserTraceData().compareTo("MasterCard") == 0)
                            voidTrxParams.setMCCardInfo(acqDataSplit[0]);

                        else if(ccTransactionPGW.getUserTraceData().compareTo("Amex") == 0)
                            voidTrxParams.setAmexCardInfo(acqDataSplit[0], acqDataSplit[1]);

                        else if(ccTransactionPGW.getUserTraceData().compareTo("JCB") == 0 || ccTransactionPGW.getUserTraceData().compareTo("Diners") == 0 || ccTransactionPGW.getUserTraceData().compareTo("Discover") == 0)
                        {
                            // JCB, Diners and Discover read the first six fields, so their
                            // acquirer data needs at least nine fields in all.
                            voidTrxParams.setDiscoverCardInfo(acqDataSplit[0], acqDataSplit[1], acqDataSplit[2], acqDataSplit[3], acqDataSplit[4], acqDataSplit[5]);
                        }

                        // The gateway field is replaced before performPayment, because
                        // handleUpdateCCRequestPGW calls doVoid on that field once the request is
                        // recorded.
                        creditCardGateway = getFDGateway();
                        performPayment(voidTrxParams);
                    }
                }
                /** Void For CardConnect Gateway */
                else if(selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") == 0)
                {
                    talreroFormatter.convertFromDBDateFormat(trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime());

                    String machineID = prefHandler.getSharedPreferenceValue(72);

                    CCTransactionsPGWDTO ccTransactionPGW = trxPayment.getCcTransactionsPGWDTO();

                    // CardConnect reversals are built with IngenicoISMP4PaymentGateway's helpers
                    // and gateway, and only the last two acquirer fields are read.
                    String cardSource = "Magnetic Stripe Reader";
                    if(ccTransactionPGW.getCaptureStatus().compareTo(String.valueOf(0)) == 0)
                        cardSource = "Manual Entry";

                    String acqData = ccTransactionPGW.getAcqRefData();
                    String []acqDataSplit = acqData.split("\\|");

                    int maxSize = acqDataSplit.length;

                    String transmissionDate = acqDataSplit[maxSize-2];
                    String expDate = acqDataSplit[maxSize-1];

                    PaymentCardDetails paymentCardDetails = new PaymentCardDetails(cardSource, expDate);

                    Date transactionDate = new Date();

                    String currentDate = IngenicoISMP4PaymentGateway.getLocalDateTime(transactionDate);

                    String invoiceNumber = IngenicoISMP4PaymentGateway.getInvoiceNumber();

                    PaymentParams voidTrxParams = new PaymentParams(selectedPaymentMode, invoiceNumber, paymentCardDetails, String.valueOf(trxPayment.getAmount()), transaction.getTrxId(), transactionDate, currentDate, IngenicoISMP4PaymentGateway.getTransmissionDateTime(currentDate), machineID, prefHandler.getSharedPreferenceValue(0));

                    voidTrxParams.setVoid(true);
                    voidTrxParams.setAuthPaymentType(ccTransactionPGW.getCardType());
                    voidTrxParams.setOriginalRefNumber(trxPayment.getReference());
                    voidTrxParams.setOriginalTrxAmount(ccTransactionPGW.getPurchase());
                    voidTrxParams.setOriginalAuthAmount(ccTransactionPGW.getAuthorize());
                    voidTrxParams.setAuthToken(ccTransactionPGW.getTokenID());
                    voidTrxParams.setOriginalLocalDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(ccTransactionPGW.getTransactionDatetime())));
                    voidTrxParams.setOriginalAuthId(ccTransactionPGW.getAuthCode());
                    voidTrxParams.setOriginalTransmissionDateTime(IngenicoISMP4PaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(transmissionDate)));

                    creditCardGateway = getIngenicoISMP4Gateway();
                    performPayment(voidTrxParams);
                }
                else if (selectedPaymentMode.getPaymentGateway().compareTo("AdyenPayment") == 0)
                {
                    String machineID = prefHandler.getSharedPreferenceValue(72);

                    CCTransactionsPGWDTO ccTransactionPGW = trxPayment.getCcTransactionsPGWDTO();

                    Date transactionDate = new Date();

                    String currentDate = AdyenPaymentGateway.getLocalDateTime(transactionDate);

                    // AdyenPayment passes both the payment amount and amount plus tip; a payment
                    // of 40.0 with a tip of "5.0" gives "40.0" and "45.0".
                    PaymentParams voidTrxParams = new PaymentParams(selectedPaymentMode, transaction.getTrxId(),
                                                                    String.valueOf(trxPayment.getAmount()),
                                                                    String.valueOf(trxPayment.getAmount() + Double.parseDouble(trxPayment.getTipAmount())),
                                                                    transactionDate, currentDate,
                                                                    machineID, prefHandler.getSharedPreferenceValue(0));

                    voidTrxParams.setVoid(true);
                    voidTrxParams.setOriginalRefNumber(trxPayment.getReference());
                    voidTrxParams.setOriginalTrxAmount(ccTransactionPGW.getPurchase());
                    voidTrxParams.setOriginalAuthAmount(ccTransactionPGW.getAuthorize());
                    // Record number and original tran code let UpdateCCRequestTask and
                    // handleUpdateCCRequestPGW tell a sale refund apart from a pre-auth
                    // adjustment.
                    voidTrxParams.setRecordNo(ccTransactionPGW.getRecordNo());
                    voidTrxParams.setTypeOfAuth(ccTransactionPGW.getTranCode());

                    creditCardGateway = getAdyenGateway();
                    performPayment(voidTrxParams);
                }
            }
            else
            {
                // Payment id -1 means the payment was never stored, so it is removed from the list
                // and the table redrawn without a server call; stored payments are cancelled and
                // the transaction saved through updatePayment.
                if(trxPayment.getPaymentId() == -1)
                {
                    transaction.removePayment(trxPayment);
                    refreshPaymentDetails();
                }
                else
                {
                    transaction.cancelPayment(trxPayment);
                    updatePayment();
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure on the way, including a refused gateway, ends in this alert with the
            // exception message.
            new TalreroAlertDialog(this, "Delete Payment - Failed", ""+ex.getMessage()).show();
        }
    }

    /**
     * Cell for the payments table with a white background and 1-pixel margins, so the gray row
     * behind shows through as grid lines.
     */
    private TextView createTextViewObject(String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText)
    {
        TextView textViewField = new TextView(this);
        TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        rowElementsLytParam.setMargins(1,0,1,1);
        textViewField.setLayoutParams(rowElementsLytParam);
        textViewField.setBackgroundColor(Color.WHITE);
        textViewField.setTextColor(colorToAssign);
        textViewField.setPadding(10,5,10,5);
        textViewField.setText(textToDisplay);
        textViewField.setGravity(gravity);
        // Converts the dimension from pixels back to a density-independent number for setTextSize;
        // 48 pixels at density 3.0 gives 16.
        int sizeValue = (int)(getResources().getDimension(R.dimen.Text_box_font_size)/getResources().getDisplayMetrics().density);
        textViewField.setTextSize(sizeValue);

        if(boldText)
            textViewField.setTypeface(textViewField.getTypeface(), Typeface.BOLD);

        return textViewField;
    }

    /**
     * Restarts an existing stopped reader unless it is an Adyen reader, otherwise builds a new
     * one. TC70X and Adyen readers aren't started here; the Adyen one starts from the scanner key
     * in the debit dialog.
     */
    private void initialiseBarcodeReader()
    {
        try
        {
            // An existing reader that is already running falls to the else branch and is replaced
            // by a new instance.
            if(barcodeReader != null && !barcodeReader.getBarcodeReaderStatus() && !devEnvironment.isAdyenBarcodeReader())
                barcodeReader.startBarcodeReader();

            else
            {
                BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
                barcodeReader = barcodeReaderFactory.getReaderInstance();

                if(barcodeReader != null && !devEnvironment.isBarcodeReaderTC70X() && !devEnvironment.isAdyenBarcodeReader())
                    barcodeReader.startBarcodeReader();

            }
        }
        catch (Exception ex)
        {
            // Errors are shown here and not rethrown, so startCardReaders carries on.
            TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReaderSetupFailedCaption), getResources().getString(R.string.barcodeReaderSetupFailedMessage) + ex.getMessage());
            barcodeReaderFailedAlert.show();
        }
    }

    /**
     * Restarts search on an existing reader or builds a new one; Adyen readers are rebuilt on each
     * call and left stopped, since handleOnCardIBTap starts them on a background task.
     */
    private void initialiseCardReader(boolean isCalledOnLoad) throws Exception
    {
        try
        {
            if(cardReader != null && !devEnvironment.isCardReaderAdyen())
            {
                cardReader.startCardSearch();
                enableForegroundDispatch();
            }

            else
            {
                CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
                cardReader = cardReaderFactory.getReaderInstance();

                // On load, foreground dispatch is left to onResume, which runs after onCreate and
                // enables it once cardReader exists.
                if(devEnvironment.isCardReaderHFNFC())
                {
                    setupIntent();
                    if(!isCalledOnLoad)
                        enableForegroundDispatch();
                }

                if(!devEnvironment.isCardReaderAdyen())
                    cardReader.startCardSearch();
            }
        }

        catch (Exception e)
        {
            // Errors are rethrown with only their message; startCardReaders adds the caption.
            throw new Exception(""+e.getMessage());
        }
    }

    /**
     * Starts the tap reader and then the scanner; a failure shows one alert whose text starts with
     * a prefix naming the reader that failed.
     */
    private void startCardReaders(Boolean isAutoStartOnLoad)
    {
        try
        {
            try
            {
                initialiseCardReader(isAutoStartOnLoad);
            }
            catch(Exception e)
            {
                throw new Exception(getResources().getString(R.string.nfcReaderFailToStart) + e.getMessage());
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
            TalreroAlertDialog startReaderFailed = new TalreroAlertDialog(this, getResources().getString(R.string.startReaderFailed), ""+e.getMessage());
            startReaderFailed.show();
        }
    }

    /**
     * Handles a number from the tap reader. The dialog is closed first, which also stops the
     * readers; a lookup starts only while isGameCardPayment is set and the length matches the
     * reader's configured length, so an 8-character number against a length of 10 is refused.
     */
    public void handleCardNumber(String cardNumber)
    {
        try
        {
            // Read first so a missing reader fails here and lands in the alert below.
            int configuredCardLength = cardReader.getCardNumberLength();

            if(cardGifDialog != null && cardGifDialog.isShowing())
                cardGifDialog.dismiss();

            if(isGameCardPayment)
            {
                if (cardNumber.length() == configuredCardLength)
                    fetchCardDetails(cardNumber);
                else
                {
                    TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber);
                    cardReaderValidationDBox.show();
                }
            }
        }
        catch(Exception e)
        {
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), "Exception: " + e.getMessage());
            cardReaderValidationDBox.show();
        }
    }

    /**
     * Handles a scanned game card number; unlike the tap path there is no length check, and an
     * empty scan is refused.
     */
    public void handleBarcodeNumber(String cardNumber)
    {
        try
        {
            if(cardNumber.compareTo("") == 0)
                throw new Exception(getResources().getString(R.string.invalidBarCodeErrorMsg));

            if(cardGifDialog != null && cardGifDialog.isShowing())
                cardGifDialog.dismiss();

            if(isGameCardPayment) {

                try {
                    fetchCardDetails(cardNumber);
                } catch (Exception e) {

                    TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    cardReaderValidationDBox.show();
                }
            }
        }
        catch(Exception e)
        {
            TalreroAlertDialog stopBarcodeFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStopCaption), e.getMessage());
            stopBarcodeFailedAlert.show();
        }
    }

    /**
     * Stops card search and NFC dispatch when the reader is searching, and releases and drops a
     * UnipayIII reader. The barcode reader, when there is one, is stopped if running, then
     * released and set to null.
     */
    private void stopCardReaders() throws CardReader.InvalidCardReaderRequestException, BarcodeReader.BarcodeReaderException
    {
        if(cardReader != null && cardReader.getCardReaderStatus())
        {
            cardReader.stopCardSearch();
            disableForegroundDispatch();
            if(devEnvironment.isCardReaderUnipayIII()) {
                cardReader.releaseReader();
                cardReader = null;
            }
        }

        if(barcodeReader != null)
        {
            if(barcodeReader.getBarcodeReaderStatus())
                barcodeReader.stopBarcodeReader();
            barcodeReader.releaseBarcodeReader();
            barcodeReader = null;
        }
    }

    /**
     * Starts the card balance lookup on a background task with the card number, the value of
     * preference key 0 and the current payment amount as text; its result comes back in
     * handleValidateCardDetails.
     */
    private void fetchCardDetails(final String cardNumber) throws Exception
    {
        try
        {
            // Validates the configured lookup card length; fails on a non-numeric setting
            if(devEnvironment.isCardReaderWriteCapable())
                Integer.parseInt(prefHandler.getSharedPreferenceValue(15));

            // Clears any alert left from an earlier lookup before the progress dialog opens.
            closeCurrentAlertOnScreen();

            ValidateGameCardBalanceTask validateGameCardBalanceTask  = new ValidateGameCardBalanceTask();
            validateGameCardBalanceTask.execute(cardNumber, prefHandler.getSharedPreferenceValue(0),String.valueOf(getPaymentAmount()));
        }
        catch (Exception e)
        {
            throw new Exception(""+e.getMessage());
        }
    }

    /**
     * Handles button click of the payment screen cancel button
     * @param v : The view which initiated this event
     */
    public void handleScreenCancelClick(View v)
    {
        moveToTransactionScreen(true);
    }

    /**
     * Method which returns to the 'transaction' screen.
     * @param paymentScreenCancelClicked : Value to indicate whether the cancel button of this
     * screen was clicked.
     */
    private void moveToTransactionScreen(boolean paymentScreenCancelClicked)
    {
        // Readers are released here; the once-only flags make the later call from onDestroy do
        // nothing for readers already released.
        releaseReaders();

        Intent intent = getIntent();

        // Converts the lists back to the JSON form onCreate read, then returns the same intent
        // that started the screen with the transaction and the cancel flag.
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        intent.putExtra("PAYMENT_CANCEL_BUTTON_CLICK_EXTRA", paymentScreenCancelClicked);

        this.setResult(5, intent);
        this.finish();
    }

	/**
	 * Handler of the apply button. It reads the mode and amount from the loaded form, checks that
	 * mode's required input and applies the payment; cash, debit and other modes then save through
	 * updatePayment, and credit card goes to handleCreditCardPayment. Failures show an alert and
	 * apply nothing.
	 */
	public void handleApplyPayment(View view) {
		try {
			LinearLayout mainWrapper = (LinearLayout) findViewById(R.id.paymentFormWrapper);
			// Nothing happens while no form is loaded.
			if (mainWrapper.getChildCount() == 0)
				return;
			PaymentModeDTO selectedPaymentMode = getPaymentMode();
			Double paymentAmount = getPaymentAmount();
			String cardNumber = prefHandler.getSharedPreferenceValue(5);
			String loginId = prefHandler.getSharedPreferenceValue(0);
			String macId = devEnvironment.getMacId();
			if (selectedPaymentMode.isCash()) {
				// A cash payment must be above zero; the tendered amount from the change dialog
				// goes with it.
				if (paymentAmount <= 0.00) {
					throw new Exception(getResources().getString(R.string.invalidPaymentAmount));
				}
				transaction.applyPayment(getPaymentMode(), cardNumber, loginId, macId,
						getPaymentAmount(), cashTenderedAmount);
				updatePayment();
			}
			else if (selectedPaymentMode.isCreditCard()) {
				String creditCardAuth = "";
				String creditCardHolderName = ((EditText) findViewById(R.id.creditCardNameLabelValue)).getText().toString();
				String creditCardNumber = ((EditText) findViewById(R.id.creditCardNumberLabelValue)).getText().toString();
				String creditCardExpDate = ((EditText) findViewById(R.id.creditCardExpDateLabelValue)).getText().toString();
				// Without a gateway the cashier types the card details. When preference key 157 is
				// exactly "Y", the number must be four characters, the expiry four characters, and
				// holder, authorization and type must be filled.
				if (!selectedPaymentMode.isGatewayConfigured()) {
					String creditCardType = ((EditText) findViewById(R.id.creditCardTypeLabelValue)).getText().toString();
					String creditCardDetailsMandatory = prefHandler.getSharedPreferenceValue(157);
					if (creditCardDetailsMandatory.compareTo("Y") == 0) {
						if ((creditCardNumber.length() != 4)) {
							throw new Exception(getResources().getString(R.string.enterLastFourDigitOfCardMessage));
						}
						if ((creditCardExpDate.length() != 4)) {
							throw new Exception(getResources().getString(R.string.enterValidExpiryDateMessage));
						}
						creditCardAuth = ((EditText) findViewById(R.id.creditCardAuthLabelValue)).getText().toString();
						if ((creditCardHolderName.compareTo("") == 0) || (creditCardAuth.compareTo("") == 0) || (creditCardType.compareTo("") == 0)) {
							throw new Exception(getResources().getString(R.string.creditCardDetailsEmptyMessage));
						}
					}
					// Manual details are stored as the hidden view's tag, where
					// handleCreditCardPayment reads them back.
					PaymentCardDetails manualCardDetails = new PaymentCardDetails(creditCardNumber, creditCardExpDate, creditCardHolderName, creditCardType);
					setCreditCardPaymentTag(manualCardDetails);
				} else {
					// With a gateway, the number and expiry must already be filled, which
					// updateCreditCardPaymentView does after a reader result.
					if ((creditCardExpDate.compareTo("") == 0) || (creditCardNumber.compareTo("") == 0))
						throw new Exception(getResources().getString(R.string.creditCardDetailsEmptyMessage));
				}
				// creditCardAuth stays empty for gateway modes; for manual payments it travels as
				// the third argument into applyPayment.
				handleCreditCardPayment(selectedPaymentMode, String.valueOf(paymentAmount), creditCardAuth);

			} else if (selectedPaymentMode.isDebitCard()) {
				// A found card is required; card id -1 marks a card that can't be used.
				if ((cardCoreDTO == null) || (cardCoreDTO.getCardId() == -1)) {
					throw new Exception(getResources().getString(R.string.tapCardMessage));
				}
				// The found card becomes the transaction's primary card and is recorded on the
				// payment.
				transaction.setPrimaryCardNumber( cardCoreDTO.getCard_number() );
				transaction.applyPayment(selectedPaymentMode, cardNumber, loginId, macId,
						String.valueOf(paymentAmount), "", cardCoreDTO.getCard_number());
				updatePayment();
			} else {
				// Other modes read the reference text from the first child of the loaded form.
				LinearLayout paymentFormLayout = (LinearLayout) mainWrapper.getChildAt(0);
				String refernceString = ((EditText) paymentFormLayout.getChildAt(0)).getText().toString();
				transaction.applyPayment(selectedPaymentMode, cardNumber, loginId, macId,
						String.valueOf(paymentAmount), refernceString, "");
				updatePayment();
			}
		} catch (Exception e) {
			TalreroAlertDialog applyPaymentFailedAlert = new TalreroAlertDialog(this, "Apply payment - Failed", "" + e.getMessage());
			applyPaymentFailedAlert.show();
			return;
		}
	}

	/**
	 * Removes the form and resets the amount button to the balance; until a form is loaded again,
	 * getPaymentMode has no form to read.
	 */
	private void clearPaymentForm() throws TalreroFormatter.TalreroFormatException,
			PreferencesHandler.SavePreferencesException {
		LinearLayout mainWrapper = (LinearLayout) findViewById(R.id.paymentFormWrapper);
		mainWrapper.removeAllViews();
		updatePaymentAmount(null, Double.parseDouble(transaction.getBalanceAmount()), 0.0);
	}

	public void handlePaymentAmtClick(View view) {
	}

	/**
	 * Returns the mode from the tag of the first child of paymentFormWrapper, which every form
	 * builder sets; with no form loaded the child is null and this call fails.
	 */
	public PaymentModeDTO getPaymentMode() {
		LinearLayout paymentFormLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.paymentFormWrapper))
				.getChildAt(0);
		return (PaymentModeDTO) paymentFormLayout.getTag();
	}

	/**
	 * Stores card details on the hidden creditCardView, not on the visible form;
	 * getPaymentCardDetails reads the same tag.
	 */
	public void setCreditCardPaymentTag(PaymentCardDetails creditCardPaymentTag) {
		RelativeLayout creditCardPaymentView = (RelativeLayout) creditCardView.findViewById(R.id.creditCardLytInPaymentScreen);
		creditCardPaymentView.setTag(creditCardPaymentTag);
	}

	/**
	 * Receives the lookup result. Any text other than "OK" is the error message, and technical and
	 * new cards are refused. On success the debit form is replaced by the card details form; on
	 * failure the alert's OK reloads the debit form so a card can be tapped again.
	 */
	private void handleValidateCardDetails(String validationResult, String paymentAmount) {
		try {
			if (validationResult.compareTo("OK") != 0) {
				throw new Exception(validationResult);
			}
			if (cardCoreDTO.isTechCard() || cardCoreDTO.isNewCard()) {
				throw new Exception(getResources().getString(R.string.tappedInvalidCardMsg));
			}
			// Cleared so later taps and scans don't start a second lookup.
			isGameCardPayment = false;
			PaymentModeDTO selectedPaymentMode = getPaymentMode();
			LinearLayout debitCardDetailsForm = getDebitCardDetailsForm(selectedPaymentMode, cardCoreDTO, paymentAmount);
			LinearLayout paymentFormWrapper = (LinearLayout) findViewById(R.id.paymentFormWrapper);
			paymentFormWrapper.removeAllViews();
			paymentFormWrapper.addView(debitCardDetailsForm);
		} catch (Exception e) {
			closeCurrentAlertOnScreen();
			TalreroAlertDialog cardDetailsFetchFailedAlert = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardDetailsFetchCaption), "" + e.getMessage());
			cardDetailsFetchFailedAlert.setPositiveButton(getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// reload the form of the current payment mode after a failed card lookup
					try {
						// The debit form is still loaded when this runs, so getPaymentMode returns
						// the debit mode and the tap dialog and readers start again.
						loadPaymentForm(getPaymentMode(), false);
					} catch (Exception ex) {
						TalreroAlertDialog loadFailedAlert = new TalreroAlertDialog(PaymentActivity.this,
								getResources().getString(R.string.loadDebitFormFailMessage),
								"" + ex.getMessage());
						loadFailedAlert.show();
					}
				}
			});
			cardDetailsFetchFailedAlert.setCancelable(false);
			currentAlertDBoxOnScreen = cardDetailsFetchFailedAlert.create();
			currentAlertDBoxOnScreen.show();
		}
	}

	/**
	 * Returns the transaction as it is, with an empty payment response and result code 5, and
	 * finishes the screen.
	 */
	private void handlePaymentScreenExit() {
		Intent intent = getIntent();
		intent.putExtra("Transaction", transaction);
		intent.putExtra("paymentResponse", "");
		setResult(5, intent);
		finish();
	}

	/**
	 * Criticality 0 shows the progress as a toast, 1 shows it as an alert.
	 */
	public void handleCardSearchProgress(String cardProgress, Integer criticality) {
		if (criticality.intValue() == 0) {
			// The previous toast is cancelled so only the newest progress message shows;
			// criticality values other than 0 and 1 are ignored.
			if (cardProgressToast != null)
				cardProgressToast.cancel();
			cardProgressToast = Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT);
			cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
			cardProgressToast.show();
		} else if (criticality.intValue() == 1) {
			TalreroAlertDialog cardSearchProgressAlert = new TalreroAlertDialog(this,
					getResources().getString(R.string.cardreadFailedCaption), "" + cardProgress);
			cardSearchProgressAlert.show();
		}
	}

	public void closeCurrentAlertOnScreen() {
		if ((currentAlertDBoxOnScreen != null) && currentAlertDBoxOnScreen.isShowing())
			currentAlertDBoxOnScreen.dismiss();
		// Cleared even when the alert wasn't showing, so the next step starts with no tracked
		// alert.
		currentAlertDBoxOnScreen = null;
	}

	@Override
	public void onBarcodeRead(String cardNumber) {
		// Routes a scan by the loaded mode: credit card modes treat it as QR data for the gateway,
		// debit modes as a game card number, and other modes ignore it. An empty scan clears the
		// gateway's form and shows a scan failure.
		if (! cardNumber.isEmpty()) {
			PaymentModeDTO paymentModeDTO = getPaymentMode();
			if (paymentModeDTO.isCreditCard()){
				try {
					handleGatewayCreditCardPayment(cardNumber);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (paymentModeDTO.isDebitCard()) {
				handleBarcodeNumber(cardNumber);
			}
		} else {
			if (creditCardGateway != null)
				creditCardGateway.clearPaymentForm();
			TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this, 
					getResources().getString(R.string.barcodeFailedScanTitle), 
					getResources().getString(R.string.barcodeFailedScanMessage));
			barcodeReadFailed.show();
		}
	}
	
	@Override
	public void onBarcodeReadFailed(String exceptionMessage) {
		TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this, 
				getResources().getString(R.string.barcodeReadErrorCaption), 
				"" + exceptionMessage);
		barcodeReadFailed.show();
	}

	@SuppressLint("NewApi")
	@TargetApi(9)
	public void setupIntent() {
		// Builds the pending intent that brings tag intents back to this same instance:
		// FLAG_ACTIVITY_SINGLE_TOP makes Android deliver them to onNewIntent instead of starting a
		// new activity.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		mPendingIntent = PendingIntent.getActivity(
				this,
				0,
				new Intent(this, PaymentActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// Only ACTION_TAG_DISCOVERED intents are dispatched, matching the action resolveIntent
		// checks.
		IntentFilter techFilter=new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] { techFilter };
	}

	@Override
	public void onResume() {
		// Restarts what onPause stopped: card search (except Adyen readers, which start on a tap),
		// NFC foreground dispatch, and a stopped scanner. Errors show alerts, and super.onResume
		// runs last.
		try {
			if (cardReader != null) {
				if (!cardReader.getCardReaderStatus()) {
					if (!devEnvironment.isCardReaderAdyen())
						cardReader.startCardSearch();
				}
				enableForegroundDispatch();
			}
		} catch (CardReader.InvalidCardReaderRequestException e) {
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(
					this, getResources().getString(R.string.CardReadCaption),
					getResources().getString(R.string.cardReaderErrorGoHome)
							+ e.getMessage());
			cardReaderResultDBox.show();
		}
		try {
			if ((barcodeReader != null) && (!barcodeReader.getBarcodeReaderStatus()))
				barcodeReader.startBarcodeReader();
		} catch (BarcodeReader.BarcodeReaderException e) {
			TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(this,
					getString(R.string.barcodeReaderStartCaption), "" + e.getMessage());
			startReaderFailedAlert.show();	
		}
		super.onResume();
	}

	private void enableForegroundDispatch() {
		// Foreground dispatch is used only on HF NFC devices with an adapter; the pending intent
		// and filters come from setupIntent.
		if (devEnvironment.isCardReaderHFNFC() && (mAdapter != null))
			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
					null);
	}

	private void disableForegroundDispatch() {
		if (devEnvironment.isCardReaderHFNFC() && (mAdapter != null))
			mAdapter.disableForegroundDispatch(this);
	}

	@Override
	public void onPause() {
		try {
			// Waits 500 ms on the calling thread before stopping the readers; every exception in
			// this method is logged and otherwise ignored.
			Thread.sleep(500);
			// Card search and scanner are stopped while the screen is hidden, and NFC dispatch is
			// disabled, which Android requires before the activity finishes pausing.
			if ((cardReader != null) && (cardReader.getCardReaderStatus()))
				cardReader.stopCardSearch();
			disableForegroundDispatch();
			if ((barcodeReader != null) && (barcodeReader.getBarcodeReaderStatus()))
				barcodeReader.stopBarcodeReader();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@SuppressLint("InlinedApi")
	public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException {
		// Handles an NFC intent delivered through onNewIntent. The tag id is turned into a string
		// by Utilities.byte2HexStringFixedLength, an empty or null result is ignored, and the
		// first eight characters go on as the card number.
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			Tag tagFromIntent = (Tag) intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			byte[] tagNumber = tagFromIntent.getId();
			try {
				String cardNumberStrg = Utilities.byte2HexStringFixedLength(
						tagNumber, tagNumber.length, this);
				if ((cardNumberStrg == null)
						|| (cardNumberStrg.compareTo("") == 0))
					return;
				else {
					// only the first 8 characters of the tag id are used as the card number
					String result = cardNumberStrg.substring(0, 8);
					// handleCardNumber then checks isGameCardPayment and the configured length.
					handleCardNumber(result);
				}
			} catch (Exception e) {
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
						getResources().getString(R.string.nfc_card_read),
						e.getMessage());
				cardReaderValidationDBox.show();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			// Only HF NFC devices treat new intents as card taps.
			if (devEnvironment.isCardReaderHFNFC()) {
				resolveIntent(intent);
			}
		} catch (Exception ex) {
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(
					this, getResources().getString(R.string.CardReadCaption),
					ex.getMessage());
			cardReaderResultDBox.show();
		}

	}

	private void releaseReaders() {
		try {
			// Releases the credit card reader, tap reader and scanner in that order; each helper
			// runs once thanks to its flag, and errors are swallowed so finishing goes ahead.
			releaseCreditCardReader();
			releaseCardReader();
			releaseBarcodeReader();	
		} catch (Exception e) {}
	}
	
	private void releaseCreditCardReader() {
		if (!creditCardReaderReleased) {
			terminateCreditCardReader();
			creditCardReaderReleased = true;
		}
	}
	
	private void releaseCardReader() {
		// The flag is set even when there was no reader, so a reader built after this call isn't
		// released by a later call.
		if (!readerReleased) {
			try {
				if (cardReader != null) {
					if (cardReader.getCardReaderStatus())	
						cardReader.stopCardSearch();
					cardReader.releaseReader();
				}
			} catch (Exception e) {}
			readerReleased = true;
		}
	}
	
	private void releaseBarcodeReader() {
		if (!barcodeReaderReleased) {
			try {
				if (barcodeReader != null) {
					if (barcodeReader.getBarcodeReaderStatus())
						barcodeReader.stopBarcodeReader();
					barcodeReader.releaseBarcodeReader();
					// Unlike the tap reader flag, this one is set only after a reader was really
					// released, so a later call can still release a reader built afterwards.
					barcodeReaderReleased = true;
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	protected void onStop() {
		// A toast still queued would otherwise show over whatever screen comes next.
		if (cardProgressToast != null)
			cardProgressToast.cancel();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		releaseReaders();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Shows a message and doesn't call super, so the back key doesn't leave the screen; the
		// cancel button is the way out.
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,
				getResources().getString(R.string.BackButtonCaption),
				getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	/**
	 * Shows a dialog to choose between pre-authorization, authorization and settlement
	 * and starts the credit card reader for the chosen type.
	 */
	private void showAuthsButtonstComponent(final PaymentModeDTO paymentModeDTO) throws Exception {
		LinearLayout authsButtonViews = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		authsButtonViews.setLayoutParams(layoutParams);
		authsButtonViews.setOrientation(LinearLayout.VERTICAL);
		authsButtonViews.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Button preAuthButton = new Button(this);
		preAuthButton.setText("Pre-Authorization");
		preAuthButton.setLayoutParams(buttonLayoutParams);
		Button authButton = new Button(this);
		authButton.setText("Authorization");
		authButton.setLayoutParams(buttonLayoutParams);
		Button settlementButton = new Button(this);
		settlementButton.setText("Settlement");
		settlementButton.setLayoutParams(buttonLayoutParams);
		// preAuthCompleted is true while isPreAuthCompleted finds a TATokenRequest payment that no
		// payment names as parent; the pre-auth button is then disabled.
		preAuthCompleted = isPreAuthCompleted(transaction.getTrxPayments());
		// Preference key 232 is read as the minimum pre-auth amount; blank, non-numeric or below 1
		// throws before the dialog opens, so "0.5" is refused and "1" passes.
		String minPreAuthStr = prefHandler.getSharedPreferenceValue(232);
		double tempMinPreAuth;
		try {
			if ((minPreAuthStr == null) || minPreAuthStr.trim().isEmpty())
				throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");
			tempMinPreAuth = Double.parseDouble(minPreAuthStr.trim());
			if (tempMinPreAuth < 1.0)
				throw new Exception("Pre-Auth amount value should be minimum 1");
		} catch (NumberFormatException e1) {
			throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");
		}
		final double minPreAuth = tempMinPreAuth;
		authsButtonViews.addView(preAuthButton);
		authsButtonViews.addView(authButton);
		authsButtonViews.addView(settlementButton);
		if (preAuthCompleted)
			preAuthButton.setEnabled(false);
		// Each button sets typeOfAuth before starting the reader, because UpdateCCRequestTask
		// reads it later to name the request. Pre-auth uses the minimum amount; authorization and
		// settlement use the amount on the button.
		preAuthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				typeOfAuth = "PreAuthorization";
				initialiseAuthCreditCardReader(paymentModeDTO, minPreAuth, preAuthCompleted, typeOfAuth);
				authsButtonViewObject.dismiss();
			}
		});
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				typeOfAuth = "Authorization";
				initialiseAuthCreditCardReader(paymentModeDTO, getPaymentAmount(), preAuthCompleted, typeOfAuth);
				authsButtonViewObject.dismiss();
			}
		});
		settlementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				typeOfAuth = "PerformSale";
				initialiseAuthCreditCardReader(paymentModeDTO, getPaymentAmount(), preAuthCompleted, typeOfAuth);
				authsButtonViewObject.dismiss();
			}
		});
		TalreroAlertDialog authButtonsAlertBox = new TalreroAlertDialog(this, "Transaction Types", "");
		authButtonsAlertBox.setView(authsButtonViews);
		authButtonsAlertBox.setCancelable(false);
		// The dialog's only button closes it without starting a reader.
		authButtonsAlertBox.setPositiveButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				authsButtonViewObject.dismiss();
			}
		});
		authsButtonViewObject = authButtonsAlertBox.create();
		authsButtonViewObject.show();
	}

	/**
	 * Stops the previous reader and handler, then builds a reader for the current amount with a
	 * fresh PaymentStatusUpdater; failures are shown in an alert instead of being thrown.
	 */
	private void initialiseCreditCardReader(PaymentModeDTO paymentModeDTO) throws Exception {
		try {
			terminateCreditCardReader();
			creditCardStatusHandler = new PaymentStatusUpdater();
			CreditCardReaderFactory creditCardReaderFactory = new CreditCardReaderFactory(this, creditCardStatusHandler,
					getPaymentAmount(), paymentModeDTO);
			creditCardReader = creditCardReaderFactory.getReaderInstance();
		} catch (Exception e) {
			TalreroAlertDialog startReaderFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.paymentCardReaderStartCaption),
					getResources().getString(R.string.exceptionTitle) + e.getMessage());
			startReaderFailed.show();
		}
	}

	/**
	 * Same as initialiseCreditCardReader, but the auth factory picks the reader from the pre-auth
	 * state and the request type; the parameters hide the fields of the same names.
	 */
	private void initialiseAuthCreditCardReader(PaymentModeDTO paymentModeDTO, double paymentAmount,
			boolean preAuthCompleted, String typeOfAuth) {
		try {
			terminateCreditCardReader();
			creditCardStatusHandler = new PaymentStatusUpdater();
			AuthCreditCardReaderFactory authCreditCardReaderFactory = new AuthCreditCardReaderFactory(this,
					creditCardStatusHandler, paymentAmount, paymentModeDTO);
			creditCardReader = authCreditCardReaderFactory.getAuthReaderInstance(preAuthCompleted, typeOfAuth);
		} catch (Exception e) {
			TalreroAlertDialog startReaderFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.paymentCardReaderStartCaption),
					getResources().getString(R.string.exceptionTitle) + e.getMessage());
			startReaderFailed.show();
		}
	}

    /**
     * Works without a reader as well; the status handler is ended in both cases.
     */
    private void terminateCreditCardReader() {
        if (creditCardReader != null)
            creditCardReader.stopReader(); //stop reader
        terminateCreditCardStatusUpdator(); //terminate status updator
    }

    /*
    this is terminating the handler associated to status update.
     */
    private void terminateCreditCardStatusUpdator() {
        //terminate handler if not null
        if (creditCardStatusHandler != null) {
            // Message -1 makes the handler ignore everything after it and clear its queue;
            // messages queued before it are still handled, since the looper delivers them in
            // order.
            Message creditCardStatusUpdator = new Message();
            creditCardStatusUpdator.what = -1;
            creditCardStatusUpdator.obj = "";
            creditCardStatusHandler.sendMessage(creditCardStatusUpdator);
            // Cleared so the next reader or gateway gets a new handler instead of the silenced
            // one.
            creditCardStatusHandler = null;
        }
    }


    /*
    returns the selected payment card details.
     */
    private PaymentCardDetails getPaymentCardDetails() {
        // Reads the tag written by setCreditCardPaymentTag; it is null when neither manual entry
        // nor a reader result stored details.
        RelativeLayout cardDetailLayout = (RelativeLayout) creditCardView.findViewById(R.id.creditCardLytInPaymentScreen);
        return (PaymentCardDetails) cardDetailLayout.getTag();
    }

    private void updateCreditCardPaymentView(PaymentCardDetails cardDetails) {
        // Fills the visible card form from a reader result and stores the details on the hidden
        // view for handleCreditCardPayment.
        View creditCardCaptionsView = findViewById(R.id.creditCardLytInPaymentScreen);
        TextView statusLabel = (TextView) creditCardCaptionsView.findViewById(R.id.creditCardStatusLabel);
        statusLabel.setText(getResources().getString(R.string.cardDetailsCaption));
        EditText expiryDate = (EditText) creditCardCaptionsView.findViewById(R.id.creditCardExpDateLabelValue);
        expiryDate.setText(cardDetails.getCreditCardExpDate());

        EditText cardName =
                (EditText) creditCardCaptionsView.findViewById(R.id.creditCardNameLabelValue);
        cardName.setText(cardDetails.getCreditCardHolderName());

        EditText cardNumber =
                (EditText) creditCardCaptionsView.findViewById(R.id.creditCardNumberLabelValue);
        cardNumber.setText(cardDetails.getCreditCardNumber());
        // The number field's tag keeps the full details string.
        cardNumber.setTag(cardDetails.getCreditCardDetailsString());
        setCreditCardPaymentTag(cardDetails);
    }

    /*
    Handles the gateway enabled credit card payments.
     */
    private void handleGatewayCreditCardPayment(String trackData) {
        try {
            // Handles a QR or track read for a gateway-enabled mode: the gateway turns the text
            // into card details, and a payment request is handed to it with a new
            // CreditCardPaymentTask.
            String cashierId = prefHandler.getSharedPreferenceValue(0);
            String macId = devEnvironment.getMacId();
            int manualValue= -1;
            // Preference key 126 becomes -1 when empty; otherwise it must parse as an int or the
            // payment fails.
            if((prefHandler.getSharedPreferenceValue(126)).compareTo("") ==0){
                manualValue=-1;
            }
            else
                manualValue=Integer.parseInt(prefHandler.getSharedPreferenceValue(126));

            if (creditCardGateway != null) {
                PaymentCardDetails cardDetails = creditCardGateway.handleCreditCardRead(trackData);
                creditCardGateway.clearPaymentForm();
                creditCardGateway.setTransaction(transaction);
                PaymentModeDTO paymentMode = getPaymentMode();
                Date paymentDate = new Date();
                // The literal "-1" fills the date argument of PaymentParams on this path.
                String str_tdate = "-1";
                PaymentParams paymentParams = new PaymentParams(paymentMode, str_tdate, cardDetails,
                        String.valueOf(getPaymentAmount()), transaction.getTrxId(),
                        paymentDate, macId, cashierId, manualValue);
                CreditCardPaymentTask creditCardPaymentRequest = new CreditCardPaymentTask();
                creditCardGateway.doTransactionForGatewayEnabled(paymentParams, creditCardPaymentRequest);
            }
        } catch (Exception exp) {
            // On failure, payments with id -1, which were never stored, are removed before the
            // alert.
            clearFailedPaymentsFromTransaction();
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog
                    (PaymentActivity.this,
                            getResources().getString(com.talrero.parafaithhlibrary.R.string.updateTrxDataFail)
                            , ""+exp.getMessage());
            transactionDBox.show();
        }
    }

    public void clearFailedPaymentsFromTransaction()
    {
        List<TrxPayment> trxPaymentsList = transaction.getTrxPayments();
        // With payment ids [5, -1, -1, 7] the loop removes index 1 twice and leaves [5, 7].
        for(int trxPItereator = 0;trxPItereator <  trxPaymentsList.size();trxPItereator++)
        {
            if(trxPaymentsList.get(trxPItereator).getPaymentId() == -1)
            {
                trxPaymentsList.remove(trxPItereator);
                //stay on the same index, the next payment has moved into it
                trxPItereator--;
            }
        }
        // The cast expects the transaction's list to be an ArrayList.
        transaction.setTrxPayments((ArrayList<TrxPayment>) trxPaymentsList);
    }

    /*
    Handles the credit card payment.
    validates payment type, based on the selected payment type creates payment object.
    Launches the payment processing in separate thread.
     */
    private void handleCreditCardPayment(PaymentModeDTO selectedPaymentMode, String paymentAmount,String str_tdate) {
        try {
            // The network must be up before any gateway or local step.
            if (!Utilities.isNetworkAvailable(PaymentActivity.this))
                throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

            PaymentCardDetails paymentCardDetails = getPaymentCardDetails();
            String machineID = prefHandler.getSharedPreferenceValue(72);
            Date paymentDate = new Date();
            // Without a gateway the payment is applied at once as "Approved" with invoice "-1",
            // the manual details and the third argument, and then saved.
            if (!selectedPaymentMode.isGatewayConfigured()) {
                String cardNumber = prefHandler.getSharedPreferenceValue(5);
                String loginId = prefHandler.getSharedPreferenceValue
                        (0);
                transaction.applyPayment(getPaymentMode(), cardNumber, loginId,
                        devEnvironment.getMacId(), String.valueOf(getPaymentAmount()),
                        paymentCardDetails.getCreditCardNumber(),
                        paymentCardDetails.getCreditCardHolderName(),
                        paymentCardDetails.getCardType(),
                        paymentCardDetails.getCreditCardExpDate(),str_tdate, "-1",
                        "Approved", "",null);
                updatePayment();
            } else {
                // Mercury and ElementExpress need card details their own validity checks accept;
                // the error names the reader type and the gateway.
                if (selectedPaymentMode.getPaymentGateway().compareTo("Mercury") == 0) {
                    if (paymentCardDetails.isValidMercuryPayment() == false) {
                        throw new Exception(getResources().getString(R.string.cardDetailNotFoundCaption) + "\n" +
                                getResources().getString(R.string.crediCardReaderCaption) +
                                devEnvironment.getCreditCardReaderType() + " \n" +
                                getResources().getString(R.string.paymentGatewayCaption) +
                                selectedPaymentMode.getPaymentGateway());
                    }
                    PaymentParams paymentParams = new PaymentParams(paymentCardDetails,
                            MercuryPaymentGateway.getInvoiceNumber(machineID),
                            paymentAmount, machineID, paymentDate);
                    creditCardStatusHandler = new PaymentStatusUpdater();
                    creditCardGateway = new MercuryPaymentGateway(PaymentActivity.this, creditCardStatusHandler);
                    performPayment(paymentParams);

                } else if (selectedPaymentMode.getPaymentGateway().compareTo("ElementExpress") == 0) {
                    if (paymentCardDetails.isValidElementPayment() == false) {
                        throw new Exception(getResources().getString(R.string.cardDetailNotFoundCaption) + "\n" +
                                getResources().getString(R.string.crediCardReaderCaption) +
                                devEnvironment.getCreditCardReaderType() + " \n" +
                                getResources().getString(R.string.paymentGatewayCaption) +
                                selectedPaymentMode.getPaymentGateway());
                    }
                    // The app version passed is the part of versionName before the first "-":
                    // "3.2.1-beta" gives "3.2.1".
                    PaymentParams paymentParams = new PaymentParams(paymentCardDetails, ElementPaymentGateway.getInvoiceNumber(machineID),
                            paymentAmount, prefHandler.getSharedPreferenceValue(0),
                            (getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split("-"))[0].trim(), paymentDate);
                    String accountId = prefHandler.getSharedPreferenceValue(74);
                    String accountToken = prefHandler.getSharedPreferenceValue(75);
                    String acceptorId = prefHandler.getSharedPreferenceValue(76);
                    String applicationId = prefHandler.getSharedPreferenceValue(77);
                    String terminalId = prefHandler.getSharedPreferenceValue(78);
                    String elementExpressURL = prefHandler.getSharedPreferenceValue(79);
                    // All six ElementExpress values under keys 74 to 79 must be set.
                    if (accountId.compareTo("") == 0 || accountToken.compareTo("") == 0 ||
                            acceptorId.compareTo("") == 0 || applicationId.compareTo("") == 0 ||
                            terminalId.compareTo("") == 0 || elementExpressURL.compareTo("") == 0) {
                        throw new Exception(getResources().getString(R.string.elementAccDetailNotConfiguredMessage));
                    }
                    creditCardStatusHandler = new PaymentStatusUpdater();
                    creditCardGateway = new ElementPaymentGateway(PaymentActivity.this,
                            creditCardStatusHandler, accountId, accountToken,
                            acceptorId, applicationId, terminalId,elementExpressURL);
                    performPayment(paymentParams);

                }
                else if (selectedPaymentMode.getPaymentGateway().compareTo("FirstData") == 0) {
                    String formattedDateString = FirstDataPaymentGateway.getLocalDateTime(paymentDate);
                    PaymentParams paymentParams = new PaymentParams(paymentCardDetails, FirstDataPaymentGateway.getInvoiceNumber()
                            , paymentAmount,
                            FirstDataPaymentGateway.getSTAN(), paymentDate, formattedDateString,
                            FirstDataPaymentGateway.getTransmissionDateTime(formattedDateString)
                    );
                    // getFDGateway makes its own status handler.
                    creditCardGateway = getFDGateway();
                    performPayment(paymentParams);
                }
                else if (selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") == 0) {
                    String formattedDateString = IngenicoISMP4PaymentGateway.getLocalDateTime(paymentDate);
                    // CardConnect charges the card details' total amount, not the amount argument.
                    PaymentParams paymentParams = new PaymentParams(selectedPaymentMode,IngenicoISMP4PaymentGateway.getInvoiceNumber(), paymentCardDetails,
                            String.valueOf(paymentCardDetails.getTotalAmount()), transaction.getTrxId(),
                            paymentDate, formattedDateString,
                            IngenicoISMP4PaymentGateway.getTransmissionDateTime(formattedDateString), machineID,
                            prefHandler.getSharedPreferenceValue(0));

                    creditCardGateway = getIngenicoISMP4Gateway();
                    performPayment(paymentParams);
                }
                else if(selectedPaymentMode.getPaymentGateway().compareTo("AdyenPayment") == 0){
                    String formattedDateString = AdyenPaymentGateway.getLocalDateTime(paymentDate);
                    String latestTranOrigin = null;
                    String paymentId = null;
                    double totalCancelledAmount = 0.0;
                    double latestChildTranCancelledAmount = 0.0;
                    // When isPreAuthCompleted finds a pre-auth, the new request builds on the
                    // latest one: its payment id is the text after the first dot of the record
                    // number, so "A.123" gives "123".
                    if (isPreAuthCompleted(transaction.getTrxPayments())) {
                        paymentId = getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO().getRecordNo().split("\\.")[1];
                        List<TrxPayment> trxPayments = this.transaction.getTrxPayments();
                        List<TrxPayment> childPreAuthTransactions = new ArrayList<>();
                        // Collects children of the latest pre-auth other than SALE, matched by
                        // parent response id.
                        for(TrxPayment trxPayment:trxPayments){
                            if(trxPayment.getCcTransactionsPGWDTO()!=null && getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO().getResponseID() == trxPayment.getCcTransactionsPGWDTO().getParentResponseId()){
                             if(!trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("SALE"))
                                 childPreAuthTransactions.add(trxPayment);
                            }
                        }
                        TrxPayment trxPay;
                        // Without children the pre-auth itself is the latest entry; otherwise the
                        // last child is, and the children's amounts are summed. Children of 20.0
                        // and 15.0 give 35.0, passed as the cancelled amount because the last
                        // child differs from the pre-auth; with no children it stays 0.
                        if(childPreAuthTransactions.size()==0){
                            trxPay = getLatestPreAuthTrxPayment();
                        }
                        else{
                            for(TrxPayment tp : childPreAuthTransactions){
                                totalCancelledAmount = totalCancelledAmount+tp.getAmount();
                            }
                            trxPay = childPreAuthTransactions.get(childPreAuthTransactions.size() - 1 );
                        }

                        if (trxPay.getCcTransactionsPGWDTO().getResponseID() == getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO().getResponseID())
                        {
                            latestChildTranCancelledAmount = 0.0;
                        }
                        else
                        {
                            latestChildTranCancelledAmount = totalCancelledAmount;
                        }
                        // The response origin of that latest entry goes into the request.
                        latestTranOrigin = trxPay.getCcTransactionsPGWDTO().getResponseOrigin();
                    }
                    creditCardGateway = getAdyenGateway();
                    PaymentParams paymentParams = new PaymentParams(selectedPaymentMode,
                            "-1", paymentAmount, paymentDate, formattedDateString,
                            latestTranOrigin,paymentId, latestChildTranCancelledAmount);
                    performPayment(paymentParams);
                }
            }
        } catch (Exception exception) {
            // A failure before the request is sent shows one alert, and nothing is applied.
            TalreroAlertDialog alert = new TalreroAlertDialog(PaymentActivity.this
                    , getResources().getString(R.string.paymentFailedCaption)
                    , getResources().getString(R.string.exceptionTitle) + exception.getMessage());
            alert.show();
        }
    }

    private void performPayment(PaymentParams paymentParams) {
        // Every gateway request first records a request on the server through UpdateCCRequestTask;
        // handleUpdateCCRequestPGW then calls the gateway with the ids the server returned.
        PaymentActivity.UpdateCCRequestTask updateCCRequestInBTask = new PaymentActivity.UpdateCCRequestTask();
        updateCCRequestInBTask.execute(paymentParams, devEnvironment.getMacId());
    }

    /**
     * Needs keys 201 to 204 non-empty, then builds a gateway wired to a fresh status handler.
     */
    public CardConnectPaymentGateway getCardConnectGateway() throws Exception {
        String cardConnectMerchantId = prefHandler.
                getSharedPreferenceValue(201);
        String cardConnectUserName = prefHandler.
                getSharedPreferenceValue(202);
        String cardConnectPassword = prefHandler.
                getSharedPreferenceValue(203);
        String cardConnectBaseURL = prefHandler.
                getSharedPreferenceValue(204);

        if (cardConnectBaseURL.compareTo("") == 0 || cardConnectMerchantId.compareTo("") == 0
                || cardConnectUserName.compareTo("") == 0 || cardConnectPassword.compareTo("") == 0) {
            throw new Exception(getResources().getString(R.string.cardConnectConfigNotFoundCaption));
        }
        creditCardStatusHandler = new PaymentStatusUpdater();
        return new CardConnectPaymentGateway(PaymentActivity.this,
                creditCardStatusHandler, cardConnectMerchantId,
                cardConnectUserName, cardConnectPassword, cardConnectBaseURL);
    }

    /**
     * Reads keys 201 to 204 plus key 208; a missing value is reported by name in the order
     * currency code, merchant id, user name, password, then base URL, whose message speaks of a
     * site id.
     */
    public IngenicoISMP4PaymentGateway getIngenicoISMP4Gateway() throws Exception {
        String ingenicoISMP4MerchantId = prefHandler.
                getSharedPreferenceValue(201);
        String ingenicoISMP4Username = prefHandler.
                getSharedPreferenceValue(202);
        String ingencioISMP4Password = prefHandler.
                getSharedPreferenceValue(203);
        String ingenicoISMP4BaseURL = prefHandler.
                getSharedPreferenceValue(204);
        String currencyCode = prefHandler.
                getSharedPreferenceValue(208);

        if (ingenicoISMP4BaseURL.compareTo("") == 0 || ingenicoISMP4MerchantId.compareTo("") == 0
                || ingenicoISMP4Username.compareTo("") == 0 || ingencioISMP4Password.compareTo("") == 0
                || currencyCode.compareTo("") == 0) {
            if(currencyCode.isEmpty()){
                throw new Exception("Configuration for currency code not found. Please check");
            }
            else if(ingenicoISMP4MerchantId.isEmpty()){
                throw new Exception("Configuration for merchant Id not found. Please check");
            }
            else if(ingenicoISMP4Username.isEmpty()){
                throw new Exception("Configuration for username not found. Please check");
            }
            else if(ingencioISMP4Password.isEmpty()){
                throw new Exception("Configuration for the password not found. Please check");
            }
            else if(ingenicoISMP4BaseURL.isEmpty()){
                throw new Exception("Configuration for the site id not found. Please check");
            }
            else throw new Exception(getResources().getString(R.string.cardConnectConfigNotFoundCaption));
        }
        creditCardStatusHandler = new PaymentStatusUpdater();
        return new IngenicoISMP4PaymentGateway(PaymentActivity.this,
                creditCardStatusHandler, ingenicoISMP4MerchantId,
                ingenicoISMP4Username, ingencioISMP4Password, ingenicoISMP4BaseURL, currencyCode);
    }

    /**
     * Returns the trimmed string field, treating a missing key, JSON null, blank text or the text
     * anyType{} as unset and throwing the given message.
     */
    private String getRequiredJsonString(JsonObject object, String name, String errorLabel) throws Exception {
        if (!object.has(name) || object.get(name).isJsonNull()) {
            throw new Exception(errorLabel);
        }
        String value = object.get(name).getAsString().trim();
        if (value.isEmpty() || value.equalsIgnoreCase("anyType{}")) {
            throw new Exception(errorLabel);
        }
        return value;
    }

    /**
     * Builds the AdyenPayment gateway from configured values, failing on the first missing one
     * with a message naming it, then reads seven required fields from the JSON under key 236.
     */
    public AdyenPaymentGateway getAdyenGateway() throws Exception {
        String CreditCStoreId = prefHandler.getSharedPreferenceValue(230);
        String CreditCHostUrl = prefHandler.getSharedPreferenceValue(231);
        String CreditCTokenId = prefHandler.getSharedPreferenceValue(206);
        String CreditCTerminalId = prefHandler.getSharedPreferenceValue(207);
        String CreditCDeviceUrl = prefHandler.getSharedPreferenceValue(209);
        String CreditCMinPreauth = prefHandler.getSharedPreferenceValue(232);
        String CurrencyConversionFactor;
        CurrencyConversionFactor = prefHandler.getSharedPreferenceValue(233);
        String CurrencyCode = prefHandler.getSharedPreferenceValue(208);
        String CurrencySymbol = prefHandler.getSharedPreferenceValue(121);
        String EnableCloudModeCommunication = prefHandler.getSharedPreferenceValue(234);
        String isCCDonationEnabled = prefHandler.getSharedPreferenceValue(235);
        String isPartialPaymentAllowed = prefHandler.getSharedPreferenceValue(237);
        String isTipAllowed = prefHandler.getSharedPreferenceValue(223);
        // The status handler is replaced only when all ten values are non-empty; otherwise
        // the field keeps whatever handler it held before this call.
        if(CreditCStoreId.compareTo("") != 0 && CreditCHostUrl.compareTo("") != 0 && CreditCTokenId.compareTo("") != 0 && CreditCTerminalId.compareTo("") != 0 &&
                CreditCDeviceUrl.compareTo("") != 0 && CreditCMinPreauth.compareTo("") != 0 && CurrencyConversionFactor.compareTo("") != 0 &&
                CurrencyCode.compareTo("") != 0 && CurrencySymbol.compareTo("") != 0 && EnableCloudModeCommunication.compareTo("") != 0)
        {
            creditCardStatusHandler = new PaymentStatusUpdater();
        }
        // Values equal to anyType{} count as unset, like blank ones.
        if(CreditCStoreId == null || CreditCStoreId.trim().isEmpty() || CreditCStoreId.equals("anyType{}"))
        {
            throw new Exception("Credit Card Store Id is not set. Please set up.");
        }
        if(CreditCHostUrl == null || CreditCHostUrl.trim().isEmpty() || CreditCHostUrl.equals("anyType{}"))
        {
            throw new Exception("Credit Card Host Url is not set. Please set up.");
        }
        if(CreditCTokenId == null || CreditCTokenId.trim().isEmpty() || CreditCTokenId.equals("anyType{}"))
        {
            throw new Exception("Credit Card Token Id is not set. Please set up.");
        }
        if(CreditCTerminalId == null || CreditCTerminalId.trim().isEmpty() || CreditCTerminalId.equals("anyType{}"))
        {
            throw new Exception("Credit Card Terminal Id is not set. Please set up.");
        }
        if(CreditCDeviceUrl == null || CreditCDeviceUrl.trim().isEmpty() || CreditCDeviceUrl.equals("anyType{}"))
        {
            throw new Exception("Credit Card Device Url is not set. Please set up.");
        }
        if(CurrencyConversionFactor == null || CurrencyConversionFactor.trim().isEmpty() || CurrencyConversionFactor.equals("anyType{}"))
        {
            throw new Exception("Currency Conversion Factor is not set. Please set up.");
        }
        if(CurrencyCode == null || CurrencyCode.trim().isEmpty() || CurrencyCode.equals("anyType{}"))
        {
            throw new Exception("Currency code is not set. Please set up.");
        }
        if(CurrencySymbol == null || CurrencySymbol.trim().isEmpty() || CurrencySymbol.equals("anyType{}"))
        {
            throw new Exception("Currency Symbol is not set. Please set up.");
        }
        // Cloud mode communication must be on: "N" in any case is refused.
        if(EnableCloudModeCommunication == null || EnableCloudModeCommunication.trim().isEmpty() || EnableCloudModeCommunication.equals("anyType{}") || EnableCloudModeCommunication.equalsIgnoreCase("N"))
        {
            throw new Exception("Cloud Mode Communication is not enabled. Please enable");
        }
        // A non-numeric minimum throws NumberFormatException from parseDouble; a value below 1,
        // such as "0.5", is refused.
        if(CreditCMinPreauth.isEmpty())
        {
            throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");
        }
        else if(Double.parseDouble(CreditCMinPreauth) < 1)
        {
            throw new Exception("Pre-Auth amount value should be minimum 1");
        }
        String adyenPCLookupString = prefHandler.getSharedPreferenceValue(236);
        if (adyenPCLookupString == null || adyenPCLookupString.isEmpty())
        {
            throw new Exception("Adyen Payment Configuration is not set up.");
        }
        Gson gson = new Gson();
        final int adyenTransactionTimeout = 150000;
        // Gson parses the lookup text into a JsonObject; every field read below must be present
        // and non-blank.
        JsonObject jsonObject = gson.fromJson(adyenPCLookupString, JsonObject.class);
        String storeName;
        String merchantOS;
        String serviceIntegratorName;
        String merchantApplicationName;
        String posSupplierName;
        String posPreAuthAdjustAPIUrl;
        String posWebApiVersion;
        storeName = getRequiredJsonString(jsonObject, "STORE_NAME", "Store name configuration not set or is blank.");
        merchantOS = getRequiredJsonString(jsonObject, "MERCHANT_OS", "Merchant OS configuration not set or is blank.");
        serviceIntegratorName = getRequiredJsonString(jsonObject, "SERVICE_INTEGRATOR_NAME", "Service Integrator Name configuration not set or is blank.");
        merchantApplicationName = getRequiredJsonString(jsonObject, "MERCHANT_APPLICATION_NAME", "Merchant Application Name configuration not set or is blank.");
        posSupplierName = getRequiredJsonString(jsonObject, "POS_SUPPLIER_NAME", "POS Supplier Name configuration not set or is blank.");
        posPreAuthAdjustAPIUrl = getRequiredJsonString(jsonObject, "POS_PRE_AUTH_ADJUST_API_URL", "POS Pre-Auth Adjust API URL configuration not set or is blank.");
        posWebApiVersion = getRequiredJsonString(jsonObject, "POS_WEB_API_VERSION", "POS Web API version configuration not set or is blank.");
        // LinkedHashMap keeps the entries in insertion order; both version entries are empty and
        // the OS version comes from the os.version system property.
        HashMap<String, String> applicationInfo = new LinkedHashMap<>();
        applicationInfo.put("applicationInfo.externalPlatform.name", posSupplierName);
        applicationInfo.put("applicationInfo.externalPlatform.version", "");
        applicationInfo.put("applicationInfo.externalPlatform.integrator", serviceIntegratorName);
        applicationInfo.put("applicationInfo.merchantApplication.name", merchantApplicationName);
        applicationInfo.put("applicationInfo.merchantApplication.version", "");
        applicationInfo.put("applicationInfo.merchantDevice.os", merchantOS);
        applicationInfo.put("applicationInfo.merchantDevice.osVersion", System.getProperty("os.version"));
        // The three flags are true only for "Y" ignoring case; isManual comes from the entry mode
        // dialog.
        return new AdyenPaymentGateway(this, creditCardStatusHandler, CreditCTerminalId, CreditCDeviceUrl, CreditCHostUrl, CreditCTokenId, CreditCStoreId, CurrencyCode,
                storeName, applicationInfo, adyenTransactionTimeout, isCCDonationEnabled.equalsIgnoreCase("Y"), isPartialPaymentAllowed.equalsIgnoreCase("Y"),
                isTipAllowed.equalsIgnoreCase("Y"), isManual, CreditCMinPreauth, posPreAuthAdjustAPIUrl, posWebApiVersion, CurrencyConversionFactor);
    }

    /**
     * All twelve FirstData values under keys 131 to 142 must be set; timeout and service id must
     * also parse as ints.
     */
    public FirstDataPaymentGateway getFDGateway() throws Exception
    {
        String timeout = prefHandler.getSharedPreferenceValue(131);
        String serviceID = prefHandler.getSharedPreferenceValue(132);
        String DID = prefHandler.getSharedPreferenceValue(133);
        String app = prefHandler.getSharedPreferenceValue(134);
        String tppid = prefHandler.getSharedPreferenceValue(135);
        String tid = prefHandler.getSharedPreferenceValue(136);
        String merchantID = prefHandler.getSharedPreferenceValue(137);
        String groupID = prefHandler.getSharedPreferenceValue(138);
        String currencyCode = prefHandler.getSharedPreferenceValue(139);
        String mcc = prefHandler.getSharedPreferenceValue(140);
        String tokenType = prefHandler.getSharedPreferenceValue(141);
        String transactionURL = prefHandler.getSharedPreferenceValue(142);
        if (app.compareTo("") == 0 || tppid.compareTo("") == 0 || tid.compareTo("") == 0 || merchantID.compareTo("") == 0 || groupID.compareTo("") == 0
                || DID.compareTo("") == 0 || timeout.compareTo("") == 0 || serviceID.compareTo("") == 0 || currencyCode.compareTo("") == 0
                || tokenType.compareTo("") == 0 || mcc.compareTo("") == 0 || transactionURL.compareTo("") == 0)
        {
            throw new Exception(getResources().getString(R.string.dataConfigNotFoundCaption));
        }
        else
        {
            creditCardStatusHandler = new PaymentStatusUpdater();
            return new FirstDataPaymentGateway(this, creditCardStatusHandler, app, tppid, tid, merchantID, groupID, DID, Integer.parseInt(timeout),
                    Integer.parseInt(serviceID), currencyCode, tokenType, mcc, transactionURL);
        }
    }

    /**
     * This method is used to update the Transaction with the payment details.
     * It either adds to / creates the order for an authorized payment, or saves the transaction. 
     * @throws PreferencesHandler.SavePreferencesException 
     */
    private void updatePayment() throws PreferencesHandler.SavePreferencesException
    {
        String loginId = prefHandler.getSharedPreferenceValue(0);
        String macId = devEnvironment.getMacId();
        String primaryCardNumber = prefHandler.getSharedPreferenceValue(5);
        // An order is created or extended instead of saving when no delete is pending, a live
        // authorization exists and this payment completes the net amount. For example net 100,
        // already paid 60 and a payment of 40 give 100, matching exactly, so the order path runs;
        // otherwise the transaction is saved.
        boolean amountPaidThroughAuth = getIsAmountPaidThroughAuth(transaction.getTrxPayments());
        double trxNetAmount = Double.parseDouble(transaction.getNetAmount());
        double totalPayableAmount = Double.parseDouble(transaction.getTotalPaidAmount()) + getPaymentAmount();
        if(deletablePaymentIndex == -1 && amountPaidThroughAuth && (trxNetAmount == getPaymentAmount() || trxNetAmount == totalPayableAmount))
        {
            // The order call carries a local timestamp in yyyy-MM-dd'T'HH:mm:ss form; the customer
            // id is added from preference key 126.
            TransactionParams transactionParams = new TransactionParams(macId, loginId, true, "", "", "", "", -1, "",
                    -1, "","","", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            setCustomerIdToTranscationParams(transactionParams);
            // Existing transactions are added to; otherwise a new order is created
            if(Integer.parseInt(transaction.getTrxId()) > 0)
            {
                // Both order tasks get the value of preference key 5 as their first argument.
                AddToOrderDetailsTask addToOrderDetailsTask = new AddToOrderDetailsTask();
                addToOrderDetailsTask.execute(primaryCardNumber, transactionParams);
            }
            else
            {
                CreateOrderDetailsTask createOrderDetailsTask = new CreateOrderDetailsTask();
                createOrderDetailsTask.execute(primaryCardNumber, transactionParams);
            }
        }
        else 
        {
            int rewardWinnerPurchaseId;
            // Preference key 126 is passed on as an int, -1 when empty.
            if(prefHandler.getSharedPreferenceValue(126).compareTo("") == 0)
            {
	            rewardWinnerPurchaseId = -1;
            }
            else
            {
            	rewardWinnerPurchaseId = Integer.parseInt(prefHandler.getSharedPreferenceValue(126));
            }
            TransactionParams transactionParams = new TransactionParams(macId, loginId, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), rewardWinnerPurchaseId);
            SaveTransactionDetailsTask transactionDetailsTask = new SaveTransactionDetailsTask();
            transactionDetailsTask.execute(transactionParams);
        }
    }
    
    /**
     * This method is used to handle the response from the web call to Save the Transaction.
     */
    private void handleSaveTransactionWsCall(String result)
    {
        try
        {
            // Only the exact, case-sensitive "OK" counts as success. Any other result voids an
            // unsaved gateway card payment and is rethrown so that the failure dialog below shows
            // the server text.
            if(result.compareTo("OK") == 0)
            {
                refreshPaymentInfo();
                refreshPaymentDetails();
            }
            	if(result.compareTo("OK") != 0)
            	{
            		TrxPayment lastPayment = transaction.getLastAppliedPayment();
            		if(lastPayment != null && lastPayment.getSelectedPaymentMode().isCreditCard() && lastPayment.getSelectedPaymentMode().isGatewayConfigured() && ! lastPayment.isPaymentSaved()) 
            		{
            			removeSavedPayment(lastPayment);
            		}
            		throw new Exception(result);
            	}
            	else
            	{
            		clearPaymentForm();
            		// A closed transaction gets a completion dialog whose OK returns to the
            		// transaction screen; an open one stays here for more payments.
            		if (transaction.isClosed())
			        {
                        TalreroAlertDialog trxCompletedAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.transactionCompleteCaption), getResources().getString(R.string.transactionCompleteSuccessMessage));
			            trxCompletedAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
                        {
				            @Override
				            public void onClick(DialogInterface dialog, int which) 
                            {
				            	// Move to Transaction Details Screen
							    moveToTransactionScreen(false);
				            }
				        });
			            trxCompletedAlert.setCancelable(false);
			            trxCompletedAlert.show();
			        }
			        // After a successful save the request type is reset and the registered
			        // customer preferences are cleared.
			        typeOfAuth = "";
                    clearRegisterdCustomerNameFromSharedPreference();
               }
        }
        catch(Exception e)
        {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.updateTrxDataFail), "" + e.getMessage());
            transactionDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    TrxPayment lastPayment = transaction.getLastAppliedPayment();
                    // Only a payment that was never saved is taken off the transaction; saved
                    // payments stay, and a gateway card payment is being voided already.
                    if(lastPayment != null && ! lastPayment.isPaymentSaved() && !(lastPayment.getSelectedPaymentMode().isCreditCard() && lastPayment.getSelectedPaymentMode().isGatewayConfigured()))
                    {
                        removeAppliedPaymentFromTransaction(lastPayment);
                    }
                }
            });
            transactionDBox.show();          
        }
    }
    
    /**
     * 
     * Method to handle the update of the payment credit card request to the gateway.
     *
     */
    private void handleUpdateCCRequestPGW(String status, PaymentParams transactionParams)
    {   
        try
        {
            // Runs after the request is recorded; any status other than "OK" is shown as an error
            // and nothing reaches the gateway.
            if(status.compareTo("OK") == 0)
            {
                // When preference key 226 isn't "Y", voids use doVoid and every other request is a
                // plain sale.
                if(! prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y"))
                {
                    if (transactionParams.isVoid())
                    {
                        creditCardGateway.doVoid(transactionParams, "VOID");
                    }
                    else
                    {
                        creditCardGateway.doTransaction(transactionParams, "PerformSale", preAuthCompleted);
                    }
                }
                else
                {
                    if(transactionParams.isVoid()) //Adyen void: cancel or adjust the pre-auth when there is a parent response
                    {
                        if(transactionParams.getPaymentMode().getPaymentGateway().equals("AdyenPayment"))
                        {
                            // An AdyenPayment void with a parent response reverses part of the
                            // pre-auth. The remainder is live authorizations minus this amount: 30
                            // + 20 with 20 voided leaves 30, sent as an adjustment, while a
                            // remainder of 0 cancels the authorization instead.
                            if(transactionParams.getParentResponseId() > 0)
                            {
                                double totalAuthAmount = 0.0;
                                List<TrxPayment> authTrxPayments = getAuthorizationTrxPayments();
                                for (TrxPayment authTrxPayment : authTrxPayments)
                                {
                                    totalAuthAmount += authTrxPayment.getAmount();
                                }

                                double  preAuthAdjustAmount = (totalAuthAmount - Double.parseDouble(transactionParams.getTrxAmount()));

                                if(preAuthAdjustAmount == 0)
                                {
                                    creditCardGateway.doAuthorizationCancel(transactionParams);
                                }
                                else
                                {
                                    //Adyen partial cancel: adjust the pre-auth to the remaining amount
                                    String lastTrxResponseOrigin = transaction.getLastAppliedPayment().getCcTransactionsPGWDTO().getResponseOrigin();
                                    transactionParams.setLastTrxResponseOrigin(lastTrxResponseOrigin);
                                    transactionParams.setTransactionId(transactionParams.getCcRequestId());
                                    // The adjustment reuses the recorded request id as transaction
                                    // id and names the pre-auth by the part of its record number
                                    // after the first dot.
                                    transactionParams.setTrxAmount(String.valueOf(preAuthAdjustAmount));
                                    String preAuthPaymentId = getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO().getRecordNo().split("\\.")[1];
                                    transactionParams.setPreAuthPaymentId(preAuthPaymentId);
                                    creditCardGateway.doTransaction(transactionParams,typeOfAuth, preAuthCompleted);
                                }

                            }
                            else
                            {
                                creditCardGateway.doVoid(transactionParams, "VOID");
                            }
                        }
                        else
                        {
                            creditCardGateway.doVoid(transactionParams, "VOID");
                        }
                    }
                    else
                    {
                        // Non-void requests use the type chosen in the transaction type dialog.
                        creditCardGateway.doTransaction(transactionParams, typeOfAuth, preAuthCompleted);
                    }
                }
            }
            else
            {
                throw new Exception(status);
            }
        }
        catch(Exception ex)
        {
            TalreroAlertDialog updateCCRequestPGWAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.updateccRequestFail), "" + ex.getMessage());
            updateCCRequestPGWAlert.show();
        }
    }

    /**
     * Builds receipt texts for an approved gateway payment, stores them in the card record and as
     * the payment's memo, writes the payment back at its index and then prints through
     * showCustomerAndMerchantConfirmation.
     */
    public void createAndPrintReciept(TrxPayment trxPayment, int trxPAymentIndex, PaymentDetails cardPaymentDetails,
                                       String merchantId, CCTransactionsPGWDTO ccTransactionsPGWDTO, String cardNumber, String cardHolderName)
            throws PreferencesHandler.SavePreferencesException, TalreroFormatter.TalreroFormatException
    {
        String customerCopy = devEnvironment.getCustomerReceiptPrintStatus();
        String merchantCopy = devEnvironment.getMerchantReceiptPrintStatus();
        String siteName = prefHandler.getSharedPreferenceValue(80);
        String siteAddress = prefHandler.getSharedPreferenceValue(81);
        String terminal = prefHandler.getSharedPreferenceValue(68);
        String paymentDate = trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime();
        // The stored time is split at the letter T into its date part and time part.
        String[] dateTime = paymentDate.split("T");
        String date = dateTime[0];
        String time = dateTime[1];
        PrintFormat printFormat;
        // AdyenPayment uses its own print format; any other gateway uses the CardConnect format.
        if(getPaymentMode().getPaymentGateway().compareTo("AdyenPayment") == 0)
        {
            printFormat = new AdyenPrintFormat();
        }
        else
        {
            printFormat = new CardConnectPrintFormat();
        }
        String transactionAmount = new TalreroFormatter(this).formatAmount(trxPayment.getAmount());
        String tipAmount = new TalreroFormatter(this).formatAmount(Double.parseDouble(trxPayment.getTipAmount()));
        // The grand total is the card record's authorized amount.
        String grandTotal = new TalreroFormatter(this).formatAmount(Double.parseDouble(ccTransactionsPGWDTO.getAuthorizedAmount()));

        // Each copy is built only when its device setting is exactly "Y"; the customer copy passes
        // false and the merchant copy true to the same call.
        if(customerCopy.equals("Y"))
        {
            customerReceipt = printFormat.getCreditCardReceipt(siteName, siteAddress, date, time, "", terminal, transactionAmount, tipAmount,
                    grandTotal, cardNumber, ccTransactionsPGWDTO.getInvoiceNo(), ccTransactionsPGWDTO.getTextResponse(),
                    ccTransactionsPGWDTO.getRefNo(), ccTransactionsPGWDTO, cardHolderName, false, merchantId);
            printCustomerReciept=true;
        }

        if(merchantCopy.equals("Y"))
        {
            merchantReceipt = printFormat.getCreditCardReceipt(siteName, siteAddress, date, time, "", terminal, transactionAmount, tipAmount,
                    grandTotal, cardNumber, ccTransactionsPGWDTO.getInvoiceNo(), ccTransactionsPGWDTO.getTextResponse(),
                    ccTransactionsPGWDTO.getRefNo(), ccTransactionsPGWDTO, cardHolderName, true, merchantId);
            printMerchantReciept=true;
        }

        ccTransactionsPGWDTO.setCustomerCopy(customerReceipt);
        ccTransactionsPGWDTO.setMerchantCopy(merchantReceipt);
        // The memo joins the customer text and then the merchant text.
        String memo = customerReceipt + merchantReceipt;
        trxPayment.setMemo(memo);
        transaction.getTrxPayments().set(trxPAymentIndex, trxPayment);
        showCustomerAndMerchantConfirmation(trxPayment);

    }

    //Credit Card Payments Related

    private void handleCreditCardSaveTransactionWsCall(String result) throws Exception
    {
        // Used after CreditCardPaymentTask: on "OK" the screen is refreshed and a transaction that
        // is no longer open offers the way back; anything else is thrown for the caller's alert.
        if(result.compareTo("OK") == 0)
        {
            refreshPaymentInfo();
            refreshPaymentDetails();
            clearPaymentForm();
            if (!transaction.isOpen())
            {
                TalreroAlertDialog trxCompletedAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(com.talrero.parafaithhlibrary.R.string.transactionCompleteCaption), getResources().getString(com.talrero.parafaithhlibrary.R.string.transactionCompleteSuccessMessage));
                trxCompletedAlert.setPositiveButton(getResources().getString(com.talrero.parafaithhlibrary.R.string.OK), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Move to Transaction Details Screen
                        moveToTransactionScreen(false);
                    }
                });
                trxCompletedAlert.setCancelable(false);
                trxCompletedAlert.show();
            }
        }
        else
        {
            throw new Exception(result);
        }
    }

    // Clears the registered customer details kept in the shared preferences; failures are ignored.
    private void clearRegisterdCustomerNameFromSharedPreference()
    {
        try
        {
            prefHandler.saveSharedPrefProperty(217, "");
            // The transaction's customer id is reset to -1 together with the four preference
            // entries.
            transaction.setCustomerId(-1);
            prefHandler.saveSharedPrefProperty(126, "");
            prefHandler.saveSharedPrefProperty(125, "");
            prefHandler.saveSharedPrefProperty(5, "");
        }
        catch(Exception e)
        {
        }
    }

    //region Delete/void/refund payment

    private void removeAppliedPaymentFromTransaction(TrxPayment trxPayment) {

        // Rollback used by the failure dialogs: like removeSavedPayment but without the network
        // check, and for gateway modes only FirstData and CardConnect are reversed; any other
        // configured gateway name matches no branch and nothing changes.
        try {

            deletablePaymentIndex = transaction.getTrxPayments().indexOf(trxPayment);
            PaymentModeDTO selectedPaymentMode = trxPayment.getSelectedPaymentMode();

            // region Void/Refund handling using payment gateway

            if (selectedPaymentMode.isCreditCard() && selectedPaymentMode.isGatewayConfigured()) {

                // region Payment gateway configured

                // Mercury doesn't support void/refund
                if (selectedPaymentMode.getPaymentGateway().compareTo("Mercury") == 0) {
                    throw new Exception("Void or Refund is not supported by Mercury gateway in handheld");
                }

                // ElementExpress doesn't support void/refund
                else if (selectedPaymentMode.getPaymentGateway().compareTo("ElementExpress") == 0) {
                    throw new Exception("Void or Refund is not supported by ElementExpress gateway in handheld");
                }

                // region For FirstData payment gateway
                else if (selectedPaymentMode.getPaymentGateway().compareTo("FirstData") == 0) {

                    if (!FirstDataPaymentGateway.canPaymentBeVoided(talreroFormatter.convertFromDBDateFormat(trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime())))
                        throw new Exception(getResources().getString(R.string.refundNotSupportedBy) + "FirstData" + getResources().getString(R.string.gatewayInHandheld));

                    String cardSource;
                    String authNwId;
                    String authPaymentType;
                    String originalRefNumber;
                    String originalTrxAmount;
                    String originalAuthAmount;
                    String authToken;
                    String authCardType;
                    String originalResponseCode;
                    String originalLocalDateTime;
                    String originalSTAN;
                    String originalAuthID;

                    CCTransactionsPGWDTO ccTransactionsPGW = trxPayment.getCcTransactionsPGWDTO();

                    if (ccTransactionsPGW.getCaptureStatus().compareTo(String.valueOf(0)) == 0)
                        cardSource = "Manual Entry";
                    else
                        cardSource = "Magnetic Stripe Reader";
                    String acqRefData = ccTransactionsPGW.getAcqRefData();
                    String[] acqRefDataSplit = acqRefData.split("\\|");

                    // Same pipe layout as in removeSavedPayment: network id, transmission time and
                    // expiry are the last three fields.
                    authNwId = acqRefDataSplit[acqRefDataSplit.length - 3];
                    String originalTransmissionDate = acqRefDataSplit[acqRefDataSplit.length - 2];
                    String expDate = acqRefDataSplit[acqRefDataSplit.length - 1];
                    authPaymentType = ccTransactionsPGW.getCardType();
                    originalRefNumber = ccTransactionsPGW.getInvoiceNo();
                    originalTrxAmount = ccTransactionsPGW.getPurchase();
                    originalAuthAmount = ccTransactionsPGW.getAuthorize();
                    authToken = ccTransactionsPGW.getTokenID();
                    authCardType = ccTransactionsPGW.getUserTraceData();
                    originalResponseCode = ccTransactionsPGW.getdSIXReturnCode();
                    originalLocalDateTime = FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(ccTransactionsPGW.getTransactionDatetime()));
                    originalSTAN = ccTransactionsPGW.getProcessData();
                    originalAuthID = ccTransactionsPGW.getAuthCode();

                    PaymentCardDetails paymentCardDetails = new PaymentCardDetails(cardSource, expDate);
                    Date transactionDate = new Date();
                    String localDateTime = FirstDataPaymentGateway.getLocalDateTime(transactionDate);
                    PaymentParams transactionParams = new PaymentParams(paymentCardDetails,
                            FirstDataPaymentGateway.getInvoiceNumber(),
                            String.valueOf(trxPayment.getAmount()),
                            FirstDataPaymentGateway.getSTAN(),
                            transactionDate,
                            localDateTime ,
                            FirstDataPaymentGateway.getTransmissionDateTime(localDateTime));
                    transactionParams.setVoid(true);
                    transactionParams.setPaymentMode(selectedPaymentMode);
                    transactionParams.setAuthPaymentType(authPaymentType);
                    transactionParams.setOriginalRefNumber(originalRefNumber);
                    transactionParams.setOriginalTrxAmount(originalTrxAmount);
                    transactionParams.setOriginalAuthAmount(originalAuthAmount);
                    transactionParams.setAuthToken(authToken);
                    transactionParams.setOriginalResponseCode(originalResponseCode);
                    transactionParams.setAuthCardType(authCardType);
                    transactionParams.setOriginalLocalDateTime(originalLocalDateTime);
                    transactionParams.setOriginalSTAN(originalSTAN);
                    transactionParams.setOriginalAuthId(originalAuthID);
                    transactionParams.setOriginalAuthNetworkID(authNwId);
                    transactionParams.setOriginalTransmissionDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(originalTransmissionDate)));

                    if (authCardType.compareTo("Visa") == 0) {
                        transactionParams.setVisaCardInfo(acqRefDataSplit[0],
                                acqRefDataSplit[1],
                                acqRefDataSplit[2]);
                    }
                    else if (authCardType.compareTo("MasterCard") == 0) {
                        transactionParams.setMCCardInfo(acqRefDataSplit[0]);
                    }
                    else if (authCardType.compareTo("Amex") == 0) {
                        transactionParams.setAmexCardInfo(acqRefDataSplit[0],
                                acqRefDataSplit[1]);
                    }
                    else if (authCardType.compareTo("JCB") == 0 ||
                            authCardType.compareTo("Diners") == 0 ||
                            authCardType.compareTo("Discover") == 0) {
                        transactionParams.setDiscoverCardInfo(acqRefDataSplit[0],
                                acqRefDataSplit[1],
                                acqRefDataSplit[2],
                                acqRefDataSplit[3],
                                acqRefDataSplit[4],
                                acqRefDataSplit[5]);
                    }

                    creditCardGateway = getFDGateway();
                    performPayment(transactionParams);
                }

                // endregion

                else if (selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") == 0) {

                    // CardConnect reversals here also need canPaymentBeVoided to accept the
                    // original time.
                    if (!IngenicoISMP4PaymentGateway.canPaymentBeVoided(talreroFormatter.convertFromDBDateFormat(trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime())))
                        throw new Exception(getResources().getString(R.string.refundNotSupportedBy) + " CardConnect " + getResources().getString(R.string.gatewayInHandheld));

                    String tid = prefHandler.getSharedPreferenceValue(72);
                    CCTransactionsPGWDTO ccTransactionsPGW = trxPayment.getCcTransactionsPGWDTO();

                    String cardSource;
                    if (ccTransactionsPGW.getCaptureStatus().compareTo(String.valueOf(0)) == 0)
                        cardSource = "Manual Entry";
                    else
                        cardSource = "Magnetic Stripe Reader";

                    String acqRefData = ccTransactionsPGW.getAcqRefData();
                    String[] acqRefDataSplit = acqRefData.split("\\|");

                    int length = acqRefDataSplit.length;
                    String originalTransmissionDate = acqRefDataSplit[length - 2];
                    String expDate = acqRefDataSplit[length - 1];

                    PaymentCardDetails paymentCardDetails = new PaymentCardDetails(cardSource, expDate);
                    Date transactionDate = new Date();
                    String localDateTime = IngenicoISMP4PaymentGateway.getLocalDateTime(transactionDate);
                    PaymentParams transactionParams = new PaymentParams(selectedPaymentMode,
                            IngenicoISMP4PaymentGateway.getInvoiceNumber(),
                            paymentCardDetails,
                            String.valueOf(trxPayment.getAmount()),
                            transaction.getTrxId(),
                            transactionDate,
                            localDateTime,
                            IngenicoISMP4PaymentGateway.getTransmissionDateTime(localDateTime),
                            tid,
                            prefHandler.getSharedPreferenceValue(0));
                    transactionParams.setVoid(true);
                    transactionParams.setAuthPaymentType(ccTransactionsPGW.getCardType());
                    transactionParams.setOriginalRefNumber(trxPayment.getReference());
                    transactionParams.setOriginalTrxAmount(ccTransactionsPGW.getPurchase());
                    transactionParams.setOriginalAuthAmount(ccTransactionsPGW.getAuthorize());
                    transactionParams.setAuthToken(ccTransactionsPGW.getTokenID());
                    transactionParams.setOriginalLocalDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(ccTransactionsPGW.getTransactionDatetime())));
                    transactionParams.setOriginalAuthId(ccTransactionsPGW.getAuthCode());
                    transactionParams.setOriginalTransmissionDateTime(IngenicoISMP4PaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(originalTransmissionDate)));

                    creditCardGateway = getIngenicoISMP4Gateway();
                    performPayment(transactionParams);
                }

                // endregion

            }

            // endregion

            else {
                // Unstored payments are dropped locally; stored ones are cancelled and saved.
                if (trxPayment.getPaymentId() == -1){
                    transaction.removePayment(trxPayment);
                    refreshPaymentDetails();
                } else {
                    transaction.cancelPayment(trxPayment);
                    updatePayment();
                }
            }
        }
        catch (Exception ex) {
            TalreroAlertDialog removeAppliedPaymentFailedAlert = new TalreroAlertDialog(this,"Delete Payment - Failed","" + ex.getMessage());
            removeAppliedPaymentFailedAlert.show();
        }
    }

    //endregion

    //region Method to Auth

    private void handleAuth() {

        try {

            // Started by PaymentStatusUpdater message 9: with a card read and the network up, a
            // CardConnect mode sends the card details' total amount through performPayment; other
            // gateways do nothing here.
            PaymentModeDTO selectedPaymentMode = getPaymentMode();

            //region Check credit card details

            String ccNumber = ((EditText)findViewById(R.id.creditCardNumberLabelValue)).getText().toString();
            String ccExpDate = ((EditText)findViewById(R.id.creditCardExpDateLabelValue)).getText().toString();

            if (ccExpDate.compareTo("") == 0 || ccNumber.compareTo("") == 0) {
                throw new Exception(getResources().getString(R.string.creditCardDetailsEmptyMessage));
            }

            // endregion

            //region Check Network

            if (!Utilities.isNetworkAvailable(PaymentActivity.this))
                throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

            //endregion

            PaymentCardDetails paymentCardDetails = getPaymentCardDetails();

            String tid = prefHandler.getSharedPreferenceValue(72);

            Date transactionDate = new Date();
            if (selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") == 0) {

                String localDateTime = IngenicoISMP4PaymentGateway.getLocalDateTime(transactionDate);
                PaymentParams transactionParams = new PaymentParams(selectedPaymentMode,
                        IngenicoISMP4PaymentGateway.getInvoiceNumber(),
                        paymentCardDetails,
                        String.valueOf(paymentCardDetails.getTotalAmount()),
                        transaction.getTrxId(),
                        transactionDate,
                        localDateTime,
                        IngenicoISMP4PaymentGateway.getTransmissionDateTime(localDateTime),
                        tid,
                        prefHandler.getSharedPreferenceValue(0));

                creditCardGateway = getIngenicoISMP4Gateway();
                performPayment(transactionParams);

            }

        } catch (Exception ex) {
            TalreroAlertDialog applyPaymentFailedAlert = new TalreroAlertDialog(this,"Apply payment - Failed","" + ex.getMessage());
            applyPaymentFailedAlert.show();
        }
    }

    //endregion

    //region Method to handle display of add to order results

    private void handleAddToOrderDisplay(String addToOrderStatus) {
        try {
            // A non-OK status is thrown; the alert's OK then removes the last payment if it was
            // never stored.
            closeCurrentAlertOnScreen();
            if (addToOrderStatus.compareTo("OK") != 0) {
                throw new Exception(addToOrderStatus);
            }
            refreshPaymentInfo();
            refreshPaymentDetails();
            if (addToOrderStatus.compareTo("OK") != 0) {
                TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                if (lastAppliedPayment != null && lastAppliedPayment.getSelectedPaymentMode().isCreditCard() && lastAppliedPayment.getSelectedPaymentMode().isGatewayConfigured()) {
                    if (!lastAppliedPayment.isPaymentSaved()){
                        removeSavedPayment(lastAppliedPayment);
                    }
                }
            }
            else {
                // On success the form is cleared and, while the transaction is open or pending,
                // the settlement question follows.
                clearPaymentForm();
                if ((transaction.isOpen() || transaction.isPending()) && addToOrderStatus.compareTo("OK") == 0){
                    showSettleDialogBox();
                }
            }
        }
        catch (Exception ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this,
                    getResources().getString(R.string.updateTrxDataFail),
                    "" + ex.getMessage());
            transactionDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                    if (lastAppliedPayment != null && !lastAppliedPayment.isPaymentSaved()) {
                       removeAppliedPaymentFromTransaction(lastAppliedPayment);
                    }
                }
            });

            transactionDBox.setCancelable(false);
            transactionDBox.show();
        }

    }

    //endregion

    private void setCustomerIdToTranscationParams(TransactionParams transactionParams) {

        try {
            // Empty leaves the id as constructed; a non-numeric value sets -1.
            String customerIdinString = prefHandler.getSharedPreferenceValue(126);
            if (!customerIdinString.equals("")) {
                int customerIdInInt = Integer.parseInt(customerIdinString);
                transactionParams.setCustomerId(customerIdInInt);
            }

        }
        catch (Exception ex) {
            transactionParams.setCustomerId(-1);
        }
    }

    //region Method to handle create order display results

    private void handleCreateOrderDisplay(String createOrderStatus, ArrayList<TrxPayment> applyPayments) {
        // Handles the create order result. On success with the transaction still open, the payment
        // list captured by CreateOrderDetailsTask is set back and added to the new order.
        closeCurrentAlertOnScreen();
        try{
            if (createOrderStatus.compareTo("OK") != 0) {
                throw new Exception(createOrderStatus);
            }
            refreshPaymentInfo();
            refreshPaymentDetails();

            if (createOrderStatus.compareTo("OK") != 0) {

                TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                if (lastAppliedPayment != null && lastAppliedPayment.getSelectedPaymentMode().isCreditCard() && lastAppliedPayment.getSelectedPaymentMode().isGatewayConfigured()) {
                    if (!lastAppliedPayment.isPaymentSaved()){
                        removeSavedPayment(lastAppliedPayment);
                    }
                }
            }
            else {
                if (transaction.isOpen()){
                    // region Add To Order

                    String loginId = prefHandler.getSharedPreferenceValue(0);
                    String macId = devEnvironment.getMacId();
                    // Same parameters as in updatePayment's order path, without the customer id.
                    TransactionParams transactionParams = new TransactionParams(macId, loginId, true, "","","","",-1,"",-1,"","","",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

                    transaction.setTrxPayments(applyPayments);
                    AddToOrderDetailsTask addToOrderDetailsTask = new AddToOrderDetailsTask();
                    addToOrderDetailsTask.execute(prefHandler.getSharedPreferenceValue(5), transactionParams);

                    // endregion
                }
            }
        } catch (Exception ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this,
                    getResources().getString(R.string.updateTrxDataFail),
                    "" + ex.getMessage());
            transactionDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                    if (lastAppliedPayment != null && !lastAppliedPayment.isPaymentSaved()) {
                        removeAppliedPaymentFromTransaction(lastAppliedPayment);
                    }
                }
            });
            transactionDBox.show();
        }
    }

    //endregion

    //region Method to handle status change display

    private void handleStatusChangeDisplay(String statusChangeStatus) {
        // Handles the status change requested by the settlement dialog's No. On "OK" the form is
        // cleared, a pending transaction shows the order created dialog, and the customer
        // preferences are cleared.
        try {
            closeCurrentAlertOnScreen();
            if (statusChangeStatus.compareTo("OK") != 0) {
                throw new Exception("Transaction status not changed to PENDING " + statusChangeStatus);
            }
            refreshPaymentInfo();
            refreshPaymentDetails();
            if (transaction.isPending() || statusChangeStatus.compareTo("OK") == 0) {
                clearPaymentForm();

                if (transaction.isPending() && statusChangeStatus.compareTo("OK") == 0){
                    moveToCardScreen();
                }
                clearRegisterdCustomerNameFromSharedPreference();
            } else {
                TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                if (lastAppliedPayment != null && lastAppliedPayment.getSelectedPaymentMode().isCreditCard() && lastAppliedPayment.getSelectedPaymentMode().isGatewayConfigured()) {
                    if (!lastAppliedPayment.isPaymentSaved()){
                        removeSavedPayment(lastAppliedPayment);
                    }
                }
            }
        } catch (Exception ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this,
                    getResources().getString(R.string.updateTrxDataFail),
                    "" + ex.getMessage());
            transactionDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                    if (lastAppliedPayment != null && !lastAppliedPayment.isPaymentSaved()) {
                        removeAppliedPaymentFromTransaction(lastAppliedPayment);
                    }
                }
            });
            transactionDBox.show();
        }
    }
    //endregion

    //region Method to print merchant and customer payment receipts

    private void showCustomerAndMerchantConfirmation(TrxPayment trxPayment) {

        // Chooses a printer address, builds receipts for gateway credit card payments and prints
        // them one at a time; when nothing is to print, updatePayment runs directly.
        String printerMacId;

        try {
            LinkedHashMap<String, String> receipts = new LinkedHashMap<>();

            String siteDetails, siteAddress, userName, terminalId, merchantId;
            String bluetoothPrinterMacAddress;
        /* devices in the Adyen lookup list use a placeholder printer address,
           others use the configured bluetooth printer
         */
            try {

                String manufactureNameLookUp = prefHandler.getSharedPreferenceValue(229);
                // Preference key 229 holds a JSON array of manufacturer names; when it lists this
                // device's manufacturer a fixed address is used.
                Type adyenListType = new TypeToken<ArrayList<String>>() {
                }.getType();
                ArrayList<String> adyenListArray = new Gson().fromJson(manufactureNameLookUp, adyenListType);
                String manufactureName = android.os.Build.MANUFACTURER;
                if (adyenListArray.contains(Build.MANUFACTURER)) {
                    printerMacId = "AA:BB:CC:DD:EE:FF";
                } else {
                    // An empty address under key 60 throws into the fallback, as do errors parsing
                    // the list.
                    printerMacId = prefHandler.getSharedPreferenceValue(60);
                    if ("".equals(printerMacId))
                        throw new Exception();
                }
            } catch (Exception ex) {
                // Fallback: key 218 equal to "Adyen" in any case selects the fixed address,
                // otherwise key 60 is used even when empty, and PrintAsyncTask then refuses the
                // empty address.
                bluetoothPrinterMacAddress = prefHandler.getSharedPreferenceValue(218);
                if ("Adyen".equalsIgnoreCase(bluetoothPrinterMacAddress)) {
                    printerMacId = "AA:BB:CC:DD:EE:FF";
                } else {
                    printerMacId = prefHandler.getSharedPreferenceValue(60);
                }
            }

            siteDetails = prefHandler.getSharedPreferenceValue(80);
            siteAddress = prefHandler.getSharedPreferenceValue(81);
            userName = prefHandler.getSharedPreferenceValue(67);
            terminalId = prefHandler.getSharedPreferenceValue(68);
            // The merchant id comes from key 230 for AdyenPayment, otherwise from key 201.
            if (getPaymentMode().getPaymentGateway().compareTo("AdyenPayment") == 0) {
                merchantId = prefHandler.getSharedPreferenceValue(230);
            } else {
                merchantId = prefHandler.getSharedPreferenceValue(201);
            }

            // Receipts print only for credit card modes with a configured gateway.
            boolean printReceipt = false;
            if (trxPayment.getSelectedPaymentMode().isCash())
                printReceipt = false;
            else if (trxPayment.getSelectedPaymentMode().isDebitCard())
                printReceipt = false;
            else if (trxPayment.getSelectedPaymentMode().isCreditCard() && trxPayment.getSelectedPaymentMode().isGatewayConfigured())
                printReceipt = true;
            else if (trxPayment.getSelectedPaymentMode().isCreditCard())
                printReceipt = false;

            if (printReceipt) {
                // Merchant receipts are added first, so the LinkedHashMap prints them before
                // customer receipts.
                if (devEnvironment.getMerchantReceiptPrintStatus().compareTo("Y") == 0) {
                    String receiptType = "MerchantReceipt";
                    receipts.putAll(transaction.getPaymentReceipts(PaymentActivity.this,
                            siteDetails,
                            siteAddress,
                            userName,
                            terminalId,
                            merchantId,
                            receiptType, trxPayment));
                }

                if (devEnvironment.getCustomerReceiptPrintStatus().compareTo("Y") == 0) {
                    String receiptType = "CustomerReceipt";
                    receipts.putAll(transaction.getPaymentReceipts(PaymentActivity.this,
                            siteDetails,
                            siteAddress,
                            userName,
                            terminalId,
                            merchantId,
                            receiptType, trxPayment));
                }


                if (receipts.size() > 0) {
                    PrintAsyncTask printAsyncTask = new PrintAsyncTask();
                    printAsyncTask.execute(printerMacId, receipts);
                } else {
                    callUpdatePayment();
                }

            } else {
                callUpdatePayment();
            }
        } catch (PreferencesHandler.SavePreferencesException se) {
            new TalreroAlertDialog(this, getResources().getString(R.string.preferenceException), se.getMessage()).show();
        } catch (Exception ex) {
            new TalreroAlertDialog(this, getResources().getString(R.string.printFail), ex.getMessage()).show();
        }
    }
    //endregion

    private void handlePrintPendingReceipts(String printerMacId, LinkedHashMap<String, Object> primaryReceiptDetails) {
        // Continues the print chain: while receipts remain, the next one prints on a new
        // PrintAsyncTask; once the map is empty the payment is saved. Both branches start the same
        // task.
        if (primaryReceiptDetails.size() > 0) {
            String paymentId = (String) primaryReceiptDetails.keySet().toArray()[0];
            if (paymentId.startsWith("MerchantReceipt")) {
                PrintAsyncTask printAsyncTask = new PrintAsyncTask();
                printAsyncTask.execute(printerMacId, primaryReceiptDetails);
            } else {
                PrintAsyncTask printAsyncTask = new PrintAsyncTask();
                printAsyncTask.execute(printerMacId, primaryReceiptDetails);
            }
        } else {
            callUpdatePayment();
        }
    }




    /** This method will handle the exceptions based on the respective print options.
     *
     * @param exception   pass the respective exception derived from the called activity.
     */
    public void handlePrintException(String exception, String errorCaption) {

        if(exception.equals("ConnectionException")) {
            // Each failure type shows a printer error whose OK still saves the payment, so a print
            // problem doesn't block the save.
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption),
                    getResources().getString(R.string.unableToPrintCheckDeviceMsg));
            alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    callUpdatePayment();
                }
            });
            alertDialog.show();
        }

        if(exception.equals("PrintException")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption),
                    errorCaption);
            alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    callUpdatePayment();
                }
            });
            alertDialog.show();
        }

        if(exception.equals("Exception")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption),
                    getResources().getString(R.string.exceptionTitle)+errorCaption);
            alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    callUpdatePayment();
                }
            });
            alertDialog.show();
        }
    }


    private void moveToCardScreen(){

        String title = getResources().getString(R.string.orderCreatedSucessMessage);
        // Confirms the saved transaction by its id and, on OK, opens the CardActivity named by
        // explicit package and class; this screen isn't finished.
        String message = getResources().getString(R.string.transactionSavedSuceessMessage) +
                transaction.getTrxId() + ".";
        TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this, title, message);
        orderCreatedAlertDBox.setCancelable(false);
        orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent();
                i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.CardActivity");
                startActivity(i);
            }
        });
        orderCreatedAlertDBox.show();
    }

    private void showSettleDialogBox(){

        TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this, getString(R.string.settlementDialogCaption),
                getResources().getString(R.string.transactionSettleMessage));
        orderCreatedAlertDBox.setCancelable(false);
        // Yes settles through the current gateway: IngenicoISMP4PaymentGateway runs inquire and
        // capture, AdyenPaymentGateway runs settlement, and other gateways do nothing.
        orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(creditCardGateway instanceof IngenicoISMP4PaymentGateway){
                    PerformInquireAndCaptureTask inquireAndCaptureTask = new PerformInquireAndCaptureTask();
                    inquireAndCaptureTask.execute(getAuthorizationTrxPayments());
                }
                else if(creditCardGateway instanceof AdyenPaymentGateway){
                    PerformAdyenCcSettlement performAdyenCcSettlement = new PerformAdyenCcSettlement();
                    performAdyenCcSettlement.execute(getAuthorizationTrxPayments());
                }
            }
        });
        orderCreatedAlertDBox.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // No changes the status of an open transaction; otherwise the card screen opens.
                if(transaction.isOpen()){
                    ChangeTrxStatusTask changeTrxStatusTask = new ChangeTrxStatusTask();
                    changeTrxStatusTask.execute(devEnvironment.getMacId());
                }
                else {
                    moveToCardScreen();
                }
            }
        });
        orderCreatedAlertDBox.show();
    }


    /**
     * Callback from the tip dialog, which the settlement tasks use to wake their waiting
     * background thread.
     */
    public interface OnTipEnteredListener {
        void onTipEntered(double tipAmount);
    }

    /**
     * Shows card number, amount and a tip field; Complete checks the tip against the limit before
     * reporting it through the listener.
     */
    private void showTrxFinalizeBox(String cardNumber, double trxAmount, final Transaction transaction, final OnTipEnteredListener listener) {

        LinearLayout.LayoutParams qtyViewParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout alertMainLayout = new LinearLayout(this);
        alertMainLayout.setOrientation(LinearLayout.VERTICAL);

        //Creating Horizontal Layout for Card Number
        LinearLayout rowLayout = new LinearLayout(this);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowParams);

        //Creating the label for creditCardNumber
        Button labelCardNumber = new Button(this);
        labelCardNumber.setText(getResources().getString(R.string.cardNumberTitle));
        labelCardNumber.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelCardNumber.setId(R.id.labelPayableAmount);
        labelCardNumber.setGravity(Gravity.LEFT);
        labelCardNumber.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        if (labelCardNumber.getParent() != null) {
            ((ViewGroup) labelCardNumber.getParent()).removeView(labelCardNumber);
        }

        rowLayout.addView(labelCardNumber);

        //Card Number value displayed
        EditText cardNumberField = new EditText(this);
        // The first five characters of the card number are dropped: a 16-character value shows its
        // last 11.
        cardNumberField.setText(cardNumber.substring(5));
        cardNumberField.setClickable(false);
        cardNumberField.setFocusable(false);
        cardNumberField.setFocusableInTouchMode(false);
        cardNumberField.setGravity(Gravity.CENTER);
        cardNumberField.setInputType(InputType.TYPE_NULL);

        if (cardNumberField.getParent() != null) {
            ((ViewGroup) cardNumberField.getParent()).removeView(cardNumberField);
        }
        cardNumberField.setLayoutParams(qtyViewParams);          //Linking layout to EditText

        rowLayout.addView(cardNumberField);
        alertMainLayout.addView(rowLayout);

        //Creating Horizontal Layout for Transaction Amount
        LinearLayout rowLayout1 = new LinearLayout(this);
        rowLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //Creating the label for transaction amount
        Button labelTransaction = new Button(this);
        labelTransaction.setText(getResources().getString(R.string.transactionTitle));
        labelTransaction.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelTransaction.setId(R.id.labelTenderAmount);
        labelTransaction.setGravity(Gravity.LEFT);
        labelTransaction.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));

        if (labelTransaction.getParent() != null) {
            ((ViewGroup) labelTransaction.getParent()).removeView(labelTransaction);
        }

        rowLayout1.addView(labelTransaction);


        //Transaction Field
        EditText transactionField = new EditText(this);
        // The amount is shown read-only with Double.toString, e.g. 40.0.
        transactionField.setText(Double.toString(trxAmount));
        transactionField.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(7)
        });
        transactionField.setInputType(InputType.TYPE_CLASS_NUMBER);
        transactionField.setKeyListener(DigitsKeyListener.getInstance(amountEntryKeypadString));
        transactionField.setGravity(Gravity.CENTER);
        transactionField.setClickable(false);
        transactionField.setFocusable(false);
        transactionField.setFocusableInTouchMode(false);

        if (transactionField.getParent() != null) {
            ((ViewGroup) transactionField.getParent()).removeView(transactionField);
        }
        transactionField.setLayoutParams(qtyViewParams);                  //Linking layout to EditText
        rowLayout1.addView(transactionField);
        alertMainLayout.addView(rowLayout1);

        LinearLayout rowLayout2 = new LinearLayout(this);
        rowLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button labelEnterTip = new Button(this);
        labelEnterTip.setText(getResources().getString(R.string.enterTipTitle));
        labelEnterTip.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelEnterTip.setId(R.id.labelChangeAmount);
        labelEnterTip.setGravity(Gravity.LEFT);
        labelEnterTip.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));

        if (labelEnterTip.getParent() != null) {
            ((ViewGroup) labelEnterTip.getParent()).removeView(labelEnterTip);
        }

        rowLayout2.addView(labelEnterTip);

        final EditText enterTipField = new EditText(this);
        enterTipField.setGravity(Gravity.CENTER);
        enterTipField.setText("0.0");
        enterTipField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (enterTipField.getParent() != null) {
            ((ViewGroup) enterTipField.getParent()).removeView(enterTipField);
        }
        enterTipField.setLayoutParams(qtyViewParams);
        rowLayout2.addView(enterTipField);

        alertMainLayout.addView(rowLayout2);

        AlertDialog.Builder finalizeTrxAlert = new AlertDialog.Builder(this);
        finalizeTrxAlert.setCancelable(false);
        finalizeTrxAlert.setTitle(getResources().getString(R.string.enterTenderedAmtCaption));
        finalizeTrxAlert.setView(alertMainLayout);                                             //Adding card number, amount and tip rows to dialog

        // The positive button gets its listener in onShow, replacing the default one that would
        // close the dialog, so an over-limit tip keeps it open.
        finalizeTrxAlert.setPositiveButton("Complete", null);
        final AlertDialog dialog = finalizeTrxAlert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        double tip = 0;
                        try {
                            double overAllTrxTipAmount = getOverallTrxTip(transaction.getTrxPayments());
                            // Preference key 227 is read as a percentage of the total; empty means
                            // 0, which turns the check off.
                            String maxTipPercentageString = prefHandler.getSharedPreferenceValue(227);
                            double maxTipPercentage = maxTipPercentageString.isEmpty() ? 0 : Double.parseDouble(maxTipPercentageString);
                            double maxTrxTip = (Double.parseDouble(transaction.getTotalAmount())* maxTipPercentage)/100;
                            if (!enterTipField.getText().toString().isEmpty()) {
                                tip = Double.parseDouble(enterTipField.getText().toString());
                            }
                            // Example: a total of 200 and 15 percent give a limit of 30; earlier
                            // tips of 20 plus 15 entered make 35, so the limit dialog shows 30 and
                            // this dialog stays open.
                            if ((maxTipPercentage > 0) && ((tip + overAllTrxTipAmount) > maxTrxTip)) {
                                showMaxTipDailogBox(maxTrxTip, (tip + overAllTrxTipAmount) - maxTrxTip);
                            } else {
                                listener.onTipEntered(tip);
                                dialog.dismiss();
                            }
                        } catch (PreferencesHandler.SavePreferencesException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            // A non-numeric tip shows an invalid amount alert and keeps the dialog
                            // open.
                            new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), "" + e.getMessage()).show();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private void showMaxTipDailogBox(double maxTipPercentage, double balanceTip) {

        // The first argument, the computed maximum tip amount, is shown after "Tip Amount Limit:".
        TalreroAlertDialog maxTipDBox = new TalreroAlertDialog(this, getResources().getString(R.string.tipLimitValidation),
                "Tip Amount Limit: " +  maxTipPercentage + "\nTip amount is higher than the tip limit for this transaction. \nPlease enter a lower tip amount.");
        maxTipDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        maxTipDBox.setCancelable(false);
        maxTipDBox.show();
    }

    /**
     * Sums the positive tips of all payments and skips negative ones written by a reversal: tips
     * "5.0", "-5.0" and "3.0" give 8.0.
     */
    private double getOverallTrxTip(List<TrxPayment> trxPayments) {

        double totalTipAmount = 0;
        for (int i = 0; i < trxPayments.size(); i++) {
            TrxPayment trxPayment = trxPayments.get(i);
            double tipAmount = Double.parseDouble(trxPayment.getTipAmount());
            if (tipAmount > 0) {
                totalTipAmount = totalTipAmount + tipAmount;
            }
        }
        return totalTipAmount;
    }

    /**
     * True when at least one live authorization remains: tran code Authorization, no parent, and a
     * payment id that no VOID or REFUND with parent id above 1 points to. Authorization 12 with a
     * VOID pointing to 12 leaves none and gives false.
     */
    private boolean getIsAmountPaidThroughAuth(List<TrxPayment> trxPaymentList){
        List<TrxPayment> authTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId= new ArrayList<>();
        for(int i=0; i< trxPaymentList.size(); i++){
            TrxPayment trxPayment = trxPaymentList.get(i);
            if(trxPayment.getCcTransactionsPGWDTO() != null) {

                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("VOID") && trxPayment.getParentPaymentId() > 1) {
                    voidParentPaymentId.add(trxPayment.getParentPaymentId());
                }
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") && trxPayment.getParentPaymentId() == -1) {
                    authTrxPayments.add(trxPayment);
                }
                if(trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("REFUND")){
                    if(trxPayment.getParentPaymentId() > 1){
                        voidParentPaymentId.add(trxPayment.getParentPaymentId());
                    }
                }
            }
        }
        for(int i=0; i< authTrxPayments.size(); i++){
            for(int j=0; j< voidParentPaymentId.size(); j++){
                if(voidParentPaymentId.get(j).equals(authTrxPayments.get(i).getPaymentId())){
                    // Stepping i back after a removal rechecks the entry that moved into its slot.
                    authTrxPayments.remove(i);
                    i--;
                    break;
                }
            }
        }
        if(authTrxPayments.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same rule as getIsAmountPaidThroughAuth, returning the live authorizations in list order.
     */
    private  List<TrxPayment> getAuthorizationTrxPayments(){
        List<TrxPayment> authTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId= new ArrayList<>();

        List<TrxPayment> trxPaymentList = transaction.getTrxPayments();
        for(int i=0; i< trxPaymentList.size(); i++){
            TrxPayment trxPayment = trxPaymentList.get(i);
            if(trxPayment.getCcTransactionsPGWDTO() != null) {

                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("VOID") && trxPayment.getParentPaymentId() > 1) {
                    voidParentPaymentId.add(trxPayment.getParentPaymentId());
                }
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") && trxPayment.getParentPaymentId() == -1) {
                    authTrxPayments.add(trxPayment);
                }
                if(trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("REFUND")){
                    if(trxPayment.getParentPaymentId() > 1){
                        voidParentPaymentId.add(trxPayment.getParentPaymentId());
                    }
                }
            }
        }
        for(int i=0; i< authTrxPayments.size(); i++){
            for(int j=0; j< voidParentPaymentId.size(); j++){
                if(voidParentPaymentId.get(j).equals(authTrxPayments.get(i).getPaymentId())){
                    authTrxPayments.remove(i);
                    i--;
                    break;
                }
            }
        }
        return authTrxPayments;
    }

    /**
     * Returns the last TATokenRequest without a parent whose id no VOID or REFUND points to, or
     * null when there is none. The VOID and TATokenRequest checks here are case-sensitive, unlike
     * the helpers above.
     */
    private TrxPayment getLatestPreAuthTrxPayment(){
        TrxPayment payment = null;
        List<TrxPayment> preAuthTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId= new ArrayList<>();

        List<TrxPayment> trxPaymentList = transaction.getTrxPayments();

        if( trxPaymentList != null && trxPaymentList.size() != 0) {
            for (int i = 0; i < trxPaymentList.size(); i++) {
                TrxPayment trxPayment = trxPaymentList.get(i);
                if (trxPayment.getCcTransactionsPGWDTO() != null) {

                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equals("VOID") && trxPayment.getParentPaymentId() > 1) {
                        voidParentPaymentId.add(trxPayment.getParentPaymentId());
                    }
                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equals("TATokenRequest") && trxPayment.getParentPaymentId() == -1) {
                        preAuthTrxPayments.add(trxPayment);
                    }
                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("REFUND")) {
                        if (trxPayment.getParentPaymentId() > 1) {
                            voidParentPaymentId.add(trxPayment.getParentPaymentId());
                        }
                    }
                }
            }
            for (int i = 0; i < preAuthTrxPayments.size(); i++) {
                for (int j = 0; j < voidParentPaymentId.size(); j++) {
                    if (voidParentPaymentId.get(j).equals(preAuthTrxPayments.get(i).getPaymentId())) {
                        preAuthTrxPayments.remove(i);
                        i--;
                        break;
                    }
                }
            }

            if (preAuthTrxPayments.size() > 0) {
                payment = preAuthTrxPayments.get(preAuthTrxPayments.size() - 1);
            }
        }

        return payment;
    }

    private boolean getIsSettlementPending(TrxPayment trxPayment) throws PreferencesHandler.SavePreferencesException{
        boolean pending = false;
        // A payment can be pending only when key 226 is "Y" and it has a card record with response
        // id other than -1. A top-level Authorization (parent response id -1 or lower) is pending;
        // a TATokenRequest is pending when an Authorization points to its response id.
        if(prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y") && trxPayment.getcCResponseId()!= -1
                && trxPayment.getCcTransactionsPGWDTO() != null) {

            if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") && trxPayment.getCcTransactionsPGWDTO().getParentResponseId() <= -1) {
                pending = true;
            }
            if(trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest")){
                List<TrxPayment> preAuthChildTrx = new ArrayList<>();
                List<TrxPayment> allTrxPayments = transaction.getTrxPayments();
                for(TrxPayment payment: allTrxPayments){
                    if(payment.getCcTransactionsPGWDTO() != null) {
                        if (trxPayment.getCcTransactionsPGWDTO().getResponseID() == payment.getCcTransactionsPGWDTO().getParentResponseId() && payment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization")) {
                            preAuthChildTrx.add(payment);
                        }
                    }
                }
               if(preAuthChildTrx.size() > 0){
                   pending = true;
               }
               else{
                   pending = false;
               }
            }
        }
       return pending;
    }

    /**
     * Records a captured tip: the payment gets the tip and a new Capture card record whose
     * authorized amount includes it, so 40.0 plus 6.0 gives "46.0", and the transaction sends it
     * through a new Server.
     */
    private void callUpdateTipAmountSoapApi(TrxPayment trxPayment, double tipAmount) throws Exception {
        double authorizeAmount = Double.parseDouble(trxPayment.getCcTransactionsPGWDTO().getAuthorizedAmount());

        if (!Utilities.isNetworkAvailable(this)) {
            throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
        }

        trxPayment.setTipAmount(Double.toString(tipAmount));

        CCTransactionsPGWDTO captureCCTrxPGWDTO = new CCTransactionsPGWDTO(trxPayment.getCcTransactionsPGWDTO().getRefNo(), trxPayment.getCcTransactionsPGWDTO().getCardType(), trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(),
                trxPayment.getCcTransactionsPGWDTO().getPurchase(), Double.toString(authorizeAmount + tipAmount), trxPayment.getCcTransactionsPGWDTO().getTokenID(), trxPayment.getCcTransactionsPGWDTO().getUserTraceData(), new Date(),
                trxPayment.getCcTransactionsPGWDTO().getAuthCode(), trxPayment.getCcTransactionsPGWDTO().getTextResponse(), trxPayment.getCcTransactionsPGWDTO().getAcqRefData(),
                trxPayment.getCcTransactionsPGWDTO().getCaptureStatus(), "Capture", trxPayment.getCreditCardNumber(), "", Double.toString(tipAmount));
        trxPayment.setCcTransactionsPGWDTO(captureCCTrxPGWDTO);
        Server server = new Server(this, 60000, 0);
        transaction.updateTipAmount(server, devEnvironment.getMacId(), trxPayment);

    }

    /**
     * Records a CREDIT CARD PAYMENT request on the server for a payment and returns the SOAP
     * response, whose RequestID the settlement uses; a response with no properties is an error. It
     * makes a network call, so it runs from the tasks' background threads.
     */
    private SoapObject createCCRequestPGW(TrxPayment trxPayment) throws Exception {
        Date transactionDate = new Date();
        prefHandler.getSharedPreferenceValue(72);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CCRequestPGWDTO cCRequestPGWDTO = new CCRequestPGWDTO(trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(), simpleDateFormat.format(transactionDate),
                Double.toString(trxPayment.getAmount()), "CREDIT CARD PAYMENT", trxPayment.getReference());

        // The mapping pairs the CCRequestPGWDTO type name with an empty instance for the call
        // handler.
        LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
        mapping.put("CCRequestPGWDTO", new CCRequestPGWDTO());

        LinkedHashMap<String, Object> updateRequestPGWParams = new LinkedHashMap<String, Object>();
        updateRequestPGWParams.put("cCRequestPGWDTO", cCRequestPGWDTO);
        updateRequestPGWParams.put("macAddress", devEnvironment.getMacId());

        SoapObject responseFromWS = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(this), "UpdateCCRequestPGW", "http://vendor.example/UpdateCCRequestPGW", updateRequestPGWParams, mapping);

        int responseCount = responseFromWS.getPropertyCount();
        if (responseCount == 0){
            throw new Exception(getResources().getString(R.string.noResponseWeb));
        }

        return responseFromWS;
    }

    /**
     * True when some TATokenRequest matches a payment with the same response id, no parent, and no
     * payment naming it as parent. A pre-auth with payment id 10 counts until a payment with
     * parent id 10 is added.
     */
    private boolean isPreAuthCompleted(List<TrxPayment> trxPayments) {
        List<CCTransactionsPGWDTO> filteredList = new ArrayList<>();

        for (int i = 0; i < trxPayments.size(); i++) {
            TrxPayment trxPaymentAuthRef = trxPayments.get(i);
            CCTransactionsPGWDTO ccTransactionsPGWDTOTATokenRequest = trxPaymentAuthRef.getCcTransactionsPGWDTO();

            if ((ccTransactionsPGWDTOTATokenRequest != null) &&
                    ("TATokenRequest".equals(ccTransactionsPGWDTOTATokenRequest.getTranCode()))) {

                int targetResponseId = ccTransactionsPGWDTOTATokenRequest.getResponseID();
                boolean exists = false;

                for (int j = 0; j < trxPayments.size(); j++) {
                    TrxPayment candidate = trxPayments.get(j);

                    if ((candidate.getCcTransactionsPGWDTO() != null) &&
                            (candidate.getCcTransactionsPGWDTO().getResponseID() == targetResponseId) &&
                            (candidate.getParentPaymentId() == -1)) {

                        boolean hasChild = false;

                        // Scans all payments for one whose parent id is the candidate's payment
                        // id.
                        for (int k = 0; k < trxPayments.size(); k++) {
                            TrxPayment possibleChild = trxPayments.get(k);
                            if (possibleChild.getParentPaymentId() == candidate.getPaymentId()) {
                                hasChild = true;
                                break;
                            }
                        }

                        if (!hasChild) {
                            exists = true;
                            break;
                        }
                    }
                }

                if (exists) {
                    filteredList.add(ccTransactionsPGWDTOTATokenRequest);
                }
            }
        }

        if (filteredList.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * Wraps updatePayment for callbacks that can't throw; a preference error becomes an alert.
     */
    private void callUpdatePayment() {
        try {
            updatePayment();
        } catch (PreferencesHandler.SavePreferencesException recieptException) {
            TalreroAlertDialog alertbox = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.preferenceException), "" + recieptException.getMessage());

            alertbox.show();
        }
    }

    /**
     * Turns a UTC time with milliseconds and a Z suffix into whole seconds since the epoch as
     * text; 100.5 seconds after the epoch gives "100". Null or empty input is returned unchanged,
     * and a bad format throws a RuntimeException that PaymentStatusUpdater case 5 catches.
     */
    private String getAdyenProcessData(String dateTime) {
        Log.e("ProcessData", "getProcessData method start");
        System.out.println("getProcessData method start");
        if (dateTime != null && !dateTime.equalsIgnoreCase("") && !dateTime.isEmpty()) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                java.util.Date inputDate = sdf.parse(dateTime);
                // Integer division drops the milliseconds.
                long secondsSinceEpoch = inputDate.getTime() / 1000;
                dateTime = Long.toString(secondsSinceEpoch);
            } catch (ParseException ex) {
                Log.e("ProcessData", "Date parsing error: ", ex);
                throw new RuntimeException("Invalid date format: " + dateTime);
            } catch (Exception ex) {
                Log.e("ProcessData", "Error in getProcessData method", ex);
                throw new RuntimeException("Error in get Process method: " + ex.getMessage());
            }

            System.out.println("getProcessData method end");
            return dateTime;

        } else {
            return dateTime;
        }
    }

    /**
     * Starts the Adyen tap reader off the main thread; a failure dismisses the tracked alert and
     * shows the reader's message.
     */
    public class AdyenNFCCardTask extends AsyncTask<String, String, Boolean> {

        private String exceptionMessage;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                cardReader.startCardSearch();
                return true;
            } catch (Exception e) {
                exceptionMessage = e.getMessage();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (!printStatus) {
                if (currentAlertDBoxOnScreen != null && currentAlertDBoxOnScreen.isShowing()) {
                    currentAlertDBoxOnScreen.dismiss();
                }
                TalreroAlertDialog screenLoadFailedAlert =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.screenLoadFailedCaption),
                                "" + exceptionMessage);
                screenLoadFailedAlert.show();
            }

        }
    }

    public class ReadAdyenBarcodeAsyncTask extends AsyncTask<String, String, Boolean> {

        private String exceptionMessage;
        /**
         * Own progress dialog, separate from the activity field of the same name.
         */
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The progress dialog covers the scanner start; a failure dismisses the tracked alert
            // and shows the message.
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, "Fetching data...");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                barcodeReader.startBarcodeReader();
                return true;
            } catch (Exception e) {
                exceptionMessage = e.getMessage();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!printStatus) {
                if (currentAlertDBoxOnScreen != null && currentAlertDBoxOnScreen.isShowing()) {
                    currentAlertDBoxOnScreen.dismiss();
                }
                TalreroAlertDialog screenLoadFailedAlert =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.screenLoadFailedCaption),
                                "" + exceptionMessage);
                screenLoadFailedAlert.show();
            }
        }
    }

    /**
     * Settles AdyenPayment authorizations one at a time. For each payment pending settlement it
     * records a request, asks for a tip on the UI thread and waits, then records the capture,
     * settling through the gateway first when there is a tip; the first error stops the loop.
     */
    private class PerformAdyenCcSettlement extends AsyncTask<Object, String, String> {
        SoapObject CcRequestResponse;
        JSONObject settlementResponse;
        private TalreroProgressDialog progressDialog;
        String STATUS_OK = "OK";
        /**
         * Stays "OK" unless an exception replaces it with its message.
         */
        String serverResponse = STATUS_OK;
        /**
         * Written by the tip dialog's listener on the UI thread just before it wakes the waiting
         * background thread.
         */
        double tipAmount = 0;
        List<TrxPayment> authorisedTrxPaymentsList;
        TrxPayment trxForDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(PaymentActivity.this,
                    getResources().getString(R.string.capturingPaymentCaption));
            progressDialog.show();

            try {
                // If the gateway can't be built, the alert shows and the task still runs with
                // whatever gateway the field held before.
                creditCardGateway = getAdyenGateway();
            } catch (Exception e) {
                TalreroAlertDialog settleDialog =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
                settleDialog.show();
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            try {
                authorisedTrxPaymentsList = (List<TrxPayment>) params[0];
                List<TrxPayment> allTrxPaymentList = transaction.getTrxPayments();
                double amount = 0.0;
                for (TrxPayment currTrxPayment : allTrxPaymentList) {
                    // Payments not pending settlement are skipped.
                    if (getIsSettlementPending(currTrxPayment)) {
                        TrxPayment preAuthTrx;
                        if (String.valueOf(currTrxPayment.getCcTransactionsPGWDTO().getParentResponseId()) != null &&
                                currTrxPayment.getCcTransactionsPGWDTO().getParentResponseId() > -1) {
                            preAuthTrx = getLatestPreAuthTrxPayment();
                        } else {
                            preAuthTrx = currTrxPayment;
                        }

                        // Pre-auths and entries unlike the pre-auth are settled together: the
                        // amounts of the pre-auth's Authorization children are summed into a
                        // summary payment t1 carrying the current card record.
                        if (currTrxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest") ||
                                currTrxPayment.getCcTransactionsPGWDTO().getResponseID() != preAuthTrx.getCcTransactionsPGWDTO().getResponseID()) {
                            List<TrxPayment> latestChildTrx = new ArrayList<>();
                            List<TrxPayment> allTrxPayments = transaction.getTrxPayments();
                            TrxPayment t1 = new TrxPayment();
                            for (TrxPayment childTrxPayment : allTrxPayments) {
                                if ((childTrxPayment.getCcTransactionsPGWDTO() != null && childTrxPayment.getCcTransactionsPGWDTO().getParentResponseId() == preAuthTrx.getCcTransactionsPGWDTO().getResponseID()) &&
                                        (childTrxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization"))) {
                                    latestChildTrx.add(childTrxPayment);
                                    amount = amount + childTrxPayment.getAmount();
                                }
                            }
                            t1.setAmount(String.valueOf(amount));
                            t1.setCreditCardNumber(currTrxPayment.getCcTransactionsPGWDTO().getAcctNo());
                            t1.setCcTransactionsPGWDTO(currTrxPayment.getCcTransactionsPGWDTO());
                            CcRequestResponse = createCCRequestPGW(currTrxPayment);
                            trxForDialog = t1;
                            // publishProgress shows the tip dialog on the UI thread; this thread
                            // then waits on the task until onTipEntered calls notify.
                            publishProgress("showDialog", "");

                            synchronized (PerformAdyenCcSettlement.this) {
                                PerformAdyenCcSettlement.this.wait();
                            }
                            // A tip of zero or less skips the gateway and records the capture for
                            // the summed amount; a positive tip needs an Authorised settlement
                            // first.
                            if (tipAmount <= 0) {
                                updateTipAmount(authorisedTrxPaymentsList.get(authorisedTrxPaymentsList.size() - 1),
                                        tipAmount, CcRequestResponse.getPropertyAsString("RequestID"), amount);
                            } else {
                                settlementResponse = creditCardGateway.doSettlement(t1, getLatestPreAuthTrxPayment(),
                                        tipAmount, getAuthorizationTrxPayments());
                                if (!settlementResponse.getString("response").equalsIgnoreCase("Authorised")) {
                                    String response = settlementResponse.getString("response");
                                    // The refusal reason comes from
                                    // additionalData.refusalReasonRaw in the gateway response.
                                    String errorMsg = settlementResponse.getJSONObject("additionalData").getString("refusalReasonRaw");

                                    throw new Exception("Settlement " + response + "\n" + errorMsg);
                                }

                                updateTipAmount(authorisedTrxPaymentsList.get(authorisedTrxPaymentsList.size() - 1),
                                        tipAmount, CcRequestResponse.getPropertyAsString("RequestID"), amount);
                            }
                        } else {
                            // A top-level authorization is settled on its own using the first
                            // remaining entry of the authorization list, which is removed
                            // afterwards so the next pending payment uses the next entry.
                            CcRequestResponse = createCCRequestPGW(currTrxPayment);
                            trxForDialog = authorisedTrxPaymentsList.get(0);
                            publishProgress("showDialog", "");

                            synchronized (PerformAdyenCcSettlement.this) {
                                PerformAdyenCcSettlement.this.wait();
                            }
                            if (tipAmount <= 0) {
                                updateTipAmount(authorisedTrxPaymentsList.get(0), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"), Double.parseDouble(authorisedTrxPaymentsList.get(0).getCcTransactionsPGWDTO().getAuthorizedAmount()));
                            } else {
                                settlementResponse = creditCardGateway.doSettlement(currTrxPayment, currTrxPayment, tipAmount, getAuthorizationTrxPayments());
                                if (!settlementResponse.getString("response").equalsIgnoreCase("Authorised")) {
                                    String response = settlementResponse.getString("response");
                                    String errorMsg = settlementResponse.getJSONObject("additionalData").getString("refusalReasonRaw");

                                    throw new Exception("Settlement " + response + "\n" + errorMsg);
                                }
                                updateTipAmount(authorisedTrxPaymentsList.get(0), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"), Double.parseDouble(authorisedTrxPaymentsList.get(0).getCcTransactionsPGWDTO().getAuthorizedAmount()));
                            }
                            if (authorisedTrxPaymentsList.size() > 0) {
                                authorisedTrxPaymentsList.remove(0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                serverResponse = "" + e.getMessage();
            }

            return serverResponse;
        }

        /**
         * Writes the capture into the card record and sends it; without network it does nothing.
         * The total is the authorised amount plus tip, e.g. 50.0 + 7.5 = 57.5, and the original
         * response id is the parent's when there is one.
         */
        private void updateTipAmount(TrxPayment trxPayment, double tipAmount, String invoiceNo, double totalAuthorisedAmount) throws Server.ServerException, Transaction.TransactionException {
            if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                trxPayment.setTipAmount(Double.toString(tipAmount));
                int originalResponseId;
                if (trxPayment.getCcTransactionsPGWDTO().getParentResponseId() != -1) {
                    originalResponseId = trxPayment.getCcTransactionsPGWDTO().getParentResponseId();
                } else {
                    originalResponseId = trxPayment.getCcTransactionsPGWDTO().getResponseID();
                }

                CCTransactionsPGWDTO captureCCTrxPGWDTO = new CCTransactionsPGWDTO(
                        invoiceNo, trxPayment.getCcTransactionsPGWDTO().getRecordNo(),
                        trxPayment.getCcTransactionsPGWDTO().getTextResponse(),
                        trxPayment.getCcTransactionsPGWDTO().getAcctNo(),
                        trxPayment.getCcTransactionsPGWDTO().getCardType(),
                        trxPayment.getCcTransactionsPGWDTO().getRefNo(),
                        "CAPTURE",
                        "0",
                        trxPayment.getCcTransactionsPGWDTO().getAuthCode(),
                        trxPayment.getCcTransactionsPGWDTO().getProcessData(),
                        trxPayment.getCcTransactionsPGWDTO().getCaptureStatus(),
                        trxPayment.getCcTransactionsPGWDTO().getAcqRefData(),
                        String.valueOf(tipAmount),
                        "0",
                        totalAuthorisedAmount + tipAmount,
                        new Date(), trxPayment.getCcTransactionsPGWDTO().getResponseOrigin(),
                        originalResponseId,
                        trxPayment.getCcTransactionsPGWDTO().getdSIXReturnCode());

                trxPayment.setCcTransactionsPGWDTO(captureCCTrxPGWDTO);
                Server server = new Server(PaymentActivity.this, 60000, 0);
                transaction.updateTipAmount(server,
                        devEnvironment.getMacId(), trxPayment);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if ("showDialog".equals(values[0])) {
                // Shows the dialog for the entry chosen in doInBackground; its listener stores the
                // tip and wakes the background thread.
                PaymentActivity.this.showTrxFinalizeBox(trxForDialog.getCreditCardNumber(),
                        trxForDialog.getAmount(), transaction, new OnTipEnteredListener() {
                            @Override
                            public void onTipEntered(double tip) {
                                tipAmount = tip;
                                synchronized (PerformAdyenCcSettlement.this) {
                                    PerformAdyenCcSettlement.this.notify();
                                }
                            }
                        });
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Success saves the transaction; failure redraws the table and shows the message.
                if (result.compareTo(STATUS_OK) == 0) {
                    String loginId = prefHandler.getSharedPreferenceValue(0);
                    String macId = devEnvironment.getMacId();
                    // Preference key 126 goes in as an int, -1 when empty.
                    int originRestrictionId = prefHandler.getSharedPreferenceValue(126).compareTo("") == 0 ? -1 :
                            Integer.parseInt(prefHandler.getSharedPreferenceValue(126));

                    TransactionParams transactionParams = new TransactionParams(macId, loginId,
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), originRestrictionId);

                    SaveTransactionDetailsTask transactionDetailsTask = new SaveTransactionDetailsTask();
                    transactionDetailsTask.execute(transactionParams);

                } else {
                    PaymentActivity.this.refreshPaymentDetails();
                    throw new Exception("" + result);
                }
            } catch (Exception e) {
                TalreroAlertDialog settleDialog =
                        new TalreroAlertDialog(PaymentActivity.this, "Error occurred while performing settlement", "" + e.getMessage());
                settleDialog.show();
            }
        }
    }

    /**
     * Captures IngenicoISMP4PaymentGateway authorizations one by one: for each it waits for a tip,
     * inquires by reference number, records a request, captures with the tip and then records the
     * tip on the server.
     */
    private class PerformInquireAndCaptureTask extends AsyncTask<Object, String, String> {
        SoapObject CcRequestResponse;
        JSONObject inquireResponse;
        JSONObject captureResponse;
        private TalreroProgressDialog progressDialog;
        String STATUS_OK = "OK";
        String serverResponse = STATUS_OK;
        double tipAmount = 0;
        List<TrxPayment> trxPayments;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(PaymentActivity.this,
                    getResources().getString(R.string.capturingPaymentCaption));
            progressDialog.show();

            try {
                creditCardGateway = getIngenicoISMP4Gateway();
            } catch (Exception e) {
                TalreroAlertDialog settleDialog =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
                settleDialog.show();
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            try {
                trxPayments = (List<TrxPayment>) params[0];
                for (int i = 0; i < trxPayments.size(); i++) {
                    // The index travels as text so onProgressUpdate can pick the same
                    // authorization for the dialog.
                    publishProgress("showDialog", Integer.toString(i));
                    //Wait for the tip to be entered and notify() to be called
                    synchronized (PerformInquireAndCaptureTask.this) {
                        PerformInquireAndCaptureTask.this.wait();
                    }

                    inquireResponse = creditCardGateway.doInquire(trxPayments.get(i).getCcTransactionsPGWDTO().getRefNo());
                    CcRequestResponse = createCCRequestPGW(trxPayments.get(i));
                    // The inquiry must answer respstat A and a settlement state of Authorized or
                    // Queued for Capture; otherwise no capture is tried and the loop stops.
                    if (!(inquireResponse.getString("respstat").equalsIgnoreCase("A"))) {
                        throw new Exception(inquireResponse.getString("resptext"));
                    } else {
                        if ((inquireResponse.getString("setlstat").equalsIgnoreCase("Authorized") ||
                                inquireResponse.getString("setlstat").equalsIgnoreCase("Queued for Capture"))) {
                            // The tip travels to doCapture inside the inquiry response JSON.
                            inquireResponse.put("tipAmount", Double.toString(tipAmount));
                            captureResponse = creditCardGateway.doCapture(inquireResponse);
                            if (!(captureResponse.getString("respstat").equalsIgnoreCase("A"))) {
                                throw new Exception(captureResponse.getString("resptext"));
                            } else {
                                callUpdateTipAmountSoapApi(trxPayments.get(i), tipAmount);
                            }
                        } else {
                            throw new Exception("No further adjustment is possible on this transaction.");
                        }
                    }
                }
            } catch (Exception e) {
                // Captures finished before an error stay done; only the message is returned.
                serverResponse = "" + e.getMessage();
            }

            return serverResponse;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if ("showDialog".equals(values[0])) {
                int index = Integer.parseInt(values[1]);
                PaymentActivity.this.showTrxFinalizeBox(trxPayments.get(index).getCreditCardNumber(),
                        trxPayments.get(index).getAmount(), transaction, new OnTipEnteredListener() {
                            @Override
                            public void onTipEntered(double tip) {
                                tipAmount = tip;
                                synchronized (PerformInquireAndCaptureTask.this) {
                                    PerformInquireAndCaptureTask.this.notify();
                                }
                            }
                        });
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result.compareTo(STATUS_OK) == 0) {
                    String loginId = prefHandler.getSharedPreferenceValue(0);
                    String macId = devEnvironment.getMacId();
                    int originRestrictionId = prefHandler.getSharedPreferenceValue(126).compareTo("") == 0 ? -1 :
                            Integer.parseInt(prefHandler.getSharedPreferenceValue(126));

                    TransactionParams transactionParams = new TransactionParams(macId, loginId,
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), originRestrictionId);

                    SaveTransactionDetailsTask transactionDetailsTask = new SaveTransactionDetailsTask();
                    transactionDetailsTask.execute(transactionParams);
                } else {
                    PaymentActivity.this.refreshPaymentDetails();
                    throw new Exception("" + result);
                }
            } catch (Exception e) {
                TalreroAlertDialog settleDialog =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
                settleDialog.show();
            }
        }
    }
    /**
     * Prints the first receipt of the map on a background thread. On success onPostExecute removes
     * it and hands the rest to handlePrintPendingReceipts; on failure handlePrintException shows
     * the error and still saves.
     */
    private class PrintAsyncTask extends AsyncTask<Object, String, Boolean> {
        private String bluetoothPrinterMacAddress;
        private TalreroProgressDialog progressDialog;
        private LinkedHashMap<String, Object> receipts;
        private String receiptKey;
        private String exceptionType;
        private String exceptionMessage;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.printingReceiptCaption));
            progressDialog.show();
        }
        @Override
        protected Boolean doInBackground(Object... params) {
            bluetoothPrinterMacAddress = (String) params[0];
            receipts = (LinkedHashMap<String, Object>) params[1];
            try {
                Settings.Global.getString(
                        PaymentActivity.this.getContentResolver(),
                        "device_name");
                // An empty printer address and an empty key 219 are refused before connecting.
                if (bluetoothPrinterMacAddress.isEmpty()) {
                    throw new Exception(getResources().getString(
                            R.string.printerNotPairedMessage));
                } else if (prefHandler.getSharedPreferenceValue(
                        219).equals("")) {
                    throw new Exception(getResources().getString(
                            R.string.configPrinterMessage));
                }else {
                    // connect to the printer and print the receipt
                    PrintHandler printHandler = new PrintHandler(PaymentActivity.this, bluetoothPrinterMacAddress);
                    // we need to print only one print at a time
                    receiptKey = (String) receipts.keySet().toArray()[0];
                    Object receiptToPrint = receipts.get(receiptKey);

                    // A receipt may be a Bitmap or text; anything else fails the String cast and
                    // is reported as an Exception.
                    if (receiptToPrint instanceof Bitmap) {
                        printHandler.getReaderInstance().connectAndPrint((Bitmap) receiptToPrint);
                    } else {
                        printHandler.getReaderInstance().connectAndPrint((String) receiptToPrint);
                    }
                }
            } catch (ConnectionException e) {
                // ConnectionException is reported with its own type so the printer check message
                // is shown.
                reprint_none = "ASK_FOR_REPRINT";
                exceptionType = "ConnectionException";
                exceptionMessage = e.getMessage();
                return false;
            } catch (Exception e) {
                reprint_none = "ASK_FOR_REPRINT";
                exceptionType = "Exception";
                exceptionMessage = e.getMessage();
                return false;
            }
            return true;
        }
        @Override
        public void onPostExecute(Boolean printStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(printStatus) {
                // if there are more pending receipts that are ready to print then print them
                receipts.remove(receiptKey);
                handlePrintPendingReceipts(bluetoothPrinterMacAddress, receipts);
            } else {
                handlePrintException(exceptionType, exceptionMessage);
            }
        }

    }
    /**
     * Changes the transaction status on the server with the device MAC id; the result, "OK" or a
     * message, goes to handleStatusChangeDisplay.
     */
    private class ChangeTrxStatusTask extends AsyncTask<Object, Void, String> {
        private TalreroProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(PaymentActivity.this,
                    getResources().getString(
                            R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String posIdentifier = (String) param[0];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000, 0);
                    transaction.changeTrxStatus(server, posIdentifier);
                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleStatusChangeDisplay(result);
        }
    }
    /**
     * Creates an order for the transaction and passes the payment list it took beforehand to
     * handleCreateOrderDisplay.
     */
    private class CreateOrderDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private ArrayList<TrxPayment> trxPayments = new ArrayList<TrxPayment>();
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(
                    PaymentActivity.this,
                    getResources().getString(
                            R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String posIdentifier = (String) param[0];
            TransactionParams transactionParams = (TransactionParams) param[1];
            // Taken before createOrder runs.
            trxPayments = (ArrayList<TrxPayment>) transaction.getTrxPayments();
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000, 0);
                    transaction.createOrder(server, transactionParams);
                }else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = ""+ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleCreateOrderDisplay(result, trxPayments);
        }
    }
    /**
     * Adds the transaction's payments to its existing order on the server; the result goes to
     * handleAddToOrderDisplay.
     */
    private class AddToOrderDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(
                    PaymentActivity.this,
                    getResources().getString(
                            R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String posIdentifier = (String) param[0];
            TransactionParams transactionParams = (TransactionParams) param[1];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000, 0);
                    transaction.addToOrder(server, transactionParams);
                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = "" + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleAddToOrderDisplay(result);
        }
    }
    /**
     * Saves the transaction after a gateway-enabled QR payment; on any error the unsaved payments
     * are dropped and the error shown.
     */
    private class CreditCardPaymentTask extends AsyncTask<Object, Integer, String> {
        private TalreroProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(com.talrero.parafaithhlibrary.R.string.applyingPaymentMessage));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... params) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams) params[0];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000);
                    transaction.save(server, transactionParams);
                }else throw new Exception(getResources().getString(com.talrero.parafaithhlibrary.R.string.networkUnavailableMsg));
            } catch (Exception ex) {
                statusMessage = "" + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                handleCreditCardSaveTransactionWsCall(result);
            } catch (Exception e) {
                clearFailedPaymentsFromTransaction();
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(
                        PaymentActivity.this, getResources().getString(com.talrero.parafaithhlibrary.R.string.updateTrxDataFail), "" + e.getMessage());
                transactionDBox.show();
            }
        }
    }
    /**
     * Links a saved response id to the latest pre-auth on the server; only errors are shown.
     */
    private class UpdatePreAuthPaymentTask extends AsyncTask<Object, Void, String> {
        private TalreroProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(
                    PaymentActivity.this,
                    getResources().getString(
                            R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String macId = (String) param[0];
            // The response id arrives boxed as an Integer and is unboxed by the cast.
            int ccResponseId = (int) param[1];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000, 0);
                    transaction.updatePreAuthPayment(server, macId, ccResponseId, getLatestPreAuthTrxPayment());
                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result.compareTo("OK") != 0) {
                    throw new Exception(result);
                }
            } catch (Exception e) {
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(
                        PaymentActivity.this, getResources().getString(
                        R.string.updateTrxDataFail), ""+e.getMessage());
                transactionDBox.show();
            }
        }
    }
    /**
     * Saves a card transaction record on the server, reads the ResponseID it returns and, when
     * asked, passes it to UpdatePreAuthPaymentTask.
     */
    private class UpdateCCTransactionPGWTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private SoapObject responseFromWS;
        private int ccResponseId;
        private boolean updatePreAuthResponseId;
        private CCTransactionsPGWDTO ccTransactionsPGWDTO;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.updatingRequestFailCaption));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            ccTransactionsPGWDTO = (CCTransactionsPGWDTO)params[0];
            updatePreAuthResponseId = (Boolean)params[1];
            try {
                if (!Utilities.isNetworkAvailable(PaymentActivity.this)) throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                mapping.put("CCTransactionsPGWDTO", new CCTransactionsPGWDTO());
                LinkedHashMap<String, Object> updateRequestPGWParams = new LinkedHashMap<>();
                updateRequestPGWParams.put("ccTransactionsPGWDTO", ccTransactionsPGWDTO);
                responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(
                        new Server(PaymentActivity.this), "UpdateCCTransactionsPGW",
                        "http://vendor.example/UpdateCCTransactionsPGW", updateRequestPGWParams, mapping);
                int responseCount = responseFromWS.getPropertyCount();
                if(responseCount == 0) {
                    throw new Exception(getResources().getString(R.string.noResponseWeb));
                }
                // A missing or non-numeric ResponseID ends the task with that error.
                ccResponseId = Integer.parseInt(responseFromWS.getPropertyAsString("ResponseID"));
            } catch(Exception e) {
                status = ""+e.getMessage();
            }
            return status;
        }
        @Override
        protected void onPostExecute(String status) {
            try {
                super.onPostExecute(status);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (status.compareTo("OK") != 0) {
                    throw new Exception(status);
                }
                // Pass the saved response id on to the latest pre-auth payment
                if(updatePreAuthResponseId) {
                    UpdatePreAuthPaymentTask updatePreAuthPaymentTask = new UpdatePreAuthPaymentTask();
                    updatePreAuthPaymentTask.execute(devEnvironment.getMacId(), ccResponseId);

                }
            } catch (Exception e) {
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this,
                        getResources().getString(R.string.updateTrxDataFail), ""+e.getMessage());
                transactionDBox.show();
            }
        }
    }
    /**
     * Records the card request on the server before the gateway is called and fills the
     * PaymentParams with the ids the server returns.
     */
    private class UpdateCCRequestTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private SoapObject responseFromWS;
        private PaymentParams transactionParams;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.updatingRequestFailCaption));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            transactionParams = (PaymentParams) params[0];
            String macAddress = (String) params[1];
            try {
                if (!Utilities.isNetworkAvailable(PaymentActivity.this)) throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                CCRequestPGWDTO cCRequestPGWDTO;
                String transactionType = "";
                // Request type: AdyenPayment voids are REFUND and other voids VOID; otherwise
                // typeOfAuth maps PerformSale to SALE, PreAuthorization to TATokenRequest and
                // Authorization to Authorization, and an empty typeOfAuth leaves the type empty.
                if(transactionParams.isVoid()) {
                    if(transactionParams.getPaymentMode().getPaymentGateway().equals("AdyenPayment")){
                        transactionType ="REFUND";
                    }else {
                        transactionType = "VOID";
                    }
                }else {
                    switch (typeOfAuth) {
                        case "PerformSale":
                            transactionType = "SALE";
                            break;
                        case "PreAuthorization":
                            transactionType = "TATokenRequest";
                            break;
                        case "Authorization":
                            transactionType = "Authorization";
                            break;
                    }
                }
                String amount;
                // A pre-auth request is recorded for the minimum pre-auth amount under key 232,
                // not the payment amount.
                if(transactionType.equalsIgnoreCase("TATokenRequest")){
                    amount =  prefHandler.getSharedPreferenceValue(232);

                }else {
                    amount = transactionParams.getTrxAmount();
                }
                cCRequestPGWDTO = new CCRequestPGWDTO(transactionParams.getInvoiceNumber(), simpleDateFormat.format(transactionParams.getRequestDate()),
                        amount, transactionType, transactionParams.getOriginalRefNumber());

                LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                mapping.put("CCRequestPGWDTO", new CCRequestPGWDTO());

                LinkedHashMap<String, Object> updateRequestPGWParams = new LinkedHashMap<>();
                updateRequestPGWParams.put("cCRequestPGWDTO", cCRequestPGWDTO);
                updateRequestPGWParams.put("macAddress", macAddress);
                responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(
                        new Server(PaymentActivity.this), "UpdateCCRequestPGW",
                        "http://vendor.example/UpdateCCRequestPGW", updateRequestPGWParams, mapping);
                int responseCount = responseFromWS.getPropertyCount();
                if( responseCount == 0) throw new Exception(getResources().getString(R.string.noResponseWeb));
                // For voids the new request id is kept and the amount becomes the reversal amount,
                // which handleUpdateCCRequestPGW then uses.
                if(transactionParams.isVoid()) {
                    transactionParams.setCcRequestId(responseFromWS.getPropertyAsString("RequestID"));
                    transactionParams.setTrxAmount(transactionParams.getReversalAmount());
                }
                // Voids reuse the original record number as transaction id; other requests use the
                // new RequestID.
                transactionParams.setTransactionId(transactionParams.isVoid() ? transactionParams.getRecordNo(): responseFromWS.getPropertyAsString("RequestID"));
                transactionParams.setMerchantId(responseFromWS.getPropertyAsString("MerchantID"));
                transactionParams.setGuid(responseFromWS.getPropertyAsString("Guid"));
                transactionParams.setTransactionType(responseFromWS.getPropertyAsString("TransactionType"));
                // After a pre-auth, the request takes its account number, card type and record
                // number, and requests other than TATokenRequest get its response id as parent.
                if(isPreAuthCompleted(transaction.getTrxPayments()) ) {
                    TrxPayment latestPreAuthTrxPayment = getLatestPreAuthTrxPayment();
                    transactionParams.setAccNo(latestPreAuthTrxPayment.getCcTransactionsPGWDTO().getAcctNo());
                    transactionParams.setCardType(latestPreAuthTrxPayment.getCcTransactionsPGWDTO().getCardType());
                    transactionParams.setRecordNo(latestPreAuthTrxPayment.getCcTransactionsPGWDTO().getRecordNo());
                    if(transactionParams.getTypeOfAuth() == null){
                        transactionParams.setTypeOfAuth(typeOfAuth);
                    }
                    if(!transactionParams.getTypeOfAuth().equalsIgnoreCase("TATokenRequest")) {
                        transactionParams.setParentResponseId(latestPreAuthTrxPayment.getCcTransactionsPGWDTO().getResponseID());
                    }
                }
            } catch (Exception e) {
                status = ""+e.getMessage();
            }
            return status;
        }
        @Override
        protected void onPostExecute(String status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleUpdateCCRequestPGW(status, transactionParams);
        }
    }
    /**
     * Saves the transaction on the server; the result, "OK" or an error message, goes to
     * handleSaveTransactionWsCall.
     */
    private class SaveTransactionDetailsTask extends AsyncTask<Object, String, String> {
        @Override
        protected void onPreExecute() {
            // uses the activity's own progress dialog
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.applyingPaymentMessage));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams) param[0];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000);
                    transaction.save(server, transactionParams);
                }else throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
            } catch (Exception ex) {
                statusMessage = "" + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleSaveTransactionWsCall(result);
        }
    }
    /**
     * Receives numbered messages from readers and gateways: -1 silences the handler, 1 and 4
     * change the status label, 2 shows a gateway alert, 3 shows card details read, 5 applies an
     * approved payment, 6 records a reversal, 7 and 8 show and hide progress, 9 and 10 start an
     * auth or a payment.
     */
    private class PaymentStatusUpdater extends Handler {

        /**
         * Once true it stays true for this handler; a new reader gets a new handler.
         */
        private boolean ignoreMessages = false;

        @Override
        public void handleMessage(Message msg) {

            if (!ignoreMessages) {
                switch (msg.what) {
                    case -1:
                        ignoreMessages = true;
                        // Drops everything still queued for this handler.
                        this.removeCallbacksAndMessages(null);
                        break;
                    case 1:
                        View creditCardPaymentView = (View)PaymentActivity.this.findViewById(R.id.creditCardLytInPaymentScreen);
                        ((TextView) creditCardPaymentView.findViewById(R.id.creditCardStatusLabel)).setText((String) msg.obj);
                        break;
                    case 2:
                        PaymentActivity.this.closeCurrentAlertOnScreen();
                        View creditCardReviewPaymentView;
                        Bundle bundle = (Bundle) msg.obj;
                        AlertDialog cCardAlertObject;
                        // The requesting-gateway message is shown as a dialog that can't be
                        // cancelled, kept as the tracked alert so the next message can close it;
                        // other messages use a cancelable alert.
                        if (bundle.getString("message").equals(PaymentActivity.this.getResources().getString(R.string.requestingGatewayMsg))) {
                            AlertDialog.Builder cCardAlertDBox = new AlertDialog.Builder(PaymentActivity.this);
                            cCardAlertDBox.setTitle(bundle.getString("title"));
                            cCardAlertDBox.setMessage(bundle.getString("message"));
                            cCardAlertObject = cCardAlertDBox.create();
                            cCardAlertObject.setCancelable(false);  // Not allow to cancel by pressing back button
                            PaymentActivity.this.currentAlertDBoxOnScreen = cCardAlertObject;
                            cCardAlertObject.show();
                        } else {
                            creditCardReviewPaymentView = PaymentActivity.this.getLayoutInflater().inflate(R.layout.creditcarddetailslayout, null);
                            ((TextView)creditCardReviewPaymentView.findViewById(R.id.creditCardStatusLabel)).setText(bundle.getString("message"));
                            cCardAlertObject = new TalreroAlertDialog(PaymentActivity.this, bundle.getString("title"), bundle.getString("message")).create();
                            cCardAlertObject.setCancelable(true);
                            PaymentActivity.this.currentAlertDBoxOnScreen = cCardAlertObject;
                            cCardAlertObject.show();
                        }
                        try {
                            PaymentDetails cardPaymnetDetails = (PaymentDetails) bundle.getSerializable("PaymentDetails");
                            CCTransactionsPGWDTO ccTransactionPGW = new CCTransactionsPGWDTO();
                            if(cardPaymnetDetails != null) {
                                Date trxLocalDate = AdyenPaymentGateway.convertToDate(cardPaymnetDetails.getTrxLocalDateTime());
                                // A Failure response from the gateway is saved as a card record
                                // with parent response -1 and no pre-auth update.
                                if (cardPaymnetDetails.getTextResponse().equalsIgnoreCase("Failure")) {
                                    CCTransactionsPGWDTO ccTransactionsPGWDTO = new CCTransactionsPGWDTO(cardPaymnetDetails.getInvoiceNumber(),cardPaymnetDetails.getRecordNo(),cardPaymnetDetails.getTextResponse(),cardPaymnetDetails.getAccountNo(),cardPaymnetDetails.getCardType(),cardPaymnetDetails.getReferenceNumber(),cardPaymnetDetails.getTransactionType(),cardPaymnetDetails.getTrxAmount(),cardPaymnetDetails.getAuthCode(),cardPaymnetDetails.getProcessData(),cardPaymnetDetails.getCaptureStatus(),cardPaymnetDetails.getAcqrefData(),cardPaymnetDetails.getTipAmount(),"0",0.0,trxLocalDate,cardPaymnetDetails.getResponseOrigin(),-1,cardPaymnetDetails.getDSIXReturnCode());
                                    UpdateCCTransactionPGWTask updateCCTransactionPGWTask = new UpdateCCTransactionPGWTask();
                                    updateCCTransactionPGWTask.execute(ccTransactionsPGWDTO, false);
                                }
                            }
                        } catch (ParseException e) {
                        }
                        break;
                    case 3:
                        PaymentActivity.this.closeCurrentAlertOnScreen();
                        bundle = (Bundle) msg.obj;
                        PaymentCardDetails paymentCardDetails = (PaymentCardDetails)bundle.getSerializable("PaymentCardDetails");
                        // When the reader sent no card details, they are rebuilt from the token,
                        // expiry and name of the last TATokenRequest payment, with the current
                        // amount and mode.
                        if(paymentCardDetails == null) {
                            try {
                                String token = "";
                                String expiry = "";
                                String name = "";
                                List<TrxPayment> trxPaymentList = transaction.getTrxPayments();
                                for(int i=0;i<trxPaymentList.size();i++) {
                                    TrxPayment trxPayment = trxPaymentList.get(i);
                                    if(trxPayment.getCcTransactionsPGWDTO() != null) {
                                        if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest")) {
                                            token = trxPayment.getCcTransactionsPGWDTO().getTokenID();
                                            expiry =  trxPayment.getCreditCardExpiry();
                                            name =  trxPayment.getNameOnCreditCard();
                                        }
                                    }
                                }
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("token",token);
                                jsonObject.put("expiry",expiry);
                                jsonObject.put("name",name);
                                IngenicoCardReadResponseDTO ingResponseDTO = new IngenicoCardReadResponseDTO(jsonObject);
                                paymentCardDetails = new PaymentCardDetails(ingResponseDTO.getCreditCardNumber(),ingResponseDTO.getExpiry(),ingResponseDTO.getCardHolderName(),ingResponseDTO.getToken(),"","","","","","","","Credit",PaymentActivity.this.getPaymentAmount());
                                paymentCardDetails.setAmount(PaymentActivity.this.getPaymentAmount());
                                paymentCardDetails.setTotalAmount(PaymentActivity.this.getPaymentAmount());
                                paymentCardDetails.setPaymentModeDTO(PaymentActivity.this.getPaymentMode());
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }

                        // Shows the card details and updates the amount caption with the tip the
                        // gateway reported.
                        PaymentActivity.this.updateCreditCardPaymentView(paymentCardDetails);
                        try {
                            PaymentActivity.this.updatePaymentAmount(paymentCardDetails.getPaymentModeDTO(), paymentCardDetails.getAmount(), paymentCardDetails.getTip());
                        } catch (TalreroFormatter.TalreroFormatException e) {
                            e.printStackTrace();
                        } catch (PreferencesHandler.SavePreferencesException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        PaymentActivity.this.closeCurrentAlertOnScreen();
                        creditCardPaymentView = (View) PaymentActivity.this.findViewById(R.id.creditCardLytInPaymentScreen);
                        ((TextView)creditCardPaymentView.findViewById(R.id.creditCardStatusLabel)).setText(PaymentActivity.this.getResources().getString(R.string.paymentCardReaderTimeoutCaption));
                        break;
                    case 5:
                        try {
                            // The handler silences itself first, so reader messages after this
                            // approval are ignored; its -1 message is queued behind this one.
                            PaymentActivity.this.terminateCreditCardStatusUpdator();
                            creditCardPaymentView = (View) PaymentActivity.this.findViewById(R.id.creditCardLytInPaymentScreen);
                            bundle = (Bundle) msg.obj;
                            PaymentDetails cardPaymentDetails = (PaymentDetails) bundle.getSerializable("PaymentDetails");
                            String securityKeyUpdateStatus = "";
                            if (PaymentActivity.this.prefHandler.getSharedPreferenceValue(130) == null) {
                                securityKeyUpdateStatus = "";
                            } else {
                                securityKeyUpdateStatus = PaymentActivity.this.prefHandler.getSharedPreferenceValue(130);
                            }
                            String merchantIdForReceipt = "";
                            String cCardHolderName = ((EditText)creditCardPaymentView.findViewById(R.id.creditCardNameLabelValue)).getText().toString();
                            String cCardNumber = ((EditText)creditCardPaymentView.findViewById(R.id.creditCardNumberLabelValue)).getText().toString();
                            String cCardExpDate = ((EditText)creditCardPaymentView.findViewById(R.id.creditCardExpDateLabelValue)).getText().toString();
                            cardNumberForVoidOperation = cCardNumber;
                            // Key 130 becomes "U" when the gateway asks for a security key update,
                            // unless it is already "F"; otherwise it becomes "Y".
                            if (cardPaymentDetails.isSecurityKeyUpdateRequired()) {
                                if (securityKeyUpdateStatus.compareTo("F") != 0) {
                                    PaymentActivity.this.prefHandler.saveSharedPrefProperty(130, "U");
                                }
                            } else {
                                PaymentActivity.this.prefHandler.saveSharedPrefProperty(130, "Y");
                            }
                            PaymentActivity.this.closeCurrentAlertOnScreen();
                            CCTransactionsPGWDTO ccTransactionPGW = new CCTransactionsPGWDTO();
                            // A card record is built per gateway name; Mercury keeps the empty
                            // record.
                            if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("Mercury") != 0) {
                                if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("CardConnect") == 0) {
                                    merchantIdForReceipt = PaymentActivity.this.prefHandler.getSharedPreferenceValue(201);
                                    Date trxTransmissionDate = IngenicoISMP4PaymentGateway.convertToDate(cardPaymentDetails.getTrxTransmissionDateTime());
                                    Date trxLocalDate = IngenicoISMP4PaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                    // CardConnect keeps the EMV tags, the transmission time in
                                    // database format and the expiry in the acquirer data, pipe
                                    // separated.
                                    String acqRespData = "AID:" + cardPaymentDetails.getEmvTagData().getAID() + "|ARC:" + cardPaymentDetails.getEmvTagData().getArc() + "|IAD:" + cardPaymentDetails.getEmvTagData().getIAD() + "|TSI:" + cardPaymentDetails.getEmvTagData().getTSI() + "|TVR:" + cardPaymentDetails.getEmvTagData().getTVR() + "|Entry Method:" + cardPaymentDetails.getEmvTagData().getEntryMethod() + "|" + talreroFormatter.convertToDBDateFormat(trxTransmissionDate) + "|EXP:" + cardPaymentDetails.getCardExpDate();
                                    ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getReferenceNumber(), cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getToken(), cardPaymentDetails.getCardType(), trxLocalDate, cardPaymentDetails.getAuthID(), cardPaymentDetails.getTransactionStatus(), acqRespData, cardPaymentDetails.getEntryMode(), cardPaymentDetails.getTransactionType(), cCardNumber, merchantIdForReceipt, cardPaymentDetails.getTipAmount());
                                } else if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("AdyenPayment") == 0) {
                                    merchantIdForReceipt = PaymentActivity.this.prefHandler.getSharedPreferenceValue(230);
                                    Date trxLocalDate = AdyenPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                    ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getInvoiceNumber(),cardPaymentDetails.getRecordNo(),cardPaymentDetails.getTextResponse(),cardPaymentDetails.getAccountNo(),cardPaymentDetails.getCardType(),cardPaymentDetails.getReferenceNumber(),cardPaymentDetails.getTransactionType(),cardPaymentDetails.getTrxAmount(),cardPaymentDetails.getAuthCode(),getAdyenProcessData(cardPaymentDetails.getProcessData()),cardPaymentDetails.getCaptureStatus(),cardPaymentDetails.getAcqrefData(),cardPaymentDetails.getTipAmount(),cardPaymentDetails.getAuthorise(),cardPaymentDetails.getAmount(),trxLocalDate,cardPaymentDetails.getResponseOrigin(),cardPaymentDetails.getParentResponseId(),cardPaymentDetails.getDSIXReturnCode());
                                } else if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("ElementExpress") == 0) {
                                    ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getApprovalNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getCardType(), cardPaymentDetails.getResponseCode(), cardPaymentDetails.getTransactionStatus(), cardPaymentDetails.getCaptureStatus(), cardPaymentDetails.getTransactionType(), PaymentActivity.this.talreroFormatter.convertToDBDateFormat(ElementPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime())));
                                } else if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("FirstData") == 0) {
                                    Date trxLocalDate = FirstDataPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                    Date trxTransmissionDate = FirstDataPaymentGateway.convertToDate(cardPaymentDetails.getTrxTransmissionDateTime());
                                    String acqRespData = "";
                                    if (cardPaymentDetails.getCardType().compareTo("Visa") == 0) {
                                        acqRespData = CCTransactionsPGWDTO.getVisaDetails(cardPaymentDetails.getAci(), cardPaymentDetails.getTransID(), cardPaymentDetails.getCardLevelResult());
                                    } else if (cardPaymentDetails.getCardType().compareTo("MasterCard") == 0) {
                                        acqRespData = CCTransactionsPGWDTO.getMCDetails(cardPaymentDetails.getBanknetData());
                                    } else if (cardPaymentDetails.getCardType().compareTo("Amex") == 0) {
                                        acqRespData = CCTransactionsPGWDTO.getAmexDetails(cardPaymentDetails.getAmExPOSData(), cardPaymentDetails.getAmExTranID());
                                    } else if (cardPaymentDetails.getCardType().compareTo("JCB") == 0 || cardPaymentDetails.getCardType().compareTo("Diners") == 0 || cardPaymentDetails.getCardType().compareTo("Discover") == 0) {
                                        acqRespData = CCTransactionsPGWDTO.getDiscoverDetails(cardPaymentDetails.getDiscProcCode(), cardPaymentDetails.getDiscPOSEntry(), cardPaymentDetails.getDiscRespCode(), cardPaymentDetails.getDiscPOSData(), cardPaymentDetails.getDiscTransQualifier(), cardPaymentDetails.getDiscNRID());
                                    }
                                    // FirstData acquirer data ends with network id, transmission
                                    // time and expiry, which the reversal code reads from the end.
                                    acqRespData = acqRespData + "|" + cardPaymentDetails.getAuthNetworkID() + "|" + talreroFormatter.convertToDBDateFormat(trxTransmissionDate) + "|" + cardPaymentDetails.getCardExpDate();
                                    ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getToken(), cardPaymentDetails.getCardType(), cardPaymentDetails.getResponseCode(), trxLocalDate, cardPaymentDetails.getSTAN(), cardPaymentDetails.getAuthID(), cardPaymentDetails.getTransactionStatus(), cardPaymentDetails.getCaptureStatus(), cardPaymentDetails.getTransactionType(), acqRespData, cardPaymentDetails.getReferenceNumber());
                                }
                            }
                            String invoiceNumber = cardPaymentDetails.getInvoiceNumber();
                            String referenceNumber = cardPaymentDetails.getReferenceNumber();
                            String transactionStatus = cardPaymentDetails.getTransactionStatus();
                            String approvalNumber = "";
                            String creditCardType = "";
                            if (creditCardGateway instanceof ElementPaymentGateway) {
                                approvalNumber = cardPaymentDetails.getApprovalNumber();
                                creditCardType = cardPaymentDetails.getCardType();
                            } else if (creditCardGateway instanceof FirstDataPaymentGateway) {
                                creditCardType = cardPaymentDetails.getCardType();
                            } else if (creditCardGateway instanceof CardConnectPaymentGateway) {
                                creditCardType = cardPaymentDetails.getCardType();
                            } else if (creditCardGateway instanceof IngenicoISMP4PaymentGateway) {
                                creditCardType = cardPaymentDetails.getCardType();
                            } else if (creditCardGateway instanceof AdyenPaymentGateway){
                                // AdyenPayment payments take card number and expiry from the
                                // gateway and leave the holder name blank.
                                creditCardType = cardPaymentDetails.getCardType();
                                cCardNumber = cardPaymentDetails.getAccountNo();
                                cCardHolderName = "";
                                cCardExpDate = cardPaymentDetails.getCardExpDate();

                            }
                            String cardNumber = PaymentActivity.this.prefHandler.getSharedPreferenceValue(5);
                            String s = "";
                            // A token request is applied with amount "0". Every other transaction
                            // type uses the gateway's transaction amount, or, from a gateway that
                            // passes on none (Mercury's), the payment amount it was asked to charge.
                            if(cardPaymentDetails.getTransactionType().equalsIgnoreCase("TATokenRequest")){
                                s = "0";
                            } else {
                                s = cardPaymentDetails.getTrxAmount().isEmpty() ? getPaymentAmountInString() : cardPaymentDetails.getTrxAmount();
                            }
                            // The approved payment is applied, then found again as the last
                            // applied payment so its receipts are printed and stored at its list
                            // index.
                            transaction.applyPayment(PaymentActivity.this.getPaymentMode(), cardNumber, PaymentActivity.this.prefHandler.getSharedPreferenceValue(0), PaymentActivity.this.devEnvironment.getMacId(), s, cCardNumber, cCardHolderName, creditCardType, cCardExpDate, referenceNumber, invoiceNumber, transactionStatus, approvalNumber, ccTransactionPGW);
                            TrxPayment trxPayment = transaction.getLastAppliedPayment();
                            List<TrxPayment> trxPaymentList = transaction.getTrxPayments();
                            int trxPaymentIndex = trxPaymentList.indexOf(trxPayment);
                            PaymentActivity.this.createAndPrintReciept(trxPayment, trxPaymentIndex, cardPaymentDetails, merchantIdForReceipt, ccTransactionPGW, cCardNumber, cCardHolderName);

                        } catch (TalreroFormatter.TalreroFormatException formatterEx) {
                            new TalreroAlertDialog(PaymentActivity.this, PaymentActivity.this.getResources().getString(R.string.formatterEx), "" + formatterEx.getMessage()).show();
                        } catch (Exception ex) {
                            // A failure here means the card was charged but the transaction wasn't
                            // updated, which the message says.
                            new TalreroAlertDialog(PaymentActivity.this, PaymentActivity.this.getResources().getString(R.string.saveTrxFailedCaption), PaymentActivity.this.getResources().getString(R.string.paymentSuccessTrxFailedMessage) + ex.getMessage()).show();
                        }
                        break;
                    case 6:
                        try {
                            PaymentActivity.this.closeCurrentAlertOnScreen();
                            bundle =(Bundle)msg.obj;
                            PaymentDetails cardPaymentDetails = (PaymentDetails) bundle.getSerializable("PaymentDetails");
                            // The reversed payment is found by the index removeSavedPayment
                            // stored.
                            TrxPayment voidedPayment = transaction.getTrxPayments().get(deletablePaymentIndex);
                            CCTransactionsPGWDTO ccTransactionPGW = new CCTransactionsPGWDTO();
                            if (voidedPayment.getSelectedPaymentMode().getPaymentGateway().compareTo("FirstData") == 0) {
                                Date trxLocalDate = FirstDataPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                Date trxTransmissionDate = FirstDataPaymentGateway.convertToDate(cardPaymentDetails.getTrxTransmissionDateTime());
                                String acqRespData = "";
                                // FirstData reversal data starts with an empty field before
                                // network id, time and expiry.
                                acqRespData = acqRespData + "|" + cardPaymentDetails.getAuthNetworkID() + "|" + talreroFormatter.convertToDBDateFormat(trxTransmissionDate) + "|" + cardPaymentDetails.getCardExpDate();
                                ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getToken(), cardPaymentDetails.getCardType(), cardPaymentDetails.getResponseCode(), trxLocalDate, cardPaymentDetails.getSTAN(), cardPaymentDetails.getAuthID(), cardPaymentDetails.getTransactionStatus(), cardPaymentDetails.getCaptureStatus(), cardPaymentDetails.getTransactionType(), acqRespData, cardPaymentDetails.getReferenceNumber());
                            } else if (voidedPayment.getSelectedPaymentMode().getPaymentGateway().compareTo("CardConnect") == 0) {
                                String merchantIdForReceipt = PaymentActivity.this.prefHandler.getSharedPreferenceValue(201);
                                Date trxLocalDate = IngenicoISMP4PaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                String acqRespData = "";
                                String transactionType = cardPaymentDetails.getTransactionType();
                                ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getReferenceNumber(), cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getToken(), cardPaymentDetails.getCardType(), trxLocalDate, cardPaymentDetails.getAuthID(), cardPaymentDetails.getTransactionStatus(), acqRespData, cardPaymentDetails.getEntryMode(), transactionType, cardNumberForVoidOperation , merchantIdForReceipt, cardPaymentDetails.getTipAmount());
                            } else if (voidedPayment.getSelectedPaymentMode().getPaymentGateway().compareTo("AdyenPayment") == 0) {
                                Date trxLocalDate = AdyenPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getRequestId(),cardPaymentDetails.getRecordNo(),cardPaymentDetails.getTextResponse(),voidedPayment.getCcTransactionsPGWDTO().getAcctNo(),voidedPayment.getCcTransactionsPGWDTO().getCardType(),cardPaymentDetails.getRequestId(),"REFUND","","","",cardPaymentDetails.getCaptureStatus(),"","",cardPaymentDetails.getAuthorise(),cardPaymentDetails.getAmount(),trxLocalDate,cardPaymentDetails.getResponseOrigin(),-1,cardPaymentDetails.getDSIXReturnCode());
                                // The reversed payment's tip is negated: "5.0" becomes "-5.0".
                                double tipAmount = Double.parseDouble(voidedPayment.getTipAmount());
                                voidedPayment.setTipAmount(String.valueOf(-1.0*tipAmount));
                                if(isPreAuthCompleted(transaction.getTrxPayments())) {
                                    List<TrxPayment> authPayments = getAuthorizationTrxPayments();
                                    // If it was the only live authorization, the pre-auth record
                                    // is marked REFUND with amount 0 and saved, which then updates
                                    // the pre-auth; otherwise a negative AUTHORIZATION record is
                                    // saved, -20.0 for a 20.0 payment.
                                    if(authPayments.size() == 1 && voidedPayment.getCcTransactionsPGWDTO().getResponseID() == authPayments.get(0).getCcTransactionsPGWDTO().getResponseID()) {
                                        CCTransactionsPGWDTO preAuthCCTransactionsPGWDTO = getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO();
                                        preAuthCCTransactionsPGWDTO.setInvoiceNo(cardPaymentDetails.getRequestId());
                                        preAuthCCTransactionsPGWDTO.setTranCode("REFUND");
                                        preAuthCCTransactionsPGWDTO.setPurchase("");
                                        preAuthCCTransactionsPGWDTO.setAmount(0.0);
                                        UpdateCCTransactionPGWTask updateCCTransactionPGWTask = new UpdateCCTransactionPGWTask();
                                        updateCCTransactionPGWTask.execute(preAuthCCTransactionsPGWDTO, true);
                                    } else {
                                        CCTransactionsPGWDTO authresonseCcTransactionsPGWDTO = new CCTransactionsPGWDTO();
                                        authresonseCcTransactionsPGWDTO.setInvoiceNo(cardPaymentDetails.getRequestId());
                                        authresonseCcTransactionsPGWDTO.setRecordNo(cardPaymentDetails.getRecordNo());
                                        authresonseCcTransactionsPGWDTO.setRefNo(cardPaymentDetails.getRequestId());
                                        authresonseCcTransactionsPGWDTO.setAcctNo(voidedPayment.getCcTransactionsPGWDTO().getAcctNo());
                                        authresonseCcTransactionsPGWDTO.setCardType(voidedPayment.getCcTransactionsPGWDTO().getCardType());
                                        authresonseCcTransactionsPGWDTO.setCaptureStatus(cardPaymentDetails.getCaptureStatus());
                                        authresonseCcTransactionsPGWDTO.setTranCode("AUTHORIZATION");
                                        authresonseCcTransactionsPGWDTO.setTextResponse("Authorised");
                                        authresonseCcTransactionsPGWDTO.setPurchase(String.valueOf(-1.0*voidedPayment.getAmount()));
                                        authresonseCcTransactionsPGWDTO.setAuthorize(String.valueOf(-1.0*voidedPayment.getAmount()));
                                        authresonseCcTransactionsPGWDTO.setResponseOrigin(cardPaymentDetails.getResponseOrigin());
                                        authresonseCcTransactionsPGWDTO.setTransactionDatetime(Utilities.convertToDBDateFormat(trxLocalDate));
                                        UpdateCCTransactionPGWTask updateCCTransactionPGWTask = new UpdateCCTransactionPGWTask();
                                        updateCCTransactionPGWTask.execute(authresonseCcTransactionsPGWDTO, false);
                                    }

                                }
                            }
                            String invoiceNumber = cardPaymentDetails.getInvoiceNumber();
                            String referenceNumber = cardPaymentDetails.getReferenceNumber();
                            // The reversal is applied against the original payment and the
                            // transaction saved.
                            transaction.applyPayment(voidedPayment, referenceNumber, invoiceNumber, ccTransactionPGW);
                            PaymentActivity.this.updatePayment();

                        } catch (Exception ex) {
                            new TalreroAlertDialog(PaymentActivity.this, PaymentActivity.this.getResources().getString(R.string.saveTrxFailedCaption), PaymentActivity.this.getResources().getString(R.string.voidSuccessTrxFailedMessage) + ex.getMessage()).show();
                        }
                        break;

                    case 7:
                        // Replaces the activity's progress dialog field, which case 8 dismisses.
                        progressDialog = new TalreroProgressDialog(PaymentActivity.this,(String) msg.obj);
                        progressDialog.show();
                        break;
                    case 8:
                        if(PaymentActivity.this.progressDialog.isShowing()) {
                            PaymentActivity.this.progressDialog.dismiss();
                        }
                        break;
                    case 9:
                        PaymentActivity.this.handleAuth();
                        break;
                    case 10:
                        // Starts the gateway payment for the loaded mode and current amount.
                        PaymentActivity.this.handleCreditCardPayment(getPaymentMode(), getPaymentAmountInString(), "");
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Looks up the card for the payment amount on a background thread and stores it in
     * cardCoreDTO; the result and amount go to handleValidateCardDetails.
     */
    private class ValidateGameCardBalanceTask extends AsyncTask<String, String, String> {

        private TalreroProgressDialog progressDialog;

        private String paymentAmount;

        @Override
        protected void onPreExecute() {
            this.progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.validateCardBalance));
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            String cardNumber;
            String statusMessage = "OK";
            cardNumber = param[0];
            // param[2] is the payment amount text from fetchCardDetails.
            this.paymentAmount = param[2];
            try {
                if (!Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
                CardCoreList cardCoreList = new CardCoreList();
                // The field is written here, off the main thread, and read by
                // handleValidateCardDetails after the task finishes.
                cardCoreDTO = cardCoreList.fetchCard(new Server(PaymentActivity.this), cardNumber, paymentAmount);
            } catch (Exception Ex) {
                // The error message becomes the result, which handleValidateCardDetails shows
                // because it isn't "OK".
                statusMessage = Ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            handleValidateCardDetails(result, paymentAmount);
        }
    }
}
