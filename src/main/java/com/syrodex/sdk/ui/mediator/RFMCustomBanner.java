package com.syrodex.sdk.ui.mediator;

import android.content.Context;

import java.util.Map;

/**
 * Interface to be implemented by Clients for mediation of custom banners
 */
public interface RFMCustomBanner
{
    /**
     * reference key in the returned ad param for the SDK provided ad width
     */
    static final String PARAM_WIDTH = "width";

    /**
     * reference key in the returned ad param for the SDK provided ad height
     */
    static final String PARAM_HEIGHT = "height";

    /**
     * key of the additional ad param ext.
     */
    static final String PARAM_EXT = "ext";

    /**
     * invokes the client's callback to get the Ad
     * @param context context
     * @param adParam ad params
     * @param adResponseListener ad listener which notifies if the view is ready to be attached to UI
     */
    void requestAd(Context context, Map<String, String> adParam, RFMCustomBannerListener adResponseListener);

    /**
     * Webview, other inner views can be consume high amount of memory. Clients needs to ensure all the
     * references are nulled and memory is reclaimed. When reset is called.
     */
    void reset();

    /**
     * Called when the loaded ad should be displayed.
     * @return whether the ad is displayed
     */
    boolean display();
}
