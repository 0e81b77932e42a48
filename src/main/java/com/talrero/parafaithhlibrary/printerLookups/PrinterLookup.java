/*
 * Fetches printer lookup values from the Configuration/Lookups endpoint over HTTPS and keeps them
 * as pairs of lookup value id and numeric description. getPrinterLookup builds the URL, makes sure
 * preference 184 holds an authorization value, sends a GET, and flattens the nested
 * LookupValuesDTOList arrays into printerLookupDTOList. getLookupValueId then maps an id to its
 * description. A 401 causes token regeneration and a single recursive retry, guarded by
 * unauthorizedRetry, and several failure paths report the network-unavailable message with a
 * 'Source TypeLook: ' prefix.
 */
package com.talrero.parafaithhlibrary.printerLookups;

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

public class PrinterLookup {
    private PrinterLookupParams printerLookupParams;
    private PreferencesHandler preferencesHandler;
    private Activity context;
    /**
     * Package-private; filled only by parsePrinterLookupJSONObject and never cleared, so repeated
     * fetches on one instance append the same values again.
     */
    ArrayList<PrinterLookupDTO> printerLookupDTOList;
    /**
     * False until a 401 retry is running; it is reset in finally so that a later call may retry
     * once more.
     */
    private boolean unauthorizedRetry;
    /**
     * The trailing '?' starts the query string that getPrinterLookup appends directly after it.
     */
    private String printerLookupAPI = "Configuration/Lookups?";

    public PrinterLookup(PreferencesHandler preferencesHandler, Activity context, PrinterLookupParams printerLookupParams) {
        this.preferencesHandler = preferencesHandler;
        this.context = context;
        this.printerLookupParams = printerLookupParams;
        printerLookupDTOList = new ArrayList<PrinterLookupDTO>();
    }

    public void getPrinterLookup() throws Exception {
        HttpsURLConnection urlConnection = null;
        URL uri;
        String queryString;
        String authorizationToken, fetchPrinterLookupCompleteUrl;
        InputStream inputStream;
        try {
            queryString = printerLookupParams.generateQueryStringForPrinterLookup();
            fetchPrinterLookupCompleteUrl = AuthenticateUserParams.getBaseUrl(preferencesHandler, true)
                    + printerLookupAPI
                    + queryString;
            uri = new URL(fetchPrinterLookupCompleteUrl);
            urlConnection = (HttpsURLConnection) uri.openConnection();
            // Preference 184 is sent as the Authorization header; when it is empty, generateToken
            // runs and the value is read again on the next line.
            if (preferencesHandler.getSharedPreferenceValue(184).isEmpty()) {
                generateToken();
            }
            authorizationToken = preferencesHandler.getSharedPreferenceValue(184);
            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, authorizationToken);
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject printerLookup = new JSONObject(response);
                if (printerLookup.has("data")) {
                    JSONArray jsonArray = printerLookup.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        parsePrinterLookupJSONObject(jsonArray);
                    } else if (urlConnection.getErrorStream() != null) {
                        inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                        handleServerErrorResponse(inputStream);
                    }
                } else {
                    // A 200 body with no data key is reported with the same network-unavailable
                    // message as the other non-200 statuses below.
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                }
            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // The flag is set before generateToken, so a failure while generating the token
                // still counts as the one retry, and finally clears it either way.
                if (!unauthorizedRetry && !EncryptedPreferencesHandler.getPreferences("SystemUserId", context).isEmpty() && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context).isEmpty()) {
                    unauthorizedRetry = true;
                    try {
                        generateToken();
                        getPrinterLookup();
                    } finally {
                        unauthorizedRetry = false;
                    }
                } else {
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                }
            } else {
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            }
        } catch (Exception exception) {
            // Every exception is rewrapped with this prefix and without its cause; a failure
            // inside the retry passes through here twice and carries the prefix twice.
            throw new Exception("Source TypeLook: " + exception.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Linear search that returns the description of the first entry whose lookup value id equals
     * the argument, or -1 when none matches or the list is empty. Example: entries (3, 80) and (4,
     * 58) give 80 for 3 and -1 for 5.
     */
    public int getLookupValueId(int paperSizeId) throws Exception {
        int printerPaperSizeId = -1;
        for (int i = 0; i < printerLookupDTOList.size(); i++) {
            PrinterLookupDTO printerLookupDTO = printerLookupDTOList.get(i);
            if (paperSizeId == printerLookupDTO.getLookupValueId()) {
                printerPaperSizeId = printerLookupDTO.getDescription();
                break;
            }
        }
        return printerPaperSizeId;
    }

    /**
     * Always issues the GET method from AuthenticateUserParams; the headers are set before connect
     * because they cannot be changed after it.
     */
    public int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection,
                                                   String authorization) throws Exception {
        int statusCode;
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType
                , AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
        urlConnection.connect();
        statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    private String getResponseFromInputStream(HttpsURLConnection urlConnection)
            throws IOException {
        InputStream responseStream;
        InputStreamReader streamReader;
        BufferedReader bufferedReader;
        responseStream = new BufferedInputStream(urlConnection.getInputStream());
        streamReader = new InputStreamReader(responseStream);
        bufferedReader = new BufferedReader(streamReader);
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            responseBuilder.append(line);
        }
        return responseBuilder.toString();
    }

    /**
     * Reads up to 1,048,576 chars of the error body until end of stream or the cap, then throws
     * its data value, an empty message when data is absent, or a fixed message when reading or
     * parsing fails.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

            StringBuilder responseBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int bytesRead;

            // Read the response in chunks
            while ((bytesRead = reader.read(buffer)) != -1) {
                // Stop once the size limit is reached
                if (responseBuilder.length() >= 1048576) { // 1MB limit
                    break;
                }
                // Ensure we don't append more than 1 MB
                if (responseBuilder.length() + bytesRead > 1048576) {
                    // Example: with 1,048,000 chars held and 1,024 just read, only 576 are
                    // appended before stopping; such a truncated body then usually fails to parse.
                    int remaining = 1048576 - responseBuilder.length();
                    responseBuilder.append(buffer, 0, remaining);
                    break;
                }

                responseBuilder.append(buffer, 0, bytesRead);
            }

            // Parse the error body and take its data field as the message
            String errorResponse = responseBuilder.toString();
            JSONObject errorResponseObj = new JSONObject(errorResponse);
            String data = "";
            if (errorResponseObj.has("data")) {
                data = String.valueOf(errorResponseObj.get("data"));
            }

            throw new Exception(data);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Each element of data holds a LookupValuesDTOList, and all of their entries go into one list
     * in order. Example: [{LookupValuesDTOList:[{LookupValueId:"3",Description:"80"}]}] adds (3,
     * 80). A non-numeric Description throws NumberFormatException and stops parsing.
     */
    private void parsePrinterLookupJSONObject(JSONArray printerLookupArray) throws Exception {
        int lookupValueId, description;
        for (int i = 0; i < printerLookupArray.length(); i++) {
            JSONArray lookupValuesDTOListJSONArray = printerLookupArray.getJSONObject(i)
                    .getJSONArray("LookupValuesDTOList");
            for (int printerJSONArrayIterator = 0;
                 printerJSONArrayIterator < lookupValuesDTOListJSONArray.length();
                 printerJSONArrayIterator++) {
                JSONObject jsonObject = lookupValuesDTOListJSONArray.getJSONObject(printerJSONArrayIterator);
                lookupValueId = Integer.parseInt(jsonObject.getString("LookupValueId"));
                description = Integer.parseInt(jsonObject.getString("Description"));
                PrinterLookupDTO printerLookupDTO = new PrinterLookupDTO(lookupValueId, description);
                printerLookupDTOList.add(printerLookupDTO);
            }
        }
    }

    /**
     * Reads the stored system credentials, then fetches the public key and server time that the
     * authentication params need, and authenticates with false. Only status 400 raises
     * SystemAuthException; other statuses return normally and leave the caller to read preference
     * 184.
     */
    private void generateToken() throws Exception {
        String systemLoginId;
        String systemPassword;
        String secondSinceEpoch;
        String publicKey;
        systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        publicKey = fetchPkey.fetchPublickKey();
        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();
        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID,
                preferencesHandler.getSharedPreferenceValue(158),
                systemLoginId,
                systemPassword,
                preferencesHandler.getSharedPreferenceValue(68),
                publicKey,
                secondSinceEpoch,
                context);
        AuthenticateSystemUser authenticateSsUser = new AuthenticateSystemUser(context, preferencesHandler, authSystemUserParams);
        int statusCode = authenticateSsUser.authenticatSystemeUser(false);
        if (statusCode == HttpsURLConnection.HTTP_BAD_REQUEST)
            throw new Exception("SystemAuthException");

    }
}
