/*
 * Opens a URL by starting an ACTION_VIEW intent from the current context, which lets the system
 * pick a handler such as a browser.
 */
package com.garlano.agcrossselling2.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;

public class AGCrossSelling2URLProcessorImp implements AGCrossSelling2URLProcessor{
	
	public void openURL(String urlToOpen) {
		
		Context appContext = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
		appContext.startActivity(browserIntent);	
	}

}
