package com.talrero.commonactivitieslibrary;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener {

    private PreferencesHandler prefHandler;
    private PaymentGateway creditCardGateway;
    private BarcodeReader barcodeReader;
    private CardReader cardReader;
    private AlertDialog currentAlertDBoxOnScreen = null;
    private DeviceEnvironment devEnvironment;
    private String printStatus;
    private Transaction transaction;

    /**
     * Returns true when at least one "TATokenRequest" payment has a top-level payment
     * (parentPaymentId -1) with the same response id that has no child payment pointing at it. The
     * candidate may be the token request itself. An empty list, or payments without a gateway
     * record, give false. The nested scans are cubic in the list size.
     */
    private boolean isPreAuthCompleted(List<TrxPayment> trxPayments) {
        List<CCTransactionsPGWDTO> filteredList = new ArrayList<>();

        for (int i = 0; i < trxPayments.size(); i++) {
            TrxPayment trxPaymentAuthRef = trxPayments.get(i);
            CCTransactionsPGWDTO ccTransactionsPGWDTOTATokenRequest = trxPaymentAuthRef.getCcTransactionsPGWDTO();

            if ((ccTransactionsPGWDTOTATokenRequest != null) &&
                    ("TATokenRequest".equals(ccTransactionsPGWDTOTATokenRequest.getTranCode()))) {

                int targetResponseId = ccTransactionsPGWDTOTATokenRequest.getResponseID();
                boolean exists = false;

                for (int j = 0; j < trxPayments.size(); j++) {
                    TrxPayment candidate = trxPayments.get(j);

                    if ((candidate.getCcTransactionsPGWDTO() != null) &&
                            (candidate.getCcTransactionsPGWDTO().getResponseID() == targetResponseId) &&
                            (candidate.getParentPaymentId() == -1)) {

                        boolean hasChild = false;

                        for (int k = 0; k < trxPayments.size(); k++) {
                            TrxPayment possibleChild = trxPayments.get(k);
                            if (possibleChild.getParentPaymentId() == candidate.getPaymentId()) {
                                hasChild = true;
                                break;
                            }
                        }

                        if (!hasChild) {
                            exists = true;
                            break;
                        }
                    }
                }

                if (exists) {
                    filteredList.add(ccTransactionsPGWDTOTATokenRequest);
                }
            }
        }

        if (filteredList.size() > 0){
            return true;
        }
        return false;
    }

    private void callUpdatePayment() {
        try {
            updatePayment();
        } catch (PreferencesHandler.SavePreferencesException recieptException) {
            TalreroAlertDialog alertbox = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.preferenceException), "" + recieptException.getMessage());

            alertbox.show();
        }
    }

    private String getAdyenProcessData(String dateTime) {
        Log.e("ProcessData", "getProcessData method start");
        System.out.println("getProcessData method start");
        // Null or empty input is returned unchanged. Anything else must match the pattern exactly,
        // or a RuntimeException is thrown.
        if (dateTime != null && !dateTime.equalsIgnoreCase("") && !dateTime.isEmpty()) {
            try {
                // A new formatter is built on every call, so concurrent callers never share parser
                // state.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                // The quoted 'Z' is matched as a literal, not read as a zone. The formatter's zone
                // must therefore be set to UTC, or the device's default zone would shift the
                // result.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                java.util.Date inputDate = sdf.parse(dateTime);
                // Milliseconds are dropped by integer division. For example,
                // "1970-01-01T00:01:40.500Z" becomes "100".
                long secondsSinceEpoch = inputDate.getTime() / 1000;
                dateTime = Long.toString(secondsSinceEpoch);
            } catch (ParseException ex) {
                Log.e("ProcessData", "Date parsing error: ", ex);
                throw new RuntimeException("Invalid date format: " + dateTime);
            } catch (Exception ex) {
                Log.e("ProcessData", "Error in getProcessData method", ex);
                throw new RuntimeException("Error in get Process method: " + ex.getMessage());
            }

            System.out.println("getProcessData method end");
            return dateTime;

        } else {
            return dateTime;
        }
    }

    public class AdyenNFCCardTask extends AsyncTask<String, String, Boolean> {

        private String exceptionMessage;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                // The card search starts on the background thread. Any exception is kept as text
                // and reported on the UI thread.
                cardReader.startCardSearch();
                return true;
            } catch (Exception e) {
                exceptionMessage = e.getMessage();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            if (!printStatus) {
                // An alert already on screen is dismissed first, so the failure alert is the only
                // one shown.
                if (currentAlertDBoxOnScreen != null && currentAlertDBoxOnScreen.isShowing()) {
                    currentAlertDBoxOnScreen.dismiss();
                }
                TalreroAlertDialog screenLoadFailedAlert =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.screenLoadFailedCaption),
                                "" + exceptionMessage);
                screenLoadFailedAlert.show();
            }

        }
    }

    public class ReadAdyenBarcodeAsyncTask extends AsyncTask<String, String, Boolean> {

        private String exceptionMessage;
        private TalreroProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(PaymentActivity.this, "Fetching data...");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                barcodeReader.startBarcodeReader();
                return true;
            } catch (Exception e) {
                exceptionMessage = e.getMessage();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean printStatus) {
            // The progress dialog is closed whether the reader started or not.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!printStatus) {
                if (currentAlertDBoxOnScreen != null && currentAlertDBoxOnScreen.isShowing()) {
                    currentAlertDBoxOnScreen.dismiss();
                }
                TalreroAlertDialog screenLoadFailedAlert =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.screenLoadFailedCaption),
                                "" + exceptionMessage);
                screenLoadFailedAlert.show();
            }
        }
    }

    /**
     * Settles pending payments one at a time. For each one, the task pauses for the user's tip and
     * then records a capture.
     */
    private class PerformAdyenCcSettlement extends AsyncTask<Object, String, String> {
        SoapObject CcRequestResponse;
        JSONObject settlementResponse;
        private TalreroProgressDialog progressDialog;
        String STATUS_OK = "OK";
        String serverResponse = STATUS_OK;
        double tipAmount = 0;
        List<TrxPayment> authorisedTrxPaymentsList;
        TrxPayment trxForDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(PaymentActivity.this,
                    getResources().getString(R.string.capturingPaymentCaption));
            progressDialog.show();

            try {
                creditCardGateway = getAdyenGateway();
            } catch (Exception e) {
                TalreroAlertDialog settleDialog =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
                settleDialog.show();
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            try {
                authorisedTrxPaymentsList = (List<TrxPayment>) params[0];
                List<TrxPayment> allTrxPaymentList = transaction.getTrxPayments();
                // amount is declared outside the loop, so it keeps summing the child
                // authorizations across every pending payment handled in this run.
                double amount = 0.0;
                for (TrxPayment currTrxPayment : allTrxPaymentList) {
                    if (getIsSettlementPending(currTrxPayment)) {
                        TrxPayment preAuthTrx;
                        if (String.valueOf(currTrxPayment.getCcTransactionsPGWDTO().getParentResponseId()) != null &&
                                currTrxPayment.getCcTransactionsPGWDTO().getParentResponseId() > -1) {
                            preAuthTrx = getLatestPreAuthTrxPayment();
                        } else {
                            preAuthTrx = currTrxPayment;
                        }

                        // This branch is taken for a token request, or for a payment that is not
                        // itself the pre-authorization. The dialog then shows the sum of all
                        // "Authorization" children of that pre-authorization. For example,
                        // children of 20.0 and 30.0 show 50.0.
                        if (currTrxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest") ||
                                currTrxPayment.getCcTransactionsPGWDTO().getResponseID() != preAuthTrx.getCcTransactionsPGWDTO().getResponseID()) {
                            List<TrxPayment> latestChildTrx = new ArrayList<>();
                            List<TrxPayment> allTrxPayments = transaction.getTrxPayments();
                            TrxPayment t1 = new TrxPayment();
                            for (TrxPayment childTrxPayment : allTrxPayments) {
                                if ((childTrxPayment.getCcTransactionsPGWDTO() != null && childTrxPayment.getCcTransactionsPGWDTO().getParentResponseId() == preAuthTrx.getCcTransactionsPGWDTO().getResponseID()) &&
                                        (childTrxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization"))) {
                                    latestChildTrx.add(childTrxPayment);
                                    amount = amount + childTrxPayment.getAmount();
                                }
                            }
                            t1.setAmount(String.valueOf(amount));
                            t1.setCreditCardNumber(currTrxPayment.getCcTransactionsPGWDTO().getAcctNo());
                            CcRequestResponse = createCCRequestPGW(currTrxPayment);
                            trxForDialog = t1;
                            publishProgress("showDialog", "");

                            // The worker thread parks here until the tip dialog's listener calls
                            // notify() on this same task object. trxForDialog must be assigned
                            // before publishProgress, because onProgressUpdate reads it on the UI
                            // thread to build the dialog.
                            synchronized (PerformAdyenCcSettlement.this) {
                                PerformAdyenCcSettlement.this.wait();
                            }
                            // A tip of zero or less skips the gateway, and only the local capture
                            // record is written. A positive tip first needs doSettlement to answer
                            // "Authorised" (any case). Otherwise the refusal reason is thrown and
                            // the remaining payments are not processed.
                            if (tipAmount <= 0) {
                                updateTipAmount(authorisedTrxPaymentsList.get(authorisedTrxPaymentsList.size() - 1),
                                        tipAmount, CcRequestResponse.getPropertyAsString("RequestID"), amount);
                            } else {
                                settlementResponse = creditCardGateway.doSettlement(currTrxPayment, getLatestPreAuthTrxPayment(),
                                        tipAmount, getAuthorizationTrxPayments());
                                if (!settlementResponse.getString("response").equalsIgnoreCase("Authorised")) {
                                    String response = settlementResponse.getString("response");
                                    String errorMsg = settlementResponse.getJSONObject("additionalData").getString("refusalReasonRaw");

                                    throw new Exception("Settlement " + response + "\n" + errorMsg);
                                }

                                updateTipAmount(authorisedTrxPaymentsList.get(authorisedTrxPaymentsList.size() - 1),
                                        tipAmount, CcRequestResponse.getPropertyAsString("RequestID"), amount);
                            }
                        } else {
                            // This is a plain single authorization. It is paired with the head of
                            // authorisedTrxPaymentsList, and that entry is removed afterwards, so
                            // the next such payment takes the next entry.
                            CcRequestResponse = createCCRequestPGW(currTrxPayment);
                            trxForDialog = authorisedTrxPaymentsList.get(0);
                            publishProgress("showDialog", "");

                            synchronized (PerformAdyenCcSettlement.this) {
                                PerformAdyenCcSettlement.this.wait();
                            }
                            if (tipAmount <= 0) {
                                // A non-numeric authorized amount throws NumberFormatException.
                                // That is caught below and becomes the task result.
                                updateTipAmount(authorisedTrxPaymentsList.get(0), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"), Double.parseDouble(authorisedTrxPaymentsList.get(0).getCcTransactionsPGWDTO().getAuthorizedAmount()));
                            } else {
                                settlementResponse = creditCardGateway.doSettlement(currTrxPayment, currTrxPayment, tipAmount, getAuthorizationTrxPayments());
                                if (!settlementResponse.getString("response").equalsIgnoreCase("Authorised")) {
                                    String response = settlementResponse.getString("response");
                                    String errorMsg = settlementResponse.getJSONObject("additionalData").getString("refusalReasonRaw");

                                    throw new Exception("Settlement " + response + "\n" + errorMsg);
                                }
                                updateTipAmount(authorisedTrxPaymentsList.get(0), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"), Double.parseDouble(authorisedTrxPaymentsList.get(0).getCcTransactionsPGWDTO().getAuthorizedAmount()));
                            }
                            if (authorisedTrxPaymentsList.size() > 0) {
                                authorisedTrxPaymentsList.remove(0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                serverResponse = "" + e.getMessage();
            }

            return serverResponse;
        }

        /**
         * Nothing happens when no network is available. The caller still reports success in that
         * case.
         */
        private void updateTipAmount(TrxPayment trxPayment, double tipAmount, String invoiceNo, double totalAuthorisedAmount) throws Server.ServerException, Transaction.TransactionException {
            if (Utilities.isNetworkAvailable(PaymentActivity.this)) {
                trxPayment.setTipAmount(Double.toString(tipAmount));
                int originalResponseId;
                // The capture record points at the original authorization: the parent response id
                // if this payment has one, else its own.
                if (trxPayment.getCcTransactionsPGWDTO().getParentResponseId() != -1) {
                    originalResponseId = trxPayment.getCcTransactionsPGWDTO().getParentResponseId();
                } else {
                    originalResponseId = trxPayment.getCcTransactionsPGWDTO().getResponseID();
                }

                CCTransactionsPGWDTO captureCCTrxPGWDTO = new CCTransactionsPGWDTO(
                        invoiceNo, trxPayment.getCcTransactionsPGWDTO().getRecordNo(),
                        trxPayment.getCcTransactionsPGWDTO().getTextResponse(),
                        trxPayment.getCcTransactionsPGWDTO().getAcctNo(),
                        trxPayment.getCcTransactionsPGWDTO().getCardType(),
                        trxPayment.getCcTransactionsPGWDTO().getRefNo(),
                        "CAPTURE",
                        "0",
                        trxPayment.getCcTransactionsPGWDTO().getAuthCode(),
                        trxPayment.getCcTransactionsPGWDTO().getProcessData(),
                        trxPayment.getCcTransactionsPGWDTO().getCaptureStatus(),
                        trxPayment.getCcTransactionsPGWDTO().getAcqRefData(),
                        String.valueOf(tipAmount),
                        "0",
                        totalAuthorisedAmount + tipAmount,
                        new Date(), trxPayment.getCcTransactionsPGWDTO().getResponseOrigin(),
                        originalResponseId,
                        trxPayment.getCcTransactionsPGWDTO().getdSIXReturnCode());

                // The payment's gateway record is replaced by the "CAPTURE" record before the
                // server update, so the server receives the capture and not the authorization.
                trxPayment.setCcTransactionsPGWDTO(captureCCTrxPGWDTO);
                Server server = new Server(PaymentActivity.this, 60000, 0);
                transaction.updateTipAmount(server,
                        devEnvironment.getMacId(), trxPayment);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if ("showDialog".equals(values[0])) {
                PaymentActivity.this.showTrxFinalizeBox(trxForDialog.getCreditCardNumber(),
                        trxForDialog.getAmount(), transaction, new OnTipEnteredListener() {
                            @Override
                            public void onTipEntered(double tip) {
                                // tipAmount is written before notify(), so the worker sees the
                                // entered tip once wait() returns and it takes the monitor again.
                                tipAmount = tip;
                                synchronized (PerformAdyenCcSettlement.this) {
                                    PerformAdyenCcSettlement.this.notify();
                                }
                            }
                        });
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only an exact "OK" result saves the transaction. Any other result refreshes the
            // payment details and shows that result as the error text.
            try {
                if (result.compareTo(STATUS_OK) == 0) {
                    String loginId = prefHandler.getSharedPreferenceValue(0);
                    String macId = devEnvironment.getMacId();
                    // An empty preference 126 maps to -1. A non-numeric value makes parseInt
                    // throw, and that is shown in the dialog below.
                    int originRestrictionId = prefHandler.getSharedPreferenceValue(126).compareTo("") == 0 ? -1 :
                            Integer.parseInt(prefHandler.getSharedPreferenceValue(126));

                    TransactionParams transactionParams = new TransactionParams(macId, loginId,
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), originRestrictionId);

                    SaveTransactionDetailsTask transactionDetailsTask = new SaveTransactionDetailsTask();
                    transactionDetailsTask.execute(transactionParams);

                } else {
                    PaymentActivity.this.refreshPaymentDetails();
                    throw new Exception("" + result);
                }
            } catch (Exception e) {
                TalreroAlertDialog settleDialog =
                        new TalreroAlertDialog(PaymentActivity.this, "Error occurred while performing settlement", "" + e.getMessage());
                settleDialog.show();
            }
        }
    }

    private class PerformInquireAndCaptureTask extends AsyncTask<Object, String, String> {
        SoapObject CcRequestResponse;
        JSONObject inquireResponse;
        JSONObject captureResponse;
        private TalreroProgressDialog progressDialog;
        String STATUS_OK = "OK";
        String serverResponse = STATUS_OK;
        double tipAmount = 0;
        List<TrxPayment> trxPayments;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(PaymentActivity.this,
                    getResources().getString(R.string.capturingPaymentCaption));
            progressDialog.show();

            try {
                creditCardGateway = getIngenicoISMP4Gateway();
            } catch (Exception e) {
                TalreroAlertDialog settleDialog =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
                settleDialog.show();
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            try {
                trxPayments = (List<TrxPayment>) params[0];
                // Each payment is handled in turn. The tip is asked for first, then inquiry,
                // capture and the local update follow. The first failure stops the rest.
                for (int i = 0; i < trxPayments.size(); i++) {
                    // Progress values are strings, so the index travels as text and is parsed back
                    // in onProgressUpdate.
                    publishProgress("showDialog", Integer.toString(i));
                    //Wait for the tip to be entered and notify() to be called
                    synchronized (PerformInquireAndCaptureTask.this) {
                        PerformInquireAndCaptureTask.this.wait();
                    }

                    inquireResponse = creditCardGateway.doInquire(trxPayments.get(i).getCcTransactionsPGWDTO().getRefNo());
                    CcRequestResponse = createCCRequestPGW(trxPayments.get(i));
                    // Only an inquiry status of "A" continues. Capture is then allowed only while
                    // the settlement state is "Authorized" or "Queued for Capture".
                    if (!(inquireResponse.getString("respstat").equalsIgnoreCase("A"))) {
                        throw new Exception(inquireResponse.getString("resptext"));
                    } else {
                        if ((inquireResponse.getString("setlstat").equalsIgnoreCase("Authorized") ||
                                inquireResponse.getString("setlstat").equalsIgnoreCase("Queued for Capture"))) {
                            // The entered tip rides inside the inquiry response, which is passed
                            // as the capture request.
                            inquireResponse.put("tipAmount", Double.toString(tipAmount));
                            captureResponse = creditCardGateway.doCapture(inquireResponse);
                            if (!(captureResponse.getString("respstat").equalsIgnoreCase("A"))) {
                                throw new Exception(captureResponse.getString("resptext"));
                            } else {
                                // The local tip record is updated only after the gateway capture
                                // returns "A".
                                callUpdateTipAmountSoapApi(trxPayments.get(i), tipAmount);
                            }
                        } else {
                            throw new Exception("No further adjustment is possible on this transaction.");
                        }
                    }
                }
            } catch (Exception e) {
                serverResponse = "" + e.getMessage();
            }

            return serverResponse;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if ("showDialog".equals(values[0])) {
                int index = Integer.parseInt(values[1]);
                PaymentActivity.this.showTrxFinalizeBox(trxPayments.get(index).getCreditCardNumber(),
                        trxPayments.get(index).getAmount(), transaction, new OnTipEnteredListener() {
                            @Override
                            public void onTipEntered(double tip) {
                                tipAmount = tip;
                                synchronized (PerformInquireAndCaptureTask.this) {
                                    PerformInquireAndCaptureTask.this.notify();
                                }
                            }
                        });
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result.compareTo(STATUS_OK) == 0) {
                    String loginId = prefHandler.getSharedPreferenceValue(0);
                    String macId = devEnvironment.getMacId();
                    // An empty preference 126 maps to -1. A non-numeric value throws and ends in
                    // the failure dialog.
                    int originRestrictionId = prefHandler.getSharedPreferenceValue(126).compareTo("") == 0 ? -1 :
                            Integer.parseInt(prefHandler.getSharedPreferenceValue(126));

                    TransactionParams transactionParams = new TransactionParams(macId, loginId,
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), originRestrictionId);

                    SaveTransactionDetailsTask transactionDetailsTask = new SaveTransactionDetailsTask();
                    transactionDetailsTask.execute(transactionParams);
                } else {
                    PaymentActivity.this.refreshPaymentDetails();
                    throw new Exception("" + result);
                }
            } catch (Exception e) {
                TalreroAlertDialog settleDialog =
                        new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
                settleDialog.show();
            }
        }
    }

    /**
     * Invoked from the finalize dialog on the UI thread. Implementations here store the tip and
     * wake the background task waiting on its own monitor.
     */
    public interface OnTipEnteredListener {
        void onTipEntered(double tipAmount);
    }
}
