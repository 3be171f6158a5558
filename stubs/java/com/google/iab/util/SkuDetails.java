package com.google.iab.util;

/**
 * Stand-in for the Google Play in-app billing helper's SKU details ("inapp" or "subs").
 */
public class SkuDetails {
	private final String type;
	private final String sku;
	private final String price;
	private final String title;
	private final String description;

	SkuDetails(String type, String sku, String price, String title, String description) {
		this.type = type;
		this.sku = sku;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
