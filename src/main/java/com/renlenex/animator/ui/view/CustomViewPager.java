/*
 * ViewPager that, while pagingEnabled is false, neither intercepts touches nor handles them
 * itself, so drags reach the page content and never swipe between pages.
 */
package com.renlenex.animator.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off. The pages keep their own touches,
 * and pages can still be changed from code.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Starts true, so the pager behaves like a plain ViewPager until it is disabled.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so while paging is disabled the superclass never sees the event
        // and never takes the gesture from the page.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false also leaves unconsumed any touch that reaches the pager directly.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
