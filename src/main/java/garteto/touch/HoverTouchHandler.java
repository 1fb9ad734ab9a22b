/*
 * Routes touch events to a primary listener and hover events to a secondary one, choosing the
 * callback from newly pressed buttons, pointer count and the first pointer's tool type. Both
 * streams share lastButtonState, so a press is reported once, by whichever stream sees it first.
 * Each set method stores a listener and registers this object on the view.
 */
package garteto.touch;

import android.view.MotionEvent;
import android.view.View;

public class HoverTouchHandler extends BaseTouchHandler implements View.OnHoverListener, View.OnTouchListener {
    SecondaryTouchListener secondaryListener;
    PrimaryTouchListener primaryListener;
    private int lastButtonState;

    public HoverTouchHandler() {
    }

    @Override
    public void setTouchListener(View view, PrimaryTouchListener primaryTouchListener) {
        primaryListener = primaryTouchListener;
        view.setOnTouchListener(this);
    }

    @Override
    public void setHoverListener(View view, SecondaryTouchListener secondaryTouchListener) {
        secondaryListener = secondaryTouchListener;
        view.setOnHoverListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return dispatchTouch(v, event, true);
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        return dispatchTouch(v, event, false);
    }

    private boolean dispatchTouch(View v, MotionEvent event, boolean isTouchEvent) {
        boolean handled = false;
        // Without hover support every event goes to onPrimaryDown.
        if (!isHoverSupported()) {
            if (primaryListener != null) {
                handled = primaryListener.onPrimaryDown(v, event);
            }
        } else {
            int numberOfPointers = event.getPointerCount();
            int buttonState = event.getButtonState();
            // Bits set now but not in the previous event: with last 0 and current BUTTON_SECONDARY
            // the result is BUTTON_SECONDARY, and a following event with the same state gives 0.
            final int pressedButtons = ~lastButtonState & buttonState;
            lastButtonState = buttonState;
            if ((pressedButtons & MotionEvent.BUTTON_SECONDARY) != 0) {//secondary button newly pressed
                if (primaryListener != null && isTouchEvent) {
                    primaryListener.onPrimaryButton(v, event);
                } else if (secondaryListener != null && !isTouchEvent) {
                    secondaryListener.onStylusButton(v, event);
                }
            }
            // Like the secondary button, this checks only newly pressed bits, so it fires once per
            // press.
            if ((pressedButtons & MotionEvent.BUTTON_TERTIARY) != 0) {
                if (primaryListener != null && isTouchEvent) {
                    primaryListener.onPrimaryButton(v, event);
                } else if (secondaryListener != null && !isTouchEvent) {
                    secondaryListener.onStylusButton(v, event);
                }
            }
            // The button callbacks above never set the return value; it comes from this chain,
            // where several pointers win over tool type.
            if (numberOfPointers > 1) {
                if (primaryListener != null) {
                    handled = primaryListener.onPrimaryDown(v, event);
                }
            } else if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER && isTouchEvent) {
                if (primaryListener != null) {
                    handled = primaryListener.onPrimaryUp(v, event);
                }
            } else if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                if (primaryListener != null && isTouchEvent) {
                    handled = primaryListener.onPrimaryDown(v, event);
                } else if (secondaryListener != null && !isTouchEvent) {
                    handled = secondaryListener.onStylusTouch(v, event);
                }
            } else if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                if (primaryListener != null && isTouchEvent) {
                    handled = primaryListener.onPrimaryMove(v, event);
                } else if (secondaryListener != null && !isTouchEvent) {
                    handled = secondaryListener.onStylusTouch(v, event);
                }
            } else if (isTouchEvent
                    && primaryListener != null) {
                handled = primaryListener.onPrimaryDown(v, event);
            }
        }
        return handled;
    }
}
