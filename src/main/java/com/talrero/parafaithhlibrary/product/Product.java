package com.talrero.parafaithhlibrary.product;

import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;

import java.io.Serializable;

/**
 * A product the server sells, as the screens list and pick it: id, name and price (text), and
 * for a product picked as a reservation add-on, the quantity and line total entered for it. A
 * product of the POS product list also carries its type (MANUAL, COMBO, NEW, CARDSALE,
 * RECHARGE, VARIABLECARD ...), whether it is sold on a card, whether the card number is
 * generated rather than tapped, whether line and transaction remarks are mandatory, whether buying it invokes customer registration, its display group, category, the
 * colours of its button ("r,g,b" text, "" for the default), its image, barcode, tax, whether it
 * shows on the POS ("Y") and the waiver set it needs (-1: none) with, once assigned, that set.
 */
public class Product implements Serializable {
	private static final long serialVersionUID = 1L;

	private int productId;
	private String productName;
	private String productPrice;
	private String quantity;
	private String total;

	private String productDescription = "";
	private String productType = "";
	private boolean cardProduct;
	private boolean autoGenerateCardNumber;
	private boolean trxLineRemarksMandatory;
	private boolean trxHeaderRemarksMandatory;
	private boolean invokeCustomerRegistration;
	private int displayGroupId = -1;
	private String displayGroup = "";
	private ProductCategory productCategory = new ProductCategory(-1, "");
	private String buttonColor = "";
	private String textColor = "";
	private String productImageFileName = "";
	private String barcode = "";
	private double taxPercentage;
	private String displayInPos = "Y";
	private int waiverSetId = -1;
	private WaiverSetDTO waiverSetDTO;

	/** A group meal combo: its products are shared out over the group. */
	public boolean isGroupMeal;
	/** Ask for the group size when the combo is picked. */
	public boolean quantityPrompt;
	/** The price of the product's line may be changed on the POS. */
	public boolean allowPriceOverride;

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

	/**
	 * A product as it is sold: id, name, description, type, price (text), whether it is a card
	 * product, its display group and category.
	 */
	public Product(int productId, String productName, String productDescription, String productType, String productPrice, boolean cardProduct,
			int displayGroupId, String displayGroup, ProductCategory productCategory) {
		this.productId = productId;
		this.productName = productName;
		this.productDescription = productDescription;
		this.productType = productType;
		this.productPrice = productPrice;
		this.cardProduct = cardProduct;
		this.displayGroupId = displayGroupId;
		this.displayGroup = displayGroup;
		this.productCategory = productCategory;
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

	public String getProductDescription() {
		return productDescription;
	}

	public String getProductType() {
		return productType;
	}

	public boolean isCardProduct() {
		return cardProduct;
	}

	/** True when the card number is generated on sale, false when a card is tapped. */
	public boolean getAutoGenerateCardNumber() {
		return autoGenerateCardNumber;
	}

	public void setAutoGenerateCardNumber(boolean autoGenerateCardNumber) {
		this.autoGenerateCardNumber = autoGenerateCardNumber;
	}

	public boolean isAutoGenerateCardNumber() {
		return autoGenerateCardNumber;
	}

	public boolean getTrxLineRemarksMandatory() {
		return trxLineRemarksMandatory;
	}

	public void setTrxLineRemarksMandatory(boolean trxLineRemarksMandatory) {
		this.trxLineRemarksMandatory = trxLineRemarksMandatory;
	}

	public boolean isTrxLineRemarksMandatory() {
		return trxLineRemarksMandatory;
	}

	public boolean getTrxHeaderRemarksMandatory() {
		return trxHeaderRemarksMandatory;
	}

	public void setTrxHeaderRemarksMandatory(boolean trxHeaderRemarksMandatory) {
		this.trxHeaderRemarksMandatory = trxHeaderRemarksMandatory;
	}

	public boolean isTrxHeaderRemarksMandatory() {
		return trxHeaderRemarksMandatory;
	}

	public boolean isInvokeCustomerRegistration() {
		return invokeCustomerRegistration;
	}

	public int getDisplayGroupId() {
		return displayGroupId;
	}

	/** The display group's name. */
	public String getDisplayGroup() {
		return displayGroup;
	}

	public ProductCategory getProductCategory() {
		return productCategory;
	}

	public int getCategoryId() {
		return productCategory.getCategoryId();
	}

	public String getCategoryName() {
		return productCategory.getCategoryName();
	}

	public String getButtonColor() {
		return buttonColor;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getProductImageFileName() {
		return productImageFileName;
	}

	public String getBarcode() {
		return barcode;
	}

	public double getTaxPercentage() {
		return taxPercentage;
	}

	/** "Y" when the product is shown on the POS, "N" for products sold only as a part (modifiers). */
	public String getDisplayInPos() {
		return displayInPos;
	}

	protected void setDisplayInPos(String displayInPos) {
		this.displayInPos = displayInPos;
	}

	public int getWaiverSetId() {
		return waiverSetId;
	}

	public WaiverSetDTO getWaiverSetDTO() {
		return waiverSetDTO;
	}

	protected void setWaiverSetDTO(WaiverSetDTO waiverSetDTO) {
		this.waiverSetDTO = waiverSetDTO;
	}

	/**
	 * Sets what the POS product list tells beyond the sale details.
	 */
	void setListDetails(boolean autoGenerateCardNumber, boolean trxLineRemarksMandatory, boolean trxHeaderRemarksMandatory,
			boolean invokeCustomerRegistration, String buttonColor, String textColor, String productImageFileName, String barcode,
			double taxPercentage, String displayInPos, int waiverSetId) {
		this.autoGenerateCardNumber = autoGenerateCardNumber;
		this.trxLineRemarksMandatory = trxLineRemarksMandatory;
		this.trxHeaderRemarksMandatory = trxHeaderRemarksMandatory;
		this.invokeCustomerRegistration = invokeCustomerRegistration;
		this.buttonColor = buttonColor;
		this.textColor = textColor;
		this.productImageFileName = productImageFileName;
		this.barcode = barcode;
		this.taxPercentage = taxPercentage;
		this.displayInPos = displayInPos;
		this.waiverSetId = waiverSetId;
	}

	/** The name: what lists and dialogs show for the product. */
	@Override
	public String toString() {
		return productName;
	}
}
