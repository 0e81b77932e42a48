/*
 * Models a sold line that can carry modifier sets whose chosen modifiers are lines of this same
 * type, so a product and its modifiers form a tree through TrxModifierSet. The short constructor
 * and the modifier constructor both fill in defaults and delegate to the full one, which hands the
 * line data to TrxLine. The modifier constructor also records the id of the parent's set that the
 * modifier came from.
 */
package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.product.category.ProductCategory;

import java.util.ArrayList;

/**
 * A transaction line for a product that may have modifiers: the modifier sets with the modifiers
 * chosen, each itself a TrxLineWithModifier whose parent product is this line.
 */
public class TrxLineWithModifier extends TrxLine implements Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * May be null, as the short constructor passes, so getModifierSetCount and hasModifierSets
     * both treat null as having no sets.
     */
    private ArrayList<TrxModifierSet> modifierSetList;
    /**
     * The parent's modifier set this modifier was chosen from; only the modifier constructor sets
     * it, so other lines keep -1.
     */
    private int parentModifierSetId = -1;

    public TrxLineWithModifier(int productId, String productName, String productDescription, String productType,
                               boolean cardProduct, String cardNumber, int displayGroupId, String displayGroup,
                               ProductCategory productCategory, double quantity, double price, double tax, double total,
                               String remarks, int parentLineId, TrxLine parentProduct,
                               ArrayList<TrxModifierSet> modifierSetList, boolean allowPriceOverride) {
        super(productId, productName, productDescription, productType, cardProduct, cardNumber, displayGroupId, displayGroup,
                productCategory, quantity, price, tax, total, remarks, parentLineId, parentProduct, allowPriceOverride);
        this.modifierSetList = modifierSetList;
    }

    /**
     * A product without card, remarks or modifiers.
     */
    public TrxLineWithModifier(int productId, String productName, String productDescription, String productType,
                               boolean cardProduct, String cardNumber, int displayGroupId, String displayGroup,
                               double quantity, double price, double tax, double total, ProductCategory productCategory) {
        // Defaults: remarks "", parent line id -1, no parent product, null modifier sets and price
        // override off.
        this(productId, productName, productDescription, productType, cardProduct, cardNumber, displayGroupId, displayGroup,
                productCategory, quantity, price, tax, total, "", -1, null, null, false);
    }

    /**
     * A modifier chosen from the modifier set parentModifierSetId of parentProduct (price and tax
     * as text).
     */
    public TrxLineWithModifier(int productId, String productName, String productDescription, String productType,
                               String price, String tax, double quantity, String displayGroup,
                               ProductCategory productCategory, String displayInPos, boolean cardProduct,
                               TrxLine parentProduct, int parentModifierSetId, int parentLineId,
                               ArrayList<TrxModifierSet> modifierSetList) {
        // Price and tax come as text and are parsed, e.g. "2.50" gives 2.5; text that is not a
        // number throws NumberFormatException. The total starts at 0.0 and the display group id at
        // -1.
        this(productId, productName, productDescription, productType, cardProduct, "", -1, displayGroup,
                productCategory, quantity, Double.parseDouble(price), Double.parseDouble(tax), 0.0, "", parentLineId,
                parentProduct, modifierSetList, false);
        this.parentModifierSetId = parentModifierSetId;
        setDisplayInPos(displayInPos);
    }

    public ArrayList<TrxModifierSet> getModifierSetList() {
        return modifierSetList;
    }

    public int getModifierSetCount() {
        return modifierSetList == null ? 0 : modifierSetList.size();
    }

    /** A copy of the line (same guid until resetGUID) whose quantity can be set apart from it. */
    @Override
    public TrxLineWithModifier clone() {
        try {
            // No new modifier-set list is made here, unlike TrxComboLine.clone, so the copy shares
            // the original's list unless a superclass clone copies it.
            return (TrxLineWithModifier) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasModifierSets() {
        return modifierSetList != null && modifierSetList.size() > 0;
    }
}
