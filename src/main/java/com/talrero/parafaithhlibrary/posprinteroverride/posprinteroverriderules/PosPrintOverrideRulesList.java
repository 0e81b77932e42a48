/*
 * Loads POS printer override rules from a server endpoint or from a Gson JSON string, keeps them
 * in one list, and answers lookups against that list. A fetch builds the URL from the stored base
 * URL and the params' query string, then makes sure a token is stored, calling generateToken if it
 * is not. It then sends the request and parses the "data" array of a 200 response into DTOs
 * appended to the shared list. A 401 triggers one token regeneration and a recursive retry, and
 * any other status becomes an exception carrying the error body's "data" field. getGsonString and
 * the String constructor serialize the list and rebuild it.
 */
package com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules;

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
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionDTO;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPrintOverrideRulesList {

    /**
     * Ends with '?' so the generated query string can be appended directly.
     */
    private final String posPrinterOverrideRulesAPI = "POS/POSPrinterOverrideRules?";

    PreferencesHandler preferencesHandler;
    private PosPrinterOverrideRuleParams posPrinterOverrideRuleParams;

    Activity context;
    /**
     * Passed to getBaseUrl; nothing in this class changes it, so fetched URLs are built with it
     * set to true.
     */
    private boolean isSSLCallRequired = true;
    /**
     * Limits a fetch to one 401 retry: it is set before the recursive call and reset in a finally
     * block, so a second 401 inside the retry goes to error handling instead of recursing again.
     */
    private boolean isTokenRetried = false;
    /**
     * Shared by parsing, lookup and serialization methods, and handed out by reference from the
     * getter and from fetch.
     */
    ArrayList<PosPrintOverrideRuleDTO> posPrintOverrideRuleDTOList;

    /**
     * Starts with an empty list so lookups work before any fetch or deserialization.
     */
    public PosPrintOverrideRulesList(){
        posPrintOverrideRuleDTOList = new ArrayList<>();
    }

    public PosPrintOverrideRulesList(Activity context, PreferencesHandler preferencesHandler
            , PosPrinterOverrideRuleParams posPrinterOverrideRuleParams){
        this();
        this.context = context;
        this.preferencesHandler = preferencesHandler;
        this.posPrinterOverrideRuleParams = posPrinterOverrideRuleParams;
    }

    /**
     * A null or empty string leaves the empty list in place; otherwise Gson replaces it, so this
     * accepts the output of getGsonString.
     */
    public PosPrintOverrideRulesList(String posPrinterOverrideRulesGsonString){
        this();
        if(posPrinterOverrideRulesGsonString != null && posPrinterOverrideRulesGsonString.compareTo("") != 0)
        {
            Type type = new TypeToken<ArrayList<PosPrintOverrideRuleDTO>>(){}.getType();
            posPrintOverrideRuleDTOList = new Gson().fromJson(posPrinterOverrideRulesGsonString, type);
        }
    }

    public ArrayList<PosPrintOverrideRuleDTO> getPosPrintOverrideRuleDTOList() {
        return posPrintOverrideRuleDTOList;
    }

    /**
     * Parsed rules are appended rather than replacing earlier ones, so calling this twice on one
     * instance stores each rule twice.
     */
    public ArrayList<PosPrintOverrideRuleDTO> fetchPosPrinterOverrideRuleList() throws Exception{

        HttpsURLConnection urlConnection = null;

        try {
            String queryString = posPrinterOverrideRuleParams.generateQueryStringForPosPrinterRule();
            String posPrinterOverrideRulesCompleteAPI = AuthenticateUserParams.getBaseUrl(preferencesHandler, isSSLCallRequired)
                    + posPrinterOverrideRulesAPI + queryString;

            // Thrown inside the try, so the caller gets this message with the fetch caption in
            // front of it.
            if (!Utilities.isNetworkAvailable(context)) {
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            }

            URL uri = new URL(posPrinterOverrideRulesCompleteAPI);
            // The cast assumes the base URL uses https; openConnection does not contact the server
            // yet.
            urlConnection = (HttpsURLConnection) uri.openConnection();

            if (preferencesHandler.getSharedPreferenceValue(184).isEmpty()) { //check if the token is available or not
                generateToken();
            }

            // Read after the optional generation so the request carries whatever this slot holds
            // at that point.
            final String authoziationToken = preferencesHandler.getSharedPreferenceValue(184);
            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, AuthenticateUserParams.getMethodRequestProperty,
                    authoziationToken);

            // A missing or empty "data" array leaves the list unchanged, and it is still returned.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject posPrinterOverrideRulesJSONObject = new JSONObject(response);
                if(posPrinterOverrideRulesJSONObject.has("data")){
                    final JSONArray jsonArray = posPrinterOverrideRulesJSONObject.getJSONArray("data");
                    if(jsonArray.length() > 0) {
                        parsePOSMachineJSONObject(jsonArray);
                    }
                }
            }
            else if(statusCode == 401){
                // Retries only once per call and only when stored system user credentials exist to
                // build a new token.
                if(!isTokenRetried && !EncryptedPreferencesHandler.getPreferences("SystemUserId",context).isEmpty()
                        && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword",context).isEmpty()){
                    generateToken();
                    //call the same method again
                    isTokenRetried = true;
                    // The retry opens its own connection and appends into the same list, so its
                    // return value is not needed here.
                    try {
                        fetchPosPrinterOverrideRuleList();
                    } finally {
                        isTokenRetried = false;
                    }
                }
                else {
                    // Without credentials, or after a retry was already used, the 401 body is
                    // reported like any other error.
                    handleServerErrorResponse(new BufferedInputStream(urlConnection.getErrorStream()));
                }
            }
            else {
                InputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(errorStream);
            }
        }
        catch (Exception e){
            // Every failure is rethrown here as a plain Exception, including the one from
            // handleServerErrorResponse, with the caption prefixed; the original exception type
            // and stack trace are dropped.
            throw new Exception(context.getResources().getString(R.string.fetchPosPrintersOverrideRulesCaption)
                    + e.getMessage());
        }
        finally {
            // Runs on success and on failure, so each attempt's connection is closed; the retry
            // closes its own connection.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return posPrintOverrideRuleDTOList;
    }

    /**
     * Headers and method must be set before connect(); getResponseCode then sends the request and
     * waits for the status line.
     */
    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, String methodRequestProperty,
                                                    String authoziationToken) throws Exception{
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType,AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey,authoziationToken);
        urlConnection.setRequestMethod(methodRequestProperty) ;
        urlConnection.connect();
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * readLine drops line terminators, so a multi-line body is joined into one line, which is
     * harmless for JSON parsing.
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String inputString;
        while ((inputString = bufferedReader.readLine()) != null) {
            stringBuilder.append(inputString);
        }
        return stringBuilder.toString();
    }

    /**
     * Never returns normally: it throws with the body's "data" value, with an empty message if
     * that key is absent, or with a fixed parse-failure message on an I/O or JSON error.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {

        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {

            // Set a threshold for data size to parse partially
            final int MAX_SIZE = 1024 * 1024; // 1 MB
            StringBuilder responseData = new StringBuilder();
            char[] buffer = new char[1024];
            int bytesRead;

            // Read data in chunks up to the MAX_SIZE
            while ((bytesRead = br.read(buffer)) != -1 && responseData.length() < MAX_SIZE) {
                // Ensure we don't exceed MAX_SIZE
                if (responseData.length() + bytesRead > MAX_SIZE) {
                    // With 1,048,000 chars buffered and a full 1024-char read, 1,049,024 would
                    // exceed the 1,048,576 cap, so only 576 chars are kept before stopping.
                    int remainingSpace = MAX_SIZE - responseData.length();
                    responseData.append(buffer, 0, remainingSpace);
                    break;
                }
                responseData.append(buffer, 0, bytesRead);
                // Check if partial data contains the "data" key
                if (responseData.toString().contains("\"data\"") && isCompleteJsonObject(responseData.toString())) {
                    break; // Stop reading once required content is found
                }
            }
            // Text cut off at the size cap usually fails to parse here and ends in the generic
            // parse-failure message.
            JSONObject jsonObject = new JSONObject(responseData.toString());
            // String.valueOf turns a nested object or array into its JSON text, so the message is
            // not always a plain sentence.
            String errorMessage = jsonObject.has("data") ? String.valueOf(jsonObject.get("data")) : "";
            // Throw exception with the extracted data field or an empty message
            throw new Exception(errorMessage);
        } catch (IOException | JSONException ex) {
            // Rethrow with a meaningful message
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Decides completeness by attempting a full parse; any JSONException counts as incomplete.
     */
    private boolean isCompleteJsonObject(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Each field is read as a string and converted. A missing key or a non-integer numeric text
     * throws, and rules already added before the failing element stay in the list.
     */
    private void parsePOSMachineJSONObject(JSONArray posPrinterOverrideRulesArray) throws Exception{
        for(int i = 0; i < posPrinterOverrideRulesArray.length(); i++){
            final int posPrinterOverrideRuleId = Integer.parseInt(posPrinterOverrideRulesArray.getJSONObject(i).getString("POSPrinterOverrideRuleId"));
            final int posPrinterId = Integer.parseInt(posPrinterOverrideRulesArray.getJSONObject(i).getString("POSPrinterId"));
            final int posPrinterOverrideOptionId = Integer.parseInt(posPrinterOverrideRulesArray.getJSONObject(i).getString("POSPrinterOverrideOptionId"));
            final String optionItemCode = posPrinterOverrideRulesArray.getJSONObject(i).getString("OptionItemCode");
            final String itemSourceColumnGuid = posPrinterOverrideRulesArray.getJSONObject(i).getString("ItemSourceColumnGuid");
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other text
            // becomes false.
            final boolean defaultOption = Boolean.parseBoolean(posPrinterOverrideRulesArray.getJSONObject(i).getString("DefaultOption"));
            final boolean isActive = Boolean.parseBoolean(posPrinterOverrideRulesArray.getJSONObject(i).getString("IsActive"));
            final int siteId = Integer.parseInt(posPrinterOverrideRulesArray.getJSONObject(i).getString("SiteId"));
            final int masterEntityId = Integer.parseInt(posPrinterOverrideRulesArray.getJSONObject(i).getString("MasterEntityId"));
            final String Guid = posPrinterOverrideRulesArray.getJSONObject(i).getString("Guid");

            PosPrintOverrideRuleDTO posPrintOverrideRuleDTO = new PosPrintOverrideRuleDTO(posPrinterOverrideRuleId,
                    posPrinterId, posPrinterOverrideOptionId, optionItemCode, itemSourceColumnGuid, defaultOption,isActive,
                    siteId, masterEntityId, Guid);

            posPrintOverrideRuleDTOList.add(posPrintOverrideRuleDTO);
        }

    }

    /**
     * Builds a comma-separated list of distinct option ids; an empty list gives "". HashSet
     * iteration order is unspecified, so ids 3, 5 and 3 may come out as "3,5" or "5,3".
     */
    public String getPOSPrinterOverrideOptionIdInCommaSeperatedFormat(){
        String pOSPrinterOverrideOptionId = "";

        Set<Integer> posPrinterOverrideOptionId = new HashSet<Integer>();

        for(int iterate = 0; iterate < posPrintOverrideRuleDTOList.size(); iterate++){
            posPrinterOverrideOptionId.add(posPrintOverrideRuleDTOList.get(iterate).getPosPrinterOverrideOptionId());
        }

        Iterator<Integer> itr = posPrinterOverrideOptionId.iterator();

        while(itr.hasNext()){
            // The variable still refers to the initial literal only until the first id is added,
            // so only the first id is written without a leading comma.
            if(pOSPrinterOverrideOptionId == ""){
                pOSPrinterOverrideOptionId = itr.next().toString();
            }
            else{
                pOSPrinterOverrideOptionId = pOSPrinterOverrideOptionId + "," + itr.next().toString();
            }
        }

        return pOSPrinterOverrideOptionId;
    }

    /**
     * An empty list gives "", which the String constructor turns back into an empty list.
     */
    public String getGsonString() {
        String gsonStringOfPrinterOverrideRulesList = "";
        if(posPrintOverrideRuleDTOList != null && posPrintOverrideRuleDTOList.size() != 0){
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            gsonStringOfPrinterOverrideRulesList = gson.toJson(posPrintOverrideRuleDTOList);
        }
        return gsonStringOfPrinterOverrideRulesList;
    }

    /**
     * Returns the first rule whose printer id and option id both match and whose option item code
     * equals "RECEIPT" ignoring case, or null if none match. A null option DTO throws as soon as
     * the list has a rule to compare.
     */
    public PosPrintOverrideRuleDTO getTrxPosPrinterOverrideRules(int thisPosPrinterId,
                                                                 PosPrinterOverrideOptionDTO posPrinterOverrideOptionDTO){

        boolean ruleIdFound = false;
        PosPrintOverrideRuleDTO posPrintOverrideRuleDTO = null;
        // The flag stops the loop right after a match, so the variable still holds the matching
        // rule when the loop exits.
        for(int ruleIterator = 0; ruleIterator < posPrintOverrideRuleDTOList.size() && !ruleIdFound; ruleIterator++){
            posPrintOverrideRuleDTO = posPrintOverrideRuleDTOList.get(ruleIterator);
            if(posPrintOverrideRuleDTO.getPosPrinterId() == thisPosPrinterId
                    && posPrintOverrideRuleDTO.getPosPrinterOverrideOptionId() == posPrinterOverrideOptionDTO.getPosPrinterOverrideOptionId()
                    && posPrintOverrideRuleDTO.getOptionItemCode().equalsIgnoreCase("RECEIPT")){
                ruleIdFound = true;
            }
        }
        // The variable keeps the last rule examined even when nothing matched, so the flag decides
        // whether it is returned.
        return ruleIdFound ? posPrintOverrideRuleDTO : null;
    }

    /**
     * Reads the stored system user credentials, fetches a public key and the server's seconds
     * since epoch, then authenticates. The key and time must be fetched first because the
     * authentication params are built from them.
     */
    private void generateToken() throws Exception  {
        final String systemLoginId  = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        final String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);

        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158) ,Build.ID,"PEM");

        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        final String publicKey = fetchPkey.fetchPublickKey();


        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        final String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();


        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID, preferencesHandler.getSharedPreferenceValue(158),
                systemLoginId, systemPassword, preferencesHandler.getSharedPreferenceValue(68), publicKey,secondSinceEpoch,context);

        AuthenticateSystemUser authenticatSystemUser = new AuthenticateSystemUser(context, preferencesHandler, authSystemUserParams);

        int systemAuthStatusCode = authenticatSystemUser.authenticatSystemeUser(false);

        // Only a 400 status raises an exception; any other status returns silently, and the caller
        // then uses whatever the token slot holds.
        if (systemAuthStatusCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
            throw new Exception("SystemAuthException");
        }
    }
}
