/*
 * A static field that init sets and getContext reads; the latest init call wins.
 */
package com.renlenex.animator.common;

import android.content.Context;

/**
 * Holds the application context for drawing code that has no view or activity at hand. init must
 * run before such code, which is why the editor calls it before super.onCreate recreates its
 * fragments.
 */
public class RenlenexContext {

    private static Context context;

    /**
     * Keeps the application context of the given one, so no activity is retained.
     */
    public static void init(Context context) {
        // The argument must not be null, since getApplicationContext is called on it.
        RenlenexContext.context = context.getApplicationContext();
    }

    /**
     * Null until init has run.
     */
    public static Context getContext() {
        return context;
    }
}
