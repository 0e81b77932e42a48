/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: a reversal of a card sale.
 */
package com.elementps.TransForm.Mobile.SDK.Express;

public class CreditCardReversalMessage extends RequestMessage {
    public CreditCardReversalMessage(Credentials credentials, Application application) {
        super(credentials, application);
    }

    @Override
    String method() {
        return "CreditCardReversal";
    }

    @Override
    Class<?> responseType() {
        return CreditCardReversalResponseMessage.class;
    }
}
