/*
 * Sends Google Analytics events through EasyTracker's tracker, one method for each tracked
 * control.
 */
package com.garlano.magmanager.tracking;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Google Analytics events for the store's controls.
 */
public class AnalyticsTracking {

    public static void trackClickInfo() {
        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "info", null);
    }
}
