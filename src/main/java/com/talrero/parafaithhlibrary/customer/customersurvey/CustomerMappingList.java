package com.talrero.parafaithhlibrary.customer.customersurvey;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The surveys an object (a customer or a transaction) is already taking: one mapping per survey.
 */
public class CustomerMappingList extends ArrayList<CustomerFeedbackSurveyMappingDTO> {
	private static final long serialVersionUID = 1L;

	/**
	 * Fetches the mappings of the object objectName/objectId to the active surveys asked on
	 * criteria ("Visit Count", "Transaction") at the POS machine macAddress (GetSurveyMappings)
	 * and adds them to this list.
	 */
	public void fetchSurveyMapping(Server server, int objectId, String objectName, String macAddress, String criteria) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("objectId", String.valueOf(objectId)));
		params.add(new BasicNameValuePair("objectName", objectName));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("criteria", criteria));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetSurveyMappings", "http://vendor.example/GetSurveyMappings", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Survey mapping response empty");
		// Property 0 is GetSurveyMappingsResult, one CustomerFeedbackSurveyMappingDTO per mapping.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			add(new CustomerFeedbackSurveyMappingDTO((SoapObject) result.getProperty(i)));
	}

	/** The mapping of the survey custFbSurveyId, null when the object isn't taking it yet. */
	public CustomerFeedbackSurveyMappingDTO getSurveyMapping(int custFbSurveyId) {
		for (CustomerFeedbackSurveyMappingDTO mapping : this)
			if (mapping.getCustFbSurveyId() == custFbSurveyId)
				return mapping;
		return null;
	}
}
