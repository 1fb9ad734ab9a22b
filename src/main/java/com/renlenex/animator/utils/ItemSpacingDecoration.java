/*
 * Gives every RecyclerView item the same offset on all four sides, so neighbors end up 2 × spacing
 * apart while the outer edges get spacing: with 8 px, items are 16 px apart and 8 px from the
 * edges.
 */
package com.renlenex.animator.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the same gap on every side of each item.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    /**
     * @param spacing gap on each side of an item, in pixels
     */
    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
