package com.talrero.parafaithhlibrary.transaction;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * One line of a transaction: the product sold and the card it was bought for.
 */
public class TrxLine implements Serializable {
	private static final long serialVersionUID = 1L;

	private int dbLineId;
	private String guid;
	private int productId;
	private String productName;
	private String productPurchasedCardNumber;

	/**
	 * Reads one TrxLine element of the server's reply.
	 */
	public TrxLine(SoapObject line) {
		this.dbLineId = Integer.parseInt(line.getPropertyAsString("DbLineId"));
		this.guid = line.getPropertyAsString("Guid");
		this.productId = Integer.parseInt(line.getPropertyAsString("ProductId"));
		this.productName = line.getPropertyAsString("ProductName");
		this.productPurchasedCardNumber = line.getPrimitivePropertyAsString("CardNumber");
	}

	/** The line's id in the server database. */
	public int getDbLineId() {
		return dbLineId;
	}

	public String getGuid() {
		return guid;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	/** The card the product was bought for, "" when none. */
	public String getProductPurchasedCardNumber() {
		return productPurchasedCardNumber;
	}
}
