/*
 * Fetches lookup entries from the server's configuration lookup endpoint and keeps them in memory.
 * A GET request goes to the base URL plus the path and the query built by the params object, and
 * it carries the stored authorization token. A 200 response's data array is flattened into one DTO
 * per nested lookup value. getLookupValueList then returns their descriptions in order, so the
 * fetch must run first. A token is obtained when none is stored or on a 401, by fetching a public
 * key and the server time and then authenticating the system user. Every error leaves the fetch as
 * an Exception with a fixed prefix.
 */
package com.talrero.parafaithhlibrary.adyenLookup;

import android.app.Activity;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import org.json.JSONObject;

public class AdyenManufacturerLookup {
    /**
     * Results from every successful fetch are appended here. Nothing in this class clears the
     * list, so a second fetch adds its entries after the first.
     */
    ArrayList<AdyenManufacturerLookupDTO> adyenManufacturerLookupDTO;
    private Activity context;
    private PreferencesHandler preferencesHandler;
    private AdyenManufacturerLookupParams adyenManufacturerLookupParams;
    /**
     * Ends in a question mark so the encoded query string can be appended directly.
     */
    private String adyenManufacturerLookupAPI = "Configuration/Lookups?";
    /**
     * Set only while a 401 retry is in progress, so the nested call cannot retry again. It is
     * reset in a finally block so the next top-level call may retry.
     */
    private boolean tokenRetried = false;

    public AdyenManufacturerLookup(PreferencesHandler preferencesHandler, Activity context, AdyenManufacturerLookupParams adyenManufacturerLookupParams) {
        this.preferencesHandler = preferencesHandler;
        this.context = context;
        this.adyenManufacturerLookupParams = adyenManufacturerLookupParams;
        adyenManufacturerLookupDTO = new ArrayList<>();
    }

    /**
     * Uses the stored token, creating one first if none is stored. On 401 with both system
     * credentials stored, it regenerates the token and calls itself once more on a new connection.
     */
    public void getAdyenManufacturerLookup() throws Exception {
        HttpsURLConnection urlConnection =null;
        try {
            String queryString = adyenManufacturerLookupParams.generateQueryStringForAdyenManufacturerLookup();
            String fetchAdyenManufacturerLookupCompleteUrl=AuthenticateUserParams.getBaseUrl(preferencesHandler,true)+adyenManufacturerLookupAPI+queryString;
             URL uri=new URL(fetchAdyenManufacturerLookupCompleteUrl);
             // openConnection does not contact the server. The headers and the request go out in
             // openHTTPSConnectionAndGetStatusCode.
             urlConnection = (HttpsURLConnection) uri.openConnection();
            if (preferencesHandler.getSharedPreferenceValue(184).isEmpty())
                generateToken();
            String authorizationToken = preferencesHandler.getSharedPreferenceValue(184);
            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, authorizationToken);
            if (statusCode == 200) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject printerLookup = new JSONObject(response);
                // A 200 body without a data key gets the network-unavailable message. An empty
                // array with no error stream returns without adding anything.
                if (printerLookup.has("data")) {
                    JSONArray jsonArray = printerLookup.getJSONArray("data");
                    // An empty data array with an error stream is treated as a server error: the
                    // error stream is read and its message thrown.
                    if (jsonArray.length() > 0)
                        parseAdyenManLookupJSONObject(jsonArray);
                    else if (urlConnection.getErrorStream() != null) {
                        InputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                        handleServerErrorResponse(errorStream);
                    }
                } else
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            } else if (statusCode == 401) {
                if (!tokenRetried && !EncryptedPreferencesHandler.getPreferences("SystemUserId", context).isEmpty() && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context).isEmpty()) {
                    tokenRetried = true;
                    try {
                        generateToken();
                        // The nested call wraps its own errors, so a failure inside it surfaces
                        // with the prefix twice.
                        getAdyenManufacturerLookup();
                    } finally {
                        tokenRetried = false;
                    }
                } else
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            } else
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
        } catch (Exception e) {
            // Every failure, including the messages thrown above and any JSON parsing errors, is
            // rethrown with this prefix. Only the message is carried over.
            throw new Exception("Fetch Adyen Manufacturer Lookup: " + e.getMessage());
        }finally {
            // This also runs in the nested call, so each connection that is opened gets
            // disconnected.
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
    }



    /**
     * Returns descriptions only, in the order they were parsed. The list is empty if no fetch has
     * added entries.
     */
    public ArrayList<String> getLookupValueList() throws  Exception{
        ArrayList<String> AdyenManfValuesList = new ArrayList<>();
        for (int index = 0; index < adyenManufacturerLookupDTO.size(); index++) {
            AdyenManufacturerLookupDTO adyenManufacturerLookupDTOItem = adyenManufacturerLookupDTO.get(index);
            AdyenManfValuesList.add(adyenManufacturerLookupDTOItem.getLookupDescription());
        }
        return AdyenManfValuesList;
    }

    /**
     * The headers and method must be set before connect(), because HttpURLConnection rejects them
     * once it is connected. getResponseCode returns the status without reading the body.
     */
    public int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection,String authorization) throws Exception {
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
        urlConnection.connect();
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * Lines are joined without separators, which is harmless for the JSON parsed from it. The
     * bytes are decoded with the platform default charset.
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        String line;
        StringBuilder builder = new StringBuilder();
        while ((line = reader.readLine()) != null)
            builder.append(line);
        return builder.toString();
    }

    /**
     * Always throws. The message is the data value as a string, or empty when the error body has
     * no data key. A body that is not JSON throws a JSONException instead.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        String line;
        StringBuilder builder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        String response = builder.toString();
        JSONObject jsonObject = new JSONObject(response);
        String message = "";
        if (jsonObject.has("data")) {
            message = String.valueOf(jsonObject.get("data"));
        }

        throw new Exception(message);
    }

    /**
     * Each element of the outer array must hold a LookupValuesDTOList array, and every object in
     * it becomes one DTO appended to the shared list. LookupValueId is read as a string and then
     * parsed, so 7 or "7" both give 7, while a non-integer throws NumberFormatException. A missing
     * key throws partway through and keeps the entries added before it.
     */
    private void parseAdyenManLookupJSONObject(JSONArray AdyenManfLookupArray) throws Exception {
        for (int index = 0; index < AdyenManfLookupArray.length(); index++) {
            JSONArray lookupValuesDTOListJSONArray;
            lookupValuesDTOListJSONArray = AdyenManfLookupArray.getJSONObject(index).getJSONArray("LookupValuesDTOList");
            for (int adyenManfJSONArrayIterator = 0; adyenManfJSONArrayIterator < lookupValuesDTOListJSONArray.length(); adyenManfJSONArrayIterator++) {
                JSONObject jsonObject = lookupValuesDTOListJSONArray.getJSONObject(adyenManfJSONArrayIterator);
                int lookupValueId = Integer.parseInt(jsonObject.getString("LookupValueId"));
                String lookupValue = jsonObject.getString("LookupValue");
                String Description = jsonObject.getString("Description");
                AdyenManufacturerLookupDTO adyenManufacturerLookupDTO1 = new AdyenManufacturerLookupDTO(lookupValueId, lookupValue, Description);
                adyenManufacturerLookupDTO.add(adyenManufacturerLookupDTO1);
            }
        }
    }

    /**
     * Serializes twice. For the input [a, b], the first pass gives the text ["a","b"], and the
     * result is a JSON array holding that text as its single string element.
     */
    public String getGsonString(ArrayList<String> lookValuesList) {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String lookupValuesString = gson.toJson(lookValuesList);
        ArrayList<String> values = new ArrayList<>();
        values.add(lookupValuesString);
        return gson.toJson(values);
    }

    /**
     * Reads the system credentials from encrypted preferences and fetches a PEM public key and the
     * server's seconds since epoch. It passes these, with preferences 158 and 68 and Build.ID, to
     * the system-user authentication. Only status 400 counts as a failure here. The caller then
     * reads the token back from preference 184.
     */
    private void generateToken() throws Exception {
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        String publicKey = fetchPkey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID, preferencesHandler.getSharedPreferenceValue(158), systemLoginId, systemPassword, preferencesHandler.getSharedPreferenceValue(68), publicKey, secondSinceEpoch, context);
        AuthenticateSystemUser authSystemUser = new AuthenticateSystemUser(context, preferencesHandler, authSystemUserParams);
        int statusCode = authSystemUser.authenticatSystemeUser(false);
        if (statusCode == 400)
            throw new Exception("SystemAuthException");
    }
}
