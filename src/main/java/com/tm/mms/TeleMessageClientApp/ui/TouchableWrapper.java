/*
 * Wraps child views in a FrameLayout and reports each press, move and release to a listener before
 * the normal touch dispatch.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

	public interface OnTouchListener {
		void onTouch();
		void onMove();
		void onRelease();
	}
	private OnTouchListener onTouchListener;

	public TouchableWrapper(Context context) {
		super(context);
	}

	public void setTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Other actions, such as cancel, are not reported, and a listener must be set before the
		// first touch.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchListener.onTouch();
				break;
			case MotionEvent.ACTION_UP:
				onTouchListener.onRelease();
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchListener.onMove();
				break;
		}
		// Returning the parent's result lets children still receive and consume every event.
		return super.dispatchTouchEvent(event);
	}
}
