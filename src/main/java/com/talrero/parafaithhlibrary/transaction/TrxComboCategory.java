package com.talrero.parafaithhlibrary.transaction;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A category of a combo product, with the products chosen from it.
 */
public class TrxComboCategory implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private int categoryId;
    private int purchasableQuantity;
    private int selectedQuantity;
    private ArrayList<TrxLineWithModifier> comboCategorySelections;

    public TrxComboCategory(int categoryId, String categoryName, int purchasableQuantity, int selectedQuantity,
                            ArrayList<TrxLineWithModifier> comboCategorySelections) {
        this.categoryId = categoryId;
        this.purchasableQuantity = purchasableQuantity;
        this.selectedQuantity = selectedQuantity;
        this.comboCategorySelections = comboCategorySelections;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /** How many products of the category the combo includes. */
    public int getPurchasableQuantity() {
        return purchasableQuantity;
    }

    /** How many were chosen. */
    public int getSelectedQuantity() {
        return selectedQuantity;
    }

    public void setSelectedQuantity(int selectedQuantity) {
        this.selectedQuantity = selectedQuantity;
    }

    /** A copy with a selection list of its own, so that its selections can be replaced apart. */
    @Override
    public TrxComboCategory clone() {
        try {
            TrxComboCategory copy = (TrxComboCategory) super.clone();
            if (comboCategorySelections != null)
                copy.comboCategorySelections = new ArrayList<TrxLineWithModifier>(comboCategorySelections);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public ArrayList<TrxLineWithModifier> getComboCategorySelections() {
        return comboCategorySelections;
    }
}
