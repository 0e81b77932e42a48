package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.stubserver.FnbCalls;
import com.talrero.stubserver.PosDataCalls;
import com.talrero.stubserver.TransactionCalls;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Food and beverage tables on the POS device 02:00:00:00:00:00, which serves facility Cafe (tables
 * T1, T2 with open order 1002, T3 and Patio12): the table view the card screen opens, and a new
 * order taken at a vacant table.
 */
@RunWith(RobolectricTestRunner.class)
public class TablesTest extends StandInTestBase {

    /** The card screen, with facilities fetched at login, opens the F&B tabs; their table view, loaded. */
    static FacilityActivity openTableView(CardActivity card) {
        Intent next = shadowOf(card).getNextStartedActivity();
        assertEquals(FnBTabActivity.class.getName(), next.getComponent().getClassName());
        FnBTabActivity tabs = Robolectric.buildActivity(FnBTabActivity.class, next).setup().get();
        TabHost tabHost = tabs.findViewById(R.id.facilitytabhost);
        assertEquals("TableView", shadowOf(tabHost).getCurrentTabSpec().getTag());
        FacilityActivity tables = Robolectric.buildActivity(FacilityActivity.class, tabContent(tabs, "TableView")).setup().get();
        waitForTables(tables);
        return tables;
    }

    /** The intent a tab of the F&B tabs runs (Robolectric's TabHost does not start it; the test does). */
    static Intent tabContent(FnBTabActivity tabs, String tag) {
        TabHost tabHost = tabs.findViewById(R.id.facilitytabhost);
        return shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
    }

    private static void waitForTables(FacilityActivity tables) {
        StandIn.waitFor(() -> tables.findViewById(R.id.refreshTableLayoutButton).isEnabled() || alert() != null);
    }

    private static Button table(FacilityActivity tables, int row, int column) {
        return (Button) ((TableRow) ((TableLayout) tables.findViewById(R.id.facilityTablesLyt)).getChildAt(row)).getChildAt(column);
    }

    /** The table's button shows its name, green when vacant, red when occupied. */
    private static void assertTable(FacilityActivity tables, int row, int column, String name, int colour) {
        Button table = table(tables, row, column);
        assertEquals(name, table.getText().toString());
        assertTrue(table.isEnabled());
        assertEquals(colour, shadowOf(table.getBackground()).getCreatedFromResId());
    }

    private FnbCalls.Table serverTable(int id) {
        for (FnbCalls.Table table : server.getState().fnb.tables)
            if (table.id == id)
                return table;
        throw new AssertionError("no table " + id);
    }

    @Test
    public void theTableViewShowsTheFacilitysTablesVacantAndOccupiedAndRefreshes() throws Exception {
        FacilityActivity tables = openTableView(openCardScreen("manager", "manager1").get());
        assertTable(tables, 0, 0, "T1", R.drawable.green_button);
        assertTable(tables, 0, 1, "T2", R.drawable.red_button);
        assertTable(tables, 0, 3, "T3", R.drawable.green_button);
        assertTable(tables, 2, 0, "Patio1", R.drawable.green_button);
        assertFalse(table(tables, 0, 2).isEnabled());

        // an order is opened at T3 on another device; Refresh shows it
        synchronized (server.getState()) {
            serverTable(103).trxId = 1003;
        }
        tables.findViewById(R.id.refreshTableLayoutButton).performClick();
        waitForTables(tables);
        assertTable(tables, 0, 3, "T3", R.drawable.red_button);
        assertTrue(text(tables, R.id.refreshTableLayoutButton).startsWith(tables.getString(R.string.refreshTxt)));
    }

    /** A load that ends after the table view was left arms no timed refresh; a touch after return does. */
    @Test
    public void aLoadEndingWhileTheTableViewIsPausedArmsNoRefresh() throws Exception {
        prefs.saveSharedPrefProperty(108, "Customer");
        CardActivity card = openCardScreen("manager", "manager1").get();
        ActivityController<FacilityActivity> controller = Robolectric.buildActivity(FacilityActivity.class, shadowOf(card).getNextStartedActivity()).setup();
        FacilityActivity tables = controller.get();
        waitForTables(tables);
        View refresh = tables.findViewById(R.id.refreshTableLayoutButton);
        synchronized (server.getState()) { // the load waits on the server until the screen has paused
            refresh.performClick();
            controller.pause();
        }
        waitForTables(tables);
        synchronized (server.getState()) { // a timed load would wait here with Refresh disabled
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertTrue(refresh.isEnabled());
            controller.resume();
            tables.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertFalse(refresh.isEnabled());
        }
        waitForTables(tables);
    }

    /**
     * Customer mode opens the table view straight from the card screen; a device that serves no
     * facility is told so, and Exit takes it home once confirmed.
     */
    @Test
    public void inCustomerModeADeviceWithoutFacilityExitsHome() throws Exception {
        prefs.saveSharedPrefProperty(108, "Customer");
        synchronized (server.getState()) {
            for (PosDataCalls.Facility facility : server.getState().posData.facilities)
                facility.posMachines.clear();
        }
        CardActivity card = openCardScreen("manager", "manager1").get();
        Intent next = shadowOf(card).getNextStartedActivity();
        assertEquals(FacilityActivity.class.getName(), next.getComponent().getClassName());
        FacilityActivity tables = Robolectric.buildActivity(FacilityActivity.class, next).setup().get();
        AlertDialog noFacility = alert();
        assertEquals(tables.getString(R.string.noFacilityFailed), message(noFacility));
        noFacility.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog confirmation = alertAfter(noFacility);
        assertEquals(tables.getString(R.string.confirmationMessage), message(confirmation));
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LaunchActivity.class.getName(), nextScreen(tables));
    }

    /**
     * At vacant T1 a tapped card gives the order its customer; the sale saved as an order leaves
     * T1 occupied by it, and T1 then opens the saved transaction.
     */
    @Test
    public void aNewOrderAtAVacantTableLeavesItOccupiedAndReopensIt() throws Exception {
        FacilityActivity tables = openTableView(openCardScreen("manager", "manager1").get());
        prefs.saveSharedPrefProperty(101, "HF NFC");
        ActivityController<OrderInformationActivity> controller = openOrderInformation(tables);
        OrderInformationActivity info = controller.get();
        assertEquals("T1", text(info, R.id.tableNameEntryField));
        assertEquals("manager", text(info, R.id.waiterNameEntryField));
        controller.newIntent(nfcTagDiscovered(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D }));
        StandIn.waitFor(() -> !text(info, R.id.customerNameEntryField).isEmpty() || alert() != null);
        assertEquals("1A2B3C4D", text(info, R.id.cardNoEntryField));
        assertEquals("John Smith", text(info, R.id.customerNameEntryField));

        ProductsActivity products = openProducts(pressOk(info));
        addProduct(products, "Food", "Cola");
        products.findViewById(R.id.proceedToTransaction).performClick();
        TransactionActivity sale = Robolectric.buildActivity(TransactionActivity.class, shadowOf(products).getNextStartedActivity()).setup().get();
        AlertDialog saved = clickForAlert(sale.findViewById(R.id.saveOrderButton));
        assertEquals(sale.getString(R.string.orderCreatedSucessMessage), title(saved));
        int trxId;
        synchronized (server.getState()) {
            trxId = serverTable(101).trxId;
            TransactionCalls.Trx order = serverTransaction(trxId);
            assertEquals("OPEN", order.status);
            assertEquals("T1", order.order.tableNumber);
            assertEquals("1A2B3C4D", order.order.cardNumber);
            assertEquals("John Smith", order.order.customerName);
            assertEquals("Cola", order.lines.get(0).productName);
        }

        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(sale).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
        tables = openTableView(Robolectric.buildActivity(CardActivity.class, next).setup().get());
        assertTable(tables, 0, 0, "T1", R.drawable.red_button);
        table(tables, 0, 0).performClick();
        next = shadowOf(tables).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(trxId), ((Transaction) next.getSerializableExtra("Transaction")).getTrxId());
        TableLayout order = openProducts(next).findViewById(R.id.orderTableLayout);
        StandIn.waitFor(() -> order.getChildCount() > 1 || alert() != null);
        assertEquals("Cola", cell(order, 1, 0));
    }

    /** A device that writes cards (an HF I2C reader, no card on it) takes a typed card's customer from the server too. */
    @Test
    public void onADeviceThatWritesCardsATypedCardGivesTheOrderItsCustomer() throws Exception {
        File devices = Files.createTempDirectory("devices").toFile();
        File reader = new File(devices, "i2c-1");
        reader.createNewFile();
        System.setProperty("stub.devices", devices.getPath());
        try {
            FacilityActivity tables = openTableView(openCardScreen("manager", "manager1").get());
            prefs.saveSharedPrefProperty(101, "HF I2C");
            prefs.saveSharedPrefProperty(102, "Read Write");
            OrderInformationActivity info = openOrderInformation(tables).get();
            set(info, R.id.cardNoEntryField, "5E6F7A8B");
            info.findViewById(R.id.customerNameEntryField).requestFocus(); // the card field is left
            StandIn.waitFor(() -> !text(info, R.id.customerNameEntryField).isEmpty() || alert() != null);
            assertEquals("Mary Jones", text(info, R.id.customerNameEntryField));

            Transaction order = (Transaction) pressOk(info).getSerializableExtra("Transaction");
            assertEquals("5E6F7A8B", order.getOrderHeader().toSoapObject("").getPropertyAsString("CardNumber"));
            assertEquals("Mary Jones", order.getOrderHeader().getCustomerName());
        } finally {
            System.clearProperty("stub.devices");
            for (File device : devices.listFiles())
                device.delete();
            devices.delete();
        }
    }

    /** Vacant T1, tapped, opens the order information screen. */
    private static ActivityController<OrderInformationActivity> openOrderInformation(FacilityActivity tables) {
        table(tables, 0, 0).performClick();
        Intent next = shadowOf(tables).getNextStartedActivity();
        assertEquals(OrderInformationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OrderInformationActivity.class, next).setup();
    }

    /** OK checks the table and opens the products screen with the order. */
    private static Intent pressOk(OrderInformationActivity info) {
        info.findViewById(R.id.saveOrderInformation).performClick();
        waitForNextScreenOrAlert(info);
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private TransactionCalls.Trx serverTransaction(int id) {
        for (TransactionCalls.Trx trx : server.getState().transactions.transactions)
            if (trx.id == id)
                return trx;
        throw new AssertionError("no transaction " + id);
    }

    /** The products screen as the device shows it: products listed, four a screen. */
    static ProductsActivity openProducts(Intent intent) throws Exception {
        PreferencesHandler prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
        prefs.saveSharedPrefProperty(109, "List Item");
        prefs.saveSharedPrefProperty(110, "4");
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
        GridView grid = products.findViewById(R.id.productsGrid);
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 || alert() != null);
        return products;
    }

    /** Picks the display group, adds the product to the order and waits for it to be priced. */
    static void addProduct(ProductsActivity products, String displayGroup, String name) {
        ArrayList<View> found = new ArrayList<>();
        products.getWindow().getDecorView().findViewsWithText(found, displayGroup, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        GridView grid = products.findViewById(R.id.productsGrid);
        TableLayout order = products.findViewById(R.id.orderTableLayout);
        int rows = order.getChildCount();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((Product) grid.getAdapter().getItem(i)).getProductName().equals(name))
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.listAddProduct).performClick();
        StandIn.waitFor(() -> order.getChildCount() > rows || alert() != null);
    }
}
