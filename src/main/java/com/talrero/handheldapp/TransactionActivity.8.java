package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.gson.JsonObject;
import com.talrero.commonactivitieslibrary.PaymentActivity;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.IngenicoISMP4PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCRequestPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import org.ksoap2.serialization.SoapObject;

public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener {

    /**
     * Both '.' and ',' are accepted so either decimal separator can be typed.
     */
    private String amountEntryKeypadString = "0123456789.,";
    private String paymentGateway;
    private Handler creditCardStatusHandler;
    private PreferencesHandler prefHandler;
    private Transaction transaction;
    private DeviceEnvironment devEnvironment;
    /**
     * Returns true when at least one top-level Authorization payment (parent id -1) has not been
     * voided. A payment counts as voided when some VOID payment names its id as parent. An empty
     * list gives false.
     */
    private boolean getIsAmountPaidThroughAuth(final List<TrxPayment> trxPaymentList)
    {
        List<TrxPayment> authTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId = new ArrayList<>();
        TrxPayment trxPayment;
        for (int i = 0; i < trxPaymentList.size(); i++)
        {
            trxPayment = trxPaymentList.get(i);
            if (trxPayment.getCcTransactionsPGWDTO() != null)
            {
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("VOID") &&
                        trxPayment.getParentPaymentId() > 1)
                {
                    voidParentPaymentId.add(trxPayment.getParentPaymentId());

                }
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") &&
                        trxPayment.getParentPaymentId() == -1)
                {
                    authTrxPayments.add(trxPayment);
                }
            }

        }

        for (int i = 0; i < authTrxPayments.size(); i++)
        {
            for (int j = 0; j < voidParentPaymentId.size(); j++)
            {
                if (voidParentPaymentId.get(j).equals(authTrxPayments.get(i).getPaymentId()))
                {
                    // Removing shifts the next auth into index i. The decrement keeps it from
                    // being skipped, and break stops comparing an entry that is already gone.
                    authTrxPayments.remove(i);
                    i--;
                    break;
                }
            }
        }

        return authTrxPayments.size() > 0;
    }
    /**
     * Same filtering as getIsAmountPaidThroughAuth, but over the transaction's own payments, and
     * it returns the surviving authorizations in list order.
     */
    private List<TrxPayment> getAuthorizationTrxPayments()
    {
        List<TrxPayment> authTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId = new ArrayList<>();
        TrxPayment trxPayment;
        List<TrxPayment>trxPaymentList = transaction.getTrxPayments();
        for (int i = 0; i < trxPaymentList.size(); i++)
        {
            trxPayment = trxPaymentList.get(i);
            if (trxPayment.getCcTransactionsPGWDTO() != null)
            {
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("VOID") &&
                        trxPayment.getParentPaymentId() > 1)
                {
                    voidParentPaymentId.add(trxPayment.getParentPaymentId());

                }
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") &&
                        trxPayment.getParentPaymentId() == -1)
                {
                    authTrxPayments.add(trxPayment);
                }
            }

        }

        for (int i = 0; i < authTrxPayments.size(); i++)
        {
            for (int j = 0; j < voidParentPaymentId.size(); j++)
            {
                if (voidParentPaymentId.get(j).equals(authTrxPayments.get(i).getPaymentId()))
                {
                    authTrxPayments.remove(i);
                    i--;
                    break;
                }
            }
        }
        return authTrxPayments;
    }
    private void showSettleDialogBox()
    {
        final TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this
                , getString(R.string.settlementDialogCaption)
                , getResources().getString(R.string.transactionSettleMessage));

        orderCreatedAlertDBox.setCancelable(false);
        orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first credit-card payment with a configured gateway decides the
                        // settlement path. If none matches, paymentGateway keeps whatever value it
                        // already had.
                        List<TrxPayment> trxPayments = transaction.getTrxPayments();
                        for(int i =0; i<trxPayments.size(); i++)
                        {
                            if(trxPayments.get(i).getSelectedPaymentMode().isCreditCard() && trxPayments.get(i).getSelectedPaymentMode().isGatewayConfigured())
                            {
                                paymentGateway = trxPayments.get(i).getSelectedPaymentMode().getPaymentGateway();
                                break;
                            }
                        }
                        // Only CardConnect and AdyenPayment start a settlement task. Any other
                        // gateway name does nothing after Yes.
                        if(paymentGateway.equalsIgnoreCase("CardConnect"))
                        {
                            PerformInquireAndCaptureTask inquireAndCaptureTask
                                    = new PerformInquireAndCaptureTask();
                            inquireAndCaptureTask.execute(getAuthorizationTrxPayments());
                        }
                        else if (paymentGateway.equalsIgnoreCase("AdyenPayment"))
                        {
                            PerformAdyenCcSettlement performAdyenCcSettlement = new PerformAdyenCcSettlement();
                            performAdyenCcSettlement.execute(getAuthorizationTrxPayments());
                        }
                    }
                });
        orderCreatedAlertDBox.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        orderCreatedAlertDBox.show();
    }
    /**
     * A payment is pending only when preference 226 is "Y", it has a CC response, and it has a
     * gateway record. A top-level Authorization (parent response id -1 or lower) is pending. A
     * TATokenRequest is pending only if some Authorization payment points back to its response id.
     */
    private boolean getIsSettlementPending(TrxPayment trxPayment) throws PreferencesHandler.SavePreferencesException {
        boolean pending = false;
        if (prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y")
                && trxPayment.getcCResponseId() != -1
                && trxPayment.getCcTransactionsPGWDTO() != null)
        {
            if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization")
                    && trxPayment.getCcTransactionsPGWDTO().getParentResponseId() <= -1)
            {
                pending = true;
            }
            if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest"))
            {
                List<TrxPayment> preAuthChildTrx = new ArrayList<>();
                List<TrxPayment> allTrxPayments = transaction.getTrxPayments();
                for (TrxPayment payment : allTrxPayments)
                {
                    if (payment.getCcTransactionsPGWDTO() != null
                            && trxPayment.getCcTransactionsPGWDTO().getResponseID() == payment.getCcTransactionsPGWDTO().getParentResponseId()
                            && payment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization"))
                    {
                        preAuthChildTrx.add(payment);
                    }
                }
                if (preAuthChildTrx.size() > 0)
                {
                    pending = true;
                }
                else
                {
                    pending = false;
                }
            }
        }
        return pending;
    }

    /**
     * Returns the last unvoided top-level TATokenRequest in list order, or null when there is none
     * or the list is null or empty. Tran codes are compared case-sensitively here, while the other
     * filters ignore case.
     */
    private TrxPayment getLatestPreAuthTrxPayment()
    {
        List<TrxPayment> preAuthTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId = new ArrayList<>();
        TrxPayment payment;
        List<TrxPayment>trxPaymentList = transaction.getTrxPayments();
        if (trxPaymentList == null || trxPaymentList.size() == 0)
        {
            payment = null;
        }
        else
        {
            TrxPayment trxPayment;
            for (int i = 0; i < trxPaymentList.size(); i++)
            {
                trxPayment = trxPaymentList.get(i);
                if (trxPayment.getCcTransactionsPGWDTO() != null)
                {
                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equals("VOID") &&
                            trxPayment.getParentPaymentId() > 1)
                    {
                        voidParentPaymentId.add(trxPayment.getParentPaymentId());

                    }
                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equals("TATokenRequest") &&
                            trxPayment.getParentPaymentId() == -1)

                    {
                        preAuthTrxPayments.add(trxPayment);
                    }
                }

            }

            for (int i = 0; i < preAuthTrxPayments.size(); i++)
            {
                for (int j = 0; j < voidParentPaymentId.size(); j++)
                {
                    if (voidParentPaymentId.get(j).equals(preAuthTrxPayments.get(i).getPaymentId()))
                    {
                        preAuthTrxPayments.remove(i);
                        i--;
                        break;
                    }
                }
            }

            // The last match in list order is taken as the latest.
            if (preAuthTrxPayments.size() > 0)
                payment = preAuthTrxPayments.get(preAuthTrxPayments.size() - 1);
            else
                payment = null;


        }
        return payment;
    }
    /**
     * Sends an UpdateCCRequestPGW call for the payment and returns the raw SOAP response. A
     * response with no properties is turned into an exception. The payment must carry a gateway
     * record, because its invoice number is read from it.
     */
    private SoapObject createCCRequestPGW(TrxPayment trxPayment) throws Exception {
        Date transactionDate = new Date();
        prefHandler.getSharedPreferenceValue(72);
        // The timestamp uses the device's default time zone and the pattern yyyy-MM-dd HH:mm:ss,
        // for example "2020-01-31 14:05:09".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CCRequestPGWDTO cCRequestPGWDTO = new CCRequestPGWDTO(trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(), simpleDateFormat.format(transactionDate)
                , Double.toString(trxPayment.getAmount()), "CREDIT CARD PAYMENT", trxPayment.getReference());
        LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
        // Pairs the SOAP type name with a blank instance of the class, handed to the call
        // alongside the parameters.
        mapping.put("CCRequestPGWDTO", new CCRequestPGWDTO());
        // LinkedHashMap keeps insertion order, so the request object is added before the MAC
        // address.
        LinkedHashMap<String, Object> updateRequestPGWParams = new LinkedHashMap<>();
        updateRequestPGWParams.put("cCRequestPGWDTO", cCRequestPGWDTO);
        updateRequestPGWParams.put("macAddress", devEnvironment.getMacId());
        SoapObject responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(new Server(this)
                , "UpdateCCRequestPGW", "http://vendor.example/UpdateCCRequestPGW"
                , updateRequestPGWParams, mapping);
        int responseCount = responseFromWS.getPropertyCount();
        if (responseCount == 0) {
            throw new Exception(getResources().getString(R.string.noResponseWeb));
        }
        return responseFromWS;
    }
    /*This method shows a pop up dialog with the card number and the transaction amount, where a tip can be entered for that card*/
    private void showTrxFinalizeBox(String cardNumber, double trxAmount, final Transaction transaction, final PaymentActivity.OnTipEnteredListener listener)
    {
        LinearLayout.LayoutParams qtyViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout alertMainLayout= new LinearLayout(this);
        alertMainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowLayoutParams);

        Button labelCardNumber = new Button(this);
        labelCardNumber.setText(getResources().getString(R.string.cardNumberTitle));
        labelCardNumber.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelCardNumber.setId(R.id.labelPayableAmount);
        labelCardNumber.setGravity(Gravity.LEFT);
        labelCardNumber.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        if (labelCardNumber.getParent() != null) {
            ((ViewGroup) labelCardNumber.getParent()).removeView(labelCardNumber);
        }

        rowLayout.addView(labelCardNumber);

        EditText cardNumberField = new EditText(this);
        // Drops the first five characters of the card number. A number shorter than five
        // characters throws StringIndexOutOfBoundsException.
        cardNumberField.setText(cardNumber.substring(5));
        cardNumberField.setClickable(false);
        cardNumberField.setFocusable(false);
        cardNumberField.setFocusableInTouchMode(false);
        cardNumberField.setGravity(Gravity.CENTER);
        cardNumberField.setInputType(InputType.TYPE_NULL);
        if (cardNumberField.getParent() != null) {
            ((ViewGroup) cardNumberField.getParent()).removeView(cardNumberField);
        }

        cardNumberField.setLayoutParams(qtyViewParams);
        rowLayout.addView(cardNumberField);
        alertMainLayout.addView(rowLayout);

        LinearLayout rowLayout1 = new LinearLayout(this);
        LinearLayout.LayoutParams rowLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout1.setLayoutParams(rowLayoutParams1);

        Button labelTransaction = new Button(this);
        labelTransaction.setText(getResources().getString(R.string.transactionTitle));
        labelTransaction.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelTransaction.setId(R.id.labelTenderAmount);
        labelTransaction.setGravity(Gravity.LEFT);
        labelTransaction.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        if (labelTransaction.getParent() != null) {
            ((ViewGroup) labelTransaction.getParent()).removeView(labelTransaction);
        }

        rowLayout1.addView(labelTransaction);

        EditText transactionField = new EditText(this);
        transactionField.setText(Double.toString(trxAmount));
        // The amount field is display-only (not focusable). The seven-character limit applies to
        // typed input, not to text set in code.
        transactionField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        transactionField.setInputType(InputType.TYPE_CLASS_NUMBER);
        transactionField.setKeyListener(DigitsKeyListener.getInstance(amountEntryKeypadString));
        transactionField.setGravity(Gravity.CENTER);
        transactionField.setClickable(false);
        transactionField.setFocusable(false);
        transactionField.setFocusableInTouchMode(false);
        if (transactionField.getParent() != null) {
            ((ViewGroup) transactionField.getParent()).removeView(transactionField);
        }
        transactionField.setLayoutParams(qtyViewParams);
        rowLayout1.addView(transactionField);
        alertMainLayout.addView(rowLayout1);

        LinearLayout rowLayout2 = new LinearLayout(this);
        LinearLayout.LayoutParams rowLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout2.setLayoutParams(rowLayoutParams2);

        Button labelEnterTip = new Button(this);
        labelEnterTip.setText(getResources().getString(R.string.enterTipTitle));
        labelEnterTip.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        labelEnterTip.setId(R.id.labelChangeAmount);
        labelEnterTip.setGravity(Gravity.LEFT);
        labelEnterTip.setWidth(getResources().getDimensionPixelSize(R.dimen.TransactionActivity_TenderedAmount_PopUp_productName_width));
        if (labelEnterTip.getParent() != null) {
            ((ViewGroup) labelEnterTip.getParent()).removeView(labelEnterTip);
        }

        rowLayout2.addView(labelEnterTip);

        final EditText enterTipField = new EditText(this);
        enterTipField.setGravity(Gravity.CENTER);
        enterTipField.setText("0.0");
        enterTipField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (enterTipField.getParent() != null) {
            ((ViewGroup) enterTipField.getParent()).removeView(enterTipField);
        }

        enterTipField.setLayoutParams(qtyViewParams);
        rowLayout2.addView(enterTipField);
        alertMainLayout.addView(rowLayout2);
        AlertDialog.Builder finalizeTrxAlert = new AlertDialog.Builder(this);
        finalizeTrxAlert.setCancelable(false);
        finalizeTrxAlert.setTitle(getResources().getString(R.string.enterTenderedAmtCaption));
        finalizeTrxAlert.setView(alertMainLayout);
        // The button gets a null listener here and its real handler is attached in onShow. The
        // built-in handler would close the dialog on every press, even when the tip is over the
        // limit and must be entered again.
        finalizeTrxAlert.setPositiveButton("complete", null);

        final AlertDialog dialog = finalizeTrxAlert.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns null until the dialog is shown, so the click handler can only
                // be attached from onShow.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        double tip = 0.00;
                        try
                        {
                            double overAllTrxTipAmount = getOverallTrxTip(transaction.getTrxPayments());
                            double maxTipPercentage = Double.parseDouble(prefHandler.getSharedPreferenceValue(227));
                            double maxTrxTip = Double.parseDouble(transaction.getTotalAmount()) * maxTipPercentage / 100;
                            // An empty field counts as a tip of zero.
                            if(!enterTipField.getText().toString().isEmpty())
                            {
                                tip = Double.parseDouble(enterTipField.getText().toString());
                            }
                            // A maximum percentage of zero or less turns the limit off. Otherwise
                            // the new tip plus the tips already on the transaction must stay
                            // within the cap. For example, a total of 200 at 15 percent gives a
                            // cap of 30. With 20 already tipped, a tip of 15 makes 35, which is
                            // rejected with an excess of 5.
                            if(maxTipPercentage <= 0 || tip + overAllTrxTipAmount <= maxTrxTip)
                            {
                                listener.onTipEntered(tip);
                                dialog.dismiss();
                            }
                            else
                            {
                                // The first argument is the cap as an amount, not a percentage.
                                // The dialog shows it as the limit.
                                showMaxTipDailogBox(maxTrxTip, tip + overAllTrxTipAmount - maxTrxTip);
                            }
                        }
                        catch (PreferencesHandler.SavePreferencesException savePreferencesException)
                        {
                            savePreferencesException.printStackTrace();
                        }
                    }
                });
            }
        });
        dialog.show();
    }
    private void showMaxTipDailogBox(double maxTipPercentage, double balanceTip)
    {
        TalreroAlertDialog maxTipDBox = new TalreroAlertDialog(this
                , getResources().getString(R.string.tipLimitValidation)
                , "Tip Amount Limit: " + maxTipPercentage + "\nTip amount is higher than the tip limit for this transaction. \nPlease enter a lower tip amount.");
        maxTipDBox.setPositiveButton(R.string.OK
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        maxTipDBox.setCancelable(false);
        maxTipDBox.show();
    }
    /**
     * Sums only positive tip amounts, so zero and negative tips add nothing. Each tip string must
     * parse as a double, or NumberFormatException is thrown.
     */
    private double getOverallTrxTip(List<TrxPayment> trxPayments)
    {
        double totalTipAmount = 0;
        for(int i=0; i<trxPayments.size(); i++)
        {
            TrxPayment trxPayment = trxPayments.get(i);
            double tipAmount = Double.parseDouble(trxPayment.getTipAmount());
            if(tipAmount > 0)
            {
                totalTipAmount += tipAmount;
            }

        }
        return totalTipAmount;
    }
    /**
     * Builds the Ingenico gateway from preferences 201 to 204 and 208. Merchant id, username,
     * password and base URL must all be non-empty. The currency code is passed through without
     * being checked on this path.
     */
    public IngenicoISMP4PaymentGateway getIngenicoISMP4Gateway() throws Exception
    {
        String ingenicoISMP4MerchantId = prefHandler.getSharedPreferenceValue(201);
        String ingenicoISMP4Username = prefHandler.getSharedPreferenceValue(202);
        String ingencioISMP4Password =  prefHandler.getSharedPreferenceValue(203);
        String ingenicoISMP4BaseURL = prefHandler.getSharedPreferenceValue(204);
        String currencyCode = prefHandler.getSharedPreferenceValue(208);
        if(ingenicoISMP4BaseURL.compareTo("") != 0 && ingenicoISMP4MerchantId.compareTo("") != 0 &&
                ingenicoISMP4Username.compareTo("") != 0 && ingencioISMP4Password.compareTo("") != 0)
        {

            // A new Handler is created on each call and bound to the calling thread's Looper, so
            // this must run on a thread that has one.
            creditCardStatusHandler = new Handler();
            return new IngenicoISMP4PaymentGateway(this, creditCardStatusHandler, ingenicoISMP4MerchantId, ingenicoISMP4Username,
                    ingencioISMP4Password, ingenicoISMP4BaseURL, currencyCode);
        }
        else
        {
            // Currency is checked first, so when it is empty its message is reported even if
            // another setting is the one that blocked the gateway.
            if(currencyCode.isEmpty()){
                throw new Exception("Coniguration for currency code not found. Please check");
            }else if(ingenicoISMP4MerchantId.isEmpty()){
                throw new Exception("Configuration for merchant Id not found. Please check");
            }else if (ingenicoISMP4Username.isEmpty()){
                throw new Exception("Configuration for username not found. Please check");
            }else if (ingencioISMP4Password.isEmpty()){
                throw new Exception("Configuration for the password not found. Please check");
            }else if(ingenicoISMP4BaseURL.isEmpty()){
                throw new Exception("Configuration for the site id not found. Please check");
            }else{
                throw new Exception(getResources().getString(R.string.cardConnectConfigNotFoundCaption));
            }
        }
    }
    /**
     * Returns the trimmed value for key. A missing key, JSON null, a blank string and the text
     * "anyType{}" are all treated as absent, and each throws with errorMessage.
     */
    private String getRequiredJsonString(JsonObject jsonObject, String key, String errorMessage) throws Exception {
        if (jsonObject.has(key) && !jsonObject.get(key).isJsonNull()) {
            String value = jsonObject.get(key).getAsString().trim();
            if (!value.isEmpty() && !value.equalsIgnoreCase("anyType{}")) {
                return value;
            }
        }
        throw new Exception(errorMessage);
    }
    /**
     * Callback with the tip accepted in the finalize dialog. It is called only after the tip
     * passes the limit check.
     */
    public interface OnTipEnteredListener
    {
        void onTipEntered(double tipAmount);
    }
}
