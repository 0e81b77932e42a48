package com.talrero.parafaithhlibrary.card;

import android_i2c_api.I2CDevice;

/**
 * HF reader/writer chip on the device's I2C bus. When a card is in the field the chip has a
 * record ready: one byte giving the length of the card's id, then the id. The card number is the
 * first 8 hex characters of the id, as for NFC tags.
 */
public class HFI2CCardReaderWriter extends CardReaderWriter {
	private static int CARDNUMBER_LENGTH = 8;
	private static final String DEVICE = "/dev/i2c-1";
	private static final int CHIP_ADDRESS = 0x24;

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
}
