/*
 * Parses a FirstData XML reply in two stages. The outer envelope gives the transport status, and
 * the Payload's text, itself an XML document, is parsed again to read the response group and the
 * Transaction Armor group. Lookups go through child and text, which return null or empty strings
 * for missing elements, so an incomplete reply yields empty fields instead of an exception.
 * Malformed XML, in the envelope or in the payload, throws from the parser.
 */
package com.talrero.parafaithhlibrary.payment.gateway.firstdata.response;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A FirstData reply: the transport status (StatusCode, "OK" when the request reached the host)
 * and, inside its Payload, the host's GMF response with the response group and the Transaction
 * Armor group.
 */
public class FirstDataResponse {
    private String statusCode;
    private ResponseDetails responseDetails;

    /**
     * Reads a reply: <Response><Status StatusCode=".."/><TransactionResponse><Payload>GMF
     * text</Payload></TransactionResponse></Response>. Without a payload the details are null.
     */
    public static FirstDataResponse fromXml(String responseXml) throws Exception {
        FirstDataResponse response = new FirstDataResponse();
        Element root = parse(responseXml);
        Element status = child(root, "Status");
        // A missing Status element gives an empty status code, not null.
        response.statusCode = status == null ? "" : status.getAttribute("StatusCode");
        // child accepts a null parent, so a missing TransactionResponse just leaves payload null
        // and responseDetails unset.
        Element payload = child(child(root, "TransactionResponse"), "Payload");
        if (payload != null) {
            // The payload text is parsed as a document of its own, and the first element under
            // that document's root is taken as the response, whatever its tag name.
            Element gmfResponse = firstElement(parse(payload.getTextContent()));
            ResponseDetails details = new ResponseDetails();
            Element respGrp = child(gmfResponse, "RespGrp");
            // A missing group or field gives empty strings, so RespGrp and TaGrp are always built
            // once a payload exists.
            details.respGrp = new RespGrp(text(respGrp, "RespCode"), text(respGrp, "AddtlRespData"));
            Element taGrp = child(gmfResponse, "TAGrp");
            details.taGrp = new TaGrp(text(taGrp, "KeyID"), text(taGrp, "TASctyKey"));
            response.responseDetails = details;
        }
        return response;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public ResponseDetails getResponseDetails() {
        return responseDetails;
    }

    /**
     * Present only when the reply had a Payload.
     */
    public static class ResponseDetails {
        private RespGrp respGrp;
        private TaGrp taGrp;

        public RespGrp getRespGrp() {
            return respGrp;
        }

        public TaGrp getTaGrp() {
            return taGrp;
        }
    }

    /** RespCode "000" is approved; AddtlRespData is the host's text. */
    public static class RespGrp {
        private String respCode;
        private String addtlRespData;

        RespGrp(String respCode, String addtlRespData) {
            this.respCode = respCode;
            this.addtlRespData = addtlRespData;
        }

        public String getRespCode() {
            return respCode;
        }

        public String getAddtlRespData() {
            return addtlRespData;
        }
    }

    /** The Transaction Armor key: its id and the key. */
    public static class TaGrp {
        private String keyID;
        private String taSctyKey;

        TaGrp(String keyID, String taSctyKey) {
            this.keyID = keyID;
            this.taSctyKey = taSctyKey;
        }

        public String getKeyID() {
            return keyID;
        }

        public String getTaSctyKey() {
            return taSctyKey;
        }
    }

    /**
     * Encodes the string as UTF-8 bytes before parsing and returns the root element, not the
     * Document.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Skips text and whitespace nodes between tags; returns null when there is no element child.
     */
    private static Element firstElement(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
                return (Element) node;
        return null;
    }

    /**
     * Searches only direct children, matched by exact tag name; the first match wins.
     */
    private static Element child(Element parent, String name) {
        if (parent == null)
            return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName()))
                return (Element) node;
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent();
    }
}
