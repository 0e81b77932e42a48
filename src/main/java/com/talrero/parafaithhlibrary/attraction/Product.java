package com.talrero.parafaithhlibrary.attraction;

import java.io.Serializable;

/**
 * An attraction product of the transaction whose bookings are being rescheduled: how many of its
 * units the new bookings take so far (as text), and whether it is the product the slots screen
 * shows schedules for. Not the catalogue's product.Product, which has a price and no bookings.
 */
public class Product implements Serializable {
    private static final long serialVersionUID = 1L;

    private int productId;
    private String productName;
    private String purchasedQty;
    private boolean selectedFlag;

    public Product(int productId, String productName, String purchasedQty, boolean selectedFlag) {
        this.productId = productId;
        this.productName = productName;
        this.purchasedQty = purchasedQty;
        this.selectedFlag = selectedFlag;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getPurchasedQty() {
        return purchasedQty;
    }

    public void setPurchasedQty(String purchasedQty) {
        this.purchasedQty = purchasedQty;
    }

    public boolean isSelectedFlag() {
        return selectedFlag;
    }

    public void setSelectedFlag(boolean selectedFlag) {
        this.selectedFlag = selectedFlag;
    }
}
