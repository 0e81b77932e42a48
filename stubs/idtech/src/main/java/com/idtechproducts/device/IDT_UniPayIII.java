/*
 * Stand-in for the ID TECH UniPay III SDK (com.idtechproducts.device), which no package registry
 * serves: the magnetic stripe reader the UniPay III card reader uses. The host has no reader, so
 * a swipe is a line of track 2 data appended to the file "unipay" in the folder named by system
 * property stub.devices; while a swipe is awaited, each new line is handed to the listener.
 */
package com.idtechproducts.device;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class IDT_UniPayIII {

	private final OnReceiverListener listener;
	private volatile Thread swipeThread;

	public IDT_UniPayIII(OnReceiverListener listener, Context context) {
		this.listener = listener;
	}

	/** Waits for a swipe; returns 0 (success). */
	public int msr_startMSRSwipe() {
		msr_cancelMSRSwipe();
		// what the file holds when the swipe is asked for was swiped before
		final long skip = feed().length();
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				awaitSwipe(skip);
			}
		});
		swipeThread = thread;
		thread.start();
		return 0;
	}

	/** Stops waiting for a swipe; returns 0 (success). */
	public int msr_cancelMSRSwipe() {
		Thread thread = swipeThread;
		swipeThread = null;
		if (thread != null)
			thread.interrupt();
		return 0;
	}

	public void unregisterListen() {
		msr_cancelMSRSwipe();
	}

	private static File feed() {
		return new File(System.getProperty("stub.devices", "."), "unipay");
	}

	private void awaitSwipe(long skip) {
		File feed = feed();
		try {
			while (swipeThread == Thread.currentThread()) {
				if (feed.length() > skip) {
					try (BufferedReader reader = new BufferedReader(new FileReader(feed))) {
						reader.skip(skip);
						String track2 = reader.readLine();
						if (track2 != null) {
							IDTMSRData card = new IDTMSRData();
							card.track2 = track2.trim();
							swipeThread = null;
							listener.swipeMSRData(card);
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
