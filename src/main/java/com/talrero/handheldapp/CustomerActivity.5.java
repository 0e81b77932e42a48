package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.card.cardcode.CardCoreDTO;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreList;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.CustomersList;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeDTO;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Customer lookup and details screen. cardNumber, when non-empty, takes priority over a selected
 * customer's stored card. caller decides what happens after a survey result returns.
 */
public class CustomerActivity extends FoundationActivity
{
    private CustomerDTO customerDTO;
    private TalreroFormatter talreroFormatter;
    AlertDialog searchCustomerDialog;
    boolean callSaveCustomer = false;

    private String cardNumber = "";

    private String caller = "";
    private boolean isSurveyPresented = false;
    String uiDateFormat = "";

    //method to create table for customersList
    private void createTableLayout(CustomersList customers) throws ParseException
    {
        TableLayout customersTableLayout = searchCustomerDialog.findViewById(R.id.customersTableLayout);
        // Clears earlier search results so a repeated search replaces the rows instead of adding
        // to them.
        customersTableLayout.removeAllViews();

        // This list sets the column order for both the header and every body row. Each row builds
        // its cells by walking the same list, so any change here changes both together.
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

        // An empty result only shows an alert. The table stays empty because it was cleared above.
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
                // CUSTOMER_NAME is headed as "FIRST_NAME". Underscores become spaces before
                // capitalizeString, so "LAST_NAME" is passed as "LAST NAME".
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
                // The row carries its CustomerDTO so the click handler can read the customer
                // straight from the clicked view.
                row.setTag(customerDTO);

                for (int cIterator = 0; cIterator < lookupColumns.size(); cIterator++)
                {
                    String fieldName = lookupColumns.get(cIterator);
                    TextView column = new TextView(this);
                    String value = customerDTO.getPIFieldValue(new CustomerFieldStruct(fieldName,
                            new ArrayList<String>(),
                            "TEXT",
                            null,
                            "N",
                            999)).toString();
                    // Birth date and anniversary are shown in uiDateFormat, and empty values are
                    // left as they are. The last-updated date is formatted without uiDateFormat.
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
                        // Closes the search dialog before the screen reloads for the chosen
                        // customer.
                        searchCustomerDialog.dismiss();
                        TableRow selectedRow = (TableRow) view;
                        CustomerActivity.this.customerDTO = (CustomerDTO) selectedRow.getTag();
                        // A card number already held by the activity wins and is written onto the
                        // customer. Otherwise the customer's own card is used. If neither exists,
                        // the current card number stays unchanged.
                        if(cardNumber != null && cardNumber.compareTo("") != 0){
                            CustomerActivity.this.customerDTO.setCardNumber(cardNumber);
                            setCardNumber(cardNumber);
                        }else if(CustomerActivity.this.customerDTO.getCardNumber() != null && CustomerActivity.this.customerDTO.getCardNumber().compareTo("") != 0){
                            setCardNumber(CustomerActivity.this.customerDTO.getCardNumber());
                        }
                        // Hides all detail sections so the previous customer's data is not shown
                        // while details load.
                        resetScreen();
                        handleCustomerDetailsServerCall("OK");
                    }
                });
                customersTableLayout.addView(row);
            }
        }
    }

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
     * Choosing a card depends on how many cards the customer has. With more than one, the user
     * picks from a dialog. With exactly one, that card is used directly. With none, the customer
     * is selected and the card number is left unchanged. In every case the details load is only
     * started once a choice is made.
     */
    private void handleCustomerCards(String status, final CustomerDTO selectedCustomer,final CardCoreList cardCoreList)
    {
        try
        {
            // A non-OK status is thrown so that the catch below reports it in the same failure
            // alert as other errors.
            if(status.compareTo("OK")!= 0){
                throw new Exception(status);
            }

            if(cardCoreList.size() > 1){
                TalreroAlertDialog customerCardsAlert = new TalreroAlertDialog(this,
                        getResources().getString(R.string.customerCards),
                        "");
                // The dialog can't be cancelled, so the customer is only set through Submit.
                customerCardsAlert.setCancelable(false);
                // The first card starts checked, so Submit without a new tap picks index 0.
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
        // Only request 2 with result 3000 is handled. Any other result is ignored.
        if(requestCode == 2 && resultCode == 3000){
            try{
                if(caller.compareTo("ProductActivity") == 0){
                    callProductActivity();
                }else {
                    // For callers other than ProductActivity, this only records that the survey
                    // was shown.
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

    private void callProductActivity()
    {
        Intent intent = new Intent(this, ProductsActivity.class);
        // -1 means no customer. The name is added only for a customer with an id above -1.
        intent.putExtra("customerId", customerDTO == null ? -1 : customerDTO.getId());
        if(customerDTO != null && customerDTO.getId() > -1){
            intent.putExtra("customerName",customerDTO.getCustomerName());
        }
        // Returns result code 2000 to the calling activity and closes this screen.
        setResult(2000, intent);
        finish();
    }

    /**
     * A DUPLICATE result lets the user either keep the email (OK) or clear the field. Keeping it
     * continues a pending save. Any other non-OK result is shown as text. OK continues a pending
     * save.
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
                        // The flag is reset before saving so the pending save runs only once per
                        // request.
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
     * Returns true only when the focused EditText sits in a TableRow whose first child is a
     * Spinner set to PHONE or EMAIL. In that case callSaveCustomer is raised so the email
     * validation handler can resume the save, and focus is moved off the field.
     */
    private boolean validateFocusedContactType()
    {
        View viewWithFocus = getWindow().getCurrentFocus();
        boolean isContactField = false;
        if(viewWithFocus != null && viewWithFocus instanceof EditText){
            ViewParent parentView = viewWithFocus.getParent();
            if(parentView != null && parentView instanceof TableRow){
                View firstChildView = ((TableRow) parentView).getChildAt(0);
                if(firstChildView instanceof  Spinner){
                    Spinner spinnerView = (Spinner) firstChildView;
                    Object selectedItem = spinnerView.getSelectedItem();
                    if(selectedItem != null && selectedItem instanceof ContactTypeDTO){
                        ContactTypeDTO selectedContactType = (ContactTypeDTO) selectedItem;
                        if(selectedContactType.getName().compareTo("PHONE") == 0){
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
     * Turns a date typed in uiDateFormat into the DB date format.
     */
    private String getEnteredDate(String selectedValue) throws ParseException
    {
        Calendar enteredDate = Calendar.getInstance();
        enteredDate.setTime(new SimpleDateFormat(uiDateFormat).parse(selectedValue));
        // A "dd-MM" pattern carries no year, so SimpleDateFormat gives 1970. The year is then
        // pinned to 1900. For example, "25-12" becomes 25 December 1900.
        if (this.uiDateFormat.compareTo("dd-MM") == 0){
            enteredDate.set(Calendar.YEAR, 1900);
        }
        return Utilities.convertToDBDateFormat(enteredDate.getTime());
    }

    /**
     * Focus is handed to a dummy field so that the edited field really loses focus instead of
     * focus staying in place.
     */
    private void clearFocus(View viewWithFocus)
    {
        ((EditText) viewWithFocus).clearFocus();
        ((EditText) findViewById(R.id.dummyFocusableFieldInCustomerDetails)).requestFocus();
    }
}
