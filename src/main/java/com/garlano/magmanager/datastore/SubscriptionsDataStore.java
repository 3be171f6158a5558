/*
 * Keeps the user's subscription list and tells weakly held listeners whenever a new list is set.
 * Callers usually share one store through getInstance, register with addListener, and push data
 * through setSubscriptions, which calls subscriptionsChanged on each listener that is still alive.
 * The query methods scan the current list for the first entry whose item status is BOUGHT.
 */
package com.garlano.magmanager.datastore;

import com.garlano.magmanager.model.ItemStatus;
import com.garlano.magmanager.model.Subscription;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionsDataStore {
    private List<Subscription> subscriptions;
    private static SubscriptionsDataStore instanceDataStore;

    public SubscriptionsDataStore() {
        subscriptions = new ArrayList<>();
        listeners = new ArrayList<>();
    }

    /**
     * Creates the store on the first call and returns that same object on later calls; the
     * constructor is public, so separately built stores do not share this state.
     */
    public static SubscriptionsDataStore getInstance() {
        if (null == instanceDataStore) {
            instanceDataStore = new SubscriptionsDataStore();
        }
        return instanceDataStore;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        // The caller's list is kept by reference, so later edits the caller makes to it show up
        // here without any listener being notified.
        this.subscriptions = subscriptions;
        notifyListeners();
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    // Listener for user subscriptions changes
    public interface SubscriptionsDataStoreListener {
        void subscriptionsChanged();
    }
    /**
     * Weak references mean registering does not keep a listener alive; entries whose listener has
     * been collected stay in the list and are skipped when notifying.
     */
    private List<WeakReference<SubscriptionsDataStoreListener>> listeners;

	public void addListener(SubscriptionsDataStoreListener listener){
        WeakReference<SubscriptionsDataStoreListener> weakListener = new WeakReference<>(listener);
        listeners.add(weakListener);
    }
	
	/**
	 * Matches by identity and removes the last matching entry; if nothing matches, nothing is
	 * removed.
	 */
	public void removeListener(SubscriptionsDataStoreListener listener){
		WeakReference<SubscriptionsDataStoreListener> listenerToRemove = null;
		for(WeakReference<SubscriptionsDataStoreListener> l : listeners) {
			if(l.get() != null && l.get() == listener) {
				listenerToRemove = l;
			}
		}
		listeners.remove(listenerToRemove);
	}

    private void notifyListeners() {
        if (listeners != null) {
            for (WeakReference<SubscriptionsDataStoreListener> listener : listeners) {
                if (listener.get() != null) {
                    listener.get().subscriptionsChanged();
                }
            }
        }
    }

    /**
     * Returns false both for a null list and for a list with no BOUGHT entry.
     */
    public boolean isUserCurrentlySubscribed() {
        boolean isUserCurrentlySubscribed = false;

        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription.getItemStatus() == ItemStatus.BOUGHT) {
                    isUserCurrentlySubscribed = true;
                    break;
                }
            }
        }
        return isUserCurrentlySubscribed;
    }

    /**
     * Returns the first BOUGHT subscription or null; the list must be non-null, since it is
     * iterated without a null check.
     */
    public Subscription getCurrentSubscription() {
        Subscription subscription = null;
        for (Subscription sub : subscriptions) {
            if (sub.getItemStatus() == ItemStatus.BOUGHT) {
                subscription = sub;
                break;
            }
        }
        return subscription;
    }

    /**
     * True for any non-empty list, whatever the item statuses.
     */
    public boolean existSubscriptions() {
        return subscriptions != null && subscriptions.size() > 0;
    }
}
