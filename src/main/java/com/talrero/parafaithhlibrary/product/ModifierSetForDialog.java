package com.talrero.parafaithhlibrary.product;

import java.util.ArrayList;

/**
 * A modifier set as the modifier dialog shows it: its rules (min and max picks, 0: no limit;
 * free picks; shown on the POS "Y"), the modifier products to pick from, the ones picked in
 * the order picked, and the parent set whose picks go with this set's (null for none).
 */
public class ModifierSetForDialog {

	private String modifierSetId;
	private String modifierSetName;
	private String modifierShowInPos;
	private int minSelectableModsCount;
	private int maxSelectableModsCount;
	private int freeModsCount;
	private ArrayList<ProductWithModifierForDialog> modifierProducts = new ArrayList<ProductWithModifierForDialog>();
	private ArrayList<ProductWithModifierForDialog> purchaseModifierProducts = new ArrayList<ProductWithModifierForDialog>();
	private ModifierSetForDialog parentModifierSet;

	public ModifierSetForDialog() {
	}

	public String getModifierSetId() {
		return modifierSetId;
	}

	public void setModifierSetId(String modifierSetId) {
		this.modifierSetId = modifierSetId;
	}

	public String getModifierSetName() {
		return modifierSetName;
	}

	public void setModifierSetName(String modifierSetName) {
		this.modifierSetName = modifierSetName;
	}

	public String getModifierShowInPos() {
		return modifierShowInPos;
	}

	public void setModifierShowInPos(String modifierShowInPos) {
		this.modifierShowInPos = modifierShowInPos;
	}

	public int getMinSelectableModsCount() {
		return minSelectableModsCount;
	}

	public void setMinSelectableModsCount(int minSelectableModsCount) {
		this.minSelectableModsCount = minSelectableModsCount;
	}

	public int getMaxSelectableModsCount() {
		return maxSelectableModsCount;
	}

	public void setMaxSelectableModsCount(int maxSelectableModsCount) {
		this.maxSelectableModsCount = maxSelectableModsCount;
	}

	public int getFreeModsCount() {
		return freeModsCount;
	}

	public void setFreeModsCount(int freeModsCount) {
		this.freeModsCount = freeModsCount;
	}

	public ArrayList<ProductWithModifierForDialog> getModifierProducts() {
		return modifierProducts;
	}

	public void setModifierProducts(ArrayList<ProductWithModifierForDialog> modifierProducts) {
		this.modifierProducts = modifierProducts;
	}

	public ModifierSetForDialog getParentModifierSet() {
		return parentModifierSet;
	}

	public void setParentModifierSet(ModifierSetForDialog parentModifierSet) {
		this.parentModifierSet = parentModifierSet;
	}

	/** The modifiers picked from this set, in the order picked. */
	public ArrayList<ProductWithModifierForDialog> getPurchaseModifierProducts() {
		return purchaseModifierProducts;
	}

	public void addSelectedChildModifier(ProductWithModifierForDialog modifier) {
		purchaseModifierProducts.add(modifier);
	}

	public void removeSelectedChildModifier(ProductWithModifierForDialog modifier) {
		purchaseModifierProducts.remove(modifier);
	}

	/** The modifier picked last, which a pick of the parent set goes with; null when none is picked. */
	public ProductWithModifierForDialog getCurrentModifierProduct() {
		return purchaseModifierProducts.isEmpty() ? null : purchaseModifierProducts.get(purchaseModifierProducts.size() - 1);
	}

	/**
	 * Records that modifier, one of this set's picks, goes with the parent set's pick it now
	 * holds: that parent pick counts once.
	 */
	public void updateModifierProductWithParentModifier(ProductWithModifierForDialog modifier) {
		ProductWithModifierForDialog parentModifier = modifier.getSelectedParentModifierSetProduct();
		modifier.setParentModPresent(parentModifier != null);
		if (parentModifier != null)
			parentModifier.setSelectedModifierQuantity(1);
	}

	/** The set's name, as the dialog lists it. */
	@Override
	public String toString() {
		return modifierSetName;
	}
}
