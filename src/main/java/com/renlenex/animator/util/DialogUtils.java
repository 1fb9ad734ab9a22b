package com.renlenex.animator.util;

import android.app.Activity;
import android.app.Dialog;

/**
 * This is the class that provides different Dialog show/hide methods
 *
 */
public class DialogUtils {

    /**
     * This method shows dialog safely. Dialog is shown only if activity is not
     * finished
     *
     * @param activity Activity on which the dialog is running
     * @param dialog   Dialog which is to shown
     */
    public static void showDialogSafely(Activity activity, final Dialog dialog) {
        // The activity must be non-null, since it is used before any null check.
        if (activity.isFinishing() || dialog == null || dialog.isShowing()) return;

        // show() runs after these checks, possibly later; any exception it throws is swallowed, so
        // callers never see a failure.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * This method hides dialog safely. Dialog is dismissed only if activity is not
     * finished
     *
     * @param activity Activity on which the dialog is running
     * @param dialog   Dialog which is to be dismissed
     */
    public static void dismissDialogSafely(Activity activity, final Dialog dialog) {
        if (activity == null || activity.isFinishing() || dialog == null || !dialog.isShowing())
            return;

        // As with show, any exception from dismiss() is swallowed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
    }
}
