/*
 * Fetches the list of printers from the server's Print/Printers endpoint over HTTPS and keeps each
 * returned row as a PrinterSetupDTO, so a paper size id can later be looked up by printer id.
 * getPrinterSetup builds the URL, makes sure an authorization token is stored (generateToken
 * authenticates the system user first if not), sends a GET and parses the "data" array into the
 * list. On a 401 it regenerates the token and repeats the request once. getPaperSizeId only finds
 * something after getPrinterSetup has filled the list, and that list is appended to on each call
 * and never cleared.
 */
package com.talrero.parafaithhlibrary.printerSetup;

import android.app.Activity;
import android.os.Build;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKey;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKeyParams;
import com.talrero.parafaithhlibrary.waiver.FetchSecondsSinceEpoch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterSetup {

    private Activity context;
    /**
     * The path ends in "?" so the generated query string can be appended straight after it.
     */
    private String printerSetupWidthAPI = "Print/Printers?";
    private PreferencesHandler preferencesHandler;
    /**
     * Filled only by parsePrinterReceiptWidthJSONObject; calling getPrinterSetup twice adds the
     * same printers again, and getPaperSizeId then returns the first match.
     */
    ArrayList<PrinterSetupDTO> printerSetupWidthDTOList;
    private PrinterSetupParams printerSetupWidthParams;
    /**
     * Guards the 401 retry so it runs at most once per outer call; it is reset in a finally block
     * so a later call may retry again.
     */
    private boolean tokenRetryInProgress = false;

    public PrinterSetup(PreferencesHandler sharedPreferenceStream, Activity context,
                        PrinterSetupParams printerSetupWidthParams) {
        this.preferencesHandler = sharedPreferenceStream;
        this.context = context;
        this.printerSetupWidthParams = printerSetupWidthParams;
        printerSetupWidthDTOList = new ArrayList<>();
    }

    public void getPrinterSetup() throws Exception {
        HttpsURLConnection urlConnection = null;
        try {
            String queryString = printerSetupWidthParams.generateQueryStringForPrinterSetup();
            // The complete URL is the base URL (second argument true) followed by the endpoint
            // path and then the query string.
            String fetchPrinterReceiptWidthCompleteUrl = AuthenticateUserParams.getBaseUrl(preferencesHandler,
                    true) + printerSetupWidthAPI + queryString;
            URL url = new URL(fetchPrinterReceiptWidthCompleteUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // A token is generated only when the stored value is empty; it is re-read from
            // preferences afterwards, so the request sends whatever value generation left there.
            if (preferencesHandler.getSharedPreferenceValue(184)
                    .isEmpty())
                generateToken();

            String authorizationToken = preferencesHandler.getSharedPreferenceValue(184);
            int httpStatusCode = openHTTPSConnectionAndGetStatusCode(urlConnection, authorizationToken);

            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                String response = getResponseFromInputStream(urlConnection);
                JSONObject printerSetupWidth = new JSONObject(response);
                if (printerSetupWidth.has("data")) {
                    JSONArray jsonArray = printerSetupWidth.getJSONArray("data");
                    // With an empty "data" array the error stream is read if there is one, and
                    // handleServerErrorResponse then always throws; with no error stream the
                    // method returns normally and adds nothing.
                    if (jsonArray.length() > 0) {
                        parsePrinterReceiptWidthJSONObject(jsonArray);
                    } else {
                        InputStream rawErrorStream = urlConnection.getErrorStream();
                        if (rawErrorStream != null) {
                            InputStream errorStream = new BufferedInputStream(rawErrorStream);
                            handleServerErrorResponse(errorStream);
                        }
                    }
                } else {
                    // A 200 response without a "data" key is reported with the same generic
                    // network message as other failures.
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                }
            } else if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // On 401 the token is regenerated and the whole request repeated once, but only when
                // stored system credentials exist. Otherwise the 401 is raised like any other failure.
                if (!tokenRetryInProgress
                        && !EncryptedPreferencesHandler.getPreferences("SystemUserId", context).isEmpty()
                        && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context).isEmpty()) {
                    tokenRetryInProgress = true;
                    try {
                        generateToken();
                        // The recursive call opens its own connection; any exception from it is
                        // wrapped again by this method's catch, giving a message such as "Source
                        // TypeLook: Source TypeLook: <text>".
                        getPrinterSetup();
                    } finally {
                        tokenRetryInProgress = false;
                    }
                } else {
                    throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                }
            } else {
                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            }
        } catch (Exception e) {
            // Every failure, including server error text, is re-thrown as a plain Exception
            // carrying only the prefixed message; the original exception is not attached as a
            // cause.
            throw new Exception("Source TypeLook: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Linear scan that returns the paper size of the first entry with a matching printer id, or -1
     * when none matches or the list is empty.
     */
    public int getPaperSizeId(int printerId) throws Exception {
        int printerPaperSizeId = -1;
        PrinterSetupDTO printerSetupWidthDTO;
        for (int i = 0; i < printerSetupWidthDTOList.size(); i++) {
            printerSetupWidthDTO = printerSetupWidthDTOList.get(i);
            if (printerId == printerSetupWidthDTO.gePrinterId()) {
                printerPaperSizeId = printerSetupWidthDTO.getPaperSizeId();
                break;
            }
        }
        return printerPaperSizeId;
    }

    /**
     * Sets the JSON content type, the authorization header and the request method before
     * connecting; getResponseCode then sends the request and waits for the status.
     */
    public int openHTTPSConnectionAndGetStatusCode(HttpsURLConnection urlConnection, String authorization)
            throws Exception {
        urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, authorization);
        urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
        urlConnection.connect();
        int statusCode = urlConnection.getResponseCode();
        return statusCode;
    }

    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        InputStreamReader streamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(streamReader);
        String responseLineText;
        StringBuilder responseBuilder = new StringBuilder();
        // Lines are joined without separators, which leaves JSON content intact but drops the
        // newlines.
        while ((responseLineText = bufferedReader.readLine()) != null) {
            responseBuilder.append(responseLineText);
        }
        return responseBuilder.toString();
    }


    /**
     * Reads a server error response in chunks, up to a fixed maximum size,
     * and throws its "data" value as an exception.
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        try {
            // Create a buffered reader for more efficient reading
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder responseBuilder = new StringBuilder();
                char[] buffer = new char[1024];
                int charsRead;

                // Read data in chunks to avoid loading the entire response
                while ((charsRead = reader.read(buffer)) != -1) {
                    // Limit maximum response size to prevent memory issues
                    if (responseBuilder.length() >= 1048576) {
                        break;
                    }

                    // Only append the portion we're going to keep
                    if (responseBuilder.length() + charsRead > 1048576) {
                        int remainingSpace = 1048576 - responseBuilder.length();
                        responseBuilder.append(buffer, 0, remainingSpace);
                        break;
                    }

                    responseBuilder.append(buffer, 0, charsRead);
                }

                String response = responseBuilder.toString();
                JSONObject jsonObject = new JSONObject(response);

                // If the body has no "data" key the thrown exception carries an empty message.
                String errorMessage = jsonObject.has("data") ? String.valueOf(jsonObject.get("data")) : "";
                // This plain Exception is not an IOException or JSONException, so it passes
                // through the catch below unchanged.
                throw new Exception(errorMessage);

            }
        } catch (IOException | JSONException e) {
            // Read failures and bodies that are not a JSON object, including one cut short by the
            // size cap, are all reported with this one fixed message.
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Each element needs PrinterId, PrinterLocation and PaperSizeId; a missing key or a
     * non-integer id throws part-way through, and the entries added before it stay in the list.
     */
    private void parsePrinterReceiptWidthJSONObject(JSONArray printerReceiptRulesArray) throws Exception {
        for (int i = 0; i < printerReceiptRulesArray.length(); i++) {
            int printerId =
                    Integer.parseInt(printerReceiptRulesArray.getJSONObject(i).getString("PrinterId"));
            String printerLocation =
                    printerReceiptRulesArray.getJSONObject(i).getString("PrinterLocation");
            int paperSizeId =
                    Integer.parseInt(printerReceiptRulesArray.getJSONObject(i).getString("PaperSizeId"));

            PrinterSetupDTO printerSetupWidthDTO = new PrinterSetupDTO(printerId, paperSizeId, printerLocation);
            printerSetupWidthDTOList.add(printerSetupWidthDTO);
        }
    }

    /**
     * Reads the stored system credentials, fetches a public key and then the server's seconds
     * since epoch, and passes them together with Build.ID and stored preference values to
     * AuthenticateSystemUser. Only a 400 status is raised; any other status returns without error.
     */
    private void generateToken() throws Exception {
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", context);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", context);
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(
                preferencesHandler.getSharedPreferenceValue(158),
                Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, preferencesHandler, context);
        String publicKey = fetchPkey.fetchPublickKey();

        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(preferencesHandler, context);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(
                Build.ID,
                preferencesHandler.getSharedPreferenceValue(158), systemLoginId, systemPassword,
                preferencesHandler.getSharedPreferenceValue(68), publicKey,
                secondSinceEpoch, context);
        AuthenticateSystemUser authSystemUser = new AuthenticateSystemUser(context, preferencesHandler,
                authSystemUserParams);
        int httpStatusCode = authSystemUser.authenticatSystemeUser(false);
        if (httpStatusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new Exception("SystemAuthException");
        }
    }
}
