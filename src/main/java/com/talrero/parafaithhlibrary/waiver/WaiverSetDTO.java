/*
 * Holds one waiver set as received: its id, name, audit and sync fields, and the lists of its
 * detail documents and signing options, all set once by the constructor. Only the id, active flag
 * and detail list are read back, and that list is the caller's own object, not a copy.
 * validateEffectiveDateOfWaiverSetDetails lets a caller filter the details by their effective date
 * against today.
 */
package com.talrero.parafaithhlibrary.waiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A waiver set: the waivers a product needs signed, and how they may be signed.
 */
public class WaiverSetDTO {

    private int waiverSetId;
    private String name;
    private boolean isActive;
    private String creationDate;
    private String createdBy;
    private String lastUpdateDate;
    private String lastUpdatedBy;
    private String guid;
    private int siteId;
    private boolean synchStatus;
    private int masterEntityId;
    private String description;
    private ArrayList<WaiverSetDetailsDTO> waiverSetDetailsDTOList;
    private ArrayList<WaiverSetSigningOptionDTO> waiverSetSigningOptionDTOList;
    private boolean isChanged;
    private boolean isChangedRecursive;

    public WaiverSetDTO(int waiverSetId, String name, boolean isActive, String creationDate, String createdBy, String lastUpdateDate, String lastUpdatedBy, String guid, int siteId, boolean synchStatus, int masterEntityId, String description, ArrayList<WaiverSetDetailsDTO> waiverSetDetailsDTOList, ArrayList<WaiverSetSigningOptionDTO> waiverSetSigningOptionDTOList, boolean isChanged, boolean isChangedRecursive) {
        this.waiverSetId = waiverSetId;
        this.name = name;
        this.isActive = isActive;
        this.creationDate = creationDate;
        this.createdBy = createdBy;
        this.lastUpdateDate = lastUpdateDate;
        this.lastUpdatedBy = lastUpdatedBy;
        this.guid = guid;
        this.siteId = siteId;
        this.synchStatus = synchStatus;
        this.masterEntityId = masterEntityId;
        this.description = description;
        this.waiverSetDetailsDTOList = waiverSetDetailsDTOList;
        this.waiverSetSigningOptionDTOList = waiverSetSigningOptionDTOList;
        this.isChanged = isChanged;
        this.isChangedRecursive = isChangedRecursive;
    }

    public int getWaiverSetId() {
        return waiverSetId;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public ArrayList<WaiverSetDetailsDTO> getWaiverSetDetailsDTOList() {
        return waiverSetDetailsDTOList;
    }

    /**
     * Whether a detail with this effective date (yyyy-MM-dd, "" for none) is in effect today: an
     * empty date or one on or before today. Text that is not a date throws ParseException.
     */
    public boolean validateEffectiveDateOfWaiverSetDetails(String waiverSetDetailEffectiveDate) throws ParseException {
        // A null date fails here with a NullPointerException, since equals is called on it.
        if (waiverSetDetailEffectiveDate.equals(""))
            return true;
        // Today and the given date go through this one format, in the device's default time zone,
        // so both are compared on the same day boundaries.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting now and parsing it back drops the time of day, leaving today's midnight. A
        // detail dated today parses to that same instant and is not after it, so it counts as in
        // effect; a detail dated tomorrow is after it and returns false.
        Date today = format.parse(format.format(new Date()));
        return !format.parse(waiverSetDetailEffectiveDate).after(today);
    }
}
