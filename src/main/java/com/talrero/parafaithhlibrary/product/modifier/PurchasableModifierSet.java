package com.talrero.parafaithhlibrary.product.modifier;

import com.talrero.parafaithhlibrary.product.ProductWithModifier;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A modifier set of a product: the modifier products to pick from, between min and max of
 * them (0: no limit), the first free of them at no charge, whether the set shows on the POS
 * ("Y") and, when the picks of this set each go with a pick of another set (e.g. a size), that
 * parent set (null for none).
 */
public class PurchasableModifierSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private String modifierSetId;
	private String modifierSetName;
	private int minSelectableModsCount;
	private int maxSelectableModsCount;
	private int freeModsCount;
	private String modifierShowInPos;
	private ArrayList<ProductWithModifier> modifierProductList = new ArrayList<ProductWithModifier>();
	private PurchasableModifierSet parentModifierSet;

	public PurchasableModifierSet(String modifierSetId, String modifierSetName, int minSelectableModsCount, int maxSelectableModsCount,
			int freeModsCount, String modifierShowInPos) {
		this.modifierSetId = modifierSetId;
		this.modifierSetName = modifierSetName;
		this.minSelectableModsCount = minSelectableModsCount;
		this.maxSelectableModsCount = maxSelectableModsCount;
		this.freeModsCount = freeModsCount;
		this.modifierShowInPos = modifierShowInPos;
	}

	public String getModifierSetId() {
		return modifierSetId;
	}

	public String getModifierSetName() {
		return modifierSetName;
	}

	public int getMinSelectableModsCount() {
		return minSelectableModsCount;
	}

	public int getMaxSelectableModsCount() {
		return maxSelectableModsCount;
	}

	public int getFreeModsCount() {
		return freeModsCount;
	}

	public String getModifierShowInPos() {
		return modifierShowInPos;
	}

	public ArrayList<ProductWithModifier> getModifierProductList() {
		return modifierProductList;
	}

	public void addModifierProduct(ProductWithModifier modifierProduct) {
		modifierProductList.add(modifierProduct);
	}

	public PurchasableModifierSet getParentModifierSet() {
		return parentModifierSet;
	}

	public void setParentModifierSet(PurchasableModifierSet parentModifierSet) {
		this.parentModifierSet = parentModifierSet;
	}
}
