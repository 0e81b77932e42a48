/*
 * Runs card payments and voids against a REST card gateway, each as a JSON PUT sent with HTTP
 * Basic credentials on a background AsyncTask. doTransaction and doVoid post a "requesting" alert,
 * then start PerformPaymentTask or PerformVoidOperation through handleRequest or
 * handleVoidRequest. Each task's onPostExecute reads the response status and either reports a
 * PaymentDetails built by getPaymentDetails or posts a failure alert through the inherited
 * sendMessage. The payment task shares retryAttemptCount with doTransaction, which resets it, so a
 * retry chain spans several task instances. The static helpers format and parse 14-digit
 * yyyyMMddHHmmss stamps and test whether an authorization is still inside the void window.
 */
package com.talrero.parafaithhlibrary.payment.gateway.cardconnect;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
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
import com.talrero.parafaithhlibrary.payment.gateway.EMVTagData;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CardConnectPaymentGateway extends PaymentGateway {

    /**
     * Fourteen-digit stamp pattern shared by convertToDate, getLocalDateTime and
     * getTransmissionDateTime, so each of them reads and writes the same layout.
     */
    public static final String transactionDateFormat = "yyyyMMddHHmmss";
    /**
     * Minutes after authorization during which canPaymentBeVoided returns true.
     */
    public static final int VOID_DURATION = 20;
    public static final String TAG = CardConnectPaymentGateway.class.getSimpleName();

    /**
     * Relative endpoint paths appended to mCardConnectBaseUrl with no separator added, so the base
     * URL must already end with a slash.
     */
    private final String mCardConnectAuthorization = "cardconnect/rest/auth";
    private final String mCardConnectVoidPayment = "cardconnect/rest/void";
    private Context mContext;
    private String mCardConnectMerchantId;
    private String mCardConnectUserName;
    private String mCardConnectPassword;
    private String mCardConnectBaseUrl;
    /**
     * Counts "B" responses within one payment request chain; doTransaction sets it to 0, and the
     * payment task's onPostExecute increments it and re-sends while it stays below 3.
     */
    private int retryAttemptCount = 0;

    /**
     * Stores the context, the handler behind sendMessage, and the merchant id, user name, password
     * and base URL that every request later reads; nothing is validated here.
     */
    public CardConnectPaymentGateway(Context context, Handler statusUpdater, String cardConnectMerchantId,
                                     String cardConnectUserName, String cardConnectPassword, String cardConnectBaseURL){
        mContext = context;
        this.statusUpdater = statusUpdater;
        mCardConnectMerchantId = cardConnectMerchantId;
        mCardConnectUserName = cardConnectUserName;
        mCardConnectPassword = cardConnectPassword;
        mCardConnectBaseUrl = cardConnectBaseURL;
    }

    @Override
    public LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader, BarcodeReader barcodeReader, Transaction transaction) {
        // Returns null, so no payment layout is built for this gateway.
        return null;
    }

    @Override
    protected void doTimeoutReversal(PaymentParams cardPaymentParams) {

    }

    @Override
    public void clearPaymentForm() {

    }

    @Override
    public void doTransaction(PaymentParams cardPaymentParams, String requestType, boolean skipRewardRedemption) {
        if(cardPaymentParams != null) {
            sendMessage(2, CardConnectPaymentGateway.this.getAlertBundle(mContext.getResources().getString(R.string.transactionSaveCaption),
                    mContext.getResources().getString(R.string.requestingGatewayMsg), null));
            retryAttemptCount = 0;
            handleRequest(cardPaymentParams);
        }
    }

    @Override
    public void doVoid(PaymentParams cardPaymentParams, String requestType) {
        try{
            if(cardPaymentParams == null) {
                throw new Exception("Payment info not found.");
            }
            sendMessage(2, CardConnectPaymentGateway.this.getAlertBundle(mContext.getResources().getString(R.string.transactionVoidCaption),
                    mContext.getResources().getString(R.string.requestingGatewayMsg), null));
            handleVoidRequest(cardPaymentParams);
        }catch (Exception ex){
            sendMessage(2, CardConnectPaymentGateway.this.getAlertBundle("Void - Failed", "Unable to build transaction request. " + ex.getMessage()+
                    "\nReference Number:"+(cardPaymentParams != null ? cardPaymentParams.getOriginalRefNumber() : ""), null));
        }
    }

    @Override
    public void doAuthorizationCancel(PaymentParams cardPaymentParams) {

    }

    @Override
    public PaymentCardDetails handleCreditCardRead(String qrCode) {
        return null;
    }

    @Override
    public JSONObject doInquire(String qrCodeData) throws Exception {
        return new JSONObject();
    }

    @Override
    public JSONObject doCapture(JSONObject trxInfoJObj) throws Exception {
        return new JSONObject();
    }

    @Override
    public JSONObject doSettlement(TrxPayment mobileOrderTrxPayment, TrxPayment voucherTrxPayment, double trxAmount, List<TrxPayment> trxPayments)
            throws Exception {
        return new JSONObject();
    }

    @Override
    public boolean isGatewayEnabled(){return false;}

    @Override
    public boolean isQRCodeEnabled(){return false;}

    @Override
    public void doTransactionForGatewayEnabled(PaymentParams qrCodeOrCardParams, AsyncTask creditCardPaymentTask) throws Exception {

    }

    /**
     * On API levels below Honeycomb execute() is used; from Honeycomb on, the thread pool executor
     * lets a payment run alongside other AsyncTasks instead of waiting in the default serial
     * queue.
     */
    private void handleRequest(PaymentParams cardPaymentParams){
        PerformPaymentTask performPaymentTask = new PerformPaymentTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            performPaymentTask.execute(cardPaymentParams);
        else
            performPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardPaymentParams);
    }

    /**
     * Starts a void task the same way handleRequest starts a payment task.
     */
    private void handleVoidRequest(PaymentParams cardPaymentParams) {
        PerformVoidOperation performVoidOperation = new PerformVoidOperation();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            performVoidOperation.execute(cardPaymentParams);
        else
            performVoidOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardPaymentParams);
    }

    /**
     * Returns true only while the whole-minute gap from authDateTime to now is under
     * VOID_DURATION. The gap is cast to int, so a gap of 19 gives true and a gap of 20 gives
     * false.
     */
    public static boolean canPaymentBeVoided(Date authDateTime){
        Date currentDateTime = new Date();
        int timeDiffInMinutes = (int)Utilities.getTimeDiffInMinutes(authDateTime, currentDateTime);
        return timeDiffInMinutes < VOID_DURATION;
    }

    /**
     * Builds the Authorization header value "Basic " plus Base64 of "user:password". NO_WRAP keeps
     * the encoded text on one line, so no line break ends up inside the header.
     */
    private String generateBasicAuth(){
        String encodedCredentials = Base64.encodeToString((mCardConnectUserName + ":" + mCardConnectPassword).getBytes(), Base64.NO_WRAP);
        return "Basic " + encodedCredentials;
    }

    /**
     * Parses a yyyyMMddHHmmss string in the device's default time zone. A string that does not
     * parse throws ParseException to the caller.
     */
    public static Date convertToDate(String dateTime) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(transactionDateFormat);
        return format.parse(dateTime);
    }

    /**
     * Builds the request body. A void sends only the merchant id, the original retref and the
     * original auth amount. A payment sends the card token as "account", plus expiry, amount,
     * holder name and address, and fixed flags. For non-void payments, getPaymentDetails later
     * reads getBinInfo from the response.
     */
    private JSONObject prepareJson(PaymentParams cardPaymentParams, boolean isVoid) throws Exception{
        JSONObject jsonReq = new JSONObject();
        if(isVoid) {
            jsonReq.put("merchid", mCardConnectMerchantId);
            jsonReq.put("retref", cardPaymentParams.getOriginalRefNumber());
            jsonReq.put("amount", cardPaymentParams.getOriginalAuthAmount());
            jsonReq.put("receipt","json");
        }else{
            jsonReq.put("merchid", mCardConnectMerchantId);
            jsonReq.put("account", cardPaymentParams.getPaymentCardDetails().getToken());
            jsonReq.put("expiry", cardPaymentParams.getPaymentCardDetails().getCreditCardExpDate());
            jsonReq.put("amount", cardPaymentParams.getTrxAmount());
            jsonReq.put("name", cardPaymentParams.getPaymentCardDetails().getCreditCardHolderName());
            jsonReq.put("address", cardPaymentParams.getPaymentCardDetails().getAddress());
            jsonReq.put("city", cardPaymentParams.getPaymentCardDetails().getCity());
            jsonReq.put("region", cardPaymentParams.getPaymentCardDetails().getRegion());
            jsonReq.put("country", cardPaymentParams.getPaymentCardDetails().getCountry());
            jsonReq.put("postal", cardPaymentParams.getPaymentCardDetails().getPostal());
            jsonReq.put("profile", "Y");
            jsonReq.put("ecomind", "E");
            jsonReq.put("receipt","json");
            // org.json removes a key that is put with a null value, so "track" never appears in
            // the sent JSON.
            jsonReq.put("track", null);
            jsonReq.put("capture", "Y");
            jsonReq.put("bin", "Y");
        }
        return jsonReq;
    }

    /**
     * Formats a Date with the shared pattern in the default time zone. A new formatter is made on
     * each call because SimpleDateFormat holds mutable state that must not be shared across
     * threads.
     */
    public static String getLocalDateTime(Date currentDateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(transactionDateFormat);
        String localDateTime = dateFormat.format(currentDateTime);
        return localDateTime;
    }

    /**
     * Reads the stamp as local time and re-emits it in UTC. In a zone five hours behind UTC, a
     * time part of 120000 comes back as 170000. Input that does not parse is returned unchanged.
     */
    public static String getTransmissionDateTime(String milliSeconds) {
        String dateTimeinUTC = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(transactionDateFormat);
            Date localDate = dateFormat.parse(milliSeconds);

            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTime = dateFormat.format(localDate);
            dateTimeinUTC = utcTime;
        }catch (ParseException ex){
            dateTimeinUTC = milliSeconds;
        }
        return dateTimeinUTC;
    }

    /**
     * Sends one payment PUT. doInBackground returns "OK" only after a 200 response has been parsed
     * into cardConnectPaymentResponse, and onPostExecute on the UI thread acts on that field.
     */
    private class PerformPaymentTask extends AsyncTask<Object, String, String> {

        private final static String STATUS_OK = "OK";
        private final static String STATUS_TIMEOUT = "timeout";
        private CardConnectPaymentResponse cardConnectPaymentResponse;
        private PaymentParams cardPaymentParams;

        /**
         * Returns either "OK", the HTTP status message for a non-200 code, or the exception text.
         * An exception with no message gives the string "null".
         */
        protected String doInBackground(Object... data) {
            String status = STATUS_OK;
            HttpsURLConnection urlConnection = null;
            try {
                cardPaymentParams = (PaymentParams) data[0];
                URL mockUrl = new URL(mCardConnectBaseUrl + mCardConnectAuthorization);
                urlConnection = (HttpsURLConnection) mockUrl.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", generateBasicAuth());
                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream());
                out.write(prepareJson(cardPaymentParams, false).toString());
                out.close();

                // The cast to Activity requires the context passed to the constructor to be an
                // Activity; any other Context type throws ClassCastException, which ends up as the
                // returned status.
                if (!Utilities.isNetworkAvailable((Activity) mContext))
                    throw new Exception(mContext.getResources().getString(R.string.networkUnavailableMsg));

                int statusCode = urlConnection.getResponseCode();
                String statusMsg = urlConnection.getResponseMessage();

                if (statusCode == 200) {
                    InputStream it = new BufferedInputStream(urlConnection.getInputStream());
                    InputStreamReader read = new InputStreamReader(it);
                    BufferedReader buff = new BufferedReader(read);
                    StringBuilder dta = new StringBuilder();
                    String chunks;
                    // readLine drops line breaks, so the joined text is the JSON body without
                    // newlines; JSON parsing does not need them.
                    while ((chunks = buff.readLine()) != null) {
                        dta.append(chunks);
                    }
                    buff.close();
                    String response = dta.toString();
                    JSONObject jObject = new JSONObject(response);
                    cardConnectPaymentResponse = new CardConnectPaymentResponse(jObject);
                } else {
                    status = statusMsg;
                }
            } catch (Exception e) {
                status = "" + e.getMessage();
            } finally {
                // The finally block disconnects on every path, including after a failed parse or a
                // non-200 code.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return status;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Any result other than "OK" is rethrown and shown as "Payment Transaction -
                // Failed" with the result as the message. A respstat other than A, B or C sends
                // nothing at all.
                if ((result.compareTo(STATUS_OK) == 0)) {
                    if (cardConnectPaymentResponse.getRespstat().compareTo("C") == 0) {
                        sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.transactionDeclinedByGatewayCaption),
                                cardConnectPaymentResponse.getResptext(), null));
                    }else if(cardConnectPaymentResponse.getRespstat().compareTo("B") == 0){
                        // Retry trace: the first "B" makes the count 1 and sends a second request,
                        // and a second "B" makes it 2 and sends a third. A third "B" makes it 3,
                        // so only the retry-failed alert with the invoice number follows. Each "B"
                        // first posts the retry alert.
                        ++retryAttemptCount;
                        sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.idTechPaymentRetryMessage),
                                cardConnectPaymentResponse.getResptext(), null));
                        if(retryAttemptCount < 3){
                            handleRequest(cardPaymentParams);
                        }else if(retryAttemptCount >= 3){
                            sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.idTechPaymentRetryFailed),
                                    cardPaymentParams.getInvoiceNumber(), null));
                        }
                    }else if (cardConnectPaymentResponse.getRespstat().compareTo("A") == 0){
                        String transactionStatus = "Approved";
                        PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, cardConnectPaymentResponse, cardPaymentParams);
                        // Sends code 6 when the params are marked as a void and code 5 otherwise,
                        // using the details built from the approved response.
                        sendPaymentDetails(cardPaymentParams.isVoid() ? 6 : 5, cardPaymentDetails);
                    }
                }else{
                    throw new Exception("" + result);
                }
            } catch (Exception e) {
                sendMessage(2, getAlertBundle("Payment Transaction - Failed", e.getMessage(), null));
            }
        }
    }

    /**
     * Sends one void PUT and reports the result the same way the payment task does. The difference
     * is that approval also needs authcode "REVERS" and that a "B" status is never re-sent.
     */
    private class PerformVoidOperation extends AsyncTask<Object, String, String> {

        private final static String STATUS_OK = "OK";
        private final static String STATUS_TIMEOUT = "timeout";
        private CardConnectPaymentResponse cardConnectPaymentResponse;
        private PaymentParams cardPaymentParams;

        /**
         * The connection is disconnected only inside the 200 branch. Any non-200 code or exception
         * returns its message as the status.
         */
        protected String doInBackground(Object... data) {
            String status = STATUS_OK;
            try {
                cardPaymentParams = (PaymentParams) data[0];
                URL mockUrl = new URL(mCardConnectBaseUrl + mCardConnectVoidPayment);
                HttpsURLConnection urlConnection = (HttpsURLConnection) mockUrl.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", generateBasicAuth());
                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream());
                out.write(prepareJson(cardPaymentParams, true).toString());
                out.close();

                if (!Utilities.isNetworkAvailable((Activity) mContext))
                    throw new Exception(mContext.getResources().getString(R.string.networkUnavailableMsg));

                int statusCode = urlConnection.getResponseCode();
                String statusMsg = urlConnection.getResponseMessage();

                if (statusCode == 200) {
                    InputStream it = new BufferedInputStream(urlConnection.getInputStream());
                    InputStreamReader read = new InputStreamReader(it);
                    BufferedReader buff = new BufferedReader(read);
                    StringBuilder dta = new StringBuilder();
                    String chunks;
                    while ((chunks = buff.readLine()) != null) {
                        dta.append(chunks);
                    }
                    buff.close();
                    urlConnection.disconnect();
                    String response = dta.toString();
                    JSONObject jObject = new JSONObject(response);
                    cardConnectPaymentResponse = new CardConnectPaymentResponse(jObject);
                } else {
                    status = statusMsg;
                }
            } catch (Exception e) {
                status = "" + e.getMessage();
            }
            return status;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if ((result.compareTo(STATUS_OK) == 0)) {
                    // Status "C" posts the gateway's response text under the declined caption.
                    if (cardConnectPaymentResponse.getRespstat().compareTo("C") == 0) {
                        sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.transactionDeclinedByGatewayCaption),
                                cardConnectPaymentResponse.getResptext(), null));
                    }else if(cardConnectPaymentResponse.getRespstat().compareTo("B") == 0) {
                        // A "B" (retry) status on void is not re-sent; it fails, so the void can be
                        // asked again
                        sendMessage(2, getAlertBundle("Void - Failed", cardConnectPaymentResponse.getResptext(), null));
                    }else if (cardConnectPaymentResponse.getRespstat().compareTo("A") == 0 && cardConnectPaymentResponse.getAuthcode().compareTo("REVERS") == 0){
                        String transactionStatus = "Approved";
                        PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, cardConnectPaymentResponse, cardPaymentParams);
                        sendPaymentDetails(cardPaymentParams.isVoid() ? 6 : 5, cardPaymentDetails);
                    }else{
                        // without the reversal code the void is not confirmed
                        sendMessage(2, getAlertBundle("Void - Failed", cardConnectPaymentResponse.getResptext(), null));
                    }
                }else{
                    throw new Exception("" + result);
                }
            } catch (Exception e) {
                sendMessage(2, getAlertBundle("Payment Transaction - Failed", e.getMessage(), null));
            }

        }
    }

    /**
     * Combines response fields (retref, authcode, token, amount) with request fields (invoice
     * number, amounts, dates, expiry, payment type). For a void, the card company comes from the
     * params' original card type; otherwise it comes from the response's BIN product. Mode is "0"
     * for manual entry and "1" otherwise. The EMV data is empty.
     */
    private PaymentDetails getPaymentDetails(String trxStatus,
                                             CardConnectPaymentResponse cardConnectPaymentResponse, PaymentParams cardPaymentParams) {
        String trxRefId = cardConnectPaymentResponse.getRetref();
        String trxNumber = cardPaymentParams.getInvoiceNumber();
        String gatewayResponse = cardPaymentParams.getPaymentCardDetails().getPaymentType();
        String cardCompany = "";
        if(cardPaymentParams.isVoid()){
            cardCompany = cardPaymentParams.getAuthCardType();
        }else {
            cardCompany = cardConnectPaymentResponse.getBinInfo().getProduct();
        }
        String amountPaid = cardPaymentParams.getTrxAmount();
        String trxDate = cardPaymentParams.getLocalDateTime();
        String trxUTCDate = cardPaymentParams.getTransmissionDateTime();
        String authAmount = getAuthAmount(cardConnectPaymentResponse, cardPaymentParams);
        String gatewayTransactionId = cardConnectPaymentResponse.getAuthcode();
        String cardNumber = cardConnectPaymentResponse.getToken();
        String cardExpiryDate = cardPaymentParams.getPaymentCardDetails().getCreditCardExpDate();
        String mode = "1";
        if( cardPaymentParams.getPaymentCardDetails().isManualEntry())
            mode = "0";

        EMVTagData emvTagData = new EMVTagData();

        return new PaymentDetails(trxRefId, trxNumber, gatewayResponse, cardCompany, amountPaid, trxDate, trxUTCDate, gatewayTransactionId, cardNumber, trxStatus,
                authAmount, mode, cardExpiryDate, emvTagData, "", "", "", "");
    }

    /**
     * Returns the response amount, unless it is exactly the string "0.00" on a void; in that case
     * the original auth amount is returned. For example, a void answered with "0.00" against an
     * original "12.50" reports "12.50". Because the check is a string compare, "0" or "0.0" are
     * returned as they are.
     */
    public String getAuthAmount(CardConnectPaymentResponse cardConnectPaymentResponse, PaymentParams cardPaymentParams){
        String amount = cardConnectPaymentResponse.getAmount();
        return amount.compareTo("0.00") == 0 && cardPaymentParams.isVoid() ? cardPaymentParams.getOriginalAuthAmount() : cardConnectPaymentResponse.getAmount();
    }

    /**
     * Returns a random decimal string from 0 to 999999998, with no leading zeros, from a new
     * Random on each call.
     */
    public static String getInvoiceNumber(){
        return String.valueOf(new Random().nextInt(999999999));
    }
}
