package com.talrero.parafaithhlibrary.card;

import android.app.Activity;

import com.talrero.parafaithhlibrary.R;

/**
 * LF A125 (125 kHz) reader module on the device's serial port. Each card comes as a frame: STX
 * (0x02), 10 hex characters (a version byte and the 4-byte card id), 2 hex characters of
 * checksum (the XOR of the 5 data bytes), ETX (0x03). The card number is the card id, 8 hex
 * characters.
 */
public class LFA125CardReader extends SerialPortCardReader {
	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	private Activity activity;
	private StringBuilder frame = new StringBuilder();
	private boolean inFrame;

	public LFA125CardReader(Activity activity) {
		super("/dev/ttyS3");
		this.activity = activity;
	}

	@Override
	protected void openDevice() throws Exception {
		super.openDevice();
		inFrame = false;
	}

	/** The card id of the next whole, valid frame; null until one has arrived. */
	@Override
	protected String readCardNumber() throws Exception {
		while (input.available() > 0) {
			int c = input.read();
			if (c == STX) {
				frame.setLength(0);
				inFrame = true;
			}
			else if (c == ETX && inFrame) {
				inFrame = false;
				String cardNumber = cardIdOf(frame.toString());
				if (cardNumber != null)
					return cardNumber;
				handleCardReadProgress(activity.getString(R.string.cardReadRetryMsg), 0);
			}
			else if (inFrame) {
				frame.append((char) c);
			}
		}
		return null;
	}

	/** The card id of a frame's 12 characters, or null when the checksum does not match. */
	private static String cardIdOf(String frame) {
		if (frame.length() != 12)
			return null;
		try {
			int checksum = 0;
			for (int i = 0; i < 10; i += 2)
				checksum ^= Integer.parseInt(frame.substring(i, i + 2), 16);
			if (checksum != Integer.parseInt(frame.substring(10, 12), 16))
				return null;
		}
		catch (NumberFormatException e) {
			return null;
		}
		return frame.substring(2, 10).toUpperCase();
	}
}
