/*
 * Reuses the credit card gateway form, changing only the title and prompt of its scan screen,
 * which come from the WeChat string resources. The customer's WeChat payment code is therefore
 * scanned through the same flow as in CreditCardPaymentGatewayUI.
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
 * The WeChat payment form: asks for the customer's WeChat payment code to be scanned.
 */
public class WeChatPaymentUI extends CreditCardPaymentGatewayUI {

    /**
     * Adds no state of its own; every argument goes to the base form.
     */
    public WeChatPaymentUI(Context context, Activity activity, HashMap<String, Integer> userInterfacesId,
                         PaymentModeDTO paymentModeDTO, CardReader cardReader, BarcodeReader barcodeReader,
                         Transaction transaction) {
        super(context, activity, userInterfacesId, paymentModeDTO, cardReader, barcodeReader, transaction);
    }

    @Override
    protected String getScanTitle() {
        return context.getResources().getString(R.string.wechatPaymentTitle);
    }

    @Override
    protected String getScanPrompt() {
        return context.getResources().getString(R.string.wechatScanPrompt);
    }
}
