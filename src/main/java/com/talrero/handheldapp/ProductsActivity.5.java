package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.product.ModifierSetForDialog;
import com.talrero.parafaithhlibrary.product.ProductWithModifierForDialog;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

    private PreferencesHandler preferencesHandler;
    private DeviceEnvironment devEnvironment;
    private int selectedProductBtnId = -1;
    private Transaction transaction;
    AlertDialog modifierSelectorAlertObject;
    LinkedHashMap<ModifierSetForDialog, LinkedHashMap<ProductWithModifierForDialog, ProductWithModifierForDialog>> selectedModifiersMap;
    private ModifierSetForDialog selectedModifierSet;

    private int modifierQuantityCount = 0;
    private ProductWithModifierForDialog selectedProductFD;
    private ProductWithModifierForDialog selectedModifierProduct = null;

    @SuppressLint("ResourceAsColor")
    private LinearLayout getModifiersLayout(ProductWithModifierForDialog productWithModifierForDialog) {
        LinearLayout mainWrapperLayout = getLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                1000, -1f, 5, true);
        mainWrapperLayout.setOrientation(LinearLayout.HORIZONTAL);

        ListView modifierSetListView = new ListView(this);
        // The populate methods look views up by these IDs through modifierSelectorAlertObject, so
        // each ID must stay unique inside the dialog.
        modifierSetListView.setId(R.id.modifierSetListView);
        modifierSetListView.setLayoutParams(getLayoutParams(0, 1000, 1.5f));
        modifierSetListView.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        ArrayAdapter<ModifierSetForDialog> modifiersAdapter
                = new ArrayAdapter<ModifierSetForDialog>(this, android.R.layout.simple_list_item_activated_1, productWithModifierForDialog.getModifierSets());
        modifierSetListView.setAdapter(modifiersAdapter);
        modifierSetListView.setSelector(android.R.color.holo_blue_dark);
        modifierSetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored on selectedModifierProduct before the button areas are
                // rebuilt for the newly chosen set.
                selectedModifierSet = (ModifierSetForDialog) parent.getItemAtPosition(position);
                selectedModifierProduct.setSelectedModifierPosition(position);
                populateModifierProducts(selectedModifierSet);
            }
        });
        mainWrapperLayout.addView(modifierSetListView);

        // The three stacked areas below have zero height and share this column 1 : 2.5 : 1.5. That
        // is 20% parent row, 50% modifier grid and 30% selected summary.
        LinearLayout modifierSectionWrapper = getLayout(0, LinearLayout.LayoutParams.MATCH_PARENT,
                3.5f, LinearLayout.LayoutParams.MATCH_PARENT, false);
        modifierSectionWrapper.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView parentModifiersHScrollView = new HorizontalScrollView(this);
        parentModifiersHScrollView.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        parentModifiersHScrollView.setId(R.id.parentModifiersHScrollView);
        parentModifiersHScrollView.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        parentModifiersHScrollView.setPadding(5, 0, 5, 0);
        LinearLayout parentModifierWrapper = getLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, -1, -1, false);
        parentModifierWrapper.setOrientation(LinearLayout.HORIZONTAL);
        parentModifierWrapper.setId(R.id.parentModifiersLayout);
        parentModifierWrapper.setPadding(5, 5,5, 5);
        parentModifiersHScrollView.addView(parentModifierWrapper);
        modifierSectionWrapper.addView(parentModifiersHScrollView);

        ScrollView modifiersLayoutVScrollView = new ScrollView(this);
        modifiersLayoutVScrollView.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.5f));
        modifiersLayoutVScrollView.setId(R.id.modifiersLayoutVScrollView);
        modifiersLayoutVScrollView.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        LinearLayout modifiersLayout = getLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.5f, -1, false);
        modifiersLayout.setPadding(5, 5,5, 5);
        modifiersLayout.setOrientation(LinearLayout.VERTICAL);
        modifiersLayout.setId(R.id.modifiersLayout);
        modifiersLayoutVScrollView.addView(modifiersLayout);
        modifierSectionWrapper.addView(modifiersLayoutVScrollView);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.5f));
        scrollView.setId(R.id.selectedModifiersLayoutVScroll);
        LinearLayout selectedModifiersList = new LinearLayout(this);
        selectedModifiersList.setBackgroundColor(android.R.color.darker_gray);
        selectedModifiersList.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        selectedModifiersList.setId(R.id.selectedModifiersList);
        selectedModifiersList.setOrientation(LinearLayout.VERTICAL);
        selectedModifiersList.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
        scrollView.addView(selectedModifiersList);

        modifierSectionWrapper.addView(scrollView);

        mainWrapperLayout.addView(modifierSectionWrapper);
        return mainWrapperLayout;
    }

    /**
     * Parent buttons start disabled. They are only enabled once a modifier in this set is picked,
     * because a parent choice attaches to that current modifier.
     */
    private void populateModifierProducts(ModifierSetForDialog modifierSetForDialog) {
        populateParentModifiers(modifierSetForDialog);
        populateModifiers(modifierSetForDialog);
        setLayoutStatus((LinearLayout) modifierSelectorAlertObject.
                findViewById(R.id.parentModifiersLayout), false);
    }

    /**
     * Goes exactly two levels deep. The parent row holds one row layout whose children are the
     * buttons, so buttons are grandchildren. Deeper nesting would not be reached.
     */
    private void setLayoutStatus(LinearLayout layout, boolean status) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(status);
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                for (int j = 0; j < group.getChildCount(); j++) {
                    group.getChildAt(j).setEnabled(status);
                }
            }
        }
    }

    private void populateModifiers(ModifierSetForDialog modifierSetForDialog) {
        LinearLayout modifiersLayout = (LinearLayout) modifierSelectorAlertObject.findViewById(R.id.modifiersLayout);
        modifiersLayout.removeAllViews();
        // Clearing happens before this check, so a null or empty set leaves the grid area blank.
        if (modifierSetForDialog == null || modifierSetForDialog.getModifierProducts().size() == 0) return;
        int columnCount = getResources().getInteger(R.integer.ProductsActivity_ModifiersLayout_ModifierRow_column_count);
        LinearLayout modifierButtonLayout = getModifierRowLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, columnCount, Gravity.CENTER_VERTICAL);
        View.OnClickListener modifierProductClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    Button selectedButton = (Button) view;
                    ProductWithModifierForDialog selectedModifier = (ProductWithModifierForDialog) selectedButton.getTag();
                    // A quantity of 0 means not selected, so each click toggles between 0 and 1.
                    if (selectedModifier.getSelectedModifierQuantity() == 0) {
                        int selectedModifiersCount = selectedModifierSet.getPurchaseModifierProducts().size();
                        try {
                            // Counts selections before adding this one. With a maximum of 2 and 2
                            // already chosen, the third click is refused.
                            if (selectedModifierSet.getMaxSelectableModsCount() <= selectedModifiersCount)
                                throw new Exception(String.format(getResources().getString(R.string.maxModifiersNotSelectedMessage), selectedModifierSet.getModifierSetName(), selectedModifierSet.getMaxSelectableModsCount()));
                        } catch (Exception e) {
                            // The selector is hidden while the alert is up and shown again only
                            // from OK. The alert is not cancelable, so there is no path that
                            // leaves the selector hidden.
                            modifierSelectorAlertObject.hide();
                            TalreroAlertDialog invalidModsSelectedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.invalidModifierSelectedCaption), e.getMessage());
                            invalidModsSelectedAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    modifierSelectorAlertObject.show();
                                }
                            });
                            invalidModsSelectedAlert.setCancelable(false);
                            invalidModsSelectedAlert.show();
                            return;
                        }
                        modifierQuantityCount = 1;
                        selectedModifier.setSelectedModifierQuantity(modifierQuantityCount);
                        selectedModifierSet.addSelectedChildModifier(selectedModifier);
                        // Parent buttons become clickable only after a modifier is chosen. They
                        // are disabled again by a parent pick, a deselect, or a change of set.
                        setLayoutStatus((LinearLayout) modifierSelectorAlertObject.
                                findViewById(R.id.parentModifiersLayout), true);
                        selectedButton.setBackgroundColor(getResources().getColor(R.color.green));
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(selectedModifier);

                        // The summary is rebuilt from the top product each time rather than
                        // patched, so it always matches the current selections.
                        clearAllSelectedModifierList(getSelectedModifierListLinearLayout());
                        constructSelectedModifierLayout(selectedProductFD);
                        // A modifier that has its own sets becomes the product whose sets are
                        // browsed next, starting at its first set.
                        if (selectedModifier.getModifierSets() != null && selectedModifier.getModifierSets().size() > 0) {
                            selectedModifierProduct = selectedModifier;
                            selectedModifierProduct.setSelectedModifierPosition(0);
                            populateChildModifierOfSelectedModSet(selectedModifier);
                        }
                    } else {
                        modifierQuantityCount = 0;
                        setBackgroundColorToModifier(selectedModifier, selectedButton);
                        setLayoutStatus((LinearLayout) modifierSelectorAlertObject.
                                findViewById(R.id.parentModifiersLayout), false);
                        selectedModifier.setSelectedModifierQuantity(modifierQuantityCount);
                        // Deselecting also drops the linked parent modifier and zeroes that
                        // parent's quantity, so no parent stays counted without its child.
                        if (selectedModifier.getSelectedParentModifierSetProduct() != null) {
                            selectedModifier.setParentModPresent(false);
                            selectedModifier.getSelectedParentModifierSetProduct().setSelectedModifierQuantity(0);
                            selectedModifier.setSelectedParentModifierSetProduct(null);
                        }
                        selectedModifierSet.removeSelectedChildModifier(selectedModifier);
                        clearAllSelectedModifierList(getSelectedModifierListLinearLayout());
                        constructSelectedModifierLayout(selectedProductFD);
                    }
                }catch (Exception e){
                    TalreroAlertDialog modifierSelectionFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.modifierSelectionFailedCaption), "Exception: " + e.getMessage());
                    modifierSelectionFailed.show();
                }
            }
        };
        for (int pModeIterator = 0; pModeIterator < modifierSetForDialog.getModifierProducts().size(); pModeIterator++) {
            ProductWithModifierForDialog modifierProduct = (ProductWithModifierForDialog) modifierSetForDialog.getModifierProducts().get(pModeIterator);
            Button modifierButton = getModifierButton(modifierProduct);
            modifierButton.setOnClickListener(modifierProductClickListener);
            // When the grid is rebuilt, modifiers already selected are shown green again.
            if(modifierProduct.getSelectedModifierQuantity() > 0){
                modifierButton.setBackgroundColor(getResources().getColor(R.color.green));
            }
            // Starts a new row every columnCount buttons. With columnCount 3 and 7 products, rows
            // hold 3, 3 and 1 buttons. columnCount must be positive, because 0 makes the modulo
            // throw.
            if (pModeIterator > 0 && pModeIterator % columnCount == 0) {
                modifiersLayout.addView(modifierButtonLayout);
                modifierButtonLayout = getModifierRowLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, columnCount, Gravity.CENTER_VERTICAL);
            }
            modifierButtonLayout.addView(modifierButton);
        }
        // The last row is never flushed inside the loop, so it is added here even when it is
        // partly filled.
        modifiersLayout.addView(modifierButtonLayout);
    }

    private void populateParentModifiers(ModifierSetForDialog modifierSetForDialog) {
        HorizontalScrollView parentModifiersHScrollView = (HorizontalScrollView) modifierSelectorAlertObject.findViewById(R.id.parentModifiersHScrollView);
        LinearLayout parentModifiersLayout = (LinearLayout) modifierSelectorAlertObject.findViewById(R.id.parentModifiersLayout);
        parentModifiersLayout.removeAllViews();
        // With no parent set, or an empty one, the whole parent row is removed from layout rather
        // than left empty.
        if (modifierSetForDialog == null || modifierSetForDialog.getParentModifierSet() == null ||
                modifierSetForDialog.getParentModifierSet().getModifierProducts().size() == 0) {
            parentModifiersHScrollView.setVisibility(View.GONE);
            return;
        }
        parentModifiersHScrollView.setVisibility(View.VISIBLE);
        LinearLayout modifierButtonLayout = getModifierRowLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, -1, Gravity.CENTER);
        ArrayList<ProductWithModifierForDialog> modifiers = modifierSetForDialog.getParentModifierSet().getModifierProducts();
        View.OnClickListener parentModifierClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductWithModifierForDialog selectedParentModifier = (ProductWithModifierForDialog)((Button)view).getTag();
                // The parent choice applies to the set's current modifier product, not to the
                // button that was last clicked in the grid.
                ProductWithModifierForDialog selectedModifier = selectedModifierSet.getCurrentModifierProduct();
                selectedModifier.setSelectedParentModifierSetProduct(selectedParentModifier);
                selectedModifierSet.updateModifierProductWithParentModifier(selectedModifier);
                clearAllSelectedModifierList(getSelectedModifierListLinearLayout());
                constructSelectedModifierLayout(selectedProductFD);
                setLayoutStatus((LinearLayout) modifierSelectorAlertObject.
                        findViewById(R.id.parentModifiersLayout), false);
            }
        };
        for (int pModeIterator = 0; pModeIterator < modifiers.size(); pModeIterator++) {
            ProductWithModifierForDialog modifierProduct = modifiers.get(pModeIterator);
            Button parentModifierButton = getParentModifierButton(modifierProduct);
            parentModifierButton.setOnClickListener(parentModifierClickListener);
            // The first parent button gets new params without a left margin. It sits flush at the
            // start while the others keep the 5 px gap.
            if (pModeIterator == 0) {
                LinearLayout.LayoutParams params = getLayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.OrderSelection_modifier_product_size),
                        LinearLayout.LayoutParams.MATCH_PARENT, -1);
                params.topMargin = 5;
                params.bottomMargin = 5;
                parentModifierButton.setLayoutParams(params);
            }
            modifierButtonLayout.addView(parentModifierButton);
        }
        parentModifiersLayout.addView(modifierButtonLayout);
    }

    private LinearLayout getModifierRowLayout(int width, int height, int weightSum, int gravity) {
        // The row's weightSum is passed through. Grid buttons use width 0 and weight 1, so with
        // weightSum columnCount each button takes 1/columnCount of the width, even in a short last
        // row.
        LinearLayout paymentModeLayout = getLayout(width, height, -1, weightSum, false);
        paymentModeLayout.setOrientation(LinearLayout.HORIZONTAL);
        paymentModeLayout.setGravity(gravity);
        return paymentModeLayout;
    }

    public Button getButton(ProductWithModifierForDialog modifierProduct) {
        Button button = new Button(this);
        button.setTag(modifierProduct);
        button.setGravity(Gravity.CENTER);
        setBackgroundColorToModifier(modifierProduct, button);
        return button;
    }

    public Button getParentModifierButton(ProductWithModifierForDialog modifierProduct) {
        Button parentModifierButton = getButton(modifierProduct);
        LinearLayout.LayoutParams parentModifierButtonParams = getLayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.OrderSelection_modifier_product_size),
                LinearLayout.LayoutParams.MATCH_PARENT, -1);
        parentModifierButtonParams.topMargin = 5;
        parentModifierButtonParams.leftMargin = 5;
        parentModifierButtonParams.bottomMargin = 5;
        parentModifierButton.setLayoutParams(parentModifierButtonParams);
        int parentModifierNameMaxLength = getResources().getInteger(R.integer.ProductsActivity_ParentModifier_Name_Length);
        // Names longer than the configured limit are cut. A limit of 10 turns "Extra Cheese
        // Topping" into "Extra Chee".
        String s = (modifierProduct.getProduct().getProductName().length() > parentModifierNameMaxLength)?
                modifierProduct.getProduct().getProductName().substring(0, parentModifierNameMaxLength) : modifierProduct.getProduct().getProductName();
        parentModifierButton.setText(s);
        // INVISIBLE rather than GONE keeps the button's space, so a nameless product does not
        // shift the buttons after it.
        if(s.isEmpty() || s.equals("")) parentModifierButton.setVisibility(View.INVISIBLE);
        return parentModifierButton;
    }

    public Button getModifierButton(ProductWithModifierForDialog modifierProduct) {
        Button modifierButton = getButton(modifierProduct);
        LinearLayout.LayoutParams modifierButtonParams = getLayoutParams(0, getResources().getDimensionPixelOffset(R.dimen.OrderSelection_modifier_product_size), 1);
        modifierButtonParams.setMargins(5, 5,5, 5);
        modifierButton.setLayoutParams(modifierButtonParams);
        int modifierNameMaxLength = getResources().getInteger(R.integer.ProductsActivity_Modifier_Name_Length);
        String s = (modifierProduct.getProduct().getProductName().length() > modifierNameMaxLength)?
                modifierProduct.getProduct().getProductName().substring(0, modifierNameMaxLength) : modifierProduct.getProduct().getProductName();
        modifierButton.setText(s);
        if(s.isEmpty() || s.equals("")) modifierButton.setVisibility(View.INVISIBLE);
        modifierButton.setText(s);
        return modifierButton;
    }

    private void updateSelectedProducts() {
        List<String> selectedMDetails = getAllSelectedModifiers();
        ListView selectedModifiersList = (ListView) modifierSelectorAlertObject.findViewById(R.id.selectedModifiersList);
        ArrayAdapter<String> selectedModifiersAdapter = (ArrayAdapter<String>) selectedModifiersList.getAdapter();
        selectedModifiersAdapter.clear();
        selectedModifiersAdapter.addAll(selectedMDetails);
        selectedModifiersAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one display string per selected modifier, in the insertion order of the
     * LinkedHashMaps. When a parent is linked, the string reads "Parent - Modifier".
     */
    private List<String> getAllSelectedModifiers() {
        List<String> selectedModifierDetails = new ArrayList<>();
        for (Map.Entry<ModifierSetForDialog, LinkedHashMap<ProductWithModifierForDialog, ProductWithModifierForDialog>> selectedModifierSet : selectedModifiersMap.entrySet()) {
            LinkedHashMap<ProductWithModifierForDialog, ProductWithModifierForDialog> selectedModifierMap = selectedModifierSet.getValue();
            for (Map.Entry<ProductWithModifierForDialog, ProductWithModifierForDialog> modifiersMap : selectedModifierMap.entrySet()) {
                ProductWithModifierForDialog modifier = modifiersMap.getKey();
                ProductWithModifierForDialog parentModifier = modifiersMap.getValue();
                String modifierInfo = modifier.getProduct().getProductName();
                if (parentModifier != null) modifierInfo = parentModifier.getProduct().getProductName() + " - " + modifierInfo;
                selectedModifierDetails.add(modifierInfo);
            }
        }
        return selectedModifierDetails;
    }

    /**
     * Sends the combo line change with its extra line to the server, then reloads the transaction
     * so the screen shows the server's result. On failure only the alert is shown and nothing is
     * reloaded.
     */
    private void updateComboLine(TrxComboLine existingLine, TrxComboLine updatedLine, TrxLineWithModifier extraLine) {
        try {
            transaction.updateLine(existingLine, updatedLine, extraLine, new Server(ProductsActivity.this));
            fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, transaction.getRemarks());
        } catch (Exception e) {
            TalreroAlertDialog updateLineQtyFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.updateLineFailedCaption), "" + e.getMessage());
            updateLineQtyFailed.show();
        }
    }

    /**
     * Replaces a line on the server, then reloads the transaction. The card argument is null
     * because only adding a line passes one.
     */
    private void updateLine(TrxLineWithModifier existingLine, TrxLineWithModifier updatedLine) {
        try {
            transaction.updateLine(existingLine, updatedLine, new Server(ProductsActivity.this));
            fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, transaction.getRemarks());
        } catch (Exception e) {
            TalreroAlertDialog updateLineQtyFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.updateLineFailedCaption), "" + e.getMessage());
            updateLineQtyFailed.show();
        }
    }

    /**
     * Sets the line quantity on the server, then reloads the transaction. Any error skips the
     * reload and shows the message.
     */
    private void updateLine(TrxLineWithModifier trxLine, int updatableQty) {
        try {
            transaction.updateLineQuantity(trxLine, updatableQty, new Server(ProductsActivity.this));
            fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, transaction.getRemarks());
        } catch (Exception e) {
            TalreroAlertDialog updateLineQtyFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.updateLineQtyFailedCaption), "" + e.getMessage());
            updateLineQtyFailed.show();
        }
    }

    /**
     * Adds the line on the server first, then checks its waivers, then reloads the transaction
     * with the card and header remarks. On failure the product button selection is reset to -1, so
     * the next tap starts fresh.
     */
    private void addTrxLine(TrxLine purchasedProduct, Card card, String trxHeaderRemarks) {
        try {
            transaction.add(purchasedProduct, new Server(ProductsActivity.this));
            TrxLine trxLine = purchasedProduct;
            validateWaiversInTrxLine(trxLine);
            fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0),devEnvironment.getMacId(), card,  trxHeaderRemarks);
        }
        catch (Exception ex) {
            selectedProductBtnId = -1;
            TalreroAlertDialog preferencesFetchFailedAlertBox = new TalreroAlertDialog(this,getResources().
                    getString(R.string.fetchPreferencesFailedAlert), ex.getMessage());
            preferencesFetchFailedAlertBox.show();
        }
    }
}
