package com.talrero.parafaithhlibrary.payment;

import java.io.Serializable;

/**
 * The card a credit card reader (or the gateway's own reading of a scan) hands the payment
 * screen: the card number (masked by encrypting readers), expiry (MMYY), holder's name, and what
 * the gateway charges it by: the encrypted track and its key id, or a token.
 */
public class PaymentCardDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private String creditCardNumber = "";
    private String creditCardExpDate = "";
    private String creditCardHolderName = "";
    private String encryptedTrack = "";
    private String keyID = "";
    private String token = "";
    private String cardType = "";
    private String address = "";
    private String city = "";
    private String region = "";
    private String country = "";
    private String postal = "";
    private String entryMode = "";
    private String paymentType = "";
    private double amount;
    private double totalAmount;
    private double tip;
    private PaymentModeDTO paymentModeDTO;

    /**
     * A card read by an encrypting reader: the masked number, expiry, name, the encrypted track and
     * the id of the key it was encrypted with.
     */
    public PaymentCardDetails(String creditCardNumber, String creditCardExpDate, String creditCardHolderName,
                              String encryptedTrack, String keyID) {
        this.creditCardNumber = creditCardNumber;
        this.creditCardExpDate = creditCardExpDate;
        this.creditCardHolderName = creditCardHolderName;
        this.encryptedTrack = encryptedTrack;
        this.keyID = keyID;
    }

    /**
     * A card a payment terminal read and tokenized, for totalAmount.
     */
    public PaymentCardDetails(String creditCardNumber, String creditCardExpDate, String creditCardHolderName,
                              String token, String cardType, String address, String city, String region,
                              String country, String postal, String entryMode, String paymentType, double totalAmount) {
        this.creditCardNumber = creditCardNumber;
        this.creditCardExpDate = creditCardExpDate;
        this.creditCardHolderName = creditCardHolderName;
        this.token = token;
        this.cardType = cardType;
        this.address = address;
        this.city = city;
        this.region = region;
        this.country = country;
        this.postal = postal;
        this.entryMode = entryMode;
        this.paymentType = paymentType;
        this.totalAmount = totalAmount;
    }

    /**
     * A card a payment is made again on (a void), known by how it was read (its card source, e.g.
     * "Magnetic Stripe Reader" or "Manual Entry") and its expiry (MMYY).
     */
    public PaymentCardDetails(String cardSource, String creditCardExpDate) {
        this.entryMode = cardSource;
        this.creditCardExpDate = creditCardExpDate;
    }

    /**
     * A card whose details were keyed in: the number (its last four digits), expiry (MMYY),
     * holder's name and card type.
     */
    public PaymentCardDetails(String creditCardNumber, String creditCardExpDate, String creditCardHolderName,
                              String cardType) {
        this.creditCardNumber = creditCardNumber;
        this.creditCardExpDate = creditCardExpDate;
        this.creditCardHolderName = creditCardHolderName;
        this.cardType = cardType;
        this.entryMode = "Manual";
    }

    /** How the card was read: its entry mode or card source. */
    public String getEntryMode() {
        return entryMode;
    }

    /** The card as one line: number, expiry and holder's name, separated by '|'. */
    public String getCreditCardDetailsString() {
        return creditCardNumber + "|" + creditCardExpDate + "|" + creditCardHolderName;
    }

    /** Mercury charges the encrypted track, which it decrypts with the key id, so both must be read. */
    public boolean isValidMercuryPayment() {
        return !encryptedTrack.isEmpty() && !keyID.isEmpty();
    }

    /** Element charges the encrypted card data the reader gave, which must be read. */
    public boolean isValidElementPayment() {
        return !encryptedTrack.isEmpty();
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public String getCreditCardExpDate() {
        return creditCardExpDate;
    }

    public String getCreditCardHolderName() {
        return creditCardHolderName;
    }

    public String getEncryptedTrack() {
        return encryptedTrack;
    }

    public String getKeyID() {
        return keyID;
    }

    public String getToken() {
        return token;
    }

    public String getCardType() {
        return cardType;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public String getPostal() {
        return postal;
    }

    public String getPaymentType() {
        return paymentType;
    }

    /** Whether the card was keyed in rather than read. */
    public boolean isManualEntry() {
        return "Manual".equalsIgnoreCase(entryMode) || "Manual Entry".equalsIgnoreCase(entryMode);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /** The tip the customer added on the reader, part of the total amount. */
    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public PaymentModeDTO getPaymentModeDTO() {
        return paymentModeDTO;
    }

    public void setPaymentModeDTO(PaymentModeDTO paymentModeDTO) {
        this.paymentModeDTO = paymentModeDTO;
    }
}
