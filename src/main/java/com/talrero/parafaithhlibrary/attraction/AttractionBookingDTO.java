/*
 * Holds one booking as Gson reads and writes it, with each field bound to its JSON key by
 * @SerializedName, so a Java name may differ from its key (expired is IsExpired). Gson can build
 * it through the implicit no-argument constructor, so a key missing from the JSON keeps the
 * initial value given here: -1 for ids, empty text, and zero units and price. Being Serializable,
 * a booking can also travel whole in an Intent or Bundle.
 */
package com.talrero.parafaithhlibrary.attraction;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A booking of units of an attraction schedule on a day, made with a transaction line and held on
 * a card (POST Attraction/AttractionBookings saves them). A new booking has id -1; an expired one
 * is given up (the units of a rescheduled booking). Dates are in the database format.
 */
public class AttractionBookingDTO implements Serializable {
    /**
     * The fixed serial version is what a serialized copy is checked against when it is read back;
     * changing the fields incompatibly calls for a new value.
     */
    private static final long serialVersionUID = 1L;
    @SerializedName("BookingId")
    private int bookingId = -1;
    @SerializedName("AttractionPlayId")
    private int attractionPlayId = -1;
    @SerializedName("AttractionPlayName")
    private String attractionPlayName = "";
    @SerializedName("AttractionProductId")
    private int attractionProductId = -1;
    @SerializedName("FacilityMapId")
    private int facilityMapId = -1;
    @SerializedName("AttractionScheduleId")
    private int attractionScheduleId = -1;
    @SerializedName("AttractionScheduleName")
    private String attractionScheduleName = "";
    /**
     * The two dates have no initial value, so they stay null until set or read from JSON, unlike
     * the times, which start empty.
     */
    @SerializedName("ScheduleFromDate")
    private String scheduleFromDate;
    @SerializedName("ScheduleToDate")
    private String scheduleToDate;
    /**
     * Times are text here, while AttractionScheduleDTO gives them as hour numbers, so a schedule's
     * times cannot be copied over as they are.
     */
    @SerializedName("ScheduleFromTime")
    private String scheduleFromTime = "";
    @SerializedName("ScheduleToTime")
    private String scheduleToTime = "";
    /**
     * Units this booking holds of the schedule's total; starts at zero.
     */
    @SerializedName("BookedUnits")
    private int bookedUnits = 0;
    /**
     * The price as a number, where AttractionScheduleDTO gives it as text.
     */
    @SerializedName("Price")
    private double price = 0;
    @SerializedName("PromotionId")
    private int promotionId = -1;
    /**
     * The transaction, and the line of it, that the booking was made with; both stay -1 until set.
     */
    @SerializedName("TrxId")
    private int trxId = -1;
    @SerializedName("LineId")
    private int lineId = -1;
    /**
     * Card the booking is held on, empty until set.
     */
    @SerializedName("CardNumber")
    private String cardNumber = "";
    /**
     * Sent as IsExpired; it starts false and only setExpired changes it.
     */
    @SerializedName("IsExpired")
    private boolean expired = false;

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public void setAttractionPlayId(int attractionPlayId) {
        this.attractionPlayId = attractionPlayId;
    }

    public String getAttractionPlayName() {
        return attractionPlayName;
    }

    public void setAttractionPlayName(String attractionPlayName) {
        this.attractionPlayName = attractionPlayName;
    }

    public int getAttractionProductId() {
        return attractionProductId;
    }

    public void setAttractionProductId(int attractionProductId) {
        this.attractionProductId = attractionProductId;
    }

    public int getFacilityMapId() {
        return facilityMapId;
    }

    public void setFacilityMapId(int facilityMapId) {
        this.facilityMapId = facilityMapId;
    }

    public int getAttractionScheduleId() {
        return attractionScheduleId;
    }

    public void setAttractionScheduleId(int attractionScheduleId) {
        this.attractionScheduleId = attractionScheduleId;
    }

    public String getAttractionScheduleName() {
        return attractionScheduleName;
    }

    public void setAttractionScheduleName(String attractionScheduleName) {
        this.attractionScheduleName = attractionScheduleName;
    }

    public String getScheduleFromDate() {
        return scheduleFromDate;
    }

    public void setScheduleFromDate(String scheduleFromDate) {
        this.scheduleFromDate = scheduleFromDate;
    }

    public void setScheduleToDate(String scheduleToDate) {
        this.scheduleToDate = scheduleToDate;
    }

    public void setScheduleFromTime(String scheduleFromTime) {
        this.scheduleFromTime = scheduleFromTime;
    }

    public void setScheduleToTime(String scheduleToTime) {
        this.scheduleToTime = scheduleToTime;
    }

    public int getBookedUnits() {
        return bookedUnits;
    }

    public void setBookedUnits(int bookedUnits) {
        this.bookedUnits = bookedUnits;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPromotionId(int promotionId) {
        this.promotionId = promotionId;
    }

    public int getTrxId() {
        return trxId;
    }

    public void setTrxId(int trxId) {
        this.trxId = trxId;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
