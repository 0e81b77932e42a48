/*
 * Fetches the business day's start and end times from the server on a background task and hands
 * them to a caller-supplied listener. getBusinessDateTimeAsync starts a FetchBusinessDateTimeTask,
 * whose doInBackground sends an authorized GET and parses the reply, then onPostExecute passes the
 * result to the listener. The bearer token is read from shared preferences; generateToken runs
 * first when that value is empty, and again once after a 401 when system credentials are stored.
 * Every failure is caught inside the task, so the listener still receives an object, just without
 * the time keys.
 */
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

public class BusinessDateTime {
    private BusinessDateTimeParams businessDateTimeParams;
    private OnTimeReceivedListener listener;
    private PreferencesHandler preferencesHandler;
    private Activity activity;
    /**
     * Never changed in this class, so the base URL always uses https, which the HttpsURLConnection
     * cast below depends on.
     */
    private boolean isSSLCallRequired = true;



    /**
     * Called on the main thread with an object holding "bStartTime" and "bEndTime" on success, or
     * an empty object on any failure.
     */
    public interface OnTimeReceivedListener {
        void onTimeReceived(JSONObject businessDateTimes);

    }

    /**
     * Constructor for the BusinessDateTime class.
     *
     * @param _context    The context used for preferences and other operations.
     * @param _listener   The listener to receive the retrieved business date and time.
     */
    public BusinessDateTime(Activity _context, OnTimeReceivedListener _listener) {
        this.activity = _context;
        this.listener = _listener;
        businessDateTimeParams = new BusinessDateTimeParams();
        preferencesHandler = new PreferencesHandler(_context);
    }

    /**
     * Initiates the asynchronous retrieval of the business date and time.
     */

    public void getBusinessDateTimeAsync() {
        // Each call builds a new task, because an AsyncTask instance can run only once; this also
        // resets tokenRetried, allowing one token retry per call.
        new FetchBusinessDateTimeTask().execute();
    }

    /**
     * AsyncTask to fetch the business date and time from a remote server.
     */


    private class FetchBusinessDateTimeTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Holds the last caught exception; the listener is given only the JSON result.
         */
        private Exception exception;
        /**
         * Limits the 401 recovery to a single recursive attempt, so a token the server keeps
         * rejecting cannot recurse without end.
         */
        private boolean tokenRetried;

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject businessDateTimes = new JSONObject();
            HttpsURLConnection urlConnection = null;
            try {

                // The token check runs before the network check, so a missing token triggers token
                // generation even when offline.
                if (preferencesHandler.getSharedPreferenceValue(184).isEmpty()) {
                    generateToken();
                }

                String token = "Authorization";
                String accessToken = preferencesHandler.getSharedPreferenceValue(184);
                String completeUrl = BusinessDateTimeParams.getBaseUrl(preferencesHandler, isSSLCallRequired) + businessDateTimeParams.getbusinessDateTimeAPI();

                if (Utilities.isNetworkAvailable(activity)) {
                    URL url = new URL(completeUrl);
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty(token, accessToken);
                    urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
                    urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
                    urlConnection.connect();

                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode != HttpsURLConnection.HTTP_OK) {

                        if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                            String systemUserId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
                            String systemUserPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);

                            // The recursive call reruns the whole request on the same task with
                            // the new token and opens its own connection; this frame's finally
                            // still disconnects the first one.
                            if (!tokenRetried && !systemUserId.isEmpty() && !systemUserPassword.isEmpty()) {
                                // If system user ID and password are not empty, generate a new token and retry the request once
                                tokenRetried = true;
                                generateToken();
                                return doInBackground();
                            }

                        } else {
                            InputStream errorStream = urlConnection.getErrorStream();
                            String errorMessage = "";

                            if (errorStream != null) {
                                // The "\\A" delimiter makes the whole error body a single token,
                                // so one next() reads all of it.
                                Scanner s = new Scanner(errorStream).useDelimiter("\\A");
                                if (s.hasNext()) {
                                    errorMessage = s.next();
                                } else {
                                    errorMessage = "Unknown error";
                                }
                                s.close();
                            }

                            // Caught by the handler below, so it ends up in the exception field
                            // rather than reaching the caller.
                            throw new RuntimeException("HTTP Error " + responseCode + ": " + errorMessage);
                        }
                    }

                    // A 401 that is not retried also reaches this line; getInputStream throws for
                    // error status codes, so the catch leaves the result empty.
                    InputStream responseStream = urlConnection.getInputStream();
                    Scanner s = new Scanner(responseStream);
                    StringBuilder response = new StringBuilder();
                    // Lines are joined without separators, which the JSON parser tolerates because
                    // line breaks are only whitespace between tokens.
                    while (s.hasNext()) {
                        response.append(s.nextLine());
                    }
                    s.close();

                    System.out.println("Response from server: " + response);

                    JSONObject obj = new JSONObject(response.toString());
                    // getJSONObject and getString throw when a key is missing; both values are
                    // read before either put, so the result holds both keys or neither.
                    JSONObject data = obj.getJSONObject("data");
                    String startTime = data.getString("Start");
                    String endtime = data.getString("End");
                    businessDateTimes.put("bStartTime", startTime);
                    businessDateTimes.put("bEndTime", endtime);
                } else {
                    throw new ConnectionException(activity.getResources().getString(R.string.networkUnavailableMsg));
                }

            } catch (Exception e) {
                this.exception = e;
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Never null, so the listener can always query the object directly.
            return businessDateTimes;
        }

        @Override
        protected void onPostExecute(JSONObject businessDateTimes) {
            if (listener != null) {
                listener.onTimeReceived(businessDateTimes);
            }
        }
    }

    /**
     * Generates an authentication token by performing the following steps:
     * 1. Retrieves system user credentials from encrypted preferences.
     * 2. Fetches the public key using the FetchPublicKey class.
     * 3. Fetches seconds since the epoch using the FetchSecondsSinceEpoch class.
     * 4. Creates AuthenticateSystemUserParams with system and public key information.
     * 5. Calls the AuthenticateSystemUser class to authenticate the system user.
     *
     * @throws Exception If an error occurs during the token generation process.
     */

    private void generateToken() throws Exception {
        String systemUserId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
        String systemUserPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);

        FetchPublicKeyParams fetchPublicKeyParams = new FetchPublicKeyParams(preferencesHandler.getSharedPreferenceValue(158),
                Build.ID, "PEM");
        FetchPublicKey fetchPublicKey = new FetchPublicKey(fetchPublicKeyParams, preferencesHandler, activity);
        String publicKey = fetchPublicKey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSecondsSinceEpoch = new FetchSecondsSinceEpoch(preferencesHandler, activity);
        String secondSinceEpoch = fetchSecondsSinceEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(
                Build.ID,
                preferencesHandler.getSharedPreferenceValue(158),
                systemUserId,
                systemUserPassword,
                preferencesHandler.getSharedPreferenceValue(68),
                publicKey,
                secondSinceEpoch,
                activity);

        AuthenticateSystemUser authSystemUser = new AuthenticateSystemUser(activity, preferencesHandler, authSystemUserParams);
        // Only a 400 is raised as an error here; any other status returns normally, and callers
        // then re-read the token from preferences.
        int httpsStatusCode = authSystemUser.authenticatSystemeUser(false);
        if (httpsStatusCode == 400) {
            throw new Exception("SystemAuthException");
        }

    }


}
