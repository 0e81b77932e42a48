/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: the merchant's account credentials (see Express).
 */
package com.elementps.TransForm.Mobile.SDK.Express;

public class Credentials {
    final String accountID;
    final String accountToken;
    final String acceptorID;
    final String newAccountToken;

    public Credentials(String accountID, String accountToken, String acceptorID, String newAccountToken) {
        this.accountID = accountID;
        this.accountToken = accountToken;
        this.acceptorID = acceptorID;
        this.newAccountToken = newAccountToken;
    }
}
