/*
 * Thin wrappers over android.util.Log that stay silent unless Logger.enabled is true.
 */
package garteto.util;

import android.util.Log;

/**
 * Tagged logging switched by Logger.enabled, the same switch as Logger's debug output.
 */
public class LogUtils {

    public static int info(String tag, String message) {
        // Returns 0 when logging is off, otherwise the byte count Log reports.
        return Logger.enabled ? Log.i(tag, message) : 0;
    }

    public static int debug(String tag, String message) {
        return Logger.enabled ? Log.d(tag, message) : 0;
    }

    public static int warn(String tag, String message) {
        return Logger.enabled ? Log.w(tag, message) : 0;
    }
}
