package com.talrero.parafaithhlibrary.payment.cardreader;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The ID TECH VP3300 reader, paired over Bluetooth and reached by its MAC address as a serial port
 * (/dev/<MAC address>). Per card it sends the card's track 2; the card number is then exchanged for
 * a CardConnect token at CardSecure (cardsecure/api/v1/ccn/tokenize under the CardConnect base URL,
 * which ends with "/"), and the screen gets the token, expiry and the masked number.
 */
public class IDTECHVPCreditCardReader extends SerialCreditCardReader {
    private static final int TIMEOUT = 30000;

    private volatile String cardConnectBaseURL;

    public IDTECHVPCreditCardReader(Context context, Handler handler, String deviceMacAddress, String cardConnectBaseURL) {
        super(context, handler, "/dev/" + deviceMacAddress);
        this.cardConnectBaseURL = cardConnectBaseURL;
    }

    @Override
    protected PaymentCardDetails readCardDetails(String deviceOutput) throws Exception {
        String[] track2 = parseTrack2(deviceOutput);
        String token = tokenize(track2[0], track2[1]);
        String masked = "XXXXXXXXXXXX" + track2[0].substring(Math.max(0, track2[0].length() - 4));
        return new PaymentCardDetails(masked, track2[1], "", token, "", "", "", "", "", "", "", "Credit", 0);
    }

    /** CardSecure's token of the card; a reply with an error code is thrown with its message. */
    private String tokenize(String account, String expiry) throws Exception {
        JSONObject request = new JSONObject();
        request.put("account", account);
        request.put("expiry", expiry);
        HttpURLConnection connection = (HttpURLConnection) new URL(cardConnectBaseURL + "cardsecure/api/v1/ccn/tokenize").openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new Exception("CardSecure answered " + status);
            JSONObject reply = new JSONObject(Utilities.readAll(connection.getInputStream()));
            if (reply.optInt("errorcode", -1) != 0)
                throw new Exception(reply.optString("message", "CardSecure refused the card"));
            return reply.getString("token");
        } finally {
            connection.disconnect();
        }
    }
}
