package com.talrero.parafaithhlibrary.transaction;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The criteria of a transaction search, sent to the server as one complex parameter. An empty
 * criterion is not applied; the dates are in the database format.
 */
public class TransactionSearchParameters implements KvmSerializable {
	private static final String[] PROPERTY_NAMES = { "CustomerId", "TransactionId", "TransactionOTP", "FromDate", "ToDate" };

	private String[] values;

	public TransactionSearchParameters(String customerId, String transactionId, String transactionOTP, String fromDate, String toDate) {
		values = new String[] { customerId, transactionId, transactionOTP, fromDate, toDate };
	}

	@Override
	public Object getProperty(int index) {
		return values[index];
	}

	@Override
	public int getPropertyCount() {
		return values.length;
	}

	@Override
	public void setProperty(int index, Object value) {
		values[index] = (value == null) ? "" : value.toString();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = PROPERTY_NAMES[index];
		info.type = PropertyInfo.STRING_CLASS;
	}
}
