package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import billingstub.BillingProducts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingManager. It offers the products of
 * stubs/server/billing/products.json, reports a SKU it does not list as unavailable, and answers
 * unpaid: a purchase request fails and nothing is entitled, unless a test has called
 * completeNextPurchaseForTest for that SKU. Responses reach the registered observer on the main
 * thread, later, as the SDK's do.
 */
public class PurchasingManager {

	/**
	 * Every user-id request answers with this one fixed id, where the SDK reports the signed-in
	 * customer's id.
	 */
	private static final String USER_ID = "stub-amazon-user";
	/**
	 * Entitlements live only in this static set for the life of the process and are never cleared.
	 * Any listed SKU, consumable or not, answers ALREADY_ENTITLED once bought, while the SDK lets
	 * consumables be bought again.
	 */
	private static final Set<String> entitledSkus = new HashSet<String>();
	private static final Set<String> skusPaidByTest = new HashSet<String>();
	private static BasePurchasingObserver observer = null;

	/**
	 * Test-only: the next purchase request for this SKU is paid, so it succeeds and the SKU is
	 * entitled from then on.
	 */
	public static synchronized void completeNextPurchaseForTest(String sku) {
		skusPaidByTest.add(sku);
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = UUID.randomUUID().toString();
		final Map<String, Item> itemData = new HashMap<String, Item>();
		final Set<String> unavailableSkus = new HashSet<String>();
		Map<String, BillingProducts.Product> products = BillingProducts.read();
		for (String sku : skus) {
			BillingProducts.Product product = products.get(sku);
			if (product == null) {
				unavailableSkus.add(sku);
			} else {
				itemData.put(sku, new Item(product.sku, product.price, product.title));
			}
		}
		final BasePurchasingObserver target = observer;
		post(new Runnable() {
			public void run() {
				target.onItemDataResponse(requestId, itemData, unavailableSkus);
			}
		});
		return requestId;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target = observer;
		post(new Runnable() {
			public void run() {
				target.onGetUserIdResponse(requestId, USER_ID);
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver.PurchaseRequestStatus status;
		synchronized (PurchasingManager.class) {
			if (BillingProducts.find(sku) == null) {
				status = BasePurchasingObserver.PurchaseRequestStatus.INVALID_SKU;
			} else if (entitledSkus.contains(sku)) {
				status = BasePurchasingObserver.PurchaseRequestStatus.ALREADY_ENTITLED;
			} else if (skusPaidByTest.remove(sku)) {
				entitledSkus.add(sku);
				status = BasePurchasingObserver.PurchaseRequestStatus.SUCCESSFUL;
			} else {
				status = BasePurchasingObserver.PurchaseRequestStatus.FAILED;
			}
		}
		final BasePurchasingObserver target = observer;
		post(new Runnable() {
			public void run() {
				String purchaseToken = status == BasePurchasingObserver.PurchaseRequestStatus.SUCCESSFUL ? UUID.randomUUID().toString() : null;
				target.onPurchaseResponse(requestId, USER_ID, status, sku, purchaseToken);
			}
		});
		return requestId;
	}

	private static void post(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
