package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.CustomerParams;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class CustomerActivity extends FoundationActivity {

    private CustomerDTO customerDTO;
    private PreferencesHandler prefHandler;
    AlertDialog verifyAlertObject;

    private String cardNumber = "";
    private String caller = "";
    int alertId = 1000;


    private void handleSendVerificationCodeResponse(String responseStatus) {
        String title;
        String message;
        if (responseStatus.compareTo("OK") == 0) {
            title = getResources().getString(R.string.sendVCodeSuccessCaption);
            message = getResources().getString(R.string.vCodeSendSuccessMessage);

        }
        else {
            title = getResources().getString(R.string.sendVCodeFailedCaption);
            message = responseStatus;
        }
        TalreroAlertDialog vCodeSentAlertDBox = new TalreroAlertDialog(this, title, message);
        vCodeSentAlertDBox.show();
    }

    /**
     * Reads the customer matched by the code into the verify dialog, then enables its confirm
     * button. Any non-"OK" status is thrown and shown as the failure message, so the button stays
     * disabled.
     */
    private void handleVerifyCustomerCodeResponse(String status, SoapObject response) {
        try {
            if (status.compareTo("OK") != 0)
                throw new Exception(status);

            String customerName = null, customerPhone = null, customerEmail = null;
            SoapObject responseElement;
            for (int i = 0; i < response.getPropertyCount(); i++) {
                responseElement = (SoapObject) response.getProperty(i);
                if (responseElement.getPropertyAsString("CustomerFieldName").compareTo("customer_name") == 0)
                    customerName = responseElement.getPropertyAsString("CustomerFieldValue");
                else if (responseElement.getPropertyAsString("CustomerFieldName").compareTo("contact_phone1") == 0)
                {
                    // ksoap2 renders an element with no value as the text "anyType{}", so that
                    // text is stored as an empty phone rather than shown.
                    if (responseElement.getPropertyAsString("CustomerFieldValue").compareTo("anyType{}") != 0)
                        customerPhone = responseElement.getPropertyAsString("CustomerFieldValue");
                    else
                        customerPhone = "";
                }
                else if (responseElement.getPropertyAsString("CustomerFieldName").compareTo("email") == 0)
                {
                    if (responseElement.getPropertyAsString("CustomerFieldValue").compareTo("anyType{}") != 0)
                        customerEmail = responseElement.getPropertyAsString("CustomerFieldValue");
                    else
                        customerEmail = "";
                }
                // Stops scanning once all three fields are found. A field missing from the
                // response stays null.
                if (customerName != null && customerPhone != null && customerEmail != null)
                    break;
            }
            // These offsets must match the ids given to the dialog's name (+5), phone (+7) and
            // email (+9) fields. With alertId 1000 they are 1005, 1007 and 1009.
            EditText customerNameEntryField = verifyAlertObject.findViewById(alertId + 5);
            EditText customerPhoneNoEntryField = verifyAlertObject.findViewById(alertId + 7);
            EditText customerEmailEntryField = verifyAlertObject.findViewById(alertId + 9);

            customerNameEntryField.setText(customerName);
            customerPhoneNoEntryField.setText(customerPhone);
            customerEmailEntryField.setText(customerEmail);

            ((AlertDialog)verifyAlertObject).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
        catch (Exception e) {
            TalreroAlertDialog verifyCustomerCodeFailed = new TalreroAlertDialog(this, getResources().getString(R.string.verifyCodeFailedCaption), ""+e.getMessage());
            verifyCustomerCodeFailed.show();
        }
    }

    /**
     * Closes the verify dialog and, on "OK", copies the confirmed name, phone and email into
     * customerDTO, marks it VERIFIED and saves it.
     */
    private void handleUpdateVerificationCode(String responseStatus) {
        try {
            // The dialog is dismissed before the status check so it closes on failure too. Its
            // entry fields are still read below.
            verifyAlertObject.dismiss();
            if (responseStatus.compareTo("OK") != 0)
                throw new Exception(responseStatus);

            EditText customerNameEntryField = verifyAlertObject.findViewById(alertId+5);
            EditText customerPhoneNoEntryField = verifyAlertObject.findViewById(alertId+7);
            EditText customerEmailEntryField = verifyAlertObject.findViewById(alertId+9);

            // The on-screen VERIFIED checkbox may not exist, so it is only ticked when found. The
            // DTO flag below is set either way.
            CheckBox verifiedCheckbox = (CheckBox)getPersonalInfoUIView("VERIFIED");
            if (verifiedCheckbox != null)
                verifiedCheckbox.setChecked(true);

            // Each change is stamped with preference value 0 and the current date in DB format.
            // The save must come after all four updates so they go in one request.
            customerDTO.setPIFieldValue(new CustomerFieldStruct("VERIFIED", new ArrayList<String>(), "FLAG", null,"N", 999), "true", prefHandler.getSharedPreferenceValue(0), Utilities.convertToDBDateFormat(new Date()));
            customerDTO.setPIFieldValue(new CustomerFieldStruct("CUSTOMER_NAME",new ArrayList<String>(), "TEXT", null,"N", 999), customerNameEntryField.getText().toString(), prefHandler.getSharedPreferenceValue(0), Utilities.convertToDBDateFormat(new Date()));
            customerDTO.updateContactValue("PHONE",customerPhoneNoEntryField.getText().toString(),prefHandler.getSharedPreferenceValue(0), Utilities.convertToDBDateFormat(new Date()));
            customerDTO.updateContactValue("EMAIL",customerEmailEntryField.getText().toString(),prefHandler.getSharedPreferenceValue(0), Utilities.convertToDBDateFormat(new Date()));

            saveCustomer();

        }
        catch (Exception e) {
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.updateVCodeFailedCaption), ""+e.getMessage());
            alertDialog.show();
        }
    }



    /**
     * Backward navigation event for Back Button in CustomerActivity
     * @param view The back button object
     */
    public void handleGoBack(View view)
    {
        // Returns to ProductActivity only when that was the caller. Any other caller, including an
        // empty one, goes back to card details.
        if (caller.compareTo("ProductActivity") == 0)
            callProductActivity();
        else
            handleGoBackCardDetails(view);
    }


    public void handleGoBackCardDetails(View currentView) {
        playButtonSound();
        // Preference entries are cleared before leaving so they do not carry over to the next
        // customer. Errors are ignored so navigation still happens.
        clearRegisterdCustomerNameFromSharedPreference();
        Intent intent = new Intent(this, CardActivity.class);
        startActivity(intent);
    }

    /**
     * Clears two preference entries before leaving for config, home or logout. A save failure is
     * ignored so the exit still goes ahead.
     */
    private void performPreExitOperation() {
        try {
            prefHandler.saveSharedPrefProperty(126,"");
            prefHandler.saveSharedPrefProperty(125,"");
        }
        catch (PreferencesHandler.SavePreferencesException se) {

        }
    }
    /*
    Override methods to perform specific pre-exit operations before the actual event has been executed.
     */
    @Override
    public void handleFoundationConfig(View currentView) {
        // The clear must run before super, which carries out the navigation.
        performPreExitOperation();
        super.handleFoundationConfig(currentView);
    }

    @Override
    public void handleFoundationHome(View currentView) {
        performPreExitOperation();
        super.handleFoundationHome(currentView);
    }

    @Override
    public void handleFoundationLogout(View currentView) {
        performPreExitOperation();
        super.handleFoundationLogout(currentView);
    }

    /*
    Override the basic Android onBackPress function
     */
    @Override
    public void onBackPressed()
    {
        // Does not call super, so the hardware back key never leaves this screen. It only shows a
        // message, and leaving goes through handleGoBack.
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    private void handleCustomerDetails(String status) {
        try {
            // Status is "OK" on success and otherwise the error text, which becomes the alert
            // message.
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            }
            fetchCustomerUIDetails();

        }
        catch(Exception e) {
            TalreroAlertDialog fetchCustomerFailedAlert = new TalreroAlertDialog(this,getResources().getString(R.string.customerDetailFetchFail), e.getMessage());
            fetchCustomerFailedAlert.show();
        }
    }

    private void clearRegisterdCustomerNameFromSharedPreference() {
        try {
            prefHandler.saveSharedPrefProperty(217, "");
            prefHandler.saveSharedPrefProperty(126, "");
        }
        catch (Exception e) {


        }
    }


    /**
     * Loads customerDTO for the customer id in params[0]. It is assigned on the worker thread and
     * only read after onPostExecute, which AsyncTask runs after doInBackground completes.
     */
    private class FetchCustomerDTO extends AsyncTask<String, String, String>
    {
        private TalreroProgressDialog progressDialog = null;

        protected void onPreExecute()
        {
            progressDialog = new TalreroProgressDialog(CustomerActivity.this, CustomerActivity.this.getResources().getString(R.string.fetchingCustomerDetails));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String status = "OK";
            String customerId = params[0];
            try {
                ArrayList<NameValuePair> getCustomerParams = new ArrayList<NameValuePair>();
                getCustomerParams.add(new BasicNameValuePair("customerId",customerId));
                SoapObject response = ServerCallHandler.performServerWSCall(new Server(CustomerActivity.this), "GetCustomerDTO", "http://semnox.com/GetCustomerDTO", getCustomerParams);
                customerDTO = new CustomerDTO(response);

            }
            catch(Exception e) {
                // Concatenating with "" turns a null exception message into the text "null", so
                // the status is never null.
                status = "" + e.getMessage();
            }

            return status;
        }

        protected void onPostExecute(String status)
        {
            progressDialog.dismiss();
            handleCustomerDetails(status);
        }

    }


    /**
     * This class's method performs the background Server call and decides flow based on the
     * response.
     */
    private class UpdateVerificationCodeTask extends AsyncTask<String,String,String> {
        private TalreroProgressDialog progressDialogue;

        @Override
        protected void onPreExecute() {

            /**create and show progress dailogue**/
            progressDialogue = new TalreroProgressDialog(CustomerActivity.this, CustomerActivity.this.getResources().getString(R.string.updatingPleaseWait));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String responseStatus  = "OK";
            SoapObject updateVerificationCodeResponse = null;
            //parameters send in the param are in the all string format
            String verificationCode = params[0];
            String customerId = params[1];
            String loginId = params[2];
            String siteId = params[3];

            try {
                // call for update verification code
                CustomerParams customerParams = new CustomerParams(loginId, verificationCode, Integer.parseInt(siteId), Integer.parseInt(customerId));
                LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
                parameters.put("customerParams", customerParams);

                LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                // The mapping pairs the SOAP type name with a blank CustomerParams instance for
                // the object sent as "customerParams".
                mapping.put("CustomerParams", new CustomerParams());
                if (Utilities.isNetworkAvailable(CustomerActivity.this))
                {
                    updateVerificationCodeResponse = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(CustomerActivity.this, 30000, 1),"UpdateVerificationCode","http://semnox.com/UpdateVerificationCode",parameters, mapping);
                    // A false result is reported with the update-failed message, not the server's
                    // text.
                    boolean updateResult=Boolean.parseBoolean(updateVerificationCodeResponse.getPrimitivePropertyAsString("UpdateVerificationCodeResult"));
                    if(updateResult)
                        return responseStatus;
                    else
                        throw (new Exception(CustomerActivity.this.getResources().getString(R.string.updateVCodeFailedMessage)));
                }
                else
                    throw(new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg)));

            }
            catch (Exception ie) {
                responseStatus = "" + ie.getMessage();
                return responseStatus;
            }

        }

        public void onPostExecute(String responseStatus) {
            if(progressDialogue.isShowing())
                progressDialogue.dismiss();

            handleUpdateVerificationCode(responseStatus);
        }


    }


    /**
     * Expects params in the order loginId, siteId, verificationCode. The response is kept in a
     * field so onPostExecute can pass it on with the status.
     */
    private class VerifyCustomerCodeTask extends AsyncTask<String,String,String> {
        private TalreroProgressDialog progressDialogue;
        private SoapObject verifyCustomerCodeResponse = null;

        @Override
        protected void onPreExecute() {
            progressDialogue = new TalreroProgressDialog(CustomerActivity.this, CustomerActivity.this.getResources().getString(R.string.verifyingPleaseWait));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String status = "OK";
            String loginId = params[0];
            String siteId = params[1];
            String verificationCode = params[2];

            // -1 fills the customer id slot in this request. siteId is parsed outside the try, so
            // it must be numeric.
            CustomerParams customerParams = new CustomerParams(loginId, verificationCode, Integer.parseInt(siteId),-1);
            LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("customerParams", customerParams);

            LinkedHashMap<String, Object> mapping = new LinkedHashMap<String, Object>();
            mapping.put("CustomerParams", new CustomerParams());
            try {
                if (Utilities.isNetworkAvailable(CustomerActivity.this)) {
                    verifyCustomerCodeResponse = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(CustomerActivity.this), "VerifyCustomerCode", "http://semnox.com/VerifyCustomerCode", parameters, mapping);

                }
                else
                    throw (new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg)));

            }
            catch(Exception e) {
                status = "" + e.getMessage();
            }

            return status;
        }

        public void onPostExecute(String status) {
            if(progressDialogue.isShowing())
                progressDialogue.dismiss();

            handleVerifyCustomerCodeResponse(status, verifyCustomerCodeResponse);
        }
    }
    /**
     * This class's method performs the background Server call and decides flow based on the
     * response.
     */
    private class SendVerificationCodeTask extends AsyncTask<String,String,String> {
        private TalreroProgressDialog progressDialogue;

        @Override
        protected void onPreExecute() {

            /**create and show progress dailogue**/
            progressDialogue = new TalreroProgressDialog(CustomerActivity.this, CustomerActivity.this.getResources().getString(R.string.sendVCodeCaption));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String responseStatus  = "OK";
            SoapObject verifyCustomeResponse = null;
            //parameters send in the param are in the all string format
            String customerId = params[0];
            String loginId = params[1];
            String macAddress = params[2];
            String siteId = params[3];

            try {
                // call for send verification code
                CustomerParams customerParams = new CustomerParams(loginId, "", Integer.parseInt(siteId), Integer.parseInt(customerId));
                LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
                parameters.put("customerParams", customerParams);
                // LinkedHashMap keeps insertion order, so customerParams is placed before
                // macAddress.
                parameters.put("macAddress",macAddress);

                LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                mapping.put("CustomerParams", new CustomerParams());
                if (Utilities.isNetworkAvailable(CustomerActivity.this))
                    verifyCustomeResponse = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(CustomerActivity.this, 20000),"SendVerificationCode","http://semnox.com/SendVerificationCode",parameters, mapping);
                else
                    throw(new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg)));
            }
            catch (Exception ie) {
                responseStatus = "" + ie.getMessage();
            }

            return responseStatus;
        }

        public void onPostExecute(String responseStatus) {
            if(progressDialogue.isShowing())
                progressDialogue.dismiss();

            handleSendVerificationCodeResponse(responseStatus);
        }


    }


    /**
     * Expects params as objectId (any object whose text is an int), objectName, macAddress and
     * criteria, in that order.
     */
    private class FetchSurveyTask extends AsyncTask<Object, String, String> {

        private TalreroProgressDialog talreroProgressDialog;
        private SoapObject customerSurveyResponse = null;
        private CustomerMappingList customerMappingList;
        private CustomerSurveyList customerSurveyList;

        @Override
        protected void onPreExecute() {
            talreroProgressDialog = new TalreroProgressDialog(CustomerActivity.this, CustomerActivity.this.getResources().getString(R.string.checkingSurvey));
            talreroProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            int objectId = Integer.parseInt(params[0].toString());
            String objectName = (String) params[1];
            String macAddress = (String) params[2];
            String criteria = (String) params[3];
            try {
                if (Utilities.isNetworkAvailable(CustomerActivity.this)) {
                    Server server = new Server(CustomerActivity.this);

                    customerMappingList = new CustomerMappingList();
                    customerMappingList.fetchSurveyMapping(server, objectId, objectName, macAddress, criteria);

                    customerSurveyList = new CustomerSurveyList();
                    // At least one question fetch always runs. With no mappings, it runs once with
                    // a null mapping.
                    int mappingCount = 1;
                    if (customerMappingList.size() != 0)
                        mappingCount = customerMappingList.size();

                    CustomerFeedbackSurveyMappingDTO dto;
                    for (int mIterator = 0; mIterator < mappingCount; mIterator++) {

                        dto = (customerMappingList.size() == 0) ? null : customerMappingList.get(mIterator);
                        customerSurveyList.fetchNextSurveyQuestion(server, dto, objectId, objectName, macAddress, criteria);

                    }
                } else
                    throw (new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg)));
            } catch (Exception ex) {
                // Unlike the other tasks, the message is not concatenated with "", so a null
                // message gives a null status.
                status = ex.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (talreroProgressDialog.isShowing())
                talreroProgressDialog.dismiss();

            handleFetchSurveyResponse(status, customerMappingList, customerSurveyList);

        }

    }

    /**
     * This class's method performs the background Server call and decides flow based on the
     * response.
     */
    private class SaveCustomerTask extends AsyncTask<String,String,String> {
        private TalreroProgressDialog progressDialogue;

        @Override
        protected void onPreExecute() {

            /**create and show progress dailogue**/
            progressDialogue = new TalreroProgressDialog(CustomerActivity.this, CustomerActivity.this.getResources().getString(R.string.savingCustomer));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... param) {
            String statusMessage = "";

            String cardNumber = param[0];
            String loginId = param[1];
            int siteId = Integer.parseInt(param[2]);
            try {
                int customerId = customerDTO.save(new Server(CustomerActivity.this,50000, 1),cardNumber, loginId, siteId);
                // Success returns the saved customer id as text and failure returns the error
                // message, so the result handler must tell the two apart.
                statusMessage = String.valueOf(customerId);
            }
            catch (Exception Ex) {
                statusMessage = Ex.getMessage();
            }

            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if(progressDialogue.isShowing())
                progressDialogue.dismiss();

            handleSaveCustomerDetailsServerCall(result);
        }
    }
}
