/*
 * Holds one store item as the purchase layer reports it: its SKU, the price text to show and an
 * ItemStatus that the layer changes after loading or buying. The constructors all chain down to
 * the five-argument one, so every path sets the id, the price text and the status. A Samsung
 * ItemVo is read through the four-argument form, so it starts as AVAILABLE_TO_BUY.
 */
package com.garlano.magmanager.purchases;

import com.garlano.magmanager.model.ItemStatus;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.Date;

/**
 * One SKU as the store returned it: its price text and state.
 */
public class InAppLayerItem {

	public enum InAppItemType {
		ITEM, SUBSCRIPTION
	}

	protected InAppItemType type = InAppItemType.ITEM;
	/**
	 * Null until setPurchaseDate is called; nothing here sets it.
	 */
	protected Date purchaseDate = null;
	private String itemId;
	private String priceHumanReadable;
	private ItemStatus itemStatus;

	public InAppLayerItem(String itemId, String priceHumanReadable, String description, String title, ItemStatus itemStatus) {
		this.itemId = itemId;
		this.priceHumanReadable = priceHumanReadable;
		this.itemStatus = itemStatus;
	}

	/**
	 * A priced item the store listed: AVAILABLE_TO_BUY until a purchase says otherwise.
	 */
	public InAppLayerItem(String itemId, String priceHumanReadable, String description, String title) {
		this(itemId, priceHumanReadable, description, title, ItemStatus.AVAILABLE_TO_BUY);
	}

	public InAppLayerItem(ItemVo samsungItem) {
		this(samsungItem.getItemId(), samsungItem.getItemPriceString(), samsungItem.getItemDesc(), samsungItem.getItemName());
	}

	public String getItemId() {
		return itemId;
	}

	public String getPriceHumanReadable() {
		return priceHumanReadable;
	}

	public ItemStatus getItemStatus() {
		return itemStatus;
	}

	public void setItemStatus(ItemStatus itemStatus) {
		this.itemStatus = itemStatus;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
}
