/*
 * Reads one dialog button from its settings map. The identifier comes from the caller, not from
 * the map, and the type falls back to default when it is missing or unknown.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;

/**
 * One option of a system action's dialog: its text, the URL it opens (optional) and whether it
 * postpones the action.
 */
public class AGCrossSelling2ActionSystemButton {

	public enum AGCrossSelling2ActionSystemButtonType {
		/**
		 * Finishes the action, opening its URL if it has one.
		 */
		AGCrossSelling2ActionSystemButtonTypeDefault,
		/**
		 * Postpones the action by its repeat delay.
		 */
		AGCrossSelling2ActionSystemButtonTypeReminder
	}

	protected String identifier;
	protected String text;
	protected String actionURL;
	protected AGCrossSelling2ActionSystemButtonType type;

	/**
	 * A missing or unknown type is a default button.
	 */
	public AGCrossSelling2ActionSystemButton(String identifier, AbstractMap<String, Object> settings) {
		this.identifier = identifier;
		// Text and URL are cast directly, so a missing key gives null and a value that is not a
		// string throws ClassCastException.
		this.text = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTON_TEXT);
		this.actionURL = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTON_URL);
		// The value must be the exact constant name, such as
		// AGCrossSelling2ActionSystemButtonTypeReminder; any other spelling gives null here and
		// then default.
		this.type = (AGCrossSelling2ActionSystemButtonType) GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTON_TYPE, AGCrossSelling2ActionSystemButtonType.class);
		if (this.type == null) {
			this.type = AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeDefault;
		}
	}
}
