/*
 * Shows the game plays recorded for a card read on the handheld and lists them in a table.
 * onCreate uses DeviceEnvironment to pick one of four CardReader implementations and registers
 * handleCardNumber and handleCardSearchProgress with it by reflection. NFC tags arrive instead
 * through foreground dispatch, handled by onNewIntent and resolveIntent. Each accepted card number
 * stops the search and starts FetchCardGameDetailsAsynkTask, which calls the GetGamePlays web
 * service with the card number and a stored login. handleGetGamePlayResponse turns the SOAP reply
 * into GamePlay objects, and createGameInfoTable rebuilds the table from them; onResume and
 * onPause restart and stop the card search around the activity's visibility.
 */
package com.talrero.handheldapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.HFI2CCardReaderWriter;
import com.talrero.parafaithhlibrary.card.HFNFCCardReader;
import com.talrero.parafaithhlibrary.card.LFESWCardReader;
import com.talrero.parafaithhlibrary.card.LFWedgeCardReader;
import com.talrero.parafaithhlibrary.card.gameplay.GamePlay;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class ViewActivities extends FoundationActivity implements View.OnClickListener {

	/**
	 * Cancelled in onPause only while isReadWrite is true.
	 */
	TimerTask loadValuesTask;
	boolean isReadWrite = false;
	/**
	 * Stays null if the environment or reader type check fails, which is why onResume and onPause
	 * test it before use.
	 */
	CardReader cardReader;
	DeviceEnvironment devEnv;
	/**
	 * Static, so these NFC dispatch settings are shared by every instance; only setupIntent
	 * assigns them, and only on the HFNFC path.
	 */
	private static  IntentFilter[] mFilters;
	private static  NfcAdapter mAdapter;
	private static  PendingIntent mPendingIntent;
	PreferencesHandler prefHandler;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewactivitiesscreen);
		// Installed before any reader setup so failures during startup also reach
		// TopExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));	
		prefHandler=new PreferencesHandler(getApplicationContext());
		try {
			devEnv = new DeviceEnvironment(getApplicationContext());
		} catch (DeviceEnvironment.DeviceEnvironmentException e) {
			TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this,
					getResources().getString(R.string.CardScreenSetupCaption),
					getResources().getString( R.string.CardDevEnvFailureMessage) + e.getMessage());
			cardScreenDBox.show();
			// Returning here leaves devEnv and cardReader null and skips the back button listener.
			return;
		}
		if (devEnv.isCardReaderTypeValid()) {
			if (devEnv.isCardReaderLFWedge()) {
				cardReader = new LFWedgeCardReader();
			} else if (devEnv.isCardReaderLFESW()) {
				cardReader = new LFESWCardReader();
			} else if (devEnv.isCardReaderHFNFC()) {
				cardReader = new HFNFCCardReader();
				// Only the NFC reader needs the pending intent and filter used later by
				// enableForegroundDispatch in onResume.
				setupIntent();
			} else if (devEnv.isCardReaderHFI2C()) {
				cardReader = new HFI2CCardReaderWriter();
			} else {
				TalreroAlertDialog cardReaderValidationDBox;
				cardReaderValidationDBox = new TalreroAlertDialog(this, getResources()
						.getString(R.string.CardReaderStartupCaption), getResources()
						.getString(R.string.CardReaderStartupMsg));
				cardReaderValidationDBox.show();
				return;
			}

			// getMethod only finds public methods, so handleCardNumber and
			// handleCardSearchProgress must stay public, keep these names and take one String. If
			// either lookup fails, the NoSuchMethodException catch below ends the block silently,
			// and startCardSearch on this path is never reached.
			try {
				Class[] cardNumberParameterTypes = new Class[1];
				cardNumberParameterTypes[0] = String.class;
				Method cardNumberHandler = ViewActivities.class.getMethod(
						"handleCardNumber", cardNumberParameterTypes);
				cardReader.setCardNumberRetrievedMethod(cardNumberHandler, this);

				Class[] cardSearchParameterTypes = new Class[1];
				cardSearchParameterTypes[0] = String.class;
				Method cardSearchHandler = ViewActivities.class.getMethod(
						"handleCardSearchProgress", cardSearchParameterTypes);
				cardReader.setCardNumberReadProgressMethod(cardSearchHandler,
						this);

				// Searching starts only after both callbacks are registered, so the reader can
				// report progress and numbers as soon as it begins.
				cardReader.startCardSearch();
			} catch (CardReader.InvalidCardReaderRequestException ex) {
				TalreroAlertDialog cardReaderValidationDBox;
				cardReaderValidationDBox = new TalreroAlertDialog(this, getResources()
						.getString(R.string.CardReaderStartupCaption), getResources()
						.getString(R.string.CardReaderStartupMsg) + " " + ex.getMessage());
				cardReaderValidationDBox.show();
			} catch (NoSuchMethodException e) {

			}
		} else {
			TalreroAlertDialog cardReaderValidationDBox;
			cardReaderValidationDBox = new TalreroAlertDialog(this, getResources()
					.getString(R.string.CardReaderStartupCaption), getResources()
					.getString(R.string.CardReaderUsageMsg));
			cardReaderValidationDBox.show();
		}
		Button goBackFromViewActivities = (Button) findViewById(R.id.goBackFromViewActivities);
		goBackFromViewActivities.setOnClickListener(this);

	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {

		TalreroAlertDialog cardReaderResultDBox;
		try {
			// A search that onPause stopped is restarted here; a reader whose status is still true
			// is left alone so it is not started twice.
			if (cardReader != null && !cardReader.getCardReaderStatus()) {
				cardReader.startCardSearch();
			}
		} catch (CardReader.InvalidCardReaderRequestException e) {
			cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(
					R.string.CardReadCaption), getResources().getString(R.string.cardReaderErrorGoHome)
					+ e.getMessage());
			cardReaderResultDBox.show();
		}
		super.onResume();
		// Foreground dispatch lets this visible activity receive tag intents before other apps,
		// and it must be disabled again in onPause.
		if (devEnv != null && devEnv.isCardReaderHFNFC()) {
			if (mAdapter != null)
				mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
		}
	}

        /**
         * Because the pending intent uses FLAG_ACTIVITY_SINGLE_TOP, a discovered tag is delivered
         * here to the running activity instead of a new instance.
         */
        @Override
	public void onNewIntent(Intent intent) {
		TalreroAlertDialog cardReaderResultDBox;
		try {
			if (devEnv.isCardReaderHFNFC()) {
				resolveIntent(intent);
			}
		} catch (Exception ex) {
			cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(
					R.string.CardReadCaption), ex.getMessage());
			cardReaderResultDBox.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Blocks the UI thread for half a second before the reader is stopped.
			Thread.sleep(500);
			if (cardReader != null && cardReader.getCardReaderStatus()) {
				cardReader.stopCardSearch();
			}
			if (isReadWrite) {
				if (loadValuesTask != null) {
					loadValuesTask.cancel();
				}
			}
			if (devEnv.isCardReaderHFNFC()) {
				if (mAdapter != null)
					mAdapter.disableForegroundDispatch(this);
			}
		} catch (Exception ex) {
			//"No Exception handling"
		}
	}

	@SuppressLint("InlinedApi")
	public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException {

		String action = intent.getAction();
		// Only ACTION_TAG_DISCOVERED is handled, matching the single filter built in setupIntent;
		// other actions fall through with no effect.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			byte[] tagNumber = tag.getId();
			try {
				String cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length,this);
				if (cardNumberStrg != null && !cardNumberStrg.equalsIgnoreCase("")) {
					// Keeps the first eight characters of the hex string; for a 14-character
					// string that is its first 8, while a string shorter than 8 throws and is
					// shown by the catch below.
					String result = cardNumberStrg.substring(0, 8);
					handleCardNumber(result);
				}
			} catch (Exception e) {
				TalreroAlertDialog cardReaderValidationDBox;
				cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(
						R.string.nfc_card_read), e.getMessage());
				cardReaderValidationDBox.show();
			}
		}
	}

	/**
	 * Invoked by the card reader through reflection with progress text, which is shown as a short
	 * toast.
	 */
	public void handleCardSearchProgress(String cardProgress) {
		Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT).show();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setupIntent() {
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// The intent targets this same class so tag discoveries come back to this activity rather
		// than launching another screen.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

		mFilters = new IntentFilter[] { techFilter };
	}

	@SuppressLint("InlinedApi")
    	public void handleCardNumber(String cardNumber) {
		TalreroAlertDialog cardReaderValidationDBox;

		// Numbers whose length differs from the reader's configured length are rejected with a
		// dialog, so the eight-character NFC result passes only when that length is 8.
		if (cardNumber.length() == cardReader.getCardNumberLength()) {
			playButtonSound();
			try {
				// Search is stopped before the server lookup so a second read cannot start another
				// request while this one runs.
				cardReader.stopCardSearch();
				EditText labelChildName =(EditText)findViewById( R.id.labelChildNameValueInViewActivities );
				labelChildName.setText(cardNumber);
				try {
					// The preference at index 0 is sent to the service as loginId; a
					// SavePreferencesException means no request is made.
					String login = prefHandler.getSharedPreferenceValue(0);
					FetchCardGameDetailsAsynkTask fetchCardGameDetailsAsynkTask=new FetchCardGameDetailsAsynkTask();
					// Parameters are positional: cardNumber first and login second, as
					// doInBackground reads them.
					fetchCardGameDetailsAsynkTask.execute(cardNumber,login);
				} catch (PreferencesHandler.SavePreferencesException savePreferencesException) {
					TalreroAlertDialog preferenceExceptionAlertDBox = new TalreroAlertDialog(this,getResources().getString(R.string.preferencesExceptionCaption),getResources().getString(R.string.unableToFetchGamPlayInformation) + savePreferencesException.getMessage());
					preferenceExceptionAlertDBox.show();
				}
			} catch (CardReader.InvalidCardReaderRequestException e) {
				cardReaderValidationDBox = new TalreroAlertDialog(this, getResources()
						.getString(R.string.CardReadStopCardThreadCaption), e.getMessage());
				cardReaderValidationDBox.show();
			}
		} else {
			cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(
					R.string.CardReadCaption), getResources().getString(
					R.string.CardReadInvalidLength)
					+ " " + cardNumber);
			cardReaderValidationDBox.show();
		}
	}
	
	private void createGameInfoTable(ArrayList<GamePlay> childGamesList)
	{
		int i;
		TextView textViewField;
		TableRow tableRow ;
		
		if(childGamesList.size() >= 0)
		{
			TableLayout tableLayout = (TableLayout) findViewById(R.id.GameInfoTableInViewActivities);
			// The whole table, header included, is rebuilt on every call so rows from a previous
			// card do not remain.
			tableLayout.removeAllViews();
			TableRow.LayoutParams tableRowHeadderLayoutParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
	
			
			//Set the headers for the table
			TableRow tableHeadderRow = new TableRow(this);
			tableHeadderRow.setLayoutParams(tableRowHeadderLayoutParams);
			tableHeadderRow.addView(createRowHeadderTextViewObject(getResources().getString(R.string.tableGameInfoHeadding_GameName)));
			tableHeadderRow.addView(createRowHeadderTextViewObject(getResources().getString(R.string.tableGameInfoHeadding_Tokens)));
			tableHeadderRow.addView(createRowHeadderTextViewObject(getResources().getString(R.string.tableGameInfoHeadding_Date)));
			// Header goes at index 0, so each game row is inserted at i+1 beneath it.
			tableLayout.addView(tableHeadderRow, 0);
	
	
			for (i = 0; i < childGamesList.size(); i++) {
	
				GamePlay cardInfo = childGamesList.get(i);
				tableRow = new TableRow(this);
				tableRow.setGravity(Gravity.CENTER);
	
				textViewField = new TextView(this);
				// Name and date columns get a 300 pixel minimum width; the tokens column sizes to
				// its content.
				textViewField.setMinWidth(300);
				TextView Tokens = new TextView(this);
				
				TextView date= new TextView(this);
				date.setMinWidth(300);
				textViewField.setText(cardInfo.getGameName());
				Tokens.setText(cardInfo.getCredits());
				date.setText(cardInfo.getPlayeDate());
				applyEffectsToTextView(textViewField);
				textViewField.setGravity(Gravity.LEFT);
				applyEffectsToTextView(Tokens);
				applyEffectsToTextView(date);
				tableRow.addView(textViewField);
				tableRow.addView(Tokens);
				tableRow.addView(date);
				tableLayout.addView(tableRow, i+1);
			}
		}
	}
	private TextView createRowHeadderTextViewObject(String textToDisplay)
	{
		TextView textViewField = new TextView(this);
		SpannableString underLinedString;
		underLinedString = new SpannableString(textToDisplay);
		// The span covers the whole string, from 0 to its length, so the full header text is
		// underlined.
		underLinedString.setSpan(new UnderlineSpan(), 0, underLinedString.length(), 0);
		textViewField.setText(underLinedString);
		textViewField.setGravity(Gravity.CENTER);
		textViewField.setTypeface(null, Typeface.BOLD);
		textViewField.setPadding(10, 5, 10, 5);
		textViewField.setTextSize(18);
		return textViewField;
	}
	
	private void applyEffectsToTextView(TextView textViewField)
	{
		textViewField.setGravity(Gravity.CENTER);
		textViewField.setPadding(10, 0, 10, 0);
		textViewField.setTextSize(18);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_child_activities, menu);
		return true;
	}
	@Override
	public void onBackPressed() {
		TalreroAlertDialog backButtonDBox;
		// Back is replaced by a dialog, so the default behaviour of finishing the activity does
		// not run here.
		backButtonDBox = new TalreroAlertDialog(this,getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.goBackFromViewActivities:
			// Leaves this screen by starting CardActivity as a new activity rather than finishing
			// this one.
			Intent intent = new Intent(this, CardActivity.class);
			startActivity(intent);
			break;
		}

	}
	public void handleGetGamePlayResponse(SoapObject response)
	{
		GamePlay gameInfo;
		ArrayList<GamePlay> gamesList =new ArrayList<>();
		// A reply holding exactly one entry whose GamePlayId is "-1" means no game plays were
		// found; its GameName field carries the message shown to the user and the table is
		// cleared.
		if(response.getPropertyCount()==1 && ((SoapObject)response.getProperty(0)).getProperty("GamePlayId").toString().equals("-1"))
		{
			TableLayout gameInfoTable = (TableLayout) findViewById(R.id.GameInfoTableInViewActivities);
			gameInfoTable.removeAllViews();
			TalreroAlertDialog gameDetailsNotFoundAlertDBox  = new TalreroAlertDialog(this,getResources().getString(R.string.alertCaption),((SoapObject)response.getProperty(0)).getProperty("GameName").toString());
			gameDetailsNotFoundAlertDBox.show();
		}else{
			// Each property of the reply is expected to be a SoapObject describing one game play.
			for(int i =0;i<response.getPropertyCount();i++)
			{
				SoapObject game =(SoapObject)response.getProperty(i);
				gameInfo = new GamePlay();
				try {
					// ksoap2 renders an empty element as "anyType{}", so that text and a missing
					// property (which throws) both become an empty string.
					if (game.getProperty("GameName").toString().equals("anyType{}"))
						gameInfo.setGameName("");
					else
						gameInfo.setGameName(game.getProperty("GameName").toString());
				} catch (Exception e) {
					gameInfo.setGameName("");
				}
				try {
					if (game.getProperty("GamePlayCredits").toString().equals("anyType{}"))
						gameInfo.setCredits("");
					else
						gameInfo.setCredits(game.getProperty("GamePlayCredits").toString());
				} catch (Exception e) {
					gameInfo.setCredits("");
				}
	
				
				try {
					if (game.getProperty("GamePlayDate").toString().equals("anyType{}"))
						gameInfo.setPlayDate("");
					else
						gameInfo.setPlayDate(game.getProperty("GamePlayDate").toString());
				} catch (Exception e) {						
					gameInfo.setPlayDate("");
				}
				
				// An entry is kept when any one of its three fields is non-empty; for example,
				// three entries where one has all fields empty produce two rows.
				if(!gameInfo.getGameName().equals("") ||!gameInfo.getCredits().equals("")||!gameInfo.getPlayDate().equals(""))
					gamesList.add(gameInfo);
			}	
		}
		
		// An empty list leaves the table untouched, so a reply with no usable entries keeps the
		// previous card's rows on screen.
		if(gamesList.size()>0)
			createGameInfoTable(gamesList);
	}
	/**
	 * Runs the web service call off the UI thread and hands the SOAP result back to the activity
	 * in onPostExecute.
	 */
	class FetchCardGameDetailsAsynkTask extends AsyncTask<String, String, SoapObject>
	{
		TalreroAlertDialog asynkTaskAlertDBox;
		@Override
		protected SoapObject doInBackground(String... params) {
			String cardNumber;
			String login;
			// Stays null when the network is unavailable or the call throws, which is what
			// onPostExecute uses to decide between showing results and showing the dialog.
			SoapObject responseFromWS=null;
			cardNumber = params[0];
			login = params[1];

			ArrayList<NameValuePair> getGamePlayParams = new ArrayList<NameValuePair>();
			getGamePlayParams.add(new BasicNameValuePair("cardNumber",cardNumber));
			getGamePlayParams.add(new BasicNameValuePair("loginId",login));

			try {
				// The network is checked first so no call is attempted offline; in that case only
				// the alert is prepared.
				if (Utilities.isNetworkAvailable(ViewActivities.this)) {
				   responseFromWS = ServerCallHandler.performServerWSCall(new Server(ViewActivities.this),"GetGamePlays","http://vendor.example/GetGamePlays",getGamePlayParams);
				} else {
					asynkTaskAlertDBox = new TalreroAlertDialog(ViewActivities.this,getResources().getString(R.string.networkUnavailableCaption),getResources().getString(R.string.networkUnavailableMsg));
				}
				} catch (Exception exception) {
				   asynkTaskAlertDBox = new TalreroAlertDialog(ViewActivities.this,getResources().getString(R.string.exceptionDuringServerCall),getResources().getString(R.string.exceptionTitle) + exception.getMessage());
				}
				return responseFromWS;
			}

		@Override
		public void onPostExecute(SoapObject response) {
			// onPostExecute runs on the UI thread, so the response can update views through
			// handleGetGamePlayResponse.
			if(response !=null)
			{
				handleGetGamePlayResponse(response);
			}
			else
			{
				// The dialog built in doInBackground for the offline or failed-call case is shown
				// here.
				asynkTaskAlertDBox.show();
			}
		}
	}
}
