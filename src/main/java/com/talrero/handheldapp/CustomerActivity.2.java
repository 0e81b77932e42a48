package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.contact.ContactDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PicassoImageCache;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.util.ArrayList;

public class CustomerActivity extends FoundationActivity {

    private String cardNumber = "";

    private CustomerDTO customerDTO;

    private PreferencesHandler prefHandler;
    private ContactTypeList contactTypeList;
    private CustomerFieldList customerFields;
    /**
     * -1 equals the MATCH_PARENT layout value, so header cells fill their parent unless this is
     * set.
     */
    private int standardColumnWidth = -1;
    /**
     * -1 means the screen was not opened from the products screen.
     */
    private int customerIdFromProductsScreen = -1;
    private CompoundButton.OnCheckedChangeListener termsNConditionsListener = null;
    private DeviceEnvironment deviceEnvironment;

    /**
     * Pixel margins applied to each header cell.
     */
    int row_view_left_margin = 0;
    int row_view_top_margin = 1;
    int row_view_right_margin = 0;
    int row_view_bottom_margin = 1;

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
            // Any certificate error cancels the load instead of proceeding.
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
        // The listener is built once and cached. The checkbox captured is the one passed on the
        // first call, and later calls return the same instance whatever box they pass.
        if (termsNConditionsListener == null) {
            termsNConditionsListener = new CompoundButton.OnCheckedChangeListener() {

                // This is shared by every dialog this listener opens. It is replaced each time a
                // new terms dialog is shown.
                AlertDialog alertObject = null;

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking the box never prompts; only checking it opens the terms dialog.
                    if (isChecked) {
                        try {

                            String tNCImagePath = prefHandler.getSharedPreferenceValue(169);

                            if (Utilities.isNullOrEmpty(tNCImagePath)) {
                                throw new Exception(getResources().getString(R.string.termsAndConditionError));
                            } else {
                                TalreroAlertDialog tnCAlert = new TalreroAlertDialog(
                                        CustomerActivity.this,
                                        getResources().getString(R.string.termsAndConditionsText),
                                        "");

                                // This drops everything up to and including the first backslash,
                                // then turns the remaining backslashes into slashes. For example,
                                // "a\b\c.png" becomes "b/c.png". With no backslash, indexOf gives
                                // -1, so the whole string is kept.
                                tNCImagePath = tNCImagePath.substring(tNCImagePath.indexOf("\\") + 1).replace("\\", "/");
                                final String url = PicassoImageCache.getImageDownloadPath(new Server(CustomerActivity.this), tNCImagePath);

                                LinearLayout mainLayout = new LinearLayout(CustomerActivity.this);
                                final Button progressBar = new Button(CustomerActivity.this);
                                progressBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                progressBar.setText(getResources().getString(R.string.waitText));
                                progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                final WebView imageDisplayView = new WebView(CustomerActivity.this) {
                                    private int mMinDistance = 0;

                                    @Override
                                    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                                        super.onScrollChanged(l, t, oldl, oldt);
                                        // The "I Agree" button is enabled once the page is
                                        // scrolled to within mMinDistance pixels of its bottom.
                                        // For example, with a content range of 2000, a height of
                                        // 800 and t at 1200, the gap is 0 and the button turns on.
                                        // This relies on alertObject having been set by show().
                                        if ((computeVerticalScrollRange() - (getHeight() + t)) <= mMinDistance)
                                            alertObject.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                                    }
                                };

                                imageDisplayView.getSettings().setBuiltInZoomControls(true);
                                // Pinch zoom stays available while the on-screen buttons are
                                // hidden.
                                imageDisplayView.getSettings().setDisplayZoomControls(false); // Hides the zoom controls
                                imageDisplayView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                Target picassoTarget = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                        // The image is fetched through Picasso first. Only on
                                        // success does the WebView load the same URL for scrolling
                                        // and zooming.
                                        loadUrl(progressBar, imageDisplayView, url);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable d) {
                                        TalreroAlertDialog tncLoadFailed;
                                        // On failure, pressing Close dismisses the terms dialog
                                        // and unchecks the box before the error is shown.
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
                                // Picasso holds a Target only by a weak reference. Tagging it on
                                // the view keeps it reachable until the image callback fires.
                                imageDisplayView.setTag(picassoTarget);
                                imageDisplayView.setWebViewClient(new TnCImageClient(progressBar, imageDisplayView));

                                PicassoImageCache picassoImageCache = new PicassoImageCache(CustomerActivity.this);
                                picassoImageCache.loadImage(url, picassoTarget);

                                mainLayout.addView(progressBar);
                                mainLayout.addView(imageDisplayView);
                                // The wait button stays visible and the WebView stays hidden until
                                // onPageFinished swaps them.
                                progressBar.setVisibility(View.VISIBLE);
                                imageDisplayView.setVisibility(View.GONE);
                                tnCAlert.setView(mainLayout);
                                tnCAlert.setCancelable(false);
                                // Accepting leaves the box checked; nothing else is recorded here.
                                tnCAlert.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                // The listener is captured so Close can uncheck the box without
                                // firing this listener again.
                                final CompoundButton.OnCheckedChangeListener o = this;
                                tnCAlert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        unCheckWithoutEvent(termsNConditionsBox, o);
                                    }
                                });

                                alertObject = tnCAlert.show();
                                // The positive button starts disabled so the user must scroll to
                                // the end first. This has to follow show(), because AlertDialog
                                // buttons do not exist before the dialog is shown.
                                alertObject.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        } catch (Exception e) {
                            // Any failure, including a missing image path, reverts the checkbox
                            // silently before the reason is reported.
                            unCheckWithoutEvent(termsNConditionsBox, this);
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
        // The wait text switches to loading while the WebView fetches the page.
        progressBar.setText(getResources().getString(R.string.loadingText_));
        imageDisplayView.loadUrl(dataURL);
    }

    private void handleFetchCustomer(String status) {
        try {
            // Only an exact "OK" proceeds. Any other status becomes the error message, and a null
            // status ends up in the same dialog.
            if (status.compareTo("OK") == 0) {
                // The stored card number is re-applied before the UI details are fetched.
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
            // Only an exact "OK" builds the layouts and enables the buttons.
            if (resultOfWSCall.compareTo("OK") == 0) {
                // These group names must match the keys used by CustomerFieldList.
                populateContactLayout(this.customerFields.getFields("Contact"));
                populateAddressLayout(this.customerFields.getFields("Address"));
                populatePILayout(this.customerFields.getFields("Personal Info"));

                findViewById(R.id.saveCustomerDetails).setEnabled(true);
                findViewById(R.id.clearCustomerDetails).setEnabled(true);
                findViewById(R.id.sendVerificationCode).setEnabled(customerDTO.isExistingCustomer());
                findViewById(R.id.verifyCustomerDetails).setEnabled(customerDTO.isExistingCustomer());
                // Lookup is offered only for new customers, while sending and verifying codes need
                // an existing one.
                findViewById(R.id.lookUpCustomers).setEnabled(!customerDTO.isExistingCustomer());

                // When the screen was opened from products, lookup stays enabled even for an
                // existing customer.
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

    private void autoScrollToBottom(int scrollViewId, int scrollDirection) {
        final ScrollView scrollview = ((ScrollView) findViewById(scrollViewId));
        // Posting defers the scroll until after the pending layout pass, so the new content height
        // is known.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.fullScroll(scrollDirection);
            }
        });
    }

    private void addContactRow(ArrayList<CustomerFieldStruct> contactFields, ContactDTO contactDTO) throws ParseException {

        TableLayout contactLayout = (TableLayout) findViewById(R.id.contactTable);
        TableRow tableRow = getTableRow();
        // Existing rows carry their ContactDTO; rows added by the user carry null.
        tableRow.setTag(contactDTO);

        for (int aFIterator = 0; aFIterator < contactFields.size(); ++aFIterator) {
            final CustomerFieldStruct contactFieldStruct = contactFields.get(aFIterator);
            final View customerDetailsField = getView(contactFieldStruct, false);

            // ACTIVE defaults to checked for new rows. An existing contact's value then overrides
            // it below.
            if (contactFieldStruct.getFieldName().compareTo("ACTIVE") == 0)
                ((CheckBox) customerDetailsField).setChecked(true);

            if (contactDTO != null) {
                if (contactFieldStruct.getFieldType().compareTo("FLAG") == 0) {
                    // The view casts assume FLAG maps to a CheckBox, LIST to a Spinner and
                    // everything else to an EditText. A null FLAG value fails on unboxing.
                    boolean checkboxValue = (Boolean) contactDTO.getContactFieldValue(contactFieldStruct);
                    ((CheckBox) customerDetailsField).setChecked(checkboxValue);
                } else if (contactFieldStruct.getFieldType().compareTo("LIST") == 0) {
                    // Only CONTACT_TYPE maps its value to an index. Other lists, and unknown type
                    // names, stay on the first item.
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

            if (contactFieldStruct.getFieldName().compareTo("CONTACT_TYPE") == 0) {
                ((Spinner) customerDetailsField).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        String contactType = contactTypeList.get(position).getName();
                        if (contactType.compareTo("PHONE") == 0 || contactType.compareTo("EMAIL") == 0) {
                            TableRow parentRow = (TableRow) ((Spinner) customerDetailsField).getParent();
                            // Child index 2 is taken as the second attribute field, so this
                            // depends on the column order of the contact table fields.
                            final EditText attribute2View = (EditText) parentRow.getChildAt(2);
                            // For PHONE and EMAIL the second attribute is cleared and locked.
                            // Other types re-enable it but leave its text as it is.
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
            if (contactFieldStruct.getFieldName().compareTo("ATTRIBUTE_1") == 0) {
                customerDetailsField.setOnFocusChangeListener(contactAttr1FocusChangeListener);
            }
            tableRow.addView(customerDetailsField);
        }

        // A row with no fields is never added to the table.
        if (tableRow.getChildCount() > 0)
            contactLayout.addView(tableRow);
    }

    private TextView getTableHeaderView(CustomerFieldStruct customerField) {
        TextView headerColumnView = getEditTextView(false, false);
        headerColumnView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        headerColumnView.setFocusable(false);
        headerColumnView.setFocusableInTouchMode(false);
        headerColumnView.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        // The cast requires the view to carry TableRow.LayoutParams already.
        TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) headerColumnView.getLayoutParams();
        layoutParams.width = standardColumnWidth;
        layoutParams.setMargins(row_view_left_margin, row_view_top_margin, row_view_right_margin, row_view_bottom_margin);
        headerColumnView.setLayoutParams(layoutParams);
        headerColumnView.setTypeface(headerColumnView.getTypeface(), Typeface.BOLD);
        String displayFieldName = Utilities.capitalizeString(customerField.getFieldName().replace('_', ' '));
        // Fields with validation type "M" get a trailing "*". Underscores become spaces before
        // capitalising.
        displayFieldName += "M".equals(customerField.getFieldValidationType()) ? "*" : "";
        headerColumnView.setText(displayFieldName);
        return headerColumnView;
    }

    private void populateContactLayout(ArrayList<CustomerFieldStruct> fields) throws ParseException {
        RelativeLayout contactMainLayout = (RelativeLayout) findViewById(R.id.contactTabMainLayout);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contactTableWrapper);

        // With no contact fields the whole contact tab is hidden.
        if (fields.size() == 0) {
            contactMainLayout.setVisibility(View.GONE);
        } else {
            contactMainLayout.setVisibility(View.VISIBLE);

            TableLayout contactHeaderLayout = (TableLayout) findViewById(R.id.contactTableHeader);
            TableLayout contactLayout = (TableLayout) findViewById(R.id.contactTable);

            // Both tables are cleared first so a repeated fetch does not duplicate headers or
            // rows.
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
            // Contact rows are added only when at least one valid header column exists.
            if (tableRow.getChildCount() > 0) {
                contactHeaderLayout.addView(tableRow);
                if (customerDTO.isExistingCustomer()) {
                    // This assumes the contact count does not exceed the size of the profile's
                    // contact list.
                    int count = customerDTO.getContactCount();
                    for (int cIterator = 0; cIterator < count; ++cIterator) {
                        addContactRow(columnFields, customerDTO.getProfileDTO().getContactList().get(cIterator));
                    }
                }
            }
            Button contactTabButton = (Button) findViewById(R.id.contactTabButton);
            contactTabButton.setVisibility(View.VISIBLE);
            // This selects the contact tab as the initially shown one.
            contactTabButton.performClick();
        }
    }

    public void handleAddRow(View view) {
        try {

            if (view.getId() == R.id.addAddressRowBtn) {
                ArrayList<CustomerFieldStruct> addressFields = customerFields.getFields("Address");
                // Rows are added only when the group has fields. Contact rows use the contact
                // table columns, not the "Contact" group list.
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
        // Only an exact "Black" selects the dark line colour; any other value gets the white-theme
        // colour.
        return "Black".equals(deviceEnvironment.getThemeBackgroundType()) ?
                getColor(R.color.trx_line_background_black_theme) :
                getColor(R.color.trx_line_background_white_theme);
    }

    private TableRow getTableRow() {
        TableRow tableRow;
        tableRow = new TableRow(this);
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels and match the one-pixel top and bottom header-cell margins.
        tableRowParams.setMargins(0, 1, 0, 1);
        tableRow.setLayoutParams(tableRowParams);
        tableRow.setGravity(Gravity.TOP);
        return tableRow;
    }
}
