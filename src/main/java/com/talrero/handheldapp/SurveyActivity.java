/*
 * Runs a customer feedback survey screen. The survey and mapping lists come from the launching
 * intent, and a SurveyHandler built from them decides which survey and which question come next.
 * When a customer id is given, the customer is first fetched from a SOAP web service in the
 * background so the name and phone fields can be filled in. Each submitted question becomes a
 * mapping DTO plus an optional data DTO, stored in answeredSurveys. When a survey has no more
 * questions, CUSTOMER answers are uploaded one by one in the background, while other object types
 * skip the upload. When no surveys remain, the screen finishes with RESULT_CODE.
 */
package com.talrero.handheldapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackQuestionsDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackResponseDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackResponseValuesDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.customer.customersurvey.SurveyHandler;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class SurveyActivity extends FoundationActivity
{
    public static final String REQUEST_ACTIVITY_SURVEY = "SurveyActivity";
    /**
     * Result-intent key for the answered map; exitScreen attaches it only when objectName is
     * TRX_HEADER.
     */
    public static final String SURVEY_RESPONSE = "answeredSurveys";
    public static final int REQUEST_CODE = 3;
    /**
     * Passed to setResult on every exit, because every exit goes through exitScreen.
     */
    public static final int RESULT_CODE = 3000;
    /**
     * Formats the timestamp saved after a successful survey update. The month abbreviation follows
     * the default locale.
     */
    public static final SimpleDateFormat surveyAnsweredDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

    /**
     * Both lists come from the intent extras and are only handed to the SurveyHandler constructor.
     */
    private CustomerMappingList mapping;
    private CustomerSurveyList survey;
    /**
     * Assigned by FetchCustomerDetailsTask on its worker thread. It is read in
     * handleCustomerDetails only after onPostExecute reports "OK".
     */
    private CustomerDTO customer;

    /**
     * Picks the object id sent with each mapping: "CUSTOMER" uses customerId and anything else
     * uses trxId. It also decides whether answers are uploaded (CUSTOMER) or returned to the
     * caller (TRX_HEADER).
     */
    private String objectName = "";
    /**
     * -1 means no customer, so no fetch is made; the value is also compared against the preference
     * read at index 126 after an update.
     */
    private int customerId = -1;
    private int trxId = -1;
    private SurveyHandler surveyHandler;

    /**
     * Insertion-ordered answers keyed by their mapping DTO; the value is null when a question was
     * submitted with no answer. UpdateSurveyTask removes each entry once the server accepts it.
     */
    private LinkedHashMap<CustomerFeedbackSurveyMappingDTO,
                                CustomerFeedbackSurveyDataDTO> answeredSurveys = null;

    /**
     * Read at index 0 for the login id and at index 126 for the registered customer id; written at
     * index 125 with the answered date.
     */
    private PreferencesHandler preferencesHandler;
    private DeviceEnvironment deviceEnvironment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveyscreen);

        preferencesHandler = new PreferencesHandler(this);

        try
        {
            deviceEnvironment = new DeviceEnvironment(getApplicationContext());

            // In customer mode the home, config and log-out icons are hidden.
            if(deviceEnvironment.isCustomerMode())
            {
                findViewById(R.id.iconFoundationHome).setVisibility(View.GONE);
                findViewById(R.id.iconFoundationConfig).setVisibility(View.GONE);
                findViewById(R.id.iconFoundationLogOut).setVisibility(View.GONE);
            }

            // All five extras are required. A missing one throws, the catch below shows an alert,
            // and no question is ever displayed.
            Bundle bundle = getIntent().getExtras();

            mapping = (CustomerMappingList)bundle.getSerializable("customerMappingList");
            survey = (CustomerSurveyList)bundle.getSerializable("customerSurveyList");
            // The id goes through toString before parsing, so the extra can be stored as either a
            // number or a string.
            customerId = Integer.parseInt(bundle.getSerializable("customerId").toString());
            trxId = Integer.parseInt(bundle.getSerializable("trxId").toString());
            objectName = bundle.getSerializable("objectName").toString();

            // Created here so handleAnsweredSurveyQuestion always has a map to put into. If an
            // earlier extra fails to parse, this line is never reached.
            answeredSurveys = new LinkedHashMap<CustomerFeedbackSurveyMappingDTO,
                                               CustomerFeedbackSurveyDataDTO>();

            // With a customer, the survey starts only after the fetch finishes, in
            // handleCustomerDetails; otherwise it starts right away.
            if(customerId != -1)
            {
                fetchCustomerDetails(customerId);
            }
            else
            {
                handleSurvey();
            }
        }
        catch (Exception e)
        {
            TalreroAlertDialog surveyFetchFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.parseSurveyFailedCaption),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            surveyFetchFailed.show();
        }

    }

    /**
     * The result comes back on the UI thread through onPostExecute, which calls
     * handleCustomerDetails.
     */
    private void fetchCustomerDetails(int customerId)
    {
        FetchCustomerDetailsTask fetchCustomerDetailsTask = new FetchCustomerDetailsTask();
        fetchCustomerDetailsTask.execute(String.valueOf(customerId));
    }

    /**
     * The status is "OK" or the fetch error message. Both paths end in handleSurvey: on failure,
     * the alert's OK button starts the survey without the prefilled fields.
     */
    private void handleCustomerDetails(String status)
    {
        try
        {
            if(status.compareTo("OK") != 0)
                throw new Exception(status);

            EditText customerNameEntryField = (EditText)findViewById(R.id.customerNameEntryField);
            EditText phoneNumberEntryField = (EditText)findViewById(R.id.phoneNumberEntryField);

            customerNameEntryField.setText(customer.getCustomerName());
            phoneNumberEntryField.setText(customer.getContactPhone());

            // handleSurvey catches its own errors, so the catch below only sees fetch or
            // field-filling failures.
            handleSurvey();
        }
        catch (Exception e)
        {
            TalreroAlertDialog fetchCustomerFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.customerDetailFetchFail),
                    e.getMessage());

            fetchCustomerFailedAlert.setCancelable(false);
            fetchCustomerFailedAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    handleSurvey();
                }
            });

            fetchCustomerFailedAlert.show();
        }
    }

    /**
     * The dialog is not cancelable, so OK is the only way out, and it leaves the screen.
     */
    private void showExitAlert(String title, String message)
    {
        TalreroAlertDialog exitAlert = new TalreroAlertDialog(this, title, message);
        exitAlert.setCancelable(false);

        exitAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                exitScreen();
            }
        });

        exitAlert.show();
    }

    /**
     * Sends the launching intent back as the result, so its original extras go back too.
     */
    private void exitScreen()
    {
        Intent intent = getIntent();

        if(objectName.compareTo("TRX_HEADER") == 0)
        {
            // Only TRX_HEADER answers are returned here; CUSTOMER answers have already been
            // uploaded by UpdateSurveyTask.
            intent.putExtra(SURVEY_RESPONSE, answeredSurveys);
        }

        setResult(RESULT_CODE, intent);
        finish();
    }

    /**
     * Builds a fresh SurveyHandler over the intent lists, then moves to its first survey.
     */
    private void handleSurvey()
    {
        try
        {
            surveyHandler = new SurveyHandler(mapping, survey);
            fetchNextSurvey();

        }
        catch (Exception e)
        {
            TalreroAlertDialog fetchSurveyFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.fetchSurveyFail),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchSurveyFailedAlert.show();
        }
    }

    /**
     * Moves the handler to its next survey. This runs at the start and after each survey's answers
     * are handled; when no survey is left, the screen exits.
     */
    private void fetchNextSurvey()
    {
        surveyHandler.populateNextSurvey();
        if(surveyHandler.hasSurvey())
        {
            fetchAndDisplaySurveyQuestion();
        }
        else
        {
            exitScreen();
        }

    }

    private void fetchAndDisplaySurveyQuestion()
    {
        CustomerFeedbackQuestionsDTO feedbackQuestionsDTO = surveyHandler.getNextSurveyQuestion();
        displaySurveyQuestion(feedbackQuestionsDTO);
    }

    /**
     * Redraws the answer area for one question. Any failure, including an unsupported response
     * type, shows an alert whose OK leaves the screen.
     */
    private void displaySurveyQuestion(CustomerFeedbackQuestionsDTO surveyQuestionsDTO)
    {
        try
        {
            // The old checkboxes are removed below, so the selection reference must not point at
            // them.
            currentCheckedBox = null;
            LinearLayout answersLayout = (LinearLayout)findViewById(R.id.answersLayout);
            answersLayout.removeAllViews();

            TextView questionLabel = (TextView)findViewById(R.id.questionLabel);
            questionLabel.setText(surveyQuestionsDTO.getQuestion());

            // A response id of -1 means the question has no response definition, so only the
            // question text is shown. Submitting it stores the mapping with no data.
            if(surveyQuestionsDTO.getCustFbResponseId() != -1)
            {
                CustomerFeedbackResponseDTO feedbackResponseDTO = surveyQuestionsDTO.getQuestionResponse();

                if(feedbackResponseDTO.getResponseType().compareTo("Text") == 0)
                {
                    // Gray 5-pixel outline drawn as the background of the text answer box.
                    ShapeDrawable shapeDrawable = new ShapeDrawable();
                    shapeDrawable.setShape(new RectShape());
                    shapeDrawable.getPaint().setColor(Color.GRAY);
                    shapeDrawable.getPaint().setStrokeWidth(5);
                    shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);

                    EditText answerEntryField = new EditText(this);

                    RelativeLayout.LayoutParams entryFieldParams = new RelativeLayout.LayoutParams(
                                                                       ViewGroup.LayoutParams.MATCH_PARENT,
                                                         200);
                    answerEntryField.setLayoutParams(entryFieldParams);
                    answerEntryField.setBackground(shapeDrawable);
                    answerEntryField.setGravity(Gravity.TOP);
                    // Caps a typed answer at 1000 characters.
                    answerEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});

                    answerEntryField.requestFocus();

                    // The text field is the only child of answersLayout, which
                    // handleSubmitQuestion relies on when it reads getChildAt(0).
                    answersLayout.addView(answerEntryField);
                }
                else if(feedbackResponseDTO.getResponseType().compareTo("MultiChoice") == 0)
                {
                    // Lays out the choices two per row. With 5 values, the loop adds rows (1,2)
                    // and (3,4), and value 5 is left in an unadded row.
                    LinearLayout rowLayout = getAnswerRow();

                    for(int i=0;i<feedbackResponseDTO.getResponseValuesCount(); i++)
                    {
                        CustomerFeedbackResponseValuesDTO responseValue = feedbackResponseDTO.getResponseValue(i);

                        rowLayout.addView(getAnswerCheckbox(responseValue));

                        if(rowLayout.getChildCount()%2 == 0)
                        {
                            answersLayout.addView(rowLayout);
                            rowLayout = getAnswerRow();
                        }
                    }

                    // A lone last choice gets an invisible partner so it keeps half the row width,
                    // as in the 5-value example. With an even count, the trailing row is empty and
                    // is never added.
                    if(rowLayout.getChildCount() == 1)
                    {
                        CheckBox dummyCheckbox = getAnswerCheckbox(new CustomerFeedbackResponseValuesDTO());
                        dummyCheckbox.setVisibility(View.INVISIBLE);
                        rowLayout.addView(dummyCheckbox);
                        answersLayout.addView(rowLayout);
                    }
                }
                else
                {
                    throw new Exception(getResources().getString(R.string.responseType) +
                                        feedbackResponseDTO.getResponseType() +
                                        " is not handheld.");
                }
            }

        }
        catch (Exception e)
        {
                showExitAlert(getResources().getString(R.string.surveyQuestionFail), "" + e.getMessage());
        }
    }

    /**
     * The one checked choice. The click listener makes the checkboxes act like radio buttons.
     */
    CheckBox currentCheckedBox = null;
    /**
     * Builds one choice checkbox. Its tag holds the response-value DTO so a submit can read the
     * chosen value id from it.
     */
    private CheckBox getAnswerCheckbox(CustomerFeedbackResponseValuesDTO customerFeedbackResponseValuesDTO)
    {
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(new RectShape());
        shapeDrawable.getPaint().setColor(Color.GRAY);
        shapeDrawable.getPaint().setStrokeWidth(0);
        shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);

        android.widget.CheckBox  answerOptionBox = new CheckBox(this);

        // Equal weight 1.0 lets the two boxes in a row split its width.
        LinearLayout.LayoutParams answerOptionBoxParam = new LinearLayout.LayoutParams(
                                                              ViewGroup.LayoutParams.MATCH_PARENT,
                                         ViewGroup.LayoutParams.MATCH_PARENT,
                                                              1.0f);

        answerOptionBox.setLayoutParams(answerOptionBoxParam);
        answerOptionBox.setBackground(shapeDrawable);
        answerOptionBox.setText(customerFeedbackResponseValuesDTO.getResponseValue());
        answerOptionBox.setTag(customerFeedbackResponseValuesDTO);
        answerOptionBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                CheckBox currentCheckbox = (CheckBox)view;

                if(currentCheckbox.isChecked())
                {
                    // Checking a new box unchecks the previously checked one. Unchecking the
                    // current box leaves it referenced but unchecked, so a submit also tests
                    // isChecked.
                    if(currentCheckedBox != null && currentCheckedBox != currentCheckbox)
                    {
                        currentCheckedBox.setChecked(false);
                    }
                    currentCheckedBox = currentCheckbox;
                }

            }
        });
        return answerOptionBox;
    }

    /**
     * Horizontal row 100 pixels high that holds two choice checkboxes.
     */
    private LinearLayout getAnswerRow()
    {
        LinearLayout answerRowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                                 ViewGroup.LayoutParams.MATCH_PARENT,
                                               100);

        answerRowLayout.setLayoutParams(param);
        answerRowLayout.setOrientation(LinearLayout.HORIZONTAL);

        return answerRowLayout;
    }

    /**
     * Skipping leaves the whole screen, not just the question. The current question is not
     * recorded, and answers not yet uploaded are returned only for TRX_HEADER.
     */
    public void handleSkipQuestion(View view)
    {
        try
        {
            exitScreen();
        }
        catch (Exception e)
        {
            TalreroAlertDialog cancelFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.cancelQuestionFail),
                    "" + e.getMessage());
            cancelFailedAlert.show();
        }
    }

    /**
     * Turns the on-screen answer into DTOs. On any error, such as a missing mandatory answer, an
     * alert is shown and the same question stays on screen.
     */
    public void handleSubmitQuestion(View view)
    {
        try
        {
            // -1 and "" are the markers for "no answer", tested again at the mandatory check and
            // the branch below.
            int customerFbResponseValueId = -1;
            String customerFbResponseString = "";

            if(surveyHandler.getCurrentQuestion().getCustFbResponseId() != -1)
            {
                // The response type is taken from the handler, which must match the type used when
                // the question was drawn.
                if(surveyHandler.getResponseType().compareTo("MultiChoice") == 0)
                {
                    if(currentCheckedBox != null && currentCheckedBox.isChecked())
                    {
                        CustomerFeedbackResponseValuesDTO selectedResponseValue = (CustomerFeedbackResponseValuesDTO)currentCheckedBox.getTag();
                        customerFbResponseValueId = selectedResponseValue.getCustFbResponseValueId();
                    }
                }
                else
                {
                    LinearLayout answersLayout = ((LinearLayout)findViewById(R.id.answersLayout));
                    // Works only because a Text question puts its entry field first in
                    // answersLayout.
                    EditText answerEntryField = (EditText) answersLayout.getChildAt(0);
                    customerFbResponseString = answerEntryField.getText().toString();
                }

                // Throws only for a mandatory question that has no answer of either kind.
                if(surveyHandler.isResponseMandatory() &&
                   customerFbResponseValueId == -1 &&
                   customerFbResponseString.compareTo("") == 0)
                {
                    throw new Exception(getResources().getString(R.string.responseMandatory));
                }
            }

            // An empty answer still stores the mapping, with null data, so the survey is recorded
            // as reached.
            if(customerFbResponseValueId == -1 &&
               customerFbResponseString.compareTo("") == 0)
            {
                // Example: objectName "CUSTOMER" with customerId 42 sends 42; any other name sends
                // trxId.
                int objectId = ((objectName.compareTo("CUSTOMER") == 0) ? customerId : trxId);
                String loginId = preferencesHandler.getSharedPreferenceValue(0);
                CustomerFeedbackSurveyMappingDTO  surveyMappingDTO = surveyHandler.getSurveyMappingDTO(objectName,
                                                                                                       objectId,
                                                                                                       new Date(),
                                                                                                       loginId);
                handleAnsweredSurveyQuestion(surveyMappingDTO, null);
            }
            else
            {
                int objectId = ((objectName.compareTo("CUSTOMER") == 0) ? customerId : trxId);
                String loginId = preferencesHandler.getSharedPreferenceValue(0);
                CustomerFeedbackSurveyMappingDTO  surveyMappingDTO = surveyHandler.getSurveyMappingDTO(objectName,
                                                                                                       objectId,
                                                                                                       new Date(),
                                                                                                       loginId);

                // The data DTO is tied to its mapping through the mapping's survey data set id.
                CustomerFeedbackSurveyDataDTO surveyDataDTO = surveyHandler.getSurveyDataDTO(surveyMappingDTO.getCustFbSurveyDataSetId(),
                                                                                              customerFbResponseValueId,
                                                                                              customerFbResponseString,
                                                                                              new Date(),
                                                                                              loginId);
                handleAnsweredSurveyQuestion(surveyMappingDTO, surveyDataDTO);

            }
        }
        catch (Exception e)
        {
            TalreroAlertDialog fetchQuestionFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.updateQuestionFail),
                    "" + e.getMessage());
            fetchQuestionFailedAlert.show();
        }
    }

    /**
     * Records the question's result, then either shows the next question of the same survey or
     * finishes that survey.
     */
    private void handleAnsweredSurveyQuestion(CustomerFeedbackSurveyMappingDTO surveyMappingDTO,
                                              CustomerFeedbackSurveyDataDTO surveyDataDTO)
    {
        answeredSurveys.put(surveyMappingDTO, surveyDataDTO);

        // While the current survey has more details, the next question is shown and nothing is
        // sent yet.
        if(surveyHandler.hasNextSurveyDetail())
            fetchAndDisplaySurveyQuestion();
        else if(objectName.compareTo("CUSTOMER") == 0)
        {
            // The whole map is uploaded once the survey's last question is answered; entries are
            // removed as the server accepts them.
            UpdateSurveyTask updateSurveyTask = new UpdateSurveyTask();
            updateSurveyTask.execute(answeredSurveys);
        }
        else
        {
            // Non-customer answers are not uploaded here; this takes the same path as a successful
            // upload so the next survey is loaded.
            handleUpdateSurveyResponse("OK");
        }
    }

    /**
     * On "OK", the answered date is saved when this customer matches the stored registered
     * customer id, and the next survey is loaded. On failure, the alert's OK exits the screen.
     */
    private void handleUpdateSurveyResponse(String status)
    {
        try
        {
            if(status.compareTo("OK") != 0)
                throw new Exception(status);

            String registeredCustomerId = preferencesHandler.getSharedPreferenceValue(126);
            // The stored value is compared as a string, so a customerId of -1 matches only a
            // stored "-1".
            if(registeredCustomerId.compareTo(String.valueOf(customerId)) == 0)
            {
                preferencesHandler.saveSharedPrefProperty(125,
                        surveyAnsweredDateFormat.format(new Date()));
            }

            fetchNextSurvey();
        }
        catch (Exception e)
        {
            TalreroAlertDialog updateFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.updateSurveyFailedCaption),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            updateFailedAlert.setCancelable(false);
            updateFailedAlert.setPositiveButton(R.string.OK,
                                                new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    exitScreen();
                }
            });
            updateFailedAlert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_survey, menu);
        return true;
    }

    /**
     * The settings item is consumed but does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, so the back key does not close the screen here; it only shows the
     * dialog.
     */
    @Override
    public void onBackPressed()
    {
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.BackButtonCaption),
                getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * Fetches the customer record from a SOAP service. It reports "OK" or the error message, which
     * handleCustomerDetails reads on the UI thread.
     */
    private class FetchCustomerDetailsTask extends AsyncTask<String, String, String>
    {
        private TalreroProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new TalreroProgressDialog(SurveyActivity.this,
                    getResources().getString(R.string.fetchingCustomerDetails));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String status = "OK";
            String customerId = params[0];

            try
            {
                ArrayList<NameValuePair> getCustomerParams = new ArrayList<NameValuePair>();

                getCustomerParams.add(new BasicNameValuePair("customerId", customerId));

                // The customerId argument is sent as the single name/value parameter of the
                // GetCustomerDTO call.
                SoapObject response = ServerCallHandler.performServerWSCall(new Server(
                                                    SurveyActivity.this),
                                                    "GetCustomerDTO",
                                                    "http://vendor.example/GetCustomerDTO",
                                                    getCustomerParams);

                // The first property of the SOAP response is parsed into the activity's customer
                // field.
                customer = new CustomerDTO((SoapObject) response.getProperty(0));
            }
            catch (Exception e)
            {
                // A null message becomes the text "null", which still differs from "OK" and so
                // counts as a failure.
                status = "" + e.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status)
        {
            progressDialog.dismiss();
            handleCustomerDetails(status);
        }
    }

    /**
     * Sends each answered question to the UpdateSurveyQuestion service, in map order, and reports
     * "OK" or the first error message.
     */
    private class UpdateSurveyTask extends AsyncTask<Object, String, String>
    {
        private TalreroProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new TalreroProgressDialog(SurveyActivity.this,
                    getResources().getString(R.string.updatingSurvey));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params)
        {
            String status = "OK";

            // The cast succeeds because the argument is answeredSurveys, and a LinkedHashMap is a
            // HashMap.
            HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredQuestions =
                    (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>)params[0];

            try
            {
                // Without a network, nothing is sent and every entry stays in the map.
                if(!Utilities.isNetworkAvailable(SurveyActivity.this))
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

                Iterator<Map.Entry<CustomerFeedbackSurveyMappingDTO,CustomerFeedbackSurveyDataDTO>> answerIterator = answeredQuestions.entrySet().iterator();

                while (answerIterator.hasNext())
                {
                    Map.Entry<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> pair = answerIterator.next();
                    CustomerFeedbackSurveyMappingDTO mappingDTO = pair.getKey();
                    CustomerFeedbackSurveyDataDTO dataDTO = pair.getValue();

                    // Empty DTO instances keyed by type name, passed alongside the parameters of
                    // the complex-parameter call.
                    LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                    mapping.put("CustomerFeedbackSurveyMappingDTO", new CustomerFeedbackSurveyMappingDTO());
                    mapping.put("CustomerFeedbackSurveyDataDTO", new CustomerFeedbackSurveyDataDTO());

                    LinkedHashMap<String, Object> updateSurveyParams = new LinkedHashMap<>();
                    updateSurveyParams.put("customerFeedbackSurveyMappingDTO", mappingDTO);
                    // A null data DTO, from an unanswered question, is sent as it stands.
                    updateSurveyParams.put("customerFeedbackSurveyDataDTO", dataDTO);

                    SoapObject responseFromWS = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(
                            new Server(SurveyActivity.this),
                            "UpdateSurveyQuestion",
                            "http://vendor.example/UpdateSurveyQuestion",
                            updateSurveyParams, mapping);

                    int responseCount = responseFromWS.getPropertyCount();

                    // An empty response stops the loop; its message names the entry's last survey
                    // detail id, and this entry and all later ones stay in the map.
                    if(responseCount == 0)
                        throw new Exception(getResources().getString(R.string.surveyWSResponseEmpty) +
                                            mappingDTO.getLastCustFbSurveyDetailId());

                    // Removal through the iterator is allowed during the loop; it leaves only the
                    // entries the server has not yet accepted.
                    answerIterator.remove();
                }
            }
            catch (Exception e)
            {
                status = "" + e.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status)
        {
            // The progress dialog is closed before the status is handled, because handling may
            // open an alert or leave the screen.
            progressDialog.dismiss();
            handleUpdateSurveyResponse(status);
        }
    }
}
