package com.talrero.parafaithhlibrary.barcode;

/**
 * A barcode reader. The screen that uses one implements OnBarcodeReadListener; each barcode
 * read reaches it through onBarcodeRead on its UI thread.
 */
public abstract class BarcodeReader {

	/** true while the reader is started. */
	protected volatile boolean barcodeReadStatus = false;

	public abstract void startBarcodeReader() throws BarcodeReaderException;

	public abstract void stopBarcodeReader() throws BarcodeReaderException;

	/** Lets go of the reader's device; the reader is not used again. */
	public abstract void releaseBarcodeReader() throws BarcodeReaderException;

	/** true while the reader is started. */
	public boolean getBarcodeReaderStatus() {
		return barcodeReadStatus;
	}

	/** The scanned data without the spaces, tabs and line ends scanners put around it. */
	protected String trimLeadingAndTrailingSpacesOfScannedData(String scannedData) {
		return scannedData == null ? "" : scannedData.trim();
	}

	public interface OnBarcodeReadListener {
		void onBarcodeRead(String barcodeNumber);

		void onBarcodeReadFailed(String errorMessage);
	}

	public static class BarcodeReaderException extends Exception {
		private static final long serialVersionUID = 1L;

		public BarcodeReaderException(String excepMessage) {
			super(excepMessage);
		}
	}
}
