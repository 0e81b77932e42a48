package com.talrero.handheldapp;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.talrero.commonactivitieslibrary.ScreenSaverActivity;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.screensaver.ScreenSaverList;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxComboLine;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Product selection screen. It shows display groups and products, a cart dialog with checkout, and
 * in customer mode an idle screen saver.
 */
public class ProductsActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener {

    private DeviceEnvironment devEnvironment;
    private TimerTask screenSaverLoadTask;
    private Timer screenSaverLoadTimer;
    AlertDialog cartDialogueObject = null;
    private TalreroFormatter talreroFormatter;
    private Transaction transaction;
    private PreferencesHandler preferencesHandler;
    private String posInactiveTimeout;
    private Date lastUserInteractionTime;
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
                productLabel += "\n" + getFormattedProductPrice(productItem.getProductPrice(), true);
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
                tileProductPrice.setText(getFormattedProductPrice(product.getProductPrice(), true));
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
                tvProductPrice.setText(getFormattedProductPrice(product.getProductPrice(), true));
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

}
