package com.talrero.parafaithhlibrary.product;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.product.category.ComboProductCategory;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.product.modifier.PurchasableModifierSet;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDetailsDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * The products on sale on this POS machine: combos (type COMBO) as ComboProducts, the others as
 * ProductWithModifiers, with their modifier sets and combo parts linked to the products of the
 * list. Kept as its Gson string in preference 164.
 */
public class ProductList extends ArrayList<Product> {
	private static final long serialVersionUID = 1L;

	public ProductList() {
	}

	/**
	 * Reads a list stored by getGsonString; "" gives an empty list.
	 */
	public ProductList(String productListGsonString) {
		if (productListGsonString == null || productListGsonString.compareTo("") == 0)
			return;
		Gson gson = new Gson();
		JsonObject stored = JsonParser.parseString(productListGsonString).getAsJsonObject();
		for (JsonElement product : stored.getAsJsonArray("products")) {
			boolean combo = "COMBO".equals(product.getAsJsonObject().get("productType").getAsString());
			add(gson.fromJson(product, combo ? ComboProduct.class : ProductWithModifier.class));
		}
	}

	/**
	 * Replaces the list with the products the server has for these filters.
	 */
	public void fetchProductList(Server server, ProductsFilterParams productsFilterParams) throws Exception {
		SoapObject result = fetch(server, productsFilterParams);
		clear();
		for (int i = 0; i < result.getPropertyCount(); i++)
			add(toProduct((SoapObject) result.getProperty(i)));
		HashMap<Integer, Product> products = byId();
		for (int i = 0; i < result.getPropertyCount(); i++)
			link(get(i), (SoapObject) result.getProperty(i), products);
	}

	/**
	 * The product the server offers instead of the product of productsFilterParams (whose
	 * upsellProducts is true), its modifier sets and combo parts taken from this list; a product
	 * of id -1 when it offers none.
	 */
	public Product fetchUpSellProduct(Server server, ProductsFilterParams productsFilterParams) throws Exception {
		SoapObject result = fetch(server, productsFilterParams);
		if (result.getPropertyCount() == 0) {
			Product noOffer = new Product();
			noOffer.setProductId(-1);
			return noOffer;
		}
		SoapObject item = (SoapObject) result.getProperty(0);
		Product upSellProduct = toProduct(item);
		link(upSellProduct, item, byId());
		return upSellProduct;
	}

	private static SoapObject fetch(Server server, ProductsFilterParams productsFilterParams) throws Exception {
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetProductList", "http://vendor.example/GetProductList",
				productsFilterParams.getParams());
		return (SoapObject) response.getProperty(0);
	}

	/** A Product element of the reply, without its modifier sets and combo parts. */
	private static Product toProduct(SoapObject item) {
		int productId = Integer.parseInt(item.getPrimitivePropertyAsString("ProductId"));
		String productType = item.getPrimitivePropertyAsString("ProductType");
		ProductCategory category = new ProductCategory(Integer.parseInt(item.getPrimitivePropertyAsString("CategoryId")),
				item.getPrimitivePropertyAsString("CategoryName"));
		Product product;
		if (productType.equals("COMBO"))
			product = new ComboProduct(productId, item.getPrimitivePropertyAsString("ProductName"), item.getPrimitivePropertyAsString("Description"),
					productType, item.getPrimitivePropertyAsString("Price"), Boolean.parseBoolean(item.getPrimitivePropertyAsString("CardProduct")),
					Integer.parseInt(item.getPrimitivePropertyAsString("DisplayGroupId")), item.getPrimitivePropertyAsString("DisplayGroup"), category);
		else
			product = new ProductWithModifier(productId, item.getPrimitivePropertyAsString("ProductName"),
					item.getPrimitivePropertyAsString("Description"), productType, item.getPrimitivePropertyAsString("Price"),
					Boolean.parseBoolean(item.getPrimitivePropertyAsString("CardProduct")),
					Integer.parseInt(item.getPrimitivePropertyAsString("DisplayGroupId")), item.getPrimitivePropertyAsString("DisplayGroup"), category,
					null);
		product.setListDetails(Boolean.parseBoolean(item.getPrimitivePropertyAsString("AutoGenerateCardNumber")),
				Boolean.parseBoolean(item.getPrimitivePropertyAsString("TrxLineRemarksMandatory")),
				Boolean.parseBoolean(item.getPrimitivePropertyAsString("TrxHeaderRemarksMandatory")),
				Boolean.parseBoolean(item.getPrimitivePropertyAsString("InvokeCustomerRegistration")), item.getPrimitivePropertyAsString("ButtonColor"),
				item.getPrimitivePropertyAsString("TextColor"), item.getPrimitivePropertyAsString("ImageFileName"),
				item.getPrimitivePropertyAsString("Barcode"), Double.parseDouble(item.getPrimitivePropertyAsString("TaxPercentage")),
				item.getPrimitivePropertyAsString("DisplayInPOS"), Integer.parseInt(item.getPrimitivePropertyAsString("WaiverSetId")));
		product.isGroupMeal = Boolean.parseBoolean(item.getPrimitivePropertyAsString("GroupMeal"));
		product.quantityPrompt = Boolean.parseBoolean(item.getPrimitivePropertyAsString("QuantityPrompt"));
		product.allowPriceOverride = Boolean.parseBoolean(item.getPrimitivePropertyAsString("AllowPriceOverride"));
		return product;
	}

	/**
	 * Gives product the modifier sets or combo parts of its element, as the products of the
	 * list; products that are not in it (not on sale here) are left out.
	 */
	private static void link(Product product, SoapObject item, HashMap<Integer, Product> products) {
		if (product instanceof ProductWithModifier) {
			SoapObject sets = (SoapObject) item.getProperty("ModifierSets");
			if (sets.getPropertyCount() > 0) {
				ArrayList<PurchasableModifierSet> modifierSetList = new ArrayList<PurchasableModifierSet>();
				for (int i = 0; i < sets.getPropertyCount(); i++)
					modifierSetList.add(toModifierSet((SoapObject) sets.getProperty(i), products));
				((ProductWithModifier) product).setModifierSetList(modifierSetList);
			}
			return;
		}
		ComboProduct combo = (ComboProduct) product;
		SoapObject parts = (SoapObject) item.getProperty("ComboProducts");
		if (parts.getPropertyCount() > 0) {
			ArrayList<ComboProductWithModifier> comboProducts = new ArrayList<ComboProductWithModifier>();
			for (int i = 0; i < parts.getPropertyCount(); i++) {
				SoapObject part = (SoapObject) parts.getProperty(i);
				Product partProduct = products.get(Integer.parseInt(part.getPrimitivePropertyAsString("ProductId")));
				if (!(partProduct instanceof ProductWithModifier))
					continue;
				ProductWithModifier p = (ProductWithModifier) partProduct;
				comboProducts.add(new ComboProductWithModifier(p.getProductId(), p.getProductName(), p.getProductDescription(), p.getProductType(),
						p.getProductPrice(), p.getTaxPercentage(), p.getButtonColor(), p.getTextColor(), p.getDisplayGroupId(), p.getDisplayGroup(),
						p.getProductCategory(), p.getDisplayInPos(), p.isCardProduct(), p.getProductImageFileName(), p.getModifierSetList(),
						Integer.parseInt(part.getPrimitivePropertyAsString("Quantity"))));
			}
			combo.setComboProducts(comboProducts);
		}
		SoapObject categories = (SoapObject) item.getProperty("ComboCategories");
		if (categories.getPropertyCount() > 0) {
			ArrayList<ComboProductCategory> comboSelectionList = new ArrayList<ComboProductCategory>();
			for (int i = 0; i < categories.getPropertyCount(); i++) {
				SoapObject category = (SoapObject) categories.getProperty(i);
				comboSelectionList.add(new ComboProductCategory(Integer.parseInt(category.getPrimitivePropertyAsString("CategoryId")),
						category.getPrimitivePropertyAsString("CategoryName"), Integer.parseInt(category.getPrimitivePropertyAsString("Quantity"))));
			}
			combo.setComboSelectionList(comboSelectionList);
		}
	}

	/** A ModifierSet element, with its parent set when it has one. */
	private static PurchasableModifierSet toModifierSet(SoapObject set, HashMap<Integer, Product> products) {
		PurchasableModifierSet modifierSet = new PurchasableModifierSet(set.getPrimitivePropertyAsString("ModifierSetId"),
				set.getPrimitivePropertyAsString("ModifierSetName"), Integer.parseInt(set.getPrimitivePropertyAsString("MinQuantity")),
				Integer.parseInt(set.getPrimitivePropertyAsString("MaxQuantity")), Integer.parseInt(set.getPrimitivePropertyAsString("FreeQuantity")),
				set.getPrimitivePropertyAsString("ShowInPOS"));
		SoapObject ids = (SoapObject) set.getProperty("ModifierProductIds");
		for (int i = 0; i < ids.getPropertyCount(); i++) {
			Product modifierProduct = products.get(Integer.parseInt(ids.getPropertyAsString(i)));
			if (modifierProduct instanceof ProductWithModifier)
				modifierSet.addModifierProduct((ProductWithModifier) modifierProduct);
		}
		SoapObject parent = (SoapObject) set.getProperty("ParentModifierSet");
		if (parent.getPropertyCount() > 0)
			modifierSet.setParentModifierSet(toModifierSet(parent, products));
		return modifierSet;
	}

	private HashMap<Integer, Product> byId() {
		HashMap<Integer, Product> products = new HashMap<Integer, Product>();
		for (Product product : this)
			products.put(product.getProductId(), product);
		return products;
	}

	/** The products of the display group that show on the POS, in list order. */
	public ArrayList<Product> getDisplayGroupProducts(int displayGroupId) {
		ArrayList<Product> products = new ArrayList<Product>();
		for (Product product : this)
			if (product.getDisplayGroupId() == displayGroupId && "Y".equals(product.getDisplayInPos()))
				products.add(product);
		return products;
	}

	/** The products of the category a combo's pick can be made from; null when it has none. */
	public ArrayList<ProductWithModifier> getCategoryProducts(int categoryId) {
		ArrayList<ProductWithModifier> products = new ArrayList<ProductWithModifier>();
		for (Product product : this)
			if (product.getCategoryId() == categoryId && product instanceof ProductWithModifier)
				products.add((ProductWithModifier) product);
		return products.isEmpty() ? null : products;
	}

	/** The product with this barcode; null when none has it. */
	public Product getProduct(String barcode) {
		for (Product product : this)
			if (!product.getBarcode().isEmpty() && product.getBarcode().equals(barcode))
				return product;
		return null;
	}

	/** The product of this id; null when it is not in the list. */
	public Product getProductById(int productId) {
		for (Product product : this)
			if (product.getProductId() == productId)
				return product;
		return null;
	}

	/** The waiver set ids the products need, each once. */
	public ArrayList<Integer> getWaiverSetIdList() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Product product : this)
			if (product.getWaiverSetId() != -1 && !ids.contains(product.getWaiverSetId()))
				ids.add(product.getWaiverSetId());
		return ids;
	}

	/** Gives each product that needs a waiver set the set of that id among these. */
	public void assignWaiversToTheProduct(ArrayList<WaiverSetDTO> waiverSetDTOList) {
		for (Product product : this) {
			if (product.getWaiverSetId() == -1)
				continue;
			for (WaiverSetDTO waiverSetDTO : waiverSetDTOList)
				if (waiverSetDTO.getWaiverSetId() == product.getWaiverSetId())
					product.setWaiverSetDTO(waiverSetDTO);
		}
	}

	/**
	 * The waiver set of product productId that these signatures were signed for: the product's
	 * set when a signature is for one of its waivers; null otherwise.
	 */
	public WaiverSetDTO getWaiverSetFromProduct(int productId, ArrayList<WaiverSignatureDTO> waiverSignatureDTOList) {
		Product product = getProductById(productId);
		WaiverSetDTO waiverSetDTO = product == null ? null : product.getWaiverSetDTO();
		if (waiverSetDTO == null)
			return null;
		for (WaiverSignatureDTO signature : waiverSignatureDTOList)
			for (WaiverSetDetailsDTO detail : waiverSetDTO.getWaiverSetDetailsDTOList())
				if (detail.getWaiverSetDetailId() == signature.getWaiverSetDetailId())
					return waiverSetDTO;
		return null;
	}

	public String getGsonString() {
		Gson gson = new Gson();
		JsonArray products = new JsonArray();
		for (Product product : this)
			products.add(gson.toJsonTree(product));
		JsonObject stored = new JsonObject();
		stored.add("products", products);
		return stored.toString();
	}
}
