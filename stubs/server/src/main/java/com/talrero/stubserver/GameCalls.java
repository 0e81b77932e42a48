/*
 * Part of the stand-in POS server (see StubServer): the game-machine methods of its SOAP web
 * service, standing in for the server's card, game play, redemption, transaction lookup,
 * customer search and schedule services. Its data (cards with their balances and loaded games,
 * customers, transactions, daily schedules) is seeded from stubs/server/game.json, next to
 * data.json, and kept in State.game; the game machines and users are State's.
 *
 * Amounts of a game play (SaveMifareGameDetails) are in hundredths of the currency unit, as the
 * device sends them (whole numbers); all other amounts are plain decimals.
 */
package com.talrero.stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;


public class GameCalls extends AreaCalls {

    /** The game-machine data. */
    public static class Data {
        public List<Card> cards = new ArrayList<>();
        public List<Customer> customers = new ArrayList<>();
        public List<Transaction> transactions = new ArrayList<>();
        public List<Schedule> schedules = new ArrayList<>();
        /** Plays saved by SaveMifareGameDetails. Not in the data file. */
        public transient List<GamePlay> gamePlays = new ArrayList<>();
        /** Games redeemed by RedeemCardGames. Not in the data file. */
        public transient List<Redemption> redemptions = new ArrayList<>();

        public Card findCard(String cardNumber) {
            for (Card card : cards)
                if (card.cardNumber.equalsIgnoreCase(cardNumber))
                    return card;
            return null;
        }

        public Transaction findTransaction(String id) {
            for (Transaction trx : transactions)
                if (String.valueOf(trx.id).equals(id))
                    return trx;
            return null;
        }
    }

    public static class Card {
        public String cardNumber;
        public boolean vip;
        public double credits;
        public double bonus;
        public double courtesy;
        public double creditPlus;
        /** Games loaded on the card by transaction lines. */
        public List<CardGame> games = new ArrayList<>();
        /** The card's other details, read and changed by CardCalls. */
        public int id;
        /** New Card, Normal, MIP ...; Refunded once its deposit went back. */
        public String status = "Normal";
        /** -1 for none. */
        public int customerId = -1;
        public boolean techCard;
        public boolean fingerPrint;
        public double deposit, creditsPlayed, tickets, loyaltyPoints;
        public String membership = "";
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String issueDate = "";
        /** Credit plus time in minutes. */
        public int timeMinutes;
        /** Refunded cards are no longer valid. */
        public boolean refunded;

        int remainingGames() {
            int remaining = 0;
            for (CardGame game : games)
                remaining += game.remaining;
            return remaining;
        }

        int remainingGames(int gameId) {
            int remaining = 0;
            for (CardGame game : games)
                if (game.gameId == gameId)
                    remaining += game.remaining;
            return remaining;
        }
    }

    public static class CardGame {
        public int trxLineId;
        /** The game it is played on: that of the machines with this gameId. */
        public int gameId;
        public int gameLoaded;
        public int remaining;
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String fromDate;
    }

    public static class Customer {
        public int id;
        public String cardNumber = "";
        public String title = "";
        public String firstName = "";
        public String middleName = "";
        public String lastName = "";
        public String userName = "";
        public String uniqueId = "";
        /** yyyy-MM-dd'T'HH:mm:ss or "". */
        public String birthDate = "";
        public String anniversary = "";
        public String verified = "";
        public String externalSystemRef = "";
        public String channel = "";
        public String phone = "";
        public String email = "";
        public String lastUpdatedBy = "";
        public String lastUpdatedDate = "";
    }

    public static class Transaction {
        public int id;
        public String otp;
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String date;
        public double netAmount;
        public int customerId;
        public List<TrxLine> lines = new ArrayList<>();
    }

    public static class TrxLine {
        public int id;
        public String guid;
        public int productId;
        public String productName;
        /** The card the product was bought for, "" for none. */
        public String cardNumber = "";
    }

    /** A slot of a facility that repeats every day. */
    public static class Schedule {
        public int facilityMapId;
        public String name;
        /** HH:mm; a toTime not after fromTime ends the next day. */
        public String fromTime;
        public String toTime;
        public int totalUnits;
        public int availableUnits;
        public int bookedUnits;
    }

    public static class GamePlay {
        public String cardNumber;
        public int machineId;
        public String playTime;
        public String user;
        /** Hundredths. */
        public long gamePrice, creditsUsed, bonusUsed, courtesyUsed, creditPlusUsed;
        public int gameUsed;
    }

    public static class Redemption {
        public int machineId;
        public String cardNumber;
        public int trxLineId;
    }

    private static final DateTimeFormatter DB_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final State state;
    private final Data data;

    public GameCalls(State state) {
        data = load("game.json", Data.class);
        this.state = state;
        state.game = data;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        SoapService.Reply reply = new SoapService.Reply();
        switch (method) {
            case "GetCardDetails": {
                SoapService.user(state, p);
                Card card = data.findCard(SoapService.param(p, "cardNumber"));
                if (card == null) {
                    // a number the server doesn't know is a new card: id -1, nothing on it
                    card = new Card();
                    card.cardNumber = SoapService.param(p, "cardNumber");
                    card.id = -1;
                    card.status = "New Card";
                }
                reply.xml = result(method, el("CardNumber", card.cardNumber) + el("VipCard", card.vip ? "Y" : "N")
                        + el("Credits", money(card.credits)) + el("Bonus", money(card.bonus))
                        + el("Courtesy", money(card.courtesy)) + el("CreditPlus", money(card.creditPlus))
                        + el("Games", card.remainingGames()) + CardCalls.details(data, card));
                break;
            }
            case "SaveMifareGameDetails":
                reply.rows = saveGamePlay(p);
                break;
            case "GetRedemptionDetails": {
                Transaction trx = data.findTransaction(SoapService.param(p, "trxId"));
                if (trx == null)
                    throw new SoapService.Fault("Transaction " + SoapService.param(p, "trxId") + " not found");
                StringBuilder xml = new StringBuilder();
                for (TrxLine line : trx.lines) {
                    Card card = data.findCard(line.cardNumber);
                    if (card == null)
                        continue;
                    for (CardGame game : card.games)
                        if (game.trxLineId == line.id)
                            xml.append("<CardBalance>").append(el("TrxLineId", line.id)).append(el("CardNumber", card.cardNumber))
                                    .append(el("GameLoaded", game.gameLoaded)).append(el("RemainingGames", game.remaining))
                                    .append(el("FromDate", game.fromDate)).append("</CardBalance>");
                }
                reply.xml = result(method, xml.toString());
                break;
            }
            case "RedeemCardGames": {
                State.GameMachine machine = state.findGameMachine(SoapService.param(p, "machineId"));
                if (machine == null)
                    throw new SoapService.Fault("Machine " + SoapService.param(p, "machineId") + " not found");
                Card card = card(p);
                int quantity = Integer.parseInt(SoapService.param(p, "quantity"));
                if (quantity <= 0 || card.remainingGames(machine.gameId) < quantity)
                    throw new SoapService.Fault("Card " + card.cardNumber + " has no " + quantity + " game(s) of " + machine.name + " left to redeem");
                // the machine's games loaded first are redeemed first
                for (CardGame game : card.games) {
                    while (quantity > 0 && game.remaining > 0 && game.gameId == machine.gameId) {
                        game.remaining--;
                        quantity--;
                        Redemption redemption = new Redemption();
                        redemption.machineId = machine.id;
                        redemption.cardNumber = card.cardNumber;
                        redemption.trxLineId = game.trxLineId;
                        data.redemptions.add(redemption);
                    }
                }
                reply.text = SoapService.param(p, "quantity");
                break;
            }
            case "GetTransactionList": {
                Element criteria = request == null ? null : child(request, "transactionSearchParameters");
                if (criteria == null)
                    throw new SoapService.Fault("Missing parameter transactionSearchParameters");
                if (!state.isKnownSite(SoapService.param(p, "siteId")))
                    throw new SoapService.Fault("Site " + SoapService.param(p, "siteId") + " not found");
                String customerId = text(criteria, "CustomerId");
                String trxId = text(criteria, "TransactionId");
                String otp = text(criteria, "TransactionOTP");
                LocalDateTime from = text(criteria, "FromDate").isEmpty() ? null : date(text(criteria, "FromDate"));
                LocalDateTime to = text(criteria, "ToDate").isEmpty() ? null : date(text(criteria, "ToDate"));
                boolean lines = Boolean.parseBoolean(SoapService.param(p, "buildChildRecords"));
                StringBuilder xml = new StringBuilder();
                for (Transaction trx : data.transactions) {
                    LocalDateTime date = date(trx.date);
                    if ((!customerId.isEmpty() && !customerId.equals(String.valueOf(trx.customerId)))
                            || (!trxId.isEmpty() && !trxId.equals(String.valueOf(trx.id)))
                            || (!otp.isEmpty() && !otp.equals(trx.otp))
                            || (from != null && date.isBefore(from)) || (to != null && date.isAfter(to)))
                        continue;
                    xml.append("<TransactionDTO>").append(el("TrxId", trx.id)).append(el("TrxOTP", trx.otp))
                            .append(el("TrxDate", trx.date)).append(el("NetAmount", money(trx.netAmount))).append("<TrxLines>");
                    if (lines)
                        for (TrxLine line : trx.lines)
                            xml.append("<TrxLine>").append(el("DbLineId", line.id)).append(el("Guid", line.guid))
                                    .append(el("ProductId", line.productId)).append(el("ProductName", line.productName))
                                    .append(el("CardNumber", line.cardNumber)).append("</TrxLine>");
                    xml.append("</TrxLines></TransactionDTO>");
                }
                reply.xml = result(method, xml.toString());
                break;
            }
            case "GetCustomers": {
                SoapService.user(state, p);
                String name = SoapService.param(p, "customerName").trim().toLowerCase(Locale.ROOT);
                String phone = SoapService.param(p, "phoneNumber").trim();
                String email = SoapService.param(p, "emailId").trim();
                StringBuilder xml = new StringBuilder();
                for (Customer c : data.customers) {
                    String fullName = (c.firstName + " " + c.lastName).toLowerCase(Locale.ROOT);
                    if ((!name.isEmpty() && !fullName.contains(name)) || (!phone.isEmpty() && !phone.equals(c.phone))
                            || (!email.isEmpty() && !email.equalsIgnoreCase(c.email)))
                        continue;
                    xml.append("<CustomerDTO>").append(el("CUSTOMER_ID", c.id)).append(el("CARD_NUMBER", c.cardNumber))
                            .append(el("TITLE", c.title)).append(el("CUSTOMER_NAME", c.firstName))
                            .append(el("MIDDLE_NAME", c.middleName)).append(el("LAST_NAME", c.lastName))
                            .append(el("USERNAME", c.userName)).append(el("UNIQUE_ID", c.uniqueId))
                            .append(el("BIRTH_DATE", c.birthDate)).append(el("ANNIVERSARY", c.anniversary))
                            .append(el("VERIFIED", c.verified)).append(el("EXTERNALSYSTEMREF", c.externalSystemRef))
                            .append(el("CHANNEL", c.channel)).append(el("CUSTOMER_LAST_UPDATED_BY", c.lastUpdatedBy))
                            .append(el("CUSTOMER_LAST_UPDATED_DATE", c.lastUpdatedDate)).append(CustomerCalls.details(state, c))
                            .append("</CustomerDTO>");
                }
                reply.xml = result(method, xml.toString());
                break;
            }
            case "GetSchedules": {
                if (!state.isKnownSite(SoapService.param(p, "siteId")))
                    throw new SoapService.Fault("Site " + SoapService.param(p, "siteId") + " not found");
                LocalDateTime start = date(SoapService.param(p, "startDate"));
                LocalDateTime end = date(SoapService.param(p, "endDate"));
                String facility = SoapService.param(p, "facilityMapId");
                // every daily slot that overlaps the range, day by day, in time order
                StringBuilder xml = new StringBuilder();
                List<Schedule> daily = new ArrayList<>(data.schedules);
                daily.sort((a, b) -> a.fromTime.compareTo(b.fromTime));
                for (LocalDate day = start.toLocalDate().minusDays(1); !day.isAfter(end.toLocalDate()); day = day.plusDays(1)) {
                    for (Schedule schedule : daily) {
                        if (!facility.equals("-1") && !facility.equals(String.valueOf(schedule.facilityMapId)))
                            continue;
                        LocalDateTime slotFrom = day.atTime(LocalTime.parse(schedule.fromTime));
                        LocalDateTime slotTo = day.atTime(LocalTime.parse(schedule.toTime));
                        if (!slotTo.isAfter(slotFrom))
                            slotTo = slotTo.plusDays(1);
                        if (!slotFrom.isBefore(end) || !slotTo.isAfter(start))
                            continue;
                        xml.append("<ScheduleDetailsDTO>").append(el("FacilityMapId", schedule.facilityMapId))
                                .append(el("ScheduleName", schedule.name)).append(el("ScheduleFromDate", slotFrom.format(DB_DATE)))
                                .append(el("ScheduleToDate", slotTo.format(DB_DATE))).append(el("TotalUnits", schedule.totalUnits))
                                .append(el("AvailableUnits", schedule.availableUnits)).append(el("BookedUnits", schedule.bookedUnits))
                                .append("</ScheduleDetailsDTO>");
                    }
                }
                reply.xml = result(method, xml.toString());
                break;
            }
            default:
                return null;
        }
        return reply;
    }

    /**
     * Applies a game play to its card. The answer is one row: SUCCESS and the play's number, or
     * ERROR and the reason (the play is then not applied).
     */
    private List<String[]> saveGamePlay(Map<String, String> p) throws SoapService.Fault {
        Card card = data.findCard(SoapService.param(p, "cardNumber"));
        if (card == null)
            return SoapService.rows("ERROR", "Card " + SoapService.param(p, "cardNumber") + " not found");
        State.GameMachine machine = state.findGameMachine(SoapService.param(p, "machineId"));
        if (machine == null)
            return SoapService.rows("ERROR", "Machine " + SoapService.param(p, "machineId") + " not found");
        GamePlay play = new GamePlay();
        try {
            play.gamePrice = Long.parseLong(SoapService.param(p, "gamePrice"));
            play.creditsUsed = Long.parseLong(SoapService.param(p, "creditsUsed"));
            play.bonusUsed = Long.parseLong(SoapService.param(p, "bonusUsed"));
            play.courtesyUsed = Long.parseLong(SoapService.param(p, "courtesyUsed"));
            play.creditPlusUsed = Long.parseLong(SoapService.param(p, "creditPlusUsed"));
            play.gameUsed = Integer.parseInt(SoapService.param(p, "gameUsed"));
        } catch (NumberFormatException e) {
            return SoapService.rows("ERROR", "Invalid amount: " + e.getMessage());
        }
        if (play.creditsUsed > hundredths(card.credits) || play.bonusUsed > hundredths(card.bonus)
                || play.courtesyUsed > hundredths(card.courtesy) || play.creditPlusUsed > hundredths(card.creditPlus)
                || play.gameUsed > card.remainingGames())
            return SoapService.rows("ERROR", "Card " + card.cardNumber + " has too little balance for this play");
        card.credits = (hundredths(card.credits) - play.creditsUsed) / 100.0;
        card.bonus = (hundredths(card.bonus) - play.bonusUsed) / 100.0;
        card.courtesy = (hundredths(card.courtesy) - play.courtesyUsed) / 100.0;
        card.creditPlus = (hundredths(card.creditPlus) - play.creditPlusUsed) / 100.0;
        int games = play.gameUsed;
        for (CardGame game : card.games)
            while (games > 0 && game.remaining > 0) {
                game.remaining--;
                games--;
            }
        play.cardNumber = card.cardNumber;
        play.machineId = machine.id;
        play.playTime = SoapService.param(p, "playTime");
        play.user = SoapService.param(p, "playUser");
        data.gamePlays.add(play);
        return SoapService.rows("SUCCESS", String.valueOf(data.gamePlays.size()));
    }

    private Card card(Map<String, String> p) throws SoapService.Fault {
        Card card = data.findCard(SoapService.param(p, "cardNumber"));
        if (card == null)
            throw new SoapService.Fault("Card " + SoapService.param(p, "cardNumber") + " not found");
        return card;
    }

    private static long hundredths(double amount) {
        return Math.round(amount * 100);
    }

    private static LocalDateTime date(String text) throws SoapService.Fault {
        try {
            return LocalDateTime.parse(text);
        } catch (DateTimeParseException e) {
            throw new SoapService.Fault("Invalid date " + text);
        }
    }
}
