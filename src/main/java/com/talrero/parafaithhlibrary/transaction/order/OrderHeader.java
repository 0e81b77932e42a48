/*
 * Holds one order's header as plain fields and converts it to and from the server's forms: a SOAP
 * OrderHeaderDTO element, a REST JSON object, or a new order opened at a FacilityTable. Every
 * constructor ends in the twelve-argument one. The SOAP and JSON readers then add the card id,
 * which that constructor does not take. toSoapObject writes back the same property names the SOAP
 * reader reads, so a header read from the server can be sent back to save it.
 */
package com.talrero.parafaithhlibrary.transaction.order;

import com.talrero.parafaithhlibrary.facility.FacilityTable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * The order a transaction is held under: the table (or tent number) it is served at, the waiter,
 * the customer and the order's state. Orders are kept on the server (OrderHeaderDTO).
 */
public class OrderHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until the server assigns an id; the table constructor always passes -1 for a new
     * order.
     */
    private int orderId = -1;
    private String tableNumber = "";
    private String customerName = "";
    private String waiterName = "";
    private String remarks = "";
    private String orderStatus = "OPEN";
    private String orderDate = "";
    /**
     * Kept as the server's text rather than a number; new orders start at "0.0".
     */
    private String orderAmount = "0.0";
    private int tableId = -1;
    /**
     * -1 for an order built from a table, until setTrxId or a server reply gives it a value.
     */
    private int trxId = -1;
    private String posMachine = "";
    private String cardNumber = "";
    /**
     * Not a parameter of the main constructor, so it stays -1 unless the SOAP or JSON reader or
     * setCardId sets it.
     */
    private int cardId = -1;
    private String tableStatus = "";

    public OrderHeader(int orderId, String tableNumber, String customerName, String waiterName, String remarks,
                       String orderStatus, String orderDate, String orderAmount, int tableId, int trxId,
                       String posMachine, String cardNumber) {
        this.orderId = orderId;
        this.tableNumber = tableNumber;
        this.customerName = customerName;
        this.waiterName = waiterName;
        this.remarks = remarks;
        this.orderStatus = orderStatus;
        this.orderDate = orderDate;
        this.orderAmount = orderAmount;
        this.tableId = tableId;
        this.trxId = trxId;
        this.posMachine = posMachine;
        this.cardNumber = cardNumber;
    }

    /**
     * A new open order at the table, taken now by waiterName on posMachine.
     */
    public OrderHeader(FacilityTable table, String waiterName, String posMachine) {
        // Stamps the order with the device's current local time in the pattern
        // yyyy-MM-dd'T'HH:mm:ss, with no zone offset. A new SimpleDateFormat is made on each call,
        // so no formatter is shared between threads. The table's name becomes the table number and
        // its id becomes the table id.
        this(-1, table.getTableName(), "", waiterName, "", "OPEN",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), "0.0", table.getTableId(), -1,
                posMachine, "");
    }

    /**
     * Reads one OrderHeaderDTO element of the server's reply.
     */
    public OrderHeader(SoapObject order) {
        // OrderId, TableId and TrxId are parsed with Integer.parseInt, as is CardId just below, so
        // a value that is not a number throws NumberFormatException. The other fields are taken as
        // text.
        this(Integer.parseInt(order.getPropertyAsString("OrderId")), order.getPrimitivePropertyAsString("TableNumber"),
                order.getPrimitivePropertyAsString("CustomerName"), order.getPrimitivePropertyAsString("WaiterName"),
                order.getPrimitivePropertyAsString("Remarks"), order.getPrimitivePropertyAsString("OrderStatus"),
                order.getPrimitivePropertyAsString("OrderDate"), order.getPrimitivePropertyAsString("OrderAmount"),
                Integer.parseInt(order.getPropertyAsString("TableId")), Integer.parseInt(order.getPropertyAsString("TrxId")),
                order.getPrimitivePropertyAsString("POSMachineName"), order.getPrimitivePropertyAsString("CardNumber"));
        this.cardId = Integer.parseInt(order.getPropertyAsString("CardId"));
    }

    /**
     * Reads one order of the REST API's reply (the same fields as OrderHeaderDTO).
     */
    public OrderHeader(JSONObject order) throws JSONException {
        // Only OrderId and TrxId are required: getInt throws JSONException when either is missing
        // or not a number. The optional fields fall back to "" through optString, to "0.0" for the
        // amount and to -1 for the table id.
        this(order.getInt("OrderId"), order.optString("TableNumber"), order.optString("CustomerName"),
                order.optString("WaiterName"), order.optString("Remarks"), order.optString("OrderStatus"),
                order.optString("OrderDate"), order.optString("OrderAmount", "0.0"), order.optInt("TableId", -1),
                order.getInt("TrxId"), order.optString("POSMachineName"), order.optString("CardNumber"));
        // A missing CardId leaves -1, the same as the field's default.
        this.cardId = order.optInt("CardId", -1);
    }

    /**
     * The order as an OrderHeaderDTO element, for the server calls that save it.
     */
    public SoapObject toSoapObject(String namespace) {
        SoapObject order = new SoapObject(namespace, "OrderHeaderDTO");
        // Numbers are sent as strings through String.valueOf; for example, an order not yet saved
        // sends OrderId "-1".
        order.addProperty("OrderId", String.valueOf(orderId));
        order.addProperty("TableNumber", tableNumber);
        order.addProperty("CustomerName", customerName);
        order.addProperty("WaiterName", waiterName);
        order.addProperty("Remarks", remarks);
        order.addProperty("OrderStatus", orderStatus);
        order.addProperty("OrderDate", orderDate);
        order.addProperty("OrderAmount", orderAmount);
        order.addProperty("TableId", String.valueOf(tableId));
        order.addProperty("TrxId", String.valueOf(trxId));
        order.addProperty("POSMachineName", posMachine);
        order.addProperty("CardNumber", cardNumber);
        order.addProperty("CardId", String.valueOf(cardId));
        return order;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /** The table's number or name ("-1" when the order has no table). */
    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    /** Same as getTableNumber: the table is named by its number. */
    public String getTableName() {
        return tableNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getWaiterName() {
        return waiterName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public int getTableId() {
        return tableId;
    }

    public int getTrxId() {
        return trxId;
    }

    public void setTrxId(int trxId) {
        this.trxId = trxId;
    }

    public String getPosMachine() {
        return posMachine;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public void setTableStatus(String tableStatus) {
        this.tableStatus = tableStatus;
    }
}
