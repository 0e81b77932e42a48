package com.talrero.parafaithhlibrary.product.displaygroup;

/**
 * A display group: a named group of products the product screen shows together, in sort order,
 * on a button of its colours ("r,g,b" text, "" for the default) and image ("" for none).
 */
public class DisplayGroupDTO {
	private int id;
	private String name;
	private int sortOrder;
	private String buttonColor;
	private String textColor;
	private String imageFileName;

	public DisplayGroupDTO(int id, String name, int sortOrder, String buttonColor, String textColor, String imageFileName) {
		this.id = id;
		this.name = name;
		this.sortOrder = sortOrder;
		this.buttonColor = buttonColor;
		this.textColor = textColor;
		this.imageFileName = imageFileName;
	}

	public int getId() {
		return id;
	}

	/** The group's name, as its button shows it. */
	public String getDisplayGroup() {
		return name;
	}

	public String getButtonColor() {
		return buttonColor;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getImageFileName() {
		return imageFileName;
	}
}
