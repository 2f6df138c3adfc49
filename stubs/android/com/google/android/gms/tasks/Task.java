/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): a finished task, with a
 * result or the exception it failed with. Listeners are called on the main looper.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            // This throws IllegalStateException here; a real failed task throws
            // RuntimeExecutionException.
            throw new IllegalStateException("the task failed", exception);
        }
        return result;
    }

    /**
     * The listener is bound to the activity: it is not called once the activity is destroyed.
     */
    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike here, the real task drops the listener once the activity stops.
                if (!activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }
}
