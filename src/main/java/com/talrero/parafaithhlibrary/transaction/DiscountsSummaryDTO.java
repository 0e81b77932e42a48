package com.talrero.parafaithhlibrary.transaction;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A discount applied to a transaction, as the server sums it up: the discount, the character that
 * marks the lines it applies to, its percentage and the amount it takes off.
 */
public class DiscountsSummaryDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private int discountId;
    private String discountName;
    private String displayChar;
    private double discountPercentage;
    private double discountAmount;

    /**
     * Reads one DiscountsSummaryDTO element of the server's reply.
     */
    public DiscountsSummaryDTO(SoapObject discount) {
        this.discountId = Integer.parseInt(discount.getPropertyAsString("DiscountId"));
        this.discountName = discount.getPrimitivePropertyAsString("DiscountName");
        this.displayChar = discount.getPrimitivePropertyAsString("DisplayChar");
        this.discountPercentage = Double.parseDouble(discount.getPropertyAsString("DiscountPercentage"));
        this.discountAmount = Double.parseDouble(discount.getPropertyAsString("DiscountAmount"));
    }

    public int getDiscountId() {
        return discountId;
    }

    public String getDiscountName() {
        return discountName;
    }

    public String getDisplayChar() {
        return displayChar;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }
}
