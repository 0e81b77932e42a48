package com.talrero.parafaithhlibrary.framework.printer;

import android.app.Activity;

/**
 * The printer built into Sunmi handhelds. The device offers it as the Bluetooth printer
 * "InnerPrinter" at the fixed address 00:11:22:33:44:55, taking ESC/POS commands, so no pairing
 * setting is needed.
 */
public class SunmiPrinters extends BluetoothEscPosPrinter {

	private static final String INNER_PRINTER_ADDRESS = "00:11:22:33:44:55";

	public SunmiPrinters(Activity activity) {
		super(INNER_PRINTER_ADDRESS);
	}
}
