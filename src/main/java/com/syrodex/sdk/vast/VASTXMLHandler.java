/*
 * Resolves a VAST document into one VASTXMLInfo, following wrapper redirects, and reports it once
 * to a VASTXMLHandlerListener. VASTXMLParsingTask parses the initial XML in the background.
 * handleVast then merges each level's impressions, video clicks and linear tracking events into
 * the shared vastXmlInfo. A wrapper level starts a WrapperRedirectTask that fetches its ad tag URI
 * and feeds the response back through parseVastXml into handleVast. An InLine level ends the
 * chain, and onSuccess fires with the redirect count. Failures at any stage go to onError, and
 * TriggerTrackingTask separately fires tracking URLs and only logs errors.
 */
package com.syrodex.sdk.vast;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.vast.elements.InLine;
import com.syrodex.sdk.vast.elements.TrackingEvents;
import com.syrodex.sdk.vast.elements.VAST;
import com.syrodex.sdk.vast.elements.VideoClicks;
import com.syrodex.sdk.vast.elements.Wrapper;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class handles parsing of a vast xml and follow VASTAdTag Url
 */
public class VASTXMLHandler {
    /**
     * Number of wrapper fetches allowed per handler; the redirect task started as fetch number six
     * is cancelled.
     */
    public static final int WRAPPER_REDIRECT_THRESHOLD= 5;
    public interface VASTXMLParserListener{
        public void onError(String error);
        public void onSuccess(VAST vast);
    }
    public interface VASTXMLHandlerListener {
        public void onError(String error);
        public void onSuccess(VASTXMLInfo vastXmlInfo);
    }

    private VASTXMLHandlerListener listener;
    /**
     * Created once per handler and never reset. Every level of a wrapper chain appends to it, so a
     * second extractVastInBackground call on the same handler adds to the first chain's data.
     */
    private VASTXMLInfo vastXmlInfo;
    private WrapperRedirectTask wrapperRedirectTask;

    /**
     * Counts the wrapper fetches started so far; it is incremented on the main thread in
     * onPreExecute and reported with the final result.
     */
    private int redirectCount;
    private String logTag = "VASTXMLHandler";

    public VASTXMLHandler(@NonNull VASTXMLHandlerListener listener) {
        this.listener = listener;
        vastXmlInfo = new VASTXMLInfo();
        redirectCount = 0;
    }




    /**
     * Parse failures reach the listener through onError. A successful parse continues in
     * handleVast on the main thread, after the task's onPostExecute.
     */
    public void extractVastInBackground(@NonNull String vast, final String userAgent) {
        RFMAsyncTask.executeOnExecutor(new VASTXMLParsingTask(new VASTXMLParserListener() {
            @Override
            public void onError(String error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onSuccess(VAST outVast) {
                if (outVast != null) {
                    handleVast(outVast, userAgent);
                }
            }
        }), new String[]{vast});
    }

    private void parseVastXml(String xmlData, String userAgent) {
        handleVast(new VAST(xmlData), userAgent);
    }

    /**
     * Runs once per level of the chain, outermost first. A missing Ad reports an error and stops.
     */
    private void handleVast(VAST vast, String userAgent) {

        List impressions = null;
        VideoClicks videoClicks = null;
        TrackingEvents linearTrackingEvents = null;
        if(vast.getAd() == null){
            //This shouldn't happen; all ads should contain either an InLine or a Wrapper
            notifyError("No Ad available from VAST XML");
            return;
        }

        boolean isLast;
        if (vast.getAd().isWrapper()) {
            isLast = false;
            Wrapper wrapper = vast.getAd().getWrapper();
            impressions = wrapper.getImpressions();
            videoClicks = wrapper.getLinearCreativeVideoClicks();
            linearTrackingEvents = wrapper.getLinearCreativeTrackingEvents();
            String vastAdTagUri = wrapper.getVASTAdTagUri();
            wrapperRedirectTask = new WrapperRedirectTask();
            // The fetch runs asynchronously, so this level's trackers are still added below before
            // the next level is parsed, keeping outer levels first in each list.
            RFMAsyncTask.executeOnExecutor(wrapperRedirectTask, new String[]{vastAdTagUri, userAgent});
        } else {
            isLast = true;
            InLine inlinevast = vast.getAd().getInLine();
            // An InLine level ends the chain. Its InLine is stored even when null, and success is
            // still reported in that case.
            vastXmlInfo.setInLine(inlinevast);
            if (inlinevast != null) {
                impressions = inlinevast.getImpressions();
                videoClicks = inlinevast.getLinearCreativeVideoClicks();
                linearTrackingEvents = inlinevast.getLinearCreativeTrackingEvents();
            }
        }

        if (impressions != null) {
            vastXmlInfo.addImpressions(impressions);
        }
        if (videoClicks != null) {
            vastXmlInfo.addVideoClicks(videoClicks);
        }
        if (linearTrackingEvents != null) {
            vastXmlInfo.addTrackingEvents(linearTrackingEvents);
        }
        if (isLast && listener != null) {
            // e.g. an InLine reached after two wrappers reports a count of 2; a direct InLine
            // reports 0.
            vastXmlInfo.setWrapperRedirectCount(redirectCount);
            listener.onSuccess(vastXmlInfo);
        }

    }

    private void notifyError(String error){
        if(listener != null){
            listener.onError(error);
        }
    }

    /**
     * Fetches one wrapper's ad tag URI; the parameters are the URI and the user agent, in that
     * order.
     */
    public class WrapperRedirectTask extends AsyncTask<String, Void, String>{
        private RFMNetworkConnector connection = null;
        private String errorMsg = null;
        String userAgent = null;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch, so the count check and the error happen
            // before any network traffic. A cancelled AsyncTask does not reach onPostExecute, so
            // no further levels are parsed.
            redirectCount++;
            if (redirectCount > VASTXMLHandler.WRAPPER_REDIRECT_THRESHOLD) {
                this.cancel(true);
                notifyError("Canceling VAST Video Ad request because of too many redirects.");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            //execute fetch process in background
            return fetchWrapper(params);
        }

        @Override
        protected void onPostExecute(String vastXmlData) {
            //everything got done here, back on the main thread
            handleResponse(vastXmlData);
        }

        protected String fetchWrapper(String... urls) {
            String vastXmlData = null;

            //SetCookieManager
            if (CookieHandler.getDefault() == null) {
                // Installs a process-wide default CookieManager only when none is set, leaving any
                // existing handler in place.
                CookieHandler.setDefault(new CookieManager());
            }

            try
            {
                String tempUrlStr = urls[0];
                if (RFMLog.canLogVerbose()) {
                    RFMLog.v(logTag, "adRequestStatus", "Vast Wrapper URL before decoding " + tempUrlStr);
                }
                String decodedUrl = RFMUtils.decodeUrl(tempUrlStr);
                if (RFMLog.canLogVerbose()) {
                    RFMLog.v(logTag, "adRequestStatus", "Vast Wrapper URL after decoding " + decodedUrl);
                }

                // Kept in a field so handleResponse can pass the same user agent on to any nested
                // wrapper fetch.
                userAgent = urls[1];

                connection = new RFMUrlConnection(userAgent);

                // Possible to pass the url to be called to the getHttpResponseForURL method itself
                vastXmlData = connection.getHttpResponseForURL(decodedUrl, RFMNetworkConnector.HTTPMETHOD.GET, null, userAgent);

                if (RFMLog.canLogVerbose()) {
                    RFMLog.v(logTag, "adRequestStatus", "Vast Wrapper Response " + vastXmlData);
                }

            }
            catch (Exception e)
            {
                if( RFMLog.canLogVerbose() ) {
                    e.printStackTrace();
                }
                // On failure vastXmlData stays null, and the message is kept for handleResponse to
                // log.
                errorMsg = e.getLocalizedMessage();
            } finally {
                // The connection is closed whether the fetch succeeded or not.
                if (connection != null) {
                    connection.close();
                }
                connection = null;
            }

            return vastXmlData;
        }

        /**
         * A null response means the fetch failed. Otherwise the XML is parsed and handled on the
         * main thread, and any exception from parsing or from handleVast becomes a single onError
         * call.
         */
        protected void handleResponse(String response) {
            //Check for response from VAST Server.

            if( response == null ) {
                if (RFMLog.canLogErr()) {
                    Map<String, String> params = new WeakHashMap<String, String>(2);
                    params.put("desc", "Failed to fetch a video ad ");
                    if (errorMsg != null) {
                        params.put("error", errorMsg);
                    }
                    RFMLog.formatLog(VASTXMLHandler.this.logTag, "adRequestStatus", params, RFMLog.ERR);
                }
                notifyError("An error occurred while trying to fetch a video ad.");
            } else {
                try {
                    parseVastXml(response,userAgent);
                } catch (Exception e) {
                    if (RFMLog.canLogErr()) {
                        Map<String, String> params = new WeakHashMap<String, String>(2);
                        params.put("desc", "Failed to parse a video ad in vast xml format ");
                        params.put("error", e.toString());
                        params.put("type", "load vast ad");
                        RFMLog.formatLog(VASTXMLHandler.this.logTag, "error", params, RFMLog.ERR);
                    }

                    if(RFMLog.canLogVerbose()) {
                        e.printStackTrace();
                    }

                    notifyError("An error occurred while trying to parse VAST xml");
                }
            }
        }
    }

    /**
     * Follows tracking URLs. Sends the Tracking events to the server
     */
    public class TriggerTrackingTask extends AsyncTask<String, Void, String>{
        private RFMNetworkConnector connection = null;
        private String errorMsg = null;

        /**
         * Takes the tracking URL and the user agent, in that order.
         */
        @Override
        protected String doInBackground(String... params) {
            //execute fetch process in background
            return fetchUrl(params);
        }

        @Override
        protected void onPostExecute(String response) {
            //everything got done here, back on the main thread
            logError(response);
        }

        /**
         * Cancels without interrupting a request already in progress; a failure here is only
         * logged.
         */
        public void clean() {
            try {
                if(!this.isCancelled())
                    this.cancel(false);

            }catch (Exception e) {
                if (RFMLog.canLogErr()) {
                    RFMLog.e(logTag, "error", "Failed while cleaning up trigger tracking task " + e.toString());
                }
            }
        }

        protected String fetchUrl(String... urls) {
            String response = null;

            //SetCookieManager
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager());
            }
            try {
                String trackingUrl = RFMUtils.decodeUrl(urls[0]);
                String userAgent = urls[1];
                connection = new RFMUrlConnection(userAgent);
                // The response body is not used; only a failure is recorded, for logError.
                response = connection.getHttpResponseForURL(trackingUrl, RFMNetworkConnector.HTTPMETHOD.GET, null, userAgent);

            } catch (Exception e) {
                if(RFMLog.canLogVerbose()) {
                    e.printStackTrace();
                }
                errorMsg = e.getLocalizedMessage();
            } finally {
                if(connection != null) {
                    connection.close();
                }
                connection = null;
            }

            return response;
        }

        protected void logError(String response) {
            if (RFMLog.canLogErr() && errorMsg != null) {
                RFMLog.e(logTag, "error", errorMsg);
            }
        }
    }
}
