/*
 * Part of the stand-in POS server (see StubServer): customer feedback surveys, the waivers
 * customers signed, and the core details of cards. SOAP methods: GetSurveyMappings,
 * GetNextSurveyQuestion, UpdateSurveyQuestion, GetCustomerCards and GetCardForPayment (the cards
 * are GameCalls'); REST (see rest()): the customer search with the customers' signed waivers, a
 * transaction's latest waiver-signed customers and the mapping of signed waivers to its lines.
 * Its data (surveys with their details in the order they are asked, questions, responses, the
 * objects' mappings to surveys and their answers, signed waivers and the lines they are mapped
 * to) is seeded from stubs/server/surveys.json, next to data.json, and kept in State.surveys; the
 * POS machines and customers are State's.
 *
 * A survey is asked on one criteria ("Visit Count" for customers, "Transaction" for
 * transactions). Its details carry a sequence: the details of one sequence are asked together,
 * the next sequence the next time the object comes by.
 */
package com.talrero.stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class SurveyCalls extends AreaCalls {

    /** The survey data. */
    public static class Data {
        public List<Survey> surveys = new ArrayList<>();
        public List<Question> questions = new ArrayList<>();
        public List<Response> responses = new ArrayList<>();
        public List<Mapping> mappings = new ArrayList<>();
        public List<Answer> answers = new ArrayList<>();
        /** Waivers the customers signed. */
        public List<SignedWaiver> signedWaivers = new ArrayList<>();
        /** Signed waivers mapped to transaction lines (POST .../WaiverSignatures). */
        public List<LineWaiver> lineWaivers = new ArrayList<>();
    }

    public static class SignedWaiver {
        public int id;
        public int customerId;
        /** A detail of one of posdata.json's waiver sets. */
        public int waiverSetDetailId;
        public String waiverCode;
        /** a WAIVER_SOURCE lookup value: TABLET, KIOSK */
        public String source;
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String signedDate;
        /** yyyy-MM-dd'T'HH:mm:ss, "" for no end */
        public String expiryDate = "";
        public boolean active;
    }

    public static class LineWaiver {
        public int trxId;
        public int lineId;
        public int productId;
        public int customerId;
        public int customerSignedWaiverId;
        public int waiverSetDetailId;
    }

    public static class Survey {
        public int id;
        public String name;
        /** "Visit Count" or "Transaction" */
        public String criteria;
        public boolean active;
        public List<Detail> details = new ArrayList<>();
    }

    public static class Detail {
        public int id;
        public int questionId;
        public int sequence;
        public boolean mandatory;
    }

    public static class Question {
        public int id;
        public String question;
        /** -1: the question takes no answer */
        public int responseId = -1;
    }

    public static class Response {
        public int id;
        /** "Text" or "MultiChoice" */
        public String type;
        public List<ResponseValue> values = new ArrayList<>();
    }

    public static class ResponseValue {
        public int id;
        public String value;
    }

    /** An object taking a survey. */
    public static class Mapping {
        public int id;
        public int surveyId;
        /** CUSTOMER or TRX_HEADER */
        public String objectName;
        public int objectId;
        public int dataSetId;
        /** -1: none answered yet */
        public int lastDetailId = -1;
        public String lastVisitDate = "";
        public String lastUpdatedBy = "";
    }

    public static class Answer {
        public int id;
        public int dataSetId;
        public int detailId;
        /** -1: a text answer */
        public int responseValueId = -1;
        public String responseText = "";
        public String responseDate;
        public String createdBy;
    }

    private final State state;
    private final Data data;

    public SurveyCalls(State state) {
        data = load("surveys.json", Data.class);
        this.state = state;
        state.surveys = data;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        switch (method) {
            case "GetSurveyMappings": {
                posMachine(p);
                String objectName = SoapService.param(p, "objectName");
                int objectId = Integer.parseInt(SoapService.param(p, "objectId"));
                String criteria = SoapService.param(p, "criteria");
                StringBuilder xml = new StringBuilder();
                for (Mapping mapping : data.mappings) {
                    Survey survey = survey(mapping.surveyId);
                    if (mapping.objectName.equalsIgnoreCase(objectName) && mapping.objectId == objectId && survey.active
                            && survey.criteria.equalsIgnoreCase(criteria))
                        xml.append(mappingXml(mapping));
                }
                return reply(method, xml);
            }
            case "GetNextSurveyQuestion": {
                posMachine(p);
                int mappingId = Integer.parseInt(SoapService.param(p, "custFbSurveyMappingId"));
                String objectName = SoapService.param(p, "objectName");
                int objectId = Integer.parseInt(SoapService.param(p, "objectId"));
                String criteria = SoapService.param(p, "criteria");
                StringBuilder xml = new StringBuilder();
                if (mappingId != -1) {
                    Mapping mapping = mapping(mappingId);
                    if (mapping == null)
                        throw new SoapService.Fault("Survey mapping " + mappingId + " not found");
                    Survey survey = survey(mapping.surveyId);
                    if (survey.active)
                        for (Detail detail : nextDetails(survey, mapping.lastDetailId))
                            xml.append(questionXml(survey, detail));
                } else {
                    for (Survey survey : data.surveys)
                        if (survey.active && survey.criteria.equalsIgnoreCase(criteria) && findMapping(survey.id, objectName, objectId) == null)
                            for (Detail detail : nextDetails(survey, -1))
                                xml.append(questionXml(survey, detail));
                }
                return reply(method, xml);
            }
            case "UpdateSurveyQuestion": {
                Element mappingElement = child(request, "customerFeedbackSurveyMappingDTO");
                Element answerElement = child(request, "customerFeedbackSurveyDataDTO");
                if (mappingElement == null)
                    throw new SoapService.Fault("Missing parameter customerFeedbackSurveyMappingDTO");
                Survey survey = survey(Integer.parseInt(text(mappingElement, "CustFbSurveyId")));
                if (survey == null)
                    throw new SoapService.Fault("Survey " + text(mappingElement, "CustFbSurveyId") + " not found");
                Detail detail = detail(survey, Integer.parseInt(text(mappingElement, "LastCustFbSurveyDetailId")));
                if (detail == null)
                    throw new SoapService.Fault("Survey detail " + text(mappingElement, "LastCustFbSurveyDetailId") + " is not in survey " + survey.id);
                String objectName = text(mappingElement, "ObjectName");
                int objectId = Integer.parseInt(text(mappingElement, "ObjectId"));
                int mappingId = Integer.parseInt(text(mappingElement, "CustFbSurveyMappingId"));
                // a new mapping: the first answer of the object to this survey makes it, the
                // others of the same round find it
                Mapping mapping = mappingId != -1 ? mapping(mappingId) : findMapping(survey.id, objectName, objectId);
                if (mappingId != -1 && mapping == null)
                    throw new SoapService.Fault("Survey mapping " + mappingId + " not found");
                if (mapping == null) {
                    mapping = new Mapping();
                    mapping.id = 1;
                    mapping.dataSetId = 1;
                    for (Mapping other : data.mappings) {
                        mapping.id = Math.max(mapping.id, other.id + 1);
                        mapping.dataSetId = Math.max(mapping.dataSetId, other.dataSetId + 1);
                    }
                    mapping.surveyId = survey.id;
                    mapping.objectName = objectName;
                    mapping.objectId = objectId;
                    data.mappings.add(mapping);
                }
                mapping.lastDetailId = detail.id;
                mapping.lastVisitDate = text(mappingElement, "LastVisitDate");
                mapping.lastUpdatedBy = text(mappingElement, "LastUpdatedBy");
                if (answerElement != null && !"true".equals(answerElement.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
                    Answer answer = new Answer();
                    answer.id = data.answers.size() + 1;
                    answer.dataSetId = mapping.dataSetId;
                    answer.detailId = detail.id;
                    answer.responseValueId = Integer.parseInt(text(answerElement, "CustFbResponseValueId"));
                    answer.responseText = text(answerElement, "CustFbResponseText");
                    answer.responseDate = text(answerElement, "CustFbResponseDate");
                    answer.createdBy = text(answerElement, "CreatedBy");
                    Response response = response(question(detail.questionId).responseId);
                    if (answer.responseValueId != -1 && (response == null || value(response, answer.responseValueId) == null))
                        throw new SoapService.Fault("Response value " + answer.responseValueId + " is not an answer to survey detail " + detail.id);
                    data.answers.add(answer);
                }
                return reply(method, el("CustFbSurveyMappingId", mapping.id) + el("CustFbSurveyDataSetId", mapping.dataSetId));
            }
            case "GetCustomerCards": {
                int customerId = Integer.parseInt(SoapService.param(p, "customerId"));
                StringBuilder xml = new StringBuilder();
                for (GameCalls.Card card : state.game.cards)
                    if (card.customerId == customerId && !card.refunded)
                        xml.append(cardXml(card.id, card));
                return reply(method, xml);
            }
            case "GetCardForPayment": {
                String cardNumber = SoapService.param(p, "cardNumber");
                double amount = Double.parseDouble(SoapService.param(p, "amount"));
                GameCalls.Card card = state.game.findCard(cardNumber);
                if (card != null && card.refunded)
                    throw new SoapService.Fault("Card " + cardNumber + " is refunded");
                if (card == null) {
                    // a card the site hasn't issued
                    card = new GameCalls.Card();
                    card.cardNumber = cardNumber;
                    card.status = "New Card";
                    return reply(method, cardXml(-1, card));
                }
                if (!card.techCard && card.credits + card.creditPlus < amount)
                    throw new SoapService.Fault("Card " + cardNumber + " has only " + money(card.credits + card.creditPlus) + " to pay " + money(amount));
                return reply(method, cardXml(card.id, card));
            }
            default:
                return null;
        }
    }

    private static String cardXml(int cardId, GameCalls.Card card) {
        return "<CardCoreDTO>" + el("CardId", cardId) + el("CardNumber", card.cardNumber) + el("CardStatus", card.status)
                + el("CustomerId", card.customerId) + el("TechCard", card.techCard ? "Y" : "N") + el("Credits", money(card.credits))
                + el("CreditPlus", money(card.creditPlus)) + "</CardCoreDTO>";
    }

    /*
     * REST
     */

    /**
     * Answers the REST API paths of this area ({HTTP status, JSON}), or null for other paths:
     * GET Customer/Customers (the customers matching the query, with the waivers they signed;
     * data "" when none match), GET Transaction/Transactions/{trxId}/LatestWaiverSignedCustomers
     * (the totalcount customers who signed a waiver last) and POST
     * Transaction/Transactions/{trxId}/WaiverSignatures (maps the customers' signed waivers to the
     * transaction's lines); the transactions are TransactionCalls'. Every call needs a web API
     * token the REST login issued.
     */
    public static Object[] rest(State state, String httpMethod, String path, Map<String, String> q, String authorization, String body) {
        Data data = state.surveys;
        path = path.replaceFirst("^/+", "");
        Matcher trxPath = Pattern.compile("Transaction/Transactions/([^/]+)/(LatestWaiverSignedCustomers|WaiverSignatures)").matcher(path);
        boolean customers = httpMethod.equals("GET") && path.equals("Customer/Customers");
        boolean latest = trxPath.matches() && httpMethod.equals("GET") && trxPath.group(2).equals("LatestWaiverSignedCustomers");
        boolean mapping = trxPath.matches() && httpMethod.equals("POST") && trxPath.group(2).equals("WaiverSignatures");
        if (data == null || state.game == null || !(customers || latest || mapping))
            return null;
        if (authorization == null || !state.tokens.containsKey(authorization))
            return json(401, "Unauthorized");
        if (customers) {
            List<Object> rows = new ArrayList<>();
            List<String> ids = q.containsKey("customerIdList") ? Arrays.asList(q.get("customerIdList").split(",")) : null;
            for (GameCalls.Customer customer : state.game.customers) {
                List<SignedWaiver> signed = signedWaivers(data, customer.id);
                if ((ids != null && !ids.contains(String.valueOf(customer.id)))
                        || !matches(q.get("firstName"), customer.firstName) || !matches(q.get("lastName"), customer.lastName)
                        || (q.containsKey("contactNumber") && !q.get("contactNumber").equals(customer.phone))
                        || (q.containsKey("emailId") && !q.get("emailId").equalsIgnoreCase(customer.email)))
                    continue;
                boolean waiverFound = !q.containsKey("waiverCode") && !q.containsKey("source");
                for (SignedWaiver waiver : signed)
                    if ((!q.containsKey("waiverCode") || q.get("waiverCode").equalsIgnoreCase(waiver.waiverCode))
                            && (!q.containsKey("source") || q.get("source").equalsIgnoreCase(waiver.source)))
                        waiverFound = true;
                if (waiverFound)
                    rows.add(customerJson(customer, signed));
            }
            return json(200, rows.isEmpty() ? "" : rows);
        }
        TransactionCalls.Trx trx = state.transactions == null ? null : state.transactions.find(trxPath.group(1));
        if (trx == null)
            return json(404, "Transaction " + trxPath.group(1) + " not found");
        int trxId = trx.id;
        if (latest) {
            int totalCount = q.containsKey("totalcount") ? Integer.parseInt(q.get("totalcount")) : 10;
            // the customers by the date of their last signature, latest first
            List<GameCalls.Customer> signers = new ArrayList<>();
            for (GameCalls.Customer customer : state.game.customers)
                if (!signedWaivers(data, customer.id).isEmpty())
                    signers.add(customer);
            signers.sort(Comparator.comparing((GameCalls.Customer c) -> lastSigned(data, c.id)).reversed());
            List<Object> rows = new ArrayList<>();
            for (GameCalls.Customer customer : signers.subList(0, Math.min(totalCount, signers.size())))
                rows.add(customerJson(customer, signedWaivers(data, customer.id)));
            return json(200, rows);
        }
        JsonArray signatures = JsonParser.parseString(body).getAsJsonArray();
        List<LineWaiver> mapped = new ArrayList<>();
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        for (JsonElement element : signatures) {
            JsonObject signature = element.getAsJsonObject();
            LineWaiver line = new LineWaiver();
            line.trxId = trxId;
            line.lineId = signature.get("LineId").getAsInt();
            line.productId = signature.get("ProductId").getAsInt();
            line.customerId = signature.get("CustomerId").getAsInt();
            line.customerSignedWaiverId = signature.get("CustomerSignedWaiverId").getAsInt();
            line.waiverSetDetailId = signature.get("WaiverSetDetailId").getAsInt();
            boolean lineFound = false;
            for (TransactionCalls.Line trxLine : trx.lines)
                if (trxLine.id == line.lineId && trxLine.productId == line.productId)
                    lineFound = true;
            if (!lineFound)
                return json(400, "Transaction " + trxId + " has no line " + line.lineId + " of product " + line.productId);
            SignedWaiver waiver = null;
            for (SignedWaiver signed : data.signedWaivers)
                if (signed.id == line.customerSignedWaiverId)
                    waiver = signed;
            if (waiver == null || waiver.customerId != line.customerId || waiver.waiverSetDetailId != line.waiverSetDetailId)
                return json(400, "Customer " + line.customerId + " has no signed waiver " + line.customerSignedWaiverId);
            if (!waiver.active || (!waiver.expiryDate.isEmpty() && waiver.expiryDate.compareTo(now) <= 0))
                return json(400, "The waiver " + waiver.waiverCode + " of customer " + line.customerId + " is not valid");
            mapped.add(line);
        }
        // the lines mapped now replace what they had
        for (LineWaiver line : mapped)
            data.lineWaivers.removeIf(old -> old.trxId == line.trxId && old.lineId == line.lineId);
        data.lineWaivers.addAll(mapped);
        List<Object> rows = new ArrayList<>();
        for (LineWaiver line : mapped)
            rows.add(map("LineId", line.lineId, "ProductId", line.productId, "CustomerId", line.customerId,
                    "CustomerSignedWaiverId", line.customerSignedWaiverId, "WaiverSetDetailId", line.waiverSetDetailId));
        return json(200, rows);
    }

    /** Whether value starts with the query text (no query: yes), ignoring case. */
    private static boolean matches(String query, String value) {
        return query == null || value.toLowerCase(Locale.ROOT).startsWith(query.toLowerCase(Locale.ROOT));
    }

    private static List<SignedWaiver> signedWaivers(Data data, int customerId) {
        List<SignedWaiver> signed = new ArrayList<>();
        for (SignedWaiver waiver : data.signedWaivers)
            if (waiver.customerId == customerId)
                signed.add(waiver);
        return signed;
    }

    private static String lastSigned(Data data, int customerId) {
        String last = "";
        for (SignedWaiver waiver : signedWaivers(data, customerId))
            if (waiver.signedDate.compareTo(last) > 0)
                last = waiver.signedDate;
        return last;
    }

    private static Map<String, Object> customerJson(GameCalls.Customer customer, List<SignedWaiver> signed) {
        List<Object> waivers = new ArrayList<>();
        for (SignedWaiver waiver : signed)
            waivers.add(map("CustomerSignedWaiverId", waiver.id, "CustomerId", waiver.customerId, "WaiverSetDetailId", waiver.waiverSetDetailId,
                    "WaiverCode", waiver.waiverCode, "Source", waiver.source, "SignedDate", waiver.signedDate,
                    "ExpiryDate", waiver.expiryDate, "IsActive", waiver.active));
        return map("Id", customer.id, "FirstName", customer.firstName, "LastName", customer.lastName, "PhoneNumber", customer.phone,
                "Email", customer.email, "CardNumber", customer.cardNumber, "CustomerSignedWaiverDTOList", waivers);
    }

    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return map;
    }

    private static Object[] json(int status, Object content) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("data", content);
        return new Object[] { status, new GsonBuilder().disableHtmlEscaping().create().toJson(json) };
    }

    /** The details of survey asked after the detail lastDetailId (-1: none yet): the next sequence's. */
    private static List<Detail> nextDetails(Survey survey, int lastDetailId) {
        Detail last = detail(survey, lastDetailId);
        int lastSequence = last == null ? Integer.MIN_VALUE : last.sequence;
        Integer next = null;
        for (Detail detail : survey.details)
            if (detail.sequence > lastSequence && (next == null || detail.sequence < next))
                next = detail.sequence;
        List<Detail> details = new ArrayList<>();
        for (Detail detail : survey.details)
            if (next != null && detail.sequence == next)
                details.add(detail);
        return details;
    }

    private String mappingXml(Mapping mapping) {
        return "<CustomerFeedbackSurveyMappingDTO>" + el("CustFbSurveyMappingId", mapping.id) + el("CustFbSurveyId", mapping.surveyId)
                + el("ObjectName", mapping.objectName) + el("ObjectId", mapping.objectId) + el("CustFbSurveyDataSetId", mapping.dataSetId)
                + el("LastCustFbSurveyDetailId", mapping.lastDetailId) + el("LastVisitDate", mapping.lastVisitDate)
                + el("LastUpdatedBy", mapping.lastUpdatedBy) + "</CustomerFeedbackSurveyMappingDTO>";
    }

    private String questionXml(Survey survey, Detail detail) {
        Question question = question(detail.questionId);
        Response response = response(question.responseId);
        StringBuilder xml = new StringBuilder("<CustomerFeedbackQuestionsDTO>").append(el("CustFbSurveyId", survey.id))
                .append(el("CustFbSurveyDetailId", detail.id)).append(el("CustFbQuestionId", question.id))
                .append(el("Question", question.question)).append(el("IsResponseMandatory", detail.mandatory))
                .append(el("CustFbResponseId", response == null ? -1 : response.id));
        if (response != null) {
            xml.append("<CustomerFeedbackResponseDTO>").append(el("CustFbResponseId", response.id)).append(el("ResponseType", response.type))
                    .append("<ResponseValues>");
            for (ResponseValue value : response.values)
                xml.append("<CustomerFeedbackResponseValuesDTO>").append(el("CustFbResponseValueId", value.id))
                        .append(el("ResponseValue", value.value)).append("</CustomerFeedbackResponseValuesDTO>");
            xml.append("</ResponseValues></CustomerFeedbackResponseDTO>");
        }
        return xml.append("</CustomerFeedbackQuestionsDTO>").toString();
    }

    private Survey survey(int id) {
        for (Survey survey : data.surveys)
            if (survey.id == id)
                return survey;
        return null;
    }

    private static Detail detail(Survey survey, int id) {
        for (Detail detail : survey.details)
            if (detail.id == id)
                return detail;
        return null;
    }

    private Question question(int id) {
        for (Question question : data.questions)
            if (question.id == id)
                return question;
        return null;
    }

    private Response response(int id) {
        for (Response response : data.responses)
            if (response.id == id)
                return response;
        return null;
    }

    private static ResponseValue value(Response response, int id) {
        for (ResponseValue value : response.values)
            if (value.id == id)
                return value;
        return null;
    }

    private Mapping mapping(int id) {
        for (Mapping mapping : data.mappings)
            if (mapping.id == id)
                return mapping;
        return null;
    }

    /** The mapping of objectName/objectId to the survey surveyId; none for object id -1. */
    private Mapping findMapping(int surveyId, String objectName, int objectId) {
        if (objectId == -1)
            return null;
        for (Mapping mapping : data.mappings)
            if (mapping.surveyId == surveyId && mapping.objectName.equalsIgnoreCase(objectName) && mapping.objectId == objectId)
                return mapping;
        return null;
    }

    /** The active POS machine of parameter macAddress. */
    private State.PosMachine posMachine(Map<String, String> p) throws SoapService.Fault {
        State.PosMachine machine = state.findPosMachine(SoapService.param(p, "macAddress"));
        if (machine == null || !machine.active)
            throw new SoapService.Fault("POS machine " + SoapService.param(p, "macAddress") + " is not registered");
        return machine;
    }

    private static SoapService.Reply reply(String method, CharSequence content) {
        SoapService.Reply reply = new SoapService.Reply();
        reply.xml = result(method, content);
        return reply;
    }
}
