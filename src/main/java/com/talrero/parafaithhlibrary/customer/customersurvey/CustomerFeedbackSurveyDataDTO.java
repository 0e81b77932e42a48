/*
 * Holds one survey answer as six fields that ksoap2 reads and writes by index through the
 * KvmSerializable methods: getPropertyInfo gives each index its element name and type, getProperty
 * returns its value and setProperty stores text back into it. All three switches and
 * getPropertyCount must keep the same index order, so a new field needs a case in each and a
 * larger count. The response date is kept as text, already formatted.
 */
package com.talrero.parafaithhlibrary.customer.customersurvey;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The answer to one survey detail: the chosen response value (-1: none) or the answer text (""
 * for none), kept in the data set of the survey's mapping. Sent to the server as the complex SOAP
 * type CustomerFeedbackSurveyDataDTO; properties 0 to 5 are the fields below in order.
 */
public class CustomerFeedbackSurveyDataDTO implements Serializable, KvmSerializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These defaults, -1 ids and empty text, are what the no-argument constructor leaves for
	 * setProperty to fill in.
	 */
	private int custFbSurveyDataSetId = -1;
	private int custFbSurveyDetailId = -1;
	private int custFbResponseValueId = -1;
	private String custFbResponseText = "";
	private String custFbResponseDate = "";
	private String createdBy = "";

	public CustomerFeedbackSurveyDataDTO() {
	}

	public CustomerFeedbackSurveyDataDTO(int custFbSurveyDataSetId, int custFbSurveyDetailId, int custFbResponseValueId,
										 String custFbResponseText, Date custFbResponseDate, String createdBy) {
		this.custFbSurveyDataSetId = custFbSurveyDataSetId;
		this.custFbSurveyDetailId = custFbSurveyDetailId;
		this.custFbResponseValueId = custFbResponseValueId;
		this.custFbResponseText = custFbResponseText;
		// Formats with the mapping's DATE_FORMAT pattern in the default time zone, giving text
		// with no zone or milliseconds.
		this.custFbResponseDate = new SimpleDateFormat(CustomerFeedbackSurveyMappingDTO.DATE_FORMAT).format(custFbResponseDate);
		this.createdBy = createdBy;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
			case 0: return custFbSurveyDataSetId;
			case 1: return custFbSurveyDetailId;
			case 2: return custFbResponseValueId;
			case 3: return custFbResponseText;
			case 4: return custFbResponseDate;
			case 5: return createdBy;
			// An index outside 0 to 5 gives null.
			default: return null;
		}
	}

	@Override
	public int getPropertyCount() {
		return 6;
	}

	@Override
	public void setProperty(int index, Object value) {
		// The value's text is parsed for the integer fields, so text such as "12" sets 12, while
		// empty or non-numeric text makes Integer.parseInt throw.
		String text = value.toString();
		switch (index) {
			case 0: custFbSurveyDataSetId = Integer.parseInt(text); break;
			case 1: custFbSurveyDetailId = Integer.parseInt(text); break;
			case 2: custFbResponseValueId = Integer.parseInt(text); break;
			case 3: custFbResponseText = text; break;
			case 4: custFbResponseDate = text; break;
			case 5: createdBy = text; break;
			default: break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch (index) {
			// INTEGER_CLASS or STRING_CLASS tells ksoap2 how to write the value; an unknown index
			// leaves info untouched.
			case 0: info.type = PropertyInfo.INTEGER_CLASS; info.name = "CustFbSurveyDataSetId"; break;
			case 1: info.type = PropertyInfo.INTEGER_CLASS; info.name = "CustFbSurveyDetailId"; break;
			case 2: info.type = PropertyInfo.INTEGER_CLASS; info.name = "CustFbResponseValueId"; break;
			case 3: info.type = PropertyInfo.STRING_CLASS; info.name = "CustFbResponseText"; break;
			case 4: info.type = PropertyInfo.STRING_CLASS; info.name = "CustFbResponseDate"; break;
			case 5: info.type = PropertyInfo.STRING_CLASS; info.name = "CreatedBy"; break;
			default: break;
		}
	}
}
