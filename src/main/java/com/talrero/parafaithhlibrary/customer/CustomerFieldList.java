package com.talrero.parafaithhlibrary.customer;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The customer fields a site shows when registering or editing a customer, from the
 * GetCustomerFields web service, split by screen tab ("Personal Info", "Contact", "Address");
 * and the customer terms and conditions a customer accepts when registering.
 *
 * The Contact tab's fields are the kinds of contact a customer may be asked for (CONTACT_PHONE,
 * EMAIL, FBUSERID, ...); each contact is entered as a row of the contact table columns.
 */
public class CustomerFieldList {
	private ArrayList<CustomerFieldStruct> fields = new ArrayList<CustomerFieldStruct>();
	private LinkedHashMap<String, ArrayList<CustomerFieldStruct>> tabFields = new LinkedHashMap<String, ArrayList<CustomerFieldStruct>>();
	private ArrayList<CustomerFieldStruct> contactTableFields = new ArrayList<CustomerFieldStruct>();
	private ArrayList<String> disabledFields = new ArrayList<String>();

	public CustomerFieldList() {
	}

	/**
	 * The fields the server has for the site.
	 */
	public CustomerFieldList(Server server, String siteId) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("siteId", siteId));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCustomerFields",
				"http://vendor.example/GetCustomerFields", params);
		// Property 0 is GetCustomerFieldsResult, one CustomerFieldStruct element per field.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			fields.add(new CustomerFieldStruct((SoapObject) result.getProperty(i)));
	}

	/**
	 * Sorts the fields into their tabs, keeping their order, and notes the fields shown but not
	 * editable. A Contact tab with fields gets the contact table's columns: the contact type,
	 * its two attributes (e.g. the number, or a user id and a token) and whether it is active.
	 */
	public void segregateTabFields() {
		tabFields.clear();
		disabledFields.clear();
		contactTableFields.clear();
		for (CustomerFieldStruct field : fields) {
			if (!tabFields.containsKey(field.getTab()))
				tabFields.put(field.getTab(), new ArrayList<CustomerFieldStruct>());
			tabFields.get(field.getTab()).add(field);
			if ("D".equals(field.getFieldValidationType()))
				disabledFields.add(field.getFieldName());
		}
		if (getFields("Contact").size() > 0) {
			contactTableFields.add(new CustomerFieldStruct("CONTACT_TYPE", new ArrayList<String>(), "LIST", null, "Y", 50));
			contactTableFields.add(new CustomerFieldStruct("ATTRIBUTE_1", new ArrayList<String>(), "TEXT", null, "N", 200));
			contactTableFields.add(new CustomerFieldStruct("ATTRIBUTE_2", new ArrayList<String>(), "TEXT", null, "N", 200));
			contactTableFields.add(new CustomerFieldStruct("ACTIVE", new ArrayList<String>(), "FLAG", null, "N", 1));
		}
	}

	/**
	 * The fields of a tab, empty when it has none.
	 */
	public ArrayList<CustomerFieldStruct> getFields(String tab) {
		ArrayList<CustomerFieldStruct> tabList = tabFields.get(tab);
		return (tabList == null) ? new ArrayList<CustomerFieldStruct>() : tabList;
	}

	public ArrayList<CustomerFieldStruct> getContactTableFields() {
		return contactTableFields;
	}

	public boolean isDisabledField(String fieldName) {
		return disabledFields.contains(fieldName);
	}

	/**
	 * Whether the field of this name among the given ones is mandatory; false when it is not
	 * among them.
	 */
	public boolean isCustomerFieldMandatory(ArrayList<CustomerFieldStruct> fieldList, String fieldName) {
		for (CustomerFieldStruct field : fieldList) {
			if (field.getFieldName().equals(fieldName))
				return field.isMandatoryField();
		}
		return false;
	}

	/**
	 * The contact table needs the contact types.
	 */
	public boolean isFetchContactList() {
		return contactTableFields.size() > 0;
	}

	public boolean isFetchAddressTypeList() {
		return hasAddressField("ADDRESS_TYPE");
	}

	public boolean isFetchCountryList() {
		return hasAddressField("COUNTRY");
	}

	public boolean isFetchStateList() {
		return hasAddressField("STATE");
	}

	private boolean hasAddressField(String fieldName) {
		for (CustomerFieldStruct field : getFields("Address")) {
			if (field.getFieldName().equals(fieldName))
				return true;
		}
		return false;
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
