package com.sec.android.iap.lib.vo;

/**
 * Stand-in for the Samsung in-app purchase library's inbox entry: an item the account bought.
 */
public class InboxVo {
	private final String itemId;

	public InboxVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
