/*
 * Stand-in for the I2C library (a small JNI library, android_i2c_api.I2CDevice, that no package
 * registry serves) through which the HF I2C card reader/writer talks to its reader chip on the
 * I2C bus. The native library opens the bus device and selects the chip's address; the host has
 * neither, so this reads the bus device as a plain file. When system property
 * stub.devices names a folder, device /dev/NAME is the file NAME in it: the host appends to that
 * file the id of each card the chip detects.
 */
package android_i2c_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class I2CDevice {

	private FileInputStream in;

	public I2CDevice(String device, int address) throws IOException {
		String folder = System.getProperty("stub.devices");
		File file = folder == null ? new File(device) : new File(folder, new File(device).getName());
		in = new FileInputStream(file);
	}

	/** Reads up to buffer.length bytes the chip has ready; returns how many (0 for none). */
	public int read(byte[] buffer) throws IOException {
		int read = in.read(buffer);
		return read < 0 ? 0 : read;
	}

	public void close() throws IOException {
		in.close();
	}
}
