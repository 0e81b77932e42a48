/*
 * Stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): the barcode scanners.
 */
package com.symbol.emdk.barcode;

public class BarcodeManager {

	public enum DeviceIdentifier { DEFAULT }

	private Scanner scanner;

	public Scanner getDevice(DeviceIdentifier device) {
		if (scanner == null)
			scanner = new Scanner();
		return scanner;
	}

	public void release() {
		if (scanner != null)
			scanner.release();
		scanner = null;
	}
}
