package com.talrero.parafaithhlibrary.product;

/**
 * A product the server sells, as the screens list and pick it: id, name and price, and for a
 * product picked as a reservation add-on, the quantity and line total entered for it.
 */
public class Product {
	private int productId;
	private String productName;
	private String productPrice;
	private String quantity;
	private String total;

	public Product() {
	}

	/**
	 * productId must be a decimal integer.
	 */
	public Product(String productId, String productName, String productPrice) {
		this.productId = Integer.parseInt(productId);
		this.productName = productName;
		this.productPrice = productPrice;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}
