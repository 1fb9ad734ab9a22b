/*
 * Callbacks the touch handlers call for touch events; each boolean return becomes the view
 * listener's handled result.
 */
package garteto.touch;

import android.view.MotionEvent;
import android.view.View;

public interface PrimaryTouchListener {
    boolean onPrimaryDown(View view, MotionEvent motionEvent);

    boolean onPrimaryMove(View view, MotionEvent motionEvent);

    boolean onPrimaryUp(View view, MotionEvent motionEvent);

    void onPrimaryButton(View view, MotionEvent motionEvent);
}
