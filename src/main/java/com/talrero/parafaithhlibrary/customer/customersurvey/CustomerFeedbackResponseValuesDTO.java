package com.talrero.parafaithhlibrary.customer.customersurvey;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * One choice of a multiple-choice response: its id and the text shown on the answer box.
 */
public class CustomerFeedbackResponseValuesDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private int custFbResponseValueId = -1;
	private String responseValue = "";

	/** A choice that is no choice: id -1, no text. */
	public CustomerFeedbackResponseValuesDTO() {
	}

	/** Reads one CustomerFeedbackResponseValuesDTO element of the server's reply. */
	public CustomerFeedbackResponseValuesDTO(SoapObject value) {
		custFbResponseValueId = Integer.parseInt(value.getPrimitivePropertyAsString("CustFbResponseValueId"));
		responseValue = value.getPrimitivePropertyAsString("ResponseValue");
	}

	public int getCustFbResponseValueId() {
		return custFbResponseValueId;
	}

	public String getResponseValue() {
		return responseValue;
	}
}
