package com.talrero.handheldapp;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderWriter;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.card.ReadWriteCard;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.ComboProductWithModifier;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.ProductsFilterParams;
import com.talrero.parafaithhlibrary.restservice.transaction.TransactionLinesDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.waiver.CustomerSearchParams;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Perform the following functions:
 *          Choose Product and add to the transaction. Products which have
 *                      modifier and modifier sets will be processed accordingly
 *          Update quantity of a product on base / combo
 *          Reduce quantity of / Remove a product from the transaction
 *          Fetch customer survey details
 * </p>
 */
public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler preferencesHandler;
    private Context context;
    private CardReader cardReader;
    private ProductList productList;
    private Transaction transaction;
    private DataLoadTask mTask;

    /**
     * Loads a transaction by id, copies waiver signatures onto the matching local lines, then
     * starts a customer lookup when the transaction has a customer.
     */
    private class GetTransaction extends DataLoadTask<List < com.talrero.parafaithhlibrary.restservice.transaction.Transaction>> {
        private int trxId=-1;
        ProgressDialog progressDialog;
        public GetTransaction(int _trxId) {
            trxId=_trxId;
        }
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog=new TalreroProgressDialog(ProductsActivity.this,ProductsActivity.this.getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }
        @Override
        protected void onEndLoading(boolean success, boolean hasData, List < com.talrero.parafaithhlibrary.restservice.transaction.Transaction> result, Exception error) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                if(hasData) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        // Every returned transaction is processed in turn. If several carry a
                        // customer id, the last one's lookup is the one left running.
                        for(int transactionIterator=0;transactionIterator<result.size();transactionIterator++) {
                            com.talrero.parafaithhlibrary.restservice.transaction.Transaction restFulTransactionObject=result.get(transactionIterator);
                            ArrayList<TransactionLinesDTO> restFulTransactionLines=restFulTransactionObject.getTransactionLinesDTOList();
                            for (int lineIterator = 0; lineIterator < restFulTransactionLines.size(); lineIterator++) {
                                int lineId=restFulTransactionLines.get(lineIterator).getLineId();
                                if(restFulTransactionLines.get(lineIterator).getWaiverSignatureDTOList()!=null) {

                                    ArrayList<WaiverSignatureDTO> waiverSignatureDTOList=restFulTransactionLines.get(lineIterator).getWaiverSignatureDTOList();
                                    if(waiverSignatureDTOList.size()>0) {
                                        boolean trxLineFound=false;
                                        // Stops at the first transaction line whose database id
                                        // matches the returned line id. Later lines with the same
                                        // id are left alone.
                                        for(int trxLineIterator=0;trxLineIterator<transaction.getLines().size()&&!trxLineFound;trxLineIterator++) {
                                            if(lineId==transaction.getLines().get(trxLineIterator).getDbLineId()) {
                                                TrxLine trxLine=transaction.getLines().get(trxLineIterator);
                                                int productId=0;
                                                List<Integer> waiverSetDetailsId = new ArrayList<>();
                                                // productId ends up as the product of the last
                                                // signature in the list. All waiver set detail ids
                                                // are collected, but only the signature list itself
                                                // is passed on.
                                                for(int waiverSignIterator=0;waiverSignIterator<waiverSignatureDTOList.size();waiverSignIterator++) {
                                                     productId = waiverSignatureDTOList.get(waiverSignIterator).getProductId();
                                                     waiverSetDetailsId.add(waiverSignatureDTOList.get(waiverSignIterator).getWaiverSetDetailId());
                                                }
                                                // This local list shadows the activity's productList
                                                // field. It is built from a stored preference value
                                                // just for the waiver lookup.
                                                ProductList productList=new ProductList(preferencesHandler.getSharedPreferenceValue(164));
                                                WaiverSetDTO waiverSetDTO=productList.getWaiverSetFromProduct(productId, waiverSignatureDTOList);
                                                trxLine.setWaiverSetDTOToProduct(waiverSetDTO);
                                                trxLineFound=true;
                                            }
                                        }
                                    }
                                }
                            }
                            // Any id of 0 or more is treated as a customer. Any previous mTask is
                            // cancelled before it is replaced by the customer lookup.
                            if (restFulTransactionObject.getCustomerId() > -1) {
                                transaction.setCustomerId(restFulTransactionObject.getCustomerId());
                                cancelRunningTask();
                                CustomerSearchParams customerSearchParams = new CustomerSearchParams();
                                customerSearchParams.addKeyAndValueToQueryString("customerIdList", String.valueOf(restFulTransactionObject.getCustomerId()));
                                mTask = new GetCustomer(customerSearchParams.getQueryParams());
                                mTask.run();
                            }
                        }
                    } catch (Exception e) {
                        showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), e.getMessage());
                    }
                }
                else {
                    // A successful call that returns no data is reported as a fetch failure.
                    showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), error.getMessage());
                }
            }
            else {

                // An authentication failure clears the stored system user credentials and, once
                // the user taps OK, opens ConfigurationActivity so the system user can log in
                // again.
                if(error.getMessage().contains("SystemAuthException")) {
                    try {
                        preferencesHandler.clearSharedPreferenceValue(184);
                        EncryptedPreferencesHandler.clearPreferences("SystemUserPassword",ProductsActivity.this);
                    } catch (PreferencesHandler.SavePreferencesException e) {
                        e.printStackTrace();
                    }
                    TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(ProductsActivity.this,"Fetch Transaction - Failed","System User Login is required" );
                    loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent();
                            i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
                            startActivity(i);
                        }
                    });
                    loginValidationDBox.show();
                }
                else
                {
                    showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), error.getMessage());
                }

            }
        }

        @Override
        protected List < com.talrero.parafaithhlibrary.restservice.transaction.Transaction> loadInBackground() throws Exception {
            // Runs off the UI thread. The result is handed to onEndLoading.
            DataManager dataManager=new DataManager(context,ProductsActivity.this);
            return dataManager.getDataManager().getTransaction(trxId,context,ProductsActivity.this);
        }
    }

    /**
     * Resizes the text so each of the view's maximum lines fits its height. The listener is never
     * removed, so this runs on every layout pass.
     */
    private class TextSizeListener {
        TextView pnView;

        public TextSizeListener(TextView tv) {
            pnView = tv;
            pnView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int height = pnView.getHeight();
                    int maxLines = pnView.getMaxLines();
                    // For example, a height of 120 px with 3 max lines gives a line height of 40.
                    // A view whose max lines is 0 would divide by zero here.
                    int lineHeight =  height/maxLines;
                    int actualTextSize = calculateTextSize(lineHeight);
                    pnView.setTextSize(actualTextSize);
                }
            });
        }
    }


    /**
     * Refreshes the transaction from the server, then hands the status, card and remarks to
     * handleFetchTrxDetails on the UI thread.
     */
    private class FetchTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private String trxRemarks;
        private Card card;
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.updatingTransaction));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";

            // Expected params order: TransactionParams, Card, remarks string.
            TransactionParams transactionParams = (TransactionParams) param[0];
            card = (Card) param[1];
            trxRemarks = (String) param[2];

            try {
                transaction.fetchTrxDetails(new Server(ProductsActivity.this), transactionParams);
            } catch (Exception ex) {
                // Success is exactly "OK". Failures are prefixed with "Exception: " so the handler
                // can tell them apart.
                statusMessage = "Exception: " + ex.getMessage();
            }

            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            handleFetchTrxDetails(result, card, trxRemarks);
        }
    }


    /**
     * Asks the server for an upsell product for the selected product and passes the result to
     * handleUpSellProductResponse.
     */
    private class FetchUpSellProductTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private ProductWithModifier selectedProduct;
        private Product upsellProduct;
        private Card card;
        private TalreroAlertDialog asyncTaskAlertDBox = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.checkingUpSell));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String status = "OK";
            // Expected params order: product, card, MAC address, card number, an extra value,
            // current date.
            selectedProduct = (ProductWithModifier) param[0];
            card = (Card) param[1];
            String macAddress = (String) param[2];
            String cardNumber = (String) param[3];
            String extraParam = (String) param[4];
            String currentDate = (String) param[5];
            try {
                //check network availability
                if (!Utilities.isNetworkAvailable(ProductsActivity.this))
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

                ProductsFilterParams productsFilterParams = new ProductsFilterParams(macAddress,
                        cardNumber, currentDate, "Tablet", true,
                        -1, false, -1, true, selectedProduct.getProductId());
                upsellProduct = productList.fetchUpSellProduct(new Server(ProductsActivity.this), productsFilterParams);
            } catch (Exception e) {
                // The empty-string prefix turns a null exception message into the text "null"
                // rather than a null status.
                status = "" + e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            handleUpSellProductResponse(status, upsellProduct, selectedProduct, card);
        }
    }


    private class FetchCardDetailsTask extends AsyncTask<String, String, String> {
        Card card;
        @Override
        protected String doInBackground(String... param) {
            String cardNumber = param[0];
            String loginId = param[1];
            // param[2] must be a decimal integer string. It is parsed outside the try block, so a
            // bad value is not turned into a status message.
            int customerCode = Integer.valueOf(param[2]);
            String statusMessage = "OK";

            try {
                // Read-only devices load the card from the server by login id. Read/write devices
                // read it locally, which requires cardReader to be a CardReaderWriter.
                if (!devEnvironment.isCardReaderWriteCapable()) {
                    card = new ReadOnlyCard(new Server(ProductsActivity.this), loginId, cardNumber);
                } else {
                    card = new ReadWriteCard(ProductsActivity.this, (CardReaderWriter) cardReader, cardNumber, customerCode);
                }

            } catch (Exception ex) {
                // On failure the status is the exception message, which may be null, and card may
                // stay null.
                statusMessage = ex.getMessage();
            }

            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            handleCardDetailsDisplay(result, card);
        }

    }


    private class FetchSurveyTask extends AsyncTask<Object, String, String> {
        private int customerId;
        private CustomerMappingList customerMappingList;
        private CustomerSurveyList customerSurveyList;
        private TalreroProgressDialog talreroProgressDialog;

        @Override
        protected void onPreExecute() {
            talreroProgressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.checkingSurvey));
            talreroProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            // params[0] may be any object whose text form is an integer. The order is customer id,
            // object name, MAC address, criteria.
            this.customerId = Integer.parseInt(params[0].toString());
            String objectName = (String) params[1];
            String macAddress = (String) params[2];
            String criteria = (String) params[3];

            try {
                //check network availability
                if (!Utilities.isNetworkAvailable(ProductsActivity.this))
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

                Server server = new Server(ProductsActivity.this);
                //Fetch customer survey mapping
                customerMappingList = new CustomerMappingList();
                customerMappingList.fetchSurveyMapping(server, customerId, objectName, macAddress, criteria);
                //Fetch customer surveys
                customerSurveyList = new CustomerSurveyList();
                //Fetch next survey question

                int mappingCount = 1;
                // With no mappings the loop still runs once with a null DTO, so
                // fetchNextSurveyQuestion is always called at least once.
                if (customerMappingList.size() != 0)
                    mappingCount = customerMappingList.size();

                for (int mIterator = 0; mIterator < mappingCount; mIterator++) {
                    CustomerFeedbackSurveyMappingDTO dto=null;
                    if(customerMappingList.size()==0) {
                    }
                    else {
                        dto = customerMappingList.get(mIterator);
                    }
                    customerSurveyList.fetchNextSurveyQuestion(server, dto, customerId, objectName, macAddress,criteria);
                }
            } catch (Exception ex) {
                status = ex.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (talreroProgressDialog.isShowing())
                talreroProgressDialog.dismiss();

            handleFetchSurveyResponse(status, customerId, customerMappingList, customerSurveyList);
        }
    }

    /**
     * Lets the user pick the line for a new quantity through a nested product task. The background
     * thread waits until that choice arrives.
     */
    private class UpdateProductTask extends AsyncTask<Object, String, Object> {
        int existingQty;
        int selectedQty;
        TrxLineWithModifier line;
        TrxLineWithModifier newUpdatedLine;
        UpdateProductTask updateProductTask;
        ProductWithModifier product;
        Boolean waitForProductSelection;

        public void setSelectedProduct(TrxLineWithModifier _selectedActualProduct) {
            newUpdatedLine = _selectedActualProduct;
            waitForProductSelection = false;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // The nested selection task needs this reference, since inner code cannot pass "this"
            // from onProgressUpdate.
            updateProductTask = this;
            line = (TrxLineWithModifier) params[0];
            product = (ProductWithModifier) params[1];
            existingQty = (Integer) params[2];
            selectedQty = (Integer) params[3];

            //set a boolean to wait for products to be selected.
            waitForProductSelection = true;
            onProgressUpdate("");

            //wait until a product has been selected
            while (waitForProductSelection == true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            ProcessProductWithModifierTask processProductWithModifierTask = new ProcessProductWithModifierTask();
            // The nested task gets this task as its last argument so it can report the chosen line
            // through setSelectedProduct. It runs on the thread pool because, if this task sits on
            // the serial executor, a nested task queued there could not start while this one is
            // waiting.
            processProductWithModifierTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedQty, product, updateProductTask);

        }

        protected void onPostExecute(Object result) {
            // A null line from the selection callback leaves the transaction unchanged.
            if (newUpdatedLine != null) {
                try {
                    handleLineQuantityUpdate(newUpdatedLine, line, existingQty, selectedQty);
                } catch (Exception ex) {
                    TalreroAlertDialog productQtyUpdateFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.updateQtyFailedCaptin), "" + ex.getMessage());
                    productQtyUpdateFailed.show();
                }
            }
        }

    }

    /**
     * Reworks quantities of a product inside a combo, either as the main product or within a combo
     * category. Up to two nested selections are made: one for the row and one for any quantity
     * over the limit.
     */
    private class UpdateComboTask extends AsyncTask<Object, String, Object> {
        TableRow selectedViewRow;
        int existingQty;
        int selectedQty;
        int permissibleProductQty;
        Boolean waitForProductSelection;
        TrxComboLine parentComboLine;


        TrxLineWithModifier selectedActualProduct = null;
        TrxLineWithModifier selectedLine = null;
        TrxLineWithModifier extraLine = null;
        EditText qtyEntryField;
        UpdateComboTask updateComboTask;

        //Variables for combo category update.
        TrxComboCategory lineCategory;
        TrxLineWithModifier line;

        //Variables for combo product update
        ComboProductWithModifier lineProduct;
        Boolean isComboMainProduct;

        public void setSelectedProduct(TrxLine _selectedActualProduct) {
            selectedActualProduct = (TrxLineWithModifier) _selectedActualProduct;
            waitForProductSelection = false;
        }

        @Override
        protected Object doInBackground(Object... params) {
            updateComboTask = this;

            // Main parentComboLine product will have parent mainproduct and can also have child product
            //Whereas Combo category is used generally for child products
            //Sequence of parameters are different passed from two different event handlers.
            isComboMainProduct=(Boolean)params[0];
            // The two branches read params in different orders: the main-product branch takes
            // (true, combo line, product, row, qty) and the category branch takes (false, combo
            // line, category, product, row, qty). Callers must match the order for the flag they
            // pass.
            if(isComboMainProduct==true) {
                //Combo - Mainproduct Scenario
                parentComboLine=(TrxComboLine) params[1];
                lineProduct=(ComboProductWithModifier) params[2];
                selectedViewRow = (TableRow) params[3];
                selectedQty = (Integer)params[4];
                //Get the current transaction line held by this table row
                line = (TrxLineWithModifier) selectedViewRow.getTag();
                // Child 1 of the row is the quantity field. Its text must be a plain integer,
                // otherwise parseInt throws on the background thread.
                qtyEntryField = (EditText) selectedViewRow.getChildAt(1);
                existingQty = Integer.parseInt(qtyEntryField.getText().toString());
                //Get total permissible quantity for this combo product
                permissibleProductQty = (int) lineProduct.getPurchasableQuantity();
                waitForProductSelection = true;

                // The first selection covers the row itself, capped at the product's purchasable
                // quantity. For example, existing 2, selected 5, permissible 3 gives a first
                // selection of 3. A second selection of 5 - 3 = 2 then fills extraLine. When
                // selectedQty equals the limit, the else branch passes the same number.
                if (selectedQty < existingQty) {
                    this.onProgressUpdate(String.valueOf(selectedQty));
                } else if (selectedQty > existingQty) {
                    //The new quantity entered is higher than item available.
                    //Do the following:
                    //Set Product to selected qty immediately if the new quantity is below total usable quantity
                    //Otherwise set selected quantity to as many as can be used for this product

                    if (selectedQty < permissibleProductQty) {
                        this.onProgressUpdate(String.valueOf(selectedQty));
                    } else {
                        this.onProgressUpdate(String.valueOf(permissibleProductQty));
                    }
                } else {
                    this.onProgressUpdate(String.valueOf(existingQty));
                }

                //wait until a product has been selected
                while (waitForProductSelection == true) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException ex) {
                        continue;
                    }
                }
                // selectedActualProduct is overwritten by the next selection, so the first result
                // must be copied here before the flag is set again.
                selectedLine = selectedActualProduct;

                // A second selection is requested only when the entered quantity is above the
                // product limit. Otherwise extraLine stays null.
                if (selectedQty > permissibleProductQty) {
                    waitForProductSelection = true;
                    this.onProgressUpdate(String.valueOf(selectedQty - permissibleProductQty));

                    //wait until a product has been selected
                    while (waitForProductSelection == true) {
                        try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException ex) {
                            continue;
                        }
                    }
                    extraLine = selectedActualProduct;
                }

            }
            else {
                //COMBO-CATEGORY Scenario
                parentComboLine = (TrxComboLine) params[1];
                lineCategory = (TrxComboCategory) params[2];
                lineProduct= (ComboProductWithModifier) params[3];
                selectedViewRow = (TableRow) params[4];
                selectedQty = (Integer)params[5];
                //Get the current transaction line held by this table row
                line = (TrxLineWithModifier) selectedViewRow.getTag();
                qtyEntryField = (EditText) selectedViewRow.getChildAt(1);
                existingQty = Integer.parseInt(qtyEntryField.getText().toString());
                //Get total permissible quantity for this category (header level, not individual real product)
                permissibleProductQty = (int) lineCategory.getPurchasableQuantity();

                //Get the total quantity opted for in the category so far
                int totalSelectedQty = (int) lineCategory.getSelectedQuantity();
                waitForProductSelection = true;


                // The category limit applies at header level, across every product chosen in the
                // category, not per product.
                if (selectedQty < existingQty) {
                    this.onProgressUpdate(String.valueOf(selectedQty));
                } else if (selectedQty > existingQty) {
                    //The new quantity entered is higher than item available.
                    //Do the following:
                    //Set Product to selected qty immediately if the new quantity is below total usable quantity
                    //Otherwise set selected quantity to as many as can be used for this product


                    if (selectedQty < permissibleProductQty) {
                        this.onProgressUpdate(String.valueOf(selectedQty));
                    } else {
                        this.onProgressUpdate(String.valueOf(permissibleProductQty));
                    }
                } else {
                    this.onProgressUpdate(String.valueOf(existingQty));
                }

                //wait until a product has been selected
                while (waitForProductSelection == true) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException ex) {
                        continue;
                    }
                }
                selectedLine = selectedActualProduct;

                // For example, existing 1, selected 4, category limit 5 and 3 already selected in
                // the category. The first selection is 4. The extra is 4 - 1 = 3, so the category
                // total would be 6. That is 1 over the limit, so a second selection of 1 is
                // requested for extraLine.
                if (selectedQty > existingQty) {

                    int extraQty = (int) (selectedQty - existingQty);
                    //Check if the combo category total has also been exceeded
                    int updatedTotalSelectedQty = extraQty + totalSelectedQty;

                    if (updatedTotalSelectedQty > permissibleProductQty) {
                        waitForProductSelection = true;
                        this.onProgressUpdate(String.valueOf(updatedTotalSelectedQty - permissibleProductQty));

                        //wait until a product has been selected
                        while (waitForProductSelection == true) {
                            try {
                                Thread.sleep(100);
                                continue;
                            } catch (InterruptedException ex) {
                                continue;
                            }
                        }
                        extraLine = selectedActualProduct;
                    }
                }

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            int quantity;
            // An empty string means a quantity of 1. A non-empty value must parse as an integer.
            if (values[0].compareTo("") != 0) {
                quantity = Integer.parseInt(values[0]);
            } else {
                quantity = 1;
            }

            // This is false only when lineProduct is null, and then no selection task is started.
            if (lineProduct instanceof ComboProductWithModifier) {
                ProcessProductWithModifierTask processProductWithModifierTask = new ProcessProductWithModifierTask();
                processProductWithModifierTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, quantity, lineProduct, updateComboTask);
            } 
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {

            // Nothing is applied when the selection callback delivered null.
            if (selectedActualProduct != null) {
                try {
                    if (isComboMainProduct) {
                        handleUpdateComboProductResponse(parentComboLine, selectedLine, line, selectedViewRow ,extraLine,selectedQty, permissibleProductQty);
                    } else {
                        handleUpdateComboCategoryProductResponse(parentComboLine, lineCategory, selectedLine, line, selectedViewRow, extraLine,selectedQty);
                    }
                } catch (Exception ex) {
                    TalreroAlertDialog comboProductQtyUpdateFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.comboQtyUpdateFailedCaptin), "" + ex.getMessage());
                    comboProductQtyUpdateFailed.show();
                }
            }
        }

    }
}
