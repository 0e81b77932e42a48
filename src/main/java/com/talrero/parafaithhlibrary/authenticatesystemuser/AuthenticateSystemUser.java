/*
 * Logs in as the system user by POSTing the encrypted JSON body from AuthenticateSystemUserParams
 * to Login/Secure/AuthenticateSystemUsers. On a 200 reply with a non-null data object, it saves
 * the WebApiToken in preferences. authenticatSystemeUser checks connectivity, builds the URL and
 * sends the body through openHTTPSConnectionAndGetStatusCode. Any other status goes to
 * handleServerErrorResponse, which always throws. Each call builds a new body, so every attempt
 * uses a fresh AES key.
 */
package com.talrero.parafaithhlibrary.authenticatesystemuser;

import android.app.Activity;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateSystemUser {

    private AuthenticateSystemUserParams authenticateSystemUserParams;
    private boolean isSSLCallRequired = true;
    Activity activity;
    PreferencesHandler preferencesHandler;

    public AuthenticateSystemUser(Activity activity,
                                  PreferencesHandler preferencesHandler,
                                  AuthenticateSystemUserParams authenticateSystemUserParams) {
        this.activity = activity;
        this.preferencesHandler = preferencesHandler;
        this.authenticateSystemUserParams = authenticateSystemUserParams;
    }

    /**
     * Returns normally only with 200, because every other status ends in a thrown exception. A 200
     * without a data object still returns 200 but leaves the stored token as it was. Of any
     * failure, only the message is kept.
     */
    public int authenticatSystemeUser(boolean isAppConfigActivity) throws Exception {
        HttpsURLConnection urlConnection = null;
        int statusCode;
        try {
            String authenticateSystemUserCompleteUrl = AuthenticateSystemUserParams.getBaseUrl
                    (preferencesHandler, isSSLCallRequired) + authenticateSystemUserParams.getAuthenticateSystemUsersAPI();

            // Checked before a connection is opened, so an offline device fails at once with the
            // localized message.
            if(!(Utilities.isNetworkAvailable(activity)))
                throw new Exception(activity.getResources().getString(R.string.networkUnavailableMsg));

            URL uri = new URL(authenticateSystemUserCompleteUrl);

            urlConnection = (HttpsURLConnection) uri.openConnection();
            statusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, authenticateSystemUserParams.prepareJSONObject());
            if(statusCode == 200){
                String response = getResponseFromInputStream(urlConnection);
                JSONObject authSystemUserJSONObject = new JSONObject(response);
                if(authSystemUserJSONObject.has("data") && !(authSystemUserJSONObject.isNull("data"))) {
                    JSONObject resonseData = authSystemUserJSONObject.getJSONObject("data");
                    // 184 holds the web API token
                    preferencesHandler.saveSharedPrefProperty(184, resonseData.getString("WebApiToken"));
                }
            }
            else{
                InputStream it = new BufferedInputStream(urlConnection.getErrorStream());
                handleServerErrorResponse(it);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        finally {
            if(urlConnection!=null){
                urlConnection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * setDoOutput must come before connect for the body to be sent. Closing the writer flushes the
     * JSON text before getResponseCode waits for the reply.
     */
    private int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, JSONObject jsonObject) throws Exception{
        OutputStreamWriter out;
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestMethod(AuthenticateUserParams.postMethodRequestProperty);
        urlConnection.setDoOutput(true);
        urlConnection.connect();
        out = new OutputStreamWriter(urlConnection.getOutputStream());
        out.write(String.valueOf(jsonObject));
        out.close();
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[1024];
            int readLength;

            // Reads in 1024-char chunks and caps the body at 1048576 characters. With 1048000
            // buffered and 1024 more read, only 576 are appended and reading stops.
            while ((readLength = reader.read(buffer)) != -1 && builder.length() < 1048576) {
                if (builder.length() + readLength > 1048576) {
                    builder.append(buffer, 0, 1048576 - builder.length());
                    break;
                }
                builder.append(buffer, 0, readLength);
            }

            String response = builder.toString();
            // A body cut at the cap, or one that is not JSON, raises JSONException, and read
            // failures raise IOException. Both become "Failed to parse server response". The data
            // message thrown below passes through unchanged, since plain Exception is not caught
            // here.
            JSONObject jsonObject = new JSONObject(response);
            String errorMessage = "";

            if (jsonObject.has("data")) {
                errorMessage = String.valueOf(jsonObject.get("data"));
            }

            throw new Exception(errorMessage);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Lines are joined without terminators. This is called only on 200, since getInputStream
     * throws for error statuses.
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream it = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader read = new InputStreamReader(it);
        BufferedReader buff = new BufferedReader(read);
        StringBuilder dta = new StringBuilder();
        String chunks ;
        while((chunks = buff.readLine()) != null)
        {
            dta.append(chunks);
        }
        return dta.toString();
    }
}
