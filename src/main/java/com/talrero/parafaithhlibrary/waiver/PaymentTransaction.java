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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one payment transaction record to the server, getting or refreshing the authorization
 * token when needed.
 */
public class PaymentTransaction {

    /**
     * Never changed here. It must stay true because the connection is cast to HttpsURLConnection,
     * which only an https URL yields.
     */
    private boolean isSSLCallRequired = true;
    Activity activity;
    private PaymentTransactionParams paymentTransactionParams;
    private boolean isRetryingAfterUnauthorized = false;
    PreferencesHandler preferencesHandler;
    /**
     * Constructor for payment transaction
     *
     * @param paymentTransactionParams Parameters for the payment transaction
     */
    public PaymentTransaction( Activity activity, PreferencesHandler preferencesHandler,
            PaymentTransactionParams paymentTransactionParams) {
        this.activity = activity;
        this.preferencesHandler =preferencesHandler;
        this.paymentTransactionParams = paymentTransactionParams;
    }
    /**
     * Returns normally on 200. Any failure is rethrown as a plain Exception prefixed "Payment
     * Transaction: ", so callers get only the message, not the original exception type.
     */
    public void fetchPaymentTransaction() throws Exception {
        HttpsURLConnection urlConnection = null;
        try {
            String urlString = PaymentTransactionParams.getBaseUrl(preferencesHandler, isSSLCallRequired) +
                    paymentTransactionParams.getpaymentTransactionAPI();
            // Checked before the connection is opened or a token is fetched, so an offline call
            // makes no network attempt.
            if (!Utilities.isNetworkAvailable(activity)) {
                throw new Exception(activity.getResources().getString(R.string.networkUnavailableMsg));
            }
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // An empty stored token triggers authentication first. The value is read again below
            // instead of reusing this read.
            if (preferencesHandler.getSharedPreferenceValue(184).isEmpty()) {
                generateToken();
            }
            String authorisationToken = preferencesHandler.getSharedPreferenceValue(184);
            int responseCode = openHTTPSConnectionAndGetStatusCode(urlConnection, paymentTransactionParams.prepareJSONArrayObject(),authorisationToken);

            if (responseCode == 200) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject responseObject = new JSONObject(response);
                if (responseObject.has("data")) {
                    JSONArray jsonArray = responseObject.getJSONArray("data");
                    int i = jsonArray.length();
                }
            } else if (responseCode == 401) {
                // Retries once, only when both stored credentials are non-empty. Otherwise a 401 returns
                // without throwing. A failure inside the retry is prefixed twice, e.g. "Payment
                // Transaction: Payment Transaction: ...".
                if(!isRetryingAfterUnauthorized &&
                        !EncryptedPreferencesHandler.getPreferences("SystemUserId", activity).isEmpty() &&
                        !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity).isEmpty()) {
                    isRetryingAfterUnauthorized = true;
                    try {
                        generateToken();
                        fetchPaymentTransaction();
                    } finally {
                        isRetryingAfterUnauthorized = false;
                    }
                }
            } else {
                // Any code other than 200 or 401 ends in an exception carrying the server's "data"
                // value.
                InputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(errorStream);
            }
        } catch (Exception e) {
            throw new Exception("Payment Transaction: " + e.getMessage());
        } finally {
            // Each call level closes only the connection it opened, including during a 401 retry.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sends the request body over the HTTPS connection and retrieves the response status code.
     *
     * @param urlConnection Active connection object.
     * @return HTTP response code from the server.
     * @throws Exception If network error occurs or params are invalid.
     */
    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, JSONArray jsonObject, String authorization) throws Exception {
        // Set request headers and method
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        // Headers and method have to be set before connect(), because HttpURLConnection rejects
        // changes to them once connected.
        urlConnection.setRequestMethod(AuthenticateUserParams.postMethodRequestProperty);
        urlConnection.setDoOutput(true);

        // Connect
        urlConnection.connect();
        // Write request body
        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
        // The body is the text of a JSON array holding a single record object.
        out.write(String.valueOf(jsonObject));
        out.flush();
        out.close();
        // Read after the writer is closed, so the full body has been sent first.
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * Reads an error response stream (limited to 1MB) and parses a message
     * from a server response. Throws an exception with that message.
     *
     * @param inputStream Error stream from the connection.
     * @throws Exception Always throws an exception with the parsed message or a parse failure message.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        // The limit counts characters, not bytes. The exception thrown with the "data" value is
        // neither IOException nor JSONException, so it passes both catch blocks unchanged. A body
        // without a "data" key gives an empty message.
        try (BufferedReader br = new BufferedReader(new java.io.InputStreamReader(inputStream))) {
            StringBuilder responseText = new StringBuilder();
            char[] buffer = new char[1024];
            int bytesRead;
            int totalBytesRead = 0;

            // Read response in chunks up to 1MB limit
            while ((bytesRead = br.read(buffer)) != -1 && totalBytesRead < 1048576) {
                if (totalBytesRead + bytesRead > 1048576) {
                    // Example: with 1,048,000 characters already read and a 1024-character chunk,
                    // only 576 are appended, reaching exactly 1048576.
                    int bytesToRead = 1048576 - totalBytesRead;
                    responseText.append(buffer, 0, bytesToRead);
                    totalBytesRead += bytesToRead;
                    break;
                } else {
                    responseText.append(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                }
                // The whole buffer is searched after each chunk, so the quoted "data" key is found
                // even when it spans two chunks.
                if (responseText.toString().contains("\"data\"") && isCompleteJson(responseText.toString())) {
                    break; // Stop early if error message is found
                }
            }

            String response = responseText.toString();
            JSONObject jsonResponse = new JSONObject(response);
            String errorMessage = jsonResponse.has("data") ? String.valueOf(jsonResponse.get("data")) : "";
            throw new Exception(errorMessage);

        } catch (IOException e) {
            // Read failures and parse failures both end in this one message.
            throw new Exception("Failed to parse server response");
        } catch (JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Reads the input stream of a UrlConnection response and returns it as a string.
     *
     * @param urlConnection Connection from which to get the response stream.
     * @return Full response body as a string.
     * @throws IOException If the stream cannot be read.
     */
    private boolean isCompleteJson(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder response = new StringBuilder();
        String line;
        // readLine drops line breaks, so the lines are joined with nothing between them.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        return response.toString();
    }

    /**
     * Authenticates using the stored system user credentials, the fetched public key and the
     * server's seconds-since-epoch value. Only a 400 result is turned into an exception here.
     */
    private void generateToken() throws Exception {
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId",activity);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword",activity);
        FetchPublicKeyParams fetchPublicKeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158),Build.ID,"PEM");
        FetchPublicKey fetchPublicKey = new FetchPublicKey(fetchPublicKeyParams,preferencesHandler,activity);
        String publicKey = fetchPublicKey.fetchPublickKey();
        FetchSecondsSinceEpoch fetchSecondsSinceEpoch = new FetchSecondsSinceEpoch(preferencesHandler,activity);
        String secondSinceEpoch = fetchSecondsSinceEpoch.fetchSecondsSinceEpoch();
        AuthenticateSystemUserParams authenticateSystemUserParams = new AuthenticateSystemUserParams(Build.ID,preferencesHandler.getSharedPreferenceValue(158),
                systemLoginId, systemPassword, preferencesHandler.getSharedPreferenceValue(68),
                publicKey,secondSinceEpoch,activity);
        AuthenticateSystemUser authenticateSystemUser = new AuthenticateSystemUser(activity,preferencesHandler,authenticateSystemUserParams);
        int responseCode = authenticateSystemUser.authenticatSystemeUser(false);
        if(responseCode == 400){
            throw new Exception("SystemAuthException");
        }
    }

}
