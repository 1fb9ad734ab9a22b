/*
 * Touch handler for devices without hover support: every touch event goes to onPrimaryDown, whose
 * result is returned as handled.
 */
package garteto.touch;

import android.view.MotionEvent;
import android.view.View;

public class TouchOnlyHandler extends BaseTouchHandler implements View.OnTouchListener {
    PrimaryTouchListener primaryListener;

    @Override
    public void setTouchListener(View view, PrimaryTouchListener primaryTouchListener) {
        primaryListener = primaryTouchListener;
        view.setOnTouchListener(this);
    }

    /**
     * Does nothing, so a secondary listener passed here is never called.
     */
    @Override
    public void setHoverListener(View view, SecondaryTouchListener secondaryTouchListener) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return dispatchTouch(v, event, true);
    }

    private boolean dispatchTouch(View v, MotionEvent event, boolean isTouchEvent) {
        boolean handled = false;
        if (primaryListener != null) {
            handled = primaryListener.onPrimaryDown(v, event);
        }
        return handled;
    }
}
