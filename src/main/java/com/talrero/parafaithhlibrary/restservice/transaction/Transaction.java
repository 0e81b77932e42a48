/*
 * Holds a transaction and its lines read from the REST API's JSON by Gson; each @SerializedName
 * ties a field to its JSON key.
 */
package com.talrero.parafaithhlibrary.restservice.transaction;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A transaction as the REST API reports it (GET Transaction/Transactions), with its lines.
 */
public class Transaction implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Gson runs the no-arg constructor first, so -1 remains when the JSON lacks this key.
     */
    @SerializedName("TransactionId")
    private int transactionId = -1;
    @SerializedName("CustomerId")
    private int customerId = -1;
    @SerializedName("TransactionLinesDTOList")
    private ArrayList<TransactionLinesDTO> transactionLinesDTOList = new ArrayList<TransactionLinesDTO>();

    public int getTransactionId() {
        return transactionId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public ArrayList<TransactionLinesDTO> getTransactionLinesDTOList() {
        // Returns the live list, so a caller's changes alter this transaction.
        return transactionLinesDTOList;
    }
}
