package com.talrero.parafaithhlibrary.card;

/**
 * LF ESW reader on the device's serial port: it sends each card number as a line of text.
 */
public class LFESWCardReader extends SerialPortCardReader {
	private StringBuilder line = new StringBuilder();

	public LFESWCardReader() {
		super("/dev/ttyS1");
	}

	@Override
	protected void openDevice() throws Exception {
		super.openDevice();
		line.setLength(0);
	}

	/** The next whole line sent, trimmed; null until one has arrived. */
	@Override
	protected String readCardNumber() throws Exception {
		while (input.available() > 0) {
			int c = input.read();
			if (c == '\r' || c == '\n') {
				String cardNumber = line.toString().trim();
				line.setLength(0);
				if (cardNumber.length() > 0)
					return cardNumber;
			}
			else if (c >= 0) {
				line.append((char) c);
			}
		}
		return null;
	}
}
