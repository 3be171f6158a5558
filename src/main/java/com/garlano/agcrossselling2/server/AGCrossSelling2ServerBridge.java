/*
 * Builds the request URL, fetches the text through the remote connection, parses it with GSONUtils
 * and keeps only the list of action objects. The call blocks the calling thread. Null means there
 * was no usable answer, and the manager then keeps its actions; an empty list means the server has
 * no actions, and the manager then clears them.
 */
package com.garlano.agcrossselling2.server;

import android.net.Uri;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.userinfo.AGCrossSelling2UserInfoImp;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;
import com.garlano.magmanager.util.TargetSettingsUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the cross-selling server (TargetSettingsUtils.AGCS_SERVER_URL) for an app's in-app
 * actions.
 */
public class AGCrossSelling2ServerBridge {

	public static final String ACTIONS_PATH = "agcs2/actions";

	private final AGCrossSelling2RemoteConnectionImp remoteConnection;

	public AGCrossSelling2ServerBridge(AGCrossSelling2RemoteConnectionImp remoteConnection) {
		this.remoteConnection = remoteConnection;
	}

	/**
	 * The settings of each action the server holds for this app and store; null when the server
	 * gives no usable answer.
	 */
	@SuppressWarnings("unchecked")
	public List<AbstractMap<String, Object>> getInAppActions(long appId, Long ost) {
		// Looked up on each call, and it must be registered, because getLanguage is called on it
		// without a null check.
		AGCrossSelling2UserInfoImp userInfo = (AGCrossSelling2UserInfoImp) AGCrossSelling2DependencyRegistry
				.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_USER_INFO);
		// The path is appended to the base URL directly, so the base must end with a separator.
		// The language is the device's language code, such as en.
		String url = Uri.parse(TargetSettingsUtils.AGCS_SERVER_URL + ACTIONS_PATH).buildUpon()
				.appendQueryParameter(AGCrossSelling2Keys.PARAM_APP_ID, String.valueOf(appId))
				.appendQueryParameter(AGCrossSelling2Keys.PARAM_OST, String.valueOf(ost))
				.appendQueryParameter(AGCrossSelling2Keys.PARAM_LANGUAGE, userInfo.getLanguage())
				.appendQueryParameter(AGCrossSelling2Keys.PARAM_SDK_VERSION, AGCrossSelling2.AGCS2_VERSION_TEXT)
				.build().toString();

		// A null body parses to null and gives null, as does a body that is not a JSON object or
		// whose action list is missing or is not a list.
		AbstractMap<String, Object> answer = GSONUtils.getMapFromJSONString(this.remoteConnection.getStringFromURL(url));
		if (answer == null || !(answer.get(AGCrossSelling2Keys.ATTR_IAMS) instanceof List)) {
			return null;
		}
		List<AbstractMap<String, Object>> actionsSettings = new ArrayList<AbstractMap<String, Object>>();
		// Entries that are not objects are dropped silently; for example, [{...}, 3, "x"] gives
		// one settings map.
		for (Object actionSettings : (List<Object>) answer.get(AGCrossSelling2Keys.ATTR_IAMS)) {
			if (actionSettings instanceof AbstractMap) {
				actionsSettings.add((AbstractMap<String, Object>) actionSettings);
			}
		}
		return actionsSettings;
	}
}
