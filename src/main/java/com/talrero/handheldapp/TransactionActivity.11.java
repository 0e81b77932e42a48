package com.talrero.handheldapp;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerMappingList;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerSurveyList;
import com.talrero.parafaithhlibrary.discount.DiscountApplicationHistoryDTO;
import com.talrero.parafaithhlibrary.discount.DiscountsDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PrintHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.zebra.sdk.comm.ConnectionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * Each nested task shows a progress dialog in onPreExecute, dismisses it in onPostExecute and
 * passes its result to a handle method. "OK" is the success status for the string-returning tasks.
 */
public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener, View.OnClickListener {

    private CustomerMappingList customerMappingList;
    private CustomerSurveyList customerSurveyList;
    private HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys;

    private DeviceEnvironment devEnvironment;
    private Transaction transaction;
    private Card card;
    public String reprint_none = "No_Reprint";
    private String printStatus;

    /**
     * Params in order: object id (any object whose toString is a number), object name, MAC
     * address, criteria. Returns "OK" or the error message.
     */
    private class FetchSurveyTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog talreroProgressDialog;
        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            talreroProgressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.checkingSurvey));
            talreroProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            CustomerFeedbackSurveyMappingDTO customerFeedbackSurveyDTO;
            // Parsed before the try, so a non-numeric id propagates out of the task instead of
            // becoming a status.
            int objectId = Integer.parseInt(params[0].toString());
            String objectName = (String)params[1];
            String macAddress = (String)params[2];
            String criteria = (String)params[3];
            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    Server server = new Server(TransactionActivity.this);
                    // Both lists are replaced on every run and read by onPostExecute through the
                    // activity fields.
                    customerMappingList = new CustomerMappingList();
                    customerMappingList.fetchSurveyMapping(server, objectId, objectName, macAddress, criteria);
                    customerSurveyList = new CustomerSurveyList();
                    int mappingCount = 0;
                    /* If there are no survey mappings for this transaction,
                       the loop below still runs once, with no mapping
                     */
                    if (customerMappingList.size() == 0) {
                        mappingCount = 1;
                    }
                    else {
                        mappingCount = customerMappingList.size();
                    }
                    for(int mappingIndex = 0; mappingIndex < mappingCount; mappingIndex++) {
                        // Re-checked so index 0 is never read from an empty list; the single pass
                        // then sends a null mapping.
                        if (customerMappingList.size() == 0) {
                            customerFeedbackSurveyDTO = null;
                        }
                        else {
                            customerFeedbackSurveyDTO = customerMappingList.get(mappingIndex);
                        }
                        customerSurveyList.fetchNextSurveyQuestion(server, customerFeedbackSurveyDTO, objectId, objectName, macAddress, criteria);
                    }
                }
                else {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
            } catch (Exception ex) {
                // There is no "" prefix here, so an exception without a message gives a null
                // status rather than the text "null".
                status = ex.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if(talreroProgressDialog.isShowing()) {
                talreroProgressDialog.dismiss();
            }

            handleFetchSurveyResponse(status, customerMappingList, customerSurveyList);
        }
    }

    /**
     * Params in order: card number, login id, printer type as a numeric string.
     */
    private class FetchCardDetailsTask extends AsyncTask<String, String, String> {
        private TalreroProgressDialog progressDialog;
        private String cardNumber;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.scanningForBtDevicePleaseWaitMsg));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            String statusMessage = "OK";
            cardNumber = param[0];
            String loginId = param[1];
            // This parse also runs before the try, so a non-numeric printer type is not turned
            // into a status message.
            int printerType = Integer.valueOf(param[2]);

            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    /* A card reader that cannot write gets a ReadOnlyCard
                       instance built from the card number
                     */
                    if (!devEnvironment.isCardReaderWriteCapable()) {
                        // card is only replaced for a reader that cannot write. Otherwise it keeps
                        // its earlier value, and the task still returns "OK".
                        card = new ReadOnlyCard(new Server(TransactionActivity.this), loginId, cardNumber);
                    }
                }
                else {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
            } catch (Exception ex) {
                // The failure text always carries the cardDetailsIssueMessage prefix, so it can
                // never equal "OK".
                statusMessage = getResources().getString(R.string.cardDetailsIssueMessage) + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleFetchCardDetails(result);
        }
    }

    /**
     * Takes a single TransactionParams. There is no network check here, so a connection failure
     * arrives as the exception message.
     */
    private class FetchTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.updatingTransaction));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams)param[0];

            try {
                transaction.fetchTrxDetails(new Server(TransactionActivity.this), transactionParams);
            }
            catch (Exception ex) {
                // Concatenation turns a missing message into the text "null", so the result is
                // never null and never "OK" on failure.
                statusMessage =  "" + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            /* If the result is OK, then the transaction has been fetched
                from server. Display it to user
             */
            handleTrxDetailsDisplay(result);
        }
    }

    /**
     * Params in order: printer MAC address, then a LinkedHashMap of receipts whose values are
     * either Bitmap or text.
     */
    private class PrintAsyncTask extends AsyncTask<Object, String, Boolean> {
        private TalreroProgressDialog progressDialog;
        private String bluetoothPrinterMacAddress;
        private LinkedHashMap<String, Object> receipts;
        private String receiptKey;
        private String exceptionType;
        private String exceptionMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.printingReceiptCaption));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            bluetoothPrinterMacAddress = (String)params[0];
            receipts = (LinkedHashMap<String, Object>)params[1];
            try {
                PrintHandler printHandler = new PrintHandler(TransactionActivity.this, bluetoothPrinterMacAddress);
                // Only the first receipt in insertion order is printed per run, and LinkedHashMap
                // makes that the oldest entry. An empty map makes toArray()[0] throw, and the
                // generic catch reports that as a print failure.
                receiptKey = (String)receipts.keySet().toArray()[0];
                Object receiptToPrint = receipts.get(receiptKey);
                // Anything that is not a Bitmap is cast to String, so a value of another type
                // throws and is reported as a generic exception.
                if (receiptToPrint instanceof Bitmap){
                    printHandler.getReaderInstance().connectAndPrint((Bitmap)receiptToPrint);
                }
                else {
                    printHandler.getReaderInstance().connectAndPrint((String)receiptToPrint);
                }
            }
            catch (ConnectionException connectionException) {
                // reprint_none is an activity field, and these tasks only ever move it to
                // ASK_FOR_REPRINT, on either kind of failure.
                reprint_none = "ASK_FOR_REPRINT";
                // Connection failures are labelled "ConnectionException" and everything else
                // "Exception"; the label and message go to handlePrintException.
                exceptionType = "ConnectionException";
                exceptionMessage = connectionException.getMessage();
                return false;
            }
            catch (Exception exception) {
                reprint_none = "ASK_FOR_REPRINT";
                exceptionType = "Exception";
                exceptionMessage = exception.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (printStatus) {
                /* Remove the last printed transaction from the receipts list
                 */
                receipts.remove(receiptKey);
                handlePrintPendingReceipts(bluetoothPrinterMacAddress, receipts);
            }
            else {
                handlePrintException(exceptionType, exceptionMessage);
            }
        }
    }

    /**
     * Same flow as PrintAsyncTask, one receipt per run, except that a failed print leaves
     * reprint_none unchanged.
     */
    private class PrintKOTAsyncTask extends AsyncTask<Object, String, Boolean> {
        private TalreroProgressDialog progressDialog;
        private String bluetoothPrinterMacAddress;
        private LinkedHashMap<String, Object> receipts;
        private String receiptKey;
        private String exceptionType;
        private String exceptionMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.printingReceiptCaption));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            bluetoothPrinterMacAddress = (String)params[0];
            receipts = (LinkedHashMap<String, Object>)params[1];
            try {
                PrintHandler printHandler = new PrintHandler(TransactionActivity.this, bluetoothPrinterMacAddress);
                receiptKey = (String)receipts.keySet().toArray()[0];
                Object receiptToPrint = receipts.get(receiptKey);
                if (receiptToPrint instanceof Bitmap){
                    printHandler.getReaderInstance().connectAndPrint((Bitmap)receiptToPrint);
                }
                else {
                    printHandler.getReaderInstance().connectAndPrint((String)receiptToPrint);
                }
            }
            catch (ConnectionException connectionException) {
                exceptionType = "ConnectionException";
                exceptionMessage = connectionException.getMessage();
                return false;
            }
            catch (Exception exception) {
                exceptionType = "Exception";
                exceptionMessage = exception.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (printStatus) {
                /* Remove the last printed transaction from the receipts list
                 */
                receipts.remove(receiptKey);
                handlePrintPendingReceipts(bluetoothPrinterMacAddress, receipts);
            }
            else {
                handlePrintException(exceptionType, exceptionMessage);
            }
        }
    }

    /**
     * Params in order: transaction id, device MAC address, printer MAC, width, height. The
     * response is a list of key/value pairs. Templates are gathered into receiptStrings, and the
     * status names the kind of response that came back or carries an error message.
     */
    private class PrintTrxReceiptTask extends AsyncTask<String, String, String> {

        private TalreroProgressDialog progressDialog = null;

        ArrayList<String> receiptStrings = new ArrayList<String>();

        public static final String KEY_RECEIPT_TEMPLATE = "RECEIPT_TEMPLATE";
        public static final String KEY_RECEIPT_TEMPLATE_AC_COPY = "RECEIPT_TEMPLATE_AC_COPY";
        public static final String KEY_RECEIPT_PRINTED = "RECEIPT_PRINTED";

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.fetchTransactionReceiptCaption));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String status = "OK";
            Server server;
            String trxId = params[0];
            String macAddress = params[1];
            String printerMac = params[2];
            String width = params[3];
            String height = params[4];

            try {
                ArrayList<NameValuePair> params2 = new ArrayList<>();

                params2.add(new BasicNameValuePair("trxId", trxId));
                params2.add(new BasicNameValuePair("macAddress", macAddress));
                params2.add(new BasicNameValuePair("tabletPrinterMac", printerMac));
                params2.add(new BasicNameValuePair("width", width));
                params2.add(new BasicNameValuePair("height", height));

                server = new Server(TransactionActivity.this, 50000);
                SoapObject responseFromWS = ServerCallHandler.performServerWSCall(server, "PrintTrxReceipt",
                        "http://vendor.example/PrintTrxReceipt", params2);

                // A null response and one with no properties both report printReciptFail.
                if (responseFromWS == null) {
                    throw new Exception(getResources().getString(R.string.printReciptFail));
                }

                int numberOfProp = responseFromWS.getPropertyCount();

                if (numberOfProp == 0) {
                    throw new Exception(getResources().getString(R.string.printReciptFail));
                }

                for (int i = 0; i < numberOfProp; i++) {
                    SoapObject responseElement = (SoapObject) responseFromWS.getProperty(i);
                    String key = responseElement.getPropertyAsString(0);
                    String value = responseElement.getPropertyAsString(1);
                    if (key.compareTo(KEY_RECEIPT_TEMPLATE) == 0 || key.compareTo(KEY_RECEIPT_TEMPLATE_AC_COPY) == 0) {
                        // "anyType{}" is how ksoap2 renders an empty element. An empty template is
                        // therefore skipped, but it still counts as a template response below.
                        if (value.compareTo("anyType{}") != 0) {
                            receiptStrings.add(value);
                        }
                        // status follows the last recognised pair. A template followed by
                        // RECEIPT_PRINTED ends as "RECEIPT_PRINTED".
                        status = KEY_RECEIPT_TEMPLATE;
                    }
                    else if (key.compareTo(KEY_RECEIPT_PRINTED) == 0) {
                        status = key;
                    }
                    else {
                        // An unknown key aborts the loop. Templates already collected stay in
                        // receiptStrings and still reach handleTransactionReceipt alongside the
                        // error status.
                        throw new Exception(getResources().getString(R.string.invalidResponse) + key + getResources().getString(R.string.valueCaption) + value);
                    }
                }
            }
            catch (Exception ex) {
                status = ""+ex.getMessage();
            }

            return status;
        }

        @Override
        public void onPostExecute(String status) {
            // progressDialog starts as null in this task, hence the extra check before isShowing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            handleTransactionReceipt(status, receiptStrings);
        }
    }

    private class UpdateSurveyTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.updatingSurvey));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String status = "OK";
            CustomerFeedbackSurveyMappingDTO customerFeedbackSurveyMappingDTO;
            CustomerFeedbackSurveyDataDTO customerFeedbackSurveyDataDTO;
            // This shadows the activity field of the same name; only the map passed as the first
            // parameter is sent.
            HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys = (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>)params[0];
            int trxId = Integer.parseInt(params[1].toString());
            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    // Type mapping for the complex parameters of the web service call
                    LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
                    mapping.put("CustomerFeedbackSurveyMappingDTO", new CustomerFeedbackSurveyMappingDTO());
                    mapping.put("CustomerFeedbackSurveyDataDTO", new CustomerFeedbackSurveyDataDTO());

                    // Cleared and refilled for each survey. LinkedHashMap keeps the mapping entry
                    // ahead of the data entry.
                    LinkedHashMap<String, Object> updateSurveyParams = new LinkedHashMap<>();
                    Iterator itr = answeredSurveys.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry param = (Map.Entry) itr.next();
                        customerFeedbackSurveyMappingDTO = (CustomerFeedbackSurveyMappingDTO)param.getKey();
                        // Every answered mapping is stamped with this transaction id before
                        // sending, which changes the caller's key objects in place.
                        customerFeedbackSurveyMappingDTO.setObjectId(trxId);
                        customerFeedbackSurveyDataDTO = (CustomerFeedbackSurveyDataDTO)param.getValue();
                        updateSurveyParams.clear();
                        updateSurveyParams.put("customerFeedbackSurveyMappingDTO", customerFeedbackSurveyMappingDTO);
                        updateSurveyParams.put("customerFeedbackSurveyDataDTO", customerFeedbackSurveyDataDTO);
                        Server server = new Server(TransactionActivity.this);
                        // One web service call is made per answered survey. An empty response
                        // stops the loop, and surveys already sent stay sent. An empty map makes
                        // no call and returns "OK".
                        SoapObject responseFromWS = (SoapObject)ServerCallHandler.performGenericComplexParamsWSCall(server, "UpdateSurveyQuestion",
                                "http://vendor.example/UpdateSurveyQuestion", updateSurveyParams, mapping);
                        int responseCount = responseFromWS.getPropertyCount();
                        if (responseCount == 0) {
                            throw new Exception(getResources().getString(R.string.surveyWSResponseEmpty));
                        }
                    }
                }
                else {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
            } catch (Exception e) {
                status = "" + e.getMessage();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleUpdateSurveyResponse(status);
        }
    }

    private class SaveTransactionDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, "Saving transaction. Please wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams)param[0];

            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    transaction.save(new Server(TransactionActivity.this, 60000), transactionParams);
                }
                else {
                    // No network is reported as a plain message rather than an exception, so it
                    // carries no save-issue prefix.
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            }
            catch (Exception ex) {
                // Any save failure is prefixed with transactionSaveIssueMess.
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            /* If the result is OK, then the transaction has been
                saved to server
             */
            handleSaveTransactionWsCall(result);
        }
    }

    /**
     * Params in order: an order string, then the TransactionParams.
     */
    private class SaveOrderDetailsTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.trxSaveInProcessMsg));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            String orderParam = (String)param[0];
            TransactionParams transactionParams = (TransactionParams)param[1];
            Server server;

            try {
                if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                    /* A transaction with an id already exists on the server:
                       add to its order, otherwise create a new order
                     */
                    server = new Server(TransactionActivity.this, 60000, 0);
                    // A positive id means the transaction already exists on the server. A
                    // non-numeric id throws here and is reported as a save issue.
                    if (Integer.parseInt(transaction.getTrxId()) > 0) {
                        transaction.addToOrder(server, transactionParams);
                    }
                    else {
                        transaction.createOrder(server, transactionParams);
                    }
                }
                else {
                    // As in SaveTransactionDetailsTask, no network gives the bare message without
                    // the save-issue prefix.
                    statusMessage = getResources().getString(R.string.networkUnavailableMsg);
                }
            }
            catch (Exception ex) {
                statusMessage = getResources().getString(R.string.transactionSaveIssueMess) + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            /* If the result is OK, then the order has been
                saved to server
             */
            handleSaveOrderDisplay(result);
        }
    }

    private class ApplyDiscountTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.applyingDiscount));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            // Params in order: the discount to apply, the card number, the TransactionParams.
            DiscountApplicationHistoryDTO applicableDiscount = (DiscountApplicationHistoryDTO)param[0];
            String cardNumber = (String)param[1];
            TransactionParams transactionParams = (TransactionParams)param[2];

            try {
               transaction.applyDiscount(new Server(TransactionActivity.this), applicableDiscount, cardNumber, transactionParams);
            }
            catch (Exception ex) {
                statusMessage =  "" + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            handleApplyDiscountWsCall(result);
        }
    }

    private class FetchCouponDiscountTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog;
        private String couponNumber;
        private DiscountsDTO couponDiscountDTO;

        @Override
        protected void onPreExecute() {
            /* Start showing the progressDialog */
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.fetchingCouponDiscount));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            String statusMessage = "OK";
            couponNumber = (String)param[0];

            try {
                // If this throws, couponDiscountDTO stays null and is passed to the handler
                // together with the error message.
                couponDiscountDTO = new DiscountsDTO(new Server(TransactionActivity.this), couponNumber);
            }
            catch (Exception ex) {
                statusMessage =  "" + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            handleGetCouponDiscount(result, couponDiscountDTO, couponNumber);
        }
    }

}
