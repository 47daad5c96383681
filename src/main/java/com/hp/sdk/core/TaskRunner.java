/*
 * Starts AsyncTasks on THREAD_POOL_EXECUTOR so that several run at once instead of one after
 * another.
 */
package com.hp.sdk.core;

import android.os.AsyncTask;

/**
 * Runs discovery tasks in parallel on the shared AsyncTask pool.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
