package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.customer.CustomAttributeValueListDTO;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.address.AddressTypeList;
import com.talrero.parafaithhlibrary.customer.address.country.CountryList;
import com.talrero.parafaithhlibrary.customer.address.state.StateList;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Shows and edits a customer's details, building form rows in code from the configured customer
 * fields.
 */
public class CustomerActivity extends FoundationActivity {
    public static final String CUSTOMER_NAME_EXTRA = "customerName";
    public static final int INITIAL_AUTO_EXPAND = 1;

    public static final String REQUEST_ACTIVITY_CUSTOMER = "CustomerActivity";
    public static final int REQUEST_CODE = 2;
    public static final int RESULT_CODE = 2000;
    public static final String SELECT = "";
    public static final String UI_DATE_FORMAT_WITH_YEAR = "dd-MM-yyyy";
    public static final String UI_DATE_FORMAT_WITHOUT_YEAR= "dd-MM";
    private CustomerDTO customerDTO;
    private CountryList countryList;
    private StateList stateList;
    private CustomerFieldList customerFields;
    private ContactTypeList contactTypeList;
    private AddressTypeList addressTypeList;
    private PreferencesHandler prefHandler;
    private DeviceEnvironment deviceEnvironment;
    private TalreroFormatter talreroFormatter;
    AlertDialog searchCustomerDialog;
    AlertDialog verifyAlertObject;
    boolean callSaveCustomer = false;

    private String cardNumber = "";
    private String caller = "";
    private boolean isSurveyPresented = false;
    String uiDateFormat = "";

    private int standardColumnWidth = -1;
    private int customerIdFromProductsScreen = -1;
    private CompoundButton.OnCheckedChangeListener termsNConditionsListener = null;

    // validates a phone number or e-mail entered in a contact row once the field loses focus
    public View.OnFocusChangeListener contactAttr1FocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Validation runs only when focus leaves the field and saving is enabled. The field
            // must sit directly in a TableRow whose first child is the contact type spinner.
            if (findViewById(R.id.saveCustomerDetails).isEnabled() && !hasFocus) {
                TableRow contactRow = (TableRow) view.getParent();
                Spinner contactTypeSpinner = (Spinner) contactRow.getChildAt(0);
                ContactTypeDTO selectedContactType = (ContactTypeDTO) contactTypeSpinner.getSelectedItem();
                // Type names are matched exactly and case-sensitively. Other types are not
                // validated.
                if (selectedContactType.getName().compareTo("PHONE") == 0) {
                    String phoneNumber = ((EditText) view).getText().toString();
                    // Empty values are not sent for validation.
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

    int row_view_left_margin = 0;
    int row_view_top_margin = 1;
    int row_view_right_margin = 0;
    int row_view_bottom_margin = 1;
    int alertId = 1000;

    //region    activityLifecycleMethods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customerdetailsscreen);
        // The keyboard stays hidden on entry, and the layout resizes when it does appear.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        resetScreen();
        prefHandler = new PreferencesHandler(context);
        // Fixed width shared by every generated label, edit box, checkbox and date field. Spinners
        // use it as a minimum.
        standardColumnWidth = getResources().getDimensionPixelOffset(R.dimen.Edit_text_box_width);
        try {
            deviceEnvironment = new DeviceEnvironment(getApplicationContext());
        }
        catch (DeviceEnvironment.DeviceEnvironmentException dex){}
        // In customer mode the home, config and log-out icons are removed.
        if(deviceEnvironment.isCustomerMode()) {
            findViewById(R.id.iconFoundationHome).setVisibility(View.GONE);
            findViewById(R.id.iconFoundationConfig).setVisibility(View.GONE);
            findViewById(R.id.iconFoundationLogOut).setVisibility(View.GONE);
        }
        try {
            talreroFormatter = new TalreroFormatter(this);
            // Preference 162 set to "Y" selects the day-month format. Any other value includes the
            // year.
            if (prefHandler.getSharedPreferenceValue(162).compareTo("Y") == 0)
                uiDateFormat = UI_DATE_FORMAT_WITHOUT_YEAR;
            else
                uiDateFormat = UI_DATE_FORMAT_WITH_YEAR;
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                caller = bundle.getString("caller");
                cardNumber = bundle.getString("cardNumber");
                // Bundle.getInt returns 0 when the key is absent. Any extras without
                // "registerdCustomerId" therefore give 0, not -1, and take the fetch-by-id branch
                // below.
                customerIdFromProductsScreen = bundle.getInt("registerdCustomerId");
            } else {
                // Without extras, the card number comes from stored preference 5.
                cardNumber = prefHandler.getSharedPreferenceValue(5);
            }
            // A card number with no customer id fetches by card. Neither creates a new customer
            // dated now and loads the form fields. A customer id fetches that customer.
            if (cardNumber.compareTo("") != 0 && customerIdFromProductsScreen == -1) {
                FetchCustomerTask fetchCustomerTask = new FetchCustomerTask();
                fetchCustomerTask.execute(cardNumber,
                        prefHandler.getSharedPreferenceValue(0),
                        prefHandler.getSharedPreferenceValue(158));
            } else if(customerIdFromProductsScreen == -1){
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
     * Keeps the field and the on-screen card label in step.
     */
    private void setCardNumber(String cardNumber) {
        this.cardNumber  = cardNumber;
        TextView cardDetailsText = (TextView)findViewById(R.id.labelCustDetailsCardDetails);
        cardDetailsText.setText
                (getResources().getString(R.string.cardNumber) + cardNumber);
    }

    private void fetchCustomerUIDetails()
            throws PreferencesHandler.SavePreferencesException {
        FetchCustomerUIDetails customerDetailsTask = new FetchCustomerUIDetails();
        customerDetailsTask.execute(prefHandler.getSharedPreferenceValue(158));
    }
    //endregion
    //region    viewHandling
    private TextView getDatePickersView(boolean userDefaultStyleMargins) {
        EditText dateView = getEditTextView(false, userDefaultStyleMargins);
        // Not focusable, so tapping does not raise the keyboard. The text is set only through the
        // date picker opened on click.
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
     * FLAG gives a checkbox, RADIO_BTN_GROUP gives a radio group, and any other selection type
     * gives a spinner.
     */
    private View getSelectionView(CustomerFieldStruct customerField, boolean userDefaultStyleMargings){
        View view;
        String listSelectionType = customerField.getListSelectionType();
        // -1 means the field has no default value.
        int  defaultIndex= customerField.getDefaultCustomAttributeIndex();
        if(listSelectionType.compareTo("FLAG") == 0){
            CheckBox checkboxView = getCheckboxView(userDefaultStyleMargings);
            view = checkboxView;
            if (defaultIndex != -1) {
                CustomAttributeValueListDTO customAttrFieldValue =
                        customerField.getCustomAttrFieldValue(defaultIndex);
                // The flag is checked only when the default value is exactly "1".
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
            for (int vIterator = 0; vIterator < customerField.getCustomAttributeSize(); vIterator++) {
                RadioButton radioButton = new RadioButton(this);
                // RadioGroup.check selects by id, and buttons created in code have none, so each
                // is given one here.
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
     * Builds a spinner for a list field. Custom attributes use their own values, and the named
     * fields use the address type, state, country or contact type lists, which must already be
     * loaded.
     */
    private View getListSpinnerView(CustomerFieldStruct customerField, boolean userDefaultStyleMargings){
        View view;
        int listIterator = 0;
        Spinner spinner = getSpinnerView(userDefaultStyleMargings);
        ArrayAdapter<?> arrayAdapter;
        if(customerField.isCustomAttribute()){
            ArrayList<CustomAttributeValueListDTO> customAttributeValues =
                    customerField.getCustomAttributesDTO().getValuesList();
            int defaultCAIndex = customerField.getDefaultCustomAttributeIndex();
            if (defaultCAIndex != -1) {
                listIterator = defaultCAIndex;
            }
            else {
                // With no default, a blank entry with value id -1 is put first so the spinner
                // starts empty. The check on the first entry keeps repeated builds from stacking
                // blanks, because the list belonging to the field is changed in place. For
                // example, [A, B] becomes [blank, A, B].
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
            List<String> fValues = customerField.getFieldValues();
            // Plain value lists get one leading "" unless they already start with one. An empty
            // list stays empty.
            if(fValues.size()>0 && !"".equals(fValues.get(0)))
                fValues.add(0,"");
            arrayAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_item, fValues);
        }
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        // For CUSTOMERTYPE the selection is one position past the default index, so with no
        // default it is position 1. If a blank was prepended, position 1 is the first real value.
        if(customerField.getFieldName().equals("CUSTOMERTYPE"))
            spinner.setSelection(listIterator+1);
        else
            spinner.setSelection(listIterator);
        view = spinner;
        return view;
    }

    //View Handling members
    public void handleDateSelection(View currentView) {
        try {
            final EditText currentEditText = (EditText)currentView;
            final Calendar calendar = Calendar.getInstance();

            // Text that cannot be parsed in uiDateFormat is ignored, and the picker opens on
            // today.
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
                                    Date selectedDate = convertToDatePickerFormat(currentyear, monthOfYear, dayOfMonth, 0, 0, 0);
                                    // A picked date is midnight of that day, so today is never
                                    // after now and is accepted, while tomorrow or later is
                                    // rejected.
                                    if(selectedDate.after(new Date())){
                                        TalreroAlertDialog invalidDate = new TalreroAlertDialog(CustomerActivity.this,
                                                getResources().getString(R.string.invalidDateCaption),
                                                getResources().getString(R.string.invalidDateValueGreaterthanCurrent)
                                                );
                                        invalidDate.setPositiveButton(getResources().getString(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        // OK reopens the picker on the same field, so the
                                                        // user stays in the picker until a date not in the
                                                        // future is chosen or the picker is cancelled.
                                                        handleDateSelection(currentView);
                                                    }
                                                });
                                        invalidDate.show();
                                    }
                                    else{
                                        // The same uiDateFormat is used for parsing, so the text
                                        // round-trips. 5 March 2020 becomes "05-03-2020", or
                                        // "05-03" when the year is hidden.
                                        currentEditText.setText(
                                                new SimpleDateFormat(uiDateFormat).
                                                        format(selectedDate)
                                        );
                                    }

                                }
                            }, currentYear, currentMonth, currentDay);
            scheduledDateToPicker.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling clears the field instead of keeping its previous value.
                            currentEditText.setText("");
                        }
                    }
            );
            // Hides the picker's year column, looked up by the platform's "year" id, when dates
            // are shown without a year.
            if(uiDateFormat.compareTo(UI_DATE_FORMAT_WITHOUT_YEAR) == 0)
                scheduledDateToPicker.getDatePicker().findViewById(
                        getResources().getIdentifier("year", "id", "android")).setVisibility(View.GONE);
            scheduledDateToPicker.show();
        }
        catch(Exception e){
            TalreroAlertDialog setTimeFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.setDateFailedCaption),
                    getResources().getString(R.string.exceptionTitle)+e.getMessage());
            setTimeFailed.show();
        }
    }

    /**
     * Builds a Date from picker values. The month is 0-based, as in Calendar.
     */
    private Date convertToDatePickerFormat(int year, int month, int day, int hour, int min, int sec){
        Calendar cal  = Calendar.getInstance();
        // Zeroing the calendar first clears the milliseconds, which set(year, month, day, h, m, s)
        // leaves untouched. A pick of 5 March therefore becomes exactly 00:00:00.000 local time,
        // not midnight plus the current milliseconds.
        cal.setTimeInMillis(0);
        cal.set(year, month, day, hour, min, sec);
        Date date = cal.getTime();
        return date;
    }

    private CheckBox getCheckboxView(boolean userDefaultStyleMargins){
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.StandardCheckBox);
        TableRow.LayoutParams gridLayoutParams= new TableRow.LayoutParams(contextThemeWrapper, null);
        // Margins are in pixels: 0 left and right, 1 top and bottom. They are applied only when
        // the style's own margins are not wanted.
        if(!userDefaultStyleMargins)
            gridLayoutParams.setMargins(row_view_left_margin, row_view_top_margin,row_view_right_margin, row_view_bottom_margin);

        CheckBox checkBox  = new CheckBox(contextThemeWrapper);
        checkBox.setWidth(standardColumnWidth);
        checkBox.setGravity(Gravity.TOP);
        checkBox.setTextAppearance(contextThemeWrapper, R.style.StandardCheckBox);
        checkBox.setLayoutParams(gridLayoutParams);
        return checkBox;
    }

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
        // Numeric fields get the number keyboard. The text is not checked to be numeric.
        if(isNumeric)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        return editText;
    }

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
}
