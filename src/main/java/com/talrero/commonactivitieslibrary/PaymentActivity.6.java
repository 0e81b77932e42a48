package com.talrero.commonactivitieslibrary;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReader;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.ElementPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.FirstDataPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.IngenicoISMP4PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.MercuryPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.cardconnect.CardConnectPaymentGateway;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentActivity extends Activity
        implements BarcodeReader.OnBarcodeReadListener {

    //following variables are declared for supporting electronic credit card payment.
    private PaymentGateway creditCardGateway;
    private CreditCardReader creditCardReader;
    private Handler creditCardStatusHandler;

    //view object for credit card
    View creditCardView;

    private PreferencesHandler prefHandler;
    private DeviceEnvironment devEnvironment;

    /*
    transaction object the payments are applied to.
     */
    private Transaction transaction;

    /**
     * Stops the card reader first, then the status updater. A null reader is skipped, but the
     * updater is still terminated.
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
            // Sends a message with what = -1 and empty text to the status handler. The field is
            // then nulled, so a repeated call does nothing.
            Message creditCardStatusUpdator = new Message();
            creditCardStatusUpdator.what = -1;
            creditCardStatusUpdator.obj = "";
            creditCardStatusHandler.sendMessage(creditCardStatusUpdator);
            creditCardStatusHandler = null;
        }
    }


    /*
    returns the selected payment card details.
     */
    private PaymentCardDetails getPaymentCardDetails() {
        // The selected card details are kept as the tag of this layout, which
        // setCreditCardPaymentTag fills. Without a tag, this returns null.
        RelativeLayout cardDetailLayout = (RelativeLayout) creditCardView.findViewById(R.id.creditCardLytInPaymentScreen);
        return (PaymentCardDetails) cardDetailLayout.getTag();
    }

    private void updateCreditCardPaymentView(PaymentCardDetails cardDetails) {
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
        // The number field shows the card number, and its tag carries the full card details
        // string.
        cardNumber.setTag(cardDetails.getCreditCardDetailsString());
        setCreditCardPaymentTag(cardDetails);
    }

    /*
    Handles the gateway enabled credit card payments.
     */
    private void handleGatewayCreditCardPayment(String trackData) {
        try {
            // Preference 0 supplies the cashier id.
            String cashierId = prefHandler.getSharedPreferenceValue(0);
            String macId = devEnvironment.getMacId();
            int manualValue= -1;
            // An empty preference 126 gives a manual value of -1. A non-numeric value throws
            // NumberFormatException, which is handled by the catch below.
            if((prefHandler.getSharedPreferenceValue(126)).compareTo("") ==0){
                manualValue=-1;
            }
            else
                manualValue=Integer.parseInt(prefHandler.getSharedPreferenceValue(126));

            // With no gateway set, the read track data is ignored and nothing is charged.
            if (creditCardGateway != null) {
                // The card is read before the form is cleared and the transaction is attached, so
                // the parameters below use the fresh card details.
                PaymentCardDetails cardDetails = creditCardGateway.handleCreditCardRead(trackData);
                creditCardGateway.clearPaymentForm();
                creditCardGateway.setTransaction(transaction);
                PaymentModeDTO paymentMode = getPaymentMode();
                Date paymentDate = new Date();
                String str_tdate = "-1";
                PaymentParams paymentParams = new PaymentParams(paymentMode, str_tdate, cardDetails,
                        String.valueOf(getPaymentAmount()), transaction.getTrxId(),
                        paymentDate, macId, cashierId, manualValue);
                CreditCardPaymentTask creditCardPaymentRequest = new CreditCardPaymentTask();
                creditCardGateway.doTransactionForGatewayEnabled(paymentParams, creditCardPaymentRequest);
            }
        } catch (Exception exp) {
            // Any failure removes the payments still carrying id -1 before the alert is shown.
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
        // Removes every payment whose id is -1 and keeps the rest in order. The index steps back
        // after each removal, so adjacent -1 entries are all caught.
        List<TrxPayment> trxPaymentsList = transaction.getTrxPayments();
        for(int trxPItereator = 0;trxPItereator <  trxPaymentsList.size();trxPItereator++)
        {
            if(trxPaymentsList.get(trxPItereator).getPaymentId() == -1)
            {
                trxPaymentsList.remove(trxPItereator);
                //stay on the same index, the next payment has moved into it
                trxPItereator--;
            }
        }
        // The list is passed back cast to ArrayList, so getTrxPayments must return one.
        transaction.setTrxPayments((ArrayList<TrxPayment>) trxPaymentsList);
    }

    /*
    Handles the credit card payment.
    validates payment type, based on the selected payment type creates payment object.
    Launches the payment processing in separate thread.
     */
    private void handleCreditCardPayment(PaymentModeDTO selectedPaymentMode, String paymentAmount,String str_tdate) {
        try {
            // With no network, the method stops before any card data is read or any payment is
            // applied.
            if (!Utilities.isNetworkAvailable(PaymentActivity.this))
                throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

            PaymentCardDetails paymentCardDetails = getPaymentCardDetails();
            String machineID = prefHandler.getSharedPreferenceValue(72);
            Date paymentDate = new Date();
            // Without a gateway, the payment is applied locally as "Approved" using the card
            // details shown on screen, and no gateway is contacted.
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
                // Gateway names must match exactly, case included. An unmatched name falls through
                // all branches and nothing is charged.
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
                    // The status handler must exist before the gateway, because the gateway is
                    // constructed with it.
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
                    PaymentParams paymentParams = new PaymentParams(paymentCardDetails, ElementPaymentGateway.getInvoiceNumber(machineID),
                            paymentAmount, prefHandler.getSharedPreferenceValue(0),
                            (getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split("-"))[0].trim(), paymentDate);
                    String accountId = prefHandler.getSharedPreferenceValue(74);
                    String accountToken = prefHandler.getSharedPreferenceValue(75);
                    String acceptorId = prefHandler.getSharedPreferenceValue(76);
                    String applicationId = prefHandler.getSharedPreferenceValue(77);
                    String terminalId = prefHandler.getSharedPreferenceValue(78);
                    String elementExpressURL = prefHandler.getSharedPreferenceValue(79);
                    // All six Element Express settings, preferences 74 to 79, must be non-empty
                    // before the gateway is created.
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
                    // No status handler is created here, unlike the Mercury and Element branches.
                    creditCardGateway = getFDGateway();
                    performPayment(paymentParams);
                }
                else if (selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") == 0) {
                    String formattedDateString = IngenicoISMP4PaymentGateway.getLocalDateTime(paymentDate);
                    // The CardConnect mode is served by the Ingenico ISMP4 gateway. The amount is
                    // taken from the card details total, not from paymentAmount.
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
                    // When a pre-authorisation is completed, the payment id is the part of its
                    // record number after the first dot, e.g. "ab.123" gives "123". A record
                    // number without a dot throws, and the catch below reports it.
                    if (isPreAuthCompleted(transaction.getTrxPayments())) {
                        paymentId = getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO().getRecordNo().split("\\.")[1];
                        List<TrxPayment> trxPayments = this.transaction.getTrxPayments();
                        List<TrxPayment> childPreAuthTransactions = new ArrayList<>();
                        for(TrxPayment trxPayment:trxPayments){
                            // Child transactions are payments whose parent response id equals the
                            // latest pre-auth's response id, excluding SALE transactions.
                            if(trxPayment.getCcTransactionsPGWDTO()!=null && getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO().getResponseID() == trxPayment.getCcTransactionsPGWDTO().getParentResponseId()){
                             if(!trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("SALE"))
                                 childPreAuthTransactions.add(trxPayment);
                            }
                        }
                        TrxPayment trxPay;
                        // With no children, the pre-auth itself is the latest transaction, and the
                        // cancelled amount stays 0.0.
                        if(childPreAuthTransactions.size()==0){
                            trxPay = getLatestPreAuthTrxPayment();
                        }
                        else{
                            // Otherwise, child amounts are summed and the last child in list order
                            // is used. For example, children of 10.0 and 5.0 give 15.0, with the
                            // origin taken from the 5.0 payment.
                            for(TrxPayment tp : childPreAuthTransactions){
                                totalCancelledAmount = totalCancelledAmount+tp.getAmount();
                            }
                            trxPay = childPreAuthTransactions.get(childPreAuthTransactions.size() - 1 );
                        }

                        // A matching response id means trxPay is the pre-auth itself, so nothing
                        // has been cancelled yet.
                        if (trxPay.getCcTransactionsPGWDTO().getResponseID() == getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO().getResponseID())
                        {
                            latestChildTranCancelledAmount = 0.0;
                        }
                        else
                        {
                            latestChildTranCancelledAmount = totalCancelledAmount;
                        }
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
            TalreroAlertDialog alert = new TalreroAlertDialog(PaymentActivity.this
                    , getResources().getString(R.string.paymentFailedCaption)
                    , getResources().getString(R.string.exceptionTitle) + exception.getMessage());
            alert.show();
        }
    }

    private void performPayment(PaymentParams paymentParams) {
        PaymentActivity.UpdateCCRequestTask updateCCRequestInBTask = new PaymentActivity.UpdateCCRequestTask();
        // The payment runs in a background task that receives the parameters and the device MAC
        // id.
        updateCCRequestInBTask.execute(paymentParams, devEnvironment.getMacId());
    }

    public CardConnectPaymentGateway getCardConnectGateway() throws Exception {
        String cardConnectMerchantId = prefHandler.
                getSharedPreferenceValue(201);
        String cardConnectUserName = prefHandler.
                getSharedPreferenceValue(202);
        String cardConnectPassword = prefHandler.
                getSharedPreferenceValue(203);
        String cardConnectBaseURL = prefHandler.
                getSharedPreferenceValue(204);

        // All four CardConnect settings, preferences 201 to 204, are required.
        if (cardConnectBaseURL.compareTo("") == 0 || cardConnectMerchantId.compareTo("") == 0
                || cardConnectUserName.compareTo("") == 0 || cardConnectPassword.compareTo("") == 0) {
            throw new Exception(getResources().getString(R.string.cardConnectConfigNotFoundCaption));
        }
        creditCardStatusHandler = new PaymentStatusUpdater();
        return new CardConnectPaymentGateway(PaymentActivity.this,
                creditCardStatusHandler, cardConnectMerchantId,
                cardConnectUserName, cardConnectPassword, cardConnectBaseURL);
    }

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

        // When any of the four connection settings is empty, the error names the first empty
        // value, checked in this order: currency, merchant id, username, password, base URL.
        if (ingenicoISMP4BaseURL.compareTo("") == 0 || ingenicoISMP4MerchantId.compareTo("") == 0
                || ingenicoISMP4Username.compareTo("") == 0 || ingencioISMP4Password.compareTo("") == 0) {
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

    private String getRequiredJsonString(JsonObject object, String name, String errorLabel) throws Exception {
        // A value counts as missing when the key is absent or null, empty after trimming, or the
        // literal "anyType{}" in any letter case. In every case, errorLabel is thrown.
        if (!object.has(name) || object.get(name).isJsonNull()) {
            throw new Exception(errorLabel);
        }
        String value = object.get(name).getAsString().trim();
        if (value.isEmpty() || value.equalsIgnoreCase("anyType{}")) {
            throw new Exception(errorLabel);
        }
        return value;
    }
}
