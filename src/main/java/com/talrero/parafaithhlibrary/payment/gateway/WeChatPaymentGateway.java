/*
 * A payment gateway for a QR/WeChat payment mode, in which only the form, configuration checks and
 * payment recording do work; the sale, inquiry, capture, settlement, reversal, void and cancel
 * methods are empty or return empty JSON. loadPaymentForm builds a WeChatPaymentUI and keeps it,
 * and clearPaymentForm later dismisses that UI's dialog, so the form must be loaded first.
 * doTransactionForGatewayEnabled reads the Transaction set on the base class, adds the new payment
 * to it and runs the caller's AsyncTask with TransactionParams. The enabled flags come straight
 * from the PaymentModeDTO passed to the constructor.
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

public class WeChatPaymentGateway extends PaymentGateway {

    public Context context;
    public Activity activity;
    PaymentModeDTO paymentModeDTO;
    public static final int RESULT_CODE=5;
    /**
     * A private copy of the base transaction, filled only inside doTransactionForGatewayEnabled
     * from getTransaction().
     */
    private Transaction transaction;
    public int timeout ;
    public Handler handler;

    /**
     * Null until loadPaymentForm runs, and clearPaymentForm dereferences it.
     */
    CreditCardPaymentGatewayUI creditCardPaymentGatewayUI;
    /**
     * statusUpdater is never assigned here, so the inherited sendMessage and sendPaymentDetails
     * would post nothing for this gateway.
     */
    public WeChatPaymentGateway(Context context,Activity activity, PaymentModeDTO  paymentModeDTO){
        this.context=context;
        this.activity=activity;
        this.paymentModeDTO = paymentModeDTO;
    }
    /**
     * Does nothing; payments for this gateway are recorded through doTransactionForGatewayEnabled.
     */
    @Override
    public void doTransaction(PaymentParams cardPaymentDetails,String gatewayTransactionId, boolean inquireCaptureResult) {
    }

    /**
     * Returns an empty object and never throws, despite the throws clause.
     */
    @Override
    public JSONObject doInquire(String refNumber) throws Exception {
        return new JSONObject();
    }

    @Override
    public JSONObject doCapture(JSONObject jsonObject) throws Exception{
        return new JSONObject();
    }
    @Override
    public JSONObject doSettlement(TrxPayment authTrxPayment,
                                   TrxPayment preAuthTrxPayment, double tipAmount, List<TrxPayment> authorizationTrxPayments) throws Exception{
        return new JSONObject();
    }
    @Override
    protected void doTimeoutReversal(PaymentParams paymentParams) {

    }

    @Override
    public void doVoid(PaymentParams paymentParams, String gatewayTrxId) {

    }

    @Override
    public void doAuthorizationCancel(PaymentParams cardPaymentParams) {

    }

    @Override
    public LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader, BarcodeReader barcodeReader,Transaction transaction) {
        // The UI receives the stored context, activity and paymentModeDTO together with the given
        // readers and transaction, and is kept so clearPaymentForm can dismiss it.
        creditCardPaymentGatewayUI = new WeChatPaymentUI(context, activity,userInterfacesId,paymentModeDTO,cardReader,barcodeReader, transaction);
        return creditCardPaymentGatewayUI.createCreditCardGatewayForm();

    }

    @Override
    public boolean isGatewayEnabled() {
        // Relies on paymentModeDTO being non-null from the constructor.
        return paymentModeDTO.isGatewayConfigured();
    }

    @Override
    public boolean isQRCodeEnabled() {
        return paymentModeDTO.isCreditCardEnabledWithQrCodeOption();
    }

    @Override
    public void doTransactionForGatewayEnabled(PaymentParams cardPaymentParams, AsyncTask taskToExecute) {
        // Null params make this a no-op, and then the task is not executed.
        if (cardPaymentParams != null) {
            // setTransaction must have been called beforehand, otherwise the next line fails on a
            // null transaction.
            transaction = getTransaction();
            ArrayList<TrxPayment> trxPaymentArrayList = transaction.getTrxPayments();
            // The payment joins the transaction's other payments.
            trxPaymentArrayList.add(new TrxPayment(cardPaymentParams.getPaymentMode(), cardPaymentParams.getPaymentCardDetails().getCreditCardNumber(), cardPaymentParams.getTrxAmount(), cardPaymentParams.getTransactionid(), cardPaymentParams.getRequestDate(), cardPaymentParams.getMachineId()));
            // The list returned by getTrxPayments was changed directly and is then handed back.
            transaction.setTrxPayments(trxPaymentArrayList);
            // The timestamp uses the device's default time zone, with no offset and no
            // milliseconds.
            TransactionParams transactionParams = new TransactionParams(cardPaymentParams.getMachineId(), cardPaymentParams.getLoginId(), (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(new Date()), cardPaymentParams.getRegisteredCustomerId(), cardPaymentParams.getPaymentCardDetails().getCreditCardNumber());
            // An Android AsyncTask can be executed only once, so each call needs a fresh task
            // instance.
            taskToExecute.execute(transactionParams);
        }

    }

    @Override
    public void clearPaymentForm() {
        // Throws NullPointerException if loadPaymentForm has not been called first.
        creditCardPaymentGatewayUI.dismissDialog();
    }


    @Override
    public PaymentCardDetails handleCreditCardRead(String deviceOutput) {
        // The raw device output is passed as the first constructor argument, with empty strings
        // for the other four.
        return new PaymentCardDetails(deviceOutput,"","","","");
    }
}
