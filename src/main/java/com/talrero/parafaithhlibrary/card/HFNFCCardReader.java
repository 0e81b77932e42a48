package com.talrero.parafaithhlibrary.card;

/**
 * HF NFC reader: Android delivers each tag to the screen (onNewIntent with the tag), which takes
 * the first 8 hex characters of the tag id as the card number; the search only marks the reader
 * as on.
 */
public class HFNFCCardReader extends CardReader {
	private static int CARDNUMBER_LENGTH = 8;

	@Override
	public int getCardNumberLength() {
		return CARDNUMBER_LENGTH;
	}
}
