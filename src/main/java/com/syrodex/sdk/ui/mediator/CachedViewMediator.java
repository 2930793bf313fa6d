/*
 * Drives a cached image ad on behalf of the ad view. loadAd builds a hidden CachedGenericView with
 * this mediator as its listener, puts it alone in the base ad view and hands it the ad response so
 * it starts loading the creative image. The view reports back through the listener methods, which
 * forward each event to the mediator listener. A later displayCreative call makes the view visible
 * and fires its tracking URLs. Once the reset flag is set, load and load-result events are
 * ignored.
 */
package com.syrodex.sdk.ui.mediator;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.RFMPvtUtils;
import com.syrodex.util.RFMLog;

public class CachedViewMediator extends RFMBaseMediator implements
							CachedGenericView.CachedGenericViewListener {

	private CachedGenericView cachedView;

	@Override
	public void init(RFMMediatorListener mMediatorListener, RFMAdView base) {
		super.init(mMediatorListener, base);

		if(RFMLog.canLogDebug()) {
			Log.d("CachedViewMediator", "init Cached Ad Mediator");
		}

	}

	@Override
	public void resetMediator() {

		if (isReset) {
			return;
		}

		// Any exception while detaching the view is only printed at verbose log level.
		try {
			if(cachedView!=null && baseAdView != null){
				baseAdView.removeView(cachedView);
			}
			super.resetMediator();
		}
		catch(Exception e) {
			if(RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void loadAd(AdResponse adResponseObj) {

		if (isReset) {
			return;
		}

		// The view stays GONE until displayCreative, so it is not seen while the image is still
		// loading.
		cachedView = new CachedGenericView(getBaseAdView().getContext(), null, this, getBaseAdView().getAdStateRO());
        cachedView.setVisibility(View.GONE);
        //for maintaining only a single instance of cached gen view instance
        baseAdView.removeAllViews();
        //add the mediated view on top of the ad view
        layoutCachedView();
        //apply the ad response and start loading the creative
        cachedView.applyAdResponse(adResponseObj);

	}
	
	/**
	 * The view is attached before the response is applied because, once the image arrives,
	 * expandToOverlay reads getParent() and builds no overlay when it is null.
	 */
	private void layoutCachedView(){
		
		FrameLayout.LayoutParams lp =  new FrameLayout.LayoutParams(RFMPvtUtils.getFillParentLP(), RFMPvtUtils.getFillParentLP());
		lp.gravity = Gravity.CENTER;
		baseAdView.addView(cachedView, lp);
	}

	@Override
	public void loadAdWithParams(String adDataMsg) {
		
	}

	@Override
	public void resetMediatorAdView() {
        if(RFMLog.canLogVerbose()){
            Log.v("CachedViewMediator", "Reset Mediator ");
        }
        if(cachedView!=null){
			// clearView unregisters the view's browser-dismiss receiver and clears its click URL.
			cachedView.clearView();
        }
	}

	@Override
	public void onAdLoaded() {
		// After a reset, late load results from the view are dropped rather than forwarded.
		if (isReset) {
			return;
		}

		if(mMediatorListener!=null){
			// The class name, not a fixed string, identifies this mediator to the listener.
			mMediatorListener.OnMediatorDidFinishLoadingAd(CachedViewMediator.class.getName());
		}
	}

	@Override
	public void onAdLoadFailed(String msg) {
		if (isReset) {
			return;
		}

		if(mMediatorListener!=null){
			mMediatorListener.OnMediatorDidFailToLoadAd("error in loading html, error message :  " + msg);
		}
	}

	@Override
	public void onAdWillDismiss() {

		if(mMediatorListener!=null){
			mMediatorListener.OnMediatorWillDismissInterstitialAd();
		}
	}

	/**
	 * The ad view is emptied before the dismiss event is forwarded, so the listener sees it
	 * without the cached view.
	 */
	@Override
	public void onAdDismissed() {
		//remove mediated view
        baseAdView.removeAllViews();
        if(mMediatorListener!=null){
			mMediatorListener.OnMediatorDidDismissInterstitialAd();
		}
	}

	@Override
	public void onBrowserIntentDismissed() {

		// notify browser dismissed
		if(mMediatorListener!=null){
			mMediatorListener.OnBrowserDismissed();
		}
	}

	@Override
	public void onFullScreenAdWillDisplay(boolean isClicked) {
		if(mMediatorListener!=null){
			mMediatorListener.OnMediatorWillPresentFullScreenAd(isClicked);
		}
	} 

	@Override
	public void onFullScreenAdDisplayed(boolean isClicked) {
		if(mMediatorListener!=null){
			mMediatorListener.OnMediatoDidPresentFullScreenAd(isClicked);
		}
	}

	@Override
	public void onFullScreenAdWillDismiss(boolean isClicked) {
		if(mMediatorListener!=null){
			mMediatorListener.OnMediatorWillDismissFullScreenAd(isClicked);
		}
	}

	@Override
	public void onFullScreenAdDismissed(boolean isClicked) {
		if(mMediatorListener!=null){
			mMediatorListener.OnMediatorDidDismissFullScreenAd(isClicked);
		}
	}

	/**
	 * Returns true only when a cached view exists; its tracking URLs are fired each time this is
	 * called.
	 */
	@Override
	public boolean displayCreative() {
        if(RFMLog.canLogVerbose()){
            Log.v("CachedViewMediator", " Display Creative ");
        }
        if(cachedView!=null){
        	cachedView.setVisibility(View.VISIBLE);
        	cachedView.fireTrackingUrls();
        
            return true;
        }
		return false;
	}
	
}
