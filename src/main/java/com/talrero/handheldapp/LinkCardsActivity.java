/*
 * Lets the operator link child cards to the parent card whose id arrives in the launching intent.
 * Card reads come either from the configured reader, which calls handleCardNumber by reflection,
 * or from NFC tag intents routed through onNewIntent and resolveIntent. handleCardNumber stops the
 * card search and runs FetchCardDetailsAsynkTask, whose result puts the card number into a table
 * row and keeps the server card id as that EditText's tag. The link button gathers the filled rows
 * into Card objects, and LinkChildToParentAsynkTask sends the parent id and the child ids to the
 * web service. The card search is restarted in onResume and after each lookup, and stopped in
 * onPause.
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
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.HFI2CCardReaderWriter;
import com.talrero.parafaithhlibrary.card.HFNFCCardReader;
import com.talrero.parafaithhlibrary.card.LFESWCardReader;
import com.talrero.parafaithhlibrary.card.LFWedgeCardReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class LinkCardsActivity extends FoundationActivity implements View.OnClickListener {
	/**
	 * Chosen in onCreate from the device environment; it stays null when the environment fails to
	 * load or reports an invalid reader type.
	 */
	CardReader cardReader;
	DeviceEnvironment devEnv;
	PreferencesHandler prefHandler;
	/**
	 * Cancelled in onPause only when isReadWrite is true.
	 */
	TimerTask loadValuesTask;
	
	boolean isReadWrite = false;
	/**
	 * Taken from the launching intent's "parentCardId" extra and sent as the first argument of the
	 * link request.
	 */
	String parentCardId;
	
	/**
	 * These static NFC fields are filled by setupIntent, which runs only for the HF NFC reader;
	 * onResume and onPause check mAdapter for null before using them.
	 */
	private static NfcAdapter mAdapter;
	private static PendingIntent mPendingIntent;
	private static IntentFilter[] mFilters;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linkcardscreen);	
		
		// The launching intent must carry extras, because getExtras returns null otherwise and
		// this line then throws.
		parentCardId = this.getIntent().getExtras().getString("parentCardId");
		
		// Any thread that has no handler of its own passes its uncaught exceptions to
		// TopExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		prefHandler = new PreferencesHandler(this);
		
		// When construction fails, devEnv stays null, so the else branch below also shows the
		// reader-usage dialog after this one.
		try{
			devEnv = new DeviceEnvironment(this.getApplicationContext());
		}catch(DeviceEnvironment.DeviceEnvironmentException e){
			TalreroAlertDialog cardScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardScreenSetupCaption), getResources().getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
			cardScreenDBox.show();
		}
			
		
		if(devEnv != null && devEnv.isCardReaderTypeValid()){
			if(devEnv.isCardReaderLFWedge()){
				cardReader = new LFWedgeCardReader();
			}else if(devEnv.isCardReaderLFESW()){
				cardReader = new LFESWCardReader();
			}else if(devEnv.isCardReaderHFNFC()){
				cardReader = new HFNFCCardReader();
				// Only the NFC reader needs foreground dispatch, because its tags arrive as
				// intents instead of through the reflective callback.
				setupIntent();
			}else if(devEnv.isCardReaderHFI2C()){
				cardReader = new HFI2CCardReaderWriter();
			}else{
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), getResources().getString(R.string.CardReaderStartupMsg));
				cardReaderValidationDBox.show();
				return;
			}
			
			// The reader calls back through reflection, so handleCardNumber and
			// handleCardSearchProgress must stay public, keep these names and take a single
			// String; otherwise getMethod throws NoSuchMethodException, which is only printed.
			try{
				Class[] cardNumberParameterTypes = {String.class};
				Method cardNumberHandler = LinkCardsActivity.class.getMethod("handleCardNumber", cardNumberParameterTypes);
				cardReader.setCardNumberRetrievedMethod(cardNumberHandler, this);
				
				Class[] cardSearchParameterTypes = {String.class};
				Method cardSearchHandler = LinkCardsActivity.class.getMethod("handleCardSearchProgress", cardSearchParameterTypes);
				cardReader.setCardNumberReadProgressMethod(cardSearchHandler, this);
				
				cardReader.startCardSearch();				
			}catch(CardReader.InvalidCardReaderRequestException ex){
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), getResources().getString(R.string.CardReaderStartupMsg) +" "+ ex.getMessage());
				cardReaderValidationDBox.show();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			
		}else{
			TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption), getResources().getString(R.string.CardReaderUsageMsg));
			cardReaderValidationDBox.show();
		}	
		
		// On the unknown-reader path above, onCreate returns before reaching this point, so none
		// of these buttons get listeners and the table is not built.
		Button initiateParentChildCardLinking = (Button) findViewById(R.id.initiateParentChildCardLinking);
		initiateParentChildCardLinking.setOnClickListener(this);
		
		Button goBackFromLinkScreen = (Button) findViewById(R.id.goBackFromLinkScreen);
		goBackFromLinkScreen.setOnClickListener(this);
		
		Button btnAddRowTochildrenDetailsTableinLinkCardScreen = (Button) findViewById(R.id.addRowTochildrenDetailsTableinLinkCardScreen);
		btnAddRowTochildrenDetailsTableinLinkCardScreen.setOnClickListener(this);
		
		//Create Table row with form entry		
		createChildInfoEntryTable();
	}
	
	/**
	 * Rebuilds the table with the header at index 0 and one blank entry row. Every other method
	 * starts row loops at index 1 and reads the card number from column 2.
	 */
	private void createChildInfoEntryTable(){
		TableLayout tableLayout = (TableLayout) findViewById(R.id.childCardDetailsEntryTableInLinkCardScreen);
		tableLayout.removeAllViews();
		TableRow.LayoutParams tableRowHeadderLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TableRow tableHeadderRow = new TableRow(this);
		tableHeadderRow.setLayoutParams(tableRowHeadderLayoutParams);
		
		tableHeadderRow.addView(createRowHeadderTextViewObject("NAME"));
		tableHeadderRow.addView(createRowHeadderTextViewObject("AGE"));
		tableHeadderRow.addView(createRowHeadderTextViewObject("CHILD CARD NO"));
		
		tableLayout.addView(tableHeadderRow, 0);
		
		addRowToTable("", "");
	}
	
	
	/**
	 * With an empty cardNumber, as from the add-row button, this always appends a blank row. With
	 * a number, it rejects a duplicate, then fills the single row or the first row whose card
	 * field is empty, and appends a new row only when every card field is filled. Example: the
	 * header, a row holding "1234" and an empty row; card "5678" goes into the empty row and
	 * nothing is appended.
	 */
	private void addRowToTable(String cardNumber, String cardId){
		
		TableLayout tableLayout = (TableLayout) findViewById(R.id.childCardDetailsEntryTableInLinkCardScreen);	
		if(!cardNumber.toString().equals("")){
			if(isCardAlreadyEntered(tableLayout, cardNumber)){
				TalreroAlertDialog cardEnteredAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.ChildCardNumberAlreadyEnteredCaption), getResources().getString(R.string.ChildCardNumberAlreadyEnteredMsg));
				cardEnteredAlertDBox.show();
				return;
			}
		}		
	
		// A child count of 2 means the header plus one entry row.
		if(tableLayout.getChildCount() == 2){
			TableRow row = (TableRow) tableLayout.getChildAt(1);
			EditText cardNoRead = (EditText) row.getChildAt(2);
			if(cardNoRead.getText().toString().equals("")){
				if(!cardNumber.toString().equals("")){
					row = (TableRow) tableLayout.getChildAt(1);
					((EditText) row.getChildAt(2)).setText(cardNumber);
					((EditText) row.getChildAt(2)).setTag(cardId);
					return;
				}
								
			}
		}		
			
		if(!cardNumber.toString().equals("")){
			if(fillAnyEmptyRow(tableLayout, cardNumber, cardId) == true){
				return;
			}
		}
		
		// The column order name, age, card number matches the indexes 0, 1 and 2 that the other
		// methods read.
		TableRow row = new TableRow(this);		
		row.setGravity(Gravity.CENTER);
		
		EditText childName = new EditText(this);
		childName.setMinWidth(400);
		EditText childAge = new EditText(this);
		childAge.setInputType(InputType.TYPE_CLASS_NUMBER);
		EditText childCardNo = new EditText(this);
		childCardNo.setMinWidth(400);
		
		// The number is written only when both the number and the id are non-empty, so a number
		// with an empty id produces a row whose card field is blank.
		if(!cardNumber.toString().equals("")){
			if(!cardId.toString().equals("")){
				childCardNo.setText(cardNumber);
				childCardNo.setTag(cardId);
			}			
		}
		
		applyEffectsToTextView(childName);
		applyEffectsToTextView(childAge);
		applyEffectsToTextView(childCardNo);
		
		row.addView(childName);
		row.addView(childAge);
		row.addView(childCardNo);
		
		tableLayout.addView(row, tableLayout.getChildCount());
	}
	
	/**
	 * Scans the entry rows for a card field whose text equals cardNumber. A count of 1 means only
	 * the header exists, so the result is false.
	 */
	private Boolean isCardAlreadyEntered(TableLayout tableLayout, String cardNumber){
		Boolean isCardEntered = false;		
			
		if(tableLayout.getChildCount() != 1){
			for(int i=1; i<tableLayout.getChildCount(); i++){
				TableRow row = (TableRow) tableLayout.getChildAt(i);
				EditText cardNoRead = (EditText) row.getChildAt(2);
				if(cardNoRead.getText().toString().equals(cardNumber)){
					isCardEntered = true;
					break;
				}
			}
		}
		return isCardEntered;
	}
	
	/**
	 * Writes the number and the id tag into the first row whose card field is empty. Returns true
	 * only when such a row was found.
	 */
	private Boolean fillAnyEmptyRow(TableLayout tableLayout, String cardNumber, String cardId){
		Boolean isRowEmpty = false;
		if(tableLayout.getChildCount() != 1){
			for(int i=1; i<tableLayout.getChildCount(); i++){
				TableRow row = (TableRow) tableLayout.getChildAt(i);
				EditText cardNoRead = (EditText) row.getChildAt(2);
				if(cardNoRead.getText().toString().equals("")){
					((EditText) ((TableRow) tableLayout.getChildAt(i)).getChildAt(2)).setText(cardNumber);
					((EditText) ((TableRow) tableLayout.getChildAt(i)).getChildAt(2)).setTag(cardId);
					isRowEmpty = true;
					break;
				}
			}
		}
		return isRowEmpty;
	}
	
	/**
	 * Builds a bold, centred header cell and underlines the whole label by spanning from 0 to its
	 * length.
	 */
	private TextView createRowHeadderTextViewObject(String textToDisplay){
		TextView textViewField = new TextView(this);
		SpannableString underLinedString = new SpannableString(textToDisplay);		 
		underLinedString.setSpan(new UnderlineSpan(), 0, underLinedString.length(), 0);		 
		textViewField.setText(underLinedString);
		textViewField.setGravity(Gravity.CENTER);
		textViewField.setTypeface(null, Typeface.BOLD);
		textViewField.setPadding(10, 5, 10, 5);
		textViewField.setTextSize(17);
		return textViewField;
	}
	
	private void applyEffectsToTextView(TextView view){
		
		view.setGravity(Gravity.CENTER);		
		view.setPadding(10, 0, 10, 0);
		view.setTextSize(17);
	}
	
	/**
	 * Restarts the search when the reader has stopped, for example after onPause. For NFC it then
	 * enables foreground dispatch so that tag intents reach this activity while it is in front.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onResume(){
		try {
			if(cardReader != null && cardReader.getCardReaderStatus() == false)
				cardReader.startCardSearch();
		} catch (CardReader.InvalidCardReaderRequestException e) {
			
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.cardReaderErrorGoHome) + e.getMessage());
			cardReaderResultDBox.show();			
		}		
		super.onResume();
		if(devEnv != null && devEnv.isCardReaderHFNFC()){
			if(mAdapter != null)
				mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
		}
	}
	
	/**
	 * If devEnv is null, the resulting exception is caught by the general catch and its message is
	 * shown in a dialog.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		try {			
			if(devEnv.isCardReaderHFNFC()){
				resolveIntent(intent);
			}
		} catch (Exception ex){
			TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), ex.getMessage());
			cardReaderResultDBox.show();
			
		}
	}
	
	/**
	 * Blocks the UI thread for 500 ms before stopping the search. Every exception in both blocks
	 * is ignored, so a null cardReader does not stop super.onPause from running in the second
	 * block.
	 */
	@Override
	public void onPause(){
		try {
			Thread.sleep(500);			
			if(cardReader.getCardReaderStatus() == true)
				cardReader.stopCardSearch();
			
			if(isReadWrite){
				if(loadValuesTask != null)
					loadValuesTask.cancel();
			}
			
		} catch (Exception e) {}
		// Disabling dispatch here mirrors its enabling in onResume; dispatch must be turned off
		// before the activity leaves the foreground.
		try {
			super.onPause();
			if(devEnv != null && devEnv.isCardReaderHFNFC()){
				if(mAdapter != null)
					mAdapter.disableForegroundDispatch(this);			
			}		
		} catch (Exception e) {}				
	}
	
	/**
	 * Handles only ACTION_TAG_DISCOVERED intents. The tag id is turned into a string, and its
	 * first 8 characters are passed on as the card number.
	 */
	@SuppressLint("InlinedApi")
	public void resolveIntent(Intent intent) throws CardReader.InvalidCardReaderRequestException {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
		    Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		    String cardNumberStrg = "";
		   
		    byte[] tagNumber = tagFromIntent.getId();
		   
		   
		    try{
	    		cardNumberStrg = Utilities.byte2HexStringFixedLength(tagNumber, tagNumber.length, this);		    		
	    		
	    		if(cardNumberStrg != null && cardNumberStrg.compareTo("") != 0){
	    			// substring throws when the string has fewer than 8 characters; the catch
	    			// below shows that message in a dialog.
	    			String result = cardNumberStrg.substring(0, 8);
	    			handleCardNumber(result);
	    		}
		    }catch(Exception e){
		    	TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.nfc_card_read), e.getMessage());
				cardReaderValidationDBox.show();
		    }
		}
	}
	
	/**
	 * Called by the reader through reflection or by resolveIntent. A number whose length differs
	 * from the reader's expected length shows an invalid-length dialog, and no lookup starts.
	 */
	@SuppressLint("InlinedApi")
	public void handleCardNumber(String cardNumber) {		
		
		if(cardNumber.length() == cardReader.getCardNumberLength()){			
			playButtonSound();
			
			try{
				// The search stops before the lookup starts, so no further reads arrive while the
				// fetch is in flight. It restarts once the fetch completes.
				cardReader.stopCardSearch();
			
				try {
					// Preference slot 0 holds the login id. If reading it fails, the exception is
					// swallowed and no lookup runs, so the search stays stopped until the next
					// onResume.
					String loginId = prefHandler.getSharedPreferenceValue(0);					
					FetchCardDetailsAsynkTask fetchCardDetailsAsynkTask = new FetchCardDetailsAsynkTask();
					fetchCardDetailsAsynkTask.execute(cardNumber, loginId);
					
				} catch (PreferencesHandler.SavePreferencesException e) {}
				
			}catch(CardReader.InvalidCardReaderRequestException e){
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadStopCardThreadCaption), e.getMessage());
				cardReaderValidationDBox.show();
			}
			
						
		}else{				
			TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.CardReadInvalidLength) +" "+cardNumber);
			cardReaderValidationDBox.show();		
		}
	} 
	
	/**
	 * Shows each progress message from the reader as a short toast.
	 */
	public void handleCardSearchProgress(String cardProgress) {
		Toast.makeText(this, cardProgress, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The PendingIntent reopens this activity with FLAG_ACTIVITY_SINGLE_TOP, so a running instance
	 * gets the tag through onNewIntent instead of a new instance being created. The only filter is
	 * for ACTION_TAG_DISCOVERED.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setupIntent() {
		mAdapter = NfcAdapter.getDefaultAdapter(this);
	    mPendingIntent = PendingIntent.getActivity(
	        this, 0, 
	        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	    IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
	    mFilters = new IntentFilter[] {techFilter};
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.link_cards, menu);
		return true;
	}
	
	/**
	 * Actions are chosen by the clicked view's id: link the filled rows, go to CardActivity, or
	 * append a blank row.
	 */
	@Override
	public void onClick(View v) {		
		switch(v.getId()){
			case R.id.initiateParentChildCardLinking:
				ArrayList<Card> childrenInfoList = new ArrayList<Card>();
				childrenInfoList = getEnteredChildreInfoFromTable();
				LinkChildToParentAsynkTask linkChildToParentAsynkTask = new LinkChildToParentAsynkTask();
				linkChildToParentAsynkTask.execute(parentCardId, childrenInfoList);				
				break;
			case R.id.goBackFromLinkScreen:
				// Going back starts CardActivity instead of finishing this activity.
				Intent intent = new Intent(this, CardActivity.class);
				this.startActivity(intent);
				break;
			case R.id.addRowTochildrenDetailsTableinLinkCardScreen:
				addRowToTable("", "");
				break;
		}
	}
	
	/**
	 * Collects only the rows whose card field is non-empty. The card id comes from the field's tag
	 * through String.valueOf, so a number typed by hand has a null tag and becomes "null".
	 * Integer.parseInt in the link task then throws on it, and the error dialog is shown.
	 */
	private ArrayList<Card> getEnteredChildreInfoFromTable(){
		TableLayout tableLayout = (TableLayout) findViewById(R.id.childCardDetailsEntryTableInLinkCardScreen);		
		ArrayList<Card> childrenInfoList = new ArrayList<Card>();
		for(int i=1; i<tableLayout.getChildCount(); i++){
			EditText cardNo = (EditText) ((TableRow) tableLayout.getChildAt(i)).getChildAt(2);
			if(!cardNo.getText().toString().equals("")){
				Card childInfo = new Card();
				childInfo.setCustomerName(((EditText) ((TableRow) tableLayout.getChildAt(i)).getChildAt(0)).getText().toString());
				childInfo.setCustomerAge(((EditText) ((TableRow) tableLayout.getChildAt(i)).getChildAt(1)).getText().toString());
				childInfo.setCardNumber(((EditText) ((TableRow) tableLayout.getChildAt(i)).getChildAt(2)).getText().toString());
				childInfo.setCardId(String.valueOf(((EditText) ((TableRow) tableLayout.getChildAt(i)).getChildAt(2)).getTag()));
				childrenInfoList.add(childInfo);
			}
		}			
		
		return childrenInfoList;
	}
	
	/**
	 * Shows the text of the response's linkParentToChildResult property.
	 */
	public void handleLinkParentToChildResponse(SoapObject response){
		TalreroAlertDialog linkingResponseAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.linkingResult), response.getProperty("linkParentToChildResult")+"");
		linkingResponseAlertDBox.show();
	}
	
	/**
	 * Takes the parent id and the list of Card objects as its two Object arguments and returns the
	 * SOAP response, or null on failure.
	 */
	class LinkChildToParentAsynkTask extends AsyncTask<Object, String, SoapObject>{        	

    	TalreroAlertDialog asynkTaskAlertDBox;   
		private ArrayList<Card> childrenCardInfoList;
		protected SoapObject doInBackground(Object... objparams) {
			
			SoapObject linkChildToParentResponse = null;
			String parentCardId = (String) objparams[0];			
			childrenCardInfoList = (ArrayList<Card>) objparams[1];
			 
			try{				
				Server server = new Server(LinkCardsActivity.this);
				// Each child id is added as an "int" property, in the order the rows appear in the
				// table.
				SoapObject childCardNumbers = new SoapObject(server.getWsdlTargetNamespace(), "ChildCardId");
				
				for(Card currCard:childrenCardInfoList){
					childCardNumbers.addProperty("int", Integer.parseInt(currCard.getCardId()));
				}
				
				// LinkedHashMap keeps insertion order, so parentCardID is sent before ChildCardId.
				LinkedHashMap<String, Object> linkParentChildParams = new LinkedHashMap<String, Object>(); 				
				linkParentChildParams.put("parentCardID", parentCardId);
				linkParentChildParams.put("ChildCardId", childCardNumbers);
				linkChildToParentResponse = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server, "linkParentToChild", "http://cardservice.example/linkParentToChild", linkParentChildParams, null);				
			}catch(Exception e){
				// The dialog is only built here on the background thread; onPostExecute shows it
				// on the UI thread when the response is null.
				asynkTaskAlertDBox = new TalreroAlertDialog(LinkCardsActivity.this, getResources().getString(R.string.exceptionDuringServerCall),  getResources().getString(R.string.exceptionTitle) + e.getMessage());
				linkChildToParentResponse = null;				
			}	
			
			return linkChildToParentResponse;
		}
		   
		public void onPostExecute(SoapObject response) {
			if(response != null){
				handleLinkParentToChildResponse(response);
			}else{
				asynkTaskAlertDBox.show();
			}
		}
	}
	
	/**
	 * Each property of the response is a pair whose first item is a name and whose second is a
	 * value. The loop acts only on the first pair named "CardID": a value of "-1" shows the
	 * invalid-card dialog, and any other value becomes the row's tag. Example: ("CardID", "42")
	 * calls addRowToTable(cardNumber, "42").
	 */
	public void handleFetchCardDetailsResponse(SoapObject responseFromWS, String cardNumber){
		for(int i=0; i<responseFromWS.getPropertyCount(); i++){
			SoapObject cardDetails = (SoapObject) responseFromWS.getProperty(i);				
			if(cardDetails.getProperty(0).toString().compareTo("CardID") == 0){
				if(!cardDetails.getProperty(1).toString().equals("-1")){				
					addRowToTable(cardNumber, cardDetails.getProperty(1).toString());
					break;
				}else{
					TalreroAlertDialog invalidCardAlertDBox = new TalreroAlertDialog(this, getResources().getString(R.string.tappedInvalidCardCaption), getResources().getString(R.string.tappedInvalidCardMsg));
					invalidCardAlertDBox.show();
					break;
				}
			}
		}
	}
	
	/**
	 * Takes the card number and the login id, checks the network first, and leaves the response
	 * null with an error dialog prepared when there is no network or the call throws.
	 */
	class FetchCardDetailsAsynkTask extends AsyncTask<String, String, SoapObject>{
	    	
	    	TalreroAlertDialog asynkTaskAlertDBox;   
			/**
			 * Kept in a field so that onPostExecute can pass the number on with the response.
			 */
			String cardNumber;		
			
			// params: card number, login id
			protected SoapObject doInBackground(String... objparams) {	
				SoapObject responseFromWS = null;
				cardNumber = (String) objparams[0];
				String loginId = (String) objparams[1];
				ArrayList<NameValuePair> cardDetailsFetchParams = new ArrayList<NameValuePair>();    	    	      
				cardDetailsFetchParams.add(new BasicNameValuePair("cardNumber", cardNumber));
				cardDetailsFetchParams.add(new BasicNameValuePair("loginId", loginId));	
				
				if(Utilities.isNetworkAvailable(LinkCardsActivity.this)){
					try{
						
						Server server = new Server(LinkCardsActivity.this);
			    		responseFromWS = (SoapObject) ServerCallHandler.performServerWSCall(server, "GetCardDetails", "http://cardservice.example/GetCardDetails", cardDetailsFetchParams);		    		
			    		
					}catch(Exception invalidWebServiceCallException){						
						asynkTaskAlertDBox = new TalreroAlertDialog(LinkCardsActivity.this, getResources().getString(R.string.exceptionDuringServerCall),  getResources().getString(R.string.exceptionTitle) + invalidWebServiceCallException.getMessage());
			    	}			 
				}else{
					asynkTaskAlertDBox = new TalreroAlertDialog(LinkCardsActivity.this, getResources().getString(R.string.networkUnavailableCaption),  getResources().getString(R.string.networkUnavailableMsg));
				}
				
				return responseFromWS;
			}
			   
			/**
			 * The search is restarted first, whatever the result, which balances the stop in
			 * handleCardNumber.
			 */
			public void onPostExecute(SoapObject response) {
				try {
					if(cardReader != null && cardReader.getCardReaderStatus() == false)
						cardReader.startCardSearch();
				} catch (CardReader.InvalidCardReaderRequestException e) {
					TalreroAlertDialog cardReaderResultDBox = new TalreroAlertDialog(LinkCardsActivity.this, getResources().getString(R.string.CardReadCaption), getResources().getString(R.string.cardReaderErrorGoHome) + e.getMessage());
					cardReaderResultDBox.show();
				}
				if(response != null){
					handleFetchCardDetailsResponse(response, cardNumber);
				}else{
					asynkTaskAlertDBox.show();
				}
			}
		}

	@Override
	public void onBackPressed(){
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}
}
