package com.talrero.parafaithhlibrary.waiver;

import android.app.Activity;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

/**
 * Supplies the account summary path and the base URL it is appended to.
 */
public class AccountSummaryParams {

    // API endpoint for retrieving account summary
    private String accountSummaryAPI = "Customer/Account/AccountSummaryView?isActive=Y";

    // Method to get the API endpoint
    public String getAccountSummaryAPI() {
        return accountSummaryAPI;
    }

    // Method to get the base URL for API requests
    public static String getBaseUrl(PreferencesHandler preferencesHandler, boolean isSSLCallRequired, Activity activity) throws Exception {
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
