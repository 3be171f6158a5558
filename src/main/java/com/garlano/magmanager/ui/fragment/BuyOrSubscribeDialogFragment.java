/*
 * Dialog that offers up to three subscriptions and the single issue for purchase, with each button
 * labelled by its readable price. updateUI rebuilds every label and click handler from
 * SubscriptionsDataStore and the issue. It runs once when the view is built, again on every
 * subscriptionsChanged callback, and on each PricesUpdatedEvent from the EventBus. The store
 * listener and the bus registration are added in onCreateView and removed in onDestroy. setIssue
 * has to be called before the view is created, since updateUI reads the issue.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlano.magmanager.datastore.SubscriptionsDataStore;
import com.garlano.magmanager.depedencylookup.ServiceProvider;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.PurchasableItem;
import com.garlano.magmanager.model.Subscription;
import com.garlano.magmanager.otto.events.PricesUpdatedEvent;
import com.garlano.magmanager.purchases.PurchaseManager;
import com.garlano.magmanager.util.UIUtils;
import com.garlano.magmanger.comparators.SubscriptionDurationComparator;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class BuyOrSubscribeDialogFragment extends DialogFragment implements SubscriptionsDataStore.SubscriptionsDataStoreListener {
	/**
	 * Any of these stays null if its view lookup throws, and updateUI then skips that button.
	 */
	private Button subButton1 = null;
	private Button subButton2 = null;
	private Button subButton3 = null;
	private TextView buyBookTitleTextView = null;
	// title of the buy button before the price is appended
	private String buyBookBaseTitle = null;
	private Issue issue = null;

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View buyOrSubscribeView = inflater.inflate(R.layout.buy_or_subscribe, container, false);

		try {
			subButton1 = (Button) buyOrSubscribeView.findViewById(R.id.buy_or_subscribe_sub_button_1);
		} catch (Exception e) {
		}

		try {
			subButton2 = (Button) buyOrSubscribeView.findViewById(R.id.buy_or_subscribe_sub_button_2);
		} catch (Exception e) {
		}

		try {
			subButton3 = (Button) buyOrSubscribeView.findViewById(R.id.buy_or_subscribe_sub_button_3);
		} catch (Exception e) {
		}

		try {
			buyBookTitleTextView = (TextView) buyOrSubscribeView.findViewById(R.id.buy_or_subscribe_buy_the_book_button_title_view);
		} catch (Exception e) {

		}

		updateUI();

		SubscriptionsDataStore.getInstance().addListener(this);
		EventBus.getDefault().register(this);

		return buyOrSubscribeView;
	}

	@Override
	public void onDestroy() {

		SubscriptionsDataStore.getInstance().removeListener(this);
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		Point size = UIUtils.getWindowSize(getActivity());
		int windowWidth = size.x;
		int windowHeight = size.y;

		// Sizes the dialog to 70% of the window width and 80% of its height on every resume, e.g.
		// 1280x800 becomes 896x640.
		this.getDialog().getWindow().setLayout((int) (windowWidth * 0.7f), (int) (windowHeight * 0.8f));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// change background style
		setStyle(STYLE_NO_TITLE, R.style.TransparentBackgroundDialog);
	}

	@Override
	public void subscriptionsChanged() {
		updateUI();
	}

	public void onEvent(PricesUpdatedEvent event) {
		updateUI();
	}

	private void updateUI() {
		List<Subscription> subscriptions = SubscriptionsDataStore.getInstance().getSubscriptions();

		// Sorting by duration fixes which subscription lands on which button: index 0 goes on the
		// first, 1 on the second and 2 on the third.
		Collections.sort(subscriptions, new SubscriptionDurationComparator());

		if (subButton1 != null) {
			updateSubscriptionButtonUI(subscriptions, 0, subButton1);
		}

		if (subButton2 != null) {
			updateSubscriptionButtonUI(subscriptions, 1, subButton2);
		}

		if (subButton3 != null) {
			updateSubscriptionButtonUI(subscriptions, 2, subButton3);
		}

		// The buy button is clickable only once the issue's price is both ready and available;
		// otherwise its click handler is removed.
		if (this.issue.isPriceReady() && this.issue.isPriceAvaible()) {
			// Captured the first time only, so later updates append the price to the base text
			// rather than to a label that already holds a price.
			if (buyBookBaseTitle == null) {
				buyBookBaseTitle = (String) buyBookTitleTextView.getText();
			}
			String buyTitleString = buyBookBaseTitle;
			buyTitleString += this.issue.getReadablePrice();
			buyBookTitleTextView.setText(buyTitleString);

			buyBookTitleTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					purchaseItem(issue);
				}
			});
		} else {
			buyBookTitleTextView.setOnClickListener(null);
		}
	}

	private void updateSubscriptionButtonUI(List<Subscription> subscriptions, int index, Button button) {

		try {
			// With fewer subscriptions than buttons, get throws for the missing index and the
			// catch hides that button; e.g. two subscriptions hide the third.
			final Subscription sub = subscriptions.get(index);

			if (sub != null) {
				button.setText(sub.getTitle() + " - " + sub.getReadablePrice());

				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						purchaseItem(sub);
					}
				});
			} else {
				button.setVisibility(View.INVISIBLE);
				button.setOnClickListener(null);
			}
		} catch (Exception e) {
			button.setVisibility(View.INVISIBLE);
			button.setOnClickListener(null);
		}
	}

	private void purchaseItem(PurchasableItem item) {
		// Both Issue and Subscription arrive here as PurchasableItem, and the purchase itself is
		// handed to the PurchaseManager from ServiceProvider.
		PurchaseManager purchaseManager = (PurchaseManager) ServiceProvider.getInstance().getServiceWithName(ServiceProvider.PURCHASE_MANAGER);
		purchaseManager.wantToPurchaseItem(item);
	}

}
