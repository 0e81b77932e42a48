package com.talrero.parafaithhlibrary.customer;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The customer terms and conditions a customer accepts when registering.
 */
public class CustomerFieldList {

	public CustomerFieldList() {
	}

	/**
	 * The terms and conditions content the server has for this POS, site, channel (e.g. TABLET)
	 * and purpose (e.g. REGISTRATION): "RichContentId" and "ImageName"; null when there is none.
	 */
	public LinkedHashMap<String, String> fetchCustomerTnC(Server server, String posName, String siteId, String channel, String contentType) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("posName", posName));
		params.add(new BasicNameValuePair("siteId", siteId));
		params.add(new BasicNameValuePair("channel", channel));
		params.add(new BasicNameValuePair("contentType", contentType));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCustomerTermsAndConditions",
				"http://vendor.example/GetCustomerTermsAndConditions", params);
		SoapObject result = (SoapObject) response.getProperty(0);
		if (result.getPropertyCount() == 0)
			return null;
		LinkedHashMap<String, String> content = new LinkedHashMap<String, String>();
		content.put("RichContentId", result.getPrimitivePropertyAsString("RichContentId"));
		content.put("ImageName", result.getPrimitivePropertyAsString("ImageName"));
		return content;
	}
}
