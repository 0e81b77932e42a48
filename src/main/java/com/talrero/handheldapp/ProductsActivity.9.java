package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.talrero.parafaithhlibrary.barcode.AdyenBarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.PDABarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

    private int selectedProductBtnId = -1;
    AlertDialog upSellProductAlertObject;
    RelativeLayout upSellProductLayout;

    LinearLayout upSellAlertMainLayout;
    private AlertDialog currentCardInfoAlertOnScreen = null;

    private PreferencesHandler preferencesHandler;
    private DataLoadTask mTask;

    /**
     * Runs once the upsell lookup for the tapped product completes. A status other than "OK", or
     * any failure while preparing the prompt, clears selectedProductBtnId and shows an alert. No
     * transaction line is added in that case.
     */
    private void handleUpSellProductResponse(String status, Product upSellProduct, ProductWithModifier selectedProduct, Card selectedCard) {
        try
        {
            // The status text becomes the exception message, so the outer alert shows it. The "" +
            // prefix below prints a null message as "null" rather than failing.
            if(status.compareTo("OK") != 0)
                throw new Exception(status);
            // A product id of -1 means no upsell is configured, so the tapped product goes
            // straight to remark validation with no prompt.
            if(upSellProduct.getProductId() == -1)
            {
                //Add the user selected product if No upsell product configured.
                TrxLineWithModifier trxLine = new TrxLineWithModifier(selectedProduct.getProductId(),selectedProduct.getProductName(),selectedProduct.getProductDescription(), selectedProduct.getProductType(),selectedProduct.isCardProduct(), selectedProduct.isAutoGenerateCardNumber() ? "" : (selectedCard != null ? selectedCard.getCardNumber() : ""),selectedProduct.getDisplayGroupId(),selectedProduct.getDisplayGroup(),selectedProduct.getProductCategory(),1.0,Double.parseDouble(selectedProduct.getProductPrice()), 0.0, 0.0, "", -1, null, null, selectedProduct.allowPriceOverride);
                // An auto-generating product leaves the card number blank above, so the line takes
                // the generated-number setting instead of the selected card.
                if(selectedProduct.isAutoGenerateCardNumber()) {
                    trxLine.setAutoGenerateCardNumber(selectedProduct.getAutoGenerateCardNumber());
                }
                trxLine.setTrxLineRemarksMandatory(selectedProduct.getTrxLineRemarksMandatory());
                trxLine.setTrxHeaderRemarksMandatory(selectedProduct.getTrxHeaderRemarksMandatory());
                handleProductRemarkValidation(trxLine, "", transaction.getRemarks(), selectedCard);
            }
            else
            {
                //Offer the upsell product; the user picks it or keeps the selected product
                try {
                    // A fresh layout is made on each call because a view can only be attached to
                    // one parent. Reusing the previous dialog's layout would fail on setView.
                    upSellAlertMainLayout = new LinearLayout(this);
                    upSellAlertMainLayout.setOrientation(LinearLayout.VERTICAL);
                    upSellAlertMainLayout.setPadding(15, 0, 0, 15);

                    // Views and dialogs must be built on the UI thread. If this is already the UI
                    // thread the block runs at once, and the catch below also covers it. Otherwise
                    // it is queued, and its exceptions escape that catch.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //UpSell Product Display Layout
                            upSellProductLayout = new RelativeLayout(ProductsActivity.this);
                            upSellProductLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT));

                            //Upsell Message View
                            EditText upSellDescriptionEditText = new EditText(ProductsActivity.this);
                            RelativeLayout.LayoutParams upSellDescriptionLayout = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            upSellDescriptionEditText.setLayoutParams(upSellDescriptionLayout);
                            upSellDescriptionEditText.setText(getResources().getString(R.string.upSellAvailOfferMessage));
                            upSellDescriptionEditText.setFocusable(false);
                            upSellDescriptionEditText.setClickable(false);
                            upSellDescriptionEditText.setFocusableInTouchMode(false);
                            upSellDescriptionEditText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            upSellDescriptionEditText.setPadding(5, upSellDescriptionEditText.getPaddingTop(), upSellDescriptionEditText.getPaddingRight(), upSellDescriptionEditText.getPaddingBottom());
                            upSellAlertMainLayout.addView(upSellDescriptionEditText);

                            //Upsell Product Button View
                            Button upSellProductButton = new Button(ProductsActivity.this);
                            RelativeLayout.LayoutParams upSellProductButtonlayout = new RelativeLayout.LayoutParams(
                                    getResources().getDimensionPixelSize(R.dimen.ProductActivity_upSellPopUp_productName_width),
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            upSellProductButton.setLayoutParams(upSellProductButtonlayout);
                            upSellProductButton.setText(upSellProduct.getProductName());
                            // The description's RIGHT_OF and ALIGN rules point at this id. Without
                            // an explicit id the rules have nothing to anchor to. It must stay
                            // unique inside upSellProductLayout.
                            upSellProductButton.setId(1001);
                            upSellProductLayout.addView(upSellProductButton);

                            //Upsell Product Description View
                            EditText upSellProductDescriptionEditText = new EditText(ProductsActivity.this);
                            upSellProductDescriptionEditText.canScrollHorizontally(1);
                            // No input type plus all focus and click flags off makes this a
                            // read-only label that never raises the keyboard.
                            upSellProductDescriptionEditText.setInputType(InputType.TYPE_NULL);
                            upSellProductDescriptionEditText.setFocusable(false);
                            upSellProductDescriptionEditText.setClickable(false);
                            upSellProductDescriptionEditText.setFocusableInTouchMode(false);
                            upSellProductDescriptionEditText.setSingleLine();
                            upSellProductDescriptionEditText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            RelativeLayout.LayoutParams upSellProductDescriptionLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            upSellProductDescriptionLayout.addRule(RelativeLayout.RIGHT_OF, upSellProductButton.getId());
                            upSellProductDescriptionLayout.addRule(RelativeLayout.ALIGN_TOP, upSellProductButton.getId());
                            upSellProductDescriptionLayout.addRule(RelativeLayout.ALIGN_BOTTOM, upSellProductButton.getId());
                            upSellProductDescriptionEditText.setText(upSellProduct.getProductDescription());
                            upSellProductDescriptionEditText.setLayoutParams(upSellProductDescriptionLayout);
                            upSellProductLayout.addView(upSellProductDescriptionEditText);

                            //Add both upsell message and product view to main layout
                            upSellAlertMainLayout.addView(upSellProductLayout);

                            //UpSell alert Box
                            final AlertDialog.Builder upSellProductAlertDBox = new AlertDialog.Builder(ProductsActivity.this);
                            // Back press and outside taps must not close the prompt. The user has
                            // to pick yes or no, so exactly one of the two lines below is always
                            // added.
                            upSellProductAlertDBox.setCancelable(false);
                            // Relies on selectedProductBtnId still pointing at the tapped product
                            // in productList when this block runs. A reset to -1 before then
                            // breaks the title.
                            upSellProductAlertDBox.setTitle(getResources().getString(R.string.youHaveSelected) + productList.get(selectedProductBtnId).getProductName());
                            upSellProductAlertDBox.setView(upSellAlertMainLayout);
                            upSellProductAlertDBox.setPositiveButton(R.string.yesPlease, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The upsell line always carries the selected card's number
                                    // and always copies the auto-generate setting, unlike the
                                    // selected-product line. Both then take the same
                                    // remark-validation path.
                                    TrxLineWithModifier upSellTrxLine = new TrxLineWithModifier(upSellProduct.getProductId(),upSellProduct.getProductName(),upSellProduct.getProductDescription(), upSellProduct.getProductType(),upSellProduct.isCardProduct(), (selectedCard != null ? selectedCard.getCardNumber() : ""),upSellProduct.getDisplayGroupId(),upSellProduct.getDisplayGroup(),upSellProduct.getProductCategory(),1.0,Double.parseDouble(upSellProduct.getProductPrice()), 0.0, 0.0, "", -1, null,null, upSellProduct.allowPriceOverride);
                                    upSellTrxLine.setAutoGenerateCardNumber(upSellProduct.getAutoGenerateCardNumber());
                                    upSellTrxLine.setTrxLineRemarksMandatory(upSellProduct.getTrxLineRemarksMandatory());
                                    upSellTrxLine.setTrxHeaderRemarksMandatory(upSellProduct.getTrxHeaderRemarksMandatory());
                                    handleProductRemarkValidation(upSellTrxLine, "", transaction.getRemarks(), selectedCard);
                                }
                            }).setNegativeButton(R.string.noThanks, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Builds the same line as the no-upsell branch. Keep the two
                                    // constructions in step when either changes.
                                    TrxLineWithModifier trxLine = new TrxLineWithModifier(selectedProduct.getProductId(),selectedProduct.getProductName(),selectedProduct.getProductDescription(), selectedProduct.getProductType(),selectedProduct.isCardProduct(), selectedProduct.isAutoGenerateCardNumber() ? "" : (selectedCard != null ? selectedCard.getCardNumber() : ""),selectedProduct.getDisplayGroupId(),selectedProduct.getDisplayGroup(),selectedProduct.getProductCategory(),1.0,Double.parseDouble(selectedProduct.getProductPrice()), 0.0, 0.0, "", -1, null, null, selectedProduct.allowPriceOverride);
                                    if(selectedProduct.isAutoGenerateCardNumber()) {
                                        trxLine.setAutoGenerateCardNumber(selectedProduct.getAutoGenerateCardNumber());
                                    }
                                    trxLine.setTrxLineRemarksMandatory(selectedProduct.getTrxLineRemarksMandatory());
                                    trxLine.setTrxHeaderRemarksMandatory(selectedProduct.getTrxHeaderRemarksMandatory());
                                    handleProductRemarkValidation(trxLine, "", transaction.getRemarks(), selectedCard);

                                }});
                            upSellProductAlertObject = upSellProductAlertDBox.create();
                            // Set again on the built dialog so it stays non-cancelable whatever
                            // the builder defaults to.
                            upSellProductAlertObject.setCancelable(false);
                            upSellProductAlertObject.show();
                        }
                    });
                }
                catch(Exception ex)
                {
                    // Clearing the selection lets the next product tap start a new lookup.
                    selectedProductBtnId = -1;
                    new TalreroAlertDialog(this, getResources().getString(R.string.upSellResponseParseFailedCaption), ("" + ex.getMessage())).show();
                }
            }
        }
        catch(Exception ex)
        {
            selectedProductBtnId = -1;
            new TalreroAlertDialog(this, getResources().getString(R.string.fetchUpsellFailedCaption), ("" + ex.getMessage())).show();
        }
    }

    private void fetchTrxDetails(String userId, String token, Card selectedCard, String trxHeaderRemarks)
    {
        // The request time is device local time to the second, with no zone offset.
        com.talrero.parafaithhlibrary.transaction.TransactionParams trxParams = new com.talrero.parafaithhlibrary.transaction.TransactionParams(userId, token, false, "", "", -1, "","", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        ProductsActivity.FetchTransactionDetailsTask fetchTrxDetailsTask = new ProductsActivity.FetchTransactionDetailsTask();
        fetchTrxDetailsTask.execute(trxParams, selectedCard, trxHeaderRemarks);
    }

    /**
     * Order matters here. Remarks are applied before the order table is built from the
     * transaction. The table and barcode reader exist before the purchased product is validated.
     * Only then is an existing transaction reloaded.
     */
    private void handleFetchTrxDetails(String status, Card selectedCard, String trxHeaderRemarks)
    {
        try
        {
            if(status.compareTo("OK") != 0)
                throw new Exception(status);

            transaction.getStatus();

            // A null or empty remark keeps the transaction's current header remarks rather than
            // clearing them.
            if(trxHeaderRemarks != null && trxHeaderRemarks.compareTo("") != 0)
                transaction.setRemarks(trxHeaderRemarks);

            createOrderTableLayout();

            initialiseBarcodeReader();

            validatePurchasedProduct(selectedCard);
        // A transaction id above -1 with preference 191 set triggers a reload of that transaction.
        // A non-numeric id throws here and is reported by the catch below.
        if(Integer.parseInt(transaction.getTrxId()) > -1 && !(preferencesHandler.getSharedPreferenceValue(191)).isEmpty()) {
            // Any earlier task is cancelled before mTask is replaced, so only one reload is in
            // flight.
            cancelRunningTask();
            mTask = new GetTransaction(Integer.parseInt(transaction.getTrxId()));
            mTask.run();
        }

        }
        catch(Exception ex)
        {
            selectedProductBtnId = -1;
            // A "Closed" status (any case) means the transaction can't be edited. Pressing OK
            // leaves for the card screen instead of staying on an unusable order.
            if(ex.getMessage().equalsIgnoreCase("Closed"))
            {
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this,getResources().getString(R.string.fetchTrxFailedCaption),"The Transaction is not in open status");
                transactionDBox.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveToCardActivity();
                    }
                });
                transactionDBox.show();
            }
            else
            {
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this,getResources().getString(R.string.fetchTrxFailedCaption),("" + ex.getMessage()));
                transactionDBox.show();
            }
        }
    }

    @Override
    public void onBarcodeReadFailed(String errorMessage) {
        TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this,getResources().getString(R.string.barcodeReadErrorCaption),"" + errorMessage);
        barcodeReadFailed.show();
    }

    @Override
    public void onBarcodeRead(String barcodeData) {
        handleBarcodeNumber(barcodeData);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The Adyen scanner key is checked before the PDA key. A key that matches both is handled
        // only as Adyen.
        if(AdyenBarcodeReader.isValidScannerKey(keyCode))
        {
            try
            {
                if(!devEnvironment.isBarcodeReaderTypeValid())
                    throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
                if(barcodeReader != null) {
                    if(devEnvironment.isAdyenBarcodeReader()) {
                        ReadAdyenBarcodeAsyncTask readAdyenBarcode = new ReadAdyenBarcodeAsyncTask();
                        readAdyenBarcode.execute();
                    }
                }
            }
            catch(Exception ex)
            {
                // Only one scan error alert is kept on screen. The previous one is dismissed
                // before the new one is stored.
                if(currentCardInfoAlertOnScreen != null)
                    currentCardInfoAlertOnScreen.dismiss();
                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(ProductsActivity.this,getResources().getString(R.string.barcodeReadFailedCaption),"Exception: " + ex.getMessage());
                currentCardInfoAlertOnScreen = barcodeScanFailedAlert.show();
            }
        }
        else if(PDABarcodeReader.isValidScannerKey(keyCode))
        {
            try
            {
                if(!devEnvironment.isBarcodeReaderTypeValid())
                    throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
                // Only readers that are neither PDA-broadcast nor Adyen are started explicitly by
                // the key press.
                if(barcodeReader != null && !devEnvironment.isBarcodeReaderPDABroadcast() && !devEnvironment.isAdyenBarcodeReader())
                    barcodeReader.startBarcodeReader();
            }
            catch(Exception ex)
            {
                if(currentCardInfoAlertOnScreen != null)
                    currentCardInfoAlertOnScreen.dismiss();
                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(ProductsActivity.this,getResources().getString(R.string.barcodeReadFailedCaption),"Exception: " + ex.getMessage());
                currentCardInfoAlertOnScreen = barcodeScanFailedAlert.show();
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            return super.onKeyUp(keyCode, event);
        // Every other key-up, including repeated back presses, is consumed and never reaches the
        // default handling.
        return true;
    }

    /**
     * Clears preferences 126 and 125 before leaving the screen. A save failure is ignored so
     * navigation still proceeds.
     */
    private void performPreExitOperation()  {
        try {
            preferencesHandler.saveSharedPrefProperty(126, "");
            preferencesHandler.saveSharedPrefProperty(125, "");
        } catch (PreferencesHandler.SavePreferencesException exception) { }
    }

    @Override
    public void handleFoundationConfig(View currentView) {
        // In customer mode the config action does nothing, so a customer can't leave the product
        // screen this way.
        if(!devEnvironment.isCustomerMode()) {
            performPreExitOperation();
            releaseReaders();
            super.handleFoundationConfig(currentView);
        }
    }

    @Override
    public void handleFoundationHome(View currentView) {
        // In customer mode, going home needs authorization instead of leaving directly.
        if(!devEnvironment.isCustomerMode()) {
            performPreExitOperation();
            releaseReaders();
            super.handleFoundationHome(currentView);
        } else
            promptAuthorization(this, 1, 1000, getResources().getString(R.string.authorizationNeeded));
    }

    @Override
    public void handleFoundationLogout(View currentView) {
        // Logout is ignored in customer mode, the same as config.
        if(!devEnvironment.isCustomerMode()) {
            performPreExitOperation();
            releaseReaders();
            super.handleFoundationLogout(currentView);
        }
    }

    private CardReader cardReader;
    private BarcodeReader barcodeReader;
    /**
     * These flags make releasing idempotent, because the exit handlers and onDestroy can both call
     * releaseReaders.
     */
    boolean cardReaderReleased, barcodeReaderReleased;

    private void releaseReaders()
    {
        releaseCardReader();
        releaseBarcodeReader();
    }

    private void releaseCardReader()
    {
        if(!cardReaderReleased)
        {
            try {
                if (cardReader != null) {
                    // An active card search is stopped before the reader is released.
                    if (cardReader.getCardReaderStatus())
                        cardReader.stopCardSearch();
                    cardReader.releaseReader();
                }
            } catch (Exception ex) {
            }
            // The card reader counts as released even when it is null or the release threw, so it
            // is never retried.
            cardReaderReleased = true;
        }
    }

    private void releaseBarcodeReader()
    {
        if(!barcodeReaderReleased)
        {
            try {
                if (barcodeReader != null) {
                    if (barcodeReader.getBarcodeReaderStatus())
                        barcodeReader.stopBarcodeReader();
                    barcodeReader.releaseBarcodeReader();
                    // The barcode flag is set only after a successful release. A null reader or a
                    // failed release leaves it false, so a later call tries again.
                    barcodeReaderReleased = true;
                }
            } catch (Exception ex) {
            }
        }
    }

    private Toast cardProgressToast;

    private Timer screenSaverLoadTimer;


    private void clearScreenSaverTimerTask() {
        if(screenSaverLoadTimer != null) {
            // A cancelled Timer can't be scheduled again. Nulling it forces a new one and makes
            // repeated calls harmless.
            screenSaverLoadTimer.cancel();
            screenSaverLoadTimer = null;
        }
    }

    @Override
    protected void onStop() {
        // The progress toast is cancelled so it doesn't stay visible after the screen is hidden.
        if(cardProgressToast != null)
            cardProgressToast.cancel();
        clearScreenSaverTimerTask();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Release errors are swallowed so the timer is still cleared and super.onDestroy always
        // runs.
        try{
            releaseReaders();
        }
        catch(Exception ex) {
        }
        clearScreenSaverTimerTask();
        super.onDestroy();
    }

    private DeviceEnvironment devEnvironment;

    private Transaction transaction;

    private ProductList productList;

    private TextView customerNameTextView;

    /**
     * Buttons appear in the order they are added. Customer mode gets cancel (unless single table
     * mode) then cart. Staff mode gets cancel, next, delete, and a tappable customer name.
     */
    private void populateLayoutButtons() {
        //look for product screen buttons layout
        LinearLayout productScreenButtonsLayout = (LinearLayout)findViewById(R.id.productsScreenButtonLayout);
        customerNameTextView = (TextView) findViewById(R.id.cutsomerNameTextView);
        //if customer mode
        if(devEnvironment.isCustomerMode()) {
            //if not single table mode then add cancel button
            if(!devEnvironment.isSingleTableMode()) {
                //add cancel button
                Button cancelButton = getStandardButton(R.style.StandardButton);
                // The cancel button uses the same id in both modes.
                cancelButton.setId(R.id.exitProductScreen);
                setButtonWeight(cancelButton);
                cancelButton.setText(getResources().getString(R.string.cancel));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleCancelButtonClick(view);
                    }
                });
                productScreenButtonsLayout.addView(cancelButton);
            }
            // add cart button
            Button cartButton = getStandardButton(R.style.StandardButton);
            setButtonWeight(cartButton);
            cartButton.setId(R.id.displayCart);
            cartButton.setText(getResources().getString(R.string.cart));
            cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCartButtonClick(view);
                }
            });
            productScreenButtonsLayout.addView(cartButton);

        } else { // if not customer mode , add cancel, next and delete buttons
            // cancel button
            Button cancelButton = getStandardButton(R.style.StandardButton);
            cancelButton.setId(R.id.exitProductScreen);
            setButtonWeight(cancelButton);
            cancelButton.setText(getResources().getString(R.string.cancel));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCancelButtonClick(view);
                }
            });

            Button nextButton = getStandardButton(R.style.StandardButton);
            setButtonWeight(nextButton);
            nextButton.setId(R.id.proceedToTransaction);
            nextButton.setText(getResources().getString(R.string.next));
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleNextButtonClick(view);
                }
            });

            //----created delete button ----//
            Button deleteButton = getStandardButton(R.style.StandardButton);
            setButtonWeight(deleteButton);
            deleteButton.setId(R.id.deleteCheckedItem);
            deleteButton.setText(getResources().getString(R.string.delete));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleDeleteButtonClick(view);
                }
            });
            //--- End of Creating delete button ---//

            productScreenButtonsLayout.addView(cancelButton);
            productScreenButtonsLayout.addView(nextButton);
            productScreenButtonsLayout.addView(deleteButton);

            // Only staff mode can open customer registration from the name, passing the
            // transaction's customer id.
            customerNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callCustomerRegistration("", transaction.getCustomerId());
                }
            });
        }
    }
}
