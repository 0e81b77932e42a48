package com.talrero.parafaithhlibrary.customer;

import org.ksoap2.serialization.SoapObject;

/**
 * One value a custom attribute may take, shown by its text. The blank one (value id -1)
 * stands for no choice.
 */
public class CustomAttributeValueListDTO {
	private int valueId;
	private String value;
	private int customAttributeId;
	private String isDefault;

	/**
	 * @param isDefault "Y" when the value is the attribute's default
	 */
	public CustomAttributeValueListDTO(int valueId, String value, int customAttributeId, String isDefault) {
		this.valueId = valueId;
		this.value = value;
		this.customAttributeId = customAttributeId;
		this.isDefault = isDefault;
	}

	/**
	 * Reads one CustomAttributeValueListDTO element of the server's reply: ValueId, Value,
	 * CustomAttributeId, IsDefault.
	 */
	public CustomAttributeValueListDTO(SoapObject attributeValue) {
		this(Integer.parseInt(attributeValue.getPrimitivePropertyAsString("ValueId")),
				attributeValue.getPrimitivePropertyAsString("Value"),
				Integer.parseInt(attributeValue.getPrimitivePropertyAsString("CustomAttributeId")),
				attributeValue.getPrimitivePropertyAsString("IsDefault"));
	}

	public int getValueId() {
		return valueId;
	}

	public String getValue() {
		return value;
	}

	public boolean isDefault() {
		return "Y".equals(isDefault);
	}

	@Override
	public String toString() {
		return value;
	}
}
