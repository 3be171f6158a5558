package com.sec.android.iap.lib.vo;

/**
 * Stand-in for the Samsung in-app purchase library's payment result: the item bought.
 */
public class PurchaseVo {
	private final String itemId;

	public PurchaseVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
