package com.talrero.handheldapp;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.talrero.commonactivitieslibrary.ScreenSaverActivity;
import com.talrero.parafaithhlibrary.barcode.AdyenBarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader.BarcodeReaderException;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.barcode.PDABarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReader.InvalidCardReaderRequestException;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.card.CardReaderWriter;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.card.ReadWriteCard;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler.SavePreferencesException;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PicassoImageCache;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.isActive.IsActive;
import com.talrero.parafaithhlibrary.product.ComboProduct;
import com.talrero.parafaithhlibrary.product.ComboProductWithModifier;
import com.talrero.parafaithhlibrary.product.ModifierSetForDialog;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.product.ProductWithModifierForDialog;
import com.talrero.parafaithhlibrary.product.ProductsFilterParams;
import com.talrero.parafaithhlibrary.product.SelectedCategoryProductWithModifier;
import com.talrero.parafaithhlibrary.product.category.ComboProductCategory;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupDTO;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupList;
import com.talrero.parafaithhlibrary.product.modifier.PurchasableModifierSet;
import com.talrero.parafaithhlibrary.restservice.transaction.TransactionLinesDTO;
import com.talrero.parafaithhlibrary.screensaver.ScreenSaverList;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TrxComboCategory;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;
import com.talrero.parafaithhlibrary.waiver.CustomerSearchParams;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDetailsDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;
import com.squareup.picasso.Callback;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * Perform the following functions:
 *          Choose Product and add to the transaction. Products which have
 *                      modifier and modifier sets will be processed accordingly
 *          Update quantity of a product on base / combo
 *          Reduce quantity of / Remove a product from the transaction
 *          Fetch customer survey details
 * </p>
 */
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
    /**
     * These flags make releasing idempotent, because the exit handlers and onDestroy can both call
     * releaseReaders.
     */
    boolean cardReaderReleased, barcodeReaderReleased;

    public static final int SUB_REQUEST_CODE_HOME = 1000;
    public static final int SUB_REQUEST_CODE_CHECKOUT = 2000;

    private String posInactiveTimeout;
    private TimerTask screenSaverLoadTask;
    private Timer screenSaverLoadTimer;

    private Date lastUserInteractionTime;

    private TalreroFormatter talreroFormatter;

    //***********************************Customer Details*******************************************//
    private TextView customerNameTextView;

    private HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys = null;

    private DataLoadTask mTask;

    private DeviceEnvironment devEnvironment;
    private DisplayGroupList displayGroupList;
    private PreferencesHandler preferencesHandler; //Library class to get values from the app preferences
    private ProductList productList; //List of products
    private ModifierSetForDialog selectedModifierSet;
    private ProductWithModifierForDialog selectedProductFD;
    private PicassoImageCache picassoImageCache;
    LinkedHashMap<ModifierSetForDialog, LinkedHashMap<ProductWithModifierForDialog, ProductWithModifierForDialog>> selectedModifiersMap;
    private Transaction transaction;
    private ImageButton refreshButton;
    private Context context;
    /**
     * This is an index into productList, taken from productList.indexOf, not a view id. -1 means
     * nothing is selected. Every cancel and failure path sets it back to -1.
     */
    private int selectedProductIndex = -1;
    /**
     * -1 means no customer has been returned from registration.
     */
    private int customer_Id = -1;
    private AlertDialog currentCardInfoAlertOnScreen = null; //reference to the Dialogue box that is displayed when any marketing product having cards has been selected
    /**
     * Written only after a non-empty, non-zero amount has been parsed in the variable card dialog.
     */
    private double variableCardAmount = 0; //captures value entered in Variable Recharge Amount dialogue box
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
    AlertDialog cartDialogueObject = null; //Alert Dialogue box object when cart screen is displayed in customer mode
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
    /**
     * Maps each chosen product to its entered quantity. The text watcher below only stores
     * quantities other than zero.
     */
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

    /**
     * Asks for a quantity for a group meal combo. ProcessComboTask gets the quantity here as the
     * typed String, while the direct combo path passes the Integer 1.
     */
    private void displayQuantityAlert(final Product selectedProduct, String quantityHint, final String trxLineRemark, final String trxHeaderRemark) {
        TalreroAlertDialog quantityEntryPromptBox = new TalreroAlertDialog(this, getResources().getString(R.string.comboProductSelected), "");
        final EditText quantityEntryField = new EditText(this);
        quantityEntryField.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        quantityEntryField.setHint(quantityHint);
        quantityEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        quantityEntryPromptBox.setCancelable(false);
        quantityEntryPromptBox.setView(quantityEntryField);
        quantityEntryPromptBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Only an empty entry is rejected here. Any digit string goes to the task as
                    // typed.
                    if(!Utilities.isNullOrEmpty(quantityEntryField.getText().toString())) {
                        ProcessComboTask processComboTask = new ProcessComboTask();
                        processComboTask.execute(quantityEntryField.getText().toString(), selectedProduct, trxLineRemark, trxHeaderRemark);
                    } else {
                        throw new Exception(getResources().getString(R.string.validate_user_error));
                    }
                } catch (final Exception e) {
                    TalreroAlertDialog quantityEntryErrorAlertDBox = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.enterQuantityFailedCaption), "Exception : " + e.getMessage());
                    quantityEntryErrorAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button click has already dismissed the prompt. The stored prompt
                            // is shown again so the user can re-enter without selecting the
                            // product again.
                            quantityEntryPromptObject.show();
                        }
                    });
                    quantityEntryErrorAlertDBox.show();
                }
            }
        });
        quantityEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        quantityEntryPromptObject = quantityEntryPromptBox.create();
        quantityEntryPromptObject.show();
    }

    //Called when the user selects any product from the screen
    private void handleSelectedProduct(final Product selectedProduct, final String trxLineRemark, final String trxHeaderRemark)
    {
        try {
            // If the product is not in productList this is -1, which is the same value as "nothing
            // selected".
            final int buttonIndex = productList.indexOf(selectedProduct);
            // Card products wait for a card or an amount before any line is added. The selected
            // index is stored so the read handlers know which product the card is for.
            if (selectedProduct.isCardProduct()) //if selected product is a card product, display Dialogue box asking for Tap Card
            {
                // A variable card needs an amount first. The readers start only after a non-zero
                // amount is entered. On error the amount dialog is already closed, so the product
                // must be selected again.
                if (selectedProduct.getProductType().compareTo("VARIABLECARD") == 0) {
                    TalreroAlertDialog variableAmountAlert = new TalreroAlertDialog(this, getResources().getString(R.string.enterVariableAmount), "");
                    final EditText variableAmountEntryField = new EditText(this);
                    variableAmountEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    variableAmountAlert.setView(variableAmountEntryField);
                    variableAmountAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String variableAmount = variableAmountEntryField.getText().toString();
                                if (variableAmount.compareTo("") != 0) {
                                    // This local shadows the field of the same name, so the field
                                    // is written through ProductsActivity.this.
                                    Double variableCardAmount = Double.parseDouble(variableAmount);
                                    if (variableCardAmount != 0) {
                                        ProductsActivity.this.variableCardAmount = variableCardAmount;
                                        ProductsActivity.this.selectedProductIndex = buttonIndex;
                                        startCardReaders();
                                    } else {
                                        throw new Exception(getResources().getString(R.string.AmountInvalidMsg));
                                    }
                                } else {
                                    throw new Exception(getResources().getString(R.string.AmountInvalidMsg));
                                }
                            } catch (Exception e) {
                                TalreroAlertDialog invalidAmountAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.VariableRechargeErrorCaption), "" + e.getMessage());
                                invalidAmountAlert.show();
                            }
                        }
                    });
                    variableAmountAlert.setNegativeButton(R.string.cancel, null);
                    variableAmountAlert.setCancelable(false);
                    variableAmountAlert.show();
                } else if (selectedProduct.isAutoGenerateCardNumber() && (selectedProduct.getProductType().compareTo("NEW") == 0 || selectedProduct.getProductType().compareTo("CARDSALE") == 0)) {
                    selectedProductIndex = buttonIndex;
                    checkForUpsell(null);
                } else {
                    selectedProductIndex = buttonIndex;
                    startCardReaders();
                }
            }

            // This is a separate check, not an else of the card branch. A card product whose type
            // is MANUAL or COMBO would pass through both.
            if (selectedProduct.getProductType().compareTo("MANUAL") == 0 ||
                    selectedProduct.getProductType().compareTo("COMBO") == 0)
            {
                try {
                    // Stops a card search left running by an earlier card product, so a late tap
                    // is not applied to this product. Errors are ignored so the selection still
                    // goes ahead.
                    if (cardReader != null && cardReader.getCardReaderStatus()) {
                        cardReader.stopCardSearch();
                    }
                } catch (Exception e) { //no implementation required. Just capturing to prevent from stopping exec
                }

                selectedProductIndex = buttonIndex; // allocate the recently tapped button index to the member variable

                if (selectedProduct instanceof ProductWithModifier) {
                    ProcessProductWithModifierTask processProductWithModifierTask = new ProcessProductWithModifierTask();
                    // Products with modifiers always start at quantity 1. Combos use 1 too, unless
                    // a group meal asks for the quantity.
                    processProductWithModifierTask.execute(1, selectedProduct, null, trxLineRemark, trxHeaderRemark);
                } else if (selectedProduct instanceof ComboProduct) {
                    if (selectedProduct.isGroupMeal && selectedProduct.quantityPrompt) {
                        displayQuantityAlert(selectedProduct, getResources().getString(R.string.enterQuantityForTransaction), trxLineRemark, trxHeaderRemark);
                    } else {
                        ProcessComboTask processComboTask = new ProcessComboTask();
                        processComboTask.execute(1, selectedProduct, trxLineRemark, trxHeaderRemark);
                    }
                }
            }
        }
        catch(Exception e)
        {
            selectedProductIndex = -1; // clear the member variable on a failure
            TalreroAlertDialog productConversionFailed = new TalreroAlertDialog(this, getResources().getString(R.string.productSelectionFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            productConversionFailed.show();
        }
    }
    /**
     * Both readers are initialised before the tap dialog is built. If any step fails, the
     * selection is cleared, the card reader is stopped, and the error dialog becomes the tracked
     * on-screen dialog.
     */
    private void startCardReaders() throws CardReader.InvalidCardReaderRequestException {
        try {
            initialiseCardReader();
            initialiseBarcodeReader();

            //To Setup the layout in Alert Dialog Box
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(32, 32, 32, 32);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            // Adding a caption to the Dialog box
            TextView caption = new TextView(this);
            caption.setText(getResources().getString(R.string.cardTapScanCaption)); // tap or scan text...
            caption.setTextSize(16);
            caption.setTextColor(getResources().getColor(android.R.color.white));
            caption.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            caption.setPadding(0, 0, 0, 20);

            layout.addView(caption);

            // Adding a Image button to the dialog box.
            ImageButton cardTapButton = new ImageButton(this);
            cardTapButton.setImageResource(R.drawable.ic_tap_card);
            cardTapButton.setBackgroundColor(Color.TRANSPARENT);
            cardTapButton.setAdjustViewBounds(true);
            cardTapButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(250, 250);
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardTapButton.setLayoutParams(buttonParams);
            layout.addView(cardTapButton);
            cardTapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOnCardIBTap(v);
                }
            });

            final TalreroAlertDialog tapCardAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.cardProductSelectedCaption), "");
            tapCardAlertDBox.setView(layout);
            // Manual card entry is offered only when preference 221 is "Y". Preference 222
            // supplies the expected card number length.
            if (preferencesHandler.getSharedPreferenceValue(221).equalsIgnoreCase("Y")) {
                //An input field to take the card number through keyboard
                final String textFieldLength = preferencesHandler.getSharedPreferenceValue(222);
                final EditText manulCardEntryTextField = new EditText(this);
                manulCardEntryTextField.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                // With an empty length there is no filter, and the watcher below never submits. A
                // non-numeric length throws here, before the watcher is attached, and lands in the
                // startup error dialog.
                if (!textFieldLength.isEmpty()) {
                    manulCardEntryTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(textFieldLength))});
                }

                manulCardEntryTextField.setHint("Tap Card Number");
                manulCardEntryTextField.setInputType(InputType.TYPE_CLASS_TEXT);
                manulCardEntryTextField.requestFocus();
                layout.addView(manulCardEntryTextField);

                TextWatcher mTextEditorWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The number is submitted as soon as the text reaches the configured
                        // length. With a length of 10 it fires on the 10th character, and the
                        // filter keeps it from going past 10. Deleting a character and typing one
                        // again submits again.
                        if (!textFieldLength.isEmpty() && s.length() >= Integer.parseInt(textFieldLength)) {
                            try {
                                handleCardNumber(manulCardEntryTextField.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                manulCardEntryTextField.addTextChangedListener(mTextEditorWatcher);
            }

            // added for Adyen scanner to listen the scan without tapping EditText field
            tapCardAlertDBox.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean isKeyPressed = false;
                    // Only key-down starts a scan, so one press does not start two tasks on its
                    // down and up events. Scanner keys are consumed; other keys fall through to
                    // the dialog's default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (AdyenBarcodeReader.isValidScannerKey(keyCode)) {
                            isKeyPressed = true;
                            ReadAdyenBarcodeAsyncTask readAdyenBarcodeTask = new ReadAdyenBarcodeAsyncTask();
                            readAdyenBarcodeTask.execute();
                        }
                    }
                    return isKeyPressed;
                }
            });

            // The positive slot carries the Cancel label. By the time it can be clicked,
            // currentCardInfoAlertOnScreen has already been set to this dialog.
            tapCardAlertDBox.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    selectedProductIndex = -1;
                    currentCardInfoAlertOnScreen.dismiss();
                }
            });

            final Dialog dialog = tapCardAlertDBox.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The dialog was created with an empty message, so the message view may be
                    // absent; it is null-checked. Touching it starts an Adyen NFC read.
                    TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setClickable(true);
                        messageView.setFocusable(true);
                        messageView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // KeyEvent.ACTION_DOWN and MotionEvent.ACTION_DOWN share the value
                                // 0, so this matches a touch-down.
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (devEnvironment.isCardReaderAdyen()) {
                                        AdyenNFCCardTask adyenNFCCardTask = new AdyenNFCCardTask();
                                        adyenNFCCardTask.execute();
                                    }
                                }
                                // Returns false so the touch is not consumed and normal handling
                                // continues.
                                return false;
                            }
                        });
                    }
                }
            });

            dialog.show();
            // Stored after show(). The Cancel button depends on this reference to dismiss the
            // dialog.
            currentCardInfoAlertOnScreen = (AlertDialog) dialog;
        } catch (Exception ex) {
            selectedProductIndex = -1;
            stopCardReader();
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), "" + ex.getMessage());
            currentCardInfoAlertOnScreen = cardReaderValidationDBox.show();
        }
    }

    /**
     * Each tap releases the current reader and gets a new one from the factory. HF NFC needs
     * setupIntent before the search starts. Reader errors are only printed, and no dialog is shown.
     */
    public void handleOnCardIBTap(View v) {
        try {
            releaseCardReader();
            CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
            cardReader = cardReaderFactory.getReaderInstance();
            cardReaderReleased = false;
            if (devEnvironment.isCardReaderHFNFC()) {
                setupIntent();
                cardReader.startCardSearch();
            } else if (devEnvironment.isCardReaderAdyen()) {
                AdyenNFCCardTask adyenNFCCardTask = new AdyenNFCCardTask();
                adyenNFCCardTask.execute();
            } else {
                cardReader.startCardSearch();
            }
        } catch (CardReaderFactory.CardReaderFactoryException e) {
            e.printStackTrace();
        } catch (CardReader.InvalidCardReaderRequestException e) {
            e.printStackTrace();
        }
    }

    //Setting the search view field - clearing text, focus and hiding the keypad
    private void clearSearchViewFocus(EditText searchView) {
        searchView.setText("");
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    //Applies background and text colours given as "r,g,b" strings, falling back to defaults
    private void setViewStyle(TextView button, String bgColor, String txtColor) {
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

    private void createOrderTableLayout() {
        // In customer mode the cart dialog is refreshed only while it is showing; otherwise only
        // the cart button count changes. Other modes rebuild the order table.
        if (devEnvironment.isCustomerMode()) {
            if (cartDialogueObject != null && cartDialogueObject.isShowing()) {
                populateCartLayout((LinearLayout) cartDialogueObject.findViewById(R.id.cartMainView));
            }
            else
            {
                updateCartCount();
            }
        }
        else
        {
            populateOrderTableLayout((TableLayout) findViewById(R.id.orderTableLayout));
        }
    }

    private void updateCartCount()
    {
        Button cartButton = (Button) findViewById(R.id.displayCart);
        if (cartButton != null)
        {
            String labelCart = getResources().getString(R.string.cart);
            if (transaction != null){
                // With three lines the label reads as the cart string followed by "(3)".
                labelCart += "(" + transaction.getLineCount() + ")";
            }
            cartButton.setText(labelCart);
        }
    }

    //Calculates the column space based on the table width
    private int getOrderColumnSpace(TableLayout orderTableLayout, int percentageValue) {
        //Width of the table wrapper; Utilities class returns the given percentage of it
        LinearLayout orderTableWrapper = (LinearLayout) orderTableLayout.getParent().getParent().getParent(); //TableLayoutWrapper inside LinearLayout
        int tableWidth = orderTableWrapper.getWidth();

        // Example: a width of 800 and a value of 40 gives 320.
        int value = Utilities.getPercentageValue(new Double(tableWidth), new Double(percentageValue)).intValue();
        return value;
    }

    //Generates dynamic table for order display
    private void populateOrderTableLayout(TableLayout orderTableLayout) {
        //Header Row for Table to display Item, Qty & Price captions
        orderTableLayout.removeAllViews(); //Clear all the existing views

        //To set column names ex. Item, Qty
        TableRow.LayoutParams tableRowHeaderLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TableRow tableHeaderRow = new TableRow(this);
        tableHeaderRow.setLayoutParams(tableRowHeaderLayoutParams);

        //set caption for the first field Name but use a check box without any caption to enable the look of the table is consistent
        CheckBox itemName = new CheckBox(this);
        itemName.setButtonDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.setMargins(2, 2, 2, 2);
        itemName.setLayoutParams(params);
        itemName.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Name_Column_Spacing)));
        itemName.setText(R.string.item);
        itemName.setTypeface(null, Typeface.BOLD);
        itemName.setTextSize(15);
        itemName.setBackgroundColor(Color.WHITE);
        itemName.setTextColor(Color.BLACK);
        itemName.setEnabled(false);
        itemName.setClickable(false);
        tableHeaderRow.addView(itemName);

        //set caption for Quantity field
        TextView headerTextView = createHeaderTextViewObject(getResources().getString(R.string.qty));
        headerTextView.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Qty_Column_Spacing)));
        tableHeaderRow.addView(headerTextView);

        //set caption for Price field
        headerTextView = createHeaderTextViewObject(getResources().getString(R.string.price));
        headerTextView.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Price_Column_Spacing)));
        tableHeaderRow.addView(headerTextView);

        //set table Header Row. Remaining rows of table will be populated by updateOrderTable function
        orderTableLayout.addView(tableHeaderRow);

        //Order table will be updated with the values always to maintain consistency
        updateOrderTable(orderTableLayout);
    }

    private TextView createHeaderTextViewObject(String textToDisplay) {
        TextView textViewField = applyEffectsToView(new TextView(this));
        // The cast holds because applyEffectsToView always sets TableRow.LayoutParams. The 2px
        // margins here replace the 1px ones set there.
        TableRow.LayoutParams params = (TableRow.LayoutParams) textViewField.getLayoutParams();
        params.setMargins(2, 2, 2, 2);
        textViewField.setLayoutParams(params);
        textViewField.setText(textToDisplay);
        textViewField.setTypeface(null, Typeface.BOLD);
        return textViewField;
    }

    private TextView applyEffectsToView(TextView view)
    {
        TextView viewField = (TextView) view;
        TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rowElementsLytParam.setMargins(1, 1, 1, 1);
        viewField.setLayoutParams(rowElementsLytParam);
        viewField.setBackgroundColor(Color.WHITE);
        view.setTextColor(Color.BLACK);
        viewField.setGravity(Gravity.CENTER);
        viewField.setTextSize(15);
        viewField.setPadding(10, 5, 10, 5);

        return viewField;
    }

    //Proceed to Transaction screen
    public void handleNextButtonClick(View view) {
        try {
            proceedToTransactionScreen();
        } catch (Exception e) {
            TalreroAlertDialog handleNextFailed = new TalreroAlertDialog(this, getResources().getString(R.string.navigationFailedCaption), e.getMessage());
            handleNextFailed.show();
        }
    }

    //Deletes products that are checked from Order Layout
    public void handleDeleteButtonClick(View view) {
        TableLayout orderTableLayout = (TableLayout) findViewById(R.id.orderTableLayout);
        boolean isRowDeleted = false;

        try {
            //always check the orderTable to verify what is checked and then remove them.
            for (int rIterator = 0; rIterator < orderTableLayout.getChildCount(); rIterator++) {
                TableRow row = (TableRow) orderTableLayout.getChildAt(rIterator);
                View rowView = row.getChildAt(0);

                //if the row has check box checked, then remove that product from the Transaction Object
                if (rowView instanceof CheckBox && ((CheckBox) rowView).isChecked()) {
                    // Rows covering several lines are tagged on the row. Single-line rows carry
                    // the line GUID on the check box instead.
                    Object rowTag = row.getTag(); //Rows holding several lines are tagged with an ArrayList
                    if(rowTag instanceof ArrayList)
                    {
                        transaction.removeLines((ArrayList) rowTag);
                        isRowDeleted = true;
                    }
                    else
                    {
                        String removableLineGuid = (String) ((CheckBox) rowView).getTag();
                        transaction.removeLine(removableLineGuid);
                        isRowDeleted = true;
                    }
                }
            }

            // When lines remain and some were removed, the lines are rebuilt and the details
            // fetched again from the server. When none remain, the table is only rebuilt locally.
            // When nothing was checked, nothing happens.
            if(transaction.getLineCount() > 0) {
                if(isRowDeleted) {
                    transaction.resetTrxLines();
                    transaction.convertTrxLineToSoapObject(new Server(this), transaction.getLines());
                    fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, transaction.getRemarks());
                }
            }
            else
            {
                createOrderTableLayout();
            }
        } catch (Exception e) {
            TalreroAlertDialog deleteFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.productDeleteFailedCaption), "" + e.getMessage());
            deleteFailedAlert.show();
        }
    }

    public void handleCancelButtonClick(View v) {
        // Confirmation is asked only with more than one line. With zero or one line the screen
        // exits straight away.
        if(transaction.getLineCount() > 1)
        {
            TalreroAlertDialog confirmMoveToChooseTableAlertDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.screenExitCaption),
                    getResources().getString(R.string.screenExitMessage));
            confirmMoveToChooseTableAlertDBox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    moveToCardActivity();
                }
            });
            confirmMoveToChooseTableAlertDBox.setNegativeButton(R.string.no, null);
            confirmMoveToChooseTableAlertDBox.show();
        }
        else
        {
            moveToCardActivity();
        }
    }

    /**
     * Clears the stored customer name and releases the readers before the card screen starts.
     */
    private void moveToCardActivity() {
        clearRegisterdCustomerNameFromSharedPreference();
        playButtonSound();
        performPreExitOperation();
        releaseReaders();
        // Navigate the user to the card activity
        Intent i = new Intent();
        // The target is named by string, so renaming CardActivity breaks this at run time, not at
        // compile time.
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
        startActivity(i);
    }


    /**
     * Builds one row per product, each with a quantity field, and reports the result to
     * callerTask. It reports null with 0 when nothing is picked, null with -1 on cancel, and
     * otherwise the list with its total. A total above categoryPermittedQty is refused, and a
     * total below it needs a yes from the user.
     */
    private void showCategoryPopUp(final int categoryPermittedQty, final String categoryName,
                                   final ArrayList<ProductWithModifier> existingProductsList,
                                   final ProcessComboTask callerTask) {

        // These fields are rebuilt on every call, so each popup starts with an empty selection map
        // and fresh views.
        selectedComboProductsList = new HashMap<ProductWithModifier, Integer>();
        comboCategoryScrollView = new ScrollView(this);
        qtyViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        alertMainLayout = new LinearLayout(this);
        alertMainLayout.setOrientation(LinearLayout.VERTICAL);
        // Views and the dialog are built on the UI thread, so this method can be called from a
        // background task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int ePIterator = 0; ePIterator < existingProductsList.size(); ePIterator++) {
                    productLayout = new LinearLayout(ProductsActivity.this);
                    productLayout.setOrientation(LinearLayout.HORIZONTAL);
                    productLayout.setWeightSum(2);
                    productLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    Button productName = new Button(ProductsActivity.this);
                    productName.setClickable(false);
                    productName.setText(existingProductsList.get(ePIterator).getProductName());
                    // Ids run from 1 to n in list order.
                    productName.setId(ePIterator + 1);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    productName.setLayoutParams(params);


                    productLayout.addView(productName);

                    final EditText qtyEntryField = new EditText(ProductsActivity.this);

                    InputFilter[] FilterArray = new InputFilter[1];
                    // Caps each quantity at four digits, so at most 9999 per product. This keeps
                    // the summed total within int range for any realistic product count.
                    FilterArray[0] = new InputFilter.LengthFilter(4);
                    qtyEntryField.setFilters(FilterArray);
                    // The tag ties the field to the product it stands for.
                    qtyEntryField.setTag(existingProductsList.get(ePIterator));
                    qtyEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    qtyEntryField.setGravity(Gravity.CENTER);
                    qtyEntryField.setLayoutParams(params);
                    qtyEntryField.addTextChangedListener(new DialogueQtyTextWatcher(qtyEntryField));
                    productLayout.addView(qtyEntryField);
                    // Rows are inserted at their list index, keeping the order of
                    // existingProductsList.
                    alertMainLayout.addView(productLayout, ePIterator);
                }
                comboCategoryScrollView.addView(alertMainLayout);
                AlertDialog.Builder categoryProductsAlertDBox = new AlertDialog.Builder(ProductsActivity.this);
                categoryProductsAlertDBox.setCancelable(false);
                categoryProductsAlertDBox.setTitle(categoryName);
                categoryProductsAlertDBox.setView(comboCategoryScrollView);
                categoryProductsAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reset on each OK press, because the dialog can be reshown and confirmed
                        // again after a rejected total.
                        totalSelectedCategoryProducts = 0;
                        Iterator ComboProductsListIterator = selectedComboProductsList.entrySet().iterator();
                        while (ComboProductsListIterator.hasNext()) {
                            HashMap.Entry pair = (HashMap.Entry) ComboProductsListIterator.next();
                            // Sums every entry in the selection map; an empty map gives 0. For
                            // example, {A:2, B:1} gives 3.
                            totalSelectedCategoryProducts = totalSelectedCategoryProducts + Integer.parseInt(pair.getValue().toString());
                        }

                        if (totalSelectedCategoryProducts == 0) {
                            // Zero selected is reported with 0, which is distinct from the -1 sent
                            // on cancel.
                            callerTask.setPurchasedCategoryProducts(null, totalSelectedCategoryProducts);
                        } else if (totalSelectedCategoryProducts > categoryPermittedQty) {
                            //qty check
                            TalreroAlertDialog invalidQtyAlert = new TalreroAlertDialog(ProductsActivity.this, getResources()
                                    .getString(R.string.qtyCheckCaption), String.format(getResources()
                                    .getString(R.string.maxCategorySelectionMessage), categoryPermittedQty));
                            invalidQtyAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // AlertDialog buttons close the dialog on click, so it is
                                    // shown again with the entered quantities kept, letting the
                                    // user correct them.
                                    categoryProductsAlertObject.show();
                                }
                            });
                            invalidQtyAlert.show();

                        } else if (totalSelectedCategoryProducts < categoryPermittedQty) {
                            // recheck

                            TalreroAlertDialog invalidQtyAlert = new TalreroAlertDialog(ProductsActivity.this, getResources()
                                    .getString(R.string.qtyCheckCaption), getResources()
                                    .getString(R.string.qtyLessThanReqQtyMessage));
                            // Yes accepts a total below the permitted quantity; No reopens the
                            // category dialog for editing.
                            invalidQtyAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ArrayList<SelectedCategoryProductWithModifier> purchasedComboProducts = new ArrayList<>();

                                    for (ProductWithModifier productWithModifier : selectedComboProductsList.keySet()) {
                                        purchasedComboProducts.add(new SelectedCategoryProductWithModifier(
                                                productWithModifier.getProductId(),
                                                productWithModifier.getProductName(),
                                                productWithModifier.getProductDescription(),
                                                productWithModifier.getProductType(),
                                                productWithModifier.getProductPrice(),
                                                productWithModifier.getDisplayGroup(),
                                                new ProductCategory(productWithModifier.getCategoryId(), productWithModifier.getCategoryName()),
                                                productWithModifier.getDisplayInPos(),
                                                productWithModifier.isCardProduct(),
                                                productWithModifier.getModifierSetList(),
                                                selectedComboProductsList.get(productWithModifier)));
                                    }
                                    callerTask.setPurchasedCategoryProducts(purchasedComboProducts, totalSelectedCategoryProducts);
                                    categoryProductsAlertObject.dismiss();
                                }
                            });
                            invalidQtyAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    categoryProductsAlertObject.show();
                                }
                            });
                            invalidQtyAlert.show();

                        } else {
                            ArrayList<SelectedCategoryProductWithModifier> purchasedComboProducts = new ArrayList<>();

                            for (ProductWithModifier productWithModifier : selectedComboProductsList.keySet()) {
                                purchasedComboProducts.add(new SelectedCategoryProductWithModifier(
                                        productWithModifier.getProductId(),
                                        productWithModifier.getProductName(),
                                        productWithModifier.getProductDescription(),
                                        productWithModifier.getProductType(),
                                        productWithModifier.getProductPrice(),
                                        productWithModifier.getDisplayGroup(),
                                        new ProductCategory(productWithModifier.getCategoryId(), productWithModifier.getCategoryName()),
                                        productWithModifier.getDisplayInPos(),
                                        productWithModifier.isCardProduct(),
                                        productWithModifier.getModifierSetList(),
                                        selectedComboProductsList.get(productWithModifier)));
                            }
                            callerTask.setPurchasedCategoryProducts(purchasedComboProducts, totalSelectedCategoryProducts);
                            categoryProductsAlertObject.dismiss();

                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // -1 tells the caller the category popup was cancelled.
                        callerTask.setPurchasedCategoryProducts(null, -1);
                        categoryProductsAlertObject.dismiss();
                    }
                });

                // Kept in a field so the nested alert listeners above can show it again. Those
                // listeners only run after this assignment.
                categoryProductsAlertObject = categoryProductsAlertDBox.create();
                categoryProductsAlertObject.show();
            }
        });
    }


    /**
     * Asks whether the customer was born on or before the date 21 years before today, and reports
     * the yes/no answer to callerTask.
     */
    private void showAgeVerificationPopUp(final SelectModifiersTask callerTask) {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is today's month and day with the year minus 21, formatted MM/dd/yyyy.
        calendar.add(Calendar.YEAR, -21);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        final String purchasableAge = simpleDateFormat.format(calendar.getTime());

        final TalreroAlertDialog ageVerificationAlertBox = new TalreroAlertDialog(this, getResources().getString(R.string.ageVerificationCaption).toString(), "");


        // A transparent button serves as the message view, with its text aligned to the left.
        final Button ageVerificationAlertMessageView = new Button(ProductsActivity.this);
        ageVerificationAlertMessageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ageVerificationAlertMessageView.setGravity(Gravity.LEFT);
        ageVerificationAlertMessageView.setText(Html.fromHtml(
                String.format(getResources().getString(R.string.ageVerificationMessage), Color.RED, purchasableAge)));
        ageVerificationAlertBox.setView(ageVerificationAlertMessageView);
        ageVerificationAlertBox.setPositiveButton(R.string.yesVerified, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callerTask.setAgeVerificationResponse(true);

            }
        });
        ageVerificationAlertBox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callerTask.setAgeVerificationResponse(false);

            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Not cancellable, so the dialog only closes through Yes or No and callerTask
                // always gets an answer.
                ageVerificationAlertBox.setCancelable(false);
                ageVerificationAlertBox.show();
            }
        });
    }

    //code for layout


    private LinearLayout getLayout(int width, int height, float weight, int weightSum, boolean setBorder) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(getLayoutParams(width, height, weight));
        // -1 means the weight sum is left unset.
        if (weightSum != -1) {
            linearLayout.setWeightSum(weightSum);
        }
        if (setBorder)
            linearLayout.setBackground(getResources().getDrawable(R.drawable.rectangleborder));

        return linearLayout;
    }

    private LinearLayout.LayoutParams getLayoutParams(int width, int height, float weight) {
        // A weight of -1 means the layout params are built without a weight.
        return weight == -1 ? new LinearLayout.LayoutParams(width, height)
                : new LinearLayout.LayoutParams(width, height, weight);
    }


    /**
     * Shows the modifier dialog for a product and reports the collected modifier sets, or null on
     * cancel, to callerTask. selectedModifierProduct tracks which dialog level is current and can
     * move down to child dialogs and back up to the parent.
     */
    private void showModifierPopUp(final ProductWithModifierForDialog selectedProductWithModDialog,
                                   final SelectModifiersTask callerTask, final float quantity) {
        selectedModifierProduct = selectedProductWithModDialog;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                AlertDialog.Builder modifierSetSelector = new AlertDialog.Builder(ProductsActivity.this);
                modifierSetSelector.setCancelable(false);

                modifierSetSelector.setCustomTitle(
                        createCustomTitleLayoutForModifierAlert(selectedProductWithModDialog.getProduct().getProductName()));
                modifierSetSelector.setView(getModifiersLayout(selectedProductWithModDialog));
                // Both buttons get null listeners here and real ones after show(), because
                // getButton() returns null until the dialog is shown. Click listeners set directly
                // on the buttons stop the dialog from closing by itself, so a failed check can
                // keep it open.
                modifierSetSelector.setPositiveButton(R.string.OK, null);
                modifierSetSelector.setNegativeButton(R.string.cancel, null);

                modifierSelectorAlertObject = modifierSetSelector.create();
                modifierSelectorAlertObject.show();
                final Button okButton = modifierSelectorAlertObject.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelButton = modifierSelectorAlertObject.getButton(AlertDialog.BUTTON_NEGATIVE);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int selectedModsCount;
                            boolean isMandatoryModPresent = false;
                            ArrayList<TrxModifierSet> purchasedMSets = new ArrayList<>();
                            int mMapIterator = 0;
                            ArrayList<ModifierSetForDialog> modifierSets = selectedModifierProduct.getModifierSets();
                            for (mMapIterator = 0; mMapIterator < modifierSets.size(); mMapIterator++) {
                                ModifierSetForDialog modifierSetForDialog = modifierSets.get(mMapIterator);
                                selectedModsCount = modifierSetForDialog.getPurchaseModifierProducts().size();
                                // A minimum or maximum of 0 means that limit is not checked. A
                                // breach throws, and the message of the thrown exception is what
                                // the catch below shows to the user.
                                if (modifierSetForDialog.getMinSelectableModsCount() > 0
                                        && selectedModsCount < modifierSetForDialog.getMinSelectableModsCount()) {
                                    throw new Exception(
                                            String.format(getResources().getString(R.string.minModifiersNotSelectedMessage),
                                                    modifierSetForDialog.getModifierSetName(),
                                                    modifierSetForDialog.getMinSelectableModsCount(),
                                                    selectedModsCount));
                                } else if (modifierSetForDialog.getMaxSelectableModsCount() > 0
                                        && selectedModsCount > modifierSetForDialog.getMaxSelectableModsCount()) {
                                    throw new Exception(
                                            String.format(getResources().getString(R.string.maxModifiersNotSelectedMessage),
                                                    modifierSetForDialog.getModifierSetName(),
                                                    modifierSetForDialog.getMaxSelectableModsCount()));
                                } else if (selectedModifierProduct.getParentModifierForDialog() != null) {
                                    // child modifier dialog: after the last set, go back to the parent dialog
                                    if ((modifierSets.size() - 1) == mMapIterator) {
                                        selectedModifierProduct = selectedModifierProduct.getParentModifierForDialog();
                                        loadModifierProductsOfParentDialog(selectedModifierProduct);
                                    }
                                } else {

                                    // Any collected set with a minimum above 0 marks the whole
                                    // selection as holding a mandatory modifier.
                                    if (modifierSetForDialog.getMinSelectableModsCount() > 0) {
                                        isMandatoryModPresent = true;
                                    }
                                    int freeModifiersCount = modifierSetForDialog.getFreeModsCount();
                                    ArrayList<TrxLineWithModifier> purchasedModifierProducts = new ArrayList<>();
                                    for (int productIndex = 0; productIndex < modifierSetForDialog.getPurchaseModifierProducts().size(); productIndex++) {
                                        ProductWithModifierForDialog purchasedProduct = modifierSetForDialog.getPurchaseModifierProducts().get(productIndex);
                                        ProductWithModifierForDialog parentModifierSetProduct = purchasedProduct.getSelectedParentModifierSetProduct();
                                        ArrayList<TrxModifierSet> innerModifiertrxModifierSets = new ArrayList<>();

                                        if (purchasedProduct.getModifierSets() != null) {
                                            for (int innerSetIndex = 0; innerSetIndex < purchasedProduct.getModifierSets().size(); innerSetIndex++) {
                                                innerModifiertrxModifierSets = generateTrxLineForChildModifiersOfSelectedProducts(purchasedProduct,
                                                        quantity);
                                            }
                                        } else {
                                            // Products without modifier sets carry null rather
                                            // than an empty list of child sets.
                                            innerModifiertrxModifierSets = null;
                                        }
                                        TrxLineWithModifier trxLineWithModifier = new TrxLineWithModifier(purchasedProduct.getProduct().getProductId(),
                                                purchasedProduct.getProduct().getProductName(),
                                                purchasedProduct.getProduct().getProductDescription(),
                                                purchasedProduct.getProduct().getProductType(),
                                                freeModifiersCount > productIndex ? "0.0" : purchasedProduct.getProduct().getProductPrice(),
                                                "0.0",
                                                quantity,
                                                purchasedProduct.getProduct().getDisplayGroup(),
                                                new ProductCategory(purchasedProduct.getProduct().getCategoryId(),
                                                        purchasedProduct.getProduct().getCategoryName()),
                                                purchasedProduct.getProduct().getDisplayInPos(),
                                                purchasedProduct.getProduct().isCardProduct(),
                                                parentModifierSetProduct == null ? null : getPurchasedProduct(parentModifierSetProduct, 1),
                                                parentModifierSetProduct == null ? -1 : Integer.parseInt(modifierSetForDialog.getParentModifierSet().getModifierSetId()),
                                                -1,
                                                innerModifiertrxModifierSets
                                        );

                                        purchasedModifierProducts.add(trxLineWithModifier);
                                    }
                                    if (purchasedModifierProducts.size() >= 0) {
                                        purchasedMSets.add(
                                                new TrxModifierSet(modifierSetForDialog.getModifierSetName(),
                                                        modifierSetForDialog.getModifierSetId(),
                                                        modifierSetForDialog.getModifierShowInPos(),
                                                        modifierSetForDialog.getMinSelectableModsCount(),
                                                        modifierSetForDialog.getMaxSelectableModsCount(),
                                                        modifierSetForDialog.getFreeModsCount(),
                                                        purchasedModifierProducts
                                                )
                                        );
                                    }
                                }
                            }
                            // Reports and closes only when at least one set was collected. An
                            // empty list here means a child dialog just returned to its parent, or
                            // the product has no modifier sets, and the dialog stays up.
                            if (purchasedMSets.size() > 0) {
                                callerTask.setSelectedModifierSet(purchasedMSets.size() <= 0 ? null : purchasedMSets, isMandatoryModPresent);
                                modifierSelectorAlertObject.dismiss();
                            }
                        } catch (final Exception e) {
                            // hide() rather than dismiss(), so the same dialog, with the user's
                            // selections intact, comes back when the error alert's OK is pressed.
                            modifierSelectorAlertObject.hide();
                            TalreroAlertDialog invalidModsSelectedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources()
                                    .getString(R.string.modifierSelectionFailedCaption), e.getMessage() + "");
                            invalidModsSelectedAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    modifierSelectorAlertObject.show();
                                }
                            });
                            invalidModsSelectedAlert.setCancelable(false);
                            invalidModsSelectedAlert.show();
                        }


                    }
                });
                cancelButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel reports a null selection with the mandatory flag set to true, and
                        // clears the selected product button.
                        boolean isMandatoryModPresent = true;
                        callerTask.setSelectedModifierSet(null, isMandatoryModPresent);
                        selectedProductIndex = -1;
                        modifierSelectorAlertObject.dismiss();


                    }
                });
                // The list view only exists after show(), so it is looked up here. The layout from
                // getModifiersLayout must contain R.id.modifierSetListView, or the calls below
                // fail on null.
                ListView modifierSetListView = (ListView) modifierSelectorAlertObject.findViewById(R.id.modifierSetListView);
                modifierSetListView.setSelector(android.R.color.holo_blue_dark);
                modifierSetListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                modifierSetListView.setSelection(0);
                modifierSetListView.requestFocusFromTouch();
                // Simulates a tap on row 0, so the first modifier set starts selected when the
                // dialog opens.
                modifierSetListView.performItemClick(modifierSetListView, 0, modifierSetListView.getItemIdAtPosition(0));
            }
        });
    }

    /**
     * Builds a quantity line for a parent modifier product. The price is parsed with
     * Double.parseDouble, so a non-numeric price throws NumberFormatException.
     */
    private TrxLineWithModifier getPurchasedProduct(final ProductWithModifierForDialog modifier, final int quantity) {
        return new TrxLineWithModifier(modifier.getProduct().getProductId(),
                modifier.getProduct().getProductName(),
                modifier.getProduct().getProductDescription(),
                modifier.getProduct().getProductType(),
                false,
                "",
                modifier.getProduct().getDisplayGroupId(),
                modifier.getProduct().getDisplayGroup(),
                quantity,
                Double.parseDouble(modifier.getProduct().getProductPrice()),
                0.0,
                Double.parseDouble(modifier.getProduct().getProductPrice()),
                new ProductCategory(modifier.getProduct().getCategoryId(), modifier.getProduct().getCategoryName())
        );
    }

    @SuppressLint("ResourceAsColor")
    private LinearLayout getModifiersLayout(ProductWithModifierForDialog productWithModifierForDialog) {
        LinearLayout mainWrapperLayout = getLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                1000, -1f, 5, true);
        mainWrapperLayout.setOrientation(LinearLayout.HORIZONTAL);

        ListView modifierSetListView = new ListView(this);
        // The populate methods look views up by these IDs through modifierSelectorAlertObject, so
        // each ID must stay unique inside the dialog.
        modifierSetListView.setId(R.id.modifierSetListView);
        modifierSetListView.setLayoutParams(getLayoutParams(0, 1000, 1.5f));
        modifierSetListView.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        ArrayAdapter<ModifierSetForDialog> modifiersAdapter
                = new ArrayAdapter<ModifierSetForDialog>(this, android.R.layout.simple_list_item_activated_1, productWithModifierForDialog.getModifierSets());
        modifierSetListView.setAdapter(modifiersAdapter);
        modifierSetListView.setSelector(android.R.color.holo_blue_dark);
        modifierSetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored on selectedModifierProduct before the button areas are
                // rebuilt for the newly chosen set.
                selectedModifierSet = (ModifierSetForDialog) parent.getItemAtPosition(position);
                selectedModifierProduct.setSelectedModifierPosition(position);
                populateModifierProducts(selectedModifierSet);
            }
        });
        mainWrapperLayout.addView(modifierSetListView);

        // The three stacked areas below have zero height and share this column 1 : 2.5 : 1.5. That
        // is 20% parent row, 50% modifier grid and 30% selected summary.
        LinearLayout modifierSectionWrapper = getLayout(0, LinearLayout.LayoutParams.MATCH_PARENT,
                3.5f, LinearLayout.LayoutParams.MATCH_PARENT, false);
        modifierSectionWrapper.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView parentModifiersHScrollView = new HorizontalScrollView(this);
        parentModifiersHScrollView.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        parentModifiersHScrollView.setId(R.id.parentModifiersHScrollView);
        parentModifiersHScrollView.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        parentModifiersHScrollView.setPadding(5, 0, 5, 0);
        LinearLayout parentModifierWrapper = getLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, -1, -1, false);
        parentModifierWrapper.setOrientation(LinearLayout.HORIZONTAL);
        parentModifierWrapper.setId(R.id.parentModifiersLayout);
        parentModifierWrapper.setPadding(5, 5,5, 5);
        parentModifiersHScrollView.addView(parentModifierWrapper);
        modifierSectionWrapper.addView(parentModifiersHScrollView);

        ScrollView modifiersLayoutVScrollView = new ScrollView(this);
        modifiersLayoutVScrollView.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.5f));
        modifiersLayoutVScrollView.setId(R.id.modifiersLayoutVScrollView);
        modifiersLayoutVScrollView.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        LinearLayout modifiersLayout = getLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.5f, -1, false);
        modifiersLayout.setPadding(5, 5,5, 5);
        modifiersLayout.setOrientation(LinearLayout.VERTICAL);
        modifiersLayout.setId(R.id.modifiersLayout);
        modifiersLayoutVScrollView.addView(modifiersLayout);
        modifierSectionWrapper.addView(modifiersLayoutVScrollView);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.5f));
        scrollView.setId(R.id.selectedModifiersLayoutVScroll);
        LinearLayout selectedModifiersList = new LinearLayout(this);
        selectedModifiersList.setBackgroundColor(android.R.color.darker_gray);
        selectedModifiersList.setBackground(getResources().getDrawable(R.drawable.rectangleborder));
        selectedModifiersList.setId(R.id.selectedModifiersList);
        selectedModifiersList.setOrientation(LinearLayout.VERTICAL);
        selectedModifiersList.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
        scrollView.addView(selectedModifiersList);

        modifierSectionWrapper.addView(scrollView);

        mainWrapperLayout.addView(modifierSectionWrapper);
        return mainWrapperLayout;
    }

    /**
     * Parent buttons start disabled. They are only enabled once a modifier in this set is picked,
     * because a parent choice attaches to that current modifier.
     */
    private void populateModifierProducts(ModifierSetForDialog modifierSetForDialog) {
        populateParentModifiers(modifierSetForDialog);
        populateModifiers(modifierSetForDialog);
        setLayoutStatus((LinearLayout) modifierSelectorAlertObject.
                findViewById(R.id.parentModifiersLayout), false);
    }

    /**
     * Goes exactly two levels deep. The parent row holds one row layout whose children are the
     * buttons, so buttons are grandchildren. Deeper nesting would not be reached.
     */
    private void setLayoutStatus(LinearLayout layout, boolean status) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(status);
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                for (int j = 0; j < group.getChildCount(); j++) {
                    group.getChildAt(j).setEnabled(status);
                }
            }
        }
    }

    private void populateModifiers(ModifierSetForDialog modifierSetForDialog) {
        LinearLayout modifiersLayout = (LinearLayout) modifierSelectorAlertObject.findViewById(R.id.modifiersLayout);
        modifiersLayout.removeAllViews();
        // Clearing happens before this check, so a null or empty set leaves the grid area blank.
        if (modifierSetForDialog == null || modifierSetForDialog.getModifierProducts().size() == 0) return;
        int columnCount = getResources().getInteger(R.integer.ProductsActivity_ModifiersLayout_ModifierRow_column_count);
        LinearLayout modifierButtonLayout = getModifierRowLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, columnCount, Gravity.CENTER_VERTICAL);
        View.OnClickListener modifierProductClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    Button selectedButton = (Button) view;
                    ProductWithModifierForDialog selectedModifier = (ProductWithModifierForDialog) selectedButton.getTag();
                    // A quantity of 0 means not selected, so each click toggles between 0 and 1.
                    if (selectedModifier.getSelectedModifierQuantity() == 0) {
                        int selectedModifiersCount = selectedModifierSet.getPurchaseModifierProducts().size();
                        try {
                            // Counts selections before adding this one. With a maximum of 2 and 2
                            // already chosen, the third click is refused.
                            if (selectedModifierSet.getMaxSelectableModsCount() <= selectedModifiersCount)
                                throw new Exception(String.format(getResources().getString(R.string.maxModifiersNotSelectedMessage), selectedModifierSet.getModifierSetName(), selectedModifierSet.getMaxSelectableModsCount()));
                        } catch (Exception e) {
                            // The selector is hidden while the alert is up and shown again only
                            // from OK. The alert is not cancelable, so there is no path that
                            // leaves the selector hidden.
                            modifierSelectorAlertObject.hide();
                            TalreroAlertDialog invalidModsSelectedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.invalidModifierSelectedCaption), e.getMessage());
                            invalidModsSelectedAlert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    modifierSelectorAlertObject.show();
                                }
                            });
                            invalidModsSelectedAlert.setCancelable(false);
                            invalidModsSelectedAlert.show();
                            return;
                        }
                        modifierQuantityCount = 1;
                        selectedModifier.setSelectedModifierQuantity(modifierQuantityCount);
                        selectedModifierSet.addSelectedChildModifier(selectedModifier);
                        // Parent buttons become clickable only after a modifier is chosen. They
                        // are disabled again by a parent pick, a deselect, or a change of set.
                        setLayoutStatus((LinearLayout) modifierSelectorAlertObject.
                                findViewById(R.id.parentModifiersLayout), true);
                        selectedButton.setBackgroundColor(getResources().getColor(R.color.green));
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(selectedModifier);

                        // The summary is rebuilt from the top product each time rather than
                        // patched, so it always matches the current selections.
                        clearAllSelectedModifierList(getSelectedModifierListLinearLayout());
                        constructSelectedModifierLayout(selectedProductFD);
                        // A modifier that has its own sets becomes the product whose sets are
                        // browsed next, starting at its first set.
                        if (selectedModifier.getModifierSets() != null && selectedModifier.getModifierSets().size() > 0) {
                            selectedModifierProduct = selectedModifier;
                            selectedModifierProduct.setSelectedModifierPosition(0);
                            populateChildModifierOfSelectedModSet(selectedModifier);
                        }
                    } else {
                        modifierQuantityCount = 0;
                        setBackgroundColorToModifier(selectedModifier, selectedButton);
                        setLayoutStatus((LinearLayout) modifierSelectorAlertObject.
                                findViewById(R.id.parentModifiersLayout), false);
                        selectedModifier.setSelectedModifierQuantity(modifierQuantityCount);
                        // Deselecting also drops the linked parent modifier and zeroes that
                        // parent's quantity, so no parent stays counted without its child.
                        if (selectedModifier.getSelectedParentModifierSetProduct() != null) {
                            selectedModifier.setParentModPresent(false);
                            selectedModifier.getSelectedParentModifierSetProduct().setSelectedModifierQuantity(0);
                            selectedModifier.setSelectedParentModifierSetProduct(null);
                        }
                        selectedModifierSet.removeSelectedChildModifier(selectedModifier);
                        clearAllSelectedModifierList(getSelectedModifierListLinearLayout());
                        constructSelectedModifierLayout(selectedProductFD);
                    }
                }catch (Exception e){
                    TalreroAlertDialog modifierSelectionFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.modifierSelectionFailedCaption), "Exception: " + e.getMessage());
                    modifierSelectionFailed.show();
                }
            }
        };
        for (int pModeIterator = 0; pModeIterator < modifierSetForDialog.getModifierProducts().size(); pModeIterator++) {
            ProductWithModifierForDialog modifierProduct = (ProductWithModifierForDialog) modifierSetForDialog.getModifierProducts().get(pModeIterator);
            Button modifierButton = getModifierButton(modifierProduct);
            modifierButton.setOnClickListener(modifierProductClickListener);
            // When the grid is rebuilt, modifiers already selected are shown green again.
            if(modifierProduct.getSelectedModifierQuantity() > 0){
                modifierButton.setBackgroundColor(getResources().getColor(R.color.green));
            }
            // Starts a new row every columnCount buttons. With columnCount 3 and 7 products, rows
            // hold 3, 3 and 1 buttons. columnCount must be positive, because 0 makes the modulo
            // throw.
            if (pModeIterator > 0 && pModeIterator % columnCount == 0) {
                modifiersLayout.addView(modifierButtonLayout);
                modifierButtonLayout = getModifierRowLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, columnCount, Gravity.CENTER_VERTICAL);
            }
            modifierButtonLayout.addView(modifierButton);
        }
        // The last row is never flushed inside the loop, so it is added here even when it is
        // partly filled.
        modifiersLayout.addView(modifierButtonLayout);
    }

    private void populateParentModifiers(ModifierSetForDialog modifierSetForDialog) {
        HorizontalScrollView parentModifiersHScrollView = (HorizontalScrollView) modifierSelectorAlertObject.findViewById(R.id.parentModifiersHScrollView);
        LinearLayout parentModifiersLayout = (LinearLayout) modifierSelectorAlertObject.findViewById(R.id.parentModifiersLayout);
        parentModifiersLayout.removeAllViews();
        // With no parent set, or an empty one, the whole parent row is removed from layout rather
        // than left empty.
        if (modifierSetForDialog == null || modifierSetForDialog.getParentModifierSet() == null ||
                modifierSetForDialog.getParentModifierSet().getModifierProducts().size() == 0) {
            parentModifiersHScrollView.setVisibility(View.GONE);
            return;
        }
        parentModifiersHScrollView.setVisibility(View.VISIBLE);
        LinearLayout modifierButtonLayout = getModifierRowLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, -1, Gravity.CENTER);
        ArrayList<ProductWithModifierForDialog> modifiers = modifierSetForDialog.getParentModifierSet().getModifierProducts();
        View.OnClickListener parentModifierClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductWithModifierForDialog selectedParentModifier = (ProductWithModifierForDialog)((Button)view).getTag();
                // The parent choice applies to the set's current modifier product, not to the
                // button that was last clicked in the grid.
                ProductWithModifierForDialog selectedModifier = selectedModifierSet.getCurrentModifierProduct();
                selectedModifier.setSelectedParentModifierSetProduct(selectedParentModifier);
                selectedModifierSet.updateModifierProductWithParentModifier(selectedModifier);
                clearAllSelectedModifierList(getSelectedModifierListLinearLayout());
                constructSelectedModifierLayout(selectedProductFD);
                setLayoutStatus((LinearLayout) modifierSelectorAlertObject.
                        findViewById(R.id.parentModifiersLayout), false);
            }
        };
        for (int pModeIterator = 0; pModeIterator < modifiers.size(); pModeIterator++) {
            ProductWithModifierForDialog modifierProduct = modifiers.get(pModeIterator);
            Button parentModifierButton = getParentModifierButton(modifierProduct);
            parentModifierButton.setOnClickListener(parentModifierClickListener);
            // The first parent button gets new params without a left margin. It sits flush at the
            // start while the others keep the 5 px gap.
            if (pModeIterator == 0) {
                LinearLayout.LayoutParams params = getLayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.OrderSelection_modifier_product_size),
                        LinearLayout.LayoutParams.MATCH_PARENT, -1);
                params.topMargin = 5;
                params.bottomMargin = 5;
                parentModifierButton.setLayoutParams(params);
            }
            modifierButtonLayout.addView(parentModifierButton);
        }
        parentModifiersLayout.addView(modifierButtonLayout);
    }

    private LinearLayout getModifierRowLayout(int width, int height, int weightSum, int gravity) {
        // The row's weightSum is passed through. Grid buttons use width 0 and weight 1, so with
        // weightSum columnCount each button takes 1/columnCount of the width, even in a short last
        // row.
        LinearLayout paymentModeLayout = getLayout(width, height, -1, weightSum, false);
        paymentModeLayout.setOrientation(LinearLayout.HORIZONTAL);
        paymentModeLayout.setGravity(gravity);
        return paymentModeLayout;
    }

    public Button getButton(ProductWithModifierForDialog modifierProduct) {
        Button button = new Button(this);
        button.setTag(modifierProduct);
        button.setGravity(Gravity.CENTER);
        setBackgroundColorToModifier(modifierProduct, button);
        return button;
    }

    public Button getParentModifierButton(ProductWithModifierForDialog modifierProduct) {
        Button parentModifierButton = getButton(modifierProduct);
        LinearLayout.LayoutParams parentModifierButtonParams = getLayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.OrderSelection_modifier_product_size),
                LinearLayout.LayoutParams.MATCH_PARENT, -1);
        parentModifierButtonParams.topMargin = 5;
        parentModifierButtonParams.leftMargin = 5;
        parentModifierButtonParams.bottomMargin = 5;
        parentModifierButton.setLayoutParams(parentModifierButtonParams);
        int parentModifierNameMaxLength = getResources().getInteger(R.integer.ProductsActivity_ParentModifier_Name_Length);
        // Names longer than the configured limit are cut. A limit of 10 turns "Extra Cheese
        // Topping" into "Extra Chee".
        String s = (modifierProduct.getProduct().getProductName().length() > parentModifierNameMaxLength)?
                modifierProduct.getProduct().getProductName().substring(0, parentModifierNameMaxLength) : modifierProduct.getProduct().getProductName();
        parentModifierButton.setText(s);
        // INVISIBLE rather than GONE keeps the button's space, so a nameless product does not
        // shift the buttons after it.
        if(s.isEmpty() || s.equals("")) parentModifierButton.setVisibility(View.INVISIBLE);
        return parentModifierButton;
    }

    public Button getModifierButton(ProductWithModifierForDialog modifierProduct) {
        Button modifierButton = getButton(modifierProduct);
        LinearLayout.LayoutParams modifierButtonParams = getLayoutParams(0, getResources().getDimensionPixelOffset(R.dimen.OrderSelection_modifier_product_size), 1);
        modifierButtonParams.setMargins(5, 5,5, 5);
        modifierButton.setLayoutParams(modifierButtonParams);
        int modifierNameMaxLength = getResources().getInteger(R.integer.ProductsActivity_Modifier_Name_Length);
        String s = (modifierProduct.getProduct().getProductName().length() > modifierNameMaxLength)?
                modifierProduct.getProduct().getProductName().substring(0, modifierNameMaxLength) : modifierProduct.getProduct().getProductName();
        modifierButton.setText(s);
        if(s.isEmpty() || s.equals("")) modifierButton.setVisibility(View.INVISIBLE);
        modifierButton.setText(s);
        return modifierButton;
    }

    private void updateSelectedProducts() {
        List<String> selectedMDetails = getAllSelectedModifiers();
        ListView selectedModifiersList = (ListView) modifierSelectorAlertObject.findViewById(R.id.selectedModifiersList);
        ArrayAdapter<String> selectedModifiersAdapter = (ArrayAdapter<String>) selectedModifiersList.getAdapter();
        selectedModifiersAdapter.clear();
        selectedModifiersAdapter.addAll(selectedMDetails);
        selectedModifiersAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one display string per selected modifier, in the insertion order of the
     * LinkedHashMaps. When a parent is linked, the string reads "Parent - Modifier".
     */
    private List<String> getAllSelectedModifiers() {
        List<String> selectedModifierDetails = new ArrayList<>();
        for (Map.Entry<ModifierSetForDialog, LinkedHashMap<ProductWithModifierForDialog, ProductWithModifierForDialog>> selectedModifierSet : selectedModifiersMap.entrySet()) {
            LinkedHashMap<ProductWithModifierForDialog, ProductWithModifierForDialog> selectedModifierMap = selectedModifierSet.getValue();
            for (Map.Entry<ProductWithModifierForDialog, ProductWithModifierForDialog> modifiersMap : selectedModifierMap.entrySet()) {
                ProductWithModifierForDialog modifier = modifiersMap.getKey();
                ProductWithModifierForDialog parentModifier = modifiersMap.getValue();
                String modifierInfo = modifier.getProduct().getProductName();
                if (parentModifier != null) modifierInfo = parentModifier.getProduct().getProductName() + " - " + modifierInfo;
                selectedModifierDetails.add(modifierInfo);
            }
        }
        return selectedModifierDetails;
    }

    /**
     * Sends the combo line change with its extra line to the server, then reloads the transaction
     * so the screen shows the server's result. On failure only the alert is shown and nothing is
     * reloaded.
     */
    private void updateComboLine(TrxComboLine existingLine, TrxComboLine updatedLine, TrxLineWithModifier extraLine) {
        try {
            transaction.updateLine(existingLine, updatedLine, extraLine, new Server(ProductsActivity.this));
            fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, transaction.getRemarks());
        } catch (Exception e) {
            TalreroAlertDialog updateLineQtyFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.updateLineFailedCaption), "" + e.getMessage());
            updateLineQtyFailed.show();
        }
    }

    /**
     * Replaces a line on the server, then reloads the transaction. The card argument is null
     * because only adding a line passes one.
     */
    private void updateLine(TrxLineWithModifier existingLine, TrxLineWithModifier updatedLine) {
        try {
            transaction.updateLine(existingLine, updatedLine, new Server(ProductsActivity.this));
            fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, transaction.getRemarks());
        } catch (Exception e) {
            TalreroAlertDialog updateLineQtyFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.updateLineFailedCaption), "" + e.getMessage());
            updateLineQtyFailed.show();
        }
    }

    /**
     * Sets the line quantity on the server, then reloads the transaction. Any error skips the
     * reload and shows the message.
     */
    private void updateLine(TrxLineWithModifier trxLine, int updatableQty) {
        try {
            transaction.updateLineQuantity(trxLine, updatableQty, new Server(ProductsActivity.this));
            fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), null, transaction.getRemarks());
        } catch (Exception e) {
            TalreroAlertDialog updateLineQtyFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.updateLineQtyFailedCaption), "" + e.getMessage());
            updateLineQtyFailed.show();
        }
    }

    /**
     * Adds the line on the server first, then checks its waivers, then reloads the transaction
     * with the card and header remarks. On failure the product button selection is reset to -1, so
     * the next tap starts fresh.
     */
    private void addTrxLine(TrxLine purchasedProduct, Card card, String trxHeaderRemarks) {
        try {
            transaction.add(purchasedProduct, new Server(ProductsActivity.this));
            TrxLine trxLine = purchasedProduct;
            validateWaiversInTrxLine(trxLine);
            fetchTrxDetails(preferencesHandler.getSharedPreferenceValue(0),devEnvironment.getMacId(), card,  trxHeaderRemarks);
        }
        catch (Exception ex) {
            selectedProductIndex = -1;
            TalreroAlertDialog preferencesFetchFailedAlertBox = new TalreroAlertDialog(this,getResources().
                    getString(R.string.fetchPreferencesFailedAlert), ex.getMessage());
            preferencesFetchFailedAlertBox.show();
        }
    }

    // Marks the transaction as having waiver enabled products if the trx line's product has an
    // active, effective waiver set.
    private void validateWaiversInTrxLine(TrxLine trxLine) {
        boolean waiverProductFound = false;
        // The check is skipped once the transaction is flagged. This method only ever sets the
        // flag and never clears it.
        if (!transaction.getWaiverEnabledProductsAdded()) {
            for (int producIterator = 0;
                 producIterator < productList.size() && !waiverProductFound;
                 producIterator++) {
                Product product = productList.get(producIterator);
                // Only the first product whose id matches is checked. A waiver set id below 0
                // means the product has no waiver set.
                if (trxLine.getProductId() == product.getProductId() && product.getWaiverSetId() >= 0) {
                    WaiverSetDTO waiverSetDTO = product.getWaiverSetDTO();
                    try {
                        if (waiverSetDTO.getIsActive()) {
                            for (int setIterator = 0; setIterator < waiverSetDTO.getWaiverSetDetailsDTOList().size(); setIterator++) {
                                WaiverSetDetailsDTO waiverSetDetailsDTO = (WaiverSetDetailsDTO) waiverSetDTO.getWaiverSetDetailsDTOList().get(setIterator);
                                // One detail that is effective and active is enough to flag the
                                // transaction.
                                if (waiverSetDTO.validateEffectiveDateOfWaiverSetDetails(waiverSetDetailsDTO.getEffectiveDate())
                                        && IsActive.checkItemIsActiveOrInactive(waiverSetDetailsDTO.getActiveFlag())) {
                                    if (!transaction.getWaiverEnabledProductsAdded()) {
                                        transaction.setWaiverEnabledProductsAdded(true);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception is logged, and the product still counts as found, which
                        // ends the search.
                        e.printStackTrace();
                    }
                    waiverProductFound = true;
                }
            }
        }
    }

    /* *********************    Order Table Construction Methods  ****************************** */

    // Adds the trx lines to the order table. A single line is added with its modifiers or combo
    // items; several lines are added as one grouped row.
    private boolean addProductToOrderTable(TableLayout orderTableLayout, ArrayList<TrxLine> trxLines) {
        LinearLayout orderTableLayoutWrapper = (LinearLayout) findViewById(R.id.orderRelLytWrapper);
        if (orderTableLayoutWrapper != null) {
            // Shows the order table before rows are added. In resizeLayout, a click on this button
            // while the table is GONE makes the table and its resize button visible again.
            if (orderTableLayoutWrapper.getVisibility() == View.GONE) {
                ((Button) findViewById(R.id.resizeProductsLayoutButton)).performClick();
            }
        }
        // A single line goes to the modifier path if it is a TrxLineWithModifier and is otherwise
        // cast to TrxComboLine. Two or more lines become one grouped row. An empty list also takes
        // the grouped path, where get(0) throws IndexOutOfBoundsException.
        return trxLines.size() == 1 ? (trxLines.get(0) instanceof TrxLineWithModifier ? addProductWithModifierToOrderTable(orderTableLayout, (TrxLineWithModifier) trxLines.get(0)) : addComboProductToOrderTable(orderTableLayout, (TrxComboLine) trxLines.get(0))) : addProductWithModifierToOrderTable(orderTableLayout, trxLines);
    }

    // Adds the selected combo product to the order table along with its main products, category
    // products and modifiers.
    private boolean addComboProductToOrderTable(TableLayout orderTableLayout, TrxComboLine selectedComboProduct) {
        // Must precede addRow: a parent line id of -1 is what makes addRow attach the long-click
        // listener to this combo row.
        selectedComboProduct.setParentLineId(-1);
        // Line ids are row ids from addRow, which equal the table's child count at insertion. So
        // every child row gets a larger id than its parent.
        selectedComboProduct.setLineId(addRow(orderTableLayout, selectedComboProduct, 0, false, !selectedComboProduct.isSavedLine()));
        int parentComboLineId = selectedComboProduct.getLineId();

        // Adding and linking the main products to the combo parent product.
        ArrayList<TrxLineWithModifier> purchasedProducts = selectedComboProduct.getComboProducts();
        for (int ppIterator = 0; purchasedProducts != null && ppIterator < purchasedProducts.size(); ppIterator++) {
            TrxLineWithModifier comboProductWithModifier = purchasedProducts.get(ppIterator);
            comboProductWithModifier.setParentLineId(parentComboLineId);
            ArrayList<TrxModifierSet> modifierSetList = comboProductWithModifier.getModifierSetList();
            boolean isQtyEditable = false;
            // Quantity is editable only for a product with no modifier sets whose db line id is
            // still -1.
            if ((modifierSetList == null || modifierSetList.size() == 0) && comboProductWithModifier.getDbLineId() == -1) {
                isQtyEditable = true;
            }
            // Products of a group meal combo are never deletable. Otherwise only unsaved lines
            // are.
            comboProductWithModifier.setLineId(addRow(orderTableLayout, comboProductWithModifier, 1, isQtyEditable, !selectedComboProduct.isGroupMeal && !comboProductWithModifier.isSavedLine()));
            int parentProductLineId = comboProductWithModifier.getLineId();
            // Adding and linking the modifiers to the main product.
            for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);
                for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null && mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {
                    TrxLineWithModifier modifier = (TrxLineWithModifier) purchasedModifierSet.getSelectedModifiers().get(mIterator);
                    modifier.setParentLineId(parentProductLineId);
                    boolean isLineDeletable = true;
                    // Mandatory or saved modifiers get a disabled checkbox, so they cannot be
                    // selected for removal.
                    if (purchasedModifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine()) {
                        isLineDeletable = false;
                    }
                    modifier.setLineId(addRow(orderTableLayout, modifier, 2, false, isLineDeletable));
                    if (modifier.getModifierSetList() != null) {
                        // Nested modifiers start at level 3 and are linked to the main product's
                        // line id, not to this modifier's id.
                        fetchChildModifierToPopulateOrderTable(modifier, orderTableLayout, 3, parentProductLineId);
                    }
                }
            }
        }

        // Adding and linking the sub products in each category to the combo parent product.
        ArrayList<TrxComboCategory> purchasedCategorySelections = selectedComboProduct.getComboCategories();
        for (int pcsIterator = 0; purchasedCategorySelections != null && pcsIterator < purchasedCategorySelections.size(); pcsIterator++) {
            TrxComboCategory purchasedCategoryProduct = purchasedCategorySelections.get(pcsIterator);
            ArrayList<TrxLineWithModifier> categoryProducts = purchasedCategoryProduct.getComboCategorySelections();
            for (int pccIterator = 0; categoryProducts != null && pccIterator < categoryProducts.size(); pccIterator++) {
                TrxLineWithModifier purchasedCategoryProductItem = categoryProducts.get(pccIterator);
                purchasedCategoryProductItem.setParentLineId(parentComboLineId);
                ArrayList<TrxModifierSet> modifierSetList = purchasedCategoryProductItem.getModifierSetList();
                boolean isQtyEditable = false;
                if ((modifierSetList == null || modifierSetList.size() == 0) && purchasedCategoryProductItem.getDbLineId() == -1) {
                    isQtyEditable = true;
                }
                purchasedCategoryProductItem.setLineId(addRow(orderTableLayout, purchasedCategoryProductItem, 1, isQtyEditable, !purchasedCategoryProductItem.isSavedLine()));
                int categoryProductParentLineId = purchasedCategoryProductItem.getLineId();
                // Adding and linking the modifiers to the sub product.
                for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
                    TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);
                    for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null && mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {
                        TrxLine modifier = (TrxLine) purchasedModifierSet.getSelectedModifiers().get(mIterator);
                        modifier.setParentLineId(categoryProductParentLineId);
                        boolean isLineDeletable = true;
                        if (purchasedModifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine()) {
                            isLineDeletable = false;
                        }
                        modifier.setLineId(addRow(orderTableLayout, modifier, 2, false, isLineDeletable));
                    }
                }
            }
        }
        return true;
    }

    // Adds the grouped trx lines to the order table as a single row.
    private boolean addProductWithModifierToOrderTable(TableLayout orderTableLayout, ArrayList<TrxLine> groupedLines) {
        boolean isQtyEditable = false;
        // Editability of the whole group is judged from its first line only.
        if (!groupedLines.get(0).isCardProduct() && groupedLines.get(0).getDbLineId() == -1) {
            isQtyEditable = true;
        }
        int rowLineId = addRow(orderTableLayout, groupedLines, 0, isQtyEditable, !groupedLines.get(0).isSavedLine());
        // All lines in the group share the one row id, so a lookup by line id reaches the same row
        // for each of them.
        for (TrxLine line : groupedLines) {
            line.setParentLineId(-1);
            line.setLineId(rowLineId);
        }
        return true;
    }

    // Adds the selected product to the order table along with its modifiers.
    private boolean addProductWithModifierToOrderTable(TableLayout orderTableLayout, TrxLineWithModifier selectedProduct) {
        boolean isQtyEditable = false;
        if (!selectedProduct.isCardProduct() && selectedProduct.getDbLineId() == -1 && selectedProduct.getModifierSetCount() == 0) {
            isQtyEditable = true;
        }
        // Set before addRow on purpose: addRow attaches the long-click listener only when the
        // line's parent line id is already -1 at that moment.
        selectedProduct.setParentLineId(-1);
        selectedProduct.setLineId(addRow(orderTableLayout, selectedProduct, 0, isQtyEditable, !selectedProduct.isSavedLine()));
        boolean isProductAddedToTable = true;
        int parentProductLineId = selectedProduct.getLineId();
        ArrayList<TrxModifierSet> modifierSetList = selectedProduct.getModifierSetList();
        for (int mSetIterator = 0; modifierSetList != null && mSetIterator < modifierSetList.size(); mSetIterator++) {
            TrxModifierSet purchasedModifierSet = modifierSetList.get(mSetIterator);
            for (int mIterator = 0; purchasedModifierSet.getSelectedModifiers() != null && mIterator < purchasedModifierSet.getSelectedModifiers().size(); mIterator++) {
                TrxLineWithModifier modifier = (TrxLineWithModifier) purchasedModifierSet.getSelectedModifiers().get(mIterator);
                modifier.setParentLineId(parentProductLineId);
                boolean isLineDeletable = true;
                if (purchasedModifierSet.isMandatoryModifier(mIterator) || modifier.isSavedLine()) {
                    isLineDeletable = false;
                }
                modifier.setLineId(addRow(orderTableLayout, modifier, 1, false, isLineDeletable));
                if (modifier.getModifierSetList() != null) {
                    fetchChildModifierToPopulateOrderTable(modifier, orderTableLayout, 2, parentProductLineId);
                }
            }
        }
        // Always true.
        return isProductAddedToTable;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof TableRow) {
            TableRow selectedRow = (TableRow) v;
            if (selectedRow.getTag() instanceof ArrayList) {
                // A grouped row's tag is a list, and its first line stands for the whole group. A
                // single row's tag is the TrxLine itself.
                selectedRowLine = ((ArrayList<TrxLine>) (selectedRow).getTag()).get(0);
            } else {
                selectedRowLine = (TrxLine) selectedRow.getTag();
            }
        } else if (v instanceof RelativeLayout) {
            // Rows built as RelativeLayout carry the line's guid in the remove button's tag
            // instead.
            String guid = v.findViewById(R.id.removeButton).getTag().toString();
            selectedRowLine = transaction.getLine(guid);
        }
        if (selectedRowLine != null) {
            menu.setHeaderTitle(selectedRowLine.getProductName() + " - Options");
            List<String> tableRowMenuOptions = transaction.getTableRowOptions(false, selectedRowLine.allowPriceOverride, getApplicationContext());
            for (String optionItem : tableRowMenuOptions) {
                // Every option shares one item id, and findItem returns just the first item with
                // that id. Only that item receives the listener below, which acts only when the
                // title matches the remark string.
                menu.add(0, R.id.menu_option_remark, 0, optionItem);
            }
            MenuItem remarksItem = menu.findItem(R.id.menu_option_remark);
            remarksItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Reads the field at click time, so it sees whichever line the most recent
                    // context menu selected.
                    if (selectedRowLine != null) {
                        if (item.getTitle().toString().equals(getResources().getString(R.string.remark))) {
                            displayRemarksEntryAlert(selectedRowLine, selectedRowLine.getRemarks(), transaction.getRemarks(), getResources().getString(R.string.enterLineRemarks), null);
                        }
                    }
                    return true;
                }
            });
        }
    }

    // Adds a row to the order table for each Trx line.
    private TableRow addRow(TableLayout orderTableLayout, TrxLine trxLine, double qty, double purchasedPrice, int productLevel, Boolean isQtyEditable, Boolean deletableStatus) {
        // The row's id is its index at insertion, because the row is added at position rowCount.
        int rowCount = orderTableLayout.getChildCount();
        String level = getLevel(productLevel);
        TableRow tableRow = new TableRow(this);
        tableRow.setId(rowCount);
        tableRow.setTag(trxLine);
        tableRow.setGravity(Gravity.CENTER);
        TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRowLayoutParams.setMargins(2, 2, 2, 2);
        tableRow.setLayoutParams(tableRowLayoutParams);
        tableRow.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.ProductActivity_OrderTable_Row_Height));

        CheckBox selectedItemName = new CheckBox(this);
        selectedItemName.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Name_Column_Spacing)));
        // For example, level 1 with parent "Combo", product "Fries" and remark "Extra" reads
        // "->Combo - Fries - Extra".
        String productName = level + (trxLine.hasParentProduct() ? (trxLine.getParentProduct().getProductName() + " - ") : "") + trxLine.getProductName() + (trxLine.hasRemarks() ? ((" - " + trxLine.getRemarks())) : "");
        selectedItemName.setText(productName);
        selectedItemName.setTag(trxLine.getGuid());

        // Both the checked and unchecked states map to black, so the box tint looks the same
        // either way. CompoundButtonCompat applies the tint on older API levels as well.
        int states[][] = {
                {android.R.attr.state_checked},
                {}
        };
        int colors[] = {
                Color.BLACK,
                Color.BLACK
        };
        ColorStateList myColorStateList = new ColorStateList(states, colors);

        CompoundButtonCompat.setButtonTintList(selectedItemName, myColorStateList);

        // A non-deletable line's checkbox is disabled, so it cannot be ticked.
        selectedItemName.setEnabled(deletableStatus);

        TextView selectedItemPrice = new TextView(this);
        selectedItemPrice.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Price_Column_Spacing)));
        // A line with a parent product shows its own price plus the parent's. For example, 2.50
        // with a parent at 10.00 shows 12.50.
        Double totalPrice = trxLine.hasParentProduct() ? purchasedPrice + trxLine.getParentProduct().getPurchasePrice() : purchasedPrice;
        selectedItemPrice.setText(getFormattedProductPrice(totalPrice, false));

        final TextView selectedItemQty = new TextView(this);
        selectedItemQty.setInputType(InputType.TYPE_CLASS_NUMBER);
        selectedItemQty.setWidth(getOrderColumnSpace(orderTableLayout, getResources().getDimensionPixelOffset(R.dimen.ProductsActivity_OrderTable_Qty_Column_Spacing)));
        // "##.##" keeps at most two decimals and drops trailing zeros, so 2.0 shows "2" and 1.257
        // shows "1.26". Integer digits are never cut, so 123 shows "123".
        selectedItemQty.setText(String.valueOf(new DecimalFormat("##.##").format(qty)));
        selectedItemQty.setFocusable(false);

        // CheckBox is a TextView, so it goes through the same styling as the plain cells.
        TextView itemNameView = applyEffectsToView(selectedItemName);
        itemNameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tableRow.addView(itemNameView);
        tableRow.addView(applyEffectsToView(selectedItemQty));
        tableRow.addView(applyEffectsToView(selectedItemPrice));
        tableRow.setTag(trxLine);
        orderTableLayout.addView(tableRow, rowCount);

        // Only unsaved top-level rows respond to long clicks.
        if (!trxLine.isSavedLine() && trxLine.getParentLineId() == -1) {
            selectedItemName.setOnLongClickListener(rowLongClickListener);
            tableRow.setOnLongClickListener(rowLongClickListener);
        }
        return tableRow;
    }

    // Adds a row to the order table for each Trx Line.
    private int addRow(TableLayout orderTableLayout, TrxLine trxLine, int productLevel, Boolean isQtyEditable, Boolean deletableStatus) {
        TableRow tableRow = addRow(orderTableLayout, trxLine, trxLine.getProductQuantity(), trxLine.getPurchasePrice(), productLevel, isQtyEditable, deletableStatus);
        return tableRow.getId();
    }

    // Adds a row to the order table for the group of trx lines.
    private int addRow(TableLayout orderTableLayout, ArrayList<TrxLine> groupedLines, int productLevel, Boolean isQtyEditable, Boolean deletableStatus) {
        // Prices and quantities are summed across the group. For example, three lines of qty 1 at
        // 5.00 give one row showing qty 3 and price 15.00, named after the first line.
        double initialPrice = 0;
        double initQty = 0;
        for (int lIterator = 0; lIterator < groupedLines.size(); lIterator++) {
            initialPrice += groupedLines.get(lIterator).getPurchasePrice();
            initQty += groupedLines.get(lIterator).getProductQuantity();
        }
        TableRow tableRow = addRow(orderTableLayout, groupedLines.get(0), initQty, initialPrice, productLevel, isQtyEditable, deletableStatus);
        // Replaces the single-line tag set inside addRow. A grouped row therefore carries the
        // whole list, and onCreateContextMenu reads it back as an ArrayList.
        tableRow.setTag((ArrayList<TrxLine>) groupedLines);
        return tableRow.getId();
    }

    /**
     * Prefix has one dash per level followed by ">". Level 0 has no prefix, 1 gives "->" and 3
     * gives "--->". A negative level gives ">".
     */
    public static String getLevel(int productLevel) {
        String level;
        if (productLevel == 0) {
            level = "";
        } else if (productLevel == 1) {
            level = "->";
        } else if (productLevel == 2) {
            level = "-->";
        } else {
            String arrowHead = ">";
            String modifierLevel = "";
            for (int i = 0; i < productLevel; i++) {
                modifierLevel = modifierLevel + "-";
            }
            level = modifierLevel + arrowHead;
        }
        return level;
    }

    // Gets and validates whether the product is a combo main product or not.
    private Boolean isComboMainProduct(TrxComboLine parentComboLine, int productId, String guid) {
        boolean isMainProduct = false;
        ArrayList<TrxLineWithModifier> comboMainProducts = parentComboLine.getComboProducts();
        for (int cMPIterator = 0; comboMainProducts != null && cMPIterator < comboMainProducts.size(); cMPIterator++) {
            TrxLineWithModifier comboMainProduct = comboMainProducts.get(cMPIterator);
            // The guid must match as well as the product id, since a combo can hold the same
            // product more than once.
            if (comboMainProduct.getProductId() == productId && comboMainProduct.getGuid().compareTo(guid) == 0) {
                isMainProduct = true;
                break;
            }
        }
        return isMainProduct;
    }

    // Updates the product's quantity in the order table.
    private void updateProductQty(TrxLineWithModifier line, ProductWithModifier lineProduct, int existingQty, int selectedQty) {
        // Products with modifier sets always go through UpdateProductTask, even when the quantity
        // is unchanged. Products without them update only when the quantity differs.
        if (lineProduct.getModifierSetList() != null && lineProduct.getModifierSetList().size() > 0) {
            UpdateProductTask updateProductTask = new UpdateProductTask();
            updateProductTask.execute(line, lineProduct, existingQty, selectedQty);
        } else if (existingQty != selectedQty) {
            updateLine(line, selectedQty);
        }
    }

    // Gets and returns the new copy of a TrxComboCategory instance.
    private TrxComboCategory getNewCopy(TrxComboCategory trxComboCategory, TrxLineWithModifier line, TrxLineWithModifier newLine) {
        TrxComboCategory newCategory = trxComboCategory.clone();
        // Every selection whose guid equals the old line's guid is replaced with newLine, not just
        // the first.
        for (int cCPIterator = 0; newCategory.getComboCategorySelections().size() > cCPIterator; cCPIterator++) {
            TrxLineWithModifier cCLine = newCategory.getComboCategorySelections().get(cCPIterator);
            if (cCLine.getGuid().compareTo(line.getGuid()) == 0) {
                newCategory.getComboCategorySelections().set(cCPIterator, newLine);
            }
        }
        return newCategory;
    }

    // Gets and returns the new copy of a TrxLineWithModifier instance.
    private TrxLineWithModifier getNewCopy(TrxLineWithModifier lineWithModifier) {
        TrxLineWithModifier newLine = lineWithModifier.clone();
        // A fresh guid keeps the copy from being matched to the original in guid lookups, such as
        // isComboMainProduct and the category copy.
        newLine.resetGUID();
        return newLine;
    }

    // Gets and returns the new copy of a TrxComboLine instance.
    private TrxComboLine getNewCopy(TrxComboLine trxComboLine) {
        TrxComboLine newLine = trxComboLine.clone();
        newLine.resetGUID();
        return newLine;
    }

    // Clears the edit text focus.
    private void clearFocus(EditText qtyEntryField) {
        qtyEntryField.clearFocus();
        // Focus is moved to the list explicitly. In Android, clearFocus alone may hand focus to
        // the first focusable view, which can be this same field.
        RecyclerView displayGroupList = (RecyclerView) findViewById(R.id.displayGroupListView);
        displayGroupList.requestFocus();
    }

    /* *********************************** Button Click Listeners **************************************/

    // Toggles the visibility of the products grid or the order table.
    public void resizeLayout(View selectedView) {
        LinearLayout productsGridLayout = (LinearLayout) findViewById(R.id.productsGridLayoutWrapper);
        LinearLayout orderTableLayout = (LinearLayout) findViewById(R.id.orderRelLytWrapper);
        Button resizeOrderTableButton = (Button) findViewById(R.id.resizeOrderTableButton);
        Button resizeProductsLayoutButton = (Button) findViewById(R.id.resizeProductsLayoutButton);
        // Each button hides the other section and the other button, so the grid and the order
        // table are never both hidden.
        if (selectedView.getId() == resizeOrderTableButton.getId()) {
            if (productsGridLayout.getVisibility() == View.VISIBLE) {
                productsGridLayout.setVisibility(View.GONE);
                resizeProductsLayoutButton.setVisibility(View.GONE);
                resizeOrderTableButton.setText(getResources().getString(R.string.downArrow));
            } else {
                productsGridLayout.setVisibility(View.VISIBLE);
                resizeProductsLayoutButton.setVisibility(View.VISIBLE);
                resizeOrderTableButton.setText(getResources().getString(R.string.upArrow));
            }
        } else if (selectedView.getId() == resizeProductsLayoutButton.getId()) {
            if (orderTableLayout.getVisibility() == View.VISIBLE) {
                orderTableLayout.setVisibility(View.GONE);
                resizeOrderTableButton.setVisibility(View.GONE);
                resizeProductsLayoutButton.setText(getResources().getString(R.string.upArrow));
            } else {
                orderTableLayout.setVisibility(View.VISIBLE);
                resizeOrderTableButton.setVisibility(View.VISIBLE);
                resizeProductsLayoutButton.setText(getResources().getString(R.string.downArrow));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back only shows this dialog and never closes the
        // activity directly.
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * Returns null when the combo has no products or none matches mainProductId. The purchasable
     * quantity is truncated to int.
     */
    private ComboProductWithModifier getMainProductInCombo(ComboProduct combo, int mainProductId) {
        ComboProductWithModifier actualProduct = null;
        ArrayList<ComboProductWithModifier> comboMainProducts = combo.getComboProducts();
        for (int cMPIterator = 0; comboMainProducts != null && cMPIterator < comboMainProducts.size(); cMPIterator++) {
            ComboProductWithModifier comboMainProduct = comboMainProducts.get(cMPIterator);
            if (comboMainProduct.getProductId() == mainProductId) {
                actualProduct = getComboProductWithModifier(comboMainProduct.getProductId(), (int) comboMainProduct.getPurchasableQuantity());
                break;
            }
        }
        return actualProduct;
    }

    private ComboProduct getCombo(int comboProductId) {
        // Throws ClassCastException if the id does not refer to a combo product.
        ComboProduct comboProduct = (ComboProduct) productList.getProductById(comboProductId);
        return comboProduct;
    }

    private TrxLine getExtraProduct(int productId) {
        Product selectedProduct = productList.getProductById(productId);
        // The extra line always starts at quantity 1. The price string is parsed as a double and
        // throws on non-numeric text.
        TrxLine finalExtraProduct = new TrxLineWithModifier(selectedProduct.getProductId(), selectedProduct.getProductName(), selectedProduct.getProductDescription(), selectedProduct.getProductType(), selectedProduct.isCardProduct(),
                "", selectedProduct.getDisplayGroupId(), selectedProduct.getDisplayGroup(), new ProductCategory(selectedProduct.getCategoryId(), selectedProduct.getCategoryName()),
                1, Double.parseDouble(selectedProduct.getProductPrice()), 0, 0, "", -1, null, null, selectedProduct.allowPriceOverride);
        return finalExtraProduct;
    }

    private ComboProductWithModifier getComboProductWithModifier(int productId, int purchasibleQuantity) {
        ProductWithModifier selectedProduct = (ProductWithModifier) productList.getProductById(productId);
        return new ComboProductWithModifier(selectedProduct.getProductId(), selectedProduct.getProductName(), selectedProduct.getProductDescription(), selectedProduct.getProductType(), selectedProduct.getProductPrice(), selectedProduct.getTaxPercentage(),
                selectedProduct.getButtonColor(), selectedProduct.getTextColor(), selectedProduct.getDisplayGroupId(), selectedProduct.getDisplayGroup(), new ProductCategory(selectedProduct.getCategoryId(), selectedProduct.getCategoryName()),
                selectedProduct.getDisplayInPos(), false, selectedProduct.getProductImageFileName(), selectedProduct.getModifierSetList(), purchasibleQuantity);
    }

    /**
     * Lines without modifiers change only when the quantity differs. Lines with modifiers are
     * always replaced by the new line.
     */
    private void handleLineQuantityUpdate(TrxLineWithModifier newUpdatedLine, TrxLineWithModifier line, int existingQty, int selectedQty) {
        if (newUpdatedLine.getModifierSetList() == null) {
            if (existingQty == selectedQty) {
                return;
            } else {
                updateLine(line, selectedQty);
            }
        } else {
            // The product has modifiers
            updateLine(line, newUpdatedLine);
        }
    }

    /**
     * Does nothing when there is no transaction. Groups are added in the order returned.
     */
    private void updateOrderTable(TableLayout orderTableLayout) {
        if (transaction != null) {
            ArrayList<ArrayList<TrxLine>> groupedLines = transaction.getGroupedLines();
            int size = groupedLines.size();
            for (int gIterator = 0; gIterator < size; gIterator++) {
                addProductToOrderTable(orderTableLayout, groupedLines.get(gIterator));
            }
        }
    }

    /**
     * Only a changed quantity is applied. Up to permissibleProductQty, the main product takes the
     * selected quantity. Above it, the main product is capped at permissibleProductQty and a copy
     * of extraLine is passed along with the combo.
     */
    private void handleUpdateComboProductResponse(TrxComboLine parentComboLine, TrxLineWithModifier selectedLine, TrxLineWithModifier existingLine, TableRow selectedViewRow, TrxLineWithModifier extraLine, int selectedQty,
                                                  int permissibleProductQty) {
        try {
            EditText childAt = (EditText) selectedViewRow.getChildAt(1);
            int existingQty = (int) existingLine.getProductQuantity();
            if (selectedQty != existingQty) {
                TrxComboLine newParentLine = getNewCopy(parentComboLine);
                if (selectedQty <= permissibleProductQty) {
                    TrxLineWithModifier newLine = getNewCopy(selectedLine);
                    newLine.setProductQuantity(selectedQty);
                    newParentLine.replaceMainProduct(existingLine, newLine);
                    updateComboLine(parentComboLine, newParentLine, null);
                }
                if (selectedQty > permissibleProductQty) {
                    TrxLineWithModifier newLine = getNewCopy(selectedLine);
                    newLine.setProductQuantity(permissibleProductQty);
                    newParentLine.replaceMainProduct(existingLine, newLine);
                    TrxLineWithModifier extra = getNewCopy(extraLine);
                    updateComboLine(parentComboLine, newParentLine, extra);
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog updateComboFailed = new TalreroAlertDialog(this, getResources().getString(R.string.updateQtyFailedCaptin), "" + e.getMessage());
            updateComboFailed.show();
        }
    }

    /**
     * The category quantity check is shared across all lines of the category. Raising one line
     * past the category allowance fills the line up to what remains and moves the excess to an
     * extra line. For example, with an allowance of 5, a category total of 3, a line holding 2 and
     * a selected quantity of 6: diff is 4 and the new total is 7. The line becomes 2 + (5 - 3) =
     * 4, the category total becomes 5, and the extra line gets 7 - 5 = 2.
     */
    private void handleUpdateComboCategoryProductResponse(TrxComboLine parentComboLine, TrxComboCategory lineCategory, TrxLineWithModifier selectedLine, TrxLineWithModifier line, TableRow selectedViewRow, TrxLineWithModifier extraProduct, int selectedQty) {
        try {
            EditText childAt = (EditText) selectedViewRow.getChildAt(1);
            int diff;
            double existingQty = line.getProductQuantity();
            int categoryPermissibleQty = lineCategory.getPurchasableQuantity();
            int totalSelectedQty = lineCategory.getSelectedQuantity();
            if (selectedQty != existingQty) {
                if (selectedQty < existingQty) {
                    // diff is negative here. For example, going from 3 to 1 with a category total
                    // of 5 gives a diff of -2 and a new total of 3.
                    diff = (int) (selectedQty - existingQty);
                    TrxLineWithModifier newLine = getNewCopy(selectedLine);
                    newLine.setProductQuantity(selectedQty);
                    // The category, line and combo line are all rebuilt from copies, so the
                    // original parentComboLine is left intact and can be handed to updateComboLine
                    // as the line being replaced.
                    TrxComboCategory newCategory = getNewCopy(lineCategory, line, newLine);
                    newCategory.setSelectedQuantity(totalSelectedQty + diff);
                    TrxComboLine newComboLine = getNewCopy(parentComboLine);
                    newComboLine.replaceCategory(lineCategory, newCategory);
                    updateComboLine(parentComboLine, newComboLine, null);
                } else if (selectedQty > existingQty) {
                    diff = (int) (selectedQty - existingQty);
                    int updatedTotalSelectedQty = diff + totalSelectedQty;
                    if (updatedTotalSelectedQty > categoryPermissibleQty) {
                        int productQty = (int) (line.getProductQuantity() + (categoryPermissibleQty - totalSelectedQty));
                        TrxLineWithModifier newLine = getNewCopy(selectedLine);
                        newLine.setProductQuantity(productQty);
                        TrxComboCategory newCategory = getNewCopy(lineCategory, line, newLine);
                        newCategory.setSelectedQuantity(categoryPermissibleQty);
                        TrxComboLine newComboLine = getNewCopy(parentComboLine);
                        newComboLine.replaceCategory(lineCategory, newCategory);
                        TrxLineWithModifier extraLine = getNewCopy(extraProduct);
                        extraLine.setProductQuantity(updatedTotalSelectedQty - categoryPermissibleQty);
                        updateComboLine(parentComboLine, newComboLine, extraLine);
                    } else if (updatedTotalSelectedQty <= categoryPermissibleQty) {
                        TrxLineWithModifier newLine = getNewCopy(selectedLine);
                        newLine.setProductQuantity(selectedQty);
                        TrxComboCategory newCategory = getNewCopy(lineCategory, line, newLine);
                        newCategory.setSelectedQuantity(updatedTotalSelectedQty);
                        TrxComboLine newComboLine = getNewCopy(parentComboLine);
                        newComboLine.replaceCategory(lineCategory, newCategory);
                        updateComboLine(parentComboLine, newComboLine, null);
                    }
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog qtyUpdateFailed = new TalreroAlertDialog(this, getResources().getString(R.string.categoryQtyUpdateFailed), "" + e.getMessage());
            qtyUpdateFailed.show();
        }
    }

    private void callCustomerRegistration(String cardNumber, int registeredCustomerId) {
        Intent intent = new Intent(this, CustomerActivity.class);
        intent.putExtra("caller", "ProductActivity");
        intent.putExtra("cardNumber", cardNumber);
        intent.putExtra("registerdCustomerId", registeredCustomerId);
        startActivityForResult(intent, 1);
    }

    /**
     * The selected index is always reset in finally, so each product selection is checked at most
     * once, even after an error.
     */
    private void validatePurchasedProduct(Card card) {
        try {
            if (selectedProductIndex == -1) {
                return;
            }
            // selectedProductIndex is used as an index into productList, not as a product id.
            Product selectedProductToPurchase = productList.get(selectedProductIndex);
            handleCustomerRegistration(selectedProductToPurchase, card);
        } catch (Exception e) {
            TalreroAlertDialog customerRegFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.invokeRegFailedCaption), "" + e.getMessage());
            customerRegFailedAlert.setCancelable(false);
            customerRegFailedAlert.show();
        } finally {
            selectedProductIndex = -1;
        }

    }

    /**
     * Registration or a survey is only considered when the value under key 128 is exactly "Y". A
     * failed read counts as "N". Products that auto-generate card numbers, or that do not invoke
     * registration, never reach either path.
     */
    private void handleCustomerRegistration(Product selectedProductToPurchase, Card card) {
        String allowCustomerRegistration = "N";
        try {
            allowCustomerRegistration = (preferencesHandler.getSharedPreferenceValue(128).compareTo("Y") == 0) ? "Y" : "N";
        } catch (PreferencesHandler.SavePreferencesException e) {
            // do nothing
        }

        if (allowCustomerRegistration == null || allowCustomerRegistration.compareTo("N") == 0) {
            return;
        }

        if (selectedProductToPurchase.isAutoGenerateCardNumber() || !selectedProductToPurchase.isInvokeCustomerRegistration()) {
            return;
        }

        try {
            int registeredCustomerId;
            // An empty value means no customer is registered yet (-1). A non-numeric value throws,
            // and the error is shown in the dialog below.
            if (preferencesHandler.getSharedPreferenceValue(126).compareTo("") == 0) {
                registeredCustomerId = -1;
            } else {
                registeredCustomerId = Integer.parseInt(preferencesHandler.getSharedPreferenceValue(126));
            }

            if (registeredCustomerId == -1) {
                // MANUAL and COMBO products need no card, so registration opens without a card
                // number.
                if (selectedProductToPurchase.getProductType().compareTo("MANUAL") == 0 || selectedProductToPurchase.getProductType().compareTo("COMBO") == 0) {
                    callCustomerRegistration("", registeredCustomerId);
                } else {
                    // For other products, only card products go on, and they require a scanned
                    // card.
                    if (!selectedProductToPurchase.isCardProduct()) {
                        return;
                    }
                    if (card == null) {
                        throw new Exception(getResources().getString(R.string.cardDetailsNotFound));
                    }
                    // A new card registers without its number. Normal and MIP cards with no
                    // customer register against the card number. Any other status does nothing.
                    if (card.getStatus().compareTo("New Card") == 0) {
                        callCustomerRegistration("", registeredCustomerId);
                    } else if ((card.getStatus().compareTo("Normal") == 0) || (card.getStatus().compareTo("MIP") == 0)) {
                        if (card.getCustomerId() == -1) {
                            callCustomerRegistration(card.getCardNumber(), registeredCustomerId);
                        } else {
                            // An existing card customer becomes the registered customer, and the
                            // value under key 125 is cleared, so the next same-customer check
                            // treats the survey as never answered.
                            preferencesHandler.saveSharedPrefProperty(126, String.valueOf(card.getCustomerId()));
                            preferencesHandler.saveSharedPrefProperty(125, "");
                            if (preferencesHandler.getSharedPreferenceValue(127).compareTo("Y") == 0) {
                                handleFetchSurvey(card.getCustomerId(), "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                            }
                        }
                    }
                }
            } else {
                // With a registered customer, a survey is fetched when none has been recorded
                // under key 125 or when more than 24 whole hours have passed.
                if (selectedProductToPurchase.getProductType().compareTo("MANUAL") == 0 || selectedProductToPurchase.getProductType().compareTo("COMBO") == 0) {
                    if (preferencesHandler.getSharedPreferenceValue(127).compareTo("Y") == 0) {
                        String lastSurveyAnsweredTime = preferencesHandler.getSharedPreferenceValue(125);
                        if (lastSurveyAnsweredTime.compareTo("") == 0) {
                            handleFetchSurvey(registeredCustomerId, "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                        } else if (getTimeDifference(lastSurveyAnsweredTime) > 24) {
                            handleFetchSurvey(registeredCustomerId, "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                        }
                    }
                } else {
                    if (!selectedProductToPurchase.isCardProduct()) {
                        return;
                    }

                    if (card == null) {
                        throw new Exception(getResources().getString(R.string.cardDetailsNotFound));
                    }

                    if ((!card.getStatus().equals("Normal") && !card.getStatus().equals("MIP"))) {
                        return;
                    }

                    if (card.getCustomerId() == -1) {
                        callCustomerRegistration(card.getCardNumber(), registeredCustomerId);
                    } else {
                        if (preferencesHandler.getSharedPreferenceValue(127).compareTo("Y") == 0) {
                            // A card belonging to a different customer than the registered one
                            // fetches a survey regardless of the stored time.
                            if (card.getCustomerId() != registeredCustomerId) {
                                handleFetchSurvey(card.getCustomerId(), "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                            } else {
                                String lastSurveyAnsweredTime = preferencesHandler.getSharedPreferenceValue(125);
                                if (lastSurveyAnsweredTime.compareTo("") == 0) {
                                    handleFetchSurvey(registeredCustomerId, "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                                } else if (getTimeDifference(lastSurveyAnsweredTime) > 24) {
                                    handleFetchSurvey(registeredCustomerId, "CUSTOMER", devEnvironment.getMacId(), "Visit Count");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog customerRegFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.invokeRegFailedCaption), "" + e.getMessage());
            customerRegFailedAlert.setCancelable(false);
            customerRegFailedAlert.show();
        }
    }

    private void handleFetchSurvey(int objectId, String objectName, String macAddress, String criteria) {
        FetchSurveyTask fetchSurveyTask = new FetchSurveyTask();
        fetchSurveyTask.execute(objectId, objectName, macAddress, criteria);
    }

    /**
     * A status other than "OK" is shown as an error. An empty survey list is silently ignored.
     */
    private void handleFetchSurveyResponse(String status, int customerId, CustomerMappingList customerMappingList, CustomerSurveyList customerSurveyList) {
        try {
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            }
            if (customerSurveyList.size() == 0) {
                return;
            }
            callSurveyActivity(customerId, customerMappingList, customerSurveyList);
        } catch (Exception e) {
            TalreroAlertDialog fetchSurveyFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.fetchSurveyFailedCaption), "Exception: " + e.getMessage());
            fetchSurveyFailedAlert.setCancelable(false);
            fetchSurveyFailedAlert.show();
        }
    }

    private void callSurveyActivity(int customerId, CustomerMappingList customerMappingList, CustomerSurveyList customerSurveyList) {
        Intent intent = new Intent(this, SurveyActivity.class);
        intent.putExtra("customerMappingList", customerMappingList);
        intent.putExtra("customerSurveyList", customerSurveyList);
        intent.putExtra("customerId", customerId);
        intent.putExtra("trxId", -1);
        intent.putExtra("objectName", "CUSTOMER");
        startActivityForResult(intent, 1);
    }

    /**
     * Whole hours between the given timestamp and now, truncated toward zero. For example, 24 h 59
     * min gives 24, so callers testing "> 24" need at least 25 full hours. An unparseable
     * timestamp yields 0.
     */
    private int getTimeDifference(String time) {
        int hours = 0;
        try {
            SimpleDateFormat dateTimeFormat = SurveyActivity.surveyAnsweredDateFormat;
            Date date1 = dateTimeFormat.parse(time);
            // Now is formatted and parsed with the same format, so both dates are compared at the
            // format's precision.
            Date date2 = dateTimeFormat.parse(dateTimeFormat.format(new Date()));
            long diff = (date2.getTime() - date1.getTime());
            hours = (int) (diff / (1000 * 60 * 60));
        } catch (Exception e) {

        }
        return hours;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is used for both customer registration and the survey screen, so only the
        // result code tells the responses apart.
        if (requestCode == 1) {
            try {
                Bundle bundle;
                String customerName;
                String status;
                int subRequestCode;
                switch (resultCode) {
                    // A customer id of -1 is reported as not registered. When no name is returned,
                    // the id is still stored under key 126, but the name view and the transaction
                    // are left unchanged.
                    case 2000:
                        try {
                            bundle = data.getExtras();
                            if (bundle != null) {
                                customer_Id = bundle.getInt("customerId");
                                if (customer_Id == -1) {
                                    throw new Exception(getResources().getString(R.string.customerDidNotRegister));
                                }

                                customerName = bundle.getString("customerName");

                                if (customerName != null) {
                                    if (customerName.isEmpty()) {
                                        throw new Exception(getResources().getString(R.string.emptyCustomerNameCaption));
                                    }
                                    customerNameTextView.setText(customerName);

                                    // transaction must be non-null here. Otherwise the exception
                                    // is caught and shown by the enclosing handler.
                                    transaction.setCustomerId(customer_Id);
                                    preferencesHandler.saveSharedPrefProperty(217, customerName);
                                }

                                preferencesHandler.saveSharedPrefProperty(126, String.valueOf(customer_Id));
                            }
                        } catch (Exception e) {
                            TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", "" + e.getMessage());
                            customerDetailsAlertBox.setCancelable(false);
                            customerDetailsAlertBox.show();
                            return;
                        }
                        break;
                    // A missing bundle or Status value throws and is reported by this case's
                    // dialog. "Exit" returns without any message.
                    case 9000:
                        try {
                            bundle = data.getExtras();
                            status = bundle.getString("Status");
                            if (status.compareTo("Exit") == 0) {
                                return;
                            } else if (status.compareTo("Success") == 0) {
                                subRequestCode = bundle.getInt("SubRequest");
                                if (subRequestCode == 1000) {
                                    // Readers are released before going home so they are not left
                                    // running behind the next screen.
                                    releaseReaders();
                                    super.handleFoundationHome(findViewById(R.id.iconFoundationHome));
                                    return;
                                }
                                if (subRequestCode == 2000) {
                                    try {
                                        // Checkout errors get their own dialog instead of the
                                        // generic response-failure one.
                                        proceedToTransactionScreen();
                                    } catch (Exception e) {
                                        TalreroAlertDialog checkoutFailed = new TalreroAlertDialog(this, getResources().getString(R.string.checkoutFailedCaption), "" + e.getMessage());
                                        checkoutFailed.show();
                                    }
                                } else {
                                    throw new Exception("Sub request not handled, Code: " + subRequestCode);
                                }
                            } else {
                                TalreroAlertDialog authorizeFailed = new TalreroAlertDialog(this, getResources().getString(R.string.authorizationFailedCaption), "" + status);
                                authorizeFailed.show();
                            }
                        } catch (Exception e) {
                            TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", "" + e.getMessage());
                            customerDetailsAlertBox.setCancelable(false);
                            customerDetailsAlertBox.show();
                            return;
                        }
                        return;
                    case 9:
                        try {
                            scheduleTimerTask();
                        } catch (Exception e) {
                            TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", "" + e.getMessage());
                            customerDetailsAlertBox.setCancelable(false);
                            customerDetailsAlertBox.show();
                        }
                        return;
                    case 3000:
                        return;
                    default:
                        // Unknown result codes for request 1 are reported rather than ignored.
                        throw new Exception("There is no action found for -\nRequestCode: " + requestCode + "\nResponseCode: " + resultCode);
                }
            } catch (Exception e) {
                TalreroAlertDialog customerDetailsAlertBox = new TalreroAlertDialog(this, "Activity Response Handle - Failure", "" + e.getMessage());
                customerDetailsAlertBox.setCancelable(false);
                customerDetailsAlertBox.show();
                return;
            }
        }
    }

    /**
     * Validation runs before the readers are released, so an empty transaction leaves the readers
     * active on this screen.
     */
    private void proceedToTransactionScreen() throws Exception {
        performCheckoutValidations();
        releaseReaders();
        Intent intent = new Intent();
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.TransactionActivity");
        // Called before the transaction is placed in the intent. answeredSurveys may still be null
        // when passed.
        transaction.convertListToGson();
        intent.putExtra("Answered survey", answeredSurveys);
        intent.putExtra("Transaction", transaction);
        startActivity(intent);
    }

    private void performCheckoutValidations() throws Exception {
        // Checkout requires a transaction with at least one line.
        if (transaction == null || transaction.getLineCount() == 0) {
            throw new Exception(getResources().getString(R.string.noProductsUnabletoProceed));
        }
    }

    /**
     * The barcode reader is created once. On creation it is not started for TC70X or Adyen
     * readers. When reused, it is restarted only if it is not running and is not an Adyen reader.
     * Failures are shown, not thrown.
     */
    private void initialiseBarcodeReader() {
        try {
            if (barcodeReader == null) {
                BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
                barcodeReader = barcodeReaderFactory.getReaderInstance();

                if (barcodeReader != null && !devEnvironment.isBarcodeReaderTC70X() && !devEnvironment.isAdyenBarcodeReader()) {
                    barcodeReader.startBarcodeReader();
                }
            } else if ((!barcodeReader.getBarcodeReaderStatus()) && (!devEnvironment.isAdyenBarcodeReader())) {
                barcodeReader.startBarcodeReader();
            }
        } catch (Exception ex) {
            TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReaderSetupFailedCaption), getResources().getString(R.string.barcodeReaderSetupFailedMessage) + ex.getMessage());
            barcodeReaderFailedAlert.show();
        }
    }

    /**
     * Unless the card reader exists and is not Adyen, a new reader is obtained on every call.
     * Adyen readers are never started here. HF NFC readers also need foreground dispatch.
     */
    private void initialiseCardReader() throws Exception {
        try {
            if (cardReader != null && !devEnvironment.isCardReaderAdyen()) {
                cardReader.startCardSearch();
            } else {
                CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
                cardReader = cardReaderFactory.getReaderInstance();
                if (devEnvironment.isCardReaderHFNFC()) {
                    setupIntent();
                    enableForegroundDispatch();
                }
                if (!devEnvironment.isCardReaderAdyen()) {
                    cardReader.startCardSearch();
                }
            }
        } catch (Exception e) {
            // Only the message is kept; the original exception type and stack are dropped.
            throw new Exception("" + e.getMessage());
        }
    }

	/**
	 * Fetches card details off the UI thread. Params are, in order, card number, login id
	 * (preference 0) and customer code as a string. The result is "OK" or the exception message;
	 * on failure card stays null.
	 */
	private class FetchCardDetailsTask extends AsyncTask<String, String, String> {

		Card card;

		protected String doInBackground(String... param) {
			String cardNumber = param[0];
			String loginId = param[1];
			// Always parsable here: handleCardNumber passes String.valueOf of an int, which is -1
			// when the reader cannot write.
			int customerCode = Integer.valueOf(param[2]);

			String statusMessage = "OK";
			try {
				// Read-only readers load the card from the server under the login id.
				// Write-capable readers read it through the card reader with the customer code.
				if (!devEnvironment.isCardReaderWriteCapable()) {
					card = new ReadOnlyCard(new Server(ProductsActivity.this), loginId, cardNumber);
				} else {
					card = new ReadWriteCard(ProductsActivity.this, (CardReaderWriter) cardReader, cardNumber,
							customerCode);
				}
			} catch (Exception ex) {
				statusMessage = ex.getMessage();
			}

			return statusMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. The status is checked there before card is used.
			handleCardDetailsDisplay(result, card);
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setupIntent() {
		// Kept in static fields, so every instance of this activity shares one adapter, intent and
		// filter set.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP routes a tag read back to the running instance through onNewIntent instead of
		// starting a new activity.
		mPendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] { techFilter };

	}

	@Override
	public void onResume() {
		try {
			if (cardReader != null) {
				// Only starts a search that is not already running. Adyen readers are not started
				// here.
				if (!cardReader.getCardReaderStatus() && !devEnvironment.isCardReaderAdyen()) {
					cardReader.startCardSearch();
				}
				enableForegroundDispatch();
			}
		} catch (InvalidCardReaderRequestException e) {
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardReadCaption),
					getResources().getString(R.string.cardReaderErrorGoHome) + e.getMessage());
			cardReaderResultDBox.show();
		}

		try {

			if (barcodeReader != null) {
				if (devEnvironment.isBarcodeReaderPDABroadcast()) {
					if (!barcodeReader.getBarcodeReaderStatus() && !devEnvironment.isAdyenBarcodeReader()) {
						barcodeReader.startBarcodeReader();

					}
				}
			}
		} catch (BarcodeReaderException e) {
			TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStartCaption),
					"" + e.getMessage());
			startReaderFailedAlert.show();
		} 
		// Reached even after a reader error, because both failures are caught and only shown as
		// dialogs.
		super.onResume();
	}

	private void enableForegroundDispatch() {
		if (devEnvironment.isCardReaderHFNFC() && mAdapter != null) {
			// Null tech lists mean any tag matching ACTION_TAG_DISCOVERED is dispatched to this
			// activity.
			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
		}
	}

	@Override
	public void onPause() {
		try {
			// Blocks the UI thread for 500 ms before the readers are stopped.
			Thread.sleep(500);
			if (cardReader != null) {
				if (cardReader.getCardReaderStatus()) {
					cardReader.stopCardSearch();
				}
			}
		} catch (Exception e) {
		}
		super.onPause();
		try {
			disableForegroundDispatch();

			if (barcodeReader != null) {
				if (devEnvironment.isBarcodeReaderPDABroadcast()) {
					if (barcodeReader.getBarcodeReaderStatus() && devEnvironment.isAdyenBarcodeReader()) {
						barcodeReader.stopBarcodeReader();
					}
				}
			}

			clearScreenSaverTimerTask();
			stopRepeatingTask();
		} catch (Exception e) {
		}
	}

	private void disableForegroundDispatch() {
		if (devEnvironment.isCardReaderHFNFC() && mAdapter != null) {
			mAdapter.disableForegroundDispatch(this);
		}
	}

	@SuppressLint("InlinedApi")
	public void resolveIntent(Intent intent) throws InvalidCardReaderRequestException {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// The hex form keeps only the first 8 characters. A 7-byte UID gives 14 hex
			// characters, cut to 8. A 4-byte UID gives exactly 8. Fewer than 8 makes substring
			// throw, and the catch below shows it as a dialog.
			byte[] tagNumber = tagFromIntent.getId();
			try {
				String cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber,
						tagNumber.length, this);
				if (cardNumberStrg != null && cardNumberStrg.compareTo("") != 0) {
					String result = cardNumberStrg.substring(0, 8);
					Toast.makeText(context, "Card Read", Toast.LENGTH_SHORT).show();
					handleCardNumber(result);
				}
			} catch (Exception e) {
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
						getResources().getString(R.string.nfc_card_read), e.getMessage());
				cardReaderValidationDBox.show();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			if (devEnvironment.isCardReaderHFNFC()) {
				resolveIntent(intent);
			}
		} catch (Exception ex) {
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardReadCaption), ex.getMessage());
			cardReaderResultDBox.show();
		}
	}

	/**
	 * This function is used to display the current status of card search on tablet
	 * @param cardProgress
	 * @param criticality
	 */
	public void handleCardSearchProgress(String cardProgress,Integer criticality){
		// 0 shows a passing toast and 1 shows a failure dialog. Any other value does nothing. A
		// null criticality throws on unboxing.
		if(criticality == 0){
			displayToast(cardProgress);
		}else if (criticality == 1) {
			// card search failed
			if (currentCardInfoAlertOnScreen != null) {
				currentCardInfoAlertOnScreen.dismiss();
			}
			TalreroAlertDialog  cardSearchProgressAlert = new TalreroAlertDialog(this,
					getResources().getString(R.string.cardreadFailedCaption), ""+cardProgress);
			cardSearchProgressAlert.show();
		}
	}
	/**
	 * This function displays the toast with the message passed from function (Mainly used to show card search status)
	 * @param message
	 */
	private void displayToast(String message){
		// Cancels the previous toast so quick successive progress messages replace each other
		// instead of queueing.
		if(cardProgressToast != null){
			cardProgressToast.cancel();
		}
		cardProgressToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
		cardProgressToast.show();
	}
	/**
	 * This function is responsible of handling card number
	 * @param cardNumber
	 */
	public void handleCardNumber(String cardNumber) {
		try {
			// Stops the search first so no second card is read while this one is handled. A
			// failure to stop is ignored.
			stopCardReader();
		}catch (Exception e) {
		}
		// A card number is used only while a card product is selected. Otherwise it is dropped
		// without a message.
		if (selectedProductIndex != -1) {

			ProductWithModifier selectedProduct = (ProductWithModifier) productList.get(selectedProductIndex);
			if (selectedProduct.isCardProduct()) {
				if (currentCardInfoAlertOnScreen != null) {
					currentCardInfoAlertOnScreen.dismiss();
				}
				// The length must equal the reader's card number length. A mismatch clears the
				// selection and reports the number.
				if (cardNumber.length() == cardReader.getCardNumberLength()) {
					String exceptionMessage = null;
					try {
						playButtonSound();
						TalreroAlertDialog cardNumberFetchedAlertDBox = new TalreroAlertDialog(this,
								getResources().getString(R.string.cardNumber) + cardNumber,
								getResources().getString(R.string.fetchingCardDetailsMessage));
						// Kept as the current alert so the fetch result, or a later read,
						// dismisses this "fetching" dialog.
						currentCardInfoAlertOnScreen = cardNumberFetchedAlertDBox.create();
						currentCardInfoAlertOnScreen.show();

						FetchCardDetailsTask fetchCardDetailsTask = new FetchCardDetailsTask();
						int customerCode = -1;
						if (devEnvironment.isCardReaderWriteCapable()) {
							// Preference 15 must hold an integer customer code. If it does not,
							// NumberFormatException shows CardInvalidCustomerCodeMsg and the task
							// is not started.
							customerCode = Integer.parseInt(
									preferencesHandler.getSharedPreferenceValue(15));
						}
						fetchCardDetailsTask.execute(cardNumber, preferencesHandler
								.getSharedPreferenceValue(0), String.valueOf(customerCode));
					} catch (NumberFormatException e) {
						exceptionMessage = "Exception : " + getResources().getString(R.string.CardInvalidCustomerCodeMsg);
					} catch (SavePreferencesException e) {
						exceptionMessage = "Exception : " + e.getMessage();
					}

					if (exceptionMessage != null) {
						TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
								getResources().getString(R.string.CardReadCaption), exceptionMessage);
						cardReaderValidationDBox.show();
					}
				} else {
					// Clears the selection, so the user has to pick the product again before
					// another card is accepted.
					selectedProductIndex = -1;
					TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
							getResources().getString(R.string.CardReadCaption),
							getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber);
					cardReaderValidationDBox.show();
				}
			}
		}
	}
	/**
	 * This function helps handles the stopping of card reader and cleaning it's corresponding tasks.
	 * @throws InvalidCardReaderRequestException
	 */
	private void stopCardReader()throws InvalidCardReaderRequestException {
		if (cardReader != null) {
			if (cardReader.getCardReaderStatus()) {
				cardReader.stopCardSearch();
				disableForegroundDispatch();
			}
		}
	}
	/**
	 * This function helps handles the stopping of card and barcode reader and cleaning it's corresponding tasks.
	 * @throws InvalidCardReaderRequestException
	 */
	private void stopReaders() throws InvalidCardReaderRequestException, BarcodeReaderException {
		if (cardReader != null) {
			if (cardReader.getCardReaderStatus()) {
				cardReader.stopCardSearch();
				disableForegroundDispatch();
			}
		}
		if (barcodeReader != null) {
			// Only stops an Adyen barcode reader that is running. A PDA-broadcast reader is also
			// dropped, so onResume skips it until it is set again.
			if (barcodeReader.getBarcodeReaderStatus() && devEnvironment.isAdyenBarcodeReader()) {
				barcodeReader.stopBarcodeReader();
				if (devEnvironment.isBarcodeReaderPDABroadcast()) {
					barcodeReader = null;
				}
			}
		}
	}
	
	/**
	 * This is responsible to handle Barcode number
	 */
	public void handleBarcodeNumber(String barcode) {
		try {
			if (currentCardInfoAlertOnScreen != null) {
				currentCardInfoAlertOnScreen.dismiss();
			}
			// With no product selected the barcode is looked up as a product code. With a product
			// selected it is treated as a card number.
			if (selectedProductIndex == -1) {
				Product selectedProduct = productList.getProduct(barcode);
				if (selectedProduct != null) {
					// Card products go to product handling with empty strings. Other products go
					// straight to remark validation with no card.
					if (selectedProduct.isCardProduct())
						handleSelectedProduct(selectedProduct, "", "");
					else
						handleProductRemarkValidation(selectedProduct, "", transaction.getRemarks(), null);
				} else
					displayToast(
							getResources().getString(R.string.noMatchingProductBarcode) + barcode);
			} else
				handleCardNumber(barcode);
		} catch (Exception e) {
			TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.barcodeRead), e.getMessage());
			cardReaderValidationDBox.show();
		}
	}

	/**
	 * This method is responsible to handle the display of card details after card number is detected
	 * 
	 * @param cardDetailsFetchResults
	 * @param card
	 */
	private void handleCardDetailsDisplay(String cardDetailsFetchResults, Card card) {
		try {
			// Creating main layout
			LinearLayout cardInfoMainLayout = new LinearLayout(this);
			cardInfoMainLayout.setOrientation(LinearLayout.VERTICAL);

			if (currentCardInfoAlertOnScreen != null) {
				currentCardInfoAlertOnScreen.dismiss();
			}
			// Handling loading failures
			if ((cardDetailsFetchResults.compareTo("OK") != 0)) {
				throw new Exception(cardDetailsFetchResults);
			}
			// Tech cards are rejected
			if (card.isTechCard()) {
				throw new Exception(getResources().getString(R.string.tappedInvalidCardMsg));
			}

			// Adding cardInfo table elements
			ArrayList<NameValuePair> cardInfo = new ArrayList<NameValuePair>();

			cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardNumber), card.getCardNumber()));
			cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardStatus), card.getStatus()));

			// A "New Card" shows only its number and status.
			if (card.getStatus().compareTo("New Card") != 0) {
				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardMembershipType), card.getMembership()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardCustomerName),
						card.getCustomerName()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardIssueDate),
						talreroFormatter.formatDateTime(card.getIssueDate())));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardDeposit),
						(card.getDeposit().compareTo("") != 0) ? (talreroFormatter
								.formatAmount(Double.parseDouble(card.getDeposit()))) : card.getDeposit()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardCredits),
						(card.getCredits().compareTo("") != 0) ? (talreroFormatter
								.formatAmount(Double.parseDouble(card.getCredits()))) : card.getCredits()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardBonus),
						(card.getBonus().compareTo("") != 0) ? (talreroFormatter
								.formatAmount(Double.parseDouble(card.getBonus()))) : card.getBonus()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardCreditPlus),
						(card.getCreditPlus().compareTo("") != 0) ? (talreroFormatter
								.formatAmount(Double.parseDouble(card.getCreditPlus()))) : card.getCreditPlus()));
			}

			for (int cardInfoIndex = 0; cardInfoIndex < cardInfo.size(); cardInfoIndex++) {
				RelativeLayout cardInfoRows = new RelativeLayout(this);
				cardInfoRows.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));

				// FieldName Button
				Button cardInfoLabel = new Button(this);
				cardInfoLabel.setGravity(Gravity.LEFT);
				cardInfoLabel.setClickable(false);
				cardInfoLabel.setText(cardInfo.get(cardInfoIndex).getName());
				// Each label gets its own id so the value field can be placed RIGHT_OF it. For
				// example, row 0 uses 1111 and row 3 uses 1114.
				cardInfoLabel.setId(cardInfoIndex + 1111);
					cardInfoLabel.setWidth(getResources()
							.getDimensionPixelSize(R.dimen.ProductActivity_cardInfoPopUp_fieldName_width));

				cardInfoRows.addView(cardInfoLabel);

				// Edit field for value

				EditText cardInfoLabelValue = new EditText(this);
				cardInfoLabelValue.setText(cardInfo.get(cardInfoIndex).getValue());
				cardInfoLabelValue.setSingleLine();
				cardInfoLabelValue.setClickable(false);
				cardInfoLabelValue.setFocusable(false);
				cardInfoLabelValue.setFocusableInTouchMode(false);
				cardInfoLabelValue.setGravity(Gravity.LEFT);

				RelativeLayout.LayoutParams customerInfoLabelValueParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				customerInfoLabelValueParams.addRule(RelativeLayout.RIGHT_OF, cardInfoLabel.getId());

				cardInfoLabelValue.setLayoutParams(customerInfoLabelValueParams);
				cardInfoRows.addView(cardInfoLabelValue);

				// Inserting at the loop index keeps the rows in the order of cardInfo.
				cardInfoMainLayout.addView(cardInfoRows, cardInfoIndex);
			}

			ScrollView cardInfoWrapper = new ScrollView(this);
			cardInfoWrapper.setLayoutParams(getLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, -1));
			cardInfoWrapper.addView(cardInfoMainLayout);

			TalreroAlertDialog cardDetailsAlertDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.verifyCardInfoCaption), "");

			cardDetailsAlertDBox.setView(cardInfoWrapper);

			cardDetailsAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (productList.get(selectedProductIndex).getProductType().compareTo("VARIABLECARD") == 0) {
						try {
							// A variable card needs a non-zero amount. Zero is rejected and clears
							// the selection.
							if (variableCardAmount == 0)
								throw new Exception(getResources().getString(R.string.AmountInvalidMsg));

							ProductWithModifier selectedVariableCardProduct = (ProductWithModifier) productList.get(selectedProductIndex);
							// Builds a single line with quantity 1 priced at variableCardAmount,
							// bound to the tapped card number.
							TrxLineWithModifier productWithModifier = new TrxLineWithModifier(selectedVariableCardProduct.getProductId(),
													selectedVariableCardProduct.getProductName(),
													selectedVariableCardProduct.getProductDescription(),
													selectedVariableCardProduct.getProductType(),
													selectedVariableCardProduct.isCardProduct(),
													card.getCardNumber(),
													selectedVariableCardProduct.getDisplayGroupId(),
													selectedVariableCardProduct.getDisplayGroup(),
													selectedVariableCardProduct.getProductCategory(),
													1,
													variableCardAmount,
													0,
													0,
													"",
													-1,
													null,
													null,
													selectedVariableCardProduct.allowPriceOverride);

							productWithModifier.setTrxLineRemarksMandatory(
									selectedVariableCardProduct.getTrxLineRemarksMandatory());
							productWithModifier.setTrxHeaderRemarksMandatory(
									selectedVariableCardProduct.getTrxHeaderRemarksMandatory());

							handleProductRemarkValidation(productWithModifier, "",transaction.getRemarks(), card);

						} catch (Exception ex) {
							selectedProductIndex = -1;
							new TalreroAlertDialog(ProductsActivity.this,
									getResources().getString(R.string.VariableRechargeErrorCaption),
									"" + ex.getMessage())
											.show();
						}
					} else {
						// Fixed-price card products go through the upsell check instead.
						checkForUpsell(card);
					}
				}
			});

			cardDetailsAlertDBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel clears the selection, so later reads are ignored until a product is
					// chosen again.
					selectedProductIndex = -1;
					dialog.dismiss();
				}
			});

			AlertDialog cardDetailsAlertObject = cardDetailsAlertDBox.create();
			// Not cancelable, so the dialog closes only through OK or Cancel, and one of them
			// always handles the selection.
			cardDetailsAlertObject.setCancelable(false);
			cardDetailsAlertObject.show();
			currentCardInfoAlertOnScreen = cardDetailsAlertObject;

		} catch (Exception e) {
			try {
				// Restarts the search so the user can tap another card after a failed or rejected
				// read. A failure to restart is ignored.
				cardReader.startCardSearch();
			} catch (InvalidCardReaderRequestException searchException) {
			}
			TalreroAlertDialog cardFetchAlertDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardDetailsFetchCaption), "" + e.getMessage());
			// The error dialog becomes the current alert, so the next read or barcode dismisses
			// it.
			currentCardInfoAlertOnScreen = cardFetchAlertDBox.show();
		}
	}

	/**
	 * This method helps to check for upsell
	 * 
	 * @param card
	 */
	private void checkForUpsell(Card card) {
		try {

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			FetchUpSellProductTask fetchUpSellProduct = new FetchUpSellProductTask();
			// Task arguments are, in order: selected product, card, device MAC id, the card's
			// number (empty without a card), login id (preference 0) and the time now.
			fetchUpSellProduct.execute(productList.get(selectedProductIndex), card, devEnvironment.getMacId(), card == null ? "" : card.getCardNumber(), preferencesHandler.getSharedPreferenceValue(0), formatter.format(new Date()));
		} catch (SavePreferencesException e) {
			// If the login id cannot be read, the selection is cleared and the upsell lookup is
			// not started.
			selectedProductIndex = -1;
			TalreroAlertDialog fetchUpsellFailed = new TalreroAlertDialog(ProductsActivity.this,
					getResources().getString(R.string.fetchPreferenceFailed),
					getResources().getString(R.string.unableToFetchupsell) + "Exception: " + e.getMessage());
			fetchUpsellFailed.show();

		}

	}

    /**
     * Runs once the upsell lookup for the tapped product completes. A status other than "OK", or
     * any failure while preparing the prompt, clears selectedProductIndex and shows an alert. No
     * transaction line is added in that case.
     */
    private void handleUpSellProductResponse(String status, Product upSellProduct, ProductWithModifier selectedProduct, Card selectedCard) {
        try
        {
            // The status text becomes the exception message, so the outer alert shows it. The "" +
            // prefix below prints a null message as "null" rather than failing.
            if(status.compareTo("OK") != 0)
                throw new Exception(status);
            // A product id of -1 means no upsell is configured, so the tapped product goes
            // straight to remark validation with no prompt.
            if(upSellProduct.getProductId() == -1)
            {
                //Add the user selected product if No upsell product configured.
                TrxLineWithModifier trxLine = new TrxLineWithModifier(selectedProduct.getProductId(),selectedProduct.getProductName(),selectedProduct.getProductDescription(), selectedProduct.getProductType(),selectedProduct.isCardProduct(), selectedProduct.isAutoGenerateCardNumber() ? "" : (selectedCard != null ? selectedCard.getCardNumber() : ""),selectedProduct.getDisplayGroupId(),selectedProduct.getDisplayGroup(),selectedProduct.getProductCategory(),1.0,Double.parseDouble(selectedProduct.getProductPrice()), 0.0, 0.0, "", -1, null, null, selectedProduct.allowPriceOverride);
                // An auto-generating product leaves the card number blank above, so the line takes
                // the generated-number setting instead of the selected card.
                if(selectedProduct.isAutoGenerateCardNumber()) {
                    trxLine.setAutoGenerateCardNumber(selectedProduct.getAutoGenerateCardNumber());
                }
                trxLine.setTrxLineRemarksMandatory(selectedProduct.getTrxLineRemarksMandatory());
                trxLine.setTrxHeaderRemarksMandatory(selectedProduct.getTrxHeaderRemarksMandatory());
                handleProductRemarkValidation(trxLine, "", transaction.getRemarks(), selectedCard);
            }
            else
            {
                //Offer the upsell product; the user picks it or keeps the selected product
                try {
                    // A fresh layout is made on each call because a view can only be attached to
                    // one parent. Reusing the previous dialog's layout would fail on setView.
                    upSellAlertMainLayout = new LinearLayout(this);
                    upSellAlertMainLayout.setOrientation(LinearLayout.VERTICAL);
                    upSellAlertMainLayout.setPadding(15, 0, 0, 15);

                    // Views and dialogs must be built on the UI thread. If this is already the UI
                    // thread the block runs at once, and the catch below also covers it. Otherwise
                    // it is queued, and its exceptions escape that catch.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //UpSell Product Display Layout
                            upSellProductLayout = new RelativeLayout(ProductsActivity.this);
                            upSellProductLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT));

                            //Upsell Message View
                            EditText upSellDescriptionEditText = new EditText(ProductsActivity.this);
                            RelativeLayout.LayoutParams upSellDescriptionLayout = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            upSellDescriptionEditText.setLayoutParams(upSellDescriptionLayout);
                            upSellDescriptionEditText.setText(getResources().getString(R.string.upSellAvailOfferMessage));
                            upSellDescriptionEditText.setFocusable(false);
                            upSellDescriptionEditText.setClickable(false);
                            upSellDescriptionEditText.setFocusableInTouchMode(false);
                            upSellDescriptionEditText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            upSellDescriptionEditText.setPadding(5, upSellDescriptionEditText.getPaddingTop(), upSellDescriptionEditText.getPaddingRight(), upSellDescriptionEditText.getPaddingBottom());
                            upSellAlertMainLayout.addView(upSellDescriptionEditText);

                            //Upsell Product Button View
                            Button upSellProductButton = new Button(ProductsActivity.this);
                            RelativeLayout.LayoutParams upSellProductButtonlayout = new RelativeLayout.LayoutParams(
                                    getResources().getDimensionPixelSize(R.dimen.ProductActivity_upSellPopUp_productName_width),
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            upSellProductButton.setLayoutParams(upSellProductButtonlayout);
                            upSellProductButton.setText(upSellProduct.getProductName());
                            // The description's RIGHT_OF and ALIGN rules point at this id. Without
                            // an explicit id the rules have nothing to anchor to. It must stay
                            // unique inside upSellProductLayout.
                            upSellProductButton.setId(1001);
                            upSellProductLayout.addView(upSellProductButton);

                            //Upsell Product Description View
                            EditText upSellProductDescriptionEditText = new EditText(ProductsActivity.this);
                            upSellProductDescriptionEditText.canScrollHorizontally(1);
                            // No input type plus all focus and click flags off makes this a
                            // read-only label that never raises the keyboard.
                            upSellProductDescriptionEditText.setInputType(InputType.TYPE_NULL);
                            upSellProductDescriptionEditText.setFocusable(false);
                            upSellProductDescriptionEditText.setClickable(false);
                            upSellProductDescriptionEditText.setFocusableInTouchMode(false);
                            upSellProductDescriptionEditText.setSingleLine();
                            upSellProductDescriptionEditText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            RelativeLayout.LayoutParams upSellProductDescriptionLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            upSellProductDescriptionLayout.addRule(RelativeLayout.RIGHT_OF, upSellProductButton.getId());
                            upSellProductDescriptionLayout.addRule(RelativeLayout.ALIGN_TOP, upSellProductButton.getId());
                            upSellProductDescriptionLayout.addRule(RelativeLayout.ALIGN_BOTTOM, upSellProductButton.getId());
                            upSellProductDescriptionEditText.setText(upSellProduct.getProductDescription());
                            upSellProductDescriptionEditText.setLayoutParams(upSellProductDescriptionLayout);
                            upSellProductLayout.addView(upSellProductDescriptionEditText);

                            //Add both upsell message and product view to main layout
                            upSellAlertMainLayout.addView(upSellProductLayout);

                            //UpSell alert Box
                            final AlertDialog.Builder upSellProductAlertDBox = new AlertDialog.Builder(ProductsActivity.this);
                            // Back press and outside taps must not close the prompt. The user has
                            // to pick yes or no, so exactly one of the two lines below is always
                            // added.
                            upSellProductAlertDBox.setCancelable(false);
                            // Relies on selectedProductIndex still pointing at the tapped product
                            // in productList when this block runs. A reset to -1 before then
                            // breaks the title.
                            upSellProductAlertDBox.setTitle(getResources().getString(R.string.youHaveSelected) + productList.get(selectedProductIndex).getProductName());
                            upSellProductAlertDBox.setView(upSellAlertMainLayout);
                            upSellProductAlertDBox.setPositiveButton(R.string.yesPlease, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The upsell line always carries the selected card's number
                                    // and always copies the auto-generate setting, unlike the
                                    // selected-product line. Both then take the same
                                    // remark-validation path.
                                    TrxLineWithModifier upSellTrxLine = new TrxLineWithModifier(upSellProduct.getProductId(),upSellProduct.getProductName(),upSellProduct.getProductDescription(), upSellProduct.getProductType(),upSellProduct.isCardProduct(), (selectedCard != null ? selectedCard.getCardNumber() : ""),upSellProduct.getDisplayGroupId(),upSellProduct.getDisplayGroup(),upSellProduct.getProductCategory(),1.0,Double.parseDouble(upSellProduct.getProductPrice()), 0.0, 0.0, "", -1, null,null, upSellProduct.allowPriceOverride);
                                    upSellTrxLine.setAutoGenerateCardNumber(upSellProduct.getAutoGenerateCardNumber());
                                    upSellTrxLine.setTrxLineRemarksMandatory(upSellProduct.getTrxLineRemarksMandatory());
                                    upSellTrxLine.setTrxHeaderRemarksMandatory(upSellProduct.getTrxHeaderRemarksMandatory());
                                    handleProductRemarkValidation(upSellTrxLine, "", transaction.getRemarks(), selectedCard);
                                }
                            }).setNegativeButton(R.string.noThanks, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Builds the same line as the no-upsell branch. Keep the two
                                    // constructions in step when either changes.
                                    TrxLineWithModifier trxLine = new TrxLineWithModifier(selectedProduct.getProductId(),selectedProduct.getProductName(),selectedProduct.getProductDescription(), selectedProduct.getProductType(),selectedProduct.isCardProduct(), selectedProduct.isAutoGenerateCardNumber() ? "" : (selectedCard != null ? selectedCard.getCardNumber() : ""),selectedProduct.getDisplayGroupId(),selectedProduct.getDisplayGroup(),selectedProduct.getProductCategory(),1.0,Double.parseDouble(selectedProduct.getProductPrice()), 0.0, 0.0, "", -1, null, null, selectedProduct.allowPriceOverride);
                                    if(selectedProduct.isAutoGenerateCardNumber()) {
                                        trxLine.setAutoGenerateCardNumber(selectedProduct.getAutoGenerateCardNumber());
                                    }
                                    trxLine.setTrxLineRemarksMandatory(selectedProduct.getTrxLineRemarksMandatory());
                                    trxLine.setTrxHeaderRemarksMandatory(selectedProduct.getTrxHeaderRemarksMandatory());
                                    handleProductRemarkValidation(trxLine, "", transaction.getRemarks(), selectedCard);

                                }});
                            upSellProductAlertObject = upSellProductAlertDBox.create();
                            // Set again on the built dialog so it stays non-cancelable whatever
                            // the builder defaults to.
                            upSellProductAlertObject.setCancelable(false);
                            upSellProductAlertObject.show();
                        }
                    });
                }
                catch(Exception ex)
                {
                    // Clearing the selection lets the next product tap start a new lookup.
                    selectedProductIndex = -1;
                    new TalreroAlertDialog(this, getResources().getString(R.string.upSellResponseParseFailedCaption), ("" + ex.getMessage())).show();
                }
            }
        }
        catch(Exception ex)
        {
            selectedProductIndex = -1;
            new TalreroAlertDialog(this, getResources().getString(R.string.fetchUpsellFailedCaption), ("" + ex.getMessage())).show();
        }
    }

    private void fetchTrxDetails(String userId, String token, Card selectedCard, String trxHeaderRemarks)
    {
        // The request time is device local time to the second, with no zone offset.
        com.talrero.parafaithhlibrary.transaction.TransactionParams trxParams = new com.talrero.parafaithhlibrary.transaction.TransactionParams(userId, token, false, "", "", -1, "","", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        ProductsActivity.FetchTransactionDetailsTask fetchTrxDetailsTask = new ProductsActivity.FetchTransactionDetailsTask();
        fetchTrxDetailsTask.execute(trxParams, selectedCard, trxHeaderRemarks);
    }

    /**
     * Order matters here. Remarks are applied before the order table is built from the
     * transaction. The table and barcode reader exist before the purchased product is validated.
     * Only then is an existing transaction reloaded.
     */
    private void handleFetchTrxDetails(String status, Card selectedCard, String trxHeaderRemarks)
    {
        try
        {
            if(status.compareTo("OK") != 0)
                throw new Exception(status);

            transaction.getStatus();

            // A null or empty remark keeps the transaction's current header remarks rather than
            // clearing them.
            if(trxHeaderRemarks != null && trxHeaderRemarks.compareTo("") != 0)
                transaction.setRemarks(trxHeaderRemarks);

            createOrderTableLayout();

            initialiseBarcodeReader();

            validatePurchasedProduct(selectedCard);
        // A transaction id above -1 with preference 191 set triggers a reload of that transaction.
        // A non-numeric id throws here and is reported by the catch below.
        if(Integer.parseInt(transaction.getTrxId()) > -1 && !(preferencesHandler.getSharedPreferenceValue(191)).isEmpty()) {
            // Any earlier task is cancelled before mTask is replaced, so only one reload is in
            // flight.
            cancelRunningTask();
            mTask = new GetTransaction(Integer.parseInt(transaction.getTrxId()));
            mTask.run();
        }

        }
        catch(Exception ex)
        {
            selectedProductIndex = -1;
            // A "Closed" status (any case) means the transaction can't be edited. Pressing OK
            // leaves for the card screen instead of staying on an unusable order.
            if(ex.getMessage().equalsIgnoreCase("Closed"))
            {
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this,getResources().getString(R.string.fetchTrxFailedCaption),"The Transaction is not in open status");
                transactionDBox.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveToCardActivity();
                    }
                });
                transactionDBox.show();
            }
            else
            {
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this,getResources().getString(R.string.fetchTrxFailedCaption),("" + ex.getMessage()));
                transactionDBox.show();
            }
        }
    }

    @Override
    public void onBarcodeReadFailed(String errorMessage) {
        TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this,getResources().getString(R.string.barcodeReadErrorCaption),"" + errorMessage);
        barcodeReadFailed.show();
    }

    @Override
    public void onBarcodeRead(String barcodeData) {
        handleBarcodeNumber(barcodeData);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The Adyen scanner key is checked before the PDA key. A key that matches both is handled
        // only as Adyen.
        if(AdyenBarcodeReader.isValidScannerKey(keyCode))
        {
            try
            {
                if(!devEnvironment.isBarcodeReaderTypeValid())
                    throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
                if(barcodeReader != null) {
                    if(devEnvironment.isAdyenBarcodeReader()) {
                        ReadAdyenBarcodeAsyncTask readAdyenBarcode = new ReadAdyenBarcodeAsyncTask();
                        readAdyenBarcode.execute();
                    }
                }
            }
            catch(Exception ex)
            {
                // Only one scan error alert is kept on screen. The previous one is dismissed
                // before the new one is stored.
                if(currentCardInfoAlertOnScreen != null)
                    currentCardInfoAlertOnScreen.dismiss();
                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(ProductsActivity.this,getResources().getString(R.string.barcodeReadFailedCaption),"Exception: " + ex.getMessage());
                currentCardInfoAlertOnScreen = barcodeScanFailedAlert.show();
            }
        }
        else if(PDABarcodeReader.isValidScannerKey(keyCode))
        {
            try
            {
                if(!devEnvironment.isBarcodeReaderTypeValid())
                    throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
                // Only readers that are neither PDA-broadcast nor Adyen are started explicitly by
                // the key press.
                if(barcodeReader != null && !devEnvironment.isBarcodeReaderPDABroadcast() && !devEnvironment.isAdyenBarcodeReader())
                    barcodeReader.startBarcodeReader();
            }
            catch(Exception ex)
            {
                if(currentCardInfoAlertOnScreen != null)
                    currentCardInfoAlertOnScreen.dismiss();
                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(ProductsActivity.this,getResources().getString(R.string.barcodeReadFailedCaption),"Exception: " + ex.getMessage());
                currentCardInfoAlertOnScreen = barcodeScanFailedAlert.show();
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            return super.onKeyUp(keyCode, event);
        // Every other key-up, including repeated back presses, is consumed and never reaches the
        // default handling.
        return true;
    }

    /**
     * Clears preferences 126 and 125 before leaving the screen. A save failure is ignored so
     * navigation still proceeds.
     */
    private void performPreExitOperation()  {
        try {
            preferencesHandler.saveSharedPrefProperty(126, "");
            preferencesHandler.saveSharedPrefProperty(125, "");
        } catch (PreferencesHandler.SavePreferencesException exception) { }
    }

    @Override
    public void handleFoundationConfig(View currentView) {
        // In customer mode the config action does nothing, so a customer can't leave the product
        // screen this way.
        if(!devEnvironment.isCustomerMode()) {
            performPreExitOperation();
            releaseReaders();
            super.handleFoundationConfig(currentView);
        }
    }

    @Override
    public void handleFoundationHome(View currentView) {
        // In customer mode, going home needs authorization instead of leaving directly.
        if(!devEnvironment.isCustomerMode()) {
            performPreExitOperation();
            releaseReaders();
            super.handleFoundationHome(currentView);
        } else
            promptAuthorization(this, 1, 1000, getResources().getString(R.string.authorizationNeeded));
    }

    @Override
    public void handleFoundationLogout(View currentView) {
        // Logout is ignored in customer mode, the same as config.
        if(!devEnvironment.isCustomerMode()) {
            performPreExitOperation();
            releaseReaders();
            super.handleFoundationLogout(currentView);
        }
    }

    private void releaseReaders()
    {
        releaseCardReader();
        releaseBarcodeReader();
    }

    private void releaseCardReader()
    {
        if(!cardReaderReleased)
        {
            try {
                if (cardReader != null) {
                    // An active card search is stopped before the reader is released.
                    if (cardReader.getCardReaderStatus())
                        cardReader.stopCardSearch();
                    cardReader.releaseReader();
                }
            } catch (Exception ex) {
            }
            // The card reader counts as released even when it is null or the release threw, so it
            // is never retried.
            cardReaderReleased = true;
        }
    }

    private void releaseBarcodeReader()
    {
        if(!barcodeReaderReleased)
        {
            try {
                if (barcodeReader != null) {
                    if (barcodeReader.getBarcodeReaderStatus())
                        barcodeReader.stopBarcodeReader();
                    barcodeReader.releaseBarcodeReader();
                    // The barcode flag is set only after a successful release. A null reader or a
                    // failed release leaves it false, so a later call tries again.
                    barcodeReaderReleased = true;
                }
            } catch (Exception ex) {
            }
        }
    }


    private void clearScreenSaverTimerTask() {
        if(screenSaverLoadTimer != null) {
            // A cancelled Timer can't be scheduled again. Nulling it forces a new one and makes
            // repeated calls harmless.
            screenSaverLoadTimer.cancel();
            screenSaverLoadTimer = null;
        }
    }

    @Override
    protected void onStop() {
        // The progress toast is cancelled so it doesn't stay visible after the screen is hidden.
        if(cardProgressToast != null)
            cardProgressToast.cancel();
        clearScreenSaverTimerTask();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Release errors are swallowed so the timer is still cleared and super.onDestroy always
        // runs.
        try{
            releaseReaders();
        }
        catch(Exception ex) {
        }
        clearScreenSaverTimerTask();
        super.onDestroy();
    }

    /**
     * Buttons appear in the order they are added. Customer mode gets cancel (unless single table
     * mode) then cart. Staff mode gets cancel, next, delete, and a tappable customer name.
     */
    private void populateLayoutButtons() {
        //look for product screen buttons layout
        LinearLayout productScreenButtonsLayout = (LinearLayout)findViewById(R.id.productsScreenButtonLayout);
        customerNameTextView = (TextView) findViewById(R.id.cutsomerNameTextView);
        //if customer mode
        if(devEnvironment.isCustomerMode()) {
            //if not single table mode then add cancel button
            if(!devEnvironment.isSingleTableMode()) {
                //add cancel button
                Button cancelButton = getStandardButton(R.style.StandardButton);
                // The cancel button uses the same id in both modes.
                cancelButton.setId(R.id.exitProductScreen);
                setButtonWeight(cancelButton);
                cancelButton.setText(getResources().getString(R.string.cancel));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleCancelButtonClick(view);
                    }
                });
                productScreenButtonsLayout.addView(cancelButton);
            }
            // add cart button
            Button cartButton = getStandardButton(R.style.StandardButton);
            setButtonWeight(cartButton);
            cartButton.setId(R.id.displayCart);
            cartButton.setText(getResources().getString(R.string.cart));
            cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCartButtonClick(view);
                }
            });
            productScreenButtonsLayout.addView(cartButton);

        } else { // if not customer mode , add cancel, next and delete buttons
            // cancel button
            Button cancelButton = getStandardButton(R.style.StandardButton);
            cancelButton.setId(R.id.exitProductScreen);
            setButtonWeight(cancelButton);
            cancelButton.setText(getResources().getString(R.string.cancel));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCancelButtonClick(view);
                }
            });

            Button nextButton = getStandardButton(R.style.StandardButton);
            setButtonWeight(nextButton);
            nextButton.setId(R.id.proceedToTransaction);
            nextButton.setText(getResources().getString(R.string.next));
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleNextButtonClick(view);
                }
            });

            //----created delete button ----//
            Button deleteButton = getStandardButton(R.style.StandardButton);
            setButtonWeight(deleteButton);
            deleteButton.setId(R.id.deleteCheckedItem);
            deleteButton.setText(getResources().getString(R.string.delete));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleDeleteButtonClick(view);
                }
            });
            //--- End of Creating delete button ---//

            productScreenButtonsLayout.addView(cancelButton);
            productScreenButtonsLayout.addView(nextButton);
            productScreenButtonsLayout.addView(deleteButton);

            // Only staff mode can open customer registration from the name, passing the
            // transaction's customer id.
            customerNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callCustomerRegistration("", transaction.getCustomerId());
                }
            });
        }
    }
    /**
     * Resizes the text of one view on every global layout pass so its text fits the view's height
     * spread over its max line count.
     */
    private class TextSizeListener {
        TextView pnView;

        public TextSizeListener (TextView view) {
            pnView = view;

            pnView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // get the height of the pnView
                    int nViewHeight = pnView.getHeight();
                    int nMaxLines = pnView.getMaxLines();
                    // Each line gets an equal share of the view height. Example: a 90px view with
                    // maxLines 3 gives 30px per line, which is passed to calculateTextSize.
                    int nHeightPerLine = nViewHeight / nMaxLines;
                    int nTextSize = calculateTextSize(nHeightPerLine);
                    pnView.setTextSize(nTextSize);
                }
            });
        }
    }

    private void handleCartButtonClick(View view) {
        try {
            // An empty or missing transaction opens no dialog at all.
            if (transaction == null || transaction.getLineCount() == 0) {
                return;
            }
            TalreroAlertDialog displayCartDialogue = new TalreroAlertDialog(this, "", "");
            String netAmount = transaction.getNetAmount();
            // A net amount of "-1" shows an empty total after the caption. If the amount cannot be
            // parsed, the outer catch shows the display-failed dialog instead of the cart.
            displayCartDialogue.setTitle(getResources().getString(R.string.TrxNetTotalCaption) + ": " + (netAmount.compareTo("-1") == 0 ? "" : talreroFormatter.formatAmount(Double.parseDouble(netAmount))));
            LinearLayout cartMainView = getLayout(getWindowManager().getDefaultDisplay().getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT, -1f, 5, true);
            cartMainView.setGravity(Gravity.CENTER);
            cartMainView.setOrientation(LinearLayout.VERTICAL);
            cartMainView.setId(R.id.cartMainView);
            // On first open cartDialogueObject is still null here, so the title comes from the
            // builder above. Later calls to populateCartLayout update it through the stored
            // dialog.
            populateCartLayout(cartMainView);
            displayCartDialogue.setView(cartMainView);
            displayCartDialogue.setCancelable(false);
            displayCartDialogue.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int id) {
                    // Clearing the reference matters because populateCartLayout only refreshes the
                    // dialog title while cartDialogueObject is non-null.
                    if (cartDialogueObject != null) {
                        cartDialogueObject.dismiss();
                        cartDialogueObject = null;
                    }
                }
            });
            displayCartDialogue.setPositiveButton(R.string.checkout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int id) {
                    try {
                        // Any exception thrown by the validations stops checkout and is reported
                        // under the checkout-failed caption.
                        performCheckoutValidations();
                        if (devEnvironment.isAuthorizeCheckout())
                            promptAuthorization(ProductsActivity.this, 1, 2000, getResources().getString(R.string.callWaiter));
                        else
                            proceedToTransactionScreen();

                    } catch (Exception ex) {
                        // Concatenating an empty string turns a null exception message into the
                        // text "null" rather than passing null.
                        TalreroAlertDialog exceptionDialogue = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.checkoutFailedCaption), ex.getMessage() + "");
                        exceptionDialogue.show();
                    }
                }
            });
            cartDialogueObject = displayCartDialogue.create();
            cartDialogueObject.show();
        } catch (Exception ex) {
            TalreroAlertDialog exceptionDialogue = new TalreroAlertDialog(this, getResources().getString(R.string.displayCartFailedCaption), ex.getMessage() + "");
            exceptionDialogue.show();
        }
    }

    private Button setButtonWeight(Button button) {
        // The cast requires the button to already have LinearLayout params. Width 0 with weight 1
        // makes sibling buttons share the row equally, for example three buttons each take a
        // third.
        LinearLayout.LayoutParams sparams = (LinearLayout.LayoutParams)button.getLayoutParams();
        sparams.width = 0;
        sparams.weight = 1;
        sparams.setMargins(0, 0, 0, 0);
        button.setLayoutParams(sparams);
        return button;
    }

    /**
     * Text attributes come from the style through the theme wrapper. The background is replaced
     * with a plain Button's default background. The layout params are read from the wrapped theme,
     * so the style has to supply layout_width and layout_height.
     */
    private Button getStandardButton(int style){
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, style);
        Button newButton = new Button(wrapper, null, 0);
        // removes all styles and formatting if any
        Button tempButton = new Button(this);
        Drawable d = tempButton.getBackground();
        newButton.setBackground(d);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wrapper, null);
        newButton.setLayoutParams(params);
        return newButton;
    }

    private View setStyle(View view, int style) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, style);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wrapper, null);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Customer mode puts a horizontal group strip above a product grid only. Otherwise a vertical
     * group list sits at the left, beside the grid, the resize buttons and the order table.
     */
    private void populateLayoutTemplate() {
        LinearLayout mainDisplayArea = findViewById(R.id.productScreenMainLayout);
        // check if Customer Mode, then change orientation
        if (devEnvironment.isCustomerMode()) {
            mainDisplayArea.setOrientation(LinearLayout.VERTICAL);
            mainDisplayArea.addView(getDisplayGroupListView(LinearLayout.HORIZONTAL));
            LinearLayout rightLayout = new LinearLayout(this);
            rightLayout.setId(R.id.productDisplayArea);
            rightLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams padding = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            padding.setMargins(0, 0, 0, 0);
            rightLayout.setLayoutParams(padding);
            rightLayout.setPadding(5, 5, 5, 5);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            LinearLayout productGridWrapper = getProductGridLayout(layoutParams, View.VISIBLE);
            rightLayout.addView(productGridWrapper);
            mainDisplayArea.addView(rightLayout);
        }
        else {
            mainDisplayArea.setOrientation(LinearLayout.HORIZONTAL);
            mainDisplayArea.addView(getDisplayGroupListView(LinearLayout.VERTICAL));
            LinearLayout rightLayout = new LinearLayout(this);
            // Both modes use the same id for the product display area.
            rightLayout.setId(R.id.productDisplayArea);
            rightLayout.setOrientation(LinearLayout.VERTICAL);
            rightLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            rightLayout.setPadding(5, 5, 5, 5);
            rightLayout.setBackgroundResource(R.drawable.rectangleborder);
            // The same height-0, weight-1 params are given to both the grid and the order table,
            // so they split the free height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            LinearLayout productGridWrapper = getProductGridLayout(layoutParams, View.VISIBLE);
            LinearLayout resizeButtonsLayout = getResizeButtonsLayout();
            LinearLayout orderTableWrapper = getOrderTable(layoutParams);
            rightLayout.addView(productGridWrapper);
            rightLayout.addView(resizeButtonsLayout);
            rightLayout.addView(orderTableWrapper);
            mainDisplayArea.addView(rightLayout); }
    }

    private RecyclerView getDisplayGroupListView(int orientation) {
        boolean isVerticalOrientation = orientation == LinearLayout.VERTICAL;
        RecyclerView displayGroupView = new RecyclerView(this);
        displayGroupView.setId(R.id.displayGroupListView);
        displayGroupView.setPadding(0, 0, 0, 0);
        // Maps the LinearLayout orientation constant onto the matching LinearLayoutManager
        // constant.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, isVerticalOrientation ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
        displayGroupView.setLayoutManager(layoutManager);
        int listSize = getResources().getDimensionPixelOffset(R.dimen.OrderSelection_displayGroup_list_size);
        LinearLayout.LayoutParams params;
        // a vertical list gets a fixed width, a horizontal one a fixed height
        if (isVerticalOrientation)
            params = new LinearLayout.LayoutParams(listSize, LinearLayout.LayoutParams.MATCH_PARENT);
        else
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listSize);
        displayGroupView.setLayoutParams(params);
        return displayGroupView;
    }

    private ArrayAdapter<Product> getButtonAdaptor(ArrayList<Product> productsList, int buttonWidth) {
        ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(this, R.layout.productlbuttonlayout, productsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View listViewItem;
                Button listViewButtonItem;
                // The square size is applied only when a view is first inflated. Recycled views
                // keep the size they were given then.
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listViewItem = layoutInflater.inflate(R.layout.productlbuttonlayout, parent, false);
                    listViewButtonItem = (Button) listViewItem.findViewById(R.id.buttonAddProduct);
                    ViewGroup.LayoutParams params = listViewButtonItem.getLayoutParams();
                    params.width = buttonWidth;
                    params.height = buttonWidth;
                    listViewButtonItem.setLayoutParams(params);
                } else {
                    listViewItem = convertView;
                    listViewButtonItem = (Button) listViewItem.findViewById(R.id.buttonAddProduct);
                }
                Product productItem;
                productItem = productsList.get(position);
                String productLabel;
                int productNameMaxLength = getResources().getInteger(R.integer.ProductsActivity_ProductName_Length);
                // get the product name first
                productLabel = productItem.getProductName().length() > productNameMaxLength ? productItem.getProductName().substring(0, productNameMaxLength) : productItem.getProductName();
                // now add newline and price to the label
                productLabel += "\n" + getFormattedProductPrice(Double.valueOf(productItem.getProductPrice()), true);
                Spannable productLabelText = new SpannableString(productLabel);
                // The larger span stops at the last newline, which is the one added before the
                // price. The price line keeps its normal size even if the name itself contains a
                // newline.
                productLabelText.setSpan(new RelativeSizeSpan(1.2f), 0, productLabel.lastIndexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                listViewButtonItem.setTag(productItem);
                listViewButtonItem.setText(productLabelText);
                // The listener and tag are set on every bind because a recycled button may have
                // shown a different product.
                listViewButtonItem.setOnClickListener(getProductButtonClickListener());
                setViewStyle(listViewButtonItem, productItem.getButtonColor(), productItem.getTextColor());
                setProductImage(productItem, listViewButtonItem);
                return listViewItem;
            }
        };
        return adapter;
    }

    private ArrayAdapter<Product> getTileAdaptor(ArrayList<Product> productsList, int tileWidth, int tileHeight) {
        ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(this, R.layout.producttileitem, productsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View listViewTileItem;
                // New tiles get their size and text-size listeners once. Recycled tiles re-run
                // those listeners and reset the image to the default, so they don't keep the
                // previous product's picture.
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listViewTileItem = layoutInflater.inflate(R.layout.producttileitem, parent, false);
                    ViewGroup.LayoutParams params = listViewTileItem.getLayoutParams();
                    params.width = tileWidth;
                    params.height = tileHeight;
                    listViewTileItem.setLayoutParams(params);
                    TextView tileProductName = (TextView) listViewTileItem.findViewById(R.id.tileProductName);
                    TextView tileProductPrice = (TextView) listViewTileItem.findViewById(R.id.tileProductPrice);
                    new TextSizeListener(tileProductName);
                    new TextSizeListener(tileProductPrice);
                } else {
                    listViewTileItem = convertView;
                    TextView tileProductName = (TextView) listViewTileItem.findViewById(R.id.tileProductName);
                    ViewTreeObserver observer = tileProductName.getViewTreeObserver();
                    // Fires the listeners registered on this observer, so a recycled tile
                    // recomputes its text size. Once the view is attached, the observer is shared
                    // by the whole window, so other registered listeners run too.
                    observer.dispatchOnGlobalLayout();
                    TextView tileProductPrice = (TextView) listViewTileItem.findViewById(R.id.tileProductPrice);
                    observer = tileProductPrice.getViewTreeObserver();
                    observer.dispatchOnGlobalLayout();
                    ImageView productImage = (ImageView) listViewTileItem.findViewById(R.id.tileProductImage);
                    productImage.setImageResource(R.drawable.default_product_image);
                }
                Product product;
                product = productsList.get(position);
                Button addProductButton = (Button) listViewTileItem.findViewById(R.id.tileAddProduct);
                addProductButton.setOnClickListener(getProductButtonClickListener());
                addProductButton.setTag(product);
                ImageView productImage = (ImageView) listViewTileItem.findViewById(R.id.tileProductImage);
                setProductImage(product, productImage);
                productImage.setOnClickListener(getProductDescriptionClickListener());
                TextView tvProductName = (TextView) listViewTileItem.findViewById(R.id.tileProductName);
                tvProductName.setText(product.getProductName());
                tvProductName.setTag(product);
                setViewStyle(tvProductName, product.getButtonColor(), product.getTextColor());
                TextView tileProductPrice = (TextView) listViewTileItem.findViewById(R.id.tileProductPrice);
                tileProductPrice.setText(getFormattedProductPrice(Double.valueOf(product.getProductPrice()), true));
                return  listViewTileItem;
            }
        };
        return adapter;
    }

    private ArrayAdapter<Product> getListItemAdaptor(ArrayList<Product> productsList, int listItemHeight) {
        ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(this, R.layout.productlistitem, productsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View listView;
                // The list item height is set only on inflation, and text-size listeners are
                // attached only then. Recycled items re-dispatch layout and reset their image.
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listView = layoutInflater.inflate(R.layout.productlistitem, parent, false);
                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = listItemHeight;
                    listView.setLayoutParams(params);
                    TextView tvProductName = (TextView) listView.findViewById(R.id.listItemProductName);
                    TextView tvProductDescription = (TextView) listView.findViewById(R.id.listItemProductDescription);
                    TextView tvProductPrice = (TextView) listView.findViewById(R.id.listItemProductPrice);
                    new TextSizeListener(tvProductName);
                    new TextSizeListener(tvProductDescription);
                    new TextSizeListener(tvProductPrice);
                } else {
                    listView = convertView;
                    TextView tvProductName = (TextView)listView.findViewById(R.id.listItemProductName);
                    ViewTreeObserver observer = tvProductName.getViewTreeObserver();
                    observer.dispatchOnGlobalLayout();
                    TextView tvProductDescription = (TextView)listView.findViewById(R.id.listItemProductDescription);
                    observer = tvProductDescription.getViewTreeObserver();
                    observer.dispatchOnGlobalLayout();
                    TextView tvProductPrice = (TextView)listView.findViewById(R.id.listItemProductPrice);
                    observer = tvProductPrice.getViewTreeObserver();
                    observer.dispatchOnGlobalLayout();
                    ImageView productImage = (ImageView) listView.findViewById(R.id.productImage);
                    productImage.setImageResource(R.drawable.default_product_image);

                }
                Product product;
                product = productsList.get(position);
                Button addProductButton = (Button) listView.findViewById(R.id.listAddProduct);
                addProductButton.setOnClickListener(getProductButtonClickListener());
                addProductButton.setTag(product);
                ImageView productImage = (ImageView) listView.findViewById(R.id.productImage);
                setProductImage(product, productImage);
                productImage.setOnClickListener(getProductDescriptionClickListener());
                TextView tvProductName = (TextView)listView.findViewById(R.id.listItemProductName);
                setViewStyle(tvProductName, product.getButtonColor(), product.getTextColor());
                tvProductName.setText(product.getProductName());
                TextView tvProductDescription = (TextView)listView.findViewById(R.id.listItemProductDescription);
                tvProductDescription.setText(product.getProductDescription());
                tvProductDescription.setOnClickListener(getProductDescriptionClickListener());
                TextView tvProductPrice = (TextView)listView.findViewById(R.id.listItemProductPrice);
                tvProductPrice.setText(getFormattedProductPrice(Double.valueOf(product.getProductPrice()), true));
                return listView;
            }
        };
        return adapter;
    }

    public int calculateTextSize(int nControlHeight){
        // get the screen density.
        float fDensity = getResources().getDisplayMetrics().density;

        // need row height as specified.
        TextView lblProductCardDetails = (TextView)findViewById(R.id.labelProductCardDetails);
        int nRowHeight = lblProductCardDetails.getHeight();
        int nTextSize = (int) lblProductCardDetails.getTextSize();

        // Integer arithmetic scales the reference label's text size by the ratio of the target
        // height to the reference row height, then divides by density to get a value for
        // setTextSize, which takes sp. Multiplying before dividing keeps precision; each division
        // truncates. Example: height 30, text size 42px, row height 60, density 2 gives 1260 / 60
        // = 21, then 21 / 2 = 10. The reference label must already be laid out with a non-zero
        // height.
        int nSize = (int)((nControlHeight * nTextSize)/nRowHeight/fDensity);
        return nSize;
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key resets the idle time that the screen-saver task measures.
        lastUserInteractionTime = new Date();
    }

    /**
     * Runs only in customer mode. A null or empty timeout means no screen-saver timer is started.
     * The timeout is a whole number of minutes and is parsed on every tick.
     */
    private void scheduleTimerTask() {
        if (devEnvironment.isCustomerMode()) {
            // The idle clock starts when the timer is scheduled, not at an older interaction.
            lastUserInteractionTime = new Date();
            if (posInactiveTimeout == null || (posInactiveTimeout != null && posInactiveTimeout.compareTo("") == 0))
                return;

            screenSaverLoadTimer = new Timer();
            screenSaverLoadTask = new TimerTask() {
                // Runs on the Timer's background thread, not the UI thread.
                public void run() {
                    long tsDiff = Utilities.getTimeDiffInMinutes(lastUserInteractionTime, new Date());
                    if (tsDiff >= Integer.parseInt(posInactiveTimeout)) {
                        clearScreenSaverTimerTask();
                        callScreenSaverActivity();
                    }
                }
            };
            // Starts with no delay and checks every 5 seconds. Example: with a timeout of "5", the
            // screen saver starts within about 5 seconds of the idle time reaching 5 minutes.
            screenSaverLoadTimer.schedule(screenSaverLoadTask, 0, 5 * 1000);
        }
    }

    private void callScreenSaverActivity(){
        try {
            ScreenSaverList screenSaverList = new ScreenSaverList(preferencesHandler.getSharedPreferenceValue(155));
            // load screen savers here if there are any
            if(screenSaverList.hasItems()) {
                Intent intent = new Intent(this, ScreenSaverActivity.class);
                // Screen savers are passed as a Gson string under the "ScreenSavers" key, with
                // request code 1.
                intent.putExtra("ScreenSavers", screenSaverList.getGsonString());
                startActivityForResult(intent, 1);
            }
        }
        catch (Exception ex) {
            TalreroAlertDialog exceptionDialogue = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.loadScreenSaverFailedCaption), ex.getMessage() + "");
            exceptionDialogue.show();
        }
    }

    public void populateCartLayout(LinearLayout wrapperLyt) {
        if (wrapperLyt.getChildCount() > 0) {
            wrapperLyt.removeAllViews();
        }
        int deviceHeight = getResources().getDisplayMetrics().heightPixels;
        // Each cart cell gets a fixed share of the screen height. Example: 1920px with a divider
        // count of 4 gives 480px per cell.
        final int parentViewHeight = deviceHeight / getResources().getInteger(R.integer.ProductsActivity_CartView_Divider_Count);
        final ArrayList<ArrayList<TrxLine>> groupedLines = transaction.getGroupedLines();
        final GridView cartGridView = new  GridView(this);
        // The grid height leaves 350px of the screen for the dialog's title and buttons.
        LinearLayout.LayoutParams tableWrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, deviceHeight - 350);
        cartGridView.setLayoutParams(tableWrapperParams);
        cartGridView.removeAllViewsInLayout();
        cartGridView.setVerticalSpacing(5);
        cartGridView.setHorizontalSpacing(5);
        ArrayAdapter<ArrayList<TrxLine>> productListAdapter = new ArrayAdapter<ArrayList<TrxLine>>(this, R.layout.cartitem, groupedLines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
                if(convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = layoutInflater.inflate(R.layout.cartitem, parent, false);
                }
                else
                    row = convertView;
                // resize the product view here
                LinearLayout parentView = (LinearLayout) row.findViewById(R.id.mainProductView);
                RelativeLayout.LayoutParams tableWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, parentViewHeight);
                parentView.setLayoutParams(tableWrapperParams);
                ArrayList<TrxLine> productItem = groupedLines.get(position);
                LinearLayout modifierListView = row.findViewById(R.id.modifiersListView);
                // Recycled rows still hold the previous group's modifier views, so they are
                // cleared before the new group is drawn.
                if(modifierListView.getChildCount() > 0)
                    modifierListView.removeAllViews();
                // draw the grouped layout
                if(productItem.size() == 1) {
                    // A group with one line must be either a TrxLineWithModifier or a
                    // TrxComboLine; any other line type fails the cast. Groups of several lines
                    // always go to the list overload.
                    if(productItem.get(0) instanceof TrxLineWithModifier) {
                        addProductWithModifierToCart(row, (TrxLineWithModifier) productItem.get(0));
                    }
                    else {
                        addComboProductToCart(row, (TrxComboLine)productItem.get(0));
                    }
                }
                else
                    addProductWithModifierToCart(row, productItem);
                LinearLayout snycedLayout = row.findViewById(R.id.productUpdateLayout);
                // associate the tag to the corresponding products
                snycedLayout.setTag(productItem);
                return row;
            }
        };
        cartGridView.setAdapter(productListAdapter);
        wrapperLyt.addView(cartGridView);
        if (cartDialogueObject != null) {
            String netAmount = "";
            // Uses the same "-1" rule as the dialog title. If formatting fails, the raw amount
            // string is shown unformatted.
            if (transaction.getNetAmount().compareTo("-1") != 0) {
                try {
                    netAmount = talreroFormatter.formatAmount(Double.parseDouble(transaction.getNetAmount()));
                }
                catch (TalreroFormatter.TalreroFormatException ex1) {
                    netAmount = transaction.getNetAmount();
                }
            }
            cartDialogueObject.setTitle(getResources().getString(R.string.TrxNetTotalCaption) + ": " + netAmount);
        }
    }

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
    /**
     * Builds the modifier dialog title row: an empty 50-size text view that sets the row height,
     * then the back arrow, then the product name, which carries the id R.id.productsName.
     */
    private LinearLayout createCustomTitleLayoutForModifierAlert(String productName) {

        /**
         * LayoutParams((
         *  width,
         *  height,
         *  Weight
         *  ));
         */
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1.0f);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        /**
         * Dailog Height So that icon and Title are in one line
         */
        TextView dialogHeight = new TextView(this);
        dialogHeight.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1.0f));
        dialogHeight.setText("");
        dialogHeight.setTextSize(50.0f);
        linearLayout.addView(dialogHeight);
        ImageView backwardNavigationIcon = new ImageView(this);
        backwardNavigationIcon.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1.0f));
        backwardNavigationIcon.setImageResource(R.drawable.ic_back_arrow);
        backwardNavigationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow moves up one modifier level. At the top level there is no parent,
                // so it only shows a hint and the selection is kept.
                if (selectedModifierProduct != null) {
                    if (selectedModifierProduct.getParentModifierForDialog() != null) {
                        selectedModifierProduct = selectedModifierProduct.getParentModifierForDialog();
                        loadModifierProductsOfParentDialog(selectedModifierProduct);
                    } else {
                        Toast.makeText(getApplicationContext(), "If you are done selecting modifiers click OK to save details", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        backwardNavigationIcon.setPadding(10, 10, 10, 10);

        /**
         * TextView Width and height same as above
         */
        TextView modifierDialogTitle = new TextView(this);
        modifierDialogTitle.setLayoutParams(getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1.0f));
        modifierDialogTitle.setId(R.id.productsName);
        modifierDialogTitle.setText(productName);
        modifierDialogTitle.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        modifierDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.Text_box_font_size));
        modifierDialogTitle.setPadding(10, 5, 5, 5);
        modifierDialogTitle.setGravity(Gravity.CENTER);
        linearLayout.addView(backwardNavigationIcon);
        linearLayout.addView(modifierDialogTitle);
        return linearLayout;
    }

    /**
     * Order matters: the parent's child modifiers are populated first. Then the selected-modifier
     * list is cleared and rebuilt from selectedProductFD, the top product, not from the parent
     * passed in.
     */
    private void loadModifierProductsOfParentDialog(ProductWithModifierForDialog parentModifierForDialog) {
        populateChildModifierOfSelectedModSet(parentModifierForDialog);
        clearAllSelectedModifierList(getSelectedModifierListLinearLayout());
        constructSelectedModifierLayout(selectedProductFD);
    }

    /**
     * Builds one TrxModifierSet per modifier set that has at least one purchased modifier,
     * recursing into each purchased modifier's own sets. Sets with nothing purchased are dropped,
     * so nothing picked gives an empty list. Every line, at every depth, gets the same quantity
     * that was passed in.
     */
    private ArrayList<TrxModifierSet> generateTrxLineForChildModifiersOfSelectedProducts(ProductWithModifierForDialog childModifierProduct , float quantity) {
        ArrayList<ModifierSetForDialog> pwmfdModifierSets;
        ArrayList<TrxModifierSet> purchasedMSets;
        pwmfdModifierSets = childModifierProduct.getModifierSets();
        purchasedMSets = new ArrayList<>();
        for (int mMapIterator = 0; mMapIterator < pwmfdModifierSets.size(); mMapIterator++) {
            ModifierSetForDialog modifierSetForDialog = pwmfdModifierSets.get(mMapIterator);
            if (modifierSetForDialog.getMinSelectableModsCount() > 0) {
                //FIXME: Add required validation here
            }

            // The first freeModifiersCount purchased products in a set are priced "0.0" and the
            // rest keep their own price. For example, with 2 free and 3 purchased, indices 0 and 1
            // are free and index 2 is charged, so the list order decides which modifiers are free.
            int freeModifiersCount = modifierSetForDialog.getFreeModsCount();
            ArrayList<TrxLineWithModifier> purchasedModifierProducts = new ArrayList<>();
            for (int j = 0; j < modifierSetForDialog.getPurchaseModifierProducts().size(); j++) {
                ProductWithModifierForDialog purchasedProduct = (ProductWithModifierForDialog) modifierSetForDialog.getPurchaseModifierProducts().get(j);
                ProductWithModifierForDialog parentModifierSetProduct = purchasedProduct.getSelectedParentModifierSetProduct();
                ArrayList<TrxModifierSet> innerModifiertrxModifierSets = new ArrayList<>();
                // A product with null modifier sets gets a null inner list, not an empty one.
                // fetchChildModifierToPopulateOrderTable checks for null before it recurses.
                if (purchasedProduct.getModifierSets()!=null){
                    for (int k = 0; k < purchasedProduct.getModifierSets().size(); k++) {
                        innerModifiertrxModifierSets = generateTrxLineForChildModifiersOfSelectedProducts(purchasedProduct, quantity);
                    }}
                else{ innerModifiertrxModifierSets = null;}

                // When there is a parent modifier set product, it is passed on with quantity 1
                // rather than the line quantity. The parent set id is parsed as an int, so it must
                // be a numeric string or parseInt throws. -1 marks a line with no parent.
                TrxLineWithModifier trxLineWithModifier = new TrxLineWithModifier(
                        purchasedProduct.getProduct().getProductId(),
                        purchasedProduct.getProduct().getProductName(),
                        purchasedProduct.getProduct().getProductDescription(),
                        purchasedProduct.getProduct().getProductType(),
                        freeModifiersCount > j ? "0.0" : purchasedProduct.getProduct().getProductPrice(),
                        "0.0",
                        quantity,
                        purchasedProduct.getProduct().getDisplayGroup(),
                        new ProductCategory(
                                purchasedProduct.getProduct().getCategoryId(),
                                purchasedProduct.getProduct().getCategoryName()),
                        purchasedProduct.getProduct().getDisplayInPos(),
                        purchasedProduct.getProduct().isCardProduct(),
                        parentModifierSetProduct == null ? null : getPurchasedProduct(parentModifierSetProduct, 1),
                        parentModifierSetProduct == null ? -1 : Integer.parseInt(modifierSetForDialog.getParentModifierSet().getModifierSetId()), -1, innerModifiertrxModifierSets);
                purchasedModifierProducts.add(trxLineWithModifier);
            }
            if (purchasedModifierProducts.size() > 0) {
                purchasedMSets.add(
                        new TrxModifierSet(
                                modifierSetForDialog.getModifierSetName(),
                                modifierSetForDialog.getModifierSetId(),
                                modifierSetForDialog.getModifierShowInPos(),
                                modifierSetForDialog.getMinSelectableModsCount(),
                                modifierSetForDialog.getMaxSelectableModsCount(),
                                modifierSetForDialog.getFreeModsCount(),
                                purchasedModifierProducts
                        ));
            }
        }
        return purchasedMSets;
    }


    /**
     * Adds one row per selected child modifier, depth first, so each modifier's children come
     * right after it. Each child's parent line id is the row id of the modifier above it.
     * productLevel goes up by one per nesting level, and rootParentLinedId is passed down
     * unchanged.
     */
    private void fetchChildModifierToPopulateOrderTable(TrxLineWithModifier modifier, TableLayout orderTableLayout, int productLevel, int rootParentLinedId) {
        int parentProductLineId = modifier.getLineId();
        ArrayList<TrxModifierSet> childProductModSetsList = modifier.getModifierSetList();
        for (int modSetIterator = 0; childProductModSetsList != null && modSetIterator < childProductModSetsList.size(); modSetIterator++) {
            TrxModifierSet childModifierSet = childProductModSetsList.get(modSetIterator);
            for (int childModIterator = 0; childModIterator < childModifierSet.getSelectedModifiers().size(); childModIterator++) {
                TrxLineWithModifier childModifierProduct = (TrxLineWithModifier) childModifierSet.getSelectedModifiers().get(childModIterator);
                childModifierProduct.setParentLineId(parentProductLineId);
                boolean isLineDeletable = true;
                // Saved lines and mandatory modifiers get rows that cannot be deleted.
                if (childModifierProduct.isSavedLine() || childModifierSet.isMandatoryModifier(childModIterator)) {
                    isLineDeletable = false;
                }
                // The line id has to be set before recursing, because the recursive call reads it
                // back as the parent line id of the next level.
                childModifierProduct.setLineId( addRow(orderTableLayout, childModifierProduct, productLevel, false, isLineDeletable));
                if (childModifierProduct.getModifierSetList() != null) {
                    fetchChildModifierToPopulateOrderTable(childModifierProduct, orderTableLayout, productLevel + 1, rootParentLinedId);
                }
            }
        }
    }

    /**
     * If saving the preference throws, the customer id is not reset to -1, because that call comes
     * after it. Any exception is swallowed.
     */
    private void clearRegisterdCustomerNameFromSharedPreference() {
        try {
            // 217: customer name preference
            preferencesHandler.saveSharedPrefProperty(217, "");
            transaction.setCustomerId(-1);
        } catch (Exception ex) {

        }
    }

    private void showExceptionDialog(final String exceptionTitle, final String exceptionMessage) {
        TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, exceptionTitle, exceptionMessage);
        talreroAlertDialog.show();
    }

    /**
     * Drops the reference after cancelling, so a second call does nothing until a new task is
     * assigned.
     */
    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Looks up customers for queryParams in the background. The progress dialog is dismissed
     * before any result or error is handled.
     */
    private class GetCustomer extends DataLoadTask<ArrayList<CustomerDTO>> {
        private TalreroProgressDialog progressDialog = null;

        Map<String, String> queryParams;

        GetCustomer(Map<String, String> queryParams) {
            this.queryParams = queryParams;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, ProductsActivity.this.getResources().getString(R.string.fetchingCustomerDetails));
            progressDialog.show();
        }

        @Override
        protected void onEndLoading(boolean success, boolean hasData, ArrayList<CustomerDTO> customerDTOList, Exception error) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                if (hasData) {

                    CustomerDTO customerDTO = null;
                    // If several customers come back, only the last one in the list is shown and
                    // stored.
                    for (int i = 0; i < customerDTOList.size(); i++) {
                        customerDTO = customerDTOList.get(i);
                    }
                    if (customerDTO != null) {
                        customerNameTextView.setText(customerDTO.getCustomerName());
                        try {
                            // 217: customer name, 126: customer id
                            preferencesHandler.saveSharedPrefProperty(217, customerDTO.getCustomerName());
                            preferencesHandler.saveSharedPrefProperty(126, String.valueOf(customerDTO.getId()));
                        } catch (PreferencesHandler.SavePreferencesException savePrefExcep) {
                            savePrefExcep.printStackTrace();
                        }
                    }
                }

            } else {
                // This exact message is treated as "no customers found" rather than as an error.
                if ("Value  at data of type java.lang.String cannot be converted to JSONArray".equals(error.getMessage())) {
                    TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ProductsActivity.this, ProductsActivity.this.getResources().getString(R.string.customerLookUp), "" + ProductsActivity.this.getResources().getString(R.string.noCustomersFoundMessage));
                    customersListFetchFailed.show();
                } else if (error.getMessage() != null && error.getMessage().contains("SystemAuthException")) {
                    // On an auth failure the stored system user id and password are cleared before
                    // the user is offered the configuration screen.
                    try {
                        // 184: system user id
                        preferencesHandler.clearSharedPreferenceValue(184);
                        EncryptedPreferencesHandler.clearPreferences("SystemUserPassword", ProductsActivity.this);
                    } catch (PreferencesHandler.SavePreferencesException savePrefEx) {
                        savePrefEx.printStackTrace();
                    }

                    TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(ProductsActivity.this, "Fetch Transaction - Failed", "System User Login is required");
                    loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent();
                            i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
                            startActivity(i);
                        }
                    });
                    loginValidationDBox.show();

                } else {
                    TalreroAlertDialog customersListFetchFailed = new TalreroAlertDialog(ProductsActivity.this, ProductsActivity.this.getResources().getString(R.string.customerLookUp), "" + error.getMessage());
                    customersListFetchFailed.show();
                }

            }

        }

        @Override
        protected ArrayList<CustomerDTO> loadInBackground() throws Exception {
            return new DataManager(ProductsActivity.this.context, ProductsActivity.this).getDataManager().fetchCustomers(queryParams, ProductsActivity.this);
        }
    }

    /**
     * Starts the barcode reader off the UI thread and returns false with the exception message if
     * that throws. The card info alert is dismissed only on failure.
     */
    public class ReadAdyenBarcodeAsyncTask extends AsyncTask<String, String, Boolean> {

        private TalreroProgressDialog progressDialog;
        private String exceptionMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.fetchingProducts));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                barcodeReader.startBarcodeReader();
            } catch (Exception ex) {
                exceptionMessage = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!printStatus) {
                if (currentCardInfoAlertOnScreen != null && currentCardInfoAlertOnScreen.isShowing()) {
                    currentCardInfoAlertOnScreen.dismiss();
                }

                TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.screenLoadFailedCaption), "" + exceptionMessage);
                screenLoadFailedAlert.show();
            }
        }
    }

    /**
     * Starts the card search off the UI thread. Unlike the barcode task, this one dismisses the
     * card info alert whether or not the search started.
     */
    public class AdyenNFCCardTask extends AsyncTask<String, String, Boolean> {

        private TalreroProgressDialog progressDialog;
        private String exceptionMessage;

        @Override
        protected void onPreExecute() {

            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getString(R.string.launchCardAcquistionCaption));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                cardReader.startCardSearch();
            } catch (Exception ex) {
                exceptionMessage = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean NFCStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (currentCardInfoAlertOnScreen != null && currentCardInfoAlertOnScreen.isShowing()) {
                currentCardInfoAlertOnScreen.dismiss();
            }

            if (!NFCStatus) {
                TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.screenLoadFailedCaption), "" + exceptionMessage);
                screenLoadFailedAlert.show();
            }
        }
    }

    private class FetchProductDetailsOnRefreshTask extends AsyncTask<String, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.fetchingProducts));
            progressDialog.show();
        }

        /**
         * param must hold four values in this order: MAC address, card number, ticket mode and
         * current date, as handleRefreshButton passes them. The result is "OK" on success,
         * otherwise the exception's message, which may be null.
         */
        @Override
        protected String doInBackground(String... param) {
            String statusMessage = "OK";
            String macAddress = param[0];
            String cardNumber = param[1];
            String ticketMode = param[2];
            String currentDate = param[3];

            // Emulator builds report Build.PRODUCT as "sdk", so a fixed MAC address is used there
            // instead of the device's own.
            if ("sdk".equals(Build.PRODUCT)) {
                macAddress = "00:22:F4:95:87:69";
            }
            try {
                ProductsFilterParams productsFilterParams = new ProductsFilterParams(macAddress, cardNumber, currentDate, "Tablet", true, -1, false, -1, false, -1);
                // The field is replaced before the fetch and is written from the background
                // thread. If the fetch throws, productList is left holding a new list that was
                // never filled.
                productList = new ProductList();
                productList.fetchProductList(new Server(ProductsActivity.this), productsFilterParams);
            } catch (Exception Ex) {
                statusMessage = Ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleProductDetailsServerCall(result);
        }
    }

    private void handleRefreshButton() throws PreferencesHandler.SavePreferencesException {
        // Local time with 24-hour hours, no zone and no milliseconds, in the form
        // yyyy-MM-ddTHH:mm:ss.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        FetchProductDetailsOnRefreshTask productDetailsTask = new FetchProductDetailsOnRefreshTask();
        // The values under preference keys 5 and 0 fill the task's cardNumber and ticketMode
        // slots, in that order.
        productDetailsTask.execute(devEnvironment.getMacId(), preferencesHandler.getSharedPreferenceValue(5), preferencesHandler.getSharedPreferenceValue(0), formatter.format(new Date()));
    }

    /**
     * Loads a transaction by id, copies waiver signatures onto the matching local lines, then
     * starts a customer lookup when the transaction has a customer.
     */
    private class GetTransaction extends DataLoadTask<List < com.talrero.parafaithhlibrary.restservice.transaction.Transaction>> {
        private int trxId=-1;
        ProgressDialog progressDialog;
        public GetTransaction(int _trxId) {
            trxId=_trxId;
        }
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            progressDialog=new TalreroProgressDialog(ProductsActivity.this,ProductsActivity.this.getResources().getString(R.string.fetchingCaption));
            progressDialog.show();
        }
        @Override
        protected void onEndLoading(boolean success, boolean hasData, List < com.talrero.parafaithhlibrary.restservice.transaction.Transaction> result, Exception error) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                if(hasData) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        // Every returned transaction is processed in turn. If several carry a
                        // customer id, the last one's lookup is the one left running.
                        for(int transactionIterator=0;transactionIterator<result.size();transactionIterator++) {
                            com.talrero.parafaithhlibrary.restservice.transaction.Transaction restFulTransactionObject=result.get(transactionIterator);
                            ArrayList<TransactionLinesDTO> restFulTransactionLines=restFulTransactionObject.getTransactionLinesDTOList();
                            for (int lineIterator = 0; lineIterator < restFulTransactionLines.size(); lineIterator++) {
                                int lineId=restFulTransactionLines.get(lineIterator).getLineId();
                                if(restFulTransactionLines.get(lineIterator).getWaiverSignatureDTOList()!=null) {

                                    ArrayList<WaiverSignatureDTO> waiverSignatureDTOList=restFulTransactionLines.get(lineIterator).getWaiverSignatureDTOList();
                                    if(waiverSignatureDTOList.size()>0) {
                                        boolean trxLineFound=false;
                                        // Stops at the first transaction line whose database id
                                        // matches the returned line id. Later lines with the same
                                        // id are left alone.
                                        for(int trxLineIterator=0;trxLineIterator<transaction.getLines().size()&&!trxLineFound;trxLineIterator++) {
                                            if(lineId==transaction.getLines().get(trxLineIterator).getDbLineId()) {
                                                TrxLine trxLine=transaction.getLines().get(trxLineIterator);
                                                int productId=0;
                                                List<Integer> waiverSetDetailsId = new ArrayList<>();
                                                // productId ends up as the product of the last
                                                // signature in the list. All waiver set detail ids
                                                // are collected, but only the signature list itself
                                                // is passed on.
                                                for(int waiverSignIterator=0;waiverSignIterator<waiverSignatureDTOList.size();waiverSignIterator++) {
                                                     productId = waiverSignatureDTOList.get(waiverSignIterator).getProductId();
                                                     waiverSetDetailsId.add(waiverSignatureDTOList.get(waiverSignIterator).getWaiverSetDetailId());
                                                }
                                                // This local list shadows the activity's productList
                                                // field. It is built from a stored preference value
                                                // just for the waiver lookup.
                                                ProductList productList=new ProductList(preferencesHandler.getSharedPreferenceValue(164));
                                                WaiverSetDTO waiverSetDTO=productList.getWaiverSetFromProduct(productId, waiverSignatureDTOList);
                                                trxLine.setWaiverSetDTOToProduct(waiverSetDTO);
                                                trxLineFound=true;
                                            }
                                        }
                                    }
                                }
                            }
                            // Any id of 0 or more is treated as a customer. Any previous mTask is
                            // cancelled before it is replaced by the customer lookup.
                            if (restFulTransactionObject.getCustomerId() > -1) {
                                transaction.setCustomerId(restFulTransactionObject.getCustomerId());
                                cancelRunningTask();
                                CustomerSearchParams customerSearchParams = new CustomerSearchParams();
                                customerSearchParams.addKeyAndValueToQueryString("customerIdList", String.valueOf(restFulTransactionObject.getCustomerId()));
                                mTask = new GetCustomer(customerSearchParams.getQueryParams());
                                mTask.run();
                            }
                        }
                    } catch (Exception e) {
                        showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), e.getMessage());
                    }
                }
                else {
                    // A successful call that returns no data is reported as a fetch failure.
                    showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), error.getMessage());
                }
            }
            else {

                // An authentication failure clears the stored system user credentials and, once
                // the user taps OK, opens ConfigurationActivity so the system user can log in
                // again.
                if(error.getMessage().contains("SystemAuthException")) {
                    try {
                        preferencesHandler.clearSharedPreferenceValue(184);
                        EncryptedPreferencesHandler.clearPreferences("SystemUserPassword",ProductsActivity.this);
                    } catch (PreferencesHandler.SavePreferencesException e) {
                        e.printStackTrace();
                    }
                    TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(ProductsActivity.this,"Fetch Transaction - Failed","System User Login is required" );
                    loginValidationDBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent();
                            i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ConfigurationActivity");
                            startActivity(i);
                        }
                    });
                    loginValidationDBox.show();
                }
                else
                {
                    showExceptionDialog(getResources().getString(R.string.fetchTrxFailedCaption), error.getMessage());
                }

            }
        }

        @Override
        protected List < com.talrero.parafaithhlibrary.restservice.transaction.Transaction> loadInBackground() throws Exception {
            // Runs off the UI thread. The result is handed to onEndLoading.
            DataManager dataManager=new DataManager(context,ProductsActivity.this);
            return dataManager.getDataManager().getTransaction(trxId,context,ProductsActivity.this);
        }
    }


    /**
     * Refreshes the transaction from the server, then hands the status, card and remarks to
     * handleFetchTrxDetails on the UI thread.
     */
    private class FetchTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private String trxRemarks;
        private Card card;
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.updatingTransaction));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";

            // Expected params order: TransactionParams, Card, remarks string.
            TransactionParams transactionParams = (TransactionParams) param[0];
            card = (Card) param[1];
            trxRemarks = (String) param[2];

            try {
                transaction.fetchTrxDetails(new Server(ProductsActivity.this), transactionParams);
            } catch (Exception ex) {
                // Success is exactly "OK". Failures are prefixed with "Exception: " so the handler
                // can tell them apart.
                statusMessage = "Exception: " + ex.getMessage();
            }

            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            handleFetchTrxDetails(result, card, trxRemarks);
        }
    }


    /**
     * Asks the server for an upsell product for the selected product and passes the result to
     * handleUpSellProductResponse.
     */
    private class FetchUpSellProductTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private ProductWithModifier selectedProduct;
        private Product upsellProduct;
        private Card card;
        private TalreroAlertDialog asyncTaskAlertDBox = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.checkingUpSell));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String status = "OK";
            // Expected params order: product, card, MAC address, card number, an extra value,
            // current date.
            selectedProduct = (ProductWithModifier) param[0];
            card = (Card) param[1];
            String macAddress = (String) param[2];
            String cardNumber = (String) param[3];
            String extraParam = (String) param[4];
            String currentDate = (String) param[5];
            try {
                //check network availability
                if (!Utilities.isNetworkAvailable(ProductsActivity.this))
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

                ProductsFilterParams productsFilterParams = new ProductsFilterParams(macAddress,
                        cardNumber, currentDate, "Tablet", true,
                        -1, false, -1, true, selectedProduct.getProductId());
                upsellProduct = productList.fetchUpSellProduct(new Server(ProductsActivity.this), productsFilterParams);
            } catch (Exception e) {
                // The empty-string prefix turns a null exception message into the text "null"
                // rather than a null status.
                status = "" + e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            handleUpSellProductResponse(status, upsellProduct, selectedProduct, card);
        }
    }


    private class FetchSurveyTask extends AsyncTask<Object, String, String> {
        private int customerId;
        private CustomerMappingList customerMappingList;
        private CustomerSurveyList customerSurveyList;
        private TalreroProgressDialog talreroProgressDialog;

        @Override
        protected void onPreExecute() {
            talreroProgressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.checkingSurvey));
            talreroProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            // params[0] may be any object whose text form is an integer. The order is customer id,
            // object name, MAC address, criteria.
            this.customerId = Integer.parseInt(params[0].toString());
            String objectName = (String) params[1];
            String macAddress = (String) params[2];
            String criteria = (String) params[3];

            try {
                //check network availability
                if (!Utilities.isNetworkAvailable(ProductsActivity.this))
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

                Server server = new Server(ProductsActivity.this);
                //Fetch customer survey mapping
                customerMappingList = new CustomerMappingList();
                customerMappingList.fetchSurveyMapping(server, customerId, objectName, macAddress, criteria);
                //Fetch customer surveys
                customerSurveyList = new CustomerSurveyList();
                //Fetch next survey question

                int mappingCount = 1;
                // With no mappings the loop still runs once with a null DTO, so
                // fetchNextSurveyQuestion is always called at least once.
                if (customerMappingList.size() != 0)
                    mappingCount = customerMappingList.size();

                for (int mIterator = 0; mIterator < mappingCount; mIterator++) {
                    CustomerFeedbackSurveyMappingDTO dto=null;
                    if(customerMappingList.size()==0) {
                    }
                    else {
                        dto = customerMappingList.get(mIterator);
                    }
                    customerSurveyList.fetchNextSurveyQuestion(server, dto, customerId, objectName, macAddress,criteria);
                }
            } catch (Exception ex) {
                status = ex.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (talreroProgressDialog.isShowing())
                talreroProgressDialog.dismiss();

            handleFetchSurveyResponse(status, customerId, customerMappingList, customerSurveyList);
        }
    }

    /**
     * Lets the user pick the line for a new quantity through a nested product task. The background
     * thread waits until that choice arrives.
     */
    private class UpdateProductTask extends AsyncTask<Object, String, Object> {
        int existingQty;
        int selectedQty;
        TrxLineWithModifier line;
        TrxLineWithModifier newUpdatedLine;
        UpdateProductTask updateProductTask;
        ProductWithModifier product;
        Boolean waitForProductSelection;

        public void setSelectedProduct(TrxLineWithModifier _selectedActualProduct) {
            newUpdatedLine = _selectedActualProduct;
            waitForProductSelection = false;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // The nested selection task needs this reference, since inner code cannot pass "this"
            // from onProgressUpdate.
            updateProductTask = this;
            line = (TrxLineWithModifier) params[0];
            product = (ProductWithModifier) params[1];
            existingQty = (Integer) params[2];
            selectedQty = (Integer) params[3];

            //set a boolean to wait for products to be selected.
            waitForProductSelection = true;
            onProgressUpdate("");

            //wait until a product has been selected
            while (waitForProductSelection == true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            ProcessProductWithModifierTask processProductWithModifierTask = new ProcessProductWithModifierTask();
            // The nested task gets this task as its last argument so it can report the chosen line
            // through setSelectedProduct. It runs on the thread pool because, if this task sits on
            // the serial executor, a nested task queued there could not start while this one is
            // waiting.
            processProductWithModifierTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedQty, product, updateProductTask);

        }

        protected void onPostExecute(Object result) {
            // A null line from the selection callback leaves the transaction unchanged.
            if (newUpdatedLine != null) {
                try {
                    handleLineQuantityUpdate(newUpdatedLine, line, existingQty, selectedQty);
                } catch (Exception ex) {
                    TalreroAlertDialog productQtyUpdateFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.updateQtyFailedCaptin), "" + ex.getMessage());
                    productQtyUpdateFailed.show();
                }
            }
        }

    }

    /**
     * Reworks quantities of a product inside a combo, either as the main product or within a combo
     * category. Up to two nested selections are made: one for the row and one for any quantity
     * over the limit.
     */
    private class UpdateComboTask extends AsyncTask<Object, String, Object> {
        TableRow selectedViewRow;
        int existingQty;
        int selectedQty;
        int permissibleProductQty;
        Boolean waitForProductSelection;
        TrxComboLine parentComboLine;


        TrxLineWithModifier selectedActualProduct = null;
        TrxLineWithModifier selectedLine = null;
        TrxLineWithModifier extraLine = null;
        EditText qtyEntryField;
        UpdateComboTask updateComboTask;

        //Variables for combo category update.
        TrxComboCategory lineCategory;
        TrxLineWithModifier line;

        //Variables for combo product update
        ComboProductWithModifier lineProduct;
        Boolean isComboMainProduct;

        public void setSelectedProduct(TrxLine _selectedActualProduct) {
            selectedActualProduct = (TrxLineWithModifier) _selectedActualProduct;
            waitForProductSelection = false;
        }

        @Override
        protected Object doInBackground(Object... params) {
            updateComboTask = this;

            // Main parentComboLine product will have parent mainproduct and can also have child product
            //Whereas Combo category is used generally for child products
            //Sequence of parameters are different passed from two different event handlers.
            isComboMainProduct=(Boolean)params[0];
            // The two branches read params in different orders: the main-product branch takes
            // (true, combo line, product, row, qty) and the category branch takes (false, combo
            // line, category, product, row, qty). Callers must match the order for the flag they
            // pass.
            if(isComboMainProduct==true) {
                //Combo - Mainproduct Scenario
                parentComboLine=(TrxComboLine) params[1];
                lineProduct=(ComboProductWithModifier) params[2];
                selectedViewRow = (TableRow) params[3];
                selectedQty = (Integer)params[4];
                //Get the current transaction line held by this table row
                line = (TrxLineWithModifier) selectedViewRow.getTag();
                // Child 1 of the row is the quantity field. Its text must be a plain integer,
                // otherwise parseInt throws on the background thread.
                qtyEntryField = (EditText) selectedViewRow.getChildAt(1);
                existingQty = Integer.parseInt(qtyEntryField.getText().toString());
                //Get total permissible quantity for this combo product
                permissibleProductQty = (int) lineProduct.getPurchasableQuantity();
                waitForProductSelection = true;

                // The first selection covers the row itself, capped at the product's purchasable
                // quantity. For example, existing 2, selected 5, permissible 3 gives a first
                // selection of 3. A second selection of 5 - 3 = 2 then fills extraLine. When
                // selectedQty equals the limit, the else branch passes the same number.
                if (selectedQty < existingQty) {
                    this.onProgressUpdate(String.valueOf(selectedQty));
                } else if (selectedQty > existingQty) {
                    //The new quantity entered is higher than item available.
                    //Do the following:
                    //Set Product to selected qty immediately if the new quantity is below total usable quantity
                    //Otherwise set selected quantity to as many as can be used for this product

                    if (selectedQty < permissibleProductQty) {
                        this.onProgressUpdate(String.valueOf(selectedQty));
                    } else {
                        this.onProgressUpdate(String.valueOf(permissibleProductQty));
                    }
                } else {
                    this.onProgressUpdate(String.valueOf(existingQty));
                }

                //wait until a product has been selected
                while (waitForProductSelection == true) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException ex) {
                        continue;
                    }
                }
                // selectedActualProduct is overwritten by the next selection, so the first result
                // must be copied here before the flag is set again.
                selectedLine = selectedActualProduct;

                // A second selection is requested only when the entered quantity is above the
                // product limit. Otherwise extraLine stays null.
                if (selectedQty > permissibleProductQty) {
                    waitForProductSelection = true;
                    this.onProgressUpdate(String.valueOf(selectedQty - permissibleProductQty));

                    //wait until a product has been selected
                    while (waitForProductSelection == true) {
                        try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException ex) {
                            continue;
                        }
                    }
                    extraLine = selectedActualProduct;
                }

            }
            else {
                //COMBO-CATEGORY Scenario
                parentComboLine = (TrxComboLine) params[1];
                lineCategory = (TrxComboCategory) params[2];
                lineProduct= (ComboProductWithModifier) params[3];
                selectedViewRow = (TableRow) params[4];
                selectedQty = (Integer)params[5];
                //Get the current transaction line held by this table row
                line = (TrxLineWithModifier) selectedViewRow.getTag();
                qtyEntryField = (EditText) selectedViewRow.getChildAt(1);
                existingQty = Integer.parseInt(qtyEntryField.getText().toString());
                //Get total permissible quantity for this category (header level, not individual real product)
                permissibleProductQty = (int) lineCategory.getPurchasableQuantity();

                //Get the total quantity opted for in the category so far
                int totalSelectedQty = (int) lineCategory.getSelectedQuantity();
                waitForProductSelection = true;


                // The category limit applies at header level, across every product chosen in the
                // category, not per product.
                if (selectedQty < existingQty) {
                    this.onProgressUpdate(String.valueOf(selectedQty));
                } else if (selectedQty > existingQty) {
                    //The new quantity entered is higher than item available.
                    //Do the following:
                    //Set Product to selected qty immediately if the new quantity is below total usable quantity
                    //Otherwise set selected quantity to as many as can be used for this product


                    if (selectedQty < permissibleProductQty) {
                        this.onProgressUpdate(String.valueOf(selectedQty));
                    } else {
                        this.onProgressUpdate(String.valueOf(permissibleProductQty));
                    }
                } else {
                    this.onProgressUpdate(String.valueOf(existingQty));
                }

                //wait until a product has been selected
                while (waitForProductSelection == true) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException ex) {
                        continue;
                    }
                }
                selectedLine = selectedActualProduct;

                // For example, existing 1, selected 4, category limit 5 and 3 already selected in
                // the category. The first selection is 4. The extra is 4 - 1 = 3, so the category
                // total would be 6. That is 1 over the limit, so a second selection of 1 is
                // requested for extraLine.
                if (selectedQty > existingQty) {

                    int extraQty = (int) (selectedQty - existingQty);
                    //Check if the combo category total has also been exceeded
                    int updatedTotalSelectedQty = extraQty + totalSelectedQty;

                    if (updatedTotalSelectedQty > permissibleProductQty) {
                        waitForProductSelection = true;
                        this.onProgressUpdate(String.valueOf(updatedTotalSelectedQty - permissibleProductQty));

                        //wait until a product has been selected
                        while (waitForProductSelection == true) {
                            try {
                                Thread.sleep(100);
                                continue;
                            } catch (InterruptedException ex) {
                                continue;
                            }
                        }
                        extraLine = selectedActualProduct;
                    }
                }

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            int quantity;
            // An empty string means a quantity of 1. A non-empty value must parse as an integer.
            if (values[0].compareTo("") != 0) {
                quantity = Integer.parseInt(values[0]);
            } else {
                quantity = 1;
            }

            // This is false only when lineProduct is null, and then no selection task is started.
            if (lineProduct instanceof ComboProductWithModifier) {
                ProcessProductWithModifierTask processProductWithModifierTask = new ProcessProductWithModifierTask();
                processProductWithModifierTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, quantity, lineProduct, updateComboTask);
            } 
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {

            // Nothing is applied when the selection callback delivered null.
            if (selectedActualProduct != null) {
                try {
                    if (isComboMainProduct) {
                        handleUpdateComboProductResponse(parentComboLine, selectedLine, line, selectedViewRow ,extraLine,selectedQty, permissibleProductQty);
                    } else {
                        handleUpdateComboCategoryProductResponse(parentComboLine, lineCategory, selectedLine, line, selectedViewRow, extraLine,selectedQty);
                    }
                } catch (Exception ex) {
                    TalreroAlertDialog comboProductQtyUpdateFailed = new TalreroAlertDialog(ProductsActivity.this, getResources().getString(R.string.comboQtyUpdateFailedCaptin), "" + ex.getMessage());
                    comboProductQtyUpdateFailed.show();
                }
            }
        }

    }

    /**
     * Opens a quantity dialog when a quantity field in the order table gains focus. The row's tag
     * must be a TrxLineWithModifier. The fields below are reset on each focus event and read later
     * by the dialog's button handlers.
     */
    private class QtyFocusChangeListener implements View.OnFocusChangeListener
    {
        TrxComboCategory trxCategory;
        AlertDialog alertDialog;
        ComboProductWithModifier lineProduct;
        Boolean isComboMainProduct;
        int categoryIdInCombo = 0;

        @Override
        public void onFocusChange(View selectedView, boolean hasFocus)
        {
            if(hasFocus) {
                try {
                    TableLayout orderTableLayout = (TableLayout) findViewById(R.id.orderTableLayout);
                    EditText quantityEntryField = (EditText) selectedView;
                    final TableRow selectedViewRow = (TableRow) quantityEntryField.getParent();
                    // If the field does not hold a number, this throws. The outer catch then shows
                    // the update-failed alert.
                    final int existingQty = Integer.parseInt(quantityEntryField.getText().toString());

                    final EditText quantityValuePicker = new EditText(ProductsActivity.this);
                    quantityValuePicker.setGravity(Gravity.CENTER);
                    quantityValuePicker.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // A limit of 4 digits keeps the entry at 9999 or less, so the later parseInt
                    // calls cannot overflow.
                    quantityValuePicker.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    // Pressing Done on the keyboard acts like OK. The alertDialog field is only
                    // assigned after create() further down, but the dialog is shown after that, so
                    // the field is set before the user can type.
                    quantityValuePicker.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            if(actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            return false;
                        }
                    });

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProductsActivity.this);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.enterQtyCaption));
                    alertDialogBuilder.setView(quantityValuePicker);

                    final TrxLineWithModifier line = (TrxLineWithModifier)selectedViewRow.getTag();
                    // Saved lines cannot be edited. This returns without a dialog and without
                    // clearing focus.
                    if(line.isSavedLine())
                        return;
                    else
                    {
                        // A parent line id other than -1 marks a line inside a combo. The -1 case
                        // is handled as a standalone product below.
                        if(line.getParentLineId() != -1)
                        {
                            // Combo items that have modifier sets get no quantity dialog. The
                            // focus is dropped immediately.
                            if(line.getModifierSetCount() != 0)
                            {
                                clearFocus(quantityEntryField);
                                return;
                            }

                            int parentLineId = line.getParentLineId();
                            // The parent line id is used directly as a child index in the order
                            // table, so it must match the parent combo row's position.
                            TrxComboLine parentComboLine = (TrxComboLine) ((TableRow)orderTableLayout.getChildAt(parentLineId)).getTag();
                            isComboMainProduct = isComboMainProduct(parentComboLine, line.getProductId(), line.getGuid());
                            final ComboProduct parentComboProduct = getCombo(parentComboLine.getProductId());
                            if (!isComboMainProduct) {
                                ArrayList<ComboProductCategory> comboCategories = parentComboProduct.getComboSelectionList();
                                // The break only leaves the inner loop, so the outer loop still
                                // runs through every category. If the product appears in several
                                // categories, the last match wins. When nothing matches,
                                // lineProduct and categoryIdInCombo keep the values left from an
                                // earlier focus event, because they are fields of this listener.
                                for(int cIterator = 0; cIterator<comboCategories.size();cIterator++)
                                {
                                    ComboProductCategory comboCategory = comboCategories.get(cIterator) ;
                                    ArrayList<ProductWithModifier> categoryProducts = productList.getCategoryProducts(comboCategory.getCategoryId());
                                    for(int cpIterator = 0; cpIterator < categoryProducts.size(); cpIterator++)
                                    {
                                        ProductWithModifier comboCategoryProduct = categoryProducts.get(cpIterator);
                                        if(line.getProductId() == comboCategoryProduct.getProductId()) {
                                            this.lineProduct = getComboProductWithModifier(comboCategoryProduct.getProductId(), comboCategory.getPurchasableQuantity());
                                            this.categoryIdInCombo = comboCategory.getCategoryId();
                                            break;
                                        }
                                    }
                                }

                                this.trxCategory = parentComboLine.getComboCategory(categoryIdInCombo);
                                // With the dialog not cancelable, it only closes through OK or
                                // Cancel, and both release the field's focus.
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try {
                                            // Focus is released on every exit, because the dialog
                                            // only opens when the field gains focus. Keeping focus
                                            // would stop it from opening again.
                                            clearFocus(quantityEntryField);
                                            // An empty entry or 0 leaves the line unchanged.
                                            if (quantityValuePicker.getText().toString().compareTo("") != 0) {
                                                int selectedQty = Integer.parseInt(quantityValuePicker.getText().toString());
                                                if (selectedQty != 0) {
                                                    // Products with modifier sets are handed to
                                                    // UpdateComboTask, which takes the new quantity as
                                                    // it is. The capping below only applies to products
                                                    // without modifiers. Note that the category path
                                                    // passes trxCategory and the main-product path does
                                                    // not.
                                                    if (lineProduct.getModifierSetList() != null && lineProduct.getModifierSetList().size() > 0) {
                                                        UpdateComboTask updateComboTask = new UpdateComboTask();
                                                        updateComboTask.execute(isComboMainProduct, parentComboLine, trxCategory, lineProduct, selectedViewRow, selectedQty);
                                                        return;
                                                    } else {
                                                        int categoryPermissibleQty = trxCategory.getPurchasableQuantity();
                                                        int totalSelectedQty = trxCategory.getSelectedQuantity();
                                                        TrxLineWithModifier newLine;
                                                        if (selectedQty == existingQty) {
                                                            //User did not change Qty in dialog box..
                                                            return;
                                                        } else if (selectedQty < existingQty) {
                                                            // The selected Qty is lower than existing Qty
                                                            // Ex: User has selected 5 Items in the combo, but now wants to update one of the items Qty to 1
                                                            int diff = selectedQty - existingQty;
                                                            newLine = getNewCopy(line);
                                                            newLine.setProductQuantity(selectedQty);

                                                            // A new category is built from a copy with this line
                                                            // replaced, rather than changing the existing
                                                            // objects. updateComboLine then receives both the
                                                            // old and the new combo line.
                                                            TrxComboCategory newCategory = getNewCopy(trxCategory, line, newLine);
                                                            // Here diff is negative, so the category total
                                                            // drops. Example: the category total is 5 and this
                                                            // line goes from 3 to 1, so diff is -2 and the total
                                                            // becomes 3.
                                                            newCategory.setSelectedQuantity(totalSelectedQty + diff);

                                                            TrxComboLine newComboLine = getNewCopy(parentComboLine);
                                                            newComboLine.replaceCategory(trxCategory, newCategory);
                                                            updateComboLine(parentComboLine, newComboLine, null);

                                                        } else if (selectedQty > existingQty) {
                                                            int diff = selectedQty - existingQty;
                                                            int updatedTotalSelectedQty = diff + totalSelectedQty;
                                                            // Each branch builds new copies and swaps the whole
                                                            // combo line in one call.
                                                            if (updatedTotalSelectedQty > categoryPermissibleQty) {
                                                                // The selected Qty for this category exceeds the permissible amount.
                                                                // Example: Permissible Qty of Category is 10, Selected amount of Category is 9.
                                                                // Now user wants to set this Items Qty from 4 to 6.
                                                                selectedQty = (int) (line.getProductQuantity() + (categoryPermissibleQty - totalSelectedQty));
                                                                newLine = getNewCopy(line);
                                                                newLine.setProductQuantity(selectedQty);
                                                                TrxComboCategory newCategory = getNewCopy(trxCategory, line, newLine);
                                                                newCategory.setSelectedQuantity(categoryPermissibleQty);
                                                                TrxComboLine newComboLine = getNewCopy(parentComboLine);
                                                                newComboLine.replaceCategory(trxCategory, newCategory);
                                                                TrxLineWithModifier extraLine = getNewCopy(line);
                                                                extraLine.setProductQuantity(updatedTotalSelectedQty - categoryPermissibleQty);
                                                                // The overflow is passed as a separate copy of the
                                                                // line, so the combo line stays within its category
                                                                // limit.
                                                                updateComboLine(parentComboLine, newComboLine, extraLine);

                                                            } else if (updatedTotalSelectedQty <= categoryPermissibleQty) {
                                                                // The selected Qty for this category does not exceed the permissible amount.
                                                                // Example: Permissible Qty of Category is 10, Selected amount of Category is 7.
                                                                // Now user wants to set this Items Qty from 2 to 4.
                                                                newLine = getNewCopy(line);
                                                                newLine.setProductQuantity(selectedQty);
                                                                TrxComboCategory newCategory = getNewCopy(trxCategory, line, newLine);
                                                                newCategory.setSelectedQuantity(updatedTotalSelectedQty);
                                                                TrxComboLine newComboLine = getNewCopy(parentComboLine);
                                                                newComboLine.replaceCategory(trxCategory, newCategory);
                                                                updateComboLine(parentComboLine, newComboLine, null);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            TalreroAlertDialog updateQtyFailed = new TalreroAlertDialog(ProductsActivity.this,
                                                    getResources().getString(R.string.updateQtyFailedCaptin), "" + e.getMessage());
                                            updateQtyFailed.show();
                                        }
                                    }
                                })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                clearFocus(quantityEntryField);
                                                dialog.cancel();
                                            }
                                        });
                            }
                            else //Main product update Qty code.
                            {
                                this.lineProduct = getMainProductInCombo(parentComboProduct, line.getProductId());
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try {
                                            clearFocus(quantityEntryField);
                                            if (quantityValuePicker.getText().toString().compareTo("") != 0) {
                                                int selectedQty = Integer.parseInt(quantityValuePicker.getText().toString());
                                                if (selectedQty != 0) {
                                                    if (lineProduct.getModifierSetList() != null && lineProduct.getModifierSetList().size() > 0) {
                                                        UpdateComboTask updateComboTask = new UpdateComboTask();
                                                        updateComboTask.execute(isComboMainProduct, parentComboLine, lineProduct, selectedViewRow, selectedQty);
                                                        return;
                                                    } else if (existingQty == selectedQty)
                                                        return;
                                                    else {
                                                        TrxComboLine newParentLine = getNewCopy(parentComboLine);
                                                        // The main product's purchasable quantity is the
                                                        // most this combo line may hold. Anything above it
                                                        // goes to an extra line.
                                                        int comboPermissibleQty = (int) lineProduct.getPurchasableQuantity();
                                                        TrxLineWithModifier newLine = getNewCopy(line);
                                                        if (selectedQty <= comboPermissibleQty) {
                                                            newLine.setProductQuantity(selectedQty);
                                                            newParentLine.replaceMainProduct(line, newLine);
                                                            updateComboLine(parentComboLine, newParentLine, null);
                                                        }
                                                        // This check excludes the one above. Example: the
                                                        // permissible quantity is 2 and the user enters 5,
                                                        // so the main line becomes 2 and an extra line gets
                                                        // 3.
                                                        if (selectedQty > comboPermissibleQty) {
                                                            newLine.setProductQuantity(comboPermissibleQty);
                                                            newParentLine.replaceMainProduct(line, newLine);
                                                            TrxLineWithModifier extraLine = getNewCopy(line);
                                                            extraLine.setProductQuantity((selectedQty - comboPermissibleQty));
                                                            updateComboLine(parentComboLine, newParentLine, extraLine);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            TalreroAlertDialog updateQtyFailed = new TalreroAlertDialog(ProductsActivity.this,
                                                    getResources().getString(R.string.updateQtyFailedCaptin), "" + e.getMessage());
                                            updateQtyFailed.show();
                                        }
                                    }
                                })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                clearFocus(quantityEntryField);
                                                dialog.cancel();
                                            }
                                        });
                            }
                        }
                        else //Non-Combo Line
                        {
                            // Standalone products go straight to updateProductQty with both the
                            // old and the new quantity.
                            ProductWithModifier lineProduct = (ProductWithModifier)productList.getProductById(line.getProductId());
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    clearFocus(quantityEntryField);
                                    if (quantityValuePicker.getText().toString().compareTo("") != 0)
                                    {
                                        int selectedQty = Integer.parseInt(quantityValuePicker.getText().toString());
                                        if (selectedQty != 0)
                                        {
                                            updateProductQty(line, lineProduct, existingQty, selectedQty);
                                        }
                                    }
                                }
                            })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            clearFocus(quantityEntryField);
                                            dialog.cancel();
                                        }
                                    });
                        }

                        // The dialog is created here so that the alertDialog field is set before
                        // the Done action above can use it.
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                catch (Exception ex)
                {
                    new TalreroAlertDialog(ProductsActivity.this,
                            getResources().getString(R.string.updateQtyFailedCaptin),
                            "" + ex.getMessage()).show();
                }
            }
        }
    }
    /**
     * Keeps selectedComboProductsList in step with one quantity field. The field's tag must be the
     * ProductWithModifier that it counts.
     */
    private class DialogueQtyTextWatcher implements TextWatcher
    {
        private EditText mEditText ;
        int oldQuantity;

        public DialogueQtyTextWatcher(EditText editText)
        {
            mEditText = editText ;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // An empty field counts as 0.
            this.oldQuantity = (mEditText.getText().toString().compareTo("")==0)?0:Integer.parseInt(mEditText.getText().toString());

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }
        @Override
        public void afterTextChanged(Editable s)
        {
            ProductWithModifier product = (ProductWithModifier) mEditText.getTag();
            try {
                // Empty or non-numeric text throws here. The catch then removes the product from
                // the selection.
                int enteredQuantity = Integer.parseInt(mEditText.getText().toString());
                if(enteredQuantity == 0)
                {
                    // Setting the text to empty fires this watcher again; that nested pass fails
                    // to parse the empty text and removes the product. So entering 0 clears the
                    // field and drops the product from the selection.
                    mEditText.setText("");
                }
                else
                {
                    // The product is the map key, so a new entry replaces the earlier quantity for
                    // that product.
                    selectedComboProductsList.put(product, enteredQuantity);
                }
            }
            catch(NumberFormatException e)
            {
                selectedComboProductsList.remove(product);
            }
        }
    }

    /**
     * Runs on a pool thread and blocks on flags that the dialog callbacks clear, so one product's
     * age check and modifier choice finish before the caller goes on. The result, or null, is
     * handed back to the calling task in onPostExecute.
     */
    public class SelectModifiersTask extends AsyncTask<Object, String, TrxLineWithModifier> {
        ArrayList<TrxModifierSet> selectedModifierSetList = null;
        AsyncTask callerTask;
        boolean isMandatoryModifierPresent;
        boolean waitForModifierSelection;
        boolean isValidAge;
        boolean waitForAgeVerification;

        /**
         * Dialog callback. Clearing the wait flag releases the polling loop in doInBackground, so
         * the list and the mandatory flag must be stored before the flag is cleared.
         */
        public void setSelectedModifierSet(ArrayList<TrxModifierSet> selectedModifiers, boolean isMandatoryModPresent) {
            this.selectedModifierSetList = selectedModifiers;
            isMandatoryModifierPresent = isMandatoryModPresent;
            this.waitForModifierSelection = false;
        }

        /**
         * Dialog callback. The answer is stored before the wait flag is cleared so the background
         * loop reads the final value.
         */
        public void setAgeVerificationResponse(boolean verificationResponse) {
            this.isValidAge = verificationResponse;
            this.waitForAgeVerification = false;
        }

        /**
         * Recursively builds the dialog tree. Modifier products that have sets of their own are
         * expanded in turn; leaf modifier products point back to this product as their parent.
         * Does nothing when the product has a null or empty set list.
         */
        protected void buildTreeProductForProduct(ProductWithModifierForDialog product, ProductWithModifierForDialog parentProduct) {
            if (product.getProduct().getModifierSetList() != null && product.getProduct().getModifierSetList().size() > 0) {
                ArrayList<ModifierSetForDialog> modifierSets = new ArrayList<>();
                for (int i = 0; i < product.getProduct().getModifierSetList().size(); i++) {
                    // Every entry is expected to be a PurchasableModifierSet; any other type fails
                    // here with a ClassCastException.
                    PurchasableModifierSet purchasableModifierSet = (PurchasableModifierSet) product.getProduct().getModifierSetList().get(i);
                    ModifierSetForDialog modifierSetForDialog = new ModifierSetForDialog();
                    ArrayList<ProductWithModifierForDialog> modifierProducts = new ArrayList<>();
                    for (int j = 0; j < purchasableModifierSet.getModifierProductList().size(); j++) {
                        ProductWithModifierForDialog modProductForDialog = new ProductWithModifierForDialog((ProductWithModifier) purchasableModifierSet.getModifierProductList().get(j), product.getProduct());
                        if (modProductForDialog.getProduct().getModifierSetList() != null && modProductForDialog.getProduct().getModifierSetList().size() > 0)
                            buildTreeProductForProduct(modProductForDialog, product);
                        else
                            modProductForDialog.setParentModifierForDialog(product);
                        product.setParentModifierForDialog(parentProduct);

                        if (purchasableModifierSet.getParentModifierSet() != null) {
                            ArrayList<ProductWithModifierForDialog> parentModifierSetProducts = new ArrayList<>();
                            ModifierSetForDialog parentModifierset = new ModifierSetForDialog();

                            for (int k = 0; k < purchasableModifierSet.getParentModifierSet().getModifierProductList().size(); k++) {
                                // Products of the parent modifier set are built with no parent
                                // product.
                                ProductWithModifierForDialog parentModifierSetDialog = new ProductWithModifierForDialog((ProductWithModifier) purchasableModifierSet.getParentModifierSet().getModifierProductList().get(k), null);
                                parentModifierSetProducts.add(parentModifierSetDialog);
                            }
                            parentModifierset = addParentModifierSetDetails(parentModifierset, purchasableModifierSet, parentModifierSetProducts);
                            modifierSetForDialog.setParentModifierSet(parentModifierset);
                        }
                        modifierProducts.add(modProductForDialog);
                    }
                    modifierSetForDialog = addModifierSetDetailsForDialog(modifierSetForDialog, purchasableModifierSet, modifierProducts);
                    modifierSets.add(modifierSetForDialog);
                }
                product.setModifierSets(modifierSets);
            }
        }

        /**
         * Copies the selection rules (free, min, max, show-in-POS) from the parent set, not from
         * the set itself.
         */
        private ModifierSetForDialog addParentModifierSetDetails(ModifierSetForDialog parentModifierSetForDialog, PurchasableModifierSet purchasableModifierSet, ArrayList<ProductWithModifierForDialog> parentModifierSetProducts) {
            parentModifierSetForDialog.setModifierProducts(parentModifierSetProducts);
            parentModifierSetForDialog.setModifierSetName(purchasableModifierSet.getParentModifierSet().getModifierSetName());
            parentModifierSetForDialog.setModifierSetId(purchasableModifierSet.getParentModifierSet().getModifierSetId());
            parentModifierSetForDialog.setFreeModsCount(purchasableModifierSet.getParentModifierSet().getFreeModsCount());
            parentModifierSetForDialog.setMaxSelectableModsCount(purchasableModifierSet.getParentModifierSet().getMaxSelectableModsCount());
            parentModifierSetForDialog.setMinSelectableModsCount(purchasableModifierSet.getParentModifierSet().getMinSelectableModsCount());
            parentModifierSetForDialog.setModifierShowInPos(purchasableModifierSet.getParentModifierSet().getModifierShowInPos());
            return parentModifierSetForDialog;
        }

        private ModifierSetForDialog addModifierSetDetailsForDialog(ModifierSetForDialog modifierSetForDialog, PurchasableModifierSet purchasableModifierSet, ArrayList<ProductWithModifierForDialog> productWithModifierForDialogList) {
            modifierSetForDialog.setModifierProducts(productWithModifierForDialogList);
            modifierSetForDialog.setModifierSetName(purchasableModifierSet.getModifierSetName());
            modifierSetForDialog.setModifierSetId(purchasableModifierSet.getModifierSetId());
            modifierSetForDialog.setModifierShowInPos(purchasableModifierSet.getModifierShowInPos());
            modifierSetForDialog.setMinSelectableModsCount(purchasableModifierSet.getMinSelectableModsCount());
            modifierSetForDialog.setMaxSelectableModsCount(purchasableModifierSet.getMaxSelectableModsCount());
            modifierSetForDialog.setFreeModsCount(purchasableModifierSet.getFreeModsCount());
            return modifierSetForDialog;
        }

        @Override
        protected TrxLineWithModifier doInBackground(Object... params) {
            TrxLineWithModifier modifier = null;
            // Parsed through toString so that a number or a string both work; combo callers pass a
            // double such as 1.66667.
            float quantity = Float.parseFloat(params[0].toString());
            ProductWithModifier selectedProduct = (ProductWithModifier) params[1];
            this.callerTask = (AsyncTask) params[2];
            String trxLineRemark = (String) params[3];

            // Alcohol products need an age check before they can be added
            if (selectedProduct.getCategoryName().compareToIgnoreCase("Alcohol") == 0) {
                // The flag is raised before the popup is shown, so an answer that arrives
                // immediately is not overwritten.
                this.waitForAgeVerification = true;
                showAgeVerificationPopUp(this);
                // Polls every 100 ms until setAgeVerificationResponse runs. An interrupt is
                // ignored and the loop keeps waiting.
                while (this.waitForAgeVerification) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {

                    }
                }
                // A failed age check yields null, and the caller then adds no line.
                if (!isValidAge)
                    return null;
            }

            if (selectedProduct.getModifierSetList() != null) {
                this.waitForModifierSelection = true;
                // work on a deep copy so the dialog does not change the original product
                String jsonFormOfSelectedProdWithModifier = convertProductWithModifierObjectToJSON(selectedProduct);
                ProductWithModifier selectedProductClone = convertFromJsonToProdWithModifier(jsonFormOfSelectedProdWithModifier);
                // Kept in the activity field so the modifier popup and its callbacks work on the
                // same tree.
                selectedProductFD = new ProductWithModifierForDialog(selectedProductClone, null);
                // An empty set list still opens the popup, just with no modifier sets built.
                if (selectedProductClone.getModifierSetList() != null && selectedProductClone.getModifierSetList().size() > 0)
                    buildTreeProductForProduct(selectedProductFD, null);
                showModifierPopUp(selectedProductFD, this, quantity);
                while (this.waitForModifierSelection) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {

                    }
                }
            }

            // A line is built when modifiers were chosen or when none is mandatory. A product
            // without a set list never sets the mandatory flag, so it always gets a line, with
            // null modifiers. The price string must be numeric or Double.parseDouble throws.
            if (selectedModifierSetList != null || !isMandatoryModifierPresent)
                modifier = new TrxLineWithModifier(selectedProduct.getProductId(), selectedProduct.getProductName(),
                        selectedProduct.getProductDescription(), selectedProduct.getProductType(), selectedProduct.isCardProduct(), "",
                        selectedProduct.getDisplayGroupId(), selectedProduct.getDisplayGroup(),
                        new ProductCategory(selectedProduct.getCategoryId(), selectedProduct.getCategoryName()),
                        quantity, Double.parseDouble(selectedProduct.getProductPrice()), 0.0, 0.0, trxLineRemark, -1, null, selectedModifierSetList, selectedProduct.allowPriceOverride);

            return modifier;
        }

        @Override
        protected void onPostExecute(TrxLineWithModifier products) {
            // Any caller that is not a ProcessProductWithModifierTask is cast to ProcessComboTask;
            // null results are forwarded as well.
            if (callerTask instanceof ProcessProductWithModifierTask)
                ((ProcessProductWithModifierTask) callerTask).setSelectedProducts(products);
            else
                ((ProcessComboTask) callerTask).setSelectedProducts(products);
        }
    }

    /**
     * Only key-up events reach the activity's onKeyUp, so each press is handled once; key-down is
     * reported as not consumed.
     */
    private class TapCardDialogueKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            boolean returnValue = false;
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                returnValue = onKeyUp(keyCode, keyEvent);
            }
            return returnValue;
        }
    }

    /**
     * Walks a combo: first each fixed child product, then each selection category. It waits for
     * every popup and modifier task in turn and produces one combo line.
     */
    private class ProcessComboTask extends AsyncTask<Object, String, TrxComboLine> {
        TrxLineWithModifier purchasedProducts = null;
        ArrayList<SelectedCategoryProductWithModifier> purchasedCategoryProducts = null;
        int totalSelectedQty = 0;
        boolean waitForCategorySelection;
        boolean waitForProductProcessing;
        String trxHeaderRemarks;

        /**
         * Category popup callback; clearing the flag releases the wait loop in doInBackground.
         */
        public void setPurchasedCategoryProducts(ArrayList<SelectedCategoryProductWithModifier> products, int selectedQty) {
            this.purchasedCategoryProducts = products;
            this.totalSelectedQty = selectedQty;
            this.waitForCategorySelection = false;
        }

        public void setSelectedProducts(TrxLineWithModifier products) {
            this.purchasedProducts = products;
            this.waitForProductProcessing = false;
        }

        @Override
        protected TrxComboLine doInBackground(Object... params) {
            // params: 0 group or combo count (integer text), 1 the ComboProduct, 2 line remarks,
            // optional 3 header remarks.
            int quantity = Integer.parseInt(params[0].toString());
            String trxLineRemark = params[2].toString();
            ArrayList<ComboProductWithModifier> productModifierList = null;
            ArrayList<ComboProductCategory> productCategoriesList = null;
            this.trxHeaderRemarks = params.length > 3 ? (String) params[3] : "";

            if (((ComboProduct) params[1]).getComboProducts() != null) {
                ComboProduct cb = (ComboProduct) params[1];
                productModifierList = new ArrayList<>();

                if (cb.isGroupMeal) {
                    ArrayList<ComboProductWithModifier> productModifierChildList = new ArrayList<>();
                    productModifierChildList.addAll(((ComboProduct) params[1]).getComboProducts());

                    // The group size is recorded as the transaction remarks.
                    transaction.setRemarks(quantity + "");

                    // split each child quantity over the group; the last share takes the rounding remainder
                    for (ComboProductWithModifier comboProductWithModifierProduct : productModifierChildList) {
                        // Each entry added below is its own clone, so setting the next share does
                        // not change entries already in the list.
                        ComboProductWithModifier comboProductWithModifier = comboProductWithModifierProduct.clone();
                        double purchasableQuantity = new BigDecimal(comboProductWithModifier.getPurchasableQuantity()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                        // Example: 5 units over a group of 3 gives shares of 1.66667 and a last
                        // share of 5 - 2 * 1.66667 = 1.66666, which sums back to 5. A quantity of
                        // 0 makes the division Infinity or NaN, which BigDecimal rejects with
                        // NumberFormatException.
                        double shareQuantity = new BigDecimal(purchasableQuantity / quantity).setScale(5, RoundingMode.HALF_UP).doubleValue();
                        for (int iterator = 0; iterator < quantity; iterator++) {
                            if (iterator == quantity - 1) {
                                double balanceQuantity = new BigDecimal((purchasableQuantity - ((double) (quantity - 1) * shareQuantity))).setScale(5, RoundingMode.HALF_UP).doubleValue();
                                comboProductWithModifier.setPurchasableQuantity(balanceQuantity);
                            } else {
                                comboProductWithModifier.setPurchasableQuantity(shareQuantity);
                            }
                            productModifierList.add(comboProductWithModifier.clone());
                        }
                    }

                } else {
                    productModifierList.addAll(((ComboProduct) params[1]).getComboProducts());
                }
            }
            if (((ComboProduct) params[1]).getComboSelectionList() != null) {
                productCategoriesList = new ArrayList<>();
                productCategoriesList.addAll(((ComboProduct) params[1]).getComboSelectionList());
            }
            ArrayList<TrxLineWithModifier> purchasedProductsList = new ArrayList<>();
            ArrayList<TrxComboCategory> finalPurchasedComboCategory = null;
            if (productModifierList != null) {
                purchasedProductsList = new ArrayList<>();
                for (int ppIterator = 0; ppIterator < productModifierList.size(); ppIterator++) {
                    SelectModifiersTask selectModifiersTask = new SelectModifiersTask();
                    // Modifier selection for each child runs one at a time; this task sleeps until
                    // setSelectedProducts clears the flag.
                    this.waitForProductProcessing = true;
                    selectModifiersTask.executeOnExecutor(THREAD_POOL_EXECUTOR, productModifierList.get(ppIterator).getPurchasableQuantity(), productModifierList.get(ppIterator), this, "");

                    while (this.waitForProductProcessing) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {

                        }
                    }
                    // A null result (declined or failed age check) leaves that child out of the
                    // combo.
                    if (purchasedProducts != null) {
                        purchasedProductsList.add(purchasedProducts);
                    }
                }
            }
            if (productCategoriesList != null) {
                finalPurchasedComboCategory = new ArrayList<>();
                ArrayList<TrxLineWithModifier> finalPurchasedCategoryProducts;
                for (int cIterator = 0; cIterator < productCategoriesList.size(); cIterator++) {
                    finalPurchasedCategoryProducts = new ArrayList<>();
                    ComboProductCategory category = productCategoriesList.get(cIterator);
                    // Reset for each category so selections from the previous category do not
                    // carry over.
                    purchasedCategoryProducts = new ArrayList<>();
                    ArrayList<ProductWithModifier> categoryProducts = productList.getCategoryProducts(category.getCategoryId());
                    totalSelectedQty = 0;
                    if (categoryProducts != null) {
                        this.waitForCategorySelection = true;
                        // Opens the popup only when the category has products; otherwise the
                        // category is recorded with nothing selected.
                        showCategoryPopUp(category.getPurchasableQuantity(), category.getCategoryName(), categoryProducts, this);
                        while (this.waitForCategorySelection) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {

                            }
                        }
                        SelectedCategoryProductWithModifier purchasedCategoryProduct;
                        // A null selection list from the popup skips this loop.
                        for (int pcpIterator = 0; purchasedCategoryProducts != null && pcpIterator < purchasedCategoryProducts.size(); pcpIterator++) {
                            purchasedCategoryProduct = purchasedCategoryProducts.get(pcpIterator);
                            SelectModifiersTask selectModifiersTask = new SelectModifiersTask();
                            this.waitForProductProcessing = true;
                            selectModifiersTask.executeOnExecutor(THREAD_POOL_EXECUTOR, purchasedCategoryProduct.getQuantity(), purchasedCategoryProduct, this, "");
                            while (this.waitForProductProcessing) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {

                                }
                            }
                            if (purchasedProducts != null) {
                                finalPurchasedCategoryProducts.add(purchasedProducts);
                            }
                        }
                    }
                    // Added even when nothing was picked, with an empty product list and the
                    // selected count from the popup.
                    finalPurchasedComboCategory.add(new TrxComboCategory(category.getCategoryId(), category.getCategoryName(), category.getPurchasableQuantity(), totalSelectedQty, finalPurchasedCategoryProducts));
                }
            }
            TrxComboLine trxComboLine = null;
            // A combo line is built only if at least one child or category exists. Its quantity is
            // always 1.0; the group count only drives the split above.
            if (purchasedProductsList.size() > 0 || (finalPurchasedComboCategory != null && finalPurchasedComboCategory.size() > 0)) {
                ComboProduct selectedCombo = ((ComboProduct) params[1]);
                trxComboLine = new TrxComboLine(selectedCombo.getProductId(), selectedCombo.getProductName(),
                        selectedCombo.getProductDescription(), selectedCombo.getProductType(), selectedCombo.isCardProduct(), selectedCombo.getDisplayGroupId(), selectedCombo.getDisplayGroup(),
                        1.0, Double.parseDouble(selectedCombo.getProductPrice()), 0.0, 0.0, trxLineRemark, -1, selectedCombo.isGroupMeal, null, purchasedProductsList, finalPurchasedComboCategory, selectedCombo.allowPriceOverride);
            }
            return trxComboLine;
        }

        @Override
        protected void onPostExecute(TrxComboLine products) {
            // A null combo, when nothing was selected, adds no line.
            if (products != null)
                addTrxLine(products, null, this.trxHeaderRemarks);
        }
    }

    /**
     * Wraps SelectModifiersTask for a single product. With an update task as caller the result
     * goes back to it; without one the line is added to the transaction directly.
     */
    private class ProcessProductWithModifierTask extends AsyncTask<Object, String, String> {
        TrxLineWithModifier selectedProduct;
        AsyncTask callerTask = null;
        boolean waitForProductProcessing;
        String trxHeaderRemarks;

        public void setSelectedProducts(TrxLineWithModifier products) {
            this.selectedProduct = products;
            this.waitForProductProcessing = false;
        }

        @Override
        protected String doInBackground(Object... params) {
            // Only UpdateProductTask and UpdateComboTask are accepted as callers; anything else is
            // treated as no caller.
            if (params[2] != null) {
                if (params[2] instanceof UpdateProductTask)
                    this.callerTask = (UpdateProductTask) params[2];
                else if (params[2] instanceof UpdateComboTask)
                    this.callerTask = (UpdateComboTask) params[2];
            }

            // params: 0 quantity, 1 product, 2 caller or null, optional 3 line remarks, optional 4
            // header remarks.
            String trxLineRemarks = "";
            if (params.length > 3)
                trxLineRemarks = (String) params[3];

            this.trxHeaderRemarks = params.length > 4 ? (String) params[4] : "";

            SelectModifiersTask selectModifiersTask = new SelectModifiersTask();
            this.waitForProductProcessing = true;
            selectModifiersTask.executeOnExecutor(THREAD_POOL_EXECUTOR, params[0], params[1], this, trxLineRemarks);

            while (this.waitForProductProcessing) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {

                }
            }
            // The result travels in selectedProduct, set by the callback, not in this return
            // value.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (this.callerTask != null) {
                if (this.callerTask instanceof UpdateProductTask)
                    ((UpdateProductTask) this.callerTask).setSelectedProduct(this.selectedProduct);
                else if (this.callerTask instanceof UpdateComboTask)
                    ((UpdateComboTask) this.callerTask).setSelectedProduct(this.selectedProduct);
            } else {
                // A null product, from cancelling or a failed age check, adds nothing.
                if (this.selectedProduct != null)
                    addTrxLine(this.selectedProduct, null, this.trxHeaderRemarks);
            }
        }
    }

    private class FetchProductDetailsTask extends AsyncTask<String, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.fetchingProducts));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // params: 0 MAC address, 1 card number, 2 extra parameter, 3 current date, 4 cached
            // product JSON. Returns "OK" on success and otherwise the exception message.
            String statusMessage = "OK", macAddress, cardNumber, extraParam, currentDate;
            macAddress = param[0];
            cardNumber = param[1];
            extraParam = param[2];
            currentDate = param[3];
            String productsGsonString = param[4];
            // the emulator has no real MAC address
            if ("sdk".equals(Build.PRODUCT)) {
                macAddress = "00:22:F4:95:87:69";
            }
            try {
                // The cached JSON is used first; the server is queried only when it yields no
                // products.
                productList = new ProductList(productsGsonString);
                if (productList.size() == 0) {
                    ProductsFilterParams productsFilterParams = new ProductsFilterParams(macAddress, cardNumber, currentDate, "Tablet", true, -1, false, -1, false, -1);
                    productList = new ProductList();
                    productList.fetchProductList(new Server(ProductsActivity.this), productsFilterParams);
                }

            } catch (Exception Ex) {
                statusMessage = Ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed only if still showing before the result is handled.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            handleProductDetailsServerCall(result);
        }
    }

    private class FetchDisplayGroup extends AsyncTask<String, String, String> {

        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(ProductsActivity.this, getResources().getString(R.string.fetchingDisplayGroups));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // params: 0 MAC address, 1 login id, 2 cached display group JSON. Returns "OK" or the
            // error message.
            String statusMessage = "OK", macAddress, loginId;
            macAddress = param[0];
            loginId = param[1];
            String displayGroupGsonString = param[2];
            try {
                displayGroupList = new DisplayGroupList(displayGroupGsonString);
                // Falls back to the server only when the cache is empty and the network is
                // available. Otherwise the network message becomes the status.
                if (displayGroupList.size() == 0) {
                    if (Utilities.isNetworkAvailable(ProductsActivity.this)) {
                        displayGroupList = new DisplayGroupList(new Server(ProductsActivity.this), macAddress, loginId);
                    } else {
                        throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                    }
                }
            } catch (Exception e) {
                statusMessage = e.getMessage();
            }
            return statusMessage;
        }

        @Override
        public void onPostExecute(String status) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            handleDisplayGroupLists(status, displayGroupList);
        }
    }
}
