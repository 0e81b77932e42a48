package com.talrero.parafaithhlibrary.waiver;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one payment transaction record, serializes it as the request body and builds the base URL
 * for the call.
 */
public class PaymentTransactionParams {
    public static String contentType = "Content-Type";
    public static String applicationJSON = "application/json";
    public static String postMethodRequestProperty = "POST";
    public static String getMethodRequestProperty = "GET";
    public static String authorizationKey = "Authorization";
    /**
     * Relative path appended after the base URL, which ends in "/api/", so it must not start with
     * a slash.
     */
    private String paymentTransactionAPI = "Payments/PaymentTransaction";
    private int responseId;
    private String invoiceNo;
    private String tokenId;
    private String recordNo;
    private String dsixReturnCode;
    private int statusId;
    private String textResponse;
    private boolean isPaymentSuccessful;
    private String acctNo;
    private String cardType;
    private String tranCode;
    private String refNo;
    private String purchase;
    private String authorize;
    private String transactionDatetime;
    private String authCode;
    private String processData;
    private String responseOrigin;
    private String userTraceData;
    private String captureStatus;
    private String acqRefData;
    private String guid;
    private boolean synchStatus;
    private int siteId;
    private String tipAmount;
    private int masterEntityId;
    private String createdBy;
    private String creationDate;
    private String lastUpdatedBy;
    private String lastUpdateDate;
    private String customerCopy;
    private String merchantCopy;
    private String customerCardProfileId;
    private int parentResponseId;
    private double amount;
    private String paymentStatus;
    private boolean isChanged;

    /**
     * All 37 values are positional. Many neighbouring parameters are Strings, so a swapped
     * argument still compiles and is sent under the wrong JSON key.
     */
    public PaymentTransactionParams(int responseId, String invoiceNo, String tokenId, String recordNo,
                                    String dsixReturnCode, int statusId, String textResponse, boolean isPaymentSuccessful,
                                      String acctNo, String cardType, String tranCode, String refNo,
                                      String purchase, String authorize, String transactionDatetime, String authCode,
                                    String processData, String responseOrigin, String userTraceData,
                                    String captureStatus, String acqRefData, String guid,
                                      boolean synchStatus, int siteId, String tipAmount, int masterEntityId,
                                      String createdBy, String creationDate, String lastUpdatedBy, String lastUpdateDate,
                                    String customerCopy, String merchantCopy, String customerCardProfileId,
                                      int parentResponseId, double amount, String paymentStatus, boolean isChanged) {

        this.responseId = responseId;
        this.invoiceNo = invoiceNo;
        this.tokenId = tokenId;
        this.recordNo = recordNo;
        this.dsixReturnCode = dsixReturnCode;
        this.statusId = statusId;
        this.textResponse = textResponse;
        this.isPaymentSuccessful =isPaymentSuccessful;
        this.acctNo = acctNo;
        this.cardType = cardType;
        this.tranCode = tranCode;
        this.refNo = refNo;
        this.purchase = purchase;
        this.authorize = authorize;
        this.transactionDatetime =transactionDatetime ;
        this.authCode =authCode ;
        this.processData = processData;
        this.responseOrigin = responseOrigin;
        this.userTraceData = userTraceData;
        this.captureStatus = captureStatus;
        this.acqRefData = acqRefData;
        this.guid = guid;
        this.synchStatus = synchStatus;
        this.siteId = siteId;
        this.tipAmount = tipAmount;
        this.masterEntityId = masterEntityId;
        this.createdBy = createdBy;
        this.creationDate = creationDate;
        this.lastUpdatedBy = lastUpdatedBy;
        this.lastUpdateDate = lastUpdateDate;
        this.customerCopy = customerCopy;
        this.merchantCopy =merchantCopy ;
        this.customerCardProfileId = customerCardProfileId;
        this.parentResponseId = parentResponseId;
        this.amount = amount;
        this.paymentStatus = paymentStatus;
        this.isChanged = isChanged;

    }
    //Prepare json object
    public JSONArray prepareJSONArrayObject() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ResponseID", responseId);
        jsonObject.put("InvoiceNo", getInvoiceNo());
        jsonObject.put("TokenID", getTokenID());
        jsonObject.put("RecordNo", getRecordNo());
        jsonObject.put("DSIXReturnCode", getDSIXReturnCode());
        jsonObject.put("StatusID", statusId);
        jsonObject.put("TextResponse", getTextResponse());

        // Boolean fields are written as JSON true or false, not as strings.
        jsonObject.put("IsPaymentSuccessful", getIsPaymentSuccessful());
        jsonObject.put("AcctNo", getAcctNo());
        jsonObject.put("CardType", getCardType());
        jsonObject.put("TranCode", getTranCode());
        jsonObject.put("RefNo", getRefNo());

        jsonObject.put("Purchase", getPurchase());
        jsonObject.put("Authorize", getAuthorize());
        jsonObject.put("TransactionDatetime", getTransactionDatetime());
        jsonObject.put("AuthCode", getAuthCode());
        jsonObject.put("ProcessData", getProcessData());

        jsonObject.put("ResponseOrigin", getResponseOrigin());
        jsonObject.put("UserTraceData", getUserTraceData());


        jsonObject.put("CaptureStatus", getCaptureStatus());
        jsonObject.put("AcqRefData", getAcqRefData());
        jsonObject.put("Guid", getGuid());

        jsonObject.put("SynchStatus", getSynchStatus());
        jsonObject.put("SiteId", siteId);

        // TipAmount is sent as a JSON string, while Amount below is sent as a number.
        jsonObject.put("TipAmount", getTipAmount());
        jsonObject.put("MasterEntityId", masterEntityId);

        jsonObject.put("CreatedBy", getCreatedBy());
        jsonObject.put("CreationDate", getCreationDate());
        jsonObject.put("LastUpdatedBy", getLastUpdatedBy());
        jsonObject.put("LastUpdateDate", getLastUpdateDate());
        jsonObject.put("CustomerCopy", getCustomerCopy());
        jsonObject.put("MerchantCopy", getMerchantCopy());

        jsonObject.put("CustomerCardProfileId", getCustomerCardProfileId());
        jsonObject.put("ParentResponseId", parentResponseId);

        // JSONObject.put throws JSONException for a NaN or infinite double, and PaymentTransaction
        // reports that as a failed payment call.
        jsonObject.put("Amount", getAmount());
        jsonObject.put("PaymentStatus", getPaymentStatus());
        jsonObject.put("IsChanged", getIsChanged());

        jsonArray.put(jsonObject);
        return jsonArray;
    }
    public String getpaymentTransactionAPI() {
        return paymentTransactionAPI;
    }
    /**
     * Generates the full base URL used for API calls, from preferences.
     * Uses either HTTP or HTTPS depending on the isSSLCallRequired flag.
     *
     * @param preferencesHandler Provides backend URL and port from shared preferences.
     * @param isSSLCallRequired  Flag indicating whether HTTPS or HTTP should be used.
     * @return The full base URL as a String.
     * @throws Exception If URL construction fails.
     */
    public static String getBaseUrl(PreferencesHandler preferencesHandler, boolean isSSLCallRequired) throws Exception {
        String baseUrl = "";
        try {
            baseUrl = preferencesHandler.getSharedPreferenceValue(191);
            String portNumber = preferencesHandler.getSharedPreferenceValue(33);
            if (portNumber != null && portNumber.compareTo("") != 0) {
                baseUrl = baseUrl + ":" + portNumber;
            }
        } catch (Exception e) {
            // Rethrown unchanged. The scheme and "/api/" are added only after both preference
            // reads succeed.
            throw e;
        }

        // Callers that cast the connection to HttpsURLConnection need this to be true.
        if(isSSLCallRequired){
            baseUrl = "https://" + baseUrl + "/api/";
        }else {
            baseUrl = "http://" + baseUrl + "/api/";
        }
        return baseUrl;
    }

    /**
     * Returns the response ID.
     *
     * @return Response ID.
     */
    public float getResponseID() {
        return responseId;
    }

    /**
     * Returns the invoice number.
     *
     * @return Invoice number.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * Returns the token ID.
     *
     * @return Token ID.
     */
    public String getTokenID() {
        return tokenId;
    }

    /**
     * Returns the record number.
     *
     * @return Record number.
     */
    public String getRecordNo() {
        return recordNo;
    }

    /**
     * Returns the DSIX return code.
     *
     * @return DSIX return code.
     */
    public String getDSIXReturnCode() {
        return dsixReturnCode;
    }

    /**
     * Returns the status ID.
     *
     * @return Status ID.
     */
    public float getStatusID() {
        return statusId;
    }

    /**
     * Returns the text response.
     *
     * @return Text response.
     */
    public String getTextResponse() {
        return textResponse;
    }

    /**
     * Returns whether the payment is successful.
     *
     * @return True if payment is successful.
     */
    public boolean getIsPaymentSuccessful() {
        return isPaymentSuccessful;
    }

    /**
     * Returns the account number.
     *
     * @return Account number.
     */
    public String getAcctNo() {
        return acctNo;
    }

    /**
     * Returns the card type.
     *
     * @return Card type.
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * Returns the transaction code.
     *
     * @return Transaction code.
     */
    public String getTranCode() {
        return tranCode;
    }

    /**
     * Returns the reference number.
     *
     * @return Reference number.
     */
    public String getRefNo() {
        return refNo;
    }

    /**
     * Returns the purchase info.
     *
     * @return Purchase info.
     */
    public String getPurchase() {
        return purchase;
    }

    /**
     * Returns the authorization info.
     *
     * @return Authorization info.
     */
    public String getAuthorize() {
        return authorize;
    }

    /**
     * Returns the transaction datetime.
     *
     * @return Transaction datetime.
     */
    public String getTransactionDatetime() {
        return transactionDatetime;
    }

    /**
     * Returns the authorization code.
     *
     * @return Auth code.
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * Returns the process data.
     *
     * @return Process data.
     */
    public String getProcessData() {
        return processData;
    }

    /**
     * Returns the response origin.
     *
     * @return Response origin.
     */
    public String getResponseOrigin() {
        return responseOrigin;
    }

    /**
     * Returns user trace data.
     *
     * @return User trace data.
     */
    public String getUserTraceData() {
        return userTraceData;
    }

    /**
     * Returns the capture status.
     *
     * @return Capture status.
     */
    public String getCaptureStatus() {
        return captureStatus;
    }

    /**
     * Returns the acquirer reference data.
     *
     * @return Acquirer reference data.
     */
    public String getAcqRefData() {
        return acqRefData;
    }

    /**
     * Returns the GUID.
     *
     * @return GUID.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Returns synch status.
     *
     * @return True if synchronized.
     */
    public boolean getSynchStatus() {
        return synchStatus;
    }

    /**
     * Returns site ID.
     *
     * @return Site ID.
     */
    public float getSiteId() {
        return siteId;
    }

    /**
     * Returns tip amount.
     *
     * @return Tip amount.
     */
    public String getTipAmount() {
        return tipAmount;
    }

    /**
     * Returns master entity ID.
     *
     * @return Master entity ID.
     */
    public float getMasterEntityId() {
        return masterEntityId;
    }

    /**
     * Returns the creator of the record.
     *
     * @return Created by.
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Returns the creation date.
     *
     * @return Creation date.
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * Returns last updated by.
     *
     * @return Last updated by.
     */
    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    /**
     * Returns the last update date.
     *
     * @return Last update date.
     */
    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * Returns customer copy.
     *
     * @return Customer copy.
     */
    public String getCustomerCopy() {
        return customerCopy;
    }

    /**
     * Returns merchant copy.
     *
     * @return Merchant copy.
     */
    public String getMerchantCopy() {
        return merchantCopy;
    }

    /**
     * Returns customer card profile ID.
     *
     * @return Customer card profile ID.
     */
    public String getCustomerCardProfileId() {
        return customerCardProfileId;
    }

    /**
     * Returns parent response ID.
     *
     * @return Parent response ID.
     */
    public float getParentResponseId() {
        return parentResponseId;
    }

    /**
     * Returns the amount.
     *
     * @return Amount.
     */
    public double getAmount() {
        return amount;
    }

    /**
     * Returns payment status.
     *
     * @return Payment status.
     */
    public String getPaymentStatus() {
        return paymentStatus;
    }

    /**
     * Returns whether the payment is changed.
     *
     * @return True if changed.
     */
    public boolean getIsChanged() {
        return isChanged;
    }
}
