package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Transactions found on the server by a search, from the GetTransactionList web service.
 */
public class TransactionList {

	private List<Transaction> transactions = new ArrayList<Transaction>();

	public void clearTransaction() {
		transactions.clear();
	}

	/**
	 * Searches the transactions. transactionParams holds the call's parameters in order:
	 * transactionSearchParameters (a TransactionSearchParameters), siteId, buildChildRecords
	 * (true to get the lines), buildTickets and buildReceipt. The transactions found are added to
	 * this list; a failed call throws with the server's message.
	 */
	public void fetchTrxList(Server server, LinkedHashMap<String, Object> transactionParams) throws Exception {
		SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server,
				"GetTransactionList", "http://webservice.example/GetTransactionList", transactionParams, null);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Transaction list empty, please check setups..");
		// Property 0 is GetTransactionListResult, one TransactionDTO element per transaction.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			transactions.add(new Transaction((SoapObject) result.getProperty(i)));
	}

	public int getLineCount() {
		return transactions.size();
	}

	public Transaction getTransaction(int index) {
		return transactions.get(index);
	}
}
