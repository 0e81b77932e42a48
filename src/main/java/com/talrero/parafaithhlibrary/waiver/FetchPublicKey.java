/*
 * Fetches a public key from the server's Login/PublicKey endpoint over HTTPS and returns the
 * "data" field of the JSON reply. fetchPublickKey first calls setupTLS_1_2_Call, which installs
 * TLSSocketFactory as the process-wide default socket factory. It then builds the URL from the
 * base URL and the query string made by FetchPublicKeyParams, sends the request through
 * openHTTPSConnectionAndGetStatusCode and reads the body with getResponseFromInputStream. Any
 * reply other than 200 goes to handleServerErrorResponse, which always ends in an exception.
 * Because the factory is a static default, every HttpsURLConnection created afterwards in the
 * process also uses it.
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
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchPublicKey {

	private Activity context;

	private PreferencesHandler preferencesHandler;

	private FetchPublicKeyParams fetchPublicKeyParams;

	/**
	 * The trailing "?" lets the query string from FetchPublicKeyParams be appended directly,
	 * giving the base URL followed by "Login/PublicKey?siteId=...".
	 */
	private final String fetchPublicKeyAPI = "Login/PublicKey?";

	/**
	 * Never changed in this class, so getBaseUrl always receives true.
	 */
	private boolean isSSLCallRequired = true;

	public FetchPublicKey(FetchPublicKeyParams fetchPublicKeyParams,
			PreferencesHandler preferencesHandler, Activity context) {

		this.fetchPublicKeyParams = fetchPublicKeyParams;
		this.preferencesHandler = preferencesHandler;
		this.context = context;
	}


	/**
	 * Returns the "data" string, or "" when a 200 reply has no "data" or holds JSON null there.
	 * Every failure inside the try, including no network and server errors, is rethrown as a plain
	 * Exception whose message is the fetchPosPrinterCaption string followed by the original
	 * message.
	 */
	public String fetchPublickKey() throws Exception {
		// Must run before url.openConnection below, because a connection takes the default socket
		// factory when it is created. It sits outside the try, so its
		// InvalidWebServiceCallException reaches the caller without the caption prefix.
		setupTLS_1_2_Call();
		HttpsURLConnection httpsURLConnection = null;
		String data = "";
		try {

			String fetchPublicKeyQueryString = fetchPublicKeyParams
					.generateQueryStringForFetchPublicKeyAPICall();

			String fetchPublicKeyCompleteAPIUrl = AuthenticateUserParams
					.getBaseUrl(preferencesHandler, isSSLCallRequired)
					+ fetchPublicKeyAPI + fetchPublicKeyQueryString;

			if (Utilities.isNetworkAvailable(context)) {
				URL url = new URL(fetchPublicKeyCompleteAPIUrl);
				 httpsURLConnection = (HttpsURLConnection) url
						.openConnection();

				// Sends the request and blocks until the status line has arrived.
				int statusCode = openHTTPSConnectionAndGetStatusCode(
						httpsURLConnection,
						AuthenticateUserParams.getMethodRequestProperty);
				if (statusCode == 200) {

					String response = getResponseFromInputStream(httpsURLConnection);

					JSONObject publicKeyJSONObject = new JSONObject(response);

					// has() is also true for a JSON null value, so the isNull check keeps data as
					// "" in that case.
					if (publicKeyJSONObject.has("data")
							&& !publicKeyJSONObject.isNull("data")) {
						data = publicKeyJSONObject.getString("data");
					}

				} else {
					// Any status other than 200 lands here; handleServerErrorResponse never
					// returns normally, so data is not returned on this path.
					InputStream errorStream = new BufferedInputStream(
							httpsURLConnection.getErrorStream());
					this.handleServerErrorResponse(errorStream);
				}

			} else {
				// Thrown inside the try, so the catch below also prefixes this message with the
				// caption.
				throw new Exception(context.getResources().getString(
						R.string.networkUnavailableMsg));
			}

		} catch (Exception e) {
			throw new Exception(context.getResources().getString(
							R.string.fetchPosPrinterCaption)
							+ e.getMessage());
		} finally {

			// Runs on success and failure alike, releasing the connection after the body or error
			// stream has been read.
			if(httpsURLConnection!=null){
				httpsURLConnection.disconnect();
			}

		}

		return data;
	}

	/**
	 * Sets the JSON content type and the request method, then connects. getResponseCode returns
	 * 4xx and 5xx codes without throwing, so the caller can branch on them.
	 */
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
	 * Reads the body line by line and joins the lines without separators; this is harmless for
	 * JSON, where line breaks are only whitespace between tokens.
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
	 * Reads at most 1,048,576 chars of the error body, parses it as JSON and throws an Exception
	 * carrying its "data" value, or "" when absent. IOException and JSONException, including a
	 * body cut off at the limit, become "Failed to parse server response". The Exception(data)
	 * thrown inside the try is neither of those types, so it passes through that catch.
	 */
	private void handleServerErrorResponse(InputStream errorStream) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream))) {
            StringBuilder errorResponse = new StringBuilder();
            char[] buffer = new char[1024]; // Buffer for reading data
            int maxSize = 1024 * 1024; // Maximum size (1 MB) to avoid unbounded memory usage

            int bytesRead;
            // The loop ends on -1 at end of stream or once the buffer has reached the size limit.
            while ((bytesRead = reader.read(buffer)) != -1 && errorResponse.length() < maxSize) {
                // Append only the bytes read (avoid adding the entire buffer content)
                if (errorResponse.length() + bytesRead > maxSize) {
                    // Example: with 1,048,000 chars held and a read of 1024, the total of
                    // 1,049,024 exceeds 1,048,576, so only 576 chars are appended and reading
                    // stops.
                    errorResponse.append(buffer, 0, maxSize - errorResponse.length());  // Append only what fits
                    break;
                }
                errorResponse.append(buffer, 0, bytesRead);  // Append the actual data read

                // Stop reading once the data field has arrived and the body parses as complete JSON
                if (errorResponse.toString().contains("\"data\"")) {
                    try {
                        new JSONObject(errorResponse.toString());
                        break;
                    } catch (JSONException ignored) {
                        // Body not complete yet, keep reading
                    }
                }
            }

            // Process the collected errorResponse as it may have been truncated
            String completeResponse = errorResponse.toString();
            JSONObject errorJsonObject = new JSONObject(completeResponse);
            // String.valueOf also renders non-string values, so a numeric data of 5 becomes "5".
            String data = errorJsonObject.has("data") ? String.valueOf(errorJsonObject.get("data")) : "";

            throw new Exception(data);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }


	/**
	 * Thrown by setupTLS_1_2_Call, which wraps any failure to build TLSSocketFactory in it,
	 * keeping only the cause's message.
	 */
	public static class InvalidWebServiceCallException extends Exception {

		private static final long serialVersionUID = 1L;

		public InvalidWebServiceCallException() {
		}

		public InvalidWebServiceCallException(String excepMessage) {
			super(excepMessage);
		}
	}

	// This class forces Android to use TLS 1.2

	public static class TLSSocketFactory extends javax.net.ssl.SSLSocketFactory {

		private SSLContext sslContext;

		private javax.net.ssl.SSLSocketFactory sslSocketFactory;

		/**
		 * Builds a TLSv1.2 context that trusts the certificates in keyStore through the platform's
		 * default TrustManagerFactory algorithm. Both checked exceptions are rethrown as plain
		 * Exceptions with their messages.
		 */
		public TLSSocketFactory(KeyStore keyStore) throws Exception {
			try {
				sslContext = SSLContext.getInstance("TLSv1.2");
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				sslContext.init(null, tmf.getTrustManagers(), null);
				sslSocketFactory = sslContext.getSocketFactory();
			} catch (NoSuchAlgorithmException nsae) {

				throw new Exception(
						"No Such Algorithm Exception when initialising SSLContext: "
								+ nsae.getMessage());

			} catch (KeyManagementException kme) {
				throw new Exception(
						"Key Management exception when initialising SSLContext: "
								+ kme.getMessage());
			}
		}

		/**
		 * Used by setupTLS_1_2_Call. Failures come out as the framework ServerCallHandler's
		 * InvalidWebServiceCallException, not as the nested class of the same name.
		 */
		public TLSSocketFactory()
				throws com.talrero.parafaithhlibrary.framework.ServerCallHandler.InvalidWebServiceCallException {
			try {
				sslContext = SSLContext.getInstance("TLSv1.2");
				
				// Null trust managers keep the platform's default certificate validation
				sslContext.init(null, null, new SecureRandom());
				
				sslSocketFactory = sslContext.getSocketFactory();
			} catch (NoSuchAlgorithmException nsae) {

				throw new com.talrero.parafaithhlibrary.framework.ServerCallHandler.InvalidWebServiceCallException(
						"No Such Algorithm Exception when initialising SSLContext: "
								+ nsae.getMessage());
			} catch (KeyManagementException kme) {
				throw new com.talrero.parafaithhlibrary.framework.ServerCallHandler.InvalidWebServiceCallException(
						"Key Management exception when initialising SSLContext: "
								+ kme.getMessage());
			}
		}

		/**
		 * Enables TLS 1.2 and TLS 1.3 where the socket supports them and keeps the default cipher
		 * suites. Versions the platform supports but leaves off by default, such as TLS 1.2 on
		 * older Android releases, are then offered in the handshake.
		 */
		private Socket enableTLSOnSocket(Socket socket) {
			((SSLSocket) socket).setEnabledProtocols(modernProtocols((SSLSocket) socket));
			((SSLSocket) socket).setEnabledCipherSuites(((SSLSocket) socket)
					.getEnabledCipherSuites());
			return socket;
		}

		/**
		 * Keeps only TLSv1.2 and TLSv1.3 from the socket's supported list; for example, {TLSv1,
		 * TLSv1.1, TLSv1.2} gives {TLSv1.2}. When neither is supported, the socket's currently
		 * enabled list is returned, so the handshake still has protocols to offer.
		 */
		private static String[] modernProtocols(SSLSocket socket) {
			List<String> protocols = new ArrayList<>();
			for (String protocol : socket.getSupportedProtocols()) {
				if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) {
					protocols.add(protocol);
				}
			}
			if (protocols.isEmpty()) {
				return socket.getEnabledProtocols();
			}
			return protocols.toArray(new String[0]);
		}

		/**
		 * Every createSocket overload delegates to the wrapped factory and passes the result
		 * through enableTLSOnSocket, so each socket gets the same protocol list. This overload
		 * layers TLS over an existing socket.
		 */
		@Override
		public Socket createSocket(Socket s, String host, int port,
				boolean autoClose) throws IOException {
			return enableTLSOnSocket(sslSocketFactory.createSocket(s, host,
					port, autoClose));
		}

		/**
		 * Cipher suite queries are forwarded unchanged to the wrapped factory.
		 */
		@Override
		public String[] getDefaultCipherSuites() {
			return sslSocketFactory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return sslSocketFactory
					.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException,
				UnknownHostException {
			return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress host, int port)
				throws IOException {
			return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port,
				InetAddress localHost, int localPort) throws IOException,
				UnknownHostException {
			return enableTLSOnSocket(sslSocketFactory.createSocket(host, port,
					localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress address, int port,
				InetAddress localAddress, int localPort) throws IOException {
			return enableTLSOnSocket(sslSocketFactory.createSocket(address,
					port, localAddress, localPort));
		}

	}

	/**
	 * Installs the TLS 1.2 socket factory as the default for HTTPS
	 * connections
	 */
	public  static void setupTLS_1_2_Call() throws InvalidWebServiceCallException {

		try {

			// Replaces the default for every HttpsURLConnection created afterwards in the process,
			// not only the public key request. Each call builds a new factory.
			HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
		} catch (Exception ex) {
			// Only the message survives; the original exception type and stack trace are dropped.
			throw new InvalidWebServiceCallException(ex.getMessage());
		}
	}

}
