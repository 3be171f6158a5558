package com.garlano.magmanager.util;

import android.view.View;

public class InflateUtils {

	/**
	 * Returns null when the id is absent, or when the id field can't be resolved at runtime. Other
	 * errors still propagate.
	 */
	public static View findViewByIdOrReturnNull(final View parentView, final int viewId) {
		View foundView = null;
		try {
			foundView = parentView.findViewById(viewId);
		} catch (final NoSuchFieldError e) {
			// the view can't be resolved, so null is returned
		}

		return foundView;
	}
}
