package com.talrero.parafaithhlibrary.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The scanner of a PDA that sends each barcode it reads as a broadcast intent (action
 * com.barcode.sendBroadcast, the barcode in extra BARCODE). The reader listens while started.
 */
public class PDABarcodeReader extends BarcodeReader {
	private static final String BARCODE_ACTION = "com.barcode.sendBroadcast";
	private static final String BARCODE_PARAM = "BARCODE";
	/** Key codes of the PDA's scan buttons. */
	private static final int[] SCANNER_KEY_CODES = { 520, 521, 522, 523 };

	private Activity activity;

	public PDABarcodeReader(Activity activity) {
		this.activity = activity;
		barcodeReadStatus = false;
	}

	public static boolean isValidScannerKey(int keyCode) {
		for (int scannerKeyCode : SCANNER_KEY_CODES)
			if (keyCode == scannerKeyCode)
				return true;
		return false;
	}

	@Override
	public void startBarcodeReader() throws BarcodeReaderException {
		if (barcodeReadStatus)
			return;
		IntentFilter intentFilter = new IntentFilter(BARCODE_ACTION);
		try {
			// the scanner service is another app, so the receiver takes broadcasts from outside
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				activity.registerReceiver(barcodeBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
			else
				activity.registerReceiver(barcodeBroadcastReceiver, intentFilter);
		}
		catch (Exception e) {
			throw new BarcodeReaderException("" + e.getMessage());
		}
		barcodeReadStatus = true;
	}

	@Override
	public void stopBarcodeReader() throws BarcodeReaderException {
		if (!barcodeReadStatus)
			return;
		barcodeReadStatus = false;
		try {
			activity.unregisterReceiver(barcodeBroadcastReceiver);
		}
		catch (Exception e) {
			throw new BarcodeReaderException("" + e.getMessage());
		}
	}

	@Override
	public void releaseBarcodeReader() throws BarcodeReaderException {
		stopBarcodeReader();
	}

	private BroadcastReceiver barcodeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BARCODE_ACTION.equals(intent.getAction()) && barcodeReadStatus) {
				String readBarcode = intent.getStringExtra(BARCODE_PARAM);
				((OnBarcodeReadListener) activity).onBarcodeRead(trimLeadingAndTrailingSpacesOfScannedData(readBarcode));
			}
		}
	};
}
