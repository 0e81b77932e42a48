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
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceTypeLookUp {

    private String lookUpUrlPath = "Configuration/Lookups?";

    private PreferencesHandler preferencesHandler;
    private Activity context;
    private SourceTypeParam sourceTypeParam;
    private boolean retryingAfterUnauthorized = false;

    public SourceTypeLookUp(Activity context,SourceTypeParam param) {
        this.context = context;
        this.sourceTypeParam = param;
        this.preferencesHandler = new PreferencesHandler(context);
    }


    /**
     *
     * @param baseUrl base URL of the API
     * @throws Exception
     *
     *
     * GETTING LOOK UP VALUES FROM THE API
     *
     * THE CALL TO API WILL BE A HTTPS GET CALL AND IN THE HEADER AUTHORIZATION KEY MUST BE ME ADDED.
     * CONTENT-TYPE IS ALSO ADDED TO THE HEADER.
     *
     */

    public void fetchSourceTypeLookUpValues(String baseUrl) throws Exception{
        HttpsURLConnection   urlConnection = null;
        InputStream in;
        String response ;
        try{
            // baseUrl must end with "/", and the "?" in lookUpUrlPath precedes the source type
            // query parameters.
            String completeUrlString = baseUrl + lookUpUrlPath + sourceTypeParam.getQueryParamsForSourceType();

            // Checked before any connection is opened; the message reaches the caller through the
            // wrapping catch below.
            if(!Utilities.isNetworkAvailable(context)){
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            }
            URL url = new URL(completeUrlString);

            // The cast requires an https URL, so an http base URL fails here.
            urlConnection =(HttpsURLConnection) url.openConnection();
            String authoziationToken;
            // A token is generated only when none is stored, then read back from preferences.
            if(preferencesHandler.getSharedPreferenceValue(184).isEmpty()){
                generateToken();
            }
            authoziationToken = preferencesHandler.getSharedPreferenceValue(184);

            /*
             * INNER METHOD CALL TO SET PROPERTIES,OPEN HTTPS CONNECTION AND RETURN RESPONSE CODE SENT BY THE SERVER
             */
            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection,authoziationToken);
            //HTTP STATUS CODE 200 REPRESENTS A SUCCUSS RESPONSE FROM THE SERVER
            if (statusCode ==  HttpsURLConnection.HTTP_OK) {
                /*
                 * INNER METHOD CALL TO READ THE INPUTSTREAM AND RETURN A STRING RESPONSE
                 */
                response = getResponseFromInputStream(urlConnection);

                //PARSING THE STRING RESPONSES TO JSONOBJECT
                JSONObject lookUpJSONObject = new JSONObject(response);

                /*
                 * PARSING THE LOOK UP VALUES FROM THE DATA ARRAY AND SAVING THEM AS A COMMA SEPARATED STRING
                 */
                if(lookUpJSONObject.has("data")){
                    JSONArray jsonArrayLookUpSourceType = lookUpJSONObject.getJSONArray("data");
                    if(jsonArrayLookUpSourceType.length() > 0){
                        String sourceTypeLookUpValue = parseSourceTypeLookUpValueArray(jsonArrayLookUpSourceType);
                        // Saved only for a non-empty data array; otherwise the previously stored
                        // value stays.
                        preferencesHandler.saveSharedPrefProperty(213, sourceTypeLookUpValue.toString());
                    }
                }
                //SERVER RESPONSE INVALID AUTHENTICATION ERROR
            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // Retries on 401 only when both system credentials are stored; otherwise it
                // returns with nothing saved. The retry uses a fresh token and always the https
                // base URL, and a second 401 returns with nothing saved.
                if(!retryingAfterUnauthorized && !EncryptedPreferencesHandler.getPreferences("SystemUserId",context).isEmpty() && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword",context).isEmpty()) {
                    retryingAfterUnauthorized = true;
                    try {
                        generateToken();
                        fetchSourceTypeLookUpValues(AuthenticateUserParams.getBaseUrl(preferencesHandler,true));
                    } finally {
                        retryingAfterUnauthorized = false;
                    }
                }
            }else{
                in = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(in);
            }

        } catch (Exception e) {
            // Every failure is rethrown as a plain Exception with this prefix, so the original
            // exception type is not kept.
            throw new Exception("Source TypeLook: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /***
     * @param urlConnection
     * @param authorization
     * @return
     * @throws Exception
     * METHOD TO SET PROPERTIES FOR GET REQUEST
     * ADDING CONTENT TYPE AND AUTHORIZATION KEY TO THE HEADER OF THE REQUEST
     * SETTING THE REQUEST METHOD
     * OPENING THE HTTPS CONNECTION
     * RETURNING THE STATUS CODE GIVEN BY THE SERVER
     */
    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection,String authorization) throws Exception {

        // Headers and method must be set before connect(); HttpURLConnection rejects them once
        // connected.
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
        urlConnection.connect();
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /***
     * @param inputStream
     * @throws Exception
     * HANDLING THE ERROR COMING FROM THE SERVER ONLY CONSIDERING THE MESSAGE FROM THE DATA TAG IS CONSIDERED
     *
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder response = new StringBuilder();
            char[] buffer = new char[1024];
            int bytesRead;

            // Reading stops at 1 MiB of characters or at the end of the stream.
            while ((bytesRead = rd.read(buffer)) != -1 && response.length() < 1024 * 1024) {
                // Trims the last chunk to fit the cap, e.g. 1,048,000 chars held plus 1024 read
                // appends only 576.
                if (response.length() + bytesRead > 1024 * 1024) {
                    int remainingSpace = 1024 * 1024 - response.length();
                    response.append(buffer, 0, remainingSpace);
                    break;
                }
                response.append(buffer, 0, bytesRead);
            }

            String resp = response.toString();
            JSONObject jsonObject = new JSONObject(resp);
            String exceptionMessage = "";
            if (jsonObject.has("data")) {
                exceptionMessage = String.valueOf(jsonObject.get("data"));
            }
            // Always throws; the message is the data value, or empty when the key is absent. This
            // exception is not caught by the clause below, so it reaches the caller.
            throw new Exception(exceptionMessage);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {

        StringBuilder response;
        InputStream in = null;
        in = new BufferedInputStream(urlConnection.getInputStream());

        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        response = new StringBuilder();
        String line;
        // readLine drops line breaks, so lines are joined with no separator.
        while ((line = bufferedReader.readLine()) != null)
            response.append(line);
        return response.toString();
    }

    private String parseSourceTypeLookUpValueArray(JSONArray jsonArray) throws Exception{

        List<String> sourceTypeArray = new LinkedList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Every data element needs a LookupValuesDTOList array and every entry a LookupValue
            // string, or a JSONException is thrown. Values from all elements are flattened in
            // order.
            JSONArray LookUpValuesList = (JSONArray) jsonArray.getJSONObject(i).get("LookupValuesDTOList");
            for (int j = 0; j < LookUpValuesList.length(); j++) {
                String lookUpValue = LookUpValuesList.getJSONObject(j).getString("LookupValue");
                sourceTypeArray.add(lookUpValue);
            }
        }
        String swappedLookupString = swapKioskAndNoneLookUpValues(sourceTypeArray);
        return swappedLookupString;
    }

    /**
     * Swaps the last KIOSK and last NONE entries, matched ignoring case, only when both exist, and
     * changes the passed list. Example: [NONE, A, KIOSK] gives "KIOSK,A,NONE"; an empty list gives
     * "".
     */
    public String swapKioskAndNoneLookUpValues(List<String> sourceTypeList){

        int  kioskOptionSwappingIndex = -1,noneOptionSwappingIndex = -1;
        for(int i = 0 ; i < sourceTypeList.size() ; i++){
            if(sourceTypeList.get(i).equalsIgnoreCase("NONE")) {
                noneOptionSwappingIndex = i;
            }
            if(sourceTypeList.get(i).equalsIgnoreCase("KIOSK")){
                kioskOptionSwappingIndex = i;
            }
        }
        if (kioskOptionSwappingIndex >= 0 && noneOptionSwappingIndex >= 0) {
            Collections.swap(sourceTypeList, kioskOptionSwappingIndex, noneOptionSwappingIndex);
        }

        String swappedLookUp = "";
        for(int k = 0 ; k < sourceTypeList.size() ; k++){
            if(swappedLookUp.equals("")){
                swappedLookUp = sourceTypeList.get(k);
            }else{
                swappedLookUp += ","+sourceTypeList.get(k);
            }
        }
        return swappedLookUp;
    }

    private void generateToken() throws Exception {

        //GETTING SYSTEM USER CREDENTIALS
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);

        //GET PUBLIC KEY
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158), Build.ID, "PEM");//fetch Pkey
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        String publicKey = fetchPkey.fetchPublickKey();

        //FETCH SERVER TIME IN EPOCH
        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        //AUTHENTICATE SYSTEM USER
        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID, preferencesHandler.getSharedPreferenceValue(158),
                systemLoginId, systemPassword, preferencesHandler.getSharedPreferenceValue(68), publicKey, secondSinceEpoch, context);
        AuthenticateSystemUser authSystemUser = new AuthenticateSystemUser(context, preferencesHandler, authSystemUserParams);
        int systemAuthStatus = authSystemUser.authenticatSystemeUser(false);
        // Only a 400 status raises an error; any other status returns normally.
        if (systemAuthStatus == HttpsURLConnection.HTTP_BAD_REQUEST) {
            throw new Exception("SystemAuthException");
        }
    }




}
