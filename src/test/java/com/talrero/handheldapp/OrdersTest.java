/*
 * Opens the order lists the way the app reaches them: the open orders through the F&B tabs, and
 * the pending ones through the card screen's button. It checks their rows, the search panel and
 * the screen a row leads to. Rows are read and clicked through fresh adapter views. A search
 * result is checked on the list's drawn child. waitForRows runs the main looper until the adapter
 * holds the expected count or an alert shows.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.stubserver.TransactionCalls;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The orders of the POS device 02:00:00:00:00:00: its user's open orders (order 1002 of
 * supervisor at table T2), and the pending ones of the site.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends StandInTestBase {

    /**
     * Builds a new row view for position with no view to reuse, so the text comes straight from
     * the adapter's binding, not from what the ListView has laid out.
     */
    private static String cellOf(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The click goes to whatever listener getView attaches to the freshly built row's orderViewRow
     * view.
     */
    private static void clickRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.orderViewRow).performClick();
    }

    /** The button with this text inside the group (the search panel's Search and Cancel). */
    private static View buttonIn(Activity screen, int groupId, int textId) {
        // The match is by displayed text inside the group. Asserting exactly one match makes a
        // second view with the same text fail the test rather than get clicked by chance.
        ArrayList<View> found = new ArrayList<>();
        ((ViewGroup) screen.findViewById(groupId)).findViewsWithText(found, screen.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void waitForRows(ListView list, int count) {
        // && binds before ||, so this ends when the adapter exists with count rows or when an
        // alert shows. The assertion below then turns an alert into a failure that shows the row
        // count.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count || alert() != null);
        assertEquals(count, list.getAdapter().getCount());
    }

    /** Searches the listed orders for trxId: the shown row, redrawn in place, is that order's. */
    private static void searchShows(Activity screen, int groupId, ListView list, String trxId) {
        set(screen, R.id.trxIdSearchField, trxId);
        buttonIn(screen, groupId, R.string.search).performClick();
        waitForRows(list, 1);
        // idle() lets the list redraw after its adapter changed, so child 0 shows the searched
        // order, not the row drawn before.
        idle();
        assertEquals(trxId, ((TextView) list.getChildAt(0).findViewById(R.id.trxIdTextField)).getText().toString());
    }

    @Test
    public void theOpenOrdersAreListedSearchedAndRefreshedAndARowOpensItsTransaction() throws Exception {
        // The supervisor's card screen starts the F&B tabs, whose OrderView tab content is the
        // intent for the open-orders screen.
        CardActivity card = openCardScreen("supervisor", "supervisor1").get();
        FnBTabActivity tabs = Robolectric.buildActivity(FnBTabActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ViewOrderActivity orders = Robolectric.buildActivity(ViewOrderActivity.class, TablesTest.tabContent(tabs, "OrderView")).setup().get();
        ListView list = orders.findViewById(R.id.ordersViewTableLyt);
        waitForRows(list, 1);
        assertEquals("T2", cellOf(list, 0, R.id.tableNameTextField));
        assertEquals("supervisor", cellOf(list, 0, R.id.waiterTextField));
        assertEquals("1002", cellOf(list, 0, R.id.trxIdTextField));

        viewWithText(orders, R.string.search).performClick(); // opens the search panel
        set(orders, R.id.trxIdSearchField, "2001");
        // Searching 2001 matches none of the listed orders, so the list empties. Cancel brings
        // back the single order 1002.
        buttonIn(orders, R.id.searchLayoutViewOrder, R.string.search).performClick();
        waitForRows(list, 0);
        buttonIn(orders, R.id.searchLayoutViewOrder, R.string.cancel).performClick();
        waitForRows(list, 1);
        searchShows(orders, R.id.searchLayoutViewOrder, list, "1002");

        clickRow(list, 0);
        Intent next = shadowOf(orders).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        // The row hands its order to ProductsActivity as the serializable Transaction extra.
        assertEquals("1002", ((Transaction) next.getSerializableExtra("Transaction")).getTrxId());
        TableLayout order = TablesTest.openProducts(next).findViewById(R.id.orderTableLayout);
        // More than one child is awaited because the order's first line is read from row 1 of the
        // table.
        StandIn.waitFor(() -> order.getChildCount() > 1 || alert() != null);
        assertEquals("Car Racer Game", cell(order, 1, 0));
        // The order's customer is looked up on opening; its answer is awaited, so that it can't
        // reach the next test
        StandIn.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return !(latest instanceof ProgressDialog) || !latest.isShowing();
        });
    }

    @Test
    public void thePendingOrdersAreListedAndARowOpensItsTransaction() throws Exception {
        CardActivity card = openCardScreen("manager", "manager1").get();
        shadowOf(card).getNextStartedActivity(); // the F&B tabs, closed again
        // Sets order 1002 to PENDING directly in the server's state, while holding its lock, so
        // that it shows up in the site's pending list.
        synchronized (server.getState()) {
            // as a customer device's checkout leaves it (ChangeTransactionStatus)
            for (TransactionCalls.Trx trx : server.getState().transactions.transactions)
                if (trx.id == 1002)
                    trx.status = "PENDING";
        }
        viewWithText(card, R.string.pendingOrdersButtonText).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        assertEquals(ViewPendingOrdersActivity.class.getName(), next.getComponent().getClassName());
        ViewPendingOrdersActivity pending = Robolectric.buildActivity(ViewPendingOrdersActivity.class, next).setup().get();
        ListView list = pending.findViewById(R.id.pendingOrdersViewTableLyt);
        waitForRows(list, 1);
        assertEquals("T2", cellOf(list, 0, R.id.tableNameTextField));
        assertEquals("supervisor", cellOf(list, 0, R.id.waiterTextField));
        assertEquals("1002", cellOf(list, 0, R.id.trxIdTextField));
        viewWithText(pending, R.string.search).performClick(); // opens the search panel
        searchShows(pending, R.id.searchLayoutViewPendingOrder, list, "1002");

        clickRow(list, 0);
        // The pending row starts its screen only after work the main looper must run, hence the
        // wait before reading the started intent.
        waitForNextScreenOrAlert(pending);
        next = shadowOf(pending).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), next.getComponent().getClassName());
        TransactionActivity transaction = Robolectric.buildActivity(TransactionActivity.class, next).setup().get();
        assertTrue(text(transaction, R.id.trxIdLabel).endsWith("1002"));
        assertTrue(text(transaction, R.id.tableNumberLabel).endsWith("T2"));
        // An order opened from the pending list shows the pending-transaction button layout.
        assertEquals(View.VISIBLE, transaction.findViewById(R.id.buttonLayoutPendingTrx).getVisibility());
    }
}
