/*
 * Plain holder for one booking, filled field by field through setters after the server's reply is
 * read. Nothing is converted or checked on the way in, so callers parse the numbers and dates
 * themselves. Every field stays null until its setter is called.
 */
package com.talrero.parafaithhlibrary.reservation;

/**
 * A booking as the server reports it (GetReservationDetails, GetReservationDetailsCustomData).
 * Every value is kept as the server's text; dates and times are "MM/dd/yyyy HH:mm:ss".
 */
public class Reservation {
	/**
	 * The booking's key, kept as the server's text; compare it with equals, not with ==.
	 */
	private String bookingId;
	private String bookingName;
	private String customerName;
	private String customerId;
	/**
	 * Start of the booking as month-first text. String order is not time order in this format, so
	 * parse both values before comparing them with toDateTime or sorting bookings.
	 */
	private String fromDateTime;
	private String toDateTime;
	/**
	 * Guest count as text; parse it before any arithmetic, and expect NumberFormatException if the
	 * server sent something non-numeric.
	 */
	private String quantity;
	private String contactNo;
	private String altContactNumber;
	private String email;
	private String reservationCode;
	/**
	 * The package this booking uses, as text; matching it against ReservationPackage.getPackageId
	 * needs equals, since both are Strings.
	 */
	private String packageId;
	private String packageName;
	private String remarks;
	private String status;
	/**
	 * Money values are kept as text. Convert them before comparing advancePaid with
	 * minAdvanceAmount or estimatedAmount, because string comparison orders "9" after "10".
	 */
	private String advancePaid;
	private String estimatedAmount;
	private String minAdvanceAmount;

	public String getBookingId() {
		return bookingId;
	}

	public void setBookingId(String bookingId) {
		this.bookingId = bookingId;
	}

	public String getBookingName() {
		return bookingName;
	}

	public void setBookingName(String bookingName) {
		this.bookingName = bookingName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getFromDateTime() {
		return fromDateTime;
	}

	public void setFromDateTime(String fromDateTime) {
		this.fromDateTime = fromDateTime;
	}

	public String getToDateTime() {
		return toDateTime;
	}

	public void setToDateTime(String toDateTime) {
		this.toDateTime = toDateTime;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getContactNo() {
		return contactNo;
	}

	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}

	public String getAltContactNumber() {
		return altContactNumber;
	}

	public void setAltContactNumber(String altContactNumber) {
		this.altContactNumber = altContactNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getReservationCode() {
		return reservationCode;
	}

	public void setReservationCode(String reservationCode) {
		this.reservationCode = reservationCode;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAdvancePaid() {
		return advancePaid;
	}

	public void setAdvancePaid(String advancePaid) {
		this.advancePaid = advancePaid;
	}

	public String getEstimatedAmount() {
		return estimatedAmount;
	}

	public void setEstimatedAmount(String estimatedAmount) {
		this.estimatedAmount = estimatedAmount;
	}

	public String getMinAdvanceAmount() {
		return minAdvanceAmount;
	}

	public void setMinAdvanceAmount(String minAdvanceAmount) {
		this.minAdvanceAmount = minAdvanceAmount;
	}
}
