package com.talrero.parafaithhlibrary.transaction;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.discount.DiscountApplicationHistoryDTO;
import com.talrero.parafaithhlibrary.framework.PrintFormat.AdyenPrintFormat;
import com.talrero.parafaithhlibrary.framework.PrintFormat.CardConnectPrintFormat;
import com.talrero.parafaithhlibrary.framework.PrintFormat.PrintFormat;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDetailsDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A transaction: the cart of lines a POS screen builds, its payments and discounts, and its copy
 * on the server. The cart methods work locally; fetchTrxDetails has the server price the cart
 * (taxes, discounts, totals) and save, createOrder, addToOrder, applyDiscount, changeTrxStatus,
 * updateTipAmount and updatePreAuthPayment store it there; these block, so screens call them off
 * the UI thread. To travel in an intent the lines and payments are turned into JSON
 * (convertListToGson) and back (convertGsonToList), as some of what they hold is not
 * Serializable.
 */
public class Transaction implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String NAMESPACE = "http://webservice.example/";

	private String trxId = "-1";
	private String trxOTP = "";
	private String trxDate = "";
	private String status = "OPEN";
	private String remarks = "";
	private String cardNumber = "";
	private int customerId = -1;
	private int orderTypeGroupId = -1;
	private String taxRuleId = "";
	private OrderHeader orderHeader;
	private boolean fetchTrxDetails;
	private boolean waiverEnabledProductsAdded;
	private String printKotKDSStatus = "";

	private double preTaxAmount;
	private double tax;
	private double totalAmount;
	private double discountAmount;
	private double roundOffAmount;
	private double netAmount;

	private transient ArrayList<TrxLine> lines = new ArrayList<TrxLine>();
	private transient ArrayList<TrxPayment> trxPayments = new ArrayList<TrxPayment>();
	private transient ArrayList<DiscountApplicationHistoryDTO> appliedDiscounts = new ArrayList<DiscountApplicationHistoryDTO>();
	private ArrayList<DiscountsSummaryDTO> discountsSummary = new ArrayList<DiscountsSummaryDTO>();
	/** The lines as the requests carry them, from convertTrxLineToSoapObject. */
	private transient ArrayList<SoapObject> soapLines = new ArrayList<SoapObject>();
	/** The lines, payments and applied discounts as JSON while the transaction travels. */
	private String linesGson;
	private String paymentsGson;
	private String discountsGson;

	/** An empty cart. */
	public Transaction() {
	}

	/** An empty cart for the card cardNumber. */
	public Transaction(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * The saved transaction trxId (with its order, null for none), whose lines are fetched from
	 * the server (isFetchTrxDetails) before it is shown.
	 */
	public Transaction(String trxId, OrderHeader orderHeader) {
		this.trxId = trxId;
		this.orderHeader = orderHeader;
		this.fetchTrxDetails = Integer.parseInt(trxId) > 0;
	}

	/**
	 * Reads one TransactionDTO element of the server's reply. The date is in the database
	 * format (yyyy-MM-dd'T'HH:mm:ss) and the net amount a plain number, both as text.
	 */
	public Transaction(SoapObject trx) {
		this.trxId = trx.getPropertyAsString("TrxId");
		this.trxOTP = trx.getPrimitivePropertyAsString("TrxOTP");
		this.trxDate = trx.getPropertyAsString("TrxDate");
		this.netAmount = Double.parseDouble(trx.getPropertyAsString("NetAmount"));
		SoapObject trxLines = (SoapObject) trx.getProperty("TrxLines");
		for (int i = 0; i < trxLines.getPropertyCount(); i++)
			lines.add(new TrxLine((SoapObject) trxLines.getProperty(i)));
	}

	/** Thrown when a transaction call fails; the message is the server's. */
	public static class TransactionException extends Exception {
		public TransactionException(String message) {
			super(message);
		}
	}

	// ---- the cart ----

	/**
	 * Adds a line to the cart; the line's id is its position. server gives the requests' form of
	 * the lines (nothing is sent).
	 */
	public void add(TrxLine line, Server server) {
		line.setLineId(lines.size());
		lines.add(line);
		convertTrxLineToSoapObject(server, lines);
	}

	public ArrayList<TrxLine> getLines() {
		return lines;
	}

	public int getLineCount() {
		return lines.size();
	}

	public TrxLine getLine(int index) {
		return lines.get(index);
	}

	/** The line with this guid, null when the cart has none. */
	public TrxLine getLine(String guid) {
		for (TrxLine line : lines)
			if (line.getGuid().equals(guid))
				return line;
		return null;
	}

	/**
	 * Puts updatedLine in the place of existingLine (the line of its guid), e.g. with its
	 * modifiers chosen again. server gives the requests' form of the lines (nothing is sent).
	 */
	public void updateLine(TrxLineWithModifier existingLine, TrxLineWithModifier updatedLine, Server server) {
		replace(existingLine, updatedLine);
		convertTrxLineToSoapObject(server, lines);
	}

	/**
	 * Puts updatedLine in the place of the combo line existingLine and adds extraLine (null for
	 * none), what was asked for beyond the combo's quantities, as a line of its own.
	 */
	public void updateLine(TrxComboLine existingLine, TrxComboLine updatedLine, TrxLineWithModifier extraLine, Server server) {
		replace(existingLine, updatedLine);
		if (extraLine != null) {
			extraLine.setParentLineId(-1);
			extraLine.setLineId(lines.size());
			lines.add(extraLine);
		}
		convertTrxLineToSoapObject(server, lines);
	}

	private void replace(TrxLine existingLine, TrxLine updatedLine) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).getGuid().equals(existingLine.getGuid())) {
				updatedLine.setLineId(i);
				lines.set(i, updatedLine);
			}
		}
	}

	/** Sets the quantity of line; server gives the requests' form of the lines. */
	public void updateLineQuantity(TrxLineWithModifier line, int quantity, Server server) {
		line.setProductQuantity(quantity);
		convertTrxLineToSoapObject(server, lines);
	}

	/**
	 * The lines as the screens list them: plain lines of the same product, price, card, remarks,
	 * discounts and saved state together; a line with modifiers or a combo line alone.
	 */
	public ArrayList<ArrayList<TrxLine>> getGroupedLines() {
		ArrayList<ArrayList<TrxLine>> groups = new ArrayList<ArrayList<TrxLine>>();
		for (TrxLine line : lines) {
			ArrayList<TrxLine> group = null;
			if (isPlain(line)) {
				for (ArrayList<TrxLine> candidate : groups) {
					TrxLine first = candidate.get(0);
					if (isPlain(first) && first.getProductId() == line.getProductId()
							&& first.getPurchasePrice() == line.getPurchasePrice()
							&& first.getProductPurchasedCardNumber().equals(line.getProductPurchasedCardNumber())
							&& first.getRemarks().equals(line.getRemarks())
							&& first.isSavedLine() == line.isSavedLine()
							&& first.getTransactionDiscountsList().equals(line.getTransactionDiscountsList())) {
						group = candidate;
						break;
					}
				}
			}
			if (group == null) {
				group = new ArrayList<TrxLine>();
				groups.add(group);
			}
			group.add(line);
		}
		return groups;
	}

	private static boolean isPlain(TrxLine line) {
		return line instanceof TrxLineWithModifier && !((TrxLineWithModifier) line).hasModifierSets() && !line.hasParentProduct();
	}

	/**
	 * Removes the line with this guid (a top-level line, or a modifier or combo product inside
	 * one); true when one was removed.
	 */
	public boolean removeLine(String guid) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).getGuid().equals(guid)) {
				lines.remove(i);
				return true;
			}
			if (removeChild(lines.get(i), guid))
				return true;
		}
		return false;
	}

	private static boolean removeChild(TrxLine line, String guid) {
		ArrayList<TrxLineWithModifier> children = new ArrayList<TrxLineWithModifier>();
		if (line instanceof TrxComboLine) {
			TrxComboLine combo = (TrxComboLine) line;
			if (combo.getComboProducts() != null && removeFrom(combo.getComboProducts(), guid))
				return true;
			for (int c = 0; combo.getComboCategories() != null && c < combo.getComboCategories().size(); c++) {
				ArrayList<TrxLineWithModifier> selections = combo.getComboCategories().get(c).getComboCategorySelections();
				if (selections != null && removeFrom(selections, guid))
					return true;
			}
			if (combo.getComboProducts() != null)
				children.addAll(combo.getComboProducts());
		}
		if (line instanceof TrxLineWithModifier && ((TrxLineWithModifier) line).hasModifierSets()) {
			for (TrxModifierSet set : ((TrxLineWithModifier) line).getModifierSetList()) {
				if (set.getSelectedModifiers() != null && removeFrom(set.getSelectedModifiers(), guid))
					return true;
				if (set.getSelectedModifiers() != null)
					children.addAll(set.getSelectedModifiers());
			}
		}
		for (TrxLine child : children)
			if (removeChild(child, guid))
				return true;
		return false;
	}

	private static boolean removeFrom(ArrayList<TrxLineWithModifier> list, String guid) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getGuid().equals(guid)) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}

	/** Removes each of these lines (by guid). */
	public void removeLines(ArrayList<TrxLine> removableLines) {
		for (TrxLine line : removableLines)
			removeLine(line.getGuid());
	}

	/**
	 * Numbers the lines again by position and drops their request form, after lines were added or
	 * removed.
	 */
	public void resetTrxLines() {
		for (int i = 0; i < lines.size(); i++)
			lines.get(i).setLineId(i);
		soapLines.clear();
	}

	/**
	 * Prepares the request form of trxLines (modifiers and combo products follow their line, naming
	 * it as their parent; a modifier's parent product, such as its size, goes before it in its place
	 * and is its parent), for the next server call.
	 */
	public void convertTrxLineToSoapObject(Server server, ArrayList<TrxLine> trxLines) {
		soapLines.clear();
		for (TrxLine line : trxLines)
			addSoapLines(line, null);
	}

	private void addSoapLines(TrxLine line, TrxLine parent) {
		SoapObject soapLine = line.toSoapObject(NAMESPACE);
		if (line.hasParentProduct())
			addSoapLines(line.getParentProduct(), parent);
		else if (parent != null)
			soapLine.setProperty(2, parent.getGuid());
		soapLines.add(soapLine);
		for (TrxLine child : children(line))
			addSoapLines(child, line);
	}

	/** The modifiers, combo products and combo selections of a line. */
	private static ArrayList<TrxLine> children(TrxLine line) {
		ArrayList<TrxLine> children = new ArrayList<TrxLine>();
		if (line instanceof TrxLineWithModifier && ((TrxLineWithModifier) line).hasModifierSets()) {
			for (TrxModifierSet set : ((TrxLineWithModifier) line).getModifierSetList())
				if (set.getSelectedModifiers() != null)
					children.addAll(set.getSelectedModifiers());
		}
		if (line instanceof TrxComboLine) {
			TrxComboLine combo = (TrxComboLine) line;
			if (combo.getComboProducts() != null)
				children.addAll(combo.getComboProducts());
			for (int c = 0; combo.getComboCategories() != null && c < combo.getComboCategories().size(); c++)
				if (combo.getComboCategories().get(c).getComboCategorySelections() != null)
					children.addAll(combo.getComboCategories().get(c).getComboCategorySelections());
		}
		return children;
	}

	/** Every line of the cart, with the lines inside lines, in request order. */
	private ArrayList<TrxLine> allLines() {
		ArrayList<TrxLine> all = new ArrayList<TrxLine>();
		for (TrxLine line : lines)
			addAll(line, all);
		return all;
	}

	private static void addAll(TrxLine line, ArrayList<TrxLine> all) {
		if (line.hasParentProduct())
			all.add(line.getParentProduct());
		all.add(line);
		for (TrxLine child : children(line))
			addAll(child, all);
	}

	/**
	 * Sets a line's unit price (a price override); its total follows the quantity until the
	 * server prices the cart again. server gives the requests' form of the lines.
	 */
	public void updateLinePriceAndTotalAmount(TrxLine line, Server server, double price) {
		line.setProductPurchasePrice(price);
		line.setPurchasedTotalAmount(price * line.getProductQuantity());
		convertTrxLineToSoapObject(server, lines);
	}

	/**
	 * The row options of a line's menu: remarks, a discount (when allowDiscount), the
	 * transaction profile and, when the line allows it, a price change.
	 */
	public List<String> getTableRowOptions(boolean allowDiscount, boolean allowPriceOverride, Context context) {
		List<String> options = new ArrayList<String>();
		options.add(context.getResources().getString(R.string.remark));
		if (allowDiscount)
			options.add(context.getResources().getString(R.string.applyDiscount));
		options.add(context.getResources().getString(R.string.applyTaxRuleTwo));
		if (allowPriceOverride)
			options.add(context.getResources().getString(R.string.changePrice));
		return options;
	}

	// ---- waivers ----

	/**
	 * The lines whose product needs a waiver; each gets its product's waiver set. A product no
	 * longer in productList is skipped.
	 */
	public ArrayList<TrxLineWithModifier> getWaiverProducts(ProductList productList) {
		ArrayList<TrxLineWithModifier> waiverProducts = new ArrayList<TrxLineWithModifier>();
		for (TrxLine line : allLines()) {
			Product product = productList.getProductById(line.getProductId());
			if (product != null && product.getWaiverSetId() > -1 && line instanceof TrxLineWithModifier) {
				line.setWaiverSetDTOToProduct(product.getWaiverSetDTO());
				waiverProducts.add((TrxLineWithModifier) line);
			}
		}
		return waiverProducts;
	}

	/** Whether a line needs waivers signed (so the waiver screen comes before payment). */
	public boolean validateWaiverSetToNavigateToWaiverMappingScreen() {
		for (TrxLine line : allLines())
			if (line.getWaiverSetDTO() != null)
				return true;
		return false;
	}

	/** Whether a line that needs waivers has none signed yet. */
	public boolean checkUnmappedCustomersForTrxLines() {
		for (TrxLine line : allLines())
			if (line.getWaiverSetDTO() != null
					&& (line.getWaiverSignatureDTOList() == null || line.getWaiverSignatureDTOList().isEmpty()))
				return true;
		return false;
	}

	/**
	 * The waiver lines grouped by the waiver set they need, in the order of the lines: the lines of
	 * a group can be signed for by the same customers.
	 */
	public ArrayList<ArrayList<TrxLineWithModifier>> groupMatchingWaiverProducts(ArrayList<TrxLineWithModifier> waiverProducts) {
		LinkedHashMap<Integer, ArrayList<TrxLineWithModifier>> groups = new LinkedHashMap<Integer, ArrayList<TrxLineWithModifier>>();
		for (TrxLineWithModifier line : waiverProducts) {
			int waiverSetId = line.getWaiverSetDTO().getWaiverSetId();
			if (!groups.containsKey(waiverSetId))
				groups.put(waiverSetId, new ArrayList<TrxLineWithModifier>());
			groups.get(waiverSetId).add(line);
		}
		return new ArrayList<ArrayList<TrxLineWithModifier>>(groups.values());
	}

	/**
	 * The ids of the customers who signed waivers for the lines, comma separated in the order met
	 * ("" for none), for a customer search's customerIdList.
	 */
	public String generateCustomerIdListForQueryParam() {
		LinkedHashSet<Integer> customerIds = new LinkedHashSet<Integer>();
		for (TrxLine line : allLines())
			if (line.getWaiverSignatureDTOList() != null)
				for (WaiverSignatureDTO signature : line.getWaiverSignatureDTOList())
					customerIds.add(signature.getCustomerId());
		StringBuilder idList = new StringBuilder();
		for (Integer customerId : customerIds)
			idList.append(idList.length() == 0 ? "" : ",").append(customerId);
		return idList.toString();
	}

	/**
	 * For each line that needs waivers, the valid (active, unexpired) signatures mapped to it that
	 * sign a detail of its waiver set, each marked with the line's saved id and product.
	 */
	public ArrayList<ArrayList<WaiverSignatureDTO>> getCustomerSignedWaiverListFromTrxLines() {
		ArrayList<ArrayList<WaiverSignatureDTO>> lineSignatures = new ArrayList<ArrayList<WaiverSignatureDTO>>();
		String now = Utilities.convertToDBDateFormat(new Date());
		for (TrxLine line : allLines()) {
			if (line.getWaiverSetDTO() == null || line.getWaiverSignatureDTOList() == null)
				continue;
			ArrayList<WaiverSignatureDTO> signatures = new ArrayList<WaiverSignatureDTO>();
			for (WaiverSignatureDTO signature : line.getWaiverSignatureDTOList())
				for (WaiverSetDetailsDTO detail : line.getWaiverSetDTO().getWaiverSetDetailsDTOList())
					if (detail.getWaiverSetDetailId() == signature.getWaiverSetDetailId() && signature.getIsActive()
							&& (signature.getExpiryDate().isEmpty() || signature.getExpiryDate().compareTo(now) > 0))
						signatures.add(new WaiverSignatureDTO(signature, line.getDbLineId(), line.getProductId()));
			lineSignatures.add(signatures);
		}
		return lineSignatures;
	}

	/**
	 * Records the waivers the server holds as signed for the saved line lineId of productId, with
	 * the product's waiver set.
	 */
	public void updateWaiverSignedDTOToTrxLine(int lineId, int productId, ArrayList<WaiverSignatureDTO> waiverSignatureDTOList,
											   ProductList productList) {
		for (TrxLine line : allLines()) {
			if (line.getDbLineId() == lineId && line.getProductId() == productId) {
				line.setWaiverSignatureDTOList(waiverSignatureDTOList);
				Product product = productList.getProductById(productId);
				if (product != null)
					line.setWaiverSetDTOToProduct(product.getWaiverSetDTO());
			}
		}
	}

	public boolean getWaiverEnabledProductsAdded() {
		return waiverEnabledProductsAdded;
	}

	public void setWaiverEnabledProductsAdded(boolean waiverEnabledProductsAdded) {
		this.waiverEnabledProductsAdded = waiverEnabledProductsAdded;
	}

	// ---- discounts ----

	/** The discounts applied, as the server last summed them up. */
	public ArrayList<DiscountsSummaryDTO> getTrxDiscountSummary() {
		return discountsSummary;
	}

	public boolean isDiscounted() {
		return discountsSummary.size() > 0;
	}

	public int getAppliedDiscountsCount() {
		return discountsSummary.size();
	}

	public DiscountsSummaryDTO getDiscount(int index) {
		return discountsSummary.get(index);
	}

	/** Whether every line has a discount applied. */
	public boolean isAllTrxLinesDiscounted() {
		for (TrxLine line : lines)
			if (line.getTransactionDiscountsList().isEmpty())
				return false;
		return lines.size() > 0;
	}

	/**
	 * Takes the discount off the cart (the server prices the cart again on the next fetch); true
	 * when it was applied.
	 */
	public boolean removeDiscountLine(int discountId) {
		boolean removed = false;
		for (int i = appliedDiscounts.size() - 1; i >= 0; i--) {
			if (appliedDiscounts.get(i).getDiscountId() == discountId) {
				appliedDiscounts.remove(i);
				removed = true;
			}
		}
		for (int i = discountsSummary.size() - 1; i >= 0; i--)
			if (discountsSummary.get(i).getDiscountId() == discountId)
				discountsSummary.remove(i);
		for (TrxLine line : allLines())
			line.getTransactionDiscountsList().remove(Integer.valueOf(discountId));
		return removed;
	}

	public void clearAppliedDiscounts() {
		appliedDiscounts.clear();
		discountsSummary.clear();
		for (TrxLine line : allLines())
			line.getTransactionDiscountsList().clear();
	}

	// ---- payments ----

	public ArrayList<TrxPayment> getTrxPayments() {
		return trxPayments;
	}

	/** Sets the payments; null clears them. */
	public void setTrxPayments(ArrayList<TrxPayment> trxPayments) {
		this.trxPayments = (trxPayments == null) ? new ArrayList<TrxPayment>() : trxPayments;
	}

	/**
	 * Adds a payment of amount with paymentMode (tenderedAmount handed over) to the cart.
	 */
	public TrxPayment applyPayment(PaymentModeDTO paymentMode, String reference, String loginId, String posMachine,
								   double amount, Double tenderedAmount) {
		TrxPayment payment = new TrxPayment(paymentMode, reference, loginId, posMachine, amount,
				tenderedAmount == null ? amount : tenderedAmount);
		trxPayments.add(payment);
		return payment;
	}

	/**
	 * Adds a payment of amount with paymentMode to the cart: a game card (debit card) payment made
	 * with the card paymentCardNumber, or another mode's with its reference. cardNumber is the
	 * registered customer's card, which the transaction keeps, not the payment.
	 */
	public TrxPayment applyPayment(PaymentModeDTO paymentMode, String cardNumber, String loginId, String posMachine,
								   String amount, String reference, String paymentCardNumber) {
		double paid = Double.parseDouble(amount);
		TrxPayment payment = new TrxPayment(paymentMode, reference, loginId, posMachine, paid, paid);
		payment.setPaymentCardNumber(paymentCardNumber);
		trxPayments.add(payment);
		return payment;
	}

	/**
	 * Adds a credit card payment of amount with paymentMode to the cart: the card (number, holder,
	 * type, expiry), the gateway's reference and its record of the card transaction (null for a
	 * card keyed in without a gateway, whose invoice number, status and approval then aren't
	 * kept).
	 */
	public TrxPayment applyPayment(PaymentModeDTO paymentMode, String cardNumber, String loginId, String posMachine,
								   String amount, String creditCardNumber, String nameOnCreditCard, String cardType,
								   String creditCardExpiry, String reference, String invoiceNumber, String transactionStatus,
								   String approvalNumber, CCTransactionsPGWDTO ccTransactionsPGWDTO) {
		double paid = Double.parseDouble(amount);
		if (ccTransactionsPGWDTO != null && ccTransactionsPGWDTO.getTransactionDatetime().isEmpty()) {
			// the gateway's record is empty: its receipt shows the payment's date and amount
			ccTransactionsPGWDTO.setTransactionDatetime(Utilities.convertToDBDateFormat(new Date()));
			ccTransactionsPGWDTO.setAuthorize(String.valueOf(paid));
		}
		TrxPayment payment = new TrxPayment(paymentMode, reference, loginId, posMachine, paid, paid);
		payment.setCardDetails(creditCardNumber, nameOnCreditCard, creditCardExpiry,
				approvalNumber.isEmpty() ? reference : approvalNumber);
		payment.setCcTransactionsPGWDTO(ccTransactionsPGWDTO);
		trxPayments.add(payment);
		return payment;
	}

	/**
	 * Adds the void of the saved payment voidedPayment: its reversal, with the gateway's reference
	 * and record of the void (which takes invoiceNumber when it has none).
	 */
	public TrxPayment applyPayment(TrxPayment voidedPayment, String reference, String invoiceNumber,
								   CCTransactionsPGWDTO ccTransactionsPGWDTO) {
		TrxPayment voided = voidedPayment.getReversal(reference);
		if (ccTransactionsPGWDTO.getInvoiceNo() == null || ccTransactionsPGWDTO.getInvoiceNo().isEmpty())
			ccTransactionsPGWDTO.setInvoiceNo(invoiceNumber);
		voided.setCcTransactionsPGWDTO(ccTransactionsPGWDTO);
		trxPayments.add(voided);
		return voided;
	}

	/** The payment applied last, null when there is none. */
	public TrxPayment getLastAppliedPayment() {
		return trxPayments.isEmpty() ? null : trxPayments.get(trxPayments.size() - 1);
	}

	/** Takes a payment the server has not saved off the cart. */
	public void removePayment(TrxPayment trxPayment) {
		trxPayments.remove(trxPayment);
	}

	/**
	 * Cancels a saved payment: adds its reversal (tip negated too), which the next save records.
	 */
	public TrxPayment cancelPayment(TrxPayment trxPayment) {
		TrxPayment reversal = trxPayment.getReversal(trxPayment.getReference());
		reversal.setTipAmount(String.valueOf(-Double.parseDouble(trxPayment.getTipAmount())));
		trxPayments.add(reversal);
		return reversal;
	}

	/** What the payments add up to, as text. */
	public String getTotalPaidAmount() {
		return String.valueOf(Math.round(getPaidAmount() * 100) / 100.0);
	}

	/** The card the transaction is for, e.g. the game card it is paid with. */
	public void setPrimaryCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * The receipt of a card payment to print, keyed receiptType ("MerchantReceipt" or
	 * "CustomerReceipt") followed by the payment's id: the copy made when the gateway approved it,
	 * or else one laid out now (Adyen's layout for its payments, CardConnect's for the others')
	 * from the site, the user (host) and terminal, the merchant id and the card transaction.
	 */
	public LinkedHashMap<String, String> getPaymentReceipts(Context context, String siteName, String siteAddress,
															 String userName, String terminalId, String merchantId,
															 String receiptType, TrxPayment trxPayment)
			throws TalreroFormatter.TalreroFormatException {
		boolean isMerchant = receiptType.equals("MerchantReceipt");
		CCTransactionsPGWDTO ccTransaction = trxPayment.getCcTransactionsPGWDTO();
		String receipt = ccTransaction == null ? "" : isMerchant ? ccTransaction.getMerchantCopy() : ccTransaction.getCustomerCopy();
		if (ccTransaction != null && (receipt == null || receipt.isEmpty())) {
			PrintFormat printFormat = "AdyenPayment".equals(trxPayment.getSelectedPaymentMode().getPaymentGateway())
					? new AdyenPrintFormat() : new CardConnectPrintFormat();
			TalreroFormatter formatter = new TalreroFormatter(context);
			String[] dateTime = ccTransaction.getTransactionDatetime().split("T");
			double tip = Double.parseDouble(trxPayment.getTipAmount());
			receipt = printFormat.getCreditCardReceipt(siteName, siteAddress, dateTime[0], dateTime.length > 1 ? dateTime[1] : "",
					userName, terminalId, formatter.formatAmount(trxPayment.getAmount()), formatter.formatAmount(tip),
					formatter.formatAmount(trxPayment.getAmount() + tip), trxPayment.getCreditCardNumber(),
					ccTransaction.getInvoiceNo(), ccTransaction.getTextResponse(), ccTransaction.getRefNo(), ccTransaction,
					trxPayment.getNameOnCreditCard(), isMerchant, merchantId);
		}
		LinkedHashMap<String, String> receipts = new LinkedHashMap<String, String>();
		receipts.put(receiptType + trxPayment.getPaymentId(), receipt);
		return receipts;
	}

	/** Drops the last payment when the server did not save it. */
	public void removeLastFailedPayment() {
		if (trxPayments.size() > 0 && !trxPayments.get(trxPayments.size() - 1).isPaymentSaved())
			trxPayments.remove(trxPayments.size() - 1);
	}

	/** What the payments (less the voided ones, as the server counts them) add up to. */
	public double getPaidAmount() {
		double paid = 0;
		for (TrxPayment payment : trxPayments)
			paid += payment.getAmount();
		return paid;
	}

	/** The net amount still to pay, as text. */
	public String getBalanceAmount() {
		return String.valueOf(Math.round((netAmount - getPaidAmount()) * 100) / 100.0);
	}

	// ---- amounts and header ----

	public String getTrxId() {
		return trxId;
	}

	public String getTrxOTP() {
		return trxOTP;
	}

	public String getTrxDate() {
		return trxDate;
	}

	public String getStatus() {
		return status;
	}

	public boolean isOpen() {
		return "OPEN".equals(status);
	}

	public boolean isPending() {
		return "PENDING".equals(status);
	}

	public boolean isClosed() {
		return "CLOSED".equals(status);
	}

	/** Saved on the server (it has an id there). */
	public boolean isSaved() {
		return Integer.parseInt(trxId) > 0;
	}

	/** Whether the lines of this saved transaction must be fetched before it is shown. */
	public boolean isFetchTrxDetails() {
		return fetchTrxDetails;
	}

	/** The amount before tax and discounts, as text. */
	public String getPreTaxAmount() {
		return String.valueOf(preTaxAmount);
	}

	public void setPreTaxAmount(double preTaxAmount) {
		this.preTaxAmount = preTaxAmount;
	}

	public String getTax() {
		return String.valueOf(tax);
	}

	/** Pre-tax amount plus tax, as text. */
	public String getTotalAmount() {
		return String.valueOf(totalAmount);
	}

	public String getRoundOffAmount() {
		return String.valueOf(roundOffAmount);
	}

	/** What is to be paid: the total less discounts, rounded, as text. */
	public String getNetAmount() {
		return String.valueOf(netAmount);
	}

	public void setNetAmount(double netAmount) {
		this.netAmount = netAmount;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	/** The transaction profile (tax rule) chosen for the whole transaction, "" for the default. */
	public void setTaxRuleId(String taxRuleId) {
		this.taxRuleId = taxRuleId;
	}

	/** The order type group of the products ordered (kitchen printing), -1 when none. */
	public int getOrderTypeGroupId() {
		return orderTypeGroupId;
	}

	public OrderHeader getOrderHeader() {
		return orderHeader;
	}

	public void setOrderHeader(OrderHeader orderHeader) {
		this.orderHeader = orderHeader;
	}

	public boolean hasOrder() {
		return orderHeader != null;
	}

	/** What the last save reported of the kitchen printing ("" or "OK" when it went well). */
	public String getPrintKotKDSStatus() {
		return printKotKDSStatus;
	}

	public boolean didPrintKotKDSFail() {
		return printKotKDSStatus.length() > 0 && !"OK".equals(printKotKDSStatus);
	}

	// ---- intents ----

	/**
	 * Turns the lines, payments and applied discounts into JSON, before the transaction is put in
	 * an intent.
	 */
	public void convertListToGson() {
		Gson gson = new Gson();
		JsonArray linesJson = new JsonArray();
		for (TrxLine line : lines) {
			JsonObject entry = new JsonObject();
			entry.addProperty("type", line.getClass().getName());
			entry.add("line", gson.toJsonTree(line));
			linesJson.add(entry);
		}
		linesGson = linesJson.toString();
		paymentsGson = gson.toJson(trxPayments);
		discountsGson = gson.toJson(appliedDiscounts);
	}

	/**
	 * Restores the lines, payments and applied discounts from the JSON of convertListToGson, after
	 * the transaction came out of an intent.
	 */
	public void convertGsonToList() {
		Gson gson = new Gson();
		lines = new ArrayList<TrxLine>();
		soapLines = new ArrayList<SoapObject>();
		if (linesGson != null) {
			for (JsonElement element : JsonParser.parseString(linesGson).getAsJsonArray()) {
				JsonObject entry = element.getAsJsonObject();
				try {
					lines.add((TrxLine) gson.fromJson(entry.get("line"), Class.forName(entry.get("type").getAsString())));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		trxPayments = (paymentsGson == null) ? new ArrayList<TrxPayment>()
				: gson.<ArrayList<TrxPayment>>fromJson(paymentsGson, new TypeToken<ArrayList<TrxPayment>>() {
		}.getType());
		appliedDiscounts = (discountsGson == null) ? new ArrayList<DiscountApplicationHistoryDTO>()
				: gson.<ArrayList<DiscountApplicationHistoryDTO>>fromJson(discountsGson, new TypeToken<ArrayList<DiscountApplicationHistoryDTO>>() {
		}.getType());
	}

	// ---- server calls ----

	/**
	 * Has the server price the cart (GetTransactionDetails): each line's tax and total, the
	 * discounts applied and the transaction's amounts. Nothing is saved.
	 */
	public void fetchTrxDetails(Server server, TransactionParams transactionParams) throws Exception {
		call(server, "GetTransactionDetails", transactionParams, null);
		fetchTrxDetails = false;
	}

	/**
	 * Saves the transaction with its payments (SaveTransaction); its id, lines' ids and status
	 * come back.
	 */
	public void save(Server server, TransactionParams transactionParams) throws Exception {
		call(server, "SaveTransaction", transactionParams, null);
	}

	/** Saves the cart as a new order (CreateOrder) with the order header. */
	public void createOrder(Server server, TransactionParams transactionParams) throws Exception {
		call(server, "CreateOrder", transactionParams, null);
	}

	/** Adds the new lines to the transaction's order (AddToOrder). */
	public void addToOrder(Server server, TransactionParams transactionParams) throws Exception {
		call(server, "AddToOrder", transactionParams, null);
	}

	/**
	 * Applies a discount (for the card cardNumber, "" for none) and has the server price the cart
	 * with it (ApplyDiscount). The discount stays applied only when the server accepts it.
	 */
	public void applyDiscount(Server server, DiscountApplicationHistoryDTO discount, String cardNumber,
							  TransactionParams transactionParams) throws Exception {
		LinkedHashMap<String, Object> extra = new LinkedHashMap<String, Object>();
		extra.put("discount", discount.toSoapObject(NAMESPACE));
		extra.put("discountCardNumber", cardNumber);
		appliedDiscounts.add(discount);
		try {
			call(server, "ApplyDiscount", transactionParams, extra);
		} catch (Exception e) {
			appliedDiscounts.remove(discount);
			throw e;
		}
	}

	/** Sets the saved transaction's status on the server (ChangeTransactionStatus), e.g. CLOSED. */
	public void changeTrxStatus(Server server, String posMachine) throws Exception {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("trxId", trxId);
		params.put("posMachine", posMachine);
		SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server,
				"ChangeTransactionStatus", NAMESPACE + "ChangeTransactionStatus", params, null);
		updateFromServer((SoapObject) response.getProperty(0));
	}

	/** Records a payment's tip and its capture on the server (UpdateTipAmount). */
	public void updateTipAmount(Server server, String posMachine, TrxPayment trxPayment) throws TransactionException {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("trxId", trxId);
		params.put("posMachine", posMachine);
		params.put("payment", trxPayment.toSoapObject(NAMESPACE));
		params.put("ccTransaction", trxPayment.getCcTransactionsPGWDTO());
		try {
			SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server,
					"UpdateTipAmount", NAMESPACE + "UpdateTipAmount", params, null);
			updateFromServer((SoapObject) response.getProperty(0));
		} catch (Exception e) {
			throw new TransactionException(e.getMessage());
		}
	}

	/**
	 * Records the pre-authorised payment's capture of the saved transaction on the server
	 * (UpdatePreAuthPayment): ccResponseId is the authorisation's card transaction.
	 */
	public void updatePreAuthPayment(Server server, String posMachine, int ccResponseId, TrxPayment trxPayment) throws TransactionException {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("trxId", trxId);
		params.put("posMachine", posMachine);
		params.put("ccResponseId", String.valueOf(ccResponseId));
		params.put("payment", trxPayment.toSoapObject(NAMESPACE));
		params.put("ccTransaction", trxPayment.getCcTransactionsPGWDTO());
		try {
			SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server,
					"UpdatePreAuthPayment", NAMESPACE + "UpdatePreAuthPayment", params, null);
			updateFromServer((SoapObject) response.getProperty(0));
		} catch (Exception e) {
			throw new TransactionException(e.getMessage());
		}
	}

	/**
	 * Sends the transaction (header, lines, applied discounts, payments, order) with the caller's
	 * parameters, then takes the server's TransactionDTO.
	 */
	private void call(Server server, String method, TransactionParams transactionParams,
					  LinkedHashMap<String, Object> extra) throws Exception {
		if (soapLines.isEmpty())
			convertTrxLineToSoapObject(server, lines);
		LinkedHashMap<String, Object> params = transactionParams.toParams();
		params.put("transaction", toSoapObject());
		if (extra != null)
			params.putAll(extra);
		SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server, method,
				NAMESPACE + method, params, null);
		if (response == null || response.getPropertyCount() == 0)
			throw new TransactionException("No reply from the server for " + method);
		updateFromServer((SoapObject) response.getProperty(0));
	}

	private SoapObject toSoapObject() {
		SoapObject trx = new SoapObject(NAMESPACE, "TransactionDTO");
		trx.addProperty("TrxId", trxId);
		trx.addProperty("Status", status);
		trx.addProperty("Remarks", remarks);
		trx.addProperty("CardNumber", cardNumber);
		trx.addProperty("CustomerId", String.valueOf(customerId));
		trx.addProperty("TaxRuleId", taxRuleId);
		SoapObject trxLines = new SoapObject(NAMESPACE, "TrxLines");
		for (SoapObject line : soapLines)
			trxLines.addProperty("TrxLine", line);
		trx.addProperty("TrxLines", trxLines);
		SoapObject discounts = new SoapObject(NAMESPACE, "AppliedDiscounts");
		for (DiscountApplicationHistoryDTO discount : appliedDiscounts)
			discounts.addProperty("DiscountApplication", discount.toSoapObject(NAMESPACE));
		trx.addProperty("AppliedDiscounts", discounts);
		SoapObject payments = new SoapObject(NAMESPACE, "TrxPayments");
		for (TrxPayment payment : trxPayments)
			payments.addProperty("TrxPayment", payment.toSoapObject(NAMESPACE));
		trx.addProperty("TrxPayments", payments);
		if (orderHeader != null)
			trx.addProperty("OrderHeader", orderHeader.toSoapObject(NAMESPACE));
		return trx;
	}

	/**
	 * Takes the server's TransactionDTO: id, status, amounts, the lines' figures (matched by guid),
	 * the discounts summary, the payments' ids and the order.
	 */
	private void updateFromServer(SoapObject trx) {
		trxId = trx.getPropertyAsString("TrxId");
		status = trx.getPropertyAsString("Status");
		trxDate = trx.getPrimitivePropertyAsString("TrxDate");
		orderTypeGroupId = Integer.parseInt(trx.getPropertyAsString("OrderTypeGroupId"));
		preTaxAmount = Double.parseDouble(trx.getPropertyAsString("PreTaxAmount"));
		tax = Double.parseDouble(trx.getPropertyAsString("Tax"));
		totalAmount = Double.parseDouble(trx.getPropertyAsString("TotalAmount"));
		discountAmount = Double.parseDouble(trx.getPropertyAsString("DiscountAmount"));
		roundOffAmount = Double.parseDouble(trx.getPropertyAsString("RoundOffAmount"));
		netAmount = Double.parseDouble(trx.getPropertyAsString("NetAmount"));
		printKotKDSStatus = trx.getPrimitivePropertyAsString("PrintKotKDSStatus");

		ArrayList<TrxLine> all = allLines();
		SoapObject trxLines = (SoapObject) trx.getProperty("TrxLines");
		for (int i = 0; i < trxLines.getPropertyCount(); i++) {
			SoapObject serverLine = (SoapObject) trxLines.getProperty(i);
			String guid = serverLine.getPropertyAsString("Guid");
			boolean known = false;
			for (TrxLine line : all) {
				if (line.getGuid().equals(guid)) {
					line.updateFromServer(serverLine);
					known = true;
				}
			}
			// a saved transaction opened from its id: its lines come from the server
			if (!known) {
				TrxLineWithModifier line = new TrxLineWithModifier(Integer.parseInt(serverLine.getPropertyAsString("ProductId")),
						serverLine.getPropertyAsString("ProductName"), "", "", false,
						serverLine.getPrimitivePropertyAsString("CardNumber"), -1, "", null, 0, 0, 0, 0,
						serverLine.getPrimitivePropertyAsString("Remarks"), -1, null, null, false);
				line.setGuid(guid);
				line.updateFromServer(serverLine);
				line.setLineId(lines.size());
				lines.add(line);
			}
		}
		discountsSummary.clear();
		SoapObject summary = (SoapObject) trx.getProperty("DiscountsSummary");
		for (int i = 0; i < summary.getPropertyCount(); i++)
			discountsSummary.add(new DiscountsSummaryDTO((SoapObject) summary.getProperty(i)));

		SoapObject payments = (SoapObject) trx.getProperty("TrxPayments");
		for (int i = 0; i < payments.getPropertyCount() && i < trxPayments.size(); i++)
			trxPayments.get(i).updateFromServer((SoapObject) payments.getProperty(i));

		int orderId = Integer.parseInt(trx.getPropertyAsString("OrderId"));
		if (orderHeader != null && orderId > -1) {
			orderHeader.setOrderId(orderId);
			orderHeader.setTrxId(Integer.parseInt(trxId));
		}
		soapLines.clear();
	}
}
