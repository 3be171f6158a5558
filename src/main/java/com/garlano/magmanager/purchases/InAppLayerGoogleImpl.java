/*
 * Connects Google Play billing, through IabHelper, to the InAppLayer base class.
 * initInAppPurchasing builds the helper once and starts its asynchronous setup, and
 * onIabSetupFinished passes the result on to the listener. A purchase is started with the stored
 * activity; its outcome reaches onIabPurchaseFinished only after the activity result is passed to
 * handleActivityResult. loadPricesForItemsWithSKUs runs a background task that queries the
 * inventory, rebuilds the shared item and subscription lists, and then notifies the listener on
 * the UI thread. Only one such task runs at a time, tracked by currentItemStatusChecker.
 */
package com.garlano.magmanager.purchases;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.garlano.magmanager.model.ItemStatus;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.crashlytics.android.Crashlytics;
import com.google.iab.util.IabException;
import com.google.iab.util.IabHelper;
import com.google.iab.util.IabResult;
import com.google.iab.util.Inventory;
import com.google.iab.util.Purchase;
import com.google.iab.util.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InAppLayerGoogleImpl extends InAppLayer implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	private static final String TAG = "InAppLayerGoogleImpl";
	/**
	 * Set to null again when setup fails; while it is null, startPurchaseProcessForItem and
	 * handleActivityResult return false.
	 */
	private IabHelper iabHelper = null;
	/**
	 * Non-null while an inventory query runs; onPostExecute or onCancelled clears it, so load
	 * requests made before then are ignored.
	 */
	private AsyncItemStatusChecker currentItemStatusChecker = null;
	/**
	 * Replaced on every init call, even when the helper already exists, so purchases use the most
	 * recently passed activity.
	 */
	private WeakReference<Activity> mSourceActivity = null;
	
	@Override
	public boolean initInAppPurchasing(Activity sourceActivity) throws InAppLayerException {
		// The guard keeps repeated init calls from restarting setup; since setup finishes
		// asynchronously, returning true only means it was started.
		if( iabHelper == null ){
			iabHelper = new IabHelper(sourceActivity, TargetSettingsUtils.GOOGLE_MARKET_PUBLIC_KEY);
			iabHelper.startSetup(this);
		}
		mSourceActivity = new WeakReference<Activity>(sourceActivity);
		return true;
	}

	@Override
	public boolean startPurchaseProcessForItem(String itemId) throws InAppLayerException {
		if( iabHelper == null ){
			return false;
		} else {
			if (debugFakePurchases) {
				Log.i(TAG, "debugFakePurchases");
				// In debug mode the requested id is swapped for this fixed test product id.
				itemId = "android.test.purchased";
			} else {
				Log.i(TAG, "not debugFakePurchases");
			}
			// The request code 1001 comes back with the activity result, which the helper matches
			// when handleActivityResult is forwarded to it.
			iabHelper.launchPurchaseFlow(mSourceActivity.get(), itemId, 1001, this );
			return true;
		}
	}
	
	@Override
	public boolean handleActivityResult(int _requestCode, int _resultCode, Intent _intent) {
		if( iabHelper == null ){
			return false;
		} else {
			// The helper's return value tells the caller whether the result was consumed here.
			return iabHelper.handleActivityResult( _requestCode, _resultCode, _intent );
		}
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if(!result.isSuccess()){
			onIabHelperFailedToSetup( result );
		} else {
			onIabHelperSucessfullySetup();
		}
	}

	private void onIabHelperSucessfullySetup() {
		if( getmInAppLayerListener() != null ){
			getmInAppLayerListener().onInAppLayerSucessfullyStarted();
		}
	}

	private void onIabHelperFailedToSetup(IabResult result) {
		// Dropping the helper makes later purchase and activity-result calls return false until
		// initInAppPurchasing builds a new one.
		iabHelper = null;
		if( getmInAppLayerListener() != null ){
			getmInAppLayerListener().onInAppLayerFailedToStart();
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		Log.i(TAG, "onIabPurchaseFinished");
		
		// Of the failure codes, only 7 notifies the listener, so item statuses can be reloaded;
		// the others are only logged, and any other code does nothing.
		if(result.isFailure()){
			// 1: user canceled, 6: error, 7: item already owned
			if(result.getResponse() == 1){
				Crashlytics.log("BILLING_RESPONSE_RESULT_USER_CANCELED with item sku: " + (info == null ? null : info.getSku()));
				Log.e(TAG, "BILLING_RESPONSE_RESULT_USER_CANCELED");
			} else if(result.getResponse() == 6){
				Crashlytics.log("BILLING_RESPONSE_RESULT_ERROR with item sku: " + (info == null ? null : info.getSku()));
				Log.e(TAG, "Failure ononIabPurchaseFinished");
			} else if(result.getResponse() == 7){
				Crashlytics.log("BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED with item sku: " + (info == null ? null : info.getSku()));
				Log.e(TAG, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
				
				warnListenerThatItemStatusChanged();
			}
		} else {
			Crashlytics.log("Item Bought with item sku: " + info.getSku());
			// On success the SKU is recorded through the base class before the listener is told
			// that statuses changed.
			itemWasSucessfullyPurchased(info.getSku());
			warnListenerThatItemStatusChanged();
		}
	}

	/*****************
	 * UPDATE ITEMS
	 *****************/
	@Override
	public void loadPricesForItemsWithSKUs(List<String> itemsSKUs) {
		if( getmInAppLayerListener() != null ){
			// Requests made while a task is running are dropped, not queued: a second call with a
			// different SKU list has no effect.
			if( currentItemStatusChecker == null ){
				// If setup failed, the helper passed here is null, so doInBackground skips the
				// query and the task reports false.
				currentItemStatusChecker = new AsyncItemStatusChecker( itemsSKUs, iabHelper );
				currentItemStatusChecker.execute();
			}
		} else {
			Log.i(TAG, "getmInAppLayerListener is null");
		}
	}
	
	private class AsyncItemStatusChecker extends AsyncTask<Void, Integer, Boolean>{
		private static final String TAG = "AsyncIssueItemStatusChecker";
		private WeakReference<IabHelper> iabHelper = null;
		private List<String> itemsSKUsToBeChecked = new ArrayList<String>();
		
		public AsyncItemStatusChecker(  List<String> completeSetOfSKUs, IabHelper iabHelper ){
			super();
			this.iabHelper = new WeakReference<IabHelper>(iabHelper);
			this.itemsSKUsToBeChecked = completeSetOfSKUs;
		}
		
		@Override
		protected Boolean doInBackground(Void... nothing) {
			Log.d(TAG, "Check inventory");
			Boolean wasSucessfull = false;
			if( iabHelper.get() != null ){
				IabHelper iabHelperTmpHelper = iabHelper.get();
				
				try {
					Inventory itemsInventory = null;
					try {
						// Query the SKU details together with the purchases.
						itemsInventory = iabHelperTmpHelper.queryInventory(true, this.itemsSKUsToBeChecked);
					} catch (IllegalStateException e) {
						Log.e(TAG, "IAB wasn't properly setup");
						e.printStackTrace();
						// Returning early leaves the previous item lists untouched.
						return wasSucessfull;
					} catch (NullPointerException e) {
						Log.e(TAG, "Internal IAB error");
						e.printStackTrace();
						return wasSucessfull;
					}
					if( itemsInventory != null ){
						wasSucessfull = true;
						if( mItemList == null ){
							mItemList = new ArrayList<InAppLayerItem>();
						}
						// The lists are cleared and refilled in place on the background thread, so
						// they are only complete once onPostExecute runs.
						mItemList.clear();
						if ( mSubscriptionsList == null ) {
							mSubscriptionsList = new ArrayList<InAppLayerSubscription>();
						}
						mSubscriptionsList.clear();
						for( String itemSku : this.itemsSKUsToBeChecked ){
							SkuDetails skuDetails = itemsInventory.getSkuDetails(itemSku);
							InAppLayerItem inAppItem = null;
							
							// A SKU the store has no details for still gets an entry, marked
							// UNAVAILABE, with no price, description or title.
							if( skuDetails == null ){
								inAppItem = new InAppLayerItem(itemSku, null, null, null, null);
								inAppItem.setItemStatus(ItemStatus.UNAVAILABE);
							} else {
								
								// The type string picks the class; subscriptions are added to
								// mSubscriptionsList as well as to mItemList.
								if( skuDetails.getType().equals("inapp") ){
									inAppItem = new InAppLayerItem(skuDetails.getSku(), 
											skuDetails.getPrice(), skuDetails.getDescription(), skuDetails.getTitle());
								} else if( skuDetails.getType().equals("subs") ){
									inAppItem = new InAppLayerSubscription(skuDetails.getSku(), 
											skuDetails.getPrice(), skuDetails.getDescription(), skuDetails.getTitle());
									//Check for subscription sale date and continue
									Purchase purchase = itemsInventory.getPurchase(itemSku);
									if( purchase != null ){
										long purchaseTimeInMilliseconds = purchase.getPurchaseTime();
										// The purchase time is in epoch milliseconds, so for
										// example 0 gives the epoch start.
										Date purchaseDate = new Date(purchaseTimeInMilliseconds);
										inAppItem.setPurchaseDate(purchaseDate);
										inAppItem.setItemStatus(ItemStatus.BOUGHT);
									}
									mSubscriptionsList.add((InAppLayerSubscription)inAppItem);
								}
								
								// This overrides the status set above; a subscription with a
								// purchase ends up BOUGHT either way.
								if( itemsInventory.hasPurchase(itemSku) ){
									inAppItem.setItemStatus(ItemStatus.BOUGHT);
								} else {
									inAppItem.setItemStatus(ItemStatus.AVAILABLE_TO_BUY);
								}
							}
							mItemList.add(inAppItem);
						}
						
					} else {
						Log.e(TAG, "Inventory is null even though no exception was thrown");
					}
				} catch (IabException e) {
					Log.e(TAG, "Problem quering inventory");
					e.printStackTrace();
				}
					
			}
			return wasSucessfull;
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			Log.i("", "onCancelled");
			currentItemStatusChecker = null;
			super.onCancelled(result);
		}
				
		@Override
		protected void onPostExecute(Boolean result) {
			Log.i("", "onPostExecute");
			currentItemStatusChecker = null;
			// Set on failure as well, so it marks that a load attempt finished, not that data is
			// present.
			mWereItemsLoaded = true;
			if(result == true){
				Log.i(TAG, "Sucess getting items billing status");
			} else {
				Log.e(TAG, "Error getting items billing status");
			}
			// The listener is notified whether the query succeeded or failed.
			warnListenerThatItemStatusChanged();
		}
	}
}
