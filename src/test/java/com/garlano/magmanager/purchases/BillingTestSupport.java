/*
 * Helpers and a recording listener for the billing tests. The products file is chosen through a
 * JVM-wide system property, so a test that calls useTestProducts must call useServerProducts
 * afterwards or the setting leaks into later tests.
 */
package com.garlano.magmanager.purchases;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Points the billing stand-ins at the test product (paid.book) and records
 * what a layer tells its listener.
 */
class BillingTestSupport implements InAppLayerListener {

	final List<String> purchasedSkus = new ArrayList<String>();
	boolean started = false;

	static void useTestProducts() {
		System.setProperty("billing_products_file", "src/test/resources/billing/products.json");
	}

	static void useServerProducts() {
		System.clearProperty("billing_products_file");
	}

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Runs the responses the billing classes posted to the main looper; until this runs, no
	 * callback has arrived.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public void onInAppLayerSucessfullyStarted() {
		started = true;
	}

	@Override
	public void onInAppLayerFailedToStart() {
	}

	@Override
	public void itemWasPurchasedWithSKU(String sku) {
		purchasedSkus.add(sku);
	}

	@Override
	public void onInAppLayerItemsAllLoaded() {
	}

	@Override
	public void onInAppLayerItemsStatusChanged() {
	}
}
