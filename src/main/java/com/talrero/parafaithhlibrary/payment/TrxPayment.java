package com.talrero.parafaithhlibrary.payment;

import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * A payment line of a transaction: the payment mode, the amount paid with it and, for a card
 * payment, the card, the gateway's reference and its record of the card transaction. A payment
 * that voids or captures another one names it as its parent.
 */
public class TrxPayment implements Serializable {
    private static final long serialVersionUID = 1L;

    private int paymentId = -1;
    private int parentPaymentId = -1;
    private PaymentModeDTO selectedPaymentMode;
    private String creditCardNumber = "";
    private String nameOnCreditCard = "";
    private String creditCardExpiry = "";
    private String creditCardAuthorization = "";
    private String paymentCardNumber = "";
    private double amount;
    private double tenderedAmount;
    private String tipAmount = "0.0";
    private String reference = "";
    private String memo = "";
    private String paymentDate = "";
    private String posMachine = "";
    private String loginId = "";
    private CCTransactionsPGWDTO ccTransactionsPGWDTO;
    private boolean paymentSaved;

    public TrxPayment() {
    }

    /**
     * A card payment of amount with paymentMode, whose gateway reference is transactionId, made at
     * requestDate on posMachine.
     */
    public TrxPayment(PaymentModeDTO paymentMode, String creditCardNumber, String amount, String transactionId,
                      Date requestDate, String posMachine) {
        this.selectedPaymentMode = paymentMode;
        this.creditCardNumber = creditCardNumber;
        this.amount = Double.parseDouble(amount);
        this.tenderedAmount = this.amount;
        this.reference = transactionId;
        this.paymentDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(requestDate);
        this.posMachine = posMachine;
    }

    /**
     * A payment of amount with paymentMode (tenderedAmount handed over, e.g. cash), taken by
     * loginId on posMachine now.
     */
    public TrxPayment(PaymentModeDTO paymentMode, String reference, String loginId, String posMachine, double amount,
                      double tenderedAmount) {
        this.selectedPaymentMode = paymentMode;
        this.reference = reference;
        this.loginId = loginId;
        this.posMachine = posMachine;
        this.amount = amount;
        this.tenderedAmount = tenderedAmount;
        this.paymentDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    /**
     * The payment as a TrxPayment element of the transaction calls' requests.
     */
    public SoapObject toSoapObject(String namespace) {
        SoapObject payment = new SoapObject(namespace, "TrxPayment");
        payment.addProperty("PaymentId", String.valueOf(paymentId));
        payment.addProperty("ParentPaymentId", String.valueOf(parentPaymentId));
        payment.addProperty("PaymentModeId", String.valueOf(selectedPaymentMode == null ? -1 : selectedPaymentMode.getPaymentModeId()));
        payment.addProperty("PaymentMode", selectedPaymentMode == null ? "" : selectedPaymentMode.getPaymentMode());
        payment.addProperty("Amount", String.valueOf(amount));
        payment.addProperty("TenderedAmount", String.valueOf(tenderedAmount));
        payment.addProperty("TipAmount", tipAmount);
        payment.addProperty("CreditCardNumber", creditCardNumber);
        payment.addProperty("PaymentCardNumber", paymentCardNumber);
        payment.addProperty("Reference", reference);
        payment.addProperty("Memo", memo);
        payment.addProperty("PaymentDate", paymentDate);
        payment.addProperty("CCResponseId", String.valueOf(getcCResponseId()));
        // a gateway's answer the server hasn't recorded yet goes with the payment
        if (ccTransactionsPGWDTO != null && ccTransactionsPGWDTO.getResponseID() == -1)
            payment.addProperty("CCTransactionsPGW", ccTransactionsPGWDTO);
        return payment;
    }

    /**
     * Takes the server's id for the payment once saved.
     */
    public void updateFromServer(SoapObject payment) {
        this.paymentId = Integer.parseInt(payment.getPropertyAsString("PaymentId"));
        // the server's record of the gateway's answer it kept with the payment
        if (ccTransactionsPGWDTO != null)
            ccTransactionsPGWDTO.setResponseID(Integer.parseInt(payment.getPropertyAsString("CCResponseId")));
        this.paymentSaved = true;
    }

    public int getPaymentId() {
        return paymentId;
    }

    /** The payment this one voids or captures, -1 for none. */
    public int getParentPaymentId() {
        return parentPaymentId;
    }

    public PaymentModeDTO getSelectedPaymentMode() {
        return selectedPaymentMode;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public String getNameOnCreditCard() {
        return nameOnCreditCard;
    }

    public String getCreditCardExpiry() {
        return creditCardExpiry;
    }

    public String getCreditCardAuthorization() {
        return creditCardAuthorization;
    }

    /** The card number as printed on receipts: the card transaction's account number when known. */
    public String getPaymentCardNumber() {
        if (ccTransactionsPGWDTO != null && ccTransactionsPGWDTO.getAcctNo() != null)
            return ccTransactionsPGWDTO.getAcctNo();
        return (paymentCardNumber == null || paymentCardNumber.isEmpty()) ? creditCardNumber : paymentCardNumber;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = Double.parseDouble(amount);
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getReference() {
        return reference;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public CCTransactionsPGWDTO getCcTransactionsPGWDTO() {
        return ccTransactionsPGWDTO;
    }

    public void setCcTransactionsPGWDTO(CCTransactionsPGWDTO ccTransactionsPGWDTO) {
        this.ccTransactionsPGWDTO = ccTransactionsPGWDTO;
    }

    /** The card transaction's response id, -1 when the payment has none. */
    public int getcCResponseId() {
        return ccTransactionsPGWDTO == null ? -1 : ccTransactionsPGWDTO.getResponseID();
    }

    public String getInvoiceNumber() {
        return ccTransactionsPGWDTO == null ? "" : ccTransactionsPGWDTO.getInvoiceNo();
    }

    public String getApprovalNumber() {
        return ccTransactionsPGWDTO == null ? "" : ccTransactionsPGWDTO.getAuthCode();
    }

    public String getCreditCardTransactionStatus() {
        return ccTransactionsPGWDTO == null ? "" : ccTransactionsPGWDTO.getTextResponse();
    }

    /**
     * The card the payment was made with: its number, the holder's name, its expiry and the
     * issuer's authorization.
     */
    public void setCardDetails(String creditCardNumber, String nameOnCreditCard, String creditCardExpiry,
                               String creditCardAuthorization) {
        this.creditCardNumber = creditCardNumber;
        this.nameOnCreditCard = nameOnCreditCard;
        this.creditCardExpiry = creditCardExpiry;
        this.creditCardAuthorization = creditCardAuthorization;
    }

    /** The game card a debit card payment was made with. */
    public void setPaymentCardNumber(String paymentCardNumber) {
        this.paymentCardNumber = paymentCardNumber;
    }

    /**
     * A payment that takes this one back, with the given reference: the same mode, card and tip,
     * the amount and tendered amount negated, naming this one as its parent.
     */
    public TrxPayment getReversal(String reference) {
        TrxPayment reversal = new TrxPayment(selectedPaymentMode, reference, loginId, posMachine, -amount, -tenderedAmount);
        reversal.parentPaymentId = paymentId;
        reversal.setCardDetails(creditCardNumber, nameOnCreditCard, creditCardExpiry, creditCardAuthorization);
        reversal.paymentCardNumber = paymentCardNumber;
        reversal.tipAmount = tipAmount;
        return reversal;
    }

    /** Saved on the server. */
    public boolean isPaymentSaved() {
        return paymentSaved;
    }
}
