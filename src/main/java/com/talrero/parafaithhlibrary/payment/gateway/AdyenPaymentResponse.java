/*
 * Turns payment-terminal and gateway JSON replies into one flat record of amounts, card data,
 * identifiers and error text, which callers read through getters. The one-argument JSON
 * constructor picks a parse path by which top-level key the reply carries, and the two-argument
 * JSON constructor parses reversal replies. Both pass the AdditionalResponse string through
 * GetAdditionalResponseData, which decodes either Base64 JSON or URL-encoded pairs into a map that
 * later steps query. Error text is appended to finalErrorMsg, which starts as "Error: ", and
 * DSIXReturnCode holds a detail string on failure. The public constructors build empty or fully
 * supplied records without parsing.
 */
package com.talrero.parafaithhlibrary.payment.gateway;

import android.util.Base64;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdyenPaymentResponse {
    /**
     * Compared case-insensitively with the terminal's Result field; any other value takes the
     * error path.
     */
    private static final String PAYMENT_SUCCESS_STATUS = "Success";
    private double authorizedAmount = 0.0;
    /**
     * Set only by the reversal constructor, on a successful reversal that is not a token request;
     * every other path leaves it at zero.
     */
    public double reversedAmount = 0.0;
    private double tipAmount = 0.0;
    private String accNo;
    private String authCode;
    private String cardType;
    /**
     * Stays null under the JSON constructors unless EntryMode or posEntryMode supplies a value;
     * the no-argument constructor replaces it with an empty string.
     */
    private String captureStatus = null;
    private String refNo;
    private String recordNo;
    private String processData = "";
    private String acqrefData = "";
    private String textResponse;
    private String additionalResponse;
    private String terminalId;
    private String responseOrigin;
    private String DSIXReturnCode;
    private String cCardExpDate;
    /**
     * Prefix for the error text; parsers append to it rather than replace it, so an untouched
     * record reads just "Error: ".
     */
    private String finalErrorMsg = "Error: ";

    /**
     * Builds an empty record: amounts are zero, strings are empty and the return code is "-1", so
     * only the card expiry date is still null.
     */
    public AdyenPaymentResponse()
    {
        authorizedAmount = 0.0;
        reversedAmount = 0.0;
        tipAmount = 0.0;

        accNo = "";
        authCode = "";
        cardType = "";
        captureStatus = "";
        refNo = "";
        recordNo = "";
        processData = "";
        acqrefData = "";
        textResponse = "";
        additionalResponse = "";
        terminalId = "";
        responseOrigin = "";
        DSIXReturnCode = "-1";
        finalErrorMsg = "Error: ";
    }

    /**
     * Copies each supplied value through its setter; the reversed amount is zero, the expiry date
     * stays null and the error text keeps its bare prefix.
     */
    public AdyenPaymentResponse(double authorizedAmount,
                                double tipAmount,
                                String acctNo,
                                String authCode,
                                String cardType,
                                String captureStatus,
                                String refNo,
                                String recordNo,
                                String processData,
                                String acqrefData,
                                String textResponse,
                                String additionalResponse,
                                String terminalId,
                                String responseOrigin,
                                String DSIXReturnCode
                                ) {
        reversedAmount = 0.0;
        this.setAuthorizedAmount(authorizedAmount);
        this.setTipAmount(tipAmount);
        this.setAccNo(acctNo);
        this.setAuthCode(authCode);
        this.setCardType(cardType);
        this.setCaptureStatus(captureStatus);
        this.setRefNo(refNo);
        this.setRecordNo(recordNo);
        this.setProcessData(processData);
        this.setAcqrefData(acqrefData);
        this.setTextResponse(textResponse);
        this.setAdditionalResponse(additionalResponse);
        this.setTerminalId(terminalId);
        this.setResponseOrigin(responseOrigin);
        this.setDSIXReturnCode(DSIXReturnCode);
    }

    /**
     * Checks three layouts by top-level key, in order: a terminal PaymentResponse, a reply
     * carrying additionalData, or a terminal event notification. A reply with none of these keys
     * leaves every field at its initializer value, so textResponse and most strings are null
     * rather than empty. Nested objects and strings read with getJSONObject or getString must
     * exist, or JSONException reaches the caller.
     */
    AdyenPaymentResponse(JSONObject responseObject) throws Exception {
        if(responseObject == null) {
            throw new Exception("Payment Failed. Response deserialization failed.");
        }

        if(responseObject.has("SaleToPOIResponse")) {
            this.textResponse = responseObject.getJSONObject("SaleToPOIResponse")
                    .getJSONObject("PaymentResponse")
                    .getJSONObject("Response")
                    .getString("Result");

            // Parsed up front because both the success fields (origin, acquirer data) and the
            // error text below draw on this map.
            HashMap<String, String> additionalResponseParams = GetAdditionalResponseData(
                    responseObject.getJSONObject("SaleToPOIResponse")
                            .getJSONObject("PaymentResponse")
                            .getJSONObject("Response")
                            .getString("AdditionalResponse"));

            // Without PaymentResult the amounts and card details keep their defaults, but the
            // identifiers below are still read.
            if(responseObject.getJSONObject("SaleToPOIResponse").getJSONObject("PaymentResponse").has("PaymentResult")) {
                JSONObject paymentResult = responseObject.getJSONObject("SaleToPOIResponse")
                        .getJSONObject("PaymentResponse")
                        .getJSONObject("PaymentResult");
                if (paymentResult.has("AmountsResp") && paymentResult.getJSONObject("AmountsResp")
                        != null) {
                    // The amount is read as text and then parsed, so "12.50" becomes 12.5; a
                    // non-numeric value throws NumberFormatException.
                    this.authorizedAmount = Double.parseDouble(paymentResult.getJSONObject("AmountsResp")
                            .getString("AuthorizedAmount"));
                    if (paymentResult.getJSONObject("AmountsResp").has("TipAmount")) {
                        this.tipAmount = Double.parseDouble(paymentResult.getJSONObject("AmountsResp")
                                .getString("TipAmount"));
                    }
                }
                // Once PaymentResult is present, PaymentInstrumentData, CardData and
                // PaymentAcquirerData must all exist, because they are fetched without a has
                // check.
                if (paymentResult.getJSONObject("PaymentInstrumentData").getJSONObject("CardData").has("MaskedPan")) {
                    this.accNo = paymentResult.getJSONObject("PaymentInstrumentData")
                            .getJSONObject("CardData")
                            .getString("MaskedPan");
                }

                if (paymentResult.getJSONObject("PaymentAcquirerData").has("ApprovalCode")) {
                    this.authCode = paymentResult.getJSONObject("PaymentAcquirerData")
                            .getString("ApprovalCode");
                }

                JSONObject cardData = paymentResult.getJSONObject("PaymentInstrumentData").getJSONObject("CardData");

                if (cardData.has("PaymentBrand")) {
                    this.cardType = cardData.getString("PaymentBrand");
                }

                if (cardData.has("EntryMode")) {
                    // Only the first entry mode is kept: for ["A","B"] captureStatus becomes "A",
                    // and an empty array leaves it unset.
                    JSONArray entryModes = cardData.getJSONArray("EntryMode");
                    if (entryModes.length() > 0)
                        this.captureStatus = entryModes.getString(0);
                }

                if (cardData.has("SensitiveCardData")) {
                    this.cCardExpDate = cardData.getJSONObject("SensitiveCardData")
                            .getString("ExpiryDate");
                }
            }

            // SaleData, POIData and MessageHeader are required on every reply that takes this
            // path, whether the result is success or failure.
            JSONObject paymentResponse = responseObject.getJSONObject("SaleToPOIResponse")
                    .getJSONObject("PaymentResponse");

            this.refNo = paymentResponse.getJSONObject("SaleData")
                    .getJSONObject("SaleTransactionID")
                    .getString("TransactionID");

            this.recordNo = paymentResponse.getJSONObject("POIData")
                    .getJSONObject("POITransactionID")
                    .getString("TransactionID");

            this.processData = paymentResponse.getJSONObject("POIData")
                    .getJSONObject("POITransactionID")
                    .getString("TimeStamp");

            // Missing keys fall back to empty strings here, unlike the card fields above, which
            // stay unset.
            this.responseOrigin = additionalResponseParams.containsKey("adjustAuthorisationData") ? additionalResponseParams.get("adjustAuthorisationData") : "";

            this.acqrefData = this.GetAcqrefData(additionalResponseParams);

            this.terminalId = responseObject.getJSONObject("SaleToPOIResponse")
                    .getJSONObject("MessageHeader")
                    .getString("POIID");

            // On any result other than Success, the error condition is extended with the map's
            // message and refusal reason, each on its own line; ErrorCondition "Refusal" with
            // message "Declined" gives error text "Error: Refusal\nMessage: Declined".
            if (!this.textResponse.equalsIgnoreCase(PAYMENT_SUCCESS_STATUS)) {
                String errorMsg = responseObject.getJSONObject("SaleToPOIResponse")
                        .getJSONObject("PaymentResponse")
                        .getJSONObject("Response")
                        .getString("ErrorCondition");

                if (errorMsg != null) {
                    if (additionalResponseParams != null && additionalResponseParams.containsKey("message")) {
                        errorMsg += "\nMessage: " + additionalResponseParams.get("message");
                    }
                    if (additionalResponseParams != null && additionalResponseParams.containsKey("refusalReason")) {
                        errorMsg += "\nRefusal Reason: " + additionalResponseParams.get("refusalReason");
                    }
                }
                // Built separately from errorMsg, with space-separated labels; a key absent from
                // the map is concatenated as the text "null".
                this.DSIXReturnCode = "ErrorCondition: " + responseObject.getJSONObject("SaleToPOIResponse")
                        .getJSONObject("PaymentResponse")
                        .getJSONObject("Response")
                        .getString("ErrorCondition")
                        + " Message: " + additionalResponseParams.get("message")
                        + " Refusal Reason: " + additionalResponseParams.get("refusalReason");
                this.finalErrorMsg += errorMsg;
            }
        }
        else if(responseObject.has("additionalData")) {
            // Gateway-style reply: any response other than "Authorised" stores refusalReasonRaw
            // plus a newline as both the return code and the error text. The method then returns
            // before any identifiers are read, so authCode, refNo and recordNo stay null.
            this.textResponse = responseObject.getString("response");

            if(!this.textResponse.equalsIgnoreCase("Authorised")) {
                String errorMsg = responseObject.getJSONObject("additionalData")
                        .getString("refusalReasonRaw") + "\n";
                DSIXReturnCode = errorMsg;
                this.finalErrorMsg += errorMsg;
                return;
            }
            // authCode is optional, but merchantReference, pspReference and
            // adjustAuthorisationData must be present on an authorised reply, or getString throws.
            if(responseObject.getJSONObject("additionalData").has("authCode"))
                this.authCode = responseObject.getJSONObject("additionalData")
                        .getString("authCode");


            this.refNo = responseObject.getJSONObject("additionalData")
                    .getString("merchantReference");

            this.recordNo = responseObject.getString("pspReference");

            this.responseOrigin = responseObject.getJSONObject("additionalData")
                    .getString("adjustAuthorisationData");
        }
        else if (responseObject.has("SaleToPOIRequest"))
        {
            // Only a Reject event is handled; other events leave textResponse null. The details
            // string is split at its first '=', and '+' in the remainder becomes a space, so
            // "message=Card+removed" appends "Card removed" to the error text. Details with no '='
            // append nothing.
            if (responseObject.getJSONObject("SaleToPOIRequest").getJSONObject("EventNotification").getString("EventToNotify").equalsIgnoreCase("Reject")) {
                this.textResponse = "Failure";
                String[] parts = responseObject.getJSONObject("SaleToPOIRequest").getJSONObject("EventNotification").getString("EventDetails").split("=", 2);

                String msg = "";
                if(parts.length>1) {
                    msg = parts[1].replace("+", " ");
                }
                this.finalErrorMsg += msg;
            }
        }
    }

    /**
     * Parses a reversal reply, which must carry SaleToPOIResponse.ReversalResponse; other replies
     * leave all fields at their initializer values. typeOfAuth is read only on success, where it
     * must be non-null, and "TATokenRequest" skips reading ReversedAmount, so reversedAmount stays
     * zero.
     */
    AdyenPaymentResponse(JSONObject responseObject, String typeOfAuth) throws Exception {
        if(responseObject == null) {
            throw new Exception("Payment Failed. Response deserialization failed.");
        }

        if(responseObject.has("SaleToPOIResponse")) {

            JSONObject reversalResponse = responseObject.getJSONObject("SaleToPOIResponse")
                    .getJSONObject("ReversalResponse");

            HashMap<String, String> additionalResponseParams = GetAdditionalResponseData(
                    responseObject.getJSONObject("SaleToPOIResponse")
                            .getJSONObject("ReversalResponse")
                            .getJSONObject("Response")
                            .getString("AdditionalResponse"));

            this.textResponse = reversalResponse.getJSONObject("Response").getString("Result");

            // On success, the terminal and transaction identifiers come from the reply, while card
            // type and entry mode come from the decoded map and default to empty strings.
            if (this.textResponse.equalsIgnoreCase(PAYMENT_SUCCESS_STATUS))
            {
                this.terminalId = responseObject.getJSONObject("SaleToPOIResponse").getJSONObject("MessageHeader").getString("POIID");
                this.recordNo = reversalResponse.getJSONObject("POIData")
                        .getJSONObject("POITransactionID")
                        .getString("TransactionID");

                this.processData = reversalResponse.getJSONObject("POIData")
                        .getJSONObject("POITransactionID")
                        .getString("TimeStamp");

                this.cardType = additionalResponseParams.containsKey("paymentMethod") ? additionalResponseParams.get("paymentMethod") : "";
                this.captureStatus = additionalResponseParams.containsKey("posEntryMode") ? additionalResponseParams.get("posEntryMode") : "";
                this.textResponse = reversalResponse.getJSONObject("Response").getString("Result");
                if(!typeOfAuth.equalsIgnoreCase("TATokenRequest"))
                    this.reversedAmount = Double.parseDouble(reversalResponse.getString("ReversedAmount"));
            }
            else {
                // Unlike the payment path, the parts are joined with no separator, so
                // ErrorCondition "Refusal" with message "Declined" yields "RefusalMessage:
                // Declined".
                String errorMsg = reversalResponse.getJSONObject("Response")
                        .getString("ErrorCondition");

                if (errorMsg != null) {
                    if (additionalResponseParams != null && additionalResponseParams.containsKey("message")) {
                        errorMsg += "Message: " + additionalResponseParams.get("message");
                    }
                    if (additionalResponseParams != null && additionalResponseParams.containsKey("refusalReason")) {
                        errorMsg += "Refusal Reason: " + additionalResponseParams.get("refusalReason");
                    }
                }
                this.DSIXReturnCode = "ErrorCondition: " + reversalResponse
                        .getJSONObject("Response")
                        .getString("ErrorCondition")
                        + " Message: " + additionalResponseParams.get("message")
                        + " Refusal Reason: " + additionalResponseParams.get("refusalReason");
                this.finalErrorMsg += errorMsg;
            }
        }
    }

    /**
     * Joins up to three known map entries in a fixed order, separated by " | ", and skips absent
     * ones. A map with AID "X" and fundingSource "Y" gives "AID: X | Funding Source: Y"; a null or
     * empty map gives an empty string.
     */
    private String GetAcqrefData(HashMap<String, String> additionalResponseParams)
    {
        StringBuilder acqrefDataSb = new StringBuilder();

        if (additionalResponseParams != null && !additionalResponseParams.isEmpty()) {
            // AID
            if (additionalResponseParams.containsKey("AID")) {
                acqrefDataSb.append("AID: ").append(additionalResponseParams.get("AID"));
            }

            // acquirerResponseCode
            if (additionalResponseParams.containsKey("acquirerResponseCode")) {
                // The separator is added only when something precedes it, so the result never
                // starts with " | ".
                if (acqrefDataSb.length() > 0) acqrefDataSb.append(" | ");
                acqrefDataSb.append("Acquirer Response Code: ")
                        .append(additionalResponseParams.get("acquirerResponseCode"));
            }

            // fundingSource
            if (additionalResponseParams.containsKey("fundingSource")) {
                if (acqrefDataSb.length() > 0) acqrefDataSb.append(" | ");
                acqrefDataSb.append("Funding Source: ")
                        .append(additionalResponseParams.get("fundingSource"));
            }
        }

        return acqrefDataSb.toString();
    }

    /**
     * Decodes the terminal's AdditionalResponse into a flat string map. If the text decodes as
     * Base64, it is parsed as JSON: the entries of the nested additionalData object go in first,
     * then each other top-level key in its string form, so a top-level key overwrites a nested key
     * of the same name. Otherwise the text is treated as URL-encoded pairs.
     */
    private HashMap<String,String> GetAdditionalResponseData(String AdditionalResponse) throws Exception {
        HashMap<String, String> responseData = new HashMap<>();

        if (isBase64(AdditionalResponse)) {
            byte[] decodedBytes = Base64.decode(AdditionalResponse, Base64.DEFAULT);
            // Decoded with the platform default charset; text that is not valid JSON throws
            // JSONException to the constructor.
            String decodedString = new String(decodedBytes);
            JSONObject obj = new JSONObject(decodedString);

            // First extract additionalData (if it exists)
            if (obj.has("additionalData") && !obj.isNull("additionalData")) {
                JSONObject additionalData = obj.getJSONObject("additionalData");
                Iterator<String> keys = additionalData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = additionalData.opt(key);
                    responseData.put(key, value != null ? value.toString() : null);
                }
            }

            // Then extract remaining top-level keys
            Iterator<String> outerKeys = obj.keys();
            while (outerKeys.hasNext()) {
                String key = outerKeys.next();
                // Skip additionalData since we already processed it
                if (!"additionalData".equals(key)) {
                    Object value = obj.opt(key);
                    responseData.put(key, value != null ? value.toString() : null);
                }
            }
        } else {
            if (AdditionalResponse == null || AdditionalResponse.trim().isEmpty()) {
                throw new Exception("Payment processing failed. Additional response not received.");
            }
            // Each pair splits only at its first '=', so values may contain '='.
            // "message=Card+declined&AID=X" gives message "Card declined" and AID "X"; a pair
            // without '=' maps to an empty string, and a repeated key keeps its last value.
            String[] pairs = AdditionalResponse.split("&");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=", 2);
                String key = URLDecoder.decode(keyValue[0], "UTF-8");
                responseData.put(key, keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return responseData;
    }

    /**
     * Reports whether Android's Base64 decoder accepts the text. Only IllegalArgumentException
     * counts as a no, and the decoded bytes are discarded, so the caller decodes the text again.
     */
    public static boolean isBase64(String str) {
        boolean isBase64 = false;
        try {
            Base64.decode(str, Base64.DEFAULT);
            isBase64 = true;
        } catch (IllegalArgumentException e) {
            isBase64 = false;
        }
        return isBase64;
    }

    public String getAdditionalResponse() {
        return additionalResponse;
    }

    public void setAdditionalResponse(String additionalResponse) {
        this.additionalResponse = additionalResponse;
    }

    public double getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(double authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCaptureStatus() {
        return captureStatus;
    }

    public void setCaptureStatus(String captureStatus) {
        this.captureStatus = captureStatus;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getRecordNo() {
        return recordNo;
    }

    public void setRecordNo(String recordNo) {
        this.recordNo = recordNo;
    }

    public String getProcessData() {
        return processData;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
    }

    public String getAcqrefData() {
        return acqrefData;
    }

    public void setAcqrefData(String acqrefData) {
        this.acqrefData = acqrefData;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public void setTextResponse(String textResponse) {
        this.textResponse = textResponse;
    }

    /**
     * Returns the accumulated error text, which is just "Error: " when no error was recorded.
     */
    public String getErrorMessage() {
        return this.finalErrorMsg;
    }

    /**
     * Null unless a payment reply carried SensitiveCardData, since no constructor or setter
     * assigns it otherwise.
     */
    public String getcCardExpDate() {
        return cCardExpDate;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getResponseOrigin() {
        return responseOrigin;
    }

    public String getDSIXReturnCode() {
        return DSIXReturnCode;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setResponseOrigin(String responseOrigin) {
        this.responseOrigin = responseOrigin;
    }

    public void setDSIXReturnCode(String DSIXReturnCode) {
        this.DSIXReturnCode = DSIXReturnCode;
    }

    /**
     * Has no setter here; the value comes from the reversal constructor or from direct writes to
     * the public field.
     */
    public double getReversedAmount() {
        return reversedAmount;
    }
}
