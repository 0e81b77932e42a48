package com.talrero.parafaithhlibrary.card;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.InputStream;

/**
 * LF ESW reader on the device's serial port: it sends each card number as a line of text.
 */
public class LFESWCardReader extends CardReader {
	private static int CARDNUMBER_LENGTH = 8;
	private static final String DEVICE = "/dev/ttyS1";
	private static final int BAUD_RATE = 9600;

	private SerialPort serialPort;
	private InputStream input;
	private StringBuilder line = new StringBuilder();

	@Override
	public int getCardNumberLength() {
		return CARDNUMBER_LENGTH;
	}

	@Override
	protected boolean readsByItself() {
		return true;
	}

	@Override
	protected void openDevice() throws Exception {
		serialPort = new SerialPort(new File(DEVICE), BAUD_RATE, 0);
		input = serialPort.getInputStream();
		line.setLength(0);
	}

	@Override
	protected void closeDevice() {
		if (serialPort != null)
			serialPort.close();
		serialPort = null;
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
