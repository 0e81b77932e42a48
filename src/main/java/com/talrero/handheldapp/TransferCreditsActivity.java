/*
 * Lets an operator move credits from one card, passed in by the launching intent, to a second card
 * read by NFC tap, card reader or barcode scan, then sends the transfer to the server. onCreate
 * fills the transferer fields and starts both readers. Each scanned number goes through
 * handleCardNumber, which stops the readers and runs FetchCardDetailsAsyncTask; its result fills
 * or rejects the transferee fields. The transfer button checks the amounts and runs
 * TransferTokensAsyncTask, whose result updates the shown balances locally. Readers are stopped
 * and restarted across pause, resume and failed lookups, and released once before the screen is
 * left.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReaderFactory;
import com.talrero.parafaithhlibrary.barcode.PDABarcodeReader;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * Screen for one credit transfer. It also receives barcode callbacks through
 * OnBarcodeReadListener, which lead into the same handleCardNumber path as NFC taps.
 */
public class TransferCreditsActivity extends FoundationActivity implements View.OnClickListener,
        BarcodeReader.OnBarcodeReadListener {

    private boolean isReadWrite = false;

    /**
     * Card Reader instance
     */
    private CardReader cardReader;

    /**
     * Device environment instance
     */
    private DeviceEnvironment devEnv;

    /**
     * Created lazily by initialiseBarcodeReader. stopReaders sets it back to null for the PDA
     * broadcast reader type, so the next initialiseBarcodeReader call builds a fresh instance
     * through the factory.
     */
    private BarcodeReader barcodeReader;

    /**
     * Talrero Formatter instance
     */
    private TalreroFormatter talreroFormatter;

    /**
     * Preference handler instance
     */
    private PreferencesHandler prefHandler;

    /**
     * Used only with internal readers
     */
    private static NfcAdapter mAdapter;

    /**
     * Used only with internal readers
     */
    private static PendingIntent mPendingIntent;

    /**
     * Used only with internal readers
     */
    private static IntentFilter[] mFilters;


    /**
     * Holds only the alert shown when a card lookup fails. closeActiveAlert dismisses it when the
     * next card is scanned, so a stale error does not stay over the new result.
     */
    private AlertDialog activeAlert;

    /**
     * Guards in releaseCardReader and releaseBarcodeReader. They let releaseReaders be called from
     * several exit paths (go back, home, config, logout, onDestroy) while each reader is released
     * at most once.
     */
    boolean cardReaderReleased, barcodeReaderReleased;

    /**
     * Last card-search progress toast. It is kept so a newer message can cancel the older one, and
     * so onStop can cancel it.
     */
    private Toast cardProgressToast;

    /**
     * @param savedInstanceState
     * This method gets called every time this
     * activity is instantiated. Initialises the
     * layout components, event listeners and
     * other variables which will be used with
     * other events
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfertokensscreen);
        // Replaces the process-wide default uncaught-exception handler with one bound to this
        // activity. It therefore covers crashes on any thread, including the AsyncTask workers.
        Thread.setDefaultUncaughtExceptionHandler(new FoundationActivity.TopExceptionHandler(TransferCreditsActivity.this));
        
        // Missing extras, a missing "transfererCredits" value or an unparsable number all land in
        // the catch below. The alert is shown and onCreate returns before the device environment
        // and readers are set up.
        try {
            //Get instance of preferences handler and Formatter
            prefHandler = new PreferencesHandler(this);
            // The formatter is used in both directions: formatAmount for display and parseAmount
            // when the displayed text is read back for validation and balance updates.
            talreroFormatter = new TalreroFormatter(this);

            //Set listeners for initiate transfer and go back buttons
            ((Button) findViewById(R.id.initiateTokenTransfer)).setOnClickListener(this);
            ((Button) findViewById(R.id.goBackFromTransferTokens)).setOnClickListener(this);

            //Get the text boxes on the screen
            EditText transfererCardNo = (EditText) findViewById(R.id.labelTransfererCardNumberValue);
            // Field names in this block refer to tokens while the code and server call deal in
            // credits; both name the same amount.
            EditText transfererCredits = (EditText) findViewById(R.id.labelTransfererAvailableTokensValue);
            // The amount the operator types. It is parsed with parseAmount when the transfer
            // button is pressed.
            EditText creditsToTransfer = (EditText) findViewById(R.id.tokensToTransferEntryField);

            //Set the values captured in previous intent
            transfererCardNo.setText(getIntent().getExtras().getString("transfererCardNo"));
            // The card id is kept in the view tag rather than in a field. onClick reads it back
            // from the tag as the source card id sent to the server.
            transfererCardNo.setTag(getIntent().getExtras().getString("transfererCardId"));
            // The raw extra is parsed with Double.parseDouble and then reformatted. For example,
            // "100" becomes whatever formatAmount produces for 100.0, and that formatted text is
            // later re-parsed by parseAmount.
            transfererCredits.setText(talreroFormatter.formatAmount(Double.parseDouble(getIntent().getExtras().getString("transfererCredits"))));

            //initiate focus on credits to transfer box
            creditsToTransfer.requestFocus();
            // Restricts typed characters to digits, '.', ',' and space. Other keys are ignored by
            // the listener, but the text can still fail parseAmount, which onClick reports.
            creditsToTransfer.setKeyListener(DigitsKeyListener.getInstance("0123456789., "));
            // Asks for the soft keyboard so the operator can type the amount at once.
            // SHOW_IMPLICIT lets the system decline if the user did not explicitly ask for input.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(creditsToTransfer, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception exception) {
            //Show parse transferrer details failed message
            TalreroAlertDialog extrasParseFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.parseTransfererDetailsFailedCaption),
                    getResources().getString(R.string.exceptionTitle) + exception.getMessage());

            // Returning here leaves devEnv, cardReader and barcodeReader unset. Later callbacks
            // then rely on their own null checks.
            extrasParseFailedAlert.show();
            return;
        }

        // DeviceEnvironment decides which reader types are in use. Its failure aborts reader setup
        // the same way a bad extras bundle does.
        try {
            //Get instance of the Environment for the device used
            devEnv = new DeviceEnvironment(getApplicationContext());
        } catch (DeviceEnvironment.DeviceEnvironmentException e) {
            //Show device environment setup failed message
            TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.CardScreenSetupCaption), getResources()
                    .getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
            // Shown as an alert; the screen stays open without any readers.
            cardScreenDBox.show();
            // Skips reader initialisation because both readers depend on devEnv.
            return;
        }

        //setup and initialise card Reader
        initialiseCardReader();

        //setup and initialise barcode reader
        initialiseBarcodeReader();
    }

    /**
     * Starts the required card reader
     * based on user configuration
     */
    private void initialiseCardReader() {
        // Any failure in creating or starting the reader falls through to one generic usage alert.
        // The exception text is not shown.
        try {
            // The factory picks the concrete reader from the device configuration.
            CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
            // Kept in a field so pause, resume, lookups and release can stop and restart the same
            // instance.
            this.cardReader = cardReaderFactory.getReaderInstance();
            // For the built-in NFC reader, the foreground-dispatch intent and filter must exist
            // before searching. onResume relies on them to route tag intents to this activity.
            if (devEnv.isCardReaderHFNFC())
                setupIntent();
            // Starts listening for cards. Results come back through onNewIntent for NFC, or
            // through handleCardNumber and handleCardSearchProgress from the reader itself.
            this.cardReader.startCardSearch();

        } catch (Exception e) {
            //Show card reader startup failed message
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.CardReaderStartupCaption), getResources().getString(R.string.CardReaderUsageMsg));
            cardReaderValidationDBox.show();
        }
    }

    /**
     * Creates the barcode reader on first use, or restarts an existing one that has stopped. It is
     * called from onCreate and again after a failed lookup, because handleCardNumber stops the
     * reader before each lookup.
     */
    private void initialiseBarcodeReader() {
        // Covers both the factory call and the start call; either failure ends in one alert
        // carrying the exception message.
        try {
            // A null reader means first use, or a PDA broadcast reader dropped by stopReaders.
            if (barcodeReader == null) {
                // The factory chooses the reader type from the device configuration.
                BarcodeReaderFactory barcodeReaderFactory = new BarcodeReaderFactory(this);
                // The factory may return null, checked on the next line, and then nothing is
                // started.
                barcodeReader = barcodeReaderFactory.getReaderInstance();
                // The TC70X reader type is created but not started here.
                if (barcodeReader != null && !this.devEnv.isBarcodeReaderTC70X()) {
                    // Begins scanning for every other reader type.
                    barcodeReader.startBarcodeReader();
                }
            } else if (!barcodeReader.getBarcodeReaderStatus())
                barcodeReader.startBarcodeReader();
        } catch (Exception ex) {
            // The alert text joins a fixed message with the exception detail.
            TalreroAlertDialog barcodeReaderFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.barcodeReaderSetupFailedCaption),
                    getResources().getString(R.string.barcodeReaderSetupFailedMessage) + ex.getMessage());

            // Shown as a plain alert.
            barcodeReaderFailedAlert.show();
        }
    }

    /**
     * Only inflates the transfer_tokens menu; returning true makes it visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transfer_tokens, menu);
        return true;
    }

    /**
     * Handles button clicks of go back and
     * initiate token transfer
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view id. Only the two buttons registered in onCreate reach
        // this method.
        switch (view.getId()) {
            // Also reached through performClick after a successful transfer is confirmed.
            case R.id.goBackFromTransferTokens:
                // Readers are released before leaving so CardActivity can start its own.
                releaseReaders();

                //Clear register_customer_name
                clearRegisterdCustomerNameFromSharedPreference();

                // Starts CardActivity explicitly. This activity is not finished here; onDestroy
                // releases readers again if needed, and the released flags make that a no-op.
                Intent intent = new Intent(this, CardActivity.class);
                startActivity(intent);
                break;

            // Validation runs in a fixed order: parse both amounts, check transferer fields, check
            // transferee fields, check the entry is not empty, check the amount is not above the
            // balance, check it is not zero. The first failure shows an alert and returns without
            // starting the task.
            case R.id.initiateTokenTransfer:
                // Defaults of 0.0 are only placeholders; any parse failure returns before they are
                // used.
                Double transferrerCredits = 0.0, creditsToTransfer = 0.0;
                EditText transfererCreditsEditText = (EditText) findViewById(R.id.labelTransfererAvailableTokensValue);
                EditText creditsToTransferEditText = (EditText) findViewById(R.id.tokensToTransferEntryField);
                // The inner try blocks turn a parse failure into an exception carrying a
                // field-specific message. The outer catch shows that message under one caption.
                try {
                    try {
                        // Re-parses the formatted balance text rather than the original extra, so
                        // the check uses exactly what the screen shows.
                        transferrerCredits = talreroFormatter.parseAmount(transfererCreditsEditText.getText().toString());
                    } catch (Exception e) {
                        throw new Exception(getResources().getString(R.string.transfereeCreditWrongFormatMessage));
                    }

                    try {
                        // An empty entry field fails here first, so the later empty-entry check
                        // only matters if parseAmount accepts empty text.
                        creditsToTransfer = talreroFormatter.parseAmount(creditsToTransferEditText.getText().toString());
                    } catch (Exception e) {
                        throw new Exception(getResources().getString(R.string.pointsToTransferWrongFormatMessage));
                    }
                } catch (Exception e) {
                    //Show invalid amount message
                    TalreroAlertDialog invalidPointsToTransferAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.invalidTokensCaption),
                            "" + e.getMessage());
                    // Uses the inner exception's message, so the operator sees which field was
                    // wrong.
                    invalidPointsToTransferAlertDBox.show();
                    return;
                }


                //Transferrer details should not be empty
                if (((EditText) findViewById(R.id.labelTransfererCardNumberValue)).getText().toString().equals("")
                        && ((EditText) findViewById(R.id.labelTransfererAvailableTokensValue)).getText().toString().equals("")) {
                    //Show transferer details empty message
                    TalreroAlertDialog transferedDetailsEmptyAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.emptyTransfererDetailsCaption),
                            getResources().getString(R.string.emptyTransfererDetailsMsg));

                    // The alert is raised only when both the card number and the balance fields
                    // are empty.
                    transferedDetailsEmptyAlertDBox.show();
                    return;
                }

                //Transferee details should not be empty
                if (((EditText) findViewById(R.id.labeltransfereeCardNumberValue)).getText().toString().equals("")
                        && ((EditText) findViewById(R.id.labeltransfereeAvailableTokensValue)).getText().toString().equals("")) {
                    // Same both-empty test for the transferee; these fields are filled by
                    // handleFetchCardDetailsResponse.
                    TalreroAlertDialog transferedDetailsEmptyAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.emptyTransfereeDetailsCaption),
                            getResources().getString(R.string.emptyTransfereeDetailsMsg));

                    transferedDetailsEmptyAlertDBox.show();
                    return;
                }

                //Points to transfer should not be empty
                if (((EditText) findViewById(R.id.tokensToTransferEntryField)).getText().toString().equals("")) {
                    // Rejects an empty amount entry.
                    TalreroAlertDialog pointsToTransferEmptyAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.emptyTokensToTransferCaption),
                            getResources().getString(R.string.emptyTokensToTransferMsg));

                    pointsToTransferEmptyAlertDBox.show();
                    return;
                }

                //Points to transfer should be atmost transferer's available points
                if (creditsToTransfer > transferrerCredits) {
                    //Invalid points to transfer
                    TalreroAlertDialog invalidPointsToTransferAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.invalidTokensCaption),
                            getResources().getString(R.string.TokenToTransferGreaterThanTransfererAvailablePoints));
                    // Example: a balance of 100.00 with 150 entered fails here; 100 entered
                    // passes, because equality is allowed.
                    invalidPointsToTransferAlertDBox.show();
                    return;
                }

                //Points to transfer should be non-zero
                if (creditsToTransfer == 0) {
                    //Invalid points to transfer
                    TalreroAlertDialog invalidPointsToTransferAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.invalidTokensCaption),
                            getResources().getString(R.string.invalidTokensMsg));
                    // A zero amount such as 0 or 0.00 is rejected. Negative amounts cannot be
                    // typed because the key listener has no minus sign.
                    invalidPointsToTransferAlertDBox.show();
                    return;
                }

                // Both ids come from view tags: the source tag is set in onCreate, and the
                // destination tag is set by a successful card lookup.
                String sourceCardId = ((EditText) findViewById(R.id.labelTransfererCardNumberValue))
                        .getTag().toString(), destinationCardId = ((EditText) findViewById(R.id.labeltransfereeCardNumberValue))
                        .getTag().toString();
                // A new task is needed for each transfer because an AsyncTask can be executed only
                // once.
                TransferTokensAsyncTask transferTokensAsynkTask = new TransferTokensAsyncTask();

                // The amount is passed as text built by String.valueOf on the Double. For example,
                // 25 entered becomes "25.0" in the request.
                transferTokensAsynkTask.execute(sourceCardId, destinationCardId, String.valueOf(creditsToTransfer));
                break;
        }
    }

    /**
     * @param status
     * @param cardDTO
     * @param cardNumber
     * Handles the response from network. i.e.,
     * card details fetching based on card number
     * entered.
     */
    public void handleFetchCardDetailsResponse(String status, Card cardDTO, String cardNumber) {
        // A non-OK status, tapping the transferer's own card, a missing card or a card id of "-1"
        // each throw. The shared catch restarts both readers and shows the reason.
        try {
            // The status is either "OK" or the background task's exception message.
            if (status.compareTo("OK") != 0)
                throw new Exception(status);
            else {
                // Compares the scanned number with the transferer number shown on screen.
                int comparisionResult = cardNumber.compareTo(((EditText) findViewById(R.id.labelTransfererCardNumberValue)).getText().toString());
                // Stops the same card from being both source and destination.
                if (comparisionResult == 0) {
                    throw new Exception(getResources().getString(R.string.sameCardsTappedForCreditTransfer) + ". " +
                            getResources().getString(R.string.pleaseTapAnotherCardMessage));
                }
            }
            // The card stays null when the background task threw before creating it.
            if (cardDTO == null)//invalid card
            {
                throw new Exception(getResources().getString(R.string.cardDetailNotFoundMessage));
            } else if (cardDTO.getCardId().compareTo("-1") == 0)//invalid card
            {
                throw new Exception(getResources().getString(R.string.tappedInvalidCardMsg));
            }

            //Set the values returned by the server
            //labeltransfereeCardNumberValue, labeltransfereeAvailableTokensValue

            ((EditText) findViewById(R.id.labeltransfereeCardNumberValue)).setText(cardNumber);
            ((EditText) findViewById(R.id.labeltransfereeCardNumberValue)).setTag(cardDTO.getCardId());
            ((EditText) findViewById(R.id.labeltransfereeAvailableTokensValue)).setText(
                    talreroFormatter.formatAmount(Double.parseDouble(cardDTO.getCredits())));

            // Focus moves to the amount field only if it is still empty, so an amount typed before
            // the scan is not disturbed.
            if (((EditText) findViewById(R.id.tokensToTransferEntryField)).getText().toString().equals("")) {
                //set the focus to tokensToTransferEntryField
                ((EditText) findViewById(R.id.tokensToTransferEntryField)).requestFocus();
                // Shows the keyboard for the amount field, matching onCreate.
                final InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(
                        (EditText) findViewById(R.id.tokensToTransferEntryField), InputMethodManager.SHOW_IMPLICIT);
            }

        } catch (Exception e) {
            // handleCardNumber stopped both readers before the lookup. They are restarted here so
            // the operator can scan another card.
            try {
                // A failure to restart the card search is ignored, and the lookup error alert is
                // still shown.
                cardReader.startCardSearch();
            } catch (CardReader.InvalidCardReaderRequestException e1) {
            }
            // May rebuild the barcode reader if stopReaders set it to null.
            initialiseBarcodeReader();

            //Show fetch card details failed message
            TalreroAlertDialog fetchCardDetailsFailed = new TalreroAlertDialog(this, getResources().getString(R.string.fetchCardDetailFailMessage),
                    "" + e.getMessage());
            // The returned dialog is kept so closeActiveAlert can dismiss it when the next card
            // arrives.
            activeAlert = fetchCardDetailsFailed.show();
        }
    }

    /**
     * Closes the active alert
     * if open
     */
    private void closeActiveAlert() {
        // Dismisses only a dialog that is still showing.
        if (activeAlert != null)
            if (activeAlert.isShowing())
                activeAlert.dismiss();

        // Cleared even when the dialog had already been closed by the user.
        activeAlert = null;
    }

    /**
     * @param status
     * Handles the response from server and updates
     * the values on the screen, and shows alert
     * messages required based on the status
     */
    public void handleTransferBalanceToCardResponse(String status) {
        // Applies a successful transfer to the screen without fetching new balances from the
        // server, then offers only a path back to CardActivity.
        try {
            // Anything other than "OK" is the task's error text, shown under the failure caption.
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            }

            // All three values are re-read from the screen, so they reflect the fields as they are
            // when the response arrives.
            EditText transfererPointsEditText, transferedPointsEditText, transfereePointsEditText;
            transfererPointsEditText = (EditText) findViewById(R.id.labelTransfererAvailableTokensValue);
            transferedPointsEditText = (EditText) findViewById(R.id.tokensToTransferEntryField);
            transfereePointsEditText = (EditText) findViewById(R.id.labeltransfereeAvailableTokensValue);

            // If any field no longer parses, the catch shows a failure alert even though the
            // server already accepted the transfer.
            Double transfererPoints = talreroFormatter.parseAmount(transfererPointsEditText.getText().toString()),
                    transfereePoints = talreroFormatter.parseAmount(transfereePointsEditText.getText().toString()),
                    pointsTransfered = talreroFormatter.parseAmount(transferedPointsEditText.getText().toString());

            //Update the new values on screen
            transfererPointsEditText.setText(talreroFormatter.formatAmount(transfererPoints - pointsTransfered));
            // The transferee gains exactly what the transferer loses.
            transfereePointsEditText.setText(talreroFormatter.formatAmount(transfereePoints + pointsTransfered));
            // Clearing the entry, together with disabling the button below, blocks a second
            // transfer from this screen.
            transferedPointsEditText.setText("");

            //Disable initiate transfer button
            ((Button) findViewById(R.id.initiateTokenTransfer)).setEnabled(false);

            //Show the success message
            TalreroAlertDialog transferSuccessAlertDBox = new TalreroAlertDialog(TransferCreditsActivity.this, getResources()
                    .getString(R.string.transferTokensSuccessCaption), getResources().getString(R.string.transferTokensSuccessMsg));
            // Confirming simulates the go-back click, which releases readers, clears the stored
            // values and opens CardActivity.
            transferSuccessAlertDBox.setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.
                    OnClickListener() {

                // Runs on the UI thread when the dialog button is tapped.
                public void onClick(DialogInterface dialog, int which) {
                    ((Button) findViewById(R.id.goBackFromTransferTokens)).performClick();
                }
            });

            // Not cancelable, so the dialog can only be closed through the OK button and its
            // navigation.
            transferSuccessAlertDBox.setCancelable(false);
            // The dialog stays until OK is tapped.
            transferSuccessAlertDBox.show();
        } catch (Exception e) {
            //Show transfer failed message
            TalreroAlertDialog transferFailedAlertDBox = new TalreroAlertDialog(TransferCreditsActivity.this, getResources()
                    .getString(R.string.transferTokensFailedCaption), "" + e.getMessage());
            // The message holds the server's response key or the exception text.
            transferFailedAlertDBox.show();
        }
    }

    /**
     * Restarts what onPause stopped: the card search, NFC foreground dispatch and a PDA broadcast
     * barcode reader. Each step checks its own state so the first resume after onCreate does not
     * start anything twice.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        // The card search is restarted only if the reader exists and reports that it is not
        // running.
        try {
            // cardReader is null when onCreate returned early, and then this step is skipped.
            if (cardReader != null && !cardReader.getCardReaderStatus())
                cardReader.startCardSearch();
        } catch (CardReader.InvalidCardReaderRequestException e) {
            // The alert tells the user to go home and includes the reader exception message.
            TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.CardReadCaption), getResources()
                    .getString(R.string.cardReaderErrorGoHome) + e.getMessage());
            cardReaderResultDBox.show();
        }
        // Called after the card reader restart; the NFC dispatch below needs the activity to be
        // resumed.
        super.onResume();
        //Only used for internal reader
        if (this.devEnv != null && this.devEnv.isCardReaderHFNFC()) {
            // getDefaultAdapter returns null on a device without NFC, so dispatch is skipped
            // there.
            if (mAdapter != null)
                mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
        }

        // Only the PDA broadcast reader is restarted on resume. Other reader types are started in
        // initialiseBarcodeReader or by the scan key in onKeyUp.
        try {
            // barcodeReader is null for the broadcast type after stopReaders, and then no restart
            // happens here.
            if (barcodeReader != null && this.devEnv.isBarcodeReaderPDABroadcast() && !barcodeReader.getBarcodeReaderStatus()) {
                // Restarts scanning for the broadcast reader that onPause stopped.
                barcodeReader.startBarcodeReader();
            }
        } catch (BarcodeReader.BarcodeReaderException e) {
            //Show barcode reader startup failed message
            TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(this,
                    getString(R.string.barcodeReaderStartCaption), "" + e.getMessage());

            // Shows the barcode reader exception message.
            startReaderFailedAlert.show();
        }
    }

    /**
     * With foreground dispatch enabled and FLAG_ACTIVITY_SINGLE_TOP on the pending intent, a
     * tapped tag is delivered to this running instance here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Any failure while resolving the tag, including a null devEnv, is shown as a card-read
        // alert.
        try {
            // Other reader types report cards through their own callbacks, so intents are ignored
            // for them.
            if (this.devEnv.isCardReaderHFNFC()) {
                // Turns the tag intent into a card number and starts the lookup.
                resolveIntent(intent);
            }
        } catch (Exception ex) {
            // Shows the exception message under the card-read caption.
            TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.CardReadCaption), ex.getMessage());
            cardReaderResultDBox.show();
        }
    }

    /**
     * Mirrors onResume in reverse order: NFC dispatch is turned off first, then the card search
     * and the broadcast barcode reader are stopped.
     */
    @Override
    public void onPause() {
        //Only used for internal reader
        if (this.devEnv != null && this.devEnv.isCardReaderHFNFC() && mAdapter != null) {
            // Stops routing tags to this activity.
            mAdapter.disableForegroundDispatch(this);
        }
        // Runs before the reader shutdown below.
        super.onPause();
        // Any failure while stopping the readers is shown as an NFC card-read alert.
        try {
            // Blocks the calling thread for 500 ms before the readers are stopped.
            Thread.sleep(500);
            // Stops the search only if it is running, so onResume's status check can tell it to
            // restart.
            if (cardReader != null && cardReader.getCardReaderStatus())
                cardReader.stopCardSearch();

            // Only the broadcast barcode reader is stopped here; other types keep their state.
            if (barcodeReader != null && this.devEnv.isBarcodeReaderPDABroadcast() && (barcodeReader.getBarcodeReaderStatus())) {
                // onResume restarts it for the same reader type.
                barcodeReader.stopBarcodeReader();
            }
        } catch (Exception ex) {
            // The caption is the NFC card-read string whatever the source of the exception.
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.nfc_card_read), ex.getMessage());
            cardReaderValidationDBox.show();
        }
    }

    /**
     * Handles only ACTION_TAG_DISCOVERED intents, which matches the single filter built in
     * setupIntent. The tag id bytes are converted to hex, and the first eight characters become
     * the card number.
     */
    @SuppressLint("InlinedApi")
    public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException {
        // Other actions fall through and are ignored.
        String action = intent.getAction();
        // Matches the one action registered in setupIntent.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            // The tag travels as the EXTRA_TAG parcelable on the intent.
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The id is the tag's hardware identifier bytes, whose length depends on the tag type.
            byte[] tagNumber = tagFromIntent.getId();
            // Stays null if the conversion throws; the catch then reports the error.
            String cardNumberStrg = null;

            // Conversion or substring failures are reported as an alert instead of leaving the
            // method.
            try {
                // The whole id is converted, then trimmed below.
                cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length, this);

                // Empty or null output is silently ignored.
                if (cardNumberStrg != null && cardNumberStrg.compareTo("") != 0) {
                    // A string shorter than eight characters makes substring throw
                    // StringIndexOutOfBoundsException, which is caught below.
                    String result = cardNumberStrg.substring(0, 8);
                    // handleCardNumber then checks the trimmed length against the reader's
                    // expected card number length.
                    handleCardNumber(result);
                }
            } catch (Exception e) {
                // Shows the conversion error text.
                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
                        getResources().getString(R.string.nfc_card_read), e.getMessage());
                // The alert appears over the current screen.
                cardReaderValidationDBox.show();
            }
        }
    }

    /**
     * Returns true for every key except an unrepeated back key, so all other key-up events are
     * consumed here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //Check if the scan key was pressed
        if (PDABarcodeReader.isValidScannerKey(keyCode)) {
            // Any failure, including an unsupported device, is shown as a barcode read failure.
            try {
                //Perform this operation only if scanner of the device is setup for overriding
                //the hard key
                if (this.devEnv.isBarcodeReaderTypeValid()) {
                    // Starting only an idle reader avoids restarting one that is already scanning.
                    if (barcodeReader != null && !this.devEnv.isBarcodeReaderPDABroadcast()
                            && !barcodeReader.getBarcodeReaderStatus())
                        barcodeReader.startBarcodeReader();
                } else {
                    //Unsupported device type or device environment not setup
                    throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
                }
            } catch (Exception e) {
                //Show Barcode Read Failed message
                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(this,
                        getResources().getString(R.string.barcodeReadFailedCaption),
                        getResources().getString(R.string.exceptionTitle) + e.getMessage());
                // The message is prefixed with the exception title string.
                barcodeScanFailedAlert.show();
            }
        }


        //Check if back key was pressed
        else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            return super.onKeyUp(keyCode, event);//Default key event action
        // Consumes the event so the system applies no default action for it.
        return true;
    }

    /**
     * Shows the reader's failure text; readers are not restarted here.
     */
    @Override
    public void onBarcodeReadFailed(String failureMessage) {
        //Show barcode read failed message
        TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this,
                getResources().getString(R.string.barcodeReadErrorCaption), "" + failureMessage);

        // Displays the barcode error alert.
        barcodeReadFailed.show();
    }

    /**
     * Barcodes feed the same path as NFC tags, so the same length check and lookup apply.
     */
    @Override
    public void onBarcodeRead(String barcodeNumber) {
        // The barcode text is passed unchanged.
        handleCardNumber(barcodeNumber);
    }

    /**
     * Stops whichever readers are running before a lookup so no second card arrives while it is in
     * progress. The broadcast barcode reader is also dropped so it is rebuilt later.
     */
    private void stopReaders() throws CardReader.InvalidCardReaderRequestException, BarcodeReader.BarcodeReaderException {
        // Each reader is stopped only if it exists and reports that it is running.
        if (cardReader != null)
            if (cardReader.getCardReaderStatus())
                cardReader.stopCardSearch();

        // A barcode reader that is not running is left in place.
        if (barcodeReader != null)
            if (barcodeReader.getBarcodeReaderStatus()) {
                // Stops scanning before the reference may be cleared.
                barcodeReader.stopBarcodeReader();
                // Only the broadcast type is discarded. initialiseBarcodeReader later sees null
                // and builds a new instance.
                if (this.devEnv.isBarcodeReaderPDABroadcast()) {
                    barcodeReader = null;
                }
            }
    }

    /**
     * Entry point for every scanned number from NFC, the card reader or a barcode. It validates
     * the length, resets the transferee fields and stops the readers, then starts the server
     * lookup.
     */
    @SuppressLint("InlinedApi")
    public void handleCardNumber(String cardNumber) {
        // cardReader is dereferenced even for barcodes, so this path expects a card reader to
        // exist. Example: with an expected length of 8, an 8-character number proceeds and any
        // other length shows the invalid-length alert.
        if (cardNumber.length() == cardReader.getCardNumberLength()) {
            // Audible feedback for an accepted length, before any server work.
            playButtonSound();
            // Each checked exception from the steps below gets its own alert caption.
            try {
                // Removes a previous lookup error before the new lookup.
                closeActiveAlert();
                // Old transferee data is cleared before the lookup, so a failed lookup leaves the
                // fields empty.
                clearTransfereeeDetails();

                // Must run before the task starts, or a second card could start a parallel lookup.
                stopReaders();

                // The stored value at preference slot 0 is passed as the login id.
                String loginId = prefHandler.getSharedPreferenceValue(0);

                // A new task is created for each card because an AsyncTask runs only once.
                FetchCardDetailsAsyncTask fetchCardDetailsAsynkTask = new FetchCardDetailsAsyncTask();
                // The parameter order (card number, login id) matches params[0] and params[1] in
                // doInBackground.
                fetchCardDetailsAsynkTask.execute(cardNumber, loginId);
            } catch (CardReader.InvalidCardReaderRequestException e) {
                //Show stop card search failed message
                TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
                        getResources().getString(R.string.CardReadStopCardThreadCaption),
                        e.getMessage());
                // If stopping the card search fails, no lookup is started.
                cardReaderValidationDBox.show();
            } catch (PreferencesHandler.SavePreferencesException e) {
                //Show fetch card details failed message
                TalreroAlertDialog fetchCardDetailsFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.cardDetailsFetchFailedPrefCaption),
                        "" + e.getMessage());
                // A preference read failure also prevents the lookup.
                fetchCardDetailsFailedAlert.show();
            } catch (BarcodeReader.BarcodeReaderException e) {
                // A barcode stop failure prevents the lookup as well.
                TalreroAlertDialog stopBarcodeFailedAlert = new TalreroAlertDialog(this,
                        getString(R.string.barcodeReaderStopCaption), e.getMessage());
                // Readers are not restarted on these failure paths.
                stopBarcodeFailedAlert.show();
            }
        } else {
            //Invalid card detected
            TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
                    getResources().getString(R.string.CardReadCaption),
                    getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber);
            // Shows the rejected number after the invalid-length message.
            cardReaderValidationDBox.show();
        }
    }

    /**
     * Resets the transferee number, the tag holding its id, and the balance. The transfer button's
     * both-empty check then blocks a transfer until a lookup succeeds.
     */
    private void clearTransfereeeDetails() {
        ((EditText) findViewById(R.id.labeltransfereeCardNumberValue)).setText("");
        ((EditText) findViewById(R.id.labeltransfereeCardNumberValue)).setTag(null);
        ((EditText) findViewById(R.id.labeltransfereeAvailableTokensValue)).setText("");
    }

    /**
     * Reader progress callback. A criticality of 0 shows a short centered toast that replaces the
     * previous one, 1 shows an alert, and any other value is ignored.
     */
    public void handleCardSearchProgress(String cardProgress, Integer criticality) {
        // The Integer is unboxed for the comparison.
        if (criticality == 0) {
            //Show toast
            //Cancel any toast previously opened
            if (cardProgressToast != null)
                cardProgressToast.cancel();

            // Replaces the stored toast, so only the newest progress message is tracked.
            cardProgressToast = Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT);
            // Centred on screen with no offset.
            cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
            // Displays the progress text.
            cardProgressToast.show();
        } else if (criticality == 1) {
            //Show alert
            TalreroAlertDialog cardSearchProgressAlert = new TalreroAlertDialog(this, getResources().getString(R.string.cardreadFailedCaption), "" + cardProgress);
            // Shows the progress text under the card read failed caption.
            cardSearchProgressAlert.show();
        }
    }

    /**
     * Builds the static NFC adapter, pending intent and filter used by foreground dispatch in
     * onResume. Because they are static, they are shared by every instance of this activity.
     */
    @SuppressLint("NewApi")
    @TargetApi(9)
    public void setupIntent() {
        // Returns null when the device has no NFC adapter; onResume and onPause check for this.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Points back at this class with SINGLE_TOP, so a tapped tag reuses this instance and
        // arrives in onNewIntent instead of creating a new activity.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Only ACTION_TAG_DISCOVERED is filtered, matching the check in resolveIntent.
        IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // A single-element array, as enableForegroundDispatch expects an array.
        mFilters = new IntentFilter[]{
                techFilter
        };
    }

    /**
     * Card reader first, then barcode reader. Each part is guarded by its own released flag, so
     * calling this repeatedly is harmless.
     */
    private void releaseReaders() {
        // Releases the card reader once.
        releaseCardReader();
        // Releases the barcode reader once.
        releaseBarcodeReader();
    }

    /**
     * Stops the search if it is running, then releases the reader. Errors are ignored.
     */
    private void releaseCardReader() {
        // Skips the work entirely once the reader has been released.
        if (!cardReaderReleased) {
            // Errors from stopping or releasing are swallowed.
            try {
                // A null reader is skipped, and the flag is still set below.
                if (cardReader != null) {
                    // Stops only a running search before the release.
                    if (cardReader.getCardReaderStatus())
                        cardReader.stopCardSearch();
                    // Frees the reader's resources after the search has stopped.
                    cardReader.releaseReader();
                }
            } catch (Exception e) {

            }
            // Set even after a failure or a null reader, so no second attempt is made.
            cardReaderReleased = true;
        }
    }

    /**
     * Unlike the card reader, the flag is set only after a successful release of a non-null
     * reader. A failed or absent reader can therefore be retried on a later call.
     */
    private void releaseBarcodeReader() {
        // Skips the work once a release has succeeded.
        if (!barcodeReaderReleased) {
            // Errors are swallowed without alert.
            try {
                // A null reader leaves the flag false.
                if (barcodeReader != null) {
                    // Stops only a running reader before the release.
                    if (barcodeReader.getBarcodeReaderStatus())
                        barcodeReader.stopBarcodeReader();
                    // Frees the reader after stopping it.
                    barcodeReader.releaseBarcodeReader();
                    // Reached only when no exception occurred above.
                    barcodeReaderReleased = true;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Cancels any progress toast still on screen once the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        // The toast can be null if no progress message was shown.
        if (cardProgressToast != null)
            cardProgressToast.cancel();
        // Runs after the toast is cancelled.
        super.onStop();
    }

    /**
     * Each FoundationActivity navigation hook releases both readers before the base class
     * navigates away.
     */
    @Override
    public void handleFoundationConfig(View currentView) {
        // Readers are freed before leaving for the configuration screen.
        releaseReaders();
        // The base class performs the navigation.
        super.handleFoundationConfig(currentView);
    }

    /**
     * Same release before the home navigation.
     */
    @Override
    public void handleFoundationHome(View currentView) {
        // Readers are freed before going home.
        releaseReaders();
        // The base class performs the home navigation.
        super.handleFoundationHome(currentView);
    }

    /**
     * Same release before logout.
     */
    @Override
    public void handleFoundationLogout(View currentView) {
        // Readers are freed before logging out.
        releaseReaders();
        // The base class performs the logout.
        super.handleFoundationLogout(currentView);
    }

    /**
     * Final release. The released flags make this a no-op if a navigation path already freed the
     * readers.
     */
    @Override
    protected void onDestroy() {
        // Any failure is ignored so super.onDestroy always runs.
        try {
            // Releases any reader still held.
            releaseReaders();
        } catch (Exception e) {

        }
        // Always reached because the release failure is swallowed.
        super.onDestroy();
    }

    /**
     * Overrides the default back behaviour: only a dialog is shown and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        // The dialog uses the back-button caption and message strings.
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.BackButtonCaption), getResources().
                getString(R.string.BackButtonMessage));
        // Shows the back-button dialog.
        backButtonDBox.show();
    }

    /**
     * Writes empty strings into two preference slots before returning to CardActivity. Failures
     * are ignored.
     */
    private void clearRegisterdCustomerNameFromSharedPreference() {
        // A failure while saving does not block navigation.
        try {
            // Sets preference slot 217 to an empty string.
            prefHandler.saveSharedPrefProperty(217, "");

            // Sets preference slot 126 to an empty string.
            prefHandler.saveSharedPrefProperty(126, "");
        } catch (Exception e) {

        }
    }

    /**
     * This class is responsible for card details fetching
     * based on the card number entered and handling the
     * response obtained from server.
     * All network activity is done in asynchronous background operations
     * to avoid user interface freeze.
     */
    class FetchCardDetailsAsyncTask extends AsyncTask<String, String, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private TalreroProgressDialog progressDialog;
        /**
         * Written on the worker thread in doInBackground and read in onPostExecute. It is reset to
         * null first so a failure never reports a previous card.
         */
        private Card card;
        /**
         * Kept so onPostExecute can pass the scanned number back for the same-card check.
         */
        private String cardNumber;

        /**
         * Show progress dialog
         * now
         */
        @Override
        protected void onPreExecute() {
            // Shown before the background work begins.
            progressDialog = new TalreroProgressDialog(TransferCreditsActivity.this,
                    getResources().getString(R.string.fetchingCardDetailMessage));
            // Displays the fetching-card-details progress dialog.
            progressDialog.show();
        }

        /**
         * Returns "OK" or the exception message as the status. The card field is set only on
         * success.
         */
        @Override
        protected String doInBackground(String... params) {
            // Overwritten by the exception message if any step throws.
            String status = "OK";

            // Cleared before each fetch.
            card = null;//clearing card object

            // Card number from handleCardNumber.
            cardNumber = params[0];
            // Login id read from preferences in handleCardNumber.
            String loginId = params[1];
            // Builds a name-value list of the card number and login id.
            ArrayList<NameValuePair> cardDetailsFetchParams = new ArrayList<>();
            // Adds the card number pair.
            cardDetailsFetchParams.add(new BasicNameValuePair("cardNumber", cardNumber));
            // Adds the login id pair.
            cardDetailsFetchParams.add(new BasicNameValuePair("loginId", loginId));
            // Errors raised below become the returned status.
            try {
                // No network means no card object and a status equal to the network-unavailable
                // message.
                if (!Utilities.isNetworkAvailable(TransferCreditsActivity.this))
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

                //Credits can be transferred only with a read-only card reader setup
                if (devEnv.isCardReaderWriteCapable())
                    throw new Exception(getResources().getString(R.string.tranferCreditFailForReadandWriteCard));
                else
                    card = new ReadOnlyCard(new Server(TransferCreditsActivity.this), loginId, cardNumber);
            } catch (Exception exception) {
                // Concatenating with "" turns a null message into the text "null".
                status = "" + exception.getMessage();
            }
            // onPostExecute receives this value.
            return status;
        }

        //Dismisses the progress dialog and handles the
        //card details fetch response from server
        @Override
        public void onPostExecute(String status) {
            // The dialog is dismissed before the result is handled, so any alert appears without
            // the progress dialog over it.
            progressDialog.dismiss();
            // The status, card and scanned number go back to the activity.
            handleFetchCardDetailsResponse(status, card, cardNumber);
        }
    }

    /**
     * This class is responsible for points tokens transfer between
     * the cards from which the details are fetched before.
     * All network activity is done in asynchronous background operations
     * to avoid user interface freeze.
     */
    class TransferTokensAsyncTask extends AsyncTask<String, String, String> {
        /**
         * Created before the call and dismissed when it returns.
         */
        private TalreroProgressDialog progressDialog;

        /**
         * Show progress dialog
         * now
         */
        @Override
        protected void onPreExecute() {
            // Shown before the transfer starts.
            progressDialog = new TalreroProgressDialog(TransferCreditsActivity.this,
                    getResources().getString(R.string.transferingPleaseWait));
            // Displays the transfer-in-progress dialog.
            progressDialog.show();
        }

        /**
         * Sends one TransferBalanceToCard call with the source id, destination id and credit
         * amount. The status is "OK" only when the response key is "SUCCESS"; otherwise it is the
         * key or the exception message.
         */
        @Override
        protected String doInBackground(String... params) {
            // responseKey stays null until the response is read.
            String status = "OK", responseKey = null;
            // The order matches the execute call in onClick: source id, destination id, credits.
            String sourceCardId = params[0], destinationCardId = params[1], creditsToTransfer = params[2];
            // The request parameters are sent in the order they are added.
            ArrayList<NameValuePair> transferBalanceToCardParams = new ArrayList<>();

            // Id of the card that loses credits.
            transferBalanceToCardParams.add(new BasicNameValuePair("sourceCardId", sourceCardId));
            // Id of the card that gains credits.
            transferBalanceToCardParams.add(new BasicNameValuePair("destinationCardId", destinationCardId));
            // The credits value is the String.valueOf text built in onClick, for example "25.0".
            transferBalanceToCardParams.add(new BasicNameValuePair("credits", creditsToTransfer));
            // Bonus, courtesy and tickets are always sent as 0.0, so only credits move.
            transferBalanceToCardParams.add(new BasicNameValuePair("bonus", "0.0"));
            transferBalanceToCardParams.add(new BasicNameValuePair("courtesy", "0.0"));
            transferBalanceToCardParams.add(new BasicNameValuePair("tickets", "0.0"));
            transferBalanceToCardParams.add(new BasicNameValuePair("remarks", ""));
            // Remarks and message are sent empty.
            transferBalanceToCardParams.add(new BasicNameValuePair("message", ""));

            // Any failure becomes the returned status.
            try {
                // Checks the network before calling the server.
                if (!Utilities.isNetworkAvailable(TransferCreditsActivity.this))
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));

                //Make web service call
                SoapObject wsResponse = ServerCallHandler.performServerWSCall(new Server(TransferCreditsActivity.this), "TransferBalanceToCard",
                        "http://service.example/TransferBalanceToCard", transferBalanceToCardParams);
                // The result object is the first property of the response.
                SoapObject resultObject = (SoapObject) wsResponse.getProperty(0);
                // Its first property is read as the response key.
                responseKey = resultObject.getProperty(0).toString();


                // Any key other than "SUCCESS" is treated as failure text for the user.
                if (responseKey.compareTo("SUCCESS") != 0)
                    throw new Exception(responseKey);
            } catch (Exception exception) {
                // Same null-to-"null" behaviour as the fetch task.
                status = "" + exception.getMessage();
            }
            // Passed to onPostExecute.
            return status;
        }

        //Dismisses the progress dialog and handles the
        //transfer response from server
        @Override
        public void onPostExecute(String response) {
            // The progress dialog is closed before the result is handled.
            progressDialog.dismiss();
            // The activity applies the result to the screen or shows the error.
            handleTransferBalanceToCardResponse(response);
        }
    }
}
