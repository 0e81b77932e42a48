package com.talrero.parafaithhlibrary.reservation.schedule;

import org.ksoap2.serialization.SoapObject;

/**
 * One schedule (a bookable time slot of a facility) as the server reports it. The dates are in
 * the database format (yyyy-MM-dd'T'HH:mm:ss).
 */
public class ScheduleDetailsDTO {
	private String scheduleFromDate;
	private String scheduleToDate;
	private int totalUnits;
	private int availableUnits;
	private int bookedUnits;

	/**
	 * Reads one ScheduleDetailsDTO element of the server's reply.
	 */
	public ScheduleDetailsDTO(SoapObject scheduleDetails) {
		this.scheduleFromDate = scheduleDetails.getPropertyAsString("ScheduleFromDate");
		this.scheduleToDate = scheduleDetails.getPropertyAsString("ScheduleToDate");
		this.totalUnits = Integer.parseInt(scheduleDetails.getPropertyAsString("TotalUnits"));
		this.availableUnits = Integer.parseInt(scheduleDetails.getPropertyAsString("AvailableUnits"));
		this.bookedUnits = Integer.parseInt(scheduleDetails.getPropertyAsString("BookedUnits"));
	}

	public String getScheduleFromDate() {
		return scheduleFromDate;
	}

	public String getScheduleToDate() {
		return scheduleToDate;
	}

	public int getTotalUnits() {
		return totalUnits;
	}

	public int getAvailableUnits() {
		return availableUnits;
	}

	public int getBookedUnits() {
		return bookedUnits;
	}
}
