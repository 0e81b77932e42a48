package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.product.ModifierSetForDialog;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.ProductWithModifierForDialog;
import com.talrero.parafaithhlibrary.product.SelectedCategoryProductWithModifier;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

    private int selectedProductBtnId = -1;
    AlertDialog modifierSelectorAlertObject;
    AlertDialog categoryProductsAlertObject;
    int totalSelectedCategoryProducts = 0;
    HashMap<ProductWithModifier, Integer> selectedComboProductsList;
    private ScrollView comboCategoryScrollView;
    private ProductWithModifierForDialog selectedModifierProduct = null;
    LinearLayout productLayout;
    RelativeLayout.LayoutParams qtyViewParams;
    LinearLayout alertMainLayout;


    /**
     * Builds one row per product, each with a quantity field, and reports the result to
     * callerTask. It reports null with 0 when nothing is picked, null with -1 on cancel, and
     * otherwise the list with its total. A total above categoryPermittedQty is refused, and a
     * total below it needs a yes from the user.
     */
    private void showCategoryPopUp(final int categoryPermittedQty, final String categoryName,
                                   final ArrayList<ProductWithModifier> existingProductsList,
                                   final ProcessComboTask callerTask) {

        // These fields are rebuilt on every call, so each popup starts with an empty selection map
        // and fresh views.
        selectedComboProductsList = new HashMap<ProductWithModifier, Integer>();
        comboCategoryScrollView = new ScrollView(this);
        qtyViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        alertMainLayout = new LinearLayout(this);
        alertMainLayout.setOrientation(LinearLayout.VERTICAL);
        // Views and the dialog are built on the UI thread, so this method can be called from a
        // background task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int ePIterator = 0; ePIterator < existingProductsList.size(); ePIterator++) {
                    productLayout = new LinearLayout(ProductsActivity.this);
                    productLayout.setOrientation(LinearLayout.HORIZONTAL);
                    productLayout.setWeightSum(2);
                    productLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    Button productName = new Button(ProductsActivity.this);
                    productName.setClickable(false);
                    productName.setText(existingProductsList.get(ePIterator).getProductName());
                    // Ids run from 1 to n in list order.
                    productName.setId(ePIterator + 1);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    productName.setLayoutParams(params);


                    productLayout.addView(productName);

                    final EditText qtyEntryField = new EditText(ProductsActivity.this);

                    InputFilter[] FilterArray = new InputFilter[1];
                    // Caps each quantity at four digits, so at most 9999 per product. This keeps
                    // the summed total within int range for any realistic product count.
                    FilterArray[0] = new InputFilter.LengthFilter(4);
                    qtyEntryField.setFilters(FilterArray);
                    // The tag ties the field to the product it stands for.
                    qtyEntryField.setTag(existingProductsList.get(ePIterator));
                    qtyEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    qtyEntryField.setGravity(Gravity.CENTER);
                    qtyEntryField.setLayoutParams(params);
                    qtyEntryField.addTextChangedListener(new DialogueQtyTextWatcher(qtyEntryField));
                    productLayout.addView(qtyEntryField);
                    // Rows are inserted at their list index, keeping the order of
                    // existingProductsList.
                    alertMainLayout.addView(productLayout, ePIterator);
                }
                comboCategoryScrollView.addView(alertMainLayout);
                AlertDialog.Builder categoryProductsAlertDBox = new AlertDialog.Builder(ProductsActivity.this);
                categoryProductsAlertDBox.setCancelable(false);
                categoryProductsAlertDBox.setTitle(categoryName);
                categoryProductsAlertDBox.setView(comboCategoryScrollView);
                categoryProductsAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reset on each OK press, because the dialog can be reshown and confirmed
                        // again after a rejected total.
                        totalSelectedCategoryProducts = 0;
                        Iterator ComboProductsListIterator = selectedComboProductsList.entrySet().iterator();
                        while (ComboProductsListIterator.hasNext()) {
                            HashMap.Entry pair = (HashMap.Entry) ComboProductsListIterator.next();
                            // Sums every entry in the selection map; an empty map gives 0. For
                            // example, {A:2, B:1} gives 3.
                            totalSelectedCategoryProducts = totalSelectedCategoryProducts + Integer.parseInt(pair.getValue().toString());
                        }

                        if (totalSelectedCategoryProducts == 0) {
                            // Zero selected is reported with 0, which is distinct from the -1 sent
                            // on cancel.
                            callerTask.setPurchasedCategoryProducts(null, totalSelectedCategoryProducts);
                        } else if (totalSelectedCategoryProducts > categoryPermittedQty) {
                            //qty check
                            TalreroAlertDialog invalidQtyAlert = new TalreroAlertDialog(ProductsActivity.this, getResources()
                                    .getString(R.string.qtyCheckCaption), String.format(getResources()
                                    .getString(R.string.maxCategorySelectionMessage), categoryPermittedQty));
                            invalidQtyAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // AlertDialog buttons close the dialog on click, so it is
                                    // shown again with the entered quantities kept, letting the
                                    // user correct them.
                                    categoryProductsAlertObject.show();
                                }
                            });
                            invalidQtyAlert.show();

                        } else if (totalSelectedCategoryProducts < categoryPermittedQty) {
                            // recheck

                            TalreroAlertDialog invalidQtyAlert = new TalreroAlertDialog(ProductsActivity.this, getResources()
                                    .getString(R.string.qtyCheckCaption), getResources()
                                    .getString(R.string.qtyLessThanReqQtyMessage));
                            // Yes accepts a total below the permitted quantity; No reopens the
                            // category dialog for editing.
                            invalidQtyAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ArrayList<SelectedCategoryProductWithModifier> purchasedComboProducts = new ArrayList<>();

                                    for (ProductWithModifier productWithModifier : selectedComboProductsList.keySet()) {
                                        purchasedComboProducts.add(new SelectedCategoryProductWithModifier(
                                                productWithModifier.getProductId(),
                                                productWithModifier.getProductName(),
                                                productWithModifier.getProductDescription(),
                                                productWithModifier.getProductType(),
                                                productWithModifier.getProductPrice(),
                                                productWithModifier.getDisplayGroup(),
                                                new ProductCategory(productWithModifier.getCategoryId(), productWithModifier.getCategoryName()),
                                                productWithModifier.getDisplayInPos(),
                                                productWithModifier.isCardProduct(),
                                                productWithModifier.getModifierSetList(),
                                                selectedComboProductsList.get(productWithModifier)));
                                    }
                                    callerTask.setPurchasedCategoryProducts(purchasedComboProducts, totalSelectedCategoryProducts);
                                    categoryProductsAlertObject.dismiss();
                                }
                            });
                            invalidQtyAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    categoryProductsAlertObject.show();
                                }
                            });
                            invalidQtyAlert.show();

                        } else {
                            ArrayList<SelectedCategoryProductWithModifier> purchasedComboProducts = new ArrayList<>();

                            for (ProductWithModifier productWithModifier : selectedComboProductsList.keySet()) {
                                purchasedComboProducts.add(new SelectedCategoryProductWithModifier(
                                        productWithModifier.getProductId(),
                                        productWithModifier.getProductName(),
                                        productWithModifier.getProductDescription(),
                                        productWithModifier.getProductType(),
                                        productWithModifier.getProductPrice(),
                                        productWithModifier.getDisplayGroup(),
                                        new ProductCategory(productWithModifier.getCategoryId(), productWithModifier.getCategoryName()),
                                        productWithModifier.getDisplayInPos(),
                                        productWithModifier.isCardProduct(),
                                        productWithModifier.getModifierSetList(),
                                        selectedComboProductsList.get(productWithModifier)));
                            }
                            callerTask.setPurchasedCategoryProducts(purchasedComboProducts, totalSelectedCategoryProducts);
                            categoryProductsAlertObject.dismiss();

                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // -1 tells the caller the category popup was cancelled.
                        callerTask.setPurchasedCategoryProducts(null, -1);
                        categoryProductsAlertObject.dismiss();
                    }
                });

                // Kept in a field so the nested alert listeners above can show it again. Those
                // listeners only run after this assignment.
                categoryProductsAlertObject = categoryProductsAlertDBox.create();
                categoryProductsAlertObject.show();
            }
        });
    }


    /**
     * Asks whether the customer was born on or before the date 21 years before today, and reports
     * the yes/no answer to callerTask.
     */
    private void showAgeVerificationPopUp(final SelectModifiersTask callerTask) {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is today's month and day with the year minus 21, formatted MM/dd/yyyy.
        calendar.add(Calendar.YEAR, -21);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        final String purchasableAge = simpleDateFormat.format(calendar.getTime());

        final TalreroAlertDialog ageVerificationAlertBox = new TalreroAlertDialog(this, getResources().getString(R.string.ageVerificationCaption).toString(), "");


        // A transparent button serves as the message view, with its text aligned to the left.
        final Button ageVerificationAlertMessageView = new Button(ProductsActivity.this);
        ageVerificationAlertMessageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ageVerificationAlertMessageView.setGravity(Gravity.LEFT);
        ageVerificationAlertMessageView.setText(Html.fromHtml(
                String.format(getResources().getString(R.string.ageVerificationMessage), Color.RED, purchasableAge)));
        ageVerificationAlertBox.setView(ageVerificationAlertMessageView);
        ageVerificationAlertBox.setPositiveButton(R.string.yesVerified, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callerTask.setAgeVerificationResponse(true);

            }
        });
        ageVerificationAlertBox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callerTask.setAgeVerificationResponse(false);

            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Not cancellable, so the dialog only closes through Yes or No and callerTask
                // always gets an answer.
                ageVerificationAlertBox.setCancelable(false);
                ageVerificationAlertBox.show();
            }
        });
    }

    //code for layout


    private LinearLayout getLayout(int width, int height, float weight, int weightSum, boolean setBorder) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(getLayoutParams(width, height, weight));
        // -1 means the weight sum is left unset.
        if (weightSum != -1) {
            linearLayout.setWeightSum(weightSum);
        }
        if (setBorder)
            linearLayout.setBackground(getResources().getDrawable(R.drawable.rectangleborder));

        return linearLayout;
    }

    private LinearLayout.LayoutParams getLayoutParams(int width, int height, float weight) {
        // A weight of -1 means the layout params are built without a weight.
        return weight == -1 ? new LinearLayout.LayoutParams(width, height)
                : new LinearLayout.LayoutParams(width, height, weight);
    }


    /**
     * Shows the modifier dialog for a product and reports the collected modifier sets, or null on
     * cancel, to callerTask. selectedModifierProduct tracks which dialog level is current and can
     * move down to child dialogs and back up to the parent.
     */
    private void showModifierPopUp(final ProductWithModifierForDialog selectedProductWithModDialog,
                                   final SelectModifiersTask callerTask, final float quantity) {
        selectedModifierProduct = selectedProductWithModDialog;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                AlertDialog.Builder modifierSetSelector = new AlertDialog.Builder(ProductsActivity.this);
                modifierSetSelector.setCancelable(false);

                modifierSetSelector.setCustomTitle(
                        createCustomTitleLayoutForModifierAlert(selectedProductWithModDialog.getProduct().getProductName()));
                modifierSetSelector.setView(getModifiersLayout(selectedProductWithModDialog));
                // Both buttons get null listeners here and real ones after show(), because
                // getButton() returns null until the dialog is shown. Click listeners set directly
                // on the buttons stop the dialog from closing by itself, so a failed check can
                // keep it open.
                modifierSetSelector.setPositiveButton(R.string.OK, null);
                modifierSetSelector.setNegativeButton(R.string.cancel, null);

                modifierSelectorAlertObject = modifierSetSelector.create();
                modifierSelectorAlertObject.show();
                final Button okButton = modifierSelectorAlertObject.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelButton = modifierSelectorAlertObject.getButton(AlertDialog.BUTTON_NEGATIVE);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int selectedModsCount;
                            boolean isMandatoryModPresent = false;
                            ArrayList<TrxModifierSet> purchasedMSets = new ArrayList<>();
                            int mMapIterator = 0;
                            ArrayList<ModifierSetForDialog> modifierSets = selectedModifierProduct.getModifierSets();
                            for (mMapIterator = 0; mMapIterator < modifierSets.size(); mMapIterator++) {
                                ModifierSetForDialog modifierSetForDialog = modifierSets.get(mMapIterator);
                                selectedModsCount = modifierSetForDialog.getPurchaseModifierProducts().size();
                                // A minimum or maximum of 0 means that limit is not checked. A
                                // breach throws, and the message of the thrown exception is what
                                // the catch below shows to the user.
                                if (modifierSetForDialog.getMinSelectableModsCount() > 0
                                        && selectedModsCount < modifierSetForDialog.getMinSelectableModsCount()) {
                                    throw new Exception(
                                            String.format(getResources().getString(R.string.minModifiersNotSelectedMessage),
                                                    modifierSetForDialog.getModifierSetName(),
                                                    modifierSetForDialog.getMinSelectableModsCount(),
                                                    selectedModsCount));
                                } else if (modifierSetForDialog.getMaxSelectableModsCount() > 0
                                        && selectedModsCount > modifierSetForDialog.getMaxSelectableModsCount()) {
                                    throw new Exception(
                                            String.format(getResources().getString(R.string.maxModifiersNotSelectedMessage),
                                                    modifierSetForDialog.getModifierSetName(),
                                                    modifierSetForDialog.getMaxSelectableModsCount()));
                                } else if (selectedModifierProduct.getParentModifierForDialog() != null) {
                                    // child modifier dialog: after the last set, go back to the parent dialog
                                    if ((modifierSets.size() - 1) == mMapIterator) {
                                        selectedModifierProduct = selectedModifierProduct.getParentModifierForDialog();
                                        loadModifierProductsOfParentDialog(selectedModifierProduct);
                                    }
                                } else {

                                    // Any collected set with a minimum above 0 marks the whole
                                    // selection as holding a mandatory modifier.
                                    if (modifierSetForDialog.getMinSelectableModsCount() > 0) {
                                        isMandatoryModPresent = true;
                                    }
                                    int freeModifiersCount = modifierSetForDialog.getFreeModsCount();
                                    ArrayList<TrxLineWithModifier> purchasedModifierProducts = new ArrayList<>();
                                    for (int productIndex = 0; productIndex < modifierSetForDialog.getPurchaseModifierProducts().size(); productIndex++) {
                                        ProductWithModifierForDialog purchasedProduct = modifierSetForDialog.getPurchaseModifierProducts().get(productIndex);
                                        ProductWithModifierForDialog parentModifierSetProduct = purchasedProduct.getSelectedParentModifierSetProduct();
                                        ArrayList<TrxModifierSet> innerModifiertrxModifierSets = new ArrayList<>();

                                        if (purchasedProduct.getModifierSets() != null) {
                                            for (int innerSetIndex = 0; innerSetIndex < purchasedProduct.getModifierSets().size(); innerSetIndex++) {
                                                innerModifiertrxModifierSets = generateTrxLineForChildModifiersOfSelectedProducts(purchasedProduct,
                                                        quantity);
                                            }
                                        } else {
                                            // Products without modifier sets carry null rather
                                            // than an empty list of child sets.
                                            innerModifiertrxModifierSets = null;
                                        }
                                        TrxLineWithModifier trxLineWithModifier = new TrxLineWithModifier(purchasedProduct.getProduct().getProductId(),
                                                purchasedProduct.getProduct().getProductName(),
                                                purchasedProduct.getProduct().getProductDescription(),
                                                purchasedProduct.getProduct().getProductType(),
                                                freeModifiersCount > productIndex ? "0.0" : purchasedProduct.getProduct().getProductPrice(),
                                                "0.0",
                                                quantity,
                                                purchasedProduct.getProduct().getDisplayGroup(),
                                                new ProductCategory(purchasedProduct.getProduct().getCategoryId(),
                                                        purchasedProduct.getProduct().getCategoryName()),
                                                purchasedProduct.getProduct().getDisplayInPos(),
                                                purchasedProduct.getProduct().isCardProduct(),
                                                parentModifierSetProduct == null ? null : getPurchasedProduct(parentModifierSetProduct, 1),
                                                parentModifierSetProduct == null ? -1 : Integer.parseInt(modifierSetForDialog.getParentModifierSet().getModifierSetId()),
                                                -1,
                                                innerModifiertrxModifierSets
                                        );

                                        purchasedModifierProducts.add(trxLineWithModifier);
                                    }
                                    if (purchasedModifierProducts.size() >= 0) {
                                        purchasedMSets.add(
                                                new TrxModifierSet(modifierSetForDialog.getModifierSetName(),
                                                        modifierSetForDialog.getModifierSetId(),
                                                        modifierSetForDialog.getModifierShowInPos(),
                                                        modifierSetForDialog.getMinSelectableModsCount(),
                                                        modifierSetForDialog.getMaxSelectableModsCount(),
                                                        modifierSetForDialog.getFreeModsCount(),
                                                        purchasedModifierProducts
                                                )
                                        );
                                    }
                                }
                            }
                            // Reports and closes only when at least one set was collected. An
                            // empty list here means a child dialog just returned to its parent, or
                            // the product has no modifier sets, and the dialog stays up.
                            if (purchasedMSets.size() > 0) {
                                callerTask.setSelectedModifierSet(purchasedMSets.size() <= 0 ? null : purchasedMSets, isMandatoryModPresent);
                                modifierSelectorAlertObject.dismiss();
                            }
                        } catch (final Exception e) {
                            // hide() rather than dismiss(), so the same dialog, with the user's
                            // selections intact, comes back when the error alert's OK is pressed.
                            modifierSelectorAlertObject.hide();
                            TalreroAlertDialog invalidModsSelectedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources()
                                    .getString(R.string.modifierSelectionFailedCaption), e.getMessage() + "");
                            invalidModsSelectedAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    modifierSelectorAlertObject.show();
                                }
                            });
                            invalidModsSelectedAlert.setCancelable(false);
                            invalidModsSelectedAlert.show();
                        }


                    }
                });
                cancelButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel reports a null selection with the mandatory flag set to true, and
                        // clears the selected product button.
                        boolean isMandatoryModPresent = true;
                        callerTask.setSelectedModifierSet(null, isMandatoryModPresent);
                        selectedProductBtnId = -1;
                        modifierSelectorAlertObject.dismiss();


                    }
                });
                // The list view only exists after show(), so it is looked up here. The layout from
                // getModifiersLayout must contain R.id.modifierSetListView, or the calls below
                // fail on null.
                ListView modifierSetListView = (ListView) modifierSelectorAlertObject.findViewById(R.id.modifierSetListView);
                modifierSetListView.setSelector(android.R.color.holo_blue_dark);
                modifierSetListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                modifierSetListView.setSelection(0);
                modifierSetListView.requestFocusFromTouch();
                // Simulates a tap on row 0, so the first modifier set starts selected when the
                // dialog opens.
                modifierSetListView.performItemClick(modifierSetListView, 0, modifierSetListView.getItemIdAtPosition(0));
            }
        });
    }

    /**
     * Builds a quantity line for a parent modifier product. The price is parsed with
     * Double.parseDouble, so a non-numeric price throws NumberFormatException.
     */
    private TrxLineWithModifier getPurchasedProduct(final ProductWithModifierForDialog modifier, final int quantity) {
        return new TrxLineWithModifier(modifier.getProduct().getProductId(),
                modifier.getProduct().getProductName(),
                modifier.getProduct().getProductDescription(),
                modifier.getProduct().getProductType(),
                false,
                "",
                modifier.getProduct().getDisplayGroupId(),
                modifier.getProduct().getDisplayGroup(),
                quantity,
                Double.parseDouble(modifier.getProduct().getProductPrice()),
                0.0,
                Double.parseDouble(modifier.getProduct().getProductPrice()),
                new ProductCategory(modifier.getProduct().getCategoryId(), modifier.getProduct().getCategoryName())
        );
    }
}
