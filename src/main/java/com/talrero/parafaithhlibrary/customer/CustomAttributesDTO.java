package com.talrero.parafaithhlibrary.customer;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * A custom attribute of customers that the site defines (e.g. a favourite game), with the values
 * it may take (none for free entry).
 */
public class CustomAttributesDTO {
	private int customAttributeId;
	private ArrayList<CustomAttributeValueListDTO> valuesList = new ArrayList<CustomAttributeValueListDTO>();

	/**
	 * Reads one CustomAttributesDTO element of the server's reply: CustomAttributeId and
	 * ValuesList, one CustomAttributeValueListDTO element per value.
	 */
	public CustomAttributesDTO(SoapObject customAttribute) {
		customAttributeId = Integer.parseInt(customAttribute.getPrimitivePropertyAsString("CustomAttributeId"));
		SoapObject values = (SoapObject) customAttribute.getProperty("ValuesList");
		for (int i = 0; i < values.getPropertyCount(); i++)
			valuesList.add(new CustomAttributeValueListDTO((SoapObject) values.getProperty(i)));
	}

	public int getCustomAttributeId() {
		return customAttributeId;
	}

	/**
	 * The attribute's own list of values, not a copy.
	 */
	public ArrayList<CustomAttributeValueListDTO> getValuesList() {
		return valuesList;
	}
}
