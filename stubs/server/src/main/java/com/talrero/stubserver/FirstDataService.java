/*
 * Part of the stand-in POS server (see StubServer): a stand-in for the FirstData (card processor)
 * transaction URL, answering the Transaction Armor key request, card sales and authorizations
 * (CreditRequest) and their voids and timeout reversals (ReversalRequest). Request (POST, XML):
 *   <Request Version="3"><ReqClientID><DID/><App/><Auth>groupId+merchantId|terminalId</Auth>
 *   <ClientRef/></ReqClientID><Transaction><ServiceID/><Payload>GMF text</Payload></Transaction></Request>
 * with the GMF <GMF><AdminRequest><CommonGrp>(TxnType TAKeyRequest, STAN, TermID, MerchID, ...)
 * </CommonGrp><TAGrp>...</TAGrp></AdminRequest></GMF>. Reply:
 *   <Response Version="3"><RespClientID><DID/><ClientRef/></RespClientID><Status StatusCode="OK"/>
 *   <TransactionResponse><ReturnCode>000</ReturnCode><Payload>GMF text</Payload></TransactionResponse></Response>
 * with <GMF><AdminResponse><CommonGrp>(echoed)</CommonGrp><RespGrp><RespCode/><AddtlRespData/>
 * </RespGrp><TAGrp><KeyID/><TASctyKey/></TAGrp></AdminResponse></GMF>.
 *
 * A CreditRequest (CommonGrp: PymtType, TxnType Sale or Authorization, LocalDateTime,
 * TrnmsnDateTime, STAN, RefNum, POSEntryMode, TermID, MerchID, TxnAmt in cents, TxnCrncy) names
 * its card by TAGrp EncrptBlock (an encrypted swipe of payments.json's), TAGrp Tkn (a token this
 * stand-in gave) or CardGrp AcctNum; the card's limit in payments.json decides (see
 * PaymentProcessors), and an approval uses up the amount. The reply's CreditResponse echoes the
 * CommonGrp and has RespGrp (RespCode 000 approved, AuthID, AthNtwkID, AddtlRespData), CardGrp
 * (CardType, CardExpiryDate), TAGrp (Tkn, SctyKeyUpdInd Y when the site has no key or the request
 * used another) and VisaGrp or MCGrp. A ReversalRequest (CommonGrp with ReversalInd Void or
 * Timeout, RefNum of the original, OrigAuthGrp with OrigSTAN and OrigAuthID) gives the amount back.
 */
package com.talrero.stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FirstDataService {

    private final State state;
    private final SecureRandom random = new SecureRandom();
    /** Tokens this stand-in gave for cards: token -> card number. */
    private final Map<String, String> tokens = new LinkedHashMap<>();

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

                Element gmfRequest = parse(text(transaction, "Payload").getBytes(StandardCharsets.UTF_8));
                for (Node gmfMessage = gmfRequest.getFirstChild(); gmfMessage != null; gmfMessage = gmfMessage.getNextSibling())
                    if (gmfMessage.getNodeName().equals("CreditRequest") || gmfMessage.getNodeName().equals("ReversalRequest"))
                        return response(did, clientRef, "OK", credit(merchant, (Element) gmfMessage));
                Element common = child(child(gmfRequest, "AdminRequest"), "CommonGrp");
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

    /** The GMF reply to a CreditRequest or ReversalRequest. */
    private String credit(State.FirstData merchant, Element request) throws Exception {
        boolean reversal = request.getNodeName().equals("ReversalRequest");
        Element common = child(request, "CommonGrp");
        PaymentProcessors.Data data = state.payments;
        double amount = Long.parseLong(text(common, "TxnAmt")) / 100.0;
        String respCode = "000";
        String respText = "Approved";
        String authId = "";
        String cardNumber = cardNumber(data, request);
        PaymentProcessors.Card card = null;
        for (PaymentProcessors.Card known : data.cards)
            if (known.number.equals(cardNumber))
                card = known;
        if (!merchant.merchantId.equals(text(common, "MerchID")) || !merchant.terminalId.equals(text(common, "TermID"))) {
            respCode = "109";
            respText = "Invalid merchant or terminal";
        } else if (reversal) {
            Element original = child(request, "OrigAuthGrp");
            PaymentProcessors.Authorization authorization = data.authorizations.get("FD:" + text(common, "RefNum") + ":" + text(original, "OrigSTAN"));
            boolean timeout = "Timeout".equals(optionalText(common, "ReversalInd"));
            if (authorization != null && (timeout || authorization.authCode.equals(text(original, "OrigAuthID"))) && !authorization.voided) {
                for (PaymentProcessors.Card known : data.cards)
                    if (known.number.equals(authorization.card))
                        known.used -= authorization.amount;
                authorization.voided = true;
                authId = authorization.authCode;
                cardNumber = authorization.card;
            } else if (!timeout) {
                respCode = "025";
                respText = "Original transaction not found";
            }
        } else if (card == null) {
            respCode = "014";
            respText = "Invalid card";
        } else if (amount <= 0) {
            respCode = "013";
            respText = "Invalid amount";
        } else if (expired(card.expiry)) {
            respCode = "054";
            respText = "Expired card";
        } else if (amount > card.limit - card.used + 0.005) {
            respCode = "051";
            respText = "Insufficient funds";
        } else {
            authId = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            PaymentProcessors.Authorization authorization = new PaymentProcessors.Authorization();
            authorization.reference = "FD:" + text(common, "RefNum") + ":" + text(common, "STAN");
            authorization.processor = "FirstData";
            authorization.card = card.number;
            authorization.amount = amount;
            authorization.invoice = text(common, "RefNum");
            authorization.authCode = authId;
            card.used += amount;
            data.authorizations.put(authorization.reference, authorization);
        }
        for (PaymentProcessors.Card known : data.cards)
            if (known.number.equals(cardNumber))
                card = known;
        String brand = card == null ? "" : cardType(card.brand);
        String token = "";
        if (card != null) {
            for (Map.Entry<String, String> entry : tokens.entrySet())
                if (entry.getValue().equals(card.number))
                    token = entry.getKey();
            if (token.isEmpty()) {
                token = "9" + String.format(Locale.ROOT, "%015d", Math.abs(random.nextLong()) % 1000000000000000L);
                tokens.put(token, card.number);
            }
        }
        String keyId = optionalText(child(request, "TAGrp", false), "KeyID");
        boolean keyUpdate = state.site.firstDataKeyId.isEmpty() || !keyId.isEmpty() && !keyId.equals(state.site.firstDataKeyId);
        String kind = reversal ? "ReversalResponse" : "CreditResponse";
        StringBuilder gmf = new StringBuilder("<GMF><").append(kind).append("><CommonGrp>");
        for (Node field = common.getFirstChild(); field != null; field = field.getNextSibling())
            if (field.getNodeType() == Node.ELEMENT_NODE)
                gmf.append(element(field.getNodeName(), field.getTextContent()));
        gmf.append("</CommonGrp><RespGrp>").append(element("RespCode", respCode)).append(element("AuthID", authId))
                .append(element("AthNtwkID", brand.isEmpty() ? "" : brand.substring(0, 1))).append(element("AddtlRespData", respText))
                .append("</RespGrp>");
        if (card != null) {
            gmf.append("<CardGrp>").append(element("CardType", brand)).append(element("CardExpiryDate", card.expiry)).append("</CardGrp>");
            if (brand.equals("Visa"))
                gmf.append("<VisaGrp>").append(element("ACI", "Y")).append(element("TransID", String.format(Locale.ROOT, "%015d", Math.abs(random.nextLong()) % 1000000000000000L)))
                        .append(element("CardLevelResult", "A")).append("</VisaGrp>");
            else if (brand.equals("MasterCard"))
                gmf.append("<MCGrp>").append(element("BanknetData", String.format(Locale.ROOT, "MCC%06d", random.nextInt(1000000)))).append("</MCGrp>");
        }
        gmf.append("<TAGrp>").append(element("Tkn", token)).append(element("SctyKeyUpdInd", keyUpdate ? "Y" : "N"))
                .append("</TAGrp></").append(kind).append("></GMF>");
        return gmf.toString();
    }

    /** The card a request names: its token, its encrypted swipe or track 2, or its number. */
    private String cardNumber(PaymentProcessors.Data data, Element request) throws Exception {
        Element ta = child(request, "TAGrp", false);
        String token = optionalText(ta, "Tkn");
        if (!token.isEmpty())
            return tokens.get(token);
        String block = optionalText(ta, "EncrptBlock");
        if (block.startsWith(";") && block.indexOf('=') > 1)
            return block.substring(1, block.indexOf('='));
        for (PaymentProcessors.EncryptedSwipe swipe : data.encryptedSwipes)
            if (!block.isEmpty() && swipe.block.equals(block))
                return swipe.card;
        return optionalText(child(request, "CardGrp", false), "AcctNum");
    }

    /** FirstData's names of the card brands of payments.json. */
    private static String cardType(String brand) {
        switch (brand.toUpperCase(Locale.ROOT)) {
            case "VISA": return "Visa";
            case "MASTERCARD": return "MasterCard";
            case "AMEX": return "Amex";
            case "DISCOVER": return "Discover";
            case "JCB": return "JCB";
            case "DINERS": return "Diners";
            default: return brand;
        }
    }

    private static boolean expired(String mmyy) {
        if (mmyy == null || mmyy.length() != 4)
            return true;
        int expiry = Integer.parseInt(mmyy.substring(2)) * 100 + Integer.parseInt(mmyy.substring(0, 2));
        return expiry < Integer.parseInt(new java.text.SimpleDateFormat("yyMM").format(new java.util.Date()));
    }

    private static Element child(Element parent, String name, boolean required) throws Exception {
        if (parent != null)
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
                if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
                    return (Element) child;
        if (required)
            throw new Exception("No " + name);
        return null;
    }

    private static String optionalText(Element parent, String name) throws Exception {
        Element child = child(parent, name, false);
        return child == null ? "" : child.getTextContent();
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
        return child(parent, name, true);
    }

    private static String text(Element parent, String name) throws Exception {
        return child(parent, name).getTextContent();
    }
}
