/*
 * Lets the user pick a peripheral type, scan for nearby Bluetooth devices, and pair one as the
 * stored printer or card reader. A scan fills devicesList through an ACTION_FOUND receiver while a
 * modal dialog runs for up to 15 seconds. Cancelling that dialog rebuilds the device spinner from
 * the list. The pair button turns the chosen spinner text into a device and bonds it. If the
 * device is already bonded, it removes the bond first and bonds again when the BOND_NONE broadcast
 * arrives. A BOND_BONDED broadcast then stores the device's address and name under the preference
 * keys of whatever type deviceTypesSpinner shows when that broadcast arrives.
 */
package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class PeripheralConfigurationActivity extends FoundationActivity {
	private Spinner bluetoothDevicesSpinner;
	/**
	 * Backs the device spinner. It holds NO_PRINTER at start, and after a scan it holds
	 * "---SELECT---" followed by unique "name - address" entries.
	 */
	private ArrayList<String> devicesList;
	/**
	 * Current device choice: empty means nothing usable is selected, NO_PRINTER means clear the
	 * stored device, and anything else is a "name - address" spinner entry.
	 */
	private String selectedBtDevice = "";
	private Spinner deviceTypesSpinner;
	private PreferencesHandler prefHandler;
	public static final String NO_PRINTER = "NONE";
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Created once on the first pairing, then unregistered and nulled in onStop, so the next
	 * pairing registers it again.
	 */
	private BroadcastReceiver bluetoothStateChangeReceiver;
	/**
	 * Set just before removeBond is invoked, so the BOND_NONE broadcast that follows is read as
	 * the first half of a re-pair rather than ignored.
	 */
	boolean unpairingDevice = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peripheralsconfigscreen);

		prefHandler = new PreferencesHandler(getApplicationContext());
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Scanning and bonding below need the radio on; enable() returns before the adapter has
		// finished switching on.
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		
		//fetch printer info
		try {
			// Keys 60 and 69 are the same keys updatePreferences writes for PRINTER_TYPE. An empty
			// address leaves the label as laid out.
			String printerMacAddress = prefHandler.getSharedPreferenceValue(60);
			String printerName = prefHandler.getSharedPreferenceValue(69);
			
			if (!printerMacAddress.equals("")) {
				((EditText)findViewById(R.id.labelConfiguredPrinterValue)).setText(printerName + " - " + printerMacAddress);
			}
		} catch (PreferencesHandler.SavePreferencesException e) {
			TalreroAlertDialog printerInfoFetchFailedAlert = new TalreroAlertDialog
					(PeripheralConfigurationActivity.this, 
							getResources().getString(R.string.fetchPrinterInfoFailedCaption), 
							"" + e.getMessage());
			printerInfoFetchFailedAlert.show();
		}

		//fetch ISMP4 reader info
		try {
			// Keys 143 and 144 are the ones written by the CREDITCARD_READER_TYPE branch of
			// updatePreferences.
			String ISMP4DeviceMacAddress = prefHandler.getSharedPreferenceValue(143);
			String ISMP4DeviceName = prefHandler.getSharedPreferenceValue(144);
			
			if (!ISMP4DeviceMacAddress.equals("")) {
				((EditText)findViewById(R.id.labelConfiguredCCReaderValue)).setText(ISMP4DeviceName + " - " + ISMP4DeviceMacAddress);
			}
		} catch (PreferencesHandler.SavePreferencesException e) {
			TalreroAlertDialog ISMP4ReaderInfoFetchFailedAlert = new TalreroAlertDialog
					(PeripheralConfigurationActivity.this, 
							getResources().getString(R.string.fetchCreditCardReaderInfoFailedCaption), 
							"" + e.getMessage());
			ISMP4ReaderInfoFetchFailedAlert.show();
		}

		devicesList = new ArrayList<String>();
		// Seeds position 0 with NO_PRINTER before any scan, which the spinner listener maps to a
		// request to clear the stored device.
		devicesList.add(NO_PRINTER);
		
		populateDeviceTypes();
		
		populateFoundDevices();
	}

	/****
	 * Populate the types of peripheral devices that can be configured
	 */
	private void populateDeviceTypes() {
		deviceTypesSpinner = (Spinner) findViewById(R.id.deviceTypesList);

		// Spinner position is used directly as the device type. Position 0 is rejected by
		// validateDeviceType, 1 and 2 match DeviceTypes, and any other position reaches the
		// default branch of updatePreferences.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				DeviceEnvironment.peripheralDevicesList);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		deviceTypesSpinner.setAdapter(adapter);		
	}

	/****
	 * Types of Peripheral Devices to be configured
	 */
	private interface DeviceTypes {
		/**
		 * Values equal positions in deviceTypesSpinner.
		 */
		public static final int PRINTER_TYPE = 1;
		public static final int CREDITCARD_READER_TYPE = 2;
	}
	
	private void initiatePairing(BluetoothDevice bluetoothDevice) {
		try {
			// Registered before bonding starts, so the bond-state broadcasts caused by the calls
			// below are received.
			registerBroadcastReceiver();

			// Already bonded devices are unbonded first and re-bonded by the receiver on
			// BOND_NONE, so a reconfigure ends in a fresh BOND_BONDED and a preferences update.
			if (isDevicePaired(bluetoothDevice)) {
				try {
					unpairDevice(bluetoothDevice);
				} catch(Exception e) {
					throw new Exception(getResources().getString(R.string.devicePairedUnpairFailed) 
							+ e.getMessage());
				}
			} else {
				try {
					// Reflection exceptions are only printed, so no alert appears for them. Other
					// exceptions get a caption and are shown by the outer catch.
					pairDevice(bluetoothDevice);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch(Exception e) {
					throw new Exception(getResources().getString(R.string.pairingFailed) 
								+ getResources().getString(R.string.exceptionTitle)
								+ e.getMessage());
				}
				
			}
		} catch (Exception e) {
			TalreroAlertDialog pairingFailedAlert = new TalreroAlertDialog(
											PeripheralConfigurationActivity.this, 
											 getResources().getString(R.string.pairingFailedCaption), 
											 "" + e.getMessage());
			pairingFailedAlert.show();
		}
	}

	private void registerBroadcastReceiver() {
		if (bluetoothStateChangeReceiver == null) {
			bluetoothStateChangeReceiver = new BroadcastReceiver() {
				// Receives bond state changes of bluetooth devices
				@Override
				public void onReceive(Context context, Intent intent) {

					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					int stateEvent = intent.getIntExtra(
							BluetoothDevice.EXTRA_BOND_STATE,
							Integer.MIN_VALUE);
					// A missing state defaults to Integer.MIN_VALUE, which matches no case and is
					// ignored, as is BOND_BONDING.
					switch (stateEvent) {
					case BluetoothDevice.BOND_BONDING: {
						break;
					}
					// Saves the device for whichever type is selected at the moment the broadcast
					// arrives.
					case BluetoothDevice.BOND_BONDED: {
						// successfully bonded
						updatePreferences(device);
						break;
					}
					case BluetoothDevice.BOND_NONE: {
						// Probably success with unpairing
						if (unpairingDevice) {
							// Only a BOND_NONE that follows unpairDevice starts a new bond. The
							// flag is cleared only after pairDevice returns without throwing.
							try {
								pairDevice(device);
								unpairingDevice = false;
							} catch (Exception e) {
								TalreroAlertDialog pairingFailedAlert = new TalreroAlertDialog(
																PeripheralConfigurationActivity.this, 
																getResources().getString(R.string.pairingFailedCaption), 
																getResources().getString(R.string.unpairSuccessRepairFailed)
																 + e.getMessage());
								pairingFailedAlert.show();
							}
						}
						break;
					}
					}
				}
			};

			// Delivers bond changes of every device, not just the one being paired; the device
			// comes from EXTRA_DEVICE.
			IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			registerReceiver(bluetoothStateChangeReceiver, intentFilter);
		}
	}

	private void updatePreferences(BluetoothDevice bluetoothDevice) {
		
		String deviceMacAddress = bluetoothDevice.getAddress();
		// A null name becomes empty, so the comparisons and label text below never see null.
		String deviceName = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName();

		updatePreferences(deviceMacAddress, deviceName);
	}

	private void updatePreferences(String deviceMacAddress, String deviceName) {
		try
		{
			int selectedDevicePosition = deviceTypesSpinner.getSelectedItemPosition();
			TalreroAlertDialog pairingSuccessAlertDBox = new TalreroAlertDialog(
					this, 
					getResources().getString(R.string.devicePairingSuccessCaption),
					getResources().getString(R.string.devicePairingSuccessMessage));
	
			switch (selectedDevicePosition) {
			case DeviceTypes.PRINTER_TYPE:
				// Values are written first and then overwritten when the name is NO_PRINTER. For
				// example, handlePairButtonClick passes ("", NO_PRINTER), which ends with key 60
				// empty and key 69 holding NO_PRINTER.
				prefHandler.saveSharedPrefProperty(60, deviceMacAddress);
				prefHandler.saveSharedPrefProperty(69, deviceName);
				 
				if (deviceName.compareTo(NO_PRINTER) == 0) {
					 prefHandler.saveSharedPrefProperty(60, "");
					 prefHandler.saveSharedPrefProperty(69, NO_PRINTER);

					 ((EditText)findViewById(R.id.labelConfiguredPrinterValue)).setText("");
				} else {
					 ((EditText)findViewById(R.id.labelConfiguredPrinterValue)).setText(deviceName + " - " + deviceMacAddress);
	
					 pairingSuccessAlertDBox.show();
					 
					 // After a real pairing the scan results are discarded, so pairing another
					 // device needs a new scan.
					 clearSelectedDeviceInfo();
				}
				break;
				
			case DeviceTypes.CREDITCARD_READER_TYPE:
				// Clearing the card reader empties both address and name, so onCreate later leaves
				// its label blank.
				prefHandler.saveSharedPrefProperty(143, deviceMacAddress);
				prefHandler.saveSharedPrefProperty(144, deviceName);
				 
				if (deviceName.compareTo(NO_PRINTER) == 0) {
					 prefHandler.saveSharedPrefProperty(143, "");
					 prefHandler.saveSharedPrefProperty(144, "");

					 ((EditText)findViewById(R.id.labelConfiguredCCReaderValue)).setText("");
				} else {
					 ((EditText)findViewById(R.id.labelConfiguredCCReaderValue)).setText(deviceName + " - " + deviceMacAddress);
	
					 pairingSuccessAlertDBox.show();
					 
					 clearSelectedDeviceInfo();
				}
				break;
				
			default: //should never come to this
				// Reached for positions other than 1 or 2. This exception and any preference save
				// failure become the alert in the catch below.
				throw new Exception(getResources().getString(R.string.actionNotHandeled)
									+ selectedDevicePosition);
			}
			
		} catch (Exception e) {
			TalreroAlertDialog printerMacSaveErrorAlertDBox = new TalreroAlertDialog(
													PeripheralConfigurationActivity.this, 
													 getResources().getString(R.string.updateDeviceInfoFailedCaption), 
													 getResources().getString(R.string.pairSuccessUnableToPrint)
													   + e.getMessage());
			printerMacSaveErrorAlertDBox.show();			
		}
		
	}

	public void pairDevice(BluetoothDevice bluetoothDevice) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		// createBond is found by name with no parameters and invoked reflectively. It only starts
		// bonding; the outcome arrives later as a bond-state broadcast.
		Method createBondmethod = bluetoothDevice.getClass().getMethod("createBond", (Class[]) null);
		createBondmethod.invoke(bluetoothDevice, (Object[]) null);
	}

	public void unpairDevice(BluetoothDevice bluetoothDevice) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException   {
		// Set before the call so the flag is already true when BOND_NONE is delivered.
		unpairingDevice = true;
		Method method = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
		method.invoke(bluetoothDevice, (Object[]) null);
	}

	private boolean isDevicePaired(BluetoothDevice bluetoothDevice) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		
		// Matches by address string; an empty bonded set returns false.
		if (pairedDevices.size() > 0) {
		    for (BluetoothDevice pairedDevice : pairedDevices) {
		    	String deviceMac = pairedDevice.getAddress();
		        if (deviceMac.equals(bluetoothDevice.getAddress())) {
		        	return true;
		        }			        
		    }
		}		
		
		return false;
	}

	private void startScanningForBtDevices()
	{
		final Handler handler = new Handler();

		// Because the list is emptied first, the first device found adds "---SELECT---" at
		// position 0. After a scan the listener therefore treats position 0 as no choice.
		devicesList.clear();

		//set for devices found
		BroadcastReceiver btDeviceFoundBroadCastReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        // When discovery finds a device
		        if (devicesList.size() == 0) {
		        	devicesList.add("---SELECT---");
		        }
		        
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

	            // Add the name and address to the devices list
		   		String listItem = bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress();
		   		// Entries are compared as whole "name - address" strings, so repeated broadcasts
		   		// for the same device add it once.
		   		if (!devicesList.contains(listItem)) {
		   			devicesList.add(listItem);
		   		}
		    }
		};

		// Register a callback that'll be called for each discovered device
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);		
		// This receiver is unregistered only in the dialog's cancel listener.
		registerReceiver(btDeviceFoundBroadCastReceiver, filter);

		// Start bluetooth discovery
		bluetoothAdapter.startDiscovery();

		AlertDialog.Builder scanningAlertDBox = new AlertDialog.Builder(this);
		scanningAlertDBox.setTitle(getResources().getString(R.string.scanningForBtDeviceCaption));
		scanningAlertDBox.setMessage(getResources().getString(R.string.scanningForBtDevicePleaseWaitMsg));
		// Back presses cannot cancel the dialog, but dialog.cancel() from the button or the timer
		// still runs the cancel listener.
		scanningAlertDBox.setCancelable(false);

		scanningAlertDBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
        		// Shared by the button and the timer. It drops the pending timer, stops discovery,
        		// unregisters the found receiver and rebuilds the spinner, so scan results appear
        		// only after this runs.
        		handler.removeCallbacksAndMessages(null);  
    			bluetoothAdapter.cancelDiscovery();
    			unregisterReceiver(btDeviceFoundBroadCastReceiver);
    			populateFoundDevices();
            	dialog.dismiss();
            }
        });
		
		scanningAlertDBox.setNegativeButton(getResources().getString(R.string.popupButtonTextCancel), 
				new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			} 
		});	

		final AlertDialog scanningAlertDBoxObject = scanningAlertDBox.create();
		scanningAlertDBoxObject.setCanceledOnTouchOutside(false);
		scanningAlertDBoxObject.show();

        // Stop scanning after 15 seconds.
		 Runnable runnable = new Runnable() {
	            @Override
	            public void run() {
	        		// The cleanup listener runs through cancel. devicesList stays empty only if no
	        		// device was found, since any find adds the select entry.
	        		scanningAlertDBoxObject.cancel();
	
	                if (devicesList.size() == 0) {
						TalreroAlertDialog noDevicesFoundAlertDBox = new TalreroAlertDialog(
													PeripheralConfigurationActivity.this, 
										    		 getResources().getString(R.string.printerScanDoneCaption), 
										    		 getResources().getString(R.string.printerScanNoDevicesFoundMsg));
	
		        		noDevicesFoundAlertDBox.show();
		    		}
	    		}
	        };
	        
        // A 15000 ms scan window; Handler() posts to the looper of the thread that called this
        // method.
        handler.postDelayed(runnable, 15000);
	}

	private void populateFoundDevices() {
		//populate the device names with the details
		bluetoothDevicesSpinner = (Spinner) findViewById(R.id.bluetoothDevicesList);

		// A new adapter over devicesList is built on each call.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(PeripheralConfigurationActivity.this,
				android.R.layout.simple_spinner_item,
				devicesList);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bluetoothDevicesSpinner.setAdapter(adapter);		

		bluetoothDevicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Position 0 holds either NO_PRINTER (before any scan) or the select placeholder,
				// and only NO_PRINTER is a valid choice.
				if (arg2 == 0) {
					//"select" word was at 0th position
					if (((String)arg0.getItemAtPosition(arg2)).compareTo(NO_PRINTER) == 0) {
						selectedBtDevice = NO_PRINTER;
					} else {
						selectedBtDevice = "";
					}
				} else {
					selectedBtDevice = (String)arg0.getItemAtPosition(arg2);					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});	
	}

	private void clearSelectedDeviceInfo() {
		//Clear the selected device info
		selectedBtDevice = "";
		
		// The spinner's adapter is cleared and refilled from this empty list, so the spinner shows
		// nothing until the next scan rebuilds it.
		devicesList = new ArrayList<String>();
					
		@SuppressWarnings("unchecked") ArrayAdapter<String> selectedModifiersAdapter =  
				(ArrayAdapter<String>) bluetoothDevicesSpinner.getAdapter();

		selectedModifiersAdapter.clear();
		selectedModifiersAdapter.addAll(devicesList);
		selectedModifiersAdapter.notifyDataSetChanged();					
	}

	public void handleScanButtonClick(View view) {
		try {
			playButtonSound();
			validateDeviceType();
			startScanningForBtDevices();
		} catch (Exception e) {
			TalreroAlertDialog initiateScanErrorAlert = new TalreroAlertDialog
					(PeripheralConfigurationActivity.this, 
							 getResources().getString(R.string.bluetoothScanFailedCaption), 
							 "" + e.getMessage());
			initiateScanErrorAlert.show();
		}

	}

	/****
	 * Checks whether a type of device to be configured is selected or not
	 * @throws Exception
	 */
	private void validateDeviceType() throws Exception {
		// Position 0 of the type spinner counts as no type chosen.
		int selectedPosition = deviceTypesSpinner.getSelectedItemPosition();
		
		if (selectedPosition == 0) {
			throw new Exception(getResources().getString(R.string.selectDeviceType));
		}
	}

	public void handlePairButtonClick(View view) {
		try {
			playButtonSound();
			
			validateDeviceType();
			
			// An empty selection only warns. NO_PRINTER clears the stored device for the chosen
			// type without any Bluetooth call.
			if (selectedBtDevice.equals("")) {
				TalreroAlertDialog selectedPairingDeviceAlertDBox = new TalreroAlertDialog(
						this, 
						getResources().getString(R.string.noDevSelectedCaption),
						getResources().getString(R.string.selectDeviceToPairMessage));
				selectedPairingDeviceAlertDBox.show();
			} else if (selectedBtDevice.compareTo(NO_PRINTER) == 0) { 
				updatePreferences("", NO_PRINTER);
			} else {
				//start pairing process
				String [] deviceInfo = selectedBtDevice.split(" - ");
				// The address is the last " - " part, so a name containing " - " still works: "A -
				// B - mac" splits into three parts and the last is mac.
				String deviceMacAddress = deviceInfo[deviceInfo.length - 1];
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
				BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceMacAddress);
				initiatePairing(bluetoothDevice);
			}
		} catch (Exception e) {
			TalreroAlertDialog initiateScanErrorAlert = new TalreroAlertDialog
					(PeripheralConfigurationActivity.this, 
							 getResources().getString(R.string.pairingFailedCaption), 
							 "" + e.getMessage());
			initiateScanErrorAlert.show();
		}
	}

	public void handleExitButtonClick(View view) {
		playButtonSound();
		Intent intent = new Intent(this, LaunchActivity.class);
		// CLEAR_TOP returns to an existing LaunchActivity and finishes the activities above it in
		// the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Shows a dialog instead of calling super, so back alone does not leave this screen.
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(
										PeripheralConfigurationActivity.this, 
										 getResources().getString(R.string.BackButtonCaption), 
										 getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Only the bond receiver is released here. The null check skips unregistering when no
		// pairing has registered it.
		if (bluetoothStateChangeReceiver != null) {
			unregisterReceiver(bluetoothStateChangeReceiver);
			bluetoothStateChangeReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
