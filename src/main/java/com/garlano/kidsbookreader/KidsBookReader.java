/*
 * Sets up the reader's activity in a fixed order. The native library is loaded when the class is
 * first used. In onCreate, super runs first, then the subclass supplies the frame, then a text
 * field and the GL view are stacked in that frame, then GarlanoUtils is initialised, and only then
 * is cocosInitFinished called. Pause, resume and the back key are passed on to GarlanoUtils or
 * decided by the GL view's flag.
 */
package com.garlano.kidsbookreader;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.garlano.utils.lib.GarlanoUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The reader's host activity: the subclass gives the frame that holds the reader's GL view, the
 * native reader library is loaded with the class, and GarlanoUtils follows the activity.
 */
public abstract class KidsBookReader extends Cocos2dxActivity {

	/**
	 * The book the reader shows when it starts: the presentation layer's path.
	 */
	public static String BOOK_LOC = null;

	private KidsGLSurfaceView glSurfaceView = null;

	static {
		// Runs when the class is initialised, before any instance exists, so the native code is
		// present by onCreate.
		System.loadLibrary("kidsbookreader");
	}

	protected abstract FrameLayout onCreateFrameLayout();

	protected abstract void cocosInitFinished();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = onCreateFrameLayout();

		EditText editText = new EditText(this);
		// The text field is added before the GL view, so it lies beneath it; later children of a
		// FrameLayout draw on top.
		frameLayout.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		glSurfaceView = new KidsGLSurfaceView(this);
		glSurfaceView.setEditText(editText);
		frameLayout.addView(glSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Runs once the views are in the frame, so by the time cocosInitFinished runs,
		// GarlanoUtils is ready.
		GarlanoUtils.init(this);
		cocosInitFinished();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GarlanoUtils.OnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GarlanoUtils.OnResume();
	}

	/**
	 * While a book is open the back key closes it; on the presentation layer it leaves the app.
	 */
	@Override
	public void onBackPressed() {
		// The flag is true until set from outside, so the back key leaves the activity by default.
		if (glSurfaceView.canExitApp()) {
			super.onBackPressed();
		} else {
			GarlanoUtils.stopReadingCurrentBook();
		}
	}

	public KidsGLSurfaceView getGLSurfaceView() {
		return glSurfaceView;
	}

	public void hideEditText() {
		glSurfaceView.hideEditText();
	}

	/**
	 * Runs the task on the reader's GL thread.
	 */
	public static void runOnGLThreadStatic(final Runnable runnable) {
		// Needs GarlanoUtils to still hold a live GL view, because a cleared reference throws
		// here. queueEvent returns at once, and the task runs later on the GL thread.
		GarlanoUtils.getGlViewWeakReference().get().queueEvent(runnable);
	}
}
