package com.talrero.handheldapp;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.DiscountsSummaryDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that shows one transaction as a grid of lines, a footer of totals and discounts, and the
 * transaction id and table labels. It listens for barcode reads and clicks.
 */
public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener , View.OnClickListener {
    /**
     * Set in onCreateContextMenu to the line behind the long-pressed row. For a grouped row it
     * holds the first line of the group, so it stays valid after the menu callback returns.
     */
    private TrxLine selectedRowLine = null;

    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;
    private TalreroFormatter talreroFormatter;

    private Transaction transaction;

    /**
     * Rebuilt on every handleTrxGridDisplay call. Each row's long click ends up in
     * onCreateContextMenu through this listener.
     */
    private View.OnLongClickListener rowLongClickListener = null;

    /**
     * Rebuilds the whole screen from the current transaction. Each table is emptied with
     * removeAllViews before it is refilled, so calling this again after any change shows no
     * duplicate rows.
     */
    private void handleTrxGridDisplay()
            throws PreferencesHandler.SavePreferencesException, TalreroFormatter.TalreroFormatException {

        clearLocalMembers();

        LinearLayout trxPostSaveButtons = (LinearLayout) findViewById(R.id.buttonLayoutAfterSave);
        trxPostSaveButtons.setVisibility(View.GONE);

        RelativeLayout trxPreSaveButtons = (RelativeLayout) findViewById(R.id.buttonLayoutPriorSave);
        trxPreSaveButtons.setVisibility(View.VISIBLE);

        // Show the layout with Discounts if setting Allow Discounts = Y.
        String isDiscountAllowed = prefHandler.getSharedPreferenceValue(165);
        LinearLayout discountButtonsLayout = (LinearLayout) findViewById(R.id.discountButtonsLayout);
        // Only an exact, case-sensitive "Y" shows the discount buttons. Any other value leaves
        // their visibility unchanged; it does not hide them.
        if(isDiscountAllowed.compareTo("Y") == 0)
            discountButtonsLayout.setVisibility(View.VISIBLE);

        // if a trx is already saved, then disable modification.
        if (transaction.isPending()) {
            // This block runs after the discount check on purpose. For a pending transaction it
            // overrides both visibilities set above, so hiding wins whatever the setting says.
            trxPreSaveButtons.setVisibility(View.GONE);
            discountButtonsLayout.setVisibility(View.GONE);
            LinearLayout pendingTrxButtons = (LinearLayout) findViewById(R.id.buttonLayoutPendingTrx);
            pendingTrxButtons.setVisibility(View.VISIBLE);
        }

        TableLayout.LayoutParams tableRowLayoutParams
                = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        // Populate the header first, irrespective of the fact that a transaction line is present or not.
        TableLayout trxLinesHeaderGridLayout = (TableLayout)findViewById(R.id.tableLayoutTrxHeaderLine);
        // Remove the header if it is already there.
        trxLinesHeaderGridLayout.removeAllViews();

        TableRow headerTrxTableRow = getTrxTableRow("X");
        headerTrxTableRow.setGravity(Gravity.CENTER_VERTICAL);

        int widthOfDeleteCheckbox = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderCheckbox_width);

        String string = getResources().getString(R.string.TrxHeaderNameCaption);
        int tableHeaderNameWidth = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);

        // The name caption is as wide as the delete checkbox plus the name column, so it sits over
        // both. For example, a 40px checkbox and a 200px name column give a 240px caption.
        CheckBox itemNameCheckBox = getCheckbox(string, widthOfDeleteCheckbox + tableHeaderNameWidth, Color.GRAY, Gravity.LEFT | Gravity.CENTER_VERTICAL, true, 5, false, true);

        // The delete icon replaces the normal check mark, so the header marks this column as the
        // one that selects lines for deletion.
        itemNameCheckBox.setButtonDrawable(getResources().getDrawable(android.R.drawable.ic_delete));

        headerTrxTableRow.addView(itemNameCheckBox);

        headerTrxTableRow.addView(
                getTextView(getResources().getString(R.string.TrxHeaderQtyCaption)
                        ,getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        true, 5));
        headerTrxTableRow.addView(
                getTextView(getResources().getString(R.string.TrxHeaderPriceCaption)
                        ,getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL
                        , true, 5));
        headerTrxTableRow.addView(
                getTextView(getResources().getString(R.string.TrxHeaderTaxCaption)
                        ,getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL
                        , true, 5));
        headerTrxTableRow.addView(
                getTextView(getResources().getString(R.string.TrxHeaderTotalCaption)
                        ,getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL
                        , true, 5));

        // Add the header
        trxLinesHeaderGridLayout.addView(headerTrxTableRow, tableRowLayoutParams);

        rowLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // This is to support the long click context menu only on row level not on the check box which has no controls.
                View mainView = view;

                // A long press on the row's checkbox is passed on to its parent, because
                // onCreateContextMenu casts its view to TableRow. The checkbox must therefore be a
                // direct child of the row.
                if( view instanceof CheckBox)
                    mainView = (View)view.getParent();

                // The view is registered only for this one call and unregistered straight after.
                // It acts as a context-menu source only through this long click.
                registerForContextMenu(mainView);
                openContextMenu(mainView);
                unregisterForContextMenu(mainView);

                return true;
            }
        };

        TableLayout trxLinesGridLayout = (TableLayout)findViewById(R.id.tableLayoutTrxLines);
        // Remove the grid if it is already there.
        trxLinesGridLayout.removeAllViews();
        ArrayList<ArrayList<TrxLine>> groupedLines = transaction.getGroupedLines();
        int trxLineCount = groupedLines.size();

        // Each group is shown in one of two ways. A group of several entries holds plain lines and
        // becomes a single row tagged with the whole list. A single-entry group is either a
        // TrxLineWithModifier or a TrxComboLine; any other type fails the cast in the else branch.
        for (int lGIterator = 0; lGIterator < trxLineCount; lGIterator++) {
            // check if this sub group holds multiple records, if it does, then obviously, they are simple transaction lines.
            if (groupedLines.get(lGIterator).size() > 1) {
                // Whether the grouped row can be deleted depends only on the first line's saved
                // state.
                trxLinesGridLayout.addView(getTrxTableRow(groupedLines.get(lGIterator), 0, !groupedLines.get(lGIterator).get(0).isSavedLine()));

            } else  // size will surely be 1
            {
                if (groupedLines.get(lGIterator).get(0) instanceof TrxLineWithModifier) {
                    ArrayList<TrxLineWithModifier> purchasedProducts;
                    purchasedProducts = new ArrayList<>();
                    purchasedProducts.add((TrxLineWithModifier)groupedLines.get(lGIterator).get(0));

                    // The list holds exactly one product here, so this loop runs once.
                    for (int ppIterator = 0; purchasedProducts != null && ppIterator < purchasedProducts.size(); ppIterator++) {

                        TrxLineWithModifier product = purchasedProducts.get(ppIterator);
                        trxLinesGridLayout.addView(getTrxTableRow(product, 0, !product.isSavedLine()));

                        ArrayList<TrxModifierSet> modifierSetList = product.getModifierSetList();
                        for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                            TrxModifierSet modifierSet = modifierSetList.get(mSetIterator);
                            ArrayList<TrxLineWithModifier> selectedModifiers = modifierSet.getSelectedModifiers();

                            for (int mIterator = 0; selectedModifiers != null && mIterator < selectedModifiers.size(); mIterator++) {
                                TrxLineWithModifier modifier = selectedModifiers.get(mIterator);
                                boolean isLineDeletable = true;

                                // Mandatory modifiers and lines already saved can never be deleted
                                // from the grid.
                                if (modifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine())
                                    isLineDeletable = false;

                                // Modifiers of a standalone product are indented one level, below
                                // their product at level 0.
                                addProductWithModifierToOrderTable(modifier, trxLinesGridLayout, isLineDeletable, 1);
                            }
                        }
                    }
                }
                else {
                    // populate all the combo categories now.
                    TrxComboLine comboProduct = (TrxComboLine)groupedLines.get(lGIterator).get(0);
                    // Add the combo product name.
                    trxLinesGridLayout.addView(getTrxTableRow(comboProduct, 0, !comboProduct.isSavedLine()));

                    // In a combo, the fixed products come first, then each category's selections.
                    // Products are shown at level 1 and their modifiers at level 2.
                    ArrayList<TrxLineWithModifier> purchasedProducts = comboProduct.getComboProducts();
                    ArrayList<TrxComboCategory> purchasedCategorySelections = comboProduct.getComboCategories();

                    for (int ppIterator = 0; purchasedProducts != null && ppIterator < purchasedProducts.size(); ppIterator++) {

                        TrxLineWithModifier product = purchasedProducts.get(ppIterator);
                        // Products in a group meal cannot be deleted one by one, even before they
                        // are saved.
                        trxLinesGridLayout.addView(getTrxTableRow(product, 1, (comboProduct.isGroupMeal || product.isSavedLine()) ? false : true));

                        ArrayList<TrxModifierSet> modifierSetList = product.getModifierSetList();
                        for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                            TrxModifierSet modifierSet = modifierSetList.get(mSetIterator);
                            ArrayList<TrxLineWithModifier> selectedModifiers = modifierSet.getSelectedModifiers();

                            for (int mIterator = 0; selectedModifiers != null && mIterator < selectedModifiers.size(); mIterator++) {
                                TrxLineWithModifier modifier = selectedModifiers.get(mIterator);
                                boolean isLineDeletable = true;

                                if (modifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine())
                                    isLineDeletable = false;

                                addProductWithModifierToOrderTable(modifier, trxLinesGridLayout, isLineDeletable, 2);
                            }
                        }
                    }

                    // Category selections are listed after all fixed combo products, in category
                    // order.
                    for (int pcsIterator = 0; purchasedCategorySelections != null && pcsIterator < purchasedCategorySelections.size(); pcsIterator++) {

                        ArrayList<TrxLineWithModifier> comboCategoryProducts = purchasedCategorySelections.get(pcsIterator).getComboCategorySelections();
                        for (int cpIterator = 0; comboCategoryProducts != null && cpIterator < comboCategoryProducts.size(); cpIterator++) {

                            TrxLineWithModifier categoryProduct = comboCategoryProducts.get(cpIterator);
                            trxLinesGridLayout.addView(getTrxTableRow(categoryProduct, 1, categoryProduct.isSavedLine() ? false : true));

                            ArrayList<TrxModifierSet> modifierSetList = categoryProduct.getModifierSetList();
                            for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                                TrxModifierSet modifierSet = modifierSetList.get(mSetIterator);
                                ArrayList<TrxLineWithModifier> selectedModifiers = modifierSet.getSelectedModifiers();

                                for (int mIterator = 0; selectedModifiers != null && mIterator < selectedModifiers.size(); mIterator++) {
                                    TrxLineWithModifier modifier = selectedModifiers.get(mIterator);
                                    boolean isLineDeletable = true;

                                    if (modifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine())
                                        isLineDeletable = false;

                                    trxLinesGridLayout.addView(getTrxTableRow(modifier, 2, isLineDeletable));

                                }
                            }
                        }
                    }
                }
            }
        }

        // begin - populate the footer with Total Amount, and other section.
        TableLayout trxDetailsGridLayout = (TableLayout)findViewById(R.id.tableLayoutTrxDetails);
        // Remove the grid if it is already there.
        trxDetailsGridLayout.removeAllViews();

        TableRow footerLine1TrxTableRow = getTrxTableRow("X");
        String label1 = getResources().getString(R.string.TrxHeaderTotalCaption);
        int tableHeaderNameWidth1 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);
        footerLine1TrxTableRow.addView(getCheckbox(label1, widthOfDeleteCheckbox + tableHeaderNameWidth1, Color.GRAY, Gravity.LEFT, true, 2, false, false));
        footerLine1TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        false, 2));
        footerLine1TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        // The transaction returns amounts as strings. Each must parse as a double, or
        // Double.parseDouble throws and the footer is not finished.
        footerLine1TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getTax())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.WHITE,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2 ));

        footerLine1TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getPreTaxAmount())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

        trxDetailsGridLayout.addView(footerLine1TrxTableRow, tableRowLayoutParams);

        TableRow footerLine2TrxTableRow = getTrxTableRow("X");
        String label2 = getResources().getString(R.string.TrxGrandTotalCaption);
        int tableHeaderNameWidth2 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);

        footerLine2TrxTableRow.addView(getCheckbox(label2, widthOfDeleteCheckbox + tableHeaderNameWidth2, Color.GRAY, Gravity.LEFT, true, 2, false, false));

        footerLine2TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        false, 2));
        footerLine2TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine2TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine2TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getTotalAmount())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

        trxDetailsGridLayout.addView(footerLine2TrxTableRow, tableRowLayoutParams);

        TableRow footerLine3TrxTableRow = getTrxTableRow("X");
        String label3 = getResources().getString(R.string.TrxRoundOffAmountCaption);
        int tableHeaderNameWidth3 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);
        footerLine3TrxTableRow.addView(getCheckbox(label3, widthOfDeleteCheckbox + tableHeaderNameWidth3, Color.GRAY, Gravity.LEFT, true, 2, false, false));

        footerLine3TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        false, 2));
        footerLine3TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine3TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine3TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getRoundOffAmount())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

        trxDetailsGridLayout.addView(footerLine3TrxTableRow, tableRowLayoutParams);

        // Add the list of Discounts now.
        if (transaction.isDiscounted()) {
            for (int dIterator = 0; dIterator < transaction.getAppliedDiscountsCount(); dIterator++) {
                DiscountsSummaryDTO discountsSummaryDTO = transaction.getDiscount(dIterator);

                TableRow footerLine4TrxTableRow = getTrxTableRow("X");
                // Discount rows get the table-row background so they stand apart from the grey
                // total rows.
                footerLine4TrxTableRow.setBackgroundColor(Utilities.getTableRowBackgroundColor(devEnvironment, this));
                footerLine4TrxTableRow.setTag(discountsSummaryDTO);    // set the tag of the row to this object so that it can be used for delete invocation.

                String labelD = discountsSummaryDTO.getDisplayChar() + discountsSummaryDTO.getDiscountName();
                int tableHeaderNameWidth4 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);
                footerLine4TrxTableRow.addView(getCheckbox(labelD, widthOfDeleteCheckbox + tableHeaderNameWidth4, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, true, 5, true, true));

                footerLine4TrxTableRow.addView(
                        getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                                false, 2));

                // The percentage is shown without the currency symbol; only the amount column
                // carries it.
                footerLine4TrxTableRow.addView(
                        getTextView(talreroFormatter.formatAmount(discountsSummaryDTO.getDiscountPercentage()) + "%",
                                getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.WHITE,Gravity.RIGHT, false, 2));

                footerLine4TrxTableRow.addView(
                        getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                                false, 2));

                footerLine4TrxTableRow.addView(
                        getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(discountsSummaryDTO.getDiscountAmount()),
                                getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

                trxDetailsGridLayout.addView(footerLine4TrxTableRow, tableRowLayoutParams);
            }
        }

        TableRow footerLine5TrxTableRow = getTrxTableRow("X");
        String label5 = getResources().getString(R.string.TrxNetTotalCaption);
        int tableHeaderNameWidth5 = getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width);
        footerLine5TrxTableRow.addView(getCheckbox(label5, widthOfDeleteCheckbox + tableHeaderNameWidth5, Color.GRAY, Gravity.LEFT, true, 2, false, false));

        footerLine5TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL,
                        false, 2));
        footerLine5TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderPrice_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine5TrxTableRow.addView(
                getTextView("",getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTax_width), Color.GRAY,Gravity.CENTER | Gravity.CENTER_VERTICAL, false, 2));
        footerLine5TrxTableRow.addView(
                getTextView(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getNetAmount())),
                        getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderTotal_width), Color.WHITE,Gravity.RIGHT, false, 2));

        trxDetailsGridLayout.addView(footerLine5TrxTableRow, tableRowLayoutParams);

        // end - footer


        // populate the trx details in the transaction id and table no.
        displayTransactionDetails();
    }

    /**
     * Shows the transaction id and table labels. It only ever makes views visible and never hides
     * them, so a label shown earlier stays shown. The wrapper appears if either label is shown.
     */
    private void displayTransactionDetails() {
        if(transaction != null)
        {
            int backgroundColor = Utilities.getTableRowBackgroundColor(devEnvironment, this);

            TextView trxIdLabel = (TextView)findViewById(R.id.trxIdLabel);
            TextView tableNumberLabel = (TextView)findViewById(R.id.tableNumberLabel);
            LinearLayout transactionInfoLayoutWrapper = (LinearLayout)findViewById(R.id.transactionInfoLayoutWrapper);

            // show the trx id only when the transaction has a valid id.
            if(transaction.getTrxId().compareTo("-1") != 0 && transaction.getTrxId().compareTo("0") != 0 ) {
                trxIdLabel.setBackgroundColor(backgroundColor);
                trxIdLabel.setText("Trx Id:" + transaction.getTrxId());
                trxIdLabel.setVisibility(View.VISIBLE);
                transactionInfoLayoutWrapper.setVisibility(View.VISIBLE);
            }

            if(transaction.hasOrder()){
                String tableName = transaction.getOrderHeader().getTableName();
                // A null or empty table name shows no table label.
                if(tableName != null && tableName.compareTo("") != 0)
                {
                    tableNumberLabel.setBackgroundColor(backgroundColor);
                    tableNumberLabel.setText("Table:" + transaction.getOrderHeader().getTableName());
                    tableNumberLabel.setVisibility(View.VISIBLE);
                    transactionInfoLayoutWrapper.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the options menu for a long-pressed grid row. The view must be a TableRow whose tag
     * is either a list of TrxLine or a TrxLine, and whose first child is a CheckBox used for the
     * title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        TableRow selectedRow = (TableRow)v;

        // A grouped row carries its whole list as the tag; the first line stands for the group.
        selectedRowLine = (selectedRow.getTag() instanceof ArrayList ? ((ArrayList<TrxLine>)selectedRow.getTag()).get(0) : (TrxLine)selectedRow.getTag());

        menu.setHeaderTitle(((CheckBox)selectedRow.getChildAt(0)).getText() + " - Options");

        // Which options are offered depends on the transaction and on whether the selected line
        // allows price override.
        List<String> tableRowMenuOptions = transaction.getTableRowOptions(true, selectedRowLine.getAllowPriceOverride(), getApplicationContext());

        for (String optionItem:tableRowMenuOptions)
        {
            // Every item uses Menu.NONE as its id, so a chosen option can only be told apart by
            // its title.
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, optionItem);
        }
    }

}
