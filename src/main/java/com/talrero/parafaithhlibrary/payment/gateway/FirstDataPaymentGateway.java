package com.talrero.parafaithhlibrary.payment.gateway;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.payment.gateway.firstdata.response.FirstDataResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The FirstData card processor, reached by XML over HTTP(S) at the transaction URL. Each request
 * names the merchant (DID, App, Auth = groupId+merchantId|terminalId) and the service, and carries
 * a GMF message as its payload.
 */
public class FirstDataPaymentGateway {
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
