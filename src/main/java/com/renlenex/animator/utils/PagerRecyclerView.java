/*
 * A RecyclerView that replaces fling momentum with one smooth scroll, which snaps a child to an
 * edge chosen by the fling direction. Both offset methods read the current display width and look
 * up the child at a fixed height.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class PagerRecyclerView extends RecyclerView {
    private int proportion;

    public PagerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PagerRecyclerView(Context context) {
        super(context);
    }

    public PagerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProportion(int proportion) {
        this.proportion = proportion;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Only the sign of velocityX matters. Returning true reports the fling as handled even
        // when the offset is 0 because no child was found.
        smoothScrollBy(velocityX > 0 ? leftSnapOffset() : rightSnapOffset(), 0);
        return true;
    }

    private int screenWidth;

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int leftSnapOffset() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        View v = findChildViewUnder(screenWidth, 135.0f);
        return v != null ? v.getLeft() : 0;
    }

    /**
     * With a 1080 px screen and a child whose right edge is at 700, this returns -380, scrolling
     * back until that edge meets the screen's right side.
     */
    public int rightSnapOffset() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        View v = findChildViewUnder(15.0f, 135.0f);
        return v != null ? -(screenWidth - v.getRight()) : 0;
    }
}
