/*
 * Part of the stand-in POS server (see StubServer): the products a POS machine sells, as
 * GetProductList gives them: each product with its type, card and remarks settings, display
 * group, category, colours, image, barcode, modifier sets and, for a combo, its parts and the
 * categories its picks come from; with upsellProducts, the product offered instead of
 * productId. The products, display groups, categories and modifier sets are those of
 * stubs/server/posdata.json (State.posData).
 */
package com.talrero.stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class ProductCalls extends AreaCalls {

    public static class Category {
        public int id;
        public String name;
    }

    /** A modifier set: pick between minQuantity and maxQuantity (0: no limit) of its products. */
    public static class ModifierSet {
        public int id;
        public String name;
        public int minQuantity;
        public int maxQuantity;
        /** the first picks that are free */
        public int freeQuantity;
        public boolean showInPos = true;
        public List<Integer> productIds = new ArrayList<>();
        /** the set whose picks go with this set's, -1: none */
        public int parentModifierSetId = -1;
    }

    /** A product a combo always includes, and how many of it. */
    public static class ComboPart {
        public int productId;
        public int quantity;
    }

    /** A category a combo's picks come from, and how many picks in all. */
    public static class ComboCategory {
        public int categoryId;
        public int quantity;
    }

    private final State state;

    public ProductCalls(State state) {
        this.state = state;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        if (!method.equals("GetProductList"))
            return null;
        State.PosMachine machine = state.findPosMachine(SoapService.param(p, "macAddress"));
        if (machine == null || !machine.active)
            throw new SoapService.Fault("POS machine " + SoapService.param(p, "macAddress") + " is not registered");
        String transactionTime = SoapService.param(p, "transactionTime");
        try {
            LocalDateTime.parse(transactionTime);
        } catch (DateTimeParseException e) {
            throw new SoapService.Fault("transactionTime " + transactionTime + " is not a date and time");
        }
        PosDataCalls.Data data = state.posData;
        boolean activeOnly = Boolean.parseBoolean(SoapService.param(p, "activeProductsOnly"));
        int displayGroupId = Integer.parseInt(SoapService.param(p, "displayGroupId"));
        int categoryId = Integer.parseInt(SoapService.param(p, "categoryId"));
        StringBuilder xml = new StringBuilder();
        if (Boolean.parseBoolean(SoapService.param(p, "upsellProducts"))) {
            // the product offered instead of productId, when it has one on sale
            PosDataCalls.Product product = product(data, Integer.parseInt(SoapService.param(p, "productId")));
            PosDataCalls.Product offer = product == null ? null : product(data, product.upsellProductId);
            if (offer != null && (offer.active || !activeOnly))
                xml.append(productXml(data, offer));
        } else {
            for (PosDataCalls.Product product : data.products)
                if ((product.active || !activeOnly) && (displayGroupId == -1 || product.displayGroupId == displayGroupId)
                        && (categoryId == -1 || product.categoryId == categoryId))
                    xml.append(productXml(data, product));
        }
        SoapService.Reply reply = new SoapService.Reply();
        reply.xml = result(method, xml);
        return reply;
    }

    private static String productXml(PosDataCalls.Data data, PosDataCalls.Product product) {
        StringBuilder xml = new StringBuilder("<Product>");
        Category category = category(data, product.categoryId);
        xml.append(el("ProductId", product.id)).append(el("ProductName", product.name)).append(el("Description", product.description))
                .append(el("ProductType", product.type)).append(el("Price", product.price)).append(el("CardProduct", product.cardProduct))
                .append(el("AutoGenerateCardNumber", product.autoGenerateCardNumber))
                .append(el("TrxLineRemarksMandatory", product.lineRemarksMandatory))
                .append(el("TrxHeaderRemarksMandatory", product.headerRemarksMandatory))
                .append(el("InvokeCustomerRegistration", product.customerRegistration))
                .append(el("DisplayGroupId", product.displayGroupId)).append(el("DisplayGroup", displayGroupName(data, product.displayGroupId)))
                .append(el("CategoryId", product.categoryId)).append(el("CategoryName", category == null ? "" : category.name))
                .append(el("ButtonColor", product.buttonColor)).append(el("TextColor", product.textColor))
                .append(el("ImageFileName", product.imageFileName)).append(el("Barcode", product.barcode))
                .append(el("TaxPercentage", product.taxPercentage)).append(el("DisplayInPOS", yn(product.displayInPos)))
                .append(el("WaiverSetId", product.waiverSetId)).append(el("AllowPriceOverride", product.allowPriceOverride))
                .append(el("GroupMeal", product.groupMeal)).append(el("QuantityPrompt", product.quantityPrompt));
        xml.append("<ModifierSets>");
        for (int setId : product.modifierSetIds)
            xml.append(modifierSetXml(data, modifierSet(data, setId)));
        xml.append("</ModifierSets><ComboProducts>");
        for (ComboPart part : product.comboProducts)
            xml.append("<ComboProduct>").append(el("ProductId", part.productId)).append(el("Quantity", part.quantity)).append("</ComboProduct>");
        xml.append("</ComboProducts><ComboCategories>");
        for (ComboCategory comboCategory : product.comboCategories) {
            Category pickCategory = category(data, comboCategory.categoryId);
            xml.append("<ComboCategory>").append(el("CategoryId", comboCategory.categoryId))
                    .append(el("CategoryName", pickCategory == null ? "" : pickCategory.name)).append(el("Quantity", comboCategory.quantity))
                    .append("</ComboCategory>");
        }
        return xml.append("</ComboCategories></Product>").toString();
    }

    private static String modifierSetXml(PosDataCalls.Data data, ModifierSet set) {
        StringBuilder xml = new StringBuilder("<ModifierSet>");
        xml.append(el("ModifierSetId", set.id)).append(el("ModifierSetName", set.name)).append(el("MinQuantity", set.minQuantity))
                .append(el("MaxQuantity", set.maxQuantity)).append(el("FreeQuantity", set.freeQuantity)).append(el("ShowInPOS", yn(set.showInPos)))
                .append("<ModifierProductIds>");
        for (int productId : set.productIds)
            xml.append(el("int", productId));
        xml.append("</ModifierProductIds><ParentModifierSet>");
        if (set.parentModifierSetId != -1)
            xml.append(modifierSetXml(data, modifierSet(data, set.parentModifierSetId)).replaceAll("^<ModifierSet>|</ModifierSet>$", ""));
        return xml.append("</ParentModifierSet></ModifierSet>").toString();
    }

    private static String yn(boolean value) {
        return value ? "Y" : "N";
    }

    private static PosDataCalls.Product product(PosDataCalls.Data data, int id) {
        for (PosDataCalls.Product product : data.products)
            if (product.id == id)
                return product;
        return null;
    }

    private static Category category(PosDataCalls.Data data, int id) {
        for (Category category : data.categories)
            if (category.id == id)
                return category;
        return null;
    }

    private static ModifierSet modifierSet(PosDataCalls.Data data, int id) {
        for (ModifierSet set : data.modifierSets)
            if (set.id == id)
                return set;
        throw new IllegalStateException("Modifier set " + id + " is not in the data");
    }

    private static String displayGroupName(PosDataCalls.Data data, int id) {
        for (PosDataCalls.DisplayGroup group : data.displayGroups)
            if (group.id == id)
                return group.name;
        return "";
    }
}
