/*
 * Sends print jobs to a payment terminal over HTTPS and interprets its JSON reply. Each
 * connectAndPrint overload reads the endpoint URL and API key from stored preferences, checks the
 * network, and opens a POST connection. It then writes a body built by AdyenPrinterParams (plain
 * text for strings, base64-encoded XHTML with an embedded PNG for bitmaps) and parses the reply. A
 * non-200 status, a Result other than Success, a Reject event notification or an unparseable reply
 * each end in an exception. The Activity and PreferencesHandler fields set in the constructor are
 * shared by both overloads.
 */
package com.talrero.parafaithhlibrary.framework.printer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.zebra.sdk.comm.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AdyenPrinters extends Printer {

    private Activity activity;
    private PreferencesHandler preferencesHandler;

    /**
     * The PreferencesHandler is built from the same activity, and both fields must be set before
     * either connectAndPrint runs.
     */
    public AdyenPrinters(Activity activity) {
        this.activity = activity;
        preferencesHandler = new PreferencesHandler(activity);
    }

    @Override
    public void connectAndPrint(String stringToPrint) throws Printer.PrintException, ConnectionException, PreferencesHandler.SavePreferencesException, InterruptedException {
        String printerFailMessage = null;
        try {
            // The value stored under key 209 is the endpoint URL. If it is empty, the exception is
            // caught below and leaves as a RuntimeException reading "Print Failed : Credit Card
            // Device Url is not set. Please set up."
            String termnialAPIUrl = preferencesHandler.getSharedPreferenceValue(209);
            if (termnialAPIUrl.isEmpty()) {
                throw new Exception("Credit Card Device Url is not set. Please set up.");
            }

            // Check if network is available
            if (!Utilities.isNetworkAvailable(activity)) {
                // The catch block rethrows a ConnectionException unchanged, so callers can tell a
                // missing network apart from print failures, which arrive as RuntimeException.
                throw new ConnectionException(activity.getResources().getString(R.string.networkUnavailableMsg));
            }

            // The value under key 228 is sent as the x-API-key request header.
            String adyenAuthKeyvalue = preferencesHandler.getSharedPreferenceValue(228);
            String adyenAuthKey = "x-API-key";
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(termnialAPIUrl).openConnection();
            urlConnection.setRequestProperty(adyenAuthKey, adyenAuthKeyvalue);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // The headers and method must be set before connect(), because HttpURLConnection
            // rejects request properties once connected.
            urlConnection.connect();

            // Create the AdyenPrinterParams object
            AdyenPrinterParams adyenPrinterParams = new AdyenPrinterParams();
            Random r = new Random();
            // nextInt(900000) returns 0 to 899999, so serviceId is always a six-digit number from
            // 100000 to 999999; for example, a draw of 42 gives 100042.
            int serviceId = 100000 + r.nextInt(900000);
            // The POI id comes from the global device_name setting, so the terminal sees this
            // device's name as the POIID.
            String POIID = Settings.Global.getString(activity.getContentResolver(), "device_name");

            // Write JSON to the output stream
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
            out.write(String.valueOf(adyenPrinterParams.AdyenTextJSONObject(stringToPrint, serviceId, POIID)));
            out.flush();
            // Closing the writer completes the request body; getResponseCode then blocks until the
            // terminal replies.
            out.close();

            // Get response code
            int statusCode = urlConnection.getResponseCode();
            // Only 200 counts as success, so other 2xx codes are treated as errors. The \A
            // delimiter makes Scanner return the whole error body as one token, and without an
            // error stream the message is empty, as in "HTTP Error 401: ".
            if (statusCode != 200) {
                InputStream errorStream = urlConnection.getErrorStream();
                String errorMessage = "";
                if (errorStream != null) {
                    Scanner errorScanner = new Scanner(errorStream).useDelimiter("\\A");
                    errorMessage = errorScanner.hasNext() ? errorScanner.next() : "Unknown error";
                    errorScanner.close();
                }
                // This is caught by the catch below and rewrapped, so the caller sees "Print
                // Failed : HTTP Error 401: ..." with this exception as its cause.
                throw new RuntimeException("HTTP Error " + statusCode + ": " + errorMessage);
            }


            String response = "";
            InputStream responseStream = urlConnection.getInputStream();

            Scanner sc = new Scanner(responseStream);

            // nextLine drops line separators, so a multi-line reply is joined into one string.
            // JSON parsing still works because newlines between tokens are only whitespace.
            while (sc.hasNext()) {
                response += sc.nextLine();
            }

            sc.close();

            System.out.println("Response from server: " + response);

            // Ensure the "SaleToPOIResponse" element is present and not empty
            JSONObject data_obj = new JSONObject(response);
            // This branch handles a terminal response; otherwise the reply is read as a
            // SaleToPOIRequest carrying an event notification.
            if (data_obj.has("SaleToPOIResponse") && !data_obj.get("SaleToPOIResponse").toString().isEmpty()) {
                JSONObject saleToPOIResponse = data_obj.getJSONObject("SaleToPOIResponse");

                JSONObject printResponseObj = saleToPOIResponse.getJSONObject("PrintResponse");

                JSONObject responseObj = printResponseObj.getJSONObject("Response");

                // Any Result other than exactly "Success" (case-sensitive) is a failure.
                // AdditionalResponse is decoded from base64 and parsed as JSON, and its message
                // field becomes the failure text.
                if (!responseObj.getString("Result").equals("Success")) {
                    byte[] decodedBytes = Base64.decode(responseObj.getString("AdditionalResponse"), Base64.DEFAULT);
                    String decodedString = new String(decodedBytes);
                    JSONObject jsonObject = new JSONObject(decodedString);
                    printerFailMessage = jsonObject.getString("message");

                    // printerFailMessage is set before this throw, so the catch reports "Print
                    // Failed : <message>" and this exception's own text is discarded.
                    throw new Exception("Print Failed" + printerFailMessage);
                }

            } else {
                // If the reply has neither SaleToPOIResponse nor SaleToPOIRequest, getJSONObject
                // throws a JSONException, which the catch turns into a RuntimeException carrying
                // that message.
                JSONObject saleToPOIRequest = data_obj.getJSONObject("SaleToPOIRequest");
                JSONObject eventNotificationObj = saleToPOIRequest.getJSONObject("EventNotification");
                String eventToNotify = eventNotificationObj.getString("EventToNotify");

                // Only Reject events fail the print; any other event type falls through, and the
                // method returns normally.
                if ("Reject".equalsIgnoreCase(eventToNotify)) {
                    String message = eventNotificationObj.getString("EventDetails");
                    // Remove "message=" prefix and replace "+" with spaces
                    printerFailMessage = message.replaceFirst("message=", "").replace("+", " ");

                    throw new Exception("Print Failed: " + printerFailMessage);
                }
            }
        } catch (Exception e) {
            // The order of checks matters: a captured terminal message wins over the exception
            // type, and a ConnectionException raised before any reply is passed through untouched.
            e.printStackTrace();

            // Failures that set printerFailMessage leave this method as a RuntimeException with
            // that text; other failures are rethrown as well.
            if (printerFailMessage != null) {
                throw new RuntimeException("Print Failed : " + printerFailMessage);
            }
            if (e instanceof ConnectionException) {
                throw (ConnectionException) e;
            }
            throw new RuntimeException("Print Failed : " + e.getMessage(), e);
        }
    }

    /**
     * Follows the same request and response handling as the text overload, but sends the bitmap as
     * XHTML content built through AdyenXHTMLJSONObject.
     */
    @Override
    public void connectAndPrint(Bitmap bitmapToPrint) throws ConnectionException, PreferencesHandler.SavePreferencesException, InterruptedException, Printer.PrintException {
        String printerFailMessage = null;
        try {
            String completeUrlString = preferencesHandler.getSharedPreferenceValue(209);
            if (!Utilities.isNetworkAvailable(activity)) {
                throw new ConnectionException(activity.getResources().getString(R.string.networkUnavailableMsg));
            }
            String adyenAuthKeyvalue = preferencesHandler.getSharedPreferenceValue(228);

            String adyenAuthKey = "x-API-key";

            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(completeUrlString).openConnection();
            urlConnection.setRequestProperty(adyenAuthKey, adyenAuthKeyvalue);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            String imageBase64 = convertBitmapToBase64(bitmapToPrint);
            // The PNG is embedded as a data URI inside a small XML document, and that whole
            // document is then base64-encoded again. As a result, OutputXHTML carries base64 text
            // rather than raw markup.
            String xmlData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<img src=\"data:image/png;base64, " + imageBase64 + "\"/>";

            byte[] utf8Bytes = xmlData.getBytes(StandardCharsets.UTF_8);
            // NO_WRAP keeps the outer base64 on a single line with no inserted newlines.
            String base64Xml = Base64.encodeToString(utf8Bytes, Base64.NO_WRAP);

            AdyenPrinterParams adyenPrinterParams = new AdyenPrinterParams();
            Random r = new Random();
            int serviceId = 100000 + r.nextInt(900000);
            String POIID = Settings.Global.getString(activity.getContentResolver(), "device_name");

            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
            out.write(String.valueOf(adyenPrinterParams.AdyenXHTMLJSONObject(base64Xml, serviceId, POIID)));
            out.flush();
            out.close();

            // Get response code
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != 200) {
                InputStream errorStream = urlConnection.getErrorStream();
                String errorMessage = "";
                if (errorStream != null) {
                    Scanner errorScanner = new Scanner(errorStream).useDelimiter("\\A");
                    errorMessage = errorScanner.hasNext() ? errorScanner.next() : "Unknown error";
                    errorScanner.close();
                }
                throw new RuntimeException("HTTP Error " + statusCode + ": " + errorMessage);
            }


            String response = "";
            InputStream responseStream = urlConnection.getInputStream();

            Scanner sc = new Scanner(responseStream);

            while (sc.hasNext()) {
                response += sc.nextLine();
            }

            sc.close();

            System.out.println("Response from server: " + response);

            // Ensure the "SaleToPOIResponse" element is present and not empty
            JSONObject data_obj = new JSONObject(response);
            if (data_obj.has("SaleToPOIResponse") && !data_obj.get("SaleToPOIResponse").toString().isEmpty()) {
                JSONObject saleToPOIResponse = data_obj.getJSONObject("SaleToPOIResponse");

                JSONObject printResponseObj = saleToPOIResponse.getJSONObject("PrintResponse");

                JSONObject responseObj = printResponseObj.getJSONObject("Response");

                if (!responseObj.getString("Result").equals("Success")) {
                    byte[] decodedBytes = Base64.decode(responseObj.getString("AdditionalResponse"), Base64.DEFAULT);
                    String decodedString = new String(decodedBytes);
                    JSONObject jsonObject = new JSONObject(decodedString);
                    printerFailMessage = jsonObject.getString("message");

                    throw new Exception("Print Failed" + printerFailMessage);
                }

            } else {
                JSONObject saleToPOIRequest = data_obj.getJSONObject("SaleToPOIRequest");
                JSONObject eventNotificationObj = saleToPOIRequest.getJSONObject("EventNotification");
                String eventToNotify = eventNotificationObj.getString("EventToNotify");

                if ("Reject".equalsIgnoreCase(eventToNotify)) {
                    String message = eventNotificationObj.getString("EventDetails");
                    // Remove "message=" prefix and replace "+" with spaces
                    printerFailMessage = message.replaceFirst("message=", "").replace("+", " ");

                    throw new Exception("Print Failed: " + printerFailMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (printerFailMessage != null) {
                throw new RuntimeException("Print Failed : " + printerFailMessage);
            }
            if (e instanceof ConnectionException) {
                throw (ConnectionException) e;
            }
            throw new RuntimeException("Print Failed : " + e.getMessage(), e);
        }
    }

    /**
     * Compresses the bitmap to PNG in memory and returns the bytes as base64 text. The quality
     * argument of 100 has no effect on PNG output because the format is lossless.
     */
    public String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }
}
