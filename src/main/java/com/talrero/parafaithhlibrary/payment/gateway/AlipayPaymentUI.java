/*
 * Supplies the Alipay title and prompt to the scan form built by CreditCardPaymentGatewayUI. The
 * base class builds the form and the dialog. It uses getScanTitle for the dialog's heading and
 * getScanPrompt for both the form's text and the dialog's body.
 */
package com.talrero.parafaithhlibrary.payment.gateway;

import android.app.Activity;
import android.content.Context;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.util.HashMap;

/**
 * The Alipay payment form: asks for the customer's Alipay payment code to be scanned.
 */
public class AlipayPaymentUI extends CreditCardPaymentGatewayUI {

    public AlipayPaymentUI(Context context, Activity activity, HashMap<String, Integer> userInterfacesId,
                         PaymentModeDTO paymentModeDTO, CardReader cardReader, BarcodeReader barcodeReader,
                         Transaction transaction) {
        super(context, activity, userInterfacesId, paymentModeDTO, cardReader, barcodeReader, transaction);
    }

    @Override
    protected String getScanTitle() {
        // Both strings come from the app's resources, so they follow the device's language.
        return context.getResources().getString(R.string.alipayPaymentTitle);
    }

    @Override
    protected String getScanPrompt() {
        return context.getResources().getString(R.string.alipayScanPrompt);
    }
}
