package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for cocos2d-x's Cocos2dxActivity (the game engine's host activity). The engine is not
 * rebuilt: this keeps the running activity as the engine's context, which is all the app asks of it.
 */
public abstract class Cocos2dxActivity extends Activity {

	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}
}
