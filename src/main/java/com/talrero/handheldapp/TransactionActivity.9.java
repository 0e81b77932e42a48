package com.talrero.handheldapp;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talrero.commonactivitieslibrary.PaymentActivity;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class TransactionActivity extends FoundationActivity implements BarcodeReader.OnBarcodeReadListener,
        View.OnClickListener {

    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;

    private Handler creditCardStatusHandler;
    private PaymentGateway creditCardGateway;

    private Transaction transaction;
    private boolean isManual=false;


    // Gets Credit Card Payment Gateway
    public AdyenPaymentGateway getAdyenGateway() throws Exception {
        String CreditCStoreId;
        String CreditCHostUrl;
        String CreditCTokenId;
        String CreditCTerminalId;
        String CreditCDeviceUrl;
        String CreditCMinPreauth;
        String CurrencyConversionFactor;
        String CurrencyCode;
        String CurrencySymbol;
        String EnableCloudModeCommunication;
        String isCCDonationEnabled;
        String isPartialPaymentAllowed;
        String isTipAllowed;

        CreditCStoreId = prefHandler.getSharedPreferenceValue(230);
        CreditCHostUrl = prefHandler.getSharedPreferenceValue(231);
        CreditCTokenId = prefHandler.getSharedPreferenceValue(206);
        CreditCTerminalId = prefHandler.getSharedPreferenceValue(207);
        CreditCDeviceUrl = prefHandler.getSharedPreferenceValue(209);
        CreditCMinPreauth = prefHandler.getSharedPreferenceValue(232);
        CurrencyConversionFactor = prefHandler.getSharedPreferenceValue(233);
        CurrencyCode = prefHandler.getSharedPreferenceValue(208);
        CurrencySymbol = prefHandler.getSharedPreferenceValue(121);
        EnableCloudModeCommunication = prefHandler.getSharedPreferenceValue(234);
        isCCDonationEnabled = prefHandler.getSharedPreferenceValue(235);
        isPartialPaymentAllowed=prefHandler.getSharedPreferenceValue(237);
        isTipAllowed=prefHandler.getSharedPreferenceValue(223);

        if (CreditCStoreId.compareTo("") != 0 && CreditCHostUrl.compareTo("") != 0 && CreditCTokenId.compareTo("") != 0 && CreditCTerminalId.compareTo("") != 0 &&
                CreditCDeviceUrl.compareTo("") != 0 && CreditCMinPreauth.compareTo("") != 0 &&
                CurrencyConversionFactor.compareTo("") != 0 && CurrencyCode.compareTo("") != 0 && CurrencySymbol.compareTo("") != 0 && EnableCloudModeCommunication.compareTo("") != 0 && isCCDonationEnabled.compareTo("") != 0
                && isTipAllowed.compareTo("")!=0 && isPartialPaymentAllowed.compareTo("")!=0) {
            // Handler() binds to the calling thread's Looper. getAdyenGateway runs from
            // onPreExecute, so status messages are posted to the UI thread. If any setting is
            // empty, the field keeps its earlier value.
            creditCardStatusHandler = new Handler();
        }

        // A blank value, or the literal "anyType{}", counts as unset.
        if (CreditCStoreId == null || CreditCStoreId.trim().isEmpty()
                || CreditCStoreId.equals("anyType{}")) {
            throw new Exception("Credit Card Store Id is not set. Please set up.");
        }
        if (CreditCHostUrl == null || CreditCHostUrl.trim().isEmpty()
                || CreditCHostUrl.equals("anyType{}")) {
            throw new Exception("Credit Card Host Url is not set. Please set up.");
        }
        if (CreditCTokenId == null || CreditCTokenId.trim().isEmpty()
                || CreditCTokenId.equals("anyType{}")) {
            throw new Exception("Credit Card Token Id is not set. Please set up.");
        }
        if (CreditCTerminalId == null || CreditCTerminalId.trim().isEmpty()
                || CreditCTerminalId.equals("anyType{}")) {
            throw new Exception("Credit Card Terminal Id is not set. Please set up.");
        }
        if (CreditCDeviceUrl == null || CreditCDeviceUrl.trim().isEmpty()
                || CreditCDeviceUrl.equals("anyType{}")) {
            throw new Exception("Credit Card Device Url is not set. Please set up.");
        }
        if (CurrencyConversionFactor == null || CurrencyConversionFactor.trim().isEmpty()
                || CurrencyConversionFactor.equals("anyType{}")) {
            throw new Exception("Currency Conversion Factor is not set. Please set up.");
        }
        if (CurrencyCode == null || CurrencyCode.trim().isEmpty()
                || CurrencyCode.equals("anyType{}")) {
            throw new Exception("Currency code is not set. Please set up.");
        }
        if (CurrencySymbol == null || CurrencySymbol.trim().isEmpty()
                || CurrencySymbol.equals("anyType{}")) {
            throw new Exception("Currency Symbol is not set. Please set up.");
        }
        // Cloud mode is mandatory: "N" is rejected just like an unset value.
        if (EnableCloudModeCommunication == null || EnableCloudModeCommunication.trim().isEmpty()
                || EnableCloudModeCommunication.equals("anyType{}") || EnableCloudModeCommunication.equalsIgnoreCase("N")) {
            throw new Exception("Cloud Mode Communication is not enabled. Please enable");
        }

        if (CreditCMinPreauth.isEmpty())
                throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");

         // The minimum pre-auth must parse as a number of at least 1, so "0.5" fails and "1"
         // passes. Non-numeric text throws NumberFormatException.
         if (Double.parseDouble(CreditCMinPreauth)<1)
                throw new Exception("Pre-Auth amount value should be minimum 1");

        String adyenPCLookupString = prefHandler.getSharedPreferenceValue(236);
        int adyenTransactionTimeout = 150;  // in seconds
        // 150 seconds becomes 150000 milliseconds.
        adyenTransactionTimeout = adyenTransactionTimeout * 1000;       // converted to milliseconds
        if (adyenPCLookupString == null || adyenPCLookupString.isEmpty()) {
            throw new Exception("Adyen Payment Configuration is not set up.");
        }

        // Fetching details of configuration data in Lookup
        Gson gson = new Gson();
        // The lookup value must be a JSON object. Otherwise Gson throws before any field is read.
        JsonObject jsonObject = gson.fromJson(adyenPCLookupString, JsonObject.class);

        String storeName = getRequiredJsonString(jsonObject, "STORE_NAME", "Store name configuration not set or is blank.");
        String merchantOS = getRequiredJsonString(jsonObject, "MERCHANT_OS", "Merchant OS configuration not set or is blank.");
        String serviceIntegratorName = getRequiredJsonString(jsonObject, "SERVICE_INTEGRATOR_NAME", "Service Integrator Name configuration not set or is blank.");
        String merchantApplicationName = getRequiredJsonString(jsonObject, "MERCHANT_APPLICATION_NAME", "Merchant Application Name configuration not set or is blank.");
        String posSupplierName = getRequiredJsonString(jsonObject, "POS_SUPPLIER_NAME", "POS Supplier Name configuration not set or is blank.");
        String posPreAuthAdjustAPIUrl = getRequiredJsonString(jsonObject, "POS_PRE_AUTH_ADJUST_API_URL", "POS Pre-Auth Adjust API URL configuration not set or is blank.");
        String posWebApiVersion = getRequiredJsonString(jsonObject, "POS_WEB_API_VERSION", "POS Web API version configuration not set or is blank.");

        // Creating a Hashmap to store the ApplicationInfo passed to the Adyen gateway
        HashMap<String, String> applicationInfo = new LinkedHashMap<>();
        applicationInfo.put("applicationInfo.externalPlatform.name", posSupplierName);
        applicationInfo.put("applicationInfo.externalPlatform.version", "2.153.0.9");
        applicationInfo.put("applicationInfo.externalPlatform.integrator", serviceIntegratorName);
        applicationInfo.put("applicationInfo.merchantApplication.name", merchantApplicationName);
        applicationInfo.put("applicationInfo.merchantApplication.version", "2.153.0.9");
        applicationInfo.put("applicationInfo.merchantDevice.os", merchantOS);
        applicationInfo.put("applicationInfo.merchantDevice.osVersion", System.getProperty("os.version"));

        return new AdyenPaymentGateway(this, creditCardStatusHandler,
                CreditCTerminalId, CreditCDeviceUrl, CreditCHostUrl, CreditCTokenId,
                CreditCStoreId, CurrencyCode, storeName, applicationInfo, adyenTransactionTimeout,
                isCCDonationEnabled.equalsIgnoreCase("Y"), isPartialPaymentAllowed.equalsIgnoreCase("Y")
                , isTipAllowed.equalsIgnoreCase("Y"),isManual,CreditCMinPreauth,posPreAuthAdjustAPIUrl,posWebApiVersion,CurrencyConversionFactor);
    }


    public interface OnTipEnteredListener {
        void onTipEntered(double tip);
    }

    // Calls Update Tip Amount API for Adyen's Pre Auth
    private void callUpdateTipAmountSoapApi(TrxPayment trxPayment, double tipAmount)
                                                    throws Exception {
        // The authorised amount is parsed before the network check, so a non-numeric value fails
        // first with NumberFormatException.
        double authorizeAmount=Double.parseDouble(trxPayment.getCcTransactionsPGWDTO().getAuthorizedAmount());

        if (!Utilities.isNetworkAvailable(this))
            throw new Exception(getResources().getString((R.string.networkUnavailableMsg)));

        trxPayment.setTipAmount(Double.toString(tipAmount));

        // The captured amount is the authorised amount plus the tip. For example, 50.0 and 7.5
        // give "57.5".
        CCTransactionsPGWDTO captureCCTrxPGWDTO = new CCTransactionsPGWDTO(
                trxPayment.getCcTransactionsPGWDTO().getRefNo(),
                trxPayment.getCcTransactionsPGWDTO().getCardType(),
                trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(),
                trxPayment.getCcTransactionsPGWDTO().getPurchase(),
                Double.toString(authorizeAmount+tipAmount),
                trxPayment.getCcTransactionsPGWDTO().getTokenID(),
                trxPayment.getCcTransactionsPGWDTO().getUserTraceData(),
                new Date(), trxPayment.getCcTransactionsPGWDTO().getAuthCode(),
                trxPayment.getCcTransactionsPGWDTO().getTextResponse(),
                trxPayment.getCcTransactionsPGWDTO().getAcqRefData(),
                trxPayment.getCcTransactionsPGWDTO().getCaptureStatus(),
                "Capture",
                trxPayment.getCreditCardNumber(),"",Double.toString(tipAmount));
        // The capture DTO replaces the payment's DTO, and the tip is already set, before the
        // server call. Both stay changed if updateTipAmount throws.
        trxPayment.setCcTransactionsPGWDTO(captureCCTrxPGWDTO);
        Server server = new Server(this, 60000, 0);
        transaction.updateTipAmount(server, devEnvironment.getMacId(), trxPayment);
    }

    private class PerformAdyenCcSettlement extends AsyncTask<Object, String, String> {

        private TalreroProgressDialog progressDialog;
        SoapObject CcRequestResponse;
        String STATUS_OK = "OK";
        String serverResponse = STATUS_OK;
        List<TrxPayment> authorisedTrxPaymentsList;
        TrxPayment trxForDialog; // this is needed when it needs to be called from onProgress method.
        JSONObject settlementResponse;
        double tipAmount=0;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new TalreroProgressDialog(TransactionActivity.this, getResources().getString(R.string.capturingPaymentCaption));
            progressDialog.show();
            try {
                // On failure only an alert is shown. doInBackground still runs with whatever
                // creditCardGateway already held.
                creditCardGateway = getAdyenGateway();
            } catch(Exception e) {
                TalreroAlertDialog settleDialog = new TalreroAlertDialog(TransactionActivity.this,
                                                        getResources().getString(R.string.paymentFailedCaption),
                        "" + e.getMessage());
                settleDialog.show();
            }

        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                authorisedTrxPaymentsList = (List<TrxPayment>) params[0];
                TrxPayment preAuthTrx;
                List<TrxPayment> allTrxPaymentList = transaction.getTrxPayments();
                double amount = 0;

                /* Initialisation the variable value as 0, will be updated during the loop */
                for (TrxPayment currTrxPayment : allTrxPaymentList) {
                    if (getIsSettlementPending(currTrxPayment)) {
                        // A parent response id above -1 marks a child payment, so settlement is
                        // done against the latest pre-auth rather than the payment itself.
                        if (String.valueOf(currTrxPayment.getCcTransactionsPGWDTO().getParentResponseId()) != null
                        && currTrxPayment.getCcTransactionsPGWDTO().getParentResponseId() > -1 ) {
                            preAuthTrx = getLatestPreAuthTrxPayment();
                        } else {
                            preAuthTrx = currTrxPayment;
                        }

                        // Only the pre-auth payment itself takes this branch, since its response
                        // id equals the pre-auth's. Token requests never do.
                        if (!currTrxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest") &&
                                currTrxPayment.getCcTransactionsPGWDTO().getResponseID() == preAuthTrx.getCcTransactionsPGWDTO().getResponseID()) {
                            CcRequestResponse = createCCRequestPGW(currTrxPayment);
                            // The dialog shows the card and amount of the head of the authorised
                            // list, while the settlement itself uses currTrxPayment.
                            trxForDialog = authorisedTrxPaymentsList.get(0);
                            publishProgress("showDialog", "");
                            // The background thread parks on this task's monitor until
                            // onTipEntered, running on the UI thread, calls notify on the same
                            // object. If the dialog never invokes the listener, this task stays
                            // blocked.
                            synchronized (this) {
                                this.wait();
                            }
                            // A tip of zero or less skips the gateway and only records the
                            // capture. A positive tip is settled with the gateway first and is
                            // recorded only if the gateway answers "Authorised".
                            if(tipAmount<=0) {
                                updateTipAmount(authorisedTrxPaymentsList.get(0), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"));
                            } else {
                                settlementResponse =
                                        creditCardGateway.doSettlement(currTrxPayment, currTrxPayment, tipAmount,
                                                getAuthorizationTrxPayments());
                                // Any reply other than "Authorised" throws, which ends the whole
                                // loop; payments later in the list are not processed. The message
                                // becomes serverResponse and is shown by onPostExecute.
                                if (!settlementResponse.getString("response").equalsIgnoreCase("Authorised")) {
                                    String response = settlementResponse.getString("response");
                                    String errorMsg = settlementResponse.getJSONObject("additionalData").getString("refusalReasonRaw");
                                    throw new Exception("Settlement " + response + "\n" + errorMsg);
                                }
                                updateTipAmount(authorisedTrxPaymentsList.get(0), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"));
                            }

                            // authorisedTrxPaymentsList is consumed from the front: each directly
                            // settled pre-auth uses element 0 for the dialog and the record, then
                            // drops it. The aggregated branch below uses the last element and does
                            // not remove it.
                            if (authorisedTrxPaymentsList.size() > 0) {
                                authorisedTrxPaymentsList.remove(0);
                            }
                        } else {
                            List<TrxPayment> latestChildTrx = new ArrayList<>();

                            List<TrxPayment> allTrxPayments = transaction.getTrxPayments();
                            TrxPayment aggregatedTrx = new TrxPayment();
                            for (TrxPayment childTrxPayment : allTrxPayments) {
                                // These are the "Authorization" children of the pre-auth, summed
                                // for the dialog. For example, children of 20 and 30 give an
                                // aggregated amount of 50.
                                if (childTrxPayment.getCcTransactionsPGWDTO().getParentResponseId() == preAuthTrx.getCcTransactionsPGWDTO().getResponseID()
                                        && childTrxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("Authorization")) {
                                    latestChildTrx.add(childTrxPayment);
                                    amount += childTrxPayment.getAmount();
                                }
                            }

                            aggregatedTrx.setAmount(String.valueOf(amount));
                            aggregatedTrx.setCreditCardNumber(currTrxPayment.getCcTransactionsPGWDTO().getAcctNo());
                            CcRequestResponse = createCCRequestPGW(currTrxPayment);
                            // trxForDialog must be set before publishProgress because
                            // onProgressUpdate reads it on the UI thread.
                            trxForDialog = aggregatedTrx;
                            publishProgress("showDialog", "");
                            synchronized (this) {
                                this.wait();
                            }
                            if(tipAmount<=0) {
                                updateTipAmount(authorisedTrxPaymentsList.get(authorisedTrxPaymentsList.size()-1), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"));
                            } else {
                                settlementResponse =
                                        creditCardGateway.doSettlement(currTrxPayment, getLatestPreAuthTrxPayment(), tipAmount,
                                                getAuthorizationTrxPayments());
                                if (!settlementResponse.getString("response").equalsIgnoreCase("Authorised")) {
                                    String response = settlementResponse.getString("response");
                                    String errorMsg = settlementResponse.getJSONObject("additionalData").getString("refusalReasonRaw");
                                    throw new Exception("Settlement " + response + "\n" + errorMsg);
                                }
                                updateTipAmount(authorisedTrxPaymentsList.get(authorisedTrxPaymentsList.size()-1), tipAmount, CcRequestResponse.getPropertyAsString("RequestID"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Concatenating with "" turns a null message into the text "null". The result is
                // therefore never null and never "OK" on failure.
                serverResponse = "" + e.getMessage();
            }
            return serverResponse;
        }

        private void updateTipAmount(TrxPayment trxPayment, double tipAmount, String invoiceNo)
                throws Server.ServerException, Transaction.TransactionException {
            // The authorised amount is sent unchanged, with the tip in its own field. Unlike
            // callUpdateTipAmountSoapApi, the tip is not added to it.
            double authorizeAmount=Double.parseDouble(trxPayment.getCcTransactionsPGWDTO().getAuthorizedAmount());
            // Without a network this method does nothing and reports nothing: the tip is not set
            // and no capture is recorded.
            if (Utilities.isNetworkAvailable(TransactionActivity.this)) {
                trxPayment.setTipAmount(Double.toString(tipAmount));
                CCTransactionsPGWDTO captureCCTrxPGWDTO= new CCTransactionsPGWDTO(
                        invoiceNo,
                        trxPayment.getCcTransactionsPGWDTO().getRecordNo(),
                        trxPayment.getCcTransactionsPGWDTO().getTextResponse(),
                        trxPayment.getCcTransactionsPGWDTO().getAcctNo(),
                        trxPayment.getCcTransactionsPGWDTO().getCardType(),
                        trxPayment.getCcTransactionsPGWDTO().getRefNo(),
                        "Capture",
                        "0",
                        trxPayment.getCcTransactionsPGWDTO().getAuthCode(),
                        trxPayment.getCcTransactionsPGWDTO().getProcessData(),
                        trxPayment.getCcTransactionsPGWDTO().getCaptureStatus(),
                        trxPayment.getCcTransactionsPGWDTO().getAcqRefData(),
                        String.valueOf( tipAmount),
                        "0",
                        authorizeAmount,
                        new Date(),
                        trxPayment.getCcTransactionsPGWDTO().getResponseOrigin(),
                        trxPayment.getCcTransactionsPGWDTO().getParentResponseId(),
                        trxPayment.getCcTransactionsPGWDTO().getdSIXReturnCode());

                trxPayment.setCcTransactionsPGWDTO(captureCCTrxPGWDTO);
                Server server = new Server(TransactionActivity.this, 60000, 0);
                transaction.updateTipAmount(server, devEnvironment.getMacId(), trxPayment);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {

            if ("showDialog".equals(values[0])) {
                    showTrxFinalizeBox(trxForDialog.getCreditCardNumber(), trxForDialog.getAmount(), transaction,
                            new PaymentActivity.OnTipEnteredListener() {
                                @Override
                                public void onTipEntered(double tip) {
                                    // This is written on the UI thread and read by doInBackground
                                    // after wait returns. Both sides touch it inside blocks
                                    // synchronized on this task, so the new value is visible to
                                    // the background thread.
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
            // The dialog is dismissed only while it is still showing.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // Anything other than "OK" is reported as a failed payment. The transaction
                // details are saved only on success.
                if (result.compareTo(STATUS_OK) != 0) {
                    throw new Exception("" + result);
                }
                String loginId = prefHandler.getSharedPreferenceValue(0);
                String macId = devEnvironment.getMacId();
                int prefIntValue;
                // An empty preference is passed on as -1.
                if (prefHandler.getSharedPreferenceValue(126).compareTo("") == 0) {
                    prefIntValue = -1;
                } else {
                    prefIntValue = Integer.parseInt(prefHandler.getSharedPreferenceValue(126));
                }
                TransactionParams transactionParams = new TransactionParams(macId,
                        loginId, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), prefIntValue);
                SaveTransactionDetailsTask transactionDetailsTask = new SaveTransactionDetailsTask();
                transactionDetailsTask.execute(transactionParams);

            } catch (Exception e) {
                TalreroAlertDialog settleDialog = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.paymentFailedCaption), "" + e.getMessage());
                settleDialog.show();
            }
        }
    }

}
