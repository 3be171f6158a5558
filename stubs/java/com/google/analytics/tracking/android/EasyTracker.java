package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Google Analytics' EasyTracker: nothing is sent; activity starts, stops and events
 * go to the Android log under the tag "EasyTracker".
 */
public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static EasyTracker instance = null;

	public static synchronized EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public static EasyTracker getTracker() {
		return getInstance();
	}

	public void activityStart(final Activity activity) {
		Log.i(TAG, "activityStart " + activity.getClass().getName());
	}

	public void activityStop(final Activity activity) {
		Log.i(TAG, "activityStop " + activity.getClass().getName());
	}

	/**
	 * value is dropped here; Analytics would send it with the event.
	 */
	public void sendEvent(final String category, final String action, final String label, final Long value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}
}
