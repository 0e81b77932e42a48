package com.talrero.handheldapp;

import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.customer.CustomAttributeValueListDTO;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.address.AddressDTO;
import com.talrero.parafaithhlibrary.customer.address.AddressTypeDTO;
import com.talrero.parafaithhlibrary.customer.address.AddressTypeList;
import com.talrero.parafaithhlibrary.customer.address.country.CountryDTO;
import com.talrero.parafaithhlibrary.customer.address.country.CountryList;
import com.talrero.parafaithhlibrary.customer.address.state.StateDTO;
import com.talrero.parafaithhlibrary.customer.address.state.StateList;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.Utilities;
import java.util.ArrayList;

public class CustomerActivity extends FoundationActivity  {

    private CountryList countryList;
    private StateList stateList;
    private AddressTypeList addressTypeList;

    private CustomerFieldList customerFields;
    private CustomerDTO customerDTO;

    /**
     * Adds one address row built from every given field, tagged with its AddressDTO. A null
     * addressDTO gives a blank row with defaults.
     */
    private void addAddressRow(ArrayList<CustomerFieldStruct> addressFields, AddressDTO addressDTO) throws Exception {

        TableLayout addressLayout = (TableLayout) findViewById(R.id.addressTable);
        TableRow tableRow = getTableRow();
        tableRow.setTag(addressDTO);

        for (int aFIterator = 0; aFIterator < addressFields.size(); aFIterator++) {

            CustomerFieldStruct addressFieldStruct = addressFields.get(aFIterator);

            View customerDetailsField = getView(addressFieldStruct, false);
            // ACTIVE defaults to checked so a blank row (null addressDTO) starts active. With a
            // DTO, the FLAG branch below overwrites it with the stored value.
            if (addressFieldStruct.getFieldName().compareTo("ACTIVE") == 0)
                ((CheckBox) customerDetailsField).setChecked(true);

            if (addressDTO != null) {


                if (addressFieldStruct.getFieldType().compareTo("FLAG") == 0) {

                    boolean checkboxValue = (boolean) addressDTO.getAddressFieldValue(addressFieldStruct);
                    ((CheckBox) customerDetailsField).setChecked(checkboxValue);
                } else
                    if (addressFieldStruct.getFieldType().compareTo("LIST") == 0) {
                        // This stays 0 when the stored id is -1 or not found, so the spinner falls
                        // back to its first entry.
                        int selectedIndex = 0;
                        if (addressFieldStruct.getFieldName().compareTo("ADDRESS_TYPE") == 0) {

                            String fieldValue = (String) addressDTO.getAddressFieldValue(addressFieldStruct);
                            AddressTypeDTO addressTypeDTO = addressTypeList.getAddressTypeByName(fieldValue);

                            if (addressDTO != null)
                                selectedIndex = addressTypeList.indexOf(addressTypeDTO);
                        } else if (addressFieldStruct.getFieldName().compareTo("STATE") == 0) {

                            // The value is read through toString and parsed, so a non-numeric
                            // value throws NumberFormatException out of this method. -1 means no
                            // state is stored.
                            int vluId = Integer.parseInt(addressDTO.getAddressFieldValue(addressFieldStruct).toString());
                            if (vluId != -1) {

                                StateDTO stateDTO = stateList.getStateById(vluId);
                                if (stateDTO != null)
                                    selectedIndex = stateList.indexOf(stateDTO);
                            }
                        } else if (addressFieldStruct.getFieldName().compareTo("COUNTRY") == 0) {

                            int vluId = Integer.parseInt(addressDTO.getAddressFieldValue(addressFieldStruct).toString());
                            if (vluId != -1) {

                                CountryDTO countryDTO = countryList.getCountryById(vluId);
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

        // A row is added only if it has views, so an empty field list adds nothing.
        if (tableRow.getChildCount() > 0)
            addressLayout.addView(tableRow);
    }

    /**
     * Both tables are cleared before rebuilding, so repeated calls do not duplicate rows. An empty
     * field list hides the whole address tab.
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

                // Address rows are added only for existing customers, and only when the header got
                // at least one valid column.
                if (customerDTO.isExistingCustomer()) {
                    int count = customerDTO.getAddressCount();
                    for (int aIterator = 0; aIterator < count; aIterator++)
                        addAddressRow(fields, (AddressDTO) customerDTO.getProfileDTO().getAddressList().get(aIterator));
                }
            }

            Button addressButton = (Button) findViewById(R.id.addressTabButton);
            addressButton.setVisibility(View.VISIBLE);
            // enableLayout toggles visibility, so this click opens the address section only if it
            // was GONE beforehand.
            addressButton.performClick();
        }
    }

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
                // When the custom attribute section opens from a user click (tag null), the main
                // scroll view jumps to the bottom so the new rows are visible. A tagged click
                // skips the scroll and falls through to clear the tag.
                if (enableLayout((Button)view, findViewById(R.id.customAttributeLayoutWrapper)) && view.getTag() == null) {
                    autoScrollToBottom(R.id.customerDetailsHostVScrollView, View.FOCUS_DOWN);
                    break;
                }
                view.setTag(null);
                break;
        }
    }

    /**
     * Toggles the wrapper and its plus/minus icon. Returns true when the wrapper became visible.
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
     * Returns the input view (child 1, after the label) of the generic personal info row tagged
     * with fieldName, or null if none matches. Untagged rows are skipped.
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
     * Builds the personal info and custom attribute tables from fields. For existing customers it
     * fills them from customerDTO. An empty list hides both sections.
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

            personalInfoWrapperLayout.getViewTreeObserver()
                                        .addOnGlobalLayoutListener(new LayoutSizeListener(personalInfoWrapperLayout));

            customAttributeLayoutWrapper.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutSizeListener(customAttributeLayoutWrapper));

            final ScrollView mainParentScrollView = (ScrollView) findViewById(R.id.customerDetailsHostVScrollView);
            final NestedScrollView pIScrollView = (NestedScrollView) findViewById(R.id.personalInfoTableVScrollView);

            // Touching the outer scroll view lets the inner view's parent intercept again.
            mainParentScrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    pIScrollView.getParent().requestDisallowInterceptTouchEvent(false);

                    return false;
                }
            });

            // Touching the inner table stops the outer scroll view from stealing the gesture, so
            // the table scrolls. Returning false leaves normal handling intact.
            pIScrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    return false;
                }
            });

            final TableLayout pIGenericLayout = (TableLayout) findViewById(R.id.personalInfoTable);
            // Both tables are cleared so repeated calls rebuild rather than append.
            pIGenericLayout.removeAllViews();

            TableLayout pICustomAttributeLayout = (TableLayout) findViewById(R.id.personalInfoCustomAttributeTable);
            pICustomAttributeLayout.removeAllViews();

            for (int fIterator = 0; fIterator < fields.size(); fIterator++) {

                CustomerFieldStruct customerField = fields.get(fIterator);
                if (customerField.isValidField()) {

                    TableRow tableRow = new TableRow(this);
                    TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    tableRow.setLayoutParams(tableRowParams);
                    tableRow.setTag(customerField);

                    TextView customerDetailsLabel = getStandardLabel(R.style.LeftTextBox, true);

                    String fieldName = customerField.getFieldName();
                    // Only the label changes; the row tag keeps the original field name for
                    // lookups.
                    if (fieldName.compareTo("CUSTOMER_NAME") == 0)
                        fieldName = "FIRST_NAME";
                    // For example, "DATE_OF_BIRTH" becomes "DATE OF BIRTH" before capitalizing,
                    // and a mandatory field then gets ":*" appended instead of ":".
                    String displayFieldName = Utilities.capitalizeString(fieldName.replace('_', ' '));
                    displayFieldName = displayFieldName + (customerField.isMandatoryField() ? ":*" : ":");
                    customerDetailsLabel.setText(displayFieldName);

                    View customerFieldView = getView(customerField, true);

                    // The mode spinner starts disabled. For existing customers it is re-enabled
                    // from isOptInPromotions, and afterwards the OPT_IN_PROMOTIONS checkbox drives
                    // it.
                    if (customerField.getFieldName().compareTo("OPT_IN_PROMOTIONS_MODE") == 0)
                        customerFieldView.setEnabled(false);

                    if (customerDTO.isExistingCustomer()) {

                        if (customerField.isCustomAttribute()) {
                            if (customerFieldView instanceof EditText) {

                                String value = customerDTO.getPIFieldValue(customerField).toString();
                                if (customerField.getFieldType().compareTo("DATE") == 0)
                                    setDateToField((EditText) customerFieldView, value);
                                else
                                    ((EditText) customerFieldView).setText(value);
                            } else {

                                // -1 means no stored value, and an empty string keeps it at -1.
                                int cAttrFieldId = -1;
                                String caValue = customerDTO.getPIFieldValue(customerField).toString();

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
                                            // The custom attribute value index is used directly as
                                            // the radio child index, so radio buttons must be in
                                            // the same order as the attribute values.
                                            radioGroup.check(((RadioButton) radioGroup.getChildAt(valueIndex)).getId());
                                        }
                                    } else if (customerFieldView instanceof CheckBox) {

                                        CustomAttributeValueListDTO attributeValue = customerField.getCustomAttributeValue(cAttrFieldId);
                                        // The checkbox is checked only when the stored attribute
                                        // value is exactly "1"; it stays unchecked otherwise.
                                        if (attributeValue != null && attributeValue.getValue().compareTo("1") == 0)
                                            ((CheckBox) customerFieldView).setChecked(true);
                                    }
                                }
                            }
                        } else if (customerField.getFieldType().compareTo("FLAG") == 0) {

                            boolean isChecked = (boolean) customerDTO.getPIFieldValue(customerField);
                            ((CheckBox) customerFieldView).setChecked(isChecked);

                            // Once terms have been accepted, the box is locked for an existing
                            // customer.
                            if (customerField.getFieldName().compareTo("TERMS_AND_CONDITIONS") == 0 && isChecked)
                                ((CheckBox) customerFieldView).setEnabled(false);
                        } else if (customerField.getFieldType().compareTo("LIST") == 0) {

                            if (customerField.getFieldName().compareTo("OPT_IN_PROMOTIONS_MODE") == 0)
                                ((Spinner) customerFieldView).setEnabled(customerDTO.getProfileDTO().isOptInPromotions());

                            ArrayList<String> fieldValues = customerField.getFieldValues();
                            if (fieldValues != null) {

                                String fieldValue = customerDTO.getPIFieldValue(customerField).toString();
                                if (customerField.getFieldName().compareTo("GENDER") == 0) {
                                    // GENDER is stored as a code but the spinner lists display
                                    // text. "M" maps to "Male", "F" to "Female", and anything else
                                    // to "Not Set".
                                    if (fieldValue.compareTo("M") == 0)
                                        fieldValue = "Male";
                                    else if (fieldValue.compareTo("F") == 0)
                                        fieldValue = "Female";
                                    else
                                        fieldValue = "Not Set";
                                }

                                int index = -1;
                                // The first matching entry wins. With no match, the spinner keeps
                                // its default selection.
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

                    if (customerField.getFieldName().compareTo("TERMS_AND_CONDITIONS") == 0) {
                        final CheckBox termsNConditionsBox = (CheckBox) customerFieldView;
                        // The listener is attached only after the stored value has been applied,
                        // so loading an existing customer does not fire it.
                        termsNConditionsBox.setOnCheckedChangeListener(getTermsNConditionsListener(termsNConditionsBox));
                    }

                    if (customerField.getFieldName().compareTo("OPT_IN_PROMOTIONS") == 0) {
                        final CheckBox optInPromotionBox = (CheckBox)customerFieldView;
                        // This is attached after the initial value is set, for the same reason as
                        // above. Checking the box enables the mode spinner; unchecking disables it
                        // and resets it to the first entry.
                        optInPromotionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                try {
                                    //enable or disable opt promotions mode
                                    View uiView = getViewInParent(pIGenericLayout, "OPT_IN_PROMOTIONS_MODE");
                                    // If the mode row is missing, the exception path unchecks the
                                    // box without firing this listener again and shows the message
                                    // in an alert.
                                    if(uiView == null)
                                        throw new Exception(getResources().getString(R.string.cannotOptPromotionMessage) + Utilities.capitalizeString(("OPT_IN_PROMOTIONS_MODE").replace('_',' ')));
                                    Spinner promotionModeListSpinner = (Spinner)uiView;
                                    promotionModeListSpinner.setEnabled(isChecked);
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

                    // This runs after the per-type setup, so a configured disabled field stays
                    // disabled even where the code above enabled it.
                    if (customerFields.isDisabledField(customerField.getFieldName()))
                        customerFieldView.setEnabled(false);

                    tableRow.addView(customerDetailsLabel);
                    tableRow.addView(customerFieldView);

                    // Custom attribute rows go to their own table, so getPersonalInfoUIView never
                    // finds them.
                    if (customerField.isCustomAttribute())
                        pICustomAttributeLayout.addView(tableRow);
                    else
                        pIGenericLayout.addView(tableRow);
                }
            }

            Button personalInfoButton = (Button) findViewById(R.id.personalInfoTabButton);
            personalInfoButton.setVisibility(View.VISIBLE);
            // This is a toggle click like the address tab, so it opens the section only if it was
            // hidden.
            personalInfoButton.performClick();

            if (pICustomAttributeLayout.getChildCount() > 0) {
                personalInfoCustomerAttrMainLayout.setVisibility(View.VISIBLE);

                Button caButtton = (Button) findViewById(R.id.customAttrTabButton);
                caButtton.setVisibility(View.VISIBLE);

                caButtton = (Button) findViewById(R.id.customAttrTabButton);
                // The tag marks this as a programmatic click, so the handler skips its auto-scroll
                // once and then clears the tag.
                caButtton.setTag(1);
                caButtton.performClick();

                final NestedScrollView caScrollView = (NestedScrollView) findViewById(R.id.customAttributeTableVScrolView);
                // This replaces the outer touch listener set earlier, because a view holds only
                // one. When custom attributes exist, touching the outer scroll view re-allows
                // interception on the custom attribute scroll view's parent instead of the
                // personal info one's.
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
}
