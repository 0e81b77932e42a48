package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.commonactivitieslibrary.PaymentActivity;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.discount.DiscountList;
import com.talrero.parafaithhlibrary.discount.DiscountsDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PrintFormat.PrintFormat;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileDTO;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileList;
import com.talrero.parafaithhlibrary.transaction.TrxLine;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener
{
    private HashMap<CustomerFeedbackSurveyMappingDTO,
                    CustomerFeedbackSurveyDataDTO> answeredSurveys;
    View selectedPaymentButton;
    private BarcodeReader barcodeReader;
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;
    private Transaction transaction;
    private TransactionProfileList transactionProfileList;
    private PaymentModesList paymentModesList;
    private TalreroFormatter talreroFormatter;
    private DiscountList discountList;
    private AlertDialog discountEntryPromptObject;
    private DiscountsDTO selectedDiscount;
    private AlertDialog currentAlertDBoxOnScreen = null;
    private boolean isLineLevel = false;
    private boolean applyTrxProfileInDiscount = false;
    int restrictedNoOfPrint = 0;
    private TrxLine selectedRowLine = null;
    private AlertDialog discountsAlertObject = null;

    private void handlePrintButtonStatus() {
        Boolean printEnabled = false;
        try {
            printEnabled = prefHandler.getSharedPreferenceValue(117).compareTo("Y") == 0 ? true : false;
            // Printing is allowed when preference 117 is exactly "Y", or while restrictedNoOfPrint
            // still has prints left. Each pass through this branch uses one print, even when the
            // preference alone enabled it. So with restrictedNoOfPrint at 1 and the preference
            // off, the first call enables print and the next call disables it.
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
        // The reference is cleared even when the dialog was already hidden, so a stale dialog is
        // never dismissed twice.
        if(currentAlertDBoxOnScreen != null && currentAlertDBoxOnScreen.isShowing())
            currentAlertDBoxOnScreen.dismiss();
        currentAlertDBoxOnScreen = null;
    }

    private void fetchCardDetails(String cardNumber) throws Exception {
        TalreroAlertDialog cardNumberFetchedAlertDBox;
        int customerCode = -1;

        try
        {
            // Only write-capable readers send a customer code from preference 15; all others send
            // -1. A non-numeric preference throws and is rethrown below.
            if(devEnvironment.isCardReaderWriteCapable()) //Write capable card reader/writer. Parse the customer code
                customerCode = Integer.parseInt(prefHandler.getSharedPreferenceValue(15));

            FetchCardDetailsTask fetchCardDetailsTask = new FetchCardDetailsTask();
            // The fetch starts before the waiting dialog appears. The previous dialog on screen is
            // closed so this one replaces it.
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
            // The original exception type is lost; only its message survives, and a null message
            // becomes "null".
            throw new Exception("" + e.getMessage());
        }
    }


    //Clears the stored authorization values before leaving the screen
    private void performPreExitOperation()
    {
        try
        {
            // Both authorization values are blanked before leaving. A failed save is ignored so
            // navigation still proceeds.
            prefHandler.saveSharedPrefProperty(126, "");
            prefHandler.saveSharedPrefProperty(125, "");
        }
        catch(PreferencesHandler.SavePreferencesException exp)
        {
        }
    }

    @Override
    public void handleFoundationConfig(View currentView)
    {
        // In customer mode config and logout do nothing, and home asks for authorization instead.
        if(!devEnvironment.isCustomerMode())
        {
            releaseBarcodeReader();
            performPreExitOperation();
            super.handleFoundationConfig(currentView);
        }
    }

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
        String selectedPaymentOption;
        TalreroAlertDialog paymentFailedAlert;

        try
        {
            performPreSaveValidation();

            // The scanner is released before branching, so no barcode arrives while payment is in
            // progress.
            releaseBarcodeReader();

            if(transaction.getLineCount() <= 0)
            {
                throw new Exception(getResources().getString(R.string.addProductsToProcessTransactionMessage));
            }

            selectedPaymentButton = view;

            // The survey is fetched before any payment when preference 127 is "Y" and no answers
            // exist yet. The pressed button is kept in selectedPaymentButton so payment can resume
            // later.
            if ( prefHandler.getSharedPreferenceValue(127).compareTo("Y") == 0  && answeredSurveys == null ) {

                fetchSurvey();

            } else if (!transaction.getWaiverEnabledProductsAdded() && Integer.parseInt(transaction.getTrxId()) <= -1 && transaction.getOrderTypeGroupId() <= -1) {

                handlePayment();

            } else{
                selectedPaymentOption = "PAYMENT";

                // Only the exact-tender button switches the save option; every other button means
                // a normal payment.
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


    private void handlePayment() {

        String cardNumber, loginId, macAddress;
        TalreroAlertDialog paymentFailAlert;

        try {

            // Nothing happens unless a payment button was recorded by handlePaymentButtonClick.
            if (selectedPaymentButton != null) {

                cardNumber = prefHandler.getSharedPreferenceValue(5);
                loginId = prefHandler.getSharedPreferenceValue(0);
                macAddress = devEnvironment.getMacId();

                // Preference 65 counts as true only for the text "true", in any case. When it is
                // set and no order exists yet, a tent number is obtained and the transaction saved
                // before payment.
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
        releaseBarcodeReader();

        Intent intent = new Intent(this, PaymentActivity.class);
        String paymentModeList = paymentModesList.getGsonString();
        // The transaction's lists are converted to Gson form before the transaction is placed in
        // the intent. The result returns under request code 4.
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        intent.putExtra("paymentModesList", paymentModeList);
        startActivityForResult(intent, 4);
    }

    //Prints the given receipt images, or updates the print button status once the receipt is printed
    private void handleTransactionReceipt(String status, ArrayList<String> receiptStrings) {
        TalreroAlertDialog receiptAlert;
        String manufacturerLookup;
        String printerChoice;
        try {
            if (status.compareTo("RECEIPT_PRINTED") == 0) {
                handlePrintButtonStatus();
            } else if (status.compareTo("RECEIPT_TEMPLATE") == 0) {
                String bluetoothMacAddress;
                try {
                    // The printer address is resolved in a fixed order. If the device manufacturer
                    // is in the JSON string list from preference 229, the fixed address is used.
                    // Otherwise the Bluetooth address from preference 60 is used, and an empty one
                    // is an error. Any failure here, including an unparsable or absent lookup
                    // list, falls into the catch below.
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
                    // Fallback path: the fixed address is used when preference 218 equals "Adyen"
                    // in any case. Otherwise preference 60 is used as it is, even if it is empty.
                    printerChoice = prefHandler.getSharedPreferenceValue(218);
                    if ("Adyen".equalsIgnoreCase(printerChoice)) {
                        bluetoothMacAddress = "AA:BB:CC:DD:EE:FF";
                    } else {
                        bluetoothMacAddress = prefHandler.getSharedPreferenceValue(60);
                    }
                }
                LinkedHashMap<String, Object> receipts = new LinkedHashMap<>();
                Bitmap trxReceiptImage;
                byte[] decodedReceiptString;
                // Each Base64 string becomes one bitmap, keyed TrxReceipt0, TrxReceipt1 and so on.
                // The LinkedHashMap keeps insertion order, so receipts print in the order
                // received. Invalid Base64 throws and ends in the failure alert below.
                for (int i = 0; i < receiptStrings.size(); i++) {
                    decodedReceiptString = Base64.decode(receiptStrings.get(i), Base64.DEFAULT);
                    trxReceiptImage = BitmapFactory.decodeByteArray(decodedReceiptString, 0, decodedReceiptString.length);
                    receipts.put("TrxReceipt" + i, trxReceiptImage);
                }
                PrintAsyncTask printAsyncTask = new PrintAsyncTask();
                printAsyncTask.execute(bluetoothMacAddress, receipts);

            } else {
                // Any status other than the two known values is treated as the error text itself.
                throw new Exception(status);

            }
        } catch (Exception e) {
            // On any receipt failure all three after-save buttons are enabled, so the user can
            // retry printing.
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
        siteName = prefHandler.getSharedPreferenceValue(80);
        siteAddress = prefHandler.getSharedPreferenceValue(81);
        // The time is formatted with a literal T and split on it. The first part is yyyy-MM-dd and
        // the second is HH:mm:ss.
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
        // Only an empty transaction is rejected here.
        if(transaction.getLineCount() == 0)
            throw new Exception(getResources().getString(R.string.addProductsToProcessTransactionMessage));
    }

    private void startBarcodeReader() throws Exception
    {
        try
        {
            // The reader is created lazily and stays null if the factory has none. TC70X readers
            // are not started at creation. An existing reader is restarted only when it reports it
            // is not running.
            if(barcodeReader == null)
            {
                BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
                if((barcodeReader = barcodeReaderFactory.getReaderInstance()) != null) {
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
        TalreroAlertDialog redeemCouponAlert;
        final TalreroAlertDialog couponEntryAlert;

        try
        {
            performPreSaveValidation();

            // Scanning stays on while the coupon prompt is open, and the dismiss listener stops
            // it. This holds for OK and Clear alike.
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

                            // An empty entry is rejected. Pressing OK on the error alert reopens
                            // the coupon prompt so the user can enter it again.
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
                // Back and outside taps cannot close the prompt; only its buttons do.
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
        TalreroAlertDialog displayDiscountFailedAlert;
        int discountCount = 0;

        try
        {
            // A null view means the call did not come from a button. In that case the earlier line
            // selection and chosen discount are kept.
            if(view != null)
            {
                isLineLevel = false;
                selectedRowLine = null;
                selectedDiscount = null;
            }

            performPreSaveValidation();

            if(discountList != null)
                discountCount = discountList.size();

            // Discounts are fetched once and reused afterwards. An empty or missing list triggers
            // a new fetch every time.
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

            // Profiles are cached the same way as discounts. An empty list is fetched again with
            // "-1".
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
            // "OK" is the only success status. Anything else is an error message shown by
            // handleGetDiscounts.
            String statusMessage = "OK";
            try
            {
                if (!Utilities.isNetworkAvailable(TransactionActivity.this))
                    throw new Exception(TransactionActivity.this.getResources().getString(R.string.networkUnavailableMsg));

                // The list is assigned on the background thread. It is read only after
                // onPostExecute runs on the UI thread.
                discountList = new DiscountList(new Server(TransactionActivity.this));
            }
            catch (Exception Ex)
            {
                // Prefixing "" turns a null message into the text "null", so the status is never
                // null.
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
                    // The grid dialog is closed first. The chosen discount travels in the button's
                    // tag as a DiscountsDTO.
                    discountsAlertObject.dismiss();
                    selectedDiscount = (DiscountsDTO)view.getTag();

                    // A line-level discount needs a selected row, and that row must not already
                    // carry a discount. Otherwise the discount applies to the whole transaction,
                    // unless every line is already discounted.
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
                            // A discount tied to a transaction profile (id other than -1) needs
                            // the profile list. When the profile requires verification, the
                            // discount waits for that prompt instead of applying at once.
                            if(selectedDiscount.getTransactionProfileId() != -1)
                            {
                                if(transactionProfileList != null && transactionProfileList.size() > 0)
                                {
                                    TransactionProfileDTO transactionProfile = transactionProfileList.getTransactionProfileDTO(
                                                                                    selectedDiscount.getTransactionProfileId());

                                    if(transactionProfile !=null && transactionProfile.isVerificationRequired())
                                    {
                                        displayVerificationAlert(TransactionActivity.this, selectedDiscount.getTransactionProfileId());
                                    }
                                    else {
                                        // The row's taxRuleId takes the profile id before the
                                        // discount is applied to that row.
                                        selectedRowLine.taxRuleId = String.valueOf(transactionProfile.getTransactionProfileID());
                                        handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                                    }
                                }
                                else
                                {
                                    // Profiles are not loaded yet. The flag marks that this fetch
                                    // was started on behalf of a discount, not the profile button.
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

            // The click listener is built before this check but is used only when the fetch
            // succeeded.
            if(status.compareTo("OK") != 0)
                throw new Exception(status);

            // Two columns, one discount button per cell.
            gridView = createGridView(2); //Create grid view with 2 columns in each row
            gridView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            gridView.setNumColumns(2);
            gridView.setAdapter(getDiscountAdaptor(discountButtonClickListener));

            displayDiscountsAlert = new TalreroAlertDialog(this, this.getResources().getString(R.string.discountLabel), "");
            displayDiscountsAlert.setView(gridView);
            // A null listener means Close only dismisses the dialog.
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
}
