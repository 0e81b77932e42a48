/*
 * Fetches an account's credit plus summary and reports the minutes left and play start time of a
 * TIME-type entry to a listener. getAccountCreditPlusSummaryAsync first asks BusinessDateTime for
 * the business day bounds. It then starts FetchAccountCreditPlusSummaryTask, which builds a GET
 * URL from the card fields and those bounds and sends the value stored in preference 184 as
 * authorization. On a first 401 with stored credentials, the task calls generateToken and runs
 * once more. The JSON result reaches OnTimeReceivedListener on the UI thread only when the task
 * caught no exception.
 */
package com.talrero.parafaithhlibrary.waiver;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.zebra.sdk.comm.ConnectionException;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountCreditPlusSummary {
    Activity activity;
    private OnTimeReceivedListener listener;

    private AccountCreditPlusSummaryParams accountCreditPlusSummaryParams;
    private PreferencesHandler preferencesHandler;
    /**
     * Starts empty, so when no TIME entry is found timeInMins stays 0 and the result carries a
     * null playStartTime.
     */
    String playStartTime = "";
    /**
     * Set to true when a TIME entry is found, and copied into the result under the same key; that
     * key is absent when no TIME entry exists.
     */
    boolean isCreditPlusTypeTime;
    /**
     * Selects the https scheme in getBaseUrl; the HttpsURLConnection cast in the task needs that
     * scheme.
     */
    private boolean isSSLCallRequired = true;
    String cardId;
    String cardNumber;

    /**
     * A null card gives cardId "-1" and an empty cardNumber, which the task's input check rejects,
     * so no request is sent and the listener is not called.
     */
    public AccountCreditPlusSummary(Activity activity, ReadOnlyCard readOnlyCard, OnTimeReceivedListener listener) {
        this.activity = activity;
        this.listener = listener;
        accountCreditPlusSummaryParams = new AccountCreditPlusSummaryParams();
        this.preferencesHandler = new PreferencesHandler(activity);
        if (readOnlyCard != null) {
            this.cardId = readOnlyCard.getCardId();
            this.cardNumber = readOnlyCard.getCardNumber(); // Get card number
        } else {
            this.cardId = "-1";
            this.cardNumber = "";
        }
    }

    /**
     * The summary request runs only after BusinessDateTime answers, because its fromDate and
     * toDate come from that answer's bStartTime and bEndTime.
     */
    public void getAccountCreditPlusSummaryAsync() {
        BusinessDateTime businessDateTime = new BusinessDateTime(activity, new BusinessDateTime.OnTimeReceivedListener() {
            @Override
            public void onTimeReceived(JSONObject businessDateTimeObj) {
                if (businessDateTimeObj != null) {
                    try {
                        String businessStartTime = businessDateTimeObj.optString("bStartTime", null);
                        String businessEndTime = businessDateTimeObj.optString("bEndTime", null);
                        // A new task is created for each answer, since an AsyncTask instance can
                        // be executed only once.
                        new FetchAccountCreditPlusSummaryTask(businessStartTime, businessEndTime).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without business times the task is never started, so the listener receives
                    // nothing.
                    System.err.println("Failed to fetch business times.");
                }
            }
        });
        businessDateTime.getBusinessDateTimeAsync();
    }

    /**
     * Authenticates the system user stored in encrypted preferences, using a PEM public key from
     * FetchPublicKey and a seconds-since-epoch value from FetchSecondsSinceEpoch. It returns
     * nothing, so callers read preference 184 again afterwards. Only status 400 throws here; other
     * statuses return normally.
     */
    private void generateToken() throws Exception {
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);

        // Preference 158 and Build.ID feed both the key request and the authentication below, so
        // both calls use the same values.
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158),
                Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, this.preferencesHandler, activity);

        String publicKey = fetchPkey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(this.preferencesHandler, activity);
        String secondSinceEpoch = "";
        secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID,
                preferencesHandler.getSharedPreferenceValue(158),
                systemLoginId,
                systemPassword,
                preferencesHandler.getSharedPreferenceValue(68), publicKey, secondSinceEpoch, activity);
        AuthenticateSystemUser authSystemUser = new AuthenticateSystemUser(activity, this.preferencesHandler, authSystemUserParams);
        int systemUserStatusCode = authSystemUser.authenticatSystemeUser(false);

        // The thrown exception propagates to doInBackground's catch, which stores it, so the
        // listener is not called.
        if (systemUserStatusCode == 400) {
            throw new Exception("SystemAuthException");
        }
    }

    /**
     * Runs its network work on a background thread. retried belongs to the task instance, so each
     * execute allows at most one token refresh and retry.
     */
    private class FetchAccountCreditPlusSummaryTask extends AsyncTask<Void, Void, JSONObject> {
    private String businessStartTime;
    private String businessEndTime;
        /**
         * Any failure caught in doInBackground is stored here and makes onPostExecute skip the
         * listener.
         */
        private Exception exception;
        /**
         * Set before generateToken on a 401, so the recursive second run cannot retry again.
         */
        private boolean retried;

    public FetchAccountCreditPlusSummaryTask(String businessStartTime, String businessEndTime) {
        this.businessStartTime = businessStartTime;
        this.businessEndTime = businessEndTime;
    }
        @Override
        protected JSONObject doInBackground(Void... voids) {

            JSONObject resultJson = new JSONObject();
            HttpsURLConnection urlConnection = null;
            try {
                // Get the base URL dynamically
                String authorizationKey = "Authorization";
                String accountCreditPlusSummaryUrl = AccountCreditPlusSummaryParams.getBaseUrl(preferencesHandler, isSSLCallRequired) + accountCreditPlusSummaryParams.getAccountCreditPlusSummaryAPI();
                // Check if the network is available
                if (!Utilities.isNetworkAvailable(activity)) {
                    throw new ConnectionException(activity.getResources().getString(R.string.networkUnavailableMsg));
                }

                // Validate input parameters
                if ((cardId == null || cardId.isEmpty() || Integer.parseInt(cardId) == -1) && (cardNumber == null || cardNumber.isEmpty())) {
                    // Fires when neither identifier is usable, for example the constructor's
                    // defaults "-1" and "". A cardId that is not an integer makes parseInt throw
                    // NumberFormatException, which is caught like any other failure.
                    throw new Exception("Invalid inputs - Please enter account Id or account Number.");
                }

                // Example: cardId "42" with an empty cardNumber adds only accountId=42, and both
                // are added when both are usable. Sort order, fromDate and toDate are always
                // appended, with values encoded by Uri.Builder.
                Uri.Builder uriBuilder = Uri.parse(accountCreditPlusSummaryUrl).buildUpon();
                // Validate and append cardId if valid
                if (cardId != null && !cardId.isEmpty() && Integer.parseInt(cardId) != -1) {
                    uriBuilder.appendQueryParameter("accountId", cardId);
                }

// Validate and append cardNumber if not null/empty
                if (cardNumber != null && !cardNumber.isEmpty()) {
                    uriBuilder.appendQueryParameter("accountNumber", cardNumber);
                }
                // Descending PLAY_START_TIME order is requested so that the loop below, which
                // stops at the first TIME entry, takes the first entry in that order.
                uriBuilder.appendQueryParameter("sortOrder", "DESC");
                uriBuilder.appendQueryParameter("sortByField", "PLAY_START_TIME");
                uriBuilder.appendQueryParameter("fromDate", businessStartTime);
                uriBuilder.appendQueryParameter("toDate", businessEndTime);

                // Build final URL
                String finalCreditPlusUrl = uriBuilder.build().toString();

                String token = preferencesHandler.getSharedPreferenceValue(184);
                // An empty stored value triggers generateToken before the first request. The value
                // is then read again from preference 184, because generateToken returns nothing.
                if (token.isEmpty()) {
                    generateToken();
                }
                token = preferencesHandler.getSharedPreferenceValue(184);
                String authorizationValue = token;

                // The value from preference 184 is sent as the Authorization header exactly as
                // stored, with no scheme prefix added.
                urlConnection = (HttpsURLConnection) new URL(finalCreditPlusUrl).openConnection();
                    urlConnection.setRequestProperty(authorizationKey, authorizationValue);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                // Check if the status code is 200 (OK)
                int responseCode = urlConnection.getResponseCode();
                    if (responseCode != 200) {
                        // On a first 401 with stored credentials, a new token is fetched and the
                        // whole method runs again once, rebuilding the URL and reading the token
                        // again. With empty credentials or a repeated 401 it falls through, and
                        // getInputStream throws for the error status.
                        if (responseCode == 401) {
                                String systemUserId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
                                String systemUserPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);
                                if (!retried && !systemUserId.isEmpty() && !systemUserPassword.isEmpty()) {
                                    retried = true;
                                    generateToken();
                                    // Retry the request after generating a new token
                                    return doInBackground(); // Recursive call to retry with the new token
                                }
                        }
                         else {
                            InputStream errorStream = urlConnection.getErrorStream();
                            String errorMessage = "";
                            if (errorStream != null) {
                                 // The "\\A" delimiter makes the next token the whole stream, so
                                 // the entire error body becomes the message; an empty body gives
                                 // "Unknown error".
                                 Scanner errorScanner = new Scanner(errorStream).useDelimiter("\\A");
                                 if (errorScanner.hasNext()) {
                                     errorMessage = errorScanner.next();
                                 } else {
                                        errorMessage = "Unknown error";
                                    }
                                        errorScanner.close();
                                }
                                // Thrown inside the try, so it ends up in the exception field and
                                // no result is delivered.
                                throw new RuntimeException("HTTP Error " + responseCode + ": " + errorMessage);
                            }
                         }

                InputStream responseStream = urlConnection.getInputStream();

                // Read the response
                Scanner sc = new Scanner(responseStream);
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which the JSON parsing below tolerates.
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
                        // Use the first entry whose credit plus type is TIME
                        int timeInMins = 0;
                        // Only the first TIME entry counts: continue skips non-TIME entries, and
                        // break ends the loop once one TIME entry is copied. A missing
                        // CreditPlusTypeName makes getString throw, which discards the whole
                        // result.
                        for(int i=0;i<dataArray.length();i++) {
                            JSONObject dataObj = dataArray.getJSONObject(i);
                            String creditPlusTypeName = dataObj.getString("CreditPlusTypeName");
                            if (creditPlusTypeName.equalsIgnoreCase("TIME")) {
                                isCreditPlusTypeTime = true;
                                resultJson.put("isCreditPlusTypeTime", isCreditPlusTypeTime);
                            }else{
                                continue;
                            }
                            timeInMins = dataObj.getInt("CreditPlusBalance");
                            // Every "T" is replaced by a space, turning an ISO-style date-T-time
                            // value into "date time". A JSON null is read as the text "null".
                            playStartTime = dataObj.getString("PlayStartTime").replace("T", " ");
                        break;
                        }

                            if(playStartTime.equalsIgnoreCase("null")){
                                resultJson.put("playStartTime", (Object) null);
                            }else {
                                resultJson.put("playStartTime", playStartTime);
                            }
                        // This check decides the final playStartTime. It is null whenever
                        // timeInMins is 0, including when no TIME entry was found; otherwise it is
                        // the stored text. Example: a TIME entry with CreditPlusBalance 30 yields
                        // timeInMins 30 together with that entry's play start time.
                        if(timeInMins == 0){
                            resultJson.put("playStartTime", (Object) null);
                        }else {
                            resultJson.put("playStartTime", playStartTime);
                        }
                        // Present in every result built from a non-empty data array, with 0 when
                        // no TIME entry exists.
                        resultJson.put("timeInMins", timeInMins);

                        return resultJson;
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            } finally {
                // The finally block also runs on the retry's early return, closing the first
                // attempt's connection after the second attempt has finished.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Reached with an empty object when the data array is empty. When an exception
            // occurred, it returns whatever was filled so far, and onPostExecute discards it.
            return resultJson;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the UI thread; with a stored exception nothing is reported, so callers get
            // no callback on errors.
            if ((exception == null) && (listener != null)) {
                listener.onTimeReceived(result);
            }
        }
    }

    /**
     * Receives isCreditPlusTypeTime, playStartTime and timeInMins as filled in doInBackground, or
     * an empty object when the data array was empty.
     */
    public interface OnTimeReceivedListener {
        void onTimeReceived(JSONObject result);
    }
}
