package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.product.ComboProduct;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.ProductsFilterParams;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupDTO;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupList;
import com.talrero.parafaithhlibrary.product.modifier.PurchasableModifierSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The POS product list as the products screen reads it: the products the login stored, with
 * their modifier sets, combo parts and settings; the display groups' looks; and the upsell
 * offer the server has for a product.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest extends StandInTestBase {

    private static final String MAC = "02:00:00:00:00:00";

    private ProductList storedAtLogin() throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, "manager", "manager1");
        return new ProductList(pref(164));
    }

    @Test
    public void theStoredListKeepsModifiersCombosAndSettings() throws Exception {
        ProductList products = storedAtLogin();

        // a pizza slice: toppings, each picked with a size
        ProductWithModifier pizza = (ProductWithModifier) products.getProductById(203);
        PurchasableModifierSet toppings = pizza.getModifierSetList().get(0);
        assertEquals("Toppings", toppings.getModifierSetName());
        assertEquals(2, toppings.getMaxSelectableModsCount());
        assertEquals(1, toppings.getFreeModsCount());
        assertEquals(List.of("Extra Cheese", "Mushrooms"), names(toppings.getModifierProductList()));
        assertEquals("Size", toppings.getParentModifierSet().getModifierSetName());
        assertEquals(List.of("Small", "Large"), names(toppings.getParentModifierSet().getModifierProductList()));
        assertEquals("Pizza", pizza.getCategoryName());
        assertEquals("Food", pizza.getDisplayGroup());

        // a combo: a slice and two drinks of the Drinks category
        ComboProduct combo = (ComboProduct) products.getProductById(208);
        assertEquals(203, combo.getComboProducts().get(0).getProductId());
        assertEquals(1.0, combo.getComboProducts().get(0).getPurchasableQuantity(), 0);
        assertEquals("Toppings", combo.getComboProducts().get(0).getModifierSetList().get(0).getModifierSetName());
        assertEquals("Drinks", combo.getComboSelectionList().get(0).getCategoryName());
        assertEquals(2, combo.getComboSelectionList().get(0).getPurchasableQuantity());
        assertTrue(products.getProductById(215).isGroupMeal && products.getProductById(215).quantityPrompt);
        assertEquals(List.of("Cola", "Lemonade"), names(products.getCategoryProducts(6)));
        assertNull(products.getCategoryProducts(99));

        // the food group shows no modifiers; a barcode finds its product
        List<String> food = names(products.getDisplayGroupProducts(2));
        assertTrue(food.contains("Pizza Combo"));
        assertFalse(food.contains("Extra Cheese"));
        assertEquals("Cola", products.getProduct("100209").getProductName());
        assertNull(products.getProduct("999"));

        // card products and remarks
        Product newCard = products.getProductById(201);
        assertTrue(newCard.isCardProduct() && newCard.isInvokeCustomerRegistration());
        assertEquals("NEW", newCard.getProductType());
        assertEquals("0,102,204", newCard.getButtonColor());
        assertTrue(products.getProductById(204).isTrxLineRemarksMandatory());
        assertEquals(1, products.getProductById(204).getWaiverSetDTO().getWaiverSetId());

        DisplayGroupDTO cards = new DisplayGroupList(pref(124)).get(0);
        assertEquals("Game Cards", cards.getDisplayGroup());
        assertEquals("255,255,255", cards.getTextColor());
    }

    @Test
    public void theServerOffersTheUpsellProductOfAProduct() throws Exception {
        ProductList products = storedAtLogin();
        Server posServer = new Server(RuntimeEnvironment.getApplication());

        Product offer = products.fetchUpSellProduct(posServer, upsellOf(201));
        assertEquals(206, offer.getProductId());
        assertEquals("New Card + 10 Credits", offer.getProductName());
        assertTrue(offer.isCardProduct());

        // no offer for a recharge
        assertEquals(-1, products.fetchUpSellProduct(posServer, upsellOf(202)).getProductId());

        // an offer taken off sale is not made
        synchronized (server.getState()) {
            for (com.talrero.stubserver.PosDataCalls.Product product : server.getState().posData.products)
                if (product.id == 206)
                    product.active = false;
        }
        assertEquals(-1, products.fetchUpSellProduct(posServer, upsellOf(201)).getProductId());
    }

    private static ProductsFilterParams upsellOf(int productId) {
        return new ProductsFilterParams(MAC, "", "2026-01-01T10:00:00", "Tablet", true, -1, false, -1, true, productId);
    }

    private static List<String> names(List<? extends Product> products) {
        List<String> names = new ArrayList<>();
        for (Product product : products)
            names.add(product.getProductName());
        return names;
    }
}
