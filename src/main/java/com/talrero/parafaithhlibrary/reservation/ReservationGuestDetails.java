/*
 * Holder for one guest's details, set field by field; all fields start null and are stored without
 * any check.
 */
package com.talrero.parafaithhlibrary.reservation;

/**
 * One guest (attendee) of a booking. partyInNameOf is true for the guest the party is booked
 * under, and null when it is not known.
 */
public class ReservationGuestDetails {
	private String name;
	/**
	 * Age is text rather than a number, so any string is accepted; parse it before use and handle
	 * values that are not numeric.
	 */
	private String age;
	private String gender;
	private String phone;
	private String email;
	private String specialReq;
	private String remarks;
	/**
	 * A boxed Boolean, so it has three states: true, false and null. Unboxing null into a boolean
	 * throws NullPointerException, so check for null first.
	 */
	private Boolean partyInNameOf;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSpecialReq() {
		return specialReq;
	}

	public void setSpecialReq(String specialReq) {
		this.specialReq = specialReq;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public Boolean getPartyInNameOf() {
		return partyInNameOf;
	}

	public void setPartyInNameOf(Boolean partyInNameOf) {
		this.partyInNameOf = partyInNameOf;
	}
}
