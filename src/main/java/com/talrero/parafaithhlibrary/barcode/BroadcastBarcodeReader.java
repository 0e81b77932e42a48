/*
 * Starting registers one receiver with the activity for the given action, and stopping unregisters
 * it. Each matching broadcast's extra is trimmed and handed to the activity, which must implement
 * OnBarcodeReadListener. barcodeReadStatus both gates delivery and keeps start and stop from
 * registering or unregistering twice. Releasing is the same as stopping.
 */
package com.talrero.parafaithhlibrary.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A scanner whose service sends each barcode it reads as a broadcast intent (the given action,
 * the barcode in the given extra). The reader listens while started.
 */
public abstract class BroadcastBarcodeReader extends BarcodeReader {
	private final String barcodeAction;
	private final String barcodeParam;

	private Activity activity;

	protected BroadcastBarcodeReader(Activity activity, String barcodeAction, String barcodeParam) {
		this.activity = activity;
		this.barcodeAction = barcodeAction;
		this.barcodeParam = barcodeParam;
		barcodeReadStatus = false;
	}

	@Override
	public void startBarcodeReader() throws BarcodeReaderException {
		// A second start would register the same receiver again, so it returns instead.
		if (barcodeReadStatus)
			return;
		IntentFilter intentFilter = new IntentFilter(barcodeAction);
		try {
			// the scanner service is another app, so the receiver takes broadcasts from outside
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				activity.registerReceiver(barcodeBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
			else
				activity.registerReceiver(barcodeBroadcastReceiver, intentFilter);
		}
		catch (Exception e) {
			// A null message becomes the text "null".
			throw new BarcodeReaderException("" + e.getMessage());
		}
		// Set only after registration succeeds, so a failed start leaves the reader stopped and a
		// later start tries again.
		barcodeReadStatus = true;
	}

	@Override
	public void stopBarcodeReader() throws BarcodeReaderException {
		if (!barcodeReadStatus)
			return;
		// Cleared before unregistering, so the reader counts as stopped even if unregistering
		// throws.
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
			// A broadcast that arrives after stop, but before the receiver is gone, is dropped by
			// the status check.
			if (barcodeAction.equals(intent.getAction()) && barcodeReadStatus) {
				// A missing extra gives null here, which reaches the screen as "".
				String readBarcode = intent.getStringExtra(barcodeParam);
				((OnBarcodeReadListener) activity).onBarcodeRead(trimLeadingAndTrailingSpacesOfScannedData(readBarcode));
			}
		}
	};
}
