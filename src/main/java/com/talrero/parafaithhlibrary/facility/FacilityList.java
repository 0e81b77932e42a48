package com.talrero.parafaithhlibrary.facility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The facilities the POS machine serves. Kept as its Gson string in preference 145, "" when
 * there are none (a machine without facilities does not take table orders).
 */
public class FacilityList extends ArrayList<Facility> {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads a list stored by getGsonString; "" gives an empty list.
	 */
	public FacilityList(String facilitiesGsonString) {
		if (facilitiesGsonString != null && facilitiesGsonString.compareTo("") != 0) {
			ArrayList<Facility> list = new Gson().fromJson(facilitiesGsonString, new TypeToken<ArrayList<Facility>>() {}.getType());
			addAll(list);
		}
	}

	/** Fetches the facilities of the POS machine with this MAC address. */
	public FacilityList(Server server, String macAddress) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("macAddress", macAddress));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetFacilities", "http://vendor.example/GetFacilities", params);
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++) {
			SoapObject facility = (SoapObject) result.getProperty(i);
			add(new Facility(Integer.parseInt(facility.getPrimitivePropertyAsString("FacilityId")), facility.getPrimitivePropertyAsString("FacilityName"),
					Integer.parseInt(facility.getPrimitivePropertyAsString("MaxRowIndex")), Integer.parseInt(facility.getPrimitivePropertyAsString("MaxColumnIndex"))));
		}
	}

	public boolean hasFacilities() {
		return size() > 0;
	}

	/** "" when there are no facilities. */
	public String getGsonString() {
		return isEmpty() ? "" : new Gson().toJson(new ArrayList<Facility>(this));
	}
}
