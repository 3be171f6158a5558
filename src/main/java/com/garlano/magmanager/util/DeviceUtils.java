/*
 * Reads Settings.Secure.ANDROID_ID through the given context's content resolver and returns it
 * unchanged.
 */
package com.garlano.magmanager.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

	public static String getDeviceID(Context context) {
		String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return deviceID;
	}

}
