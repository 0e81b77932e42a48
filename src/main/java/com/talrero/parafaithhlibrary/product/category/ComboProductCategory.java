package com.talrero.parafaithhlibrary.product.category;

/**
 * A category a combo lets the customer pick from: up to purchasableQuantity products of the
 * category in all.
 */
public class ComboProductCategory extends ProductCategory {
	private static final long serialVersionUID = 1L;

	private int purchasableQuantity;

	public ComboProductCategory(int categoryId, String categoryName, int purchasableQuantity) {
		super(categoryId, categoryName);
		this.purchasableQuantity = purchasableQuantity;
	}

	public int getPurchasableQuantity() {
		return purchasableQuantity;
	}
}
