/*
 * Lets an operator load exactly one kind of value (bonus, tickets or loyalty points) onto the card
 * whose number was stored in preferences. onCreate reads a per-kind maximum for each kind and, on
 * write-capable devices, starts a card reader that calls back into handleCardNumber by reflection;
 * a matching read sets cardRead. handleLoadValuesDetails validates the entry fields, then
 * LoadPointsTask builds a ReadOnlyCard or ReadWriteCard off the UI thread and reports "OK" or an
 * error message to handleLoadValuesServerCall. The config, logout, home and destroy paths stop the
 * card search first when a reader is in use, and the exit button always tries to.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.card.Card;
import com.talrero.parafaithhlibrary.card.CardReader;
import com.talrero.parafaithhlibrary.card.CardReader.InvalidCardReaderRequestException;
import com.talrero.parafaithhlibrary.card.CardReaderWriter;
import com.talrero.parafaithhlibrary.card.HFI2CCardReaderWriter;
import com.talrero.parafaithhlibrary.card.HFNFCCardReader;
import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.card.ReadWriteCard;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter.TalreroFormatException;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;

import java.lang.reflect.Method;

public class LoadPointsActivity extends FoundationActivity {
	
	private String loginId;
	private String macId;
	private String cardNumber;

	private Card card;
	private CardReader cardReader;

	private DeviceEnvironment devEnv;

	/**
	 * Set only by handleCardNumber after a matching card is seen, and cleared again once a
	 * read-write load is submitted.
	 */
	private boolean cardRead = false;

	/**
	 * Per-kind upper limits for a single load, read from preferences in onCreate; each falls back
	 * to 500 when the stored text fails to parse.
	 */
	private double maxBonus;
	private double maxTickets;
	private double maxLoyaltyPoints;
	/**
	 * True only when setupCardReader found a write-enabled, write-capable device with a valid
	 * reader type; it selects ReadWriteCard over ReadOnlyCard and gates the stopCardSearch calls
	 * in the navigation and destroy handlers.
	 */
	private boolean isReadWrite = false;

	private TalreroFormatter talreroFormatter;
	private PreferencesHandler prefHandler;
	
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		context = getApplicationContext();
		super.onCreate(savedInstanceState);
		prefHandler = new PreferencesHandler(context);
		setContentView(R.layout.loadpointsscreen);
		try
		{
			devEnv = new DeviceEnvironment(context);
			// The card number comes from preferences, not from the reader; handleCardNumber only
			// compares reads against it.
			cardNumber = prefHandler.getSharedPreferenceValue(5);
			loginId = prefHandler.getSharedPreferenceValue(0);
			talreroFormatter = new TalreroFormatter(this);
			TextView statusTextField = (TextView) findViewById (R.id.labelLoadPtsStatus);
			statusTextField.setText (getResources().getString(R.string.cardNumber) + " " + cardNumber);
			
			DeviceEnvironment devEnv = new DeviceEnvironment(context);
			this.macId = devEnv.getMacId();
			
			String maxBonusStrg = prefHandler.getSharedPreferenceValue(23);
			
			try 
			{
				// A limit above 5000 shows a warning dialog but is still kept, so a stored "6000"
				// makes maxBonus 6000.0. A format error sets 500 with no dialog. The same pattern
				// repeats for tickets and loyalty points below.
				maxBonus = talreroFormatter.parseAmount(maxBonusStrg);
				if (maxBonus > 5000)
				{
					TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsSetupCaption),
							   getResources().getString(R.string.LoadMaxBonusMsg));
					loadPointsScreenDBox.show();	
				}
			}
			catch (TalreroFormatException e) 
			{
				maxBonus = 500;
			}
			
			String maxTicketsStrg = prefHandler.getSharedPreferenceValue(24);
			
			try 
			{
				maxTickets = talreroFormatter.parseAmount(maxTicketsStrg);
				if (maxTickets > 5000)
				{
					TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsSetupCaption),
							   getResources().getString(R.string.LoadMaxTicketMsg));
					loadPointsScreenDBox.show();
				}
			}
			catch (TalreroFormatException e) 
			{
				maxTickets = 500;
			}
			
			String maxLoyaltyPointsStrg = prefHandler.getSharedPreferenceValue(25);
			
			try 
			{
				maxLoyaltyPoints = talreroFormatter.parseAmount(maxLoyaltyPointsStrg);
				if (maxLoyaltyPoints > 5000)
				{
					TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsSetupCaption),
							   getResources().getString(R.string.LoadMaxLoyaltyMsg));
					loadPointsScreenDBox.show();
				}
			}
			catch (TalreroFormatException e) 
			{
				maxLoyaltyPoints = 500;
			}
			
			// Runs after the limits are set, so they hold even if reader setup fails;
			// setupCardReader catches its own exceptions and shows its own dialogs.
			setupCardReader();				
		}
		catch(Exception e)
		{
			// A failure anywhere above leaves the remaining fields at their defaults, for example
			// cardReader null and isReadWrite false, and only shows this dialog.
			TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsSetupCaption),
					   getResources().getString(R.string.FailedToSetupTheloadPointsScreenMsg));
			loadPointsScreenDBox.show();
		}
	}
	
	/**
	 * Button handler that validates the three entry fields and starts LoadPointsTask for the
	 * single filled one. Each filled field must parse and stay within its maximum, otherwise a
	 * dialog is shown and nothing is loaded.
	 */
	public void handleLoadValuesDetails(View currentView)
	{
		String type = "";
		double value = 0;
		int customerCodeVal = 0;
		int validValues = 0;
			
		EditText textBoxOnScreen = (EditText) (findViewById(R.id.loadBonusEntryField));
		String bonusToLoad = textBoxOnScreen.getText().toString().trim();

		textBoxOnScreen = (EditText) (findViewById(R.id.loadTicketsEntryField));
		String ticketsToLoad = textBoxOnScreen.getText().toString().trim();

		textBoxOnScreen = (EditText) (findViewById(R.id.loadPointsEntryField));
		String loyaltyPointToLoad = textBoxOnScreen.getText().toString().trim();
			
		// Fields are trimmed first, so a field holding only spaces counts as blank; all three
		// blank is rejected.
		if (bonusToLoad.length() == 0 && ticketsToLoad.length() == 0 && loyaltyPointToLoad.length() == 0) 
		{
			TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsValidationCaption),
					   getResources().getString(R.string.InvalidValueMsg));
			loadPointsScreenDBox.show();
		}
		else 
		{
			if (bonusToLoad.length() != 0 ) 
			{
				try 
				{
					double bonusVal = talreroFormatter.parseAmount(bonusToLoad);		
					
					if (bonusVal > maxBonus)
					{
						TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsValidationCaption),
								getResources().getString(R.string.BonusValueExceedsMsg));
						loadPointsScreenDBox.show();
						return;
					}
					// validValues counts the filled fields while type and value keep the last one
					// that passed. With bonus "10" and tickets "5", both pass, validValues becomes
					// 2, and the check below rejects the request.
					validValues++;
					type = "BONUS";
					value = bonusVal;
				}
				catch (TalreroFormatException e) 
				{
					TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsValidationCaption),
							getResources().getString(R.string.BonusValueIncorrectFormatMsg) + " " + getResources().getString(R.string.InvalidValueMsg) + " " + bonusToLoad);
					loadPointsScreenDBox.show();
					return;
				}	
			}

			if (ticketsToLoad.length() != 0)
			{
				try 
				{
					double ticketsVal = talreroFormatter.parseAmount(ticketsToLoad);

					if (ticketsVal > maxTickets) 
					{
						TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsValidationCaption),
								   getResources().getString(R.string.TicketsValueExceedsMaximumMsg));
						loadPointsScreenDBox.show();
						return;
					}
					validValues++;
					type = "TICKETS";
					value = ticketsVal;
				}
				catch (TalreroFormatException e) 
				{
					TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsValidationCaption),
							getResources().getString(R.string.TicketsValueIncorrectFormatMsg) + " " + getResources().getString(R.string.InvalidValueMsg) + " " + ticketsToLoad);
					loadPointsScreenDBox.show();
					return;
				}	
			}
			
			if (loyaltyPointToLoad.length() != 0)
			{
				try 
				{
					double loyaltyPointsVal = talreroFormatter.parseAmount(loyaltyPointToLoad);

					if (loyaltyPointsVal > maxLoyaltyPoints)
					{
						TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsValidationCaption),
								   getResources().getString(R.string.LoyaltyPointValueExceedMsg));
						loadPointsScreenDBox.show();
						return;
					}
					validValues++;
					type = "LOYALTY";
					value = loyaltyPointsVal;
				}
				catch (TalreroFormatException e) 
				{
					TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsValidationCaption),
							getResources().getString(R.string.LoyaltyPointValueIncorrectFormatMsg)+ " " + getResources().getString(R.string.InvalidValueMsg) + " " + loyaltyPointToLoad);
					loadPointsScreenDBox.show();
					return;
				}	
			}
			
			// Only one kind of value may be loaded per request.
			if (validValues > 1)
			{
				TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsValidationCaption),
						getResources().getString(R.string.MultipleItemLoadedMsg));
				loadPointsScreenDBox.show();
				return;
			}

			try 
			{
				// Read-write loads need a physical card read and a numeric customer code; for
				// read-only loads customerCodeVal stays 0 and the task does not use it.
				if (isReadWrite) 
				{
					if (!cardRead) 
					{
						TalreroAlertDialog loadValueValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadValueCaption),
								   getResources().getString(R.string.CardNotReadMsg));
						loadValueValidationDBox.show();
						return;
					}

					try 
					{
						// The customer code is the integer text in preference 15; non-numeric or
						// empty text stops the load with a dialog.
						customerCodeVal = Integer.parseInt(prefHandler.getSharedPreferenceValue(15));
					}
					catch (NumberFormatException e) 
					{
						TalreroAlertDialog customerCodeValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CustomerCodeSetupCaption),
								   getResources().getString(R.string.CardInvalidCustomerCodeMsg));
						customerCodeValidationDBox.show();
						return;
					}
					// Clearing the flag before the task starts means the next read-write load
					// needs another matching card read.
					cardRead = false;
				}
			} 
			catch (Exception ex) 
			{
				TalreroAlertDialog loadValueValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadValueCaption),
						   getResources().getString(R.string.CardReaderInstantiationFailedMsg)+ ex.getMessage() + cardNumber);
				loadValueValidationDBox.show();
				return;
			}
						
				LoadPointsTask loadValuesTask = new LoadPointsTask();
				// The argument order must match the indexes read in doInBackground. The value is
				// sent as Java's double text, so an entry of 10 becomes "10.0".
				loadValuesTask.execute(loginId, macId, type, String.valueOf(value), String.valueOf(customerCodeVal));
		}
	}

	/**
	 * Runs on the UI thread from LoadPointsTask.onPostExecute. Only the exact string "OK" counts
	 * as success; anything else, including a null exception message, is appended to SaveFailedMsg.
	 */
	public void handleLoadValuesServerCall(String result)
	{
		playButtonSound();

		if (!"OK".equals(result))
		{
			TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsSaveCaption),
					   getResources().getString(R.string.SaveFailedMsg)+result);
			loadPointsScreenDBox.show();
		}
		else
		{
			TalreroAlertDialog loadPointsScreenDBox = new TalreroAlertDialog(this, getResources().getString(R.string.LoadPointsSaveCaption),
					   getResources().getString(R.string.LoadSuccessfulMsg));
			loadPointsScreenDBox.show();
		}
	}

	/**
	 * Exit button. It stops the card search without checking isReadWrite and swallows any failure,
	 * including a null cardReader when no reader was set up, so the move back to CardActivity
	 * always happens. FLAG_ACTIVITY_CLEAR_TOP brings an existing CardActivity forward and closes
	 * the activities above it.
	 */
	public void handleExitLoadValuesDetails (View currentView)
	{
		playButtonSound();
		try
		{
			cardReader.stopCardSearch();
			Thread.sleep(200);
		}
		catch(Exception ex)
		{
		}
		Intent i = new Intent();
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.CardActivity");
		startActivity(i);
	}
	
	/**
	 * Called by the card reader through reflection, so it must stay public and take one String.
	 * Numbers of the wrong length or not matching the stored card are ignored and the search keeps running. The cardNumber field
	 * is not changed here; the load uses the number taken from preferences in onCreate.
	 */
	public void handleCardNumber(String cardNumber) 
	{
		// Both checks must pass: the length must equal the reader's card-number length, and the
		// text must match the stored number ignoring case. Only then is the search stopped and
		// cardRead set.
		if (cardNumber.length() == cardReader.getCardNumberLength() && cardNumber.equalsIgnoreCase(this.cardNumber)) 
		{
			try 
			{
				cardReader.stopCardSearch();
				cardRead = true;
			} 
			catch (InvalidCardReaderRequestException e) 
			{
				TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReadStopCardThreadCaption),
						   e.getMessage());
				cardReaderValidationDBox.show();
			}
		}
	}

	/**
	 * Registered as the reader's progress callback through getMethod, so it must keep this public
	 * one-String signature; progress reports are ignored.
	 */
	public void handleCardSearchProgress(String cardProgress){
	}
	
	/**
	 * Creates and starts a reader only when the device is write-enabled, write-capable and has a
	 * valid reader type; otherwise cardReader stays null and loads go through ReadOnlyCard. In
	 * read-write mode only a bonus can be entered, because the ticket and loyalty fields are
	 * disabled.
	 */
	private void setupCardReader()
	{
		try 
		{
			if (devEnv.isWriteEnabled()) 
			{
				if (devEnv.isCardReaderWriteCapable()) 
				{
					if(devEnv.isCardReaderTypeValid()) 
					{
						EditText tkts = (EditText) findViewById(R.id.loadTicketsEntryField);
						tkts.setEnabled(false);
						
						EditText loyaltyPts = (EditText) findViewById(R.id.loadPointsEntryField);
						loyaltyPts.setEnabled(false);
						
						isReadWrite = true;
						
						if(devEnv.isCardReaderHFNFC())
							this.cardReader = new HFNFCCardReader();
						else if (devEnv.isCardReaderHFI2C())
						{
							this.cardReader = new HFI2CCardReaderWriter();
							TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderInstantiationCaption),
									 				getResources().getString(R.string.CardReaderInstantiatedMsg));
							cardReaderValidationDBox.show();
						}
						else
						{
							TalreroAlertDialog cardReaderValidationDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderInstantiationCaption),
									 				getResources().getString(R.string.CardReaderInstantiationFailedMsg));
							cardReaderValidationDBox.show();
							return;
						}

						// the card reader reports back through these methods, looked up by name
					    Class<LoadPointsActivity> c = LoadPointsActivity.class;
					    Class[] parameterTypes = new Class[1];
					    parameterTypes[0] = String.class;
						// A NoSuchMethodException from either lookup lands in the catch below, and
						// the search is then never started.
						Method m = c.getMethod("handleCardNumber", parameterTypes);
						cardReader.setCardNumberRetrievedMethod(m,this);
						c = LoadPointsActivity.class;
					    parameterTypes = new Class[1];
					    parameterTypes[0] = String.class;
						m = c.getMethod("handleCardSearchProgress", parameterTypes);
						cardReader.setCardNumberReadProgressMethod(m, this);
						// The search starts only after both callbacks are registered.
						cardReader.startCardSearch();
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			TalreroAlertDialog cardReaderSetupDBox = new TalreroAlertDialog(this, getResources().getString(R.string.CardReaderStartupCaption),
					   getResources().getString(R.string.CardReaderSetupFailedMsg)+ ex.getMessage());
			cardReaderSetupDBox.show();
		}
	}
	
	/**
	 * Runs the load off the UI thread with the arguments loginId, macId, type, value and customer
	 * code. Any exception becomes its message as the result, so the UI side sees either "OK" or
	 * that text.
	 */
	private class LoadPointsTask extends AsyncTask<String, String, String> 
	{
		@Override
		protected String doInBackground(String... param) 
		{
			String statusMessage = "OK";
			String loginId = param[0];
			String macAddress = param[1];
			String type = param[2];
			String value = param[3];
			try 
			{
				
				if (!isReadWrite) 
				{
					// Uses the cardNumber field that onCreate read from preferences.
					card = new ReadOnlyCard(new Server(LoadPointsActivity.this), loginId, cardNumber);
				} 
				else 
				{
					// Parses the customer code string passed from handleLoadValuesDetails, which
					// already checked that it is numeric.
					int customerCodeVal = Integer.valueOf(param[4]);
					card = new ReadWriteCard(LoadPointsActivity.this, (CardReaderWriter) cardReader, cardNumber, customerCodeVal);
				}				
				card.loadValue(context, new Server(LoadPointsActivity.this), loginId, macAddress, type, value);
			} catch (Exception Ex) {
				statusMessage = Ex.getMessage();
			}
			return statusMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			handleLoadValuesServerCall(result);
		}
	}
	
	/**
	 * Stops the search and waits 200 ms before handing over to the superclass. If stopping throws,
	 * the exception is swallowed and the superclass handler is not reached. The logout and home
	 * handlers below follow the same pattern.
	 */
	@Override
	public void handleFoundationConfig(View currentView) 
	{
		try 
		{
			if(isReadWrite)
			{
				cardReader.stopCardSearch();
				Thread.sleep(200);
			}
			super.handleFoundationConfig(currentView);
		} 
		catch (Exception ex) 
		{
		}
	}
		
	@Override
	public void handleFoundationLogout(View currentView) 
	{
		try 
		{
			if(isReadWrite)
			{
				cardReader.stopCardSearch();
				Thread.sleep(200);
			}
			super.handleFoundationLogout(currentView);
		} 
		catch (Exception ex){}
	}

	@Override
	public void handleFoundationHome(View currentView) 
	{
		try 
		{
			if(isReadWrite)
			{
				cardReader.stopCardSearch();
				Thread.sleep(200);
			}
			super.handleFoundationHome(currentView);
		} 
		catch (Exception ex) 
		{
		}
	}
	
	/**
	 * super.onDestroy sits outside the try, so it runs even when stopping the search fails.
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			if(isReadWrite)
			{
				cardReader.stopCardSearch();
				Thread.sleep(200);
			}
		}
		catch(Exception ex)
		{
		}
		super.onDestroy();
	}
	
	public void onPause() 
	{
		try 
		{
				Thread.sleep(200);
			super.onPause();
		} 
		catch (Exception ex) 
		{
		}
	}

	/**
	 * Back press only shows a dialog and does not call super, so the screen is left through the
	 * exit or framework buttons.
	 */
	@Override
	public void onBackPressed()
	{
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption),
				   getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}
}
