/*
 * Turns raw MotionEvents into tap, long-press, one-finger drag and two-finger pinch callbacks on a
 * TouchCallback. onTouchEvent must receive every event of a gesture in order, because the flags it
 * sets on ACTION_DOWN steer how later moves and lifts are read. Long press runs from a PressTimer
 * posted to a main-thread Handler. Pinch tracking keeps two pointer ids and looks up their current
 * indexes on each event with the private readers.
 */
package com.renlenex.animator.drawing.input;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.renlenex.animator.util.Geom;

public class TouchGestureDetector {

	private TouchCallback callback;
	private boolean tapPending;
	/**
	 * Becomes true on the first single-finger move at least tapTimeout after the down time, and
	 * only then can a drag begin.
	 */
	private boolean held;
	private boolean dragStarted;
	/**
	 * Bound to the main looper, so onLongPress is delivered on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reused for every onDrag and onPinch call, so a callback that keeps this reference sees it
	 * overwritten by the next move.
	 */
	private PointF currentPoint = new PointF();
	private PointF secondaryPoint = new PointF();
	private PointF startPoint = new PointF();
	/**
	 * Pointer ids, not indexes; readPointer and getPointerPoint translate them with
	 * findPointerIndex on each event.
	 */
	private int pointerId;
	private int secondaryPointerId;
	/**
	 * Cleared by a 20-unit move, by lifting, or by a second finger; PressTimer fires onLongPress
	 * only if it is still set.
	 */
	private boolean longPressPending;

	private final PressTimer pressTimer = new PressTimer();
	private long longPressTimeout;
	private long tapTimeout;

	public TouchGestureDetector(TouchCallback callback) {
		this.callback = callback;
		// Both timeouts are in milliseconds: one is a postDelayed delay, the other is compared
		// against MotionEvent event and down times.
		longPressTimeout = 300;
		tapTimeout = 100;
	}

	private class PressTimer implements Runnable {
		public PointF pressPoint;
		@Override
		public void run() {
			if (longPressPending) {
				callback.onLongPress(pressPoint);
			}
		}
	}

	public void onTouchEvent(MotionEvent event) {
		int n = event.getPointerCount();
		int actionIndex = event.getActionIndex();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				float x = event.getX(0);
				float y = event.getY(0);
				startPoint.set(x, y);
				pointerId = event.getPointerId(0);
				tapPending = true;
				held = false;

				longPressPending = true;
				// Removing any earlier post keeps at most one long-press check queued; ACTION_UP
				// does not remove it, so a queued check runs and finds longPressPending false.
				handler.removeCallbacks(pressTimer);
				pressTimer.pressPoint = new PointF(x, y);
				handler.postDelayed(pressTimer, longPressTimeout);

				dragStarted = false;
				break;

			case MotionEvent.ACTION_UP:
				longPressPending = false;
				// Example: down at 0 ms and up at 80 ms is a tap; up at 150 ms instead sends
				// onDragEnd if the finger was held, whether or not onDragStart was sent.
				if (tapPending && event.getEventTime() - event.getDownTime() <= tapTimeout) {
					callback.onTap(new PointF(event.getX(), event.getY()));
				} else if (held) {
					callback.onDragEnd(new PointF(event.getX(), event.getY()));
					held = false;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (n == 1) {
					float newX = event.getX();
					float newY = event.getY();
					
					if (Geom.distanceXY(newX, newY, startPoint.x, startPoint.y) 
						>= 20.0F) {
						longPressPending = false;
					}

					if (event.getEventTime() - event.getDownTime() >= tapTimeout) {
						held = true;
					}
					if (held) {
						currentPoint.set(newX, newY);
						if (dragStarted) {
							callback.onDrag(currentPoint);
						} else {
							// A drag starts only once the finger is both held and 20 units from
							// startPoint, and its first onDrag follows onDragStart in the same
							// event.
							if (Geom.distance(currentPoint, startPoint) >= 20.0F) {
								dragStarted = true;
								callback.onDragStart(startPoint);
								callback.onDrag(currentPoint);
							}
						}
					}
				} else if (n > 1) {
					// Pointers are looked up by id because indexes shift as fingers lift; onPinch
					// is skipped for any event missing either one.
					boolean ls = readPointer(event, pointerId, currentPoint);
					boolean rs = readPointer(event, secondaryPointerId, secondaryPoint);
					if (ls && rs) {
						callback.onPinch(currentPoint, secondaryPoint);
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				tapPending = false;
				longPressPending = false;
				// Only the second finger starts a pinch; a third finger down just clears the tap
				// and long-press flags.
				if (n == 2) {
					secondaryPointerId = event.getPointerId(1);
					PointF p1 = getPointerPoint(event, pointerId);
					PointF p2 = getPointerPoint(event, secondaryPointerId);
					if(p1 != null && p2 != null){
						// The first finger's drag is ended before pinching, and held and
						// dragStarted are reset so a later one-finger move must build a new drag.
						callback.onDragEnd(p1);
						callback.onPinchStart(p1, p2);
						held = false;
						dragStarted = false;
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (n == 2) {
					// Going from two fingers to one ends the pinch with null points and moves
					// startPoint to the finger that stays, so the next drag measures from there.
					callback.onPinchEnd(null, null);
					if (actionIndex == 0) {
						startPoint.set(event.getX(1), event.getY(1));
					} else {
						startPoint.set(event.getX(0), event.getY(0));
					}
				} else if (n > 2) {
					reassignPointers(event, n, actionIndex);
				}
				break;
		}
	}

	// Picks the first two remaining pointers, skipping the one being lifted.
	private void reassignPointers(MotionEvent event, int n, int actionIndex) {
		if (event.getPointerCount() >= 2) {
			int firstIndex = -1;
			int secondIndex = -1;
			// Example: n = 3 and actionIndex = 1 give firstIndex 0 and secondIndex 2.
			for (int i = 0; i < n; i++) {
				if (i != actionIndex) {
					if (firstIndex == -1) {
						firstIndex = i;
					} else {
						if (secondIndex == -1) {
							secondIndex = i;
						} else {
							break;
						}
					}
				}
			}
			pointerId = event.getPointerId(firstIndex);
			secondaryPointerId = event.getPointerId(secondIndex);
		} else {
			pointerId = event.getPointerId(0);
		}
	}

	/**
	 * Returns a new PointF at the pointer's position, or null when the id is not in this event.
	 */
	private PointF getPointerPoint(MotionEvent event, int pointerId) {
		int index = event.findPointerIndex(pointerId);
		if (index >= 0 && index < event.getPointerCount()) {
			float x = event.getX(index);
			float y = event.getY(index);
			return new PointF(x, y);
		}
		return null;
	}

	/**
	 * Writes into out without allocating; when the id is missing it returns false and leaves out
	 * unchanged.
	 */
	private boolean readPointer(MotionEvent event, int pointerId, PointF out) {
		int index = event.findPointerIndex(pointerId);
		if (index >= 0 && index < event.getPointerCount()) {
			float x = event.getX(index);
			float y = event.getY(index);
			out.set(x, y);
			return true;
		}
		return false;
	}

	/**
	 * One-finger callbacks come as onDragStart, onDrag repeated, then onDragEnd, and two-finger
	 * ones as onPinchStart, onPinch, then onPinchEnd; onLongPress comes from the main-thread
	 * handler.
	 */
	public interface TouchCallback {
		public void onDragStart(PointF point);

		public void onPinchStart(PointF leftSource, PointF rightSource);

		public void onDrag(PointF point);

		public void onPinch(PointF leftSource, PointF rightSource);

		public void onDragEnd(PointF point);

		public void onPinchEnd(PointF leftSource, PointF rightSource);

		public void onTap(PointF point);
		
		public void onLongPress(PointF point);
	}

}
