package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.product.ModifierSetForDialog;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.ProductWithModifierForDialog;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;
import java.util.ArrayList;

/**
 * Activity that builds cart rows from transaction lines and the modifier-selection dialog. Only
 * unsaved lines (db line id -1) get a working Remove button.
 */
public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

	private DeviceEnvironment devEnvironment;
	private PreferencesHandler preferencesHandler;
	private Transaction transaction;
    private ProductList productList;
	AlertDialog cartDialogueObject = null;

	AlertDialog modifierSelectorAlertObject;

	private View.OnClickListener removeClickListener = null;

	/**
	 * Creates the remove listener once and shares it across all cart rows. The line to remove is
	 * read from the clicked view's tag, which setButtonActionListeners sets to the line guid.
	 */
	private View.OnClickListener getCartRemoveClickListener() {
		if (removeClickListener != null) {
			return removeClickListener;
		} else {
			removeClickListener =  new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String removableLineGuid = (String)view.getTag();
						boolean isLineRemoved = transaction.removeLine(removableLineGuid);

						if(isLineRemoved) {
							updateCartCount();

							// When lines remain, the trx lines are reset and rebuilt from the
							// remaining lines before the details are fetched again. With no lines
							// left, the cart dialog is closed instead.
							if(transaction.getLineCount() > 0) {
								transaction.resetTrxLines();

								transaction.convertTrxLineToSoapObject(new Server(ProductsActivity.this), transaction.getLines());

								// After a successful trx line removal, update the Trx Details
								fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0),
										devEnvironment.getMacId(), null, transaction.getRemarks());
							}
							else
							{
								// Assumes the cart dialog is open whenever a remove button can be
								// clicked. It is nulled so a later cart open creates a new one.
								cartDialogueObject.dismiss();
								cartDialogueObject = null;
							}
						}

					} catch (Exception ex) {
						// If the exception has no message, the dialog shows the text "null", since
						// null + "" gives that string.
						TalreroAlertDialog listToSoapObjectConversionFailed = new TalreroAlertDialog(ProductsActivity.this,
								getResources().getString(R.string.removeLineFailedCaption), ex.getMessage() + "");
						listToSoapObjectConversionFailed.show();
					}
				}
			};

			return removeClickListener;
		}
	}

	/**
	 * Disables the Cart Quantity update buttons and enables the Remove button only for unsaved lines.
	 * The status argument is not used; the quantity buttons are always disabled.
	 *
	 * @param row           Current cart Row
	 * @param status        Requested status of the quantity buttons
	 * @param selectedLine  Cart Line Item
	 */
	private void setButtonActionListeners(View row, boolean status, TrxLine selectedLine) {

		status = false;

		final Button minusButton = (Button) row.findViewById(R.id.minusButton);
		final Button plusButton = (Button) row.findViewById(R.id.plusButton);

		setButtonStatus(minusButton, status);
		setButtonStatus(plusButton, status);

		if (!status) {
			minusButton.setOnClickListener(null);
			plusButton.setOnClickListener(null);
		}

		Button removeButton = (Button) row.findViewById(R.id.removeButton);

		// For unsaved line items, enable Remove button and attach Remove action listener
		if(selectedLine.getDbLineId() == -1) {

			setButtonStatus(removeButton, true);
			removeButton.setTag(selectedLine.getGuid());
			removeButton.setOnClickListener(getCartRemoveClickListener());
		}
		// Disable the Remove button on line items of previously saved transactions and remove the click handler
		else {
			setButtonStatus(removeButton, false);
			removeButton.setOnClickListener(null);
		}
	}

	/**
	 * Enables or Disables buttons based on argument @param status.
	 * Also applies the enabled (if status == true) or disabled (if status == false) button colors
	 * @param button
	 * @param status
	 */
	private void setButtonStatus(Button button, boolean status) {

		button.setClickable(status);
		button.setEnabled(status);

		if (status) {
			button.setBackgroundColor(getResources().getColor(R.color.cart_view_button_bgColor));
			button.setTextColor(getResources().getColor(R.color.cart_view_button_textColor));
		} else {
			button.setBackgroundColor(getResources().getColor(R.color.cart_view_disabled_button_bgColor));
			button.setTextColor(getResources().getColor(R.color.cart_view_disabled_button_textColor));
		}
	}

	/**
	 * Update the product's qty and list view
	 *
	 * @param trxLineProduct
	 * @param existingQty
	 * @param updatedQty
	 */
	private void handleCartQtyUpdate(TrxLineWithModifier trxLineProduct, int existingQty, int updatedQty) {

		// Only lines without modifier sets are updated
		if (trxLineProduct instanceof TrxLineWithModifier && !((TrxLineWithModifier) trxLineProduct).hasModifierSets()) {

			TrxLineWithModifier line = ((TrxLineWithModifier) trxLineProduct);
			// Casts whatever productList returns for this id, so the product must be a
			// ProductWithModifier.
			ProductWithModifier lineProduct = (ProductWithModifier) productList.getProductById(trxLineProduct.getProductId());
			updateProductQty(line, lineProduct, existingQty, updatedQty);
		}
	}


	/**
	 * Formats the basic product details and inflate the layout with product and information.
	 *
	 * @param row                Child line in List View
	 * @param selectedProduct    Product line to be added to the Cart - has only TrxLineWithModifier list, NO combo related attribs
	 * @return                   Always false
	 */
	private boolean addProductWithModifierToCart(View row, TrxLineWithModifier selectedProduct) {

		boolean isProductAddedToTable = false;

		if (!selectedProduct.isCardProduct() && selectedProduct.getDbLineId() == -1 && !selectedProduct.hasModifierSets()) {

			// Unsaved lines without modifier sets
			setButtonActionListeners(row, true, selectedProduct);

		} else {
			// Card products, saved lines and lines with modifier sets
			setButtonActionListeners(row, false, selectedProduct);
		}

		// Parent lines should have no Parent Line ID defined
		selectedProduct.setParentLineId(-1);

		// Configure Product Name in cart
		TextView cartProductName = (TextView) row.findViewById(R.id.cartProductName);

		// Top-level cart rows use level 0. Combo items use 1 and their modifiers use 2 (see
		// getChildViewLayout).
		String productName = getLevel(0);

		if (selectedProduct.hasParentProduct()) {
			productName += (selectedProduct.getParentProduct().getProductName() + " - ");
		}

		// Append Product -  Modifier Name
		productName += (selectedProduct.getProductName());

		if (selectedProduct.hasRemarks()) {
			productName += (" - " + selectedProduct.getRemarks());
		}
		cartProductName.setText(productName);

		TextView cartProductQty = (TextView) row.findViewById(R.id.cartProductQty);
		cartProductQty.setText(String.valueOf(selectedProduct.getProductQuantity()));

		// Displaying Modifiers
		LinearLayout modifiersListView = (LinearLayout) row.findViewById(R.id.modifiersListView);

		// Add child item
		ArrayList<TrxModifierSet> modifierSetList = selectedProduct.getModifierSetList();

		// A null modifier set list or null selected-modifier list skips the loop. Sizes are
		// re-read on every pass.
		for (int mSetIterator = 0; modifierSetList != null &&
				mSetIterator < modifierSetList.size(); mSetIterator++) {

			TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);

			for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null &&
					mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {

				View childView;
				TrxLine modifier = purchasedModifierSet.getSelectedModifiers().get(mIterator);
				childView = getChildViewLayout(modifier, 1);

				// Remove row separator line for last child item in last modifier set
				if (mSetIterator == modifierSetList.size() - 1 &&
						mIterator == purchasedModifierSet.getSelectedModifiers().size() - 1) {
					childView.findViewById(R.id.rowSeparator).setVisibility(View.GONE);
				}

				modifiersListView.addView(childView);
			}
		}

		// Shown whenever the list is non-null, even if it added no rows.
		if (modifierSetList != null) {
			modifiersListView.setVisibility(View.VISIBLE);
		}

		// Enable delete option on the unsaved lines in current transaction
		if(!selectedProduct.isSavedLine() && selectedProduct.getParentLineId() == -1) {
			// The parent line id was set to -1 above, so this check always passes and only
			// isSavedLine decides.
			row.setOnLongClickListener(rowLongClickListener);
		}

		return isProductAddedToTable;
	}

	/**
	 * Formats the basic product details and inflate the layout with product and information.
	 *
	 * @param row                Child line in List View
	 * @param selectedLines      Product lines to be added to the Cart - has only TrxLineWithModifier list, NO combo related attribs
	 * @return                   Always false
	 */
	private boolean addProductWithModifierToCart(View row, ArrayList<TrxLine> selectedLines) {

		boolean isProductAddedToTable = false;

		// The list must not be empty. Its first line stands for the whole group in button state,
		// name and delete handling. Every line is cast to TrxLineWithModifier.
		if (!selectedLines.get(0).isCardProduct() && selectedLines.get(0).getDbLineId() == -1 && !((TrxLineWithModifier)selectedLines.get(0)).hasModifierSets()) {

			// Unsaved lines without modifier sets
			setButtonActionListeners(row, true, selectedLines.get(0));

		} else {
			// Card products, saved lines and lines with modifier sets
			setButtonActionListeners(row, false, selectedLines.get(0));
		}

		// Sum up the quantities and clear the lines' parent line id
		double initQty = 0;
		// Quantities are summed as a double. For example, lines of 2 and 3 show "5.0", not "5".
		for(int lIterator = 0; lIterator < selectedLines.size(); lIterator++) {

			// Parent lines should have no Parent Line ID defined
			((TrxLineWithModifier)selectedLines.get(lIterator)).setParentLineId(-1);
			initQty += selectedLines.get(lIterator).getProductQuantity();
		}

		// Configure Product Name in cart list item
		TextView cartProductName = (TextView) row.findViewById(R.id.cartProductName);

		String productName = getLevel(0) + (selectedLines.get(0).hasParentProduct() ? (selectedLines.get(0).getParentProduct().getProductName() + " - ") : "");

		// Append Product -  Modifier Name
		productName += (selectedLines.get(0).getProductName()) + (selectedLines.get(0).hasRemarks() ? (" - " + selectedLines.get(0).getRemarks()) : "");
		cartProductName.setText(productName);

		TextView cartProductQty = (TextView) row.findViewById(R.id.cartProductQty);
		cartProductQty.setText(String.valueOf(initQty));

		LinearLayout modifiersListView = (LinearLayout) row.findViewById(R.id.modifiersListView);
		// Made visible although this overload adds no child rows to it.
		modifiersListView.setVisibility(View.VISIBLE);

		// Enable delete option on the unsaved lines in current transaction
		if(!selectedLines.get(0).isSavedLine() && selectedLines.get(0).getParentLineId() == -1) {
			row.setOnLongClickListener(rowLongClickListener);
		}

		return isProductAddedToTable;
	}

	/**
	 * Formats the Combo product details and inflate the layout with both product's and associated parent and modifiers information.
	 *
	 * @param row                Child line in List View
	 * @param selectedComboProduct Product line to be added to the Cart - has TrxLineWithModifier list - has combo related attribs
	 * @return                   Always true
	 */
	private boolean addComboProductToCart(View row, TrxComboLine selectedComboProduct) {

		// Disable combo product line item qty updates
		setButtonActionListeners(row, false, selectedComboProduct);

		//  Configure Product Name in cart
		TextView cartProductName = (TextView) row.findViewById(R.id.cartProductName);

		String productName = getLevel(0) + (selectedComboProduct.hasParentProduct() ? (selectedComboProduct.getParentProduct().getProductName() + " - ") : "");

		// Append Product -  Modifier Name
		productName += (selectedComboProduct.getProductName()) + (selectedComboProduct.hasRemarks() ? (" - " + selectedComboProduct.getRemarks()) : "");
		cartProductName.setText(productName);

		TextView cartProductQty = (TextView) row.findViewById(R.id.cartProductQty);
		cartProductQty.setText(String.valueOf(selectedComboProduct.getProductQuantity()));

		// Set after the name is built, so the long-click check below always passes on parent id
		// and depends only on isSavedLine.
		selectedComboProduct.setParentLineId(-1);

		LinearLayout childProductsView = (LinearLayout) row.findViewById(R.id.modifiersListView);

		ArrayList<TrxLineWithModifier> purchasedProducts = selectedComboProduct.getComboProducts();
		ArrayList<TrxComboCategory> purchasedCategorySelections = selectedComboProduct.getComboCategories();

		// Add child items
		for (int ppIterator = 0; purchasedProducts != null &&
				ppIterator < purchasedProducts.size(); ppIterator++) {

			// Add each item of combo to the layout
			TrxLineWithModifier comboProductWithModifier = purchasedProducts.get(ppIterator);
			// Combo items are indented at level 1 and their modifiers at level 2.
			View childProductView = getChildViewLayout(comboProductWithModifier, 1);
			childProductsView.addView(childProductView);

			ArrayList<TrxModifierSet> modifierSetList = comboProductWithModifier.getModifierSetList();

			for (int mSetIterator = 0; modifierSetList != null &&
					mSetIterator < modifierSetList.size(); mSetIterator++) {

				TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);

				for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null &&
						mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {

					// Add combo items' modifiers to the layout
					TrxLine modifier = purchasedModifierSet.getSelectedModifiers().get(mIterator);
					View modifierProductView = getChildViewLayout(modifier, 2);
					childProductsView.addView(modifierProductView);
				}
			}
		}

		// Add child items
		for (int pcsIterator = 0; purchasedCategorySelections != null &&
				pcsIterator < purchasedCategorySelections.size(); pcsIterator++) {

			TrxComboCategory purchasedCategoryProduct = purchasedCategorySelections.get(pcsIterator);
			ArrayList<TrxLineWithModifier> categoryProducts = purchasedCategoryProduct.getComboCategorySelections();

			for (int pccIterator = 0; categoryProducts != null &&
					pccIterator < categoryProducts.size(); pccIterator++) {

				// Add each item of combo to the layout
				TrxLineWithModifier purchasedCategoryProductItem = categoryProducts.get(pccIterator);

				ArrayList<TrxModifierSet> modifierSetList = purchasedCategoryProductItem.getModifierSetList();

				View categoryProductView = getChildViewLayout(purchasedCategoryProductItem, 1);
				childProductsView.addView(categoryProductView);

				for (int mSetIterator = 0; modifierSetList != null &&
						mSetIterator < modifierSetList.size(); mSetIterator++) {

					TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);

					for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null &&
							mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {

						// Add combo items' modifiers to the layout
						TrxLine modifier = purchasedModifierSet.getSelectedModifiers().get(mIterator);
						View modifierProductView = getChildViewLayout(modifier, 2);
						childProductsView.addView(modifierProductView);

						// Remove row separator line for the last child line item
						if (pcsIterator == purchasedCategorySelections.size()-1 &&
								pccIterator == categoryProducts.size()-1 &&
								mSetIterator == modifierSetList.size()-1 &&
								mIterator == purchasedModifierSet.getSelectedModifiers().size()-1) {
							modifierProductView.findViewById(R.id.rowSeparator).setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// Visible if either list is non-null, even when both are empty.
		if (purchasedProducts != null || purchasedCategorySelections != null) {
			childProductsView.setVisibility(View.VISIBLE);
		}

		// Enable delete option on the unsaved lines in current transaction
		if(!selectedComboProduct.isSavedLine() && selectedComboProduct.getParentLineId() == -1) {
			row.setOnLongClickListener(rowLongClickListener);
		}

		return true;
	}

	private View getChildViewLayout(TrxLine selectedProduct, int level) {

		int height = getResources().getDisplayMetrics().heightPixels;
		// Integer division of the screen height. For example, 1920 px with a divider count of 10
		// gives 1920 / 15 = 128 px per child row.
		int childViewHeight = height / (getResources().getInteger(R.integer.ProductsActivity_CartView_Divider_Count) + 5);

		// Inflated with no parent, so the layout params are set explicitly below.
		View childView = (LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.cartmodifieritem, null));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				childViewHeight);

		childView.setLayoutParams(params);

		TextView modifierProductName = (TextView) childView.findViewById(R.id.cartModifierProductName);

		String productName = getLevel(level);

		if (selectedProduct.hasParentProduct()) {
			productName += (selectedProduct.getParentProduct().getProductName() + " - ");
		}

		// Append Product -  Modifier Name
		productName += (selectedProduct.getProductName());

		if (selectedProduct.hasRemarks()) {
			productName += (" - " + selectedProduct.getRemarks());
		}

		modifierProductName.setText(productName);

		return childView;
	}

	/**
	 * The Gson round trip with convertFromJsonToProdWithModifier yields a separate
	 * ProductWithModifier instance built from the JSON.
	 */
	private String convertProductWithModifierObjectToJSON(Object productWithModifier) {
		Gson gson = new Gson();
		String json = gson.toJson(productWithModifier);
		return json;
	}

	private ProductWithModifier convertFromJsonToProdWithModifier(String prodWithModifierJSONString) {
		Gson gson = new Gson();
		ProductWithModifier productWithModifier = gson.fromJson(prodWithModifierJSONString, ProductWithModifier.class);
		return productWithModifier;
	}

	private void populateChildModifierOfSelectedModSet(ProductWithModifierForDialog selectedProductWithModDialog) {
		((TextView) modifierSelectorAlertObject.findViewById(R.id.productsName)).setText(selectedProductWithModDialog.getProduct().getProductName());
		ListView modifierSetListView = (ListView) modifierSelectorAlertObject.findViewById(R.id.modifierSetListView);

		ArrayAdapter<ModifierSetForDialog> modifiersAdapter =
				new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, selectedProductWithModDialog.getModifierSets());
		modifierSetListView.setAdapter(modifiersAdapter);
		// Selecting alone does not fire the item-click listener, so a click is simulated at the
		// stored position. The id passed is always that of position 0.
		modifierSetListView.setSelection(selectedProductWithModDialog.getSelectedModifierPosition());
		modifierSetListView.performItemClick(modifierSetListView,
				selectedProductWithModDialog.getSelectedModifierPosition(), modifierSetListView.getItemIdAtPosition(0));
	}

	private LinearLayout getSelectedModifierListLinearLayout() {
		LinearLayout linearLayout = (LinearLayout) modifierSelectorAlertObject.findViewById(R.id.selectedModifiersList);
		return linearLayout;
	}

	private void drawModifierTextView(ProductWithModifierForDialog productWithModifierForDialog,
									  StringBuilder productName) {
		LinearLayout linearLayout = getSelectedModifierListLinearLayout();
		TextView textView = new TextView(ProductsActivity.this);
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The dialog object is the tag, so removeModifierTextView finds this view with an equals
		// match on that same object.
		textView.setTag(productWithModifierForDialog);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		if (productWithModifierForDialog.getSelectedParentModifierSetProduct() != null) {
			textView.setText(productWithModifierForDialog.getSelectedParentModifierSetProduct().getProduct().toString() + " - " + productName);
		} else {
			textView.setText(productName);
		}
		linearLayout.addView(textView);
	}

	private void removeModifierTextView(ProductWithModifierForDialog productWithModifierForDialog) {
		LinearLayout linearLayout = getSelectedModifierListLinearLayout();
		TextView textView = (TextView) linearLayout.findViewWithTag(productWithModifierForDialog);
		linearLayout.removeView(textView);
	}

	private void clearAllSelectedModifierList(LinearLayout linearLayout) {
		linearLayout.removeAllViews();
	}

	/**
	 * Assumes getModifierSets and each getPurchaseModifierProducts are non-null. Draws one text
	 * view per purchased modifier, including its nested children.
	 */
	private void constructSelectedModifierLayout(ProductWithModifierForDialog productWithModifierForDialog) {
		for (int i = 0; i < productWithModifierForDialog.getModifierSets().size(); i++) {
			ModifierSetForDialog modifierSetForDialog = productWithModifierForDialog.getModifierSets().get(i);
			for (int k = 0; k < modifierSetForDialog.getPurchaseModifierProducts().size(); k++) {
				ProductWithModifierForDialog prod = modifierSetForDialog.getPurchaseModifierProducts().get(k);
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(prod);
				if (prod.getModifierSets() != null) {
					// Nested modifiers start one tab deep and go one tab deeper per level.
					stringBuilder = addChildModifiersForSelectedProduct(prod, "\n", stringBuilder, 1);
				}
				drawModifierTextView(prod, stringBuilder);
			}
		}
	}

	private StringBuilder addChildModifiersForSelectedProduct(ProductWithModifierForDialog selectedChildModListForProd, String newLine, StringBuilder stringBuilder, int tabCount) {
		if (selectedChildModListForProd.getModifierSets() != null) {
			for (int i = 0; i < selectedChildModListForProd.getModifierSets().size(); i++) {
				ModifierSetForDialog modifierSetForDialog = selectedChildModListForProd.getModifierSets().get(i);
				for (int k = 0; k < modifierSetForDialog.getPurchaseModifierProducts().size(); k++) {
					ProductWithModifierForDialog purchaseModifierProduct = modifierSetForDialog.getPurchaseModifierProducts().get(k);
					if (modifierSetForDialog.getPurchaseModifierProducts().size() > 0) {
						String tabs = addHorizontalSpaceForModifier(tabCount);
						if (purchaseModifierProduct.getSelectedParentModifierSetProduct() != null) {
							stringBuilder.append(newLine + tabs + purchaseModifierProduct.getSelectedParentModifierSetProduct() + " - " +purchaseModifierProduct.toString());
						} else {
							stringBuilder.append(newLine + tabs + purchaseModifierProduct.toString());
						}
						// Appends into the same builder, so the returned value is not needed here.
						// For example, a grandchild modifier is written as "\n\t\t" + name.
						addChildModifiersForSelectedProduct(purchaseModifierProduct, newLine, stringBuilder, tabCount + 1);
					} else {
						if (tabCount > 1) {
							tabCount = tabCount - 1;
						}
						String tabs = addHorizontalSpaceForModifier(tabCount);
						if (purchaseModifierProduct.getSelectedParentModifierSetProduct() != null) {
							stringBuilder.append(newLine + tabs + purchaseModifierProduct.getSelectedParentModifierSetProduct() + " - " +purchaseModifierProduct.toString());
						} else {
							stringBuilder.append(newLine + tabs + purchaseModifierProduct.toString());
						}
					}
				}
			}
		}
		return stringBuilder;
	}

	/**
	 * Returns an empty string for zero or negative counts. A count of 3 gives three tab
	 * characters.
	 */
	private String addHorizontalSpaceForModifier(int tabCount) {
		String tab = "";
		for(int i=0;i<tabCount;i++){
			tab = tab+"\t";
		}
		return tab;
	}

	private void setBackgroundColorToModifier(ProductWithModifierForDialog modifierProduct, Button button) {
		try {
			// Colors are expected as "r,g,b" decimal text, such as "255, 0, 128", with spaces
			// trimmed. Fewer than three parts or a non-number throws to the catch.
			String[] colorCodes = modifierProduct.getProduct().getButtonColor().split(",");
			button.setBackgroundColor(Color.rgb(Integer.parseInt(colorCodes[0].trim()),
					Integer.parseInt(colorCodes[1].trim()),
					Integer.parseInt(colorCodes[2].trim())));
			String[] textColorCodes = modifierProduct.getProduct().getTextColor().split(",");
			button.setTextColor(Color.rgb(Integer.parseInt(textColorCodes[0].trim()),
					Integer.parseInt(textColorCodes[1].trim()),
					Integer.parseInt(textColorCodes[2].trim())));
		} catch (Exception e) {
			// This also runs when the background parsed but the text color failed. The parsed
			// background is then replaced by purple and the text color is left as it was.
			button.setBackgroundColor(getResources().getColor(R.color.purple));
		}
	}

}
