package com.talrero.parafaithhlibrary.customer.address;

import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;

import java.util.LinkedHashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One address of a customer's profile: its address fields by field name (ADDRESS_TYPE, the
 * type's name; LINE1, CITY, POSTAL_CODE, ...; STATE and COUNTRY, the ids, -1 for none; ACTIVE,
 * "true" or "false"), each as text. An address the server has not saved yet has id -1.
 */
public class AddressDTO {
	private int addressId = -1;
	private LinkedHashMap<String, String> addressFields = new LinkedHashMap<String, String>();
	private boolean updated = false;
	private String lastUpdatedBy;
	private String lastUpdatedDate;

	/**
	 * A new, active address with no fields filled in.
	 */
	public AddressDTO(String lastUpdatedBy, String lastUpdatedDate) {
		this.lastUpdatedBy = lastUpdatedBy;
		this.lastUpdatedDate = lastUpdatedDate;
		addressFields.put("STATE", "-1");
		addressFields.put("COUNTRY", "-1");
		addressFields.put("ACTIVE", "true");
	}

	/**
	 * Reads one AddressDTO element of the server's reply: AddressId, LastUpdatedBy,
	 * LastUpdatedDate and one element per field, named after it.
	 */
	public AddressDTO(SoapObject address) {
		for (int i = 0; i < address.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			address.getPropertyInfo(i, null, info);
			String value = (info.getValue() instanceof SoapObject || info.getValue() == null) ? "" : info.getValue().toString();
			if (info.getName().equals("AddressId"))
				addressId = Integer.parseInt(value);
			else if (info.getName().equals("LastUpdatedBy"))
				lastUpdatedBy = value;
			else if (info.getName().equals("LastUpdatedDate"))
				lastUpdatedDate = value;
			else
				addressFields.put(info.getName(), value);
		}
	}

	public boolean isSaved() {
		return addressId != -1;
	}

	/**
	 * Whether setAddressField changed a field.
	 */
	public boolean isUpdated() {
		return updated;
	}

	/**
	 * The field's value: a Boolean for a FLAG field, otherwise the text ("" when there is none).
	 */
	public Object getAddressFieldValue(CustomerFieldStruct field) {
		String value = addressFields.get(field.getFieldName());
		if (value == null)
			value = "";
		return field.getFieldType().equals("FLAG") ? Boolean.valueOf(value) : value;
	}

	/**
	 * Sets a field; a value other than the field's own marks the address updated, by whom and
	 * when.
	 */
	public void setAddressField(CustomerFieldStruct field, String value, String lastUpdatedBy, String lastUpdatedDate) {
		if (!value.equals(getAddressFieldValue(field).toString())) {
			addressFields.put(field.getFieldName(), value);
			updated = true;
			this.lastUpdatedBy = lastUpdatedBy;
			this.lastUpdatedDate = lastUpdatedDate;
		}
	}

	/**
	 * The address as an AddressDTO element for the server, in the form the server sends it.
	 */
	public SoapObject toSoapObject() {
		SoapObject address = new SoapObject(null, "AddressDTO");
		address.addProperty("AddressId", addressId);
		for (String fieldName : addressFields.keySet())
			address.addProperty(fieldName, addressFields.get(fieldName));
		address.addProperty("LastUpdatedBy", lastUpdatedBy);
		address.addProperty("LastUpdatedDate", lastUpdatedDate);
		return address;
	}
}
