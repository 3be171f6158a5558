/*
 * Implements the purchase layer on the Samsung IAP helper, with loading run as a chain of
 * callbacks. loadPricesForItemsWithSKUs saves the SKUs and asks for the group's item list.
 * onGetItem keeps that list and asks for the account's inbox, and onGetItemInbox passes the owned
 * SKUs to resetItems, which rebuilds mItemList and mSubscriptionsList and tells the listener.
 * initInAppPurchasing must run first, since every call needs iapHelper. Payments go out through
 * startPayment and come back in onPayment.
 */
package com.garlano.magmanager.purchases;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.garlano.magmanager.model.ItemStatus;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListListener;
import com.sec.android.iap.lib.listener.OnGetItemListListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Samsung-backed purchase layer over the item group SAMSUNG_IAPP_ITEM_GROUP_ID. Prices come from
 * the group's item list, owned items from the account's inbox; the helper's callbacks arrive on
 * the main thread.
 */
public class InAppLayerSamsungImpl extends InAppLayer implements OnGetItemListListener, OnGetInboxListListener, OnPaymentListener {

	private static final String TAG = "InAppLayerSamsungImpl";
	private SamsungIapHelper iapHelper = null;
	private List<String> skusToLoad = new ArrayList<String>();
	private List<ItemVo> groupItems = new ArrayList<ItemVo>();

	@Override
	public boolean initInAppPurchasing(Activity activity) throws InAppLayerException {
		// Only fetches the helper and makes no store call here, so the listener hears of a start
		// that always succeeds.
		iapHelper = SamsungIapHelper.getInstance(activity, SamsungIapHelper.IAP_MODE_COMMERCIAL);
		if (getmInAppLayerListener() != null) {
			getmInAppLayerListener().onInAppLayerSucessfullyStarted();
		}
		return true;
	}

	@Override
	public boolean startPurchaseProcessForItem(String sku) throws InAppLayerException {
		if (iapHelper == null) {
			return false;
		}
		iapHelper.startPayment(TargetSettingsUtils.SAMSUNG_IAPP_ITEM_GROUP_ID, sku, true, this);
		return true;
	}

	/**
	 * The Samsung helper runs its own payment screen, so no activity result is the layer's.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		return false;
	}

	@Override
	public void dispose() {
		if (iapHelper != null) {
			iapHelper.dispose();
		}
	}

	@Override
	public void loadPricesForItemsWithSKUs(List<String> skus) {
		if (iapHelper == null) {
			Log.i(TAG, "loadPricesForItemsWithSKUs before initInAppPurchasing");
			return;
		}
		// Copied so that later changes to the caller's list can't change which SKUs resetItems
		// reports; a new call replaces the SKUs of any load still waiting for its answers.
		skusToLoad = new ArrayList<String>(skus);
		// Asks for entries 1 to 100 of every item type; the answer comes to onGetItem.
		iapHelper.getItemList(TargetSettingsUtils.SAMSUNG_IAPP_ITEM_GROUP_ID, 1, 100, SamsungIapHelper.ITEM_TYPE_ALL,
				SamsungIapHelper.IAP_MODE_COMMERCIAL, this);
	}

	@Override
	public void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> itemList) {
		if (errorVo.getErrorCode() != SamsungIapHelper.IAP_ERROR_NONE || itemList == null) {
			// The group could not be read: every requested SKU is shown as unavailable.
			Log.e(TAG, "getItemList failed: " + errorVo.getErrorString());
			groupItems = new ArrayList<ItemVo>();
			resetItems(new HashSet<String>());
			return;
		}
		// Kept for resetItems, which runs only after the inbox answer has arrived.
		groupItems = itemList;
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		// The inbox is read up to today, formatted as yyyyMMdd text; its answer comes to
		// onGetItemInbox.
		iapHelper.getItemInboxList(TargetSettingsUtils.SAMSUNG_IAPP_ITEM_GROUP_ID, 1, 100, "20130101", today, this);
	}

	@Override
	public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList) {
		Set<String> ownedSkus = new HashSet<String>();
		if (errorVo.getErrorCode() == SamsungIapHelper.IAP_ERROR_NONE && inboxList != null) {
			for (InboxVo inboxItem : inboxList) {
				ownedSkus.add(inboxItem.getItemId());
			}
		} else {
			// A failed inbox read still lists the group's items, all as AVAILABLE_TO_BUY, since
			// ownedSkus stays empty.
			Log.e(TAG, "getItemInboxList failed: " + errorVo.getErrorString());
		}
		resetItems(ownedSkus);
	}

	/**
	 * One entry per requested SKU, in request order; a SKU the group does not hold is UNAVAILABE.
	 */
	private void resetItems(Set<String> ownedSkus) {
		mItemList = new ArrayList<InAppLayerItem>();
		mSubscriptionsList = new ArrayList<InAppLayerSubscription>();
		for (String sku : skusToLoad) {
			ItemVo samsungItem = null;
			// There is no break, so if the group lists a SKU twice, the last entry wins.
			for (ItemVo groupItem : groupItems) {
				if (groupItem.getItemId().equals(sku)) {
					samsungItem = groupItem;
				}
			}
			InAppLayerItem inAppItem;
			if (samsungItem == null) {
				inAppItem = new InAppLayerItem(sku, null, null, null, ItemStatus.UNAVAILABE);
			} else if (SamsungIapHelper.ITEM_TYPE_SUBSCRIPTION.equals(samsungItem.getType())) {
				inAppItem = new InAppLayerSubscription(samsungItem);
				// A subscription is kept in both lists: here and in mItemList below.
				mSubscriptionsList.add((InAppLayerSubscription) inAppItem);
			} else {
				inAppItem = new InAppLayerItem(samsungItem);
			}
			if (samsungItem != null) {
				// Ownership is decided by SKU: an inbox entry with the same SKU marks the item
				// BOUGHT, and any other listed item is AVAILABLE_TO_BUY.
				inAppItem.setItemStatus(ownedSkus.contains(sku) ? ItemStatus.BOUGHT : ItemStatus.AVAILABLE_TO_BUY);
			}
			mItemList.add(inAppItem);
		}
		// Set before the listener is told, so the listener sees the lists as loaded.
		mWereItemsLoaded = true;
		warnListenerThatItemStatusChanged();
	}

	@Override
	public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
		if (errorVo.getErrorCode() == SamsungIapHelper.IAP_ERROR_NONE && purchaseVo != null) {
			// A success is passed on by SKU through itemWasSucessfullyPurchased before the
			// listener is warned; any other outcome only logs and changes no status.
			itemWasSucessfullyPurchased(purchaseVo.getItemId());
			warnListenerThatItemStatusChanged();
		} else {
			Log.i(TAG, "payment not completed: " + errorVo.getErrorCode() + " " + errorVo.getErrorString());
		}
	}
}
