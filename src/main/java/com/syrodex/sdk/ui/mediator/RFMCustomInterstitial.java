package com.syrodex.sdk.ui.mediator;

import android.content.Context;

import java.util.Map;

/**
 * Interface to be implemented by Clients for mediation of custom interstitials
 */
public interface RFMCustomInterstitial {

    /**
     * Key for the extra ad parameter. Unlike banners, no width or height keys are added, because
     * the adapter receives the partner's ad params unchanged.
     */
    static final String PARAM_EXT = "ext";

    /**
     * invokes the client's callback to get the Ad
     * @param context context
     * @param adParams ad params
     * @param adResponseListener ad listener which notifies if the view is ready to display
     */
    void requestAd(Context context, Map<String, String> adParams, RFMCustomInterstitialListener adResponseListener);

    /**
     * Webview, other inner views can be consume high amount of memory. Clients needs to ensure all the
     * references are nulled and memory is reclaimed. When reset is called.
     */
    void reset();

    /**
     * This method is called when the ad is ready to be displayed.
     * @return whether the ad is displayed
     */
    boolean display();
}
