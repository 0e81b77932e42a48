package com.talrero.parafaithhlibrary.waiver;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

public class BusinessDateTimeParams {
    /**
     * Appended to getBaseUrl's result. This is the route path sent to the server, so the spelling
     * must stay exactly as written.
     */
    private String businessDateTimeAPI = "Organization/BuisnessDateTime";

    public String getbusinessDateTimeAPI() {
        return businessDateTimeAPI;
    }

    /**
     * Constructs the base URL for communication with the server based on preferences and SSL settings.
     *
     * @param preferencesHandler   The PreferencesHandler used to retrieve server address and port settings.
     * @param isSSLCallRequired    A boolean indicating whether SSL (Secure Sockets Layer) is required.
     * @return The constructed base URL as a string.
     * @throws Exception If there is an issue retrieving or combining the server address and port settings.
     */

    public static String getBaseUrl(PreferencesHandler preferencesHandler, boolean isSSLCallRequired) throws Exception {
        String baseUrl = "";

        try {
            // Retrieve server address and port from preferences
            String address = preferencesHandler.getSharedPreferenceValue(191);
            String port = preferencesHandler.getSharedPreferenceValue(33);

            // Combine server address and port if available
            if (port != null && !port.isEmpty()) {
                address = address + ":" + port;
            }

            // Construct the base URL based on SSL requirement
            baseUrl = isSSLCallRequired ? "https://" + address + "/api/" : "http://" + address + "/api/";

        } catch (Exception e) {
            throw e;
        }

        return baseUrl;
    }


}
