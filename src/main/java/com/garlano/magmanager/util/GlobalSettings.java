/*
 * Shared constants for broadcast action names and the issue-ID extra key, plus a mutable static
 * edit-mode flag that starts false.
 */
package com.garlano.magmanager.util;

public class GlobalSettings {

	public static final String BROADCAST_REFRESH_ACTION = "refresh";
	public static final String BROADCAST_EDIT_ACTION = "edit";
	public static final String BROADCAST_DELETE_ACTION = "delete";
	public static final String ShelfViewLayoutFinishedAction = "ShelfViewLayoutFinishedAction";
	public static final String BROADCAST_DELETE_ID_EXTRA = "issueID";
	public static boolean isUserInEditMode = false;

}
