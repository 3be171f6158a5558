/*
 * Holds the target's settings in static fields that start with defaults and are filled by
 * loadSettingsFromResources, which must run before any code reads them. The string resources give
 * the in-app system, content credentials and ids; the manifest meta-data gives the keys and the
 * app id. The service addresses keep their built-in values unless a system property of the same
 * name is set.
 */
package com.garlano.magmanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.purchases.InAppLayer;

import java.util.Locale;

/**
 * The target's settings: string resources, manifest meta-data and the service addresses. An
 * address can be pointed elsewhere (a local server) by the system property of its name.
 */
public class TargetSettingsUtils {

	public static InAppLayer.InAppSystem IN_APP_SYSTEM = InAppLayer.InAppSystem.NONE;
	public static String CONTENT_USERNAME = null;
	public static String CONTENT_PASSWORD = null;
	public static String MAGAZINE_ID = null;
	public static String JSON_VERSION = null;
	public static String SAMSUNG_IAPP_ITEM_GROUP_ID = null;
	public static String FLURRY_API_KEY = null;
	public static String GOOGLE_MARKET_PUBLIC_KEY = null;
	public static long AGCS_APP_ID = 0;

	public static String CONTENT_SERVER_URL = "https://magazines.example/magmanager/";
	public static String UNLOCK_CODES_URL = "https://magazines.example/magmanager/unlock_codes/api/unlock/";
	public static String AGCS_SERVER_URL = "https://crossselling.example/";

	public static void loadSettingsFromResources(Context context) {
		// valueOf throws IllegalArgumentException for a string that names no InAppSystem.
		// Locale.US makes the upper-casing independent of the device language, so "none" always
		// becomes "NONE".
		IN_APP_SYSTEM = InAppLayer.InAppSystem.valueOf(context.getString(R.string.iapp_system).toUpperCase(Locale.US));
		CONTENT_USERNAME = context.getString(R.string.content_username);
		CONTENT_PASSWORD = context.getString(R.string.content_password);
		MAGAZINE_ID = context.getString(R.string.magazine_id);
		JSON_VERSION = context.getString(R.string.json_version);
		SAMSUNG_IAPP_ITEM_GROUP_ID = context.getString(R.string.samsung_iapp_item_group_id);

		Bundle metaData = getMetaData(context);
		FLURRY_API_KEY = metaData.getString("flurry_api_key");
		GOOGLE_MARKET_PUBLIC_KEY = metaData.getString("google_market_public_key");
		// A missing key gives 0, as in getIntMetaDataWithKey.
		AGCS_APP_ID = metaData.getInt("agcs_app_id", 0);

		// Each property falls back to the field's current value, so a later call without the
		// property keeps the address already set.
		CONTENT_SERVER_URL = System.getProperty("content_server_url", CONTENT_SERVER_URL);
		UNLOCK_CODES_URL = System.getProperty("unlock_codes_url", UNLOCK_CODES_URL);
		AGCS_SERVER_URL = System.getProperty("agcs_server_url", AGCS_SERVER_URL);
	}

	/**
	 * 0 when the manifest has no such meta-data.
	 */
	public static int getIntMetaDataWithKey(Context context, String key) {
		return getMetaData(context).getInt(key, 0);
	}

	private static Bundle getMetaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// An empty bundle stands in for missing meta-data or an unknown package, so every lookup
		// falls back to its default instead of failing.
		return new Bundle();
	}
}
