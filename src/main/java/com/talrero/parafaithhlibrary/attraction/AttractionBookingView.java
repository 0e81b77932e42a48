package com.talrero.parafaithhlibrary.attraction;

import java.io.Serializable;

/**
 * A booking as the reschedule screen lists it (GET Attraction/AttractionBookingViews): the
 * booking with its transaction number, card, customer, facility map, remarks and the product it
 * was sold with. The fields are named as the REST API names them.
 */
public class AttractionBookingView implements Serializable {
    private static final long serialVersionUID = 1L;

    public AttractionBookingDTO AttractionBookingDTO;
    public String TrxNo = "";
    public String CardNumber = "";
    public String CustomerName = "";
    public String FacilityMapName = "";
    public String Remarks = "";
    public int ProductId = -1;
}
