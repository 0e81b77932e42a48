package com.talrero.parafaithhlibrary.customer;

import java.util.LinkedHashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A customer as the server reports it: its personal information fields by field name
 * (CUSTOMER_ID, CARD_NUMBER, CUSTOMER_NAME, BIRTH_DATE, ...), each as text.
 */
public class CustomerDTO {
	private LinkedHashMap<String, String> piFields = new LinkedHashMap<String, String>();

	/**
	 * Reads one CustomerDTO element of the server's reply: one child element per field, named
	 * after the field; an empty element is an empty value.
	 */
	public CustomerDTO(SoapObject customerDetails) {
		for (int i = 0; i < customerDetails.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			customerDetails.getPropertyInfo(i, null, info);
			Object value = info.getValue();
			piFields.put(info.getName(), (value instanceof SoapObject || value == null) ? "" : value.toString());
		}
	}

	/**
	 * The customer id (field CUSTOMER_ID).
	 */
	public int getId() {
		return Integer.parseInt(piFields.get("CUSTOMER_ID"));
	}

	/**
	 * The value of the given field, "" when the customer has none.
	 */
	public Object getPIFieldValue(CustomerFieldStruct field) {
		String value = piFields.get(field.getFieldName());
		return (value == null) ? "" : value;
	}
}
