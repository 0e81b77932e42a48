package com.talrero.parafaithhlibrary.printerLookups;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Query of the lookup request for the printer paper sizes: the lookup's name.
 */
public class PrinterLookupParams {

    private String lookupName;

    public PrinterLookupParams(String lookupName) {
        this.lookupName = lookupName;
    }

    /**
     * UTF-8 form encoded, with no leading "?" (the API path ends with one).
     */
    public String generateQueryStringForPrinterLookup() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lookupName", lookupName));
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
