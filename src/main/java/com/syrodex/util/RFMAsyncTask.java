package com.syrodex.util;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Starts AsyncTasks on the shared thread pool, so SDK tasks run in parallel on every API level.
 */
public class RFMAsyncTask {

	/**
	 * Before Honeycomb execute() already runs tasks in parallel; from Honeycomb on it runs them
	 * one after another, so the thread pool executor is named there.
	 */
	@SafeVarargs
	public static <Params> void executeOnExecutor(AsyncTask<Params, ?, ?> task, Params... params) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(params);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}
}
