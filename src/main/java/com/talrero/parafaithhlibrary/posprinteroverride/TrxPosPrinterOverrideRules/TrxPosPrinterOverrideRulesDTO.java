/*
 * Holds the ids that tie a transaction to a POS printer, an override option and an override rule,
 * along with the option's item code. getJSONArray serializes them as the body of the override
 * rules post.
 */
package com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The printer override option chosen for a transaction: which rule of which POS printer applies,
 * as TrxPosPrinterOverrideRules posts it.
 */
public class TrxPosPrinterOverrideRulesDTO {

    private int trxPosPrinterOverrideRuleId;
    private int transactionId;
    private int posPrinterId;
    private int posPrinterOverrideOptionId;
    private int posPrinterOverrideRuleId;
    private String optionItemCode;

    public TrxPosPrinterOverrideRulesDTO(int trxPosPrinterOverrideRuleId, int transactionId, int posPrinterId,
                                         int posPrinterOverrideOptionId, int posPrinterOverrideRuleId, String optionItemCode) {
        this.trxPosPrinterOverrideRuleId = trxPosPrinterOverrideRuleId;
        this.transactionId = transactionId;
        this.posPrinterId = posPrinterId;
        this.posPrinterOverrideOptionId = posPrinterOverrideOptionId;
        this.posPrinterOverrideRuleId = posPrinterOverrideRuleId;
        this.optionItemCode = optionItemCode;
    }

    /**
     * The rule as the body of POST Transaction/TrxPOSPrinterOverrideRules: an array of one object.
     */
    public JSONArray getJSONArray() throws JSONException {
        JSONObject rule = new JSONObject();
        // Keys are written in the capitalization of the posted body, which differs from the Java
        // field names, e.g. POSPrinterId for posPrinterId.
        rule.put("TrxPOSPrinterOverrideRuleId", trxPosPrinterOverrideRuleId);
        rule.put("TransactionId", transactionId);
        rule.put("POSPrinterId", posPrinterId);
        rule.put("POSPrinterOverrideOptionId", posPrinterOverrideOptionId);
        rule.put("POSPrinterOverrideRuleId", posPrinterOverrideRuleId);
        rule.put("OptionItemCode", optionItemCode);
        // Always posted as active; no field here can send an inactive rule.
        rule.put("IsActive", true);
        JSONArray rules = new JSONArray();
        rules.put(rule);
        return rules;
    }
}
