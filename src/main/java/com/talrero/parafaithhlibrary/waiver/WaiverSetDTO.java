package com.talrero.parafaithhlibrary.waiver;

import java.util.ArrayList;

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
}
