/*
 * Loads ads for an external video player. requestAdForExternalPlayer turns the caller's cue points
 * into cuePointStates, a map from cue time to a flag that marks the entry as used. It hands the
 * display container, the progress provider, this loader and that map to EPVastResponseHandler,
 * then asks it for a pre-roll or a mid-roll ad. The handler reports back through the
 * package-private notify methods and dispatchAd, and each notify call fans out to every registered
 * AdManagerEventListener. pause, resume, contentComplete and destroy only forward to the handler.
 */
package com.syrodex.sdk.epvast;

import android.content.Context;
import android.util.Log;

import com.syrodex.sdk.EPRFMAd;
import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class EPRFMAdsLoader implements EPAdsLoader {

    private final String logTag = "EPRFMAdsLoader";

    /**
     * Listeners are iterated directly, so adding or removing one from inside a callback can throw
     * a ConcurrentModificationException.
     */
    private final List<AdManagerEventListener> listeners = new ArrayList<AdManagerEventListener>(1);
    private EPRFMAd currentAd;
    private EPVastResponseHandler dispatcher;
    private WeakReference<LoaderCallback> listenerRef;
    /**
     * Keys stay in ascending time order, and key 0 stands for the pre-roll.
     */
    private TreeMap<Integer,Boolean> cuePointStates = new TreeMap<Integer, Boolean>();

    public EPRFMAdsLoader(Context context) {
        this.dispatcher = new EPVastResponseHandler(context);
    }
    
    

    /**
     * Exceptions from player setup are printed and swallowed, so the ad request still goes ahead.
     */
    private void prepareAd(EPRFMAd wrapper) {
        try {

	    	dispatcher.initPlayer(wrapper.getAdDisplayContainer(),
	                wrapper.getContentProgressProvider(),
	                this, cuePointStates);
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void addAdManagerEventListener(AdManagerEventListener adManagerEventListener) {
        listeners.add(adManagerEventListener);
    }

    @Override
    public void removeAdManagerEventListener(AdManagerEventListener adManagerEventListener) {
        listeners.remove(adManagerEventListener);
    }
    
    public void start(){
    	dispatcher.play();
    }

    private void registerCuePoints(ArrayList<CuePoint> cuePointList) {
        // Pre-rolls go to key 0 and other positions to their time, so duplicate times collapse:
        // times 0, 30, 30 give keys {0, 30}, both unused.
        for (int i=0; i<cuePointList.size(); i++)
        {
        	CuePoint cuePoint =  cuePointList.get(i);
        	if(cuePoint.getPosition() == CuePoint.Position.PRE_ROLL)
        	{
        		cuePointStates.put(0, false);
        	}
        	else if(cuePoint.getPosition() == CuePoint.Position.MID_ROLL)
        	{
        		cuePointStates.put(cuePoint.getCuePointTime(), false);
        	}
        	else
        	{
        		cuePointStates.put(cuePoint.getCuePointTime(), false);
        	}
        }
    }

    /**
     * Held in a field so the weak reference made from it stays reachable as long as this loader
     * is.
     */
    private LoaderCallback callback = new LoaderCallback() {
        @Override
        public void onLoaded() {
            notifyAdLoaded();
        }

        @Override
        public void onError(RFMError error) {
            notifyAdError(error);
        }
    };

    private boolean hasPreRoll() {
        return cuePointStates.containsKey(0);
    }

    @Override
    public void requestAdForExternalPlayer(EPRFMAd ad,ArrayList<CuePoint> cuePointList) {

        // A null ad leaves the previous ad and its cue points in place.
        if(ad == null) {
            Log.e(logTag, "EPRFMAd object is null!!!");
            return;
        }

        currentAd = ad;
        // Cue points from an earlier request are dropped first.
        cuePointStates.clear();

        if(cuePointList != null && cuePointList.size()>0)
        {
        	registerCuePoints(cuePointList);
        }
        else
        {
        	//If no cue points are sent , its assumed that ad is prerolled.
        	CuePoint cuePoint = new CuePoint(CuePoint.Position.PRE_ROLL);
        	cuePointList = new ArrayList<CuePoint>();
        	cuePointList.add(cuePoint);
        	registerCuePoints(cuePointList);
        }
        
        // prepare player before requesting the ad.
        prepareAd(ad);

        listenerRef = new WeakReference<LoaderCallback>(callback);

        if(hasPreRoll()) {
            // The pre-roll is flagged as used before it is requested.
            cuePointStates.put(0, true);
            dispatcher.requestAds(RFMAdRequest.VastAdPosition.PRE, listenerRef,ad);
        }
        else
        {
            // no pre-roll: report loaded at once and request the mid-roll.
            notifyAdLoaded();
            dispatcher.requestAds(RFMAdRequest.VastAdPosition.MID, listenerRef,ad);
        }
    }

    /**
     * Uses the ad from the latest accepted request, with the position chosen by the caller inside
     * this package.
     */
    void dispatchAd(RFMAdRequest.VastAdPosition position) {
        dispatcher.requestAds(position, listenerRef,currentAd);
    }

    private void notifyAdLoaded() {
        for(AdManagerEventListener listener : listeners) {
            listener.onAdLoaded();
        }
    }

    void notifyAdError(RFMError error){
        for(AdManagerEventListener listener : listeners) {
            listener.onAdError(error);
        }
    }

    void notifyPauseContent() {
        for(AdManagerEventListener listener : listeners) {
            listener.onPauseContent();
        }
    }

    void notifyResumeContent() {
        for(AdManagerEventListener listener : listeners) {
            listener.onResumeContent();
        }
    }

    void notifyAdPaused() {
        for(AdManagerEventListener listener : listeners) {
            listener.onAdPaused();
        }
    }
    void notifyAdResumed() {
        for(AdManagerEventListener listener : listeners) {
            listener.onAdResumed();
        }
    }

    public void pause() {
        dispatcher.pause();
    }

    public void resume() {
        dispatcher.resume();
    }

	/**
	 * Same as destroy: both only release the handler.
	 */
	@Override
	public void contentComplete() {
		dispatcher.release();
	}
	
	@Override
	public void destroy()
	{
		dispatcher.release();
	}

    /**
     * Callback for the result of an ad request.
     */
    interface LoaderCallback {
        void onLoaded();
        void onError(RFMError error);
    }

}
