/*
 * Reads card numbers from a UniPay III swipe reader. startCardSearch creates the device on first
 * use and arms a swipe. swipeMSRData takes the number from track 2, passes it on, and re-arms
 * while the search flag stays set. releaseReader unregisters and drops the device, so the next
 * search builds a new one.
 */
package com.talrero.parafaithhlibrary.card;

import android.app.Activity;

import com.idtechproducts.device.IDTMSRData;
import com.idtechproducts.device.IDT_UniPayIII;
import com.idtechproducts.device.OnReceiverListener;
import com.talrero.parafaithhlibrary.R;

/**
 * UniPay III magnetic stripe reader: the card number is the account number on track 2 (between
 * the start sentinel ';' and the separator '=').
 */
public class UniPayIIICardReader extends CardReader implements OnReceiverListener {
	private static int CARDNUMBER_LENGTH = 8;

	private Activity activity;
	private IDT_UniPayIII reader;

	public UniPayIIICardReader(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCardNumberLength() {
		return CARDNUMBER_LENGTH;
	}

	@Override
	public void startCardSearch() throws InvalidCardReaderRequestException {
		// A running search returns at once rather than arming a second swipe.
		if (searchCardFlag)
			return;
		if (reader == null)
			reader = new IDT_UniPayIII(this, activity);
		if (reader.msr_startMSRSwipe() != 0)
			throw new InvalidCardReaderRequestException("The card reader could not start a swipe");
		searchCardFlag = true;
	}

	@Override
	public void stopCardSearch() throws InvalidCardReaderRequestException {
		// The flag is cleared before cancelling, so a swipe arriving meanwhile is ignored by
		// swipeMSRData.
		searchCardFlag = false;
		if (reader != null)
			reader.msr_cancelMSRSwipe();
	}

	@Override
	public void releaseReader() throws InvalidCardReaderRequestException {
		super.releaseReader();
		if (reader != null)
			reader.unregisterListen();
		reader = null;
	}

	@Override
	public void swipeMSRData(IDTMSRData card) {
		if (!searchCardFlag)
			return;
		// A null track 2 becomes empty, so indexOf gives -1 and the retry message is shown.
		String track2 = card.track2 == null ? "" : card.track2;
		int start = track2.indexOf(';');
		int end = track2.indexOf('=');
		// Example: ";12345678=99?" gives start 0 and end 9, so the number is "12345678". A missing
		// '=' (end -1) asks for a retry.
		if (start < 0 || end <= start)
			handleCardReadProgress(activity.getString(R.string.cardReadRetryMsg), 0);
		else
			handleCompletionOfCardRead(track2.substring(start + 1, end));
		// the reader waits for the next swipe until the search is stopped
		IDT_UniPayIII swipeReader = reader;
		if (searchCardFlag && swipeReader != null)
			swipeReader.msr_startMSRSwipe();
	}
}
