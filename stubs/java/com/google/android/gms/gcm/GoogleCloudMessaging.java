package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Cloud Messaging's client (push registration, Google Play services): nothing
 * leaves the device; each registration is recorded and answered with a made-up registration id.
 */
public class GoogleCloudMessaging {

	private static final List<String> registeredSenderIds = Collections.synchronizedList(new ArrayList<String>());

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/**
	 * Blocking in the real client, so it is never called on the main thread.
	 */
	public String register(String... senderIds) throws IOException {
		// The id is built from the sender ids, e.g. "stub-registration-42" for "42"; the real id
		// comes from Google's server.
		StringBuilder registrationId = new StringBuilder("stub-registration");
		for (String senderId : senderIds) {
			registeredSenderIds.add(senderId);
			registrationId.append('-').append(senderId);
		}
		return registrationId.toString();
	}

	/**
	 * The sender ids registered so far in this process, oldest first.
	 */
	public static List<String> getRegisteredSenderIds() {
		return new ArrayList<String>(registeredSenderIds);
	}
}
