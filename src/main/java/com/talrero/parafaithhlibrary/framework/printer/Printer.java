package com.talrero.parafaithhlibrary.framework.printer;

import android.graphics.Bitmap;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.zebra.sdk.comm.ConnectionException;

/**
 * A receipt printer: each call connects, prints the text or image and disconnects.
 * ConnectionException means the printer could not be reached; PrintException that it refused or
 * failed the job.
 */
public abstract class Printer {

	public abstract void connectAndPrint(String stringToPrint) throws PrintException, ConnectionException,
			PreferencesHandler.SavePreferencesException, InterruptedException;

	public abstract void connectAndPrint(Bitmap bitmapToPrint) throws ConnectionException,
			PreferencesHandler.SavePreferencesException, InterruptedException, PrintException;

	/**
	 * Thrown when the printer was reached but could not print.
	 */
	public static class PrintException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
