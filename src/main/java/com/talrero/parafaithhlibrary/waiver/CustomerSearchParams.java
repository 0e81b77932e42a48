package com.talrero.parafaithhlibrary.waiver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query of a customer search (DataManager.fetchCustomers), built key by key, and the REST
 * paths of a transaction's waiver-signed customers: base URL + apiTransactionPath + trxId +
 * latestSignedCustomers (GET, the latest customers who signed a waiver) or
 * apiCustomerMappingToTransactionPath (POST, the customers' signed waivers for its lines).
 */
public class CustomerSearchParams {

    public static final String apiTransactionPath = "Transaction/Transactions/";
    public static final String latestSignedCustomers = "/LatestWaiverSignedCustomers";
    public static final String apiCustomerMappingToTransactionPath = "/WaiverSignatures";

    private LinkedHashMap<String, String> queryParams = new LinkedHashMap<String, String>();

    /** Adds key=value to the query; a key added again takes the new value. */
    public void addKeyAndValueToQueryString(String key, String value) {
        queryParams.put(key, value);
    }

    /** The query's keys and values, in the order added. */
    public Map<String, String> getQueryParams() {
        return queryParams;
    }
}
