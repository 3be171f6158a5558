package com.google.iab.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play in-app billing helper's inventory: SKU details and owned purchases.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
