/*
 * Three empty hooks: init, pause and resume do nothing, so callers may invoke them in any order,
 * any number of times.
 */
package com.garlano.utils.camera;

import android.app.Activity;

/**
 * Where the reader tells its camera pages and the AR tracker about the host activity and its
 * pauses. Neither keeps a camera open outside the native engine, so there is nothing to pass on.
 */
public class GarlanoCameraUtils {

	public static void init(final Activity activity) {
	}

	public static void ProcessAppOnPause() {
	}

	public static void ProcessAppOnResume() {
	}
}
