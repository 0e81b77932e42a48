package com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Query of the override rules request: the POS printer ids, comma separated.
 */
public class PosPrinterOverrideRuleParams {

    private String posPrinterIdList;

    public PosPrinterOverrideRuleParams(String posPrinterIdList) {
        this.posPrinterIdList = posPrinterIdList;
    }

    /**
     * UTF-8 form encoded, with no leading "?" (the API path ends with one).
     */
    public String generateQueryStringForPosPrinterRule() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("posPrinterIdList", posPrinterIdList));
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
