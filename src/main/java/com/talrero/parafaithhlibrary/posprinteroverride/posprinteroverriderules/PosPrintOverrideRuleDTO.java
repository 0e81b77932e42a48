/*
 * Holds one override rule as ten values that its constructor fixes. The rule points to a POS
 * printer assignment by its id and to an override option by that option's id. Those two ids, the
 * rule's own id and optionItemCode are the only values read back.
 */
package com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules;

/**
 * A rule that overrides what a POS printer prints for an option and item.
 */
public class PosPrintOverrideRuleDTO {

    private int posPrinterOverrideRuleId;
    /**
     * The POS printer assignment that the rule belongs to. The rules request selects rules by a
     * list of these ids.
     */
    private int posPrinterId;
    /**
     * Refers to an override option by its id. The options request takes such ids as its comma
     * separated list.
     */
    private int posPrinterOverrideOptionId;
    private String optionItemCode;
    private String itemSourceColumnGuid;
    private boolean defaultOption;
    private boolean isActive;
    private int siteId;
    private int masterEntityId;
    private String guid;

    /**
     * Arguments follow field order. The three leading ids are all ints, so a swap among them still
     * compiles.
     */
    public PosPrintOverrideRuleDTO(int posPrinterOverrideRuleId, int posPrinterId, int posPrinterOverrideOptionId, String optionItemCode, String itemSourceColumnGuid, boolean defaultOption, boolean isActive, int siteId, int masterEntityId, String guid) {
        this.posPrinterOverrideRuleId = posPrinterOverrideRuleId;
        this.posPrinterId = posPrinterId;
        this.posPrinterOverrideOptionId = posPrinterOverrideOptionId;
        this.optionItemCode = optionItemCode;
        this.itemSourceColumnGuid = itemSourceColumnGuid;
        this.defaultOption = defaultOption;
        this.isActive = isActive;
        this.siteId = siteId;
        this.masterEntityId = masterEntityId;
        this.guid = guid;
    }

    public int getPosPrinterOverrideRuleId() {
        return posPrinterOverrideRuleId;
    }

    public int getPosPrinterId() {
        return posPrinterId;
    }

    public int getPosPrinterOverrideOptionId() {
        return posPrinterOverrideOptionId;
    }

    public String getOptionItemCode() {
        return optionItemCode;
    }
}
