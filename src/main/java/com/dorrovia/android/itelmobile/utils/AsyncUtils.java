package com.dorrovia.android.itelmobile.utils;

import android.os.AsyncTask;

public final class AsyncUtils {

    /**
     * Runs the task on the shared thread pool, so several tasks run at once instead of one after
     * another. Null params are handed to the task as they are.
     */
    @SafeVarargs
    public static <P> void execute(final AsyncTask<P, ?, ?> task, final P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    private AsyncUtils() {
        // intentionally empty
    }
}
