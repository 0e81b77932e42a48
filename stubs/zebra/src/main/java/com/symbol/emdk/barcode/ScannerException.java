/*
 * Stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): a scanner failure.
 */
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScannerException(String message) {
		super(message);
	}
}
