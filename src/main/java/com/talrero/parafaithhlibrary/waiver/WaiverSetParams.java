package com.talrero.parafaithhlibrary.waiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Query of the waiver sets request: whether only the active details and signing options come with each set.
 */
public class WaiverSetParams {

    private boolean loadActiveChildRecords;

    public WaiverSetParams(boolean loadActiveChildRecords) {
        this.loadActiveChildRecords = loadActiveChildRecords;
    }

    /**
     * UTF-8 form encoded, with no leading "?" (the API path ends with one).
     */
    public String getQueryParamsForWaiverAPICall() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("loadActiveChildRecords", String.valueOf(loadActiveChildRecords)));
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
