/*
 * Runs one card read on the CardConnect terminal on its own thread, as a row of POSTs to the
 * terminal service. First a forced connect returns a session key in a response header. Then
 * readCard for the amount in cents, then an optional tip prompt, and finally a disconnect in
 * finally whenever a session was opened. The result goes to onCardRead, which subclasses override.
 * Progress and failures reach the screen through sendMessage. The volatile stopped flag set by
 * stopReader doesn't cut off requests in flight; it only drops the delivered card and the failure
 * alert. readerConnectionStatus moves from connecting to connected and always ends disconnected.
 */
package com.talrero.parafaithhlibrary.payment.cardreader;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The Ingenico iSMP4 terminal CardConnect payments take, driven through CardConnect's terminal
 * service at the base URL (which ends with "/"), with the authorization key, the terminal's serial
 * number (hsn) and the merchant id. When made, it connects to the terminal, has it read the card
 * for the payment amount (and, when the tip keypad is on, ask for a tip), disconnects, and hands
 * the screen the card's token, expiry and name.
 */
public class CardConnectIngenicoISMP4CreditCardReader extends CreditCardReader {
    /**
     * Milliseconds, applied to both the connect and the read timeout of every request, so one slow
     * step can wait up to a minute.
     */
    private static final int TIMEOUT = 60000;
    /**
     * Read from the connect reply, then sent on every later request of the same read.
     */
    private static final String SESSION_KEY_HEADER = "X-CardConnect-SessionKey";

    protected final Context context;
    private final String authorization;
    private final String hsn;
    private final String merchantId;
    private final String baseURL;
    protected final double paymentAmount;
    protected final PaymentModeDTO paymentModeDTO;
    private final String showTipAdjustmentKeyPad;
    /**
     * Written by the caller's thread and read on the IngenicoCardRead thread.
     */
    private volatile boolean stopped = false;

    public CardConnectIngenicoISMP4CreditCardReader(Context context, Handler handler, String authorization, String hsn,
                                                    String merchantId, String baseURL, double paymentAmount,
                                                    PaymentModeDTO paymentModeDTO, String showTipAdjustmentKeyPad) {
        // Passing true starts a read as soon as the object is made.
        this(context, handler, authorization, hsn, merchantId, baseURL, paymentAmount, paymentModeDTO, showTipAdjustmentKeyPad, true);
    }

    /**
     * @param start whether to read a card now; a subclass that isn't ready yet calls setListeners
     *              itself
     */
    protected CardConnectIngenicoISMP4CreditCardReader(Context context, Handler handler, String authorization, String hsn,
                                                       String merchantId, String baseURL, double paymentAmount,
                                                       PaymentModeDTO paymentModeDTO, String showTipAdjustmentKeyPad,
                                                       boolean start) {
        this.context = context;
        this.statusUpdater = handler;
        this.authorization = authorization;
        this.hsn = hsn;
        this.merchantId = merchantId;
        this.baseURL = baseURL;
        this.paymentAmount = paymentAmount;
        this.paymentModeDTO = paymentModeDTO;
        this.showTipAdjustmentKeyPad = showTipAdjustmentKeyPad;
        // With start false, a subclass can set its own fields first. Otherwise an overridden
        // setListeners would run before they are assigned.
        if (start)
            setListeners();
    }

    /** Starts a card read on the terminal. */
    @Override
    public void setListeners() {
        // Clears the flag so a reader stopped earlier can deliver again. Each call starts a thread
        // and a read of its own.
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readCard();
            }
        }, "IngenicoCardRead").start();
    }

    @Override
    public void removeListeners() {
        // Only raises the flag; the running read goes on until its requests end, then delivers
        // nothing.
        stopped = true;
    }

    /**
     * No-op: the terminal reads only when readCard asks, so there is no swipe to gate.
     */
    @Override
    public void enableSwipe() {
    }

    @Override
    public void disableSwipe() {
    }

    @Override
    public void stopReader() {
        removeListeners();
    }

    @Override
    public int getReaderConnectionStatus() {
        return readerConnectionStatus;
    }

    /** Hands the read card to the screen. */
    protected void onCardRead(PaymentCardDetails paymentCardDetails) {
        // Hook for subclasses that must do more once a card is read.
        sendReadCardDetails(paymentCardDetails);
    }

    private void readCard() {
        // Shown before any network call; the success path and the catch both hide it.
        sendMessage(SHOW_PROGRESS_BAR, context.getResources().getString(R.string.creditCardTerminalPromptMsg));
        String sessionKey = null;
        try {
            readerConnectionStatus = READER_CONNECTION_STATUS_CONNECTING;
            JSONObject connect = terminalRequest();
            connect.put("force", "true");
            // Passing null sends no session header on connect.
            sessionKey = post("api/v2/connect", connect, null).sessionKey;
            // Throwing here leaves sessionKey null or empty, so finally skips the disconnect.
            if (sessionKey == null || sessionKey.isEmpty())
                throw new Exception("The terminal " + hsn + " gave no session");
            readerConnectionStatus = READER_CONNECTION_STATUS_CONNECTED;

            JSONObject readCard = terminalRequest();
            // In cents, e.g. 10.99 becomes "1099".
            readCard.put("amount", toCents(paymentAmount));
            readCard.put("includeSignature", "false");
            readCard.put("beep", "true");
            readCard.put("aid", "credit");
            IngenicoCardReadResponseDTO card = new IngenicoCardReadResponseDTO(post("api/v2/readCard", readCard, sessionKey).body);
            // getToken is never null (optString defaults to ""), so an empty token is the only
            // failure caught here.
            if (card.getToken().isEmpty())
                throw new Exception("The terminal read no card");

            double tip = 0;
            if ("Y".equalsIgnoreCase(showTipAdjustmentKeyPad)) {
                JSONObject tipRequest = terminalRequest();
                tipRequest.put("amount", toCents(paymentAmount));
                tipRequest.put("includeAmountDisplay", "true");
                // The service answers the tip in cents, e.g. "250" gives 2.5. A missing tip gives
                // 0. A non-numeric one throws and goes to the alert.
                tip = Double.parseDouble(post("api/v2/tip", tipRequest, sessionKey).body.optString("tip", "0")) / 100;
                tipAdded = tip > 0;
            }
            sendMessage(HIDE_PROGRESS_BAR, "");
            // Checked only after the requests, so a read stopped midway still hides the progress
            // but hands nothing to the screen.
            if (stopped)
                return;
            // The total passed is amount plus tip. The next two lines keep the two parts apart,
            // e.g. 20 plus 3 gives 23 with amount 20 and tip 3.
            PaymentCardDetails paymentCardDetails = new PaymentCardDetails(card.getCreditCardNumber(), card.getExpiry(),
                    card.getCardHolderName(), card.getToken(), "", "", "", "", "", "", "", "Credit", paymentAmount + tip);
            paymentCardDetails.setAmount(paymentAmount);
            paymentCardDetails.setTip(tip);
            paymentCardDetails.setPaymentModeDTO(paymentModeDTO);
            onCardRead(paymentCardDetails);
        } catch (Exception e) {
            // Every failure lands here, including the service's errorMessage thrown by post.
            sendMessage(HIDE_PROGRESS_BAR, "");
            if (!stopped)
                sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.creditCardTerminalReadFailedCaption),
                        "" + e.getMessage()));
        } finally {
            // Disconnects after success and failure alike once a session exists. A failed
            // disconnect is only logged.
            if (sessionKey != null) {
                try {
                    post("api/v2/disconnect", terminalRequest(), sessionKey);
                } catch (Exception e) {
                    // the terminal ends the session by itself
                    e.printStackTrace();
                }
            }
            // Set on every path, whether the read succeeded, failed or was stopped.
            readerConnectionStatus = READER_CONNECTION_STATUS_DISCONNECTED;
        }
    }

    /**
     * Each request names the merchant and the terminal; callers add their own fields.
     */
    private JSONObject terminalRequest() throws Exception {
        JSONObject request = new JSONObject();
        request.put("merchantId", merchantId);
        request.put("hsn", hsn);
        return request;
    }

    private static String toCents(double amount) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d", Math.round(amount * 100));
    }

    private static class Reply {
        JSONObject body;
        String sessionKey;
    }

    /**
     * POSTs the request to the terminal service; a reply other than 200 is thrown with the
     * service's error message.
     */
    private Reply post(String path, JSONObject request, String sessionKey) throws Exception {
        // The path is appended directly, so baseURL must end with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", authorization);
            // Only connect omits the header; every later call passes the key.
            if (sessionKey != null)
                connection.setRequestProperty(SESSION_KEY_HEADER, sessionKey);
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            // On an error status, the error stream is read so the service's message can be shown;
            // it may be null, giving "".
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : Utilities.readAll(in);
            // An empty body becomes an empty object, so the optString defaults apply. Text that
            // isn't JSON throws here.
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status != HttpURLConnection.HTTP_OK)
                throw new Exception(body.optString("errorMessage", "The terminal service answered " + status));
            Reply reply = new Reply();
            reply.body = body;
            String session = connection.getHeaderField(SESSION_KEY_HEADER);
            // "key;expires=..."
            reply.sessionKey = session == null ? null : session.split(";")[0];
            return reply;
        } finally {
            // Runs on every path, including thrown errors.
            connection.disconnect();
        }
    }
}
