package com.talrero.handheldapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.card.cardcode.CardBalance;
import com.talrero.parafaithhlibrary.card.cardcode.CardBalanceList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxLine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

/**
 * Activity will be used to display the Game Redemption screen
 */
public class TransactionRedemptionActivity extends FoundationActivity {

    //region Private Variables

    public final static int DEFAULT_THEME_TEXT_COLOR = -1;
    private TalreroFormatter talreroFormatter;
    private PreferencesHandler preferencesHandler;
    private DeviceEnvironment devEnvironment;
    private Transaction transaction;
    private CardBalanceList cardBalanceList;
    private String activityName = "Redemption";
    private TalreroProgressDialog progressDialogue;
    private int total = 0;
    private int remaining = 0;
    private int lineRedeemed = 0;
    private ArrayList<TrxLine> selectedLineList;
    private ArrayList<SoapObject> responseList;
    private View.OnClickListener rowClickListener = null;


    //endregion

    //region Activity Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_redemption);
        try {
            Context context = getApplicationContext();
            preferencesHandler = new PreferencesHandler(context);
            devEnvironment = new DeviceEnvironment(context);
            talreroFormatter = new TalreroFormatter(this);
        } catch (Exception e) {
            // onCreate continues after this alert, so the fetch still starts even if a helper
            // failed to build.
            TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.screenLoadFailedCaption), "" + e.getMessage());
            screenLoadFailedAlert.show();
        }

        Bundle activityParameters = getIntent().getExtras();
        if (activityParameters != null) {
            transaction = (Transaction) getIntent().getSerializableExtra("Transaction");
        }

        // activityName keeps its default "Redemption" when the caller is neither "Login" nor
        // "Landing".
        if (getIntent().getExtras().getString("Caller").compareTo("Login") == 0) {
            this.activityName = "Login";
        } else if (getIntent().getExtras().getString("Caller").compareTo("Landing") == 0) {
            this.activityName = "Landing";
        }
        //attempt to get the redemption details from web service
        handleGetRedemption();
    }

    //endregion

    //region Create Button Action Handlers

    /**
     * Private Method which fetches the redemption details for the current transaction
     */
    private void handleGetRedemption() {
        //make some initializations
        cardBalanceList = new CardBalanceList();
        //Calls web service to fetch redemption details
        GetRedemptionDetailsTask getRedemptionDetailsTask = new GetRedemptionDetailsTask();
        // On HONEYCOMB and later, plain execute() runs tasks one after another. The thread pool
        // lets this fetch run without waiting behind other queued tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getRedemptionDetailsTask.execute(transaction.getTrxId());
        else
            getRedemptionDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, transaction.getTrxId());

    }

    /**
     * Method which will populate the screen or display appropriate alert message to the user after
     * the WebService call to get redemption details
     */
    private void handleRedemptionFetch(String resultOfServerCall) {
        try {
            // "OK" is the success marker returned by doInBackground. Any other string is an error
            // message and is shown in the alert.
            if (resultOfServerCall.compareTo("OK") == 0) {
                //set the total, remaining & redeemed line to 0
                resetData();
                //Initialize the views and all
                updateViewWithData();
                //populate button model
                populateLayoutButtons();
            } else {
                throw new Exception(resultOfServerCall);
            }

        } catch (Exception e) {
            TalreroAlertDialog redemptionFetchDialog = new TalreroAlertDialog(this, getResources().getString(R.string.RedemptionFetchWSCallCaption), "" + e.getMessage());
            redemptionFetchDialog.show();
        }
    }

    /**
     * Private method which will reset the total, remaining and redeemed line to zero
     */
    private void resetData() {
        this.lineRedeemed = 0;
        this.remaining = 0;
        this.total = 0;
    }

    /**
     * This method will populate the buttons available in the screen which will be really useful for the
     * user to take some actions
     */
    private void populateLayoutButtons() {

        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.redeemScreenButtonLayout);
        // Clearing first keeps a re-fetch from adding a second pair of buttons. The same applies
        // to the tables in populateOrderTableLayout and updateOrderTable.
        buttonLayout.removeAllViews();

        Button goBackButton = getStandardButton(R.style.StandardButton);
        goBackButton.setId(R.id.redeemGoBack);
        setButtonWeight(goBackButton);
        goBackButton.setText(getResources().getString(R.string.goBackToCardText));
        goBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleGoBackButtonClick(v);
            }
        });

        Button redeemButton = getStandardButton(R.style.StandardButton);
        redeemButton.setId(R.id.redeemBtn);
        setButtonWeight(redeemButton);
        redeemButton.setText(getResources().getString(R.string.textRedeem));
        redeemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleRedeemClickAction(v);
            }
        });

        buttonLayout.addView(goBackButton);
        buttonLayout.addView(redeemButton);
    }

    //region Get Standard button

    private Button getStandardButton(int style) {
        ContextThemeWrapper styleWrapper;
        Button standardButton;
        styleWrapper = new ContextThemeWrapper(this, style);
        standardButton = new Button(styleWrapper, null, 0);
        // The button is built without a default style attribute, so it borrows its background from
        // a plain Button.
        standardButton.setBackground(new Button(this).getBackground());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(styleWrapper, null);
        standardButton.setLayoutParams(layoutParams);
        return standardButton;
    }

    //endregion

    private Button setButtonWeight(Button button) {
        //Spread the buttons equally across the layout
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        // Zero width with weight 1 shares the row equally, so two buttons each get half.
        buttonParams.width = 0;
        buttonParams.weight = 1;
        buttonParams.setMargins(0, 0, 0, 0);
        button.setLayoutParams(buttonParams);

        return button;
    }

    /**
     * Method will be executed when the user click on the GoBack to Transaction Lookup page
     */
    public void handleGoBackButtonClick(View view) {
        this.moveToLookUpActivity();
    }

    /**
     * Private method which will redirect control to the LookUp Activity for further processing
     */
    private void moveToLookUpActivity() {
        playButtonSound();
        Intent intent = new Intent();
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.TransactionLookupActivity");
        // The lookup screen gets back the caller this screen was opened from: "Login", "Landing",
        // or "Redemption" when the caller was neither.
        intent.putExtra("Caller", this.activityName);
        startActivity(intent);
        // Finishing removes this screen, so back from the lookup screen doesn't return here.
        finish();
    }

    /**
     * Private method which will redirect control to the GameActivity.
     */
    private void moveToGameActivity() {
        playButtonSound();
        Intent intent = new Intent();
        // If GameActivity is already in the task, the activities above it are closed instead of a
        // new copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.GameActivity");
        startActivity(intent);
    }

    //endregion

    //region Back button press

    /**
     * Method Will fire when the user clicks on the back button.
     */
    @Override
    public void onBackPressed() {
        //Initialize the TalreroAlert Dialog box.
        TalreroAlertDialog backButtonDialog = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        //alert will be shown to the user.
        backButtonDialog.show();
    }

    //endregion

    //region View initialize with data

    /***
     * Will initialize the views with data and will be called right after back from web services
     */
    private void updateViewWithData() {
        try {
            //Initialize/reset the selected line list, before anything below can throw
            selectedLineList = new ArrayList<TrxLine>();
            selectedLineList.clear();
            // The table has to be filled first, because filling it computes total, remaining and
            // lineRedeemed, which the labels below display.
            populateOrderTableLayout((TableLayout) findViewById(R.id.tableLayoutTrxRedeemHeaderLine));
            //populate transaction details
            TextView trxIdLabel = (TextView) findViewById(R.id.labelTrxId);
            trxIdLabel.setText(getResources().getString(R.string.transactionId) + " " + transaction.getTrxId());

            TextView trxOtpLabel = (TextView) findViewById(R.id.labelTrxOTP);
            trxOtpLabel.setText(getResources().getString(R.string.trxOTP) + " " + transaction.getTrxOTP());
            //Initialize the simple date formatter to display date in correct format
            SimpleDateFormat trxDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // A date that doesn't match the pattern throws here, and the catch below skips every
            // label after this point. The table above has already been filled by then. A net
            // amount that isn't a number has the same effect at the amount label.
            Date date = trxDateParser.parse(transaction.getTrxDate());
            SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a");
            String dateString = displayDateFormat.format(date);
            TextView trxDateLabel = (TextView) findViewById(R.id.labelTrxDate);
            trxDateLabel.setText(getResources().getString(R.string.transactionDate) + " " + dateString);

            TextView trxAmountLabel = (TextView) findViewById(R.id.labelTrxAmount);
            trxAmountLabel.setText(getResources().getString(R.string.transactionAmount) + " " + talreroFormatter.getCurrencySymbol() + "" + talreroFormatter.formatAmount(Double.parseDouble(transaction.getNetAmount())));

            //add the labels based on the fetched details
            TextView totalLineLabel = (TextView) findViewById(R.id.labelTotalLine);
            totalLineLabel.setText(getResources().getString(R.string.totalLineRedeem) + " " + String.valueOf(total));

            TextView pendingLineLabel = (TextView) findViewById(R.id.labelTotalLinePendingToRedeem);
            pendingLineLabel.setText(getResources().getString(R.string.totalPendingLineRedeem) + " " + String.valueOf(remaining));

            TextView redeemedLineLabel = (TextView) findViewById(R.id.labelTotalLineRedeemed);
            redeemedLineLabel.setText(getResources().getString(R.string.totalLineRedeemed) + " " + String.valueOf(lineRedeemed));

        } catch (Exception e) {
            TalreroAlertDialog errorDialog = new TalreroAlertDialog(this, getResources().getString(R.string.fetchDetailsFailedCaption), e.getMessage());
            errorDialog.show();
        }
    }

    /**
     * This method will populate the order table layout.
     */
    private void populateOrderTableLayout(TableLayout trxTableLayout) throws Exception {
        trxTableLayout.removeAllViews();
        //create new row layout for the table header
        TableRow.LayoutParams tableRowHeaderLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TableRow tableHeaderRow = new TableRow(this);
        // DEFAULT_THEME_TEXT_COLOR is -1, which as an ARGB int is 0xFFFFFFFF, the same value as
        // Color.WHITE. So this header row is opaque white, and every row cell built with this
        // constant takes the Color.WHITE branch in applyEffects.
        tableHeaderRow.setBackgroundColor(DEFAULT_THEME_TEXT_COLOR);
        tableHeaderRow.setLayoutParams(tableRowHeaderLayoutParams);

        //add table header fields
        CheckBox itemName = new CheckBox(this);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.setMargins(2, 2, 2, 2);
        itemName.setLayoutParams(params);
        itemName.setWidth(getOrderColumnSpace(trxTableLayout, getResources().getDimensionPixelOffset(R.dimen.TrnasctionRedemActivity_TrxTable_Name_Column_Spacing)));
        itemName.setText(R.string.productName);
        itemName.setTypeface(null, Typeface.BOLD);
        itemName.setTextSize(14);
        itemName.setTextColor(Color.BLACK);
        // The header checkbox acts only as a column title that lines up with the row checkboxes,
        // so it cannot be toggled.
        itemName.setEnabled(false);
        itemName.setClickable(false);
        tableHeaderRow.addView(itemName);

        TextView headerTextView = createHeaderTextViewObject(getResources().getString(R.string.scheduleTime));
        headerTextView.setWidth(getOrderColumnSpace(trxTableLayout, getResources().getDimensionPixelOffset(R.dimen.TrnasctionRedemActivity_TrxTable_Schedule_Column_Spacing)));
        tableHeaderRow.addView(headerTextView);

        headerTextView = createHeaderTextViewObject(getResources().getString(R.string.redeem_status));
        headerTextView.setWidth(getOrderColumnSpace(trxTableLayout, getResources().getDimensionPixelOffset(R.dimen.TrnasctionRedemActivity_TrxTable_RedeemCount_Column_Spacing)));
        tableHeaderRow.addView(headerTextView);

        //Add the fields to the screen.
        trxTableLayout.addView(tableHeaderRow);
        //Initialize the row selector handler
        rowClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The checkbox's parent is the row, and the row's tag holds the TrxLine. The
                // checkbox's own tag holds the guid and is not read here.
                View mainView = v;
                if (v instanceof CheckBox) {
                    mainView = (View) v.getParent();
                }
                TableRow selectedRow = (TableRow) mainView;
                // Only ticking a checkbox adds a line. Unticking it, or tapping a ticked row
                // outside the checkbox, unticks the row and removes the row's TrxLine when an
                // entry with the same product id is found.
                if (v instanceof CheckBox && ((CheckBox) v).isChecked()) {
                    selectedLineList.add((TrxLine) selectedRow.getTag());
                } else if (v instanceof CheckBox || ((CheckBox) selectedRow.getChildAt(0)).isChecked()) {
                    ((CheckBox) selectedRow.getChildAt(0)).setChecked(false);
                    for (int i = 0; i < selectedLineList.size(); i++) {
                        if (selectedLineList.get(i).getProductId() == ((TrxLine) selectedRow.getTag()).getProductId()) {
                            selectedLineList.remove((TrxLine) selectedRow.getTag());
                        }
                    }

                }
            }
        };
        //add the data rows to the table
        updateOrderTable((TableLayout) findViewById(R.id.tableLayoutRedeemTrxLines));
    }

    /***
     * This method will return the individual cell space
     */
    private int getOrderColumnSpace(TableLayout orderTableLayout, int percentageValue) {
        // The table's parent must be a LinearLayout, or this cast throws. Its width is 0 until the
        // first layout pass, which makes every column width 0.
        LinearLayout orderTableWrapper = (LinearLayout) orderTableLayout.getParent();
        int tableWidth = orderTableWrapper.getWidth();
        int value = Utilities.getPercentageValue(new Double(tableWidth), new Double(percentageValue)).intValue();
        return value;
    }

    /***
     * This method will create the data model for the text view and will return it
     */
    private TextView createHeaderTextViewObject(String textToDisplay) {
        TextView textViewField = applyEffectsToView(new TextView(this));
        // The cast holds because applyEffectsToView has just set TableRow.LayoutParams on the
        // view.
        TableRow.LayoutParams params = (TableRow.LayoutParams) textViewField.getLayoutParams();
        params.setMargins(2, 2, 2, 2);
        textViewField.setLayoutParams(params);
        textViewField.setText(textToDisplay);
        textViewField.setTypeface(null, Typeface.BOLD);
        return textViewField;
    }

    /***
     * Create the look and feel for the text view elements header
     */
    private TextView applyEffectsToView(TextView view) {
        TextView viewField = view;
        TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rowElementsLytParam.setMargins(1, 1, 1, 1);
        viewField.setLayoutParams(rowElementsLytParam);
        viewField.setBackgroundColor(DEFAULT_THEME_TEXT_COLOR);
        view.setTextColor(Color.BLACK);
        viewField.setGravity(Gravity.CENTER);
        viewField.setTextSize(15);
        viewField.setPadding(5, 5, 5, 5);
        return viewField;
    }

    /***
     * This method will add elements to the order table.
     */
    private void updateOrderTable(TableLayout trxLinesTableLayout) throws Exception {
        trxLinesTableLayout.removeAllViews();
        if (transaction != null) {
            //Initialize and loop to get the no of lines
            for (int i = 0; i < transaction.getLineCount(); i++) {
                TrxLine trxLine = transaction.getLine(i);
                // Every balance whose transaction line id matches the line's DB id adds its own
                // row and its own counts. So one line can produce several rows, and a line with no
                // matching balance produces none.
                for (int j = 0; j < cardBalanceList.getCount(); j++) {
                    CardBalance cardBalance = cardBalanceList.getBalance(j);
                    if (trxLine != null && cardBalance != null && trxLine.getDbLineId() == cardBalance.getTrxLineId()) {
                        //update remaining and total
                        remaining += cardBalance.getRemainingGames();
                        total += cardBalance.getGameLoaded();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM hh:mm a", Locale.getDefault());
                        Date date = Utilities.convertFromDBDateFormat(cardBalance.getFromDate());
                        String dateString = simpleDateFormat.format(date);
                        //fill in the rows out here
                        trxLinesTableLayout.addView(getTrxTableRow(trxLine, String.valueOf(0), String.valueOf(cardBalance.getRemainingGames()), cardBalance.getRemainingGames() == 0, trxLine.getGuid(), trxLine.getProductName(), dateString));
                    }
                }
            }
            // Redeemed is derived, not fetched. For example, 5 games loaded and 2 remaining gives
            // 3 redeemed. When transaction is null this isn't reached and all three stay at 0 from
            // resetData.
            lineRedeemed = total - remaining;
        }
    }

    /***
     * This method will return the formated data row based on the inputs
     */
    private TableRow getTrxTableRow(TrxLine trxline, String level, String redeemCount, boolean redemptionStatus, String guid, String productName, String scheduleTime) throws TalreroFormatter.TalreroFormatException {
        TableRow lineTrxTableRow = getTrxTableRow(level);
        //set background color
        lineTrxTableRow.setBackgroundColor(Utilities.getTableRowBackgroundColor(devEnvironment, this));
        // The width covers both the name column and the checkbox column. The final true keeps the
        // checkbox button visible.
        CheckBox makeRedeemCheckBox = getCheckbox(productName, getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width) + getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderCheckbox_width), DEFAULT_THEME_TEXT_COLOR, Gravity.CENTER_VERTICAL | Gravity.LEFT, false, 5, redemptionStatus, true);
        makeRedeemCheckBox.setTag(guid);
        makeRedeemCheckBox.setEnabled(!redemptionStatus);
        lineTrxTableRow.addView(makeRedeemCheckBox);
        //set the schedule time now
        lineTrxTableRow.addView(getTextView(scheduleTime, getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderName_width), DEFAULT_THEME_TEXT_COLOR, Gravity.CENTER, false, 5));
        //set the remaining count
        lineTrxTableRow.addView(getTextView(redeemCount, getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderQty_width), DEFAULT_THEME_TEXT_COLOR, Gravity.CENTER, false, 5));
        //set the tag
        lineTrxTableRow.setTag(trxline);
        //set the onclick listener
        makeRedeemCheckBox.setOnClickListener(rowClickListener);
        lineTrxTableRow.setOnClickListener(rowClickListener);
        return lineTrxTableRow;
    }

    /***
     * Create the TextView elements for the row
     */
    private TextView getTextView(String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding) {
        TextView tView = new TextView(this);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        tView.setLayoutParams(layoutParams);
        return applyEffects(tView, textToDisplay, width, colorToAssign, gravity, boldText, verticalPadding);
    }

    /***
     * Apply the common effects to the table row field and returns it
     */
    private TextView applyEffects(TextView tView, String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding) {
        tView.setPadding(0, verticalPadding, 5, verticalPadding);
        tView.setText(textToDisplay);
        tView.setGravity(gravity);
        // Cells passed DEFAULT_THEME_TEXT_COLOR (-1, equal to Color.WHITE) get their text color
        // from the device environment, not white. Any other color is applied as given.
        if (colorToAssign == Color.WHITE)
            tView.setTextColor(Utilities.getTableRowBackgroundTextColor(devEnvironment));
        else
            tView.setTextColor(colorToAssign);
        tView.setWidth(width);
        //get the text size
        int textSize = Utilities.convertPixelToDp(getResources().getDimensionPixelOffset(R.dimen.Text_box_font_size), getResources().getDisplayMetrics().density);
        tView.setTextSize(textSize);
        if (boldText)
            tView.setTypeface(tView.getTypeface(), Typeface.BOLD);
        return tView;
    }

    /***
     * This method will return the table row based on the levels for the cell
     */
    private TableRow getTrxTableRow(String level) {
        TableRow tRow = new TableRow(this);
        TableLayout.LayoutParams trxLineRowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Level "" gives a 5px top margin, "X" gives no margin and no minimum height, and any
        // other value gives a 1px margin with the minimum row height.
        if (level.compareTo("") == 0) {
            //Add top margin to the view so that spacing will be looking fine on the UI
            trxLineRowParams.setMargins(0, 5, 0, 0);
        } else if (level.compareTo("X") != 0) {
            trxLineRowParams.setMargins(0, 1, 0, 0);
        }
        tRow.setLayoutParams(trxLineRowParams);
        if (level.compareTo("X") != 0)
            tRow.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.ProductActivity_OrderTable_Row_Height));
        tRow.setGravity(Gravity.CENTER_VERTICAL);
        return tRow;
    }

    /***
     * This method will create the Check box element for the user to select the row which has to be redeemed
     * dynamically
     */
    private CheckBox getCheckbox(String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding, boolean checkBoxStatus, boolean isShowCheckBoxButton) {
        CheckBox checkBox = new CheckBox(this);
        // applyEffects returns the same object it was given, so the cast back to CheckBox holds.
        checkBox = (CheckBox) applyEffects(checkBox, textToDisplay, width, colorToAssign, gravity, boldText, verticalPadding);
        if (!isShowCheckBoxButton) {
            Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            // Change checkBox button drawable
            checkBox.setButtonDrawable(transparentDrawable);
            checkBox.setPadding(getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderCheckbox_width), verticalPadding, 0, verticalPadding);
        }
        return checkBox;
    }

    //endregion

    //region Redemption button action handlers

    private void handleRedeemClickAction(View v) {
        //first validate that any rows has been selected or not.
        try {
            if (selectedLineList.size() == 0) {
                throw new Exception(getResources().getString(R.string.redeem_validation_message));
            }
            //now check the count of the rows selected
            if (selectedLineList.size() > this.remaining) {
                throw new Exception(getResources().getString(R.string.line_redeem_validation_message));
            }

            //now complete the transaction
            RedeemTransaction saveRedemptionDetailsTask = new RedeemTransaction();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                saveRedemptionDetailsTask.execute(transaction.getTrxId());
            else
                saveRedemptionDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, transaction.getTrxId());

        } catch (Exception ex) {
            TalreroAlertDialog errorDialog = new TalreroAlertDialog(this, getResources().getString(R.string.validationFailedCaption), ex.getMessage());
            errorDialog.show();
        }


    }

    private void handleRedemptionUpdateResult(String resultOfServerCall) {
        try {
            if (resultOfServerCall.compareTo("OK") == 0) {
                boolean success = true;
                // A null response is never added to responseList, so a line whose update returned
                // null shows up here as a shorter list than selectedLineList. Success needs
                // exactly one non-null response per selected line.
                if (responseList.size() == selectedLineList.size()) {
                    for (int i = 0; i < responseList.size(); i++) {
                        if (responseList.get(i) != null)
                            success = true;
                        else {
                            success = false;
                            break;
                        }
                    }

                } else {
                    success = false;
                }
                if (!success) {
                    throw new Exception(getResources().getString(R.string.redemption_failure_message));
                } else {
                    TalreroAlertDialog successDialog = new TalreroAlertDialog(this, getResources().getString(R.string.redemption_update_successful), getResources().getString(R.string.redemption_success_message));
                    successDialog.setPositiveButton(R.string.dialogOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //recall the process to get the updated details
                            handleGetRedemption();
                        }
                    });
                    successDialog.show();
                }


            } else {
                throw new Exception(resultOfServerCall);
            }
        } catch (Exception ex) {
            TalreroAlertDialog errorDialog = new TalreroAlertDialog(this, getResources().getString(R.string.redemption_updates_failed), ex.getMessage());
            errorDialog.show();
        }
    }

    //endregion

    //region Asynchronouse Task for Transaction

    /**
     * AsyncTask for getting the Redemption Details from the web service
     */
    private class GetRedemptionDetailsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Both tasks store their dialog in the same field, so the most recently started task
            // owns progressDialogue.
            progressDialogue = new TalreroProgressDialog(TransactionRedemptionActivity.this, getResources().getString(R.string.fetchingRedemption));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... param) {
            //String to store the response
            String statusMessage = "OK";
            //get the trx_no
            String trxNumber = param[0];
            //region Try block
            try {
                // This fills the fresh list that handleGetRedemption created just before starting
                // the task, so balances from an earlier fetch are not kept.
                cardBalanceList.fetchRedemptionList(new Server(TransactionRedemptionActivity.this), trxNumber);
            } //endregion
            //region Catch block
            catch (Exception ex) {
                // Any failure is reported through the returned string. Anything other than "OK" is
                // shown to the user as the error text.
                statusMessage = ex.getMessage();
            }
            //endregion
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before the result is handled, so any error alert isn't
            // hidden behind it.
            if (progressDialogue.isShowing()) {
                progressDialogue.dismiss();
            }
            //handle the result from web service call
            handleRedemptionFetch(result);
        }
    }

    private class RedeemTransaction extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            progressDialogue = new TalreroProgressDialog(TransactionRedemptionActivity.this, getResources().getString(R.string.redemption_update_progress));
            progressDialogue.show();
        }

        @Override
        protected String doInBackground(String... param) {
            //String to store the response
            String statusMessage = "OK";
            //region Try block
            try {
                //create the list to store responses
                responseList = new ArrayList<SoapObject>();
                //check whether network is available or not
                if (Utilities.isNetworkAvailable(TransactionRedemptionActivity.this)) {
                    SoapObject soapObject;
                    //loop through the selected lines from the ui
                    for (int j = 0; j < selectedLineList.size(); j++) {
                        // Each selected line sends its own request, with a quantity of "1",
                        // against that line's purchased card number.
                        soapObject = cardBalanceList.updateRedeemTransaction(new Server(TransactionRedemptionActivity.this), preferencesHandler.getSharedPreferenceValue(12),
                                selectedLineList.get(j).getProductPurchasedCardNumber(), "1");
                        if (soapObject != null) {
                            responseList.add(soapObject);
                        }
                    }
                } else {
                    // This message is not "OK", so handleRedemptionUpdateResult shows it as the
                    // failure text.
                    statusMessage = getResources().getString(R.string.networkOffline);
                }

            } //endregion
            //region Catch block
            catch (Exception ex) {
                statusMessage = ex.getMessage();
            }
            //endregion
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialogue.isShowing()) {
                progressDialogue.dismiss();
            }
            handleRedemptionUpdateResult(result);
        }
    }

    //endregion
}
