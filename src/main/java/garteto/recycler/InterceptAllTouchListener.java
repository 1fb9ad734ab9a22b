/*
 * Touch listener that claims every touch on a RecyclerView and drops it, so neither the list nor
 * its items respond while it is attached.
 */
package garteto.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public class InterceptAllTouchListener implements RecyclerView.OnItemTouchListener {

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
