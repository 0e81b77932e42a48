package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.product.ModifierSetForDialog;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifierForDialog;
import com.talrero.parafaithhlibrary.product.ProductsFilterParams;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {
    private ProductWithModifierForDialog selectedProductFD;
    //***********************************Customer Details*******************************************//
    private TextView customerNameTextView;
    private BarcodeReader barcodeReader;
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler preferencesHandler;
    private DataLoadTask mTask;
    private ProductList productList;
    private AlertDialog currentCardInfoAlertOnScreen = null;
    private Transaction transaction;
    private Context context;
    private ProductWithModifierForDialog selectedModifierProduct = null;
    private CardReader cardReader;
    /**
     * Builds the modifier dialog title row: an empty 50-size text view that sets the row height,
     * then the back arrow, then the product name, which carries the id R.id.productsName.
     */
    private LinearLayout createCustomTitleLayoutForModifierAlert(String productName) {

        /**
         * LayoutParams((
         *  width,
         *  height,
         *  Weight
         *  ));
         */
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1.0f);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        /**
         * Dailog Height So that icon and Title are in one line
         */
        TextView dialogHeight = new TextView(this);
        dialogHeight.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1.0f));
        dialogHeight.setText("");
        dialogHeight.setTextSize(50.0f);
        linearLayout.addView(dialogHeight);
        ImageView backwardNavigationIcon = new ImageView(this);
        backwardNavigationIcon.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1.0f));
        backwardNavigationIcon.setImageResource(R.drawable.ic_back_arrow);
        backwardNavigationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow moves up one modifier level. At the top level there is no parent,
                // so it only shows a hint and the selection is kept.
                if (selectedModifierProduct != null) {
                    if (selectedModifierProduct.getParentModifierForDialog() != null) {
                        selectedModifierProduct = selectedModifierProduct.getParentModifierForDialog();
                        loadModifierProductsOfParentDialog(selectedModifierProduct);
                    } else {
                        Toast.makeText(getApplicationContext(), "If you are done selecting modifiers click OK to save details", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        backwardNavigationIcon.setPadding(10, 10, 10, 10);

        /**
         * TextView Width and height same as above
         */
        TextView modifierDialogTitle = new TextView(this);
        modifierDialogTitle.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1.0f));
        modifierDialogTitle.setId(R.id.productsName);
        modifierDialogTitle.setText(productName);
        modifierDialogTitle.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        modifierDialogTitle.setTextSize(getResources().getDimension(R.dimen.Text_box_font_size));
        modifierDialogTitle.setPadding(10, 5, 5, 5);
        modifierDialogTitle.setGravity(Gravity.CENTER);
        linearLayout.addView(backwardNavigationIcon);
        linearLayout.addView(modifierDialogTitle);
        return linearLayout;
    }

    /**
     * Order matters: the parent's child modifiers are populated first. Then the selected-modifier
     * list is cleared and rebuilt from selectedProductFD, the top product, not from the parent
     * passed in.
     */
    private void loadModifierProductsOfParentDialog(ProductWithModifierForDialog parentModifierForDialog) {
        populateChildModifierOfSelectedModSet(parentModifierForDialog);
        clearAllSelectedModifierList(getSelectedModifierListLinearLayout());
        constructSelectedModifierLayout(selectedProductFD);
    }

    /**
     * Builds one TrxModifierSet per modifier set that has at least one purchased modifier,
     * recursing into each purchased modifier's own sets. Sets with nothing purchased are dropped,
     * so nothing picked gives an empty list. Every line, at every depth, gets the same quantity
     * that was passed in.
     */
    private ArrayList<TrxModifierSet> generateTrxLineForChildModifiersOfSelectedProducts(ProductWithModifierForDialog childModifierProduct , float quantity) {
        ArrayList<ModifierSetForDialog> pwmfdModifierSets;
        ArrayList<TrxModifierSet> purchasedMSets;
        pwmfdModifierSets = childModifierProduct.getModifierSets();
        purchasedMSets = new ArrayList<>();
        for (int mMapIterator = 0; mMapIterator < pwmfdModifierSets.size(); mMapIterator++) {
            ModifierSetForDialog modifierSetForDialog = pwmfdModifierSets.get(mMapIterator);
            if (modifierSetForDialog.getMinSelectableModsCount() > 0) {
                //FIXME: Add required validation here
            }

            // The first freeModifiersCount purchased products in a set are priced "0.0" and the
            // rest keep their own price. For example, with 2 free and 3 purchased, indices 0 and 1
            // are free and index 2 is charged, so the list order decides which modifiers are free.
            int freeModifiersCount = modifierSetForDialog.getFreeModsCount();
            ArrayList<TrxLineWithModifier> purchasedModifierProducts = new ArrayList<>();
            for (int j = 0; j < modifierSetForDialog.getPurchaseModifierProducts().size(); j++) {
                ProductWithModifierForDialog purchasedProduct = (ProductWithModifierForDialog) modifierSetForDialog.getPurchaseModifierProducts().get(j);
                ProductWithModifierForDialog parentModifierSetProduct = purchasedProduct.getSelectedParentModifierSetProduct();
                ArrayList<TrxModifierSet> innerModifiertrxModifierSets = new ArrayList<>();
                // A product with null modifier sets gets a null inner list, not an empty one.
                // fetchChildModifierToPopulateOrderTable checks for null before it recurses.
                if (purchasedProduct.getModifierSets()!=null){
                    for (int k = 0; k < purchasedProduct.getModifierSets().size(); k++) {
                        innerModifiertrxModifierSets = generateTrxLineForChildModifiersOfSelectedProducts(purchasedProduct, quantity);
                    }}
                else{ innerModifiertrxModifierSets = null;}

                // When there is a parent modifier set product, it is passed on with quantity 1
                // rather than the line quantity. The parent set id is parsed as an int, so it must
                // be a numeric string or parseInt throws. -1 marks a line with no parent.
                TrxLineWithModifier trxLineWithModifier = new TrxLineWithModifier(
                        purchasedProduct.getProduct().getProductId(),
                        purchasedProduct.getProduct().getProductName(),
                        purchasedProduct.getProduct().getProductDescription(),
                        purchasedProduct.getProduct().getProductType(),
                        freeModifiersCount > j ? "0.0" : purchasedProduct.getProduct().getProductPrice(),
                        "0.0",
                        quantity,
                        purchasedProduct.getProduct().getDisplayGroup(),
                        new ProductCategory(
                                purchasedProduct.getProduct().getCategoryId(),
                                purchasedProduct.getProduct().getCategoryName()),
                        purchasedProduct.getProduct().getDisplayInPos(),
                        purchasedProduct.getProduct().isCardProduct(),
                        parentModifierSetProduct == null ? null : getPurchasedProduct(parentModifierSetProduct, 1),
                        parentModifierSetProduct == null ? -1 : Integer.parseInt(modifierSetForDialog.getParentModifierSet().getModifierSetId()), -1, innerModifiertrxModifierSets);
                purchasedModifierProducts.add(trxLineWithModifier);
            }
            if (purchasedModifierProducts.size() > 0) {
                purchasedMSets.add(
                        new TrxModifierSet(
                                modifierSetForDialog.getModifierSetName(),
                                modifierSetForDialog.getModifierSetId(),
                                modifierSetForDialog.getModifierShowInPos(),
                                modifierSetForDialog.getMinSelectableModsCount(),
                                modifierSetForDialog.getMaxSelectableModsCount(),
                                modifierSetForDialog.getFreeModsCount(),
                                purchasedModifierProducts
                        ));
            }
        }
        return purchasedMSets;
    }


    /**
     * Adds one row per selected child modifier, depth first, so each modifier's children come
     * right after it. Each child's parent line id is the row id of the modifier above it.
     * productLevel goes up by one per nesting level, and rootParentLinedId is passed down
     * unchanged.
     */
    private void fetchChildModifierToPopulateOrderTable(TrxLineWithModifier modifier, TableLayout orderTableLayout, int productLevel, int rootParentLinedId) {
        int parentProductLineId = modifier.getLineId();
        ArrayList<TrxModifierSet> childProductModSetsList = modifier.getModifierSetList();
        for (int modSetIterator = 0; childProductModSetsList != null && modSetIterator < childProductModSetsList.size(); modSetIterator++) {
            TrxModifierSet childModifierSet = childProductModSetsList.get(modSetIterator);
            for (int childModIterator = 0; childModIterator < childModifierSet.getSelectedModifiers().size(); childModIterator++) {
                TrxLineWithModifier childModifierProduct = (TrxLineWithModifier) childModifierSet.getSelectedModifiers().get(childModIterator);
                childModifierProduct.setParentLineId(parentProductLineId);
                boolean isLineDeletable = true;
                // Saved lines and mandatory modifiers get rows that cannot be deleted.
                if (childModifierProduct.isSavedLine() || childModifierSet.isMandatoryModifier(childModIterator)) {
                    isLineDeletable = false;
                }
                // The line id has to be set before recursing, because the recursive call reads it
                // back as the parent line id of the next level.
                childModifierProduct.setLineId( addRow(orderTableLayout, childModifierProduct, productLevel, false, isLineDeletable));
                if (childModifierProduct.getModifierSetList() != null) {
                    fetchChildModifierToPopulateOrderTable(childModifierProduct, orderTableLayout, productLevel + 1, rootParentLinedId);
                }
            }
        }
    }

    /**
     * If saving the preference throws, the customer id is not reset to -1, because that call comes
     * after it. Any exception is swallowed.
     */
    private void clearRegisterdCustomerNameFromSharedPreference() {
        try {
            // 217: customer name preference
            preferencesHandler.saveSharedPrefProperty(217, "");
            transaction.setCustomerId(-1);
        } catch (Exception ex) {

        }
    }

    private void showExceptionDialog(final String exceptionTitle, final String exceptionMessage) {
        TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, exceptionTitle, exceptionMessage);
        talreroAlertDialog.show();
    }

    /**
     * Drops the reference after cancelling, so a second call does nothing until a new task is
     * assigned.
     */
    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Looks up customers for queryParams in the background. The progress dialog is dismissed
     * before any result or error is handled.
     */
    private class GetCustomer extends DataLoadTask<ArrayList<CustomerDTO>> {
        private TalreroProgressDialog progressDialog = null;

        Map<String, String> queryParams;

        GetCustomer(Map<String, String> queryParams) {
            this.queryParams = queryParams;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, ProductsActivity.this.getResources().getString(R.string.fetchingCustomerDetails));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, ArrayList<CustomerDTO> customerDTOList, Exception error) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                if (hasData) {

                    CustomerDTO customerDTO = null;
                    // If several customers come back, only the last one in the list is shown and
                    // stored.
                    for (int i = 0; i < customerDTOList.size(); i++) {
                        customerDTO = customerDTOList.get(i);
                    }
                    if (customerDTO != null) {
                        customerNameTextView.setText(customerDTO.getCustomerName());
                        try {
                            // 217: customer name, 126: customer id
                            preferencesHandler.saveSharedPrefProperty(217, customerDTO.getCustomerName());
                            preferencesHandler.saveSharedPrefProperty(126, String.valueOf(customerDTO.getId()));
                        } catch (PreferencesHandler.SavePreferencesException savePrefExcep) {
                            savePrefExcep.printStackTrace();
                        }
                    }
                }

            } else {
                // This exact message is treated as "no customers found" rather than as an error.
                if ("Value  at data of type java.lang.String cannot be converted to JSONArray".equals(error.getMessage())) {
                    TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ProductsActivity.this, ProductsActivity.this.getResources().getString(R.string.customerLookUp), "" + ProductsActivity.this.getResources().getString(R.string.noCustomersFoundMessage));
                    customersListFetchFailed.show();
                } else if (error.getMessage() != null && error.getMessage().contains("SystemAuthException")) {
                    // On an auth failure the stored system user id and password are cleared before
                    // the user is offered the configuration screen.
                    try {
                        // 184: system user id
                        preferencesHandler.clearSharedPreferenceValue(184);
                        EncryptedPreferencesHandler.clearPreferences("SystemUserPassword", ProductsActivity.this);
                    } catch (PreferencesHandler.SavePreferencesException savePrefEx) {
                        savePrefEx.printStackTrace();
                    }

                    TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(ProductsActivity.this, "Fetch Transaction - Failed", "System User Login is required");
                    loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent();
                            i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
                            startActivity(i);
                        }
                    });
                    loginValidationDBox.show();

                } else {
                    TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ProductsActivity.this, ProductsActivity.this.getResources().getString(R.string.customerLookUp), "" + error.getMessage());
                    customersListFetchFailed.show();
                }

            }

        }

        @Override
        protected ArrayList<CustomerDTO> loadInBackground() throws Exception {
            return new DataManager(ProductsActivity.this.context, ProductsActivity.this).getDataManager().fetchCustomers(queryParams, ProductsActivity.this);
        }
    }

    /**
     * Starts the barcode reader off the UI thread and returns false with the exception message if
     * that throws. The card info alert is dismissed only on failure.
     */
    public class ReadAdyenBarcodeAsyncTask extends AsyncTask<String, String, Boolean> {

        private TalreroProgressDialog progressDialog;
        private String exceptionMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.fetchingProducts));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                barcodeReader.startBarcodeReader();
            } catch (Exception ex) {
                exceptionMessage = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!printStatus) {
                if (currentCardInfoAlertOnScreen != null && currentCardInfoAlertOnScreen.isShowing()) {
                    currentCardInfoAlertOnScreen.dismiss();
                }

                TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.screenLoadFailedCaption), "" + exceptionMessage);
                screenLoadFailedAlert.show();
            }
        }
    }

    /**
     * Starts the card search off the UI thread. Unlike the barcode task, this one dismisses the
     * card info alert whether or not the search started.
     */
    public class AdyenNFCCardTask extends AsyncTask<String, String, Boolean> {

        private TalreroProgressDialog progressDialog;
        private String exceptionMessage;

        @Override
        protected void onPreExecute() {

            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getString(R.string.launchCardAcquistionCaption));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                cardReader.startCardSearch();
            } catch (Exception ex) {
                exceptionMessage = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean NFCStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (currentCardInfoAlertOnScreen != null && currentCardInfoAlertOnScreen.isShowing()) {
                currentCardInfoAlertOnScreen.dismiss();
            }

            if (!NFCStatus) {
                TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.screenLoadFailedCaption), "" + exceptionMessage);
                screenLoadFailedAlert.show();
            }
        }
    }

    private class FetchProductDetailsOnRefreshTask extends AsyncTask<String, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.fetchingProducts));
            progressDialog.show();
        }

        /**
         * param must hold four values in this order: MAC address, card number, ticket mode and
         * current date, as handleRefreshButton passes them. The result is "OK" on success,
         * otherwise the exception's message, which may be null.
         */
        @Override
        protected String doInBackground(String... param) {
            String statusMessage = "OK";
            String macAddress = param[0];
            String cardNumber = param[1];
            String ticketMode = param[2];
            String currentDate = param[3];

            // Emulator builds report Build.PRODUCT as "sdk", so a fixed MAC address is used there
            // instead of the device's own.
            if ("sdk".equals(Build.PRODUCT)) {
                macAddress = "00:22:F4:95:87:69";
            }
            try {
                ProductsFilterParams productsFilterParams = new ProductsFilterParams(macAddress, cardNumber, currentDate, "Tablet", true, -1, false, -1, false, -1);
                // The field is replaced before the fetch and is written from the background
                // thread. If the fetch throws, productList is left holding a new list that was
                // never filled.
                productList = new ProductList();
                productList.fetchProductList(new Server(ProductsActivity.this), productsFilterParams);
            } catch (Exception Ex) {
                statusMessage = Ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleProductDetailsServerCall(result);
        }
    }

    private void handleRefreshButton() throws PreferencesHandler.SavePreferencesException {
        // Local time with 24-hour hours, no zone and no milliseconds, in the form
        // yyyy-MM-ddTHH:mm:ss.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        FetchProductDetailsOnRefreshTask productDetailsTask = new FetchProductDetailsOnRefreshTask();
        // The values under preference keys 5 and 0 fill the task's cardNumber and ticketMode
        // slots, in that order.
        productDetailsTask.execute(devEnvironment.getMacId(), preferencesHandler.getSharedPreferenceValue(5), preferencesHandler.getSharedPreferenceValue(0), formatter.format(new Date()));
    }
}
