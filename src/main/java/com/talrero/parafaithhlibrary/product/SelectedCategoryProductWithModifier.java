/*
 * Builds a ProductWithModifier for a combo category pick in one step: the display group id is
 * fixed at -1, the list details take fixed defaults apart from displayInPos, and the Integer
 * quantity is stored as text.
 */
package com.talrero.parafaithhlibrary.product;

import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.product.modifier.PurchasableModifierSet;

import java.util.ArrayList;

/**
 * A product picked from a combo's category, with the quantity picked (getQuantity, as text).
 */
public class SelectedCategoryProductWithModifier extends ProductWithModifier {
	private static final long serialVersionUID = 1L;

	public SelectedCategoryProductWithModifier(int productId, String productName, String productDescription, String productType,
			String productPrice, String displayGroup, ProductCategory productCategory, String displayInPos, boolean cardProduct,
			ArrayList<PurchasableModifierSet> modifierSetList, Integer quantity) {
		super(productId, productName, productDescription, productType, productPrice, cardProduct, -1, displayGroup, productCategory,
				modifierSetList);
		setListDetails(false, false, false, false, "", "", "", "", 0, displayInPos, -1);
		// String.valueOf on a null Integer gives the text "null", so a missing quantity is stored
		// as that word and does not throw.
		setQuantity(String.valueOf(quantity));
	}
}
