/*
 * Drives the screen where a built transaction is reviewed, changed and paid. It draws the lines,
 * the totals and the applied discounts as table rows. It lets the user remove lines or discounts,
 * add remarks, change prices, and apply discounts, coupons and transaction profiles. It then saves
 * the order, hands payment to other screens or to exact tender, settles card authorizations with a
 * tip prompt, posts survey answers and prints receipts. The `transaction` field is the shared
 * state that all these paths read and change. Server work runs in AsyncTask subclasses that return
 * "OK" or an error text to a handle* method on the UI thread. Those methods usually redraw through
 * handleTrxGridDisplay. Selection fields such as selectedRowLine, isLineLevel, selectedDiscount
 * and applyTrxProfileInDiscount carry context between the context menu, dialogs and fetch tasks,
 * and clearLocalMembers resets them on every redraw.
 */
package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talrero.commonactivitieslibrary.PaymentActivity;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.barcode.PDABarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.discount.DiscountApplicationHistoryDTO;
import com.talrero.parafaithhlibrary.discount.DiscountList;
import com.talrero.parafaithhlibrary.discount.DiscountsDTO;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PrintFormat.PrintFormat;
import com.talrero.parafaithhlibrary.framework.PrintHandler;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.IngenicoISMP4PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules.TrxPosPrinterOverrideRules;
import com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules.TrxPosPrinterOverrideRulesDTO;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinter.PosPrinterDTOList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules.PosPrintOverrideRuleDTO;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules.PosPrintOverrideRulesList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionDTO;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionsList;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.restservice.transaction.TransactionLinesDTO;
import com.talrero.parafaithhlibrary.transaction.CCRequestPGWDTO;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.DiscountsSummaryDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileDTO;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileList;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;
import com.talrero.parafaithhlibrary.user.User;
import com.zebra.sdk.comm.ConnectionException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Implements the barcode callbacks for coupon scanning and View.OnClickListener, although onClick
 * reacts only to the discount button. The public methods that take a single View, such as
 * handleSaveButtonClick or handlePrintTrxReceipt, have the shape Android uses for click handlers.
 * They are also invoked through performClick on buttons found in the layout. Every child screen
 * started from here uses request code 4, and onActivityResult tells the returning flows apart by
 * result code.
 */
public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener {
    /**
     * Holds the same text that handleTransactionDisplay and handleAddExtraProducts use as a
     * literal extra key for the answered-survey map, so the map survives the trip to the product
     * screen and back.
     */
    public static final String EXTRA_KEY_ANSWERED_SURVEY = "Answered survey";
    public static final String REQUEST_ACTIVITY_TRANSACTION = "TransactionActivity";
    public static final String COUPON_MANDATORY = "COUPON_MANDATORY";
    public static final String REMARKS_MANDATORY = "REMARKS_MANDATORY";
    public static final String VARIABLE_DISCOUNT  = "VARIABLE_DISCOUNT";
    public static final int DEFAULT_THEME_TEXT_COLOR = Color.WHITE;
    /**
     * Has the same value as the literal 4 passed to startActivityForResult for the survey, payment
     * and waiver screens and to promptAuthorization. onActivityResult rejects any other request
     * code with an alert.
     */
    public static final int REQUEST_CODE = 4;
    /**
     * Has the same value as the literal 4000 passed as the sub-request to promptAuthorization in
     * handleFoundationHome. onActivityResult checks it after a successful authorization before
     * going home.
     */
    public static final int SUB_REQUEST_CODE_HOME=4000;
    private int ReceiptWidth;
    Context context;
    private DeviceEnvironment devEnvironment;
    private TalreroFormatter talreroFormatter;
    private PreferencesHandler prefHandler;
    private Transaction transaction;
    private User user;
    private BarcodeReader barcodeReader;
    /**
     * Set to true only after releaseBarcodeReader has released the reader, and reset to false when
     * startBarcodeReader builds a new reader. This pairing lets release run once per reader
     * instance.
     */
    boolean barcodeReaderReleased;
    private PaymentModesList paymentModesList;
    /**
     * Filled by the onPreExecute of the two settlement tasks from the matching gateway getter.
     * Their doInBackground then calls inquiry, capture or settlement on it.
     */
    private PaymentGateway creditCardGateway;
    /**
     * Holds the confirmation dialog shown when a PAYMENT option finds a zero balance. Its OK
     * button saves the transaction.
     */
    TalreroAlertDialog talreroPaymentCompleteAlertDialog;
    /**
     * Holds the GetTransaction loader started after an order save. cancelRunningTask cancels and
     * clears it before a new one is stored, so at most one reload runs at a time.
     */
    private DataLoadTask mTask;
    /**
     * Created in the gateway getters, which run from a task's onPreExecute on the UI thread. The
     * Handler is therefore bound to the main looper, and it is passed to the gateway object.
     */
    private Handler creditCardStatusHandler;
    private Card card;
    private String paymentGateway;
    private CustomerMappingList customerMappingList;
    /**
     * A null map means no survey has been asked for yet, and handlePaymentButtonClick only fetches
     * a survey in that case. After a successful upload the map is cleared rather than set to null,
     * so a transaction that already passed the survey step is not asked again on this screen.
     */
    private HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys;
    /**
     * Takes "Y" to print automatically after save, "A" to ask first, or "N" to keep printing off.
     * checkPrinterSetup derives it from a preference, and handlePrintException switches it to "A"
     * after a failed print so the next automatic print asks first.
     */
    private String printStatus;
    private boolean customerReceipt;
    private boolean merchantReceipt;
    private DiscountList discountList;
    private DiscountsDTO selectedDiscount;
    private TransactionProfileList transactionProfileList;
    private CustomerSurveyList customerSurveyList;
    /**
     * Only fetchCardDetails sets this, to the "fetching card details" alert.
     * closeCurrentAlertOnScreen dismisses it when a save or order result arrives, so that alert
     * does not stay under the result.
     */
    private AlertDialog currentAlertDBoxOnScreen = null;
    /**
     * Shared by the coupon entry dialog and the remarks or variable-amount prompt; the dialog
     * built last wins. onBarcodeRead searches it for the coupon field, so a scan only fills text
     * while the coupon dialog is the one stored here.
     */
    private AlertDialog discountEntryPromptObject;
    /**
     * Kept as fields so the error alerts raised from inside each dialog's OK handler can show the
     * same dialog object again, with what the user typed still in it.
     */
    AlertDialog settleAuthFormDialogObject, priceOverridePromptObject, tentNoEntryPromptObject, profileValidationObject, remarksEntryPromptObject;
    /**
     * True while a discount or profile is being applied to the single row in selectedRowLine
     * rather than to the whole transaction. clearLocalMembers and the button-driven entry points
     * set it back to false.
     */
    private boolean isLineLevel = false;
    /**
     * Tells the profile paths whether to continue into applying selectedDiscount after a row-level
     * profile is set (true) or only to refetch the transaction (false).
     */
    private boolean applyTrxProfileInDiscount = false;
    /**
     * Holds "No_Reprint" or "ASK_FOR_REPRINT". PrintAsyncTask sets the second on any print
     * failure, and handlePrintTrxReceipt then asks before printing again and sets it back.
     */
    public String reprint_none = "No_Reprint";
    private AlertDialog printOverrideOptionAlertObject = null;
    /**
     * Stays null until the user picks a printer override option that has a matching rule.
     * handlePaymentButtonAction treats a non-null value as "override already chosen" and goes to
     * the payment screen instead of saving the order again.
     */
    TrxPosPrinterOverrideRulesDTO trxPosPrinterOverrideRulesDTO = null;
    int customerId = -1;
    /**
     * Holds the raw text of preference 224. onCreate parses it into restrictedNoOfPrint only when
     * it is not empty.
     */
    String restrictedNoOfPrintString = "";
    /**
     * Allows extra reprints while it is above zero. handlePrintButtonStatus lowers it by one each
     * time it enables the print button. For example, a value of 2 with preference 117 not "Y"
     * allows two more enables before the button stays disabled.
     */
    int restrictedNoOfPrint = 0;
    /**
     * Lists the characters that the amount field in showTrxFinalizeBox accepts through
     * DigitsKeyListener, so only digits, a dot and a comma can be typed.
     */
    private String amountEntryKeypadString = "0123456789.,";
    /**
     * Passed unchanged as a flag to the gateway built in getAdyenGateway.
     */
    private boolean isManual=false;
    /**
     * Holds the payment button the user pressed. handlePayment does nothing while it is null, and
     * handlePaymentButtonAction reads its id to pick exact tender over the payment screen.
     */
    View selectedPaymentButton;
    /**
     * Parsed in onCreate from preference 164 and passed to transaction.getWaiverProducts.
     */
    ProductList productList;
    /**
     * Rebuilt on every grid redraw before any row is created. The row builders attach it to
     * unsaved, non-group-meal rows so a long press opens the row's context menu.
     */
    private View.OnLongClickListener rowLongClickListener = null;
    /**
     * The line the context menu and its follow-up dialogs act on. Grouped rows put their first
     * line here. It is cleared on redraw and whenever the remarks or price dialog is dismissed.
     */
    private TrxLine selectedRowLine = null;
    private AlertDialog discountsAlertObject = null;
    private AlertDialog trxProfilesAlertObject = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the application context for the helpers built below. Dialogs instead receive
        // `this`, because a dialog needs an activity window.
        context = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactionscreen);
        // Turns off HTTP keep-alive for the platform URL connections in this process, so each
        // server call made from this screen opens a fresh connection.
        System.setProperty("http.keepAlive", "false");

        try {
            prefHandler = new PreferencesHandler(context);
            // Reads preference 224 as the restricted reprint count. A non-numeric value makes
            // Integer.parseInt throw, and the catch at the end of onCreate reports it as a setup
            // failure.
            restrictedNoOfPrintString = prefHandler.getSharedPreferenceValue(224);
            if(!restrictedNoOfPrintString.isEmpty()){
                restrictedNoOfPrint = Integer.parseInt(restrictedNoOfPrintString);
            }
            devEnvironment = new DeviceEnvironment(context);
            talreroFormatter = new TalreroFormatter(this);

            // In customer mode the configuration and logout icons are hidden. The matching
            // overrides further down also refuse those actions.
            if (devEnvironment.isCustomerMode()) {
                findViewById(R.id.iconFoundationConfig).setVisibility(View.GONE);
                findViewById(R.id.iconFoundationLogOut).setVisibility(View.GONE);
            }
            Button discount = (Button) findViewById(R.id.showDiscountsButton);
            discount.setOnClickListener(this);

            user = new User(context);

            // Runs before the transaction is drawn so printStatus and the print button's enabled
            // state are set before handlePrint reads them after a save.
            checkPrinterSetup();

            // Must come before the product list lines below, because it assigns the transaction
            // field from the intent. Without the intent extras the field stays null and the first
            // call on it throws into the catch below.
            handleTransactionDisplay();

            String productsGsonString= prefHandler.getSharedPreferenceValue(164);
            productList = new ProductList(productsGsonString);
            // Hands the product list parsed from preference 164 to the transaction for its waiver
            // lookup.
            transaction.getWaiverProducts(productList);

        } catch (Exception e) {
            // Any failure during setup shows one alert, with the exception message appended, and
            // leaves the screen open.
            TalreroAlertDialog trxScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.TransactionScreenSetupCaption), getResources().getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
            trxScreenDBox.show();
        }

    }

    /**
     * Sets printStatus and may disable the print button, using preference 85 (print mode) and
     * preference 69 (printer name). Any value other than "A" or "Y" maps to "N". A printer named
     * "NONE" skips the Bluetooth checks. Every exception, including a device without a Bluetooth
     * adapter where getDefaultAdapter returns null, ends in the same catch, which disables
     * printing and shows the same alert.
     */
    private void checkPrinterSetup() {


        Button printButton = (Button) findViewById(R.id.printTrxInfoButton);
        try {
            String receiptPrintStatus = prefHandler.getSharedPreferenceValue(85);
            String printerName = prefHandler.getSharedPreferenceValue(69);
            if (receiptPrintStatus.compareTo("A") == 0)
                printStatus = "A";
            else if (receiptPrintStatus.compareTo("Y") == 0)
                printStatus = "Y";
            else
                printStatus = "N";

            //Check Printer setup (bluetooth enabled, and paired?)
            if (printerName.compareTo("NONE") != 0) {
                if (printStatus.compareTo("N") == 0) {
                    printButton.setEnabled(false);
                } else {
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // enable() is asynchronous, and an adapter still switching on lists no
                        // bonded devices: the pairing is judged only once it is on, else the print
                        // finds out.
                        BluetoothAdapter.getDefaultAdapter().enable();
                        String printerMac = prefHandler.getSharedPreferenceValue(60);
                        // A blank stored printer address (preference 60) is treated as an
                        // unconfigured printer. The exception is caught below, which disables the
                        // print button.
                        if (printerMac.compareTo("") == 0)
                            throw new Exception(getResources().getString(R.string.configPrinterMessage));
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled() && !isDevicePaired(printerMac))
                            throw new Exception(getResources().getString(R.string.unableToPrintMessage));
                    }
                }
            }
        } catch (Exception e) {
            // The alert text is the same "unable to print" message whichever check failed. The
            // exception's own message is not shown.
            printButton.setEnabled(false);
            TalreroAlertDialog printDisabledAlert = new TalreroAlertDialog(this, getResources().getString(R.string.printDisabledCaption), getResources().getString(R.string.unableToPrintMessage));
            printDisabledAlert.show();
        }
    }

    /**
     * Loads the transaction and answered surveys from the intent and sets which button groups are
     * visible before the first draw. The discount, payment and post-save layouts are hidden here.
     * handleTrxGridDisplay and handlePaymentButtonStatus then show the ones that apply.
     */
    private void handleTransactionDisplay() throws PreferencesHandler.SavePreferencesException, Server.ServerException {
        Bundle activityParameters = getIntent().getExtras();
        if (activityParameters != null) {
            transaction = (Transaction)getIntent().getSerializableExtra("Transaction");
            // The transaction arrives with its line lists held in Gson form, as the sender
            // converted them with convertListToGson. convertGsonToList restores the lists before
            // any line is read.
            transaction.convertGsonToList();
            answeredSurveys = (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>)activityParameters.getSerializable("Answered survey");
        }

        TextView cardDetailsText = (TextView) findViewById(R.id.labelTrxCardDetails);
        // Preference 5 holds the card number shown in the header. It is also passed as the card
        // number to the order save and discount calls.
        String cardNumber = prefHandler.getSharedPreferenceValue(5);
        cardDetailsText.setText(getResources().getString(R.string.cardNumber) + " " + cardNumber);

        RelativeLayout trxCustomerDetails = (RelativeLayout) findViewById(R.id.trxCustomerDetails);
        trxCustomerDetails.setVisibility(View.GONE);

        RelativeLayout trxPreSaveButtons = (RelativeLayout) findViewById(R.id.buttonLayoutPriorSave);
        trxPreSaveButtons.setVisibility(View.VISIBLE);

        //Ensure only pre-save buttons shown
        if (transaction.isSaved()) {
            Button clearButton = (Button) findViewById(R.id.clearCardTrxButton);
            clearButton.setVisibility(View.GONE);
        }

        LinearLayout discountButtonsLayout = (LinearLayout) findViewById(R.id.discountButtonsLayout);
        discountButtonsLayout.setVisibility(View.GONE);

        LinearLayout paymentModesLayout = (LinearLayout) findViewById(R.id.paymentModeHeaderLayout);
        paymentModesLayout.setVisibility(View.GONE);

        LinearLayout trxPostSaveButtons = (LinearLayout) findViewById(R.id.buttonLayoutAfterSave);
        trxPostSaveButtons.setVisibility(View.GONE);

        // The save-order button is shown unless preference 175 is exactly "Y".
        if (prefHandler.getSharedPreferenceValue(175).compareTo("Y") != 0) {
            Button btnSaveOrder = (Button) findViewById(R.id.saveOrderButton);
            btnSaveOrder.setVisibility(View.VISIBLE);
        }
        if (devEnvironment.isCustomerMode()) {
            Button btnCancelTrx = (Button) findViewById(R.id.cancelTrxButton);
            btnCancelTrx.setVisibility(View.GONE);
        }

        // Passes "OK" so the normal success path of the shared display method draws the grid and
        // payment buttons.
        handleTrxDetailsDisplay("OK");
    }

    /**
     * Asks the server to recalculate the transaction after a local change such as removing lines
     * or changing a profile. Lines are reset and converted to SOAP objects on the UI thread first.
     * Then FetchTransactionDetailsTask runs the fetch and redraws through handleTrxDetailsDisplay.
     * The client time is sent in local time as yyyy-MM-dd'T'HH:mm:ss.
     */
    private void fetchTransactionDetails(String loginId, String macId) throws Server.ServerException, PreferencesHandler.SavePreferencesException {
        transaction.resetTrxLines();
        transaction.convertTrxLineToSoapObject(new Server(this), transaction.getLines());
        TransactionParams transactionParams = new TransactionParams(loginId, macId, false, "", "", -1, "", "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        FetchTransactionDetailsTask transactionDetailsTask = new FetchTransactionDetailsTask();
        transactionDetailsTask.execute(transactionParams);

    }


    /**
     * Runs transaction.fetchTrxDetails off the UI thread behind a progress dialog. Its result is
     * "OK" or the exception text, where "" + message turns a null message into the text "null".
     * onPostExecute dismisses the dialog and passes that string to handleTrxDetailsDisplay, which
     * either redraws or alerts.
     */
    private class FetchTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.updatingTransaction));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams)param[0];

            try {
                transaction.fetchTrxDetails(new Server(TransactionActivity.this), transactionParams);
            }
            catch (Exception ex) {
                statusMessage =  "" + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            /* If the result is OK, then the transaction has been fetched
                from server. Display it to user
             */
            handleTrxDetailsDisplay(result);
        }
    }

    /**
     * Only the show-discounts button is wired to this listener. Passing the view to
     * handleDisplayDiscounts also marks the request as transaction level and clears any row
     * selection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.showDiscountsButton:
                isLineLevel = false;
                handleDisplayDiscounts(v);
                break;

        }
    }

    /**
     * Receives the result of FetchCouponDiscountTask. On success it applies the fetched discount
     * with the coupon number filled in, so the coupon-mandatory check in handleSelectedDiscount
     * passes. The line argument is null, so a coupon discount reached this way applies at
     * transaction level.
     */
    private void handleGetCouponDiscount(String result, DiscountsDTO couponDiscountDTO, String couponNumber) {
        try {
            if (result.compareTo("OK") != 0)
                throw new Exception(result);

            handleSelectedDiscount(couponDiscountDTO, couponNumber, null);
        } catch (Exception e) {
            TalreroAlertDialog fetchCouponDiscountFailed = new TalreroAlertDialog(this, getResources().getString(R.string.fetchCouponDiscountFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchCouponDiscountFailed.show();
        }
    }


    /**
     * Shows a short centered toast and then redraws, because the server response has already
     * updated the transaction's lines and discount summary.
     */
    private void handleApplyDiscountWsCall(String result) {
        try {
            if (result.compareTo("OK") != 0)
                throw new Exception(result);

            Toast discountAppliedToast = Toast.makeText(this, getResources().getString(R.string.discountAppliedCaption), Toast.LENGTH_SHORT);
            discountAppliedToast.setGravity(Gravity.CENTER, 0, 0);
            discountAppliedToast.show();
            handleTrxDetailsDisplay(result);
        } catch (Exception e) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this, getResources().getString(R.string.applyDiscountFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            transactionDBox.show();
        }
    }

    /**
     * Serves as the shared gate after every fetch: any status other than "OK" becomes an alert,
     * while success redraws the grid and then the payment buttons, in that order.
     */
    private void handleTrxDetailsDisplay(String serverResponse) {
        try {
            if (serverResponse.compareTo("OK") != 0)
                throw new Exception(serverResponse);
            handleTrxGridDisplay();
            handlePaymentButtonStatus();
        } catch (Exception e) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this, getResources().getString(R.string.fetchTrxDetailsFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            transactionDBox.show();
        }
    }

    /**
     * Runs after a save so nothing more can be ticked for removal. It unticks and disables the
     * line checkboxes in the lines table, plus the checkboxes of discount rows, which are the only
     * footer rows tagged with a DiscountsSummaryDTO. handleRemoveExtraProducts then finds nothing
     * checked.
     */
    private void disableLineCheckBoxes() {
        TableLayout trxGridLayout = (TableLayout) findViewById(R.id.tableLayoutTrxLines);
        for (int tIterator = 0; tIterator < trxGridLayout.getChildCount(); tIterator++) {
            TableRow row = (TableRow) trxGridLayout.getChildAt(tIterator);
            if (row.getChildAt(0) instanceof CheckBox) {
                ((CheckBox) row.getChildAt(0)).setChecked(false);
                ((CheckBox) row.getChildAt(0)).setEnabled(false);
            }
        }
        TableLayout trxDetailsGridLayout = (TableLayout) findViewById(R.id.tableLayoutTrxDetails);
        for (int tIterator = 0; tIterator < trxDetailsGridLayout.getChildCount(); tIterator++) {
            TableRow row = (TableRow) trxDetailsGridLayout.getChildAt(tIterator);
            if (row.getTag() != null && row.getTag() instanceof DiscountsSummaryDTO) {
                ((CheckBox) row.getChildAt(0)).setChecked(false);
                ((CheckBox) row.getChildAt(0)).setEnabled(false);
            }
        }
    }


    /**
     * Makes the payment header visible and shows the payment button when preference 120 lists any
     * payment mode. The exact-tender button is shown only when a cash mode exists. The parsed list
     * is kept in paymentModesList, which callPaymentActivity and handleExactTenderPayment read
     * later, so a failure here leaves those later steps without a list.
     */
    private void handlePaymentButtonStatus() {


        try {
            ((LinearLayout) findViewById(R.id.paymentModeHeaderLayout)).setVisibility(View.VISIBLE);
            String paymentModesGsonString = prefHandler.getSharedPreferenceValue(120);
            paymentModesList = new PaymentModesList(paymentModesGsonString);
            if (paymentModesList.size() > 0) {
                ((Button) findViewById(R.id.paymentButton)).setVisibility(View.VISIBLE);
                if (paymentModesList.hasCashPayments())
                    ((Button) findViewById(R.id.exactTenderButton)).setVisibility(View.VISIBLE);

            }
        } catch (Exception ex) {
            TalreroAlertDialog paymentModesListFetchErrorAlert = new TalreroAlertDialog(this, getResources().getString(R.string.fetchPreferencesFailedAlert), "" + ex.getMessage());
            paymentModesListFetchErrorAlert.show();
        }
    }

    /**
     * Builds one line row: a checkbox with the product name spanning the name and checkbox
     * columns, then quantity, price, tax and total cells. The checkbox tag holds the line guid and
     * its enabled state is deletableStatus, so only deletable rows can be ticked. The long-press
     * listener is attached to both the checkbox and the row when the line is unsaved and not a
     * group meal. The two branches below together cover both values of the parent line id.
     */
    private TableRow getTrxTableRow(TrxLine trxline, String level, boolean deletableStatus, String guid, String productName, double productPrice, String qty, double tax, double total) throws TalreroFormatter.TalreroFormatException {
        TableRow lineTrxTableRow = getTrxTableRow(level);
        lineTrxTableRow.setBackgroundColor(Utilities.getTableRowBackgroundColor(devEnvironment, this));

        CheckBox deleteItemCheckBox = getCheckbox(productName, getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width) + getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderCheckbox_width), DEFAULT_THEME_TEXT_COLOR, (Gravity.LEFT | Gravity.CENTER_VERTICAL), false, 5, deletableStatus, true);
        deleteItemCheckBox.setTag(guid);
        lineTrxTableRow.addView(deleteItemCheckBox);
        lineTrxTableRow.addView(getTextView(qty, getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), DEFAULT_THEME_TEXT_COLOR, Gravity.CENTER, false, 5));

        lineTrxTableRow.addView(getTextView(talreroFormatter.formatAmount(productPrice), getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), DEFAULT_THEME_TEXT_COLOR, Gravity.RIGHT, false, 5));
        lineTrxTableRow.addView(getTextView(talreroFormatter.formatAmount(tax), getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), DEFAULT_THEME_TEXT_COLOR, Gravity.RIGHT, false, 5));
        lineTrxTableRow.addView(getTextView(talreroFormatter.formatAmount(total), getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), DEFAULT_THEME_TEXT_COLOR, Gravity.RIGHT, false, 5));

        if (!trxline.isSavedLine() && trxline.getParentLineId() != -1 && !trxline.isGroupMeal) {
            deleteItemCheckBox.setOnLongClickListener(rowLongClickListener);
            lineTrxTableRow.setOnLongClickListener(rowLongClickListener);
        }else if (!trxline.isSavedLine() && trxline.getParentLineId() == -1 && !trxline.isGroupMeal) {
            deleteItemCheckBox.setOnLongClickListener(rowLongClickListener);
            lineTrxTableRow.setOnLongClickListener(rowLongClickListener);
        }
        return lineTrxTableRow;
    }

    /**
     * Builds a row for a single line and tags the row with the TrxLine itself, which removal and
     * the context menu read back. The ".##" pattern prints no trailing zeros and no leading zero
     * in the default locale: 3.0 becomes "3", 1.5 becomes "1.5" and 0.25 becomes ".25".
     */
    private TableRow getTrxTableRow(TrxLine trxLine, int level, boolean deletableStatus) throws TalreroFormatter.TalreroFormatException {
        TableRow trxLineRow = getTrxTableRow(trxLine, ProductsActivity.getLevel(level), deletableStatus, trxLine.getGuid(), getTrxRowProductName(level, trxLine), getTrxRowProductPrice(trxLine), new DecimalFormat(".##").format(trxLine.getProductQuantity()), trxLine.getPurchaseTax(), trxLine.getPurchasedTotalAmount());
        trxLineRow.setTag(trxLine);
        return trxLineRow;
    }

    /**
     * Joins the level prefix, the discount markers for this line, the parent product name when one
     * exists, the product name and any remarks. For example, parent "Burger", product "Cheese" and
     * remark "no onion" give "Burger - Cheese - no onion" after the prefix and markers.
     */
    private String getTrxRowProductName(int level, TrxLine trxLine) {
        String productName = ProductsActivity.getLevel(level) + trxLine.getDiscountCharacters(transaction.getTrxDiscountSummary()) + (trxLine.hasParentProduct() ? trxLine.getParentProduct().getProductName() + " - " : "") + trxLine.getProductName() + (trxLine.hasRemarks() ? " - " + trxLine.getRemarks() : "");
        return productName;
    }

    /**
     * A line with a parent product shows the parent's price plus its own. For example, 5.00 plus
     * 1.50 shows 6.50.
     */
    private double getTrxRowProductPrice(TrxLine trxLine) {
        return trxLine.hasParentProduct() ? trxLine.getParentProduct().getPurchasePrice() + trxLine.getPurchasePrice() : trxLine.getPurchasePrice();
    }

    /**
     * Builds one row for a group of identical simple lines. Tax and total are summed, but price
     * keeps the last line's value. qty is an int, so each compound addition is cast back to int:
     * two lines of quantity 1 with tax 0.40 and total 4.40 each show quantity 2, tax 0.80 and
     * total 8.80. Name and guid come from the first line, and the whole list is the row tag, so
     * ticking the row removes every line in the group.
     */
    private TableRow getTrxTableRow(ArrayList<TrxLine> trxLines, int level, boolean deletableStatus) throws TalreroFormatter.TalreroFormatException {
        double price = 0.0, tax = 0.0, total = 0.0;
        int qty = 0;
        for (TrxLine line : trxLines) {
            qty += line.getProductQuantity();
            price = line.getPurchasePrice();
            tax += line.getPurchaseTax();
            total += line.getPurchasedTotalAmount();
        }
        TableRow trxLineRow = getTrxTableRow(trxLines.get(0), ProductsActivity.getLevel(level), deletableStatus, trxLines.get(0).getGuid(), getTrxRowProductName(level, trxLines.get(0)), price, Integer.toString(qty), tax, total);
        trxLineRow.setTag(trxLines);
        return trxLineRow;
    }

    /**
     * Creates an empty row whose spacing depends on the level string. "" gets a 5-pixel top
     * margin, and any other level except "X" gets 1 pixel and the minimum order-row height. "X"
     * marks header and footer rows, which get neither margin nor minimum height.
     */
    private TableRow getTrxTableRow(String level) {
        TableRow tRow = new TableRow(this);
        TableLayout.LayoutParams trxLineRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        if (level.compareTo("") == 0)
            trxLineRowParams.setMargins(0, 5, 0, 0);
        else if (level.compareTo("X") != 0)
            trxLineRowParams.setMargins(0, 1, 0, 0);
        tRow.setLayoutParams(trxLineRowParams);
        if (level.compareTo("X") != 0)
            tRow.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.ProductActivity_OrderTable_Row_Height));
        tRow.setGravity(Gravity.CENTER_VERTICAL);
        return tRow;
    }


    /**
     * Redraws the whole screen from the transaction: visible button groups, header row, line rows,
     * footer totals, discount rows and the trx id and table labels. It begins with
     * clearLocalMembers, so any row selection or line-level mode in progress is dropped on every
     * redraw. Callers that still need selectedRowLine must use it before calling here.
     * Double.parseDouble on the transaction's amount strings throws on non-numeric text, and
     * callers catch that.
     */
    private void handleTrxGridDisplay()
            throws PreferencesHandler.SavePreferencesException, TalreroFormatter.TalreroFormatException {

        // Resets the selection state first, so a redraw after an action never leaves a stale row
        // or line-level flag for the next menu or dialog.
        clearLocalMembers();

        LinearLayout trxPostSaveButtons = (LinearLayout) findViewById(R.id.buttonLayoutAfterSave);
        trxPostSaveButtons.setVisibility(View.GONE);

        RelativeLayout trxPreSaveButtons = (RelativeLayout) findViewById(R.id.buttonLayoutPriorSave);
        trxPreSaveButtons.setVisibility(View.VISIBLE);

        // Show the layout with Discounts if setting Allow Discounts = Y.
        String isDiscountAllowed = prefHandler.getSharedPreferenceValue(165);
        LinearLayout discountButtonsLayout = (LinearLayout) findViewById(R.id.discountButtonsLayout);
        if(isDiscountAllowed.compareTo("Y") == 0)
            discountButtonsLayout.setVisibility(View.VISIBLE);

        // if a trx is already saved, then disable modification.
        if (transaction.isPending()) {
            trxPreSaveButtons.setVisibility(View.GONE);
            discountButtonsLayout.setVisibility(View.GONE);
            LinearLayout pendingTrxButtons = (LinearLayout) findViewById(R.id.buttonLayoutPendingTrx);
            pendingTrxButtons.setVisibility(View.VISIBLE);
        }

        TableLayout.LayoutParams tableRowLayoutParams
                = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        // Populate the header first, irrespective of the fact that a transaction line is present or not.
        TableLayout trxLinesHeaderGridLayout = (TableLayout)findViewById(R.id.tableLayoutTrxHeaderLine);
        // Remove the header if it is already there.
        trxLinesHeaderGridLayout.removeAllViews();

        // The header uses the "X" row style and a disabled checkbox whose button is the platform
        // delete icon. The icon marks the column where line checkboxes select rows for removal.
        TableRow headerTrxTableRow = getTrxTableRow("X");
        headerTrxTableRow.setGravity(Gravity.CENTER_VERTICAL);

        int widthOfDeleteCheckbox = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderCheckbox_width);

        String string = getResources().getString(R.string.TrxHeaderNameCaption);
        int tableHeaderNameWidth = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);

        CheckBox itemNameCheckBox = getCheckbox(string, widthOfDeleteCheckbox + tableHeaderNameWidth, Color.GRAY, Gravity.LEFT | Gravity.CENTER_VERTICAL, true, 5, false, true);

        itemNameCheckBox.setButtonDrawable(getResources().getDrawable(android.R.drawable.ic_delete));

        headerTrxTableRow.addView(itemNameCheckBox);

        headerTrxTableRow.addView(
                getTextView(getResources().getString(R.string.TrxHeaderQtyCaption)
                        ,getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        true, 5));
        headerTrxTableRow.addView(
                getTextView(getResources().getString(R.string.TrxHeaderPriceCaption)
                        ,getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL
                        , true, 5));
        headerTrxTableRow.addView(
                getTextView(getResources().getString(R.string.TrxHeaderTaxCaption)
                        ,getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL
                        , true, 5));
        headerTrxTableRow.addView(
                getTextView(getResources().getString(R.string.TrxHeaderTotalCaption)
                        ,getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL
                        , true, 5));

        // Add the header
        trxLinesHeaderGridLayout.addView(headerTrxTableRow, tableRowLayoutParams);

        // A long press opens the context menu only for this press. The menu is registered, opened
        // and unregistered at once. A press on a checkbox is redirected to its parent TableRow,
        // because onCreateContextMenu casts the view to a TableRow.
        rowLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // This is to support the long click context menu only on row level not on the check box which has no controls.
                View mainView = view;

                if( view instanceof CheckBox)
                    mainView = (View)view.getParent();

                registerForContextMenu(mainView);
                openContextMenu(mainView);
                unregisterForContextMenu(mainView);

                return true;
            }
        };

        TableLayout trxLinesGridLayout = (TableLayout)findViewById(R.id.tableLayoutTrxLines);
        // Remove the grid if it is already there.
        trxLinesGridLayout.removeAllViews();
        // Groups come from the transaction. A group with more than one entry becomes one merged
        // row. A single entry is either a line with modifiers or, in every other case, a combo
        // line, and that cast throws if it is neither.
        ArrayList<ArrayList<TrxLine>> groupedLines = transaction.getGroupedLines();
        int trxLineCount = groupedLines.size();

        for (int lGIterator = 0; lGIterator < trxLineCount; lGIterator++) {
            // check if this sub group holds multiple records, if it does, then obviously, they are simple transaction lines.
            if (groupedLines.get(lGIterator).size() > 1) {
                // A merged group can be deleted only when its first line is not saved on the
                // server.
                trxLinesGridLayout.addView(getTrxTableRow(groupedLines.get(lGIterator), 0, !groupedLines.get(lGIterator).get(0).isSavedLine()));

            } else  // size will surely be 1
            {
                if (groupedLines.get(lGIterator).get(0) instanceof TrxLineWithModifier) {
                    // Wraps the single product in a one-element list so the loop below runs
                    // exactly once for it.
                    ArrayList<TrxLineWithModifier> purchasedProducts;
                    purchasedProducts = new ArrayList<>();
                    purchasedProducts.add((TrxLineWithModifier)groupedLines.get(lGIterator).get(0));

                    for (int ppIterator = 0; purchasedProducts != null && ppIterator < purchasedProducts.size(); ppIterator++) {

                        TrxLineWithModifier product = purchasedProducts.get(ppIterator);
                        trxLinesGridLayout.addView(getTrxTableRow(product, 0, !product.isSavedLine()));

                        ArrayList<TrxModifierSet> modifierSetList = product.getModifierSetList();
                        for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                            TrxModifierSet modifierSet = modifierSetList.get(mSetIterator);
                            ArrayList<TrxLineWithModifier> selectedModifiers = modifierSet.getSelectedModifiers();

                            for (int mIterator = 0; selectedModifiers != null && mIterator < selectedModifiers.size(); mIterator++) {
                                TrxLineWithModifier modifier = selectedModifiers.get(mIterator);
                                boolean isLineDeletable = true;

                                // A modifier chosen in a mandatory slot, or already saved, is
                                // drawn with a disabled checkbox so it cannot be removed on its
                                // own.
                                if (modifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine())
                                    isLineDeletable = false;

                                // Draws the modifier at level 1. The helper recurses into any
                                // modifiers chosen for it, one level deeper each time.
                                addProductWithModifierToOrderTable(modifier, trxLinesGridLayout, isLineDeletable, 1);
                            }
                        }
                    }
                }
                else {
                    // populate all the combo categories now.
                    TrxComboLine comboProduct = (TrxComboLine)groupedLines.get(lGIterator).get(0);
                    // Add the combo product name.
                    trxLinesGridLayout.addView(getTrxTableRow(comboProduct, 0, !comboProduct.isSavedLine()));

                    // A combo keeps its fixed products and its per-category selections in two
                    // separate lists. The loops below draw the fixed products first, then the
                    // category picks.
                    ArrayList<TrxLineWithModifier> purchasedProducts = comboProduct.getComboProducts();
                    ArrayList<TrxComboCategory> purchasedCategorySelections = comboProduct.getComboCategories();

                    for (int ppIterator = 0; purchasedProducts != null && ppIterator < purchasedProducts.size(); ppIterator++) {

                        TrxLineWithModifier product = purchasedProducts.get(ppIterator);
                        // Combo products of a group meal, or products already saved, cannot be
                        // deleted individually.
                        trxLinesGridLayout.addView(getTrxTableRow(product, 1, (comboProduct.isGroupMeal || product.isSavedLine()) ? false : true));

                        ArrayList<TrxModifierSet> modifierSetList = product.getModifierSetList();
                        for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                            TrxModifierSet modifierSet = modifierSetList.get(mSetIterator);
                            ArrayList<TrxLineWithModifier> selectedModifiers = modifierSet.getSelectedModifiers();

                            for (int mIterator = 0; selectedModifiers != null && mIterator < selectedModifiers.size(); mIterator++) {
                                TrxLineWithModifier modifier = selectedModifiers.get(mIterator);
                                boolean isLineDeletable = true;

                                if (modifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine())
                                    isLineDeletable = false;

                                // Modifiers of combo products start at level 2 and recurse deeper
                                // through the helper.
                                addProductWithModifierToOrderTable(modifier, trxLinesGridLayout, isLineDeletable, 2);
                            }
                        }
                    }

                    for (int pcsIterator = 0; purchasedCategorySelections != null && pcsIterator < purchasedCategorySelections.size(); pcsIterator++) {

                        ArrayList<TrxLineWithModifier> comboCategoryProducts = purchasedCategorySelections.get(pcsIterator).getComboCategorySelections();
                        for (int cpIterator = 0; comboCategoryProducts != null && cpIterator < comboCategoryProducts.size(); cpIterator++) {

                            TrxLineWithModifier categoryProduct = comboCategoryProducts.get(cpIterator);
                            // Category picks are drawn at level 1, and saved picks cannot be
                            // deleted.
                            trxLinesGridLayout.addView(getTrxTableRow(categoryProduct, 1, categoryProduct.isSavedLine() ? false : true));

                            ArrayList<TrxModifierSet> modifierSetList = categoryProduct.getModifierSetList();
                            for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                                TrxModifierSet modifierSet = modifierSetList.get(mSetIterator);
                                ArrayList<TrxLineWithModifier> selectedModifiers = modifierSet.getSelectedModifiers();

                                for (int mIterator = 0; selectedModifiers != null && mIterator < selectedModifiers.size(); mIterator++) {
                                    TrxLineWithModifier modifier = selectedModifiers.get(mIterator);
                                    boolean isLineDeletable = true;

                                    if (modifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine())
                                        isLineDeletable = false;

                                    // Modifiers of category picks are added directly at level 2
                                    // without going through the recursive helper.
                                    trxLinesGridLayout.addView(getTrxTableRow(modifier, 2, isLineDeletable));

                                }
                            }
                        }
                    }
                }
            }
        }

        // begin - populate the footer with Total Amount, and other section.
        TableLayout trxDetailsGridLayout = (TableLayout)findViewById(R.id.tableLayoutTrxDetails);
        // Remove the grid if it is already there.
        trxDetailsGridLayout.removeAllViews();

        // The first footer row shows the tax total in the tax column and the pre-tax amount in the
        // total column. Both are parsed from the transaction's strings and prefixed with the
        // currency symbol.
        TableRow footerLine1TrxTableRow = getTrxTableRow("X");
        String label1 = getResources().getString(R.string.TrxHeaderTotalCaption);
        int tableHeaderNameWidth1 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);
        footerLine1TrxTableRow.addView(getCheckbox(label1, widthOfDeleteCheckbox + tableHeaderNameWidth1, Color.GRAY, Gravity.LEFT, true, 2, false, false));
        footerLine1TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        false, 2));
        footerLine1TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine1TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getTax())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.WHITE,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2 ));

        footerLine1TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getPreTaxAmount())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

        trxDetailsGridLayout.addView(footerLine1TrxTableRow, tableRowLayoutParams);

        // The second footer row shows only the grand total.
        TableRow footerLine2TrxTableRow = getTrxTableRow("X");
        String label2 = getResources().getString(R.string.TrxGrandTotalCaption);
        int tableHeaderNameWidth2 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);

        footerLine2TrxTableRow.addView(getCheckbox(label2, widthOfDeleteCheckbox + tableHeaderNameWidth2, Color.GRAY, Gravity.LEFT, true, 2, false, false));

        footerLine2TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        false, 2));
        footerLine2TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine2TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine2TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getTotalAmount())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

        trxDetailsGridLayout.addView(footerLine2TrxTableRow, tableRowLayoutParams);

        // The third footer row shows the round-off amount.
        TableRow footerLine3TrxTableRow = getTrxTableRow("X");
        String label3 = getResources().getString(R.string.TrxRoundOffAmountCaption);
        int tableHeaderNameWidth3 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);
        footerLine3TrxTableRow.addView(getCheckbox(label3, widthOfDeleteCheckbox + tableHeaderNameWidth3, Color.GRAY, Gravity.LEFT, true, 2, false, false));

        footerLine3TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        false, 2));
        footerLine3TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine3TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine3TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getRoundOffAmount())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

        trxDetailsGridLayout.addView(footerLine3TrxTableRow, tableRowLayoutParams);

        // Add the list of Discounts now.
        if (transaction.isDiscounted()) {
            for (int dIterator = 0; dIterator < transaction.getAppliedDiscountsCount(); dIterator++) {
                DiscountsSummaryDTO discountsSummaryDTO = transaction.getDiscount(dIterator);

                TableRow footerLine4TrxTableRow = getTrxTableRow("X");
                footerLine4TrxTableRow.setBackgroundColor(Utilities.getTableRowBackgroundColor(devEnvironment, this));
                footerLine4TrxTableRow.setTag(discountsSummaryDTO);    // set the tag of the row to this object so that it can be used for delete invocation.

                String labelD = discountsSummaryDTO.getDisplayChar() + discountsSummaryDTO.getDiscountName();
                int tableHeaderNameWidth4 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);
                footerLine4TrxTableRow.addView(getCheckbox(labelD, widthOfDeleteCheckbox + tableHeaderNameWidth4, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, true, 5, true, true));

                footerLine4TrxTableRow.addView(
                        getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                                false, 2));

                footerLine4TrxTableRow.addView(
                        getTextView(talreroFormatter.formatAmount(discountsSummaryDTO.getDiscountPercentage()) + "%",
                                getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.WHITE,Gravity.RIGHT, false, 2));

                footerLine4TrxTableRow.addView(
                        getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                                false, 2));

                footerLine4TrxTableRow.addView(
                        getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(discountsSummaryDTO.getDiscountAmount()),
                                getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

                trxDetailsGridLayout.addView(footerLine4TrxTableRow, tableRowLayoutParams);
            }
        }

        // The net total row is drawn last, after any discount rows.
        TableRow footerLine5TrxTableRow = getTrxTableRow("X");
        String label5 = getResources().getString(R.string.TrxNetTotalCaption);
        int tableHeaderNameWidth5 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);
        footerLine5TrxTableRow.addView(getCheckbox(label5, widthOfDeleteCheckbox + tableHeaderNameWidth5, Color.GRAY, Gravity.LEFT, true, 2, false, false));

        footerLine5TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        false, 2));
        footerLine5TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine5TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine5TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getNetAmount())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

        trxDetailsGridLayout.addView(footerLine5TrxTableRow, tableRowLayoutParams);

        // end - footer


        // populate the trx details in the transaction id and table no.
        displayTransactionDetails();
    }

    /**
     * Shows the trx id label only for an id other than "-1" or "0", and the table label only when
     * the transaction has an order with a non-empty table name. The method only ever makes these
     * labels visible, so a label shown once stays shown for the life of the screen.
     */
    private void displayTransactionDetails() {
        if(transaction != null)
        {
            int backgroundColor = Utilities.getTableRowBackgroundColor(devEnvironment, this);

            TextView trxIdLabel = (TextView)findViewById(R.id.trxIdLabel);
            TextView tableNumberLabel = (TextView)findViewById(R.id.tableNumberLabel);
            LinearLayout transactionInfoLayoutWrapper = (LinearLayout)findViewById(R.id.transactionInfoLayoutWrapper);

            // show the trx id only when the transaction has a valid id.
            if(transaction.getTrxId().compareTo("-1") != 0 && transaction.getTrxId().compareTo("0") != 0 ) {
                trxIdLabel.setBackgroundColor(backgroundColor);
                trxIdLabel.setText("Trx Id:" + transaction.getTrxId());
                trxIdLabel.setVisibility(View.VISIBLE);
                transactionInfoLayoutWrapper.setVisibility(View.VISIBLE);
            }

            if(transaction.hasOrder()){
                String tableName = transaction.getOrderHeader().getTableName();
                if(tableName != null && tableName.compareTo("") != 0)
                {
                    tableNumberLabel.setBackgroundColor(backgroundColor);
                    tableNumberLabel.setText("Table:" + transaction.getOrderHeader().getTableName());
                    tableNumberLabel.setVisibility(View.VISIBLE);
                    transactionInfoLayoutWrapper.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the menu for the row whose long press opened it. v is always the TableRow, because
     * the long-press listener redirects checkbox presses to the parent row. A grouped row selects
     * its first line. The items come from transaction.getTableRowOptions and are added without
     * ids, so onMenuItemSelected must match them by title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        TableRow selectedRow = (TableRow)v;

        selectedRowLine = (selectedRow.getTag() instanceof ArrayList ? ((ArrayList<TrxLine>)selectedRow.getTag()).get(0) : (TrxLine)selectedRow.getTag());

        menu.setHeaderTitle(((CheckBox)selectedRow.getChildAt(0)).getText() + " - Options");

        List<String> tableRowMenuOptions = transaction.getTableRowOptions(true, selectedRowLine.getAllowPriceOverride(), getApplicationContext());

        for (String optionItem:tableRowMenuOptions)
        {
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, optionItem);
        }
    }

    /**
     * Matches the chosen item by its title text against the string resources, so the option names
     * and those resources must stay identical. The discount option sets line-level mode with
     * profile application and keeps the row selection by passing a null view. The tax-rule option
     * clears selectedDiscount so handleGetTransactionProfiles shows the profile grid instead of
     * the discount path. The framework handler is called in every case.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if (selectedRowLine != null) {
            if (item.getTitle().toString().equals(getResources().getString(R.string.remark))) {
                displayRemarksEntryAlert(selectedRowLine, selectedRowLine.getRemarks(), transaction.getRemarks(), getResources().getString(R.string.enterLineRemarks),null);
            }
            else if (item.getTitle().toString().equals(getString(R.string.applyDiscount))) {
                isLineLevel = true;
                applyTrxProfileInDiscount =  true;
                handleDisplayDiscounts(null);
            }
            else if (item.getTitle().toString().equals(getResources().getString(R.string.applyTaxRuleTwo))) {
                isLineLevel = true;
                selectedDiscount =  null;
                applyTrxProfileInDiscount = false;
                handleDisplayTransactionProfiles(null);
            }
            else if (item.getTitle().toString().equals(getResources().getString(R.string.changePrice))) {
                displayPriceChangeForm(selectedRowLine,getResources().getString(R.string.changePrice));
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Edits the remarks of the selected line in a dialog that cannot be cancelled by touching
     * outside it. Input is capped at 200 characters. The line's existing remark is filled in only
     * for TrxLineWithModifier lines. The card parameter is not read in this method.
     */
    public void displayRemarksEntryAlert(TrxLine selectedProduct, final String trxLineRemark, final String trxHeaderRemark, String remarksHint,
                                         final Card card) {
        TalreroAlertDialog remarkEntryPromptBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.enterRemarks), "");
        final EditText remarkEntryField = new EditText(this);
        if (selectedProduct instanceof TrxLineWithModifier){
            if (!Utilities.isNullOrEmpty(trxLineRemark)){
                remarkEntryField.setText(trxLineRemark);
            }
        }
        remarkEntryField.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        remarkEntryField.setHint(remarksHint);
        remarkEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        remarkEntryPromptBox.setCancelable(false);
        remarkEntryPromptBox.setView(remarkEntryField);
        remarkEntryPromptBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String remarks = remarkEntryField.getText().toString();
                    /*empty remarks are rejected only if they are mandatory and none exist yet*/
                    if(Utilities.isNullOrEmpty(remarks)) {
                        if (selectedProduct.isTrxLineRemarksMandatory() && Utilities.isNullOrEmpty(trxLineRemark))
                            throw new Exception(getResources().getString(R.string.lineRemarksMandatory));
                        else if (selectedProduct.isTrxHeaderRemarksMandatory() && Utilities.isNullOrEmpty(trxHeaderRemark))
                            throw new Exception(getResources().getString(R.string.enterTrxRemarks));
                    }
                    // The button handler runs before the dialog's dismiss listener, so
                    // selectedRowLine is still set here. The redraw below clears it as well.
                    if (selectedRowLine != null && !Utilities.isNullOrEmpty(remarks)) {
                        selectedRowLine.setRemarks(remarks);
                        handleTrxGridDisplay();
                        selectedRowLine = null;
                    }
                } catch (Exception e) {
                    TalreroAlertDialog remarksEntryErrorAlertDBox = new TalreroAlertDialog(TransactionActivity.this,
                            getResources().getString(R.string.enterRemarksFailedCaption),
                            getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    remarksEntryErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dismiss listener has already cleared the selection by
                                    // the time this error shows, so it is restored from the
                                    // captured line before the same dialog is shown again.
                                    selectedRowLine = selectedProduct;
                                    remarksEntryPromptObject.show();
                                }
                            });
                    remarksEntryErrorAlertDBox.show();
                }
            }
        });

        remarkEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        remarkEntryPromptBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling or finishing the dialog drops the row selection, so a later menu
                // action must come from a new long press.
                selectedRowLine = null;
            }
        });
        remarksEntryPromptObject = remarkEntryPromptBox.create();
        remarksEntryPromptObject.show();
    }

    /**
     * Asks for a new price for the selected line with numeric decimal input. The enterPrice text
     * becomes the field hint. An empty entry raises the error alert, whose OK restores the
     * selection and shows the same dialog again. Other failures are handled inside
     * updateProductPriceAndTotalAmount, so they do not reach this alert.
     */
    private void displayPriceChangeForm(TrxLine selectedProduct, final String enterPrice) {
        TalreroAlertDialog priceAlertBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.changePrice), "");
        final EditText itemPriceOverrideEntryField = new EditText(this);
        itemPriceOverrideEntryField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        itemPriceOverrideEntryField.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemPriceOverrideEntryField.setHint(enterPrice);
        itemPriceOverrideEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        priceAlertBox.setCancelable(false);
        priceAlertBox.setView(itemPriceOverrideEntryField);
        priceAlertBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String updatedPrice = itemPriceOverrideEntryField.getText().toString();
                    /*the price is mandatory*/
                    if(Utilities.isNullOrEmpty(updatedPrice)) {
                        throw new Exception(getResources().getString(R.string.priceMandatoryDialog));
                    }
                    if (selectedRowLine != null && !Utilities.isNullOrEmpty(updatedPrice)) {
                        updateProductPriceAndTotalAmount(updatedPrice);
                    }
                } catch (Exception e) {
                    TalreroAlertDialog remarksEntryErrorAlertDBox = new TalreroAlertDialog(TransactionActivity.this,
                            getResources().getString(R.string.priceChangeFailed),
                            getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    remarksEntryErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedRowLine = selectedProduct;
                                    priceOverridePromptObject.show();
                                }
                            });
                    remarksEntryErrorAlertDBox.show();
                }
            }
        });

        priceAlertBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        priceAlertBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedRowLine = null;
            }
        });
        priceOverridePromptObject = priceAlertBox.create();
        priceOverridePromptObject.show();
    }

    /*API to get and apply effects for a TextView in the TrxGrid*/
    private TextView getTextView(String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding) {
        // Builds a table cell with an explicit pixel width and a height of -2, the value of
        // WRAP_CONTENT. applyEffects then sets text, color, size and padding.
        TextView textViewField = new TextView(this);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                width, -2);
        textViewField.setLayoutParams(layoutParams);
        textViewField = applyEffects(textViewField, textToDisplay, width, colorToAssign, gravity, boldText, verticalPadding);
        return textViewField;
    }
    /**
     * Styles a cell with the given vertical padding and 5 pixels on the right. A color of -1
     * selects the theme's table-row text color instead of a literal color. Color.WHITE is the int
     * -1, so DEFAULT_THEME_TEXT_COLOR and every Color.WHITE passed here also take the theme color.
     * The text size comes from a dimension converted to dp through Utilities.
     */
    private TextView applyEffects(TextView textViewField, String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding) {
        int textSize;
        textViewField.setPadding(0, verticalPadding, 5, verticalPadding);
        textViewField.setText(textToDisplay);
        textViewField.setGravity(gravity);
        if (colorToAssign == -1)
            textViewField.setTextColor(Utilities.getTableRowBackgroundTextColor(devEnvironment));
        else
            textViewField.setTextColor(colorToAssign);
        textViewField.setWidth(width);
        textSize = Utilities.convertPixelToDp(getResources().getDimensionPixelOffset(R.dimen.Text_box_font_size),
                getResources().getDisplayMetrics().density);
        textViewField.setTextSize(textSize);
        if (boldText)
            textViewField.setTypeface(textViewField.getTypeface(), Typeface.BOLD);
        return textViewField;
    }
    /*API to get and apply effects to a Checkbox in the checkbox field of the TableRow*/
    private CheckBox getCheckbox(String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding, boolean checkBoxStatus, boolean isShowCheckBoxButton) {
        // CheckBox extends TextView, so the shared text styling applies before the box is enabled
        // or disabled. When the box itself should not show, it gets a transparent button drawable
        // and a left padding equal to the checkbox column width. Footer labels then line up with
        // line names that sit beside a real box.
        CheckBox checkBox = new CheckBox(this);
        checkBox = (CheckBox)applyEffects(checkBox, textToDisplay, width, colorToAssign, gravity, boldText, verticalPadding);
        checkBox.setEnabled(checkBoxStatus);
        Drawable transparentDrawable;
        if (!isShowCheckBoxButton) {
            transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            checkBox.setButtonDrawable(transparentDrawable);
            checkBox.setPadding(getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderCheckbox_width), verticalPadding, 0, verticalPadding);
        }
        return checkBox;
    }

	/**
	 * A failed card fetch only shows an alert. The method then goes on to the saved-transaction
	 * display with "OK" in either case.
	 */
	private void handleFetchCardDetails(String result) {
		if (result.compareTo("OK") != 0){
			TalreroAlertDialog cardDetailFetchFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.fetchCardDetailsFailedCaption),
					getResources().getString(R.string.cardInfoFetchFailed) + result);
			cardDetailFetchFailed.show();
		}
        handleSaveTrxDisplay("OK");
	}

    /**
     * Asks for a tent number before payment when tent numbers are enabled and the transaction has
     * no order yet. OK stores it in the order header and continues to payment. Cancel removes the
     * order header and still continues. An empty entry throws NumberFormatException on purpose, so
     * it shares the invalid-number alert, which shows the same dialog again. The cardNumber
     * argument is not read here.
     */
    private void getTentNoAndSaveTransaction(final String cardNumber, final String loginId, final String macAddress) throws PreferencesHandler.SavePreferencesException {
        TalreroAlertDialog tentNoEntryPromptBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.enterTentNoCaption), "");
        final EditText tentNoEntryField = new EditText(this);
        tentNoEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
        tentNoEntryField.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tentNoEntryPromptBox.setCancelable(false);
        tentNoEntryPromptBox.setView(tentNoEntryField);
        tentNoEntryPromptBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String tentNumber = tentNoEntryField.getText().toString();
                    if (tentNumber.compareTo("") == 0) {
                        throw new NumberFormatException(getResources().getString(R.string.tentNumberMandatoryMessage));
                    }
                    updateOrderHeader(loginId, macAddress, tentNumber);
                    handlePaymentButtonAction(loginId, macAddress);
                } catch (NumberFormatException e) {
                    TalreroAlertDialog invalidTentNoAlertDBox = new TalreroAlertDialog(TransactionActivity.this,
                            getResources().getString(R.string.invalidTentNumberCaption),
                            getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    invalidTentNoAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    tentNoEntryPromptObject.show();
                                }
                            });
                    invalidTentNoAlertDBox.show();
                }
            }
        });

        tentNoEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                transaction.setOrderHeader(null);
                handlePaymentButtonAction(loginId, macAddress);
            }
        });
        tentNoEntryPromptObject = tentNoEntryPromptBox.create();
        tentNoEntryPromptObject.show();
    }

    /**
     * Creates an OPEN order header dated today (yyyy-MM-dd) with the tent number as its table
     * number, or only replaces the table number on an existing header. Integer.parseInt on the trx
     * id throws NumberFormatException for a non-numeric id. Inside the tent dialog that error
     * lands in the same catch as an invalid tent number.
     */
    private void updateOrderHeader(String loginId, String macAddress, String tentNumber) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        OrderHeader orderHeader = transaction.getOrderHeader();
        if (orderHeader == null) {
            orderHeader = new OrderHeader(-1, tentNumber, "", loginId, "", "OPEN",
                    simpleDateFormat.format(new Date()), "0.0", -1,
                    Integer.parseInt(transaction.getTrxId()), macAddress, "");
        } else {
            orderHeader.setTableNumber(tentNumber);
        }
        transaction.setOrderHeader(orderHeader);
    }


    private void handlePaymentButtonAction(String loginId, String macAddress) {
        try {
            // selectedPaymentButton must be set before this runs. Exact tender pays in cash. An
            // order-type group with no printer override rule saves as an order, then pays. Everything
            // else opens the payment screen. Any exception is shown in an alert.
            if (selectedPaymentButton.getId() == R.id.exactTenderButton) {
                handleExactTenderPayment(loginId, macAddress);
            } else if (transaction.getOrderTypeGroupId() > -1
                    && trxPosPrinterOverrideRulesDTO == null) {
                // Reached for an order-type transaction before an override rule exists. The order
                // is saved with the "PAYMENT" option, which passes through printer override
                // selection before payment continues.
                performSaveOrderAndGetTransactionCall("PAYMENT");
            } else {
                callPaymentActivity();
            }
        } catch (Exception e) {
            TalreroAlertDialog paymentFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.paymentFailMessage), "" + e.getMessage());
            paymentFailedAlert.show();
        }
    }

    /**
     * Takes the first mode listed under "Cash" in paymentModesList. A missing list, key or entry
     * is rethrown with the cash-payment failure text in front, then the balance is paid in full.
     */
    private void handleExactTenderPayment(String loginId, String macAddress) throws Exception {
        PaymentModeDTO cashPaymentMode;
        try {
            cashPaymentMode = (PaymentModeDTO) paymentModesList.get("Cash").get(0);
        } catch (Exception e) {
            throw new Exception(getResources().getString(R.string.cashPaymentFailMessage)
                    + e.getMessage());
        }
        applyExactTenderAndSaveTransaction(cashPaymentMode);
    }


    /*survey*/
    private void fetchSurvey()  {
        // Asks the server for surveys tied to the transaction header. An object id of -1 is passed
        // because the transaction may not have an id yet. FetchSurveyTask reports to
        // handleFetchSurveyResponse.
        String objectName = "TRX_HEADER", macAddress = devEnvironment.getMacId(), criteria = "Transaction";
        FetchSurveyTask fetchSurveyTask = new FetchSurveyTask();
        fetchSurveyTask.execute(-1, objectName, macAddress, criteria);
    }
    /**
     * When surveys exist, starts SurveyActivity with the mappings, the survey list and the
     * registered customer id from preference 126, where an empty value becomes -1. Its result
     * comes back through onActivityResult. With no surveys, payment continues at once. A failed
     * fetch shows a non-cancellable alert whose OK also continues to payment, so a survey problem
     * never blocks paying.
     */
    private void handleFetchSurveyResponse(String status, CustomerMappingList customerMappingList, CustomerSurveyList customerSurveyList) {
        try {
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            }
            if (customerSurveyList.size() > 0) {
                int registeredCustomerId;
                try {
                    if (prefHandler.getSharedPreferenceValue(126).compareTo("") == 0)
                        registeredCustomerId = -1;
                    else
                        registeredCustomerId = Integer.parseInt(prefHandler.getSharedPreferenceValue(126));
                } catch (PreferencesHandler.SavePreferencesException e) {
                    throw new Exception("Registered Customer Id fetch failed. " + e.getMessage());
                }
                Intent intent = new Intent(this, SurveyActivity.class);
                intent.putExtra("customerMappingList", customerMappingList);
                intent.putExtra("customerSurveyList", customerSurveyList);
                intent.putExtra("customerId", registeredCustomerId);
                intent.putExtra("trxId", -1);
                intent.putExtra("objectName", "TRX_HEADER");
                startActivityForResult(intent, 4);
            } else {
                handlePayment();
            }
        } catch (Exception e) {
            TalreroAlertDialog fetchSurveyFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.fetchSurveyFailedCaption),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchSurveyFailedAlert.setCancelable(false);
            fetchSurveyFailedAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    handlePayment();
                }
            });
            fetchSurveyFailedAlert.show();
        }
    }


    /**
     * Handles every child screen started with request code 4, choosing the branch by result code.
     * Each branch that returns a transaction restores its lists with convertGsonToList and redraws
     * before deciding what comes next. A null intent or missing extra throws into the catch, which
     * shows the message in an alert.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 4) {
                switch (resultCode) {
                    // An open, saved transaction goes on to the survey upload, which leads to
                    // printing. A closed one that is not pending gets the saved-transaction
                    // display.
                    case 5:
                        transaction = (Transaction)data.getExtras().getSerializable("Transaction");
                        transaction.convertGsonToList();
                        handleTrxDetailsDisplay("OK");
                        if (transaction.isOpen()) {
                            if (transaction.isSaved())
                                handleUpdateSurvey();
                        } else {
                            if (!transaction.isPending())
                                handleSaveTrxDisplay("OK");
                        }
                        break;
                    case 9000: { //authorization result
                        Bundle bundle = data.getExtras();
                        String status = bundle.getString("Status");
                        // The status "Exit" is ignored. "Success" with the home sub-request
                        // releases the reader and calls the base home handler directly, skipping
                        // this class's customer-mode check, which is what asked for the
                        // authorization in the first place.
                        if (status.compareTo("Exit") != 0){
                            if (status.compareTo("Success") == 0) {
                                int subRequestCode = bundle.getInt("SubRequest");
                                if (subRequestCode == 4000) {
                                    releaseBarcodeReader();
                                    super.handleFoundationHome(findViewById(R.id.iconFoundationHome));
                                } else {
                                    throw new Exception(getResources().getString(R.string.subRequestNotHandled) + subRequestCode);
                                }
                            } else {
                                TalreroAlertDialog authorizeFailed = new TalreroAlertDialog(this,
                                        getResources().getString(R.string.authorizationFailedCaption),
                                        "" + status);
                                authorizeFailed.show();
                            }
                        }
                        break;
                    }
                    case 11000: {
                        Bundle bundleObject = data.getExtras();
                        transaction = (Transaction) bundleObject.getSerializable("Transaction");
                        transaction.convertGsonToList();
                        // A returned transaction that is open and saved shows the order-created
                        // display, unless the user left through the payment cancel button. A
                        // closed transaction shows the saved-transaction display.
                        boolean cancelPaymentButtonClicked = bundleObject.getBoolean("PAYMENT_CANCEL_BUTTON_CLICK_EXTRA");
                        handleTrxDetailsDisplay("OK");
                        if (transaction.isOpen()) {
                            if (transaction.isSaved() && !cancelPaymentButtonClicked)
                                handleSaveOrderDisplay("OK");
                        } else
                            handleSaveTrxDisplay("OK");
                        break;
                    }
                    case 3000: {
                        Bundle bundle = data.getExtras();
                        // Takes the answers from the survey screen when it sends them, then
                        // continues to payment even when it sends none.
                        if (bundle != null && bundle.containsKey("answeredSurveys")) {
                            answeredSurveys = (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>) bundle.getSerializable("answeredSurveys");
                        }
                        handlePayment();
                        break;
                    }
                    default:
                        throw new Exception(getResources().getString(R.string.unHandledResultCode) + resultCode);
                }
            } else {
                throw new Exception(getResources().getString(R.string.invalidRequestCode) + requestCode);
            }
        } catch (Exception e){
            TalreroAlertDialog handleActivityResultFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.handleActivityResultFail),
                    "" + e.getMessage());
            handleActivityResultFailed.show();
        }
    }

    /**
     * Saves and closes the transaction in the background. This three-argument params constructor
     * takes the MAC address before the login id. The registered customer id is added when
     * preference 126 holds one. The result goes through handleSaveTransactionWsCall.
     */
    private void saveTransaction(String loginId, String macAddress) throws PreferencesHandler.SavePreferencesException {
        TransactionParams transactionParams = new TransactionParams(
                        macAddress,
                        loginId,
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        setCustomerIdToTranscationParams(transactionParams);
        SaveTransactionDetailsTask transactionSaveTask = new SaveTransactionDetailsTask();
        transactionSaveTask.execute(transactionParams);
    }

    /**
     * Sends the device MAC id to ChangeTrxStatusTask, whose result is shown by
     * handleStatusChangeDisplay.
     */
    private void changeTrxStatus(String macAddress){
        ChangeTrxStatusTask changeTrxStatusTask = new ChangeTrxStatusTask();
        changeTrxStatusTask.execute(macAddress);
    }

    private void handleSaveTransactionWsCall(String result) {
        handleSaveTrxDisplay(result);
    }

    /**
     * Redraws and closes any pending alert before looking at the result, so the grid reflects the
     * transaction in both cases. On failure the last failed payment is removed from the
     * transaction. On success the screen switches to the post-save buttons and locks the rows,
     * then the chain runs survey upload, then printing. The catch always shows serverResponse as
     * its message.
     */
    private void handleSaveTrxDisplay(String serverResponse) {
        try {
            handleTrxGridDisplay();
            closeCurrentAlertOnScreen();
            if (serverResponse.compareTo("OK") != 0) {
                transaction.removeLastFailedPayment();
                throw new Exception(serverResponse);
            }
            TextView trxDetailsTV = (TextView) findViewById(R.id.labelTrxStatus);
            String responseMessage = getResources().getString(R.string.TransactionSavedMsg) + " " + transaction.getTrxId();
            trxDetailsTV.setVisibility(View.VISIBLE);
            trxDetailsTV.setText(responseMessage);

            // A failure to send the order to the kitchen printer or display does not undo the
            // save. It is only reported in its own alert.
            if (transaction.didPrintKotKDSFail()) {
                TalreroAlertDialog printKotKDSFailed = new TalreroAlertDialog(this,
                        getResources().getString(R.string.printKOTFail), "" + transaction.getPrintKotKDSStatus());
                printKotKDSFailed.show();
            }
            RelativeLayout trxPriorSaveButtons = (RelativeLayout) findViewById(R.id.buttonLayoutPriorSave);
            trxPriorSaveButtons.setVisibility(View.GONE);
            LinearLayout trxPendingButtons = (LinearLayout) findViewById(R.id.buttonLayoutPendingTrx);
            trxPendingButtons.setVisibility(View.GONE);
            LinearLayout trxPostSaveButtons = (LinearLayout) findViewById(R.id.buttonLayoutAfterSave);
            trxPostSaveButtons.setVisibility(View.VISIBLE);

            if (devEnvironment.isCustomerMode()) {
                Button goBackButton = (Button) findViewById(R.id.trxGoBackButton);
                goBackButton.setVisibility(View.GONE);
            }

            disableLineCheckBoxes();
            // Starts the chain that posts any survey answers and then prints. The registered
            // customer is cleared right after the chain has started.
            handleUpdateSurvey();
            clearRegisterdCustomerNameFromSharedPreference();
        } catch (Exception e) {
            TalreroAlertDialog trxSaveCallResultDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.TrxServerCallCaption), serverResponse);
            trxSaveCallResultDBox.show();

        }
    }

    /**
     * Reads preference 127 as the feedback switch and treats a read failure as "N". Answers are
     * uploaded only when it is "Y" and the map holds entries. Every other case goes straight to
     * the print step as if the upload had succeeded.
     */
    private void handleUpdateSurvey() {
        String customerFeedbackEnabled = "N";
        try {
            customerFeedbackEnabled = this.prefHandler
                    .getSharedPreferenceValue(127);
        } catch (PreferencesHandler.SavePreferencesException e) {
            //ignore the preference
        }

        if (customerFeedbackEnabled.compareTo("Y") == 0) {
            if (answeredSurveys != null && answeredSurveys.size() > 0) {
                updateSurveyDetails(answeredSurveys, transaction.getTrxId());
            } else {
                handleUpdateSurveyResponse("OK");
            }
        } else {
            handleUpdateSurveyResponse("OK");
        }
    }

    /**
     * Runs UpdateSurveyTask with the answers and the trx id as a string. The task parses that
     * string back to an int.
     */
    private void updateSurveyDetails(HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys, String trxId) {
        UpdateSurveyTask updateSurveyTask = new UpdateSurveyTask();
        updateSurveyTask.execute(answeredSurveys, trxId);
    }

    /**
     * Moves on to printing after the survey upload. A failed upload shows a non-cancellable alert
     * whose OK still prints, so a survey error never blocks the receipt.
     */
    private void handleUpdateSurveyResponse(String status) {
        try {
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            }
            //remove answered surveys from previous trx if any else it will be posted again
            if (answeredSurveys != null) {
                answeredSurveys.clear();
            }
            handlePrint();
        } catch (Exception e) {
            TalreroAlertDialog updateSurveyFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.orderSaveFail), "" + e.getMessage());
            updateSurveyFailed.setCancelable(false);
            updateSurveyFailed.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    handlePrint();
                }
            });
            updateSurveyFailed.show();
        }
    }

    /**
     * Decides after a save whether to print automatically, ask, or do nothing. Open transactions
     * are skipped. The printer address is resolved as in printReciepts: a fixed address string
     * when the device manufacturer is in the preference 229 list, otherwise preference 60. A bad
     * or empty lookup, or an empty address, falls back to the printer type in preference 218.
     */
    private void handlePrint() {
        if (!transaction.isOpen()) {
            String printerMac;
            try {
                String printerName = this.prefHandler.getSharedPreferenceValue(69);
                try {
                    String adyenManufacturerLookupString = this.prefHandler.getSharedPreferenceValue(229);
                    Type type = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    // Gson returns null for an empty string, and contains on that null throws.
                    // That exception is caught below and sends the code to the preference 218
                    // fallback.
                    ArrayList<String> lookupGsonData = new Gson().fromJson(adyenManufacturerLookupString, type);
                    String s = android.os.Build.MANUFACTURER;
                    if (lookupGsonData.contains(android.os.Build.MANUFACTURER)) {
                        //Adyen
                        printerMac = "AA:BB:CC:DD:EE:FF";
                    } else {
                        printerMac = this.prefHandler.getSharedPreferenceValue(60);
                        if ("".equals(printerMac)) {
                            throw new Exception();
                        }
                    }
                } catch (Exception e) {
                    String selectedPrinter = this.prefHandler.getSharedPreferenceValue(218);
                    if ("Adyen".equalsIgnoreCase(selectedPrinter)) {
                        printerMac = "AA:BB:CC:DD:EE:FF";
                    } else {
                        printerMac = this.prefHandler.getSharedPreferenceValue(60);
                    }
                }
                Button printButton = (Button) findViewById(R.id.printTrxInfoButton);
                // Printing goes ahead when the printer name is "NONE". It also goes ahead when
                // there is an address, the print button is enabled and printStatus is not "N".
                // Inside, "Y" clicks the print button and "A" asks first. A "No" answer only
                // restores the button states.
                if ((printerName.compareTo("NONE") == 0) || ((printerMac.compareTo("") != 0) && printButton.isEnabled() && (this.printStatus.compareTo("N") != 0))) {
                    if (printStatus.compareTo("Y") == 0) {
                        printButton.performClick();
                    } else if (printStatus.compareTo("A") == 0) {
                        TalreroAlertDialog printConfirmationPrompt = new TalreroAlertDialog(this, getResources().getString(R.string.transactionPrint), getResources().getString(R.string.transactionPrintMesaage));
                        printConfirmationPrompt.setCancelable(false);
                        printConfirmationPrompt.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                handlePrintTrxReceipt(printButton);
                            }
                        });
                        printConfirmationPrompt.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                handlePrintButtonStatus();
                            }
                        });
                        printConfirmationPrompt.show();
                    }
                }
            } catch (PreferencesHandler.SavePreferencesException e) {
                TalreroAlertDialog printFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.prefsFetchFailedCaption), getResources().getString(R.string.autoPrintReciptFailMessage) + e.getMessage());
                printFailedAlert.show();
            } catch (Exception e) {
                TalreroAlertDialog printFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.printFail), getResources().getString(R.string.printReciptFailMessage) + e.getMessage());
                printFailedAlert.show();
            }
        }
    }

    /**
     * Saves the transaction as an order without paying. Transactions with waiver products go
     * through the save-and-reload path, whose "SAVE" option ends in callSaveOrderDetailsTask after
     * waiver checks. Others save directly.
     */
    public void handleSaveButtonClick(View view) {
        try {
            performPreSaveValidation();
            if (transaction.getWaiverEnabledProductsAdded()) {
                performSaveOrderAndGetTransactionCall("SAVE");
            } else {
                //create a task and saves a pending order Status
                callSaveOrderDetailsTask();
            }
        } catch (Exception ex) {
            TalreroAlertDialog orderSaveFailedDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.orderSaveFail), "" + ex.getMessage());
            orderSaveFailedDBox.show();
        }
    }

    /**
     * Saves an order through SaveOrderDetailsTask, which adds to the existing order when the trx
     * id is above zero and creates one otherwise. The card number from preference 5 is passed as
     * the first task argument. The registered customer id is added when present.
     */
    public void callSaveOrderDetailsTask() throws Exception {
        TransactionParams transactionParams = new TransactionParams(devEnvironment.getMacId()
                , this.prefHandler.getSharedPreferenceValue(0)
                , true, "", "", "", "", -1, "", -1, "", "", "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        //clear trx payment for save order call
        transaction.setTrxPayments(null);
        setCustomerIdToTranscationParams(transactionParams);
        SaveOrderDetailsTask saveOrderDetailsTask = new SaveOrderDetailsTask();
        saveOrderDetailsTask.execute(prefHandler.getSharedPreferenceValue(5), transactionParams);
    }

    /**
     * Completes the transaction only when it has waiver products, a server trx id of 0 or more, or
     * an order type group. In any other case the button does nothing and shows no message.
     */
    public void handleCompleteButtonClick(View view) {
        try {
            performPreSaveValidation();
            if (transaction.getWaiverEnabledProductsAdded() ||
                    Integer.parseInt(transaction.getTrxId()) > -1 ||
                    transaction.getOrderTypeGroupId() > -1) {
                performSaveOrderAndGetTransactionCall("COMPLETE");
            }
        } catch (Exception ex) {
            TalreroAlertDialog orderSaveFailedDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.trxCompleteFailed), "" + ex.getMessage());
            orderSaveFailedDBox.show();
        }
    }

    /**
     * Closes the card-fetch alert, then on success shows the trx id and any kitchen print failure
     * both in the status label and in a non-cancellable alert. That alert's OK clicks the
     * cancel-transaction button, so whatever handler that button carries runs next. The screen is
     * locked to the post-save buttons behind the alert.
     */
    private void handleSaveOrderDisplay(String serverResponse) {
        closeCurrentAlertOnScreen();
        if (serverResponse.compareTo("OK") == 0) {
            TextView trxDetailsTV = (TextView) findViewById(R.id.labelTrxStatus);
            String title = getResources().getString(R.string.orderCreatedSucessMessage);
            String message = getResources().getString(R.string.transactionSavedSuceessMessage)
                    + transaction.getTrxId() + ".";
            if (transaction.didPrintKotKDSFail()) {
                message = message + "\n" + getResources().getString(R.string.printKOTFail) + transaction.getPrintKotKDSStatus();
            }
            trxDetailsTV.setVisibility(View.VISIBLE);
            trxDetailsTV.setText(message);
            TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this, title, message);
            orderCreatedAlertDBox.setCancelable(false);
            orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Button trxCancelButton = (Button) findViewById(R.id.cancelTrxButton);
                    trxCancelButton.performClick();
                }
            });
            orderCreatedAlertDBox.show();
            RelativeLayout trxPriorSaveButtons = (RelativeLayout) findViewById(R.id.buttonLayoutPriorSave);

            trxPriorSaveButtons.setVisibility(View.GONE);
            LinearLayout trxPostSaveButtons = (LinearLayout) findViewById(R.id.buttonLayoutAfterSave);
            trxPostSaveButtons.setVisibility(View.VISIBLE);
            disableLineCheckBoxes();
            clearRegisterdCustomerNameFromSharedPreference();
        } else {
            TalreroAlertDialog trxSaveCallResultDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.TrxServerCallCaption), serverResponse);
            trxSaveCallResultDBox.show();
        }
    }

    /**
     * Cancelling only leaves the screen. Nothing is sent to the server here.
     */
    public void handleCancelTransaction(View currentView) {
        handleGoHome(currentView);
    }

    /**
     * Returns to the product screen and finishes this one without passing the transaction along,
     * so the lines shown here are not carried over. Preference 5 is left as it is, unlike in
     * handleGoHome.
     */
    public void handleClearCardTrxDetails(View currentView) {
        this.releaseBarcodeReader();
        clearRegisterdCustomerNameFromSharedPreference();
        playButtonSound();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ProductsActivity");
        startActivity(i);
        finish();
    }

    /**
     * Leaves for the login screen when login is needed for every transaction, otherwise for the
     * card screen. Before that it clears the stored card number (preference 5), the values cleared
     * by performPreExitOperation and the registered customer. FLAG_ACTIVITY_CLEAR_TOP makes the
     * platform finish whatever sits above the target activity if that activity is already in the
     * task. Any exception shows the exit-failure alert.
     */
    public void handleGoHome(View currentView) {
        try {
            playButtonSound();
            releaseBarcodeReader();
            performPreExitOperation();
            this.prefHandler.saveSharedPrefProperty(5, "");
            clearRegisterdCustomerNameFromSharedPreference();
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //Re login is Enabled
            //Return to Login Activity
            if (user != null && user.loginRequiredForEachTrx()) {
                i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LoginActivity");
            } else {
                i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
            }
            startActivity(i);
        } catch (Exception ex) {
            TalreroAlertDialog productListDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.TransactionExitCaption),
                    getResources().getString(R.string.TransactionExitMsg) +
                            ex.getMessage());
            productListDBox.show();
        }
    }

    /**
     * Returns to the product screen without the transaction, like the clear action, but also runs
     * performPreExitOperation first.
     */
    public void handleBackToProduct(View currentView) {
        playButtonSound();
        releaseBarcodeReader();
        performPreExitOperation();
        clearRegisterdCustomerNameFromSharedPreference();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ProductsActivity");
        startActivity(i);
        finish();
    }

    /**
     * Disables home, back and print until the print attempt ends. handlePrintButtonStatus or
     * handlePrintException turns them on again. After a failed print reprint_none is
     * "ASK_FOR_REPRINT", so the user confirms first, and the flag goes back to "No_Reprint" as
     * soon as the question is shown.
     */
    public void handlePrintTrxReceipt(View currentView) {
        try {
            playButtonSound();
            changeAfterSaveLytBtnStatus(false, false, false);
            if (reprint_none.compareTo("No_Reprint") == 0) {
                checkRecieptTypeToBePrinted();
            } else if (reprint_none.equals("ASK_FOR_REPRINT")) {
                AlertDialog.Builder rePrintTranscationReciept = new AlertDialog.Builder(this);
                rePrintTranscationReciept.setCancelable(false);
                rePrintTranscationReciept.setTitle(getResources().getString(R.string.rePrintTranscationRecieptTitle));
                rePrintTranscationReciept.setMessage(getResources().getString(R.string.rePrintTranscationRecieptMessage));
                rePrintTranscationReciept.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int arg1) {
                        try {
                            checkRecieptTypeToBePrinted();
                        } catch (Exception e) {
                            TalreroAlertDialog printFailedAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.reprintFailMessage), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                            printFailedAlert.show();
                        }
                    }
                });
                rePrintTranscationReciept.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        handlePrintButtonStatus();
                    }
                });
                rePrintTranscationReciept.show();
                reprint_none = "No_Reprint";
            } else {
                checkRecieptTypeToBePrinted();
            }
        } catch (Exception e) {
            TalreroAlertDialog printFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.initailPrintFail), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            printFailedAlert.show();
        }
    }

    /**
     * Sets the enabled state of the three post-save buttons together. Passing false for all three
     * locks the screen while a print runs.
     */
    private void changeAfterSaveLytBtnStatus(Boolean goHomeBtnStatus, Boolean goBackBtnStatus, Boolean printBtnStatus) {
        Button goHome = (Button) findViewById(R.id.goHomeButton);
        Button goBack = (Button) findViewById(R.id.trxGoBackButton);
        Button print = (Button) findViewById(R.id.printTrxInfoButton);
        goHome.setEnabled(goHomeBtnStatus);
        goBack.setEnabled(goBackBtnStatus);
        print.setEnabled(printBtnStatus);
    }

    /**
     * Sends the transaction back to the product screen for more items and finishes this screen.
     * The lists are converted to Gson form first, because the receiver restores them with
     * convertGsonToList. The answered surveys travel along under the same key that
     * handleTransactionDisplay reads.
     */
    public void handleAddExtraProducts(View currentView) {
        this.releaseBarcodeReader();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ProductsActivity");
        transaction.convertListToGson();
        i.putExtra("Answered survey", answeredSurveys);
        i.putExtra("Transaction", transaction);
        startActivity(i);
        finish();
    }

    /**
     * Removes every ticked line row and every ticked discount row, then refetches the transaction
     * from the server so totals are recalculated. A grouped row removes all the lines in its tag.
     * A single row removes by guid. Any error in either pass shows an alert and stops before the
     * refetch. When nothing is ticked nothing changes and no call is made.
     */
    public void handleRemoveExtraProducts(View currentView) {
        boolean isLineDeleted = false;
        TableLayout trxLinesGridLayout = (TableLayout) findViewById(R.id.tableLayoutTrxLines);
        TableLayout trxDetailsGridLayout = (TableLayout) findViewById(R.id.tableLayoutTrxDetails);
        int rIterator;
        try {
            for (rIterator = 0; rIterator < trxLinesGridLayout.getChildCount(); rIterator++) {
                TableRow row = (TableRow) trxLinesGridLayout.getChildAt(rIterator);
                View view = row.getChildAt(0);
                // Rows without a checkbox in the first cell, such as the "add products" message
                // row, are skipped.
                if (view instanceof CheckBox) {
                    if (((CheckBox) view).isChecked()) {
                        Object rowTag = row.getTag();
                        if (rowTag instanceof ArrayList) {
                            transaction.removeLines((ArrayList) rowTag);
                            isLineDeleted = true;
                        } else {
                            transaction.removeLine(((TrxLine) rowTag).getGuid());
                            isLineDeleted = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog removeProductFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.removeProductsFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            removeProductFailedAlert.show();
            return;
        }
        try {
            for (rIterator = 0; rIterator < trxDetailsGridLayout.getChildCount(); rIterator++) {
                TableRow row = (TableRow) trxDetailsGridLayout.getChildAt(rIterator);
                View view = row.getChildAt(0);
                if (view instanceof CheckBox) {
                    if (((CheckBox) view).isChecked() && row.getTag() != null && row.getTag() instanceof DiscountsSummaryDTO) {
                        DiscountsSummaryDTO discountsSummaryDTO = ((DiscountsSummaryDTO) row.getTag());
                        // The OR keeps isLineDeleted true once any line or discount has been
                        // removed.
                        isLineDeleted |= transaction.removeDiscountLine(discountsSummaryDTO.getDiscountId());
                    }
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog removeProductFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.removeDiscountFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            removeProductFailedAlert.show();
            return;
        }
        // With lines left, the server recalculates only if something was actually removed. With no
        // lines left, no call is made. Discounts are cleared locally and both tables are replaced
        // by one red hint row, while the header table stays.
        if (transaction.getLineCount() > 0) {
            if (isLineDeleted) {
                try {
                    fetchTransactionDetails(this.prefHandler.getSharedPreferenceValue(0),
                            devEnvironment.getMacId());
                } catch (Exception Ex) {
                    TalreroAlertDialog trxSetupFetchFailedAlert = new TalreroAlertDialog(this,
                            getResources().getString(R.string.TransactionSetupFetchCaption), "" + Ex.getMessage());
                    trxSetupFetchFailedAlert.show();
                }
            }
        } else {
            transaction.clearAppliedDiscounts();
            trxLinesGridLayout.removeAllViews();
            trxDetailsGridLayout.removeAllViews();
            TableLayout.LayoutParams tableRowFtrLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tableRowFtrLayoutParams.setMargins(5, 10, 5, 0);
            TableRow newRow = new TableRow(this);
            newRow.addView(
                    getTextView(getResources().getString(R.string.addProductsToProcessTransactionMessage),
                            getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxErrorMessage_width),
                            Color.RED,
                            Gravity.LEFT,
                            false,
                            5));
            trxLinesGridLayout.addView(newRow, tableRowFtrLayoutParams);
        }
    }

    /**
     * Returns true when a bonded device has exactly the stored address. String.equals is
     * case-sensitive, so the stored address must use the same case as BluetoothDevice.getAddress.
     * With no bonded devices it returns false.
     */
    private boolean isDevicePaired(String macAddress) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // There are paired devices. Compare the address of each paired device.
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice pairedDevice = iterator.next();
                String deviceMac = pairedDevice.getAddress();
                if (deviceMac.equals(macAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the post-save buttons back on and shows an alert chosen by the exception type string.
     * Each matched type also sets printStatus to "A", so the next automatic print after a save
     * asks first. PrintAsyncTask and PrintKOTAsyncTask report only "ConnectionException" and
     * "Exception".
     */
    public void handlePrintException(String exceptionType, String exceptionMessage) {
        changeAfterSaveLytBtnStatus(true, true, true);
        if (exceptionType.equals("ConnectionException")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), getResources().getString(R.string.unableToPrintCheckDeviceMsg));
            alertDialog.show();
        }
        if (exceptionType.equals("PrintException")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), exceptionMessage);
            alertDialog.show();
        }
        if (exceptionType.equals("Exception")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), getResources().getString(R.string.exceptionTitle) + exceptionMessage);
            alertDialog.show();
        }
    }

    /**
     * Called after each receipt prints, with the printed entry already removed. The first
     * remaining entry is printed by a new PrintAsyncTask, whichever branch is taken, so receipts
     * go out one per task in map order. An empty map ends the chain by updating the print button.
     */
    private void handlePrintPendingReceipts(String bluetoothPrinterMacAddress, LinkedHashMap<String, Object> receipts) {
        if (receipts.size() > 0) {
            if (((String) receipts.keySet().toArray()[0]).startsWith("MerchantReceipt")) {
                PrintAsyncTask asyncTask = new PrintAsyncTask();
                asyncTask.execute(bluetoothPrinterMacAddress, receipts);
            } else {
                PrintAsyncTask asyncTask = new PrintAsyncTask();
                asyncTask.execute(bluetoothPrinterMacAddress, receipts);
            }
        } else {
            handlePrintButtonStatus();
        }
    }

    /**
     * Re-enables home and back, and enables print when preference 117 is "Y" or restricted
     * reprints remain. The counter drops by one each time print is enabled, even when the
     * preference alone allowed it. A preference read failure shows an alert and leaves the buttons
     * as they were.
     */
    private void handlePrintButtonStatus() {
        Boolean printEnabled = false;
        try {
            printEnabled = prefHandler.getSharedPreferenceValue(117).compareTo("Y") == 0 ? true : false;
            if (printEnabled || (restrictedNoOfPrint > 0)) {
                changeAfterSaveLytBtnStatus(true, true, true);
                restrictedNoOfPrint--;
            } else {
                changeAfterSaveLytBtnStatus(true, true, false);
            }
        } catch (PreferencesHandler.SavePreferencesException e) {
            TalreroAlertDialog PreFetchFailAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.prefsFetchFailedCaption),
                    getResources().getString(R.string.reprintFailMessage) + "\n"
                            + getResources().getString(R.string.exceptionTitle) + e.getMessage());
            PreFetchFailAlert.show();
        }
    }

    //Method to dismiss the alert/dBox currently on the screen if any, so that the new one can be displayed on top of it
    public void closeCurrentAlertOnScreen()
    {
        // Only the alert stored in currentAlertDBoxOnScreen is affected. The field is cleared even
        // when the alert is already hidden, so a second call does nothing.
        if(currentAlertDBoxOnScreen != null && currentAlertDBoxOnScreen.isShowing())
            currentAlertDBoxOnScreen.dismiss();
        currentAlertDBoxOnScreen = null;
    }

    /**
     * Starts the card fetch and shows a "fetching" alert, kept as the current alert so the result
     * display can close it. A write-capable reader needs the customer code from preference 15, and
     * a non-numeric value throws before the task starts. Any failure is rethrown with only its
     * message.
     */
    private void fetchCardDetails(String cardNumber) throws Exception {
        TalreroAlertDialog cardNumberFetchedAlertDBox;
        int customerCode = -1;

        try
        {
            if(devEnvironment.isCardReaderWriteCapable()) //Write capable card reader/writer. Parse the customer code
                customerCode = Integer.parseInt(prefHandler.getSharedPreferenceValue(15));

            FetchCardDetailsTask fetchCardDetailsTask = new FetchCardDetailsTask();
            fetchCardDetailsTask.execute(cardNumber, prefHandler.getSharedPreferenceValue(0),
                    String.valueOf(customerCode));

            closeCurrentAlertOnScreen();

            cardNumberFetchedAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.cardNumber) + cardNumber,
                    getResources().getString(R.string.fetchingCardDetailsMessage));
            currentAlertDBoxOnScreen = cardNumberFetchedAlertDBox.create();
            currentAlertDBoxOnScreen.show();
        }
        catch (Exception e)
        {
            throw new Exception("" + e.getMessage());
        }
    }


    //Clears the stored authorization values before leaving the screen
    private void performPreExitOperation()
    {
        try
        {
            // Preference 126 is also read as the registered customer id elsewhere in this class,
            // so leaving through this path forgets that customer as well. A failed write is
            // ignored so leaving the screen cannot fail here.
            prefHandler.saveSharedPrefProperty(126, "");
            prefHandler.saveSharedPrefProperty(125, "");
        }
        catch(PreferencesHandler.SavePreferencesException exp)
        {
        }
    }

    /**
     * In customer mode the configuration action is ignored silently. Otherwise the reader is
     * released and the stored values are cleared before the base class opens configuration.
     */
    @Override
    public void handleFoundationConfig(View currentView)
    {
        if(!devEnvironment.isCustomerMode())
        {
            releaseBarcodeReader();
            performPreExitOperation();
            super.handleFoundationConfig(currentView);
        }
    }

    /**
     * Outside customer mode the reader is released and values cleared before going home. In
     * customer mode an authorization screen is requested with request code 4 and sub-request 4000.
     * onActivityResult completes the trip home only on success.
     */
    @Override
    public void handleFoundationHome(View currentView)
    {
        if(!devEnvironment.isCustomerMode())
        {
            releaseBarcodeReader();
            performPreExitOperation();
            super.handleFoundationHome(currentView);
        }
        else
        {
            promptAuthorization(this, 4,
                    4000, getResources().getString(R.string.authorizationNeeded));
        }
    }

    /**
     * Logout is ignored silently in customer mode, like configuration.
     */
    @Override
    public void handleFoundationLogout(View currentView)
    {
        if(!devEnvironment.isCustomerMode())
        {
            releaseBarcodeReader();
            performPreExitOperation();
            super.handleFoundationLogout(currentView);
        }
    }

    //Event handler to handle the process of order placement/payment processing
    public void handlePaymentButtonClick(View view)
    {
        // Runs when a payment button is pressed. It checks there are lines, releases the reader,
        // remembers the pressed button for the later steps and chooses the first step. A survey
        // comes first when preference 127 is "Y" and no answers exist yet. A new transaction
        // without waivers or an order type group goes straight to payment. Every other case saves
        // the order first, with "EXACT TENDER" or "PAYMENT" as the option.
        String selectedPaymentOption;
        TalreroAlertDialog paymentFailedAlert;

        try
        {
            performPreSaveValidation();

            releaseBarcodeReader();

            if(transaction.getLineCount() <= 0)
            {
                throw new Exception(getResources().getString(R.string.addProductsToProcessTransactionMessage));
            }

            selectedPaymentButton = view;

            if ( prefHandler.getSharedPreferenceValue(127).compareTo("Y") == 0  && answeredSurveys == null ) {

                fetchSurvey();

            } else if (!transaction.getWaiverEnabledProductsAdded() && Integer.parseInt(transaction.getTrxId()) <= -1 && transaction.getOrderTypeGroupId() <= -1) {

                handlePayment();

            } else{
                selectedPaymentOption = "PAYMENT";

                if(((Button)view).getId() == R.id.exactTenderButton)
                {
                    selectedPaymentOption = "EXACT TENDER";
                }

                performSaveOrderAndGetTransactionCall(selectedPaymentOption);
            }
        }
        catch (Exception e)
        {
            paymentFailedAlert = new TalreroAlertDialog(this, "Payment - Failed", e.getMessage() + "");
            paymentFailedAlert.show();
        }
    }


    /**
     * Continues payment once a payment button has been stored. When preference 65 parses as true,
     * a transaction with no order first asks for a tent number, and one with an order proceeds
     * directly. Boolean.parseBoolean accepts only "true" in any case, so "Y" counts as false here.
     */
    private void handlePayment() {

        String cardNumber, loginId, macAddress;
        TalreroAlertDialog paymentFailAlert;

        try {

            if (selectedPaymentButton != null) {

                cardNumber = prefHandler.getSharedPreferenceValue(5);
                loginId = prefHandler.getSharedPreferenceValue(0);
                macAddress = devEnvironment.getMacId();

                if (Boolean.parseBoolean(prefHandler.getSharedPreferenceValue(65))) {
                    if (transaction.hasOrder()) {
                        handlePaymentButtonAction(loginId, macAddress);
                    } else {
                        getTentNoAndSaveTransaction(cardNumber, loginId, macAddress);
                    }
                } else {
                    handlePaymentButtonAction(loginId, macAddress);
                }

            }
        } catch (Exception e) {
            paymentFailAlert = new TalreroAlertDialog(this, getResources().getString(R.string.paymentFailMessage), e.getMessage() + "");
            paymentFailAlert.show();
        }
    }


    //This method is being used to call the PaymentActivity, passing on the transaction and the payment modes
    private void callPaymentActivity()
    {
        // Hands the transaction and the payment modes in Gson form to PaymentActivity with request
        // code 4. Its result, carrying the updated transaction, comes back through
        // onActivityResult. The reader is released first so the payment screen can use the
        // scanner.
        releaseBarcodeReader();

        Intent intent = new Intent(this, PaymentActivity.class);
        String paymentModeList = paymentModesList.getGsonString();
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        intent.putExtra("paymentModesList", paymentModeList);
        startActivityForResult(intent, 4);
    }

    //Prints the given receipt images, or updates the print button status once the receipt is printed
    private void handleTransactionReceipt(String status, ArrayList<String> receiptStrings) {
        // Acts on the status from PrintTrxReceiptTask. "RECEIPT_PRINTED" means nothing is left to
        // print here, so only the buttons are updated. "RECEIPT_TEMPLATE" means the server sent
        // receipt images, which are printed here. Any other status is an error text, shown after
        // the buttons are re-enabled.
        TalreroAlertDialog receiptAlert;
        String manufacturerLookup;
        String printerChoice;
        try {
            if (status.compareTo("RECEIPT_PRINTED") == 0) {
                handlePrintButtonStatus();
            } else if (status.compareTo("RECEIPT_TEMPLATE") == 0) {
                String bluetoothMacAddress;
                try {
                    manufacturerLookup = prefHandler.getSharedPreferenceValue(229);
                    Type type = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    ArrayList<String> lookupGsonData = new Gson().fromJson(manufacturerLookup, type);
                    String manufacturer = Build.MANUFACTURER;

                    if (!lookupGsonData.contains(manufacturer)) {
                        bluetoothMacAddress = prefHandler.getSharedPreferenceValue(60);
                        if ("".equals(bluetoothMacAddress)) {
                            throw new Exception();
                        }
                    } else {
                        bluetoothMacAddress = "AA:BB:CC:DD:EE:FF";
                    }
                } catch (Exception e) {
                    printerChoice = prefHandler.getSharedPreferenceValue(218);
                    if ("Adyen".equalsIgnoreCase(printerChoice)) {
                        bluetoothMacAddress = "AA:BB:CC:DD:EE:FF";
                    } else {
                        bluetoothMacAddress = prefHandler.getSharedPreferenceValue(60);
                    }
                }
                // The LinkedHashMap keeps insertion order, so receipts print in the order the
                // server sent them, keyed TrxReceipt0, TrxReceipt1 and so on. An empty list leaves
                // the map empty, and PrintAsyncTask's first-key lookup then throws and is reported
                // through handlePrintException.
                LinkedHashMap<String, Object> receipts = new LinkedHashMap<>();
                Bitmap trxReceiptImage;
                byte[] decodedReceiptString;
                for (int i = 0; i < receiptStrings.size(); i++) {
                    // Each string is Base64 image data. It is decoded to bytes and then to a
                    // Bitmap for the printer handler.
                    decodedReceiptString = Base64.decode(receiptStrings.get(i), Base64.DEFAULT);
                    trxReceiptImage = BitmapFactory.decodeByteArray(decodedReceiptString, 0, decodedReceiptString.length);
                    receipts.put("TrxReceipt" + i, trxReceiptImage);
                }
                PrintAsyncTask printAsyncTask = new PrintAsyncTask();
                printAsyncTask.execute(bluetoothMacAddress, receipts);

            } else {
                throw new Exception(status);

            }
        } catch (Exception e) {
            changeAfterSaveLytBtnStatus(true, true, true);
            receiptAlert = new TalreroAlertDialog(this, getResources().getString(R.string.reciptFetchFail), e.getMessage() + "");
            receiptAlert.show();
        }
    }


    //This method is used to construct the credit card receipt string for the given payment
    private String getCreditCardReceipt(TrxPayment trxPayment) throws PreferencesHandler.SavePreferencesException, TalreroFormatter.TalreroFormatException {

        //Receipt string parameter definitions
        String labelId, siteAddress, siteName, hostName, terminal, grandTotal;

        //Extract property values from preferences table.
        labelId = "";
        // Builds a card receipt text from the site name (preference 80), site address (81), host
        // (67), terminal (68) and the current local time. The time is formatted as
        // yyyy-MM-dd'T'HH:mm:ss and split at "T" into its date and time parts. The payment amount
        // is formatted with the shared formatter, and the card details come from the payment.
        siteName = prefHandler.getSharedPreferenceValue(80);
        siteAddress = prefHandler.getSharedPreferenceValue(81);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String line = format.format(Calendar.getInstance().getTime());
        String[] dateTime = line.split("T");
        String date = dateTime[0];
        String time= dateTime[1];
        grandTotal = talreroFormatter.formatAmount(trxPayment.getAmount());
        hostName = prefHandler.getSharedPreferenceValue(67);
        terminal = prefHandler.getSharedPreferenceValue(68);

        PrintFormat printFormat = new PrintFormat();
        return printFormat.getCreditCardReceipt(siteName,siteAddress,date, time,hostName,terminal,labelId,
                "",grandTotal,trxPayment.getCreditCardNumber(),trxPayment.getInvoiceNumber(),
                trxPayment.getCreditCardTransactionStatus(),trxPayment.getApprovalNumber(),trxPayment.getCcTransactionsPGWDTO()
                ,trxPayment.getNameOnCreditCard(),false,"");
    }

    private void performPreSaveValidation() throws Exception
    {
        // Guards every save, payment and discount entry point: a transaction with no lines is
        // refused with the "add products" message.
        if(transaction.getLineCount() == 0)
            throw new Exception(getResources().getString(R.string.addProductsToProcessTransactionMessage));
    }

    private void startBarcodeReader() throws Exception
    {
        // Builds a reader through the factory only once. A null from the factory means no reader,
        // and nothing more happens. A newly built reader starts at once except on the device type
        // checked here, whose reader is started by the scanner key in onKeyUp. An existing reader
        // is restarted only when it is not already running. Errors are rethrown with the
        // setup-failure text in front.
        try
        {
            if(barcodeReader == null)
            {
                BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
                if((barcodeReader = barcodeReaderFactory.getReaderInstance()) != null) {
                    barcodeReaderReleased = false;
                    if(!devEnvironment.isBarcodeReaderTC70X())
                        barcodeReader.startBarcodeReader();
                }
            }
            else
            {
                if(!barcodeReader.getBarcodeReaderStatus())
                    barcodeReader.startBarcodeReader();
            }
        }
        catch (Exception ex)
        {
            throw new Exception(getResources().getString(R.string.barcodeReaderSetupFailedMessage) + ex.getMessage());
        }
    }

    //Event handler for the coupon redemption
    public void handleRedeemCoupon(View view)
    {
        // Opens a non-cancellable coupon entry dialog and starts the reader. The entry field gets
        // a fixed id so onBarcodeRead can find it and paste a scanned code. OK fetches the
        // discount for the entered number. An empty entry shows an alert whose OK shows the dialog
        // again. Any dismissal stops the reader. handleSelectedDiscount also opens this dialog, by
        // clicking the redeem button, when a discount needs a coupon.
        TalreroAlertDialog redeemCouponAlert;
        final TalreroAlertDialog couponEntryAlert;

        try
        {
            performPreSaveValidation();

            startBarcodeReader();

                couponEntryAlert = new TalreroAlertDialog(this, this.getResources().getString(R.string.enterCouponNumber), "");
                final EditText entryField = new EditText(this);
                entryField.setId(R.id.discountCouponEntryField);
                couponEntryAlert.setView(entryField);
                couponEntryAlert.setPositiveButton(this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        try
                        {
                            String enteredValue = entryField.getText().toString();

                            if (enteredValue.compareTo("") == 0)
                                throw new Exception(getResources().getString(R.string.pleaseenterCouponNumber));

                            FetchCouponDiscountTask fetchCouponDiscountTask = new FetchCouponDiscountTask();
                            fetchCouponDiscountTask.execute(enteredValue);
                        } catch (Exception e)
                        {
                            TalreroAlertDialog invalidCouponAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.reedemCouponFail),
                                    e.getMessage() + "");
                            invalidCouponAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    discountEntryPromptObject.show();
                                }
                            });
                            invalidCouponAlert.show();
                        }
                    }
                });
                couponEntryAlert.setNegativeButton(this.getResources().getString(R.string.vAmountClear), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                couponEntryAlert.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        stopBarcodeReader();
                    }
                });
                couponEntryAlert.setCancelable(false);
                discountEntryPromptObject = couponEntryAlert.create();
                discountEntryPromptObject.show();
        }
        catch (Exception e)
        {
            redeemCouponAlert = new TalreroAlertDialog(this, this.getResources().getString(R.string.reedemCouponFail),
                    this.getResources().getString(R.string.exceptionTitle) + e.getMessage());
            redeemCouponAlert.show();
        }
    }

    //Event handler for the display discount button
    public void handleDisplayDiscounts(View view)
    {
        // A press on the button (non-null view) resets to transaction-level mode and clears any
        // row or discount selection. A call from the context menu passes null and keeps the
        // selected row. The discount list is fetched only when none is cached, so a list loaded
        // once is reused for the life of this screen, and an empty list is fetched again on each
        // press.
        TalreroAlertDialog displayDiscountFailedAlert;
        int discountCount = 0;

        try
        {
            if(view != null)
            {
                isLineLevel = false;
                selectedRowLine = null;
                selectedDiscount = null;
            }

            performPreSaveValidation();

            if(discountList != null)
                discountCount = discountList.size();

            if(discountCount == 0) {
                new FetchDiscountsTask().execute();
            }
            else
            {
                handleGetDiscounts("OK");
            }
        }
        catch (Exception e)
        {
            displayDiscountFailedAlert = new TalreroAlertDialog(this, this.getResources().getString(R.string.displayDiscountFail),
                    this.getResources().getString(R.string.exceptionTitle) + e.getMessage());
            displayDiscountFailedAlert.show();
        }
    }

    //Event handler for the display transaction profiles button
    public void handleDisplayTransactionProfiles(View view)
    {
        // Works like handleDisplayDiscounts for transaction profiles: a button press resets
        // selection, and the list is fetched only when none is cached. The fetch passes "-1" as
        // the id, and the grid or the follow-up appears in handleGetTransactionProfiles.
        TalreroAlertDialog displayDiscountFailedAlert;
        int trxProfileCoust = 0;

        try
        {
            if(view != null)
            {
                isLineLevel = false;
                selectedRowLine = null;
                selectedDiscount = null;
            }

            performPreSaveValidation();

            if(transactionProfileList != null)
                trxProfileCoust = transactionProfileList.size();

            if(trxProfileCoust == 0) {
                new FetchTransactionProfilesTask().execute("-1");
            }
            else
            {
                handleGetTransactionProfiles("OK");
            }
        }
        catch (Exception e)
        {
            displayDiscountFailedAlert = new TalreroAlertDialog(this, "Display Discounts - Failed",
                    this.getResources().getString(R.string.exceptionTitle) + e.getMessage());
            displayDiscountFailedAlert.show();
        }
    }

    /**
     * Loads the discount list off the UI thread after checking the network. AsyncTask makes the
     * field set in doInBackground visible in onPostExecute, where handleGetDiscounts draws the
     * grid or reports the error text.
     */
    private class FetchDiscountsTask extends AsyncTask<String, String, String>
    {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, "Fetching Discounts. Please wait..");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String statusMessage = "OK";
            try
            {
                if (!Utilities.isNetworkAvailable(TransactionActivity.this))
                    throw new Exception(TransactionActivity.this.getResources().getString(R.string.networkUnavailableMsg));

                discountList = new DiscountList(new Server(TransactionActivity.this));
            }
            catch (Exception Ex)
            {
                statusMessage = "" + Ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String status)
        {
            progressDialog.dismiss();
            handleGetDiscounts(status);
        }
    }


    //Shows the fetched discounts in a grid dialog once the discount(s) fetch is completed
    private void handleGetDiscounts(String status)
    {
        // Shows the cached discounts as a two-column grid of buttons in a non-cancellable dialog,
        // or alerts with the failed status. The click listener is built before the status check
        // but only used once the grid exists.
        TalreroAlertDialog fetchDiscountFailedAlert;
        AlertDialog.Builder displayDiscountsAlert;
        GridView gridView;

        View.OnClickListener discountButtonClickListener;

        try
        {
             discountButtonClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The grid dialog closes first, then the tapped button's tag gives the
                    // discount to apply.
                    discountsAlertObject.dismiss();
                    selectedDiscount = (DiscountsDTO)view.getTag();

                    // In row mode a line that already has a discount is refused with a toast. A
                    // discount tied to a transaction profile needs that profile first. When
                    // profiles are cached it is looked up here. When none are cached they are
                    // fetched, and the flag makes handleGetTransactionProfiles continue into the
                    // discount afterwards.
                    if(isLineLevel && selectedRowLine != null)
                    {
                        if(selectedRowLine.getTransactionDiscountsList() != null && selectedRowLine.getTransactionDiscountsList().size() != 0)
                        {
                            Toast toastMessage = Toast.makeText(TransactionActivity.this, getResources().getString(R.string.discountAlreadyAppliedCaption), Toast.LENGTH_SHORT);
                            toastMessage.setGravity(Gravity.CENTER, 0, 0);
                            toastMessage.show();
                        }
                        else
                        {
                            if(selectedDiscount.getTransactionProfileId() != -1)
                            {
                                if(transactionProfileList != null && transactionProfileList.size() > 0)
                                {
                                    TransactionProfileDTO transactionProfile = transactionProfileList.getTransactionProfileDTO(
                                                                                    selectedDiscount.getTransactionProfileId());

                                    if(transactionProfile !=null && transactionProfile.isVerificationRequired())
                                    {
                                        // A profile that needs verification opens the user
                                        // verification dialog. That dialog sets the profile on the
                                        // row and then applies the discount, because
                                        // applyTrxProfileInDiscount was set when the menu option
                                        // was chosen.
                                        displayVerificationAlert(TransactionActivity.this, selectedDiscount.getTransactionProfileId());
                                    }
                                    else if (transactionProfile != null) {
                                        selectedRowLine.taxRuleId = String.valueOf(transactionProfile.getTransactionProfileID());
                                        handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                                    }
                                    else {
                                        TalreroAlertDialog profileNotFoundAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.fetchingTransactionProfileFail), "Transaction profile not found.");
                                        profileNotFoundAlert.show();
                                    }
                                }
                                else
                                {
                                    applyTrxProfileInDiscount = true;
                                    new FetchTransactionProfilesTask().execute("-1");
                                }
                            }
                            else
                            {
                                handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                            }
                        }
                    }
                    else if(transaction.isAllTrxLinesDiscounted())
                    {
                        Toast toastMessage = Toast.makeText(TransactionActivity.this, getResources().getString(R.string.discountAlreadyAppliedCaption), Toast.LENGTH_SHORT);
                        toastMessage.setGravity(Gravity.CENTER, 0, 0);
                        toastMessage.show();
                    }
                    else {
                        handleSelectedDiscount(selectedDiscount, "", null);
                    }
                }
            };

            if(status.compareTo("OK") != 0)
                throw new Exception(status);

            gridView = createGridView(2); //Create grid view with 2 columns in each row
            gridView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            gridView.setNumColumns(2);
            // The adapter creates a button for each discount and wires the click listener above.
            gridView.setAdapter(getDiscountAdaptor(discountButtonClickListener));

            displayDiscountsAlert = new TalreroAlertDialog(this, this.getResources().getString(R.string.discountLabel), "");
            displayDiscountsAlert.setView(gridView);
            // A null listener on the close button still closes the dialog, which is all it needs
            // to do.
            displayDiscountsAlert.setPositiveButton(this.getResources().getString(R.string.close), null);
            displayDiscountsAlert.setCancelable(false);
            discountsAlertObject = displayDiscountsAlert.create();
            discountsAlertObject.show();
        }
        catch (Exception e)
        {
            fetchDiscountFailedAlert = new TalreroAlertDialog(this, this.getResources().getString(R.string.fetchDiscountFail),
                    this.getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchDiscountFailedAlert.show();
        }
    }

    /**
     * Builds a new four-line button for each cell, ellipsized at the end and tagged with its
     * discount, without reusing convertView. The -1 resource id is never inflated, because getView
     * builds the view itself. Auto-apply discounts are listed but disabled, since they cannot be
     * picked by hand.
     */
    private ArrayAdapter<DiscountsDTO> getDiscountAdaptor(View.OnClickListener discountButtonClickListener) {
        return new ArrayAdapter<DiscountsDTO>(TransactionActivity.this, -1, discountList.getDiscountsToDisplay()) {
            @Override
            @NonNull
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                Button discountButton = new Button(TransactionActivity.this);
                discountButton.setLines(4);
                discountButton.setEllipsize(TextUtils.TruncateAt.END);
                DiscountsDTO discount = getItem(position);
                discountButton.setTag(discount);
                discountButton.setText(discount.getDiscountName());
                if (discount.isAutoApply()) {
                    discountButton.setEnabled(false);
                }
                discountButton.setOnClickListener(discountButtonClickListener);

                return discountButton;
            }
        };
    }

    /**
     * Wraps the selection in a new application record: the discount id, the coupon number, "0.0"
     * as the variable amount, the target line, and fixed values for the other fields. The record
     * is then checked and applied.
     */
    private void handleSelectedDiscount(DiscountsDTO selectedDiscount, String couponNumber, TrxLine trxDiscountLine) {
        handleSelectedDiscount(selectedDiscount, new DiscountApplicationHistoryDTO(selectedDiscount.getDiscountId(), couponNumber, "0.0", -1, "", false, trxDiscountLine));
    }

    /**
     * Checks the discount's requirements in a fixed order and re-enters after each prompt fills
     * its field. The order is manager approval, then coupon, then remarks, then variable amount. A
     * discount needing both remarks and an amount therefore shows two prompts in turn before
     * handleApplyDiscount runs. Any failure shows an alert, and nothing is applied.
     */
    private void handleSelectedDiscount(final DiscountsDTO selectedDiscount,
                                        final DiscountApplicationHistoryDTO discountApplicationHistoryDTO) {
        try {
            if (selectedDiscount.isManagerApprovalRequired()) {
                // Manager approval passes only when preference 6 is "Y". The approver id is then
                // taken from preference 163, and a non-numeric value throws into the alert.
                // Otherwise the discount is refused with its name in the message.
                if (prefHandler.getSharedPreferenceValue(6).compareTo("Y") == 0) {
                    discountApplicationHistoryDTO.setApprovedBy(Integer.parseInt(prefHandler.getSharedPreferenceValue(163)));
                } else {
                    throw new Exception(getResources().getString(R.string.managerApprovalRequired) + selectedDiscount.getDiscountName());
                }
            }

            if (selectedDiscount.isCouponMandatory() && Utilities.isNullOrEmpty(discountApplicationHistoryDTO.getCouponNumber())) {
                Button redeemCouponButton = (Button) findViewById(R.id.redeemCouponButton);
                // A coupon is still needed, so the redeem button is clicked to open the coupon
                // dialog. The fetched coupon discount later restarts this check with its number.
                redeemCouponButton.performClick();
            } else if (selectedDiscount.isRemarksMandatory() && Utilities.isNullOrEmpty(discountApplicationHistoryDTO.getRemarks())) {
                handleDiscountEntryPrompt("REMARKS_MANDATORY", selectedDiscount, discountApplicationHistoryDTO);
            } else if (selectedDiscount.isVariableMandatory() && (
                    Utilities.isNullOrEmpty(discountApplicationHistoryDTO.getVariableDiscountAmount())
                            || discountApplicationHistoryDTO.getVariableDiscountAmount().compareTo("0.0") == 0)) {
                handleDiscountEntryPrompt("VARIABLE_DISCOUNT", selectedDiscount, discountApplicationHistoryDTO);
            } else {
                handleApplyDiscount(discountApplicationHistoryDTO);
            }

        } catch (Exception e) {
            TalreroAlertDialog discountSelectionFailed = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.applyDiscountFailedCaption), "" + e.getMessage());
            discountSelectionFailed.show();
        }
    }

    /**
     * Sends the filled application record, the card number from preference 5 and request params to
     * ApplyDiscountTask. Its result shows a toast and redraws, or alerts.
     */
    private void handleApplyDiscount(DiscountApplicationHistoryDTO discountApplicationHistoryDTO) throws PreferencesHandler.SavePreferencesException {
        TransactionParams transactionParams = new TransactionParams(devEnvironment.getMacId(), prefHandler.getSharedPreferenceValue(0), false, "",
                "", "", "", -1, "", -1, "", "", "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

        ApplyDiscountTask applyDiscountTask = new ApplyDiscountTask();
        applyDiscountTask.execute(discountApplicationHistoryDTO, prefHandler.getSharedPreferenceValue(5), transactionParams);
    }

    /**
     * Prompts for the one value a discount still lacks: remarks, or a variable amount as decimal
     * numeric input. Any other usage returns without a dialog. Each usage has its own field id,
     * and the dialog replaces discountEntryPromptObject, so a barcode scan no longer finds the
     * coupon field there. OK stores the value in the record and calls handleSelectedDiscount
     * again. Cancel closes the dialog, and the discount is not applied.
     */
    private void handleDiscountEntryPrompt(String promptUsage, final DiscountsDTO selectedDiscount, final DiscountApplicationHistoryDTO discountApplicationHistoryDTO) {
        String title;
        final EditText alertEntryField;
        int entryFieldId;
        switch (promptUsage){
            case "REMARKS_MANDATORY":
                title = getResources().getString(R.string.enterRemarks);
                entryFieldId = R.id.discountRemarksEntryField;
                break;
            case "VARIABLE_DISCOUNT":
                title = getResources().getString(R.string.emptyPaidAmountMsg);
                entryFieldId = R.id.discountVariableEntryField;
                break;
            default:
                return;
        }

        final TalreroAlertDialog discountEntryPrompt = new TalreroAlertDialog(this, title, "");
        alertEntryField = new EditText(TransactionActivity.this);
        alertEntryField.setId(entryFieldId);

        if (promptUsage.compareTo("VARIABLE_DISCOUNT") == 0) {
            alertEntryField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        discountEntryPrompt.setView(alertEntryField);
        discountEntryPrompt.setPositiveButton(
                getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String enteredValue = alertEntryField.getText().toString();
                            // Empty input is refused for both usages. The variable amount is
                            // stored exactly as typed, after Double.parseDouble confirms it is a
                            // number.
                            switch (promptUsage) {
                                case "REMARKS_MANDATORY":
                                    if (enteredValue.compareTo("") == 0) {
                                        throw new Exception(getResources().getString(R.string.enterRemarkCaption));
                                    }
                                    discountApplicationHistoryDTO.setRemarks(enteredValue);
                                    break;
                                case "VARIABLE_DISCOUNT":
                                    if (enteredValue.compareTo("") == 0) {
                                        throw new Exception(getResources().getString(R.string.enterDiscountCaption));
                                    }
                                    try {
                                        // Only checks that the entered amount is a number
                                        Double.parseDouble(enteredValue);
                                        discountApplicationHistoryDTO.setVariableDiscountAmount(enteredValue);
                                    } catch (Exception e) {
                                        throw new Exception(getResources().getString(R.string.invalidAmountCaption) + e.getMessage());
                                    }
                                    break;
                            }
                            handleSelectedDiscount(selectedDiscount ,discountApplicationHistoryDTO);
                        } catch (Exception e) {
                            TalreroAlertDialog failedAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.invalidAmountCaption), "" + e.getMessage());
                            failedAlert.show();
                        }
                    }
                }
        );

        discountEntryPrompt.setNegativeButton(
                getResources().getString(R.string.vAmountClear),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }
        );

        discountEntryPromptObject = discountEntryPrompt.create();
        discountEntryPromptObject.show();
    }

    @Override
    public void onResume() {
        try {
            // Broadcast-type readers are restarted on resume if they were stopped, matching
            // onPause, which stops them. A start failure shows an alert, and the base onResume
            // still runs.
            if (barcodeReader != null && devEnvironment.isBarcodeReaderPDABroadcast() && !barcodeReader.getBarcodeReaderStatus()) {
                barcodeReader.startBarcodeReader();
            }
        } catch (BarcodeReader.BarcodeReaderException e) {
            TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(TransactionActivity.this, getString(R.string.barcodeReaderStartCaption), "" + e.getMessage());
            startReaderFailedAlert.show();
        }

        super.onResume();
    }

    @Override
    public void onBarcodeReadFailed(String failureMessage) {
        // Shows the reader's failure message in an alert.
        TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.barcodeReadErrorCaption), "" + failureMessage);
        barcodeReadFailed.show();
    }

    @Override
    public void onBarcodeRead(String barcodeNumber) {
        Log.i("XX: onBarcodeRead", "barcodeNumber: " + barcodeNumber);

        // A scan is used only while the stored prompt is the coupon dialog, found by its field id.
        // The scanned text replaces the field's contents. In every other case the reader is
        // stopped, so stray scans are not kept running.
        if (discountEntryPromptObject == null) {
            stopBarcodeReader();
        } else {
            View entryFieldView = discountEntryPromptObject.findViewById(R.id.discountCouponEntryField);
            if (entryFieldView == null) {
                stopBarcodeReader();
            } else {
                ((EditText) entryFieldView).setText(barcodeNumber);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The scanner key starts non-broadcast readers on press and shows an alert when no valid
        // reader type is set up. The first back press goes to the base handler, which leads to
        // onBackPressed. Every other key, including repeated back presses, is consumed here.
        if (PDABarcodeReader.isValidScannerKey(keyCode)) {
            try {
                if(!devEnvironment.isBarcodeReaderTypeValid()){
                    throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
                }
                if (barcodeReader != null && !devEnvironment.isBarcodeReaderPDABroadcast()) {
                    barcodeReader.startBarcodeReader();
                }
            } catch (Exception e) {
                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.barcodeReadFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                barcodeScanFailedAlert.show();
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    private void releaseBarcodeReader() {
        // The flag makes release run at most once per reader. It is set only after a release succeeds, so a
        // release that threw is tried again on the next back press.
        if (!barcodeReaderReleased) {
            try {
                if (barcodeReader != null) {
                    if (barcodeReader.getBarcodeReaderStatus()) {
                        barcodeReader.stopBarcodeReader();
                    }
                    barcodeReader.releaseBarcodeReader();
                    barcodeReaderReleased = true;
                    // Clearing the reference makes startBarcodeReader build a fresh reader next
                    // time.
                    barcodeReader = null;
                }
            } catch (Exception e) {
                //Ignored
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops broadcast-type readers while the screen is in the background.
        stopBarcodeReader();
    }

    private void stopBarcodeReader() {
        try {
            // Only broadcast-type readers that are running are stopped. Errors are ignored,
            // because stopping is called from lifecycle and dialog callbacks that have no user to
            // inform.
            if (barcodeReader != null && devEnvironment.isBarcodeReaderPDABroadcast() && barcodeReader.getBarcodeReaderStatus()) {
                barcodeReader.stopBarcodeReader();
            }
        } catch (Exception e) {
            //Ignored
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen: the base handler is not called, and an alert is shown
        // instead. The reader is still released. Leaving happens only through the screen's
        // buttons.
        releaseBarcodeReader();
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.BackButtonCaption),
                getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * Uses the single profile the list returns from getTransactionProfileDTO(). A profile that
     * needs verification opens the verification dialog. Otherwise line mode ends and
     * selectedDiscount is applied to selectedRowLine. A non-OK status shows the fetch-failure
     * alert.
     */
    private void handleGetTransactionProfile(String status) {
        try {
            if (status.compareTo("OK") == 0) {
                TransactionProfileDTO transactionProfile = transactionProfileList.getTransactionProfileDTO();
                if (transactionProfile.isVerificationRequired()) {
                    displayVerificationAlert(this, transactionProfile.getTransactionProfileID());
                } else {
                    isLineLevel = false;
                    handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                }
            } else {
                throw new Exception(status);
            }
        } catch (Exception e) {
            TalreroAlertDialog fetchProfile = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.fetchingTransactionProfileFail), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchProfile.show();
        }
    }

    /**
     * Runs after profiles are loaded. With no discount selected it shows a grid where the user
     * picks a profile. A pick needing verification opens the verification dialog. Otherwise the
     * profile is set on the selected row, with the discount applied when applyTrxProfileInDiscount
     * is set, or on the whole transaction followed by a refetch. With a discount selected it
     * applies the profile the discount names, without a grid.
     */
    private void handleGetTransactionProfiles(String status) {
        try {
            if (status.compareTo("OK") == 0) {
                if (selectedDiscount == null) {
                    final View.OnClickListener trxProfileButtonClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            trxProfilesAlertObject.dismiss();
                            TransactionProfileDTO transactionProfileDTO = (TransactionProfileDTO) view.getTag();
                            if (transactionProfileDTO.isVerificationRequired()) {
                                displayVerificationAlert(TransactionActivity.this, transactionProfileDTO.getTransactionProfileID());
                            } else {
                                if (isLineLevel) {
                                    // The chosen profile becomes the row's tax rule, and line mode
                                    // ends before the follow-up runs.
                                    selectedRowLine.taxRuleId = String.valueOf(transactionProfileDTO.getTransactionProfileID());
                                    isLineLevel = false;
                                    if (applyTrxProfileInDiscount) {
                                        handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                                    } else {
                                        handleSelectedTrxProfile(selectedRowLine);
                                    }
                                } else {
                                    // A transaction-level pick sets the tax rule on the
                                    // transaction and refetches, so the server recomputes the
                                    // totals with it.
                                    transaction.setTaxRuleId(String.valueOf(transactionProfileDTO.getTransactionProfileID()));
                                    isLineLevel = false;
                                    handleSelectedTrxProfile(null);
                                }
                            }
                        }
                    };

                    GridView gridView = new GridView(this);
                    gridView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    gridView.setNumColumns(2);
                    gridView.setAdapter(getTrxProfileAdaptor(trxProfileButtonClickListener));
                    final TalreroAlertDialog trxProfilesAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.transactionProfile), "");
                    trxProfilesAlert.setView(gridView);
                    trxProfilesAlert.setPositiveButton(
                            getResources().getString(R.string.close),
                            null);
                    trxProfilesAlert.setCancelable(false);
                    trxProfilesAlertObject = trxProfilesAlert.create();
                    trxProfilesAlertObject.show();
                } else
                    {
                    // The discount names its own profile, so no grid is shown. A profile needing
                    // verification opens that dialog. Without a selected row, the first line is
                    // used and the profile is set for the whole transaction. With a row, the
                    // profile and its verification fields are copied onto the row before the
                    // discount or the refetch.
                    if (selectedDiscount.getTransactionProfileId() != -1) {
                        TransactionProfileDTO transactionProfile = transactionProfileList.getTransactionProfileDTO(selectedDiscount.getTransactionProfileId());
                        if (transactionProfile != null && transactionProfile.isVerificationRequired()) {
                            displayVerificationAlert(TransactionActivity.this, selectedDiscount.getTransactionProfileId());
                        } else {
                            if (selectedRowLine == null) {
                                selectedRowLine = transaction.getLine(0);
                                transaction.setTaxRuleId(String.valueOf(transactionProfile.getTransactionProfileID()));
                                isLineLevel = false;
                                handleSelectedTrxProfile(null);
                            } else {
                                selectedRowLine.taxRuleId = String.valueOf(transactionProfile.getTransactionProfileID());
                                isLineLevel = false;
                                updateTrxLine();
                                if (applyTrxProfileInDiscount) {
                                    handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                                } else {
                                    handleSelectedTrxProfile(selectedRowLine);
                                }
                            }
                        }
                    } else {
                        // A discount with no profile id (-1) is applied directly.
                        handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                    }
                }
            } else {
                throw new Exception(status);
            }
        } catch (Exception e) {
            TalreroAlertDialog fetchTrxProfilesFailedAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.fetchingTransactionProfileFail), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchTrxProfilesFailedAlert.show();
        }
    }

    /**
     * Builds one button for each profile, like the discount adapter, each tagged with its profile
     * and wired to the given listener.
     */
    private ArrayAdapter<TransactionProfileDTO> getTrxProfileAdaptor(View.OnClickListener trxProfileButtonClickListener) {
        return new ArrayAdapter<TransactionProfileDTO>(TransactionActivity.this, -1, transactionProfileList.getTransactionsProfiles()) {
            @Override
            @NonNull
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                Button trxProfileButton = new Button(TransactionActivity.this);
                trxProfileButton.setLines(4);
                trxProfileButton.setEllipsize(TextUtils.TruncateAt.END);
                TransactionProfileDTO trxProfile = getItem(position);
                trxProfileButton.setTag(trxProfile);
                trxProfileButton.setText(trxProfile.getProfileName());
                trxProfileButton.setOnClickListener(trxProfileButtonClickListener);
                return trxProfileButton;
            }
        };
    }

    /**
     * Asks for a verification id and name before a profile that needs verification is applied.
     * Both must be non-blank, and the name is checked first. Without a selected row, the first
     * line carries the verification and the profile is set on the whole transaction. With a row,
     * the transaction-level rule is cleared and the profile and verification go on the row,
     * followed by the discount or a refetch. Errors show an alert whose OK shows the same dialog
     * again.
     */
    public void displayVerificationAlert(Context context, final int trxProfileId) {
        final TalreroAlertDialog userDetailsPromptBox = new TalreroAlertDialog(this, getResources().getString(R.string.profileValidation), "");
        final EditText userName = new EditText(TransactionActivity.this);
        final EditText userId = new EditText(TransactionActivity.this);
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(5, 10, 5, 10);
        userId.setHint("User verification id");
        userId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // convertPixelsToDp divides by densityDpi/160. On a 320 dpi screen the 10 passed here
        // gives a 5-pixel margin.
        editParams.topMargin = convertPixelsToDp((float) 10.0, this);
        editParams.bottomMargin = convertPixelsToDp((float) 10.0, this);
        userName.setLayoutParams(editParams);
        userName.setHint("User verification name");
        userName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        // Add the views to the layout
        layout.addView(userId);
        layout.addView(userName);
        userDetailsPromptBox.setCancelable(false);
        userDetailsPromptBox.setView(layout);

        userDetailsPromptBox.setPositiveButton(
                getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if(Utilities.isNullOrEmpty(userName.getText().toString())){
                                throw new Exception(getResources().getString(R.string.validate_user_error));
                            }
                            else if(Utilities.isNullOrEmpty(userId.getText().toString())){
                                throw new Exception(getResources().getString(R.string.validate_user_id));
                            }
                            if (selectedRowLine == null) {
                                selectedRowLine = transaction.getLine(0);
                                transaction.setTaxRuleId(String.valueOf(trxProfileId));
                                selectedRowLine.userVerificationName = userName.getText().toString().trim();
                                selectedRowLine.userVerificationId = userId.getText().toString().trim();
                                isLineLevel = false;
                                updateTrxLine();
                                handleSelectedTrxProfile(null);
                            } else {
                                transaction.setTaxRuleId("");
                                selectedRowLine.userVerificationName = userName.getText().toString().trim();
                                selectedRowLine.userVerificationId = userId.getText().toString().trim();
                                selectedRowLine.taxRuleId = String.valueOf(trxProfileId);
                                isLineLevel = false;
                                updateTrxLine();
                                if (applyTrxProfileInDiscount) {
                                    handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                                } else {
                                    handleSelectedTrxProfile(selectedRowLine);
                                }
                            }
                        } catch (Exception e) {
                            final TalreroAlertDialog remarksEntryErrorAlertDBox = new TalreroAlertDialog(TransactionActivity.this,
                                    getResources().getString(R.string.enterUserDetail),
                                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
                            remarksEntryErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            profileValidationObject.show();
                                        }
                                    });
                            remarksEntryErrorAlertDBox.show();
                        }
                    }
                });

        userDetailsPromptBox.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        profileValidationObject = userDetailsPromptBox.create();
        profileValidationObject.show();
    }


    /**
     * Applies a profile choice by asking the server to recalculate the whole transaction. The line
     * argument is not read. Failures are only printed to the log, so nothing is shown to the user.
     */
    private void handleSelectedTrxProfile(TrxLine selectedRowLine) {
        try {
            fetchTransactionDetails(prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearLocalMembers() {
        // Called at the start of every grid redraw, so line-level mode and the selected row never
        // outlive a redraw.
        isLineLevel = false;
        applyTrxProfileInDiscount = false;
        selectedRowLine = null;
    }

    /**
     * Copies the selected row's verification id and name onto every transaction line with the same
     * guid. The loop does not stop at the first match. With no selected row, nothing changes.
     */
    private void updateTrxLine() {
        if (selectedRowLine != null) {
            for (int i = 0; i < transaction.getLineCount(); i++) {
                if (selectedRowLine.getGuid().compareTo(transaction.getLine(i).getGuid()) == 0) {
                    transaction.getLine(i).userVerificationId = selectedRowLine.userVerificationId;
                    transaction.getLine(i).userVerificationName = selectedRowLine.userVerificationName;
                }
            }
        }
    }

    /**
     * Divides by densityDpi/160 and truncates to int. For example, 10 px at 320 dpi gives 5, and
     * at 480 dpi gives 3.
     */
    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = (int) (px / (metrics.densityDpi / 160f));
        return dp;
    }

    /**
     * Applies a typed price: the transaction's net and pre-tax amounts and the line's purchase
     * price are set to the parsed value, and the transaction is told to update the line. A fetch
     * then replaces what is shown with the server's recalculation. A non-numeric price or any
     * other failure shows the price-change alert.
     */
    public void updateProductPriceAndTotalAmount(String price) throws PreferencesHandler.SavePreferencesException {
        try {

            transaction.setNetAmount(Double.parseDouble(price));
            transaction.setPreTaxAmount(Double.parseDouble(price));
            selectedRowLine.setProductPurchasePrice(Double.parseDouble(price));
            transaction.updateLinePriceAndTotalAmount(selectedRowLine, new Server(TransactionActivity.this), Double.parseDouble(price));

            TransactionParams transactionParams = new TransactionParams(
                    prefHandler.getSharedPreferenceValue(0),      //loginId
                    devEnvironment.getMacId(),                  //mac address
                    false,
                    "",
                    "",
                    -1,
                    "",
                    "",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) //clientTime
            );
            FetchTransactionDetailsTask transactionDetailsTask = new TransactionActivity.FetchTransactionDetailsTask();
            transactionDetailsTask.execute(transactionParams);


        } catch (Exception e) {
            TalreroAlertDialog priceChangeFailedAlert = new TalreroAlertDialog(TransactionActivity.this,
                    getResources().getString(R.string.priceChangeFailed),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            priceChangeFailedAlert.show();
        }
    }

    /**
     * Adds the row for one modifier, then recurses into its chosen modifiers one level deeper. A
     * modifier's sub-modifiers are therefore indented below it, at any depth.
     */
    private void addProductWithModifierToOrderTable(TrxLineWithModifier modifier, TableLayout trxLinesGridLayout, boolean isLineDeletable, int productLevel) throws TalreroFormatter.TalreroFormatException {
        trxLinesGridLayout.addView(getTrxTableRow(modifier, productLevel, isLineDeletable));

        if (modifier.getModifierSetList() != null) {
            ArrayList<TrxModifierSet> childProductModSetsList = modifier.getModifierSetList();
            fetchChildModifierToPopulateInOrderTable(childProductModSetsList, trxLinesGridLayout, productLevel + 1);
        }
    }

    /**
     * Walks each modifier set and adds its chosen modifiers through
     * addProductWithModifierToOrderTable, which recurses back here. A modifier in a mandatory
     * slot, or one already saved, is drawn without the delete option.
     */
    private void fetchChildModifierToPopulateInOrderTable(ArrayList<TrxModifierSet> childProductModSetsList, TableLayout trxLinesGridLayout, int productLevel) throws TalreroFormatter.TalreroFormatException {
        for (int modSetIterator = 0; childProductModSetsList != null && modSetIterator < childProductModSetsList.size(); modSetIterator++) {
            TrxModifierSet childModifierSet = childProductModSetsList.get(modSetIterator);
            for (int childModIterator = 0; childModIterator < childModifierSet.getSelectedModifiers().size(); childModIterator++) {

                TrxLineWithModifier childProduct = (TrxLineWithModifier)childModifierSet.getSelectedModifiers().get(childModIterator);
                boolean isLineDeletable = true;
                if (childModifierSet.isMandatoryModifier(childModIterator) || childProduct.isSavedLine()) {
                    isLineDeletable = false;
                }

                addProductWithModifierToOrderTable(childProduct, trxLinesGridLayout, isLineDeletable, productLevel);
            }
        }
    }
    /**
     * Opens WaiverMappingActivity with the transaction in Gson form and the pending option, such
     * as "SAVE", "COMPLETE", "PAYMENT" or "EXACT TENDER", using request code 4. The result returns
     * through onActivityResult.
     */
    public void moveToWaiverMappingScreen(String selectedTrxMethod) {
        Intent intent = new Intent(TransactionActivity.this, WaiverMappingActivity.class);
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        intent.putExtra("SELECTED_TRX_METHOD", selectedTrxMethod);
        startActivityForResult(intent, 4);
    }
    public void performSaveOrderAndGetTransactionCall(String selectedTrxMethod) throws Exception {
        // A negative transaction id without an order type group goes to waivers or payment
        // without a server save. Every other case saves the order first. A non-numeric id throws
        // NumberFormatException out of this method.
        if (Integer.parseInt(transaction.getTrxId()) < 0 && transaction.getOrderTypeGroupId() <= -1) {
            if (transaction.validateWaiverSetToNavigateToWaiverMappingScreen()) {
                moveToWaiverMappingScreen(selectedTrxMethod);
            } else {
                callPaymentActivity();
            }
        } else {
            // The save-order flag is true here, and the client time is sent in local time.
            TransactionParams transactionParams = new TransactionParams(
                    devEnvironment.getMacId(),      //mac address
                    prefHandler.getSharedPreferenceValue(0),                  //loginId
                    true,
                    "",
                    "",
                    "",
                    "",
                    -1,
                    "",
                    -1,
                    "",
                    "",
                    "",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) //clientTime
            );
            // Payments are removed from the transaction before the order is sent, so the save
            // carries only lines.
            transaction.setTrxPayments(null);
            setCustomerIdToTranscationParams(transactionParams);
            // The task keeps the chosen option and carries it through the printer override, reload
            // or due-amount steps that follow a successful save.
            SaveOrderForWaiverProducts saveOrderDetailsTask = new SaveOrderForWaiverProducts(selectedTrxMethod);
            saveOrderDetailsTask.execute(
                    prefHandler.getSharedPreferenceValue(5),
                    transactionParams           //transactionParams
            );

        }


    }

    /**
     * Shows an alert with the given title and message.
     */
    private void showExceptionDialog(String exceptionTitle, String exceptionMessage) {
        TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, exceptionTitle, exceptionMessage);
        talreroAlertDialog.show();
    }

    /**
     * Cancels the running loader, if any, and forgets it, so a new GetTransaction can take its
     * place.
     */
    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }
    /**
     * Decides the next step after an order save from the chosen option. The four ifs are
     * independent, but only one option string matches at a time. The balance must parse as a
     * number, and only an exact 0 counts as settled, so "0.00" settles and "0.01" does not.
     */
    public void checkDueAmountAndProceedForTrasnaction(String selectedTrxOption) throws Exception {
        if (selectedTrxOption.equalsIgnoreCase("COMPLETE"))
        {

            // COMPLETE with money still due opens the payment screen. With nothing due, an open
            // card authorization leads to the settlement prompt when preference 226 is "Y".
            // Otherwise the transaction is saved.
            if (Double.parseDouble(transaction.getBalanceAmount())!=0)
            {
                callPaymentActivity();

            }
            else
            {
                boolean amountPaidThroughAuth=getIsAmountPaidThroughAuth(transaction.getTrxPayments());
                if (amountPaidThroughAuth&&prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y"))
                {
                    showSettleDialogBox();
                }
                else
                {

                    saveTransaction(  prefHandler.getSharedPreferenceValue(0),    //loginId
                            devEnvironment.getMacId());

                }


            }
        }
        if (selectedTrxOption.equalsIgnoreCase("SAVE"))
        {
            callSaveOrderDetailsTask();
        }
        if (selectedTrxOption.equalsIgnoreCase("EXACT TENDER"))
        {
            handleExactTenderPayment(prefHandler.getSharedPreferenceValue(0),    //loginId
                    devEnvironment.getMacId());

        }
        if (selectedTrxOption.equalsIgnoreCase("PAYMENT"))
        {

            // PAYMENT with money due, or with an open authorization while preference 226 is "Y",
            // opens the payment screen. With nothing due and no authorization to settle, the user
            // confirms before the transaction is saved. A failure in that save is only printed to
            // the log.
            if (Double.parseDouble(transaction.getBalanceAmount())!=0)
            {
                callPaymentActivity();

            }
            else
            {
                boolean amountPaidThroughAuth=getIsAmountPaidThroughAuth(transaction.getTrxPayments());
                if (amountPaidThroughAuth&&prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y"))
                {
                    callPaymentActivity();
                }

                else
                {
                    talreroPaymentCompleteAlertDialog = new TalreroAlertDialog(this, "Payment Completed", "Press OK To Complete Transaction");
                    talreroPaymentCompleteAlertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                saveTransaction(  prefHandler.getSharedPreferenceValue(0),    //loginId
                                        devEnvironment.getMacId());
                            } catch (PreferencesHandler.SavePreferencesException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    talreroPaymentCompleteAlertDialog.show();
                }
            }
        }
    }

    /**
     * Forgets the registered customer: preferences 217 and 126 are blanked and the transaction's
     * customer id is set to -1. Any failure is ignored.
     */
    private void clearRegisterdCustomerNameFromSharedPreference() {
        try {
            prefHandler.saveSharedPrefProperty(217, "");
            transaction.setCustomerId(-1);
            prefHandler.saveSharedPrefProperty(126, "");
        } catch (Exception e) {
        }
    }
    /**
     * Order-type transactions drop the registered customer before the receipt is requested.
     */
    private void checkRecieptTypeToBePrinted() throws Exception {
        if (transaction.getOrderTypeGroupId() > -1) {
            clearRegisterdCustomerNameFromSharedPreference();
        }
        printReciepts();
    }
    private void printReciepts() throws Exception {
        // Preference 219 holds the receipt width sent to the server. When it is empty, the button
        // states are restored and the printer-configuration message is thrown to the caller.
        String receiptWidthString = prefHandler.getSharedPreferenceValue(219);
        if (receiptWidthString.equals("")) {
            handlePrintButtonStatus();
            throw new Exception(getResources().getString(R.string.configPrinterMessage));
        }
        String printerBluetoothMacAddress = "";
        try {
            String adyenManufacturerLookupString = prefHandler.getSharedPreferenceValue(229);
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            ArrayList<String> lookupGsonData = new Gson().fromJson(adyenManufacturerLookupString, type);
            if (lookupGsonData.contains(Build.MANUFACTURER)) {
                printerBluetoothMacAddress = "AA:BB:CC:DD:EE:FF";
            } else {
                printerBluetoothMacAddress = prefHandler.getSharedPreferenceValue(60);
                if ("".equals(printerBluetoothMacAddress)) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            // Lookup missing or no printer address stored: fall back to the selected printer type
            String selectedPrinter = prefHandler.getSharedPreferenceValue(218);
            if ("Adyen".equalsIgnoreCase(selectedPrinter)) {
                printerBluetoothMacAddress = "AA:BB:CC:DD:EE:FF";
            } else {
                printerBluetoothMacAddress = prefHandler.getSharedPreferenceValue(60);
            }
        }
        // The server is asked for receipt data for this trx id, device and printer, with the width
        // and a height of "-1". handleTransactionReceipt acts on the reply.
        PrintTrxReceiptTask printTrxReceiptTask = new PrintTrxReceiptTask();
        printTrxReceiptTask.execute(transaction.getTrxId(),
                devEnvironment.getMacId(),
                printerBluetoothMacAddress,
                receiptWidthString, String.valueOf(-1));
    }
    /**
     * Builds one four-line button for each override option, tagged with the option so the click
     * listener can read it.
     */
    private ArrayAdapter<PosPrinterOverrideOptionDTO> getPosPrinterOverrideOptionAdapter(ArrayList<PosPrinterOverrideOptionDTO> posPrinterOverrideOptionDTOList, View.OnClickListener posPrinterOptionClickListener) {
        return new ArrayAdapter<PosPrinterOverrideOptionDTO>(TransactionActivity.this, -1, posPrinterOverrideOptionDTOList) {
            @NonNull
            @Override
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                Button posPrinterOverrideOptionButton = new Button(TransactionActivity.this);
                posPrinterOverrideOptionButton.setLines(4);
                posPrinterOverrideOptionButton.setEllipsize(TextUtils.TruncateAt.END);
                posPrinterOverrideOptionButton.setTag(posPrinterOverrideOptionDTOList.get(position));
                posPrinterOverrideOptionButton.setText(posPrinterOverrideOptionDTOList.get(position).getOptionName());
                posPrinterOverrideOptionButton.setOnClickListener(posPrinterOptionClickListener);
                return posPrinterOverrideOptionButton;
            }
        };
    }

    /**
     * FILL_PARENT is the older name of MATCH_PARENT and has the same value. handleGetDiscounts
     * sets its own layout params after this.
     */
    private GridView createGridView(int columnsinGrid) {
        GridView gridView = new GridView(TransactionActivity.this);
        gridView.setLayoutParams(new AbsListView.LayoutParams(GridView.LayoutParams.FILL_PARENT, GridView.LayoutParams.WRAP_CONTENT));
        gridView.setNumColumns(columnsinGrid);
        return gridView;
    }
    /**
     * Pays the whole remaining balance with an exact-tender mode built from the cash mode's id.
     * The balance is passed as both amounts, so no change is due. A balance of "12.50" applies
     * 12.50 against 12.50 tendered. The transaction is then saved.
     */
    public void applyExactTenderAndSaveTransaction(PaymentModeDTO cashPaymentMode) throws Exception {
        transaction.applyPayment(new PaymentModeDTO(cashPaymentMode.getPaymentModeId(), getResources().getString(R.string.exactTender), true, false, false, -1, false, null), "", prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), Double.parseDouble(transaction.getBalanceAmount()), Double.parseDouble(transaction.getBalanceAmount()));
        saveTransaction(prefHandler.getSharedPreferenceValue(0),    //loginId
                devEnvironment.getMacId());
    }
    /**
     * Copies the registered customer id from preference 126 into the params and remembers it in
     * customerId. An empty value leaves the params as constructed. A value that fails to parse
     * sets -1.
     */
    private void setCustomerIdToTranscationParams(TransactionParams transcationParams) {
        try {
            String customerIdInString = prefHandler.getSharedPreferenceValue(126);
            if (!customerIdInString.equals("")) {
                customerId = Integer.parseInt(customerIdInString);
                transcationParams.setCustomerId(customerId);
            }
        } catch (Exception e) {
            transcationParams.setCustomerId(-1);
        }
    }
    /**
     * Runs only for order-type transactions. It lists the printer override options (preference
     * 216) for the printer mapped to the order type group (preference 214). Picking an option that
     * has a rule records it on the server, then continues with the chosen option. An empty printer
     * list shows an alert, and the save stops there.
     */
    private void validatePrinterOverrideOptionsBeforeTransactionSave(final String loginId, final String macAddress, final PaymentModeDTO cashPaymentMode, final String selectedOption) throws Exception {
        try {
            if (transaction.getOrderTypeGroupId() > -1) {
                String posPrinterGSONString = prefHandler.getSharedPreferenceValue(214);
                PosPrinterDTOList posPrinterDTOList = new PosPrinterDTOList(posPrinterGSONString);
                if (posPrinterDTOList.getPosPrinterDTOList().size() <= 0) {
                    throw new Exception(getResources().getString(R.string.posPrintersException));
                }

                // The printer id comes from the order type group and is captured as final for the
                // click listener below.
                final int posPrinterId = posPrinterDTOList.getPOSPrinterIdFromOrderGroupId(transaction.getOrderTypeGroupId());

                String printerOverrideOptionGSONString = prefHandler.getSharedPreferenceValue(216);
                if (printerOverrideOptionGSONString.equals("")) {
                    throw new Exception(getResources().getString(R.string.posPrinterOverrideOptionsException));
                }
                PosPrinterOverrideOptionsList posPrinterOverrideOptionsList = new PosPrinterOverrideOptionsList(printerOverrideOptionGSONString);

                if (posPrinterOverrideOptionsList.getPosPrinterOverrideOptionDTOList().size() <= 0) {
                    throw new Exception(getResources().getString(R.string.posPrinterOverrideOptionsException));
                }

                View.OnClickListener posPrinterOptionClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            PosPrinterOverrideOptionDTO posPrinterOverrideOptionDTO = (PosPrinterOverrideOptionDTO) view.getTag();
                            PosPrintOverrideRuleDTO posPrintOverrideRuleDTO;
                            String posPrinterOverrideRuleGsonString = prefHandler.getSharedPreferenceValue(215);
                            PosPrintOverrideRulesList posPrintOverrideRulesList = new PosPrintOverrideRulesList(posPrinterOverrideRuleGsonString);
                            // With no stored rules, or none for this printer and option, a tap
                            // does nothing and the options dialog stays open.
                            if (posPrintOverrideRulesList.getPosPrintOverrideRuleDTOList().size() > 0) {
                                posPrintOverrideRuleDTO = posPrintOverrideRulesList.getTrxPosPrinterOverrideRules(posPrinterId, posPrinterOverrideOptionDTO);
                                if (posPrintOverrideRuleDTO == null)
                                    return;
                                // The record pairs this transaction with the printer, the option
                                // and the matching rule and its item code. It is kept in
                                // trxPosPrinterOverrideRulesDTO, which also tells
                                // handlePaymentButtonAction that a choice was made.
                                trxPosPrinterOverrideRulesDTO = new TrxPosPrinterOverrideRulesDTO(-1, Integer.parseInt(transaction.getTrxId()), posPrinterId, posPrinterOverrideOptionDTO.getPosPrinterOverrideOptionId(), posPrintOverrideRuleDTO.getPosPrinterOverrideRuleId(), posPrintOverrideRuleDTO.getOptionItemCode());
                                printOverrideOptionAlertObject.dismiss();
                                UpdateTrxPosPrinterOverrideRules updateTrxPosPrinterOverrideRules = new UpdateTrxPosPrinterOverrideRules();
                                updateTrxPosPrinterOverrideRules.execute(trxPosPrinterOverrideRulesDTO,selectedOption);
                            }
                        } catch (Exception e) {
                            // hide keeps the dialog object, so an error does not discard the
                            // options the user is choosing from.
                            printOverrideOptionAlertObject.hide();
                            TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.printerRulesOverrideException), e.getMessage());
                            talreroAlertDialog.show();
                        }
                    }
                };
                GridView gridView = createGridView(2);
                gridView.setAdapter(getPosPrinterOverrideOptionAdapter(posPrinterOverrideOptionsList.getPosPrinterOverrideOptionDTOList(), posPrinterOptionClickListener));
                TalreroAlertDialog posOverrideOptionsAlert = new TalreroAlertDialog(this, getResources().getString(R.string.posPrintOverrideOptions), "");
                posOverrideOptionsAlert.setView(gridView);
                // Closing the dialog only dismisses it. The save flow does not continue until an
                // option with a rule is picked.
                posOverrideOptionsAlert.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                posOverrideOptionsAlert.setCancelable(false);
                printOverrideOptionAlertObject = posOverrideOptionsAlert.create();
                printOverrideOptionAlertObject.show();
            }
        } catch (Exception e) {
            // Without configured override options the transaction goes on as usual
            if (e.getMessage().equals(getResources().getString(R.string.posPrinterOverrideOptionsException))) {
                checkDueAmountAndProceedForTrasnaction(selectedOption);
            } else {
                TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.trxPosPrintOverrideRuleFailed), e.getMessage());
                talreroAlertDialog.show();
            }
        }
    }

    /**
     * Closes the pending alert and reports the status change. On "OK" the registered customer is
     * cleared. A transaction that is now pending also shows a non-cancellable "order created"
     * alert whose OK opens the card screen. Any other result is shown with a prefix naming the
     * failed status change.
     */
    private void handleStatusChangeDisplay(String result) {
        try {
            closeCurrentAlertOnScreen();
            if (result.compareTo("OK") != 0) {
                throw new Exception("Transaction status not changed to PENDING " + result);
            } else {
                if (transaction.isPending() && result.compareTo("OK") == 0) {
                    String title = getResources().getString(R.string.orderCreatedSucessMessage);
                    String message = getResources().getString(R.string.transactionSavedSuceessMessage) + transaction.getTrxId() + ".";

                    TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this, title, message);
                    orderCreatedAlertDBox.setCancelable(false);
                    orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent();
                                    i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
                                    startActivity(i);
                                }

                            });
                    orderCreatedAlertDBox.show();
                }


                clearRegisterdCustomerNameFromSharedPreference();
            }
        } catch (Exception e) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this, getResources().getString(R.string.updateTrxDataFail), "" + e.getMessage());
            transactionDBox.show();
        }
    }
    /**
     * Reports whether a top-level card authorization is still standing. It collects authorizations
     * with parent id -1 and the parent ids of VOID payments whose parent id is above 1. It then
     * drops each authorization whose payment id was voided and returns true if any remain. For
     * example, authorization 10, a void of 10 and authorization 11 leave authorization 11, so the
     * result is true. Tran codes are compared ignoring case.
     */
    private boolean getIsAmountPaidThroughAuth(final List<TrxPayment> trxPaymentList)
    {
        List<TrxPayment> authTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId = new ArrayList<>();
        TrxPayment trxPayment;
        for (int i = 0; i < trxPaymentList.size(); i++)
        {
            trxPayment = trxPaymentList.get(i);
            if (trxPayment.getCcTransactionsPGWDTO() != null)
            {
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("VOID") &&
                        trxPayment.getParentPaymentId() > 1)
                {
                    voidParentPaymentId.add(trxPayment.getParentPaymentId());

                }
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") &&
                        trxPayment.getParentPaymentId() == -1)
                {
                    authTrxPayments.add(trxPayment);
                }
            }

        }

        for (int i = 0; i < authTrxPayments.size(); i++)
        {
            for (int j = 0; j < voidParentPaymentId.size(); j++)
            {
                if (voidParentPaymentId.get(j).equals(authTrxPayments.get(i).getPaymentId()))
                {
                    // Stepping i back after the removal keeps the loop on the element that moved
                    // into this slot.
                    authTrxPayments.remove(i);
                    i--;
                    break;
                }
            }
        }

        return authTrxPayments.size() > 0;
    }
    /**
     * Returns the standing top-level authorizations, using the same void filtering as
     * getIsAmountPaidThroughAuth, for the settlement tasks.
     */
    private List<TrxPayment> getAuthorizationTrxPayments()
    {
        List<TrxPayment> authTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId = new ArrayList<>();
        TrxPayment trxPayment;
        List<TrxPayment>trxPaymentList = transaction.getTrxPayments();
        for (int i = 0; i < trxPaymentList.size(); i++)
        {
            trxPayment = trxPaymentList.get(i);
            if (trxPayment.getCcTransactionsPGWDTO() != null)
            {
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("VOID") &&
                        trxPayment.getParentPaymentId() > 1)
                {
                    voidParentPaymentId.add(trxPayment.getParentPaymentId());

                }
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") &&
                        trxPayment.getParentPaymentId() == -1)
                {
                    authTrxPayments.add(trxPayment);
                }
            }

        }

        for (int i = 0; i < authTrxPayments.size(); i++)
        {
            for (int j = 0; j < voidParentPaymentId.size(); j++)
            {
                if (voidParentPaymentId.get(j).equals(authTrxPayments.get(i).getPaymentId()))
                {
                    authTrxPayments.remove(i);
                    i--;
                    break;
                }
            }
        }
        return authTrxPayments;
    }
    /**
     * Asks whether to settle the card authorizations now. Yes looks for the first payment made
     * through a configured card gateway and starts the settlement task matching that gateway's
     * name. It gives the task the authorizations still standing. No only dismisses the prompt, and
     * the transaction is not saved.
     */
    private void showSettleDialogBox()
    {
        final TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this
                , getString(R.string.settlementDialogCaption)
                , getResources().getString(R.string.transactionSettleMessage));

        orderCreatedAlertDBox.setCancelable(false);
        orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<TrxPayment> trxPayments = transaction.getTrxPayments();
                        for(int i =0; i<trxPayments.size(); i++)
                        {
                            if(trxPayments.get(i).getSelectedPaymentMode().isCreditCard() && trxPayments.get(i).getSelectedPaymentMode().isGatewayConfigured())
                            {
                                paymentGateway = trxPayments.get(i).getSelectedPaymentMode().getPaymentGateway();
                                break;
                            }
                        }
                        if(paymentGateway.equalsIgnoreCase("CardConnect"))
                        {
                            PerformInquireAndCaptureTask inquireAndCaptureTask
                                    = new PerformInquireAndCaptureTask();
                            inquireAndCaptureTask.execute(getAuthorizationTrxPayments());
                        }
                        else if (paymentGateway.equalsIgnoreCase("AdyenPayment"))
                        {
                            PerformAdyenCcSettlement performAdyenCcSettlement = new PerformAdyenCcSettlement();
                            performAdyenCcSettlement.execute(getAuthorizationTrxPayments());
                        }
                    }
                });
        orderCreatedAlertDBox.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        orderCreatedAlertDBox.show();
    }
    /**
     * Decides whether one payment still awaits settlement. Preference 226 must be "Y", and the
     * payment needs a card response id and gateway details. A top-level authorization, with parent
     * response id -1 or below, is pending. A token request is pending only when some authorization
     * lists it as its parent response. All other tran codes give false.
     */
    private boolean getIsSettlementPending(TrxPayment trxPayment) throws PreferencesHandler.SavePreferencesException {
        boolean pending = false;
        if (prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y")
                && trxPayment.getcCResponseId() != -1
                && trxPayment.getCcTransactionsPGWDTO() != null)
        {
            if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization")
                    && trxPayment.getCcTransactionsPGWDTO().getParentResponseId() <= -1)
            {
                pending = true;
            }
            if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest"))
            {
                List<TrxPayment> preAuthChildTrx = new ArrayList<>();
                List<TrxPayment> allTrxPayments = transaction.getTrxPayments();
                for (TrxPayment payment : allTrxPayments)
                {
                    if (payment.getCcTransactionsPGWDTO() != null
                            && trxPayment.getCcTransactionsPGWDTO().getResponseID() == payment.getCcTransactionsPGWDTO().getParentResponseId()
                            && payment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization"))
                    {
                        preAuthChildTrx.add(payment);
                    }
                }
                if (preAuthChildTrx.size() > 0)
                {
                    pending = true;
                }
                else
                {
                    pending = false;
                }
            }
        }
        return pending;
    }

    /**
     * Finds the most recent top-level token request that has not been voided, taking the last one
     * in payment order. It returns null when there are no payments or none qualifies. Tran codes
     * are compared case-sensitively here.
     */
    private TrxPayment getLatestPreAuthTrxPayment()
    {
        List<TrxPayment> preAuthTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId = new ArrayList<>();
        TrxPayment payment;
        List<TrxPayment>trxPaymentList = transaction.getTrxPayments();
        if (trxPaymentList == null || trxPaymentList.size() == 0)
        {
            payment = null;
        }
        else
        {
            TrxPayment trxPayment;
            for (int i = 0; i < trxPaymentList.size(); i++)
            {
                trxPayment = trxPaymentList.get(i);
                if (trxPayment.getCcTransactionsPGWDTO() != null)
                {
                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equals("VOID") &&
                            trxPayment.getParentPaymentId() > 1)
                    {
                        voidParentPaymentId.add(trxPayment.getParentPaymentId());

                    }
                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equals("TATokenRequest") &&
                            trxPayment.getParentPaymentId() == -1)

                    {
                        preAuthTrxPayments.add(trxPayment);
                    }
                }

            }

            for (int i = 0; i < preAuthTrxPayments.size(); i++)
            {
                for (int j = 0; j < voidParentPaymentId.size(); j++)
                {
                    if (voidParentPaymentId.get(j).equals(preAuthTrxPayments.get(i).getPaymentId()))
                    {
                        preAuthTrxPayments.remove(i);
                        i--;
                        break;
                    }
                }
            }

            if (preAuthTrxPayments.size() > 0)
                payment = preAuthTrxPayments.get(preAuthTrxPayments.size() - 1);
            else
                payment = null;


        }
        return payment;
    }
    private SoapObject createCCRequestPGW(TrxPayment trxPayment) throws Exception {
        Date transactionDate = new Date();
        prefHandler.getSharedPreferenceValue(72);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Builds the request record from the payment's invoice number, the current local time as
        // yyyy-MM-dd HH:mm:ss, the amount as Double.toString text, a fixed description and the
        // payment reference.
        CCRequestPGWDTO cCRequestPGWDTO = new CCRequestPGWDTO(trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(), simpleDateFormat.format(transactionDate)
                , Double.toString(trxPayment.getAmount()), "CREDIT CARD PAYMENT", trxPayment.getReference());
        LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
        // The mapping registers the class for the SOAP complex type, so the record can be
        // serialized. The second map holds the actual call arguments.
        mapping.put("CCRequestPGWDTO", new CCRequestPGWDTO());
        LinkedHashMap<String, Object> updateRequestPGWParams = new LinkedHashMap<>();
        updateRequestPGWParams.put("cCRequestPGWDTO", cCRequestPGWDTO);
        updateRequestPGWParams.put("macAddress", devEnvironment.getMacId());
        SoapObject responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(new Server(this)
                , "UpdateCCRequestPGW", "http://vendor.example/UpdateCCRequestPGW"
                , updateRequestPGWParams, mapping);
        int responseCount = responseFromWS.getPropertyCount();
        // A reply with no properties is treated as a failed call. The callers read the "RequestID"
        // property from a successful reply.
        if (responseCount == 0) {
            throw new Exception(getResources().getString(R.string.noResponseWeb));
        }
        return responseFromWS;
    }
    /*This method shows a pop up dialog with the card number and the transaction amount, where a tip can be entered for that card*/
    private void showTrxFinalizeBox(String cardNumber, double trxAmount, final Transaction transaction, final PaymentActivity.OnTipEnteredListener listener)
    {
        // Shows the card number, the amount and a tip field, and reports the accepted tip through
        // the listener. The card number is shown from its sixth character on, so "1234567890"
        // shows "67890". The complete button's listener is replaced once the dialog is shown, so a
        // rejected tip leaves the dialog open instead of closing it automatically. The settlement
        // task waiting for the listener stays blocked until a tip is accepted.
        LinearLayout.LayoutParams qtyViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout alertMainLayout= new LinearLayout(this);
        alertMainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowLayoutParams);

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

        EditText cardNumberField = new EditText(this);
        // substring(5) throws for a card number shorter than five characters.
        cardNumberField.setText(cardNumber.substring(5));
        cardNumberField.setClickable(false);
        cardNumberField.setFocusable(false);
        cardNumberField.setFocusableInTouchMode(false);
        cardNumberField.setGravity(Gravity.CENTER);
        cardNumberField.setInputType(InputType.TYPE_NULL);
        if (cardNumberField.getParent() != null) {
            ((ViewGroup) cardNumberField.getParent()).removeView(cardNumberField);
        }

        cardNumberField.setLayoutParams(qtyViewParams);
        rowLayout.addView(cardNumberField);
        alertMainLayout.addView(rowLayout);

        LinearLayout rowLayout1 = new LinearLayout(this);
        LinearLayout.LayoutParams rowLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout1.setLayoutParams(rowLayoutParams1);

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

        EditText transactionField = new EditText(this);
        transactionField.setText(Double.toString(trxAmount));
        // The amount field is display only: it cannot be focused. Its filter and key listener
        // limit what could be typed into it.
        transactionField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        transactionField.setInputType(InputType.TYPE_CLASS_NUMBER);
        transactionField.setKeyListener(DigitsKeyListener.getInstance(amountEntryKeypadString));
        transactionField.setGravity(Gravity.CENTER);
        transactionField.setClickable(false);
        transactionField.setFocusable(false);
        transactionField.setFocusableInTouchMode(false);
        if (transactionField.getParent() != null) {
            ((ViewGroup) transactionField.getParent()).removeView(transactionField);
        }
        transactionField.setLayoutParams(qtyViewParams);
        rowLayout1.addView(transactionField);
        alertMainLayout.addView(rowLayout1);

        LinearLayout rowLayout2 = new LinearLayout(this);
        LinearLayout.LayoutParams rowLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout2.setLayoutParams(rowLayoutParams2);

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
        finalizeTrxAlert.setView(alertMainLayout);
        finalizeTrxAlert.setPositiveButton("complete", null);

        final AlertDialog dialog = finalizeTrxAlert.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        double tip = 0.00;
                        try
                        {
                            // The tip limit is preference 227, a percentage of the transaction
                            // total. An empty value means no limit. For example, a total of 100
                            // and 15% give a limit of 15. With 5 in earlier tips, a tip of 12
                            // reaches 17 and is refused with an excess of 2. A tip of 10 is
                            // accepted.
                            double overAllTrxTipAmount = getOverallTrxTip(transaction.getTrxPayments());
                            String maxTipPercentageString = prefHandler.getSharedPreferenceValue(227);
                            double maxTipPercentage = maxTipPercentageString.isEmpty() ? 0 : Double.parseDouble(maxTipPercentageString);
                            double maxTrxTip = Double.parseDouble(transaction.getTotalAmount()) * maxTipPercentage / 100;
                            if(!enterTipField.getText().toString().isEmpty())
                            {
                                // An empty tip field counts as 0. Non-numeric text shows the
                                // invalid-amount alert and keeps the dialog open.
                                tip = Double.parseDouble(enterTipField.getText().toString());
                            }
                            if(maxTipPercentage <= 0 || tip + overAllTrxTipAmount <= maxTrxTip)
                            {
                                listener.onTipEntered(tip);
                                dialog.dismiss();
                            }
                            else
                            {
                                showMaxTipDailogBox(maxTrxTip, tip + overAllTrxTipAmount - maxTrxTip);
                            }
                        }
                        catch (PreferencesHandler.SavePreferencesException savePreferencesException)
                        {
                            // A preference read failure is only printed to the log. The listener
                            // is not called, and the dialog stays open.
                            savePreferencesException.printStackTrace();
                        }
                        catch (NumberFormatException numberFormatException)
                        {
                            TalreroAlertDialog invalidTipAlert = new TalreroAlertDialog(TransactionActivity.this,
                                    getResources().getString(R.string.invalidAmountCaption), "" + numberFormatException.getMessage());
                            invalidTipAlert.show();
                        }
                    }
                });
            }
        });
        dialog.show();
    }
    /**
     * Shows its first argument as the tip amount limit. Callers pass the limit amount, not a
     * percentage. The second argument is not shown. OK only closes the alert, so the tip dialog
     * underneath stays open.
     */
    private void showMaxTipDailogBox(double maxTipPercentage, double balanceTip)
    {
        TalreroAlertDialog maxTipDBox = new TalreroAlertDialog(this
                , getResources().getString(R.string.tipLimitValidation)
                , "Tip Amount Limit: " + maxTipPercentage + "\nTip amount is higher than the tip limit for this transaction. \nPlease enter a lower tip amount.");
        maxTipDBox.setPositiveButton(R.string.OK
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        maxTipDBox.setCancelable(false);
        maxTipDBox.show();
    }
    /**
     * Sums the tips already recorded on the payments, counting only positive values. Tips of
     * "2.0", "0" and "3.5" give 5.5. A non-numeric tip text throws NumberFormatException, which
     * the tip dialog reports as an invalid amount.
     */
    private double getOverallTrxTip(List<TrxPayment> trxPayments)
    {
        double totalTipAmount = 0;
        for(int i=0; i<trxPayments.size(); i++)
        {
            TrxPayment trxPayment = trxPayments.get(i);
            double tipAmount = Double.parseDouble(trxPayment.getTipAmount());
            if(tipAmount > 0)
            {
                totalTipAmount += tipAmount;
            }

        }
        return totalTipAmount;
    }
    /**
     * Builds the gateway used by PerformInquireAndCaptureTask from preferences 201 to 204 and the
     * currency code in 208. It is built whenever the base URL, merchant id, username and password
     * are all non-empty, whatever the currency value. Otherwise a message names a missing value,
     * checked in a fixed order that starts with the currency code. The Handler is created on the
     * calling thread, which is the UI thread when called from onPreExecute.
     */
    public IngenicoISMP4PaymentGateway getIngenicoISMP4Gateway() throws Exception
    {
        String ingenicoISMP4MerchantId = prefHandler.getSharedPreferenceValue(201);
        String ingenicoISMP4Username = prefHandler.getSharedPreferenceValue(202);
        String ingencioISMP4Password =  prefHandler.getSharedPreferenceValue(203);
        String ingenicoISMP4BaseURL = prefHandler.getSharedPreferenceValue(204);
        String currencyCode = prefHandler.getSharedPreferenceValue(208);
        if(ingenicoISMP4BaseURL.compareTo("") != 0 && ingenicoISMP4MerchantId.compareTo("") != 0 &&
                ingenicoISMP4Username.compareTo("") != 0 && ingencioISMP4Password.compareTo("") != 0)
        {

            creditCardStatusHandler = new Handler();
            return new IngenicoISMP4PaymentGateway(this, creditCardStatusHandler, ingenicoISMP4MerchantId, ingenicoISMP4Username,
                    ingencioISMP4Password, ingenicoISMP4BaseURL, currencyCode);
        }
        else
        {
            if(currencyCode.isEmpty()){
                throw new Exception("Coniguration for currency code not found. Please check");
            }else if(ingenicoISMP4MerchantId.isEmpty()){
                throw new Exception("Configuration for merchant Id not found. Please check");
            }else if (ingenicoISMP4Username.isEmpty()){
                throw new Exception("Configuration for username not found. Please check");
            }else if (ingencioISMP4Password.isEmpty()){
                throw new Exception("Configuration for the password not found. Please check");
            }else if(ingenicoISMP4BaseURL.isEmpty()){
                throw new Exception("Configuration for the site id not found. Please check");
            }else{
                throw new Exception(getResources().getString(R.string.cardConnectConfigNotFoundCaption));
            }
        }
    }
    /**
     * Returns a key's trimmed string value from the lookup JSON, or throws the given message when
     * the key is missing, null, blank or the text "anyType{}". That text is what the other checks
     * in this class also treat as an empty server value. getAsString throws on an object or array
     * value.
     */
    private String getRequiredJsonString(JsonObject jsonObject, String key, String errorMessage) throws Exception {
        if (jsonObject.has(key) && !jsonObject.get(key).isJsonNull()) {
            String value = jsonObject.get(key).getAsString().trim();
            if (!value.isEmpty() && !value.equalsIgnoreCase("anyType{}")) {
                return value;
            }
        }
        throw new Exception(errorMessage);
    }
    public interface OnTipEnteredListener
    {
        /**
         * Receives the accepted tip amount.
         */
        void onTipEntered(double tipAmount);
    }


    // Gets Credit Card Payment Gateway
    public AdyenPaymentGateway getAdyenGateway() throws Exception {
        // Builds the gateway used by PerformAdyenCcSettlement from a set of preferences and a JSON
        // lookup (preference 236). Each required value is rejected when blank or "anyType{}", and
        // each has its own message. Cloud-mode communication must not be "N". The minimum
        // pre-authorization must parse to at least 1, so "0.5" is refused and non-numeric text
        // throws NumberFormatException. The donation, partial-payment and tip flags are "Y" checks
        // that ignore case.
        String CreditCStoreId;
        String CreditCHostUrl;
        String CreditCTokenId;
        String CreditCTerminalId;
        String CreditCDeviceUrl;
        String CreditCMinPreauth;
        String CurrencyConversionFactor;
        String CurrencyCode;
        String CurrencySymbol;
        String EnableCloudModeCommunication;
        String isCCDonationEnabled;
        String isPartialPaymentAllowed;
        String isTipAllowed;

        CreditCStoreId = prefHandler.getSharedPreferenceValue(230);
        CreditCHostUrl = prefHandler.getSharedPreferenceValue(231);
        CreditCTokenId = prefHandler.getSharedPreferenceValue(206);
        CreditCTerminalId = prefHandler.getSharedPreferenceValue(207);
        CreditCDeviceUrl = prefHandler.getSharedPreferenceValue(209);
        CreditCMinPreauth = prefHandler.getSharedPreferenceValue(232);
        CurrencyConversionFactor = prefHandler.getSharedPreferenceValue(233);
        CurrencyCode = prefHandler.getSharedPreferenceValue(208);
        CurrencySymbol = prefHandler.getSharedPreferenceValue(121);
        EnableCloudModeCommunication = prefHandler.getSharedPreferenceValue(234);
        isCCDonationEnabled = prefHandler.getSharedPreferenceValue(235);
        isPartialPaymentAllowed=prefHandler.getSharedPreferenceValue(237);
        isTipAllowed=prefHandler.getSharedPreferenceValue(223);

        // The status Handler is created only when every listed value is non-empty. The checks
        // below then throw for the required values that are missing.
        if (CreditCStoreId.compareTo("") != 0 && CreditCHostUrl.compareTo("") != 0 && CreditCTokenId.compareTo("") != 0 && CreditCTerminalId.compareTo("") != 0 &&
                CreditCDeviceUrl.compareTo("") != 0 && CreditCMinPreauth.compareTo("") != 0 &&
                CurrencyConversionFactor.compareTo("") != 0 && CurrencyCode.compareTo("") != 0 && CurrencySymbol.compareTo("") != 0 && EnableCloudModeCommunication.compareTo("") != 0 && isCCDonationEnabled.compareTo("") != 0
                && isTipAllowed.compareTo("")!=0 && isPartialPaymentAllowed.compareTo("")!=0) {
            creditCardStatusHandler = new Handler();
        }

        if (CreditCStoreId == null || CreditCStoreId.trim().isEmpty()
                || CreditCStoreId.equals("anyType{}")) {
            throw new Exception("Credit Card Store Id is not set. Please set up.");
        }
        if (CreditCHostUrl == null || CreditCHostUrl.trim().isEmpty()
                || CreditCHostUrl.equals("anyType{}")) {
            throw new Exception("Credit Card Host Url is not set. Please set up.");
        }
        if (CreditCTokenId == null || CreditCTokenId.trim().isEmpty()
                || CreditCTokenId.equals("anyType{}")) {
            throw new Exception("Credit Card Token Id is not set. Please set up.");
        }
        if (CreditCTerminalId == null || CreditCTerminalId.trim().isEmpty()
                || CreditCTerminalId.equals("anyType{}")) {
            throw new Exception("Credit Card Terminal Id is not set. Please set up.");
        }
        if (CreditCDeviceUrl == null || CreditCDeviceUrl.trim().isEmpty()
                || CreditCDeviceUrl.equals("anyType{}")) {
            throw new Exception("Credit Card Device Url is not set. Please set up.");
        }
        if (CurrencyConversionFactor == null || CurrencyConversionFactor.trim().isEmpty()
                || CurrencyConversionFactor.equals("anyType{}")) {
            throw new Exception("Currency Conversion Factor is not set. Please set up.");
        }
        if (CurrencyCode == null || CurrencyCode.trim().isEmpty()
                || CurrencyCode.equals("anyType{}")) {
            throw new Exception("Currency code is not set. Please set up.");
        }
        if (CurrencySymbol == null || CurrencySymbol.trim().isEmpty()
                || CurrencySymbol.equals("anyType{}")) {
            throw new Exception("Currency Symbol is not set. Please set up.");
        }
        if (EnableCloudModeCommunication == null || EnableCloudModeCommunication.trim().isEmpty()
                || EnableCloudModeCommunication.equals("anyType{}") || EnableCloudModeCommunication.equalsIgnoreCase("N")) {
            throw new Exception("Cloud Mode Communication is not enabled. Please enable");
        }

        if (CreditCMinPreauth.isEmpty())
                throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");

         if (Double.parseDouble(CreditCMinPreauth)<1)
                throw new Exception("Pre-Auth amount value should be minimum 1");

        String adyenPCLookupString = prefHandler.getSharedPreferenceValue(236);
        // 150 seconds, multiplied by 1000 to get milliseconds, so the gateway receives 150000.
        int adyenTransactionTimeout = 150;  // in seconds
        adyenTransactionTimeout = adyenTransactionTimeout * 1000;       // converted to milliseconds
        if (adyenPCLookupString == null || adyenPCLookupString.isEmpty()) {
            throw new Exception("Adyen Payment Configuration is not set up.");
        }

        // Fetching details of configuration data in Lookup
        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(adyenPCLookupString, JsonObject.class);

        // Each of the seven lookup keys must be present and non-blank. The first one missing stops
        // the build with its own message.
        String storeName = getRequiredJsonString(jsonObject, "STORE_NAME", "Store name configuration not set or is blank.");
        String merchantOS = getRequiredJsonString(jsonObject, "MERCHANT_OS", "Merchant OS configuration not set or is blank.");
        String serviceIntegratorName = getRequiredJsonString(jsonObject, "SERVICE_INTEGRATOR_NAME", "Service Integrator Name configuration not set or is blank.");
        String merchantApplicationName = getRequiredJsonString(jsonObject, "MERCHANT_APPLICATION_NAME", "Merchant Application Name configuration not set or is blank.");
        String posSupplierName = getRequiredJsonString(jsonObject, "POS_SUPPLIER_NAME", "POS Supplier Name configuration not set or is blank.");
        String posPreAuthAdjustAPIUrl = getRequiredJsonString(jsonObject, "POS_PRE_AUTH_ADJUST_API_URL", "POS Pre-Auth Adjust API URL configuration not set or is blank.");
        String posWebApiVersion = getRequiredJsonString(jsonObject, "POS_WEB_API_VERSION", "POS Web API version configuration not set or is blank.");

        // Creating a Hashmap to store the ApplicationInfo passed to the Adyen gateway
        HashMap<String, String> applicationInfo = new LinkedHashMap<>();
        applicationInfo.put("applicationInfo.externalPlatform.name", posSupplierName);
        applicationInfo.put("applicationInfo.externalPlatform.version", "2.153.0.9");
        applicationInfo.put("applicationInfo.externalPlatform.integrator", serviceIntegratorName);
        applicationInfo.put("applicationInfo.merchantApplication.name", merchantApplicationName);
        applicationInfo.put("applicationInfo.merchantApplication.version", "2.153.0.9");
        applicationInfo.put("applicationInfo.merchantDevice.os", merchantOS);
        applicationInfo.put("applicationInfo.merchantDevice.osVersion", System.getProperty("os.version"));

        return new AdyenPaymentGateway(this, creditCardStatusHandler,
                CreditCTerminalId, CreditCDeviceUrl, CreditCHostUrl, CreditCTokenId,
                CreditCStoreId, CurrencyCode, storeName, applicationInfo, adyenTransactionTimeout,
                isCCDonationEnabled.equalsIgnoreCase("Y"), isPartialPaymentAllowed.equalsIgnoreCase("Y")
                , isTipAllowed.equalsIgnoreCase("Y"),isManual,CreditCMinPreauth,posPreAuthAdjustAPIUrl,posWebApiVersion,CurrencyConversionFactor);
    }

    // Calls Update Tip Amount API for Adyen's Pre Auth
    private void callUpdateTipAmountSoapApi(TrxPayment trxPayment, double tipAmount)
                                                    throws Exception {
        // Records a tip on a captured payment on the server. The new gateway record's tran code is
        // "Capture", and its amount is the authorized amount plus the tip as Double.toString text,
        // so 40.00 and 6.00 give "46.0". The network must be available. The payment's tip and
        // gateway record are replaced before the transaction uploads it with a 60000 timeout.
        double authorizeAmount=Double.parseDouble(trxPayment.getCcTransactionsPGWDTO().getAuthorizedAmount());

        if (!Utilities.isNetworkAvailable(this))
            throw new Exception(getResources().getString((R.string.networkUnavailableMsg)));

        trxPayment.setTipAmount(Double.toString(tipAmount));

        CCTransactionsPGWDTO captureCCTrxPGWDTO = new CCTransactionsPGWDTO(
                trxPayment.getCcTransactionsPGWDTO().getRefNo(),
                trxPayment.getCcTransactionsPGWDTO().getCardType(),
                trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(),
                trxPayment.getCcTransactionsPGWDTO().getPurchase(),
                Double.toString(authorizeAmount+tipAmount),
                trxPayment.getCcTransactionsPGWDTO().getTokenID(),
                trxPayment.getCcTransactionsPGWDTO().getUserTraceData(),
                new Date(), trxPayment.getCcTransactionsPGWDTO().getAuthCode(),
                trxPayment.getCcTransactionsPGWDTO().getTextResponse(),
                trxPayment.getCcTransactionsPGWDTO().getAcqRefData(),
                trxPayment.getCcTransactionsPGWDTO().getCaptureStatus(),
                "Capture",
                trxPayment.getCreditCardNumber(),"",Double.toString(tipAmount));
        trxPayment.setCcTransactionsPGWDTO(captureCCTrxPGWDTO);
        Server server = new Server(this, 60000, 0);
        transaction.updateTipAmount(server, devEnvironment.getMacId(), trxPayment);
    }

    /**
     * Settles pending card payments through the gateway from getAdyenGateway, asking for a tip on
     * each. For each pending payment the background thread asks the UI thread to show the tip
     * dialog and waits on this task object. The dialog's listener stores the tip and notifies. A
     * tip of 0 only records the capture on the server. A positive tip is sent to the gateway first
     * and must come back "Authorised". On success the transaction is saved.
     */
    private class PerformAdyenCcSettlement extends AsyncTask<Object, String, String> {

        private TalreroProgressDialog progressDialog;
        SoapObject CcRequestResponse;
        String STATUS_OK = "OK";
        String serverResponse = STATUS_OK;
        List<TrxPayment> authorisedTrxPaymentsList;
        /**
         * The payment whose card number and amount the next tip dialog shows. It is set before
         * publishProgress, because onProgressUpdate runs later on the UI thread.
         */
        TrxPayment trxForDialog; // this is needed when it needs to be called from onProgress method.
        JSONObject settlementResponse;
        /**
         * Written by the dialog listener on the UI thread and read by doInBackground after its
         * wait returns. The notify happens inside a block synchronized on this task, which
         * publishes the value to the waiting thread.
         */
        double tipAmount=0;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.capturingPaymentCaption));
            progressDialog.show();
            // A failure to build the gateway is shown here, but the task still runs.
            try {
                creditCardGateway = getAdyenGateway();
            } catch(Exception e) {
                TalreroAlertDialog settleDialog = new TalreroAlertDialog(TransactionActivity.this,
                                                        getResources().getString(R.string.paymentFailedCaption),
                        "" + e.getMessage());
                settleDialog.show();
            }

        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                authorisedTrxPaymentsList = (List<TrxPayment>) params[0];
                TrxPayment preAuthTrx;
                List<TrxPayment> allTrxPaymentList = transaction.getTrxPayments();
                double amount = 0;

                /* Initialisation the variable value as 0, will be updated during the loop */
                for (TrxPayment currTrxPayment : allTrxPaymentList) {
                    if (getIsSettlementPending(currTrxPayment)) {
                        if (String.valueOf(currTrxPayment.getCcTransactionsPGWDTO().getParentResponseId()) != null
                        && currTrxPayment.getCcTransactionsPGWDTO().getParentResponseId() > -1 ) {
                            // A payment that belongs to a pre-authorization is settled against the
                            // latest standing token request. A standalone payment is its own
                            // reference.
                            preAuthTrx = getLatestPreAuthTrxPayment();
                        } else {
                            preAuthTrx = currTrxPayment;
                        }

                        // A plain authorization, whose response id equals its reference, is
                        // settled on its own. The first entry of the authorised list is used for
                        // the dialog and the tip record, then removed, so the next standalone
                        // authorization uses the next entry.
                        if (!currTrxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest") &&
                                currTrxPayment.getCcTransactionsPGWDTO().getResponseID() == preAuthTrx.getCcTransactionsPGWDTO().getResponseID()) {
                            CcRequestResponse = createCCRequestPGW(currTrxPayment);
                            trxForDialog = authorisedTrxPaymentsList.get(0);
                            publishProgress("showDialog", "");
                            // Blocks the background thread until the tip dialog's listener calls
                            // notify on this task.
                            synchronized (this) {
                                this.wait();
                            }
                            if(tipAmount<=0) {
                                updateTipAmount(authorisedTrxPaymentsList.get(0), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"));
                            } else {
                                settlementResponse =
                                        creditCardGateway.doSettlement(currTrxPayment, currTrxPayment, tipAmount,
                                                getAuthorizationTrxPayments());
                                if (!settlementResponse.getString("response").equalsIgnoreCase("Authorised")) {
                                    String response = settlementResponse.getString("response");
                                    String errorMsg = settlementResponse.getJSONObject("additionalData").getString("refusalReasonRaw");
                                    throw new Exception("Settlement " + response + "\n" + errorMsg);
                                }
                                updateTipAmount(authorisedTrxPaymentsList.get(0), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"));
                            }

                            if (authorisedTrxPaymentsList.size() > 0) {
                                authorisedTrxPaymentsList.remove(0);
                            }
                        } else {
                            // For a token request, the amounts of all authorizations under it are
                            // summed into a display-only payment. The dialog then shows their
                            // total with the account number from the gateway record. Tip records
                            // go to the last entry of the authorised list.
                            List<TrxPayment> latestChildTrx = new ArrayList<>();

                            List<TrxPayment> allTrxPayments = transaction.getTrxPayments();
                            TrxPayment aggregatedTrx = new TrxPayment();
                            for (TrxPayment childTrxPayment : allTrxPayments) {
                                if (childTrxPayment.getCcTransactionsPGWDTO() != null
                                        && childTrxPayment.getCcTransactionsPGWDTO().getParentResponseId() == preAuthTrx.getCcTransactionsPGWDTO().getResponseID()
                                        && childTrxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization")) {
                                    latestChildTrx.add(childTrxPayment);
                                    amount += childTrxPayment.getAmount();
                                }
                            }

                            aggregatedTrx.setAmount(String.valueOf(amount));
                            aggregatedTrx.setCreditCardNumber(currTrxPayment.getCcTransactionsPGWDTO().getAcctNo());
                            CcRequestResponse = createCCRequestPGW(currTrxPayment);
                            trxForDialog = aggregatedTrx;
                            publishProgress("showDialog", "");
                            synchronized (this) {
                                this.wait();
                            }
                            if(tipAmount<=0) {
                                updateTipAmount(authorisedTrxPaymentsList.get(authorisedTrxPaymentsList.size()-1), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"));
                            } else {
                                settlementResponse =
                                        creditCardGateway.doSettlement(currTrxPayment, getLatestPreAuthTrxPayment(), tipAmount,
                                                getAuthorizationTrxPayments());
                                if (!settlementResponse.getString("response").equalsIgnoreCase("Authorised")) {
                                    String response = settlementResponse.getString("response");
                                    String errorMsg = settlementResponse.getJSONObject("additionalData").getString("refusalReasonRaw");
                                    throw new Exception("Settlement " + response + "\n" + errorMsg);
                                }
                                updateTipAmount(authorisedTrxPaymentsList.get(authorisedTrxPaymentsList.size()-1), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"));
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
         * Records the capture of one payment on the server with the given tip. The request id from
         * the request record is the invoice number, and the authorized amount is unchanged.
         * Without network nothing is sent and no error is raised.
         */
        private void updateTipAmount(TrxPayment trxPayment, double tipAmount, String invoiceNo)
                throws Server.ServerException, Transaction.TransactionException {
            double authorizeAmount=Double.parseDouble(trxPayment.getCcTransactionsPGWDTO().getAuthorizedAmount());
            if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                trxPayment.setTipAmount(Double.toString(tipAmount));
                CCTransactionsPGWDTO captureCCTrxPGWDTO= new CCTransactionsPGWDTO(
                        invoiceNo,
                        trxPayment.getCcTransactionsPGWDTO().getRecordNo(),
                        trxPayment.getCcTransactionsPGWDTO().getTextResponse(),
                        trxPayment.getCcTransactionsPGWDTO().getAcctNo(),
                        trxPayment.getCcTransactionsPGWDTO().getCardType(),
                        trxPayment.getCcTransactionsPGWDTO().getRefNo(),
                        "Capture",
                        "0",
                        trxPayment.getCcTransactionsPGWDTO().getAuthCode(),
                        trxPayment.getCcTransactionsPGWDTO().getProcessData(),
                        trxPayment.getCcTransactionsPGWDTO().getCaptureStatus(),
                        trxPayment.getCcTransactionsPGWDTO().getAcqRefData(),
                        String.valueOf( tipAmount),
                        "0",
                        authorizeAmount,
                        new Date(),
                        trxPayment.getCcTransactionsPGWDTO().getResponseOrigin(),
                        trxPayment.getCcTransactionsPGWDTO().getParentResponseId(),
                        trxPayment.getCcTransactionsPGWDTO().getdSIXReturnCode());

                trxPayment.setCcTransactionsPGWDTO(captureCCTrxPGWDTO);
                Server server = new Server(TransactionActivity.this, 60000, 0);
                transaction.updateTipAmount(server, devEnvironment.getMacId(), trxPayment);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {

            // Runs on the UI thread and shows the tip dialog. Accepting a tip stores it and wakes
            // the waiting background thread.
            if ("showDialog".equals(values[0])) {
                    showTrxFinalizeBox(trxForDialog.getCreditCardNumber(), trxForDialog.getAmount(), transaction,
                            new PaymentActivity.OnTipEnteredListener() {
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
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result.compareTo(STATUS_OK) != 0) {
                    throw new Exception("" + result);
                }
                String loginId = prefHandler.getSharedPreferenceValue(0);
                String macId = devEnvironment.getMacId();
                int prefIntValue;
                // Preference 126 gives the customer id for the save params, with -1 when it is
                // empty.
                if (prefHandler.getSharedPreferenceValue(126).compareTo("") == 0) {
                    prefIntValue = -1;
                } else {
                    prefIntValue = Integer.parseInt(prefHandler.getSharedPreferenceValue(126));
                }
                TransactionParams transactionParams = new TransactionParams(macId,
                        loginId, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), prefIntValue);
                SaveTransactionDetailsTask transactionDetailsTask = new SaveTransactionDetailsTask();
                transactionDetailsTask.execute(transactionParams);

            } catch (Exception e) {
                TalreroAlertDialog settleDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
                settleDialog.show();
            }
        }
    }

	/**
	 * Loads transaction profiles for the given id after a network check, replacing any cached
	 * list. The UI continues in handleGetTransactionProfiles with "OK" or the error text.
	 */
	private class FetchTransactionProfilesTask extends AsyncTask<String, String, String> {
		private TalreroProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.fetchingTransactionProfile));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String statusMessage = "OK";
			String id = params[0];
			try {
				if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
					transactionProfileList = new TransactionProfileList();
					transactionProfileList.fetchTransactionProfileList(new Server(TransactionActivity.this), id);
				} else {
					throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
				}
			} catch (Exception Ex) {
				statusMessage = "" + Ex.getMessage();
			}

			return statusMessage;
		}

		@Override
		protected void onPostExecute(String status) {
			if (progressDialog.isShowing()) progressDialog.dismiss();
			handleGetTransactionProfiles(status);
		}
	}

	/**
	 * Adjusts and captures card authorizations one at a time through the gateway from
	 * getIngenicoISMP4Gateway. For each payment it shows the tip dialog and waits, then inquires
	 * the transaction and records a request on the server. The inquiry must answer "A" with a
	 * settlement state of "Authorized" or "Queued for Capture". The tip is then added to the
	 * inquiry data, the capture is sent and, on "A", the tip is recorded. The first failure stops
	 * the remaining payments. Success saves the transaction.
	 */
	private class PerformInquireAndCaptureTask extends AsyncTask<Object, String, String> {
		private TalreroProgressDialog progressDialog;
		JSONObject inquireResponse;
		JSONObject captureResponse;
		List<TrxPayment> trxPayments;
		String STATUS_OK = "OK";
		String serverResponse = STATUS_OK;
		double tipAmount = 0.0d;
		SoapObject CcRequestResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.capturingPaymentCaption));
			progressDialog.show();
			try {
				creditCardGateway = getIngenicoISMP4Gateway();
			} catch (Exception e) {
				TalreroAlertDialog settleDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
				settleDialog.show();
			}
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				trxPayments = (List<TrxPayment>) params[0];
				for (int i = 0; i < trxPayments.size(); i++) {
					publishProgress("showDialog", Integer.toString(i));
					// Wait until the tip for this payment has been entered on the UI thread
					synchronized (this) {
						wait();
					}
					inquireResponse = creditCardGateway.doInquire(trxPayments.get(i).getCcTransactionsPGWDTO().getRefNo());
					// The request record is created before the inquiry result is checked, so it
					// exists even for an inquiry that is then refused.
					CcRequestResponse = createCCRequestPGW(trxPayments.get(i));
					if (!inquireResponse.getString("respstat").equalsIgnoreCase("A")) {
						throw new Exception(inquireResponse.getString("resptext"));
					}
					if ((!inquireResponse.getString("setlstat").equalsIgnoreCase("Authorized") && !inquireResponse.getString("setlstat").equalsIgnoreCase("Queued for Capture"))) {
						throw new Exception("No further adjustment is possible on this transaction.");
					}
					// The capture is built from the inquiry reply with the tip added under
					// "tipAmount".
					inquireResponse.put("tipAmount", Double.toString(tipAmount));
					captureResponse = creditCardGateway.doCapture(inquireResponse);
					if (captureResponse.getString("respstat").equalsIgnoreCase("A")) {
						callUpdateTipAmountSoapApi(trxPayments.get(i), tipAmount);
					} else {
						throw new Exception(captureResponse.getString("resptext"));
					}
				}
			} catch (Exception e) {
				serverResponse = "" + e.getMessage();
			}
			return serverResponse;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if ("showDialog".equals(values[0])) {
				// The index of the payment to show arrives as text in the progress values and is
				// parsed back here.
				int index = Integer.parseInt(values[1]);
				TrxPayment payment = trxPayments.get(index);
				showTrxFinalizeBox(trxPayments.get(index).getCreditCardNumber(), trxPayments.get(index).getAmount(), transaction, new PaymentActivity.OnTipEnteredListener() {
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
				if (result.compareTo(STATUS_OK) != 0) {
					throw new Exception("" + result);
				}

				String loginId = prefHandler.getSharedPreferenceValue(0);
				String macId = devEnvironment.getMacId();
				// Preference 126 gives the customer id for the save params, with -1 when it is
				// empty.
				int terminalId = (prefHandler.getSharedPreferenceValue(126).compareTo("") == 0) ? -1 : Integer.parseInt(prefHandler.getSharedPreferenceValue(126));

				java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date date = new Date();

				TransactionParams transactionParams = new TransactionParams(macId, loginId, dateFormat.format(date), terminalId);

				TransactionActivity.SaveTransactionDetailsTask transactionDetailsTask = new TransactionActivity.SaveTransactionDetailsTask();
				transactionDetailsTask.execute(transactionParams);

			} catch (Exception e) {
				TalreroAlertDialog settleDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
				settleDialog.show();
			}
		}
	}

	/**
	 * Changes the transaction's status on the server for the given device identifier, with a 60000
	 * timeout. No network, or an error, gives a message instead of "OK". The result goes to
	 * handleStatusChangeDisplay.
	 */
	private class ChangeTrxStatusTask extends AsyncTask<Object, Void, String> {
		private TalreroProgressDialog progressDialog;

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.trxSaveInProcessMsg));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Object... param) {
			String statusMessage = "OK";
			String posIdentifier = (String) param[0];
			try {
				if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
					Server server = new Server(TransactionActivity.this, 60000, 0);
					transaction.changeTrxStatus(server, posIdentifier);
				} else {
					statusMessage = getResources().getString(R.string.networkUnavailableMsg);
				}
			} catch (Exception e) {
				statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + e.getMessage();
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
	 * Saves the chosen printer override rule on the server, then continues the pending option
	 * through checkDueAmountAndProceedForTrasnaction. The option arrives as the second argument
	 * and is kept in a field, because onPostExecute reads it.
	 */
	private class UpdateTrxPosPrinterOverrideRules extends AsyncTask<Object, String, String> {
		ProgressDialog progressDialog;
		String selectedOption;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, "Updating Pos Printer Rules");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Object... objects) {
			String response;
			try {
				selectedOption = (String) objects[1];
				TrxPosPrinterOverrideRules trxPosPrinterOverrideRules = new TrxPosPrinterOverrideRules(trxPosPrinterOverrideRulesDTO.getJSONArray(), TransactionActivity.this, prefHandler);
				response = trxPosPrinterOverrideRules.updatePrinterOverrideRules();
			} catch (Exception e) {
				response = e.getMessage();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			try {
				if (response.equalsIgnoreCase("OK")) {
					checkDueAmountAndProceedForTrasnaction(selectedOption);
				} else {
					throw new Exception(response);
				}
			} catch (Exception e) {
				TalreroAlertDialog talreroAlertDialog;
				// This is the JSON parser's message for an empty reply. It is replaced with a
				// readable rules-update failure text.
				if (e.getMessage().equalsIgnoreCase("End of input at character 0 of")) {
					talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.trxRulesUpdateExceptionCaption), getResources().getString(R.string.trxPosPrinterRulesFailedMessage));
				} else
					talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.trxRulesUpdateExceptionCaption), e.getMessage());
				talreroAlertDialog.show();
			}
		}
	}

	/**
	 * Reloads the saved transaction from the server after an order save. Waiver signatures
	 * recorded there are copied onto the matching local lines, found by line id and product id
	 * with help from the product list in preference 164. Then the flow either opens waiver mapping
	 * for unmapped customers or continues with the chosen option.
	 */
	private class GetTransaction extends DataLoadTask<List<com.talrero.parafaithhlibrary.restservice.transaction.Transaction>> {
		private int trxId = -1;
		private String selectedTrxOption;
		ProgressDialog progressDialog;

		public GetTransaction(int trxId, String selectedTrxOption) {
			this.trxId = trxId;
			this.selectedTrxOption = selectedTrxOption;
		}

		@Override
		protected List<com.talrero.parafaithhlibrary.restservice.transaction.Transaction> loadInBackground() throws Exception {
			return new DataManager(context, TransactionActivity.this).getDataManager().getTransaction(trxId, context, TransactionActivity.this);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.fetchingCaption));
			progressDialog.show();
		}

		@Override
		protected void onEndLoading(boolean success, boolean hasData, List<com.talrero.parafaithhlibrary.restservice.transaction.Transaction> result, Exception error) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (success) {
				if (hasData) {
					// The progress dialog was already dismissed above, so this second check finds
					// it hidden.
					if (progressDialog.isShowing()) progressDialog.dismiss();
					try {
						String productsGsonString = prefHandler.getSharedPreferenceValue(164);
						ProductList productList = new ProductList(productsGsonString);
						for (int transactionIterator = 0; transactionIterator < result.size(); transactionIterator++) {
							ArrayList<TransactionLinesDTO> transactionLinesDTOList = result.get(transactionIterator).getTransactionLinesDTOList();
							for (int trxLineIterator = 0; trxLineIterator < transactionLinesDTOList.size(); trxLineIterator++) {
								TransactionLinesDTO waiverTransactionLineDTO = transactionLinesDTOList.get(trxLineIterator);
								if ((waiverTransactionLineDTO.getWaiverSignatureDTOList() != null && waiverTransactionLineDTO.getWaiverSignatureDTOList().size() > 0)) {
									transaction.updateWaiverSignedDTOToTrxLine(waiverTransactionLineDTO.getLineId(),
											waiverTransactionLineDTO.getProductId(), waiverTransactionLineDTO.getWaiverSignatureDTOList(), productList);
								}
							}
						}
						if (transaction.checkUnmappedCustomersForTrxLines()) {
							moveToWaiverMappingScreen(selectedTrxOption);
						} else {
							checkDueAmountAndProceedForTrasnaction(selectedTrxOption);
						}
					} catch (Exception e) {
						showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), e.getMessage());
					}
				} else {
					showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), error != null ? error.getMessage() : getResources().getString(R.string.noResponseWeb));
				}
			} else if (error.getMessage().contains("SystemAuthException")) {
				try {
					prefHandler.clearSharedPreferenceValue(184);
					EncryptedPreferencesHandler.clearPreferences("SystemUserPassword", TransactionActivity.this);
				} catch (PreferencesHandler.SavePreferencesException ex) {
					ex.printStackTrace();
				}
				TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(TransactionActivity.this, "Fetch Transaction - Failed", "System User Login is required");
				loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent();
						i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
						startActivity(i);
					}
				});
				loginValidationDBox.show();
			} else {
				showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), error.getMessage());
			}
		}
	}

	/**
	 * Saves the order before waiver, override or payment steps and carries the chosen option to
	 * the next step. A trx id above 0 adds to the existing order, and 0 or below creates a new
	 * one. After success, order-type transactions go through printer override selection. A
	 * non-empty preference 191 reloads the transaction with GetTransaction. Every other case goes
	 * straight to the due-amount step.
	 */
	public class SaveOrderForWaiverProducts extends AsyncTask<Object, String, String> {
		private TalreroProgressDialog progressDialog;
		private String selectedTrxMethod;

		public SaveOrderForWaiverProducts(String selectedTrxMethod) {
			this.selectedTrxMethod = selectedTrxMethod;
		}

		protected void onPreExecute() {
			progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.trxSaveInProcessMsg));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Object... param) {
			String statusMessage = "OK";
			String s = (String) param[0];
			TransactionParams transactionParams = (TransactionParams) param[1];
			try {
				if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
					Server server = new Server(TransactionActivity.this, 60000, 0);
					if (Integer.parseInt(transaction.getTrxId()) > 0) {
						transaction.addToOrder(server, transactionParams);
					} else {
						transaction.createOrder(server, transactionParams);
					}
				} else {
					statusMessage = getResources().getString(R.string.networkUnavailableMsg);
				}

			} catch (Exception e) {
				statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + e.getMessage();
			}

			return statusMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (!result.equals("OK")) {
					throw new Exception(result);
				}

				if (transaction.getOrderTypeGroupId() > -1) {
					validatePrinterOverrideOptionsBeforeTransactionSave(prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, selectedTrxMethod);
				} else if (!prefHandler.getSharedPreferenceValue(191).isEmpty()) {
					/*Order saved: fetch the transaction again before proceeding*/
					cancelRunningTask();
					mTask = new GetTransaction(Integer.parseInt(transaction.getTrxId()), selectedTrxMethod);
					// Any earlier loader was cancelled just above, so only this reload's result is
					// acted on.
					mTask.run();
				} else {
					checkDueAmountAndProceedForTrasnaction(selectedTrxMethod);
				}
			} catch (Exception e) {
				TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, TransactionActivity.this.context.getResources().getString(R.string.fetchTrxFailedCaption), e.getMessage());
				talreroAlertDialog.show();
			}

		}
	}

    /**
     * Fetches survey mappings and questions for the given object off the UI thread. The four
     * parameters are the object id, object name, device MAC and criteria, in that order. Both
     * lists are kept in fields for handleFetchSurveyResponse. A missing network, or any error,
     * makes the status the exception message.
     */
    private class FetchSurveyTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog talreroProgressDialog;
        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            talreroProgressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.checkingSurvey));
            talreroProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            CustomerFeedbackSurveyMappingDTO customerFeedbackSurveyDTO;
            int objectId = Integer.parseInt(params[0].toString());
            String objectName = (String)params[1];
            String macAddress = (String)params[2];
            String criteria = (String)params[3];
            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    Server server = new Server(TransactionActivity.this);
                    customerMappingList = new CustomerMappingList();
                    customerMappingList.fetchSurveyMapping(server, objectId, objectName, macAddress, criteria);
                    customerSurveyList = new CustomerSurveyList();
                    int mappingCount = 0;
                    /* If there are no survey mappings for this transaction,
                       the loop below still runs once, with no mapping
                     */
                    if (customerMappingList.size() == 0) {
                        mappingCount = 1;
                    }
                    else {
                        mappingCount = customerMappingList.size();
                    }
                    for(int mappingIndex = 0; mappingIndex < mappingCount; mappingIndex++) {
                        if (customerMappingList.size() == 0) {
                            customerFeedbackSurveyDTO = null;
                        }
                        else {
                            customerFeedbackSurveyDTO = customerMappingList.get(mappingIndex);
                        }
                        customerSurveyList.fetchNextSurveyQuestion(server, customerFeedbackSurveyDTO, objectId, objectName, macAddress, criteria);
                    }
                }
                else {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
            } catch (Exception ex) {
                status = ex.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if(talreroProgressDialog.isShowing()) {
                talreroProgressDialog.dismiss();
            }

            handleFetchSurveyResponse(status, customerMappingList, customerSurveyList);
        }
    }

    /**
     * Builds a read-only card from the server when the reader cannot write cards. Write-capable
     * readers fetch nothing here. The third parameter carries the value passed in by
     * fetchCardDetails, and its parsed value is not used further. Failures are prefixed with the
     * card-details message and passed to handleFetchCardDetails.
     */
    private class FetchCardDetailsTask extends AsyncTask<String, String, String> {
        private TalreroProgressDialog progressDialog;
        private String cardNumber;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.scanningForBtDevicePleaseWaitMsg));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            String statusMessage = "OK";
            cardNumber = param[0];
            String loginId = param[1];
            int printerType = Integer.valueOf(param[2]);

            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    /* A card reader that cannot write gets a ReadOnlyCard
                       instance built from the card number
                     */
                    if (!devEnvironment.isCardReaderWriteCapable()) {
                        card = new ReadOnlyCard(new Server(TransactionActivity.this), loginId, cardNumber);
                    }
                }
                else {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
            } catch (Exception ex) {
                statusMessage = getResources().getString(R.string.cardDetailsIssueMessage) + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleFetchCardDetails(result);
        }
    }

    /**
     * Prints only the first receipt in the map per run, as a Bitmap or as a String. On success
     * onPostExecute removes that entry and calls handlePrintPendingReceipts, which starts a new
     * task for the next one. Any failure marks the next print as a reprint to confirm and reports
     * the type and message through handlePrintException. A connection error from the printer SDK
     * is reported under its own type.
     */
    private class PrintAsyncTask extends AsyncTask<Object, String, Boolean> {
        private TalreroProgressDialog progressDialog;
        private String bluetoothPrinterMacAddress;
        private LinkedHashMap<String, Object> receipts;
        private String receiptKey;
        private String exceptionType;
        private String exceptionMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.printingReceiptCaption));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            bluetoothPrinterMacAddress = (String)params[0];
            receipts = (LinkedHashMap<String, Object>)params[1];
            try {
                PrintHandler printHandler = new PrintHandler(TransactionActivity.this, bluetoothPrinterMacAddress);
                // The first key of a LinkedHashMap is the oldest entry, so receipts print in
                // insertion order. An empty map makes this lookup throw, and the failure path
                // reports it.
                receiptKey = (String)receipts.keySet().toArray()[0];
                Object receiptToPrint = receipts.get(receiptKey);
                if (receiptToPrint instanceof Bitmap){
                    printHandler.getReaderInstance().connectAndPrint((Bitmap)receiptToPrint);
                }
                else {
                    printHandler.getReaderInstance().connectAndPrint((String)receiptToPrint);
                }
            }
            catch (ConnectionException connectionException) {
                reprint_none = "ASK_FOR_REPRINT";
                exceptionType = "ConnectionException";
                exceptionMessage = connectionException.getMessage();
                return false;
            }
            catch (Exception exception) {
                reprint_none = "ASK_FOR_REPRINT";
                exceptionType = "Exception";
                exceptionMessage = exception.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (printStatus) {
                /* Remove the last printed transaction from the receipts list
                 */
                receipts.remove(receiptKey);
                handlePrintPendingReceipts(bluetoothPrinterMacAddress, receipts);
            }
            else {
                handlePrintException(exceptionType, exceptionMessage);
            }
        }
    }

    /**
     * Prints receipts the same way as PrintAsyncTask, one per run, but a failure here does not
     * change reprint_none. The follow-up receipts are handed to handlePrintPendingReceipts, which
     * continues with PrintAsyncTask.
     */
    private class PrintKOTAsyncTask extends AsyncTask<Object, String, Boolean> {
        private TalreroProgressDialog progressDialog;
        private String bluetoothPrinterMacAddress;
        private LinkedHashMap<String, Object> receipts;
        private String receiptKey;
        private String exceptionType;
        private String exceptionMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.printingReceiptCaption));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            bluetoothPrinterMacAddress = (String)params[0];
            receipts = (LinkedHashMap<String, Object>)params[1];
            try {
                PrintHandler printHandler = new PrintHandler(TransactionActivity.this, bluetoothPrinterMacAddress);
                receiptKey = (String)receipts.keySet().toArray()[0];
                Object receiptToPrint = receipts.get(receiptKey);
                if (receiptToPrint instanceof Bitmap){
                    printHandler.getReaderInstance().connectAndPrint((Bitmap)receiptToPrint);
                }
                else {
                    printHandler.getReaderInstance().connectAndPrint((String)receiptToPrint);
                }
            }
            catch (ConnectionException connectionException) {
                exceptionType = "ConnectionException";
                exceptionMessage = connectionException.getMessage();
                return false;
            }
            catch (Exception exception) {
                exceptionType = "Exception";
                exceptionMessage = exception.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (printStatus) {
                /* Remove the last printed transaction from the receipts list
                 */
                receipts.remove(receiptKey);
                handlePrintPendingReceipts(bluetoothPrinterMacAddress, receipts);
            }
            else {
                handlePrintException(exceptionType, exceptionMessage);
            }
        }
    }

    /**
     * Asks the server for the receipt of a transaction and turns its key/value reply into a
     * status. The reply must have at least one property. Template keys collect their non-empty
     * values and set "RECEIPT_TEMPLATE". "RECEIPT_PRINTED" sets that status. Any other key fails
     * with the key and value in the message. Later keys overwrite the status, so a template
     * followed by a printed marker ends as "RECEIPT_PRINTED".
     */
    private class PrintTrxReceiptTask extends AsyncTask<String, String, String> {

        private TalreroProgressDialog progressDialog = null;

        ArrayList<String> receiptStrings = new ArrayList<String>();

        public static final String KEY_RECEIPT_TEMPLATE = "RECEIPT_TEMPLATE";
        public static final String KEY_RECEIPT_TEMPLATE_AC_COPY = "RECEIPT_TEMPLATE_AC_COPY";
        public static final String KEY_RECEIPT_PRINTED = "RECEIPT_PRINTED";

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.fetchTransactionReceiptCaption));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String status = "OK";
            Server server;
            String trxId = params[0];
            String macAddress = params[1];
            String printerMac = params[2];
            String width = params[3];
            String height = params[4];

            try {
                ArrayList<NameValuePair> params2 = new ArrayList<>();

                params2.add(new BasicNameValuePair("trxId", trxId));
                params2.add(new BasicNameValuePair("macAddress", macAddress));
                params2.add(new BasicNameValuePair("tabletPrinterMac", printerMac));
                params2.add(new BasicNameValuePair("width", width));
                params2.add(new BasicNameValuePair("height", height));

                // The receipt call uses a 50000 timeout. That is longer than the default Server
                // constructor used elsewhere, but shorter than the 60000 used by the save calls.
                server = new Server(TransactionActivity.this, 50000);
                SoapObject responseFromWS = ServerCallHandler.performServerWSCall(server, "PrintTrxReceipt",
                        "http://vendor.example/PrintTrxReceipt", params2);

                if (responseFromWS == null) {
                    throw new Exception(getResources().getString(R.string.printReciptFail));
                }

                int numberOfProp = responseFromWS.getPropertyCount();

                if (numberOfProp == 0) {
                    throw new Exception(getResources().getString(R.string.printReciptFail));
                }

                for (int i = 0; i < numberOfProp; i++) {
                    SoapObject responseElement = (SoapObject) responseFromWS.getProperty(i);
                    String key = responseElement.getPropertyAsString(0);
                    String value = responseElement.getPropertyAsString(1);
                    if (key.compareTo(KEY_RECEIPT_TEMPLATE) == 0 || key.compareTo(KEY_RECEIPT_TEMPLATE_AC_COPY) == 0) {
                        // The text "anyType{}" stands for an empty value in the reply, so it adds
                        // no receipt but still sets the template status.
                        if (value.compareTo("anyType{}") != 0) {
                            receiptStrings.add(value);
                        }
                        status = KEY_RECEIPT_TEMPLATE;
                    }
                    else if (key.compareTo(KEY_RECEIPT_PRINTED) == 0) {
                        status = key;
                    }
                    else {
                        throw new Exception(getResources().getString(R.string.invalidResponse) + key + getResources().getString(R.string.valueCaption) + value);
                    }
                }
            }
            catch (Exception ex) {
                status = ""+ex.getMessage();
            }

            return status;
        }

        @Override
        public void onPostExecute(String status) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            handleTransactionReceipt(status, receiptStrings);
        }
    }

    /**
     * Uploads each answered survey with the transaction id set as its object id, one server call
     * per answer. The params map is cleared and reused for each call. A reply with no properties,
     * or any error, stops the remaining uploads and becomes the status passed to
     * handleUpdateSurveyResponse.
     */
    private class UpdateSurveyTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.updatingSurvey));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            CustomerFeedbackSurveyMappingDTO customerFeedbackSurveyMappingDTO;
            CustomerFeedbackSurveyDataDTO customerFeedbackSurveyDataDTO;
            HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys = (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>)params[0];
            int trxId = Integer.parseInt(params[1].toString());
            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    // Type mapping for the complex parameters of the web service call
                    LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                    mapping.put("CustomerFeedbackSurveyMappingDTO", new CustomerFeedbackSurveyMappingDTO());
                    mapping.put("CustomerFeedbackSurveyDataDTO", new CustomerFeedbackSurveyDataDTO());

                    LinkedHashMap<String, Object> updateSurveyParams = new LinkedHashMap<>();
                    Iterator itr = answeredSurveys.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry param = (Map.Entry) itr.next();
                        customerFeedbackSurveyMappingDTO = (CustomerFeedbackSurveyMappingDTO)param.getKey();
                        // Setting the object id changes the mapping object stored as the map key.
                        // The answers are tied to this transaction only at upload time.
                        customerFeedbackSurveyMappingDTO.setObjectId(trxId);
                        customerFeedbackSurveyDataDTO = (CustomerFeedbackSurveyDataDTO)param.getValue();
                        updateSurveyParams.clear();
                        updateSurveyParams.put("customerFeedbackSurveyMappingDTO", customerFeedbackSurveyMappingDTO);
                        updateSurveyParams.put("customerFeedbackSurveyDataDTO", customerFeedbackSurveyDataDTO);
                        Server server = new Server(TransactionActivity.this);
                        SoapObject responseFromWS = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(server, "UpdateSurveyQuestion",
                                "http://vendor.example/UpdateSurveyQuestion", updateSurveyParams, mapping);
                        int responseCount = responseFromWS.getPropertyCount();
                        if (responseCount == 0) {
                            throw new Exception(getResources().getString(R.string.surveyWSResponseEmpty));
                        }
                    }
                }
                else {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
            } catch (Exception e) {
                status = "" + e.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleUpdateSurveyResponse(status);
        }
    }

    /**
     * Saves the transaction to the server with a 60000 timeout. It runs only when the network is
     * available, and failures are prefixed with the save-issue message. The result goes to
     * handleSaveTransactionWsCall.
     */
    private class SaveTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, "Saving transaction. Please wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams)param[0];

            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    transaction.save(new Server(TransactionActivity.this, 60000), transactionParams);
                }
                else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            }
            catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            /* If the result is OK, then the transaction has been
                saved to server
             */
            handleSaveTransactionWsCall(result);
        }
    }

    /**
     * Saves the order behind a progress dialog. The first argument, the card number, is not read.
     * Failures are prefixed with the save-issue message, and the result goes to
     * handleSaveOrderDisplay.
     */
    private class SaveOrderDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String orderParam = (String)param[0];
            TransactionParams transactionParams = (TransactionParams)param[1];
            Server server;

            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    /* A transaction with an id already exists on the server:
                       add to its order, otherwise create a new order
                     */
                    server = new Server(TransactionActivity.this, 60000, 0);
                    if (Integer.parseInt(transaction.getTrxId()) > 0) {
                        transaction.addToOrder(server, transactionParams);
                    }
                    else {
                        transaction.createOrder(server, transactionParams);
                    }
                }
                else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            }
            catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            /* If the result is OK, then the order has been
                saved to server
             */
            handleSaveOrderDisplay(result);
        }
    }

    /**
     * Applies one discount record on the server for the given card number and params. The
     * transaction is updated in place, and the status goes to handleApplyDiscountWsCall.
     */
    private class ApplyDiscountTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.applyingDiscount));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            DiscountApplicationHistoryDTO applicableDiscount = (DiscountApplicationHistoryDTO)param[0];
            String cardNumber = (String)param[1];
            TransactionParams transactionParams = (TransactionParams)param[2];

            try {
               transaction.applyDiscount(new Server(TransactionActivity.this), applicableDiscount, cardNumber, transactionParams);
            }
            catch (Exception ex) {
                statusMessage =  "" + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            handleApplyDiscountWsCall(result);
        }
    }

    /**
     * Fetches the discount for a typed or scanned coupon number. On failure couponDiscountDTO
     * stays null, but handleGetCouponDiscount checks the status first, so it only uses the
     * discount after "OK".
     */
    private class FetchCouponDiscountTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private String couponNumber;
        private DiscountsDTO couponDiscountDTO;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.fetchingCouponDiscount));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            couponNumber = (String)param[0];

            try {
                couponDiscountDTO = new DiscountsDTO(new Server(TransactionActivity.this), couponNumber);
            }
            catch (Exception ex) {
                statusMessage =  "" + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            handleGetCouponDiscount(result, couponDiscountDTO, couponNumber);
        }
    }
}
