package com.talrero.parafaithhlibrary.framework.printer;

import android.app.Activity;

/**
 * A Rugtek receipt printer paired over Bluetooth; it takes ESC/POS commands.
 */
public class RugtekPrinters extends BluetoothEscPosPrinter {

	public RugtekPrinters(Activity activity, String macAddress) {
		super(macAddress);
	}
}
