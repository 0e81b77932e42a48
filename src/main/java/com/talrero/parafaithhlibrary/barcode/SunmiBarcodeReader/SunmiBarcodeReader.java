package com.talrero.parafaithhlibrary.barcode.SunmiBarcodeReader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.talrero.parafaithhlibrary.barcode.BarcodeReader;

/**
 * The built-in scanner of Sunmi devices: its scanner service sends each barcode read as a
 * broadcast (action com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED, the barcode in extra "data").
 * The reader listens while started.
 */
public class SunmiBarcodeReader extends BarcodeReader {
	private static final String BARCODE_ACTION = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
	private static final String BARCODE_PARAM = "data";

	private Activity activity;

	public SunmiBarcodeReader(Activity activity) {
		this.activity = activity;
		barcodeReadStatus = false;
	}

	@Override
	public void startBarcodeReader() throws BarcodeReaderException {
		if (barcodeReadStatus)
			return;
		IntentFilter intentFilter = new IntentFilter(BARCODE_ACTION);
		try {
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
