package com.google.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import billingstub.BillingProducts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the Google Play in-app billing (v3) helper, com.google.iab.util.IabHelper. It
 * offers the products of stubs/server/billing/products.json and answers unpaid: a purchase flow
 * ends as cancelled by the user, and nothing is owned, unless a test has called
 * completeNextPurchaseForTest for that SKU. Callbacks arrive on the main thread, later, as the
 * real service's do.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** The Play account's purchases on this device, for each app: SKU to purchase time. */
	private static final Map<Context, Map<String, Long>> ownedSkusByApp = new WeakHashMap<Context, Map<String, Long>>();
	private static final Set<String> skusPaidByTest = new HashSet<String>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean setupDone = false;

	private final Map<String, Long> ownedSkus;

	/**
	 * base64PublicKey is ignored; the real helper checks each purchase's signature with it.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		synchronized (IabHelper.class) {
			if (!ownedSkusByApp.containsKey(context.getApplicationContext())) {
				ownedSkusByApp.put(context.getApplicationContext(), new HashMap<String, Long>());
			}
			ownedSkus = ownedSkusByApp.get(context.getApplicationContext());
		}
	}

	/**
	 * Test-only: the next purchase flow for this SKU is paid, so it completes and the SKU is
	 * owned from then on.
	 */
	public static synchronized void completeNextPurchaseForTest(String sku) {
		skusPaidByTest.add(sku);
	}

	/**
	 * Setup always succeeds here; the real helper fails it when the device has no billing service.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mainHandler.post(new Runnable() {
			public void run() {
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * activity and requestCode go unused: no Play purchase screen opens, where the real helper
	 * starts one and reports through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		checkSetupDone();
		final IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (BillingProducts.find(sku) == null) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item");
			} else if (ownedSkus.containsKey(sku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item");
			} else if (skusPaidByTest.remove(sku)) {
				ownedSkus.put(sku, System.currentTimeMillis());
				purchase = new Purchase(sku, ownedSkus.get(sku));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} else {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			}
		}
		final Purchase info = purchase;
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, info);
			}
		});
	}

	/**
	 * The stand-in opens no purchase screen, so no activity result is its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		checkSetupDone();
		Inventory inventory = new Inventory();
		Map<String, BillingProducts.Product> products = BillingProducts.read();
		// Details come only for moreSkus, not also for the owned SKUs as in the real helper.
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				BillingProducts.Product product = products.get(sku);
				if (product != null) {
					inventory.addSkuDetails(new SkuDetails(product.isSubscription() ? "subs" : "inapp", product.sku, product.price, product.title, product.description));
				}
			}
		}
		synchronized (IabHelper.class) {
			for (Map.Entry<String, Long> owned : ownedSkus.entrySet()) {
				inventory.addPurchase(new Purchase(owned.getKey(), owned.getValue()));
			}
		}
		return inventory;
	}

	private void checkSetupDone() {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up.");
		}
	}
}
