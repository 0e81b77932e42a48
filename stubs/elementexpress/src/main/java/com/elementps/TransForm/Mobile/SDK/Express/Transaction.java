/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: a request's transaction, and the transaction a reply tells of.
 */
package com.elementps.TransForm.Mobile.SDK.Express;

import java.math.BigDecimal;

/**
 * Request fields are written by RequestMessage.toXml; transactionID, approvalNumber,
 * approvedAmount and referenceNumber are filled from a reply by Express.parse. The three flags and
 * reversalType stay null, and so unsent, until set.
 */
public class Transaction {
    public enum MarketCode { Default, AutoRental, DirectMarketing, ECommerce, FoodRestaurant, HotelLodging, Petroleum, Retail }
    public enum ReversalType { System, Full, Partial }

    BigDecimal transactionAmount;
    MarketCode marketCode = MarketCode.Default;
    String clerkNumber;
    String referenceNumber;
    String ticketNumber;
    Express.BooleanType partialApprovedFlag;
    Express.BooleanType duplicateCheckDisableFlag;
    Express.BooleanType duplicateOverrideFlag;
    ReversalType reversalType;
    String transactionID;
    String approvalNumber;
    BigDecimal approvedAmount;

    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public void setMarketCode(MarketCode marketCode) {
        this.marketCode = marketCode;
    }

    public void setClerkNumber(String clerkNumber) {
        this.clerkNumber = clerkNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public void setPartialApprovedFlag(Express.BooleanType flag) {
        partialApprovedFlag = flag;
    }

    public void setDuplicateCheckDisableFlag(Express.BooleanType flag) {
        duplicateCheckDisableFlag = flag;
    }

    public void setDuplicateOverrideFlag(Express.BooleanType flag) {
        duplicateOverrideFlag = flag;
    }

    public void setReversalType(ReversalType reversalType) {
        this.reversalType = reversalType;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getApprovalNumber() {
        return approvalNumber;
    }

    public BigDecimal getApprovedAmount() {
        return approvedAmount;
    }
}
