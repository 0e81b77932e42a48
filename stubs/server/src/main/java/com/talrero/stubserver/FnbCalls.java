/*
 * Part of the stand-in POS server (see StubServer): food and beverage tables and attraction
 * schedules. SOAP methods: GetFacilityTables, CheckTableAvailability (the tables of the facilities,
 * seeded from stubs/server/fnb.json and kept in State.fnb; a table with an open transaction is
 * Occupied). REST (see rest()): the slots of the attraction schedules on a day with their units and
 * colours, the schedules, the days' records of them (reserved or blocked), the schedules a move
 * impacts, moving a schedule or its bookings, and the bookings: listed, made and given up. The
 * attraction data is seeded from stubs/server/attractions.json and kept in State.attractions; the
 * slot colours are the descriptions of the lookup ATTRACTION_SCHEDULE_COLOR_CODE of the POS data.
 */
package com.talrero.stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FnbCalls extends AreaCalls {

    /** The tables of the facilities. */
    public static class Data {
        public List<Table> tables = new ArrayList<>();
    }

    public static class Table {
        public int id;
        public int facilityId;
        public String name;
        /** its place in the facility's grid, from 0 */
        public int row;
        public int column;
        /** the transaction open at the table, -1: none (the table is vacant) */
        public int trxId = -1;
    }

    /** The attraction data. */
    public static class Attractions {
        public List<FacilityMap> facilityMaps = new ArrayList<>();
        public List<Schedule> schedules = new ArrayList<>();
        public List<DayRecord> dayRecords = new ArrayList<>();
        public List<Booking> bookings = new ArrayList<>();
    }

    public static class FacilityMap {
        public int id;
        public String name;
    }

    /** A slot offered every day. */
    public static class Schedule {
        public int id;
        public String name;
        public int facilityMapId;
        public int playId;
        public String playName;
        public int productId;
        public double price;
        /** hours of the day, 10.5 = 10:30 */
        public double fromTime;
        public double toTime;
        public int totalUnits;
    }

    /** A schedule's record on one day: reserved (OPEN) or BLOCKED. */
    public static class DayRecord {
        public int id;
        public int scheduleId;
        public int facilityMapId;
        /** yyyy-MM-dd; in the data file "day" (days from the server's start) may stand for it */
        public String date;
        public int day;
        public String status;
        public String remarks = "";
        public String externalSystemReference = "";
    }

    /** Units of a schedule on a day, booked with a transaction line on a card. */
    public static class Booking {
        public int id;
        public int scheduleId;
        /** yyyy-MM-dd; in the data file "day" (days from the server's start) may stand for it */
        public String date;
        public int day;
        public int units;
        public int trxId;
        public int lineId;
        public int productId;
        public String cardNumber = "";
        public int customerId = -1;
        public String customerName = "";
        public String remarks = "";
    }

    private static final DateTimeFormatter DB = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final State state;
    private final Data data;

    public FnbCalls(State state) {
        this.state = state;
        data = load("fnb.json", Data.class);
        state.fnb = data;
        Attractions attractions = load("attractions.json", Attractions.class);
        LocalDate today = LocalDate.now();
        for (DayRecord record : attractions.dayRecords)
            if (record.date == null)
                record.date = today.plusDays(record.day).toString();
        for (Booking booking : attractions.bookings)
            if (booking.date == null)
                booking.date = today.plusDays(booking.day).toString();
        state.attractions = attractions;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        switch (method) {
            case "GetFacilityTables": {
                SoapService.user(state, p);
                State.PosMachine machine = state.findPosMachine(SoapService.param(p, "macAddress"));
                if (machine == null || !machine.active)
                    throw new SoapService.Fault("POS machine " + SoapService.param(p, "macAddress") + " is not registered");
                int facilityId = Integer.parseInt(SoapService.param(p, "facilityId"));
                PosDataCalls.Facility facility = null;
                for (PosDataCalls.Facility candidate : state.posData.facilities)
                    if (candidate.id == facilityId && candidate.posMachines.stream().anyMatch(machine.macAddress::equalsIgnoreCase))
                        facility = candidate;
                if (facility == null)
                    throw new SoapService.Fault("Facility " + facilityId + " is not served by POS machine " + machine.name);
                StringBuilder xml = new StringBuilder();
                for (Table table : data.tables)
                    if (table.facilityId == facilityId)
                        xml.append("<FacilityTable>").append(el("TableId", table.id)).append(el("TableName", table.name))
                                .append(el("RowIndex", table.row)).append(el("ColumnIndex", table.column))
                                .append(el("TableStatus", status(table))).append(el("TrxId", table.trxId)).append("</FacilityTable>");
                return reply(result(method, xml));
            }
            case "CheckTableAvailability": {
                Table table = table(SoapService.param(p, "tableId"));
                return reply("<KeyValueStruct>" + el("Key", "TableStatus") + el("Value", status(table)) + "</KeyValueStruct>");
            }
            default:
                return null;
        }
    }

    private static String status(Table table) {
        return table.trxId == -1 ? "Vacant" : "Occupied";
    }

    private Table table(String id) throws SoapService.Fault {
        for (Table table : data.tables)
            if (String.valueOf(table.id).equals(id))
                return table;
        throw new SoapService.Fault("Table " + id + " not found");
    }

    private static SoapService.Reply reply(String xml) {
        SoapService.Reply reply = new SoapService.Reply();
        reply.xml = xml;
        return reply;
    }

    /*
     * REST
     */

    /**
     * Answers the REST API paths of the attractions ({HTTP status, JSON}), or null for other
     * paths. Every call needs a web API token the REST login issued.
     */
    public static Object[] rest(State state, String httpMethod, String path, Map<String, String> q, String authorization, String body) {
        Attractions data = state.attractions;
        path = path.replaceFirst("^/+", "");
        if (data == null || !path.startsWith("Attraction/"))
            return null;
        if (authorization == null || !state.tokens.containsKey(authorization))
            return json(401, "Unauthorized");
        String call = httpMethod + " " + path;
        switch (call) {
            case "GET Attraction/AttractionScheduleViews": {
                LocalDate date = LocalDate.parse(q.get("scheduleDate"));
                boolean past = "true".equals(q.get("loadPastSchedules"));
                boolean withRecords = "true".equals(q.get("loadDayAttractionSchedules"));
                List<Object> rows = new ArrayList<>();
                for (Schedule schedule : schedules(data, q))
                    if (past || !isPast(schedule, date))
                        rows.add(map("ScheduleDetailsDTO", scheduleDto(state, data, schedule, date),
                                "DayAttractionScheduleDTO", withRecords ? dayRecordDto(state, data, record(data, schedule.id, date)) : null,
                                "PastSchedule", isPast(schedule, date), "BackColor", color(state, data, schedule, date)));
                return json(200, rows);
            }
            case "GET Attraction/AttractionSchedules": {
                LocalDate date = LocalDate.parse(q.get("scheduleDate"));
                boolean past = "true".equals(q.get("loadPastSchedules"));
                List<Object> rows = new ArrayList<>();
                for (Schedule schedule : schedules(data, q))
                    if ((past || !isPast(schedule, date)) && matches(q.get("attractionScheduleId"), schedule.id))
                        rows.add(scheduleDto(state, data, schedule, date));
                return json(200, rows);
            }
            case "GET Attraction/DayAttractionSchedules": {
                List<Object> rows = new ArrayList<>();
                for (DayRecord record : data.dayRecords)
                    if (record.date.equals(q.get("scheduleDate")))
                        rows.add(dayRecordDto(state, data, record));
                return json(200, rows);
            }
            case "GET Attraction/ImpactedSchedules": {
                LocalDate date = LocalDateTime.parse(q.get("scheduleDate"), DB).toLocalDate();
                Schedule source = schedule(data, Integer.parseInt(q.get("sourceAttractionScheduleId")));
                Schedule target = schedule(data, Integer.parseInt(q.get("attractionScheduleId")));
                if (source == null || target == null)
                    return json(404, "Schedule not found");
                if (target.facilityMapId != Integer.parseInt(q.get("facilityMapId")))
                    return json(400, "Schedule " + target.id + " is not on facility map " + q.get("facilityMapId"));
                if (booked(data, source.id, date) > target.totalUnits - booked(data, target.id, date))
                    return json(400, "Schedule " + target.name + " has no room for the bookings of " + source.name);
                List<Object> rows = new ArrayList<>();
                rows.add(scheduleDto(state, data, source, date));
                if (booked(data, target.id, date) > 0 || record(data, target.id, date) != null)
                    rows.add(scheduleDto(state, data, target, date));
                return json(200, rows);
            }
            case "POST Attraction/DayAttractionSchedules/Move":
            case "POST Attraction/DayAttractionSchedules/MoveBookings": {
                JsonArray records = JsonParser.parseString(body).getAsJsonArray();
                if (records.size() < 2)
                    return json(400, "A move needs the source and the target slot");
                JsonObject from = records.get(0).getAsJsonObject();
                JsonObject to = records.get(1).getAsJsonObject();
                Schedule source = schedule(data, from.get("AttractionScheduleId").getAsInt());
                Schedule target = schedule(data, to.get("AttractionScheduleId").getAsInt());
                if (source == null || target == null)
                    return json(404, "Schedule not found");
                String fromDate = LocalDateTime.parse(from.get("ScheduleDate").getAsString(), DB).toLocalDate().toString();
                String toDate = LocalDateTime.parse(to.get("ScheduleDate").getAsString(), DB).toLocalDate().toString();
                if (booked(data, source.id, LocalDate.parse(fromDate)) > target.totalUnits - booked(data, target.id, LocalDate.parse(toDate)))
                    return json(400, "Schedule " + target.name + " has no room for the bookings of " + source.name);
                for (Booking booking : data.bookings)
                    if (booking.scheduleId == source.id && booking.date.equals(fromDate)) {
                        booking.scheduleId = target.id;
                        booking.date = toDate;
                        booking.productId = target.productId;
                    }
                DayRecord record = record(data, source.id, LocalDate.parse(fromDate));
                if (path.endsWith("/Move") && record != null && record(data, target.id, LocalDate.parse(toDate)) == null) {
                    record.scheduleId = target.id;
                    record.facilityMapId = target.facilityMapId;
                    record.date = toDate;
                }
                return json(200, true);
            }
            case "POST Attraction/DayAttractionSchedules": {
                String status = q.get("status");
                if (!Arrays.asList("OPEN", "BLOCKED").contains(status))
                    return json(400, "Invalid status " + status);
                for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                    JsonObject dto = element.getAsJsonObject();
                    int id = dto.get("DayAttractionScheduleId").getAsInt();
                    boolean active = dto.get("IsActive").getAsBoolean();
                    DayRecord record = null;
                    for (DayRecord existing : data.dayRecords)
                        if (existing.id == id)
                            record = existing;
                    if (record == null && id != -1)
                        return json(404, "Day attraction schedule " + id + " not found");
                    if (!active) {
                        data.dayRecords.remove(record);
                        continue;
                    }
                    if (record == null) {
                        record = new DayRecord();
                        record.id = nextRecordId(data);
                        record.scheduleId = dto.get("AttractionScheduleId").getAsInt();
                        record.facilityMapId = dto.get("FacilityMapId").getAsInt();
                        record.date = LocalDateTime.parse(dto.get("ScheduleDate").getAsString(), DB).toLocalDate().toString();
                        data.dayRecords.add(record);
                    }
                    record.status = status;
                    record.remarks = string(dto, "Remarks");
                    record.externalSystemReference = string(dto, "ExternalSystemReference");
                }
                return json(200, true);
            }
            case "GET Attraction/AttractionBookingViews": {
                List<Object> rows = new ArrayList<>();
                for (Booking booking : data.bookings) {
                    Schedule schedule = schedule(data, booking.scheduleId);
                    if (q.get("fromDate") != null && !q.get("fromDate").isEmpty() && booking.date.compareTo(q.get("fromDate")) < 0
                            || !matches(q.get("facilityMapId"), schedule.facilityMapId) || !matches(q.get("trxId"), booking.trxId)
                            || !matches(q.get("customerId"), booking.customerId)
                            || q.get("cardNumber") != null && !q.get("cardNumber").isEmpty() && !q.get("cardNumber").equalsIgnoreCase(booking.cardNumber))
                        continue;
                    rows.add(map("AttractionBookingDTO", bookingDto(schedule, booking), "TrxNo", String.valueOf(booking.trxId),
                            "CardNumber", booking.cardNumber, "CustomerName", booking.customerName,
                            "FacilityMapName", facilityMapName(data, schedule.facilityMapId), "Remarks", booking.remarks,
                            "ProductId", booking.productId));
                }
                return json(200, rows);
            }
            case "POST Attraction/AttractionBookings": {
                JsonArray bookings = JsonParser.parseString(body).getAsJsonArray();
                for (JsonElement element : bookings) {
                    JsonObject dto = element.getAsJsonObject();
                    int id = dto.get("BookingId").getAsInt();
                    if (id != -1) {
                        Booking booking = booking(data, id);
                        if (booking == null)
                            return json(404, "Booking " + id + " not found");
                        if (dto.get("IsExpired").getAsBoolean())
                            data.bookings.remove(booking);
                        continue;
                    }
                    Schedule schedule = schedule(data, dto.get("AttractionScheduleId").getAsInt());
                    if (schedule == null)
                        return json(404, "Schedule " + dto.get("AttractionScheduleId") + " not found");
                    LocalDate date = LocalDateTime.parse(dto.get("ScheduleFromDate").getAsString(), DB).toLocalDate();
                    int units = dto.get("BookedUnits").getAsInt();
                    if (units > schedule.totalUnits - booked(data, schedule.id, date))
                        return json(400, "Schedule " + schedule.name + " has no room for " + units + " units");
                    Booking booking = new Booking();
                    booking.id = nextBookingId(data);
                    booking.scheduleId = schedule.id;
                    booking.date = date.toString();
                    booking.units = units;
                    booking.trxId = dto.get("TrxId").getAsInt();
                    booking.lineId = dto.get("LineId").getAsInt();
                    booking.productId = dto.get("AttractionProductId").getAsInt();
                    booking.cardNumber = string(dto, "CardNumber");
                    for (Booking other : data.bookings)
                        if (other.trxId == booking.trxId) {
                            booking.customerId = other.customerId;
                            booking.customerName = other.customerName;
                        }
                    data.bookings.add(booking);
                }
                return json(200, true);
            }
            default:
                return json(404, "No API " + call);
        }
    }

    /**
     * The booking made with a transaction line as the REST API shows it (AttractionBookingDTO),
     * null when the line has none; for the areas that report transactions.
     */
    static Map<String, Object> bookingOfLine(State state, int trxId, int lineId) {
        Attractions data = state.attractions;
        if (data != null)
            for (Booking booking : data.bookings)
                if (booking.trxId == trxId && booking.lineId == lineId)
                    return bookingDto(schedule(data, booking.scheduleId), booking);
        return null;
    }

    /** The schedules of facility map q.facilityMapId (-1: all) and of the products in q.productIdList (none: all). */
    private static List<Schedule> schedules(Attractions data, Map<String, String> q) {
        List<Schedule> schedules = new ArrayList<>();
        String products = q.get("productIdList");
        for (Schedule schedule : data.schedules)
            if (matches(q.get("facilityMapId"), schedule.facilityMapId)
                    && (products == null || products.isEmpty() || Arrays.asList(products.split(",")).contains(String.valueOf(schedule.productId)))
                    && inTime(q.get("scheduleFromTime"), schedule.fromTime, true) && inTime(q.get("scheduleToTime"), schedule.toTime, false))
                schedules.add(schedule);
        return schedules;
    }

    /** An id filter: null, "" and "-1" match everything. */
    private static boolean matches(String filter, int id) {
        return filter == null || filter.isEmpty() || filter.equals("-1") || filter.equals(String.valueOf(id));
    }

    private static boolean inTime(String bound, double time, boolean from) {
        if (bound == null || bound.isEmpty())
            return true;
        return from ? time >= Double.parseDouble(bound) : time <= Double.parseDouble(bound);
    }

    private static LocalDateTime at(LocalDate date, double hours) {
        return date.atTime(LocalTime.MIDNIGHT).plusMinutes(Math.round(hours * 60));
    }

    private static boolean isPast(Schedule schedule, LocalDate date) {
        return at(date, schedule.fromTime).isBefore(LocalDateTime.now());
    }

    private static int booked(Attractions data, int scheduleId, LocalDate date) {
        int units = 0;
        for (Booking booking : data.bookings)
            if (booking.scheduleId == scheduleId && booking.date.equals(date.toString()))
                units += booking.units;
        return units;
    }

    private static DayRecord record(Attractions data, int scheduleId, LocalDate date) {
        for (DayRecord record : data.dayRecords)
            if (record.scheduleId == scheduleId && record.date.equals(date.toString()))
                return record;
        return null;
    }

    private static Schedule schedule(Attractions data, int id) {
        for (Schedule schedule : data.schedules)
            if (schedule.id == id)
                return schedule;
        return null;
    }

    private static Booking booking(Attractions data, int id) {
        for (Booking booking : data.bookings)
            if (booking.id == id)
                return booking;
        return null;
    }

    private static String facilityMapName(Attractions data, int id) {
        for (FacilityMap facilityMap : data.facilityMaps)
            if (facilityMap.id == id)
                return facilityMap.name;
        return "";
    }

    private static int nextRecordId(Attractions data) {
        int id = 0;
        for (DayRecord record : data.dayRecords)
            id = Math.max(id, record.id);
        return id + 1;
    }

    private static int nextBookingId(Attractions data) {
        int id = 0;
        for (Booking booking : data.bookings)
            id = Math.max(id, booking.id);
        return id + 1;
    }

    /** The slot's state: PAST, BLOCKED, RESERVED (a record that is open), BOOKED or OPEN. */
    private static String slotState(Attractions data, Schedule schedule, LocalDate date) {
        DayRecord record = record(data, schedule.id, date);
        if (isPast(schedule, date))
            return "PAST";
        if (record != null)
            return record.status.equals("BLOCKED") ? "BLOCKED" : "RESERVED";
        return booked(data, schedule.id, date) > 0 ? "BOOKED" : "OPEN";
    }

    /** The colour ("r,g,b") of the slot's state in the lookup ATTRACTION_SCHEDULE_COLOR_CODE, "" without one. */
    private static String color(State state, Attractions data, Schedule schedule, LocalDate date) {
        String slotState = slotState(data, schedule, date);
        if (state.posData != null)
            for (PosDataCalls.Lookup lookup : state.posData.lookups)
                if (lookup.name.equals("ATTRACTION_SCHEDULE_COLOR_CODE"))
                    for (PosDataCalls.LookupValue value : lookup.values)
                        if (value.value.equals(slotState))
                            return value.description;
        return "";
    }

    private static Map<String, Object> scheduleDto(State state, Attractions data, Schedule schedule, LocalDate date) {
        DayRecord record = record(data, schedule.id, date);
        int booked = booked(data, schedule.id, date);
        boolean blocked = record != null && record.status.equals("BLOCKED");
        return map("ScheduleId", schedule.id, "ScheduleName", schedule.name, "FacilityMapId", schedule.facilityMapId,
                "FacilityMapName", facilityMapName(data, schedule.facilityMapId), "AttractionPlayId", schedule.playId,
                "AttractionPlayName", schedule.playName, "ProductId", schedule.productId, "Price", money(schedule.price),
                "PromotionId", -1, "ScheduleFromDate", at(date, schedule.fromTime).format(DB),
                "ScheduleToDate", at(date, schedule.toTime).format(DB), "ScheduleFromTime", schedule.fromTime,
                "ScheduleToTime", schedule.toTime, "TotalUnits", schedule.totalUnits, "BookedUnits", booked,
                "AvailableUnits", blocked ? 0 : Math.max(0, schedule.totalUnits - booked),
                "DayAttractionScheduleId", record == null ? -1 : record.id, "SiteId", state.site.id);
    }

    private static Map<String, Object> dayRecordDto(State state, Attractions data, DayRecord record) {
        if (record == null)
            return null;
        Schedule schedule = schedule(data, record.scheduleId);
        LocalDate date = LocalDate.parse(record.date);
        return map("DayAttractionScheduleId", record.id, "AttractionScheduleId", record.scheduleId, "FacilityMapId", record.facilityMapId,
                "ScheduleDate", at(date, schedule.fromTime).format(DB), "ScheduleStatus", record.status,
                "ExternalSystemReference", record.externalSystemReference, "IsActive", true, "Remarks", record.remarks,
                "ScheduleDateTime", at(date, schedule.fromTime).format(DB), "SiteId", state.site.id,
                "Blocked", record.status.equals("BLOCKED"), "MasterEntityId", record.id, "ScheduleToDateTime", at(date, schedule.toTime).format(DB),
                "AttractionPlayId", schedule.playId, "AttractionPlayName", schedule.playName, "AttractionScheduleName", schedule.name,
                "ScheduleFromTime", schedule.fromTime, "ScheduleToTime", schedule.toTime, "Guid", "day-attraction-schedule-" + record.id,
                "IsChanged", false);
    }

    private static Map<String, Object> bookingDto(Schedule schedule, Booking booking) {
        LocalDate date = LocalDate.parse(booking.date);
        return map("BookingId", booking.id, "AttractionPlayId", schedule.playId, "AttractionPlayName", schedule.playName,
                "AttractionProductId", booking.productId, "FacilityMapId", schedule.facilityMapId, "AttractionScheduleId", schedule.id,
                "AttractionScheduleName", schedule.name, "ScheduleFromDate", at(date, schedule.fromTime).format(DB),
                "ScheduleToDate", at(date, schedule.toTime).format(DB), "ScheduleFromTime", String.valueOf(schedule.fromTime),
                "ScheduleToTime", String.valueOf(schedule.toTime), "BookedUnits", booking.units, "Price", schedule.price,
                "PromotionId", -1, "TrxId", booking.trxId, "LineId", booking.lineId, "CardNumber", booking.cardNumber, "IsExpired", false);
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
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
