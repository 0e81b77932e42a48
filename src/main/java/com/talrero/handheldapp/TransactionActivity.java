package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.discount.DiscountList;
import com.talrero.parafaithhlibrary.discount.DiscountsDTO;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules.TrxPosPrinterOverrideRulesDTO;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.transaction.DiscountsSummaryDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileList;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.user.User;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener {
    public static final String EXTRA_KEY_ANSWERED_SURVEY = "Answered survey";
    public static final String REQUEST_ACTIVITY_TRANSACTION = "TransactionActivity";
    public static final String COUPON_MANDATORY = "COUPON_MANDATORY";
    public static final String REMARKS_MANDATORY = "REMARKS_MANDATORY";
    public static final String VARIABLE_DISCOUNT  = "VARIABLE_DISCOUNT";
    public static final int DEFAULT_THEME_TEXT_COLOR = Color.WHITE;
    public static final int REQUEST_CODE = 4;
    public static final int SUB_REQUEST_CODE_HOME=4000;
    private int ReceiptWidth;
    Context context;
    private DeviceEnvironment devEnvironment;
    private TalreroFormatter talreroFormatter;
    private PreferencesHandler prefHandler;
    private Transaction transaction;
    private User user;
    private BarcodeReader barcodeReader;
    boolean barcodeReaderReleased;
    private PaymentModesList paymentModesList;
    private PaymentGateway creditCardGateway;
    TalreroAlertDialog talreroPaymentCompleteAlertDialog;
    private DataLoadTask mTask;
    private Handler creditCardStatusHandler;
    private Card card;
    private String paymentGateway;
    private CustomerMappingList customerMappingList;
    private HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys;
    private String printStatus;
    private boolean customerReceipt;
    private boolean merchantReceipt;
    private DiscountList discountList;
    private DiscountsDTO selectedDiscount;
    private TransactionProfileList transactionProfileList;
    private CustomerSurveyList customerSurveyList;
    private AlertDialog currentAlertDBoxOnScreen = null;
    private AlertDialog discountEntryPromptObject;
    AlertDialog settleAuthFormDialogObject, priceOverridePromptObject, tentNoEntryPromptObject, profileValidationObject, remarksEntryPromptObject;
    private boolean isLineLevel = false;
    private boolean applyTrxProfileInDiscount = false;
    public String reprint_none = "No_Reprint";
    private AlertDialog printOverrideOptionAlertObject = null;
    TrxPosPrinterOverrideRulesDTO trxPosPrinterOverrideRulesDTO = null;
    int customerId = -1;
    String restrictedNoOfPrintString = "";
    int restrictedNoOfPrint = 0;
    /**
     * Both '.' and ',' are allowed, so amounts can be typed with either decimal separator.
     */
    private String amountEntryKeypadString = "0123456789.,";
    private boolean isManual=false;
    View selectedPaymentButton;
    ProductList productList;
    private View.OnLongClickListener rowLongClickListener = null;
    private TrxLine selectedRowLine = null;
    private AlertDialog discountsAlertObject = null;
    private AlertDialog trxProfilesAlertObject = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is kept for preferences and environment lookups. Dialogs use the
        // activity itself.
        context = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactionscreen);
        // Turns off HTTP keep-alive for the whole process, not just this screen, so every later
        // HttpURLConnection opens a fresh connection.
        System.setProperty("http.keepAlive", "false");

        try {
            prefHandler = new PreferencesHandler(context);
            // An empty value leaves restrictedNoOfPrint at 0. A non-numeric value throws
            // NumberFormatException, which aborts the rest of setup and shows the setup alert.
            restrictedNoOfPrintString = prefHandler.getSharedPreferenceValue(224);
            if(!restrictedNoOfPrintString.isEmpty()){
                restrictedNoOfPrint = Integer.parseInt(restrictedNoOfPrintString);
            }
            devEnvironment = new DeviceEnvironment(context);
            talreroFormatter = new TalreroFormatter(this);

            if (devEnvironment.isCustomerMode()) {
                findViewById(R.id.iconFoundationConfig).setVisibility(View.GONE);
                findViewById(R.id.iconFoundationLogOut).setVisibility(View.GONE);
            }
            Button discount = (Button) findViewById(R.id.showDiscountsButton);
            discount.setOnClickListener(this);

            user = new User(context);

            checkPrinterSetup();

            handleTransactionDisplay();

            String productsGsonString= prefHandler.getSharedPreferenceValue(164);
            productList = new ProductList(productsGsonString);
            transaction.getWaiverProducts(productList);

        } catch (Exception e) {
            TalreroAlertDialog trxScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.TransactionScreenSetupCaption), getResources().getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
            trxScreenDBox.show();
        }

    }

    private void checkPrinterSetup() {


        Button printButton = (Button) findViewById(R.id.printTrxInfoButton);
        try {
            String receiptPrintStatus = prefHandler.getSharedPreferenceValue(85);
            String printerName = prefHandler.getSharedPreferenceValue(69);
            // Only "A" and "Y" are kept. Any other value, including empty, means no printing.
            if (receiptPrintStatus.compareTo("A") == 0)
                printStatus = "A";
            else if (receiptPrintStatus.compareTo("Y") == 0)
                printStatus = "Y";
            else
                printStatus = "N";

            //Check Printer setup (bluetooth enabled, and paired?)
            if (printerName.compareTo("NONE") != 0) {
                // Printing is disabled only when a printer is configured but the status is "N".
                // With printer "NONE", the button keeps its layout state.
                if (printStatus.compareTo("N") == 0) {
                    printButton.setEnabled(false);
                } else {
                    // getDefaultAdapter returns null on devices without Bluetooth, and the call
                    // then throws into the catch below, which disables printing. The MAC and
                    // pairing checks run only when the adapter was off. An already-enabled adapter
                    // skips them.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // enable() is asynchronous, so the adapter may still be switching on when
                        // the pairing check below runs.
                        BluetoothAdapter.getDefaultAdapter().enable();
                        String printerMac = prefHandler.getSharedPreferenceValue(60);
                        if (printerMac.compareTo("") == 0)
                            throw new Exception(getResources().getString(R.string.configPrinterMessage));
                        if (!isDevicePaired(printerMac))
                            throw new Exception(getResources().getString(R.string.unableToPrintMessage));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, including the configPrinterMessage case, disables the print button
            // and shows the same unableToPrint text. The exception's own message is not shown.
            printButton.setEnabled(false);
            TalreroAlertDialog printDisabledAlert = new TalreroAlertDialog(this, getResources().getString(R.string.printDisabledCaption), getResources().getString(R.string.unableToPrintMessage));
            printDisabledAlert.show();
        }
    }

    private void handleTransactionDisplay() throws PreferencesHandler.SavePreferencesException, Server.ServerException {
        Bundle activityParameters = getIntent().getExtras();
        if (activityParameters != null) {
            transaction = (Transaction)getIntent().getSerializableExtra("Transaction");
            transaction.convertGsonToList();
            // The key matches EXTRA_KEY_ANSWERED_SURVEY. Without extras, answeredSurveys stays
            // null.
            answeredSurveys = (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>)activityParameters.getSerializable("Answered survey");
        }

        TextView cardDetailsText = (TextView) findViewById(R.id.labelTrxCardDetails);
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

        // The save-order button is shown unless this preference is exactly "Y".
        if (prefHandler.getSharedPreferenceValue(175).compareTo("Y") != 0) {
            Button btnSaveOrder = (Button) findViewById(R.id.saveOrderButton);
            btnSaveOrder.setVisibility(View.VISIBLE);
        }
        if (devEnvironment.isCustomerMode()) {
            Button btnCancelTrx = (Button) findViewById(R.id.cancelTrxButton);
            btnCancelTrx.setVisibility(View.GONE);
        }

        // Passing "OK" draws the grid from the transaction as received, with no server call.
        handleTrxDetailsDisplay("OK");
    }

    private void fetchTransactionDetails(String loginId, String macId) throws Server.ServerException, PreferencesHandler.SavePreferencesException {
        // Lines are reset before being converted, so the request carries only the current lines.
        transaction.resetTrxLines();
        transaction.convertTrxLineToSoapObject(new Server(this), transaction.getLines());
        // The timestamp is local device time with no zone offset.
        TransactionParams transactionParams = new TransactionParams(loginId, macId, false, "", "", -1, "", "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        FetchTransactionDetailsTask transactionDetailsTask = new FetchTransactionDetailsTask();
        transactionDetailsTask.execute(transactionParams);

    }


    private class FetchTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, TransactionActivity.this.getResources().getString(R.string.updatingTransaction));
            progressDialog.show();
        }

        /**
         * Any exception becomes its message text, and "" + turns a null message into "null". The
         * UI thread only treats the exact string "OK" as success.
         */
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams) param[0];
            try {
                transaction.fetchTrxDetails(new Server(TransactionActivity.this), transactionParams);
            } catch (Exception ex) {
                statusMessage = "" + ex.getMessage();
            }
            return statusMessage;
        }

        /**
         * The dialog is dismissed only if it is still showing. Then the grid is redrawn, or the
         * error is reported, on the UI thread.
         */
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleTrxDetailsDisplay(result);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.showDiscountsButton:
                // A transaction-level discount is chosen here. Line-level flows set isLineLevel to
                // true elsewhere.
                isLineLevel = false;
                handleDisplayDiscounts(v);
                break;

        }
    }

    private void handleGetCouponDiscount(String result, DiscountsDTO couponDiscountDTO, String couponNumber) {
        try {
            // A non-OK result's text becomes the alert message, and the discount is not applied.
            if (result.compareTo("OK") != 0)
                throw new Exception(result);

            handleSelectedDiscount(couponDiscountDTO, couponNumber, null);
        } catch (Exception e) {
            TalreroAlertDialog fetchCouponDiscountFailed = new TalreroAlertDialog(this, getResources().getString(R.string.fetchCouponDiscountFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchCouponDiscountFailed.show();
        }
    }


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
     * Only the exact string "OK" draws the grid. Any other text, or an exception thrown while
     * drawing, is shown under the fetch-failed caption.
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

    private void disableLineCheckBoxes() {
        TableLayout trxGridLayout = (TableLayout) findViewById(R.id.tableLayoutTrxLines);
        for (int tIterator = 0; tIterator < trxGridLayout.getChildCount(); tIterator++) {
            TableRow row = (TableRow) trxGridLayout.getChildAt(tIterator);
            // In the lines table, only rows whose first child is a CheckBox are touched. Header or
            // text-only rows are skipped.
            if (row.getChildAt(0) instanceof CheckBox) {
                ((CheckBox) row.getChildAt(0)).setChecked(false);
                ((CheckBox) row.getChildAt(0)).setEnabled(false);
            }
        }
        TableLayout trxDetailsGridLayout = (TableLayout) findViewById(R.id.tableLayoutTrxDetails);
        for (int tIterator = 0; tIterator < trxDetailsGridLayout.getChildCount(); tIterator++) {
            TableRow row = (TableRow) trxDetailsGridLayout.getChildAt(tIterator);
            // Rows in the details table that are tagged with a DiscountsSummaryDTO are assumed to
            // hold a CheckBox as their first child. Untagged rows are left alone.
            if (row.getTag() != null && row.getTag() instanceof DiscountsSummaryDTO) {
                ((CheckBox) row.getChildAt(0)).setChecked(false);
                ((CheckBox) row.getChildAt(0)).setEnabled(false);
            }
        }
    }


    /**
     * The header is always shown, but buttons are only ever made visible here, never hidden. Exact
     * tender needs at least one cash mode.
     */
    private void handlePaymentButtonStatus() {


        try {
            ((LinearLayout) findViewById(R.id.paymentModeHeaderLayout)).setVisibility(View.VISIBLE);
            String paymentModesGsonString = prefHandler.getSharedPreferenceValue(120);
            paymentModesList = new PaymentModesList(paymentModesGsonString);
            // An empty payment modes list leaves both payment buttons as the layout set them.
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

    private TableRow getTrxTableRow(TrxLine trxline, String level, boolean deletableStatus, String guid, String productName, double productPrice, String qty, double tax, double total) throws TalreroFormatter.TalreroFormatException {
        TableRow lineTrxTableRow = getTrxTableRow(level);
        lineTrxTableRow.setBackgroundColor(Utilities.getTableRowBackgroundColor(devEnvironment, this));

        // The checkbox carries the product name as its label, so it spans the name column plus the
        // checkbox column.
        CheckBox deleteItemCheckBox = getCheckbox(productName, getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width) + getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderCheckbox_width), DEFAULT_THEME_TEXT_COLOR, (Gravity.LEFT | Gravity.CENTER_VERTICAL), false, 5, deletableStatus, true);
        // The guid on the checkbox identifies which line a checked box refers to.
        deleteItemCheckBox.setTag(guid);
        lineTrxTableRow.addView(deleteItemCheckBox);
        lineTrxTableRow.addView(getTextView(qty, getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), DEFAULT_THEME_TEXT_COLOR, Gravity.CENTER, false, 5));

        lineTrxTableRow.addView(getTextView(talreroFormatter.formatAmount(productPrice), getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), DEFAULT_THEME_TEXT_COLOR, Gravity.RIGHT, false, 5));
        lineTrxTableRow.addView(getTextView(talreroFormatter.formatAmount(tax), getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), DEFAULT_THEME_TEXT_COLOR, Gravity.RIGHT, false, 5));
        lineTrxTableRow.addView(getTextView(talreroFormatter.formatAmount(total), getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), DEFAULT_THEME_TEXT_COLOR, Gravity.RIGHT, false, 5));

        // Both branches attach the same listener, so in effect long-press works on any unsaved,
        // non-group-meal line, whatever its parent id. Saved and group-meal lines never get it.
        if (!trxline.isSavedLine() && trxline.getParentLineId() != -1 && !trxline.isGroupMeal) {
            deleteItemCheckBox.setOnLongClickListener(rowLongClickListener);
            lineTrxTableRow.setOnLongClickListener(rowLongClickListener);
        }else if (!trxline.isSavedLine() && trxline.getParentLineId() == -1 && !trxline.isGroupMeal) {
            deleteItemCheckBox.setOnLongClickListener(rowLongClickListener);
            lineTrxTableRow.setOnLongClickListener(rowLongClickListener);
        }
        return lineTrxTableRow;
    }

    private TableRow getTrxTableRow(TrxLine trxLine, int level, boolean deletableStatus) throws TalreroFormatter.TalreroFormatException {
        // The ".##" pattern drops a zero integer part and trailing zeros. For example, 1.234
        // becomes "1.23", 2.0 becomes "2" and 0.5 becomes ".5". The separator follows the device
        // locale.
        TableRow trxLineRow = getTrxTableRow(trxLine, ProductsActivity.getLevel(level), deletableStatus, trxLine.getGuid(), getTrxRowProductName(level, trxLine), getTrxRowProductPrice(trxLine), new DecimalFormat(".##").format(trxLine.getProductQuantity()), trxLine.getPurchaseTax(), trxLine.getPurchasedTotalAmount());
        // The tag is a single TrxLine here but an ArrayList for grouped rows, so readers of the
        // tag must check its type.
        trxLineRow.setTag(trxLine);
        return trxLineRow;
    }

    private String getTrxRowProductName(int level, TrxLine trxLine) {
        // Built as level prefix, discount marks, "Parent - ", product name, then " - remarks" when
        // present. For example: "Combo - Drink - no ice".
        String productName = ProductsActivity.getLevel(level) + trxLine.getDiscountCharacters(transaction.getTrxDiscountSummary()) + (trxLine.hasParentProduct() ? trxLine.getParentProduct().getProductName() + " - " : "") + trxLine.getProductName() + (trxLine.hasRemarks() ? " - " + trxLine.getRemarks() : "");
        return productName;
    }

    private double getTrxRowProductPrice(TrxLine trxLine) {
        // A child of a parent product shows the combined price. For example, parent 10.00 plus
        // child 2.50 shows 12.50.
        return trxLine.hasParentProduct() ? trxLine.getParentProduct().getPurchasePrice() + trxLine.getPurchasePrice() : trxLine.getPurchasePrice();
    }

    /**
     * The list must be non-empty, because get(0) supplies the row's guid and name. Tax and total
     * are summed across lines, but price is taken from the last line only.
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
        // A grouped row is tagged with the whole list, so one row stands for several lines.
        trxLineRow.setTag(trxLines);
        return trxLineRow;
    }

    /**
     * A level of "" gets a 5px top margin, "X" gets no margin and no minimum height, and any other
     * level gets a 1px margin.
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
}
