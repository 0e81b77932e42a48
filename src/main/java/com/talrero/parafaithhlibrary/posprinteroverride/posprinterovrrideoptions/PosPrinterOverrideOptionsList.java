/*
 * Loads POS printer override options from the server over HTTPS into a list of DTOs, and converts
 * that list to and from a Gson JSON string. A fetch first builds the URL from the base URL and the
 * params' query string. It then makes sure preference 184 holds an authorization value, sends a
 * GET and, on a 200, parses the data array into the list. A 401 triggers token regeneration and
 * one recursive retry, guarded by isTokenRetryDone; other statuses become exceptions built from
 * the error body. The fetch, the parser and getGsonString all share the list field, and fetching
 * needs the three-argument constructor because it dereferences the params, preferences and
 * activity.
 */
package com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions;

import android.app.Activity;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.isActive.IsActive;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKey;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKeyParams;
import com.talrero.parafaithhlibrary.waiver.FetchSecondsSinceEpoch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPrinterOverrideOptionsList {
    private PosPrinterOverrideOptionsParams posPrinterOverrideOptionsParams;
    private PreferencesHandler prefHandler;
    private Activity context;
    /**
     * Null after the string constructor when its argument is null or empty; each other constructor
     * starts it as an empty list.
     */
    private ArrayList<PosPrinterOverrideOptionDTO> posPrinterOverrideOptionDTOList;
    /**
     * Ends with '?', so the query string from the params is appended straight after it.
     */
    private final String posPrinterOverrideOptionsAPI = "/POS/POSPrinterOverrideOptions?";
    /**
     * Always true here; it is only passed to getBaseUrl when building the URL.
     */
    private boolean isSSLCallRequired = true;
    /**
     * Set only around the recursive retry after a 401 and cleared in a finally block, so each
     * top-level call retries at most once and a later call can retry again.
     */
    private boolean isTokenRetryDone = false;

    public PosPrinterOverrideOptionsList() {
        posPrinterOverrideOptionDTOList = new ArrayList<PosPrinterOverrideOptionDTO>();
    }

    /**
     * Rebuilds the list from a string such as one made by getGsonString; the TypeToken keeps the
     * element type, so Gson yields PosPrinterOverrideOptionDTO objects rather than maps.
     */
    public PosPrinterOverrideOptionsList(String posPrinterOverrideOptionsGSONString) {
        if (posPrinterOverrideOptionsGSONString != null && posPrinterOverrideOptionsGSONString.compareTo("") != 0) {
            Type type = new TypeToken<ArrayList<PosPrinterOverrideOptionDTO>>() {
            }.getType();
            posPrinterOverrideOptionDTOList = new Gson().fromJson(posPrinterOverrideOptionsGSONString, type);
        }
    }

    /**
     * This is the constructor that supplies the params, preferences and activity that the fetch
     * dereferences; this() gives it an empty list to append to.
     */
    public PosPrinterOverrideOptionsList(PreferencesHandler prefHandler, Activity context,
                                         PosPrinterOverrideOptionsParams posPrinterOverrideOptionsParams) {
        this();
        this.prefHandler = prefHandler;
        this.context = context;
        this.posPrinterOverrideOptionsParams = posPrinterOverrideOptionsParams;
    }

    public ArrayList<PosPrinterOverrideOptionDTO> getPosPrinterOverrideOptionDTOList() {
        return posPrinterOverrideOptionDTOList;
    }

    /**
     * Results are appended and the list is never cleared, so a second call on the same instance
     * adds duplicate entries. On a 401, when a system user id and password are stored, it
     * authenticates and calls itself again once. When they are not stored, the server's message is
     * raised. Every failure is rethrown with the fetch caption prefixed, so a failure
     * inside the retry carries the caption twice.
     */
    public void fetchPrinterOverrideOptionsList() throws Exception {
        HttpsURLConnection urlConnection = null;
        URL uri;
        String authoziationToken
                , queryString, posPrinterOverrideOptionsCompleteAPI;
        InputStream inputStream;
        try {
            queryString = posPrinterOverrideOptionsParams.generateQueryStringForPosPrinterOverrideOption();
            posPrinterOverrideOptionsCompleteAPI = AuthenticateUserParams.getBaseUrl(prefHandler, isSSLCallRequired)
                    + posPrinterOverrideOptionsAPI
                    + queryString;
            // Checked after the URL is built but before any connection is opened; the catch block
            // below adds the fetch caption in front of this message.
            if (!Utilities.isNetworkAvailable(context)) {
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            }
            uri = new URL(posPrinterOverrideOptionsCompleteAPI);
            urlConnection = (HttpsURLConnection) uri.openConnection();
            // Preference 184 is sent as the Authorization header; when it is empty, generateToken
            // runs and the value is read again afterwards.
            if (prefHandler.getSharedPreferenceValue(184).isEmpty()) {
                generateToken();
            }
            authoziationToken = prefHandler.getSharedPreferenceValue(184);
            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection,
                    AuthenticateUserParams.getMethodRequestProperty, authoziationToken);
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject posPrinterOverrideOptionsJSONObject = new JSONObject(response);
                // A 200 body with no data key, or with an empty array, leaves the list unchanged
                // and raises nothing.
                if (posPrinterOverrideOptionsJSONObject.has("data")) {
                    JSONArray jsonArray = posPrinterOverrideOptionsJSONObject.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        parsePOSPrinetrOverrideOptionsJSONObject(jsonArray);
                    }
                }
            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // The retry needs both stored credentials because generateToken reads them; when
                // either is empty, or a retry is already running, the error body is turned into an
                // exception instead.
                if (!isTokenRetryDone && !EncryptedPreferencesHandler.getPreferences("SystemUserId", context).isEmpty() && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context).isEmpty()) {
                    generateToken();
                    isTokenRetryDone = true;
                    try {
                        fetchPrinterOverrideOptionsList();
                    } finally {
                        isTokenRetryDone = false;
                    }
                } else {
                    handleServerErrorResponse(new BufferedInputStream(urlConnection.getErrorStream()));
                }
            } else {
                inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(inputStream);
            }
        } catch (Exception exception) {
            // Wraps every exception, including the message thrown by handleServerErrorResponse, so
            // the caller sees the caption followed by the original message; the original exception
            // is not attached as the cause.
            throw new Exception(context.getResources().getString(R.string.fetchPosPrintersOverrideOptionCaption) + exception.getMessage());
        } finally {
            // Runs on success and on failure; on the retry path each recursive call disconnects
            // its own connection.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Sets the JSON content type and the authorization header before connecting, since request
     * properties must be set before connect; getResponseCode blocks until the status line arrives.
     */
    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection,
                                                    String requestMethod, String authorization) throws Exception {
        int statusCode;
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType
                , AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey,
                authorization);
        urlConnection.setRequestMethod(requestMethod);
        urlConnection.connect();
        statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * Joins the lines with no separator, so line breaks in the body are dropped, which JSON
     * parsing tolerates.
     */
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
     * Always ends by throwing one of three things: the body's data value, an empty message when
     * data is absent, or a fixed message when reading or parsing fails. The Exception(data) is
     * neither an IOException nor a JSONException, so it passes the catch unchanged.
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
                    // Example: with 1,048,000 chars held and 1,024 just read, only 576 more are
                    // appended and reading stops; a body cut off this way usually fails to parse
                    // and gives the fixed message.
                    int remaining = 1048576 - responseBuilder.length();
                    responseBuilder.append(buffer, 0, remaining);
                    break;
                }

                responseBuilder.append(buffer, 0, bytesRead);

                // Stop reading once a complete body with the "data" key has been received
                if (responseBuilder.toString().contains("\"data\"")) {
                    try {
                        // Parsing succeeds only once the body forms a complete object, so a
                        // partial body that already contains the key keeps reading.
                        new JSONObject(responseBuilder.toString());
                        break;
                    } catch (JSONException ignored) {
                        // Body not complete yet, keep reading
                    }
                }
            }

            // Parse the error body and take its data field as the message
            String errorResponse = responseBuilder.toString();
            JSONObject errorResponseObj = new JSONObject(errorResponse);
            String data = "";
            if (errorResponseObj.has("data")) {
                // String.valueOf turns an object or array value into its JSON text, so a
                // structured data value still becomes a message.
                data = String.valueOf(errorResponseObj.get("data"));
            }

            throw new Exception(data);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Reads every field as a string and converts it. A missing key or a non-numeric id throws and
     * stops parsing, while entries added before it stay in the list.
     */
    private void parsePOSPrinetrOverrideOptionsJSONObject(JSONArray posPrinterOverrideRulesArray)
            throws Exception {
        boolean isActive;
        int posPrinterOverrideOptionId, siteId, masterEntityId;
        String optionName, optionDescription, guid;
        for (int i = 0; i < posPrinterOverrideRulesArray.length(); i++) {
            // parseBoolean gives true only for "true" in any letter case, so any other value
            // counts as false; only rows for which checkItemIsActiveOrInactive returns true are
            // added.
            isActive = Boolean.parseBoolean(posPrinterOverrideRulesArray.getJSONObject(i).getString("IsActive"));
            if (IsActive.checkItemIsActiveOrInactive(isActive)) {
                posPrinterOverrideOptionId = Integer.parseInt(posPrinterOverrideRulesArray.getJSONObject(i)
                        .getString("POSPrinterOverrideOptionId"));
                optionName = posPrinterOverrideRulesArray.getJSONObject(i).getString("OptionName");
                optionDescription = posPrinterOverrideRulesArray.getJSONObject(i).getString("OptionDescription");
                siteId = Integer.parseInt(posPrinterOverrideRulesArray.getJSONObject(i).getString("SiteId"));
                masterEntityId = Integer.parseInt(posPrinterOverrideRulesArray.getJSONObject(i)
                        .getString("MasterEntityId"));
                guid = posPrinterOverrideRulesArray.getJSONObject(i).getString("Guid");
                PosPrinterOverrideOptionDTO posPrinterOverrideOptionDTO = new PosPrinterOverrideOptionDTO
                        (posPrinterOverrideOptionId, optionName, optionDescription, isActive, siteId, masterEntityId, guid);
                posPrinterOverrideOptionDTOList.add(posPrinterOverrideOptionDTO);
            }
        }
    }

    /**
     * Returns an empty string when the list is null or empty, and passing that result to the
     * string constructor leaves the list null.
     */
    public String getGsonString() {
        String gsonString = "";
        if (posPrinterOverrideOptionDTOList != null && posPrinterOverrideOptionDTOList.size() != 0) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            gsonString = (gson.toJson(posPrinterOverrideOptionDTOList));
        }
        return gsonString;
    }

    /**
     * Fetches the public key and the server time first because both are inputs to the
     * authentication params, then authenticates with false. Only status 400 raises
     * SystemAuthException; any other status returns normally, and the caller then reads preference
     * 184.
     */
    private void generateToken() throws Exception {
        String systemLoginId;
        String systemPassword;
        String secondSinceEpoch;
        String publicKey;
        systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(prefHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, prefHandler, context);
        publicKey = fetchPkey.fetchPublickKey();
        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(prefHandler, context);
        secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();
        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID,
                prefHandler.getSharedPreferenceValue(158),
                systemLoginId,
                systemPassword,
                prefHandler.getSharedPreferenceValue(68),
                publicKey,
                secondSinceEpoch,
                context);
        AuthenticateSystemUser authenticateSsUser = new AuthenticateSystemUser(context, prefHandler, authSystemUserParams);
        int statusCode = authenticateSsUser.authenticatSystemeUser(false);
        if (statusCode == HttpsURLConnection.HTTP_BAD_REQUEST)
            throw new Exception("SystemAuthException");

    }
}
