/*
 * Shows a settings screen for the handheld app. It fills text fields, spinners and check boxes
 * from numbered preference slots, from encrypted preferences and from a DeviceEnvironment, and
 * writes them back when the save button is pressed. Many controls are disabled unless stored slot
 * 6 reads "Y", and the save handler writes most of those controls only when they are enabled, so a
 * non-manager cannot change them. After the writes, a background task reads the stored system user
 * credentials back, fetches a public key and a server time, and authenticates that user. The
 * task's result string chooses a success, offline or error dialog.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKey;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKeyParams;
import com.talrero.parafaithhlibrary.waiver.FetchSecondsSinceEpoch;

/**
 * Activity behind the settings layout. Its save and exit handlers take a View argument, which fits
 * handlers bound from the layout.
 */
public class AppConfigurationActivity extends FoundationActivity {

	/**
	 * Set from the package's versionName in onCreate and shown only in a disabled field;
	 * VERSION_CODE does the same for versionCode.
	 */
	private String VERSION;
	private int VERSION_CODE; 
	/**
	 * Created inside onCreate's try block. If that block throws before this line, the field stays
	 * null, and the save handler's calls through it throw; the save-failed dialog catches and
	 * shows that error.
	 */
	private DeviceEnvironment devEnv;
	/**
	 * Created before the try block, so it exists even when loading fails. The background task
	 * shares it to read slots 158 and 68 and to pass it on to the fetch and authenticate helpers.
	 */
	private PreferencesHandler prefHandler;
	/**
	 * Decided once in onCreate. After that it is only read, to disable manager-only controls.
	 */
	boolean isManager = false;

	/**
	 * Builds the screen in one pass. The watcher is attached before stored values are loaded, so
	 * later setText calls on the credential fields already update the save button.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context context = this.getApplicationContext();

		setContentView(R.layout.appconfigscreen);

		prefHandler = new PreferencesHandler(context);
		final EditText systemUserIdEntryField = (EditText) findViewById(R.id.systemUserIdEntryField);
		final EditText systemUserPassEntryField = (EditText) findViewById(R.id.systemUserPasswordEntryField);

		final Button saveAppConfigDetails = (Button) findViewById(R.id.saveAppConfigDetails);
		// The save button starts disabled and only the watcher below turns it on.
		saveAppConfigDetails.setEnabled(false);

		// One watcher is shared by both credential fields, and only onTextChanged does any work.
		TextWatcher textWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Enables save only when both the ID and the password are non-empty. A change in
				// either field re-checks both, so clearing one disables the button again.
				saveAppConfigDetails.setEnabled(systemUserIdEntryField.getText().length() > 0
						&& systemUserPassEntryField.getText().length() > 0);
			}

			public void afterTextChanged(Editable s) {
			}
		};

		systemUserIdEntryField.addTextChangedListener(textWatcher);
		systemUserPassEntryField.addTextChangedListener(textWatcher);

		// Any exception here cancels every remaining load step and shows its message in an alert.
		// Controls after the failing one keep their layout defaults.
		try {
			VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			VERSION_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

			devEnv = new DeviceEnvironment(context);

			// The check is exact and case-sensitive: "Y" grants manager rights, while "y", "Yes"
			// or an empty value do not.
			if (prefHandler.getSharedPreferenceValue(6).compareTo("Y") == 0)
				isManager = true;

			// Each spinner follows the same steps: an adapter over a DeviceEnvironment list, then
			// a selection set only when the stored value is in that list. A value not in the list
			// leaves the spinner on its first item, and that item is written back on save.
			Spinner usageTypeSpinner = (Spinner) findViewById(R.id.functionTypeListBox);
			ArrayAdapter<String> usageTypeDataAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					DeviceEnvironment.usageTypes);
			usageTypeDataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			usageTypeSpinner.setAdapter(usageTypeDataAdapter);
			if (DeviceEnvironment.usageTypes.contains(devEnv.getUsageType()))
				usageTypeSpinner.setSelection(DeviceEnvironment.usageTypes
						.indexOf(devEnv.getUsageType()));

			// A disabled spinner is skipped by the save handler, so a non-manager's save leaves
			// this device setting as it was.
			if (!isManager)
				usageTypeSpinner.setEnabled(false);

			Spinner cardTypeSpinner = (Spinner) findViewById(R.id.cardReaderTypeListBox);
			ArrayAdapter<String> cardTypeDataAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					DeviceEnvironment.cardReaderTypes);
			cardTypeDataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cardTypeSpinner.setAdapter(cardTypeDataAdapter);
			if (DeviceEnvironment.cardReaderTypes.contains(devEnv
					.getCardReaderType()))
				cardTypeSpinner.setSelection(DeviceEnvironment.cardReaderTypes
						.indexOf(devEnv.getCardReaderType()));

			if (!isManager)
				cardTypeSpinner.setEnabled(false);

			Spinner functionalityTypeSpinner = (Spinner) findViewById(R.id.functionalityTypeListBox);
			ArrayAdapter<String> functionalityTypeDataAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					DeviceEnvironment.functionTypes);
			functionalityTypeDataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			functionalityTypeSpinner.setAdapter(functionalityTypeDataAdapter);
			if (DeviceEnvironment.functionTypes.contains(devEnv
					.getFunctionType()))
				functionalityTypeSpinner
						.setSelection(DeviceEnvironment.functionTypes
								.indexOf(devEnv.getFunctionType()));

			if (!isManager)
				functionalityTypeSpinner.setEnabled(false);

			Spinner barcodeReaderTypeSpinner = (Spinner) findViewById(R.id.barcodeReaderTypeListBox);
			ArrayAdapter<String> barcodeTypeDataAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					DeviceEnvironment.barcodeReaderTypes);
			barcodeTypeDataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			barcodeReaderTypeSpinner.setAdapter(barcodeTypeDataAdapter);
			if (DeviceEnvironment.barcodeReaderTypes.contains(devEnv
					.getBarcodeReaderType()))
				barcodeReaderTypeSpinner
						.setSelection(DeviceEnvironment.barcodeReaderTypes
								.indexOf(devEnv.getBarcodeReaderType()));

			if (!isManager)
				barcodeReaderTypeSpinner.setEnabled(false);

			Spinner creditCardReaderTypeSpinner = (Spinner) findViewById(R.id.creditCardReaderTypeListBox);
			ArrayAdapter<String> creditCardReaderTypeDataAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					DeviceEnvironment.creditCardReaderTypes);
			creditCardReaderTypeDataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			creditCardReaderTypeSpinner
					.setAdapter(creditCardReaderTypeDataAdapter);
			if (DeviceEnvironment.creditCardReaderTypes.contains(devEnv
					.getCreditCardReaderType()))
				creditCardReaderTypeSpinner
						.setSelection(DeviceEnvironment.creditCardReaderTypes
								.indexOf(devEnv.getCreditCardReaderType()));

			if (!isManager)
				creditCardReaderTypeSpinner.setEnabled(false);

			// Unlike the other spinners, screen type is stored as a position, not as a list value.
			// It is applied straight as the selection index.
			Spinner screenTypeSpinner = (Spinner) findViewById(R.id.screenTypeListBox);
			ArrayAdapter<String> screenTypeDataAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					DeviceEnvironment.screenTypes);
			screenTypeDataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			screenTypeSpinner.setAdapter(screenTypeDataAdapter);
			// -1 means no screen type is stored, so the spinner keeps its first item.
			if (devEnv.getScreenType() != -1)
				screenTypeSpinner.setSelection(devEnv.getScreenType());

			EditText ipAddressField = (EditText) findViewById(R.id.ipAddressEntryField);
			ipAddressField.setText(prefHandler.getSharedPreferenceValue(2));

			EditText restIpAddressField = (EditText) findViewById(R.id.restIpAddressEntryField);
			// The REST address lives in slot 191, apart from slot 2. Both are written back
			// unconditionally on save.
			restIpAddressField.setText(prefHandler.getSharedPreferenceValue(191));

			EditText systemUserIdField = (EditText) findViewById(R.id.systemUserIdEntryField);
			// Credentials come from encrypted preferences under string keys, not from numbered
			// slots. Filling both fields here fires the watcher and can enable the save button.
			systemUserIdField.setText(EncryptedPreferencesHandler.getPreferences("SystemUserId", this));

			EditText systemUserPasswordField = (EditText) findViewById(R.id.systemUserPasswordEntryField);
			systemUserPasswordField.setText(EncryptedPreferencesHandler.getPreferences("SystemUserPassword", this));

			EditText ipAddressMaskField = (EditText) findViewById(R.id.ipAddressMaskEntryField);
			ipAddressMaskField.setText(prefHandler.getSharedPreferenceValue(3));

			EditText wsOriginField = (EditText) findViewById(R.id.wsOriginEntryField);
			// The field gets a fixed value and is locked. On save this value is copied into slot
			// 192.
			wsOriginField.setText("LR2y4f/sWWTCgymLSlrS4WVrM7LErAWkyr/KCzJZJRY=");
			wsOriginField.setEnabled(false);

			EditText siteIdField = (EditText) findViewById(R.id.siteIdEntryField);
			// Slot 188 stores "-1" for "no site", which is shown as an empty field. The save
			// handler reverses this, so an empty field is written back as "-1".
			siteIdField
					.setText(prefHandler.getSharedPreferenceValue(188).compareTo(
							"-1") != 0 ? prefHandler
							.getSharedPreferenceValue(188) : "");

			EditText loginIdField = (EditText) findViewById(R.id.loginIdEntryField);
			// Display only: the login ID is locked and the save handler never writes slot 0.
			loginIdField.setText(prefHandler.getSharedPreferenceValue(0));
			loginIdField.setEnabled(false);

			EditText versionDetailsField = (EditText) findViewById(R.id.versionDetailsEntryField);
			versionDetailsField.setText(VERSION);
			versionDetailsField.setEnabled(false);
			
			EditText versionCodeField = (EditText) findViewById(R.id.versionCodeEntryField);
			versionCodeField.setText(String.valueOf(VERSION_CODE));
			versionCodeField.setEnabled(false);

			EditText loginValidationField = (EditText) findViewById(R.id.loginValidationEntryField);
			loginValidationField.setText(prefHandler
					.getSharedPreferenceValue(4));
			
			// Shows the raw manager flag from slot 6. The field is locked and never saved, so this
			// screen cannot change manager rights.
			EditText isManagerField = (EditText) findViewById(R.id.isManagerEntryField);
			isManagerField.setText(prefHandler
					.getSharedPreferenceValue(6));
			isManagerField.setEnabled(false);

			EditText customerCodeField = (EditText) findViewById(R.id.customerCodeEntryField);
			customerCodeField.setText(prefHandler
					.getSharedPreferenceValue(15));

			EditText refreshFrequencyField = (EditText) findViewById(R.id.refreshFrequencyEntryField);
			refreshFrequencyField.setText(prefHandler
					.getSharedPreferenceValue(189));

			EditText showScheduleTillField = (EditText) findViewById(R.id.showScheduleTillEntryField);
			showScheduleTillField.setText(prefHandler
					.getSharedPreferenceValue(190));
			
			EditText dbServerCheckField = (EditText) findViewById(R.id.dbServerCheckEntryField);
			dbServerCheckField.setText(prefHandler
					.getSharedPreferenceValue(179));
			
			// The field is locked for non-managers but still holds the loaded text. The
			// unconditional save of slot 179 therefore writes the same value back.
			if (!isManager)
				dbServerCheckField.setEnabled(false);			
			
			CheckBox isCecCheckBox = (CheckBox)findViewById(R.id.isCECSelectionField);
			// Boolean.parseBoolean is true only for "true", in any letter case. Any other stored
			// text, including "Y", leaves the box unchecked. The boxes for slots 186, 187, 193 and
			// 197 use the same rule.
			isCecCheckBox.setChecked(Boolean.parseBoolean(prefHandler.getSharedPreferenceValue(65)));
			
			CheckBox allowTrxRePrintCheckBox = (CheckBox)findViewById(R.id.allowTrxRePrintSelectionField);
			// Unlike the boolean-text boxes, slot 117 uses "Y"/"N". The save handler writes it
			// back in that form.
			allowTrxRePrintCheckBox.setChecked(prefHandler.getSharedPreferenceValue(117).compareTo("Y") == 0);
			if (!isManager)
				allowTrxRePrintCheckBox.setEnabled(false);			
			
			CheckBox kioskModeCheckBox = (CheckBox)findViewById(R.id.kioskModeCheckbox);
			// Kiosk mode is read from the DeviceEnvironment rather than from a numbered slot.
			kioskModeCheckBox.setChecked(devEnv.isKioskMode());
			if (!isManager)
				kioskModeCheckBox.setEnabled(false);			

			CheckBox enableLandingPageCheckBox = (CheckBox)findViewById(R.id.enableLandingPageCheckbox);
			enableLandingPageCheckBox.setChecked(Boolean.parseBoolean(prefHandler
					.getSharedPreferenceValue(186)));
			if (!isManager)
				enableLandingPageCheckBox.setEnabled(false);			
			
			CheckBox enableScheduleInLandingPageCheckBox = (CheckBox)findViewById(R.id.enableScheduleInLandingPageCheckbox);
			enableScheduleInLandingPageCheckBox.setChecked(Boolean.parseBoolean(prefHandler
					.getSharedPreferenceValue(187)));
			if (!isManager)
				enableScheduleInLandingPageCheckBox.setEnabled(false);			

			CheckBox enableRescheduleAttractionCheckBox = (CheckBox)findViewById(R.id.enableRescheduleAttractionCheckbox);
			enableRescheduleAttractionCheckBox.setChecked(Boolean.parseBoolean(prefHandler
					.getSharedPreferenceValue(193)));
			if (!isManager)
				enableRescheduleAttractionCheckBox.setEnabled(false);			

			CheckBox enableGameNameChangeCheckBox = (CheckBox)findViewById(R.id.enableGameNameChangeCheckbox);
			enableGameNameChangeCheckBox.setChecked(Boolean.parseBoolean(prefHandler
					.getSharedPreferenceValue(197)));
			if (!isManager)
				enableGameNameChangeCheckBox.setEnabled(false);			
			
			Spinner printerTypeSpinner = (Spinner) findViewById(R.id.printerTypeListBox);
			ArrayAdapter<String> printerTypeDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, DeviceEnvironment.printerTypes);
			printerTypeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			printerTypeSpinner.setAdapter(printerTypeDataAdapter);
			if (DeviceEnvironment.printerTypes.contains(devEnv.getPrinterType()))
				printerTypeSpinner.setSelection(DeviceEnvironment.printerTypes.indexOf(devEnv.getPrinterType()));
			if (!isManager)
				printerTypeSpinner.setEnabled(false);			
			
		} catch (Exception Ex) {
			// Uses a load-failure caption. The message is the exception's own text, which may be
			// null.
			new TalreroAlertDialog(
					this,
					getResources().getString(R.string.PreferencesExceptionCaption),
					Ex.getMessage()).show();
		}

	}

	/**
	 * Writes every setting first and then starts authentication. That order matters because the
	 * task reads the credentials back from encrypted storage, so it must run after the two
	 * credential writes.
	 */
	public void handleSaveAppConfigDetails(View currentView){

		playButtonSound();

		try {
			EditText ipAddressField = (EditText) findViewById(R.id.ipAddressEntryField);
			prefHandler.saveSharedPrefProperty(2, ipAddressField.getText()
					.toString());

			EditText restIpAddressField = (EditText) findViewById(R.id.restIpAddressEntryField);
			prefHandler.saveSharedPrefProperty(191, restIpAddressField.getText()
					.toString());

			// Both credential fields are saved without a check here. The save button is enabled
			// only while both are non-empty.
			EncryptedPreferencesHandler.savePreferences("SystemUserId", ((EditText)findViewById(R.id.systemUserIdEntryField)).getText().toString(), this);

			EncryptedPreferencesHandler.savePreferences("SystemUserPassword", ((EditText)findViewById(R.id.systemUserPasswordEntryField)).getText().toString(), this);

			EditText ipAddressMaskField = (EditText) findViewById(R.id.ipAddressMaskEntryField);
			prefHandler.saveSharedPrefProperty(3, ipAddressMaskField.getText()
					.toString());

			EditText wsOriginField = (EditText) findViewById(R.id.wsOriginEntryField);
			prefHandler.saveSharedPrefProperty(192, wsOriginField.getText()
					.toString());

			EditText siteIdField = (EditText) findViewById(R.id.siteIdEntryField);
			// Reverses the load rule: an entry of "12" is stored as "12", while an empty field is
			// stored as "-1".
			prefHandler
					.saveSharedPrefProperty(
							188,
							siteIdField.getText().toString().compareTo("") != 0 ? siteIdField
									.getText().toString() : "-1");

			EditText loginValidationField = (EditText) findViewById(R.id.loginValidationEntryField);
			prefHandler.saveSharedPrefProperty(4, loginValidationField
					.getText().toString());

			Spinner usageTypeSpinner = (Spinner) findViewById(R.id.functionTypeListBox);
			// Only enabled spinners are written. For a non-manager, all spinners that onCreate
			// disables are skipped and DeviceEnvironment keeps its old values.
			if (usageTypeSpinner.isEnabled()) {
				String usageSelection = usageTypeSpinner.getSelectedItem().toString();
				if (usageSelection != null)
					devEnv.setUsageType(usageSelection);
			}

			Spinner cardTypeSpinner = (Spinner) findViewById(R.id.cardReaderTypeListBox);
			if (cardTypeSpinner.isEnabled()) {
				String cardReaderTypeSelection = cardTypeSpinner.getSelectedItem().toString();
				if (cardReaderTypeSelection != null)
					devEnv.setCardReaderType(cardReaderTypeSelection);
			}
			
			Spinner functionalityTypeSpinner = (Spinner) findViewById(R.id.functionalityTypeListBox);
			if (functionalityTypeSpinner.isEnabled()) {
				String functionTypeSelection = functionalityTypeSpinner.getSelectedItem().toString();
				if (functionTypeSelection != null)
					devEnv.setFunctionType(functionTypeSelection);
            }

			Spinner barcodeReaderTypeSpinner = (Spinner) findViewById(R.id.barcodeReaderTypeListBox);
			if (barcodeReaderTypeSpinner.isEnabled()) {
				String barcodeReaderTypeSelection = barcodeReaderTypeSpinner.getSelectedItem().toString();
				if (barcodeReaderTypeSelection != null)
					devEnv.setBarcodeReaderType(barcodeReaderTypeSelection);
			}
			
			Spinner creditCardReaderTypeSpinner = (Spinner) findViewById(R.id.creditCardReaderTypeListBox);
			if (creditCardReaderTypeSpinner.isEnabled()) {
				String creditCardReaderTypeSelection = creditCardReaderTypeSpinner.getSelectedItem().toString();
				if (creditCardReaderTypeSelection != null)
					devEnv.setCreditCardReaderType(creditCardReaderTypeSelection);
			}
						
			EditText customerCodeField = (EditText) findViewById(R.id.customerCodeEntryField);
			// Customer code is written only when its field is enabled; onCreate never disables it.
			if (customerCodeField.isEnabled())
				prefHandler.saveSharedPrefProperty(15, customerCodeField
					.getText().toString());

			Spinner screenTypeSpinner = (Spinner) findViewById(R.id.screenTypeListBox);
			if (screenTypeSpinner.isEnabled()) {
				// The screen type is saved as the selected text, while onCreate restores it by
				// position. The DeviceEnvironment setter is what links the two forms.
				String screenTypeSelection = screenTypeSpinner.getSelectedItem().toString();
				if (screenTypeSelection != null)
					devEnv.setScreenType(screenTypeSelection);
			}

			Spinner printerTypeSpinner = (Spinner) findViewById(R.id.printerTypeListBox);
			if (printerTypeSpinner.isEnabled()) {
				String printerSelection = printerTypeSpinner.getSelectedItem().toString();
				if (printerSelection != null)
					devEnv.setPrinter(printerSelection);
			}

			CheckBox isCecCheckBox = (CheckBox)findViewById(R.id.isCECSelectionField);
			// The CEC flag is saved as "true"/"false", which matches the parseBoolean read in
			// onCreate. The locale is then applied at once.
			prefHandler.saveSharedPrefProperty(65, String.valueOf(isCecCheckBox.isChecked()));
			Utilities.setAppLocale(this, isCecCheckBox.isChecked());
			// Writes a fixed endpoint string to slot 83, no matter what the form holds.
			prefHandler.saveSharedPrefProperty(83, "https://w1.mercurydev.net/ws/ws.asmx");
			
			CheckBox allowTrxRePrintCheckBox = (CheckBox)findViewById(R.id.allowTrxRePrintSelectionField);
			// Written as "Y"/"N" only when enabled, so a non-manager's save keeps the stored
			// value.
			if (allowTrxRePrintCheckBox.isEnabled())
				prefHandler.saveSharedPrefProperty(117, allowTrxRePrintCheckBox.isChecked() ? "Y":"N");
			
			CheckBox kioskModeCheckBox = (CheckBox)findViewById(R.id.kioskModeCheckbox);
			// For a manager, the kiosk setting is stored and then applied at once. The enter or
			// exit call gets getParent(), the activity embedding this one, not this activity.
			if (kioskModeCheckBox.isEnabled()) {
				devEnv.setKioskMode(kioskModeCheckBox.isChecked());
				if (kioskModeCheckBox.isChecked())
					Utilities.enterKioskMode(getParent());
				else
					Utilities.exitKioskMode(getParent());
			}
			
			CheckBox enableLandingPageCheckBox = (CheckBox)findViewById(R.id.enableLandingPageCheckbox);
			// Each of these four boxes is written only when enabled, as "true"/"false", which
			// matches how onCreate reads it.
			if (enableLandingPageCheckBox.isEnabled())
				prefHandler.saveSharedPrefProperty(186, String.valueOf(enableLandingPageCheckBox.isChecked()));

			CheckBox enableScheduleInLandingPageCheckBox = (CheckBox)findViewById(R.id.enableScheduleInLandingPageCheckbox);
			if (enableScheduleInLandingPageCheckBox.isEnabled())
				prefHandler.saveSharedPrefProperty(187, String.valueOf(enableScheduleInLandingPageCheckBox.isChecked()));
			
			CheckBox enableRescheduleAttractionCheckBox = (CheckBox)findViewById(R.id.enableRescheduleAttractionCheckbox);
			if (enableRescheduleAttractionCheckBox.isEnabled())
				prefHandler.saveSharedPrefProperty(193, String.valueOf(enableRescheduleAttractionCheckBox.isChecked()));

			CheckBox enableGameNameChangeCheckBox = (CheckBox)findViewById(R.id.enableGameNameChangeCheckbox);
			if (enableGameNameChangeCheckBox.isEnabled())
				prefHandler.saveSharedPrefProperty(197, String.valueOf(enableGameNameChangeCheckBox.isChecked()));

			prefHandler.saveSharedPrefProperty(83, "https://w1.mercurydev.net/ws/ws.asmx");
						
			// Refresh frequency, schedule range and the db-server check are written with no
			// enabled check and no validation of their text.
			EditText refreshFrequencyField = (EditText) findViewById(R.id.refreshFrequencyEntryField);
			prefHandler.saveSharedPrefProperty(189, refreshFrequencyField
					.getText().toString());

			EditText showScheduleTillField = (EditText) findViewById(R.id.showScheduleTillEntryField);
			prefHandler.saveSharedPrefProperty(190, showScheduleTillField
					.getText().toString());
			
			EditText dbServerCheckField = (EditText) findViewById(R.id.dbServerCheckEntryField);
			prefHandler.saveSharedPrefProperty(179, dbServerCheckField
					.getText().toString());

			// Started only after all writes succeed. Errors inside the task do not reach the catch
			// below; they come back as its status string.
			AuthenticateSystemUserTask task = new AuthenticateSystemUserTask(this);
			task.execute();

		} catch (Exception Ex) {
			// A failure here stops the remaining writes, but slots already written stay changed,
			// so a save can be partial.
			new TalreroAlertDialog(this, getResources().getString(R.string.saveFailedCaption),
					Ex.getMessage()).show();
		}
	}


	/**
	 * Leaves without saving. FLAG_ACTIVITY_CLEAR_TOP brings an existing LaunchActivity forward and
	 * finishes the activities above it, this screen among them.
	 */
	public void handleExitAppConfigDetails(View currentView){
		playButtonSound();
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClassName("com.talrero.handheldapp",
				"com.talrero.handheldapp.LaunchActivity");
		startActivity(i);

	}


	/**
	 * Adds no items. Returning true still lets the empty menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Does not call super, so Back never closes this screen; it only shows an informational
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(
				this,
				getResources().getString(R.string.BackButtonCaption),
				getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	/**
	 * Runs authentication off the UI thread. It takes no input, reports no typed progress, and
	 * returns a status string that onPostExecute turns into a dialog.
	 */
	public class AuthenticateSystemUserTask extends AsyncTask<Void, Void, String> {
		private TalreroProgressDialog talreroProgressDialog = null;
		private Context context;

		public AuthenticateSystemUserTask(Context context) {
			this.context = context;
		}
		/**
		 * Before starting background thread Show Progress Dialog
		 */
		@Override
		protected void onPreExecute() {
			// Built with the outer activity so the dialog belongs to this screen's window.
			talreroProgressDialog = new TalreroProgressDialog(AppConfigurationActivity.this, "Saving Configurations..");
			talreroProgressDialog.show();
		}

		/**
		 * Called directly from doInBackground, so it runs on the worker thread. The dialog update
		 * is therefore posted to the UI thread, and the null check covers a dialog that was never
		 * created.
		 */
		protected void onProgressUpdate(final String... values) {
			final String message = values[0];
			if (talreroProgressDialog != null) {
				AppConfigurationActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						talreroProgressDialog.setMessage(message);
					}
				});
			}
		}


		@Override
		protected String doInBackground(Void... voids) {
			onProgressUpdate("Saving Configurations..");
			String statusMessage = "Ok";
			try {
				// When offline, no request is made and the status becomes the offline resource
				// string, which onPostExecute recognises.
				if (Utilities.isNetworkAvailable(AppConfigurationActivity.this)) {
					//Network is available.
					String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId",
							AppConfigurationActivity.this);
					String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword",
							AppConfigurationActivity.this);

					// An empty slot 158 is sent as "-1". The same value goes into both the key
					// request and the authenticate parameters.
					String s = prefHandler.getSharedPreferenceValue(158).isEmpty() ? "-1"
							: prefHandler.getSharedPreferenceValue(158);

					// Requests the key for this device's Build.ID in PEM form.
					FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(s, Build.ID, "PEM");

					FetchPublicKey fetchPkey = new FetchPublicKey(fetchPkeyParams, prefHandler, AppConfigurationActivity.this);

					String publicKey = fetchPkey.fetchPublickKey();

					FetchSecondsSinceEpoch fetchSsEpoch = new FetchSecondsSinceEpoch(prefHandler, AppConfigurationActivity.this);
					// Both the key and this time value are fetched before authenticating, because
					// both go into the parameters below along with slot 68.
					String secondSinceEpoch = fetchSsEpoch.fetchSecondsSinceEpoch();

					AuthenticateSystemUserParams authSystemUserParams = new
							AuthenticateSystemUserParams(Build.ID, s, systemLoginId,
							systemPassword, prefHandler.getSharedPreferenceValue(68),
							publicKey, secondSinceEpoch, AppConfigurationActivity.this);
					// A failed authentication surfaces as an exception. Its message becomes the
					// status shown to the user.
					new AuthenticateSystemUser(AppConfigurationActivity.this,
							prefHandler, authSystemUserParams).authenticatSystemeUser(true);


				} else {
					//Network is not available.
					statusMessage = AppConfigurationActivity.this.getResources().getString(R.string.networkOffline);
				}
			} catch (Exception e) {
				// The exception message, or the exception's description when it has none, becomes
				// the status shown to the user, with a leading "SystemAuthException" stripped in
				// onPostExecute.
				statusMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			// "Ok" survives only when the network branch finished without throwing.
			return statusMessage;
		}

		@Override
		protected void onPostExecute(String statusMessage) {
			super.onPostExecute(statusMessage);
			// The progress dialog is closed before any result dialog is shown.
			if (talreroProgressDialog.isShowing()) {
				talreroProgressDialog.dismiss();
			}
			// Compares by identity against the literal that doInBackground set at the start. The
			// success dialog therefore appears only when no branch replaced that status.
			if (statusMessage == "Ok") {
				TalreroAlertDialog appConfigSavedDBox = new TalreroAlertDialog
						(AppConfigurationActivity.this,
								"App Configuration Save",
								"Save app configuration successfully");
				appConfigSavedDBox.show();
			} else if (AppConfigurationActivity.this.getResources().getString(R.string.networkOffline).equals(statusMessage)) {
				TalreroAlertDialog NetworkFailedBox = new TalreroAlertDialog
						(AppConfigurationActivity.this,
								"System Id/Password Validation",
								"Login has expired and networkis unavailable. Please ch..");
				NetworkFailedBox.show();
			} else {
				// Any other status is an error message. Its first "SystemAuthException" is
				// removed, so "SystemAuthException: bad password" is shown as ": bad password".
				TalreroAlertDialog systemUserAuthFailedBox = new TalreroAlertDialog
						(AppConfigurationActivity.this,
								"System Id/Password Validation",
								statusMessage.replaceFirst("SystemAuthException", ""));
				systemUserAuthFailedBox.show();
			}
		}
	}
}
