package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK's item data: SKU, localized price and title.
 */
public class Item {
	private final String sku;
	private final String price;
	private final String title;

	Item(String sku, String price, String title) {
		this.sku = sku;
		this.price = price;
		this.title = title;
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

	@Override
	public String toString() {
		return "Item(" + sku + ", " + price + ", " + title + ")";
	}
}
