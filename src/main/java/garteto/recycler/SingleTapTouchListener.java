/*
 * RecyclerView touch listener that reports a tap on an item and then claims the touch stream,
 * unlike ItemClickTouchListener, which lets the touch pass on.
 */
package garteto.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SingleTapTouchListener implements RecyclerView.OnItemTouchListener {
    private ItemClickCallback clickListener;
    private GestureDetector gestureDetector;

    public SingleTapTouchListener(Context context, ItemClickCallback clickListener) {
        this.clickListener = clickListener;
        gestureDetector =
                new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        boolean result = false;
        if (childView != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onItemClick(childView, rv.getChildPosition(childView));
            // Returning true on the tap's up event hands the rest of the stream to onTouchEvent,
            // which ignores it, and the child view receives a cancel instead of the up, so its own
            // click handling does not fire.
            result = true;
        }
        return result;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }


    public interface ItemClickCallback {
        void onItemClick(View view, int position);
    }
}
