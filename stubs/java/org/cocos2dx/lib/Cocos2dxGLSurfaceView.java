package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for cocos2d-x's Cocos2dxGLSurfaceView. No renderer is rebuilt: the view draws nothing,
 * and the events queued for the engine run in order on one background thread that stands in for
 * the GL thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	/**
	 * Shared by all views; GLSurfaceView gives each view its own render thread.
	 */
	private static Handler glThreadHandler = null;

	public Cocos2dxGLSurfaceView(final Context context) {
		super(context);
	}

	@Override
	public void queueEvent(final Runnable event) {
		synchronized (Cocos2dxGLSurfaceView.class) {
			if (glThreadHandler == null) {
				HandlerThread glThread = new HandlerThread("GLThread");
				glThread.start();
				glThreadHandler = new Handler(glThread.getLooper());
			}
		}
		glThreadHandler.post(event);
	}
}
