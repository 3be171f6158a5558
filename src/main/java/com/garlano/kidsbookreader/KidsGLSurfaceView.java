/*
 * Holds two flags set from outside, one for touch capture and one for exiting, and a text field
 * handed over by the activity. Touches are answered only from the capture flag, and the text field
 * is shown or hidden on request.
 */
package com.garlano.kidsbookreader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The reader's GL view. It takes touches only while a book is open, and shows the text field
 * that the reader types into only then.
 */
public class KidsGLSurfaceView extends Cocos2dxGLSurfaceView {

	private boolean captureTouchEvents = true;
	private boolean canExitApp = true;
	private EditText editText = null;

	public KidsGLSurfaceView(final Context context) {
		super(context);
	}

	void setEditText(final EditText editText) {
		this.editText = editText;
	}

	public void setCaptureTouchEvents(final boolean captureTouchEvents) {
		this.captureTouchEvents = captureTouchEvents;
	}

	public void setCanExitApp(final boolean canExitApp) {
		this.canExitApp = canExitApp;
	}

	boolean canExitApp() {
		return canExitApp;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The event never reaches super, and returning false lets the touch pass to the views
		// beneath.
		return captureTouchEvents;
	}

	public void showEditText() {
		// setEditText must run first, because editText is null until then; KidsBookReader sets it
		// in onCreate.
		editText.setVisibility(View.VISIBLE);
	}

	public void hideEditText() {
		// GONE also removes the field from layout, not only from view.
		editText.setVisibility(View.GONE);
	}
}
