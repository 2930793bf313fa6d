package com.syrodex.sdk.ui.mediator;

import android.view.View;

/**
 * Listener to be implemented by the client library and notify the SDK when the ad
 * is ready to load onto UI.
 */
public interface RFMCustomBannerListener
{
    /**
     * Notifies the SDK when the view is available.
     * @param view client's view
     */
    void onAdLoaded(View view);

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
     * Notifies the SDK when ad view is being expanded.
     */
    void onAdExpanded();

    /**
     * Notifies the SDK when ad view is being collapsed.
     */
    void onAdCollapsed();
}
