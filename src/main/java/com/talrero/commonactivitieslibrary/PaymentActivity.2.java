package com.talrero.commonactivitieslibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener {

    private Transaction transaction;

    private String onlyCreditCardPaymentAllowed = "";
    private String onlyGameCardPaymentAllowed = "";
    private boolean isGameCardPayment = false;

    private TalreroFormatter talreroFormatter;
    private PreferencesHandler prefHandler;
    private String amountEntryKeypadString = "0123456789.,";
    private Double cashTenderedAmount = 0.0;

    private LinearLayout getDebitCardDetailsForm(PaymentModeDTO selectedPaymentMode, CardCoreDTO card, String paymentAmount) throws TalreroFormatter.TalreroFormatException {

        LinearLayout cardInfoMainLayout = getLayout(R.id.debitCardDetailsForm);
        cardInfoMainLayout.setOrientation(LinearLayout.VERTICAL);
        /* card info rows: number, available amount, used amount and balance */
        ArrayList<NameValuePair> cardInfo = new ArrayList<>();
        cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardNumber), card.getCard_number()));
        cardInfo.add(new BasicNameValuePair("Amount:", talreroFormatter.formatAmount(card.getAvailableCardAmount())));
        // paymentAmount must be a plain decimal string. Otherwise parseDouble throws
        // NumberFormatException, not the declared formatter exception.
        cardInfo.add(new BasicNameValuePair("Used:", talreroFormatter.formatAmount(Double.parseDouble(paymentAmount))));

        // Balance is available minus used, for example 50.00 - 20.00 = 30.00. Nothing here keeps
        // it from going below zero.
        double balanceCardAmount = (card.getAvailableCardAmount() - Double.parseDouble(paymentAmount));
        cardInfo.add(new BasicNameValuePair("Balance:", talreroFormatter.formatAmount(balanceCardAmount)));

        for (int cIIterator = 0; cIIterator < cardInfo.size(); cIIterator++) {
            RelativeLayout cardInfoRows = new RelativeLayout(this);
            cardInfoRows.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            Button cardInfoLabel = new Button(this);
            cardInfoLabel.setGravity(Gravity.LEFT);
            cardInfoLabel.setClickable(false);
            cardInfoLabel.setText(cardInfo.get(cIIterator).getName());
            // The label needs an id so the value field can be placed RIGHT_OF it. The four rows
            // get ids 1111 to 1114.
            cardInfoLabel.setId(cIIterator+1111);
            cardInfoLabel.setWidth(getResources().getDimensionPixelSize(R.dimen.ProductActivity_cardInfoPopUp_fieldName_width));
            cardInfoRows.addView(cardInfoLabel);

            EditText cardInfoLabelValue = new EditText(this);
            cardInfoLabelValue.setText(cardInfo.get(cIIterator).getValue());
            cardInfoLabelValue.setSingleLine();
            cardInfoLabelValue.setClickable(false);
            cardInfoLabelValue.setFocusable(false);
            cardInfoLabelValue.setFocusableInTouchMode(false);
            cardInfoLabelValue.setGravity(Gravity.LEFT);

            RelativeLayout.LayoutParams customerInfoLabelValueParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            customerInfoLabelValueParams.addRule(RelativeLayout.RIGHT_OF, cardInfoLabel.getId());
            cardInfoLabelValue.setLayoutParams(customerInfoLabelValueParams);
            cardInfoRows.addView(cardInfoLabelValue);
            // Inserting at the loop index keeps the rows in list order.
            cardInfoMainLayout.addView(cardInfoRows, cIIterator);
        }
        // The tag carries the payment mode, so whoever reads the form can recover which mode it
        // belongs to.
        cardInfoMainLayout.setTag(selectedPaymentMode);
        return cardInfoMainLayout;
    }

    private LinearLayout getOtherPaymentForm(PaymentModeDTO paymentModeDTO) {
        LinearLayout othersPaymentFrom = getLayout(R.id.otherPaymentForm);
        othersPaymentFrom.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        EditText referenceEntryField = new EditText(this);
        referenceEntryField.setLayoutParams(params);
        // The reference text is capped at 500 characters.
        referenceEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        referenceEntryField.setPadding(10, 10, 10, 10);
        referenceEntryField.setLines(3);
        referenceEntryField.setHint(R.string.enterReferenceString);
        othersPaymentFrom.addView(referenceEntryField);
        // As with the debit form, the tag carries the payment mode with the form.
        othersPaymentFrom.setTag(paymentModeDTO);
        return othersPaymentFrom;
    }

    private LinearLayout getLayout(int id) {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        // -1 means the layout gets no id.
        if(id!=-1)
            linearLayout.setId(id);
        return linearLayout;
    }

    private void handleSelectedPaymentMode(PaymentModeDTO selectedPaymentMode, boolean isAutoStartOnLoad) {
        try {
            // stop reading card
            stopCardReaders();
            terminateCreditCardReader();

            // A restriction applies only when its flag is exactly "Y". Any other value, including
            // the initial empty string, allows every mode.
            if (onlyCreditCardPaymentAllowed.compareTo("Y") == 0 && selectedPaymentMode.isCreditCard() == false)
                throw new Exception(getResources().getString(R.string.onlyCreditCardPaymentAllowed));

            if (onlyGameCardPaymentAllowed.compareTo("Y") == 0 && selectedPaymentMode.isDebitCard() == false)
                throw new Exception(getResources().getString(R.string.onlyDebitCardPaymentAllowed));

            // check for manager approval
            if (selectedPaymentMode.isManagerApprovalRequired()) {
                // A mode that needs approval is refused when this preference holds "N". The
                // gateway check below is then skipped.
                if (prefHandler.getSharedPreferenceValue(6).compareTo("N") == 0)
                    throw new Exception(getResources().getString(R.string.managerApprovalRequired));
            }
            else {
                if (selectedPaymentMode.isCreditCard()) {
                    // An empty gateway name skips the check. A named gateway must be in
                    // DeviceEnvironment.paymentGateways.
                    if (selectedPaymentMode.getPaymentGateway().compareTo("")!=0 && DeviceEnvironment.paymentGateways.contains(selectedPaymentMode.getPaymentGateway()) == false)
                        throw new Exception(selectedPaymentMode.getPaymentGateway() + " " + getResources().getString(R.string.paymentGatewayNotSupported));
                }
            }

            // Only non-debit modes clear the game card flag. A debit mode leaves it as it was.
            if (!selectedPaymentMode.isDebitCard()) {
                isGameCardPayment = false;
            }

            // The form starts from the transaction's remaining balance, not its total.
            displayPaymentAmountForm(transaction.getBalanceAmount(), selectedPaymentMode, isAutoStartOnLoad);

        } catch (Exception e) {
            // Any failure above, including a refused mode, shows this alert and no amount form.
            TalreroAlertDialog paymentSectionSelectionFailed = new TalreroAlertDialog(this, getResources().getString(R.string.paymentSelectionFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getLocalizedMessage());
            paymentSectionSelectionFailed.show();
        }
    }

    public Button getPaymentModeButton(PaymentModeDTO paymentModeDTO) {
        Button pModeButton = getPaymentButton(paymentModeDTO);
        pModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode comes from the tag set in getPaymentButton.
                handleSelectedPaymentMode((PaymentModeDTO) v.getTag(), false);
            }
        });
        return pModeButton;
    }

    public Button getPaymentButton(PaymentModeDTO paymentModeDTO) {
        Button paymentTabButton = new Button(this);
        // Zero width with weight 1 makes the buttons share the row width equally, at a fixed
        // height of 150 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 150, 1.0f);
        paymentTabButton.setLayoutParams(params);
        paymentTabButton.setText(paymentModeDTO.getPaymentMode());
        paymentTabButton.setTag(paymentModeDTO);
        return paymentTabButton;
    }

    AlertDialog cashPaymentFormDialogObject;

    /**
     * Shows the tendered amount entry with the change calculation for a cash payment.
     */
    private void displayChangeCalculationForm(String payableAmount, final PaymentModeDTO selectedPaymentMode) throws TalreroFormatter.TalreroFormatException {
        // Reset on every opening, so a tendered amount from an earlier cash entry cannot carry
        // over.
        cashTenderedAmount = 0.0;
        LinearLayout.LayoutParams qtyViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout alertMainLayout = new LinearLayout(this);
        alertMainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        List<String> alertLabelsList = Arrays.asList(getResources().getString(R.string.amtToPay),
                getResources().getString(R.string.tenderedAmt),
                getResources().getString(R.string.changeToGive));

        // Pan rather than resize, so the soft keyboard does not squeeze the dialog rows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        LinearLayout rowLayout1 = new LinearLayout(this);
        rowLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button labelPayableAmtName = new Button(this);
        labelPayableAmtName.setText(alertLabelsList.get(0));
        labelPayableAmtName.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelPayableAmtName.setId(R.id.labelPayableAmount);
        labelPayableAmtName.setGravity(Gravity.LEFT);
        labelPayableAmtName.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        rowLayout1.addView(labelPayableAmtName);
        final EditText payableAmtField = new EditText(this);
        payableAmtField.setGravity(Gravity.CENTER);
        payableAmtField.setClickable(false);
        payableAmtField.setFocusable(false);
        payableAmtField.setFocusableInTouchMode(false);
        payableAmtField.setLayoutParams(qtyViewParams);
        rowLayout1.addView(payableAmtField);
        alertMainLayout.addView(rowLayout1);
        payableAmtField.setText(talreroFormatter.formatAmount(Double.parseDouble(payableAmount)));
        LinearLayout rowLayout2 = new LinearLayout(this);
        rowLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button labelTenderAmount = new Button(this);
        labelTenderAmount.setText(alertLabelsList.get(1));
        labelTenderAmount.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelTenderAmount.setId(R.id.labelTenderAmount);
        labelTenderAmount.setGravity(Gravity.LEFT);
        labelTenderAmount.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        rowLayout2.addView(labelTenderAmount);
        final EditText tenderAmtField = new EditText(this);
        // The 7-character limit counts separators too, so "1234.50" just fits. The key listener
        // set below limits typing to amountEntryKeypadString, which allows both '.' and ',' as
        // separators.
        tenderAmtField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        tenderAmtField.setInputType(InputType.TYPE_CLASS_NUMBER);
        tenderAmtField.setKeyListener(DigitsKeyListener.getInstance(amountEntryKeypadString));
        tenderAmtField.setGravity(Gravity.CENTER);
        tenderAmtField.requestFocus();
        tenderAmtField.setLayoutParams(qtyViewParams);
        rowLayout2.addView(tenderAmtField);
        alertMainLayout.addView(rowLayout2);
        LinearLayout rowLayout3 = new LinearLayout(this);
        rowLayout3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button labelChangeAmt = new Button(this);
        labelChangeAmt.setText(alertLabelsList.get(2));
        labelChangeAmt.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelChangeAmt.setId(R.id.labelChangeAmount);
        labelChangeAmt.setGravity(Gravity.LEFT);
        labelChangeAmt.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        rowLayout3.addView(labelChangeAmt);
        final EditText changeAmtField = new EditText(this);
        changeAmtField.setGravity(Gravity.CENTER);
        changeAmtField.setClickable(false);
        changeAmtField.setFocusable(false);
        changeAmtField.setFocusableInTouchMode(false);
        changeAmtField.setLayoutParams(qtyViewParams);
        rowLayout3.addView(changeAmtField);
        alertMainLayout.addView(rowLayout3);
        tenderAmtField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Clearing the tendered field clears the change instead of parsing an empty
                    // string.
                    if (tenderAmtField.getText().toString().compareTo("") != 0) {
                        // The payable amount is parsed back from its formatted text, so both
                        // operands go through the same formatter. Change goes negative while the
                        // tendered amount is below the payable amount.
                        Double payableAmt = talreroFormatter.parseAmount(payableAmtField.getText().toString());
                        Double tenderAmt = talreroFormatter.parseAmount(tenderAmtField.getText().toString());
                        Double changeAmt = tenderAmt - payableAmt;
                        changeAmtField.setText(talreroFormatter.formatAmount(changeAmt));
                    } else {
                        changeAmtField.setText("");
                    }
                } catch (Exception e) {
                    TalreroAlertDialog amtCalcExceptionAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.calcChangeFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    amtCalcExceptionAlert.show();
                }
            }
        });
        AlertDialog.Builder cashTransactionAlert = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through OK or Cancel.
        cashTransactionAlert.setCancelable(false);
        cashTransactionAlert.setTitle(getResources().getString(R.string.enterTenderedAmtCaption));
        cashTransactionAlert.setView(alertMainLayout);
        cashTransactionAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Only an empty entry or the exact text "0" is rejected here. Any other text
                    // goes to parseAmount, and a parse failure ends up in the catch below.
                    if (tenderAmtField.getText().toString().compareTo("") == 0 || tenderAmtField.getText().toString().compareTo("0") == 0)
                        throw new Exception(getResources().getString(R.string.enterTenderedAmount));
                    else {
                        Double tenderedAmount = talreroFormatter.parseAmount(tenderAmtField.getText().toString());
                        Double payableAmt = talreroFormatter.parseAmount(payableAmtField.getText().toString());
                        cashTenderedAmount = tenderedAmount;
                        // The payment passed on is the smaller of tendered and payable, while
                        // cashTenderedAmount keeps the full tendered figure. For example, payable
                        // 25.00 with 40.00 tendered records 25.00 and shows 15.00 change, and
                        // 10.00 tendered records a part payment of 10.00.
                        handlePaymentAmount(selectedPaymentMode, tenderedAmount < payableAmt ? tenderedAmount : payableAmt, false);
                        return;
                    }
                } catch (Exception e) {
                    TalreroAlertDialog saveFailedAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), "" + e.getMessage());
                    saveFailedAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clicking a builder button dismisses the dialog, so it is shown again
                            // after the error alert and the cashier can correct the entry.
                            cashPaymentFormDialogObject.show();
                        }
                    });
                    saveFailedAlert.show();
                }
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    cashTenderedAmount = 0.0;
                    cashPaymentFormDialogObject.dismiss();
                    // Cancel does not abort the payment. It skips the change calculation, clears
                    // the tendered amount and goes on with the full payable amount.
                    handlePaymentAmount(selectedPaymentMode, Double.parseDouble(payableAmount), false);
                } catch (Exception e) {
                    TalreroAlertDialog saveFailedAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), "" + e.getMessage());
                    saveFailedAlert.show();
                }
            }
        });
        cashPaymentFormDialogObject = cashTransactionAlert.create();
        cashPaymentFormDialogObject.show();
    }

    private void updatePaymentAmount(PaymentModeDTO selectedPaymentMode, Double paymentAmount, Double tipAmount) throws TalreroFormatter.TalreroFormatException, PreferencesHandler.SavePreferencesException {
        Button pButton = (Button) findViewById(R.id.paymentAmountField);
        String paymentModeText = getResources().getString(R.string.paymentAmount);
        if (selectedPaymentMode != null) {
            paymentModeText = selectedPaymentMode.getPaymentMode();
            if (selectedPaymentMode.isGatewayConfigured() && selectedPaymentMode.isCreditCard()){
                // Tip text is shown only for a credit card mode with a configured gateway and this
                // preference set to "Y". The tag still holds the payment amount without the tip.
                if (prefHandler.getSharedPreferenceValue(223).equalsIgnoreCase("Y")) {
                    pButton.setText(paymentModeText + ": " + talreroFormatter.formatAmount(paymentAmount) + " " + "Tip: " + talreroFormatter.formatAmount(tipAmount));
                    pButton.setTag(paymentAmount);
                }else {
                    updatePaymentFieldAmount(pButton,paymentModeText,paymentAmount);
                }
            }
            else {
                updatePaymentFieldAmount(pButton,paymentModeText,paymentAmount);
            }
        } else {
            updatePaymentFieldAmount(pButton,paymentModeText,paymentAmount);
        }
    }

    private void updatePaymentFieldAmount(Button pButton, String paymentModeText, Double paymentAmount) throws TalreroFormatter.TalreroFormatException {
        pButton.setText(paymentModeText + ": " + talreroFormatter.formatAmount(paymentAmount));
        // The tag holds the Double itself, which getPaymentAmount and getPaymentAmountInString
        // read back through toString.
        pButton.setTag(paymentAmount);
    }

    private double getPaymentAmount() {
        Button pButton = (Button) findViewById(R.id.paymentAmountField);
        // The tag must have been set by updatePaymentAmount first, or getTag() returns null and
        // this throws. A tag of 25.0 reads back as "25.0".
        return Double.parseDouble(pButton.getTag().toString());
    }

    private String getPaymentAmountInString() {
        Button pButton = (Button) findViewById(R.id.paymentAmountField);
        return pButton.getTag().toString();
    }

    /**
     * Cash always goes through the change form. Other modes charge the full amount directly when
     * auto-started, and otherwise open the manual amount entry.
     */
    private void displayPaymentAmountForm(String payableAmount, PaymentModeDTO selectedPaymentMode, boolean isAutoStartOnLoad) {
        try {
            if (selectedPaymentMode.isCash())
                displayChangeCalculationForm(payableAmount, selectedPaymentMode);
            else
            if (isAutoStartOnLoad)
                handlePaymentAmount(selectedPaymentMode, Double.parseDouble(payableAmount), isAutoStartOnLoad);
            else
                displayAmountEntryForm(payableAmount, selectedPaymentMode);
        }
        catch (Exception ex){
            TalreroAlertDialog paymentErrorAlertBox = new TalreroAlertDialog(this, getResources().getString(R.string.paymentAmtEntryFailed), "" + ex.getMessage());
            paymentErrorAlertBox.show();
        }

    }
}
