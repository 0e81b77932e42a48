package com.talrero.parafaithhlibrary.transaction;

import java.util.ArrayList;

/**
 * A transaction line for a combo product: its fixed products and the products chosen from each of
 * its categories. In a group meal the products can't be removed one by one.
 */
public class TrxComboLine extends TrxLine implements Cloneable {
    private static final long serialVersionUID = 1L;

    private ArrayList<TrxLineWithModifier> comboProducts;
    private ArrayList<TrxComboCategory> comboCategories;

    public TrxComboLine(int productId, String productName, String productDescription, String productType,
                        boolean cardProduct, int displayGroupId, String displayGroup, double quantity, double price,
                        double tax, double total, String remarks, int parentLineId, boolean isGroupMeal,
                        TrxLine parentProduct, ArrayList<TrxLineWithModifier> comboProducts,
                        ArrayList<TrxComboCategory> comboCategories, boolean allowPriceOverride) {
        super(productId, productName, productDescription, productType, cardProduct, "", displayGroupId, displayGroup,
                null, quantity, price, tax, total, remarks, parentLineId, parentProduct, allowPriceOverride);
        this.isGroupMeal = isGroupMeal;
        this.comboProducts = comboProducts;
        this.comboCategories = comboCategories;
    }

    public ArrayList<TrxLineWithModifier> getComboProducts() {
        return comboProducts;
    }

    public ArrayList<TrxComboCategory> getComboCategories() {
        return comboCategories;
    }

    /** The category of this id, null when the combo has none such. */
    public TrxComboCategory getComboCategory(int categoryId) {
        for (int i = 0; comboCategories != null && i < comboCategories.size(); i++)
            if (comboCategories.get(i).getCategoryId() == categoryId)
                return comboCategories.get(i);
        return null;
    }

    /** Puts newLine in the place of the fixed product existingLine (the line of its guid). */
    public void replaceMainProduct(TrxLineWithModifier existingLine, TrxLineWithModifier newLine) {
        for (int i = 0; i < comboProducts.size(); i++)
            if (comboProducts.get(i).getGuid().equals(existingLine.getGuid()))
                comboProducts.set(i, newLine);
    }

    /** Puts newCategory in the place of existingCategory (the category of its id). */
    public void replaceCategory(TrxComboCategory existingCategory, TrxComboCategory newCategory) {
        for (int i = 0; i < comboCategories.size(); i++)
            if (comboCategories.get(i).getCategoryId() == existingCategory.getCategoryId())
                comboCategories.set(i, newCategory);
    }

    /**
     * A copy of the combo line (same guid until resetGUID) with lists of its own, so that its
     * products and categories can be replaced without changing this line.
     */
    @Override
    public TrxComboLine clone() {
        try {
            TrxComboLine copy = (TrxComboLine) super.clone();
            if (comboProducts != null)
                copy.comboProducts = new ArrayList<TrxLineWithModifier>(comboProducts);
            if (comboCategories != null)
                copy.comboCategories = new ArrayList<TrxComboCategory>(comboCategories);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
