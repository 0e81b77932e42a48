package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TableLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.posprinteroverride.TrxPosPrinterOverrideRules.TrxPosPrinterOverrideRulesDTO;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinter.PosPrinterDTOList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules.PosPrintOverrideRuleDTO;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules.PosPrintOverrideRulesList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionDTO;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionsList;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.TrxModifierSet;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener {
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;
    private Transaction transaction;
    private AlertDialog printOverrideOptionAlertObject = null;
    TrxPosPrinterOverrideRulesDTO trxPosPrinterOverrideRulesDTO = null;
    private DataLoadTask mTask;
    TalreroAlertDialog talreroPaymentCompleteAlertDialog;

    /**
     * Stays -1 until a stored customer id is parsed.
     */
    int customerId = -1;
    private TrxLine selectedRowLine = null;


    private class FetchTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.updatingTransaction));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams) param[0];

            try {
                transaction.fetchTrxDetails(new Server(TransactionActivity.this), transactionParams);
            } catch (Exception ex) {
                // The empty-string prefix turns a null exception message into "null". The caller
                // therefore gets "OK" or some text, never null.
                statusMessage = "" + ex.getMessage();
            }

            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismiss only if the dialog is still showing before handing the result on.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleTrxDetailsDisplay(result);
        }
    }

    private void updateTrxLine() {
        if (selectedRowLine != null) {
            for (int i = 0; i < transaction.getLineCount(); i++) {
                // Every line whose guid equals the selected line's guid gets its verification id
                // and name. Nothing happens when no row is selected.
                if (selectedRowLine.getGuid().compareTo(transaction.getLine(i).getGuid()) == 0) {
                    transaction.getLine(i).userVerificationId = selectedRowLine.userVerificationId;
                    transaction.getLine(i).userVerificationName = selectedRowLine.userVerificationName;
                }
            }
        }
    }

    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Pixels divided by density over 160. For example, 100 px at 320 dpi gives 50, and 75 px
        // at 240 dpi gives 50 after truncation.
        int dp = (int) (px / (metrics.densityDpi / 160f));
        return dp;
    }

    public void updateProductPriceAndTotalAmount(String price) throws PreferencesHandler.SavePreferencesException {
        try {

            transaction.setNetAmount(Double.parseDouble(price));
            transaction.setPreTaxAmount(Double.parseDouble(price));
            selectedRowLine.setProductPurchasePrice(Double.parseDouble(price));
            // Net and pre-tax amounts are both set to the same single price. Details are
            // re-fetched only after the line update, so the fetch sees the new price.
            transaction.updateLinePriceAndTotalAmount(selectedRowLine, new Server(TransactionActivity.this), Double.parseDouble(price));

            TransactionParams transactionParams = new TransactionParams(
                    prefHandler.getSharedPreferenceValue(0),      //loginId
                    devEnvironment.getMacId(),                  //mac address
                    false,
                    "",
                    "",
                    -1,
                    "",
                    "",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) //clientTime
            );
            FetchTransactionDetailsTask transactionDetailsTask = new TransactionActivity.FetchTransactionDetailsTask();
            transactionDetailsTask.execute(transactionParams);


        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void addProductWithModifierToOrderTable(TrxLineWithModifier modifier, TableLayout trxLinesGridLayout, boolean isLineDeletable, int productLevel) throws TalreroFormatter.TalreroFormatException {
        // The parent row is added before its modifiers, so rows come out depth first. A product is
        // at level 0, its modifier at 1, and that modifier's modifier at 2.
        trxLinesGridLayout.addView(getTrxTableRow(modifier, productLevel, isLineDeletable));

        if (modifier.getModifierSetList() != null) {
            ArrayList<TrxModifierSet> childProductModSetsList = modifier.getModifierSetList();
            fetchChildModifierToPopulateInOrderTable(childProductModSetsList, trxLinesGridLayout, productLevel + 1);
        }
    }

    private void fetchChildModifierToPopulateInOrderTable(ArrayList<TrxModifierSet> childProductModSetsList, TableLayout trxLinesGridLayout, int productLevel) throws TalreroFormatter.TalreroFormatException {
        // A null modifier set list adds no rows.
        for (int modSetIterator = 0; childProductModSetsList != null && modSetIterator < childProductModSetsList.size(); modSetIterator++) {
            TrxModifierSet childModifierSet = childProductModSetsList.get(modSetIterator);
            for (int childModIterator = 0; childModIterator < childModifierSet.getSelectedModifiers().size(); childModIterator++) {

                TrxLineWithModifier childProduct = (TrxLineWithModifier)childModifierSet.getSelectedModifiers().get(childModIterator);
                boolean isLineDeletable = true;
                // Mandatory modifiers and already saved lines are shown as not deletable.
                if (childModifierSet.isMandatoryModifier(childModIterator) || childProduct.isSavedLine()) {
                    isLineDeletable = false;
                }

                addProductWithModifierToOrderTable(childProduct, trxLinesGridLayout, isLineDeletable, productLevel);
            }
        }
    }
    public void moveToWaiverMappingScreen(String selectedTrxMethod) {
        Intent intent = new Intent(TransactionActivity.this, WaiverMappingActivity.class);
        // This runs before the transaction is put in the intent, so the extra carries the
        // converted lists.
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        intent.putExtra("SELECTED_TRX_METHOD", selectedTrxMethod);
        // The result returns to onActivityResult with request code 4.
        startActivityForResult(intent, 4);
    }
    public void performSaveOrderAndGetTransactionCall(String selectedTrxMethod) throws Exception {
        // A negative transaction id with an order type group below -1 goes to waivers or payment
        // without a server save. Every other case saves the order first. A non-numeric id throws
        // NumberFormatException out of this method.
        if (Integer.parseInt(transaction.getTrxId()) < 0 && transaction.getOrderTypeGroupId() < -1) {
            if (transaction.validateWaiverSetToNavigateToWaiverMappingScreen()) {
                moveToWaiverMappingScreen(selectedTrxMethod);
            } else {
                callPaymentActivity();
            }
        } else {
            TransactionParams transactionParams = new TransactionParams(
                    devEnvironment.getMacId(),      //mac address
                    prefHandler.getSharedPreferenceValue(0),                  //loginId
                    true,
                    "",
                    "",
                    "",
                    "",
                    -1,
                    "",
                    -1,
                    "",
                    "",
                    "",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) //clientTime
            );
            // Payments are cleared before the save-order task runs.
            transaction.setTrxPayments(null);
            setCustomerIdToTranscationParams(transactionParams);
            SaveOrderForWaiverProducts saveOrderDetailsTask = new SaveOrderForWaiverProducts(selectedTrxMethod);
            saveOrderDetailsTask.execute(
                    prefHandler.getSharedPreferenceValue(5),
                    transactionParams           //transactionParams
            );

        }


    }

    private void showExceptionDialog(String exceptionTitle, String exceptionMessage) {
        TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, exceptionTitle, exceptionMessage);
        talreroAlertDialog.show();
    }

    private void cancelRunningTask() {
        if (mTask != null) {
            mTask.cancel();
            // Nulled so a second call does nothing.
            mTask = null;
        }
    }
    public void checkDueAmountAndProceedForTrasnaction(String selectedTrxOption) throws Exception {
        if (selectedTrxOption.equalsIgnoreCase("COMPLETE"))
        {

            // Any nonzero balance, positive or negative, opens payment. "0.00" parses to 0.0 and
            // counts as settled.
            if (Double.parseDouble(transaction.getBalanceAmount())!=0)
            {
                callPaymentActivity();

            }
            else
            {
                boolean amountPaidThroughAuth=getIsAmountPaidThroughAuth(transaction.getTrxPayments());
                // With a zero balance, auth-paid payments and preference 226 set to "Y", COMPLETE
                // shows the settle dialog. PAYMENT reopens the payment activity instead.
                if (amountPaidThroughAuth&&prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y"))
                {
                    showSettleDialogBox();
                }
                else
                {

                    saveTransaction(  prefHandler.getSharedPreferenceValue(0),    //loginId
                            devEnvironment.getMacId());

                }


            }
        }
        // These are separate ifs, not else-ifs, but the option strings differ, so at most one
        // branch runs per call.
        if (selectedTrxOption.equalsIgnoreCase("SAVE"))
        {
            callSaveOrderDetailsTask();
        }
        if (selectedTrxOption.equalsIgnoreCase("EXACT TENDER"))
        {
            handleExactTenderPayment(prefHandler.getSharedPreferenceValue(0),    //loginId
                    devEnvironment.getMacId());

        }
        if (selectedTrxOption.equalsIgnoreCase("PAYMENT"))
        {

            if (Double.parseDouble(transaction.getBalanceAmount())!=0)
            {
                callPaymentActivity();

            }
            else
            {
                boolean amountPaidThroughAuth=getIsAmountPaidThroughAuth(transaction.getTrxPayments());
                if (amountPaidThroughAuth&&prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y"))
                {
                    callPaymentActivity();
                }

                else
                {
                    // Under PAYMENT a settled transaction is saved only after the user confirms. A
                    // preference failure during that save is only printed.
                    talreroPaymentCompleteAlertDialog = new TalreroAlertDialog(this, "Payment Completed", "Press OK To Complete Transaction");
                    talreroPaymentCompleteAlertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                saveTransaction(  prefHandler.getSharedPreferenceValue(0),    //loginId
                                        devEnvironment.getMacId());
                            } catch (PreferencesHandler.SavePreferencesException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    talreroPaymentCompleteAlertDialog.show();
                }
            }
        }
    }

    private void clearRegisterdCustomerNameFromSharedPreference() {
        try {
            prefHandler.saveSharedPrefProperty(217, "");
            // The customer id is reset to -1 between the two preference writes. Any failure is
            // ignored.
            transaction.setCustomerId(-1);
            prefHandler.saveSharedPrefProperty(126, "");
        } catch (Exception e) {
        }
    }
    private void checkRecieptTypeToBePrinted() throws Exception {
        // The registered customer is cleared before printing only for order type groups above -1.
        if (transaction.getOrderTypeGroupId() > -1) {
            clearRegisterdCustomerNameFromSharedPreference();
        }
        printReciepts();
    }
    private void printReciepts() throws Exception {
        String receiptWidthString = prefHandler.getSharedPreferenceValue(219);
        // With no receipt width configured, the print button state is updated and no print task
        // starts.
        if (receiptWidthString.equals("")) {
            handlePrintButtonStatus();
            throw new Exception(getResources().getString(R.string.configPrinterMessage));
        }
        String printerBluetoothMacAddress = "";
        try {
            String adyenManufacturerLookupString = prefHandler.getSharedPreferenceValue(229);
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            ArrayList<String> lookupGsonData = new Gson().fromJson(adyenManufacturerLookupString, type);
            if (lookupGsonData.contains(Build.MANUFACTURER)) {
                // A fixed address replaces the stored one when the device manufacturer is in the
                // JSON list read from preference 229. Preference 60 is not read in that case.
                printerBluetoothMacAddress = "AA:BB:CC:DD:EE:FF";
            } else {
                printerBluetoothMacAddress = prefHandler.getSharedPreferenceValue(60);
                if ("".equals(printerBluetoothMacAddress)) {
                    // This throw is caught below, so an empty stored address goes to the same
                    // fallback as a missing or malformed lookup. Gson returns null for an empty
                    // string, so contains() fails and also lands there.
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            // Lookup missing or no printer address stored: fall back to the selected printer type
            String selectedPrinter = prefHandler.getSharedPreferenceValue(218);
            if ("Adyen".equalsIgnoreCase(selectedPrinter)) {
                printerBluetoothMacAddress = "AA:BB:CC:DD:EE:FF";
            } else {
                printerBluetoothMacAddress = prefHandler.getSharedPreferenceValue(60);
            }
        }
        PrintTrxReceiptTask printTrxReceiptTask = new PrintTrxReceiptTask();
        // The arguments are transaction id, device MAC, printer address, receipt width and the
        // string "-1".
        printTrxReceiptTask.execute(transaction.getTrxId(),
                devEnvironment.getMacId(),
                printerBluetoothMacAddress,
                receiptWidthString, String.valueOf(-1));
    }
    private ArrayAdapter<PosPrinterOverrideOptionDTO> getPosPrinterOverrideOptionAdapter(ArrayList<PosPrinterOverrideOptionDTO> posPrinterOverrideOptionDTOList, View.OnClickListener posPrinterOptionClickListener) {
        // The layout resource -1 is never inflated because getView builds each view itself.
        return new ArrayAdapter<PosPrinterOverrideOptionDTO>(TransactionActivity.this, -1, posPrinterOverrideOptionDTOList) {
            @NonNull
            @Override
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                Button posPrinterOverrideOptionButton = new Button(TransactionActivity.this);
                // Each option button shows up to four lines and truncates longer names with an
                // ellipsis.
                posPrinterOverrideOptionButton.setLines(4);
                posPrinterOverrideOptionButton.setEllipsize(TextUtils.TruncateAt.END);
                // The tag carries the option DTO that the click listener reads back with getTag().
                posPrinterOverrideOptionButton.setTag(posPrinterOverrideOptionDTOList.get(position));
                posPrinterOverrideOptionButton.setText(posPrinterOverrideOptionDTOList.get(position).getOptionName());
                posPrinterOverrideOptionButton.setOnClickListener(posPrinterOptionClickListener);
                return posPrinterOverrideOptionButton;
            }
        };
    }

    private GridView createGridView(int columnsinGrid) {
        GridView gridView = new GridView(TransactionActivity.this);
        gridView.setLayoutParams(new AbsListView.LayoutParams(GridView.LayoutParams.FILL_PARENT, GridView.LayoutParams.WRAP_CONTENT));
        gridView.setNumColumns(columnsinGrid);
        return gridView;
    }
    public void applyExactTenderAndSaveTransaction(PaymentModeDTO cashPaymentMode) throws Exception {
        // The current balance is passed for both amount arguments. Only the payment mode id is
        // taken from the cash mode; the name is the exact-tender string.
        transaction.applyPayment(new PaymentModeDTO(cashPaymentMode.getPaymentModeId(), getResources().getString(R.string.exactTender), true, false, false, -1, false, null), "", prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(), Double.parseDouble(transaction.getBalanceAmount()), Double.parseDouble(transaction.getBalanceAmount()));
        saveTransaction(prefHandler.getSharedPreferenceValue(0),    //loginId
                devEnvironment.getMacId());
    }
    private void setCustomerIdToTranscationParams(TransactionParams transcationParams) {
        try {
            String customerIdInString = prefHandler.getSharedPreferenceValue(126);
            // An empty preference leaves the params unchanged. Text such as "42" sets both the
            // field and the params to 42. Non-numeric text sets only the params to -1, and the
            // field keeps its old value.
            if (!customerIdInString.equals("")) {
                customerId = Integer.parseInt(customerIdInString);
                transcationParams.setCustomerId(customerId);
            }
        } catch (Exception e) {
            transcationParams.setCustomerId(-1);
        }
    }
    private void validatePrinterOverrideOptionsBeforeTransactionSave(final String loginId, final String macAddress, final PaymentModeDTO cashPaymentMode, final String selectedOption) throws Exception {
        try {
            // When the order type group id is -1 or lower this method does nothing at all. It
            // shows no dialog and never calls checkDueAmountAndProceedForTrasnaction.
            if (transaction.getOrderTypeGroupId() > -1) {
                String posPrinterGSONString = prefHandler.getSharedPreferenceValue(214);
                PosPrinterDTOList posPrinterDTOList = new PosPrinterDTOList(posPrinterGSONString);
                if (posPrinterDTOList.getPosPrinterDTOList().size() <= 0) {
                    throw new Exception(getResources().getString(R.string.posPrintersException));
                }

                // Declared final so the click listener below can use it.
                final int posPrinterId = posPrinterDTOList.getPOSPrinterIdFromOrderGroupId(transaction.getOrderTypeGroupId());

                String printerOverrideOptionGSONString = prefHandler.getSharedPreferenceValue(216);
                if (printerOverrideOptionGSONString.equals("")) {
                    throw new Exception(getResources().getString(R.string.posPrinterOverrideOptionsException));
                }
                PosPrinterOverrideOptionsList posPrinterOverrideOptionsList = new PosPrinterOverrideOptionsList(printerOverrideOptionGSONString);

                if (posPrinterOverrideOptionsList.getPosPrinterOverrideOptionDTOList().size() <= 0) {
                    throw new Exception(getResources().getString(R.string.posPrinterOverrideOptionsException));
                }

                View.OnClickListener posPrinterOptionClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            PosPrinterOverrideOptionDTO posPrinterOverrideOptionDTO = (PosPrinterOverrideOptionDTO) view.getTag();
                            PosPrintOverrideRuleDTO posPrintOverrideRuleDTO;
                            String posPrinterOverrideRuleGsonString = prefHandler.getSharedPreferenceValue(215);
                            PosPrintOverrideRulesList posPrintOverrideRulesList = new PosPrintOverrideRulesList(posPrinterOverrideRuleGsonString);
                            // With no stored rules, a tap does nothing and the options dialog
                            // stays open.
                            if (posPrintOverrideRulesList.getPosPrintOverrideRuleDTOList().size() > 0) {
                                posPrintOverrideRuleDTO = posPrintOverrideRulesList.getTrxPosPrinterOverrideRules(posPrinterId, posPrinterOverrideOptionDTO);
                                // The rule record gets id -1 and the current transaction id. The
                                // dialog is dismissed before the update task starts, which
                                // receives selectedOption to continue with.
                                trxPosPrinterOverrideRulesDTO = new TrxPosPrinterOverrideRulesDTO(-1, Integer.parseInt(transaction.getTrxId()), posPrinterId, posPrinterOverrideOptionDTO.getPosPrinterOverrideOptionId(), posPrintOverrideRuleDTO.getPosPrinterOverrideRuleId(), posPrintOverrideRuleDTO.getOptionItemCode());
                                printOverrideOptionAlertObject.dismiss();
                                UpdateTrxPosPrinterOverrideRules updateTrxPosPrinterOverrideRules = new UpdateTrxPosPrinterOverrideRules();
                                updateTrxPosPrinterOverrideRules.execute(trxPosPrinterOverrideRulesDTO,selectedOption);
                            }
                        } catch (Exception e) {
                            printOverrideOptionAlertObject.hide();
                            TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.printerRulesOverrideException), e.getMessage());
                            talreroAlertDialog.show();
                        }
                    }
                };
                GridView gridView = createGridView(2);
                gridView.setAdapter(getPosPrinterOverrideOptionAdapter(posPrinterOverrideOptionsList.getPosPrinterOverrideOptionDTOList(), posPrinterOptionClickListener));
                TalreroAlertDialog posOverrideOptionsAlert = new TalreroAlertDialog(this, getResources().getString(R.string.posPrintOverrideOptions), "");
                posOverrideOptionsAlert.setView(gridView);
                posOverrideOptionsAlert.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // The dialog cannot be dismissed by back or an outside touch. It closes through
                // the Close button, a handled option tap, or hide() on failure.
                posOverrideOptionsAlert.setCancelable(false);
                // Kept in a field so the option click listener can dismiss or hide this dialog.
                printOverrideOptionAlertObject = posOverrideOptionsAlert.create();
                printOverrideOptionAlertObject.show();
            }
        } catch (Exception e) {
            // Without configured override options the transaction goes on as usual
            if (e.getMessage().equals(getResources().getString(R.string.posPrinterOverrideOptionsException))) {
                checkDueAmountAndProceedForTrasnaction(selectedOption);
            } else {
                TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.trxPosPrintOverrideRuleFailed), e.getMessage());
                talreroAlertDialog.show();
            }
        }
    }

    private void handleStatusChangeDisplay(String result) {
        try {
            closeCurrentAlertOnScreen();
            // Any result other than "OK" is shown as a failure in the dialog below.
            if (result.compareTo("OK") != 0) {
                throw new Exception("Transaction status not changed to PENDING " + result);
            } else {
                // An "OK" result for a transaction that is not pending shows no dialog but still
                // clears the customer.
                if (transaction.isPending() && result.compareTo("OK") == 0) {
                    String title = getResources().getString(R.string.orderCreatedSucessMessage);
                    String message = getResources().getString(R.string.transactionSavedSuceessMessage) + transaction.getTrxId() + ".";

                    TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this, title, message);
                    orderCreatedAlertDBox.setCancelable(false);
                    orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent();
                                    // Explicit package and class name, so only CardActivity is
                                    // started.
                                    i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
                                    startActivity(i);
                                }

                            });
                    orderCreatedAlertDBox.show();
                }


                // The customer is cleared as soon as the dialog is shown, not when OK is pressed.
                clearRegisterdCustomerNameFromSharedPreference();
            }
        } catch (Exception e) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(this, getResources().getString(R.string.updateTrxDataFail), "" + e.getMessage());
            transactionDBox.show();
        }
    }
}
