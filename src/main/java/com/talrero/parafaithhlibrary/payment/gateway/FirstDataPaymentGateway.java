package com.talrero.parafaithhlibrary.payment.gateway;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.firstdata.response.FirstDataResponse;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The FirstData card processor, reached by XML over HTTP(S) at the transaction URL. Each request
 * names the merchant (DID, App, Auth = groupId+merchantId|terminalId) and the service, and carries
 * a GMF message as its payload: the Transaction Armor key request, card sales and authorizations
 * (CreditRequest) and their voids and timeout reversals (ReversalRequest). Amounts go in cents.
 * Card payments run in the background and report through the status handler: the payment's
 * PaymentDetails when approved, an alert otherwise.
 */
public class FirstDataPaymentGateway extends PaymentGateway {
    private Context context;
    private String app;
    private String tppid;
    private String tid;
    private String merchantId;
    private String groupId;
    private String did;
    private int timeout;
    private int serviceID;
    private String currencyCode;
    private String tokenType;
    private String mcc;
    private String transactionURL;

    /**
     * @param timeout seconds to wait for the host
     */
    public FirstDataPaymentGateway(Context context, Handler statusUpdater, String app, String tppid, String tid,
                                   String merchantId, String groupId, String did, int timeout, int serviceID,
                                   String currencyCode, String tokenType, String mcc, String transactionURL) {
        this.context = context;
        this.statusUpdater = statusUpdater;
        this.app = app;
        this.tppid = tppid;
        this.tid = tid;
        this.merchantId = merchantId;
        this.groupId = groupId;
        this.did = did;
        this.timeout = timeout;
        this.serviceID = serviceID;
        this.currencyCode = currencyCode;
        this.tokenType = tokenType;
        this.mcc = mcc;
        this.transactionURL = transactionURL;
    }

    /**
     * Requests a Transaction Armor key (TAKeyRequest). Returns the approved response; a failed
     * transport status or a declined request ends in an exception.
     */
    public FirstDataResponse fetchKey() throws Exception {
        Date now = new Date();
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stan = String.format(Locale.US, "%06d", new Random().nextInt(1000000));

        String gmf = "<GMF><AdminRequest><CommonGrp>"
                + element("TxnType", "TAKeyRequest")
                + element("LocalDateTime", localFormat.format(now))
                + element("TrnmsnDateTime", utcFormat.format(now))
                + element("STAN", stan)
                + element("TPPID", tppid)
                + element("TermID", tid)
                + element("MerchID", merchantId)
                + element("MerchCatCode", mcc)
                + element("GroupID", groupId)
                + element("TxnCrncy", currencyCode)
                + "</CommonGrp><TAGrp>"
                + element("SctyLvl", "Tknizatn")
                + element("TknType", tokenType)
                + "</TAGrp></AdminRequest></GMF>";
        String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request Version=\"3\"><ReqClientID>"
                + element("DID", did)
                + element("App", app)
                + element("Auth", groupId + merchantId + "|" + tid)
                + element("ClientRef", stan + "V" + tppid)
                + "</ReqClientID><Transaction>"
                + element("ServiceID", String.valueOf(serviceID))
                + element("Payload", gmf)
                + "</Transaction></Request>";

        FirstDataResponse response = FirstDataResponse.fromXml(post(request));
        if (response.getStatusCode().compareTo("OK") != 0)
            throw new Exception("FirstData request failed: " + response.getStatusCode());
        if (response.getResponseDetails().getRespGrp().getRespCode().compareTo("000") != 0)
            throw new Exception("FirstData declined the key request: " + response.getResponseDetails().getRespGrp().getAddtlRespData());
        return response;
    }

    /** The local date and time of a request, as FirstData takes it: yyyyMMddHHmmss. */
    public static String getLocalDateTime(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    /**
     * The transmission date and time (UTC) of a request made at the given local date and time
     * (yyyyMMddHHmmss); an unreadable time gives the current one.
     */
    public static String getTransmissionDateTime(String localDateTime) {
        Date date;
        try {
            date = convertToDate(localDateTime);
        } catch (ParseException e) {
            date = new Date();
        }
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcFormat.format(date);
    }

    /** Reads a local date and time of FirstData's (yyyyMMddHHmmss). */
    public static Date convertToDate(String localDateTime) throws ParseException {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(localDateTime);
    }

    /** A system trace audit number for a request: six digits, 000001 to 999999. */
    public static int getSTAN() {
        return 1 + new Random().nextInt(999999);
    }

    /**
     * A reference number for a request: the local time to the second and two random digits, e.g.
     * "26121523141507".
     */
    public static String getInvoiceNumber() {
        return new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date())
                + String.format(Locale.US, "%02d", new Random().nextInt(100));
    }

    /**
     * FirstData voids a payment only while its batch is open: until the end of the local day the
     * payment was made on.
     */
    public static boolean canPaymentBeVoided(Date transactionDate) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return day.format(transactionDate).equals(day.format(new Date()));
    }

    /**
     * A sale ("PerformSale") or an authorization ("Authorization", "PreAuthorization") of the
     * params' amount on the card read (its encrypted track, or the number keyed in), reported
     * with the PaymentDetails of the approval. An authorization is not completed from the
     * handheld, so preAuthCompleted changes nothing. A sale the host does not answer in time is
     * reversed.
     */
    @Override
    public void doTransaction(PaymentParams params, String typeOfAuth, boolean preAuthCompleted) {
        String txnType = "Authorization".equals(typeOfAuth) || "PreAuthorization".equals(typeOfAuth) ? "Authorization" : "Sale";
        showRequesting();
        new FirstDataPaymentTask(params, txnType, creditRequest(params, txnType), PAYMENT_TRANSACTION_SUCCESSFUL, true).execute();
    }

    /**
     * Voids the sale the params name (its token, reference, STAN, times, authorization id and
     * response code), reported with PAYMENT_VOID_SUCCESSFUL.
     */
    @Override
    public void doVoid(PaymentParams paymentParams, String typeOfAuth) {
        showRequesting();
        new FirstDataPaymentTask(paymentParams, "VOID", reversalRequest(paymentParams, "Sale", "Void"),
                PAYMENT_VOID_SUCCESSFUL, false).execute();
    }

    /** Voids the authorization the params name, as doVoid does a sale. */
    @Override
    public void doAuthorizationCancel(PaymentParams cardPaymentParams) {
        showRequesting();
        new FirstDataPaymentTask(cardPaymentParams, "Authorization", reversalRequest(cardPaymentParams, "Authorization", "Void"),
                PAYMENT_VOID_SUCCESSFUL, false).execute();
    }

    /**
     * Tells the host to drop a sale whose answer never came (runs on the payment's background
     * thread). A failing reversal is reported as an alert.
     */
    @Override
    protected void doTimeoutReversal(PaymentParams paymentParams) {
        try {
            Date now = new Date();
            String localDateTime = getLocalDateTime(now);
            PaymentParams reversal = new PaymentParams(paymentParams.getPaymentCardDetails(), paymentParams.getInvoiceNumber(),
                    paymentParams.getTrxAmount(), getSTAN(), now, localDateTime, getTransmissionDateTime(localDateTime));
            reversal.setOriginalRefNumber(paymentParams.getInvoiceNumber());
            reversal.setOriginalSTAN(String.format(Locale.US, "%06d", paymentParams.getSTAN()));
            reversal.setOriginalLocalDateTime(paymentParams.getLocalDateTime());
            reversal.setOriginalTransmissionDateTime(paymentParams.getTransmissionDateTime());
            readPaymentDetails(post(reversalRequest(reversal, "Sale", "Timeout")), "Sale", reversal);
        } catch (Exception e) {
            sendMessage(SHOW_ALERT, getAlertBundle("Timeout Reversal Failed", "" + e.getMessage(), null));
        }
    }

    @Override
    public JSONObject doInquire(String refNumber) throws Exception {
        throw new Exception("FirstData payments cannot be inquired from the handheld");
    }

    @Override
    public JSONObject doCapture(JSONObject jsonObject) throws Exception {
        throw new Exception("FirstData payments cannot be captured from the handheld");
    }

    @Override
    public JSONObject doSettlement(TrxPayment authTrxPayment, TrxPayment preAuthTrxPayment, double grandTotal,
                                   List<TrxPayment> authorizationTrxPayments) throws Exception {
        throw new Exception("FirstData authorizations cannot be settled from the handheld");
    }

    /** FirstData takes cards from the credit card reader; it has no payment form of its own. */
    @Override
    public LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader,
                                        BarcodeReader barcodeReader, Transaction transaction) {
        throw new UnsupportedOperationException("FirstData has no payment form of its own");
    }

    /** Clears the reader status shown on the payment screen. */
    @Override
    public void clearPaymentForm() {
        sendMessage(UPDATE_STATUS, "");
    }

    /** The output of an encrypting reader: its encrypted track, charged as it is. */
    @Override
    public PaymentCardDetails handleCreditCardRead(String deviceOutput) {
        return new PaymentCardDetails("", "", "", deviceOutput, "");
    }

    /** FirstData is not one of the gateways with a payment form of their own. */
    @Override
    public boolean isGatewayEnabled() {
        return false;
    }

    /** FirstData takes no QR code payments. */
    @Override
    public boolean isQRCodeEnabled() {
        return false;
    }

    @Override
    public void doTransactionForGatewayEnabled(PaymentParams cardPaymentParams, AsyncTask taskToExecute) throws Exception {
        throw new Exception("FirstData takes cards from the credit card reader only");
    }

    private void showRequesting() {
        sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.transactionSaveCaption),
                context.getResources().getString(R.string.requestingGatewayMsg), null));
    }

    /** Sends one request in the background and reports the approval (status) or the failure. */
    private class FirstDataPaymentTask extends AsyncTask<Void, Void, Object> {
        private final PaymentParams params;
        private final String txnType;
        private final String request;
        private final int status;
        private final boolean reverseOnTimeout;

        FirstDataPaymentTask(PaymentParams params, String txnType, String request, int status, boolean reverseOnTimeout) {
            this.params = params;
            this.txnType = txnType;
            this.request = request;
            this.status = status;
            this.reverseOnTimeout = reverseOnTimeout;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                return readPaymentDetails(post(request), txnType, params);
            } catch (SocketTimeoutException e) {
                if (reverseOnTimeout)
                    doTimeoutReversal(params);
                return new Exception("FirstData did not answer in time");
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof PaymentDetails)
                sendPaymentDetails(status, (PaymentDetails) result);
            else
                sendMessage(SHOW_ALERT, getAlertBundle("Payment Failed", "" + ((Exception) result).getMessage(), null));
        }
    }

    /**
     * A CreditRequest of txnType for the params' amount: the card as its encrypted track (with the
     * Transaction Armor key id), or else the number and expiry keyed in, asking for a token back.
     */
    private String creditRequest(PaymentParams params, String txnType) {
        PaymentCardDetails card = params.getPaymentCardDetails();
        String cardGroups;
        if (!card.getEncryptedTrack().isEmpty()) {
            cardGroups = "<TAGrp>" + element("SctyLvl", "EncrptTkn") + element("EncrptType", "RSA")
                    + element("EncrptTrgt", "Track2") + element("KeyID", card.getKeyID())
                    + element("EncrptBlock", card.getEncryptedTrack()) + element("TknType", tokenType) + "</TAGrp>";
        } else {
            cardGroups = "<CardGrp>" + element("AcctNum", card.getCreditCardNumber())
                    + element("CardExpiryDate", card.getCreditCardExpDate()) + "</CardGrp>"
                    + "<TAGrp>" + element("SctyLvl", "Tknizatn") + element("TknType", tokenType) + "</TAGrp>";
        }
        String gmf = "<GMF><CreditRequest>" + commonGroup("Credit", txnType, params, params.getInvoiceNumber(), isKeyed(card))
                + cardGroups + "</CreditRequest></GMF>";
        return envelope(gmf, params.getSTAN());
    }

    /**
     * A ReversalRequest (reversalInd "Void" or "Timeout") of the txnType payment the params'
     * original fields name, by its token when it has one.
     */
    private String reversalRequest(PaymentParams params, String txnType, String reversalInd) {
        PaymentCardDetails card = params.getPaymentCardDetails();
        String paymentType = params.getAuthPaymentType() == null || params.getAuthPaymentType().isEmpty() ? "Credit" : params.getAuthPaymentType();
        String gmf = "<GMF><ReversalRequest>" + commonGroup(paymentType, txnType, params, params.getOriginalRefNumber(), isKeyed(card))
                .replace("</CommonGrp>", element("ReversalInd", reversalInd) + "</CommonGrp>");
        if (params.getAuthCardType() != null)
            gmf += "<CardGrp>" + element("CardType", params.getAuthCardType()) + "</CardGrp>";
        if (params.getAuthToken() != null && !params.getAuthToken().isEmpty())
            gmf += "<TAGrp>" + element("SctyLvl", "Tknizatn") + element("Tkn", params.getAuthToken()) + element("TknType", tokenType) + "</TAGrp>";
        else if (card != null && !card.getEncryptedTrack().isEmpty())
            gmf += "<TAGrp>" + element("SctyLvl", "EncrptTkn") + element("KeyID", card.getKeyID())
                    + element("EncrptBlock", card.getEncryptedTrack()) + "</TAGrp>";
        gmf += "<OrigAuthGrp>" + element("OrigAuthID", value(params.getOriginalAuthId()))
                + element("OrigLocalDateTime", value(params.getOriginalLocalDateTime()))
                + element("OrigTranDateTime", value(params.getOriginalTransmissionDateTime()))
                + element("OrigSTAN", value(params.getOriginalSTAN()))
                + element("OrigRespCode", value(params.getOriginalResponseCode())) + "</OrigAuthGrp>"
                + "</ReversalRequest></GMF>";
        return envelope(gmf, params.getSTAN());
    }

    private String commonGroup(String paymentType, String txnType, PaymentParams params, String refNum, boolean keyed) {
        return "<CommonGrp>" + element("PymtType", paymentType) + element("TxnType", txnType)
                + element("LocalDateTime", params.getLocalDateTime()) + element("TrnmsnDateTime", params.getTransmissionDateTime())
                + element("STAN", String.format(Locale.US, "%06d", params.getSTAN())) + element("RefNum", value(refNum))
                + element("POSEntryMode", keyed ? "011" : "901") + element("TPPID", tppid) + element("TermID", tid)
                + element("MerchID", merchantId) + element("MerchCatCode", mcc) + element("GroupID", groupId)
                + element("TxnAmt", String.format(Locale.US, "%012d", Math.round(Double.parseDouble(params.getTrxAmount()) * 100)))
                + element("TxnCrncy", currencyCode) + "</CommonGrp>";
    }

    private String envelope(String gmf, int stan) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request Version=\"3\"><ReqClientID>"
                + element("DID", did)
                + element("App", app)
                + element("Auth", groupId + merchantId + "|" + tid)
                + element("ClientRef", String.format(Locale.US, "%06d", stan) + "V" + tppid)
                + "</ReqClientID><Transaction>"
                + element("ServiceID", String.valueOf(serviceID))
                + element("Payload", gmf)
                + "</Transaction></Request>";
    }

    /** Whether the card was keyed in ("Manual", or a void's card source "Manual Entry"). */
    private static boolean isKeyed(PaymentCardDetails card) {
        return card != null && card.isManualEntry();
    }

    private static String value(String text) {
        return text == null ? "" : text;
    }

    /**
     * The approval in the reply: its amounts, reference, response code, times, STAN,
     * authorization and network ids, card type, token, how the card was read, expiry, whether the
     * Transaction Armor key is to be renewed, and the card networks' data. A transport failure or a
     * decline ends in an exception with the host's text.
     */
    private PaymentDetails readPaymentDetails(String reply, String txnType, PaymentParams params) throws Exception {
        FirstDataResponse response = FirstDataResponse.fromXml(reply);
        if (response.getStatusCode().compareTo("OK") != 0)
            throw new Exception("FirstData request failed: " + response.getStatusCode());
        Map<String, String> gmf = gmfFields(reply);
        if (value(gmf.get("RespCode")).compareTo("000") != 0 && value(gmf.get("RespCode")).compareTo("002") != 0)
            throw new Exception(value(gmf.get("AddtlRespData")));
        PaymentCardDetails card = params.getPaymentCardDetails();
        String expiry = value(gmf.get("CardExpiryDate")).isEmpty() && card != null ? card.getCreditCardExpDate() : value(gmf.get("CardExpiryDate"));
        String captureStatus = String.valueOf(isKeyed(card) ? PaymentDetails.CAPTURE_STATUS_KEYED : PaymentDetails.CAPTURE_STATUS_SWIPED);
        String amount = amount(gmf.get("TxnAmt"));
        String authAmount = gmf.containsKey("AuthAmt") ? amount(gmf.get("AuthAmt")) : amount;
        PaymentDetails details = new PaymentDetails(txnType, value(gmf.get("PymtType")), amount, value(gmf.get("TxnCrncy")), authAmount,
                value(gmf.get("RefNum")), "002".equals(gmf.get("RespCode")) ? PaymentDetails.AUTH_STATUS_PARTIALLY_APPROVED : PaymentDetails.AUTH_STATUS_APPROVED,
                value(gmf.get("RespCode")), value(gmf.get("LocalDateTime")), value(gmf.get("TrnmsnDateTime")), value(gmf.get("STAN")),
                value(gmf.get("AuthID")), value(gmf.get("AthNtwkID")), value(gmf.get("CardType")), value(gmf.get("Tkn")), captureStatus,
                expiry, "Y".equals(gmf.get("SctyKeyUpdInd")));
        if (gmf.containsKey("ACI"))
            details.setVisaCardInfo(gmf.get("ACI"), value(gmf.get("CardLevelResult")), value(gmf.get("TransID")));
        if (gmf.containsKey("BanknetData"))
            details.setMCCardInfo(gmf.get("BanknetData"));
        if (gmf.containsKey("AmExPOSData"))
            details.setAmexCardInfo(gmf.get("AmExPOSData"), value(gmf.get("AmExTranID")));
        if (gmf.containsKey("DiscProcCode"))
            details.setDiscoverCardInfo(gmf.get("DiscProcCode"), value(gmf.get("DiscPOSEntry")), value(gmf.get("DiscRespCode")),
                    value(gmf.get("DiscPOSData")), value(gmf.get("DiscTransQualifier")), value(gmf.get("DiscNRID")));
        return details;
    }

    /** Cents as FirstData sends them ("000000001050") as a decimal amount ("10.50"). */
    private static String amount(String cents) {
        return String.format(Locale.US, "%.2f", Long.parseLong(value(cents).isEmpty() ? "0" : cents) / 100.0);
    }

    /** The fields of the GMF response in the reply's payload, by element name. */
    private static Map<String, String> gmfFields(String reply) throws Exception {
        Node payload = parse(reply).getElementsByTagName("Payload").item(0);
        Map<String, String> fields = new HashMap<String, String>();
        if (payload != null)
            collect(parse(payload.getTextContent()), fields);
        return fields;
    }

    private static void collect(Element element, Map<String, String> fields) {
        boolean leaf = true;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                leaf = false;
                collect((Element) node, fields);
            }
        }
        if (leaf)
            fields.put(element.getNodeName(), element.getTextContent());
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private String post(String request) throws Exception {
        byte[] body = request.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(transactionURL).openConnection();
        try {
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new Exception("FirstData request failed, HTTP status " + status);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                reply.write(buffer, 0, read);
            in.close();
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }
}
