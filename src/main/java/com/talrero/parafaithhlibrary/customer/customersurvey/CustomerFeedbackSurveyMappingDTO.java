/*
 * Keeps the tie between a survey and one customer or transaction, sent to and read from the server
 * as an eight-field SOAP type. The three index-based KvmSerializable methods serve both
 * directions: the SoapObject constructor walks getPropertyInfo for each index to learn the element
 * name, reads that element as text and passes it to setProperty, so reading and writing share the
 * same names and order. The other constructor builds a mapping locally and formats the visit date
 * as text.
 */
package com.talrero.parafaithhlibrary.customer.customersurvey;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Ties a survey to the object it is answered for (objectName CUSTOMER or TRX_HEADER, objectId the
 * customer or transaction id): the data set its answers are kept in and the last survey detail
 * answered (-1 ids: not on the server yet). Sent to the server as the complex SOAP type
 * CustomerFeedbackSurveyMappingDTO; properties 0 to 7 are the fields below in order.
 */
public class CustomerFeedbackSurveyMappingDTO implements Serializable, KvmSerializable {
	private static final long serialVersionUID = 1L;

	/** Format of lastVisitDate. */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private int custFbSurveyMappingId = -1;
	private int custFbSurveyId = -1;
	private String objectName = "";
	private int objectId = -1;
	private int custFbSurveyDataSetId = -1;
	private int lastCustFbSurveyDetailId = -1;
	/**
	 * Kept as text in DATE_FORMAT, the pattern CustomerFeedbackSurveyDataDTO also uses for its
	 * response date, so both dates reach the server in one form.
	 */
	private String lastVisitDate = "";
	private String lastUpdatedBy = "";

	public CustomerFeedbackSurveyMappingDTO() {
	}

	/** Reads one CustomerFeedbackSurveyMappingDTO element of the server's reply. */
	public CustomerFeedbackSurveyMappingDTO(SoapObject mapping) {
		// Runs once per property index 0 to 7; for index 3, getPropertyInfo names it ObjectId, so
		// the reply's ObjectId text, say "42", goes to setProperty(3, "42") and sets objectId to
		// 42.
		for (int i = 0; i < getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			getPropertyInfo(i, null, info);
			// getPropertyInfo ignores its Hashtable argument, so null is passed; an empty or
			// non-numeric text for an integer field makes Integer.parseInt in setProperty throw
			// and the whole read fails.
			setProperty(i, mapping.getPrimitivePropertyAsString(info.name));
		}
	}

	public CustomerFeedbackSurveyMappingDTO(int custFbSurveyMappingId, int custFbSurveyId, String objectName, int objectId,
											int custFbSurveyDataSetId, int lastCustFbSurveyDetailId, Date lastVisitDate,
											String lastUpdatedBy) {
		this.custFbSurveyMappingId = custFbSurveyMappingId;
		this.custFbSurveyId = custFbSurveyId;
		this.objectName = objectName;
		this.objectId = objectId;
		this.custFbSurveyDataSetId = custFbSurveyDataSetId;
		this.lastCustFbSurveyDetailId = lastCustFbSurveyDetailId;
		// The Date is stored only as its formatted text, in the default time zone.
		this.lastVisitDate = new SimpleDateFormat(DATE_FORMAT).format(lastVisitDate);
		this.lastUpdatedBy = lastUpdatedBy;
	}

	public int getCustFbSurveyMappingId() {
		return custFbSurveyMappingId;
	}

	public int getCustFbSurveyId() {
		return custFbSurveyId;
	}

	public int getCustFbSurveyDataSetId() {
		return custFbSurveyDataSetId;
	}

	public int getLastCustFbSurveyDetailId() {
		return lastCustFbSurveyDetailId;
	}

	/**
	 * objectId is the only field with a setter; the other fields change only through setProperty.
	 */
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
			case 0: return custFbSurveyMappingId;
			case 1: return custFbSurveyId;
			case 2: return objectName;
			case 3: return objectId;
			case 4: return custFbSurveyDataSetId;
			case 5: return lastCustFbSurveyDetailId;
			case 6: return lastVisitDate;
			case 7: return lastUpdatedBy;
			default: return null;
		}
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of cases in the three switches, since the SoapObject constructor
		// and ksoap2 both loop up to it.
		return 8;
	}

	@Override
	public void setProperty(int index, Object value) {
		String text = value.toString();
		switch (index) {
			case 0: custFbSurveyMappingId = Integer.parseInt(text); break;
			case 1: custFbSurveyId = Integer.parseInt(text); break;
			case 2: objectName = text; break;
			case 3: objectId = Integer.parseInt(text); break;
			case 4: custFbSurveyDataSetId = Integer.parseInt(text); break;
			case 5: lastCustFbSurveyDetailId = Integer.parseInt(text); break;
			case 6: lastVisitDate = text; break;
			case 7: lastUpdatedBy = text; break;
			default: break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch (index) {
			// These names must match the server's element names exactly; they are used both to
			// write this object and to look up each element when reading a reply.
			case 0: info.type = PropertyInfo.INTEGER_CLASS; info.name = "CustFbSurveyMappingId"; break;
			case 1: info.type = PropertyInfo.INTEGER_CLASS; info.name = "CustFbSurveyId"; break;
			case 2: info.type = PropertyInfo.STRING_CLASS; info.name = "ObjectName"; break;
			case 3: info.type = PropertyInfo.INTEGER_CLASS; info.name = "ObjectId"; break;
			case 4: info.type = PropertyInfo.INTEGER_CLASS; info.name = "CustFbSurveyDataSetId"; break;
			case 5: info.type = PropertyInfo.INTEGER_CLASS; info.name = "LastCustFbSurveyDetailId"; break;
			case 6: info.type = PropertyInfo.STRING_CLASS; info.name = "LastVisitDate"; break;
			case 7: info.type = PropertyInfo.STRING_CLASS; info.name = "LastUpdatedBy"; break;
			default: break;
		}
	}
}
