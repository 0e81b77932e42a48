/*
 * Part of the stand-in POS server (see StubServer): the login and shift methods of its SOAP web
 * service, standing in for the server's user login, cashier shift and end-of-day services. The
 * users and POS machines are State's; the site's login settings and the shifts are seeded from
 * stubs/server/shifts.json, next to data.json, and kept in State.shifts.
 *
 * A shift's system figures are its opening figures plus what it took in (net); closing a shift
 * makes its POSX report, and end of day makes the POSZ report of the POS machine's shifts since
 * the last end of day. Reports are PNG images, Base64.
 */
package com.talrero.stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import com.google.gson.Gson;


public class LoginCalls extends AreaCalls {

    /** The site's login settings and the shifts. */
    public static class Data {
        /** The date pattern the devices show, and send dates in. */
        public String dateFormat;
        /** The date and time pattern the devices show. */
        public String dateTimeFormat;
        /** Whether managers may run end of day on the devices. */
        public boolean endOfDay;
        /** Hour (0-23) the business day starts. */
        public int businessDayStartHour;
        /** Customer terms and conditions: M (mandatory), O (optional) or N (none). */
        public String customerTermsAndConditions;
        /** Whether the user logs in again after each transaction. */
        public boolean loginForEachTransaction;
        /** Whether the POS may refund cards. */
        public boolean refundAllowed;
        public int nextShiftId;
        public int nextReportId;
        public List<Shift> shifts = new ArrayList<>();
        /** Reports printed again on a receipt printer (GenerateAndPrintShiftReports). Not in the data file. */
        public transient List<String> printedReports = new ArrayList<>();

        /** The user's open shift, or null. */
        public Shift openShift(String loginId) {
            for (Shift shift : shifts)
                if (shift.closed.isEmpty() && shift.loginId.equalsIgnoreCase(loginId))
                    return shift;
            return null;
        }
    }

    public static class Shift {
        public int id;
        public String loginId;
        public String macAddress;
        /** yyyy-MM-dd'T'HH:mm:ss; closed is "" while the shift is open. */
        public String opened;
        public String closed = "";
        public double openingCash;
        public int openingCards;
        public int openingGameCards;
        /**
         * What the shift took in before the stand-in started: cash, card and game card payments
         * (what it takes since is added by takenIn).
         */
        public double netCash;
        public int netCards;
        public int netGameCards;
        /** What the cashier counted at the close. */
        public double closingCash;
        public int closingCards;
        public int closingGameCards;
        /** POSX report id, 0 until closed. */
        public int reportId;
        /** POSZ report id of the end of day that took this shift, 0 until then. */
        public int dayReportId;
    }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final State state;
    private final Data data;

    public LoginCalls(State state) {
        data = load("shifts.json", Data.class);
        this.state = state;
        state.shifts = data;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        SoapService.Reply reply = new SoapService.Reply();
        switch (method) {
            case "UserLogin":
                reply.rows = login(p);
                break;
            case "GetShiftDetails": {
                Shift shift = data.openShift(SoapService.user(state, p).loginId);
                if (shift == null)
                    throw new SoapService.Fault("No open shift for " + SoapService.user(state, p).loginId);
                shift = takenIn(shift);
                reply.rows = SoapService.rows("ShiftAmount", money(shift.openingCash + shift.netCash),
                        "ShiftCards", String.valueOf(shift.openingCards + shift.netCards),
                        "ShiftGameCard", String.valueOf(shift.openingGameCards + shift.netGameCards),
                        "NetShiftAmount", money(shift.netCash), "NetShiftCards", String.valueOf(shift.netCards),
                        "NetShiftGameCard", String.valueOf(shift.netGameCards));
                break;
            }
            case "OpenShift": {
                State.User user = SoapService.user(state, p);
                if (data.openShift(user.loginId) != null)
                    throw new SoapService.Fault("A shift is already open for " + user.loginId);
                Shift shift = new Shift();
                shift.id = data.nextShiftId++;
                shift.loginId = user.loginId;
                shift.macAddress = SoapService.param(p, "macAddress");
                shift.opened = LocalDateTime.now().format(STAMP);
                shift.openingCash = cash(p, "cashAmount");
                shift.openingCards = count(p, "cardCount");
                shift.openingGameCards = count(p, "gameCardCount");
                data.shifts.add(shift);
                user.shiftStatus = "OPEN";
                reply.text = user.shiftStatus;
                break;
            }
            case "CloseShift":
                reply.rows = closeShift(p);
                break;
            case "EndOfDay":
                reply.rows = endOfDay(p);
                break;
            case "GetPOSPrintedReportsList":
                reply.xml = printedReports(p);
                break;
            case "GenerateAndPrintShiftReports":
                reply.rows = printedReport(p);
                break;
            default:
                return null;
        }
        return reply;
    }

    /**
     * By card number when one is given, else by login id and password. A POS machine must be
     * known and active; the user is then logged in on it.
     */
    private List<String[]> login(Map<String, String> p) throws SoapService.Fault {
        String cardNumber = SoapService.param(p, "cardNumber");
        State.User user = null;
        if (!cardNumber.isEmpty()) {
            for (State.User candidate : state.users)
                if (candidate.cardNumber.equalsIgnoreCase(cardNumber))
                    user = candidate;
            if (user == null)
                throw new SoapService.Fault("Invalid card number " + cardNumber);
        } else {
            user = state.findUser(SoapService.param(p, "loginId"));
            if (user == null || !user.password.equals(SoapService.param(p, "password")))
                throw new SoapService.Fault("Invalid login id or password");
        }
        State.PosMachine machine = null;
        if (!Boolean.parseBoolean(SoapService.param(p, "isGameMachine"))) {
            machine = state.findPosMachine(SoapService.param(p, "macAddress"));
            if (machine == null || !machine.active)
                throw new SoapService.Fault("POS machine " + SoapService.param(p, "macAddress") + " is not set up on the server");
            machine.loggedInLoginId = user.loginId;
        }
        return SoapService.rows("LoginId", user.loginId, "UserId", String.valueOf(user.id),
                "IsManager", user.manager ? "Y" : "N", "Role", user.role, "ShiftRequired", user.shiftRequired ? "Y" : "N",
                "SiteId", String.valueOf(state.site.id), "POSMachineId", machine == null ? "" : String.valueOf(machine.id),
                "POSName", machine == null ? "" : machine.name, "CustomerTermsAndConditions", data.customerTermsAndConditions,
                "DateFormat", data.dateFormat, "DateTimeFormat", data.dateTimeFormat, "EndOfDay", data.endOfDay ? "Y" : "N",
                "BusinessDayStartHour", String.valueOf(data.businessDayStartHour),
                "LoginForEachTransaction", data.loginForEachTransaction ? "Y" : "N",
                "RefundAllowed", data.refundAllowed ? "Y" : "N");
    }

    /** SUCCESS and ERROR, then the POSX report and its id. */
    private List<String[]> closeShift(Map<String, String> p) throws SoapService.Fault {
        State.User user = SoapService.user(state, p);
        Shift shift = data.openShift(user.loginId);
        if (shift == null)
            return SoapService.rows("SUCCESS", "", "ERROR", "No open shift for " + user.loginId);
        close(shift, user, p);
        List<String[]> rows = SoapService.rows("SUCCESS", "Shift " + shift.id + " closed", "ERROR", "");
        try {
            rows.addAll(SoapService.rows("POSX", png(shiftReport(shift)), "POSX_REPORT_ID", String.valueOf(shift.reportId)));
        } catch (IOException | RuntimeException e) {
            rows.get(1)[1] = "Unable to make the report: " + e.getMessage();
        }
        return rows;
    }

    /**
     * A manager closes the business day of the POS machine: their own shift (POSX), then all the
     * machine's shifts since the last end of day (POSZ) and the sales per user (SALESREPORT, a
     * data: link to the image). No shift of another user may still be open on the machine.
     */
    private List<String[]> endOfDay(Map<String, String> p) throws SoapService.Fault {
        State.User user = SoapService.user(state, p);
        String macAddress = SoapService.param(p, "macAddress");
        Shift own = data.openShift(user.loginId);
        String error = "";
        if (!user.manager)
            error = "Only a manager can run end of day";
        else if (own == null)
            error = "No open shift for " + user.loginId;
        for (Shift shift : data.shifts)
            if (error.isEmpty() && shift != own && shift.closed.isEmpty() && shift.macAddress.equalsIgnoreCase(macAddress))
                error = "A shift is still open on this POS machine for " + shift.loginId;
        if (!error.isEmpty())
            return SoapService.rows("SUCCESS", "", "ERROR", error);

        close(own, user, p);
        int dayReportId = data.nextReportId++;
        List<Shift> day = new ArrayList<>();
        for (Shift shift : data.shifts)
            if (shift.dayReportId == 0 && !shift.closed.isEmpty() && shift.macAddress.equalsIgnoreCase(macAddress)) {
                shift.dayReportId = dayReportId;
                day.add(shift);
            }
        List<String[]> rows = SoapService.rows("SUCCESS", "Business day closed", "ERROR", "");
        try {
            rows.addAll(SoapService.rows("POSX", png(shiftReport(own)), "POSX_REPORT_ID", String.valueOf(own.reportId),
                    "POSZ", png(dayReport(day, dayReportId)), "POSZ_REPORT_ID", String.valueOf(dayReportId),
                    "SALESREPORT", "data:image/png;base64," + png(salesReport(day))));
        } catch (IOException | RuntimeException e) {
            rows.get(1)[1] = "Unable to make the reports: " + e.getMessage();
        }
        return rows;
    }

    private void close(Shift shift, State.User user, Map<String, String> p) throws SoapService.Fault {
        double cash = cash(p, "cashAmount");
        int cards = count(p, "cardCount");
        int gameCards = count(p, "gameCardCount");
        shift.closingCash = cash;
        shift.closingCards = cards;
        shift.closingGameCards = gameCards;
        shift.closed = LocalDateTime.now().format(STAMP);
        shift.reportId = data.nextReportId++;
        user.shiftStatus = "CLOSED";
    }

    /**
     * The POS machine's reports of type reportKey (POSX: closed shifts, POSZ: ends of day) made on
     * givenDate (in the site's date format; "" for every day), one POSMachineReportLogDTO each, oldest first.
     */
    private String printedReports(Map<String, String> p) throws SoapService.Fault {
        SoapService.user(state, p);
        String macAddress = SoapService.param(p, "macAddressPassed");
        String reportKey = SoapService.param(p, "reportKey");
        String givenDate = SoapService.param(p, "givenDate").trim();
        String day = "";
        if (!givenDate.isEmpty()) {
            try {
                day = java.time.LocalDate.parse(givenDate, DateTimeFormatter.ofPattern(data.dateFormat)).toString();
            } catch (java.time.format.DateTimeParseException e) {
                throw new SoapService.Fault("Invalid date " + givenDate);
            }
        }
        if (!reportKey.equals("POSX") && !reportKey.equals("POSZ"))
            throw new SoapService.Fault("Unknown report " + reportKey);
        StringBuilder xml = new StringBuilder();
        for (Shift shift : data.shifts) {
            if (!shift.macAddress.equalsIgnoreCase(macAddress) || shift.closed.isEmpty() || !shift.closed.startsWith(day))
                continue;
            if (reportKey.equals("POSX")) {
                xml.append(reportLog(shift.reportId, macAddress, shift.opened, shift.closed));
            } else if (shift.dayReportId != 0 && dayShifts(shift.dayReportId).get(0) == shift) {
                List<Shift> shifts = dayShifts(shift.dayReportId);
                xml.append(reportLog(shift.dayReportId, macAddress, shift.opened, shifts.get(shifts.size() - 1).closed));
            }
        }
        return xml.toString();
    }

    private String reportLog(int reportId, String macAddress, String start, String end) {
        return "<POSMachineReportLogDTO>" + el("Id", reportId) + el("POSMachineName", posName(macAddress)) + el("ReportId", reportId)
                + el("StartTime", start) + el("EndTime", end) + "</POSMachineReportLogDTO>";
    }

    /** The shifts the end of day dayReportId took. */
    private List<Shift> dayShifts(int dayReportId) {
        List<Shift> shifts = new ArrayList<>();
        for (Shift shift : data.shifts)
            if (shift.dayReportId == dayReportId)
                shifts.add(shift);
        return shifts;
    }

    /**
     * Report reportName (POSX or POSZ) posMachineReportLogId again: the report itself, or, with
     * printExistingReport True, printed on the POS machine's receipt printer (NAME_PRINTED True).
     */
    private List<String[]> printedReport(Map<String, String> p) throws SoapService.Fault {
        SoapService.user(state, p);
        String reportName = SoapService.param(p, "reportName");
        String logId = SoapService.param(p, "posMachineReportLogId");
        List<String> lines = null;
        for (Shift shift : data.shifts) {
            if (reportName.equals("POSX") && String.valueOf(shift.reportId).equals(logId) && !shift.closed.isEmpty())
                lines = shiftReport(shift);
            else if (reportName.equals("POSZ") && shift.dayReportId != 0 && String.valueOf(shift.dayReportId).equals(logId))
                lines = dayReport(dayShifts(shift.dayReportId), shift.dayReportId);
        }
        if (lines == null)
            return SoapService.rows("ERROR", "Report " + reportName + " " + logId + " not found");
        if (Boolean.parseBoolean(SoapService.param(p, "printExistingReport"))) {
            State.PosMachine machine = state.findPosMachine(SoapService.param(p, "macAddressPassed"));
            String printer = machine == null ? null : receiptPrinter(machine.name);
            if (printer == null)
                return SoapService.rows("ERROR", "No receipt printer for this POS machine");
            data.printedReports.add(reportName + " " + logId + " on " + printer);
            return SoapService.rows(reportName + "_PRINTED", "True");
        }
        try {
            return SoapService.rows(reportName, png(lines), reportName + "_REPORT_ID", logId);
        } catch (IOException e) {
            return SoapService.rows("ERROR", "Unable to make the report: " + e.getMessage());
        }
    }

    /** The name of the POS machine's active receipt printer (PRINTER_TYPE ReceiptPrinter), or null. */
    private String receiptPrinter(String posName) {
        if (state.posData == null)
            return null;
        for (PosDataCalls.PosPrinter posPrinter : state.posData.posPrinters) {
            if (!posPrinter.active || !posPrinter.posMachineName.equalsIgnoreCase(posName))
                continue;
            for (PosDataCalls.Lookup lookup : state.posData.lookups)
                for (PosDataCalls.LookupValue value : lookup.values)
                    if (lookup.name.equals("PRINTER_TYPE") && value.id == posPrinter.printerTypeId && value.value.equals("ReceiptPrinter"))
                        for (PosDataCalls.Printer printer : state.posData.printers)
                            if (printer.id == posPrinter.printerId)
                                return printer.name;
        }
        return null;
    }

    private List<String> shiftReport(Shift shift) {
        shift = takenIn(shift);
        List<String> lines = new ArrayList<>();
        lines.add("POSX shift report " + shift.reportId);
        lines.add("User " + shift.loginId + ", POS " + posName(shift.macAddress));
        lines.add("Opened " + shift.opened + ", closed " + shift.closed);
        lines.add("           Cash      Cards  Game cards");
        lines.add(line("Opening", shift.openingCash, shift.openingCards, shift.openingGameCards));
        lines.add(line("Net", shift.netCash, shift.netCards, shift.netGameCards));
        lines.add(line("System", shift.openingCash + shift.netCash, shift.openingCards + shift.netCards,
                shift.openingGameCards + shift.netGameCards));
        lines.add(line("Counted", shift.closingCash, shift.closingCards, shift.closingGameCards));
        lines.add(line("Difference", shift.closingCash - shift.openingCash - shift.netCash,
                shift.closingCards - shift.openingCards - shift.netCards,
                shift.closingGameCards - shift.openingGameCards - shift.netGameCards));
        return lines;
    }

    private List<String> dayReport(List<Shift> day, int dayReportId) {
        List<String> lines = new ArrayList<>();
        lines.add("POSZ day report " + dayReportId + ", POS " + posName(day.get(0).macAddress));
        double cash = 0;
        int cards = 0;
        int gameCards = 0;
        for (Shift shift : day) {
            shift = takenIn(shift);
            lines.add(line("Shift " + shift.id, shift.netCash, shift.netCards, shift.netGameCards) + "  " + shift.loginId);
            cash += shift.netCash;
            cards += shift.netCards;
            gameCards += shift.netGameCards;
        }
        lines.add(line("Total", cash, cards, gameCards));
        return lines;
    }

    private List<String> salesReport(List<Shift> day) {
        Map<String, double[]> byUser = new LinkedHashMap<>();
        for (Shift shift : day) {
            shift = takenIn(shift);
            double[] sums = byUser.computeIfAbsent(shift.loginId, k -> new double[3]);
            sums[0] += shift.netCash;
            sums[1] += shift.netCards;
            sums[2] += shift.netGameCards;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Sales per user");
        for (Map.Entry<String, double[]> sums : byUser.entrySet())
            lines.add(line(sums.getKey(), sums.getValue()[0], (int) sums.getValue()[1], (int) sums.getValue()[2]));
        return lines;
    }

    /**
     * A copy of the shift with what it took in: its figures from shifts.json, and the payments of
     * its user's transactions on its POS machine while it was open (cash; one card or game card
     * for each card or game card payment).
     */
    private Shift takenIn(Shift shift) {
        Shift taken = new Gson().fromJson(new Gson().toJson(shift), Shift.class);
        for (TransactionCalls.Trx trx : state.transactions.transactions)
            for (TransactionCalls.Payment payment : trx.payments)
                for (PosDataCalls.PaymentMode mode : state.posData.paymentModes)
                    if (mode.id == payment.paymentModeId && trx.loginId.equalsIgnoreCase(shift.loginId)
                            && trx.posMachine.equalsIgnoreCase(shift.macAddress) && payment.date.compareTo(shift.opened) >= 0
                            && (shift.closed.isEmpty() || payment.date.compareTo(shift.closed) <= 0)) {
                        taken.netCash += mode.isCash ? payment.amount : 0;
                        taken.netCards += mode.isCreditCard ? 1 : 0;
                        taken.netGameCards += mode.isDebitCard ? 1 : 0;
                    }
        return taken;
    }

    private static String line(String name, double cash, int cards, int gameCards) {
        return String.format(Locale.ROOT, "%-10s %9s %6d %11d", name, money(cash), cards, gameCards);
    }

    private String posName(String macAddress) {
        State.PosMachine machine = state.findPosMachine(macAddress);
        return machine == null ? macAddress : machine.name;
    }

    /** The lines drawn black on white, one per row, as a Base64 PNG. */
    private static String png(List<String> lines) throws IOException {
        BufferedImage image = new BufferedImage(480, 20 * lines.size() + 10, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        for (int i = 0; i < lines.size(); i++)
            graphics.drawString(lines.get(i), 8, 20 * (i + 1));
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** An empty field counts as 0. */
    private static double cash(Map<String, String> p, String name) throws SoapService.Fault {
        String value = SoapService.param(p, name).trim();
        try {
            return value.isEmpty() ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new SoapService.Fault("Invalid amount " + value);
        }
    }

    private static int count(Map<String, String> p, String name) throws SoapService.Fault {
        String value = SoapService.param(p, name).trim();
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SoapService.Fault("Invalid count " + value);
        }
    }
}
