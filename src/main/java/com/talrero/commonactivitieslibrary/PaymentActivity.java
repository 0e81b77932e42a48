package com.talrero.commonactivitieslibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.talrero.parafaithhlibrary.barcode.AdyenBarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReader;
import com.talrero.parafaithhlibrary.payment.gateway.CreditCardGatewayFactory;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import java.util.ArrayList;
import java.util.HashMap;

public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener
{
    public static final String PAYMENT_CANCEL_BUTTON_CLICK_EXTRA = "PAYMENT_CANCEL_BUTTON_CLICK_EXTRA";

    public static final int RESULT_CODE = 5;
    public static final String PAYMENT_RESPONSE = "paymentResponse";
    public static final String customerRecieptIntentExtraKey = "printCustomerReciept";
    public static final String merchantRecieptIntentExtraKey = "printMerchantReciept";


    private Transaction transaction;
    private PaymentModesList paymentModesList;

    private CardCoreDTO cardCoreDTO = null;
    private CardReader cardReader;
    private CreditCardReader creditCardReader;
    private PaymentGateway creditCardGateway;
    private Handler creditCardStatusHandler;


    private PreferencesHandler prefHandler;
    private String onlyCreditCardPaymentAllowed = "";
    private String onlyGameCardPaymentAllowed = "";

    private TalreroFormatter talreroFormatter;
    private DeviceEnvironment devEnvironment;

    private BarcodeReader barcodeReader;
    boolean barcodeReaderReleased;

    private TalreroProgressDialog progressDialog;

    private Dialog cardGifDialog;
    private Toast cardProgressToast;

    boolean readerReleased;
    boolean creditCardReaderReleased;

    private AlertDialog currentAlertDBoxOnScreen = null;
    private boolean isGameCardPayment = false;

    private int deletablePaymentIndex = -1;

    private String amountEntryKeypadString = "0123456789.,";
    private int currentScreenWidth;

    private Double cashTenderedAmount = 0.0;

    boolean printMerchantReciept = false, printCustomerReciept = false;
    String merchantReceipt = "", customerReceipt = "", cardNumberForVoidOperation = "";

    private AlertDialog printOverrideOptionAlertObject = null;

    private String typeOfAuth = "";
    private boolean preAuthCompleted = false;

    public String reprint_none = "No_Reprint";

    private String entryModeOption = "";
    private boolean entryModeIsManual = false;
    boolean isManual = false;


    /**
     * These are static, so they are shared by every instance of this activity and outlive any
     * single instance.
     */
    private static PendingIntent mPendingIntent;
    private static IntentFilter[] mFilters;
    private static NfcAdapter mAdapter;

    AlertDialog authsButtonViewObject;

    View creditCardView;

    private String printStatus;

    AlertDialog amountEntryFormObject;
    AlertDialog cashPaymentFormDialogObject;

    AlertDialog entryModeOptionsViewObj;

    /**
     * Sets up the payment screen from the "Transaction" and "paymentModesList" intent extras.
     * Any failure while loading is shown in an alert dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            Context context = this.getApplicationContext();
            devEnvironment = new DeviceEnvironment(context);
            // The theme is applied before super.onCreate and setContentView, so it is in effect
            // when the layout is inflated.
            devEnvironment.setTheme(PaymentActivity.this);

            // This activity runs as a dialog-sized window, so touches outside it must not close
            // the payment screen.
            setFinishOnTouchOutside(false);
            this.getActionBar().setDisplayShowHomeEnabled(false);
            this.getActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.paymentscreen);

            LayoutInflater inflater = getLayoutInflater();
            creditCardView = inflater.inflate(R.layout.creditcarddetailslayout, null);

            // This is a process-wide system property. It turns off persistent HTTP connections for
            // every HttpURLConnection in the app, not just this screen.
            System.setProperty("http.keepAlive", "false");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            prefHandler = new PreferencesHandler(context);

            talreroFormatter = new TalreroFormatter(PaymentActivity.this);


            currentScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
            int currentScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

            // Width loses half as much as height. With a margin of 250, width shrinks by (250 -
            // 50) / 2 = 100 pixels and height by 200 pixels.
            currentScreenWidth -= (getResources().getInteger(R.integer.FacilityActivity_Screen_Margin) - 50) / 2;
            currentScreenHeight -= getResources().getInteger(R.integer.FacilityActivity_Screen_Margin) - 50;

            getWindow().setLayout(currentScreenWidth, currentScreenHeight);
            getWindow().setGravity(Gravity.CENTER);

            // A missing "Transaction" extra gives null here. The next call then throws, and the
            // catch block shows the load-failure alert.
            transaction = (Transaction) getIntent().getSerializableExtra("Transaction");
            transaction.convertGsonToList();

            String paymentModesString = getIntent().getStringExtra("paymentModesList");

            // A missing or empty mode list is reported through the same load-failure alert.
            if(paymentModesString == null || paymentModesString.compareTo("") == 0)
                throw new Exception(getResources().getString(R.string.paymentModesNotAvailable));

            paymentModesList = new PaymentModesList(paymentModesString);

            onlyCreditCardPaymentAllowed = prefHandler.getSharedPreferenceValue(122);
            onlyGameCardPaymentAllowed = prefHandler.getSharedPreferenceValue(123);

            refreshPaymentInfo();
            ArrayList<PaymentModeDTO> paymentModes = paymentModesList.getList();
            loadPaymentModes(paymentModes);
            populateHeaderRowLayout();
            refreshPaymentDetails();
            // This runs last because it reads the children of paymentModesLayout, which
            // loadPaymentModes fills.
            handleDefaultPaymentSelection(paymentModes, true);

        } catch (Exception e) {
            // Concatenating with "" keeps a null exception message from throwing; the alert then
            // shows the text "null".
            TalreroAlertDialog fragmentScreenDBox = new TalreroAlertDialog(PaymentActivity.this, getResources().getString(R.string.paymentScreenLoadFail), "" + e.getMessage());
            fragmentScreenDBox.show();
        }
    }

    /**
     * Auto-selects the payment mode only when exactly one is configured; with more than one, the
     * user picks.
     */
    private void handleDefaultPaymentSelection(ArrayList<PaymentModeDTO> paymentModes, boolean isAutoStartOnLoad) {

        if (paymentModes != null && paymentModes.size() == 1) {
            LinearLayout paymentModesLayout = (LinearLayout)findViewById(R.id.paymentModesLayout);
            if (paymentModesLayout.getChildCount() != 0) {
                handleSelectedPaymentMode(paymentModes.get(0), isAutoStartOnLoad);
            }
        }
    }

    /**
     * Amounts come from the transaction as strings. A null or non-numeric value throws from
     * parseDouble.
     */
    public void refreshPaymentInfo() throws TalreroFormatter.TalreroFormatException, PreferencesHandler.SavePreferencesException {

        TextView totalTextField = (TextView)findViewById(R.id.totalTextField);
        TextView paidTextField = (TextView)findViewById(R.id.paidTextField);
        TextView balanceTextField = (TextView)findViewById(R.id.balanceTextField);

        totalTextField.setText(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getNetAmount())));
        paidTextField.setText(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getTotalPaidAmount())));
        balanceTextField.setText(talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.parseDouble(transaction.getBalanceAmount())));

        // The current balance is passed on with no selected mode.
        updatePaymentAmount(null, Double.parseDouble(transaction.getBalanceAmount()), 0.0d);

    }

    /**
     * Lays out the buttons three per row. For example, seven modes give rows of 3, 3 and 1. An
     * empty list still adds one empty row.
     */
    private void loadPaymentModes(ArrayList<PaymentModeDTO> paymentModes) {

        LinearLayout paymentModesLayout = (LinearLayout)findViewById(R.id.paymentModesLayout);
        paymentModesLayout.removeAllViews();

        LinearLayout pModeLayout = getPaymentModeLayout();

        for(int pModeIterator = 0;pModeIterator < paymentModes.size();pModeIterator++) {

            PaymentModeDTO paymentModeDTO = paymentModes.get(pModeIterator);

            Button paymentModeButton = getPaymentModeButton(paymentModeDTO);

            // A full row is flushed when the index reaches 3, 6 and so on. The current button
            // starts the next row.
            if(pModeIterator > 0 && (pModeIterator % 3) == 0) {
                paymentModesLayout.addView(pModeLayout);
                pModeLayout = getPaymentModeLayout();
                pModeLayout.addView(paymentModeButton);
            } else {
                pModeLayout.addView(paymentModeButton);
            }
        }

        // The last row, full or partial, is only added here, after the loop.
        paymentModesLayout.addView(pModeLayout);
    }

    private void loadPaymentForm(PaymentModeDTO paymentModeDTO, Boolean isAutoStartOnLoad) throws Exception {

        LinearLayout paymentFormWrapper = (LinearLayout)findViewById(R.id.paymentFormWrapper);
        // Only one payment form is shown at a time, so the previous form is cleared first.
        paymentFormWrapper.removeAllViews();
        if(paymentModeDTO.isCash()) {

            paymentFormWrapper.addView(getCashPaymentForm(paymentModeDTO));

        } else if(paymentModeDTO.isCreditCard()) {

             // ALIPAY and WECHAT go through the gateway factory's own form and start the card
             // readers. Other credit-card modes use the card details layout.
             if(paymentModeDTO.getPaymentGateway().equalsIgnoreCase("ALIPAY") || paymentModeDTO.getPaymentGateway().equalsIgnoreCase("WECHAT")) {
                 creditCardGateway = CreditCardGatewayFactory.getPaymentGateway(paymentModeDTO.getPaymentGateway(), this.getApplicationContext(), this, paymentModeDTO);
                 getGatewayCreditCardPaymentForm(paymentFormWrapper, creditCardGateway);
                 startCardReaders(isAutoStartOnLoad);
             }
            else {
                    LinearLayout ccLayout = getCreditCardPaymentForm(paymentModeDTO);

                    // Without a configured gateway, the reader status is hidden and the name,
                    // number and expiry fields are opened for manual entry.
                    if (!paymentModeDTO.isGatewayConfigured()) {
                        ccLayout.findViewById(R.id.creditCardStatusLabel).setVisibility(View.GONE);
                        ccLayout.findViewById(R.id.creditCardNameLabelValue).setFocusableInTouchMode(true);
                        ccLayout.findViewById(R.id.creditCardNumberLabelValue).setFocusableInTouchMode(true);
                        ccLayout.findViewById(R.id.creditCardExpDateLabelValue).setFocusableInTouchMode(true);
                        ccLayout.findViewById(R.id.creditCardManualEntryLayout).setVisibility(View.VISIBLE);
                    }

                    paymentFormWrapper.addView(ccLayout);
                    if (paymentModeDTO.isGatewayConfigured()) {
                        // When preference 226 is "Y", the user picks the authorisation type.
                        // Otherwise a sale is started directly.
                        if (prefHandler.getSharedPreferenceValue(226)
                                .equalsIgnoreCase("Y")) {
                            showAuthsButtonstComponent(paymentModeDTO);
                        } else {
                            typeOfAuth = "PerformSale";
                            initialiseCreditCardReader(paymentModeDTO);
                        }
                    }
             }

        } else if(paymentModeDTO.isDebitCard()) {
            paymentFormWrapper.addView(getDebitCardPaymentForm(paymentModeDTO));
            startCardReaders(isAutoStartOnLoad);
            // This flag is set only after the debit form is added and the readers are started.
            this.isGameCardPayment = true;
        }
        else {
            paymentFormWrapper.addView(getOtherPaymentForm(paymentModeDTO));
        }
    }

    private void showEntryModeOptions(PaymentModeDTO paymentModeDTO) {

        LinearLayout entryModeOptionsView = new LinearLayout(PaymentActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        entryModeOptionsView.setLayoutParams(layoutParams);
        entryModeOptionsView.setOrientation(LinearLayout.VERTICAL);
        entryModeOptionsView.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        CheckBox swipedCheckbox = new CheckBox(PaymentActivity.this);
        swipedCheckbox.setText("Swiped");
        swipedCheckbox.setLayoutParams(checkboxLayoutParams);

        CheckBox keyedCheckbox = new CheckBox(PaymentActivity.this);
        keyedCheckbox.setText("Keyed");
        keyedCheckbox.setLayoutParams(checkboxLayoutParams);


        entryModeOptionsView.addView(swipedCheckbox);
        entryModeOptionsView.addView(keyedCheckbox);

        swipedCheckbox.setChecked(true);
        keyedCheckbox.setChecked(false);

        this.entryModeOption = "Swiped";
        this.entryModeIsManual = false;

        // Each listener's setChecked call fires the other box's listener. The else-if guard stops
        // that echo, so exactly one box stays checked. Unchecking the only checked box re-checks
        // it.
        swipedCheckbox.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    keyedCheckbox.setChecked(false);
                    entryModeOption = "Swiped";
                    entryModeIsManual = false;
                } else if (!keyedCheckbox.isChecked()) {
                    swipedCheckbox.setChecked(true);
                }
            }
        });

        // Unchecking Keyed while Swiped is also unchecked re-checks Swiped, so the selection falls
        // back to Swiped rather than to nothing.
        keyedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    swipedCheckbox.setChecked(false);
                    entryModeOption = "Keyed";
                    entryModeIsManual = true;
                } else if (!swipedCheckbox.isChecked()) {
                    swipedCheckbox.setChecked(true);
                }
            }
        });


        TalreroAlertDialog entryModeOptionAlert = new TalreroAlertDialog(PaymentActivity.this,"Select Entry Mode","");

        // The dialog cannot be cancelled, so an entry mode is always confirmed with OK.
        entryModeOptionAlert.setCancelable(false);
        entryModeOptionAlert.setView(entryModeOptionsView);

        entryModeOptionAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (entryModeOption != null) {
                        // The entry mode chosen in the dialog is copied into isManual only when OK
                        // is pressed. Toggling the boxes alone changes just the pending values.
                        isManual = entryModeIsManual;
                        if (prefHandler.getSharedPreferenceValue(226)
                                .equalsIgnoreCase("Y")) {
                            showAuthsButtonstComponent(paymentModeDTO);
                        } else {
                            typeOfAuth = "PerformSale";
                            initialiseCreditCardReader(paymentModeDTO);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        entryModeOptionsViewObj = entryModeOptionAlert.create();
        entryModeOptionsViewObj.show();
    }

    private LinearLayout getCashPaymentForm(PaymentModeDTO paymentModeDTO)
    {
        LinearLayout cashPaymentForm = getLayout(R.id.cashPaymentForm);
        cashPaymentForm.setTag(paymentModeDTO);

        return cashPaymentForm;
    }

    private LinearLayout getPaymentModeLayout() {
        LinearLayout paymentModeLayout = getLayout(-1);
        // A weight sum of 3 matches the three buttons per row set by loadPaymentModes.
        paymentModeLayout.setWeightSum((float) 3.0);
        paymentModeLayout.setOrientation(LinearLayout.HORIZONTAL);
        paymentModeLayout.setGravity(Gravity.CENTER_VERTICAL);
        return paymentModeLayout;
    }

     private LinearLayout getCreditCardPaymentForm(PaymentModeDTO paymentModeDTO) {

        LinearLayout creditCardPaymentFrom = getLayout(R.id.creditCardPaymentForm);
        creditCardPaymentFrom.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = getLayoutInflater();
        View creditCardPaymentView = inflater.inflate(R.layout.creditcarddetailslayout,null);
        ((TextView)creditCardPaymentView.findViewById(R.id.creditCardStatusLabel)).setText(getResources().getString(R.string.ConnectCreditCardReaderDeviceMsg));

        creditCardPaymentFrom.addView(creditCardPaymentView);
        creditCardPaymentFrom.setTag(paymentModeDTO);
        return creditCardPaymentFrom;
    }

    /**
     * Hands the gateway this library's resource IDs keyed by name, so the gateway can build its
     * dialog and form from them. It is called with the same object that is stored in
     * creditCardGateway.
     */
    private void getGatewayCreditCardPaymentForm(LinearLayout paymentFormWrapper, PaymentGateway creditCardReader) {

        ArrayList<String> idStringNames = new ArrayList<String>();
        idStringNames.add("Theme_Dialog");
        idStringNames.add("gif_dialog_layout");
        idStringNames.add("tvGifDialogTitle");
        idStringNames.add("wvGifDialogImage");
        idStringNames.add("ivGifDialogClose");
        idStringNames.add("debitCardPaymentForm");
        idStringNames.add("paymentAmountField");


        HashMap<String, Integer> userInterfaceIDHashMap = new HashMap<String, Integer>();
        userInterfaceIDHashMap.put(idStringNames.get(0),R.style.Theme_Dialog);
        userInterfaceIDHashMap.put(idStringNames.get(1), R.layout.gif_dialog_layout);
        userInterfaceIDHashMap.put(idStringNames.get(2),R.id.tvGifDialogTitle);
        userInterfaceIDHashMap.put(idStringNames.get(3),R.id.wvGifDialogImage);
        userInterfaceIDHashMap.put(idStringNames.get(4),R.id.ivGifDialogClose);
        userInterfaceIDHashMap.put(idStringNames.get(5),R.id.debitCardPaymentForm);
        userInterfaceIDHashMap.put(idStringNames.get(6),R.id.paymentAmountField);

        // If the gateway or its QR code support is disabled, no form is added and the wrapper
        // stays empty.
        if (creditCardGateway.isGatewayEnabled() && creditCardGateway.isQRCodeEnabled()) {
            paymentFormWrapper.addView(creditCardReader.loadPaymentForm(userInterfaceIDHashMap, cardReader, barcodeReader, transaction));
        }

    }


    public LinearLayout getDebitCardPaymentForm(PaymentModeDTO paymentModeDTO)
    {
        LinearLayout debitCardPaymentFrom = getLayout(R.id.debitCardPaymentForm);
        debitCardPaymentFrom.setOrientation(LinearLayout.VERTICAL);

        cardGifDialog = new Dialog(PaymentActivity.this, R.style.Theme_Dialog);
        // The card dialog cannot be cancelled with Back. It is closed only through its close icon
        // or dismiss().
        cardGifDialog.setCancelable(false); cardGifDialog.setContentView(R.layout.gif_dialog_layout);
        // Every dismissal, however it happens, stops the card readers.
        cardGifDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try
                {
                    stopCardReaders();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        );

        cardGifDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only key-down events from scanner keys start a barcode read. All other keys are
                // left unhandled, so normal key handling continues.
                if (event.getAction() == KeyEvent.ACTION_DOWN && AdyenBarcodeReader.isValidScannerKey(keyCode)) {
                    ReadAdyenBarcodeAsyncTask readAdyenBarcodeTask = new ReadAdyenBarcodeAsyncTask();
                    readAdyenBarcodeTask.execute(new String[0]);
                    handled = true;
                }
                return handled;
            }
        });

        cardGifDialog.show();


        // get the references of tv and iv of gif dialog

        TextView tvCardGifDialogTitle = cardGifDialog.findViewById(R.id.tvGifDialogTitle);
        WebView gifWebView = cardGifDialog.findViewById(R.id.wvGifDialogImage);
        ImageButton ibCardDialogImage = cardGifDialog.findViewById(R.id.tapCardIcon);
        ImageView ivCardGifDialogClose = cardGifDialog.findViewById(R.id.ivGifDialogClose);
        ivCardGifDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Errors while clearing the form are ignored, so the dialog is always
                    // dismissed.
                    clearPaymentForm();
                } catch (TalreroFormatter.TalreroFormatException | PreferencesHandler.SavePreferencesException ignored) {
                }
                cardGifDialog.dismiss();
            }
        });

        // set the dialog title and image based on payment type ('Y' / 'y' marks a QR code mode)

        if (paymentModeDTO.getIsQRCode() == 89 || paymentModeDTO.getIsQRCode()== 121) {
            tvCardGifDialogTitle.setText(getResources().getString(R.string.qrCodeScanMessage));
            ibCardDialogImage.setImageResource(R.drawable.ic_tap_card);
        } else {
            tvCardGifDialogTitle.setText(getResources().getString(R.string.cardTapScan));
        }

        debitCardPaymentFrom.setTag(paymentModeDTO);
        return debitCardPaymentFrom;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);

    }

    /**
     * Creates a new reader instance on each tap. NFC readers register the intent before searching;
     * Adyen reads on a background task. Other reader types do nothing.
     */
    public void handleOnCardIBTap(View view)
    {
        try
        {
            CardReaderFactory cardReaderFactory = new CardReaderFactory(this);

            cardReader = cardReaderFactory.getReaderInstance();

            if (devEnvironment.isCardReaderHFNFC()){
                setupIntent();
                cardReader.startCardSearch();
            }
            else if (devEnvironment.isCardReaderAdyen()){
                AdyenNFCCardTask adyenNFCCardTask = new AdyenNFCCardTask();
                adyenNFCCardTask.execute(new String[0]);
            }
        } catch (CardReaderFactory.CardReaderFactoryException e)
        {
            e.printStackTrace();
        } catch (CardReader.InvalidCardReaderRequestException e)
        {
            e.printStackTrace();
        }
    }
}
