/*
 * Shows an ad by creating an RFMCreativeView inside the base ad view and passing that view's
 * events on to mMediatorListener. loadAd builds the view, loads the creative into it, and replaces
 * the base view's children with it, centered and filling the parent. Any exception during that
 * setup becomes a failed-load callback. The inherited isReset flag stops loading and load results
 * once the mediator is reset. resetMediatorAdView tears the creative view down before calling
 * resetMediator.
 */
package com.syrodex.sdk.ui.mediator;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.RFMPvtUtils;
import com.syrodex.util.RFMLog;

public class RFMApiMediator extends RFMBaseMediator implements RFMCreativeView.RFMCreativeViewListener{

    private RFMCreativeView creativeView;

    @Override
    public void loadAdWithParams(String params) {
    }

    @Override
    public void init(RFMMediatorListener mediatorListener, RFMAdView baseAdView) {
        super.init(mediatorListener, baseAdView);
    }

    @Override
    public void loadAd(AdResponse adResponse) {
        // A reset mediator ignores loadAd entirely, and no listener callback fires.
        if(isReset) {
            return;
        }
        try {
            // This mediator is passed as the view's listener, together with the base view's
            // forensics gesture detector.
            creativeView = new RFMCreativeView(getBaseAdView().getContext(), null, this, getBaseAdView().getAdStateRO(),baseAdView.getRFMAdForensicsTouchGesture());
            creativeView.loadCreative(adResponse, baseAdView.getCurrentRequestServerUrl());
            // Old children are removed only after the new creative has started loading, and the
            // new view is then added filling the parent.
            baseAdView.removeAllViews();
            FrameLayout.LayoutParams childLP = new FrameLayout.LayoutParams(RFMPvtUtils.getFillParentLP(), RFMPvtUtils.getFillParentLP());
            childLP.gravity=Gravity.CENTER;
            baseAdView.addView(creativeView, childLP);
        } catch (Exception e) {
            if (RFMLog.canLogDebug()) {
                RFMLog.d("RFMApiMediator", "error", "Failed to load Ad, "+ e.toString());
            }
            if(mMediatorListener != null){
                mMediatorListener.OnMediatorDidFailToLoadAd("Failed to load html");
            }
        }
    }

    @Override
    public void resetMediator() {
        super.resetMediator();
    }

    @Override
    public void resetMediatorAdView() {
        if (RFMLog.canLogVerbose()){
            RFMLog.v("RFMApiMediator", "cleanUp", "Reset RFMCreativeView ");
        }
        try {
            // Returns early when already reset, so teardown and destroy are not repeated.
            if(isReset) return;
            if(creativeView != null) {
                // The creative view is reset, detached from its parent and only then destroyed.
                creativeView.resetCreativeView();
                if (baseAdView != null) {
                    baseAdView.removeView(creativeView);
                }
                creativeView.destroy();
            }

            resetMediator();

        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void onAdLoaded() {
        // After a reset, a creative that is still loading cannot report success to the listener.
        if(isReset) return;
        if(mMediatorListener != null){
            mMediatorListener.OnMediatorDidFinishLoadingAd("rfm");
        }

    }

    @Override
    public void onAdLoadFailed(String errMsg) {
        if(isReset) return;
        if(mMediatorListener != null){
            // errMsg is dropped; the listener always receives the same fixed text.
            mMediatorListener.OnMediatorDidFailToLoadAd("Failed to load ad");
        }
    }

    @Override
    public void onFullScreenAdWillDisplay(boolean withInterruption) {
        if(mMediatorListener != null){
            mMediatorListener.OnMediatorWillPresentFullScreenAd(withInterruption);
        }
    }

    @Override
    public void onFullScreenAdDisplayed(boolean withInterruption) {
        if(mMediatorListener != null){
            mMediatorListener.OnMediatoDidPresentFullScreenAd(withInterruption);
        }
    }

    @Override
    public void onFullScreenAdWillDismiss(boolean withInterruption) {
        if(mMediatorListener != null){
            mMediatorListener.OnMediatorWillDismissFullScreenAd(withInterruption);
        }
    }

    @Override
    public void onFullScreenAdDismissed(boolean withInterruption) {
        if(mMediatorListener != null){
            mMediatorListener.OnMediatorDidDismissFullScreenAd(withInterruption);
        }
    }

    @Override
    public void onInterstitialAdWillDismiss() {
        if(mMediatorListener != null){
            mMediatorListener.OnMediatorWillDismissInterstitialAd();
        }
    }

    @Override
    public void onInterstitialAdDismissed() {
        // The base view is emptied before the listener hears that the interstitial is gone.
        baseAdView.removeAllViews();
        if(mMediatorListener != null){
            mMediatorListener.OnMediatorDidDismissInterstitialAd();
        }
    }

    @Override
    public void onAdTouched() {
        if(mMediatorListener!=null){
            mMediatorListener.onAdTouched();
        }
    }

    @Override
    public void onBrowserIntentDisplay() {
        if(mMediatorListener != null) {
            // A browser opening is reported as a full-screen ad presented with interruption.
            mMediatorListener.OnMediatoDidPresentFullScreenAd(true);
        }
    }

    @Override
    public void onBrowserIntentDismissed() {
        if(mMediatorListener != null) {
            mMediatorListener.OnBrowserDismissed();
        }
    }

    @Override
    public boolean displayCreative() {
        // Returns false while no creative view exists, for example before loadAd has run or when
        // the constructor threw.
        if(creativeView != null) {
            creativeView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onGestureDetected() {
        if (mMediatorListener!=null){
            mMediatorListener.onGestureDetected();
        }
    }

    @Override
    public void onAutoRedirectBlocked(String navigateUrl) {
        if (mMediatorListener != null) {
            mMediatorListener.onAutoRedirectBlocked(navigateUrl);
        }
    }
}
