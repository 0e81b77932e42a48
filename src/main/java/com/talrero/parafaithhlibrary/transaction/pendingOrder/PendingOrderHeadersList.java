package com.talrero.parafaithhlibrary.transaction.pendingOrder;

import android.app.Activity;

import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;

import java.util.ArrayList;

/**
 * The site's orders in a state (e.g. PENDING), a page at a time, from the REST API
 * (GET Transaction/OrderHeaders).
 */
public class PendingOrderHeadersList {

    private ArrayList<OrderHeader> pendingOrderHeadersList = new ArrayList<OrderHeader>();

    public PendingOrderHeadersList() {
    }

    /**
     * Fetches page pageNumber (from 0) of pageSize orders whose status is orderStatus. Blocks:
     * call it off the UI thread. A failed call throws with the server's message.
     */
    public PendingOrderHeadersList(Activity activity, PreferencesHandler prefHandler, String orderStatus,
                                   String pageNumber, String pageSize) throws Exception {
        pendingOrderHeadersList.addAll(new DataManager(activity, activity).getOrderHeaders(orderStatus,
                Integer.parseInt(pageNumber), Integer.parseInt(pageSize)));
    }

    public ArrayList<OrderHeader> getPendingOrderHeadersList() {
        return pendingOrderHeadersList;
    }

    public int size() {
        return pendingOrderHeadersList.size();
    }

    public OrderHeader get(int index) {
        return pendingOrderHeadersList.get(index);
    }
}
