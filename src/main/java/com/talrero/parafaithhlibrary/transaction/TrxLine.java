package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.ksoap2.serialization.SoapObject;

/**
 * One line of a transaction: the product sold, the card it was bought for, its quantity, price,
 * tax and total, its remarks and the discounts applied to it. A line not yet saved on the server
 * has db line id -1; its guid ties it to the server's copy of the line until then. It is the
 * Product sold (its id, name, type, display group, category, remarks and card settings).
 */
public class TrxLine extends Product implements Serializable {
	private static final long serialVersionUID = 1L;

	private int dbLineId = -1;
	private String guid;
	private int lineId = -1;
	private int parentLineId = -1;
	private String productPurchasedCardNumber = "";
	private double productQuantity = 1;
	private double purchasePrice;
	private double purchaseTax;
	private double purchasedTotalAmount;
	private String remarks = "";
	private TrxLine parentProduct;
	/** Ids of the discounts applied to the line. */
	private ArrayList<Integer> transactionDiscountsList = new ArrayList<Integer>();
	private ArrayList<WaiverSignatureDTO> waiverSignatureDTOList;

	/** The transaction profile (tax rule) chosen for the line, "" for the default. */
	public String taxRuleId = "";
	/** Who verified the transaction profile chosen for the line, "" for nobody. */
	public String userVerificationId = "";
	public String userVerificationName = "";

	/**
	 * A new line (not yet saved). price is the unit price; tax and total are the server's once
	 * the transaction's details are fetched.
	 */
	public TrxLine(int productId, String productName, String productDescription, String productType, boolean cardProduct,
				   String cardNumber, int displayGroupId, String displayGroup, ProductCategory productCategory,
				   double quantity, double price, double tax, double total, String remarks, int parentLineId,
				   TrxLine parentProduct, boolean allowPriceOverride) {
		super(productId, productName, productDescription, productType, String.valueOf(price), cardProduct, displayGroupId, displayGroup,
				productCategory);
		this.guid = UUID.randomUUID().toString();
		this.productPurchasedCardNumber = (cardNumber == null) ? "" : cardNumber;
		this.productQuantity = quantity;
		this.purchasePrice = price;
		this.purchaseTax = tax;
		this.purchasedTotalAmount = total;
		this.remarks = (remarks == null) ? "" : remarks;
		this.parentLineId = parentLineId;
		this.parentProduct = parentProduct;
		this.allowPriceOverride = allowPriceOverride;
	}

	/**
	 * Reads one TrxLine element of the server's reply.
	 */
	public TrxLine(SoapObject line) {
		this.dbLineId = Integer.parseInt(line.getPropertyAsString("DbLineId"));
		this.guid = line.getPropertyAsString("Guid");
		setProductId(Integer.parseInt(line.getPropertyAsString("ProductId")));
		setProductName(line.getPropertyAsString("ProductName"));
		this.productPurchasedCardNumber = line.getPrimitivePropertyAsString("CardNumber");
	}

	/**
	 * Takes the server's figures for the line (an element of its TrxLines): its id once saved,
	 * quantity, price, tax, total and the discounts applied.
	 */
	void updateFromServer(SoapObject line) {
		this.dbLineId = Integer.parseInt(line.getPropertyAsString("DbLineId"));
		this.productQuantity = Double.parseDouble(line.getPropertyAsString("Quantity"));
		this.purchasePrice = Double.parseDouble(line.getPropertyAsString("Price"));
		this.purchaseTax = Double.parseDouble(line.getPropertyAsString("Tax"));
		this.purchasedTotalAmount = Double.parseDouble(line.getPropertyAsString("Amount"));
		this.transactionDiscountsList.clear();
		SoapObject discountIds = (SoapObject) line.getProperty("DiscountIds");
		for (int i = 0; i < discountIds.getPropertyCount(); i++)
			transactionDiscountsList.add(Integer.parseInt(discountIds.getProperty(i).toString()));
	}

	/**
	 * The line as a TrxLine element of the transaction calls' requests.
	 */
	public SoapObject toSoapObject(String namespace) {
		SoapObject line = new SoapObject(namespace, "TrxLine");
		line.addProperty("DbLineId", String.valueOf(dbLineId));
		line.addProperty("Guid", guid);
		line.addProperty("ParentGuid", (parentProduct == null) ? "" : parentProduct.getGuid());
		line.addProperty("ProductId", String.valueOf(getProductId()));
		line.addProperty("ProductName", getProductName());
		line.addProperty("CardNumber", productPurchasedCardNumber);
		line.addProperty("Quantity", String.valueOf(productQuantity));
		line.addProperty("Price", String.valueOf(purchasePrice));
		line.addProperty("Remarks", remarks);
		line.addProperty("TaxRuleId", taxRuleId);
		line.addProperty("UserVerificationId", userVerificationId);
		return line;
	}

	/** The line's id in the server database, -1 while not saved. */
	public int getDbLineId() {
		return dbLineId;
	}

	public String getGuid() {
		return guid;
	}

	/** Gives the line a new guid, so that a copy of it is told apart from the line. */
	public void resetGUID() {
		this.guid = UUID.randomUUID().toString();
	}

	void setGuid(String guid) {
		this.guid = guid;
	}

	/** The card the product was bought for, "" when none. */
	public String getProductPurchasedCardNumber() {
		return productPurchasedCardNumber;
	}

	/** The line's position in the cart, -1 when not set. */
	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	/** The line id of the line this one belongs to (a modifier's product), -1 for none. */
	public int getParentLineId() {
		return parentLineId;
	}

	public void setParentLineId(int parentLineId) {
		this.parentLineId = parentLineId;
	}

	public boolean hasParentProduct() {
		return parentProduct != null;
	}

	public TrxLine getParentProduct() {
		return parentProduct;
	}

	/** Saved on the server. */
	public boolean isSavedLine() {
		return dbLineId > -1;
	}

	public double getProductQuantity() {
		return productQuantity;
	}

	public void setProductQuantity(double productQuantity) {
		this.productQuantity = productQuantity;
	}

	/** The unit price. */
	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setProductPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public double getPurchaseTax() {
		return purchaseTax;
	}

	public double getPurchasedTotalAmount() {
		return purchasedTotalAmount;
	}

	void setPurchasedTotalAmount(double purchasedTotalAmount) {
		this.purchasedTotalAmount = purchasedTotalAmount;
	}

	public boolean getAllowPriceOverride() {
		return allowPriceOverride;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public boolean hasRemarks() {
		return remarks != null && remarks.length() > 0;
	}

	/** The ids of the discounts applied to the line. */
	public ArrayList<Integer> getTransactionDiscountsList() {
		return transactionDiscountsList;
	}

	/**
	 * The display characters of the transaction's discounts that apply to this line, in the
	 * summary's order ("" when none does).
	 */
	public String getDiscountCharacters(ArrayList<DiscountsSummaryDTO> discountsSummary) {
		StringBuilder characters = new StringBuilder();
		for (int i = 0; discountsSummary != null && i < discountsSummary.size(); i++)
			if (transactionDiscountsList.contains(discountsSummary.get(i).getDiscountId()))
				characters.append(discountsSummary.get(i).getDisplayChar());
		return characters.toString();
	}

	public void setWaiverSetDTOToProduct(WaiverSetDTO waiverSetDTO) {
		setWaiverSetDTO(waiverSetDTO);
	}

	/** The waivers customers signed for this line, null when none are known. */
	public ArrayList<WaiverSignatureDTO> getWaiverSignatureDTOList() {
		return waiverSignatureDTOList;
	}

	public void setWaiverSignatureDTOList(ArrayList<WaiverSignatureDTO> waiverSignatureDTOList) {
		this.waiverSignatureDTOList = waiverSignatureDTOList;
	}
}
