/*
 * Fetches the waiver sets from the server's Product/Waivers endpoint and turns the JSON reply into
 * WaiverSetDTO objects, each with its detail and signing-option lists. fetchWaiverSetDetails
 * builds the URL, makes sure a stored token exists, and sends the GET through
 * openHTTPSConnectionAndGetStatusCode. It then branches on the status: success goes to the
 * parsers, 401 refreshes the token once through generateToken and retries, and anything else ends
 * in handleServerErrorResponse, which always throws. Parsed sets collect in an instance list read
 * through getWaiverSetDTOList. validateEffectiveDateOfWaiverSetDetails separately checks whether a
 * detail's effective date has been reached.
 */
package com.talrero.parafaithhlibrary.waiver;

import android.app.Activity;
import android.content.Context;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaiverSetDTOList {

    /**
     * Held as an Activity because the constructor casts to it, and used for resources, the network
     * check, encrypted preferences and the authentication helpers.
     */
    private Activity context;
    /**
     * Entries build up across calls to fetchWaiverSetDetails because nothing here clears the list,
     * so a second successful fetch on the same instance appends the sets again.
     */
    private ArrayList<WaiverSetDTO> waiverSetDTOList;
    private WaiverSetParams waiverSetParams;
    private PreferencesHandler preferencesHandler;
    /**
     * Never changed here, so every URL is built with the SSL variant of the stored base address.
     */
    private boolean isSSLCallRequired = true;
    /**
     * Relative endpoint path, placed between the base URL and the "?" that starts the query
     * string.
     */
    private String waiverDetailsAPI = "Product/Waivers";
    /**
     * Caps the 401 handling at one retry: it is set before the recursive call and reset in a
     * finally block, so a second 401 inside the retry falls through without recursing again.
     */
    private boolean isRetryingAfterUnauthorized = false;

    //Constructor
    public WaiverSetDTOList(Context context, WaiverSetParams waiverSetParams) {
        // The cast throws ClassCastException when given a non-Activity Context, so callers must
        // pass an Activity.
        this.context = (Activity) context;
        this.waiverSetParams = waiverSetParams;
        preferencesHandler = new PreferencesHandler(context);
        waiverSetDTOList = new ArrayList<>();
    }

    public ArrayList<WaiverSetDTO> getWaiverSetDTOList() {
        // Returns the live list rather than a copy, so caller changes show up in later reads and
        // later fetches add to what the caller already holds.
        return waiverSetDTOList;
    }

    /**
     * On HTTP 200, parses the "data" array into the list. On 401, with a stored system user id and
     * password, it regenerates the token and calls itself again once. Without those credentials, or
     * when the retry is also rejected, it returns with nothing added and no exception. Any other
     * status throws with the server's
     * "data" text.
     */
    public void fetchWaiverSetDetails() throws Exception {
        HttpsURLConnection urlConnection = null;
        try {
            // Example URL: a base ending in "/" plus "Product/Waivers" plus "?" plus these params,
            // so the params string must not start with its own "?".
            String queryParams = waiverSetParams.getQueryParamsForWaiverAPICall();
            String getWaiverDetailsCompleteUrl =
                    AuthenticateUserParams.getBaseUrl(preferencesHandler, isSSLCallRequired)
                            + waiverDetailsAPI + "?" + queryParams;

            // Checked before any connection is opened; the thrown message is then wrapped by the
            // catch below as "Fetch Waivers: " plus the localized text.
            if (!Utilities.isNetworkAvailable(context))
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));

            URL uri = new URL(getWaiverDetailsCompleteUrl);
            urlConnection = (HttpsURLConnection) uri.openConnection();
            // 184: stored authorization token
            if (preferencesHandler.getSharedPreferenceValue(184).isEmpty()) {
                generateToken();
            }

            // Read again rather than reused, so the request carries whatever token generateToken
            // left in slot 184 when the slot was empty.
            String authoziationToken = preferencesHandler.getSharedPreferenceValue(184);
            int statusCode = openHTTPSConnectionAndGetStatusCode(
                    urlConnection, null,
                    AuthenticateUserParams.getMethodRequestProperty,
                    authoziationToken);
            // Only 200, 401 and other statuses are told apart; 201 or 204 would go to the error
            // branch and throw.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject waiverSetJSONObject = new JSONObject(response);
                // A 200 reply without a "data" key leaves the list unchanged and raises no error.
                if (waiverSetJSONObject.has("data")) {
                    JSONArray jsonArray = waiverSetJSONObject.getJSONArray("data");
                    if (waiverSetJSONObject.length() > 0) {
                        pasrseWaiverSetJSONObject(jsonArray);
                    }
                }
            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // Both stored system credentials must be non-empty to retry; without them a 401
                // ends the call quietly, and the caller can only spot it by an unchanged list.
                if (!isRetryingAfterUnauthorized &&
                        !EncryptedPreferencesHandler.getPreferences("SystemUserId", context).isEmpty() &&
                        !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context).isEmpty()) {
                    isRetryingAfterUnauthorized = true;
                    try {
                        generateToken();
                        // The recursive call opens its own connection and does its own status
                        // handling; if it fails, its message is already prefixed, so the outer
                        // catch yields "Fetch Waivers: Fetch Waivers: ...".
                        fetchWaiverSetDetails();
                    } finally {
                        // Reset even when the retry throws, so a later fetch on this instance can
                        // again retry once after a 401.
                        isRetryingAfterUnauthorized = false;
                    }
                }
            } else {
                // Error bodies come from the error stream, since the normal input stream throws
                // for 4xx and 5xx statuses.
                InputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(errorStream);
            }
        } catch (Exception e) {
            // Every failure, including the network, JSON and server-error exceptions above,
            // reaches the caller as a plain Exception with this prefix; its original type is lost.
            throw new Exception("Fetch Waivers: " + e.getMessage());
        } finally {
            // The finally block disconnects on every path, including the 401 retry, where this
            // outer connection closes after the inner one.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Sets the headers and method, connects, writes a JSON body only for POST, and returns the
     * status; reading the response body is left to the caller, which this file does for GET only.
     */
    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, JSONObject jsonObject, String requestMethod, String authorization
    ) throws Exception {

        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        // An empty token leaves out the authorization header instead of sending it blank.
        if (!authorization.isEmpty()) {
            urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        }

        urlConnection.setRequestMethod(requestMethod);
        // the JDK's connection, unlike Android's, needs this before connect() to send a body
        if (requestMethod.equals(AuthenticateUserParams.postMethodRequestProperty))
            urlConnection.setDoOutput(true);
        urlConnection.connect();

        // The body goes out after connect() and the writer is closed before getResponseCode, so
        // the whole request is sent before the status is read; a POST with a null object sends an
        // empty body.
        if (requestMethod.equals(AuthenticateUserParams.postMethodRequestProperty)) {
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            if (jsonObject != null) {
                out.write(jsonObject + "");
            }
            out.close();
        }
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * readLine drops the line breaks and the lines are joined with nothing between them. A JSON
     * body still parses, because valid JSON has raw newlines only as whitespace between tokens.
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader reader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(reader);

        StringBuilder responseBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            responseBuilder.append(line);
        }

        return responseBuilder.toString();
    }

    /**
     * Never returns normally. It throws the server's "data" text when the body is JSON, or a fixed
     * parse-failure message when it is not JSON or cannot be read.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {

        // Read a limited amount of the server's response
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder errorBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int bytesRead;

            // Read until we hit our limit or run out of content
            while ((bytesRead = reader.read(buffer)) != -1 &&
                    errorBuilder.length() < 1024 * 1024) {  // 1MB limit

                // Append the read data, but don't exceed our limit
                if (errorBuilder.length() + bytesRead > 1024 * 1024) {
                    // Example: with 1,048,000 chars buffered and a full 1024-char read, 1,049,024
                    // exceeds 1,048,576, so only the remaining 576 chars are kept before stopping.
                    int remaining = 1024 * 1024 - errorBuilder.length();
                    errorBuilder.append(buffer, 0, remaining);
                    break;
                }
                errorBuilder.append(buffer, 0, bytesRead);

                // Stop once a complete JSON object with the "data" field has been received
                if (isCompleteJSONWithData(errorBuilder.toString())) {
                    // Stops early so a body that is already complete need not be read to its end;
                    // until then, the buffer is parsed again after each chunk.
                    break;
                }
            }

            // Parse the received content
            String errorResponse = errorBuilder.toString();

            // Try to parse as JSON and extract the message
            try {
                // A body cut off by the size limit usually fails to parse here and yields the
                // fixed message instead of the server's text.
                JSONObject jsonError = new JSONObject(errorResponse);
                // A missing "data" key gives an empty message, so the caller sees just "Fetch
                // Waivers: "; a non-string value such as an object is passed on as its JSON text.
                String errorMessage = jsonError.has("data") ?
                        String.valueOf(jsonError.get("data")) : "";

                // This is not a JSONException or IOException, so it passes both catch clauses
                // unchanged and reaches fetchWaiverSetDetails.
                throw new Exception(errorMessage);
            } catch (JSONException e) {
                throw new Exception("Failed to parse server response");
            }
        } catch (IOException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * True only when the text so far parses as a whole JSON object with a "data" key; partial text
     * fails to parse and returns false, which keeps the read loop going.
     */
    private boolean isCompleteJSONWithData(String text) {
        try {
            return new JSONObject(text).has("data");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Builds one WaiverSetDTO per array element and appends it to the instance list. Each missing
     * key keeps a default: -1 for ids, "" for text, false for flags, and null for the nested
     * lists.
     */
    private void pasrseWaiverSetJSONObject(JSONArray jsonArray) throws Exception {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // WaiverSetId
            int waiverSetId = -1;
            // Android's getString turns numbers into text, so an id sent as 12 or as "12" both
            // parse; a non-numeric or JSON-null value makes parseInt throw, and that aborts the
            // whole parse.
            if (jsonArray.getJSONObject(i).has("WaiverSetId"))
                waiverSetId = Integer.parseInt(jsonArray.getJSONObject(i).getString("WaiverSetId"));

            // Name
            String name = "";
            if (jsonArray.getJSONObject(i).has("Name"))
                name = jsonArray.getJSONObject(i).getString("Name");

            // IsActive
            boolean isActive = false;
            // parseBoolean gives true only for "true" in any letter case; any other text,
            // including "null", gives false.
            if (jsonArray.getJSONObject(i).has("IsActive"))
                isActive = Boolean.parseBoolean(jsonArray.getJSONObject(i).getString("IsActive"));

            // CreationDate
            String creationDate = "";
            if (jsonArray.getJSONObject(i).has("CreationDate"))
                creationDate = jsonArray.getJSONObject(i).getString("CreationDate");

            // CreatedBy
            String createdBy = "";
            if (jsonArray.getJSONObject(i).has("CreatedBy"))
                createdBy = jsonArray.getJSONObject(i).getString("CreatedBy");

            // LastUpdateDate
            String lastUpdateDate = "";
            if (jsonArray.getJSONObject(i).has("LastUpdatedDate"))
                lastUpdateDate = jsonArray.getJSONObject(i).getString("LastUpdatedDate");

            // LastUpdatedBy
            String lastUpdatedBy = "";
            if (jsonArray.getJSONObject(i).has("LastUpdatedBy"))
                lastUpdatedBy = jsonArray.getJSONObject(i).getString("LastUpdatedBy");

            // Guid
            String guid = "";
            if (jsonArray.getJSONObject(i).has("Guid"))
                guid = jsonArray.getJSONObject(i).getString("Guid");

            // SiteId
            int siteId = -1;
            if (jsonArray.getJSONObject(i).has("Site_id"))
                siteId = Integer.parseInt(jsonArray.getJSONObject(i).getString("Site_id"));

            // SynchStatus
            boolean isSynch = false;
            if (jsonArray.getJSONObject(i).has("SynchStatus"))
                isSynch = Boolean.parseBoolean(jsonArray.getJSONObject(i).getString("SynchStatus"));

            // MasterEntityId
            int masterEntityId = -1;
            if (jsonArray.getJSONObject(i).has("MasterEntityId"))
                masterEntityId = Integer.parseInt(jsonArray.getJSONObject(i).getString("MasterEntityId"));

            // Description
            String description = "";
            if (jsonArray.getJSONObject(i).has("Description"))
                description = jsonArray.getJSONObject(i).getString("Description");

            // WaiverSetDetailDTOList
            ArrayList<WaiverSetDetailsDTO> waiverSetDetailsDTOList = null;
            // When the key is absent the DTO gets null rather than an empty list, so code reading
            // the details must check for null; an empty JSON array gives an empty list.
            if (jsonArray.getJSONObject(i).has("WaiverSetDetailDTOList"))
                waiverSetDetailsDTOList = parseWaiverSetDetailsDTOList(jsonArray.getJSONObject(i).getJSONArray("WaiverSetDetailDTOList"));

            // WaiverSetSigningOptionDTOList
            ArrayList<WaiverSetSigningOptionDTO> waiverSetSigningOptionDTOList = null;
            if (jsonArray.getJSONObject(i).has("WaiverSetSigningOptionDTOList"))
                waiverSetSigningOptionDTOList = parseWaiverSetSigningOption(jsonArray.getJSONObject(i).getJSONArray("WaiverSetSigningOptionDTOList"));

            // IsChanged
            boolean isChanged = false;
            if (jsonArray.getJSONObject(i).has("IsChanged"))
                isChanged = Boolean.parseBoolean(jsonArray.getJSONObject(i).getString("IsChanged"));

            // IsChangedRecursive
            boolean isChangedRecursive = false;
            if (jsonArray.getJSONObject(i).has("IsChangedRecursive"))
                isChangedRecursive = Boolean.parseBoolean(jsonArray.getJSONObject(i).getString("IsChangedRecursive"));

            WaiverSetDTO waiverSetDTO = new WaiverSetDTO(
                    waiverSetId, name, isActive, creationDate, createdBy, lastUpdateDate, lastUpdatedBy, guid, siteId, isSynch, masterEntityId, description,
                    waiverSetDetailsDTOList, waiverSetSigningOptionDTOList, isChanged, isChangedRecursive
            );

            // Elements are appended as they are parsed, so a failure partway leaves the earlier
            // elements of this reply in the list before the exception propagates.
            waiverSetDTOList.add(waiverSetDTO);
        }
    }

    /**
     * Maps each element to a WaiverSetDetailsDTO with the same default-on-missing rule. Only
     * ValidForDays and EffectiveDate also treat a JSON null, which getString returns as "null", as
     * missing.
     */
    private ArrayList<WaiverSetDetailsDTO> parseWaiverSetDetailsDTOList(JSONArray jsonArrayWaiverSetDetailsDTO) throws Exception {
        ArrayList<WaiverSetDetailsDTO> waiverSetDetailsDTOList = new ArrayList<>();
        for (int i = 0; i < jsonArrayWaiverSetDetailsDTO.length(); i++) {
            int waiverSetDetailId = -1;
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("WaiverSetDetailId"))
                waiverSetDetailId = Integer.parseInt(jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("WaiverSetDetailId"));

            // WaiverSetId
            int waiverSetId = -1;
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("WaiverSetId"))
                waiverSetId = Integer.parseInt(jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("WaiverSetId"));

            // Name
            String name = "";
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("Name"))
                name = jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("Name");

            // WaiverFileName
            String waiverFileName = "";
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("WaiverFileName"))
                waiverFileName = jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("WaiverFileName");

            //ValidForDays
            int validFolDays = 0;
            // Example: "ValidForDays": null keeps 0 instead of throwing in parseInt; an absent key
            // keeps 0 as well.
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("ValidForDays")
                    && !jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("ValidForDays").equals("null"))
                validFolDays = Integer.parseInt(jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("ValidForDays"));

            //EffectiveDate
            String effectiveDate = "";
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("EffectiveDate")
                    && !jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("EffectiveDate").equals("null")) {
                effectiveDate = jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("EffectiveDate");
                // Keeps the text before the first "T", so a "yyyy-MM-ddTHH:mm:ss" value becomes
                // the "yyyy-MM-dd" form that validateEffectiveDateOfWaiverSetDetails parses; a
                // value without a T is kept whole.
                effectiveDate = effectiveDate.split("T")[0];
            }

            // IsActive
            boolean isActive = false;
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("IsActive"))
                isActive = Boolean.parseBoolean(jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("IsActive"));

            // CreationDate
            String creationDate = "";
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("CreationDate"))
                creationDate = jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("CreationDate");

            // CreatedBy
            String createdBy = "";
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("CreatedBy"))
                createdBy = jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("CreatedBy");

            // LastUpdateDate
            String lastUpdateDate = "";
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("LastUpdatedDate"))
                lastUpdateDate = jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("LastUpdatedDate");

            // LastUpdatedBy
            String lastUpdatedBy = "";
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("LastUpdatedBy"))
                lastUpdatedBy = jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("LastUpdatedBy");

            // Guid
            String guid = "";
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("Guid"))
                guid = jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("Guid");

            // SiteId
            int siteId = -1;
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("Site_id"))
                siteId = Integer.parseInt(jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("Site_id"));

            // SynchStatus
            boolean isSynch = false;
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("SynchStatus"))
                isSynch = Boolean.parseBoolean(jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("SynchStatus"));

            // MasterEntityId
            int masterEntityId = -1;
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("MasterEntityId"))
                masterEntityId = Integer.parseInt(jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("MasterEntityId"));

            // IsChanged
            boolean isChanged = false;
            if (jsonArrayWaiverSetDetailsDTO.getJSONObject(i).has("IsChanged"))
                isChanged = Boolean.parseBoolean(jsonArrayWaiverSetDetailsDTO.getJSONObject(i).getString("IsChanged"));

            WaiverSetDetailsDTO waiverSetDetailsDTO = new WaiverSetDetailsDTO(
                    waiverSetDetailId, waiverSetId, name, waiverFileName, validFolDays, effectiveDate, isActive, creationDate, createdBy,
                    lastUpdateDate, lastUpdatedBy, guid, siteId, isSynch, masterEntityId, isChanged
            );

            waiverSetDetailsDTOList.add(waiverSetDetailsDTO);

        }
        return waiverSetDetailsDTOList;
    }

    /**
     * Maps each element to a WaiverSetSigningOptionDTO. Missing keys keep the same defaults as in
     * the other parsers, and an empty array gives an empty list.
     */
    private ArrayList<WaiverSetSigningOptionDTO> parseWaiverSetSigningOption(JSONArray jsonObjectWaiverSetSigningOptionDTO) throws Exception {
        ArrayList<WaiverSetSigningOptionDTO> waiverSetSigningOptionDTOList = new ArrayList<>();
        for (int i = 0; i < jsonObjectWaiverSetSigningOptionDTO.length(); i++) {
            //Id
            int id = -1;
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("Id"))
                id = Integer.parseInt(jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("Id"));

            // waiverSetId
            int waiverSetId = -1;
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("WaiverSetId"))
                waiverSetId = Integer.parseInt(jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("WaiverSetId"));

            // LookupValueId
            int lookupValueId = -1;
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("LookupValueId"))
                lookupValueId = Integer.parseInt(jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("LookupValueId"));

            // OptionName
            String optionName = "";
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("OptionName"))
                optionName = jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("OptionName");

            // optionDescription
            String optionDescription = "";
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("OptionDescription"))
                optionDescription = jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("OptionDescription");

            // CreatedBy
            String createdBy = "";
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("CreatedBy"))
                createdBy = jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("CreatedBy");

            // CreationDate
            String creationDate = "";
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("CreationDate"))
                creationDate = jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("CreationDate");

            // LastUpdateDate
            String lastUpdateDate = "";
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("LastUpdatedDate"))
                lastUpdateDate = jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("LastUpdatedDate");

            // LastUpdatedBy
            String lastupdatedby = "";
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("LastUpdatedBy"))
                lastupdatedby = jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("LastUpdatedBy");

            // SiteId
            int siteId = -1;
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("Site_id"))
                siteId = Integer.parseInt(jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("Site_id"));

            // Guid
            String guid = "";
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("Guid"))
                guid = jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("Guid");

            // IsSynch
            boolean isSynch = false;
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("SynchStatus"))
                isSynch = Boolean.parseBoolean(jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("SynchStatus"));

            // MasterEntityId
            int masterEntityId = -1;
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("MasterEntityId"))
                masterEntityId = Integer.parseInt(jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("MasterEntityId"));

            // IsChanged
            boolean isChanged = false;
            if (jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).has("IsChanged"))
                isChanged = Boolean.parseBoolean(jsonObjectWaiverSetSigningOptionDTO.getJSONObject(i).getString("IsChanged"));

            WaiverSetSigningOptionDTO waiverSetSigningOptionDTO = new WaiverSetSigningOptionDTO(
                    id, waiverSetId, lookupValueId, optionName, optionDescription, createdBy, creationDate, lastUpdateDate,
                    lastupdatedby, siteId, guid, isSynch, masterEntityId, isChanged
            );

            waiverSetSigningOptionDTOList.add(waiverSetSigningOptionDTO);

        }
        return waiverSetSigningOptionDTOList;
    }

    /**
     * Returns true when the date is empty, or when it falls on or before today by calendar day. It
     * returns false for a later date and throws ParseException when the text does not match
     * yyyy-MM-dd.
     */
    public boolean validateEffectiveDateOfWaiverSetDetails(String waiverSetDetailEffectiveDate) throws ParseException {
        boolean isValid = true;
        //Validate activation date
        if (!waiverSetDetailEffectiveDate.equals("")) {
            try {
                String pattern = "yyyy-MM-dd";
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Today is formatted and then parsed back so the time of day is dropped; both
                // dates are then midnight of their day and compare by day alone.
                String currentDateInString = new SimpleDateFormat(pattern, Locale.getDefault())
                        .format(new Date());
                Date currentDateObject = format.parse(currentDateInString);
                Date waiverSetDetailActivationDate = format.parse(waiverSetDetailEffectiveDate);

                //Return true if activation date is past or equal date
                if (waiverSetDetailActivationDate.before(currentDateObject)
                        || (waiverSetDetailActivationDate.compareTo(currentDateObject) == 0)) {
                    isValid = true;
                }else{
                    isValid = false;
                }
            } catch (ParseException exception) {
                throw exception;
            }
        }
        return isValid;
    }

    /**
     * Authenticates as the stored system user. It first fetches a PEM public key and the server's
     * seconds-since-epoch value, because both are inputs to the authentication parameters and must
     * be ready before the request is built.
     */
    private void generateToken() throws Exception {

        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);

        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(
                preferencesHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        String publicKey = fetchPkey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(
                Build.ID,
                preferencesHandler.getSharedPreferenceValue(158),
                systemLoginId, systemPassword,
                preferencesHandler.getSharedPreferenceValue(68),
                publicKey,
                secondSinceEpoch,
                context);

        AuthenticateSystemUser authentciateSystemUser =
                new AuthenticateSystemUser(context, preferencesHandler, authSystemUserParams);

        // Only a 400 result turns into the "SystemAuthException" error; any other status returns
        // normally, and the caller then reads whatever token is stored in slot 184.
        if (authentciateSystemUser.authenticatSystemeUser(false) == HttpsURLConnection.HTTP_BAD_REQUEST)
            throw new Exception("SystemAuthException");
    }
}
