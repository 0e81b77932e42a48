package com.talrero.parafaithhlibrary.product;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * The products on sale on this POS machine, with the display group and waiver set (-1: none) of
 * each and, once assigned, the waiver set itself. Kept as its Gson string in preference 164.
 */
public class ProductList extends ArrayList<Product> {
	private static final long serialVersionUID = 1L;

	/** product id -> display group id */
	private HashMap<Integer, Integer> displayGroupIds = new HashMap<Integer, Integer>();
	/** product id -> waiver set id, for the products that need a waiver signed */
	private HashMap<Integer, Integer> waiverSetIds = new HashMap<Integer, Integer>();
	/** product id -> its waiver set, once assigned */
	private HashMap<Integer, WaiverSetDTO> waiverSets = new HashMap<Integer, WaiverSetDTO>();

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
		ArrayList<Product> products = gson.fromJson(stored.get("products"), new TypeToken<ArrayList<Product>>() {}.getType());
		addAll(products);
		displayGroupIds = gson.fromJson(stored.get("displayGroupIds"), new TypeToken<HashMap<Integer, Integer>>() {}.getType());
		waiverSetIds = gson.fromJson(stored.get("waiverSetIds"), new TypeToken<HashMap<Integer, Integer>>() {}.getType());
		waiverSets = gson.fromJson(stored.get("waiverSets"), new TypeToken<HashMap<Integer, WaiverSetDTO>>() {}.getType());
	}

	/**
	 * Replaces the list with the products the server has for these filters.
	 */
	public void fetchProductList(Server server, ProductsFilterParams productsFilterParams) throws Exception {
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetProductList", "http://vendor.example/GetProductList",
				productsFilterParams.getParams());
		SoapObject result = (SoapObject) response.getProperty(0);
		clear();
		displayGroupIds.clear();
		waiverSetIds.clear();
		waiverSets.clear();
		for (int i = 0; i < result.getPropertyCount(); i++) {
			SoapObject item = (SoapObject) result.getProperty(i);
			Product product = new Product(item.getPrimitivePropertyAsString("ProductId"), item.getPrimitivePropertyAsString("ProductName"),
					item.getPrimitivePropertyAsString("Price"));
			add(product);
			displayGroupIds.put(product.getProductId(), Integer.parseInt(item.getPrimitivePropertyAsString("DisplayGroupId")));
			int waiverSetId = Integer.parseInt(item.getPrimitivePropertyAsString("WaiverSetId"));
			if (waiverSetId != -1)
				waiverSetIds.put(product.getProductId(), waiverSetId);
		}
	}

	/** The waiver set ids the products need, each once. */
	public ArrayList<Integer> getWaiverSetIdList() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Integer waiverSetId : waiverSetIds.values())
			if (!ids.contains(waiverSetId))
				ids.add(waiverSetId);
		return ids;
	}

	/** Gives each product that needs a waiver set the set of that id among these. */
	public void assignWaiversToTheProduct(ArrayList<WaiverSetDTO> waiverSetDTOList) {
		for (Product product : this) {
			Integer waiverSetId = waiverSetIds.get(product.getProductId());
			if (waiverSetId == null)
				continue;
			for (WaiverSetDTO waiverSetDTO : waiverSetDTOList)
				if (waiverSetDTO.getWaiverSetId() == waiverSetId)
					waiverSets.put(product.getProductId(), waiverSetDTO);
		}
	}

	public String getGsonString() {
		Gson gson = new Gson();
		JsonObject stored = new JsonObject();
		stored.add("products", gson.toJsonTree(new ArrayList<Product>(this)));
		stored.add("displayGroupIds", gson.toJsonTree(displayGroupIds));
		stored.add("waiverSetIds", gson.toJsonTree(waiverSetIds));
		stored.add("waiverSets", gson.toJsonTree(waiverSets));
		return stored.toString();
	}
}
