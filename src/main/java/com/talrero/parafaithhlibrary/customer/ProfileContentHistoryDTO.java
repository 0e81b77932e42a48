package com.talrero.parafaithhlibrary.customer;

import org.ksoap2.serialization.SoapObject;

/**
 * A record that a customer accepted a piece of rich content (e.g. the terms and conditions) and
 * when. A record the server has not saved yet has id -1.
 */
public class ProfileContentHistoryDTO {
	private int id = -1;
	private int richContentId;
	private String acceptedDate;

	public ProfileContentHistoryDTO(int richContentId, String acceptedDate) {
		this.richContentId = richContentId;
		this.acceptedDate = acceptedDate;
	}

	/**
	 * Reads one ProfileContentHistoryDTO element of the server's reply: Id, RichContentId,
	 * AcceptedDate.
	 */
	public ProfileContentHistoryDTO(SoapObject history) {
		id = Integer.parseInt(history.getPrimitivePropertyAsString("Id"));
		richContentId = Integer.parseInt(history.getPrimitivePropertyAsString("RichContentId"));
		acceptedDate = history.getPrimitivePropertyAsString("AcceptedDate");
	}

	public int getRichContentId() {
		return richContentId;
	}

	/** The site the record belongs to; -1 until the server has saved it. */
	private int siteId = -1;

	/** A record not filled in yet: no content, no site (-1). */
	public ProfileContentHistoryDTO() {
	}

	/**
	 * The record's fields by their position in the server's ProfileContentHistoryDTO: 0 Id,
	 * 1 RichContentId, 2 AcceptedDate, 5 site_id; null for the positions this record doesn't keep.
	 */
	public Object getProperty(int index) {
		switch (index) {
			case 0: return id;
			case 1: return richContentId;
			case 2: return acceptedDate;
			case 5: return siteId;
			default: return null;
		}
	}

	/**
	 * The record as a ProfileContentHistoryDTO element for the server, in the form the server
	 * sends it.
	 */
	public SoapObject toSoapObject() {
		SoapObject history = new SoapObject(null, "ProfileContentHistoryDTO");
		history.addProperty("Id", id);
		history.addProperty("RichContentId", richContentId);
		history.addProperty("AcceptedDate", acceptedDate);
		return history;
	}
}
