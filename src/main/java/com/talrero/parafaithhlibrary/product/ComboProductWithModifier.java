package com.talrero.parafaithhlibrary.product;

import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.product.modifier.PurchasableModifierSet;

import java.util.ArrayList;

/**
 * A product that is part of a combo, with the quantity of it the combo includes (a share of it
 * for each guest of a group meal).
 */
public class ComboProductWithModifier extends ProductWithModifier implements Cloneable {
	private static final long serialVersionUID = 1L;

	private double purchasableQuantity;

	public ComboProductWithModifier(int productId, String productName, String productDescription, String productType, String productPrice,
			double taxPercentage, String buttonColor, String textColor, int displayGroupId, String displayGroup, ProductCategory productCategory,
			String displayInPos, boolean cardProduct, String productImageFileName, ArrayList<PurchasableModifierSet> modifierSetList,
			int purchasableQuantity) {
		super(productId, productName, productDescription, productType, productPrice, cardProduct, displayGroupId, displayGroup, productCategory,
				modifierSetList);
		setListDetails(false, false, false, false, buttonColor, textColor, productImageFileName, "", taxPercentage, displayInPos, -1);
		this.purchasableQuantity = purchasableQuantity;
	}

	public double getPurchasableQuantity() {
		return purchasableQuantity;
	}

	public void setPurchasableQuantity(double purchasableQuantity) {
		this.purchasableQuantity = purchasableQuantity;
	}

	/** A copy whose quantity can be set apart from this one's. */
	@Override
	public ComboProductWithModifier clone() {
		try {
			return (ComboProductWithModifier) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
