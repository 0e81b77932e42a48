/*
 * Fetches the configuration lookup values for Adyen payments from the Configuration/Lookups
 * endpoint and keeps them as DTOs in an in-memory list. getAdyenPaymentConfigurationLookup builds
 * the URL from the stored base address and the params' query string, then sends a GET with the
 * stored web API token. On success it parses every LookupValuesDTOList entry into the list. When
 * no token is stored, or the server answers 401, generateToken logs in through
 * AuthenticateSystemUser, which saves a new token that the request then reads. getLookUpValueDesc
 * turns the list into a value-to-description map after a fetch, and getGsonString serializes such
 * a map.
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
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdyenPaymentConfigurationLookup {
    /**
     * The path ends in '?' so the params' query string follows it directly, e.g.
     * Configuration/Lookups?lookupName=X after the base URL.
     */
    private String adyenPaymentConfigurationLookupAPI = "Configuration/Lookups?";
    private PreferencesHandler preferencesHandler;
    private Activity context;
    private AdyenPaymentConfigurationLookupParams adyenPaymentConfigurationLookupParams;
    /**
     * Filled by parseAdyenPCLookupJSONObject and read by getLookUpValueDesc. Nothing clears it, so
     * each successful fetch on the same instance appends its entries after the earlier ones.
     */
    ArrayList<AdyenPaymentConfigurationLookupDTO> adyenPaymentConfigurationLookupDTO;
    /**
     * Set just before the recursive retry and reset in its finally, so a later, separate call may
     * renew the token again.
     */
    private boolean tokenRetried = false;

    public AdyenPaymentConfigurationLookup(PreferencesHandler preferencesHandler,
                                           Activity context, AdyenPaymentConfigurationLookupParams adyenPaymentConfigurationLookupParams) {
        this.preferencesHandler = preferencesHandler;
        this.context = context;
        this.adyenPaymentConfigurationLookupParams = adyenPaymentConfigurationLookupParams;
        adyenPaymentConfigurationLookupDTO = new ArrayList<>();
    }

    /**
     * Uses the stored web API token and fetches one first when none is stored. On 401 it renews
     * the token and repeats the whole request once, but only when both system credentials are stored.
     * Without them the 401 is raised. Every failure is
     * rethrown with a "Fetch Adyen Payment Configuration Lookup: " prefix.
     */
    public void getAdyenPaymentConfigurationLookup() throws Exception {
        HttpsURLConnection urlConnection = null;
        try {
            String queryString = adyenPaymentConfigurationLookupParams.generateQueryStringForAdyenAdyenPaymentConfigurationLookup();
            String fetchAdyenPaymentConfigurationLookupCompleteUrl = AuthenticateUserParams.getBaseUrl
                    (preferencesHandler, true) + adyenPaymentConfigurationLookupAPI + queryString;

            URL uri = new URL(fetchAdyenPaymentConfigurationLookupCompleteUrl);
            // openConnection does not contact the server yet, so a token refreshed below still
            // reaches this request's Authorization header.
            urlConnection = (HttpsURLConnection) uri.openConnection();
            // 184 holds the web API token
            if (preferencesHandler.getSharedPreferenceValue(184).isEmpty()) {
                generateToken();
            }
            // Read again after the optional refresh because generateToken returns nothing; the new
            // token arrives only through the preference that AuthenticateSystemUser writes.
            String authorizationToken = preferencesHandler.getSharedPreferenceValue(184);
            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, authorizationToken);
            if (statusCode == 200) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject adyenPCLookup = new JSONObject(response);
                // A 200 body without a data key is reported with the network-unavailable message,
                // not with the body's contents.
                if (adyenPCLookup.has("data")) {
                    JSONArray jsonArray = adyenPCLookup.getJSONArray("data");
                    // An empty data array adds nothing. The error stream is read only when the
                    // connection offers one; otherwise the call ends normally with the list
                    // unchanged.
                    if (jsonArray.length() > 0) {
                        parseAdyenPCLookupJSONObject(jsonArray);
                    } else if (urlConnection.getErrorStream() != null) {
                        InputStream it = new BufferedInputStream(urlConnection.getErrorStream());
                        handleServerErrorResponse(it);
                    }
                } else {
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                }
            } else if (statusCode == 401) {
                if (!tokenRetried && !(EncryptedPreferencesHandler.getPreferences
                        ("SystemUserId", context).isEmpty()) && !(EncryptedPreferencesHandler.getPreferences
                        ("SystemUserPassword", context).isEmpty())) {
                    generateToken();
                    tokenRetried = true;
                    try {
                        // The repeated request opens its own connection and runs the whole flow
                        // again. An error it throws passes through this method's catch a second
                        // time, so its message carries the prefix twice.
                        getAdyenPaymentConfigurationLookup();
                    } finally {
                        tokenRetried = false;
                    }
                } else {
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                }
            } else {
                // handleServerErrorResponse always throws, with the body's data field as the
                // message, so this branch never completes normally.
                InputStream it = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(it);
            }
        } catch (Exception e) {
            // Only the message is kept; the original exception type and stack are not, and JSON
            // and I/O errors land here as well.
            throw new Exception("Fetch Adyen Payment Configuration Lookup: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Maps lookup value to description over the whole list. When two entries share a value the
     * later one wins, e.g. (A, first) then (A, second) gives {A=second}. The map is empty if no
     * fetch has added entries.
     */
    public HashMap<String, String> getLookUpValueDesc() throws Exception {
        HashMap<String, String> AdyenPaymentConfigLookupValueDescMap = new HashMap<String, String>();
        for (int i = 0; i < adyenPaymentConfigurationLookupDTO.size(); i ++) {
            AdyenPaymentConfigurationLookupDTO adyenPaymentConfigurationLookupDTOItem = adyenPaymentConfigurationLookupDTO.get(i);
            AdyenPaymentConfigLookupValueDescMap.put
                    (adyenPaymentConfigurationLookupDTOItem.getLookupValue(), adyenPaymentConfigurationLookupDTOItem.getLookupDescription());
        }
        return AdyenPaymentConfigLookupValueDescMap;
    }

    /**
     * Sets the JSON content type, the raw token as the Authorization header and GET, then
     * connects. Request properties cannot be set once connected, so the connection passed in must
     * still be unconnected.
     */
    public int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, String authorization) throws Exception{
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
        urlConnection.connect();
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * Lines are joined without their terminators, which suits JSON. getInputStream throws for
     * error statuses, so this is called only on 200.
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream it = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader read = new InputStreamReader(it);
        BufferedReader buff = new BufferedReader(read);
        StringBuilder dta = new StringBuilder();
        String chunks ;
        while((chunks = buff.readLine()) != null)
        {
            dta.append(chunks);
        }
        return dta.toString();
    }

    /**
     * Always throws. The message is the body's data value, or an empty string when there is none,
     * e.g. {"data":"Invalid lookup"} gives "Invalid lookup". A body that is not a JSON object
     * throws a JSONException instead.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        InputStreamReader read = new InputStreamReader(inputStream);
        BufferedReader buff = new BufferedReader(read);
        StringBuilder dta = new StringBuilder();
        String chunks ;
        while((chunks = buff.readLine()) != null)
        {
            dta.append(chunks);
        }
        String response = dta.toString();
        JSONObject jsonObject = new JSONObject(response);
        String s = "";
        if (jsonObject.has("data")) {
            s = String.valueOf(jsonObject.get("data"));
        }
        throw new Exception(s);
    }

    /**
     * Flattens the nested reply: each element of data must hold a LookupValuesDTOList array, and
     * each object in it becomes one DTO, kept in order. getString also accepts a numeric id as
     * text, so 12 and "12" both give 12. A missing key or a non-integer id throws and stops
     * parsing, and the entries already added stay in the list.
     */
    private void parseAdyenPCLookupJSONObject(JSONArray AdyenPCLookupArray) throws Exception {
        AdyenPaymentConfigurationLookupDTO adyenPaymentConfigurationLookupDTO1;
        for (int i = 0; i < AdyenPCLookupArray.length(); i ++) {
            JSONArray lookupValuesDTOListJSONArray = AdyenPCLookupArray.getJSONObject(i).
                    getJSONArray("LookupValuesDTOList");
            for (int adyenPCJSONArrayIterator = 0; adyenPCJSONArrayIterator < lookupValuesDTOListJSONArray.length(); adyenPCJSONArrayIterator ++) {
                JSONObject jsonObject = lookupValuesDTOListJSONArray.getJSONObject(adyenPCJSONArrayIterator);
                int lookupValueId = Integer.parseInt(jsonObject.getString("LookupValueId"));
                String lookupValue = jsonObject.getString("LookupValue");
                String Description = jsonObject.getString("Description");
                adyenPaymentConfigurationLookupDTO1 = new AdyenPaymentConfigurationLookupDTO(lookupValueId, lookupValue, Description);
                adyenPaymentConfigurationLookupDTO.add(adyenPaymentConfigurationLookupDTO1);
            }
        }
    }

    /**
     * Writes the map as a flat JSON object, e.g. {A=x} becomes {"A":"x"}. Key order follows the
     * HashMap and is not fixed.
     */
    public String getGsonString(HashMap<String, String> lookupValueDescMap) {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        return gson.toJson(lookupValueDescMap);
    }

    /**
     * Gathers the login inputs in order: the stored system credentials, the server's public key in
     * PEM form for the stored site, and the server's seconds since epoch. It then authenticates
     * with the Build.ID value as identifier. A successful login saves the new token in
     * preferences, where the caller reads it.
     */
    private void generateToken() throws Exception {
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);
        // 158 holds the site id, 68 the machine name
        final FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams
                (preferencesHandler.getSharedPreferenceValue(158),
                        Build.ID, "PEM");

        final FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        final String publicKey = fetchPkey.fetchPublickKey();
        final FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        final String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        final AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams
                (Build.ID, preferencesHandler.getSharedPreferenceValue(158),
                        systemLoginId, systemPassword,
                        preferencesHandler.getSharedPreferenceValue(68), publicKey, secondSinceEpoch, context);

        final AuthenticateSystemUser authenticateSystemUser = new AuthenticateSystemUser(context, preferencesHandler, authSystemUserParams);
        final int statusCode = authenticateSystemUser.authenticatSystemeUser(false);
        if (statusCode == 400) {
            throw new Exception("SystemAuthException");
        }
    }
}
