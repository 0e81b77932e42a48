/*
 * Stand-in for the ID TECH UniPay III SDK's listener (see IDT_UniPayIII).
 */
package com.idtechproducts.device;

public interface OnReceiverListener {
	void swipeMSRData(IDTMSRData card);
}
