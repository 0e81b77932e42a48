/*
 * Holds the header names, method name and relative logout path for a logout request, and builds
 * the API base URL from two stored preference values.
 */
package com.talrero.parafaithhlibrary.waiver;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

public class LogoutUserParams {
    public static String contentType = "Content-Type";
    public static String applicationJSON = "application/json";
    public static String postMethodRequestProperty = "POST";
    public static String authorizationKey = "Authorization";
    /**
     * Relative path meant to follow the getBaseUrl result, which already ends in "/api/".
     */
    private String logoutAPI = "Logout/AuthenticateUsers";

    public LogoutUserParams(){

    }
    public String getLogoutAPI() {
        return logoutAPI;
    }
    public static String getBaseUrl(PreferencesHandler preferencesHandler, boolean isSSLCallRequired) throws Exception {
        String baseUrl = "";
        try {
            baseUrl = preferencesHandler.getSharedPreferenceValue(191);
            String portNumber = preferencesHandler.getSharedPreferenceValue(33);
            if (portNumber != null && portNumber.compareTo("") != 0) {
                baseUrl = baseUrl + ":" + portNumber;
            }
        } catch (Exception e) {
            throw e;
        }

        if(isSSLCallRequired){
            baseUrl = "https://" + baseUrl + "/api/";
        }else {
            baseUrl = "http://" + baseUrl + "/api/";
        }
        return baseUrl;
    }
}
