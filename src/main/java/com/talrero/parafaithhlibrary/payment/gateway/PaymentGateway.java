/*
 * Abstract base for the payment gateways, which subclasses fill in with sale, inquiry, capture,
 * settlement, reversal, void and payment-form code. It holds the shared state: a Transaction set
 * through setTransaction and read back with getTransaction, and a statusUpdater Handler that
 * subclasses assign. Results go to the caller by posting Messages whose what is one of the status
 * codes and whose obj is usually a Bundle. getAlertBundle and sendPaymentDetails build those
 * Bundles, and sendMessage posts them only when a handler has been set.
 */
package com.talrero.parafaithhlibrary.payment.gateway;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public abstract class PaymentGateway {

    /**
     * Status codes used as Message.what in sendMessage, so the receiving Handler can switch on
     * them; subclasses send SHOW_ALERT for errors and PAYMENT_TRANSACTION_SUCCESSFUL for
     * approvals.
     */
    public static final int UPDATE_STATUS = 1;
    public static final int SHOW_ALERT = 2;
    public static final int UPDATE_CARD_DETAILS = 3;
    public static final int HIDE_CARD_DETAILS_LYT = 4;
    public static final int PAYMENT_TRANSACTION_SUCCESSFUL = 5;
    public static final int PAYMENT_VOID_SUCCESSFUL = 6;
    public static final int INQUIRE_CAPTURE_AUTHORIZED = 10;
    private Transaction transaction;
    /**
     * Stays null unless a subclass assigns it, and while it is null every sendMessage call is
     * silently dropped.
     */
    protected Handler statusUpdater;

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * A new Message is filled per call, so what and obj travel together; when statusUpdater is
     * null nothing is posted and nothing is thrown.
     */
    protected void sendMessage(int what, Object msg) {
        if (statusUpdater != null) {
            Message message = new Message();
            message.what = what;
            message.obj = msg;
            statusUpdater.sendMessage(message);
        }
    }

    /**
     * Uses the keys "title", "message" and "PaymentDetails"; the details may be null, and callers
     * in this package pass null when only an alert is shown.
     */
    protected Bundle getAlertBundle(String title, String message, PaymentDetails
            cardPaymentDetails) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);

        bundle.putSerializable("PaymentDetails", cardPaymentDetails);
        return bundle;
    }

    // Appends a random number below 10000 to the given prefix
    public static String getInvoiceNumber(String preAppendString) {
        // Starting from an empty string means a null or empty prefix yields only the number, for
        // example "4821", while "INV" gives something like "INV4821".
        String invNumber = "";
        if (preAppendString != null && preAppendString.compareTo("") != 0) {
            invNumber = preAppendString;
        }
        // The number is not zero-padded, so "INV7" is possible, and a fresh Random per call means
        // values can repeat across invoices.
        return invNumber + new Random().nextInt(10000);
    }

    /**
     * Shortcut that always reports the details with PAYMENT_TRANSACTION_SUCCESSFUL as the status.
     */
    protected void sendPaymentDetails(PaymentDetails cardPaymentDetails) {
        sendPaymentDetails(PAYMENT_TRANSACTION_SUCCESSFUL, cardPaymentDetails);
    }

    /**
     * Stores the details under the same "PaymentDetails" key as getAlertBundle, so the receiver
     * reads both kinds of message the same way.
     */
    protected void sendPaymentDetails(int status, PaymentDetails cardPaymentDetails) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PaymentDetails", cardPaymentDetails);
        sendMessage(status, bundle);
    }

    public abstract void doTransaction(PaymentParams cardPaymentDetails, String creditCardNumber,
                                       boolean loadRegCustomerDetails);

    public abstract JSONObject doInquire(String refNumber) throws Exception;

    public abstract JSONObject doCapture(JSONObject jsonObject) throws Exception;
    public abstract JSONObject doSettlement(TrxPayment authTrxPayment,
                                            TrxPayment preAuthTrxPayment,
                                            double grandTotal, List<TrxPayment> authorizationTrxPayments) throws Exception;

    /**
     * Protected because a subclass triggers it from its own code; the UniPay gateway calls it from
     * its reversal retry logic rather than through callers.
     */
    protected abstract void doTimeoutReversal(PaymentParams paymentParams);

    public abstract void doVoid(PaymentParams paymentParams, String gatewayTrxId);

    public abstract void doAuthorizationCancel(PaymentParams cardPaymentParams);

    public abstract LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader, BarcodeReader barcodeReader, Transaction transaction);

    public abstract void clearPaymentForm();

    public abstract PaymentCardDetails handleCreditCardRead(String deviceOutput);
    public abstract boolean isGatewayEnabled();
    public abstract boolean isQRCodeEnabled();
    /**
     * The subclass decides whether and when to execute the given AsyncTask; the WeChat gateway
     * runs it once it has recorded the payment.
     */
    public abstract void doTransactionForGatewayEnabled(PaymentParams cardPaymentParams, AsyncTask taskToExecute) throws Exception;
}
