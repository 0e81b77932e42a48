package com.talrero.handheldapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReader.InvalidCardReaderRequestException;
import com.talrero.parafaithhlibrary.card.CardReaderFactory;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.card.gameplay.GamePlay;
import com.talrero.parafaithhlibrary.card.gameplay.GamePlayDataSource;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.game.GameMachine;

import java.util.Date;

/**
 * Home screen of a game machine. Each card read (NFC tap, the configured reader, or a number typed
 * into the card field) pays for one play on the machine of preference 12, at its normal price
 * (preference 13) or, for a VIP card, its VIP price (preference 14). The play is paid from the
 * card's balances as the Game settings allow (preferences 17 and 19 to 21), saved on the device
 * and sent to the server; the screen then shows what was used, or why the card could not play.
 * After Check Balance, the next card read opens the card's game plays instead. Plays the server
 * could not take are sent again every preference-29 seconds, up to preference 30 at a time.
 */
public class GameActivity extends FoundationActivity {

	private static final int CHECK_BALANCE_REQUEST = 1;

	private PreferencesHandler prefHandler;
	private DeviceEnvironment devEnv;
	private TalreroFormatter talreroFormatter;
	private CardReader cardReader;
	private NfcAdapter mAdapter;
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private Toast cardProgressToast;
	private boolean checkBalance = false;
	private final Handler syncHandler = new Handler();
	private long syncFrequency;
	private long syncBatchSize;
	private final Runnable gamePlaySync = new Runnable() {
		public void run() {
			// The serial executor keeps a sync from running alongside a play, which sends its own
			// play as soon as it is saved.
			new SyncGamePlaysTask().execute();
			syncHandler.postDelayed(this, syncFrequency);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamescreen);
		try {
			prefHandler = new PreferencesHandler(getApplicationContext());
			devEnv = new DeviceEnvironment(getApplicationContext());
			talreroFormatter = new TalreroFormatter(this);
			showMachineDetails();
			readSyncSettings();
		} catch (Exception e) {
			new TalreroAlertDialog(this, getResources().getString(R.string.screenLoadFailedCaption), "" + e.getMessage()).show();
			return;
		}
		startCardReader();
	}

	/**
	 * Shows the machine's name (preference 16) and its prices.
	 */
	private void showMachineDetails() throws Exception {
		GameMachine gameMachine = new GameMachine(getApplicationContext());
		((TextView) findViewById(R.id.labelGameMachineName)).setText(getResources().getString(R.string.labelGameMachine) + " " + prefHandler.getSharedPreferenceValue(16));
		TextView priceLabel = (TextView) findViewById(R.id.labelGamePrice);
		// An unknown price is -1 (the machine has not been fetched on the Game settings screen).
		if (gameMachine.getNormalPrice() < 0 || gameMachine.getVipPrice() < 0)
			priceLabel.setText(getResources().getString(R.string.gamePriceNotSetMsg));
		else
			priceLabel.setText(getResources().getString(R.string.labelGamePrice) + " " + talreroFormatter.formatAmount(gameMachine.getNormalPrice())
					+ "  " + getResources().getString(R.string.labelVipGamePrice) + " " + talreroFormatter.formatAmount(gameMachine.getVipPrice()));
	}

	/**
	 * Sync period from preference 29 in seconds, at most 600 (180 when unset or not a number), and
	 * the number of plays sent per sync from preference 30, at most 50 (5 when unset or not a
	 * number), as for the card screen's load bonuses.
	 */
	private void readSyncSettings() throws PreferencesHandler.SavePreferencesException {
		try {
			syncFrequency = Math.min(Long.parseLong(prefHandler.getSharedPreferenceValue(29)), 600);
		} catch (NumberFormatException e) {
			syncFrequency = 180;
		}
		syncFrequency = syncFrequency * 1000;
		try {
			syncBatchSize = Math.min(Long.parseLong(prefHandler.getSharedPreferenceValue(30)), 50);
		} catch (NumberFormatException e) {
			syncBatchSize = 5;
		}
	}

	private void startCardReader() {
		try {
			CardReaderFactory cardReaderFactory = new CardReaderFactory(this);
			cardReader = cardReaderFactory.getReaderInstance();
			if (devEnv.isCardReaderHFNFC())
				setupIntent();
			// An Adyen reader is started by the Play button instead.
			if (!devEnv.isCardReaderAdyen())
				cardReader.startCardSearch();
		} catch (Exception e) {
			new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), "" + e.getMessage()).show();
		}
	}

	public void setupIntent() {
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP delivers a tag to onNewIntent of this screen; the system fills the tag into the
		// intent, so it must be mutable.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		mFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
	}

	@Override
	public void onResume() {
		super.onResume();
		if (syncFrequency > 0)
			syncHandler.postDelayed(gamePlaySync, syncFrequency);
		try {
			if (cardReader != null && !cardReader.getCardReaderStatus() && !devEnv.isCardReaderAdyen())
				cardReader.startCardSearch();
			if (mAdapter != null)
				mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
		} catch (InvalidCardReaderRequestException e) {
			new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), "" + e.getMessage()).show();
		}
	}

	@Override
	public void onPause() {
		syncHandler.removeCallbacks(gamePlaySync);
		try {
			stopCardReader();
			if (mAdapter != null)
				mAdapter.disableForegroundDispatch(this);
		} catch (Exception e) {
			// the reader is stopped again on the next pause
			e.printStackTrace();
		}
		super.onPause();
	}

	private void stopCardReader() throws InvalidCardReaderRequestException {
		if (cardReader != null && cardReader.getCardReaderStatus())
			cardReader.stopCardSearch();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (devEnv != null && devEnv.isCardReaderHFNFC() && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			try {
				Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				byte[] tagNumber = tagFromIntent.getId();
				String cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length, this);
				// The first 8 hex characters (4 bytes) of the tag id are the card number.
				handleCardNumber(cardNumberStrg.substring(0, 8));
			} catch (Exception e) {
				new TalreroAlertDialog(this, getResources().getString(R.string.nfc_card_read), "" + e.getMessage()).show();
			}
		}
	}

	/**
	 * Called by the card reader (and the NFC tap and the Play button) with the card number read.
	 */
	public void handleCardNumber(String cardNumber) {
		if (cardNumber.length() != cardReader.getCardNumberLength()) {
			new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.CardReadInvalidLength) + " " + cardNumber).show();
			return;
		}
		try {
			playButtonSound();
			// No second card is read until this one has been dealt with.
			stopCardReader();
			((EditText) findViewById(R.id.cardNumberEntryField)).setText(cardNumber);
			prefHandler.saveSharedPrefProperty(5, cardNumber);
			if (checkBalance) {
				checkBalance = false;
				// GamePlayActivity shows the plays of the card in preference 5 and returns to this
				// screen as a result.
				Intent intent = new Intent();
				intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.GamePlayActivity");
				intent.putExtra(CALLER, GameActivity.class.getName());
				intent.putExtra(checkBalanceIntentExtra, true);
				startActivityForResult(intent, CHECK_BALANCE_REQUEST);
			} else {
				new PlayGameTask().execute(cardNumber, prefHandler.getSharedPreferenceValue(0));
			}
		} catch (Exception e) {
			new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), "" + e.getMessage()).show();
		}
	}

	/**
	 * Criticality 0 is shown as a short message, 1 (a failed read) as a dialog.
	 */
	public void handleCardSearchProgress(String cardProgress, Integer criticality) {
		if (criticality == 0) {
			if (cardProgressToast != null)
				cardProgressToast.cancel();
			cardProgressToast = Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT);
			cardProgressToast.setGravity(Gravity.CENTER, 0, 0);
			cardProgressToast.show();
		} else if (criticality == 1) {
			new TalreroAlertDialog(this, getResources().getString(R.string.cardreadFailedCaption), "" + cardProgress).show();
		}
	}

	/**
	 * Play button: plays with the number in the card field (typed, or put there by a wedge reader);
	 * with an empty field an Adyen reader is asked to read a card.
	 */
	public void handleFetchCardDetails(View view) {
		if (cardReader == null) {
			new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), getResources().getString(R.string.CardReaderUsageMsg)).show();
			return;
		}
		String cardNumber = ((EditText) findViewById(R.id.cardNumberEntryField)).getText().toString();
		if (cardNumber.compareTo("") == 0 && devEnv.isCardReaderAdyen()) {
			try {
				cardReader.startCardSearch();
			} catch (InvalidCardReaderRequestException e) {
				new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), "" + e.getMessage()).show();
			}
			return;
		}
		handleCardNumber(cardNumber);
	}

	/**
	 * Check Balance button: the next card read opens the card's game plays instead of playing.
	 */
	public void handleCheckBalance(View view) {
		playButtonSound();
		checkBalance = true;
		((TextView) findViewById(R.id.labelGameResult)).setText(getResources().getString(R.string.gameCheckBalancePrompt));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHECK_BALANCE_REQUEST)
			((TextView) findViewById(R.id.labelGameResult)).setText(getResources().getString(R.string.gameTapCardPrompt));
	}

	@Override
	public void onBackPressed() {
		new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage)).show();
	}

	/** Hundredths of the currency unit: the whole numbers a game play is recorded in. */
	private static long toHundredths(String amount) {
		return (amount.compareTo("") == 0) ? 0 : Math.round(Double.parseDouble(amount) * 100);
	}

	private String formatHundredths(long amount) throws TalreroFormatter.TalreroFormatException {
		return talreroFormatter.formatAmount(amount / 100.0);
	}

	/**
	 * How much of each balance pays a play of the given price (all in hundredths), in the order
	 * credits, bonus, courtesy, credit plus. Credits are always taken; bonus, courtesy and credit
	 * plus only when preferences 19, 20 and 21 are "Y". Credits are taken before bonus when
	 * preference 17 is "Y", otherwise bonus first; courtesy and then credit plus come last.
	 * Throws when the balances the machine takes do not cover the price.
	 */
	private long[] payForPlay(Card card, long price) throws Exception {
		long[] balance = { toHundredths(card.getCredits()), toHundredths(card.getBonus()), toHundredths(card.getCourtesy()), toHundredths(card.getCreditPlus()) };
		boolean[] allowed = { true, prefHandler.getSharedPreferenceValue(19).compareTo("Y") == 0,
				prefHandler.getSharedPreferenceValue(20).compareTo("Y") == 0, prefHandler.getSharedPreferenceValue(21).compareTo("Y") == 0 };
		int[] order = (prefHandler.getSharedPreferenceValue(17).compareTo("Y") == 0) ? new int[] { 0, 1, 2, 3 } : new int[] { 1, 0, 2, 3 };
		long available = 0;
		for (int i = 0; i < balance.length; i++)
			if (allowed[i])
				available += balance[i];
		if (available < price)
			throw new Exception(getResources().getString(R.string.gameInsufficientBalanceMsg, formatHundredths(price), formatHundredths(available)));
		long[] used = new long[balance.length];
		long toPay = price;
		for (int i : order) {
			if (allowed[i]) {
				used[i] = Math.min(balance[i], toPay);
				toPay -= used[i];
			}
		}
		return used;
	}

	/**
	 * Pays one play with the card: param[0] is the card number, param[1] the login id. The result
	 * is the text the screen shows.
	 */
	private class PlayGameTask extends AsyncTask<String, String, String> {
		private TalreroProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new TalreroProgressDialog(GameActivity.this, getResources().getString(R.string.gamePlayingCaption));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... param) {
			String cardNumber = param[0];
			String loginId = param[1];
			try {
				Card card = new ReadOnlyCard(new Server(GameActivity.this), loginId, cardNumber);
				GameMachine gameMachine = new GameMachine(getApplicationContext());
				double gamePrice = card.isVipCard() ? gameMachine.getVipPrice() : gameMachine.getNormalPrice();
				if (gamePrice < 0)
					throw new Exception(getResources().getString(R.string.gamePriceNotSetMsg));
				long price = Math.round(gamePrice * 100);
				long[] used = payForPlay(card, price);
				long remainingBalance = toHundredths(card.getCredits()) + toHundredths(card.getBonus()) + toHundredths(card.getCourtesy())
						+ toHundredths(card.getCreditPlus()) - price;
				long remainingGames = (card.getGames().compareTo("") == 0) ? 0 : Long.parseLong(card.getGames());

				// The play is kept on the device first, so it is not lost when the server cannot
				// take it now.
				GamePlay gamePlay = new GamePlay(prefHandler.getSharedPreferenceValue(12), Utilities.convertToDBDateFormat(new Date()), card.getCardNumber(),
						price, used[0], used[1], used[2], used[3], 0, 0, remainingBalance, remainingGames);
				gamePlay.save(getApplicationContext(), loginId);
				String result = getResources().getString(R.string.gamePlayedMessage, card.getCardNumber(), formatHundredths(price),
						formatHundredths(used[0]), formatHundredths(used[1]), formatHundredths(used[2]), formatHundredths(used[3]));
				try {
					gamePlay.transmitGamePlay(getApplicationContext(), new Server(GameActivity.this), (int) Thread.currentThread().getId());
				} catch (GamePlay.GamePlayException e) {
					result += "\n" + getResources().getString(R.string.gamePlayNotSentMsg) + e.getMessage();
				}
				return result;
			} catch (Exception e) {
				return getResources().getString(R.string.gameRefusedMessage, cardNumber, "" + e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			((TextView) findViewById(R.id.labelGameResult)).setText(result);
			try {
				if (cardReader != null && !devEnv.isCardReaderAdyen())
					cardReader.startCardSearch();
			} catch (InvalidCardReaderRequestException e) {
				new TalreroAlertDialog(GameActivity.this, getResources().getString(R.string.CardReadCaption), "" + e.getMessage()).show();
			}
		}
	}

	/**
	 * Sends the saved plays the server has not yet taken, oldest first, stopping at the first
	 * one it does not take (it is tried again at the next sync).
	 */
	private class SyncGamePlaysTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... param) {
			try {
				GamePlayDataSource gpDataSource = new GamePlayDataSource(getApplicationContext());
				gpDataSource.open();
				long playsToSend = Math.min(gpDataSource.TotalGPToTransmit(), syncBatchSize);
				gpDataSource.close();
				long gpIdLast = -1;
				for (int i = 0; i < playsToSend && Utilities.isNetworkAvailable(GameActivity.this); i++) {
					GamePlay gamePlay = new GamePlay();
					gamePlay.retrieveGamePlay(getApplicationContext(), gpIdLast);
					gpIdLast = gamePlay.getGPId();
					gamePlay.transmitGamePlay(getApplicationContext(), new Server(GameActivity.this), (int) Thread.currentThread().getId());
				}
			} catch (Exception e) {
				// the plays left are counted on the Game settings screen and sent at the next sync
				e.printStackTrace();
			}
			return null;
		}
	}
}
