/*
 * Immutable holder for one lookup entry: its numeric id, the value that getLookUpValueDesc uses as
 * the map key, and its description, all fixed at construction.
 */
package com.talrero.parafaithhlibrary.adyenLookup;

public class AdyenPaymentConfigurationLookupDTO {
    private int lookupValueId;
    private String lookupValue, lookupDescription;

    public AdyenPaymentConfigurationLookupDTO(int lookupValueId, String lookupValue, String lookupDescription) {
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
