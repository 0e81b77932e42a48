package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.AdyenBarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.ComboProduct;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.util.ArrayList;

/**
 * Product selection screen. It also listens for barcode reads while a card product is waiting for
 * a card.
 */
public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler preferencesHandler; //Library class to get values from the app preferences
    private Transaction transaction;
    private ProductList productList; //List of products
    private CardReader cardReader;
    /**
     * This is an index into productList, taken from productList.indexOf, not a view id. -1 means
     * nothing is selected. Every cancel and failure path sets it back to -1.
     */
    private int selectedProductBtnId = -1;
    private AlertDialog currentCardInfoAlertOnScreen = null; //reference to the Dialogue box that is displayed when any marketing product having cards has been selected
    /**
     * Written only after a non-empty, non-zero amount has been parsed in the variable card dialog.
     */
    private double variableCardAmount = 0; //captures value entered in Variable Recharge Amount dialogue box
    AlertDialog cartDialogueObject = null; //Alert Dialogue box object when cart screen is displayed in customer mode
    AlertDialog quantityEntryPromptObject;

    /**
     * Asks for a quantity for a group meal combo. ProcessComboTask gets the quantity here as the
     * typed String, while the direct combo path passes the Integer 1.
     */
    private void displayQuantityAlert(final Product selectedProduct, String quantityHint, final String trxLineRemark, final String trxHeaderRemark) {
        TalreroAlertDialog quantityEntryPromptBox = new TalreroAlertDialog(this, getResources().getString(R.string.comboProductSelected), "");
        final EditText quantityEntryField = new EditText(this);
        quantityEntryField.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        quantityEntryField.setHint(quantityHint);
        quantityEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        quantityEntryPromptBox.setCancelable(false);
        quantityEntryPromptBox.setView(quantityEntryField);
        quantityEntryPromptBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Only an empty entry is rejected here. Any digit string goes to the task as
                    // typed.
                    if(!Utilities.isNullOrEmpty(quantityEntryField.getText().toString())) {
                        ProcessComboTask processComboTask = new ProcessComboTask();
                        processComboTask.execute(quantityEntryField.getText().toString(), selectedProduct, trxLineRemark, trxHeaderRemark);
                    } else {
                        throw new Exception(getResources().getString(R.string.validate_user_error));
                    }
                } catch (final Exception e) {
                    TalreroAlertDialog quantityEntryErrorAlertDBox = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.enterQuantityFailedCaption), "Exception : " + e.getMessage());
                    quantityEntryErrorAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button click has already dismissed the prompt. The stored prompt
                            // is shown again so the user can re-enter without selecting the
                            // product again.
                            quantityEntryPromptObject.show();
                        }
                    });
                    quantityEntryErrorAlertDBox.show();
                }
            }
        });
        quantityEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        quantityEntryPromptObject = quantityEntryPromptBox.create();
        quantityEntryPromptObject.show();
    }

    //Called when the user selects any product from the screen
    private void handleSelectedProduct(final Product selectedProduct, final String trxLineRemark, final String trxHeaderRemark)
    {
        try {
            // If the product is not in productList this is -1, which is the same value as "nothing
            // selected".
            final int buttonIndex = productList.indexOf(selectedProduct);
            // Card products wait for a card or an amount before any line is added. The selected
            // index is stored so the read handlers know which product the card is for.
            if (selectedProduct.isCardProduct()) //if selected product is a card product, display Dialogue box asking for Tap Card
            {
                // A variable card needs an amount first. The readers start only after a non-zero
                // amount is entered. On error the amount dialog is already closed, so the product
                // must be selected again.
                if (selectedProduct.getProductType().compareTo("VARIABLECARD") == 0) {
                    TalreroAlertDialog variableAmountAlert = new TalreroAlertDialog(this, getResources().getString(R.string.enterVariableAmount), "");
                    final EditText variableAmountEntryField = new EditText(this);
                    variableAmountEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    variableAmountAlert.setView(variableAmountEntryField);
                    variableAmountAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String variableAmount = variableAmountEntryField.getText().toString();
                                if (variableAmount.compareTo("") != 0) {
                                    // This local shadows the field of the same name, so the field
                                    // is written through ProductsActivity.this.
                                    Double variableCardAmount = Double.parseDouble(variableAmount);
                                    if (variableCardAmount != 0) {
                                        ProductsActivity.this.variableCardAmount = variableCardAmount;
                                        ProductsActivity.this.selectedProductBtnId = buttonIndex;
                                        startCardReaders();
                                    } else {
                                        throw new Exception(getResources().getString(R.string.AmountInvalidMsg));
                                    }
                                } else {
                                    throw new Exception(getResources().getString(R.string.AmountInvalidMsg));
                                }
                            } catch (Exception e) {
                                TalreroAlertDialog invalidAmountAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.VariableRechargeErrorCaption), "" + e.getMessage());
                                invalidAmountAlert.show();
                            }
                        }
                    });
                    variableAmountAlert.setNegativeButton(R.string.cancel, null);
                    variableAmountAlert.setCancelable(false);
                    variableAmountAlert.show();
                } else if (selectedProduct.isAutoGenerateCardNumber() && (selectedProduct.getProductType().compareTo("NEW") == 0 || selectedProduct.getProductType().compareTo("CARDSALE") == 0)) {
                    selectedProductBtnId = buttonIndex;
                    checkForUpsell(null);
                } else {
                    selectedProductBtnId = buttonIndex;
                    startCardReaders();
                }
            }

            // This is a separate check, not an else of the card branch. A card product whose type
            // is MANUAL or COMBO would pass through both.
            if (selectedProduct.getProductType().compareTo("MANUAL") == 0 ||
                    selectedProduct.getProductType().compareTo("COMBO") == 0)
            {
                try {
                    // Stops a card search left running by an earlier card product, so a late tap
                    // is not applied to this product. Errors are ignored so the selection still
                    // goes ahead.
                    if (cardReader != null && cardReader.getCardReaderStatus()) {
                        cardReader.stopCardSearch();
                    }
                } catch (Exception e) { //no implementation required. Just capturing to prevent from stopping exec
                }

                selectedProductBtnId = buttonIndex; // allocate the recently tapped button index to the member variable

                if (selectedProduct instanceof ProductWithModifier) {
                    ProcessProductWithModifierTask processProductWithModifierTask = new ProcessProductWithModifierTask();
                    // Products with modifiers always start at quantity 1. Combos use 1 too, unless
                    // a group meal asks for the quantity.
                    processProductWithModifierTask.execute(1, selectedProduct, null, trxLineRemark, trxHeaderRemark);
                } else if (selectedProduct instanceof ComboProduct) {
                    if (selectedProduct.isGroupMeal && selectedProduct.quantityPrompt) {
                        displayQuantityAlert(selectedProduct, getResources().getString(R.string.enterQuantityForTransaction), trxLineRemark, trxHeaderRemark);
                    } else {
                        ProcessComboTask processComboTask = new ProcessComboTask();
                        processComboTask.execute(1, selectedProduct, trxLineRemark, trxHeaderRemark);
                    }
                }
            }
        }
        catch(Exception e)
        {
            selectedProductBtnId = -1; // clear the member variable on a failure
            TalreroAlertDialog productConversionFailed = new TalreroAlertDialog(this, getResources().getString(R.string.productSelectionFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            productConversionFailed.show();
        }
    }
    /**
     * Both readers are initialised before the tap dialog is built. If any step fails, the
     * selection is cleared, the card reader is stopped, and the error dialog becomes the tracked
     * on-screen dialog.
     */
    private void startCardReaders() throws CardReader.InvalidCardReaderRequestException {
        try {
            initialiseCardReader();
            initialiseBarcodeReader();

            //To Setup the layout in Alert Dialog Box
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(32, 32, 32, 32);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            // Adding a caption to the Dialog box
            TextView caption = new TextView(this);
            caption.setText(getResources().getString(R.string.cardTapScanCaption)); // tap or scan text...
            caption.setTextSize(16);
            caption.setTextColor(getResources().getColor(android.R.color.white));
            caption.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            caption.setPadding(0, 0, 0, 20);

            layout.addView(caption);

            // Adding a Image button to the dialog box.
            ImageButton cardTapButton = new ImageButton(this);
            cardTapButton.setImageResource(R.drawable.ic_tap_card);
            cardTapButton.setBackgroundColor(Color.TRANSPARENT);
            cardTapButton.setAdjustViewBounds(true);
            cardTapButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(250, 250);
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardTapButton.setLayoutParams(buttonParams);
            layout.addView(cardTapButton);
            cardTapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOnCardIBTap(v);
                }
            });

            final TalreroAlertDialog tapCardAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.cardProductSelectedCaption), "");
            tapCardAlertDBox.setView(layout);
            // Manual card entry is offered only when preference 221 is "Y". Preference 222
            // supplies the expected card number length.
            if (preferencesHandler.getSharedPreferenceValue(221).equalsIgnoreCase("Y")) {
                //An input field to take the card number through keyboard
                final String textFieldLength = preferencesHandler.getSharedPreferenceValue(222);
                final EditText manulCardEntryTextField = new EditText(this);
                manulCardEntryTextField.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                // With an empty length there is no filter, and the watcher below never submits. A
                // non-numeric length throws here, before the watcher is attached, and lands in the
                // startup error dialog.
                if (!textFieldLength.isEmpty()) {
                    manulCardEntryTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(textFieldLength))});
                }

                manulCardEntryTextField.setHint("Tap Card Number");
                manulCardEntryTextField.setInputType(InputType.TYPE_CLASS_TEXT);
                manulCardEntryTextField.requestFocus();
                layout.addView(manulCardEntryTextField);

                TextWatcher mTextEditorWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The number is submitted as soon as the text reaches the configured
                        // length. With a length of 10 it fires on the 10th character, and the
                        // filter keeps it from going past 10. Deleting a character and typing one
                        // again submits again.
                        if (!textFieldLength.isEmpty() && s.length() >= Integer.parseInt(textFieldLength)) {
                            try {
                                handleCardNumber(manulCardEntryTextField.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                manulCardEntryTextField.addTextChangedListener(mTextEditorWatcher);
            }

            // added for Adyen scanner to listen the scan without tapping EditText field
            tapCardAlertDBox.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean isKeyPressed = false;
                    // Only key-down starts a scan, so one press does not start two tasks on its
                    // down and up events. Scanner keys are consumed; other keys fall through to
                    // the dialog's default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (AdyenBarcodeReader.isValidScannerKey(keyCode)) {
                            isKeyPressed = true;
                            ReadAdyenBarcodeAsyncTask readAdyenBarcodeTask = new ReadAdyenBarcodeAsyncTask();
                            readAdyenBarcodeTask.execute();
                        }
                    }
                    return isKeyPressed;
                }
            });

            // The positive slot carries the Cancel label. By the time it can be clicked,
            // currentCardInfoAlertOnScreen has already been set to this dialog.
            tapCardAlertDBox.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    selectedProductBtnId = -1;
                    currentCardInfoAlertOnScreen.dismiss();
                }
            });

            final Dialog dialog = tapCardAlertDBox.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The dialog was created with an empty message, so the message view may be
                    // absent; it is null-checked. Touching it starts an Adyen NFC read.
                    TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setClickable(true);
                        messageView.setFocusable(true);
                        messageView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // KeyEvent.ACTION_DOWN and MotionEvent.ACTION_DOWN share the value
                                // 0, so this matches a touch-down.
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (devEnvironment.isCardReaderAdyen()) {
                                        AdyenNFCCardTask adyenNFCCardTask = new AdyenNFCCardTask();
                                        adyenNFCCardTask.execute();
                                    }
                                }
                                // Returns false so the touch is not consumed and normal handling
                                // continues.
                                return false;
                            }
                        });
                    }
                }
            });

            dialog.show();
            // Stored after show(). The Cancel button depends on this reference to dismiss the
            // dialog.
            currentCardInfoAlertOnScreen = (AlertDialog) dialog;
        } catch (Exception ex) {
            selectedProductBtnId = -1;
            stopCardReader();
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), "" + ex.getMessage());
            currentCardInfoAlertOnScreen = cardReaderValidationDBox.show();
        }
    }

    /**
     * Each tap gets a new reader from the factory and replaces the field. HF NFC needs setupIntent
     * before the search starts. Reader errors are only printed, and no dialog is shown.
     */
    public void handleOnCardIBTap(View v) {
        try {
            CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
            cardReader = cardReaderFactory.getReaderInstance();
            if (devEnvironment.isCardReaderHFNFC()) {
                setupIntent();
                cardReader.startCardSearch();
            } else if (devEnvironment.isCardReaderAdyen()) {
                AdyenNFCCardTask adyenNFCCardTask = new AdyenNFCCardTask();
                adyenNFCCardTask.execute();
            }
        } catch (CardReaderFactory.CardReaderFactoryException e) {
            e.printStackTrace();
        } catch (CardReader.InvalidCardReaderRequestException e) {
            e.printStackTrace();
        }
    }

    //Setting the search view field - clearing text, focus and hiding the keypad
    private void clearSearchViewFocus(EditText searchView) {
        searchView.setText("");
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    //Applies background and text colours given as "r,g,b" strings, falling back to defaults
    private void setViewStyle(TextView button, String bgColor, String txtColor) {
        try {
            if (bgColor.compareTo("") != 0) {
                String[] colorCodes = bgColor.split(",");
                button.setBackgroundColor(Color.rgb(Integer.parseInt(colorCodes[0].trim()), Integer.parseInt(colorCodes[1].trim()), Integer.parseInt(colorCodes[2].trim())));
            } else {
                button.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
            }
        } catch (Exception e) {
            button.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
        }

        try {
            if (txtColor.compareTo("") != 0) {
                String[] colorCodes = txtColor.split(",");
                button.setTextColor(Color.rgb(Integer.parseInt(colorCodes[0]), Integer.parseInt(colorCodes[1]), Integer.parseInt(colorCodes[2])));
            } else {
                button.setTextColor(Color.BLACK);
            }
        } catch (Exception e) {
            button.setTextColor(Color.BLACK);
        }
    }

    private void createOrderTableLayout() {
        // In customer mode the cart dialog is refreshed only while it is showing; otherwise only
        // the cart button count changes. Other modes rebuild the order table.
        if (devEnvironment.isCustomerMode()) {
            if (cartDialogueObject != null && cartDialogueObject.isShowing()) {
                populateCartLayout((LinearLayout) cartDialogueObject.findViewById(R.id.cartMainView));
            }
            else
            {
                updateCartCount();
            }
        }
        else
        {
            populateOrderTableLayout((TableLayout) findViewById(R.id.orderTableLayout));
        }
    }

    private void updateCartCount()
    {
        Button cartButton = (Button) findViewById(R.id.displayCart);
        if (cartButton != null)
        {
            String labelCart = getResources().getString(R.string.cart);
            if (transaction != null){
                // With three lines the label reads as the cart string followed by "(3)".
                labelCart += "(" + transaction.getLineCount() + ")";
            }
            cartButton.setText(labelCart);
        }
    }

    //Calculates the column space based on the table width
    private int getOrderColumnSpace(TableLayout orderTableLayout, int percentageValue) {
        //Width of the table wrapper; Utilities class returns the given percentage of it
        LinearLayout orderTableWrapper = (LinearLayout) orderTableLayout.getParent().getParent().getParent(); //TableLayoutWrapper inside LinearLayout
        int tableWidth = orderTableWrapper.getWidth();

        // Example: a width of 800 and a value of 40 gives 320.
        int value = Utilities.getPercentageValue(new Double(tableWidth), new Double(percentageValue)).intValue();
        return value;
    }

    //Generates dynamic table for order display
    private void populateOrderTableLayout(TableLayout orderTableLayout) {
        //Header Row for Table to display Item, Qty & Price captions
        orderTableLayout.removeAllViews(); //Clear all the existing views

        //To set column names ex. Item, Qty
        TableRow.LayoutParams tableRowHeaderLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TableRow tableHeaderRow = new TableRow(this);
        tableHeaderRow.setLayoutParams(tableRowHeaderLayoutParams);

        //set caption for the first field Name but use a check box without any caption to enable the look of the table is consistent
        CheckBox itemName = new CheckBox(this);
        itemName.setButtonDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.setMargins(2, 2, 2, 2);
        itemName.setLayoutParams(params);
        itemName.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Name_Column_Spacing)));
        itemName.setText(R.string.item);
        itemName.setTypeface(null, Typeface.BOLD);
        itemName.setTextSize(15);
        itemName.setBackgroundColor(Color.WHITE);
        itemName.setTextColor(Color.BLACK);
        itemName.setEnabled(false);
        itemName.setClickable(false);
        tableHeaderRow.addView(itemName);

        //set caption for Quantity field
        TextView headerTextView = createHeaderTextViewObject(getResources().getString(R.string.qty));
        headerTextView.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Qty_Column_Spacing)));
        tableHeaderRow.addView(headerTextView);

        //set caption for Price field
        headerTextView = createHeaderTextViewObject(getResources().getString(R.string.price));
        headerTextView.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Price_Column_Spacing)));
        tableHeaderRow.addView(headerTextView);

        //set table Header Row. Remaining rows of table will be populated by updateOrderTable function
        orderTableLayout.addView(tableHeaderRow);

        //Order table will be updated with the values always to maintain consistency
        updateOrderTable(orderTableLayout);
    }

    private TextView createHeaderTextViewObject(String textToDisplay) {
        TextView textViewField = applyEffectsToView(new TextView(this));
        // The cast holds because applyEffectsToView always sets TableRow.LayoutParams. The 2px
        // margins here replace the 1px ones set there.
        TableRow.LayoutParams params = (TableRow.LayoutParams) textViewField.getLayoutParams();
        params.setMargins(2, 2, 2, 2);
        textViewField.setLayoutParams(params);
        textViewField.setText(textToDisplay);
        textViewField.setTypeface(null, Typeface.BOLD);
        return textViewField;
    }

    private TextView applyEffectsToView(TextView view)
    {
        TextView viewField = (TextView) view;
        TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rowElementsLytParam.setMargins(1, 1, 1, 1);
        viewField.setLayoutParams(rowElementsLytParam);
        viewField.setBackgroundColor(Color.WHITE);
        view.setTextColor(Color.BLACK);
        viewField.setGravity(Gravity.CENTER);
        viewField.setTextSize(15);
        viewField.setPadding(10, 5, 10, 5);

        return viewField;
    }

    //Proceed to Transaction screen
    public void handleNextButtonClick(View view) {
        try {
            proceedToTransactionScreen();
        } catch (Exception e) {
            TalreroAlertDialog handleNextFailed = new TalreroAlertDialog(this, getResources().getString(R.string.navigationFailedCaption), e.getMessage());
            handleNextFailed.show();
        }
    }

    //Deletes products that are checked from Order Layout
    public void handleDeleteButtonClick(View view) {
        TableLayout orderTableLayout = (TableLayout) findViewById(R.id.orderTableLayout);
        boolean isRowDeleted = false;

        try {
            //always check the orderTable to verify what is checked and then remove them.
            for (int rIterator = 0; rIterator < orderTableLayout.getChildCount(); rIterator++) {
                TableRow row = (TableRow) orderTableLayout.getChildAt(rIterator);
                View rowView = row.getChildAt(0);

                //if the row has check box checked, then remove that product from the Transaction Object
                if (rowView instanceof CheckBox && ((CheckBox) rowView).isChecked()) {
                    // Rows covering several lines are tagged on the row. Single-line rows carry
                    // the line GUID on the check box instead.
                    Object rowTag = row.getTag(); //Rows holding several lines are tagged with an ArrayList
                    if(rowTag instanceof ArrayList)
                    {
                        transaction.removeLines((ArrayList) rowTag);
                        isRowDeleted = true;
                    }
                    else
                    {
                        String removableLineGuid = (String) ((CheckBox) rowView).getTag();
                        transaction.removeLine(removableLineGuid);
                        isRowDeleted = true;
                    }
                }
            }

            // When lines remain and some were removed, the lines are rebuilt and the details
            // fetched again from the server. When none remain, the table is only rebuilt locally.
            // When nothing was checked, nothing happens.
            if(transaction.getLineCount() > 0) {
                if(isRowDeleted) {
                    transaction.resetTrxLines();
                    transaction.convertTrxLineToSoapObject(new Server(this), transaction.getLines());
                    fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, transaction.getRemarks());
                }
            }
            else
            {
                createOrderTableLayout();
            }
        } catch (Exception e) {
            TalreroAlertDialog deleteFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.productDeleteFailedCaption), "" + e.getMessage());
            deleteFailedAlert.show();
        }
    }

    public void handleCancelButtonClick(View v) {
        // Confirmation is asked only with more than one line. With zero or one line the screen
        // exits straight away.
        if(transaction.getLineCount() > 1)
        {
            TalreroAlertDialog confirmMoveToChooseTableAlertDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.screenExitCaption),
                    getResources().getString(R.string.screenExitMessage));
            confirmMoveToChooseTableAlertDBox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    moveToCardActivity();
                }
            });
            confirmMoveToChooseTableAlertDBox.setNegativeButton(R.string.no, null);
            confirmMoveToChooseTableAlertDBox.show();
        }
        else
        {
            moveToCardActivity();
        }
    }

    /**
     * Clears the stored customer name and releases the readers before the card screen starts.
     */
    private void moveToCardActivity() {
        clearRegisterdCustomerNameFromSharedPreference();
        playButtonSound();
        performPreExitOperation();
        releaseReaders();
        // Navigate the user to the card activity
        Intent i = new Intent();
        // The target is named by string, so renaming CardActivity breaks this at run time, not at
        // compile time.
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
        startActivity(i);
    }

}
