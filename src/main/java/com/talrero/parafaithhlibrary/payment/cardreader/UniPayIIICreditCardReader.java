/*
 * Drives an ID TECH UniPay III swipe reader through its SDK and passes each swipe on as card
 * details. The constructor creates the SDK object with this class as its listener, then arms a
 * swipe. Each swipe arrives in swipeMSRData, which turns track 2 into card details or rearms the
 * reader. The swipeEnabled flag gates swipes. stopReader cancels the swipe before it unregisters
 * and drops the reader; after that, enableSwipe does nothing until setListeners builds a new
 * reader.
 */
package com.talrero.parafaithhlibrary.payment.cardreader;

import android.content.Context;
import android.os.Handler;

import com.idtechproducts.device.IDTMSRData;
import com.idtechproducts.device.IDT_UniPayIII;
import com.idtechproducts.device.OnReceiverListener;
import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;

/**
 * The ID TECH UniPay III swipe reader. Its track 2 is the card's number and expiry, and is what
 * the gateway is sent as the card's data (see UniPayIIIPaymentGateway).
 */
public class UniPayIIICreditCardReader extends CreditCardReader implements OnReceiverListener {
    private final Context context;
    private IDT_UniPayIII reader;
    private boolean swipeEnabled = false;

    public UniPayIIICreditCardReader(Context context, Handler handler) {
        this.context = context;
        this.statusUpdater = handler;
        setListeners();
        enableSwipe();
    }

    @Override
    public void setListeners() {
        if (reader == null)
            reader = new IDT_UniPayIII(this, context);
        // The status reads connected as soon as the SDK object exists; only the result of
        // msr_startMSRSwipe in enableSwipe shows whether the device answered.
        readerConnectionStatus = READER_CONNECTION_STATUS_CONNECTED;
    }

    @Override
    public void removeListeners() {
        if (reader != null)
            reader.unregisterListen();
        reader = null;
        readerConnectionStatus = READER_CONNECTION_STATUS_DISCONNECTED;
    }

    @Override
    public void enableSwipe() {
        if (reader == null)
            return;
        // A result of 0 means the swipe started; any other result shows the connect-failed alert
        // and leaves swipeEnabled false, so later swipes are ignored.
        if (reader.msr_startMSRSwipe() == 0) {
            swipeEnabled = true;
            sendMessage(UPDATE_STATUS, context.getResources().getString(R.string.creditCardSwipeMsg));
        } else {
            sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.CreditCardReaderInstantiateMsg),
                    context.getResources().getString(R.string.creditCardReaderConnectFailedMsg, "UniPay III")));
        }
    }

    @Override
    public void disableSwipe() {
        swipeEnabled = false;
        if (reader != null)
            reader.msr_cancelMSRSwipe();
    }

    @Override
    public void stopReader() {
        disableSwipe();
        removeListeners();
    }

    @Override
    public int getReaderConnectionStatus() {
        return readerConnectionStatus;
    }

    @Override
    public void swipeMSRData(IDTMSRData card) {
        // Drops swipes that arrive before a swipe started or after disableSwipe.
        if (!swipeEnabled)
            return;
        // A missing track 2 becomes an empty string, so a bad read ends in the catch below rather
        // than in a null pointer.
        String track2 = card.track2 == null ? "" : card.track2;
        try {
            String[] fields = SerialCreditCardReader.parseTrack2(track2);
            sendReadCardDetails(new PaymentCardDetails(fields[0], fields[1], "", track2, ""));
        } catch (Exception e) {
            sendMessage(UPDATE_STATUS, context.getResources().getString(R.string.cardReadRetryMsg));
            // the reader waits for the next swipe
            IDT_UniPayIII swipeReader = reader;
            if (swipeEnabled && swipeReader != null)
                swipeReader.msr_startMSRSwipe();
        }
    }
}
