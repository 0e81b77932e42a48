/*
 * Gson fills these fields from the JSON keys named in @SerializedName; callers read back only the
 * value and its description.
 */
package com.talrero.parafaithhlibrary.lookups;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A value of a lookup of the site's configuration (GET Configuration/Lookups).
 */
public class LookupValuesDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 when the JSON has no LookupValueId, since Gson keeps the initializer's value for
     * keys it does not find.
     */
    @SerializedName("LookupValueId")
    private int lookupValueId = -1;
    @SerializedName("LookupValue")
    private String lookupValue;
    @SerializedName("Description")
    private String description;

    public String getLookupValue() {
        return lookupValue;
    }

    public String getDescription() {
        return description;
    }
}
