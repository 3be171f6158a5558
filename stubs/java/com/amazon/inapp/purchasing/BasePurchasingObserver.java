package com.amazon.inapp.purchasing;

import android.content.Context;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing SDK's observer base class. The SDK's response
 * objects are flattened into the callbacks' arguments; a null userId means the request failed.
 */
public abstract class BasePurchasingObserver {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	public BasePurchasingObserver(Context context) {
	}

	public abstract void onGetUserIdResponse(String requestId, String userId);

	public abstract void onItemDataResponse(String requestId, Map<String, Item> itemData, Set<String> unavailableSkus);

	public abstract void onPurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, String sku, String purchaseToken);
}
