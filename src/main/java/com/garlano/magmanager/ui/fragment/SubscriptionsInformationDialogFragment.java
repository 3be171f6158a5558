/*
 * Shows either the user's current subscription or up to three buttons to buy one, in a dialog.
 * onCreateView inflates the layout, looks up the views, renders once through updateUI and then
 * registers with SubscriptionsDataStore and the EventBus, so subscriptionsChanged and
 * onEvent(PricesUpdatedEvent) both re-render; onDestroy removes both registrations. The buttons
 * are filled from the store's subscriptions sorted by duration, and a click hands the chosen one
 * to the PurchaseManager taken from ServiceProvider. onResume sizes the dialog window relative to
 * the screen.
 */
package com.garlano.magmanager.ui.fragment;

import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garlano.magmanager.datastore.SubscriptionsDataStore;
import com.garlano.magmanager.depedencylookup.ServiceProvider;
import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.Subscription;
import com.garlano.magmanager.otto.events.PricesUpdatedEvent;
import com.garlano.magmanager.purchases.PurchaseManager;
import com.garlano.magmanager.util.UIUtils;
import com.garlano.magmanger.comparators.SubscriptionDurationComparator;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class SubscriptionsInformationDialogFragment extends DialogFragment implements
			SubscriptionsDataStore.SubscriptionsDataStoreListener {

	/**
	 * Filled from slots 0, 1 and 2 of the duration-sorted list; updateUI skips any button left
	 * null.
	 */
	private Button subButton1 = null;
	private Button subButton2 = null;
	private Button subButton3 = null;

	// both of this views are members of the same layout
	private View buySubscriptionAreaView = null;
	private View currentSubscriptionInfoView = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final View subscriptionInformationView = inflater.inflate(
					R.layout.subscription_information, container, false);

		// the ui elements start as null; any lookup that fails leaves its element null
		
		try { subButton1 = (Button) subscriptionInformationView.findViewById(R.id.subscription_information_sub_button_1); } catch (Exception e) {}
		try { subButton2 = (Button) subscriptionInformationView.findViewById(R.id.subscription_information_sub_button_2); } catch (Exception e) {}
		try { subButton3 = (Button) subscriptionInformationView.findViewById(R.id.subscription_information_sub_button_3); } catch (Exception e) {}
		
		try { buySubscriptionAreaView = subscriptionInformationView.findViewById(R.id.subscription_information_buy_sub_area); } catch (Exception e) {}
		try { currentSubscriptionInfoView = subscriptionInformationView.findViewById(R.id.subscription_information_current_sub_area); } catch (Exception e) {}
		
		updateUI();
		
		// Registered after the first render, so later store or price changes re-run updateUI;
		// onDestroy removes both registrations.
		SubscriptionsDataStore.getInstance().addListener(this);
		EventBus.getDefault().register(this);
		
		return subscriptionInformationView;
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
		final Point size = UIUtils.getWindowSize(this.getActivity());
		final int windowWidth = size.x;
		final int windowHeight = size.y;
		// The window exists by onResume. Example: a 1280 by 800 window gives a 896 by 480 dialog,
		// as the int cast truncates each float product.
		this.getDialog().getWindow().setLayout((int) (windowWidth * 0.7f), (int) (windowHeight * 0.6f));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title bar, and the dialog takes its background from the transparent theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentBackgroundDialog);
	}

	@Override
	public void subscriptionsChanged() {
		updateUI();
	}

	
	// we will get this when the prices of the items have been updated
	public void onEvent(PricesUpdatedEvent event) {
		updateUI();
	};
	
	
	private void updateUI() {

		// if the user has already purchased some subscription, we must show that information instead of the buy
		// options
		if (SubscriptionsDataStore.getInstance().isUserCurrentlySubscribed() == true) {
			buySubscriptionAreaView.setVisibility(View.GONE);
			currentSubscriptionInfoView.setVisibility(View.VISIBLE);

		} else {
			buySubscriptionAreaView.setVisibility(View.VISIBLE);
			currentSubscriptionInfoView.setVisibility(View.GONE);

			// we now setup the purchase buttons

			final List<Subscription> subscriptions = SubscriptionsDataStore.getInstance().getSubscriptions();

			// we sort subscriptions by their duration, so we show the 3 types of subscriptions in ascending duration
			// time order
			Collections.sort(subscriptions, new SubscriptionDurationComparator());
			
			if (subButton1 != null) {
				this.updateSubscriptionButtonUI(subscriptions, 0, subButton1);
			}
			if (subButton2 != null) {
				this.updateSubscriptionButtonUI(subscriptions, 1, subButton2);
			}
			if (subButton3 != null) {
				this.updateSubscriptionButtonUI(subscriptions, 2, subButton3);
			}
		}
	}

	
	/**
	 * Picks the subscription at index in the sorted list. An index past the end throws and is
	 * caught, hiding the button; for example, with two subscriptions subButton3 (index 2) becomes
	 * invisible with no listener. INVISIBLE keeps the button's space in the layout.
	 */
	private void updateSubscriptionButtonUI(List<Subscription> subscriptions, int index, Button button) {
		try {
			final Subscription sub = subscriptions.get(index);
			if (sub != null) {
				button.setText(sub.getTitle() + " - " + sub.getReadablePrice());
				button.setVisibility(View.VISIBLE);
				// The listener captures sub, so a click buys the subscription shown on the button
				// at the last refresh.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						purchaseSubscription(sub);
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
	
	private void purchaseSubscription(final Subscription sub) {
		// Looked up by name; the cast assumes the service registered under PURCHASE_MANAGER is a
		// PurchaseManager.
		final PurchaseManager purchaseManager = (PurchaseManager) ServiceProvider.getInstance().getServiceWithName(
					ServiceProvider.PURCHASE_MANAGER);
		purchaseManager.wantToPurchaseItem(sub);

	}

	
}
