/*
 * Builds the JSON request bodies for a card terminal's SaleToPOIRequest messages. There is one
 * card-acquisition request and three EnableService requests that abort the transaction: one with a
 * success display, one with a failure display and one with no display. Each builder creates fresh
 * JSONObject instances and fills a MessageHeader with the same fixed protocol, class and SaleID
 * values plus the caller's service and POI IDs. It nests the body under "SaleToPOIRequest" and
 * returns the root. Calls share nothing except the static helpers and constants.
 */
package com.talrero.parafaithhlibrary.card;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdyenNFCCardReaderParams {

    /**
     * Length reported by getCardNumberLength; being static, it is shared by every instance.
     */
    private static int CARDNUMBER_LENGTH = 8;
    /**
     * Formats the current moment as a timestamp with a colon-separated offset, always in the
     * Asia/Kolkata zone whatever the device zone is, so the result ends in "+05:30". A new
     * SimpleDateFormat is created on each call, so no formatter instance is shared between
     * threads.
     */
    public static String getCurrentTimeInIST() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
        TimeZone istTimeZone = TimeZone.getTimeZone("Asia/Kolkata");
        sdf.setTimeZone(istTimeZone);
        return sdf.format(Calendar.getInstance().getTime());
    }
    /**
     * Encoded payload copied verbatim into SaleToPOIData; the acquisition builder puts an
     * identical literal rather than reading this field.
     */
    public static final String saleToPOIData = "ewogICAgIk9wZXJhdGlvbiI6WwogICAgICAgIHsKICAgICAgICAgICAgIlR5cGUiOiJORkNSZWFkVUlEIgogICAgICAgIH0KICAgIF0KfQ==";

    public AdyenNFCCardReaderParams(){}
    /**
     * Builds the nesting SaleToPOIRequest > {MessageHeader, CardAcquisitionRequest > {SaleData,
     * CardAcquisitionTransaction}}. The int serviceID is sent as a string, so 42 becomes "42",
     * while totalAmount stays a JSON number. A null posID drops the POIID key, because org.json's
     * put removes a key when given a null value.
     */
    public JSONObject AdyenCardAcquisition(String transactionID,int totalAmount,int serviceID, String posID) throws Exception{
        JSONObject printRequestBody = new JSONObject();
        JSONObject saleToPOIRequest = new JSONObject();
        JSONObject messageHeader = new JSONObject();
        JSONObject cardAcquisitionRequest = new JSONObject();
        JSONObject saleData = new JSONObject();
        JSONObject cardAcquisitionTransaction = new JSONObject();
        JSONObject saleTransactionID = new JSONObject();

        messageHeader.put("ProtocolVersion", "3.0");
        messageHeader.put("MessageClass", "Service");
        messageHeader.put("MessageCategory", "CardAcquisition");
        messageHeader.put("MessageType", "Request");
        messageHeader.put("ServiceID", String.valueOf(serviceID));
        // SaleID is a fixed literal in every builder here, not a parameter, so all requests carry
        // the same sale system identity.
        messageHeader.put("SaleID", "POSSystemID12345");
        messageHeader.put("POIID", posID);

        cardAcquisitionTransaction.put("TotalAmount", totalAmount);

        saleTransactionID.put("TransactionID", transactionID);
        // The timestamp is taken when the body is built, not when it is sent.
        saleTransactionID.put("TimeStamp", getCurrentTimeInIST());

        saleData.put("SaleTransactionID", saleTransactionID);
        saleData.put("SaleToPOIData", "ewogICAgIk9wZXJhdGlvbiI6WwogICAgICAgIHsKICAgICAgICAgICAgIlR5cGUiOiJORkNSZWFkVUlEIgogICAgICAgIH0KICAgIF0KfQ==");


        cardAcquisitionRequest.put("SaleData", saleData);
        cardAcquisitionRequest.put("CardAcquisitionTransaction", cardAcquisitionTransaction);

        saleToPOIRequest.put("MessageHeader", messageHeader);
        saleToPOIRequest.put("CardAcquisitionRequest", cardAcquisitionRequest);

        printRequestBody.put("SaleToPOIRequest", saleToPOIRequest);

        return printRequestBody;
    }

    /**
     * Builds an EnableService request that aborts the running transaction and shows the
     * "AcceptedAnimated" predefined content with one text line on the customer display. Its header
     * differs from the acquisition header only in MessageCategory.
     */
    public JSONObject AdyenCardAcquisitionSuccess(int serviceID, String posID) throws Exception{
        JSONObject printRequestBody = new JSONObject();
        JSONObject saleToPOIRequest = new JSONObject();
        JSONObject messageHeader = new JSONObject();
        JSONObject enableServiceRequest = new JSONObject();
        JSONObject displayOutput = new JSONObject();
        JSONObject outputContent = new JSONObject();
        JSONObject predefinedContent = new JSONObject();
        JSONArray outputText = new JSONArray();
        JSONObject outTextObject = new JSONObject();


        messageHeader.put("ProtocolVersion", "3.0");
        messageHeader.put("MessageClass", "Service");
        messageHeader.put("MessageCategory", "EnableService");
        messageHeader.put("MessageType", "Request");
        messageHeader.put("ServiceID", String.valueOf(serviceID));
        messageHeader.put("SaleID", "POSSystemID12345");
        messageHeader.put("POIID", posID);

        outTextObject.put("Text", "Card Read Successfully");
        // OutputText is an array even for a single line, the same shape the failure message fills
        // with two entries.
        outputText.put(outTextObject);

        predefinedContent.put("ReferenceID","AcceptedAnimated");

        outputContent.put("PredefinedContent", predefinedContent);
        outputContent.put("OutputFormat", "Text");

        outputContent.put("OutputText", outputText);

        displayOutput.put("Device", "CustomerDisplay");
        displayOutput.put("InfoQualify", "Display");
        displayOutput.put("OutputContent", outputContent);


        // The abort action and the display travel in one request, so a single message both ends
        // the transaction and shows the result.
        enableServiceRequest.put("TransactionAction", "AbortTransaction");
        enableServiceRequest.put("DisplayOutput", displayOutput);


        saleToPOIRequest.put("MessageHeader", messageHeader);
        saleToPOIRequest.put("EnableServiceRequest", enableServiceRequest);

        printRequestBody.put("SaleToPOIRequest", saleToPOIRequest);
        return printRequestBody;
    }

    /**
     * Same structure as the success message, but with "DeclinedAnimated" as the predefined content
     * and two text entries.
     */
    public JSONObject AdyenCardAcquisitionFailure(int serviceID, String posID) throws Exception{
        JSONObject printRequestBody = new JSONObject();
        JSONObject saleToPOIRequest = new JSONObject();
        JSONObject messageHeader = new JSONObject();
        JSONObject enableServiceRequest = new JSONObject();
        JSONObject displayOutput = new JSONObject();
        JSONObject outputContent = new JSONObject();
        JSONObject predefinedContent = new JSONObject();
        JSONArray outputText = new JSONArray();
        JSONObject outTextObject1 = new JSONObject();
        JSONObject outTextObject2 = new JSONObject();


        messageHeader.put("ProtocolVersion", "3.0");
        messageHeader.put("MessageClass", "Service");
        messageHeader.put("MessageCategory", "EnableService");
        messageHeader.put("MessageType", "Request");
        messageHeader.put("ServiceID", String.valueOf(serviceID));
        messageHeader.put("SaleID", "POSSystemID12345");
        messageHeader.put("POIID", posID);

        outTextObject1.put("Text", "Failure.");
        outTextObject2.put("Text", "Invalid Card or Insufficient Balance");
        outputText.put(outTextObject1);
        // Entries are appended in order, so "Failure." comes before the reason line in the array.
        outputText.put(outTextObject2);

        predefinedContent.put("ReferenceID","DeclinedAnimated");

        outputContent.put("PredefinedContent", predefinedContent);
        outputContent.put("OutputFormat", "Text");

        outputContent.put("OutputText", outputText);

        displayOutput.put("Device", "CustomerDisplay");
        displayOutput.put("InfoQualify", "Display");
        displayOutput.put("OutputContent", outputContent);


        enableServiceRequest.put("TransactionAction", "AbortTransaction");
        enableServiceRequest.put("DisplayOutput", displayOutput);


        saleToPOIRequest.put("MessageHeader", messageHeader);
        saleToPOIRequest.put("EnableServiceRequest", enableServiceRequest);

        printRequestBody.put("SaleToPOIRequest", saleToPOIRequest);

        return printRequestBody;
    }

    /**
     * Minimal abort made of the header plus TransactionAction only. It has no DisplayOutput, so
     * nothing is requested on the customer display.
     */
    public JSONObject AdyenCardAcquisitionCancel(int serviceID, String posID) throws Exception{
        JSONObject printRequestBody = new JSONObject();
        JSONObject saleToPOIRequest = new JSONObject();
        JSONObject messageHeader = new JSONObject();
        JSONObject enableServiceRequest = new JSONObject();


        messageHeader.put("ProtocolVersion", "3.0");
        messageHeader.put("MessageClass", "Service");
        messageHeader.put("MessageCategory", "EnableService");
        messageHeader.put("MessageType", "Request");
        messageHeader.put("ServiceID", String.valueOf(serviceID));
        messageHeader.put("SaleID", "POSSystemID12345");
        messageHeader.put("POIID", posID);


        enableServiceRequest.put("TransactionAction", "AbortTransaction");


        saleToPOIRequest.put("MessageHeader", messageHeader);
        saleToPOIRequest.put("EnableServiceRequest", enableServiceRequest);

        printRequestBody.put("SaleToPOIRequest", saleToPOIRequest);
        return printRequestBody;
    }

    /**
     * The field is private and never reassigned in this class, so this always returns 8.
     */
    public int getCardNumberLength(){
        return CARDNUMBER_LENGTH;
    }
}
