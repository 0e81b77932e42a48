package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Toast;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader.BarcodeReaderException;
import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReader.InvalidCardReaderRequestException;
import com.talrero.parafaithhlibrary.card.CardReaderWriter;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.card.ReadWriteCard;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler.SavePreferencesException;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.ProductWithModifier;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProductsActivity extends FoundationActivity
		implements BarcodeReader.OnBarcodeReadListener {

	private Context context;
	private static NfcAdapter mAdapter;
	private static PendingIntent mPendingIntent;
	private static IntentFilter[] mFilters;
	private DeviceEnvironment devEnvironment;
	private ProductList productList;
	private int selectedProductBtnId = -1;
	private Transaction transaction;
	private AlertDialog currentCardInfoAlertOnScreen = null;
	private TalreroFormatter talreroFormatter;
	private Toast cardProgressToast;
	private CardReader cardReader;

	private PreferencesHandler preferencesHandler = null;
	private double variableCardAmount = 0;
	private BarcodeReader barcodeReader;

	/**
	 * Fetches card details off the UI thread. Params are, in order, card number, login id
	 * (preference 0) and customer code as a string. The result is "OK" or the exception message;
	 * on failure card stays null.
	 */
	private class FetchCardDetailsTask extends AsyncTask<String, String, String> {

		Card card;

		protected String doInBackground(String... param) {
			String cardNumber = param[0];
			String loginId = param[1];
			// Always parsable here: handleCardNumber passes String.valueOf of an int, which is -1
			// when the reader cannot write.
			int customerCode = Integer.valueOf(param[2]);

			String statusMessage = "OK";
			try {
				// Read-only readers load the card from the server under the login id.
				// Write-capable readers read it through the card reader with the customer code.
				if (!devEnvironment.isCardReaderWriteCapable()) {
					card = new ReadOnlyCard(new Server(ProductsActivity.this), loginId, cardNumber);
				} else {
					card = new ReadWriteCard(ProductsActivity.this, (CardReaderWriter) cardReader, cardNumber,
							customerCode);
				}
			} catch (Exception ex) {
				statusMessage = ex.getMessage();
			}

			return statusMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. The status is checked there before card is used.
			handleCardDetailsDisplay(result, card);
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setupIntent() {
		// Kept in static fields, so every instance of this activity shares one adapter, intent and
		// filter set.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP routes a tag read back to the running instance through onNewIntent instead of
		// starting a new activity.
		mPendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mFilters = new IntentFilter[] { techFilter };

	}

	@Override
	public void onResume() {
		try {
			if (cardReader != null) {
				// Only starts a search that is not already running. Adyen readers are not started
				// here.
				if (!cardReader.getCardReaderStatus() && !devEnvironment.isCardReaderAdyen()) {
					cardReader.startCardSearch();
				}
				enableForegroundDispatch();
			}
		} catch (InvalidCardReaderRequestException e) {
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardReadCaption),
					getResources().getString(R.string.cardReaderErrorGoHome) + e.getMessage());
			cardReaderResultDBox.show();
		}

		try {

			if (barcodeReader != null) {
				if (devEnvironment.isBarcodeReaderPDABroadcast()) {
					if (!barcodeReader.getBarcodeReaderStatus() && !devEnvironment.isAdyenBarcodeReader()) {
						barcodeReader.startBarcodeReader();

					}
				}
			}
		} catch (BarcodeReaderException e) {
			TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(this, getString(R.string.barcodeReaderStartCaption),
					"" + e.getMessage());
			startReaderFailedAlert.show();
		} 
		// Reached even after a reader error, because both failures are caught and only shown as
		// dialogs.
		super.onResume();
	}

	private void enableForegroundDispatch() {
		if (devEnvironment.isCardReaderHFNFC() && mAdapter != null) {
			// Null tech lists mean any tag matching ACTION_TAG_DISCOVERED is dispatched to this
			// activity.
			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
		}
	}

	@Override
	public void onPause() {
		try {
			// Blocks the UI thread for 500 ms before the readers are stopped.
			Thread.sleep(500);
			if (cardReader != null) {
				if (cardReader.getCardReaderStatus()) {
					cardReader.stopCardSearch();
				}
			}
			super.onPause();
			disableForegroundDispatch();

			if (barcodeReader != null) {
				if (devEnvironment.isBarcodeReaderPDABroadcast()) {
					if (barcodeReader.getBarcodeReaderStatus() && devEnvironment.isAdyenBarcodeReader()) {
						barcodeReader.stopBarcodeReader();
					}
				}
			}

			clearScreenSaverTimerTask();
			stopRepeatingTask();
		} catch (Exception e) {
		}
	}

	private void disableForegroundDispatch() {
		if (devEnvironment.isCardReaderHFNFC() && mAdapter != null) {
			mAdapter.disableForegroundDispatch(this);
		}
	}

	@SuppressLint("InlinedApi")
	public void resolveIntent(Intent intent) throws InvalidCardReaderRequestException {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// The hex form keeps only the first 8 characters. A 7-byte UID gives 14 hex
			// characters, cut to 8. A 4-byte UID gives exactly 8. Fewer than 8 makes substring
			// throw, and the catch below shows it as a dialog.
			byte[] tagNumber = tagFromIntent.getId();
			try {
				String cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber,
						tagNumber.length, this);
				if (cardNumberStrg != null && cardNumberStrg.compareTo("") != 0) {
					String result = cardNumberStrg.substring(0, 8);
					Toast.makeText(context, "Card Read", Toast.LENGTH_SHORT).show();
					handleCardNumber(result);
				}
			} catch (Exception e) {
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
						getResources().getString(R.string.nfc_card_read), e.getMessage());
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
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardReadCaption), ex.getMessage());
			cardReaderResultDBox.show();
		}
	}

	/**
	 * This function is used to display the current status of card search on tablet
	 * @param cardProgress
	 * @param criticality
	 */
	public void handleCardSearchProgress(String cardProgress,Integer criticality){
		// 0 shows a passing toast and 1 shows a failure dialog. Any other value does nothing. A
		// null criticality throws on unboxing.
		if(criticality == 0){
			displayToast(cardProgress);
		}else if (criticality == 1) {
			// card search failed
			if (currentCardInfoAlertOnScreen != null) {
				currentCardInfoAlertOnScreen.dismiss();
			}
			TalreroAlertDialog  cardSearchProgressAlert = new TalreroAlertDialog(this,
					getResources().getString(R.string.cardreadFailedCaption), ""+cardProgress);
			cardSearchProgressAlert.show();
		}
	}
	/**
	 * This function displays the toast with the message passed from function (Mainly used to show card search status)
	 * @param message
	 */
	private void displayToast(String message){
		// Cancels the previous toast so quick successive progress messages replace each other
		// instead of queueing.
		if(cardProgressToast != null){
			cardProgressToast.cancel();
		}
		cardProgressToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
		cardProgressToast.show();
	}
	/**
	 * This function is responsible of handling card number
	 * @param cardNumber
	 */
	public void handleCardNumber(String cardNumber) {
		try {
			// Stops the search first so no second card is read while this one is handled. A
			// failure to stop is ignored.
			stopCardReader();
		}catch (Exception e) {
		}
		// A card number is used only while a card product is selected. Otherwise it is dropped
		// without a message.
		if (selectedProductBtnId != -1) {

			ProductWithModifier selectedProduct = (ProductWithModifier) productList.get(selectedProductBtnId);
			if (selectedProduct.isCardProduct()) {
				if (currentCardInfoAlertOnScreen != null) {
					currentCardInfoAlertOnScreen.dismiss();
				}
				// The length must equal the reader's card number length. A mismatch clears the
				// selection and reports the number.
				if (cardNumber.length() == cardReader.getCardNumberLength()) {
					String exceptionMessage = null;
					try {
						playButtonSound();
						TalreroAlertDialog cardNumberFetchedAlertDBox = new TalreroAlertDialog(this,
								getResources().getString(R.string.cardNumber) + cardNumber,
								getResources().getString(R.string.fetchingCardDetailsMessage));
						// Kept as the current alert so the fetch result, or a later read,
						// dismisses this "fetching" dialog.
						currentCardInfoAlertOnScreen = cardNumberFetchedAlertDBox.create();
						currentCardInfoAlertOnScreen.show();

						FetchCardDetailsTask fetchCardDetailsTask = new FetchCardDetailsTask();
						int customerCode = -1;
						if (devEnvironment.isCardReaderWriteCapable()) {
							// Preference 15 must hold an integer customer code. If it does not,
							// NumberFormatException shows CardInvalidCustomerCodeMsg and the task
							// is not started.
							customerCode = Integer.parseInt(
									preferencesHandler.getSharedPreferenceValue(15));
						}
						fetchCardDetailsTask.execute(cardNumber, preferencesHandler
								.getSharedPreferenceValue(0), String.valueOf(customerCode));
					} catch (NumberFormatException e) {
						exceptionMessage = "Exception : " + getResources().getString(R.string.CardInvalidCustomerCodeMsg);
					} catch (SavePreferencesException e) {
						exceptionMessage = "Exception : " + e.getMessage();
					}

					if (exceptionMessage != null) {
						TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
								getResources().getString(R.string.CardReadCaption), exceptionMessage);
						cardReaderValidationDBox.show();
					}
				} else {
					// Clears the selection, so the user has to pick the product again before
					// another card is accepted.
					selectedProductBtnId = -1;
					TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
							getResources().getString(R.string.CardReadCaption),
							getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber);
					cardReaderValidationDBox.show();
				}
			}
		}
	}
	/**
	 * This function helps handles the stopping of card reader and cleaning it's corresponding tasks.
	 * @throws InvalidCardReaderRequestException
	 */
	private void stopCardReader()throws InvalidCardReaderRequestException {
		if (cardReader != null) {
			if (cardReader.getCardReaderStatus()) {
				cardReader.stopCardSearch();
				disableForegroundDispatch();
			}
		}
	}
	/**
	 * This function helps handles the stopping of card and barcode reader and cleaning it's corresponding tasks.
	 * @throws InvalidCardReaderRequestException
	 */
	private void stopReaders() throws InvalidCardReaderRequestException, BarcodeReaderException {
		if (cardReader != null) {
			if (cardReader.getCardReaderStatus()) {
				cardReader.stopCardSearch();
				disableForegroundDispatch();
			}
		}
		if (barcodeReader != null) {
			// Only stops an Adyen barcode reader that is running. A PDA-broadcast reader is also
			// dropped, so onResume skips it until it is set again.
			if (barcodeReader.getBarcodeReaderStatus() && devEnvironment.isAdyenBarcodeReader()) {
				barcodeReader.stopBarcodeReader();
				if (devEnvironment.isBarcodeReaderPDABroadcast()) {
					barcodeReader = null;
				}
			}
		}
	}
	
	/**
	 * This is responsible to handle Barcode number
	 */
	public void handleBarcodeNumber(String barcode) {
		try {
			if (currentCardInfoAlertOnScreen != null) {
				currentCardInfoAlertOnScreen.dismiss();
			}
			// With no product selected the barcode is looked up as a product code. With a product
			// selected it is treated as a card number.
			if (selectedProductBtnId == -1) {
				Product selectedProduct = productList.getProduct(barcode);
				if (selectedProduct != null) {
					// Card products go to product handling with empty strings. Other products go
					// straight to remark validation with no card.
					if (selectedProduct.isCardProduct())
						handleSelectedProduct(selectedProduct, "", "");
					else
						handleProductRemarkValidation(selectedProduct, "", transaction.getRemarks(), null);
				} else
					displayToast(
							getResources().getString(R.string.noMatchingProductBarcode) + barcode);
			} else
				handleCardNumber(barcode);
		} catch (Exception e) {
			TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.barcodeRead), e.getMessage());
			cardReaderValidationDBox.show();
		}
	}

	/**
	 * This method is responsible to handle the display of card details after card number is detected
	 * 
	 * @param cardDetailsFetchResults
	 * @param card
	 */
	private void handleCardDetailsDisplay(String cardDetailsFetchResults, Card card) {
		try {
			// Creating main layout
			LinearLayout cardInfoMainLayout = new LinearLayout(this);
			cardInfoMainLayout.setOrientation(LinearLayout.VERTICAL);

			if (currentCardInfoAlertOnScreen != null) {
				currentCardInfoAlertOnScreen.dismiss();
			}
			// Handling loading failures
			if ((cardDetailsFetchResults.compareTo("OK") != 0)) {
				throw new Exception(cardDetailsFetchResults);
			}
			// Tech cards are rejected
			if (card.isTechCard()) {
				throw new Exception(getResources().getString(R.string.tappedInvalidCardMsg));
			}

			// Adding cardInfo table elements
			ArrayList<NameValuePair> cardInfo = new ArrayList<NameValuePair>();

			cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardNumber), card.getCardNumber()));
			cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardStatus), card.getStatus()));

			// A "New Card" shows only its number and status.
			if (card.getStatus().compareTo("New Card") != 0) {
				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardMembershipType), card.getMembership()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardCustomerName),
						card.getCustomerName()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardIssueDate),
						talreroFormatter.formatDateTime(card.getIssueDate())));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardDeposit),
						(card.getDeposit().compareTo("") != 0) ? (talreroFormatter
								.formatAmount(Double.parseDouble(card.getDeposit()))) : card.getDeposit()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardCredits),
						(card.getCredits().compareTo("") != 0) ? (talreroFormatter
								.formatAmount(Double.parseDouble(card.getCredits()))) : card.getCredits()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardBonus),
						(card.getBonus().compareTo("") != 0) ? (talreroFormatter
								.formatAmount(Double.parseDouble(card.getBonus()))) : card.getBonus()));

				cardInfo.add(new BasicNameValuePair(getResources().getString(R.string.cardCreditPlus),
						(card.getCreditPlus().compareTo("") != 0) ? (talreroFormatter
								.formatAmount(Double.parseDouble(card.getCreditPlus()))) : card.getCreditPlus()));
			}

			for (int cardInfoIndex = 0; cardInfoIndex < cardInfo.size(); cardInfoIndex++) {
				RelativeLayout cardInfoRows = new RelativeLayout(this);
				cardInfoRows.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));

				// FieldName Button
				Button cardInfoLabel = new Button(this);
				cardInfoLabel.setGravity(Gravity.LEFT);
				cardInfoLabel.setClickable(false);
				cardInfoLabel.setText(cardInfo.get(cardInfoIndex).getName());
				// Each label gets its own id so the value field can be placed RIGHT_OF it. For
				// example, row 0 uses 1111 and row 3 uses 1114.
				cardInfoLabel.setId(cardInfoIndex + 1111);
					cardInfoLabel.setWidth(getResources()
							.getDimensionPixelSize(R.dimen.ProductActivity_cardInfoPopUp_fieldName_width));

				cardInfoRows.addView(cardInfoLabel);

				// Edit field for value

				EditText cardInfoLabelValue = new EditText(this);
				cardInfoLabelValue.setText(cardInfo.get(cardInfoIndex).getValue());
				cardInfoLabelValue.setSingleLine();
				cardInfoLabelValue.setClickable(false);
				cardInfoLabelValue.setFocusable(false);
				cardInfoLabelValue.setFocusableInTouchMode(false);
				cardInfoLabelValue.setGravity(Gravity.LEFT);

				RelativeLayout.LayoutParams customerInfoLabelValueParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				customerInfoLabelValueParams.addRule(RelativeLayout.RIGHT_OF, cardInfoLabel.getId());

				cardInfoLabelValue.setLayoutParams(customerInfoLabelValueParams);
				cardInfoRows.addView(cardInfoLabelValue);

				// Inserting at the loop index keeps the rows in the order of cardInfo.
				cardInfoMainLayout.addView(cardInfoRows, cardInfoIndex);
			}

			ScrollView cardInfoWrapper = new ScrollView(this);
			cardInfoWrapper.setLayoutParams(getLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, -1));
			cardInfoWrapper.addView(cardInfoMainLayout);

			TalreroAlertDialog cardDetailsAlertDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.verifyCardInfoCaption), "");

			cardDetailsAlertDBox.setView(cardInfoWrapper);

			cardDetailsAlertDBox.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (productList.get(selectedProductBtnId).getProductType().compareTo("VARIABLECARD") == 0) {
						try {
							// A variable card needs a non-zero amount. Zero is rejected and clears
							// the selection.
							if (variableCardAmount == 0)
								throw new Exception(getResources().getString(R.string.AmountInvalidMsg));

							ProductWithModifier selectedVariableCardProduct = (ProductWithModifier) productList.get(selectedProductBtnId);
							// Builds a single line with quantity 1 priced at variableCardAmount,
							// bound to the tapped card number.
							TrxLineWithModifier productWithModifier = new TrxLineWithModifier(selectedVariableCardProduct.getProductId(),
													selectedVariableCardProduct.getProductName(),
													selectedVariableCardProduct.getProductDescription(),
													selectedVariableCardProduct.getProductType(),
													selectedVariableCardProduct.isCardProduct(),
													card.getCardNumber(),
													selectedVariableCardProduct.getDisplayGroupId(),
													selectedVariableCardProduct.getDisplayGroup(),
													selectedVariableCardProduct.getProductCategory(),
													1,
													variableCardAmount,
													0,
													0,
													"",
													-1,
													null,
													null,
													selectedVariableCardProduct.allowPriceOverride);

							productWithModifier.setTrxLineRemarksMandatory(
									selectedVariableCardProduct.getTrxLineRemarksMandatory());
							productWithModifier.setTrxHeaderRemarksMandatory(
									selectedVariableCardProduct.getTrxHeaderRemarksMandatory());

							handleProductRemarkValidation(productWithModifier, "",transaction.getRemarks(), card);

						} catch (Exception ex) {
							selectedProductBtnId = -1;
							new TalreroAlertDialog(ProductsActivity.this,
									getResources().getString(R.string.VariableRechargeErrorCaption),
									"" + ex.getMessage())
											.show();
						}
					} else {
						// Fixed-price card products go through the upsell check instead.
						checkForUpsell(card);
					}
				}
			});

			cardDetailsAlertDBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel clears the selection, so later reads are ignored until a product is
					// chosen again.
					selectedProductBtnId = -1;
					dialog.dismiss();
				}
			});

			AlertDialog cardDetailsAlertObject = cardDetailsAlertDBox.create();
			// Not cancelable, so the dialog closes only through OK or Cancel, and one of them
			// always handles the selection.
			cardDetailsAlertObject.setCancelable(false);
			cardDetailsAlertObject.show();
			currentCardInfoAlertOnScreen = cardDetailsAlertObject;

		} catch (Exception e) {
			try {
				// Restarts the search so the user can tap another card after a failed or rejected
				// read. A failure to restart is ignored.
				cardReader.startCardSearch();
			} catch (InvalidCardReaderRequestException searchException) {
			}
			TalreroAlertDialog cardFetchAlertDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardDetailsFetchCaption), "" + e.getMessage());
			// The error dialog becomes the current alert, so the next read or barcode dismisses
			// it.
			currentCardInfoAlertOnScreen = cardFetchAlertDBox.show();
		}
	}

	/**
	 * This method helps to check for upsell
	 * 
	 * @param card
	 */
	private void checkForUpsell(Card card) {
		try {

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			FetchUpSellProductTask fetchUpSellProduct = new FetchUpSellProductTask();
			// Task arguments are, in order: selected product, card, device MAC id, an empty
			// string, login id (preference 0) and today's date as yyyy-MM-dd, for example
			// 2000-01-31.
			fetchUpSellProduct.execute(productList.get(selectedProductBtnId), card, devEnvironment.getMacId(),"", preferencesHandler.getSharedPreferenceValue(0), formatter.format(new Date()));
		} catch (SavePreferencesException e) {
			// If the login id cannot be read, the selection is cleared and the upsell lookup is
			// not started.
			selectedProductBtnId = -1;
			TalreroAlertDialog fetchUpsellFailed = new TalreroAlertDialog(ProductsActivity.this,
					getResources().getString(R.string.fetchPreferenceFailed),
					getResources().getString(R.string.unableToFetchupsell) + "Exception: " + e.getMessage());
			fetchUpsellFailed.show();

		}

	}

}
