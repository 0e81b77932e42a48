package com.talrero.parafaithhlibrary.customer.customersurvey;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The surveys to put to an object now: one entry per survey, the survey's questions due now in
 * the order they are asked.
 */
public class CustomerSurveyList extends ArrayList<ArrayList<CustomerFeedbackQuestionsDTO>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Fetches the questions due now (GetNextSurveyQuestion): for mapping, those of its survey
	 * that follow the last detail answered; for a null mapping, the first questions of the active
	 * surveys on criteria the object isn't taking yet. Adds one entry per survey that has any.
	 */
	public void fetchNextSurveyQuestion(Server server, CustomerFeedbackSurveyMappingDTO mapping, int objectId, String objectName,
										String macAddress, String criteria) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("custFbSurveyMappingId", String.valueOf(mapping == null ? -1 : mapping.getCustFbSurveyMappingId())));
		params.add(new BasicNameValuePair("objectId", String.valueOf(objectId)));
		params.add(new BasicNameValuePair("objectName", objectName));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("criteria", criteria));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetNextSurveyQuestion", "http://vendor.example/GetNextSurveyQuestion", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Survey question response empty");
		// Property 0 is GetNextSurveyQuestionResult, one CustomerFeedbackQuestionsDTO per question,
		// a survey's questions one after another.
		SoapObject result = (SoapObject) response.getProperty(0);
		ArrayList<CustomerFeedbackQuestionsDTO> survey = null;
		for (int i = 0; i < result.getPropertyCount(); i++) {
			CustomerFeedbackQuestionsDTO question = new CustomerFeedbackQuestionsDTO((SoapObject) result.getProperty(i));
			if (survey == null || survey.get(0).getCustFbSurveyId() != question.getCustFbSurveyId()) {
				survey = new ArrayList<CustomerFeedbackQuestionsDTO>();
				add(survey);
			}
			survey.add(question);
		}
	}
}
