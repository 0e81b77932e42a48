package com.talrero.parafaithhlibrary.transaction.order;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The open orders a waiter has on a POS machine, from the GetOpenOrders web service.
 */
public class OrderHeadersList {

    private ArrayList<OrderHeader> orderHeadersList = new ArrayList<OrderHeader>();

    public OrderHeadersList() {
    }

    /**
     * Fetches the open orders of loginId on the POS machine posMachine; a failed call throws with
     * the server's message.
     */
    public OrderHeadersList(Server server, String loginId, String posMachine) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("posMachine", posMachine));
        SoapObject response = ServerCallHandler.performServerWSCall(server, "GetOpenOrders",
                "http://webservice.example/GetOpenOrders", params);
        // Property 0 is GetOpenOrdersResult, one OrderHeaderDTO element per order.
        SoapObject result = (SoapObject) response.getProperty(0);
        for (int i = 0; i < result.getPropertyCount(); i++)
            orderHeadersList.add(new OrderHeader((SoapObject) result.getProperty(i)));
    }

    public ArrayList<OrderHeader> getOrderHeadersList() {
        return orderHeadersList;
    }

    public int size() {
        return orderHeadersList.size();
    }

    public OrderHeader get(int index) {
        return orderHeadersList.get(index);
    }
}
