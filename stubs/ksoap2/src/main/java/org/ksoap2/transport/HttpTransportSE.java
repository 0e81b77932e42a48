/*
 * Stand-in replacing the ksoap2 library (org.ksoap2), which no package registry serves: a small
 * re-implementation written from this project's callers.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Posts a SOAP 1.1 envelope to a URL over HTTP and reads the reply into the same envelope.
 */
public class HttpTransportSE {

    private final String url;
    private final int timeout;

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * A soap:Fault in the reply (with any HTTP status) is thrown as SoapFault; another error
     * status, or a reply that is not a SOAP envelope, as IOException.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.createRequestData();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            if (in == null)
                throw new IOException("HTTP request failed, HTTP status: " + status);
            byte[] reply = readAll(in);
            if (success) {
                envelope.parse(new ByteArrayInputStream(reply));
                return;
            }
            try {
                envelope.parse(new ByteArrayInputStream(reply));
            } catch (SoapFault fault) {
                throw fault;
            } catch (IOException notSoap) {
                // the error reply is not a SOAP fault: report the status below
            }
            throw new IOException("HTTP request failed, HTTP status: " + status);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                bytes.write(buffer, 0, read);
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
