/*
 * Builds the nested JSON body for a device print request sent to a payment terminal: one builder
 * carries XHTML content and the other carries plain text. Both methods fill the same message
 * header from the caller's service id and POI id. They wrap the output content in PrintOutput,
 * PrintRequest and SaleToPOIRequest objects and return the outer object for the caller to
 * serialize. Neither method keeps state between calls.
 */
package com.talrero.parafaithhlibrary.framework.printer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdyenPrinterParams {

    /**
     * Places xhtmlData unchanged under OutputXHTML, so the caller must supply it already encoded
     * the way the terminal expects. The result has the shape
     * {SaleToPOIRequest:{MessageHeader:{...}, PrintRequest:{PrintOutput:{DocumentQualifier,
     * ResponseMode, OutputContent:{OutputFormat:"XHTML", OutputXHTML}}}}}.
     */
    public JSONObject AdyenXHTMLJSONObject(String xhtmlData, int serviceId, String poiId) throws Exception {
        JSONObject printRequestBody = new JSONObject();
        JSONObject saleToPOIRequest = new JSONObject();
        JSONObject messageHeader = new JSONObject();
        JSONObject printRequest = new JSONObject();
        JSONObject printOutput = new JSONObject();
        JSONObject outputContent = new JSONObject();

        messageHeader.put("ProtocolVersion", "3.0");
        messageHeader.put("MessageClass", "Device");
        messageHeader.put("MessageCategory", "Print");
        messageHeader.put("MessageType", "Request");
        // ServiceID is sent as a JSON string, so a service id of 123456 becomes "123456" rather
        // than a number.
        messageHeader.put("ServiceID", String.valueOf(serviceId));
        // SaleID is a fixed literal rather than a parameter, so every request from both builders
        // carries the same value.
        messageHeader.put("SaleID", "POSSystemID12345");
        messageHeader.put("POIID", poiId);

        outputContent.put("OutputFormat", "XHTML");
        outputContent.put("OutputXHTML", xhtmlData);

        printOutput.put("DocumentQualifier", "Document");
        printOutput.put("ResponseMode", "PrintEnd");
        printOutput.put("OutputContent", outputContent);

        printRequest.put("PrintOutput", printOutput);

        saleToPOIRequest.put("MessageHeader", messageHeader);
        saleToPOIRequest.put("PrintRequest", printRequest);

        printRequestBody.put("SaleToPOIRequest", saleToPOIRequest);

        return printRequestBody;
    }

    /**
     * Uses the same envelope as the XHTML builder, but the content is an OutputText array. That
     * array holds the whole receipt as one left-aligned entry, and any line breaks inside
     * receiptText stay inside that single string.
     */
    public JSONObject AdyenTextJSONObject(String receiptText, int serviceId, String poiId) throws Exception {
        JSONObject printRequestBody = new JSONObject();
        JSONObject saleToPOIRequest = new JSONObject();
        JSONObject messageHeader = new JSONObject();
        JSONObject printRequest = new JSONObject();
        JSONObject printOutput = new JSONObject();
        JSONObject outputContent = new JSONObject();
        JSONArray outputTextArray = new JSONArray();
        JSONObject outputTextObject = new JSONObject();

        messageHeader.put("ProtocolVersion", "3.0");
        messageHeader.put("MessageClass", "Device");
        messageHeader.put("MessageCategory", "Print");
        messageHeader.put("MessageType", "Request");
        messageHeader.put("ServiceID", String.valueOf(serviceId));
        messageHeader.put("SaleID", "POSSystemID12345");
        messageHeader.put("POIID", poiId);

        outputTextObject.put("Alignment", "Left");
        outputTextObject.put("Text", receiptText);
        outputTextArray.put(outputTextObject);

        outputContent.put("OutputFormat", "Text");
        outputContent.put("OutputText", outputTextArray);

        printOutput.put("DocumentQualifier", "Document");
        printOutput.put("ResponseMode", "PrintEnd");
        printOutput.put("OutputContent", outputContent);

        printRequest.put("PrintOutput", printOutput);

        saleToPOIRequest.put("MessageHeader", messageHeader);
        saleToPOIRequest.put("PrintRequest", printRequest);

        printRequestBody.put("SaleToPOIRequest", saleToPOIRequest);

        return printRequestBody;
    }
}
