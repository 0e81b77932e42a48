/*
 * The constructor only asks EMDK for its manager. The manager arrives later in onOpened, which
 * takes the default scanner and listens to it, so starting fails until then. Each start enables
 * the scanner and arms a single read. onData takes the first scan, clears the status and posts the
 * barcode to the activity's UI thread, so every further barcode needs another start. Release
 * detaches and disables the scanner and frees the manager; its finally block clears this state
 * even when disabling throws.
 */
package com.talrero.parafaithhlibrary.barcode;

import android.app.Activity;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;

/**
 * The scanner of a Zebra TC70 through Zebra's EMDK. Starting the reader enables the scanner and
 * waits for one scan; the barcode read stops the reader and goes to the screen.
 */
public class ZebraTC70BarcodeReader extends BarcodeReader implements EMDKManager.EMDKListener, Scanner.DataListener {

	private Activity activity;
	private EMDKManager emdkManager;
	private Scanner scanner;

	public ZebraTC70BarcodeReader(Activity activity) throws BarcodeReaderException {
		this.activity = activity;
		barcodeReadStatus = false;
		// Success means only that the request was accepted; scanner stays null until onOpened
		// runs.
		EMDKResults results = EMDKManager.getEMDKManager(activity.getApplicationContext(), this);
		if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS)
			throw new BarcodeReaderException("The Zebra scanner service is not available");
	}

	@Override
	public void onOpened(EMDKManager emdkManager) {
		this.emdkManager = emdkManager;
		BarcodeManager barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
		scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
		scanner.addDataListener(this);
	}

	@Override
	public void startBarcodeReader() throws BarcodeReaderException {
		if (scanner == null)
			throw new BarcodeReaderException("The Zebra scanner is not open");
		try {
			if (!scanner.isEnabled())
				scanner.enable();
			// The check keeps a repeated start from issuing a second read while one is already
			// waiting.
			if (!scanner.isReadPending())
				scanner.read();
			barcodeReadStatus = true;
		}
		catch (ScannerException e) {
			throw new BarcodeReaderException("" + e.getMessage());
		}
	}

	@Override
	public void stopBarcodeReader() throws BarcodeReaderException {
		// Cleared first, so the reader counts as stopped even when cancelRead throws or no scanner
		// is open.
		barcodeReadStatus = false;
		if (scanner == null)
			return;
		try {
			scanner.cancelRead();
		}
		catch (ScannerException e) {
			throw new BarcodeReaderException("" + e.getMessage());
		}
	}

	@Override
	public void releaseBarcodeReader() throws BarcodeReaderException {
		try {
			if (scanner != null) {
				scanner.removeDataListener(this);
				scanner.disable();
			}
		}
		catch (ScannerException e) {
			throw new BarcodeReaderException("" + e.getMessage());
		}
		finally {
			barcodeReadStatus = false;
			// With scanner null, any later start throws "not open".
			scanner = null;
			if (emdkManager != null)
				emdkManager.release();
			emdkManager = null;
		}
	}

	@Override
	public void onData(ScanDataCollection scanDataCollection) {
		// An empty collection leaves the status as it was.
		if (scanDataCollection.getScanData().isEmpty())
			return;
		final String barcode = trimLeadingAndTrailingSpacesOfScannedData(scanDataCollection.getScanData().get(0).getData());
		// The single read is over, so the reader counts as stopped until the next start. The
		// listener call is posted because the base class promises delivery on the UI thread.
		barcodeReadStatus = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((OnBarcodeReadListener) activity).onBarcodeRead(barcode);
			}
		});
	}
}
