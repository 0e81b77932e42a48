/*
 * Part of the stand-in POS server (see StubServer): the REST paths the payment screen's library
 * calls (see rest()): a card's credit plus summaries, the business day and the site's time, and
 * the execution context that moves a web API token to a site and POS machine. The cards and the
 * game plays the machines save are GameCalls' (State.game), earlier game plays CardCalls'
 * (State.cards), the business day's start hour LoginCalls' (State.shifts).
 */
package com.talrero.stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.google.gson.GsonBuilder;

public class PaymentCalls {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter SITE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final Random random = new Random();

    /**
     * Answers this area's REST paths ({HTTP status, JSON}, and for the execution context a third
     * element, the reply's headers), or null for other paths. Every call needs a web API token the
     * REST login issued.
     */
    public static Object[] rest(State state, String httpMethod, String path, Map<String, String> q, String authorization) {
        path = path.replaceFirst("^/+", "");
        boolean siteTime = path.matches("(?i)organization/site/[^/]+/Time");
        if (!httpMethod.equals("GET") || !(siteTime || path.equals("Customer/Account/AccountSummaryView")
                || path.equals("Customer/Account/AccountCreditPlusSummary") || path.equals("Organization/BuisnessDateTime")
                || path.equals("TalreroEnvironment/ExecutionContext")))
            return null;
        if (authorization == null || !state.tokens.containsKey(authorization))
            return json(401, "Unauthorized");
        if (siteTime) {
            String siteId = path.split("/")[2];
            if (!state.isKnownSite(siteId))
                return json(404, "Site " + siteId + " not found");
            return json(200, LocalDateTime.now().format(SITE_TIME));
        }
        switch (path) {
            case "Customer/Account/AccountSummaryView": {
                List<Object> rows = new ArrayList<>();
                GameCalls.Card card = card(state, q);
                if (card != null && !("Refunded".equals(card.status) && "Y".equalsIgnoreCase(q.get("isActive"))))
                    rows.add(map("AccountId", card.id, "AccountNumber", card.cardNumber, "CreditPlusTime", card.timeMinutes,
                            "FormattedCreditPlusTime", card.timeMinutes + " Mins"));
                return json(200, rows);
            }
            case "Customer/Account/AccountCreditPlusSummary": {
                List<Object> rows = new ArrayList<>();
                GameCalls.Card card = card(state, q);
                if (card != null) {
                    if (card.timeMinutes > 0)
                        rows.add(map("AccountId", card.id, "CreditPlusTypeName", "TIME", "CreditPlusBalance", card.timeMinutes,
                                "PlayStartTime", playStartTime(state, card, q.get("fromDate"), q.get("toDate"))));
                    if (card.creditPlus > 0)
                        rows.add(map("AccountId", card.id, "CreditPlusTypeName", "CARD_BALANCE", "CreditPlusBalance", card.creditPlus,
                                "PlayStartTime", null));
                }
                return json(200, rows);
            }
            case "Organization/BuisnessDateTime": {
                int startHour = state.shifts == null ? 0 : state.shifts.businessDayStartHour;
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime start = now.toLocalDate().atTime(startHour, 0);
                if (now.isBefore(start))
                    start = start.minusDays(1);
                return json(200, map("Start", start.format(DATE_TIME), "End", start.plusDays(1).format(DATE_TIME)));
            }
            default: { // TalreroEnvironment/ExecutionContext
                if (!state.isKnownSite(q.get("siteId")))
                    return json(400, "Site " + q.get("siteId") + " not found");
                String machineName = q.get("posMachineName");
                if (machineName != null && !machineName.isEmpty()) {
                    boolean known = false;
                    for (State.PosMachine machine : state.posMachines)
                        known |= machine.name.equalsIgnoreCase(machineName);
                    if (!known)
                        return json(400, "POS machine " + machineName + " not found");
                }
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                state.tokens.put(token, state.tokens.remove(authorization));
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Authorization", token);
                Object[] reply = json(200, true);
                return new Object[] { reply[0], reply[1], headers };
            }
        }
    }

    /** The card by accountId (its id) or else accountNumber; null when neither names one. */
    private static GameCalls.Card card(State state, Map<String, String> q) {
        if (state.game == null)
            return null;
        for (GameCalls.Card card : state.game.cards)
            if (String.valueOf(card.id).equals(q.get("accountId")))
                return card;
        return q.containsKey("accountNumber") ? state.game.findCard(q.get("accountNumber")) : null;
    }

    /**
     * When the card's first game play on credit plus time within [from, to] started, null when
     * there was none (or no window was given). A game machine's play (it does not say what paid
     * it) counts as one on the card's time.
     */
    private static String playStartTime(State state, GameCalls.Card card, String from, String to) {
        if (state.cards == null || from == null || to == null)
            return null;
        String first = null;
        for (CardCalls.PlayedGame play : state.cards.gamePlays)
            if (play.cardNumber.equalsIgnoreCase(card.cardNumber) && play.minutes > 0 && play.date.compareTo(from) >= 0
                    && play.date.compareTo(to) <= 0 && (first == null || play.date.compareTo(first) < 0))
                first = play.date;
        for (GameCalls.GamePlay play : state.game.gamePlays)
            if (play.cardNumber.equalsIgnoreCase(card.cardNumber) && play.playTime.compareTo(from) >= 0
                    && play.playTime.compareTo(to) <= 0 && (first == null || play.playTime.compareTo(first) < 0))
                first = play.playTime;
        return first;
    }

    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return map;
    }

    private static Object[] json(int status, Object data) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("data", data);
        return new Object[] { status, new GsonBuilder().disableHtmlEscaping().serializeNulls().create().toJson(json) };
    }
}
