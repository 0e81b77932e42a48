package com.talrero.handheldapp;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.isActive.IsActive;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDetailsDTO;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

/* **********************************    Global Fields  ******************************************/

    private ProductList productList;
    private Transaction transaction;
    private TrxLine selectedRowLine = null;

    // Marks the transaction as having waiver enabled products if the trx line's product has an
    // active, effective waiver set.
    private void validateWaiversInTrxLine(TrxLine trxLine) {
        boolean waiverProductFound = false;
        // The check is skipped once the transaction is flagged. This method only ever sets the
        // flag and never clears it.
        if (!transaction.getWaiverEnabledProductsAdded()) {
            for (int producIterator = 0;
                 producIterator < productList.size() && !waiverProductFound;
                 producIterator++) {
                Product product = productList.get(producIterator);
                // Only the first product whose id matches is checked. A waiver set id below 0
                // means the product has no waiver set.
                if (trxLine.getProductId() == product.getProductId() && product.getWaiverSetId() >= 0) {
                    WaiverSetDTO waiverSetDTO = product.getWaiverSetDTO();
                    try {
                        if (waiverSetDTO.getIsActive()) {
                            for (int setIterator = 0; setIterator < waiverSetDTO.getWaiverSetDetailsDTOList().size(); setIterator++) {
                                WaiverSetDetailsDTO waiverSetDetailsDTO = (WaiverSetDetailsDTO) waiverSetDTO.getWaiverSetDetailsDTOList().get(setIterator);
                                // One detail that is effective and active is enough to flag the
                                // transaction.
                                if (waiverSetDTO.validateEffectiveDateOfWaiverSetDetails(waiverSetDetailsDTO.getEffectiveDate())
                                        && IsActive.checkItemIsActiveOrInactive(waiverSetDetailsDTO.getActiveFlag())) {
                                    if (!transaction.getWaiverEnabledProductsAdded()) {
                                        transaction.setWaiverEnabledProductsAdded(true);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception is logged, and the product still counts as found, which
                        // ends the search.
                        e.printStackTrace();
                    }
                    waiverProductFound = true;
                }
            }
        }
    }

    /* *********************    Order Table Construction Methods  ****************************** */

    // Adds the trx lines to the order table. A single line is added with its modifiers or combo
    // items; several lines are added as one grouped row.
    private boolean addProductToOrderTable(TableLayout orderTableLayout, ArrayList<TrxLine> trxLines) {
        LinearLayout orderTableLayoutWrapper = (LinearLayout) findViewById(R.id.orderRelLytWrapper);
        if (orderTableLayoutWrapper != null) {
            // Shows the order table before rows are added. In resizeLayout, a click on this button
            // while the table is GONE makes the table and its resize button visible again.
            if (orderTableLayoutWrapper.getVisibility() == View.GONE) {
                ((Button) findViewById(R.id.resizeProductsLayoutButton)).performClick();
            }
        }
        // A single line goes to the modifier path if it is a TrxLineWithModifier and is otherwise
        // cast to TrxComboLine. Two or more lines become one grouped row. An empty list also takes
        // the grouped path, where get(0) throws IndexOutOfBoundsException.
        return trxLines.size() == 1 ? (trxLines.get(0) instanceof TrxLineWithModifier ? addProductWithModifierToOrderTable(orderTableLayout, (TrxLineWithModifier) trxLines.get(0)) : addComboProductToOrderTable(orderTableLayout, (TrxComboLine) trxLines.get(0))) : addProductWithModifierToOrderTable(orderTableLayout, trxLines);
    }

    // Adds the selected combo product to the order table along with its main products, category
    // products and modifiers.
    private boolean addComboProductToOrderTable(TableLayout orderTableLayout, TrxComboLine selectedComboProduct) {
        // Must precede addRow: a parent line id of -1 is what makes addRow attach the long-click
        // listener to this combo row.
        selectedComboProduct.setParentLineId(-1);
        // Line ids are row ids from addRow, which equal the table's child count at insertion. So
        // every child row gets a larger id than its parent.
        selectedComboProduct.setLineId(addRow(orderTableLayout, selectedComboProduct, 0, false, !selectedComboProduct.isSavedLine()));
        int parentComboLineId = selectedComboProduct.getLineId();

        // Adding and linking the main products to the combo parent product.
        ArrayList<TrxLineWithModifier> purchasedProducts = selectedComboProduct.getComboProducts();
        for (int ppIterator = 0; purchasedProducts != null && ppIterator < purchasedProducts.size(); ppIterator++) {
            TrxLineWithModifier comboProductWithModifier = purchasedProducts.get(ppIterator);
            comboProductWithModifier.setParentLineId(parentComboLineId);
            ArrayList<TrxModifierSet> modifierSetList = comboProductWithModifier.getModifierSetList();
            boolean isQtyEditable = false;
            // Quantity is editable only for a product with no modifier sets whose db line id is
            // still -1.
            if ((modifierSetList == null || modifierSetList.size() == 0) && comboProductWithModifier.getDbLineId() == -1) {
                isQtyEditable = true;
            }
            // Products of a group meal combo are never deletable. Otherwise only unsaved lines
            // are.
            comboProductWithModifier.setLineId(addRow(orderTableLayout, comboProductWithModifier, 1, isQtyEditable, !selectedComboProduct.isGroupMeal && !comboProductWithModifier.isSavedLine()));
            int parentProductLineId = comboProductWithModifier.getLineId();
            // Adding and linking the modifiers to the main product.
            for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);
                for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null && mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {
                    TrxLineWithModifier modifier = (TrxLineWithModifier) purchasedModifierSet.getSelectedModifiers().get(mIterator);
                    modifier.setParentLineId(parentProductLineId);
                    boolean isLineDeletable = true;
                    // Mandatory or saved modifiers get a disabled checkbox, so they cannot be
                    // selected for removal.
                    if (purchasedModifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine()) {
                        isLineDeletable = false;
                    }
                    modifier.setLineId(addRow(orderTableLayout, modifier, 2, false, isLineDeletable));
                    if (modifier.getModifierSetList() != null) {
                        // Nested modifiers start at level 3 and are linked to the main product's
                        // line id, not to this modifier's id.
                        fetchChildModifierToPopulateOrderTable(modifier, orderTableLayout, 3, parentProductLineId);
                    }
                }
            }
        }

        // Adding and linking the sub products in each category to the combo parent product.
        ArrayList<TrxComboCategory> purchasedCategorySelections = selectedComboProduct.getComboCategories();
        for (int pcsIterator = 0; purchasedCategorySelections != null && pcsIterator < purchasedCategorySelections.size(); pcsIterator++) {
            TrxComboCategory purchasedCategoryProduct = purchasedCategorySelections.get(pcsIterator);
            ArrayList<TrxLineWithModifier> categoryProducts = purchasedCategoryProduct.getComboCategorySelections();
            for (int pccIterator = 0; categoryProducts != null && pccIterator < categoryProducts.size(); pccIterator++) {
                TrxLineWithModifier purchasedCategoryProductItem = categoryProducts.get(pccIterator);
                purchasedCategoryProductItem.setParentLineId(parentComboLineId);
                ArrayList<TrxModifierSet> modifierSetList = purchasedCategoryProductItem.getModifierSetList();
                boolean isQtyEditable = false;
                if ((modifierSetList == null || modifierSetList.size() == 0) && purchasedCategoryProductItem.getDbLineId() == -1) {
                    isQtyEditable = true;
                }
                purchasedCategoryProductItem.setLineId(addRow(orderTableLayout, purchasedCategoryProductItem, 1, isQtyEditable, !purchasedCategoryProductItem.isSavedLine()));
                int categoryProductParentLineId = purchasedCategoryProductItem.getLineId();
                // Adding and linking the modifiers to the sub product.
                for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                    TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);
                    for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null && mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {
                        TrxLine modifier = (TrxLine) purchasedModifierSet.getSelectedModifiers().get(mIterator);
                        modifier.setParentLineId(categoryProductParentLineId);
                        boolean isLineDeletable = true;
                        if (purchasedModifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine()) {
                            isLineDeletable = false;
                        }
                        modifier.setLineId(addRow(orderTableLayout, modifier, 2, false, isLineDeletable));
                    }
                }
            }
        }
        return true;
    }

    // Adds the grouped trx lines to the order table as a single row.
    private boolean addProductWithModifierToOrderTable(TableLayout orderTableLayout, ArrayList<TrxLine> groupedLines) {
        boolean isQtyEditable = false;
        // Editability of the whole group is judged from its first line only.
        if (!groupedLines.get(0).isCardProduct() && groupedLines.get(0).getDbLineId() == -1) {
            isQtyEditable = true;
        }
        int rowLineId = addRow(orderTableLayout, groupedLines, 0, isQtyEditable, !groupedLines.get(0).isSavedLine());
        // All lines in the group share the one row id, so a lookup by line id reaches the same row
        // for each of them.
        for (TrxLine line : groupedLines) {
            line.setParentLineId(-1);
            line.setLineId(rowLineId);
        }
        return true;
    }

    // Adds the selected product to the order table along with its modifiers.
    private boolean addProductWithModifierToOrderTable(TableLayout orderTableLayout, TrxLineWithModifier selectedProduct) {
        boolean isQtyEditable = false;
        if (!selectedProduct.isCardProduct() && selectedProduct.getDbLineId() == -1 && selectedProduct.getModifierSetCount() == 0) {
            isQtyEditable = true;
        }
        // Set before addRow on purpose: addRow attaches the long-click listener only when the
        // line's parent line id is already -1 at that moment.
        selectedProduct.setParentLineId(-1);
        selectedProduct.setLineId(addRow(orderTableLayout, selectedProduct, 0, isQtyEditable, !selectedProduct.isSavedLine()));
        boolean isProductAddedToTable = true;
        int parentProductLineId = selectedProduct.getLineId();
        ArrayList<TrxModifierSet> modifierSetList = selectedProduct.getModifierSetList();
        for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
            TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);
            for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null && mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {
                TrxLineWithModifier modifier = (TrxLineWithModifier) purchasedModifierSet.getSelectedModifiers().get(mIterator);
                modifier.setParentLineId(parentProductLineId);
                boolean isLineDeletable = true;
                if (purchasedModifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine()) {
                    isLineDeletable = false;
                }
                modifier.setLineId(addRow(orderTableLayout, modifier, 1, false, isLineDeletable));
                if (modifier.getModifierSetList() != null) {
                    fetchChildModifierToPopulateOrderTable(modifier, orderTableLayout, 2, parentProductLineId);
                }
            }
        }
        // Always true.
        return isProductAddedToTable;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof TableRow) {
            TableRow selectedRow = (TableRow) v;
            if (selectedRow.getTag() instanceof ArrayList) {
                // A grouped row's tag is a list, and its first line stands for the whole group. A
                // single row's tag is the TrxLine itself.
                selectedRowLine = ((ArrayList<TrxLine>) (selectedRow).getTag()).get(0);
            } else {
                selectedRowLine = (TrxLine) selectedRow.getTag();
            }
        } else if (v instanceof RelativeLayout) {
            // Rows built as RelativeLayout carry the line's guid in the remove button's tag
            // instead.
            String guid = v.findViewById(R.id.removeButton).getTag().toString();
            selectedRowLine = transaction.getLine(guid);
        }
        if (selectedRowLine != null) {
            menu.setHeaderTitle(selectedRowLine.getProductName() + " - Options");
            List<String> tableRowMenuOptions = transaction.getTableRowOptions(false, selectedRowLine.allowPriceOverride, getApplicationContext());
            for (String optionItem : tableRowMenuOptions) {
                // Every option shares one item id, and findItem returns just the first item with
                // that id. Only that item receives the listener below, which acts only when the
                // title matches the remark string.
                menu.add(0, R.id.menu_option_remark, 0, optionItem);
            }
            MenuItem remarksItem = menu.findItem(R.id.menu_option_remark);
            remarksItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Reads the field at click time, so it sees whichever line the most recent
                    // context menu selected.
                    if (selectedRowLine != null) {
                        if (item.getTitle().toString().equals(getResources().getString(R.string.remark))) {
                            displayRemarksEntryAlert(selectedRowLine, selectedRowLine.getRemarks(), transaction.getRemarks(), getResources().getString(R.string.enterLineRemarks), null);
                        }
                    }
                    return true;
                }
            });
        }
    }

    // Adds a row to the order table for each Trx line.
    private TableRow addRow(TableLayout orderTableLayout, TrxLine trxLine, double qty, double purchasedPrice, int productLevel, Boolean isQtyEditable, Boolean deletableStatus) {
        // The row's id is its index at insertion, because the row is added at position rowCount.
        int rowCount = orderTableLayout.getChildCount();
        String level = getLevel(productLevel);
        TableRow tableRow = new TableRow(this);
        tableRow.setId(rowCount);
        tableRow.setTag(trxLine);
        tableRow.setGravity(Gravity.CENTER);
        TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRowLayoutParams.setMargins(2, 2, 2, 2);
        tableRow.setLayoutParams(tableRowLayoutParams);
        tableRow.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.ProductActivity_OrderTable_Row_Height));

        CheckBox selectedItemName = new CheckBox(this);
        selectedItemName.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Name_Column_Spacing)));
        // For example, level 1 with parent "Combo", product "Fries" and remark "Extra" reads
        // "->Combo - Fries - Extra".
        String productName = level + (trxLine.hasParentProduct() ? (trxLine.getParentProduct().getProductName() + " - ") : "") + trxLine.getProductName() + (trxLine.hasRemarks() ? ((" - " + trxLine.getRemarks())) : "");
        selectedItemName.setText(productName);
        selectedItemName.setTag(trxLine.getGuid());

        // Both the checked and unchecked states map to black, so the box tint looks the same
        // either way. CompoundButtonCompat applies the tint on older API levels as well.
        int states[][] = {
                {android.R.attr.state_checked},
                {}
        };
        int colors[] = {
                Color.BLACK,
                Color.BLACK
        };
        ColorStateList myColorStateList = new ColorStateList(states, colors);

        CompoundButtonCompat.setButtonTintList(selectedItemName, myColorStateList);

        // A non-deletable line's checkbox is disabled, so it cannot be ticked.
        selectedItemName.setEnabled(deletableStatus);

        TextView selectedItemPrice = new TextView(this);
        selectedItemPrice.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Price_Column_Spacing)));
        // A line with a parent product shows its own price plus the parent's. For example, 2.50
        // with a parent at 10.00 shows 12.50.
        Double totalPrice = trxLine.hasParentProduct() ? purchasedPrice + trxLine.getParentProduct().getPurchasePrice() : purchasedPrice;
        selectedItemPrice.setText(getFormattedProductPrice(totalPrice, false));

        final TextView selectedItemQty = new TextView(this);
        selectedItemQty.setInputType(InputType.TYPE_CLASS_NUMBER);
        selectedItemQty.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Qty_Column_Spacing)));
        // "##.##" keeps at most two decimals and drops trailing zeros, so 2.0 shows "2" and 1.257
        // shows "1.26". Integer digits are never cut, so 123 shows "123".
        selectedItemQty.setText(String.valueOf(new DecimalFormat("##.##").format(qty)));
        selectedItemQty.setFocusable(false);

        // CheckBox is a TextView, so it goes through the same styling as the plain cells.
        TextView itemNameView = applyEffectsToView(selectedItemName);
        itemNameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tableRow.addView(itemNameView);
        tableRow.addView(applyEffectsToView(selectedItemQty));
        tableRow.addView(applyEffectsToView(selectedItemPrice));
        tableRow.setTag(trxLine);
        orderTableLayout.addView(tableRow, rowCount);

        // Only unsaved top-level rows respond to long clicks.
        if (!trxLine.isSavedLine() && trxLine.getParentLineId() == -1) {
            selectedItemName.setOnLongClickListener(rowLongClickListener);
            tableRow.setOnLongClickListener(rowLongClickListener);
        }
        return tableRow;
    }

    // Adds a row to the order table for each Trx Line.
    private int addRow(TableLayout orderTableLayout, TrxLine trxLine, int productLevel, Boolean isQtyEditable, Boolean deletableStatus) {
        TableRow tableRow = addRow(orderTableLayout, trxLine, trxLine.getProductQuantity(), trxLine.getPurchasePrice(), productLevel, isQtyEditable, deletableStatus);
        return tableRow.getId();
    }

    // Adds a row to the order table for the group of trx lines.
    private int addRow(TableLayout orderTableLayout, ArrayList<TrxLine> groupedLines, int productLevel, Boolean isQtyEditable, Boolean deletableStatus) {
        // Prices and quantities are summed across the group. For example, three lines of qty 1 at
        // 5.00 give one row showing qty 3 and price 15.00, named after the first line.
        double initialPrice = 0;
        double initQty = 0;
        for (int lIterator = 0; lIterator < groupedLines.size(); lIterator++) {
            initialPrice += groupedLines.get(lIterator).getPurchasePrice();
            initQty += groupedLines.get(lIterator).getProductQuantity();
        }
        TableRow tableRow = addRow(orderTableLayout, groupedLines.get(0), initQty, initialPrice, productLevel, isQtyEditable, deletableStatus);
        // Replaces the single-line tag set inside addRow. A grouped row therefore carries the
        // whole list, and onCreateContextMenu reads it back as an ArrayList.
        tableRow.setTag((ArrayList<TrxLine>) groupedLines);
        return tableRow.getId();
    }

    /**
     * Prefix has one dash per level followed by ">". Level 0 has no prefix, 1 gives "->" and 3
     * gives "--->". A negative level gives ">".
     */
    public static String getLevel(int productLevel) {
        String level;
        if (productLevel == 0) {
            level = "";
        } else if (productLevel == 1) {
            level = "->";
        } else if (productLevel == 2) {
            level = "-->";
        } else {
            String arrowHead = ">";
            String modifierLevel = "";
            for (int i = 0; i < productLevel; i++) {
                modifierLevel = modifierLevel + "-";
            }
            level = modifierLevel + arrowHead;
        }
        return level;
    }

    // Gets and validates whether the product is a combo main product or not.
    private Boolean isComboMainProduct(TrxComboLine parentComboLine, int productId, String guid) {
        boolean isMainProduct = false;
        ArrayList<TrxLineWithModifier> comboMainProducts = parentComboLine.getComboProducts();
        for (int cMPIterator = 0; comboMainProducts != null && cMPIterator < comboMainProducts.size(); cMPIterator++) {
            TrxLineWithModifier comboMainProduct = comboMainProducts.get(cMPIterator);
            // The guid must match as well as the product id, since a combo can hold the same
            // product more than once.
            if (comboMainProduct.getProductId() == productId && comboMainProduct.getGuid().compareTo(guid) == 0) {
                isMainProduct = true;
                break;
            }
        }
        return isMainProduct;
    }

    // Updates the product's quantity in the order table.
    private void updateProductQty(TrxLineWithModifier line, ProductWithModifier lineProduct, int existingQty, int selectedQty) {
        // Products with modifier sets always go through UpdateProductTask, even when the quantity
        // is unchanged. Products without them update only when the quantity differs.
        if (lineProduct.getModifierSetList() != null && lineProduct.getModifierSetList().size() > 0) {
            UpdateProductTask updateProductTask = new UpdateProductTask();
            updateProductTask.execute(line, lineProduct, existingQty, selectedQty);
        } else if (existingQty != selectedQty) {
            updateLine(line, selectedQty);
        }
    }

    // Gets and returns the new copy of a TrxComboCategory instance.
    private TrxComboCategory getNewCopy(TrxComboCategory trxComboCategory, TrxLineWithModifier line, TrxLineWithModifier newLine) {
        TrxComboCategory newCategory = trxComboCategory.clone();
        // Every selection whose guid equals the old line's guid is replaced with newLine, not just
        // the first.
        for (int cCPIterator = 0; newCategory.getComboCategorySelections().size() > cCPIterator; cCPIterator++) {
            TrxLineWithModifier cCLine = newCategory.getComboCategorySelections().get(cCPIterator);
            if (cCLine.getGuid().compareTo(line.getGuid()) == 0) {
                newCategory.getComboCategorySelections().set(cCPIterator, newLine);
            }
        }
        return newCategory;
    }

    // Gets and returns the new copy of a TrxLineWithModifier instance.
    private TrxLineWithModifier getNewCopy(TrxLineWithModifier lineWithModifier) {
        TrxLineWithModifier newLine = lineWithModifier.clone();
        // A fresh guid keeps the copy from being matched to the original in guid lookups, such as
        // isComboMainProduct and the category copy.
        newLine.resetGUID();
        return newLine;
    }

    // Gets and returns the new copy of a TrxComboLine instance.
    private TrxComboLine getNewCopy(TrxComboLine trxComboLine) {
        TrxComboLine newLine = trxComboLine.clone();
        newLine.resetGUID();
        return newLine;
    }

    // Clears the edit text focus.
    private void clearFocus(EditText qtyEntryField) {
        qtyEntryField.clearFocus();
        // Focus is moved to the list explicitly. In Android, clearFocus alone may hand focus to
        // the first focusable view, which can be this same field.
        RecyclerView displayGroupList = (RecyclerView) findViewById(R.id.displayGroupListView);
        displayGroupList.requestFocus();
    }

    /* *********************************** Button Click Listeners **************************************/

    // Toggles the visibility of the products grid or the order table.
    public void resizeLayout(View selectedView) {
        LinearLayout productsGridLayout = (LinearLayout) findViewById(R.id.productsGridLayoutWrapper);
        LinearLayout orderTableLayout = (LinearLayout) findViewById(R.id.orderRelLytWrapper);
        Button resizeOrderTableButton = (Button) findViewById(R.id.resizeOrderTableButton);
        Button resizeProductsLayoutButton = (Button) findViewById(R.id.resizeProductsLayoutButton);
        // Each button hides the other section and the other button, so the grid and the order
        // table are never both hidden.
        if (selectedView.getId() == resizeOrderTableButton.getId()) {
            if (productsGridLayout.getVisibility() == View.VISIBLE) {
                productsGridLayout.setVisibility(View.GONE);
                resizeProductsLayoutButton.setVisibility(View.GONE);
                resizeOrderTableButton.setText(getResources().getString(R.string.downArrow));
            } else {
                productsGridLayout.setVisibility(View.VISIBLE);
                resizeProductsLayoutButton.setVisibility(View.VISIBLE);
                resizeOrderTableButton.setText(getResources().getString(R.string.upArrow));
            }
        } else if (selectedView.getId() == resizeProductsLayoutButton.getId()) {
            if (orderTableLayout.getVisibility() == View.VISIBLE) {
                orderTableLayout.setVisibility(View.GONE);
                resizeOrderTableButton.setVisibility(View.GONE);
                resizeProductsLayoutButton.setText(getResources().getString(R.string.upArrow));
            } else {
                orderTableLayout.setVisibility(View.VISIBLE);
                resizeOrderTableButton.setVisibility(View.VISIBLE);
                resizeProductsLayoutButton.setText(getResources().getString(R.string.downArrow));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back only shows this dialog and never closes the
        // activity directly.
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }
}
