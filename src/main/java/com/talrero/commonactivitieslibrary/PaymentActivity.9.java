package com.talrero.commonactivitieslibrary;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.IngenicoISMP4PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCRequestPGWDTO;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import org.ksoap2.serialization.SoapObject;

public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener {

    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;
    private Transaction transaction;
    private PaymentGateway creditCardGateway;
    private String printStatus;
    /**
     * Characters accepted by amount fields: digits, dot and comma.
     */
    private String amountEntryKeypadString = "0123456789.,";




    /** This method will handle the exceptions based on the respective print options.
     *
     * @param exception   pass the respective exception derived from the called activity.
     */
    public void handlePrintException(String exception, String errorCaption) {

        // Each recognised exception name sets printStatus to "A" and shows a dialog whose OK calls
        // callUpdatePayment. Names are matched exactly and case-sensitively, so any other string
        // shows nothing and leaves printStatus unchanged.
        if(exception.equals("ConnectionException")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption),
                    getResources().getString(R.string.unableToPrintCheckDeviceMsg));
            alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    callUpdatePayment();
                }
            });
            alertDialog.show();
        }

        if(exception.equals("PrintException")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption),
                    errorCaption);
            alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    callUpdatePayment();
                }
            });
            alertDialog.show();
        }

        if(exception.equals("Exception")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption),
                    getResources().getString(R.string.exceptionTitle)+errorCaption);
            alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    callUpdatePayment();
                }
            });
            alertDialog.show();
        }
    }


    private void moveToCardScreen(){

        String title = getResources().getString(R.string.orderCreatedSucessMessage);
        String message = getResources().getString(R.string.transactionSavedSuceessMessage) +
                transaction.getTrxId() + ".";
        TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this, title, message);
        // The dialog cannot be cancelled, so the OK button is the only way on to the card screen.
        orderCreatedAlertDBox.setCancelable(false);
        orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent();
                // Starts an activity in another package by its explicit class name. That app must
                // be installed, or startActivity throws ActivityNotFoundException.
                i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.CardActivity");
                startActivity(i);
            }
        });
        orderCreatedAlertDBox.show();
    }

    private void showSettleDialogBox(){

        TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this, getString(R.string.settlementDialogCaption),
                getResources().getString(R.string.transactionSettleMessage));
        orderCreatedAlertDBox.setCancelable(false);
        orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only these two gateway types run a settlement. With any other gateway, Yes just
                // closes the dialog.
                if(creditCardGateway instanceof IngenicoISMP4PaymentGateway){
                    PerformInquireAndCaptureTask inquireAndCaptureTask = new PerformInquireAndCaptureTask();
                    inquireAndCaptureTask.execute(getAuthorizationTrxPayments());
                }
                else if(creditCardGateway instanceof AdyenPaymentGateway){
                    PerformAdyenCcSettlement performAdyenCcSettlement = new PerformAdyenCcSettlement();
                    performAdyenCcSettlement.execute(getAuthorizationTrxPayments());
                }
            }
        });
        orderCreatedAlertDBox.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // An open transaction first has its status changed through this device's MAC id.
                // Otherwise the flow goes straight to the card screen.
                if(transaction.isOpen()){
                    ChangeTrxStatusTask changeTrxStatusTask = new ChangeTrxStatusTask();
                    changeTrxStatusTask.execute(devEnvironment.getMacId());
                }
                else {
                    moveToCardScreen();
                }
            }
        });
        orderCreatedAlertDBox.show();
    }


    /**
     * Receives the tip amount only after it has passed the tip limit check.
     */
    public interface OnTipEnteredListener {
        void onTipEntered(double tipAmount);
    }

    /**
     * Shows the card number, the read-only transaction amount and an editable tip. The listener is
     * called once, with a tip that is within the configured limit.
     */
    private void showTrxFinalizeBox(String cardNumber, double trxAmount, final Transaction transaction, final OnTipEnteredListener listener) {

        LinearLayout.LayoutParams qtyViewParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout alertMainLayout = new LinearLayout(this);
        alertMainLayout.setOrientation(LinearLayout.VERTICAL);

        //Creating Horizontal Layout for Card Number
        LinearLayout rowLayout = new LinearLayout(this);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowParams);

        //Creating the label for creditCardNumber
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

        //Card Number value displayed
        EditText cardNumberField = new EditText(this);
        // The first five characters are dropped, so "ABCDE1234" shows "1234". A card number
        // shorter than five characters throws StringIndexOutOfBoundsException.
        cardNumberField.setText(cardNumber.substring(5));
        cardNumberField.setClickable(false);
        cardNumberField.setFocusable(false);
        cardNumberField.setFocusableInTouchMode(false);
        cardNumberField.setGravity(Gravity.CENTER);
        cardNumberField.setInputType(InputType.TYPE_NULL);

        if (cardNumberField.getParent() != null) {
            ((ViewGroup) cardNumberField.getParent()).removeView(cardNumberField);
        }
        cardNumberField.setLayoutParams(qtyViewParams);          //Linking layout to EditText

        rowLayout.addView(cardNumberField);
        alertMainLayout.addView(rowLayout);

        //Creating Horizontal Layout for Transaction Amount
        LinearLayout rowLayout1 = new LinearLayout(this);
        rowLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //Creating the label for transaction amount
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


        //Transaction Field
        EditText transactionField = new EditText(this);
        // Double.toString shows, for example, 25.5 as "25.5". The field cannot be focused, so it
        // is display only.
        transactionField.setText(Double.toString(trxAmount));
        transactionField.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(7)
        });
        transactionField.setInputType(InputType.TYPE_CLASS_NUMBER);
        transactionField.setKeyListener(DigitsKeyListener.getInstance(amountEntryKeypadString));
        transactionField.setGravity(Gravity.CENTER);
        transactionField.setClickable(false);
        transactionField.setFocusable(false);
        transactionField.setFocusableInTouchMode(false);

        if (transactionField.getParent() != null) {
            ((ViewGroup) transactionField.getParent()).removeView(transactionField);
        }
        transactionField.setLayoutParams(qtyViewParams);                  //Linking layout to EditText
        rowLayout1.addView(transactionField);
        alertMainLayout.addView(rowLayout1);

        LinearLayout rowLayout2 = new LinearLayout(this);
        rowLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
        // Decimal input without the signed flag, so the keyboard offers no minus sign.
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
        finalizeTrxAlert.setView(alertMainLayout);                                             //Adding card number, amount and tip rows to dialog

        // The positive button gets a null listener here and its real click handler is attached in
        // onShow. This keeps the dialog open when a click is made, so it closes only after the tip
        // passes the limit check below.
        finalizeTrxAlert.setPositiveButton("Complete", null);
        final AlertDialog dialog = finalizeTrxAlert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        double tip = 0;
                        try {
                            double overAllTrxTipAmount = getOverallTrxTip(transaction.getTrxPayments());
                            double maxTipPercentage = Double.parseDouble(prefHandler.getSharedPreferenceValue(227));
                            // The limit is a percentage of the transaction total. For example, a
                            // total of 200 at 15 gives 30. With 10 already tipped, a new tip of 25
                            // makes 35, which is 5 over the limit, so the limit dialog opens.
                            double maxTrxTip = (Double.parseDouble(transaction.getTotalAmount())* maxTipPercentage)/100;
                            // An empty tip field counts as a tip of 0.
                            if (!enterTipField.getText().toString().isEmpty()) {
                                tip = Double.parseDouble(enterTipField.getText().toString());
                            }
                            // A percentage of 0 or less turns the tip limit off.
                            if ((maxTipPercentage > 0) && ((tip + overAllTrxTipAmount) > maxTrxTip)) {
                                // The first argument is the tip amount limit, not a percentage.
                                // The finalize dialog stays open so a lower tip can be entered.
                                showMaxTipDailogBox(maxTrxTip, (tip + overAllTrxTipAmount) - maxTrxTip);
                            } else {
                                listener.onTipEntered(tip);
                                dialog.dismiss();
                            }
                        } catch (PreferencesHandler.SavePreferencesException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * OK only closes this box, and the tip dialog underneath stays open.
     */
    private void showMaxTipDailogBox(double maxTipPercentage, double balanceTip) {

        TalreroAlertDialog maxTipDBox = new TalreroAlertDialog(this, getResources().getString(R.string.tipLimitValidation),
                "Tip Amount Limit: " +  maxTipPercentage + "\nTip amount is higher than the tip limit for this transaction. \nPlease enter a lower tip amount.");
        maxTipDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        maxTipDBox.setCancelable(false);
        maxTipDBox.show();
    }

    /**
     * Sums only positive tip amounts, so zero or negative entries are ignored. An empty list gives
     * 0. Every tip string must parse as a double.
     */
    private double getOverallTrxTip(List<TrxPayment> trxPayments) {

        double totalTipAmount = 0;
        for (int i = 0; i < trxPayments.size(); i++) {
            TrxPayment trxPayment = trxPayments.get(i);
            double tipAmount = Double.parseDouble(trxPayment.getTipAmount());
            if (tipAmount > 0) {
                totalTipAmount = totalTipAmount + tipAmount;
            }
        }
        return totalTipAmount;
    }

    /**
     * Returns true when at least one top-level (parent id -1) Authorization has not been cancelled
     * by a VOID or REFUND row whose parent id points to it. Tran codes are matched ignoring case.
     */
    private boolean getIsAmountPaidThroughAuth(List<TrxPayment> trxPaymentList){
        List<TrxPayment> authTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId= new ArrayList<>();
        for(int i=0; i< trxPaymentList.size(); i++){
            TrxPayment trxPayment = trxPaymentList.get(i);
            if(trxPayment.getCcTransactionsPGWDTO() != null) {

                // Only VOID and REFUND rows with a parent id above 1 are collected as cancelling
                // their parent.
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("VOID") && trxPayment.getParentPaymentId() > 1) {
                    voidParentPaymentId.add(trxPayment.getParentPaymentId());
                }
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") && trxPayment.getParentPaymentId() == -1) {
                    authTrxPayments.add(trxPayment);
                }
                if(trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("REFUND")){
                    if(trxPayment.getParentPaymentId() > 1){
                        voidParentPaymentId.add(trxPayment.getParentPaymentId());
                    }
                }
            }
        }
        // After a removal, i is stepped back so the element that shifted into slot i is not
        // skipped. The break stops matching the removed entry a second time.
        for(int i=0; i< authTrxPayments.size(); i++){
            for(int j=0; j< voidParentPaymentId.size(); j++){
                if(voidParentPaymentId.get(j).equals(authTrxPayments.get(i).getPaymentId())){
                    authTrxPayments.remove(i);
                    i--;
                    break;
                }
            }
        }
        if(authTrxPayments.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the top-level Authorization payments of the current transaction that have no VOID or
     * REFUND child, in their original list order. Settlement on the Yes button works on this list.
     */
    private  List<TrxPayment> getAuthorizationTrxPayments(){
        List<TrxPayment> authTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId= new ArrayList<>();

        List<TrxPayment> trxPaymentList = transaction.getTrxPayments();
        for(int i=0; i< trxPaymentList.size(); i++){
            TrxPayment trxPayment = trxPaymentList.get(i);
            if(trxPayment.getCcTransactionsPGWDTO() != null) {

                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("VOID") && trxPayment.getParentPaymentId() > 1) {
                    voidParentPaymentId.add(trxPayment.getParentPaymentId());
                }
                if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") && trxPayment.getParentPaymentId() == -1) {
                    authTrxPayments.add(trxPayment);
                }
                if(trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("REFUND")){
                    if(trxPayment.getParentPaymentId() > 1){
                        voidParentPaymentId.add(trxPayment.getParentPaymentId());
                    }
                }
            }
        }
        for(int i=0; i< authTrxPayments.size(); i++){
            for(int j=0; j< voidParentPaymentId.size(); j++){
                if(voidParentPaymentId.get(j).equals(authTrxPayments.get(i).getPaymentId())){
                    authTrxPayments.remove(i);
                    i--;
                    break;
                }
            }
        }
        return authTrxPayments;
    }

    /**
     * Returns the last TATokenRequest payment in list order that has not been voided or refunded,
     * or null when the payment list is null, empty or has no such entry. Here VOID and
     * TATokenRequest are matched case-sensitively, while REFUND ignores case.
     */
    private TrxPayment getLatestPreAuthTrxPayment(){
        TrxPayment payment = null;
        List<TrxPayment> preAuthTrxPayments = new ArrayList<>();
        List<Integer> voidParentPaymentId= new ArrayList<>();

        List<TrxPayment> trxPaymentList = transaction.getTrxPayments();

        if( trxPaymentList != null && trxPaymentList.size() != 0) {
            for (int i = 0; i < trxPaymentList.size(); i++) {
                TrxPayment trxPayment = trxPaymentList.get(i);
                if (trxPayment.getCcTransactionsPGWDTO() != null) {

                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equals("VOID") && trxPayment.getParentPaymentId() > 1) {
                        voidParentPaymentId.add(trxPayment.getParentPaymentId());
                    }
                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equals("TATokenRequest") && trxPayment.getParentPaymentId() == -1) {
                        preAuthTrxPayments.add(trxPayment);
                    }
                    if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("REFUND")) {
                        if (trxPayment.getParentPaymentId() > 1) {
                            voidParentPaymentId.add(trxPayment.getParentPaymentId());
                        }
                    }
                }
            }
            for (int i = 0; i < preAuthTrxPayments.size(); i++) {
                for (int j = 0; j < voidParentPaymentId.size(); j++) {
                    if (voidParentPaymentId.get(j).equals(preAuthTrxPayments.get(i).getPaymentId())) {
                        preAuthTrxPayments.remove(i);
                        i--;
                        break;
                    }
                }
            }

            if (preAuthTrxPayments.size() > 0) {
                payment = preAuthTrxPayments.get(preAuthTrxPayments.size() - 1);
            }
        }

        return payment;
    }

    /**
     * A payment is pending settlement only when preference 226 is "Y" (any case), the payment has
     * a response id other than -1 and it carries a card DTO. Any other tran code leaves it not
     * pending.
     */
    private boolean getIsSettlementPending(TrxPayment trxPayment) throws PreferencesHandler.SavePreferencesException{
        boolean pending = false;
        if(prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y") && trxPayment.getcCResponseId()!= -1
                && trxPayment.getCcTransactionsPGWDTO() != null) {

            // An Authorization counts as pending only when it has no parent response, meaning a
            // parent response id of -1 or lower.
            if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization") && trxPayment.getCcTransactionsPGWDTO().getParentResponseId() <= -1) {
                pending = true;
            }
            // A TATokenRequest counts as pending only when at least one Authorization in the
            // transaction names this request's response id as its parent.
            if(trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest")){
                List<TrxPayment> preAuthChildTrx = new ArrayList<>();
                List<TrxPayment> allTrxPayments = transaction.getTrxPayments();
                for(TrxPayment payment: allTrxPayments){
                    if(payment.getCcTransactionsPGWDTO() != null) {
                        if (trxPayment.getCcTransactionsPGWDTO().getResponseID() == payment.getCcTransactionsPGWDTO().getParentResponseId() && payment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization")) {
                            preAuthChildTrx.add(payment);
                        }
                    }
                }
               if(preAuthChildTrx.size() > 0){
                   pending = true;
               }
               else{
                   pending = false;
               }
            }
        }
       return pending;
    }

    /**
     * The authorized amount is parsed before the network check, so a non-numeric value fails
     * before anything else happens. The network check comes before any change, so an offline
     * device leaves the payment untouched.
     */
    private void callUpdateTipAmountSoapApi(TrxPayment trxPayment, double tipAmount) throws Exception {
        double authorizeAmount = Double.parseDouble(trxPayment.getCcTransactionsPGWDTO().getAuthorizedAmount());

        if (!Utilities.isNetworkAvailable(this)) {
            throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
        }

        // The tip and the new Capture DTO are written into the in-memory payment before the server
        // call. If the update fails, the payment still holds the capture values.
        trxPayment.setTipAmount(Double.toString(tipAmount));

        // The capture amount is the authorized amount plus the tip. For example, 50.0 authorized
        // and a 5.0 tip gives "55.0".
        CCTransactionsPGWDTO captureCCTrxPGWDTO = new CCTransactionsPGWDTO(trxPayment.getCcTransactionsPGWDTO().getRefNo(), trxPayment.getCcTransactionsPGWDTO().getCardType(), trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(),
                trxPayment.getCcTransactionsPGWDTO().getPurchase(), Double.toString(authorizeAmount + tipAmount), trxPayment.getCcTransactionsPGWDTO().getTokenID(), trxPayment.getCcTransactionsPGWDTO().getUserTraceData(), new Date(),
                trxPayment.getCcTransactionsPGWDTO().getAuthCode(), trxPayment.getCcTransactionsPGWDTO().getTextResponse(), trxPayment.getCcTransactionsPGWDTO().getAcqRefData(),
                trxPayment.getCcTransactionsPGWDTO().getCaptureStatus(), "Capture", trxPayment.getCreditCardNumber(), "", Double.toString(tipAmount));
        trxPayment.setCcTransactionsPGWDTO(captureCCTrxPGWDTO);
        Server server = new Server(this, 60000, 0);
        transaction.updateTipAmount(server, devEnvironment.getMacId(), trxPayment);

    }

    private SoapObject createCCRequestPGW(TrxPayment trxPayment) throws Exception {
        Date transactionDate = new Date();
        prefHandler.getSharedPreferenceValue(72);
        // The request time uses a 24-hour clock in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CCRequestPGWDTO cCRequestPGWDTO = new CCRequestPGWDTO(trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(), simpleDateFormat.format(transactionDate),
                Double.toString(trxPayment.getAmount()), "CREDIT CARD PAYMENT", trxPayment.getReference());

        LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
        mapping.put("CCRequestPGWDTO", new CCRequestPGWDTO());

        // LinkedHashMap keeps the parameters in insertion order.
        LinkedHashMap<String, Object> updateRequestPGWParams = new LinkedHashMap<String, Object>();
        updateRequestPGWParams.put("cCRequestPGWDTO", cCRequestPGWDTO);
        updateRequestPGWParams.put("macAddress", devEnvironment.getMacId());

        SoapObject responseFromWS = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(new Server(this), "UpdateCCRequestPGW", "http://vendor.example/UpdateCCRequestPGW", updateRequestPGWParams, mapping);

        int responseCount = responseFromWS.getPropertyCount();
        // A response with no properties is treated as a failure.
        if (responseCount == 0){
            throw new Exception(getResources().getString(R.string.noResponseWeb));
        }

        return responseFromWS;
    }

}
