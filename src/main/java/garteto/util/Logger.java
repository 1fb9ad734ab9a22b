/*
 * Static wrapper over android.util.Log that joins varargs into a single message. Debug output can
 * be switched off through enabled, while error output is always written under the shared tag.
 */
package garteto.util;

import android.util.Log;

public class Logger {
    public static String tag = "sin";
    public static boolean enabled = true;

    public static int debug(String message) {
        // Returns 0 when logging is disabled, otherwise whatever Log.d returns.
        int res = 0;
        if (enabled) {
            res = Log.d(tag, message);
        }
        return res;
    }

    /**
     * Uses the given tag instead of the shared one; parts are joined with no separator, so ("a",
     * 1) logs a1.
     */
    public static int debug(String tag, Object... message) {
        int res = 0;
        if (enabled) {
            StringBuilder out = new StringBuilder();
            for (Object obj : message) {
                out.append(obj);
            }
            res = Log.d(tag, out.toString());
        }
        return res;
    }

    public static int error(String message) {
        return Log.e(tag, message);
    }

    /**
     * Each part is appended through toString and null appears as null; an exception passed alone
     * logs only its toString, without a stack trace.
     */
    public static int error(Object... message) {
        StringBuilder out = new StringBuilder();
        for (Object obj : message) {
            out.append(obj);
        }
        return Log.e(tag, out.toString());
    }
}
