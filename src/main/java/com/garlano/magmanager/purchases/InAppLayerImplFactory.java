/*
 * Picks the InAppLayer implementation from the IN_APP_SYSTEM build setting: Samsung, Google or
 * Amazon, logging the choice to Crashlytics.
 */
package com.garlano.magmanager.purchases;

import android.util.Log;

import com.garlano.magmanager.util.TargetSettingsUtils;
import com.crashlytics.android.Crashlytics;

public class InAppLayerImplFactory
{
	private static final String TAG = "InAppLayerImplFactory";

	public static InAppLayer makeInAppLayer(){
		// Stays null for NONE or any other value, so callers must handle a missing layer.
		InAppLayer inAppLayer = null;
		if( TargetSettingsUtils.IN_APP_SYSTEM == InAppLayer.InAppSystem.SAMSUNG ){
			Crashlytics.log("IN APP : Creating SAMSUNG IAP system...");
			inAppLayer = new InAppLayerSamsungImpl();
		}else if ( TargetSettingsUtils.IN_APP_SYSTEM == InAppLayer.InAppSystem.GOOGLE ){
			Crashlytics.log("IN APP : Creating GOOGLE IAP system...");
			inAppLayer = new InAppLayerGoogleImpl();
		}else if ( TargetSettingsUtils.IN_APP_SYSTEM == InAppLayer.InAppSystem.AMAZON ){
			Crashlytics.log("IN APP : Creating AMAZON IAP system...");
			inAppLayer = new InAppLayerAmazonImpl();
		} else {
			if( TargetSettingsUtils.IN_APP_SYSTEM == InAppLayer.InAppSystem.NONE ){
				Crashlytics.log("IN APP : No System was specified!");
			} else {
				Crashlytics.log("IN APP : An invalid in app system was specified");
				Log.e(TAG, "amazon abstract in app interface is not implemented yet!");
			}
		}
		return inAppLayer;
	}
}
