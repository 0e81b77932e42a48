/*
 * Adapts Alipay to the PaymentGateway contract; only form handling and gateway-enabled
 * transactions do real work. doTransactionForGatewayEnabled appends a new payment to the
 * transaction returned by getTransaction and starts the supplied task with parameters stamped with
 * the current local time. loadPaymentForm builds an AlipayPaymentUI and keeps it, and
 * clearPaymentForm dismisses that same instance, so clearPaymentForm must run after a form has
 * been loaded. Inquiry and capture return empty JSON objects, settlement returns null, and the
 * transaction, void, cancel and reversal methods do nothing.
 */
package com.talrero.parafaithhlibrary.payment.gateway;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;

import org.json.JSONObject;

public class AlipayPaymentGateway extends PaymentGateway {

    public static final int RESULT_CODE = 5;
    public Context context;
    public Activity activity;
    PaymentModeDTO paymentModeDTO;
    CreditCardPaymentGatewayUI creditCardPaymentGatewayUI;
    private Transaction transaction;
    public int timeout;
    public Handler handler;

    /**
     * Stores the collaborators only; the transaction and UI fields stay null until a transaction
     * runs or a form loads.
     */
    public AlipayPaymentGateway(Context context, Activity activity, PaymentModeDTO paymentModeDTO) {
        this.context = context;
        this.activity = activity;
        this.paymentModeDTO = paymentModeDTO;

    }

    @Override
    public void doTransaction(PaymentParams params, String typeOfAuth, boolean preAuthCompleted) {
        return;
    }

    @Override
    public JSONObject doInquire(String refNumber) throws Exception {
            return new JSONObject();
        }

    @Override
    public JSONObject doCapture(JSONObject jsonObject) throws Exception {
        return new JSONObject();
    }

    /**
     * Returns null rather than an empty object, so callers must check before reading the result.
     */
    @Override
    public JSONObject doSettlement(TrxPayment authTrxPayment, TrxPayment preAuthTrxPayment, double tipAmount, List<TrxPayment> authorizationTrxPayments) throws Exception {
        return null;
    }

    @Override
    public void doTransactionForGatewayEnabled(final PaymentParams params, final AsyncTask creditCardPaymentTask) throws Exception {
        // Does nothing when params is null, and the task is then never started; otherwise params
        // must carry card details, because the card number is read twice.
        if (params != null) {
               transaction = getTransaction();
               ArrayList<TrxPayment> trxPaymentList = transaction.getTrxPayments();
               // Adds this payment to the transaction's payments.
               trxPaymentList.add(new TrxPayment(params.getPaymentMode(), params.getPaymentCardDetails().getCreditCardNumber(), params.getTrxAmount(),
                       params.getTransactionid(), params.getRequestDate(), params.getMachineId()));
               transaction.setTrxPayments(trxPaymentList);
               // The request date uses the pattern yyyy-MM-dd'T'HH:mm:ss in the device's default
               // time zone, with no offset in the text.
               final TransactionParams transactionParams = new TransactionParams(params.getMachineId(), params.getLoginId(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), params.getRegisteredCustomerId(), params.getPaymentCardDetails().getCreditCardNumber());
            // AsyncTask.execute may be called only once per task instance, so each payment needs a
            // fresh task.
            creditCardPaymentTask.execute(transactionParams);
        }
    }

    @Override
    protected void doTimeoutReversal(PaymentParams params) {

    }

    @Override
    public void doVoid(PaymentParams params, String typeOfAuth) {

    }

    @Override
    public void doAuthorizationCancel(PaymentParams cardPaymentParams) {

    }

    @Override
    public LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader, BarcodeReader barcodeReader, Transaction transaction) {
        this.creditCardPaymentGatewayUI = new AlipayPaymentUI(context, activity, userInterfacesId, paymentModeDTO, cardReader, barcodeReader, transaction);
        return creditCardPaymentGatewayUI.createCreditCardGatewayForm();
    }

    @Override
    public void clearPaymentForm() {
        creditCardPaymentGatewayUI.dismissDialog();
    }

    @Override
    public PaymentCardDetails handleCreditCardRead(String deviceOutput) {
        // Puts the raw reader output in the first slot and leaves the other four values empty,
        // with no parsing.
        return new PaymentCardDetails(deviceOutput, "", "", "", "");
    }

    @Override
    public boolean isGatewayEnabled() {
        return paymentModeDTO.isGatewayConfigured();
    }

    @Override
    public boolean isQRCodeEnabled() {
        return paymentModeDTO.isCreditCardEnabledWithQrCodeOption();
    }
}
