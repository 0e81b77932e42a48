package com.talrero.parafaithhlibrary.card.purchase;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The purchases made for one card, filled from the GetCardPurchases web service.
 */
public class PurchaseList {

	List<Purchase> purchaseList = new ArrayList<>();

	/**
	 * Replaces the list with the card's purchases. A single entry with PurchaseId -1 carries the
	 * server's error message in ProductName, which is thrown.
	 */
	public void FetchPurchaseList(Server server, String cardNumber, String loginId) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("loginId", loginId));
		SoapObject responseFromWS = ServerCallHandler.performServerWSCall(server,
				"GetCardPurchases", "http://cardservice.example/GetCardPurchases", params);
		if (responseFromWS == null)
			throw new Exception("Purchase list empty, please check setups..");
		List<Purchase> purchases = new ArrayList<>();
		int numberOfProp = responseFromWS.getPropertyCount();
		for (int i = 0; i < numberOfProp; i++) {
			SoapObject purchase = (SoapObject) responseFromWS.getProperty(i);
			if (numberOfProp == 1 && purchase.getPropertyAsString("PurchaseId").compareTo("-1") == 0)
				throw new Exception(purchase.getPropertyAsString("ProductName"));
			purchases.add(new Purchase(purchase.getPropertyAsString("PurchaseDate"),
					purchase.getPropertyAsString("ProductName"),
					purchase.getPropertyAsString("Amount"),
					purchase.getPropertyAsString("Credits"),
					purchase.getPropertyAsString("Bonus"),
					purchase.getPropertyAsString("Courtesy"),
					purchase.getPropertyAsString("Tickets")));
		}
		purchaseList = purchases;
	}

	/**
	 * Returns null for an index past the end.
	 */
	public Purchase getPurchase(int index) {
		return (index < purchaseList.size() ? purchaseList.get(index) : null);
	}

	public int size() {
		return purchaseList.size();
	}
}
