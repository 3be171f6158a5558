/*
 * Only constants. Each string must match the server's JSON key or query parameter exactly, because
 * the values are looked up by these names and a mismatch reads as missing.
 */
package com.garlano.agcrossselling2.utils;

/**
 * The keys of the cross-selling server's JSON and of the request it answers.
 */
public class AGCrossSelling2Keys {

	// request parameters
	public static final String PARAM_APP_ID = "app_id";
	/**
	 * Sent as the text of the value passed in, so a null ost is sent as the text null.
	 */
	public static final String PARAM_OST = "ost";
	public static final String PARAM_LANGUAGE = "lang";
	public static final String PARAM_SDK_VERSION = "sdk_version";

	// the answer: a list of in-app actions (IAMs)
	public static final String ATTR_IAMS = "iams";

	// every action
	public static final String ATTR_IAM_ID = "id";
	/**
	 * Shares its value with ATTR_IAM_SYSTEM_BUTTON_TYPE; one is read from action settings and the
	 * other from button settings, so the two do not collide.
	 */
	public static final String ATTR_IAM_TYPE = "type";
	public static final String ATTR_IAM_TITLE = "title";
	public static final String ATTR_IAM_TRIGGER_TYPE = "trigger_type";
	public static final String ATTR_IAM_TRIGGER_DELAY = "trigger_delay";
	public static final String ATTR_IAM_TRIGGER_REPEAT_N = "trigger_repeat_n";
	public static final String ATTR_IAM_TRIGGER_REPEAT_DELAY = "trigger_repeat_delay";

	// system actions
	public static final String ATTR_IAM_SYSTEM_MESSAGE = "message";
	public static final String ATTR_IAM_SYSTEM_BUTTONS = "buttons";
	public static final String ATTR_IAM_SYSTEM_BUTTON_TEXT = "text";
	public static final String ATTR_IAM_SYSTEM_BUTTON_URL = "url";
	/**
	 * Read from each button's own map, not from the action's map.
	 */
	public static final String ATTR_IAM_SYSTEM_BUTTON_TYPE = "type";
	/**
	 * Not sent by the server: kept in the action's saved state once the user chose a reminder.
	 */
	public static final String ATTR_IAM_ALREADY_REMIND_LATER = "already_remind_later";

	// image actions
	public static final String ATTR_IAM_IMAGES_PORTRAIT_URL = "portrait_url";
	public static final String ATTR_IAM_IMAGES_LANDSCAPE_URL = "landscape_url";
	public static final String ATTR_IAM_IMAGES_ACTION_URL = "action_url";
	public static final String ATTR_IAM_IMAGES_ACTION_BUTTON_IDENTIFIER = "action_button";
	public static final String ATTR_IAM_IMAGES_DISMISS_BUTTON_IDENTIFIER = "dismiss_button";
}
