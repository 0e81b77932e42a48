package com.talrero.parafaithhlibrary.payment.gateway;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.util.HashMap;

/**
 * The payment form of a gateway paid by scanning the customer's wallet code: a form that asks
 * for the scan, and a dialog that shows how to scan until the code is read or the dialog is
 * closed. The screen hands the resource ids it is built from in userInterfacesId, by name:
 * "Theme_Dialog" (the dialog's style), "gif_dialog_layout" (its layout, with "tvGifDialogTitle",
 * "wvGifDialogImage" and "ivGifDialogClose"), "debitCardPaymentForm" (the form's id) and
 * "paymentAmountField" (the screen's field with the amount to pay).
 */
public abstract class CreditCardPaymentGatewayUI {
    protected Context context;
    protected Activity activity;
    protected HashMap<String, Integer> userInterfacesId;
    protected PaymentModeDTO paymentModeDTO;
    protected CardReader cardReader;
    protected BarcodeReader barcodeReader;
    protected Transaction transaction;
    private Dialog scanDialog;

    public CreditCardPaymentGatewayUI(Context context, Activity activity, HashMap<String, Integer> userInterfacesId,
                                      PaymentModeDTO paymentModeDTO, CardReader cardReader, BarcodeReader barcodeReader,
                                      Transaction transaction) {
        this.context = context;
        this.activity = activity;
        this.userInterfacesId = userInterfacesId;
        this.paymentModeDTO = paymentModeDTO;
        this.cardReader = cardReader;
        this.barcodeReader = barcodeReader;
        this.transaction = transaction;
    }

    /** The dialog's title. */
    protected abstract String getScanTitle();

    /** What the form and the dialog ask the cashier to do. */
    protected abstract String getScanPrompt();

    /**
     * Builds the form and shows the scan dialog over it.
     */
    public LinearLayout createCreditCardGatewayForm() {
        LinearLayout form = new LinearLayout(activity);
        form.setId(userInterfacesId.get("debitCardPaymentForm"));
        form.setOrientation(LinearLayout.VERTICAL);
        // the payment screen reads the selected mode from its form's tag
        form.setTag(paymentModeDTO);
        TextView amount = (TextView) activity.findViewById(userInterfacesId.get("paymentAmountField"));
        TextView prompt = new TextView(activity);
        prompt.setText(paymentModeDTO.getPaymentMode() + " " + amount.getText() + ": " + getScanPrompt());
        form.addView(prompt);

        scanDialog = new Dialog(activity, userInterfacesId.get("Theme_Dialog"));
        scanDialog.setContentView(userInterfacesId.get("gif_dialog_layout"));
        ((TextView) scanDialog.findViewById(userInterfacesId.get("tvGifDialogTitle"))).setText(getScanTitle());
        ((WebView) scanDialog.findViewById(userInterfacesId.get("wvGifDialogImage")))
                .loadData("<html><body><p>" + getScanPrompt() + "</p></body></html>", "text/html", "UTF-8");
        scanDialog.findViewById(userInterfacesId.get("ivGifDialogClose")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
        scanDialog.show();
        return form;
    }

    public void dismissDialog() {
        if (scanDialog != null && scanDialog.isShowing())
            scanDialog.dismiss();
    }
}
