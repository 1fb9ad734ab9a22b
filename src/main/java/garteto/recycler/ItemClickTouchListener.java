/*
 * RecyclerView touch listener that reports taps on items to a click listener without consuming the
 * touch, so scrolling and the child views still receive the events. Its GestureDetector overrides
 * only onSingleTapUp, so onTouchEvent returns true on the up event that ends a tap, and that is
 * when the item under the finger is reported.
 */
package garteto.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener clickListener;

    private OnItemLongClickListener longPressListener;

    GestureDetector gestureDetector;


    public ItemClickTouchListener(Context context, OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        // Because only onSingleTapUp returns true, onTouchEvent is true just for the final event
        // of a tap, not for scrolls, flings or long presses.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The item is found from the event coordinates; a touch on empty space returns null and is
        // ignored.
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        if (childView != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onItemClick(childView, rv.getChildPosition(childView));
        }
        if (childView != null && longPressListener != null && gestureDetector.onTouchEvent(e)) {
            longPressListener.onItemLongPress(e, childView, rv.getChildPosition(childView));
        }
        // Returning false leaves the gesture with the RecyclerView, so this listener's
        // onTouchEvent is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }


    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongPress(MotionEvent e, View child, int position);
    }
}
