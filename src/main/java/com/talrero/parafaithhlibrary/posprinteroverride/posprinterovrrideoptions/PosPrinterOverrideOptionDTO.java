/*
 * Holds one override option as seven values that its constructor fixes. Only its id, by which
 * override rules refer to it, and its name are read back.
 */
package com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions;

/**
 * An option the POS printer override rules refer to.
 */
public class PosPrinterOverrideOptionDTO {

    private int posPrinterOverrideOptionId;
    private String optionName;
    private String optionDescription;
    private boolean isActive;
    private int siteId;
    private int masterEntityId;
    private String guid;

    /**
     * Arguments follow field order. optionName and optionDescription are both strings, so swapping
     * them still compiles.
     */
    public PosPrinterOverrideOptionDTO(int posPrinterOverrideOptionId, String optionName, String optionDescription, boolean isActive, int siteId, int masterEntityId, String guid) {
        this.posPrinterOverrideOptionId = posPrinterOverrideOptionId;
        this.optionName = optionName;
        this.optionDescription = optionDescription;
        this.isActive = isActive;
        this.siteId = siteId;
        this.masterEntityId = masterEntityId;
        this.guid = guid;
    }

    public int getPosPrinterOverrideOptionId() {
        return posPrinterOverrideOptionId;
    }

    public String getOptionName() {
        return optionName;
    }
}
