/*
 * Shows a point-of-sale configuration screen filled from stored preferences and DeviceEnvironment
 * settings, and writes edited values back when the save button is pressed. onCreate fills
 * read-only status fields, the three load limits formatted as amounts, three spinners selected
 * from DeviceEnvironment lists, two checkboxes, the configured table name and a count of pending
 * load bonus records. Editing is enabled only when preference 6 equals "Y"; otherwise the inputs
 * and the save button are disabled. handleSavePOSConfigDetails parses the limits, saves them, and
 * copies spinner and checkbox state into DeviceEnvironment. The exit handler and the back key
 * decide how the user leaves the screen.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrero.parafaithhlibrary.card.loadvalue.LoadBonusDataSource;
import com.talrero.parafaithhlibrary.facility.FacilityTable;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;

public class POSConfigurationActivity extends FoundationActivity
{
	/**
	 * Created in onCreate and reused by the save handler, so saving depends on onCreate having
	 * reached these assignments before any failure.
	 */
	private PreferencesHandler prefHandler;
	private DeviceEnvironment devEnv;
	private TalreroFormatter talreroFormatter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		Context context = getApplicationContext();
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.posconfigscreen);
		EditText loadValueSyncField;
		// Declared outside the first try so the second block can read the field and count once
		// setup has succeeded; the count stays 0 until the database query runs.
		long countOfLBsToSend=0;
        try
        {
			prefHandler = new PreferencesHandler(context);
			devEnv = new DeviceEnvironment(context);
			talreroFormatter = new TalreroFormatter(this);
			
			//Manager flag from POS App preferences
			boolean isManager=false;
			// Only the exact string Y grants manager rights; any other value, such as lowercase y,
			// leaves every editable control disabled.
			if(prefHandler.getSharedPreferenceValue(6).compareTo("Y") == 0)
			{
				isManager = true;
			}
			
			//Display Shift Status From Shared Preferences
			EditText shiftStatusField = ((EditText) findViewById(R.id.shiftStatusEntryField));
			shiftStatusField.setText(prefHandler.getSharedPreferenceValue(8)); 
			shiftStatusField.setEnabled(false); //field is Non-editable       
	        
			//Display LastCardOperationTime From Shared Preferences
			EditText lastCardOpTimeField = ((EditText) findViewById(R.id.lastCardOpTimeAuditEntryField));
			lastCardOpTimeField.setText(prefHandler.getSharedPreferenceValue(1));
			lastCardOpTimeField.setEnabled(false); //field is Non-editable
			
			//Display the RefundAllowed From Shared Preferences
			EditText refundAllowedField = ((EditText) findViewById(R.id.refundAllowedEntryField));
			refundAllowedField.setText(prefHandler.getSharedPreferenceValue(7));
			refundAllowedField.setEnabled(false); //field is Non-editable
			
	        
	        //Display the Max Load Bonus From Shared Preferences
			EditText maxLoadBonusField = ((EditText) findViewById(R.id.maxLoadBonusEntryField));
			String mBonusValue =  prefHandler.getSharedPreferenceValue(23);
			
    		// An empty stored value shows a blank field; a stored value such as "25" goes through
    		// Double.valueOf to 25.0 and is then shown by the formatter. A non-numeric stored
    		// value throws NumberFormatException, which the outer catch turns into an error
    		// dialog, leaving the later fields unfilled.
    		maxLoadBonusField.setText(!Utilities.isNullOrEmpty(mBonusValue)? talreroFormatter.formatAmount(Double.valueOf(mBonusValue)) : "");

    		if(isManager){
    			maxLoadBonusField.setEnabled(true);
    		}else{
    			maxLoadBonusField.setEnabled(false);
    		}
			
    		//Display the Max Load Tickets From Shared Preferences
			EditText maxLoadTicketsField = ((EditText) findViewById(R.id.maxLoadTicketsEntryField));
			String mTickets =  prefHandler.getSharedPreferenceValue(24);

			maxLoadTicketsField.setText(!Utilities.isNullOrEmpty(mTickets)?talreroFormatter.formatAmount(Double.valueOf(mTickets)):"");
    		
			if(isManager){
    			maxLoadTicketsField.setEnabled(true);
    		}else{
    			maxLoadTicketsField.setEnabled(false);
    		}
			//Display the Max Load Points From Shared Preferences
    		EditText loadLimitField = ((EditText) findViewById(R.id.maxLoadPointsEntryField));
    		String mLoyaltyPoints =  prefHandler.getSharedPreferenceValue(25);

    		loadLimitField.setText(!Utilities.isNullOrEmpty(mLoyaltyPoints)? talreroFormatter.formatAmount(Double.valueOf(mLoyaltyPoints)):"");

    		if(isManager){
    			loadLimitField.setEnabled(true);
    		}else{
    			loadLimitField.setEnabled(false);
    		}
    		
    		Button okButton = ((Button) findViewById(R.id.savePOSConfigDetails));
    		if(isManager){
    			okButton.setEnabled(true);
    		}else{
    			okButton.setEnabled(false);
    		}
    		
    		
    		Spinner usageTypeSpinner = ((Spinner) findViewById(R.id.posUsageTypeListBox));
    		
    		ArrayAdapter<String> usageTypeDataAdapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, DeviceEnvironment.posUsageType);

    		usageTypeDataAdapter.setDropDownViewResource(
    				android.R.layout.simple_spinner_dropdown_item);
    		usageTypeSpinner.setAdapter(usageTypeDataAdapter);
    		
    		// The spinner is moved only when the current device value is in the list; otherwise it
    		// keeps its default position, and a manager who saves will store whatever item is
    		// shown.
    		if(DeviceEnvironment.posUsageType.contains(devEnv.getPOSUsageType()))
    			usageTypeSpinner.setSelection(DeviceEnvironment.posUsageType.indexOf(devEnv.getPOSUsageType()));
    		
    		if(!isManager)
    			usageTypeSpinner.setEnabled(false);
    		
    		Spinner productLayoutTypeSpinner = ((Spinner) findViewById(R.id.productLayoutTypeListBox));
    		
    		ArrayAdapter<String> productLayoutTypeDataAdapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, DeviceEnvironment.productLayoutTypes);

    		productLayoutTypeDataAdapter.setDropDownViewResource(
    				android.R.layout.simple_spinner_dropdown_item);
    		productLayoutTypeSpinner.setAdapter(productLayoutTypeDataAdapter);
    		
    		if(DeviceEnvironment.productLayoutTypes.contains(devEnv.getProductLayoutType()))
    			productLayoutTypeSpinner.setSelection(DeviceEnvironment.productLayoutTypes.indexOf(devEnv.getProductLayoutType()));
    		
    		if(!isManager)
    			productLayoutTypeSpinner.setEnabled(false);
    		
    		Spinner productLayoutDivisionSpinner = ((Spinner) findViewById(R.id.productLayoutDivisionListBox));
    		
    		ArrayAdapter<Integer> productLayoutDivisionDataAdapter = new ArrayAdapter<Integer>(this,
	            android.R.layout.simple_spinner_item, DeviceEnvironment.productLayoutDivisions);

    		productLayoutDivisionDataAdapter.setDropDownViewResource(
    				android.R.layout.simple_spinner_dropdown_item);
    		productLayoutDivisionSpinner.setAdapter(productLayoutDivisionDataAdapter);
    		
    		if(DeviceEnvironment.productLayoutDivisions.contains(devEnv.getProductLayoutDivision()))
    			productLayoutDivisionSpinner.setSelection(DeviceEnvironment.productLayoutDivisions.indexOf(devEnv.getProductLayoutDivision()));
    		
    		if(!isManager)
    			productLayoutDivisionSpinner.setEnabled(false);
    		
    		CheckBox authorizeCheckoutCheckBox = (CheckBox)findViewById(R.id.authorizeCheckoutSelectionField);
    		
    		authorizeCheckoutCheckBox.setChecked(devEnv.isAuthorizeCheckout());
    		
    		// Both checkboxes can be changed only when the device is in customer mode and the user
    		// is a manager.
    		authorizeCheckoutCheckBox.setEnabled(devEnv.isCustomerMode() && isManager);
    		
    		CheckBox singleTableModeCheckBox = (CheckBox)findViewById(R.id.singleTableModeSelectionField);
    		
    		singleTableModeCheckBox.setChecked(devEnv.isSingleTableMode());
    		
    		singleTableModeCheckBox.setEnabled(devEnv.isCustomerMode() && isManager);
    		
    		EditText configuredTableField = (EditText) findViewById(R.id.configuredTableEntryField);
    		
    		FacilityTable configuredTable = FacilityTable.convertFromGSON(prefHandler.getSharedPreferenceValue(152));
    		
    		// A table id of -1 is treated as no configured table, so the field stays empty.
    		if(configuredTable != null && configuredTable.getTableId() != -1)
    			configuredTableField.setText(configuredTable.getTableName());
    		
    		configuredTableField.setEnabled(false);
    		
    		loadValueSyncField = (EditText) findViewById(R.id.loadValueSyncEntryField);
    		loadValueSyncField.setEnabled(false);
			// The data source is opened only for the one count query and closed right after it.
			LoadBonusDataSource lbDataSource = new LoadBonusDataSource(getApplicationContext());
			lbDataSource.open();
			countOfLBsToSend =  lbDataSource.TotalLoadBonusToTransmit();
			lbDataSource.close();
        }
		catch(Exception Ex)
		{
			// Any failure during setup shows the exception message and returns, which skips
			// storing and showing the pending load bonus count.
			TalreroAlertDialog PreferencesExceptionBox = new TalreroAlertDialog(this, 
					getResources().getString(R.string.PreferencesExceptionCaption), Ex.getMessage());
			PreferencesExceptionBox.show();
			return;
		}
        try
        {
			// The count is saved under key 34 even when it is zero, so the preference always holds
			// the latest count from this screen.
			prefHandler.saveSharedPrefProperty(34, String.valueOf(countOfLBsToSend));
			// With no pending records the sync field stays blank and no dialog appears; with, say,
			// 3 pending, the field shows 3 and the message ends with 3.
			if(countOfLBsToSend > 0)
			{
				loadValueSyncField.setText(String.valueOf(countOfLBsToSend));
    		
				TalreroAlertDialog syncCountDBox = new TalreroAlertDialog(this, 
	                    getResources().getString(R.string.SyncCountCaption), 
	                    getResources().getString(R.string.LoadBonusPendingCountMsg) + String.valueOf(countOfLBsToSend));
				syncCountDBox.show();
			}
        }
		catch(Exception e)
		{
		}
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes an existing LaunchActivity in the task come forward and closes
	 * the activities above it, this screen included.
	 */
	public void handleExitPOSConfigDetails(View currentView)
	{
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClassName("com.talrero.handheldapp","com.talrero.handheldapp.LaunchActivity");
		startActivity(i);
    }
	
	public void handleSavePOSConfigDetails(View currentView)
	{
	   	playButtonSound();
		try
        {	
			// Empty defaults mean a cleared field is saved as an empty string, which onCreate
			// later shows as a blank field.
			String maxLoadBonus="";
			String maxLoadTickets = "";
			String maxLoadPoints="";
			
			EditText maxLoadBonusField = ((EditText) findViewById(R.id.maxLoadBonusEntryField));
			try{
				if(!maxLoadBonusField.getText().toString().isEmpty()){
					// Each limit is parsed in turn; the first field that fails shows its own
					// message and returns before any preference is written, so the three limits
					// are never saved partly.
					maxLoadBonus = String.valueOf(talreroFormatter.parseAmount(maxLoadBonusField.getText().toString()));
				}
			}catch(NumberFormatException ex){
				TalreroAlertDialog excepBox  = new TalreroAlertDialog(this, 
                        getResources().getString(R.string.LoadBonusNotNumericMsg), ex.getMessage());
				excepBox.show();
				return;
			}
			
			EditText maxLoadTicketsField = ((EditText) findViewById(R.id.maxLoadTicketsEntryField));
			try{
				if(!maxLoadTicketsField.getText().toString().isEmpty()){
					maxLoadTickets = String.valueOf(talreroFormatter.parseAmount(maxLoadTicketsField.getText().toString()));
				}
			}catch(NumberFormatException ex){
				TalreroAlertDialog excepBox  = new TalreroAlertDialog(this, 
                        getResources().getString(R.string.LoadTicketsNotNumericMsg), ex.getMessage());
				excepBox.show();
				return;
			}
			
			EditText maxLoadPointsField = ((EditText) findViewById(R.id.maxLoadPointsEntryField));
			try{
				if(!maxLoadPointsField.getText().toString().isEmpty()){
					maxLoadPoints = String.valueOf(talreroFormatter.parseAmount(maxLoadPointsField.getText().toString()));
				}
			}catch(NumberFormatException ex){
				TalreroAlertDialog excepBox  = new TalreroAlertDialog(this, 
                        getResources().getString(R.string.LoadPointNotNumericMsg), ex.getMessage());
				excepBox.show();
				return;
			}
			
			// The three limits are written only after all three parsed; onCreate reads these
			// String.valueOf forms back through Double.valueOf.
			prefHandler.saveSharedPrefProperty(23, maxLoadBonus);
			
			prefHandler.saveSharedPrefProperty(24, maxLoadTickets);
			
			prefHandler.saveSharedPrefProperty(25, maxLoadPoints);
			
			Spinner usageTypeSpinner = ((Spinner) findViewById(R.id.posUsageTypeListBox));
			
			// Disabled spinners, which is every spinner for a non-manager, are skipped so their
			// settings stay as they were.
			if(usageTypeSpinner.isEnabled()){
				String usageTypeSelection = usageTypeSpinner.getSelectedItem().toString();
				
				if(usageTypeSelection != null)
					devEnv.setPOSUsageType(usageTypeSelection);
			}
			
			Spinner productLayoutTypeSpinner = ((Spinner) findViewById(R.id.productLayoutTypeListBox));
			
			if(productLayoutTypeSpinner.isEnabled()){
				String productLayoutTypeSelection = productLayoutTypeSpinner.getSelectedItem().toString();
				
				if(productLayoutTypeSelection != null)
					devEnv.setProductLayoutType(productLayoutTypeSelection);
			}
			
			Spinner productLayoutDivisionSpinner = ((Spinner) findViewById(R.id.productLayoutDivisionListBox));
			
			if(productLayoutDivisionSpinner.isEnabled()){
				// The division is passed on as the text of the selected list item.
				String productLayoutDivisionSelection = productLayoutDivisionSpinner.getSelectedItem().toString();
				
				if(productLayoutDivisionSelection != null)
					devEnv.setProductLayoutDivision(productLayoutDivisionSelection);
			}
			
			CheckBox authorizeCheckoutCheckBox = (CheckBox)findViewById(R.id.authorizeCheckoutSelectionField);
			
			CheckBox singleTableModeCheckBox = (CheckBox)findViewById(R.id.singleTableModeSelectionField);
			
			EditText configuredTableField = (EditText) findViewById(R.id.configuredTableEntryField);
			
			// In POS user mode both flags are forced off and the stored configured table (key 152)
			// is cleared, whatever the checkboxes show.
			if(devEnv.isPOSUserMode())
			{
				devEnv.setAuthorizeCheckout(false);
				devEnv.setSingleTableMode(false);
				prefHandler.saveSharedPrefProperty(152, "");
			}
			else
			{
				// Outside customer mode the flags are set to false even if the boxes are checked.
				devEnv.setAuthorizeCheckout(devEnv.isCustomerMode() ? authorizeCheckoutCheckBox.isChecked() : false);
				devEnv.setSingleTableMode(devEnv.isCustomerMode() ? singleTableModeCheckBox.isChecked() : false);
			}
	       
			// The success dialog appears only after every write above has run; any exception goes
			// to the catch below and shows its message instead.
			TalreroAlertDialog appConfigSavedDBox = new TalreroAlertDialog(this, 
                    getResources().getString(R.string.POSConfigurationSaveCaption), 
                    getResources().getString(R.string.PosConfigSuccessMsg));
			appConfigSavedDBox.show();
	       	    
        }
		catch(Exception Ex)
		{			
			TalreroAlertDialog excepBox  = new TalreroAlertDialog(this, 
                    getResources().getString(R.string.PreferencesExceptionCaption), Ex.getMessage());
			excepBox.show();
		}
	}
	    
  	/**
  	 * Returns true without adding any items, so this screen creates no options menu entries.
  	 */
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) 
  	{		
  		return true;
  	}

  	@Override
  	public void onBackPressed()
  	{
  		// Only a dialog is shown and the default back handling is not called, so the back key does
  		// not leave this screen; the exit handler does.
  		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, 
                getResources().getString(R.string.BackButtonCaption), 
                getResources().getString(R.string.BackButtonMessage));
  		backButtonDBox.show();
  	} 
}
