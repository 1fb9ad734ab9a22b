/*
 * Turns an uncaught exception into a crash screen. It logs the throwable, starts the given
 * ExceptionActivityWrapper subclass with the throwable attached, and then kills its own process.
 * The context and the activity class are fixed at construction, so the handler keeps no other
 * state.
 */
package com.renlenex.privateapi.exceptions;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

/**
 * Process default handler for uncaught exceptions. It opens the crash activity with the
 * Throwable under Constants.EXCEPTION and then ends the crashed process, so the activity starts
 * in a fresh one.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = DefaultExceptionHandler.class.getName();

    private final Context context;
    private final Class<? extends ExceptionActivityWrapper> exceptionsWrapperClass;

    public DefaultExceptionHandler(Context context, Class<? extends ExceptionActivityWrapper> exceptionsWrapperClass) {
        // The application context outlives any activity that was showing when the crash happened.
        this.context = context.getApplicationContext();
        this.exceptionsWrapperClass = exceptionsWrapperClass;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Logging comes first, so the crash is recorded even if starting the activity throws.
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        Intent intent = new Intent(context, exceptionsWrapperClass);
        // Throwable is Serializable, so the Serializable overload of putExtra carries it to the
        // crash activity.
        intent.putExtra(Constants.EXCEPTION, throwable);
        // Started from a non-activity context, so it needs a task of its own; the old task is
        // cleared because its activities belong to the crashed process.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // startActivity only hands the launch to the system, so the activity still starts after
        // this process is gone.
        Process.killProcess(Process.myPid());
    }
}
