package com.talrero.parafaithhlibrary.posprinteroverride.posprinter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Query of the POS machines request: the machine (by id or name, whichever is known) and site, and whether its active printers come with it.
 */
public class PosPrinterParams {

    private String posMachineId;
    private String posMachineName;
    private String siteId;
    private boolean loadActiveChild;
    private boolean buildChildRecords;

    public PosPrinterParams(String posMachineId, String posMachineName, String siteId, boolean loadActiveChild, boolean buildChildRecords) {
        this.posMachineId = posMachineId;
        this.posMachineName = posMachineName;
        this.siteId = siteId;
        this.loadActiveChild = loadActiveChild;
        this.buildChildRecords = buildChildRecords;
    }

    /**
     * UTF-8 form encoded, with no leading "?" (the API path ends with one).
     */
    public String generateQueryStringForPOSPrinterAPICall() {
        List<NameValuePair> params = new ArrayList<>();
        if (posMachineId != null && !posMachineId.isEmpty())
            params.add(new BasicNameValuePair("posMachineId", posMachineId));
        if (posMachineName != null && !posMachineName.isEmpty())
            params.add(new BasicNameValuePair("posMachineName", posMachineName));
        params.add(new BasicNameValuePair("siteId", siteId));
        params.add(new BasicNameValuePair("loadActiveChild", String.valueOf(loadActiveChild)));
        params.add(new BasicNameValuePair("buildChildRecords", String.valueOf(buildChildRecords)));
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
