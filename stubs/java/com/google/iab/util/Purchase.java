package com.google.iab.util;

/**
 * Stand-in for the Google Play in-app billing helper's purchase: the SKU and when it was bought.
 */
public class Purchase {
	private final String sku;
	private final long purchaseTime;

	Purchase(String sku, long purchaseTime) {
		this.sku = sku;
		this.purchaseTime = purchaseTime;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
