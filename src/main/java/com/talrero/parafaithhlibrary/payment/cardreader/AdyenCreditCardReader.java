/*
 * A card reader that drives no device itself: building it posts INITIATE_ADYEN_PAYMENT with the
 * text "AdyenPayment" through the given handler. Its listener, swipe and stop methods do nothing.
 */
package com.talrero.parafaithhlibrary.payment.cardreader;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

public class AdyenCreditCardReader extends CreditCardReader {
    private PreferencesHandler preferencesHandler;
    private Context context;

    public AdyenCreditCardReader(Context context, Handler handler) {
        this.context = context;
        // Must be set before initialisePayment runs, because sendMessage silently drops a message
        // while statusUpdater is null.
        statusUpdater = handler;
        preferencesHandler = new PreferencesHandler();
        initialisePayment();
    }

    private void initialisePayment() {
        sendMessage(CreditCardReader.INITIATE_ADYEN_PAYMENT, "AdyenPayment");
    }

    @Override
    public void setListeners() {

    }

    @Override
    public void removeListeners() {

    }

    @Override
    public void enableSwipe() {

    }

    @Override
    public void disableSwipe() {

    }

    @Override
    public void stopReader() {

    }

    @Override
    public int getReaderConnectionStatus() {
        // 0 lies outside the 1 to 3 range of the READER_CONNECTION_STATUS constants.
        return 0;
    }
}
