package com.garlano.magmanager.purchases;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlano.magmanager.datastore.SubscriptionsDataStore;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.ItemStatus;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.Subscription;
import com.garlano.magmanager.ui.fragment.BuyOrSubscribeDialogFragment;
import com.garlano.magmanager.ui.fragment.SubscriptionsInformationDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogsTest {

	private final Activity activity = BillingTestSupport.activity();
	private final Subscription month = new Subscription(1L, "One month", 30, "sub.month");
	private final Subscription year = new Subscription(2L, "One year", 365, "sub.year");

	@After
	public void clearSubscriptions() {
		SubscriptionsDataStore.getInstance().setSubscriptions(new ArrayList<Subscription>());
	}

	private void offer(Subscription... subscriptions) {
		for (Subscription subscription : subscriptions) {
			subscription.setReadablePrice(subscription.getDuration() == 30 ? "$4.99" : "$39.99");
			subscription.setItemStatus(ItemStatus.AVAILABLE_TO_BUY);
		}
		SubscriptionsDataStore.getInstance().setSubscriptions(new ArrayList<Subscription>(Arrays.asList(subscriptions)));
	}

	@Test
	public void buyOrSubscribeShowsTheBookPriceAndSubscriptionsShortestFirst() {
		offer(year, month);
		Issue issue = new Issue(2, "tailor", "The Brave Tailor", null, "tailor.zip", null, "book.tailor", null, null,
				new ArrayList<String>(), null, null, null, null, null, null);
		issue.setReadablePrice("$1.99");
		issue.setItemStatus(ItemStatus.AVAILABLE_TO_BUY);

		BuyOrSubscribeDialogFragment dialog = new BuyOrSubscribeDialogFragment();
		dialog.setIssue(issue);
		dialog.show(activity.getFragmentManager(), "buy");
		BillingTestSupport.idle();

		View view = dialog.getView();
		assertEquals("Buy the book for $1.99", ((TextView) view.findViewById(R.id.buy_or_subscribe_buy_the_book_button_title_view)).getText().toString());
		assertEquals("One month - $4.99", ((Button) view.findViewById(R.id.buy_or_subscribe_sub_button_1)).getText().toString());
		assertEquals("One year - $39.99", ((Button) view.findViewById(R.id.buy_or_subscribe_sub_button_2)).getText().toString());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.buy_or_subscribe_sub_button_3).getVisibility());
	}

	@Test
	public void subscriptionInformationShowsTheCurrentSubscriptionInsteadOfButtons() {
		offer(month, year);
		year.setItemStatus(ItemStatus.BOUGHT);

		SubscriptionsInformationDialogFragment dialog = new SubscriptionsInformationDialogFragment();
		dialog.show(activity.getFragmentManager(), "subs");
		BillingTestSupport.idle();

		View view = dialog.getView();
		assertEquals(View.GONE, view.findViewById(R.id.subscription_information_buy_sub_area).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.subscription_information_current_sub_area).getVisibility());
	}
}
