/*
 * Follows two fingers at once for a TwoFingerListener, reporting start, move and end with both
 * positions. A second finger down activates it, moves are reported while it is active, and going
 * back to one finger ends it with a REJECT answer. With three or more fingers, lifting a tracked
 * finger ends the pair and starts a new one using an untracked finger. ACTION_DOWN answers REJECT,
 * so a GestureDispatcher takes this handler back only at the next pointer-down, when all handlers
 * are re-polled.
 */
package com.renlenex.animator.drawing.input.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TwoFingerGesture implements GestureHandler{

	private boolean active;
	/**
	 * Despite the names these hold pointer ids, looked up with findPointerIndex; -1 marks no
	 * secondary pointer.
	 */
	private int primaryIndex;
	private int secondaryIndex;
	private PointF firstPoint = new PointF();
	private PointF secondPoint = new PointF();
	private TwoFingerListener listener;

	private boolean enabled = true;
	
	public static interface TwoFingerListener{
		public void onTwoFingerStart(float x1, float y1, float x2, float y2);
		public void onTwoFingerMove(float x1, float y1, float x2, float y2);
		public void onTwoFingerEnd(float x1, float y1, float x2, float y2);
	}

	public TwoFingerGesture(TwoFingerListener listener) {
		assert listener != null;
		this.listener = listener;
	}

	@Override
	public GestureResponse handleEvent(MotionEvent event) {
		if(!enabled){
			return GestureResponse.REJECT;
		}
		int action = event.getActionMasked();
		int count = event.getPointerCount();
		// Id of the pointer going down or up in this event; for a move it is the id at index 0.
		int currentIndex = event.getPointerId(event.getActionIndex());

		switch(action){
			case MotionEvent.ACTION_DOWN:
				primaryIndex = currentIndex;
				secondaryIndex = -1;
				return GestureResponse.REJECT;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the first extra finger is recorded; any later finger down sends
				// onTwoFingerStart again for the current pair.
				if(secondaryIndex == -1){
					secondaryIndex = currentIndex;
				}
				updatePoints(event);
				listener.onTwoFingerStart(firstPoint.x,
						firstPoint.y, 
						secondPoint.x, 
						secondPoint.y);
				active = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if(active){
					updatePoints(event);
					listener.onTwoFingerMove(firstPoint.x,
							firstPoint.y, 
							secondPoint.x, 
							secondPoint.y);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// The event still contains the lifting pointer, so the end report uses both
				// fingers' last positions.
				if(count == 2){
					updatePoints(event);
					if(active){
						active = false;
						listener.onTwoFingerEnd(firstPoint.x,
								firstPoint.y, 
								secondPoint.x, 
								secondPoint.y);
					}
					secondaryIndex = -1;
					return GestureResponse.REJECT;
				}else{
					// A lifted finger that is neither tracked id produces no callbacks.
					if(primaryIndex == currentIndex){//lifted finger is primary
						updatePoints(event);
						listener.onTwoFingerEnd(firstPoint.x,
								firstPoint.y, 
								secondPoint.x, 
								secondPoint.y);
						// Example: ids 0, 1 and 2 with primary 0 and secondary 1; lifting 0 makes
						// 2 the new primary, and the pair restarts as 2 and 1.
						primaryIndex = findFreePointer(event, primaryIndex, secondaryIndex);
						updatePoints(event);
						listener.onTwoFingerStart(firstPoint.x,
								firstPoint.y, 
								secondPoint.x, 
								secondPoint.y);
					}else if(secondaryIndex == currentIndex){//lifted finger is secondary
						updatePoints(event);
						listener.onTwoFingerEnd(firstPoint.x,
								firstPoint.y, 
								secondPoint.x, 
								secondPoint.y);
						secondaryIndex = findFreePointer(event, primaryIndex, secondaryIndex);
						updatePoints(event);
						listener.onTwoFingerStart(firstPoint.x,
								firstPoint.y, 
								secondPoint.x, 
								secondPoint.y);
					}
				}
				break;
		}
		return (active) ? (GestureResponse.ACCEPT) : (GestureResponse.REJECT);
	}

	// Returns the id of the last pointer not in the excluded list, or -1.
	private int findFreePointer(MotionEvent event, int... excluded){
		// With no exclusions the result is simply the last pointer id in the event.
		int pointer = -1;
		int count = event.getPointerCount();
		for(int i = 0; i < count; i++){
			int id = event.getPointerId(i);
			boolean busy = true;
			for(int excludedId : excluded){
				if(id == excludedId){
					busy = false;
					break;
				}
			}
			if(busy){
				pointer = id;
			}
		}
		return pointer;
	}

	/**
	 * Repairs the tracked ids before each read. A missing or -1 primary becomes the last pointer,
	 * and a secondary that is missing, -1 or equal to primary becomes the last pointer other than
	 * primary.
	 */
	private void updatePointers(MotionEvent event){
		if(primaryIndex == -1 || event.findPointerIndex(primaryIndex) == -1){
			primaryIndex = findFreePointer(event);
		}
		if(secondaryIndex == -1 || event.findPointerIndex(secondaryIndex) == -1 
				|| secondaryIndex == primaryIndex){
			secondaryIndex = findFreePointer(event, primaryIndex);
		}
	}

	/**
	 * Converts both ids to indexes in this event and copies their positions into the shared
	 * firstPoint and secondPoint.
	 */
	private void updatePoints(MotionEvent event){
		updatePointers(event);
		int i1 = event.findPointerIndex(primaryIndex);
		int i2 = event.findPointerIndex(secondaryIndex);
		firstPoint.set(event.getX(i1), event.getY(i1));
		secondPoint.set(event.getX(i2), event.getY(i2));
	}
	
}
