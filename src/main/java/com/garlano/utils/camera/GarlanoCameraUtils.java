package com.garlano.utils.camera;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that hosts the camera and whether it is paused, for the reader's camera
 * pages and the AR tracker.
 */
public class GarlanoCameraUtils {

	private static WeakReference<Activity> activityWeakReference = null;
	private static boolean paused = false;

	public static void init(final Activity activity) {
		activityWeakReference = new WeakReference<Activity>(activity);
	}

	public static void ProcessAppOnPause() {
		paused = true;
	}

	public static void ProcessAppOnResume() {
		paused = false;
	}
}
