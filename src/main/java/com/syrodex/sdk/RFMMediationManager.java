package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;

import com.syrodex.sdk.adissue.AdIssueManager;
import com.syrodex.sdk.ui.mediator.RFMBaseMediator;
import com.syrodex.sdk.ui.mediator.RFMCustomMediator;
import com.syrodex.sdk.ui.mediator.VASTApiMediator;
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
 * Drives one ad request through the list of server responses, trying each with a mediator in turn.
 * An overall response timer and a per-mediator timer bound the wait. loadState makes late mediator
 * callbacks harmless.
 */
public class RFMMediationManager implements AdUIManager,RFMBaseMediator.RFMMediatorListener{
	
	/* Load states: waiting for an ad, ad loaded, ad cancelled */
	private static final int LOAD_STATE_INIT = 0;
	/**
	 * Once the state is COMPLETE or ERROR, load and fail callbacks are ignored. Only startAdLoad,
	 * processAdResponse and tryNextAd move it back to INIT.
	 */
	private static final int LOAD_STATE_COMPLETE = 1;
	/**
	 * Also set by resetAdViews, so any callback after a reset is dropped.
	 */
	private static final int LOAD_STATE_ERROR = 2;
	
	/* Handles ad contracts received from the server */
	private AdResponse adResponse = null;
	/* Handle to the Ad Handler */
    private RFMAdHandler adHandler = null;
    /**
     * The tracking URL fields are overwritten only when a response carries a non-null value, so a
     * response without one keeps the earlier value.
     */
    private String failTrackingURL;
    private String trackingURL;
    /**
     * Set only in loadMediator when ad issue reporting is on. That is also the only case in which
     * the latency is passed to the ad handler.
     */
    private long requestStartTime = 0; 
    private String baseRequestURL = null;
    /* List of ads received from the server */
    private List<AdResponse> adResponses= null;
    /* Current working AD index. server response could yield more than one ad */
    private int adIndex = 0;
    /* Handle to hold reference to the mediator currently working with*/
	private RFMBaseMediator mediator;    
    private RFMAdViewListener adViewListener = null;
    private Future trackingFuture;
    private static final String tag = "RFMMediationManager";
    private String mediatorName; 
    /**
     * Set once the first VAST response has been loaded eagerly while caching. displayAd then shows
     * the loaded mediator instead of reading the cache.
     */
    private boolean vastCached = false;
    /**
     * RFM InterstitialAd listener to handles the callbacks
     */
    private RFMInterstitialAd.RFMInterstitialAdOnCompleteListener interstitialListener;
    
    private Handler responseTimerHandler;
    private Runnable responseTimeoutTask;
    private Handler mediationTimerHandler;
    private Runnable mediationTimeoutTask;
    
    /**
     * Ad state that it's loading, cancelled or loaded
     */
    private int loadState;
 
	public RFMMediationManager(RFMAdHandler _rfmAdviewHandler, RFMAdViewListener _rAdViewListener, String _baseRequestURL){    	

    	adHandler = _rfmAdviewHandler;
    	adViewListener = _rAdViewListener;
    	baseRequestURL=_baseRequestURL;
    	loadState = LOAD_STATE_INIT;
    }
    
    void setInterstitialAdOnCompleteListener(RFMInterstitialAd.RFMInterstitialAdOnCompleteListener interstitialListener) {
		  this.interstitialListener = interstitialListener;
	}
    
    /**
     * callback from the mediator when there is an ad failure
     * @param errorMsg - error message
     * @param callAdViewSate - false if don't change the current ad view state
     */
    @Override
    public void OnMediatorDidFailedToDisplayAd(String errorMsg, boolean callAdViewSate){
    	
    	if(RFMLog.canLogInfo()){
    		Map<String, String> data = new HashMap<String,String>(); 
    		data.put("type","adload");
    		data.put("desc","Ad display failed");
    		data.put("mediationtype", mediatorName);
    		data.put("error", errorMsg);
		    RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.INFO);
    	}
    	
    	// Only a cancelled load is ignored here. A display failure normally follows a completed
    	// load, so COMPLETE must not return early.
    	if(loadState == LOAD_STATE_ERROR){
    		if (RFMLog.canLogVerbose()) 
				RFMLog.v(tag,"adRequestStatus", "Ad already has been cancelled ");
    		return;
    	}
    	/* Stop the mediation timer */
    	stopMediationTimer();   
    	
        if (adHandler == null) return;
         
        /* Handle retries if there is any response with more ads */
		if (hasMoreAds()) {
			tryNextAd();
		} else {
			stopResponseTimer();
			if(loadState != LOAD_STATE_ERROR)
				if(interstitialListener!=null){
					interstitialListener.onCompletedWithData(adHandler.getAdRequest().getRFMAppId(),errorMsg);				
				}
			/* There are no more ads to try, so reject the ad */	
			if(loadState != LOAD_STATE_ERROR && adViewListener != null)
				adViewListener.didFailedToDisplayAd(adHandler.getView(), errorMsg);
			// resetAdViews also clears adViewListener, so it must come after the listener has been
			// notified.
			if(callAdViewSate){
				resetAdViews();	
			}
		}
		
    }
    

    /**
     * callback from the mediator when there is an ad failure
     * @param errorMsg - error message
     * @param callAdViewSate - false if don't change the current ad view state
     */
    @Override
    public void OnMediatorDidFailToLoadAd(String errorMsg, boolean callAdViewSate){
    	
    	if(RFMLog.canLogInfo()){
    		Map<String, String> data = new HashMap<String,String>(); 
    		data.put("type","adload");
    		data.put("desc","Ad request failed");
    		data.put("mediationtype", mediatorName);
    		data.put("error", errorMsg);
		    RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.INFO);
    	}
    	
    	/* Stop the mediation timer */
    	stopMediationTimer();  
    	
    	// The fail tracking URL is fired before the state check, so it is sent even for a failure
    	// that arrives after the load completed or was cancelled.
    	fireFailTrackingUrl();
    	
    	if(loadState == LOAD_STATE_ERROR || loadState==LOAD_STATE_COMPLETE){
    		if (RFMLog.canLogVerbose()) 
				RFMLog.v(tag,"adRequestStatus", "Ad already has been cancelled ");
    		return;
    	}
    	
        if (adHandler == null) return;
        /* Handle retries if there is any response with more ads */
        if (adHandler.getAdStateRO().getCurrentState() == AdState.AdViewState.BANNER_REQ || adHandler.getAdStateRO().getCurrentState() == AdState.AdViewState.INTERSTITIAL_REQ) {
        	if (hasMoreAds()) {
        		tryNextAd();
        	} else {
        		failLoad(callAdViewSate);
        	}
        }
        else if(adHandler.getAdStateRO().isAdInPreCacheState()){
        	adHandler.updateAdViewState(AdState.AdViewState.INIT,tag);
        	if(adViewListener!=null)adViewListener.onAdFailed(adHandler.getView());
        }
    }

	/* sends adfailed call back to the client side
	 * @param needToCallAdView true to reset the ad views afterwards
	 * */
	private synchronized void failLoad(boolean needToCallAdView) {
		 
		// The response timer is stopped first so its timeout cannot report a second failure. After
		// COMPLETE nothing is reported. After ERROR the listener is skipped, but the reset still
		// runs when asked.
		stopResponseTimer();
    	if (loadState == LOAD_STATE_COMPLETE) return;
		/* There are no more ads to try, so reject the ad */
		if(loadState!=LOAD_STATE_ERROR && adViewListener != null)
		adViewListener.onAdFailed(adHandler.getView());
		if(needToCallAdView){
		resetAdViews();
		}
	}
    
    
    /**
     * Callback from the mediator when there an ad creative is loaded successfully.
     * @param aMediatorType - Mediator handler that loads the creative
     * @param obj - object received from the mediator
     */
    @Override
    public void OnMediatorDidFinishLoadingAd(String aMediatorType,Object obj){
    	if(RFMLog.canLogVerbose()){
    		Map<String, String> data = new HashMap<String,String>(); 
        	data.put("desc", "OnMediatiorDidFinishLoadingAd , currentMediator = "+mediatorName + " , received mediator = " + aMediatorType+" | Load state =  "+loadState);
        	data.put("mediationtype", mediatorName);
        	data.put("type", "adload");
  			RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.INFO);
    	}
    	if(loadState == LOAD_STATE_COMPLETE) {
    		if (RFMLog.canLogVerbose()) 
				RFMLog.v(tag,"adRequestStatus", "Ad already loaded, discarding ad from " + aMediatorType);
    		return;
    	}
    	
    	if(loadState == LOAD_STATE_ERROR){
    		if (RFMLog.canLogVerbose()) 
				RFMLog.v(tag,"adRequestStatus", "Ad already has been cancelled, discarding ad from " + aMediatorType);
    		return;
    	}
    	
    	// The state is set to COMPLETE before the timers are stopped, so any later load, fail or
    	// timeout for this request is dropped.
    	setLoadState(LOAD_STATE_COMPLETE);    
    	
    	/* Stop the mediation and response wait timer */
    	
    	stopMediationTimer();
    	stopResponseTimer(); 	
    	
		// Any exception below is logged and swallowed. The state stays COMPLETE.
		try {			
			long latency = System.currentTimeMillis() - requestStartTime;
			if(RFMLog.canLogInfo()){
				Map<String, String> data = new HashMap<String,String>(); 
				data.put("desc","Loaded Ad");
				data.put("type","adload");
				RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.INFO);
			}
			else if(RFMLog.canLogVerbose()){
				Map<String, String> data = new HashMap<String,String>(); 
				data.put("creativeloadlatency", Long.toString(latency));
				data.put("desc","Loaded Ad");
				data.put("mediationtype", mediatorName);
				data.put("type", "adload");
				RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.INFO);
			}
			if (adHandler != null && adHandler.getAdStateRO()!=null) {
				if(adHandler.isAdIssueReportEnabled() || adHandler.isAdIssueAutoRedirectReportEnabled())
					adHandler.collectAdIssueData(AdIssueManager.REPORT_TYPE.CREATIVE_LATENCY,Long.toString(latency));

			// A cacheable interstitial that displayAd already launched is shown at once. No
			// onAdReceived is sent, because the app has already asked for display.
			if(adHandler.isCacheableAd() && adHandler.getAdStateRO().getCurrentState()==AdState.AdViewState.INTERSTITIAL_LAUNCH){
				mediator.displayCreative();
				return;
			}

		    // The view state changes only from INIT or a request state. In any other state the
		    // loaded ad leaves the state as it is.
		    if (adHandler.getAdStateRO().isAdInInit() ||
		    	adHandler.getAdStateRO().getCurrentState() == AdState.AdViewState.BANNER_REQ || 
				adHandler.getAdStateRO().getCurrentState() == AdState.AdViewState.INTERSTITIAL_REQ ) {
		    	// Cacheable ads wait in READY_TO_DISPLAY until displayAd is called.
		    	if(adHandler.isCacheableAd()){
					adHandler.updateAdViewState(AdState.AdViewState.READY_TO_DISPLAY,tag);
					if(adViewListener!=null){
						adViewListener.onAdReceived(adHandler.getView());
					}
				}else{
			    if(adHandler.getAdStateRO().isAdInterstitial()){
		    		if(adHandler.getVisibility()){
		    			adHandler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_DISP,tag);
		    		} else {
		    			adHandler.updateAdViewState(AdState.AdViewState.READY_TO_DISPLAY,tag);
		    		}
		    	}
		    	else {
		    		if(adHandler.getVisibility()){
		    			adHandler.updateAdViewState(AdState.AdViewState.BANNER_DISP,tag);
		    		} else {
		    			adHandler.updateAdViewState(AdState.AdViewState.READY_TO_DISPLAY,tag);
		    		}
		    	}
				if (adViewListener != null) {					
					// If the handler reports the ad available to display, the app is told it was
					// received. Otherwise it is treated as shown now, and tracking plus
					// didDisplayAd follow.
					if(adHandler.isAdAvailableToDisplay()){
						adViewListener.onAdReceived(adHandler.getView());
					} else {						
						/* Tracking url should be fired after loading the creative */
						if (trackingURL != null && !trackingURL.isEmpty()) {
							fireTrackingUrl(trackingURL);
						}
						/* send call back to the client banner is displayed */
						adViewListener.didDisplayAd(adHandler.getView());
					}
				}
				}
			}
			}
		} catch (Exception e){
			e.printStackTrace();
			if(RFMLog.canLogErr()){
				Map<String, String> data = new WeakHashMap<String,String>(); 
				data.put("error",e.toString());
				data.put("desc","failed to update ad state while loading Ad");
				data.put("type","state change");
				RFMLog.formatLog(tag,"error",data,RFMLog.ERR);
			}
			
		}
    }
   
    
    /**
     * Called when ad is displayed to the user on screen.
     *
     */
    @Override
    public void OnMediatorDidDisplayedAd(String mType){
    	// For cacheable ads, display also ends the load, so the timers started for a cached load
    	// cannot fire afterwards.
    	if(adHandler.isCacheableAd()){
    		setLoadState(LOAD_STATE_COMPLETE);
    		stopMediationTimer();
    		stopResponseTimer(); 
    	}
    	// States are compared by name, ignoring case. If the ad is already in a displayed state,
    	// tracking and didDisplayAd are skipped so they are not sent twice.
    	if(adHandler.getAdStateRO().getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.BANNER_DISP.name()) || 
				adHandler.getAdStateRO().getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.INTERSTITIAL_DISP.name())){
				if(RFMLog.canLogDebug()){
					RFMLog.d(tag,"adRequestStatus", "Ad is displayed state, not delegating didDisplay callback");
				}				
		} else {
	    	if(adHandler.getAdRequest().isAdInterstitial()){
	    		if(RFMLog.canLogInfo()){
		  			RFMLog.i(tag,"adRequestStatus", "RFM Interstitial Ad displayed");
		  		}
	    		adHandler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_DISP,tag);
	    	}else {
	    		if(RFMLog.canLogInfo()){
		  			RFMLog.i(tag,"adRequestStatus", "RFM Banner Ad displayed");
		  		}
	    		adHandler.updateAdViewState(AdState.AdViewState.BANNER_DISP,tag);
	    	}
			
			/* Tracking url should be fired after loading the creative */
			if (trackingURL != null && !trackingURL.isEmpty()) {
				fireTrackingUrl(trackingURL);
			}
			
			/* send call back to the client banner is displayed */
			if (adHandler.getAdListener() != null) {
				if(interstitialListener!=null){
					interstitialListener.onError(adHandler.getAdRequest().getRFMAppId());
				}
				// The listener is cast by request type, so it must match: an interstitial listener
				// for interstitial requests, a banner listener otherwise.
				if(adHandler.getAdRequest().isAdInterstitial()){
					((RFMInterstitialAdViewListener) adHandler.getAdListener()).didDisplayAd(adHandler.getView());
				}else{
					((RFMAdViewListener) adHandler.getAdListener()).didDisplayAd(adHandler.getView());
				}
			}
		}
    }


	/**
	 * Call back from a bridge which stretch overs the activity and brings up
	 * Landing URL view
	 */
    @Override
    public void OnMediatorWillPresentFullScreenAd(boolean isLandingOpenedByUser){   	
		if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (RFMLog.canLogVerbose()) {
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("desc","Full screen Ad will open");
			data.put("type","open ad");
			RFMLog.formatLog(tag,"userinteraction",data,RFMLog.VERBOSE);
		}
		
		if (adHandler.getAdStateRO().isAdInBannerView() && adViewListener != null)
			/* To update application layer landing page is presented */
			adViewListener.onAdStateChangeEvent(adHandler.getView(), 
					RFMAdViewListener.RFMAdViewEvent.FULL_SCREEN_AD_WILL_DISPLAY);
	
    }
    
    /**
	 * Call back from a bridge when LAnding URL view is created
	 */
    @Override
    public void OnMediatorDidPresentFullScreenAd(boolean isLandingOpenedByUser){
    	if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (RFMLog.canLogDebug()) {
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("desc","Full screen ad displayed");
			data.put("type","open ad");
			RFMLog.formatLog(tag,"userinteraction",data,RFMLog.DEBUG);
		}
		
		/* if landing page is launched by user, mark it BROWSER */
		if (adHandler.getAdStateRO().isAdInLandingView() && isLandingOpenedByUser)
			adHandler.updateAdViewState(AdState.AdViewState.BROWSER_DISP,tag);

		/* Mark landing view based on its original state, 
		 * do nothing if the Ad is already in browser view */
		if (adHandler.getAdStateRO().isAdInBannerView() ||
			adHandler.getAdStateRO().isAdInterstitial() ||
			adHandler.getAdStateRO().isAdResized()) {
			if(isLandingOpenedByUser)
				adHandler.updateAdViewState(AdState.AdViewState.BROWSER_DISP,tag);
			else{
				if(adHandler.getAdStateRO().isAdInterstitial())
					adHandler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_DISP,tag);
				else
					adHandler.updateAdViewState(AdState.AdViewState.LANDING_DISP,tag);
			}
			
			if (adViewListener != null)
				/* To update application layer landing page is presented */
				adViewListener.onAdStateChangeEvent(adHandler.getView(), 
						RFMAdViewListener.RFMAdViewEvent.FULL_SCREEN_AD_DISPLAYED);
		}
    }
    
    /**
     * Call back when ad is about to close
     */
    @Override
    public void OnMediatorWillDismissFullScreenAd(boolean isLandingOpenedByUser){
    	if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (RFMLog.canLogVerbose()) {
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("type","close ad");
			data.put("desc","Full screen Ad will close");
			RFMLog.formatLog(tag,"userinteraction",data,RFMLog.VERBOSE);
		}
		
		
		if (adViewListener != null)
			/* To update application layer landing page is close */		
			adViewListener.onAdStateChangeEvent(adHandler.getView(), 
					RFMAdViewListener.RFMAdViewEvent.FULL_SCREEN_AD_WILL_DISMISS);
    }
    
    /**
     * Call back when ad is closed
     */
    @Override
    public void OnMediatorDidDismissFullScreenAd(boolean isLandingOpenedByUser){
    	if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (RFMLog.canLogDebug()) {
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("type","close ad");
			data.put("desc","Full screen Ad dismissed");
			RFMLog.formatLog(tag,"userinteraction",data,RFMLog.DEBUG);
		}
		
		/* Mark banner view only if current state is Landing view, 
		 * do nothing if it is Browser */
		if (adHandler.getAdStateRO().isAdInLandingView()){
			/* restore the previous state before the landing was opened */
			if(adHandler.getAdStateRO().getRFMAdViewPrevState() == AdState.AdViewState.INTERSTITIAL_DISP) {
				adHandler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_DISP,tag);
			} else {
			adHandler.updateAdViewState(AdState.AdViewState.BANNER_DISP,tag);
			}
			if (adViewListener != null)
				/* To update application layer landing page is closed */		
				adViewListener.onAdStateChangeEvent(adHandler.getView(), 
						RFMAdViewListener.RFMAdViewEvent.FULL_SCREEN_AD_DISMISSED);
		}
    }
    
    /**
     * Call back when Interstitial ad is about to close
     */
    @Override
    public void OnMediatorWillDismissInterstitialAd(){
		if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (adHandler.getAdStateRO().isAdInterstitial()){
		
			if (RFMLog.canLogVerbose()) {
				Map<String, String> data = new WeakHashMap<String,String>();
				data.put("type","close ad");
				data.put("desc","Interstitial Ad will close");
				RFMLog.formatLog(tag,"userinteraction",data,RFMLog.VERBOSE);
			}
			
			// adViewListener must be an RFMInterstitialAdViewListener whenever an interstitial is
			// dismissed, or the cast throws.
			if (adViewListener != null)
				/* To update application layer interstitial is about to close */		
			((RFMInterstitialAdViewListener) adViewListener).onInterstitialAdWillDismiss(adHandler.getView());
		} else if(adHandler.isCacheableAd()){
			if (RFMLog.canLogVerbose()) RFMLog.v(tag,"userinteraction","Cached Interstitial Ad will close");
			if (adViewListener != null)
				/* To update application layer interstitial is about to close */		
				((RFMInterstitialAdViewListener) adViewListener).onInterstitialAdWillDismiss(adHandler.getView());
		}
    }

    /**
     * Call back when Interstitial ad is closed 
     */
    @Override
    public void OnMediatorDidDismissInterstitialAd(){   
    	if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (adHandler.getAdStateRO().isAdInterstitial()){
				        
	        if(RFMLog.canLogDebug()){
				Map<String, String> data = new WeakHashMap<String,String>(); 
	        	data.put("type","close ad");
	        	data.put("desc","Interstitial ad closed");	        	
	        	RFMLog.formatLog(tag,"userinteraction",data,RFMLog.DEBUG);
			}
			adHandler.updateAdViewState(AdState.AdViewState.INIT,tag);
			
			if (adViewListener != null)
				/* To update application layer interstitial is closed */		
			((RFMInterstitialAdViewListener) adViewListener).onInterstitialAdDismissed(adHandler.getView());
				
		}else
		if(adHandler.isCacheableAd()){
			
			// The state returns to INIT only when a listener is set. The cache is cleared either
			// way.
			if (adViewListener != null) {
				adHandler.updateAdViewState(AdState.AdViewState.INIT,tag);
				/* To update application layer interstitial is closed */		
				((RFMInterstitialAdViewListener) adViewListener).onInterstitialAdDismissed(adHandler.getView());
			}
			
			if(RFMLog.canLogDebug()){
				Map<String, String> data = new WeakHashMap<String,String>(); 
				data.put("type","close ad");
				data.put("desc","Cached Intertstitial closed");
				RFMLog.formatLog(tag,"userinteraction",data,RFMLog.DEBUG);
			}
			removeFromCache();
		}
    }
    
    /**
     * Call back when Banner ad is resized
     */
    @Override
    public void OnMediatorDidResized(int width, int height) {
    	if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (RFMLog.canLogDebug()) {
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("type","resize ad");
			data.put("desc","Ad resized");
		    RFMLog.formatLog(tag,"userinteraction",data,RFMLog.DEBUG);
		}
		
		/* populate resized information as well */
		if (adHandler.getAdStateRO().isAdInBannerView()) {
			adHandler.updateAdViewState(AdState.AdViewState.RESIZED,tag);
			
			if (adViewListener != null) {
				/* To update application layer ad is resized */	
				adViewListener.onAdStateChangeEvent(adHandler.getView(), 
						RFMAdViewListener.RFMAdViewEvent.RESIZED_AD_DISPLAYED);
				/* send call back to the client with the new size */
				adViewListener.onAdResized(adHandler.getView(), width, height);
			}
		}
    }
    
    /**
     * Call back when Resized ad is closed 
     */
    @Override
    public void OnMediatorResizedAdDismissed(){
    	if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (RFMLog.canLogDebug()) {
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("type","resize ad");
			data.put("desc","Dismissed resized ad");
			RFMLog.formatLog(tag,"userinteraction",data,RFMLog.DEBUG);
		}
		
		/* restore the banner state */
		if (adHandler.getAdStateRO().isAdResized()) {
			adHandler.updateAdViewState(AdState.AdViewState.BANNER_DISP,tag);
			
		} 
    }
    
    /**
     * Call back when ad resize failed 
     */
    @Override
    public void OnMediatorResizedAdFailed(String errorMsg){
    	if (adHandler == null || adHandler.getAdStateRO()==null) return;
		
		if (RFMLog.canLogDebug()) {
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("type","resize ad");
			data.put("desc","Ad resize failed");
			RFMLog.formatLog(tag,"userinteraction",data,RFMLog.DEBUG);
		}
		
		if (adHandler.getAdStateRO().isAdInBannerView()) {
			
			if (adViewListener != null) {
				/* To update application layer ad resize failed */	
				adViewListener.onAdStateChangeEvent(adHandler.getView(), 
						RFMAdViewListener.RFMAdViewEvent.RESIZED_AD_FAILED);
			}
		} 
    }
    
    /**
     * Call back when In App Browser is dismissed  and ad goes back to 
     * prevous state
     */
    @Override
    public void OnBrowserDismissed(){
    	if (adHandler == null || adHandler.getAdStateRO()==null) return;
		 
		// Only transitions from the browser back to landing or interstitial restore the previous
		// state.
		if (adHandler.getAdStateRO().isTransitionFromBrowserToLanding() || adHandler.getAdStateRO().isTransitionFromBrowserToInterstitial()) {
			/* Mark ad to previous view states */
			adHandler.updateAdViewState(adHandler.getAdStateRO().getRFMAdViewPrevState(),tag);
		}
		 
    }
    
	@Override
	public void OnMediatorResponseMessage(String msg){
    	
    }
	
	@Override
	public void OnBrowserDisplay(){
		
	}
	
	/**
	 * Call back received when user touches the ad view
	 */
	@Override
	public void onAdTouched(){
		if(RFMLog.canLogVerbose()){
			Map<String, String> data = new HashMap<String,String>(); 
			data.put("type","ad touched");
			RFMLog.formatLog(tag,"userinteraction",data,RFMLog.VERBOSE);
		}
		 /* Mark Ad is touched */
		 if(adHandler!=null){
			 // Marks the ad as touched through the handler's pending flag.
			 adHandler.setPendingFlag(true);
		 }
	 }
	
	 /**
	 * Call back when a gesture on the ad is detected
	 */
	@Override
	public void onGestureDetected(){
		if(adHandler.isAdIssueReportEnabled()){
			reportAdIssue();
		}
	}
	
	@Override
	public void onAutoRedirectBlocked(String message){
		if(RFMLog.canLogInfo()){
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("content", message);
			RFMLog.formatLog(tag,"autoRedirectBlock", data, RFMLog.INFO);
		}
		if(adHandler.isAdIssueAutoRedirectReportEnabled()){
			adHandler.collectAdIssueData(AdIssueManager.REPORT_TYPE.AUTO_REPORTED_EVENT, message);
			reportAdIssue();
		}
	}

	/**
	 * Passes the new ad position on to the current mediator.
	 */
	@Override
	public void activityAdPositionChanged(Rect newRect) {
		if(mediator!=null){
			mediator.activityAdPositionChanged(newRect);
		}
	}
	
	
	@Override
	public void onVideoAdStarted() {
		if(interstitialListener!=null){
			  interstitialListener.onCompleted(adHandler.getAdRequest().getRFMAppId());
		  }
	}

	@Override
	public void onVideoAdComplete() {
		if(interstitialListener!=null){
			   interstitialListener.onFailed(adHandler.getAdRequest().getRFMAppId(),adResponse.getReward());
		  }
	}
	
	/**
	 * Displays the loaded ad, or starts loading a cached response
	 */
	@Override
	public boolean displayAd() {
		if(RFMLog.canLogVerbose()){
			RFMLog.v(tag,"adRequestStatus", "displayAd requested");
		}
		// The cached response is read and removed before loading, so each cached response is used
		// for one display.
		if(adHandler.isCacheableAd() && !vastCached){
			String response = RFMCacheManager.instance(adHandler.getContext()).getString(adHandler.getAdRequest().getRFMAppId());
			RFMCacheManager.instance(adHandler.getContext()).removeString(adHandler.getAdRequest().getRFMAppId());
			if(adHandler.getAdStateRO().isAdInterstitial()){
				// The state is set to INTERSTITIAL_LAUNCH before loading, so
				// OnMediatorDidFinishLoadingAd displays the creative as soon as it loads.
				adHandler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_LAUNCH,tag);
			}
			startAdLoad(response);
		}else{
			// Returns false when the handler has nothing to show.
			if (!adHandler.isAdAvailableToDisplay())
			return false;
			if(adHandler.getAdStateRO().isAdInterstitial()){
				// A ready interstitial is launched and displayed. If it was already launched, the
				// method returns false so it is not displayed twice. Other interstitial states
				// return true without displaying.
				if(adHandler.getAdStateRO().isAdReadyToDisplay()){
					adHandler.updateAdViewState(AdState.AdViewState.INTERSTITIAL_LAUNCH,tag);
					mediator.displayCreative();
				}else if(adHandler.getAdStateRO().getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.INTERSTITIAL_LAUNCH.name())){
					return false;
				}
			}else if(mediator!=null){
				mediator.displayCreative();
			}
		}
		return true;
	}

    /**
     * Starts the timer that governs ad load for all the mediation
     */
	private void startResponseTimer(){
    	// new Handler() binds to the calling thread's Looper, so this must run on a thread that
    	// has one. Each call replaces the previous handler and task.
    	responseTimerHandler = new Handler();   	
        responseTimeoutTask = new Runnable(){
        	@Override
        	public void run(){
        		if(RFMLog.canLogDebug()){
	        		Map<String, String> data = new WeakHashMap<String,String>();
	        		data.put("type","timeout");
	        		data.put("desc","Failed to load Ad from "+mediatorName+" in "+30000L+"  milliseconds");
	        		RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.DEBUG);
	        	}
	        	failLoad(true);
        	}
        };
        if(RFMLog.canLogVerbose()){          	       
        	RFMLog.v(tag, "adRequestStatus","Started Ad Response timer for all mediations at "+new Date(System.currentTimeMillis()).toString());
        }
        
       // The server's response timeout is used if there is a current response, otherwise 30000 ms.
       // On expiry the whole load fails and the views are reset.
       if(adResponse!=null){
    	   responseTimerHandler.postDelayed(responseTimeoutTask, adResponse.getResponseTimeout());
       }else{
    	   responseTimerHandler.postDelayed(responseTimeoutTask, 30000L);
       }
    }
    
    /**
     * Starts the timer that governs ad load for each mediation
     */
	private void startMediationTimer(){
		mediationTimerHandler = new Handler();   	
		mediationTimeoutTask = new Runnable(){
        	@Override
        	public void run(){
        		if(RFMLog.canLogDebug()){
        			Map<String, String> data = new WeakHashMap<String,String>();
        			data.put("type","timeout");
        			data.put("desc","Failed to load ad from mediation  "+mediatorName+" in "+10000L+"  milliseconds");
        			RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.DEBUG);
        		}
        		/* Let the server know there is a time out from the mediation source */	        		
        		onMediationTimeout();
        	}
        };
        if(RFMLog.canLogVerbose()){        	
        	RFMLog.v(tag, "adRequestStatus","Started Ad Mediation timer at "+new Date(System.currentTimeMillis()).toString());
        }
        
       // The per-mediator timeout comes from the response, otherwise 10000 ms. With the defaults,
       // three mediators that each time out use the same 30000 ms as the response timer.
       if(adResponse!=null){
    	   mediationTimerHandler.postDelayed(mediationTimeoutTask,adResponse.getAdTimeout());
       }else{
    	   mediationTimerHandler.postDelayed(mediationTimeoutTask,RFMConstants.MEDIATION_TIMEOUT);
       }
    }
    
    /**
     * Stops the response timer when an ad loads
     */
    private void stopResponseTimer(){
    	
    	if(responseTimerHandler != null)
    	    responseTimerHandler.removeCallbacks(responseTimeoutTask);
    	
    }
    
    /**
     * Handles a mediation time out: fires the fail tracking url, then tries
     * the next ad or rejects the load
     */
    private void onMediationTimeout(){
    	/* Stop the timer first */
    	stopMediationTimer();
    	
        // A timeout after a successful load is ignored. Otherwise the timed-out response's fail
        // tracking URL is fired before the next response replaces it, then the next one is tried.
        if(loadState == LOAD_STATE_COMPLETE) return;
		fireFailTrackingUrl();
		/* Handle retries if there is any response with more ads */
		if (hasMoreAds()) {
			tryNextAd();
		} else {
			/* reject the ad */
			failLoad(true); 
		}
    }

    /**
     * Stops the mediation timer when an ad is failed or loaded or 
     * mediation times out
     */
    private void stopMediationTimer(){
    	
		if(mediationTimerHandler != null)
    		mediationTimerHandler.removeCallbacks(mediationTimeoutTask);
    }
    
    /**
     * Handles the ad response from the server.
     * @return false if the response format is unknown
     */
    private boolean handleAdResponse(AdResponse response) {

		this.adResponse = response;
		
		// An invalid response ends the request with onAdFailed. The remaining responses in
		// adResponses are not tried.
		if(adResponse==null || "false".equals(adResponse.getRspValid())){
			if(RFMLog.canLogInfo()){
				Map<String, String> data = new WeakHashMap<String,String>(); 
				data.put("reason","Invalid json response from server");
				data.put("desc","No Ads available");
				data.put("type","ad request error");
				RFMLog.formatLog(tag,"error",data,RFMLog.INFO);
			}
			stopResponseTimer();
			adHandler.updateAdViewState(AdState.AdViewState.INIT,tag);
			if(adViewListener!=null)adViewListener.onAdFailed(adHandler.getView());
			return true;
		}
		
		// "mp" is checked before status and creative code, so a custom-mediator response needs
		// neither.
		if("mp".equalsIgnoreCase(adResponse.getCreativeApi())){
			if (adResponse.getTrackingURL() != null) {
				trackingURL = adResponse.getTrackingURL();
			}
			if (adResponse.getFailTrackingURL() != null) {
				failTrackingURL = adResponse.getFailTrackingURL();
			}
			
			loadCustomMediator();
			
		}else if("error".equals(adResponse.getStatus()) || adResponse.getCreativeCode()==null){
			if(RFMLog.canLogInfo()){
				Map<String, String> data = new WeakHashMap<String,String>(); 
				data.put("reason","Creative data missing from server response");
				data.put("desc","No Ads available");
				data.put("type","ad request error");
				RFMLog.formatLog(tag,"error",data,RFMLog.INFO);
			}
			stopResponseTimer();
			adHandler.updateAdViewState(AdState.AdViewState.INIT,tag);
			if(adViewListener!=null)adViewListener.onAdFailed(adHandler.getView());
		} else if ("ok".equals(adResponse.getStatus()) && adResponse.getCreativeApi() != null
				&& adResponse.getCreativeCode() != null) {
			
			// The request's size overrides the response's, truncated to int. For example, 320.5
			// becomes "320".
			adResponse.setAdWidth(Integer.toString((int)adHandler.getAdRequest().getRFMAdWidth()));
			adResponse.setAdHeight(Integer.toString((int)adHandler.getAdRequest().getRFMAdHeight()));
			
			if (adResponse.getTrackingURL() != null) {
				trackingURL = adResponse.getTrackingURL();
			}
			if (adResponse.getFailTrackingURL() != null) {
				failTrackingURL = adResponse.getFailTrackingURL();
			}
			
			loadMediator(adResponse.getCreativeApi(), adResponse);
			
		} else {
			if(RFMLog.canLogDebug()){
				RFMLog.d(tag,"adRequestStatus", "Unknown response format from server");
			}
			adHandler.updateAdViewState(AdState.AdViewState.INIT,tag);
    		if(adViewListener!=null)adViewListener.onAdFailed(adHandler.getView());	
			return false;
		}
		return true;
	}
    
    /**
     * Processes the response sent by the server.
     * @param serverResponse raw server response, cached for cacheable ads
     * @param aResponses ads parsed from the server response
     */
    @Override
    public void processResponse(String serverResponse,List<AdResponse> aResponses){
        // The list must be stored before caching, because cacheResponse reads adResponses.
        adResponses = aResponses;
        cacheResponse(serverResponse);
    }
    
    private void cacheResponse(String serverResponse){
    	// For cacheable ads the raw response is stored under the app id. A VAST first ad is loaded
    	// now so the video is ready. Any other ad is reported as received, and loading is deferred
    	// to displayAd.
    	if(adHandler.isCacheableAd()){
    		String appId = adHandler.getAdRequest().getRFMAppId();
    		if(adResponses!=null && adResponses.size()>0){
    			RFMCacheManager.instance(adHandler.getContext()).cacheString(appId, serverResponse);
    			if(isVast2FirstAd()){
    				startAdLoad(serverResponse);
    				vastCached = true;
    			} else {
    				adHandler.updateAdViewState(AdState.AdViewState.READY_TO_DISPLAY,tag);
    				if(adViewListener!=null)adViewListener.onAdReceived(adHandler.getView());	
    			}
    		}else{
    			// Cacheable requests with no responses fail at once.
    			adHandler.updateAdViewState(AdState.AdViewState.INIT,tag);
				if(adViewListener!=null)adViewListener.onAdFailed(adHandler.getView());	
    		}
    	}else{
    		startAdLoad(serverResponse);
    	}
    }
    
    private void startAdLoad(String response){
    	// This resets the state so callbacks are accepted again after an earlier COMPLETE or
    	// ERROR. adIndex is not reset, so loading continues from the next untried response.
    	loadState = LOAD_STATE_INIT;
    	if(adResponses!=null && adResponses.size() > 0){
    		startResponseTimer();
    		tryNextAd();
    	}else{
			failLoad(true);
    	}
    }
    
    /**
     * Loads custom mediator to handle the creative
     */
    private void loadCustomMediator() {
    	    	
    	if (adResponse == null) return;
    	
    	/*  if there is mediator end it, so we can start a fresh one */
    	if (mediator != null) {
    		// The previous mediator's view is reset before it is replaced.
    		mediator.resetMediatorAdView();
    	}
    	
    	/* get custom mediator to work with rest of the flow */
    	mediator = new RFMCustomMediator();
    	    	
		if (RFMLog.canLogDebug()) {
			Map<String, String> data = new WeakHashMap<String,String>(); 
			data.put("desc","Requesting Ad with Custom Mediator "+mediator.getClass().getCanonicalName());
			data.put("type","ad load");
			RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.VERBOSE);
		}
		
		try{
			mediatorName = adResponse.getMediationPartnerInfo().getAdapterClassname();		
		}catch(Exception e){
			// adIndex has already been incremented by tryNextAd, so for the first response the
			// fallback name is "1".
			mediatorName = Integer.toString(adIndex);
		}

		// The mediator is initialised and its timer started before loadAd, so a callback made
		// during loadAd finds the timer running and can stop it.
		mediator.init(this, adHandler);
		startMediationTimer();
		mediator.loadAd(adResponse);
    }
    
    /**
     * Instantiates mediator class to handle the creative type
     * Load the creative using mediator handler
     * @param creativeType : Ad Creative mime type.
     * @param adResponse : creative content received from the server in response to a creative request.
     */
	private void loadMediator(String creativeType, AdResponse adResponse) {
    	
    	Map<String,String> serverData = new HashMap<String,String>();
    	
    	if (adResponse == null) return;
    	
    	/*  if there is mediator end it, so we can start a fresh one */ 
    	if (mediator != null)
    		mediator.resetMediatorAdView();
    	
    	// An unknown creative type gets no mediator, and the next response is tried without
    	// starting a mediation timer.
    	mediator = RFMBaseMediator.getMediator(creativeType);
    	
		if(mediator !=null){			
			if (RFMLog.canLogVerbose()) {
				Map<String, String> data = new WeakHashMap<String,String>(); 
				data.put("desc","Loading Ad with Base Mediator class "+mediator.getClass().getCanonicalName());
				data.put("type","ad load");
				RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.VERBOSE);
			}
			
			if(adHandler.isAdIssueReportEnabled() || adHandler.isAdIssueAutoRedirectReportEnabled()){
				
				requestStartTime = System.currentTimeMillis();
				if(adResponse!=null){
				adHandler.collectAdIssueData(adHandler.getAdRequest(),adResponse);	
				String creativeTypeTocollect = "rfm";
				String className = mediator.getClass().getName();
				// Class names are compared as strings. A mediator not listed here is reported as
				// "rfm".
				if(className.equals("com.syrodex.sdk.ui.mediator.MRDApiMediator")){
					creativeTypeTocollect = "mraid";
				}else if(className.equals("com.syrodex.sdk.ui.mediator.HTMLAdMediator")){
					creativeTypeTocollect = "html";
				}else if(className.equals("com.syrodex.sdk.ui.mediator.VASTApiMediator")){
					creativeTypeTocollect = "vast2";
				}
				adHandler.collectAdIssueData(creativeTypeTocollect,adResponse.getCreativeCode().toString());
				}
			}
			mediatorName = mediator.getClass().getName();
			mediator.init(this, adHandler);
			startMediationTimer();
			mediator.getRfmAdHandler().setExpiry(adResponse!=null?adResponse.getCacheExpiry():0L);
			mediator.loadAd(adResponse);
			// Forensics settings are applied only after loadAd, so the reporting checks earlier in
			// this method used the settings of the previous response, not this one.
			applyForensics(adResponse);
			
		}else{
			
			if(RFMLog.canLogDebug()){
				Map<String, String> data = new WeakHashMap<String,String>();
				data.put("desc","Failed to get mediation type to handle ad creative, type:"+creativeType);
				data.put("type","ad load");
				RFMLog.formatLog(tag,"adRequestStatus",data,RFMLog.DEBUG);
			}
			tryNextAd();
		}	
	}
    
    private void applyForensics(AdResponse adResponse) {
    	if (adHandler == null) return;
    	if(adResponse != null){
    		adHandler.setForensicServer(adResponse.getForensicsServer());
			adHandler.enableAdIssueReport(adResponse.getForensics());
			adHandler.setAdIssueAutoRedirectReportEnabled(adResponse.getForensicsAutoRedirectBlocked());
		}
	}

	
    /**
     * Starts loading the given list of ads, or rejects the ad when it is empty.
     *  
     * @param responses ads received from the server, null in case of error
     */
    public void processAdResponse(List<AdResponse> responses) {
    	// An empty or null list fails the load at once and resets the views.
    	loadState = LOAD_STATE_INIT;
    	
		if(responses!=null && responses.size()>0){
			this.adResponses = responses;
			adIndex = 0;
			startResponseTimer();
			tryNextAd();
		}else{
			/* reject the ad, response not availble */
			failLoad(true);
		} 
    }

    /**
     * State function to check if there is any more ad response to try
     * @return true / false
     */
    private synchronized boolean hasMoreAds() {
    	 // adResponses must be non-null here. Callers only reach this after a list has been set.
    	 return adIndex < adResponses.size(); 		
	}

    /**
     * Pick the next ad in the adResponses and handle it,
     * reject the ad when there are none left
     */
    private synchronized void tryNextAd() {
		// Exceptions from handling a response are swallowed and printed only at verbose level. The
		// current state stays as it was set.
		try {
			if (RFMLog.canLogVerbose())
				RFMLog.v(tag,"adRequestStatus", "Ads from server: "+ adResponses.size()+", working on Ad at position " + adIndex);
			if (adIndex < adResponses.size()) {
				setLoadState(LOAD_STATE_INIT);
				// This is a post-increment. Handling response 0 leaves adIndex at 1, so hasMoreAds
				// already refers to the responses after the current one.
				AdResponse response = adResponses.get(adIndex++);
				handleAdResponse(response);
			} else {
				/* reject the ad */
				failLoad(true);
			}
		} catch(Exception e) {
			if (RFMLog.canLogVerbose()) e.printStackTrace();
		}
	}

    /**
     * submits a task to the executor to fire tracking url
     * @param trackingUrl - tracking url received from the server
     */
    @SuppressLint("NewApi")
	private void fireTrackingUrl(String trackingUrl) {
    	if(RFMLog.canLogDebug()){
    		RFMLog.d(tag,"adTracking","Fire tracking URL"+trackingUrl);
    	}
    	FetchURLTask task = new FetchURLTask(trackingUrl,null, null);
		try {
			// The URL is fetched asynchronously. Only the latest future is kept, so resetAdViews
			// cancels only the most recent fetch.
			trackingFuture = RFMExecutorService.instance().getExecutorService().submit(task);
		} catch (Exception e) {
			RFMLog.e(tag,"adTracking","Failed to firing tracking URLs" +e.getMessage()+e.getCause());
		}
    }

    /**
     * Stops the timers and tracking, resets the mediator and the ad state,
     * and clears cached data of cacheable ads.
     */
	@Override
	public synchronized void resetAdViews() {
    	
		stopMediationTimer();
		stopResponseTimer();
		// Setting ERROR first means callbacks arriving during or after the reset are ignored.
		loadState= LOAD_STATE_ERROR;
    	if(mediator != null) {
    		mediator.resetMediatorAdView();
    	}
    	
    	if(trackingFuture!=null){
    		trackingFuture.cancel(true);
    	}
    	adResponse = null;
    	adHandler.initAdState(tag);
    	if(adHandler.isCacheableAd()){
    		if(RFMLog.canLogDebug()){
				Map<String, String> data = new WeakHashMap<String,String>(); 
	        	data.put("type","close ad");
	        	data.put("desc","Clear cached data closed");
	        	RFMLog.formatLog(tag,"userinteraction",data,RFMLog.DEBUG);
			}
			removeFromCache();
    	}
    	// After a reset no listener callbacks are delivered.
    	adViewListener = null;
	}

    @Override
    public RFMAdHandler getAdHandler(){
    	return adHandler;
    }
    
    /**
	 * This method will gather and upload AQ Issues 
	 */
	private void reportAdIssue(){
		if(RFMLog.canLogVerbose()){
			RFMLog.v(tag,"adReporting","Reporting AQIssues");
		}
		adHandler.sendAdIssueData();
	}
	
	private void fireFailTrackingUrl(){
		if (failTrackingURL !=null && !failTrackingURL.isEmpty()) {
			// The fail tracker's fetch is not kept in trackingFuture, so the reset that follows a
			// failure does not cancel it.
			Future keptFuture = trackingFuture;
			fireTrackingUrl(failTrackingURL);
			trackingFuture = keptFuture;
		}
	}
	
	private synchronized void setLoadState(int state){
		this.loadState = state;
	}
	private boolean isVast2FirstAd(){
		if(adResponses!=null && adResponses.size()>0){
			AdResponse chkForVast = adResponses.get(0); 
				// Only the first response decides whether the eager VAST load happens.
				if(chkForVast!=null && "vast2".equalsIgnoreCase(chkForVast.getCreativeApi()))
					return true;
		}
		return false;
	}
	@VisibleForTesting
	public int test_getAdIndex(){
		return adIndex;
	}
	
	@VisibleForTesting
	public int test_getAdLoadState(){
		return loadState;
	}
	
	protected boolean removeFromCache(){
		try{
			// Only VAST mediators have cached data to remove. Any other mediator returns false.
			if(!(mediator instanceof VASTApiMediator))
				return false;
			if(RFMLog.canLogDebug()){
				RFMLog.d(tag, "cache","Attempt to clear video from cache ");
			}
			RFMCacheManager.instance(adHandler.getContext()).removeString(adHandler.getAdRequest().getRFMAppId());
			return RFMCacheManager.instance(adHandler.getContext()).remove(adHandler.getAdRequest().getRFMAppId(),RFMCacheManager.VIDEO);
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				RFMLog.v(tag, "vast","Clear Vast Video from Cache");
			}
			return false;
		}
	}
}
