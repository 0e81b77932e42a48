/*
 * Pairs a lookup value's numeric id with its text, both fixed at construction since the class has
 * no setters.
 */
package com.talrero.parafaithhlibrary.posPrinterLookup;

/**
 * One value of the POS printer type lookup.
 */
public class PosPrinterLookupDTO {

    private int lookupValueId;
    private String lookupValue;

    public PosPrinterLookupDTO(int lookupValueId, String lookupValue) {
        this.lookupValueId = lookupValueId;
        this.lookupValue = lookupValue;
    }

    public int getLookupValueId() {
        return lookupValueId;
    }

    public String getLookupValue() {
        return lookupValue;
    }
}
