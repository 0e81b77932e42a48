/*
 * Holds one waiver document of a set: the owning set's id, its file name, how many days a
 * signature stays valid, its effective date and active flag, plus audit and sync fields. All of
 * them are set once by the constructor.
 */
package com.talrero.parafaithhlibrary.waiver;

/**
 * One waiver document of a waiver set; effectiveDate is yyyy-MM-dd or "".
 */
public class WaiverSetDetailsDTO {

    private int waiverSetDetailId;
    private int waiverSetId;
    private String name;
    private String waiverFileName;
    private int validForDays;
    private String effectiveDate;
    private boolean activeFlag;
    private String creationDate;
    private String createdBy;
    private String lastUpdateDate;
    private String lastUpdatedBy;
    private String guid;
    private int siteId;
    private boolean synchStatus;
    private int masterEntityId;
    private boolean isChanged;

    public WaiverSetDetailsDTO(int waiverSetDetailId, int waiverSetId, String name, String waiverFileName, int validForDays, String effectiveDate, boolean activeFlag, String creationDate, String createdBy, String lastUpdateDate, String lastUpdatedBy, String guid, int siteId, boolean synchStatus, int masterEntityId, boolean isChanged) {
        this.waiverSetDetailId = waiverSetDetailId;
        this.waiverSetId = waiverSetId;
        this.name = name;
        this.waiverFileName = waiverFileName;
        this.validForDays = validForDays;
        // Kept as given. WaiverSetDTO.validateEffectiveDateOfWaiverSetDetails reads it as
        // yyyy-MM-dd, treats "" as always in effect, and fails on null.
        this.effectiveDate = effectiveDate;
        this.activeFlag = activeFlag;
        this.creationDate = creationDate;
        this.createdBy = createdBy;
        this.lastUpdateDate = lastUpdateDate;
        this.lastUpdatedBy = lastUpdatedBy;
        this.guid = guid;
        this.siteId = siteId;
        this.synchStatus = synchStatus;
        this.masterEntityId = masterEntityId;
        this.isChanged = isChanged;
    }

    /**
     * Only the id, the active flag and the effective date are read back; the other fields have no
     * getter.
     */
    public int getWaiverSetDetailId() {
        return waiverSetDetailId;
    }

    public boolean getActiveFlag() {
        return activeFlag;
    }

    public String getEffectiveDate() {
        return effectiveDate;
    }
}
