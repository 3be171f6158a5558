/*
 * Base for the store-specific purchase layers. It holds the item lists, the loaded flag and the
 * listener, and offers helpers that subclasses call when results arrive from their store. A
 * purchase goes through itemWasSucessfullyPurchased, after which the subclass warns about the
 * change. Replaying purchases starts with markAllBoughtItemsAsAvailableToBuy. Lookups return null
 * until a subclass fills mItemList.
 */
package com.garlano.magmanager.purchases;

import android.app.Activity;
import android.content.Intent;

import com.garlano.magmanager.model.ItemStatus;

import java.util.List;

/**
 * Store-neutral purchase layer. Each implementation fills mItemList (and, where its store tells
 * subscriptions apart, mSubscriptionsList) with the prices and states of the SKUs it was asked
 * for, and tells its listener when they change.
 */
public abstract class InAppLayer {

	public enum InAppSystem {
		GOOGLE, AMAZON, SAMSUNG, NONE
	}

	protected List<InAppLayerItem> mItemList = null;
	protected List<InAppLayerSubscription> mSubscriptionsList = null;
	/**
	 * Set only by subclasses; the base class only reads it.
	 */
	protected boolean mWereItemsLoaded = false;
	/**
	 * Only read by the Google layer, which then buys its billing test SKU instead of the item.
	 */
	public boolean debugFakePurchases = false;

	/**
	 * When null, changes and purchases are dropped without notice.
	 */
	private InAppLayerListener mInAppLayerListener = null;

	public abstract boolean initInAppPurchasing(Activity activity) throws InAppLayerException;

	public abstract boolean startPurchaseProcessForItem(String sku) throws InAppLayerException;

	/**
	 * True when the result belonged to this layer's purchase flow.
	 */
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent intent);

	public abstract void dispose();

	public abstract void loadPricesForItemsWithSKUs(List<String> skus);

	public InAppLayerListener getmInAppLayerListener() {
		return mInAppLayerListener;
	}

	public void setmInAppLayerListener(InAppLayerListener listener) {
		mInAppLayerListener = listener;
	}

	public boolean wereItemsLoaded() {
		return mWereItemsLoaded;
	}

	/**
	 * The item the store returned for this SKU, or null when the store has not listed it (or
	 * nothing was loaded yet).
	 */
	public InAppLayerItem getItemWithSKU(String sku) {
		// A linear, case-sensitive scan; if two items share an id, the first one wins.
		if (mItemList != null && sku != null) {
			for (InAppLayerItem item : mItemList) {
				if (sku.equals(item.getItemId())) {
					return item;
				}
			}
		}
		return null;
	}

	protected void warnListenerThatItemStatusChanged() {
		if (mInAppLayerListener != null) {
			mInAppLayerListener.onInAppLayerItemsStatusChanged();
		}
	}

	/**
	 * Marks the item BOUGHT and tells the listener which SKU was bought. The caller warns about
	 * the status change itself.
	 */
	protected void itemWasSucessfullyPurchased(String sku) {
		// A SKU missing from the list changes no status, but the listener still hears of the
		// purchase.
		InAppLayerItem item = getItemWithSKU(sku);
		if (item != null) {
			item.setItemStatus(ItemStatus.BOUGHT);
		}
		if (mInAppLayerListener != null) {
			mInAppLayerListener.itemWasPurchasedWithSKU(sku);
		}
	}

	/**
	 * Resets every BOUGHT item to AVAILABLE_TO_BUY before the purchases are replayed, and tells
	 * the listener the states changed.
	 */
	protected void markAllBoughtItemsAsAvailableToBuy() {
		if (mItemList != null) {
			for (InAppLayerItem item : mItemList) {
				// Only BOUGHT items change; every other status is kept.
				if (item.getItemStatus() == ItemStatus.BOUGHT) {
					item.setItemStatus(ItemStatus.AVAILABLE_TO_BUY);
				}
			}
		}
		// The listener is warned even when the list is null or nothing changed.
		warnListenerThatItemStatusChanged();
	}
}
