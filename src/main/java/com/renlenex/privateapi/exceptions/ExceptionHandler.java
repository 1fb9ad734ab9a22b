/*
 * Installs a process-wide default uncaught-exception handler for all threads, skipping
 * installation when one of the same type is already present.
 */
package com.renlenex.privateapi.exceptions;

import android.content.Context;
import android.util.Log;

public class ExceptionHandler {

    public static final String TAG = ExceptionHandler.class.getName();
	
	public static boolean register(
			Context context,
			Class<? extends ExceptionActivityWrapper> exceptionsWrapperClass
			) {
		Log.i(TAG, "Registering default exceptions handler");
		// A null current handler fails the instanceof test below, so in that case a new handler is
		// installed.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (currentHandler != null) {
			Log.d(TAG, "current handler class=" + currentHandler.getClass().getName());
		}
		// do not register the handler twice
		if (!(currentHandler instanceof DefaultExceptionHandler)) {
			// register the exception handler
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(context, exceptionsWrapperClass));
		}
		// The result is false on every path, whether or not a handler was installed.
		return false;
	}
	
}
