/*
 * Base class for card readers. Subclasses supply the listener, swipe, stop and status methods, and
 * report to the UI by posting Message objects with the int codes below to statusUpdater, which
 * subclasses assign. setPayment stores the amount and payment mode. sendReadCardDetails copies
 * them into card details that have no payment mode, then posts the details as UPDATE_CARD_DETAILS
 * under the key "PaymentCardDetails".
 */
package com.talrero.parafaithhlibrary.payment.cardreader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;

public abstract class CreditCardReader {
    public static final String INTENT_EXTRA_KEY_CREDIT_CARD_READER = "CreditCardReader";

    public static final int UPDATE_STATUS = 1;
    public static final int SHOW_ALERT = 2;
    public static final int UPDATE_CARD_DETAILS = 3;
    public static final int HIDE_CARD_DETAILS_LYT = 4;
    public static final int SHOW_PROGRESS_BAR = 7;
    public static final int HIDE_PROGRESS_BAR = 8;
    public static final int CALL_AUTH = 9;
    public static final int INITIATE_ADYEN_PAYMENT = 10;

    public static final int READER_CONNECTION_STATUS_CONNECTING = 1;
    public static final int READER_CONNECTION_STATUS_CONNECTED = 2;
    public static final int READER_CONNECTION_STATUS_DISCONNECTED = 3;

    /**
     * Static, so one flag is shared by every reader instance in the process.
     */
    public static boolean tipAdded = false;

    /**
     * Starts at 0, outside the 1 to 3 range of the READER_CONNECTION_STATUS constants.
     */
    public int readerConnectionStatus = 0;
    protected Handler statusUpdater;

    public abstract void setListeners();

    public abstract void removeListeners();

    public abstract void enableSwipe();

    public abstract void disableSwipe();

    public abstract void stopReader();

    public abstract int getReaderConnectionStatus();

    /**
     * With no handler the message is dropped without error. Otherwise the handler's looper decides
     * which thread receives it.
     */
    protected void sendMessage(int msgCode, Object msg) {
        if (statusUpdater != null) {
            Message message = new Message();
            message.what = msgCode;
            message.obj = msg;
            statusUpdater.sendMessage(message);
        }
    }

    /** The amount and the payment mode the card is read for, as the reader factory was given them. */
    private double paymentAmount;
    private PaymentModeDTO paymentModeDTO;

    public void setPayment(double paymentAmount, PaymentModeDTO paymentModeDTO) {
        this.paymentAmount = paymentAmount;
        this.paymentModeDTO = paymentModeDTO;
    }

    /**
     * Packs an alert under the keys "title" and "message".
     */
    protected Bundle getAlertBundle(String alertTitle, String alertMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("title", alertTitle);
        bundle.putString("message", alertMessage);
        return bundle;
    }


    /**
     * Card details that already carry a payment mode keep their own amounts. A null
     * paymentCardDetails is still posted, as a bundle that holds null.
     */
    protected void sendReadCardDetails(PaymentCardDetails paymentCardDetails) {
        // A reader that doesn't know the payment hands on the card for the one it was made for.
        if (paymentCardDetails != null && paymentCardDetails.getPaymentModeDTO() == null && paymentModeDTO != null) {
            paymentCardDetails.setAmount(paymentAmount);
            paymentCardDetails.setTotalAmount(paymentAmount);
            paymentCardDetails.setPaymentModeDTO(paymentModeDTO);
        }
        android.os.Bundle bd = new android.os.Bundle();
        bd.putSerializable("PaymentCardDetails", paymentCardDetails);
        sendMessage(UPDATE_CARD_DETAILS, bd);
    }
}
