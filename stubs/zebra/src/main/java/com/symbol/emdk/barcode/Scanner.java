/*
 * Stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): the scanner. The host has no
 * scanner, so a scan is a line appended to the file "scanner" in the folder named by system
 * property stub.devices; while a read is pending, the next new line is handed to the data
 * listeners as the barcode read.
 */
package com.symbol.emdk.barcode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class Scanner {

	public interface DataListener {
		void onData(ScanDataCollection scanDataCollection);
	}

	private final List<DataListener> listeners = new ArrayList<DataListener>();
	private boolean enabled;
	private volatile Thread readThread;

	public void addDataListener(DataListener listener) {
		listeners.add(listener);
	}

	public void removeDataListener(DataListener listener) {
		listeners.remove(listener);
	}

	public void enable() throws ScannerException {
		enabled = true;
	}

	public void disable() throws ScannerException {
		cancelRead();
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isReadPending() {
		return readThread != null;
	}

	/** Waits for one scan. */
	public void read() throws ScannerException {
		if (!enabled)
			throw new ScannerException("The scanner is not enabled");
		if (readThread != null)
			throw new ScannerException("A read is already pending");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				awaitScan();
			}
		});
		readThread = thread;
		thread.start();
	}

	public void cancelRead() throws ScannerException {
		Thread thread = readThread;
		readThread = null;
		if (thread != null)
			thread.interrupt();
	}

	public void release() {
		readThread = null;
		enabled = false;
		listeners.clear();
	}

	private void awaitScan() {
		File feed = new File(System.getProperty("stub.devices", "."), "scanner");
		long skip = feed.length();
		try {
			while (readThread == Thread.currentThread()) {
				if (feed.length() > skip) {
					try (BufferedReader reader = new BufferedReader(new FileReader(feed))) {
						reader.skip(skip);
						String data = reader.readLine();
						if (data != null) {
							readThread = null;
							ScanDataCollection collection = new ScanDataCollection(data);
							for (DataListener listener : new ArrayList<DataListener>(listeners))
								listener.onData(collection);
							return;
						}
					}
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// cancelled
		}
	}
}
