/*
 * Fetches the active account summary for a card and hands its credit plus minutes, rounded to a
 * whole number, to a listener. getAccountSummaryAsync starts FetchAccountSummaryTask, which builds
 * a GET URL from the card fields and sends the value stored in preference 184 as authorization.
 * The task parses the response's data array into CreditPlusTime and FormattedCreditPlusTime. No
 * token is generated and there is no retry, so any non-200 status fails. Back on the UI thread, a
 * caught exception is shown in an alert dialog; otherwise the listener receives the result.
 */
package com.talrero.parafaithhlibrary.waiver;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.zebra.sdk.comm.ConnectionException;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountSummary {
    Activity activity;
    private OnTimeReceivedListener listener;

    private AccountSummaryParams accountSummaryParams;
    private PreferencesHandler preferencesHandler;
    double creditPlusTime;
    String formattedCreditPlusTime;
    /**
     * Selects https in getBaseUrl; the HttpsURLConnection cast in the task needs that scheme.
     */
    private boolean isSSLCallRequired = true;
    String cardId;
    String cardNumber;

    /**
     * A null card gives cardId "-1" and an empty cardNumber, which the task rejects, so the user
     * sees the error alert instead of a callback.
     */
    public AccountSummary(Activity activity, ReadOnlyCard readOnlyCard, OnTimeReceivedListener listener) {
        this.activity = activity;
        this.listener = listener;
        accountSummaryParams = new AccountSummaryParams();
        this.preferencesHandler = new PreferencesHandler(activity);
        if (readOnlyCard != null) {
            this.cardId = readOnlyCard.getCardId();
            this.cardNumber = readOnlyCard.getCardNumber(); // Get card number
        } else {
            this.cardId = "-1";
            this.cardNumber = "";
        }
    }
    public void getAccountSummaryAsync() {
        // Creates a new task on each call, since an AsyncTask instance can be executed only once.
        new FetchAccountSummaryTask().execute();
    }
    private class FetchAccountSummaryTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Set by any failure in doInBackground; onPostExecute uses it to choose between the alert
         * and the listener.
         */
        private Exception exception;
        @Override
        protected JSONObject doInBackground(Void... voids) {

            JSONObject resultJson = new JSONObject();
            HttpsURLConnection urlConnection = null;
            try {
                // Get the base URL dynamically
                String authorizationKey = "Authorization";
                String accountSummaryUrl = AccountSummaryParams.getBaseUrl(preferencesHandler, isSSLCallRequired, activity) + accountSummaryParams.getAccountSummaryAPI();

                // Check if the network is available
                if (!Utilities.isNetworkAvailable(activity)) {
                    throw new ConnectionException(activity.getResources().getString(R.string.networkUnavailableMsg));
                }

                // Validate both cardId and cardNumber
                if ((cardId == null || cardId.isEmpty() || Integer.parseInt(cardId) == -1) &&
                        (cardNumber == null || cardNumber.isEmpty())) {
                    // Thrown when neither identifier is usable. A non-integer cardId makes
                    // parseInt throw NumberFormatException, which is handled the same way.
                    throw new Exception("Please enter account Id or account Number");
                }

// Build the final URL using Uri.Builder
                Uri.Builder uriBuilder = Uri.parse(accountSummaryUrl).buildUpon();

// Validate and append cardId if valid
                if (cardId != null && !cardId.isEmpty() && Integer.parseInt(cardId) != -1) {
                    uriBuilder.appendQueryParameter("accountId", cardId);
                }

// Validate and append cardNumber if not null/empty
                if (cardNumber != null && !cardNumber.isEmpty()) {
                    uriBuilder.appendQueryParameter("accountNumber", cardNumber);
                }

// Build the final URL
                String finalCreditPlusUrl = uriBuilder.build().toString();
                // Sent as stored; an empty value is not refreshed here, so a rejection by the
                // server becomes an HTTP error below.
                String token = preferencesHandler.getSharedPreferenceValue(184);
                String authorizationValue = token;

                urlConnection = (HttpsURLConnection) new URL(finalCreditPlusUrl).openConnection();
                urlConnection.setRequestProperty(authorizationKey, authorizationValue);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Check if the status code is 200 (OK)
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != 200) {
                    InputStream errorStream = urlConnection.getErrorStream();
                    String errorMessage = "";
                    if (errorStream != null) {
                        // The "\\A" delimiter reads the whole error body as one token. An empty
                        // body gives "Unknown error", and a missing stream leaves the message
                        // empty.
                        Scanner errorScanner = new Scanner(errorStream).useDelimiter("\\A");
                        if (errorScanner.hasNext()) {
                            errorMessage = errorScanner.next();
                        } else {
                            errorMessage = "Unknown error";
                        }
                        errorScanner.close();
                    }
                    // Every non-200 status ends here, including 401, since this flow has no token
                    // refresh.
                    throw new RuntimeException("HTTP Error " + responseCode + ": " + errorMessage);
                }


                InputStream responseStream = urlConnection.getInputStream();

                // Read the response
                Scanner sc = new Scanner(responseStream);
                StringBuilder response = new StringBuilder();
                while (sc.hasNext()) {
                    response.append(sc.nextLine());
                }
                sc.close();

                System.out.println("Response from server: " + response);
                // Parse JSON response
                JSONObject obj = new JSONObject(response.toString());

                // Retrieve the data array from the response
                JSONArray dataArray = obj.getJSONArray("data");

                // Check if the response contains any data
                if (dataArray.length() > 0) {
                    // Iterate through the dataArray in reverse order
                    for (int i = dataArray.length() - 1; i >= 0; i--) {
                        JSONObject dataObj = dataArray.getJSONObject(i);

                        // Access properties within the data array
                       creditPlusTime = dataObj.getDouble("CreditPlusTime");
                       formattedCreditPlusTime = dataObj.getString("FormattedCreditPlusTime");

                       // Example: "12.6 Mins" becomes "12.6", rounds to 13 and is stored as "13",
                       // the number the card screen shows with " Mins". A non-numeric value other
                       // than null makes parseDouble throw.
                       formattedCreditPlusTime = formattedCreditPlusTime.replace(" Mins", "").trim();
                       if (!formattedCreditPlusTime.equalsIgnoreCase("null")) {
                        int roundedValue = (int) Math.round(Double.parseDouble(formattedCreditPlusTime));
                        formattedCreditPlusTime  = String.valueOf(roundedValue);
                       }
                    }
                    // CreditPlusTime is written as read. FormattedCreditPlusTime is null when the
                    // server sent null, otherwise the rounded minutes as text. Both keys are
                    // absent when the data array is empty.
                    resultJson.put("CreditPlusTime", creditPlusTime);
                    if(formattedCreditPlusTime.equalsIgnoreCase("null")){
                        resultJson.put("FormattedCreditPlusTime", (Object) null);
                    }else {
                        resultJson.put("FormattedCreditPlusTime", formattedCreditPlusTime);
                    }
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Returns an empty object for an empty data array; when an exception occurred,
            // onPostExecute ignores the value.
            return resultJson;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // Runs on the UI thread. Every failure, including network and HTTP errors, is shown
            // under the "Configuration Error" title with the exception's toString text, and the
            // listener is not called.
            if (exception != null) {
                TalreroAlertDialog ACPSError = new TalreroAlertDialog(activity, "Configuration Error", ""+exception.toString());
                ACPSError.show();
            } else if (listener != null) {
                listener.onTimeReceived(result);
            }
        }
    }

    /**
     * Receives CreditPlusTime and FormattedCreditPlusTime, or an empty object when the data array
     * was empty.
     */
    public interface OnTimeReceivedListener {
        void onTimeReceived(JSONObject result);
    }

}
