package com.syrodex.sdk.ui.mediator;

import android.graphics.Rect;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMAdHandler;
import com.syrodex.util.RFMLog;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base class for all creative mediators. getMediator maps a creative type to a class name and
 * creates that class by reflection.
 */
public abstract class RFMBaseMediator
{
    /**
     * Mediator Class mapping
     */
    private static HashMap<String, String> mediatorMap = null;

    /**
     * Keys are case-sensitive; "MRAID" matches only that exact spelling. Each mapped class needs a
     * public no-argument constructor and must extend RFMBaseMediator.
     */
    static
    {
        mediatorMap = new HashMap<String, String>();
        mediatorMap.put("rfm", "com.syrodex.sdk.ui.mediator.MraidMediator");
        mediatorMap.put("MRAID", "com.syrodex.sdk.ui.mediator.MRDApiMediator");
        mediatorMap.put("vast2", "com.syrodex.sdk.ui.mediator.VASTApiMediator");
        mediatorMap.put("native", "com.syrodex.sdk.ui.mediator.NativeApiMediator");
    }

    /**
     * Returns an instance of the required mediator(RFM, MRAID, VAST, native)
     * handles getting the mediator when null or empty string or when we unable to fetch the mediator info.
     * @param mediatorType type of creative
     * @return an instance of the mediator specifed by the mediator type
     */
    public static RFMBaseMediator getMediator(String mediatorType)
    {
        RFMBaseMediator mediator = null;
        if (null == mediatorType)
        {
            // A null type is treated as "rfm".
            mediatorType = "rfm";
        }

        try
        {
            String mediatorClass = mediatorMap.get(mediatorType);
            if (RFMLog.canLogVerbose())
            {
                Map<String, String> errorInfo = new WeakHashMap<String, String>();
                errorInfo.put("adapter", mediatorClass);
                errorInfo.put("mediator", mediatorType);
                errorInfo.put("type", "ad load");
                RFMLog.formatLog("RFMBaseMediator", "adRequestStatus", errorInfo, 5);
            }

            // default to RFM Mediator when we find empty string or null
            // for the mediator
            if ((null == mediatorClass) || (mediatorClass.length() == 0))
            {
                // Unknown types and empty class names also fall back to the "rfm" class.
                mediatorClass = mediatorMap.get("rfm");
            }

            // Find the class representing the adapter
            Class<?> adapterClass = Class.forName(mediatorClass);

            // create mediator class instance
            if (null != adapterClass)
            {
                // getConstructor() needs a public no-argument constructor. A missing class, a
                // missing constructor or a failed cast all land in the catch below.
                mediator = (RFMBaseMediator) adapterClass.getConstructor().newInstance();
            }
        }
        catch (Exception e)
        {
            if (RFMLog.canLogErr())
            {
                Map<String, String> errorInfo = new WeakHashMap<String, String>();
                errorInfo.put("error", e.toString());
                errorInfo.put("desc", "Could not create adapter of type " + mediatorType);
                errorInfo.put("type", "ad load error");
                RFMLog.formatLog("RFMBaseMediator", "error", errorInfo, 1);
            }
        }
        // if any of the creative requirements fail, default to the fallback mediator
        finally
        {
            // Because this runs in finally, getMediator never returns null; MraidMediator is used
            // whenever reflection produced nothing.
            if (null == mediator)
            {
                mediator = new MraidMediator();
            }
        }

        return mediator;
    }

    /**
     * getter method for accessing hashmap with mediator mapping
     * @return the mediator mapping
     */
    public static HashMap<String, String> getMediatorhashmap()
    {
        // This returns the live static map, so changes made by a caller affect every later
        // getMediator call.
        return mediatorMap;
    }

    /**
     * This listener will notify the RFMAdHandler when the ad is downloaded. RFMAdHandler will need to display the ad
     */
    RFMMediatorListener mediatorListener;

    // Reference to the RFMAdHandler
    RFMAdHandler rfmAdHandler;

    // this indicates if the mediator is reset
    boolean isReset;

    /**
     * method is called on the mediator, when the mediator is no longer required. It will be replaced with the new mediator
     */
    public void resetMediator()
    {
        // After a reset both references are null. Subclass code that dereferences rfmAdHandler
        // must not run until init is called again.
        mediatorListener = null;
        rfmAdHandler = null;
        isReset = true;
    }

    /**
     * setup the references for BaseMediator. These reference will be used by all the mediators
     * @param listener mediator listener
     * @param adHandler ad handler
     */
    public void init(RFMMediatorListener listener, RFMAdHandler adHandler)
    {
        setMediatorListener(listener);
        setRfmAdHandler(adHandler);
        // This clears the reset flag, so a mediator that was reset can be reused after init.
        isReset = false;
    }

    /**
     * get the MediatorListener
     * @return the mediator listener
     */
    public RFMMediatorListener getMediatorListener()
    {
        return mediatorListener;
    }

    public void setMediatorListener(RFMMediatorListener mMediatorListener)
    {
        this.mediatorListener = mMediatorListener;
    }

    /**
     * get the ref to the RFMAdHandler.
     * @return the ad handler
     */
    public RFMAdHandler getRfmAdHandler()
    {
        return rfmAdHandler;
    }

    public void setRfmAdHandler(RFMAdHandler rfmAdHandler)
    {
        this.rfmAdHandler = rfmAdHandler;
    }

    /**
     * Checks if Interstitial Ad is Full-Screen.
     *
     * @return True for Full-Screen Interstitial Ad, False otherwise.
     */
    protected boolean isFullScreenInterstitial()
    {
        // This requires rfmAdHandler to be set, which means after init and before reset.
        return rfmAdHandler.getAdStateRO().isAdInterstitial() && rfmAdHandler.isInterstitialFullScreen();
    }

    /**
     * Loads an ad from the AdResponse.
     *
     * @param adResponse  response containing ad information
     */
    public abstract void loadAd(AdResponse adResponse);

    /**
     * Loads an Ad using params passed as a string.
     *
     * @param serializableData  serialized ad params
     */
    public abstract void loadAdWithParams(String serializableData);


    /**
     * called on mediator when the ad view is successfully created and we are ready to display the ad to the user
     * @return whether the ad was displayed
     */
    public abstract boolean displayCreative();

    /**
     * This method is called when the ad view of the mediator needs to be reset.
     */
    public abstract void resetMediatorAdView();

    public interface RFMMediatorListener
    {
        /**
         * when there is an error in creating the view, we need to inform the handler
         */
        void OnMediatorDidFailToLoadAd(String errorCode, boolean isMediationDone);
        /**
         * NativeApiMediator passes its native response here. RFMCustomMediator always passes null.
         */
        void OnMediatorDidFinishLoadingAd(String type, Object MediatorAdView);
        void OnMediatorDidDisplayedAd(String creativetype);

        void OnMediatorDidFailedToDisplayAd(String errorCode, boolean isMediationDone);
        void OnMediatorWillPresentFullScreenAd(boolean voluntary);
        void OnMediatorDidPresentFullScreenAd(boolean voluntary);
        void OnMediatorWillDismissFullScreenAd(boolean voluntary);
        void OnMediatorDidDismissFullScreenAd(boolean voluntary);
        void OnMediatorWillDismissInterstitialAd();
        void OnMediatorDidDismissInterstitialAd();

        void OnBrowserDismissed();
        void OnBrowserDisplay();

        void OnMediatorDidResized(int width, int height);

        void OnMediatorResizedAdDismissed();

        void OnMediatorResizedAdFailed(String error);

        void OnMediatorResponseMessage(String response);

        void onAdTouched();

        void onGestureDetected();

        void onAutoRedirectBlocked(String dialogMsg);

        void onVideoAdStarted();

        void onVideoAdComplete();
    }

    /**
     * Notifies the mediator, that the activity's rectangle has been changed
     * @param newRect of the activity
     */
    public void activityAdPositionChanged(Rect newRect)
    {
        // Default implementation is intentionally left blank
    }

}
