package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billingstub.BillingProducts;

import com.sec.android.iap.lib.listener.OnGetInboxListListener;
import com.sec.android.iap.lib.listener.OnGetItemListListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Samsung in-app purchase library's helper, SamsungIapHelper. Its item group
 * holds the products of stubs/server/billing/products.json; it answers unpaid: a payment ends
 * cancelled and the inbox stays empty, unless a test has called completeNextPurchaseForTest for
 * that item. Callbacks arrive on the main thread, later, as the library's do.
 */
public class SamsungIapHelper {

	public static final int IAP_MODE_COMMERCIAL = 0;
	public static final String ITEM_TYPE_NON_CONSUMABLE = "01";
	public static final String ITEM_TYPE_SUBSCRIPTION = "02";
	public static final String ITEM_TYPE_ALL = "10";
	public static final int IAP_ERROR_NONE = 0;
	public static final int IAP_PAYMENT_IS_CANCELED = 1;
	public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
	public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

	private static final Set<String> inboxItemIds = new HashSet<String>();
	private static final Set<String> itemsPaidByTest = new HashSet<String>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private SamsungIapHelper() {
	}

	public static SamsungIapHelper getInstance(Context context, int mode) {
		return new SamsungIapHelper();
	}

	/**
	 * Test-only: the next payment for this item is made, so it succeeds and the item is in the
	 * inbox from then on.
	 */
	public static synchronized void completeNextPurchaseForTest(String itemId) {
		itemsPaidByTest.add(itemId);
	}

	/**
	 * itemGroupId, startNum, endNum and mode are ignored: every product of the chosen type comes
	 * back, where the library pages the group's items from startNum to endNum.
	 */
	public void getItemList(String itemGroupId, int startNum, int endNum, String itemType, int mode, final OnGetItemListListener listener) {
		final ArrayList<ItemVo> items = new ArrayList<ItemVo>();
		for (BillingProducts.Product product : BillingProducts.read().values()) {
			String type = product.isSubscription() ? ITEM_TYPE_SUBSCRIPTION : ITEM_TYPE_NON_CONSUMABLE;
			if (ITEM_TYPE_ALL.equals(itemType) || type.equals(itemType)) {
				items.add(new ItemVo(product.sku, product.title, product.price, product.description, type));
			}
		}
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onGetItem(new ErrorVo(IAP_ERROR_NONE, ""), items);
			}
		});
	}

	/**
	 * The group, paging and date range are ignored; every item paid through a test is listed.
	 */
	public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate, String endDate, final OnGetInboxListListener listener) {
		final ArrayList<InboxVo> inbox = new ArrayList<InboxVo>();
		synchronized (SamsungIapHelper.class) {
			for (String itemId : inboxItemIds) {
				inbox.add(new InboxVo(itemId));
			}
		}
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onGetItemInbox(new ErrorVo(IAP_ERROR_NONE, ""), inbox);
			}
		});
	}

	/**
	 * No payment screen opens and showSuccessDialog is ignored; the library shows its own screens.
	 */
	public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
		final ErrorVo error;
		PurchaseVo purchase = null;
		synchronized (SamsungIapHelper.class) {
			if (BillingProducts.find(itemId) == null) {
				error = new ErrorVo(IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "The product does not exist.");
			} else if (inboxItemIds.contains(itemId)) {
				error = new ErrorVo(IAP_ERROR_ALREADY_PURCHASED, "The item was already purchased.");
			} else if (itemsPaidByTest.remove(itemId)) {
				inboxItemIds.add(itemId);
				purchase = new PurchaseVo(itemId);
				error = new ErrorVo(IAP_ERROR_NONE, "");
			} else {
				error = new ErrorVo(IAP_PAYMENT_IS_CANCELED, "Payment canceled.");
			}
		}
		final PurchaseVo purchaseVo = purchase;
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onPayment(error, purchaseVo);
			}
		});
	}

	public void dispose() {
	}
}
