/*
 * Reads the debug flag on every call, so a change applies to the next message; nothing is kept
 * while the flag is off.
 */
package com.garlano.agcrossselling2.developerinfo;

import android.util.Log;

import com.garlano.agcrossselling2.AGCrossSelling2;

/**
 * Tells the app's developer what the library does: the log lines written while
 * AGCrossSelling2.AGCS2_DEBUG is on.
 */
public class AGCrossSelling2DeveloperInfo {

	public static final String TAG = "AGCS2";

	public void inform(String message) {
		if (AGCrossSelling2.AGCS2_DEBUG) {
			Log.d(TAG, message);
		}
	}
}
