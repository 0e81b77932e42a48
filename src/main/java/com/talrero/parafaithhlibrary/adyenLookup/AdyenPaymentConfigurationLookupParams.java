/*
 * Holds the lookup name and turns it into the query string that follows Configuration/Lookups?.
 */
package com.talrero.parafaithhlibrary.adyenLookup;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class AdyenPaymentConfigurationLookupParams {
    private static final String lookupNameQueryParamKey = "lookupName";
    private String lookupName;

    public AdyenPaymentConfigurationLookupParams(String lookupName) {
        this.lookupName = lookupName;
    }

    public String generateQueryStringForAdyenAdyenPaymentConfigurationLookup() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(lookupNameQueryParamKey, lookupName));

        // format form-encodes in UTF-8, so a name such as "Adyen Config" becomes
        // lookupName=Adyen+Config. The result carries no leading '?'.
        String parameters  = URLEncodedUtils.format(params, "UTF-8");
        return parameters;
    }
}
