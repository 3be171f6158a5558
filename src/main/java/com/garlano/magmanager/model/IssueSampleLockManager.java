/*
 * Keeps a locked flag for each issue in the private SharedPreferences file "lock", keyed by issue
 * name, so issues that share a name share one flag. An issue that was never written reads as
 * unlocked.
 */
package com.garlano.magmanager.model;

import android.content.Context;
import android.content.SharedPreferences;

public class IssueSampleLockManager {
	public static boolean isIssueLocked(Context context, Issue issue) {
		SharedPreferences sharedPrefs = getLockSharedPreferences(context);
		boolean isLocked = sharedPrefs.getBoolean(issue.getName(), false);
		return isLocked;
	}
	
	public static void lockIssue(Issue issue, Context context) {
		SharedPreferences sharedPrefs = getLockSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(issue.getName(), true);
		// commit writes to storage before returning; its boolean result is not read.
		editor.commit();
	}
	
	public static void unlockIssue(Issue issue, Context context) {
		SharedPreferences sharedPrefs = getLockSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(issue.getName(), false);
		editor.commit();
	}
	
	private static SharedPreferences getLockSharedPreferences(Context context) {
		return context.getSharedPreferences("lock", Context.MODE_PRIVATE); 
	}
}
