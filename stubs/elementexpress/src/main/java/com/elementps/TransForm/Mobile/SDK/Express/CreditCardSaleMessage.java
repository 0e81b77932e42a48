/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: a card sale request.
 */
package com.elementps.TransForm.Mobile.SDK.Express;

public class CreditCardSaleMessage extends RequestMessage {
    public CreditCardSaleMessage(Credentials credentials, Application application) {
        super(credentials, application);
    }

    @Override
    String method() {
        return "CreditCardSale";
    }

    @Override
    Class<?> responseType() {
        return CreditCardSaleResponseMessage.class;
    }
}
