package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.stubserver.GameCalls;
import com.talrero.stubserver.PosDataCalls;
import com.talrero.stubserver.ProductCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sale as a POS user makes it: logged in on a POS device, the card screen's Products (with a
 * card or without), the products screen's groups, prompts and order, and the screens it opens.
 * The device shows three products a row (key 110, as the POS configuration sets it) and reads
 * cards by NFC (key 101).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest extends StandInTestBase {

    /**
     * The tag id every tapped card here carries. sellCardProducts expects the screen to show it as
     * card number 1A2B3C4D, and the survey step expects it to belong to customer 1.
     */
    private static final byte[] CARD = { 0x1A, 0x2B, 0x3C, 0x4D };

    /**
     * The first grid holds the card screen's default products. Opening Food replaces them, and the
     * search field is expected to match "PIZZA" against "Pizza Slice" and "Pizza Combo" only.
     */
    @Test
    public void browseGroupsSearchImagesAndRefresh() throws Exception {
        ProductsActivity screen = open(withoutCard(cardScreen())).get();
        assertEquals(List.of("New Card", "Recharge 20", "New Card + 10 Credits", "Variable Recharge"), shown(screen));
        openGroup(screen, "Food");
        assertEquals(List.of("Pizza Slice", "Pizza Combo", "Cola", "Lemonade", "Party Meal", "Beer"), shown(screen));

        // the slice's picture comes from the server's images
        Button slice = grid(screen).getChildAt(0).findViewById(R.id.buttonAddProduct);
        // The picture arrives after the grid is built, so the test waits for the top compound
        // drawable (index 1) before measuring it.
        StandIn.waitFor(() -> slice.getCompoundDrawables()[1] != null);
        assertEquals(96, slice.getCompoundDrawables()[1].getIntrinsicWidth()); // pizza.png

        ((EditText) screen.findViewById(R.id.productsSearchButton)).setText("PIZZA");
        assertEquals(List.of("Pizza Slice", "Pizza Combo"), shown(screen));

        // the screen shows the products the login kept (key 164) until Refresh fetches them again
        synchronized (server.getState()) {
            product(209).name = "Cola Zero";
        }
        screen.findViewById(R.id.refreshButton).performClick();
        // Refresh counts as done once preference 164 holds the new name. idle lets the screen
        // apply it, and Food is reopened so the grid lists that group from the fetched data.
        StandIn.waitFor(() -> screen.getSharedPreferences("HandheldPreferences", 0).getString("164", "").contains("Cola Zero"));
        idle();
        openGroup(screen, "Food");
        assertTrue(shown(screen).contains("Cola Zero"));
    }

    @Test
    public void addToTheOrder() throws Exception {
        // Modifier set 1 is held to exactly one pick, so that both the "at least" and the "at
        // most" messages can be reached. Product 210 is made to demand header remarks, which the
        // transaction remarks prompt below checks.
        synchronized (server.getState()) {
            for (ProductCalls.ModifierSet set : server.getState().posData.modifierSets)
                if (set.id == 1) { // one topping, no fewer, no more; the first free
                    set.minQuantity = 1;
                    set.maxQuantity = 1;
                }
            product(210).headerRemarksMandatory = true;
        }
        ProductsActivity screen = open(withoutCard(cardScreen())).get();
        openGroup(screen, "Food");

        // a slice with its modifiers: at least one topping, at most one, and its size
        AlertDialog modifiers = pick(screen, "Pizza Slice");
        // Confirming with no topping shows the minimum message in a second dialog. Its OK returns
        // to the modifiers dialog, which stays open.
        modifiers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Toppings: pick at least 1 (0 picked).", message(dialogAfter(modifiers)));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewGroup toppings = (ViewGroup) ((ViewGroup) modifiers.findViewById(R.id.modifiersLayout)).getChildAt(0);
        // Ticking a second topping goes over the maximum of one.
        toppings.getChildAt(0).performClick();
        toppings.getChildAt(1).performClick();
        assertEquals("Toppings: pick at most 1.", message(dialogAfter(modifiers)));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((ViewGroup) ((ViewGroup) modifiers.findViewById(R.id.parentModifiersLayout)).getChildAt(0)).getChildAt(1).performClick();
        // Child 1 of the first parent modifier group has just been chosen. Confirming now adds the
        // slice row and its "->Large - Extra Cheese" child row.
        modifiers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 2);

        // a beer, once the customer's age is confirmed
        AlertDialog age = pick(screen, "Beer");
        // Beer raises the age check first, and its OK adds the beer as row 3.
        assertEquals(screen.getString(R.string.ageVerificationCaption), title(age));
        age.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 3);

        // A barcode adds product 209 (Cola) without the grid. It is the row that becomes third
        // once the beer is deleted.
        screen.onBarcodeRead("100209");
        waitRows(screen, 4);

        // the remarks the products ask for: the transaction's, then a line's
        AlertDialog header = pick(screen, "Lemonade");
        // Both remark prompts use an EditText as the dialog's view, and only their hints tell them
        // apart.
        assertEquals("Enter remarks for transaction", ((EditText) shadowOf(header).getView()).getHint().toString());
        ((EditText) shadowOf(header).getView()).setText("Birthday party");
        header.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 5);
        openGroup(screen, "Attractions");
        AlertDialog line = pick(screen, "Go Kart Ride");
        assertEquals("Enter remarks for product", ((EditText) shadowOf(line).getView()).getHint().toString());
        ((EditText) shadowOf(line).getView()).setText("Helmet M");
        line.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 6);

        // a combo: the slice's topping, then two drinks of the Drinks category
        openGroup(screen, "Food");
        // The combo first asks for its slice's topping, where child 1 ends up as "-->Mushrooms".
        // Then it asks for the Drinks category.
        AlertDialog comboSlice = pick(screen, "Pizza Combo");
        ((ViewGroup) ((ViewGroup) comboSlice.findViewById(R.id.modifiersLayout)).getChildAt(0)).getChildAt(1).performClick();
        comboSlice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog drinks = dialogAfter(comboSlice);
        assertEquals("Drinks", title(drinks));
        // One each of the category's first two drinks. The combo adds five rows: itself, the
        // slice, its topping and the two drinks, so 6 + 5 = 11.
        pickQuantity(drinks, 0, "1");
        pickQuantity(drinks, 1, "1");
        drinks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 11);

        // a group meal for two: each shares the slices; six drinks
        AlertDialog quantity = pick(screen, "Party Meal");
        ((EditText) shadowOf(quantity).getView()).setText("2");
        // A quantity of 2 brings two sharing dialogs, one after the other, each picking topping 0.
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Starting from the quantity dialog makes dialogAfter wait for the first sharing dialog to
        // replace it.
        AlertDialog share = quantity;
        for (int i = 0; i < 2; i++) {
            share = dialogAfter(share);
            ((ViewGroup) ((ViewGroup) share.findViewById(R.id.modifiersLayout)).getChildAt(0)).getChildAt(0).performClick();
            share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // After both shares, the drinks pick follows. Six colas and the meal, two slices and their
        // toppings add 6 rows: 11 + 6 = 17.
        AlertDialog mealDrinks = dialogAfter(share);
        pickQuantity(mealDrinks, 0, "6");
        mealDrinks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 17);

        // a remark from the beer row's menu
        ShadowAlertDialog.reset();
        // Row 0 is the header, so child 3 is the beer (after the slice and its Large row). The
        // reset above keeps latest() from returning an earlier dialog. Item 0 of the long-press
        // menu opens the remark prompt.
        order(screen).getChildAt(3).performLongClick();
        AlertDialog menu = latest();
        shadowOf(menu).clickOnItem(0);
        AlertDialog remark = dialogAfter(menu);
        ((EditText) shadowOf(remark).getView()).setText("No glass");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // a combo's chosen children come in no set order: the rows are compared as a whole, sorted
        assertEquals(sorted(List.of("Pizza Slice | 1 | 3.50", "->Large - Extra Cheese | 1 | 1.50", "Beer - No glass | 1 | 5.00",
                "Cola | 1 | 2.00", "Lemonade | 1 | 2.00", "Go Kart Ride - Helmet M | 1 | 8.00",
                "Pizza Combo | 1 | 9.00", "->Pizza Slice | 1 | 3.50", "-->Mushrooms | 1 | 0.00", "->Cola | 1 | 2.00", "->Lemonade | 1 | 2.00",
                "Party Meal | 1 | 30.00", "->Pizza Slice | 3 | 3.50", "-->Extra Cheese | 3 | 0.00", "->Pizza Slice | 3 | 3.50",
                "-->Extra Cheese | 3 | 0.00", "->Cola | 6 | 2.00")), sorted(rows(screen)));

        // the ticked beer is deleted
        ((CheckBox) ((TableRow) order(screen).getChildAt(3)).getChildAt(0)).setChecked(true);
        // Ticking the beer's checkbox in column 0 and deleting takes 17 rows to 16.
        screen.findViewById(R.id.deleteCheckedItem).performClick();
        waitRows(screen, 16);
        assertEquals("Cola | 1 | 2.00", rows(screen).get(2));

        // the stand-in charges what the rows show: the slice's size, the combos at their own prices
        TransactionActivity trx = TransactionTest.openTransaction(screen);
        // Combo children are not added to the total: 3.50 + 1.50 + 2.00 + 2.00 + 8.00 + 9.00 +
        // 30.00 = 56.00.
        assertEquals("$56.00", cell(trx.findViewById(R.id.tableLayoutTrxDetails), 0, 4));
    }

    @Test
    public void sellCardProducts() throws Exception {
        // The extra key/value pairs go after the NFC and row-size pairs that cardScreen puts
        // first.
        ActivityController<ProductsActivity> products = open(withTappedCard(cardScreen("221", "Y", "222", "8")));
        ProductsActivity screen = products.get();
        assertEquals(screen.getString(R.string.cardNumber) + " 1A2B3C4D", text(screen, R.id.labelProductCardDetails));

        // a recharge for a tapped card
        AlertDialog tap = pick(screen, "Recharge 20");
        assertEquals(screen.getString(R.string.cardProductSelectedCaption), title(tap));
        // newIntent hands the NFC tag to the running screen, as a tap would.
        products.newIntent(nfcTagDiscovered(CARD));
        cardDetails(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 1);

        // an amount of the user's choice for a card whose number is typed (key 221, 8 characters)
        AlertDialog amount = pick(screen, "Variable Recharge");
        ((EditText) shadowOf(amount).getView()).setText("15");
        amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The typed-number prompt's view is a LinearLayout whose child 2 is the number field.
        // "5E6F7A8B" fills its 8 characters.
        tap = dialogAfter(amount);
        ((EditText) ((LinearLayout) shadowOf(tap).getView()).getChildAt(2)).setText("5E6F7A8B");
        cardDetails(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 2);

        // a new card: the server offers the card with credits instead, which is taken
        AlertDialog offer = pick(screen, "New Card");
        assertEquals("You picked New Card", title(offer));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(screen, 3);
        assertEquals(List.of("Recharge 20 | 1 | 20.00", "Variable Recharge | 1 | 15.00", "New Card + 10 Credits | 1 | 12.00"), rows(screen));
    }

    @Test
    public void registrationAndSurveyAfterAPurchase() throws Exception {
        prefs.saveSharedPrefProperty(128, "Y"); // customers register when they buy
        ActivityController<ProductsActivity> products = open(withoutCard(cardScreen()));
        ProductsActivity screen = products.get();

        // a card of a new number: its customer registers
        pick(screen, "New Card + 10 Credits");
        // A tag id other than CARD, for a card that belongs to no customer yet, so the purchase
        // leads to registration.
        products.newIntent(nfcTagDiscovered(new byte[] { 0x11, 0x22, 0x33, 0x44 }));
        cardDetails(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult registration = startedForResult(screen, CustomerActivity.class);
        assertEquals("ProductActivity", registration.intent.getStringExtra("caller"));
        // The registration starts with an empty card number extra.
        assertEquals("", registration.intent.getStringExtra("cardNumber"));
        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, registration.intent).setup().get();
        TableLayout personal = customer.findViewById(R.id.personalInfoTable);
        // Waiting for an alert too means a failed fetch ends the wait instead of running it out.
        // Rows 1 and 3 of the table hold the first and last name fields in column 1.
        StandIn.waitFor(() -> personal.getChildCount() > 0 || alert() != null);
        ((EditText) ((TableRow) personal.getChildAt(1)).getChildAt(1)).setText("Anna");
        ((EditText) ((TableRow) personal.getChildAt(3)).getChildAt(1)).setText("Berg");
        customer.findViewById(R.id.addContactRowBtn).performClick();
        TableRow phone = (TableRow) ((TableLayout) customer.findViewById(R.id.contactTable)).getChildAt(0);
        ((Spinner) phone.getChildAt(0)).setSelection(1); // PHONE
        ((EditText) phone.getChildAt(1)).setText("5550300");
        customer.findViewById(R.id.addAddressRowBtn).performClick();
        TableRow address = (TableRow) ((TableLayout) customer.findViewById(R.id.addressTable)).getChildAt(0);
        ((Spinner) address.getChildAt(0)).setSelection(1); // HOME
        ((EditText) address.getChildAt(1)).setText("1 Lake Road");
        // Reset so that dialogAfter(null) takes only a dialog shown after Save.
        ShadowAlertDialog.reset();
        customer.findViewById(R.id.saveCustomerDetails).performClick();
        AlertDialog saved = dialogAfter(null);
        assertEquals(customer.getString(R.string.saveCustomerSuccessCaption), title(saved));
        GameCalls.Customer anna = serverCustomer(Integer.parseInt(pref(126)));
        assertEquals("Anna Berg 5550300", anna.firstName + " " + anna.lastName + " " + anna.phone);
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        viewWithText(customer, R.string.customerGoBackButtonText).performClick();
        // Robolectric does not pass results between activities by itself, so the customer screen's
        // result is handed to the products screen here.
        shadowOf(screen).receiveResult(registration.intent, shadowOf(customer).getResultCode(), shadowOf(customer).getResultIntent());
        idle();
        assertEquals("Anna Berg", text(screen, R.id.cutsomerNameTextView));
        // the name opens the registered customer again, by id
        screen.findViewById(R.id.cutsomerNameTextView).performClick();
        ShadowActivity.IntentForResult byId = startedForResult(screen, CustomerActivity.class);
        // The products screen reopens the customer by id under the extra "registerdCustomerId".
        assertEquals(anna.id, byId.intent.getIntExtra("registerdCustomerId", -1));
        CustomerActivity again = Robolectric.buildActivity(CustomerActivity.class, byId.intent).setup().get();
        TableLayout shown = again.findViewById(R.id.personalInfoTable);
        // Waits until the reopened form shows the saved last name in row 3.
        StandIn.waitFor(() -> shown.getChildCount() > 3 && "Berg".equals(((EditText) ((TableRow) shown.getChildAt(3)).getChildAt(1)).getText().toString()));

        // with surveys on (key 127), a card of another customer brings that customer's survey
        prefs.saveSharedPrefProperty(127, "Y");
        pick(screen, "New Card + 10 Credits");
        products.newIntent(nfcTagDiscovered(CARD));
        cardDetails(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult surveyLaunch = startedForResult(screen, SurveyActivity.class);
        // CARD belongs to customer 1, whose survey the purchase starts.
        assertEquals(1, surveyLaunch.intent.getIntExtra("customerId", -1));
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, surveyLaunch.intent).setup().get();
        // Question text or an alert ends the wait, the same as the registration wait above.
        StandIn.waitFor(() -> text(survey, R.id.questionLabel).length() > 0 || alert() != null);
        assertEquals("How was your visit today?", text(survey, R.id.questionLabel));
        assertEquals("John Smith", text(survey, R.id.customerNameEntryField));
        viewWithText(survey, R.string.surveySkipButtonText).performClick();
        shadowOf(screen).receiveResult(surveyLaunch.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        idle();
        // Skipping leaves no dialog open. The order still holds both "New Card + 10 Credits"
        // purchases: two rows.
        assertNull(latest());
        assertEquals(2, rows(screen).size());
    }

    /* ---- the way in ---- */

    /** The card screen as the tables' Close shows it after the POS login, reading cards by NFC. */
    private static ActivityController<CardActivity> cardScreen(String... settings) throws Exception {
        // The settings are key/value pairs. The array is four longer so that keys 101 and 110 come
        // first, followed by the caller's pairs.
        String[] all = new String[settings.length + 4];
        System.arraycopy(new String[] { "101", "HF NFC", "110", "3" }, 0, all, 0, 4);
        System.arraycopy(settings, 0, all, 4, settings.length);
        return CardNavigationTest.cardScreen(all);
    }

    /** "Products" without a card. */
    private static android.content.Intent withoutCard(ActivityController<CardActivity> cardScreen) {
        CardActivity card = cardScreen.get();
        // Products without a card starts ProductsActivity, and its intent is returned unstarted
        // for open to build.
        viewWithText(card, R.string.productsWithoutCardButtonText).performClick();
        return shadowOf(card).getNextStartedActivity();
    }

    /** A card tapped on the card screen, then its "Products". */
    private static android.content.Intent withTappedCard(ActivityController<CardActivity> cardScreen) {
        CardActivity card = cardScreen.get();
        // The Products button shows only once the tapped card is fetched, so it is waited for
        // before clicking.
        cardScreen.newIntent(nfcTagDiscovered(CARD));
        StandIn.waitFor(() -> card.findViewById(R.id.showProductsButton).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.showProductsButton).performClick();
        return shadowOf(card).getNextStartedActivity();
    }

    private static ActivityController<ProductsActivity> open(android.content.Intent next) {
        // Fails early if the card screen started something other than the products screen.
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ProductsActivity> controller = Robolectric.buildActivity(ProductsActivity.class, next).setup().visible();
        // The grid gets its adapter once the products load. An alert also ends the wait, and the
        // assertion below then fails the test on it.
        StandIn.waitFor(() -> grid(controller.get()).getAdapter() != null || alert() != null);
        assertNull(alert());
        return controller;
    }

    /* ---- looks at and steps through the products screen ---- */

    private static GridView grid(ProductsActivity screen) {
        return screen.findViewById(R.id.productsGrid);
    }

    private static List<String> shown(ProductsActivity screen) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter, not from the grid's views, so items scrolled out of sight
        // are listed too.
        ListAdapter adapter = grid(screen).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((Product) adapter.getItem(i)).getProductName());
        return names;
    }

    private static void openGroup(ProductsActivity screen, String name) {
        RecyclerView groups = screen.findViewById(R.id.displayGroupListView);
        // Only the RecyclerView's attached children are searched, so a group off screen raises "no
        // group".
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView title = groups.getChildAt(i).findViewById(R.id.displayGroupListItem);
            if (title.getText().toString().equals(name)) {
                title.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** Presses the product's button; returns the first prompt it brings (null if none came). */
    private static AlertDialog pick(ProductsActivity screen, String name) {
        // Reset so latest() can only return a dialog this press raises.
        ShadowAlertDialog.reset();
        ListAdapter adapter = grid(screen).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((Product) adapter.getItem(i)).getProductName().equals(name)) {
                // getView builds a fresh view for the item, and its add button is clicked there.
                adapter.getView(i, null, grid(screen)).findViewById(R.id.buttonAddProduct).performClick();
                int rows = order(screen).getChildCount();
                // Ends on either a dialog or a longer order. When the product goes straight into
                // the order, latest() is null.
                StandIn.waitFor(() -> latest() != null || order(screen).getChildCount() > rows);
                return latest();
            }
        throw new AssertionError("no product " + name);
    }

    /** The quantity of a category's product in a combo's pick. */
    private static void pickQuantity(AlertDialog category, int product, String quantity) {
        // The category dialog's view is a ScrollView around a LinearLayout. Each product row in it
        // has its quantity field as child 1.
        LinearLayout products = (LinearLayout) ((ScrollView) shadowOf(category).getView()).getChildAt(0);
        ((EditText) ((ViewGroup) products.getChildAt(product)).getChildAt(1)).setText(quantity);
    }

    private static TableLayout order(ProductsActivity screen) {
        return screen.findViewById(R.id.orderTableLayout);
    }

    /** The order's rows below its header: name, quantity and price. */
    private static List<String> rows(ProductsActivity screen) {
        List<String> rows = new ArrayList<>();
        TableLayout table = order(screen);
        // Starts at 1 to skip the header. Columns 0 to 2 are joined as name, quantity and price.
        for (int i = 1; i < table.getChildCount(); i++)
            rows.add(cell(table, i, 0) + " | " + cell(table, i, 1) + " | " + cell(table, i, 2));
        return rows;
    }

    /** Waits until the order shows this many rows. */
    private static void waitRows(ProductsActivity screen, int count) {
        try {
            // The count excludes the header row.
            StandIn.waitFor(() -> order(screen).getChildCount() - 1 == count);
        } catch (AssertionError e) {
            // A failed wait is rethrown with the rows shown and any open dialog's title and
            // message, so the failure tells what the screen stopped on.
            throw new AssertionError(rows(screen) + (latest() == null ? "" : " " + title(latest()) + ": " + message(latest())));
        }
    }

    /** The showing dialog, progress dialogs aside. */
    private static AlertDialog latest() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null for a progress dialog or a dismissed dialog, so waits on latest() pass over loading
        // spinners.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    private static AlertDialog dialogAfter(Dialog before) {
        // Passing null takes any showing dialog.
        StandIn.waitFor(() -> latest() != null && latest() != before);
        return latest();
    }

    /** The card's details the screen shows once a read card is fetched. */
    private static AlertDialog cardDetails(ProductsActivity screen) {
        String caption = screen.getString(R.string.verifyCardInfoCaption);
        // Waits by title because other dialogs can show before the card's details.
        StandIn.waitFor(() -> latest() != null && title(latest()).equals(caption));
        return latest();
    }

    /** Waits for the screen to start the given one for a result, passing over other starts. */
    private static ShadowActivity.IntentForResult startedForResult(Activity screen, Class<?> next) {
        // A one-slot array, because the lambda cannot assign a local. Each poll takes one started
        // activity, so starts of other screens are dropped on the way.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        StandIn.waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent().getClassName().equals(next.getName()))
                found[0] = started;
            return found[0] != null;
        });
        return found[0];
    }

    /* ---- the stand-in's state ---- */

    private PosDataCalls.Product product(int id) {
        // Reads the list unlocked. The one caller already holds the state's lock.
        for (PosDataCalls.Product product : server.getState().posData.products)
            if (product.id == id)
                return product;
        throw new AssertionError("no product " + id);
    }

    private GameCalls.Customer serverCustomer(int id) {
        synchronized (server.getState()) {
            for (GameCalls.Customer customer : server.getState().game.customers)
                if (customer.id == id)
                    return customer;
        }
        throw new AssertionError("no customer " + id);
    }

    private static List<String> sorted(List<String> rows) {
        // Sorts a copy, so the list passed in keeps its order.
        List<String> copy = new java.util.ArrayList<>(rows);
        java.util.Collections.sort(copy);
        return copy;
    }
}
