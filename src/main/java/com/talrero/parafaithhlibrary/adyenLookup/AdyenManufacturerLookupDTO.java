/*
 * Immutable record of one lookup value parsed from the server response: its numeric id, value text
 * and description. All three are set once in the constructor and read through getters, and the
 * value list uses only the description.
 */
package com.talrero.parafaithhlibrary.adyenLookup;

public class AdyenManufacturerLookupDTO {

    private int lookupValueId;
    private String lookupValue;
    private String lookupDescription;

    public AdyenManufacturerLookupDTO(int lookupValueId, String lookupValue, String lookupDescription) {
        this.lookupValueId = lookupValueId;
        this.lookupValue = lookupValue;
        this.lookupDescription = lookupDescription;
    }

    public int getLookupValueId() {
        return lookupValueId;
    }

    public String getLookupValue() {
        return lookupValue;
    }

    public String getLookupDescription() {
        return lookupDescription;
    }


}
