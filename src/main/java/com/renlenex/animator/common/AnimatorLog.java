/*
 * Routes log output to android.util.Log under a shared static tag or a caller-given one, with a
 * shared static switch that mutes the info and debug calls but never the error calls. Each method
 * returns Log's result, or 0 when muted.
 */
package com.renlenex.animator.common;

import android.util.Log;

@SuppressWarnings("unused")
public class AnimatorLog {
    public static String TAG = "sin";
    public static boolean enabled = true;


    public static int info(String message) {
        return enabled ? Log.i(TAG, message) : 0;
    }

    public static int infoWithTag(String tag, String message) {
        return enabled ? Log.i(tag, message) : 0;
    }

    /**
     * Concatenates the objects with no separator, so debug(t, "x=", 5) logs "x=5" and a null
     * element appears as "null".
     */
    public static int debug(String tag, Object... objects) {
        if (enabled) {
            StringBuilder builder = new StringBuilder();
            for (Object o : objects) {
                builder.append(o);
            }
            return Log.d(tag, builder.toString());
        } else {
            return 0;
        }
    }

    public static int error(String message) {
        return Log.e(TAG, message);
    }

    /**
     * Joins like debug, but always logs at error level under TAG.
     */
    public static int errorAll(Object... objects) {
        StringBuilder builder = new StringBuilder();
        for (Object o : objects) {
            builder.append(o);
        }
        return Log.e(TAG, builder.toString());
    }

    public static int error(String message, Throwable throwable) {
        return Log.e(TAG, message, throwable);
    }

    public static int errorWithTag(String tag, String message, Throwable throwable) {
        return Log.e(tag, message, throwable);
    }
}
