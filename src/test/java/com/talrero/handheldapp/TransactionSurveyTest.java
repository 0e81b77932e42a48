package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrero.stubserver.SurveyCalls;
import com.talrero.stubserver.TransactionCalls;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The transaction survey (SurveyActivity) the transaction screen asks before payment (key 127). */
@RunWith(RobolectricTestRunner.class)
public class TransactionSurveyTest extends StandInTestBase {

    @Test
    public void theSurveyComesBeforePaymentAndItsAnswersGoWithTheTransaction() throws Exception {
        // The key is written before the products screen opens, so the transaction screen built
        // from it reads the setting.
        prefs.saveSharedPrefProperty(127, "Y");
        ProductsActivity products = TransactionTest.openProducts();
        TransactionTest.addProduct(products, "Food", "Cola");
        TransactionActivity trx = TransactionTest.openTransaction(products);
        trx.findViewById(R.id.paymentButton).performClick();
        TransactionTest.settle();
        // The survey is requested with startActivityForResult, so its intent comes from the
        // for-result queue; the same intent builds the survey and routes its result back.
        ShadowActivity.IntentForResult asked = shadowOf(trx).getNextStartedActivityForResult();
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, asked.intent).setup().get();

        // the first choice of the first question, then the closing note
        assertEquals("How did you hear about us?", ((TextView) survey.findViewById(R.id.questionLabel)).getText().toString());
        LinearLayout answers = survey.findViewById(R.id.answersLayout);
        // Each answer is a ViewGroup whose first child is the CheckBox for that choice.
        CheckBox choice = (CheckBox) ((ViewGroup) answers.getChildAt(0)).getChildAt(0);
        choice.performClick();
        // The first submit sends the question's answer and the second closes the note, after which
        // the survey has set its result code and intent.
        viewWithText(survey, R.string.surveySubmitButtonText).performClick();
        viewWithText(survey, R.string.surveySubmitButtonText).performClick();
        // Robolectric does not pass results between separately built activities, so the survey's
        // result is delivered to the transaction screen here.
        shadowOf(trx).receiveResult(asked.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        TransactionTest.settle();

        // the Payment button goes on to the payment screen, the order saved first
        TransactionTest.pick("PRINT_RECEIPT");
        assertEquals("com.talrero.commonactivitieslibrary.PaymentActivity",
                shadowOf(trx).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // OPEN shows that the order was saved before any payment was taken.
        assertEquals("OPEN", TransactionTest.latest(server).status);

        // paid by exact tender, the transaction takes the answers
        trx.findViewById(R.id.exactTenderButton).performClick();
        TransactionTest.settle();
        TransactionTest.pick("PRINT_RECEIPT");
        TransactionCalls.Trx paid = TransactionTest.latest(server);
        assertEquals("CLOSED", paid.status);
        synchronized (server.getState()) {
            List<SurveyCalls.Mapping> mappings = server.getState().surveys.mappings;
            // The last mapping and the last answer belong to this sale, so the data set id must
            // match across them and the mapped object must be the paid transaction's header.
            SurveyCalls.Mapping mapping = mappings.get(mappings.size() - 1);
            assertEquals("TRX_HEADER " + paid.id, mapping.objectName + " " + mapping.objectId);
            List<SurveyCalls.Answer> given = server.getState().surveys.answers;
            SurveyCalls.Answer answer = given.get(given.size() - 1);
            assertEquals(mapping.dataSetId + " 7 manager", answer.dataSetId + " " + answer.responseValueId + " " + answer.createdBy);
        }
    }
}
