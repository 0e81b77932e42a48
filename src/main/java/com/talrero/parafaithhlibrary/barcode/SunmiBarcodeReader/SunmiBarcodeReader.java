package com.talrero.parafaithhlibrary.barcode.SunmiBarcodeReader;

import android.app.Activity;

import com.talrero.parafaithhlibrary.barcode.BroadcastBarcodeReader;

/**
 * The built-in scanner of Sunmi devices: its scanner service sends each barcode read as a
 * broadcast (action com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED, the barcode in extra "data").
 * The reader listens while started.
 */
public class SunmiBarcodeReader extends BroadcastBarcodeReader {

	public SunmiBarcodeReader(Activity activity) {
		super(activity, "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED", "data");
	}
}
