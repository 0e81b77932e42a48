/*
 * Builds the JSON body of an admin request for the payment terminal: a SaleToPOIRequest holding a
 * MessageHeader and an AdminRequest. Only the service ID, the POI ID and the ServiceIdentification
 * payload change per call, and the other header values are fixed text.
 */
package com.talrero.parafaithhlibrary.barcode;

import org.json.JSONObject;

public class AdyenBarcodeParams {
    public static String contentType = "Content-Type";
    public static String applicationJSON = "application/json";
    public static String postMethodRequestProperty = "POST";

    /**
     * The result nests as
     * {SaleToPOIRequest:{MessageHeader:{...},AdminRequest:{ServiceIdentification:data}}}, and
     * serviceId is sent as a decimal string, so 123456 becomes "123456".
     */
    public JSONObject AdyenJSONObject(String data, int serviceId, String poiId) throws Exception{


        JSONObject barcodeRequestBody = new JSONObject();
        JSONObject saleToPOIRequest = new JSONObject();
        JSONObject messageHeader = new JSONObject();
        JSONObject adminRequestBody = new JSONObject();

        messageHeader.put("ProtocolVersion","3.0");
        messageHeader.put("MessageClass","Service");
        messageHeader.put("MessageCategory","Admin");
        messageHeader.put("MessageType","Request");
        messageHeader.put("ServiceID", String.valueOf(serviceId));
        messageHeader.put("SaleID", "POSSystemID12345");
        messageHeader.put("POIID",poiId);

        adminRequestBody.put("ServiceIdentification",data);

        saleToPOIRequest.put("MessageHeader",messageHeader);
        saleToPOIRequest.put("AdminRequest",adminRequestBody);

        barcodeRequestBody.put("SaleToPOIRequest",saleToPOIRequest);

        return barcodeRequestBody;

    }
}
