/*
 * Stand-in for Zebra's Link-OS SDK (com.zebra.sdk.comm), which no package registry serves: the
 * exception a printer connection raises when the printer cannot be reached or written to.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
