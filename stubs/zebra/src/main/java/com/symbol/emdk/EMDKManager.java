/*
 * Stand-in for Zebra's EMDK for Android (com.symbol.emdk), which no package registry serves: the
 * barcode scanner of Zebra TC70 devices. The host has no scanner; see barcode.Scanner for where
 * its scans come from.
 */
package com.symbol.emdk;

import android.content.Context;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

	public enum FEATURE_TYPE { BARCODE }

	public interface EMDKListener {
		void onOpened(EMDKManager emdkManager);
	}

	private BarcodeManager barcodeManager = new BarcodeManager();

	/** Opens the EMDK and tells the listener when it is open. */
	public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
		listener.onOpened(new EMDKManager());
		return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
	}

	public Object getInstance(FEATURE_TYPE feature) {
		return barcodeManager;
	}

	public void release() {
		barcodeManager.release();
	}
}
