package com.talrero.parafaithhlibrary.payment.cardreader;

import org.json.JSONObject;

/**
 * What the Ingenico terminal's card read answers through CardConnect: the card's token, its
 * expiry (MMYY) and the holder's name. The card number is never sent; it is shown masked, by the
 * token's last four digits, which are the card's.
 */
public class IngenicoCardReadResponseDTO {
    private String token;
    private String expiry;
    private String cardHolderName;

    public IngenicoCardReadResponseDTO(JSONObject response) {
        token = response.optString("token", "");
        expiry = response.optString("expiry", "");
        cardHolderName = response.optString("name", "");
    }

    public String getToken() {
        return token;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    /** The masked card number, e.g. XXXXXXXXXXXX1111; "" without a token. */
    public String getCreditCardNumber() {
        return token.length() < 4 ? "" : "XXXXXXXXXXXX" + token.substring(token.length() - 4);
    }
}
