/*
 * Sends card sales, pre-authorizations, pre-auth amount adjustments, voids and authorization
 * cancellations to a remote payment gateway over HTTPS, and reports each outcome through the
 * inherited sendMessage and sendPaymentDetails calls. doTransaction, doVoid and
 * doAuthorizationCancel each start an AsyncTask subclass. The task builds a JSON body with
 * AdyenCreditCardReaderParams, POSTs it and parses the JSON reply off the UI thread. Its
 * onPostExecute then maps the reply's text response to a status, builds PaymentDetails and posts
 * the result. doSettlement instead sends one adjustment request on the caller's thread and returns
 * the raw JSON reply. All tasks share the constructor's configuration, and getPaymentDetails reads
 * the isSettlement flag, which is true only while doSettlement runs.
 */
package com.talrero.parafaithhlibrary.payment.gateway;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardAuthorization.AdyenCreditCardReaderParams;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AdyenPaymentGateway extends PaymentGateway {
    /**
     * Must be an Activity, because every network path casts it to Activity for the connectivity
     * check before sending anything. It also supplies the string resources for alert captions.
     */
    Context mContext;
    /**
     * Response text is compared against these case-insensitively. Success, Partial and Failure
     * come from terminal replies, and Authorised from the adjustment reply.
     */
    private static final String PAYMENT_SUCCESS_STATUS = "Success";
    private static final String PAYMENT_PARTIAL_STATUS = "Partial";
    private static final String PAYMENT_FAILURE_STATUS = "Failure";
    private static final String PAYMENT_AUTHORISED_STATUS = "Authorised";
    /**
     * Passed unchanged to prepareJSON for both sale and void request bodies.
     */
    private String poiID;
    /**
     * Endpoint for sale, pre-authorization and void requests. Adjustments and cancellations use
     * posPreAuthAdjustApiUrl and webApiUrl instead.
     */
    private String tapiUrl;
    /**
     * Sent as the x-API-key header on every request this class makes.
     */
    private String apiKey;
    /**
     * Goes into the adjustment and cancel request bodies, but not into the terminal requests built
     * by prepareJSON.
     */
    private String merchantAccount;
    private String shopperCurrency;
    private boolean isCCDonationEnabled;
    private boolean isPartialPaymentAllowed;
    private boolean isTipAllowed;
    private boolean isManual;
    private String preMinAuth;
    /**
     * The constructor replaces this initial empty map with the caller's map, and that map is then
     * passed to prepareJSON.
     */
    private HashMap<String, String> applicationInfo = new HashMap<>();
    /**
     * Used only as the connect timeout, in milliseconds, for sale, adjustment, settlement and
     * cancel requests. Void requests do not set it, and no read timeout is set anywhere.
     */
    private int adyenTransactionTimeout;
    private String storeName;
    /**
     * Yields 14 digits, year through seconds, with no separators. getLocalDateTime and
     * convertToDate share this pattern, so a string from one parses back in the other.
     */
    public static final String transactionDateFormat = "yyyyMMddHHmmss";
    /**
     * Target of both the pre-auth adjustment task and doSettlement, which send the same kind of
     * adjustment payload.
     */
    private String posPreAuthAdjustApiUrl;
    private String posWebApiVersion;
    /**
     * Parsed with Integer.parseInt on every adjustment, so it must be an integer string. A
     * non-numeric value throws inside the try block and is reported as a failure rather than sent.
     */
    private String currencyConversionFactor;
    /**
     * Base of the cancel URL, joined with posWebApiVersion and the payment id.
     */
    private String webApiUrl;
    /**
     * True only between the start of doSettlement and its finally block. While true,
     * getPaymentDetails labels non-token authorizations as CAPTURE.
     */
    private boolean isSettlement;

    /**
     * Only stores its arguments and validates nothing. A null URL, key or factor shows up only
     * when a task later runs and reports the failure as an alert.
     */
    public AdyenPaymentGateway(Context context, Handler statusUpdater, String poiID, String tapiUrl, String webApiUrl, String apiKey, String merchantAccount, String shopperCurrency, String storeName, HashMap<String, String> applicationInfo, int adyenTransactionTimeout, boolean isCCDonationEnabled, boolean isPartialPaymentAllowed, boolean isTipAllowed, boolean isManual, String preMinAuth, String posPreAuthAdjustApiUrl, String posWebApiVersion, String currencyConversionFactor) throws Exception {
        this.mContext = context;
        this.statusUpdater = statusUpdater;
        this.poiID = poiID;
        this.tapiUrl = tapiUrl;
        this.webApiUrl = webApiUrl;
        this.apiKey = apiKey;
        this.merchantAccount = merchantAccount;
        this.shopperCurrency = shopperCurrency;
        this.storeName = storeName;
        this.applicationInfo = applicationInfo;
        this.adyenTransactionTimeout = adyenTransactionTimeout;
        this.isCCDonationEnabled = isCCDonationEnabled;
        this.isPartialPaymentAllowed = isPartialPaymentAllowed;
        this.isTipAllowed = isTipAllowed;
        this.isManual = isManual;
        this.preMinAuth = preMinAuth;
        this.posPreAuthAdjustApiUrl = posPreAuthAdjustApiUrl;
        this.posWebApiVersion = posWebApiVersion;
        this.currencyConversionFactor = currencyConversionFactor;
    }

    @Override
    public void doTransaction(PaymentParams cardPaymentParams, String typeOfAuth, boolean preAuthCompleted) {
        // A null PaymentParams makes this return silently, with no alert. Otherwise the
        // "requesting gateway" alert is posted with code 2 before the background task starts.
        if (cardPaymentParams != null) {
            sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.transactionSaveCaption),
                    mContext.getResources().getString(R.string.requestingGatewayMsg), null));
            handleRequest(cardPaymentParams, typeOfAuth, preAuthCompleted);
        }
    }

    private void handleRequest(PaymentParams cardPaymentParams, String typeOfAuth, boolean preAuthCompleted) {
        // typeOfAuth must be non-null. "PerformSale" in any case always runs a sale. Any other
        // value runs an adjustment when a pre-authorization already exists, and a fresh terminal
        // request otherwise. For example, ("Authorization", true) adjusts, while ("Authorization",
        // false) starts a new authorization.
        if (typeOfAuth.equalsIgnoreCase("PerformSale")) {
            PerformPaymentTask task = new PerformPaymentTask();
            // From HONEYCOMB on, plain execute runs tasks one after another, so the thread pool
            // executor lets a payment run alongside other tasks. Each task receives the
            // PaymentParams as params[0] and the boxed flag as params[1].
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute(cardPaymentParams, preAuthCompleted);
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardPaymentParams, preAuthCompleted);
            }
        } else {
            if (preAuthCompleted) {
                PerformPreAuthAdjustTask preAuthAdjustTask = new PerformPreAuthAdjustTask();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    preAuthAdjustTask.execute(cardPaymentParams, preAuthCompleted);
                } else {
                    preAuthAdjustTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardPaymentParams, preAuthCompleted);
                }
            } else {
                PerformPaymentTask task = new PerformPaymentTask();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    task.execute(cardPaymentParams, preAuthCompleted);
                } else {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardPaymentParams, preAuthCompleted);
                }
            }
        }
    }

    /**
     * Only the PaymentParams is passed, so the void task never receives a preAuthCompleted value
     * and its field keeps its default, false.
     */
    private void handleVoidRequest(PaymentParams cardPaymentParams) {
        PerformVoidOperation task = new PerformVoidOperation();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(cardPaymentParams);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardPaymentParams);
        }
    }

    private void handleAuthorizationCancel(PaymentParams cardPaymentParams) {
        PerformAuthorizationCancelOperation task = new PerformAuthorizationCancelOperation();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(cardPaymentParams);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardPaymentParams);
        }
    }

    /**
     * Voids a transaction by sending a terminal request to tapiUrl. It reuses prepareJSON with its
     * boolean argument set to true, where a sale passes false. doInBackground returns "OK" or an
     * error text, and stores the parsed reply in a field for onPostExecute, which runs afterwards
     * on the UI thread.
     */
    public class PerformVoidOperation extends AsyncTask<Object, String, String> {
        public static final String STATUS_OK = "OK";
        private PaymentParams cardPaymentParams;
        private AdyenPaymentResponse adyenPaymentResponse;
        private boolean preAuthCompleted;

        @Override
        protected String doInBackground(Object... params) {
            // Stays "OK" only if a 200 reply was parsed. Any other value becomes the message of
            // the failure alert in onPostExecute.
            String status = STATUS_OK;
            HttpsURLConnection urlConnsection = null;
            try {
                if (!Utilities.isNetworkAvailable((Activity) mContext))
                    throw new Exception(mContext.getResources().getString(R.string.networkUnavailableMsg));

                cardPaymentParams = (PaymentParams) params[0];
                String adyenAuthKey = "x-API-key";
                String adyenAuthKeyvalue = apiKey;
                urlConnsection = (HttpsURLConnection) new URL(tapiUrl).openConnection();
                urlConnsection.setRequestProperty(adyenAuthKey, adyenAuthKeyvalue);

                urlConnsection.setRequestProperty("Content-Type", "application/json");
                urlConnsection.setRequestProperty("Accept", "application/json");
                urlConnsection.setRequestMethod("POST");//Getdata will be passed to url as POST data
                urlConnsection.setDoOutput(true);
                // The body is written after connect(). The JSON is built from cardPaymentParams,
                // and the reply is parsed with its type of auth so the response object can read
                // void-specific fields.
                urlConnsection.connect();
                AdyenCreditCardReaderParams adyenCreditCardReaderParams = new AdyenCreditCardReaderParams();
                /* An URL connection can be used for input and/or output. If we set the DoOutput
                   flag to true, then we will be able to write the JSON body with Http POST
                   method*/
                OutputStreamWriter writer = new OutputStreamWriter(urlConnsection.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(adyenCreditCardReaderParams.prepareJSON(cardPaymentParams.getMerchantId(), poiID, cardPaymentParams.getTransactionid(), isCCDonationEnabled, isPartialPaymentAllowed, isTipAllowed, shopperCurrency, cardPaymentParams, isManual, applicationInfo, preMinAuth, true, cardPaymentParams.getCcRequestId(), cardPaymentParams.getTypeOfAuth()).toString());
                writer.close();
                // getResponseCode sends the request and waits for the reply. Non-200 codes skip
                // parsing and return the HTTP reason phrase as the status.
                int statusCode = urlConnsection.getResponseCode();
                String statusMessage = urlConnsection.getResponseMessage();
                if (statusCode == 200) {
                    InputStream it = new BufferedInputStream(urlConnsection.getInputStream());
                    InputStreamReader read = new InputStreamReader(it);
                    BufferedReader buff = new BufferedReader(read);
                    StringBuilder dta = new StringBuilder();
                    String chunks;
                    // readLine drops line breaks. A JSON body stays valid when its lines are
                    // joined without them.
                    while ((chunks = buff.readLine()) != null) {
                        dta.append(chunks);
                    }

                    String response = dta.toString();
                    JSONObject object = new JSONObject(response);
                    adyenPaymentResponse = new AdyenPaymentResponse(object, cardPaymentParams.getTypeOfAuth());

                } else {
                    status = statusMessage;
                }
                writer.close();
            } catch (Exception e) {
                // Concatenating with "" turns a null exception message into the text "null".
                // status is therefore never null, and compareTo in onPostExecute cannot fail on
                // it.
                status = "" + e.getMessage();
            } finally {
                // Runs on every path, including exceptions, so the connection is released even
                // when parsing fails.
                if (urlConnsection != null) urlConnsection.disconnect();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // When the status is not "OK", the code throws so that the single catch posts the
                // "Payment Transaction - Failed" alert with the status text.
                if (result.compareTo(STATUS_OK) != 0) throw new Exception("" + result);
                // Success posts the void details with code 6, and Failure posts a declined alert
                // that carries the details. Any other response text posts nothing at all.
                if (adyenPaymentResponse.getTextResponse().equalsIgnoreCase(PAYMENT_SUCCESS_STATUS)) {
                    String transactionStatus = PAYMENT_SUCCESS_STATUS;
                    PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, adyenPaymentResponse, cardPaymentParams, preAuthCompleted, true);
                    sendPaymentDetails(6, cardPaymentDetails);
                } else if (adyenPaymentResponse.getTextResponse().equalsIgnoreCase(PAYMENT_FAILURE_STATUS)) {
                    String transactionStatus = PAYMENT_FAILURE_STATUS;
                    PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, adyenPaymentResponse, cardPaymentParams, preAuthCompleted, true);
                    sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.transactionDeclinedByGatewayCaption), adyenPaymentResponse.getErrorMessage(), cardPaymentDetails));
                }
            } catch (Exception e) {
                sendMessage(2, getAlertBundle("Payment Transaction - Failed", e.getMessage(),null));
            }
        }
    }

    /**
     * Changes the amount of an existing pre-authorization, instead of asking the terminal for a
     * new one. It runs when a non-sale request arrives with preAuthCompleted true. The new total
     * is the transaction amount plus the latest adjusted amount.
     */
    public class PerformPreAuthAdjustTask extends AsyncTask<Object, String, String> {
        public static final String STATUS_OK = "OK";
        private PaymentParams cardPaymentParams;
        private AdyenPaymentResponse adyenPaymentResponse;
        private boolean preAuthCompleted;
        /**
         * Kept as a field after doInBackground, but onPostExecute does not read it.
         */
        private double totalAmount;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = STATUS_OK;
            HttpsURLConnection httpsUrlConnsection = null;
            try {
                if (!Utilities.isNetworkAvailable((Activity) mContext))
                    throw new Exception(mContext.getResources().getString(R.string.networkUnavailableMsg));

                cardPaymentParams = (PaymentParams) params[0];
                preAuthCompleted = (boolean) params[1];

                // A new random key is created for each task run and sent as the Idempotency-Key
                // header.
                String idempotencyKey = UUID.randomUUID().toString();
                // getTrxAmount must be a numeric string. Example: trxAmount "20.00" and a latest
                // adjusted amount of 5.0 give a totalAmount of 25.0. A non-numeric amount throws
                // before any connection opens.
                double trxAmount = Double.parseDouble(cardPaymentParams.getTrxAmount());
                double adjustedAmount = Double.parseDouble(String.valueOf(cardPaymentParams.getLatestAuthAdjustedAmount()));
                totalAmount = trxAmount + adjustedAmount;
                AdyenCreditCardReaderParams adyenCreditCardReaderParams = new AdyenCreditCardReaderParams();
                // The payload is built before the connection opens, so a bad
                // currencyConversionFactor or amount fails without sending anything. It names the
                // pre-auth payment id and the last response origin.
                String payload = adyenCreditCardReaderParams.prepareAdjustmentRequestJSON(merchantAccount, cardPaymentParams.getPreAuthPaymentId(), totalAmount, Integer.parseInt(currencyConversionFactor), shopperCurrency, cardPaymentParams.getTransactionid(), isPartialPaymentAllowed, cardPaymentParams.getLastTrxResponseOrigin()).toString();

                httpsUrlConnsection = (HttpsURLConnection) new URL(posPreAuthAdjustApiUrl).openConnection();
                httpsUrlConnsection.setRequestProperty("x-API-key", apiKey);

                httpsUrlConnsection.setRequestProperty("Idempotency-Key", idempotencyKey);
                httpsUrlConnsection.setRequestProperty("Content-Type", "application/json");

                httpsUrlConnsection.setRequestProperty("Accept", "application/json");
                httpsUrlConnsection.setRequestMethod("POST");//Getdata will be passed to url as POST data
                httpsUrlConnsection.setConnectTimeout(adyenTransactionTimeout);
                httpsUrlConnsection.setDoOutput(true);
                // getOutputStream connects implicitly, so the body is fully written and closed
                // before connect(), which is then a no-op.
                OutputStreamWriter writer = new OutputStreamWriter(httpsUrlConnsection.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(payload);
                writer.flush();
                writer.close();
                httpsUrlConnsection.connect();
                int statusCode = httpsUrlConnsection.getResponseCode();
                String statusMessage = httpsUrlConnsection.getResponseMessage();
                // Only 200 is parsed. Other codes return the reason phrase, and the error body is
                // not read here.
                if (statusCode == 200) {
                    InputStream it = new BufferedInputStream(httpsUrlConnsection.getInputStream());
                    InputStreamReader read = new InputStreamReader(it);
                    BufferedReader buff = new BufferedReader(read);
                    StringBuilder dta = new StringBuilder();
                    String chunks;
                    while ((chunks = buff.readLine()) != null) {
                        dta.append(chunks);
                    }

                    String response = dta.toString();
                    JSONObject object = new JSONObject(response);
                    if (object == null) throw new Exception("Payment Failed");
                    // Unlike the void task, the reply is parsed without a type of auth.
                    adyenPaymentResponse = new AdyenPaymentResponse(object);

                } else {
                    status = statusMessage;
                }
                writer.close();
            } catch (Exception e) {
                status = "" + e.getMessage();
            } finally {
                if (httpsUrlConnsection != null) httpsUrlConnsection.disconnect();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Authorised is the only success path. It posts code 6 when the params mark a void
                // and code 5 otherwise, and the same isVoid flag decides which fields
                // getPaymentDetails fills.
                if (result.compareTo(STATUS_OK) != 0) throw new Exception("" + result);
                if (adyenPaymentResponse.getTextResponse().equalsIgnoreCase(PAYMENT_AUTHORISED_STATUS)) {
                    String transactionStatus = PAYMENT_AUTHORISED_STATUS;
                    PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, adyenPaymentResponse, cardPaymentParams, preAuthCompleted, cardPaymentParams.isVoid());
                    sendPaymentDetails(cardPaymentParams.isVoid() ? 6 : 5, cardPaymentDetails);
                } else if (adyenPaymentResponse.getTextResponse().equalsIgnoreCase(PAYMENT_PARTIAL_STATUS)) {
                    // A partial result carries only the refusal text, no amounts, so it is
                    // reported as declined.
                    String transactionStatus = PAYMENT_PARTIAL_STATUS;
                    PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, adyenPaymentResponse, cardPaymentParams, preAuthCompleted, false);
                    sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.transactionDeclinedByGatewayCaption), adyenPaymentResponse.getErrorMessage(), cardPaymentDetails));
                } else {
                    // Failure, or Refused as the adjustment service answers a refusal
                    String transactionStatus = PAYMENT_FAILURE_STATUS;
                    // Every text other than Authorised or Partial ends up here and is labelled
                    // Failure, including a missing or unexpected text.
                    PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, adyenPaymentResponse, cardPaymentParams, preAuthCompleted, false);
                    sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.transactionDeclinedByGatewayCaption), adyenPaymentResponse.getErrorMessage(), cardPaymentDetails));
                }
            } catch (Exception e) {
                sendMessage(2, getAlertBundle("Payment Transaction - Failed", e.getMessage(),null));
            }
        }
    }

    /**
     * Flattens a gateway reply and the request params into one PaymentDetails. There are three
     * branches: a void, an adjustment of a completed pre-authorization, and a fresh authorization
     * or sale. Any non-numeric amount throws NumberFormatException to the calling onPostExecute,
     * which reports it as a failed transaction.
     */
    private PaymentDetails getPaymentDetails(String transactionStatus, AdyenPaymentResponse adyenPaymentResponse, PaymentParams cardPaymentParams, boolean preAuthCompleted, boolean isVoid) {
        String accNo = "";
        String tipAmount;
        double amount = 0.0D;
        String txnType;
        String cardType;
        String recordNo = adyenPaymentResponse.getRecordNo();
        String textResponse = adyenPaymentResponse.getTextResponse();
        String refNo = adyenPaymentResponse.getRefNo();
        // A null or empty auth code or capture status becomes "", so PaymentDetails never receives
        // null for these two fields.
        String autorisationCode = adyenPaymentResponse.getAuthCode() == null || adyenPaymentResponse.getAuthCode().isEmpty() ? "" : adyenPaymentResponse.getAuthCode();
        String processData = adyenPaymentResponse.getProcessData();
        String captureStatus = adyenPaymentResponse.getCaptureStatus() == null || adyenPaymentResponse.getCaptureStatus().isEmpty() ? "" : adyenPaymentResponse.getCaptureStatus();
        String acqrefData = adyenPaymentResponse.getAcqrefData();
        // A zero tip becomes "0", and any other value is its double text. For example, 2.5 becomes
        // "2.5", which is parsed back just below.
        tipAmount = adyenPaymentResponse.getTipAmount() == 0.0D ? "0" : String.valueOf(adyenPaymentResponse.getTipAmount());
        String expirationDate = adyenPaymentResponse.getcCardExpDate();
        String terminalId = adyenPaymentResponse.getTerminalId();
        String responseOrigin = adyenPaymentResponse.getResponseOrigin();
        String dsixReturnCode = adyenPaymentResponse.getDSIXReturnCode();
        // A null transaction amount counts as "0", so the sum below still parses.
        String trxAmount = cardPaymentParams.getTrxAmount() == null ? "0" : cardPaymentParams.getTrxAmount();
        String dateTime = cardPaymentParams.getLocalDateTime();
        txnType = cardPaymentParams.getTransactionType();
        // This is the request amount plus the tip. Example: "20.00" and "2.5" give "22.5". The
        // void branch overwrites it with the reversed amount.
        String amountAuth = String.valueOf(Double.parseDouble(trxAmount) + Double.parseDouble(tipAmount));
        String invoiceNo;
        String requestId = "";
        // Stays -1 unless an existing pre-authorization is being adjusted.
        int parentResponseId = -1;
        // Voids take the invoice number and request id from the cc request id, and amountAuth from
        // the reversed amount. amount stays 0.0 and accNo stays "".
        if (isVoid) {
            invoiceNo = cardPaymentParams.getCcRequestId();
            cardType = cardPaymentParams.getCardType();
            requestId = cardPaymentParams.getCcRequestId();
            amountAuth = String.valueOf(adyenPaymentResponse.getReversedAmount());
        } else {
            invoiceNo = cardPaymentParams.getTransactionid();
            // When a pre-authorization is adjusted, the card data comes from the stored params,
            // because the adjustment reply is not read for it. Example: trx 20, adjusted 5 and tip
            // 2.5 give an amount of 27.5.
            if (preAuthCompleted) {
                accNo = cardPaymentParams.getAccNo();
                cardType = cardPaymentParams.getCardType();
                amount = (Double.parseDouble(cardPaymentParams.getTrxAmount()) + cardPaymentParams.getLatestAuthAdjustedAmount()) + Double.parseDouble(tipAmount);
                parentResponseId = cardPaymentParams.getParentResponseId();
            } else {
                // A new authorization masks the card token returned in the reply, and a missing
                // token gives "".
                accNo = adyenPaymentResponse.getAccNo() == null || adyenPaymentResponse.getAccNo().isEmpty() ? "" : createMaskedCreditCardNumberFromToken(adyenPaymentResponse.getAccNo());
                cardType = adyenPaymentResponse.getCardType() == null || adyenPaymentResponse.getCardType().isEmpty() ? "" : adyenPaymentResponse.getCardType();
                tipAmount = adyenPaymentResponse.getTipAmount() == 0.0D ? "0" : String.valueOf(adyenPaymentResponse.getTipAmount());
                amount = adyenPaymentResponse.getAuthorizedAmount();
                // txnType must be non-null here. A TATokenRequest keeps its type. During
                // settlement any other type becomes CAPTURE. Otherwise an Authorization with a
                // positive tip becomes SALE, one without a tip becomes AUTHORIZATION, and all
                // other types are left unchanged.
                if (!txnType.equalsIgnoreCase("TATokenRequest")) {
                    if (isSettlement) {
                        txnType = "CAPTURE";
                    } else {
                        if (txnType.equalsIgnoreCase("Authorization")) {
                            if (Double.parseDouble(tipAmount) > 0) {
                                txnType = "SALE";
                            } else {
                                txnType = "AUTHORIZATION";
                            }
                        }

                    }
                }
            }
        }
        return new PaymentDetails(invoiceNo, recordNo, textResponse, accNo, cardType, refNo, txnType, trxAmount, autorisationCode, processData, captureStatus, acqrefData, tipAmount, amountAuth, amount, transactionStatus, expirationDate, dateTime, terminalId, responseOrigin, parentResponseId, dsixReturnCode, requestId);
    }

    @Override
    protected void doTimeoutReversal(PaymentParams cardPaymentParams) {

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
    public void doTransactionForGatewayEnabled(PaymentParams params, AsyncTask creditCardPaymentTask) throws Exception {

    }

    /**
     * Runs on the caller's thread, so it must not be called on Android's main thread. It sends an
     * adjustment for the pre-authorization with the current payment's amount plus the tip. It
     * returns the parsed JSON on HTTP 200, and null on any other status or any exception.
     */
    @Override
    public JSONObject doSettlement(TrxPayment currentCCTrxPayment, TrxPayment preAuthTrxPayment, double tipAmount, List<TrxPayment> authorizationTrxPayments) throws Exception {
        // Set before anything else and cleared in finally. Any getPaymentDetails call made in
        // between labels the transaction CAPTURE.
        isSettlement = true;
        HttpsURLConnection httpsUrlConnsection = null;
        JSONObject res = null;
        // The settlement time is formatted with getLocalDateTime, in the 14-digit pattern.
        Date transactionDate = new Date();
        String idempotencyKey = UUID.randomUUID().toString();
        PaymentParams paymentParams = new PaymentParams(preAuthTrxPayment.getCcTransactionsPGWDTO().getRecordNo(),
                currentCCTrxPayment.getCcTransactionsPGWDTO().getResponseOrigin(),
                isSettlement,
                currentCCTrxPayment.getCcTransactionsPGWDTO().getInvoiceNo(),
                tipAmount,
                currentCCTrxPayment.getAmount(),
                currentCCTrxPayment.getCcTransactionsPGWDTO().getResponseID(),
                currentCCTrxPayment.getCcTransactionsPGWDTO().getAcctNo(),
                currentCCTrxPayment.getCcTransactionsPGWDTO().getCardType(),
                getLocalDateTime(transactionDate)
        );
        try {
            if (!Utilities.isNetworkAvailable((Activity) mContext))
                throw new Exception(mContext.getResources().getString(R.string.networkUnavailableMsg));

            // Example: a tip of 2.5 and a settlement amount of 20.0 send a total of 22.5 to the
            // gateway.
            double totalAmount = paymentParams.getTipAmount() + paymentParams.getSettlementAmount();

            AdyenCreditCardReaderParams adyenCreditCardReaderParams = new AdyenCreditCardReaderParams();
            String payload = adyenCreditCardReaderParams.prepareAdjustmentRequestJSON(merchantAccount, paymentParams.getPreAuthPaymentId(), totalAmount, Integer.parseInt(currencyConversionFactor), shopperCurrency, paymentParams.getTransactionid(), isPartialPaymentAllowed, paymentParams.getLastTrxResponseOrigin()).toString();

            httpsUrlConnsection = (HttpsURLConnection) new URL(posPreAuthAdjustApiUrl).openConnection();
            httpsUrlConnsection.setRequestProperty("x-API-key", apiKey);

            httpsUrlConnsection.setRequestProperty("Idempotency-Key", idempotencyKey);
            httpsUrlConnsection.setRequestProperty("Content-Type", "application/json");

            httpsUrlConnsection.setRequestProperty("Accept", "application/json");
            httpsUrlConnsection.setRequestMethod("POST");//Getdata will be passed to url as POST data
            httpsUrlConnsection.setConnectTimeout(adyenTransactionTimeout);
            httpsUrlConnsection.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(httpsUrlConnsection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(payload);
            writer.flush();
            writer.close();
            httpsUrlConnsection.connect();
            int statusCode = httpsUrlConnsection.getResponseCode();
            String statusMessage = httpsUrlConnsection.getResponseMessage();
            if (statusCode == 200) {
                InputStream it = new BufferedInputStream(httpsUrlConnsection.getInputStream());
                InputStreamReader read = new InputStreamReader(it);
                BufferedReader buff = new BufferedReader(read);
                StringBuilder dta = new StringBuilder();
                String chunks;
                while ((chunks = buff.readLine()) != null) {
                    dta.append(chunks);
                }

                String response = dta.toString();
                JSONObject object = new JSONObject(response);
                if (object == null) throw new Exception("Payment Failed");
                res = object;
            } else {
                // On a non-200 status the error body is read, but the message
                // handleServerErrorResponse returns is not used, so res stays null.
                InputStream it = new BufferedInputStream(httpsUrlConnsection.getErrorStream());
                handleServerErrorResponse(it);
            }
            writer.close();
        } catch (Exception e) {
            String exception = "" + e.getMessage();
        } finally {
            if (httpsUrlConnsection != null) httpsUrlConnsection.disconnect();
            isSettlement = false;
        }
        return res;
    }

    @Override
    public JSONObject doInquire(String refNumber) throws Exception {
        return null;
    }

    @Override
    public JSONObject doCapture(JSONObject jsonObject) throws Exception {
        return null;
    }

    /**
     * A null PaymentParams is turned into an exception so that the same catch posts the "Void -
     * Failed" alert, with an empty reference number.
     */
    @Override
    public void doVoid(PaymentParams cardPaymentParams, String typeOfAuth) {
        try {
            if (cardPaymentParams != null) {
                sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.transactionVoidCaption),
                        mContext.getResources().getString(R.string.requestingGatewayMsg), null));
                handleVoidRequest(cardPaymentParams);
            } else {
                throw new Exception("Payment info not found.");
            }
        } catch (Exception ex) {
            // The alert shows the exception text and the original reference number, or "" when
            // there are no params.
            sendMessage(2, getAlertBundle("Void - Failed", "Unable to build transaction request. " + ex.getMessage() + "\nReference Number:" + (cardPaymentParams != null ? cardPaymentParams.getOriginalRefNumber() : ""),null));
        }
    }

    @Override
    public void doAuthorizationCancel(PaymentParams cardPaymentParams) {
        try {
            handleAuthorizationCancel(cardPaymentParams);
        } catch (Exception ex) {
            sendMessage(2, getAlertBundle("Void - Failed", "Unable to build transaction request. " + ex.getMessage() + "\nReference Number:" + cardPaymentParams.getOriginalRefNumber(),null));
        }
    }

    /**
     * Cancels a payment by id through the REST path
     * {webApiUrl}/{posWebApiVersion}/payments/{id}/cancels. It succeeds only on HTTP 201 with the
     * status "received". The reference and status it captures become the detail fields.
     */
    public class PerformAuthorizationCancelOperation extends AsyncTask<Object, String, String> {
        public static final String STATUS_OK = "OK";
        private PaymentParams cardPaymentParams;
        private AdyenPaymentResponse adyenPaymentResponse;
        public String pspReference;
        public String responseStatus;

        @Override
        protected String doInBackground(Object... params) {
            String status = STATUS_OK;
            HttpsURLConnection urlConnsection = null;
            try {
                if (!Utilities.isNetworkAvailable((Activity) mContext))
                    throw new Exception(mContext.getResources().getString(R.string.networkUnavailableMsg));
                cardPaymentParams = (PaymentParams) params[0];

                // The payment id is whatever follows the last '.' in the record number. For
                // example, "a.b.123" gives "123". With no dot, lastIndexOf returns -1 and the
                // whole string is used. A null record number throws and is reported as a failure.
                String paymentId = cardPaymentParams.getRecordNo().substring(cardPaymentParams.getRecordNo().lastIndexOf('.') + 1);

                String adyenAuthKey = "x-API-key";
                String adyenAuthKeyvalue = apiKey;
                String apiURL = webApiUrl + "/" + posWebApiVersion + "/payments/" + paymentId + "/cancels";
                urlConnsection = (HttpsURLConnection) new URL(apiURL).openConnection();
                urlConnsection.setRequestProperty(adyenAuthKey, adyenAuthKeyvalue);
                String idempotencyKey = UUID.randomUUID().toString();
                urlConnsection.setRequestProperty("Idempotency-Key", idempotencyKey);
                urlConnsection.setRequestProperty("Content-Type", "application/json");
                urlConnsection.setRequestMethod("POST");//Getdata will be passed to url as POST data
                urlConnsection.setConnectTimeout(adyenTransactionTimeout);
                urlConnsection.setDoOutput(true);
                urlConnsection.connect();
                AdyenCreditCardReaderParams adyenCreditCardReaderParams = new AdyenCreditCardReaderParams();
                // No charset is given, so the platform default is used, which is UTF-8 on Android.
                // The body carries only the merchant account and the cc request id.
                OutputStreamWriter out = new OutputStreamWriter(urlConnsection.getOutputStream());
                String json = adyenCreditCardReaderParams.prepareJSONForAuthCancel(merchantAccount, cardPaymentParams.getCcRequestId()).toString();
                out.write(json);
                out.close();
                int statusCode = urlConnsection.getResponseCode();
                String statusMessage = urlConnsection.getResponseMessage();
                // Only 201 counts as accepted. Other codes return the reason phrase as the status.
                if (statusCode == 201) {
                    InputStream it = new BufferedInputStream(urlConnsection.getInputStream());
                    InputStreamReader read = new InputStreamReader(it);
                    BufferedReader buff = new BufferedReader(read);
                    StringBuilder dta = new StringBuilder();
                    String chunks;
                    while ((chunks = buff.readLine()) != null) {
                        dta.append(chunks);
                    }

                    String response = dta.toString();
                    JSONObject object = new JSONObject(response);
                    // The match is exact and case-sensitive. Any other status throws "Refund
                    // failed", and a missing field makes getString throw, so both become the
                    // failure text.
                    if (object.getString("status").equals("received")) {
                        pspReference = object.getString("pspReference");
                        responseStatus = object.getString("status");
                    } else throw new Exception("Refund failed");
                } else {
                    status = statusMessage;
                }
                out.close();
            } catch (Exception e) {
                status = "" + e.getMessage();
            } finally {
                if (urlConnsection != null) urlConnsection.disconnect();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // On success the details are always labelled with the Success status and posted
                // with code 6, whatever text the gateway returned.
                if (result.compareTo(STATUS_OK) != 0) throw new Exception("" + result);
                PaymentDetails cardPaymentDetails = getPaymentDetailsForAuthCancel(cardPaymentParams, PAYMENT_SUCCESS_STATUS, responseStatus, pspReference);
                sendPaymentDetails(6, cardPaymentDetails);
            } catch (Exception e) {
                sendMessage(2, getAlertBundle("Payment Transaction - Failed", e.getMessage(),null));
            }
        }
    }

    /**
     * Builds cancel details mostly from the request, since the cancel reply holds only a reference
     * and a status. recordNo is that reference and textResponse is the status, for example
     * "received". The invoice number, reference and request id are all the cc request id.
     * amountAuth is the reversal amount, and every other text field is "".
     */
    private PaymentDetails getPaymentDetailsForAuthCancel(PaymentParams cardPaymentParams, String transactionStatus, String responseStatus, String pspReference) {
        String accNo = "";
        double amount = 0.0D;
        String recordNo = pspReference;
        String textResponse = responseStatus;
        String refNo = cardPaymentParams.getCcRequestId();
        String autorisationCode = "";
        String processData = "";
        String captureStatus = "";
        String acqrefData = "";
        String tipAmount = "";
        String expirationDate = "";
        String terminalId = "";
        String responseOrigin = "";
        String dsixReturnCode = "";
        String cardType = "";
        String trxAmount = "";
        String dateTime = cardPaymentParams.getLocalDateTime();
        String txnType = cardPaymentParams.getTransactionType();
        String amountAuth = cardPaymentParams.getReversalAmount();
        String requestId = cardPaymentParams.getCcRequestId();
        String invoiceNo = cardPaymentParams.getCcRequestId();
        int parentResponseId = -1;

        return new PaymentDetails(invoiceNo, recordNo, textResponse, accNo, cardType, refNo, txnType, trxAmount, autorisationCode, processData, captureStatus, acqrefData, tipAmount, amountAuth, amount, transactionStatus, expirationDate, dateTime, terminalId, responseOrigin, parentResponseId, dsixReturnCode, requestId);
    }

    /**
     * Runs a sale or a new authorization on the terminal through tapiUrl. Code 7 is posted before
     * the request starts and code 8 after it returns. The reply status then decides between
     * posting details with code 5 and posting a declined or failed alert.
     */
    public class PerformPaymentTask extends AsyncTask<Object, String, String> {
        public static final String STATUS_OK = "OK";
        private PaymentParams cardPaymentParams;
        private AdyenPaymentResponse adyenPaymentResponse;
        private boolean preAuthCompleted;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the prompt is shown before the
            // request is sent.
            sendMessage(7,"Please Swipe/ Tap/ Insert the card into Adyen Terminal");
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = STATUS_OK;
            HttpsURLConnection urlConnsection = null;
            try {
                if (!Utilities.isNetworkAvailable((Activity) mContext))
                    throw new Exception(mContext.getResources().getString(R.string.networkUnavailableMsg));
                cardPaymentParams = (PaymentParams) params[0];
                preAuthCompleted = (boolean) params[1];

                String adyenAuthKey = "x-API-key";
                String adyenAuthKeyvalue = apiKey;

                urlConnsection = (HttpsURLConnection) new URL(tapiUrl).openConnection();
                urlConnsection.setRequestProperty(adyenAuthKey, adyenAuthKeyvalue);

                urlConnsection.setRequestProperty("Content-Type", "application/json");
                urlConnsection.setRequestProperty("Accept", "application/json");
                urlConnsection.setRequestMethod("POST");//Getdata will be passed to url as POST data
                // Only the connect timeout is set, so getResponseCode below waits for the reply
                // with no read limit set here.
                urlConnsection.setConnectTimeout(adyenTransactionTimeout);
                urlConnsection.setDoOutput(true);

                urlConnsection.connect();
                AdyenCreditCardReaderParams adyenCreditCardReaderParams = new AdyenCreditCardReaderParams();
                /* An URL connection can be used for input and/or output. If we set the DoOutput
                   flag to true, then we will be able to write the JSON body with Http POST
                   method*/
                OutputStreamWriter writer = new OutputStreamWriter(urlConnsection.getOutputStream(), StandardCharsets.UTF_8);
                // The boolean argument is false here and true in the void task. Everything else
                // comes from the same configuration fields and params.
                String json = adyenCreditCardReaderParams.prepareJSON(cardPaymentParams.getMerchantId(), poiID, cardPaymentParams.getTransactionid(), isCCDonationEnabled, isPartialPaymentAllowed, isTipAllowed, shopperCurrency, cardPaymentParams, isManual, applicationInfo, preMinAuth, false, cardPaymentParams.getCcRequestId(), cardPaymentParams.getTypeOfAuth()).toString();
                writer.write(json);
                // The body is flushed but not closed. getResponseCode then completes the request,
                // and the writer is closed only after the reply is read.
                writer.flush();
                int statusCode = urlConnsection.getResponseCode();
                String statusMessage = urlConnsection.getResponseMessage();
                if (statusCode == 200) {
                    InputStream it = new BufferedInputStream(urlConnsection.getInputStream());
                    InputStreamReader read = new InputStreamReader(it);
                    BufferedReader buff = new BufferedReader(read);
                    StringBuilder dta = new StringBuilder();
                    String chunks;
                    while ((chunks = buff.readLine()) != null) {
                        dta.append(chunks);
                    }

                    String response = dta.toString();
                    JSONObject object = new JSONObject(response);
                    if (object == null) throw new Exception("Payment Failed");
                    adyenPaymentResponse = new AdyenPaymentResponse(object);
                } else {
                    status = statusMessage;
                }
                writer.close();
            } catch (Exception e) {
                status = "" + e.getMessage();

            } finally {
                if (urlConnsection != null) urlConnsection.disconnect();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            // Posted before the result check, so code 8 is sent on success, decline and failure
            // alike.
            sendMessage(8,"");
            super.onPostExecute(result);
            try {
                if (result.compareTo(STATUS_OK) != 0) throw new Exception("" + result);
                // A successful or partial sale is sent with code 5. Unrecognised response texts
                // send nothing.
                if (adyenPaymentResponse.getTextResponse().equalsIgnoreCase(PAYMENT_SUCCESS_STATUS)) {
                    String transactionStatus = PAYMENT_SUCCESS_STATUS;
                    PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, adyenPaymentResponse, cardPaymentParams, preAuthCompleted, false);
                    sendPaymentDetails(5, cardPaymentDetails);
                } else if (adyenPaymentResponse.getTextResponse().equalsIgnoreCase(PAYMENT_PARTIAL_STATUS)) {
                    String transactionStatus = PAYMENT_PARTIAL_STATUS;
                    // only the approved part is paid
                    cardPaymentParams.setTrxAmount(String.valueOf(adyenPaymentResponse.getAuthorizedAmount() - adyenPaymentResponse.getTipAmount()));
                    PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, adyenPaymentResponse, cardPaymentParams, preAuthCompleted, false);
                    sendPaymentDetails(5, cardPaymentDetails);
                } else if (adyenPaymentResponse.getTextResponse().equalsIgnoreCase(PAYMENT_FAILURE_STATUS)) {
                    String transactionStatus = PAYMENT_FAILURE_STATUS;
                    PaymentDetails cardPaymentDetails = getPaymentDetails(transactionStatus, adyenPaymentResponse, cardPaymentParams, preAuthCompleted, false);
                    // A decline carries the details in the alert bundle, so the receiver can
                    // record the declined attempt.
                    sendMessage(2, getAlertBundle(mContext.getResources().getString(R.string.transactionDeclinedByGatewayCaption), adyenPaymentResponse.getErrorMessage(), cardPaymentDetails));
                }
            } catch (Exception e) {
                sendMessage(2, getAlertBundle("Payment Transaction - Failed", e.getMessage(),null));
            }
        }
    }

    /**
     * Produces 12 X characters, one for each index from 0 to 11, followed by the token's last four
     * characters. For example, "tok0000abcd1234" becomes "XXXXXXXXXXXX1234". An empty token gives
     * "". A token shorter than four characters makes substring throw.
     */
    private String createMaskedCreditCardNumberFromToken(String token) {
        StringBuilder maskedCreditCardNumber = new StringBuilder();
        int maskingStartIndex = 0;
        int maskingEndingIndex = 11;
        if (!token.isEmpty()) {
            for (int i = maskingStartIndex; i <= maskingEndingIndex; i++) {
                maskedCreditCardNumber = maskedCreditCardNumber.append("X");
            }
            maskedCreditCardNumber = maskedCreditCardNumber.append(token.substring(token.length() - 4));
        } else {
            return "";
        }
        return maskedCreditCardNumber.toString();
    }

    /**
     * Uses the device's default time zone. Creating a formatter on each call means no
     * SimpleDateFormat instance is shared between threads.
     */
    public static String getLocalDateTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(transactionDateFormat);
        String localDate = dateFormat.format(date);

        return localDate;
    }

    /**
     * The reverse of getLocalDateTime. Text that does not start with a parsable date throws
     * ParseException to the caller.
     */
    public static Date convertToDate(String fdFormattedDate) throws ParseException {
        SimpleDateFormat fDDateFormat = new SimpleDateFormat(transactionDateFormat);
        return fDDateFormat.parse(fdFormattedDate);
    }

    /**
     * Returns the error body's errorMessage field as text, or "" when the field is absent. A read
     * or JSON parse failure returns that exception's message instead.
     */
    private String handleServerErrorResponse(InputStream inputStream) {
        String errorMessage = "";
        String chunks;
        StringBuilder dta;
        try {
            InputStreamReader read = new InputStreamReader(inputStream);
            BufferedReader buff = new BufferedReader(read);
            dta = new StringBuilder();
            while ((chunks = buff.readLine()) != null) {
                dta.append(chunks);
            }

            String response = dta.toString();
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.has("errorMessage")) {
                errorMessage = String.valueOf(jsonObject.get("errorMessage"));
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } catch (JSONException e) {
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }
}
