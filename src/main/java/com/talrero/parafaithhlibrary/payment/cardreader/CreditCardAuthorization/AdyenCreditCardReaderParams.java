/*
 * Builds the JSON bodies and key=value strings for card payment requests. prepareJSON assembles a
 * SaleToPOIRequest that holds either a PaymentRequest or, when isVoid is set, a ReversalRequest,
 * beside a MessageHeader. Its SaleData carries a SaleToAcquirerData string that
 * GenerateSaleToAcquirerData joins from an authorisation type, the applicationInfo pairs and the
 * tenderOption flags. prepareAdjustmentRequestJSON and prepareJSONForAuthCancel build flat bodies
 * that refer to an earlier authorisation by reference, and the adjustment converts its amount with
 * getAmountInMinorUnit. The public static strings hold HTTP header and method text.
 */
package com.talrero.parafaithhlibrary.payment.cardreader.CreditCardAuthorization;

import com.talrero.parafaithhlibrary.payment.PaymentParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdyenCreditCardReaderParams {
    public static String contentType = "Content-Type";
    public static String applicationJSON = "application/json";
    public static String postMethodRequestProperty = "POST";
    private static final String ENABLE_DONATION = "AskGiving";
    private static final String ENABLE_PARTIAL_PAYMENT = "AllowPartialAuthorisation";
    private static final String ENABLE_TIP = "AskGratuity";

    /**
     * Formats the current instant in the UTC zone, whatever zone the device uses, to second
     * precision with a literal Z suffix. Each call makes a new SimpleDateFormat, so no formatter
     * is shared between threads.
     */
    public static String getCurrentTimeInIST() {
        SimpleDateFormat sdFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US
        );

        /// change to UTC time zone
        TimeZone istTimeZone = TimeZone.getTimeZone("UTC");
        sdFormat.setTimeZone(istTimeZone);
        // Get current time in UTC time zone
        Date now = Calendar.getInstance().getTime();
        return sdFormat.format(now);
    }

    /**
     * cardPaymentParams may be changed by this call: for a TATokenRequest transaction its amount
     * is overwritten with preMinAuth. typeOfAuth is read only on the void path, so it must be
     * non-null there.
     */
    public JSONObject prepareJSON(String saleId, String poiId, String transactionId, boolean isCCDonationEnabled, boolean isPartialPaymentAllowed, boolean isTipAllowed, String shopperCurrency, PaymentParams cardPaymentParams, boolean isManual, HashMap<String, String> applicationInfo, String preMinAuth, boolean isVoid, String ccRequestId, String typeOfAuth) throws Exception {
        JSONObject requestBody = new JSONObject();
        JSONObject saleToPOIRequest = new JSONObject();
        JSONObject messageHeader = new JSONObject();
        JSONObject paymentRequest = new JSONObject();
        JSONObject reversalRequest = new JSONObject();
        JSONObject originalPOITransaction = new JSONObject();
        JSONObject pOITransactionID = new JSONObject();
        JSONObject saleData = new JSONObject();
        JSONObject saleTransactionID = new JSONObject();
        JSONObject paymentTransaction = new JSONObject();
        JSONObject amountsReq = new JSONObject();

        messageHeader.put("ProtocolVersion", "3.0");
        messageHeader.put("MessageClass", "Service");
        messageHeader.put("MessageCategory", isVoid ? "Reversal" : "Payment");
        messageHeader.put("MessageType", "Request");
        messageHeader.put("SaleID", saleId);
        // The ServiceID is the first 10 characters of the GUID after its dashes are removed. For
        // example "1a2b3c4d-5e6f-..." gives "1a2b3c4d5e". A GUID with fewer than 10 non-dash
        // characters makes substring throw.
        messageHeader.put("ServiceID", cardPaymentParams.getGuid().replace("-", "").substring(0, 10));
        messageHeader.put("POIID", poiId);

        saleTransactionID.put("TimeStamp", getCurrentTimeInIST());

        // This must come before the amount is read below. For a TATokenRequest,
        // GenerateSaleToAcquirerData replaces the amount with preMinAuth, so RequestedAmount
        // carries the minimum pre-auth.
        saleData.put("SaleToAcquirerData", GenerateSaleToAcquirerData(isCCDonationEnabled, isPartialPaymentAllowed, isTipAllowed, applicationInfo, cardPaymentParams, preMinAuth, shopperCurrency));

        amountsReq.put("Currency", shopperCurrency);
        // parseDouble throws if the amount text is not numeric. AmountsReq is built on both paths,
        // but paymentTransaction is attached only on the payment path.
        amountsReq.put("RequestedAmount", Double.parseDouble(cardPaymentParams.getTrxAmount()));
        paymentTransaction.put("AmountsReq", amountsReq);

        // A void reverses an earlier transaction. The sale-side TransactionID becomes ccRequestId,
        // and the transactionId argument names the original POI transaction.
        if (isVoid) {
            saleTransactionID.put("TransactionID", ccRequestId);
            saleData.put("SaleTransactionID", saleTransactionID);

            pOITransactionID.put("TransactionID", transactionId);
            pOITransactionID.put("TimeStamp", getCurrentTimeInIST());
            originalPOITransaction.put("POITransactionID", pOITransactionID);

            reversalRequest.put("OriginalPOITransaction", originalPOITransaction);
            reversalRequest.put("ReversalReason", "MerchantCancel");
            // Token requests (TATokenRequest, compared ignoring case) leave out ReversedAmount.
            // Every other type sends the transaction amount.
            if (!typeOfAuth.equalsIgnoreCase("TATokenRequest")) {
                reversalRequest.put("ReversedAmount", Double.parseDouble(cardPaymentParams.getTrxAmount()));
            }
            reversalRequest.put("SaleData", saleData);

            saleToPOIRequest.put("ReversalRequest", reversalRequest);
        } else {
            saleTransactionID.put("TransactionID", transactionId);
            saleData.put("SaleTransactionID", saleTransactionID);

            // Manual entry adds ForceEntryMode ["Keyed"]. Otherwise TransactionConditions is left
            // out.
            if (isManual) {
                JSONObject transactionConditions = new JSONObject();
                JSONArray forcedEntryMode = new JSONArray();
                forcedEntryMode.put("Keyed");
                transactionConditions.put("ForceEntryMode", forcedEntryMode);

                paymentTransaction.put("TransactionConditions", transactionConditions);
            }

            paymentRequest.put("SaleData", saleData);
            paymentRequest.put("PaymentTransaction", paymentTransaction);
            saleToPOIRequest.put("PaymentRequest", paymentRequest);
        }

        saleToPOIRequest.put("MessageHeader", messageHeader);
        requestBody.put("SaleToPOIRequest", saleToPOIRequest);
        return requestBody;
    }

    /**
     * Joins the parts as authorisation type, then applicationInfo pairs, then tender options, each
     * separated by '&'. For example, a SALE with applicationInfo {a=1} and only tips allowed gives
     * "authorisationType=FinalAuth&a=1&tenderOption=AskGratuity,ReceiptHandler". SALE maps to
     * FinalAuth, TATokenRequest and Authorization map to PreAuth, and REFUND sends the currency
     * instead.
     */
    private String GenerateSaleToAcquirerData(boolean isCCDonationEnabled, boolean isPartialPaymentAllowed, boolean isTipAllowed, HashMap<String, String> applicationInfo, PaymentParams cardPaymentParams, String preMinAuth, String shopperCurrency) throws Exception {
        String strSaleToAcquirerData, authorisationType = null;
        if (cardPaymentParams.getTransactionType().equalsIgnoreCase("SALE")) {
            authorisationType = "authorisationType=FinalAuth";
        } else if (cardPaymentParams.getTransactionType().equalsIgnoreCase("TATokenRequest") || cardPaymentParams.getTransactionType().equalsIgnoreCase("Authorization")) {
            authorisationType = "authorisationType=PreAuth";
            if (cardPaymentParams.getTransactionType().equalsIgnoreCase("TATokenRequest")) {
                // Reassigning the parameter turns tips off only for this call's GetTenderOptions.
                // The setTrxAmount below changes the caller's object.
                isTipAllowed = false;
                cardPaymentParams.setTrxAmount(preMinAuth);
            }
        } else if (cardPaymentParams.getTransactionType().equalsIgnoreCase("REFUND")) {
            authorisationType = "currency=" + shopperCurrency;
        }
        strSaleToAcquirerData = GetTenderOptions(isCCDonationEnabled, isPartialPaymentAllowed, isTipAllowed);

        String applicationInfoParams = GetApplicationInfoParams(applicationInfo);
        // When there are no applicationInfo pairs, the joining '&' is skipped so no empty segment
        // appears.
        String strApplicationInfoParams = applicationInfoParams.isEmpty() ? authorisationType : authorisationType + "&" + applicationInfoParams;

        if (strSaleToAcquirerData != null && !strSaleToAcquirerData.trim().isEmpty()) {
            strSaleToAcquirerData = strApplicationInfoParams + "&" + strSaleToAcquirerData;
        } else strSaleToAcquirerData = strApplicationInfoParams;

        return strSaleToAcquirerData;
    }

    /**
     * Appends each entry as key=value followed by '&', then removes the trailing '&'. Keys and
     * values go in as they are, in HashMap iteration order, which is unspecified. If the map is
     * null, isEmpty throws, and the catch rethrows the message as a plain Exception.
     */
    private String GetApplicationInfoParams(HashMap<String, String> applicationInfo) throws Exception {
        try {
            StringBuilder strApplicationInfoParams = new StringBuilder();
            if (!applicationInfo.isEmpty()) {
                for (Map.Entry<String, String> item : applicationInfo.entrySet()) {
                    strApplicationInfoParams.append(item.getKey()).append("=").append(item.getValue()).append("&");
                }
                if (strApplicationInfoParams.length() > 0) {
                    strApplicationInfoParams.deleteCharAt(strApplicationInfoParams.length() - 1);
                }
            }
            return strApplicationInfoParams.toString();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Lists the enabled flags in the fixed order AskGiving, AllowPartialAuthorisation,
     * AskGratuity, and always appends ReceiptHandler. The seven branches cover every combination
     * with at least one flag set. For example, donation and tip alone give
     * "tenderOption=AskGiving,AskGratuity,ReceiptHandler", and all flags false give
     * "tenderOption=ReceiptHandler".
     */
    private String GetTenderOptions(boolean isCCDonationEnabled, boolean isPartialPaymentAllowed, boolean isTipAllowed) throws Exception {
        String strTenderOptions;
        try {
            if (isCCDonationEnabled && isPartialPaymentAllowed && isTipAllowed) {
                strTenderOptions = "tenderOption=" + ENABLE_DONATION + "," + ENABLE_PARTIAL_PAYMENT + "," + ENABLE_TIP;
            } else if (isCCDonationEnabled && !isPartialPaymentAllowed && !isTipAllowed) {
                strTenderOptions = "tenderOption=" + ENABLE_DONATION;
            } else if (!isCCDonationEnabled && !isTipAllowed && isPartialPaymentAllowed) {
                strTenderOptions = "tenderOption=" + ENABLE_PARTIAL_PAYMENT;
            } else if (!isCCDonationEnabled && isTipAllowed && !isPartialPaymentAllowed) {
                strTenderOptions = "tenderOption=" + ENABLE_TIP;
            } else if (isCCDonationEnabled && isPartialPaymentAllowed && !isTipAllowed) {
                strTenderOptions = "tenderOption=" + ENABLE_DONATION + "," + ENABLE_PARTIAL_PAYMENT;
            } else if (!isCCDonationEnabled && isPartialPaymentAllowed && isTipAllowed) {
                strTenderOptions = "tenderOption=" + ENABLE_PARTIAL_PAYMENT + "," + ENABLE_TIP;
            } else if (isCCDonationEnabled && !isPartialPaymentAllowed && isTipAllowed) {
                strTenderOptions = "tenderOption=" + ENABLE_DONATION + "," + ENABLE_TIP;
            } else {
                strTenderOptions = null;
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        return (strTenderOptions == null || strTenderOptions.trim().isEmpty()) ? "tenderOption=ReceiptHandler" : strTenderOptions + ",ReceiptHandler";

    }

    /**
     * Changes the amount of the authorisation identified by preAuthPaymentID. The amount is sent
     * as integer minor units. allowPartialAuth is sent as the string "true" or "false", not as a
     * JSON boolean.
     */
    public JSONObject prepareAdjustmentRequestJSON(String storeName, String preAuthPaymentID, double amount, int currencyConversionFactor, String currency, String reference, boolean isPartialPaymentAllowed, String adjustAuthorisationData) throws Exception {
        JSONObject requestBody = new JSONObject();
        JSONObject modificationAmount = new JSONObject();
        JSONObject additionalData = new JSONObject();

        requestBody.put("merchantAccount", storeName);
        requestBody.put("originalReference", preAuthPaymentID);
        modificationAmount.put("value", getAmountInMinorUnit(amount, currencyConversionFactor));
        modificationAmount.put("currency", currency);
        requestBody.put("modificationAmount", modificationAmount);
        requestBody.put("reference", reference);
        requestBody.put("allowPartialAuth", isPartialPaymentAllowed ? "true" : "false");
        additionalData.put("adjustAuthorisationData", adjustAuthorisationData);
        requestBody.put("additionalData", additionalData);
        return requestBody;
    }

    /**
     * Multiplies by 10 raised to the factor and rounds half up. For example, 19.99 with factor 2
     * gives 1999, and with factor 3 gives 19990. Factors outside 1 to 3, including 0, only round
     * the major amount, so 19.99 becomes 20.
     */
    public int getAmountInMinorUnit(double amount, int currencyConversionFactor) {
        int modificationAmount;
        try {
            switch (currencyConversionFactor) {
                case 1:
                    modificationAmount = (int) Math.round(amount * 10);
                    break;
                case 2:
                    modificationAmount = (int) Math.round((amount * 100));
                    break;
                case 3:
                    modificationAmount = (int) Math.round(amount * 1000);
                    break;
                default:
                    modificationAmount = (int) Math.round(amount);
            }
            return modificationAmount;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The body holds only the merchant account and the reference given as preAuthCcRequestId.
     */
    public JSONObject prepareJSONForAuthCancel(String storeName, String preAuthCcRequestId) throws Exception {
        JSONObject requestBody = new JSONObject();
        requestBody.put("merchantAccount", storeName);
        requestBody.put("reference", preAuthCcRequestId);
        return requestBody;
    }

}
