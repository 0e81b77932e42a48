package com.talrero.parafaithhlibrary.transaction;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * A transaction found on the server, with its lines. It is Serializable so that a screen can
 * hand it to the next one as an intent extra.
 */
public class Transaction implements Serializable {
	private static final long serialVersionUID = 1L;

	private String trxId;
	private String trxOTP;
	private String trxDate;
	private String netAmount;
	private ArrayList<TrxLine> lines = new ArrayList<TrxLine>();

	/**
	 * Reads one TransactionDTO element of the server's reply. The date is in the database
	 * format (yyyy-MM-dd'T'HH:mm:ss) and the net amount a plain number, both as text.
	 */
	public Transaction(SoapObject trx) {
		this.trxId = trx.getPropertyAsString("TrxId");
		this.trxOTP = trx.getPrimitivePropertyAsString("TrxOTP");
		this.trxDate = trx.getPropertyAsString("TrxDate");
		this.netAmount = trx.getPropertyAsString("NetAmount");
		SoapObject trxLines = (SoapObject) trx.getProperty("TrxLines");
		for (int i = 0; i < trxLines.getPropertyCount(); i++)
			lines.add(new TrxLine((SoapObject) trxLines.getProperty(i)));
	}

	public String getTrxId() {
		return trxId;
	}

	public String getTrxOTP() {
		return trxOTP;
	}

	public String getTrxDate() {
		return trxDate;
	}

	public String getNetAmount() {
		return netAmount;
	}

	public int getLineCount() {
		return lines.size();
	}

	public TrxLine getLine(int index) {
		return lines.get(index);
	}
}
