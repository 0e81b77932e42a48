package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.discount.DiscountsDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules.TrxPosPrinterOverrideRulesDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Transaction screen covering the line grid, row menu actions, tent number entry, survey and
 * payment routing. Dialog prompts are kept in fields so that error alerts can re-show them.
 */
public class TransactionActivity extends FoundationActivity
        implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener {

    private Transaction transaction;
    private DiscountsDTO selectedDiscount;
    private boolean isLineLevel = false;
    private boolean applyTrxProfileInDiscount = false;
    AlertDialog priceOverridePromptObject;
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;
    private PaymentModesList paymentModesList;
    TrxPosPrinterOverrideRulesDTO trxPosPrinterOverrideRulesDTO = null;
    AlertDialog remarksEntryPromptObject, tentNoEntryPromptObject;
    private HashMap<CustomerFeedbackSurveyMappingDTO,
            CustomerFeedbackSurveyDataDTO> answeredSurveys;
    private TrxLine selectedRowLine = null;
    View selectedPaymentButton;

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Row actions apply only while a grid row is selected. Items are matched by their
        // localized title text, so titles must equal these string resources.
        if (selectedRowLine != null) {
            if (item.getTitle().toString().equals(getResources().getString(R.string.remark))) {
                displayRemarksEntryAlert(selectedRowLine, selectedRowLine.getRemarks(), transaction.getRemarks(), getResources().getString(R.string.enterLineRemarks),null);
            }
            else if (item.getTitle().toString().equals(getString(R.string.applyDiscount))) {
                isLineLevel = true;
                // A line-level discount also applies the transaction profile.
                applyTrxProfileInDiscount =  true;
                handleDisplayDiscounts(null);
            }
            else if (item.getTitle().toString().equals(getResources().getString(R.string.applyTaxRuleTwo))) {
                isLineLevel = true;
                // The tax rule path clears any chosen discount and the profile flag before
                // profiles are shown.
                selectedDiscount =  null;
                applyTrxProfileInDiscount = false;
                handleDisplayTransactionProfiles(null);
            }
            else if (item.getTitle().toString().equals(getResources().getString(R.string.changePrice))) {
                displayPriceChangeForm(selectedRowLine,getResources().getString(R.string.changePrice));
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    public void displayRemarksEntryAlert(TrxLine selectedProduct, final String trxLineRemark, final String trxHeaderRemark, String remarksHint,
                                         final Card card) {
        TalreroAlertDialog remarkEntryPromptBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.enterRemarks), "");
        final EditText remarkEntryField = new EditText(this);
        // Only TrxLineWithModifier lines get their current remark prefilled; other lines always
        // start blank.
        if (selectedProduct instanceof TrxLineWithModifier){
            if (!Utilities.isNullOrEmpty(trxLineRemark)){
                remarkEntryField.setText(trxLineRemark);
            }
        }
        remarkEntryField.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        remarkEntryField.setHint(remarksHint);
        // Remarks are capped at 200 characters.
        remarkEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        remarkEntryPromptBox.setCancelable(false);
        remarkEntryPromptBox.setView(remarkEntryField);
        remarkEntryPromptBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String remarks = remarkEntryField.getText().toString();
                    /*empty remarks are rejected only if they are mandatory and none exist yet*/
                    if(Utilities.isNullOrEmpty(remarks)) {
                        // The line rule is checked first, so if both line and header remarks are
                        // mandatory and missing, only the line message appears. An existing remark
                        // satisfies the rule, and an empty entry then leaves it unchanged.
                        if (selectedProduct.isTrxLineRemarksMandatory() && Utilities.isNullOrEmpty(trxLineRemark))
                            throw new Exception(getResources().getString(R.string.lineRemarksMandatory));
                        else if (selectedProduct.isTrxHeaderRemarksMandatory() && Utilities.isNullOrEmpty(trxHeaderRemark))
                            throw new Exception(getResources().getString(R.string.enterTrxRemarks));
                    }
                    // An empty entry never overwrites a remark. The selection is cleared after a
                    // successful update.
                    if (selectedRowLine != null && !Utilities.isNullOrEmpty(remarks)) {
                        selectedRowLine.setRemarks(remarks);
                        handleTrxGridDisplay();
                        selectedRowLine = null;
                    }
                } catch (Exception e) {
                    TalreroAlertDialog remarksEntryErrorAlertDBox = new TalreroAlertDialog(TransactionActivity.this,
                            getResources().getString(R.string.enterRemarksFailedCaption),
                            getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    remarksEntryErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // This re-shows whichever remarks prompt was built last, since
                                    // the field is overwritten on every call.
                                    remarksEntryPromptObject.show();
                                }
                            });
                    remarksEntryErrorAlertDBox.show();
                }
            }
        });

        remarkEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        remarkEntryPromptBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedRowLine = null;
            }
        });
        remarksEntryPromptObject = remarkEntryPromptBox.create();
        remarksEntryPromptObject.show();
    }

    private void displayPriceChangeForm(TrxLine selectedProduct, final String enterPrice) {
        TalreroAlertDialog priceAlertBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.changePrice), "");
        final EditText itemPriceOverrideEntryField = new EditText(this);
        // Digits and a decimal point only. An empty entry is rejected and the prompt is shown
        // again.
        itemPriceOverrideEntryField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        itemPriceOverrideEntryField.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemPriceOverrideEntryField.setHint(enterPrice);
        itemPriceOverrideEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        priceAlertBox.setCancelable(false);
        priceAlertBox.setView(itemPriceOverrideEntryField);
        priceAlertBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String updatedPrice = itemPriceOverrideEntryField.getText().toString();
                    /*the price is mandatory*/
                    if(Utilities.isNullOrEmpty(updatedPrice)) {
                        throw new Exception(getResources().getString(R.string.priceMandatoryDialog));
                    }
                    if (selectedRowLine != null && !Utilities.isNullOrEmpty(updatedPrice)) {
                        updateProductPriceAndTotalAmount(updatedPrice);
                    }
                } catch (Exception e) {
                    TalreroAlertDialog remarksEntryErrorAlertDBox = new TalreroAlertDialog(TransactionActivity.this,
                            getResources().getString(R.string.priceChangeFailed),
                            getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    remarksEntryErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    priceOverridePromptObject.show();
                                }
                            });
                    remarksEntryErrorAlertDBox.show();
                }
            }
        });

        priceAlertBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        priceAlertBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedRowLine = null;
            }
        });
        priceOverridePromptObject = priceAlertBox.create();
        priceOverridePromptObject.show();
    }

    /*API to get and apply effects for a TextView in the TrxGrid*/
    private TextView getTextView(String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding) {
        TextView textViewField = new TextView(this);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                width, -2);
        textViewField.setLayoutParams(layoutParams);
        textViewField = applyEffects(textViewField, textToDisplay, width, colorToAssign, gravity, boldText, verticalPadding);
        return textViewField;
    }
    private TextView applyEffects(TextView textViewField, String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding) {
        int textSize;
        textViewField.setPadding(0, verticalPadding, 5, verticalPadding);
        textViewField.setText(textToDisplay);
        textViewField.setGravity(gravity);
        // -1 means "use the environment's row text colour". Color.WHITE is also -1 (0xFFFFFFFF),
        // so white cannot be passed as an explicit colour.
        if (colorToAssign == -1)
            textViewField.setTextColor(Utilities.getTableRowBackgroundTextColor(devEnvironment));
        else
            textViewField.setTextColor(colorToAssign);
        textViewField.setWidth(width);
        // setTextSize(float) reads its argument as sp, so the pixel dimension is converted by
        // density first.
        textSize = Utilities.convertPixelToDp(getResources().getDimensionPixelOffset(R.dimen.Text_box_font_size),
                getResources().getDisplayMetrics().density);
        textViewField.setTextSize(textSize);
        if (boldText)
            textViewField.setTypeface(textViewField.getTypeface(), Typeface.BOLD);
        return textViewField;
    }
    /*API to get and apply effects to a Checkbox in the checkbox field of the TableRow*/
    private CheckBox getCheckbox(String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText, int verticalPadding, boolean checkBoxStatus, boolean isShowCheckBoxButton) {
        CheckBox checkBox = new CheckBox(this);
        // CheckBox is a TextView subclass and applyEffects returns the same object, so this cast
        // always holds.
        checkBox = (CheckBox)applyEffects(checkBox, textToDisplay, width, colorToAssign, gravity, boldText, verticalPadding);
        checkBox.setEnabled(checkBoxStatus);
        Drawable transparentDrawable;
        if (!isShowCheckBoxButton) {
            transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            checkBox.setButtonDrawable(transparentDrawable);
            // This replaces the padding set by applyEffects. The left side gets the header
            // checkbox width in place of the hidden box, and the right padding becomes 0.
            checkBox.setPadding(getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxHeaderCheckbox_width), verticalPadding, 0, verticalPadding);
        }
        return checkBox;
    }

	private void handleFetchCardDetails(String result) {
		// A non-"OK" result only shows an alert. The saved display then runs with "OK" regardless.
		if (result.compareTo("OK") != 0){
			TalreroAlertDialog cardDetailFetchFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.fetchCardDetailsFailedCaption),
					getResources().getString(R.string.cardInfoFetchFailed) + result);
			cardDetailFetchFailed.show();
		}
        handleSaveTrxDisplay("OK");
	}

    private void getTentNoAndSaveTransaction(final String cardNumber, final String loginId, final String macAddress) throws PreferencesHandler.SavePreferencesException {
        TalreroAlertDialog tentNoEntryPromptBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.enterTentNoCaption), "");
        final EditText tentNoEntryField = new EditText(this);
        tentNoEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
        tentNoEntryField.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tentNoEntryPromptBox.setCancelable(false);
        tentNoEntryPromptBox.setView(tentNoEntryField);
        tentNoEntryPromptBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String tentNumber = tentNoEntryField.getText().toString();
                    // An empty tent number is thrown as a NumberFormatException so it reaches the
                    // same catch and retry prompt. Integer.parseInt of the transaction id in
                    // updateOrderHeader also throws NumberFormatException and lands in this catch.
                    // Other exception types are not caught here.
                    if (tentNumber.compareTo("") == 0) {
                        throw new NumberFormatException(getResources().getString(R.string.tentNumberMandatoryMessage));
                    }
                    updateOrderHeader(loginId, macAddress, tentNumber);
                    handlePaymentButtonAction(loginId, macAddress);
                } catch (NumberFormatException e) {
                    TalreroAlertDialog invalidTentNoAlertDBox = new TalreroAlertDialog(TransactionActivity.this,
                            getResources().getString(R.string.invalidTentNumberCaption),
                            getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    invalidTentNoAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    tentNoEntryPromptObject.show();
                                }
                            });
                    invalidTentNoAlertDBox.show();
                }
            }
        });

        tentNoEntryPromptBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Cancelling drops any order header, and payment then continues without one.
                transaction.setOrderHeader(null);
                handlePaymentButtonAction(loginId, macAddress);
            }
        });
        tentNoEntryPromptObject = tentNoEntryPromptBox.create();
        tentNoEntryPromptObject.show();
    }

    private void updateOrderHeader(String loginId, String macAddress, String tentNumber) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        OrderHeader orderHeader = transaction.getOrderHeader();
        // A new header starts with -1 ids, status "OPEN", today's date as yyyy-MM-dd and amount
        // "0.0". An existing header only gets its table number replaced.
        if (orderHeader == null) {
            orderHeader = new OrderHeader(-1, tentNumber, "", loginId, "", "OPEN",
                    simpleDateFormat.format(new Date()), "0.0", -1,
                    Integer.parseInt(transaction.getTrxId()), macAddress, "");
        } else {
            orderHeader.setTableNumber(tentNumber);
        }
        transaction.setOrderHeader(orderHeader);
    }


    private void handlePaymentButtonAction(String loginId, String macAddress) {
        try {
            // selectedPaymentButton must be set before this runs. Exact tender pays in cash. An
            // order-type group with no printer override rule saves as an order using "EXACT
            // TENDER". Everything else opens the payment screen. Any exception is shown in an
            // alert.
            if (selectedPaymentButton.getId() == R.id.exactTenderButton) {
                handleExactTenderPayment(loginId, macAddress);
            } else if (transaction.getOrderTypeGroupId() > -1
                    && trxPosPrinterOverrideRulesDTO == null) {
                performSaveOrderAndGetTransactionCall("EXACT TENDER");
            } else {
                callPaymentActivity();
            }
        } catch (Exception e) {
            TalreroAlertDialog paymentFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.paymentFailMessage), "" + e.getMessage());
            paymentFailedAlert.show();
        }
    }

    private void handleExactTenderPayment(String loginId, String macAddress) throws Exception {
        PaymentModeDTO cashPaymentMode;
        try {
            // This takes the first mode listed under "Cash". Any failure in the lookup, such as a
            // missing key or an empty list, is rethrown with the cash payment message.
            cashPaymentMode = (PaymentModeDTO) paymentModesList.get("Cash").get(0);
        } catch (Exception e) {
            throw new Exception(getResources().getString(R.string.cashPaymentFailMessage)
                    + e.getMessage());
        }
        applyExactTenderAndSaveTransaction(cashPaymentMode);
    }


    /*survey*/
    private void fetchSurvey()  {
        // Surveys are fetched for the transaction header object by device MAC, with -1 as the
        // first argument.
        String objectName = "TRX_HEADER", macAddress = devEnvironment.getMacId(), criteria = "Transaction";
        FetchSurveyTask fetchSurveyTask = new FetchSurveyTask();
        fetchSurveyTask.execute(-1, objectName, macAddress, criteria);
    }
    private void handleFetchSurveyResponse(String status, CustomerMappingList customerMappingList, CustomerSurveyList customerSurveyList) {
        try {
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            }
            // With no surveys, payment starts straight away. On any failure the alert is
            // non-cancelable, so payment resumes only through its OK button.
            if (customerSurveyList.size() > 0) {
                int registeredCustomerId;
                try {
                    // Preference 126 is read twice. An empty value gives -1. A non-numeric value
                    // throws NumberFormatException, which the inner catch does not handle, so it
                    // goes to the outer catch: the failure alert is shown and payment then
                    // continues.
                    if (prefHandler.getSharedPreferenceValue(126).compareTo("") == 0)
                        registeredCustomerId = -1;
                    else
                        registeredCustomerId = Integer.parseInt(prefHandler.getSharedPreferenceValue(126));
                } catch (PreferencesHandler.SavePreferencesException e) {
                    throw new Exception("Registered Customer Id fetch failed. " + e.getMessage());
                }
                Intent intent = new Intent(this, SurveyActivity.class);
                intent.putExtra("customerMappingList", customerMappingList);
                intent.putExtra("customerSurveyList", customerSurveyList);
                intent.putExtra("customerId", registeredCustomerId);
                // No transaction id is passed yet; -1 is sent instead.
                intent.putExtra("trxId", -1);
                intent.putExtra("objectName", "TRX_HEADER");
                startActivityForResult(intent, 4);
            } else {
                handlePayment();
            }
        } catch (Exception e) {
            TalreroAlertDialog fetchSurveyFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.fetchSurveyFailedCaption),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchSurveyFailedAlert.setCancelable(false);
            fetchSurveyFailedAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    handlePayment();
                }
            });
            fetchSurveyFailedAlert.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only request code 4 is handled, which is the code used when SurveyActivity is
            // started. Any other request code, or an unlisted result code, ends in the error
            // dialog below.
            if (requestCode == 4) {
                switch (resultCode) {
                    case 5:
                        // The returned Transaction replaces the activity's copy. convertGsonToList
                        // is called on the deserialized object before the grid is redrawn from it.
                        transaction = (Transaction)data.getExtras().getSerializable("Transaction");
                        transaction.convertGsonToList();
                        handleTrxDetailsDisplay("OK");
                        // Open and saved leads to a survey update. Closed and not pending leads to
                        // the saved display. Open but unsaved, or closed and pending, gets no
                        // follow-up.
                        if (transaction.isOpen()) {
                            if (transaction.isSaved())
                                handleUpdateSurvey();
                        } else {
                            if (!transaction.isPending())
                                handleSaveTrxDisplay("OK");
                        }
                        break;
                    case 9000: { //authorization result
                        Bundle bundle = data.getExtras();
                        String status = bundle.getString("Status");
                        // "Exit" does nothing. "Success" is valid only with SubRequest 4000, which
                        // releases the barcode reader and goes home. Any other status text is
                        // shown as an authorization failure.
                        if (status.compareTo("Exit") != 0){
                            if (status.compareTo("Success") == 0) {
                                int subRequestCode = bundle.getInt("SubRequest");
                                if (subRequestCode == 4000) {
                                    releaseBarcodeReader();
                                    super.handleFoundationHome(findViewById(R.id.iconFoundationHome));
                                } else {
                                    throw new Exception(getResources().getString(R.string.subRequestNotHandled) + subRequestCode);
                                }
                            } else {
                                TalreroAlertDialog authorizeFailed = new TalreroAlertDialog(this,
                                        getResources().getString(R.string.authorizationFailedCaption),
                                        "" + status);
                                authorizeFailed.show();
                            }
                        }
                        break;
                    }
                    case 11000: {
                        Bundle bundleObject = data.getExtras();
                        transaction = (Transaction) bundleObject.getSerializable("Transaction");
                        transaction.convertGsonToList();
                        // When cancel was pressed, an open saved transaction is not shown as a
                        // saved order. A closed transaction goes to the saved display whatever the
                        // flag.
                        boolean cancelPaymentButtonClicked = bundleObject.getBoolean("PAYMENT_CANCEL_BUTTON_CLICK_EXTRA");
                        handleTrxDetailsDisplay("OK");
                        if (transaction.isOpen()) {
                            if (transaction.isSaved() && !cancelPaymentButtonClicked)
                                handleSaveOrderDisplay("OK");
                        } else
                            handleSaveTrxDisplay("OK");
                        break;
                    }
                    case 3000: {
                        Bundle bundle = data.getExtras();
                        // answeredSurveys is replaced only when the extra is present; otherwise
                        // the earlier map is kept. Payment proceeds either way.
                        if (bundle != null && bundle.containsKey("answeredSurveys")) {
                            answeredSurveys = (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>) bundle.getSerializable("answeredSurveys");
                        }
                        handlePayment();
                        break;
                    }
                    default:
                        throw new Exception(getResources().getString(R.string.unHandledResultCode) + resultCode);
                }
            } else {
                throw new Exception(getResources().getString(R.string.invalidRequestCode) + requestCode);
            }
        } catch (Exception e){
            TalreroAlertDialog handleActivityResultFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.handleActivityResultFail),
                    "" + e.getMessage());
            handleActivityResultFailed.show();
        }
    }

    private void saveTransaction(String loginId, String macAddress) throws PreferencesHandler.SavePreferencesException {
        TransactionParams transactionParams = new TransactionParams(
                        macAddress,
                        loginId,
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        // The customer id is added to the params before the task starts.
        setCustomerIdToTranscationParams(transactionParams);
        SaveTransactionDetailsTask transactionSaveTask = new SaveTransactionDetailsTask();
        transactionSaveTask.execute(transactionParams);
    }

    private void changeTrxStatus(String macAddress){
        ChangeTrxStatusTask changeTrxStatusTask = new ChangeTrxStatusTask();
        changeTrxStatusTask.execute(macAddress);
    }

    private void handleSaveTransactionWsCall(String result) {
        handleSaveTrxDisplay(result);
    }
}
