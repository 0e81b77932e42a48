package com.talrero.parafaithhlibrary.framework;

import android.content.Context;

/**
 * The Mercury payment web service (SOAP, ws/ws.asmx), reached through the site's REST address
 * (preferences 191 and 33, as the REST calls take it), over HTTPS when secure.
 */
public class MercuryServer extends Server {

    /** Path of the Mercury web service on its host. */
    private static final String SERVICE_PATH = "ws/ws.asmx";

    private final boolean secure;

    /**
     * @param timeout    connect and read timeout in ms
     * @param secure     whether to call over HTTPS
     * @param retryCount how many more times a call that cannot reach the service is sent
     */
    public MercuryServer(Context context, int timeout, boolean secure, int retryCount) throws ServerException {
        super(readAddress(context), timeout, retryCount);
        this.secure = secure;
    }

    private static String readAddress(Context context) throws ServerException {
        String address;
        String port;
        try {
            PreferencesHandler preferencesHandler = new PreferencesHandler(context);
            address = preferencesHandler.getSharedPreferenceValue(191);
            port = preferencesHandler.getSharedPreferenceValue(33);
        } catch (Exception e) {
            throw new ServerException("Unable to read the payment service address: " + e.getMessage());
        }
        if (address == null || address.compareTo("") == 0)
            throw new ServerException("The payment service address is not set");
        return (port != null && port.compareTo("") != 0) ? address + ":" + port : address;
    }

    @Override
    public String getServiceUrl() {
        return (secure ? "https://" : "http://") + getIpAddress() + "/" + SERVICE_PATH;
    }
}
