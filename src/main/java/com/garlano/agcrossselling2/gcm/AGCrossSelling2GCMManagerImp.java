/*
 * Caches the first successful registration id in a field, so later calls return it without
 * contacting the messaging service again. The call reads the context manager's current context.
 */
package com.garlano.agcrossselling2.gcm;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push notifications with the app's GCM sender id, once per process.
 */
public class AGCrossSelling2GCMManagerImp {

	private String registrationId;

	/**
	 * Blocking; runs on the cross-selling looper. Null when the registration failed, in which case
	 * the next call tries again.
	 */
	public String registerForPushNotifications(String senderId) {
		// A null sender id skips registration and returns whatever is cached, which is null if no
		// registration has succeeded.
		if (this.registrationId == null && senderId != null) {
			try {
				this.registrationId = GoogleCloudMessaging.getInstance(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()).register(senderId);
			} catch (IOException e) {
				// Left null so the next call tries again.
				this.registrationId = null;
			}
		}
		return this.registrationId;
	}
}
