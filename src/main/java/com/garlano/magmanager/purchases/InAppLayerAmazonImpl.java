/*
 * Adapts the Amazon in-app purchasing callbacks to the InAppLayer contract. initInAppPurchasing
 * must run first. It creates the request storage, registers this object through an observer, and
 * creates a Handler on the calling thread. Loading prices starts an item data request. A
 * successful response rebuilds mItemList and then asks for the user id; when the user has changed,
 * the stored purchase requests are replayed. Every callback that changes item state posts its work
 * to that Handler, so list and status updates run on the thread that called initInAppPurchasing.
 */
package com.garlano.magmanager.purchases;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.sample.iap.entitlement.AppPurchasingObserver;
import com.amazon.sample.iap.entitlement.AppPurchasingObserverListener;
import com.garlano.magmanager.model.ItemStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InAppLayerAmazonImpl extends InAppLayer implements AppPurchasingObserverListener {

	private static final String TAG = "InAppLayerAmazonImpl";
	
	/**
	 * Keeps purchase request ids with their state, SKU and token between callbacks.
	 * initInAppPurchasing must create it before any purchase or user id callback uses it.
	 */
	private AppPurchasingObserver.PurchaseDataStorage purchaseDataStorage;
	
	
	/**
	 * Every state-changing callback posts its work to this handler instead of running it on the
	 * callback's own thread.
	 */
	Handler mainThreadHandler = null;
	
	/**
	 * Runnable that carries one argument given at construction; run reads it back with a cast.
	 */
	private abstract class RunnableWithObject implements Runnable {
		private Object runnableObject = null;
		public RunnableWithObject(Object object) {
			runnableObject = object;
		}
		
		public Object getRunnableObject() {
			return runnableObject;
		}
	
		@Override
		abstract public void run();
	}
	
	@Override
	public boolean initInAppPurchasing(Activity activity) throws InAppLayerException {
		purchaseDataStorage = new AppPurchasingObserver.PurchaseDataStorage(activity);

		AppPurchasingObserver purchasingObserver = new AppPurchasingObserver(activity, purchaseDataStorage );
        purchasingObserver.setListener(this);
        Log.i(TAG, "onCreate: registering AppPurchasingObserver");
        PurchasingManager.registerObserver(purchasingObserver);
        
        // A Handler built with no argument binds to the calling thread's Looper, so that thread
        // must have one.
        mainThreadHandler = new Handler();
        
        return true;
	}

	@Override
	public boolean startPurchaseProcessForItem(String sku)
			throws InAppLayerException {
		// The returned request id is recorded in storage so that later callbacks can match it. The
		// method returns true without waiting for the purchase result.
		String requestId = PurchasingManager.initiatePurchaseRequest(sku);
        AppPurchasingObserver.PurchaseData data = purchaseDataStorage.newPurchaseData(requestId);
        Log.i(TAG, "onBuyAccessToLevel2Click: requestId (" + requestId + ") requestState (" + data.getRequestState() + ")");
		return true;
	}

	/**
	 * Always returns false, so callers treat every activity result as not handled here.
	 */
	@Override
	public boolean handleActivityResult(int _requestCode, int _resultCode,
			Intent _intent) {
		// Nothing to do
		return false;
	}

	@Override
	public void dispose() {
		// Nothing to do
	}

	@Override
	public void loadPricesForItemsWithSKUs(List<String> skusListParam) {
		// Assertions run only when enabled. Copying into a HashSet drops duplicate SKUs before the
		// request is sent.
		assert skusListParam != null;
		Log.i(TAG, "onResume: call initiateItemDataRequest for skus: " + skusListParam);
        PurchasingManager.initiateItemDataRequest(new HashSet<String>(skusListParam));
	}

	
	@Override
	public void onGetUserIdResponseSuccessful(final String userId, boolean userChanged) {
        // Stored requests are replayed only when the observer reports userChanged, and the replay
        // runs on the handler thread.
        if (userChanged) {
			mainThreadHandler.post(new RunnableWithObject(userId) {public void run() {processRequests((String)getRunnableObject());}});
        }
	}

	/**
	 * Resets bought items to available, then re-applies each stored request whose response has
	 * arrived. The item statuses then follow what storage records for the current user.
	 */
	private void processRequests(final String userId) {
		markAllBoughtItemsAsAvailableToBuy();

		Set<String> requestIds = purchaseDataStorage.getAllRequestIds();
		Log.i(TAG, "onGetUserIdResponseSuccessful: (" + requestIds.size() + ") saved requestIds");
		for (String requestId : requestIds) {
			AppPurchasingObserver.PurchaseData data = purchaseDataStorage.getPurchaseData(requestId);
			// Request ids with no stored data are skipped and left in storage unchanged.
			if (data == null) {
				Log.i(TAG, "onGetUserIdResponseSuccessful: could NOT find purchaseData for requestId (" + requestId + "), skipping");
				continue;
			}

			// if the status is still SENT then we likely have not received the onPurchaseResponse
			// for this requestId, so it is skipped
			if (purchaseDataStorage.isRequestStateSent(requestId)) {
				Log.i(TAG, "onGetUserIdResponseSuccessful: have not received purchase response for requestId still in SENT status: requestId (" + requestId + "), skipping");
				continue;
			}

			Log.d(TAG, "onGetUserIdResponseSuccessful: requestId (" + requestId + ") " + data);

			// 1. If the purchaseToken is not fulfilled we should fulfill again
			String purchaseToken = data.getPurchaseToken();
			String sku = data.getSKU();
			// onPurchaseResponseSuccess only posts work to the handler. The storage updates below
			// therefore finish before the item status changes, which happens after this whole loop
			// returns.
			if (!data.isPurchaseTokenFulfilled()) {
				Log.i(TAG, "onGetUserIdResponseSuccess: requestId (" + requestId + ") userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ") was NOT fulfilled, fulfilling purchase now");

				// call fulfillment with purchaseToken
				onPurchaseResponseSuccess(userId, sku, purchaseToken);

				// mark the purchaseToken as fulfilled
				purchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken);

				// mark the requestState as fulfilled so we don't process it again
				purchaseDataStorage.setRequestStateFulfilled(requestId);
			} else {
				// 2. If the purchaseToken is fulfilled we might still want to fulfill again
				boolean shouldFulfill = purchaseDataStorage.shouldFulfillSKU(sku);
				// Unlike the branch above, this path leaves the stored token and request states
				// unchanged.
				if (shouldFulfill) {
					Log.i(TAG, "onGetUserIdResponseSuccess: should fulfill sku (" + sku + ") is true, so fulfilling purchasing now");

					// call fulfillment with purchaseToken
					onPurchaseUpdatesResponseSuccess(userId, sku, purchaseToken);
				}
			}
		}
	}

	@Override
	public void onGetUserIdResponseFailed(String requestId) {
		Log.i(TAG, "onGetUserIdResponseFailed for requestId (" + requestId + ")");
	}
	
	
	@Override
	public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> skus) {
		Log.i(TAG, "onItemDataResponseSuccessfulWithUnavailableSkus: for (" + skus.size() + ") unavailableSkus");
	}
	
	
	@Override
	public void onItemDataResponseSuccessful(final Map<String, Item> itemsMap) {
		// On the handler thread the list is rebuilt before the user id is requested. The replay in
		// processRequests then acts on the new list.
		mainThreadHandler.post(new RunnableWithObject(itemsMap) {
			public void run() {
				resetItemsWithNewAmazonItemData((Map<String, Item>)getRunnableObject());

				Log.i(TAG, "onResume: call initiateGetUserIdRequest");
				PurchasingManager.initiateGetUserIdRequest();
			}
		});
	}

	private void resetItemsWithNewAmazonItemData(Map<String, Item> itemsMap) {
		// The list is marked loaded before it is rebuilt. An existing list is cleared and reused
		// rather than replaced, so anything holding the same reference sees the new contents.
		mWereItemsLoaded = true;
        
        if(null == mItemList) {
        	mItemList = new ArrayList<InAppLayerItem>();
        }
        mItemList.clear();
        
        for (Map.Entry<String, Item> entry : itemsMap.entrySet()) {
        	String sku = entry.getKey();
        	Item item = entry.getValue();
        	Log.i(TAG, "onItemDataResponseSuccessful: sku (" + sku + ") item (" + item + ")");
        	
        	// Every returned item starts as AVAILABLE_TO_BUY, and item.getPrice() fills two
        	// constructor arguments. Earlier statuses are discarded; bought states come back only
        	// through the replays triggered after this rebuild.
        	InAppLayerItem newItem = new InAppLayerItem(item.getSku(), item.getPrice(), item.getPrice(), item.getTitle(), ItemStatus.AVAILABLE_TO_BUY);
        	mItemList.add(newItem);
        }
	}
	
	
	@Override
	public void onItemDataResponseFailed(String requestId) {
		Log.i(TAG, "onItemDataResponseFailed: for requestId (" + requestId + ")");
	}
	
	
	@Override
	public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken) {
		Log.i(TAG, "onPurchaseResponseSuccess: for userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")");
		doItemPurchasedLogicInMainThread(sku);
	}


	private void doItemPurchasedLogicInMainThread(final String sku) {
		// The item is marked purchased and the listener is notified in the same posted task, so
		// the listener always sees the updated status.
		mainThreadHandler.post(new RunnableWithObject(sku) {
            public void run() {
                itemWasSucessfullyPurchased((String) getRunnableObject());
                warnListenerThatItemStatusChanged();
            }
        });
	}
	
	@Override
	public void onPurchaseResponseAlreadyEntitled(String userId, String sku) {
		// An existing entitlement goes through the same path as a new purchase.
		doItemPurchasedLogicInMainThread(sku);
	}
	
	
	@Override
	public void onPurchaseResponseInvalidSKU(String requestId, String invalidSkuString) {
		Log.i(TAG, "onPurchaseResponseInvalidSKU: for userId (" + requestId + ") sku (" + invalidSkuString + ")");
	}
	
	
	@Override
	public void onPurchaseResponseFailed(String requestId, String sku) {
		Log.i(TAG, "onPurchaseResponseFailed: for requestId (" + requestId + ") sku (" + sku + ")");
	}

	
	@Override
	public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken) {
		// These assertions run only when enabled. They state that item data must be loaded before
		// purchase updates arrive.
		assert(mWereItemsLoaded);
		assert(mItemList != null);
		
		Log.i(TAG, "onPurchaseUpdatesResponseSuccess: for userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")");
		
		doItemPurchasedLogicInMainThread(sku);
	}

	
	
	@Override
	public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId,
			String revokedSku) {
		// A revoked SKU is only logged; item statuses stay as they are.
		Log.i(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: for userId (" + userId + ") revokedSku (" + revokedSku + ")");
	}

	@Override
	public void onPurchaseUpdatesResponseFailed(String requestId) {
		Log.i(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + requestId + ")");
	}

}
