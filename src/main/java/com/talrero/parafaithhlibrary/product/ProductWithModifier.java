/*
 * Adds to Product a modifier-set list, which the constructor stores as given after passing every
 * other value to Product's constructor; the package-private setter lets classes in this package
 * replace the list later.
 */
package com.talrero.parafaithhlibrary.product;

import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.product.modifier.PurchasableModifierSet;

import java.util.ArrayList;

/**
 * A product that is sold on its own, with the modifier sets to choose its modifiers from
 * (null when it has none).
 */
public class ProductWithModifier extends Product {
	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference: the getter returns this same list, so any change made through it changes
	 * the product.
	 */
	private ArrayList<PurchasableModifierSet> modifierSetList;

	/**
	 * Leaves modifierSetList null until setModifierSetList is called.
	 */
	public ProductWithModifier() {
	}

	public ProductWithModifier(int productId, String productName, String productDescription, String productType, String productPrice,
			boolean cardProduct, int displayGroupId, String displayGroup, ProductCategory productCategory,
			ArrayList<PurchasableModifierSet> modifierSetList) {
		super(productId, productName, productDescription, productType, productPrice, cardProduct, displayGroupId, displayGroup, productCategory);
		this.modifierSetList = modifierSetList;
	}

	public ArrayList<PurchasableModifierSet> getModifierSetList() {
		return modifierSetList;
	}

	void setModifierSetList(ArrayList<PurchasableModifierSet> modifierSetList) {
		this.modifierSetList = modifierSetList;
	}
}
