package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.product.ComboProduct;
import com.talrero.parafaithhlibrary.product.ComboProductWithModifier;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.category.ComboProductCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener
{
    private ProductList productList = null;
    /**
     * Maps each chosen product to its entered quantity. The text watcher below only stores
     * quantities other than zero.
     */
    HashMap<ProductWithModifier, Integer> selectedComboProductsList;

    /**
     * Opens a quantity dialog when a quantity field in the order table gains focus. The row's tag
     * must be a TrxLineWithModifier. The fields below are reset on each focus event and read later
     * by the dialog's button handlers.
     */
    private class QtyFocusChangeListener implements View.OnFocusChangeListener
    {
        TrxComboCategory trxCategory;
        AlertDialog alertDialog;
        ComboProductWithModifier lineProduct;
        Boolean isComboMainProduct;
        int categoryIdInCombo = 0;

        @Override
        public void onFocusChange(View selectedView, boolean hasFocus)
        {
            if(hasFocus) {
                try {
                    TableLayout orderTableLayout = (TableLayout) findViewById(R.id.orderTableLayout);
                    EditText quantityEntryField = (EditText) selectedView;
                    final TableRow selectedViewRow = (TableRow) quantityEntryField.getParent();
                    // If the field does not hold a number, this throws. The outer catch then shows
                    // the update-failed alert.
                    final int existingQty = Integer.parseInt(quantityEntryField.getText().toString());

                    final EditText quantityValuePicker = new EditText(ProductsActivity.this);
                    quantityValuePicker.setGravity(Gravity.CENTER);
                    quantityValuePicker.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // A limit of 4 digits keeps the entry at 9999 or less, so the later parseInt
                    // calls cannot overflow.
                    quantityValuePicker.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    // Pressing Done on the keyboard acts like OK. The alertDialog field is only
                    // assigned after create() further down, but the dialog is shown after that, so
                    // the field is set before the user can type.
                    quantityValuePicker.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            if(actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            return false;
                        }
                    });

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProductsActivity.this);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.enterQtyCaption));
                    alertDialogBuilder.setView(quantityValuePicker);

                    final TrxLineWithModifier line = (TrxLineWithModifier)selectedViewRow.getTag();
                    // Saved lines cannot be edited. This returns without a dialog and without
                    // clearing focus.
                    if(line.isSavedLine())
                        return;
                    else
                    {
                        // A parent line id other than -1 marks a line inside a combo. The -1 case
                        // is handled as a standalone product below.
                        if(line.getParentLineId() != -1)
                        {
                            // Combo items that have modifier sets get no quantity dialog. The
                            // focus is dropped immediately.
                            if(line.getModifierSetCount() != 0)
                            {
                                clearFocus(quantityEntryField);
                                return;
                            }

                            int parentLineId = line.getParentLineId();
                            // The parent line id is used directly as a child index in the order
                            // table, so it must match the parent combo row's position.
                            TrxComboLine parentComboLine = (TrxComboLine) ((TableRow)orderTableLayout.getChildAt(parentLineId)).getTag();
                            isComboMainProduct = isComboMainProduct(parentComboLine, line.getProductId(), line.getGuid());
                            final ComboProduct parentComboProduct = getCombo(parentComboLine.getProductId());
                            if (!isComboMainProduct) {
                                ArrayList<ComboProductCategory> comboCategories = parentComboProduct.getComboSelectionList();
                                // The break only leaves the inner loop, so the outer loop still
                                // runs through every category. If the product appears in several
                                // categories, the last match wins. When nothing matches,
                                // lineProduct and categoryIdInCombo keep the values left from an
                                // earlier focus event, because they are fields of this listener.
                                for(int cIterator = 0; cIterator<comboCategories.size();cIterator++)
                                {
                                    ComboProductCategory comboCategory = comboCategories.get(cIterator) ;
                                    ArrayList<ProductWithModifier> categoryProducts = productList.getCategoryProducts(comboCategory.getCategoryId());
                                    for(int cpIterator = 0; cpIterator < categoryProducts.size(); cpIterator++)
                                    {
                                        ProductWithModifier comboCategoryProduct = categoryProducts.get(cpIterator);
                                        if(line.getProductId() == comboCategoryProduct.getProductId()) {
                                            this.lineProduct = getComboProductWithModifier(comboCategoryProduct.getProductId(), comboCategory.getPurchasableQuantity());
                                            this.categoryIdInCombo = comboCategory.getCategoryId();
                                            break;
                                        }
                                    }
                                }

                                this.trxCategory = parentComboLine.getComboCategory(categoryIdInCombo);
                                // With the dialog not cancelable, it only closes through OK or
                                // Cancel, and both release the field's focus.
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try {
                                            // Focus is released on every exit, because the dialog
                                            // only opens when the field gains focus. Keeping focus
                                            // would stop it from opening again.
                                            clearFocus(quantityEntryField);
                                            // An empty entry or 0 leaves the line unchanged.
                                            if (quantityValuePicker.getText().toString().compareTo("") != 0) {
                                                int selectedQty = Integer.parseInt(quantityValuePicker.getText().toString());
                                                if (selectedQty != 0) {
                                                    // Products with modifier sets are handed to
                                                    // UpdateComboTask, which takes the new quantity as
                                                    // it is. The capping below only applies to products
                                                    // without modifiers. Note that the category path
                                                    // passes trxCategory and the main-product path does
                                                    // not.
                                                    if (lineProduct.getModifierSetList() != null && lineProduct.getModifierSetList().size() > 0) {
                                                        UpdateComboTask updateComboTask = new UpdateComboTask();
                                                        updateComboTask.execute(isComboMainProduct, parentComboLine, trxCategory, lineProduct, selectedViewRow, selectedQty);
                                                        return;
                                                    } else {
                                                        int categoryPermissibleQty = trxCategory.getPurchasableQuantity();
                                                        int totalSelectedQty = trxCategory.getSelectedQuantity();
                                                        TrxLineWithModifier newLine;
                                                        if (selectedQty == existingQty) {
                                                            //User did not change Qty in dialog box..
                                                            return;
                                                        } else if (selectedQty < existingQty) {
                                                            // The selected Qty is lower than existing Qty
                                                            // Ex: User has selected 5 Items in the combo, but now wants to update one of the items Qty to 1
                                                            int diff = selectedQty - existingQty;
                                                            newLine = getNewCopy(line);
                                                            newLine.setProductQuantity(selectedQty);

                                                            // A new category is built from a copy with this line
                                                            // replaced, rather than changing the existing
                                                            // objects. updateComboLine then receives both the
                                                            // old and the new combo line.
                                                            TrxComboCategory newCategory = getNewCopy(trxCategory, line, newLine);
                                                            // Here diff is negative, so the category total
                                                            // drops. Example: the category total is 5 and this
                                                            // line goes from 3 to 1, so diff is -2 and the total
                                                            // becomes 3.
                                                            newCategory.setSelectedQuantity(totalSelectedQty + diff);

                                                            TrxComboLine newComboLine = getNewCopy(parentComboLine);
                                                            newComboLine.replaceCategory(trxCategory, newCategory);
                                                            updateComboLine(parentComboLine, newComboLine, null);

                                                        } else if (selectedQty > existingQty) {
                                                            int diff = selectedQty - existingQty;
                                                            int updatedTotalSelectedQty = diff + totalSelectedQty;
                                                            // Each branch builds new copies and swaps the whole
                                                            // combo line in one call.
                                                            if (updatedTotalSelectedQty > categoryPermissibleQty) {
                                                                // The selected Qty for this category exceeds the permissible amount.
                                                                // Example: Permissible Qty of Category is 10, Selected amount of Category is 9.
                                                                // Now user wants to set this Items Qty from 4 to 6.
                                                                selectedQty = (int) (line.getProductQuantity() + (categoryPermissibleQty - totalSelectedQty));
                                                                newLine = getNewCopy(line);
                                                                newLine.setProductQuantity(selectedQty);
                                                                TrxComboCategory newCategory = getNewCopy(trxCategory, line, newLine);
                                                                newCategory.setSelectedQuantity(categoryPermissibleQty);
                                                                TrxComboLine newComboLine = getNewCopy(parentComboLine);
                                                                newComboLine.replaceCategory(trxCategory, newCategory);
                                                                TrxLineWithModifier extraLine = getNewCopy(line);
                                                                extraLine.setProductQuantity(updatedTotalSelectedQty - categoryPermissibleQty);
                                                                // The overflow is passed as a separate copy of the
                                                                // line, so the combo line stays within its category
                                                                // limit.
                                                                updateComboLine(parentComboLine, newComboLine, extraLine);

                                                            } else if (updatedTotalSelectedQty <= categoryPermissibleQty) {
                                                                // The selected Qty for this category does not exceed the permissible amount.
                                                                // Example: Permissible Qty of Category is 10, Selected amount of Category is 7.
                                                                // Now user wants to set this Items Qty from 2 to 4.
                                                                newLine = getNewCopy(line);
                                                                newLine.setProductQuantity(selectedQty);
                                                                TrxComboCategory newCategory = getNewCopy(trxCategory, line, newLine);
                                                                newCategory.setSelectedQuantity(updatedTotalSelectedQty);
                                                                TrxComboLine newComboLine = getNewCopy(parentComboLine);
                                                                newComboLine.replaceCategory(trxCategory, newCategory);
                                                                updateComboLine(parentComboLine, newComboLine, null);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            TalreroAlertDialog updateQtyFailed = new TalreroAlertDialog(ProductsActivity.this,
                                                    getResources().getString(R.string.updateQtyFailedCaptin), "" + e.getMessage());
                                            updateQtyFailed.show();
                                        }
                                    }
                                })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                clearFocus(quantityEntryField);
                                                dialog.cancel();
                                            }
                                        });
                            }
                            else //Main product update Qty code.
                            {
                                this.lineProduct = getMainProductInCombo(parentComboProduct, line.getProductId());
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try {
                                            clearFocus(quantityEntryField);
                                            if (quantityValuePicker.getText().toString().compareTo("") != 0) {
                                                int selectedQty = Integer.parseInt(quantityValuePicker.getText().toString());
                                                if (selectedQty != 0) {
                                                    if (lineProduct.getModifierSetList() != null && lineProduct.getModifierSetList().size() > 0) {
                                                        UpdateComboTask updateComboTask = new UpdateComboTask();
                                                        updateComboTask.execute(isComboMainProduct, parentComboLine, lineProduct, selectedViewRow, selectedQty);
                                                        return;
                                                    } else if (existingQty == selectedQty)
                                                        return;
                                                    else {
                                                        TrxComboLine newParentLine = getNewCopy(parentComboLine);
                                                        // The main product's purchasable quantity is the
                                                        // most this combo line may hold. Anything above it
                                                        // goes to an extra line.
                                                        int comboPermissibleQty = (int) lineProduct.getPurchasableQuantity();
                                                        TrxLineWithModifier newLine = getNewCopy(line);
                                                        if (selectedQty <= comboPermissibleQty) {
                                                            newLine.setProductQuantity(selectedQty);
                                                            newParentLine.replaceMainProduct(line, newLine);
                                                            updateComboLine(parentComboLine, newParentLine, null);
                                                        }
                                                        // This check excludes the one above. Example: the
                                                        // permissible quantity is 2 and the user enters 5,
                                                        // so the main line becomes 2 and an extra line gets
                                                        // 3.
                                                        if (selectedQty > comboPermissibleQty) {
                                                            newLine.setProductQuantity(comboPermissibleQty);
                                                            newParentLine.replaceMainProduct(line, newLine);
                                                            TrxLineWithModifier extraLine = getNewCopy(line);
                                                            extraLine.setProductQuantity((selectedQty - comboPermissibleQty));
                                                            updateComboLine(parentComboLine, newParentLine, extraLine);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            TalreroAlertDialog updateQtyFailed = new TalreroAlertDialog(ProductsActivity.this,
                                                    getResources().getString(R.string.updateQtyFailedCaptin), "" + e.getMessage());
                                            updateQtyFailed.show();
                                        }
                                    }
                                })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                clearFocus(quantityEntryField);
                                                dialog.cancel();
                                            }
                                        });
                            }
                        }
                        else //Non-Combo Line
                        {
                            // Standalone products go straight to updateProductQty with both the
                            // old and the new quantity.
                            ProductWithModifier lineProduct = (ProductWithModifier)productList.getProductById(line.getProductId());
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    clearFocus(quantityEntryField);
                                    if (quantityValuePicker.getText().toString().compareTo("") != 0)
                                    {
                                        int selectedQty = Integer.parseInt(quantityValuePicker.getText().toString());
                                        if (selectedQty != 0)
                                        {
                                            updateProductQty(line, lineProduct, existingQty, selectedQty);
                                        }
                                    }
                                }
                            })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            clearFocus(quantityEntryField);
                                            dialog.cancel();
                                        }
                                    });
                        }

                        // The dialog is created here so that the alertDialog field is set before
                        // the Done action above can use it.
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                catch (Exception ex)
                {
                    new TalreroAlertDialog(ProductsActivity.this,
                            getResources().getString(R.string.updateQtyFailedCaptin),
                            "" + ex.getMessage()).show();
                }
            }
        }
    }
    /**
     * Keeps selectedComboProductsList in step with one quantity field. The field's tag must be the
     * ProductWithModifier that it counts.
     */
    private class DialogueQtyTextWatcher implements TextWatcher
    {
        private EditText mEditText ;
        int oldQuantity;

        public DialogueQtyTextWatcher(EditText editText)
        {
            mEditText = editText ;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // An empty field counts as 0.
            this.oldQuantity = (mEditText.getText().toString().compareTo("")==0)?0:Integer.parseInt(mEditText.getText().toString());

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }
        @Override
        public void afterTextChanged(Editable s)
        {
            ProductWithModifier product = (ProductWithModifier) mEditText.getTag();
            try {
                // Empty or non-numeric text throws here. The catch then removes the product from
                // the selection.
                int enteredQuantity = Integer.parseInt(mEditText.getText().toString());
                if(enteredQuantity == 0)
                {
                    // Setting the text to empty fires this watcher again; that nested pass fails
                    // to parse the empty text and removes the product. So entering 0 clears the
                    // field and drops the product from the selection.
                    mEditText.setText("");
                }
                else
                {
                    // The product is the map key, so a new entry replaces the earlier quantity for
                    // that product.
                    selectedComboProductsList.put(product, enteredQuantity);
                }
            }
            catch(NumberFormatException e)
            {
                selectedComboProductsList.remove(product);
            }
        }
    }

}
