/*
 * Holds one signing option of a waiver set: the set's id, a lookup value id, the option's name and
 * description, plus audit and sync fields. All of them are set once by the constructor, and no
 * method here reads them back.
 */
package com.talrero.parafaithhlibrary.waiver;

/**
 * A way a waiver set may be signed.
 */
public class WaiverSetSigningOptionDTO {

    private int id;
    private int waiverSetId;
    /**
     * The constructor takes the three int ids in the order id, waiverSetId, lookupValueId, so
     * swapping them still compiles and stores wrong values.
     */
    private int lookupValueId;
    private String optionName;
    private String optionDescription;
    private String createdBy;
    private String creationDate;
    private String lastUpdateDate;
    private String lastUpdatedBy;
    private int siteId;
    private String guid;
    private boolean synchStatus;
    private int masterEntityId;
    private boolean isChanged;

    public WaiverSetSigningOptionDTO(int id, int waiverSetId, int lookupValueId, String optionName, String optionDescription, String createdBy, String creationDate, String lastUpdateDate, String lastUpdatedBy, int siteId, String guid, boolean synchStatus, int masterEntityId, boolean isChanged) {
        this.id = id;
        this.waiverSetId = waiverSetId;
        this.lookupValueId = lookupValueId;
        this.optionName = optionName;
        this.optionDescription = optionDescription;
        this.createdBy = createdBy;
        this.creationDate = creationDate;
        this.lastUpdateDate = lastUpdateDate;
        this.lastUpdatedBy = lastUpdatedBy;
        this.siteId = siteId;
        this.guid = guid;
        this.synchStatus = synchStatus;
        this.masterEntityId = masterEntityId;
        this.isChanged = isChanged;
    }
}
