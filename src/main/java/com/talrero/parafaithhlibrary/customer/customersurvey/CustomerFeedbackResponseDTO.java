package com.talrero.parafaithhlibrary.customer.customersurvey;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * How a survey question is answered: its response type ("Text" or "MultiChoice") and, for a
 * multiple choice, the choices in the server's order.
 */
public class CustomerFeedbackResponseDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String responseType;
	private ArrayList<CustomerFeedbackResponseValuesDTO> responseValues = new ArrayList<CustomerFeedbackResponseValuesDTO>();

	/** Reads one CustomerFeedbackResponseDTO element of the server's reply. */
	public CustomerFeedbackResponseDTO(SoapObject response) {
		responseType = response.getPrimitivePropertyAsString("ResponseType");
		SoapObject values = (SoapObject) response.getProperty("ResponseValues");
		for (int i = 0; i < values.getPropertyCount(); i++)
			responseValues.add(new CustomerFeedbackResponseValuesDTO((SoapObject) values.getProperty(i)));
	}

	public String getResponseType() {
		return responseType;
	}

	public int getResponseValuesCount() {
		return responseValues.size();
	}

	public CustomerFeedbackResponseValuesDTO getResponseValue(int index) {
		return responseValues.get(index);
	}
}
