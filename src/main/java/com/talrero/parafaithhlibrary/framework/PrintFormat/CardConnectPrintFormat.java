/*
 * Lays out card gateway receipts much like the base PrintFormat and reuses its signature block,
 * but takes the gateway fields from the transaction DTO. The public override only picks the
 * transaction type from the DTO's tran code and hands everything to the private builder, which
 * appends each line in a fixed order.
 */
package com.talrero.parafaithhlibrary.framework.PrintFormat;

import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;

/**
 * The receipts of the card gateways other than Adyen's (CardConnect's layout): the gateway's
 * answer as the CCTransactionsPGWDTO holds it: merchant id (masked), transaction type, entry mode,
 * authorization code, retrieval reference and the card type.
 */
public class CardConnectPrintFormat extends PrintFormat {

    /**
     * hostName is accepted only to match the base signature; it is not passed on, so this layout
     * prints no Host line.
     */
    @Override
    public String getCreditCardReceipt(String siteName, String siteAddress, String date, String time, String hostName,
            String terminal, String transactionAmount, String tipAmount, String grandTotal, String cCardAccountNo,
            String invoiceNumber, String transactionStatus, String approvalNumber, CCTransactionsPGWDTO ccTransactionsPGWDTO,
            String cardHolderName, boolean isMerchant, String merchantId) {
        // The Transaction Type line shows the DTO's tran code, where the base class prints a fixed
        // "SALE" title.
        return getReceipt(ccTransactionsPGWDTO.getTranCode(), siteName, siteAddress, date, time, terminal,
                transactionAmount, tipAmount, grandTotal, cCardAccountNo, invoiceNumber, transactionStatus, approvalNumber,
                ccTransactionsPGWDTO, cardHolderName, isMerchant, merchantId);
    }

    private String getReceipt(String transactionType, String siteName, String siteAddress, String date, String time,
            String terminal, String transactionAmount, String tipAmount, String grandTotal, String cCardAccountNo,
            String invoiceNumber, String transactionStatus, String approvalNumber, CCTransactionsPGWDTO ccTransactionsPGWDTO,
            String cardHolderName, boolean isMerchant, String merchantId) {
        // Each line ends in CRLF, as in the base layout; the site name is indented by fifteen
        // spaces.
        StringBuilder receipt = new StringBuilder();
        receipt.append("               ").append(siteName).append("\r\n");
        if (siteAddress != null && !siteAddress.isEmpty()) {
            receipt.append(siteAddress).append("\r\n");
        }
        receipt.append("\r\n");
        receipt.append("Merchant ID :").append(mask(merchantId)).append("\r\n");
        receipt.append("Terminal :").append(terminal).append("\r\n");
        // Date and time are joined by a "T" with no space, so a date "D" and a time "H" print as
        // "DTH".
        receipt.append("Transaction Date :").append(date).append("T").append(time).append("\r\n");
        receipt.append("Transaction Type :").append(transactionType).append("\r\n");
        receipt.append("Invoice Number :").append(invoiceNumber).append("\r\n");
        // The DTO must not be null here, since its getters are called directly; a null field
        // prints as the text "null".
        receipt.append("Authorization :").append(ccTransactionsPGWDTO.getAuthCode()).append("\r\n");
        receipt.append("Card Type :").append(ccTransactionsPGWDTO.getCardType()).append("\r\n");
        if (cardHolderName != null && !cardHolderName.isEmpty()) {
            receipt.append("Card Holder Name :").append(cardHolderName).append("\r\n");
        }
        receipt.append("PAN :").append(cCardAccountNo).append("\r\n");
        // The Entry Mode line shows the DTO's capture status.
        receipt.append("Entry Mode :").append(ccTransactionsPGWDTO.getCaptureStatus()).append("\r\n");
        if (approvalNumber != null && !approvalNumber.isEmpty()) {
            receipt.append("Reference :").append(approvalNumber).append("\r\n");
        }
        receipt.append("Amount: ").append(transactionAmount).append("\r\n");
        // Unlike the base layout, the Tip line is printed even when the tip is null or empty.
        receipt.append("Tip: ").append(tipAmount).append("\r\n");
        receipt.append("          ").append(transactionStatus).append("\r\n");
        receipt.append("Total :").append(grandTotal).append("\r\n");
        // signature is the base class's package-private method, reachable because both classes
        // share a package.
        receipt.append(signature(isMerchant));
        return receipt.toString();
    }

    /**
     * All but the last four characters become 'X': "123456789" gives "XXXXX6789". A null or
     * empty id prints empty.
     */
    private String mask(String merchantId) {
        if (merchantId == null) {
            return "";
        }
        StringBuilder masked = new StringBuilder(merchantId);
        // For ids of four characters or fewer the loop bound is zero or negative, so the loop
        // never runs and the id prints unmasked.
        for (int i = 0; i < masked.length() - 4; i++) {
            masked.setCharAt(i, 'X');
        }
        return masked.toString();
    }
}
