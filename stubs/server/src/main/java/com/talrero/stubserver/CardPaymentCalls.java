/*
 * Part of the stand-in POS server (see StubServer): the records of card payments the payment
 * screen keeps on the server: UpdateCCRequestPGW records a request (invoice, amount, type) before
 * the gateway is asked and answers its id, the merchant of the site and a GUID;
 * UpdateCCTransactionsPGW records the gateway's answer (a CCTransactionsPGWDTO) and answers its
 * response id. Both are kept with the processors' data (State.payments).
 */
package com.talrero.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CardPaymentCalls extends AreaCalls {

    /** A card request as UpdateCCRequestPGW recorded it. */
    public static class Request {
        public int id;
        public String macAddress;
        public String invoice;
        public String amount;
        public String type;
        public String guid;
    }

    private final State state;

    public CardPaymentCalls(State state) {
        this.state = state;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        if (!method.equals("UpdateCCRequestPGW") && !method.equals("UpdateCCTransactionsPGW"))
            return null;
        SoapService.Reply reply = new SoapService.Reply();
        if (method.equals("UpdateCCRequestPGW")) {
            State.PosMachine machine = state.findPosMachine(SoapService.param(p, "macAddress"));
            if (machine == null || !machine.active)
                throw new SoapService.Fault("POS machine " + SoapService.param(p, "macAddress") + " is not registered");
            Element dto = child(request, "cCRequestPGWDTO");
            if (dto == null)
                throw new SoapService.Fault("Missing parameter cCRequestPGWDTO");
            Request recorded = new Request();
            recorded.id = state.payments.requests.size() + 1;
            recorded.macAddress = machine.macAddress;
            recorded.invoice = text(dto, "InvoiceNo");
            recorded.amount = text(dto, "POSAmount");
            recorded.type = text(dto, "TransactionType");
            recorded.guid = UUID.randomUUID().toString();
            state.payments.requests.add(recorded);
            reply.xml = el("RequestID", recorded.id) + el("MerchantID", machine.name) + el("Guid", recorded.guid)
                    + el("TransactionType", recorded.type);
        } else {
            Element dto = child(request, "ccTransactionsPGWDTO");
            if (dto == null)
                throw new SoapService.Fault("Missing parameter ccTransactionsPGWDTO");
            reply.xml = el("ResponseID", record(state, dto));
        }
        return reply;
    }

    /**
     * Records the card transaction dto (a CCTransactionsPGWDTO, as UpdateCCTransactionsPGW or a
     * saved payment sends it) and returns its response id.
     */
    static int record(State state, Element dto) {
        Map<String, String> recorded = new LinkedHashMap<>();
        for (Node node = dto.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
                recorded.put(node.getLocalName(), node.getTextContent());
        int id = state.payments.transactions.size() + 1;
        recorded.put("ResponseID", String.valueOf(id));
        state.payments.transactions.add(recorded);
        return id;
    }
}
