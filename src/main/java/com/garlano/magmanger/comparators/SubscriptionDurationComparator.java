/*
 * Orders subscriptions by ascending duration, placing null durations after all others and treating
 * two nulls as equal.
 */
package com.garlano.magmanger.comparators;

import com.garlano.magmanager.model.Subscription;

import java.util.Comparator;

public class SubscriptionDurationComparator implements Comparator<Subscription> {

	@Override
	public int compare(Subscription lhs, Subscription rhs) {
		if (lhs.getDuration() == null) {
			return rhs.getDuration() == null ? 0 : 1;
		} else if (rhs.getDuration() == null) {
			return -1;
		}
		return lhs.getDuration().compareTo(rhs.getDuration());
	}
	
}
