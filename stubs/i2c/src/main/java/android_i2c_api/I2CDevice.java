/*
 * Stand-in for the I2C library (a small JNI library, android_i2c_api.I2CDevice, that no package
 * registry serves) through which the HF I2C card reader/writer talks to its reader chip on the
 * I2C bus. The native library opens the bus device and selects the chip's address; the host has
 * neither, so this reads the bus device as a plain file. When system property
 * stub.devices names a folder, device /dev/NAME is the file NAME in it: the host appends to that
 * file what the chip sends (the id of each card it detects, its answers to commands), and what is
 * written to the chip is appended to the file NAME.out. As on the bus, what was read once is gone:
 * a device opened again reads on from where the last one stopped.
 */
package android_i2c_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class I2CDevice {

	/** Bytes of each device file read so far. */
	private static final Map<String, Long> consumed = new HashMap<String, Long>();

	private final File file;
	private FileInputStream in;

	public I2CDevice(String device, int address) throws IOException {
		String folder = System.getProperty("stub.devices");
		file = folder == null ? new File(device) : new File(folder, new File(device).getName());
		in = new FileInputStream(file);
		synchronized (consumed) {
			Long skip = consumed.get(file.getAbsolutePath());
			if (skip != null)
				in.skip(skip);
		}
	}

	/** Reads up to buffer.length bytes the chip has ready; returns how many (0 for none). */
	public int read(byte[] buffer) throws IOException {
		int read = in.read(buffer);
		if (read <= 0)
			return 0;
		synchronized (consumed) {
			Long before = consumed.get(file.getAbsolutePath());
			consumed.put(file.getAbsolutePath(), (before == null ? 0 : before) + read);
		}
		return read;
	}

	/** Sends buffer to the chip. */
	public void write(byte[] buffer) throws IOException {
		FileOutputStream out = new FileOutputStream(file.getPath() + ".out", true);
		try {
			out.write(buffer);
		} finally {
			out.close();
		}
	}

	public void close() throws IOException {
		in.close();
	}
}
