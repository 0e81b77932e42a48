package com.talrero.parafaithhlibrary.waiver;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A waiver a customer signed for a transaction line, as the REST API reports it.
 */
public class WaiverSignatureDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("CustomerSignedWaiverId")
    private int customerSignedWaiverId = -1;
    @SerializedName("WaiverSetDetailId")
    private int waiverSetDetailId = -1;
    @SerializedName("ProductId")
    private int productId = -1;
    @SerializedName("CustomerId")
    private int customerId = -1;
    /** The transaction line the waiver is signed for, -1: none (a customer's own signed waiver). */
    @SerializedName("LineId")
    private int lineId = -1;
    /** Until when the signature is valid, yyyy-MM-dd'T'HH:mm:ss, "" for no end. */
    @SerializedName("ExpiryDate")
    private String expiryDate = "";
    @SerializedName("IsActive")
    private boolean isActive = true;

    /** The signatures of a transaction's waiver lines, one list per line (for getJsonArray). */
    private transient ArrayList<ArrayList<WaiverSignatureDTO>> lineSignatures;

    public WaiverSignatureDTO() {
    }

    /**
     * Holds the signatures of a transaction's waiver lines, one list per line, to send them with
     * getJsonArray.
     */
    public WaiverSignatureDTO(ArrayList<ArrayList<WaiverSignatureDTO>> lineSignatures) {
        this.lineSignatures = lineSignatures;
    }

    /** The customer's signature signature, for the transaction line lineId of the product productId. */
    public WaiverSignatureDTO(WaiverSignatureDTO signature, int lineId, int productId) {
        this.customerSignedWaiverId = signature.customerSignedWaiverId;
        this.waiverSetDetailId = signature.waiverSetDetailId;
        this.customerId = signature.customerId;
        this.expiryDate = signature.expiryDate;
        this.isActive = signature.isActive;
        this.lineId = lineId;
        this.productId = productId;
    }

    public int getWaiverSetDetailId() {
        return waiverSetDetailId;
    }

    public int getProductId() {
        return productId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean getIsActive() {
        return isActive;
    }

    /**
     * The line signatures given to the constructor as the JSON array the server takes: one object
     * per signature, with its line, product, customer, signed waiver and waiver set detail.
     */
    public JSONArray getJsonArray() throws JSONException {
        JSONArray signatures = new JSONArray();
        for (ArrayList<WaiverSignatureDTO> line : lineSignatures)
            for (WaiverSignatureDTO signature : line) {
                JSONObject json = new JSONObject();
                json.put("LineId", signature.lineId);
                json.put("ProductId", signature.productId);
                json.put("CustomerId", signature.customerId);
                json.put("CustomerSignedWaiverId", signature.customerSignedWaiverId);
                json.put("WaiverSetDetailId", signature.waiverSetDetailId);
                signatures.put(json);
            }
        return signatures;
    }
}
