/*
 * Coordinates ad requests for many ad handlers through one shared instance. dispatchAction turns a
 * numeric action into a request, display, cleanup or position change. Each request stores an entry
 * in managers, keyed by the handler's hashCode, or by a generated id for fast lane requests. The
 * request runs as a background task tracked in cancelableTasks under the same key, and its
 * response returns through onAdResponse. onAdResponse parses raw text when needed and passes the
 * result to handleResponse, which looks the entry up again and either caches a fast lane result or
 * hands the response to the AdUIManager after a short delay. Once requestFastLaneAd has run, each
 * later regular request first takes a cached response for its app id, and reset clears all
 * entries, cancels tracked tasks and drops the singleton.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.WebView;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.adissue.AdIssueManager;
import com.syrodex.sdk.ui.mediator.RFMAdForensicsTouchGesture;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The AdManager is a Singleton class and it is maintained as a static variable
 * It maintains the list of all the ad UI managers and invokes the calls
 * corresponding to the request type. Request type can be ad request, ad
 * display, ad cleanup or ad position change.
 * 
 */
public class AdManager {
    /***
     * Log tag.
     */
    public static final String LOG_TAG = "AdManager";

    /***
     * The managers contains the list of all ads requests and their
     * corresponding AdUIManagers.
     */
    private volatile SparseArray<Object> managers = new SparseArray<Object>(10);// Object can be AdUIManager or FastLaneRequest

    /***
     * The list of cancellable tasks.
     */
    private volatile SparseArray<CancelableTask> cancelableTasks = new SparseArray<CancelableTask>(10);

    /***
     * Singleton instance of AdManager.
     */
    private static volatile AdManager instance = null;

    /***
     * Time stamp maintained for current request.
     */
    private long requestStartTime = 0;

    /***
     * Constructor should be private to make AdManager a Singleton class.
     */
    private AdManager() {
        // Both arrays are reassigned here with an initial capacity of 10, so each new instance
        // starts with empty managers and tasks. This includes an instance built after clearAllAds
        // has set the singleton to null.
        managers = new SparseArray<Object>(10);
        cancelableTasks = new SparseArray<CancelableTask>(10);
    }

    /***
     * returns the AdManager instance.
     * 
     * @return AdManager instance.
     */
    public static AdManager getInstance() {
        // Double-checked locking: the outer test skips the class lock once the instance exists,
        // and the inner test stops two threads from both constructing one. The field is volatile,
        // so other threads see a fully constructed object.
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        // After clearAllAds sets instance to null, the next call builds a fresh AdManager with no
        // managers and no tracked tasks.
        return instance;
    }

    /***
     * Dispatches the request based on action.
     * 
     * @param action
     * @param handler
     * @param params
     * @return
     */
    synchronized boolean dispatchAction(final int action, final RFMAdHandler handler,
            final HashMap<String, Object> params) {
        // Action codes are 0 request, 1 display, 3 cleanup and 4 position change. Any other code,
        // including 2, does nothing and returns false, and cleanup also returns false because
        // cleanUpAd has no result. The method synchronizes on this, so dispatched actions run one
        // at a time; the nested synchronized (this) blocks below re-enter the same lock.
        boolean retVal = false;
        switch (action) {
        case 0:
            retVal = requestAd(handler);
            break;
        case 1:
            retVal = displayAd(handler);
            break;
        case 3:
            cleanUpAd(handler);
            break;
        case 4:
            retVal = handleAdPositionChange(handler, params);
            break;
        default:
            break;
        }
        return retVal;
    }

    /**
     * Load request class. Requires full class path
     * com.syrodex.sdk.extension.RFMCustomAdRequest
     * 
     * @param requestClassName
     */
    private Class<? extends RFMAdRequest> loadRequestClass(String requestClassName) {
        // A null name returns null without trying to load anything, so callers only need a null
        // check.
        if (requestClassName == null) {
            return null;
        }
        Class<? extends RFMAdRequest> requestClass = null;
        try {
            // Class.forName needs the full binary name and initializes the class on first load.
            // The generic cast is unchecked at runtime, so a loaded class is not verified to
            // extend RFMAdRequest at this point.
            requestClass = (Class<? extends RFMAdRequest>) Class.forName(requestClassName);
        } catch (NoClassDefFoundError er) {
            // show warning
            if (RFMLog.canLogVerbose()) {
                // NoClassDefFoundError is an Error rather than an Exception, so it needs its own
                // catch; the general Exception catch would not see it. Each failure is only logged
                // at verbose level, and null is returned.
                Map<String, String> mapWarnings = new WeakHashMap<String, String>();
                mapWarnings.put("type", "custom request");
                mapWarnings.put("desc", "Custom Ad Request is not available");
                RFMLog.formatLog(LOG_TAG, "adRequestStatus", mapWarnings, RFMLog.VERBOSE);
            }
        } catch (ClassNotFoundException e) {
            // show warning
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(LOG_TAG, "adRequestStatus", "Custom Ad Request is not available");
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
        }
        // Null when the name was null or when loading failed in any of the three caught ways;
        // requestAd then treats the request as a regular one.
        return requestClass;
    }

    
    //////////////////////////////////////////////////////////////////////////////////////
    // RFM Fast Lane processing
    //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Inner Class that holds fast lane request's parameters
     */
    private class FastLaneRequest {
        /**
         * Holds what processFastLaneResponse needs once the response arrives: the context to reach
         * the cache, the app id used as the cache key, and the listener to notify. It is stored in
         * managers next to AdUIManager objects, so every lookup tells the two apart with
         * instanceof.
         */
        Context context;
        String appId;
        RFMFastLane.RFMFastLaneAdListener listener;
    }
    
    /**
     * External caller.
     * 
     * @param context - Activity context
     * @param listener - Callback listener.
     * @return boolean value whether request was successful.
     */
    boolean requestFastLaneAd(final Context context, final RFMAdRequest request, final RFMFastLane.RFMFastLaneAdListener listener) {
        // A null request or listener returns false with no callback, because there is nobody to
        // tell. The context is not checked here.
        if (request==null || listener==null)
            return false;
     // check if network is available
        boolean networkStatus = RFMUrlConnection.isNetworkAvailable(context);
        // When offline, the listener gets onAdFailed and false is returned before any id, entry or
        // task is created.
        if (!networkStatus) {
            if (RFMLog.canLogInfo()) {
                Map<String, String> mapWarnings = new WeakHashMap<String, String>();
                mapWarnings.put("type", "network error");
                mapWarnings.put("desc", "network not available, device may be offline");
                RFMLog.formatLog(LOG_TAG, "adRequestStatus", mapWarnings, RFMLog.INFO);
            }
            listener.onAdFailed("Ad Request Denied:Network not available");
            return false;
        }
        boolean requested = false;
        try {
            requested = startFastLaneRequest(context, request, listener);
            // The flag is set whenever startFastLaneRequest does not throw, even if it returned
            // false because scheduling failed. Nothing in this class sets it back to false, so
            // from then on every startAdRequest on this instance first checks the cache.
            fastLaneRequested = true;
        } catch (Exception ex) {
            if (RFMLog.canLogErr()) {
                ex.printStackTrace();
            }
        }
        return requested;
    }

    /**
     * Registers a FastLaneRequest under a new id, builds an AdRequestTask with the default WebView
     * user agent and schedules it. It returns false only when scheduling throws; the managers
     * entry is kept in that case.
     */
    private boolean startFastLaneRequest(final Context context, RFMAdRequest adRequest, RFMFastLane.RFMFastLaneAdListener listener) {
        FastLaneRequest fastLaneRequest = new FastLaneRequest();
        fastLaneRequest.context = context;
        fastLaneRequest.appId = adRequest.getRFMAppId();
        fastLaneRequest.listener = listener;
        // generateUniqueId returns an int that is widened to long here. It is later cast back to
        // int for SparseArray lookups, so no bits are lost.
        long requestId = registerFastLaneRequest(fastLaneRequest);
        
        String serverName = adRequest.getRFMServerName();
        List requestParams = adRequest.createRFMRequestParamsList(context);

        // requestStartTime is one field shared by all requests. Each new request overwrites it, so
        // the latency that onAdResponse computes is measured from the most recent request start,
        // which may belong to a different request.
        requestStartTime = System.currentTimeMillis();
        
        boolean taskExecuted = true;
        // A throwaway WebView is built only to read its default user agent string and is destroyed
        // right away. Android expects WebView to be created on the UI thread, so this path has to
        // run there.
        WebView web = new WebView(context);
        String useragent = web.getSettings().getUserAgentString();
        web.destroy();
        // The handler sends the result back into onAdResponse. requestId travels with the task and
        // returns as taskId, so the response finds this FastLaneRequest again; the last argument
        // is false here, where startAdRequest passes true.
        AdRequestTask task = new AdRequestTask(new AdResponseHandler() {
            @Override
            public void processAdResponse(String data, List<AdResponse> adResponses, Map<String, String> map, long taskId, String error) {
                onAdResponse(data, adResponses, map, taskId, error);
            }
        }, useragent, new WeakReference<Context>(context), requestId, false);

        try {
            // The endpoint is the server name joined directly with "ad_request", so a server name
            // ending in a slash gives a path segment named ad_request. The task is tracked only
            // after it was scheduled without an exception.
            RFMAsyncTask.executeOnExecutor(task, serverName + "ad_request",
                    requestParams);
            trackRequestTask(task, requestId);
        } catch (Exception e) {
            taskExecuted = false;
            if (RFMLog.canLogInfo()) {
                RFMLog.i(LOG_TAG, "adRequest", "Failed to request Ad, " + e.toString());
            }
        }
        return taskExecuted;
    }

    /**
     * Gives a fast lane request its own key in the shared managers array. The count logged below
     * is the size before the new entry is added.
     */
    private int registerFastLaneRequest(FastLaneRequest fastLaneRequest) {
        int requestId = RFMUtils.generateUniqueId();

        if (RFMLog.canLogVerbose()) {
            Map<String, String> mapWarnings = new WeakHashMap<String, String>();
            mapWarnings.put("adidentify", Long.toString(requestId));
            mapWarnings.put("count", Integer.toString(managers.size()));
            mapWarnings.put("desc", "Adding adds to list");
            mapWarnings.put("type", "manageads");
            RFMLog.formatLog(LOG_TAG, "adRequestStatus", mapWarnings, RFMLog.VERBOSE);
        }
        synchronized (managers) {
            // Fast lane ids and handler hash codes share one key space, so an equal key would
            // replace whichever entry was stored first.
            managers.put(requestId, fastLaneRequest); //reuse managers map
        }
        return requestId;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Regular Ad processing
    //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Requests an ad for the given handler.
     * 
     * @param handler
     * @return true if the request was started, false otherwise
     */
    private boolean requestAd(final RFMAdHandler handler) {
        // Checks run in this order: missing request, busy ad view, custom request class, missing
        // server, pub or app id, then network. Only a request that passes every check reaches
        // startAdRequest.
        if (handler == null) return false;
        
        RFMAdRequest adRequest = handler.getAdRequest();
        RFMAdListener adListener = handler.getAdListener();
        
        // With no request, isAdNative cannot be asked, so the listener type decides which
        // onAdRequested overload receives the denial.
        if (adRequest == null) {
            if (adListener != null) {
                if (adListener instanceof RFMNativeAd.RFMNativeAdListener) {
                    ((RFMNativeAd.RFMNativeAdListener) adListener).onAdRequested(
                            "Ad Request Denied: Request information is missing", false);
                } else {
                    ((RFMAdViewListener) adListener).onAdRequested(
                            "Ad Request Denied: Request information is missing", false);
                }
            }
            return false;
        }

        // Waiting, landing view and resized states each mark the view as busy, and any one of them
        // denies a new request.
        boolean isAdInWaiting = handler.getAdStateRO().isAdInWaiting();
        boolean isAdInLandingView = handler.getAdStateRO().isAdInLandingView();
        boolean isAdResized = handler.getAdStateRO().isAdResized();
        boolean retVal = true;

        // Deny the request while the ad view is busy.
        if (isAdInWaiting || isAdInLandingView || isAdResized) {
            if (adListener != null) {
                // From here on the listener cast follows adRequest.isAdNative(). A native request
                // with a non-native listener, or the reverse, throws ClassCastException.
                if (adRequest.isAdNative()) {
                    ((RFMNativeAd.RFMNativeAdListener) adListener).onAdRequested(
                            "Ad Request Denied: Ad View is busy", false);
                } else {
                    ((RFMAdViewListener) adListener).onAdRequested(
                            "Ad Request Denied: Ad View is busy, ", false);
                    
                }
            }
            return false;
        }
        
        //////////////////////////////////
        // custom request handling
        //////////////////////////////////
        try {
            // Load RFMCustomAdRequest if available.This call requires full path for class name
            Class<? extends RFMAdRequest> customRequestClass = loadRequestClass("com.syrodex.sdk.extension.RFMCustomAdRequest");
            // Matching compares canonical names without regard to case. An anonymous subclass has
            // a null canonical name, so equalsIgnoreCase throws NullPointerException; the catch
            // below logs it and regular handling continues.
            if (customRequestClass != null) {
                if (adRequest.getClass().getCanonicalName().equalsIgnoreCase(customRequestClass.getCanonicalName())) {
                    // Custom requests return here, so they skip the server, pub and app id check
                    // and the network check that follow.
                    retVal = handleCustomAdRequest(handler);
                    return retVal;
                }
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(LOG_TAG, "adRequestStatus", "SDK does not support Custom Ad Request");
            }
        }
        
        //////////////////////////////////
        // regular request handling below
        //////////////////////////////////
        
        
      //If required Inputs are missing, deny the ad request
        if (adRequest.getRFMServerName() == null || adRequest.getRFMPubId() == null
                || adRequest.getRFMAppId() == null) {
            // Only null values are rejected, and empty strings pass. The listener is called
            // through the RFMAdListener type, so no native or view cast is needed here.
            if (adListener != null) {
                adListener
                        .onAdRequested(
                                "Ad Request Denied: Set ServerName, Pub Id and App Id for RFM Ads",
                                false);
            }
            return false;
        }

        // check if network is available
        boolean networkStatus = RFMUrlConnection.isNetworkAvailable(handler.getContext());
        // Offline: the INFO log and the listener both report the denial, and no manager entry or
        // task is created.
        if (!networkStatus) {
            if (RFMLog.canLogInfo()) {
                Map<String, String> mapWarnings = new WeakHashMap<String, String>();
                mapWarnings.put("type", "network error");
                mapWarnings.put("desc", "network not available, device may be offline");
                RFMLog.formatLog(LOG_TAG, "adRequestStatus", mapWarnings, RFMLog.INFO);
            }
            if (adListener != null) {
                adListener.onAdRequested("Ad Request Denied:Network not available", false);
            }
            return false;
        }

        try {
            // Scheduling failures inside startAdRequest return false with no callback. Only an
            // exception thrown out of startAdRequest reaches the catch and triggers a denial here.
            retVal = startAdRequest(handler);
        } catch (Exception ex) {
            if (RFMLog.canLogErr()) {
                ex.printStackTrace();
            }

            if (adListener != null) {
                adListener.onAdRequested("Ad Request Denied: Failed to Request Ad", false);
            }
            return false;
        }
        return retVal;
    }

    /**
     * Instance state set by requestFastLaneAd and read by startAdRequest. It makes regular
     * requests try the fast lane cache first.
     */
    private boolean fastLaneRequested = false;
    private boolean startAdRequest(final RFMAdHandler handler) {
        // createManager stores a new AdUIManager under handler.hashCode(), replacing any earlier
        // entry for the same handler. The returned hash code serves as both the request id and the
        // task key.
        int requestId = createManager(handler); //request id equals to handler.hashcode
        boolean taskExecuted = true;

        RFMAdRequest adRequest = handler.getAdRequest();

        String serverName = adRequest.getRFMServerName();
        List requestParams = adRequest.createRFMRequestParamsList(handler.getContext());

        requestStartTime = System.currentTimeMillis();
        
        String response = null;
        // The cache is read only after a fast lane request has run on this instance, using the
        // request's app id as the key.
        if (fastLaneRequested) {
            response = RFMCacheManager.instance(handler.getContext()).getString(handler.getAdRequest().getRFMAppId());
            if (RFMLog.canLogVerbose())
                RFMLog.v(LOG_TAG, "fastlane", "Reading ad response from cache for app id " + handler.getAdRequest().getRFMAppId());
        }

        // TextUtils.isEmpty also returns true for null, so both checks reject null and the empty
        // string. A cached hit goes through handleCachedAdResponse, which calls createManager
        // again and replaces the manager stored just above. The cache entry is then removed so
        // that it is used only once, and no network task is started.
        if (response!=null && !TextUtils.isEmpty(response)) {
            handleCachedAdResponse(handler, response);
            RFMCacheManager.instance(handler.getContext()).removeString(handler.getAdRequest().getRFMAppId());
            if (RFMLog.canLogVerbose())
                RFMLog.v(LOG_TAG, "fastlane", "Got ad response from cache");
            return true;
        }
        
        // Unlike the fast lane path, this task uses the handler's own user agent and passes true
        // as its last argument.
        AdRequestTask task = new AdRequestTask(new AdResponseHandler() {
            @Override
            public void processAdResponse(String data, List<AdResponse> adResponses, Map<String, String> map, long taskId, String error) {
                onAdResponse(data, adResponses, map, taskId, error);
            }
        }, handler.getUserAgent(), new WeakReference<Context>(handler.getContext()), requestId, true);

        try {
            // Requests that ask for custom data go to the "native-sample" endpoint and all others
            // go to "ad_request", both appended to the server name.
            if (adRequest.hasRequestedCustomData()) {
                RFMAsyncTask.executeOnExecutor(task, serverName + "native-sample", requestParams);
            } else {
                RFMAsyncTask.executeOnExecutor(task, serverName + "ad_request", requestParams);
            }
            
            // Tracked under the handler hash, so cancelRequestTask(taskId) in handleResponse finds
            // and removes it.
            trackRequestTask(task, requestId);
        } catch (Exception e) {
            taskExecuted = false;
            if (RFMLog.canLogInfo()) {
                RFMLog.i(LOG_TAG, "adRequest", "Failed to request Ad, " + e.toString());
            }
        }

        // When scheduling failed, the state is not touched and the listener is not called, but the
        // manager created above stays in managers.
        if (taskExecuted) {
            // The state is reset first and then moved to BANNER_REQ or INTERSTITIAL_REQ according
            // to the request type. isAdInterstitial decides which of the two applies.
            handler.initAdState(LOG_TAG);
            if (!adRequest.isAdInterstitial()) {
                handler.updateAdViewState(
                        AdState.AdViewState.BANNER_REQ, LOG_TAG);
            } else {
                handler.updateAdViewState(
                        AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
            }
            if (handler.getAdListener() != null) {
                // as for a cached request: a report of a blocked auto redirect is sent only with
                // the request recorded
                if (handler.isAdIssueReportEnabled() || handler.isAdIssueAutoRedirectReportEnabled()) {
                    // collect data for ad issue report
                    handler.collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SDK_REQ,
                            adRequest.getRequestUrl());
                }
                if (RFMLog.canLogInfo()) {
                    RFMLog.i(LOG_TAG, "adRequestStatus", "Requesting ad from RFM ...");
                }
                // On success the listener gets the request URL with true, cast by request type in
                // the same way as the denials.
                if (handler.getAdRequest().isAdNative()) {
                    ((RFMNativeAd.RFMNativeAdListener) handler.getAdListener()).onAdRequested(
                            adRequest.getRequestUrl(), true);
                } else {
                    ((RFMAdViewListener) handler.getAdListener()).onAdRequested(
                            adRequest.getRequestUrl(), true);
                }
            }
        }

        return taskExecuted;
    }

    /**
     * Replays a cached fast lane response as if it had come from the network. It creates the
     * manager, sets the requested state, notifies the listener, then feeds the raw text into
     * onAdResponse under the handler's hash.
     */
    private boolean handleCachedAdResponse(final RFMAdHandler handler, final String response) {
        if (handler == null)
            return false;

        if (RFMLog.canLogVerbose()) {
            RFMLog.v(LOG_TAG, "adRequest", "Handle FastLane cached Ad Response");
        }

        try {
            int requestId = createManager(handler); //request id equals to handler.hashcode
            RFMAdRequest adRequest = handler.getAdRequest();
            handler.initAdState(LOG_TAG);
            if (!adRequest.isAdInterstitial()) {
                handler.updateAdViewState(AdState.AdViewState.BANNER_REQ, LOG_TAG);
            } else {
                handler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
            }
            if (handler.getAdListener() != null) {
                synchronized (this) {
                    // The listener receives null instead of a URL, because no network request was
                    // made.
                    handler.getAdListener().onAdRequested(null, true);
                }
                if (handler.isAdIssueReportEnabled() || handler.isAdIssueAutoRedirectReportEnabled()) {
                    // collect data for ad issue report
                    handler.collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SDK_REQ, adRequest.getRequestUrl());
                }
            }
            try {
                // The raw text is passed with a null list and a null error, so onAdResponse parses
                // it on a background task. If this call throws, it is repeated with the exception
                // message as the error, which routes to the failure branch of handleResponse.
                onAdResponse(response, null, null, requestId, null);
            } catch (Exception response_ex) {
                if (RFMLog.canLogVerbose()) {
                    response_ex.printStackTrace();
                }
                onAdResponse(null, null, null, requestId, response_ex.getMessage());
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
        }
        // Once the handler is non-null this always returns true, even when an exception was caught
        // and only logged.
        return true;
    }

    /**
     * handle Custom Ad Request, delegate the request to the custom request's performRequest
     * 
     * @param handler
     */
    private boolean handleCustomAdRequest(final RFMAdHandler handler) {
        // Runs a custom request through its own performRequest instead of the network task. The
        // manager and requested state are set up the same way as for a regular request.
        if (handler == null)
            return false;

        if (RFMLog.canLogVerbose()) {
            RFMLog.v(LOG_TAG, "adRequest", "Handle Custom Ad Request");
        }

        try {
            int requestId = createManager(handler); //request id equals to handler.hashcode
            RFMAdRequest adRequest = handler.getAdRequest();
            handler.initAdState(LOG_TAG);
            if (!adRequest.isAdInterstitial()) {
                handler.updateAdViewState(AdState.AdViewState.BANNER_REQ, LOG_TAG);
            } else {
                handler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
            }
            if (handler.getAdListener() != null) {
                synchronized (this) {
                    // The listener receives null for the URL, as in the cached path.
                    handler.getAdListener().onAdRequested(null, true);
                }
            }
            // Load RFMCustomAdRequest if available.This call requires full path
            // for class name
            Class<? extends RFMAdRequest> customRequestClass = loadRequestClass("com.syrodex.sdk.extension.RFMCustomAdRequest");
            // The class is loaded again. If it is now unavailable, nothing is performed, but the
            // state has already moved to requested and true is still returned.
            if (customRequestClass != null) {
                // requestId is passed along so the custom request can return it as taskId;
                // onAdResponse uses it to find the manager stored above.
                adRequest.performRequest(new AdResponseHandler() {
                    @Override
                    public void processAdResponse(String data, List<AdResponse> adResponses, Map<String, String> map, long taskId, String error) {
                        onAdResponse(data, adResponses, map, taskId, error);
                    }
                }, requestId);
            }

        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Displays the ad held by the handler's ad UI manager, if any.
     * 
     * @param handler
     * @return result of the manager's displayAd, false if there is no manager
     */
    private boolean displayAd(final RFMAdHandler handler) {
        boolean retVal = false;
        if (handler == null) {
            return false;
        }
        // The lookup uses the handler hash. A missing entry or a FastLaneRequest under that key
        // gives null, and the method returns false without displaying.
        Object lookup = getManager(handler.hashCode());
        final AdUIManager adUIManager = (lookup instanceof AdUIManager ? (AdUIManager) lookup : null);

        if (adUIManager != null) {
            retVal = adUIManager.displayAd();
        }
        return retVal;
    }

    /**
     * Clean up ad view.
     * 
     * @param handler
     */
    private void cleanUpAd(final RFMAdHandler handler) {
        if (handler == null) {
            return;
        }
        // Views are reset only when an AdUIManager exists. cleanUpHandler then runs in every case
        // to reset the state and remove the entry. Tracked tasks are not cancelled here, so a
        // response that arrives later finds no manager and handleResponse only logs it.
        Object lookup = getManager(handler.hashCode());
        final AdUIManager adUIManager = (lookup instanceof AdUIManager ? (AdUIManager) lookup : null);
        if (adUIManager != null) {
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(LOG_TAG, "cleanUp", "reset ad view");
            }
            adUIManager.resetAdViews();
        }
        cleanUpHandler(handler);
    }

    /***
     * Handles ad position change.
     * 
     * @param handler
     * @param params
     * @return
     */
    private boolean handleAdPositionChange(final RFMAdHandler handler, final HashMap<String, Object> params) {
        if (handler == null) {
            return false;
        }
        // The new position must be a Rect stored under the key "AdPosition". Without params or
        // that key the method returns false.
        if (params != null && params.containsKey("AdPosition")) {
            Rect newRect = null;
            try {
                // A value of another type throws ClassCastException, which is logged and makes the
                // method return false.
                newRect = (Rect) params.get("AdPosition");
            } catch (Exception e) {
                if (RFMLog.canLogErr()) {
                    RFMLog.e(LOG_TAG, "error", "Failed to handle ad position change request, "
                            + e.toString());
                }
                return false;
            }
            Object lookup = getManager(handler.hashCode());
            final AdUIManager adUIManager = (lookup instanceof AdUIManager ? (AdUIManager) lookup : null);
            if (RFMLog.canLogVerbose()) {
                Map<String, String> adEvents = new WeakHashMap<String, String>();
                adEvents.put("type", "position change");
                adEvents.put("desc", "current::newRect.top:" + newRect.top + " newRect.left:" + newRect.left);
                RFMLog.formatLog(LOG_TAG, "adEvent", adEvents, RFMLog.VERBOSE);
            }

            // Returns true only when an AdUIManager is registered for the handler. A fast lane
            // entry or a missing entry gives false after logging.
            if (adUIManager != null) {
                adUIManager.activityAdPositionChanged(newRect);
                return true;
            }
        }
        return false;
    }

    /**
     * @param requestId
     *            - Request Identifier.
     * @return - Associated manager or fast lane request.
     */
    private Object getManager(final long requestId) {
        // The long id is cast back to int for the SparseArray. Ids start as ints, so the round
        // trip keeps the value; for example a hash of -5 becomes -5L and then -5 again.
        try {
            Object obj = null;
            synchronized (managers) {
                if (RFMLog.canLogVerbose()) {
                    Map<String, String> mapWarnings = new WeakHashMap<String, String>();
                    mapWarnings.put("adidentify", Long.toString(requestId));
                    mapWarnings.put("count", Integer.toString(managers.size()));
                    mapWarnings.put("type", "manageads");
                    RFMLog.formatLog(LOG_TAG, "adRequestStatus", mapWarnings, RFMLog.VERBOSE);
                }
                
                obj =  managers.get((int) requestId);
            }
            return obj;
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            // Any exception during the lookup is logged at verbose level and reported as a missing
            // entry.
            return null;
        }
    }

    
    //////////////////////////////////////////////////////////////////////////////////////
    // Ad managers maintenance
    //////////////////////////////////////////////////////////////////////////////////////    

    
    /**
     * Create ad mediation manager associated with given handler.
     * 
     * @param handler
     * @return hashCode for the handler.
     */
    private int createManager(final RFMAdHandler handler) {
        // Returns -1 for a null handler. Otherwise it returns the handler hash code under which
        // the new manager was stored.
        int retVal = -1;
        if (handler == null) {
            return retVal;
        }

        int hashCode = handler.hashCode();

        AdUIManager adUIManager = null;
        // A native request gets an RFMNativeManager with the listener cast to the native type. A
        // non-native request gets an RFMMediationManager, with the listener cast to
        // RFMAdViewListener when present and null otherwise. Both mediation branches also receive
        // the interstitial completion listener.
        if (handler.getAdRequest().isAdNative()) {
            adUIManager = new RFMNativeManager(handler, (RFMNativeAd.RFMNativeAdListener) handler.getAdListener());
            synchronized (managers) {
                managers.put(hashCode, adUIManager);
            }
        } else if (handler.getAdListener() != null) {
            adUIManager = new RFMMediationManager(handler, (RFMAdViewListener) handler.getAdListener(),
                    handler.getAdRequest().getRFMServerName()); //request id equals to handler.hashcode
            ((RFMMediationManager) adUIManager).setInterstitialAdOnCompleteListener(handler.getRFMInterstitialAdOnCompleteListener());
            synchronized (managers) {
                managers.put(hashCode, adUIManager);
            }
        } else {
            adUIManager = new RFMMediationManager(handler, null, handler.getAdRequest().getRFMServerName());
            ((RFMMediationManager) adUIManager).setInterstitialAdOnCompleteListener(handler.getRFMInterstitialAdOnCompleteListener());
            synchronized (managers) {
                managers.put(hashCode, adUIManager);
            }
        }
        if (RFMLog.canLogVerbose()) {
            Map<String, String> mapWarnings = new WeakHashMap<String, String>();
            mapWarnings.put("adidentify", Long.toString(hashCode));
            // The count logged here is taken after the insertion.
            mapWarnings.put("count", Integer.toString(managers.size()));
            mapWarnings.put("desc", "Adding adds to list");
            mapWarnings.put("type", "manageads");
            RFMLog.formatLog(LOG_TAG, "adRequestStatus", mapWarnings, RFMLog.VERBOSE);
        }
        return hashCode;
    }

    /**
     * Remove managers.
     * 
     * @param requestId
     * @return true if manager was removed successfully false otherwise.
     */
    private boolean removeManager(final int requestId) {
        // Used on the fast lane path. Removing a key that is not present leaves the SparseArray
        // unchanged, so the method still returns true.
        try {
            synchronized (managers) {
                managers.remove(requestId);
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            if (RFMLog.canLogDebug()) {
                RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ads in SDK " + e.toString());
            }
            return false;
        }
        return true;
    }

    /**
     * Clean up ad handler.
     * 
     * @param handler
     * @return true if handler is cleared successfully, false otherwise
     */
    private boolean cleanUpHandler(final RFMAdHandler handler) {
        if (handler == null) {
            return false;
        }
        int hashCode = handler.hashCode();
        try {
            // The state is reset to init only when it is not already there. A failure here is
            // logged and does not stop the entry from being removed below.
            if (!handler.getAdStateRO().isAdInInit()) {
                handler.initAdState(LOG_TAG);
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            if (RFMLog.canLogDebug()) {
                RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ad view " + e.toString());
            }
        }
        try {
            synchronized (managers) {
                // Removal uses the handler's hashCode, the same key that createManager used.
                managers.remove(hashCode);
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            if (RFMLog.canLogDebug()) {
                RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ads in SDK " + e.toString());
            }
            return false;
        }
        return true;
    }

    /**
     * Track cancelable tasks
     * @param taskToTrack
     * @param uuid
     */
    private void trackRequestTask(CancelableTask taskToTrack, long uuid) {
        try {
            synchronized (this.cancelableTasks) {
                // The key is cast to int. Storing under a key that is already present replaces the
                // earlier task without cancelling it.
                this.cancelableTasks.put((int) uuid, taskToTrack);
            }
        } catch (Exception e) {
            if (RFMLog.canLogErr()) {
                Map<String, String> mapErrors = new WeakHashMap<String, String>();
                mapErrors.put("error", e.toString());
                mapErrors.put("desc", "Failed to manage Ad request tasks");
                mapErrors.put("type", "adrequesttask");
                RFMLog.formatLog(LOG_TAG, "error", mapErrors, RFMLog.ERR);
            }
        }
    }

    /**
     * Close tracked tasks
     * 
     * @param taskId
     */
    private void cancelRequestTask(long taskId) {
        try {
            synchronized (this.cancelableTasks) {
                // An unknown id returns quietly. Otherwise the task leaves tracking before
                // cancelTask is called, so it is cancelled at most once through this method.
                CancelableTask task = this.cancelableTasks.get((int) taskId);
                if (task == null)
                    return;
                this.cancelableTasks.remove((int) taskId);
                task.cancelTask();
            }
        } catch (Exception e) {
            if (RFMLog.canLogErr()) {
                Map<String, String> mapErrors = new WeakHashMap<String, String>();
                mapErrors.put("error", e.toString());
                mapErrors.put("desc", "Failed to close Ad request tasks");
                mapErrors.put("type", "adrequesttask");
                RFMLog.formatLog(LOG_TAG, "error", mapErrors, RFMLog.ERR);
            }
        }
    }

    /**
     * Cancels (finish) all execution tasks
     * 
     */
    private void cancelAllRequestTasks() {
        try {
            synchronized (this.cancelableTasks) {
                if (this.cancelableTasks.size() > 0) {
                    // Each tracked task is cancelled in index order, and the whole array is
                    // cleared only after the loop finishes. The work runs under the
                    // cancelableTasks lock.
                    for (int i = 0; i < this.cancelableTasks.size(); i++) {
                        int key = this.cancelableTasks.keyAt(i);
                        CancelableTask task = this.cancelableTasks.get(key);
                        task.cancelTask();
                    }
                    this.cancelableTasks.clear();
                }
            }
        } catch (Exception e) {
            if (RFMLog.canLogErr()) {
                Map<String, String> mapErrors = new WeakHashMap<String, String>();
                mapErrors.put("error", e.toString());
                mapErrors.put("desc", "Failed to clean up all Ad request tasks");
                mapErrors.put("type", "adrequesttask");
                RFMLog.formatLog(LOG_TAG, "error", mapErrors, RFMLog.ERR);
            }
        }
    }

    
    //////////////////////////////////////////////////////////////////////////////////////
    // Ad response parsing
    //////////////////////////////////////////////////////////////////////////////////////
    
    private void processFastLaneResponse(Object fastLaneRequestObj, String responseData, long taskId, String error, List<AdResponse> adResponses) {
        // Handles the result of a fast lane request: it caches a successful raw response for the
        // app id, tells the listener, then removes the request entry and cancels its task.
        if (RFMLog.canLogVerbose())
            RFMLog.v(LOG_TAG, "fastlane", "process fastlane response");

        FastLaneRequest fastLaneRequest = (FastLaneRequest) fastLaneRequestObj;

        // Any earlier cached response for this app id is removed first, so a failed fast lane
        // request leaves no stale cache entry.
        RFMCacheManager.instance(fastLaneRequest.context).removeString(fastLaneRequest.appId);

        RFMFastLane.RFMFastLaneAdListener listener = fastLaneRequest.listener;

        if (adResponses != null) {
            if (adResponses.size() > 0) {
                AdResponse adResponse = adResponses.get(0);
                // Only the first response in the list counts. Success requires status "ok" and a
                // non-null creative api, and then the raw response text is cached for
                // startAdRequest to read and parse later.
                if ("ok".equals(adResponse.getStatus()) 
                        && adResponse.getCreativeApi()!=null) {
                    RFMCacheManager.instance(fastLaneRequest.context).cacheString(fastLaneRequest.appId, responseData);
                    
                    if (RFMLog.canLogVerbose())
                        RFMLog.v(LOG_TAG, "fastlane", "saved ad response to cache for app id " + fastLaneRequest.appId);
                    
                    //parse response data
                    Map<String, String> fastlane_map = extractFastLaneData(adResponse);
                    // The listener receives the fast lane key and value pair from
                    // extractFastLaneData, or an empty map when the response has no key.
                    if (listener!=null)
                        listener.onAdReceived(fastlane_map);
                } else {
                    notifyFastLaneFailed(listener, "ad response with failure status");
                }
            } else {
                notifyFastLaneFailed(listener, "no ads in ad response");
            }
        } else {
            // With no parsed list, the supplied error text is used when it is non-empty; otherwise
            // a generic message is sent.
            notifyFastLaneFailed(listener, error != null && error.length() > 0 ? error : "ad response is null or empty");
        }
        
        // The entry and its tracked task are both dropped under the same id, whatever the outcome
        // above.
        removeManager((int) taskId);
        cancelRequestTask(taskId);
    }

    private void notifyFastLaneFailed(RFMFastLane.RFMFastLaneAdListener listener, String error) {
        if (listener!=null)
            listener.onAdFailed(error);
    }

    /**
     * Handles response from the server if its the data otherwise it treats it
     * as an error.
     * 
     * @param data
     * @param taskId
     * @param error
     */
    void onAdResponse(final String data, final List<AdResponse> adResponses, Map<String, String> map, final long taskId, final String error) {
        // Latency is the current time minus the shared requestStartTime. For example, a start at
        // 1000 ms and a response at 1350 ms give 350 ms.
        long responseTime = System.currentTimeMillis();
        long latency = responseTime - requestStartTime;
        if (RFMLog.canLogVerbose()) {
            Map<String, String> errorMap = new WeakHashMap<String, String>();
            errorMap.put("adrequest", "RFM response received");
            errorMap.put("responsetime", Long.toString(responseTime));
            errorMap.put("nwlatency", Long.toString(latency));
            RFMLog.formatLog(LOG_TAG, "error", errorMap, RFMLog.VERBOSE);
        } else if (RFMLog.canLogInfo()) {
            if (RFMLog.canLogInfo()) {
                Map<String, String> adRequestStatus = new WeakHashMap<String, String>();
                adRequestStatus.put("desc", "RFM response received");
                RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatus, RFMLog.DEBUG);
            }
        }
        Object lookup;
        try {
            // Latency is added to the ad issue data only for an AdUIManager whose handler has
            // issue or auto-redirect reporting turned on. Fast lane entries are skipped.
            lookup = getManager(taskId);
            final AdUIManager adUIManager = (lookup instanceof AdUIManager ? (AdUIManager) lookup : null);
            if (adUIManager != null) {
                if (adUIManager.getAdHandler() != null && (adUIManager.getAdHandler().isAdIssueReportEnabled() || adUIManager.getAdHandler().isAdIssueAutoRedirectReportEnabled())) {
                    adUIManager.getAdHandler().collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SERVER_LATENCY, Long.toString(latency));
                }
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
        }

        
        // A null list with no error means the response is still raw text, for example from the
        // cache or a custom request. It is parsed on a background task and comes back through
        // handleResponse; a non-null list, or an error, skips parsing and is handled directly.
        if (adResponses == null && (error == null || error.length() == 0)) {
            // no parsed ad response list was supplied, parse the JSON response first
            final AdParseTaskHandler handler = new AdParseTaskHandler() {
                @Override
                public void onParseComplete(final long taskId, final String responseData, final List<AdResponse> adResponses, final String error) {
                    handleResponse(responseData, taskId, error, adResponses);
                }
            };
    
            // The parse task carries taskId, so the parsed result returns to handleResponse under
            // the same manager key.
            final AdParseAsyncTask asyncTask = new AdParseAsyncTask(taskId, handler);
    
            try {
                RFMAsyncTask.executeOnExecutor(asyncTask, data);
                // The parse task is tracked under data.hashCode(), which is the second key that
                // handleResponse cancels.
                trackRequestTask(asyncTask, data.hashCode());
            } catch (Exception e) {
                if (RFMLog.canLogInfo()) {
                    RFMLog.i(LOG_TAG, "adRequest", "Failed to parse Ad response, " + e.toString());
                }
            }
        } else {
            handleResponse(data, taskId, error, adResponses);
        }
    }

    /**
     * Runs on the Handler after the delay. A non-empty response with a manager is handed to
     * processResponse; any other case counts as no ads, so the listener is told by ad type and the
     * handler is cleaned up.
     */
    private class DelayedResponseTask implements Runnable
    {
        String responseData = null;
        AdUIManager manager = null;
        List<AdResponse> adResponses = null;

        DelayedResponseTask(String data, AdUIManager manager, List<AdResponse> adResponses)
        {
            this.responseData = data;
            this.manager = manager;
            this.adResponses = adResponses;
        }

        @Override
        public void run()
        {
            boolean isResponseProcessed = false;
            // Both an empty response and a missing manager lead to the no-ads branch below.
            if (this.responseData != null && this.responseData.length() > 0)
            {
                if (manager != null)
                {
                    manager.processResponse(this.responseData, adResponses);
                    isResponseProcessed = true;
                }

            }
            if (!isResponseProcessed)
            {
                if (RFMLog.canLogDebug())
                {
                    Map<String, String> mapDebug = new WeakHashMap<String, String>();
                    mapDebug.put("desc", "no ads found for the given criteria");
                    mapDebug.put("type", "adresponse");
                    RFMLog.formatLog(LOG_TAG, "adRequestStatus", mapDebug, RFMLog.DEBUG);
                }
                if (manager != null)
                {
                    // The listener is cast by ad type. The failure callback is skipped when no
                    // listener is set.
                    if (manager.getAdHandler().getAdListener() != null
                            && manager.getAdHandler().getAdRequest().isAdNative())
                    {
                        ((RFMNativeAd.RFMNativeAdListener) manager.getAdHandler().getAdListener()).onAdFailed(
                                manager.getAdHandler().getAdRequest().getRFMAppId(),
                                "no ads found for the given criteria");
                    } else if (manager.getAdHandler().getAdListener() != null)
                    {
                        ((RFMAdViewListener) manager.getAdHandler().getAdListener())
                                .onAdFailed(manager.getAdHandler().getView());
                    }
                    // The manager entry is removed and the ad state is reset, so the handler can
                    // send a new request.
                    cleanUpHandler(manager.getAdHandler());
                }
            }
        }
    }

    /**
     * Looks up the entry for taskId and branches three ways: a fast lane request, a missing
     * manager (logged only), or an AdUIManager handled through either the error path or the
     * delayed success path. Tracked tasks are cancelled afterwards.
     */
    private void handleResponse(String data, long taskId, String error, List<AdResponse> adResponses) {
        
        Object lookup = getManager(taskId);
        
        // Fast lane entries share the managers array, so instanceof is the only thing that
        // separates them from UI managers.
        if (lookup instanceof FastLaneRequest) {
            processFastLaneResponse(lookup, data, taskId, error, adResponses);
            return;
        }
        
        // Entries are either FastLaneRequest or AdUIManager, so after the branch above the lookup
        // is an AdUIManager or null.
        final AdUIManager adUIManager = (AdUIManager) lookup;
        if (adUIManager == null) {
            if (RFMLog.canLogDebug()) {
                Map<String, String> mapWarnings = new WeakHashMap<String, String>();
                mapWarnings.put("desc", "Failed to handle ad response, UIManager is missing");
                RFMLog.formatLog(LOG_TAG, "adRequestStatus", mapWarnings, RFMLog.DEBUG);
            }
            return;
        }

        // A non-empty error takes priority over any data. The listener is told by ad type, and the
        // handler is cleaned up right away.
        if (error != null && error.length() > 0) {// Error
            // processing
            if (RFMLog.canLogErr()) {
                Map<String, String> mapErrors = new WeakHashMap<String, String>();
                mapErrors.put("error", error);
                mapErrors.put("desc", "Failed to handle ad response");
                mapErrors.put("type", "adresponse");
                RFMLog.formatLog(LOG_TAG, "error", mapErrors, RFMLog.ERR);
            }
            if (adUIManager.getAdHandler() != null
                    && adUIManager.getAdHandler().getAdListener() != null) {
                if (adUIManager.getAdHandler().getAdRequest().isAdNative()) {
                    ((RFMNativeAd.RFMNativeAdListener) adUIManager.getAdHandler().getAdListener()).onAdFailed(
                            adUIManager.getAdHandler().getAdRequest().getRFMAppId(), error);
                } else {
                    ((RFMAdViewListener) adUIManager.getAdHandler().getAdListener())
                            .onAdFailed(adUIManager.getAdHandler().getView());
                }
            }
            cleanUpHandler(adUIManager.getAdHandler());
        } else {// process the ad response
            if (RFMLog.canLogVerbose() && data != null) {
                Map<String, String> responseMap = new WeakHashMap<String, String>();
                responseMap.put("response", data);
                responseMap.put("type", "adresponse");
                RFMLog.formatLog(LOG_TAG, "adRequestStatus", responseMap, RFMLog.VERBOSE);
            }

            try {
                // The raw response is recorded for the issue report only when plain issue
                // reporting is on; auto-redirect reporting alone does not record it.
                if (adUIManager.getAdHandler() != null && adUIManager.getAdHandler().isAdIssueReportEnabled()) {
                    adUIManager.getAdHandler().collectAdIssueData(AdIssueManager.REPORT_TYPE.REVV_RESP, data);
                }
                // new Handler() binds to the current thread's Looper. On a thread without a Looper
                // it throws, and the catch below reports a failure to the listener and cleans up.
                Handler handler = new Handler();
                // process the response after a 25 ms delay
                handler.postDelayed(new DelayedResponseTask(data, adUIManager, adResponses), 25);
            } catch (Exception e) {
                if (RFMLog.canLogDebug()) {
                    Map<String, String> mapErrors = new WeakHashMap<String, String>();
                    mapErrors.put("error", e.toString());
                    mapErrors.put("desc", "failed to handle rfm server response");
                    mapErrors.put("type", "adresponse");
                    RFMLog.formatLog(LOG_TAG, "error", mapErrors, RFMLog.DEBUG);
                }
                if (RFMLog.canLogVerbose()) {
                    e.printStackTrace();
                }
                if (adUIManager.getAdHandler() != null
                        && adUIManager.getAdHandler().getAdListener() != null) {
                    if (adUIManager.getAdHandler().getAdRequest().isAdNative()) {
                        ((RFMNativeAd.RFMNativeAdListener) adUIManager.getAdHandler().getAdListener()).onAdFailed(
                                adUIManager.getAdHandler().getAdRequest().getRFMAppId(),
                                "Failed to handle ad response");
                    } else {
                        ((RFMAdViewListener) adUIManager.getAdHandler().getAdListener())
                                .onAdFailed(adUIManager.getAdHandler().getView());
                    }
                }
                cleanUpHandler(adUIManager.getAdHandler());
            }
        }
        // Removes both tracking entries: the request task stored under taskId and the parse task
        // stored under the data hash. Without a Looper-free failure this runs for both the error
        // and success paths.
        try {
            this.cancelRequestTask(taskId);
            if (data != null) {
                this.cancelRequestTask(data.hashCode());
            }
        } catch (Exception ex) {
            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Builds a map with at most one entry: the fast lane key and its value. A null or empty key
     * gives an empty map, and a null value is stored as it is.
     */
    private Map<String, String> extractFastLaneData(AdResponse adResponse) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String key = null;
            String value = null;
            
            if (adResponse.getFastLaneKey()!=null && !TextUtils.isEmpty(adResponse.getFastLaneKey())) {
                key = adResponse.getFastLaneKey();
                value = adResponse.getFastLaneValue();
            }
            if (key != null)         
                map.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    
    // /////////////////////////////////////////////////////////////////////////////
    // Clean up
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * Removes all entries from the ads hashmap.And sets instance to null so
     * that it will be recreated when the SDK will be initialized later.
     */
    private void clearAllAds() {
        // Resets the views of every UI manager, clears managers, cancels every tracked task and
        // finally drops the singleton.
        if (RFMLog.canLogDebug()) {
            RFMLog.d(LOG_TAG, "cleanUp", "Clearing all Ads from SDK");
        }
        try {
            synchronized (managers) {
                if (managers.size() > 0) {
                    for (int i = 0; i < managers.size(); i++) {
                        int key = managers.keyAt(i);
                        // fast lane entries share the array and hold no views to reset
                        if (!(managers.get(key) instanceof AdUIManager)) continue;
                        AdUIManager adManager = (AdUIManager) managers.get(key);
                        // resetAdViews is called on each AdUIManager before the array is cleared,
                        // while the managers lock is held.
                        adManager.resetAdViews();
                    }
                    managers.clear();
                }
            }
        } catch (Exception e) {
            if (RFMLog.canLogErr()) {
                RFMLog.e(LOG_TAG, "cleanUp", "Failed to clean up ads " + e.toString());
            }
        }
        cancelAllRequestTasks();
        // The next getInstance call builds a new AdManager; callers still holding this object keep
        // a reference to the cleared instance.
        instance = null;
    }

    /**
     * Resets the ad views of all ads in the list, clears the list, cancels
     * all pending tasks and drops the singleton instance.
     */
    protected synchronized void reset() {
        // Acts on the static instance rather than on this, so calling reset on an old reference
        // clears the current singleton. Once instance is null, the call does nothing.
        if (instance != null) {
            instance.clearAllAds();
        }
    }

    /**
     * Returns null for a fast lane entry or a missing entry. An exception while reading the state
     * is logged, and null is returned.
     */
    AdState.AdStateRO getAdStateRO(int uuid) {
        Object reference = getManager(uuid);
        AdState.AdStateRO adStateRO = null;
        try {
            if (!(reference instanceof AdUIManager)) {
                return null;
            }
            adStateRO = ((AdUIManager) reference).getAdHandler().getAdStateRO();
        } catch (Exception e) {
            if (RFMLog.canLogErr()) {
                RFMLog.e(LOG_TAG, "cleanUp", "Failed to set ad state " + e.toString());
            }
        }
        return adStateRO;
    }

    /**
     * Returns the touch gesture of the ad handler registered under the given id.
     * 
     * @param uuid
     * @return
     */
    RFMAdForensicsTouchGesture getTouchGesture(int uuid) {
        // Returns null when nothing is stored under the id or when the entry is a fast lane
        // request. Otherwise it returns the gesture held by the manager's handler.
        Object reference = getManager(uuid);
        if (reference == null) {
            return null;
        }
        RFMAdForensicsTouchGesture touchGesture = null;
        if (reference instanceof AdUIManager) {
            touchGesture = ((AdUIManager) reference).getAdHandler()
                    .getRFMAdForensicsTouchGesture();
        }
        return touchGesture;
    }
}
