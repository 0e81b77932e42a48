/*
 * Stand-in for Zebra's EMDK (see EMDKManager): the result of a call.
 */
package com.symbol.emdk;

public class EMDKResults {

	public enum STATUS_CODE { SUCCESS }

	public STATUS_CODE statusCode;

	public EMDKResults(STATUS_CODE statusCode) {
		this.statusCode = statusCode;
	}
}
