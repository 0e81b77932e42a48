package com.talrero.parafaithhlibrary.attraction;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An attraction schedule (a time slot of a facility map on a day) as the REST API reports it:
 * its play, product and price, and the units it holds, has booked and has free on that day.
 * Dates are in the database format (yyyy-MM-dd'T'HH:mm:ss), times of day as hours (10.5 = 10:30).
 */
public class AttractionScheduleDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("ScheduleId")
    private int scheduleId = -1;
    @SerializedName("ScheduleName")
    private String scheduleName = "";
    @SerializedName("FacilityMapId")
    private int facilityMapId = -1;
    @SerializedName("FacilityMapName")
    private String facilityMapName = "";
    @SerializedName("AttractionPlayId")
    private int attractionPlayId = -1;
    @SerializedName("AttractionPlayName")
    private String attractionPlayName = "";
    @SerializedName("ProductId")
    private int productId = -1;
    @SerializedName("Price")
    private String price = "null";
    @SerializedName("PromotionId")
    private int promotionId = -1;
    @SerializedName("ScheduleFromDate")
    private String scheduleFromDate;
    @SerializedName("ScheduleToDate")
    private String scheduleToDate;
    @SerializedName("ScheduleFromTime")
    private double scheduleFromTime;
    @SerializedName("ScheduleToTime")
    private double scheduleToTime;
    @SerializedName("TotalUnits")
    private int totalUnits;
    @SerializedName("BookedUnits")
    private int bookedUnits;
    @SerializedName("AvailableUnits")
    private int availableUnits;
    @SerializedName("DayAttractionScheduleId")
    private int dayAttractionScheduleId = -1;
    @SerializedName("SiteId")
    private int siteId = -1;

    public int getScheduleId() {
        return scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public int getFacilityMapId() {
        return facilityMapId;
    }

    public String getFacilityMapName() {
        return facilityMapName;
    }

    public int getAttractionPlayId() {
        return attractionPlayId;
    }

    public String getAttractionPlayName() {
        return attractionPlayName;
    }

    public int getProductId() {
        return productId;
    }

    /** The price as text, "null" when the schedule has none. */
    public String getPrice() {
        return price;
    }

    public int getPromotionId() {
        return promotionId;
    }

    public String getScheduleFromDate() {
        return scheduleFromDate;
    }

    public String getScheduleToDate() {
        return scheduleToDate;
    }

    public double getScheduleFromTime() {
        return scheduleFromTime;
    }

    public double getScheduleToTime() {
        return scheduleToTime;
    }

    public int getTotalUnits() {
        return totalUnits;
    }

    public int getBookedUnits() {
        return bookedUnits;
    }

    public void setBookedUnits(int bookedUnits) {
        this.bookedUnits = bookedUnits;
    }

    public int getAvailableUnits() {
        return availableUnits;
    }

    public void setAvailableUnits(int availableUnits) {
        this.availableUnits = availableUnits;
    }

    /** The day's record of the schedule (see DayAttractionScheduleDTO), -1 when it has none. */
    public int getDayAttractionScheduleId() {
        return dayAttractionScheduleId;
    }

    public int getSiteId() {
        return siteId;
    }
}
