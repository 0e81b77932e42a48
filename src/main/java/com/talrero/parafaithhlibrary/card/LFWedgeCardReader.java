package com.talrero.parafaithhlibrary.card;

/**
 * LF keyboard-wedge reader: the reader types the card number as keystrokes into the focused
 * field, so the system delivers the cards and the search only marks the reader as on.
 */
public class LFWedgeCardReader extends CardReader {
	private static int CARDNUMBER_LENGTH = 8;

	@Override
	public int getCardNumberLength() {
		return CARDNUMBER_LENGTH;
	}
}
