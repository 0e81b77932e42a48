/*
 * Picks and builds the printer driver for the current device. The constructor records the
 * Bluetooth printer address and builds a DeviceEnvironment. getReaderInstance then asks that
 * environment which printer type is valid and constructs the matching Printer. Setup errors reach
 * the caller as PrinterHandlerException.
 */
package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.content.Context;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.printer.AdyenPrinters;
import com.talrero.parafaithhlibrary.framework.printer.Printer;
import com.talrero.parafaithhlibrary.framework.printer.RugtekPrinters;
import com.talrero.parafaithhlibrary.framework.printer.SunmiPrinters;
import com.talrero.parafaithhlibrary.framework.printer.ZebraPrinters;

public class PrintHandler 
{
	public static final String 	PRINT_STATUS_AUTO_PRINT = "Y";
	public static final String 	PRINT_STATUS_DISABLED = "N";
	public static final String 	PRINT_STATUS_ASK = "A"; 

	public static final String 		ASK_FOR_REPRINT = "ASK_FOR_REPRINT";
	public static final String 		No_Reprint = "No_Reprint";
	Printer printer = null;

	String bluetoothPrinterMacAddress;
	private DeviceEnvironment devEnv;
	private Activity context;
	public PrintHandler(Context context, String macAddress) throws PrinterHandlerException {
		try {
			// The cast requires an Activity. Any other Context throws ClassCastException, which
			// escapes unwrapped because only DeviceEnvironmentException is caught here.
			this.context = (Activity)context;
			bluetoothPrinterMacAddress = macAddress;
			devEnv = new DeviceEnvironment(context);
		} catch (DeviceEnvironment.DeviceEnvironmentException e) {
			throw new PrinterHandlerException(""+e.getMessage());
		}

	}

	public Printer getReaderInstance() throws PrinterHandlerException{		
		try {
			// The checks run in a fixed order (Zebra, Sunmi, Rugtek, Adyen), and the first valid
			// type wins. Only Zebra and Rugtek receive the Bluetooth address. Each call builds a
			// new instance and overwrites the printer field.
			if(devEnv.isPrinterTypeVaild()){
				if(devEnv.isPrinterZebraVaild()){
					printer = new ZebraPrinters(context, bluetoothPrinterMacAddress);
				}else if(devEnv.isPrinterSunmiValid()){
					printer = new SunmiPrinters(context);
				}
				else if(devEnv.isPrinterRugtekValid())
					printer = new RugtekPrinters(context, bluetoothPrinterMacAddress);
				else if(devEnv.isPrinterAdyenValid()){
					printer = new AdyenPrinters(context);
				}
				else {
					throw new PrinterHandlerException(context.getResources().getString(R.string.PrinterInstantiateMsg));
				}
			}else {
				throw new PrinterHandlerException(context.getResources().getString(R.string.PrinterNotSetAppConfigMsg));
			}
		} catch (Exception e) {
			// Every exception is rewrapped with its message only, including the two thrown just
			// above, so the original cause is dropped. A null message becomes the text "null"
			// through the string concatenation.
			throw new PrinterHandlerException(""+e.getMessage());
		}	
		return printer;
	}

    /**
	 * Thrown when a printer instance cannot be set up
	 */
	public static class PrinterHandlerException extends Exception {
		private static final long serialVersionUID = 1L;

		public PrinterHandlerException(){

		}
		public PrinterHandlerException(String excepMessage){
			super(excepMessage);
		}
	}
}
