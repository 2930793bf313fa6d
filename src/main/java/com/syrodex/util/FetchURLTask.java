package com.syrodex.util;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;

/**
 * Fires one URL (tracking, impression, click) with a GET. It is a Runnable for the SDK's
 * executor service; the handler, when one is given, hears the result on that executor's thread.
 */
public class FetchURLTask implements Runnable {

	private String url;
	private String userAgent;
	private TaskResponseHandler responseHandler;

	public FetchURLTask(String url, String userAgent, TaskResponseHandler handler) {
		this.url = url;
		this.userAgent = userAgent;
		this.responseHandler = handler;
	}

	@Override
	public void run() {
		String response = null;
		String errorMessage = null;
		RFMUrlConnection connection = null;
		try {
			connection = new RFMUrlConnection(userAgent);
			response = connection.getHttpResponseForURL(url, RFMNetworkConnector.HTTPMETHOD.GET, null, userAgent);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			// Only a failed request is an error; an answer without a body (e.g. 204) is not.
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		if (RFMLog.canLogDebug()) {
			RFMLog.d("FetchURLTask", "adTracking", "Fired URL " + url + (errorMessage == null ? "" : ", error = " + errorMessage));
		}
		if (responseHandler != null) {
			responseHandler.onTaskCompleted(url, response, errorMessage);
		}
	}
}
