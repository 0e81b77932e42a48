package com.talrero.commonactivitieslibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.FirstDataPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.IngenicoISMP4PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.util.Date;

public class PaymentActivity  extends Activity
                            implements BarcodeReader.OnBarcodeReadListener
{
    private Transaction transaction;

    private DeviceEnvironment devEnvironment;
    private PreferencesHandler prefHandler;
    private TalreroFormatter talreroFormatter;

    private CardReader cardReader;
    private BarcodeReader barcodeReader;
    private PaymentGateway creditCardGateway;
    private Dialog cardGifDialog;
    private boolean isGameCardPayment = false;

    private int deletablePaymentIndex = -1;

    private void removeSavedPayment(TrxPayment trxPayment)
    {
        try
        {
            if (!Utilities.isNetworkAvailable(this))
                throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

            // The index is taken before the gateway call. indexOf returns -1 when the payment is
            // not in the list, so -1 also means nothing to delete.
            deletablePaymentIndex = transaction.getTrxPayments().indexOf(trxPayment);

            PaymentModeDTO selectedPaymentMode = trxPayment.getSelectedPaymentMode();

            // Credit card payments with a configured gateway are voided through that gateway. A
            // gateway name not matched below takes no action at all: nothing is voided or removed.
            if(selectedPaymentMode.isCreditCard() && selectedPaymentMode.isGatewayConfigured())
            {
                /** Void For Mercury Gateway */
                if(selectedPaymentMode.getPaymentGateway().compareTo("Mercury") == 0)
                {
                    throw new Exception("Void or Refund is not supported by Mercury gateway in handheld");
                }
                /** Void For ElementExpress Gateway */
                else if(selectedPaymentMode.getPaymentGateway().compareTo("ElementExpress") == 0)
                {
                    throw new Exception("Void or Refund is not supported by ElementExpress gateway in handheld");
                }
                /** Void For FirstData Gateway */
                else if(selectedPaymentMode.getPaymentGateway().compareTo("FirstData") == 0)
                {
                    // The original transaction time decides between void and failure. When the
                    // window check fails, the delete stops with the refund-not-supported message
                    // and nothing is sent.
                    if(!FirstDataPaymentGateway.canPaymentBeVoided(talreroFormatter.convertFromDBDateFormat(trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime())))
                    {
                        throw new Exception(getResources().getString(R.string.refundNotSupportedBy)+ "FirstData" + getResources().getString(R.string.gatewayInHandheld));
                    }
                    else
                    {
                        //Void to be performed

                        CCTransactionsPGWDTO ccTransactionPGW = trxPayment.getCcTransactionsPGWDTO();

                        String cardSource = "Magnetic Stripe Reader";
                        // A capture status of "0" marks a keyed card. Any other value is treated
                        // as a swiped card.
                        if(ccTransactionPGW.getCaptureStatus().compareTo(String.valueOf(0)) == 0)
                            cardSource = "Manual Entry";

                        // Acquirer data is pipe separated; the last three entries are network id, transmission date and expiry date
                        String acqData = ccTransactionPGW.getAcqRefData();
                        // String.split drops trailing empty strings, so an empty final field
                        // shifts every entry read from the end. Fewer than three entries throws
                        // ArrayIndexOutOfBoundsException, which the outer catch shows as a failed
                        // delete.
                        String []acqDataSplit = acqData.split("\\|");

                        int maxSize = acqDataSplit.length;

                        // Fields are read from the end so a variable-length prefix is allowed. For
                        // "a|b|c|NW|TD|EXP", maxSize is 6 and indices 3, 4 and 5 give network id,
                        // transmission date and expiry.
                        String authNwId = acqDataSplit[maxSize-3];
                        String transmissionDate = acqDataSplit[maxSize-2];
                        String expDate = acqDataSplit[maxSize-1];

                        PaymentCardDetails paymentCardDetails = new PaymentCardDetails(cardSource, expDate);

                        Date transactionDate = new Date();
                        String currentDate = FirstDataPaymentGateway.getLocalDateTime(transactionDate);

                        String invoiceNumber = FirstDataPaymentGateway.getInvoiceNumber();

                        PaymentParams voidTrxParams = new PaymentParams(paymentCardDetails, invoiceNumber, String.valueOf(trxPayment.getAmount()), FirstDataPaymentGateway.getSTAN(), transactionDate, currentDate, FirstDataPaymentGateway.getTransmissionDateTime(currentDate));

                        voidTrxParams.setVoid(true);
                        voidTrxParams.setAuthPaymentType(ccTransactionPGW.getCardType());
                        voidTrxParams.setOriginalRefNumber(ccTransactionPGW.getInvoiceNo());
                        voidTrxParams.setOriginalTrxAmount(ccTransactionPGW.getPurchase());
                        voidTrxParams.setOriginalAuthAmount(ccTransactionPGW.getAuthorize());
                        voidTrxParams.setAuthToken(ccTransactionPGW.getTokenID());
                        voidTrxParams.setAuthCardType(ccTransactionPGW.getUserTraceData());
                        voidTrxParams.setOriginalResponseCode(ccTransactionPGW.getdSIXReturnCode());
                        voidTrxParams.setOriginalLocalDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(ccTransactionPGW.getTransactionDatetime())));
                        voidTrxParams.setOriginalSTAN(ccTransactionPGW.getProcessData());

                        voidTrxParams.setOriginalAuthId(ccTransactionPGW.getAuthCode());
                        voidTrxParams.setOriginalAuthNetworkID(authNwId);
                        voidTrxParams.setOriginalTransmissionDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(transmissionDate)));

                        //CardType Info Appended
                        if(ccTransactionPGW.getUserTraceData().compareTo("Visa") == 0)
                            voidTrxParams.setVisaCardInfo(acqDataSplit[0], acqDataSplit[1], acqDataSplit[2]);

                        else if(ccTransactionPGW.getUserTraceData().compareTo("MasterCard") == 0)
                            voidTrxParams.setMCCardInfo(acqDataSplit[0]);

                        else if(ccTransactionPGW.getUserTraceData().compareTo("Amex") == 0)
                            voidTrxParams.setAmexCardInfo(acqDataSplit[0], acqDataSplit[1]);

                        else if(ccTransactionPGW.getUserTraceData().compareTo("JCB") == 0 || ccTransactionPGW.getUserTraceData().compareTo("Diners") == 0 || ccTransactionPGW.getUserTraceData().compareTo("Discover") == 0)
                        {
                            // With six leading fields plus the three trailing ones, this branch
                            // only lines up when acqRefData has nine or more entries; fewer
                            // entries overlap the trailing ones.
                            voidTrxParams.setDiscoverCardInfo(acqDataSplit[0], acqDataSplit[1], acqDataSplit[2], acqDataSplit[3], acqDataSplit[4], acqDataSplit[5]);
                        }

                        // The gateway field is set just before performPayment so the void goes
                        // through the gateway that took the original payment.
                        creditCardGateway = getFDGateway();
                        performPayment(voidTrxParams);
                    }
                }
                /** Void For CardConnect Gateway */
                else if(selectedPaymentMode.getPaymentGateway().compareTo("CardConnect") == 0)
                {
                    talreroFormatter.convertFromDBDateFormat(trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime());

                    String machineID = prefHandler.getSharedPreferenceValue(72);

                    CCTransactionsPGWDTO ccTransactionPGW = trxPayment.getCcTransactionsPGWDTO();

                    String cardSource = "Magnetic Stripe Reader";
                    if(ccTransactionPGW.getCaptureStatus().compareTo(String.valueOf(0)) == 0)
                        cardSource = "Manual Entry";

                    String acqData = ccTransactionPGW.getAcqRefData();
                    String []acqDataSplit = acqData.split("\\|");

                    int maxSize = acqDataSplit.length;

                    // Only the last two entries are used here, so at least two are required.
                    String transmissionDate = acqDataSplit[maxSize-2];
                    String expDate = acqDataSplit[maxSize-1];

                    PaymentCardDetails paymentCardDetails = new PaymentCardDetails(cardSource, expDate);

                    Date transactionDate = new Date();

                    String currentDate = IngenicoISMP4PaymentGateway.getLocalDateTime(transactionDate);

                    String invoiceNumber = IngenicoISMP4PaymentGateway.getInvoiceNumber();

                    PaymentParams voidTrxParams = new PaymentParams(selectedPaymentMode, invoiceNumber, paymentCardDetails, String.valueOf(trxPayment.getAmount()), transaction.getTrxId(), transactionDate, currentDate, IngenicoISMP4PaymentGateway.getTransmissionDateTime(currentDate), machineID, prefHandler.getSharedPreferenceValue(0));

                    voidTrxParams.setVoid(true);
                    voidTrxParams.setAuthPaymentType(ccTransactionPGW.getCardType());
                    voidTrxParams.setOriginalRefNumber(trxPayment.getReference());
                    voidTrxParams.setOriginalTrxAmount(ccTransactionPGW.getPurchase());
                    voidTrxParams.setOriginalAuthAmount(ccTransactionPGW.getAuthorize());
                    voidTrxParams.setAuthToken(ccTransactionPGW.getTokenID());
                    voidTrxParams.setOriginalLocalDateTime(FirstDataPaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(ccTransactionPGW.getTransactionDatetime())));
                    voidTrxParams.setOriginalAuthId(ccTransactionPGW.getAuthCode());
                    voidTrxParams.setOriginalTransmissionDateTime(IngenicoISMP4PaymentGateway.getLocalDateTime(talreroFormatter.convertFromDBDateFormat(transmissionDate)));

                    // CardConnect voids are sent through the Ingenico ISMP4 gateway and use its
                    // invoice and time helpers.
                    creditCardGateway = getIngenicoISMP4Gateway();
                    performPayment(voidTrxParams);
                }
                else if (selectedPaymentMode.getPaymentGateway().compareTo("AdyenPayment") == 0)
                {
                    String machineID = prefHandler.getSharedPreferenceValue(72);

                    CCTransactionsPGWDTO ccTransactionPGW = trxPayment.getCcTransactionsPGWDTO();

                    Date transactionDate = new Date();

                    String currentDate = AdyenPaymentGateway.getLocalDateTime(transactionDate);

                    PaymentParams voidTrxParams = new PaymentParams(selectedPaymentMode, transaction.getTrxId(),
                                                                    String.valueOf(trxPayment.getAmount()),
                                                                    String.valueOf(trxPayment.getAmount() + Double.parseDouble(trxPayment.getTipAmount())),
                                                                    transactionDate, currentDate,
                                                                    machineID, prefHandler.getSharedPreferenceValue(0));

                    voidTrxParams.setVoid(true);
                    voidTrxParams.setOriginalRefNumber(trxPayment.getReference());
                    voidTrxParams.setOriginalTrxAmount(ccTransactionPGW.getPurchase());
                    voidTrxParams.setOriginalAuthAmount(ccTransactionPGW.getAuthorize());
                    voidTrxParams.setRecordNo(ccTransactionPGW.getRecordNo());
                    voidTrxParams.setTypeOfAuth(ccTransactionPGW.getTranCode());

                    creditCardGateway = getAdyenGateway();
                    performPayment(voidTrxParams);
                }
            }
            else
            {
                // A payment id of -1 means the payment was never saved, so it is only dropped from
                // the list. A saved payment is cancelled and the change is pushed with
                // updatePayment.
                if(trxPayment.getPaymentId() == -1)
                {
                    transaction.removePayment(trxPayment);
                    refreshPaymentDetails();
                }
                else
                {
                    transaction.cancelPayment(trxPayment);
                    updatePayment();
                }
            }
        }
        catch(Exception ex)
        {
            // Prefixing with "" turns a null message into the text "null" instead of throwing
            // inside the handler.
            new TalreroAlertDialog(this, "Delete Payment - Failed", ""+ex.getMessage()).show();
        }
    }

    private TextView createTextViewObject(String textToDisplay, int width, int colorToAssign, int gravity, boolean boldText)
    {
        TextView textViewField = new TextView(this);
        TableRow.LayoutParams rowElementsLytParam = new TableRow.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 1px side and bottom margins leave gaps around each white cell, which form the grid
        // lines.
        rowElementsLytParam.setMargins(1,0,1,1);
        textViewField.setLayoutParams(rowElementsLytParam);
        textViewField.setBackgroundColor(Color.WHITE);
        textViewField.setTextColor(colorToAssign);
        textViewField.setPadding(10,5,10,5);
        textViewField.setText(textToDisplay);
        textViewField.setGravity(gravity);
        // getDimension returns pixels and setTextSize expects sp, so the value is divided back by
        // density. An 18dp dimension at density 2.0 is 36px, which becomes 18. The fraction is
        // truncated.
        int sizeValue = (int)(getResources().getDimension(R.dimen.Text_box_font_size)/getResources().getDisplayMetrics().density);
        textViewField.setTextSize(sizeValue);

        if(boldText)
            textViewField.setTypeface(textViewField.getTypeface(), Typeface.BOLD);

        return textViewField;
    }

    private void initialiseBarcodeReader()
    {
        try
        {
            // An existing reader is reused only when it is stopped and not an Adyen reader.
            // Otherwise a new instance from the factory replaces the field.
            if(barcodeReader != null && !barcodeReader.getBarcodeReaderStatus() && !devEnvironment.isAdyenBarcodeReader())
                barcodeReader.startBarcodeReader();

            else
            {
                BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
                barcodeReader = barcodeReaderFactory.getReaderInstance();

                // The factory may return null. TC70X and Adyen readers are created but not started
                // here.
                if(barcodeReader != null && !devEnvironment.isBarcodeReaderTC70X() && !devEnvironment.isAdyenBarcodeReader())
                    barcodeReader.startBarcodeReader();

            }
        }
        catch (Exception ex)
        {
            TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.barcodeReaderSetupFailedCaption), getResources().getString(R.string.barcodeReaderSetupFailedMessage) + ex.getMessage());
            barcodeReaderFailedAlert.show();
        }
    }

    private void initialiseCardReader(boolean isCalledOnLoad) throws Exception
    {
        try
        {
            // An Adyen card reader is always rebuilt from the factory and never started with
            // startCardSearch.
            if(cardReader != null && !devEnvironment.isCardReaderAdyen())
            {
                cardReader.startCardSearch();
                enableForegroundDispatch();
            }

            else
            {
                CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
                cardReader = cardReaderFactory.getReaderInstance();

                if(devEnvironment.isCardReaderHFNFC())
                {
                    setupIntent();
                    // On the initial load, foreground dispatch is not enabled here, only the
                    // intent is set up.
                    if(!isCalledOnLoad)
                        enableForegroundDispatch();
                }

                if(!devEnvironment.isCardReaderAdyen())
                    cardReader.startCardSearch();
            }
        }

        catch (Exception e)
        {
            // The exception is rewrapped with its message only, so the original type and stack
            // trace are lost.
            throw new Exception(""+e.getMessage());
        }
    }

    private void startCardReaders(Boolean isAutoStartOnLoad)
    {
        try
        {
            try
            {
                // A card reader failure skips barcode reader start-up entirely.
                initialiseCardReader(isAutoStartOnLoad);
            }
            catch(Exception e)
            {
                throw new Exception(getResources().getString(R.string.nfcReaderFailToStart) + e.getMessage());
            }

            try
            {
                initialiseBarcodeReader();
            }
            catch(Exception e)
            {
                throw new Exception(getResources().getString(R.string.barcodeReaderFailToStart) + e.getMessage());
            }
        }
        catch(Exception e)
        {
            TalreroAlertDialog startReaderFailed = new TalreroAlertDialog(this, getResources().getString(R.string.startReaderFailed), ""+e.getMessage());
            startReaderFailed.show();
        }
    }

    public void handleCardNumber(String cardNumber)
    {
        try
        {
            // A null cardReader throws here and is shown as a card read error before any dialog is
            // dismissed.
            int configuredCardLength = cardReader.getCardNumberLength();

            if(cardGifDialog != null && cardGifDialog.isShowing())
                cardGifDialog.dismiss();

            // Reads are ignored unless a game card payment is in progress. The length must match
            // the configured value exactly.
            if(isGameCardPayment)
            {
                if (cardNumber.length() == configuredCardLength)
                    fetchCardDetails(cardNumber);
                else
                {
                    TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber);
                    cardReaderValidationDBox.show();
                }
            }
        }
        catch(Exception e)
        {
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), "Exception: " + e.getMessage());
            cardReaderValidationDBox.show();
        }
    }

    public void handleBarcodeNumber(String cardNumber)
    {
        try
        {
            // An empty barcode is rejected. Unlike card reads, barcodes are not checked for
            // length.
            if(cardNumber.compareTo("") == 0)
                throw new Exception(getResources().getString(R.string.invalidBarCodeErrorMsg));

            if(cardGifDialog != null && cardGifDialog.isShowing())
                cardGifDialog.dismiss();

            if(isGameCardPayment) {

                try {
                    // Lookup errors get their own dialog, so they are not reported under the outer
                    // caption.
                    fetchCardDetails(cardNumber);
                } catch (Exception e) {

                    TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                    cardReaderValidationDBox.show();
                }
            }
        }
        catch(Exception e)
        {
            TalreroAlertDialog stopBarcodeFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStopCaption), e.getMessage());
            stopBarcodeFailedAlert.show();
        }
    }

    private void stopCardReaders() throws CardReader.InvalidCardReaderRequestException, BarcodeReader.BarcodeReaderException
    {
        // The card reader is stopped only while it is running. A UnipayIII reader is also released
        // and nulled, so the next start builds a new one.
        if(cardReader != null && cardReader.getCardReaderStatus())
        {
            cardReader.stopCardSearch();
            disableForegroundDispatch();
            if(devEnvironment.isCardReaderUnipayIII()) {
                cardReader.releaseReader();
                cardReader = null;
            }
        }

        if(barcodeReader != null)
        {
            if(barcodeReader.getBarcodeReaderStatus())
                barcodeReader.stopBarcodeReader();
            // The barcode reader is always released and nulled, so the next
            // initialiseBarcodeReader goes through the factory.
            barcodeReader.releaseBarcodeReader();
            barcodeReader = null;
        }
    }

    private void fetchCardDetails(final String cardNumber) throws Exception
    {
        try
        {
            // Validates the configured lookup card length; fails on a non-numeric setting
            if(devEnvironment.isCardReaderWriteCapable())
                Integer.parseInt(prefHandler.getSharedPreferenceValue(15));

            // Any open alert is closed before the balance check starts, so its result is not
            // hidden behind an older dialog.
            closeCurrentAlertOnScreen();

            ValidateGameCardBalanceTask validateGameCardBalanceTask  = new ValidateGameCardBalanceTask();
            // The task receives the card number, a preference value and the payment amount as
            // strings.
            validateGameCardBalanceTask.execute(cardNumber, prefHandler.getSharedPreferenceValue(0),String.valueOf(getPaymentAmount()));
        }
        catch (Exception e)
        {
            throw new Exception(""+e.getMessage());
        }
    }

    /**
     * Handles button click of the payment screen cancel button
     * @param v : The view which initiated this event
     */
    public void handleScreenCancelClick(View v)
    {
        moveToTransactionScreen(true);
    }

    /**
     * Method which returns to the 'transaction' screen.
     * @param paymentScreenCancelClicked : Value to indicate whether the cancel button of this
     * screen was clicked.
     */
    private void moveToTransactionScreen(boolean paymentScreenCancelClicked)
    {
        // The readers are released before leaving so they are not left running after this screen
        // finishes.
        releaseReaders();

        Intent intent = getIntent();

        // The lists are converted before the transaction is put into the intent, so the returned
        // extra carries their current state.
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        intent.putExtra("PAYMENT_CANCEL_BUTTON_CLICK_EXTRA", paymentScreenCancelClicked);

        // Result code 5 returns the launching intent with the transaction and the cancel flag
        // added.
        this.setResult(5, intent);
        this.finish();
    }
}
