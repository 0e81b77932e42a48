/*
 * Part of the stand-in POS server (see StubServer): a stand-in for the FirstData (card processor)
 * transaction URL, answering only the Transaction Armor key request. Request (POST, XML):
 *   <Request Version="3"><ReqClientID><DID/><App/><Auth>groupId+merchantId|terminalId</Auth>
 *   <ClientRef/></ReqClientID><Transaction><ServiceID/><Payload>GMF text</Payload></Transaction></Request>
 * with the GMF <GMF><AdminRequest><CommonGrp>(TxnType TAKeyRequest, STAN, TermID, MerchID, ...)
 * </CommonGrp><TAGrp>...</TAGrp></AdminRequest></GMF>. Reply:
 *   <Response Version="3"><RespClientID><DID/><ClientRef/></RespClientID><Status StatusCode="OK"/>
 *   <TransactionResponse><ReturnCode>000</ReturnCode><Payload>GMF text</Payload></TransactionResponse></Response>
 * with <GMF><AdminResponse><CommonGrp>(echoed)</CommonGrp><RespGrp><RespCode/><AddtlRespData/>
 * </RespGrp><TAGrp><KeyID/><TASctyKey/></TAGrp></AdminResponse></GMF>.
 */
package com.talrero.stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FirstDataService {

    private final State state;
    private final SecureRandom random = new SecureRandom();

    public FirstDataService(State state) {
        this.state = state;
    }

    /** Returns the reply XML. */
    public String handle(byte[] request) {
        String did = "";
        String clientRef = "";
        try {
            Element envelope = parse(request);
            Element client = child(envelope, "ReqClientID");
            did = text(client, "DID");
            clientRef = text(client, "ClientRef");
            Element transaction = child(envelope, "Transaction");
            synchronized (state) {
                State.FirstData merchant = state.firstData;
                String auth = merchant.groupId + merchant.merchantId + "|" + merchant.terminalId;
                if (!merchant.did.equals(did) || !merchant.app.equals(text(client, "App")) || !auth.equals(text(client, "Auth")))
                    return response(did, clientRef, "AuthenticationError", null);
                if (!String.valueOf(merchant.serviceId).equals(text(transaction, "ServiceID")))
                    return response(did, clientRef, "InvalidServiceID", null);

                Element common = child(child(parse(text(transaction, "Payload").getBytes(StandardCharsets.UTF_8)), "AdminRequest"), "CommonGrp");
                String respCode = "000";
                String respText = "Approved";
                String keyId = "";
                String key = "";
                if (!"TAKeyRequest".equals(text(common, "TxnType"))) {
                    respCode = "101";
                    respText = "Unsupported transaction type " + text(common, "TxnType");
                } else if (!merchant.merchantId.equals(text(common, "MerchID")) || !merchant.terminalId.equals(text(common, "TermID"))) {
                    respCode = "109";
                    respText = "Invalid merchant or terminal";
                } else {
                    byte[] keyBytes = new byte[32];
                    random.nextBytes(keyBytes);
                    keyId = String.valueOf(state.issuedFirstDataKeys.size() + 1);
                    key = Base64.getEncoder().encodeToString(keyBytes);
                    state.issuedFirstDataKeys.put(keyId, key);
                }
                StringBuilder gmf = new StringBuilder("<GMF><AdminResponse><CommonGrp>");
                for (Node field = common.getFirstChild(); field != null; field = field.getNextSibling())
                    if (field.getNodeType() == Node.ELEMENT_NODE)
                        gmf.append(element(field.getLocalName(), field.getTextContent()));
                gmf.append("</CommonGrp><RespGrp>").append(element("RespCode", respCode)).append(element("AddtlRespData", respText))
                        .append("</RespGrp><TAGrp>").append(element("KeyID", keyId)).append(element("TASctyKey", key))
                        .append("</TAGrp></AdminResponse></GMF>");
                return response(did, clientRef, "OK", gmf.toString());
            }
        } catch (Exception e) {
            return response(did, clientRef, "InvalidRequest", null);
        }
    }

    private static String response(String did, String clientRef, String status, String gmf) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response Version=\"3\"><RespClientID>")
                .append(element("DID", did)).append(element("ClientRef", clientRef)).append("</RespClientID>")
                .append("<Status StatusCode=\"").append(status).append("\"/>");
        if (gmf != null)
            xml.append("<TransactionResponse>").append(element("ReturnCode", "000")).append(element("Payload", gmf)).append("</TransactionResponse>");
        return xml.append("</Response>").toString();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + SoapService.escape(text) + "</" + name + ">";
    }

    private static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static Element child(Element parent, String name) throws Exception {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
                return (Element) child;
        throw new Exception("No " + name);
    }

    private static String text(Element parent, String name) throws Exception {
        return child(parent, name).getTextContent();
    }
}
