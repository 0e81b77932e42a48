/*
 * Part of the stand-in POS server (see StubServer): the transactions a POS screen builds. SOAP
 * methods: GetTransactionDetails (prices a cart without saving it), SaveTransaction, CreateOrder,
 * AddToOrder, ApplyDiscount, ChangeTransactionStatus, UpdateTipAmount, UpdatePreAuthPayment,
 * GetOpenOrders, GetDiscounts, GetCouponDiscount, GetTransactionProfiles and PrintTrxReceipt (the
 * receipt drawn as an image); REST (see rest()):
 * GET Transaction/Transactions, GET Transaction/OrderHeaders and POST
 * Transaction/TrxPOSPrinterOverrideRules. Its data (discounts, coupons, transaction profiles,
 * order type groups and the transactions saved) is seeded from stubs/server/transaction.json,
 * next to data.json, and kept in State.transactions; products, taxes and printers come from the
 * POS data, tables from the F&B data. A saved transaction is also listed with the game area's
 * transactions, so the lookup screens find it.
 */
package com.talrero.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class TransactionCalls extends AreaCalls {

    public static class Data {
        public int nextTrxId;
        public int nextLineId;
        public int nextOrderId;
        public int nextPaymentId;
        public List<Discount> discounts = new ArrayList<>();
        public List<Coupon> coupons = new ArrayList<>();
        public List<Profile> transactionProfiles = new ArrayList<>();
        public List<OrderTypeGroup> orderTypeGroups = new ArrayList<>();
        public List<Trx> transactions = new ArrayList<>();
        /** Printer override rules chosen for transactions (REST). Not in the data file. */
        public transient List<JsonObject> printerOverrideRules = new ArrayList<>();

        Trx find(String trxId) {
            for (Trx trx : transactions)
                if (String.valueOf(trx.id).equals(trxId))
                    return trx;
            return null;
        }

        Discount discount(int id) {
            for (Discount discount : discounts)
                if (discount.id == id)
                    return discount;
            return null;
        }

        Profile profile(String id) {
            for (Profile profile : transactionProfiles)
                if (String.valueOf(profile.id).equals(id))
                    return profile;
            return null;
        }
    }

    public static class Discount {
        public int id;
        public String name;
        public String displayChar = "";
        public double percentage;
        public boolean autoApply;
        public boolean couponMandatory;
        public boolean remarksMandatory;
        /** the amount is entered at the till */
        public boolean variable;
        public boolean managerApproval;
        public boolean displayInPos = true;
        /** -1: none */
        public int transactionProfileId = -1;
    }

    public static class Coupon {
        public String number;
        public int discountId;
        public boolean used;
    }

    public static class Profile {
        public int id;
        public String name;
        public double taxPercentage;
        public boolean verificationRequired;
    }

    /** Products of these display groups go to the kitchen printers of the group. */
    public static class OrderTypeGroup {
        public int id;
        public List<Integer> displayGroupIds = new ArrayList<>();
    }

    public static class Trx {
        public int id;
        /** OPEN, PENDING or CLOSED */
        public String status = "OPEN";
        public String date;
        public String loginId = "";
        public String posMachine = "";
        public int customerId = -1;
        public String cardNumber = "";
        public String remarks = "";
        public String taxRuleId = "";
        public List<Line> lines = new ArrayList<>();
        public List<Applied> discounts = new ArrayList<>();
        public List<Payment> payments = new ArrayList<>();
        public Order order;
    }

    public static class Line {
        public int id = -1;
        public String guid;
        public String parentGuid = "";
        public int productId;
        public String productName = "";
        public String cardNumber = "";
        public double quantity;
        public double price;
        public String remarks = "";
        public String taxRuleId = "";
        /** figured by price() */
        public transient double amount, discount, tax;
        public transient List<Integer> discountIds = new ArrayList<>();
    }

    public static class Applied {
        public int discountId;
        public String couponNumber = "";
        public String variableAmount = "";
        public String remarks = "";
        public int approvedBy = -1;
        /** "" for the whole transaction */
        public String lineGuid = "";
        public transient double amount;
    }

    public static class Payment {
        public int id;
        public int parentId = -1;
        public int paymentModeId;
        public String paymentMode = "";
        public double amount;
        public double tipAmount;
        public String cardNumber = "";
        /** the game card a debit card mode's payment is made with */
        public String paymentCardNumber = "";
        public String reference = "";
        public String date = "";
        public int ccResponseId = -1;
    }

    public static class Order {
        public int id;
        public String tableNumber = "";
        public int tableId = -1;
        public String customerName = "";
        public String waiterName = "";
        public String remarks = "";
        public String date = "";
        public String posMachine = "";
        public String cardNumber = "";
        public int cardId = -1;
    }

    private final State state;
    private final Data data;

    public TransactionCalls(State state) {
        this.state = state;
        data = load("transaction.json", Data.class);
        state.transactions = data;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        SoapService.Reply reply = new SoapService.Reply();
        switch (method) {
            case "GetTransactionDetails": {
                Trx trx = fromRequest(request, p);
                reply.xml = result(method, dto(trx, price(trx), ""));
                return reply;
            }
            case "ApplyDiscount": {
                Trx trx = fromRequest(request, p);
                Applied applied = trx.discounts.get(trx.discounts.size() - 1);
                checkDiscount(applied, trx);
                reply.xml = result(method, dto(trx, price(trx), ""));
                return reply;
            }
            case "SaveTransaction":
            case "CreateOrder":
            case "AddToOrder": {
                Trx trx = fromRequest(request, p);
                if (method.equals("AddToOrder") && (data.find(String.valueOf(trx.id)) == null || trx.order == null))
                    throw new SoapService.Fault("Transaction " + trx.id + " has no order to add to");
                if (method.equals("CreateOrder") && trx.order == null) {
                    // an order saved without a tent or table number: the waiter's, on this machine
                    trx.order = new Order();
                    trx.order.id = -1;
                    trx.order.waiterName = trx.loginId;
                    trx.order.date = trx.date;
                    trx.order.posMachine = trx.posMachine;
                    trx.order.cardNumber = trx.cardNumber;
                }
                double[] amounts = price(trx);
                save(trx, amounts, method.equals("SaveTransaction"));
                String kot = Boolean.parseBoolean(SoapService.param(p, "printKOT")) || !method.equals("SaveTransaction")
                        ? printKot(trx, SoapService.param(p, "posMachine")) : "";
                reply.xml = result(method, dto(trx, amounts, kot));
                return reply;
            }
            case "PrintTrxReceipt": {
                Trx trx = saved(SoapService.param(p, "trxId"));
                reply.rows = SoapService.rows("RECEIPT_TEMPLATE", receipt(trx, Integer.parseInt(SoapService.param(p, "width"))));
                return reply;
            }
            case "ChangeTransactionStatus": {
                Trx trx = saved(SoapService.param(p, "trxId"));
                if (trx.status.equals("CLOSED"))
                    throw new SoapService.Fault("Transaction " + trx.id + " is closed");
                trx.status = "PENDING";
                reply.xml = result(method, dto(trx, price(trx), ""));
                return reply;
            }
            case "UpdateTipAmount":
            case "UpdatePreAuthPayment": {
                Trx trx = saved(SoapService.param(p, "trxId"));
                Payment sent = payment(child(request, "payment"));
                Payment payment = null;
                for (Payment candidate : trx.payments)
                    if (candidate.id == sent.id)
                        payment = candidate;
                if (method.equals("UpdateTipAmount")) {
                    if (payment == null)
                        throw new SoapService.Fault("Payment " + sent.id + " of transaction " + trx.id + " not found");
                    payment.tipAmount = sent.tipAmount;
                } else {
                    // the capture of the authorisation ccResponseId
                    sent.id = data.nextPaymentId++;
                    sent.ccResponseId = Integer.parseInt(SoapService.param(p, "ccResponseId"));
                    if (payment != null)
                        payment.amount = sent.amount;
                    else
                        trx.payments.add(sent);
                }
                double[] amounts = price(trx);
                // a tip is recorded on the open sale, which the screen's save then closes
                if (method.equals("UpdatePreAuthPayment"))
                    trx.status = paid(trx) >= amounts[5] - 0.005 ? "CLOSED" : trx.status;
                reply.xml = result(method, dto(trx, amounts, ""));
                return reply;
            }
            case "GetOpenOrders": {
                StringBuilder xml = new StringBuilder();
                for (Trx trx : data.transactions)
                    if (trx.order != null && trx.status.equals("OPEN") && trx.loginId.equalsIgnoreCase(SoapService.param(p, "loginId"))
                            && trx.posMachine.equalsIgnoreCase(SoapService.param(p, "posMachine")))
                        xml.append(orderXml(trx, price(trx)));
                reply.xml = result(method, xml);
                return reply;
            }
            case "GetDiscounts": {
                StringBuilder xml = new StringBuilder();
                for (Discount discount : data.discounts)
                    xml.append(discountXml(discount));
                reply.xml = result(method, xml);
                return reply;
            }
            case "GetCouponDiscount": {
                String number = SoapService.param(p, "couponNumber");
                for (Coupon coupon : data.coupons) {
                    if (coupon.number.equalsIgnoreCase(number)) {
                        if (coupon.used)
                            throw new SoapService.Fault("Coupon " + number + " is already used");
                        reply.xml = result(method, discountXml(data.discount(coupon.discountId)).replaceAll("^<DiscountsDTO>|</DiscountsDTO>$", ""));
                        return reply;
                    }
                }
                throw new SoapService.Fault("Coupon " + number + " not found");
            }
            case "GetTransactionProfiles": {
                String id = SoapService.param(p, "transactionProfileId");
                StringBuilder xml = new StringBuilder();
                for (Profile profile : data.transactionProfiles)
                    if (id.equals("-1") || id.equals(String.valueOf(profile.id)))
                        xml.append("<TransactionProfileDTO>").append(el("TransactionProfileId", profile.id))
                                .append(el("ProfileName", profile.name)).append(el("TaxPercentage", profile.taxPercentage))
                                .append(el("VerificationRequired", profile.verificationRequired)).append("</TransactionProfileDTO>");
                if (xml.length() == 0)
                    throw new SoapService.Fault("Transaction profile " + id + " not found");
                reply.xml = result(method, xml);
                return reply;
            }
            default:
                return null;
        }
    }

    // ---- reading the request ----

    /** The transaction of the request's transaction element, with the saved copy's lines, discounts and profile. */
    private Trx fromRequest(Element request, Map<String, String> p) throws SoapService.Fault {
        Element dto = child(request, "transaction");
        if (dto == null)
            throw new SoapService.Fault("Missing parameter transaction");
        Trx saved = data.find(text(dto, "TrxId"));
        if (saved == null && Integer.parseInt(text(dto, "TrxId")) > 0)
            throw new SoapService.Fault("Transaction " + text(dto, "TrxId") + " not found");
        Trx trx = new Trx();
        trx.id = saved == null ? -1 : saved.id;
        trx.status = saved == null ? "OPEN" : saved.status;
        trx.date = saved == null ? SoapService.param(p, "clientTime") : saved.date;
        trx.loginId = SoapService.param(p, "loginId");
        trx.posMachine = SoapService.param(p, "posMachine");
        int customerId = Integer.parseInt(SoapService.param(p, "customerId"));
        trx.customerId = customerId > -1 ? customerId : Integer.parseInt(text(dto, "CustomerId"));
        trx.cardNumber = text(dto, "CardNumber");
        trx.remarks = text(dto, "Remarks");
        trx.taxRuleId = text(dto, "TaxRuleId").isEmpty() && saved != null ? saved.taxRuleId : text(dto, "TaxRuleId");
        if (saved != null)
            for (Line line : saved.lines)
                trx.lines.add(line);
        for (Element element : elements(child(dto, "TrxLines"))) {
            Line line = new Line();
            line.guid = text(element, "Guid");
            boolean known = false;
            for (Line savedLine : trx.lines)
                known |= savedLine.guid.equals(line.guid);
            if (known)
                continue;
            line.parentGuid = text(element, "ParentGuid");
            line.productId = Integer.parseInt(text(element, "ProductId"));
            line.productName = text(element, "ProductName");
            line.cardNumber = text(element, "CardNumber");
            line.quantity = Double.parseDouble(text(element, "Quantity"));
            line.price = Double.parseDouble(text(element, "Price"));
            line.remarks = text(element, "Remarks");
            line.taxRuleId = text(element, "TaxRuleId");
            if (line.quantity <= 0)
                throw new SoapService.Fault("Invalid quantity for " + line.productName);
            trx.lines.add(line);
        }
        for (Element element : elements(child(dto, "AppliedDiscounts"))) {
            Applied applied = new Applied();
            applied.discountId = Integer.parseInt(text(element, "DiscountId"));
            applied.couponNumber = text(element, "CouponNumber");
            applied.variableAmount = text(element, "VariableDiscountAmount");
            applied.approvedBy = Integer.parseInt(text(element, "ApprovedBy"));
            applied.remarks = text(element, "Remarks");
            applied.lineGuid = text(element, "LineGuid");
            if (data.discount(applied.discountId) == null)
                throw new SoapService.Fault("Discount " + applied.discountId + " not found");
            trx.discounts.add(applied);
        }
        Element newDiscount = child(request, "discount");
        if (newDiscount != null && trx.discounts.isEmpty())
            throw new SoapService.Fault("Missing discount");
        for (int i = 0; saved != null && i < saved.discounts.size(); i++) {
            boolean sent = false;
            for (Applied applied : trx.discounts)
                sent |= applied.discountId == saved.discounts.get(i).discountId && applied.lineGuid.equals(saved.discounts.get(i).lineGuid);
            if (!sent)
                trx.discounts.add(i, saved.discounts.get(i));
        }
        for (Element element : elements(child(dto, "TrxPayments")))
            trx.payments.add(payment(element));
        Element order = child(dto, "OrderHeader");
        if (order != null) {
            trx.order = new Order();
            trx.order.id = Integer.parseInt(text(order, "OrderId"));
            trx.order.tableNumber = text(order, "TableNumber");
            trx.order.tableId = Integer.parseInt(text(order, "TableId"));
            trx.order.customerName = text(order, "CustomerName");
            trx.order.waiterName = text(order, "WaiterName");
            trx.order.remarks = text(order, "Remarks");
            trx.order.date = text(order, "OrderDate");
            trx.order.posMachine = text(order, "POSMachineName");
            trx.order.cardNumber = text(order, "CardNumber");
            trx.order.cardId = Integer.parseInt(text(order, "CardId"));
            if (trx.order.id == -1 && saved != null && saved.order != null)
                trx.order.id = saved.order.id;
        } else if (saved != null) {
            trx.order = saved.order;
        }
        return trx;
    }

    private Payment payment(Element element) {
        Payment payment = new Payment();
        payment.id = Integer.parseInt(text(element, "PaymentId"));
        payment.parentId = Integer.parseInt(text(element, "ParentPaymentId"));
        payment.paymentModeId = Integer.parseInt(text(element, "PaymentModeId"));
        payment.paymentMode = text(element, "PaymentMode");
        payment.amount = Double.parseDouble(text(element, "Amount"));
        String tip = text(element, "TipAmount");
        payment.tipAmount = tip.isEmpty() ? 0 : Double.parseDouble(tip);
        payment.cardNumber = text(element, "CreditCardNumber");
        payment.paymentCardNumber = text(element, "PaymentCardNumber");
        payment.reference = text(element, "Reference");
        payment.date = text(element, "PaymentDate");
        payment.ccResponseId = Integer.parseInt(text(element, "CCResponseId"));
        if (payment.ccResponseId == -1 && child(element, "CCTransactionsPGW") != null)
            payment.ccResponseId = CardPaymentCalls.record(state, child(element, "CCTransactionsPGW"));
        return payment;
    }

    private static List<Element> elements(Element parent) {
        List<Element> elements = new ArrayList<>();
        if (parent == null)
            return elements;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
                elements.add((Element) node);
        return elements;
    }

    private Trx saved(String trxId) throws SoapService.Fault {
        Trx trx = data.find(trxId);
        if (trx == null)
            throw new SoapService.Fault("Transaction " + trxId + " not found");
        return trx;
    }

    private void checkDiscount(Applied applied, Trx trx) throws SoapService.Fault {
        Discount discount = data.discount(applied.discountId);
        for (int i = 0; i < trx.discounts.size() - 1; i++)
            if (trx.discounts.get(i).discountId == applied.discountId && trx.discounts.get(i).lineGuid.equals(applied.lineGuid))
                throw new SoapService.Fault("Discount " + discount.name + " is already applied");
        if (discount.couponMandatory) {
            boolean valid = false;
            for (Coupon coupon : data.coupons)
                valid |= coupon.number.equalsIgnoreCase(applied.couponNumber) && coupon.discountId == discount.id && !coupon.used;
            if (!valid)
                throw new SoapService.Fault("Coupon " + applied.couponNumber + " is not valid for " + discount.name);
        }
        if (discount.remarksMandatory && applied.remarks.isEmpty())
            throw new SoapService.Fault("Remarks are mandatory for " + discount.name);
        if (discount.managerApproval) {
            boolean manager = false;
            for (State.User user : state.users)
                manager |= user.id == applied.approvedBy && user.manager;
            if (!manager)
                throw new SoapService.Fault(discount.name + " needs a manager's approval");
        }
    }

    // ---- pricing ----

    private PosDataCalls.Product product(int productId) {
        if (state.posData != null)
            for (PosDataCalls.Product product : state.posData.products)
                if (product.id == productId)
                    return product;
        return null;
    }

    /**
     * Prices the lines: each line's amount (unit price x quantity; a product's own price unless it
     * allows price override, is a modifier or combo part, or its price is entered; none for a combo's
     * part, which its combo's price pays for), the discounts and the tax on what is left (the line's
     * or transaction's profile, else the product's).
     * Returns {pre-tax, discount, tax, total, round off, net}.
     */
    private double[] price(Trx trx) {
        for (Line line : trx.lines) {
            PosDataCalls.Product product = product(line.productId);
            if (line.id == -1 && product != null && !product.allowPriceOverride && line.parentGuid.isEmpty()
                    && !product.type.equals("VARIABLECARD"))
                line.price = product.price;
            line.amount = inCombo(trx, line) ? 0 : round(line.price * line.quantity);
            line.discount = 0;
            line.discountIds = new ArrayList<>();
        }
        double discountTotal = 0;
        for (Applied applied : trx.discounts) {
            Discount discount = data.discount(applied.discountId);
            List<Line> targets = new ArrayList<>();
            double base = 0;
            for (Line line : trx.lines)
                if (applied.lineGuid.isEmpty() || applied.lineGuid.equals(line.guid)) {
                    targets.add(line);
                    base += line.amount - line.discount;
                }
            double wanted = discount.variable && !applied.variableAmount.isEmpty()
                    ? Math.min(Double.parseDouble(applied.variableAmount), base) : base * discount.percentage / 100;
            applied.amount = 0;
            for (Line line : targets) {
                // the last line takes what the rounded shares leave, so they add up to the discount
                double share = line == targets.get(targets.size() - 1) ? round(round(wanted) - applied.amount)
                        : base == 0 ? 0 : round(wanted * (line.amount - line.discount) / base);
                line.discount += share;
                line.discountIds.add(discount.id);
                applied.amount += share;
            }
            discountTotal += applied.amount;
        }
        double preTax = 0, tax = 0;
        for (Line line : trx.lines) {
            Profile profile = data.profile(line.taxRuleId.isEmpty() ? trx.taxRuleId : line.taxRuleId);
            PosDataCalls.Product product = product(line.productId);
            double rate = profile != null ? profile.taxPercentage : product != null ? product.taxPercentage : 0;
            line.tax = round((line.amount - line.discount) * rate / 100);
            preTax += line.amount;
            tax += line.tax;
        }
        double total = round(preTax - discountTotal + tax);
        double net = Math.round(total * 20) / 20.0;
        return new double[] { round(preTax), round(discountTotal), round(tax), total, round(net - total), net };
    }

    /** Whether the line is a part of a combo line of the transaction. */
    private boolean inCombo(Trx trx, Line line) {
        for (Line parent : trx.lines)
            if (parent.guid.equals(line.parentGuid) && product(parent.productId) != null && product(parent.productId).type.equals("COMBO"))
                return true;
        return false;
    }

    /** The transaction's receipt drawn as a PNG of the printer's width, Base64: its lines, totals and payments. */
    private String receipt(Trx trx, int width) {
        double[] amounts = price(trx);
        List<String> text = new ArrayList<>();
        text.add("Transaction " + trx.id + "  " + trx.date);
        if (trx.order != null && !trx.order.tableNumber.isEmpty())
            text.add("Tent/Table " + trx.order.tableNumber);
        for (Line line : trx.lines)
            text.add(String.format("%s x%.0f  %.2f", line.productName, line.quantity, line.amount));
        text.add(String.format("Total  %.2f", amounts[3]));
        for (Payment payment : trx.payments)
            text.add(String.format("%s  %.2f", payment.paymentMode, payment.amount));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(width, 100), 20 * text.size() + 10,
                java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(java.awt.Color.BLACK);
        for (int i = 0; i < text.size(); i++)
            graphics.drawString(text.get(i), 5, 20 * (i + 1));
        graphics.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static double paid(Trx trx) {
        double paid = 0;
        for (Payment payment : trx.payments)
            paid += payment.amount;
        return paid;
    }

    /** The order type group of the first line whose product's display group has one, -1 for none. */
    private int orderTypeGroup(Trx trx) {
        for (Line line : trx.lines) {
            PosDataCalls.Product product = product(line.productId);
            for (OrderTypeGroup group : data.orderTypeGroups)
                if (product != null && group.displayGroupIds.contains(product.displayGroupId))
                    return group.id;
        }
        return -1;
    }

    /** "OK" when the machine has a printer for the order's type group, else why not ("" without one). */
    private String printKot(Trx trx, String posMachine) {
        int group = orderTypeGroup(trx);
        if (group == -1)
            return "";
        State.PosMachine machine = state.findPosMachine(posMachine);
        if (state.posData != null && machine != null)
            for (PosDataCalls.PosPrinter printer : state.posData.posPrinters)
                if (printer.posMachineName.equals(machine.name) && printer.orderTypeGroupId == group && printer.active)
                    return "OK";
        return "No kitchen printer for order type group " + group;
    }

    // ---- saving ----

    private void save(Trx trx, double[] amounts, boolean settle) throws SoapService.Fault {
        if (trx.lines.isEmpty())
            throw new SoapService.Fault("The transaction has no lines");
        Trx saved = data.find(String.valueOf(trx.id));
        if (saved != null && saved.status.equals("CLOSED"))
            throw new SoapService.Fault("Transaction " + trx.id + " is closed");
        for (Payment payment : trx.payments)
            if (payment.id == -1)
                PaymentProcessors.chargeWallet(state, payment.paymentModeId, payment.cardNumber, payment.amount);
        if (trx.id == -1)
            trx.id = data.nextTrxId++;
        for (Line line : trx.lines)
            if (line.id == -1)
                line.id = data.nextLineId++;
        for (Payment payment : trx.payments)
            if (payment.id == -1) {
                payment.id = data.nextPaymentId++;
                debit(payment);
            }
        for (Applied applied : trx.discounts)
            for (Coupon coupon : data.coupons)
                if (coupon.number.equalsIgnoreCase(applied.couponNumber))
                    coupon.used = true;
        if (settle && paid(trx) >= amounts[5] - 0.005)
            trx.status = "CLOSED";
        if (trx.order != null) {
            if (trx.order.id == -1)
                trx.order.id = data.nextOrderId++;
            if (state.fnb != null)
                for (FnbCalls.Table table : state.fnb.tables)
                    if (table.id == trx.order.tableId)
                        table.trxId = trx.status.equals("CLOSED") ? -1 : trx.id;
        }
        data.transactions.remove(saved);
        data.transactions.add(trx);
        if (state.game != null) {
            GameCalls.Transaction listed = state.game.findTransaction(String.valueOf(trx.id));
            if (listed == null) {
                listed = new GameCalls.Transaction();
                listed.id = trx.id;
                listed.otp = String.format("%04d", (trx.id * 7919) % 10000);
                listed.date = trx.date;
                state.game.transactions.add(listed);
            }
            listed.netAmount = amounts[5];
            listed.customerId = trx.customerId;
            listed.lines.clear();
            for (Line line : trx.lines) {
                GameCalls.TrxLine listedLine = new GameCalls.TrxLine();
                listedLine.id = line.id;
                listedLine.guid = line.guid;
                listedLine.productId = line.productId;
                listedLine.productName = line.productName;
                listedLine.cardNumber = line.cardNumber;
                listed.lines.add(listedLine);
            }
        }
    }

    /**
     * A new payment with a debit card mode takes its amount off the game card it names: credits
     * first, then credit plus (a reversal puts it back on the credits).
     */
    private void debit(Payment payment) throws SoapService.Fault {
        if (state.posData == null || state.game == null || payment.paymentCardNumber == null || payment.paymentCardNumber.isEmpty())
            return;
        for (PosDataCalls.PaymentMode mode : state.posData.paymentModes)
            if (mode.id == payment.paymentModeId && mode.isDebitCard) {
                GameCalls.Card card = state.game.findCard(payment.paymentCardNumber);
                if (card == null || card.credits + card.creditPlus < payment.amount - 0.005)
                    throw new SoapService.Fault("Card " + payment.paymentCardNumber + " cannot pay " + money(payment.amount));
                double fromCredits = payment.amount < 0 ? payment.amount : Math.min(card.credits, payment.amount);
                card.credits = round(card.credits - fromCredits);
                card.creditPlus = round(card.creditPlus - (payment.amount - fromCredits));
            }
    }

    // ---- replies ----

    private String dto(Trx trx, double[] amounts, String printKotStatus) {
        StringBuilder xml = new StringBuilder();
        xml.append(el("TrxId", trx.id)).append(el("Status", trx.status)).append(el("TrxDate", trx.date))
                .append(el("OrderTypeGroupId", orderTypeGroup(trx)))
                .append(el("PreTaxAmount", money(amounts[0]))).append(el("DiscountAmount", money(amounts[1])))
                .append(el("Tax", money(amounts[2]))).append(el("TotalAmount", money(amounts[3])))
                .append(el("RoundOffAmount", money(amounts[4]))).append(el("NetAmount", money(amounts[5])))
                .append(el("PrintKotKDSStatus", printKotStatus)).append("<TrxLines>");
        for (Line line : trx.lines) {
            xml.append("<TrxLine>").append(el("DbLineId", line.id)).append(el("Guid", line.guid))
                    .append(el("ProductId", line.productId)).append(el("ProductName", line.productName))
                    .append(el("CardNumber", line.cardNumber)).append(el("Remarks", line.remarks))
                    .append(el("Quantity", line.quantity)).append(el("Price", money(line.price)))
                    .append(el("Tax", money(line.tax))).append(el("Amount", money(line.amount - line.discount + line.tax)))
                    .append("<DiscountIds>");
            for (int id : line.discountIds)
                xml.append(el("int", id));
            xml.append("</DiscountIds></TrxLine>");
        }
        xml.append("</TrxLines><DiscountsSummary>");
        List<Integer> summed = new ArrayList<>();
        for (Applied applied : trx.discounts) {
            if (summed.contains(applied.discountId))
                continue;
            summed.add(applied.discountId);
            Discount discount = data.discount(applied.discountId);
            double amount = 0;
            for (Applied same : trx.discounts)
                if (same.discountId == applied.discountId)
                    amount += same.amount;
            double percentage = amounts[0] == 0 ? 0 : round(amount * 100 / amounts[0]);
            xml.append("<DiscountsSummaryDTO>").append(el("DiscountId", discount.id)).append(el("DiscountName", discount.name))
                    .append(el("DisplayChar", discount.displayChar))
                    .append(el("DiscountPercentage", discount.variable ? money(percentage) : money(discount.percentage)))
                    .append(el("DiscountAmount", money(amount))).append("</DiscountsSummaryDTO>");
        }
        xml.append("</DiscountsSummary><TrxPayments>");
        for (Payment payment : trx.payments)
            xml.append("<TrxPayment>").append(el("PaymentId", payment.id)).append(el("CCResponseId", payment.ccResponseId)).append("</TrxPayment>");
        xml.append("</TrxPayments>").append(el("OrderId", trx.order == null ? -1 : trx.order.id));
        return xml.toString();
    }

    private String orderXml(Trx trx, double[] amounts) {
        Order order = trx.order;
        return "<OrderHeaderDTO>" + el("OrderId", order.id) + el("TableNumber", order.tableNumber) + el("CustomerName", order.customerName)
                + el("WaiterName", order.waiterName) + el("Remarks", order.remarks) + el("OrderStatus", trx.status)
                + el("OrderDate", order.date) + el("OrderAmount", money(amounts[5])) + el("TableId", order.tableId)
                + el("TrxId", trx.id) + el("POSMachineName", order.posMachine) + el("CardNumber", order.cardNumber)
                + el("CardId", order.cardId) + "</OrderHeaderDTO>";
    }

    private static String discountXml(Discount discount) {
        return "<DiscountsDTO>" + el("DiscountId", discount.id) + el("DiscountName", discount.name)
                + el("DiscountPercentage", money(discount.percentage)) + el("AutomaticApply", discount.autoApply)
                + el("CouponMandatory", discount.couponMandatory) + el("RemarksMandatory", discount.remarksMandatory)
                + el("VariableDiscounts", discount.variable) + el("ManagerApprovalRequired", discount.managerApproval)
                + el("DisplayInPOS", discount.displayInPos) + el("TransactionProfileId", discount.transactionProfileId)
                + "</DiscountsDTO>";
    }

    // ---- REST ----

    /**
     * GET Transaction/Transactions?transactionId= (the transaction with its lines, the waivers
     * signed for them and the attraction booking made with each), GET Transaction/OrderHeaders?orderStatus=&pageNumber=&pageSize= (the
     * orders of the transactions in that status, a page), POST
     * Transaction/TrxPOSPrinterOverrideRules (records the rules; data "" when done). null for
     * other paths.
     */
    public static Object[] rest(State state, String httpMethod, String path, Map<String, String> q, String authorization, String body) {
        Data data = state.transactions;
        boolean transactions = httpMethod.equals("GET") && path.equals("Transaction/Transactions");
        boolean orders = httpMethod.equals("GET") && path.equals("Transaction/OrderHeaders");
        boolean rules = httpMethod.equals("POST") && path.equals("Transaction/TrxPOSPrinterOverrideRules");
        if (data == null || !(transactions || orders || rules))
            return null;
        if (authorization == null || !state.tokens.containsKey(authorization))
            return json(401, "Unauthorized");
        TransactionCalls calls = new TransactionCalls(state, data);
        if (transactions) {
            Trx trx = data.find(q.get("transactionId"));
            if (trx == null)
                return json(404, "Transaction " + q.get("transactionId") + " not found");
            double[] amounts = calls.price(trx);
            List<Object> lines = new ArrayList<>();
            for (Line line : trx.lines) {
                List<Object> waivers = new ArrayList<>();
                if (state.surveys != null)
                    for (SurveyCalls.LineWaiver waiver : state.surveys.lineWaivers)
                        if (waiver.trxId == trx.id && waiver.lineId == line.id)
                            waivers.add(map("CustomerSignedWaiverId", waiver.customerSignedWaiverId, "WaiverSetDetailId",
                                    waiver.waiverSetDetailId, "ProductId", waiver.productId, "CustomerId", waiver.customerId));
                lines.add(map("TransactionId", trx.id, "LineId", line.id, "ProductId", line.productId, "ProductName", line.productName,
                        "Price", line.price, "Quantity", line.quantity, "Amount", round(line.amount - line.discount + line.tax),
                        "CardNumber", line.cardNumber, "AttractionBookingDTO", FnbCalls.bookingOfLine(state, trx.id, line.id),
                        "WaiverSignedDTOList", waivers));
            }
            List<Object> rows = new ArrayList<>();
            rows.add(map("TransactionId", trx.id, "TransactionDate", trx.date, "TransactionAmount", amounts[3],
                    "TransactionNetAmount", amounts[5], "CustomerId", trx.customerId, "Status", trx.status,
                    "TransactionLinesDTOList", lines));
            return json(200, rows);
        }
        if (orders) {
            String status = q.containsKey("orderStatus") ? q.get("orderStatus") : "OPEN";
            int pageNumber = q.containsKey("pageNumber") ? Integer.parseInt(q.get("pageNumber")) : 0;
            int pageSize = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 100;
            List<Object> rows = new ArrayList<>();
            for (Trx trx : data.transactions) {
                if (!trx.status.equalsIgnoreCase(status))
                    continue;
                Order order = trx.order;
                rows.add(map("OrderId", order == null ? -1 : order.id, "TableNumber", order == null ? "-1" : order.tableNumber,
                        "CustomerName", order == null ? "" : order.customerName, "WaiterName", order == null ? trx.loginId : order.waiterName,
                        "Remarks", order == null ? trx.remarks : order.remarks, "OrderStatus", trx.status,
                        "OrderDate", order == null ? trx.date : order.date, "OrderAmount", money(calls.price(trx)[5]),
                        "TableId", order == null ? -1 : order.tableId, "TrxId", trx.id,
                        "POSMachineName", order == null ? trx.posMachine : order.posMachine,
                        "CardNumber", order == null ? trx.cardNumber : order.cardNumber, "CardId", order == null ? -1 : order.cardId));
            }
            int from = Math.min(pageNumber * pageSize, rows.size());
            return json(200, rows.subList(from, Math.min(from + pageSize, rows.size())));
        }
        JsonArray posted = JsonParser.parseString(body).getAsJsonArray();
        for (JsonElement element : posted) {
            JsonObject rule = element.getAsJsonObject();
            if (data.find(rule.get("TransactionId").getAsString()) == null)
                return json(400, "Transaction " + rule.get("TransactionId").getAsString() + " not found");
        }
        for (JsonElement element : posted)
            data.printerOverrideRules.add(element.getAsJsonObject());
        return json(200, "");
    }

    private TransactionCalls(State state, Data data) {
        this.state = state;
        this.data = data;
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
}
