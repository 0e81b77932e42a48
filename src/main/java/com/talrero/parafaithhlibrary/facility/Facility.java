package com.talrero.parafaithhlibrary.facility;

/**
 * A facility of the site whose tables the POS machine serves (e.g. a restaurant).
 */
public class Facility {
	private int facilityId;
	private String facilityName;

	public Facility(int facilityId, String facilityName) {
		this.facilityId = facilityId;
		this.facilityName = facilityName;
	}

	public int getFacilityId() {
		return facilityId;
	}

	public String getFacilityName() {
		return facilityName;
	}
}
