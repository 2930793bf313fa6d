/*
 * Contract for a VAST view: its owner passes the parsed info to loadAdContent, calls
 * displayCreative, and tears down with resetAdView and destroy. The nested listener reports load
 * and display results, VAST milestones such as start, quartiles, pause and complete, clicks, and
 * interstitial dismissal back to the owner.
 */
package com.syrodex.sdk.ui.mediator;

import com.syrodex.sdk.vast.RFMVastInfo;

/**
 * Contract for VAST View implementation
 *
 */
public interface VASTCreativeView {
    void loadAdContent(RFMVastInfo vastInfo);

    void displayCreative();

    void resetAdView();

    void destroy();

    public interface VASTCreativeViewListener {

        void onAdLoaded();

        void onAdLoadFailed(String errMsg, boolean resetAdView);

        void onAdFailedToDisplay(String errMsg, boolean resetAdView);

        void onCreativeViewEvent();

        void onImpressionEvent();

        void onStartEvent();

        void onFirstQuartileEvent();

        void onMidpointEvent();

        void onThirdQuartileEvent();

        void onCompleteEvent(boolean success);

        void onPauseEvent();

        void onResumeEvent();

        void onExpandEvent();

        void onCollapseEvent();

        void onVideoClickEvent();

        void onInterstitialAdWillDismiss();

        void onInterstitialAdDismissed();
    }
}
