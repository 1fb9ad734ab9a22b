/*
 * Installs the app's crash handling by passing the context and the crash activity class to
 * ExceptionHandler.register; init itself keeps no state and does nothing else.
 */
package com.renlenex.animator.exceptions;

import android.content.Context;

import com.renlenex.privateapi.exceptions.ExceptionActivityWrapper;
import com.renlenex.privateapi.exceptions.ExceptionHandler;

/**
 * Installs the crash handler of the app: an uncaught exception opens the given crash activity
 * with the Throwable.
 */
public class ExceptionReporter {

    public static void init(Context context, Class<? extends ExceptionActivityWrapper> reportActivityClass) {
        ExceptionHandler.register(context, reportActivityClass);
    }
}
