package com.talrero.parafaithhlibrary.executioncontext;

import android.app.Activity;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the execution context over HTTPS and keeps the returned token for later
 * calls. getExcecutionContext sends a GET with the stored token. On 200 it replaces preference 184
 * with the reply's Authorization header. Otherwise handleServerErrorResponse reads the error body
 * and throws with the server's "data" text. Every failure reaches the caller as a plain Exception
 * carrying only a message.
 */
public class ExecutionContext {
    private PreferencesHandler preferencesHandler;
    private Activity context;
    private ExecutionContextParams executionContextParams;
    /**
     * Ends with "?" so the generated query string can be appended directly.
     */
    private String executionContextAPI = "TalreroEnvironment/ExecutionContext?";

    public ExecutionContext(PreferencesHandler preferencesHandler, Activity context, ExecutionContextParams executionContextParams) {
        this.preferencesHandler = preferencesHandler;
        this.context = context;
        this.executionContextParams = executionContextParams;
    }

    public void getExcecutionContext() throws Exception {
        HttpsURLConnection urlConnection = null;
        try {
            String queryString = executionContextParams.generateQueryStringForExecutionContext();
            String fetchProductsCompleteAPIUrl = AuthenticateUserParams.getBaseUrl(preferencesHandler, true) + executionContextAPI + queryString;
            // The network check runs before any connection is opened, so with no network the
            // caller gets the localized unavailable message.
            if (!Utilities.isNetworkAvailable(context)) {
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            }
            URL uri = new URL(fetchProductsCompleteAPIUrl);
            urlConnection = (HttpsURLConnection) uri.openConnection();
            // The token is read from and written back to the same preference slot, so each request
            // sends the token received by the previous successful one.
            String authoziationToken = preferencesHandler.getSharedPreferenceValue(184);
            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, authoziationToken);
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                String jwtToken = urlConnection.getHeaderField("Authorization");
                preferencesHandler.saveSharedPrefProperty(184, jwtToken);
            } else {
                InputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(errorStream);
            }
        } catch (Exception e) {
            // Rewrapping keeps only the message. The finally block still disconnects whether the
            // request succeeded or failed.
            throw new Exception(e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, String authorization) throws Exception {
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
        urlConnection.connect();
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * This method always ends by throwing. Its own Exception carrying the "data" text passes
     * through unchanged, because the catch handles only IOException and JSONException.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[1024];
            // The cap counts characters, 1,048,576 in all, read in chunks of 1024.
            int bufferSize = 1024 * 1024; // 1 MB limit on the response read

            int readLength;
            while ((readLength = reader.read(buffer)) != -1 && builder.length() < bufferSize) {
                // For example, with 1,048,000 characters held and a full 1024-character read, the
                // total would be 1,049,024, so only 576 more are appended and reading stops.
                if (builder.length() + readLength > bufferSize) {
                    // Only append the text up to the remaining capacity
                    builder.append(buffer, 0, bufferSize - builder.length());
                    break;
                } else {
                    builder.append(buffer, 0, readLength);
                }

                String response = builder.toString();
                // Stops early only once the text read so far is a complete JSON object.
                if (response.contains("\"data\"")) {
                    try {
                        new JSONObject(response);
                        break; // stop reading once the "data" field and the whole object have arrived
                    } catch (JSONException ignored) {
                        // object not complete yet, keep reading
                    }
                }
            }

            String response = builder.toString();
            JSONObject jsonObject = new JSONObject(response);
            // A valid JSON body without a "data" field gives an exception with an empty message.
            String errorMessage = jsonObject.has("data") ? String.valueOf(jsonObject.get("data")) : "";

            throw new Exception(errorMessage);

        } catch (IOException | JSONException e) {
            // Any read failure, or a body that is not one JSON object, replaces the server text
            // with this fixed message.
            throw new Exception("Failed to parse server response");
        }

    }
}
