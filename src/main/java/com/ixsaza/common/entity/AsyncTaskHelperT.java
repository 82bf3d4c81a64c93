/*
 * Starts any AsyncTask on the shared thread-pool executor so tasks can run in parallel, and logs
 * any exception thrown while starting it instead of propagating it.
 */
package com.ixsaza.common.entity;

import android.os.AsyncTask;

import com.ixsaza.leicaair.utils.LMSLog;

public class AsyncTaskHelperT {
    public static <Params, Progress, Result>
    void executeOnPool(AsyncTask<Params, Progress, Result> task, Params... params) {
        try {
            // Rejection by the executor is logged instead of thrown.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (Exception e) {
            LMSLog.e(e.toString());
        }
    }
}
