package com.talrero.parafaithhlibrary.framework.PrintFormat;

import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;

/**
 * The text of a credit card receipt, as a line printer prints it (lines end in CRLF). This layout
 * is used where no gateway-specific one applies; subclasses lay out their gateway's receipts.
 */
public class PrintFormat {

    /**
     * Height of the transaction table rows of a receipt; layouts that wrap long names raise it.
     */
    protected int trxReceiptTableLength = 100;

    /**
     * The receipt of a sale: site, date and time, terminal, the card and the gateway's answer, the
     * amounts, and for the merchant's copy a signature line.
     */
    public String getCreditCardReceipt(String siteName, String siteAddress, String date, String time, String hostName,
            String terminal, String transactionAmount, String tipAmount, String grandTotal, String cCardAccountNo,
            String invoiceNumber, String transactionStatus, String approvalNumber, CCTransactionsPGWDTO ccTransactionsPGWDTO,
            String cardHolderName, boolean isMerchant, String merchantId) {
        return getReceipt("SALE", siteName, siteAddress, date, time, hostName, terminal, transactionAmount, tipAmount,
                grandTotal, cCardAccountNo, invoiceNumber, transactionStatus, approvalNumber, cardHolderName, isMerchant);
    }

    /**
     * The receipt of an authorization, laid out like the sale's.
     */
    public String getCreditCardReceiptForAuthorization(String siteName, String siteAddress, String date, String time,
            String hostName, String terminal, String transactionAmount, String tipAmount, String grandTotal,
            String cCardAccountNo, String invoiceNumber, String transactionStatus, String approvalNumber,
            CCTransactionsPGWDTO ccTransactionsPGWDTO, String cardHolderName, boolean isMerchant, String merchantId) {
        return getReceipt("AUTHORIZATION", siteName, siteAddress, date, time, hostName, terminal, transactionAmount,
                tipAmount, grandTotal, cCardAccountNo, invoiceNumber, transactionStatus, approvalNumber, cardHolderName,
                isMerchant);
    }

    /** A product name as it fits one receipt line. */
    public String getDisplayableProductName(String stringToPrint) {
        return stringToPrint;
    }

    /** A price as it fits its receipt column. */
    public String getDisplayablePrice(String stringToPrint) {
        return stringToPrint;
    }

    /** An amount as it fits its receipt column. */
    public String getDisplayableAmount(String stringToPrint) {
        return stringToPrint;
    }

    /**
     * Empty values leave out their lines (host, tip, card holder, approval); the tip line is also
     * left out when the tip is empty.
     */
    String getReceipt(String title, String siteName, String siteAddress, String date, String time, String hostName,
            String terminal, String transactionAmount, String tipAmount, String grandTotal, String cCardAccountNo,
            String invoiceNumber, String transactionStatus, String approvalNumber, String cardHolderName,
            boolean isMerchant) {
        StringBuilder receipt = new StringBuilder();
        receipt.append(siteName).append("\r\n");
        if (siteAddress != null && !siteAddress.isEmpty()) {
            receipt.append(siteAddress).append("\r\n");
        }
        receipt.append("\r\n");
        receipt.append("Date :").append(date).append(" ").append(time).append("\r\n");
        if (hostName != null && !hostName.isEmpty()) {
            receipt.append("Host :").append(hostName).append("\r\n");
        }
        receipt.append("Terminal :").append(terminal).append("\r\n");
        receipt.append("          ").append(title).append("\r\n");
        receipt.append("Card :").append(cCardAccountNo).append("\r\n");
        if (cardHolderName != null && !cardHolderName.isEmpty()) {
            receipt.append("Card Holder Name :").append(cardHolderName).append("\r\n");
        }
        receipt.append("Invoice Number :").append(invoiceNumber).append("\r\n");
        receipt.append("Status :").append(transactionStatus).append("\r\n");
        if (approvalNumber != null && !approvalNumber.isEmpty()) {
            receipt.append("Approval :").append(approvalNumber).append("\r\n");
        }
        receipt.append("Amount: ").append(transactionAmount).append("\r\n");
        if (tipAmount != null && !tipAmount.isEmpty()) {
            receipt.append("Tip: ").append(tipAmount).append("\r\n");
        }
        receipt.append("Total :").append(grandTotal).append("\r\n");
        receipt.append(signature(isMerchant));
        return receipt.toString();
    }

    /** The merchant's copy asks for a signature; the customer's says to keep it. */
    String signature(boolean isMerchant) {
        if (isMerchant) {
            return "\r\n       _______________________\r\n"
                    + "             Signature\r\n"
                    + " I agree to pay the above total amount according to the card issuer agreement\r\n"
                    + "           **Merchant Copy**\r\n"
                    + "               Thank You\r\n";
        }
        return "IMPORTANT - retain this copy for your records\r\n"
                + "           **Customer Copy**\r\n"
                + "               Thank You\r\n";
    }
}
