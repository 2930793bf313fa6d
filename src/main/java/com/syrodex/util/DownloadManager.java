package com.syrodex.util;

/**
 * Fetches URLs on the SDK's executor service.
 *
 */
public class DownloadManager {
	/**
	 * Tag used for every log line from this class.
	 */
	private static String logTag = "DownloadManager";
	
	/**
	 * Submits a task that fetches the given URL.
	 * @param urlToFire URL to fetch
	 * @param listener Handler for the task's response
	 */
	public static void cache(String urlToFire, TaskResponseHandler listener) {
    	if(RFMLog.canLogDebug()){
    		RFMLog.d(logTag, "adTracking", ""+urlToFire);
    	}

    	// The fetch runs later on the shared executor, and this method returns before it finishes.
    	FetchURLTask rfmFetchURLTask = new FetchURLTask(urlToFire, null,listener);
        try {
        	RFMExecutorService.instance().getExecutorService().submit(rfmFetchURLTask);
        } catch (Exception e) {
        	// A failed submit is only logged here. The listener is not invoked from this method.
        	RFMLog.e(logTag, "adTracking", "Failed to firing tracking URLs" + e.getMessage() + e.getCause());
        }
	}
	
}
