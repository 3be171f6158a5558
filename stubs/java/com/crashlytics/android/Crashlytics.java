package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report client: no report leaves the machine; start and the
 * log lines go to the Android log under the tag "Crashlytics".
 */
public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void start(final Context context) {
		Log.i(TAG, "start " + context.getClass().getName());
	}

	/**
	 * Crashlytics keeps such lines for its next crash report.
	 */
	public static void log(final String message) {
		Log.i(TAG, message);
	}
}
