/*
 * Stand-in for Zebra's Link-OS SDK (com.zebra.sdk.comm), which no package registry serves: a
 * connection to a printer.
 */
package com.zebra.sdk.comm;

public interface Connection {
	void open() throws ConnectionException;

	void write(byte[] data) throws ConnectionException;

	void close() throws ConnectionException;
}
