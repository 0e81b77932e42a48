package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.CustomersList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen for customer details and customer search. callSaveCustomer marks a save that is waiting
 * for the phone number check to finish.
 */
public class CustomerActivity extends FoundationActivity {

    private DeviceEnvironment   deviceEnvironment;
    private PreferencesHandler  prefHandler;

    boolean                     callSaveCustomer = false;
    AlertDialog                 searchCustomerDialog;
    String                      uiDateFormat = "";

    /**
     * Unchecks the box without running its change handler. The listener is removed, the state is
     * set, then the listener is put back. The caller must pass the box's own listener, or a
     * different handler ends up attached.
     */
    private void unCheckWithoutEvent( CheckBox checkBox, CompoundButton.OnCheckedChangeListener listener) {

        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked( false );
        checkBox.setOnCheckedChangeListener(listener);

    }/* unCheckWithoutEvent() */

    /**
     * Finds the input view of the row whose CustomerFieldStruct tag has this field name. Every
     * child must be a TableRow with such a tag, and the input must be its second child. The first
     * match wins, and null is returned if no row matches.
     */
    private View getViewInParent(TableLayout parentLayout, String fieldName) {

        View matchingView = null;

        int viewCount = parentLayout.getChildCount();
        // The matchingView test in the condition ends the loop at the first hit.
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
     * An empty dateString clears the field. Anything else is parsed from the database format and
     * shown in uiDateFormat. A null dateString fails on compareTo, and a value that cannot be
     * parsed passes its ParseException to the caller.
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
     * Picks the input widget from the field type. The match is exact and case-sensitive, and any
     * type not listed falls back to a plain text box.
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

            // Custom-attribute lists get a selection view; all other lists get a spinner.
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
     * "DUPLICATE" asks the user whether to keep the number. "OK" goes on silently. Any other
     * result is taken as an error text and shown as it is.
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
                    // OK keeps the duplicate number and goes on with a save that was waiting for
                    // this check.
                    if( callSaveCustomer ) {

                        // The flag is cleared before saving so that a later validation result
                        // cannot start the same save again.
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
     * Builds the search pop-up: name, phone and email rows above a results table that scrolls both
     * ways.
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
            // Labels need ids so that the RIGHT_OF rule on the entry field can find them.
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
            emailIdEntryField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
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

            // Search gets a null listener here and its real handler in onShow. A button listener
            // set through the builder closes the dialog, but this one must stay open to show
            // errors and results.
            searchCustomerAlert.setPositiveButton(getResources().getString(R.string.search), null);
            searchCustomerAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.cancel();
                }
            });

            searchCustomerAlert.setView(searchCustomerMainLayout);
            // Tapping outside or pressing back does not close the dialog; only Cancel does.
            searchCustomerAlert.setCancelable(false);

            searchCustomerDialog = searchCustomerAlert.create();
            searchCustomerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    // getButton only returns the button once the dialog has been shown, so this is
                    // done in onShow.
                    Button searchButton = searchCustomerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    searchButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            try {

                                // At least one search field must be filled. Text made only of
                                // spaces counts as filled.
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

                                // Old results are removed before the new fetch so the two sets
                                // never mix in the table.
                                TableLayout customersTableLayout = (TableLayout) searchCustomerDialog.findViewById(R.id.customersTableLayout);
                                customersTableLayout.removeAllViews();

                                FetchCustomersTask fetchCustomersTask = new FetchCustomersTask();
                                fetchCustomersTask.execute(new String[]{loginId, macAddress, customerName, phoneNumber, emailId});
                            } catch (Exception e) {

                                // "" + getMessage() shows the text "null" when the exception has
                                // no message.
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
     * Any status other than "OK" becomes the message of the failure alert, so both failure paths
     * use the same alert.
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
     * Styles a header cell. It matches applyEffectsToView except for bold text. A width of -1
     * keeps the layout's own width, and any other value is a fixed width in pixels.
     */
    private TextView createHeaderTextViewObject(TextView textViewField, String textToDisplay, int width) {

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        // Margins and padding are in pixels. The text size of 17 is in scaled pixels.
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
     * Styles a data cell to line up with the header cells. A width of -1 leaves the width to the
     * layout.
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

}/* class CustomerActivity */
