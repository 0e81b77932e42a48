/*
 * Carries one day's schedule record between the REST API and the screens through Gson, with each
 * field bound to its JSON key. Fields have no initial values, so a key missing from the JSON
 * leaves 0, false or null, and the -1 id of a new record must be given to the constructor. Only
 * the status, active flag, remarks and blocked flag can be changed after construction; every other
 * field keeps what the constructor or the JSON gave it.
 */
package com.talrero.parafaithhlibrary.attraction;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The record of an attraction schedule on one day (GET/POST Attraction/DayAttractionSchedules):
 * its status there (OPEN or BLOCKED), whether it is active (reserved or blocked; an inactive
 * record is released), its remarks and the schedule it belongs to. A new record has id -1.
 */
public class DayAttractionScheduleDTO implements Serializable {
    /**
     * Fixed serial version, checked when a serialized copy is read back.
     */
    private static final long serialVersionUID = 1L;
    @SerializedName("DayAttractionScheduleId")
    private int dayAttractionScheduleId;
    @SerializedName("AttractionScheduleId")
    private int attractionScheduleId;
    @SerializedName("FacilityMapId")
    private int facilityMapId;
    @SerializedName("ScheduleDate")
    private String scheduleDate;
    @SerializedName("ScheduleStatus")
    private String scheduleStatus;
    @SerializedName("ExternalSystemReference")
    private String externalSystemReference;
    @SerializedName("IsActive")
    private boolean active;
    @SerializedName("Remarks")
    private String remarks;
    @SerializedName("ScheduleDateTime")
    private String scheduleDateTime;
    @SerializedName("SiteId")
    private int siteId;
    /**
     * Held apart from scheduleStatus: setBlocked and setScheduleStatus each change only their own
     * field, so a caller must keep the two in step.
     */
    @SerializedName("Blocked")
    private boolean blocked;
    @SerializedName("MasterEntityId")
    private int masterEntityId;
    @SerializedName("ScheduleToDateTime")
    private String scheduleToDateTime;
    @SerializedName("AttractionPlayId")
    private int attractionPlayId;
    @SerializedName("AttractionPlayName")
    private String attractionPlayName;
    @SerializedName("AttractionScheduleName")
    private String attractionScheduleName;
    /**
     * Times of day as hour numbers, as in AttractionScheduleDTO (10.5 is 10:30).
     */
    @SerializedName("ScheduleFromTime")
    private double scheduleFromTime;
    @SerializedName("ScheduleToTime")
    private double scheduleToTime;
    @SerializedName("Guid")
    private String guid;
    /**
     * No setter here changes this flag; it keeps what the constructor or the JSON gave.
     */
    @SerializedName("IsChanged")
    private boolean changed;

    /**
     * Takes every field positionally, in declaration order. Several neighbouring parameters share
     * a type (the three ints at the start, the run of Strings after them), so two swapped
     * arguments still compile and are wrong only in the data.
     */
    public DayAttractionScheduleDTO(int dayAttractionScheduleId, int attractionScheduleId, int facilityMapId,
                                    String scheduleDate, String scheduleStatus, String externalSystemReference,
                                    boolean active, String remarks, String scheduleDateTime, int siteId,
                                    boolean blocked, int masterEntityId, String scheduleToDateTime,
                                    int attractionPlayId, String attractionPlayName, String attractionScheduleName,
                                    double scheduleFromTime, double scheduleToTime, String guid, boolean changed) {
        this.dayAttractionScheduleId = dayAttractionScheduleId;
        this.attractionScheduleId = attractionScheduleId;
        this.facilityMapId = facilityMapId;
        this.scheduleDate = scheduleDate;
        this.scheduleStatus = scheduleStatus;
        this.externalSystemReference = externalSystemReference;
        this.active = active;
        this.remarks = remarks;
        this.scheduleDateTime = scheduleDateTime;
        this.siteId = siteId;
        this.blocked = blocked;
        this.masterEntityId = masterEntityId;
        this.scheduleToDateTime = scheduleToDateTime;
        this.attractionPlayId = attractionPlayId;
        this.attractionPlayName = attractionPlayName;
        this.attractionScheduleName = attractionScheduleName;
        this.scheduleFromTime = scheduleFromTime;
        this.scheduleToTime = scheduleToTime;
        this.guid = guid;
        this.changed = changed;
    }

    public int getDayAttractionScheduleId() {
        return dayAttractionScheduleId;
    }

    public int getFacilityMapId() {
        return facilityMapId;
    }

    public String getScheduleStatus() {
        return scheduleStatus;
    }

    /**
     * Takes any text; nothing here checks it against OPEN or BLOCKED.
     */
    public void setScheduleStatus(String scheduleStatus) {
        this.scheduleStatus = scheduleStatus;
    }

    public String getExternalSystemReference() {
        return externalSystemReference;
    }

    /**
     * Changes only this flag; the status and blocked flag are left as they were.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
