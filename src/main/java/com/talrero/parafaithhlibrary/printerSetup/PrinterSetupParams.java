package com.talrero.parafaithhlibrary.printerSetup;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Query of the printers request: "true" asks for the active printers only.
 */
public class PrinterSetupParams {

    private String isActive;

    public PrinterSetupParams(String isActive) {
        this.isActive = isActive;
    }

    /**
     * UTF-8 form encoded, with no leading "?" (the API path ends with one).
     */
    public String generateQueryStringForPrinterSetup() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("isActive", isActive));
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
