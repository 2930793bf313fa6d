/*
 * Controls one ad view: it holds its request, its state, its listeners and its ad-issue reporting,
 * and hands the actual work to the AdManager singleton through dispatchAction. The constructor
 * stores the context, view and listener, then initialize creates the AdState and its read-only
 * adapter, sets the server URL, takes the user agent from a throwaway WebView and enables cookies.
 * requestRFMAd and requestCachedRFMAd mark the request non-cacheable or cacheable, and
 * dispatchAdRequest tears down any shown ad, resets issue data, stores the request and dispatches.
 * showCachedAd dispatches display once the state is ready or pre-cached. The AdIssueManager is
 * created lazily, and the collect methods do nothing until it exists.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.syrodex.sdk.adissue.AdIssueManager;
import com.syrodex.sdk.adissue.RFMAdForensicsStatusListener;
import com.syrodex.sdk.ui.mediator.RFMAdForensicsTouchGesture;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

public class RFMAdHandler
{
    private final String tag = "RFMHandler";
    private Context context;
    private AdState adState;
    private AdStateAdapter adStateAdapter;
    private String serverUrl;
    private String userAgent;
    private RFMAdRequest adRequest;
    private AdIssueManager adIssueManager;
    /**
     * Either report flag makes the next dispatched request create and clear the AdIssueManager.
     */
    private boolean adIssueReportEnabled = false;
    private boolean adIssueAutoRedirectEnabled = false;
    private boolean interstitialFullScreen;
    private long broadcastId;
    private long expiry = 0;
    private boolean visibility = false;
    private boolean pendingFlag;

    private RFMAdView adView;
    private RFMAdListener adListener;
    private RFMAdForensicsStatusListener forensicsStatusListener;
    private RFMAdForensicsTouchGesture forensicsTouchGesture;
    private RFMInterstitialAd.RFMInterstitialAdOnCompleteListener interstitialCompleteListener;
    private LoadCreativeListener loadCreativeListener;
    private float density;
    private long adIssueReporterBroadcastId;

    /**
     * The listener is set before initialize runs. initialize creates a WebView, which Android
     * expects on the main thread, so this constructor must run there.
     */
    RFMAdHandler(Context context,RFMAdViewListener adlistener, RFMAdView rfmadView)
    {
        this.context = context;
        adView = rfmadView;
        setRFMAdViewListener(adlistener);
        initialize();
    }

    void setLoadCreativeListener(LoadCreativeListener creativeListener) {
        loadCreativeListener = creativeListener;
    }

    public LoadCreativeListener getLoadCreativeListener() {
        return loadCreativeListener;
    }

    public long getAdIssueReporterBroadcastId() {
        return adIssueReporterBroadcastId;
    }

    /**
     * Repeated calls return early, so the broadcast id and the manager are created once per
     * handler.
     */
    private void initAdIssueManager() {
        if(adIssueManager != null)
            return;

        adIssueReporterBroadcastId = RFMUtils.createID();

        // The callbacks read forensicsStatusListener when they fire, so a listener set later still
        // receives them. The full-screen flag, in contrast, is passed as the value it has now.
        adIssueManager = new AdIssueManager(context, new RFMAdForensicsStatusListener(){
            @Override
            public void rfmAdForensicsReportStarted() {
                if(forensicsStatusListener != null)
                    forensicsStatusListener.rfmAdForensicsReportStarted();
            }
            @Override
            public void rfmAdForensicsReportCompleted(boolean success, String reason) {
                if(forensicsStatusListener != null)
                    forensicsStatusListener.rfmAdForensicsReportCompleted(success, reason);
            }
        }, isInterstitialFullScreen(), adIssueReporterBroadcastId);
    }

    public void setRFMAdForensicsStatusListener(RFMAdForensicsStatusListener
                                                        forensicsStatusListener)
    {
        this.forensicsStatusListener = forensicsStatusListener;
    }

    /**
     * All three collect overloads are no-ops until the manager exists, that is until a request is
     * dispatched with reporting enabled or a forensic server is set.
     */
    void collectAdIssueData(RFMAdRequest adRequest,AdResponse response)
    {
        if(adIssueManager != null)
        {
            adIssueManager.collectAdIssueData(adRequest, response);
        }
    }

    void collectAdIssueData(AdIssueManager.REPORT_TYPE reportType,String data)
    {
        if(adIssueManager != null)
        {
            adIssueManager.collectAdIssueData(reportType, data);
        }
    }

    void collectAdIssueData(String logData, String action)
    {
        if(adIssueManager != null)
        {
            adIssueManager.collectAdIssueData(logData,action);
        }
    }

    void setForensicServer(String url)
    {
        // The manager is created on demand, so a forensic server can be set before any request.
        initAdIssueManager();
        adIssueManager.setForensicServer(url);
    }

    public void enableAdIssueReport(boolean enabled)
    {
        adIssueReportEnabled = enabled;
    }

    public boolean isAdIssueReportEnabled() {
        return adIssueReportEnabled;
    }

    protected void setAdIssueAutoRedirectReportEnabled(boolean enabled) {
        this.adIssueAutoRedirectEnabled = enabled;
    }


    public boolean isAdIssueAutoRedirectReportEnabled() {
        return adIssueAutoRedirectEnabled;
    }
    
    /**
     *   Interstitial
     */

    public void setFullScreenForInterstitial(boolean fullscreen)
    {
        interstitialFullScreen = fullscreen;
    }

    public boolean isInterstitialFullScreen()
    {
        return interstitialFullScreen;
    }

    public void rfmAdViewDestroy()
    {
        if(RFMLog.canLogInfo())
            RFMLog.i(tag, "cleanUp", "Clean up Ad View");
        resetAdView();
    }

    public void setRFMAdVListener(RFMAdListener rfmadlistener)
    {
        setAdListener(rfmadlistener);
    }

    public void setRFMAdViewListener(RFMAdViewListener rfmadlistener)
    {
        setAdListener(rfmadlistener);
    }

    public void setRFMAdViewListener(RFMInterstitialAdViewListener rfmadlistener)
    {
        setAdListener(rfmadlistener);
    }

    public void setRFMAdForensicsTouchGesture(RFMAdForensicsTouchGesture
                                                      forensicsTouchGesture)
    {
        this.forensicsTouchGesture = forensicsTouchGesture;
    }

    void sendAdIssueData()
    {
        if(adIssueManager != null)
        {
            // Data is sent only when the manager holds a pending issue request.
            if(adIssueManager.getAdIssueRequest() !=null)
            {
                // The report carries a snapshot of what the user sees now.
                adIssueManager.captureSnapshot(adView, getAdStateRO());
                adIssueManager.sendAdIssueData();
            }
        }
    }

    public RFMAdForensicsTouchGesture getRFMAdForensicsTouchGesture()
    {
        return forensicsTouchGesture;
    }

    public void setRFMAdRequest(RFMAdRequest adrequest)
    {
        adRequest = adrequest;
    }

    public RFMAdRequest getAdRequest()
    {
        return adRequest;
    }

    public boolean requestRFMAd(RFMAdRequest adrequest)
    {
        adrequest.setCacheableAd(false);
        return dispatchAdRequest(adrequest);
    }

    private boolean dispatchAdRequest(RFMAdRequest adrequest)
    {
        // Any ad currently in the banner, or currently or previously shown as an interstitial, is
        // torn down first. rfmAdViewDestroy resets the state and asks AdManager to reset the view.
        if (adState.isAdInBannerView()
                || adState.getViewState() == AdState.AdViewState.INTERSTITIAL_DISP
                || adState.getPrevViewState() == AdState.AdViewState.INTERSTITIAL_DISP)
        {
            rfmAdViewDestroy();
        }

        if(adIssueReportEnabled || adIssueAutoRedirectEnabled )
        {
            initAdIssueManager();
            // Clearing here makes each report cover only the request being dispatched.
            adIssueManager.clearAdIssueData();
        }
        // The request URL is recorded only when a listener exists and issue reporting is on;
        // auto-redirect reporting alone records nothing here.
        if(getAdListener()!= null)
        {
            if(isAdIssueReportEnabled())
            {
                collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SDK_REQ,
                        adrequest.getRequestUrl());
            }
        }
        // The request is stored before the dispatch, so AdManager can read it through getAdRequest
        // during the action.
        adRequest = adrequest;
        return AdManager.getInstance().dispatchAction(0, this, null);
    }

    public boolean requestCachedRFMAd(RFMAdRequest adRequest)
    {
        adRequest.setCacheableAd(true);
        return dispatchAdRequest(adRequest);
    }

    public boolean isCacheableAd()
    {
        // False when no request has been set.
        return (adRequest != null && adRequest.isCacheableAd());
    }

    /**
     * Enable or disable hardware acceleration for the webview.
     *
     * @param enable true to enable hardware acceleration. False otherwise
     */
    public void enableHWAcceleration(boolean enable)
    {
        RFMUtils.setHwAccelerationAllowed(enable);
    }

    private void initialize()
    {
        // The constructor is its only caller in the shown code, so the state and adapter are
        // created once per handler.
        adState = new AdState(); // init adstate only once
        adState.resetStates(tag);
        adStateAdapter = new AdStateAdapter();
        serverUrl = "http://mrp.adserver.example";
        // The WebView exists only to read the default user agent and is destroyed immediately.
        WebView web = new WebView(context);
        userAgent = web.getSettings().getUserAgentString();
        web.destroy();
        CookieManager.getInstance().setAcceptCookie(true);
    }

    void resetAdView()
    {
        // The state is reset synchronously, before AdManager handles the reset action.
        adState.resetStates(tag);
        if(RFMLog.canLogVerbose())
            RFMLog.v(tag, "cleanUp", "Requesting AdManager for resetAdView");
        AdManager.getInstance().dispatchAction(3, this, null);
    }

    public Context getContext()
    {
        return context;
    }

    public String getCurrentRequestServerUrl()
    {
        return serverUrl;
    }

    protected RFMAdListener getAdListener()
    {
        return adListener;
    }

    private void setAdListener(RFMAdListener adlistener)
    {
        adListener=adlistener;
    }

    public void setRFMInterstitialAdOnCompleteListener(RFMInterstitialAd.RFMInterstitialAdOnCompleteListener
                                                               rfmInterstitialAdViewVideoEventListener)
    {
        interstitialCompleteListener = rfmInterstitialAdViewVideoEventListener;
    }

    public RFMInterstitialAd.RFMInterstitialAdOnCompleteListener getRFMInterstitialAdOnCompleteListener()
    {
        return interstitialCompleteListener;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(final float density) {
        this.density = density;
    }




    /**
     * Change the AdViewState to one of the AdViewState constants
     */
    synchronized void updateAdViewState(AdState.AdViewState newAdViewState, String log)
    {
        // Synchronized on the handler, unlike the download-state update below.
        adState.setViewState(newAdViewState, log);
    }

    /**
     * Change the current DownloadState to one of the DownloadState constants.
     */
    private void updateAdDownloadStatus(AdState.DownloadState nDownloadState, String log)
    {
        adState.setDownloadState(nDownloadState, log);
    }

    /**
     * Use this api to reset the state
     */
    void initAdState(String log)
    {
        // The view state is set to INIT before the download state is set to DOWNLOAD_INIT.
        updateAdViewState(AdState.AdViewState.INIT, log);
        updateAdDownloadStatus(AdState.DownloadState.DOWNLOAD_INIT, log);
    }

    public AdState.AdStateRO getAdStateRO()
    {
        return adStateAdapter;
    }

    AdState getAdState()
    {
        return adState;
    }

    /**
     * Each method reads the live adState, so callers see current values without getting the
     * setters.
     */
    private class AdStateAdapter implements AdState.AdStateRO
    {
        @Override
        public AdState.AdViewState getRFMAdViewState() {
            return adState.getCurrentViewState();
        }

        @Override
        public AdState.AdViewState getRFMAdViewPrevState() {
            return adState.getPrevViewState();
        }

        @Override
        public AdState.AdViewState getCurrentState()
        {
            return adState.getViewState();
        }

        @Override
        public AdState.DownloadState getmAdDownloadStatus()
        {
            return adState.getDownloadState();
        }

        @Override
        public boolean isTransitionFromBrowserToLanding() {
            return adState.isTransitionFromBrowserToLanding();
        }

        @Override
        public boolean isTransitionFromBrowserToInterstitial() {
            return adState.isTransitionFromBrowserToInterstitial();
        }

        @Override
        public boolean isAdInLandingView() {
            return adState.isAdInLandingView();
        }

        @Override
        public boolean isAdInBannerView() {
            return adState.isAdInBannerView();
        }

        @Override
        public boolean isAdInInit() {
            return adState.isAdInInit();
        }

        @Override
        public boolean isAdInWaiting()
        {
            return adState.isAdInWaiting();
        }

        @Override
        public boolean isAdInterstitial()
        {
            return adState.isAdInterstitial();
        }

        @Override
        public boolean isAdResized()
        {
            return adState.isAdResized();
        }

        @Override
        public boolean isAdInPreCacheState()
        {
            return adState.isAdInPreCacheState();
        }

        @Override
        public boolean isAdReadyToDisplay() {
            return adState.isAdReadyToDisplay();
        }
    }

    public static interface LoadCreativeListener {
        public void onCreativeLoaded(final View creative);
    }

    public boolean isAdAvailableToDisplay()
    {
        boolean isAdAvailable = false;
        // True only while the view state is READY_TO_DISPLAY.
        if(adState.getViewState() == AdState.AdViewState.READY_TO_DISPLAY)
        {
            isAdAvailable = true;
        }
        return isAdAvailable ;
    }

    /**
     * An externally callable function for displaying the Ad (typically using an event)
     * @return true if successfully displayed
     * @throws RFMException
     */
    public boolean showCachedAd() throws RFMException
    {
        // Throws when no request exists, or when the request is neither cacheable nor
        // interstitial. For example, calling this after requestRFMAd with a non-interstitial
        // request throws.
        if(adRequest == null || (!(adRequest.isCacheableAd()) && !(adRequest.isAdInterstitial()))){
            throw new RFMException(RFMException.defaultErrorMessage, RFMException.defaultErrorCode);
        }
        // Both the ready state and the pre-cache state dispatch the same display action; any other
        // state only logs and returns false.
        if (adState.isAdReadyToDisplay())
        {
            return AdManager.getInstance().dispatchAction(1, this, null);
        }
        else if (adState.isAdInPreCacheState())
        {
            return AdManager.getInstance().dispatchAction(1, this, null);
        }
        else
        {
            if(RFMLog.canLogInfo())
                RFMLog.i(tag, "adRequestStatus", "Cached Ad cannot be displayed");
        }
        return false;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setBroadcastId(long id) {
        this.broadcastId = id;
    }

    public long getBroadcastId() {
        return this.broadcastId;
    }

    void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public long getExpiry() {
        return expiry;
    }

    void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public boolean getVisibility() {
        return visibility;
    }

    public int getHeight()
    {
        return (int)adRequest.getRFMAdHeight();
    }

    public int getWidth()
    {
        return (int)adRequest.getRFMAdWidth();
    }

    public RFMAdView getView() {
        return adView;
    }

}
