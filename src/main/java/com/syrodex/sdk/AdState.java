/*
 * Keeps one ad's current view state, the state before it and a separate download state, all
 * starting at INIT. setViewState moves the current state into the previous slot before storing the
 * new one, so the two fields describe the last transition. The query methods read one or both
 * fields, for example to tell whether a browser was opened from a landing or an interstitial view.
 * AdStateRO declares a similar read-only set of queries, but AdState does not declare that it
 * implements it.
 */
package com.syrodex.sdk;

import com.syrodex.util.RFMLog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 
 * Tracks the view and download states of an ad.
 */
public class AdState {
	
	public static interface AdStateRO {
		public AdViewState getRFMAdViewState();
		public AdViewState getRFMAdViewPrevState();
		
		AdViewState getCurrentState();
		DownloadState getmAdDownloadStatus();
		boolean isTransitionFromBrowserToLanding();
		boolean isTransitionFromBrowserToInterstitial();
		boolean isAdInLandingView();
		boolean isAdInBannerView();
		boolean isAdInInit();
		boolean isAdInWaiting();
		boolean isAdInterstitial();
		boolean isAdResized();
		boolean isAdInPreCacheState();
		boolean isAdReadyToDisplay();
	}
    // Ad view states  

	public static enum AdViewState {
		INIT, 
		BANNER_REQ,
		BANNER_CACHE_REQ,
		BANNER_DISP, 
		RESIZED,
		LANDING_REQ,
		LANDING_DISP,
		BROWSER_DISP,
		INTERSTITIAL_CACHE_REQ,
		INTERSTITIAL_REQ,
		INTERSTITIAL_DISP,
		READY_TO_DISPLAY,
		INTERSTITIAL_LAUNCH
	}; 
	
    // Ad download states
    enum DownloadState  { 
		DOWNLOAD_INIT,
		DOWNLOAD_STARTED,
		DOWNLOAD_FAILED,
		DOWNLOAD_COMPLETE
    };  
    
    private DownloadState downloadState;
    private AdViewState currentViewState;
    private AdViewState prevViewState;
    
    public AdState() {
        downloadState = DownloadState.DOWNLOAD_INIT;
        currentViewState = AdViewState.INIT;
        prevViewState = AdViewState.INIT;
    }

    AdViewState getCurrentViewState() {
        return currentViewState;
    }

    AdViewState getPrevViewState() {
        return prevViewState;
    }

    /**
     * Returns the same field as getCurrentViewState.
     */
    AdViewState getViewState() {
        return currentViewState;
    }

    DownloadState getDownloadState() {
        return downloadState;
    }
    
    /**
	* @return true if the ad is in the browser and the previous state was the landing view*/
    boolean isTransitionFromBrowserToLanding(){
    	boolean res = false;
    	if( currentViewState == AdViewState.BROWSER_DISP && prevViewState == AdViewState.LANDING_DISP)
    		res = true;
    	
    	return res;
    }
    
    /**
     * True only right after the browser opened from a displayed interstitial; one more
     * setViewState call clears it.
     */
    boolean isTransitionFromBrowserToInterstitial(){
    	boolean res = false;
    	if(currentViewState == AdViewState.BROWSER_DISP && prevViewState == AdViewState.INTERSTITIAL_DISP)
    		res = true;
    	
    	return res;
    }
	
    /**
     * A browser view counts as landing view here, whatever state it was opened from.
     */
    boolean isAdInLandingView(){
    	boolean res = false;
    	if(currentViewState == AdViewState.LANDING_DISP || 
    			currentViewState == AdViewState.BROWSER_DISP)
    		res = true;
    	
    	return res;
    }
    
    boolean isAdInBannerView(){
    	boolean res = false;
    	
    	if(currentViewState == AdViewState.BANNER_DISP )
    		res = true;
    	
    	return res;
    }

    boolean isAdInInit(){
    	boolean res = false;
    	
    	if(currentViewState == AdViewState.INIT)
    		res = true;
    	
    	return res;
    }

    /**
     * Covers only the plain request states; cache requests are reported by isAdInPreCacheState.
     */
    boolean isAdInWaiting(){
    	boolean res = false;
    	
    	if(currentViewState == AdViewState.BANNER_REQ ||
    			currentViewState == AdViewState.LANDING_REQ ||
    			currentViewState == AdViewState.INTERSTITIAL_REQ )
    		res = true;
    	
    	return res;
    }
    
    /**
     * This checks both fields, so the ad stays interstitial for one transition after leaving
     * INTERSTITIAL_REQ or INTERSTITIAL_DISP. For example, INTERSTITIAL_DISP then BROWSER_DISP is
     * still true, but a further move to LANDING_DISP gives false. INTERSTITIAL_LAUNCH counts only
     * when it is the current state.
     */
    public boolean isAdInterstitial(){
    	boolean res = false;
    	
    	if(currentViewState == AdViewState.INTERSTITIAL_REQ || 
    			prevViewState == AdViewState.INTERSTITIAL_REQ ||
    			currentViewState == AdViewState.INTERSTITIAL_DISP || 
    			prevViewState == AdViewState.INTERSTITIAL_DISP || 
    			currentViewState == AdViewState.INTERSTITIAL_LAUNCH)
    		res = true;
    	
    	return res;
    }
   
    boolean isAdResized(){
    	boolean res = false;
    	
    	if(currentViewState == AdViewState.RESIZED)
    		res = true;
    	
    	return res;
    }
    
    boolean isAdInPreCacheState(){
    	boolean res = false;
    	if(currentViewState == AdViewState.INTERSTITIAL_CACHE_REQ || currentViewState == AdViewState.BANNER_CACHE_REQ){
    		res = true;
    	}
    	return res;
    }
    
    boolean isAdReadyToDisplay(){
    	boolean res = false;
    	if(currentViewState == AdViewState.READY_TO_DISPLAY){
    		res = true;
    	}
    	return res;
    }

    /**
     * These direct setters change one field without shifting history; setViewState is the call
     * that keeps previous and current in step.
     */
    void setCurrentViewState(AdViewState state) {
        this.currentViewState = state;
    }

    void setPrevViewState(AdViewState state) {
        this.prevViewState = state;
    }


    /**
     * Synchronized, so both writes happen under the instance lock; the getters and direct setters
     * take no lock.
     */
    synchronized void setViewState(AdViewState state, String debugTag){
    	
	    if(RFMLog.canLogDebug()){
		    Map <String, String> params = new WeakHashMap<String, String>();
		    params.put("desc", currentViewState + " --> " + state);
		    RFMLog.formatLog(debugTag, "stateChange", params, RFMLog.DEBUG);
	    }
    	
    	setPrevViewState(currentViewState);
    	setCurrentViewState(state);
    }

    /**
     * Unlike view changes, download changes keep no previous value and take no lock.
     */
    void setDownloadState(DownloadState state, String debugTag) {
    	
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(debugTag, "addownloadstate", downloadState + "-->" + state);
		}
    	
        downloadState = state;
    }

    /**
     * Because this goes through setViewState, the state before the reset becomes the previous
     * state rather than INIT.
     */
    void resetStates(String debugTag){
    	setViewState(AdViewState.INIT, debugTag);
    	setDownloadState(DownloadState.DOWNLOAD_INIT, debugTag);
    }    

}
