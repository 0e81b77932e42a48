/*
 * Stand-in for the serial port library (a small JNI library, android_serialport_api.SerialPort,
 * that no package registry serves) through which the LF ESW and LF A125 card readers talk to
 * their serial device. The native library opens the device file and sets its line speed; the
 * host has neither the library nor the readers, so this opens the device file as a plain file.
 * When system property stub.devices names a folder, device /dev/NAME is the file NAME in it: the
 * host appends to that file what the reader would send.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {

	/** What was read from each device file before it was closed: a port reopened gives only what came since. */
	private static final Map<String, Long> consumed = new HashMap<String, Long>();

	private FileInputStream in;
	private String path;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		File file = hostFile(device);
		if (!file.canRead())
			throw new SecurityException("Cannot open serial device " + device);
		in = new FileInputStream(file);
		path = file.getAbsolutePath();
		synchronized (consumed) {
			Long read = consumed.get(path);
			if (read != null)
				in.getChannel().position(read);
		}
	}

	public InputStream getInputStream() {
		return in;
	}

	public void close() {
		try {
			synchronized (consumed) {
				consumed.put(path, in.getChannel().position());
			}
			in.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static File hostFile(File device) {
		String folder = System.getProperty("stub.devices");
		return folder == null ? device : new File(folder, device.getName());
	}
}
