package com.talrero.parafaithhlibrary.customer;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * Describes one customer field (a personal information field such as CUSTOMER_NAME or
 * BIRTH_DATE, a contact or address field, or a custom attribute of the site): its name, the
 * values it may take (empty for free entry), its type (TEXT, NUMBER, DATE, FLAG or LIST), its
 * validation pattern (null for none), its validation type and its maximum length.
 *
 * The validation type is M (mandatory), O (optional), D (shown, not editable) or H (hidden).
 * A custom attribute of type LIST is chosen from its values as a FLAG (a check box for the values
 * "1" and "0"), a RADIO_BTN_GROUP or a LIST.
 */
public class CustomerFieldStruct {
	private String fieldName;
	private ArrayList<String> fieldValues;
	private String fieldType;
	private String validationPattern;
	private String validationType;
	private int maxLength;
	private String tab = "";
	private String listSelectionType = "";
	private CustomAttributesDTO customAttributes;

	/**
	 * @param mandatory "Y" for a mandatory field, "N" for an optional one
	 */
	public CustomerFieldStruct(String fieldName, ArrayList<String> fieldValues, String fieldType, String validationPattern, String mandatory, int maxLength) {
		this.fieldName = fieldName;
		this.fieldValues = fieldValues;
		this.fieldType = fieldType;
		this.validationPattern = validationPattern;
		this.validationType = "Y".equals(mandatory) ? "M" : "O";
		this.maxLength = maxLength;
	}

	/**
	 * Reads one CustomerFieldStruct element of the server's reply: FieldName, Tab (the screen
	 * tab it belongs to), FieldType, Validation, MaxLength, FieldValues (one string each),
	 * ListSelectionType and CustomAttributesDTO (empty unless it is a custom attribute).
	 */
	CustomerFieldStruct(SoapObject field) {
		fieldName = field.getPrimitivePropertyAsString("FieldName");
		tab = field.getPrimitivePropertyAsString("Tab");
		fieldType = field.getPrimitivePropertyAsString("FieldType");
		validationType = field.getPrimitivePropertyAsString("Validation");
		maxLength = Integer.parseInt(field.getPrimitivePropertyAsString("MaxLength"));
		fieldValues = new ArrayList<String>();
		SoapObject values = (SoapObject) field.getProperty("FieldValues");
		for (int i = 0; i < values.getPropertyCount(); i++)
			fieldValues.add(values.getPropertyAsString(i));
		listSelectionType = field.getPrimitivePropertyAsString("ListSelectionType");
		SoapObject customAttribute = (SoapObject) field.getProperty("CustomAttributesDTO");
		if (customAttribute.getPropertyCount() > 0)
			customAttributes = new CustomAttributesDTO(customAttribute);
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	/**
	 * The values a LIST field may take, the field's own list.
	 */
	public ArrayList<String> getFieldValues() {
		return fieldValues;
	}

	public int getFieldLength() {
		return maxLength;
	}

	public String getFieldValidationType() {
		return validationType;
	}

	public boolean isMandatoryField() {
		return "M".equals(validationType);
	}

	/**
	 * False for a hidden field.
	 */
	public boolean isValidField() {
		return !"H".equals(validationType);
	}

	String getTab() {
		return tab;
	}

	public boolean isCustomAttribute() {
		return customAttributes != null;
	}

	public CustomAttributesDTO getCustomAttributesDTO() {
		return customAttributes;
	}

	public String getListSelectionType() {
		return listSelectionType;
	}

	/**
	 * Index of the custom attribute's default value, -1 when it has none.
	 */
	public int getDefaultCustomAttributeIndex() {
		ArrayList<CustomAttributeValueListDTO> values = customAttributes.getValuesList();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).isDefault())
				return i;
		}
		return -1;
	}

	public int getCustomAttributeSize() {
		return customAttributes.getValuesList().size();
	}

	/**
	 * The custom attribute's value at this index.
	 */
	public CustomAttributeValueListDTO getCustomAttrFieldValue(int index) {
		return customAttributes.getValuesList().get(index);
	}

	/**
	 * Index of the custom attribute value with this id, -1 when there is none.
	 */
	public int getCAIndex(int valueId) {
		ArrayList<CustomAttributeValueListDTO> values = customAttributes.getValuesList();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).getValueId() == valueId)
				return i;
		}
		return -1;
	}

	/**
	 * The custom attribute value with this id, null when there is none.
	 */
	public CustomAttributeValueListDTO getCustomAttributeValue(int valueId) {
		int index = getCAIndex(valueId);
		return (index == -1) ? null : customAttributes.getValuesList().get(index);
	}

	/**
	 * The custom attribute value with this text, null when there is none.
	 */
	public CustomAttributeValueListDTO getCustomAttrByValue(String value) {
		for (CustomAttributeValueListDTO attributeValue : customAttributes.getValuesList()) {
			if (attributeValue.getValue().equals(value))
				return attributeValue;
		}
		return null;
	}
}
