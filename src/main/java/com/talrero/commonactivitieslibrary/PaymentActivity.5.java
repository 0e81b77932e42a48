package com.talrero.commonactivitieslibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.cardcode.CardCoreDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardAuthorization.AuthCreditCardReaderFactory;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReaderFactory;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.transaction.Transaction;

/**
 * Payment screen that applies cash, credit card, debit (game) card and reference-based payments to
 * a Transaction, and drives the NFC, barcode and payment card readers while it is in the
 * foreground.
 */
public class PaymentActivity extends Activity implements BarcodeReader.OnBarcodeReadListener {

	/**
	 * Static, so these NFC fields are shared by every instance of this activity and are
	 * overwritten by each call to setupIntent.
	 */
	private static NfcAdapter mAdapter;
	private static IntentFilter[] mFilters;
	private static PendingIntent mPendingIntent;
	AlertDialog authsButtonViewObject;
	private BarcodeReader barcodeReader;
	boolean barcodeReaderReleased;
	private Toast cardProgressToast;
	private CardReader cardReader;
	private PaymentGateway creditCardGateway;
	private CreditCardReader creditCardReader;
	/**
	 * The three released flags make each release step run at most once, even if onDestroy runs it
	 * again.
	 */
	boolean creditCardReaderReleased;
	private Handler creditCardStatusHandler;
	View creditCardView;
	private DeviceEnvironment devEnvironment;
	private PreferencesHandler prefHandler;
	boolean readerReleased;
	private Transaction transaction;
	private CardCoreDTO cardCoreDTO = null;
	private AlertDialog currentAlertDBoxOnScreen = null;
	private boolean isGameCardPayment = false;
	private Double cashTenderedAmount = 0.0;
	private String typeOfAuth = "";
	private boolean preAuthCompleted = false;

	public void handleApplyPayment(View view) {
		try {
			LinearLayout mainWrapper = (LinearLayout) findViewById(R.id.paymentFormWrapper);
			// No payment form is loaded, so there is nothing to apply; getPaymentMode would also
			// fail on an empty wrapper.
			if (mainWrapper.getChildCount() == 0)
				return;
			PaymentModeDTO selectedPaymentMode = getPaymentMode();
			Double paymentAmount = getPaymentAmount();
			String cardNumber = prefHandler.getSharedPreferenceValue(5);
			String loginId = prefHandler.getSharedPreferenceValue(0);
			String macId = devEnvironment.getMacId();
			if (selectedPaymentMode.isCash()) {
				// Zero and negative amounts are rejected for cash; the other modes do not check
				// the amount here.
				if (paymentAmount <= 0.00) {
					throw new Exception(getResources().getString(R.string.invalidPaymentAmount));
				}
				transaction.applyPayment(getPaymentMode(), cardNumber, loginId, macId,
						getPaymentAmount(), cashTenderedAmount);
				updatePayment();
			}
			else if (selectedPaymentMode.isCreditCard()) {
				String creditCardAuth = "";
				String creditCardHolderName = ((EditText) findViewById(R.id.creditCardNameLabelValue)).getText().toString();
				String creditCardNumber = ((EditText) findViewById(R.id.creditCardNumberLabelValue)).getText().toString();
				String creditCardExpDate = ((EditText) findViewById(R.id.creditCardExpDateLabelValue)).getText().toString();
				// Without a gateway the card details are typed in by hand and only checked when
				// preference 157 is exactly "Y".
				if (!selectedPaymentMode.isGatewayConfigured()) {
					String creditCardType = ((EditText) findViewById(R.id.creditCardTypeLabelValue)).getText().toString();
					String creditCardDetailsMandatory = prefHandler.getSharedPreferenceValue(157);
					if (creditCardDetailsMandatory.compareTo("Y") == 0) {
						// Only the last four digits are entered, so any other length is rejected.
						if ((creditCardNumber.length() != 4)) {
							throw new Exception(getResources().getString(R.string.enterLastFourDigitOfCardMessage));
						}
						// Expiry must be exactly four characters.
						if ((creditCardExpDate.length() != 4)) {
							throw new Exception(getResources().getString(R.string.enterValidExpiryDateMessage));
						}
						creditCardAuth = ((EditText) findViewById(R.id.creditCardAuthLabelValue)).getText().toString();
						if ((creditCardHolderName.compareTo("") == 0) || (creditCardAuth.compareTo("") == 0) || (creditCardType.compareTo("") == 0)) {
							throw new Exception(getResources().getString(R.string.creditCardDetailsEmptyMessage));
						}
					}
					PaymentCardDetails manualCardDetails = new PaymentCardDetails(creditCardNumber, creditCardExpDate, creditCardHolderName, creditCardType);
					// The typed details travel on the credit card layout's tag, where the payment
					// step can read them.
					setCreditCardPaymentTag(manualCardDetails);
				} else {
					// With a gateway, creditCardAuth stays empty and only the number and expiry
					// fields must be filled.
					if ((creditCardExpDate.compareTo("") == 0) || (creditCardNumber.compareTo("") == 0))
						throw new Exception(getResources().getString(R.string.creditCardDetailsEmptyMessage));
				}
				handleCreditCardPayment(selectedPaymentMode, String.valueOf(paymentAmount), creditCardAuth);

			} else if (selectedPaymentMode.isDebitCard()) {
				// A card id of -1 is treated the same as no tapped card.
				if ((cardCoreDTO == null) || (cardCoreDTO.getCardId() == -1)) {
					throw new Exception(getResources().getString(R.string.tapCardMessage));
				}
				// The tapped card becomes the transaction's primary card before the payment is
				// applied against it.
				transaction.setPrimaryCardNumber( cardCoreDTO.getCard_number() );
				transaction.applyPayment(selectedPaymentMode, cardNumber, loginId, macId,
						String.valueOf(paymentAmount), "", cardCoreDTO.getCard_number());
				updatePayment();
			} else {
				LinearLayout paymentFormLayout = (LinearLayout) mainWrapper.getChildAt(0);
				// For other modes the reference is read from the first field of the loaded form.
				String refernceString = ((EditText) paymentFormLayout.getChildAt(0)).getText().toString();
				transaction.applyPayment(selectedPaymentMode, cardNumber, loginId, macId,
						String.valueOf(paymentAmount), refernceString, "");
				updatePayment();
			}
		} catch (Exception e) {
			// Validation failures above are thrown as exceptions, so their resource messages reach
			// the user through this alert.
			TalreroAlertDialog applyPaymentFailedAlert = new TalreroAlertDialog(this, "Apply payment - Failed", "" + e.getMessage());
			applyPaymentFailedAlert.show();
			return;
		}
	}

	private void clearPaymentForm() throws TalreroFormatter.TalreroFormatException,
			PreferencesHandler.SavePreferencesException {
		LinearLayout mainWrapper = (LinearLayout) findViewById(R.id.paymentFormWrapper);
		mainWrapper.removeAllViews();
		// Resets the amount to the remaining balance with nothing tendered; a balance that is not
		// numeric throws NumberFormatException.
		updatePaymentAmount(null, Double.parseDouble(transaction.getBalanceAmount()), 0.0);
	}

	public void handlePaymentAmtClick(View view) {
	}

	/**
	 * The selected mode is the tag of the first child of the form wrapper, so a form must be
	 * loaded before this is called.
	 */
	public PaymentModeDTO getPaymentMode() {
		LinearLayout paymentFormLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.paymentFormWrapper))
				.getChildAt(0);
		return (PaymentModeDTO) paymentFormLayout.getTag();
	}

	public void setCreditCardPaymentTag(PaymentCardDetails creditCardPaymentTag) {
		RelativeLayout creditCardPaymentView = (RelativeLayout) creditCardView.findViewById(R.id.creditCardLytInPaymentScreen);
		creditCardPaymentView.setTag(creditCardPaymentTag);
	}

	private void handleValidateCardDetails(String validationResult, String paymentAmount) {
		try {
			// Anything other than the exact text "OK" is shown to the user as the failure reason.
			if (validationResult.compareTo("OK") != 0) {
				throw new Exception(validationResult);
			}
			// Tech cards and new cards cannot pay.
			if (cardCoreDTO.isTechCard() || cardCoreDTO.isNewCard()) {
				throw new Exception(getResources().getString(R.string.tappedInvalidCardMsg));
			}
			isGameCardPayment = false;
			PaymentModeDTO selectedPaymentMode = getPaymentMode();
			LinearLayout debitCardDetailsForm = getDebitCardDetailsForm(selectedPaymentMode, cardCoreDTO, paymentAmount);
			LinearLayout paymentFormWrapper = (LinearLayout) findViewById(R.id.paymentFormWrapper);
			// The debit card details form replaces whatever form was showing.
			paymentFormWrapper.removeAllViews();
			paymentFormWrapper.addView(debitCardDetailsForm);
		} catch (Exception e) {
			// Any alert already tracked is dismissed so that only one is held in
			// currentAlertDBoxOnScreen.
			closeCurrentAlertOnScreen();
			TalreroAlertDialog cardDetailsFetchFailedAlert = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardDetailsFetchCaption), "" + e.getMessage());
			cardDetailsFetchFailedAlert.setPositiveButton(getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// reload the form of the current payment mode after a failed card lookup
					try {
						loadPaymentForm(getPaymentMode(), false);
					} catch (Exception ex) {
						TalreroAlertDialog loadFailedAlert = new TalreroAlertDialog(PaymentActivity.this,
								getResources().getString(R.string.loadDebitFormFailMessage),
								"" + ex.getMessage());
						loadFailedAlert.show();
					}
				}
			});
			// Not cancelable, so the user has to press OK, which reloads the payment form.
			cardDetailsFetchFailedAlert.setCancelable(false);
			currentAlertDBoxOnScreen = cardDetailsFetchFailedAlert.create();
			currentAlertDBoxOnScreen.show();
		}
	}

	private void handlePaymentScreenExit() {
		Intent intent = getIntent();
		intent.putExtra("Transaction", transaction);
		intent.putExtra("paymentResponse", "");
		// Result code 5 returns the transaction with an empty payment response to the calling
		// activity.
		setResult(5, intent);
		finish();
	}

	/**
	 * Criticality 0 shows the progress as a toast, 1 shows it as an alert.
	 */
	public void handleCardSearchProgress(String cardProgress, Integer criticality) {
		// Criticality values other than 0 and 1 are ignored.
		if (criticality.intValue() == 0) {
			// The previous toast is cancelled so that progress messages do not queue up behind
			// each other.
			if (cardProgressToast != null)
				cardProgressToast.cancel();
			cardProgressToast = Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT);
			cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
			cardProgressToast.show();
		} else if (criticality.intValue() == 1) {
			TalreroAlertDialog cardSearchProgressAlert = new TalreroAlertDialog(this,
					getResources().getString(R.string.cardreadFailedCaption), "" + cardProgress);
			cardSearchProgressAlert.show();
		}
	}

	public void closeCurrentAlertOnScreen() {
		if ((currentAlertDBoxOnScreen != null) && currentAlertDBoxOnScreen.isShowing())
			currentAlertDBoxOnScreen.dismiss();
		// Cleared even when the dialog was already gone, so a stale reference is never dismissed
		// twice.
		currentAlertDBoxOnScreen = null;
	}

	@Override
	public void onBarcodeRead(String cardNumber) {
		// An empty scan clears the gateway form and reports the failure; non-empty scans are
		// ignored in modes other than credit and debit card.
		if (! cardNumber.isEmpty()) {
			PaymentModeDTO paymentModeDTO = getPaymentMode();
			if (paymentModeDTO.isCreditCard()){
				try {
					handleGatewayCreditCardPayment(cardNumber);
				} catch (Exception e) {
					// Gateway errors from a scan are only printed, and no alert is shown.
					e.printStackTrace();
				}
			} else if (paymentModeDTO.isDebitCard()) {
				handleBarcodeNumber(cardNumber);
			}
		} else {
			creditCardGateway.clearPaymentForm();
			TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this, 
					getResources().getString(R.string.barcodeFailedScanTitle), 
					getResources().getString(R.string.barcodeFailedScanMessage));
			barcodeReadFailed.show();
		}
	}
	
	@Override
	public void onBarcodeReadFailed(String exceptionMessage) {
		TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(this, 
				getResources().getString(R.string.barcodeReadErrorCaption), 
				"" + exceptionMessage);
		barcodeReadFailed.show();
	}

	@SuppressLint("NewApi")
	@TargetApi(9)
	public void setupIntent() {
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP makes tag intents reach onNewIntent of this instance instead of starting a
		// new activity.
		mPendingIntent = PendingIntent.getActivity(
				this,
				0,
				new Intent(this, PaymentActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter techFilter=new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] { techFilter };
	}

	@Override
	public void onResume() {
		try {
			if (cardReader != null) {
				if (!cardReader.getCardReaderStatus()) {
					// Card search is not started for Adyen readers, but foreground dispatch is
					// still enabled below.
					if (!devEnvironment.isCardReaderAdyen())
						cardReader.startCardSearch();
				}
				enableForegroundDispatch();
			}
		} catch (CardReader.InvalidCardReaderRequestException e) {
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(
					this, getResources().getString(R.string.CardReadCaption),
					getResources().getString(R.string.cardReaderErrorGoHome)
							+ e.getMessage());
			cardReaderResultDBox.show();
		}
		// A separate try, so a card reader failure does not stop the barcode reader from starting.
		try {
			if ((barcodeReader != null) && (!barcodeReader.getBarcodeReaderStatus()))
				barcodeReader.startBarcodeReader();
		} catch (BarcodeReader.BarcodeReaderException e) {
			TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(this,
					getString(R.string.barcodeReaderStartCaption), "" + e.getMessage());
			startReaderFailedAlert.show();	
		}
		super.onResume();
	}

	private void enableForegroundDispatch() {
		// Only HF NFC readers use foreground dispatch; the null tech list lets any tag that
		// matches ACTION_TAG_DISCOVERED through.
		if (devEnvironment.isCardReaderHFNFC() && (mAdapter != null))
			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
					null);
	}

	private void disableForegroundDispatch() {
		if (devEnvironment.isCardReaderHFNFC() && (mAdapter != null))
			mAdapter.disableForegroundDispatch(this);
	}

	@Override
	public void onPause() {
		try {
			// Waits 500 ms on the calling thread before stopping the readers; every exception in
			// this method is swallowed.
			Thread.sleep(500);
			if ((cardReader != null) && (cardReader.getCardReaderStatus()))
				cardReader.stopCardSearch();
			super.onPause();
			disableForegroundDispatch();
			if ((barcodeReader != null) && (barcodeReader.getBarcodeReaderStatus()))
				barcodeReader.stopBarcodeReader();
		} catch (Exception e) {}
	}

	@SuppressLint("InlinedApi")
	public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			Tag tagFromIntent = (Tag) intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			byte[] tagNumber = tagFromIntent.getId();
			try {
				String cardNumberStrg = Utilities.byte2HexStringFixedLength(
						tagNumber, tagNumber.length, this);
				// An empty or null id string is ignored without a message.
				if ((cardNumberStrg == null)
						|| (cardNumberStrg.compareTo("") == 0))
					return;
				else {
					// only the first 8 characters of the tag id are used as the card number
					String result = cardNumberStrg.substring(0, 8);
					handleCardNumber(result);
				}
			} catch (Exception e) {
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
						getResources().getString(R.string.nfc_card_read),
						e.getMessage());
				cardReaderValidationDBox.show();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			if (devEnvironment.isCardReaderHFNFC()) {
				resolveIntent(intent);
			}
		} catch (Exception ex) {
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(
					this, getResources().getString(R.string.CardReadCaption),
					ex.getMessage());
			cardReaderResultDBox.show();
		}

	}

	private void releaseReaders() {
		// One try around all three steps, so an exception that escapes the credit card release
		// skips the other two.
		try {
			releaseCreditCardReader();
			releaseCardReader();
			releaseBarcodeReader();	
		} catch (Exception e) {}
	}
	
	private void releaseCreditCardReader() {
		if (!creditCardReaderReleased) {
			terminateCreditCardReader();
			creditCardReaderReleased = true;
		}
	}
	
	private void releaseCardReader() {
		if (!readerReleased) {
			try {
				if (cardReader != null) {
					if (cardReader.getCardReaderStatus())	
						cardReader.stopCardSearch();
					cardReader.releaseReader();
				}
			} catch (Exception e) {}
			// Marked released even when stopping or releasing threw, so it is not retried.
			readerReleased = true;
		}
	}
	
	private void releaseBarcodeReader() {
		if (!barcodeReaderReleased) {
			try {
				if (barcodeReader != null) {
					if (barcodeReader.getBarcodeReaderStatus())
						barcodeReader.stopBarcodeReader();
					barcodeReader.releaseBarcodeReader();
					// Marked released only after a successful release of an existing reader, so a
					// later call tries again.
					barcodeReaderReleased = true;
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	protected void onStop() {
		// Cancels any progress toast so it does not stay on screen after the activity is hidden.
		if (cardProgressToast != null)
			cardProgressToast.cancel();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		releaseReaders();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so the back key never closes this screen and only shows this
		// message.
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,
				getResources().getString(R.string.BackButtonCaption),
				getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	/**
	 * Shows a dialog to choose between pre-authorization, authorization and settlement
	 * and starts the credit card reader for the chosen type.
	 */
	private void showAuthsButtonstComponent(final PaymentModeDTO paymentModeDTO) throws Exception {
		LinearLayout authsButtonViews = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		authsButtonViews.setLayoutParams(layoutParams);
		authsButtonViews.setOrientation(LinearLayout.VERTICAL);
		authsButtonViews.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Button preAuthButton = new Button(this);
		preAuthButton.setText("Pre-Authorization");
		preAuthButton.setLayoutParams(buttonLayoutParams);
		Button authButton = new Button(this);
		authButton.setText("Authorization");
		authButton.setLayoutParams(buttonLayoutParams);
		Button settlementButton = new Button(this);
		settlementButton.setText("Settlement");
		settlementButton.setLayoutParams(buttonLayoutParams);
		// Once a pre-authorization exists on the transaction, the pre-auth button is disabled.
		preAuthCompleted = isPreAuthCompleted(transaction.getTrxPayments());
		String minPreAuthStr = prefHandler.getSharedPreferenceValue(232);
		double tempMinPreAuth;
		try {
			// A missing, non-numeric or below 1 minimum pre-auth preference throws before the
			// dialog is shown.
			if ((minPreAuthStr == null) || minPreAuthStr.trim().isEmpty())
				throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");
			tempMinPreAuth = Double.parseDouble(minPreAuthStr.trim());
			if (tempMinPreAuth < 1.0)
				throw new Exception("Pre-Auth amount value should be minimum 1");
		} catch (NumberFormatException e1) {
			throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");
		}
		// Final copy so the pre-auth click handler can capture it.
		final double minPreAuth = tempMinPreAuth;
		authsButtonViews.addView(preAuthButton);
		authsButtonViews.addView(authButton);
		authsButtonViews.addView(settlementButton);
		if (preAuthCompleted)
			preAuthButton.setEnabled(false);
		preAuthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				typeOfAuth = "PreAuthorization";
				// Pre-authorization uses the configured minimum amount, not the entered payment
				// amount.
				initialiseAuthCreditCardReader(paymentModeDTO, minPreAuth, preAuthCompleted, typeOfAuth);
				authsButtonViewObject.dismiss();
			}
		});
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				typeOfAuth = "Authorization";
				// The payment amount is read when the button is clicked, not when the dialog is
				// built.
				initialiseAuthCreditCardReader(paymentModeDTO, getPaymentAmount(), preAuthCompleted, typeOfAuth);
				authsButtonViewObject.dismiss();
			}
		});
		settlementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				typeOfAuth = "PerformSale";
				initialiseAuthCreditCardReader(paymentModeDTO, getPaymentAmount(), preAuthCompleted, typeOfAuth);
				authsButtonViewObject.dismiss();
			}
		});
		TalreroAlertDialog authButtonsAlertBox = new TalreroAlertDialog(this, "Transaction Types", "");
		authButtonsAlertBox.setView(authsButtonViews);
		authButtonsAlertBox.setCancelable(false);
		authButtonsAlertBox.setPositiveButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				authsButtonViewObject.dismiss();
			}
		});
		// Kept in a field so that the button handlers above can dismiss the dialog.
		authsButtonViewObject = authButtonsAlertBox.create();
		authsButtonViewObject.show();
	}

	private void initialiseCreditCardReader(PaymentModeDTO paymentModeDTO) throws Exception {
		try {
			// Any previous credit card reader is terminated before a new one is created with a
			// fresh status handler.
			terminateCreditCardReader();
			creditCardStatusHandler = new PaymentStatusUpdater();
			CreditCardReaderFactory creditCardReaderFactory = new CreditCardReaderFactory(this, creditCardStatusHandler,
					getPaymentAmount(), paymentModeDTO);
			creditCardReader = creditCardReaderFactory.getReaderInstance();
		} catch (Exception e) {
			TalreroAlertDialog startReaderFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.paymentCardReaderStartCaption),
					getResources().getString(R.string.exceptionTitle) + e.getMessage());
			startReaderFailed.show();
		}
	}

	private void initialiseAuthCreditCardReader(PaymentModeDTO paymentModeDTO, double paymentAmount,
			boolean preAuthCompleted, String typeOfAuth) {
		try {
			terminateCreditCardReader();
			creditCardStatusHandler = new PaymentStatusUpdater();
			AuthCreditCardReaderFactory authCreditCardReaderFactory = new AuthCreditCardReaderFactory(this,
					creditCardStatusHandler, paymentAmount, paymentModeDTO);
			creditCardReader = authCreditCardReaderFactory.getAuthReaderInstance(preAuthCompleted, typeOfAuth);
		} catch (Exception e) {
			TalreroAlertDialog startReaderFailed = new TalreroAlertDialog(this,
					getResources().getString(R.string.paymentCardReaderStartCaption),
					getResources().getString(R.string.exceptionTitle) + e.getMessage());
			startReaderFailed.show();
		}
	}
	
}
