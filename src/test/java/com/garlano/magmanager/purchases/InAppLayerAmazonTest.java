/*
 * Checks the Amazon in-app layer against PurchasingManager. A purchase of paid.book fails and
 * leaves it AVAILABLE_TO_BUY until the test pays for it with completeNextPurchaseForTest. The next
 * purchase then makes it BOUGHT, the listener records the SKU exactly once, and a second layer
 * loaded afterwards still sees it bought. Responses arrive posted on the main looper, so every
 * request is followed by an idle.
 */
package com.garlano.magmanager.purchases;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.garlano.magmanager.model.ItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InAppLayerAmazonTest {

	private final BillingTestSupport listener = new BillingTestSupport();
	private final Activity activity = BillingTestSupport.activity();

	@Before
	public void useTestProducts() {
		BillingTestSupport.useTestProducts();
	}

	@After
	public void restoreProducts() {
		BillingTestSupport.useServerProducts();
	}

	/**
	 * The listener is set before init so start callbacks reach it, and the idle after loading
	 * delivers the item data before the caller inspects items.
	 */
	private InAppLayerAmazonImpl startLayerAndLoad(String... skus) throws Exception {
		InAppLayerAmazonImpl layer = new InAppLayerAmazonImpl();
		layer.setmInAppLayerListener(listener);
		layer.initInAppPurchasing(activity);
		layer.loadPricesForItemsWithSKUs(Arrays.asList(skus));
		BillingTestSupport.idle();
		return layer;
	}

	@Test
	public void purchaseIsBoughtOnlyWhenTheStandInIsPaidAndStaysBoughtOnRestart() throws Exception {
		InAppLayerAmazonImpl layer = startLayerAndLoad("paid.book");

		layer.startPurchaseProcessForItem("paid.book");
		BillingTestSupport.idle();
		assertEquals(ItemStatus.AVAILABLE_TO_BUY, layer.getItemWithSKU("paid.book").getItemStatus());

		PurchasingManager.completeNextPurchaseForTest("paid.book");
		layer.startPurchaseProcessForItem("paid.book");
		BillingTestSupport.idle();
		assertEquals(ItemStatus.BOUGHT, layer.getItemWithSKU("paid.book").getItemStatus());
		assertEquals(Arrays.asList("paid.book"), listener.purchasedSkus);

		InAppLayerAmazonImpl restartedLayer = startLayerAndLoad("paid.book");
		assertEquals(ItemStatus.BOUGHT, restartedLayer.getItemWithSKU("paid.book").getItemStatus());
	}
}
