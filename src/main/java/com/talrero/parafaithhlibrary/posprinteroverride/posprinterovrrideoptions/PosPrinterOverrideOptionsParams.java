package com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Query of the override options request: the option ids, comma separated.
 */
public class PosPrinterOverrideOptionsParams {

    private String optionIdList;

    public PosPrinterOverrideOptionsParams(String optionIdList) {
        this.optionIdList = optionIdList;
    }

    /**
     * UTF-8 form encoded, with no leading "?" (the API path ends with one).
     */
    public String generateQueryStringForPosPrinterOverrideOption() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("optionIdList", optionIdList));
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
