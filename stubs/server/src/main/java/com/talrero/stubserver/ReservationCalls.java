/*
 * Part of the stand-in POS server (see StubServer): the reservation methods of its SOAP web
 * service, standing in for the server's party/facility booking service. Its data (packages with
 * their add-on products, bookings) is seeded from stubs/server/reservations.json, next to
 * data.json, and kept in State.reservations.
 */
package com.talrero.stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;


public class ReservationCalls extends AreaCalls {

    /** The reservation data. */
    public static class Data {
        public int nextBookingId;
        public List<Package> packages = new ArrayList<>();
        public List<Booking> bookings = new ArrayList<>();
        /** Emails sent by SendBookingEmail. Not in the data file. */
        public transient List<Email> sentEmails = new ArrayList<>();

        public Package findPackage(String id) {
            for (Package pack : packages)
                if (String.valueOf(pack.id).equals(id))
                    return pack;
            return null;
        }

        public Booking findBooking(String id) {
            for (Booking booking : bookings)
                if (String.valueOf(booking.id).equals(id))
                    return booking;
            return null;
        }
    }

    public static class Package {
        public int id;
        public String name;
        public String description = "";
        public double price;
        /** PER_GUEST (price times guests) or FIXED. */
        public String priceType;
        /** Usual length of a booking, minutes. */
        public int durationMinutes;
        public int minMinutes;
        public int maxMinutes;
        public int minGuests;
        /** Guests the facility takes at one time, over all bookings of this package. */
        public int capacity;
        /** yyyy-MM-dd, both days included. */
        public String validFromDate;
        public String validToDate;
        /** HH:mm: bookings start no earlier and end no later. */
        public String openTime;
        public String closeTime;
        /** Share of the estimate to pay before the booking is confirmed, percent. */
        public double advancePercent;
        public List<Product> addOns = new ArrayList<>();
    }

    public static class Product {
        public int productId;
        public String name;
        public double price;
        /** Only for the products of a booking. */
        public int quantity;
    }

    public static class Booking {
        public int id;
        public String code;
        public int packageId;
        public String bookingName;
        public String customerName;
        public int customerId = -1;
        public String email = "";
        public String phone = "";
        public String altPhone = "";
        public String remarks = "";
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String from;
        public int durationMinutes;
        public int guests;
        public double estimate;
        public double advanceAmount;
        public double advancePaid;
        /** BOOKED, CONFIRMED (advance paid) or CANCELLED. */
        public String status;
        /** Add-on products booked with the package. */
        public List<Product> products = new ArrayList<>();
        public List<Attendee> attendees = new ArrayList<>();

        LocalDateTime start() {
            return LocalDateTime.parse(from);
        }

        LocalDateTime end() {
            return start().plusMinutes(durationMinutes);
        }
    }

    public static class Attendee {
        public String name;
        public String age = "";
        public String gender = "";
        public String phone = "";
        public String email = "";
        public String request = "";
        public String remarks = "";
        public boolean partyInNameOf;
    }

    public static class Email {
        public String to;
    }

    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    private final Data data;

    public ReservationCalls(State state) {
        data = load("reservations.json", Data.class);
        state.reservations = data;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        SoapService.Reply reply = new SoapService.Reply();
        switch (method) {
            case "GetPackageList": {
                StringBuilder xml = new StringBuilder();
                for (Package pack : data.packages)
                    xml.append("<ReservationPackage>").append(el("PackageID", pack.id)).append(el("ProductName", pack.name))
                            .append(el("Description", pack.description)).append(el("Duration", pack.durationMinutes))
                            .append(el("MinimumQuantity", pack.minGuests)).append(el("Price", money(pack.price)))
                            .append(el("PriceType", pack.priceType))
                            .append(el("ValidFromTime", pack.openTime.replace(':', '.')))
                            .append(el("ValidToTime", pack.closeTime.replace(':', '.')))
                            .append(el("ValidFromDate", pack.validFromDate + "T00:00:00"))
                            .append(el("ValidToDate", pack.validToDate + "T00:00:00"))
                            .append(el("FacilityMinimumTime", pack.minMinutes)).append(el("FacilityMaximumTime", pack.maxMinutes))
                            .append(el("FacilityAvailableQty", pack.capacity)).append("</ReservationPackage>");
                if (data.packages.isEmpty())
                    xml.append("<ReservationPackage>").append(el("PackageID", "ERROR"))
                            .append(el("ProductName", "No reservation packages are set up")).append("</ReservationPackage>");
                reply.xml = xml.toString();
                return reply;
            }
            case "GetAdditionalBookingProducts": {
                Package pack = pack(SoapService.param(p, "packageid"));
                StringBuilder xml = new StringBuilder();
                for (Product addOn : pack.addOns)
                    xml.append("<Product>").append(el("ProductID", addOn.productId)).append(el("productName", addOn.name))
                            .append(el("Price", money(addOn.price))).append("</Product>");
                reply.xml = xml.toString();
                return reply;
            }
            case "ValidateBookingAvailability": {
                String reason;
                try {
                    reason = unavailable(data.findPackage(SoapService.param(p, "PackageId")),
                            LocalDateTime.parse(SoapService.param(p, "ForDateTime")),
                            Integer.parseInt(SoapService.param(p, "DurationInMinutes")),
                            Integer.parseInt(SoapService.param(p, "quantity")), -1);
                } catch (RuntimeException e) {
                    reason = "Invalid booking details: " + e.getMessage();
                }
                reply.xml = keyValue(method, "VALIDATEBOOKING", reason == null ? "true" : reason);
                return reply;
            }
            case "MakeReservationAndConfirmation":
                reply.xml = book(p, request);
                return reply;
            case "ConfirmBookingWithPayment": {
                Booking booking = booking(SoapService.param(p, "BookingId"));
                double amount = Double.parseDouble(SoapService.param(p, "AdvanceAmount"));
                String failure = null;
                if (booking.status.equals("CANCELLED"))
                    failure = "Booking " + booking.id + " is cancelled";
                else if (amount <= 0)
                    failure = "The amount must be more than 0";
                else if (booking.advancePaid == 0 && amount < booking.advanceAmount)
                    failure = "The first payment must be at least the advance of " + money(booking.advanceAmount);
                else if (booking.advancePaid + amount > booking.estimate)
                    failure = "The payment is more than the balance of " + money(booking.estimate - booking.advancePaid);
                if (failure == null) {
                    booking.advancePaid += amount;
                    booking.status = "CONFIRMED";
                }
                reply.xml = keyValue(method, failure == null ? "SUCCESS" : "FAILED",
                        failure == null ? "Booking " + booking.id + " is confirmed" : failure);
                return reply;
            }
            case "CancelReservation": {
                String code = SoapService.param(p, "ReservationCode");
                Booking booking = null;
                for (Booking each : data.bookings)
                    if (each.code.equalsIgnoreCase(code))
                        booking = each;
                String failure = booking == null ? "Reservation code " + code + " not found"
                        : booking.status.equals("CANCELLED") ? "Reservation " + code + " is already cancelled" : null;
                if (failure == null)
                    booking.status = "CANCELLED";
                reply.xml = keyValue(method, failure == null ? "SUCCESS" : "FAILED",
                        failure == null ? "Reservation " + code + " is cancelled" : failure);
                return reply;
            }
            case "SendBookingEmail": {
                Booking booking = booking(SoapService.param(p, "BookingId"));
                boolean sent = !booking.email.isEmpty();
                if (sent) {
                    Email email = new Email();
                    email.to = booking.email;
                    data.sentEmails.add(email);
                }
                reply.xml = keyValue(method, sent ? "SUCCESS" : "FAILED",
                        sent ? "Email sent to " + booking.email : "Booking " + booking.id + " has no email id");
                return reply;
            }
            case "GetReservationDetails": {
                Booking booking = booking(SoapService.param(p, "bookingID"));
                Package pack = data.findPackage(String.valueOf(booking.packageId));
                reply.xml = result(method, el("BookingId", booking.id) + el("bookingName", booking.bookingName)
                        + el("CustomerFieldList", booking.customerName) + el("timeFrom", booking.start().format(SHOWN))
                        + el("timeTo", booking.end().format(SHOWN)) + el("Quantity", booking.guests)
                        + el("contactNO", booking.phone) + el("Email", booking.email) + el("ReservationCode", booking.code)
                        + el("packageID", booking.packageId) + el("packageName", pack == null ? "" : pack.name)
                        + el("Remarks", booking.remarks) + el("alternateContactNo", booking.altPhone)
                        + el("CustomerID", booking.customerId) + el("Status", booking.status)
                        + el("advancePaid", money(booking.advancePaid)) + el("trxnetAmount", money(booking.estimate))
                        + el("advanceAmount", money(booking.advanceAmount)));
                return reply;
            }
            case "GetReservationDetailsCustomData": {
                String date = SoapService.param(p, "date");
                String packageId = SoapService.param(p, "packageID");
                String name = SoapService.param(p, "bookingName").toLowerCase(Locale.ROOT);
                String code = SoapService.param(p, "confirmationcode");
                StringBuilder xml = new StringBuilder();
                for (Booking booking : data.bookings) {
                    if ((date.isEmpty() || booking.start().toLocalDate().toString().equals(date))
                            && (packageId.isEmpty() || packageId.equals("0") || packageId.equals(String.valueOf(booking.packageId)))
                            && booking.bookingName.toLowerCase(Locale.ROOT).contains(name)
                            && (code.isEmpty() || booking.code.equalsIgnoreCase(code)))
                        xml.append("<ReservationDTO>").append(el("ReservationCode", booking.code)).append(el("BookingId", booking.id))
                                .append(el("bookingName", booking.bookingName)).append(el("CustomerFieldList", booking.customerName))
                                .append(el("timeFrom", booking.start().format(SHOWN))).append(el("timeTo", booking.end().format(SHOWN)))
                                .append(el("Quantity", booking.guests)).append(el("Status", booking.status))
                                .append(el("advancePaid", money(booking.advancePaid))).append(el("trxnetAmount", money(booking.estimate)))
                                .append("</ReservationDTO>");
                }
                reply.xml = xml.toString();
                return reply;
            }
            case "GetBookingProducts": {
                Booking booking = booking(SoapService.param(p, "BookingId"));
                Package pack = data.findPackage(String.valueOf(booking.packageId));
                StringBuilder xml = new StringBuilder();
                if (pack != null)
                    xml.append("<BookingProduct>").append(el("ProductID", pack.id)).append(el("ProductName", pack.name))
                            .append(el("IsPackage", "Y")).append(el("Quantity", booking.guests)).append(el("Price", money(pack.price)))
                            .append("</BookingProduct>");
                for (Product product : booking.products)
                    xml.append("<BookingProduct>").append(el("ProductID", product.productId)).append(el("ProductName", product.name))
                            .append(el("IsPackage", "N")).append(el("Quantity", product.quantity)).append(el("Price", money(product.price)))
                            .append("</BookingProduct>");
                reply.xml = xml.toString();
                return reply;
            }
            case "GetBookingAttendees": {
                Booking booking = booking(SoapService.param(p, "BookingId"));
                StringBuilder xml = new StringBuilder();
                for (Attendee attendee : booking.attendees)
                    xml.append("<Attendee>").append(el("AttendeeName", attendee.name)).append(el("AttendeeAge", attendee.age))
                            .append(el("AttendeeGender", attendee.gender)).append(el("PhoneNo", attendee.phone))
                            .append(el("AttendeeEmail", attendee.email)).append(el("Request", attendee.request))
                            .append(el("remarks", attendee.remarks)).append(el("PartyName", String.valueOf(attendee.partyInNameOf)))
                            .append("</Attendee>");
                reply.xml = xml.toString();
                return reply;
            }
            case "UpdateBookingAttendees": {
                Booking booking = booking(SoapService.param(p, "BookingId"));
                List<Attendee> attendees = new ArrayList<>();
                Element list = request == null ? null : child(request, "Attendees");
                for (Node node = list == null ? null : list.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element element = (Element) node;
                    Attendee attendee = new Attendee();
                    attendee.name = text(element, "AttendeeName");
                    attendee.age = text(element, "AttendeeAge");
                    attendee.gender = text(element, "AttendeeGender");
                    attendee.phone = text(element, "PhoneNo");
                    attendee.email = text(element, "AttendeeEmail");
                    attendee.request = text(element, "Request");
                    attendee.remarks = text(element, "remarks");
                    attendee.partyInNameOf = Boolean.parseBoolean(text(element, "PartyName"));
                    attendees.add(attendee);
                }
                String failure = booking.status.equals("CANCELLED") ? "Booking " + booking.id + " is cancelled"
                        : attendees.size() > booking.guests ? "Booking " + booking.id + " is for " + booking.guests + " guests" : null;
                if (failure == null)
                    booking.attendees = attendees;
                reply.xml = keyValue(method, failure == null ? "SUCCESS" : "FAILED",
                        failure == null ? attendees.size() + " guests saved" : failure);
                return reply;
            }
            default:
                return null;
        }
    }

    /**
     * Creates the booking (bookingid -1) or changes it, if the package has room; answers the
     * result as Key/Value inside the method's result, followed by the booking's id, code, estimate
     * and advance. The add-ons come as addonproductid / addonquantity pairs, in order.
     */
    private String book(Map<String, String> p, Element request) throws SoapService.Fault {
        String bookingId = SoapService.param(p, "bookingid");
        Booking booking = bookingId.equals("-1") ? null : booking(bookingId);
        Package pack = data.findPackage(SoapService.param(p, "packageid"));
        String failure;
        LocalDateTime from = null;
        int minutes = 0;
        int guests = 0;
        try {
            from = LocalDateTime.parse(SoapService.param(p, "fordatetime"));
            minutes = Integer.parseInt(SoapService.param(p, "duration"));
            guests = Integer.parseInt(SoapService.param(p, "quantity"));
            failure = unavailable(pack, from, minutes, guests, booking == null ? -1 : booking.id);
        } catch (RuntimeException e) {
            failure = "Invalid booking details: " + e.getMessage();
        }
        if (failure == null && SoapService.param(p, "bookingname").isEmpty())
            failure = "The booking name is required";
        if (failure == null && booking != null && !booking.status.equals("BOOKED"))
            failure = "Booking " + booking.id + " is " + booking.status + " and can no longer be changed";
        if (failure == null) {
            if (booking == null) {
                booking = new Booking();
                booking.id = data.nextBookingId++;
                booking.code = String.format("RSV%05d", booking.id);
                booking.status = "BOOKED";
                data.bookings.add(booking);
            }
            booking.packageId = pack.id;
            booking.customerId = Integer.parseInt(SoapService.param(p, "customerid"));
            booking.bookingName = SoapService.param(p, "bookingname");
            booking.customerName = SoapService.param(p, "customername");
            booking.email = SoapService.param(p, "email");
            booking.phone = SoapService.param(p, "phone");
            booking.altPhone = SoapService.param(p, "alternatecontactno");
            booking.remarks = SoapService.param(p, "remarks");
            booking.from = from.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            booking.durationMinutes = minutes;
            booking.guests = guests;
            booking.products.clear();
            List<String> ids = texts(request, "addonproductid");
            List<String> quantities = texts(request, "addonquantity");
            for (int i = 0; i < ids.size(); i++) {
                Product addOn = null;
                for (Product offered : pack.addOns)
                    if (String.valueOf(offered.productId).equals(ids.get(i)))
                        addOn = offered;
                if (addOn == null)
                    throw new SoapService.Fault("Product " + ids.get(i) + " is not an add-on of package " + pack.id);
                Product booked = new Product();
                booked.productId = addOn.productId;
                booked.name = addOn.name;
                booked.price = addOn.price;
                booked.quantity = (int) Double.parseDouble(quantities.get(i));
                booking.products.add(booked);
            }
            booking.estimate = pack.price * (pack.priceType.equals("PER_GUEST") ? guests : 1);
            for (Product product : booking.products)
                booking.estimate += product.price * product.quantity;
            booking.advanceAmount = Math.round(booking.estimate * pack.advancePercent) / 100.0;
        }
        String method = "MakeReservationAndConfirmation";
        return result(method, "<KeyValuePairOfStringString>" + el("Key", failure == null ? "SUCCESS" : "FAILED")
                + el("Value", failure == null ? "Booking " + booking.code + " saved" : failure) + "</KeyValuePairOfStringString>")
                + el("bookingid", failure == null ? String.valueOf(booking.id) : bookingId)
                + el("reservationcode", failure == null ? booking.code : SoapService.param(p, "reservationcode"))
                + el("estamt", failure == null ? money(booking.estimate) : SoapService.param(p, "estamt"))
                + el("advanceAmount", failure == null ? money(booking.advanceAmount) : "0");
    }

    /**
     * Why the package cannot take this booking (another booking, excluded, is not counted), or
     * null when it can.
     */
    private String unavailable(Package pack, LocalDateTime from, int minutes, int guests, int excluded) {
        if (pack == null)
            return "The package is not found";
        LocalDate day = from.toLocalDate();
        if (day.isBefore(LocalDate.parse(pack.validFromDate)) || day.isAfter(LocalDate.parse(pack.validToDate)))
            return pack.name + " can be booked from " + pack.validFromDate + " to " + pack.validToDate;
        if (minutes <= 0)
            return "The end time must be after the start time";
        if (minutes < pack.minMinutes || minutes > pack.maxMinutes)
            return pack.name + " can be booked for " + pack.minMinutes + " to " + pack.maxMinutes + " minutes";
        LocalDateTime to = from.plusMinutes(minutes);
        if (from.toLocalTime().isBefore(LocalTime.parse(pack.openTime)) || !to.toLocalDate().equals(day)
                || to.toLocalTime().isAfter(LocalTime.parse(pack.closeTime)))
            return pack.name + " can be booked between " + pack.openTime + " and " + pack.closeTime;
        if (guests < pack.minGuests)
            return pack.name + " needs at least " + pack.minGuests + " guests";
        int taken = 0;
        for (Booking booking : data.bookings)
            if (booking.packageId == pack.id && booking.id != excluded && !booking.status.equals("CANCELLED")
                    && booking.start().isBefore(to) && booking.end().isAfter(from))
                taken += booking.guests;
        if (taken + guests > pack.capacity)
            return "Only " + Math.max(0, pack.capacity - taken) + " places are free at that time";
        return null;
    }

    private Package pack(String id) throws SoapService.Fault {
        Package pack = data.findPackage(id);
        if (pack == null)
            throw new SoapService.Fault("Package " + id + " not found");
        return pack;
    }

    private Booking booking(String id) throws SoapService.Fault {
        Booking booking = data.findBooking(id);
        if (booking == null)
            throw new SoapService.Fault("Booking " + id + " not found");
        return booking;
    }

    private static String keyValue(String method, String key, String value) {
        return result(method, el("Key", key) + el("Value", value));
    }
}
