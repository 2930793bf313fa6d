/*
 * Parses a JSON payload into a list of AdResponse objects off the main thread and hands the list
 * to an AdParseTaskHandler on the main thread. AsyncTask calls doInBackground, which calls
 * parseInBackground, then onPostExecute, which calls deliverResult. The active flag is raised when
 * parsing starts and cleared by delivery or by cancelTask, and deliverResult returns early when it
 * is down. cancelTask also drops the handler and the stored JSON, so a cancelled task reports
 * nothing.
 */
package com.syrodex.sdk;

import android.os.AsyncTask;

import com.syrodex.util.RFMLog;

import java.util.List;

/**
 *  Helper class to parse given JSONData in background
 */
public class AdParseAsyncTask extends AsyncTask<Object, String, List<AdResponse>> implements CancelableTask {

    private AdParseTaskHandler taskHandler;
    private long taskId;
    private String jsonData;

    /**
     * Stays false until parsing starts, so a task that never ran in the background delivers
     * nothing.
     */
    private Boolean active = false;
    private final Object lock = new Object();

    AdParseAsyncTask(final long aTaskId, final AdParseTaskHandler handler){
        super();
        taskId = aTaskId;
        taskHandler = handler;
    }
    protected List<AdResponse> parseInBackground(final Object... params) {
        synchronized (lock) {
            active = true;
        }
        List<AdResponse> parsedAdResponses = null;
        try {
            // With no params or a null first param the result stays null, and the handler is still
            // called with null responses.
            if (params != null && params.length > 0 && params[0] != null) {
                final String data = params[0].toString();
                synchronized (lock) {
                    jsonData = data;
                }
                // Any exception from parsing is caught below and only logged, so the handler
                // receives null rather than an error.
                parsedAdResponses = AdResponse.parseAdResponses(data);
            }
        } catch (Exception e){
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            } else {
                if(RFMLog.canLogDebug()){
                    RFMLog.d("AdParseAsyncTask", "adRequestStatus", "Failed to parse json data ");
                }
            }
        }
        return parsedAdResponses;
    }

    protected void deliverResult(final List<AdResponse> responses) {
        if (!active) {
            return;
        }
        try {
            if (taskHandler != null){
                // The raw JSON is passed along with the parsed list so the handler can keep both;
                // the last argument is always null here.
                taskHandler.onParseComplete(taskId, jsonData, responses, null);
            }
        } catch (Exception e){
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            } else {
                if(RFMLog.canLogDebug()){
                    RFMLog.d("AdParseAsyncTask", "adRequestStatus","Failed to send parsed json data to Ad manager");
                }
            }
        }
        // Clearing the handler and the flag makes delivery one-shot for this task.
        synchronized (lock) {
            taskHandler = null;
            active = false;
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.syrodex.sdk.CancelableTask#cancelTask()
     */
    @Override
    public void cancelTask() {

        synchronized (lock) {
            active = false;
            taskHandler = null;
            jsonData = null;
            try {
                if (!isCancelled()) {
                    cancel(false);
                }
            } catch (Exception e) {
                RFMLog.e("AdParseAsyncTask", "error", "Failed to clean up Ad response parsing task");
            }
        }
    }

    @Override
    protected void onPostExecute(List<AdResponse> result) {
        deliverResult(result);
    }

    @Override
    protected List<AdResponse> doInBackground(Object... params) {
        return parseInBackground(params);
    }
}
