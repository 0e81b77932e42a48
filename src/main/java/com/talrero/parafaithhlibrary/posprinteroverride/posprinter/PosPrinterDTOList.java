/*
 * Fetches the POS machines for a site over HTTPS, keeps only the printers whose printer type
 * matches a stored value, and serialises that printer list to and from a Gson string. The
 * three-argument constructor must be used before calling fetchPOSPrinterDTOList, which builds the
 * URL, ensures an authorization token exists, sends a GET request and hands the JSON body to
 * parsePOSMachineJSONObject. A 401 reply triggers one token refresh and a recursive retry, guarded
 * by isTokenRetried. The other constructors and getters only read or reshape the in-memory list.
 */
package com.talrero.parafaithhlibrary.posprinteroverride.posprinter;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPrinterDTOList
{

    /**
     * Starts empty in every constructor, so the getters never see null unless the Gson constructor
     * sets it from a JSON literal that decodes to null; fetch results are appended to it, not
     * swapped in.
     */
    private ArrayList<PosPrinterDTO> posPrinterDTOList;
    private PosPrinterParams posPrinterParams;
    /**
     * Ends with "?" so the query string from PosPrinterParams can be appended with no separator.
     */
    private final String posPrinterAPI = "POS/POSMachines?";
    private PreferencesHandler preferencesHandler;
    private Activity context;
    /**
     * Passed to AuthenticateUserParams.getBaseUrl when building the request URL; being
     * package-private, other classes in this package can change it before a fetch.
     */
    boolean isSSLCallRequired = true;
    /**
     * Limits the 401 handling to one token refresh per call chain, so a server that keeps
     * rejecting the new token cannot cause endless recursion.
     */
    private boolean isTokenRetried = false;

    public PosPrinterDTOList()
    {
        posPrinterDTOList = new ArrayList<>();
    }

    /**
     * Supplies the params, preferences and context that fetchPOSPrinterDTOList and generateToken
     * read; an instance made with another constructor has these as null and can only hold data.
     */
    public PosPrinterDTOList(PosPrinterParams posPrinterParams, PreferencesHandler preferencesHandler, Activity context)
    {
        this();
        this.posPrinterParams = posPrinterParams;
        this.preferencesHandler = preferencesHandler;
        this.context = context;

    }

    /**
     * Rebuilds a list from the text produced by getGsonString; null or an empty string leaves the
     * list empty, which matches getGsonString returning "" for an empty list.
     */
    public PosPrinterDTOList(String posPrinterGSONString)
    {
        this();

        //Define the Type for the list
        if(posPrinterGSONString != null && posPrinterGSONString.compareTo("") != 0) {
            Type type = new TypeToken<ArrayList<PosPrinterDTO>>() {
            }.getType();

            //Use Gson to convert the JSON to a list of POS printers
            ArrayList<PosPrinterDTO> posPrinterDTOList = new Gson().fromJson(posPrinterGSONString, type);

            this.posPrinterDTOList = posPrinterDTOList;
        }
    }

    public ArrayList<PosPrinterDTO> getPosPrinterDTOList()
    {
        return posPrinterDTOList;
    }

    /**
     * Any failure, including the network check, a 401 with no stored credentials or a server
     * error, is rethrown as one Exception whose message is the fetch caption followed by the
     * cause's message. On success the matching printers are appended to posPrinterDTOList.
     */
    public void fetchPOSPrinterDTOList() throws Exception {
        HttpsURLConnection urlConnection = null;
        try
        {
            //Generate the query string for the POS machines API call
            String queryString = posPrinterParams.generateQueryStringForPOSPrinterAPICall();
            //Append POS printer API to the baseUrl and with Query String for the final POS machines API call
            String posPrinterCompleteAPIUrl = AuthenticateUserParams.getBaseUrl(preferencesHandler,isSSLCallRequired)+posPrinterAPI + queryString;

            //Network calls need an available network
            if (!Utilities.isNetworkAvailable(context)) {
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            }
            URL uri = new URL(posPrinterCompleteAPIUrl);

            //Open the HTTPS Connection and make a get request to the server to fetch the POS machines
            urlConnection = (HttpsURLConnection) uri.openConnection();
            // The token is read back from preferences after generateToken, not returned by it, so
            // the header uses whatever value is stored under that key at that point.
            if(preferencesHandler.getSharedPreferenceValue(184).isEmpty()) {
                // fetch an authorization token
                generateToken();
            }
            String authoziationToken = preferencesHandler.getSharedPreferenceValue(184);
            int statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection,AuthenticateUserParams.getMethodRequestProperty,authoziationToken);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Get the response as a single string
                String response = getResponseFromInputStream(urlConnection);
                JSONObject posMachinesJSONObject = new JSONObject(response);
                // A missing or null "data" member on a 200 reply is not an error; the list simply
                // stays as it was.
                if (posMachinesJSONObject.has("data") &&
                        !posMachinesJSONObject.isNull("data")) {
                    JSONArray jsonArray = posMachinesJSONObject.getJSONArray("data");
                    if (posMachinesJSONObject.length() > 0) {
                        parsePOSMachineJSONObject(jsonArray);
                    }
                }
            } else if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !isTokenRetried){
                if(!(EncryptedPreferencesHandler.getPreferences("SystemUserId", context).isEmpty())
                        && !(EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context).isEmpty())){
                    isTokenRetried = true;
                    try {
                        generateToken();
                        fetchPOSPrinterDTOList();
                    } finally {
                        isTokenRetried = false;
                    }
                } else {
                    // Without stored credentials no retry is attempted and the 401 body is
                    // reported like any other server error.
                    handleServerErrorResponse(new BufferedInputStream(urlConnection.getErrorStream()));
                }
            } else {
                // Server returned only error message in response
                InputStream it = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(it);
            }

        }
        catch(Exception e)
        {
            throw new Exception(context.getResources().getString(R.string.fetchPosPrinterCaption)+e.getMessage());
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Headers and method must be set before connect(). getResponseCode() then sends the request
     * and blocks until the status line arrives.
     */
    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, String requestMethod, String authorization) throws Exception
    {
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey,authorization);
        urlConnection.setRequestMethod(requestMethod);
        urlConnection.connect();
        // statusCode of the server
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    /**
     * readLine strips line breaks, so a multi-line body is joined into one line. This is harmless
     * for JSON parsing.
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        //Retrieve the server response in a stream
        InputStream it = new BufferedInputStream(urlConnection.getInputStream());
        //Convert the input stream to the string
        InputStreamReader read = new InputStreamReader(it);
        BufferedReader buff = new BufferedReader(read);
        StringBuilder dta = new StringBuilder();
        String chunks;
        while ((chunks = buff.readLine()) != null) {
            dta.append(chunks);
        }
        return dta.toString();
    }

    /**
     * Never returns normally. It throws either the text of the body's "data" member (an empty
     * message if there is none) or a fixed parse-failure message when the body cannot be read or
     * is not a JSON object. The Exception thrown inside the try is not an IOException or
     * JSONException, so the catch does not replace it.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder buffer = new StringBuilder();
            char[] chunk = new char[1024];
            int read;
            // Read at most 1 MB
            while ((read = reader.read(chunk)) != -1 && buffer.length() < 1024 * 1024) {
                // Caps the buffer at exactly 1,048,576 characters: with 1,048,000 already buffered
                // and 1,024 just read, only 576 are appended before stopping.
                if (buffer.length() + read > 1024 * 1024) {
                    buffer.append(chunk, 0, 1024 * 1024 - buffer.length());
                    break;
                }
                buffer.append(chunk, 0, read);
            }
            String response = buffer.toString();
            // Search for our specific tag "data" in response
            JSONObject jsonObject = new JSONObject(response);
            String s = jsonObject.has("data")
                    ? String.valueOf(jsonObject.get("data"))
                    : "";
            throw new Exception(s);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Each element of the array must contain a "PosPrinterDtoList" array, and each printer must
     * supply every listed key. A missing key or a non-numeric id throws and ends the parse, while
     * printers already added stay in the list.
     */
    private void parsePOSMachineJSONObject(JSONArray posMachineJSONArray) throws Exception
    {
        int posPrinterId = 0;
        int printerId = 0;
        int secondaryPrinterId=0;
        int orderTpeGroupId = 0;
        int posMachineId = 0;
        int posTypeId =0;
        int printTemplateId =0;
        String printerName = "";
        String printerLocation = "";
        boolean isActive = false;
        String guid = "";
        int siteId=0;
        int printerTypeId = 0;
        PosPrinterDTO posPrinterDTO;
        //Printer type id to check, so that only POS printers of the selected printer type are added to the posPrinter list
        int lookupValueId = Integer.parseInt(preferencesHandler.getSharedPreferenceValue(220));

        for(int i=0;i<posMachineJSONArray.length();i++)
        {
            JSONArray posPrinterJSONArray = posMachineJSONArray.getJSONObject(i).getJSONArray("PosPrinterDtoList");
            for(int printerJSONArrayIterator=0;printerJSONArrayIterator<posPrinterJSONArray.length();printerJSONArrayIterator++)
            {
                posPrinterId = Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("POSPrinterId"));
                printerId = Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("PrinterId"));
                secondaryPrinterId=Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("SecondaryPrinterId"));
                orderTpeGroupId = Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("OrderTypeGroupId"));
                posMachineId = Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("POSMachineId"));
                posTypeId = Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("POSTypeId"));
                printTemplateId = Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("PrintTemplateId"));
                printerName=posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("PrinterName");
                printerLocation=(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("PrinterLocation"));
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text becomes false.
                isActive = Boolean.parseBoolean(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("IsActive"));
                guid = (posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("GUID"));
                siteId=Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("SiteId"));
                printerTypeId=Integer.parseInt(posPrinterJSONArray.getJSONObject(printerJSONArrayIterator).getString("PrinterTypeId"));


                // Printers of other types are skipped. For example, with a stored value of 3, a
                // printer with PrinterTypeId 3 is added and one with 5 is not.
                if(lookupValueId == printerTypeId){
                    posPrinterDTO = new PosPrinterDTO(posPrinterId,printerId,secondaryPrinterId,orderTpeGroupId,posMachineId,posTypeId,
                            printTemplateId, printerName,printerLocation,isActive,guid,siteId,printerTypeId);
                    posPrinterDTOList.add(posPrinterDTO);
                }
            }
        }
    }

    /**
     * Duplicate ids are collapsed by the HashSet, whose iteration order is not tied to list order.
     * For example, ids 7, 2, 7 yield "2,7" or "7,2", and an empty list yields "".
     */
    public String getPOSPrinterIdInCommaSeperatedFormat()
    {
        String posPrinterIDParamValue = "";
        Set<Integer> posPrinterIdList = new HashSet<>();
        String commaSeperatedPOSPrinterId;
        for(int i=0;i<posPrinterDTOList.size();i++)
            posPrinterIdList.add(posPrinterDTOList.get(i).getPosPrinterId());

        Iterator<Integer> iterate = posPrinterIdList.iterator();
        while (iterate.hasNext()) {
            // The first id starts the string and each later id is prefixed with a comma, so no
            // leading or trailing comma appears.
            if(posPrinterIDParamValue == "")
                posPrinterIDParamValue = iterate.next().toString();
            else
            {
                commaSeperatedPOSPrinterId = iterate.next().toString();
                posPrinterIDParamValue = posPrinterIDParamValue+","+commaSeperatedPOSPrinterId;

            }
        }
        return posPrinterIDParamValue;
    }

    /**
     * Returns "" for a null or empty list rather than "[]", which the String constructor treats as
     * no data.
     */
    public String getGsonString()
    {
        String s = "";
        if(posPrinterDTOList !=null && posPrinterDTOList.size() !=0) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            s = gson.toJson(posPrinterDTOList);
        }
        return s;
    }

    //fetch POSPrinterId from list method
    public int getPOSPrinterIdFromOrderGroupId(int trxOrderTypeGroupId)
    {
        int posPrinterId = -1;
        PosPrinterDTO posPrinterDTO;
        boolean posPrinterIdFound = false;

        // Stops at the first match. With printers whose order type group ids are 4, 9, 9, asking
        // for 9 returns the second printer's POS printer id, and asking for 1 returns -1.
        for(int i=0;i<posPrinterDTOList.size() && !posPrinterIdFound;i++)
        {
            posPrinterDTO = posPrinterDTOList.get(i);
            if(trxOrderTypeGroupId == posPrinterDTO.getOrderTypeGroupId())
            {
                posPrinterId = posPrinterDTO.getPosPrinterId();
                posPrinterIdFound = true;
            }

        }

        return posPrinterId;
    }

    //printer id of the first POS printer, or -1 if there is none
    public int getPrinterId()
    {
        PosPrinterDTO posPrinterDTO;
        int printerId = -1;

            // Only the first printer in list order is consulted; the rest are ignored.
            if(!posPrinterDTOList.isEmpty())
            {
                posPrinterDTO = posPrinterDTOList.get(0);

                printerId=posPrinterDTO.getPrinterId();

            }
        return   printerId      ;

    }


    /**
     * Needs the stored system user id and password, the public key and the server's
     * seconds-since-epoch value, and fetches the last two before the authentication params are
     * built because those params take them. Only a 400 result is turned into an exception; any
     * other result returns normally.
     */
    private void generateToken() throws Exception
    {
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);

        //First fetch the public key as it required for authentication of the System User
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        String publicKey = fetchPkey.fetchPublickKey();

        //Fetch the seconds since Epoch as it is required by the authentication API
        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID, preferencesHandler.getSharedPreferenceValue(158), systemLoginId,
                systemPassword, preferencesHandler.getSharedPreferenceValue(68), publicKey, secondSinceEpoch, context);
        AuthenticateSystemUser authSystemUser = new AuthenticateSystemUser(context, preferencesHandler, authSystemUserParams);
        if (authSystemUser.authenticatSystemeUser(false) == 400) {
            throw new Exception("SystemAuthException");
        }
    }
}
