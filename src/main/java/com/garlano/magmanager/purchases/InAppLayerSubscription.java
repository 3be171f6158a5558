/*
 * InAppLayerItem typed as SUBSCRIPTION, built either from a Samsung ItemVo or from plain fields.
 */
package com.garlano.magmanager.purchases;

import com.sec.android.iap.lib.vo.ItemVo;

import java.util.Date;

public class InAppLayerSubscription extends InAppLayerItem {
	public InAppLayerSubscription( ItemVo samsungItem ){
		super(samsungItem);
		this.type = InAppItemType.SUBSCRIPTION;
	}
	
	public InAppLayerSubscription( String itemId, String priceHumanReadable, String description, String title ){
		super( itemId, priceHumanReadable, description, title);
		this.type = InAppItemType.SUBSCRIPTION;
	}
	public boolean isDateInsideSubscriptionEffectiveTimeRange (Date anotherDate) {
		// Without a purchase date the answer is false; the comparison is strict, so the purchase
		// moment itself is outside the range.
		return this.purchaseDate == null? false : anotherDate.after(this.purchaseDate);
	}
	
}
