/*
 * Sends card payments read by the iSMP4 terminal to CardConnect's REST service and reports the
 * outcomes through statusUpdater. doTransaction and doVoid show a waiting alert and start a
 * PaymentTask on the thread pool. The task builds the body with prepareJson and sends it through
 * call, then on the UI thread turns an approved reply into PaymentDetails, or a failure into an
 * alert. doInquire, doCapture and doSettlement block on the network in the caller's thread and
 * throw on failure, so they belong off the main thread. Every request uses the merchant id,
 * credentials and base URL fixed at construction.
 */
package com.talrero.parafaithhlibrary.payment.gateway;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.cardconnect.CardConnectPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.cardconnect.CardConnectPaymentResponse;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The CardConnect gateway for cards the Ingenico iSMP4 terminal read: it charges the card's token
 * (authorizes, or authorizes and captures for a sale), voids, and, to settle, inquires and captures
 * an authorization with its tip, through CardConnect's REST service under the base URL (which ends
 * with "/"), signed in with the user name and password. Outcomes go to statusUpdater as the other
 * gateways send them.
 */
public class IngenicoISMP4PaymentGateway extends PaymentGateway {
    /**
     * Milliseconds, applied separately to connecting and to reading, so one request can wait up to
     * about two minutes in all.
     */
    private static final int TIMEOUT = 60000;
    /**
     * These paths are appended to baseURL, which must end with "/" for them to join; auth and void
     * go out as a PUT with a JSON body.
     */
    private static final String AUTH_PATH = "cardconnect/rest/auth";
    private static final String VOID_PATH = "cardconnect/rest/void";
    private static final String CAPTURE_PATH = "cardconnect/rest/capture";
    /**
     * Ends with "/" because doInquire appends the reference, then "/" and the merchant id, giving
     * ".../inquire/<refNumber>/<merchantId>".
     */
    private static final String INQUIRE_PATH = "cardconnect/rest/inquire/";

    /**
     * Used for string resources and, cast to Activity, for the network check in PaymentTask.
     */
    private final Context context;
    private final String merchantId;
    private final String userName;
    private final String password;
    private final String baseURL;
    private final String currencyCode;

    /**
     * context must be an Activity (the tasks check the network through it).
     */
    public IngenicoISMP4PaymentGateway(Context context, Handler statusUpdater, String merchantId, String userName,
                                       String password, String baseURL, String currencyCode) {
        this.context = context;
        this.statusUpdater = statusUpdater;
        this.merchantId = merchantId;
        this.userName = userName;
        this.password = password;
        this.baseURL = baseURL;
        this.currencyCode = currencyCode;
    }

    /** Date and time as the gateway's payments carry them (yyyyMMddHHmmss). */
    public static String getLocalDateTime(Date date) {
        return CardConnectPaymentGateway.getLocalDateTime(date);
    }

    /**
     * Like the other static helpers here, this delegates to CardConnectPaymentGateway, so invoice
     * numbers, timestamps and the void window match that gateway's.
     */
    public static String getInvoiceNumber() {
        return CardConnectPaymentGateway.getInvoiceNumber();
    }

    public static String getTransmissionDateTime(String localDateTime) {
        return CardConnectPaymentGateway.getTransmissionDateTime(localDateTime);
    }

    public static boolean canPaymentBeVoided(Date authDateTime) {
        return CardConnectPaymentGateway.canPaymentBeVoided(authDateTime);
    }

    public static Date convertToDate(String dateTime) throws ParseException {
        return CardConnectPaymentGateway.convertToDate(dateTime);
    }

    /**
     * "PerformSale" authorizes and captures; any other type ("Authorization", "PreAuthorization")
     * only authorizes.
     */
    @Override
    public void doTransaction(PaymentParams paymentParams, String typeOfAuth, boolean preAuthCompleted) {
        // A null paymentParams does nothing: no alert is shown and no task starts.
        if (paymentParams != null) {
            sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.transactionSaveCaption),
                    context.getResources().getString(R.string.requestingGatewayMsg), null));
            // typeOfAuth is carried into prepareJson, where it sets the capture flag, and into
            // getPaymentDetails, where it sets the transaction type. THREAD_POOL_EXECUTOR runs the
            // task alongside other tasks instead of queuing it behind AsyncTask's serial executor.
            new PaymentTask(paymentParams, typeOfAuth, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void doVoid(PaymentParams paymentParams, String gatewayTrxId) {
        if (paymentParams == null) {
            sendMessage(SHOW_ALERT, getAlertBundle("Void - Failed", "Unable to build transaction request. Payment info not found.", null));
            return;
        }
        sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.transactionVoidCaption),
                context.getResources().getString(R.string.requestingGatewayMsg), null));
        // For a void, the gateway transaction id takes typeOfAuth's slot, but prepareJson and
        // getPaymentDetails check isVoid first. The original reference comes from paymentParams
        // instead.
        new PaymentTask(paymentParams, gatewayTrxId, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The gateway's record of the payment with reference refNumber (respstat, setlstat, amount ...). */
    @Override
    public JSONObject doInquire(String refNumber) throws Exception {
        // A blocking GET with no body that returns the raw JSON reply; a non-200 status throws
        // from call.
        return call("GET", INQUIRE_PATH + refNumber + "/" + merchantId, null);
    }

    /**
     * Captures the inquired payment (retref, amount) with the tip the screen put in its
     * "tipAmount".
     */
    @Override
    public JSONObject doCapture(JSONObject inquireResponse) throws Exception {
        // getString throws when the inquiry lacks amount or retref, so no capture is sent. The tip
        // is read with optDouble, which accepts the string doSettlement stores and gives 0 when it
        // is absent. For example, amount "20.00" with tipAmount "3.5" gives 23.5, sent as "23.50".
        double amount = Double.parseDouble(inquireResponse.getString("amount")) + inquireResponse.optDouble("tipAmount", 0);
        JSONObject request = new JSONObject();
        request.put("merchid", merchantId);
        request.put("retref", inquireResponse.getString("retref"));
        request.put("amount", formatAmount(amount));
        return call("PUT", CAPTURE_PATH, request);
    }

    /**
     * Captures the pre-authorized payment for its authorized amount with tipAmount added.
     */
    @Override
    public JSONObject doSettlement(TrxPayment authTrxPayment, TrxPayment preAuthTrxPayment, double tipAmount,
                                   List<TrxPayment> authorizationTrxPayments) throws Exception {
        // The inquiry comes first because the capture needs the gateway's retref and authorized
        // amount for the pre-authorization's reference number.
        JSONObject inquireResponse = doInquire(preAuthTrxPayment.getCcTransactionsPGWDTO().getRefNo());
        // Stored as a string, which doCapture's optDouble converts back; a tipAmount of 0 captures
        // just the authorized amount.
        inquireResponse.put("tipAmount", Double.toString(tipAmount));
        return doCapture(inquireResponse);
    }

    @Override
    protected void doTimeoutReversal(PaymentParams paymentParams) {
    }

    @Override
    public void doAuthorizationCancel(PaymentParams cardPaymentParams) {
    }

    @Override
    public LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader, BarcodeReader barcodeReader, Transaction transaction) {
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
     * Always two decimals with "." as the separator, whatever the device locale, e.g. 7 gives
     * "7.00" and 7.5 gives "7.50". Locale.US keeps a comma locale from producing "7,50".
     */
    private static String formatAmount(double amount) {
        return new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(amount);
    }

    private JSONObject prepareJson(PaymentParams paymentParams, String typeOfAuth, boolean isVoid) throws Exception {
        JSONObject request = new JSONObject();
        request.put("merchid", merchantId);
        // A void names the original payment by retref and sends the original authorized amount as
        // stored, without reformatting it.
        if (isVoid) {
            request.put("retref", paymentParams.getOriginalRefNumber());
            request.put("amount", paymentParams.getOriginalAuthAmount());
        } else {
            // Card details are required here; a null card throws, and the task turns that into a
            // failure alert.
            PaymentCardDetails card = paymentParams.getPaymentCardDetails();
            request.put("account", card.getToken());
            request.put("expiry", card.getCreditCardExpDate());
            // getTrxAmount must parse as a number, e.g. "12.5" is sent as "12.50"; an unparseable
            // value throws before any request is made.
            request.put("amount", formatAmount(Double.parseDouble(paymentParams.getTrxAmount())));
            request.put("currency", currencyCode);
            request.put("name", card.getCreditCardHolderName());
            request.put("orderid", paymentParams.getInvoiceNumber());
            request.put("ecomind", "R");
            // Capture "Y" makes the authorization a sale in one request; every other type,
            // PreAuthorization included, is sent as authorize-only.
            request.put("capture", "PerformSale".equalsIgnoreCase(typeOfAuth) ? "Y" : "N");
            request.put("receipt", "json");
            // Asks for the BIN data that getPaymentDetails reads as the card type.
            request.put("bin", "Y");
        }
        return request;
    }

    /** Sends a request to the REST service; a reply other than 200 is thrown. */
    private JSONObject call(String method, String path, JSONObject request) throws Exception {
        // Opens a new connection per request; finally disconnects it whether the call returns or
        // throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            // Basic authentication: "user:password" in UTF-8, Base64 encoded. NO_WRAP keeps line
            // breaks out of the header value.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (userName + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            // Only requests with a body switch to output; the GET inquiry sends none.
            if (request != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Waits for the reply; any status but 200 throws with the HTTP reason phrase, so an
            // error body is never parsed.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new Exception("" + connection.getResponseMessage());
            return new JSONObject(Utilities.readAll(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An authorization (a void when isVoid); the outcome goes to statusUpdater: the payment's
     * details (PAYMENT_TRANSACTION_SUCCESSFUL, or PAYMENT_VOID_SUCCESSFUL for a void) or an alert.
     */
    private class PaymentTask extends AsyncTask<Void, Void, String> {
        /**
         * Marks success as doInBackground's result; any other string is an error message for the
         * alert.
         */
        private static final String STATUS_OK = "OK";
        private final PaymentParams paymentParams;
        private final String typeOfAuth;
        private final boolean isVoid;
        /**
         * Set on the worker thread. It is read in onPostExecute only after a STATUS_OK result,
         * which AsyncTask delivers after doInBackground finishes.
         */
        private JSONObject reply;

        PaymentTask(PaymentParams paymentParams, String typeOfAuth, boolean isVoid) {
            this.paymentParams = paymentParams;
            this.typeOfAuth = typeOfAuth;
            this.isVoid = isVoid;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The cast needs context to be an Activity. The network check runs before any
                // request, and its failure message becomes the alert text.
                if (!Utilities.isNetworkAvailable((Activity) context))
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                reply = call("PUT", isVoid ? VOID_PATH : AUTH_PATH, prepareJson(paymentParams, typeOfAuth, isVoid));
                return STATUS_OK;
            } catch (Exception e) {
                // Concatenation keeps the result non-null, so onPostExecute's compareTo works even
                // for an exception without a message.
                return "" + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. A network, HTTP or parse failure shows an alert captioned for
            // a void or a payment, and no details are sent.
            if (result.compareTo(STATUS_OK) != 0) {
                sendMessage(SHOW_ALERT, getAlertBundle(isVoid ? "Void - Failed" : "Payment Transaction - Failed", result, null));
                return;
            }
            CardConnectPaymentResponse response = new CardConnectPaymentResponse(reply);
            // Only respstat "A" counts as approved. "B", "C" or a missing status (read as empty)
            // shows the gateway's resptext under the declined caption.
            if (response.getRespstat().compareTo("A") == 0) {
                sendPaymentDetails(isVoid ? PAYMENT_VOID_SUCCESSFUL : PAYMENT_TRANSACTION_SUCCESSFUL, getPaymentDetails(response));
            } else {
                sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.transactionDeclinedByGatewayCaption),
                        response.getResptext(), null));
            }
        }

        private PaymentDetails getPaymentDetails(CardConnectPaymentResponse response) {
            PaymentCardDetails card = paymentParams.getPaymentCardDetails();
            // A void takes the card type from the original payment; a charge takes the BIN
            // product, which is empty when the reply had no binInfo.
            String cardType = isVoid ? paymentParams.getAuthCardType() : response.getBinInfo().getProduct();
            // a pre-authorization is the card's token request, which the screen applies as nothing paid
            String transactionType = isVoid ? "VOID" : ("PerformSale".equalsIgnoreCase(typeOfAuth) ? "SALE"
                    : "PreAuthorization".equalsIgnoreCase(typeOfAuth) ? "TATokenRequest" : "AUTHORIZATION");
            // A void reply with amount "0.00" is reported with the original authorized amount
            // instead, e.g. voiding a 15.00 authorization records 15.00; otherwise the reply's
            // amount is used.
            String authAmount = isVoid && response.getAmount().compareTo("0.00") == 0 ? paymentParams.getOriginalAuthAmount() : response.getAmount();
            // Manual entry gives "0", labelled "Keyed"; anything else, a missing card included,
            // gives "1", labelled "Chip".
            String cardSource = card != null && card.isManualEntry() ? "0" : "1";
            String tip = card == null ? "0" : String.valueOf(card.getTip());
            // Without card details, the payment type defaults to "Credit" and the expiry and
            // holder name to empty.
            return new PaymentDetails(response.getRetref(), paymentParams.getInvoiceNumber(), card == null ? "Credit" : card.getPaymentType(),
                    cardType, paymentParams.getTrxAmount(), paymentParams.getLocalDateTime(), paymentParams.getTransmissionDateTime(),
                    response.getAuthcode(), response.getToken(), "Approved", authAmount, cardSource,
                    card == null ? "" : card.getCreditCardExpDate(), new EMVTagData(reply.optJSONObject("emvTagData")),
                    transactionType, cardSource.equals("0") ? "Keyed" : "Chip", card == null ? "" : card.getCreditCardHolderName(), tip);
        }
    }
}
