package com.talrero.commonactivitieslibrary;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.FirstDataPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.IngenicoISMP4PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Screen that applies, voids and removes payments on the current transaction and prints payment
 * receipts; it also receives barcode reads as a BarcodeReader listener.
 */
public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener {

    //region Instance variables

    private PaymentGateway creditCardGateway;

    private TalreroFormatter talreroFormatter;

    private Transaction transaction;

    private PreferencesHandler prefHandler;

    private DeviceEnvironment devEnvironment;

    private int deletablePaymentIndex = -1;

    //endregion

    //region Delete/void/refund payment

    private void removeAppliedPaymentFromTransaction(TrxPayment trxPayment) {

        try {

            // Kept in a field so the position outlives this call; it is -1 when the payment is not
            // in the transaction's list.
            deletablePaymentIndex = transaction.getTrxPayments().indexOf(trxPayment);
            PaymentModeDTO selectedPaymentMode = trxPayment.getSelectedPaymentMode();

            // region Void/Refund handling using payment gateway

            if (selectedPaymentMode.isCreditCard() && selectedPaymentMode.isGatewayConfigured()) {

                // region Payment gateway configured

                // Mercury doesn't support void/refund
                if (selectedPaymentMode.getPaymentGateway().compareTo("Mercury") == 0) {
                    // Unsupported gateways throw, so the catch shows the reason and the payment
                    // stays in the transaction untouched.
                    throw new Exception("Void or Refund is not supported by Mercury gateway in handheld");
                }

                // ElementExpress doesn't support void/refund
                else if (selectedPaymentMode.getPaymentGateway().compareTo("ElementExpress") == 0) {
                    throw new Exception("Void or Refund is not supported by ElementExpress gateway in handheld");
                }

                // region For FirstData payment gateway
                else if (selectedPaymentMode.getPaymentGateway().compareTo("FirstData") == 0) {

                    // A void is only attempted while the gateway accepts the original transaction
                    // time; outside that window nothing is sent and the message is shown instead.
                    if (!FirstDataPaymentGateway.canPaymentBeVoided(talreroFormatter.convertFromDBDateFormat(trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime())))
                        throw new Exception(getResources().getString(R.string.refundNotSupportedBy) + "FirstData" + getResources().getString(R.string.gatewayInHandheld));

                    String cardSource;
                    String authNwId;
                    String authPaymentType;
                    String originalRefNumber;
                    String originalTrxAmount;
                    String originalAuthAmount;
                    String authToken;
                    String authCardType;
                    String originalResponseCode;
                    String originalLocalDateTime;
                    String originalSTAN;
                    String originalAuthID;

                    CCTransactionsPGWDTO ccTransactionsPGW = trxPayment.getCcTransactionsPGWDTO();

                    // A capture status of "0" means the card was keyed in; any other value counts
                    // as swiped. A null status throws and lands in the catch below.
                    if (ccTransactionsPGW.getCaptureStatus().compareTo(String.valueOf(0)) == 0)
                        cardSource = "Manual Entry";
                    else
                        cardSource = "Magnetic Stripe Reader";
                    String acqRefData = ccTransactionsPGW.getAcqRefData();
                    // The acquirer data is pipe-delimited and split() takes a regex, so the pipe
                    // must be escaped; an unescaped "|" would split between every character. The
                    // last three fields are network id, original transmission date and expiry, and
                    // the leading fields hold card-type data. For "a|b|c|N|D|E", length is 6, so
                    // authNwId is N, the date is D and the expiry is E. split() drops trailing
                    // empty fields, so an empty expiry shifts every index from the end. Fewer than
                    // three fields throws and ends in the failure dialog.
                    String[] acqRefDataSplit = acqRefData.split("\\|");

                    authNwId = acqRefDataSplit[acqRefDataSplit.length - 3];
                    String originalTransmissionDate = acqRefDataSplit[acqRefDataSplit.length - 2];
                    String expDate = acqRefDataSplit[acqRefDataSplit.length - 1];
                    authPaymentType = ccTransactionsPGW.getCardType();
                    originalRefNumber = ccTransactionsPGW.getInvoiceNo();
                    originalTrxAmount = ccTransactionsPGW.getPurchase();
                    originalAuthAmount = ccTransactionsPGW.getAuthorize();
                    authToken = ccTransactionsPGW.getTokenID();
                    authCardType = ccTransactionsPGW.getUserTraceData();
                    originalResponseCode = ccTransactionsPGW.getdSIXReturnCode();
                    originalLocalDateTime = FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(ccTransactionsPGW.getTransactionDatetime()));
                    originalSTAN = ccTransactionsPGW.getProcessData();
                    originalAuthID = ccTransactionsPGW.getAuthCode();

                    PaymentCardDetails paymentCardDetails = new PaymentCardDetails(cardSource, expDate);
                    // The void gets a fresh invoice number, STAN and timestamp of its own. The
                    // original sale's values travel separately through the setOriginal* calls
                    // below.
                    Date transactionDate = new Date();
                    String localDateTime = FirstDataPaymentGateway.getLocalDateTime(transactionDate);
                    PaymentParams transactionParams = new PaymentParams(paymentCardDetails,
                            FirstDataPaymentGateway.getInvoiceNumber(),
                            String.valueOf(trxPayment.getAmount()),
                            FirstDataPaymentGateway.getSTAN(),
                            transactionDate,
                            localDateTime ,
                            FirstDataPaymentGateway.getTransmissionDateTime(localDateTime));
                    // Marks the request as a reversal of the original payment, for the payment's
                    // own amount.
                    transactionParams.setVoid(true);
                    transactionParams.setAuthPaymentType(authPaymentType);
                    transactionParams.setOriginalRefNumber(originalRefNumber);
                    transactionParams.setOriginalTrxAmount(originalTrxAmount);
                    transactionParams.setOriginalAuthAmount(originalAuthAmount);
                    transactionParams.setAuthToken(authToken);
                    transactionParams.setOriginalResponseCode(originalResponseCode);
                    transactionParams.setAuthCardType(authCardType);
                    transactionParams.setOriginalLocalDateTime(originalLocalDateTime);
                    transactionParams.setOriginalSTAN(originalSTAN);
                    transactionParams.setOriginalAuthId(originalAuthID);
                    transactionParams.setOriginalAuthNetworkID(authNwId);
                    transactionParams.setOriginalTransmissionDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(originalTransmissionDate)));

                    // The leading fields are read by position for each card type: three, one, two
                    // or six fields. The last branch needs at least six leading fields before the
                    // three trailing ones. An unrecognised card type sends the void with no
                    // card-type data.
                    if (authCardType.compareTo("Visa") == 0) {
                        transactionParams.setVisaCardInfo(acqRefDataSplit[0],
                                acqRefDataSplit[1],
                                acqRefDataSplit[2]);
                    }
                    else if (authCardType.compareTo("MasterCard") == 0) {
                        transactionParams.setMCCardInfo(acqRefDataSplit[0]);
                    }
                    else if (authCardType.compareTo("Amex") == 0) {
                        transactionParams.setAmexCardInfo(acqRefDataSplit[0],
                                acqRefDataSplit[1]);
                    }
                    else if (authCardType.compareTo("JCB") == 0 ||
                            authCardType.compareTo("Diners") == 0 ||
                            authCardType.compareTo("Discover") == 0) {
                        transactionParams.setDiscoverCardInfo(acqRefDataSplit[0],
                                acqRefDataSplit[1],
                                acqRefDataSplit[2],
                                acqRefDataSplit[3],
                                acqRefDataSplit[4],
                                acqRefDataSplit[5]);
                    }

                    // Each gateway branch and handleAuth overwrite this field with the gateway for
                    // the request being sent.
                    creditCardGateway = getFDGateway();
                    performPayment(transactionParams);
                }

                // endregion

                else if (selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") == 0) {

                    // This is the same void-window check as the branch above, using this gateway's
                    // own helper.
                    if (!IngenicoISMP4PaymentGateway.canPaymentBeVoided(talreroFormatter.convertFromDBDateFormat(trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime())))
                        throw new Exception(getResources().getString(R.string.refundNotSupportedBy) + " CardConnect " + getResources().getString(R.string.gatewayInHandheld));

                    // Preference 72 is sent as the terminal id, and preference 0 as the last
                    // argument, the same value handleCreateOrderDisplay reads as the login id.
                    String tid = prefHandler.getSharedPreferenceValue(72);
                    CCTransactionsPGWDTO ccTransactionsPGW = trxPayment.getCcTransactionsPGWDTO();

                    String cardSource;
                    if (ccTransactionsPGW.getCaptureStatus().compareTo(String.valueOf(0)) == 0)
                        cardSource = "Manual Entry";
                    else
                        cardSource = "Magnetic Stripe Reader";

                    String acqRefData = ccTransactionsPGW.getAcqRefData();
                    String[] acqRefDataSplit = acqRefData.split("\\|");

                    int length = acqRefDataSplit.length;
                    // This gateway uses only the last two acquirer fields. For "x|D|E" the date is
                    // D and the expiry is E, and at least two fields are needed.
                    String originalTransmissionDate = acqRefDataSplit[length - 2];
                    String expDate = acqRefDataSplit[length - 1];

                    PaymentCardDetails paymentCardDetails = new PaymentCardDetails(cardSource, expDate);
                    Date transactionDate = new Date();
                    String localDateTime = IngenicoISMP4PaymentGateway.getLocalDateTime(transactionDate);
                    PaymentParams transactionParams = new PaymentParams(selectedPaymentMode,
                            IngenicoISMP4PaymentGateway.getInvoiceNumber(),
                            paymentCardDetails,
                            String.valueOf(trxPayment.getAmount()),
                            transaction.getTrxId(),
                            transactionDate,
                            localDateTime,
                            IngenicoISMP4PaymentGateway.getTransmissionDateTime(localDateTime),
                            tid,
                            prefHandler.getSharedPreferenceValue(0));
                    transactionParams.setVoid(true);
                    transactionParams.setAuthPaymentType(ccTransactionsPGW.getCardType());
                    // The original reference here comes from the payment's reference, while the
                    // other gateway branch uses the stored invoice number.
                    transactionParams.setOriginalRefNumber(trxPayment.getReference());
                    transactionParams.setOriginalTrxAmount(ccTransactionsPGW.getPurchase());
                    transactionParams.setOriginalAuthAmount(ccTransactionsPGW.getAuthorize());
                    transactionParams.setAuthToken(ccTransactionsPGW.getTokenID());
                    transactionParams.setOriginalLocalDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(ccTransactionsPGW.getTransactionDatetime())));
                    transactionParams.setOriginalAuthId(ccTransactionsPGW.getAuthCode());
                    transactionParams.setOriginalTransmissionDateTime(IngenicoISMP4PaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(originalTransmissionDate)));

                    creditCardGateway = getIngenicoISMP4Gateway();
                    performPayment(transactionParams);
                }

                // endregion

            }

            // endregion

            else {
                // A payment id of -1 means the payment was never saved, so it is dropped locally
                // and only the display is refreshed. A saved payment is cancelled and then goes
                // through updatePayment.
                if (trxPayment.getPaymentId() == -1){
                    transaction.removePayment(trxPayment);
                    refreshPaymentDetails();
                } else {
                    transaction.cancelPayment(trxPayment);
                    updatePayment();
                }
            }
        }
        catch (Exception ex) {
            // Every failure ends here, including gateway refusals and malformed stored data. The
            // "" + concatenation turns a null message into the text "null".
            TalreroAlertDialog removeAppliedPaymentFailedAlert = new TalreroAlertDialog(this,"Delete Payment - Failed","" + ex.getMessage());
            removeAppliedPaymentFailedAlert.show();
        }
    }

    //endregion

    //region Method to Auth

    private void handleAuth() {

        try {

            PaymentModeDTO selectedPaymentMode = getPaymentMode();

            //region Check credit card details

            String ccNumber = ((EditText)findViewById(R.id.creditCardNumberLabelValue)).getText().toString();
            String ccExpDate = ((EditText)findViewById(R.id.creditCardExpDateLabelValue)).getText().toString();

            // Only completely empty fields are rejected; whitespace-only input passes this check.
            if (ccExpDate.compareTo("") == 0 || ccNumber.compareTo("") == 0) {
                throw new Exception(getResources().getString(R.string.creditCardDetailsEmptyMessage));
            }

            // endregion

            //region Check Network

            if (!Utilities.isNetworkAvailable(PaymentActivity.this))
                throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

            //endregion

            PaymentCardDetails paymentCardDetails = getPaymentCardDetails();

            String tid = prefHandler.getSharedPreferenceValue(72);

            Date transactionDate = new Date();
            // Only this gateway sends an authorisation. For any other gateway the method returns
            // silently after validation.
            if (selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") == 0) {

                String localDateTime = IngenicoISMP4PaymentGateway.getLocalDateTime(transactionDate);
                PaymentParams transactionParams = new PaymentParams(selectedPaymentMode,
                        IngenicoISMP4PaymentGateway.getInvoiceNumber(),
                        paymentCardDetails,
                        String.valueOf(paymentCardDetails.getTotalAmount()),
                        transaction.getTrxId(),
                        transactionDate,
                        localDateTime,
                        IngenicoISMP4PaymentGateway.getTransmissionDateTime(localDateTime),
                        tid,
                        prefHandler.getSharedPreferenceValue(0));

                creditCardGateway = getIngenicoISMP4Gateway();
                performPayment(transactionParams);

            }

        } catch (Exception ex) {
            TalreroAlertDialog applyPaymentFailedAlert = new TalreroAlertDialog(this,"Apply payment - Failed","" + ex.getMessage());
            applyPaymentFailedAlert.show();
        }
    }

    //endregion

    //region Method to handle display of add to order results

    private void handleAddToOrderDisplay(String addToOrderStatus) {
        try {
            // A non-OK status is thrown as the message, so the dialog below shows the server's
            // text.
            closeCurrentAlertOnScreen();
            if (addToOrderStatus.compareTo("OK") != 0) {
                throw new Exception(addToOrderStatus);
            }
            refreshPaymentInfo();
            refreshPaymentDetails();
            if (addToOrderStatus.compareTo("OK") != 0) {
                TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                if (lastAppliedPayment != null && lastAppliedPayment.getSelectedPaymentMode().isCreditCard() && lastAppliedPayment.getSelectedPaymentMode().isGatewayConfigured()) {
                    if (!lastAppliedPayment.isPaymentSaved()){
                        removeSavedPayment(lastAppliedPayment);
                    }
                }
            }
            else {
                clearPaymentForm();
                // The settle prompt is only offered while the transaction is still open or
                // pending.
                if ((transaction.isOpen() || transaction.isPending()) && addToOrderStatus.compareTo("OK") == 0){
                    showSettleDialogBox();
                }
            }
        }
        catch (Exception ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this,
                    getResources().getString(R.string.updateTrxDataFail),
                    "" + ex.getMessage());
            transactionDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                    if (lastAppliedPayment != null && !lastAppliedPayment.isPaymentSaved()) {
                       removeAppliedPaymentFromTransaction(lastAppliedPayment);
                    }
                }
            });

            // The dialog cannot be dismissed by cancelling, so the OK handler, which removes an
            // unsaved last payment, always runs before the user moves on.
            transactionDBox.setCancelable(false);
            transactionDBox.show();
        }

    }

    //endregion

    private void setCustomerIdToTranscationParams(TransactionParams transactionParams) {

        try {
            // An empty preference leaves the customer id as constructed. A non-numeric value,
            // including one with spaces, makes parseInt throw, and the id is set to -1.
            String customerIdinString = prefHandler.getSharedPreferenceValue(126);
            if (!customerIdinString.equals("")) {
                int customerIdInInt = Integer.parseInt(customerIdinString);
                transactionParams.setCustomerId(customerIdInInt);
            }

        }
        catch (Exception ex) {
            transactionParams.setCustomerId(-1);
        }
    }

    //region Method to handle create order display results

    private void handleCreateOrderDisplay(String createOrderStatus, ArrayList<TrxPayment> applyPayments) {
        // Any open alert is closed even when this method then fails.
        closeCurrentAlertOnScreen();
        try{
            if (createOrderStatus.compareTo("OK") != 0) {
                throw new Exception(createOrderStatus);
            }
            refreshPaymentInfo();
            refreshPaymentDetails();

            if (createOrderStatus.compareTo("OK") != 0) {

                TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                if (lastAppliedPayment != null && lastAppliedPayment.getSelectedPaymentMode().isCreditCard() && lastAppliedPayment.getSelectedPaymentMode().isGatewayConfigured()) {
                    if (!lastAppliedPayment.isPaymentSaved()){
                        removeSavedPayment(lastAppliedPayment);
                    }
                }
            }
            else {
                if (transaction.isOpen()){
                    // region Add To Order

                    String loginId = prefHandler.getSharedPreferenceValue(0);
                    String macId = devEnvironment.getMacId();
                    // Blank strings and -1 fill the unused fields. The timestamp has no zone
                    // offset and uses the device's default time zone, in the form
                    // "yyyy-MM-ddTHH:mm:ss".
                    TransactionParams transactionParams = new TransactionParams(macId, loginId, true, "","","","",-1,"",-1,"","","",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

                    // The transaction's payment list is replaced by applyPayments before the
                    // add-to-order task starts, so the task sees these payments.
                    transaction.setTrxPayments(applyPayments);
                    AddToOrderDetailsTask addToOrderDetailsTask = new AddToOrderDetailsTask();
                    // Preference 5 is the task's first argument, followed by the params just
                    // built.
                    addToOrderDetailsTask.execute(prefHandler.getSharedPreferenceValue(5), transactionParams);

                    // endregion
                }
            }
        } catch (Exception ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this,
                    getResources().getString(R.string.updateTrxDataFail),
                    "" + ex.getMessage());
            transactionDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                    if (lastAppliedPayment != null && !lastAppliedPayment.isPaymentSaved()) {
                        removeAppliedPaymentFromTransaction(lastAppliedPayment);
                    }
                }
            });
            transactionDBox.show();
        }
    }

    //endregion

    //region Method to handle status change display

    private void handleStatusChangeDisplay(String statusChangeStatus) {
        try {
            closeCurrentAlertOnScreen();
            if (statusChangeStatus.compareTo("OK") != 0) {
                // Any non-OK status is reported with the server's text appended.
                throw new Exception("Transaction status not changed to PENDING " + statusChangeStatus);
            }
            refreshPaymentInfo();
            refreshPaymentDetails();
            if (transaction.isPending() || statusChangeStatus.compareTo("OK") == 0) {
                clearPaymentForm();

                if (transaction.isPending() && statusChangeStatus.compareTo("OK") == 0){
                    // The card screen opens only when the transaction actually became pending.
                    moveToCardScreen();
                }
                // On success the stored registered customer name is always cleared, whether or not
                // the screen changes.
                clearRegisterdCustomerNameFromSharedPreference();
            } else {
                TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                if (lastAppliedPayment != null && lastAppliedPayment.getSelectedPaymentMode().isCreditCard() && lastAppliedPayment.getSelectedPaymentMode().isGatewayConfigured()) {
                    if (!lastAppliedPayment.isPaymentSaved()){
                        removeSavedPayment(lastAppliedPayment);
                    }
                }
            }
        } catch (Exception ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this,
                    getResources().getString(R.string.updateTrxDataFail),
                    "" + ex.getMessage());
            transactionDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TrxPayment lastAppliedPayment = transaction.getLastAppliedPayment();
                    if (lastAppliedPayment != null && !lastAppliedPayment.isPaymentSaved()) {
                        removeAppliedPaymentFromTransaction(lastAppliedPayment);
                    }
                }
            });
            transactionDBox.show();
        }
    }
    //endregion

    //region Method to print merchant and customer payment receipts

    private void showCustomerAndMerchantConfirmation(TrxPayment trxPayment) {

        String printerMacId;

        try {
            LinkedHashMap<String, String> receipts = new LinkedHashMap<>();

            String siteDetails, siteAddress, userName, terminalId, merchantId;
            String bluetoothPrinterMacAddress;
        /* devices in the Adyen lookup list use a placeholder printer address,
           others use the configured bluetooth printer
         */
            try {

                // Preference 229 holds a JSON array of manufacturer names. An empty value makes
                // Gson return null, so contains() throws; malformed JSON also throws. Both cases
                // fall back to the catch below.
                String manufactureNameLookUp = prefHandler.getSharedPreferenceValue(229);
                Type adyenListType = new TypeToken<ArrayList<String>>() {
                }.getType();
                ArrayList<String> adyenListArray = new Gson().fromJson(manufactureNameLookUp, adyenListType);
                String manufactureName = android.os.Build.MANUFACTURER;
                if (adyenListArray.contains(Build.MANUFACTURER)) {
                    printerMacId = "AA:BB:CC:DD:EE:FF";
                } else {
                    printerMacId = prefHandler.getSharedPreferenceValue(60);
                    // An empty printer address counts as failure and falls through to the same
                    // fallback.
                    if ("".equals(printerMacId))
                        throw new Exception();
                }
            } catch (Exception ex) {
                // The fallback compares preference 218 ignoring case, and otherwise uses
                // preference 60 even when it is empty.
                bluetoothPrinterMacAddress = prefHandler.getSharedPreferenceValue(218);
                if ("Adyen".equalsIgnoreCase(bluetoothPrinterMacAddress)) {
                    printerMacId = "AA:BB:CC:DD:EE:FF";
                } else {
                    printerMacId = prefHandler.getSharedPreferenceValue(60);
                }
            }

            siteDetails = prefHandler.getSharedPreferenceValue(80);
            siteAddress = prefHandler.getSharedPreferenceValue(81);
            userName = prefHandler.getSharedPreferenceValue(67);
            terminalId = prefHandler.getSharedPreferenceValue(68);
            // The merchant id preference is chosen by the currently selected payment mode's
            // gateway, not by trxPayment's mode.
            if (getPaymentMode().getPaymentGateway().compareTo("AdyenPayment") == 0) {
                merchantId = prefHandler.getSharedPreferenceValue(230);
            } else {
                merchantId = prefHandler.getSharedPreferenceValue(201);
            }

            // Only credit card payments with a configured gateway print receipts; every other mode
            // goes straight to callUpdatePayment.
            boolean printReceipt = false;
            if (trxPayment.getSelectedPaymentMode().isCash())
                printReceipt = false;
            else if (trxPayment.getSelectedPaymentMode().isDebitCard())
                printReceipt = false;
            else if (trxPayment.getSelectedPaymentMode().isCreditCard() && trxPayment.getSelectedPaymentMode().isGatewayConfigured())
                printReceipt = true;
            else if (trxPayment.getSelectedPaymentMode().isCreditCard())
                printReceipt = false;

            if (printReceipt) {
                // Each receipt type prints only when its status is exactly "Y". The LinkedHashMap
                // keeps merchant entries ahead of customer entries, and a repeated key keeps the
                // later value.
                if (devEnvironment.getMerchantReceiptPrintStatus().compareTo("Y") == 0) {
                    String receiptType = "MerchantReceipt";
                    receipts.putAll(transaction.getPaymentReceipts(PaymentActivity.this,
                            siteDetails,
                            siteAddress,
                            userName,
                            terminalId,
                            merchantId,
                            receiptType, trxPayment));
                }

                if (devEnvironment.getCustomerReceiptPrintStatus().compareTo("Y") == 0) {
                    String receiptType = "CustomerReceipt";
                    receipts.putAll(transaction.getPaymentReceipts(PaymentActivity.this,
                            siteDetails,
                            siteAddress,
                            userName,
                            terminalId,
                            merchantId,
                            receiptType, trxPayment));
                }


                // With both statuses off, nothing is printed and the payment update runs directly.
                if (receipts.size() > 0) {
                    PrintAsyncTask printAsyncTask = new PrintAsyncTask();
                    printAsyncTask.execute(printerMacId, receipts);
                } else {
                    callUpdatePayment();
                }

            } else {
                callUpdatePayment();
            }
        } catch (PreferencesHandler.SavePreferencesException se) {
            new TalreroAlertDialog(this, getResources().getString(R.string.preferenceException), se.getMessage()).show();
        } catch (Exception ex) {
            new TalreroAlertDialog(this, getResources().getString(R.string.printFail), ex.getMessage()).show();
        }
    }
    //endregion

    private void handlePrintPendingReceipts(String printerMacId, LinkedHashMap<String, Object> primaryReceiptDetails) {
        if (primaryReceiptDetails.size() > 0) {
            // The first key in insertion order decides the branch. Keys come from
            // getPaymentReceipts and begin with the receipt type.
            String paymentId = (String) primaryReceiptDetails.keySet().toArray()[0];
            if (paymentId.startsWith("MerchantReceipt")) {
                PrintAsyncTask printAsyncTask = new PrintAsyncTask();
                printAsyncTask.execute(printerMacId, primaryReceiptDetails);
            } else {
                PrintAsyncTask printAsyncTask = new PrintAsyncTask();
                printAsyncTask.execute(printerMacId, primaryReceiptDetails);
            }
        } else {
            // With nothing left to print, the flow continues with the payment update.
            callUpdatePayment();
        }
    }

}
