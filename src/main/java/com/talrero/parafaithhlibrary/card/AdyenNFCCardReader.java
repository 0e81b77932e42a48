/*
 * Reads an NFC card through a networked payment terminal in one blocking exchange. It posts a
 * card-acquisition request, takes the card UID from the reply, and then sends a follow-up request
 * built for success or failure. sendRequest does the HTTPS work for all three request kinds, which
 * AdyenNFCCardReaderParams builds. On success, the first eight UID characters go into cardNumber
 * and are passed to the inherited handleCompletionOfCardRead on the UI thread. Exceptions inside
 * startCardSearch are rethrown as InvalidCardReaderRequestException.
 */
package com.talrero.parafaithhlibrary.card;

import android.app.Activity;
import android.provider.Settings;
import android.util.Base64;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AdyenNFCCardReader extends CardReader {
    /**
     * getCardNumberLength reports this value, which matches the eight characters cut from the UID.
     */
    private static int CARDNUMBER_LENGTH = 8;
    /**
     * This stays null until a UID is read, and the UI-thread callback checks it before completing
     * the read.
     */
    String cardNumber;
    private PreferencesHandler preferencesHandler;


    private Activity activity;
    /**
     * sendRequest passes this to setConnectTimeout, so the 150000 ms (150 seconds) limit covers
     * connecting but not reading the reply.
     */
    int adyenTransactionTimeout = 150000;




    public AdyenNFCCardReader(Activity activity) {
        this.activity = activity;
        preferencesHandler = new PreferencesHandler(activity);

    }




    @Override
    public void startCardSearch() throws InvalidCardReaderRequestException {
        try {
            // credit card device URL
            String terminalAPIUrl = preferencesHandler.getSharedPreferenceValue(209);
            if(terminalAPIUrl.isEmpty()){
                throw new Exception("Credit Card Device Url is not set. Please set up.");
            }

            if (!Utilities.isNetworkAvailable(activity)) {
                throw new InvalidCardReaderRequestException(activity.getResources().getString(R.string.networkUnavailableMsg));
            }

            AdyenNFCCardReaderParams adyenParams = new AdyenNFCCardReaderParams();
            Random r = new Random();
            // Each service ID falls in 100000..999999, and each follow-up request draws a new one
            // from the same Random.
            int serviceId1 = 100000 + r.nextInt(900000);
            // Each search gets a new random UUID as its transaction ID.
            String trxId = UUID.randomUUID().toString();
            String POIID = Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME);

            String response = sendRequest(terminalAPIUrl, adyenParams.AdyenCardAcquisition(trxId, 0, serviceId1, POIID));
            System.out.println("Response from server: " + response);
            JSONObject data_obj = new JSONObject(response);

            // A SaleToPOIResponse carries the CardAcquisitionResponse. Any other reply must be an
            // EventNotification request from the terminal.
            if (data_obj.has("SaleToPOIResponse") && !data_obj.get("SaleToPOIResponse").toString().isEmpty()) {
                JSONObject responseObj = data_obj.getJSONObject("SaleToPOIResponse").getJSONObject("CardAcquisitionResponse").getJSONObject("Response");
                // On a non-Success result, the failure request is sent. If the terminal accepts
                // it, the method returns normally with no card number and no exception.
                if (!responseObj.getString("Result").equals("Success")) {
                    int serviceId2 = 100000 + r.nextInt(900000);
                    handleAdyenCardAcquisitionFailure(serviceId2, POIID, terminalAPIUrl, adyenParams);
                } else {
                    byte[] decodedBytes = Base64.decode(responseObj.getString("AdditionalResponse"), 0);
                    String decodedString = new String(decodedBytes);
                    JSONObject jsonObject = new JSONObject(decodedString);
                    // The NFC fields sit under additionalData in the decoded AdditionalResponse. A
                    // missing NFC.status triggers the failure request. A status other than OK
                    // sends no follow-up and leaves cardNumber unchanged.
                    if (jsonObject.getJSONObject("additionalData").has("NFC.status")) {
                        if ("OK".equalsIgnoreCase(jsonObject.getJSONObject("additionalData").getString("NFC.status"))) {
                            String cardNumberStrg = jsonObject.getJSONObject("additionalData").getString("NFC.uid");
                            if (cardNumberStrg != null && cardNumberStrg.compareTo("") != 0) {
                                // The UID is cut to eight characters, so "04A1B2C3D4E5F6" gives
                                // "04A1B2C3". If the success request sent next fails, its
                                // exception skips the callback below.
                                cardNumber = cardNumberStrg.substring(0, 8);
                                int serviceId3 = 100000 + r.nextInt(900000);
                                handleAdyenCardAcquisitionSuccess(serviceId3, POIID, terminalAPIUrl, adyenParams);
                            }
                        }
                    } else {
                        int serviceId4 = 100000 + r.nextInt(900000);
                        handleAdyenCardAcquisitionFailure(serviceId4, POIID, terminalAPIUrl, adyenParams);
                    }
                    // The completion callback runs on the UI thread because this method blocks on
                    // network I/O, and it sets searchCardFlag before handleCompletionOfCardRead.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (cardNumber != null) {
                                if (!searchCardFlag)
                                    searchCardFlag = true;
                                handleCompletionOfCardRead(cardNumber);
                            }
                        }
                    });
                }
            } else {
                // Only a Reject event is an error, and any other event returns without a card
                // number.
                JSONObject eventNotificationObj = data_obj.getJSONObject("SaleToPOIRequest").getJSONObject("EventNotification");
                String eventToNotify = eventNotificationObj.getString("EventToNotify");
                if ("Reject".equalsIgnoreCase(eventToNotify)) {
                    String message = eventNotificationObj.getString("EventDetails");
                    // The details are cleaned and capitalised. For example,
                    // "message=CARD_READ+FAILED" becomes "card read failed" after the replacements
                    // and lowercasing, and then "Card read failed".
                    String NFCFailMessage = message.replaceFirst("message=", "").replace("+", " ").replace("_", " ").toLowerCase();
                    throw new Exception(Character.toUpperCase(NFCFailMessage.charAt(0)) + NFCFailMessage.substring(1));
                }
            }

        } catch (Exception e) {
            // Every exception gains this prefix, including the InvalidCardReaderRequestException
            // from the network check.
            throw new InvalidCardReaderRequestException("Card Reader Failed: " + e.getMessage());
        }
    }
    /**
     * Posts requestBody as UTF-8 JSON with the API key header and returns the reply body with its
     * line breaks removed. Any status other than 200 throws a RuntimeException carrying the error
     * body, or "Unknown error" if that body is empty.
     */
    private String sendRequest(String apiUrl, JSONObject requestBody) throws Exception {
        URL url = new URL(apiUrl);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        String adyenAuthKey = "x-API-key";
        // Adyen API key
        String adyenAuthKeyValue = preferencesHandler.getSharedPreferenceValue(206);
        urlConnection.setRequestProperty(adyenAuthKey, adyenAuthKeyValue);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestMethod("POST");
        urlConnection.setConnectTimeout(adyenTransactionTimeout);
        urlConnection.setDoOutput(true);
        // Headers, the method and the timeout must all be set before connect, because they cannot
        // be changed afterwards.
        urlConnection.connect();

        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
        out.write(requestBody.toString());
        out.flush();
        // The body must be complete before getResponseCode, which waits for the terminal's reply.
        out.close();

        int statusCode = urlConnection.getResponseCode();
        if (statusCode != HttpsURLConnection.HTTP_OK) {
            InputStream errorStream = urlConnection.getErrorStream();
            String errorMessage = "";
            if (errorStream != null) {
                Scanner errorScanner = new Scanner(errorStream).useDelimiter("\\A");
                if (errorScanner.hasNext()) {
                    errorMessage = errorScanner.next();
                } else {
                    errorMessage = "Unknown error";
                }
                errorScanner.close();
            }
            throw new RuntimeException("HTTP Error " + statusCode + ": " + errorMessage);
        }

        InputStream responseStream = urlConnection.getInputStream();
        java.util.Scanner sc = new java.util.Scanner(responseStream);
        // Lines are appended with no separator, which leaves the JSON text readable.
        StringBuilder response = new StringBuilder();
        while (sc.hasNext()) {
            response.append(sc.nextLine());
        }
        sc.close();

        return response.toString();
    }

    /**
     * Sends the failure request for this service ID and throws only if the terminal does not
     * answer Success, adding the decoded AdditionalResponse text to the message. The reply must
     * contain SaleToPOIResponse.EnableServiceResponse.Response, or getJSONObject throws.
     */
    private void handleAdyenCardAcquisitionFailure(int serviceId, String POIID, String terminalAPIUrl, AdyenNFCCardReaderParams adyenParams) throws Exception {
        String FailureResponse = sendRequest(terminalAPIUrl, adyenParams.AdyenCardAcquisitionFailure(serviceId, POIID));
        JSONObject data_objS = new JSONObject(FailureResponse);
        if (!data_objS.getJSONObject("SaleToPOIResponse").getJSONObject("EnableServiceResponse").getJSONObject("Response").getString("Result").equalsIgnoreCase("Success")) {
            byte[] decodedBytes1 = Base64.decode(data_objS.getJSONObject("SaleToPOIResponse").getJSONObject("EnableServiceResponse").getJSONObject("Response").getString("AdditionalResponse"), 0);
            String decodedAddResp = new String(decodedBytes1);
            throw new Exception("Card Acquisition Failed." + decodedAddResp);
        }
    }

    /**
     * Works like the failure handler but sends the success request. A non-Success reply stops
     * startCardSearch before the card number is delivered.
     */
    private void handleAdyenCardAcquisitionSuccess(int serviceId, String POIID, String terminalAPIUrl, AdyenNFCCardReaderParams adyenParams) throws Exception {
        String SuccessResponse = sendRequest(terminalAPIUrl, adyenParams.AdyenCardAcquisitionSuccess(serviceId, POIID));
        JSONObject data_objS = new JSONObject(SuccessResponse);
        if (!data_objS.getJSONObject("SaleToPOIResponse").getJSONObject("EnableServiceResponse").getJSONObject("Response").getString("Result").equalsIgnoreCase("Success")) {
            byte[] decodedBytes1 = Base64.decode(data_objS.getJSONObject("SaleToPOIResponse").getJSONObject("EnableServiceResponse").getJSONObject("Response").getString("AdditionalResponse"), 0);
            String decodedAddResp = new String(decodedBytes1);
            throw new Exception("Card Acquisition Success screen load failed. " + decodedAddResp);
        }
    }

    @Override
    public int getCardNumberLength() {
        return CARDNUMBER_LENGTH;
    }

    /**
     * Exceptions from the inherited stopCardSearch are caught here and not passed on to the
     * caller.
     */
    @Override
    public void stopCardSearch() throws InvalidCardReaderRequestException {
        try {
            super.stopCardSearch();
        } catch (Exception e) {
        }
    }
}
