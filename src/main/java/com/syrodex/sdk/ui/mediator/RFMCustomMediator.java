/*
 * Mediates ads through an adapter class named in the ad response's MediationPartnerInfo. loadAd
 * stores the response and calls loadAdapter, which creates the class reflectively. Depending on
 * whether the ad handler's state is interstitial, it keeps the instance as an
 * RFMCustomInterstitial or an RFMCustomBanner and requests an ad with an anonymous listener. Those
 * listeners turn adapter callbacks into mediatorListener events, and load outcomes go through
 * notifyLoadResult, which goes silent once the mediator is reset. displayCreative shows whichever
 * adapter is held, banner first, and resetMediatorAdView resets the adapters before clearing the
 * base references.
 */
package com.syrodex.sdk.ui.mediator;

import android.util.DisplayMetrics;
import android.view.View;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.MediationPartnerInfo;
import com.syrodex.sdk.RFMAdHandler;
import com.syrodex.util.RFMLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class RFMCustomMediator extends RFMBaseMediator
{
    /**
     * Set on each non-null loadAd so that loadAdapter can read the partner info from it.
     */
    private AdResponse adResponse;

    /**
     * Banner adapter from the latest non-interstitial load; a previous one is reset before this
     * field is overwritten.
     */
    private RFMCustomBanner customBanner;

    /**
     * Interstitial adapter from the latest interstitial load, replaced the same way as the banner.
     */
    private RFMCustomInterstitial customInterstitial;

    /**
     * A new listener is built on each banner request; the adapter reports to whichever listener it
     * was handed.
     */
    private RFMCustomBannerListener bannerListener;

    private RFMCustomInterstitialListener interstitialListener;

    /**
     * Set by loadAdapter to the adapter class's public no-argument constructor.
     */
    Constructor<?> adapterConstructor;

    @Override
    public void init(RFMMediatorListener listener, RFMAdHandler adHandler)
    {
        super.init(listener, adHandler);
    }

    @Override
    public void loadAd(AdResponse adResponse)
    {
        // A null response is ignored without notifying the listener.
        if (adResponse != null)
        {
            this.adResponse = adResponse;
            boolean isAdLoaded = false;
            // loadAdapter returns false only when the class cannot be instantiated or the request
            // step throws. Those cases are reported below. Failures it reports itself return true,
            // so they are not reported twice.
            try
            {
                isAdLoaded = loadAdapter();
            }
            catch (Exception e)
            {
                if (RFMLog.canLogVerbose())
                {
                    e.printStackTrace();
                }
            }
            if (!isAdLoaded)
            {
                // Failures go through notifyLoadResult with isMediationDone true and are dropped
                // after a reset.
                notifyLoadResult("Failed to load ad", false);
            }
        }
    }

    @Override
    public void loadAdWithParams(String serializedParams)
    {
        /* We are not using this method for the time being */
    }

    @Override
    public void resetMediatorAdView()
    {
        if (RFMLog.canLogVerbose())
        {
            RFMLog.v("RFMCustomMediator", "adRequestStatus", "Reset custom mediator");
        }
        // A second reset does nothing, because resetMediator below sets isReset and nulls the
        // listener and handler.
        if (isReset)
        {
            return;
        }

        if (null != customBanner)
        {
            customBanner.reset();
        }

        if (null != customInterstitial)
        {
            customInterstitial.reset();
        }

        // Must come last. It nulls rfmAdHandler and mediatorListener and sets isReset, so later
        // adapter load results are ignored by notifyLoadResult.
        resetMediator();
    }

    @Override
    public boolean displayCreative()
    {
        // The banner takes precedence when both adapters are held. The adapter's own display()
        // result is ignored, true is returned, and the reported creative type is "rfm".
        if (null != customBanner)
        {
            customBanner.display();

            if (this.mediatorListener != null)
            {
                this.mediatorListener.OnMediatorDidDisplayedAd("rfm");
            }
            return true;
        }
        else if (null != customInterstitial)
        {
            customInterstitial.display();

            if (null != mediatorListener)
            {
                this.mediatorListener.OnMediatorDidDisplayedAd("rfm");
            }
            return true;
        }

        // False when no adapter has been loaded.
        return false;
    }

    @Override
    public void resetMediator()
    {
        super.resetMediator();
    }

    /**
     * loads the adapter from the ad request
     */
    protected boolean loadAdapter()
    {
        MediationPartnerInfo adInfo = null;

        if (adResponse != null)
        {
            adInfo = adResponse.getMediationPartnerInfo();
        }

        if (adInfo != null)
        {

            // The named class must be loadable and have a public no-argument constructor; any
            // reflective failure returns false.
            String className = adInfo.getAdapterClassname();

            Object adapterObj;
            try
            {
                // Find the class representing the adapter
                Class<?> adapterClass = Class.forName(className);

                if (null != adapterClass)
                {
                    adapterConstructor = adapterClass.getConstructor();

                    adapterObj = adapterConstructor.newInstance();
                }
                else
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                if (RFMLog.canLogVerbose())
                {
                    Map<String, String> errorInfo = new WeakHashMap<String, String>(2);
                    errorInfo.put("desc", "Failed to find mediator " + className + " within SDK ");
                    errorInfo.put("type", "error");
                    RFMLog.formatLog("RFMCustomMediator", "adRequestStatus", errorInfo, 5);
                    e.printStackTrace();
                }
                return false;
            }

            if (RFMLog.canLogVerbose())
            {
                Map<String, String> errorInfo = new WeakHashMap<String, String>(2);
                errorInfo.put("desc", "Loading Ad with Custom Mediator " + className);
                errorInfo.put("type", "ad load");
                RFMLog.formatLog("RFMCustomMediator", "adRequestStatus", errorInfo, 5);
            }

            try
            {
                // An exception in this block, including one from a null rfmAdHandler, is logged,
                // and false is returned so loadAd reports the failure.
                if (rfmAdHandler.getAdStateRO().isAdInterstitial())
                {
                    // An adapter of the wrong interface is reported here, yet the method still
                    // returns true, so loadAd does not report it again.
                    if (adapterObj instanceof RFMCustomInterstitial)
                    {
                        // An older adapter of the same kind is reset before the field is
                        // overwritten.
                        if (customInterstitial != null)
                            customInterstitial.reset();
                        customInterstitial = (RFMCustomInterstitial) adapterObj;
                        requestInterstitialAd(adInfo);
                    }
                    else
                    {
                        notifyLoadResult("Failed to load custom interstitial, Adapter class does not implement RFMCustomInterstitial", false);
                    }
                }
                else
                {
                    // Any non-interstitial state is treated as a banner request.
                    if (adapterObj instanceof RFMCustomBanner)
                    {
                        if (customBanner != null)
                            customBanner.reset();
                        customBanner = (RFMCustomBanner) adapterObj;
                        requestBannerAd(adInfo);
                    }
                    else
                    {
                        notifyLoadResult("Failed to load custom mediation, Adapter class does not implement RFMCustomBanner", false);
                    }
                }

            }
            catch (Exception e)
            {
                if (RFMLog.canLogVerbose())
                {
                    e.printStackTrace();
                }
                return false;
            }

            return true; // Mediator triggered
        }
        // Reached only when there is no stored response or it carries no partner info.
        if (RFMLog.canLogDebug())
        {
            RFMLog.d("RFMCustomMediator", "adRequestStatus", "Failed to load custom mediations, insufficient data");
        }

        // Missing partner info is reported here only, because this path returns true.
        notifyLoadResult("Failed to load custom mediations, insufficient data", false);

        return true;
    }

    protected void requestBannerAd(MediationPartnerInfo adInfo)
    {
        if (adInfo != null && customBanner != null)
        {
            if (bannerListener != null)
                bannerListener = null;

            bannerListener = new RFMCustomBannerListener()
            {
                @Override
                public void onAdLoaded(View mediatedView)
                {
                    // The catch below also reports success, so an exception while handing over the
                    // view still counts as a loaded ad.
                    try
                    {
                        // Check if the RFMView state is in DISPLAYING
                        // starting another ad download might cause problems
                        // if that happens we will return from here
                        if (rfmAdHandler.getAdStateRO().getCurrentState().name()
                                .equalsIgnoreCase(AdState.AdViewState.BANNER_DISP.name()))
                        {
                            if (RFMLog.canLogVerbose())
                            {
                                Map<String, String> errorInfo = new HashMap<String, String>();
                                errorInfo.put("desc",
                                        "Invalid State: Sucessfully fetched ad, Ad will not be loaded as RFMAdview is in display state");
                                errorInfo.put("mediationtype", customBanner.getClass().getName());
                                errorInfo.put("type", "adload");
                                RFMLog.formatLog("RFMCustomMediator", "adRequestStatus", errorInfo, 3);
                            }

                            // An ad arriving while a banner is displayed is reported as a failure
                            // named after the adapter class, and that adapter is reset.
                            if (customBanner != null)
                            {
                                RFMCustomMediator.this.notifyLoadResult(customBanner.getClass().getName(), false);
                                customBanner.reset();
                            }
                            else
                            {
                                RFMCustomMediator.this.notifyLoadResult("custom banner", false);
                            }
                            return;
                        }

                        // hand the view to the creative listener when it
                        // is not attached to a parent yet
                        if (mediatedView != null && mediatedView.getParent() == null)
                        {
                            // The view goes to the handler's creative listener only when it has no
                            // parent. An already attached view is still reported as loaded, just
                            // not handed over.
                            if (rfmAdHandler.getLoadCreativeListener() != null)
                            {
                                rfmAdHandler.getLoadCreativeListener().onCreativeLoaded(mediatedView);
                            }
                        }

                        if (customBanner != null)
                        {
                            // The adapter's class name becomes the type passed to
                            // OnMediatorDidFinishLoadingAd, and the view argument is null.
                            RFMCustomMediator.this.notifyLoadResult(customBanner.getClass().getName(), true);
                        }
                        else
                        {
                            RFMCustomMediator.this.notifyLoadResult("custom banner", true);
                        }
                    }
                    catch (Exception e)
                    {
                        if (RFMLog.canLogVerbose())
                        {
                            e.printStackTrace();
                        }
                        if (customBanner != null)
                        {
                            RFMCustomMediator.this.notifyLoadResult(customBanner.getClass().getName(), true);
                        }
                        else
                        {
                            RFMCustomMediator.this.notifyLoadResult("custom banner", true);
                        }
                    }
                }

                @Override
                public void onAdFailed(String error)
                {
                    // Failure is reported with the adapter's class name as the error text, not the
                    // adapter's error string, and the adapter is then reset.
                    if (customBanner != null)
                    {
                        RFMCustomMediator.this.notifyLoadResult(customBanner.getClass().getName(), false);
                        customBanner.reset();
                    }
                    else
                    {
                        RFMCustomMediator.this.notifyLoadResult("custom banner", false);
                    }
                }

                @Override
                public void onAdClicked()
                {
                    if (mediatorListener != null)
                    {
                        mediatorListener.onAdTouched();
                    }
                }

                @Override
                public void onAdExpanded()
                {
                    // Expansion and collapse map to the full-screen presented and dismissed
                    // events, both marked voluntary.
                    if (mediatorListener != null)
                    {
                        mediatorListener.OnMediatorDidPresentFullScreenAd(true);
                    }
                }

                @Override
                public void onAdCollapsed()
                {
                    if (mediatorListener != null)
                    {
                        mediatorListener.OnMediatorDidDismissFullScreenAd(true);
                    }
                }
            };

            // get the width and height from the ad request
            // if it is not specifed, use the full size of the display
            float width = rfmAdHandler.getAdRequest().getRFMAdWidth();
            float height = rfmAdHandler.getAdRequest().getRFMAdHeight();
            float scale = rfmAdHandler.getDensity();
            Map<String, String> customParams = adInfo.getAdParams();
            try
            {
                // If the metrics cannot be read, nonpositive sizes from the request pass through
                // unchanged.
                DisplayMetrics metrics = MediatorUtils.getDisplayMetrics(rfmAdHandler.getContext());

                // Pixels are divided by density. For example, width 0 on a 1080-pixel-wide display
                // with density 3.0 becomes 360.0.
                if (width <= 0)
                {
                    width = metrics.widthPixels / scale;
                }
                if (height <= 0)
                {
                    height = metrics.heightPixels / scale;
                }
            }
            catch (Exception e)
            {
                if (RFMLog.canLogVerbose())
                {
                    e.printStackTrace();
                }
            }
            /**
             * adding width and height parameter in the custom mediation' ad params.
             */
            try
            {
                // The map from getAdParams gets width and height added as Float strings, so 360
                // becomes "360.0"; a new map is made when it is null.
                if (customParams == null)
                    customParams = new HashMap<String, String>();
                customParams.put(RFMCustomBanner.PARAM_WIDTH, Float.toString(width));
                customParams.put(RFMCustomBanner.PARAM_HEIGHT, Float.toString(height));
            }
            catch (Exception e)
            {
                if (RFMLog.canLogVerbose())
                {
                    e.printStackTrace();
                }
            }
            // The adapter answers later through bannerListener; nothing here waits for the result.
            customBanner.requestAd(rfmAdHandler.getContext(), customParams, bannerListener);
        }
    }

    protected void requestInterstitialAd(MediationPartnerInfo adInfo)
    {
        if (adInfo != null && customInterstitial != null)
        {
            if (interstitialListener != null)
                interstitialListener = null;

            interstitialListener = new RFMCustomInterstitialListener()
            {
                @Override
                public void onAdLoaded()
                {
                    // Load success reports the adapter's class name; display is reported
                    // separately through onAdDisplayed.
                    if (customInterstitial != null)
                    {
                        RFMCustomMediator.this.notifyLoadResult(customInterstitial.getClass().getName(), true);
                    }
                    else
                    {
                        RFMCustomMediator.this.notifyLoadResult("custom mediation", true);
                    }
                }

                @Override
                public void onAdDisplayed()
                {
                    if (mediatorListener != null)
                    {
                        if (customInterstitial != null)
                        {
                            mediatorListener.OnMediatorDidDisplayedAd(customInterstitial.getClass().getName());
                        }
                        else
                        {
                            mediatorListener.OnMediatorDidDisplayedAd("custom mediation");
                        }
                    }
                }

                @Override
                public void onAdFailed(String error)
                {
                    if (customInterstitial != null)
                    {
                        // As with banners, the failure text is the adapter's class name, and the
                        // adapter is reset afterward.
                        RFMCustomMediator.this.notifyLoadResult(customInterstitial.getClass().getName(), false);
                        customInterstitial.reset();
                    }
                    else
                    {
                        RFMCustomMediator.this.notifyLoadResult("custom mediation", false);
                    }
                }

                @Override
                public void onAdClicked()
                {
                    if (mediatorListener != null)
                    {
                        mediatorListener.onAdTouched();
                    }
                }

                @Override
                public void onAdClosed()
                {
                    // Closing maps only to the interstitial dismissed event; no full-screen events
                    // are sent.
                    if (mediatorListener != null)
                    {
                        mediatorListener.OnMediatorDidDismissInterstitialAd();
                    }
                }
            };

            // Unlike banners, no width or height is added; the partner params are passed as
            // returned.
            customInterstitial.requestAd(rfmAdHandler.getContext(), adInfo.getAdParams(), interstitialListener);
        }
    }

    /**
     * Success calls OnMediatorDidFinishLoadingAd with the given name and a null view. Failure
     * calls OnMediatorDidFailToLoadAd with isMediationDone true. Both are dropped once isReset is
     * set.
     */
    protected void notifyLoadResult(String destinationName, boolean isSuccess)
    {
        if (isReset)
        {
            return;
        }

        if (isSuccess)
        {
            if (mediatorListener != null)
            {
                mediatorListener.OnMediatorDidFinishLoadingAd(destinationName, null);
            }
        }
        else
        {
            if (mediatorListener != null)
            {
                mediatorListener.OnMediatorDidFailToLoadAd(destinationName, true);
            }
        }
    }
}
