package com.garlano.magmanager.purchases;

import com.garlano.magmanager.model.ItemStatus;
import com.google.iab.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InAppLayerGoogleTest {

	private final BillingTestSupport listener = new BillingTestSupport();
	private final InAppLayerGoogleImpl layer = new InAppLayerGoogleImpl();

	@Before
	public void startLayer() throws Exception {
		BillingTestSupport.useTestProducts();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		layer.setmInAppLayerListener(listener);
		layer.initInAppPurchasing(BillingTestSupport.activity());
		BillingTestSupport.idle();
		assertTrue(listener.started);
	}

	@After
	public void restoreProducts() {
		BillingTestSupport.useServerProducts();
	}

	@Test
	public void purchaseIsBoughtOnlyWhenTheStandInIsPaid() throws Exception {
		layer.loadPricesForItemsWithSKUs(Arrays.asList("paid.book"));
		BillingTestSupport.idle();

		layer.startPurchaseProcessForItem("paid.book");
		BillingTestSupport.idle();
		assertEquals(ItemStatus.AVAILABLE_TO_BUY, layer.getItemWithSKU("paid.book").getItemStatus());
		assertTrue(listener.purchasedSkus.isEmpty());

		IabHelper.completeNextPurchaseForTest("paid.book");
		layer.startPurchaseProcessForItem("paid.book");
		BillingTestSupport.idle();
		assertEquals(ItemStatus.BOUGHT, layer.getItemWithSKU("paid.book").getItemStatus());
		assertEquals(Arrays.asList("paid.book"), listener.purchasedSkus);
	}
}
