/*
 * Lets a manager view and edit the handheld's game settings held in shared preferences, and pick
 * which site machine the device serves. On creation it fills the form from preference values,
 * starts a background fetch of the site's machine list, and disables most controls unless the
 * user-role preference marks a manager. The save handler writes the form back to preferences. When
 * a different machine is chosen, it clears the stored prices and starts a second background task
 * that fetches that machine's prices and then refreshes the form. Both background tasks hand a
 * status string to a UI-thread handler, where "OK" means success and any other text is shown to
 * the user as the error.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrero.parafaithhlibrary.card.gameplay.GamePlayDataSource;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.game.GameMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class GameConfigurationActivity extends FoundationActivity {
	/**
	 * Machine ids in the same order as the machine spinner items, so a spinner position indexes
	 * straight into this array; it is filled when the machine list arrives and is null until then.
	 */
	private int[] machineIdList;
	/**
	 * MAC address passed to the price fetch; empty when the device environment cannot be
	 * initialised.
	 */
	private String macAddress;
	/**
	 * Stays null if the DeviceEnvironment constructor throws, so later uses check it first.
	 */
	DeviceEnvironment devEnv;
	private PreferencesHandler prefHandler;
	private TalreroFormatter talreroFormatter;
	/**
	 * True only when preference 6 equals "Y"; decides which controls are enabled in onCreate and
	 * whether the machine spinner is enabled once the list loads.
	 */
	private boolean isManager = false;

	/**
	 * This method gets invoked when the activity starts.
	 * @see FoundationActivity
	 * 
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Context context = getApplicationContext();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gameconfigscreen);

		prefHandler = new PreferencesHandler(context);

		try {
			talreroFormatter = new TalreroFormatter(this);

			//Pull the latest machine list for the site
			GetMachineList getCurrListDetails = new GetMachineList();
			// Starts the list fetch with three string parameters: the spinner id, preference 12 as
			// the machine to preselect, and preference 188 as the site id. Its onPostExecute runs
			// on this UI thread only after onCreate returns, so isManager is already set when the
			// result is handled.
			getCurrListDetails.execute(String.valueOf(R.id.gameMachineListBox), prefHandler.getSharedPreferenceValue(12), prefHandler.getSharedPreferenceValue(188));

			try {
				// If the constructor throws, devEnv stays null; if getMacId throws, devEnv is kept
				// but macAddress is still reset to empty in the catch.
				devEnv = new DeviceEnvironment(context);			  
				macAddress = devEnv.getMacId();
			} catch (DeviceEnvironment.DeviceEnvironmentException e) {
				// Failed to initialize environment, warning displayed to user
				new TalreroAlertDialog(GameConfigurationActivity.this, getResources()
						.getString(R.string.GameScreenSetupCaption), getResources().getString(
						R.string.CardDevEnvFailureMessage)
						+ e.getMessage()).show();
				macAddress = "";
			}
			
			/*
			   Below code is to show the user the number of Game plays that are yet to be transmitted 
			   to the server.
			*/
			GamePlayDataSource gpDataSource = new GamePlayDataSource(getApplicationContext());
			// The data source is opened just for the count and closed straight away, before any
			// dialog is shown.
			gpDataSource.open();
			long countOfGPsToSend = gpDataSource.TotalGPToTransmit();
			gpDataSource.close();
			try{
				// Stored before the fields are filled, so the read-only games-left field below
				// shows this fresh count. A failure here skips both the save and the reminder
				// dialog.
				prefHandler.saveSharedPrefProperty(31, String.valueOf(countOfGPsToSend));
				if(countOfGPsToSend>0){
					new TalreroAlertDialog(GameConfigurationActivity.this, getResources()
							.getString(R.string.SyncCountCaption), getResources()
							.getString(R.string.SyncCountMsg) + String.valueOf(countOfGPsToSend)).show();
				}
			}catch (Exception Ex){
				//Not a critical error, hence ignored
			}

			// Check the user role, if its manager all controls are enabled
			if (prefHandler.getSharedPreferenceValue(6).compareTo("Y")==0){
				isManager = true;
			}

			// For each control, set the initial value based on user preferences
			EditText gamePriceField = (EditText) findViewById(R.id.gamePriceEntryField);
			// Each field gets its stored preference text as is and is then locked for
			// non-managers; the same pattern repeats for the fields below.
			gamePriceField.setText(prefHandler.getSharedPreferenceValue(13));
			if (!isManager) {
				gamePriceField.setEnabled(false);
			}

			EditText vipGamePriceField = (EditText) findViewById(R.id.vipGamePriceEntryField);
			vipGamePriceField
					.setText(prefHandler.getSharedPreferenceValue(14));
			if (!isManager) {
				vipGamePriceField.setEnabled(false);
			}
			
			EditText creditBeforeBonusField = (EditText) findViewById(R.id.creditBeforeBonusEntryField);
			creditBeforeBonusField
					.setText(prefHandler.getSharedPreferenceValue(17));
			if (!isManager) {
				creditBeforeBonusField.setEnabled(false);
			}

			EditText creditsAllowedField = (EditText) findViewById(R.id.creditsAllowedEntryField);
			creditsAllowedField
					.setText(prefHandler.getSharedPreferenceValue(18));
			if (!isManager) {
				creditsAllowedField.setEnabled(false);
			}

			EditText bonusAllowedField = (EditText) findViewById(R.id.bonusAllowedEntryField);
			bonusAllowedField.setText(prefHandler.getSharedPreferenceValue(19));
			if (!isManager) {
				bonusAllowedField.setEnabled(false);
			}

			EditText courtesyAllowedField = (EditText) findViewById(R.id.courtesyAllowedEntryField);
			courtesyAllowedField.setText(prefHandler
					.getSharedPreferenceValue(20));
			if (!isManager) {
				courtesyAllowedField.setEnabled(false);
			}

			EditText creditPlusAllowedField = (EditText) findViewById(R.id.creditPlusAllowedEntryField);
			creditPlusAllowedField.setText(prefHandler
					.getSharedPreferenceValue(21));
			if (!isManager) {
				creditPlusAllowedField.setEnabled(false);
			}

			EditText gameProfileIdField = (EditText) findViewById(R.id.gameProfileIdEntryField);
			gameProfileIdField.setText(prefHandler.getSharedPreferenceValue(26));
			if (!isManager) {
				gameProfileIdField.setEnabled(false);
			}

			EditText gameIdField = (EditText) findViewById(R.id.gameIdEntryField);
			gameIdField.setText(prefHandler.getSharedPreferenceValue(27));
			if (!isManager) {
				gameIdField.setEnabled(false);
			}

			EditText gameAllowedField = (EditText) findViewById(R.id.gameAllowedEntryField);
			gameAllowedField.setText(prefHandler.getSharedPreferenceValue(28));
			if (!isManager) {
				gameAllowedField.setEnabled(false);
			}

			EditText syncFrequencyField = (EditText) findViewById(R.id.syncFrequencyEntryField);
			syncFrequencyField.setText(prefHandler.getSharedPreferenceValue(29));
			if (!isManager) {
				syncFrequencyField.setEnabled(false);
			}

			EditText syncNumberField = (EditText) findViewById(R.id.syncNumberEntryField);
			syncNumberField.setText(prefHandler.getSharedPreferenceValue(30));
			if (!isManager) {
				syncNumberField.setEnabled(false);
			}

			EditText gamesLeftToSyncField = (EditText) findViewById(R.id.gamesLeftToSyncEntryField);
			gamesLeftToSyncField.setText(prefHandler
					.getSharedPreferenceValue(31));
			gamesLeftToSyncField.setEnabled(false); // This should be disabled all
													// the time.

			CheckBox continuesModeCheckbox = (CheckBox) findViewById(R.id.continuesModeCheckbox);
			// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
			// other value leaves the box unchecked. Unlike the fields above, it is not disabled
			// for non-managers.
			continuesModeCheckbox
					.setChecked(Boolean.parseBoolean(prefHandler
							.getSharedPreferenceValue(166)));

			Spinner redemptionTypeSpinner = (Spinner) findViewById(R.id.redemptionTypeListBox);
			ArrayAdapter<String> redemptionTypeDataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, DeviceEnvironment.redemptionType);

			redemptionTypeDataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			redemptionTypeSpinner.setAdapter(redemptionTypeDataAdapter);
			
			// Selects the device's current redemption mode only when it appears in the list;
			// otherwise the spinner keeps its first entry. devEnv may be null after a failed
			// environment setup.
			if (devEnv != null && DeviceEnvironment.redemptionType.contains(devEnv.getRedemptionModeType())){
				redemptionTypeSpinner.setSelection(DeviceEnvironment.redemptionType
					.indexOf(devEnv.getRedemptionModeType()));
				}

			if (!isManager) {
				redemptionTypeSpinner.setEnabled(false);
			}

			Button okButton = (Button) findViewById(R.id.saveGameConfigDetails);
			if (!isManager) {
				okButton.setEnabled(false);
			}

			//All initializations done. The rest are events driven by user.
		} catch (Exception Ex) {
			// Any exception above stops the rest of setup, so controls after the failing step keep
			// their layout state; the message is shown under the preference error caption.
			new TalreroAlertDialog(GameConfigurationActivity.this, getResources()
					.getString(R.string.PreferanceExceptionCaption), Ex.getMessage()).show();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added to the options menu.
        return true;
    }

    /**
	 * Processes the status reported after executing <code>FetchGameDetailsTask</code>. On
	 * success the screen is refreshed with the latest game details.
	 * 
	 * Status of OK is successful, IsSame means nothing had to be fetched. Any other result
	 * is a failure and an appropriate error message is displayed to user.
	 * 
	 * @param resultOfServerCall
	 *            This parameter denotes the status of the server call.
	 */
	private void handleGameDetailsServerCall(String resultOfServerCall) {
		// Only "OK" rebuilds the form from a new GameMachine read from the application context.
		// "IsSame" shows the success message without refreshing anything, and any other text is
		// itself shown as the error.
		if (resultOfServerCall.compareTo("OK") == 0) {
			try {
				GameMachine gameMachine = new GameMachine(getApplicationContext());

				// Refresh the UI with the lates values from system
				EditText gamePriceField = (EditText) findViewById(R.id.gamePriceEntryField);
				// Prices are formatted for display here, while the save handler parses the same
				// text back with parseAmount before storing it.
				gamePriceField.setText(talreroFormatter.formatAmount(gameMachine.getNormalPrice()));

				EditText vipGamePriceField = (EditText) findViewById(R.id.vipGamePriceEntryField);
				vipGamePriceField.setText(talreroFormatter.formatAmount(gameMachine.getVipPrice()));
				
				EditText gameProfileIdField = (EditText) findViewById(R.id.gameProfileIdEntryField);
				gameProfileIdField.setText(String.valueOf(gameMachine.getGameProfileIdStrg()));

				EditText gameIdField = (EditText) findViewById(R.id.gameIdEntryField);
				gameIdField.setText(String.valueOf(gameMachine.getGameIdStrg()));

				TalreroAlertDialog gameDetailsBox = new TalreroAlertDialog(
						GameConfigurationActivity.this, getResources()
								.getString(R.string.GameDetailsCaption),
						getResources().getString(R.string.SavegamedetailsSuccessMsg));
				gameDetailsBox.show();
			} catch (Exception ex) {
				TalreroAlertDialog excepBox = new TalreroAlertDialog(GameConfigurationActivity.this, 
						getResources().getString(R.string.GameDetailsCaption), ex.getMessage());
				excepBox.show();
			}

		} else if(resultOfServerCall.compareTo("IsSame") != 0) {
			// Here the status text itself is the message, for example the offline-error string
			// followed by the exception message from the fetch task.
			TalreroAlertDialog excepBox = new TalreroAlertDialog(GameConfigurationActivity.this, getResources()
					.getString(R.string.GameDetailsCaption), resultOfServerCall);
			excepBox.show();
		} else {
			TalreroAlertDialog gameDetailsBox = new TalreroAlertDialog(
					GameConfigurationActivity.this, getResources().getString(
							R.string.GameDetailsCaption), getResources().getString(
							R.string.SavegamedetailsSuccessMsg));
			gameDetailsBox.show();
		}

		//Re-enable OK & Exit buttons
		Button saveButton = (Button) findViewById(R.id.saveGameConfigDetails);
		// Every branch ends here, re-enabling the two buttons that the save handler disables
		// before starting a fetch. When no fetch was started, the save handler did not disable
		// them.
		Button exitButton = (Button) findViewById(R.id.exitGameConfigDetails);
		saveButton.setEnabled(true);
		exitButton.setEnabled(true);
	}

	/**
	 * Background task that loads the site's machine list from the GetSiteMachineList web service
	 * and fills the spinner whose id it is given. Its parameters are the spinner id as a string,
	 * the machine id to preselect and the site id. Its result is "OK" or an error message.
	 */
	private class GetMachineList extends AsyncTask<String, String, String> {
		private int idOfSpinner;
		/**
		 * Machine id to preselect, compared with each item's id text; empty when none was stored.
		 */
		private String selectedValueParam="";
		/**
		 * Pairs of machine id (name) and machine label (value). They are written in the background
		 * and read in onPostExecute, and AsyncTask makes those writes visible there.
		 */
		private ArrayList<NameValuePair> listOfMachineDet;

		@Override
		protected String doInBackground(String... param) {
			
			String status = "OK";
			SoapObject responseFromWS;
			String viewId = param[0];
			String selectedValue = param[1];
			String siteId = param[2];
			
			// Created before the try, so onPostExecute never sees null even when the call fails.
			listOfMachineDet = new ArrayList<NameValuePair>();

			// A null stored id becomes empty so the later compareTo cannot throw; an empty id
			// matches no machine, which leaves the first entry selected.
			if (selectedValue == null)
				selectedValue = "";
			
			setSelectedValue(selectedValue);
			
			try{
				int numberOfProp = 0;
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("siteId", siteId));
			
				// The id travels as text because every task parameter is a String; the
				// String.valueOf(id) from onCreate is parsed straight back here.
				setIdOfSpinner(Integer.parseInt(viewId));
				
				// Get the response from the server
				responseFromWS = ServerCallHandler.performServerWSCall(
						new Server(GameConfigurationActivity.this),
						"GetSiteMachineList", "http://webservice.example/GetSiteMachineList",
						params);
				
				// A null response leaves the list empty and the status "OK"; onPostExecute then
				// reports the failed-to-fetch message.
				if (responseFromWS != null) {
					// First check for any exception in the Web service
					numberOfProp = responseFromWS.getPropertyCount();
					// A single entry whose first property is "ERROR" is the service's error form:
					// its second property becomes the exception message and so the status. Any
					// other single entry is treated as one machine.
					if (numberOfProp == 1) {
						SoapObject gameDetails = (SoapObject) responseFromWS.getProperty(0);
						if (gameDetails.getProperty(0).toString().compareTo("ERROR") == 0) {
							throw new Exception(gameDetails.getProperty(1).toString());
						}
					}

					// Each entry contributes its property 0 as the name and its property 1 as the
					// value.
					for (int i = 0; i < numberOfProp; i++) {
						SoapObject gameDetails = (SoapObject) responseFromWS.getProperty(i);
						listOfMachineDet.add(new BasicNameValuePair(gameDetails.getProperty(0).toString(),gameDetails.getProperty(1).toString()));
					}
					
					//Sort the list 
					Comparator<NameValuePair> comp = new Comparator<NameValuePair>() {
						@Override
						public int compare(NameValuePair p1, NameValuePair p2) {
							return p1.getValue().compareToIgnoreCase(p2.getValue());
						}
					};
					Collections.sort(listOfMachineDet, comp);
				}
			} catch (Exception Ex) {
	     		//Error occurred, status contains the failure message.
				status = Ex.getMessage() + "";
			}
			
			// Appending "" in the catch turns a null exception message into the text "null", so
			// status is never null; any such text differs from "OK" and is reported as a failure.
			return status;
		}
		
		@Override
		protected void onPostExecute(String status) {
			//Processing of status depicting the success or failure of execution is delegated to
			//handleListGenServerCall. Status with value OK is success.
			//Some other value depicts the failure and the failure message is displayed to user
			String result = "OK"; 
			// Stays at the first item when the stored id matches none of the machines.
			int selectionValue=0;
			
			if (status.compareTo(result) != 0){
				//We reach here only if there was an exception
				result = status;
			} else {
				if(listOfMachineDet.size()>0) {
				    Spinner CurrentSpinner = (Spinner) findViewById(getIdOfSpinner());
				    if (CurrentSpinner!= null){
				    	String[] listOfVal = new String[listOfMachineDet.size()];
				    	// Built together with listOfVal in one loop, so index i in the spinner and
				    	// in machineIdList is the same machine. Names must parse as integers.
				    	machineIdList = new int[listOfMachineDet.size()];
				    	for (int i=0;i<listOfMachineDet.size();i++){
				    		machineIdList[i] = Integer.parseInt(listOfMachineDet.get(i).getName());
			    			listOfVal[i] = listOfMachineDet.get(i).getValue();
			    			// If several items share the stored id, the last one wins. For
			    			// example, sorted names "7" and "3" with a stored "3" select position
			    			// 1.
			    			if(getSelectedValue().compareTo(listOfMachineDet.get(i).getName())==0){
			    				selectionValue = i;
			    			}
				    	}
		    	    	// Enabled here so the list is usable; handleListGenServerCall then
		    	    	// disables it again for non-managers.
		    	    	CurrentSpinner.setEnabled(true);
						ArrayAdapter<String> CurrentSpinnerAdapter = new ArrayAdapter<String>(GameConfigurationActivity.this,
								android.R.layout.simple_spinner_item, listOfVal);
						CurrentSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				        CurrentSpinner.setAdapter(CurrentSpinnerAdapter);
				    	
			    		CurrentSpinner.setSelection(selectionValue);
				    } else {
				    	// Reached only when the activity layout has no view with the given id.
				    	result = getResources().getString(R.string.failedToFindSpinner);
				   }
				} else {
					result = getResources().getString(R.string.failedToFetchList);
				}
			}

			// Every outcome goes to the handler: "OK" after a filled spinner, otherwise the error
			// text.
			handleListGenServerCall(result);
		}

		public int getIdOfSpinner() {
			return idOfSpinner;
		}

		public void setIdOfSpinner(int list) {
			this.idOfSpinner = list;
		}

		public String getSelectedValue() {
			return selectedValueParam;
		}

		public void setSelectedValue(String selectedValuePassed) {
			this.selectedValueParam = selectedValuePassed;
		}
	}

	/**
	 * Processes the status reported after fetching the site machine list. On success the
	 * machine list is enabled for managers only.
	 * 
	 * Status of OK is successful. Any other result is a failure and an appropriate error message
	 * is displayed to user.
	 * 
	 * @param resultOfListGenCall
	 *            This parameter denotes the status of the server call.
	 */

	public void handleListGenServerCall(String resultOfListGenCall) {
		// Runs on the UI thread, called from the list task's onPostExecute.
		Spinner gameMachineSpinner = (Spinner) findViewById(R.id.gameMachineListBox);

		// On failure the spinner is disabled for everyone, managers included.
		if (resultOfListGenCall.compareTo("OK") != 0) {
			gameMachineSpinner.setEnabled(false);

			TalreroAlertDialog machineListError = new TalreroAlertDialog(
					GameConfigurationActivity.this, getResources().getString(
							R.string.MachineNameCaption), resultOfListGenCall);
			// The dialog is skipped when the activity is already finishing, since the task may
			// complete after the user has left the screen.
			if (!isFinishing())
				machineListError.show();
		} else {

			if (!isManager) {
				gameMachineSpinner.setEnabled(false);
			} else {
				gameMachineSpinner.setEnabled(true);
			}
		}
	}

	/**
	 * Click event for the OK button on the screen. Updates preferences based on the user
	 * entered values
	 * 
	 * @param currentView
	 *            This is the current activity view.
	 * */

	public void handleSaveGameConfigDetails(View currentView) {
		playButtonSound();
		// For each control, save the entered value to user preferences
		String gamePriceString;
		// Steps run in order and stop at the first price error, so a bad VIP price returns after
		// the normal price has already been stored.
		try {
			EditText gamePriceField = (EditText) findViewById(R.id.gamePriceEntryField);
			try {
	    		gamePriceString = gamePriceField.getText().toString();
	    		// Non-empty text is parsed with parseAmount and stored in its String.valueOf form,
	    		// while empty text is stored as empty. Any parse exception shows the not-a-number
	    		// message and ends the save.
	    		if (gamePriceString.compareTo("")!=0){
	    			prefHandler.saveSharedPrefProperty(13, String.valueOf(talreroFormatter.parseAmount(gamePriceString)));
	    		} else {
	    			prefHandler.saveSharedPrefProperty(13, gamePriceString);
	    		}
    		} catch (Exception ex){
    			TalreroAlertDialog priceFormatExcepBox = new TalreroAlertDialog(GameConfigurationActivity.this, 
					  getResources().getString(R.string.GamePriceSetupErrorCaption), 
					  getResources().getString(R.string.PriceNotNumberMsg) + ex.getMessage());
    			priceFormatExcepBox.show();
    			return;
    		}
			
			EditText vipGamePriceField = (EditText) findViewById(R.id.vipGamePriceEntryField);
			try {
	    		gamePriceString = vipGamePriceField.getText().toString();
	    		if (gamePriceString.compareTo("")!=0){
	    			prefHandler.saveSharedPrefProperty(14, String.valueOf(talreroFormatter.parseAmount(gamePriceString)));
			} else {
	    			prefHandler.saveSharedPrefProperty(14, gamePriceString);
	    		}
			} catch (Exception ex){
    			TalreroAlertDialog priceFormatExcepBox = new TalreroAlertDialog(GameConfigurationActivity.this,
					  getResources().getString(R.string.GameVipPriceSetupErrorCaption),
					  getResources().getString(R.string.VipPriceNotNumberMsg) + ex.getMessage());
				priceFormatExcepBox.show();
				return;
			}
			
			// The remaining fields are stored as typed, without validation. Credits allowed, game
			// allowed, game profile id and game id are shown on the form but are not written here.
			EditText creditBeforeBonusField = (EditText) findViewById(R.id.creditBeforeBonusEntryField);
			prefHandler.saveSharedPrefProperty(17, creditBeforeBonusField.getText().toString());

			EditText bonusAllowedField = (EditText) findViewById(R.id.bonusAllowedEntryField);
			prefHandler.saveSharedPrefProperty(19, bonusAllowedField.getText()
					.toString());

			EditText courtesyAllowedField = (EditText) findViewById(R.id.courtesyAllowedEntryField);
			prefHandler.saveSharedPrefProperty(20, courtesyAllowedField.getText()
					.toString());

			EditText creditPlusAllowedField = (EditText) findViewById(R.id.creditPlusAllowedEntryField);
			prefHandler.saveSharedPrefProperty(21, creditPlusAllowedField
					.getText().toString());

			EditText syncFrequencyField = (EditText) findViewById(R.id.syncFrequencyEntryField);
			prefHandler.saveSharedPrefProperty(29, syncFrequencyField.getText()
					.toString());

			EditText syncNumberField = (EditText) findViewById(R.id.syncNumberEntryField);
			prefHandler
					.saveSharedPrefProperty(30, syncNumberField.getText().toString());

			CheckBox continuesModeCheckbox = (CheckBox) findViewById(R.id.continuesModeCheckbox);
			// Stored as "true" or "false", the form that onCreate's parseBoolean reads back.
			prefHandler.saveSharedPrefProperty(166, String.valueOf(continuesModeCheckbox.isChecked()));

			Spinner redemptionModeTypeSpinner = (Spinner) findViewById(R.id.redemptionTypeListBox);
			
			// Set the redemption type based on UI only if user has right to edit
			if (redemptionModeTypeSpinner.isEnabled()) {
				// The spinner's enabled state stands in for the manager check, since onCreate
				// disables it for non-managers.
				String redemptionModeSelection = redemptionModeTypeSpinner.getSelectedItem().toString();
				if (redemptionModeSelection!=null && devEnv != null){
		            devEnv.setRedemptionModeType(redemptionModeSelection);
				}
			} 
			
			Spinner gameMachineSpinner = (Spinner) findViewById(R.id.gameMachineListBox);
			// INVALID_POSITION means nothing is selected, for example when the list never loaded;
			// the game details are then treated as unchanged.
			int gameMachineSelected = gameMachineSpinner.getSelectedItemPosition();
			
			if(gameMachineSelected!=AdapterView.INVALID_POSITION){
				// Comparing the chosen id with preference 12 decides whether a fetch is needed: a
				// chosen 45 against a stored "30" starts one, while a chosen 30 does not. The
				// spinner position indexes machineIdList, which shares its order.
				if(!String.valueOf(machineIdList[gameMachineSelected]).equals(prefHandler.getSharedPreferenceValue(12))){
					Button saveButton = (Button) findViewById(R.id.saveGameConfigDetails);
					Button exitButton = (Button) findViewById(R.id.exitGameConfigDetails);
					// Both buttons stay disabled until handleGameDetailsServerCall re-enables
					// them, so the user cannot save or leave while the fetch runs.
					saveButton.setEnabled(false);
					exitButton.setEnabled(false);
					
					// The prices just saved above are replaced with "-1" and preference 16 is
					// cleared, before the new machine id is stored and the fetch begins.
					prefHandler.saveSharedPrefProperty(13, "-1");
					prefHandler.saveSharedPrefProperty(14, "-1");
					prefHandler.saveSharedPrefProperty(12, String.valueOf(machineIdList[gameMachineSelected]));
					prefHandler.saveSharedPrefProperty(16, "");
					FetchGameDetailsTask gameDetailsTask = new FetchGameDetailsTask();
					// Runs the price fetch for this device's MAC address; its result is handled on
					// the UI thread by handleGameDetailsServerCall.
					gameDetailsTask.execute(macAddress);
				} else {
					// With no machine change, the outcome goes through the same handler, so the
					// success message and button state are handled in one place.
					handleGameDetailsServerCall(getResources()
							.getString(R.string.isSame));
				}
			} else {
				handleGameDetailsServerCall(getResources()
						.getString(R.string.isSame));
			}
		} catch (PreferencesHandler.SavePreferencesException ex) {
			// Raised by a saveSharedPrefProperty call; preferences written before the failing call
			// stay saved.
			TalreroAlertDialog prefSaveErrorDBox = new TalreroAlertDialog(GameConfigurationActivity.this, 
					getResources().getString(R.string.SaveGameConfigurationCaption), getResources()
							.getString(R.string.ErrorInSavingPreferencesMsg) + ex.getMessage());
			prefSaveErrorDBox.show();
		} catch (Exception ex) {
			// Any other exception shows the general save error with its message.
			TalreroAlertDialog gameConfigSaveErrorDBox = new TalreroAlertDialog(GameConfigurationActivity.this, 
					getResources().getString(R.string.SaveGameConfigurationCaption), getResources()
							.getString(R.string.ErrorInSavingGameConfigurationMsg) + ex.getMessage());
			gameConfigSaveErrorDBox.show();
		}

	}

	/**
	 * This task fetches the game details of the selected machine in a background
	 * thread
	 */
	private class FetchGameDetailsTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... param) {
			// Starts as "OK" and is replaced by an error text when the network is down or
			// fetchPrice throws.
			String statusMessage = "OK";
			String macAddress = param[0];

			// Without a network there is no server call at all, and the no-network message is
			// returned.
			if (Utilities.isNetworkAvailable(GameConfigurationActivity.this)) {
				if ("sdk".equals(Build.PRODUCT)) { // Needed only for simulator			
					macAddress = "02:00:00:00:00:01"; // Needed only for simulator
				}// Needed only for simulator
				try {
					GameMachine gameMachine = new GameMachine(
							getApplicationContext());
					// fetchPrice runs on this background thread; the form is refreshed later from
					// a fresh GameMachine in handleGameDetailsServerCall.
					gameMachine.fetchPrice(getApplicationContext(), new Server(
							GameConfigurationActivity.this), macAddress);
				} catch (Exception ex) {
					statusMessage = getResources().getString(
							R.string.offlineErrorMessage)
							+ ex.getMessage();
				}
			} else {
				statusMessage = getResources().getString(R.string.offlineNoNetwork);
			}
			return statusMessage;
		}	
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, which is why the handler may touch views.
			handleGameDetailsServerCall(result);
		}
	}

	/**
	 * 
	 * Click event for the Cancel button on the screen. Goes back to the launch
	 * screen.
	 * 
	 * @param currentView
	 *            This is the current activity view.
	 */

	public void handleExitGameConfigDetails(View currentView) {
		playButtonSound();
		Intent i = new Intent();
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LaunchActivity in the
		// task, this one included; this activity does not call finish itself.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LaunchActivity");
		startActivity(i);
	}	
    
    /**
     * Overrides the {@code onBackPressed} method of the activity. When the back button is pressed 
     * simply inform the user via a pop up that the this button does not work.
     * 
     */
    
	@Override
    public void onBackPressed() {
		// super.onBackPressed is not called, so back never leaves this screen; leaving goes
		// through handleExitGameConfigDetails.
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(GameConfigurationActivity.this, 
				getResources().getString(R.string.BackButtonCaption), getResources()
				.getString(R.string.BackButtonMessage));
		backButtonDBox.show();
    }
}
