/*
 * Immutable holder of a category id and name: both are fixed by the constructor and only read
 * afterwards, and it is Serializable with a fixed serialVersionUID of 1.
 */
package com.talrero.parafaithhlibrary.product.category;

import java.io.Serializable;

/**
 * A product category: its id (-1: none) and name ("" for none).
 */
public class ProductCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	private int categoryId;
	private String categoryName;

	public ProductCategory(int categoryId, String categoryName) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}
}
