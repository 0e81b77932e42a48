/*
 * Part of the stand-in POS server (see StubServer): the card methods of its SOAP web service,
 * standing in for the server's card services on the card screens: a card's details, loading
 * value, the loads a card writer sends, refunds, purchases and game plays, credit transfers,
 * linking child cards, fingerprints and today's collection; and the REST list of facility maps.
 * Its GetCardDetails is the card service's (namespace http://cardservice.example/); the web
 * service's is GameCalls'.
 * The cards themselves are GameCalls' (in State.game, seeded from game.json); what only these
 * methods use (the cards' earlier purchases and game plays, the refund setting) is seeded from
 * stubs/server/cards.json, next to data.json, and kept in State.cards; later purchases and today's
 * collection are read from the transactions (State.transactions).
 *
 * Amounts are plain decimals.
 */
package com.talrero.stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.google.gson.GsonBuilder;

public class CardCalls extends AreaCalls {

    /** The card screens' data. */
    public static class Data {
        /** Whether less than a card's whole refund may be given. */
        public boolean partialRefundAllowed;
        /** Earlier purchases; those of the closed transactions (State.transactions) are listed after them. */
        public List<Purchase> purchases = new ArrayList<>();
        /** Game plays made before the stand-in started; those it saves are State.game.gamePlays. */
        public List<PlayedGame> gamePlays = new ArrayList<>();
        /** Loads sent by LoadCardValue and SaveMifareLoadBonus. Not in the data file. */
        public transient List<Load> loads = new ArrayList<>();
        /** Refunds made by RefundCard and RefundCardGames. Not in the data file. */
        public transient List<Refund> refunds = new ArrayList<>();
        /** Credit transfers. Not in the data file. */
        public transient List<Transfer> transfers = new ArrayList<>();
        /** Child card id -> parent card id. Not in the data file. */
        public transient Map<Integer, Integer> parents = new LinkedHashMap<>();
    }

    public static class Purchase {
        public int id;
        public String cardNumber;
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String date;
        public String productName;
        public double amount, credits, bonus, courtesy, tickets;
    }

    public static class PlayedGame {
        public int id;
        public String cardNumber;
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String date;
        public String gameName;
        public double credits, bonus, courtesy, tickets;
        /** Credit plus time played, minutes. */
        public int minutes;
    }

    public static class Load {
        public String cardNumber, type, user, macAddress, time;
        public double value;
    }

    public static class Refund {
        public String cardNumber, user, remarks;
        public double deposit, credits, creditPlus, games;
        /** The transaction whose games were refunded, -1 for a card refund. */
        public int trxId = -1;
    }

    public static class Transfer {
        public int fromCardId, toCardId;
        public double credits;
    }

    private static final String CARD_SERVICE = "http://cardservice.example/";

    private final State state;
    private final Data data;

    public CardCalls(State state) {
        data = load("cards.json", Data.class);
        this.state = state;
        state.cards = data;
    }

    /** The card's details besides its balances, as elements of GetCardDetails' result. */
    static String details(GameCalls.Data data, GameCalls.Card card) {
        String customerName = "";
        for (GameCalls.Customer customer : data.customers)
            if (customer.id == card.customerId)
                customerName = (customer.firstName + " " + customer.lastName).trim();
        return el("CardId", card.id) + el("CardStatus", card.status) + el("CustomerId", card.customerId)
                + el("CustomerName", customerName) + el("TechCard", card.techCard ? "Y" : "N")
                + el("FingerPrint", card.fingerPrint ? "Y" : "N") + el("Deposit", money(card.deposit))
                + el("CreditsPlayed", money(card.creditsPlayed)) + el("Tickets", money(card.tickets))
                + el("LoyaltyPoints", money(card.loyaltyPoints)) + el("Membership", card.membership)
                + el("IssueDate", card.issueDate) + el("Time", card.timeMinutes);
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        SoapService.Reply reply = new SoapService.Reply();
        switch (method) {
            case "GetCardDetails": {
                // the card service's GetCardDetails (the web service's is GameCalls'): the card's
                // id and number as name/value rows, id -1 for a card the server doesn't know
                if (request == null || !CARD_SERVICE.equals(request.getNamespaceURI()))
                    return null;
                SoapService.user(state, p);
                GameCalls.Card card = state.game.findCard(SoapService.param(p, "cardNumber"));
                reply.rows = SoapService.rows("CardID", card == null || card.refunded ? "-1" : String.valueOf(card.id),
                        "CardNumber", SoapService.param(p, "cardNumber"));
                break;
            }
            case "LoadCardValue": {
                State.User user = SoapService.user(state, p);
                GameCalls.Card card = state.game.findCard(SoapService.param(p, "cardNumber"));
                if (card == null || card.refunded) {
                    reply.rows = SoapService.rows("ERROR", "Card " + SoapService.param(p, "cardNumber") + " not found");
                    break;
                }
                double value = amount(p, "loadValue");
                if (value <= 0) {
                    reply.rows = SoapService.rows("ERROR", "Nothing to load");
                    break;
                }
                String type = SoapService.param(p, "loadType");
                if (!load(card, type, value)) {
                    reply.rows = SoapService.rows("ERROR", "Unknown load type " + type);
                    break;
                }
                record(card.cardNumber, type, value, user.loginId, SoapService.param(p, "macAddress"), LocalDateTime.now().withNano(0).toString());
                reply.rows = SoapService.rows("SUCCESS", money(balance(card, type)));
                break;
            }
            case "SaveMifareLoadBonus": {
                // the card writer already wrote the load on the card; the server keeps it, and
                // adds it to the card when it knows the card
                double value;
                try {
                    value = Double.parseDouble(SoapService.param(p, "loadValue"));
                } catch (NumberFormatException e) {
                    reply.rows = SoapService.rows("ERROR", "Invalid amount " + SoapService.param(p, "loadValue"));
                    break;
                }
                String type = SoapService.param(p, "loadType");
                GameCalls.Card card = state.game.findCard(SoapService.param(p, "cardNumber"));
                if (card != null && !load(card, type, value)) {
                    reply.rows = SoapService.rows("ERROR", "Unknown load type " + type);
                    break;
                }
                record(SoapService.param(p, "cardNumber"), type, value, SoapService.param(p, "loadUser"), SoapService.param(p, "macAddress"),
                        SoapService.param(p, "loadTime"));
                reply.rows = SoapService.rows("SUCCESS", String.valueOf(data.loads.size()));
                break;
            }
            case "GetCardRefundDetails": {
                SoapService.user(state, p);
                GameCalls.Card card = card(SoapService.param(p, "cardNumber"));
                reply.xml = result(method, el("RefundableDeposit", money(card.deposit)) + el("RefundableCredits", money(card.credits))
                        + el("RefundableCreditPlus", money(card.creditPlus)) + el("PartialRefundAllowed", data.partialRefundAllowed ? "Y" : "N"));
                break;
            }
            case "GetCardRefundGames": {
                SoapService.user(state, p);
                GameCalls.Card card = card(SoapService.param(p, "cardNumber"));
                StringBuilder xml = new StringBuilder();
                for (GameCalls.CardGame game : card.games) {
                    if (game.remaining == 0)
                        continue;
                    GameCalls.Transaction trx = transactionOf(game.trxLineId);
                    xml.append("<CardGamesDTO>").append(el("CardGameId", game.trxLineId)).append(el("TrxId", trx == null ? -1 : trx.id))
                            .append(el("GameProfileName", trx == null ? "" : line(trx, game.trxLineId).productName))
                            .append(el("GameName", gameName(game.gameId))).append(el("GamesLoaded", game.gameLoaded))
                            .append(el("GamesBalance", game.remaining)).append("</CardGamesDTO>");
                }
                reply.xml = result(method, xml);
                break;
            }
            case "RefundCard": {
                State.User user = SoapService.user(state, p);
                GameCalls.Card card = card(SoapService.param(p, "cardNumber"));
                Refund refund = new Refund();
                refund.deposit = amount(p, "depositRefund");
                refund.credits = amount(p, "creditsRefund");
                refund.creditPlus = amount(p, "creditPlusRefund");
                if (refund.deposit < 0 || refund.credits < 0 || refund.creditPlus < 0 || refund.deposit + refund.credits + refund.creditPlus <= 0)
                    throw new SoapService.Fault("Nothing to refund");
                if (refund.deposit > card.deposit || refund.credits > card.credits || refund.creditPlus > card.creditPlus)
                    throw new SoapService.Fault("Card " + card.cardNumber + " holds less than the refund");
                if (refund.deposit != 0 && refund.deposit != card.deposit)
                    throw new SoapService.Fault("The deposit can only be refunded whole");
                if (refund.deposit + refund.credits + refund.creditPlus < card.deposit + card.credits + card.creditPlus
                        && !data.partialRefundAllowed)
                    throw new SoapService.Fault("Partial refunds are not allowed");
                card.deposit = cents(card.deposit - refund.deposit);
                card.credits = cents(card.credits - refund.credits);
                card.creditPlus = cents(card.creditPlus - refund.creditPlus);
                // a card whose deposit went back is returned
                if (refund.deposit != 0) {
                    card.refunded = true;
                    card.status = "Refunded";
                }
                refund.cardNumber = card.cardNumber;
                refund.user = user.loginId;
                refund.remarks = SoapService.param(p, "remarks");
                data.refunds.add(refund);
                reply.text = "SUCCESS: refunded " + money(refund.deposit + refund.credits + refund.creditPlus);
                break;
            }
            case "RefundCardGames": {
                State.User user = SoapService.user(state, p);
                GameCalls.Card card = card(SoapService.param(p, "cardNumber"));
                GameCalls.Transaction trx = state.game.findTransaction(SoapService.param(p, "trxId"));
                if (trx == null)
                    throw new SoapService.Fault("Transaction " + SoapService.param(p, "trxId") + " not found");
                int games = 0;
                for (GameCalls.CardGame game : card.games)
                    if (game.remaining > 0 && line(trx, game.trxLineId) != null) {
                        games += game.remaining;
                        game.remaining = 0;
                    }
                if (games == 0)
                    throw new SoapService.Fault("Card " + card.cardNumber + " has no games of transaction " + trx.id + " left to refund");
                Refund refund = new Refund();
                refund.cardNumber = card.cardNumber;
                refund.user = user.loginId;
                refund.remarks = SoapService.param(p, "remarks");
                refund.games = amount(p, "refundAmount");
                refund.trxId = trx.id;
                data.refunds.add(refund);
                reply.text = "SUCCESS: refunded " + games + " game(s) of transaction " + trx.id;
                break;
            }
            case "GetCardPurchases": {
                SoapService.user(state, p);
                String cardNumber = SoapService.param(p, "cardNumber");
                StringBuilder xml = new StringBuilder();
                for (Purchase purchase : data.purchases)
                    if (purchase.cardNumber.equalsIgnoreCase(cardNumber))
                        xml.append(purchase(purchase.id, purchase.date, purchase.productName, purchase.amount, purchase.credits,
                                purchase.bonus, purchase.courtesy, purchase.tickets));
                // the card's lines of the closed transactions (what they load is not known here)
                for (TransactionCalls.Trx trx : state.transactions.transactions)
                    for (TransactionCalls.Line line : trx.lines)
                        if (trx.status.equals("CLOSED") && line.cardNumber.equalsIgnoreCase(cardNumber))
                            xml.append(purchase(line.id, trx.date, line.productName, line.price * line.quantity, 0, 0, 0, 0));
                if (xml.length() == 0)
                    xml.append("<CardPurchaseDTO>").append(el("PurchaseId", -1))
                            .append(el("ProductName", "No purchases for card " + cardNumber)).append("</CardPurchaseDTO>");
                reply.xml = xml.toString();
                break;
            }
            case "GetGamePlays": {
                SoapService.user(state, p);
                String cardNumber = SoapService.param(p, "cardNumber");
                StringBuilder xml = new StringBuilder();
                for (PlayedGame game : data.gamePlays)
                    if (game.cardNumber.equalsIgnoreCase(cardNumber))
                        xml.append(gamePlay(game.id, game.date, game.gameName, game.credits, game.bonus, game.courtesy, game.tickets, game.minutes));
                int id = data.gamePlays.size();
                for (GameCalls.GamePlay play : state.game.gamePlays) {
                    id++;
                    if (play.cardNumber.equalsIgnoreCase(cardNumber)) {
                        State.GameMachine machine = state.findGameMachine(String.valueOf(play.machineId));
                        xml.append(gamePlay(id, play.playTime, machine == null ? "" : machine.name, play.creditsUsed / 100.0,
                                play.bonusUsed / 100.0, play.courtesyUsed / 100.0, 0, 0));
                    }
                }
                if (xml.length() == 0)
                    xml.append("<GamePlayDTO>").append(el("GamePlayId", -1)).append(el("GameName", "No game plays for card " + cardNumber))
                            .append("</GamePlayDTO>");
                reply.xml = xml.toString();
                break;
            }
            case "TransferBalanceToCard": {
                GameCalls.Card from = cardById(SoapService.param(p, "sourceCardId"));
                GameCalls.Card to = cardById(SoapService.param(p, "destinationCardId"));
                double credits = amount(p, "credits");
                reply.rows = new ArrayList<>();
                if (from == null || to == null)
                    reply.rows.add(new String[] { "Card " + SoapService.param(p, from == null ? "sourceCardId" : "destinationCardId") + " not found" });
                else if (from == to)
                    reply.rows.add(new String[] { "Credits cannot be transferred to the same card" });
                else if (credits <= 0 || amount(p, "bonus") != 0 || amount(p, "courtesy") != 0 || amount(p, "tickets") != 0)
                    reply.rows.add(new String[] { "Only credits above 0 are transferred" });
                else if (credits > from.credits)
                    reply.rows.add(new String[] { "Card " + from.cardNumber + " holds only " + money(from.credits) + " credits" });
                else {
                    from.credits = cents(from.credits - credits);
                    to.credits = cents(to.credits + credits);
                    Transfer transfer = new Transfer();
                    transfer.fromCardId = from.id;
                    transfer.toCardId = to.id;
                    transfer.credits = credits;
                    data.transfers.add(transfer);
                    reply.rows.add(new String[] { "SUCCESS", money(to.credits) });
                }
                break;
            }
            case "linkParentToChild": {
                GameCalls.Card parent = cardById(SoapService.param(p, "parentCardID"));
                if (parent == null)
                    throw new SoapService.Fault("Card " + SoapService.param(p, "parentCardID") + " not found");
                Element children = request == null ? null : child(request, "ChildCardId");
                int linked = 0;
                if (children != null)
                    for (String childId : texts(children, "int")) {
                        GameCalls.Card child = cardById(childId.trim());
                        if (child == null)
                            throw new SoapService.Fault("Card " + childId + " not found");
                        if (child == parent)
                            throw new SoapService.Fault("Card " + parent.cardNumber + " cannot be its own child");
                        data.parents.put(child.id, parent.id);
                        linked++;
                    }
                reply.text = linked + " child card(s) linked to card " + parent.cardNumber;
                break;
            }
            case "DeactivateFingerprint": {
                if (state.findUser(SoapService.param(p, "userId")) == null)
                    throw new SoapService.Fault("Invalid user " + SoapService.param(p, "userId"));
                GameCalls.Card card = cardById(SoapService.param(p, "cardId"));
                if (card == null)
                    throw new SoapService.Fault("Card " + SoapService.param(p, "cardId") + " not found");
                reply.text = String.valueOf(card.fingerPrint);
                card.fingerPrint = false;
                break;
            }
            case "GetWeeklyCollectionPOS": {
                if (!state.isKnownSite(SoapService.param(p, "siteId")))
                    throw new SoapService.Fault("Site " + SoapService.param(p, "siteId") + " not found");
                String posName = SoapService.param(p, "posMachine");
                State.PosMachine known = null;
                for (State.PosMachine machine : state.posMachines)
                    if (machine.name.equalsIgnoreCase(posName))
                        known = machine;
                if (known == null)
                    throw new SoapService.Fault("POS machine " + posName + " not found");
                // what the machine's transactions were paid today
                double today = 0;
                for (TransactionCalls.Trx trx : state.transactions.transactions)
                    for (TransactionCalls.Payment payment : trx.payments)
                        if (trx.posMachine.equalsIgnoreCase(known.macAddress) && payment.date.startsWith(LocalDate.now().toString()))
                            today += payment.amount;
                reply.xml = result(method, el("POSMachine", posName) + el("CollectionToday", money(today)));
                break;
            }
            default:
                return null;
        }
        return reply;
    }

    /**
     * Answers the REST API paths of this area ({HTTP status, JSON}), or null for other paths:
     * GET Facility/FacilityMaps, the site's facility maps.
     */
    public static Object[] rest(State state, String httpMethod, String path, Map<String, String> q, String authorization) {
        path = path.replaceFirst("^/+", "");
        if (!httpMethod.equals("GET") || !path.equals("Facility/FacilityMaps") || state.attractions == null)
            return null;
        if (authorization == null || !state.tokens.containsKey(authorization))
            return json(401, "Unauthorized");
        List<Object> rows = new ArrayList<>();
        for (FnbCalls.FacilityMap facilityMap : state.attractions.facilityMaps) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("FacilityMapId", facilityMap.id);
            row.put("FacilityMapName", facilityMap.name);
            rows.add(row);
        }
        return json(200, rows);
    }

    private static Object[] json(int status, Object rows) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("data", rows);
        return new Object[] { status, new GsonBuilder().disableHtmlEscaping().create().toJson(json) };
    }

    /** Adds value to the card's balance of type BONUS, TICKETS or LOYALTY; false for another type. */
    private static boolean load(GameCalls.Card card, String type, double value) {
        switch (type) {
            case "BONUS":
                card.bonus = cents(card.bonus + value);
                return true;
            case "TICKETS":
                card.tickets = cents(card.tickets + value);
                return true;
            case "LOYALTY":
                card.loyaltyPoints = cents(card.loyaltyPoints + value);
                return true;
            default:
                return false;
        }
    }

    private static double balance(GameCalls.Card card, String type) {
        return type.equals("BONUS") ? card.bonus : type.equals("TICKETS") ? card.tickets : card.loyaltyPoints;
    }

    private void record(String cardNumber, String type, double value, String user, String macAddress, String time) {
        Load load = new Load();
        load.cardNumber = cardNumber;
        load.type = type;
        load.value = value;
        load.user = user;
        load.macAddress = macAddress;
        load.time = time;
        data.loads.add(load);
    }

    private static String purchase(int id, String date, String productName, double amount, double credits, double bonus,
            double courtesy, double tickets) {
        return "<CardPurchaseDTO>" + el("PurchaseId", id) + el("PurchaseDate", date) + el("ProductName", productName)
                + el("Amount", money(amount)) + el("Credits", money(credits)) + el("Bonus", money(bonus))
                + el("Courtesy", money(courtesy)) + el("Tickets", money(tickets)) + "</CardPurchaseDTO>";
    }

    private static String gamePlay(int id, String date, String gameName, double credits, double bonus, double courtesy, double tickets,
            int minutes) {
        return "<GamePlayDTO>" + el("GamePlayId", id) + el("GamePlayDate", date) + el("GameName", gameName)
                + el("GamePlayCredits", money(credits)) + el("GamePlayBonus", money(bonus)) + el("GamePlayCourtesy", money(courtesy))
                + el("GamePlayTickets", money(tickets)) + el("GameTime", minutes) + "</GamePlayDTO>";
    }

    /** A card the server knows and that was not refunded. */
    private GameCalls.Card card(String cardNumber) throws SoapService.Fault {
        GameCalls.Card card = state.game.findCard(cardNumber);
        if (card == null || card.refunded)
            throw new SoapService.Fault("Card " + cardNumber + " not found");
        return card;
    }

    private GameCalls.Card cardById(String id) {
        for (GameCalls.Card card : state.game.cards)
            if (String.valueOf(card.id).equals(id) && !card.refunded)
                return card;
        return null;
    }

    private GameCalls.Transaction transactionOf(int trxLineId) {
        for (GameCalls.Transaction trx : state.game.transactions)
            if (line(trx, trxLineId) != null)
                return trx;
        return null;
    }

    private static GameCalls.TrxLine line(GameCalls.Transaction trx, int trxLineId) {
        for (GameCalls.TrxLine line : trx.lines)
            if (line.id == trxLineId)
                return line;
        return null;
    }

    private String gameName(int gameId) {
        for (State.GameMachine machine : state.gameMachines)
            if (machine.gameId == gameId)
                return machine.name;
        return "";
    }

    private static double amount(Map<String, String> p, String name) throws SoapService.Fault {
        String value = SoapService.param(p, name).trim();
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new SoapService.Fault("Invalid amount " + value);
        }
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
