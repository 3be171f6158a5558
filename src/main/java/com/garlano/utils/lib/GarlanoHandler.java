/*
 * Because the handler is bound to the main looper, every message runs on the UI thread, whichever
 * thread sent it. Codes 1 and 2 only log, codes 3 and 4 call into GarlanoUtils, and any other code
 * is ignored.
 */
package com.garlano.utils.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Brings GarlanoUtils' messages from the reader's thread to the main thread: 1 book started,
 * 2 presentation layer shown, 3 stop reading, 4 page changed with the page GUID in obj.
 */
public class GarlanoHandler extends Handler {

	private static final String TAG = "GarlanoHandler";

	public GarlanoHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
			case 1:
				Log.i(TAG, "book started");
				break;
			case 2:
				Log.i(TAG, "presentation layer shown");
				break;
			case 3:
				GarlanoUtils.stopReadingCurrentBookInUIThread();
				GarlanoUtils.resetToPresentationLayer();
				break;
			case 4:
				// obj must be a String or null, or this cast throws ClassCastException on the main
				// thread.
				GarlanoUtils.didMoveToBookPageWithGUIDInUIThread((String) msg.obj);
				break;
		}
	}
}
