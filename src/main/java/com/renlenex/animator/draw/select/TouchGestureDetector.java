package com.renlenex.animator.draw.select;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.Geom;

/**
 * Simple canvas gesture detector, which
 * detects basic touch actions, drags and two-finger gestures.
 *
 */
public class TouchGestureDetector {

    public interface GestureListener {

        /**
         * Called when a single touch ends without a two-finger gesture, or when a second pointer goes down.
         * @param pos position of touch event in internal float coordinates
         */
        public void onDown (PointF pos);

        /**
         * Called when the user starts dragging across the screen.
         * @param pos position of touch event in internal float coordinates
         */
        public void onDragStart (PointF pos);

        /**
         * Called while the user is dragging their finger.
         * @param currentPos position of touch event in internal float coordinates
         */
        public void onDrag (PointF currentPos);

        /**
         * Called when the user lifts their finger from the screen.
         */
        public void onUp ();

        /**
         * Called when the finger is lifted shortly after touching down without moving far.
         * @param pos position of touch event in internal float coordinates
         * @param pointerCount number of pointers of the event
         */
        void onLongPress(PointF pos, int pointerCount);

        /**
         * Called when a two-finger gesture starts.
         * @param firstPos position of first touch point
         * @param secondPos position of second touch point
         */
        public void onTwoFingerStart (PointF firstPos, PointF secondPos, int pointerCount);

        /**
         * Called when a two-finger gesture ends.
         * @param pointerCount number of pointers of the event
         */
        public void onTwoFingerEnd (PointF firstPos, PointF secondPos, int pointerCount);

        /**
         * Called when the touch points move during a two-finger gesture.
         * @param firstPos position of first touch point
         * @param secondPos position of second touch point
         */
        public void onTwoFingerMove (PointF firstPos, PointF secondPos, boolean firstPointerDown, boolean secondPointerDown);

        public void onPointerDown (PointF pos, int pointerCount);

        public void onRawEvent (MotionEvent event);

        /**
         * Called once the long press delay has passed after touching down, unless a second pointer went down.
         * @param pos position of the initial touch
         */
        public void onScrollStart (PointF pos);
    }

    private static final String TAG = TouchGestureDetector.class.getSimpleName();

    private GestureListener listener;

    private Handler handler = new Handler (Looper.getMainLooper());

    private float touchSlop = 10;
    private boolean hasDown;
    private boolean scrolled, singleTouch = true;
    private boolean multiTouch;
    private boolean longPressPending;
    private long longPressDelay;
    private boolean firstPointerDown = false, secondPointerDown = false;

    PointF currentPos = new PointF();
    PointF secondPos = new PointF();
    PointF startPos = new PointF();
    private float downX;
    private float downY;
    long downTime;
    private boolean pendingUp = false;

    public TouchGestureDetector (Context context, final GestureListener listener) {
        this.listener = listener;
        longPressDelay = 300;
        // The slop is 10 dp in pixels; at density 3 a drag needs 30 px of movement to start.
        touchSlop = DensityUtils.dpToPx(10.0f, context);
    }

    /**
     * Reports onLongPress for a touch that lifts within 300 ms after moving no more than 20 px
     * from the down point. downTime 0 marks a cancelled candidate; it is set when a second pointer
     * goes down or the finger moves too far. The 20 px limit is in raw pixels, unlike touchSlop.
     */
    private void detectLongPress(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            downTime = 0;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();
            double dis = Math.sqrt(Math.pow(x - downX, 2) + Math.pow(y - downY, 2));
            if (dis > 20) {
                downTime = 0;
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - downTime <= 300 && downTime != 0) {
                listener.onLongPress(new PointF(event.getX(), event.getY()), event.getPointerCount());
            }
        }
    }

    public void onTouchEvent (MotionEvent event) {

        int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();

        // Runs before the switch so it sees every action.
        detectLongPress(event);

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                firstPointerDown = true;

                // Any secondary pointer going down sets singleTouch to true. ACTION_UP then skips
                // onDown and the two-finger end, and the pending end fires on the next ACTION_DOWN
                // instead.
                singleTouch = false;

                final float startX = event.getX(0);
                final float startY = event.getY(0);
                startPos.set(startX, startY);
                hasDown = true;
                multiTouch = false;
                longPressPending = true;

                // The runnable checks longPressPending only when it runs on the main looper, so
                // onScrollStart fires if the flag is true at that moment. A second pointer going
                // down clears the flag. Posted runnables are never removed.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (longPressPending) {
                            listener.onScrollStart (new PointF(startX, startY));
                        }
                    }
                }, longPressDelay);

                scrolled = false;
                listener.onPointerDown(startPos, event.getPointerCount());

                // For completeness, fire two finger up listener
                // here if we haven't already (in the event of a pointer up):
                if (pendingUp) {
                    listener.onTwoFingerEnd(null, null, event.getPointerCount());
                    pendingUp = false;
                }
                break;

            case MotionEvent.ACTION_UP:

                listener.onUp();

                // After any multi-pointer phase, the final lift reports only onUp.
                if (singleTouch) {
                    singleTouch = false;
                    break;
                }

                if (multiTouch) {
                    listener.onTwoFingerEnd(null, null, event.getPointerCount());
                    multiTouch = false;
                    break;
                }
                // hasDown is false after a two-finger start, so a lift that follows one reports no
                // onDown.
                if (hasDown) {
                    listener.onDown(new PointF(event.getX(), event.getY()));
                }
                break;


            case MotionEvent.ACTION_MOVE:

                if (multiTouch) {
                    if (event.getPointerCount() >= 2) {
                        PointF firstPos = new PointF(event.getX(0), event.getY(0));
                        PointF secondPos = new PointF(event.getX(1), event.getY(1));
                        listener.onTwoFingerMove(firstPos, secondPos, true, true);
                        listener.onRawEvent(event);
                    } else {
                        // With one pointer left during a two-finger gesture, both positions are
                        // that pointer. The per-pointer down flags show which one remains.
                        PointF firstPos = new PointF(event.getX(), event.getY());
                        PointF secondPos = new PointF(event.getX(), event.getY());
                        listener.onTwoFingerMove(firstPos, secondPos, firstPointerDown, secondPointerDown);
                    }
                } else if (hasDown) {
                    currentPos.set(event.getX(), event.getY());
                    if (scrolled) {
                        listener.onDrag(currentPos);
                    }
                    else {
                        // A drag begins once the finger is touchSlop away from the down point.
                        // onDragStart gets the original down point and onDrag the current one, so
                        // the movement made before the drag started is still passed on.
                        if (Geom.distance(currentPos, startPos) >= touchSlop) {
                            scrolled = true;
                            listener.onDragStart(startPos);
                            listener.onDrag(currentPos);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                int index = event.getActionIndex();
                // Only indexes 0 and 1 are tracked; a third or later pointer changes neither flag.
                if (index == 0) {
                    firstPointerDown = true;
                }
                if (index == 1) {
                    secondPointerDown = true;
                }
                singleTouch = true;
                pendingUp = true;
                if (pointerCount >= 2) {
                    // this is called when the second finger goes down
                    PointF firstPos = new PointF(event.getX(0), event.getY(0));
                    PointF secondPos = new PointF(event.getX(1), event.getY(1));
                    if (firstPos == null || secondPos == null) {
                        break;
                    }

                    // onDown reports the first pointer before the two-finger gesture starts.
                    listener.onDown(firstPos);
                    if (multiTouch) {
                        // A two-finger gesture is already active, so end it first:
                        listener.onTwoFingerEnd(null, null, event.getPointerCount());
                    }
                    // Turns off single-finger drag handling until the next ACTION_DOWN.
                    hasDown = false;
                    multiTouch = true;
                    listener.onTwoFingerStart (firstPos, secondPos, event.getPointerCount());
                    longPressPending = false;
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:

                int index1 = event.getActionIndex();
                if (index1 == 0) {
                    firstPointerDown = false;
                }
                if (index1 == 1) {
                    secondPointerDown = false;
                }
                if (pointerCount == 1 && multiTouch) {
                    listener.onTwoFingerEnd (null, null, event.getPointerCount());
                    multiTouch = false;
                }
                // The event still counts the lifting pointer, so three or more means at least two
                // remain. Lifting index 0 restarts the gesture on pointers 1 and 2, and lifting
                // index 1 restarts it on 0 and 2. Lifting index 2 or higher does not restart it.
                if (event.getPointerCount() >= 3) {
                    if (index1 == 0) {
                        PointF p1 = new PointF(event.getX(1), event.getY(1));
                        PointF p2 = new PointF(event.getX(2), event.getY(2));
                        listener.onTwoFingerEnd(null, null, event.getPointerCount());
                        listener.onTwoFingerStart(p1, p2, event.getPointerCount());
                        firstPointerDown = false;
                    }
                    if (index1 == 1) {
                        PointF p1 = new PointF(event.getX(0), event.getY(0));
                        PointF p2 = new PointF(event.getX(2), event.getY(2));
                        listener.onTwoFingerEnd(null, null, event.getPointerCount());
                        listener.onTwoFingerStart(p1, p2, event.getPointerCount());
                        secondPointerDown = false;
                    }
                }

                break;
        }
    }

}
