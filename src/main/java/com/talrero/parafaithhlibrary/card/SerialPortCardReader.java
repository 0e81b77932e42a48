package com.talrero.parafaithhlibrary.card;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.InputStream;

/**
 * A reader on one of the device's serial ports giving card numbers of 8 characters; it reads by
 * itself, polling the port's input through readCardNumber.
 */
public abstract class SerialPortCardReader extends CardReader {
	private static int CARDNUMBER_LENGTH = 8;
	private static final int BAUD_RATE = 9600;

	private final String device;
	private SerialPort serialPort;
	protected InputStream input;

	protected SerialPortCardReader(String device) {
		this.device = device;
	}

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
		serialPort = new SerialPort(new File(device), BAUD_RATE, 0);
		input = serialPort.getInputStream();
	}

	@Override
	protected void closeDevice() {
		if (serialPort != null)
			serialPort.close();
		serialPort = null;
	}
}
