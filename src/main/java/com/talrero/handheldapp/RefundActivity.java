/*
 * Drives a card refund screen: on creation it fetches the card's refund details and refundable
 * games on a background task, then fills the amount labels and builds a checkbox grid of games.
 * The amount field is checked on focus loss and again before a refund by validateRefundAmount,
 * which either accepts a checked game or splits the entered amount across credit plus, credits and
 * deposit, in that order, storing the split in fields. The refund button then starts a second
 * background task that reads those fields and the checkboxes and sends either a game refund or a
 * card refund. The returned string decides whether the success or the failure display is shown.
 * Both tasks skip the server when the device reports a card reader that can write.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard.CardGames;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment.DeviceEnvironmentException;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter.TalreroFormatException;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler.SavePreferencesException;
import com.talrero.parafaithhlibrary.framework.Server;

import java.util.List;

public class RefundActivity extends FoundationActivity {
    
	/**
	 * Portion of the entered amount taken from refundable credit plus; set by validateRefundAmount
	 * and sent by PerformRefundTask when no game is checked.
	 */
	private double totalCPRefund;
	/**
	 * Portion taken from refundable credits once credit plus is used up.
	 */
	private double totalCreditRefund = 0;
	/**
	 * Portion taken from refundable deposit once credit plus and credits are both used up.
	 */
	private double totalDepositRefund = 0;
	/**
	 * Entered amount as parsed by validateRefundAmount; sent only on the game-refund path.
	 */
	private double totalRefundAmount = 0;
	/**
	 * Assigned as a ReadOnlyCard in FetchRefundDetailsTask; the rest of the class casts it back to
	 * ReadOnlyCard and reads it only after that fetch has run.
	 */
	private Card card;
	private PreferencesHandler prefHandler;
	private DeviceEnvironment devEnvironment;
	
	/**
	 * Carries a user-facing message out of validateRefundAmount; the callers show getMessage() in
	 * an alert dialog.
	 */
	public class RefundAmountException extends Exception {
		private static final long serialVersionUID = 1L;

		public RefundAmountException() {
	    }
	    public RefundAmountException(String excepMessage) {
	        super(excepMessage);
	    }
	}
	
	// This class does the server call
		private class PerformRefundTask extends AsyncTask<String, String, String> {
			
			/**
			 * Takes card number, login id, MAC id and remarks, in that order, and returns a status
			 * string. A game refund is chosen when any game checkbox is checked, otherwise a card
			 * refund. Any exception is turned into the returned text rather than propagated.
			 */
			protected String doInBackground(String... param) {
				String statusMessage ;
				
				String cardNumber = (String)param[0];
				String loginId = (String)param[1];
				String macAddress =  (String)param[2];
				String refundRemarks = (String)param[3];
				// -1 means no game transaction is selected and selects the card-refund branch
				// below.
				int refundTrxId = -1; 
				
				try {
					List<CardGames> refundGamesList = ((ReadOnlyCard)card).cardGamesToRefund();
					if (refundGamesList != null) {
						// Stops at the first checked box. Checkbox ids are the cardGamesId values
						// assigned when the grid was built, so findViewById finds them here.
						for (int i=0; i<refundGamesList.size() && refundTrxId == -1;i++) {
							final CheckBox cardGameMatchingTrxIdCheckBox = (CheckBox) findViewById(refundGamesList.get(i).getCardGamesId());
							if (cardGameMatchingTrxIdCheckBox != null && cardGameMatchingTrxIdCheckBox.isChecked()) {
								refundTrxId = refundGamesList.get(i).getTransactionId();
							}
						}
					} 

					if (devEnvironment.isCardReaderWriteCapable() == false) {
							if (refundTrxId != -1) {
								// Game refund: sends the whole entered amount with the selected
								// transaction id.
								statusMessage = ((ReadOnlyCard) card).refundCardGames(new Server(RefundActivity.this), cardNumber, loginId, macAddress, totalRefundAmount,
										refundTrxId, refundRemarks);
							} else {
								// Card refund: sends the deposit, credit and credit plus split
								// computed by the last validateRefundAmount call.
								statusMessage = ((ReadOnlyCard) card).refundCard(new Server(RefundActivity.this), cardNumber, loginId, macAddress, totalDepositRefund,
										totalCreditRefund, totalCPRefund, refundRemarks);
							}
					}
					else {
						// Refunds are only sent from devices whose card reader cannot write;
						// otherwise this message is returned and no server call is made.
						statusMessage = getResources().getString(R.string.readWriteCardCantBeRefunded);
					}
				} catch (Exception Ex) {
					statusMessage = Ex.toString() + getResources().getString(R.string.messageIs) + Ex.getMessage(); 
				}	
				return statusMessage;
			}

			/**
			 * Runs on the UI thread once doInBackground returns, so handleRefundServerCall can
			 * update views.
			 */
			protected void onPostExecute(String result) {
				RefundActivity.this.handleRefundServerCall(result);
			}
		}
		
// This class does the server call
	private class FetchRefundDetailsTask extends AsyncTask<String, String, String> {
		
		/**
		 * Loads the card and its refund and game details using card number, login id and MAC id.
		 * It returns "OK" only when nothing failed; handleRefundDetailsServerCall needs that exact
		 * text to fill the screen.
		 */
		protected String doInBackground(String... param) {
			String statusMessage = "OK";
			
			String cardNumber = (String)param[0];
			String loginId = (String)param[1];
			String macAddress =  (String)param[2];
			
			try {
					if (devEnvironment.isCardReaderWriteCapable() == false) {
						// Replaces any earlier card object, so the refund fields always describe
						// the card last fetched.
						card = new ReadOnlyCard(new Server(RefundActivity.this), loginId, cardNumber);
						((ReadOnlyCard)card).getRefundDetails(new Server(RefundActivity.this), loginId, cardNumber, macAddress);
						((ReadOnlyCard)card).getRefundGamesDetails(new Server(RefundActivity.this), loginId, cardNumber, macAddress);
					} else {
						statusMessage = getResources().getString(R.string.readWriteCardCantBeRefunded);
				}
			}
			catch (Exception Ex) {
				// The exception message becomes the result and is later shown in the error dialog.
				statusMessage = Ex.getMessage();
			}	
			return statusMessage;
		}

		protected void onPostExecute(String result) {
	    	RefundActivity.this.handleRefundDetailsServerCall(result);
	    }
	    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
			// The application context is captured before super.onCreate and is used for
			// preferences and device environment setup.
			final Context context = getApplicationContext();
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.refundscreen);
		    
		    prefHandler = new PreferencesHandler(context);
			try {
				// On failure a dialog is shown but onCreate carries on, leaving devEnvironment
				// unassigned.
				devEnvironment = new DeviceEnvironment(context);
			} catch (DeviceEnvironmentException e) {
				TalreroAlertDialog refundScreenDBox = new TalreroAlertDialog(this,getResources().getString(R.string.RefundScreenCaption), 
						getResources().getString(R.string.CardDevEnvFailureMessage) + e.getMessage());
				refundScreenDBox.show();
			}
			
			try {
				// Preference key 7 enables the refund button only when its value is exactly "Y";
				// if reading it throws, the button keeps its layout default.
				Boolean refundCardButtonStatus = prefHandler.getSharedPreferenceValue(7).toString().equals("Y");
				final Button refundCardButton  = (Button)findViewById(R.id.refundCardButton);
				refundCardButton.setEnabled(refundCardButtonStatus);
			}
			catch (SavePreferencesException e) {
					
			}
			
			// Starts the fetch and hides the refund fields until the fetch result arrives.
			handleRefundDetailsDisplay();
	}
	
	/**
	 * Any result containing "SUCCESS" counts as success. The refund button is then hidden and the
	 * amount field disabled, so no second refund can be started from this screen. Any other result
	 * is shown as it stands in the failure dialog.
	 */
	private void handleRefundServerCall(String resultOfServerCall) {
		
    	final TextView cardDetailsText  = (TextView)findViewById(R.id.labelRefundStatus);
	    if (resultOfServerCall.contains("SUCCESS")) {    
	    	final Button refundCardButton  = (Button)findViewById(R.id.refundCardButton);
	    	refundCardButton.setVisibility(View.GONE);
	    	
	    	final EditText labelRefundCardValue = (EditText)findViewById(R.id.labelRefundCardValue);
	    	labelRefundCardValue.setEnabled(false);
	    	
	    	cardDetailsText.setText(getResources().getString(R.string.CardRefundSuccess));
	    
	    	TalreroAlertDialog cardRefundDBox = new TalreroAlertDialog(this, 
                			getResources().getString(R.string.CardRefundStatusCaption), 
                			getResources().getString(R.string.CardRefundSuccessMsg));
	    	cardRefundDBox.show();
	    }	    	    	
	    	else {
	    		cardDetailsText.setText(getResources().getString(R.string.CardRefundFailed));
	    		
	    		TalreroAlertDialog cardRefundDBox = new TalreroAlertDialog(this, 
                        getResources().getString(R.string.CardRefundStatusCaption), resultOfServerCall);
                cardRefundDBox.show();
	    	}	        
    }
    
    /**
     * Builds one grid cell: the width is rounded to whole pixels, and the text size is fixed at
     * 17sp.
     */
    private TextView createTextViewObject(String textToDisplay, float width, int colorToAssign) {
    	
    	TextView textViewField = new TextView(this);
	    textViewField.setText(textToDisplay);
	    textViewField.setTextColor(colorToAssign);
	    textViewField.setWidth(Math.round(width));
	    
	    textViewField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
	    
	    return textViewField;
    	
    }
	
    /**
     * Fills the refund screen from card only when the fetch result is exactly "OK". Any other
     * result, and any exception raised while filling, such as a deposit, credit or credit plus
     * string that fails Double.parseDouble, ends in the catch below. There the status label shows
     * the error and a dialog shows the message.
     */
    private void handleRefundDetailsServerCall(String resultOfServerCall) {
		
		try {
			if (resultOfServerCall.compareTo("OK") == 0) {
				final TalreroFormatter talreroFormatter = new TalreroFormatter(this);
				
				final TextView cardDetailsText  = (TextView)findViewById(R.id.labelRefundStatus);
				cardDetailsText.setText(getResources().getString(R.string.RefundCardDetailsFetchedStatus));

		    	final TextView cardDetailsText1  = (TextView)findViewById(R.id.labelRefundCardDepositValue);
		    	cardDetailsText1.setText(talreroFormatter.formatAmount(Double.parseDouble(card.getDeposit())));
		    	
		    	final TextView cardDetailsText2  = (TextView)findViewById(R.id.labelRefundCardDepositRefundAmt);
		    	cardDetailsText2.setText(talreroFormatter.formatAmount(card.getRefundableDeposit()));
		    	
		    	final TextView cardDetailsText3  = (TextView)findViewById(R.id.labelRefundCardCreditsValue);
		    	cardDetailsText3.setText(talreroFormatter.formatAmount(Double.parseDouble(card.getCredits())));
		    	
		    	final TextView cardDetailsText4  = (TextView)findViewById(R.id.labelRefundCardCreditsRefundAmount);
		    	cardDetailsText4.setText(talreroFormatter.formatAmount(card.getRefundableCredits()));
		    	
		    	final TextView cardDetailsText5  = (TextView)findViewById(R.id.labelRefundCardCreditPlusValue);
		    	cardDetailsText5.setText(talreroFormatter.formatAmount(Double.parseDouble(card.getCreditPlus())));
		    	
		    	final TextView cardDetailsText6  = (TextView)findViewById(R.id.labelRefundCardCreditPlusRefundAmount);
		    	cardDetailsText6.setText(talreroFormatter.formatAmount(card.getRefundableCreditPlus()));
		    	
		    	final TextView cardDetailsText7  = (TextView)findViewById(R.id.labelRefundCardTotal);
		    	cardDetailsText7.setTextColor(Color.MAGENTA);
		    	cardDetailsText7.setTypeface(null, Typeface.BOLD );
		    	
		    	final EditText refundValueEditText = (EditText)findViewById(R.id.labelRefundCardValue);
		    	// Limits typed input to digits, dot, comma and space; parseAmount still decides
		    	// whether the text is a valid amount.
		    	refundValueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789., "));
		    	refundValueEditText.setTextColor(Color.MAGENTA);
		    	refundValueEditText.setTypeface(null, Typeface.BOLD );
		    	
		    	// The amount can only be edited when the card allows a partial refund; otherwise
		    	// the prefilled total is the only amount that can be refunded.
		    	if (card.isPartialRefundAllowed()) {
		    		refundValueEditText.setEnabled(true);
		    	}
		    	else {
		    		refundValueEditText.setEnabled(false);
		    	}
		    	refundValueEditText.setText(talreroFormatter.formatAmount(card.getTotalRefund()));
		    	
		    	final RelativeLayout refundScreenLayout  = (RelativeLayout)findViewById(R.id.relativeLayoutRefundFields);
		    	// Shows the fields hidden by handleRefundDetailsDisplay. Since this runs in
		    	// onPostExecute, it comes after that hide.
		    	refundScreenLayout.setVisibility(View.VISIBLE);
		    	
		    	final TableLayout refundGamesLayout = (TableLayout)findViewById(R.id.tableLayoutRefundGamesGrid);
		    	
				if (((ReadOnlyCard)card).gamesToRefundExists()) {
					// Clears the grid first so that a repeated fetch does not append duplicate
					// rows.
					refundGamesLayout.removeAllViews();
					
					final TableRow headerTrxTableRow = new TableRow(this);
					// dip is the pixel count of one density-independent pixel; column widths are
					// given in dp and multiplied by it, for example 60*dip on a 2.0 density screen
					// gives 120 pixels.
					float dip = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
					TableLayout.LayoutParams tableRowHdrLayoutParams = new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
					// These margins are also reused for the blank footer row added below.
					tableRowHdrLayoutParams.setMargins(20,10,20,10);
					headerTrxTableRow.addView(createTextViewObject(" ", 40*dip, Color.rgb(200,0,0)));
					headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.RefundGameTrxId), 60*dip, Color.rgb(200,0,0)));
					headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.RefundGameGameProfileName), 160*dip, Color.rgb(200,0,0)));
					headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.RefundGameGameName), 160*dip, Color.rgb(200,0,0)));
					headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.RefundGameQuantity), 80*dip, Color.rgb(200,0,0)));
					headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.RefundGameBalance), 80*dip, Color.rgb(200,0,0)));
					refundGamesLayout.addView(headerTrxTableRow, tableRowHdrLayoutParams);
					
					List<CardGames> refundGamesList = ((ReadOnlyCard)card).cardGamesToRefund();
					for (int i=0; i< refundGamesList.size(); i++) {
						final TableRow lineTrxTableRow = new TableRow(this);
						
						final CheckBox refundGamesSelectCheckBox = new CheckBox(this);
						// The game's cardGamesId becomes the checkbox view id. PerformRefundTask,
						// validateRefundAmount and the click handler look boxes up by that id.
						refundGamesSelectCheckBox.setId(refundGamesList.get(i).getCardGamesId());
						
						refundGamesSelectCheckBox.setOnClickListener(new View.OnClickListener() {
						 	// Keeps the selection to one transaction. The clicked box's
						 	// transaction id is looked up, every box with that id takes the
						 	// clicked state, and checking a box clears all the others. For
						 	// example, with rows for transactions 10, 10 and 11, checking either
						 	// 10 box checks both and clears the 11 box, while unchecking it clears
						 	// both 10 boxes and leaves 11 unchanged.
						 	public void onClick(View view) {
						 		final int idOfCheckBox = ((View)view).getId();
						 		final List<CardGames> refundGamesList = ((ReadOnlyCard)card).cardGamesToRefund();
						 		boolean cardGameRowFound = false; 
								int cardGameTrxId = -1;
					 			// Find the game row of the clicked checkbox
					 			for (int i=0; i<refundGamesList.size() && cardGameRowFound == false;i++) {
									if (idOfCheckBox == refundGamesList.get(i).getCardGamesId()) {
										cardGameRowFound = true;
										cardGameTrxId = refundGamesList.get(i).getTransactionId();
									}
					 			}
						 		
						 		// Set the values
						 		final boolean currentCheckBoxStatus = ((CheckBox)view).isChecked();
						 		// If the clicked id matches no game row, nothing changes.
						 		if (cardGameRowFound == true) {
						 			for (int i=0; i<refundGamesList.size();i++) {
						 				final CheckBox cardGameMatchingTrxIdCheckBox = (CheckBox) findViewById(refundGamesList.get(i).getCardGamesId());
						 				if (cardGameTrxId == refundGamesList.get(i).getTransactionId()) {
						 					cardGameMatchingTrxIdCheckBox.setChecked(currentCheckBoxStatus);
						 				}
						 				else {
							 				if (currentCheckBoxStatus == true) {
							 					cardGameMatchingTrxIdCheckBox.setChecked(false);
							 				}
							 			}
						 			}
						 		}	
							 }
						});
						
						// Width 0 with weight 1 lets the checkbox column take the row's leftover
						// space; the text cells have fixed widths.
						refundGamesSelectCheckBox.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
						lineTrxTableRow.addView(refundGamesSelectCheckBox);
						lineTrxTableRow.addView(createTextViewObject(String.valueOf(refundGamesList.get(i).getTransactionId()), 80*dip, Color.rgb(200,0,0)));
						lineTrxTableRow.addView(createTextViewObject(refundGamesList.get(i).getGameProfileName(), 140*dip, Color.rgb(200,0,0)));
						lineTrxTableRow.addView(createTextViewObject(refundGamesList.get(i).getGameName(), 140*dip, Color.rgb(200,0,0)));
						lineTrxTableRow.addView(createTextViewObject(String.valueOf(refundGamesList.get(i).getGamesLoaded()), 80*dip, Color.rgb(200,0,0)));
						lineTrxTableRow.addView(createTextViewObject(String.valueOf(refundGamesList.get(i).getGamesBalance()), 80*dip, Color.rgb(200,0,0)));
						TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(
								TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
						tableRowLayoutParams.setMargins(20,5,20,5);
						refundGamesLayout.addView(lineTrxTableRow, tableRowLayoutParams);
					}
					final TableRow footerStatementRow = new TableRow(this);
					// An empty row that adds spacing below the last game.
					footerStatementRow.addView(createTextViewObject("", 40*dip, Color.rgb(0,0,0)));
					refundGamesLayout.addView(footerStatementRow, tableRowHdrLayoutParams);
				}
			} else {
				// A non-"OK" result is rethrown so that it reaches the same error display as a
				// failure while filling the screen.
				throw new Exception(resultOfServerCall);
			}
		} catch (Exception e) {
			final TextView cardDetailsText  = (TextView)findViewById(R.id.labelRefundStatus);
	    	cardDetailsText.setText(getResources().getString(R.string.ErrorFetchingRefundCardDetails));
	    	TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, getResources().getString(R.string.RefundServerCheckCaption), ""+e.getMessage());
	    	talreroAlertDialog.show();
		}
    }
	
	/**
	 * Parses the amount field and, when no game is checked, splits it. Credit plus is used first,
	 * then credits, then deposit. With refundable credit plus 5, credits 10 and deposit 20: 3
	 * gives credit plus 3; 12 gives 5 and 7; 35 gives 5, 10 and 20; 30 fails with deposit 15; 40
	 * fails as more than the card holds; 0 or less fails.
	 */
	public void validateRefundAmount() throws RefundAmountException, TalreroFormatException{
		
		final EditText refundValueEditText = (EditText)findViewById(R.id.labelRefundCardValue);
		final TalreroFormatter talreroFormatter = new TalreroFormatter(this);
		
		double refundValue;
		try {
			refundValue = talreroFormatter.parseAmount(refundValueEditText.getText().toString());
		} catch (Exception e) {
			// Any parse failure is reported with one fixed message, whatever the cause.
			throw new RefundAmountException(getResources().getString(R.string.invalidRefundAmtFormat));
		} 
		
		List<CardGames> refundGamesList = ((ReadOnlyCard)card).cardGamesToRefund();
		if (refundGamesList != null) {
			for (int i=0; i<refundGamesList.size();i++) {
				final CheckBox cardGameMatchingTrxIdCheckBox = (CheckBox) findViewById(refundGamesList.get(i).getCardGamesId());
				// The parsed amount is stored on each pass, so it is updated whenever at least one
				// game row exists.
				totalRefundAmount = refundValue;
				if (cardGameMatchingTrxIdCheckBox!= null && cardGameMatchingTrxIdCheckBox.isChecked()) {
					// With a game checked, the split below is skipped and the last computed split
					// values stay as they were.
					return;
				}
			}
		}
		
		boolean statusFlag = true;
		String retMessage = "";
		// Starts each split from zero so that values from an earlier entry do not carry over.
		totalCPRefund = totalCreditRefund =  totalDepositRefund = 0;
		if (refundValue > 0) {
			double refundValueCalc = talreroFormatter.round(refundValue - card.getRefundableCreditPlus());
			// Greater than zero means the amount exceeds the refundable credit plus, so all of it
			// is taken and the rest moves on to credits. Zero or less means the whole amount fits
			// in credit plus.
			if (refundValueCalc > 0) {
				refundValueCalc = talreroFormatter.round(refundValueCalc - card.getRefundableCredits());
				totalCPRefund = talreroFormatter.round(card.getRefundableCreditPlus());
				if (refundValueCalc > 0) {
					refundValueCalc = talreroFormatter.round(refundValueCalc - card.getRefundableDeposit());
					totalCreditRefund = card.getRefundableCredits();
					if (refundValueCalc > 0) {
						statusFlag = false;
						retMessage = getResources().getString(R.string.RefundAmountGreaterThanCardAmount);
						totalDepositRefund = card.getRefundableDeposit();
					} else if (refundValueCalc < 0) {
						statusFlag = false;
						retMessage = getResources().getString(R.string.depositPartialRefundFailed);
						// Adding the negative remainder gives the used deposit: for a deposit of
						// 20 and a remainder of -5, that is 15.
						totalDepositRefund = talreroFormatter.round(card.getRefundableDeposit() + refundValueCalc);
					} else {
						totalDepositRefund = card.getRefundableDeposit();
					}
				} else {
					// The remainder is zero or negative here, so adding it to the refundable
					// credits gives the used part: for credits of 10 and a remainder of -3, that
					// is 7.
					totalCreditRefund = talreroFormatter.round(card.getRefundableCredits() + refundValueCalc);
				}
			} else {
				totalCPRefund = refundValue;
			}
		} else {
			statusFlag = false;
			retMessage =  getResources().getString(R.string.invalidRefundAmount);
		}
		
		// The split is written to the refund labels, unformatted, before any error is thrown, so
		// the user also sees the figures for a rejected amount.
		final TextView refundTextViewField = (TextView)findViewById(R.id.labelRefundCardCreditPlusRefundAmount);
		refundTextViewField.setText(String.valueOf(totalCPRefund));
		
		final TextView refundTextViewField1 = (TextView)findViewById(R.id.labelRefundCardCreditsRefundAmount);
		refundTextViewField1.setText(String.valueOf(totalCreditRefund));
		
		final TextView refundTextViewField2 = (TextView)findViewById(R.id.labelRefundCardDepositRefundAmt);
		refundTextViewField2.setText(String.valueOf(totalDepositRefund));
		
    	if (statusFlag == false) {
			throw new RefundAmountException(retMessage);
		}
	}
	
	/**
	 * Starts the fetch with card number (preference 5), login id (preference 0) and MAC id, then
	 * sets the labels and the validation listener. Any exception in these steps is dropped, and
	 * the refund fields are still hidden below.
	 */
	public void handleRefundDetailsDisplay() {
	    	
	    try {
		    	
	    	FetchRefundDetailsTask refundDetailsTask = new FetchRefundDetailsTask();
			refundDetailsTask.execute(prefHandler.getSharedPreferenceValue(5),
			  prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId());
			
	    	final TextView cardDetailsText  = (TextView)findViewById(R.id.labelRefundCardDetails);
	    	cardDetailsText.setText(getResources().getString(R.string.cardNumber) + " "+
	    			prefHandler.getSharedPreferenceValue(5));
	    	
	    	final TextView cardDetailsText1  = (TextView)findViewById(R.id.labelRefundStatus);
	    	cardDetailsText1.setText(getResources().getString(R.string.FetchCardDetails));

		    final EditText refundValueEditText = (EditText)findViewById(R.id.labelRefundCardValue);
		    refundValueEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    public void onFocusChange(View v, boolean hasFocus){
			        // Validation runs only when the amount field loses focus; any error appears as
			        // a dialog and focus is not held back.
			        if (!hasFocus) {
			        	try
                        {
                            validateRefundAmount();
                        } catch (Exception rex) {
                            TalreroAlertDialog cardRefundDBox = new TalreroAlertDialog(RefundActivity.this,
                                    getResources().getString(R.string.RefundAmountMsg),
                                    rex.getMessage());
                            cardRefundDBox.show();	                            
                        }			        	
			        }
			    }
			});
	    } catch (Exception e) {
	    	
	    }
	    final RelativeLayout refundScreenLayout  = (RelativeLayout)findViewById(R.id.relativeLayoutRefundFields);
    	refundScreenLayout.setVisibility(View.GONE);
	    	
	}
	
	/**
	 * Clears preference keys 5, 171 and 126 and then opens CardActivity. FLAG_ACTIVITY_CLEAR_TOP
	 * removes the activities above CardActivity when it is already in the task. A failure of the
	 * first two writes, or of the start, shows the preferences failure dialog.
	 */
	public void handleRefundGoBack(View currentView) {
    	playButtonSound();
    	try {
			prefHandler.saveSharedPrefProperty(5, "");
			prefHandler.saveSharedPrefProperty(171, "");
			clearRegisterdCustomerIdFromSharedPreference();
	    	Intent i= new Intent();
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setClassName("com.talrero.handheldapp",
					"com.talrero.handheldapp.CardActivity");
			startActivity(i);
	    } catch (Exception e) {
	    	TalreroAlertDialog cardRefundDBox = new TalreroAlertDialog(this, 
                    getResources().getString(R.string.RefundBackPreferCaption),
                    getResources().getString(R.string.FailurePreferencesMsg));
            cardRefundDBox.show();	
		}
    }
	
	/**
	 * Validates before anything is sent, so an invalid amount shows its message and no refund task
	 * is started. The remarks field is passed as the fourth task parameter.
	 */
	public void handleRefund(View currentView) {
    		
    	    playButtonSound();
	    	try {
	    		validateRefundAmount();
	    		//Perform Refund here
		    	PerformRefundTask refundDetailsTask = new PerformRefundTask();
		    	refundDetailsTask.execute(prefHandler.getSharedPreferenceValue(5), 
		    		prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId(),
		    		((EditText)findViewById(R.id.labelRefundRemarksValue)).getText().toString());
	    				
	    	} catch (Exception rex) {
	    		TalreroAlertDialog cardRefundDBox = new TalreroAlertDialog(this, 
                        getResources().getString(R.string.CardRefundStatusCaption), rex.getMessage());
                cardRefundDBox.show();
	        }
	}
	
	/**
	 * super.onBackPressed is not called, so the hardware back key only shows this dialog and does
	 * not leave the screen.
	 */
	@Override
    public void onBackPressed() {
        
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.BackButtonCaption), 
                getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }
	
	/**
	 * Clears preference key 126; a failure is ignored, so going back is never blocked by it.
	 */
	private void clearRegisterdCustomerIdFromSharedPreference(){
		try{
			prefHandler.saveSharedPrefProperty(126, "");
		}catch (Exception e) {
			
		}
	}
}
