/*
 * Runs the same purchase flow against the Samsung in-app layer. Its start is reported within
 * initInAppPurchasing itself, since started is asserted with no idle in between. A failed purchase
 * leaves paid.book buyable. After SamsungIapHelper.completeNextPurchaseForTest, the next purchase
 * makes it BOUGHT and reaches the listener once, and reloading prices on the same layer keeps that
 * status.
 */
package com.garlano.magmanager.purchases;

import com.garlano.magmanager.model.ItemStatus;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InAppLayerSamsungTest {

	private final BillingTestSupport listener = new BillingTestSupport();
	private final InAppLayerSamsungImpl layer = new InAppLayerSamsungImpl();

	@Before
	public void startLayer() throws Exception {
		BillingTestSupport.useTestProducts();
		layer.setmInAppLayerListener(listener);
		layer.initInAppPurchasing(BillingTestSupport.activity());
		assertTrue(listener.started);
	}

	@After
	public void restoreProducts() {
		BillingTestSupport.useServerProducts();
	}

	@Test
	public void purchaseIsBoughtOnlyWhenTheStandInIsPaidAndStaysBoughtOnReload() throws Exception {
		layer.loadPricesForItemsWithSKUs(Arrays.asList("paid.book"));
		BillingTestSupport.idle();

		layer.startPurchaseProcessForItem("paid.book");
		BillingTestSupport.idle();
		assertEquals(ItemStatus.AVAILABLE_TO_BUY, layer.getItemWithSKU("paid.book").getItemStatus());

		SamsungIapHelper.completeNextPurchaseForTest("paid.book");
		layer.startPurchaseProcessForItem("paid.book");
		BillingTestSupport.idle();
		assertEquals(ItemStatus.BOUGHT, layer.getItemWithSKU("paid.book").getItemStatus());
		assertEquals(Arrays.asList("paid.book"), listener.purchasedSkus);

		// Reloading prices must not turn a bought item back into a buyable one.
		layer.loadPricesForItemsWithSKUs(Arrays.asList("paid.book"));
		BillingTestSupport.idle();
		assertEquals(ItemStatus.BOUGHT, layer.getItemWithSKU("paid.book").getItemStatus());
	}
}
