package com.talrero.parafaithhlibrary.customer.customersurvey;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * One step (detail) of a survey with its question: the survey and detail it belongs to, the
 * question's text, whether an answer is required, and how it is answered (custFbResponseId -1:
 * the question takes no answer and has no response).
 */
public class CustomerFeedbackQuestionsDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private int custFbSurveyId;
	private int custFbSurveyDetailId;
	private String question;
	private boolean responseMandatory;
	private int custFbResponseId;
	private CustomerFeedbackResponseDTO questionResponse;

	/** Reads one CustomerFeedbackQuestionsDTO element of the server's reply. */
	public CustomerFeedbackQuestionsDTO(SoapObject question) {
		custFbSurveyId = Integer.parseInt(question.getPrimitivePropertyAsString("CustFbSurveyId"));
		custFbSurveyDetailId = Integer.parseInt(question.getPrimitivePropertyAsString("CustFbSurveyDetailId"));
		this.question = question.getPrimitivePropertyAsString("Question");
		responseMandatory = Boolean.parseBoolean(question.getPrimitivePropertyAsString("IsResponseMandatory"));
		custFbResponseId = Integer.parseInt(question.getPrimitivePropertyAsString("CustFbResponseId"));
		if (custFbResponseId != -1)
			questionResponse = new CustomerFeedbackResponseDTO((SoapObject) question.getProperty("CustomerFeedbackResponseDTO"));
	}

	public int getCustFbSurveyId() {
		return custFbSurveyId;
	}

	public int getCustFbSurveyDetailId() {
		return custFbSurveyDetailId;
	}

	public String getQuestion() {
		return question;
	}

	public boolean isResponseMandatory() {
		return responseMandatory;
	}

	public int getCustFbResponseId() {
		return custFbResponseId;
	}

	/** null when custFbResponseId is -1. */
	public CustomerFeedbackResponseDTO getQuestionResponse() {
		return questionResponse;
	}
}
