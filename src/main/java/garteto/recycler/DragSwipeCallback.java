/*
 * ItemTouchHelper callback that forwards drag moves, swipes and selection changes of RecyclerView
 * items to an ItemTouchCallback adapter, which does the actual reordering, dismissal and
 * highlighting. Swipe-on-touch is off, so users can only drag, and only after a long press unless
 * setLongPressDragEnabled(false) is called.
 */
package garteto.recycler;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.renlenex.animator.ui.adapter.ItemTouchCallback;

public class DragSwipeCallback extends ItemTouchHelper.Callback {
    private final ItemTouchCallback adapter;
    private boolean dragEnabled;
    /**
     * Read by ItemTouchHelper each time it decides whether a long press should start a drag.
     */
    private boolean longPressDragEnabled;

    public DragSwipeCallback(ItemTouchCallback adapter) {
        this.adapter = adapter;
        this.dragEnabled = true;
        this.longPressDragEnabled = true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The first argument is the drag directions and the second the swipe directions: items
        // drag horizontally, and vertical swipes never start from touch because
        // isItemViewSwipeEnabled returns false.
        return makeMovementFlags(ItemTouchHelper.START | ItemTouchHelper.END, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // The adapter's boolean tells ItemTouchHelper whether the item actually moved; true makes
        // it go on to report the move.
        return adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        this.longPressDragEnabled = enabled;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Reached only when a swipe is started in code with startSwipe, since swipe-on-touch is
        // disabled.
        adapter.dismissItem(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Runs after super so the adapter sees the new state; when a drag ends, the state is
        // ACTION_STATE_IDLE and viewHolder can be null, so bindItem must accept null.
        adapter.bindItem(viewHolder, actionState);
    }

    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
    }
}
