/*
 * Calls the survey and card services directly through the library's list and handler classes, then
 * reads the server's state under its lock to check what the calls stored. A visit takes the steps
 * in this order: fetch the customer's mappings, fetch the questions given the first mapping (null
 * when there is none), call populateNextSurvey, then walk the questions with the handler. Each
 * answer goes back in its own UpdateSurveyQuestion call.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.parafaithhlibrary.card.cardcode.CardCoreDTO;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackQuestionsDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.customer.customersurvey.SurveyHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.stubserver.SurveyCalls;

import java.util.Date;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The survey rules no screen test reaches (the screens' surveys are in CustomerTest and
 * TransactionSurveyTest): a customer's next visit goes on from the last question answered, and a
 * customer who answered all gets none; and the card a payment is taken from.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest extends StandInTestBase {

    /**
     * The device address sent with every survey fetch, the same one the launch screen shows for
     * this device.
     */
    private static final String MAC = "02:00:00:00:00:00";

    private static Server soap() throws Exception {
        return new Server(RuntimeEnvironment.getApplication());
    }

    /** Sends one answer (data may be null: the question is left unanswered) as the survey screen does. */
    private static SoapObject send(CustomerFeedbackSurveyMappingDTO mapping, CustomerFeedbackSurveyDataDTO data) throws Exception {
        // types pairs each complex type name with an empty DTO of that class, and params holds the
        // values by parameter name; LinkedHashMap keeps both in insertion order.
        LinkedHashMap<String, Object> types = new LinkedHashMap<>();
        types.put("CustomerFeedbackSurveyMappingDTO", new CustomerFeedbackSurveyMappingDTO());
        types.put("CustomerFeedbackSurveyDataDTO", new CustomerFeedbackSurveyDataDTO());
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("customerFeedbackSurveyMappingDTO", mapping);
        params.put("customerFeedbackSurveyDataDTO", data);
        return (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(soap(), "UpdateSurveyQuestion",
                "http://vendor.example/UpdateSurveyQuestion", params, types);
    }

    @Test
    public void aCustomerAnswersTheFirstVisitsQuestionsAndGetsTheNextOnesAtTheNextVisit() throws Exception {
        CustomerMappingList mappings = new CustomerMappingList();
        // Customer 1 has no mapping yet, so the question fetch below is given null.
        mappings.fetchSurveyMapping(soap(), 1, "CUSTOMER", MAC, "Visit Count");
        assertEquals(0, mappings.size());
        CustomerSurveyList surveys = new CustomerSurveyList();
        surveys.fetchNextSurveyQuestion(soap(), null, 1, "CUSTOMER", MAC, "Visit Count");
        assertEquals(1, surveys.size()); // the inactive survey is not asked

        SurveyHandler handler = new SurveyHandler(mappings, surveys);
        handler.populateNextSurvey();
        assertTrue(handler.hasSurvey());
        CustomerFeedbackQuestionsDTO rating = handler.getNextSurveyQuestion();
        assertEquals("How was your visit today?", rating.getQuestion());
        assertEquals("MultiChoice", handler.getResponseType());
        assertTrue(handler.isResponseMandatory());
        assertEquals(4, rating.getQuestionResponse().getResponseValuesCount());
        assertEquals("Excellent", rating.getQuestionResponse().getResponseValue(0).getResponseValue());
        CustomerFeedbackSurveyMappingDTO ratingMapping = handler.getSurveyMappingDTO("CUSTOMER", 1, new Date(), "manager");
        // Before any answer is sent the handler reports data set -1, and the server files both
        // answers under one new mapping (checked below).
        assertEquals(-1, ratingMapping.getCustFbSurveyDataSetId());
        assertEquals(1, ratingMapping.getLastCustFbSurveyDetailId());
        // The first choice, Excellent, is answered by its response value id; the server records
        // that id, 1.
        CustomerFeedbackSurveyDataDTO ratingAnswer = handler.getSurveyDataDTO(ratingMapping.getCustFbSurveyDataSetId(),
                rating.getQuestionResponse().getResponseValue(0).getCustFbResponseValueId(), "", new Date(), "manager");

        assertTrue(handler.hasNextSurveyDetail());
        CustomerFeedbackQuestionsDTO remark = handler.getNextSurveyQuestion();
        assertEquals("Text", handler.getResponseType());
        assertFalse(handler.isResponseMandatory());
        assertFalse(handler.hasNextSurveyDetail());
        CustomerFeedbackSurveyMappingDTO remarkMapping = handler.getSurveyMappingDTO("CUSTOMER", 1, new Date(), "manager");
        // A text answer passes -1 as its response value id and carries the words instead.
        CustomerFeedbackSurveyDataDTO remarkAnswer = handler.getSurveyDataDTO(remarkMapping.getCustFbSurveyDataSetId(), -1,
                "Friendly staff", new Date(), "manager");
        assertEquals(remark.getCustFbSurveyDetailId(), remarkMapping.getLastCustFbSurveyDetailId());

        // Both answers are sent only after both were built, and the server still ends with one
        // mapping whose last detail is 2.
        assertTrue(send(ratingMapping, ratingAnswer).getPropertyCount() > 0);
        assertTrue(send(remarkMapping, remarkAnswer).getPropertyCount() > 0);
        handler.populateNextSurvey();
        assertFalse(handler.hasSurvey());

        int dataSetId;
        // The server's state is read under its own lock, because the server changes it on its own
        // threads.
        synchronized (server.getState()) {
            SurveyCalls.Data data = server.getState().surveys;
            // Index 0 is the mapping the data files start with, the one the next test edits; index
            // 1 is customer 1's new one.
            assertEquals(2, data.mappings.size()); // both answers went to one new mapping
            SurveyCalls.Mapping mapping = data.mappings.get(1);
            assertEquals(1, mapping.objectId);
            assertEquals(2, mapping.lastDetailId);
            dataSetId = mapping.dataSetId;
            // The last two answers stored are the rating and then the remark, in the order they
            // were sent.
            SurveyCalls.Answer text = data.answers.get(data.answers.size() - 1);
            assertEquals(dataSetId, text.dataSetId);
            assertEquals("Friendly staff", text.responseText);
            assertEquals(1, data.answers.get(data.answers.size() - 2).responseValueId);
        }

        // the next visit: the mapping is found and the next question follows the last answered
        CustomerMappingList nextMappings = new CustomerMappingList();
        nextMappings.fetchSurveyMapping(soap(), 1, "CUSTOMER", MAC, "Visit Count");
        assertEquals(1, nextMappings.size());
        CustomerSurveyList nextSurveys = new CustomerSurveyList();
        // Given the mapping found, the server returns the question after its last detail, 2.
        nextSurveys.fetchNextSurveyQuestion(soap(), nextMappings.get(0), 1, "CUSTOMER", MAC, "Visit Count");
        SurveyHandler nextHandler = new SurveyHandler(nextMappings, nextSurveys);
        nextHandler.populateNextSurvey();
        assertEquals("Would you recommend us to a friend?", nextHandler.getNextSurveyQuestion().getQuestion());
        // The next visit keeps the data set the first visit made instead of -1.
        assertEquals(dataSetId, nextHandler.getSurveyMappingDTO("CUSTOMER", 1, new Date(), "cashier").getCustFbSurveyDataSetId());
    }

    @Test
    public void aCustomerWhoAnsweredEveryQuestionGetsNoSurvey() throws Exception {
        synchronized (server.getState()) {
            // Moves the existing mapping past detail 2 to 3, the question the first test reaches
            // next, so no question remains.
            server.getState().surveys.mappings.get(0).lastDetailId = 3;
        }
        CustomerMappingList mappings = new CustomerMappingList();
        mappings.fetchSurveyMapping(soap(), 2, "CUSTOMER", MAC, "Visit Count");
        CustomerSurveyList surveys = new CustomerSurveyList();
        // get(0) requires that the fetch found customer 2's mapping.
        surveys.fetchNextSurveyQuestion(soap(), mappings.get(0), 2, "CUSTOMER", MAC, "Visit Count");
        assertEquals(0, surveys.size());
    }

    @Test
    public void aCustomersCardsAndTheCardAPaymentIsTakenFrom() throws Exception {
        CardCoreList cards = new CardCoreList();
        cards.fetchCardList(soap(), 1);
        assertEquals(1, cards.size());
        assertEquals("1A2B3C4D", cards.getArray()[0]);

        // fetchCard takes the amount to pay; 5.00 fits the 10.50 available, so the card comes
        // back.
        CardCoreDTO card = new CardCoreList().fetchCard(soap(), "1A2B3C4D", "5.00");
        assertEquals(1, card.getCardId());
        assertEquals(10.5, card.getAvailableCardAmount(), 0.001);
        assertFalse(card.isNewCard() || card.isTechCard());
        // 50.00 exceeds 10.50, so the call fails with InvalidWebServiceCallException carrying the
        // server's message.
        try {
            new CardCoreList().fetchCard(soap(), "1A2B3C4D", "50.00");
            fail();
        } catch (ServerCallHandler.InvalidWebServiceCallException e) {
            assertEquals("Card 1A2B3C4D has only 10.50 to pay 50.00", e.getMessage());
        }
        // An unknown number is no error: the card comes back with id -1 and flagged as new.
        CardCoreDTO unknown = new CardCoreList().fetchCard(soap(), "FFFF0000", "1.00");
        assertEquals(-1, unknown.getCardId());
        assertTrue(unknown.isNewCard());
    }
}
