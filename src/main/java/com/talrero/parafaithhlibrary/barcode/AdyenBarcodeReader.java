/*
 * Reads a barcode through a networked payment terminal by posting one admin request over HTTPS and
 * passing the decoded result to the host activity, which must implement OnBarcodeReadListener.
 * startBarcodeReader blocks for the whole exchange, calls the listener on the UI thread, and
 * reports failures as a BarcodeReaderException. A second path takes scanned text from a broadcast.
 * It is gated by the inherited barcodeReadStatus flag, which registerBarcodeReceiver sets and
 * which unRegisterBarcodeReceiver and stopBarcodeReader clear.
 */
package com.talrero.parafaithhlibrary.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AdyenBarcodeReader extends BarcodeReader {
    private Activity activity;
    private PreferencesHandler preferencesHandler;
    /**
     * isValidScannerKey compares this text with a key code's decimal form.
     */
    public static final String adyenBarcodeKeycode = "500";
    private static final String BARCODE_ACTION = "com.barcode.sendBroadcast";
    private static final String BARCODE_PARAM = "BARCODE";

    /**
     * barcodeReadStatus starts false, so stopBarcodeReader does nothing until
     * registerBarcodeReceiver has run.
     */
    public AdyenBarcodeReader(Activity cativity) {
        this.activity = cativity;
        barcodeReadStatus = false;
        preferencesHandler = new PreferencesHandler(this.activity);
    }

    @Override
    public void startBarcodeReader() throws BarcodeReaderException {

        // This is set only from a reason the terminal reports, so the catch block can tell a
        // terminal refusal apart from other errors.
        String barcodeFailMessage = null;

        try {
            // credit card device URL
            String termnialAPIUrl = preferencesHandler.getSharedPreferenceValue(209);
            // An empty URL stops the method before any network work, and the catch block passes
            // this text on as the exception message.
            if(termnialAPIUrl.isEmpty()){
                throw new Exception("Credit Card Device Url is not set. Please set up.");
            }

            if (!Utilities.isNetworkAvailable(activity)) {
                throw new BarcodeReaderException(activity.getResources().getString(R.string.networkUnavailableMsg));
            }


            // Adyen API key
            String adyenAuthKeyvalue = preferencesHandler.getSharedPreferenceValue(228);

            String adyenAuthKey = "x-API-key";
            URL url = new URL(termnialAPIUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestProperty(adyenAuthKey, adyenAuthKeyvalue);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // Headers and the method must be set before connect, because an HttpURLConnection
            // rejects changes to them once it is connected.
            urlConnection.connect();

            AdyenBarcodeParams adyenBarcodeParams = new AdyenBarcodeParams();
            Random r = new Random();
            // nextInt(900000) yields 0..899999, so the service ID is a six-digit number from
            // 100000 to 999999. For example, a draw of 42 gives 100042.
            int serviceId = 100000 + r.nextInt(900000);
            // The POI ID comes from the device name in global settings, not from the preferences.
            String POIID = Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME);

            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
            // The fixed encoded payload goes in unchanged as ServiceIdentification, and
            // String.valueOf writes the JSON object as compact text.
            out.write(String.valueOf(adyenBarcodeParams.AdyenJSONObject(
                    "ewogICAgIlNlc3Npb24iOiB7CiAgICAgICAgIklkIjogMTIzNDUsCiAgICAgICAgIlR5cGUiOiAiT25jZSIKICAgIH0sCiAgICAiT3BlcmF0aW9uIjogWwogICAgICAgIHsKICAgICAgICAgICAgIlR5cGUiOiAiU2NhbkJhcmNvZGUiLAogICAgICAgICAgICAiVGltZW91dE1zIjogNTAwMAogICAgICAgIH0KICAgIF0KfQ==",
                    serviceId,
                    POIID)));
            out.flush();
            // The body must be flushed and closed before getResponseCode, which waits for the
            // terminal's reply.
            out.close();

            int statusCode = urlConnection.getResponseCode();
            // Any status other than 200 counts as failure. The error body is read whole through
            // the \A delimiter, and an empty body becomes "Unknown error". Because
            // barcodeFailMessage is still null at this point, the catch block passes this text on
            // as it is.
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

            String response = "";
            InputStream responseStream = urlConnection.getInputStream();
            // Lines are joined with no separator, which leaves the JSON text readable.
            java.util.Scanner sc = new java.util.Scanner(responseStream);
            while (sc.hasNext()) {
                response += sc.nextLine();
            }
            sc.close();

            System.out.println("Response from server: " + response);
            JSONObject data_obj = new JSONObject(response);


            // If there is a SaleToPOIResponse, the terminal has answered the admin request.
            // Otherwise the reply is read as an event notification that the terminal sent.
            if (data_obj.has("SaleToPOIResponse") && !data_obj.get("SaleToPOIResponse").toString().isEmpty()) {
                JSONObject responseObj = data_obj.getJSONObject("SaleToPOIResponse").getJSONObject("AdminResponse").getJSONObject("Response");
                if (!responseObj.getString("Result").equals("Success")) {

                    // AdditionalResponse holds Base64-encoded JSON, and flag 0 is Base64.DEFAULT.
                    // On a non-Success result, the decoded message field becomes the failure
                    // reason.
                    byte[] decodedBytes = Base64.decode(responseObj.getString("AdditionalResponse"), 0);
                    String decodedString = new String(decodedBytes);
                    JSONObject jsonObject = new JSONObject(decodedString);

                    barcodeFailMessage = jsonObject.getString("message");
                    throw new Exception("Barcode Failed : " + barcodeFailMessage);
                } else {
                    byte[] decodedBytes = Base64.decode(responseObj.getString("AdditionalResponse"), 0);
                    String decodedString = new String(decodedBytes);
                    JSONObject jsonObject = new JSONObject(decodedString);
                    // On success, the scanned text sits at additionalData.Barcode.Data inside the
                    // decoded JSON.
                    final String barcodeData = jsonObject.getJSONObject("additionalData").getJSONObject("Barcode").getString("Data");

                    // The listener is called on the UI thread because this method does blocking
                    // network I/O and so runs off that thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((OnBarcodeReadListener) activity).onBarcodeRead(barcodeData);
                        }
                    });
                }
            } else {
                // The reply must then contain SaleToPOIRequest.EventNotification, or getJSONObject
                // throws. Only a Reject event counts as an error, and any other event ends the
                // method without a callback.
                JSONObject eventNotificationObj = data_obj.getJSONObject("SaleToPOIRequest").getJSONObject("EventNotification");
                String eventToNotify = eventNotificationObj.getString("EventToNotify");
                if ("Reject".equalsIgnoreCase(eventToNotify)) {
                    String message = eventNotificationObj.getString("EventDetails");
                    // EventDetails comes form-encoded, so the first "message=" is dropped and plus
                    // signs become spaces. For example, "message=Scan+timed+out" becomes "Scan
                    // timed out".
                    barcodeFailMessage = message.replaceFirst("message=", "").replace("+", " ");
                    throw new Exception("Barcode Failed: " + barcodeFailMessage);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A reason reported by the terminal is rethrown with the "Barcode Failed : " prefix.
            // Any other error, including a failed URL or network check, keeps its original
            // message.
            if (barcodeFailMessage != null) {
                throw new BarcodeReaderException("Barcode Failed : " + barcodeFailMessage);
            }
            throw new BarcodeReaderException(e.getMessage());
        }
    }


    @Override
    public void stopBarcodeReader() throws BarcodeReaderException {
        // The receiver is unregistered only if it was registered, because unregistering a receiver
        // that is not registered throws.
        if (barcodeReadStatus) {
            unRegisterBarcodeReceiver();
            barcodeReadStatus = false;
        }
    }

    @Override
    public void releaseBarcodeReader() throws BarcodeReaderException {
    }

    /**
     * Opens the broadcast path, and the receiver stays registered until unRegisterBarcodeReceiver
     * or stopBarcodeReader runs.
     */
    public void registerBarcodeReceiver() {
        IntentFilter intFil = new IntentFilter(BARCODE_ACTION);
        activity.registerReceiver(barcodeBroadcastReceiver, intFil);
        barcodeReadStatus = true;
    }

    public void unRegisterBarcodeReceiver() {
        activity.unregisterReceiver(barcodeBroadcastReceiver);
        barcodeReadStatus = false;
    }

    /**
     * The check compares decimal text, so key code 500 is valid and 5000 or -500 are not.
     */
    public static boolean isValidScannerKey(int keyCode) {
        return Integer.toString(keyCode).equals(adyenBarcodeKeycode);
    }

    /**
     * Runs on the main thread, the default for receivers registered without a handler. It trims
     * the BARCODE extra with the inherited helper before passing it to the listener.
     */
    private BroadcastReceiver barcodeBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BARCODE_ACTION.equals(action)) {
                String readBarcode = intent.getStringExtra(BARCODE_PARAM);
                String trimmedBarcodeNumber = trimLeadingAndTrailingSpacesOfScannedData(readBarcode);
                ((OnBarcodeReadListener) activity).onBarcodeRead(trimmedBarcodeNumber);
            }
        }
    };
}
