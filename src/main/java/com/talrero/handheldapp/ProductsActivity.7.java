package com.talrero.handheldapp;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.product.ComboProduct;
import com.talrero.parafaithhlibrary.product.ComboProductWithModifier;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

    private BarcodeReader barcodeReader;
    private CardReader cardReader;
    private TextView customerNameTextView;
    private ProductList productList;
    /**
     * -1 means no product is selected.
     */
    private int selectedProductBtnId = -1;
    private Transaction transaction;
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler preferencesHandler;
    private HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys = null;
    /**
     * -1 means no customer has been returned from registration.
     */
    private int customer_Id = -1;

    /**
     * Returns null when the combo has no products or none matches mainProductId. The purchasable
     * quantity is truncated to int.
     */
    private ComboProductWithModifier getMainProductInCombo(ComboProduct combo, int mainProductId) {
        ComboProductWithModifier actualProduct = null;
        ArrayList<ComboProductWithModifier> comboMainProducts = combo.getComboProducts();
        for (int cMPIterator = 0; comboMainProducts != null && cMPIterator < comboMainProducts.size(); cMPIterator++) {
            ComboProductWithModifier comboMainProduct = comboMainProducts.get(cMPIterator);
            if (comboMainProduct.getProductId() == mainProductId) {
                actualProduct = getComboProductWithModifier(comboMainProduct.getProductId(), (int) comboMainProduct.getPurchasableQuantity());
                break;
            }
        }
        return actualProduct;
    }

    private ComboProduct getCombo(int comboProductId) {
        // Throws ClassCastException if the id does not refer to a combo product.
        ComboProduct comboProduct = (ComboProduct) productList.getProductById(comboProductId);
        return comboProduct;
    }

    private TrxLine getExtraProduct(int productId) {
        Product selectedProduct = productList.getProductById(productId);
        // The extra line always starts at quantity 1. The price string is parsed as a double and
        // throws on non-numeric text.
        TrxLine finalExtraProduct = new TrxLineWithModifier(selectedProduct.getProductId(), selectedProduct.getProductName(), selectedProduct.getProductDescription(), selectedProduct.getProductType(), selectedProduct.isCardProduct(),
                "", selectedProduct.getDisplayGroupId(), selectedProduct.getDisplayGroup(), new ProductCategory(selectedProduct.getCategoryId(), selectedProduct.getCategoryName()),
                1, Double.parseDouble(selectedProduct.getProductPrice()), 0, 0, "", -1, null, null, selectedProduct.allowPriceOverride);
        return finalExtraProduct;
    }

    private ComboProductWithModifier getComboProductWithModifier(int productId, int purchasibleQuantity) {
        ProductWithModifier selectedProduct = (ProductWithModifier) productList.getProductById(productId);
        return new ComboProductWithModifier(selectedProduct.getProductId(), selectedProduct.getProductName(), selectedProduct.getProductDescription(), selectedProduct.getProductType(), selectedProduct.getProductPrice(), selectedProduct.getTaxPercentage(),
                selectedProduct.getButtonColor(), selectedProduct.getTextColor(), selectedProduct.getDisplayGroupId(), selectedProduct.getDisplayGroup(), new ProductCategory(selectedProduct.getCategoryId(), selectedProduct.getCategoryName()),
                selectedProduct.getDisplayInPos(), false, selectedProduct.getProductImageFileName(), selectedProduct.getModifierSetList(), purchasibleQuantity);
    }

    /**
     * Lines without modifiers change only when the quantity differs. Lines with modifiers are
     * always replaced by the new line.
     */
    private void handleLineQuantityUpdate(TrxLineWithModifier newUpdatedLine, TrxLineWithModifier line, int existingQty, int selectedQty) {
        if (newUpdatedLine.getModifierSetList() == null) {
            if (existingQty == selectedQty) {
                return;
            } else {
                updateLine(line, selectedQty);
            }
        } else {
            // The product has modifiers
            updateLine(line, newUpdatedLine);
        }
    }

    /**
     * Does nothing when there is no transaction. Groups are added in the order returned.
     */
    private void updateOrderTable(TableLayout orderTableLayout) {
        if (transaction != null) {
            ArrayList<ArrayList<TrxLine>> groupedLines = transaction.getGroupedLines();
            int size = groupedLines.size();
            for (int gIterator = 0; gIterator < size; gIterator++) {
                addProductToOrderTable(orderTableLayout, groupedLines.get(gIterator));
            }
        }
    }

    /**
     * Only a changed quantity is applied. Up to permissibleProductQty, the main product takes the
     * selected quantity. Above it, the main product is capped at permissibleProductQty and a copy
     * of extraLine is passed along with the combo.
     */
    private void handleUpdateComboProductResponse(TrxComboLine parentComboLine, TrxLineWithModifier selectedLine, TrxLineWithModifier existingLine, TableRow selectedViewRow, TrxLineWithModifier extraLine, int selectedQty,
                                                  int permissibleProductQty) {
        try {
            EditText childAt = (EditText) selectedViewRow.getChildAt(1);
            int existingQty = (int) existingLine.getProductQuantity();
            if (selectedQty != existingQty) {
                TrxComboLine newParentLine = getNewCopy(parentComboLine);
                if (selectedQty <= permissibleProductQty) {
                    TrxLineWithModifier newLine = getNewCopy(selectedLine);
                    newLine.setProductQuantity(selectedQty);
                    newParentLine.replaceMainProduct(existingLine, newLine);
                    updateComboLine(parentComboLine, newParentLine, null);
                }
                if (selectedQty > permissibleProductQty) {
                    TrxLineWithModifier newLine = getNewCopy(selectedLine);
                    newLine.setProductQuantity(permissibleProductQty);
                    newParentLine.replaceMainProduct(existingLine, newLine);
                    TrxLineWithModifier extra = getNewCopy(extraLine);
                    updateComboLine(parentComboLine, newParentLine, extra);
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog updateComboFailed = new TalreroAlertDialog(this, getResources().getString(R.string.updateQtyFailedCaptin), "" + e.getMessage());
            updateComboFailed.show();
        }
    }

    /**
     * The category quantity check is shared across all lines of the category. Raising one line
     * past the category allowance fills the line up to what remains and moves the excess to an
     * extra line. For example, with an allowance of 5, a category total of 3, a line holding 2 and
     * a selected quantity of 6: diff is 4 and the new total is 7. The line becomes 2 + (5 - 3) =
     * 4, the category total becomes 5, and the extra line gets 7 - 5 = 2.
     */
    private void handleUpdateComboCategoryProductResponse(TrxComboLine parentComboLine, TrxComboCategory lineCategory, TrxLineWithModifier selectedLine, TrxLineWithModifier line, TableRow selectedViewRow, TrxLineWithModifier extraProduct, int selectedQty) {
        try {
            EditText childAt = (EditText) selectedViewRow.getChildAt(1);
            int diff;
            double existingQty = line.getProductQuantity();
            int categoryPermissibleQty = lineCategory.getPurchasableQuantity();
            int totalSelectedQty = lineCategory.getSelectedQuantity();
            if (selectedQty != existingQty) {
                if (selectedQty < existingQty) {
                    // diff is negative here. For example, going from 3 to 1 with a category total
                    // of 5 gives a diff of -2 and a new total of 3.
                    diff = (int) (selectedQty - existingQty);
                    TrxLineWithModifier newLine = getNewCopy(selectedLine);
                    newLine.setProductQuantity(selectedQty);
                    // The category, line and combo line are all rebuilt from copies, so the
                    // original parentComboLine is left intact and can be handed to updateComboLine
                    // as the line being replaced.
                    TrxComboCategory newCategory = getNewCopy(lineCategory, line, newLine);
                    newCategory.setSelectedQuantity(totalSelectedQty + diff);
                    TrxComboLine newComboLine = getNewCopy(parentComboLine);
                    newComboLine.replaceCategory(lineCategory, newCategory);
                    updateComboLine(parentComboLine, newComboLine, null);
                } else if (selectedQty > existingQty) {
                    diff = (int) (selectedQty - existingQty);
                    int updatedTotalSelectedQty = diff + totalSelectedQty;
                    if (updatedTotalSelectedQty > categoryPermissibleQty) {
                        int productQty = (int) (line.getProductQuantity() + (categoryPermissibleQty - totalSelectedQty));
                        TrxLineWithModifier newLine = getNewCopy(selectedLine);
                        newLine.setProductQuantity(productQty);
                        TrxComboCategory newCategory = getNewCopy(lineCategory, line, newLine);
                        newCategory.setSelectedQuantity(categoryPermissibleQty);
                        TrxComboLine newComboLine = getNewCopy(parentComboLine);
                        newComboLine.replaceCategory(lineCategory, newCategory);
                        TrxLineWithModifier extraLine = getNewCopy(extraProduct);
                        extraLine.setProductQuantity(updatedTotalSelectedQty - categoryPermissibleQty);
                        updateComboLine(parentComboLine, newComboLine, extraLine);
                    } else if (updatedTotalSelectedQty <= categoryPermissibleQty) {
                        TrxLineWithModifier newLine = getNewCopy(selectedLine);
                        newLine.setProductQuantity(selectedQty);
                        TrxComboCategory newCategory = getNewCopy(lineCategory, line, newLine);
                        newCategory.setSelectedQuantity(updatedTotalSelectedQty);
                        TrxComboLine newComboLine = getNewCopy(parentComboLine);
                        newComboLine.replaceCategory(lineCategory, newCategory);
                        updateComboLine(parentComboLine, newComboLine, null);
                    }
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog qtyUpdateFailed = new TalreroAlertDialog(this, getResources().getString(R.string.categoryQtyUpdateFailed), "" + e.getMessage());
            qtyUpdateFailed.show();
        }
    }

    private void callCustomerRegistration(String cardNumber, int registeredCustomerId) {
        Intent intent = new Intent(this, CustomerActivity.class);
        intent.putExtra("caller", "ProductActivity");
        intent.putExtra("cardNumber", cardNumber);
        intent.putExtra("registerdCustomerId", registeredCustomerId);
        startActivityForResult(intent, 1);
    }

    /**
     * The selected index is always reset in finally, so each product selection is checked at most
     * once, even after an error.
     */
    private void validatePurchasedProduct(Card card) {
        try {
            if (selectedProductBtnId == -1) {
                return;
            }
            // selectedProductBtnId is used as an index into productList, not as a product id.
            Product selectedProductToPurchase = productList.get(selectedProductBtnId);
            handleCustomerRegistration(selectedProductToPurchase, card);
        } catch (Exception e) {
            TalreroAlertDialog customerRegFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.invokeRegFailedCaption), "" + e.getMessage());
            customerRegFailedAlert.setCancelable(false);
            customerRegFailedAlert.show();
        } finally {
            selectedProductBtnId = -1;
        }

    }

    /**
     * Registration or a survey is only considered when the value under key 128 is exactly "Y". A
     * failed read counts as "N". Products that auto-generate card numbers, or that do not invoke
     * registration, never reach either path.
     */
    private void handleCustomerRegistration(Product selectedProductToPurchase, Card card) {
        String allowCustomerRegistration = "N";
        try {
            allowCustomerRegistration = (preferencesHandler.getSharedPreferenceValue(128).compareTo("Y") == 0) ? "Y" : "N";
        } catch (PreferencesHandler.SavePreferencesException e) {
            // do nothing
        }

        if (allowCustomerRegistration == null || allowCustomerRegistration.compareTo("N") == 0) {
            return;
        }

        if (selectedProductToPurchase.isAutoGenerateCardNumber() || !selectedProductToPurchase.isInvokeCustomerRegistration()) {
            return;
        }

        try {
            int registeredCustomerId;
            // An empty value means no customer is registered yet (-1). A non-numeric value throws,
            // and the error is shown in the dialog below.
            if (preferencesHandler.getSharedPreferenceValue(126).compareTo("") == 0) {
                registeredCustomerId = -1;
            } else {
                registeredCustomerId = Integer.parseInt(preferencesHandler.getSharedPreferenceValue(126));
            }

            if (registeredCustomerId == -1) {
                // MANUAL and COMBO products need no card, so registration opens without a card
                // number.
                if (selectedProductToPurchase.getProductType().compareTo("MANUAL") == 0 || selectedProductToPurchase.getProductType().compareTo("COMBO") == 0) {
                    callCustomerRegistration("", registeredCustomerId);
                } else {
                    // For other products, only card products go on, and they require a scanned
                    // card.
                    if (!selectedProductToPurchase.isCardProduct()) {
                        return;
                    }
                    if (card == null) {
                        throw new Exception(getResources().getString(R.string.cardDetailsNotFound));
                    }
                    // A new card registers without its number. Normal and MIP cards with no
                    // customer register against the card number. Any other status does nothing.
                    if (card.getStatus().compareTo("New Card") == 0) {
                        callCustomerRegistration("", registeredCustomerId);
                    } else if ((card.getStatus().compareTo("Normal") == 0) || (card.getStatus().compareTo("MIP") == 0)) {
                        if (card.getCustomerId() == -1) {
                            callCustomerRegistration(card.getCardNumber(), registeredCustomerId);
                        } else {
                            // An existing card customer becomes the registered customer, and the
                            // value under key 125 is cleared, so the next same-customer check
                            // treats the survey as never answered.
                            preferencesHandler.saveSharedPrefProperty(126, String.valueOf(card.getCustomerId()));
                            preferencesHandler.saveSharedPrefProperty(125, "");
                            if (preferencesHandler.getSharedPreferenceValue(127).compareTo("Y") == 0) {
                                handleFetchSurvey(card.getCustomerId(), "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                            }
                        }
                    }
                }
            } else {
                // With a registered customer, a survey is fetched when none has been recorded
                // under key 125 or when more than 24 whole hours have passed.
                if (selectedProductToPurchase.getProductType().compareTo("MANUAL") == 0 || selectedProductToPurchase.getProductType().compareTo("COMBO") == 0) {
                    if (preferencesHandler.getSharedPreferenceValue(127).compareTo("Y") == 0) {
                        String lastSurveyAnsweredTime = preferencesHandler.getSharedPreferenceValue(125);
                        if (lastSurveyAnsweredTime.compareTo("") == 0) {
                            handleFetchSurvey(registeredCustomerId, "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                        } else if (getTimeDifference(lastSurveyAnsweredTime) > 24) {
                            handleFetchSurvey(registeredCustomerId, "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                        }
                    }
                } else {
                    if (!selectedProductToPurchase.isCardProduct()) {
                        return;
                    }

                    if (card == null) {
                        throw new Exception(getResources().getString(R.string.cardDetailsNotFound));
                    }

                    if ((!card.getStatus().equals("Normal") && !card.getStatus().equals("MIP"))) {
                        return;
                    }

                    if (card.getCustomerId() == -1) {
                        callCustomerRegistration(card.getCardNumber(), registeredCustomerId);
                    } else {
                        if (preferencesHandler.getSharedPreferenceValue(127).compareTo("Y") == 0) {
                            // A card belonging to a different customer than the registered one
                            // fetches a survey regardless of the stored time.
                            if (card.getCustomerId() != registeredCustomerId) {
                                handleFetchSurvey(card.getCustomerId(), "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                            } else {
                                String lastSurveyAnsweredTime = preferencesHandler.getSharedPreferenceValue(125);
                                if (lastSurveyAnsweredTime.compareTo("") == 0) {
                                    handleFetchSurvey(registeredCustomerId, "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                                } else if (getTimeDifference(lastSurveyAnsweredTime) > 24) {
                                    handleFetchSurvey(registeredCustomerId, "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog customerRegFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.invokeRegFailedCaption), "" + e.getMessage());
            customerRegFailedAlert.setCancelable(false);
            customerRegFailedAlert.show();
        }
    }

    private void handleFetchSurvey(int objectId, String objectName, String macAddress, String criteria) {
        FetchSurveyTask fetchSurveyTask = new FetchSurveyTask();
        fetchSurveyTask.execute(objectId, objectName, macAddress, criteria);
    }

    /**
     * A status other than "OK" is shown as an error. An empty survey list is silently ignored.
     */
    private void handleFetchSurveyResponse(String status, int customerId, CustomerMappingList customerMappingList, CustomerSurveyList customerSurveyList) {
        try {
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            }
            if (customerSurveyList.size() == 0) {
                return;
            }
            callSurveyActivity(customerId, customerMappingList, customerSurveyList);
        } catch (Exception e) {
            TalreroAlertDialog fetchSurveyFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.fetchSurveyFailedCaption), "Exception: " + e.getMessage());
            fetchSurveyFailedAlert.setCancelable(false);
            fetchSurveyFailedAlert.show();
        }
    }

    private void callSurveyActivity(int customerId, CustomerMappingList customerMappingList, CustomerSurveyList customerSurveyList) {
        Intent intent = new Intent(this, SurveyActivity.class);
        intent.putExtra("customerMappingList", customerMappingList);
        intent.putExtra("customerSurveyList", customerSurveyList);
        intent.putExtra("customerId", customerId);
        intent.putExtra("trxId", -1);
        intent.putExtra("objectName", "CUSTOMER");
        startActivityForResult(intent, 1);
    }

    /**
     * Whole hours between the given timestamp and now, truncated toward zero. For example, 24 h 59
     * min gives 24, so callers testing "> 24" need at least 25 full hours. An unparseable
     * timestamp yields 0.
     */
    private int getTimeDifference(String time) {
        int hours = 0;
        try {
            SimpleDateFormat dateTimeFormat = SurveyActivity.surveyAnsweredDateFormat;
            Date date1 = dateTimeFormat.parse(time);
            // Now is formatted and parsed with the same format, so both dates are compared at the
            // format's precision.
            Date date2 = dateTimeFormat.parse(dateTimeFormat.format(new Date()));
            long diff = (date2.getTime() - date1.getTime());
            hours = (int) (diff / (1000 * 60 * 60));
        } catch (Exception e) {

        }
        return hours;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is used for both customer registration and the survey screen, so only the
        // result code tells the responses apart.
        if (requestCode == 1) {
            try {
                Bundle bundle;
                String customerName;
                String status;
                int subRequestCode;
                switch (resultCode) {
                    // A customer id of -1 is reported as not registered. When no name is returned,
                    // the id is still stored under key 126, but the name view and the transaction
                    // are left unchanged.
                    case 2000:
                        try {
                            bundle = data.getExtras();
                            if (bundle != null) {
                                customer_Id = bundle.getInt("customerId");
                                if (customer_Id == -1) {
                                    throw new Exception(getResources().getString(R.string.customerDidNotRegister));
                                }

                                customerName = bundle.getString("customerName");

                                if (customerName != null) {
                                    if (customerName.isEmpty()) {
                                        throw new Exception(getResources().getString(R.string.emptyCustomerNameCaption));
                                    }
                                    customerNameTextView.setText(customerName);

                                    // transaction must be non-null here. Otherwise the exception
                                    // is caught and shown by the enclosing handler.
                                    transaction.setCustomerId(customer_Id);
                                    preferencesHandler.saveSharedPrefProperty(217, customerName);
                                }

                                preferencesHandler.saveSharedPrefProperty(126, String.valueOf(customer_Id));
                            }
                        } catch (Exception e) {
                            TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", "" + e.getMessage());
                            customerDetailsAlertBox.setCancelable(false);
                            customerDetailsAlertBox.show();
                            return;
                        }
                        break;
                    // A missing bundle or Status value throws and is reported by this case's
                    // dialog. "Exit" returns without any message.
                    case 9000:
                        try {
                            bundle = data.getExtras();
                            status = bundle.getString("Status");
                            if (status.compareTo("Exit") == 0) {
                                return;
                            } else if (status.compareTo("Success") == 0) {
                                subRequestCode = bundle.getInt("SubRequest");
                                if (subRequestCode == 1000) {
                                    // Readers are released before going home so they are not left
                                    // running behind the next screen.
                                    releaseReaders();
                                    super.handleFoundationHome(findViewById(R.id.iconFoundationHome));
                                    return;
                                }
                                if (subRequestCode == 2000) {
                                    try {
                                        // Checkout errors get their own dialog instead of the
                                        // generic response-failure one.
                                        proceedToTransactionScreen();
                                    } catch (Exception e) {
                                        TalreroAlertDialog checkoutFailed = new TalreroAlertDialog(this, getResources().getString(R.string.checkoutFailedCaption), "" + e.getMessage());
                                        checkoutFailed.show();
                                    }
                                } else {
                                    throw new Exception("Sub request not handled, Code: " + subRequestCode);
                                }
                            } else {
                                TalreroAlertDialog authorizeFailed = new TalreroAlertDialog(this, getResources().getString(R.string.authorizationFailedCaption), "" + status);
                                authorizeFailed.show();
                            }
                        } catch (Exception e) {
                            TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", "" + e.getMessage());
                            customerDetailsAlertBox.setCancelable(false);
                            customerDetailsAlertBox.show();
                            return;
                        }
                        return;
                    case 9:
                        try {
                            scheduleTimerTask();
                        } catch (Exception e) {
                            TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", "" + e.getMessage());
                            customerDetailsAlertBox.setCancelable(false);
                            customerDetailsAlertBox.show();
                        }
                        return;
                    case 3000:
                        return;
                    default:
                        // Unknown result codes for request 1 are reported rather than ignored.
                        throw new Exception("There is no action found for -\nRequestCode: " + requestCode + "\nResponseCode: " + resultCode);
                }
            } catch (Exception e) {
                TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", "" + e.getMessage());
                customerDetailsAlertBox.setCancelable(false);
                customerDetailsAlertBox.show();
                return;
            }
        }
    }

    /**
     * Validation runs before the readers are released, so an empty transaction leaves the readers
     * active on this screen.
     */
    private void proceedToTransactionScreen() throws Exception {
        performCheckoutValidations();
        releaseReaders();
        Intent intent = new Intent();
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.TransactionActivity");
        // Called before the transaction is placed in the intent. answeredSurveys may still be null
        // when passed.
        transaction.convertListToGson();
        intent.putExtra("Answered survey", answeredSurveys);
        intent.putExtra("Transaction", transaction);
        startActivity(intent);
    }

    private void performCheckoutValidations() throws Exception {
        // Checkout requires a transaction with at least one line.
        if (transaction == null || transaction.getLineCount() == 0) {
            throw new Exception(getResources().getString(R.string.noProductsUnabletoProceed));
        }
    }

    /**
     * The barcode reader is created once. On creation it is not started for TC70X or Adyen
     * readers. When reused, it is restarted only if it is not running and is not an Adyen reader.
     * Failures are shown, not thrown.
     */
    private void initialiseBarcodeReader() {
        try {
            if (barcodeReader == null) {
                BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
                barcodeReader = barcodeReaderFactory.getReaderInstance();

                if (barcodeReader != null && !devEnvironment.isBarcodeReaderTC70X() && !devEnvironment.isAdyenBarcodeReader()) {
                    barcodeReader.startBarcodeReader();
                }
            } else if ((!barcodeReader.getBarcodeReaderStatus()) && (!devEnvironment.isAdyenBarcodeReader())) {
                barcodeReader.startBarcodeReader();
            }
        } catch (Exception ex) {
            TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReaderSetupFailedCaption), getResources().getString(R.string.barcodeReaderSetupFailedMessage) + ex.getMessage());
            barcodeReaderFailedAlert.show();
        }
    }

    /**
     * Unless the card reader exists and is not Adyen, a new reader is obtained on every call.
     * Adyen readers are never started here. HF NFC readers also need foreground dispatch.
     */
    private void initialiseCardReader() throws Exception {
        try {
            if (cardReader != null && !devEnvironment.isCardReaderAdyen()) {
                cardReader.startCardSearch();
            } else {
                CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
                cardReader = cardReaderFactory.getReaderInstance();
                if (devEnvironment.isCardReaderHFNFC()) {
                    setupIntent();
                    enableForegroundDispatch();
                }
                if (!devEnvironment.isCardReaderAdyen()) {
                    cardReader.startCardSearch();
                }
            }
        } catch (Exception e) {
            // Only the message is kept; the original exception type and stack are dropped.
            throw new Exception("" + e.getMessage());
        }
    }

}
