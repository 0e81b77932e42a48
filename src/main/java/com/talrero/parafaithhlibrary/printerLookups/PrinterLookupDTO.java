package com.talrero.parafaithhlibrary.printerLookups;

/**
 * One value of the paper size lookup: its id and its description, the paper width in dots.
 */
public class PrinterLookupDTO {

    private int lookupValueId;
    private int description;

    public PrinterLookupDTO(int lookupValueId, int description) {
        this.lookupValueId = lookupValueId;
        this.description = description;
    }

    public int getLookupValueId() {
        return lookupValueId;
    }

    public int getDescription() {
        return description;
    }
}
