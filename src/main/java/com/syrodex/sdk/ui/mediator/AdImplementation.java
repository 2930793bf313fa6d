package com.syrodex.sdk.ui.mediator;

import android.view.View;

/**
 * Implementations expect createAdView before load, because load draws into the view it created.
 */
public interface AdImplementation {
    View createAdView();
    void load();
    /**
     * This method shows the created ad view.
     * It should be called after load() to show the ad.
     */
    void show();
    void destroy();
    boolean allowBackPress();
}
