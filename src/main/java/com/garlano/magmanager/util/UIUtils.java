/*
 * Measures the default display of an activity's window as a Point, using Display.getSize from
 * Honeycomb on and the older getWidth and getHeight before it.
 */
package com.garlano.magmanager.util;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class UIUtils {
	public static Point getWindowSize(Activity sourceActivity) {
		Point windowSize = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Display display = sourceActivity.getWindowManager().getDefaultDisplay();
			windowSize = new Point();
			display.getSize(windowSize);
		} else {
			Display display = sourceActivity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			windowSize = new Point(width, height);
		}
		
		return windowSize;
	}
}
