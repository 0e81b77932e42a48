package com.talrero.parafaithhlibrary.transaction;

import java.util.LinkedHashMap;

/**
 * Who saves or fetches a transaction, from where and when: the login id, the POS machine (its MAC
 * address), the client's time (yyyy-MM-dd'T'HH:mm:ss) and, when known, the customer, the card and
 * the order's details. The Transaction calls send these as the web services' parameters.
 */
public class TransactionParams {

    private String macId = "";
    private String loginId = "";
    private String clientTime = "";
    private boolean printKOT = false;
    private String cardNumber = "";
    private String customerName = "";
    private String remarks = "";
    private String tableNumber = "";
    private int tableId = -1;
    private String waiterName = "";
    private int customerId = -1;
    private String phoneNumber = "";
    private String email = "";
    private String guid = "";

    public TransactionParams(String macId, String loginId, String clientTime) {
        this.macId = macId;
        this.loginId = loginId;
        this.clientTime = clientTime;
    }

    /**
     * customerId: the customer the transaction is for, -1 for none.
     */
    public TransactionParams(String macId, String loginId, String clientTime, int customerId) {
        this(macId, loginId, clientTime);
        this.customerId = customerId;
    }

    /**
     * customerId and the card paid with (a payment gateway's transaction).
     */
    public TransactionParams(String macId, String loginId, String clientTime, int customerId, String cardNumber) {
        this(macId, loginId, clientTime, customerId);
        this.cardNumber = cardNumber;
    }

    /**
     * Note the order: login id first. printKOT: print the kitchen order tickets of the lines saved.
     */
    public TransactionParams(String loginId, String macId, boolean printKOT, String cardNumber, String customerName,
                             int customerId, String remarks, String tableNumber, String clientTime) {
        this(macId, loginId, clientTime, customerId, cardNumber);
        this.printKOT = printKOT;
        this.customerName = customerName;
        this.remarks = remarks;
        this.tableNumber = tableNumber;
    }

    /**
     * printKOT: print the kitchen order tickets of the lines saved.
     */
    public TransactionParams(String macId, String loginId, boolean printKOT, String cardNumber, String customerName,
                             String remarks, String tableNumber, int tableId, String waiterName, int customerId,
                             String phoneNumber, String email, String guid, String clientTime) {
        this(loginId, macId, printKOT, cardNumber, customerName, customerId, remarks, tableNumber, clientTime);
        this.tableId = tableId;
        this.waiterName = waiterName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.guid = guid;
    }

    /**
     * The parameters as the transaction web services take them, in order.
     */
    public LinkedHashMap<String, Object> toParams() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("loginId", loginId);
        params.put("posMachine", macId);
        params.put("clientTime", clientTime);
        params.put("customerId", String.valueOf(customerId));
        params.put("cardNumber", cardNumber);
        params.put("customerName", customerName);
        params.put("remarks", remarks);
        params.put("tableNumber", tableNumber);
        params.put("tableId", String.valueOf(tableId));
        params.put("waiterName", waiterName);
        params.put("phoneNumber", phoneNumber);
        params.put("email", email);
        params.put("guid", guid);
        params.put("printKOT", String.valueOf(printKOT));
        return params;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }
}
