package com.flurry.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent: nothing is sent; each event goes to the Android log
 * under the tag "FlurryAgent" with its parameters.
 */
public class FlurryAgent {

	public static void logEvent(final String eventId, final Map<String, String> parameters) {
		Log.i("FlurryAgent", eventId + " " + parameters);
	}
}
