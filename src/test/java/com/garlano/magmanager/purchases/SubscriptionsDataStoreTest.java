/*
 * Plain JUnit checks of SubscriptionsDataStore and SubscriptionDurationComparator, with no Android
 * runtime. JUnit builds a new instance for each test, so the three subscriptions are fresh each
 * time and marking one BOUGHT cannot leak into the other test.
 */
package com.garlano.magmanager.purchases;

import com.garlano.magmanager.datastore.SubscriptionsDataStore;
import com.garlano.magmanager.model.ItemStatus;
import com.garlano.magmanager.model.Subscription;
import com.garlano.magmanger.comparators.SubscriptionDurationComparator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SubscriptionsDataStoreTest {

	private final Subscription month = new Subscription(1L, "One month", 30, "sub.month");
	private final Subscription year = new Subscription(2L, "One year", 365, "sub.year");
	/**
	 * A null duration, which the comparator sorts after every set one.
	 */
	private final Subscription open = new Subscription(3L, "Open", null, "sub.open");

	@Test
	public void userIsSubscribedOnlyWhileASubscriptionIsBought() {
		SubscriptionsDataStore store = new SubscriptionsDataStore();
		store.setSubscriptions(new ArrayList<Subscription>(Arrays.asList(month, year)));
		assertTrue(store.existSubscriptions());
		assertFalse(store.isUserCurrentlySubscribed());
		assertNull(store.getCurrentSubscription());

		// The store holds the very objects it was given, so changing year's status alone makes the
		// user subscribed and year the current subscription.
		year.setItemStatus(ItemStatus.BOUGHT);
		assertTrue(store.isUserCurrentlySubscribed());
		assertSame(year, store.getCurrentSubscription());
	}

	@Test
	public void subscriptionsSortShortestFirstAndWithoutDurationLast() {
		List<Subscription> subscriptions = new ArrayList<Subscription>(Arrays.asList(open, year, month));
		// Durations 30 and 365 sort ascending and the null one goes last, whatever the input
		// order; two null durations compare as equal.
		Collections.sort(subscriptions, new SubscriptionDurationComparator());
		assertEquals(Arrays.asList(month, year, open), subscriptions);
		Subscription alsoOpen = new Subscription(4L, "Also open", null, "sub.open2");
		assertEquals(0, new SubscriptionDurationComparator().compare(open, alsoOpen));
	}
}
