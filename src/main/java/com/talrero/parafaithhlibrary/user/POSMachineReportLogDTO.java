package com.talrero.parafaithhlibrary.user;

/**
 * A report printed before on a POS machine (a shift's POSX or a day's POSZ), as the server logs
 * it: its log id, the machine, the report's id and the period it covers. Shown in a list by its
 * text.
 */
public class POSMachineReportLogDTO {
	private int id;
	private String posMachineName;
	private int reportId;
	private String startTime;
	private String endTime;

	public POSMachineReportLogDTO(int id, String posMachineName, int reportId, String startTime, String endTime) {
		this.id = id;
		this.posMachineName = posMachineName;
		this.reportId = reportId;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public int getId() {
		return id;
	}

	public int getReportId() {
		return reportId;
	}

	/** What a list shows: the period the report covers and the machine. */
	@Override
	public String toString() {
		return startTime + " - " + endTime + " (" + posMachineName + ")";
	}
}
