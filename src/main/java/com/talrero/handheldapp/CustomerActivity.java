/*
 * Runs a customer profile screen that looks up, shows, edits, validates and saves one customer
 * against a SOAP server. onCreate picks one of three start paths: fetch by card number, build a
 * blank new customer, or fetch by the id passed from the products screen. Each path ends in
 * FetchCustomerUIDetails, which loads the field metadata and lookup lists;
 * handleCustomerDetailsServerCall then builds the contact, address and personal-info tables,
 * tagging every row with its DTO or field struct. handleSaveCustomerDetails reads those tagged
 * rows back into the shared customerDTO, gathers one combined validation message and starts
 * SaveCustomerTask; a successful save enables verification and may open a survey. Each server call
 * runs in an AsyncTask whose onPostExecute passes a status string, either "OK" or an error text,
 * to a handle method on the UI thread.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreDTO;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreList;
import com.talrero.parafaithhlibrary.customer.CustomAttributeValueListDTO;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.CustomerParams;
import com.talrero.parafaithhlibrary.customer.CustomersList;
import com.talrero.parafaithhlibrary.customer.address.AddressDTO;
import com.talrero.parafaithhlibrary.customer.address.AddressTypeDTO;
import com.talrero.parafaithhlibrary.customer.address.AddressTypeList;
import com.talrero.parafaithhlibrary.customer.address.country.CountryDTO;
import com.talrero.parafaithhlibrary.customer.address.country.CountryList;
import com.talrero.parafaithhlibrary.customer.address.state.StateDTO;
import com.talrero.parafaithhlibrary.customer.address.state.StateList;
import com.talrero.parafaithhlibrary.customer.contact.ContactDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.PicassoImageCache;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * Most state lives in fields shared by the UI handlers and the AsyncTask subclasses below.
 * customerDTO, customerFields and the lookup lists are assigned inside doInBackground, on a
 * background thread, and read only after onPostExecute hands control back to the UI thread.
 */
public class CustomerActivity extends FoundationActivity {
    public static final String CUSTOMER_NAME_EXTRA = "customerName";
    public static final int INITIAL_AUTO_EXPAND = 1;

    public static final String REQUEST_ACTIVITY_CUSTOMER = "CustomerActivity";
    /**
     * The code below uses the literal values 2 and 2000 for request and result codes instead of
     * these constants, so changing a constant here changes nothing this class sends or checks.
     */
    public static final int REQUEST_CODE = 2;
    public static final int RESULT_CODE = 2000;
    public static final String SELECT = "";
    /**
     * One of these two patterns is copied into uiDateFormat in onCreate, and every date shown or
     * parsed on screen goes through that field.
     */
    public static final String UI_DATE_FORMAT_WITH_YEAR = "dd-MM-yyyy";
    public static final String UI_DATE_FORMAT_WITHOUT_YEAR= "dd-MM";
    /**
     * This is the customer being edited. It is replaced by the fetch tasks, by a search-result
     * click and by a card choice, and the save path writes field values into it before the save
     * task sends it.
     */
    private CustomerDTO customerDTO;
    /**
     * The four lookup lists stay null unless the field metadata asks for them. When fetched, each
     * gets a blank DTO inserted at index 0, so spinner position 0 always means "nothing chosen".
     */
    private CountryList countryList;
    private StateList stateList;
    /**
     * Field metadata for all tabs, fetched in FetchCustomerUIDetails. The layout builders, the
     * disabled-field checks and the save validation all read it.
     */
    private CustomerFieldList customerFields;
    private ContactTypeList contactTypeList;
    private AddressTypeList addressTypeList;
    private PreferencesHandler prefHandler;
    private DeviceEnvironment deviceEnvironment;
    private TalreroFormatter talreroFormatter;
    /**
     * Kept so createTableLayout and the row click handler can reach the results table and dismiss
     * the search dialog after a background search finishes.
     */
    AlertDialog searchCustomerDialog;
    /**
     * Holds the verification dialog so the background task handlers can find its fields by id and
     * enable or dismiss it.
     */
    AlertDialog verifyAlertObject;
    /**
     * Raised when save is deferred behind a phone or e-mail check. The validation handlers lower
     * it before calling save again, so save resumes only once per deferral.
     */
    boolean callSaveCustomer = false;

    /**
     * Card number shown in the header and sent with the save. It starts from the extras or from a
     * preference, and later from a search result or a card choice.
     */
    private String cardNumber = "";
    /**
     * When this equals "ProductActivity", back navigation and a finished survey return a result to
     * the products screen instead of going to the card screen.
     */
    private String caller = "";
    /**
     * Set after a survey returns a result, so a later save in the same screen does not fetch
     * another survey.
     */
    private boolean isSurveyPresented = false;
    /**
     * Set in onCreate to either the year or the no-year pattern; getEnteredDate and setDateToField
     * convert between this pattern and the server date format.
     */
    String uiDateFormat = "";

    /**
     * Pixel width read from a dimension resource in onCreate. Every generated cell uses it so
     * header and body columns line up.
     */
    private int standardColumnWidth = -1;
    /**
     * -1 means no customer id came from the products screen; any other value sends onCreate down
     * the fetch-by-id path.
     */
    private int customerIdFromProductsScreen = -1;
    /**
     * Built lazily by getTermsNConditionsListener and shared by every terms box; it stays null
     * until the personal-info table is first built.
     */
    private CompoundButton.OnCheckedChangeListener termsNConditionsListener = null;

    // validates a phone number or e-mail entered in a contact row once the field loses focus
    public View.OnFocusChangeListener contactAttr1FocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Validation runs only on focus loss, and only while the save button is enabled, which
            // handleCustomerDetailsServerCall does after the field metadata loads and a successful
            // save undoes.
            if (findViewById(R.id.saveCustomerDetails).isEnabled() && !hasFocus) {
                // This relies on the contact row layout: column 0 is always the contact-type
                // spinner, because addContactRow adds cells in the order of getContactTableFields.
                TableRow contactRow = (TableRow) view.getParent();
                Spinner contactTypeSpinner = (Spinner) contactRow.getChildAt(0);
                ContactTypeDTO selectedContactType = (ContactTypeDTO) contactTypeSpinner.getSelectedItem();
                // Only PHONE and EMAIL rows are checked with the server, and an empty field sends
                // no request. Each focus loss starts a fresh task, and its result goes to the
                // matching handle method.
                if (selectedContactType.getName().compareTo("PHONE") == 0) {
                    String phoneNumber = ((EditText) view).getText().toString();
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        ValidatePhoneTask validatePhoneTask = new ValidatePhoneTask();
                        validatePhoneTask.execute(view);
                    }
                }
                else if (selectedContactType.getName().compareTo("EMAIL") == 0) {
                    String emailId = ((EditText) view).getText().toString();
                    if (emailId != null && emailId.length() > 0) {
                        ValidateEmailTask validateEmailTask = new ValidateEmailTask();
                        validateEmailTask.execute(view);
                    }
                }
            }
        }
    };

    /**
     * Margins applied by the view factories whenever they are asked not to use the style's own
     * margins, leaving one pixel above and below each cell.
     */
    int row_view_left_margin = 0;
    int row_view_top_margin = 1;
    int row_view_right_margin = 0;
    int row_view_bottom_margin = 1;
	/**
	 * The verification dialog numbers its views alertId+1 to alertId+9, and its handlers find them
	 * again by the same offsets.
	 */
	int alertId = 1000;	//Used for Verification Details Dialog.

    //region    activityLifecycleMethods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is taken before super.onCreate and is used only to build the
        // preferences handler.
        Context context = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customerdetailsscreen);
        // The keyboard stays hidden when the screen opens, and the window resizes rather than pans
        // when it later appears, so the tables stay reachable.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // All sections start hidden. The populate methods later show each main layout and click
        // its header, which toggles the hidden wrapper open.
        resetScreen();
        prefHandler = new PreferencesHandler(context);
        standardColumnWidth = getResources().getDimensionPixelOffset(R.dimen.Edit_text_box_width);
        // If DeviceEnvironment cannot be built, the exception is dropped and the field stays null;
        // the customer-mode check below tests for that.
        try {
            deviceEnvironment = new DeviceEnvironment(getApplicationContext());
        }
        catch (DeviceEnvironment.DeviceEnvironmentException dex){}
        // In customer mode the home, config and logout icons are removed, so the user can only
        // leave through this screen's own controls.
        if(deviceEnvironment != null && deviceEnvironment.isCustomerMode()) {
            findViewById(R.id.iconFoundationHome).setVisibility(View.GONE);
            findViewById(R.id.iconFoundationConfig).setVisibility(View.GONE);
            findViewById(R.id.iconFoundationLogOut).setVisibility(View.GONE);
        }
        try {
            talreroFormatter = new TalreroFormatter(this);
            // The preference read from slot 162 chooses the date pattern: "Y" gives "dd-MM",
            // anything else "dd-MM-yyyy".
            if (prefHandler.getSharedPreferenceValue(162).compareTo("Y") == 0)
                uiDateFormat = UI_DATE_FORMAT_WITHOUT_YEAR;
            else
                uiDateFormat = UI_DATE_FORMAT_WITH_YEAR;
            // With extras present, caller, card number and customer id come from them. Otherwise
            // the card number comes from preference slot 5 and the id stays -1.
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                caller = bundle.getString("caller");
                cardNumber = bundle.getString("cardNumber");
                customerIdFromProductsScreen = bundle.getInt("registerdCustomerId");
            } else {
                cardNumber = prefHandler.getSharedPreferenceValue(5);
            }
            // Three start paths. With card "1234" and id -1 the customer is fetched by card; with
            // an empty card and id -1 a blank customer is built locally; with any other id the
            // customer is fetched by id and the card number is not used for the lookup.
            if (cardNumber.compareTo("") != 0 && customerIdFromProductsScreen == -1) {
                FetchCustomerTask fetchCustomerTask = new FetchCustomerTask();
                fetchCustomerTask.execute(cardNumber,
                        prefHandler.getSharedPreferenceValue(0),
                        prefHandler.getSharedPreferenceValue(158));
            } else if(customerIdFromProductsScreen == -1){
                // A new customer is built from the login id and today's date in server format,
                // then only the field metadata has to be fetched.
                customerDTO = new CustomerDTO(
                        prefHandler.getSharedPreferenceValue(0),
                        Utilities.convertToDBDateFormat(new Date()));
                fetchCustomerUIDetails();
            } else {
                FetchCustomerDTO fetchCustomerDTO = new FetchCustomerDTO();
                fetchCustomerDTO.execute(String.valueOf(customerIdFromProductsScreen));
            }
        }
        catch(Exception ex){
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.fetchDetailsFailedCaption),
                    ex.getMessage());
            customerDBox.show();
        }
    }

    /**
     * Keeps the field and the header label in step. It runs after a card fetch, a card choice or a
     * search-result click.
     */
    private void setCardNumber(String cardNumber) {
        this.cardNumber  = cardNumber;
        TextView cardDetailsText = (TextView)findViewById(R.id.labelCustDetailsCardDetails);
        cardDetailsText.setText
                (getResources().getString(R.string.cardNumber) + cardNumber);
    }

    /**
     * Preference slot 158 is passed as the site id used to fetch the field metadata. The result
     * arrives in handleCustomerDetailsServerCall.
     */
    private void fetchCustomerUIDetails()
            throws PreferencesHandler.SavePreferencesException {
        FetchCustomerUIDetails customerDetailsTask = new FetchCustomerUIDetails();
        customerDetailsTask.execute(prefHandler.getSharedPreferenceValue(158));
    }
    //endregion
    //region    viewHandling
    private TextView getDatePickersView(boolean userDefaultStyleMargins) {
        // Date cells are EditTexts that cannot take focus, so the keyboard never opens; clicks
        // open the picker in handleDateSelection.
        EditText dateView = getEditTextView(false, userDefaultStyleMargins);
        dateView.setFocusable(false);
        dateView.setFocusableInTouchMode(false);
        dateView.setClickable(true);
        dateView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDateSelection(v);
                    }
                }
        );
        return dateView;
    }

    /**
     * Picks the widget for a custom-attribute list field by its selection type: "FLAG" gives a
     * checkbox, "RADIO_BTN_GROUP" a radio group, and anything else a spinner.
     */
    private View getSelectionView(CustomerFieldStruct customerField, boolean userDefaultStyleMargings){
        View view;
        String listSelectionType = customerField.getListSelectionType();
        int  defaultIndex= customerField.getDefaultCustomAttributeIndex();
        if(listSelectionType.compareTo("FLAG") == 0){
            CheckBox checkboxView = getCheckboxView(userDefaultStyleMargings);
            view = checkboxView;
            // A default index of -1 means no default. Otherwise the box starts checked only when
            // the default value's text is exactly "1".
            if (defaultIndex != -1) {
                CustomAttributeValueListDTO customAttrFieldValue =
                        customerField.getCustomAttrFieldValue(defaultIndex);
                String checkValue = "1";
                if (customAttrFieldValue.getValue().compareTo(checkValue) == 0) {
                    checkboxView.setChecked(true);
                }
            }
        }
        else if(listSelectionType.compareTo("RADIO_BTN_GROUP") == 0) {
            RadioGroup radioButtonGroup = new RadioGroup(this);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
            );
            // One button per attribute value, in list order. The save path maps the checked button
            // back to a value through indexOfChild, so child order must match value order.
            for (int vIterator = 0; vIterator < customerField.getCustomAttributeSize(); vIterator++) {
                RadioButton radioButton = new RadioButton(this);
                // Random ids are needed because RadioGroup.check takes a view id. The save path
                // never uses these ids directly; it finds the checked button and takes its child
                // index.
                radioButton.setId(new Random().nextInt(999999999));
                radioButton.setText(customerField.getCustomAttrFieldValue(vIterator).getValue());
                radioButtonGroup.addView(radioButton, layoutParams);
                if (defaultIndex != -1 && defaultIndex == vIterator) {
                    radioButtonGroup.check(radioButton.getId());
                }
            }
            view = radioButtonGroup;
        }
        else {
            view = getListSpinnerView(customerField, userDefaultStyleMargings);
        }
        return view;
    }
    /**
     * Builds a spinner whose items depend on the field: custom-attribute values, one of the four
     * lookup lists, or the field's own string values. The lookup lists must already be fetched,
     * because a null list here throws.
     */
    private View getListSpinnerView(CustomerFieldStruct customerField, boolean userDefaultStyleMargings){
        View view;
        int listIterator = 0;
        Spinner spinner = getSpinnerView(userDefaultStyleMargings);
        ArrayAdapter<?> arrayAdapter;
        if(customerField.isCustomAttribute()){
            ArrayList<CustomAttributeValueListDTO> customAttributeValues =
                    customerField.getCustomAttributesDTO().getValuesList();
            // With a default, the spinner starts on that index. Without one, a placeholder with
            // value id -1 and empty text is put first, unless the list already starts with id -1,
            // so repeated builds do not stack placeholders.
            int defaultCAIndex = customerField.getDefaultCustomAttributeIndex();
            if (defaultCAIndex != -1) {
                listIterator = defaultCAIndex;
            }
            else {
                CustomAttributeValueListDTO defaultSelection= new CustomAttributeValueListDTO(-1,"",-1,"");
                if (customAttributeValues.size() == 0)
                    customAttributeValues.add(defaultSelection);
                else if (customAttributeValues.get(0).getValueId() != defaultSelection.getValueId())
                    customAttributeValues.add(0,new CustomAttributeValueListDTO(-1,"",-1,""));
            }
            arrayAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_item, customAttributeValues);
        }
        else if(customerField.getFieldName().compareTo("ADDRESS_TYPE") == 0){
            arrayAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_item, addressTypeList.getList());
        }
        else if(customerField.getFieldName().compareTo("STATE") == 0){
            arrayAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_item, stateList.getList());
        }
        else if(customerField.getFieldName().compareTo("COUNTRY") == 0){
            arrayAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_item, countryList.getList());
        }
        else if(customerField.getFieldName().compareTo("CONTACT_TYPE") == 0) {
            arrayAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_item, contactTypeList.getList());
        }
        else {
            // Plain value lists get "" prepended unless they are empty or already start with "".
            // For example ["Male","Female"] becomes ["","Male","Female"], so position 0 reads as
            // unselected and the save path rejects it for mandatory fields.
            List<String> fValues = customerField.getFieldValues();
            if(fValues.size()>0 && !"".equals(fValues.get(0)))
                fValues.add(0,"");
            arrayAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_item, fValues);
        }
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        // CUSTOMERTYPE is placed one past the computed index. With no default, listIterator is 0
        // and the spinner shows position 1; with a default of 2 it shows position 3.
        if(customerField.getFieldName().equals("CUSTOMERTYPE"))
            spinner.setSelection(listIterator+1);
        else
            spinner.setSelection(listIterator);
        view = spinner;
        return view;
    }

    //View Handling members
    public void handleDateSelection(View currentView) {
        // Opens a date picker for a date cell. It starts on the cell's date when the text parses
        // with uiDateFormat; otherwise it starts on today, and a parse error is dropped.
        try {
            final EditText currentEditText = (EditText)currentView;
            final Calendar calendar = Calendar.getInstance();

            if (currentEditText.getText().toString().compareTo("") != 0) {
                String selectedDate = currentEditText.getText().toString();
                try{
                    Date setDate = talreroFormatter.parseDate(uiDateFormat, selectedDate);
                    calendar.setTime(setDate);
                }
                catch(ParseException parseException){}
            }
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);//month also ranges from 0 to 11
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            final DatePickerDialog scheduledDateToPicker =
                    new DatePickerDialog(CustomerActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(
                                        DatePicker datePicker, int currentyear,
                                        int monthOfYear, int dayOfMonth) {
                                    // Builds the picked day at midnight local time, so the
                                    // comparison below treats only a day after today as future.
                                    Date selectedDate = convertToDatePickerFormat(currentyear, monthOfYear, dayOfMonth, 0, 0, 0);
                                    // A future date shows an error, and its OK button reopens the
                                    // picker on the same cell. This repeats until the user picks
                                    // today or earlier, or cancels.
                                    if(selectedDate.after(new Date())){
                                        TalreroAlertDialog invalidDate = new TalreroAlertDialog(CustomerActivity.this,
                                                getResources().getString(R.string.invalidDateCaption),
                                                getResources().getString(R.string.invalidDateValueGreaterthanCurrent)
                                                );
                                        invalidDate.setPositiveButton(getResources().getString(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        handleDateSelection(currentView);
                                                    }
                                                });
                                        invalidDate.show();
                                    }
                                    else{
                                        // A new formatter is created on each pick, using the
                                        // pattern current at that moment.
                                        currentEditText.setText(
                                                new SimpleDateFormat(uiDateFormat).
                                                        format(selectedDate)
                                        );
                                    }

                                }
                            }, currentYear, currentMonth, currentDay);
            // Cancelling the picker empties the cell, so backing out also removes a date that was
            // already there.
            scheduledDateToPicker.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            currentEditText.setText("");
                        }
                    }
            );
            // Hides the picker's year column, looked up by the platform's "year" id, when dates
            // are shown without a year. The calendar-mode picker has no such view; it opens with
            // its year shown.
            if(uiDateFormat.compareTo(UI_DATE_FORMAT_WITHOUT_YEAR) == 0) {
                View yearView = scheduledDateToPicker.getDatePicker().findViewById(
                        getResources().getIdentifier("year", "id", "android"));
                if (yearView != null) yearView.setVisibility(View.GONE);
            }
            scheduledDateToPicker.show();
        }
        catch(Exception e){
            // Any failure while building or showing the picker, such as an unexpected view type,
            // is shown in an alert instead of escaping the click.
            TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.setDateFailedCaption),
                    getResources().getString(R.string.exceptionTitle)+e.getMessage());
            setTimeFailed.show();
        }
    }

    /**
     * setTimeInMillis(0) clears the milliseconds that Calendar.set would otherwise keep from the
     * current time. For example (2020, 0, 15, 0, 0, 0) gives 15 January 2020 00:00:00.000 local
     * time; month is 0-based as the picker gives it.
     */
    private Date convertToDatePickerFormat(int year, int month, int day, int hour, int min, int sec){
        Calendar cal  = Calendar.getInstance();
        cal.setTimeInMillis(0);
        cal.set(year, month, day, hour, min, sec);
        Date date = cal.getTime();
        return date;
    }

    /**
     * Styles a checkbox through a theme wrapper, so its TableRow layout params come from the
     * style's attributes. The fixed margins replace those only when the caller does not ask for
     * the style's margins.
     */
    private CheckBox getCheckboxView(boolean userDefaultStyleMargins){
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.StandardCheckBox);
        TableRow.LayoutParams gridLayoutParams= new TableRow.LayoutParams(contextThemeWrapper, null);
        if(!userDefaultStyleMargins)
            gridLayoutParams.setMargins(row_view_left_margin, row_view_top_margin,row_view_right_margin, row_view_bottom_margin);

        CheckBox checkBox  = new CheckBox(contextThemeWrapper);
        checkBox.setWidth(standardColumnWidth);
        checkBox.setGravity(Gravity.TOP);
        checkBox.setTextAppearance(contextThemeWrapper, R.style.StandardCheckBox);
        checkBox.setLayoutParams(gridLayoutParams);
        return checkBox;
    }

    /**
     * Makes the personal-info labels. The chosen style is applied through the theme wrapper and
     * the width is forced to the shared column width.
     */
    private TextView getStandardLabel(int style, boolean userDefaultStyleMargings){
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, style);
        TableRow.LayoutParams gridLayoutParams= new TableRow.LayoutParams(contextThemeWrapper, null);
        if(!userDefaultStyleMargings)
            gridLayoutParams.setMargins(row_view_left_margin, row_view_top_margin,row_view_right_margin, row_view_bottom_margin);
        TextView textView = new TextView(contextThemeWrapper, null, 0);
        textView.setWidth(standardColumnWidth);
        textView.setGravity(Gravity.TOP);
        textView.setLayoutParams(gridLayoutParams);
        return textView;
    }

    /**
     * General text cell used for data, header and date cells. isNumeric only switches the input
     * type to numbers; it does not check what the server sends back.
     */
    private EditText getEditTextView(boolean isNumeric, boolean userDefaultStyleMargings){
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.TextEditBox);
        TableRow.LayoutParams gridLayoutParams= new TableRow.LayoutParams(contextThemeWrapper, null);
        if(!userDefaultStyleMargings)
            gridLayoutParams.setMargins(row_view_left_margin, row_view_top_margin,row_view_right_margin, row_view_bottom_margin);

        EditText editText = new EditText(contextThemeWrapper);
        editText.setWidth(standardColumnWidth);
        editText.setGravity(Gravity.TOP);
        editText.setTextAppearance(contextThemeWrapper, R.style.TextEditBox);
        editText.setLayoutParams(gridLayoutParams);
        if(isNumeric)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        return editText;
    }

    /**
     * Spinners get a minimum width rather than a fixed one, so a long item can widen its column
     * past the shared width.
     */
    private Spinner getSpinnerView(boolean userDefaultStyleMargings){
        ContextThemeWrapper contextThemeWrapperSpinner = new ContextThemeWrapper(this, R.style.StandardSpinner);
        TableRow.LayoutParams gridLayoutParams= new TableRow.LayoutParams(contextThemeWrapperSpinner, null);
        if(!userDefaultStyleMargings)
            gridLayoutParams.setMargins(row_view_left_margin, row_view_top_margin,row_view_right_margin, row_view_bottom_margin);
        gridLayoutParams.gravity = Gravity.TOP;
        Spinner spinner = new Spinner(contextThemeWrapperSpinner);
        spinner.setMinimumWidth(standardColumnWidth);
        spinner.setLayoutParams(gridLayoutParams);
        return spinner;
    }
    //endregion


    //Shows the terms and conditions page once it has loaded
    private class TnCImageClient extends WebViewClient {
        Button progressBar;
        WebView imageDisplayView;
        public TnCImageClient(Button progressBar, WebView imageDisplayView){
            this.progressBar = progressBar;
            this.imageDisplayView = imageDisplayView;
        }
        //Handles SSL error
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler
                , SslError er){
            // Any SSL certificate error cancels the load instead of continuing it.
            handler.cancel();
        }
        //Handles OnPageFinished Event
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            imageDisplayView.setVisibility(View.VISIBLE);
        }
    }

    public CompoundButton.OnCheckedChangeListener getTermsNConditionsListener(final CheckBox termsNConditionsBox) {
        // The listener is built once and cached, and later calls return the same instance whatever
        // box they pass. It acts on the box that fired it.
        if (termsNConditionsListener == null) {
            termsNConditionsListener = new CompoundButton.OnCheckedChangeListener() {

                // The dialog last shown by this listener. Because the listener is cached, every
                // terms box shares this field, and the scroll and image-failure callbacks read it.
                AlertDialog alertObject = null;

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only checking the box opens the dialog; unchecking does nothing here.
                    if (isChecked) {
                        try {

                            // The terms image path comes from preference slot 169. An empty path
                            // throws, and the catch below unchecks the box and shows the error.
                            String tNCImagePath = prefHandler.getSharedPreferenceValue(169);

                            if (Utilities.isNullOrEmpty(tNCImagePath)) {
                                throw new Exception(getResources().getString(R.string.termsAndConditionError));
                            } else {
                                TalreroAlertDialog tnCAlert = new TalreroAlertDialog(
                                        CustomerActivity.this,
                                        getResources().getString(R.string.termsAndConditionsText),
                                        "");

                                // Drops everything up to and including the first backslash, then
                                // turns the remaining backslashes into slashes. For example
                                // "root\docs\tnc.png" becomes "docs/tnc.png"; a path with no
                                // backslash is kept whole, because indexOf gives -1 and -1 + 1 is
                                // 0.
                                tNCImagePath = tNCImagePath.substring(tNCImagePath.indexOf("\\") + 1).replace("\\", "/");
                                final String url = PicassoImageCache.getImageDownloadPath(new Server(CustomerActivity.this), tNCImagePath);

                                LinearLayout mainLayout = new LinearLayout(CustomerActivity.this);
                                // A transparent, non-functional button used only as a text label
                                // showing the wait and loading messages.
                                final Button progressBar = new Button(CustomerActivity.this);
                                progressBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                progressBar.setText(getResources().getString(R.string.waitText));
                                progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                final WebView imageDisplayView = new WebView(CustomerActivity.this) {
                                    private int mMinDistance = 0;

                                    @Override
                                    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                                        super.onScrollChanged(l, t, oldl, oldt);
                                        // Enables "I Agree" once the bottom is reached: with
                                        // scroll range 2000, height 800 and top offset 1200, 2000
                                        // - (800 + 1200) = 0, which is within mMinDistance of 0.
                                        // alertObject is set when the dialog is shown, before any
                                        // scroll can happen.
                                        if ((computeVerticalScrollRange() - (getHeight() + t)) <= mMinDistance)
                                            alertObject.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                                    }
                                };

                                imageDisplayView.getSettings().setBuiltInZoomControls(true);
                                imageDisplayView.getSettings().setDisplayZoomControls(false); // Hides the zoom controls
                                imageDisplayView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                // The image is first fetched through the Picasso cache. On success
                                // the WebView loads the same URL; on failure the dialog's Close
                                // button is clicked in code, which unchecks the box, and an error
                                // is shown.
                                Target picassoTarget = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                        loadUrl(progressBar, imageDisplayView, url);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable d) {
                                        TalreroAlertDialog tncLoadFailed;
                                        alertObject.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                                        tncLoadFailed = new TalreroAlertDialog(
                                                CustomerActivity.this,
                                                getResources().getString(R.string.termsAndConditionLoadFail),
                                                getResources().getString(R.string.unableToLoadTermsAndCondition));
                                        tncLoadFailed.show();
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable d) {
                                        //Nothing to be handled here
                                    }
                                };
                                // Picasso keeps only a weak reference to a Target, so tagging it
                                // on the WebView keeps the callback alive until the load ends.
                                imageDisplayView.setTag(picassoTarget);
                                imageDisplayView.setWebViewClient(new TnCImageClient(progressBar, imageDisplayView));

                                PicassoImageCache picassoImageCache = new PicassoImageCache(CustomerActivity.this);
                                picassoImageCache.loadImage(url, picassoTarget);

                                mainLayout.addView(progressBar);
                                mainLayout.addView(imageDisplayView);
                                progressBar.setVisibility(View.VISIBLE);
                                imageDisplayView.setVisibility(View.GONE);
                                tnCAlert.setView(mainLayout);
                                // The dialog cannot be dismissed by back or an outside touch, so
                                // the user must either agree or close, and each choice leaves the
                                // box in a known state.
                                tnCAlert.setCancelable(false);
                                // The empty handler just lets the dialog close with the box still
                                // checked.
                                tnCAlert.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                // The listener keeps a reference to itself so Close can reattach
                                // it after unchecking the box without triggering it.
                                final CompoundButton.OnCheckedChangeListener o = this;
                                tnCAlert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        unCheckWithoutEvent((CheckBox) buttonView, o);
                                    }
                                });

                                // The button can only be disabled after show(), because the
                                // dialog's buttons do not exist before then.
                                alertObject = tnCAlert.show();
                                alertObject.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        } catch (Exception e) {
                            // Any failure unchecks the box without running this listener again, so
                            // the error dialog does not repeat.
                            unCheckWithoutEvent((CheckBox) buttonView, this);
                            TalreroAlertDialog optInPromotionAlert = new TalreroAlertDialog(CustomerActivity.this, "Terms and conditions - Status", "" + e.getMessage());
                            optInPromotionAlert.show();

                        }

                    }
                }

            };
        }


        return termsNConditionsListener;
    }

    private void loadUrl(Button progressBar, WebView imageDisplayView, String dataURL) {
        // The wait label switches to a loading message while the WebView fetches the page;
        // TnCImageClient hides it when the page finishes.
        progressBar.setText(getResources().getString(R.string.loadingText_));
        imageDisplayView.loadUrl(dataURL);
    }

    /**
     * "OK" means FetchCustomerTask set customerDTO. The card label is refreshed and the
     * field-metadata fetch starts; any other status is shown as the error text.
     */
    private void handleFetchCustomer(String status) {
        try {
            if (status.compareTo("OK") == 0) {
                setCardNumber(this.cardNumber);
                fetchCustomerUIDetails();
            } else {
                throw new Exception("" + status);
            }
        } catch (Exception e) {
            TalreroAlertDialog fetchCustomerFailed = new TalreroAlertDialog(
                    this,
                    this.getResources().getString(R.string.fetchCustomerFail),
                    "" + e.getMessage());
            fetchCustomerFailed.show();
        }
    }

    @SuppressLint("InlinedApi")
    public void handleCustomerDetailsServerCall(String resultOfWSCall) {
        try {
            if (resultOfWSCall.compareTo("OK") == 0) {
                populateContactLayout(this.customerFields.getFields("Contact"));
                populateAddressLayout(this.customerFields.getFields("Address"));
                populatePILayout(this.customerFields.getFields("Personal Info"));

                findViewById(R.id.saveCustomerDetails).setEnabled(true);
                findViewById(R.id.clearCustomerDetails).setEnabled(true);
                // The verification buttons work only for a customer the server already knows,
                // while lookup is offered only for a new customer.
                findViewById(R.id.sendVerificationCode).setEnabled(customerDTO.isExistingCustomer());
                findViewById(R.id.verifyCustomerDetails).setEnabled(customerDTO.isExistingCustomer());
                findViewById(R.id.lookUpCustomers).setEnabled(!customerDTO.isExistingCustomer());

                // When the screen was opened with a customer id from the products screen, lookup
                // stays enabled even for an existing customer.
                if (customerIdFromProductsScreen > -1) {
                    findViewById(R.id.lookUpCustomers).setEnabled(true);
                }
            } else {
                throw new Exception("" + resultOfWSCall);
            }
        } catch (Exception e) {
            TalreroAlertDialog customerDBox = new TalreroAlertDialog(
                    this,
                    this.getResources().getString(R.string.fetchingUIMetadataFailedCaption),
                    "" + e.getMessage());
            customerDBox.show();
        }
    }

    /**
     * Posting the scroll delays it until after the pending layout pass, when the newly shown
     * section's height is known.
     */
    private void autoScrollToBottom(int scrollViewId, int scrollDirection) {
        final ScrollView scrollview = ((ScrollView) findViewById(scrollViewId));
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.fullScroll(scrollDirection);
            }
        });
    }

    /**
     * Adds one contact row, tagged with its ContactDTO; new rows get null, and the save path
     * creates and tags a DTO for them. Cells follow the given field order, and the focus listener,
     * validateFocusedContactType and save all assume spinner, attribute 1, attribute 2 and active
     * checkbox in columns 0 to 3.
     */
    private void addContactRow(ArrayList<CustomerFieldStruct> contactFields, ContactDTO contactDTO) throws ParseException {

        TableLayout contactLayout = (TableLayout) findViewById(R.id.contactTable);
        TableRow tableRow = getTableRow();
        tableRow.setTag(contactDTO);

        for (int aFIterator = 0; aFIterator < contactFields.size(); ++aFIterator) {
            final CustomerFieldStruct contactFieldStruct = contactFields.get(aFIterator);
            final View customerDetailsField = getView(contactFieldStruct, false);

            // A new row starts active. For an existing contact the stored flag set below replaces
            // this.
            if (contactFieldStruct.getFieldName().compareTo("ACTIVE") == 0)
                ((CheckBox) customerDetailsField).setChecked(true);

            if (contactDTO != null) {
                if (contactFieldStruct.getFieldType().compareTo("FLAG") == 0) {
                    boolean checkboxValue = (Boolean) contactDTO.getContactFieldValue(contactFieldStruct);
                    ((CheckBox) customerDetailsField).setChecked(checkboxValue);
                } else if (contactFieldStruct.getFieldType().compareTo("LIST") == 0) {
                    // The contact type is matched by name in contactTypeList. An unknown name, or
                    // a list without it, leaves index 0, the blank entry.
                    int selectedIndex = 0;
                    if (contactFieldStruct.getFieldName().compareTo("CONTACT_TYPE") == 0) {
                        String fieldValue = (String) contactDTO.getContactFieldValue(contactFieldStruct);
                        ContactTypeDTO contactTypeDTO = contactTypeList.getContactTypeByName(fieldValue);
                        if (contactTypeDTO != null)
                            selectedIndex = contactTypeList.indexOf(contactTypeDTO);
                    }
                    ((Spinner) customerDetailsField).setSelection(selectedIndex);
                } else if (contactFieldStruct.getFieldType().compareTo("DATE") == 0) {
                    String dateString = contactDTO.getContactFieldValue(contactFieldStruct).toString();
                    setDateToField((EditText) customerDetailsField, dateString);
                } else {
                    ((EditText) customerDetailsField).setText(contactDTO.getContactFieldValue(contactFieldStruct).toString());
                }
            }

            // Choosing PHONE or EMAIL clears and disables attribute 2 in the same row; any other
            // type enables it again. position indexes contactTypeList, which is also the spinner's
            // adapter source.
            if (contactFieldStruct.getFieldName().compareTo("CONTACT_TYPE") == 0) {
                ((Spinner) customerDetailsField).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        String contactType = contactTypeList.get(position).getName();
                        if (contactType.compareTo("PHONE") == 0 || contactType.compareTo("EMAIL") == 0) {
                            TableRow parentRow = (TableRow) ((Spinner) customerDetailsField).getParent();
                            final EditText attribute2View = (EditText) parentRow.getChildAt(2);
                            attribute2View.setText("");
                            attribute2View.setEnabled(false);
                        } else {
                            TableRow parentRow = (TableRow) ((Spinner) customerDetailsField).getParent();
                            final EditText attribute2View = (EditText) parentRow.getChildAt(2);
                            attribute2View.setEnabled(true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
            // Only the attribute-1 cell gets the focus listener that sends phone numbers and
            // e-mails to the server for a duplicate check.
            if (contactFieldStruct.getFieldName().compareTo("ATTRIBUTE_1") == 0) {
                customerDetailsField.setOnFocusChangeListener(contactAttr1FocusChangeListener);
            }
            tableRow.addView(customerDetailsField);
        }

        // A row with no cells is not added, so the table holds only real data rows.
        if (tableRow.getChildCount() > 0)
            contactLayout.addView(tableRow);
    }

    private TextView getTableHeaderView(CustomerFieldStruct customerField) {
        // Header cells reuse the text-cell factory so they match body cell width and style, then
        // become non-focusable so they cannot be edited.
        TextView headerColumnView = getEditTextView(false, false);
        headerColumnView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        headerColumnView.setFocusable(false);
        headerColumnView.setFocusableInTouchMode(false);
        headerColumnView.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) headerColumnView.getLayoutParams();
        layoutParams.width = standardColumnWidth;
        layoutParams.setMargins(row_view_left_margin, row_view_top_margin, row_view_right_margin, row_view_bottom_margin);
        headerColumnView.setLayoutParams(layoutParams);
        headerColumnView.setTypeface(headerColumnView.getTypeface(), Typeface.BOLD);
        // Underscores become spaces before capitalizeString. A "*" is added when the field's
        // validation type is "M", marking the column as mandatory.
        String displayFieldName = Utilities.capitalizeString(customerField.getFieldName().replace('_', ' '));
        displayFieldName += "M".equals(customerField.getFieldValidationType()) ? "*" : "";
        headerColumnView.setText(displayFieldName);
        return headerColumnView;
    }

    /**
     * Shows the contact section only when contact fields exist, then rebuilds the header and rows
     * from scratch. Headers come from getContactTableFields, and only fields marked valid get a
     * header cell.
     */
    private void populateContactLayout(ArrayList<CustomerFieldStruct> fields) throws ParseException {
        RelativeLayout contactMainLayout = (RelativeLayout) findViewById(R.id.contactTabMainLayout);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contactTableWrapper);

        if (fields.size() == 0) {
            contactMainLayout.setVisibility(View.GONE);
        } else {
            contactMainLayout.setVisibility(View.VISIBLE);

            TableLayout contactHeaderLayout = (TableLayout) findViewById(R.id.contactTableHeader);
            TableLayout contactLayout = (TableLayout) findViewById(R.id.contactTable);

            contactHeaderLayout.removeAllViews();
            contactLayout.removeAllViews();

            ArrayList<CustomerFieldStruct> columnFields = this.customerFields.getContactTableFields();

            TableRow tableRow = getTableRow();
            for (int fIterator = 0; fIterator < columnFields.size(); ++fIterator) {
                CustomerFieldStruct customerField = columnFields.get(fIterator);
                if (customerField.isValidField()) {
                    tableRow.addView(getTableHeaderView(customerField));
                }
            }
            if (tableRow.getChildCount() > 0) {
                contactHeaderLayout.addView(tableRow);
                // Existing contacts are shown only for an existing customer, and only when at
                // least one header cell was made.
                if (customerDTO.isExistingCustomer()) {
                    int count = customerDTO.getContactCount();
                    for (int cIterator = 0; cIterator < count; ++cIterator) {
                        addContactRow(columnFields, customerDTO.getProfileDTO().getContactList().get(cIterator));
                    }
                }
            }
            Button contactTabButton = (Button) findViewById(R.id.contactTabButton);
            contactTabButton.setVisibility(View.VISIBLE);
            // The click goes to handleLayoutHeaderClick, which toggles the wrapper. It opens the
            // section only because resetScreen left the wrapper hidden.
            contactTabButton.performClick();
        }
    }

    /**
     * Runs from the add-row buttons. Address rows use every address field and contact rows use the
     * contact table fields; a section with no fields adds nothing.
     */
    public void handleAddRow(View view) {
        try {

            if (view.getId() == R.id.addAddressRowBtn) {
                ArrayList<CustomerFieldStruct> addressFields = customerFields.getFields("Address");
                if (addressFields != null && addressFields.size() > 0) {
                    addAddressRow(addressFields, null);
                }
            } else if (view.getId() == R.id.addContactRowBtn) {
                ArrayList<CustomerFieldStruct> contactFields = customerFields.getFields("Contact");
                if (contactFields != null && contactFields.size() > 0) {
                    addContactRow(customerFields.getContactTableFields(), null);
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog addRowFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.addRowFailedCaption),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            addRowFailed.show();
        }
    }

    private int getRowBackgroundColor() {
        // A theme background of "Black" selects the dark line color; any other value selects the
        // light one. deviceEnvironment must be set when this runs.
        return "Black".equals(deviceEnvironment.getThemeBackgroundType()) ?
                getColor(R.color.trx_line_background_black_theme) :
                getColor(R.color.trx_line_background_white_theme);
    }

    private TableRow getTableRow() {
        TableRow tableRow;
        tableRow = new TableRow(this);
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A one-pixel margin above and below each row leaves a thin gap between rows.
        tableRowParams.setMargins(0, 1, 0, 1);
        tableRow.setLayoutParams(tableRowParams);
        tableRow.setGravity(Gravity.TOP);
        return tableRow;
    }

    /**
     * Adds one address row whose cells follow addressFields in order. The save path reads column i
     * as addressFields i, so the two must stay in the same order.
     */
    private void addAddressRow(ArrayList<CustomerFieldStruct> addressFields, AddressDTO addressDTO) throws Exception {

        TableLayout addressLayout = (TableLayout) findViewById(R.id.addressTable);
        TableRow tableRow = getTableRow();
        tableRow.setTag(addressDTO);

        for (int aFIterator = 0; aFIterator < addressFields.size(); aFIterator++) {

            CustomerFieldStruct addressFieldStruct = addressFields.get(aFIterator);

            View customerDetailsField = getView(addressFieldStruct, false);
            if (addressFieldStruct.getFieldName().compareTo("ACTIVE") == 0)
                ((CheckBox) customerDetailsField).setChecked(true);

            if (addressDTO != null) {


                if (addressFieldStruct.getFieldType().compareTo("FLAG") == 0) {

                    // Flag values come back from the DTO as Boolean objects and are unboxed to set
                    // the checkbox.
                    boolean checkboxValue = (boolean) addressDTO.getAddressFieldValue(addressFieldStruct);
                    ((CheckBox) customerDetailsField).setChecked(checkboxValue);
                } else
                    if (addressFieldStruct.getFieldType().compareTo("LIST") == 0) {
                        int selectedIndex = 0;
                        if (addressFieldStruct.getFieldName().compareTo("ADDRESS_TYPE") == 0) {

                            String fieldValue = (String) addressDTO.getAddressFieldValue(addressFieldStruct);
                            AddressTypeDTO addressTypeDTO = addressTypeList.getAddressTypeByName(fieldValue);

                            if (addressTypeDTO != null)
                                selectedIndex = addressTypeList.indexOf(addressTypeDTO);
                        } else if (addressFieldStruct.getFieldName().compareTo("STATE") == 0) {

                            // State and country values are stored as ids. An id of -1, or one
                            // missing from the list, leaves the spinner on the blank index 0.
                            int stateId = Integer.parseInt(addressDTO.getAddressFieldValue(addressFieldStruct).toString());
                            if (stateId != -1) {

                                StateDTO stateDTO = stateList.getStateById(stateId);
                                if (stateDTO != null)
                                    selectedIndex = stateList.indexOf(stateDTO);
                            }
                        } else if (addressFieldStruct.getFieldName().compareTo("COUNTRY") == 0) {

                            int countryId = Integer.parseInt(addressDTO.getAddressFieldValue(addressFieldStruct).toString());
                            if (countryId != -1) {

                                CountryDTO countryDTO = countryList.getCountryById(countryId);
                                if (countryDTO != null)
                                    selectedIndex = countryList.indexOf(countryDTO);
                            }
                        }

                        ((Spinner) customerDetailsField).setSelection(selectedIndex);
                    } else if (addressFieldStruct.getFieldType().compareTo("DATE") == 0) {

                        String dateString = addressDTO.getAddressFieldValue(addressFieldStruct).toString();
                        setDateToField((EditText) customerDetailsField, dateString);
                    } else

                        ((EditText) customerDetailsField).setText(addressDTO.getAddressFieldValue(addressFieldStruct).toString());
            }

            tableRow.addView(customerDetailsField);
        }

        if (tableRow.getChildCount() > 0)
            addressLayout.addView(tableRow);
    }

    /**
     * Same structure as the contact section, except that the header and the rows both use the
     * fields argument, so columns and cells always line up.
     */
    private void populateAddressLayout(ArrayList<CustomerFieldStruct> fields) throws Exception {

        RelativeLayout addressTabMainLayout = (RelativeLayout) findViewById(R.id.addressTabMainLayout);

        LinearLayout addressTableWrapper = (LinearLayout) findViewById(R.id.addressTableWrapper);
        if (fields.size() == 0) {
            addressTabMainLayout.setVisibility(View.GONE);
        } else {
            addressTabMainLayout.setVisibility(View.VISIBLE);

            TableLayout addressHeaderLayout = (TableLayout) findViewById(R.id.addressTableHeader);
            TableLayout addressLayout = (TableLayout) findViewById(R.id.addressTable);
            addressHeaderLayout.removeAllViews();
            addressLayout.removeAllViews();

            TableRow tableRow = getTableRow();

            for (int fIterator = 0; fIterator < fields.size(); fIterator++) {
                CustomerFieldStruct customerField = fields.get(fIterator);

                if (customerField.isValidField())
                    tableRow.addView(getTableHeaderView(customerField));
            }

            if (tableRow.getChildCount() > 0) {
                addressHeaderLayout.addView(tableRow);

                if (customerDTO.isExistingCustomer()) {
                    int count = customerDTO.getAddressCount();
                    for (int aIterator = 0; aIterator < count; aIterator++)
                        addAddressRow(fields, (AddressDTO) customerDTO.getProfileDTO().getAddressList().get(aIterator));
                }
            }

            Button addressButton = (Button) findViewById(R.id.addressTabButton);
            addressButton.setVisibility(View.VISIBLE);
            addressButton.performClick();
        }
    }

    /**
     * Header buttons toggle their section. For custom attributes, the page scrolls to the bottom
     * only when a click opens the section and the button has no tag.
     */
    public void handleLayoutHeaderClick(View view) {

        switch (view.getId()) {
            case R.id.addressTabButton:
                enableLayout((Button) view, findViewById(R.id.addressLayoutWrapper));
                break;
            case R.id.personalInfoTabButton:
                enableLayout((Button) view, findViewById(R.id.personalInfoWrapperLayout));
                break;
            case R.id.contactTabButton:
                enableLayout((Button) view, findViewById(R.id.contactLayoutWrapper));
                break;
            case R.id.customAttrTabButton:
                // populatePILayout tags the button with 1 before its own click, so the first
                // automatic opening does not scroll; the tag is then cleared. For example, tag 1
                // and opening gives no scroll and tag null; the next user click that opens
                // scrolls.
                if (enableLayout((Button)view, findViewById(R.id.customAttributeLayoutWrapper)) && view.getTag() == null) {
                    autoScrollToBottom(R.id.customerDetailsHostVScrollView, View.FOCUS_DOWN);
                    break;
                }
                view.setTag(null);
                break;
        }
    }

    /**
     * Flips the wrapper between shown and hidden and swaps the header icon to match. It returns
     * true when the wrapper is now shown.
     */
    private boolean enableLayout(Button button, View wrapperLayout) {

        boolean isEnabled;
        if (wrapperLayout.getVisibility() == View.GONE) {
            wrapperLayout.setVisibility(View.VISIBLE);
            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_minu_icon), null, null, null);
            isEnabled = true;
        } else {
            wrapperLayout.setVisibility(View.GONE);
            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_plus_icon), null, null, null);
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Scans personal-info rows for the one whose tagged field has this name and returns its input
     * cell, column 1. It stops at the first match and returns null when there is none.
     */
    private View getPersonalInfoUIView(String fieldName) {

        View view = null;

        TableLayout pIGenericLayout = (TableLayout) findViewById(R.id.personalInfoTable);
        for (int fIterator = 0; view == null && fIterator < pIGenericLayout.getChildCount(); fIterator++) {

            TableRow tableRow = (TableRow) pIGenericLayout.getChildAt(fIterator);
            if (tableRow.getTag() != null) {

                CustomerFieldStruct field = (CustomerFieldStruct) tableRow.getTag();
                if (field.getFieldName().compareTo(fieldName) == 0)
                    view = tableRow.getChildAt(1);
            }
        }

        return view;
    }

    /**
     * Builds the personal-info table and the separate custom-attribute table from the same field
     * list, fills existing values and attaches the terms and opt-in listeners. With no fields,
     * both sections are hidden.
     */
    private void populatePILayout(ArrayList<CustomerFieldStruct> fields) throws Exception {
        LinearLayout personalInfoMainLayout = (LinearLayout) findViewById(R.id.personalInfoMainLayout);
        LinearLayout personalInfoCustomerAttrMainLayout = (LinearLayout) findViewById(R.id.personalInfoCustomerAttrMainLayout);
        LinearLayout personalInfoWrapperLayout = (LinearLayout) findViewById(R.id.personalInfoWrapperLayout);
        LinearLayout customAttributeLayoutWrapper = (LinearLayout) findViewById(R.id.customAttributeLayoutWrapper);

        if (fields.size() == 0) {
            personalInfoMainLayout.setVisibility(View.GONE);
            personalInfoCustomerAttrMainLayout.setVisibility(View.GONE);
        } else {

            personalInfoMainLayout.setVisibility(View.VISIBLE);

            // Each wrapper gets a listener that caps its height on every layout pass. Each call to
            // this method adds another such listener.
            personalInfoWrapperLayout.getViewTreeObserver()
                                        .addOnGlobalLayoutListener(new LayoutSizeListener(personalInfoWrapperLayout));

            customAttributeLayoutWrapper.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutSizeListener(customAttributeLayoutWrapper));

            final ScrollView mainParentScrollView = (ScrollView) findViewById(R.id.customerDetailsHostVScrollView);
            final NestedScrollView pIScrollView = (NestedScrollView) findViewById(R.id.personalInfoTableVScrollView);

            // Touching the outer scroll view lets it intercept again; touching the inner one asks
            // its parent not to intercept, so the inner table scrolls on its own. Both return
            // false so normal touch handling continues.
            mainParentScrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    pIScrollView.getParent().requestDisallowInterceptTouchEvent(false);

                    return false;
                }
            });

            pIScrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    return false;
                }
            });

            final TableLayout pIGenericLayout = (TableLayout) findViewById(R.id.personalInfoTable);
            pIGenericLayout.removeAllViews();

            TableLayout pICustomAttributeLayout = (TableLayout) findViewById(R.id.personalInfoCustomAttributeTable);
            pICustomAttributeLayout.removeAllViews();

            for (int fIterator = 0; fIterator < fields.size(); fIterator++) {

                CustomerFieldStruct customerField = fields.get(fIterator);
                if (customerField.isValidField()) {

                    TableRow tableRow = new TableRow(this);
                    TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    tableRow.setLayoutParams(tableRowParams);
                    // The row is tagged with its field struct; save, clear and the lookup helpers
                    // rely on column 0 being the label and column 1 the input.
                    tableRow.setTag(customerField);

                    TextView customerDetailsLabel = getStandardLabel(R.style.LeftTextBox, true);

                    String fieldName = customerField.getFieldName();
                    // CUSTOMER_NAME is labelled as a first name; the field name sent to the server
                    // is unchanged.
                    if (fieldName.compareTo("CUSTOMER_NAME") == 0)
                        fieldName = "FIRST_NAME";
                    String displayFieldName = Utilities.capitalizeString(fieldName.replace('_', ' '));
                    displayFieldName = displayFieldName + (customerField.isMandatoryField() ? ":*" : ":");
                    customerDetailsLabel.setText(displayFieldName);

                    View customerFieldView = getView(customerField, true);

                    // The promotions-mode list starts disabled. The opt-in checkbox, or an
                    // existing profile that has opted in, enables it.
                    if (customerField.getFieldName().compareTo("OPT_IN_PROMOTIONS_MODE") == 0)
                        customerFieldView.setEnabled(false);

                    if (customerDTO.isExistingCustomer()) {

                        // Custom-attribute text and date fields hold the raw value; selection
                        // fields hold a value id that is parsed here and mapped to a widget index.
                        if (customerField.isCustomAttribute()) {
                            if (customerFieldView instanceof EditText) {

                                String value = customerDTO.getPIFieldValue(customerField).toString();
                                if (customerField.getFieldType().compareTo("DATE") == 0)
                                    setDateToField((EditText) customerFieldView, value);
                                else
                                    ((EditText) customerFieldView).setText(value);
                            } else {

                                int cAttrFieldId = -1;
                                String caValue = customerDTO.getPIFieldValue(customerField).toString();

                                // An empty stored value leaves the id at -1, so no selection is
                                // made.
                                if (caValue != null && caValue.compareTo("") != 0)
                                    cAttrFieldId = Integer.parseInt(caValue);

                                if (cAttrFieldId != -1) {
                                    if (customerFieldView instanceof Spinner) {

                                        int valueIndex = customerField.getCAIndex(cAttrFieldId);
                                        if (valueIndex != -1)
                                            ((Spinner) customerFieldView).setSelection(valueIndex);
                                    } else if (customerFieldView instanceof RadioGroup) {

                                        int valueIndex = customerField.getCAIndex(cAttrFieldId);
                                        if (valueIndex != -1) {

                                            RadioGroup radioGroup = (RadioGroup) customerFieldView;
                                            // The radio button is found by child index, the same
                                            // order in which getSelectionView added the values.
                                            radioGroup.check(((RadioButton) radioGroup.getChildAt(valueIndex)).getId());
                                        }
                                    } else if (customerFieldView instanceof CheckBox) {

                                        CustomAttributeValueListDTO attributeValue = customerField.getCustomAttributeValue(cAttrFieldId);
                                        // A custom-attribute checkbox is checked only when the
                                        // stored id maps to a value whose text is "1".
                                        if (attributeValue != null && attributeValue.getValue().compareTo("1") == 0)
                                            ((CheckBox) customerFieldView).setChecked(true);
                                    }
                                }
                            }
                        } else if (customerField.getFieldType().compareTo("FLAG") == 0) {

                            boolean isChecked = (boolean) customerDTO.getPIFieldValue(customerField);
                            ((CheckBox) customerFieldView).setChecked(isChecked);

                            // Terms already accepted are locked, so an existing customer cannot
                            // withdraw them here.
                            if (customerField.getFieldName().compareTo("TERMS_AND_CONDITIONS") == 0 && isChecked)
                                ((CheckBox) customerFieldView).setEnabled(false);
                        } else if (customerField.getFieldType().compareTo("LIST") == 0) {

                            if (customerField.getFieldName().compareTo("OPT_IN_PROMOTIONS_MODE") == 0)
                                ((Spinner) customerFieldView).setEnabled(customerDTO.getProfileDTO().isOptInPromotions());

                            ArrayList<String> fieldValues = customerField.getFieldValues();
                            if (fieldValues != null) {

                                String fieldValue = customerDTO.getPIFieldValue(customerField).toString();
                                // Gender is stored as a code but shown as text: "M" to "Male", "F"
                                // to "Female", anything else to "Not Set". The save path maps it
                                // back, with anything other than Male or Female saved as "N".
                                if (customerField.getFieldName().compareTo("GENDER") == 0) {
                                    if (fieldValue.compareTo("M") == 0)
                                        fieldValue = "Male";
                                    else if (fieldValue.compareTo("F") == 0)
                                        fieldValue = "Female";
                                    else
                                        fieldValue = "Not Set";
                                }

                                int index = -1;
                                // Linear search for the first entry equal to the stored text. With
                                // no match the spinner keeps its default selection.
                                for (int fVIterator = 0; index == -1 && fVIterator < fieldValues.size(); fVIterator++) {
                                    if (fieldValues.get(fVIterator).compareTo(fieldValue) == 0)
                                        index = fVIterator;
                                }

                                if (index != -1)
                                    ((Spinner) customerFieldView).setSelection(index);
                            }
                        } else if (customerField.getFieldType().compareTo("DATE") == 0) {

                            String dateString = customerDTO.getPIFieldValue(customerField).toString();
                            setDateToField((EditText) customerFieldView, dateString);
                        } else
                            ((EditText) customerFieldView).setText(customerDTO.getPIFieldValue(customerField).toString());
                    }

                    // The terms listener is attached after the stored state is set, so filling in
                    // an existing customer does not open the terms dialog.
                    if (customerField.getFieldName().compareTo("TERMS_AND_CONDITIONS") == 0) {
                        final CheckBox termsNConditionsBox = (CheckBox) customerFieldView;
                        termsNConditionsBox.setOnCheckedChangeListener(getTermsNConditionsListener(termsNConditionsBox));
                    }

                    if (customerField.getFieldName().compareTo("OPT_IN_PROMOTIONS") == 0) {
                        final CheckBox optInPromotionBox = (CheckBox)customerFieldView;
                        optInPromotionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                try {
                                    //enable or disable opt promotions mode
                                    View uiView = getViewInParent(pIGenericLayout, "OPT_IN_PROMOTIONS_MODE");
                                    if(uiView == null)
                                        throw new Exception(getResources().getString(R.string.cannotOptPromotionMessage) + Utilities.capitalizeString(("OPT_IN_PROMOTIONS_MODE").replace('_',' ')));
                                    Spinner promotionModeListSpinner = (Spinner)uiView;
                                    promotionModeListSpinner.setEnabled(isChecked);
                                    // Opting out also resets the mode to the blank entry, so no
                                    // stale mode stays selected.
                                    if(!isChecked)
                                        promotionModeListSpinner.setSelection(0);
                                } catch (Exception ex) {
                                    unCheckWithoutEvent(optInPromotionBox,this);
                                    TalreroAlertDialog optInPromotionAlert = new TalreroAlertDialog(CustomerActivity.this,
                                            getResources().getString(R.string.optPromotion), "" + ex.getMessage());
                                    optInPromotionAlert.show();
                                }
                            }
                        });
                    }

                    // Disabled fields are shown read-only, and the save path skips them so their
                    // DTO values are not overwritten.
                    if (customerFields.isDisabledField(customerField.getFieldName()))
                        customerFieldView.setEnabled(false);

                    tableRow.addView(customerDetailsLabel);
                    tableRow.addView(customerFieldView);

                    // Custom attributes go into their own table, which the save path validates
                    // separately through setCustomData.
                    if (customerField.isCustomAttribute())
                        pICustomAttributeLayout.addView(tableRow);
                    else
                        pIGenericLayout.addView(tableRow);
                }
            }

            Button personalInfoButton = (Button) findViewById(R.id.personalInfoTabButton);
            personalInfoButton.setVisibility(View.VISIBLE);
            // The click toggles the hidden wrapper open; resetScreen must have hidden it first.
            personalInfoButton.performClick();

            if (pICustomAttributeLayout.getChildCount() > 0) {
                personalInfoCustomerAttrMainLayout.setVisibility(View.VISIBLE);

                Button caButtton = (Button) findViewById(R.id.customAttrTabButton);
                caButtton.setVisibility(View.VISIBLE);

                caButtton = (Button) findViewById(R.id.customAttrTabButton);
                // The tag stops the automatic click from scrolling to the bottom; see
                // handleLayoutHeaderClick.
                caButtton.setTag(1);
                caButtton.performClick();

                final NestedScrollView caScrollView = (NestedScrollView) findViewById(R.id.customAttributeTableVScrolView);
                // A view holds only one touch listener, so this replaces the outer listener set
                // above; from now on an outer touch releases the custom-attribute scroll view's
                // parent instead.
                mainParentScrollView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        caScrollView.getParent().requestDisallowInterceptTouchEvent(false);

                        return false;
                    }
                });

                caScrollView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        view.getParent().requestDisallowInterceptTouchEvent(true);

                        return false;
                    }
                });
            } else
                personalInfoCustomerAttrMainLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Detaching the listener around setChecked stops a programmatic uncheck from running the
     * listener's logic again.
     */
    private void unCheckWithoutEvent( CheckBox checkBox, CompoundButton.OnCheckedChangeListener listener) {

        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked( false );
        checkBox.setOnCheckedChangeListener(listener);

    }/* unCheckWithoutEvent() */

    /**
     * Same search as getPersonalInfoUIView but over any table, and it skips rows whose field name
     * is empty. Every row must carry a field-struct tag, because the tag is cast without a null
     * check.
     */
    private View getViewInParent(TableLayout parentLayout, String fieldName) {

        View matchingView = null;

        int viewCount = parentLayout.getChildCount();
        for( int cVIterator = 0 ; matchingView == null && cVIterator < viewCount ; cVIterator++ ) {

            TableRow parentRow = (TableRow) parentLayout.getChildAt(cVIterator);

            CustomerFieldStruct rowField = (CustomerFieldStruct) parentRow.getTag();
            if (!Utilities.isNullOrEmpty(rowField.getFieldName()) &&
                    rowField.getFieldName().compareTo(fieldName) == 0) {
                matchingView = parentRow.getChildAt(1);
            }
        }

        return( matchingView );

    }/* getViewInParent() */

    /**
     * Turns a server-format date string into the screen pattern. An empty string gives an empty
     * field; an unparsable one throws ParseException to the caller.
     */
    private void setDateToField( EditText customerDetailsField, String dateString ) throws ParseException {

        String formattedDate = "";

        if (dateString.compareTo("") != 0) {

            Date dateValue;
            dateValue = Utilities.convertFromDBDateFormat(dateString);
            formattedDate = new SimpleDateFormat(uiDateFormat).format(dateValue);
        }
        customerDetailsField.setText(formattedDate);

    }/* setDateToField() */

    /**
     * Picks the widget by field type: NUMBER gives a numeric text cell, DATE a picker cell, FLAG a
     * checkbox, LIST a spinner or a selection widget for custom attributes, and any other type a
     * plain text cell.
     */
    private View getView(CustomerFieldStruct customerField, boolean useStyleMargins) {

        View    customerDetailsField;

        if(customerField.getFieldType().compareTo("NUMBER") == 0) {

            customerDetailsField = getEditTextView(true, useStyleMargins);

        } else if(customerField.getFieldType().compareTo("DATE") == 0) {

            customerDetailsField = getDatePickersView(useStyleMargins);

        } else if(customerField.getFieldType().compareTo("FLAG") == 0) {

            customerDetailsField = getCheckboxView(useStyleMargins);

        } else if(customerField.getFieldType().compareTo("LIST") == 0) {

            if( customerField.isCustomAttribute() ) {

                customerDetailsField = getSelectionView(customerField, useStyleMargins);

            } else {

                customerDetailsField = getListSpinnerView(customerField, useStyleMargins);
            }
        } else {

            customerDetailsField = getEditTextView(false, useStyleMargins);
        }

        return( customerDetailsField );

    }/* getView() */

    /**
     * Three outcomes. On "DUPLICATE", OK keeps the number and resumes a pending save, while Clear
     * empties the field. Any other non-"OK" text is shown as an error and the pending flag stays
     * raised. "OK" resumes a pending save.
     */
    public void handlePhoneNumberValidationCall( final EditText phoneNumberView, String resultOfWSCall ) {

        if( resultOfWSCall.compareTo("DUPLICATE") == 0 ) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(getResources().getString(R.string.phoneValidationTitle));
            alert.setMessage(getResources().getString(R.string.phoneNumberExists));
            alert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    playButtonSound();
                    // The flag is lowered before calling save again, so the resumed save runs once
                    // and does not loop back into deferral.
                    if( callSaveCustomer ) {

                        callSaveCustomer = false;
                        handleSaveCustomerDetails(null);
                    }
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.clear), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    playButtonSound();
                    phoneNumberView.setText("");
                }
            });
            alert.show();

        } else if (resultOfWSCall.compareTo("OK") != 0) {

            TalreroAlertDialog phoneValidationDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.phoneValidationCaption), resultOfWSCall);
            phoneValidationDBox.show();

        } else if( callSaveCustomer ) {

            callSaveCustomer = false;
            handleSaveCustomerDetails(null);
        }

    }/* handlePhoneNumberValidationCall() */

    /**
     * Builds the search dialog in code: name, phone and e-mail inputs above a results table that
     * scrolls both ways.
     */
    public void handleSearchCustomers(View view) {

        try {

            TalreroAlertDialog searchCustomerAlert = new TalreroAlertDialog(this, getString(R.string.searchCustomerCaption), "");

            LinearLayout searchCustomerMainLayout = new LinearLayout(this);
            searchCustomerMainLayout.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout row;
            row = new RelativeLayout(this);
            row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            Button nameLabel = new Button(this);
            nameLabel.setGravity(Gravity.LEFT);
            nameLabel.setClickable(false);
            nameLabel.setText(getResources().getString(R.string.name));
            nameLabel.setId(R.id.nameLabel);
            nameLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_name_label_width));
            row.addView(nameLabel);

            final EditText nameEntryField = new EditText(this);
            nameEntryField.setId(R.id.nameEntryField);
            nameEntryField.setSingleLine();
            nameEntryField.setInputType(InputType.TYPE_CLASS_TEXT);
            nameEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams.addRule(RelativeLayout.RIGHT_OF, nameLabel.getId());
            nameEntryField.setLayoutParams(entryFieldParams);

            row.addView(nameEntryField);

            searchCustomerMainLayout.addView(row);


            row = new RelativeLayout(this);
            row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            Button phoneNumberLabel = new Button(this);
            phoneNumberLabel.setGravity(Gravity.LEFT);
            phoneNumberLabel.setClickable(false);
            phoneNumberLabel.setText(getResources().getString(R.string.phoneNumber));
            phoneNumberLabel.setId(R.id.phoneNoLabel);
            phoneNumberLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_phoneNumber_label_width));
            row.addView(phoneNumberLabel);

            final EditText phoneNumberEntryField = new EditText(this);
            phoneNumberEntryField.setId(R.id.phoneNoEntryField);
            phoneNumberEntryField.setSingleLine();
            phoneNumberEntryField.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneNumberEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams1.addRule(RelativeLayout.RIGHT_OF, phoneNumberLabel.getId());
            phoneNumberEntryField.setLayoutParams(entryFieldParams1);

            row.addView(phoneNumberEntryField);

            searchCustomerMainLayout.addView(row);


            row = new RelativeLayout(this);
            row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            Button emailIdLabel = new Button(this);
            emailIdLabel.setGravity(Gravity.LEFT);
            emailIdLabel.setClickable(false);
            emailIdLabel.setText(getResources().getString(R.string.emailIdText));
            emailIdLabel.setId(R.id.emailIdLabel);
            emailIdLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.CustomerActivity_searchCustomerPopUp_emailId_label_width));
            row.addView(emailIdLabel);

            final EditText emailIdEntryField = new EditText(this);
            emailIdEntryField.setId(R.id.emailIdEntryField);
            emailIdEntryField.setSingleLine();
            emailIdEntryField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailIdEntryField.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams entryFieldParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            entryFieldParams2.addRule(RelativeLayout.RIGHT_OF, emailIdLabel.getId());
            emailIdEntryField.setLayoutParams(entryFieldParams2);

            row.addView(emailIdEntryField);

            searchCustomerMainLayout.addView(row);


            ScrollView customersLayoutVScrollView = new ScrollView(this);
            customersLayoutVScrollView.setVerticalScrollBarEnabled(true);
            customersLayoutVScrollView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            HorizontalScrollView customersLayoutHScrollView = new HorizontalScrollView(this);
            customersLayoutHScrollView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            TableLayout customersLayout = new TableLayout(this);
            customersLayout.setId( R.id.customersTableLayout );
            customersLayout.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            customersLayoutHScrollView.addView(customersLayout);
            customersLayoutVScrollView.addView(customersLayoutHScrollView);

            searchCustomerMainLayout.addView(customersLayoutVScrollView);

            // Search gets a null listener here and its real one in onShow, because a listener set
            // through the builder would close the dialog on every click.
            searchCustomerAlert.setPositiveButton(getResources().getString(R.string.search), null);
            searchCustomerAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.cancel();
                }
            });

            searchCustomerAlert.setView(searchCustomerMainLayout);
            searchCustomerAlert.setCancelable(false);

            searchCustomerDialog = searchCustomerAlert.create();
            searchCustomerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    Button searchButton = searchCustomerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    searchButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            try {

                                // At least one of the three criteria must be filled in; otherwise
                                // the search is refused with a message.
                                if (nameEntryField.getText().toString().compareTo("") == 0 &&
                                        phoneNumberEntryField.getText().toString().compareTo("") == 0 &&
                                        emailIdEntryField.getText().toString().compareTo("") == 0) {

                                    throw new Exception(getString(R.string.enterSearchCriteria));
                                }

                                // preference slot 0 holds the login id
                                String loginId = prefHandler.getSharedPreferenceValue(0);
                                String macAddress = deviceEnvironment.getMacId();
                                String customerName = nameEntryField.getText().toString();
                                String phoneNumber = phoneNumberEntryField.getText().toString();
                                String emailId = emailIdEntryField.getText().toString();

                                // Old results are removed before the new search starts.
                                // createTableLayout clears the table again when the results
                                // arrive.
                                TableLayout customersTableLayout = (TableLayout) searchCustomerDialog.findViewById(R.id.customersTableLayout);
                                customersTableLayout.removeAllViews();

                                FetchCustomersTask fetchCustomersTask = new FetchCustomersTask();
                                fetchCustomersTask.execute(new String[]{loginId, macAddress, customerName, phoneNumber, emailId});
                            } catch (Exception e) {

                                TalreroAlertDialog searchCustomerValidationFailedAlert = new TalreroAlertDialog(CustomerActivity.this, getResources().getString(R.string.searchCustomersFailedCaption), "" + e.getMessage());
                                searchCustomerValidationFailedAlert.show();
                            }
                        }
                    });
                }
            });

            searchCustomerDialog.show();
        } catch (Exception e) {

            new TalreroAlertDialog(this, getResources().getString(R.string.searchCustomerFieldsFailed), "Exception : " + e.getMessage()).show();
        }

    }/* handleSearchCustomers() */

    /**
     * On "OK" the results table is built; any other status is shown as the error, and the search
     * dialog stays open.
     */
    private void handleCustomersListFetch( String responseStatus, final CustomersList customers ) {

        try {

            if( responseStatus.compareTo("OK") != 0 ) {

                throw new Exception(responseStatus);

            } else {

                createTableLayout(customers);
            }
        } catch(Exception e) {

            TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(this, getResources().getString(R.string.fetchCustomersFailedCaption), "" + e.getMessage());
            customersListFetchFailed.show();
        }

    }/* handleCustomersListFetch() */

    /**
     * Header cell styling. A width of -1 keeps the text's natural width; callers here always pass
     * 300.
     */
    private TextView createHeaderTextViewObject(TextView textViewField, String textToDisplay, int width) {

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins(2, 2, 2, 2);
        textViewField.setLayoutParams(params);
        textViewField.setText(textToDisplay);
        textViewField.setBackgroundColor(Color.WHITE);
        textViewField.setTextColor(Color.BLACK);
        textViewField.setGravity(Gravity.CENTER);
        textViewField.setTypeface(null, Typeface.BOLD);
        textViewField.setPadding(5, 5, 5, 5);
        textViewField.setTextSize(17);

        if (width != -1) {

            textViewField.setWidth(width);
        }

        return(textViewField);

    }/* createHeaderTextViewObject() */

    /**
     * Body cell styling matching the header cells, so each column lines up at the same fixed
     * width.
     */
    private TextView applyEffectsToView(TextView viewField, String textToDisplay, int width ) {

        TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        rowElementsLytParam.setMargins(2, 2, 2, 2);

        viewField.setGravity(Gravity.CENTER);
        viewField.setLayoutParams(rowElementsLytParam);
        viewField.setText(textToDisplay);
        viewField.setGravity(Gravity.CENTER);
        viewField.setTextSize(17);
        viewField.setPadding(5,5,5,5);

        viewField.setBackgroundColor(Color.WHITE);
        viewField.setTextColor(Color.BLACK);

        if( width != -1 ) {

            viewField.setWidth(width);
        }

        return( viewField );

    }/* applyEffectsToView() */

    //method to create table for customersList
    private void createTableLayout(CustomersList customers) throws ParseException
    {
        TableLayout customersTableLayout = searchCustomerDialog.findViewById(R.id.customersTableLayout);
        customersTableLayout.removeAllViews();

        ArrayList<String> lookupColumns = new ArrayList<>();
        lookupColumns.add("CUSTOMER_NAME");
        lookupColumns.add("LAST_NAME");
        lookupColumns.add("CARD_NUMBER");
        lookupColumns.add("CONTACT_PHONE");
        lookupColumns.add("EMAIL");
        lookupColumns.add("USERNAME");
        lookupColumns.add("BIRTH_DATE");
        lookupColumns.add("CUSTOMER_ID");
        lookupColumns.add("TITLE");
        lookupColumns.add("MIDDLE_NAME");
        lookupColumns.add("UNIQUE_ID");
        lookupColumns.add("ANNIVERSARY");
        lookupColumns.add("VERIFIED");
        lookupColumns.add("EXTERNALSYSTEMREF");
        lookupColumns.add("CHANNEL");
        lookupColumns.add("CUSTOMER_LAST_UPDATED_BY");
        lookupColumns.add("CUSTOMER_LAST_UPDATED_DATE");

        // An empty result shows a message and leaves the table empty; the dialog stays open for
        // another search.
        if(customers.size()==0){
            TalreroAlertDialog errorDialog = new TalreroAlertDialog(this,
                    getResources().getString(R.string.searchCustomerStatusCaption),
                    getResources().getString(R.string.noCustomersFoundMessage));
            errorDialog.show();
        }else{
            // creating layout parameters for the table
            TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

            //Creation of table header
            TableRow headerRow = new TableRow(this);
            headerRow.setLayoutParams(tableRowLayoutParams);
            headerRow.setBackgroundColor(Color.GRAY);
            for (int hCIterator = 0; hCIterator < lookupColumns.size(); hCIterator++)
            {
                TextView headerColumn = new TextView(this);
                // CUSTOMER_NAME is labelled as a first name, and the other names get underscores
                // turned into spaces.
                String headerName = Utilities.capitalizeString((lookupColumns.get(hCIterator).compareTo("CUSTOMER_NAME") == 0 ? "FIRST_NAME" :
                        lookupColumns.get(hCIterator)).replace('_',
                        ' '));
                headerColumn = createHeaderTextViewObject(headerColumn,
                        headerName,
                        300);
                headerRow.addView(headerColumn);
            }
            customersTableLayout.addView(headerRow);

            for (int rIterator = 0; rIterator < customers.size(); rIterator++)
            {
                CustomerDTO customerDTO = customers.get(rIterator);

                //Creation of table body
                TableRow row = new TableRow(this);
                row.setLayoutParams(tableRowLayoutParams);
                row.setBackgroundColor(Color.GRAY);
                row.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_LookUpTable_Row_MinHeight));
                row.setTag(customerDTO);

                for (int cIterator = 0; cIterator < lookupColumns.size(); cIterator++)
                {
                    String fieldName = lookupColumns.get(cIterator);
                    TextView column = new TextView(this);
                    // A throwaway field struct carrying only the field name acts as the key for
                    // reading the value; the other arguments do not affect the lookup.
                    String value = customerDTO.getPIFieldValue(new CustomerFieldStruct(fieldName,
                            new ArrayList<String>(),
                            "TEXT",
                            null,
                            "N",
                            999)).toString();
                    // Birth and anniversary dates use the screen pattern and stay empty when
                    // blank; the last-updated date uses the formatter's own default pattern.
                    if (Arrays.asList(new String[]{"BIRTH_DATE",
                            "ANNIVERSARY"}).contains(fieldName) &&
                            value != null && value.compareTo("") != 0)
                    {
                        value = talreroFormatter.formatDateTime(uiDateFormat,talreroFormatter.convertFromDBDateFormat(value));
                    }else if (fieldName.compareTo("CUSTOMER_LAST_UPDATED_DATE") == 0)
                    {
                        value = talreroFormatter.formatDateTime(talreroFormatter.convertFromDBDateFormat(value));
                    }

                    column = applyEffectsToView(column, value, 300);
                    row.addView(column);
                }

                row.setClickable(true);
                row.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A row click adopts that customer. A card number already on screen is
                        // kept and copied onto the customer; otherwise the customer's own card, if
                        // any, is shown. The screen is then reset and rebuilt without a server
                        // call.
                        searchCustomerDialog.dismiss();
                        TableRow selectedRow = (TableRow) view;
                        CustomerActivity.this.customerDTO = (CustomerDTO) selectedRow.getTag();
                        if(cardNumber != null && cardNumber.compareTo("") != 0){
                            CustomerActivity.this.customerDTO.setCardNumber(cardNumber);
                            setCardNumber(cardNumber);
                        }else if(CustomerActivity.this.customerDTO.getCardNumber() != null && CustomerActivity.this.customerDTO.getCardNumber().compareTo("") != 0){
                            setCardNumber(CustomerActivity.this.customerDTO.getCardNumber());
                        }
                        resetScreen();
                        handleCustomerDetailsServerCall("OK");
                    }
                });
                customersTableLayout.addView(row);
            }
        }
    }

    /**
     * Hides every section's main layout and wrapper. The populate methods depend on the wrappers
     * starting hidden, because their header clicks toggle.
     */
    private void resetScreen()
    {
        LinearLayout personalInfoMainLayout = findViewById(R.id.personalInfoMainLayout);
        personalInfoMainLayout.setVisibility(View.GONE);
        LinearLayout personalInfoWrapperLayout = findViewById(R.id.personalInfoWrapperLayout);
        personalInfoWrapperLayout.setVisibility(View.GONE);
        RelativeLayout contactTabMainLayout = findViewById(R.id.contactTabMainLayout);
        contactTabMainLayout.setVisibility(View.GONE);
        LinearLayout contactLayoutWrapper = findViewById(R.id.contactLayoutWrapper);
        contactLayoutWrapper.setVisibility(View.GONE);
        RelativeLayout addressTabMainLayout = findViewById(R.id.addressTabMainLayout);
        addressTabMainLayout.setVisibility(View.GONE);
        LinearLayout addressLayoutWrapper = findViewById(R.id.addressLayoutWrapper);
        addressLayoutWrapper.setVisibility(View.GONE);
        LinearLayout cAMainLayout = findViewById(R.id.personalInfoCustomerAttrMainLayout);
        cAMainLayout.setVisibility(View.GONE);
        LinearLayout cAWrapperLayout = findViewById(R.id.customAttributeLayoutWrapper);
        cAWrapperLayout.setVisibility(View.GONE);
    }

    private void fetchCustomerCardDetails(CustomerDTO customer)
    {
        FetchCustomerCardsTask fetchCustomerCardsTask = new FetchCustomerCardsTask();
        fetchCustomerCardsTask.execute(customer);
    }

    /**
     * With several cards, a list is shown with the first card pre-checked, and Submit uses the
     * checked one. With one card it is used directly; with none the current card stays. Each path
     * then adopts the customer and rebuilds the screen.
     */
    private void handleCustomerCards(String status, final CustomerDTO selectedCustomer,final CardCoreList cardCoreList)
    {
        try
        {
            if(status.compareTo("OK")!= 0){
                throw new Exception(status);
            }

            if(cardCoreList.size() > 1){
                TalreroAlertDialog customerCardsAlert = new TalreroAlertDialog(this,
                        getResources().getString(R.string.customerCards),
                        "");
                customerCardsAlert.setCancelable(false);
                customerCardsAlert.setSingleChoiceItems(cardCoreList.getArray(), 0, null);
                customerCardsAlert.setPositiveButton(getResources().getString(R.string.submit),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                ListView cardsListView = ((AlertDialog) dialogInterface).getListView();
                                int selectedItemPosition = cardsListView.getCheckedItemPosition();
                                CardCoreDTO selectedCard = cardCoreList.get(selectedItemPosition);
                                setCardNumber(selectedCard.getCard_number());
                                CustomerActivity.this.customerDTO = selectedCustomer;
                                handleCustomerDetailsServerCall("OK");

                            }
                        });
                AlertDialog customerCardsAlertObject = customerCardsAlert.create();
                customerCardsAlertObject.show();
            }else{
                if(cardCoreList.size() == 1){
                    CardCoreDTO selectedCard = cardCoreList.get(0);
                    setCardNumber(selectedCard.getCard_number());

                }
                customerDTO = selectedCustomer;
                handleCustomerDetailsServerCall("OK");
            }
        }catch (Exception e){
            TalreroAlertDialog fetchCardsFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.fetchCustomerCardsFailedCaption),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchCardsFailed.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 2 && resultCode == 3000){
            try{
                if(caller.compareTo("ProductActivity") == 0){
                    callProductActivity();
                }else {
                    isSurveyPresented = true;
                }
            }catch (Exception e){
                TalreroAlertDialog unknownResultAlert = new TalreroAlertDialog(this,
                        getResources().getString(R.string.responseHandlerFailedCaption),
                        "RequestCode: " + requestCode + "\n" + "ResponseCode: " + resultCode + "\nException: " + e .getMessage());
                unknownResultAlert.show();
            }
        }
    }

    /**
     * Returns result 2000 carrying the customer id, or -1 when there is no customer, plus the name
     * when the id is not negative, then closes the screen.
     */
    private void callProductActivity()
    {
        Intent intent = new Intent(this, ProductsActivity.class);
        intent.putExtra("customerId", customerDTO == null ? -1 : customerDTO.getId());
        if(customerDTO != null && customerDTO.getId() > -1){
            intent.putExtra("customerName",customerDTO.getCustomerName());
        }
        setResult(2000, intent);
        finish();
    }

    /**
     * Same three outcomes as the phone handler: duplicate with keep or clear, an error text, or
     * "OK", which resumes a pending save once.
     */
    public void handleEmailValidationCall(final EditText emailIdView, String resultOfWSCall)
    {
        if (resultOfWSCall.compareTo("DUPLICATE") == 0)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.emailValidationCaption);
            alert.setMessage(R.string.emailExistsMesssage);
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    playButtonSound();
                    if (callSaveCustomer)
                    {
                        callSaveCustomer = false;
                        handleSaveCustomerDetails(null);
                    }
                }
            });
            alert.setNegativeButton(R.string.clear, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    playButtonSound();
                    emailIdView.setText("");
                }
            });
            alert.show();
        } else if(resultOfWSCall.compareTo("OK") != 0){
            TalreroAlertDialog phoneValidationDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.emailValidationCaption),
                    resultOfWSCall);
            phoneValidationDBox.show();
        }else if(callSaveCustomer){
            callSaveCustomer = false;
            handleSaveCustomerDetails(null);
        }
    }

    /**
     * Only failures are reported; "OK" needs no action because the spinner was already filled.
     */
    public void handleListGenServerCall(String resultOfWSCall)
    {
        if(resultOfWSCall.compareTo("OK") != 0){
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.listFetch),
                    resultOfWSCall);
            cardReaderValidationDBox.show();
        }
    }

    /**
     * Returns true only when the focused EditText is not empty and sits in a TableRow whose first child is a
     * Spinner set to PHONE or EMAIL. In that case callSaveCustomer is raised so the email
     * validation handler can resume the save, and focus is moved off the field.
     */
    private boolean validateFocusedContactType()
    {
        View viewWithFocus = getWindow().getCurrentFocus();
        boolean isContactField = false;
        if(viewWithFocus != null && viewWithFocus instanceof EditText && ((EditText) viewWithFocus).getText().length() > 0){
            ViewParent parentView = viewWithFocus.getParent();
            if(parentView != null && parentView instanceof TableRow){
                View firstChildView = ((TableRow) parentView).getChildAt(0);
                if(firstChildView instanceof  Spinner){
                    Spinner spinnerView = (Spinner) firstChildView;
                    Object selectedItem = spinnerView.getSelectedItem();
                    if(selectedItem != null && selectedItem instanceof ContactTypeDTO){
                        ContactTypeDTO selectedContactType = (ContactTypeDTO) selectedItem;
                        if(selectedContactType.getName().compareTo("PHONE") == 0){
                            // Clearing focus fires contactAttr1FocusChangeListener on the field,
                            // which starts the server check; the save resumes from that check's
                            // handler.
                            callSaveCustomer = true;
                            clearFocus((EditText) viewWithFocus);
                            isContactField = true;
                        } else if(selectedContactType.getName().compareTo("EMAIL") == 0){
                            callSaveCustomer = true;
                            clearFocus((EditText) viewWithFocus);
                            isContactField = true;
                        }
                    }
                }
            }
        }
        return isContactField;
    }

    /**
     * Converts the on-screen date to server format. In no-year mode the parsed date has
     * SimpleDateFormat's default year 1970, which is replaced by 1900: "05-03" becomes 5 March
     * 1900, while "05-03-1990" keeps 1990.
     */
    private String getEnteredDate(String selectedValue) throws ParseException
    {
        Calendar enteredDate = Calendar.getInstance();
        enteredDate.setTime(new SimpleDateFormat(uiDateFormat).parse(selectedValue));
        if (this.uiDateFormat.compareTo("dd-MM") == 0){
            enteredDate.set(Calendar.YEAR, 1900);
        }
        return Utilities.convertToDBDateFormat(enteredDate.getTime());
    }

    private void clearFocus(View viewWithFocus)
    {
        ((EditText) viewWithFocus).clearFocus();
        ((EditText) findViewById(R.id.dummyFocusableFieldInCustomerDetails)).requestFocus();
    }

	@SuppressLint("InlinedApi")
	public void handleSaveCustomerDetails(View currentView) {		
		try {
			// A focused phone or e-mail cell with text defers the whole save until the server
			// check answers.
			if (validateFocusedContactType())
				return;

			String validationMessage = "";
			String lastUpdatedBy = prefHandler.getSharedPreferenceValue(0);
			String lastUpdatedDate = Utilities.convertToDBDateFormat(new Date());

			Button personalInfoButton = (Button)findViewById(R.id.personalInfoTabButton);
			Button contactButton = (Button)findViewById(R.id.contactTabButton);
			Button addressButton = (Button)findViewById(R.id.addressTabButton);
			TableLayout personalInfoTable;

			// Validate the fields in Personal Info
			try {
				personalInfoTable = (TableLayout)findViewById(R.id.personalInfoTable);
				// Personal info is checked only when its header is visible and the table has rows.
				if (personalInfoButton.getVisibility() == View.VISIBLE &&
						personalInfoTable.getChildCount() > 0) {
					for (int gTIterator=0; gTIterator<personalInfoTable.getChildCount(); gTIterator++) {
						CustomerFieldStruct fieldStruct;					
						View view;
						TableRow tableRow = (TableRow)personalInfoTable.getChildAt(gTIterator);
						fieldStruct = (CustomerFieldStruct)tableRow.getTag();
						// Invalid and disabled fields are skipped, so their DTO values stay as
						// fetched.
						if (fieldStruct.isValidField() && !customerFields.isDisabledField(fieldStruct.getFieldName())) {
							view = tableRow.getChildAt(1);							
							if (view instanceof CheckBox) {
								if (fieldStruct.getFieldName().compareTo("TERMS_AND_CONDITIONS") == 0 && fieldStruct.isMandatoryField() && !((CheckBox)view).isChecked())
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
								else {
									// Accepted terms also record a profile content history entry,
									// whose id is parsed from preference slot 170, stamped with
									// this save's time.
									if (fieldStruct.getFieldName().compareTo("TERMS_AND_CONDITIONS") == 0 && ((CheckBox)view).isChecked()) 
										customerDTO.setProfileContentHistory(Integer.parseInt(prefHandler.getSharedPreferenceValue(170)), lastUpdatedDate);
									customerDTO.setPIFieldValue(fieldStruct, ((CheckBox)view).isChecked() ? "true" : "false", lastUpdatedBy, lastUpdatedDate);
								}
							}
							else if (view instanceof EditText) {
								if (fieldStruct.isMandatoryField() && ((EditText)view).getText().toString().compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseFill), -1);
								else {																	  								
									String selectedValue = ((EditText)view).getText().toString();
									// Date text is converted to server format before checks and
									// storage; empty dates pass through as "".
									if (fieldStruct.getFieldType().compareTo("DATE") == 0 && selectedValue.compareTo("") != 0)
										selectedValue = getEnteredDate(selectedValue);
									
									if (selectedValue.length() > 0) {
										if (fieldStruct.getFieldName().compareTo("CUSTOMER_NAME") == 0 ||
											fieldStruct.getFieldName().compareTo("MIDDLE_NAME") == 0 ||
											fieldStruct.getFieldName().compareTo("LAST_NAME") == 0) {
											// A CUSTOMER_NAME of two characters or fewer is
											// rejected, so "Al" fails and "Ali" passes. When
											// preference slot 161 is "Y", first, middle and last
											// names must also pass the alphabet check.
											if (fieldStruct.getFieldName().compareTo("CUSTOMER_NAME") == 0 &&
												selectedValue.length() <= 2)
												validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.lengthShouldBeMoreThan3), -1);
											String customerNameVerificationRequired = prefHandler.getSharedPreferenceValue(161);
											if (customerNameVerificationRequired.compareTo("Y") == 0 && !Utilities.checkAlphabets(selectedValue)) 
												validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.shouldContainAlphabets), -1);
										}
										if (selectedValue.length() > fieldStruct.getFieldLength()) 
											validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.lengthShouldBe) + fieldStruct.getFieldLength() + getResources().getString(R.string.pleaseCheckAndCorrect), -1);
									}
									// An empty, non-mandatory CUSTOMER_NAME is saved as "Default",
									// and the same text is written back into the field.
									if (fieldStruct.getFieldName().compareTo("CUSTOMER_NAME") == 0 && !fieldStruct.isMandatoryField() && selectedValue.compareTo("") == 0) {
										selectedValue = "Default";
										((EditText)view).setText(selectedValue);
									}
									// Values are copied into the DTO even when earlier rows
									// already added a message; the exception is thrown only after
									// the loop.
									customerDTO.setPIFieldValue(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
								}			
							}
							else if (view instanceof Spinner) {
								Spinner spinnerView = (Spinner)view;
								int selectedItemIndex = spinnerView.getSelectedItemPosition();
								// Position 0 is the blank entry, so a mandatory list left on it is
								// reported.
								if (fieldStruct.isMandatoryField() && selectedItemIndex == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
								else {
									// The promotions mode is stored only while opt-in is checked,
									// and a blank mode is then an error. Opting out stores "". If
									// the opt-in box is absent, the mode is not stored at all.
									if (fieldStruct.getFieldName().compareTo("OPT_IN_PROMOTIONS_MODE") == 0) {
										View foundView = getViewInParent(personalInfoTable, "OPT_IN_PROMOTIONS");
										if (foundView != null) {
											CheckBox optInPromotionView = (CheckBox)foundView;
											if (optInPromotionView.isChecked()) {
												if (selectedItemIndex == 0) 
													validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
												else
													customerDTO.setPIFieldValue(fieldStruct, spinnerView.getSelectedItem().toString(), lastUpdatedBy, lastUpdatedDate);
											}
											else
												customerDTO.setPIFieldValue(fieldStruct, "", lastUpdatedBy, lastUpdatedDate);
										}
									}
									else {
										String selectedValue;
										if (fieldStruct.getFieldName().compareTo("GENDER") == 0) {
											selectedValue = spinnerView.getSelectedItem().toString();
											if (selectedValue.compareTo("Male") == 0)
												selectedValue = "M";
											else if (selectedValue.compareTo("Female") == 0)
												selectedValue = "F";
											else
												selectedValue = "N";
										}
										else
											selectedValue = spinnerView.getSelectedItem().toString();
										customerDTO.setPIFieldValue(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
									}
								}
							}
						}
					}
					if (validationMessage.compareTo("") != 0) 
						throw new Exception(validationMessage);
				}
			} 
			catch (Exception e) {
				// Rethrown unchanged, so the outer catch shows the message under the validation
				// caption.
				throw e;
			}

			// Validate the fields in Contact
			try {
				TableLayout contactTable = (TableLayout)findViewById(R.id.contactTable);
				// Contacts are processed only when the contact header is visible, meaning the
				// metadata has contact fields.
				if (contactButton.getVisibility() == View.VISIBLE) {
					ArrayList<CustomerFieldStruct> actualContactFields = customerFields.getFields("Contact");
					ArrayList<String> updatedContactSubFields = new ArrayList<String>();
					ArrayList<String> updatedContactFields = new ArrayList<String>();
					ArrayList<ContactDTO> updatedContacts = new ArrayList<ContactDTO>();
					ContactDTO contactDTO;
					for (int cRowIterator = 0; validationMessage.compareTo("") == 0 && cRowIterator < contactTable.getChildCount(); cRowIterator++) {
						TableRow tableRow = (TableRow)contactTable.getChildAt(cRowIterator);											
						contactDTO = (ContactDTO)tableRow.getTag();

						// A new row gets a ContactDTO bound to the profile id, and the DTO is
						// tagged on the row so a later save attempt reuses it.
						if (contactDTO == null) {
							contactDTO = new ContactDTO(customerDTO.getProfileDTO().getId(), lastUpdatedBy, lastUpdatedDate);
							tableRow.setTag(contactDTO);
						}
						Spinner contactTypeSpinner = (Spinner)tableRow.getChildAt(0);
						EditText attribute1Field = (EditText)tableRow.getChildAt(1);
						EditText attribute2Field = (EditText)tableRow.getChildAt(2);
						CheckBox isActiveField = (CheckBox)tableRow.getChildAt(3);
						String contactType = contactTypeSpinner.getSelectedItem().toString(); 
						String attribute1 = attribute1Field.getText().toString();
						String attribute2 = attribute2Field.getText().toString();
						boolean isActive = isActiveField.isChecked();
						ContactTypeDTO contactTypeDTO = (ContactTypeDTO)contactTypeSpinner.getSelectedItem();

						// Both lists grow one entry per row, so list index i matches table row i,
						// and removeItems can drop the same index from the lists and the table.
						updatedContacts.add(contactDTO);
						updatedContactFields.add(contactTypeDTO.getName());
						// An unsaved row with no type and both attributes empty is removed. The
						// counter steps back so the row that moves into this index is read next:
						// with rows A, blank, C, the blank row at 1 is removed, C moves to 1, and
						// the next pass reads index 1.
						if (!contactDTO.isSaved() && contactTypeSpinner.getSelectedItemPosition() == 0 && attribute1.compareTo("") == 0 && attribute2.compareTo("") == 0) {
							removeItems(updatedContactFields, updatedContacts, contactTable, cRowIterator);
							cRowIterator--;
						}
						else {
							// A row with text but no type stops validation at once, and the
							// message uses a 1-based row number.
							if (contactTypeSpinner.getSelectedItemPosition() == 0) 
								throw new Exception(getResources().getString(R.string.pleaseSelectContactType) + (cRowIterator + 1));
							if (contactType.compareTo("PHONE") == 0) {
								if (attribute1.compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnterPhoneNo), cRowIterator);
								// Phone numbers must be digits only. When preference slot 159
								// holds a width other than "" or "0", the length must match
								// exactly: with "10", a 9-digit number is reported.
								if (!attribute1.matches("[0-9]+")) 
									validationMessage = appendToValidationMessage(validationMessage, contactTypeDTO.getName(), getResources().getString(R.string.shouldContainOnlyDigits), cRowIterator);
								String contactPhoneWidth = prefHandler.getSharedPreferenceValue(159);
								if (contactPhoneWidth.compareTo("") != 0 && contactPhoneWidth.compareTo("0") != 0 && attribute1.length() != Integer.parseInt(contactPhoneWidth)) 
									validationMessage = appendToValidationMessage(validationMessage, contactTypeDTO.getName(), getResources().getString(R.string.lengthShouldBe) + contactPhoneWidth + getResources().getString(R.string.pleaseCheckAndCorrect), cRowIterator);
							}
							else if (contactType.compareTo("EMAIL") == 0) {
								if (attribute1.compareTo("") == 0)
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnterEmail), cRowIterator);
								else if (!Utilities.checkEmail(attribute1)) 
									validationMessage = appendToValidationMessage(validationMessage, contactTypeDTO.getName(), getResources().getString(R.string.notInProperFormat), cRowIterator);
							}
							else if (contactType.compareTo("FACEBOOK") == 0) {
								// For FACEBOOK, each of the two sub-fields is reported when
								// mandatory and empty; otherwise its name is recorded as supplied
								// for the mandatory-field check below.
								String fbValidationMessage = "";
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "FBUSERID") && attribute1.compareTo("") == 0) 
									fbValidationMessage = "FB UserId";
								else
									updatedContactSubFields.add("FBUSERID");
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "FBACCESSTOKEN") && attribute2.compareTo("") == 0) 
									fbValidationMessage += (fbValidationMessage.compareTo("") != 0 ? ", " : "") + "FB Token";
								else
									updatedContactSubFields.add("FBACCESSTOKEN");
								if (fbValidationMessage.compareTo("") != 0) 
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnter) + fbValidationMessage, cRowIterator);
							}
							else if (contactType.compareTo("TWITTER") == 0) {
								String twValidationMessage = "";
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "TWACCESSTOKEN") && attribute1.compareTo("") == 0) 
									twValidationMessage = "TW Token";
								else
									updatedContactSubFields.add("TWACCESSTOKEN");
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "TWACCESSSECRET") && attribute2.compareTo("") == 0) 
									twValidationMessage += (twValidationMessage.compareTo("") != 0 ? ", " : "") + "TW Secret";
								else 
									updatedContactSubFields.add("TWACCESSSECRET");
								if (twValidationMessage.compareTo("") != 0) 
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnter) + twValidationMessage, cRowIterator);
							}
							else if (contactType.compareTo("WECHAT") == 0) {
								if (customerFields.isCustomerFieldMandatory(actualContactFields, "WECHAT_ACCESS_TOKEN") && attribute1.compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, "", getResources().getString(R.string.pleaseEnterWeChatAccessToken), cRowIterator);
								else
									updatedContactSubFields.add("WECHAT_ACCESS_TOKEN");
							}

							// A row's problems are thrown before its DTO is updated, so a failing
							// row leaves its ContactDTO unchanged.
							if (validationMessage.compareTo("") != 0) 
								throw new Exception(validationMessage);
							contactDTO.updateContact(contactType, attribute1, attribute2, isActive, lastUpdatedBy, lastUpdatedDate);
						}
					}
					// Each mandatory contact field must appear as a used contact type or a
					// supplied sub-field. CONTACT_PHONE is matched against the type name "PHONE",
					// so a mandatory EMAIL with only phone rows is reported.
					for (CustomerFieldStruct contactField : actualContactFields) {
						if (contactField.isMandatoryField()) {
							String s = (contactField.getFieldName().compareTo("CONTACT_PHONE") == 0 ? "PHONE" : contactField.getFieldName());
							if (!updatedContactFields.contains(s) && !updatedContactSubFields.contains(s))
								validationMessage = appendToValidationMessage(validationMessage, contactField.getFieldName(), getResources().getString(R.string.isMandatoryPleaseFill), -1);
						}
					}
					// When preference slot 160 is "Y", at least one PHONE or EMAIL row must exist.
					String isPhoneOrEmailMandatory = prefHandler.getSharedPreferenceValue(160);
					if (isPhoneOrEmailMandatory.compareTo("Y") == 0 && !updatedContactFields.contains("PHONE") && !updatedContactFields.contains("EMAIL")) 
						validationMessage = appendToValidationMessage(validationMessage, "CONTACT_PHONE or EMAIL", getResources().getString(R.string.isMandatoryPleaseFill), -1);

					if (validationMessage.compareTo("") != 0) 
						throw new Exception(validationMessage);
					// The DTO's contact list is replaced with exactly the rows that remain, in
					// table order.
					customerDTO.setContactList(updatedContacts);
				}			
			} 
			catch (Exception e) {
				throw e;
			}

			// Validate the fields in Address
			try {
				TableLayout addressTable = (TableLayout)findViewById(R.id.addressTable);
				if (addressButton.getVisibility() == View.VISIBLE) {
					// The LinkedHashMap keeps rows in table order, so the index-th key matches
					// table row i for removeItems.
					LinkedHashMap<AddressDTO, ArrayList<String>> addressDetailsMap = new LinkedHashMap<AddressDTO, ArrayList<String>>();
					Spinner spinnerView; EditText editTextView; CheckBox checkBoxView;
					ArrayList<CustomerFieldStruct> addressColumns = customerFields.getFields("Address");
					for (int rowIterator = 0; rowIterator < addressTable.getChildCount(); rowIterator++) {
						TableRow tableRow = (TableRow)addressTable.getChildAt(rowIterator);
						AddressDTO addressDTO = (AddressDTO)tableRow.getTag();							
						// A new AddressDTO here is not tagged on the row, so each save attempt
						// builds a fresh one for an untagged row.
						if (addressDTO == null)
							addressDTO = new AddressDTO(lastUpdatedBy, lastUpdatedDate);

						ArrayList<String> populatedColumns = new ArrayList<String>();
						addressDetailsMap.put(addressDTO, populatedColumns);
						for (int columnIterator = 0; columnIterator < addressColumns.size(); columnIterator++) {
							CustomerFieldStruct columnField = addressColumns.get(columnIterator);
							String selectedValue = "";
							// Column i of the row is read as addressColumns i, which holds because
							// addAddressRow created the cells in the same order.
							View rowView = tableRow.getChildAt(columnIterator);
							if (rowView instanceof Spinner) {
								spinnerView = (Spinner)rowView;
								if (columnField.getFieldName().compareTo("ADDRESS_TYPE") == 0) 
									selectedValue = spinnerView.getSelectedItem().toString();
								else {
									// Other list columns default to "-1". Country and state store
									// the selected item's id; the blank entry at index 0 supplies
									// the id of a DTO built with no arguments.
									selectedValue = "-1";
									if (columnField.getFieldName().compareTo("COUNTRY") == 0) 
										selectedValue = String.valueOf(((CountryDTO)spinnerView.getSelectedItem()).getCountryId());
									else if (columnField.getFieldName().compareTo("STATE") == 0) 
										selectedValue = String.valueOf(((StateDTO)spinnerView.getSelectedItem()).getStateId());
								}				
							}
							else if (rowView instanceof EditText) {
								editTextView = ((EditText)rowView);
								selectedValue = editTextView.getText().toString();
							}
							else if (rowView instanceof CheckBox) {
								checkBoxView = ((CheckBox)rowView);
								selectedValue = checkBoxView.isChecked() ? "true" : "false";
							}

							// "", "-1" and "NONE" count as not filled for the mandatory check,
							// although the value is still written into the DTO.
							if (!Arrays.asList(new String[] { "", "-1", "NONE" }).contains(selectedValue)) 
								populatedColumns.add(columnField.getFieldName());
							addressDTO.setAddressField(columnField, selectedValue, lastUpdatedBy, lastUpdatedDate);
						}
						// Only rows saved before or changed by this pass are validated. Rows that
						// are neither are removed from the map and the table, and the counter
						// steps back the same way as for contacts.
						if (addressDTO.isSaved() || addressDTO.isUpdated()) {
							for (CustomerFieldStruct addressColumn : addressColumns) {
								if (addressColumn.isMandatoryField() && !populatedColumns.contains(addressColumn.getFieldName())) 
									validationMessage = appendToValidationMessage(validationMessage, addressColumn.getFieldName(), "is mandatory, Please " + (addressColumn.getFieldType().compareTo("LIST") == 0 ? "select" : "fill") + ".", rowIterator);
							}	
							if (validationMessage.compareTo("") != 0)
								throw new Exception(validationMessage);
						}
						else {
							removeItems(addressDetailsMap, addressTable, rowIterator);
							rowIterator--;
						}
					}
					// With no address rows left, every mandatory address field is reported as
					// missing.
					if (addressDetailsMap.size() == 0) {
						for (CustomerFieldStruct addressField : addressColumns) {
							if (addressField.isMandatoryField()) 
								validationMessage = appendToValidationMessage(validationMessage, addressField.getFieldName(), getResources().getString(R.string.isMandatoryPleaseFill), -1);
						}
					}

					if (validationMessage.compareTo("") != 0)
						throw new Exception(validationMessage);
					// The address list is replaced with the kept rows in table order.
					customerDTO.setAddressList(new ArrayList<AddressDTO>(addressDetailsMap.keySet()));
				}
			} 
			catch (Exception e) {
				throw e;
			}

			// Validate CustomAttributes
			try {
				TableLayout customAttributeTable = (TableLayout)findViewById(R.id.personalInfoCustomAttributeTable);
				// Custom attributes are checked only when their table is visible and has rows.
				if (customAttributeTable.getVisibility() == View.VISIBLE && customAttributeTable.getChildCount() > 0) {
					for (int caIterator=0; caIterator<customAttributeTable.getChildCount(); caIterator++) {
						TableRow tableRow = (TableRow)customAttributeTable.getChildAt(caIterator);
						CustomerFieldStruct fieldStruct = (CustomerFieldStruct)tableRow.getTag();
						if (fieldStruct.isValidField()) {
							View view = tableRow.getChildAt(1);
							String selectedValue;
							if (view instanceof EditText) {
								if (fieldStruct.isMandatoryField() && ((EditText)view).getText().toString().compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseFill), -1);
								else {
									selectedValue = ((EditText)view).getText().toString();
									if (fieldStruct.getFieldType().compareTo("DATE") == 0 && selectedValue.compareTo("") != 0)
										selectedValue = getEnteredDate(selectedValue);
									customerDTO.setCustomData(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
								}				
							}
							else if (view instanceof CheckBox) {
								// A checkbox stores the id of the attribute value whose text is
								// "1" when checked or "0" when not. If no such value exists, "0"
								// is stored.
								selectedValue = "0";
								CheckBox checkBox = (CheckBox)view;
								CustomAttributeValueListDTO customAttributeValue = fieldStruct.getCustomAttrByValue(checkBox.isChecked() ? "1" : "0");
								if (customAttributeValue != null)
									selectedValue = String.valueOf(customAttributeValue.getValueId());
								
								customerDTO.setCustomData(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
							}
							else if (view instanceof RadioGroup) {
								// With nothing checked, getCheckedRadioButtonId gives -1,
								// findViewById gives null and indexOfChild gives -1, so the value
								// stays "-1" and a mandatory group is reported.
								selectedValue = "-1";
								RadioGroup radioGroup = (RadioGroup)view;
								int checkedRButtonId = radioGroup.getCheckedRadioButtonId();
								RadioButton checkedButton = ((RadioButton)radioGroup.findViewById(checkedRButtonId));
								int checkedItemIndex = radioGroup.indexOfChild(checkedButton);
								if (checkedItemIndex != -1) {
									CustomAttributeValueListDTO customAttributeValue = fieldStruct.getCustomAttrFieldValue(checkedItemIndex);
									if (customAttributeValue != null) 
										selectedValue = String.valueOf(customAttributeValue.getValueId());
								}
								if (fieldStruct.isMandatoryField() && selectedValue.compareTo("-1") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
								else
									customerDTO.setCustomData(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);

							}
							else if (view instanceof Spinner) {
								Spinner spinnerView = (Spinner)view;
								String selectedItem = spinnerView.getSelectedItem().toString();
								// An item with empty text counts as unselected; otherwise the
								// selected value's id is stored.
								if (fieldStruct.isMandatoryField() && selectedItem.compareTo("") == 0) 
									validationMessage = appendToValidationMessage(validationMessage, fieldStruct.getFieldName(), getResources().getString(R.string.isMandatoryPleaseSelect), -1);
								else {
									selectedValue = String.valueOf(((CustomAttributeValueListDTO)spinnerView.getSelectedItem()).getValueId());
									customerDTO.setCustomData(fieldStruct, selectedValue, lastUpdatedBy, lastUpdatedDate);
								}
							}
						}
					}
					if (validationMessage.compareTo("") != 0) 
						throw new Exception(validationMessage);
				}			
			} catch (Exception e) {
				throw e;
			}
			// Reached only when every processed section passed validation.
			saveCustomer();
		}
		catch (Exception e) {
			new TalreroAlertDialog(this, getResources().getString(R.string.validationFailedCaption), "" + e.getMessage()).show();
		}
	}

	/**
	 * Sends the card number, login id and site id to SaveCustomerTask; preference read errors
	 * propagate to the caller.
	 */
	private void saveCustomer() throws PreferencesHandler.SavePreferencesException
	{
		SaveCustomerTask saveCustomerDetailsTask = new SaveCustomerTask();
		saveCustomerDetailsTask.execute
				(
						cardNumber,
						prefHandler.getSharedPreferenceValue(0),
						prefHandler.getSharedPreferenceValue(158)
				);
	}
	

	/**
	 * Appends one line per problem: field name with underscores turned into spaces and
	 * capitalised, a space, the message, and " at row N" when a row index other than -1 is given.
	 * For example ("", "LAST_NAME", "is mandatory", -1) gives the capitalised "LAST NAME" followed
	 * by " is mandatory"; each later line is added after a newline.
	 */
	private String appendToValidationMessage( String validateMessage, String fieldName, String newMessage, int groupLength)
	{
		String validationMessage =  " " + newMessage;

		String s = Utilities.capitalizeString(fieldName.replace('_', ' '));
		
		if(validateMessage.compareTo("") == 0)
			validateMessage += s + validationMessage;
		else
			validateMessage += "\n" + s + validationMessage;
		
		if(groupLength != -1)
		{
			validateMessage  += " at row " + groupLength;
		}
		
		return validateMessage;
	}

	/**
	 * Finds the index-th key in insertion order, then removes that map entry and the table row at
	 * the same index.
	 */
	private void removeItems(LinkedHashMap<AddressDTO, ArrayList<String>> detailsMap,TableLayout table,int index)
	{
		ArrayList<AddressDTO> keys = new ArrayList<AddressDTO>(detailsMap.keySet());
		AddressDTO keyDTO = keys.get(index);
    	detailsMap.remove(keyDTO);
    	
    	table.removeViewAt(index);

	}
	
	/**
	 * Removes the same index from the key list, the value list and the table, keeping all three
	 * aligned.
	 */
	private void removeItems(ArrayList<String> keys,ArrayList<?> values,TableLayout table,int index)
	{

		keys.remove(index);
		values.remove(index);
    	
    	table.removeViewAt(index);
	}
	
	//Used In Verification Details Dialog
	public EditText applyEffectsToVerifyAlertEditText(EditText editText,int id,RelativeLayout.LayoutParams relativeLayoutParam, Boolean refreshFocus)
	{
		editText.setId(id);
		// The flag sets the enabled state; only the code entry is enabled, and the name, phone and
		// e-mail fields are read-only displays filled by the server.
		editText.setEnabled(refreshFocus);
		editText.setLayoutParams(relativeLayoutParam);

		return editText;
	}
	
	//Used In Verification Details Dialog
	public TextView applyEffectsToVerifyAlertTextView(TextView textView,int id,String text,int width)
	{
		textView.setText(text);
		textView.setId(id);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(10, 0, 0, 0);
		textView.setWidth(width);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		return textView;
	}
	//This method is used for Alert Dialog box which contains Verification Details.
	public void handleVerifyCustomerDetails(View currentView )
	{
		final LinearLayout alertMainLayout;

		RelativeLayout.LayoutParams layoutParam;

		alertMainLayout = new LinearLayout(this);
		alertMainLayout.setPadding(10, 10, 10, 10);
		alertMainLayout.setOrientation(LinearLayout.VERTICAL);

		//verification Code Starts

		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		RelativeLayout rowLayout = new RelativeLayout(this);
		rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView labelVerificationCode = new TextView(this);
		rowLayout.addView(applyEffectsToVerifyAlertTextView(labelVerificationCode,alertId+1,getResources().getString(R.string.verificationCode),getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_labelLength)));

		Button verifyCode = new Button(this);

		verifyCode.setId(alertId+3);
		verifyCode.setText(Html.fromHtml(this.getResources().getString(R.string.checkMarkSymbol)));
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParam.setMargins(0, 0, 0, 0);

		verifyCode.setLayoutParams(layoutParam);
		verifyCode.setPadding(0, 0, 0, 0);
		verifyCode.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					EditText vCodeEntryField = (EditText) verifyAlertObject.findViewById(alertId + 2);

					String verificationCode = vCodeEntryField.getText().toString();

					// An empty code is refused here before any server call.
					if(verificationCode.compareTo("") == 0)
						throw new Exception("Please enter Verification Code");

					VerifyCustomerCodeTask verifyCustomerCode = new VerifyCustomerCodeTask();
					verifyCustomerCode.execute
					(
							prefHandler.getSharedPreferenceValue(0),
							prefHandler.getSharedPreferenceValue(158),
							verificationCode
					);
				}
				catch(Exception e)
				{
					TalreroAlertDialog enterVCodeAlertDBox = new TalreroAlertDialog(CustomerActivity.this,getResources().getString(R.string.verifyCodeFailedCaption),""+e.getMessage());
					enterVCodeAlertDBox .show();
				}
			}
		});

		rowLayout.addView(verifyCode);

		EditText verificationCodeEntryField = new EditText(this);
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT , android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		// On API 17 and later the field stretches between label and button using start and end
		// rules; earlier versions get a fixed width with left and right rules.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			layoutParam.addRule(RelativeLayout.START_OF, verifyCode.getId());
			layoutParam.addRule(RelativeLayout.END_OF, labelVerificationCode.getId());
		}
		else
		{
			verificationCodeEntryField.setWidth(getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_authCodeLength));
			layoutParam.addRule(RelativeLayout.RIGHT_OF, labelVerificationCode.getId());
			layoutParam.addRule(RelativeLayout.LEFT_OF, verifyCode.getId());
		}

		rowLayout.addView(applyEffectsToVerifyAlertEditText(verificationCodeEntryField,alertId+2,layoutParam,true));

		alertMainLayout.addView(rowLayout, 0);

		RelativeLayout rowLayout1 = new RelativeLayout(this);

		TextView labelName = new TextView(this);
		rowLayout1.addView(applyEffectsToVerifyAlertTextView(labelName,alertId+4,this.getResources().getString(R.string.name),this.getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_labelLength)));

		EditText labelNameEntryField = new EditText(this);
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.RIGHT_OF,labelName.getId());

		rowLayout1.addView(applyEffectsToVerifyAlertEditText(labelNameEntryField,alertId+5,layoutParam,false));
		alertMainLayout.addView( rowLayout1, 1);

		RelativeLayout rowLayout2 = new RelativeLayout(this);

		TextView labelPhone = new TextView(this);
		rowLayout2.addView(applyEffectsToVerifyAlertTextView(labelPhone,alertId+6,this.getResources().getString(R.string.phone),this.getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_labelLength)));

		EditText labelPhoneEntryField = new EditText(this);
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.RIGHT_OF, labelPhone.getId());

		rowLayout2.addView(applyEffectsToVerifyAlertEditText(labelPhoneEntryField,alertId+7,layoutParam,false));
		alertMainLayout.addView( rowLayout2, 2);

		RelativeLayout rowLayout3 = new RelativeLayout (this);

		TextView labelEmail = new TextView(this);
		rowLayout3.addView(applyEffectsToVerifyAlertTextView(labelEmail,alertId+8,this.getResources().getString(R.string.email),this.getResources().getDimensionPixelOffset(R.dimen.CustomerActivity_verificationPopUp_labelLength)));

		EditText labelEmailEntryField = new EditText(this);
		layoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.RIGHT_OF, labelEmail.getId());

		rowLayout3.addView(applyEffectsToVerifyAlertEditText(labelEmailEntryField,alertId+9,layoutParam,false));
		alertMainLayout.addView( rowLayout3, 3);

		AlertDialog.Builder  verifyDetailsAlertDBox; 
		verifyDetailsAlertDBox  = new AlertDialog.Builder(this);

		verifyDetailsAlertDBox.setCancelable(false);
		verifyDetailsAlertDBox.setTitle(this.getResources().getString(R.string.verifyCustomer));
		verifyDetailsAlertDBox.setView(alertMainLayout);
		// The builder's empty handler is replaced after show(), so OK does not close the dialog
		// before the update finishes.
		verifyDetailsAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
		verifyDetailsAlertDBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.cancel();
			}
		});

		this.verifyAlertObject = verifyDetailsAlertDBox.create();
		this.verifyAlertObject.show();
		// OK stays disabled until a successful code check fills in the customer's details.
		this.verifyAlertObject.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

		this.verifyAlertObject.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				try
				{
					// The id 1002 is alertId + 2, the code field, only while alertId stays 1000.
					EditText vCodeEntryField = (EditText) verifyAlertObject.findViewById(1002);

					String verificationCode = vCodeEntryField.getText().toString();

					UpdateVerificationCodeTask updateVerificationCodeTask = new UpdateVerificationCodeTask();
					updateVerificationCodeTask.execute
					(
							verificationCode,
							String.valueOf(customerDTO.getId()),
							prefHandler.getSharedPreferenceValue(0),
							prefHandler.getSharedPreferenceValue(158)
					);
				}
				catch(PreferencesHandler.SavePreferencesException e)
				{
					TalreroAlertDialog updateFailedAlert = new TalreroAlertDialog(CustomerActivity.this,getResources().getString(R.string.updateVCodeFailedCaption),""+e.getMessage());
					updateFailedAlert.show();
				}
			}
		});
	}

	//This method is used to send verification code.
	public void handleSendVerificationCode(View currentView)
	{

		try
		{
			String loginId = prefHandler.getSharedPreferenceValue(0);
			String siteId = prefHandler.getSharedPreferenceValue(158);
			String macAddres = deviceEnvironment.getMacId();

			SendVerificationCodeTask sendVerificationCodeTask = new SendVerificationCodeTask();
			sendVerificationCodeTask.execute(String.valueOf(customerDTO.getId()), loginId, macAddres, siteId);
		}
		catch(Exception e)
		{
			TalreroAlertDialog sendingVCodeFailedAlertDBox = new TalreroAlertDialog( CustomerActivity.this,getResources().getString(R.string.sendVCodeFailedCaption),getResources().getString(R.string.exceptionTitle)+e.getMessage());
			sendingVCodeFailedAlertDBox.show();
		}
	}
	//This method is used to clear a single input field.
	private void clearField( View view )
	{
		if (view instanceof EditText)
		{
			((EditText)view).setText("");
		}
		else if(view instanceof CheckBox)
		{
			((CheckBox)view).setChecked(false);
		}
		else if(view instanceof Spinner)
		{
			((Spinner)view).setSelection(0);
		}
		else if(view instanceof RadioGroup)
		{
			((RadioGroup)view).clearCheck();
		}
	}

	//This method clears the fields of the visible customer detail tables.
	public void handleClearCustomerDetails(View currentView)
	{
		int rowIterator, colIterator;

		Button personalInfoButton = (Button)findViewById(R.id.personalInfoTabButton);
		Button customAttrTabButton = (Button)findViewById(R.id.customAttrTabButton);
		Button contactButton =(Button)	findViewById(R.id.contactTabButton);
		Button addressButton = (Button)findViewById(R.id.addressTabButton);

		TableLayout personalInfoTable = (TableLayout)findViewById(R.id.personalInfoTable);
		TableLayout personalInfoCustomAttributeTable =  (TableLayout)findViewById(R.id.personalInfoCustomAttributeTable);
		TableLayout addressTable = (TableLayout)findViewById(R.id.addressTable);
		TableLayout contactTable = (TableLayout)findViewById(R.id.contactTable);

		if(personalInfoButton.getVisibility() == View.VISIBLE && personalInfoTable.getChildCount() > 0)
		{
			for(int gTIterator =0; gTIterator<personalInfoTable.getChildCount(); gTIterator++)
			{
				clearField (((TableRow)personalInfoTable.getChildAt(gTIterator)).getChildAt(1));
			}
		}

		if(customAttrTabButton.getVisibility() == View.VISIBLE && personalInfoCustomAttributeTable.getChildCount() > 0)
		{
			for(int caIterator =0; caIterator<personalInfoCustomAttributeTable.getChildCount(); caIterator++)
			{
				clearField (((TableRow)personalInfoCustomAttributeTable.getChildAt(caIterator)).getChildAt(1));
			}
		}

		if(addressButton.getVisibility() == View.VISIBLE && addressTable.getChildCount() > 0)
		{
	
			for (rowIterator=0; rowIterator < addressTable.getChildCount(); rowIterator++)
			{
				TableRow tableRow = (TableRow)addressTable.getChildAt(rowIterator);

				for(colIterator=0; colIterator < tableRow.getChildCount(); colIterator++)
				{
					clearField (tableRow.getChildAt(colIterator));
				}
			}
		}

		if(contactButton.getVisibility() == View.VISIBLE && contactTable.getChildCount() > 0)
		{

			for (rowIterator=0; rowIterator<  contactTable.getChildCount(); rowIterator++)
			{
				TableRow tableRow = (TableRow)contactTable.getChildAt(rowIterator);

				for (colIterator=0; colIterator<tableRow.getChildCount(); colIterator++)
				{
					clearField (tableRow.getChildAt(colIterator));
				} 
			}
		}

	}

	public void handleSaveCustomerDetailsServerCall(final String responseCustomerId)
	{
		try
		{
			// The save task returns either the new id as digits or an error message, so anything
			// that is not all digits is treated as a failure; for example "123" succeeds and "Card
			// blocked" is shown as the error.
			if(!responseCustomerId.matches("[0-9]+"))
				throw new Exception(responseCustomerId);
	
			// The new id is stored in preference slot 126 and slot 125 is cleared; the exit
			// handlers and the card-screen path clear these slots again.
			prefHandler.saveSharedPrefProperty(126, responseCustomerId);
			prefHandler.saveSharedPrefProperty(125, "");
	
			final Button saveCustomerButton = (Button) findViewById(R.id.saveCustomerDetails);
			final Button verifyButton = (Button)findViewById(R.id.verifyCustomerDetails);
			final Button sendVCodeButton = (Button)findViewById(R.id.sendVerificationCode); 

			// Save is disabled after success and the verification buttons enabled, so the same
			// form cannot be sent twice.
			saveCustomerButton.setEnabled(false);
			verifyButton.setEnabled(true);
			sendVCodeButton.setEnabled(true);

			TalreroAlertDialog customerSaveDBox = new TalreroAlertDialog(this, getResources().getString(R.string.saveCustomerSuccessCaption),getResources().getString(R.string.saveCustomerSuccessMessage));
			customerSaveDBox.setCancelable(false);

			customerSaveDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int i)
				{
					try
					{
						//Getting survey details if applicable
						if (!isSurveyPresented && prefHandler.getSharedPreferenceValue(127).compareTo("Y") == 0)
						{
							String objectName = "CUSTOMER";
							String macAddress = deviceEnvironment.getMacId();
        					String criteria = "Visit Count";
	
							FetchSurveyTask fetchSurveyTask = new FetchSurveyTask();
							fetchSurveyTask.execute(responseCustomerId,objectName,macAddress,criteria);
						}
					}
					catch (PreferencesHandler.SavePreferencesException e)
					{
						TalreroAlertDialog customerSaveFailedAlert = new TalreroAlertDialog(CustomerActivity.this,
										getResources().getString(R.string.fetchPreferencesFailedAlert),
										getResources().getString(R.string.fetchingFeedbackFail)+e.getMessage());
						customerSaveFailedAlert.show();
					}

				}
			});

			customerSaveDBox.show();
		}
		catch(Exception ex)
		{
			TalreroAlertDialog customerSaveFailedAlert = new TalreroAlertDialog(this,getResources().getString(R.string.saveCustomerFailedCaption),""+ex.getMessage());
			customerSaveFailedAlert.show();
		}
	}

	/**
	 * A survey screen opens only when at least one survey question came back; otherwise nothing
	 * happens.
	 */
	private void handleFetchSurveyResponse(String status,CustomerMappingList customerMappingList, CustomerSurveyList customerSurveyList)
	{
		try
			{
				if (status.compareTo("OK") != 0)
					throw new Exception(status);

				if (customerSurveyList.size() > 0)
				{
					callSurveyActivity(customerMappingList,customerSurveyList);
				}
			}
		catch (Exception e)
			{
				TalreroAlertDialog fetchSurveyFailedAlert = new TalreroAlertDialog(this,
						getResources().getString(R.string.fetchSurveyFailedCaption),
						getResources().getString(R.string.exceptionTitle)+e.getMessage());
				fetchSurveyFailedAlert.show();
			}
	}

	/**
	 * Uses request code 2, which onActivityResult checks together with result 3000.
	 */
	private void callSurveyActivity(CustomerMappingList customerMappingList,CustomerSurveyList customerSurveyList)
	{
		Intent intent = new Intent(CustomerActivity.this, SurveyActivity.class);
		intent.putExtra("customerMappingList",customerMappingList);
		intent.putExtra("customerSurveyList", customerSurveyList);
		intent.putExtra("customerId",customerDTO.getId());
		intent.putExtra("trxId", -1);
		intent.putExtra("objectName", "CUSTOMER");
		startActivityForResult(intent, 2);
	}


    /**
     * Shows success text on "OK"; otherwise the failure caption with the returned message.
     */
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
     * The reply is a list of name and value pairs. ksoap2 renders an empty element as "anyType{}",
     * which is shown as an empty field for phone and e-mail. The scan stops early once all three
     * values are found.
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
                if (customerName != null && customerPhone != null && customerEmail != null)
                    break;
            }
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
     * The dialog is dismissed first, but its views keep their text, so the name, phone and e-mail
     * can still be read. On success the customer is marked verified on screen and in the DTO, the
     * verified details are copied in, and the customer is saved again.
     */
    private void handleUpdateVerificationCode(String responseStatus) {
        try {
            verifyAlertObject.dismiss();
            if (responseStatus.compareTo("OK") != 0)
                throw new Exception(responseStatus);

            EditText customerNameEntryField = verifyAlertObject.findViewById(alertId+5);
            EditText customerPhoneNoEntryField = verifyAlertObject.findViewById(alertId+7);
            EditText customerEmailEntryField = verifyAlertObject.findViewById(alertId+9);

            CheckBox verifiedCheckbox = (CheckBox)getPersonalInfoUIView("VERIFIED");
            if (verifiedCheckbox != null)
                verifiedCheckbox.setChecked(true);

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
        // A products-screen caller gets a result and the screen closes; any other caller goes to
        // the card screen.
        if (caller.compareTo("ProductActivity") == 0)
            callProductActivity();
        else
            handleGoBackCardDetails(view);
    }


    /**
     * Clears preference slots 217 and 126, then opens the card screen; this screen is not finished
     * here.
     */
    public void handleGoBackCardDetails(View currentView) {
        playButtonSound();
        clearRegisterdCustomerNameFromSharedPreference();
        Intent intent = new Intent(this, CardActivity.class);
        startActivity(intent);
    }

    /**
     * Clears preference slots 126 and 125 before leaving through the home, config or logout icons;
     * a failure to write is ignored.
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
        // Back only shows a message; super is not called, so the system back key never leaves this
        // screen.
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * After a fetch by id, "OK" continues to the field-metadata fetch; any other status is shown
     * as the error.
     */
    private void handleCustomerDetails(String status) {
        try {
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
     * Fetches a customer by id and assigns customerDTO on the background thread. The status string
     * goes to handleCustomerDetails.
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
                customerDTO = new CustomerDTO((SoapObject) response.getProperty(0));

            }
            catch(Exception e) {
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
                mapping.put("CustomerParams", new CustomerParams());
                if (Utilities.isNetworkAvailable(CustomerActivity.this))
                {
                    updateVerificationCodeResponse = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(CustomerActivity.this, 30000, 1),"UpdateVerificationCode","http://semnox.com/UpdateVerificationCode",parameters, mapping);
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
     * Checks a code without a customer id, using -1. The reply's first property is kept in a field
     * so onPostExecute can pass it with the status.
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

            CustomerParams customerParams = new CustomerParams(loginId, verificationCode, Integer.parseInt(siteId),-1);
            LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("customerParams", customerParams);

            LinkedHashMap<String, Object> mapping = new LinkedHashMap<String, Object>();
            mapping.put("CustomerParams", new CustomerParams());
            try {
                if (Utilities.isNetworkAvailable(CustomerActivity.this)) {
                    verifyCustomerCodeResponse = (SoapObject)((SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(CustomerActivity.this), "VerifyCustomerCode", "http://semnox.com/VerifyCustomerCode", parameters, mapping)).getProperty(0);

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
     * Fetches survey mappings for the saved customer, then asks for the next question once per
     * mapping.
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
                    // At least one fetch always happens: with no mappings, one call is made with a
                    // null mapping; with three mappings, three calls are made.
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

    /**
     * Checks a "dd-MM-yyyy" string, with optional leading zeros and years 1900 to 2099, and
     * rejects day 31 in a 30-day month and February days past 28, or past 29 in years divisible by
     * 4.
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
                // find() runs the match again after reset so the three groups, day, month and
                // year, can be read.
                matcher.reset();

                if(matcher.find())
                {
                    String day = matcher.group(1);
                    String month = matcher.group(2);
                    int year = Integer.parseInt(matcher.group(3));

                    // Examples: "31-04-2020" and "31-4-2020" fail, "29-02-2021" fails,
                    // "29-02-2020" passes, and "15-13-2020" fails the pattern before reaching this
                    // check.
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

    /**
     * Fetches a named list and fills the spinner whose id is given as text, selecting the last
     * entry equal to the given value. Any failure gives a null list, reported as a fetch failure.
     */
    private class GetListDetails extends AsyncTask<String, String, String []> {


        private int idOfSpinner;

        private int selectedValueId = 0;

        @Override
        protected String [] doInBackground(String... param) {

            String listName = param[0];
            String viewId = param[1];
            String selectedValue = param[2];

            String [] spinnerList = null;

            if (selectedValue == null)
                selectedValue = "";

            try {
                int i = 0;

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


    /**
     * Fetches the cards of the chosen customer; the customer and the list are kept in fields for
     * handleCustomerCards.
     */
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
                selectedCustomer = (CustomerDTO) params[0];
                int customerId = selectedCustomer.getId();
                if (!Utilities.isNetworkAvailable(CustomerActivity.this))
                    throw new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg));
                cardCoreList = new CardCoreList();
                cardCoreList.fetchCardList(new Server(CustomerActivity.this), customerId);
            }
            catch (Exception e){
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


    /**
     * Searching happens inside the CustomersList constructor; the list is kept for
     * handleCustomersListFetch.
     */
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


    /**
     * Checks an e-mail with the server. The reply's first element holds a name and a value:
     * "ERROR" becomes "Error: " plus the value, and any other name passes the value through, such
     * as "OK" or "DUPLICATE".
     */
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
            // The field's text is read on the background thread, so the value sent is the text at
            // the time the task runs.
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

            return responseValue;
        }

        @Override
        protected void onPostExecute(String resultOfWSCall) {

            if (talreroProgressDialog.isShowing())
                talreroProgressDialog.dismiss();

            handleEmailValidationCall(emailIdView, resultOfWSCall);
        }
    }


    /**
     * Same reply handling as the e-mail check, for a phone number; the field is kept so the
     * handler can clear it on a duplicate.
     */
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

    /**
     * Both callbacks are empty, so selecting an item with this listener has no effect.
     */
    public class customerDetGroupSpinnerListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, final View view,
                                   int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }


    /**
     * Caps a wrapper's height in pixels on every layout pass. For example, a personal-info wrapper
     * measured at 650 is set to 500; once set, the cap stays in its layout params.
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

        /**
         * doInBackground calls this method directly rather than through publishProgress, so it
         * runs on the background thread and must post the message change to the UI thread itself.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            final String message = values[0];
            if(talreroProgressDialog != null) {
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
                // The metadata is fetched and split into tabs first; each lookup list is fetched
                // only when a tab uses it.
                customerFields = new CustomerFieldList(server, siteId);
                customerFields.segregateTabFields();

                if(customerFields.isFetchAddressTypeList()) {
                    onProgressUpdate(CustomerActivity.this.getResources().getString(R.string.fetchingAddressType));
                    addressTypeList = new AddressTypeList(server);
                    // Each lookup list gets a blank DTO at index 0, so spinner position 0 means
                    // nothing chosen and stored ids that do not match fall back to it.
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

    /**
     * Fetches the customer for a card. With no customer element in the reply, a blank new customer
     * is built for the login id and today's date, so the screen can register the card.
     */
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
            int siteId = Integer.parseInt(params[2]);

            try {

                if (!Utilities.isNetworkAvailable(CustomerActivity.this))
                    throw new Exception(CustomerActivity.this.getResources().getString(R.string.networkUnavailableMsg));

                LinkedHashMap<String, Object> customerParams= new LinkedHashMap<>();
                customerParams.put("customerParams",new CustomerParams(loginId,siteId,cardNumber));
                LinkedHashMap<String, Object> mapping= new LinkedHashMap<>();
                mapping.put("CustomerParams", new CustomerParams());
                SoapObject customerSoapObject = (SoapObject)((SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(CustomerActivity.this), "GetCustomer",
                        "http://vendor.example/GetCustomer",customerParams,mapping)).getProperty(0);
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
