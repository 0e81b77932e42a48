/*
 * Stand-in for the ID TECH UniPay III SDK's swipe data (see IDT_UniPayIII).
 */
package com.idtechproducts.device;

public class IDTMSRData {
	/** Track 2 as read, e.g. ";12345678=2512?". */
	public String track2;
}
