package com.talrero.parafaithhlibrary.waiver;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.zebra.sdk.comm.ConnectionException;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Fetches the server's site time on a background thread and passes the result to a listener on the
 * UI thread.
 */
public class SiteTime {
    /**
     * Never changed here. The HttpsURLConnection cast below works only with an https URL.
     */
    private boolean isSSLCallRequired = true;
    Activity activity;
    private SiteTimeParams siteTimeParams;
    private OnTimeReceivedListener listener;
    private PreferencesHandler preferencesHandler;

    /**
     * Callback interface for handling the fetched site time.
     */
    public interface OnTimeReceivedListener {
        /**
         * Called when the site time request has completed.
         *
         * @param result JSON object containing the timestamp information, or empty on failure.
         */
        void onTimeReceived(JSONObject result);
    }

    /**
     * Constructor for site time
     *
     * @param onTimeReceivedListener Listener notified with the fetched site time
     */
    public SiteTime(Activity activity, OnTimeReceivedListener onTimeReceivedListener) {
        this.activity = activity;
        this.listener = onTimeReceivedListener;
        this.siteTimeParams = new SiteTimeParams();
        this.preferencesHandler = new PreferencesHandler(activity);

    }

    /**
     * Initiates an asynchronous request to fetch the site time.
     */
    public void getSiteTimeAsync() {
        // Each call starts a new task, and the listener is called once per task.
        new FetchSiteTimeTask().execute();
    }

    private class FetchSiteTimeTask extends AsyncTask<Void, Void, JSONObject> {
        private Exception exception;
        private boolean tokenRetried;
        /**
         * Performs the actual server call to retrieve the site time.
         * Generates a token if not present, sends a GET request, and parses the result.
         *
         * @param voids No input parameters needed.
         * @return JSON object containing the "date" field, or empty object on failure.
         */
        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Stays empty on any failure, so an empty object is the only way the listener learns
            // the call failed.
            JSONObject resultJson = new JSONObject();
            HttpsURLConnection urlConnection = null;
            try {
                // The token is obtained before the network check, so authentication is attempted
                // even when the device is offline.
                if (preferencesHandler.getSharedPreferenceValue(184).isEmpty()) {
                    generateToken();
                }
                String authorizationKey = "Authorization";
                String authorizationValue = preferencesHandler.getSharedPreferenceValue(184);
                String urlString = SiteTimeParams.getBaseUrl(preferencesHandler, isSSLCallRequired) +siteTimeParams.getsiteTimeAPI();

                if (!Utilities.isNetworkAvailable(activity)) {
                    // Caught below like every other exception, so the listener receives an empty
                    // object.
                    throw new ConnectionException(activity.getResources().getString(R.string.networkUnavailableMsg));
                }
                URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                //Set headers and method
                urlConnection.setRequestProperty(authorizationKey,authorizationValue);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("GET");

                //Connect
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != 200) {
                    // When both stored credentials are present on the first 401, a new token is
                    // fetched and the whole request is repeated once on this background thread,
                    // returning that attempt's result. Otherwise, execution reaches getInputStream,
                    // which throws for a 401, so the result is empty.
                    if (responseCode == 401) {
                        if (!tokenRetried && !EncryptedPreferencesHandler.getPreferences("SystemUserId", activity).isEmpty() &&
                                !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity).isEmpty()) {
                            tokenRetried = true;
                            urlConnection.disconnect();
                            generateToken();
                            return doInBackground();
                        }
                    } else {
                        InputStream errorStream = urlConnection.getErrorStream();
                        String errorMessage = "";
                        if (errorStream != null) {
                            // The "\\A" delimiter makes the whole stream a single token, so next()
                            // returns the complete error body.
                            Scanner errorScanner = new Scanner(errorStream).useDelimiter("\\A");
                            if (errorScanner.hasNext()) {
                                errorMessage = errorScanner.next();
                            } else {
                                errorMessage = "Unknown error";
                            }
                            errorScanner.close();
                        }
                        // Carries the status code, e.g. "HTTP Error 500: <body>". A missing error
                        // stream leaves the body part empty.
                        throw new RuntimeException("HTTP Error " + responseCode + ": " + errorMessage);
                    }
                }
                InputStream responseStream = urlConnection.getInputStream();

                // Read from inputStream using a Scanner
                Scanner sc = new Scanner(responseStream);
                StringBuilder response = new StringBuilder();
                // Lines are joined with no separator between them.
                while (sc.hasNext()) {
                    response.append(sc.nextLine());
                }
                sc.close();
                System.out.println("Response from server: " + response);
                JSONObject data_obj = new JSONObject(response.toString());
                // getString throws if "data" is missing or null, which leaves the result empty.
                String date = data_obj.getString("data");
                resultJson.put("date", date);
            } catch (Exception e) {
                this.exception = e;
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return resultJson;
        }

        /**
         * Invoked on the UI thread after doInBackground() completes.
         * Sends the result to the registered listener.
         *
         * @param result JSON containing the site time.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            // Notify the listener
            if (listener != null) {
                // Runs on the UI thread. With a null listener the result is dropped.
                listener.onTimeReceived(result);
            }
        }
    }


    /**
     * Generates a new token by fetching the public key and authenticating the system user.
     * Throws an exception if the token generation fails.
     *
     * @throws Exception If the authentication fails or other errors occur.
     */
    private void generateToken() throws Exception {
        // Same steps as the token generation in PaymentTransaction. Only a 400 result raises
        // "SystemAuthException".
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId",activity);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword",activity);
        FetchPublicKeyParams fetchPublicKeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158),Build.ID,"PEM");
        FetchPublicKey fetchPublicKey = new FetchPublicKey(fetchPublicKeyParams,preferencesHandler,activity);
        String publicKey = fetchPublicKey.fetchPublickKey();
        FetchSecondsSinceEpoch fetchSecondsSinceEpoch = new FetchSecondsSinceEpoch(preferencesHandler,activity);
        String secondSinceEpoch = fetchSecondsSinceEpoch.fetchSecondsSinceEpoch();
        AuthenticateSystemUserParams authenticateSystemUserParams = new AuthenticateSystemUserParams(Build.ID,preferencesHandler.getSharedPreferenceValue(158),
                systemLoginId, systemPassword, preferencesHandler.getSharedPreferenceValue(68),
                publicKey,secondSinceEpoch,activity);
        AuthenticateSystemUser authenticateSystemUser = new AuthenticateSystemUser(activity,preferencesHandler,authenticateSystemUserParams);
        int responseCode = authenticateSystemUser.authenticatSystemeUser(false);
        if(responseCode == 400){
            throw new Exception("SystemAuthException");
        }
    }

}
