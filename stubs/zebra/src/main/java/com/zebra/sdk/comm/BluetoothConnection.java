/*
 * Stand-in for Zebra's Link-OS SDK (com.zebra.sdk.comm), which no package registry serves: the
 * Bluetooth connection to a printer. The host has no printer, so the printer with address
 * AA:BB:CC:DD:EE:FF is the file "printer-AABBCCDDEEFF" in the folder named by system property
 * stub.devices: open() fails unless that folder is set, and what is written is appended to the
 * file, where a run can read what was printed.
 */
package com.zebra.sdk.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BluetoothConnection implements Connection {

	private final String macAddress;
	private OutputStream out;

	public BluetoothConnection(String macAddress) {
		this.macAddress = macAddress;
	}

	@Override
	public void open() throws ConnectionException {
		String folder = System.getProperty("stub.devices");
		if (folder == null)
			throw new ConnectionException("Could not connect to device: printer " + macAddress + " is not in range");
		try {
			out = new FileOutputStream(new File(folder, "printer-" + macAddress.replace(":", "").toUpperCase()), true);
		} catch (IOException e) {
			throw new ConnectionException("Could not connect to device: " + e.getMessage());
		}
	}

	@Override
	public void write(byte[] data) throws ConnectionException {
		if (out == null)
			throw new ConnectionException("The connection is not open");
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new ConnectionException("Write to printer failed: " + e.getMessage());
		}
	}

	@Override
	public void close() throws ConnectionException {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		} finally {
			out = null;
		}
	}
}
