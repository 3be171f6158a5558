/*
 * Contract for asking to purchase a PurchasableItem and for unlocking one.
 */
package com.garlano.magmanager.purchases;

import com.garlano.magmanager.model.PurchasableItem;

public interface PurchaseManager {
    public void wantToPurchaseItem(PurchasableItem item);
    public void unlockPurchasbleItem(PurchasableItem item);
}
