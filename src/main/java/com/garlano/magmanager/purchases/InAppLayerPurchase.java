/*
 * Value object holding one flag, fixed at construction, that tells whether the user completed the
 * purchase.
 */
package com.garlano.magmanager.purchases;

public class InAppLayerPurchase {
	private boolean wasPurchaseCompletedByUser = false;
	
	public InAppLayerPurchase( boolean wasPurchaseCompletedByUser ){
		this.wasPurchaseCompletedByUser = wasPurchaseCompletedByUser;
	}
	
	public boolean wasPurchaseCompletedByUser(){
		return wasPurchaseCompletedByUser;
	}
	
}
