package com.talrero.parafaithhlibrary.card.cardcode;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The game balances a transaction loaded on cards, and their redemption on a game machine.
 */
public class CardBalanceList {

	private List<CardBalance> balances = new ArrayList<CardBalance>();

	/**
	 * Fetches the balances loaded by the transaction trxId (GetRedemptionDetails) and adds them to
	 * this list; a failed call throws with the server's message.
	 */
	public void fetchRedemptionList(Server server, String trxId) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trxId", trxId));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetRedemptionDetails", "http://webservice.example/GetRedemptionDetails", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Redemption details empty, please check setups..");
		// Property 0 is GetRedemptionDetailsResult, one CardBalance element per balance.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			balances.add(new CardBalance((SoapObject) result.getProperty(i)));
	}

	public int getCount() {
		return balances.size();
	}

	public CardBalance getBalance(int index) {
		return balances.get(index);
	}

	/**
	 * Redeems quantity games of the card's balance on the game machine machineId
	 * (RedeemCardGames). Returns the server's reply, or null when it holds no result; a refused
	 * redemption throws with the server's message.
	 */
	public SoapObject updateRedeemTransaction(Server server, String machineId, String cardNumber, String quantity) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("machineId", machineId));
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("quantity", quantity));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "RedeemCardGames", "http://webservice.example/RedeemCardGames", params);
		return (response == null || response.getPropertyCount() == 0) ? null : response;
	}
}
