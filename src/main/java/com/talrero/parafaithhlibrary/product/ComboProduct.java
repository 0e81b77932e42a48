package com.talrero.parafaithhlibrary.product;

import com.talrero.parafaithhlibrary.product.category.ComboProductCategory;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;

import java.util.ArrayList;

/**
 * A combo (product type COMBO): the products it always includes, each with its quantity, and
 * the categories the customer picks further products from (either list null when the combo has
 * none). A group meal combo shares its products out over the guests.
 */
public class ComboProduct extends Product {
	private static final long serialVersionUID = 1L;

	private ArrayList<ComboProductWithModifier> comboProducts;
	private ArrayList<ComboProductCategory> comboSelectionList;

	public ComboProduct(int productId, String productName, String productDescription, String productType, String productPrice,
			boolean cardProduct, int displayGroupId, String displayGroup, ProductCategory productCategory) {
		super(productId, productName, productDescription, productType, productPrice, cardProduct, displayGroupId, displayGroup, productCategory);
	}

	public ArrayList<ComboProductWithModifier> getComboProducts() {
		return comboProducts;
	}

	void setComboProducts(ArrayList<ComboProductWithModifier> comboProducts) {
		this.comboProducts = comboProducts;
	}

	public ArrayList<ComboProductCategory> getComboSelectionList() {
		return comboSelectionList;
	}

	void setComboSelectionList(ArrayList<ComboProductCategory> comboSelectionList) {
		this.comboSelectionList = comboSelectionList;
	}
}
