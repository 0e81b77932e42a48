package com.talrero.parafaithhlibrary.customer.contact;

import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;

import java.util.LinkedHashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One contact of a customer's profile: its contact table fields by field name (CONTACT_TYPE, the
 * type's name; ATTRIBUTE_1 and ATTRIBUTE_2; ACTIVE, "true" or "false"), each as text. A contact
 * the server has not saved yet has id -1.
 */
public class ContactDTO {
	private int contactId = -1;
	private int profileId;
	private LinkedHashMap<String, String> contactFields = new LinkedHashMap<String, String>();
	private String lastUpdatedBy;
	private String lastUpdatedDate;

	/**
	 * A new, active contact of the profile, with no type or attributes yet.
	 */
	public ContactDTO(int profileId, String lastUpdatedBy, String lastUpdatedDate) {
		this.profileId = profileId;
		this.lastUpdatedBy = lastUpdatedBy;
		this.lastUpdatedDate = lastUpdatedDate;
		contactFields.put("CONTACT_TYPE", "");
		contactFields.put("ATTRIBUTE_1", "");
		contactFields.put("ATTRIBUTE_2", "");
		contactFields.put("ACTIVE", "true");
	}

	/**
	 * Reads one ContactDTO element of the server's reply: ContactId, ProfileId, LastUpdatedBy,
	 * LastUpdatedDate and one element per field, named after it.
	 */
	public ContactDTO(SoapObject contact) {
		for (int i = 0; i < contact.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			contact.getPropertyInfo(i, null, info);
			String value = (info.getValue() instanceof SoapObject || info.getValue() == null) ? "" : info.getValue().toString();
			if (info.getName().equals("ContactId"))
				contactId = Integer.parseInt(value);
			else if (info.getName().equals("ProfileId"))
				profileId = Integer.parseInt(value);
			else if (info.getName().equals("LastUpdatedBy"))
				lastUpdatedBy = value;
			else if (info.getName().equals("LastUpdatedDate"))
				lastUpdatedDate = value;
			else
				contactFields.put(info.getName(), value);
		}
	}

	public boolean isSaved() {
		return contactId != -1;
	}

	/**
	 * The field's value: a Boolean for a FLAG field, otherwise the text ("" when there is none).
	 */
	public Object getContactFieldValue(CustomerFieldStruct field) {
		String value = contactFields.get(field.getFieldName());
		if (value == null)
			value = "";
		return field.getFieldType().equals("FLAG") ? Boolean.valueOf(value) : value;
	}

	public String getContactType() {
		return contactFields.get("CONTACT_TYPE");
	}

	public void updateContact(String contactType, String attribute1, String attribute2, boolean isActive, String lastUpdatedBy, String lastUpdatedDate) {
		contactFields.put("CONTACT_TYPE", contactType);
		contactFields.put("ATTRIBUTE_1", attribute1);
		contactFields.put("ATTRIBUTE_2", attribute2);
		contactFields.put("ACTIVE", String.valueOf(isActive));
		this.lastUpdatedBy = lastUpdatedBy;
		this.lastUpdatedDate = lastUpdatedDate;
	}

	/**
	 * Sets the first attribute (the number or address itself for a phone or email contact).
	 */
	public void updateAttribute1(String attribute1, String lastUpdatedBy, String lastUpdatedDate) {
		contactFields.put("ATTRIBUTE_1", attribute1);
		this.lastUpdatedBy = lastUpdatedBy;
		this.lastUpdatedDate = lastUpdatedDate;
	}

	/**
	 * The contact as a ContactDTO element for the server, in the form the server sends it.
	 */
	public SoapObject toSoapObject() {
		SoapObject contact = new SoapObject(null, "ContactDTO");
		contact.addProperty("ContactId", contactId);
		contact.addProperty("ProfileId", profileId);
		for (String fieldName : contactFields.keySet())
			contact.addProperty(fieldName, contactFields.get(fieldName));
		contact.addProperty("LastUpdatedBy", lastUpdatedBy);
		contact.addProperty("LastUpdatedDate", lastUpdatedDate);
		return contact;
	}
}
