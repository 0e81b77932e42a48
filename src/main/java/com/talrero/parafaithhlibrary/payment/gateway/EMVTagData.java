package com.talrero.parafaithhlibrary.payment.gateway;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The EMV tags a chip card payment comes back with, as a receipt prints them: the application id
 * (AID), the authorization response code (ARC), the issuer application data (IAD), the transaction
 * status information (TSI), the terminal verification results (TVR) and how the card was read.
 * Empty for a payment that carried none (a swiped or keyed card).
 */
public class EMVTagData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String aid = "";
    private String arc = "";
    private String iad = "";
    private String tsi = "";
    private String tvr = "";
    private String entryMethod = "";

    public EMVTagData() {
    }

    /**
     * From the "emvTagData" object of a terminal's authorization reply (keys "AID", "ARC", "IAD",
     * "TSI", "TVR", "Entry method"); a missing key stays empty.
     */
    public EMVTagData(JSONObject emvTags) {
        if (emvTags != null) {
            aid = emvTags.optString("AID", "");
            arc = emvTags.optString("ARC", "");
            iad = emvTags.optString("IAD", "");
            tsi = emvTags.optString("TSI", "");
            tvr = emvTags.optString("TVR", "");
            entryMethod = emvTags.optString("Entry method", "");
        }
    }

    public String getAID() {
        return aid;
    }

    public String getArc() {
        return arc;
    }

    public String getIAD() {
        return iad;
    }

    public String getTSI() {
        return tsi;
    }

    public String getTVR() {
        return tvr;
    }

    public String getEntryMethod() {
        return entryMethod;
    }
}
