/*
 * Part of the stand-in POS server (see StubServer): the data a POS machine fetches at login.
 * SOAP methods: display groups, payment modes, facilities, screen savers and customer terms
 * (products: ProductCalls); REST (see rest()): configuration lookups, printers, POS machines with their printers,
 * printer override rules and options, and waiver sets. Its data is seeded from
 * stubs/server/posdata.json, next to data.json, and kept in State.posData; the POS machines and
 * users are State's.
 */
package com.talrero.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.google.gson.GsonBuilder;

public class PosDataCalls extends AreaCalls {

    /** The POS data. */
    public static class Data {
        public List<DisplayGroup> displayGroups = new ArrayList<>();
        public List<Product> products = new ArrayList<>();
        public List<PaymentMode> paymentModes = new ArrayList<>();
        public List<Facility> facilities = new ArrayList<>();
        public List<ScreenSaver> screenSavers = new ArrayList<>();
        public List<TermsAndConditions> termsAndConditions = new ArrayList<>();
        public List<Lookup> lookups = new ArrayList<>();
        public List<Printer> printers = new ArrayList<>();
        public List<PosPrinter> posPrinters = new ArrayList<>();
        public List<OverrideOption> overrideOptions = new ArrayList<>();
        public List<OverrideRule> overrideRules = new ArrayList<>();
        public List<WaiverSet> waiverSets = new ArrayList<>();
        /** product categories and modifier sets, see ProductCalls */
        public List<ProductCalls.Category> categories = new ArrayList<>();
        public List<ProductCalls.ModifierSet> modifierSets = new ArrayList<>();
    }

    public static class DisplayGroup {
        public int id;
        public String name;
        public int sortOrder;
        /** "r,g,b", "" for the default */
        public String buttonColor = "";
        public String textColor = "";
        /** under stubs/server/images, "" for none */
        public String imageFileName = "";
    }

    public static class Product {
        public int id;
        public String name;
        public double price;
        public int displayGroupId;
        /** -1: none */
        public int categoryId = -1;
        /** -1: none */
        public int waiverSetId = -1;
        public boolean active;
        public String description = "";
        /** MANUAL, COMBO, NEW, CARDSALE, RECHARGE, VARIABLECARD ... */
        public String type = "MANUAL";
        public boolean cardProduct;
        public boolean autoGenerateCardNumber;
        public boolean lineRemarksMandatory;
        public boolean headerRemarksMandatory;
        public boolean customerRegistration;
        /** "r,g,b", "" for the default */
        public String buttonColor = "";
        public String textColor = "";
        /** under stubs/server/images, "" for none */
        public String imageFileName = "";
        public String barcode = "";
        public double taxPercentage;
        /** false for products sold only as modifiers or combo parts */
        public boolean displayInPos = true;
        public boolean allowPriceOverride;
        public boolean groupMeal;
        public boolean quantityPrompt;
        public List<Integer> modifierSetIds = new ArrayList<>();
        public List<ProductCalls.ComboPart> comboProducts = new ArrayList<>();
        public List<ProductCalls.ComboCategory> comboCategories = new ArrayList<>();
        /** the product offered instead, -1: none */
        public int upsellProductId = -1;
    }

    public static class PaymentMode {
        public int id;
        public String name;
        public boolean isCash;
        public boolean isCreditCard;
        public boolean isDebitCard;
        /** -1: no gateway */
        public int gatewayId = -1;
        public String gateway = "";
        public boolean managerApproval;
        /** a wallet gateway (ALIPAY, WECHAT) paid by scanning the customer's code */
        public boolean qrCodeEnabled;
        /** a debit card mode whose cards are shown as QR codes to scan */
        public boolean qrCode;
    }

    public static class Facility {
        public int id;
        public String name;
        /** rows and columns of its table grid */
        public int maxRows;
        public int maxColumns;
        /** MAC addresses of the POS machines that serve it */
        public List<String> posMachines = new ArrayList<>();
    }

    public static class ScreenSaver {
        public String posName;
        public String fileName;
        public int displaySeconds;
    }

    public static class TermsAndConditions {
        public int richContentId;
        public String imageName;
        public int siteId;
        public String channel;
        public String contentType;
    }

    public static class Lookup {
        public String name;
        public List<LookupValue> values = new ArrayList<>();
    }

    public static class LookupValue {
        public int id;
        public String value;
        public String description;
    }

    public static class Printer {
        public int id;
        public String name;
        public String location;
        /** a PRINTER_PAPER_SIZE lookup value id */
        public int paperSizeId;
        public boolean active;
    }

    public static class PosPrinter {
        public int id;
        public String posMachineName;
        public int printerId;
        /** a PRINTER_TYPE lookup value id */
        public int printerTypeId;
        public int orderTypeGroupId;
        public int printTemplateId;
        public boolean active;
    }

    public static class OverrideOption {
        public int id;
        public String name;
        public String description;
        public boolean active;
    }

    public static class OverrideRule {
        public int id;
        public int posPrinterId;
        public int optionId;
        public String itemCode;
        public boolean defaultOption;
        public boolean active;
    }

    public static class WaiverSet {
        public int id;
        public String name;
        public String description;
        public boolean active;
        public List<WaiverDetail> details = new ArrayList<>();
        public List<SigningOption> signingOptions = new ArrayList<>();
    }

    public static class WaiverDetail {
        public int id;
        public String name;
        public String fileName;
        public int validForDays;
        public String effectiveDate;
        public boolean active;
    }

    public static class SigningOption {
        public int id;
        public int lookupValueId;
        public String name;
        public String description;
    }

    private final State state;
    private final Data data;

    public PosDataCalls(State state) {
        data = load("posdata.json", Data.class);
        this.state = state;
        state.posData = data;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        switch (method) {
            case "GetDisplayGroups": {
                posMachine(p);
                SoapService.user(state, p);
                List<DisplayGroup> groups = new ArrayList<>(data.displayGroups);
                groups.sort(Comparator.comparingInt(g -> g.sortOrder));
                StringBuilder xml = new StringBuilder();
                for (DisplayGroup group : groups)
                    xml.append(item("DisplayGroup", "Id", group.id, "Name", group.name, "SortOrder", group.sortOrder, "ButtonColor",
                            group.buttonColor, "TextColor", group.textColor, "ImageFileName", group.imageFileName));
                return reply(method, xml);
            }
            case "GetPaymentModes": {
                StringBuilder xml = new StringBuilder();
                for (PaymentMode mode : data.paymentModes)
                    xml.append(item("PaymentMode", "PaymentModeId", mode.id, "PaymentMode", mode.name, "IsCash", mode.isCash,
                            "IsCreditCard", mode.isCreditCard, "IsDebitCard", mode.isDebitCard, "PaymentGatewayId", mode.gatewayId,
                            "PaymentGateway", mode.gateway, "ManagerApprovalRequired", mode.managerApproval,
                            "CreditCardEnabledWithQrCodeOption", mode.qrCodeEnabled, "IsQRCode", mode.qrCode ? "Y" : "N"));
                return reply(method, xml);
            }
            case "GetFacilities": {
                State.PosMachine machine = posMachine(p);
                StringBuilder xml = new StringBuilder();
                for (Facility facility : data.facilities)
                    for (String mac : facility.posMachines)
                        if (mac.equalsIgnoreCase(machine.macAddress))
                            xml.append(item("Facility", "FacilityId", facility.id, "FacilityName", facility.name,
                                    "MaxRowIndex", facility.maxRows, "MaxColumnIndex", facility.maxColumns));
                return reply(method, xml);
            }
            case "GetScreenSavers": {
                String posName = SoapService.param(p, "posName");
                StringBuilder xml = new StringBuilder();
                for (ScreenSaver saver : data.screenSavers)
                    if (saver.posName.equalsIgnoreCase(posName))
                        xml.append(item("ScreenSaver", "FileName", saver.fileName, "DisplaySeconds", saver.displaySeconds));
                return reply(method, xml);
            }
            case "GetCustomerTermsAndConditions": {
                String siteId = SoapService.param(p, "siteId");
                if (!state.isKnownSite(siteId))
                    throw new SoapService.Fault("Site " + siteId + " not found");
                StringBuilder xml = new StringBuilder();
                for (TermsAndConditions terms : data.termsAndConditions)
                    if (terms.siteId == state.site.id && terms.channel.equalsIgnoreCase(SoapService.param(p, "channel"))
                            && terms.contentType.equalsIgnoreCase(SoapService.param(p, "contentType"))) {
                        xml.append(item(null, "RichContentId", terms.richContentId, "ImageName", terms.imageName));
                        break;
                    }
                return reply(method, xml);
            }
            default:
                return null;
        }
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

    /** <element><name>value</name>...</element>; no wrapping element when element is null. */
    private static String item(String element, Object... namesAndValues) {
        StringBuilder xml = new StringBuilder(element == null ? "" : "<" + element + ">");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = String.valueOf(namesAndValues[i + 1]);
            xml.append('<').append(namesAndValues[i]).append('>').append(SoapService.escape(value)).append("</").append(namesAndValues[i]).append('>');
        }
        return xml.append(element == null ? "" : "</" + element + ">").toString();
    }

    /*
     * REST
     */

    /**
     * Answers the REST API paths of this area ({HTTP status, JSON}), or null for other paths.
     * Every call needs a web API token the REST login issued.
     */
    public static Object[] rest(State state, String httpMethod, String path, Map<String, String> q, String authorization) {
        Data data = state.posData;
        path = path.replaceFirst("^/+", "");
        if (data == null || !httpMethod.equals("GET") || !Arrays.asList("Configuration/Lookups", "Print/Printers", "POS/POSMachines",
                "POS/POSPrinterOverrideRules", "POS/POSPrinterOverrideOptions", "Product/Waivers").contains(path))
            return null;
        if (authorization == null || !state.tokens.containsKey(authorization))
            return json(401, "Unauthorized");
        List<Object> rows = new ArrayList<>();
        switch (path) {
            case "Configuration/Lookups": {
                for (Lookup lookup : data.lookups) {
                    if (!lookup.name.equals(q.get("lookupName")))
                        continue;
                    List<Object> values = new ArrayList<>();
                    for (LookupValue value : lookup.values)
                        values.add(map("LookupValueId", value.id, "LookupValue", value.value, "Description", value.description));
                    rows.add(map("LookupName", lookup.name, "LookupValuesDTOList", values));
                }
                if (rows.isEmpty())
                    return json(404, "Lookup " + q.get("lookupName") + " not found");
                break;
            }
            case "Print/Printers":
                for (Printer printer : data.printers)
                    if (printer.active || !"true".equalsIgnoreCase(q.get("isActive")))
                        rows.add(map("PrinterId", printer.id, "PrinterName", printer.name, "PrinterLocation", printer.location,
                                "PaperSizeId", printer.paperSizeId, "IsActive", printer.active));
                break;
            case "POS/POSMachines": {
                if (!state.isKnownSite(q.get("siteId")))
                    return json(400, "Site " + q.get("siteId") + " not found");
                for (State.PosMachine machine : state.posMachines) {
                    int machineId = machine.id;
                    if (q.containsKey("posMachineId") && !q.get("posMachineId").equals(String.valueOf(machineId)))
                        continue;
                    if (q.containsKey("posMachineName") && !q.get("posMachineName").equalsIgnoreCase(machine.name))
                        continue;
                    List<Object> printers = new ArrayList<>();
                    if ("true".equalsIgnoreCase(q.get("buildChildRecords")))
                        for (PosPrinter posPrinter : data.posPrinters)
                            if (posPrinter.posMachineName.equalsIgnoreCase(machine.name) && (posPrinter.active || !"true".equalsIgnoreCase(q.get("loadActiveChild")))) {
                                Printer printer = printer(data, posPrinter.printerId);
                                printers.add(map("POSPrinterId", posPrinter.id, "PrinterId", posPrinter.printerId, "SecondaryPrinterId", -1,
                                        "OrderTypeGroupId", posPrinter.orderTypeGroupId, "POSMachineId", machineId, "POSTypeId", -1,
                                        "PrintTemplateId", posPrinter.printTemplateId, "PrinterName", printer == null ? "" : printer.name,
                                        "PrinterLocation", printer == null ? "" : printer.location, "IsActive", posPrinter.active,
                                        "GUID", "pos-printer-" + posPrinter.id, "SiteId", state.site.id, "PrinterTypeId", posPrinter.printerTypeId));
                            }
                    rows.add(map("POSMachineId", machineId, "POSName", machine.name, "IsActive", machine.active, "PosPrinterDtoList", printers));
                }
                break;
            }
            case "POS/POSPrinterOverrideRules": {
                List<String> ids = idList(q.get("posPrinterIdList"));
                for (OverrideRule rule : data.overrideRules)
                    if (ids.contains(String.valueOf(rule.posPrinterId)))
                        rows.add(map("POSPrinterOverrideRuleId", rule.id, "POSPrinterId", rule.posPrinterId, "POSPrinterOverrideOptionId", rule.optionId,
                                "OptionItemCode", rule.itemCode, "ItemSourceColumnGuid", "", "DefaultOption", rule.defaultOption,
                                "IsActive", rule.active, "SiteId", state.site.id, "MasterEntityId", rule.id, "Guid", "override-rule-" + rule.id));
                break;
            }
            case "POS/POSPrinterOverrideOptions": {
                List<String> ids = idList(q.get("optionIdList"));
                for (OverrideOption option : data.overrideOptions)
                    if (ids.contains(String.valueOf(option.id)))
                        rows.add(map("POSPrinterOverrideOptionId", option.id, "OptionName", option.name, "OptionDescription", option.description,
                                "IsActive", option.active, "SiteId", state.site.id, "MasterEntityId", option.id, "Guid", "override-option-" + option.id));
                break;
            }
            case "Product/Waivers": {
                boolean activeChildren = "true".equalsIgnoreCase(q.get("loadActiveChildRecords"));
                for (WaiverSet set : data.waiverSets) {
                    List<Object> details = new ArrayList<>();
                    for (WaiverDetail detail : set.details)
                        if (detail.active || !activeChildren)
                            details.add(map("WaiverSetDetailId", detail.id, "WaiverSetId", set.id, "Name", detail.name,
                                    "WaiverFileName", detail.fileName, "ValidForDays", detail.validForDays, "EffectiveDate", detail.effectiveDate,
                                    "IsActive", detail.active, "Site_id", state.site.id));
                    List<Object> options = new ArrayList<>();
                    for (SigningOption option : set.signingOptions)
                        options.add(map("Id", option.id, "WaiverSetId", set.id, "LookupValueId", option.lookupValueId,
                                "OptionName", option.name, "OptionDescription", option.description, "Site_id", state.site.id));
                    rows.add(map("WaiverSetId", set.id, "Name", set.name, "IsActive", set.active, "Description", set.description,
                            "Site_id", state.site.id, "WaiverSetDetailDTOList", details, "WaiverSetSigningOptionDTOList", options));
                }
                break;
            }
        }
        return json(200, rows);
    }

    private static Printer printer(Data data, int id) {
        for (Printer printer : data.printers)
            if (printer.id == id)
                return printer;
        return null;
    }

    private static List<String> idList(String ids) {
        return ids == null ? new ArrayList<>() : Arrays.asList(ids.split(","));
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
        return new Object[] { status, new GsonBuilder().disableHtmlEscaping().create().toJson(json) };
    }
}
