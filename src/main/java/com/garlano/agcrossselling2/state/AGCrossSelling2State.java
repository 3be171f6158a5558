/*
 * Saves each action's serializable state in the attributes matrix under its identifier, turned
 * into text. Before an action is built again, it merges that saved state with the server's new
 * settings. The lookup key is built from the id setting with String.valueOf, so both sides must
 * print the identifier the same way.
 */
package com.garlano.agcrossselling2.state;

import com.garlano.agcrossselling2.action.AGCrossSelling2Action;
import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrixImp;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * What the library remembers of its actions between runs: each action's serializable state, kept
 * in the attributes matrix under the action's identifier.
 */
public class AGCrossSelling2State {

	private final AGCrossSelling2AttributesMatrixImp attributesMatrix;

	public AGCrossSelling2State(AGCrossSelling2AttributesMatrixImp attributesMatrix) {
		this.attributesMatrix = attributesMatrix;
	}

	public void saveAction(AGCrossSelling2Action action) {
		// The key is String.valueOf of the identifier; settingsWithSavedState builds its key from
		// the Long read from the id setting, so the two keys match only when both print the same
		// digits.
		this.attributesMatrix.setAttributesForKey(String.valueOf(action.getIdentifier()), action.getSerializableState());
	}

	/**
	 * The server's settings for an action, completed with what its saved state holds beyond them
	 * (e.g. that the user was already reminded); the server's values win.
	 */
	public AbstractMap<String, Object> settingsWithSavedState(AbstractMap<String, Object> settings) {
		// A missing or non-numeric id gives null, and the key becomes the text null, so all such
		// actions share one row.
		Object identifier = GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_ID);
		AbstractMap<String, Object> savedState = this.attributesMatrix.getAttributesForKey(String.valueOf(identifier));
		if (savedState == null) {
			// The server's own map is returned, not a copy.
			return settings;
		}
		// Saved values come first and the server's values overwrite them. For example, saved
		// {already_remind_later: true, trigger_delay: 5} and server {id: 7, trigger_delay: 10}
		// give {already_remind_later: true, trigger_delay: 10, id: 7}. The result is a HashMap, so
		// key order is lost.
		HashMap<String, Object> restored = new HashMap<String, Object>(savedState);
		for (Map.Entry<String, Object> entry : settings.entrySet()) {
			restored.put(entry.getKey(), entry.getValue());
		}
		return restored;
	}
}
