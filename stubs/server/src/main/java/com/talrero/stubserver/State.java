/*
 * Part of the stand-in POS server (see StubServer): the server's data, kept in memory. It is read
 * from stubs/server/data.json at start; the calls change it, and tests may read or change it
 * (lock on the State object while doing so, as the server does).
 */
package com.talrero.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {

    /** 1 = the server and its database are online; anything else = offline. */
    public int serverStatus;
    public Site site;
    public List<PosMachine> posMachines = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<SystemUser> systemUsers = new ArrayList<>();
    public List<GameMachine> gameMachines = new ArrayList<>();
    public Apk apk;
    public FirstData firstData;

    /** Reservation packages and bookings (stubs/server/reservations.json), set by ReservationCalls. */
    public transient ReservationCalls.Data reservations;

    /** Cards, customers, transactions and schedules (stubs/server/game.json), set by GameCalls. */
    public transient GameCalls.Data game;

    /** The cards' earlier purchases and game plays, loads and refunds (stubs/server/cards.json), set by CardCalls. */
    public transient CardCalls.Data cards;

    /** The site's login settings and the shifts (stubs/server/shifts.json), set by LoginCalls. */
    public transient LoginCalls.Data shifts;

    /** The tables of the facilities (stubs/server/fnb.json), set by FnbCalls. */
    public transient FnbCalls.Data fnb;

    /** Attraction schedules, their days' records and bookings (stubs/server/attractions.json), set by FnbCalls. */
    public transient FnbCalls.Attractions attractions;

    /** POS data fetched at login (stubs/server/posdata.json), set by PosDataCalls. */
    public transient PosDataCalls.Data posData;

    /** Customer field setup, lists and profiles (stubs/server/customers.json), set by CustomerCalls. */
    public transient CustomerCalls.Data customers;

    /** Customer feedback surveys and their answers (stubs/server/surveys.json), set by SurveyCalls. */
    public transient SurveyCalls.Data surveys;

    /** The card payment processors' cards and authorizations (stubs/server/payments.json), set by PaymentProcessors. */
    public transient PaymentProcessors.Data payments;

    /** Discounts, transaction profiles and the transactions saved (stubs/server/transaction.json), set by TransactionCalls. */
    public transient TransactionCalls.Data transactions;

    /** Web API tokens issued by the REST login calls: token -> login id. Not in the data file. */
    public transient Map<String, String> tokens = new LinkedHashMap<>();
    /** Keys issued by the FirstData stand-in: key id -> key. Not in the data file. */
    public transient Map<String, String> issuedFirstDataKeys = new LinkedHashMap<>();

    public static class Site {
        public int id;
        /** File name under stubs/server/images, "" for none. */
        public String splashImage;
        /** When the splash image last changed, yyyy-MM-dd'T'HH:mm:ss. */
        public String splashImageModified;
        /** The FirstData key the devices last reported (UpdateFirstDataKey). */
        public String firstDataKeyId = "";
        public String firstDataKey = "";
    }

    public static class PosMachine {
        public int id;
        public String macAddress;
        public String name;
        public boolean active;
        /** Login id of the user logged in on this machine, "" for none. */
        public String loggedInLoginId = "";
    }

    public static class User {
        public int id;
        public String loginId;
        public String password;
        /** "" when the user has no card. */
        public String cardNumber = "";
        public boolean manager;
        public String role;
        public boolean shiftRequired;
        /** OPEN or CLOSED */
        public String shiftStatus;
    }

    public static class SystemUser {
        public String loginId;
        public String password;
    }

    public static class GameMachine {
        public int id;
        public String name;
        public int gameId;
        public int gameProfileId;
        public double normalPrice;
        public double vipPrice;
    }

    public static class Apk {
        /** The name the app sends (its apk_name string). */
        public String name;
        public int versionCode;
        /** File name under stubs/server/apk. */
        public String file;
    }

    /** The merchant the FirstData stand-in knows. */
    public static class FirstData {
        public String did;
        public String app;
        public String groupId;
        public String merchantId;
        public String terminalId;
        public int serviceId;
    }

    public User findUser(String loginId) {
        for (User user : users)
            if (user.loginId.equalsIgnoreCase(loginId))
                return user;
        return null;
    }

    public PosMachine findPosMachine(String macAddress) {
        for (PosMachine machine : posMachines)
            if (machine.macAddress.equalsIgnoreCase(macAddress))
                return machine;
        return null;
    }

    public GameMachine findGameMachine(String id) {
        for (GameMachine machine : gameMachines)
            if (String.valueOf(machine.id).equals(id))
                return machine;
        return null;
    }

    /** "", "-1" (no site chosen yet) or this site's id. */
    public boolean isKnownSite(String siteId) {
        return siteId == null || siteId.isEmpty() || siteId.equals("-1") || siteId.equals(String.valueOf(site.id));
    }
}
