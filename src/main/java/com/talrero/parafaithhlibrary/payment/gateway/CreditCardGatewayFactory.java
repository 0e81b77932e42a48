package com.talrero.parafaithhlibrary.payment.gateway;

import android.app.Activity;
import android.content.Context;

import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;

/**
 * Builds the gateway a payment mode names (its PaymentGateway), for the gateways that need no
 * settings of their own: the wallet gateways ALIPAY and WECHAT (names matched in any case).
 */
public class CreditCardGatewayFactory {

    public static PaymentGateway getPaymentGateway(String paymentGateway, Context context, Activity activity,
                                                   PaymentModeDTO paymentModeDTO) throws Exception {
        if ("ALIPAY".equalsIgnoreCase(paymentGateway))
            return new AlipayPaymentGateway(context, activity, paymentModeDTO);
        if ("WECHAT".equalsIgnoreCase(paymentGateway))
            return new WeChatPaymentGateway(context, activity, paymentModeDTO);
        throw new Exception("No payment gateway " + paymentGateway);
    }
}
