package com.talrero.parafaithhlibrary.waiver;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

/**
 * Supplies the credit plus summary path and the base URL it is appended to.
 */
public class AccountCreditPlusSummaryParams {

    // API endpoint for retrieving account credit plus summary
    private String accountCreditPlusSummaryAPI = "Customer/Account/AccountCreditPlusSummary";

    // Method to get the API endpoint
    public String getAccountCreditPlusSummaryAPI() {
        return accountCreditPlusSummaryAPI;
    }

    // Method to get the base URL for API requests
    public static String getBaseUrl(PreferencesHandler preferencesHandler, boolean isSSLCallRequired) throws Exception {
        String serverIPandPort;
        try {
            // Retrieve server IP from preferences
            serverIPandPort = preferencesHandler.getSharedPreferenceValue(191);
            String port = preferencesHandler.getSharedPreferenceValue(33);
            if (port != null && port.compareTo("") != 0) {
                serverIPandPort += ":" + port;
            }
        } catch (Exception e) {
            throw e;
        }

        // Construct the base URL (including port number)
        return isSSLCallRequired ? "https://" + serverIPandPort + "/api/" : "http://" +  serverIPandPort + "/api/";
    }
}
