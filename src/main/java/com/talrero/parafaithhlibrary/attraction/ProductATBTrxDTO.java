package com.talrero.parafaithhlibrary.attraction;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A product of a group reschedule as the card screen assigns it: its new bookings (each to get a
 * card) and the transaction's cards that hold lines of the product.
 */
public class ProductATBTrxDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Product product;
    private ArrayList<AttractionBookingDTO> atbList = new ArrayList<AttractionBookingDTO>();
    private ArrayList<TrxCardLine> trxCardLines = new ArrayList<TrxCardLine>();

    public ProductATBTrxDTO(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    public ArrayList<AttractionBookingDTO> getAtbList() {
        return atbList;
    }

    public ArrayList<TrxCardLine> getTrxCardLines() {
        return trxCardLines;
    }
}
