/*
 * Fetches lookup entries from the server with an HTTPS GET and flattens each entry's
 * LookupValuesDTOList into PosPrinterLookupDTO objects kept in an instance list, which
 * getLookupValueId then searches for "ReceiptPrinter". getPosPrinterLookup builds the URL and
 * makes sure shared preference 184 holds a token, calling generateToken first when it is empty. It
 * then sends the request and branches on the status code. A 401 with stored system credentials
 * triggers one token refresh and a recursive retry guarded by tokenRetried. getLookupValueId only
 * finds something after a successful fetch has filled the list.
 */
package com.talrero.parafaithhlibrary.posPrinterLookup;

import android.app.Activity;
import android.os.Build;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKey;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKeyParams;
import com.talrero.parafaithhlibrary.waiver.FetchSecondsSinceEpoch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPrinterLookup {
    private PreferencesHandler preferencesHandler;
    private Activity context;
    private PosPrinterLookupParams posPrinterLookupParams;
    /**
     * Filled by parsePOsPrinterLookupJSONObject and read by getLookupValueId. Nothing here clears
     * it, so each successful fetch appends its entries after earlier ones.
     */
    ArrayList<PosPrinterLookupDTO> PosPrinterLookupDTOList;
    /**
     * Ends with "?" so the query string from the params can be appended directly.
     */
    private String posPrinterLookupAPI = "Configuration/Lookups?";
    /**
     * True only while the single retry after a 401 runs, so a second 401 inside that retry throws
     * "Unauthorized" instead of recursing again.
     */
    private boolean tokenRetried = false;

    /**
     * Creates a PosPrinterLookup
     * @param preferencesHandler preferencesHandler
     * @param context context
     * @param posPrinterLookupParams posPrinterLookupParams
     */
    public PosPrinterLookup(PreferencesHandler preferencesHandler, Activity context, PosPrinterLookupParams posPrinterLookupParams) {
        this.preferencesHandler = preferencesHandler;
        this.context = context;
        this.posPrinterLookupParams = posPrinterLookupParams;
        // Starts empty, so getLookupValueId returns -1 until a fetch has added entries.
        this.PosPrinterLookupDTOList = new ArrayList<>();

    }

    /***
     * Fetches the printer lookup values from the server
     */
    public void getPosPrinterLookup() throws Exception {
        HttpsURLConnection urlConnection = null;
        try {
            String queryString = posPrinterLookupParams.generateQueryStringForPrinterLookup();
            String fetchPrinterLookupCompleteUrl = AuthenticateUserParams.getBaseUrl(preferencesHandler,true) + this.posPrinterLookupAPI + queryString;
            URL url = new URL(fetchPrinterLookupCompleteUrl);
            // Opening the connection sends nothing yet; headers, method and the actual request
            // follow in openHTTPSConnectionAndGetStatusCode.
            urlConnection = (HttpsURLConnection) url.openConnection();

            if(preferencesHandler.getSharedPreferenceValue(184).isEmpty()){
                generateToken();
            }
            // Read again after any generation, so whatever value the authentication step left in
            // preference 184 is the one sent.
            String authorizationToken = preferencesHandler.getSharedPreferenceValue(184);

            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection,authorizationToken);
            // A 200 body must be a JSON object with a "data" array; without "data" the
            // network-unavailable text is thrown and then prefixed by the catch below.
            if(statusCode == 200) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject printerLookup = new JSONObject(response);
                if (!printerLookup.has("data")) {
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                }
                JSONArray jsonArray = printerLookup.getJSONArray("data");

                if (jsonArray.length() > 0) {
                    parsePOsPrinterLookupJSONObject(jsonArray);
                }else{
                    // Only reached for a 200 with an empty "data" array; when getErrorStream
                    // returns null nothing is thrown and the list stays as it was.
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream != null) {
                        handleServerErrorResponse(new BufferedInputStream(errorStream));
                    }
                }
            } else if(statusCode == 401){
                // Throws when this call is already the retry or when either stored system
                // credential is empty, since generateToken needs both.
                if(tokenRetried || EncryptedPreferencesHandler.getPreferences("SystemUserId", context).isEmpty() || EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context).isEmpty() ) {
                    throw new Exception("Unauthorized");
                }else{
                    // With stored system credentials, a 401 fetches a fresh token and repeats the
                    // whole lookup once. The retry opens its own connection, and this one is still
                    // disconnected in finally.
                    generateToken();
                    tokenRetried = true;
                    try {
                        getPosPrinterLookup();
                    } finally {
                        tokenRetried = false;
                    }
                }
            } else{
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            }

        } catch (Exception e) {
            // Every failure above, including the explicit throws, is rethrown as a plain Exception
            // with this prefix. A failure inside the retry passes through both catches and carries
            // the prefix twice.
            throw new Exception("Source TypeLook: "+ e.getMessage());
        } finally {
            // Runs on every path, including after the recursive retry has disconnected its own
            // connection.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Finds the lookup value id of the receipt printer
     * @return lookupValueId lookupValueId, or -1 if not found
     */
    public int getLookupValueId() throws Exception {

        int getLookupValueId= -1;
        for (int i= 0; i <PosPrinterLookupDTOList.size(); i++){
            final PosPrinterLookupDTO printerLookupDTO = PosPrinterLookupDTOList.get(i);
            // Exact, case-sensitive match on the whole value; the first matching entry wins even
            // if later fetches appended another one with the same value.
            if("ReceiptPrinter".compareTo(printerLookupDTO.getLookupValue()) == 0){
                getLookupValueId = printerLookupDTO.getLookupValueId();
                break;
            }
        }

        return getLookupValueId;
    }

    /***
     * Sends the request and returns the HTTP status code
     * @param urlConnection the url connection
     * @param authorization the authorization token
     * @return the status code
     * @throws Exception the exception
     */
    public int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, String authorization) throws Exception {
        // Headers and method must be set before connect(); getResponseCode then sends the request
        // if needed and waits for the status line.
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        // The stored token is sent as the header value unchanged, with no scheme word added here.
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
        urlConnection.connect();
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /***
     * Reads the response body from the connection
     * @param urlConnection the url connection
     * @return the response body
     * @throws IOException the exception
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String inputString;
        // readLine drops line terminators, so a multi-line body is joined into one line, which
        // JSON parsing tolerates.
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
        // Always ends by throwing: either the "data" value as the message (empty string when
        // absent) or "Failed to parse server response".
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            int i;
            StringBuilder responseBuilder = new StringBuilder();
            char[] buffer = new char[1024]; // Buffer for reading the response
            while ((i = bufferedReader.read(buffer)) != -1) {
                // Reading stops at the end of the stream or at 1048576 characters. For example, with 1048000 characters held and a
                // full 1024-character read, only the first 576 are appended.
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
            }
            String jsonResponse = responseBuilder.toString();
            // A body cut off at the character cap is usually not valid JSON and so ends in the
            // parse-failure message.
            JSONObject jsonObject = new JSONObject(jsonResponse);
            String messageBody = "";
            if (jsonObject.has("data")) {
                messageBody = String.valueOf(jsonObject.get("data"));
            }
            throw new Exception(messageBody);

        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Parses the printer lookup JSON array into DTOs
     * @param PrinterLookupArray PrinterLookup Array
     */

    private void parsePOsPrinterLookupJSONObject(JSONArray PrinterLookupArray) throws Exception {
            // Each element of "data" must contain LookupValuesDTOList, or getJSONArray throws and
            // the caller wraps the error. DTOs added before a failing element stay in the list.
            for (int i = 0; i < PrinterLookupArray.length(); i++) {
                final JSONObject PrinterLookupJSONObject = PrinterLookupArray.getJSONObject(i);
                final JSONArray lookupValuesDTOListJSONArray = PrinterLookupJSONObject.getJSONArray("LookupValuesDTOList");
                for (int printerJSONArrayIterator = 0; printerJSONArrayIterator < lookupValuesDTOListJSONArray.length(); printerJSONArrayIterator++) {
                    final JSONObject lookupValuesDTOObject = lookupValuesDTOListJSONArray.getJSONObject(printerJSONArrayIterator);
                    // The id is read as a string and parsed, so a numeric 5 and a string "5" both
                    // give 5. For example, {"LookupValueId":5,"LookupValue":"ReceiptPrinter"}
                    // yields a DTO for which getLookupValueId returns 5; a non-numeric id throws
                    // NumberFormatException.
                    final int lookupValueId = Integer.parseInt(lookupValuesDTOObject.getString("LookupValueId"));
                    final String lookupValue = lookupValuesDTOObject.getString("LookupValue");
                    final PosPrinterLookupDTO printerLookupDTO = new PosPrinterLookupDTO(lookupValueId, lookupValue);
                    PosPrinterLookupDTOList.add(printerLookupDTO);
                }
            }
    }
    /**
     * Authenticates as the system user with the encrypted stored credentials, a PEM public key
     * fetched for preference 158 and Build.ID, a seconds-since-epoch value and preference 68. Only
     * a 400 from authentication counts as failure; any other code returns normally and the caller
     * reads preference 184 as it then stands.
     */
    private void generateToken() throws Exception {

        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);

        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        String publicKey = fetchPkey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID, preferencesHandler.getSharedPreferenceValue(158), systemLoginId, systemPassword, preferencesHandler.getSharedPreferenceValue(68), publicKey,secondSinceEpoch, context);
        AuthenticateSystemUser authenticateSystemUser = new AuthenticateSystemUser(context , preferencesHandler, authSystemUserParams);
        int serverResponseCode = authenticateSystemUser.authenticatSystemeUser(false);
        if (serverResponseCode == 400) {
            throw new Exception("SystemAuthException");
        }
    }
}
