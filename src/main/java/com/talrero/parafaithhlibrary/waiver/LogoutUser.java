/*
 * Logs the current user out by sending the stored authorization token to the logout endpoint over
 * HTTPS. logoutUser reads the token from preferences and obtains one through generateToken when it
 * is empty. generateToken chains FetchPublicKey, FetchSecondsSinceEpoch and
 * AuthenticateSystemUser, using credentials from EncryptedPreferencesHandler. A 401 reply triggers
 * one fresh authentication and a recursive retry, guarded by isRetryingAfterUnauthorized; other
 * non-200 replies become exceptions through handleServerErrorResponse. When no network is
 * available, the method returns without doing anything.
 */
package com.talrero.parafaithhlibrary.waiver;

import android.app.Activity;
import android.os.Build;

import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutUser {

    Activity activity;
    private PreferencesHandler preferencesHandler;
    private LogoutUserParams logoutUserParams;
    private boolean isSSLCallRequired = true;
    /**
     * Set only while the single retry after a 401 runs, so the nested logoutUser call cannot retry
     * again. It is reset in a finally, so a later call may retry once more.
     */
    private boolean isRetryingAfterUnauthorized = false;

    public LogoutUser(Activity activity){
        this.activity = activity;
        logoutUserParams = new LogoutUserParams();
        preferencesHandler = new PreferencesHandler(activity);
    }

    /**
     * Returns normally on 200, on a 401 that is not retried, and when offline. Any exception is
     * rethrown as a plain Exception carrying only the original message.
     */
    public void logoutUser() throws Exception {
        HttpsURLConnection httpsURLConnection = null;
        try {
            String logoutUserAPIURL = LogoutUserParams.getBaseUrl(preferencesHandler, isSSLCallRequired)
                    + logoutUserParams.getLogoutAPI();

            boolean networkAvailable = Utilities.isNetworkAvailable(activity);

            if(networkAvailable) {
                URL url = new URL(logoutUserAPIURL);
                // When this is empty, a token is generated first and the value is read again.
                String readToken = preferencesHandler.getSharedPreferenceValue(184);

                if(readToken.isEmpty())
                {
                    generateToken();
                }

                // Re-read unconditionally, so any value stored while generateToken ran is the one
                // sent.
                readToken = preferencesHandler.getSharedPreferenceValue(184);

                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // The token goes into the authorization header set in
                // openHTTPSConnectionAndGetStatusCode.
                int statuscode = openHTTPSConnectionAndGetStatusCode(httpsURLConnection, readToken);

                if(statuscode == 200) {
                    // Success is only printed to standard output; nothing is returned.
                    System.out.println("Logout successful. Status code 200");
                }
                else if(statuscode == 401)
                {
                    // A 401 is retried once, only when both stored system credentials are non-empty.
                    // Otherwise the method ends here without an exception.
                    if(!isRetryingAfterUnauthorized && !EncryptedPreferencesHandler.getPreferences("SystemUserId", activity).isEmpty() && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity).isEmpty())
                    {
                        // Example: the first call gets a 401 with both credentials present, so it
                        // sets the flag, re-authenticates and calls logoutUser again. If that
                        // nested call also gets a 401, the flag blocks a third attempt and the
                        // call returns quietly.
                        isRetryingAfterUnauthorized = true;
                        try {
                            // Function to hit system authentication again
                            generateToken();
                            // The nested call opens its own connection; the outer connection is
                            // still disconnected by the outer finally.
                            logoutUser();
                        } finally {
                            isRetryingAfterUnauthorized = false;
                        }
                    }
                }
                else {

                    InputStream errorStream = new BufferedInputStream(httpsURLConnection.getErrorStream());

                    // Always throws, so any status other than 200 or 401 ends in an exception
                    // carrying the server's "data" message.
                    this.handleServerErrorResponse(errorStream);
                }

            }

        } catch (Exception e) {
            // Drops the original exception type and stack trace, keeping only the message.
            throw new Exception(e.getMessage());
        } finally {

            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * Sets the JSON content type, the token header and the POST method from LogoutUserParams
     * before connecting. The status code is returned for any status, including 4xx and 5xx.
     */
    private int openHTTPSConnectionAndGetStatusCode(
            HttpsURLConnection mHttpsURLConnection, String readToken) throws Exception {

        mHttpsURLConnection.setRequestProperty(LogoutUserParams.contentType,
                LogoutUserParams.applicationJSON);
        mHttpsURLConnection.setRequestProperty(LogoutUserParams.authorizationKey, readToken);
        mHttpsURLConnection
                .setRequestMethod(LogoutUserParams.postMethodRequestProperty);
        mHttpsURLConnection.connect();
        int mStatusCode = mHttpsURLConnection.getResponseCode();
        return mStatusCode;
    }

    /**
     * Unlike the fetch classes, this reads until end of stream or the 1,048,576-char limit, with
     * no early stop. The resulting Exception(data) passes through the catch, which converts only
     * IOException and JSONException into "Failed to parse server response".
     */
    private void handleServerErrorResponse(InputStream errorStream) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream))) {
            StringBuilder errorResponse = new StringBuilder();
            char[] buffer = new char[1024]; // Buffer for reading data
            int maxSize = 1024 * 1024; // Maximum size (1 MB) to avoid unbounded memory usage

            int bytesRead;
            while ((bytesRead = reader.read(buffer)) != -1 && errorResponse.length() < maxSize) {
                // Append only the bytes read (avoid adding the entire buffer content)
                if (errorResponse.length() + bytesRead > maxSize) {
                    // For example, with 1,048,000 chars held and a 1024-char read, only 576 fit
                    // and reading stops.
                    errorResponse.append(buffer, 0, maxSize - errorResponse.length());  // Append only what fits
                    break;
                }
                errorResponse.append(buffer, 0, bytesRead);  // Append the actual data read
            }

            // Process the collected errorResponse as it may have been truncated
            String completeResponse = errorResponse.toString();
            JSONObject errorJsonObject = new JSONObject(completeResponse);
            String data = errorJsonObject.has("data") ? String.valueOf(errorJsonObject.get("data")) : "";

            throw new Exception(data);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * The public key and the seconds value are fetched in that order, so FetchPublicKey's socket
     * factory is installed before the second request. Both results, the stored credentials and the
     * preference values read with 158 and 68 feed AuthenticateSystemUserParams. Errors from either
     * fetch propagate with their caption-prefixed messages.
     */
    private void generateToken() throws Exception{
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);

        // Fetch Public Key & Seconds since Epoch
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, activity);
        String publicKey = fetchPkey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, activity);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID, preferencesHandler.getSharedPreferenceValue(158), systemLoginId, systemPassword, preferencesHandler.getSharedPreferenceValue(68), publicKey, secondSinceEpoch, activity);
        AuthenticateSystemUser authSystemUser = new AuthenticateSystemUser(activity, preferencesHandler, authSystemUserParams);
        int statusCode = authSystemUser.authenticatSystemeUser(false);

        // Only status 400 raises "SystemAuthException"; every other status returns normally.
        if(statusCode == 400)
        {
            throw new Exception("SystemAuthException");
        }
    }

}
