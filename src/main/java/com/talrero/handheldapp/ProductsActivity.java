package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PicassoImageCache;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.ModifierSetForDialog;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.ProductWithModifierForDialog;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupDTO;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupList;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.squareup.picasso.Callback;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

    public static final String REQUEST_ACTIVITY_PRODUCT = "ProductActivity";
    public static final String trxRemarksHint = "Enter remarks for transaction";
    public static final String productRemarksHint = "Enter remarks for product";
    public static final String lineRemarksHint = "Enter remarks for line";
    public static final String LEVEL_DEFAULT = "";
    public static final String LEVEl_1 = "->";
    public static final String LEVEl_2 = "-->";
    public static final String LEVEl_NONE = "X";
    public static final int REQUEST_CODE = 1;

    private static NfcAdapter mAdapter;
    private static PendingIntent mPendingIntent;
    private static IntentFilter[] mFilters;
    private BarcodeReader barcodeReader;


    boolean cardReaderReleased;
    boolean barcodeReaderReleased;

    public static final int SUB_REQUEST_CODE_HOME = 1000;
    public static final int SUB_REQUEST_CODE_CHECKOUT = 2000;

    private String posInactiveTimeout;
    private TimerTask screenSaverLoadTask;
    private Timer screenSaverLoadTimer;

    private Date lastUserInteractionTime;

    private TalreroFormatter talreroFormatter;

    private TextView customerNameTextView;

    private HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys = null;

    private DataLoadTask mTask;

    private DeviceEnvironment devEnvironment;
    private DisplayGroupList displayGroupList;
    private PreferencesHandler preferencesHandler;
    private ProductList productList;
    private ModifierSetForDialog selectedModifierSet;
    private ProductWithModifierForDialog selectedProductFD;
    private PicassoImageCache picassoImageCache;
    LinkedHashMap<ModifierSetForDialog, LinkedHashMap<ProductWithModifierForDialog, ProductWithModifierForDialog>> selectedModifiersMap;
    private Transaction transaction;
    private ImageButton refreshButton;
    private Context context;
    /**
     * A value of -1 here and in the fields below means nothing is selected.
     */
    private int selectedProductBtnId = -1;
    private int customer_Id = -1;
    private AlertDialog currentCardInfoAlertOnScreen = null;
    private double variableCardAmount = 0;
    private int modifierQuantityCount = 0;
    private ViewHolder selectedDisplayGroupView = null;
    private int selectedDisplayGroupPosition = -1;
    private View.OnClickListener productButtonClickListener = null;
    private View.OnClickListener productDescriptionClickListener = null;
    private ScrollView comboCategoryScrollView;
    int totalSelectedCategoryProducts = 0;
    private ProductWithModifierForDialog selectedModifierProduct = null;
    /**
     * Tapping the item name toggles the selection checkbox. The checkbox must be child 0 of the
     * TableRow. A disabled checkbox is left unchanged.
     */
    private View.OnClickListener itemNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TableRow tableRow = (TableRow) v.getParent();
            CheckBox selectionCheckBox = (CheckBox) tableRow.getChildAt(0);
            if (selectionCheckBox.isEnabled()) {
                selectionCheckBox.setChecked(!selectionCheckBox.isChecked());
            }
        }
    };
    private TrxLine selectedRowLine = null;
    private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            View selectedRow = view;
            // A long press on the row's checkbox is redirected to its TableRow, so the context
            // menu always belongs to the row.
            if (view instanceof CheckBox) {
                selectedRow = (View) view.getParent();
            }
            // Registering only for this one call and unregistering right after means the context
            // menu opens only through this listener. Returning true consumes the long click.
            registerForContextMenu(selectedRow);
            openContextMenu(selectedRow);
            unregisterForContextMenu(selectedRow);
            return true;
        }
    };
    AlertDialog cartDialogueObject = null;
    private View.OnClickListener removeClickListener = null;
    /**
     * The minus button acts only on lines without modifier sets. The quantity is cast to int, so a
     * fractional quantity is truncated. A quantity of 1 is left as is, so this never takes a line
     * to zero.
     */
    private View.OnClickListener minusButtonClickListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            View parentView = (View) v.getParent();
            TrxLineWithModifier trxLineProduct = (TrxLineWithModifier) parentView
                    .getTag();
            if (!trxLineProduct.hasModifierSets()) {
                int qtyInCart = (int) trxLineProduct.getProductQuantity();
                if (qtyInCart > 1) {
                    handleCartQtyUpdate(trxLineProduct, qtyInCart, qtyInCart - 1);
                }
            }
        }
    };
    /**
     * Unlike minus, plus reads the current quantity from the displayed cartProductQty text, so
     * that field must hold integer text for parseInt. Both buttons need the parent view's tag to
     * be the TrxLineWithModifier.
     */
    private View.OnClickListener plusButtonClickListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            View parentView = (View) v.getParent();
            TrxLineWithModifier trxLineProduct = (TrxLineWithModifier) parentView
                    .getTag();
            if (!trxLineProduct.hasModifierSets()) {
                TextView qtyField = ((TextView) parentView.findViewById(R.id.cartProductQty));
                int qtyInCart = Integer.parseInt(qtyField.getText().toString());
                handleCartQtyUpdate(trxLineProduct, qtyInCart, qtyInCart + 1);
            }
        }
    };
    AlertDialog remarksEntryPromptObject;
    AlertDialog quantityEntryPromptObject;
    RelativeLayout.LayoutParams qtyViewParams;
    AlertDialog upSellProductAlertObject;
    LinearLayout alertMainLayout;
    AlertDialog modifierSelectorAlertObject;
    HashMap<ProductWithModifier, Integer> selectedComboProductsList;

    LinearLayout productLayout;
    RelativeLayout upSellProductLayout;
    LinearLayout upSellAlertMainLayout;
    AlertDialog categoryProductsAlertObject;
    private CardReader cardReader;
    private Toast cardProgressToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productsscreen);
        // Any failure while setting up the screen becomes one alert. Prefixing "" turns a null
        // exception message into the text "null" instead of passing null.
        try {
            context = getApplicationContext();

            preferencesHandler = new PreferencesHandler(context);
            devEnvironment = new DeviceEnvironment(context);
            talreroFormatter = new TalreroFormatter(this);
            getWindow().setSoftInputMode(2);
            // 48 is SOFT_INPUT_ADJUST_NOTHING: the keyboard overlays the layout instead of
            // resizing it.
            getWindow().setSoftInputMode(48);

            if (devEnvironment.isCustomerMode()) {
                findViewById(R.id.iconFoundationConfig).setVisibility(View.GONE);
                findViewById(R.id.iconFoundationLogOut).setVisibility(View.GONE);
            }

            populateLayoutButtons();

            populateLayoutTemplate();

            String trxCardSelected = preferencesHandler.getSharedPreferenceValue(171);
            String cardNumber = preferencesHandler.getSharedPreferenceValue(5);

            // A missing "Transaction" extra makes the call on null throw. Recovery builds a fresh
            // transaction: a blank one when no card choice is stored or the choice is "New Card",
            // otherwise one bound to the stored card number.
            try {
                transaction = (Transaction) getIntent().getSerializableExtra("Transaction");
                transaction.convertGsonToList();
            } catch (NullPointerException e) {
                if (Utilities.isNullOrEmpty(trxCardSelected) || trxCardSelected.compareTo("New Card") == 0) {
                    transaction = new Transaction();
                } else {
                    transaction = new Transaction(cardNumber);
                }
            }

            // getExtras() is null when the intent carries no extras at all, so that case lands
            // here. A missing key alone just yields null.
            try {
                answeredSurveys = (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>) getIntent().getExtras().getSerializable("Answered survey");
            } catch (NullPointerException ne) {
                answeredSurveys = null;
            }

            refreshButton = (ImageButton) findViewById(R.id.refreshButton);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        handleRefreshButton();
                    } catch (PreferencesHandler.SavePreferencesException e) {
                        e.printStackTrace();
                    }
                }
            });

            TextView labelProductCardDetails = (TextView) findViewById(R.id.labelProductCardDetails);
            labelProductCardDetails.setText(getResources().getString(R.string.cardNumber) + " " + cardNumber);

            picassoImageCache = new PicassoImageCache(this);
            posInactiveTimeout = preferencesHandler.getSharedPreferenceValue(156);
            // This starts a fixed chain. Display groups load first, then handleDisplayGroupLists
            // calls fetchProducts, and handleProductDetailsServerCall finally builds the screen.
            // Products are requested only after display groups succeed.
            fetchDisplayGroups();
            String currentCustomerName = preferencesHandler.getSharedPreferenceValue(217);
            if (!currentCustomerName.isEmpty()) {
                customerNameTextView.setText(currentCustomerName);
            }
        } catch (Exception e) {
            TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.screenLoadFailedCaption), (""+e.getMessage()));
            screenLoadFailedAlert.show();
        }
    }

    /**
     * The display groups cached under preference 124 are passed to the task. The same key is
     * rewritten with the fresh list after a successful load.
     */
    private void fetchDisplayGroups() throws PreferencesHandler.SavePreferencesException {
        String displayGroupGsonString = preferencesHandler.getSharedPreferenceValue(124);
        FetchDisplayGroup fetchDisplayGroup = new FetchDisplayGroup();
        fetchDisplayGroup.execute(devEnvironment.getMacId(), preferencesHandler.getSharedPreferenceValue(0), displayGroupGsonString);
    }

    /**
     * A Button gets the product's colours as well as its image. An ImageView is reset to the
     * default image first, so something is shown while the download runs or when the product has
     * no image name.
     */
    private void setProductImage(final Product prodObj, final View imageHolderReference) {
        try {
            if (imageHolderReference instanceof Button) {
                Button productButton = (Button) imageHolderReference;
                setViewStyle(productButton, prodObj.getButtonColor(), prodObj.getTextColor());
            } else {
                ImageView productImage = (ImageView) imageHolderReference;
                productImage.setImageResource(R.drawable.default_product_image);
            }
            setViewImage(imageHolderReference, prodObj.getProductImageFileName());
        } catch (Exception ex) {
            TalreroAlertDialog imageLoadErrorAlertBox = new TalreroAlertDialog(this, getResources().getString(R.string.productImageLoadFailedCaption), (""+ex.getMessage()));
            imageLoadErrorAlertBox.show();
        }
    }

    /**
     * The cast works for buttons too, since Button is a TextView. Only a non-empty image name
     * triggers a download.
     */
    private void setDisplayGroupImage(DisplayGroupDTO displayGroup, View imageHolderReference) {
        try {
            setViewStyle((TextView) imageHolderReference, displayGroup.getButtonColor(), displayGroup.getTextColor());
            if (displayGroup.getImageFileName() != null && displayGroup.getImageFileName().compareTo("") != 0)
                setViewImage(imageHolderReference, displayGroup.getImageFileName());

        } catch (Exception ex) {
            TalreroAlertDialog imageLoadErrorAlertBox = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.displayGroupImageLoadFailedCaption), (""+ex.getMessage()));
            imageLoadErrorAlertBox.show();
        }
    }

    /**
     * Button extends TextView, so the Button check must come first or buttons would take the
     * TextView branch. Any other view is cast to ImageView. A null or empty name loads nothing,
     * and the view keeps its current look.
     */
    private void setViewImage(final View imageHolderReference, String imageName) throws Server.ServerException {
        if (imageName != null && imageName.compareTo("") != 0) {
            String imageSource = PicassoImageCache.getImageDownloadPath(new Server(ProductsActivity.this), imageName);
            if (imageHolderReference instanceof Button) {
                picassoImageCache.loadImage((Button) imageHolderReference, imageSource, false);
            } else if (imageHolderReference instanceof TextView) {
                picassoImageCache.loadImage((TextView) imageHolderReference, imageSource, false);
            } else {
                picassoImageCache.loadImage((ImageView) imageHolderReference, imageSource, R.drawable.default_product_image, -1, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    // On a failed download, the ImageView falls back to the default product image
                    // rather than staying blank.
                    @Override
                    public void onError() {
                        ((ImageView) imageHolderReference).setImageResource(R.drawable.default_product_image);
                    }
                });
            }
        }
    }

    public GridView getProductsGrid() {
        GridView productsGrid = new GridView(this);
        productsGrid.setId(R.id.productsGrid);
        // A height of 0 with weight 1 makes the grid fill whatever vertical space the search bar
        // leaves.
        LinearLayout.LayoutParams productsGridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        productsGrid.setLayoutParams(productsGridLayoutParams);
        productsGrid.setGravity(Gravity.CENTER);
        productsGrid.setVerticalSpacing(getResources().getInteger(R.integer.ProductsActivity_Product_Grid_Spacing));
        productsGrid.setHorizontalSpacing(getResources().getInteger(R.integer.ProductsActivity_Product_Grid_Spacing));
        return productsGrid;
    }

    /**
     * The table sits in a vertical ScrollView inside a HorizontalScrollView, so a wide, long order
     * can scroll both ways.
     */
    public LinearLayout getOrderTable(LinearLayout.LayoutParams productLayoutParams) {
        LinearLayout orderTableWrapper = new LinearLayout(this);
        orderTableWrapper.setId(R.id.orderRelLytWrapper);
        orderTableWrapper.setLayoutParams(productLayoutParams);

        HorizontalScrollView orderTableScrollViewHoriz = new HorizontalScrollView(this);
        orderTableScrollViewHoriz.setId(R.id.orderTableLayoutHScrollView);
        LinearLayout.LayoutParams orderTableScrollViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        orderTableScrollViewHoriz.setLayoutParams(orderTableScrollViewLayoutParams);

        ScrollView orderTableScrollViewVert = new ScrollView(this);
        orderTableScrollViewVert.setId(R.id.orderTableLayoutVScrollView);
        LinearLayout.LayoutParams orderTableScrollViewLayoutParamsVert = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        orderTableScrollViewVert.setLayoutParams(orderTableScrollViewLayoutParamsVert);

        TableLayout orderTableLayout = new TableLayout(this);
        orderTableLayout.setBackgroundColor(Color.GRAY);
        orderTableLayout.setId(R.id.orderTableLayout);
        LinearLayout.LayoutParams orderTableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        orderTableLayout.setLayoutParams(orderTableLayoutParams);

        orderTableScrollViewVert.addView(orderTableLayout);
        orderTableScrollViewHoriz.addView(orderTableScrollViewVert);
        orderTableWrapper.addView(orderTableScrollViewHoriz);
        return orderTableWrapper;
    }

    /**
     * Both resize buttons share one listener, and resizeLayout receives the clicked view. Only the
     * minimize button gets a left margin, which spaces it from the maximize button.
     */
    public LinearLayout getResizeButtonsLayout() {
        LinearLayout resizeButtonsLayout = new LinearLayout(this);
        resizeButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        resizeButtonsLayout.setPadding(0, 5, 0, 5);
        Button maximizeOrderTableButton = getStandardButton(R.style.MaximizeButtonStyle);
        maximizeOrderTableButton.setId(R.id.resizeOrderTableButton);
        setButtonWeight(maximizeOrderTableButton);
        maximizeOrderTableButton.setBackgroundResource(R.color.ProductActivity_minimize_button_background);
        Button minimizeOrderTableButton = getStandardButton(R.style.MinimizeButtonStyle);
        minimizeOrderTableButton.setId(R.id.resizeProductsLayoutButton);
        setButtonWeight(minimizeOrderTableButton);
        minimizeOrderTableButton.setBackgroundResource(R.color.ProductActivity_minimize_button_background);
        // This cast relies on setButtonWeight having given the button LinearLayout params. Without
        // them, setMargins would fail.
        LinearLayout.LayoutParams resizeOrderTableParams = (LinearLayout.LayoutParams) minimizeOrderTableButton.getLayoutParams();
        resizeOrderTableParams.setMargins(getResources().getInteger(R.integer.ProductsActivity_Product_Grid_Spacing), 0, 0, 0);
        minimizeOrderTableButton.setLayoutParams(resizeOrderTableParams);
        View.OnClickListener resizeOrderTableClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resizeLayout(v);
            }
        };
        maximizeOrderTableButton.setOnClickListener(resizeOrderTableClickListener);
        minimizeOrderTableButton.setOnClickListener(resizeOrderTableClickListener);
        resizeButtonsLayout.addView(maximizeOrderTableButton);
        resizeButtonsLayout.addView(minimizeOrderTableButton);
        return resizeButtonsLayout;
    }

    /**
     * searchBarDisplayState is a View visibility constant. The search text is single-line and
     * capped at 25 characters.
     */
    public LinearLayout getProductGridLayout(ViewGroup.LayoutParams rootLayoutParams, int searchBarDisplayState) {
        LinearLayout productsGridLayoutWrapper = new LinearLayout(this);
        productsGridLayoutWrapper.setId(R.id.productsGridLayoutWrapper);
        productsGridLayoutWrapper.setLayoutParams(rootLayoutParams);
        productsGridLayoutWrapper.setLayoutParams(rootLayoutParams);
        productsGridLayoutWrapper.setOrientation(LinearLayout.VERTICAL);

        EditText productsSearchButton = new EditText(this);
        productsSearchButton.setId(R.id.productsSearchButton);
        LinearLayout.LayoutParams editTextSearchButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.ProductActivity_productSearchBar_width));
        editTextSearchButtonParams.setMargins(0, 0, 0, getResources().getInteger(R.integer.ProductsActivity_Product_Grid_Spacing));
        productsSearchButton.setLayoutParams(editTextSearchButtonParams);
        productsSearchButton.setBackgroundColor(Color.parseColor("#ffc9c9c9"));
        productsSearchButton.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(android.R.drawable.ic_menu_search), null, null, null);
        productsSearchButton.setHint(R.string.searchProduct);
        productsSearchButton.setMaxLines(1);
        productsSearchButton.setInputType(InputType.TYPE_CLASS_TEXT);
        productsSearchButton.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        productsSearchButton.setTextColor(Color.BLACK);
        productsSearchButton.setVisibility(searchBarDisplayState);
        GridView productsGrid = getProductsGrid();
        productsGridLayoutWrapper.addView(productsSearchButton);
        productsGridLayoutWrapper.addView(productsGrid);
        return productsGridLayoutWrapper;
    }

    /**
     * The height is 0 when the field is absent or not VISIBLE, including INVISIBLE. It is also 0
     * before the first layout pass.
     */
    public int getSearchBarHeight() {
        int height = 0;
        EditText productsSearchButton = ((EditText) findViewById(R.id.productsSearchButton));
        if (productsSearchButton != null && productsSearchButton.getVisibility() == View.VISIBLE)
            height = productsSearchButton.getHeight();
        return height;
    }

    /**
     * With forDisplay, the currency symbol is prefixed. If formatting fails, the fallback is the
     * raw double with no symbol, e.g. 12.5 gives "12.5".
     */
    public String getFormattedProductPrice(Double price, boolean forDisplay) {
        String formattedPrice;
        try {
            String currencySymbol = forDisplay ? talreroFormatter.getCurrencySymbol() : "";
            formattedPrice = currencySymbol + talreroFormatter.formatAmount(price);
        } catch (TalreroFormatter.TalreroFormatException e) {
            formattedPrice = String.valueOf(price);
        }
        return formattedPrice;
    }

    /**
     * A status other than "OK" is shown as the alert text. An empty list counts as a failure too,
     * and in both cases the cache is not updated and products are never fetched.
     */
    private void handleDisplayGroupLists(String status, DisplayGroupList newDisplayGroupList) {
        try {
            if (status.compareTo("OK") == 0) {
                if (newDisplayGroupList.size() == 0) {
                    throw new Exception(getResources().getString(R.string.displayGroupNotConfigured));
                }
                preferencesHandler.saveSharedPrefProperty(124, newDisplayGroupList.getGsonString());
                fetchProducts();
            } else {
                throw new Exception(status);
            }
        } catch (Exception e) {
            TalreroAlertDialog displayGroupFetchFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.displayGroupFetchFailedCaption), (""+e.getMessage()));
            displayGroupFetchFailed.show();
        }
    }

    private void fetchProducts() throws PreferencesHandler.SavePreferencesException {
        String productsGsonString = preferencesHandler.getSharedPreferenceValue(164);
        // This sends the current device time with no milliseconds and no time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        FetchProductDetailsTask fetchProducts = new FetchProductDetailsTask();
        fetchProducts.execute(devEnvironment.getMacId(), preferencesHandler.getSharedPreferenceValue(5), preferencesHandler.getSharedPreferenceValue(0), dateFormat.format(new Date()), productsGsonString);
    }

    /**
     * This assumes productList was filled by the task before the callback. The product cache (164)
     * is saved before the screen is built. The barcode reader is initialised here only when no
     * transaction details have to be fetched.
     */
    private void handleProductDetailsServerCall(String status) {
        try {
            if (status.compareTo("OK") == 0) {
                if (productList.size() == 0) {
                    throw new Exception(getResources().getString(R.string.productsNotConfigured));
                }
                preferencesHandler.saveSharedPrefProperty(164, productList.getGsonString());

                setSearchBarWatcher();
                populateDisplayGroup();

                scheduleTimerTask();
                if (transaction.isFetchTrxDetails()) {
                    fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0),
                            devEnvironment.getMacId(),
                            null,
                            transaction.getRemarks());
                } else {
                    createOrderTableLayout();
                    initialiseBarcodeReader();
                }
            } else {
                throw new Exception(status);
            }
        } catch (Exception e) {
            TalreroAlertDialog productListFetchFailedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.productFetchFailedCaption), (""+e.getMessage()));
            productListFetchFailedAlert.show();
        }
    }

    /**
     * The display group is stored as the tag of the title TextView, not of the item view.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private TextView itemTitle;

        public ViewHolder(View v) {
            super(v);
            itemTitle = (TextView) v.findViewById(R.id.displayGroupListItem);
        }

        public void setTitle(String title) {
            itemTitle.setText(title);
        }

        public void setTag(DisplayGroupDTO displayGroupDTO) {
            itemTitle.setTag(displayGroupDTO);
        }
    }
}
