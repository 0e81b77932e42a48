package com.talrero.handheldapp;
import android.app.ProgressDialog;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreList;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.customer.CustomerParams;
import com.talrero.parafaithhlibrary.customer.CustomersList;
import com.talrero.parafaithhlibrary.customer.address.AddressTypeDTO;
import com.talrero.parafaithhlibrary.customer.address.AddressTypeList;
import com.talrero.parafaithhlibrary.customer.address.country.CountryDTO;
import com.talrero.parafaithhlibrary.customer.address.country.CountryList;
import com.talrero.parafaithhlibrary.customer.address.state.StateDTO;
import com.talrero.parafaithhlibrary.customer.address.state.StateList;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeList;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class CustomerActivity extends FoundationActivity {

    private AddressTypeList addressTypeList;
    private ContactTypeList contactTypeList;
    private CountryList countryList;
    private StateList stateList;

    private CustomerFieldList customerFields;

    private String cardNumber = "";

    private CustomerDTO customerDTO;

    /**
     * Checks the form dd-MM-yyyy and then the day against the month. The matcher is kept in a
     * field, so one instance should not be shared across threads.
     */
    public class DateValidator
    {
        private Pattern pattern;
        private Matcher matcher;

        // Date Format dd-MM-yyyy
        private static final String DATE_PATTERN = "(0?[1-9]|[12][0-9]|3[01])-(0?[1-9]|1[012])-((19|20)\\d\\d)";

        public DateValidator()
        {
            pattern = Pattern.compile(DATE_PATTERN);
        }

        /**
         * Validate date format with regular expression
         * @param date date string for validation
         * @return true valid date format, false invalid date format
         */
        public boolean validate(final String date)
        {
            boolean valid = false;

            matcher = pattern.matcher(date);

            if(matcher.matches())
            {
                // matches() has already consumed the input, so reset() rewinds the matcher before
                // find() runs the same pattern again from the start to fill the groups.
                matcher.reset();

                if(matcher.find())
                {
                    // Group 1 is the day, group 2 the month and group 3 the four-digit year; group
                    // 4 is only the nested century prefix "19" or "20". For "5-6-2021" this gives
                    // day "5", month "6" and year 2021.
                    String day = matcher.group(1);
                    String month = matcher.group(2);
                    int year = Integer.parseInt(matcher.group(3));

                    // The day and month are compared as text, so both the one-digit and the
                    // zero-padded form of each 30-day month are listed; "31-4-2021" and
                    // "31-04-2021" are both rejected.
                    if (day.equals("31") && (month.equals("4") || month .equals("6") || month.equals("9") ||
                            month.equals("11") || month.equals("04") || month .equals("06") ||
                            month.equals("09"))) {
                        valid = false; // only 1,3,5,7,8,10,12 has 31 days
                    }
                    else if(month.equals("2") || month.equals("02"))
                    {
                        //leap year
                        if(year % 4==0)
                        {
                            if(day.equals("30") || day.equals("31"))
                            {
                                valid = false;
                            }
                            else
                            {
                                valid = true;
                            }
                        }
                        else
                        {
                            if(day.equals("29")||day.equals("30")||day.equals("31"))
                            {
                                valid = false;
                            }
                            else
                            {
                                valid = true;
                            }
                        }
                    }
                    else
                    {
                        valid = true;
                    }
                }
            }
            return valid;
        }
    }

    private class GetListDetails extends AsyncTask<String, String, String []> {


        private int idOfSpinner;

        private int selectedValueId = 0;

        @Override
        protected String [] doInBackground(String... param) {

            // Parameters in order: the server list name, the spinner's view id as a decimal
            // string, and the value to preselect.
            String listName = param[0];
            String viewId = param[1];
            String selectedValue = param[2];

            String [] spinnerList = null;

            // A null selection becomes "", so compareTo below cannot throw and matches no entry
            // unless the server sends an empty item.
            if (selectedValue == null)
                selectedValue = "";

            try {
                int i = 0;

                // The spinner id is saved before the server call so onPostExecute can find the
                // view even when the call itself fails.
                setIdOfSpinner(Integer.parseInt(viewId));

                ArrayList<NameValuePair> listFetchParams = new ArrayList<NameValuePair>();
                listFetchParams.add(new BasicNameValuePair("listName", listName));

                SoapObject responseFromWS = (SoapObject) ServerCallHandler
                        .performServerWSCall(new Server(CustomerActivity.this), "GetListValues",
                                "http://vendor.example/GetListValues", listFetchParams);

                if (responseFromWS != null) {
                    spinnerList = new String[responseFromWS.getPropertyCount()];
                    for (i = 0; i < spinnerList.length; i++) {
                        String listVal = responseFromWS.getProperty(i).toString();
                        spinnerList[i] = listVal;
                        // If the selected value appears more than once, the last index wins. If it
                        // never appears, index 0 stays selected.
                        if (selectedValue.compareTo(listVal) == 0) {
                            setSelectedValue(i);
                        }
                    }
                }
            }
            catch (Exception ex){

            }
            return spinnerList;
        }

        @Override
        protected void onPostExecute(String [] listOfVal) {

            String result = "OK";

            if (listOfVal != null) {
                Spinner currentSpinner = (Spinner) findViewById(getIdOfSpinner());

                currentSpinner.setEnabled(true);

                ArrayAdapter<String> currentSpinnerAdapter = new ArrayAdapter<String>(CustomerActivity.this,
                        android.R.layout.simple_spinner_item, listOfVal);

                currentSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                currentSpinner.setAdapter(currentSpinnerAdapter);
                currentSpinner.setSelection(getSelectedValue());
            }
            else
                result = "Failure to fetch the list";

            handleListGenServerCall(result);
        }

        public int getIdOfSpinner() {
            return idOfSpinner;
        }

        public void setIdOfSpinner(int idOfSpinner) {
            this.idOfSpinner = idOfSpinner;
        }

        public int getSelectedValue() {
            return selectedValueId;
        }

        public void setSelectedValue(int selectedValuePassed) {
            this.selectedValueId = selectedValuePassed;
        }
    }


    private class FetchCustomerCardsTask extends AsyncTask<Object, String, String> {

        private ProgressDialog progressDialog = null;
        private CustomerDTO selectedCustomer;
        private CardCoreList cardCoreList;
        @Override
        protected void onPreExecute(){

            progressDialog = new TalreroProgressDialog(CustomerActivity.this,
                    CustomerActivity.this.getResources().getString(R.string.fetchingCustomerCode));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params){

            String status = "OK";
            try {
                // The customer is read before the network check, so handleCustomerCards still
                // receives it when the fetch fails; cardCoreList is then null.
                selectedCustomer = (CustomerDTO) params[0];
                int customerId = selectedCustomer.getId();
                if (!Utilities.isNetworkAvailable(CustomerActivity.this))
                    throw new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg));
                cardCoreList = new CardCoreList();
                cardCoreList.fetchCardList(new Server(CustomerActivity.this), customerId);
            }
            catch (Exception e){
                // Prefixing with "" turns a null exception message into the text "null", so the
                // status is never null. Anything other than "OK" is an error text.
                status = "" + e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status){
            progressDialog.dismiss();
            handleCustomerCards(status, selectedCustomer, cardCoreList);
        }
    }


    private class FetchCustomersTask extends AsyncTask<String,String, String> {

        private TalreroProgressDialog progressDialogue;
        private CustomersList customers;

        @Override
        protected void onPreExecute() {

           progressDialogue = new TalreroProgressDialog(CustomerActivity.this,
                    CustomerActivity.this.getResources().getString(R.string.fetchingCustomers));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... params){
            String status = "OK";
            // Parameters must arrive in this order: login id, MAC address, customer name, phone
            // number, email id.
            String loginId = params[0];
            String macAddress = params[1];
            String customerName = params[2];
            String phoneNumber = params[3];
            String emailId = params[4];
            try{
                if( !Utilities.isNetworkAvailable(CustomerActivity.this))
                    throw new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg));
                customers = new CustomersList(new Server(CustomerActivity.this), loginId,macAddress,customerName,phoneNumber,emailId);
            }
            catch(Exception e) {
                status = ""+e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            progressDialogue.dismiss();
            handleCustomersListFetch(status,customers);
        }
    }


    private class ValidateEmailTask extends AsyncTask<Object, String, String> {

        private TalreroProgressDialog talreroProgressDialog;
        private EditText emailIdView;
        @Override
        protected void onPreExecute() {
            talreroProgressDialog = new TalreroProgressDialog(CustomerActivity.this,
                    CustomerActivity.this.getResources().getString(R.string.checkingEmailPleaseWait));
            talreroProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            emailIdView = (EditText) param[0];
            String emailId = emailIdView.getText().toString();

            String responseValue;

            try {
                ArrayList<NameValuePair> validateEmailIdParams = new ArrayList<NameValuePair>();
                validateEmailIdParams.add(new BasicNameValuePair("emailId", emailId));

                SoapObject responseFromWS = (SoapObject) ServerCallHandler
                        .performServerWSCall(new Server(CustomerActivity.this), "ValidateEmail",
                                "http://vendor.example/ValidateEmail", validateEmailIdParams);

                if (responseFromWS != null) {
                    // The reply wraps one object whose property 0 is a status name and property 1
                    // its text. A name of "ERROR" becomes an "Error: ..." message.
                    SoapObject emailValidationResponse = (SoapObject) responseFromWS.getProperty(0);
                    String responseName = emailValidationResponse.getProperty(0).toString();
                    responseValue = emailValidationResponse.getProperty(1).toString();

                    if ( (responseName.compareTo("ERROR") == 0))
                        throw new Exception("Error: " + responseValue);
                }
                else
                    throw new Exception(CustomerActivity.this.getResources().getString(R.string.emailValidationListEmpty));
            }
            catch(Exception e) {
                responseValue = e.getMessage();
            }

            // The handler receives either the server's text or an error message in the same
            // string, so it has to tell them apart by content.
            return responseValue;
        }

        @Override
        protected void onPostExecute(String resultOfWSCall) {

            // The dialog is checked before dismissing, since it may already be gone when the task
            // finishes.
            if (talreroProgressDialog.isShowing())
                talreroProgressDialog.dismiss();

            handleEmailValidationCall(emailIdView, resultOfWSCall);
        }
    }


    private class ValidatePhoneTask extends AsyncTask<Object, String, String> {

        private TalreroProgressDialog talreroProgressDialog;
        private EditText phoneNumberView;
        @Override
        protected void onPreExecute() {
            talreroProgressDialog = new TalreroProgressDialog(CustomerActivity.this,
                    CustomerActivity.this.getResources().getString(R.string.checkingPhoneNumber));
            talreroProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            phoneNumberView = (EditText) param[0];
            String phoneNumber = phoneNumberView.getText().toString();

            String responseValue;

            try {
                ArrayList<NameValuePair> validatePhoneNumberParams = new ArrayList<NameValuePair>();
                validatePhoneNumberParams.add(new BasicNameValuePair("phoneNumber", phoneNumber));

                SoapObject responseFromWS = (SoapObject) ServerCallHandler
                        .performServerWSCall(new Server(CustomerActivity.this), "ValidatePhoneNumber",
                                "http://vendor.example/ValidatePhoneNumber", validatePhoneNumberParams);

                if (responseFromWS != null) {
                    // Same reply layout as the email check: property 0 holds a name and value
                    // pair, and "ERROR" turns the value into an error message.
                    SoapObject phoneValidationResponse = (SoapObject) responseFromWS.getProperty(0);
                    String responseName = phoneValidationResponse.getProperty(0).toString();
                    responseValue = phoneValidationResponse.getProperty(1).toString();

                    if ( (responseName.compareTo("ERROR") == 0))
                        throw new Exception("Error: " + responseValue);
                }
                else
                    throw new Exception(CustomerActivity.this.getResources().getString(R.string.phoneNumberListEmpty));
            }
            catch(Exception e) {
                responseValue = e.getMessage();
            }

            return responseValue;
        }

        @Override
        protected void onPostExecute(String resultOfWSCall) {

            if (talreroProgressDialog.isShowing())
                talreroProgressDialog.dismiss();

            handlePhoneNumberValidationCall(phoneNumberView, resultOfWSCall);
        }
    }

    public class customerDetGroupSpinnerListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, final View view,
                                   int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }


    private class TnCImageClient extends WebViewClient {
        Button progressBar;
        WebView imageDisplayView;

        public TnCImageClient(Button progressBar, WebView imageDisplayView) {
            super();
            this.progressBar = progressBar;
            this.imageDisplayView = imageDisplayView;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError er) {
            // do not load pages with certificate errors
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            imageDisplayView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Caps a wrapper view's height, in pixels, at a limit chosen by its view id. Unknown ids get
     * DEFAULT_MAX_HEIGHT.
     */
    private class LayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public static final int DEFAULT_MAX_HEIGHT = 400;
        public static final int ADDRESS_LAYOUT_MAX_HEIGHT = 400;
        public static final int CONTACT_LAYOUT_MAX_HEIGHT = 400;
        public static final int PI_LAYOUT_MAX_HEIGHT = 500;
        public static final int CA_LAYOUT_MAX_HEIGHT = 500;
        private View view;
        private int maxHeight;

        public LayoutSizeListener(View view) {
            this.view = view;
            switch(view.getId()) {
                case R.id.addressTableWrapper:
                    this.maxHeight = ADDRESS_LAYOUT_MAX_HEIGHT;
                    break;
                case R.id.contactTableWrapper:
                    this.maxHeight = CONTACT_LAYOUT_MAX_HEIGHT;
                    break;
                case R.id.personalInfoWrapperLayout:
                    this.maxHeight = PI_LAYOUT_MAX_HEIGHT;
                    break;
                case R.id.customAttributeLayoutWrapper:
                    this.maxHeight = CA_LAYOUT_MAX_HEIGHT;
                    break;
                default:
                    this.maxHeight = DEFAULT_MAX_HEIGHT;
                    break;
            }
        }

        @Override
        public void onGlobalLayout() {
            // The wrapper is only ever shrunk, never grown. requestLayout starts another layout
            // pass, but after it the height equals maxHeight, so the condition is false and the
            // passes stop.
            if (view.getHeight() > maxHeight) {
                view.getLayoutParams().height = maxHeight;
                view.requestLayout();
            }
        }
    }

    private class FetchCustomerUIDetails extends AsyncTask<String, String, String> {

        private TalreroProgressDialog talreroProgressDialog = null;

        @Override
        protected void onPreExecute() {
            talreroProgressDialog = new TalreroProgressDialog(CustomerActivity.this,
                    CustomerActivity.this.getResources().getString(R.string.fetchUiText));
            talreroProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            final String message = values[0];
            if(talreroProgressDialog != null) {
                // onProgressUpdate is called directly from doInBackground rather than through
                // publishProgress, so it runs on the worker thread and must post the dialog change
                // to the UI thread.
                CustomerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        talreroProgressDialog.setMessage(message);
                    }
                });
            }
        }

        @Override
        protected String doInBackground(String... param) {
            String statusMessage = "OK";
            String siteId = param[0];
            try {
                Server server = new Server(CustomerActivity.this);
                // The four lists below are fetched only after the field list has been split into
                // tabs, because its flags decide which of them are needed.
                customerFields = new CustomerFieldList(server, siteId);
                customerFields.segregateTabFields();

                if(customerFields.isFetchAddressTypeList()) {
                    onProgressUpdate(CustomerActivity.this.getResources().getString(R.string.fetchingAddressType));
                    addressTypeList = new AddressTypeList(server);
                    // A blank entry is put at index 0 of each list so that its spinner can start
                    // with an empty choice. Lists whose flag is off are not fetched and keep
                    // whatever value the field already held.
                    addressTypeList.add(0, new AddressTypeDTO());
                }

                if(customerFields.isFetchContactList()) {
                    onProgressUpdate(CustomerActivity.this.getResources().getString(R.string.fetchingContactType));
                    contactTypeList = new ContactTypeList(server);
                    contactTypeList.add(0, new ContactTypeDTO());
                }

                if(customerFields.isFetchCountryList()) {
                    onProgressUpdate(CustomerActivity.this.getResources().getString(R.string.fetchingCountry));
                    countryList = new CountryList(server);
                    countryList.add(0, new CountryDTO());
                }

                if(customerFields.isFetchStateList()) {
                    onProgressUpdate(CustomerActivity.this.getResources().getString(R.string.fetchingState));
                    stateList = new StateList(server);
                    stateList.add(0, new StateDTO());
                }



            } catch (Exception Ex) {
                statusMessage = Ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {

            if (talreroProgressDialog.isShowing())
                talreroProgressDialog.dismiss();

            handleCustomerDetailsServerCall(result);
        }
    }

    private class FetchCustomerTask extends AsyncTask<String, String, String> {

        private TalreroProgressDialog progressDialogue;

        @Override
        protected void onPreExecute() {

            progressDialogue = new TalreroProgressDialog(CustomerActivity.this,
                    CustomerActivity.this.getResources().getString(R.string.fetchingCustomerDetails));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String status = "OK";

            String cardNumber = params[0];
            String loginId = params[1];
            // siteId must be a decimal integer. It is parsed outside the try block, so a bad value
            // is not turned into a status message.
            int siteId = Integer.parseInt(params[2]);

            try {

                if (!Utilities.isNetworkAvailable(CustomerActivity.this))
                    throw new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg));

                // customerParams holds the value that is sent, and mapping pairs the name
                // "CustomerParams" with an empty instance of the same type for the call helper.
                LinkedHashMap<String, Object> customerParams= new LinkedHashMap<>();
                customerParams.put("customerParams",new CustomerParams(loginId,siteId,cardNumber));
                LinkedHashMap<String, Object> mapping= new LinkedHashMap<>();
                mapping.put("CustomerParams", new CustomerParams());
                SoapObject customerSoapObject = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(CustomerActivity.this), "GetCustomer",
                        "http://vendor.example/GetCustomer",customerParams,mapping);
                // With no customer returned, a new blank customer is built for this login, stamped
                // with the current date in the database date format.
                if(customerSoapObject == null)
                    customerDTO = new CustomerDTO(loginId, Utilities.convertToDBDateFormat(new Date()));
                else
                    customerDTO = new CustomerDTO(customerSoapObject);
            } catch (Exception e) {
                status = "" + e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (progressDialogue.isShowing())
                progressDialogue.dismiss();

            handleFetchCustomer(status);
        }
    }
}
