/*
 * A LinearLayoutManager that reports horizontal scrolling as possible whatever orientation it was
 * given, so RecyclerView accepts horizontal scroll requests.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class PagerManager extends LinearLayoutManager {
    public PagerManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }
}
