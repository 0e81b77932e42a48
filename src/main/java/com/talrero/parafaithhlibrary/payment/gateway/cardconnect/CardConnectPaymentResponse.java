package com.talrero.parafaithhlibrary.payment.gateway.cardconnect;

import org.json.JSONObject;

/**
 * CardConnect's reply to an authorization or a void: respstat "A" (approved), "B" (retry) or "C"
 * (declined) with its text, the reference (retref), the authorization code, the amount, the card
 * token and, when asked for, what the card's BIN tells of it.
 */
public class CardConnectPaymentResponse {
    private String respstat;
    private String resptext;
    private String retref;
    private String authcode;
    private String amount;
    private String token;
    private BinInfo binInfo;

    public CardConnectPaymentResponse(JSONObject response) {
        respstat = response.optString("respstat", "");
        resptext = response.optString("resptext", "");
        retref = response.optString("retref", "");
        authcode = response.optString("authcode", "");
        amount = response.optString("amount", "");
        token = response.optString("token", "");
        binInfo = new BinInfo(response.optJSONObject("binInfo"));
    }

    public String getRespstat() {
        return respstat;
    }

    public String getResptext() {
        return resptext;
    }

    public String getRetref() {
        return retref;
    }

    public String getAuthcode() {
        return authcode;
    }

    public String getAmount() {
        return amount;
    }

    public String getToken() {
        return token;
    }

    public BinInfo getBinInfo() {
        return binInfo;
    }

    /** The card's brand (product), e.g. "Visa"; empty when the reply had no BIN data. */
    public static class BinInfo {
        private String product;

        BinInfo(JSONObject binInfo) {
            product = binInfo == null ? "" : binInfo.optString("product", "");
        }

        public String getProduct() {
            return product;
        }
    }
}
