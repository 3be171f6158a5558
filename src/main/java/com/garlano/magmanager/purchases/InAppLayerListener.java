package com.garlano.magmanager.purchases;

/**
 * Interface that defines a listener for the InAppLayer actions and status updates.
 * In order to interact with the InAppLayer this object needs to be implemented
 * by an application activity/fragment that wants to know the current status of any 
 * given item.
 *
 */
public interface InAppLayerListener {
	/**
	 * The Google layer calls exactly one of these two after each billing setup finishes.
	 */
	public void onInAppLayerSucessfullyStarted();
	public void onInAppLayerFailedToStart();
	
	public void itemWasPurchasedWithSKU( String sku );
	
	public void onInAppLayerItemsAllLoaded();
	public void onInAppLayerItemsStatusChanged();
	
	
}
