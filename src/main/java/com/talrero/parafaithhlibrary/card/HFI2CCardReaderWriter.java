package com.talrero.parafaithhlibrary.card;

import android_i2c_api.I2CDevice;

/**
 * HF reader/writer chip on the device's I2C bus. When a card is in the field the chip has a
 * record ready: one byte giving the length of the card's id, then the id. The card number is the
 * first 8 hex characters of the id, as for NFC tags. The card's memory is read with command
 * READ (0x30), to which the chip answers a record like the id's: one byte giving the length,
 * then the data; it is written with command WRITE (0xA0) followed by the length and the data, to
 * which the chip answers one status byte, 0 when the card was written.
 */
public class HFI2CCardReaderWriter extends CardReaderWriter {
	private static int CARDNUMBER_LENGTH = 8;
	private static final String DEVICE = "/dev/i2c-1";
	private static final int CHIP_ADDRESS = 0x24;
	private static final byte READ = 0x30;
	private static final byte WRITE = (byte) 0xA0;
	/** How long the chip may take to answer a command, in ms. */
	private static final int ANSWER_TIMEOUT = 2000;

	private I2CDevice device;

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
		device = new I2CDevice(DEVICE, CHIP_ADDRESS);
	}

	@Override
	protected void closeDevice() throws Exception {
		if (device != null)
			device.close();
		device = null;
	}

	@Override
	protected String readCardNumber() throws Exception {
		byte[] length = new byte[1];
		if (device.read(length) == 0 || length[0] <= 0)
			return null;
		byte[] id = new byte[length[0]];
		int read = 0;
		while (read < id.length) {
			byte[] rest = new byte[id.length - read];
			int n = device.read(rest);
			if (n == 0)
				throw new Exception("Incomplete card id from the reader");
			System.arraycopy(rest, 0, id, read, n);
			read += n;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : id)
			hex.append(String.format("%02X", b));
		return hex.length() < CARDNUMBER_LENGTH ? hex.toString() : hex.substring(0, CARDNUMBER_LENGTH);
	}

	@Override
	public synchronized byte[] readCardData() throws Exception {
		boolean opened = openForCommand();
		try {
			device.write(new byte[] { READ });
			int length = readByte() & 0xFF;
			byte[] data = new byte[length];
			readFully(data);
			return data;
		} finally {
			if (opened)
				closeDevice();
		}
	}

	@Override
	public synchronized void writeCardData(byte[] data) throws Exception {
		if (data.length > 0xFF)
			throw new Exception("Card data too long: " + data.length + " bytes");
		boolean opened = openForCommand();
		try {
			byte[] command = new byte[data.length + 2];
			command[0] = WRITE;
			command[1] = (byte) data.length;
			System.arraycopy(data, 0, command, 2, data.length);
			device.write(command);
			int status = readByte();
			if (status != 0)
				throw new Exception("The card was not written (reader status " + status + ")");
		} finally {
			if (opened)
				closeDevice();
		}
	}

	/** Opens the device when no search holds it open; true when it was opened here. */
	private boolean openForCommand() throws Exception {
		if (device != null)
			return false;
		openDevice();
		return true;
	}

	/** One byte of the chip's answer, waiting for it up to ANSWER_TIMEOUT ms. */
	private int readByte() throws Exception {
		byte[] one = new byte[1];
		readFully(one);
		return one[0];
	}

	private void readFully(byte[] buffer) throws Exception {
		int read = 0;
		long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
		while (read < buffer.length) {
			byte[] rest = new byte[buffer.length - read];
			int n = device.read(rest);
			if (n == 0) {
				if (System.currentTimeMillis() > deadline)
					throw new Exception("No answer from the card reader");
				Thread.sleep(20);
				continue;
			}
			System.arraycopy(rest, 0, buffer, read, n);
			read += n;
		}
	}
}
