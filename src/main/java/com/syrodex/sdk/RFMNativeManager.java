/*
 * Runs one native ad load through an ordered list of server responses, one mediator at a time.
 * processResponse or processAdResponse stores the list, then beginMediation (or processAdResponse
 * itself) starts an overall response timer and loadNextAd hands the next response to
 * handleAdResponse. handleAdResponse picks a custom or base mediator, registers this class as its
 * listener, starts a per-mediator ad timer and asks it to load. The mediator reports back through
 * the OnMediator callbacks: a load failure or ad-timer expiry moves to the next response, and an
 * empty list or the response timer ends in onLoadTimedOut. The shared loadState (0 loading, 1
 * finished, 2 cancelled) lets late callbacks be dropped, and resetAdViews sets it to 2 and tears
 * everything down.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;

import com.syrodex.sdk.adissue.AdIssueManager;
import com.syrodex.sdk.ui.mediator.RFMBaseMediator;
import com.syrodex.sdk.ui.mediator.RFMCustomMediator;
import com.syrodex.sdk.ui.mediator.VASTApiMediator;
import com.syrodex.sdk.vast.views.RFMNativeMediaView;
import com.syrodex.util.FetchURLTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

/**
 * Serves as the UI manager for the ad handler and as the listener of whichever mediator is
 * current, so every mediator result comes back through the OnMediator methods below.
 */
public class RFMNativeManager implements AdUIManager, RFMBaseMediator.RFMMediatorListener {

    private final String logTag = "RFMNativeManager";
    /**
     * Supplies the request, the view state machine, caching and ad issue reporting, and holds the
     * listener that onAdReceived goes to.
     */
    private RFMAdHandler adHandler = null;
    /**
     * resetAdViews sets this to null, so failure callbacks that check it are skipped after a
     * reset.
     */
    private RFMNativeAd.RFMNativeAdListener adListener = null;
    /**
     * The response being mediated, set by handleAdResponse and cleared by resetAdViews; both
     * timers read their timeouts from it.
     */
    private AdResponse adResponse = null;
    /**
     * Position of the next response to try. loadNextAd advances it before handling that response,
     * and beginMediation moves it back to the start.
     */
    private int adIndex = 0;
    /**
     * Used only in log text; loadCustomMediator sets it to the adapter class name or the response
     * position, and loadBaseMediator to a fixed label.
     */
    private String mediationType;
    /**
     * Candidate responses in server order; hasNextAd reads its size directly, so it must be set
     * before any mediator callback reaches that check.
     */
    private List<AdResponse> adResponseList = null;
    /**
     * Bounds a single mediator's load; on expiry onAdTimeout moves on to the next response.
     */
    private Handler adTimeoutHandler;
    private Runnable adTimeoutRunnable;
    /**
     * Bounds the whole chain of responses; on expiry onLoadTimedOut reports failure and resets.
     */
    private Handler responseTimeoutHandler;
    private Runnable responseTimeoutRunnable;
    /**
     * Set only in loadBaseMediator when ad issue reporting is on; OnMediatorDidFinishLoadingAd
     * subtracts it to get the creative latency.
     */
    private long requestStartTime = 0;


    private boolean cachedAd = false;
    /**
     * Created for a video media view after onAdReceived, and stopped and dropped by resetAdViews.
     */
    VisibilityTracker visibilityTracker = null;
    /**
     * Current mediator; each new response resets the previous one's view before replacing it.
     */
    private RFMBaseMediator mediator;
    private RFMInterstitialAd.RFMInterstitialAdOnCompleteListener interstitialListener;

    // 0 = loading, 1 = finished, 2 = cancelled
    private int loadState;
    /**
     * Fired on the first display. Both URLs are overwritten only by non-null values, so a response
     * without one keeps the URL of an earlier response: response 0 with URL A, then response 1
     * with none, still fires A.
     */
    private String trackingUrl;
    /**
     * Fired on a load failure and on ad-timer expiry.
     */
    private String failTrackingUrl;
    /**
     * Last tracking fetch submitted; resetAdViews cancels it.
     */
    private Future trackingFuture;

    /**
     * Starts in the loading state, but no timer runs and nothing loads until a response list
     * arrives.
     */
    public RFMNativeManager(RFMAdHandler adHandler, RFMNativeAd.RFMNativeAdListener adListener) {
        this.adHandler = adHandler;
        this.adListener = adListener;
        this.loadState = 0;
    }

    @Override
    public void OnMediatorDidDisplayedAd(String mediatorType) {
        // For cacheable ads, display ends the load: state 1 makes later load callbacks drop out,
        // and both timers are stopped.
        if(adHandler.isCacheableAd()) {
            setLoadState(1);
            cancelAdTimer();
            cancelResponseTimer();
        }

        // Compares state names case-insensitively. The state change and tracking URL happen only
        // when neither display state is set yet, so a repeated display callback fires the tracker
        // once.
        if(!adHandler.getAdStateRO().getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.BANNER_DISP.name()) && !adHandler.getAdStateRO().getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.INTERSTITIAL_DISP.name())) {
            if (adHandler.getAdRequest().isAdInterstitial()) {
                if (RFMLog.canLogInfo())
                    RFMLog.i(logTag, "adRequestStatus", "RFM Interstitial Ad displayed");
                adHandler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_DISP, logTag);
            } else {
                if (RFMLog.canLogInfo())
                    RFMLog.i(logTag, "adRequestStatus", "RFM Banner Ad displayed");
                adHandler.updateAdViewState(AdState.AdViewState.BANNER_DISP, logTag);
            }
            if (trackingUrl != null && !trackingUrl.isEmpty())
                fireTrackingUrl(trackingUrl);
        } else {
            if (RFMLog.canLogDebug())
                RFMLog.d(logTag, "adRequestStatus", "Ad is displayed state, not delegating didDisplay callback");
        }

    }

    @Override
    public void OnMediatorDidFailedToDisplayAd(String error, boolean bResetAdView) {
        if (RFMLog.canLogInfo()) {
            Map<String, String> logMap = new HashMap<String, String>();
            logMap.put("type", "adload");
            logMap.put("desc", "Ad display failed");
            logMap.put("mediationtype", mediationType);
            logMap.put("error", error);
            RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.INFO);
        }

        // A cancelled load ignores display failures: no fallback and no listener call.
        if (loadState == 2) {
            if (RFMLog.canLogVerbose())
                RFMLog.v(logTag, "adRequestStatus", "Ad already has been cancelled ");
            return;
        }

        // Stops this mediator's timer before moving on, so it cannot fire onAdTimeout and skip the
        // response tried next.
        cancelAdTimer();

        if (adHandler == null)
            return;
        // A display failure falls back to the next response; failure is reported only once the
        // list is used up.
        if(hasNextAd()) {
            loadNextAd();
        } else {
            cancelResponseTimer();
            if(loadState != 2 && interstitialListener != null )
                interstitialListener.onCompletedWithData(adHandler.getAdRequest().getRFMAppId(), error);

            if(loadState != 2 && adListener != null ) {
                adListener.onAdFailed(adHandler.getAdRequest().getRFMAppId(), error);
            }
            // resetAdViews also sets state 2 and clears adListener.
            if(bResetAdView)
             resetAdViews();
        }
    }

    @Override
    public void OnMediatorDidFailToLoadAd(String error, boolean bResetAdView) {
        if (RFMLog.canLogInfo()) {
            Map<String, String> logMap = new HashMap<String, String>();
            logMap.put("type", "adload");
            logMap.put("desc", "Ad request failed");
            logMap.put("mediationtype", mediationType);
            logMap.put("error", error);
            RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.INFO);
        }

        // Both steps run before the state check, so a failure arriving after the load finished or
        // was cancelled still stops the timer and fires the fail tracking URL.
        cancelAdTimer();
        fireFailTrackingUrl();

        if ((loadState == 2 ) || (loadState == 1)) {
            if (RFMLog.canLogVerbose())
                RFMLog.v(logTag, "adRequestStatus", "Ad already has been cancelled ");
            return;
        }

        if (adHandler == null)
            return;

        // Fallback happens only while the request is still in BANNER_REQ or INTERSTITIAL_REQ.
        // Otherwise a pre-caching failure returns the state to INIT and notifies the listener, and
        // any other state ignores the failure.
        if ((adHandler.getAdStateRO().getCurrentState() != AdState.AdViewState.BANNER_REQ) && (adHandler.getAdStateRO().getCurrentState() != AdState.AdViewState.INTERSTITIAL_REQ)) {
            if(adHandler.getAdStateRO().isAdInPreCacheState()) {
                // Failure while pre-caching
                adHandler.updateAdViewState(AdState.AdViewState.INIT, logTag);
                if (adListener != null)
                    adListener.onAdFailed(adHandler.getAdRequest().getRFMAppId(), error);
            }
        } else {
            if(hasNextAd()) {
                loadNextAd();
            }else {
                // With no responses left, onLoadTimedOut reports the failure as "timeout" to the
                // handler's listener.
                onLoadTimedOut(bResetAdView);
            }
        }
    }

    @Override
    public void OnMediatorDidFinishLoadingAd(String mediatorType, Object dataRSP) {
        if (RFMLog.canLogVerbose()) {
            Map<String, String> logMap = new HashMap<String, String>();
            logMap.put("desc", "OnMediatiorDidFinishLoadingAd , currentMediator = " + mediationType + " , received mediator = " + mediatorType + " | Load state =  " + loadState );
            logMap.put("mediationtype", mediationType);
            logMap.put("type", "adload");
            RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.INFO);
        }

        // The first mediator to finish wins; results that come later are discarded.
        if (loadState == 1) {
            if (RFMLog.canLogVerbose())
                RFMLog.v(logTag, "adRequestStatus", "Ad already loaded, discarding ad from "+mediatorType);
            return;
        }

        if (loadState == 2 ) {
            if (RFMLog.canLogVerbose())
                RFMLog.v(logTag, "adRequestStatus", "Ad already has been cancelled, discarding ad from "+mediatorType );

            // A load cancelled by the response timer or a reset still notifies the handler's
            // listener while the request is in INIT or BANNER_REQ. The adListener field is not
            // used here because resetAdViews has set it to null.
            if ((adHandler.getAdStateRO().isAdInInit() || (adHandler.getAdStateRO().getCurrentState() == AdState.AdViewState.BANNER_REQ)) && adHandler.getAdListener() != null) {
                // If building the first call throws, the listener is called again with a generic
                // app id.
                try {
                    ((RFMNativeAd.RFMNativeAdListener)adHandler.getAdListener()).onAdFailed(adHandler.getAdRequest().getRFMAppId(), "Ad request timedout out");
                }catch(Exception e) {
                    ((RFMNativeAd.RFMNativeAdListener)adHandler.getAdListener()).onAdFailed("Unknown AppId", "Ad request timed out");
                }
            }
            return;
        }

        // State 1 is set before the timers are cancelled, so a timer runnable that is already
        // running sees the load as finished and returns.
        setLoadState(1);
        cancelAdTimer();
        cancelResponseTimer();

        try {
            // Milliseconds since requestStartTime: a start of 1000 and a current time of 1450 give
            // 450.
            long latency = (System.currentTimeMillis() - requestStartTime);
            if (RFMLog.canLogInfo()) {
                Map<String, String> logMap = new HashMap<String, String>();
                logMap.put("desc", "Loaded Ad");
                logMap.put("type", "adload");
                RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.INFO);
            } else if (RFMLog.canLogVerbose()) {
                Map<String, String> logMap = new HashMap<String, String>();
                logMap.put("creativeloadlatency", Long.toString(latency));
                logMap.put("desc", "Loaded Ad");
                logMap.put("mediationtype", mediationType);
                logMap.put("type", "adload");
                RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.INFO);
            }

            if (adHandler != null && adHandler.getAdStateRO() != null) {
                // The latency is recorded only when either form of ad issue reporting is on.
                if(adHandler.isAdIssueReportEnabled() || adHandler.isAdIssueAutoRedirectReportEnabled()) {
                    adHandler.collectAdIssueData(AdIssueManager.REPORT_TYPE.CREATIVE_LATENCY, Long.toString(latency));
                }

                //Calling onAdReceived only if Ad is in INIT or BANNER_REQ
                if (adHandler.getAdStateRO().isAdInInit() || adHandler.getAdStateRO().getCurrentState() == AdState.AdViewState.BANNER_REQ) {
                    // The state becomes READY_TO_DISPLAY before the listener hears about the ad.
                    adHandler.updateAdViewState(AdState.AdViewState.READY_TO_DISPLAY, logTag);
                    if (adHandler.getAdListener() != null) {
                        // If the mediator passes any other type, the cast throws, the catch below
                        // logs it, and the listener is not called; the state is already 1, so no
                        // other response is tried.
                        RFMNativeAdResponse response = (RFMNativeAdResponse)dataRSP;
                        ((RFMNativeAd.RFMNativeAdListener)adHandler.getAdListener()).onAdReceived(response);
                        // Only responses carrying video get visibility tracking on their media
                        // view.
                        if(response != null && response.getVideo() != null) {
                            startVisibilityTracking(response.getVideo().getMediaView());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (RFMLog.canLogErr()) {

                Map<String, String> logMap = new WeakHashMap<String, String>();
                logMap.put("error", e.toString());
                logMap.put("desc", "failed to update ad state while loading Ad");
                logMap.put("type", "state change");
                RFMLog.formatLog(logTag, "error", logMap, RFMLog.ERR);
            }
        }
    }

    @Override
    public void OnMediatorWillPresentFullScreenAd(boolean isInternalBrowser) {
    }

    @Override
    public void OnMediatorDidPresentFullScreenAd(boolean isInternalBrowser) {
    }

    @Override
    public void OnMediatorWillDismissFullScreenAd(boolean isInternalBrowser) {
    }

    @Override
    public void OnMediatorDidDismissFullScreenAd(boolean isInternalBrowser) {
    }

    /******************************************************************************************************************
     * Unimplemented
     *******************************************************************************************************************/
    @Override
    public void OnMediatorWillDismissInterstitialAd() {
    }

    @Override
    public void OnMediatorDidDismissInterstitialAd() {
    }

    @Override
    public void OnMediatorDidResized(int width, int height) {
    }

    @Override
    public void OnMediatorResizedAdDismissed() {
    }

    @Override
    public void OnMediatorResizedAdFailed(String failReason) {
    }

    @Override
    public void OnBrowserDismissed() {
    }

    @Override
    public void OnMediatorResponseMessage(String msg) {
    }

    @Override
    public void OnBrowserDisplay() {
    }

    @Override
    public void onAdTouched() {
        if (RFMLog.canLogVerbose()) {
            Map<String, String> logMap = new HashMap<String, String>();
            logMap.put("type", "ad touched");
            RFMLog.formatLog(logTag, "userinteraction", logMap, RFMLog.VERBOSE);
        }

        // A touch marks the handler as having a pending action.
        if(adHandler != null)
            adHandler.setPendingFlag(true);
    }

    @Override
    public void onGestureDetected() {
        // A gesture sends the collected ad issue data only when reporting is enabled.
        if(adHandler.isAdIssueReportEnabled()) {
            reportAdIssue();
        }
    }

    @Override
    public void onAutoRedirectBlocked(String blockedURL) {
        if (RFMLog.canLogInfo()) {
            Map<String, String> logMap = new WeakHashMap<String, String>();
            logMap.put("content", blockedURL);
            RFMLog.formatLog(logTag, "autoRedirectBlock", logMap, RFMLog.INFO);
        }

        // The blocked URL is added to the report as an auto-reported event and the report is sent
        // straight away.
        if(adHandler.isAdIssueAutoRedirectReportEnabled()) {
            adHandler.collectAdIssueData(AdIssueManager.REPORT_TYPE.AUTO_REPORTED_EVENT, blockedURL);
            reportAdIssue();
        }
    }

    @Override
    public void onVideoAdStarted() {
        if(interstitialListener != null) {
            interstitialListener.onCompleted(adHandler.getAdRequest().getRFMAppId());
        }
    }

    @Override
    public void onVideoAdComplete() {
        if(interstitialListener != null) {
            interstitialListener.onFailed(adHandler.getAdRequest().getRFMAppId(), adResponse.getReward());
        }
    }

    @Override
    public void activityAdPositionChanged(Rect r) {
        // The view position goes straight to the current mediator, if any.
        if(mediator != null) {
            mediator.activityAdPositionChanged(r);
        }
    }

    @Override
    public boolean displayAd() {
        // Returns false; no display step happens in this class.
        return false;
    }

    private void startResponseTimer() {
        // Default used only when no response is current, which is the case on the first load
        // because beginMediation starts this timer before loadNextAd sets adResponse.
        long responseTimeOutValue = 30000;

        // Each start replaces the handler and runnable, so cancelResponseTimer can only reach the
        // most recent one.
        responseTimeoutHandler  = new Handler();
        responseTimeoutRunnable = new Runnable() {
            @Override
            public void run() {

                if (RFMLog.canLogDebug()) {
                    Map<String, String> logMap = new WeakHashMap<String, String>();
                    logMap.put("type", "timeout");
                    logMap.put("desc", "Failed to load mediaton "+mediationType+" in " +responseTimeOutValue+ "  milliseconds");
                    RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.DEBUG);
                }
                // Reports failure unless the load already finished, then resets with resetAdViews.
                onLoadTimedOut(true);
            }
        };

        if (RFMLog.canLogVerbose())
            RFMLog.v(logTag, "adRequestStatus", "Started Ad Response timer for all mediations at "+(new Date(System.currentTimeMillis())).toString());

        if(adResponse != null)
            responseTimeoutHandler.postDelayed(responseTimeoutRunnable, adResponse.getResponseTimeout());
        else
            responseTimeoutHandler.postDelayed(responseTimeoutRunnable, responseTimeOutValue);
    }

    private void startAdTimer() {
        // By the time the mediator loaders call this, adResponse holds the response being tried,
        // so its own ad timeout normally applies instead of this default.
        long AD_TIMEOUT = RFMConstants.MEDIATION_TIMEOUT;

        adTimeoutHandler  = new Handler();
        adTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (RFMLog.canLogDebug()) {
                    Map<String, String> logMap = new WeakHashMap<String, String>();
                    logMap.put("type", "timeout");
                    logMap.put("desc", "Ad timer, Failed to load ad from mediation  "+mediationType+" in "+ AD_TIMEOUT+"  milliseconds");
                    RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.DEBUG);
                }
                // Moves on to the next response or, if none is left, ends the load.
                onAdTimeout();
            }
        };
        if (RFMLog.canLogVerbose())
            RFMLog.v(logTag, "adRequestStatus", "Started Ad Mediation timer at "+(new Date(System.currentTimeMillis())).toString());

        if(adResponse != null)
            adTimeoutHandler.postDelayed(adTimeoutRunnable, adResponse.getAdTimeout());
        else
            adTimeoutHandler.postDelayed(adTimeoutRunnable, AD_TIMEOUT);
    }


    /**
     * Synchronized on this instance together with hasNextAd, loadNextAd, setLoadState and
     * resetAdViews, so a timer and a callback cannot run these steps at the same time.
     */
    private synchronized void onLoadTimedOut(boolean bResetAdViews) {
        cancelResponseTimer();

        // A finished load ignores timeouts, but the response timer is still cancelled first.
        if (loadState == 1)
            return;

        // The check is on the adListener field, which resetAdViews clears, but the call goes to
        // the handler's listener.
        if (loadState != 2 && adListener != null) {
            ((RFMNativeAd.RFMNativeAdListener)adHandler.getAdListener()).onAdFailed(adHandler.getAdRequest().getRFMAppId(), "timeout");
        }

        if (bResetAdViews)
            this.resetAdViews();
    }

    private void cancelResponseTimer() {
        // Null until the first timer starts, so cancelling before any load is allowed.
        if(responseTimeoutHandler!=null)
            responseTimeoutHandler.removeCallbacks(responseTimeoutRunnable);
    }

    private void onAdTimeout() {
       cancelAdTimer( );

        // Only a finished load stops here; otherwise the fail tracker fires and the next response
        // is tried.
        if (loadState == 1)
            return;

        fireFailTrackingUrl();

            //Try for next ad
        if (hasNextAd()) {
            loadNextAd();
        }else {
            onLoadTimedOut(true);
        }
    }

    private void cancelAdTimer() {
        if(adTimeoutHandler!=null)
            adTimeoutHandler.removeCallbacks(adTimeoutRunnable);
    }

    /**
     * Branches run in order, so a creative API of "mp" goes to the custom mediator whatever its
     * status: status "error" with API "mp" still loads. Only the unknown-format branch returns
     * false, and loadNextAd ignores the result.
     */
    private boolean handleAdResponse(AdResponse adResponse) {
        this.adResponse = adResponse;

        // This and the missing-creative branch end the whole chain: state 1, response timer
        // stopped, INIT state and a failure callback, with no later response tried.
        if(this.adResponse == null || "false".equals(this.adResponse.getRspValid())) {
            if (RFMLog.canLogInfo()) {
                Map<String, String> logMap = new WeakHashMap<String, String>();
                logMap.put("reason", "Invalid json response from server");
                logMap.put("desc", "No Ads available");
                logMap.put("type", "ad request error");
                RFMLog.formatLog(logTag, "error", logMap, RFMLog.INFO);
            }
            cancelResponseTimer();
            setLoadState(1);
            adHandler.updateAdViewState(AdState.AdViewState.INIT, logTag);
            if (adListener != null)
                adListener.onAdFailed(adHandler.getAdRequest().getRFMAppId(), "Invalid server response, no Ads available");
        }
       else if("mp".equalsIgnoreCase(this.adResponse.getCreativeApi())) {

            if(this.adResponse.getTrackingURL() != null) {
                trackingUrl = this.adResponse.getTrackingURL();
            }
            if(this.adResponse.getFailTrackingURL() != null) {
                failTrackingUrl = this.adResponse.getFailTrackingURL();
            }

            loadCustomMediator();
        } else if ("error".equals(this.adResponse.getStatus()) || this.adResponse.getCreativeCode() == null) {
            if (RFMLog.canLogInfo()) {
                Map<String, String> logMap = new WeakHashMap<String, String>();
                logMap.put("reason", "Creative data missing from server response");
                logMap.put("desc", "No Ads available");
                logMap.put("type", "ad request error");
                RFMLog.formatLog(logTag, "error", logMap, RFMLog.INFO);
            }
            cancelResponseTimer();
            setLoadState(1);
            adHandler.updateAdViewState(AdState.AdViewState.INIT, logTag);
            if (adListener != null) {
                adListener.onAdFailed(adHandler.getAdRequest().getRFMAppId(), "Creative data missing from RFM Server");
            }

        } else if ("ok".equals(this.adResponse.getStatus()) && this.adResponse.getCreativeApi() != null && this.adResponse.getCreativeCode() != null) {
            // set ad width and height from the request
            this.adResponse.setAdWidth(Integer.toString((int) adHandler.getAdRequest().getRFMAdWidth()));
            this.adResponse.setAdHeight(Integer.toString((int) adHandler.getAdRequest().getRFMAdHeight()));

            if(this.adResponse.getTrackingURL() != null) {
                trackingUrl = this.adResponse.getTrackingURL();
            }
            if(this.adResponse.getFailTrackingURL() != null) {
                failTrackingUrl = this.adResponse.getFailTrackingURL();
            }

            loadBaseMediator(this.adResponse.getCreativeApi(), this.adResponse);
        } else {
            if (RFMLog.canLogDebug())
                RFMLog.d(logTag, "adRequestStatus", "Unknown response format from server");
            // Unlike the branches above, this leaves loadState and the response timer as they are.
            adHandler.updateAdViewState(AdState.AdViewState.INIT, logTag);
            if (adListener != null)
                adListener.onAdFailed(adHandler.getAdRequest().getRFMAppId(), "Unknown response format from server");
            return false;
        }
        return true;
    }


    @Override
    public void processResponse(String serverResponse, List<AdResponse> pAdResponseList) {
        // The list is stored first because cacheAdResponse checks it and beginMediation walks it.
        adResponseList = pAdResponseList;
        cacheAdResponse(serverResponse);
    }


    private void cacheAdResponse(String serverResponse) {
        // A cacheable ad fails before caching if there are no responses; otherwise the raw server
        // string is cached under the app id before mediation starts.
        if(adHandler.isCacheableAd()) {
            //cache response
            String RFMAppId = adHandler.getAdRequest().getRFMAppId();

            if(adResponseList == null || adResponseList.size() <= 0) {
                adHandler.updateAdViewState(AdState.AdViewState.INIT, logTag);
                if (adListener != null)
                    adListener.onAdFailed(adHandler.getAdRequest().getRFMAppId(), "No Ads to cache");
                return;
            }

            RFMCacheManager.instance(adHandler.getContext()).cacheString(RFMAppId, serverResponse);
            beginMediation();
            cachedAd = true;
        } else {
            beginMediation();
        }
    }

    private void beginMediation() {

        // Restarts from the first response in the loading state, discarding any earlier progress.
        this.loadState = 0;
        adIndex = 0;

        if (adResponseList != null && adResponseList.size() > 0) {
            startResponseTimer();
            loadNextAd();
        } else {
            // An empty or null list is reported as a timeout and triggers a reset.
            onLoadTimedOut(true);
        }
    }

    private void loadCustomMediator() {
        if (adResponse == null)
            return;

        if (mediator != null)
            mediator.resetMediatorAdView();

        mediator = new RFMCustomMediator();

        if (RFMLog.canLogDebug()) {

            Map<String, String> logMap = new WeakHashMap<String, String>();
            logMap.put("desc", "Requesting Ad with Custom Mediator "+ mediator.getClass().getCanonicalName());
            logMap.put("type", "ad load");
            RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.VERBOSE);

        }

        // Uses the adapter class name when partner info is present; on any exception it falls back
        // to adIndex, which loadNextAd has already advanced, so the first response is labelled
        // "1".
        try{
            mediationType = adResponse.getMediationPartnerInfo().getAdapterClassname();
        } catch(Exception e ) {
            mediationType = Integer.toString(adIndex);
        }

        // The mediator gets this class as listener before the timer starts and before loading, so
        // its callbacks have a target as soon as loading begins.
        mediator.init(this, adHandler);
        startAdTimer();
        mediator.loadAd(adResponse);
    }


    private void loadBaseMediator(String creativeApi, AdResponse adResponseData){

        if (adResponseData == null)
            return;

        if (mediator != null)
            mediator.resetMediatorAdView();

        // Picks the mediator by creative API; null means the API is unsupported and the next
        // response is tried.
        mediator = RFMBaseMediator.getMediator(creativeApi);

        if (mediator != null) {
            if (RFMLog.canLogVerbose()) {
                Map<String, String> logMap = new WeakHashMap<String, String>();
                logMap.put("desc", "Loading Ad with Base Mediator class "+ mediator.getClass().getCanonicalName());
                logMap.put("type", "ad load");
                RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.VERBOSE);
            }

            // Request, response and creative data are collected, and the latency clock is started,
            // only when reporting is enabled.
            if(adHandler.isAdIssueReportEnabled() || adHandler.isAdIssueAutoRedirectReportEnabled()) {
                requestStartTime = System.currentTimeMillis();
                adHandler.collectAdIssueData(adHandler.getAdRequest(), adResponseData);
                adHandler.collectAdIssueData("native", adResponseData.getCreativeCode().toString());
            }
        } else {
            if (RFMLog.canLogDebug()) {
                Map<String, String> logMap = new WeakHashMap<String, String>();
                logMap.put("desc", "Failed to get mediation type to handle ad creative, type:"+ creativeApi);
                logMap.put("type", "ad load");
                RFMLog.formatLog(logTag, "adRequestStatus", logMap, RFMLog.DEBUG);
            }
           //traverse to the next ad
            loadNextAd();
            return;
        }
        // This sets the field to a fixed label whichever mediator was chosen.
        this.mediationType = "com.syrodex.sdk.ui.mediator.NativeApiMediator";
        mediator.init(this, adHandler);
        startAdTimer();
        // The response's cache expiry is set on the mediator's own handler before it loads.
        mediator.getRfmAdHandler().setExpiry(adResponseData.getCacheExpiry());
        mediator.loadAd(adResponseData);

        // Forensics settings from this response apply after loadAd, so they govern reporting from
        // here on.
        applyForensics(adResponseData);

    }

    private void applyForensics(AdResponse adResponseData) {
        if(adHandler == null)
            return;

        if(adResponseData != null) {
            adHandler.setForensicServer(adResponseData.getForensicsServer());
            adHandler.enableAdIssueReport(adResponseData.getForensics());
            adHandler.setAdIssueAutoRedirectReportEnabled(adResponseData.getForensicsAutoRedirectBlocked());
        }
    }

    /**
     * Same start as beginMediation but without caching; the stored list is replaced only when the
     * new one is non-empty.
     */
    public void processAdResponse(List<AdResponse> pAdResponseList) {

        this.loadState = 0;
        if (pAdResponseList != null && pAdResponseList.size() > 0) {
            adResponseList = pAdResponseList;
            adIndex = 0;
            startResponseTimer();
            loadNextAd();
        } else {
            onLoadTimedOut(true);
        }
    }

    /**
     * adIndex points one past the response being tried, so this is true only while untried
     * responses remain: with 3 responses, after the third is taken adIndex is 3 and this returns
     * false.
     */
    private synchronized boolean  hasNextAd() {
        return (adIndex < adResponseList.size());
    }


    /**
     * Reentrant through loadBaseMediator's fallback; the lock is held by the same thread, so the
     * nested call goes ahead.
     */
    private synchronized void loadNextAd() {
        try{

            if (RFMLog.canLogVerbose())
                RFMLog.v(logTag, "adRequestStatus", "Ads from server: " + adResponseList.size() + ", working on Ad at position " + adIndex);

            if (adIndex < adResponseList.size()) {

                // Each candidate starts in the loading state.
                setLoadState(0);

                // Post-increment reads the position and then advances it, so a nested call made
                // while handling this response takes the next one.
                handleAdResponse(adResponseList.get(adIndex++));

            } else {
                onLoadTimedOut(true);
            }

        }catch(Exception e){
            // Exceptions from any step are swallowed, and printed only at verbose logging, leaving
            // the timers to end the load.
            if(RFMLog.canLogVerbose())
                e.printStackTrace();

        }
    }


    @SuppressLint("NewApi")
    private void fireTrackingUrl(String trackingUrl) {

        if (RFMLog.canLogDebug())
            RFMLog.d(logTag, "adTracking", "Fire tracking URL" + trackingUrl);

        // Fetched on the shared executor with no callback; the result is not checked.
        FetchURLTask ft = new FetchURLTask(trackingUrl, null, null);
        try {
            trackingFuture = RFMExecutorService.instance().getExecutorService().submit(ft);
        } catch (Exception e) {
            RFMLog.e(logTag, "adTracking", "Failed to firing tracking URLs" + e.getMessage() + e.getCause());
        }
    }

    @Override
    public synchronized void resetAdViews() {

        cancelAdTimer();
        cancelResponseTimer();

        setLoadState(2);

        if(mediator != null)
            mediator.resetMediatorAdView();

        if(trackingFuture != null)
            trackingFuture.cancel(true);

        adResponse = null;
        // Returns the handler's ad state to its initial value.
        adHandler.initAdState(logTag);

        // Cached video is cleared only for cacheable ads, and clearVideoCache acts only when the
        // current mediator is VAST.
        if(adHandler.isCacheableAd()) {
            if (RFMLog.canLogDebug()) {

                Map<String, String> logMap = new WeakHashMap<String, String>();
                logMap.put("type", "close ad");
                logMap.put("desc", "Clear cached data closed");
                RFMLog.formatLog(logTag, "userinteraction", logMap, RFMLog.DEBUG);


            }
            clearVideoCache();
        }

        // Later failure paths that check this field skip their callbacks.
        adListener = null;

        if(visibilityTracker != null) {
            visibilityTracker.stop();
            visibilityTracker = null;
        }
    }

    @Override
    public RFMAdHandler getAdHandler() {
        return this.adHandler;
    }

    private void reportAdIssue() {
        if (RFMLog.canLogVerbose())
            RFMLog.v(logTag, "adReporting", "Reporting AQIssues");

        adHandler.sendAdIssueData();
    }

    private void fireFailTrackingUrl() {
        if(failTrackingUrl != null && !failTrackingUrl.isEmpty()) {
            // The fail tracker's fetch is not kept in trackingFuture, so the reset that follows a
            // failure does not cancel it.
            Future keptFuture = trackingFuture;
            fireTrackingUrl(failTrackingUrl);
            trackingFuture = keptFuture;
        }
    }

    /**
     * Synchronized so a write from a timer runnable and one from a mediator callback do not
     * interleave.
     */
    private synchronized void setLoadState(int newAdLoadState) {
        loadState = newAdLoadState;
    }

    /**
     * Removes the cached server string and the cached video stored under the app id. Returns the
     * video removal result, or false when the mediator is not VAST or an exception occurs.
     */
    private boolean clearVideoCache() {
        boolean bSuccess = false;
        try {
            if(mediator instanceof VASTApiMediator){
                if (RFMLog.canLogDebug())
                    RFMLog.d(logTag, "cache", "Attempt to clear video from cache ");
                RFMCacheManager.instance(adHandler.getContext()).removeString(adHandler.getAdRequest().getRFMAppId());
                bSuccess =  RFMCacheManager.instance(adHandler.getContext()).remove(adHandler.getAdRequest().getRFMAppId(), RFMCacheManager.VIDEO);
            }
        } catch(Exception e) {
            if (RFMLog.canLogVerbose())
                RFMLog.v(logTag, "vast", "Clear Vast Video from Cache");
        }

        return bSuccess;
    }

    private void startVisibilityTracking(Object mediaView) {
        // The media view is both the tracked view and the listener, with MIN_PERCENTAGE_VIEWED as
        // the visibility threshold.
        if(mediaView != null && mediaView instanceof  RFMNativeMediaView) {
            visibilityTracker = VisibilityTracker.create((RFMNativeMediaView)mediaView, RFMConstants.MIN_PERCENTAGE_VIEWED);
            visibilityTracker.addListener((RFMNativeMediaView)mediaView);
        }
    }

}
