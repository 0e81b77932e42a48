package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.transaction.DiscountsSummaryDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.user.User;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener {
    private Transaction transaction;
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;
    private String printStatus;
    private User user;
    private HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys;

    public String reprint_none = "No_Reprint";

    /**
     * Finishes a save or complete call. Any response other than "OK" drops the last failed payment
     * and shows the raw response. On "OK" the after-save buttons are shown, line checkboxes are
     * disabled, and the survey step runs, which ends in printing.
     */
    private void handleSaveTrxDisplay(String serverResponse) {
        try {
            // The grid is redrawn and the open alert closed before the response is checked, so
            // both happen on failure as well.
            handleTrxGridDisplay();
            closeCurrentAlertOnScreen();
            if (serverResponse.compareTo("OK") != 0) {
                // The payment the server rejected is removed from the transaction before the error
                // is raised.
                transaction.removeLastFailedPayment();
                // The catch shows serverResponse itself, not the exception message.
                throw new Exception(serverResponse);
            }
            TextView trxDetailsTV = (TextView) findViewById(R.id.labelTrxStatus);
            String responseMessage = getResources().getString(R.string.TransactionSavedMsg) + " " + transaction.getTrxId();
            trxDetailsTV.setVisibility(View.VISIBLE);
            trxDetailsTV.setText(responseMessage);

            // A KOT/KDS print failure does not undo the save; it only adds an alert on top of the
            // saved state.
            if (transaction.didPrintKotKDSFail()) {
                TalreroAlertDialog printKotKDSFailed = new TalreroAlertDialog(this,
                        getResources().getString(R.string.printKOTFail), "" + transaction.getPrintKotKDSStatus());
                printKotKDSFailed.show();
            }
            RelativeLayout trxPriorSaveButtons = (RelativeLayout) findViewById(R.id.buttonLayoutPriorSave);
            trxPriorSaveButtons.setVisibility(View.GONE);
            LinearLayout trxPendingButtons = (LinearLayout) findViewById(R.id.buttonLayoutPendingTrx);
            trxPendingButtons.setVisibility(View.GONE);
            LinearLayout trxPostSaveButtons = (LinearLayout) findViewById(R.id.buttonLayoutAfterSave);
            trxPostSaveButtons.setVisibility(View.VISIBLE);

            // In customer mode the go-back button stays hidden after a save.
            if (devEnvironment.isCustomerMode()) {
                Button goBackButton = (Button) findViewById(R.id.trxGoBackButton);
                goBackButton.setVisibility(View.GONE);
            }

            disableLineCheckBoxes();
            // Printing is started from the survey step, so it always waits for the survey update
            // to answer.
            handleUpdateSurvey();
            clearRegisterdCustomerNameFromSharedPreference();
        } catch (Exception e) {
            TalreroAlertDialog trxSaveCallResultDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.TrxServerCallCaption), serverResponse);
            trxSaveCallResultDBox.show();

        }
    }

    /**
     * Surveys are posted only when the preference reads "Y" and at least one answer exists. Every
     * other path goes straight on as if the update returned "OK", including a failed preference
     * read, which keeps the default "N".
     */
    private void handleUpdateSurvey() {
        String customerFeedbackEnabled = "N";
        try {
            customerFeedbackEnabled = this.prefHandler
                    .getSharedPreferenceValue(127);
        } catch (PreferencesHandler.SavePreferencesException e) {
            //ignore the preference
        }

        if (customerFeedbackEnabled.compareTo("Y") == 0) {
            if (answeredSurveys != null && answeredSurveys.size() > 0) {
                updateSurveyDetails(answeredSurveys, transaction.getTrxId());
            } else {
                handleUpdateSurveyResponse("OK");
            }
        } else {
            handleUpdateSurveyResponse("OK");
        }
    }

    private void updateSurveyDetails(HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys, String trxId) {
        UpdateSurveyTask updateSurveyTask = new UpdateSurveyTask();
        updateSurveyTask.execute(answeredSurveys, trxId);
    }

    /**
     * Printing runs whether or not the survey update succeeded. On failure the dialog is not
     * cancelable, so printing waits until OK is pressed.
     */
    private void handleUpdateSurveyResponse(String status) {
        try {
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            }
            //remove answered surveys from previous trx if any else it will be posted again
            if (answeredSurveys != null) {
                answeredSurveys.clear();
            }
            handlePrint();
        } catch (Exception e) {
            TalreroAlertDialog updateSurveyFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.orderSaveFail), "" + e.getMessage());
            updateSurveyFailed.setCancelable(false);
            updateSurveyFailed.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    handlePrint();
                }
            });
            updateSurveyFailed.show();
        }
    }

    /**
     * Auto-print applies only to transactions that are no longer open. The printer address comes
     * from the manufacturer lookup list first. The selected-printer check decides instead if the
     * list cannot be read or parsed, if the stored address is empty, or if anything else throws.
     */
    private void handlePrint() {
        if (!transaction.isOpen()) {
            String printerMac;
            try {
                String printerName = this.prefHandler.getSharedPreferenceValue(69);
                try {
                    String adyenManufacturerLookupString = this.prefHandler.getSharedPreferenceValue(229);
                    Type type = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    // Gson returns null for a null or empty string; contains then throws and the
                    // fallback below decides.
                    ArrayList<String> lookupGsonData = new Gson().fromJson(adyenManufacturerLookupString, type);
                    String s = android.os.Build.MANUFACTURER;
                    if (lookupGsonData.contains(android.os.Build.MANUFACTURER)) {
                        //Adyen
                        printerMac = "AA:BB:CC:DD:EE:FF";
                    } else {
                        printerMac = this.prefHandler.getSharedPreferenceValue(60);
                        // An empty stored address is turned into an exception so the
                        // selected-printer check still gets a chance to pick the fixed address.
                        if ("".equals(printerMac)) {
                            throw new Exception();
                        }
                    }
                } catch (Exception e) {
                    String selectedPrinter = this.prefHandler.getSharedPreferenceValue(218);
                    if ("Adyen".equalsIgnoreCase(selectedPrinter)) {
                        printerMac = "AA:BB:CC:DD:EE:FF";
                    } else {
                        printerMac = this.prefHandler.getSharedPreferenceValue(60);
                    }
                }
                Button printButton = (Button) findViewById(R.id.printTrxInfoButton);
                // Printing goes ahead when printerName is "NONE". Otherwise it needs a non-empty
                // address, an enabled print button and printStatus other than "N". Then "Y" prints
                // at once and "A" asks first; any other value does nothing.
                if ((printerName.compareTo("NONE") == 0) || ((printerMac.compareTo("") != 0) && printButton.isEnabled() && (this.printStatus.compareTo("N") != 0))) {
                    if (printStatus.compareTo("Y") == 0) {
                        // performClick runs the button's own handler, so auto-print follows the
                        // same path as a manual press.
                        printButton.performClick();
                    } else if (printStatus.compareTo("A") == 0) {
                        TalreroAlertDialog printConfirmationPrompt = new TalreroAlertDialog(this, getResources().getString(R.string.transactionPrint), getResources().getString(R.string.transactionPrintMesaage));
                        printConfirmationPrompt.setCancelable(false);
                        printConfirmationPrompt.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                handlePrintTrxReceipt(printButton);
                            }
                        });
                        printConfirmationPrompt.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // Declining still calls handlePrintButtonStatus, as the reprint
                                // prompt does.
                                handlePrintButtonStatus();
                            }
                        });
                        printConfirmationPrompt.show();
                    }
                }
            } catch (PreferencesHandler.SavePreferencesException e) {
                TalreroAlertDialog printFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.prefsFetchFailedCaption), getResources().getString(R.string.autoPrintReciptFailMessage) + e.getMessage());
                printFailedAlert.show();
            } catch (Exception e) {
                TalreroAlertDialog printFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.printFail), getResources().getString(R.string.printReciptFailMessage) + e.getMessage());
                printFailedAlert.show();
            }
        }
    }

    /**
     * Orders with waiver-enabled products go through the full save-and-get-transaction call. All
     * others are saved as pending orders without payments.
     */
    public void handleSaveButtonClick(View view) {
        try {
            performPreSaveValidation();
            if (transaction.getWaiverEnabledProductsAdded()) {
                performSaveOrderAndGetTransactionCall("SAVE");
            } else {
                //create a task and saves a pending order Status
                callSaveOrderDetailsTask();
            }
        } catch (Exception ex) {
            TalreroAlertDialog orderSaveFailedDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.orderSaveFail), "" + ex.getMessage());
            orderSaveFailedDBox.show();
        }
    }

    /**
     * Payments are cleared before the call so none are sent with the pending order. The timestamp
     * is local device time with no zone or milliseconds.
     */
    public void callSaveOrderDetailsTask() throws Exception {
        TransactionParams transactionParams = new TransactionParams(devEnvironment.getMacId()
                , this.prefHandler.getSharedPreferenceValue(0)
                , true, "", "", "", "", -1, "", -1, "", "", "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        //clear trx payment for save order call
        transaction.setTrxPayments(null);
        setCustomerIdToTranscationParams(transactionParams);
        SaveOrderDetailsTask saveOrderDetailsTask = new SaveOrderDetailsTask();
        // The value under key 5 is passed to the task here; handleGoHome blanks the same key on
        // exit.
        saveOrderDetailsTask.execute(prefHandler.getSharedPreferenceValue(5), transactionParams);
    }

    /**
     * Completes only when waiver products were added, the transaction already has an id above -1,
     * or an order-type group is set. Otherwise nothing happens and no message is shown. A
     * non-numeric trx id makes parseInt throw, which shows the failure dialog.
     */
    public void handleCompleteButtonClick(View view) {
        try {
            performPreSaveValidation();
            if (transaction.getWaiverEnabledProductsAdded() ||
                    Integer.parseInt(transaction.getTrxId()) > -1 ||
                    transaction.getOrderTypeGroupId() > -1) {
                performSaveOrderAndGetTransactionCall("COMPLETE");
            }
        } catch (Exception ex) {
            TalreroAlertDialog orderSaveFailedDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.trxCompleteFailed), "" + ex.getMessage());
            orderSaveFailedDBox.show();
        }
    }

    /**
     * Unlike handleSaveTrxDisplay, a saved order is followed by no survey or print step.
     */
    private void handleSaveOrderDisplay(String serverResponse) {
        closeCurrentAlertOnScreen();
        if (serverResponse.compareTo("OK") == 0) {
            TextView trxDetailsTV = (TextView) findViewById(R.id.labelTrxStatus);
            String title = getResources().getString(R.string.orderCreatedSucessMessage);
            String message = getResources().getString(R.string.transactionSavedSuceessMessage)
                    + transaction.getTrxId() + ".";
            if (transaction.didPrintKotKDSFail()) {
                message = message + "\n" + getResources().getString(R.string.printKOTFail) + transaction.getPrintKotKDSStatus();
            }
            trxDetailsTV.setVisibility(View.VISIBLE);
            trxDetailsTV.setText(message);
            TalreroAlertDialog orderCreatedAlertDBox = new TalreroAlertDialog(this, title, message);
            orderCreatedAlertDBox.setCancelable(false);
            orderCreatedAlertDBox.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK on the non-cancelable dialog clicks the cancel button, so its handler
                    // decides where the screen goes next.
                    Button trxCancelButton = (Button) findViewById(R.id.cancelTrxButton);
                    trxCancelButton.performClick();
                }
            });
            orderCreatedAlertDBox.show();
            RelativeLayout trxPriorSaveButtons = (RelativeLayout) findViewById(R.id.buttonLayoutPriorSave);

            trxPriorSaveButtons.setVisibility(View.GONE);
            LinearLayout trxPostSaveButtons = (LinearLayout) findViewById(R.id.buttonLayoutAfterSave);
            trxPostSaveButtons.setVisibility(View.VISIBLE);
            disableLineCheckBoxes();
            clearRegisterdCustomerNameFromSharedPreference();
        } else {
            TalreroAlertDialog trxSaveCallResultDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.TrxServerCallCaption), serverResponse);
            trxSaveCallResultDBox.show();
        }
    }

    public void handleCancelTransaction(View currentView) {
        handleGoHome(currentView);
    }

    /**
     * Goes back to products without performPreExitOperation, unlike handleBackToProduct.
     */
    public void handleClearCardTrxDetails(View currentView) {
        this.releaseBarcodeReader();
        clearRegisterdCustomerNameFromSharedPreference();
        playButtonSound();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ProductsActivity");
        startActivity(i);
        finish();
    }

    /**
     * Blanks key 5 and the registered customer name before leaving. If the target activity is
     * already in the back stack, CLEAR_TOP finishes the activities above it, this one included.
     */
    public void handleGoHome(View currentView) {
        try {
            playButtonSound();
            releaseBarcodeReader();
            performPreExitOperation();
            this.prefHandler.saveSharedPrefProperty(5, "");
            clearRegisterdCustomerNameFromSharedPreference();
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //Re login is Enabled
            //Return to Login Activity
            if (user != null && user.loginRequiredForEachTrx()) {
                i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LoginActivity");
            } else {
                i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
            }
            startActivity(i);
        } catch (Exception ex) {
            TalreroAlertDialog productListDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.TransactionExitCaption),
                    getResources().getString(R.string.TransactionExitMsg) +
                            ex.getMessage());
            productListDBox.show();
        }
    }

    public void handleBackToProduct(View currentView) {
        playButtonSound();
        releaseBarcodeReader();
        performPreExitOperation();
        clearRegisterdCustomerNameFromSharedPreference();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ProductsActivity");
        startActivity(i);
        finish();
    }

    /**
     * Buttons are disabled first so a second press cannot start another print;
     * handlePrintException enables them again.
     */
    public void handlePrintTrxReceipt(View currentView) {
        try {
            playButtonSound();
            changeAfterSaveLytBtnStatus(false, false, false);
            // "No_Reprint" and any value other than "ASK_FOR_REPRINT" print directly.
            if (reprint_none.compareTo("No_Reprint") == 0) {
                checkRecieptTypeToBePrinted();
            } else if (reprint_none.equals("ASK_FOR_REPRINT")) {
                AlertDialog.Builder rePrintTranscationReciept = new AlertDialog.Builder(this);
                rePrintTranscationReciept.setCancelable(false);
                rePrintTranscationReciept.setTitle(getResources().getString(R.string.rePrintTranscationRecieptTitle));
                rePrintTranscationReciept.setMessage(getResources().getString(R.string.rePrintTranscationRecieptMessage));
                rePrintTranscationReciept.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int arg1) {
                        try {
                            checkRecieptTypeToBePrinted();
                        } catch (Exception e) {
                            TalreroAlertDialog printFailedAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.reprintFailMessage), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                            printFailedAlert.show();
                        }
                    }
                });
                rePrintTranscationReciept.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        handlePrintButtonStatus();
                    }
                });
                rePrintTranscationReciept.show();
                // show does not block, so the flag is reset as soon as the prompt appears. The
                // next call prints without asking, whatever the answer was.
                reprint_none = "No_Reprint";
            } else {
                checkRecieptTypeToBePrinted();
            }
        } catch (Exception e) {
            TalreroAlertDialog printFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.initailPrintFail), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            printFailedAlert.show();
        }
    }

    private void changeAfterSaveLytBtnStatus(Boolean goHomeBtnStatus, Boolean goBackBtnStatus, Boolean printBtnStatus) {
        Button goHome = (Button) findViewById(R.id.goHomeButton);
        Button goBack = (Button) findViewById(R.id.trxGoBackButton);
        Button print = (Button) findViewById(R.id.printTrxInfoButton);
        goHome.setEnabled(goHomeBtnStatus);
        goBack.setEnabled(goBackBtnStatus);
        print.setEnabled(printBtnStatus);
    }

    public void handleAddExtraProducts(View currentView) {
        this.releaseBarcodeReader();
        Intent i = new Intent();
        i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.ProductsActivity");
        transaction.convertListToGson();
        i.putExtra("Answered survey", answeredSurveys);
        i.putExtra("Transaction", transaction);
        startActivity(i);
        finish();
    }

    /**
     * Removes checked product lines first, then checked discounts. A row tag that is an ArrayList
     * removes that group of lines together; otherwise the tag is a single TrxLine removed by guid.
     * An error in the first loop returns before any discount is touched.
     */
    public void handleRemoveExtraProducts(View currentView) {
        boolean isLineDeleted = false;
        TableLayout trxLinesGridLayout = (TableLayout) findViewById(R.id.tableLayoutTrxLines);
        TableLayout trxDetailsGridLayout = (TableLayout) findViewById(R.id.tableLayoutTrxDetails);
        int rIterator;
        try {
            // Rows are only read, not removed, during the loop, so the index walk stays valid
            // while lines leave the transaction.
            for (rIterator = 0; rIterator < trxLinesGridLayout.getChildCount(); rIterator++) {
                TableRow row = (TableRow) trxLinesGridLayout.getChildAt(rIterator);
                View view = row.getChildAt(0);
                if (view instanceof CheckBox) {
                    if (((CheckBox) view).isChecked()) {
                        Object rowTag = row.getTag();
                        if (rowTag instanceof ArrayList) {
                            transaction.removeLines((ArrayList) rowTag);
                            isLineDeleted = true;
                        } else {
                            transaction.removeLine(((TrxLine) rowTag).getGuid());
                            isLineDeleted = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog removeProductFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.removeProductsFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            removeProductFailedAlert.show();
            return;
        }
        try {
            for (rIterator = 0; rIterator < trxDetailsGridLayout.getChildCount(); rIterator++) {
                TableRow row = (TableRow) trxDetailsGridLayout.getChildAt(rIterator);
                View view = row.getChildAt(0);
                if (view instanceof CheckBox) {
                    if (((CheckBox) view).isChecked() && row.getTag() != null && row.getTag() instanceof DiscountsSummaryDTO) {
                        DiscountsSummaryDTO discountsSummaryDTO = ((DiscountsSummaryDTO) row.getTag());
                        isLineDeleted = transaction.removeDiscountLine(discountsSummaryDTO.getDiscountId());
                    }
                }
            }
        } catch (Exception e) {
            TalreroAlertDialog removeProductFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.removeDiscountFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            removeProductFailedAlert.show();
            return;
        }
        // With lines left, details are refetched only if something was removed. With none left,
        // discounts are cleared and the grids are replaced by a single red prompt row.
        if (transaction.getLineCount() > 0) {
            if (isLineDeleted) {
                try {
                    fetchTransactionDetails(this.prefHandler.getSharedPreferenceValue(0),
                            devEnvironment.getMacId());
                } catch (Exception Ex) {
                    TalreroAlertDialog trxSetupFetchFailedAlert = new TalreroAlertDialog(this,
                            getResources().getString(R.string.TransactionSetupFetchCaption), "" + Ex.getMessage());
                    trxSetupFetchFailedAlert.show();
                }
            }
        } else {
            transaction.clearAppliedDiscounts();
            trxLinesGridLayout.removeAllViews();
            trxDetailsGridLayout.removeAllViews();
            TableLayout.LayoutParams tableRowFtrLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tableRowFtrLayoutParams.setMargins(5, 10, 5, 0);
            TableRow newRow = new TableRow(this);
            newRow.addView(
                    getTextView(getResources().getString(R.string.addProductsToProcessTransactionMessage),
                            getResources().getDimensionPixelOffset(R.dimen.TransactionActivity_TrxErrorMessage_width),
                            Color.RED,
                            Gravity.LEFT,
                            false,
                            5));
            trxLinesGridLayout.addView(newRow, tableRowFtrLayoutParams);
        }
    }

    /**
     * The address comparison is exact and case-sensitive. With no bonded devices it returns false.
     */
    private boolean isDevicePaired(String macAddress) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // There are paired devices. Compare the address of each paired device.
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice pairedDevice = iterator.next();
                String deviceMac = pairedDevice.getAddress();
                if (deviceMac.equals(macAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All three buttons are enabled again for any type. The three known types also set printStatus
     * to "A", so the next auto-print asks first; an unknown type only enables the buttons.
     */
    public void handlePrintException(String exceptionType, String exceptionMessage) {
        changeAfterSaveLytBtnStatus(true, true, true);
        if (exceptionType.equals("ConnectionException")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), getResources().getString(R.string.unableToPrintCheckDeviceMsg));
            alertDialog.show();
        }
        if (exceptionType.equals("PrintException")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), exceptionMessage);
            alertDialog.show();
        }
        if (exceptionType.equals("Exception")) {
            printStatus = "A";
            TalreroAlertDialog alertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.printerErrorCaption), getResources().getString(R.string.exceptionTitle) + exceptionMessage);
            alertDialog.show();
        }
    }

    /**
     * An empty map means nothing is left to print, so only the button status is handled.
     * LinkedHashMap keeps insertion order, so the first key is the first receipt added.
     */
    private void handlePrintPendingReceipts(String bluetoothPrinterMacAddress, LinkedHashMap<String, Object> receipts) {
        if (receipts.size() > 0) {
            if (((String) receipts.keySet().toArray()[0]).startsWith("MerchantReceipt")) {
                PrintAsyncTask asyncTask = new PrintAsyncTask();
                asyncTask.execute(bluetoothPrinterMacAddress, receipts);
            } else {
                PrintAsyncTask asyncTask = new PrintAsyncTask();
                asyncTask.execute(bluetoothPrinterMacAddress, receipts);
            }
        } else {
            handlePrintButtonStatus();
        }
    }
}
