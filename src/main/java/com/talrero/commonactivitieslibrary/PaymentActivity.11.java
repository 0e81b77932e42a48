package com.talrero.commonactivitieslibrary;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PrintHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.transaction.CCRequestPGWDTO;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.zebra.sdk.comm.ConnectionException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.ksoap2.serialization.SoapObject;

/**
 * Screen that saves, pays for and prints a transaction. Each server call runs in its own AsyncTask
 * and reports back as a status string, where exactly "OK" means success and anything else is the
 * error text to show.
 */
public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener {
    private Transaction transaction;
    /**
     * Starts as "" rather than null so the switch in UpdateCCRequestTask has a value to test. An
     * empty value matches no case and leaves the request type "".
     */
    private String typeOfAuth = "";
    private TalreroProgressDialog progressDialog;
    private PreferencesHandler prefHandler;
    private DeviceEnvironment devEnvironment;
    private String printStatus;
    /**
     * Print failures change this to "ASK_FOR_REPRINT". A successful print never sets it back.
     */
    public String reprint_none = "No_Reprint";
    /**
     * Prints one receipt per run. On success it removes that receipt and hands the rest to
     * handlePrintPendingReceipts, so a map of three receipts takes three tasks run one after
     * another.
     */
    private class PrintAsyncTask extends AsyncTask<Object, String, Boolean> {
        private String bluetoothPrinterMacAddress;
        private TalreroProgressDialog progressDialog;
        private LinkedHashMap<String, Object> receipts;
        private String receiptKey;
        private String exceptionType;
        private String exceptionMessage;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.printingReceiptCaption));
            progressDialog.show();
        }
        @Override
        protected Boolean doInBackground(Object... params) {
            bluetoothPrinterMacAddress = (String) params[0];
            receipts = (LinkedHashMap<String, Object>) params[1];
            try {
                Settings.Global.getString(
                        PaymentActivity.this.getContentResolver(),
                        "device_name");
                if (bluetoothPrinterMacAddress.isEmpty()) {
                    throw new Exception(getResources().getString(
                            R.string.printerNotPairedMessage));
                } else if (prefHandler.getSharedPreferenceValue(
                        219).equals("")) {
                    throw new Exception(getResources().getString(
                            R.string.configPrinterMessage));
                }else {
                    // connect to the printer and print the receipt
                    PrintHandler printHandler = new PrintHandler(PaymentActivity.this, bluetoothPrinterMacAddress);
                    // we need to print only one print at a time
                    receiptKey = (String) receipts.keySet().toArray()[0];
                    Object receiptToPrint = receipts.get(receiptKey);

                    // A Bitmap value is printed as an image. Any other value is cast to String, so
                    // the map must hold only these two types.
                    if (receiptToPrint instanceof Bitmap) {
                        printHandler.getReaderInstance().connectAndPrint((Bitmap) receiptToPrint);
                    } else {
                        printHandler.getReaderInstance().connectAndPrint((String) receiptToPrint);
                    }
                }
            } catch (ConnectionException e) {
                reprint_none = "ASK_FOR_REPRINT";
                exceptionType = "ConnectionException";
                exceptionMessage = e.getMessage();
                return false;
            } catch (Exception e) {
                reprint_none = "ASK_FOR_REPRINT";
                exceptionType = "Exception";
                exceptionMessage = e.getMessage();
                return false;
            }
            return true;
        }
        @Override
        public void onPostExecute(Boolean printStatus) {
            // The dialog is closed before the next receipt's task starts, so only one print dialog
            // is open at a time.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(printStatus) {
                // if there are more pending receipts that are ready to print then print them
                receipts.remove(receiptKey);
                handlePrintPendingReceipts(bluetoothPrinterMacAddress, receipts);
            } else {
                handlePrintException(exceptionType, exceptionMessage);
            }
        }

    }
    private class ChangeTrxStatusTask extends AsyncTask<Object, Void, String> {
        private TalreroProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(PaymentActivity.this,
                    getResources().getString(
                            R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String posIdentifier = (String) param[0];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000, 0);
                    transaction.changeTrxStatus(server, posIdentifier);
                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleStatusChangeDisplay(result);
        }
    }
    private class CreateOrderDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private ArrayList<TrxPayment> trxPayments = new ArrayList<TrxPayment>();
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(
                    PaymentActivity.this,
                    getResources().getString(
                            R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String posIdentifier = (String) param[0];
            TransactionParams transactionParams = (TransactionParams) param[1];
            // Payments are read before createOrder runs. They reach handleCreateOrderDisplay
            // whether or not the call succeeds.
            trxPayments = (ArrayList<TrxPayment>) transaction.getTrxPayments();
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000, 0);
                    transaction.createOrder(server, transactionParams);
                }else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                // The "" prefix turns a missing message into the text "null". That is still not
                // "OK", so the caller still sees a failure.
                statusMessage = ""+ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleCreateOrderDisplay(result, trxPayments);
        }
    }
    private class AddToOrderDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(
                    PaymentActivity.this,
                    getResources().getString(
                            R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String posIdentifier = (String) param[0];
            TransactionParams transactionParams = (TransactionParams) param[1];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000, 0);
                    transaction.addToOrder(server, transactionParams);
                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = "" + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleAddToOrderDisplay(result);
        }
    }
    private class CreditCardPaymentTask extends AsyncTask<Object, Integer, String> {
        private TalreroProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(com.talrero.parafaithhlibrary.R.string.applyingPaymentMessage));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... params) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams) params[0];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000);
                    transaction.save(server, transactionParams);
                }else throw new Exception(getResources().getString(com.talrero.parafaithhlibrary.R.string.networkUnavailableMsg));
            } catch (Exception ex) {
                statusMessage = "" + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                handleCreditCardSaveTransactionWsCall(result);
            } catch (Exception e) {
                // If handling the save result throws, failed payments are removed from the
                // transaction before the error is shown.
                clearFailedPaymentsFromTransaction();
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(
                        PaymentActivity.this, getResources().getString(com.talrero.parafaithhlibrary.R.string.updateTrxDataFail), "" + e.getMessage());
                transactionDBox.show();
            }
        }
    }
    private class UpdatePreAuthPaymentTask extends AsyncTask<Object, Void, String> {
        private TalreroProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(
                    PaymentActivity.this,
                    getResources().getString(
                            R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String macId = (String) param[0];
            // Unboxes, so the caller must pass an Integer here; execute in
            // UpdateCCTransactionPGWTask boxes ccResponseId for this.
            int ccResponseId = (int) param[1];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000, 0);
                    transaction.updatePreAuthPayment(server, macId, ccResponseId, getLatestPreAuthTrxPayment());
                } else {
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            } catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The match is exact and case-sensitive. "ok" counts as a failure. A successful
                // update shows nothing.
                if (result.compareTo("OK") != 0) {
                    throw new Exception(result);
                }
            } catch (Exception e) {
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(
                        PaymentActivity.this, getResources().getString(
                        R.string.updateTrxDataFail), ""+e.getMessage());
                transactionDBox.show();
            }
        }
    }
    private class UpdateCCTransactionPGWTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private SoapObject responseFromWS;
        private int ccResponseId;
        private boolean updatePreAuthResponseId;
        private CCTransactionsPGWDTO ccTransactionsPGWDTO;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.updatingRequestFailCaption));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            ccTransactionsPGWDTO = (CCTransactionsPGWDTO)params[0];
            // Unboxes, so params[1] must be a Boolean.
            updatePreAuthResponseId = (Boolean)params[1];
            try {
                if (!Utilities.isNetworkAvailable(PaymentActivity.this)) throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                mapping.put("CCTransactionsPGWDTO", new CCTransactionsPGWDTO());
                LinkedHashMap<String, Object> updateRequestPGWParams = new LinkedHashMap<>();
                updateRequestPGWParams.put("ccTransactionsPGWDTO", ccTransactionsPGWDTO);
                responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(
                        new Server(PaymentActivity.this), "UpdateCCTransactionsPGW",
                        "http://vendor.example/UpdateCCTransactionsPGW", updateRequestPGWParams, mapping);
                int responseCount = responseFromWS.getPropertyCount();
                // A reply with no properties counts as no response at all.
                if(responseCount == 0) {
                    throw new Exception(getResources().getString(R.string.noResponseWeb));
                }
                // A ResponseID that is not a number throws NumberFormatException. It is caught,
                // and its message becomes the status.
                ccResponseId = Integer.parseInt(responseFromWS.getPropertyAsString("ResponseID"));
            } catch(Exception e) {
                status = ""+e.getMessage();
            }
            return status;
        }
        @Override
        protected void onPostExecute(String status) {
            try {
                super.onPostExecute(status);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (status.compareTo("OK") != 0) {
                    throw new Exception(status);
                }
                // Pass the saved response id on to the latest pre-auth payment
                if(updatePreAuthResponseId) {
                    UpdatePreAuthPaymentTask updatePreAuthPaymentTask = new UpdatePreAuthPaymentTask();
                    updatePreAuthPaymentTask.execute(devEnvironment.getMacId(), ccResponseId);

                }
            } catch (Exception e) {
                TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this,
                        getResources().getString(R.string.updateTrxDataFail), ""+e.getMessage());
                transactionDBox.show();
            }
        }
    }
    /**
     * Records the card request with the server, then fills transactionParams with the returned ids
     * for handleUpdateCCRequestPGW. transactionParams is kept as a field so the caller gets it
     * even on failure.
     */
    private class UpdateCCRequestTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private SoapObject responseFromWS;
        private PaymentParams transactionParams;
        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.updatingRequestFailCaption));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            transactionParams = (PaymentParams) params[0];
            String macAddress = (String) params[1];
            try {
                if (!Utilities.isNetworkAvailable(PaymentActivity.this)) throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                // HH is the 24-hour clock, so 2:05:09 PM is sent as 14:05:09.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                CCRequestPGWDTO cCRequestPGWDTO;
                String transactionType = "";
                // A void is sent as REFUND for the "AdyenPayment" gateway and as VOID for any
                // other gateway. typeOfAuth is not checked for voids.
                if(transactionParams.isVoid()) {
                    if(transactionParams.getPaymentMode().getPaymentGateway().equals("AdyenPayment")){
                        transactionType ="REFUND";
                    }else {
                        transactionType = "VOID";
                    }
                }else {
                    switch (typeOfAuth) {
                        case "PerformSale":
                            transactionType = "SALE";
                            break;
                        case "PreAuthorization":
                            transactionType = "TATokenRequest";
                            break;
                        case "Authorization":
                            transactionType = "Authorization";
                            break;
                    }
                }
                String amount;
                // A token request sends the amount stored in preference 232 instead of the
                // transaction amount.
                if(transactionType.equalsIgnoreCase("TATokenRequest")){
                    amount =  prefHandler.getSharedPreferenceValue(232);

                }else {
                    amount = transactionParams.getTrxAmount();
                }
                // The request is built with the amount as it is now. The reversal amount only
                // replaces it after the server replies, so the recorded request keeps the original
                // figure.
                cCRequestPGWDTO = new CCRequestPGWDTO(transactionParams.getInvoiceNumber(), simpleDateFormat.format(transactionParams.getRequestDate()),
                        amount, transactionType, transactionParams.getOriginalRefNumber());

                LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                mapping.put("CCRequestPGWDTO", new CCRequestPGWDTO());

                LinkedHashMap<String, Object> updateRequestPGWParams = new LinkedHashMap<>();
                updateRequestPGWParams.put("cCRequestPGWDTO", cCRequestPGWDTO);
                updateRequestPGWParams.put("macAddress", macAddress);
                responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(
                        new Server(PaymentActivity.this), "UpdateCCRequestPGW",
                        "http://vendor.example/UpdateCCRequestPGW", updateRequestPGWParams, mapping);
                int responseCount = responseFromWS.getPropertyCount();
                if( responseCount == 0) throw new Exception(getResources().getString(R.string.noResponseWeb));
                // A void takes its request id from this reply. The amount then switches to the
                // reversal amount for the gateway step that follows.
                if(transactionParams.isVoid()) {
                    transactionParams.setCcRequestId(responseFromWS.getPropertyAsString("RequestID"));
                    transactionParams.setTrxAmount(transactionParams.getReversalAmount());
                }
                // This must read the record number before it is overwritten below. A void then
                // keeps its own record number as transaction id, not the pre-auth one.
                transactionParams.setTransactionId(transactionParams.isVoid() ? transactionParams.getRecordNo(): responseFromWS.getPropertyAsString("RequestID"));
                transactionParams.setMerchantId(responseFromWS.getPropertyAsString("MerchantID"));
                transactionParams.setGuid(responseFromWS.getPropertyAsString("Guid"));
                transactionParams.setTransactionType(responseFromWS.getPropertyAsString("TransactionType"));
                // Once a pre-auth exists, the card account, type and record number come from the
                // latest pre-auth payment, so the card need not be read again.
                if(isPreAuthCompleted(transaction.getTrxPayments()) ) {
                    TrxPayment latestPreAuthTrxPayment = getLatestPreAuthTrxPayment();
                    transactionParams.setAccNo(latestPreAuthTrxPayment.getCcTransactionsPGWDTO().getAcctNo());
                    transactionParams.setCardType(latestPreAuthTrxPayment.getCcTransactionsPGWDTO().getCardType());
                    transactionParams.setRecordNo(latestPreAuthTrxPayment.getCcTransactionsPGWDTO().getRecordNo());
                    // typeOfAuth set by the caller wins. The activity's value is only a fallback.
                    if(transactionParams.getTypeOfAuth() == null){
                        transactionParams.setTypeOfAuth(typeOfAuth);
                    }
                    // Every type except a token request is linked to the pre-auth's response as
                    // its parent.
                    if(!transactionParams.getTypeOfAuth().equalsIgnoreCase("TATokenRequest")) {
                        transactionParams.setParentResponseId(latestPreAuthTrxPayment.getCcTransactionsPGWDTO().getResponseID());
                    }
                }
            } catch (Exception e) {
                status = ""+e.getMessage();
            }
            return status;
        }
        @Override
        protected void onPostExecute(String status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleUpdateCCRequestPGW(status, transactionParams);
        }
    }
    private class SaveTransactionDetailsTask extends AsyncTask<Object, String, String> {
        @Override
        protected void onPreExecute() {
            // uses the activity's own progress dialog
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.applyingPaymentMessage));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams) param[0];
            try {
                if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    Server server = new Server(PaymentActivity.this, 60000);
                    transaction.save(server, transactionParams);
                }else throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
            } catch (Exception ex) {
                statusMessage = "" + ex.getMessage();
            }
            return statusMessage;
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleSaveTransactionWsCall(result);
        }
    }
    private class PaymentStatusUpdater extends Handler {
        public static final int IGNORE_MESSAGES = -1;
        private boolean ignoreMessages = false;
    }
}
