package com.talrero.commonactivitieslibrary;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PrintFormat.AdyenPrintFormat;
import com.talrero.parafaithhlibrary.framework.PrintFormat.CardConnectPrintFormat;
import com.talrero.parafaithhlibrary.framework.PrintFormat.PrintFormat;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.FirstDataPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The Purpose of this class is to show the payment screen and all the 
 * payment tasks from here.
 *
 */
public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener 
{ 
    private Transaction transaction;
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;    	
    private Handler creditCardStatusHandler;
    private PaymentGateway creditCardGateway;
	
    // This is to keep track of the payment entry to be deleted.
    private int deletablePaymentIndex = -1;
    
    /**
     * These flags are set when the matching receipt text is built in createAndPrintReciept.
     */
    boolean printMerchantReciept= false;
    boolean printCustomerReciept=false;
    String merchantReceipt="";
    String customerReceipt="";

    /**
     * An empty value means no authorization type has been chosen; it is reset after each
     * successful save.
     */
    private String typeOfAuth = "";
    private boolean preAuthCompleted = false;

    boolean isManual=false;

    public AdyenPaymentGateway getAdyenGateway() throws Exception {
        String CreditCStoreId = prefHandler.getSharedPreferenceValue(230);
        String CreditCHostUrl = prefHandler.getSharedPreferenceValue(231);
        String CreditCTokenId = prefHandler.getSharedPreferenceValue(206);
        String CreditCTerminalId = prefHandler.getSharedPreferenceValue(207);
        String CreditCDeviceUrl = prefHandler.getSharedPreferenceValue(209);
        String CreditCMinPreauth = prefHandler.getSharedPreferenceValue(232);
        String CurrencyConversionFactor;
        CurrencyConversionFactor = prefHandler.getSharedPreferenceValue(233);
        String CurrencyCode = prefHandler.getSharedPreferenceValue(208);
        String CurrencySymbol = prefHandler.getSharedPreferenceValue(121);
        String EnableCloudModeCommunication = prefHandler.getSharedPreferenceValue(234);
        String isCCDonationEnabled = prefHandler.getSharedPreferenceValue(235);
        String isPartialPaymentAllowed = prefHandler.getSharedPreferenceValue(237);
        String isTipAllowed = prefHandler.getSharedPreferenceValue(223);
        // The status handler is replaced only when all thirteen values are non-empty; otherwise
        // the field keeps whatever handler it held before this call.
        if(CreditCStoreId.compareTo("") != 0 && CreditCHostUrl.compareTo("") != 0 && CreditCTokenId.compareTo("") != 0 && CreditCTerminalId.compareTo("") != 0 &&
                CreditCDeviceUrl.compareTo("") != 0 && CreditCMinPreauth.compareTo("") != 0 && CurrencyConversionFactor.compareTo("") != 0 &&
                CurrencyCode.compareTo("") != 0 && CurrencySymbol.compareTo("") != 0 && EnableCloudModeCommunication.compareTo("") != 0 && isCCDonationEnabled.compareTo("") != 0 &&
                isTipAllowed.compareTo("") != 0 && isPartialPaymentAllowed.compareTo("") != 0)
        {
            creditCardStatusHandler = new PaymentStatusUpdater();
        }
        // A setting counts as unset when it is blank, whitespace only, or the literal "anyType{}".
        // The checks run in this order, so only the first missing setting is reported.
        if(CreditCStoreId == null || CreditCStoreId.trim().isEmpty() || CreditCStoreId.equals("anyType{}"))
        {
            throw new Exception("Credit Card Store Id is not set. Please set up.");
        }
        if(CreditCHostUrl == null || CreditCHostUrl.trim().isEmpty() || CreditCHostUrl.equals("anyType{}"))
        {
            throw new Exception("Credit Card Host Url is not set. Please set up.");
        }
        if(CreditCTokenId == null || CreditCTokenId.trim().isEmpty() || CreditCTokenId.equals("anyType{}"))
        {
            throw new Exception("Credit Card Token Id is not set. Please set up.");
        }
        if(CreditCTerminalId == null || CreditCTerminalId.trim().isEmpty() || CreditCTerminalId.equals("anyType{}"))
        {
            throw new Exception("Credit Card Terminal Id is not set. Please set up.");
        }
        if(CreditCDeviceUrl == null || CreditCDeviceUrl.trim().isEmpty() || CreditCDeviceUrl.equals("anyType{}"))
        {
            throw new Exception("Credit Card Device Url is not set. Please set up.");
        }
        if(CurrencyConversionFactor == null || CurrencyConversionFactor.trim().isEmpty() || CurrencyConversionFactor.equals("anyType{}"))
        {
            throw new Exception("Currency Conversion Factor is not set. Please set up.");
        }
        if(CurrencyCode == null || CurrencyCode.trim().isEmpty() || CurrencyCode.equals("anyType{}"))
        {
            throw new Exception("Currency code is not set. Please set up.");
        }
        if(CurrencySymbol == null || CurrencySymbol.trim().isEmpty() || CurrencySymbol.equals("anyType{}"))
        {
            throw new Exception("Currency Symbol is not set. Please set up.");
        }
        // Cloud mode must be on. An explicit "N", in any case, is rejected the same way as a
        // missing value.
        if(EnableCloudModeCommunication == null || EnableCloudModeCommunication.trim().isEmpty() || EnableCloudModeCommunication.equals("anyType{}") || EnableCloudModeCommunication.equalsIgnoreCase("N"))
        {
            throw new Exception("Cloud Mode Communication is not enabled. Please enable");
        }
        // A non-numeric value makes parseDouble throw NumberFormatException. "0.5" is rejected and
        // "1" is accepted.
        if(CreditCMinPreauth.isEmpty())
        {
            throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");
        }
        else if(Double.parseDouble(CreditCMinPreauth) < 1)
        {
            throw new Exception("Pre-Auth amount value should be minimum 1");
        }
        String adyenPCLookupString = prefHandler.getSharedPreferenceValue(236);
        // This JSON holds the gateway's store and application settings, and every key read below
        // must be present and non-blank.
        if (adyenPCLookupString == null || adyenPCLookupString.isEmpty())
        {
            throw new Exception("Adyen Payment Configuration is not set up.");
        }
        Gson gson = new Gson();
        final int adyenTransactionTimeout = 150000;
        JsonObject jsonObject = gson.fromJson(adyenPCLookupString, JsonObject.class);
        String storeName;
        String merchantOS;
        String serviceIntegratorName;
        String merchantApplicationName;
        String posSupplierName;
        String posPreAuthAdjustAPIUrl;
        String posWebApiVersion;
        storeName = getRequiredJsonString(jsonObject, "STORE_NAME", "Store name configuration not set or is blank.");
        merchantOS = getRequiredJsonString(jsonObject, "MERCHANT_OS", "Merchant OS configuration not set or is blank.");
        serviceIntegratorName = getRequiredJsonString(jsonObject, "SERVICE_INTEGRATOR_NAME", "Service Integrator Name configuration not set or is blank.");
        merchantApplicationName = getRequiredJsonString(jsonObject, "MERCHANT_APPLICATION_NAME", "Merchant Application Name configuration not set or is blank.");
        posSupplierName = getRequiredJsonString(jsonObject, "POS_SUPPLIER_NAME", "POS Supplier Name configuration not set or is blank.");
        posPreAuthAdjustAPIUrl = getRequiredJsonString(jsonObject, "POS_PRE_AUTH_ADJUST_API_URL", "POS Pre-Auth Adjust API URL configuration not set or is blank.");
        posWebApiVersion = getRequiredJsonString(jsonObject, "POS_WEB_API_VERSION", "POS Web API version configuration not set or is blank.");
        // A LinkedHashMap keeps insertion order, so the entries reach the gateway in the order
        // written. Both version entries are sent as empty strings.
        HashMap<String, String> applicationInfo = new LinkedHashMap<>();
        applicationInfo.put("applicationInfo.externalPlatform.name", posSupplierName);
        applicationInfo.put("applicationInfo.externalPlatform.version", "");
        applicationInfo.put("applicationInfo.externalPlatform.integrator", serviceIntegratorName);
        applicationInfo.put("applicationInfo.merchantApplication.name", merchantApplicationName);
        applicationInfo.put("applicationInfo.merchantApplication.version", "");
        applicationInfo.put("applicationInfo.merchantDevice.os", merchantOS);
        // System.getProperty returns null when the property is absent, so this entry can be null.
        applicationInfo.put("applicationInfo.merchantDevice.osVersion", System.getProperty("os.version"));
        // The three flags are true only for "Y" in any case; any other value is passed as false.
        return new AdyenPaymentGateway(this, creditCardStatusHandler, CreditCTerminalId, CreditCDeviceUrl, CreditCHostUrl, CreditCTokenId, CreditCStoreId, CurrencyCode,
                storeName, applicationInfo, adyenTransactionTimeout, isCCDonationEnabled.equalsIgnoreCase("Y"), isPartialPaymentAllowed.equalsIgnoreCase("Y"),
                isTipAllowed.equalsIgnoreCase("Y"), isManual, CreditCMinPreauth, posPreAuthAdjustAPIUrl, posWebApiVersion, CurrencyConversionFactor);
    }

    public FirstDataPaymentGateway getFDGateway() throws Exception
    {
        String timeout = prefHandler.getSharedPreferenceValue(131);
        String serviceID = prefHandler.getSharedPreferenceValue(132);
        String DID = prefHandler.getSharedPreferenceValue(133);
        String app = prefHandler.getSharedPreferenceValue(134);
        String tppid = prefHandler.getSharedPreferenceValue(135);
        String tid = prefHandler.getSharedPreferenceValue(136);
        String merchantID = prefHandler.getSharedPreferenceValue(137);
        String groupID = prefHandler.getSharedPreferenceValue(138);
        String currencyCode = prefHandler.getSharedPreferenceValue(139);
        String mcc = prefHandler.getSharedPreferenceValue(140);
        String tokenType = prefHandler.getSharedPreferenceValue(141);
        String transactionURL = prefHandler.getSharedPreferenceValue(142);
        // Any single empty setting rejects the whole configuration. The timeout and service id
        // must also parse as int, or the build fails with NumberFormatException.
        if (app.compareTo("") == 0 || tppid.compareTo("") == 0 || tid.compareTo("") == 0 || merchantID.compareTo("") == 0 || groupID.compareTo("") == 0
                || DID.compareTo("") == 0 || timeout.compareTo("") == 0 || serviceID.compareTo("") == 0 || currencyCode.compareTo("") == 0
                || tokenType.compareTo("") == 0 || mcc.compareTo("") == 0 || transactionURL.compareTo("") == 0)
        {
            throw new Exception(getResources().getString(R.string.dataConfigNotFoundCaption));
        }
        else
        {
            // Unlike the Adyen path, this path always creates a fresh status handler.
            creditCardStatusHandler = new PaymentStatusUpdater();
            return new FirstDataPaymentGateway(this, creditCardStatusHandler, app, tppid, tid, merchantID, groupID, DID, Integer.parseInt(timeout),
                    Integer.parseInt(serviceID), currencyCode, tokenType, mcc, transactionURL);
        }
    }

    /**
     * This method is used to update the Transaction with the payment details.
     * It either adds to / creates the order for an authorized payment, or saves the transaction. 
     * @throws PreferencesHandler.SavePreferencesException 
     */
    private void updatePayment() throws PreferencesHandler.SavePreferencesException
    {
        String loginId = prefHandler.getSharedPreferenceValue(0);
        String macId = devEnvironment.getMacId();
        String primaryCardNumber = prefHandler.getSharedPreferenceValue(5);
        // The order path is taken only when no payment is marked for deletion (index -1), the
        // amount was paid through authorization, and this payment either alone or together with
        // earlier payments equals the net amount. Example: net 100, already paid 60, this payment
        // 40, total 100, so the order path is taken. The comparisons use exact double equality.
        boolean amountPaidThroughAuth = getIsAmountPaidThroughAuth(transaction.getTrxPayments());
        double trxNetAmount = Double.parseDouble(transaction.getNetAmount());
        double totalPayableAmount = Double.parseDouble(transaction.getTotalPaidAmount()) + getPaymentAmount();
        if(deletablePaymentIndex == -1 && amountPaidThroughAuth && (trxNetAmount == getPaymentAmount() || trxNetAmount == totalPayableAmount))
        {
            // The timestamp is local device time in ISO form with no zone offset.
            TransactionParams transactionParams = new TransactionParams(macId, loginId, true, "", "", "", "", -1, "",
                    -1, "","","", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            setCustomerIdToTranscationParams(transactionParams);
            // Existing transactions are added to; otherwise a new order is created
            if(Integer.parseInt(transaction.getTrxId()) > 0)
            {
                AddToOrderDetailsTask addToOrderDetailsTask = new AddToOrderDetailsTask();
                addToOrderDetailsTask.execute(primaryCardNumber, transactionParams);
            }
            else
            {
                CreateOrderDetailsTask createOrderDetailsTask = new CreateOrderDetailsTask();
                createOrderDetailsTask.execute(primaryCardNumber, transactionParams);
            }
        }
        else 
        {
            int rewardWinnerPurchaseId;
            // An empty preference means no reward winner purchase and is sent as -1; any other
            // value must parse as int.
            if(prefHandler.getSharedPreferenceValue(126).compareTo("") == 0)
            {
	            rewardWinnerPurchaseId = -1;
            }
            else
            {
            	rewardWinnerPurchaseId = Integer.parseInt(prefHandler.getSharedPreferenceValue(126));
            }
            TransactionParams transactionParams = new TransactionParams(macId, loginId, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), rewardWinnerPurchaseId);
            SaveTransactionDetailsTask transactionDetailsTask = new SaveTransactionDetailsTask();
            transactionDetailsTask.execute(transactionParams);
        }
    }
    
    /**
     * This method is used to handle the response from the web call to Save the Transaction.
     */
    private void handleSaveTransactionWsCall(String result)
    {
        try
        {
            // Only the exact, case-sensitive "OK" counts as success. Any other result is rethrown
            // so that the failure dialog below shows the server text.
            if(result.compareTo("OK") == 0)
            {
                refreshPaymentInfo();
                refreshPaymentDetails();
            	if(result.compareTo("OK") != 0)
            	{
            		TrxPayment lastPayment = transaction.getLastAppliedPayment();
            		if(lastPayment != null && lastPayment.getSelectedPaymentMode().isCreditCard() && lastPayment.getSelectedPaymentMode().isGatewayConfigured() && ! lastPayment.isPaymentSaved()) 
            		{
            			removeSavedPayment(lastPayment);
            		}
            	}
            	else
            	{
            		// The form is cleared before the closed check, so the completion dialog opens
            		// over an empty form.
            		clearPaymentForm();
            		if (transaction.isClosed())
			        {
                        TalreroAlertDialog trxCompletedAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.transactionCompleteCaption), getResources().getString(R.string.transactionCompleteSuccessMessage));
			            trxCompletedAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
                        {
				            @Override
				            public void onClick(DialogInterface dialog, int which) 
                            {
				            	// Move to Transaction Details Screen
							    moveToTransactionScreen(false);
				            }
				        });
			            // The dialog cannot be dismissed, so the user always passes through OK and
			            // moves to the transaction screen.
			            trxCompletedAlert.setCancelable(false);
			            trxCompletedAlert.show();
			        }
			        // The auth type and registered customer are reset only after a successful
			        // save, so a failed save keeps them for a retry.
			        typeOfAuth = "";
                    clearRegisterdCustomerNameFromSharedPreference();
               }
            }
            else
            {
                throw new Exception(result);
            }
        }
        catch(Exception e)
        {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.updateTrxDataFail), "" + e.getMessage());
            transactionDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    TrxPayment lastPayment = transaction.getLastAppliedPayment();
                    // Only a payment that was never saved is taken off the transaction; saved
                    // payments stay.
                    if(lastPayment != null && ! lastPayment.isPaymentSaved())
                    {
                        removeAppliedPaymentFromTransaction(lastPayment);
                    }
                }
            });
            transactionDBox.show();          
        }
    }
    
    /**
     * 
     * Method to handle the update of the payment credit card request to the gateway.
     *
     */
    private void handleUpdateCCRequestPGW(String status, PaymentParams transactionParams)
    {   
        try
        {
            if(status.compareTo("OK") == 0)
            {
                // If this preference is not "Y", every non-void request is a plain sale. If it is
                // "Y", the current typeOfAuth decides the operation.
                if(! prefHandler.getSharedPreferenceValue(226).equalsIgnoreCase("Y"))
                {
                    if (transactionParams.isVoid())
                    {
                        creditCardGateway.doVoid(transactionParams, "VOID");
                    }
                    else
                    {
                        creditCardGateway.doTransaction(transactionParams, "PerformSale", preAuthCompleted);
                    }
                }
                else
                {
                    if(transactionParams.isVoid()) //Adyen void: cancel or adjust the pre-auth when there is a parent response
                    {
                        if(transactionParams.getPaymentMode().getPaymentGateway().equals("AdyenPayment"))
                        {
                            // A parent response id above 0 means an earlier authorization exists,
                            // which is cancelled or adjusted instead of being voided.
                            if(transactionParams.getParentResponseId() > 0)
                            {
                                double totalAuthAmount = 0.0;
                                List<TrxPayment> authTrxPayments = getAuthorizationTrxPayments();
                                for (TrxPayment authTrxPayment : authTrxPayments)
                                {
                                    totalAuthAmount += authTrxPayment.getAmount();
                                }

                                // Worked example: authorizations total 100. A void of 100 gives 0,
                                // so the whole authorization is cancelled. A void of 30 gives 70,
                                // so the authorization is adjusted down to 70. Exact double
                                // equality decides between the two.
                                double  preAuthAdjustAmount = (totalAuthAmount - Double.parseDouble(transactionParams.getTrxAmount()));

                                if(preAuthAdjustAmount == 0)
                                {
                                    creditCardGateway.doAuthorizationCancel(transactionParams);
                                }
                                else
                                {
                                    //Adyen partial cancel: adjust the pre-auth to the remaining amount
                                    String lastTrxResponseOrigin = transaction.getLastAppliedPayment().getCcTransactionsPGWDTO().getResponseOrigin();
                                    // This relies on the transaction having a last applied payment
                                    // with gateway details; a null here ends in the failure
                                    // dialog.
                                    transactionParams.setLastTrxResponseOrigin(lastTrxResponseOrigin);
                                    transactionParams.setTransactionId(transactionParams.getCcRequestId());
                                    transactionParams.setTrxAmount(String.valueOf(preAuthAdjustAmount));
                                    // The record number must contain a dot, and the text after the
                                    // first dot is used as the pre-auth id. "A.B.C" yields "B". A
                                    // value without a dot throws ArrayIndexOutOfBoundsException.
                                    String preAuthPaymentId = getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO().getRecordNo().split("\\.")[1];
                                    transactionParams.setPreAuthPaymentId(preAuthPaymentId);
                                    creditCardGateway.doTransaction(transactionParams,typeOfAuth, preAuthCompleted);
                                }

                            }
                            else
                            {
                                creditCardGateway.doVoid(transactionParams, "VOID");
                            }
                        }
                        else
                        {
                            creditCardGateway.doVoid(transactionParams, "VOID");
                        }
                    }
                    else
                    {
                        creditCardGateway.doTransaction(transactionParams, typeOfAuth, preAuthCompleted);
                    }
                }
            }
            else
            {
                throw new Exception(status);
            }
        }
        catch(Exception ex)
        {
            // Gateway call exceptions also end here. The dialog only reports the error and starts
            // no retry.
            TalreroAlertDialog updateCCRequestPGWAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.updateccRequestFail), "" + ex.getMessage());
            updateCCRequestPGWAlert.show();
        }
    }

    public void createAndPrintReciept(TrxPayment trxPayment, int trxPAymentIndex, PaymentDetails cardPaymentDetails,
                                       String merchantId, CCTransactionsPGWDTO ccTransactionsPGWDTO, String cardNumber, String cardHolderName)
            throws PreferencesHandler.SavePreferencesException, TalreroFormatter.TalreroFormatException
    {
        String customerCopy = devEnvironment.getCustomerReceiptPrintStatus();
        String merchantCopy = devEnvironment.getMerchantReceiptPrintStatus();
        String siteName = prefHandler.getSharedPreferenceValue(80);
        String siteAddress = prefHandler.getSharedPreferenceValue(81);
        String terminal = prefHandler.getSharedPreferenceValue(68);
        String paymentDate = trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime();
        // The gateway datetime must contain a "T" between date and time, or reading dateTime[1]
        // throws ArrayIndexOutOfBoundsException.
        String[] dateTime = paymentDate.split("T");
        String date = dateTime[0];
        String time = dateTime[1];
        PrintFormat printFormat;
        // The comparison is case-sensitive, and every gateway other than "AdyenPayment" gets the
        // CardConnect layout.
        if(getPaymentMode().getPaymentGateway().compareTo("AdyenPayment") == 0)
        {
            printFormat = new AdyenPrintFormat();
        }
        else
        {
            printFormat = new CardConnectPrintFormat();
        }
        String transactionAmount = new TalreroFormatter(this).formatAmount(trxPayment.getAmount());
        String tipAmount = new TalreroFormatter(this).formatAmount(Double.parseDouble(trxPayment.getTipAmount()));
        // The grand total comes from the gateway's authorized amount, not from amount plus tip.
        String grandTotal = new TalreroFormatter(this).formatAmount(Double.parseDouble(ccTransactionsPGWDTO.getAuthorizedAmount()));

        // Only an exact "Y" enables a copy. The receipt fields are not reset here, so a disabled
        // copy leaves whatever text an earlier payment in this activity set.
        if(customerCopy.equals("Y"))
        {
            customerReceipt = printFormat.getCreditCardReceipt(siteName, siteAddress, date, time, "", terminal, transactionAmount, tipAmount,
                    grandTotal, cardNumber, ccTransactionsPGWDTO.getInvoiceNo(), ccTransactionsPGWDTO.getTextResponse(),
                    ccTransactionsPGWDTO.getRefNo(), ccTransactionsPGWDTO, cardHolderName, false, merchantId);
            printCustomerReciept=true;
        }

        if(merchantCopy.equals("Y"))
        {
            merchantReceipt = printFormat.getCreditCardReceipt(siteName, siteAddress, date, time, "", terminal, transactionAmount, tipAmount,
                    grandTotal, cardNumber, ccTransactionsPGWDTO.getInvoiceNo(), ccTransactionsPGWDTO.getTextResponse(),
                    ccTransactionsPGWDTO.getRefNo(), ccTransactionsPGWDTO, cardHolderName, true, merchantId);
            printMerchantReciept=true;
        }

        ccTransactionsPGWDTO.setCustomerCopy(customerReceipt);
        ccTransactionsPGWDTO.setMerchantCopy(merchantReceipt);
        // The memo is the customer copy followed directly by the merchant copy, with no separator.
        String memo = customerReceipt + merchantReceipt;
        trxPayment.setMemo(memo);
        // The index must point at this payment's existing slot, because set() replaces that entry
        // and throws on an out-of-range index.
        transaction.getTrxPayments().set(trxPAymentIndex, trxPayment);
        showCustomerAndMerchantConfirmation(trxPayment);

    }

    //Credit Card Payments Related

    private void handleCreditCardSaveTransactionWsCall(String result) throws Exception
    {
        // Unlike handleSaveTransactionWsCall, a non-OK result is thrown to the caller, which is
        // responsible for showing it.
        if(result.compareTo("OK") == 0)
        {
            refreshPaymentInfo();
            refreshPaymentDetails();
            clearPaymentForm();
            // The completion dialog appears only once the transaction is no longer open; an open
            // transaction simply stays on this screen.
            if (!transaction.isOpen())
            {
                TalreroAlertDialog trxCompletedAlert = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(com.talrero.parafaithhlibrary.R.string.transactionCompleteCaption), getResources().getString(com.talrero.parafaithhlibrary.R.string.transactionCompleteSuccessMessage));
                trxCompletedAlert.setPositiveButton(getResources().getString(com.talrero.parafaithhlibrary.R.string.OK), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Move to Transaction Details Screen
                        moveToTransactionScreen(false);
                    }
                });
                trxCompletedAlert.setCancelable(false);
                trxCompletedAlert.show();
            }
        }
        else
        {
            throw new Exception(result);
        }
    }

    // Clears the registered customer details kept in the shared preferences; failures are ignored.
    private void clearRegisterdCustomerNameFromSharedPreference()
    {
        // The steps run in order, so a failing save stops the remaining clears silently and the
        // customer id may keep its value.
        try
        {
            prefHandler.saveSharedPrefProperty(217, "");
            transaction.setCustomerId(-1);
            prefHandler.saveSharedPrefProperty(126, "");
            prefHandler.saveSharedPrefProperty(125, "");
            prefHandler.saveSharedPrefProperty(5, "");
        }
        catch(Exception e)
        {
        }
    }

}
