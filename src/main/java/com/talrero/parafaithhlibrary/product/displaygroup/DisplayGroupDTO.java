package com.talrero.parafaithhlibrary.product.displaygroup;

/**
 * A display group: a named group of products the product screen shows together, in sort order.
 */
public class DisplayGroupDTO {
	private int id;
	private String name;
	private int sortOrder;

	public DisplayGroupDTO(int id, String name, int sortOrder) {
		this.id = id;
		this.name = name;
		this.sortOrder = sortOrder;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
