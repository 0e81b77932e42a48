package com.talrero.parafaithhlibrary.facility;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A facility map of the site (the facilities an attraction is played on), as the REST API
 * reports it.
 */
public class FacilityMapDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("FacilityMapId")
    private int facilityMapId = -1;
    @SerializedName("FacilityMapName")
    private String facilityMapName;

    public int getFacilityMapId() {
        return facilityMapId;
    }

    public String getFacilityMapName() {
        return facilityMapName;
    }
}
