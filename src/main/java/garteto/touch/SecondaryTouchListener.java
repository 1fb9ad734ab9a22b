/*
 * Callbacks HoverTouchHandler calls for hover events: stylus button presses and finger or stylus
 * hover.
 */
package garteto.touch;

import android.view.MotionEvent;
import android.view.View;

public interface SecondaryTouchListener {
    void onStylusButton(View view, MotionEvent motionEvent);

    boolean onStylusTouch(View view, MotionEvent motionEvent);
}
