package com.talrero.parafaithhlibrary.reservation;

import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A reservation package as GetPackageList reports it. Dates are "yyyy-MM-ddTHH:mm:ss", valid
 * times "H.mm", durations in minutes; all values are kept as the server's text. The spinners
 * show a package by its name.
 */
public class ReservationPackage {
	private String packageId;
	private String packageName;
	private String packageDescription;
	private String packageDuration;
	private String packageMinQuantity;
	private String packagePrice;
	private String packagePriceType;
	private String validFromTime;
	private String validToTime;
	private String validFromdate;
	private String validToDate;
	private String facMinTime;
	private String facMaxTime;
	private String facilityAvailableQty;

	/**
	 * A reservation form value that is missing or malformed; the message says which.
	 */
	public static class InvalidInputException extends Exception {
		public InvalidInputException(String message) {
			super(message);
		}
	}

	/**
	 * Checks that the form holds everything a booking needs before the server is asked: a
	 * package, the date (dd-MMM-yyyy), start and end times (H:mm, end after start), a whole guest
	 * count of at least 1, booking and customer names and a valid email. Returns true when all are
	 * present; the first missing or malformed one is thrown as InvalidInputException. The
	 * package's own limits are the server's to check. A date or time that does not parse throws
	 * ParseException.
	 */
	public Boolean checkAvailability(ReservationPackage selectedPackage, String packageId, String date, String startTime,
			String endTime, String guestCount, String bookingName, String customerName, String email)
			throws ParseException, InvalidInputException {
		if (selectedPackage == null || packageId == null || packageId.equals(""))
			throw new InvalidInputException("Select a package");
		if (date.equals(""))
			throw new InvalidInputException("Enter the date of the reservation");
		if (startTime.equals(""))
			throw new InvalidInputException("Enter the start time");
		if (endTime.equals(""))
			throw new InvalidInputException("Enter the end time");
		new SimpleDateFormat("dd-MMM-yyyy").parse(date);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		if (!timeFormat.parse(endTime).after(timeFormat.parse(startTime)))
			throw new InvalidInputException("The end time must be after the start time");
		int guests;
		try {
			guests = Integer.parseInt(guestCount);
		} catch (NumberFormatException e) {
			throw new InvalidInputException("Enter the number of guests");
		}
		if (guests < 1)
			throw new InvalidInputException("Enter the number of guests");
		if (bookingName.equals(""))
			throw new InvalidInputException("Enter the booking name");
		if (customerName.equals(""))
			throw new InvalidInputException("Enter the customer name");
		if (email.equals(""))
			throw new InvalidInputException("Enter the email id");
		if (!Utilities.checkEmail(email))
			throw new InvalidInputException("The email id " + email + " is not valid");
		return true;
	}

	@Override
	public String toString() {
		return packageName;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPackageDescription(String packageDescription) {
		this.packageDescription = packageDescription;
	}

	public void setPackageDuration(String packageDuration) {
		this.packageDuration = packageDuration;
	}

	public String getPackageMinQuantity() {
		return packageMinQuantity;
	}

	public void setPackageMinQuantity(String packageMinQuantity) {
		this.packageMinQuantity = packageMinQuantity;
	}

	public void setPackagePrice(String packagePrice) {
		this.packagePrice = packagePrice;
	}

	public void setPackagePriceType(String packagePriceType) {
		this.packagePriceType = packagePriceType;
	}

	public String getValidFromTime() {
		return validFromTime;
	}

	public void setValidFromTime(String validFromTime) {
		this.validFromTime = validFromTime;
	}

	public String getValidToTime() {
		return validToTime;
	}

	public void setValidToTime(String validToTime) {
		this.validToTime = validToTime;
	}

	public String getValidFromdate() {
		return validFromdate;
	}

	public void setValidFromdate(String validFromdate) {
		this.validFromdate = validFromdate;
	}

	public String getValidToDate() {
		return validToDate;
	}

	public void setValidToDate(String validToDate) {
		this.validToDate = validToDate;
	}

	public String getFacMinTime() {
		return facMinTime;
	}

	public void setFacMinTime(String facMinTime) {
		this.facMinTime = facMinTime;
	}

	public String getFacMaxTime() {
		return facMaxTime;
	}

	public void setFacMaxTime(String facMaxTime) {
		this.facMaxTime = facMaxTime;
	}

	public String getFacilityAvailableQty() {
		return facilityAvailableQty;
	}

	public void setFacilityAvailableQty(String facilityAvailableQty) {
		this.facilityAvailableQty = facilityAvailableQty;
	}
}
