/*
 * Forwards dp conversion and toasts to helper classes, so the drawing and selection code needs
 * only this class.
 */
package com.renlenex.animator.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Density conversion and short user messages for the drawing and selection code.
 */
public class DensityUtils {

    /**
     * dp to pixels by densityDpi / 160: at 480 dpi, 10 dp gives 30 px.
     */
    public static float dpToPx(float dp, Context context) {
        // The full package name is needed because the helper has the same simple name as this
        // class.
        return garteto.an.DensityUtils.dpToPixels(dp, context);
    }

    /**
     * Shows the message in a long toast centred on the screen.
     */
    public static void showMessage(Context context, String message) {
        ToastHelper.makeToast(message, context, Toast.LENGTH_LONG).show();
    }
}
