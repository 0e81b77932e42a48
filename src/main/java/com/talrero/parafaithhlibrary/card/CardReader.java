package com.talrero.parafaithhlibrary.card;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * A reader of card numbers. The screen hands over two of its methods, looked up by name: one
 * that takes the card number read, and one that takes a progress message (and, where it has a
 * second parameter, its criticality: 0 = information, 1 = failure). Both are called on the
 * screen's UI thread.
 *
 * startCardSearch starts the search; a reader that reads by itself polls its device on a
 * background thread through readCardNumber until the search is stopped. A number reaches the
 * screen only while the search is on, so none read after stopCardSearch replaces the one taken.
 */
public abstract class CardReader {

	/** true while a card search is on. */
	protected volatile boolean searchCardFlag = false;

	private Method cardNumberRetrievedMethod;
	private Activity cardNumberRetrievedTarget;
	private Method cardNumberReadProgressMethod;
	private Activity cardNumberReadProgressTarget;
	private Thread searchThread;

	/** How long the search thread waits between two polls of the device, in ms. */
	private static final int POLL_INTERVAL = 100;

	public void setCardNumberRetrievedMethod(Method method, Activity target) {
		cardNumberRetrievedMethod = method;
		cardNumberRetrievedTarget = target;
	}

	public void setCardNumberReadProgressMethod(Method method, Activity target) {
		cardNumberReadProgressMethod = method;
		cardNumberReadProgressTarget = target;
	}

	/** Length of the card numbers this reader gives. */
	public abstract int getCardNumberLength();

	/** true while a card search is on. */
	public boolean getCardReaderStatus() {
		return searchCardFlag;
	}

	/**
	 * Starts searching for a card. A reader that reads by itself opens its device (openDevice)
	 * and polls it on a background thread.
	 */
	public void startCardSearch() throws InvalidCardReaderRequestException {
		if (searchCardFlag)
			return;
		searchCardFlag = true;
		if (!readsByItself())
			return;
		try {
			openDevice();
		}
		catch (Exception e) {
			searchCardFlag = false;
			throw new InvalidCardReaderRequestException("" + e.getMessage());
		}
		searchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				searchForCard();
			}
		});
		searchThread.start();
	}

	/** Stops the card search; a number read after this is dropped. */
	public void stopCardSearch() throws InvalidCardReaderRequestException {
		searchCardFlag = false;
		Thread thread = searchThread;
		searchThread = null;
		if (thread != null) {
			thread.interrupt();
			try {
				closeDevice();
			}
			catch (Exception e) {
				throw new InvalidCardReaderRequestException("" + e.getMessage());
			}
		}
	}

	/** Stops the search and lets go of the device and the screen's methods. */
	public void releaseReader() throws InvalidCardReaderRequestException {
		if (searchCardFlag)
			stopCardSearch();
		cardNumberRetrievedMethod = null;
		cardNumberRetrievedTarget = null;
		cardNumberReadProgressMethod = null;
		cardNumberReadProgressTarget = null;
	}

	/** Whether startCardSearch polls a device; false where the system delivers the cards. */
	protected boolean readsByItself() {
		return false;
	}

	/** Opens the device before a search. */
	protected void openDevice() throws Exception {
	}

	/** Closes the device after a search. */
	protected void closeDevice() throws Exception {
	}

	/** One poll of the device: the card number read, or null when no card is there yet. */
	protected String readCardNumber() throws Exception {
		return null;
	}

	private void searchForCard() {
		while (searchCardFlag && !Thread.currentThread().isInterrupted()) {
			try {
				String cardNumber = readCardNumber();
				if (cardNumber != null)
					handleCompletionOfCardRead(cardNumber);
				else
					Thread.sleep(POLL_INTERVAL);
			}
			catch (InterruptedException e) {
				return;
			}
			catch (Exception e) {
				if (searchCardFlag) {
					searchThread = null;
					try {
						closeDevice();
					}
					catch (Exception ce) {
						ce.printStackTrace();
					}
					searchCardFlag = false;
					handleCardReadProgress("" + e.getMessage(), 1);
				}
				return;
			}
		}
	}

	/** Hands the card number read to the screen, on its UI thread, if the search is still on then. */
	protected void handleCompletionOfCardRead(final String cardNumber) {
		final Method method = cardNumberRetrievedMethod;
		final Activity target = cardNumberRetrievedTarget;
		if (method == null || target == null)
			return;
		target.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (searchCardFlag)
					invoke(method, target, new Object[] { cardNumber });
			}
		});
	}

	/** Hands a progress message to the screen, on its UI thread. */
	protected void handleCardReadProgress(String message, int criticality) {
		Method method = cardNumberReadProgressMethod;
		if (method == null)
			return;
		Object[] args = method.getParameterTypes().length == 2 ? new Object[] { message, Integer.valueOf(criticality) } : new Object[] { message };
		invokeOnUiThread(method, cardNumberReadProgressTarget, args);
	}

	private static void invokeOnUiThread(final Method method, final Activity target, final Object[] args) {
		if (method == null || target == null)
			return;
		target.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invoke(method, target, args);
			}
		});
	}

	private static void invoke(Method method, Activity target, Object[] args) {
		try {
			method.invoke(target, args);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class InvalidCardReaderRequestException extends Exception {

		private static final long serialVersionUID = 1L;

		public InvalidCardReaderRequestException(String excepMessage) {
			super(excepMessage);
		}
	}
}
