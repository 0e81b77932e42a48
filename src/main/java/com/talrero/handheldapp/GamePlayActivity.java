/*
 * Shows the game plays for the card whose number is stored in preferences, as a table with a
 * header row. onCreate works out where the back button should lead, then starts
 * FetchGamePlayDetailsTask. That task fills the shared gamePlayList on a worker thread and hands a
 * status string to handleGamePlayDetailsFetch on the UI thread. handleGamePlayDetailsFetch
 * rebuilds the grid, or shows an alert dialog when the status is not "OK". handleGamePlayGoBack
 * either starts callerClass again or finishes with a result, depending on checkBalanceDialogFlag.
 */
package com.talrero.handheldapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.card.gameplay.GamePlayList;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;

/**
 * This class is used to show game play details.
 * 
 */
public class GamePlayActivity extends FoundationActivity{

	/**
	 * Activity that handleGamePlayGoBack starts when no result is to be returned. It falls back to
	 * CardActivity when the extras cannot be read.
	 */
	private Class<?> callerClass = null ;
	private PreferencesHandler prefHandler; 
	private GamePlayList gamePlayList ;
	/**
	 * Set from the "CheckBalance" extra; it stays false when reading the extras fails before this
	 * assignment.
	 */
	private boolean checkBalanceDialogFlag;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gameplayscreen);
		prefHandler = new PreferencesHandler(getApplicationContext());

		try 
		{
			callerClass = Class.forName(getIntent().getExtras().getString("Caller")) ;
			checkBalanceDialogFlag = getIntent().getExtras().getBoolean("CheckBalance");
		}
		catch (Exception e)
		{
			callerClass = CardActivity.class;
		}

		// Created before the task starts, so the worker thread fills this same instance that
		// handleGamePlayDetailsFetch later reads.
		gamePlayList = new GamePlayList();
		handleGamePlayDetailsDisplay(); 
	}

	
	private TextView createTextViewObject(String textToDisplay, int width, int colorToAssign)
	{
		TextView textViewField = new TextView(this);
		textViewField.setText(textToDisplay);
		textViewField.setTextColor(colorToAssign);
		textViewField.setWidth(width);
		// Size is in sp, so the text scales with the user's font setting, while the width passed
		// in is raw pixels.
		textViewField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);  
		return textViewField;
	}
	
	/**
	 * This method will do the call to fetch the game play details by creating FetchGamePlayDetailsTask asynctask.
	 */
	public void handleGamePlayDetailsDisplay()
	{
		try
		{
			FetchGamePlayDetailsTask gamePlayDetailsTask = new FetchGamePlayDetailsTask();
			// The two preference values become param[0] (cardNumber) and param[1] (loginId) in
			// doInBackground. If reading either one throws, the task never starts and only the
			// dialog below appears.
			gamePlayDetailsTask.execute(prefHandler.getSharedPreferenceValue(5), prefHandler.getSharedPreferenceValue(0));
			
			TextView cardDetailsText = (TextView) findViewById(R.id.labelGamePlayCardDetails);
			cardDetailsText.setText(getResources().getString(R.string.cardNumber) + " " + prefHandler.getSharedPreferenceValue(5));
		}
		catch (Exception ex)
		{
			TalreroAlertDialog gamePlayFetchDBox = new TalreroAlertDialog(
					this, getResources().getString(R.string.GamePlayFetchCaption),
					ex.getMessage());
			gamePlayFetchDBox.show();
		}
	}	

	private void handleGamePlayDetailsFetch(String resultOfServerCall)
	{
		try
		{
			// Any status other than exactly "OK" is treated as error text and rethrown, so success
			// and failure share the single dialog in the catch block.
			if(resultOfServerCall.compareTo("OK") != 0)
		    	throw new Exception(resultOfServerCall);

			TableLayout trxGridLayout = (TableLayout) findViewById(R.id.tableLayoutGamePlayGrid);
			// Clearing first keeps a repeated result from stacking new rows under old ones.
			trxGridLayout.removeAllViews();
			
			TableRow headerTrxTableRow = new TableRow(this);
			
			// Pixels per dp, kept as a float. At density 2.0 a 210 column is 420 px. At density
			// 1.5 it is 315 px after rounding.
			float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			int colorOfGrid = Color.rgb(200, 0, 0);
			headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.loginTime), Math.round(210*dip), colorOfGrid));
			headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.gameNameHeader), Math.round(210*dip), colorOfGrid));
			headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.cardCreditsHeader), Math.round(100*dip), colorOfGrid));
			headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.cardBonusHeader), Math.round(100*dip), colorOfGrid));
			headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.cardCourtesyHeader), Math.round(100*dip), colorOfGrid));
			headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.ticketCountHeader), Math.round(100*dip), colorOfGrid));
			
			TableLayout.LayoutParams tableRowHdrLayoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
		    // The header gets a 10 px top margin and data rows get 2 px, which separates the
		    // header from the first line.
		    tableRowHdrLayoutParams.setMargins(5,10,5,0);
			trxGridLayout.addView(headerTrxTableRow,tableRowHdrLayoutParams);
			TalreroFormatter talreroFormatter = new TalreroFormatter(this);
			
			for(int i = 0 ; i < gamePlayList.size() ; i++)
			{	
				TableRow lineTrxTableRow = new TableRow(this);

				// The play date arrives in the server's database format and is parsed to a date
				// before being formatted for display.
				lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatDateTime(talreroFormatter.convertFromDBDateFormat(gamePlayList.getGamePlay(i).getPlayeDate())), Math.round(210*dip), colorOfGrid));
				lineTrxTableRow.addView(createTextViewObject(gamePlayList.getGamePlay(i).getGameName(), Math.round(210*dip), colorOfGrid));
				// Amounts arrive as strings. A value that is not a number throws
				// NumberFormatException, which ends the loop: rows already added stay visible and
				// the dialog is shown.
				lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.parseDouble(gamePlayList.getGamePlay(i).getCredits())), Math.round(100*dip), colorOfGrid));
				lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.parseDouble(gamePlayList.getGamePlay(i).getBonus())), Math.round(100*dip), colorOfGrid));
				lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.parseDouble(gamePlayList.getGamePlay(i).getCourtesy())), Math.round(100*dip), colorOfGrid));
				lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.parseDouble(gamePlayList.getGamePlay(i).getTickets())), Math.round(100*dip), colorOfGrid));
			    
				TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
			    tableRowLayoutParams.setMargins(5,2,5,0);
			    trxGridLayout.addView(lineTrxTableRow,tableRowLayoutParams);
			}
		}
		catch (Exception e)
		{
			TalreroAlertDialog gamePlaysFetchDBox = new TalreroAlertDialog(
					this, getResources().getString(R.string.GamePlaysFetchWSCallCaption),
					e.getMessage()+"");
			gamePlaysFetchDBox.show();
		}
	}

	/**
	 * Function gets called from the XML on button click
	 * @param currentView
	 */
	public void handleGamePlayGoBack(View currentView)
	{
		playButtonSound();
		// When false, a fresh instance of callerClass is started. When true, the launching intent
		// is reused to carry the card value back as EXTRA_TEXT with RESULT_OK, and this screen
		// finishes.
		if(checkBalanceDialogFlag == false){
			Intent intent = new Intent(this,callerClass);		
			startActivity(intent);
		}else if(checkBalanceDialogFlag == true){
			Intent intent = getIntent();
			try {
				intent.putExtra(Intent.EXTRA_TEXT,prefHandler.getSharedPreferenceValue(5));
			} catch (PreferencesHandler.SavePreferencesException e) {
				// If reading the preference fails, the result is still set and the screen still
				// finishes, just without EXTRA_TEXT.
				e.printStackTrace();
			}
			setResult(RESULT_OK,intent);
			finish();
		}
	}
	
	/**
	 * super is not called, so the back key only shows the dialog and never closes the screen.
	 */
	@Override
	public void onBackPressed()
	{
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(
				this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	/**
	 * This class is used to make asynchronous call to fetch the game play details 
	 *
	 */
	private class FetchGamePlayDetailsTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground (String... param){

			// "OK" is the exact success marker that handleGamePlayDetailsFetch compares against.
			String statusMessage = "OK";

	        String cardNumber = param[0];
			String loginId = param[1];

			try
			{         
				// Runs off the UI thread. A missing network becomes the returned status text
				// instead of a crash.
				if (!Utilities.isNetworkAvailable(GamePlayActivity.this))
				{
					throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
				}

				Server mainServer = new Server(GamePlayActivity.this);

				// Mutates gamePlayList on the worker thread; the UI reads it only after
				// onPostExecute, which comes after this method returns.
				gamePlayList.FetchGamePlayList(mainServer, cardNumber, loginId);
			}
			catch(Exception ex)
			{
				statusMessage = ex.getMessage();
	        }
			return statusMessage;
		}		
		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread, which is why the grid can be built directly from here.
			handleGamePlayDetailsFetch(result);
		}
	}	

}
