package com.talrero.parafaithhlibrary.customer.customersurvey;

import java.util.ArrayList;
import java.util.Date;

/**
 * Walks through the surveys of a CustomerSurveyList and, within each, through its questions:
 * populateNextSurvey moves to the next survey, getNextSurveyQuestion to its next question. Builds
 * the mapping and the answer the server keeps for the current question.
 */
public class SurveyHandler {

	private CustomerMappingList mappings;
	private CustomerSurveyList surveys;
	private int surveyIndex = -1;
	private int questionIndex = -1;

	public SurveyHandler(CustomerMappingList mappings, CustomerSurveyList surveys) {
		this.mappings = mappings;
		this.surveys = surveys;
	}

	/** Moves to the next survey, before its first question. */
	public void populateNextSurvey() {
		surveyIndex++;
		questionIndex = -1;
	}

	/** Whether there is a current survey. */
	public boolean hasSurvey() {
		return surveyIndex < surveys.size();
	}

	/** Whether the current survey has a question after the current one. */
	public boolean hasNextSurveyDetail() {
		return questionIndex + 1 < getSurvey().size();
	}

	/** Moves to the current survey's next question and returns it. */
	public CustomerFeedbackQuestionsDTO getNextSurveyQuestion() {
		questionIndex++;
		return getCurrentQuestion();
	}

	public CustomerFeedbackQuestionsDTO getCurrentQuestion() {
		return getSurvey().get(questionIndex);
	}

	/** The current question's response type. */
	public String getResponseType() {
		return getCurrentQuestion().getQuestionResponse().getResponseType();
	}

	public boolean isResponseMandatory() {
		return getCurrentQuestion().isResponseMandatory();
	}

	/**
	 * The mapping of the object objectName/objectId to the current survey with the current
	 * question as the last one answered, on lastVisitDate by loginId. It keeps the ids of the
	 * object's mapping to the survey, or -1 ids when the object isn't taking it yet.
	 */
	public CustomerFeedbackSurveyMappingDTO getSurveyMappingDTO(String objectName, int objectId, Date lastVisitDate, String loginId) {
		CustomerFeedbackQuestionsDTO question = getCurrentQuestion();
		CustomerFeedbackSurveyMappingDTO mapping = mappings.getSurveyMapping(question.getCustFbSurveyId());
		return new CustomerFeedbackSurveyMappingDTO(mapping == null ? -1 : mapping.getCustFbSurveyMappingId(),
				question.getCustFbSurveyId(), objectName, objectId,
				mapping == null ? -1 : mapping.getCustFbSurveyDataSetId(),
				question.getCustFbSurveyDetailId(), lastVisitDate, loginId);
	}

	/**
	 * The answer to the current question, in the data set custFbSurveyDataSetId: the response
	 * value chosen (-1: none) or the text entered, on responseDate by loginId.
	 */
	public CustomerFeedbackSurveyDataDTO getSurveyDataDTO(int custFbSurveyDataSetId, int custFbResponseValueId, String custFbResponseText,
														 Date responseDate, String loginId) {
		return new CustomerFeedbackSurveyDataDTO(custFbSurveyDataSetId, getCurrentQuestion().getCustFbSurveyDetailId(),
				custFbResponseValueId, custFbResponseText, responseDate, loginId);
	}

	private ArrayList<CustomerFeedbackQuestionsDTO> getSurvey() {
		return surveys.get(surveyIndex);
	}
}
