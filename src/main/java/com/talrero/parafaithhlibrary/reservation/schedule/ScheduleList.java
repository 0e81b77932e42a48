package com.talrero.parafaithhlibrary.reservation.schedule;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * The schedules of a site in a date range, filled from the GetSchedules web service.
 */
public class ScheduleList {

	private List<ScheduleDetailsDTO> schedules = new ArrayList<ScheduleDetailsDTO>();

	/**
	 * Fetches the schedules. scheduleParams holds the call's parameters in order: siteId,
	 * startDate, endDate (database format) and facilityMapId (-1 for all facilities). The
	 * schedules are added to this list; a failed call throws with the server's message.
	 */
	public void fetchScheduleList(Server server, LinkedHashMap<String, Object> scheduleParams) throws Exception {
		SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server,
				"GetSchedules", "http://webservice.example/GetSchedules", scheduleParams, null);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Schedule list empty, please check setups..");
		// Property 0 is GetSchedulesResult; it is empty (no properties) when no schedule is in the range.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			schedules.add(new ScheduleDetailsDTO((SoapObject) result.getProperty(i)));
	}

	public int getLineCount() {
		return schedules.size();
	}

	public ScheduleDetailsDTO getSchedule(int index) {
		return schedules.get(index);
	}
}
