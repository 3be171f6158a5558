/*
 * A process-wide map from string keys to parts, with no removal. Both methods are synchronized, so
 * registering and looking up may happen on different threads. get returns Object, so each caller
 * casts to the class it expects.
 */
package com.garlano.agcrossselling2.depedencylookup;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's parts, registered by AGCrossSelling2 under these keys and looked up by the parts
 * that use them.
 */
public class AGCrossSelling2DependencyRegistry {

	/**
	 * The key values must differ from each other, because two equal values would share one entry.
	 */
	public static final String AGCS2_DEP_REG_DIALOG_DISPLAYER = "dialogDisplayer";
	public static final String AGCS2_DEP_REG_URL_PROCESSOR = "urlProcessor";
	public static final String AGCS2_DEP_USER_INFO = "userInfo";
	public static final String AGCS2_DEP_DEVELOPER_INFO = "developerInfo";
	public static final String AGCS2_ATTRIBUTES_MATRIX = "attributesMatrix";
	public static final String AGCS2_DEP_STATE = "state";
	public static final String AGCS2_DEP_REG_REMOTE_CONNECTION = "remoteConnection";
	public static final String AGCS2_SERVER_BRIDGE = "serverBridge";
	public static final String AGCS2_ACTION_MANAGER = "actionManager";
	public static final String AGCS2_GCM_MANAGER = "gcmManager";

	/**
	 * Static, so registrations last as long as the class is loaded.
	 */
	private static final Map<String, Object> dependencies = new HashMap<String, Object>();

	/**
	 * A later registration under the same key replaces the earlier one.
	 */
	public static synchronized void register(Object dependency, String key) {
		dependencies.put(key, dependency);
	}

	/**
	 * Null when nothing is registered under the key.
	 */
	public static synchronized Object get(String key) {
		return dependencies.get(key);
	}
}
