package com.talrero.parafaithhlibrary.framework;

import android.content.Context;

/**
 * The POS server's SOAP web service: its address (preference 2, an IP or host name, optionally
 * with ":port"), how long a call may wait, and how often a call that fails to reach it is sent
 * again.
 */
public class Server {

    /** Connect and read timeout in ms when the caller gives none. */
    private static final int DEFAULT_TIMEOUT = 20000;

    /** Path of the web service on the server. */
    private static final String SERVICE_PATH = "Service.asmx";

    private static final String WSDL_TARGET_NAMESPACE = "http://vendor.example/";

    private String ipAddress;
    private int timeout;
    private int retryCount;

    public Server(Context context) throws ServerException {
        this(context, DEFAULT_TIMEOUT, 0);
    }

    /**
     * @param timeout connect and read timeout in ms
     */
    public Server(Context context, int timeout) throws ServerException {
        this(context, timeout, 0);
    }

    /**
     * @param timeout    connect and read timeout in ms
     * @param retryCount how many more times a call is sent when the server cannot be reached or
     *                   does not answer in time (0 for calls that must not be repeated, such as
     *                   payments). A reply carrying an error is never sent again.
     */
    public Server(Context context, int timeout, int retryCount) throws ServerException {
        this(readServerAddress(context), timeout, retryCount);
    }

    /**
     * A server at the given address, not the stored one (used while searching for the server).
     */
    public Server(String ipAddress) {
        this(ipAddress, DEFAULT_TIMEOUT, 0);
    }

    protected Server(String ipAddress, int timeout, int retryCount) {
        this.ipAddress = ipAddress;
        this.timeout = timeout;
        this.retryCount = retryCount;
    }

    private static String readServerAddress(Context context) throws ServerException {
        String address;
        try {
            address = new PreferencesHandler(context).getSharedPreferenceValue(2);
        } catch (Exception e) {
            throw new ServerException("Unable to read the server address: " + e.getMessage());
        }
        if (address.compareTo("") == 0)
            throw new ServerException("The server address is not set");
        return address;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getServiceUrl() {
        return "http://" + ipAddress + "/" + SERVICE_PATH;
    }

    public String getWsdlTargetNamespace() {
        return WSDL_TARGET_NAMESPACE;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public static class ServerException extends Exception {
        public ServerException(String message) {
            super(message);
        }
    }
}
