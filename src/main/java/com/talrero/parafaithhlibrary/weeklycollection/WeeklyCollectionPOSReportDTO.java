package com.talrero.parafaithhlibrary.weeklycollection;

import org.ksoap2.serialization.SoapObject;

/**
 * A POS machine's collection of the week, as GetWeeklyCollectionPOS reports it; what it took
 * today is kept, in whole currency units (the fraction dropped).
 */
public class WeeklyCollectionPOSReportDTO {
	private int collectionToday;

	/** Reads the report from the GetWeeklyCollectionPOS result. */
	public WeeklyCollectionPOSReportDTO(SoapObject posCollection) {
		this.collectionToday = (int) Double.parseDouble(posCollection.getPropertyAsString("CollectionToday"));
	}

	public int getCollectionToday() {
		return collectionToday;
	}
}
