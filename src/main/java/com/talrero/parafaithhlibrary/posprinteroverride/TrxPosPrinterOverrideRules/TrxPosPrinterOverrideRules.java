/*
 * Posts a JSON array of printer override rules over HTTPS and reduces the outcome to a string
 * instead of throwing: "OK", "Error", the network-unavailable message, or a caption followed by an
 * exception message. The public method delegates with retry enabled. On a 401 with stored system
 * credentials it generates a token and calls itself once with retry disabled, returning that
 * call's result. As in the lookup class, the token lives in shared preference 184 and is generated
 * first when empty. Any status besides 200 and 401 goes through handleServerErrorResponse, which
 * always throws, so the caption path reports it.
 */
package com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules;

import android.app.Activity;
import android.os.Build;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKey;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKeyParams;
import com.talrero.parafaithhlibrary.waiver.FetchSecondsSinceEpoch;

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

public class TrxPosPrinterOverrideRules {

    /**
     * Sent as its JSON text, String.valueOf(jsonArray), in the request body.
     */
    JSONArray jsonArray;
    Activity activity;
    PreferencesHandler prefHandler;
    /**
     * No query string is added; the rules travel only in the body.
     */
    private static final String apiCall = "Transaction/TrxPOSPrinterOverrideRules";

    public TrxPosPrinterOverrideRules(JSONArray jsonArray, Activity activity, PreferencesHandler prefHandler) {
        this.jsonArray = jsonArray;
        this.activity = activity;
        this.prefHandler = prefHandler;
    }

    /**
     * Posts the TrxPosPrinterOverrideRules to the server and returns the result
     */
    public String updatePrinterOverrideRules() throws Exception {
        return updatePrinterOverrideRules(true);
    }

    /**
     * Posts the rules; a 401 leads to a fresh token and a second post only when retryOnUnauthorized is true
     */
    private String updatePrinterOverrideRules(boolean retryOnUnauthorized) throws Exception {

        // Kept only when a 200 response carries "data" equal to the empty string.
        String overAllResponse = "OK";

        HttpsURLConnection urlConnection = null;
        try {

            String trxPosPrintOverrideRulesCompleteUrl = AuthenticateUserParams.getBaseUrl(prefHandler,true) + apiCall;

            // When offline no connection is opened, so finally has nothing to disconnect.
            if (Utilities.isNetworkAvailable(activity)) {
                URL url = new URL(trxPosPrintOverrideRulesCompleteUrl);
                urlConnection = (HttpsURLConnection) url.openConnection();
                if(prefHandler.getSharedPreferenceValue(184).isEmpty()){
                    generateToken();
                }
                String authoziationToken = prefHandler.getSharedPreferenceValue(184);
                int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, jsonArray,authoziationToken);

                if (statusCode == 200) {
                    String responseFromServer = getResponseFromInputStream(urlConnection);

                    // For example, {"data":""} leaves "OK", {"data":"Rule rejected"} gives
                    // "Error", and a body without "data" also gives "Error".
                    JSONObject overrideRuleJsonObject = new JSONObject(responseFromServer);
                    if (overrideRuleJsonObject.has("data")) {
                        if(!overrideRuleJsonObject.getString("data").equals("")) {
                            overAllResponse  = "Error";

                        }
                    } else {
                        overAllResponse  = "Error";
                    }

                }else if(statusCode == 401){
                    if(!retryOnUnauthorized || EncryptedPreferencesHandler.getPreferences("SystemUserId",activity).isEmpty() || EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity).isEmpty()) {
                        // Returned as a result, not thrown, when retrying is off or a stored
                        // credential is empty.
                        overAllResponse = "Error";
                    }else {
                        // A "SystemAuthException" thrown here skips the retry and is caught below,
                        // so the result becomes the caption followed by that text.
                        generateToken();
                        // With stored system credentials, a 401 fetches a fresh token and posts
                        // again once. The retry's result replaces this one.
                        overAllResponse = updatePrinterOverrideRules(false);
                    }
                } else
                {
                    InputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                    // Always throws; the result becomes the caption plus the server's "data" text
                    // or "Failed to parse server response".
                    handleServerErrorResponse(errorStream);
                }

            } else {
                // Returned as is, without the caption used for exceptions.
                overAllResponse = activity.getResources().getString(R.string.networkUnavailableMsg);

            }
        } catch (Exception e) {
            // Any exception, from URL building to JSON parsing, becomes part of the returned text,
            // so callers must inspect the string rather than catch.
            overAllResponse = activity.getResources().getString(R.string.trxPosPrintOverrideRuleCaption) + e.getMessage();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }
        return overAllResponse;
    }
    /***
     * Sends the rules as the request body and returns the HTTP status code
     */
    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, JSONArray jsonArray, String authorization) throws Exception {

        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        urlConnection.setRequestMethod(AuthenticateUserParams.postMethodRequestProperty);
        // setDoOutput(true) is required before getOutputStream can be used to write the body.
        urlConnection.setDoOutput(true);
        urlConnection.connect();

        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
        out.write(String.valueOf(jsonArray));
        // Closing the writer flushes the body; it must happen before getResponseCode, which
        // completes the exchange.
        out.close();

        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * Reads the response body from the connection
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();

        String inputString;
        // readLine drops line terminators, so a multi-line body is joined into one line before
        // parsing.
        while ((inputString = bufferedReader.readLine()) != null) {
            stringBuilder.append(inputString);
        }
        return stringBuilder.toString();
    }

    /***
     * Handle server response header error
     * @param inputStream the inputstream of the http response
     * @throws Exception the exception
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            int i;
            StringBuilder responseBuilder = new StringBuilder();
            char[] buffer = new char[1024]; // Buffer for reading the response
            // Reads 1024 characters at a time, capped at 1048576 in total, and stops early once
            // the quoted text "data" has appeared and the text read so far is a complete JSON object.
            while ((i = bufferedReader.read(buffer)) != -1) {
                if (responseBuilder.length() >= 1048576) {
                    break;
                }
                if (responseBuilder.length() + i > 1048576) {
                    i = (1048576 - responseBuilder.length());
                    responseBuilder.append(buffer, 0, i);
                    break;
                } else {
                    responseBuilder.append(buffer, 0, i);
                }
                String partialResponse = responseBuilder.toString();
                // The whole text so far is parsed again after each chunk. For example, a first
                // chunk of {"data":"Bad rule"} already parses, so reading stops there.
                if (partialResponse.contains("\"data\"") && isCompleteJson(partialResponse)) {
                    // Break if the "data" field found and the object is complete
                    break;
                }
            }
            String jsonResponse = responseBuilder.toString();
            // A body cut off at the cap, or one never completed, usually fails here and ends in
            // the parse-failure message.
            JSONObject jsonObject = new JSONObject(jsonResponse);
            String messageBody = "";
            if (jsonObject.has("data")) {
                messageBody = String.valueOf(jsonObject.get("data"));
            }
            // Thrown even when "data" is absent, in which case the message is empty and the result
            // is the bare caption.
            throw new Exception(messageBody);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * True only when the text parses as a JSON object; for example {"data":"x" gives false and
     * {"data":"x"} gives true.
     */
    private static boolean isCompleteJson(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Same flow as in the lookup class: encrypted credentials, a PEM public key for preference 158
     * and Build.ID, a seconds-since-epoch value and preference 68 go to system-user
     * authentication. Only a 400 throws; other codes return and the caller sends whatever
     * preference 184 then holds.
     */
    private void generateToken() throws Exception {

        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);

        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(prefHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, prefHandler, activity);
        String publicKey = fetchPkey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(prefHandler, activity);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID, prefHandler.getSharedPreferenceValue(158), systemLoginId, systemPassword, prefHandler.getSharedPreferenceValue(68), publicKey,secondSinceEpoch, activity);
        AuthenticateSystemUser authenticateSystemUser = new AuthenticateSystemUser(activity , prefHandler, authSystemUserParams);
        int serverResponseCode = authenticateSystemUser.authenticatSystemeUser(false);
        if (serverResponseCode == 400) {
            throw new Exception("SystemAuthException");
        }
    }
}
