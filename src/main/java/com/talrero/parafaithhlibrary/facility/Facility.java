package com.talrero.parafaithhlibrary.facility;

/**
 * A facility of the site whose tables the POS machine serves (e.g. a restaurant).
 */
public class Facility {
	private int facilityId;
	private String facilityName;
	private int maxRowIndex;
	private int maxColumnIndex;

	/**
	 * maxRowIndex and maxColumnIndex: the rows and columns of the facility's table grid.
	 */
	public Facility(int facilityId, String facilityName, int maxRowIndex, int maxColumnIndex) {
		this.facilityId = facilityId;
		this.facilityName = facilityName;
		this.maxRowIndex = maxRowIndex;
		this.maxColumnIndex = maxColumnIndex;
	}

	public int getFacilityId() {
		return facilityId;
	}

	public String getFacilityName() {
		return facilityName;
	}

	/** The number of rows of the facility's table grid. */
	public int getMaxRowIndex() {
		return maxRowIndex;
	}

	/** The number of columns of the facility's table grid. */
	public int getMaxColumnIndex() {
		return maxColumnIndex;
	}
}
