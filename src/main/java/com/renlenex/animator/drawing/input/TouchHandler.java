/*
 * Contract for a touch consumer that judges each event and can be reset.
 */
package com.renlenex.animator.drawing.input;

import android.view.MotionEvent;

public interface TouchHandler {
	public TouchResponse handleTouch(MotionEvent event);
	public void reset();
}
