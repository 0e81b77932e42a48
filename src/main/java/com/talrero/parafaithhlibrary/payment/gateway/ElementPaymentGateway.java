/*
 * Sends card-present magstripe credit sales through the Express SDK, and sends system reversals
 * when the answer is late or reports a communication problem. doTransaction stores the sale's
 * amount, clerk, reference, version and card data in fields, sends the sale, and then arms a
 * 65-second timer. doTimeoutReversal rebuilds its request from those same fields, so a reversal
 * always describes the last sale. The SDK answers through onCompleted or onError, which cancel the
 * timer and then post payment details, show an alert through sendMessage, or call
 * reverseTransaction, which allows three reversals per sale. Most other gateway operations return
 * empty JSON objects, null or false, or do nothing.
 */
package com.talrero.parafaithhlibrary.payment.gateway;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.LinearLayout;

import com.elementps.TransForm.Mobile.SDK.Express.Application;
import com.elementps.TransForm.Mobile.SDK.Express.Card;
import com.elementps.TransForm.Mobile.SDK.Express.Credentials;
import com.elementps.TransForm.Mobile.SDK.Express.CreditCardReversalMessage;
import com.elementps.TransForm.Mobile.SDK.Express.CreditCardSaleMessage;
import com.elementps.TransForm.Mobile.SDK.Express.CreditCardSaleResponseMessage;
import com.elementps.TransForm.Mobile.SDK.Express.Express;
import com.elementps.TransForm.Mobile.SDK.Express.Response;
import com.elementps.TransForm.Mobile.SDK.Express.Terminal;
import com.elementps.TransForm.Mobile.SDK.Express.Transaction;
import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Class created to support Element Payment Gateway
 */
public class ElementPaymentGateway extends PaymentGateway implements Express.Listener {

  /**
   * Used only to look up alert captions and messages from string resources.
   */
  private Context context;
  private String loginID;
  private String invoiceNumber;
  private BigDecimal grandTotal;
  private String applicationVersion;
  /**
   * The encrypted track from the card details, sent as magneprint data in both the sale and the
   * reversal.
   */
  private String rawCardData;
  private int reversalAttemptCount = 0;
  private String credentialsAccountId;
  private String credentialsAccountToken;
  private String credentialsAcceptorId;
  private String terminalId;
  private String applicationId;
  /**
   * Passed as the terminal serial number in both sale and reversal messages.
   */
  private String deviceSerialNumber = null;
  private String applicationName = "Talrero Tablet";
  private String elementExpressURL;
  /**
   * Non-null only while a sale waits for its answer: created by startReversalTimer and cleared by
   * stopReversalTimer.
   */
  private Handler autoReversalTimer = null;
  /**
   * Copy of the invoice number, used as reference and ticket number in sale and reversal, and
   * shown in the reversal-failed message.
   */
  private String referenceNumber;

  /**
   * Stores the account credentials, application ID, terminal ID and endpoint URL that every sale
   * and reversal message reuses; statusUpdater is assigned to the inherited field.
   */
  public ElementPaymentGateway(Context context, Handler statusUpdater, String credentialsAccountId, String credentialsAccountToken, String credentialsAcceptorId, String applicationId, String terminalId, String elementExpressURL) {
    this.context = context;
    this.statusUpdater = statusUpdater;
    this.credentialsAccountId = credentialsAccountId;
    this.credentialsAccountToken = credentialsAccountToken;
    this.credentialsAcceptorId = credentialsAcceptorId;
    this.applicationId = applicationId;
    this.terminalId = terminalId;
    this.elementExpressURL = elementExpressURL;
  }

  /**
   * Variables for Transaction date and Time.
   */
  public final static String transactionDateFormat = "yyyyMMddHHmmss";

  /**
   * @Methode Name : doTransaction
   * @Purpose : Creates a credit card sale request message including all the transaction details and sends it through the Express SDK.
   * @param params
   * @param typeOfAuth
   * @Output : Call sendRequest()
   */
  @Override
  public void doTransaction(PaymentParams params, String typeOfAuth, boolean preAuthCompleted) {
    // A null params object returns at once, with no alert and no timer.
    if (params != null) {
      // Clears the previous sale's values before reading the new ones, and resets the reversal
      // count so each sale gets its own three attempts.
      invoiceNumber = "";
      grandTotal = null;
      loginID = "";
      applicationVersion = "";
      rawCardData = "";
      reversalAttemptCount = 0;

      invoiceNumber = params.getInvoiceNumber();
      // Rounded to two decimals, for example "12.5" becomes 12.50 and "7" becomes 7.00.
      grandTotal = getFormattedAmount(params.getTrxAmount());
      loginID = params.getLoginId();
      applicationVersion = params.getApplicationVersion();
      rawCardData = params.getPaymentCardDetails().getEncryptedTrack();
      // All five values must be non-empty; otherwise the method returns silently, with no request,
      // no alert and no timer.
      if (invoiceNumber.compareTo("") != 0 && grandTotal != null && loginID.compareTo("") != 0 && applicationVersion.compareTo("") != 0 && rawCardData.compareTo("") != 0) {
        // Shows a progress alert before the request goes out.
        sendMessage(2, getAlertBundle(context.getResources().getString(R.string.transactionSaveCaption), context.getResources().getString(R.string.requestingGatewayMsg), null));
        Credentials credentials = new Credentials(credentialsAccountId, credentialsAccountToken, credentialsAcceptorId, null);
        Application application = new Application(applicationId, applicationName, applicationVersion);
        CreditCardSaleMessage creditCardSaleMessage = new CreditCardSaleMessage(credentials, application);
        Transaction transaction = new Transaction();
        transaction.setTransactionAmount(grandTotal);
        transaction.setMarketCode(Transaction.MarketCode.Retail);
        transaction.setClerkNumber(loginID);
        // The invoice number doubles as reference and ticket number, and is kept in a field so
        // that a later reversal names the same sale.
        referenceNumber = invoiceNumber;
        transaction.setReferenceNumber(referenceNumber);
        transaction.setTicketNumber(referenceNumber);
        // Partial approvals are accepted, so the approved amount can be lower than grandTotal;
        // onCompleted reports both amounts.
        transaction.setPartialApprovedFlag(Express.BooleanType.True);
        transaction.setDuplicateCheckDisableFlag(Express.BooleanType.True);
        transaction.setDuplicateOverrideFlag(Express.BooleanType.False);
        creditCardSaleMessage.setTransaction(transaction);
        Terminal terminal = new Terminal();
        terminal.setTerminalID(terminalId);
        terminal.setCardPresentCode(Terminal.CardPresentCode.Present);
        terminal.setCardholderPresentCode(Terminal.CardHolderPresentCode.Present);
        terminal.setCVVPresenceCode(Terminal.CVVPresenceCode.Default);
        terminal.setTerminalCapabilityCode(Terminal.CapabilityCode.MagstripeReader);
        terminal.setTerminalEnvironmentCode(Terminal.EnvironmentCode.LocalAttended);
        terminal.setTerminalType(Terminal.Type.PointOfSale);
        terminal.setMotoECICode(Terminal.MotoECICode.NotUsed);
        terminal.setTerminalSerialNumber(deviceSerialNumber);
        // The card is described only by its encrypted track, entered through a magstripe read.
        Card card = new Card();
        terminal.setCardInputCode(Terminal.CardInputCode.MagstripeRead);
        card.setMagneprintData(rawCardData);
        card.setEncryptedFormat(null);
        creditCardSaleMessage.setTerminal(terminal);
        creditCardSaleMessage.setCard(card);

        Express express = new Express();
        express.setRequestMessage(creditCardSaleMessage);
        // Only the substring "certtransaction" in the configured URL decides whether the SDK runs
        // in test certification mode.
        if (elementExpressURL.contains("certtransaction")) {
          express.setTestCertification(true);
        } else {

          express.setTestCertification(false);
        }
        // This object is the listener, so the answer arrives in onCompleted or onError.
        express.sendRequest(10000, true, this);
        // The timer is armed after the send; if neither callback arrives within 65 seconds,
        // reverseTransaction runs.
        startReversalTimer();

      }
    }
  }

  /**
   * Returns an empty JSON object without contacting the gateway; doCapture and doSettlement behave
   * the same.
   */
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

  /**
   * starts a timer on sending request to Element gateway. Check's for expected response.
   * If response is not available for certain time triggers reversal and displays alerts
   */
  private void startReversalTimer() {
    // A no-argument Handler binds to the calling thread's Looper, so doTransaction must run on a
    // thread that has one, such as the main thread.
    autoReversalTimer = new Handler();
    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        reverseTransaction();
      }
    };
    // 65000 ms, which is 65 seconds.
    final int autoReversalDelay = 65000;
    autoReversalTimer.postDelayed(myRunnable, autoReversalDelay);
  }

  /**
   * Removes current runnable from timer queue
   */
  private void stopReversalTimer() {
    if (autoReversalTimer != null) {
      // Passing null removes every pending runnable on this handler, which cancels the scheduled
      // reversal.
      autoReversalTimer.removeCallbacksAndMessages(null);
      autoReversalTimer = null;
    }
  }


  /**
   * @parem cardPaymentDetails
   * @Output : Creates a system reversal request for the last transaction and sends it through the Express SDK.
   */
  @Override
  public void doTimeoutReversal(PaymentParams cardPaymentDetails) {
    // The argument is not read (reverseTransaction passes null); every value comes from the fields
    // set by the last doTransaction.
    Credentials credentials = new Credentials(credentialsAccountId, credentialsAccountToken, credentialsAcceptorId, null);
    Application application = new Application(applicationId, applicationName, applicationVersion);
    CreditCardReversalMessage creditCardReversalMessage = new CreditCardReversalMessage(credentials, application);
    Transaction transaction = new Transaction();

    // A System reversal carrying the same clerk, amount, reference and ticket number as the sale
    // it undoes.
    transaction.setReversalType(Transaction.ReversalType.System);
    transaction.setClerkNumber(loginID);
    transaction.setTransactionAmount(grandTotal);
    transaction.setMarketCode(Transaction.MarketCode.Retail);
    transaction.setReferenceNumber(referenceNumber);
    transaction.setTicketNumber(referenceNumber);
    creditCardReversalMessage.setTransaction(transaction);
    Terminal terminal = new Terminal();
    terminal.setTerminalID(terminalId);

    terminal.setCardPresentCode(Terminal.CardPresentCode.Present);
    terminal.setCardholderPresentCode(Terminal.CardHolderPresentCode.Present);
    terminal.setCVVPresenceCode(Terminal.CVVPresenceCode.Default);
    terminal.setTerminalCapabilityCode(Terminal.CapabilityCode.MagstripeReader);
    terminal.setTerminalEnvironmentCode(Terminal.EnvironmentCode.LocalAttended);
    terminal.setTerminalType(Terminal.Type.PointOfSale);
    terminal.setMotoECICode(Terminal.MotoECICode.NotUsed);
    terminal.setTerminalSerialNumber(deviceSerialNumber);
    Card card = new Card();
    terminal.setCardInputCode(Terminal.CardInputCode.MagstripeRead);

    // Sends the same encrypted track as the sale.
    card.setMagneprintData(rawCardData);
    card.setEncryptedFormat(null);
    creditCardReversalMessage.setTerminal(terminal);
    creditCardReversalMessage.setCard(card);

    Express express = new Express();
    express.setRequestMessage(creditCardReversalMessage);
    if (elementExpressURL.contains("certtransaction")) {
      express.setTestCertification(true);
    } else {

      express.setTestCertification(false);
    }
    // The reversal uses the same listener, so its answer also reaches onCompleted or onError; no
    // new timer is started for it.
    express.sendRequest(10000, true, this);
    // This counter is reset at the start of each doTransaction. So the three-attempt limit
    // counts reversals per sale.
    reversalAttemptCount++;
  }

  @Override
  public void doVoid(PaymentParams cardPaymentDetails, String typeOfAuth) {

  }

  @Override
  public void doAuthorizationCancel(PaymentParams cardPaymentParams) {

  }

  /**
   * Returns null; handleCreditCardRead returns null, and the gateway-enabled and QR-code checks
   * return false.
   */
  @Override
  public LinearLayout loadPaymentForm(HashMap<String, Integer> userInterfacesId, CardReader cardReader, BarcodeReader barcodeReader, com.talrero.parafaithhlibrary.transaction.Transaction transaction) {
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
   * Reverses transaction if response is not received from gateway when the request was send.
   * Reversal is attempted up to 3 times; after that the user is told that the reversal failed.
   */
  private void reverseTransaction() {
    // The count is 0 after doTransaction and rises by one per doTimeoutReversal. Counts 0, 1 and 2
    // send reversals; at 3 only the failure alert is shown.
    if (reversalAttemptCount < 3) {
      sendMessage(2, getAlertBundle(context.getResources().getString(R.string.paymentGatewayCommErrorCaption), context.getResources().getString(R.string.reversalInProgressMsg), null));
      doTimeoutReversal(null);
    } else {
      // The failure message is formatted with the sale's reference number.
      sendMessage(2, getAlertBundle(context.getResources().getString(R.string.paymentGatewayReversalFailedCaption), String.format(context.getResources().getString(R.string.paymentGatewayReversalFailedMessage), referenceNumber), null));
    }
  }

  /**
   * @param expressCompletedEvent element
   *                              return method.
   * @Output : sends the payment details on approval, otherwise an alert or a reversal
   */
  @Override
  public void onCompleted(Express.ExpressCompletedEvent expressCompletedEvent) {
    // Cancels the timer first so that a reversal is not also fired by the timer after an answer
    // has arrived.
    stopReversalTimer();
    // A response with no transaction or no transaction ID is reported as a gateway error, unless
    // it is a sale response whose code requires reversal. The alert shows the message and the code.
    if (expressCompletedEvent.getResponse().getTransaction() == null ||
        expressCompletedEvent.getResponse().getTransaction().getTransactionID() == null) {
      // The code is checked for null before getValue is called on it.
      Response.Code noTransactionCode = expressCompletedEvent.getResponse().getExpressResponseCode();
      // Only sale responses with CommunicationError, HostError or code value 1009 lead to a
      // reversal; reversal responses fall through to the alert.
      if (expressCompletedEvent.getType() == CreditCardSaleResponseMessage.class && (noTransactionCode == Response.Code.CommunicationError
          || noTransactionCode == Response.Code.HostError || (noTransactionCode != null && noTransactionCode.getValue() == 1009))) {
        reverseTransaction();
      } else {
        // Error alert shows the gateway's message and code on two lines.
        sendMessage(2, getAlertBundle(context.getResources().getString(R.string.transactionErrorFromGatewayCaption), "Response Message : " + expressCompletedEvent.getResponse().getExpressResponseMessage() + "\n" +
            "Response Code : " + expressCompletedEvent.getResponse().getExpressResponseCode(), null));
      }
    } else {
      // Sale responses are acted on below. A completed reversal response that carries a
      // transaction ID posts the reversal outcome.
      if (expressCompletedEvent.getType() == CreditCardSaleResponseMessage.class) {
        Response.Code responseCode = expressCompletedEvent.getResponse().getExpressResponseCode();
        // Same three codes as above lead to a reversal, now for a sale response that carries a
        // transaction ID.
        if (responseCode == Response.Code.CommunicationError || responseCode == Response.Code.HostError || responseCode.getValue() == 1009) {

          reverseTransaction();
        } else if (responseCode == Response.Code.Decline) {
          // A decline shows only the gateway's message text.
          sendMessage(2, getAlertBundle(context.getResources().getString(R.string.transactionDeclinedByGatewayCaption), expressCompletedEvent.getResponse().getExpressResponseMessage() + "", null));
        } else if (responseCode == Response.Code.Approved) {
          // An approval turns the answer into a PaymentDetails record for the caller.
          String transactionId = expressCompletedEvent.getResponse().getTransaction().getTransactionID();
          String refNumber = expressCompletedEvent.getResponse().getTransaction().getReferenceNumber();
          String approvalNumber = expressCompletedEvent.getResponse().getTransaction().getApprovalNumber();
          String cardType = expressCompletedEvent.getResponse().getCard().getCardLogo();
          String transactionType = "Sale";
          String paymentType = "Credit";
          String captureStatus = "1";
          // trxAmount is the requested total and trxAuthAmount is the approved amount; with a
          // partial approval, for example, 50.00 may be requested and 30.00 approved.
          String trxAmount = String.valueOf(grandTotal);
          String trxAuthAmount = String.valueOf(expressCompletedEvent.getResponse().getTransaction().getApprovedAmount());

          // Date and time are joined with no separator; convertToDate expects the joined string in
          // the yyyyMMddHHmmss pattern.
          String trxDateTime = expressCompletedEvent.getResponse().getExpressTransactionDate() +
              expressCompletedEvent.getResponse().getExpressTransactionTime();
          PaymentDetails cardPaymentDetails = new PaymentDetails(transactionId, refNumber, responseCode.toString(), approvalNumber, cardType, transactionType, paymentType, captureStatus, trxAmount, trxAuthAmount, trxDateTime);
          sendPaymentDetails(cardPaymentDetails);
        } else {
          sendMessage(2, getAlertBundle(context.getResources().getString(R.string.transactionErrorFromGatewayCaption), "Response Message : " + expressCompletedEvent.getResponse().getExpressResponseMessage() + "\n" +
              "Response Code : " + expressCompletedEvent.getResponse().getExpressResponseCode(), null));

        }
      } else if (expressCompletedEvent.getResponse().getExpressResponseCode() == Response.Code.Approved) {
        sendMessage(2, getAlertBundle(context.getResources().getString(R.string.reversalSuccessCaption),
            context.getResources().getString(R.string.reversalSuccessMsg), null));
      } else {
        sendMessage(2, getAlertBundle(context.getResources().getString(R.string.transactionErrorFromGatewayCaption), "Response Message : " + expressCompletedEvent.getResponse().getExpressResponseMessage() + "\n" +
            "Response Code : " + expressCompletedEvent.getResponse().getExpressResponseCode(), null));
      }
    }
  }

  /**
   * @param expressErrorEvent
   */
  @Override
  public void onError(Express.ExpressErrorEvent expressErrorEvent) {
    // The timer is stopped here too, so an error callback never leads to a second reversal from
    // the timer.
    stopReversalTimer();
    // NeedsReversal goes through reverseTransaction and its three-attempt limit; Reversed reports
    // success; any other error shows its description.
    if (expressErrorEvent.getError() == Express.ErrorCode.NeedsReversal) {
      reverseTransaction();
    } else if (expressErrorEvent.getError() == Express.ErrorCode.Reversed) {
      sendMessage(2, getAlertBundle(context.getResources().getString(R.string.reversalSuccessCaption), context.getResources().getString(R.string.reversalSuccessMsg), null));
    } else {
      sendMessage(2, getAlertBundle(context.getResources().getString(R.string.pGatewayTransactionError), "ExpressErrorEvent : " + expressErrorEvent.getDescription(), null));

    }
  }

  /**
   * @param transactionDateTime
   * @return parsed date
   * @throws ParseException
   * @Methode Name : convertToDate
   * @description : Method used to Convert a String to DATE
   * @parem String
   * @Output : Date
   */
  public static Date convertToDate(String transactionDateTime) throws ParseException {

    // A new SimpleDateFormat is created on each call because instances are not thread-safe. It
    // uses the default locale and time zone, and a string that does not match the pattern throws
    // ParseException.
    SimpleDateFormat dateFormat = new SimpleDateFormat(transactionDateFormat);
    Date result = dateFormat.parse(transactionDateTime);
    return result;
  }

  /**
   * @param total
   * @return amount with 2 decimals
   * @Methode Name : getFormattedAmount
   * @Description : Method used to Format Amount with 2 Precision.
   * @parem String
   * @Output : Amount with 2 Precision
   */
  public BigDecimal getFormattedAmount(String total) {
    // US symbols force a dot as decimal separator so BigDecimal can parse the result.
    // DecimalFormat rounds half-even, so "0.125" becomes 0.12. A non-numeric string throws
    // NumberFormatException, and null throws NullPointerException.
    DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    BigDecimal amt = new BigDecimal(decimalFormat.format(Double.parseDouble(total)));
    return amt;
  }
}
