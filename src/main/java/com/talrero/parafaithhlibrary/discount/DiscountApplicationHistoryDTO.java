/*
 * Holds one discount applied to a transaction and writes it as a SOAP element for the transaction
 * requests. The constructor keeps the line's GUID rather than the line. toSoapObject turns every
 * field into text, so the element reflects any later change made through the setters for amount,
 * approver or remarks.
 */
package com.talrero.parafaithhlibrary.discount;

import com.talrero.parafaithhlibrary.transaction.TrxLine;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A discount as applied to a transaction: the coupon used, a variable amount, who approved it,
 * the remarks, and the line it applies to (null: the whole transaction).
 */
public class DiscountApplicationHistoryDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private int discountId;
    private String couponNumber;
    private String variableDiscountAmount;
    private int approvedBy;
    private String remarks;
    private boolean applicableToAllLines;
    private String lineGuid = "";

    public DiscountApplicationHistoryDTO(int discountId, String couponNumber, String variableDiscountAmount, int approvedBy,
                                         String remarks, boolean applicableToAllLines, TrxLine trxLine) {
        this.discountId = discountId;
        this.couponNumber = couponNumber;
        this.variableDiscountAmount = variableDiscountAmount;
        this.approvedBy = approvedBy;
        this.remarks = remarks;
        this.applicableToAllLines = applicableToAllLines;
        // Only the GUID is kept; a null line gives "", which toSoapObject sends as LineGuid
        // unchanged.
        this.lineGuid = (trxLine == null) ? "" : trxLine.getGuid();
    }

    /**
     * The discount as a DiscountApplication element of the transaction calls' requests.
     */
    public SoapObject toSoapObject(String namespace) {
        SoapObject discount = new SoapObject(namespace, "DiscountApplication");
        // Numbers and the flag go out as their decimal or "true"/"false" text: discount 12
        // approved by user 5 for all lines gives DiscountId "12", ApprovedBy "5",
        // ApplicableToAllLines "true".
        discount.addProperty("DiscountId", String.valueOf(discountId));
        // Null strings become "", so the element always carries all seven properties in the same
        // order.
        discount.addProperty("CouponNumber", couponNumber == null ? "" : couponNumber);
        discount.addProperty("VariableDiscountAmount", variableDiscountAmount == null ? "" : variableDiscountAmount);
        discount.addProperty("ApprovedBy", String.valueOf(approvedBy));
        discount.addProperty("Remarks", remarks == null ? "" : remarks);
        discount.addProperty("ApplicableToAllLines", String.valueOf(applicableToAllLines));
        discount.addProperty("LineGuid", lineGuid);
        return discount;
    }

    public int getDiscountId() {
        return discountId;
    }

    public String getCouponNumber() {
        return couponNumber;
    }

    public String getVariableDiscountAmount() {
        return variableDiscountAmount;
    }

    /**
     * Can change after construction; the next toSoapObject call sends the new value.
     */
    public void setVariableDiscountAmount(String variableDiscountAmount) {
        this.variableDiscountAmount = variableDiscountAmount;
    }

    public void setApprovedBy(int approvedBy) {
        this.approvedBy = approvedBy;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
