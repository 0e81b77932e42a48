package com.talrero.commonactivitieslibrary;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.util.LinkedHashMap;

public class PaymentActivity extends Activity
        implements BarcodeReader.OnBarcodeReadListener {

    private Transaction transaction;

    private int currentScreenWidth;
    private int deletablePaymentIndex = -1;
    private String amountEntryKeypadString = "0123456789.,";

    private TalreroFormatter talreroFormatter;

    AlertDialog amountEntryFormObject;

    private void displayAmountEntryForm(String payableAmount, final PaymentModeDTO selectedPaymentMode) throws TalreroFormatter.TalreroFormatException {
        //Create amount entry layout to populate inside alert box
        LinearLayout amountEntryForm = new LinearLayout(PaymentActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        amountEntryForm.setLayoutParams(layoutParams);
        amountEntryForm.setOrientation(LinearLayout.VERTICAL);
        amountEntryForm.setGravity(Gravity.CENTER);

        final LinearLayout.LayoutParams qtyViewParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);

        LinearLayout rowLayout = new LinearLayout(PaymentActivity.this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelTenderAmount = new TextView(PaymentActivity.this);
        labelTenderAmount.setTextAppearance(PaymentActivity.this, android.R.style.TextAppearance_DeviceDefault_Medium);
        labelTenderAmount.setText(getResources().getString(R.string.amtToPay));
        labelTenderAmount.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelTenderAmount.setId(R.id.labelTenderAmount);
        labelTenderAmount.setGravity(Gravity.CENTER);
        labelTenderAmount.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));

        final EditText paymentAmtEntryField = new EditText(PaymentActivity.this);
        // The 7-character limit counts the decimal separator and decimals too. A prefilled amount
        // longer than this is cut to 7 characters when shown.
        paymentAmtEntryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        paymentAmtEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field starts with the payable amount, so pressing OK directly pays the full amount.
        paymentAmtEntryField.setText(talreroFormatter.formatAmount(Double.parseDouble(payableAmount)));
        // The key listener limits typed characters to digits plus '.' and ','. This lets either
        // locale's decimal separator reach the formatter.
        paymentAmtEntryField.setKeyListener(DigitsKeyListener.getInstance(amountEntryKeypadString));
        paymentAmtEntryField.setGravity(Gravity.CENTER);
        paymentAmtEntryField.requestFocus();
        paymentAmtEntryField.setLayoutParams(qtyViewParams);

        rowLayout.addView(labelTenderAmount);
        rowLayout.addView(paymentAmtEntryField);

        amountEntryForm.addView(rowLayout);

        final TalreroAlertDialog amountEntryFormAlertBox = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.amtEntryFormCaption), "");
        amountEntryFormAlertBox.setView(amountEntryForm);
        // Not cancellable, so the form can only close through OK or Cancel and their handling
        // always runs.
        amountEntryFormAlertBox.setCancelable(false);

        amountEntryFormAlertBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                try {
                    // Only an empty field or the literal "0" is rejected before parsing. Any other
                    // text goes to parseAmount.
                    if ((paymentAmtEntryField.getText().toString().compareTo("") == 0) || (paymentAmtEntryField.getText().toString().compareTo("0") == 0)) {
                        throw new Exception(getResources().getString(R.string.invalidAmt));
                    } else {
                        Double enteredPaymentAmount = talreroFormatter.parseAmount(paymentAmtEntryField.getText().toString());
                        // The entered amount may equal the remaining balance but not exceed it.
                        if (enteredPaymentAmount > Double.parseDouble(transaction.getBalanceAmount())) {
                            throw new Exception(getResources().getString(R.string.invalidAmt_paymentAmtGreater));
                        } else {
                            handlePaymentAmount(selectedPaymentMode, enteredPaymentAmount, false);
                        }
                    }
                } catch (Exception e) {
                    final TalreroAlertDialog amtCalcExceptionAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    amtCalcExceptionAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // After an invalid amount, OK closes the entry form entirely. The user
                            // must reopen it to try again.
                            amountEntryFormObject.dismiss();
                        }
                    });
                    amtCalcExceptionAlert.show();
                }
            }
        });

        amountEntryFormAlertBox.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    amountEntryFormObject.dismiss();
                    // Cancel is not a plain abort. For any mode other than CardConnect,
                    // AdyenPayment or a debit card, it still applies the full payable amount. For
                    // those card modes it only closes the form.
                    if ((selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") != 0)
                            && (selectedPaymentMode.getPaymentGateway().compareTo("AdyenPayment") != 0)
                            && (!selectedPaymentMode.isDebitCard())) {
                        handlePaymentAmount(selectedPaymentMode, Double.parseDouble(payableAmount), false);
                    }
                } catch (Exception e) {
                    final TalreroAlertDialog amtCalcExceptionAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.invalidAmt), "Exception: " + e.getMessage());
                    amtCalcExceptionAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On failure the entry form is shown again, so the user can retry
                            // rather than lose the payment step.
                            amountEntryFormObject.show();
                        }
                    });
                    amtCalcExceptionAlert.show();
                }
            }
        });

        // The dialog must be assigned before it is shown, because the button handlers dismiss or
        // reshow it through this field.
        amountEntryFormObject = amountEntryFormAlertBox.create();
        amountEntryFormObject.show();
    }

    private void handlePaymentAmount(PaymentModeDTO selectedPaymentMode, Double enteredPaymentAmount, boolean isAutoStartOnLoad) throws Exception {
        // The amount is recorded even when no mode is given. The payment form opens only when a
        // mode is present.
        updatePaymentAmount(selectedPaymentMode, enteredPaymentAmount, 0.0);
        if (selectedPaymentMode != null) {
            loadPaymentForm(selectedPaymentMode, isAutoStartOnLoad);
        }
    }

    public void populateHeaderRowLayout() {
        TableLayout appliedPaymentsTableHeaderLayout = findViewById(R.id.appliedPaymentsTableHeader);
        appliedPaymentsTableHeaderLayout.removeAllViews();

        // The header uses the same width arithmetic as the payment rows so the columns line up.
        // For example, on a 1080 px screen the remove column is 108 px and each of the other three
        // is (1080 - 108) / 3 = 324 px.
        int removeButtonWidth = currentScreenWidth / 10,
                rowContentWidth = (currentScreenWidth - removeButtonWidth) / 3,
                rowHeight = getResources().getDisplayMetrics().heightPixels / 20;

        TableRow headerRow = new TableRow(this);
        headerRow.setBackgroundColor(Color.GRAY);
        headerRow.addView(createTextViewObject("X", removeButtonWidth, Color.BLACK, Gravity.CENTER, true));
        headerRow.addView(createTextViewObject("Payment mode", rowContentWidth, Color.BLACK, Gravity.LEFT, true));
        headerRow.addView(createTextViewObject("Details", rowContentWidth, Color.BLACK, Gravity.CENTER, true));
        headerRow.addView(createTextViewObject("Amount", rowContentWidth, Color.BLACK, Gravity.CENTER, true));

        TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
        tableRowLayoutParams.setMargins(5, 1, 5, 0);
        appliedPaymentsTableHeaderLayout.addView(headerRow, tableRowLayoutParams);
    }

    public void refreshPaymentDetails() throws Exception {
        try {
            // Any pending delete selection is cleared because the rows are being rebuilt.
            deletablePaymentIndex = -1;
            TableLayout appliedPaymentsTableLayout = findViewById(R.id.appliedPaymentsTable);
            // Rows are cleared first so the child index matches the payment's list position.
            appliedPaymentsTableLayout.removeAllViews();

            int removeButtonWidth = currentScreenWidth / 10,
                    rowContentWidth = (currentScreenWidth - removeButtonWidth) / 3,
                    rowHeight = getResources().getDisplayMetrics().heightPixels / 20;

            TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            tableRowLayoutParams.setMargins(5, 1, 5, 0);

            View.OnClickListener removeButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final TalreroAlertDialog deleteConfirmationAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.deleteConfirmationCaption), getResources().getString(R.string.deleteConfirmationMessage));
                    deleteConfirmationAlert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The payment comes from the tag set on the button, not from a row
                            // index, so it stays correct however the list was ordered.
                            TrxPayment trxPayment = (TrxPayment) view.getTag();
                            removeSavedPayment(trxPayment);
                        }
                    });

                    deleteConfirmationAlert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                    deleteConfirmationAlert.setCancelable(false);
                    deleteConfirmationAlert.show();
                }
            };

            // Maps payment id to its row index so child payments can disable their parent's row
            LinkedHashMap<Integer, Integer> tableRowsEntries = new LinkedHashMap<Integer, Integer>();

            for (int pIterator = 0; pIterator < transaction.getTrxPayments().size(); pIterator++) {
                TrxPayment trxPayment = (TrxPayment) transaction.getTrxPayments().get(pIterator);
                TableRow tableRow = new TableRow(this);
                tableRow.setBackgroundColor(Color.GRAY);

                Button removeButton = new Button(this);
                removeButton.setLayoutParams(new TableRow.LayoutParams(removeButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                removeButton.setText("X");
                removeButton.setTag(trxPayment);
                // Only top-level payments (parent id -1) get the delete handler. A child payment's
                // X button stays inert, so it can only disappear with its parent.
                if (trxPayment.getParentPaymentId() == -1) {
                    removeButton.setOnClickListener(removeButtonClickListener);
                }
                tableRow.addView(removeButton);
                tableRow.addView(createTextViewObject(trxPayment.getSelectedPaymentMode().getPaymentMode(),
                        rowContentWidth, Color.BLACK, Gravity.LEFT | Gravity.CENTER_VERTICAL, false));

                String detailsText;
                if (trxPayment.getSelectedPaymentMode().isDebitCard())
                    detailsText = trxPayment.getPaymentCardNumber();
                else if (trxPayment.getSelectedPaymentMode().isCreditCard()) {
                    // An invoice number of "-1" means none was issued. The card authorization is
                    // shown instead.
                    if (trxPayment.getInvoiceNumber().compareTo("-1") == 0)
                        detailsText = trxPayment.getCreditCardAuthorization();
                    else
                        detailsText = trxPayment.getInvoiceNumber();
                } else
                    detailsText = trxPayment.getReference();

                tableRow.addView(createTextViewObject(detailsText, rowContentWidth, Color.BLACK, Gravity.CENTER, false));
                tableRow.addView(createTextViewObject(talreroFormatter.getCurrencySymbol() +
                        talreroFormatter.formatAmount(trxPayment.getAmount()), rowContentWidth, Color.BLACK, Gravity.CENTER, false));

                //Add the table row to the view
                appliedPaymentsTableLayout.addView(tableRow, tableRowLayoutParams);

                // The row index equals pIterator because the table was emptied above and exactly
                // one row is added per payment. Any extra row added in this loop would shift every
                // stored index.
                tableRowsEntries.put(trxPayment.getPaymentId(), pIterator);
                if (trxPayment.getParentPaymentId() != -1) {
                    // The parent's row index is found only if the parent payment comes earlier in
                    // getTrxPayments() than its child. Otherwise get returns null, and unboxing it
                    // in disableRow throws.
                    Integer parentRowIndex = tableRowsEntries.get(trxPayment.getParentPaymentId());
                    // A split payment locks both rows. The parent and child can no longer be
                    // removed or edited from this table.
                    disableRow(appliedPaymentsTableLayout, parentRowIndex);
                    disableRow(appliedPaymentsTableLayout, pIterator);
                }
            }
        } catch (TalreroFormatter.TalreroFormatException e) {
            // Formatter failures are rethrown as a general Exception carrying the formatter's
            // message, so callers need only one catch.
            throw new Exception(getString(R.string.refreshPaymentDetailsFailed) + e.getMessage());
        }
    }

    private void disableRow(TableLayout appliedPaymentsTableLayout, Integer rowPosition) {
        // rowPosition must be non-null and below the table's child count, or this throws.
        TableRow row = (TableRow) appliedPaymentsTableLayout.getChildAt(rowPosition);
        for (int rIterator = 0; rIterator < row.getChildCount(); rIterator++) {
            View childView = row.getChildAt(rIterator);
            childView.setEnabled(false);
            // Button is a TextView subclass, so the remove button is greyed out along with the
            // text cells.
            if (childView instanceof TextView) {
                childView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }
}
