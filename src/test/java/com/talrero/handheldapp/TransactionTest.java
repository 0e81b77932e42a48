package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.product.Product;

import java.util.ArrayList;
import java.util.List;

import com.talrero.stubserver.StubServer;
import com.talrero.stubserver.TransactionCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The transaction screen (TransactionActivity) as a POS user reaches it: card screen, Products,
 * products put in the cart, Next.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest extends StandInTestBase {

    /** Products without a card: the products screen with its groups shown (list items, 3 a screen). */
    static ProductsActivity openProducts() throws Exception {
        // Keys 109 and 110 go straight to the application's preferences because the helper is
        // static and has no prefs field; they must be written before the products screen is built.
        new com.talrero.parafaithhlibrary.framework.PreferencesHandler(org.robolectric.RuntimeEnvironment.getApplication()).saveSharedPrefProperty(109, "List Item");
        new com.talrero.parafaithhlibrary.framework.PreferencesHandler(org.robolectric.RuntimeEnvironment.getApplication()).saveSharedPrefProperty(110, "3");
        CardActivity card = openCardScreen("manager", "manager1").get();
        // the machine has tables, so the card screen opens the tables screen too; the sale goes on from the card screen
        shadowOf(card).clearNextStartedActivities();
        viewWithText(card, R.string.productsWithoutCardButtonText).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, next).setup().get();
        ViewGroup groups = products.findViewById(R.id.displayGroupListView);
        // An alert also ends the wait, so a failed load shows up in the later lookups rather than
        // in a wait that only ends on groups.
        StandIn.waitFor(() -> alert() != null || groups.getChildCount() > 0);
        return products;
    }

    /** Picks the display group, then presses the product's add button. */
    static void addProduct(ProductsActivity products, String group, String name) {
        ViewGroup groups = products.findViewById(R.id.displayGroupListView);
        // Every group whose title matches is clicked; the loop does not stop at the first match.
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView title = groups.getChildAt(i).findViewById(R.id.displayGroupListItem);
            if (title.getText().toString().equals(group)) title.performClick();
        }
        GridView grid = products.findViewById(R.id.productsGrid);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Product) adapter.getItem(i)).getProductName().equals(name)) {
                android.widget.TableLayout cart = products.findViewById(R.id.orderTableLayout);
                int lines = cart.getChildCount();
                // getView builds a fresh row bound to the adapter, so its add button can be
                // clicked without the grid being laid out.
                adapter.getView(i, null, grid).findViewById(R.id.listAddProduct).performClick();
                // Math.max keeps the wait from ending early on a cart that starts with 0 or 1
                // rows: with lines at 0 it waits for at least 2, with lines at 2 it waits for 3.
                // An alert, such as an age check, also ends it.
                StandIn.waitFor(() -> cart.getChildCount() > Math.max(lines, 1) || alert() != null);
                return;
            }
        }
        // Reached when no item in the grid has that exact name after the group clicks.
        throw new AssertionError("no product " + name);
    }

    /** Products, then Next: the transaction screen. */
    static TransactionActivity openTransaction(ProductsActivity products) {
        products.findViewById(R.id.proceedToTransaction).performClick();
        Intent next = shadowOf(products).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TransactionActivity.class, next).setup().get();
    }

    /**
     * Returns the first line whose first cell contains the name, so Cola still matches after a
     * remark turns it into Cola - no ice.
     */
    static android.widget.TableRow row(TransactionActivity trx, String product) {
        android.widget.TableLayout lines = trx.findViewById(R.id.tableLayoutTrxLines);
        for (int i = 0; i < lines.getChildCount(); i++) {
            android.widget.TableRow row = (android.widget.TableRow) lines.getChildAt(i);
            if (cell(row, 0).contains(product)) return row;
        }
        throw new AssertionError("no line " + product);
    }

    /** Long-presses the line and picks the option of its menu. */
    static void lineOption(TransactionActivity trx, String product, int option) {
        row(trx, product).performLongClick();
        // The long press registers the line for its menu; the menu is then driven by calling
        // onMenuItemSelected directly with a RoboMenuItem whose title is the option's string, with
        // only the title set.
        trx.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(trx).setTitle(option));
    }

    /** Waits until no progress dialog shows: the screen's server calls have answered. */
    static void settle() {
        // The condition is also true when no dialog exists or the latest is another kind, so it
        // returns at once if no progress dialog has been shown yet.
        StandIn.waitFor(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** Types into the showing prompt's fields, in order, and presses its OK. */
    static void enter(String... values) {
        ArrayList<View> fields = new ArrayList<>();
        // Fields are collected depth-first from the dialog's decor view, so values go to the
        // EditTexts in layout order; with no values only OK is pressed.
        collect(alert().getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < values.length; i++) ((EditText) fields.get(i)).setText(values[i]);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work the OK click queued on the main looper, which may start server calls
        // that settle then waits for.
        idle();
        settle();
    }

    /** The names the showing picker offers. */
    static List<String> offered() {
        GridView grid = picker();
        List<String> names = new ArrayList<>();
        // Each cell is a Button built fresh by the adapter, and its text is the offered name.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((Button) grid.getAdapter().getView(i, null, grid)).getText().toString());
        return names;
    }

    /** Presses the button of this name in the showing picker (discounts, profiles). */
    static void pick(String name) {
        GridView grid = picker();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Button button = (Button) grid.getAdapter().getView(i, null, grid);
            if (button.getText().toString().equals(name)) {
                button.performClick();
                idle();
                settle();
                return;
            }
        }
        throw new AssertionError("not offered: " + name);
    }

    private static GridView picker() {
        // Settling first ensures the showing alert is the picker rather than a progress dialog;
        // the first GridView found in it is used.
        settle();
        ArrayList<View> grids = new ArrayList<>();
        collect(alert().getWindow().getDecorView(), GridView.class, grids);
        return (GridView) grids.get(0);
    }

    /**
     * Walks the tree recursively, parents before children, adding each view that is an instance of
     * type.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** Picks the Beer of the Food group and answers its age check. */
    static void addBeer(ProductsActivity products) {
        addProduct(products, "Food", "Beer");
        // Beer raises an age-check alert; once it is accepted, the cart must hold more than 2
        // rows, meaning the Beer line has joined the earlier Cola line.
        StandIn.waitFor(() -> alert() != null);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.widget.TableLayout cart = products.findViewById(R.id.orderTableLayout);
        StandIn.waitFor(() -> cart.getChildCount() > 2);
    }

    /** The transaction the stand-in saved last. */
    static TransactionCalls.Trx latest(StubServer server) {
        synchronized (server.getState()) {
            List<TransactionCalls.Trx> saved = server.getState().transactions.transactions;
            return saved.get(saved.size() - 1);
        }
    }

    @Test
    public void linesTakeRemarksPricesDiscountsAndProfilesAndTheSavedOrderKeepsThem() throws Exception {
        prefs.saveSharedPrefProperty(165, "Y"); // discounts allowed
        prefs.saveSharedPrefProperty(103, "PDA Broadcast");
        ProductsActivity products = openProducts();
        addProduct(products, "Food", "Cola");
        addBeer(products);
        TransactionActivity trx = openTransaction(products);
        // Row 3, column 4 of the details table holds the total for Cola at 2.00, as the payment
        // test shows, and Beer.
        assertEquals("$7.00", cell(trx.findViewById(R.id.tableLayoutTrxDetails), 3, 4));

        lineOption(trx, "Beer", R.string.changePrice);
        // an empty price is refused; the prompt shown again takes the price
        enter("");
        // The refusal leaves an alert showing, which must be dismissed and the looper run before
        // the price prompt can be filled.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        enter("4.00");
        lineOption(trx, "Cola", R.string.remark);
        enter("no ice");
        assertEquals("4.00", cell(row(trx, "Beer"), 2));
        assertEquals("Cola - no ice", cell(row(trx, "Cola"), 0));

        // a line discount from the list: the list shows the discounts shown at the till
        lineOption(trx, "Cola", R.string.applyDiscount);
        assertEquals(List.of("Staff 10%", "Coupon 20%", "Manager Special", "Happy Hour"), offered());
        pick("Staff 10%");
        // 1.80 is Cola's 2.00 less the 10% staff discount.
        assertEquals("1.80", cell(row(trx, "Cola"), 4));
        // the manager's own approval, with the remarks and the amount it asks for
        trx.findViewById(R.id.showDiscountsButton).performClick();
        pick("Manager Special");
        // The manager special asks twice: first for remarks, then for the amount, both checked on
        // the saved order.
        enter("birthday");
        enter("0.54");
        // a coupon, scanned into the coupon prompt
        trx.findViewById(R.id.redeemCouponButton).performClick();
        // The scan arrives as the barcode broadcast with a BARCODE extra that key 103 selects;
        // enter() with no values then only confirms the prompt holding the scanned number.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.barcode.sendBroadcast").putExtra("BARCODE", "CPN1001"));
        idle();
        enter();
        assertEquals("*~#Cola - no ice", cell(row(trx, "Cola"), 0));
        // a line's tax profile, verified, and the transaction's profile
        lineOption(trx, "Beer", R.string.applyTaxRuleTwo);
        pick("Tax Exempt");
        // The tax-exempt profile opens a prompt with two fields, filled in order.
        enter("77", "Jo Smith");
        viewWithText(trx, R.string.trxProfileButton).performClick();
        pick("Reduced Tax");
        assertEquals("0.03", cell(row(trx, "Cola"), 3));
        // the coupon's 20% of 5.26, shared by the lines
        assertEquals("$1.05", cell(trx.findViewById(R.id.tableLayoutTrxDetails), 5, 4));

        trx.findViewById(R.id.saveOrderButton).performClick();
        settle();
        assertEquals(trx.getString(R.string.orderCreatedSucessMessage), title(alert()));
        TransactionCalls.Trx order = latest(server);
        assertEquals("Transaction saved successfully " + order.id + ".", message(alert()));
        assertEquals("OPEN", order.status);
        assertEquals("manager", order.order.waiterName);
        assertEquals("no ice", order.lines.get(0).remarks);
        assertEquals(4.0, order.lines.get(1).price, 0.001);
        assertEquals("1", order.lines.get(1).taxRuleId);
        assertEquals("2", order.taxRuleId);
        // The first discount is tied to the Cola line by its guid, the second carries the
        // manager's amount, remarks and approver, and the third the scanned coupon.
        assertEquals(order.lines.get(0).guid, order.discounts.get(0).lineGuid);
        assertEquals("0.54 birthday 1", order.discounts.get(1).variableAmount + " " + order.discounts.get(1).remarks + " " + order.discounts.get(1).approvedBy);
        assertEquals("CPN1001", order.discounts.get(2).couponNumber);
        synchronized (server.getState()) {
            assertTrue(server.getState().transactions.coupons.get(0).used);
        }

        // reopened from the orders, the order keeps its discounts and profile
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        CardActivity card = Robolectric.buildActivity(CardActivity.class, shadowOf(trx).getNextStartedActivity()).setup().get();
        FnBTabActivity tabs = Robolectric.buildActivity(FnBTabActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ViewOrderActivity orders = Robolectric.buildActivity(ViewOrderActivity.class, TablesTest.tabContent(tabs, "OrderView")).setup().get();
        android.widget.ListView list = orders.findViewById(R.id.ordersViewTableLyt);
        // The orders list fills asynchronously, so the wait ends on a filled adapter or on an
        // alert.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 || alert() != null);
        list.getAdapter().getView(0, null, list).findViewById(R.id.orderViewRow).performClick();
        ProductsActivity cart = TablesTest.openProducts(shadowOf(orders).getNextStartedActivity());
        android.widget.TableLayout lines = cart.findViewById(R.id.orderTableLayout);
        StandIn.waitFor(() -> lines.getChildCount() > 2 || alert() != null);
        TransactionActivity reopened = openTransaction(cart);
        settle();
        // The reopened screen recomputes its totals from the saved order, so this value shows that
        // the discounts and profiles were reloaded.
        assertEquals("$4.24", cell(reopened.findViewById(R.id.tableLayoutTrxDetails), 1, 4));
        reopened.findViewById(R.id.exactTenderButton).performClick();
        pick("PRINT_RECEIPT");
        assertEquals(4.25, latest(server).payments.get(0).amount, 0.001);
    }

    @Test
    public void paymentSavesTheOrderAndOpensThePaymentScreenThenExactTenderClosesItInCash() throws Exception {
        ProductsActivity products = openProducts();
        addProduct(products, "Food", "Cola");
        TransactionActivity trx = openTransaction(products);

        // Cola goes to the kitchen: the order is saved with its printer option first
        trx.findViewById(R.id.paymentButton).performClick();
        settle();
        // Cola triggers the printer-option prompt before the save, and PRINT_RECEIPT answers it.
        assertEquals(trx.getString(R.string.posPrintOverrideOptions), title(alert()));
        pick("PRINT_RECEIPT");
        assertEquals("com.talrero.commonactivitieslibrary.PaymentActivity",
                shadowOf(trx).getNextStartedActivityForResult().intent.getComponent().getClassName());
        TransactionCalls.Trx order = latest(server);
        assertEquals("OPEN Cola manager", order.status + " " + order.lines.get(0).productName + " " + order.order.waiterName);

        // back from the payment screen, exact tender pays it all in cash
        trx.findViewById(R.id.exactTenderButton).performClick();
        pick("PRINT_RECEIPT");
        order = latest(server);
        assertEquals("CLOSED", order.status);
        // The single payment is mode 1 for the full 2.00 Cola price.
        assertEquals(1, order.payments.get(0).paymentModeId);
        assertEquals(2.0, order.payments.get(0).amount, 0.001);
    }

    @Test
    public void aSaleOutsideTheKitchenTakesItsTentNumberAndPrintsItsReceipt() throws Exception {
        java.io.File devices = java.nio.file.Files.createTempDirectory("devices").toFile();
        System.setProperty("stub.devices", devices.getPath());
        try {
            prefs.saveSharedPrefProperty(65, "true"); // tent numbers
            prefs.saveSharedPrefProperty(85, "Y"); // receipts print without asking
            // Keys 69, 60 and 106 hold the printer settings, with 60 being the address that names
            // the output file.
            prefs.saveSharedPrefProperty(69, "Zebra");
            prefs.saveSharedPrefProperty(60, "AA:BB:CC:DD:EE:FF");
            prefs.saveSharedPrefProperty(219, "384"); // receipt width
            prefs.saveSharedPrefProperty(106, "Zebra");
            // The adapter is switched on so that printing over Bluetooth can go ahead.
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            ProductsActivity products = openProducts();
            addProduct(products, "Attractions", "Souvenir Photo");
            TransactionActivity trx = openTransaction(products);

            trx.findViewById(R.id.exactTenderButton).performClick();
            settle();
            // With tent numbers on, exact tender first asks for the tent number.
            assertEquals(trx.getString(R.string.enterTentNoCaption), title(alert()));
            enter("12");
            settle();
            // Printing runs asynchronously, so the wait ends on bytes in the file or on an alert;
            // the assertions below then tell which one happened.
            StandIn.waitFor(() -> new java.io.File(devices, "printer-AABBCCDDEEFF").length() > 0 || alert() != null);
            TransactionCalls.Trx sale = latest(server);
            // The tent number is stored as the order's table number.
            assertEquals("CLOSED 12 4.0", sale.status + " " + sale.order.tableNumber + " " + sale.payments.get(0).amount);
            assertTrue(new java.io.File(devices, "printer-AABBCCDDEEFF").length() > 0);
        } finally {
            System.clearProperty("stub.devices");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ReportTest.SwitchingOnBluetoothAdapter.class)
    public void aPairedPrinterKeepsPrintingOnWhileBluetoothSwitchesOn() throws Exception {
        prefs.saveSharedPrefProperty(85, "Y");
        prefs.saveSharedPrefProperty(69, "Zebra");
        prefs.saveSharedPrefProperty(60, "AA:BB:CC:DD:EE:FF");
        android.bluetooth.BluetoothAdapter bluetooth = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // The printer's address is bonded while the adapter is off, and the print button must
        // still be enabled once the transaction screen is built.
        shadowOf(bluetooth).setBondedDevices(java.util.Collections.singleton(bluetooth.getRemoteDevice("AA:BB:CC:DD:EE:FF")));
        shadowOf(bluetooth).setState(android.bluetooth.BluetoothAdapter.STATE_OFF);
        ProductsActivity products = openProducts();
        addProduct(products, "Food", "Cola");
        TransactionActivity trx = openTransaction(products);
        assertTrue(trx.findViewById(R.id.printTrxInfoButton).isEnabled());
    }
}
