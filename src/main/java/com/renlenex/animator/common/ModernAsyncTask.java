/*
 * executeOnExecutor queues one Runnable that calls doInBackground and then posts onPostExecute to
 * a Handler on the main looper; the call itself returns at once, before either of them runs.
 */
package com.renlenex.animator.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A minimal AsyncTask: doInBackground runs on the executor given to executeOnExecutor, and its
 * result is handed to onPostExecute on the main thread.
 */
public abstract class ModernAsyncTask<Params, Progress, Result> {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params... params);

    protected abstract void onPostExecute(Result result);

    public final ModernAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, nothing is posted, so onPostExecute does not run for
                // that call.
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
