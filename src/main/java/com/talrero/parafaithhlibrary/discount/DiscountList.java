package com.talrero.parafaithhlibrary.discount;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;

/**
 * The discounts the site offers at the POS, from the GetDiscounts web service.
 */
public class DiscountList {

    private ArrayList<DiscountsDTO> discounts = new ArrayList<DiscountsDTO>();

    public DiscountList(Server server) throws Exception {
        SoapObject response = ServerCallHandler.performServerWSCall(server, "GetDiscounts",
                "http://webservice.example/GetDiscounts", null);
        // Property 0 is GetDiscountsResult, one DiscountsDTO element per discount.
        SoapObject result = (SoapObject) response.getProperty(0);
        for (int i = 0; i < result.getPropertyCount(); i++)
            discounts.add(new DiscountsDTO((SoapObject) result.getProperty(i)));
    }

    public int size() {
        return discounts.size();
    }

    /** The discounts to show as buttons: those marked for display at the POS. */
    public ArrayList<DiscountsDTO> getDiscountsToDisplay() {
        ArrayList<DiscountsDTO> toDisplay = new ArrayList<DiscountsDTO>();
        for (DiscountsDTO discount : discounts)
            if (discount.isDisplayInPos())
                toDisplay.add(discount);
        return toDisplay;
    }
}
