package com.amazon.sample.iap.entitlement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the purchasing observer of Amazon's in-app purchasing entitlement sample. It turns
 * the SDK's responses into AppPurchasingObserverListener calls and keeps each purchase request
 * (state, SKU, purchase token) in the app's shared preferences, so fulfilled purchases can be
 * replayed when the user id arrives.
 */
public class AppPurchasingObserver extends BasePurchasingObserver {

	private final PurchaseDataStorage purchaseDataStorage;
	private AppPurchasingObserverListener listener = null;

	public AppPurchasingObserver(Activity activity, PurchaseDataStorage purchaseDataStorage) {
		super(activity);
		this.purchaseDataStorage = purchaseDataStorage;
	}

	public void setListener(AppPurchasingObserverListener listener) {
		this.listener = listener;
	}

	@Override
	public void onGetUserIdResponse(String requestId, String userId) {
		if (userId == null) {
			listener.onGetUserIdResponseFailed(requestId);
		} else {
			boolean userChanged = !userId.equals(purchaseDataStorage.currentUser);
			purchaseDataStorage.currentUser = userId;
			listener.onGetUserIdResponseSuccessful(userId, userChanged);
		}
	}

	@Override
	public void onItemDataResponse(String requestId, Map<String, Item> itemData, Set<String> unavailableSkus) {
		if (!unavailableSkus.isEmpty()) {
			listener.onItemDataResponseSuccessfulWithUnavailableSkus(unavailableSkus);
		}
		listener.onItemDataResponseSuccessful(itemData);
	}

	@Override
	public void onPurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, String sku, String purchaseToken) {
		switch (status) {
		case SUCCESSFUL:
			purchaseDataStorage.setRequestReceived(requestId, sku, purchaseToken);
			listener.onPurchaseResponseSuccess(userId, sku, purchaseToken);
			purchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken);
			purchaseDataStorage.setRequestStateFulfilled(requestId);
			break;
		case ALREADY_ENTITLED:
			purchaseDataStorage.removePurchaseData(requestId);
			listener.onPurchaseResponseAlreadyEntitled(userId, sku);
			break;
		case INVALID_SKU:
			purchaseDataStorage.removePurchaseData(requestId);
			listener.onPurchaseResponseInvalidSKU(requestId, sku);
			break;
		default:
			purchaseDataStorage.removePurchaseData(requestId);
			listener.onPurchaseResponseFailed(requestId, sku);
			break;
		}
	}

	public static class PurchaseData {
		private final String requestId;
		private final SharedPreferences preferences;

		PurchaseData(String requestId, SharedPreferences preferences) {
			this.requestId = requestId;
			this.preferences = preferences;
		}

		public String getRequestState() {
			return preferences.getString(requestId + ".state", null);
		}

		public String getSKU() {
			return preferences.getString(requestId + ".sku", null);
		}

		public String getPurchaseToken() {
			return preferences.getString(requestId + ".token", null);
		}

		public boolean isPurchaseTokenFulfilled() {
			return preferences.getBoolean("token." + getPurchaseToken() + ".fulfilled", false);
		}

		@Override
		public String toString() {
			return "PurchaseData(" + requestId + ", " + getRequestState() + ", " + getSKU() + ")";
		}
	}

	/**
	 * Purchase requests by id, in the shared preferences "amazon_purchase_data".
	 */
	public static class PurchaseDataStorage {
		private static final String REQUEST_IDS = "requestIds";
		private final SharedPreferences preferences;
		private String currentUser = null;

		public PurchaseDataStorage(Activity activity) {
			preferences = activity.getSharedPreferences("amazon_purchase_data", Context.MODE_PRIVATE);
		}

		public PurchaseData newPurchaseData(String requestId) {
			Set<String> requestIds = getAllRequestIds();
			requestIds.add(requestId);
			preferences.edit().putStringSet(REQUEST_IDS, requestIds).putString(requestId + ".state", "SENT").commit();
			return new PurchaseData(requestId, preferences);
		}

		public Set<String> getAllRequestIds() {
			return new HashSet<String>(preferences.getStringSet(REQUEST_IDS, new HashSet<String>()));
		}

		public PurchaseData getPurchaseData(String requestId) {
			return getAllRequestIds().contains(requestId) ? new PurchaseData(requestId, preferences) : null;
		}

		public boolean isRequestStateSent(String requestId) {
			return "SENT".equals(preferences.getString(requestId + ".state", null));
		}

		public void setPurchaseTokenFulfilled(String purchaseToken) {
			preferences.edit().putBoolean("token." + purchaseToken + ".fulfilled", true).commit();
		}

		public void setRequestStateFulfilled(String requestId) {
			preferences.edit().putString(requestId + ".state", "FULFILLED").commit();
		}

		/**
		 * Entitlements stay fulfilled: nothing here revokes one.
		 */
		public boolean shouldFulfillSKU(String sku) {
			return preferences.getBoolean("sku." + sku + ".fulfill", false);
		}

		void setRequestReceived(String requestId, String sku, String purchaseToken) {
			Set<String> requestIds = getAllRequestIds();
			requestIds.add(requestId);
			preferences.edit().putStringSet(REQUEST_IDS, requestIds).putString(requestId + ".state", "RECEIVED")
					.putString(requestId + ".sku", sku).putString(requestId + ".token", purchaseToken)
					.putBoolean("sku." + sku + ".fulfill", true).commit();
		}

		void removePurchaseData(String requestId) {
			Set<String> requestIds = getAllRequestIds();
			requestIds.remove(requestId);
			preferences.edit().putStringSet(REQUEST_IDS, requestIds).remove(requestId + ".state").commit();
		}
	}
}
