/*
 * Builds plain-text, CRLF-separated card receipts and wraps long receipt fields for printing,
 * overriding the PrintFormat base. Both receipt methods first turn the site name and address into
 * one to three header lines with getPrintableSiteInfo. They then mask the merchant ID to its last
 * four characters and append labelled lines read from the CCTransactionsPGWDTO. Each ends with
 * either merchant-copy text (signature rule and agreement) or customer-copy text, chosen by
 * isMerchant. The sale receipt is built only for the Contactless, EMV Contact and ICC capture
 * statuses, while the authorization receipt is always built. The displayable-text methods break a
 * string into two lines at a fixed width and drop whatever lies past a second width.
 */
package com.talrero.parafaithhlibrary.framework.PrintFormat;

import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;

import java.util.ArrayList;

public class AdyenPrintFormat extends PrintFormat {

    /**
     * Returns an empty string unless the capture status is one of the three values tested below.
     * In that case the capture status, AcqRefData, RefNo, RecordNo and cardHolderName must be
     * non-null, because each is dereferenced without a check.
     */
    @Override
    public String getCreditCardReceipt(String siteName, String siteAddress, String date, String time, String hostName, String terminal, String transactionAmount, String tipAmount, String grandTotal, String cCardAccountNo, String invoiceNumber, String transactionStatus, String approvalNumber, CCTransactionsPGWDTO ccTransactionsPGWDTO, String cardHolderName, boolean isMerchant, String merchantId) {

        int headerHeight = 10;
        String receiptStringWithSignature;
        receiptStringWithSignature = "";
        String[] siteInfo;
        siteInfo=getPrintableSiteInfo(siteName,siteAddress);
       String maskedMerchantId= maskMerchantIdExceptLastFourDigits(merchantId);

        String siteInfoString;
        // getPrintableSiteInfo returns one to three lines, so these branches join however many
        // there are with CRLF.
        if (siteInfo.length == 3) {
            headerHeight = headerHeight + 90;
            siteInfoString=siteInfo[0]+"\r\n"+siteInfo[1]+"\r\n"+siteInfo[2]+"\r\n";
        } else if (siteInfo.length == 2) {
            headerHeight = headerHeight + 60;
            siteInfoString=siteInfo[0]+"\r\n"+siteInfo[1]+"\r\n";
        }else{
            headerHeight = headerHeight + 30;
            siteInfoString=siteInfo[0]+"\r\n";
        }
        // The 15-space indent precedes only the first site line, and the extra CRLF leaves a blank
        // line before the details.
        String receiptHeader = "               "+siteInfoString+"\r\n";


        if (ccTransactionsPGWDTO.getCaptureStatus().equals("Contactless") || ccTransactionsPGWDTO.getCaptureStatus().equals("EMV Contact")||ccTransactionsPGWDTO.getCaptureStatus().equals("ICC") ) {

            String AID = null;
            String acquirerResponseCode = null;

            // AcqRefData is read as '|'-separated "key:value" pairs. A segment without ':' is
            // ignored. AID is set only from a non-empty value.
            String[] acqRef = ccTransactionsPGWDTO.getAcqRefData().split("\\|");
            for (int i = 0; i < acqRef.length; i++) {
                String[] data = acqRef[i].split(":", -1);
                if (data.length > 1 && data[0].equalsIgnoreCase("AID") && data[1]!=null && !data[1].isEmpty()) {
                    // A later AID segment overwrites an earlier one. Because split uses limit -1,
                    // a value that itself contains ':' keeps only the part before its next ':'.
                    AID = data[1];
                }else if(data.length > 1 && data[0].equalsIgnoreCase("Acquirer Response Code")&& data[1]!=null && !data[1].isEmpty()){
                    acquirerResponseCode = data[1];
                }

            }

            String creditCardDetails = "Merchant ID :" + maskedMerchantId+"\r\n";
            creditCardDetails = creditCardDetails + "Transaction Date :" + date + "T" + time +"\r\n";
            creditCardDetails = creditCardDetails + "Transaction Type :" + ccTransactionsPGWDTO.getTranCode() + "\r\n";
            creditCardDetails = creditCardDetails + "Invoice Number :" + invoiceNumber + "\r\n";
            creditCardDetails = creditCardDetails + "Authorization :" + ccTransactionsPGWDTO.getAuthCode() + "\r\n";
            creditCardDetails = creditCardDetails + "Card Type :" + ccTransactionsPGWDTO.getCardType() + "\r\n";
            if(!cardHolderName.isEmpty()){
                creditCardDetails = creditCardDetails + "Card Holder Name :" + cardHolderName + "\r\n";
            }
            creditCardDetails = creditCardDetails + "PAN :" + cCardAccountNo + "\r\n";
            creditCardDetails = creditCardDetails + "Entry Mode :" + ccTransactionsPGWDTO.getCaptureStatus()+ "\r\n";
            // Only the bare AID value is printed, with no label in front of it.
            if(AID!=null){
                creditCardDetails = creditCardDetails + AID + "\r\n";
            }
            if(!ccTransactionsPGWDTO.getRefNo().isEmpty()){
                creditCardDetails = creditCardDetails + "Reference :" + ccTransactionsPGWDTO.getRefNo()+ "\r\n";
            }
            if(!ccTransactionsPGWDTO.getRecordNo().isEmpty()){
                // Only the part of RecordNo before its first '.' is printed; for example, "1024.7"
                // prints "Tender :1024".
                creditCardDetails = creditCardDetails + "Tender :" + ccTransactionsPGWDTO.getRecordNo().split("\\.")[0]+ "\r\n";
            }
            creditCardDetails = creditCardDetails + "TID :" + terminal + "\r\n";
            creditCardDetails = creditCardDetails + "Amount: " + transactionAmount + "\r\n";
            creditCardDetails = creditCardDetails + "Tip: " + tipAmount + "\r\n";


            String approval = "          APPROVED-00 \r\n";
            String s = "Total :" + grandTotal + "\r\n";
            String underLine;
            String signatureDetails;
            // Merchant copies get a signature rule and the cardholder agreement, while customer
            // copies get no rule at all.
            if (isMerchant) {
                underLine = "       _______________________\r\n";
                signatureDetails = "             Signature\r\n"
                        + " I promise to pay this total subject to and in accordance with the agreement governing the use of this Card "+"\r\n"
                        + "           **Merchant Copy**\r\n"
                        + "               Thank You\r\n";
            } else {
                underLine = "";
                signatureDetails = "IMPORTANT - retain this copy for your records\r\n"
                        + "           **Customer Copy**\r\n"
                        + "               Thank You\r\n";

            }

            receiptStringWithSignature = receiptHeader + creditCardDetails + approval + s + underLine + signatureDetails ;
        }
        return receiptStringWithSignature;
    }

    /**
     * Builds the receipt whatever the capture status. Unlike the sale receipt, Card Type comes
     * from getUserTraceData, the AID line is the raw first AcqRefData segment, and grandTotal is
     * printed under the Transaction Amount label.
     */
    @Override
    public String getCreditCardReceiptForAuthorization(String siteName, String siteAddress, String date, String time, String hostName, String terminal, String transactionAmount, String tipAmount, String grandTotal, String cCardAccountNo, String invoiceNumber, String transactionStatus, String approvalNumber, CCTransactionsPGWDTO ccTransactionsPGWDTO, String cardHolderName, boolean isMerchant, String merchantId) {
        int headerHeight = 10;

        String[] siteInfo;
        siteInfo=getPrintableSiteInfo(siteName,siteAddress);
String maskedMerchantId = maskMerchantIdExceptLastFourDigits(merchantId);
        String tipTitle="Tip";
        String totalTitle="Total";
        String siteInfoString;
        if (siteInfo.length == 3) {
            headerHeight = headerHeight + 90;
            siteInfoString=siteInfo[0]+"\r\n"+siteInfo[1]+"\r\n"+siteInfo[2]+"\r\n";
        } else if (siteInfo.length == 2) {
            headerHeight = headerHeight + 60;
            siteInfoString=siteInfo[0]+"\r\n"+siteInfo[1]+"\r\n";
        }else{
            headerHeight = headerHeight + 30;
            siteInfoString=siteInfo[0]+"\r\n";
        }
        String receiptHeader = "               "+siteInfoString+"\r\n";


        String creditCardDetails = "Merchant ID :" +maskedMerchantId+"\r\n";
        creditCardDetails = creditCardDetails + "Transaction Date :" + date + "T" + time +"\r\n";
        creditCardDetails = creditCardDetails + "Transaction Type :" + ccTransactionsPGWDTO.getTranCode() + "\r\n";
        creditCardDetails = creditCardDetails + "Invoice Number :" + invoiceNumber + "\r\n";
        creditCardDetails = creditCardDetails + "Authorization :" + ccTransactionsPGWDTO.getAuthCode() + "\r\n";
        creditCardDetails = creditCardDetails + "Card Type :" + ccTransactionsPGWDTO.getUserTraceData() + "\r\n";
        if(!cardHolderName.isEmpty()){
            creditCardDetails = creditCardDetails + "Card Holder Name :" + cardHolderName + "\r\n";
        }
        creditCardDetails = creditCardDetails + "PAN :" + cCardAccountNo + "\r\n";
        creditCardDetails = creditCardDetails + "Entry Mode :" + ccTransactionsPGWDTO.getCaptureStatus()+ "\r\n";

        String[] acqRef;
        // The null check keeps a null AcqRefData from throwing. A null or empty value leaves
        // acqRef empty, so no AID line is printed.
        if(ccTransactionsPGWDTO.getAcqRefData()!=null && !ccTransactionsPGWDTO.getAcqRefData().isEmpty()) {
            acqRef = ccTransactionsPGWDTO.getAcqRefData().split("\\|");
        }else{
            acqRef = new String[0];
        }
        String AID = null;
        if(acqRef.length>0){
            // The whole first '|' segment is printed as is, key included; for example,
            // "AID:1234|x:y" prints "AID:1234".
            AID = acqRef[0];
        }
        if(AID!=null){
            creditCardDetails = creditCardDetails + AID+ "\r\n";
        }
        String approval = "          APPROVED-00 \r\n";
        String s = "Transaction Amount :" + grandTotal + "\r\n";
        String underLine;
        String signatureDetails;
        // Tip and Total are printed as labelled blank rules to fill in by hand, and each starts
        // with CRLF so it sits on its own line.
        tipTitle = "\r\n"+tipTitle+"   :  ____________________\r\n";
        totalTitle="\r\n"+totalTitle+" :  ____________________\r\n";
        if (isMerchant) {
            // The merchant copy leaves two blank lines above the signature rule, while the
            // customer copy adds just one line break.
            underLine = "\r\n\r\n       _______________________\r\n";
            signatureDetails = "             Signature\r\n"
                    + " I promise to pay this total subject to and in accordance with the agreement governing the use of this Card "+"\r\n"
                    + "           **Merchant Copy**\r\n"
                    + "               Thank You\r\n";
        } else {
            underLine = "\r\n";
            signatureDetails = "IMPORTANT - retain this copy for your records\r\n"
                    + "           **Customer Copy**\r\n"
                    + "               Thank You\r\n";

        }

        String receiptStringWithSignature = receiptHeader + creditCardDetails + approval + s +tipTitle+totalTitle + underLine + signatureDetails ;

        return receiptStringWithSignature;
    }

    // Splits the site name and comma-separated address into at most a few printable lines of about 40 characters.
    private String[] getPrintableSiteInfo(String siteName, String siteAddress) {
        // The first entry is the site name cut to 40 characters. Address lines follow it, and the
        // code paths below never add more than two, so the result holds one to three entries.
        ArrayList<String> siteInfoList = new ArrayList<>();
        siteInfoList.add(siteName.length()<=40?siteName:siteName.substring(0,40));
        String[] addressLines = siteAddress.split(",");
        try {

            String line = "";
            // The loop runs one step past the last segment. The pass where i equals the segment
            // count flushes the pending text and stops.
            for (int i = 0; i <= addressLines.length; i++) {
                if (siteInfoList.size() <= 3) {
                    if (i == addressLines.length) {
                        // Non-empty pending text always ends with a comma, which each substring(0,
                        // length - 1) strips off.
                        if (line.length() != 0) {
                            // With the name and one address line already stored, the remainder
                            // becomes the third line, cut to its first 40 characters if longer.
                            if (siteInfoList.size() == 2) {
                                siteInfoList.add(line.substring(0,line.length()-1).length()>40?line.substring(0,40):line.substring(0, line.length() - 1));
                            } else if (siteInfoList.size() == 1) {
                                // A remainder of up to 49 characters is kept as one line. Longer
                                // text is split at 40, with the second part cut to at most 40
                                // characters.
                                if (line.substring(0,line.length()-1).length() < 50) {
                                    siteInfoList.add(line.substring(0, line.length() - 1));
                                } else {
                                    siteInfoList.add(line.substring(0, 40));
                                    siteInfoList.add(line.substring(40, line.length() - 1).length() < 40 ? line.substring(40, line.length() - 1) : line.substring(40, 80));
                                }
                            }
                        }
                        break;
                    } else {
                        // Segments keep any space that followed a comma and join into the pending
                        // line while it stays under 40 characters. For example, "12 Main St,
                        // Springfield, IL" gives segments of 10, 12 and 3 characters. The pending
                        // line grows to 11, 24 and 28 characters, all of which fit, and is added
                        // at the end as the 27-character "12 Main St, Springfield, IL".
                        if (line.length() < 40 && (line.length() + addressLines[i].length()) < 40) {
                            line = line + addressLines[i] + ",";
                        } else if (siteInfoList.size() == 1) {
                            String[] lineWords = addressLines[i].split(" ");
                            // With several words, the first word, or its first 7 characters if it
                            // has 8 or more, closes the second line. The rest of that word and the
                            // remaining words, each followed by a comma, start the next pending
                            // line.
                            if (lineWords.length > 1) {
                                if (lineWords[0].length() < 8) {
                                    line = line + lineWords[0];
                                    siteInfoList.add(line);
                                    line = "";
                                } else {
                                    line = line + lineWords[0].substring(0, 7);
                                    siteInfoList.add(line);
                                    line = lineWords[0].substring(7, lineWords[0].length()) + ",";
                                }
                                for (int j = 1; j < lineWords.length; j++) {
                                    line = line + lineWords[j] + ",";
                                }

                            } else {
                                // A single-word segment is cut at the width left before 40. If 5
                                // or fewer characters would spill over, the whole segment goes on
                                // this line instead, letting the line run past 40.
                                int addableCharLength = 40 - line.length();
                                if (addressLines[i].substring(addableCharLength, addressLines[i].length()).length() <= 5) {
                                    line = line + addressLines[i] + ",";
                                    siteInfoList.add(line);
                                    line = "";
                                } else {
                                    line = line + addressLines[i].substring(0, addableCharLength);
                                    siteInfoList.add(line);
                                    line = addressLines[i].substring(addableCharLength, addressLines[i].length()) + ",";
                                }

                            }
                        } else if (siteInfoList.size() == 2) {
                            // Once two lines exist, an overflowing segment ends the loop. The
                            // pending text becomes the third line, and the overflowing segment and
                            // any after it are not printed.
                            if (line.length() != 0) {
                                siteInfoList.add(line.substring(0,line.length()-1).length()>40?line.substring(0,40):line.substring(0, line.length() - 1));
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a substring past a string's end, discards the partial result
            // and falls back to the truncated site name alone.
            siteInfoList.clear();
            siteInfoList.add(siteName.length()>40?siteName.substring(0,40):siteName);
        }

        return siteInfoList.toArray(new String[siteInfoList.size()]);
    }

    /**
     * A name of 23 or more characters becomes the first 23 characters, then CRLF, then characters
     * 23 to 44; anything past 45 is dropped, so a 30-character name gives lines of 23 and 7.
     * Wrapping also sets the inherited trxReceiptTableLength to 130, while shorter names leave it
     * untouched.
     */
    @Override
    public String getDisplayableProductName(String stringToPrint) {
        String s;
        if (stringToPrint.length() >= 23) {
            s = stringToPrint.substring(0, 23) + "\r\n" + stringToPrint.substring(23, stringToPrint.length() <= 45 ? stringToPrint.length() : 45);
            trxReceiptTableLength = 130;
        } else {
            s = stringToPrint;
        }
        return s;
    }

    /**
     * A price of 8 or more characters splits after 8 and is cut at 16; for example, "1234567890"
     * becomes "12345678", CRLF, "90".
     */
    @Override
    public String getDisplayablePrice(String stringToPrint) {
        String s;
        if (stringToPrint.length() >= 8) {
            s = stringToPrint.substring(0, 8) + "\r\n" + stringToPrint.substring(8, stringToPrint.length() <= 16 ? stringToPrint.length() : 16);
        } else {
            s = stringToPrint;
        }
        return s;
    }

    /**
     * An amount of 9 or more characters splits after 9 and is cut at 18, so a 20-character amount
     * loses its last 2 characters.
     */
    @Override
    public String getDisplayableAmount(String stringToPrint) {
        String s;
        if (stringToPrint.length() >= 9) {
            s = stringToPrint.substring(0, 9) + "\r\n" + stringToPrint.substring(9, stringToPrint.length() <= 18 ? stringToPrint.length() : 18);
        } else {
            s = stringToPrint;
        }
        return s;
    }

    /**
     * Replaces every character except the last four with 'X', so "123456789" becomes "XXXXX6789".
     * IDs of four characters or fewer come back unchanged, because the loop never runs.
     */
    private String maskMerchantIdExceptLastFourDigits(String merchantId) {
        StringBuilder sb = new StringBuilder(merchantId);
        for (int i = 0; i < sb.length() - 4; i++) {
            sb.setCharAt(i, 'X');
        }
        String maskedMerchantId = sb.toString();
return maskedMerchantId;
    }
}
