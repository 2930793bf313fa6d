/*
 * Runs one ad request off the main thread and reports the outcome to an AdResponseHandler on the
 * main thread. requestInBackground makes sure a default cookie handler exists and reads the URL
 * and optional parameter list from params. It then adds advertising-ID parameters, or a udid
 * parameter when none are available, and POSTs them through an RFMUrlConnection. When asked to, it
 * also parses the body into AdResponse objects. onPostExecute passes the raw body, the parsed
 * list, a timestamp, the task id and any error message to the handler. The active flag and
 * cancelTask work as in the parse task and stop delivery after cancellation.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 *  Helper class to execute ad request in background
 */
public class AdRequestTask extends AsyncTask<Object, Void, String> implements
        CancelableTask{

    private String userAgent;
    private WeakReference<Context> contextRef;
    private long taskId;
    private AdResponseHandler responseHandler;
    private RFMNetworkConnector networkConnector = null;
    private Boolean active = false;
    private final Object activeLock = new Object();
    private String errorMessage = null;
    private boolean shouldParse = false;

    private List<AdResponse> parsedResponses = null;

    public AdRequestTask(final AdResponseHandler aResponseHandler,
                         final String aUserAgent,
                         final WeakReference<Context> aContext,
                         final long aTaskId,
                         final boolean parseResponse){
        super();
        responseHandler = aResponseHandler;
        userAgent = aUserAgent;
        contextRef = aContext;
        taskId = aTaskId;
        shouldParse = parseResponse;
    }

    /**
     * Expects params[0] to be the request URL string and params[1] to be a List of Pair or null.
     */
    protected String requestInBackground(final Object... params){
        String adResponse = "";
        active = true;
        // Setup Cookie store before make any kind of http requests
        if (CookieHandler.getDefault() == null) {
            // Installs a process-wide CookieManager only when none is set, so cookies from
            // HttpURLConnection requests are kept between ad requests.
            CookieHandler.setDefault(new CookieManager());
        }
        CookieStore cookieStore = RFMUtils.getCookieStoreInstance();
        RFMUtils.getHttpContextInstance().setAttribute("http.cookie-store", cookieStore);

        String adRequestURL = (String) params[0];
        @SuppressWarnings("unchecked")
        List<Pair> adparameters = new ArrayList<Pair>();
        // A null URL or one shorter than two characters, such as "a", returns "" with errorMessage
        // set and skips parsing, so parsedResponses stays null.
        if (adRequestURL == null || adRequestURL.length() < 2) {
            errorMessage = "INVALID_REQUEST";
            return adResponse;
        }
        if(params[1] != null){
            // The caller's list is used as is, so the advertising or udid parameters added below
            // also appear in the caller's list.
            adparameters = (List<Pair>) params[1];
        }
        networkConnector = null;
        try {
            // Adding advertising ID params if it is there
            List<Pair> advertisingParams = null;
            try {
                // If fetching or converting the advertising info throws, the error is logged and
                // advertisingParams stays null, which triggers the udid fallback below.
                advertisingParams = RFMAdRequest.createAdvertisingInfoParams(
                        GooglePlayServicesTask.fetchAdvertisingInfo(contextRef.get()));
                if(advertisingParams != null && advertisingParams.size() > 0){
                    adparameters.addAll(advertisingParams);
                    if(RFMLog.canLogDebug()){
                        RFMLog.d("AdRequestTask", "adRequestStatus", "Advertizing Info will be sent with Ad request");
                    }
                }
            } catch (Exception e) {
            	RFMLog.e("AdRequestTask", "error", "Error while trying to get google advertisizing info," + e.getMessage());
            }
            try{
                // The device id is sent only when no advertising parameters were added, so at most
                // one of the two identifiers goes out.
                if(advertisingParams == null || advertisingParams.size() == 0) {
                    if(RFMLog.canLogInfo()){
                        RFMLog.i("AdRequestTask", "googleplayservices", "Google Advertizing Id not found, adding Device Id to AdRequest");
                    }
                    String deviceId = RFMUtils.fetchDeviceId(contextRef.get());
                    adparameters.add(new Pair("udid", deviceId));
                }   
            }catch (Exception e) {
                RFMLog.e("AdRequestTask", "error", "Error occurred while trying to get deviceId info, " + e.getMessage()+e.getCause());
            }
            networkConnector = new RFMUrlConnection(userAgent);
            String decodedURL = RFMUtils.decodeUrl(adRequestURL);
            // The parameters travel in the request body. A response code other than 200 or 201
            // yields null with errorMessage still null, so the handler cannot tell it from an
            // empty result by the message.
            adResponse = networkConnector.getHttpResponseForURL(decodedURL,
                    RFMNetworkConnector.HTTPMETHOD.POST, adparameters, userAgent);
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            RFMLog.e("AdRequestTask", "error", "Failed to request ad, could not establish network connection: " + e.getMessage());
            // On any failure the body becomes null and the exception's localized message becomes
            // the error reported to the handler.
            adResponse = null;
            errorMessage = e.getLocalizedMessage();
        }
        finally{
            // Runs on both success and failure, so the connection is always disconnected before
            // parsing starts.
            if(networkConnector != null){
                networkConnector.close();
            }
            networkConnector = null;
        }
        // Parsing happens here on the background thread, even for a null body. Exceptions are only
        // logged, leaving parsedResponses as it was.
        parseAdResponses(adResponse);
        return adResponse;
    }

    protected void deliverResponse(final String result){
        if (!active) {
            return;
        }
        Map<String , String> networkMetaData = new HashMap<>();
        // The timestamp is taken in milliseconds when the result is delivered on the main thread,
        // not when the response arrived.
        networkMetaData.put("NWRESPTIME", new Long(System.currentTimeMillis()).toString());
        if(responseHandler != null){
            responseHandler.processAdResponse(result, parsedResponses, networkMetaData, taskId,errorMessage);
        } else {
            if(RFMLog.canLogDebug()){
                RFMLog.d("AdRequestTask", "adRequest", "Failed to read response from RFM Server");
            }
        }
        // Clearing the handler and the flag means a second call delivers nothing.
        responseHandler = null;
        active = false;
    }

    /*
     *  (non-Javadoc)
     * @see com.syrodex.sdk.CancelableTask#cancelTask()
     */
    @Override
    public void cancelTask() {
        // cancel(false) does not interrupt a request already running. AsyncTask then skips
        // onPostExecute, and the cleared handler guards the remaining path.
        synchronized (activeLock) {
            active = false;
            responseHandler = null;
            try {
                if (!isCancelled()) {
                    cancel(false);
                }
            } catch (Exception e) {
                RFMLog.e("AdRequestTask", "error", "Failed to clean up Ad request tasks");
            }
        }
    }

    private void parseAdResponses(final String response){
        try {
            if (shouldParse) {
                parsedResponses = AdResponse.parseAdResponses(response);
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onPostExecute(String result) {
        deliverResponse(result);
    }

    @Override
    protected String doInBackground(Object... params) {
        return requestInBackground(params);
    }

}
