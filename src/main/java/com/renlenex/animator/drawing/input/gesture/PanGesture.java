/*
 * Detects a one-finger pan for a PanListener. After ACTION_DOWN it waits until the finger is at
 * least threshold from the down point, then reports onPanStart at the down point. Each later move
 * sends onPanHistory for batched samples and then onPanMove, and onPanEnd comes on a lift or when
 * a second finger lands. It answers ACCEPT while pressed or dragging, so a GestureDispatcher keeps
 * feeding it moves.
 */
package com.renlenex.animator.drawing.input.gesture;

import android.view.MotionEvent;

import com.renlenex.animator.util.Geom;

import junit.framework.Assert;

public class PanGesture implements GestureHandler{

	public static interface PanListener{
		public void onPanStart(float x, float y);
		public void onPanMove(float x, float y);
		public void onPanHistory(float x, float y);
		public void onPanEnd(float x, float y);
	}

	private float startX;
	private float startY;
	private boolean dragging;
	private boolean pressed;
	/**
	 * Distance the finger must travel from the down point before a pan starts; setThreshold
	 * changes it for later moves.
	 */
	private float threshold = 20f;

	private PanListener listener;
	private boolean enabled = true;

	public PanGesture(PanListener listener){
		Assert.assertNotNull(listener);
		this.listener = listener;
	}

	public void setThreshold(float value){
		threshold = value;
	}

	@Override
	public GestureResponse handleEvent(MotionEvent event) {
		if(!enabled){
			return GestureResponse.REJECT;
		}

		int action = event.getActionMasked();
		int n = event.getPointerCount();
		int actionIndex = event.getActionIndex();
		float x = event.getX();
		float y = event.getY();

		switch(action){
			case MotionEvent.ACTION_DOWN:
				startX = x;
				startY = y;
				dragging = false;
				pressed = true;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_UP:
				// A second finger down ends the pan like a lift, and clearing pressed makes the
				// handler answer REJECT until a pointer-up leaves one finger.
				if(dragging){
					dragging = false;
					listener.onPanEnd(x, y);
				}
				pressed = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if(dragging){
					// Older samples batched into this event are reported in order before the
					// current position.
					int size = event.getHistorySize();
					if(size > 0){
						for(int i = 0; i < size; i++){
							listener.onPanHistory(event.getHistoricalX(i), event.getHistoricalY(i));
						}
					}
					listener.onPanMove(x, y);						
				}else if(pressed){
					if(Geom.distanceXY(startX, 
							startY, 
							x, 
							y) >= threshold){
						dragging = true;
						listener.onPanStart(startX, startY);
						listener.onPanMove(x, y);						
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if(n == 2){
					// With two fingers, 1 - actionIndex is the finger that stays (index 0 lifting
					// gives 1, index 1 gives 0), and the pan is re-armed from its position.
					int pointer = 1 - actionIndex;
					startX = event.getX(pointer);
					startY = event.getY(pointer);
					dragging = false;
					pressed = true;	
				}
				break;
		}

		return (dragging || pressed) ? GestureResponse.ACCEPT : GestureResponse.REJECT;
	}
}
