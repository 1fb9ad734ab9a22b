package com.renlenex.animator.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastHelper {

    /**
     * Builds the centered toast; the caller still has to call show() on the returned object.
     */
    public static Toast makeToast(String message, Context context, int duration) {
        return createCenteredToast(message, context, duration);
    }

    private static Toast createCenteredToast(String message, Context context, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

}
