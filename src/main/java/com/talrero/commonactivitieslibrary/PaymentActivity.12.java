package com.talrero.commonactivitieslibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreDTO;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.cardreader.IngenicoCardReadResponseDTO;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.ElementPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.FirstDataPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.IngenicoISMP4PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.cardconnect.CardConnectPaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener {

    private DeviceEnvironment devEnvironment;

    private PreferencesHandler prefHandler;

    private Transaction transaction;

    private TalreroFormatter talreroFormatter;

    private PaymentGateway creditCardGateway;

    private TalreroProgressDialog progressDialog;

    /**
     * Stays null until a card balance check sets it.
     */
    private CardCoreDTO cardCoreDTO = null;

    private AlertDialog currentAlertDBoxOnScreen = null;

    /**
     * -1 means no payment is selected for voiding.
     */
    private int deletablePaymentIndex = -1;

    String cardNumberForVoidOperation = "";

    /**
     * Handler that turns gateway and reader messages into screen updates: -1 stop, 1 status text,
     * 2 alert, 3 card details, 4 reader timeout, 5 payment done, 6 void done, 7 and 8 progress, 9
     * auth, 10 start card payment.
     */
    private class PaymentStatusUpdater extends Handler {

        /**
         * Once true, it never resets, and every later message is ignored.
         */
        private boolean ignoreMessages = false;

        @Override
        public void handleMessage(Message msg) {

            if (!ignoreMessages) {
                switch (msg.what) {
                    case -1:
                        // The flag is set before the queue is cleared, so both pending messages
                        // and any posted after -1 are dropped for the rest of this handler's life.
                        ignoreMessages = true;
                        this.removeCallbacksAndMessages(null);
                        break;
                    case 1:
                        View creditCardPaymentView = (View)PaymentActivity.this.findViewById(R.id.creditCardLytInPaymentScreen);
                        ((TextView) creditCardPaymentView.findViewById(R.id.creditCardStatusLabel)).setText((String) msg.obj);
                        break;
                    case 2:
                        // The previous alert is closed first so that only one alert is tracked in
                        // currentAlertDBoxOnScreen at a time.
                        PaymentActivity.this.closeCurrentAlertOnScreen();
                        View creditCardReviewPaymentView;
                        Bundle bundle = (Bundle) msg.obj;
                        AlertDialog cCardAlertObject;
                        // Only a message exactly equal to the requestingGatewayMsg resource gets a
                        // dialog that cannot be cancelled, so back cannot close it while the
                        // gateway request runs. Every other message gets a cancellable dialog.
                        if (bundle.getString("message").equals(PaymentActivity.this.getResources().getString(R.string.requestingGatewayMsg))) {
                            AlertDialog.Builder cCardAlertDBox = new AlertDialog.Builder(PaymentActivity.this);
                            cCardAlertDBox.setTitle(bundle.getString("title"));
                            cCardAlertDBox.setMessage(bundle.getString("message"));
                            cCardAlertObject = cCardAlertDBox.create();
                            cCardAlertObject.setCancelable(false);  // Not allow to cancel by pressing back button
                            PaymentActivity.this.currentAlertDBoxOnScreen = cCardAlertObject;
                            cCardAlertObject.show();
                        } else {
                            creditCardReviewPaymentView = PaymentActivity.this.getLayoutInflater().inflate(R.layout.creditcarddetailslayout, null);
                            ((TextView)creditCardReviewPaymentView.findViewById(R.id.creditCardStatusLabel)).setText(bundle.getString("message"));
                            cCardAlertObject = new TalreroAlertDialog(PaymentActivity.this, bundle.getString("title"), bundle.getString("message")).create();
                            cCardAlertObject.setCancelable(true);
                            PaymentActivity.this.currentAlertDBoxOnScreen = cCardAlertObject;
                            cCardAlertObject.show();
                        }
                        try {
                            PaymentDetails cardPaymnetDetails = (PaymentDetails) bundle.getSerializable("PaymentDetails");
                            CCTransactionsPGWDTO ccTransactionPGW = new CCTransactionsPGWDTO();
                            if(cardPaymnetDetails != null) {
                                Date trxLocalDate = AdyenPaymentGateway.convertToDate(cardPaymnetDetails.getTrxLocalDateTime());
                                // Only a "Failure" text response, in any case, is persisted.
                                // Authorise becomes "0", amount 0.0 and the parent response id -1.
                                if (cardPaymnetDetails.getTextResponse().equalsIgnoreCase("Failure")) {
                                    CCTransactionsPGWDTO ccTransactionsPGWDTO = new CCTransactionsPGWDTO(cardPaymnetDetails.getInvoiceNumber(),cardPaymnetDetails.getRecordNo(),cardPaymnetDetails.getTextResponse(),cardPaymnetDetails.getAccountNo(),cardPaymnetDetails.getCardType(),cardPaymnetDetails.getReferenceNumber(),cardPaymnetDetails.getTransactionType(),cardPaymnetDetails.getTrxAmount(),cardPaymnetDetails.getAuthCode(),cardPaymnetDetails.getProcessData(),cardPaymnetDetails.getCaptureStatus(),cardPaymnetDetails.getAcqrefData(),cardPaymnetDetails.getTipAmount(),"0",0.0,trxLocalDate,cardPaymnetDetails.getResponseOrigin(),-1,cardPaymnetDetails.getDSIXReturnCode());
                                    UpdateCCTransactionPGWTask updateCCTransactionPGWTask = new UpdateCCTransactionPGWTask();
                                    updateCCTransactionPGWTask.execute(ccTransactionsPGWDTO, false);
                                }
                            }
                        } catch (ParseException e) {
                        }
                        break;
                    case 3:
                        PaymentActivity.this.closeCurrentAlertOnScreen();
                        bundle = (Bundle) msg.obj;
                        PaymentCardDetails paymentCardDetails = (PaymentCardDetails)bundle.getSerializable("PaymentCardDetails");
                        // With no card details from the reader, they are rebuilt from the stored
                        // token-request payment. The loop keeps the last TATokenRequest match in
                        // list order. With no match, token, expiry and name stay empty strings.
                        if(paymentCardDetails == null) {
                            try {
                                String token = "";
                                String expiry = "";
                                String name = "";
                                List<TrxPayment> trxPaymentList = transaction.getTrxPayments();
                                for(int i=0;i<trxPaymentList.size();i++) {
                                    TrxPayment trxPayment = trxPaymentList.get(i);
                                    if(trxPayment.getCcTransactionsPGWDTO() != null) {
                                        if (trxPayment.getCcTransactionsPGWDTO().getTranCode().equalsIgnoreCase("TATokenRequest")) {
                                            token = trxPayment.getCcTransactionsPGWDTO().getTokenID();
                                            expiry =  trxPayment.getCreditCardExpiry();
                                            name =  trxPayment.getNameOnCreditCard();
                                        }
                                    }
                                }
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("token",token);
                                jsonObject.put("expiry",expiry);
                                jsonObject.put("name",name);
                                IngenicoCardReadResponseDTO ingResponseDTO = new IngenicoCardReadResponseDTO(jsonObject);
                                // Amount, total and payment mode come from the activity's current
                                // values, not from a card read.
                                paymentCardDetails = new PaymentCardDetails(ingResponseDTO.getCreditCardNumber(),ingResponseDTO.getExpiry(),ingResponseDTO.getCardHolderName(),ingResponseDTO.getToken(),"","","","","","","","Credit",PaymentActivity.this.getPaymentAmount());
                                paymentCardDetails.setAmount(PaymentActivity.this.getPaymentAmount());
                                paymentCardDetails.setTotalAmount(PaymentActivity.this.getPaymentAmount());
                                paymentCardDetails.setPaymentModeDTO(PaymentActivity.this.getPaymentMode());
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }

                        PaymentActivity.this.updateCreditCardPaymentView(paymentCardDetails);
                        try {
                            PaymentActivity.this.updatePaymentAmount(paymentCardDetails.getPaymentModeDTO(), paymentCardDetails.getAmount(), paymentCardDetails.getTip());
                        } catch (TalreroFormatter.TalreroFormatException e) {
                            e.printStackTrace();
                        } catch (PreferencesHandler.SavePreferencesException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        PaymentActivity.this.closeCurrentAlertOnScreen();
                        creditCardPaymentView = (View) PaymentActivity.this.findViewById(R.id.creditCardLytInPaymentScreen);
                        ((TextView)creditCardPaymentView.findViewById(R.id.creditCardStatusLabel)).setText(PaymentActivity.this.getResources().getString(R.string.paymentCardReaderTimeoutCaption));
                        break;
                    case 5:
                        try {
                            // The status updater is stopped first so reader status messages cannot
                            // overwrite the screen while the payment is recorded.
                            PaymentActivity.this.terminateCreditCardStatusUpdator();
                            creditCardPaymentView = (View) PaymentActivity.this.findViewById(R.id.creditCardLytInPaymentScreen);
                            bundle = (Bundle) msg.obj;
                            PaymentDetails cardPaymentDetails = (PaymentDetails) bundle.getSerializable("PaymentDetails");
                            String securityKeyUpdateStatus = "";
                            // A null preference is read as an empty string so the compareTo below
                            // cannot fail on it.
                            if (PaymentActivity.this.prefHandler.getSharedPreferenceValue(130) == null) {
                                securityKeyUpdateStatus = "";
                            } else {
                                securityKeyUpdateStatus = PaymentActivity.this.prefHandler.getSharedPreferenceValue(130);
                            }
                            String merchantIdForReceipt = "";
                            String cCardHolderName = ((EditText)creditCardPaymentView.findViewById(R.id.creditCardNameLabelValue)).getText().toString();
                            String cCardNumber = ((EditText)creditCardPaymentView.findViewById(R.id.creditCardNumberLabelValue)).getText().toString();
                            String cCardExpDate = ((EditText)creditCardPaymentView.findViewById(R.id.creditCardExpDateLabelValue)).getText().toString();
                            // Kept for a later CardConnect void, which has no card number of its
                            // own here.
                            cardNumberForVoidOperation = cCardNumber;
                            // When a key update is required, the stored value becomes "U" unless
                            // it already holds "F", which is kept. When no update is required it
                            // becomes "Y".
                            if (cardPaymentDetails.isSecurityKeyUpdateRequired()) {
                                if (securityKeyUpdateStatus.compareTo("F") != 0) {
                                    PaymentActivity.this.prefHandler.saveSharedPrefProperty(130, "U");
                                }
                            } else {
                                PaymentActivity.this.prefHandler.saveSharedPrefProperty(130, "Y");
                            }
                            PaymentActivity.this.closeCurrentAlertOnScreen();
                            CCTransactionsPGWDTO ccTransactionPGW = new CCTransactionsPGWDTO();
                            // Gateway names are matched case-sensitively. "Mercury" and any
                            // unlisted name leave ccTransactionPGW as the empty DTO built above.
                            if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("Mercury") != 0) {
                                if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("CardConnect") == 0) {
                                    merchantIdForReceipt = PaymentActivity.this.prefHandler.getSharedPreferenceValue(201);
                                    Date trxTransmissionDate = IngenicoISMP4PaymentGateway.convertToDate(cardPaymentDetails.getTrxTransmissionDateTime());
                                    Date trxLocalDate = IngenicoISMP4PaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                    // Pipe-separated acquirer data, for example
                                    // "AID:a|ARC:b|IAD:c|TSI:d|TVR:e|Entry Method:f|<DB
                                    // date>|EXP:<expiry>".
                                    String acqRespData = "AID:" + cardPaymentDetails.getEmvTagData().getAID() + "|ARC:" + cardPaymentDetails.getEmvTagData().getArc() + "|IAD:" + cardPaymentDetails.getEmvTagData().getIAD() + "|TSI:" + cardPaymentDetails.getEmvTagData().getTSI() + "|TVR:" + cardPaymentDetails.getEmvTagData().getTVR() + "|Entry Method:" + cardPaymentDetails.getEmvTagData().getEntryMethod() + "|" + talreroFormatter.convertToDBDateFormat(trxTransmissionDate) + "|EXP:" + cardPaymentDetails.getCardExpDate();
                                    ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getReferenceNumber(), cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getToken(), cardPaymentDetails.getCardType(), trxLocalDate, cardPaymentDetails.getAuthID(), cardPaymentDetails.getTransactionStatus(), acqRespData, cardPaymentDetails.getEntryMode(), cardPaymentDetails.getTransactionType(), cCardNumber, merchantIdForReceipt, cardPaymentDetails.getTipAmount());
                                } else if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("AdyenPayment") == 0) {
                                    merchantIdForReceipt = PaymentActivity.this.prefHandler.getSharedPreferenceValue(230);
                                    Date trxLocalDate = AdyenPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                    ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getInvoiceNumber(),cardPaymentDetails.getRecordNo(),cardPaymentDetails.getTextResponse(),cardPaymentDetails.getAccountNo(),cardPaymentDetails.getCardType(),cardPaymentDetails.getReferenceNumber(),cardPaymentDetails.getTransactionType(),cardPaymentDetails.getTrxAmount(),cardPaymentDetails.getAuthCode(),getAdyenProcessData(cardPaymentDetails.getProcessData()),cardPaymentDetails.getCaptureStatus(),cardPaymentDetails.getAcqrefData(),cardPaymentDetails.getTipAmount(),cardPaymentDetails.getAuthorise(),cardPaymentDetails.getAmount(),trxLocalDate,cardPaymentDetails.getResponseOrigin(),cardPaymentDetails.getParentResponseId(),cardPaymentDetails.getDSIXReturnCode());
                                } else if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("ElementExpress") == 0) {
                                    ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getApprovalNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getCardType(), cardPaymentDetails.getResponseCode(), cardPaymentDetails.getTransactionStatus(), cardPaymentDetails.getCaptureStatus(), cardPaymentDetails.getTransactionType(), PaymentActivity.this.talreroFormatter.convertToDBDateFormat(ElementPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime())));
                                } else if (PaymentActivity.this.getPaymentMode().getPaymentGateway().compareTo("FirstData") == 0) {
                                    Date trxLocalDate = FirstDataPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                    Date trxTransmissionDate = FirstDataPaymentGateway.convertToDate(cardPaymentDetails.getTrxTransmissionDateTime());
                                    String acqRespData = "";
                                    // The card type selects which network-specific fields start
                                    // the string. Any other type leaves the prefix empty, so the
                                    // result begins with "|", e.g. "|N1|<DB date>|<expiry>".
                                    if (cardPaymentDetails.getCardType().compareTo("Visa") == 0) {
                                        acqRespData = CCTransactionsPGWDTO.getVisaDetails(cardPaymentDetails.getAci(), cardPaymentDetails.getTransID(), cardPaymentDetails.getCardLevelResult());
                                    } else if (cardPaymentDetails.getCardType().compareTo("MasterCard") == 0) {
                                        acqRespData = CCTransactionsPGWDTO.getMCDetails(cardPaymentDetails.getBanknetData());
                                    } else if (cardPaymentDetails.getCardType().compareTo("Amex") == 0) {
                                        acqRespData = CCTransactionsPGWDTO.getAmexDetails(cardPaymentDetails.getAmExPOSData(), cardPaymentDetails.getAmExTranID());
                                    } else if (cardPaymentDetails.getCardType().compareTo("JCB") == 0 || cardPaymentDetails.getCardType().compareTo("Diners") == 0 || cardPaymentDetails.getCardType().compareTo("Discover") == 0) {
                                        acqRespData = CCTransactionsPGWDTO.getDiscoverDetails(cardPaymentDetails.getDiscProcCode(), cardPaymentDetails.getDiscPOSEntry(), cardPaymentDetails.getDiscRespCode(), cardPaymentDetails.getDiscPOSData(), cardPaymentDetails.getDiscTransQualifier(), cardPaymentDetails.getDiscNRID());
                                    }
                                    acqRespData = acqRespData + "|" + cardPaymentDetails.getAuthNetworkID() + "|" + talreroFormatter.convertToDBDateFormat(trxTransmissionDate) + "|" + cardPaymentDetails.getCardExpDate();
                                    ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getToken(), cardPaymentDetails.getCardType(), cardPaymentDetails.getResponseCode(), trxLocalDate, cardPaymentDetails.getSTAN(), cardPaymentDetails.getAuthID(), cardPaymentDetails.getTransactionStatus(), cardPaymentDetails.getCaptureStatus(), cardPaymentDetails.getTransactionType(), acqRespData, cardPaymentDetails.getReferenceNumber());
                                }
                            }
                            String invoiceNumber = cardPaymentDetails.getInvoiceNumber();
                            String referenceNumber = cardPaymentDetails.getReferenceNumber();
                            String transactionStatus = cardPaymentDetails.getTransactionStatus();
                            String approvalNumber = "";
                            String creditCardType = "";
                            // This picks by the gateway object's class, not by the payment mode's
                            // gateway name used above.
                            if (creditCardGateway instanceof ElementPaymentGateway) {
                                approvalNumber = cardPaymentDetails.getApprovalNumber();
                                creditCardType = cardPaymentDetails.getCardType();
                            } else if (creditCardGateway instanceof FirstDataPaymentGateway) {
                                creditCardType = cardPaymentDetails.getCardType();
                            } else if (creditCardGateway instanceof CardConnectPaymentGateway) {
                                creditCardType = cardPaymentDetails.getCardType();
                            } else if (creditCardGateway instanceof IngenicoISMP4PaymentGateway) {
                                creditCardType = cardPaymentDetails.getCardType();
                            } else if (creditCardGateway instanceof AdyenPaymentGateway){
                                // For Adyen, card number and expiry come from the response instead
                                // of the screen fields, and the holder name is left empty.
                                creditCardType = cardPaymentDetails.getCardType();
                                cCardNumber = cardPaymentDetails.getAccountNo();
                                cCardHolderName = "";
                                cCardExpDate = cardPaymentDetails.getCardExpDate();

                            }
                            String cardNumber = PaymentActivity.this.prefHandler.getSharedPreferenceValue(5);
                            String s = "";
                            // A token request is applied with amount "0". Every other transaction
                            // type uses the gateway's transaction amount.
                            if(cardPaymentDetails.getTransactionType().equalsIgnoreCase("TATokenRequest")){
                                s = "0";
                            } else {
                                s = cardPaymentDetails.getTrxAmount();
                            }
                            transaction.applyPayment(PaymentActivity.this.getPaymentMode(), cardNumber, PaymentActivity.this.prefHandler.getSharedPreferenceValue(0), PaymentActivity.this.devEnvironment.getMacId(), s, cCardNumber, cCardHolderName, creditCardType, cCardExpDate, referenceNumber, invoiceNumber, transactionStatus, approvalNumber, ccTransactionPGW);
                            // The receipt needs both the payment object and its position in the
                            // transaction's list.
                            TrxPayment trxPayment = transaction.getLastAppliedPayment();
                            List<TrxPayment> trxPaymentList = transaction.getTrxPayments();
                            // The index is found with indexOf, so it is -1 if the last applied
                            // payment is not in the list.
                            int trxPaymentIndex = trxPaymentList.indexOf(trxPayment);
                            PaymentActivity.this.createAndPrintReciept(trxPayment, trxPaymentIndex, cardPaymentDetails, merchantIdForReceipt, ccTransactionPGW, cCardNumber, cCardHolderName);

                        } catch (TalreroFormatter.TalreroFormatException formatterEx) {
                            new TalreroAlertDialog(PaymentActivity.this, PaymentActivity.this.getResources().getString(R.string.formatterEx), "" + formatterEx.getMessage()).show();
                        } catch (Exception ex) {
                            // Any error after the gateway response is reported with the
                            // paymentSuccessTrxFailedMessage text followed by the exception
                            // message.
                            new TalreroAlertDialog(PaymentActivity.this, PaymentActivity.this.getResources().getString(R.string.saveTrxFailedCaption), PaymentActivity.this.getResources().getString(R.string.paymentSuccessTrxFailedMessage) + ex.getMessage()).show();
                        }
                        break;
                    case 6:
                        try {
                            PaymentActivity.this.closeCurrentAlertOnScreen();
                            bundle =(Bundle)msg.obj;
                            PaymentDetails cardPaymentDetails = (PaymentDetails) bundle.getSerializable("PaymentDetails");
                            // deletablePaymentIndex must point at the payment being voided. The
                            // default of -1 makes get() throw, and the catch below shows that as
                            // the void failure alert.
                            TrxPayment voidedPayment = transaction.getTrxPayments().get(deletablePaymentIndex);
                            CCTransactionsPGWDTO ccTransactionPGW = new CCTransactionsPGWDTO();
                            if (voidedPayment.getSelectedPaymentMode().getPaymentGateway().compareTo("FirstData") == 0) {
                                Date trxLocalDate = FirstDataPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                Date trxTransmissionDate = FirstDataPaymentGateway.convertToDate(cardPaymentDetails.getTrxTransmissionDateTime());
                                String acqRespData = "";
                                // FirstData voids have no network-specific prefix, so this string
                                // always starts with "|".
                                acqRespData = acqRespData + "|" + cardPaymentDetails.getAuthNetworkID() + "|" + talreroFormatter.convertToDBDateFormat(trxTransmissionDate) + "|" + cardPaymentDetails.getCardExpDate();
                                ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getToken(), cardPaymentDetails.getCardType(), cardPaymentDetails.getResponseCode(), trxLocalDate, cardPaymentDetails.getSTAN(), cardPaymentDetails.getAuthID(), cardPaymentDetails.getTransactionStatus(), cardPaymentDetails.getCaptureStatus(), cardPaymentDetails.getTransactionType(), acqRespData, cardPaymentDetails.getReferenceNumber());
                            } else if (voidedPayment.getSelectedPaymentMode().getPaymentGateway().compareTo("CardConnect") == 0) {
                                String merchantIdForReceipt = PaymentActivity.this.prefHandler.getSharedPreferenceValue(201);
                                // CardConnect dates are parsed with the Ingenico converter, the
                                // same as in the payment branch.
                                Date trxLocalDate = IngenicoISMP4PaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                String acqRespData = "";
                                String transactionType = cardPaymentDetails.getTransactionType();
                                // cardNumberForVoidOperation holds the number that was on screen
                                // at the most recent successful payment in this activity. It is
                                // empty until one has completed.
                                ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getReferenceNumber(), cardPaymentDetails.getPaymentType(), cardPaymentDetails.getInvoiceNumber(), cardPaymentDetails.getTrxAmount(), cardPaymentDetails.getAuthAmount(), cardPaymentDetails.getToken(), cardPaymentDetails.getCardType(), trxLocalDate, cardPaymentDetails.getAuthID(), cardPaymentDetails.getTransactionStatus(), acqRespData, cardPaymentDetails.getEntryMode(), transactionType, cardNumberForVoidOperation , merchantIdForReceipt, cardPaymentDetails.getTipAmount());
                            } else if (voidedPayment.getSelectedPaymentMode().getPaymentGateway().compareTo("AdyenPayment") == 0) {
                                Date trxLocalDate = AdyenPaymentGateway.convertToDate(cardPaymentDetails.getTrxLocalDateTime());
                                // The refund record takes the account number and card type from
                                // the voided payment's stored record. Its tran code is fixed to
                                // "REFUND" and its parent response id to -1.
                                ccTransactionPGW = new CCTransactionsPGWDTO(cardPaymentDetails.getRequestId(),cardPaymentDetails.getRecordNo(),cardPaymentDetails.getTextResponse(),voidedPayment.getCcTransactionsPGWDTO().getAcctNo(),voidedPayment.getCcTransactionsPGWDTO().getCardType(),cardPaymentDetails.getRequestId(),"REFUND","","","",cardPaymentDetails.getCaptureStatus(),"","",cardPaymentDetails.getAuthorise(),cardPaymentDetails.getAmount(),trxLocalDate,cardPaymentDetails.getResponseOrigin(),-1,cardPaymentDetails.getDSIXReturnCode());
                                // The void reverses the tip by negating it, so "2.5" becomes
                                // "-2.5" and "0" becomes "-0.0". A tip that is not a number throws
                                // here, and the failure alert below reports it.
                                double tipAmount = Double.parseDouble(voidedPayment.getTipAmount());
                                voidedPayment.setTipAmount(String.valueOf(-1.0*tipAmount));
                                // Only when a pre-auth has been completed: if the voided payment
                                // is the single authorization, the pre-auth record itself is
                                // rewritten as a REFUND of 0.0 and sent with true. Otherwise a new
                                // negated AUTHORIZATION record is sent with false.
                                if(isPreAuthCompleted(transaction.getTrxPayments())) {
                                    List<TrxPayment> authPayments = getAuthorizationTrxPayments();
                                    if(authPayments.size() == 1 && voidedPayment.getCcTransactionsPGWDTO().getResponseID() == authPayments.get(0).getCcTransactionsPGWDTO().getResponseID()) {
                                        CCTransactionsPGWDTO preAuthCCTransactionsPGWDTO = getLatestPreAuthTrxPayment().getCcTransactionsPGWDTO();
                                        preAuthCCTransactionsPGWDTO.setInvoiceNo(cardPaymentDetails.getRequestId());
                                        preAuthCCTransactionsPGWDTO.setTranCode("REFUND");
                                        preAuthCCTransactionsPGWDTO.setPurchase("");
                                        preAuthCCTransactionsPGWDTO.setAmount(0.0);
                                        UpdateCCTransactionPGWTask updateCCTransactionPGWTask = new UpdateCCTransactionPGWTask();
                                        updateCCTransactionPGWTask.execute(preAuthCCTransactionsPGWDTO, true);
                                    } else {
                                        CCTransactionsPGWDTO authresonseCcTransactionsPGWDTO = new CCTransactionsPGWDTO();
                                        authresonseCcTransactionsPGWDTO.setInvoiceNo(cardPaymentDetails.getRequestId());
                                        authresonseCcTransactionsPGWDTO.setRecordNo(cardPaymentDetails.getRecordNo());
                                        authresonseCcTransactionsPGWDTO.setRefNo(cardPaymentDetails.getRequestId());
                                        authresonseCcTransactionsPGWDTO.setAcctNo(voidedPayment.getCcTransactionsPGWDTO().getAcctNo());
                                        authresonseCcTransactionsPGWDTO.setCardType(voidedPayment.getCcTransactionsPGWDTO().getCardType());
                                        authresonseCcTransactionsPGWDTO.setCaptureStatus(cardPaymentDetails.getCaptureStatus());
                                        authresonseCcTransactionsPGWDTO.setTranCode("AUTHORIZATION");
                                        authresonseCcTransactionsPGWDTO.setTextResponse("Authorised");
                                        // Purchase and authorize carry the voided amount with the
                                        // sign flipped, so a 15.0 payment is recorded as "-15.0".
                                        authresonseCcTransactionsPGWDTO.setPurchase(String.valueOf(-1.0*voidedPayment.getAmount()));
                                        authresonseCcTransactionsPGWDTO.setAuthorize(String.valueOf(-1.0*voidedPayment.getAmount()));
                                        authresonseCcTransactionsPGWDTO.setResponseOrigin(cardPaymentDetails.getResponseOrigin());
                                        authresonseCcTransactionsPGWDTO.setTransactionDatetime(Utilities.convertToDBDateFormat(trxLocalDate));
                                        UpdateCCTransactionPGWTask updateCCTransactionPGWTask = new UpdateCCTransactionPGWTask();
                                        updateCCTransactionPGWTask.execute(authresonseCcTransactionsPGWDTO, false);
                                    }

                                }
                            }
                            String invoiceNumber = cardPaymentDetails.getInvoiceNumber();
                            String referenceNumber = cardPaymentDetails.getReferenceNumber();
                            // The record update task runs asynchronously, so the local void is
                            // applied without waiting for it.
                            transaction.applyPayment(voidedPayment, referenceNumber, invoiceNumber, ccTransactionPGW);
                            PaymentActivity.this.updatePayment();

                        } catch (Exception ex) {
                            new TalreroAlertDialog(PaymentActivity.this, PaymentActivity.this.getResources().getString(R.string.saveTrxFailedCaption), PaymentActivity.this.getResources().getString(R.string.voidSuccessTrxFailedMessage) + ex.getMessage()).show();
                        }
                        break;

                    case 7:
                        // Each message 7 replaces progressDialog. An earlier dialog still showing
                        // loses its reference, and message 8 dismisses only the newest one.
                        progressDialog = new TalreroProgressDialog(PaymentActivity.this,(String) msg.obj);
                        progressDialog.show();
                        break;
                    case 8:
                        if(PaymentActivity.this.progressDialog.isShowing()) {
                            PaymentActivity.this.progressDialog.dismiss();
                        }
                        break;
                    case 9:
                        PaymentActivity.this.handleAuth();
                        break;
                    case 10:
                        PaymentActivity.this.handleCreditCardPayment(getPaymentMode(), getPaymentAmountInString(), "");
                        break;
                    default:
                        break;
                }
            }
        }
    }
    private class ValidateGameCardBalanceTask extends AsyncTask<String, String, String> {

        /**
         * This dialog is separate from the activity's progressDialog field, so messages 7 and 8 do
         * not affect it.
         */
        private TalreroProgressDialog progressDialog;

        private String paymentAmount;

        @Override
        protected void onPreExecute() {
            this.progressDialog = new TalreroProgressDialog(PaymentActivity.this, getResources().getString(R.string.validateCardBalance));
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            String cardNumber;
            String statusMessage = "OK";
            cardNumber = param[0];
            this.paymentAmount = param[2];
            try {
                // Without a network, this fails fast with the networkUnavailableMsg text as the
                // result.
                if (!Utilities.isNetworkAvailable(PaymentActivity.this)) {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
                CardCoreList cardCoreList = new CardCoreList();
                // cardCoreDTO is set on the worker thread. handleValidateCardDetails runs
                // afterwards on the UI thread.
                cardCoreDTO = cardCoreList.fetchCard(new Server(PaymentActivity.this), cardNumber, paymentAmount);
            } catch (Exception Ex) {
                // The result is "OK" on success, otherwise the exception message, which may be
                // null.
                statusMessage = Ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            // isShowing is checked first so a dialog that is already closed is not dismissed
            // again.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            handleValidateCardDetails(result, paymentAmount);
        }
    }
}
