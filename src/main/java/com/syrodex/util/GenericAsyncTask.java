/*
 * Runs one HTTP GET request on a background thread and hands the response body to a
 * TaskResponseHandler on the UI thread. The first parameter is the URL and an optional second is a
 * list passed to the connection as post data values. Failures are recorded in errorMessage and
 * delivered together with the URL and result. cancelTask drops the handler, so a cancelled task
 * reports nothing when it finishes.
 */
package com.syrodex.util;

import android.os.AsyncTask;
import android.util.Log;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.CancelableTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * GenericAsyncTask 
 * 
 * GenericTask to launch the URL's in background process
 *
 */
public class GenericAsyncTask extends AsyncTask<Object, Void, String> implements CancelableTask {
	
	/**
	 * Receives (url, result, error); it is cleared after one notification or by cancelTask, so it
	 * gets at most one callback.
	 */
	private TaskResponseHandler responseHandler;
	private Boolean running = false; 
	private final Object runningLock = new Object();
	private String  errorMessage = null;
	private String url = null;
	private RFMUrlConnection connection = null;
	
	
	public GenericAsyncTask(TaskResponseHandler handler) {
		responseHandler = handler;
	}
	
	@Override
	protected String doInBackground(Object[] params) {
        return loadUrl(params);		
	}
	
	/**
	 * launch URL on background thread and send response back to parent
	 * @param params url parameters
	 * @return urlResponse http response of the url specified in params
	 */
	protected String loadUrl(Object[] params) {
		// Starts as an empty string, so a null or empty params array returns "" rather than null;
		// only a thrown exception makes the result null.
		String urlResponse = new String();
		if (null != params && params.length != 0) {
			url = (String)params[0];
			running = true;
        	List postDataValues = new ArrayList();
			   // The list is read only when exactly two params are given; with any other count
			   // postDataValues stays an empty list.
			   if(params.length == 2 && params[1] != null) {
				   if(RFMLog.canLogVerbose()){
					   Log.v("GenericAsyncTask","URL, "+this.url+" Params length = "+params.length);
					   Log.v("GenericAsyncTask"," Params Second param,"+params[1]);
				   }
				   postDataValues = (List) params[1];
			   }
			
        	// A null or empty URL returns "" with errorMessage INVALID_REQUEST and never opens a
        	// connection.
        	if(null == url || url.length() == 0){
        		this.errorMessage = "INVALID_REQUEST";
        		return urlResponse;
        	}   
        	
        	connection = null;
        	try{
        		
        		 connection = new RFMUrlConnection(null);
        		 // The url field keeps the decoded form, and that is the URL later reported to the
        		 // handler.
        		 url = RFMUtils.decodeUrl(this.url);
        		 urlResponse = connection.getHttpResponseForURL(url, RFMNetworkConnector.HTTPMETHOD.GET, postDataValues,null);
        	}catch(Exception e){
        		e.printStackTrace();
        		urlResponse = null;
        		this.errorMessage = e.getMessage();
        	}finally{
        		if(connection != null) {
        			connection.close();
        			connection = null;
        		}
        	} 
	    }
		return urlResponse;
	}

	protected void onPostExecute(final String result) {
		notifyHandler(result);
	}
	
	/**
	 * Runs on the UI thread via onPostExecute; because the handler is nulled afterwards, a second
	 * call only logs.
	 */
	protected void notifyHandler(final String result) {
		if(responseHandler != null) {
			responseHandler.onTaskCompleted(this.url, result, errorMessage);
		} else {
			if(RFMLog.canLogInfo()){
				Log.i("GenericAsyncTask","ResponseHandler in not available");
			}
		}
		responseHandler = null;
	}
	
	@Override
	public void cancelTask() {
		// Clears the handler and error under the lock; since notifyHandler checks the handler, a
		// task cancelled before it completes delivers nothing.
		synchronized(runningLock) {
			this.running = false;
			this.responseHandler = null;
			this.errorMessage = null;
		}
	}
}
