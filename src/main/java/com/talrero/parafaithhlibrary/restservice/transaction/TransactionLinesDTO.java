package com.talrero.parafaithhlibrary.restservice.transaction;

import com.google.gson.annotations.SerializedName;
import com.talrero.parafaithhlibrary.attraction.AttractionBookingDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A line of a transaction as the REST API reports it, with the waivers signed for it.
 */
public class TransactionLinesDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("TransactionId")
    private int transactionId = -1;
    @SerializedName("LineId")
    private int lineId = -1;
    @SerializedName("ProductId")
    private int productId = -1;
    @SerializedName("ProductName")
    private String productName;
    @SerializedName("Quantity")
    private double quantity;
    @SerializedName("CardNumber")
    private String cardNumber;
    @SerializedName("AttractionBookingDTO")
    private AttractionBookingDTO attrBookingDTO;
    @SerializedName("WaiverSignedDTOList")
    private ArrayList<WaiverSignatureDTO> waiverSignatureDTOList;

    public int getTransactionId() {
        return transactionId;
    }

    /** The attraction booking made with the line, null when it has none. */
    public AttractionBookingDTO getAttrBookingDTO() {
        return attrBookingDTO;
    }

    public int getLineId() {
        return lineId;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /** The waivers signed for the line; null when the server sent none. */
    public ArrayList<WaiverSignatureDTO> getWaiverSignatureDTOList() {
        return waiverSignatureDTOList;
    }
}
