package com.talrero.parafaithhlibrary.payment.gateway;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.elementps.TransForm.Mobile.SDK.Express.Application;
import com.elementps.TransForm.Mobile.SDK.Express.Card;
import com.elementps.TransForm.Mobile.SDK.Express.Credentials;
import com.elementps.TransForm.Mobile.SDK.Express.CreditCardReversalMessage;
import com.elementps.TransForm.Mobile.SDK.Express.CreditCardSaleMessage;
import com.elementps.TransForm.Mobile.SDK.Express.CreditCardSaleResponseMessage;
import com.elementps.TransForm.Mobile.SDK.Express.Express;
import com.elementps.TransForm.Mobile.SDK.Express.Response;
import com.elementps.TransForm.Mobile.SDK.Express.Terminal;
import com.elementps.TransForm.Mobile.SDK.Express.Transaction;
import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The SDK reports each sendRequest back to this object through onCompleted or onError. A reversal
 * timer covers the case where neither arrives.
 */
public class UniPayIIIPaymentGateway extends PaymentGateway implements Express.Listener {
    private Context context;
    private String applicationName = "Talrero Tablet";
    private int timeOutCount;
    /**
     * Reset when a sale is sent, so the three-attempt limit in reverseTransaction counts reversals
     * per sale, not over this instance's lifetime.
     */
    private int reversalAttemptCount = 0;
    private String credentialsAccountId;
    private String credentialsAccountToken;
    private String credentialsAcceptorId;
    private String applicationId;
    private String terminalId;
    private String elementExpressURL;
    private BigDecimal grandTotal = null;
    private String referenceNumber;
    private String invoiceNumber;
    private String loginID;
    private String applicationVersion;
    private String rawCardData;
    private String deviceSerialNumber;
    /**
     * Non-null only from a sale request until its first SDK callback. A reversal request never
     * starts it.
     */
    private Handler autoReversalTimer = null;

    public UniPayIIIPaymentGateway(Context context, Handler handler, String credentialsAccountId, String credentialsAccountToken, String credentialsAcceptorId, String applicationId, String terminalId, String elementExpressURL) {
        this.context = context;
        this.statusUpdater = handler;
        this.credentialsAccountId = credentialsAccountId;
        this.credentialsAccountToken = credentialsAccountToken;
        this.credentialsAcceptorId = credentialsAcceptorId;
        this.applicationId = applicationId;
        this.terminalId = terminalId;
        this.elementExpressURL = elementExpressURL;
    }

    /**
     * Parses the amount as a double, then formats it with US symbols so BigDecimal gets a '.'
     * separator and two decimals. For example, "12.5" becomes 12.50 and "7" becomes 7.00. A null
     * or non-numeric string throws.
     */
    public BigDecimal getFormattedAmount(String total){
// DecimalFormat override the ideographic digits. Convert it to European or Arabic
// digits. Software logic needs digits as European.
        DecimalFormat formatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        return new BigDecimal(formatter.format(Double.parseDouble(total)));
    }

    @Override
    public void doTransaction(PaymentParams cardPaymentDetails, String creditCardNumber, boolean isAuthorized) {
        if (cardPaymentDetails != null) {
            // Generate invoice number and other requirements for payment gateway.
            invoiceNumber = "";
            grandTotal = null;
            loginID = "";
            applicationVersion = "";
            invoiceNumber = cardPaymentDetails.getInvoiceNumber();
            // These fields also feed doTimeoutReversal, so they must hold the sale's values before
            // the request is sent.
            grandTotal = getFormattedAmount(cardPaymentDetails.getTrxAmount());
            loginID = cardPaymentDetails.getLoginId();

            applicationVersion = cardPaymentDetails.getApplicationVersion();
            // Read before the blank checks, so a rejected request still replaces the card data a
            // later reversal would send.
            rawCardData = cardPaymentDetails.getPaymentCardDetails().getEncryptedTrack();

            // Do not proceed further if invoice number, login id or application version is blank or grand total is missing.
            if (invoiceNumber.compareTo("") != 0 && grandTotal != null && loginID.compareTo("") != 0
                    && applicationVersion.compareTo("") != 0) {
                // Shown before sending so the user sees progress while the host is contacted. The
                // result arrives through onCompleted or onError.
                sendMessage(SHOW_ALERT, getAlertBundle(context.getResources()
                                .getString(R.string.transactionSaveCaption),
                        context.getResources().getString(R.string.requestingGatewayMsg), null));
                // Credentials data for payment gateway
                Credentials credentials = new Credentials(credentialsAccountId, credentialsAccountToken, credentialsAcceptorId, null);
                // Application data for payment gateway
                Application application = new Application(applicationId, applicationName, applicationVersion);
                // Api Call (Credit card sale message)
                CreditCardSaleMessage creditCardSaleMessage = new CreditCardSaleMessage(credentials, application);
                // Transaction data for payment gateway
                Transaction transaction = new Transaction();
                // Mandatory entry
                transaction.setTransactionAmount(grandTotal);
                // Mandatory entry
                transaction.setMarketCode(Transaction.MarketCode.Retail);
                // Clerk ID (Currently it is set to login id)
                transaction.setClerkNumber(loginID);

                // Reference number and ticket number
                referenceNumber = invoiceNumber;
                // Each sale starts its own reversal attempts.
                reversalAttemptCount = 0;
                // The reversal sends the same reference and ticket number, which ties it to this
                // sale.
                transaction.setReferenceNumber(referenceNumber);
                transaction.setTicketNumber(referenceNumber);
                transaction.setPartialApprovedFlag(Express.BooleanType.True);
                transaction.setDuplicateCheckDisableFlag(Express.BooleanType.True);
                transaction.setDuplicateOverrideFlag(Express.BooleanType.False);

                //Set the transaction to request message
                creditCardSaleMessage.setTransaction(transaction);
                // Terminal data for payment gateway
                Terminal terminal = new Terminal();
                // Mandatory entry (Not clear)
                terminal.setTerminalID(terminalId);
                // Many of the functionalities in terminal data are not handled by Talrero
                // Currently card present indicator set to present card by default.
                terminal.setCardPresentCode(Terminal.CardPresentCode.Present);

                // Currently card holder present indicator set to present card by default.
                terminal.setCardholderPresentCode(Terminal.CardHolderPresentCode.Present);

                // Currently CVV presence set to default
                terminal.setCVVPresenceCode(Terminal.CVVPresenceCode.Default);

                // Currently set to Magstripe reader
                terminal.setTerminalCapabilityCode(Terminal.CapabilityCode.MagstripeReader);

                // Currently set to local attended
                terminal.setTerminalEnvironmentCode(Terminal.EnvironmentCode.LocalAttended);

                // Currently set to point of sale
                terminal.setTerminalType(Terminal.Type.PointOfSale);

                // not using this
                terminal.setMotoECICode(Terminal.MotoECICode.NotUsed);
                terminal.setTerminalSerialNumber(deviceSerialNumber);
                // card data for payment gateway
                Card card = new Card();
                terminal.setCardInputCode(Terminal.CardInputCode.MagstripeRead);
                card.setMagneprintData(rawCardData);
                card.setEncryptedFormat(null);
                creditCardSaleMessage.setTerminal(terminal);
                //Set the Card data to request message
                creditCardSaleMessage.setCard(card);
                //Set the request message in transaction class
                Express transactionLite = new Express();
                transactionLite.setRequestMessage(creditCardSaleMessage);

                /* Based on the URL of payment gateway, the elementExpressTestMode is set.
                *  Note: These test mode are needed to redirect the application to different hosts.
                *  UAT - IPP "https://certtransaction.elementexpress.com/", test Mode -> True
                *  Production - IPP  "https://transaction.elementexpress.com/", test Mode -> False
                * */

                if (elementExpressURL.contains("certtransaction")) {
                    transactionLite.setTestCertification(true);
                } else {
                    transactionLite.setTestCertification(false);
                }

                //Send the request to the IPP host
                transactionLite.sendRequest(10000, true, this);

                /*
                 * Starts a timer to reverse the transaction automatically if no response arrives.
                 */
                startReversalTimer();
            }
        }
    }

    @Override
    public JSONObject doInquire(String refNumber) throws Exception {
        return new JSONObject();
    }

    @Override
    public JSONObject doCapture(JSONObject jsonObject) throws Exception{
        return new JSONObject();
    }
    @Override
    public JSONObject doSettlement(TrxPayment authTrxPayment,
                                   TrxPayment preAuthTrxPayment, double tipAmount, List<TrxPayment> authorizationTrxPayments) throws Exception{
        return new JSONObject();
    }
    /**
     * new Handler() binds to the calling thread's Looper, so doTransaction must run on a thread
     * that has one, or this throws. Reassigning the field does not cancel a runnable already
     * posted.
     */
    private void startReversalTimer() {
        autoReversalTimer = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                reverseTransaction();
            }
        };
        // 65000 ms is 65 seconds. If no callback stops the timer first, a reversal is sent.
        autoReversalTimer.postDelayed(r, 65000);
    }

    /**
     * A null token removes every pending runnable on this Handler. Calling this again is harmless.
     */
    private void stopReversalTimer() {
        if (autoReversalTimer != null) {
            autoReversalTimer.removeCallbacksAndMessages(null);
            autoReversalTimer = null;
        }
    }

    @Override
    public void doTimeoutReversal(PaymentParams cardPaymentDetails) {
        // Credentials data for payment gateway
        Credentials credentials = new Credentials(credentialsAccountId, credentialsAccountToken, credentialsAcceptorId, null);
        // Application data for payment gateway
        Application application = new Application(applicationId, applicationName, applicationVersion);
        // Api Call (Credit card reversal message)
        CreditCardReversalMessage ccReversalMessage = new CreditCardReversalMessage(credentials, application);
        // Transaction data for payment gateway
        Transaction reversalTransaction = new Transaction();
        // System reversal type used in case of timeout.
        reversalTransaction.setReversalType(Transaction.ReversalType.System);

        // Clerk ID (Currently it is set to login id)
        reversalTransaction.setClerkNumber(loginID);
        // Mandatory entry
        reversalTransaction.setTransactionAmount(grandTotal);
        // Mandatory entry
        reversalTransaction.setMarketCode(Transaction.MarketCode.Retail);
        // reference number is same as initial transaction
        reversalTransaction.setReferenceNumber(referenceNumber);
        reversalTransaction.setTicketNumber(referenceNumber);
        //Set the transaction to request message
        ccReversalMessage.setTransaction(reversalTransaction);

        // Terminal data for payment gateway
        Terminal terminal = new Terminal();
        // Mandatory entry (not clear)
        terminal.setTerminalID(terminalId);
        terminal.setCardPresentCode(Terminal.CardPresentCode.Present);
        terminal.setCardholderPresentCode(Terminal.CardHolderPresentCode.Present);
        terminal.setCVVPresenceCode(Terminal.CVVPresenceCode.Default);
        terminal.setTerminalCapabilityCode(Terminal.CapabilityCode.MagstripeReader);
        terminal.setTerminalEnvironmentCode(Terminal.EnvironmentCode.LocalAttended);
        terminal.setTerminalType(Terminal.Type.PointOfSale);
        terminal.setMotoECICode(Terminal.MotoECICode.NotUsed);
        terminal.setTerminalSerialNumber(deviceSerialNumber);
        // card data for payment gateway
        Card card = new Card();
        terminal.setCardInputCode(Terminal.CardInputCode.MagstripeRead);
        card.setMagneprintData(rawCardData);
        card.setEncryptedFormat(null);
        ccReversalMessage.setTerminal(terminal);
        //Set the Card data to request message
        ccReversalMessage.setCard(card);
        //Set the request message in transaction class
        Express transactionLite = new Express();
        transactionLite.setRequestMessage(ccReversalMessage);

        /* Based on the URL of payment gateway, the elementExpressTestMode is set.
         *  Note: These test mode are needed to redirect the application to different hosts.
         *  UAT - IPP "https://certtransaction.elementexpress.com/", test Mode -> True
         *  Production - IPP  "https://transaction.elementexpress.com/", test Mode -> False
         * */
        if (elementExpressURL.contains("certtransaction")) {
            transactionLite.setTestCertification(true);
        } else {
            transactionLite.setTestCertification(false);
        }
        //Send the request to the IPP host
        transactionLite.sendRequest(10000, true, this);
        // Counted once the request is sent, whatever its outcome.
        reversalAttemptCount++;
    }

    @Override
    public void doVoid(PaymentParams paymentParams, String gatewayTrxId) {

    }

    @Override
    public void doAuthorizationCancel(PaymentParams cardPaymentParams) {

    }

    @Override
    public LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader, BarcodeReader barcodeReader, com.talrero.parafaithhlibrary.transaction.Transaction transaction) {
        return null;
    }

    @Override
    public void clearPaymentForm() {

    }

    @Override
    public PaymentCardDetails handleCreditCardRead(String deviceOutput) {
        return null;
    }

    @Override
    public boolean isGatewayEnabled() {
        return false;
    }

    @Override
    public boolean isQRCodeEnabled() {
        return false;
    }

    @Override
    public void doTransactionForGatewayEnabled(PaymentParams cardPaymentParams, AsyncTask taskToExecute) {

    }

    /**
     * This function reverses the transaction, up to three attempts.
     * It is called when the reversal timer expires, the SDK reports a communication error,
     * or the IPP host gives an error code requiring reversal.
     */
    private void reverseTransaction() {
        // Counts 0, 1 and 2 each send a reversal, so three go out in total. After that, only the
        // failure alert is shown.
        if (reversalAttemptCount < 3) {
            sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.paymentGatewayCommErrorCaption),
                    context.getResources().getString(R.string.reversalInProgressMsg), null));
            // Null is enough because doTimeoutReversal reads its data from fields.
            doTimeoutReversal(null);
        } else {
            sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.paymentGatewayReversalFailedCaption),
                    context.getResources().getString(R.string.paymentGatewayReversalFailedMessage), null));
        }
    }

    /**
     * Callback event that receives SDK event when a request object has completed (approved or declined).
     * <p>
     * In case of successful payment, get all the values and pass them to the status handler.
     *
     * @param expressCompletedEvent
     */
    @Override
    public void onCompleted(Express.ExpressCompletedEvent expressCompletedEvent) {
        // Stopped first, so the pending timer cannot reverse a transaction the host has already
        // answered.
        stopReversalTimer();
        // Checked before the response code, so a response without a transaction ID gets the
        // generic error alert, unless it is a sale response whose code requires reversal.
        if (expressCompletedEvent.getResponse().getTransaction() == null || expressCompletedEvent.getResponse().getTransaction().getTransactionID() == null) {
            Response.Code noTransactionCode = expressCompletedEvent.getResponse().getExpressResponseCode();
            if (expressCompletedEvent.getType() == CreditCardSaleResponseMessage.class && (noTransactionCode == Response.Code.CommunicationError
                    || noTransactionCode == Response.Code.HostError || (noTransactionCode != null && noTransactionCode.getValue() == 1009))) {
                reverseTransaction();
            } else {
                sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.transactionErrorFromGatewayCaption),
                        "Response Message : " + expressCompletedEvent.getResponse().getExpressResponseMessage() +
                                "\nResponse Code : " + expressCompletedEvent.getResponse().getExpressResponseCode(), null));
            }
        } else {
            // Sale responses are acted on below. A completed reversal response that carries a
            // transaction ID posts the reversal outcome.
            if (expressCompletedEvent.getType() == CreditCardSaleResponseMessage.class) {
                Response.Code expressResponseCode = expressCompletedEvent.getResponse().getExpressResponseCode();
                // Code value 1009 is handled the same as communication and host errors. Each
                // reversal adds to reversalAttemptCount.
                if (expressResponseCode == Response.Code.CommunicationError ||
                        expressResponseCode == Response.Code.HostError || expressResponseCode.getValue() == 1009) {
                    // Communication or host errors require the transaction to be reversed.
                    reverseTransaction();
                } else if (expressResponseCode == Response.Code.Decline) {
                    //In case of decline response code show error message and ask for other payment methods
                    sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.transactionDeclinedByGatewayCaption),
                            "" + expressCompletedEvent.getResponse().getExpressResponseMessage(), null));
                } else if (expressResponseCode == Response.Code.Approved) {
                    // The host's TransactionID goes out under the key "invoiceNumber", not the
                    // invoice number generated locally.
                    String invoiceNumber = expressCompletedEvent.getResponse().getTransaction().getTransactionID();
                    String refNumber = expressCompletedEvent.getResponse().getTransaction().getReferenceNumber();
                    String transactionStatus = expressResponseCode.toString();
                    String approvalNumber = expressCompletedEvent.getResponse().getTransaction().getApprovalNumber();

                    //To get credit card type
                    String creditCardType = expressCompletedEvent.getResponse().getCard().getCardLogo();

                    //Set the received data to Bundle to transfer it to Handler in parent activity.
                    Bundle bundle = new Bundle();
                    bundle.putString("invoiceNumber", invoiceNumber);
                    bundle.putString("refNumber", refNumber);
                    bundle.putString("transactionStatus", transactionStatus);
                    bundle.putString("approvalNumber", approvalNumber);
                    bundle.putString("creditCardType", creditCardType);
                    // Approval posts a Bundle of string keys, not the "PaymentDetails" bundle used
                    // by sendPaymentDetails, so the receiver must handle both shapes for this
                    // code.
                    sendMessage(PAYMENT_TRANSACTION_SUCCESSFUL, bundle);
                } else {
                    // In case of other IPP errors show error message with error description to ask for other payment methods
                    sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.transactionErrorFromGatewayCaption),
                            "Response Message : " + expressCompletedEvent.getResponse().getExpressResponseMessage() +
                                    "\nResponse Code : " + expressCompletedEvent.getResponse().getExpressResponseCode(), null));
                }
            } else if (expressCompletedEvent.getResponse().getExpressResponseCode() == Response.Code.Approved) {
                sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.reversalSuccessCaption),
                        context.getResources().getString(R.string.reversalSuccessMsg), null));
            } else {
                sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.transactionErrorFromGatewayCaption),
                        "Response Message : " + expressCompletedEvent.getResponse().getExpressResponseMessage() +
                                "\nResponse Code : " + expressCompletedEvent.getResponse().getExpressResponseCode(), null));
            }
        }
    }

    /**
     * Callback event that receives SDK event when a request object has an error.
     * <p>
     * If the SDK reports that a reversal is needed, call the reversal function which reverses the transaction.
     *
     * @param expressErrorEvent
     */
    @Override
    public void onError(Express.ExpressErrorEvent expressErrorEvent) {
        // A reversal sent from here starts no new timer, so later SDK callbacks alone drive any
        // further attempts.
        stopReversalTimer();

        // The SDK itself asks for a reversal here. It counts toward the same three-attempt limit.
        if (expressErrorEvent.getError() == Express.ErrorCode.NeedsReversal) {
            reverseTransaction();
        } else if (expressErrorEvent.getError() == Express.ErrorCode.Reversed) {
            sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.reversalSuccessCaption),
                    context.getResources().getString(R.string.reversalSuccessMsg), null));
        } else {
            sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.pGatewayTransactionError),
                    "ExpressErrorEvent : " + expressErrorEvent.getDescription(), null));
        }
    }
}
