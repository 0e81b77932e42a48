package com.talrero.parafaithhlibrary.customer;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The customers matching a search by name, phone number and email id (an empty criterion
 * matches every customer), from the GetCustomers web service.
 */
public class CustomersList extends ArrayList<CustomerDTO> {
	private static final long serialVersionUID = 1L;

	public CustomersList(Server server, String loginId, String macAddress, String customerName, String phoneNumber, String emailId) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("customerName", customerName));
		params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		params.add(new BasicNameValuePair("emailId", emailId));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCustomers", "http://webservice.example/GetCustomers", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Customer list empty, please check setups..");
		// Property 0 is GetCustomersResult, one CustomerDTO element per customer found.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			add(new CustomerDTO((SoapObject) result.getProperty(i)));
	}
}
