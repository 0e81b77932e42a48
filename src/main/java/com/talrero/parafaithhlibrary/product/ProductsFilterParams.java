package com.talrero.parafaithhlibrary.product;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Which products a product list fetch asks for: those of the POS machine with this MAC address
 * on sale at transactionTime (yyyy-MM-dd'T'HH:mm:ss) for the card (may be "") on this kind of
 * POS, only the active ones when activeProductsOnly; displayGroupId and categoryId -1 for all;
 * and, with upsellProducts, the upsell offer of productId instead.
 */
public class ProductsFilterParams {
	private String macAddress;
	private String cardNumber;
	private String transactionTime;
	private String posType;
	private boolean activeProductsOnly;
	private int displayGroupId;
	private boolean categoryProducts;
	private int categoryId;
	private boolean upsellProducts;
	private int productId;

	public ProductsFilterParams(String macAddress, String cardNumber, String transactionTime, String posType, boolean activeProductsOnly,
			int displayGroupId, boolean categoryProducts, int categoryId, boolean upsellProducts, int productId) {
		this.macAddress = macAddress;
		this.cardNumber = cardNumber;
		this.transactionTime = transactionTime;
		this.posType = posType;
		this.activeProductsOnly = activeProductsOnly;
		this.displayGroupId = displayGroupId;
		this.categoryProducts = categoryProducts;
		this.categoryId = categoryId;
		this.upsellProducts = upsellProducts;
		this.productId = productId;
	}

	/** The parameters of the server call, in its order. */
	ArrayList<NameValuePair> getParams() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("transactionTime", transactionTime));
		params.add(new BasicNameValuePair("posType", posType));
		params.add(new BasicNameValuePair("activeProductsOnly", String.valueOf(activeProductsOnly)));
		params.add(new BasicNameValuePair("displayGroupId", String.valueOf(displayGroupId)));
		params.add(new BasicNameValuePair("categoryProducts", String.valueOf(categoryProducts)));
		params.add(new BasicNameValuePair("categoryId", String.valueOf(categoryId)));
		params.add(new BasicNameValuePair("upsellProducts", String.valueOf(upsellProducts)));
		params.add(new BasicNameValuePair("productId", String.valueOf(productId)));
		return params;
	}
}
