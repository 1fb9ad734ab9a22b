/*
 * Reports a tap when a pointer goes up within maxDuration milliseconds and maxDistance of its own
 * down, with defaults of 100 ms and 20 units. It always answers REJECT, so in a GestureDispatcher
 * it never joins the active set. It still sees every down and up event, because those re-poll all
 * handlers.
 */
package com.renlenex.animator.drawing.input.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.animator.util.Geom;

public class TapGesture implements GestureHandler{

	private long downTime;
	private PointF downPoint = new PointF();

	private final TapListener listener;

	private long maxDuration;
	private float maxDistance;
	
	/**
	 * Id of the most recent pointer to go down; only that pointer's lift can produce a tap.
	 */
	private int pointerId;
	
	public static interface TapListener{
		public void onTap(float x, float y);
	}

	public TapGesture(TapListener listener, long maxDuration, float maxDistance){
		assert listener != null;
		this.listener = listener;
		this.maxDuration = maxDuration;
		this.maxDistance = maxDistance;
	}
	public TapGesture(TapListener listener){
		this(listener, 100, 20.0F);
	}

	@Override
	public GestureResponse handleEvent(MotionEvent event) {
		int actionIndex = event.getActionIndex();
		int pointerId = event.getPointerId(actionIndex);

		float x = event.getX(actionIndex);
		float y = event.getY(actionIndex);

		switch(event.getActionMasked()){
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				this.pointerId = pointerId;
				downPoint.set(x, y);
				// Timing uses the wall clock at delivery, not the event's own timestamps.
				downTime = System.currentTimeMillis();
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				if(pointerId == this.pointerId){
					PointF p = new PointF(x, y);
					long t = System.currentTimeMillis();
					if(Geom.distance(p, downPoint) <= maxDistance && t - downTime <= maxDuration){
						// The reported position is the down point, not the lift point.
						listener.onTap(downPoint.x, downPoint.y);
					}	
				}
				break;
		}

		return GestureResponse.REJECT;
	}

}
