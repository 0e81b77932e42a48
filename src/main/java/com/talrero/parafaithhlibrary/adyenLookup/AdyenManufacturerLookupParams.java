/*
 * Builds the query string for the lookup request. It holds a single lookupName pair, form-encoded
 * in UTF-8 by URLEncodedUtils, so a name of A B yields lookupName=A+B. The result is appended
 * after the endpoint path's trailing question mark.
 */
package com.talrero.parafaithhlibrary.adyenLookup;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class AdyenManufacturerLookupParams {

    private static final String lookupNameQueryParamKey = "lookupName";
    private String lookupName;

    public AdyenManufacturerLookupParams(String lookupName) {
        this.lookupName = lookupName;
    }

    public String generateQueryStringForAdyenManufacturerLookup() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(lookupNameQueryParamKey, lookupName));
        String queryString = URLEncodedUtils.format(params, "UTF-8");
        return queryString;
    }
}
