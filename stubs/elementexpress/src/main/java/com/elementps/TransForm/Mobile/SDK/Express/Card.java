/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: a request's card data, and a reply's card (its brand, CardLogo).
 */
package com.elementps.TransForm.Mobile.SDK.Express;

public class Card {
    String magneprintData;
    String encryptedFormat;
    String cardLogo;

    public void setMagneprintData(String magneprintData) {
        this.magneprintData = magneprintData;
    }

    /** How the track is encrypted; null for none. */
    public void setEncryptedFormat(String encryptedFormat) {
        this.encryptedFormat = encryptedFormat;
    }

    public String getCardLogo() {
        return cardLogo;
    }
}
