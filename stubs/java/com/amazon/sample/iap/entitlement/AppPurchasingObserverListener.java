package com.amazon.sample.iap.entitlement;

import com.amazon.inapp.purchasing.Item;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the listener interface of Amazon's in-app purchasing entitlement sample: what
 * AppPurchasingObserver reports to the app.
 */
public interface AppPurchasingObserverListener {
	void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

	void onGetUserIdResponseFailed(String requestId);

	void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

	void onItemDataResponseSuccessful(Map<String, Item> itemData);

	void onItemDataResponseFailed(String requestId);

	void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseResponseAlreadyEntitled(String userId, String sku);

	void onPurchaseResponseInvalidSKU(String requestId, String sku);

	void onPurchaseResponseFailed(String requestId, String sku);

	void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);

	void onPurchaseUpdatesResponseFailed(String requestId);
}
