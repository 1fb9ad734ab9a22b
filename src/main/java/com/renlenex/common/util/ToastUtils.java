/*
 * Builds toasts centered on screen with zero offsets and returns them without showing them, so the
 * caller must call show().
 */
package com.renlenex.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static Toast makeToast(final String message, final Context context, final int duration) {
        return createToast(message, context, duration);
    }

    private static Toast createToast(String message, Context context, int duration) {
        final Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}
