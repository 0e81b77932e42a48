/*
 * Shows one card's purchase history as a table of text cells. onCreate reads the caller class and
 * a check-balance flag from the launching intent, then starts a background task that fills the
 * shared purchaseList from the server and reports "OK" or an error message. That message returns
 * on the UI thread to handlePurchaseDetailsFetch, which either rebuilds the grid or shows an
 * alert. The go-back handler either reopens the caller or returns the card number as this
 * activity's result.
 */
package com.talrero.handheldapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.card.purchase.PurchaseList;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;

public class PurchaseActivity extends FoundationActivity 
{

	private PreferencesHandler prefHandler;
	private PurchaseList purchaseList;
	/**
	 * Activity reopened by handlePurchaseGoBack when checkBalanceDialogFlag is false; it is
	 * CardActivity if reading the extras fails.
	 */
	private Class<?> callerClass;
	/**
	 * When true, going back finishes with a result instead of starting a new activity.
	 */
	private boolean checkBalanceDialogFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchasescreen);
		prefHandler = new PreferencesHandler(getApplicationContext());
		try
		{
			callerClass = Class.forName(this.getIntent().getExtras().getString("Caller"));
			checkBalanceDialogFlag= this.getIntent().getExtras().getBoolean("CheckBalance"); 
		}
		catch (Exception ex) 
		{
			callerClass = CardActivity.class;
		}
		purchaseList = new PurchaseList();
		handlePurchaseDetailsDisplay();
	}

	//To create a text cell for a table row
	private TextView createTextViewObject(String textToDisplay,int width,int colorToAssign) 
	{
		TextView textViewField = new TextView(this);
		textViewField.setText(textToDisplay);
		textViewField.setTextColor(colorToAssign);
		textViewField.setWidth(width);
		textViewField.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
		return textViewField;
	}

	//To create a text cell for a table row from a width in fractional pixels
	private TextView createTextViewObject(String textToDisplay,float width,int colorToAssign) 
	{
		// Rounds to the nearest pixel, so 157.5 becomes 158 and 315.0 becomes 315.
		return createTextViewObject(textToDisplay,Math.round(width),colorToAssign);
	}

	public void handlePurchaseDetailsDisplay()
	{
		try
		{
			FetchPurchaseDetailsTask purchaseDetailsTask = new FetchPurchaseDetailsTask();
			// The parameter order matters: doInBackground reads param[0] as the card number and
			// param[1] as the login id. A preference read that throws is caught below and shown as
			// an alert.
			purchaseDetailsTask.execute(prefHandler.getSharedPreferenceValue(5),prefHandler.getSharedPreferenceValue(0));
			TextView cardDetailsText=(TextView) findViewById(R.id.labelPurchaseCardDetails);
			// The label is set right away, while the fetch is still running.
			cardDetailsText.setText(getResources().getString(R.string.cardNumber) + " " + prefHandler.getSharedPreferenceValue(5));
		}
		catch(Exception ex)
		{
			TalreroAlertDialog purchasesFetchDBox = new TalreroAlertDialog(this,getResources().getString(R.string.PurchasesFetchCaption),
					ex.getMessage());
			purchasesFetchDBox.show();
		}

	}

	private void handlePurchaseDetailsFetch(String resultOfServerCall) 
	{
		try
		{
			// A null result, which happens when the background exception had no message, throws
			// here and lands in the catch.
			if(resultOfServerCall.compareTo("OK")==0)
			{
				TableLayout trxGridLayout = (TableLayout) findViewById(R.id.tableLayoutPurchaseGrid);
				// Clears earlier rows so a repeated fetch does not stack a second header and
				// duplicate lines.
				trxGridLayout.removeAllViews();
				TableRow headerTrxTableRow = new TableRow(this);
				// Pixels per one dp, kept as a float. At density 2.0 this is 2, so a 210
				// column is 420 px. At density 1.5 it is 1.5, so a 210 column is 315 px.
				float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()); 
				int colorOfGrid = Color.rgb(200,0,0);

				//To create a header field in a table
				headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.loginTime),dip*210,colorOfGrid));
				headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.productName),dip*210,colorOfGrid));
				headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.variableAmount),dip*100,colorOfGrid));
				headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.cardCreditsHeader),dip*100,colorOfGrid));
				headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.cardBonusHeader),dip*100,colorOfGrid));
				headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.cardCourtesyHeader),dip*120,colorOfGrid));
				headerTrxTableRow.addView(createTextViewObject(getResources().getString(R.string.cardTicketsHeader),dip*120,colorOfGrid));
				TableLayout.LayoutParams tableRowHdrLayoutParams = new TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT);
				tableRowHdrLayoutParams.setMargins(5, 10, 5, 0);
				trxGridLayout.addView(headerTrxTableRow,tableRowHdrLayoutParams); 

				TalreroFormatter talreroFormatter = new TalreroFormatter(this);

				// An empty list leaves only the header row.
				for (int i = 0; i< purchaseList.size(); i++) 
				{
					TableRow lineTrxTableRow = new TableRow(this);
					lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatDateTime(talreroFormatter.convertFromDBDateFormat(purchaseList.getPurchase(i).getPurchaseDate())),dip*210,colorOfGrid));
					lineTrxTableRow.addView(createTextViewObject(purchaseList.getPurchase(i).getProductName(),dip*210,colorOfGrid));
					// Double.parseDouble throws on a non-numeric field, so the loop stops at that
					// purchase with only the earlier rows shown, and the catch raises an alert.
					lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.valueOf(Double.parseDouble(purchaseList.getPurchase(i).getAmount()))),dip*100,colorOfGrid));
					lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.valueOf(Double.parseDouble(purchaseList.getPurchase(i).getCredits()))),dip*100,colorOfGrid));
					lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.valueOf(Double.parseDouble(purchaseList.getPurchase(i).getBonus()))),dip*100,colorOfGrid));
					lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.valueOf(Double.parseDouble(purchaseList.getPurchase(i).getCourtesy()))),dip*100,colorOfGrid));
					lineTrxTableRow.addView(createTextViewObject(talreroFormatter.formatAmount(Double.valueOf(Double.parseDouble(purchaseList.getPurchase(i).getTickets()))),dip*120,colorOfGrid));
					TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT);
					tableRowLayoutParams.setMargins(5, 2, 5, 0);
					trxGridLayout.addView(lineTrxTableRow,tableRowLayoutParams); 
				}
			}
			else
				throw new Exception(resultOfServerCall);
		}
		catch(Exception ex)
		{
			// While the activity is closing, the error is only logged so that no dialog is opened
			// on a window that is going away.
			if(isFinishing())
			{
				Log.i("isFinishing", "isFinishing");
			}
			else
			{
				TalreroAlertDialog purchasesFetchDBox = new TalreroAlertDialog(this,getResources().getString(R.string.PurchasesWSCallCaption),""+ex.getMessage());
				purchasesFetchDBox.show();
			}
		}	
	}

	public void handlePurchaseGoBack(View currentView)
	{
		playButtonSound();
		if(checkBalanceDialogFlag == false)
		{
			Intent intent = new Intent(this, callerClass);
			startActivity(intent);
		}
		else if(checkBalanceDialogFlag == true)
		{
			// The launching intent is reused as the result. If the preference read fails,
			// RESULT_OK is still sent, just without the card number.
			Intent intent = getIntent();
			try {
				intent.putExtra(Intent.EXTRA_TEXT, prefHandler.getSharedPreferenceValue(5));
			} catch (PreferencesHandler.SavePreferencesException e) {
				e.printStackTrace();
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() 
	{
		// super is not called, so the hardware back key never closes the screen. Leaving goes
		// through handlePurchaseGoBack.
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,getResources().getString(R.string.BackButtonCaption),getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}



	/**
	 * This is an inner class, so it writes the activity's purchaseList directly. onPostExecute
	 * runs only after doInBackground returns, so the list is complete before it is read.
	 */
	private class FetchPurchaseDetailsTask extends AsyncTask <String,String,String>
	{
		@Override
		protected String doInBackground(String... param)
		{
			String statusMessage = "OK";
			String cardNumber = param[0];
			String loginId = param[1];
			try
			{
				// This runs off the UI thread, so it must not touch views. Any failure becomes the
				// returned message instead of propagating.
				purchaseList.FetchPurchaseList(new Server(PurchaseActivity.this),cardNumber,loginId);
			}
			catch (Exception ex) 
			{
				statusMessage = ex.getMessage();
			}
			return statusMessage;
		}
		@Override
		protected void onPostExecute(String result)
		{
			// The result is passed on unchanged. Any string other than "OK" is treated as an error
			// text to display.
			handlePurchaseDetailsFetch(result);
		}
	}
}
