/*
 * A request record that can be Java-serialized and also sent through ksoap2 as a KvmSerializable
 * object. Only three of its fields travel as SOAP properties: the invoice number, the POS amount
 * and the transaction type, at indices 0, 1 and 2. getProperty, setProperty, getPropertyInfo and
 * getPropertyCount must keep the same index mapping so each value goes out under its own element
 * name.
 */
package com.talrero.parafaithhlibrary.transaction;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class CCRequestPGWDTO implements Serializable, KvmSerializable {

    /**
     * Date pattern with a 24-hour clock; requestDatetime itself is held as a plain String.
     */
    public static final String REQUEST_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private int requestID;
    private String invoiceNo;
    private String requestDatetime;
    private String pOSAmount;
    private String transactionType;
    private String referenceNo;
    private int statusID;
    private String cardLastFourDigits;
    private String eDSettlement;
    private String merchantID;
    private String guid;
    private boolean synchStatus;
    private int siteId;
    private int masterEntityId;

    /**
     * Marks the record as unset, with -1 for ids and empty strings for the text fields.
     */
    public CCRequestPGWDTO() {
        requestID = -1;
        invoiceNo = "";
        requestDatetime = "";
        pOSAmount = "";
        transactionType = "";
        referenceNo = "";
        statusID = -1;
        cardLastFourDigits = "";
        eDSettlement = "";
        merchantID = "";
        guid = "";
        synchStatus = false;
        siteId = -1;
        masterEntityId = -1;
    }

    /**
     * Fields not set here keep Java defaults (0, null, false) rather than the -1 and empty values
     * the no-argument constructor uses.
     */
    public CCRequestPGWDTO(String invoiceNo,
                           String requestDatetime, String pOSAmount, String transactionType, String referenceNo) {
        this.invoiceNo = invoiceNo;
        this.requestDatetime = requestDatetime;
        this.pOSAmount = pOSAmount;
        this.transactionType = transactionType;
        this.referenceNo = referenceNo;
    }

    @Override
    public Object getProperty(int index) {
        String object = null;
        switch (index) {
            case 0:
                object = invoiceNo;
                break;
            case 1:
                object = pOSAmount;
                break;
            case 2:
                object = transactionType;
                break;
            default:
                break;
        }
        return object;
    }

    @Override
    public int getPropertyCount() {
        // ksoap2 walks indices 0 up to this count minus one, so it must equal the number of cases
        // handled by the three index methods.
        return 3;
    }

    @Override
    public void setProperty(int index, Object object) {
        switch (index) {
            case 0:
                this.invoiceNo = (String) object;
                break;
            case 1:
                this.pOSAmount = (String) object;
                break;
            case 2:
                this.transactionType = (String) object;
            default:
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info) {

        switch (index) {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "InvoiceNo";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "POSAmount";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "TransactionType";
                break;
            default:
                break;
        }

    }

    /**
     * The guid is not one of the SOAP properties, so it is only available through this getter and
     * Java serialization.
     */
    public String getGuid() {
        return guid;
    }
}
