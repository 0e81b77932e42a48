package com.talrero.parafaithhlibrary.payment.cardreader.CreditCardAuthorization;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.cardreader.CardConnectIngenicoISMP4CreditCardReader;

/**
 * The Ingenico iSMP4 terminal for an authorization (typeOfAuth): once the card is read the screen
 * is asked to authorize it. After a completed pre-authorization the card on file is used: no card
 * is read, and the screen takes the card from the pre-authorized payment.
 */
public class AuthCardConnectIngenicoISMP4CreditCardReader extends CardConnectIngenicoISMP4CreditCardReader {
    private final boolean preAuthCompleted;
    private final String typeOfAuth;

    public AuthCardConnectIngenicoISMP4CreditCardReader(Context context, Handler handler, String authorization, String hsn,
                                                        String merchantId, String baseURL, double paymentAmount,
                                                        PaymentModeDTO paymentModeDTO, String showTipAdjustmentKeyPad,
                                                        boolean preAuthCompleted, String typeOfAuth) {
        super(context, handler, authorization, hsn, merchantId, baseURL, paymentAmount, paymentModeDTO, showTipAdjustmentKeyPad, false);
        this.preAuthCompleted = preAuthCompleted;
        this.typeOfAuth = typeOfAuth;
        setListeners();
    }

    @Override
    public void setListeners() {
        if (preAuthCompleted)
            onCardRead(null);
        else
            super.setListeners();
    }

    @Override
    protected void onCardRead(PaymentCardDetails paymentCardDetails) {
        sendReadCardDetails(paymentCardDetails);
        sendMessage(CALL_AUTH, typeOfAuth);
    }
}
