/*
 * Part of the stand-in POS server (see StubServer): stand-ins for the card payment processors the
 * payment gateways talk to, over the REST listener (HTTPS), at the paths the app's settings give:
 *  - /ws/ws.asmx: the Mercury web service (SOAP CreditTransaction with a TStream XML message);
 *  - /elementexpress/: Element Express (CreditCardSale and CreditCardReversal XML messages);
 *  - /cardconnect/rest/: CardConnect's REST gateway (auth, void, capture, inquire);
 *  - /cardsecure/api/v1/ccn/tokenize: CardConnect's tokenizer;
 *  - /bolt/api/v2/: CardConnect's terminal service driving an Ingenico terminal (connect,
 *    readCard, tip, disconnect). The card the terminal reads is the next line of the file named
 *    by the terminal's serial number (hsn) in the folder of system property stub.devices:
 *    "<card number>|<expiry MMYY>|<name>[|<tip>]";
 *  - /adyen/: Adyen's terminal API (a SaleToPOIRequest with a PaymentRequest or a
 *    ReversalRequest for the terminal of its POIID, which reads the card from its file in
 *    stub.devices as the Ingenico terminal does), the authorisation adjustment (a body with
 *    originalReference) and the payment cancels (.../payments/<pspReference>/cancels).
 * Each answers from the card it is given and the amount asked, kept in payments.json: an unknown
 * card, an expired card or an amount above what is left of the card's limit is declined, and an
 * approval uses up that much of the limit until it is voided. Encrypted swipes are known by their
 * encrypted block (the processors hold the readers' keys).
 */
package com.talrero.stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Answers each processor's calls from one shared Data kept in State.payments. handle picks the
 * processor by path. declineReason, authorize and release keep each card's used amount, and the
 * authorizations map ties later voids, captures, inquiries, reversals and cancels back to the sale
 * that made them. Mercury, Element, CardConnect and the tokenizer run wholly under the lock on
 * state, while the terminal paths take it only around their own steps, so a wait of up to 30 s in
 * nextCard holds no lock. Unlike the real processors, approvals are decided only from the cards in
 * payments.json and are kept in memory only.
 */
public class PaymentProcessors {

    /** payments.json */
    public static class Data {
        public List<Card> cards = new ArrayList<>();
        public List<EncryptedSwipe> encryptedSwipes = new ArrayList<>();
        public Mercury mercury;
        public ElementMerchant element;
        public CardConnect cardConnect;
        public List<Terminal> terminals = new ArrayList<>();
        /** The customers' Alipay and WeChat Pay wallets, by the payment code their apps show. */
        public List<Wallet> wallets = new ArrayList<>();
        public Adyen adyen;
        /** Authorizations by reference, as the processors made them. Not in the data file. */
        public transient Map<String, Authorization> authorizations = new LinkedHashMap<>();
        /** CardConnect tokens: token -> card number. Not in the data file. */
        public transient Map<String, String> tokens = new LinkedHashMap<>();
        /** How many cards each terminal's file has given. Not in the data file. */
        public transient Map<String, Integer> cardsRead = new LinkedHashMap<>();
        /** The card requests the POS machines recorded (UpdateCCRequestPGW). Not in the data file. */
        public transient List<CardPaymentCalls.Request> requests = new ArrayList<>();
        /** The card transactions the POS machines recorded (UpdateCCTransactionsPGW). Not in the data file. */
        public transient List<Map<String, String>> transactions = new ArrayList<>();
    }

    public static class Card {
        public String number;
        /** MMYY */
        public String expiry;
        public String name;
        public String brand;
        public double limit;
        /** What approvals not voided have used of the limit. */
        public transient double used;
    }

    public static class Wallet {
        /** ALIPAY or WECHAT */
        public String gateway;
        public String code;
        public double balance;
    }

    /**
     * Charges a wallet payment (a payment mode whose gateway is ALIPAY or WECHAT) as the POS server
     * does when the transaction is saved: the scanned payment code must be a wallet of that
     * gateway with amount left, else the payment is declined. Other modes are left alone.
     */
    static void chargeWallet(State state, int paymentModeId, String code, double amount) throws SoapService.Fault {
        String gateway = null;
        for (PosDataCalls.PaymentMode mode : state.posData.paymentModes)
            if (mode.id == paymentModeId)
                gateway = mode.gateway;
        if (!"ALIPAY".equals(gateway) && !"WECHAT".equals(gateway))
            return;
        for (Wallet wallet : state.payments.wallets)
            if (wallet.gateway.equals(gateway) && wallet.code.equals(code.trim())) {
                if (amount <= 0 || amount > wallet.balance + 0.005)
                    throw new SoapService.Fault("Payment declined: Insufficient balance");
                wallet.balance -= amount;
                return;
            }
        throw new SoapService.Fault("Payment declined: Invalid payment code");
    }

    public static class EncryptedSwipe {
        public String block;
        public String ksn;
        public String card;
    }

    public static class Mercury {
        public String merchantId;
        public String password;
    }

    public static class ElementMerchant {
        public String accountId;
        public String accountToken;
        public String acceptorId;
    }

    public static class CardConnect {
        public String merchantId;
        public String userName;
        public String password;
    }

    public static class Terminal {
        public String hsn;
        public String authorization;
        /** The open session's key, null when none. */
        public transient String sessionKey;
        /** The tip the last card read came with. */
        public transient String tip = "0";
    }

    public static class Adyen {
        public String apiKey;
        public String merchantAccount;
        public String poiId;
    }

    public static class Authorization {
        public String reference;
        public String processor;
        public String card;
        public double amount;
        public String invoice;
        public String authCode;
        public boolean captured;
        public boolean voided;
    }

    /** An HTTP reply: status, content type, body and extra headers. */
    public static class Reply {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public String body = "";
        public Map<String, String> headers = new LinkedHashMap<>();

        static Reply of(int status, String contentType, String body) {
            Reply reply = new Reply();
            reply.status = status;
            reply.contentType = contentType;
            reply.body = body;
            return reply;
        }
    }

    private final State state;
    private final SecureRandom random = new SecureRandom();

    public PaymentProcessors(State state) {
        this.state = state;
        state.payments = AreaCalls.load("payments.json", Data.class);
    }

    /**
     * Answers one request. path is the whole request path; headers are keyed by lower-case name.
     */
    public Reply handle(String method, String path, Map<String, String> headers, String body) {
        try {
            synchronized (state) {
                Data data = state.payments;
                if (path.equals("/ws/ws.asmx") && method.equals("POST"))
                    return mercury(data, body);
                if (path.startsWith("/elementexpress/") && method.equals("POST"))
                    return element(data, body);
                if (path.startsWith("/cardconnect/rest/"))
                    return cardConnect(data, method, path.substring("/cardconnect/rest/".length()), headers, body);
                if (path.equals("/cardsecure/api/v1/ccn/tokenize") && method.equals("POST"))
                    return tokenize(data, json(body));
            }
            // a terminal waits for its card outside the lock
            if (path.startsWith("/bolt/api/v2/") && method.equals("POST"))
                return terminal(state.payments, path.substring("/bolt/api/v2/".length()), headers, json(body));
            if (path.startsWith("/adyen/") && method.equals("POST"))
                return adyen(state.payments, path, headers, json(body));
            return Reply.of(404, "text/plain", "Not found: " + path);
        } catch (Exception e) {
            return Reply.of(400, "application/json; charset=utf-8", error(String.valueOf(e.getMessage())));
        }
    }

    /*
     * The cards and their limits
     */

    private static Card card(Data data, String number) {
        for (Card card : data.cards)
            if (card.number.equals(number))
                return card;
        return null;
    }

    /** null when the card may be charged amount, else why not. */
    private static String declineReason(Card card, double amount) {
        if (card == null)
            return "Invalid card";
        if (amount <= 0)
            return "Invalid amount";
        if (expired(card.expiry))
            return "Expired card";
        if (amount > available(card) + 0.005)
            return "Insufficient funds";
        return null;
    }

    private static double available(Card card) {
        return Math.round((card.limit - card.used) * 100) / 100.0;
    }

    private static boolean expired(String mmyy) {
        if (mmyy == null || mmyy.length() != 4)
            return true;
        int expiry = Integer.parseInt(mmyy.substring(2)) * 100 + Integer.parseInt(mmyy.substring(0, 2));
        int now = Integer.parseInt(new SimpleDateFormat("yyMM").format(new Date()));
        return expiry < now;
    }

    private Authorization authorize(Data data, String processor, Card card, double amount, String invoice) {
        Authorization authorization = new Authorization();
        authorization.reference = String.valueOf(100000000000L + random.nextInt(900000000)) ;
        authorization.processor = processor;
        authorization.card = card.number;
        authorization.amount = amount;
        authorization.invoice = invoice;
        authorization.authCode = String.format("%06d", random.nextInt(1000000));
        card.used += amount;
        data.authorizations.put(authorization.reference, authorization);
        return authorization;
    }

    private static void release(Data data, Authorization authorization) {
        Card card = card(data, authorization.card);
        if (card != null && !authorization.voided)
            card.used -= authorization.amount;
        authorization.voided = true;
    }

    private static String masked(String number) {
        return "XXXXXXXXXXXX" + number.substring(Math.max(0, number.length() - 4));
    }

    /** The card number an encrypted block, a raw encrypting reader's output or a track 2 tells of. */
    private static String cardOfSwipe(Data data, String cardData) {
        if (cardData == null)
            return null;
        if (cardData.startsWith(";") && cardData.indexOf('=') > 1)
            return cardData.substring(1, cardData.indexOf('='));
        String[] fields = cardData.split("\\|");
        String block = fields.length == 3 ? fields[1] : cardData;
        for (EncryptedSwipe swipe : data.encryptedSwipes)
            if (swipe.block.equals(block))
                return swipe.card;
        return null;
    }

    private static String amount(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /*
     * Mercury
     */

    private Reply mercury(Data data, String envelope) throws Exception {
        Element call = firstElement(child(parse(envelope), "Body"));
        if (call == null || !"CreditTransaction".equals(call.getLocalName()))
            return soapFault("Server did not recognize the request");
        Element stream = parse(text(call, "tran"));
        Element transaction = child(stream, "Transaction");
        String status;
        String text;
        StringBuilder tranResponse = new StringBuilder();
        if (transaction == null) {
            status = "Error";
            text = "No Transaction in the request";
        } else if (!data.mercury.merchantId.equals(text(transaction, "MerchantID")) || !data.mercury.password.equals(text(call, "pw"))) {
            status = "Error";
            text = "Invalid merchant or password";
        } else if (!"Sale".equals(text(transaction, "TranCode"))) {
            status = "Error";
            text = "Unsupported TranCode " + text(transaction, "TranCode");
        } else {
            Element account = child(transaction, "Account");
            String number = account == null ? null : cardOfSwipe(data, text(account, "EncryptedBlock"));
            EncryptedSwipe swipe = swipeOf(data, account == null ? null : text(account, "EncryptedBlock"));
            if (swipe != null && !swipe.ksn.equals(text(account, "EncryptedKey")))
                number = null;
            double amount = Double.parseDouble(text(child(transaction, "Amount"), "Purchase"));
            Card card = card(data, number);
            String reason = declineReason(card, amount);
            if (reason != null) {
                status = "Declined";
                text = reason;
            } else {
                Authorization authorization = authorize(data, "Mercury", card, amount, text(transaction, "InvoiceNo"));
                status = "Approved";
                text = "AP";
                tranResponse.append("<TranResponse>").append(AreaCalls.el("MerchantID", data.mercury.merchantId))
                        .append(AreaCalls.el("AcctNo", masked(card.number))).append(AreaCalls.el("CardType", card.brand))
                        .append(AreaCalls.el("TranCode", "Sale")).append(AreaCalls.el("AuthCode", authorization.authCode))
                        .append(AreaCalls.el("InvoiceNo", text(transaction, "InvoiceNo"))).append(AreaCalls.el("RefNo", authorization.reference))
                        .append("<Amount>").append(AreaCalls.el("Purchase", amount(amount))).append(AreaCalls.el("Authorize", amount(amount)))
                        .append("</Amount>").append(AreaCalls.el("ExpDate", card.expiry)).append(AreaCalls.el("CaptureStatus", "Captured"))
                        .append(AreaCalls.el("AcqRefData", "aEb" + authorization.reference + "c" + authorization.authCode))
                        .append(AreaCalls.el("ProcessData", "|00|" + authorization.reference))
                        .append(AreaCalls.el("TransPostTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date())))
                        .append(AreaCalls.el("RecordNo", authorization.reference)).append("</TranResponse>");
            }
        }
        String rstream = "<RStream><CmdResponse>" + AreaCalls.el("ResponseOrigin", "Processor") + AreaCalls.el("CmdStatus", status)
                + AreaCalls.el("DSIXReturnCode", "Error".equals(status) ? "100201" : "000000") + AreaCalls.el("TextResponse", text) + "</CmdResponse>" + tranResponse + "</RStream>";
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<CreditTransactionResponse xmlns=\"http://www.mercurypay.com/\">" + AreaCalls.el("CreditTransactionResult", rstream)
                + "</CreditTransactionResponse></soap:Body></soap:Envelope>";
        return Reply.of(200, "text/xml; charset=utf-8", reply);
    }

    private static EncryptedSwipe swipeOf(Data data, String block) {
        for (EncryptedSwipe swipe : data.encryptedSwipes)
            if (swipe.block.equals(block))
                return swipe;
        return null;
    }

    private static Reply soapFault(String message) {
        return Reply.of(500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                + SoapService.escape(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
    }

    /*
     * Element Express
     */

    private Reply element(Data data, String xml) throws Exception {
        Element request = parse(xml);
        String method = request.getLocalName();
        Element credentials = child(request, "Credentials");
        Element transaction = child(request, "Transaction");
        int code;
        String message;
        StringBuilder details = new StringBuilder();
        if (credentials == null || !data.element.accountId.equals(text(credentials, "AccountID"))
                || !data.element.accountToken.equals(text(credentials, "AccountToken"))
                || !data.element.acceptorId.equals(text(credentials, "AcceptorID"))) {
            code = 103;
            message = "Invalid credentials";
        } else if (transaction == null) {
            code = 101;
            message = "No Transaction";
        } else if (method.equals("CreditCardSale")) {
            Element cardElement = child(request, "Card");
            Card card = card(data, cardOfSwipe(data, cardElement == null ? null : text(cardElement, "MagneprintData")));
            double amount = Double.parseDouble(text(transaction, "TransactionAmount"));
            String reason = declineReason(card, amount);
            double approved = amount;
            if ("Insufficient funds".equals(reason) && "1".equals(text(transaction, "PartialApprovedFlag")) && available(card) > 0) {
                approved = available(card);
                reason = null;
            }
            if (reason != null) {
                code = 20;
                message = "Declined: " + reason;
            } else {
                Authorization authorization = authorize(data, "Element", card, approved, text(transaction, "ReferenceNumber"));
                // a partial approval is approved, for less than asked (ApprovedAmount)
                code = 0;
                message = approved < amount ? "Partial Approved" : "Approved";
                details.append("<Transaction>").append(AreaCalls.el("TransactionID", authorization.reference))
                        .append(AreaCalls.el("ApprovalNumber", authorization.authCode))
                        .append(AreaCalls.el("ReferenceNumber", text(transaction, "ReferenceNumber")))
                        .append(AreaCalls.el("ApprovedAmount", amount(approved))).append("</Transaction>")
                        .append("<Card>").append(AreaCalls.el("CardLogo", card.brand)).append("</Card>");
            }
        } else if (method.equals("CreditCardReversal")) {
            Authorization reversed = null;
            for (Authorization authorization : data.authorizations.values())
                if (authorization.processor.equals("Element") && !authorization.voided
                        && authorization.invoice.equals(text(transaction, "ReferenceNumber")))
                    reversed = authorization;
            if (reversed == null) {
                code = 101;
                message = "No sale with reference " + text(transaction, "ReferenceNumber");
            } else {
                release(data, reversed);
                code = 0;
                message = "Success";
                details.append("<Transaction>").append(AreaCalls.el("TransactionID", reversed.reference))
                        .append(AreaCalls.el("ReferenceNumber", reversed.invoice)).append("</Transaction>");
            }
        } else {
            // Of the Express requests only CreditCardSale and CreditCardReversal are answered.
            // Others that Element Express does take, such as CreditCardReturn, get code 103 here.
            code = 103;
            message = "Unsupported request " + method;
        }
        Date now = new Date();
        String reply = "<" + method + "Response xmlns=\"https://transaction.elementexpress.com\"><Response>"
                + AreaCalls.el("ExpressResponseCode", code) + AreaCalls.el("ExpressResponseMessage", message)
                + AreaCalls.el("ExpressTransactionDate", new SimpleDateFormat("yyyyMMdd").format(now))
                + AreaCalls.el("ExpressTransactionTime", new SimpleDateFormat("HHmmss").format(now))
                + details + "</Response></" + method + "Response>";
        return Reply.of(200, "text/xml; charset=utf-8", reply);
    }

    /*
     * CardConnect
     */

    private Reply cardConnect(Data data, String method, String call, Map<String, String> headers, String body) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (data.cardConnect.userName + ":" + data.cardConnect.password).getBytes(StandardCharsets.UTF_8));
        String authorization = headers.get("authorization");
        if (authorization == null || !expected.equals(authorization.trim()))
            return Reply.of(401, "text/plain", "Unauthorized");
        if (method.equals("GET") && call.startsWith("inquire/")) {
            String[] parts = call.split("/");
            if (parts.length != 3 || !parts[2].equals(data.cardConnect.merchantId))
                return Reply.of(400, "text/plain", "Invalid merchant");
            Authorization found = data.authorizations.get(parts[1]);
            JsonObject reply = new JsonObject();
            reply.addProperty("merchid", parts[2]);
            reply.addProperty("retref", parts[1]);
            if (found == null || !found.processor.equals("CardConnect")) {
                reply.addProperty("respstat", "C");
                reply.addProperty("resptext", "Txn not found");
            } else {
                reply.addProperty("respstat", "A");
                reply.addProperty("resptext", "Approval");
                reply.addProperty("amount", amount(found.amount));
                reply.addProperty("setlstat", found.voided ? "Voided" : found.captured ? "Queued for Capture" : "Authorized");
            }
            return Reply.of(200, "application/json", reply.toString());
        }
        if (!method.equals("PUT") && !method.equals("POST"))
            return Reply.of(405, "text/plain", "Method not allowed");
        JsonObject request = json(body);
        if (!data.cardConnect.merchantId.equals(string(request, "merchid")))
            return Reply.of(400, "text/plain", "Invalid merchant");
        JsonObject reply = new JsonObject();
        reply.addProperty("merchid", data.cardConnect.merchantId);
        switch (call) {
            case "auth": {
                String account = string(request, "account");
                String number = data.tokens.containsKey(account) ? data.tokens.get(account) : account;
                Card card = card(data, number);
                double amount = Double.parseDouble(string(request, "amount"));
                String reason = declineReason(card, amount);
                if (reason == null && card != null && !card.expiry.equals(string(request, "expiry")))
                    reason = "Wrong expiration";
                reply.addProperty("amount", amount(amount));
                if (reason != null) {
                    reply.addProperty("respstat", "C");
                    reply.addProperty("resptext", reason);
                    reply.addProperty("respcode", "05");
                    reply.addProperty("retref", "");
                    return Reply.of(200, "application/json", reply.toString());
                }
                Authorization approved = authorize(data, "CardConnect", card, amount, string(request, "orderid"));
                approved.captured = "Y".equalsIgnoreCase(string(request, "capture"));
                reply.addProperty("respstat", "A");
                reply.addProperty("resptext", "Approval");
                reply.addProperty("respcode", "00");
                reply.addProperty("retref", approved.reference);
                reply.addProperty("authcode", approved.authCode);
                reply.addProperty("token", token(data, card.number));
                if ("Y".equalsIgnoreCase(string(request, "bin"))) {
                    JsonObject bin = new JsonObject();
                    bin.addProperty("product", card.brand);
                    reply.add("binInfo", bin);
                }
                return Reply.of(200, "application/json", reply.toString());
            }
            case "void": {
                Authorization found = data.authorizations.get(string(request, "retref"));
                reply.addProperty("retref", string(request, "retref"));
                if (found == null || !found.processor.equals("CardConnect") || found.voided) {
                    reply.addProperty("respstat", "C");
                    reply.addProperty("resptext", "Txn not found");
                    reply.addProperty("amount", "0.00");
                } else {
                    release(data, found);
                    reply.addProperty("respstat", "A");
                    reply.addProperty("resptext", "Approval");
                    reply.addProperty("authcode", "REVERS");
                    reply.addProperty("amount", "0.00");
                    reply.addProperty("token", token(data, found.card));
                }
                return Reply.of(200, "application/json", reply.toString());
            }
            case "capture": {
                Authorization found = data.authorizations.get(string(request, "retref"));
                reply.addProperty("retref", string(request, "retref"));
                double amount = request.has("amount") ? Double.parseDouble(string(request, "amount")) : found == null ? 0 : found.amount;
                Card card = found == null ? null : card(data, found.card);
                if (found == null || !found.processor.equals("CardConnect") || found.voided) {
                    reply.addProperty("respstat", "C");
                    reply.addProperty("resptext", "Txn not found");
                } else if (amount > found.amount && declineReason(card, amount - found.amount) != null) {
                    reply.addProperty("respstat", "C");
                    reply.addProperty("resptext", declineReason(card, amount - found.amount));
                } else {
                    card.used += amount - found.amount;
                    found.amount = amount;
                    found.captured = true;
                    reply.addProperty("respstat", "A");
                    reply.addProperty("resptext", "Approval");
                    reply.addProperty("amount", amount(amount));
                    reply.addProperty("setlstat", "Queued for Capture");
                }
                return Reply.of(200, "application/json", reply.toString());
            }
            // Only auth, void, capture and inquire are answered. CardConnect's other REST calls,
            // such as refund, get a 404 here.
            default:
                return Reply.of(404, "text/plain", "Not found: " + call);
        }
    }

    /** The card's token: 9, then random digits, ending with the card's last four. */
    private String token(Data data, String number) {
        for (Map.Entry<String, String> token : data.tokens.entrySet())
            if (token.getValue().equals(number))
                return token.getKey();
        StringBuilder token = new StringBuilder("9");
        while (token.length() < number.length() - 4)
            token.append(random.nextInt(10));
        token.append(number.substring(number.length() - 4));
        data.tokens.put(token.toString(), number);
        return token.toString();
    }

    private Reply tokenize(Data data, JsonObject request) {
        String account = string(request, "account");
        JsonObject reply = new JsonObject();
        if (account == null || !account.matches("[0-9]{13,19}") || !luhn(account)) {
            reply.addProperty("errorcode", 1);
            reply.addProperty("message", "Invalid account number");
        } else {
            reply.addProperty("errorcode", 0);
            reply.addProperty("token", token(data, account));
            reply.addProperty("message", "");
        }
        return Reply.of(200, "application/json", reply.toString());
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1)
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /*
     * The Ingenico terminal (CardConnect's terminal service)
     */

    private Reply terminal(Data data, String call, Map<String, String> headers, JsonObject request) throws Exception {
        Terminal terminal;
        synchronized (state) {
            terminal = null;
            for (Terminal candidate : data.terminals)
                if (candidate.hsn.equals(string(request, "hsn")))
                    terminal = candidate;
            if (terminal == null)
                return Reply.of(400, "application/json", error("Unknown terminal " + string(request, "hsn")));
            if (!terminal.authorization.equals(headers.get("authorization")))
                return Reply.of(401, "application/json", error("Unauthorized"));
            if (!data.cardConnect.merchantId.equals(string(request, "merchantId")))
                return Reply.of(400, "application/json", error("Invalid merchant"));
            if (call.equals("connect")) {
                // The expiry sent with the key is never checked afterwards. The key stays valid
                // until disconnect or the next connect replaces it, whereas a real terminal
                // session lapses.
                terminal.sessionKey = Long.toHexString(random.nextLong());
                Reply reply = Reply.of(200, "application/json", "{}");
                reply.headers.put("X-CardConnect-SessionKey", terminal.sessionKey + ";expires=" + (System.currentTimeMillis() + 600000));
                return reply;
            }
            String session = headers.get("x-cardconnect-sessionkey");
            if (terminal.sessionKey == null || !terminal.sessionKey.equals(session))
                return Reply.of(400, "application/json", error("Not connected"));
            if (call.equals("disconnect")) {
                terminal.sessionKey = null;
                return Reply.of(200, "application/json", "{}");
            }
            if (call.equals("tip")) {
                JsonObject reply = new JsonObject();
                // The real tip call prompts the customer on the terminal. Here no one is asked:
                // the tip is the fourth field of the last card line read, sent in cents, so a line
                // ending "|2.50" gives "250", and a line without one gives "0".
                reply.addProperty("tip", String.valueOf(Math.round(Double.parseDouble(terminal.tip) * 100)));
                return Reply.of(200, "application/json", reply.toString());
            }
            if (!call.equals("readCard"))
                return Reply.of(404, "application/json", error("Not found: " + call));
        }
        // Instead of the card a customer presents, readCard takes the next unread line of the
        // terminal's file, waiting for it in nextCard without holding the lock.
        String[] card = nextCard(terminal.hsn);
        if (card == null)
            return Reply.of(400, "application/json", error("Timed out waiting for a card"));
        synchronized (state) {
            terminal.tip = card.length > 3 ? card[3] : "0";
            if (!card[0].matches("[0-9]{13,19}") || !luhn(card[0]))
                return Reply.of(400, "application/json", error("Card read error"));
            JsonObject reply = new JsonObject();
            reply.addProperty("token", token(data, card[0]));
            reply.addProperty("expiry", card[1]);
            reply.addProperty("name", card[2]);
            return Reply.of(200, "application/json", reply.toString());
        }
    }

    /** The next card presented at the terminal, waiting up to 30 s for one; null if none came. */
    private String[] nextCard(String terminal) throws Exception {
        File file = new File(System.getProperty("stub.devices", "."), terminal);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (file.isFile()) {
                List<String> lines = new ArrayList<>();
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                    if (!line.trim().isEmpty())
                        lines.add(line.trim());
                synchronized (state) {
                    int read = state.payments.cardsRead.getOrDefault(terminal, 0);
                    if (lines.size() > read) {
                        state.payments.cardsRead.put(terminal, read + 1);
                        return lines.get(read).split("\\|");
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /*
     * Adyen
     */

    private Reply adyen(Data data, String path, Map<String, String> headers, JsonObject request) throws Exception {
        if (!data.adyen.apiKey.equals(headers.get("x-api-key")))
            return Reply.of(401, "application/json", error("Invalid API key"));
        if (path.endsWith("/cancels")) {
            String[] parts = path.split("/");
            String psp = parts[parts.length - 2];
            synchronized (state) {
                Authorization found = data.authorizations.get(psp);
                if (!data.adyen.merchantAccount.equals(string(request, "merchantAccount")) || found == null
                        || !found.processor.equals("Adyen") || found.voided)
                    return Reply.of(422, "application/json", error("Original pspReference " + psp + " not found"));
                // The cancel takes effect at once and frees the card's limit. Adyen instead
                // answers "received" and reports the outcome later by webhook, which this stub
                // never sends.
                release(data, found);
                JsonObject reply = new JsonObject();
                reply.addProperty("merchantAccount", data.adyen.merchantAccount);
                reply.addProperty("paymentPspReference", psp);
                reply.addProperty("pspReference", pspReference());
                reply.addProperty("reference", string(request, "reference"));
                reply.addProperty("status", "received");
                return Reply.of(201, "application/json", reply.toString());
            }
        }
        if (request.has("originalReference"))
            return adjustAuthorisation(data, request);
        if (!request.has("SaleToPOIRequest"))
            return Reply.of(400, "application/json", error("Unknown request"));
        JsonObject saleToPOI = request.getAsJsonObject("SaleToPOIRequest");
        JsonObject header = saleToPOI.getAsJsonObject("MessageHeader");
        if (!data.adyen.poiId.equals(string(header, "POIID")))
            return Reply.of(400, "application/json", error("Unknown terminal " + string(header, "POIID")));
        if (saleToPOI.has("ReversalRequest"))
            return adyenReversal(data, header, saleToPOI.getAsJsonObject("ReversalRequest"));
        // A SaleToPOIRequest without a ReversalRequest is taken as a payment. Other terminal
        // requests that Adyen's terminal API answers, such as a transaction status or an abort,
        // carry no PaymentRequest here, so the null object throws and handle answers 400.
        JsonObject payment = saleToPOI.getAsJsonObject("PaymentRequest");
        JsonObject saleData = payment.getAsJsonObject("SaleData");
        JsonObject amounts = payment.getAsJsonObject("PaymentTransaction").getAsJsonObject("AmountsReq");
        double amount = amounts.get("RequestedAmount").getAsDouble();
        String[] presented = nextCard(data.adyen.poiId);
        synchronized (state) {
            JsonObject paymentResponse = new JsonObject();
            paymentResponse.add("SaleData", saleData);
            JsonObject additional = new JsonObject();
            String result;
            if (presented == null) {
                result = "Failure";
                additional.addProperty("message", "No card presented");
                additional.addProperty("refusalReason", "Timeout");
            } else {
                Card card = card(data, presented[0]);
                double tip = presented.length > 3 ? Double.parseDouble(presented[3]) : 0;
                String reason = declineReason(card, amount + tip);
                if (reason == null && !card.expiry.equals(presented[1]))
                    reason = "Wrong expiry date";
                if (reason != null) {
                    result = "Failure";
                    additional.addProperty("message", reason);
                    additional.addProperty("refusalReason", reason);
                } else {
                    Authorization authorization = authorize(data, "Adyen", card, amount + tip,
                            string(saleData.getAsJsonObject("SaleTransactionID"), "TransactionID"));
                    // Adyen's references are its pspReferences
                    data.authorizations.remove(authorization.reference);
                    authorization.reference = pspReference();
                    data.authorizations.put(authorization.reference, authorization);
                    result = "Success";
                    additional.addProperty("AID", card.number.startsWith("4") ? "A0000000031010" : "A0000000041010");
                    additional.addProperty("fundingSource", "CREDIT");
                    additional.addProperty("acquirerResponseCode", "APPROVED");
                    additional.addProperty("paymentMethod", card.brand.toLowerCase(Locale.ROOT));
                    additional.addProperty("posEntryMode", "CLESS_CHIP");
                    additional.addProperty("adjustAuthorisationData", adjustData(authorization));
                    JsonObject amountsResp = new JsonObject();
                    amountsResp.addProperty("AuthorizedAmount", amount + tip);
                    amountsResp.addProperty("Currency", string(amounts, "Currency"));
                    if (tip > 0)
                        amountsResp.addProperty("TipAmount", tip);
                    JsonObject sensitive = new JsonObject();
                    sensitive.addProperty("ExpiryDate", card.expiry);
                    JsonObject cardData = new JsonObject();
                    cardData.addProperty("MaskedPan", card.number.substring(0, 6) + "******" + card.number.substring(card.number.length() - 4));
                    cardData.addProperty("PaymentBrand", card.brand.toLowerCase(Locale.ROOT));
                    com.google.gson.JsonArray entryModes = new com.google.gson.JsonArray();
                    entryModes.add("Contactless");
                    cardData.add("EntryMode", entryModes);
                    cardData.add("SensitiveCardData", sensitive);
                    JsonObject instrument = new JsonObject();
                    instrument.add("CardData", cardData);
                    JsonObject acquirer = new JsonObject();
                    acquirer.addProperty("ApprovalCode", authorization.authCode);
                    JsonObject paymentResult = new JsonObject();
                    paymentResult.add("AmountsResp", amountsResp);
                    paymentResult.add("PaymentInstrumentData", instrument);
                    paymentResult.add("PaymentAcquirerData", acquirer);
                    paymentResponse.add("PaymentResult", paymentResult);
                    paymentResponse.add("POIData", poiData(authorization.reference));
                }
            }
            if (!paymentResponse.has("POIData"))
                paymentResponse.add("POIData", poiData(pspReference()));
            paymentResponse.add("Response", adyenResult(result, additional));
            return Reply.of(200, "application/json", adyenReply(header, "PaymentResponse", paymentResponse).toString());
        }
    }

    private Reply adyenReversal(Data data, JsonObject header, JsonObject reversal) {
        synchronized (state) {
            String transaction = string(reversal.getAsJsonObject("OriginalPOITransaction").getAsJsonObject("POITransactionID"), "TransactionID");
            String psp = transaction == null ? "" : transaction.substring(transaction.lastIndexOf('.') + 1);
            Authorization found = data.authorizations.get(psp);
            JsonObject reversalResponse = new JsonObject();
            JsonObject additional = new JsonObject();
            String result;
            if (found == null || !found.processor.equals("Adyen") || found.voided) {
                result = "Failure";
                additional.addProperty("message", "Original transaction " + transaction + " not found");
                additional.addProperty("refusalReason", "Not found");
            } else {
                double reversed = found.amount;
                release(data, found);
                result = "Success";
                Card card = card(data, found.card);
                additional.addProperty("paymentMethod", card == null ? "" : card.brand.toLowerCase(Locale.ROOT));
                additional.addProperty("posEntryMode", "CLESS_CHIP");
                reversalResponse.addProperty("ReversedAmount", reversed);
            }
            reversalResponse.add("POIData", poiData(pspReference()));
            reversalResponse.add("Response", adyenResult(result, additional));
            return Reply.of(200, "application/json", adyenReply(header, "ReversalResponse", reversalResponse).toString());
        }
    }

    /** A new total for an authorization (modificationAmount in minor units). */
    private Reply adjustAuthorisation(Data data, JsonObject request) {
        synchronized (state) {
            Authorization found = data.authorizations.get(string(request, "originalReference"));
            // The value is divided by 100 whatever the currency. Adyen's minor units follow the
            // currency (a JPY amount has none), so a value of 1000 here always means 10.00.
            double total = request.getAsJsonObject("modificationAmount").get("value").getAsDouble() / 100;
            JsonObject additional = new JsonObject();
            JsonObject reply = new JsonObject();
            reply.addProperty("pspReference", pspReference());
            String reason = null;
            // Only the original reference and the merchant account select the authorization. The
            // adjustAuthorisationData blob that Adyen's synchronous adjustment expects back in the
            // request is not read.
            if (!data.adyen.merchantAccount.equals(string(request, "merchantAccount")) || found == null
                    || !found.processor.equals("Adyen") || found.voided)
                reason = "Original pspReference not found";
            else if (total > found.amount)
                reason = declineReason(card(data, found.card), total - found.amount);
            if (reason != null) {
                reply.addProperty("response", "Refused");
                additional.addProperty("refusalReasonRaw", reason);
            } else {
                Card card = card(data, found.card);
                card.used += total - found.amount;
                found.amount = total;
                reply.addProperty("response", "Authorised");
                additional.addProperty("authCode", found.authCode);
                additional.addProperty("merchantReference", string(request, "reference"));
                additional.addProperty("adjustAuthorisationData", adjustData(found));
            }
            reply.add("additionalData", additional);
            return Reply.of(200, "application/json", reply.toString());
        }
    }

    private String pspReference() {
        return String.valueOf(1000000000000000L + (random.nextLong() & Long.MAX_VALUE) % 9000000000000000L);
    }

    /** The blob an adjustment carries: the authorization's reference and amount. */
    private static String adjustData(Authorization authorization) {
        return Base64.getEncoder().encodeToString((authorization.reference + ":" + amount(authorization.amount)).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject poiData(String psp) {
        JsonObject id = new JsonObject();
        id.addProperty("TransactionID", Long.toString(Long.parseLong(psp.substring(0, 8)), 36).toUpperCase(Locale.ROOT) + "." + psp);
        id.addProperty("TimeStamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()));
        JsonObject poiData = new JsonObject();
        poiData.add("POITransactionID", id);
        return poiData;
    }

    private static JsonObject adyenResult(String result, JsonObject additionalData) {
        JsonObject additional = new JsonObject();
        additional.add("additionalData", additionalData);
        JsonObject response = new JsonObject();
        response.addProperty("Result", result);
        response.addProperty("AdditionalResponse", Base64.getEncoder().encodeToString(additional.toString().getBytes(StandardCharsets.UTF_8)));
        if (!result.equals("Success"))
            response.addProperty("ErrorCondition", "Refusal");
        return response;
    }

    private static JsonObject adyenReply(JsonObject requestHeader, String name, JsonObject body) {
        JsonObject header = requestHeader.deepCopy();
        header.addProperty("MessageType", "Response");
        JsonObject saleToPOI = new JsonObject();
        saleToPOI.add("MessageHeader", header);
        saleToPOI.add(name, body);
        JsonObject reply = new JsonObject();
        reply.add("SaleToPOIResponse", saleToPOI);
        return reply;
    }

    /*
     * Parsing
     */

    private static JsonObject json(String body) {
        return body == null || body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", 1);
        error.addProperty("errorMessage", message);
        return error.toString();
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static Element firstElement(Element parent) {
        if (parent == null)
            return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
                return (Element) node;
        return null;
    }

    private static Element child(Element parent, String name) {
        return parent == null ? null : AreaCalls.child(parent, name);
    }

    private static String text(Element parent, String name) {
        return parent == null ? "" : AreaCalls.text(parent, name);
    }
}
