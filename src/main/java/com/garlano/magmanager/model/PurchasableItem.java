/*
 * Holds the shared purchase state for a store item: its SKU, a status that starts as LOADING, and
 * a display price. getDescription combines these into the text shown for the item. An item whose
 * SKU is null or empty is treated as free whatever its status is.
 */
package com.garlano.magmanager.model;

import android.content.Context;

import com.garlano.magmanager.library.R;

abstract public class PurchasableItem {
	
	protected String itemSKU;
	protected ItemStatus itemStatus = ItemStatus.LOADING;
	protected String readablePrice = null;
	
	public String getItemSKU() {
		return itemSKU;
	}

	public ItemStatus getItemStatus() {
		return itemStatus;
	}

	public String getReadablePrice() {
		return readablePrice;
	}
	
	public void setReadablePrice(String price) {
		readablePrice = price;
	}
	
	public boolean isPaid() {
		return itemSKU != null && itemSKU.compareTo("") != 0;
	}
	
	public boolean isFree() {
		return !isPaid();
	}

	public boolean isPriceReady() {
		return itemStatus != ItemStatus.LOADING;
	}
	
	public boolean isPriceAvaible() {
		return itemStatus == ItemStatus.AVAILABLE_TO_BUY;
	}
	
	public void setItemStatus(ItemStatus status) {
		itemStatus = status;
	}
	
	/**
	 * Free items always get the free label. Paid items map their status to a string resource, or
	 * to the stored price when it can be bought. A status that matches no branch returns null, and
	 * so does an unset price.
	 */
	public String getDescription(Context context) {
		String ret = null;
		if (isFree()) {
			ret = context.getResources().getString(R.string.price_free);
		} else {
			if (itemStatus == ItemStatus.AVAILABLE_TO_BUY) {
				ret = readablePrice;
			} else if (itemStatus == ItemStatus.BOUGHT) {
				ret = context.getResources().getString(R.string.price_bought);
			} else if (itemStatus == ItemStatus.LOADING) {
				ret = context.getResources().getString(R.string.price_loading);
			} else if (itemStatus == ItemStatus.UNAVAILABE) {
				ret = context.getResources().getString(R.string.price_unavailable);
			}
		}
		
		return ret;
	}
}
