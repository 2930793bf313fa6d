/*
 * Keeps one interstitial ad per app ID in a static map and exposes load, show and destroy calls on
 * it. requestAd reuses or creates the ad for the request's app ID. It attaches a load listener
 * that reports success or failure under that app ID, then starts a cached request. show registers
 * the listener for playback events, shows the stored ad, and reports an error through that
 * listener when the ad is absent or its show() returns false. destroyAll drops every ad and the
 * show listener; the map is rebuilt on the next requestAd.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrodex.util.RFMLog;

import java.util.HashMap;

public class RFMRewardedVideo {

    /**
     * Shared by every ad: each show call replaces it, and the completion listeners read it when an
     * event fires, so events from any ad go to the listener passed most recently.
     */
    private static ShowRewardedVideoListener showListener = null;
    /**
     * Keyed by RFM app ID; destroyAll sets it to null, which is why each method checks it before
     * use.
     */
    static private HashMap<String, RFMInterstitialAd> ads = new HashMap();

    public static boolean requestAd(@NonNull final Context context, @NonNull final RFMAdRequest rfmAdRequest, @NonNull final LoadRewardedVideoListener loadRewardedVideoListener) {
        // Rebuilds the map after destroyAll has nulled it.
        if (ads == null) {
            ads = new HashMap();
        }

        RFMInterstitialAd ad = ads.get(rfmAdRequest.getRFMAppId());

        // A repeat request for the same app ID resets the existing ad before new listeners and a
        // new request are attached, so the map never holds two ads for one ID.
        if (ad != null) {
            ad.reset();
        } else {
            ad = new RFMInterstitialAd(context);
        }

        // Storing before the request starts lets show and destroy find the ad by app ID as soon as
        // requestAd returns.
        ads.put(rfmAdRequest.getRFMAppId(), ad);

        ad.setRFMInterstitialAdListener(new RFMInterstitialAdViewListener() {

            @Override
            public void onInterstitialAdWillDismiss(RFMAdView adView) {
            }

            @Override
            public void onInterstitialAdDismissed(RFMAdView adView) {
            }

            @Override
            public void onAdRequested(String requestUrlOrError, boolean success) {
            }

            @Override
            public void onAdReceived(RFMAdView adView) {

                if (loadRewardedVideoListener != null) {
                    // When the callback carries no view, the app ID of this request is reported;
                    // otherwise the ID from the view's own request is used.
                    if (adView == null) {
                        loadRewardedVideoListener.onRewardedVideoAdLoadSuccess(rfmAdRequest.getRFMAppId());
                    } else {
                        loadRewardedVideoListener.onRewardedVideoAdLoadSuccess(adView.getAdRequest().getRFMAppId());
                    }
                }
            }

            @Override
            public void onAdFailed(RFMAdView adView) {

                if (loadRewardedVideoListener != null) {
                    if (adView == null) {
                        // Failures are reported with an empty error message.
                        loadRewardedVideoListener.onRewardedVideoAdLoadFailure(rfmAdRequest.getRFMAppId(), "");
                    } else {
                        loadRewardedVideoListener.onRewardedVideoAdLoadFailure(adView.getAdRequest().getRFMAppId(), "");
                    }
                }
            }

            @Override
            public void onAdStateChangeEvent(RFMAdView adView, RFMAdViewListener.RFMAdViewEvent event) {
            }

            @Override
            public void onAdResized(RFMAdView adView, int width, int height) {
            }

            @Override
            public void didDisplayAd(RFMAdView adView) {
                if (RFMLog.canLogVerbose())
                    RFMLog.v("RFMRewardedVideo", "RFMRewardedVideo", "RFM Ad: Into didDisplayAd");

            }

            @Override
            public void didFailedToDisplayAd(RFMAdView adView, String errorMessage) {
            }
        });

        ad.setOnCompleteListener(new RFMInterstitialAd.RFMInterstitialAdOnCompleteListener() {
            @Override
            public void onCompleted(String appId) {

                if (showListener != null) {
                    showListener.onRewardedVideoAdStarted(appId);
                }
            }

            @Override
            public void onCompletedWithData(String appId, String data) {

                if (showListener != null) {
                    showListener.onRewardedVideoAdPlaybackError(appId, data);
                }
            }

            @Override
            public void onFailed(String appId, String data) {

                if (showListener != null) {
                    showListener.onRewardedVideoAdCompleted(appId, data);
                }
            }

            @Override
            public void onError(String appId) {

                if (showListener != null) {
                    showListener.onRewardedVideoAdClosed(appId);
                }
            }
        });

        // The result is always true; the outcome of loading arrives only through the load
        // listener.
        ad.requestCachedRFMAd(rfmAdRequest);

        return true;
    }

    public static boolean show(@NonNull String appId, @NonNull ShowRewardedVideoListener showRewardedVideoListener) {
        boolean isAdFound = false;

        // Set before the map is checked, so even a call that finds no ads replaces the listener
        // used for later events.
        showListener = showRewardedVideoListener;

        if (ads == null) {
            // After destroyAll the call returns false without notifying the listener.
            return isAdFound;
        }

        RFMInterstitialAd ad = ads.get(appId);

        if (ad != null) {
            isAdFound = ad.show();
        } else {
            // An unknown app ID is reported once here and the call returns false.
            showListener.onRewardedVideoAdPlaybackError(appId, "RFM Ad request missing");
        }

        // a missing ad has been reported above, so it is not reported again as one in an invalid state
        if (ad != null && !isAdFound) {
            showListener.onRewardedVideoAdPlaybackError(appId, "RFM Ad has invalid state");
        }

        return isAdFound;
    }

    public static void destroy(@NonNull String appId) {
        if (ads != null) {
            if (!ads.isEmpty()) {
                RFMInterstitialAd ad = ads.get(appId);

                if (ad != null) {
                    // The ad is only reset and stays in the map under its app ID, so a later
                    // requestAd for that ID reuses it.
                    ad.reset();
                }
            }
        }

    }

    public static void destroyAll() {
        // Clearing and nulling the map releases every ad; requestAd recreates it, while show and
        // destroy treat a null map as holding nothing.
        showListener = null;

        if (ads != null) {
            ads.clear();
            ads = null;
        }
    }

    public interface LoadRewardedVideoListener {
        void onRewardedVideoAdLoadSuccess(String appId);

        void onRewardedVideoAdLoadFailure(String appId, String errorMessage);
    }

    /**
     * Registered through show and kept statically until the next show or destroyAll.
     */
    public interface ShowRewardedVideoListener {
        void onRewardedVideoAdStarted(String appId);

        void onRewardedVideoAdPlaybackError(String appId, String errorMessage);

        void onRewardedVideoAdCompleted(String appId, String data);

        void onRewardedVideoAdClosed(String appId);
    }
}
