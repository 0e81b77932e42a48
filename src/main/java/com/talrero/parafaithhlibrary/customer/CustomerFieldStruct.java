package com.talrero.parafaithhlibrary.customer;

import java.util.ArrayList;

/**
 * Describes one customer field (a personal information field such as CUSTOMER_NAME or
 * BIRTH_DATE): its name, the values it may take (empty for free entry), its type, its
 * validation pattern (null for none), whether it is mandatory ("Y"/"N") and its maximum length.
 */
public class CustomerFieldStruct {
	private String fieldName;
	private ArrayList<String> fieldValues;
	private String fieldType;
	private String validationPattern;
	private String mandatory;
	private int maxLength;

	public CustomerFieldStruct(String fieldName, ArrayList<String> fieldValues, String fieldType, String validationPattern, String mandatory, int maxLength) {
		this.fieldName = fieldName;
		this.fieldValues = fieldValues;
		this.fieldType = fieldType;
		this.validationPattern = validationPattern;
		this.mandatory = mandatory;
		this.maxLength = maxLength;
	}

	public String getFieldName() {
		return fieldName;
	}
}
