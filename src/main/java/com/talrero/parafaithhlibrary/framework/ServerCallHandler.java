package com.talrero.parafaithhlibrary.framework;

import android.os.AsyncTask;
import android.os.Handler;

import org.apache.http.NameValuePair;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Calls the server's SOAP web service. Each call posts a SOAP 1.1 request for the method to the
 * server's service URL with the given SOAP action; the method's namespace is the SOAP action
 * without its last path segment (http://x.example/GetApkInfo -> http://x.example/). The result
 * is the reply's body element, the method's response element, whose property 0 is the method's
 * result. A SOAP fault is thrown with its faultstring as the message.
 */
public class ServerCallHandler {

    /**
     * Calls a method whose parameters are all text, in the order given (a null list sends none).
     */
    public static SoapObject performServerWSCall(Server server, String methodName, String soapAction,
                                                 List<NameValuePair> params) throws InvalidWebServiceCallException {
        return performGenericWSCall(server, methodName, soapAction, params);
    }

    /**
     * Same as performServerWSCall.
     */
    public static SoapObject performGenericWSCall(Server server, String methodName, String soapAction,
                                                  List<NameValuePair> params) throws InvalidWebServiceCallException {
        SoapObject request = new SoapObject(getNamespace(soapAction), methodName);
        if (params != null) {
            for (NameValuePair param : params)
                request.addProperty(param.getName(), param.getValue());
        }
        return call(server, soapAction, request, new SoapSerializationEnvelope());
    }

    /**
     * Calls a method whose parameters may be complex: params maps each parameter name to its
     * value, in order (a KvmSerializable or SoapObject is sent as nested elements, anything else
     * as text). mapping (may be null) maps a SOAP type name to an instance of the class that has
     * that type; complex parameters of those classes are sent marked with the type name.
     */
    public static Object performGenericComplexParamsWSCall(Server server, String methodName, String soapAction,
                                                           Map<String, Object> params, Map<String, Object> mapping)
            throws InvalidWebServiceCallException {
        String namespace = getNamespace(soapAction);
        SoapObject request = new SoapObject(namespace, methodName);
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet())
                request.addProperty(param.getKey(), param.getValue());
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope();
        if (mapping != null) {
            for (Map.Entry<String, Object> type : mapping.entrySet())
                envelope.addMapping(namespace, type.getKey(), type.getValue().getClass());
        }
        return call(server, soapAction, request, envelope);
    }

    private static String getNamespace(String soapAction) {
        return soapAction.substring(0, soapAction.lastIndexOf('/') + 1);
    }

    private static SoapObject call(Server server, String soapAction, SoapObject request, SoapSerializationEnvelope envelope)
            throws InvalidWebServiceCallException {
        envelope.setOutputSoapObject(request);
        IOException failure = null;
        for (int attempt = 0; attempt <= server.getRetryCount(); attempt++) {
            try {
                new HttpTransportSE(server.getServiceUrl(), server.getTimeout()).call(soapAction, envelope);
                if (envelope.bodyIn instanceof SoapFault)
                    throw (SoapFault) envelope.bodyIn;
                return (SoapObject) envelope.bodyIn;
            } catch (SoapFault fault) {
                InvalidWebServiceCallException exception = new InvalidWebServiceCallException(fault.faultstring);
                exception.initCause(fault);
                throw exception;
            } catch (IOException e) {
                failure = e;
            }
        }
        InvalidWebServiceCallException exception = new InvalidWebServiceCallException(
                (failure.getMessage() != null) ? failure.getMessage() : failure.toString());
        exception.initCause(failure);
        throw exception;
    }

    /**
     * Downloads fileUrl into downloadDirectory/fileName and returns that path. A URL without a
     * scheme is taken relative to http://<server address>/. While the length is known, each new
     * whole percentage is sent to progressHandler as a message whose obj is an Integer. When the
     * task is cancelled the partial file is deleted and null is returned.
     */
    public static String downloadFile(Server server, String fileUrl, String downloadDirectory, String fileName,
                                      AsyncTask<?, ?, ?> task, Handler progressHandler) throws IOException {
        URL url = new URL(new URL("http://" + server.getIpAddress() + "/"), fileUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        File file = new File(downloadDirectory, fileName);
        try {
            connection.setConnectTimeout(server.getTimeout());
            connection.setReadTimeout(server.getTimeout());
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Download failed, HTTP status: " + status);
            long length = connection.getContentLengthLong();
            new File(downloadDirectory).mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (task.isCancelled()) {
                        out.close();
                        file.delete();
                        return null;
                    }
                    out.write(buffer, 0, read);
                    received += read;
                    if (length > 0) {
                        int percent = (int) (received * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progressHandler.sendMessage(progressHandler.obtainMessage(0, percent));
                        }
                    }
                }
            } finally {
                in.close();
                out.close();
            }
        } finally {
            connection.disconnect();
        }
        return file.getPath();
    }

    public static class InvalidWebServiceCallException extends Exception {
        public InvalidWebServiceCallException(String message) {
            super(message);
        }
    }
}
