/*
 * Asks the server's Login/SecondsSinceEpoch endpoint for a value over HTTPS and returns the "data"
 * field of the JSON reply as a string. The flow matches FetchPublicKey: build the URL, check the
 * network, send the request, then read the body on 200 or pass the error stream to
 * handleServerErrorResponse otherwise. This class installs no socket factory of its own, so its
 * connection uses whatever HttpsURLConnection default is in place. LogoutUser.generateToken calls
 * FetchPublicKey first, which installs TLSSocketFactory before this request.
 */
package com.talrero.parafaithhlibrary.waiver;

import android.app.Activity;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchSecondsSinceEpoch {

	private Activity context;

	private PreferencesHandler preferencesHandler;

	/**
	 * No query string is appended, so the request URL ends with this trailing "?".
	 */
	private final String fetchsecondsSinceEpochAPI = "Login/SecondsSinceEpoch?";

	private boolean isSSLCallRequired = true;

	public FetchSecondsSinceEpoch(PreferencesHandler preferencesHandler,
			Activity context) {

		this.preferencesHandler = preferencesHandler;
		this.context = context;
	}


	/**
	 * Returns "" when a 200 reply has no usable "data". Every exception thrown inside the try,
	 * including the no-network one, is rethrown with the fetchPosPrinterCaption string prefixed to
	 * its message.
	 */
	public String fetchSecondsSinceEpoch() throws Exception {

		HttpsURLConnection httpsURLConnection = null;
		String data = "";
		try {

			String fetchsecondsSinceEpochCompleteAPIUrl = AuthenticateUserParams
					.getBaseUrl(preferencesHandler, isSSLCallRequired)
					+ fetchsecondsSinceEpochAPI;

			if (Utilities.isNetworkAvailable(context)) {
				URL url = new URL(fetchsecondsSinceEpochCompleteAPIUrl);
				 httpsURLConnection = (HttpsURLConnection) url
						.openConnection();

				int statusCode = openHTTPSConnectionAndGetStatusCode(
						httpsURLConnection,
						AuthenticateUserParams.getMethodRequestProperty);
				if (statusCode == 200) {

					String response = getResponseFromInputStream(httpsURLConnection);

					JSONObject secondsSinceEpochJSONObject = new JSONObject(response);

					// isNull is needed because has() is also true for a JSON null value.
					if (secondsSinceEpochJSONObject.has("data")
							&& !secondsSinceEpochJSONObject.isNull("data")) {
						data = secondsSinceEpochJSONObject.getString("data");
					}

				} else {
					// handleServerErrorResponse always throws, so this branch never reaches the
					// return.
					InputStream errorStream = new BufferedInputStream(
							httpsURLConnection.getErrorStream());
					this.handleServerErrorResponse(errorStream);
				}

			} else {
				throw new Exception(context.getResources().getString(
						R.string.networkUnavailableMsg));
			}

		} catch (Exception e) {
			throw new Exception(context.getResources().getString(
							R.string.fetchPosPrinterCaption)
							+ e.getMessage());
		} finally {

			// Disconnects on every exit path, after the body or error stream has been consumed.
			if(httpsURLConnection!=null){
				httpsURLConnection.disconnect();
			}

		}

		return data;
	}

	private int openHTTPSConnectionAndGetStatusCode(
			HttpsURLConnection httpsURLConnection, String requestMethod)
			throws Exception {

		httpsURLConnection.setRequestProperty(
				AuthenticateUserParams.contentType,
				AuthenticateUserParams.applicationJSON);
		httpsURLConnection.setRequestMethod(requestMethod);
		httpsURLConnection.connect();
		int mStatusCode = httpsURLConnection.getResponseCode();
		return mStatusCode;
	}

	/**
	 * Lines are joined without separators; JSON survives this because line breaks are only
	 * whitespace between its tokens.
	 */
	private String getResponseFromInputStream(
			HttpsURLConnection httpsURLConnection) throws IOException {

		InputStream inputStream = new BufferedInputStream(
				httpsURLConnection.getInputStream());

		InputStreamReader isr = new InputStreamReader(inputStream);

		BufferedReader reader = new BufferedReader(isr);
		StringBuilder sb = new StringBuilder();

		String line = reader.readLine();
		while (line != null) {
			sb.append(line);

			line = reader.readLine();
		}
		return sb.toString();
	}

	/**
	 * Collects up to 1,048,576 chars of the error body and throws an Exception with the JSON
	 * "data" value, or "" when absent. A read or parse failure, including JSON cut off at the
	 * limit, becomes "Failed to parse server response". The Exception(data) is neither an
	 * IOException nor a JSONException, so it passes through that catch.
	 */
	private void handleServerErrorResponse(InputStream errorStream) throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream))) {
			StringBuilder errorResponse = new StringBuilder();
			char[] buffer = new char[1024]; // Buffer for reading data
			int maxSize = 1024 * 1024; // Maximum size (1 MB) to avoid unbounded memory usage

			int bytesRead;
			while ((bytesRead = reader.read(buffer)) != -1 && errorResponse.length() < maxSize) {
				// Append only the bytes read (avoid adding the entire buffer content)
				if (errorResponse.length() + bytesRead > maxSize) {
					// Example: 1,048,000 chars held plus a 1024-char read would reach 1,049,024,
					// so only 576 chars are appended before stopping.
					errorResponse.append(buffer, 0, maxSize - errorResponse.length());  // Append only what fits
					break;
				}
				errorResponse.append(buffer, 0, bytesRead);  // Append the actual data read

				// Stop reading once a complete JSON body with the data field has arrived
				if (errorResponse.toString().contains("\"data\"")
						&& isCompleteJsonObject(errorResponse.toString())) {
					break;
				}
			}

			// Process the collected errorResponse as it may have been truncated
			String completeResponse = errorResponse.toString();
			JSONObject errorJsonObject = new JSONObject(completeResponse);
			// String.valueOf also renders non-string values, so a number 5 becomes "5".
			String data = errorJsonObject.has("data") ? String.valueOf(errorJsonObject.get("data")) : "";

			throw new Exception(data);
		} catch (IOException | JSONException e) {
			throw new Exception("Failed to parse server response");
		}
	}

	/**
	 * Treats any text that org.json can parse as an object as complete, which lets the reading
	 * loop stop without waiting for end of stream.
	 */
	private boolean isCompleteJsonObject(String text) {
		try {
			new JSONObject(text);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

}
