/*
 * One instance for the whole process. The context is volatile, so a context set on one thread is
 * seen by the looper thread. It stays null until setContext is called, and the parts that use it
 * fail before then.
 */
package com.garlano.agcrossselling2.context;

import android.content.Context;

/**
 * Holds the context the library shows its dialogs on and opens URLs from: the one last given to
 * AGCrossSelling2.start.
 */
public class AGCrossSelling2ContextManager {

	private static final AGCrossSelling2ContextManager singletonObject = new AGCrossSelling2ContextManager();

	private volatile Context currentContext;

	public static AGCrossSelling2ContextManager getSingletonObject() {
		return singletonObject;
	}

	public void setContext(Context context) {
		this.currentContext = context;
	}

	public Context getCurrentContext() {
		return this.currentContext;
	}
}
