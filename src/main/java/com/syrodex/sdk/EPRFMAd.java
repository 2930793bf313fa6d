/*
 * Ad request that also carries a display container and a content progress provider for the epvast
 * player, and keeps its cacheable flag in its own field.
 */
package com.syrodex.sdk;

import com.syrodex.sdk.epvast.EPRFMAdDisplayContainer;
import com.syrodex.sdk.epvast.player.EPContentProgressProvider;

public class EPRFMAd extends RFMAdRequest{

    private EPRFMAdDisplayContainer adDisplayContainer;

    private EPContentProgressProvider contentProgressProvider;

    private boolean cacheableAd;

    public EPRFMAdDisplayContainer getAdDisplayContainer() {
        return adDisplayContainer;
    }

    public void setAdDisplayContainer(EPRFMAdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }

    public EPContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }

    public void setContentProgressProvider(EPContentProgressProvider contentProgressProvider) {
        this.contentProgressProvider = contentProgressProvider;
    }

    /**
     * These overrides keep the flag here rather than in the parent class, and it starts false.
     */
    @Override
    public boolean isCacheableAd() {
        return cacheableAd;
    }

    @Override
    public void setCacheableAd(boolean cacheableAd) {
        this.cacheableAd = cacheableAd;
    }
}
