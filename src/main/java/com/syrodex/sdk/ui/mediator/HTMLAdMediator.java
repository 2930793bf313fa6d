/*
 * Shows an HTML ad through an HTMLAdWebview and relays its events to the mediator listener. loadAd
 * creates the web view, starts loading the creative against the current request server URL,
 * registers this mediator as its listener and makes it the only child of the base ad view. Load
 * and full-screen callbacks from the web view are passed straight through. resetMediator cleans
 * up, detaches and destroys the web view before the base reset runs.
 */
package com.syrodex.sdk.ui.mediator;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.RFMPvtUtils;

public class HTMLAdMediator extends RFMBaseMediator implements HTMLAdWebview.HTMLAdWebViewListener {

	private HTMLAdWebview htmlWebView;
	
	@Override
	public void init(RFMMediatorListener mMediatorListener, RFMAdView base) {
		super.init(mMediatorListener, base);
	}	
	/**
	 * Unlike loadAd, this has no check on the reset flag, so it runs its cleanup again on each
	 * call.
	 */
	@Override
	public void resetMediator() {
		if(htmlWebView!=null){			
			htmlWebView.cleanUp();
			getBaseAdView().removeView(htmlWebView);
			htmlWebView.destroy();
		}		
		super.resetMediator();
	}	

	@Override
	public void loadAd(AdResponse object) {
		if (isReset) {
			return;
		}

		htmlWebView = new HTMLAdWebview(getBaseAdView().getContext(), getBaseAdView().getAdStateRO());		
        htmlWebView.loadCreative(object, baseAdView.getCurrentRequestServerUrl());
        htmlWebView.setmHTMLAdWebViewListener(this);
        //for maintaining only a single instance of html web view
        baseAdView.removeAllViews();
        //add the mediated view on top of the ad view
        FrameLayout.LayoutParams lp =  new FrameLayout.LayoutParams(RFMPvtUtils.getFillParentLP(), RFMPvtUtils.getFillParentLP());
		lp.gravity = Gravity.CENTER;
		baseAdView.addView(htmlWebView, lp);
	}

	@Override
	public void loadAdWithParams(String adDataMsg) {
		
	}
	
	@Override
	public void resetMediatorAdView() {
		if(htmlWebView!=null){			
			htmlWebView.cleanUp();			
		}
	}	

	@Override
	public void onAdLoaded() {
		if(mMediatorListener!=null){
			// The fixed tag "html" identifies this mediator to the listener.
			mMediatorListener.OnMediatorDidFinishLoadingAd("html");
		}
	}

	@Override
	public void onAdLoadFailed(String msg) {
		if(mMediatorListener!=null){
			// The message from the web view is dropped; the listener always gets the same fixed
			// text.
			mMediatorListener.OnMediatorDidFailToLoadAd("error in loading html");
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

	@Override
	public boolean displayCreative() {

		if(htmlWebView!=null){			
			htmlWebView.setVisibility(View.VISIBLE);
		}
		// Returns false even after the web view is made visible.
		return false;
	}	
}
