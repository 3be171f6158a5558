package com.sec.android.iap.lib.vo;

/**
 * Stand-in for the Samsung in-app purchase library's item: id, name, price text, description and
 * type ("01" non-consumable, "02" subscription).
 */
public class ItemVo {
	private final String itemId;
	private final String itemName;
	private final String itemPriceString;
	private final String itemDesc;
	private final String type;

	public ItemVo(String itemId, String itemName, String itemPriceString, String itemDesc, String type) {
		this.itemId = itemId;
		this.itemName = itemName;
		this.itemPriceString = itemPriceString;
		this.itemDesc = itemDesc;
		this.type = type;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemPriceString() {
		return itemPriceString;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public String getType() {
		return type;
	}
}
