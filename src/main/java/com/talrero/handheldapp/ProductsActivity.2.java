package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupDTO;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupList;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import java.util.ArrayList;

/**
 * Product selection screen. A display group list on one side chooses which products fill the grid.
 * A search box filters that grid. Remark prompts run before a product is added to the transaction.
 */
public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {
    private Transaction transaction;
    private ProductList productList;
    private DisplayGroupList displayGroupList;
    AlertDialog remarksEntryPromptObject;
    private ViewHolder selectedDisplayGroupView = null;
    private int selectedDisplayGroupPosition = -1;
    private DeviceEnvironment devEnvironment;
	private View.OnClickListener productButtonClickListener = null;
    private View.OnClickListener productDescriptionClickListener = null;
    private TrxLine selectedRowLine = null;

    private class ViewHolder extends RecyclerView.ViewHolder {
        private TextView itemTitle;

        public ViewHolder(View view) {
            super(view);
            itemTitle = (TextView) view.findViewById(R.id.displayGroupListItem);
        }

        public void setTitle(String title) {
            itemTitle.setText(title);
        }

        public void setTag(DisplayGroupDTO displayGroupDTO) {
            itemTitle.setTag(displayGroupDTO);
        }
    }

    private void setSearchBarWatcher(){
        final EditText productSearchButton = (EditText) findViewById(R.id.productsSearchButton);
        // The watcher is attached only if the search box exists and is not GONE when this runs.
        // Showing the box later does not attach it.
        if(productSearchButton != null && productSearchButton.getVisibility() != View.GONE) {
            productSearchButton.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    try {
                        GridView productsGrid = (GridView) findViewById(R.id.productsGrid);

                        // The grid's tag always holds the full product list of the current display
                        // group. Filtered results are passed to populateProductsGrid without
                        // replacing the tag, so each keystroke filters the whole group rather than
                        // the previous matches.
                        ArrayList<Product> productsList = (ArrayList<Product>) productsGrid.getTag();

                        // A missing or empty group list leaves the grid as it is.
                        if (productsList == null) {
                            return;
                        } else if (productsList.size() == 0) {
                            return;
                        }
                        final String searchString = productSearchButton.getText().toString().trim();
                        if (searchString.compareTo("") != 0) {
                            ArrayList<Product> matchingProducts = new ArrayList<Product>();

                            for (int productIndex = 0; productIndex < productsList.size(); productIndex++) {
                                Product product = productsList.get(productIndex);
                                String productName = product.getProductName().toLowerCase();
                                // The match is a case-insensitive substring test on the product
                                // name. For example, "cola" matches "Coca-Cola 500ml".
                                if (productName.contains(searchString.toLowerCase())) {
                                    matchingProducts.add(product);
                                }
                            }

                            populateProductsGrid(productsGrid, matchingProducts);

                        } else {
                            // Clearing the search box, or entering only spaces, reloads the full
                            // list of the display group at selectedDisplayGroupPosition.
                            DisplayGroupDTO displayGroupSelected = displayGroupList.get(selectedDisplayGroupPosition);
                            populateProductsGrid(productsGrid, productList.getDisplayGroupProducts(displayGroupSelected.getId()));

                        }
                    } catch (Exception ex) {
                        TalreroAlertDialog buildProductGridFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.buidProductsGridFailedCaption), "" + ex.getMessage());
                        buildProductGridFailed.show();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    private void populateDisplayGroup() {
        LinearLayout productsScreenLayout = (LinearLayout) findViewById(R.id.productScreenMainLayout);
        final RecyclerView displayGroupListView = (RecyclerView) productsScreenLayout.findViewById(R.id.displayGroupListView);

        final View.OnClickListener displayGroupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisplayGroupDTO selectedDisplayGroup = (DisplayGroupDTO) view.getTag();
                selectedDisplayGroupPosition = displayGroupList.indexOf(selectedDisplayGroup);
                // A full rebind makes onBindViewHolder move the black highlight to the new
                // position and grey out the others.
                displayGroupListView.getAdapter().notifyDataSetChanged();

                EditText productSearchText = (EditText) findViewById(R.id.productsSearchButton);
                clearSearchViewFocus(productSearchText);
                setProductsToGridView(productList.getDisplayGroupProducts(selectedDisplayGroup.getId()));
            }
        };

        RecyclerView.Adapter displayGroupAdapter = new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.displaygroupitem, parent, false);

                // Items are square. Their side is the list's cross-axis size: its width for a
                // vertical list, its height for a horizontal one. A horizontal list 120 px tall
                // gives 120x120 items. The size is read when each holder is created.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) displayGroupListView.getLayoutManager();
                int childSize;

                if (linearLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
                    childSize = displayGroupListView.getWidth();
                } else {
                    childSize = displayGroupListView.getHeight();
                }
                view.setLayoutParams(new LinearLayout.LayoutParams(childSize, childSize));
                ViewHolder displayGroupViewHolder = new ViewHolder(view);

                return displayGroupViewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder rowItem, int position) {
                DisplayGroupDTO displayGroup = displayGroupList.get(position);
                String displayGroupName;

                // Group names longer than 50 characters show only their first 50.
                if (displayGroup.getDisplayGroup().length() > 50) {
                    displayGroupName = displayGroup.getDisplayGroup().substring(0, 50);
                } else {
                    displayGroupName = displayGroup.getDisplayGroup();
                }

                ((ViewHolder) rowItem).setTag(displayGroup);
                ((ViewHolder) rowItem).setTitle(displayGroupName);
                // If the group image fails to load, the tile still shows its title.
                try {
                    setDisplayGroupImage(displayGroup, ((ViewHolder) rowItem).itemTitle);
                } catch (Exception ex) {

                }

                // The highlight goes on the title's parent, which this cast requires to be a
                // LinearLayout.
                LinearLayout parentLayout = (LinearLayout) ((ViewHolder) rowItem).itemTitle.getParent();

                if (selectedDisplayGroupPosition == position) {
                    parentLayout.setBackgroundResource(android.R.color.black);
                } else {
                    parentLayout.setBackgroundResource(android.R.color.darker_gray);
                }

                ((ViewHolder) rowItem).itemTitle.setOnClickListener(displayGroupClickListener);

                // This keeps the holder most recently bound at position 0 so the layout listener
                // below can click it. It is read only once, on the first layout pass.
                if (position == 0) {
                    selectedDisplayGroupView = (ViewHolder) rowItem;
                }

            }

            @Override
            public int getItemCount() {
                return displayGroupList.size();
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {

                ((ViewHolder) holder).itemTitle.setBackground(new ColorDrawable(getResources().getColor(R.color.OrderSelection_displayGroup_background_color)));

                super.onViewRecycled(holder);
            }

        };

        displayGroupListView.setAdapter(displayGroupAdapter);

        displayGroupListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Select the first display group once the list has been laid out
                if (selectedDisplayGroupView != null) {
                    selectedDisplayGroupView.itemTitle.performClick();
                }

                // The listener removes itself so the first group is auto-selected only once. Later
                // layouts must not reset the user's choice. With an empty group list nothing is
                // bound at 0, so nothing is selected.
                displayGroupListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Colours arrive as "R,G,B" decimal strings, for example "255,128,0". An empty string, too few
     * parts or a non-number falls back to the default group background, or to black text.
     */
    private void setTextViewStyle(TextView button, String bgColor, String txtColor) {

        try {
            if (bgColor.compareTo("") != 0) {
                String[] colorCodes = bgColor.split(",");
                button.setBackgroundColor(Color.rgb(Integer.parseInt(colorCodes[0].trim()), Integer.parseInt(colorCodes[1].trim()), Integer.parseInt(colorCodes[2].trim())));
            } else {
                button.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
            }
        } catch (Exception e) {
            button.setBackgroundColor(getResources().getColor(R.color.OrderSelection_displayGroup_background_color));
        }

        try {
            if (txtColor.compareTo("") != 0) {
                String[] colorCodes = txtColor.split(",");
                button.setTextColor(Color.rgb(Integer.parseInt(colorCodes[0]), Integer.parseInt(colorCodes[1]), Integer.parseInt(colorCodes[2])));
            } else {
                button.setTextColor(Color.BLACK);
            }
        } catch (Exception e) {
            button.setTextColor(Color.BLACK);
        }

    }

    private void setProductsToGridView(ArrayList<Product> productsList) {
        try {
            GridView productsGridView = (GridView) findViewById(R.id.productsGrid);
            // The tag is set before populating, so later searches filter this list.
            productsGridView.setTag(productsList);
            populateProductsGrid(productsGridView, productsList);
        } catch (Exception ex) {
            TalreroAlertDialog buildProductGridFailed = new TalreroAlertDialog(this, getResources().getString(R.string.buidProductsGridFailedCaption), "" + ex.getMessage());
            buildProductGridFailed.show();
        }
    }

    /**
     * One listener is created and shared by every product button. The product comes from the
     * clicked view's tag.
     */
    private View.OnClickListener getProductButtonClickListener() {
		if (productButtonClickListener != null)
            return productButtonClickListener;

		productButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Product selectedProduct = (Product) view.getTag();
				// Card products skip remark validation and are handled with empty remarks. Other
				// products start validation with the transaction's current header remark.
				if (selectedProduct.isCardProduct()) {
					handleSelectedProduct(selectedProduct, "", "");
				} else {
					handleProductRemarkValidation(selectedProduct, "", transaction.getRemarks(), null);
				}
			}
		};

		return productButtonClickListener;
	}

    private View.OnClickListener getProductDescriptionClickListener() {
        if (productDescriptionClickListener != null)
            return productDescriptionClickListener;

        productDescriptionClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Product product = null;

                // The add button that carries the product tag is found by walking up a fixed
                // number of parents. In list rows that is two levels from the image and three from
                // other views. In tiles it is two levels. Changing the row or tile layout nesting
                // requires changing these counts.
                if (devEnvironment.isPLTypeListItem()) {
                    View rlRootView;
                    if (view instanceof ImageView) {
                        rlRootView = (View) (view.getParent().getParent());
                    } else {
                        rlRootView = (View) (view.getParent().getParent().getParent());
                    }

                    View addBtn = rlRootView.findViewById(R.id.listAddProduct);
                    product = (Product) addBtn.getTag();

                } else if (devEnvironment.isPLTypeTile()) {
                    View rlRootView = (View) (view.getParent().getParent());
                    View addBtn = rlRootView.findViewById(R.id.tileAddProduct);
                    product = (Product) addBtn.getTag();
                }

                // With neither layout type active, product stays null and no popup is shown.
                if (product != null) {

                    AlertDialog.Builder productPopupDialog = new AlertDialog.Builder(ProductsActivity.this);
                    productPopupDialog.setTitle(product.getProductName());

                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int WIDTH = dm.widthPixels;

                    // Both the image and description heights are derived from the screen width,
                    // not its height.
                    final int imageHeight = Utilities.getPercentageValue(new Double(70), new Double(WIDTH)).intValue();
                    final int descHeight = Utilities.getPercentageValue(new Double(30), new Double(WIDTH)).intValue();

                    LinearLayout popupMainLayout = new LinearLayout(ProductsActivity.this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    popupMainLayout.setLayoutParams(layoutParams);

                    popupMainLayout.setOrientation(LinearLayout.VERTICAL);
                    popupMainLayout.setPadding(10, 10, 10, 10);

                    ImageView imageView = new ImageView(ProductsActivity.this);
                    setProductImage(product, imageView);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight));
                    popupMainLayout.addView(imageView);

                    String productDescText = product.getProductDescription();
                    if (productDescText != null && productDescText.compareTo("") != 0) {

                        TextView productDesc = new TextView(ProductsActivity.this);
                        productDesc.setText(productDescText);
                        productDesc.setTextAppearance(ProductsActivity.this, android.R.style.TextAppearance_Medium);
                        productDesc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, descHeight));
                        productDesc.setTypeface(Typeface.DEFAULT_BOLD);
                        productDesc.setGravity(Gravity.CENTER_HORIZONTAL);
                        productDesc.setPadding(5, 5, 5, 5);
                        productDesc.setBackgroundResource(R.drawable.rectangleborder);
                        // The description has a fixed height, so long text scrolls inside it.
                        productDesc.setMovementMethod(new ScrollingMovementMethod());
                        popupMainLayout.addView(productDesc);
                    }

                    productPopupDialog.setView(popupMainLayout);
                    // The popup can be closed only with the Close button.
                    productPopupDialog.setCancelable(false);
                    productPopupDialog.setPositiveButton("Close", null);
                    productPopupDialog.show();
                }
            }
        };

        return productDescriptionClickListener;

    }

    private void populateProductsGrid(GridView productsGridView, ArrayList<Product> productsList) throws PreferencesHandler.SavePreferencesException {
        productsGridView.removeAllViewsInLayout();
        LinearLayout productDisplayArea = (LinearLayout) findViewById(R.id.productDisplayArea);

        LinearLayout productsGridLayout = (LinearLayout) findViewById(R.id.productsGridLayoutWrapper);

        // When the grid wrapper is GONE, the order table resize button's click handler is
        // triggered before the grid is sized.
        if (productsGridLayout.getVisibility() == View.GONE) {
            Button orderTableResizeButton = (Button) findViewById(R.id.resizeOrderTableButton);
            orderTableResizeButton.performClick();
        }

        // If divisions is zero, the integer divisions below throw ArithmeticException. Both
        // callers catch it and show the build-failed alert.
        int divisions = devEnvironment.getProductLayoutDivision();
        ArrayAdapter<Product> productListAdapter;

        if (devEnvironment.isPLTypeTile()) {
            // Sizes use the display area's measured size, which is zero before its first measure
            // pass. Tiles get width/divisions by height/divisions, minus the search bar height.
            // For example, a 720x960 area with 3 divisions and a 60 px bar gives 240x260 tiles.
            int width = productDisplayArea.getMeasuredWidth();
            int height = productDisplayArea.getMeasuredHeight();

            int viewWidth = width / divisions;
            int viewHeight = height / divisions;

            viewHeight = viewHeight - getSearchBarHeight();
            productsGridView.setNumColumns(divisions);

            productListAdapter = getTileAdaptor(productsList, viewWidth, viewHeight);

        } else if (devEnvironment.isPLTypeListItem()) {

            int height = productDisplayArea.getMeasuredHeight();
            // List mode uses one column, and each row is height/divisions. For example, 960 px
            // with 8 divisions gives 120 px rows.
            int viewHeight = height / divisions;

            productsGridView.setNumColumns(1);

            productListAdapter = getListItemAdaptor(productsList, viewHeight);
        } else {
            int width = productDisplayArea.getMeasuredWidth();
            // Button mode uses square cells of width/divisions.
            int viewSize = width / divisions;

            productsGridView.setNumColumns(divisions);

            productListAdapter = getButtonAdaptor(productsList, viewSize);

        }

        productsGridView.setAdapter(productListAdapter);

    }

    /**
     * The line remark is checked before the header remark. Each missing one opens a prompt whose
     * OK calls this method again with the entered text. Prompts therefore chain until every
     * mandatory remark is filled. Both remark arguments must be non-null, because compareTo is
     * called on them.
     */
    private void handleProductRemarkValidation(Product selectedProduct, String trxLineRemark, String trxHeaderRemark, Card purchasedCard) {
        if (selectedProduct.isTrxLineRemarksMandatory() && trxLineRemark.compareTo("") == 0) {
            displayRemarksEntryAlert(selectedProduct, trxLineRemark, trxHeaderRemark, "Enter remarks for product", purchasedCard);
        } else if (selectedProduct.isTrxHeaderRemarksMandatory() && trxHeaderRemark.compareTo("") == 0) {
            displayRemarksEntryAlert(selectedProduct, trxLineRemark, trxHeaderRemark, "Enter remarks for transaction", purchasedCard);
        } else {
            // For a TrxLineWithModifier, the line remark is stored on it and it is added with the
            // given card. Any other product goes through handleSelectedProduct.
            if (selectedProduct instanceof TrxLineWithModifier) {
                TrxLineWithModifier purchasedProduct = (TrxLineWithModifier) selectedProduct;
                purchasedProduct.setRemarks(trxLineRemark);
                addTrxLine(purchasedProduct, purchasedCard, trxHeaderRemark);
            } else {
                handleSelectedProduct(selectedProduct, trxLineRemark, trxHeaderRemark);
            }

        }
    }

    public void displayRemarksEntryAlert(Product selectedProduct, String trxLineRemark, String trxHeaderRemark, String remarksHint, Card card) {
        TalreroAlertDialog remarkEntryPromptBox = new TalreroAlertDialog(this, "Enter Remarks", "");
        final EditText remarkEntryField = new EditText(this);
        // The field is pre-filled only for a TrxLineWithModifier whose hint is exactly "Enter
        // remarks for line" and whose existing line remark is not empty.
        if (selectedProduct instanceof TrxLineWithModifier && remarksHint.compareTo("Enter remarks for line") == 0) {
            if (!Utilities.isNullOrEmpty(trxLineRemark)) {
                remarkEntryField.setText(trxLineRemark);
                remarkEntryField.setSelection(trxLineRemark.length());
            }
        }

        remarkEntryField.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        remarkEntryField.setHint(remarksHint);
        // Remarks are limited to 200 characters.
        remarkEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        remarkEntryPromptBox.setCancelable(false);
        remarkEntryPromptBox.setView(remarkEntryField);
        remarkEntryPromptBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String remarks = remarkEntryField.getText().toString();
                    // Both mandatory flags are checked against this one input, whichever remark
                    // the prompt asks for. An empty input is rejected when either flag is set.
                    if (selectedProduct.isTrxLineRemarksMandatory() && Utilities.isNullOrEmpty(remarks)) {
                        throw new Exception(getResources().getString(R.string.productRemarksMandatory));
                    } else if (selectedProduct.isTrxHeaderRemarksMandatory() && Utilities.isNullOrEmpty(remarks)) {
                        throw new Exception(getString(R.string.enterTrxRemarks));
                    } else {
                        // A selected order row means this prompt edits that row's remarks. The
                        // order table is then rebuilt and no product is added.
                        if (selectedRowLine != null) {
                            selectedRowLine.setRemarks(remarks);
                            createOrderTableLayout();
                            selectedRowLine = null;
                        } else {
                            // The input fills the line remark while a mandatory line remark is
                            // still empty. Otherwise it becomes the header remark. Validation then
                            // runs again with the updated pair.
                            if (selectedProduct.isTrxLineRemarksMandatory() && trxLineRemark.compareTo("") == 0) {
                                handleProductRemarkValidation(selectedProduct, remarks, trxHeaderRemark, card);
                            } else {
                                handleProductRemarkValidation(selectedProduct, trxLineRemark, remarks, card);
                            }
                        }
                    }

                } catch (Exception ex) {
                    TalreroAlertDialog remarksEntryErrorAlertDBox = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.enterRemarksFailedCaption),
                            getResources().getString(R.string.exceptionTitle) + ex.getMessage());
                    remarksEntryErrorAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // After the error alert, the most recently created prompt is shown
                            // again so the user can retry.
                            remarksEntryPromptObject.show();
                        }
                    });
                    remarksEntryErrorAlertDBox.show();
                }
            }
        });
        remarkEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        remarkEntryPromptBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, including Cancel, ends a pending row edit.
                selectedRowLine = null;
            }
        });
        // The created dialog is kept in a field so the error alert's OK can reopen it.
        remarksEntryPromptObject = remarkEntryPromptBox.create();
        remarksEntryPromptObject.show();
    }

}
