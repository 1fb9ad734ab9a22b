/*
 * One gesture recognizer; GestureDispatcher feeds it events and acts on its response.
 */
package com.renlenex.animator.drawing.input.gesture;

import android.view.MotionEvent;

public interface GestureHandler {
	public GestureResponse handleEvent(MotionEvent event);
}
