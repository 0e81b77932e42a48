/*
 * Lets an operator link customers who have signed waivers to the waiver-enabled lines of a
 * transaction passed in through the intent, then carries that transaction on to save, payment or
 * completion. On start it either creates the order on the server, when the transaction id is -1,
 * or looks up the customers already on the transaction. It then fills two lists: a vertical list
 * of waiver-signed customers, from a search or the latest ten, and a horizontal, page-snapping
 * list with one page per group of matching waiver products. Both list adapters get the same
 * selectedCustomers list, so customers picked in the results can be seen by the product pages.
 * Server work runs in background tasks whose post step starts the next stage. The two direct HTTPS
 * calls retry once after generateToken when they get a 401 and system credentials are stored.
 */
package com.talrero.handheldapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrero.commonactivitieslibrary.PaymentActivity;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;
import com.talrero.parafaithhlibrary.waiver.CustomerSearchParams;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKey;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKeyParams;
import com.talrero.parafaithhlibrary.waiver.FetchSecondsSinceEpoch;
import com.talrero.parafaithhlibrary.waiver.ProductsWithWaiverAndSignedCustomer;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the transaction being mapped and the views of both lists. The transaction field is read by
 * almost every step and is replaced by onActivityResult, so each step after onCreate expects it to
 * be set.
 */
public class WaiverMappingActivity extends FoundationActivity {

    private LinearLayout custSearchHeadLinearLayout, okCancelLinearLayout, searchCustomersLinearLayout;
    private RecyclerView searchCustomerResult, waiverAssignedProductsRecyclerView;
    private EditText firstNameEntryField, lastNameEntryField, phoneNumberEntryField, emailIdEntryField, waiverCodedEntryField;
    private Spinner sourceSpinner;
    /**
     * Default layout weights of the search header and the OK/Cancel bar while the search fields
     * are shown. customerSearchHeaderExpandAndCollapse restores these after a collapse that used
     * 0.475 and 0.585.
     */
    float csheaderLayoutWeight = (float) .7, okCancelLayoutWeight = (float) 0.9;
    /**
     * The one customer search that may be running. cancelRunningTask stops and clears it before a
     * new search is stored here, so this field refers to at most one search.
     */
    private DataLoadTask mTask;
    private int verticalOrientation = LinearLayout.VERTICAL, horizontalOrientation = LinearLayout.HORIZONTAL;
    private PreferencesHandler prefHandler;

    private DeviceEnvironment devEnvironment;
    Context context;
    /**
     * Spinner entry that means no source filter. While it is selected, the search adds no source
     * key.
     */
    private String noneOption = "NONE";
    /**
     * The same list object goes to the customer results adapter and to the waiver products
     * adapter, so what one adds is visible to the other. It is cleared each time a new customer
     * list is shown.
     */
    private ArrayList<CustomerDTO> selectedCustomers = new ArrayList<>();
    public WaiverAssignedProductsAdapter productsWithWaiverAdapter;
    private Transaction transaction;
    /**
     * Action chosen on the calling screen, compared case-insensitively with EXACT TENDER, PAYMENT,
     * SAVE and COMPLETE. handleTransactionType runs it after the mapping has been posted.
     */
    public String selectedTransactionType = "";
    /**
     * Result code given back to the caller when the transaction leaves this screen saved or paid.
     * setResult is called with the literal 11000, which equals this value.
     */
    public static final int RESULT_CODE = 11000;
    /**
     * Request code used to start the payment screen. onActivityResult accepts only this code and
     * reports any other as an error.
     */
    public static final int REQUEST_CODE = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is kept for adapters, layout managers and preference readers,
        // and for error strings read inside the background tasks.
        context = this.getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_customer_waiver_to_transaction);
        // Any failure while reading preferences, binding views or starting the first load is shown
        // in a dialog, and the screen stays open.
        try {
            prefHandler = new PreferencesHandler(context);
            devEnvironment = new DeviceEnvironment(context);
            initView();
            handleWaiverScreenDisplay();
        } catch (Exception e) {
            showExceptionDialog(getResources().getString(R.string.waiverMappingScreenSetUpCaption), getResources().getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
        }
    }

    /**
     * initialize the view variables
     */
    private void initView() throws Exception {
        firstNameEntryField = (EditText) findViewById(R.id.firstNameEntryField);
        lastNameEntryField = (EditText) findViewById(R.id.lastNameEntryField);
        phoneNumberEntryField = (EditText) findViewById(R.id.phoneNumberEntryField);
        emailIdEntryField = (EditText) findViewById(R.id.emailIdEntryField);
        waiverCodedEntryField = (EditText) findViewById(R.id.waiverCodedEntryField);
        sourceSpinner = (Spinner) findViewById(R.id.sourceSpinner);
        searchCustomerResult = (RecyclerView) findViewById(R.id.searchCustomerResult);
        waiverAssignedProductsRecyclerView = (RecyclerView) findViewById(R.id.waiverAssignedProductsRecyclerView);
        searchCustomersLinearLayout = (LinearLayout) findViewById(R.id.searchCustomersLinearLayout);
        custSearchHeadLinearLayout = (LinearLayout) findViewById(R.id.custSearchHeadLinearLayout);
        okCancelLinearLayout = (LinearLayout) findViewById(R.id.okCancelLinearLayout);
        // Spinner entries come from a comma-separated preference value. For example a value of
        // "A,B,C" gives three entries A, B and C, and the clear button selects index 0.
        String sourcetype = prefHandler.getSharedPreferenceValue(213);
        ArrayAdapter<String> sourceArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sourcetype.split(",")) {
            // Both the open drop-down rows and the closed spinner get white text. The cast to
            // TextView holds because the platform simple spinner layouts used here are single
            // TextViews.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
                v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTextColor(Color.WHITE);
                return v;
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextColor(Color.WHITE);
                return v;
            }
        };
        sourceArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(sourceArrayAdapter);
    }

    /**
     * handle the waiver screen data display
     */
    private void handleWaiverScreenDisplay() throws PreferencesHandler.SavePreferencesException, Server.ServerException {
        try {
            // The transaction arrives serialized with its lists held as JSON, so convertGsonToList
            // rebuilds them before use. convertListToGson is called again before it is passed to
            // any other screen.
            Bundle activityParameters = getIntent().getExtras();
            if (activityParameters != null) {
                this.transaction = (Transaction) (getIntent().getSerializableExtra("Transaction"));
                transaction.convertGsonToList();
                selectedTransactionType = (String) (getIntent().getSerializableExtra("SELECTED_TRX_METHOD"));
            }
            // A transaction id of -1 means no order exists on the server yet. For example "-1"
            // parses to -1 and takes the create-order branch, after which handleSaveOrderDisplay
            // loads the latest ten customers and builds empty waiver groups. A non-numeric id
            // throws and is shown in the dialog below.
            if (Integer.parseInt(transaction.getTrxId()) == -1) {
                // Apart from the empty strings and -1 values, the params carry the device MAC id,
                // the login id read from preference 0 and the current local time in
                // yyyy-MM-dd'T'HH:mm:ss form, for example 2000-01-31T14:05:09.
                TransactionParams transactionParams = new TransactionParams(devEnvironment.getMacId(),
                        prefHandler.getSharedPreferenceValue(0),
                        true, "", "", "", "", -1, "", -1, "", "", "",
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
                // Payments are removed from the transaction before the create-order call is made.
                transaction.setTrxPayments(null);
                CreateOrderDetailTask createOrderDetailTask = new CreateOrderDetailTask();
                createOrderDetailTask.execute(prefHandler.getSharedPreferenceValue(5), transactionParams);
            } else {
                // For an existing order, customers already on its lines are looked up by id. The
                // true flag makes onEndLoading map the found customers onto the product pages
                // instead of only listing them.
                String customerIdList = transaction.generateCustomerIdListForQueryParam();
                if (!customerIdList.isEmpty()) {
                    CustomerSearchParams customerSearchParams = new CustomerSearchParams();
                    customerSearchParams.addKeyAndValueToQueryString("customerIdList", customerIdList);
                    populateWaiverSignedCustomerList(customerSearchParams.getQueryParams(), true);
                } else {
                    // With no customers on the lines, the product pages start with no mapped
                    // customers and the customer list shows the latest ten signers.
                    populateLatestTenWaiverSignedCustomers();
                    createWaiverGroups();
                }
            }
        } catch (Exception ex) {
            showExceptionDialog(getResources().getString(R.string.orderSaveFail),
                    getResources().getString(R.string.CardDevEnvFailureMessage) + ex.getMessage());
        }
    }

    /**
     * handle the save order display
     */
    private void handleSaveOrderDisplay(String serverResponse) throws Exception {
        // Reached with "OK" from the create-order task, which moves on to the latest ten signers
        // and the empty waiver groups. Any other text is shown under the server call caption.
        if (serverResponse.compareTo("OK") == 0) {
            populateLatestTenWaiverSignedCustomers();
            createWaiverGroups();
        } else {
            showExceptionDialog(getResources().getString(R.string.TrxServerCallCaption), serverResponse);
        }
    }

    /**
     * Cancels and forgets the current search task. Setting the field to null keeps a second call
     * from cancelling the same task again.
     */
    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * create the waiver sign group for the waiver enabled products
     */
    private void createWaiverGroups() throws Exception {
        // Each group of matching waiver lines becomes one page with an empty customer list. For
        // example, two groups give two pages, each starting with no one mapped.
        ArrayList<ProductsWithWaiverAndSignedCustomer> productsWithWaiverAndSignedCustomersList = new ArrayList<>();
        ArrayList<ArrayList<TrxLineWithModifier>> groupedWaiverList = getGroupedWaiverEnabledProducts();
        for (int waiverGroupIterator = 0; waiverGroupIterator < groupedWaiverList.size(); waiverGroupIterator++) {
            ArrayList<TrxLineWithModifier> waiverGroup = groupedWaiverList.get(waiverGroupIterator);
            ProductsWithWaiverAndSignedCustomer productsWithWaiverAndSignedCustomer = new ProductsWithWaiverAndSignedCustomer(waiverGroup, new ArrayList<CustomerDTO>());
            productsWithWaiverAndSignedCustomersList.add(productsWithWaiverAndSignedCustomer);
        }
        populateWaiverProductsInRecyclerView(productsWithWaiverAndSignedCustomersList, false);
    }

    /**
     * auto populate the mapped customers to the transaction lines
     */
    private void autoPopulateMappedCutsomersToTrxLines(ArrayList<CustomerDTO> customersToBeAutoPopulated) throws Exception {
        // Builds the same pages as createWaiverGroups, but pre-fills each page with the customers
        // whose id equals the customer id on the first waiver signature of any line in that group.
        ArrayList<ProductsWithWaiverAndSignedCustomer> productsWithWaiverAndSignedCustomersList = new ArrayList<>();
        ArrayList<ArrayList<TrxLineWithModifier>> groupedWaiverList = getGroupedWaiverEnabledProducts();
        for (int groupIterator = 0; groupIterator < groupedWaiverList.size(); groupIterator++) {
            ArrayList<TrxLineWithModifier> waiverEnabledProducts = groupedWaiverList.get(groupIterator);
            ArrayList<CustomerDTO> autoPopulateCustomers = new ArrayList<>();
            for (int waiverProdIterator = 0; waiverProdIterator < waiverEnabledProducts.size(); waiverProdIterator++) {
                TrxLineWithModifier waiverProd = waiverEnabledProducts.get(waiverProdIterator);
                // Lines without signatures add no one. A customer is added once per matching line,
                // so if two lines in a group both have customer 7 first and the customers are [7,
                // 9], the page gets [7, 7].
                for (int customerIterator = 0; customerIterator < customersToBeAutoPopulated.size(); customerIterator++) {
                    CustomerDTO customerDTO = customersToBeAutoPopulated.get(customerIterator);
                    if (waiverProd.getWaiverSignatureDTOList() != null && !waiverProd.getWaiverSignatureDTOList().isEmpty()
                            && waiverProd.getWaiverSignatureDTOList().get(0).getCustomerId() == customerDTO.getId())
                        autoPopulateCustomers.add(customerDTO);
                }
            }
            ProductsWithWaiverAndSignedCustomer productsWithWaiverAndSignedCustomer = new ProductsWithWaiverAndSignedCustomer(waiverEnabledProducts, new ArrayList<CustomerDTO>());
            productsWithWaiverAndSignedCustomer.setMappedCustomers(autoPopulateCustomers);
            productsWithWaiverAndSignedCustomersList.add(productsWithWaiverAndSignedCustomer);
        }
        // The true flag tells the adapter to use the mapped customers set on each page rather than
        // starting empty.
        populateWaiverProductsInRecyclerView(productsWithWaiverAndSignedCustomersList, true);
    }

    /**
     * populate the list of waiver assigned products in recycler view
     */
    private void populateWaiverProductsInRecyclerView(ArrayList<ProductsWithWaiverAndSignedCustomer> productsWithWaiverAndSignedCustomersList, boolean autoPopulateWaiverSignedCustomers) {
        // Pages run side by side. The PagerSnapHelper attached below makes scrolling stop on whole
        // pages, so one waiver group is shown at a time.
        waiverAssignedProductsRecyclerView.setLayoutManager(getLinearLayoutManager(horizontalOrientation));
        // A new adapter replaces the earlier one on each call. It gets the shared
        // selectedCustomers list, the transaction and this activity, together with the flag that
        // says whether pre-filled customers apply.
        productsWithWaiverAdapter = new WaiverAssignedProductsAdapter(context, selectedCustomers, productsWithWaiverAndSignedCustomersList,
                transaction, this, autoPopulateWaiverSignedCustomers);
        waiverAssignedProductsRecyclerView.setAdapter(productsWithWaiverAdapter);
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(waiverAssignedProductsRecyclerView);
        waiverAssignedProductsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        waiverAssignedProductsRecyclerView.addItemDecoration(new LinePagerIndicatorDecoration());
    }

    /**
     * get the waiver group products list
     *
     * @return array list of waiver enabled products
     */
    private ArrayList<ArrayList<TrxLineWithModifier>> getGroupedWaiverEnabledProducts() throws Exception {
        // The product catalogue is stored as JSON under preference 164. The transaction uses it to
        // pick its waiver-enabled lines, then groups the lines that match one another.
        String productsGSONString = prefHandler.getSharedPreferenceValue(164);
        ProductList productList = new ProductList(productsGSONString);
        ArrayList<TrxLineWithModifier> waiverProductList = transaction.getWaiverProducts(productList);
        return transaction.groupMatchingWaiverProducts(waiverProductList);
    }

    /**
     * populate the latest ten waiver signed customers
     */
    public void populateLatestTenWaiverSignedCustomers() {
        // A new task object is made for each load because an AsyncTask instance can be executed
        // only once. The count 10 is sent as the totalcount query value for this transaction id.
        LoadLatestWaiverSignedCustomerTask loadLatestWaiverSignedCustomerTask = new LoadLatestWaiverSignedCustomerTask();
        loadLatestWaiverSignedCustomerTask.execute(10, transaction.getTrxId());
    }

    /**
     * populate the waiver signed customers list
     */
    private void populateWaiverSignedCustomerList(Map<String, String> queryParams, boolean customerIdListConstructed) {
        // The previous search is cancelled first so mTask always refers to the newest one. The
        // flag decides in onEndLoading whether results are mapped onto the product pages or only
        // listed.
        cancelRunningTask();
        mTask = new GetSearchedCustomers(queryParams, customerIdListConstructed);
        mTask.run();
    }

    /**
     * handle search customer button click
     *
     * @param view
     */
    public void handleWaiverSignedSearchCustomer(View view) {
        try {
            // Each non-blank field adds one key with its trimmed text. For example a first name of
            // "  Ann " adds firstName=Ann, and blank fields add nothing. With every field blank
            // and the source at NONE, the search still runs, with no filters at all.
            CustomerSearchParams customerSearchParams = new CustomerSearchParams();
            String querySearchFieldData;
            if (!firstNameEntryField.getText().toString().trim().isEmpty()) {
                querySearchFieldData = firstNameEntryField.getText().toString().trim();
                customerSearchParams.addKeyAndValueToQueryString("firstName", querySearchFieldData);
            }
            if (!lastNameEntryField.getText().toString().trim().isEmpty()) {
                querySearchFieldData = lastNameEntryField.getText().toString().trim();
                customerSearchParams.addKeyAndValueToQueryString("lastName", querySearchFieldData);
            }
            if (!phoneNumberEntryField.getText().toString().trim().isEmpty()) {
                querySearchFieldData = phoneNumberEntryField.getText().toString().trim();
                customerSearchParams.addKeyAndValueToQueryString("contactNumber", querySearchFieldData);
            }
            if (!emailIdEntryField.getText().toString().trim().isEmpty()) {
                querySearchFieldData = emailIdEntryField.getText().toString().trim();
                customerSearchParams.addKeyAndValueToQueryString("emailId", querySearchFieldData);
            }
            if (!waiverCodedEntryField.getText().toString().trim().isEmpty()) {
                querySearchFieldData = waiverCodedEntryField.getText().toString().trim();
                customerSearchParams.addKeyAndValueToQueryString("waiverCode", querySearchFieldData);
            }
            if (!sourceSpinner.getSelectedItem().toString().equals(noneOption)) {
                customerSearchParams.addKeyAndValueToQueryString("source", sourceSpinner.getSelectedItem().toString());
            }
            populateWaiverSignedCustomerList(customerSearchParams.getQueryParams(), false);
            // The keyboard is hidden after the search is started. An error from building the
            // query, the search or the keyboard call is shown under the fetch-failed caption.
            hideSoftKeyBoard(view);
        } catch (Exception e) {
            showExceptionDialog(getResources().getString(R.string.fetchCustomersFailedCaption), e.getMessage());
        }
    }

    /**
     * waiver mapping flow cancel button on click
     */
    public void handleCancelClick(View view) {
        // Leaving asks for confirmation first. OK goes back to the transaction screen, and any
        // error while navigating is shown in its own dialog; Cancel only closes the dialog.
        TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.confirmationTitle),
                getResources().getString(R.string.waiverMappingIncompleteMessage));
        talreroAlertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    navigateToTransactionScreen();
                } catch (Exception e) {
                    TalreroAlertDialog exceptionDialog = new TalreroAlertDialog(WaiverMappingActivity.this, "Navigation", e.getMessage());
                    exceptionDialog.show();
                }
            }
        });
        talreroAlertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        talreroAlertDialog.show();
    }

    /**
     * navigate to transaction screen
     */
    public void navigateToTransactionScreen() {
        // The transaction screen is opened by explicit class name with the transaction, whose
        // lists are turned back to JSON first. This screen is then finished so it leaves the back
        // stack.
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp",
                "com.talrero.handheldapp.TransactionActivity");
        transaction.convertListToGson();
        i.putExtra("Transaction", transaction);
        startActivity(i);
        finish();
    }

    /**
     * handle the customer mapping OK click
     */
    public void handleCustomerMappingOKClick(View view) {
        try {
            // When the transaction reports unmapped lines, the message is shown in an alert and
            // nothing is sent to the server.
            if (transaction.checkUnmappedCustomersForTrxLines()) {
                throw new Exception(getResources().getString(R.string.waiverMappingExceptionMessage));
            } else {
                // The signatures of each waiver group go into one JSON array that is posted for
                // this transaction id. The chosen action runs only after the post step reports
                // success.
                ArrayList<ArrayList<WaiverSignatureDTO>> groupedSignatureDTOList = transaction.getCustomerSignedWaiverListFromTrxLines();
                WaiverSignatureDTO waiverSignatureDTO = new WaiverSignatureDTO(groupedSignatureDTOList);
                JSONArray jsonArray = waiverSignatureDTO.getJsonArray();
                MapCustomerToTranscationTask mapCustomerToTranscationTask = new MapCustomerToTranscationTask();
                mapCustomerToTranscationTask.execute(jsonArray, transaction.getTrxId());
            }
        } catch (Exception e) {
            TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.alertCaption), e.getMessage());
            talreroAlertDialog.show();
        }
    }

    /**
     * clear the search customer details
     */
    public void handleClearSearchCustomerDetails(View view) {
        try {
            // Resets every filter, selecting the first spinner entry, then hides the keyboard and
            // reloads the latest ten signers. Any failure is shown under the clear-search caption.
            firstNameEntryField.setText("");
            lastNameEntryField.setText("");
            phoneNumberEntryField.setText("");
            emailIdEntryField.setText("");
            waiverCodedEntryField.setText("");
            sourceSpinner.setSelection(0);
            hideSoftKeyBoard(view);
            populateLatestTenWaiverSignedCustomers();
        } catch (Exception e) {
            TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.clearSearchCaption), e.getMessage());
            talreroAlertDialog.show();
        }
    }

    /**
     * hides the soft keyboard which is opened when search customers is pressed
     *
     * @throws Exception Any exception is displayed as dialog
     */
    public void hideSoftKeyBoard(View view) throws Exception {
        // Hides the keyboard for the window the given view belongs to. The flag 0 sets no extra
        // condition on hiding.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * handles the click of search header
     *
     * @param view view
     * @throws Exception Any exception is displayed as dialog
     */
    public void customerSearchHeaderExpandAndCollapse(View view) throws Exception {
        // When the fields are showing they are hidden, and the header and button bar take the
        // smaller weights 0.475 and 0.585. Otherwise the default weights 0.7 and 0.9 come back.
        // The button's end icon is switched in step each time.
        if (searchCustomersLinearLayout.getVisibility() == View.VISIBLE) {
            resizeCustomerHeaderAndButtonsLinearLayout((float) 0.475, (float) .585, View.GONE);
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_minu_icon), null);
        } else {
            resizeCustomerHeaderAndButtonsLinearLayout(csheaderLayoutWeight, okCancelLayoutWeight, View.VISIBLE);
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_plus_icon), null);
        }
        hideSoftKeyBoard(view);
    }

    /**
     * The superclass is not called, so Back only shows a dialog and never closes the screen. The
     * cancel button is the way back to the transaction screen.
     */
    @Override
    public void onBackPressed() {
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * dynamically resize the linearLayout weight and visibility
     *
     * @param csheaderLayoutWeight customer search header Layout Weight
     * @param okCancelLayoutWeight OK and Cancel Layout Weight
     * @param visibility           Visibility of Search Customers layout
     */
    public void resizeCustomerHeaderAndButtonsLinearLayout(float csheaderLayoutWeight, float okCancelLayoutWeight, int visibility) {
        // A height of 0 with a weight lets the parent LinearLayout share out its height by weight,
        // so the new weights change each bar's share of the screen.
        custSearchHeadLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, csheaderLayoutWeight));
        okCancelLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, okCancelLayoutWeight));
        searchCustomersLinearLayout.setVisibility(visibility);
    }

    public LinearLayoutManager getLinearLayoutManager(int orientation) {
        // Lists built with this manager are never laid out in reverse.
        return (new LinearLayoutManager(context, orientation, false));
    }

    /**
     * populate waiver signed customer list in recycler view
     *
     * @param customerToBePopulated list of waiver signed customer to be populated
     */
    public void populateWaiverSignedCustomers(ArrayList<CustomerDTO> customerToBePopulated) {
        // Selections from the previous list are cleared first, so the shared list holds only
        // customers picked from the list now shown.
        selectedCustomers.clear();
        final CustomerSearchResultsAdapter customerSearchResultsSignedAdapter;
        searchCustomerResult.setLayoutManager(getLinearLayoutManager(verticalOrientation));
        customerSearchResultsSignedAdapter = new CustomerSearchResultsAdapter(context, customerToBePopulated, selectedCustomers);
        searchCustomerResult.setAdapter(customerSearchResultsSignedAdapter);
    }

    /**
     * Starts Payment activity.
     *
     * @throws Exception any exception will be thrown to calling method
     */
    private void callPaymentActivity() throws Exception {
        // Payment modes stored as JSON under preference 120 are parsed and serialized again for
        // the payment screen. Its answer comes back through onActivityResult with REQUEST_CODE.
        Intent intent = new Intent(this, PaymentActivity.class);
        String paymentModesGsonString = prefHandler.getSharedPreferenceValue(120);
        PaymentModesList paymentModesList = new PaymentModesList(paymentModesGsonString);
        String paymentModeList = paymentModesList.getGsonString();
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        intent.putExtra("paymentModesList", paymentModeList);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * get the response from the inputStream
     *
     * @param urlConnection
     * @return String return the response of server response
     */
    private String getResponseFromInputStream(HttpsURLConnection urlConnection) throws IOException {
        // Reads the success body line by line. Line breaks are dropped, so "a\nb" comes back as
        // "ab"; JSON text still parses because JSON does not need line breaks between tokens.
        InputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            responseBuilder.append(line);
        }
        return responseBuilder.toString();
    }

    /**
     * Handles error response from server
     *
     * @param inputStream Input stream from server
     */
    private void handleServerErrorResponse(InputStream inputStream) throws Exception {
        // Always ends by throwing. The message is the value under "data" in the JSON error body,
        // or empty when there is none, while unreadable or non-JSON bodies give a fixed message.
        // The exception carrying the data text is neither an IOException nor a JSONException, so
        // it passes the catch below unchanged.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[1024]; // Buffer to hold data
            int bytesRead;
            final int MAX_PAYLOAD_SIZE = 1024 * 1024; // 1 MB maximum limit

            // Read data incrementally
            while ((bytesRead = reader.read(buffer)) != -1) {
                // Check if the total payload size exceeds the maximum limit
                if (builder.length() >= MAX_PAYLOAD_SIZE) {
                    break;
                }

                // Append only the portion of the buffer that was read
                if (builder.length() + bytesRead > MAX_PAYLOAD_SIZE) {
                    // Calculate remaining allowed size
                    int remainingSize = MAX_PAYLOAD_SIZE - builder.length();
                    // For example, with 1,048,000 characters held and 1,024 just read, only 576
                    // are appended, bringing the total to exactly 1,048,576.
                    builder.append(buffer, 0, remainingSize);
                    break; // Break loop to avoid exceeding max payload size
                } else {
                    builder.append(buffer, 0, bytesRead);
                }
            }

            // Convert JSON response to appropriate error message
            String response = builder.toString();
            JSONObject jsonObject = new JSONObject(response);
            String data = jsonObject.has("data") ? String.valueOf(jsonObject.get("data")) : "";
            throw new Exception(data);
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * OnActivity result of all the calling activities are handled here
     *
     * @param requestCode requestCode of the calling activity, as set in startActivityForResult() method
     * @param resultCode  resultCode returned by the called activity
     * @param data        data object from the called activity, it can be null, if no data is passed from called activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 5 from the payment screen is handled. The returned transaction replaces
        // the held one and is passed back to this screen's caller with the payment-cancel flag,
        // then this screen closes. Any other request or result code is shown as an error, and a
        // null data intent fails at getExtras and is shown the same way.
        try {
            switch (requestCode) {
                case REQUEST_CODE:
                    switch (resultCode) {
                        case 5:
                            Bundle bundle = data.getExtras();
                            transaction = (Transaction) (bundle.getSerializable("Transaction"));
                            Intent intent = getIntent();
                            transaction.convertListToGson();
                            intent.putExtra("Transaction", transaction);
                            intent.putExtra("PAYMENT_CANCEL_BUTTON_CLICK_EXTRA", bundle.getBoolean("PAYMENT_CANCEL_BUTTON_CLICK_EXTRA"));
                            setResult(11000, intent);
                            finish();
                            break;
                        default:
                            throw new Exception(getResources().getString(R.string.unHandledResultCode) + resultCode);
                    }
                    break;
                default:
                    throw new Exception(getResources().getString(R.string.invalidRequestCode) + requestCode);
            }
        } catch (Exception e) {
            TalreroAlertDialog handleActivityResultFailed = new TalreroAlertDialog(this, getResources().getString(R.string.handleActivityResultFail), "" + e.getMessage());
            handleActivityResultFailed.show();
        }
    }

    /**
     * user selection option
     */
    private void handleTransactionType(String selectedTransactionType) throws Exception {
        // The checks are separate ifs compared case-insensitively, so a type matching none of them
        // does nothing.
        if (selectedTransactionType.equalsIgnoreCase("EXACT TENDER")) {
            String loginId = prefHandler.getSharedPreferenceValue(0);
            String macAddress = devEnvironment.getMacId();
            handleExactTenderPayment(loginId, macAddress);
        }
        // PAYMENT always opens the payment screen, whatever the balance.
        if (selectedTransactionType.equalsIgnoreCase("PAYMENT")) {
            callPaymentActivity();
        }
        if (selectedTransactionType.equalsIgnoreCase("SAVE")) {
            // Built the same way as the create-order params in handleWaiverScreenDisplay, with the
            // current time. Payments are removed before the order is updated.
            TransactionParams transactionParams = new TransactionParams(devEnvironment.getMacId(),
                    prefHandler.getSharedPreferenceValue(0),
                    true, "", "", "", "", -1, "", -1, "", "", "",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            transaction.setTrxPayments(null);
            SaveOrderDetailsTask saveOrderDetailsTask = new SaveOrderDetailsTask();
            saveOrderDetailsTask.execute(prefHandler.getSharedPreferenceValue(5), transactionParams, false, "SAVE");
        }
        if (selectedTransactionType.equalsIgnoreCase("COMPLETE")) {
            // COMPLETE goes to payment unless the balance is exactly zero. For example a balance
            // of "0.00" parses to 0.0 and the transaction is saved directly, while "12.50" opens
            // the payment screen.
            if (Double.parseDouble(transaction.getBalanceAmount()) != 0) {
                callPaymentActivity();
            } else {
                saveTransaction(prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId());
            }
        }
    }

    /**
     * calls the exact tender method of the transaction
     */
    private void handleExactTenderPayment(String loginId, String macAddress) throws Exception {
        // The first Cash payment mode supplies the id for the exact-tender payment. If the list
        // has no Cash entry, the lookup fails and the error is shown by the caller.
        String paymentModesGsonString = prefHandler.getSharedPreferenceValue(120);
        PaymentModesList paymentModesList = new PaymentModesList(paymentModesGsonString);
        PaymentModeDTO cashPaymentMode = paymentModesList.get("Cash").get(0);
        // The whole remaining balance is passed as both amounts, so the payment applied equals the
        // balance. The transaction is then saved with the same login and MAC id.
        transaction.applyPayment(new PaymentModeDTO(cashPaymentMode.getPaymentModeId(), getResources().getString(R.string.exactTender),
                true, false, false, -1, false, null), "", loginId, macAddress, Double.parseDouble(transaction.getBalanceAmount()), Double.parseDouble(transaction.getBalanceAmount()));
        saveTransaction(loginId, macAddress);
    }

    /**
     * Saves transaction using endpoint.
     */
    private void saveTransaction(String loginId, String macAddress) throws PreferencesHandler.SavePreferencesException {
        // An empty shopper preference gives -1. Any other value must parse as an integer, for
        // example "42" gives 42.
        int shopperId = prefHandler.getSharedPreferenceValue(126).compareTo("") == 0 ? -1 : Integer.parseInt(prefHandler.getSharedPreferenceValue(126));
        TransactionParams transactionParams = new TransactionParams(macAddress, loginId, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), shopperId);
        SaveTransactionDetailsTask transactionSaveTask = new SaveTransactionDetailsTask();
        transactionSaveTask.execute(transactionParams);
    }

    /**
     * handle the transaction save call success display
     */
    private void handleSaveTransactionWsCall() {
        // Gives the saved transaction back to the caller with the cancel flag false, using the
        // same intent that opened this screen, and then closes.
        Intent intent = getIntent();
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        intent.putExtra("PAYMENT_CANCEL_BUTTON_CLICK_EXTRA", false);
        setResult(11000, intent);
        finish();
    }

    /**
     * show the exceptions as Alert dialog
     */
    private void showExceptionDialog(String exceptionTitle, String exceptionMessage) {
        TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, exceptionTitle, exceptionMessage);
        talreroAlertDialog.show();
    }

    /**
     * generate the authentication token
     */
    private void generateToken() throws Exception {
        // System user credentials come from encrypted preferences. A public key in PEM form and
        // the server's seconds since epoch are fetched before the user is authenticated. A 400
        // status becomes the SystemAuthException message, which each task's post step looks for to
        // clear the stored authorization value and password. Other statuses do not throw here.
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", this);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", this);
        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(prefHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, prefHandler, this);
        String publicKey = fetchPkey.fetchPublickKey();
        FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(prefHandler, this);
        String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();
        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID,
                prefHandler.getSharedPreferenceValue(158),
                systemLoginId, systemPassword, prefHandler.getSharedPreferenceValue(68)
                , publicKey, secondSinceEpoch, this);
        AuthenticateSystemUser authenticateSystemUser = new AuthenticateSystemUser(this, prefHandler, authSystemUserParams);
        int generateStatuCode = authenticateSystemUser.authenticatSystemeUser(false);
        if (generateStatuCode == 400) {
            throw new Exception("SystemAuthException");
        }
    }

    /**
     * Posts the grouped waiver signatures for the transaction. On success the user confirms, and
     * the action chosen on the calling screen then runs.
     */
    public class MapCustomerToTranscationTask extends AsyncTask<Object, Void, String> {
        /**
         * serverResponse starts as OK and changes only when an exception is caught, so the post
         * step treats any call that did not throw as success.
         */
        String serverResponse = "OK", result = "";
        JSONArray responseJSONArray;
        private TalreroProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(WaiverMappingActivity.this, "Please Wait.. Mapping customer to transaction");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... objects) {
            // Arguments are the signatures JSON array and the transaction id, in that order, as
            // passed by handleCustomerMappingOKClick.
            JSONArray waiverSignatureJSONArray = (JSONArray) objects[0];
            String trxId = (String) objects[1];
            try {
                String customerMappingToTransaction = AuthenticateUserParams.getBaseUrl(prefHandler, true) + CustomerSearchParams.apiTransactionPath + trxId + CustomerSearchParams.apiCustomerMappingToTransactionPath;
                if (Utilities.isNetworkAvailable(WaiverMappingActivity.this)) {
                    URL url = new URL(customerMappingToTransaction);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    // When no authorization value is stored under preference 184, generateToken
                    // runs before the header is set, so the header reads the value stored after
                    // it.
                    if (prefHandler.getSharedPreferenceValue(184).isEmpty()) {
                        generateToken();
                    }
                    urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
                    urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, prefHandler.getSharedPreferenceValue(184));
                    urlConnection.setRequestMethod(AuthenticateUserParams.postMethodRequestProperty);
                    // the JDK's connection, unlike Android's, needs this before connect() to send a body
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(String.valueOf(waiverSignatureJSONArray));
                    out.close();
                    // getResponseCode completes the request and reads the status. A 200 body is
                    // parsed, and its data array is kept when present.
                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpsURLConnection.HTTP_OK) {
                        String response = getResponseFromInputStream(urlConnection);
                        JSONObject customerMappingResponseJSONObject = new JSONObject(response);
                        if (customerMappingResponseJSONObject.has("data"))
                            responseJSONArray = customerMappingResponseJSONObject.getJSONArray("data");
                    } else {
                        // A 401 is retried only when both the stored system user id and password
                        // are non-empty. With either one missing, no retry is made and
                        // the network-unavailable text is reported.
                        if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                            if (!EncryptedPreferencesHandler.getPreferences("SystemUserId", WaiverMappingActivity.this).isEmpty() && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", WaiverMappingActivity.this).isEmpty()) {
                                generateToken();
                                // a new request carries the renewed token and the body again
                                urlConnection = (HttpsURLConnection) url.openConnection();
                                urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
                                urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, prefHandler.getSharedPreferenceValue(184));
                                urlConnection.setRequestMethod(AuthenticateUserParams.postMethodRequestProperty);
                                urlConnection.setDoOutput(true);
                                out = new OutputStreamWriter(urlConnection.getOutputStream());
                                out.write(String.valueOf(waiverSignatureJSONArray));
                                out.close();
                                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                                    String response = getResponseFromInputStream(urlConnection);
                                    JSONObject customerMappingResponseJSONObject = new JSONObject(response);
                                    if (customerMappingResponseJSONObject.has("data"))
                                        responseJSONArray = customerMappingResponseJSONObject.getJSONArray("data");
                                }
                            } else
                                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                        } else {
                            // Any status other than 200 and 401 is read from the error stream, and
                            // handleServerErrorResponse then throws with the server's message.
                            InputStream it = new BufferedInputStream(urlConnection.getErrorStream());
                            handleServerErrorResponse(it);
                        }
                    }

                } else throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            } catch (Exception e) {
                // The exception message becomes the field and the return value, and onPostExecute
                // reads the field.
                serverResponse = e.getMessage();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The progress dialog is closed before any outcome is shown.
                if (progressDialog.isShowing()) progressDialog.dismiss();
                if (serverResponse.compareTo("OK") == 0) {
                    TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(WaiverMappingActivity.this,
                            getResources().getString(R.string.customerMappedCaption),
                            getResources().getString(R.string.customerMappingComplete));
                    // The success dialog cannot be dismissed without OK, so the chosen action
                    // follows a successful mapping once OK is pressed.
                    talreroAlertDialog.setCancelable(false);
                    talreroAlertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                handleTransactionType(selectedTransactionType);
                            } catch (Exception e) {
                                showExceptionDialog(getResources().getString(R.string.waiverMappingExceptionCaption), e.getMessage());
                            }
                        }
                    });
                    talreroAlertDialog.show();
                } else throw new Exception(serverResponse);
            } catch (Exception e) {
                // A message containing SystemAuthException clears the stored authorization value
                // and the stored system password, then offers the configuration screen for a new
                // login. Any other failure is shown as a waiver-mapping error.
                if (e.getMessage().contains("SystemAuthException")) {
                    try {
                        prefHandler.clearSharedPreferenceValue(184);
                        EncryptedPreferencesHandler.clearPreferences("SystemUserPassword", WaiverMappingActivity.this);
                    } catch (PreferencesHandler.SavePreferencesException e1) {
                        e1.printStackTrace();
                    }
                    TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(WaiverMappingActivity.this, "Waiver-Mapping Exception", "System User Login is required");
                    loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent i = new Intent();
                            i.setClassName("com.talrero.handheldapp",
                                    "com.talrero.handheldapp.ConfigurationActivity");
                            startActivity(i);
                        }
                    });
                    loginValidationDBox.show();
                } else
                    showExceptionDialog(getResources().getString(R.string.waiverMappingExceptionCaption), e.getMessage());
            }
        }
    }

    /**
     * Loads the most recent waiver signers for this transaction with a GET and lists them in the
     * customer results.
     */
    private class LoadLatestWaiverSignedCustomerTask extends AsyncTask<Object, Void, String> {
        String serverResponse = "OK";
        ProgressDialog progressDialog;
        ArrayList<CustomerDTO> waiverSignedCustomerList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(WaiverMappingActivity.this,
                    "Fetching Waiver Signed Customer Please wait..");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... objects) {
            // Arguments are the count and the transaction id, in that order. The count goes into
            // the totalcount query value.
            int totalCount = (Integer) objects[0];
            String trxId = (String) objects[1];
            try {
                String customerMappingToTransaction = AuthenticateUserParams.getBaseUrl(prefHandler, true) + CustomerSearchParams.apiTransactionPath + trxId + CustomerSearchParams.latestSignedCustomers + "?totalcount=" + totalCount;
                if (Utilities.isNetworkAvailable(WaiverMappingActivity.this)) {
                    URL url = new URL(customerMappingToTransaction);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    if (prefHandler.getSharedPreferenceValue(184).isEmpty()) {
                        generateToken();
                    }
                    urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
                    urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, prefHandler.getSharedPreferenceValue(184));
                    urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
                    urlConnection.connect();
                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpsURLConnection.HTTP_OK) {
                        String response = getResponseFromInputStream(urlConnection);
                        JSONObject latestWaiverSignedCustomer = new JSONObject(response);
                        if (latestWaiverSignedCustomer.get("data") == null && latestWaiverSignedCustomer.get("data").equals("null")) {
                            serverResponse = "No Data Found";
                            throw new Exception(serverResponse);
                        }
                        // Rows of the data array become customer objects, which onPostExecute puts
                        // in the list.
                        waiverSignedCustomerList = DataManager.JSONParse.parseSearchWaiverSignedCustomerResults(latestWaiverSignedCustomer.getJSONArray("data"));
                    } else {
                        // On a 401 with stored system credentials, a new token is made and the GET
                        // is sent once more, and a failed retry leaves the list unset. Without
                        // stored credentials, the network-unavailable text is reported.
                        if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                            if (!EncryptedPreferencesHandler.getPreferences("SystemUserId", WaiverMappingActivity.this).isEmpty() && !EncryptedPreferencesHandler.getPreferences("SystemUserPassword", WaiverMappingActivity.this).isEmpty()) {
                                generateToken();
                                URL url1 = new URL(customerMappingToTransaction);
                                urlConnection = (HttpsURLConnection) url1.openConnection();
                                if (prefHandler.getSharedPreferenceValue(184).isEmpty()) {
                                    generateToken();
                                }
                                urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
                                urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, prefHandler.getSharedPreferenceValue(184));
                                urlConnection.setRequestMethod(AuthenticateUserParams.getMethodRequestProperty);
                                urlConnection.connect();
                                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                                    String response = getResponseFromInputStream(urlConnection);
                                    JSONObject latestWaiverSignedCustomer = new JSONObject(response);
                                    if (latestWaiverSignedCustomer.get("data") == null && latestWaiverSignedCustomer.get("data").equals("null")) {
                                        serverResponse = "No Data Found";
                                        throw new Exception(serverResponse);
                                    }
                                    waiverSignedCustomerList = DataManager.JSONParse.parseSearchWaiverSignedCustomerResults(latestWaiverSignedCustomer.getJSONArray("data"));
                                }
                            } else
                                throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
                        } else {
                            InputStream it = new BufferedInputStream(urlConnection.getErrorStream());
                            handleServerErrorResponse(it);
                        }
                    }

                } else throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
            } catch (Exception e) {
                serverResponse = e.getMessage();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                // On success the customer list is replaced. Failures other than
                // SystemAuthException are only printed as a stack trace, with no dialog, and the
                // list stays as it was.
                if (serverResponse.compareTo("OK") == 0) {
                    populateWaiverSignedCustomers(waiverSignedCustomerList);
                } else throw new Exception(serverResponse);
            } catch (Exception e) {
                if (e.getMessage().contains("SystemAuthException")) {
                    try {
                        prefHandler.clearSharedPreferenceValue(184);
                        EncryptedPreferencesHandler.clearPreferences("SystemUserPassword", WaiverMappingActivity.this);
                    } catch (PreferencesHandler.SavePreferencesException e1) {
                        e1.printStackTrace();
                    }
                    TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(WaiverMappingActivity.this, "User Id/Password Validation", "System User Login is required");
                    loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent();
                            i.setClassName("com.talrero.handheldapp",
                                    "com.talrero.handheldapp.ConfigurationActivity");
                            startActivity(i);
                        }
                    });
                    loginValidationDBox.show();
                } else e.printStackTrace();
            }
        }
    }

    /**
     * Customer search through the data manager, with the query map built either from the search
     * fields or from the customer ids on the transaction.
     */
    private class GetSearchedCustomers extends DataLoadTask<ArrayList<CustomerDTO>> {
        private TalreroProgressDialog progressDialog = null;
        Map<String, String> queryParams;
        private boolean customerIdListConstructed;

        /**
         * customerIdListConstructed is true only for the lookup of customers already on the
         * transaction.
         */
        GetSearchedCustomers(Map<String, String> queryParams, boolean customerIdListConstructed) {
            this.queryParams = queryParams;
            this.customerIdListConstructed = customerIdListConstructed;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(WaiverMappingActivity.this, getResources().getString(R.string.fetchingWaiverSignedCustomerCaption));
            progressDialog.show();
        }


        @Override
        protected void onEndLoading(boolean success, boolean hasData, ArrayList<CustomerDTO> mappedCustomers,
                                    Exception error) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (success) {
                if (hasData) {
                    // For the id lookup, the latest ten signers fill the customer list and the
                    // found customers are mapped onto the product pages. A plain search only lists
                    // the results. A successful load with no data changes nothing.
                    if (customerIdListConstructed) {
                        try {
                            populateLatestTenWaiverSignedCustomers();
                            autoPopulateMappedCutsomersToTrxLines(mappedCustomers);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        populateWaiverSignedCustomers(mappedCustomers);
                }
            } else {
                // A data field holding a string rather than an array makes the JSON parse fail
                // with exactly this message, which is shown as no customers found.
                if (error.getMessage().equals("Value  at data of type java.lang.String cannot be converted to JSONArray")) {
                    TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(WaiverMappingActivity.this, getResources().getString(R.string.customerLookUp), "" + getResources().getString(R.string.noCustomersFoundMessage));
                    customersListFetchFailed.show();
                } else if (error.getMessage().contains("SystemAuthException")) {
                    try {
                        prefHandler.clearSharedPreferenceValue(184);
                        EncryptedPreferencesHandler.clearPreferences("SystemUserPassword", WaiverMappingActivity.this);
                    } catch (PreferencesHandler.SavePreferencesException e) {
                        e.printStackTrace();
                    }
                    TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(WaiverMappingActivity.this, "Customer Lookup", "System User Login is required");
                    loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent();
                            i.setClassName("com.talrero.handheldapp",
                                    "com.talrero.handheldapp.ConfigurationActivity");
                            startActivity(i);
                        }
                    });
                    loginValidationDBox.show();
                } else {
                    TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(WaiverMappingActivity.this, getResources().getString(R.string.customerLookUp), "" + error.getMessage());
                    customersListFetchFailed.show();
                }
            }
        }

        @Override
        protected ArrayList<CustomerDTO> loadInBackground() throws Exception {
            // The fetch gets the activity for both context arguments. An exception it throws
            // reaches onEndLoading as the error.
            return new DataManager(WaiverMappingActivity.this, WaiverMappingActivity.this).getDataManager().fetchCustomers(queryParams, WaiverMappingActivity.this);
        }
    }

    /**
     * create order detail task
     */
    private class CreateOrderDetailTask extends AsyncTask<Object, String, String> {

        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(WaiverMappingActivity.this, getResources().getString(R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            // Returns OK when the order is created, the network-unavailable text when offline, or
            // the save-issue text followed by the error message.
            String statusMessage = "OK";
            String s = (String) param[0];
            TransactionParams transactionParams = (TransactionParams) param[1];
            try {
                if (Utilities.isNetworkAvailable(WaiverMappingActivity.this)) {
                    Server server = new Server(WaiverMappingActivity.this, 60000, 0);
                    // The held transaction object itself is passed, so anything createOrder sets
                    // on it is seen by the later steps of this screen.
                    transaction.createOrder(server, transactionParams);
                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only OK moves on to loading customers and building the groups. Any other text is
                // shown under the waiver order caption.
                if (result.equalsIgnoreCase("OK")) {
                    handleSaveOrderDisplay(result);
                } else {
                    throw new Exception(result);
                }
            } catch (Exception e) {
                TalreroAlertDialog trxSaveCallResultDBox = new TalreroAlertDialog(WaiverMappingActivity.this, getResources().getString(R.string.waiverOrderCaption), e.getMessage());
                trxSaveCallResultDBox.show();
            }
        }
    }

    /**
     * save order details task
     */
    private class SaveOrderDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        /**
         * @inheritDoc
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(WaiverMappingActivity.this, getResources().getString(R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }

        /**
         * @inheritDoc
         */
        @Override
        protected String doInBackground(Object... objects) {
            String statusMessage = "OK";
            String s = (String) objects[0];
            TransactionParams transactionParams = (TransactionParams) objects[1];
            try {
                if (Utilities.isNetworkAvailable(WaiverMappingActivity.this)) {

                    // Server is built here with the arguments 60000 and 0, the same as in the
                    // create-order task.
                    Server server = new Server(WaiverMappingActivity.this, 60000, 0);
                    // the order was created when the screen opened (or before): add to it
                    transaction.addToOrder(server, transactionParams);

                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }

        /**
         * @inheritDoc
         */
        @Override
        protected void onPostExecute(String s) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On OK the transaction goes back to the caller through
                // handleSaveTransactionWsCall. Otherwise the error text is shown under the
                // save-order caption.
                if (s.equalsIgnoreCase("OK")) {
                    handleSaveTransactionWsCall();
                } else {
                    throw new Exception(s);
                }
            } catch (Exception e) {
                TalreroAlertDialog trxSaveCallResultDBox = new TalreroAlertDialog(WaiverMappingActivity.this, getResources().getString(R.string.waiverSaveOrderCaption), e.getMessage());
                trxSaveCallResultDBox.show();
            }
        }
    }

    /**
     * Saves the transaction for the exact-tender path and for COMPLETE with a zero balance, then
     * returns it to the caller.
     */
    private class SaveTransactionDetailsTask extends AsyncTask<Object, String, String> {
        String statusMessage = "OK";
        private TalreroProgressDialog progressDialog;

        /**
         * @inheritDoc
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(WaiverMappingActivity.this, "Saving transaction. Please wait...");
            progressDialog.show();
        }

        /**
         * @inheritDoc
         */
        @Override
        protected String doInBackground(Object... param) {
            // The only argument is the params built in saveTransaction with MAC id, login id, time
            // and shopper id.
            TransactionParams transactionParams = (TransactionParams) param[0];
            try {
                if (Utilities.isNetworkAvailable(WaiverMappingActivity.this)) {
                    Server server = new Server(WaiverMappingActivity.this, 60000);
                    transaction.save(server, transactionParams);
                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }

        /**
         * @inheritDoc
         */
        @Override
        protected void onPostExecute(String s) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The status field, set in doInBackground, decides the outcome, and it holds the
                // same text as the passed value. Failures are shown under the Exact Tender
                // caption, also when the save came from COMPLETE.
                if (statusMessage.equals("OK")) {
                    handleSaveTransactionWsCall();
                } else {
                    throw new Exception(statusMessage);
                }
            } catch (Exception e) {
                showExceptionDialog("Exact Tender Alert", e.getMessage());
            }
        }
    }
}
