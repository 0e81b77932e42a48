package com.talrero.handheldapp;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.ComboProduct;
import com.talrero.parafaithhlibrary.product.ComboProductWithModifier;
import com.talrero.parafaithhlibrary.product.ModifierSetForDialog;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.ProductWithModifierForDialog;
import com.talrero.parafaithhlibrary.product.ProductsFilterParams;
import com.talrero.parafaithhlibrary.product.SelectedCategoryProductWithModifier;
import com.talrero.parafaithhlibrary.product.category.ComboProductCategory;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupDTO;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupList;
import com.talrero.parafaithhlibrary.product.modifier.PurchasableModifierSet;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {


    private DisplayGroupList displayGroupList;
    private ProductList productList;
    private Transaction transaction;
    private ProductWithModifierForDialog selectedProductFD;

    /**
     * Runs on a pool thread and blocks on flags that the dialog callbacks clear, so one product's
     * age check and modifier choice finish before the caller goes on. The result, or null, is
     * handed back to the calling task in onPostExecute.
     */
    public class SelectModifiersTask extends AsyncTask<Object, String, TrxLineWithModifier> {
        ArrayList<TrxModifierSet> selectedModifierSetList = null;
        AsyncTask callerTask;
        boolean isMandatoryModifierPresent;
        boolean waitForModifierSelection;
        boolean isValidAge;
        boolean waitForAgeVerification;

        /**
         * Dialog callback. Clearing the wait flag releases the polling loop in doInBackground, so
         * the list and the mandatory flag must be stored before the flag is cleared.
         */
        public void setSelectedModifierSet(ArrayList<TrxModifierSet> selectedModifiers, boolean isMandatoryModPresent) {
            this.selectedModifierSetList = selectedModifiers;
            isMandatoryModifierPresent = isMandatoryModPresent;
            this.waitForModifierSelection = false;
        }

        /**
         * Dialog callback. The answer is stored before the wait flag is cleared so the background
         * loop reads the final value.
         */
        public void setAgeVerificationResponse(boolean verificationResponse) {
            this.isValidAge = verificationResponse;
            this.waitForAgeVerification = false;
        }

        /**
         * Recursively builds the dialog tree. Modifier products that have sets of their own are
         * expanded in turn; leaf modifier products point back to this product as their parent.
         * Does nothing when the product has a null or empty set list.
         */
        protected void buildTreeProductForProduct(ProductWithModifierForDialog product, ProductWithModifierForDialog parentProduct) {
            if (product.getProduct().getModifierSetList() != null && product.getProduct().getModifierSetList().size() > 0) {
                ArrayList<ModifierSetForDialog> modifierSets = new ArrayList<>();
                for (int i = 0; i < product.getProduct().getModifierSetList().size(); i++) {
                    // Every entry is expected to be a PurchasableModifierSet; any other type fails
                    // here with a ClassCastException.
                    PurchasableModifierSet purchasableModifierSet = (PurchasableModifierSet) product.getProduct().getModifierSetList().get(i);
                    ModifierSetForDialog modifierSetForDialog = new ModifierSetForDialog();
                    ArrayList<ProductWithModifierForDialog> modifierProducts = new ArrayList<>();
                    for (int j = 0; j < purchasableModifierSet.getModifierProductList().size(); j++) {
                        ProductWithModifierForDialog modProductForDialog = new ProductWithModifierForDialog((ProductWithModifier) purchasableModifierSet.getModifierProductList().get(j), product.getProduct());
                        if (modProductForDialog.getProduct().getModifierSetList() != null && modProductForDialog.getProduct().getModifierSetList().size() > 0)
                            buildTreeProductForProduct(modProductForDialog, product);
                        else
                            modProductForDialog.setParentModifierForDialog(product);
                        product.setParentModifierForDialog(parentProduct);

                        if (purchasableModifierSet.getParentModifierSet() != null) {
                            ArrayList<ProductWithModifierForDialog> parentModifierSetProducts = new ArrayList<>();
                            ModifierSetForDialog parentModifierset = new ModifierSetForDialog();

                            for (int k = 0; k < purchasableModifierSet.getParentModifierSet().getModifierProductList().size(); k++) {
                                // Products of the parent modifier set are built with no parent
                                // product.
                                ProductWithModifierForDialog parentModifierSetDialog = new ProductWithModifierForDialog((ProductWithModifier) purchasableModifierSet.getParentModifierSet().getModifierProductList().get(k), null);
                                parentModifierSetProducts.add(parentModifierSetDialog);
                            }
                            parentModifierset = addParentModifierSetDetails(parentModifierset, purchasableModifierSet, parentModifierSetProducts);
                            modifierSetForDialog.setParentModifierSet(parentModifierset);
                        }
                        modifierProducts.add(modProductForDialog);
                    }
                    modifierSetForDialog = addModifierSetDetailsForDialog(modifierSetForDialog, purchasableModifierSet, modifierProducts);
                    modifierSets.add(modifierSetForDialog);
                }
                product.setModifierSets(modifierSets);
            }
        }

        /**
         * Copies the selection rules (free, min, max, show-in-POS) from the parent set, not from
         * the set itself.
         */
        private ModifierSetForDialog addParentModifierSetDetails(ModifierSetForDialog parentModifierSetForDialog, PurchasableModifierSet purchasableModifierSet, ArrayList<ProductWithModifierForDialog> parentModifierSetProducts) {
            parentModifierSetForDialog.setModifierProducts(parentModifierSetProducts);
            parentModifierSetForDialog.setModifierSetName(purchasableModifierSet.getParentModifierSet().getModifierSetName());
            parentModifierSetForDialog.setModifierSetId(purchasableModifierSet.getParentModifierSet().getModifierSetId());
            parentModifierSetForDialog.setFreeModsCount(purchasableModifierSet.getParentModifierSet().getFreeModsCount());
            parentModifierSetForDialog.setMaxSelectableModsCount(purchasableModifierSet.getParentModifierSet().getMaxSelectableModsCount());
            parentModifierSetForDialog.setMinSelectableModsCount(purchasableModifierSet.getParentModifierSet().getMinSelectableModsCount());
            parentModifierSetForDialog.setModifierShowInPos(purchasableModifierSet.getParentModifierSet().getModifierShowInPos());
            return parentModifierSetForDialog;
        }

        private ModifierSetForDialog addModifierSetDetailsForDialog(ModifierSetForDialog modifierSetForDialog, PurchasableModifierSet purchasableModifierSet, ArrayList<ProductWithModifierForDialog> productWithModifierForDialogList) {
            modifierSetForDialog.setModifierProducts(productWithModifierForDialogList);
            modifierSetForDialog.setModifierSetName(purchasableModifierSet.getModifierSetName());
            modifierSetForDialog.setModifierSetId(purchasableModifierSet.getModifierSetId());
            modifierSetForDialog.setModifierShowInPos(purchasableModifierSet.getModifierShowInPos());
            modifierSetForDialog.setMinSelectableModsCount(purchasableModifierSet.getMinSelectableModsCount());
            modifierSetForDialog.setMaxSelectableModsCount(purchasableModifierSet.getMaxSelectableModsCount());
            modifierSetForDialog.setFreeModsCount(purchasableModifierSet.getFreeModsCount());
            return modifierSetForDialog;
        }

        @Override
        protected TrxLineWithModifier doInBackground(Object... params) {
            TrxLineWithModifier modifier = null;
            // Parsed through toString so that a number or a string both work; combo callers pass a
            // double such as 1.66667.
            float quantity = Float.parseFloat(params[0].toString());
            ProductWithModifier selectedProduct = (ProductWithModifier) params[1];
            this.callerTask = (AsyncTask) params[2];
            String trxLineRemark = (String) params[3];

            // Alcohol products need an age check before they can be added
            if (selectedProduct.getCategoryName().compareToIgnoreCase("Alcohol") == 0) {
                // The flag is raised before the popup is shown, so an answer that arrives
                // immediately is not overwritten.
                this.waitForAgeVerification = true;
                showAgeVerificationPopUp(this);
                // Polls every 100 ms until setAgeVerificationResponse runs. An interrupt is
                // ignored and the loop keeps waiting.
                while (this.waitForAgeVerification) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {

                    }
                }
                // A failed age check yields null, and the caller then adds no line.
                if (!isValidAge)
                    return null;
            }

            if (selectedProduct.getModifierSetList() != null) {
                this.waitForModifierSelection = true;
                // work on a deep copy so the dialog does not change the original product
                String jsonFormOfSelectedProdWithModifier = convertProductWithModifierObjectToJSON(selectedProduct);
                ProductWithModifier selectedProductClone = convertFromJsonToProdWithModifier(jsonFormOfSelectedProdWithModifier);
                // Kept in the activity field so the modifier popup and its callbacks work on the
                // same tree.
                selectedProductFD = new ProductWithModifierForDialog(selectedProductClone, null);
                // An empty set list still opens the popup, just with no modifier sets built.
                if (selectedProductClone.getModifierSetList() != null && selectedProductClone.getModifierSetList().size() > 0)
                    buildTreeProductForProduct(selectedProductFD, null);
                showModifierPopUp(selectedProductFD, this, quantity);
                while (this.waitForModifierSelection) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {

                    }
                }
            }

            // A line is built when modifiers were chosen or when none is mandatory. A product
            // without a set list never sets the mandatory flag, so it always gets a line, with
            // null modifiers. The price string must be numeric or Double.parseDouble throws.
            if (selectedModifierSetList != null || !isMandatoryModifierPresent)
                modifier = new TrxLineWithModifier(selectedProduct.getProductId(), selectedProduct.getProductName(),
                        selectedProduct.getProductDescription(), selectedProduct.getProductType(), selectedProduct.isCardProduct(), "",
                        selectedProduct.getDisplayGroupId(), selectedProduct.getDisplayGroup(),
                        new ProductCategory(selectedProduct.getCategoryId(), selectedProduct.getCategoryName()),
                        quantity, Double.parseDouble(selectedProduct.getProductPrice()), 0.0, 0.0, trxLineRemark, -1, null, selectedModifierSetList, selectedProduct.allowPriceOverride);

            return modifier;
        }

        @Override
        protected void onPostExecute(TrxLineWithModifier products) {
            // Any caller that is not a ProcessProductWithModifierTask is cast to ProcessComboTask;
            // null results are forwarded as well.
            if (callerTask instanceof ProcessProductWithModifierTask)
                ((ProcessProductWithModifierTask) callerTask).setSelectedProducts(products);
            else
                ((ProcessComboTask) callerTask).setSelectedProducts(products);
        }
    }

    /**
     * Only key-up events reach the activity's onKeyUp, so each press is handled once; key-down is
     * reported as not consumed.
     */
    private class TapCardDialogueKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            boolean returnValue = false;
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                returnValue = onKeyUp(keyCode, keyEvent);
            }
            return returnValue;
        }
    }

    /**
     * Walks a combo: first each fixed child product, then each selection category. It waits for
     * every popup and modifier task in turn and produces one combo line.
     */
    private class ProcessComboTask extends AsyncTask<Object, String, TrxComboLine> {
        TrxLineWithModifier purchasedProducts = null;
        ArrayList<SelectedCategoryProductWithModifier> purchasedCategoryProducts = null;
        int totalSelectedQty = 0;
        boolean waitForCategorySelection;
        boolean waitForProductProcessing;
        String trxHeaderRemarks;

        /**
         * Category popup callback; clearing the flag releases the wait loop in doInBackground.
         */
        public void setPurchasedCategoryProducts(ArrayList<SelectedCategoryProductWithModifier> products, int selectedQty) {
            this.purchasedCategoryProducts = products;
            this.totalSelectedQty = selectedQty;
            this.waitForCategorySelection = false;
        }

        public void setSelectedProducts(TrxLineWithModifier products) {
            this.purchasedProducts = products;
            this.waitForProductProcessing = false;
        }

        @Override
        protected TrxComboLine doInBackground(Object... params) {
            // params: 0 group or combo count (integer text), 1 the ComboProduct, 2 line remarks,
            // optional 3 header remarks.
            int quantity = Integer.parseInt(params[0].toString());
            String trxLineRemark = params[2].toString();
            ArrayList<ComboProductWithModifier> productModifierList = null;
            ArrayList<ComboProductCategory> productCategoriesList = null;
            this.trxHeaderRemarks = params.length > 3 ? (String) params[3] : "";

            if (((ComboProduct) params[1]).getComboProducts() != null) {
                ComboProduct cb = (ComboProduct) params[1];
                productModifierList = new ArrayList<>();

                if (cb.isGroupMeal) {
                    ArrayList<ComboProductWithModifier> productModifierChildList = new ArrayList<>();
                    productModifierChildList.addAll(((ComboProduct) params[1]).getComboProducts());

                    // The group size is recorded as the transaction remarks.
                    transaction.setRemarks(quantity + "");

                    // split each child quantity over the group; the last share takes the rounding remainder
                    for (ComboProductWithModifier comboProductWithModifierProduct : productModifierChildList) {
                        // Each entry added below is its own clone, so setting the next share does
                        // not change entries already in the list.
                        ComboProductWithModifier comboProductWithModifier = comboProductWithModifierProduct.clone();
                        double purchasableQuantity = new BigDecimal(comboProductWithModifier.getPurchasableQuantity()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                        // Example: 5 units over a group of 3 gives shares of 1.66667 and a last
                        // share of 5 - 2 * 1.66667 = 1.66666, which sums back to 5. A quantity of
                        // 0 makes the division Infinity or NaN, which BigDecimal rejects with
                        // NumberFormatException.
                        double shareQuantity = new BigDecimal(purchasableQuantity / quantity).setScale(5, RoundingMode.HALF_UP).doubleValue();
                        for (int iterator = 0; iterator < quantity; iterator++) {
                            if (iterator == quantity - 1) {
                                double balanceQuantity = new BigDecimal((purchasableQuantity - ((double) (quantity - 1) * shareQuantity))).setScale(5, RoundingMode.HALF_UP).doubleValue();
                                comboProductWithModifier.setPurchasableQuantity(balanceQuantity);
                            } else {
                                comboProductWithModifier.setPurchasableQuantity(shareQuantity);
                            }
                            productModifierList.add(comboProductWithModifier.clone());
                        }
                    }

                } else {
                    productModifierList.addAll(((ComboProduct) params[1]).getComboProducts());
                }
            }
            if (((ComboProduct) params[1]).getComboSelectionList() != null) {
                productCategoriesList = new ArrayList<>();
                productCategoriesList.addAll(((ComboProduct) params[1]).getComboSelectionList());
            }
            ArrayList<TrxLineWithModifier> purchasedProductsList = new ArrayList<>();
            ArrayList<TrxComboCategory> finalPurchasedComboCategory = null;
            if (productModifierList != null) {
                purchasedProductsList = new ArrayList<>();
                for (int ppIterator = 0; ppIterator < productModifierList.size(); ppIterator++) {
                    SelectModifiersTask selectModifiersTask = new SelectModifiersTask();
                    // Modifier selection for each child runs one at a time; this task sleeps until
                    // setSelectedProducts clears the flag.
                    selectModifiersTask.executeOnExecutor(THREAD_POOL_EXECUTOR, productModifierList.get(ppIterator).getPurchasableQuantity(), productModifierList.get(ppIterator), this, "");
                    this.waitForProductProcessing = true;

                    while (this.waitForProductProcessing) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {

                        }
                    }
                    // A null result (declined or failed age check) leaves that child out of the
                    // combo.
                    if (purchasedProducts != null) {
                        purchasedProductsList.add(purchasedProducts);
                    }
                }
            }
            if (productCategoriesList != null) {
                finalPurchasedComboCategory = new ArrayList<>();
                ArrayList<TrxLineWithModifier> finalPurchasedCategoryProducts;
                for (int cIterator = 0; cIterator < productCategoriesList.size(); cIterator++) {
                    finalPurchasedCategoryProducts = new ArrayList<>();
                    ComboProductCategory category = productCategoriesList.get(cIterator);
                    // Reset for each category so selections from the previous category do not
                    // carry over.
                    purchasedCategoryProducts = new ArrayList<>();
                    ArrayList<ProductWithModifier> categoryProducts = productList.getCategoryProducts(category.getCategoryId());
                    totalSelectedQty = 0;
                    if (categoryProducts != null) {
                        this.waitForCategorySelection = true;
                        // Opens the popup only when the category has products; otherwise the
                        // category is recorded with nothing selected.
                        showCategoryPopUp(category.getPurchasableQuantity(), category.getCategoryName(), categoryProducts, this);
                        while (this.waitForCategorySelection) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {

                            }
                        }
                        SelectedCategoryProductWithModifier purchasedCategoryProduct;
                        // A null selection list from the popup skips this loop.
                        for (int pcpIterator = 0; purchasedCategoryProducts != null && pcpIterator < purchasedCategoryProducts.size(); pcpIterator++) {
                            purchasedCategoryProduct = purchasedCategoryProducts.get(pcpIterator);
                            SelectModifiersTask selectModifiersTask = new SelectModifiersTask();
                            selectModifiersTask.executeOnExecutor(THREAD_POOL_EXECUTOR, purchasedCategoryProduct.getQuantity(), purchasedCategoryProduct, this, "");
                            this.waitForProductProcessing = true;
                            while (this.waitForProductProcessing) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {

                                }
                            }
                            if (purchasedProducts != null) {
                                finalPurchasedCategoryProducts.add(purchasedProducts);
                            }
                        }
                    }
                    // Added even when nothing was picked, with an empty product list and the
                    // selected count from the popup.
                    finalPurchasedComboCategory.add(new TrxComboCategory(category.getCategoryId(), category.getCategoryName(), category.getPurchasableQuantity(), totalSelectedQty, finalPurchasedCategoryProducts));
                }
            }
            TrxComboLine trxComboLine = null;
            // A combo line is built only if at least one child or category exists. Its quantity is
            // always 1.0; the group count only drives the split above.
            if (purchasedProductsList.size() > 0 || (finalPurchasedComboCategory != null && finalPurchasedComboCategory.size() > 0)) {
                ComboProduct selectedCombo = ((ComboProduct) params[1]);
                trxComboLine = new TrxComboLine(selectedCombo.getProductId(), selectedCombo.getProductName(),
                        selectedCombo.getProductDescription(), selectedCombo.getProductType(), selectedCombo.isCardProduct(), selectedCombo.getDisplayGroupId(), selectedCombo.getDisplayGroup(),
                        1.0, Double.parseDouble(selectedCombo.getProductPrice()), 0.0, 0.0, trxLineRemark, -1, selectedCombo.isGroupMeal, null, purchasedProductsList, finalPurchasedComboCategory, selectedCombo.allowPriceOverride);
            }
            return trxComboLine;
        }

        @Override
        protected void onPostExecute(TrxComboLine products) {
            // A null combo, when nothing was selected, adds no line.
            if (products != null)
                addTrxLine(products, null, this.trxHeaderRemarks);
        }
    }

    /**
     * Wraps SelectModifiersTask for a single product. With an update task as caller the result
     * goes back to it; without one the line is added to the transaction directly.
     */
    private class ProcessProductWithModifierTask extends AsyncTask<Object, String, String> {
        TrxLineWithModifier selectedProduct;
        AsyncTask callerTask = null;
        boolean waitForProductProcessing;
        String trxHeaderRemarks;

        public void setSelectedProducts(TrxLineWithModifier products) {
            this.selectedProduct = products;
            this.waitForProductProcessing = false;
        }

        @Override
        protected String doInBackground(Object... params) {
            // Only UpdateProductTask and UpdateComboTask are accepted as callers; anything else is
            // treated as no caller.
            if (params[2] != null) {
                if (params[2] instanceof UpdateProductTask)
                    this.callerTask = (UpdateProductTask) params[2];
                else if (params[2] instanceof UpdateComboTask)
                    this.callerTask = (UpdateComboTask) params[2];
            }

            // params: 0 quantity, 1 product, 2 caller or null, optional 3 line remarks, optional 4
            // header remarks.
            String trxLineRemarks = "";
            if (params.length > 3)
                trxLineRemarks = (String) params[3];

            this.trxHeaderRemarks = params.length > 4 ? (String) params[4] : "";

            SelectModifiersTask selectModifiersTask = new SelectModifiersTask();
            selectModifiersTask.executeOnExecutor(THREAD_POOL_EXECUTOR, params[0], params[1], this, trxLineRemarks);
            this.waitForProductProcessing = true;

            while (this.waitForProductProcessing) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {

                }
            }
            // The result travels in selectedProduct, set by the callback, not in this return
            // value.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (this.callerTask != null) {
                if (this.callerTask instanceof UpdateProductTask)
                    ((UpdateProductTask) this.callerTask).setSelectedProduct(this.selectedProduct);
                else if (this.callerTask instanceof UpdateComboTask)
                    ((UpdateComboTask) this.callerTask).setSelectedProduct(this.selectedProduct);
            } else {
                // A null product, from cancelling or a failed age check, adds nothing.
                if (this.selectedProduct != null)
                    addTrxLine(this.selectedProduct, null, this.trxHeaderRemarks);
            }
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private TextView itemTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            itemTitle = (TextView) itemView.findViewById(R.id.displayGroupListItem);
        }

        public void setTitle(String title) {
            itemTitle.setText(title);
        }

        /**
         * The display group travels with the view as its tag.
         */
        public void setTag(DisplayGroupDTO displayGroupDTO) {
            itemTitle.setTag(displayGroupDTO);
        }
    }

    private class FetchProductDetailsTask extends AsyncTask<String, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.fetchingProducts));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // params: 0 MAC address, 1 card number, 2 extra parameter, 3 current date, 4 cached
            // product JSON. Returns "OK" on success and otherwise the exception message.
            String statusMessage = "OK", macAddress, cardNumber, extraParam, currentDate;
            macAddress = param[0];
            cardNumber = param[1];
            extraParam = param[2];
            currentDate = param[3];
            String productsGsonString = param[4];
            // the emulator has no real MAC address
            if ("sdk".equals(Build.PRODUCT)) {
                macAddress = "00:22:F4:95:87:69";
            }
            try {
                // The cached JSON is used first; the server is queried only when it yields no
                // products.
                productList = new ProductList(productsGsonString);
                if (productList.size() == 0) {
                    ProductsFilterParams productsFilterParams = new ProductsFilterParams(macAddress, cardNumber, currentDate, "Tablet", true, -1, false, -1, false, -1);
                    productList = new ProductList();
                    productList.fetchProductList(new Server(ProductsActivity.this), productsFilterParams);
                }

            } catch (Exception Ex) {
                statusMessage = Ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed only if still showing before the result is handled.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            handleProductDetailsServerCall(result);
        }
    }

    private class FetchDisplayGroup extends AsyncTask<String, String, String> {

        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.fetchingDisplayGroups));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // params: 0 MAC address, 1 login id, 2 cached display group JSON. Returns "OK" or the
            // error message.
            String statusMessage = "OK", macAddress, loginId;
            macAddress = param[0];
            loginId = param[1];
            String displayGroupGsonString = param[2];
            try {
                displayGroupList = new DisplayGroupList(displayGroupGsonString);
                // Falls back to the server only when the cache is empty and the network is
                // available. Otherwise the network message becomes the status.
                if (displayGroupList.size() == 0) {
                    if (Utilities.isNetworkAvailable(ProductsActivity.this)) {
                        displayGroupList = new DisplayGroupList(new Server(ProductsActivity.this), macAddress, loginId);
                    } else {
                        throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                    }
                }
            } catch (Exception e) {
                statusMessage = e.getMessage();
            }
            return statusMessage;
        }

        @Override
        public void onPostExecute(String status) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            handleDisplayGroupLists(status, displayGroupList);
        }
    }
}
