package com.talrero.parafaithhlibrary.product;

import java.util.ArrayList;

/**
 * A product as the modifier dialog shows it: the product, the product it is a modifier of (null
 * at the top), its modifier sets as the dialog builds them, the dialog level above it, the
 * quantity picked of it (0: not picked), the pick of the parent set it goes with, and which of
 * its sets the dialog shows.
 */
public class ProductWithModifierForDialog {

	private ProductWithModifier product;
	private ProductWithModifier parentProduct;
	private ArrayList<ModifierSetForDialog> modifierSets;
	private ProductWithModifierForDialog parentModifierForDialog;
	private ProductWithModifierForDialog selectedParentModifierSetProduct;
	private boolean parentModPresent;
	private int selectedModifierQuantity;
	private int selectedModifierPosition;

	public ProductWithModifierForDialog(ProductWithModifier product, ProductWithModifier parentProduct) {
		this.product = product;
		this.parentProduct = parentProduct;
	}

	public ProductWithModifier getProduct() {
		return product;
	}

	/** null until the dialog has built the product's sets, and for a product without sets. */
	public ArrayList<ModifierSetForDialog> getModifierSets() {
		return modifierSets;
	}

	public void setModifierSets(ArrayList<ModifierSetForDialog> modifierSets) {
		this.modifierSets = modifierSets;
	}

	public ProductWithModifierForDialog getParentModifierForDialog() {
		return parentModifierForDialog;
	}

	public void setParentModifierForDialog(ProductWithModifierForDialog parentModifierForDialog) {
		this.parentModifierForDialog = parentModifierForDialog;
	}

	public ProductWithModifierForDialog getSelectedParentModifierSetProduct() {
		return selectedParentModifierSetProduct;
	}

	public void setSelectedParentModifierSetProduct(ProductWithModifierForDialog selectedParentModifierSetProduct) {
		this.selectedParentModifierSetProduct = selectedParentModifierSetProduct;
	}

	public void setParentModPresent(boolean parentModPresent) {
		this.parentModPresent = parentModPresent;
	}

	public int getSelectedModifierQuantity() {
		return selectedModifierQuantity;
	}

	public void setSelectedModifierQuantity(int selectedModifierQuantity) {
		this.selectedModifierQuantity = selectedModifierQuantity;
	}

	public int getSelectedModifierPosition() {
		return selectedModifierPosition;
	}

	public void setSelectedModifierPosition(int selectedModifierPosition) {
		this.selectedModifierPosition = selectedModifierPosition;
	}

	/** The product's name, as the dialog lists it. */
	@Override
	public String toString() {
		return product.getProductName();
	}
}
