/*
 * Turns raw MotionEvents into tap, press, long-press, drag, double-tap and two-finger callbacks on
 * a GestureListener. Each event passed to onTouchEvent goes first to a platform GestureDetector,
 * which is used only for double taps. A switch on the masked action then updates shared flags
 * (singleTouch, multiTouch, tapPending, pointerChanged, dragStarted), and those flags decide what
 * later events report. A press schedules LongPressTask on the main looper, and movement, a second
 * finger, up or cancel remove it. Tracked pointer ids are stored on down and on second-pointer
 * down, then looked up on move through findPointerIndex, so fingers keep their roles even when
 * their indexes shift.
 */
package com.renlenex.animator.transform;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.Geom;

public class TouchGestureDetector {

    private final static String logTag = TouchGestureDetector.class.getSimpleName();

    private boolean pointerChanged;
    private boolean singleTouch;

    private boolean multiTouch;

    /**
     * Starts as a pixel placeholder, and the constructor replaces it with 10dp converted to
     * pixels. A one-finger drag only starts once the finger is at least this far from downPoint.
     */
    private float touchSlop = 10;

    private Handler handler;

    private GestureListener listener;

    /**
     * These hold pointer ids, not indexes: a finger keeps its id while indexes renumber as fingers
     * go down and up.
     */
    private int activePointerId;

    private int secondPointerId;

    private boolean dragStarted;

    /**
     * The same object is reused for every move and handed straight to the listener, so a listener
     * that keeps the reference sees it overwritten by the next move.
     */
    private PointF currentPoint;

    private PointF secondPoint;

    private PointF downPoint;

    /**
     * Raw coordinates of the first finger at ACTION_DOWN, used for the long-press position and the
     * cancelSlop check on move.
     */
    float downX;
    float downY;
    /**
     * Milliseconds from down to up within which a one-finger release counts as a quick tap; set to
     * 20 in the constructor.
     */
    private long tapTimeout;

    private boolean tapPending;

    private boolean longPressed;

    private long longPressDelay;

    private long pendingDelay;

    private GestureDetector doubleTapDetector;

    LongPressTask longPressTask;
    /**
     * Raw pixel distance (15, not density-scaled) that the first pointer may wander on either axis
     * before a pending long press is removed.
     */
    float cancelSlop;

    public interface GestureListener {
        void onDragStart(PointF startPos);

        void onDragEnd(PointF endPos);

        void onDoubleTap();

        void onMultiTouchEnd(PointF pointer1Start, PointF pointer2End, int pointerCount);

        void onMultiTouchMove(PointF p1Point, PointF p2Point, boolean p1Changed, boolean p2Changed);

        void onDragMove(PointF point);

        void onMultiTouchStart(PointF pointer1Start, PointF pointer2Start, int pointerCount);

        void onTap(PointF point, int pointerCount);

        void onLongPress(PointF point);

        void onPress(PointF point, int pointerCount);

        void onTouchMove(MotionEvent motionEvent);
    }

    public TouchGestureDetector(Context context, GestureListener listener) {
        handler = new Handler(Looper.getMainLooper());
        longPressTask = new LongPressTask();
        cancelSlop = 15;
        pointerChanged = true;
        currentPoint = new PointF();
        secondPoint = new PointF();
        downPoint = new PointF();

        this.listener = listener;

        // The long press fires 400 ms after the first finger lands unless something removes it
        // first.
        longPressDelay = 400;
        tapTimeout = 20;
        pendingDelay = 20;

        //turn to px
        touchSlop = DensityUtils.dpToPx(10, context);

        // Only double taps are taken from the platform detector. It sees every event before the
        // switch below, so the second down of a double tap still goes on to produce onPress.
        doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                TouchGestureDetector.this.listener.onDoubleTap();
                return super.onDoubleTap(e);
            }
        });
    }

    public void onTouchEvent(MotionEvent event) {

        doubleTapDetector.onTouchEvent(event);

        int pointerCount = event.getPointerCount();
        int actionIndex = event.getActionIndex();
        int actionMasked = event.getActionMasked();

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pointerChanged = false;
                // At ACTION_DOWN, index 0 is the only pointer, so this matches downX and downY.
                float px = event.getX(0);
                float py = event.getY(0);
                downPoint.set(px, py);
                activePointerId = event.getPointerId(0);

                // Single touch down. Initialize states.
                tapPending = true;
                singleTouch = true;
                multiTouch = false;
                longPressed = false;
                // The task reads pressX and pressY only when it runs, at least longPressDelay
                // later, so setting them after posting still gives it this press's position.
                handler.postDelayed(longPressTask, longPressDelay);// schedule the long press
                longPressTask.setPressX(downX);
                longPressTask.setPressY(downY);
                dragStarted = false;
                listener.onPress(downPoint, event.getPointerCount());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointerChanged = true;
                tapPending = false;
                handler.removeCallbacks(longPressTask);
                // Second pointer touched while the first one is down. Initialize
                // variables for pinching.
                if (pointerCount == 2) {
                    // actionIndex is the index of the finger that just landed, so its id becomes
                    // the second tracked pointer.
                    secondPointerId = event.getPointerId(actionIndex);
                    // With exactly two pointers, updatePointers only resets activePointerId to the
                    // id at index 0.
                    updatePointers(event, pointerCount, -1);
                    PointF pointer1Point = getPointerPoint(event, activePointerId);
                    PointF pointer2Point = getPointerPoint(event, secondPointerId);
                    if (pointer1Point != null && pointer2Point != null) {
                        // Any one-finger drag is closed before the pinch begins; onDragEnd is sent
                        // even if no drag had started.
                        listener.onDragEnd(pointer1Point);
                        // An earlier pinch still marked active is ended first, so each
                        // onMultiTouchStart follows a matching end.
                        if (multiTouch) {
                            listener.onMultiTouchEnd(null, null, event.getPointerCount());
                        }

                        singleTouch = false;
                        multiTouch = true;
                        listener.onMultiTouchStart(pointer1Point, pointer2Point, event.getPointerCount());
                        longPressed = false;
                    }

                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Back to one pointer, either it was just the second pointer went up or the first pointer went up
                // and then the second pointer became first.
                if (pointerCount == 1) {
                    // Pinching needs to end.
                    if (multiTouch) {
                        listener.onMultiTouchEnd(null, null, event.getPointerCount());
                        multiTouch = false;
                    }
                } else if (pointerCount > 2) {
                    // getPointerCount on ACTION_POINTER_UP still includes the lifting finger. The
                    // lifting index is skipped, so the two tracked ids are re-chosen from the
                    // fingers that stay: with three fingers and index 0 lifting, the ids at
                    // indexes 1 and 2 are taken.
                    updatePointers(event, pointerCount, actionIndex);
                }
                if (pointerCount == 2) {
                    // Reported at index 0's position, which may be the finger that is lifting.
                    listener.onTap(new PointF(event.getX(), event.getY()), event.getPointerCount());
                }
                break;

            case MotionEvent.ACTION_UP:
                // Single touch ended.
                handler.removeCallbacks(longPressTask);
                longPressed = false;

                // Any second finger during this gesture set pointerChanged. The final up then only
                // clears the flag, and no tap, drag end or pinch end is sent.
                if (pointerChanged) {
                    pointerChanged = false;

                } else if (multiTouch) {
                    // Multi-touch ended.
                    listener.onMultiTouchEnd(null, null, event.getPointerCount());
                    multiTouch = false;
                } else {
                    if (tapPending) {
                        // Measured from the gesture's first down: a down at 1000 ms and an up at
                        // 1015 ms give 15, which is within the 20 ms timeout.
                        long tapTime = event.getEventTime() - event.getDownTime();
                        if (tapTime <= tapTimeout) {
                            listener.onTap(new PointF(event.getX(), event.getY()), event.getPointerCount());
                        }
                    }
                    // Finished dragging if no pinching has happened.
                    if (singleTouch) {
                        listener.onTap(new PointF(event.getX(), event.getY()), event.getPointerCount());
                        listener.onDragEnd(new PointF(event.getX(), event.getY()));
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // The gesture is dropped: no long press or tap. A one-finger drag is closed so the
                // listener clears its hit state; a pinch is only dropped, not ended.
                handler.removeCallbacks(longPressTask);
                longPressed = false;
                tapPending = false;
                if (singleTouch) {
                    listener.onDragEnd(new PointF(event.getX(), event.getY()));
                }
                singleTouch = false;
                multiTouch = false;
                pointerChanged = false;
                break;

            case MotionEvent.ACTION_MOVE:

                // Only the first pointer is checked, and each axis separately: a 16 px horizontal
                // move cancels the long press even with no vertical motion.
                if (Math.abs(downX - event.getX()) > cancelSlop || Math.abs(downY - event.getY()) > cancelSlop) {
                    handler.removeCallbacks(longPressTask);//prevent Long Press Call
                }
                // During multi-touch.
                if (multiTouch) {
                    // readPointer returns true whenever the id is still in the event, not only
                    // when the finger moved, so with both fingers down both flags are normally
                    // true.
                    boolean pointerChanged1 = readPointer(event, activePointerId, currentPoint);
                    boolean pointerChanged2 = readPointer(event, secondPointerId, secondPoint);
                    if (pointerChanged1 || pointerChanged2) {
                        listener.onMultiTouchMove(currentPoint, secondPoint, pointerChanged1, pointerChanged2);
                        // The raw event is forwarded only during a pinch, after the processed
                        // points.
                        listener.onTouchMove(event);
                    }
                } else if (singleTouch) {
                    currentPoint.set(event.getX(), event.getY());
                    // We're currently dragging. Continue the dragging callback.
                    if (dragStarted) {
                        listener.onDragMove(currentPoint);
                    }
                    // Single-touch has started. Apply touch slop to find the drag start point.
                    else if (Geom.pointDistance(currentPoint, downPoint) >= touchSlop) {
                        dragStarted = true;
                        // The drag is reported as starting at the down point, not where the slop
                        // was crossed, and is followed at once by a move to the current point.
                        listener.onDragStart(downPoint);
                        listener.onDragMove(currentPoint);
                    }
                }

                break;
        }
    }

    /**
     * Picks which pointers are tracked. With more than two pointers, it takes the first two
     * indexes other than pointerIgn (-1 skips none) and stores their ids. Otherwise it only resets
     * activePointerId to the id at index 0 and leaves secondPointerId as it is.
     */
    private void updatePointers(MotionEvent event, int pointerCount, int pointerIgn) {
        if (event.getPointerCount() > 2) {
            int index1 = -1;
            int index2 = -1;
            for (int i = 0; i < pointerCount; i++) {
                if (i == pointerIgn) {
                    continue;
                }
                if (index1 == -1) {
                    index1 = i;
                } else if (index2 == -1) {
                    index2 = i;
                } else {
                    break;
                }
            }
            activePointerId = event.getPointerId(index1);
            secondPointerId = event.getPointerId(index2);
        } else {
            activePointerId = event.getPointerId(0);
        }
    }

    /**
     * Returns a new point for the pointer with this id, or null when the id is not in this event.
     * Any exception while reading coordinates is logged and also yields null.
     */
    private PointF getPointerPoint(MotionEvent event, int pointerId) {
        int pointerIndex = event.findPointerIndex(pointerId);
        if (pointerIndex >= 0) {
            try {
                return new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
        }
        return null;
    }

    /**
     * Writes the pointer's position into outPoint and returns true. Returns false and leaves
     * outPoint untouched when the id is absent or reading fails.
     */
    private boolean readPointer(MotionEvent event, int pointerId, PointF outPoint) {
        int pointerIndex = event.findPointerIndex(pointerId);
        if (pointerIndex >= 0) {
            try {
                outPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));
                return true;
            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
        }
        return false;
    }

    /**
     * Posted on ACTION_DOWN and removed by movement beyond cancelSlop, a second finger, up or
     * cancel. If it survives longPressDelay, it sets longPressed and reports the stored down
     * position.
     */
    class LongPressTask implements Runnable {
        private float pressX;
        private float pressY;

        @Override
        public void run() {
            longPressed = true;
            listener.onLongPress(new PointF(pressX, pressY));
        }

        public void setPressX(float px) {
            pressX = px;
        }

        public void setPressY(float py) {
            pressY = py;
        }
    }
}
