package com.talrero.parafaithhlibrary.attraction;

import com.talrero.parafaithhlibrary.restservice.transaction.TransactionLinesDTO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A card of the transaction being rescheduled with the transaction's lines of one product that
 * are on it (with the bookings made with them).
 */
public class TrxCardLine implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cardNumber;
    private ArrayList<TransactionLinesDTO> trxLineDTO = new ArrayList<TransactionLinesDTO>();

    public TrxCardLine(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public ArrayList<TransactionLinesDTO> getTrxLineDTO() {
        return trxLineDTO;
    }
}
