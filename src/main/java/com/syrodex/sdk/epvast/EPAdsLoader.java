/*
 * Contract for an ads loader: callers request ads for an external player with cue points, register
 * listeners for ad and content events, and release it through contentComplete or destroy.
 */
package com.syrodex.sdk.epvast;

import com.syrodex.sdk.EPRFMAd;
import com.syrodex.sdk.RFMError;

import java.util.ArrayList;

public interface EPAdsLoader {

    public interface AdManagerEventListener {
        public void onAdError(RFMError exception);
        public void onAdLoaded();
        public void onPauseContent();
        public void onResumeContent();
        public void onAdPaused();
        public void onAdResumed();
    }

    public void requestAdForExternalPlayer(EPRFMAd adswrapper,ArrayList<CuePoint> cuePointList) ;

    public void addAdManagerEventListener(AdManagerEventListener listener);
    public void removeAdManagerEventListener(AdManagerEventListener listener);

    public void destroy();
    void contentComplete();
}
