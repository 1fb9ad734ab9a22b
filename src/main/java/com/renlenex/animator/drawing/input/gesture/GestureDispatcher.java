/*
 * Sends MotionEvents to registered GestureHandlers and tracks which of them are active. Every
 * non-move event re-polls all handlers and keeps those answering ACCEPT. Move events go only to
 * the active handlers, and any that answer REJECT are dropped until the next non-move event.
 */
package com.renlenex.animator.drawing.input.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GestureDispatcher{

	/**
	 * Kept in registration order, which is the order handlers see each event.
	 */
	private List<GestureHandler> listeners = new LinkedList<GestureHandler>();
	private List<GestureHandler> activeListeners = new ArrayList<GestureHandler>();
	private List<GestureHandler> rejectedListeners = new ArrayList<GestureHandler>();

	public void addGesture(GestureHandler handler){
		listeners.add(handler);
	}

	public boolean onTouchEvent(MotionEvent event){
		switch(event.getActionMasked()){
			case MotionEvent.ACTION_MOVE:
				if(activeListeners.size() > 0){
					rejectedListeners.clear();
					for(GestureHandler t : activeListeners){
						GestureResponse response = t.handleEvent(event);
						if(response == GestureResponse.REJECT){
							rejectedListeners.add(t);
						}	
					}
					// Removal waits until after the loop, since removing from activeListeners
					// while iterating over it would throw ConcurrentModificationException.
					for(GestureHandler t : rejectedListeners){
						activeListeners.remove(t);
					}
				}
				break;

			default:
				updateActiveListeners(event);
				break;
		}
		return activeListeners.size() != 0;
	}

	private void updateActiveListeners(MotionEvent event){
		activeListeners.clear();
		for(GestureHandler t : listeners){
			GestureResponse response = t.handleEvent(event);
			if(response == GestureResponse.ACCEPT){
				activeListeners.add(t);
			}
		}
	}
}
