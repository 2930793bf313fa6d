package com.syrodex.sdk.ui.mediator;

/**
 * RFMCustomMediator implements this. onAdLoaded reports a load success, and onAdFailed reports a
 * failure and resets the adapter.
 */
public interface RFMCustomInterstitialListener
{
    /**
     * Notifies the SDK when the ad is loaded.
     */
    void onAdLoaded();

    /**
     * Notifies to the SDK when the ad is displayed.
     */
    void onAdDisplayed();

    /**
     * Notifies the SDK when ad is not available.
     * @param error description
     */
    void onAdFailed(String error);

    /**
     * Notifies to the SDK when ad link is clicked.
     */
    void onAdClicked();

    /**
     * Notifies the SDK when the interstitial ad is closed.
     */
    void onAdClosed();
}
