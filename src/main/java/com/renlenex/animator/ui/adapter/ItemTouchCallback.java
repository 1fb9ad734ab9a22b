/*
 * Position-based adapter operations for moving, removing and selecting rows; FrameAdapter
 * implements them.
 */
package com.renlenex.animator.ui.adapter;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchCallback {
    boolean moveItem(int fromPosition,int toPosition);
    void dismissItem(int position);
    void bindItem(RecyclerView.ViewHolder viewHolder, int position);
}
