/*
 * Sends a swiped, encrypted credit sale to the gateway's SOAP web service and turns the XML reply
 * into PaymentDetails or an alert. doTransaction builds nested maps under TStream/Transaction,
 * converts them to XML through org.json, and starts a MercuryPaymentTask with that XML and the
 * password. The task makes the SOAP call off the UI thread and records an alert bundle when the
 * network is unavailable or the call throws. onPostExecute then posts that alert or passes the
 * reply to handlePaymentResponse, which branches on RStream/CmdResponse/CmdStatus. The other
 * gateway operations return empty JSON, null or false, or do nothing.
 */
package com.talrero.parafaithhlibrary.payment.gateway;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.framework.MercuryServer;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.transaction.Transaction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.ksoap2.serialization.SoapObject;

/**
 * Class created to support Mercury Payment Gateway
 */
public class MercuryPaymentGateway extends PaymentGateway {

  /**
   * Sent as MerchantID in every request; the password below is sent separately as the "pw" SOAP
   * parameter.
   */
  private String merchantID = "YOUR_MERCHANT_ID";
  private String password = "YOUR_PASSWORD";

  private Context context;
  /**
   * Key ID and encrypted track of the last card, overwritten on each doTransaction.
   */
  private String encryptedKey = "";
  private String encryptedBlock = "";
  /**
   * Invoice and reference numbers from the last approved reply.
   */
  private String mInvoiceNumber = "";
  private String mRefNumber = "";

  /**
   * constructor
   * @param context
   * @param statusUpdater
   */
  public MercuryPaymentGateway(Context context, Handler statusUpdater) {
    this.context = context;
    this.statusUpdater = statusUpdater;
  }

  /**
   * format the amount
   * @param total
   * @return amount string
   */
  public String getFormattedAmount(String total) {
    // Same two-decimal, half-even rounding as a string, for example "12.5" becomes "12.50"; US
    // symbols keep a dot as decimal separator.
    DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    String amt = decimalFormat.format(Double.parseDouble(total));
    return amt;
  }



  /**
   * perform the transaction call
   * @param params
   */
  @Override
  public void doTransaction(PaymentParams params, String typeOfAuth, boolean preAuthCompleted) {
    // A null params object returns at once without any alert.
    if (params != null) {
      String machineID = params.getMachineId();
      String invoiceNumber = params.getInvoiceNumber();
      String grandTotal = getFormattedAmount(params.getTrxAmount());
      encryptedKey = params.getPaymentCardDetails().getKeyID();
      encryptedBlock = params.getPaymentCardDetails().getEncryptedTrack();


      // Invoice, amount and machine ID must be non-empty; the card fields are not part of this
      // check.
      if (invoiceNumber.compareTo("") != 0 && grandTotal.compareTo("") != 0 && machineID.compareTo("") != 0) {
        sendMessage(2, getAlertBundle(context.getResources().getString(R.string.transactionSaveCaption), context.getResources().getString(R.string.requestingGatewayMsg), null));

        // Nesting is TStream > Transaction > fields, with Amount and Account as child objects.
        // Since these are HashMaps, the order of child elements in the XML is not fixed.
        Map<String, Object> tStreamWrapper = new HashMap<String, Object>();
        Map<String, Object> transactionWrapper = new HashMap<String, Object>();
        Map<String, Object> transactionDetails = new HashMap<String, Object>();
        Map<String, String> accountDetails = new HashMap<String, String>();
        Map<String, String> amountDetails = new HashMap<String, String>();

        transactionDetails.put("MerchantID", merchantID);
        transactionDetails.put("TranType", "Credit");
        transactionDetails.put("TranCode", "Sale");
        transactionDetails.put("InvoiceNo", invoiceNumber);
        transactionDetails.put("RefNo", invoiceNumber);
        transactionDetails.put("Memo", "ExampleVendor");
        amountDetails.put("Purchase", grandTotal);
        // Wrapping in JSONObject makes Amount, and Account below, become nested XML elements.
        transactionDetails.put("Amount", new JSONObject(amountDetails));
        transactionDetails.put("LaneID", machineID);
        transactionDetails.put("Frequency", "OneTime");
        transactionDetails.put("RecordNo", "RecordNumberRequested");
        accountDetails.put("EncryptedFormat", "MagneSafe");
        accountDetails.put("AccountSource", "Swiped");
        accountDetails.put("EncryptedBlock", encryptedBlock);
        accountDetails.put("EncryptedKey", encryptedKey);
        transactionDetails.put("Account", new JSONObject(accountDetails));
        transactionWrapper.put("Transaction", transactionDetails);
        tStreamWrapper.put("TStream", transactionWrapper);
        try {
          // A JSONException during conversion is shown as an alert and no request is sent.
          String xmlTransactionString = convertMapToXMLString(tStreamWrapper);
          MercuryPaymentTask paymentsTask = new MercuryPaymentTask();
          // The XML is params[0] and the password is params[1]; AsyncTask.execute must be called
          // on the UI thread.
          paymentsTask.execute(xmlTransactionString, password);
        } catch (JSONException e) {
          sendMessage(2, getAlertBundle("Transaction Details Convertion", "" + e.getMessage(), null));
        }
      }
    }
  }

  @Override
  public JSONObject doInquire(String refNumber) throws Exception {
    return new JSONObject();
  }

  @Override
  public JSONObject doCapture(JSONObject jsonObject) throws Exception {
    return new JSONObject();
  }

  @Override
  public JSONObject doSettlement(TrxPayment authTrxPayment, TrxPayment preAuthTrxPayment, double tipAmount, List<TrxPayment> authorizationTrxPayments) throws Exception {
    return new JSONObject();
  }

  @Override
  public void doTimeoutReversal(PaymentParams cardPaymentDetails) {

  }

  @Override
  public void doVoid(PaymentParams cardPaymentDetails, String typeOfAuth) {

  }

  @Override
  public void doAuthorizationCancel(PaymentParams cardPaymentParams) {

  }

  @Override
  public LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader, BarcodeReader barcodeReader, Transaction transaction) {
    return null;
  }

  @Override
  public void clearPaymentForm() {

  }

  @Override
  public PaymentCardDetails handleCreditCardRead(String deviceOutput) {
    return null;
  }

  @Override
  public boolean isGatewayEnabled() {
    return false;
  }

  @Override
  public boolean isQRCodeEnabled() {
    return false;
  }

  @Override
  public void doTransactionForGatewayEnabled(PaymentParams params, AsyncTask creditCardPaymentTask) {

  }

  /**
   * Convert Map to XML String
   * @param params
   * @return normal string
   * @throws JSONException
   */
  private String convertMapToXMLString(Map<String, Object> params) throws JSONException {
    // With no tag name, XML.toString emits one element per top-level key, so the result's root
    // element is TStream.
    JSONObject json = new JSONObject(params);
    String xml = XML.toString(json);
    return xml;
  }


  /**
   * handle the payment response
   * @param serverResponse
   */
  private void handlePaymentResponse(String serverResponse) {
    JSONObject mercuryReturnObject = null;
    try {
      // The response must contain RStream/CmdResponse/CmdStatus. If any of these is missing, a
      // JSONException is thrown and caught below, and the error is reported to the user.
      mercuryReturnObject = XML.toJSONObject(serverResponse);
      JSONObject RStreamlistTransactionDetails = mercuryReturnObject.getJSONObject("RStream");
      JSONObject CmdResponse = RStreamlistTransactionDetails.getJSONObject("CmdResponse");
      String transactionStatus = CmdResponse.getString("CmdStatus");
      // Only the exact text "Approved" counts as approval.
      if (transactionStatus.compareTo("Approved") == 0) {
        try {
          // A missing TranResponse, InvoiceNo or RefNo is caught by the inner handler and shown
          // under the same caption.
          JSONObject TranResponse = RStreamlistTransactionDetails.getJSONObject("TranResponse");
          mInvoiceNumber = TranResponse.getString("InvoiceNo");
          mRefNumber = TranResponse.getString("RefNo");
          PaymentDetails cardPaymentDetails = new PaymentDetails(mInvoiceNumber, mRefNumber, transactionStatus);
          sendPaymentDetails(cardPaymentDetails);
        } catch (Exception ex) {
          sendMessage(2, getAlertBundle(context.getResources().getString(R.string.TransactionSaveFetchCaption), "" + ex.getMessage(), null));
        }
      } else {
        // If TextResponse is absent, getString throws and the outer catch reports the error.
        sendMessage(2, getAlertBundle("Payment Failed", "" + CmdResponse.getString("TextResponse"), null));
      }
    } catch (JSONException e) {
      sendMessage(2, getAlertBundle(context.getResources().getString(R.string.TransactionSaveFetchCaption), "" + e.getMessage(), null));
    }
  }

  /**
   * Async task for request process
   */
  private class MercuryPaymentTask extends AsyncTask<String, Integer, String> {

    /**
     * Written in doInBackground and read in onPostExecute; stays null when the call succeeds.
     */
    Bundle asyncTaskErrorDescription = null;

    /**
     * Sending request
     * @param params transaction XML and password
     * @return response string, or null on failure
     */
    @Override
    protected String doInBackground(String... params) {
      String jsonString = null;
      // Expects exactly two arguments in the order given by execute in doTransaction.
      String creditTransactionString = params[0];
      String pw = params[1];
      ArrayList<NameValuePair> creditTransactionParams = new ArrayList<NameValuePair>();
      creditTransactionParams.add(new BasicNameValuePair("tran", creditTransactionString));
      creditTransactionParams.add(new BasicNameValuePair("pw", pw));
      try {
        // The context must be an Activity; otherwise the ClassCastException is caught below and
        // reported as a server-call exception.
        if (Utilities.isNetworkAvailable((Activity) context)) {
          MercuryServer mercuryServer = new MercuryServer(context, 10000, true, 1);
          SoapObject response = ServerCallHandler.performServerWSCall(mercuryServer, "CreditTransaction", "http://www.mercurypay.com/CreditTransaction", creditTransactionParams);
          // The SOAP response's text form is what handlePaymentResponse parses as XML.
          jsonString = response.toString();
        } else {
          asyncTaskErrorDescription = getAlertBundle(context.getResources().getString(R.string.networkUnavailableCaption), context.getResources().getString(R.string.networkUnavailableMsg), null);
        }
      } catch (Exception e) {
        asyncTaskErrorDescription = getAlertBundle(context.getResources().getString(R.string.exceptionDuringServerCall), "Exception :" + e.getMessage(), null);
      }
      // Null when the network is unavailable or the call threw; an error bundle is set in both
      // cases.
      return jsonString;
    }

    /**
     * handle the response
     * @param serverResponse
     */
    @Override
    protected void onPostExecute(String serverResponse) {
      // A null response posts the recorded error if there is one; any non-null text is parsed.
      if (serverResponse == null) {
        if (asyncTaskErrorDescription != null) {
          sendMessage(2, asyncTaskErrorDescription);
        }
      } else {
        handlePaymentResponse(serverResponse);
      }
    }
  }
}
