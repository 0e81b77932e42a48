package com.talrero.parafaithhlibrary.barcode;

import android.app.Activity;

/**
 * The scanner of a PDA that sends each barcode it reads as a broadcast intent (action
 * com.barcode.sendBroadcast, the barcode in extra BARCODE). The reader listens while started.
 */
public class PDABarcodeReader extends BroadcastBarcodeReader {
	/** Key codes of the PDA's scan buttons. */
	private static final int[] SCANNER_KEY_CODES = { 520, 521, 522, 523 };

	public PDABarcodeReader(Activity activity) {
		super(activity, "com.barcode.sendBroadcast", "BARCODE");
	}

	public static boolean isValidScannerKey(int keyCode) {
		for (int scannerKeyCode : SCANNER_KEY_CODES)
			if (keyCode == scannerKeyCode)
				return true;
		return false;
	}
}
