package com.talrero.parafaithhlibrary.waiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Query of the lookup request for the waiver source types: "1" for the active values only, and the lookup's name.
 */
public class SourceTypeParam {

    private String isActive;
    private String lookupName;

    public SourceTypeParam(String isActive, String lookupName) {
        this.isActive = isActive;
        this.lookupName = lookupName;
    }

    /**
     * UTF-8 form encoded, with no leading "?" (the API path ends with one).
     */
    public String getQueryParamsForSourceType() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("isActive", isActive));
        params.add(new BasicNameValuePair("lookupName", lookupName));
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
