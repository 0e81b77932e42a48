package com.talrero.parafaithhlibrary.framework;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * This device as a point of sale of the site.
 */
public class PointOfSale {
	public static final int IS_NOT_VALID = 0;
	public static final int IS_VALID = 1;

	/**
	 * Asks the server whether the device with this MAC address is a registered, active point of
	 * sale. Returns IS_VALID or IS_NOT_VALID.
	 */
	public int verifyPOS(String macAddress, Server server) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("macAddress", macAddress));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "ValidatePOSMachine", "http://webservice.example/ValidatePOSMachine", params);
		return Boolean.parseBoolean(response.getPropertyAsString(0)) ? IS_VALID : IS_NOT_VALID;
	}
}
