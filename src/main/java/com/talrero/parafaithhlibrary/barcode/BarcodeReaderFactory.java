/*
 * Picks the barcode reader class for the current device from DeviceEnvironment checks. It tries
 * PDABarcodeReader, ZebraTC70BarcodeReader, SunmiBarcodeReader and AdyenBarcodeReader in that
 * order, and the first match wins. A failure in the constructor or during selection becomes a
 * BarcodeReaderFactoryException that carries the original message.
 */
package com.talrero.parafaithhlibrary.barcode;

import android.app.Activity;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.barcode.SunmiBarcodeReader.SunmiBarcodeReader;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;

public class BarcodeReaderFactory {
	private Activity activity;
	private DeviceEnvironment devEnv;

	public BarcodeReaderFactory(Activity activity) throws BarcodeReaderFactoryException {
		try {
			this.activity = activity;
			devEnv = new DeviceEnvironment(activity);
		}catch (DeviceEnvironment.DeviceEnvironmentException e){
			throw new BarcodeReaderFactoryException("" + e.getMessage());
		}
	}

	public BarcodeReader getReaderInstance() throws BarcodeReaderFactoryException {
		// This stays null when the reader type is not valid, so the caller gets null rather than
		// an exception in that case.
		BarcodeReader barcodeReader = null;

		try{
			if (devEnv.isBarcodeReaderTypeValid()){
				if(devEnv.isBarcodeReaderPDABroadcast())	{
					barcodeReader = new PDABarcodeReader(this.activity);
				}
				else if(devEnv.isBarcodeReaderTC70X())	{
					barcodeReader = new ZebraTC70BarcodeReader(this.activity);
				}
				else if (devEnv.isSunmiBarcodeReader()) {
					barcodeReader = new SunmiBarcodeReader(this.activity);
				}
				else if(devEnv.isAdyenBarcodeReader()){

					barcodeReader = new AdyenBarcodeReader(this.activity);
				}
				else	{
					// A valid type that matches none of the four checks is an error. The catch
					// below rewraps it with the same message.
					throw new BarcodeReaderFactoryException(this.activity.getResources().
							getString(R.string.BarcodeReaderInstantiateMsg));
				}
			}
	    }catch(Exception e){
			// Concatenating with "" turns a null exception message into the text "null".
			throw new BarcodeReaderFactoryException("" + e.getMessage());
	    }

		return barcodeReader;
	}

	public static class BarcodeReaderFactoryException extends Exception {
		private static final long serialVersionUID = 1L;
		public BarcodeReaderFactoryException() {}
		public BarcodeReaderFactoryException(String excepMessage) { super(excepMessage);	}
	}
}
