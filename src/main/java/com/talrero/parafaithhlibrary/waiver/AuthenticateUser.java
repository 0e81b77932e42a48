package com.talrero.parafaithhlibrary.waiver;

import android.app.Activity;
import android.os.Build;

import com.talrero.parafaithhlibrary.R;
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
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the login request built by AuthenticateUserParams over HTTPS. If no token is stored it
 * obtains one first, and it obtains a new one after a 401. Every failure reaches the caller as an
 * exception, and a successful call returns nothing.
 */
public class AuthenticateUser {

    Activity activity;
    PreferencesHandler preferencesHandler;
    private AuthenticateUserParams authenticateUserParams;
    private boolean isSSLCallRequired = true;
    private boolean isRetryInProgress = false;

    public AuthenticateUser(Activity _context, PreferencesHandler _preferencesHandler, AuthenticateUserParams _authenticateUserParam) {
        this.activity = _context;
        this.preferencesHandler = _preferencesHandler;
        this.authenticateUserParams = _authenticateUserParam;
    }


    /**
     * Authenticates a user with the system using JSON data.
     *
     * @throws Exception If an HTTPS error occurs during authentication
     */

    public void authenticateUser() throws Exception {
        HttpsURLConnection urlConnection = null;

        // Any failure inside is rethrown by the catch below as a plain Exception carrying only the
        // message. This includes the offline message and the server's "data" text. The original
        // exception type and cause are dropped.
        try {
            // Get the complete URL for user authentication
            String authenticateUserCompleteUrl = AuthenticateUserParams.getBaseUrl(preferencesHandler, isSSLCallRequired) + authenticateUserParams.getAuthenticateUsersAPI();

            // Check if network is available

            if (Utilities.isNetworkAvailable(activity)) {
                URL url = new URL(authenticateUserCompleteUrl);
                urlConnection = (HttpsURLConnection) url.openConnection();

                if (preferencesHandler.getSharedPreferenceValue(184).isEmpty()) {
                    // If authorization token is empty, generate a new token
                    generateToken();
                }

                // Key 184 is read again here rather than taken from generateToken, so a new token
                // reaches the request only through preferences. The body is built afresh on every
                // attempt, so each request carries a new AES key and new ciphertexts.
                String authorizationToken = preferencesHandler.getSharedPreferenceValue(184);

                // Open HTTPS connection and get the status code
                int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, authenticateUserParams.prepareJSONObject(), authorizationToken);

                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    // If status code is HTTP_OK, get the response from the input stream
                    String response = getResponseFromInputStream(urlConnection);
                    JSONObject authUserJSONObject = new JSONObject(response);

                    // A missing or null "data" field is still treated as success.
                    if (authUserJSONObject.has("data") && !authUserJSONObject.isNull("data")) {
                        authUserJSONObject.getJSONObject("data");
                    }
                } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    // If status code is HTTP_UNAUTHORIZED
                    String systemUserId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
                    String systemUserPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);

                    // If either credential is empty, or the single retry also gets a 401, the
                    // server's error response is raised as an exception.
                    if (!systemUserId.isEmpty() && !systemUserPassword.isEmpty() && !isRetryInProgress) {
                        // If system user ID and password are not empty, generate a new token and retry authentication
                        isRetryInProgress = true;
                        try {
                            generateToken();
                            // The retry repeats the whole method with a new connection. This
                            // connection is still disconnected by the finally block when the outer
                            // call unwinds.
                            authenticateUser();
                        } finally {
                            isRetryInProgress = false;
                        }
                    } else {
                        handleServerErrorResponse(new BufferedInputStream(urlConnection.getErrorStream()));
                    }
                } else {
                    // If there's a server error, handle the error response
                    InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                    // This branch covers every status other than 200 and 401.
                    // handleServerErrorResponse always throws, so nothing after it runs.
                    handleServerErrorResponse(in);
                }
            } else {
                // If network is unavailable, throw an Exception
                throw new Exception(activity.getResources().getString(R.string.networkUnavailableMsg));
            }
        } catch (Exception exception) {
            // Handle exceptions
            throw new Exception(exception.getMessage());
        } finally {
            // Runs on success and on every throw, including the rethrow from the catch.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * Opens an HTTPS connection to the specified URL, sets request properties, and sends a JSON object in the request body.
     *
     * @param urlConnection The HttpsURLConnection object representing the URL to connect to.
     * @param jsonObject    The JSON object to be sent in the request body.
     * @param token         The authorization token to include in the request headers.
     * @return The HTTP status code returned by the server.
     * @throws Exception If an HTTPS error occurs during connection.
     */

    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, JSONObject jsonObject, String token) throws Exception {
        // Set request properties for content type and authorization
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        // Headers and method must be set before connect(). After that, HttpURLConnection rejects
        // them with IllegalStateException.
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, token);
        // Set the request method to POST
        urlConnection.setRequestMethod(AuthenticateUserParams.postMethodRequestProperty);
        urlConnection.setDoOutput(true);
        // Establish HTTPS connection
        urlConnection.connect();

        // Write JSON data to the output stream
        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
        // The writer uses the platform default charset, which is UTF-8 on Android.
        out.write(String.valueOf(jsonObject));
        // Closing sends the complete body before getResponseCode waits for the reply.
        out.close();

        // Get and return the HTTP response code
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }


    /**
     * Handles server error responses from an HTTPS connection.
     *
     * @param inputStream The InputStream containing the error response from the server.
     * @throws Exception If an error occurs during response processing.
     */

    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        // Always throws. It throws with the "data" value when the body parses, and otherwise with
        // the generic message at the end. The exception thrown inside the try is neither an
        // IOException nor a JSONException, so it passes through both catches.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {

            // Max response size: 1MB (1048576 bytes)
            final int maxResponseSize = 1048576;
            // The cap counts chars, not bytes. Example: once 1,048,000 chars are held, a full
            // 1024-char read would overshoot, so only 576 chars are appended.
            final int bufferSize = 1024;

            StringBuilder responseBuilder = new StringBuilder();
            char[] buffer = new char[bufferSize];
            int length;

            // Read the server response into the responseBuilder
            while ((length = bufferedReader.read(buffer)) != -1 && responseBuilder.length() < maxResponseSize) {
                if (responseBuilder.length() + length > maxResponseSize) {
                    // Avoid reading more than the maximum response size
                    int remainingSpace = maxResponseSize - responseBuilder.length();
                    responseBuilder.append(buffer, 0, remainingSpace);
                    break;
                } else {
                    responseBuilder.append(buffer, 0, length);
                }
            }

            String jsonString = responseBuilder.toString();
            JSONObject jsonObject = new JSONObject(jsonString);
            // If there is no "data" key, the exception message is empty.
            String dataValue = "";

            if (jsonObject.has("data")) {
                // String.valueOf keeps objects and arrays as JSON text and turns JSON null into
                // "null".
                dataValue = String.valueOf(jsonObject.get("data"));
            }
            throw new Exception(dataValue);

        } catch (IOException e) {
            // Handle IOException: server error response reading failed
        } catch (JSONException e) {
            // Handle JSONException: failed to parse server response
        }

        throw new Exception("Failed to parse server response");
    }

    /**
     * Reads and returns the response from an input stream associated with an HTTPS connection.
     *
     * @param urlConnection The HttpsURLConnection object representing the established connection.
     * @return The response from the input stream as a String.
     */

    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        // Initialize a stringBuilder to store the response
        StringBuilder stringBuilder = new StringBuilder();
        // Initialize InputStream and BufferedReader to read the response

        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // String to store each line read from the input stream
        String line;

        // Read the response from the input stream line by line
        while ((line = bufferedReader.readLine()) != null) {
            // readLine drops line breaks. This is harmless for JSON as long as no break falls
            // inside a string value.
            stringBuilder.append(line);
        }

        // Return the complete response as a String
        return stringBuilder.toString();

    }

    /**
     * Generates an authentication token by performing the following steps:
     * 1. Retrieves system user credentials from encrypted preferences.
     * 2. Fetches the public key using the FetchPublicKey class.
     * 3. Fetches seconds since the epoch using the FetchSecondsSinceEpoch class.
     * 4. Creates AuthenticateSystemUserParams with system and public key information.
     * 5. Calls the AuthenticateSystemUser class to authenticate the system user.
     *
     * @throws Exception If an error occurs during the token generation process.
     */

    private void generateToken() throws Exception {
        // Only a 400 from AuthenticateSystemUser raises SystemAuthException. Any other status
        // returns normally, and the caller goes on with whatever key 184 then holds.
        String systemUserId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
        String systemUserPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);

        // The same Build.ID and key 158 values are passed here and again to
        // AuthenticateSystemUserParams below.
        FetchPublicKeyParams fetchPublicKeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158),
                Build.ID, "PEM");
        FetchPublicKey fetchPublicKey = new FetchPublicKey(fetchPublicKeyParams, preferencesHandler, activity);
        String publicKey = fetchPublicKey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSecondsSinceEpoch = new FetchSecondsSinceEpoch(preferencesHandler, activity);
        String secondSinceEpoch = fetchSecondsSinceEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(
                Build.ID,
                preferencesHandler.getSharedPreferenceValue(158),
                systemUserId,
                systemUserPassword,
                preferencesHandler.getSharedPreferenceValue(68),
                publicKey,
                secondSinceEpoch,
                activity);

        AuthenticateSystemUser authSystemUser = new AuthenticateSystemUser(activity, preferencesHandler, authSystemUserParams);
        int httpsStatusCode = authSystemUser.authenticatSystemeUser(false);
        if (httpsStatusCode == 400) {
            throw new Exception("SystemAuthException");
        }

    }
}
