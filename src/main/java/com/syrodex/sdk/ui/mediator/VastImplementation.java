/*
 * Wraps a VASTLinearCreativeView and relays its callbacks. The constructor takes the RFMVastInfo
 * and broadcast id from a Bundle; createAdView must run before load and show, which walk the views
 * it built. The view's listener turns playback milestones into tracking, impression and
 * click-tracking URL requests submitted to a shared executor, and into broadcasts tagged with
 * broadcastId for load, display, start, completion and dismissal. Clicks also open the
 * click-through URL, dismissal finishes the host when it is RFMActivity, and destroy resets the
 * views and cancels the newest tracking request.
 */
package com.syrodex.sdk.ui.mediator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.syrodex.sdk.AdState;
import com.syrodex.sdk.BaseBroadcastReceiver;
import com.syrodex.sdk.RFMActivity;
import com.syrodex.sdk.vast.RFMVastInfo;
import com.syrodex.sdk.vast.elements.ClickTracking;
import com.syrodex.sdk.vast.elements.Impression;
import com.syrodex.sdk.vast.elements.Tracking;
import com.syrodex.sdk.vast.elements.TrackingEvents;
import com.syrodex.sdk.vast.elements.VideoClicks;
import com.syrodex.sdk.vast.views.VASTLinearCreativeView;
import com.syrodex.util.FetchURLTask;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 *
 * This class encapsulate VASTCreativeView and do group tasks
 * at adapter level.
 *
 */
public class VastImplementation implements AdImplementation {

    private Context context;

    private AdState.AdStateRO adState;

    /**
     * Tag for every broadcast; stays -1 when the extras carry no broadcastid.
     */
    private long broadcastId = -1;

    /**
     * Each createAdView call appends a new view; load, show and resetCreativeViews act on all of
     * them while creativeView points at the newest.
     */
    private List<VASTCreativeView> creativeViews = new ArrayList<VASTCreativeView>(3);

    private VASTLinearCreativeView creativeView;

    private RFMVastInfo vastInfo;

    /**
     * Holds only the most recent tracking request, since each fireTrackingUrl call replaces it, so
     * resetCreativeViews can cancel just that one.
     */
    private Future trackingFuture = null;

    private final String logTag = "VastImplementation";

    public VastImplementation(@NonNull Context ctx, @NonNull final AdState.AdStateRO adStateObj,
                              @NonNull Bundle native_creative_extras) {
        context = ctx;
        adState = adStateObj;
        broadcastId = native_creative_extras.getLong("broadcastid", -1);
        vastInfo = parseVastInfo(native_creative_extras);
    }

    @Override
    public View createAdView() {
        createCreativeView();
        return creativeView;
    }

    /**
     * Create the VASTCreativeView view
     * which will process VAST xml
     * and produce actual view require by caller to put in view hierarchy
     */
    private void createCreativeView() {
        creativeView = new VASTLinearCreativeView(context, null, null, adState);
        attachCreativeListener();
        if (creativeView != null)
            creativeView.setVisibility(View.VISIBLE);

        creativeViews.add(creativeView);
    }

    @Override
    public void load() {
        // Each view gets the same vastInfo; with no views yet, nothing loads.
        for (VASTCreativeView creativeView : creativeViews) {
            creativeView.loadAdContent(vastInfo);
        }
    }

    @Override
    public void show() {
        for (VASTCreativeView creativeView : creativeViews) {
            creativeView.displayCreative();
        }
    }

    @Override
    public void destroy() {
        // creativeView is dropped but stays in creativeViews; afterwards allowBackPress returns
        // true.
        resetCreativeViews();
        if (creativeView != null)
            creativeView = null;
    }

    void resetCreativeViews() {
        for (VASTCreativeView creativeView : creativeViews) {
            if (creativeView != null) {
                creativeView.resetAdView();
            }
        }
        try {
            // Cancels with interruption only the newest tracking request; earlier requests are not
            // cancelled.
            if (trackingFuture != null) trackingFuture.cancel(true);
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) e.printStackTrace();
        }
    }


    /**
     * Returns the Bundle's RFMVastInfo, also storing it in the field, or a new empty one when the
     * Bundle is null or holds no RFMVastInfo under that key.
     */
    private RFMVastInfo parseVastInfo(Bundle bundle) {
        if (bundle != null) {
            Serializable rfmVastInfoObj = bundle.getSerializable("RFMVastInfo");
            if (rfmVastInfoObj != null && rfmVastInfoObj instanceof RFMVastInfo) {
                vastInfo = (RFMVastInfo) rfmVastInfoObj;
                return vastInfo;
            }
        }
        return new RFMVastInfo();
    }

    private void attachCreativeListener() {
        if (creativeView == null)
            return;

        creativeView.setVASTCreativeViewListener(new VASTCreativeView.VASTCreativeViewListener() {
            @Override
            public void onAdLoaded() {
                // Load and display results go out as broadcasts carrying only the action name and
                // broadcastId.
                BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                        "on_mediator_did_finish_loading_ad");
            }

            @Override
            public void onAdLoadFailed(final String errMsg, boolean resetAdUI) {
                // errMsg and resetAdUI are not part of the broadcast.
                BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                        "on_mediator_did_fail_to_load_ad");
            }

            @Override
            public void onAdFailedToDisplay(final String errMsg, boolean resetAdUI) {
                BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                        "on_mediator_did_failed_to_display_ad");
            }

            @Override
            public void onCreativeViewEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "adEvent", "VAST onCreativeViewEvent triggered");
                fireTrackingEvent("creativeView");
            }

            @Override
            public void onImpressionEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "adEvent", "VAST onImpressionEvent triggered");
                if (vastInfo == null || vastInfo.getVASTXMLInfo() == null)
                    return;
                // One request per impression URL.
                for (Impression impression : vastInfo.getVASTXMLInfo().getImpressions()) {
                    fireTrackingUrl(impression.getImpressionUrl());
                }
            }

            @Override
            public void onStartEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "adEvent", "VAST onStartEvent triggered");
                fireTrackingEvent("start");
                // Start tracking URLs are submitted before the started broadcast goes out.
                BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                        "on_video_ad_started");
            }

            @Override
            public void onFirstQuartileEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "adEvent", "VAST onFirstQuartileEvent triggered");
                fireTrackingEvent("firstQuartile");
            }

            @Override
            public void onMidpointEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "adEvent", "VAST onMidpointEvent triggered");
                fireTrackingEvent("midpoint");
            }

            @Override
            public void onThirdQuartileEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "adEvent", "VAST onThirdQuartileEvent triggered");
                fireTrackingEvent("thirdQuartile");
            }

            @Override
            public void onCompleteEvent(boolean playedCompleteVideo) {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "adRequestStatus", "VAST onCompleteEvent triggered");
                // The "complete" tracking event and broadcast fire only when the video played to its end.
                if (playedCompleteVideo) {
                    fireTrackingEvent("complete");
                    //Fire video ad completed broadcast, only when ad played complete
                    BaseBroadcastReceiver.broadcastAction(context, broadcastId, "on_video_ad_complete");
                }
                //Always fire the displayed event at the end of video playback
                BaseBroadcastReceiver.broadcastAction(context, broadcastId, "on_mediator_did_displayed_ad");
            }

            @Override
            public void onPauseEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "userinteraction", "VAST onPauseEvent triggered");
                fireTrackingEvent("pause");
            }

            @Override
            public void onResumeEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "userinteraction", "VAST onResumeEvent triggered");
                fireTrackingEvent("resume");
            }

            @Override
            public void onExpandEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "userinteraction", "VAST onExpandEvent triggered");
                fireTrackingEvent("expand");
            }

            @Override
            public void onCollapseEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "userinteraction", "VAST onCollapseEvent triggered");
                fireTrackingEvent("collapse");
            }

            @Override
            public void onVideoClickEvent() {
                if (RFMLog.canLogVerbose())
                    RFMLog.v(logTag, "userinteraction", "VAST onVideoClickEvent triggered");
                if (vastInfo == null || vastInfo.getVASTXMLInfo() == null)
                    return;

                String clickThroughURL = null;
                // Fires every click-tracking URL of every VideoClicks entry; a later non-empty
                // click-through replaces an earlier one, so with "a" then "" the result is "a",
                // and with "a" then "b" it is "b".
                for (VideoClicks videoClicks : vastInfo.getVASTXMLInfo().getVideoClicks()) {
                    for (ClickTracking clickTracking : videoClicks.getClickTrackingList()) {
                        fireTrackingUrl(clickTracking.getClickTrackingUrl());
                    }
                    if (videoClicks.getClickThroughUrl() != null && !videoClicks.getClickThroughUrl().isEmpty()) {
                        clickThroughURL = videoClicks.getClickThroughUrl();
                    }
                }
                if (clickThroughURL != null && !clickThroughURL.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughURL));
                    // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity; a failure
                    // to open a browser is only logged.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(browserIntent);
                    } catch (Exception e) {
                        RFMLog.e(logTag, "error", "Failed to launch browser from vast ad" + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onInterstitialAdWillDismiss() {
                // Broadcast only when the host is RFMActivity.
                if (context instanceof RFMActivity)
                    BaseBroadcastReceiver.broadcastAction(context, broadcastId, "on_mediator_will_dismiss_interstitial_ad");
            }

            @Override
            public void onInterstitialAdDismissed() {
                // Only the SDK's full-screen RFMActivity is dismissed and closes; an inline ad's
                // context is the app's own activity, which stays.
                if (!(context instanceof RFMActivity))
                    return;
                // The dismissal broadcast goes out before finish; a failure to finish is only
                // logged.
                BaseBroadcastReceiver.broadcastAction(context, broadcastId, "on_mediator_did_dismiss_interstitial_ad");
                try {
                    ((Activity) context).finish();
                } catch (Exception e) {
                    if (RFMLog.canLogVerbose())
                        e.printStackTrace();
                }
            }
        });
    }

    /**
     * This method will fire tracking event for a particular type of event.
     *
     * @param eventType
     */
    private void fireTrackingEvent(String eventType) {
        if (vastInfo == null || vastInfo.getVASTXMLInfo() == null)
            return;

        for (TrackingEvents trackingEvents : vastInfo.getVASTXMLInfo().getTrackingEvents()) {
            // Each TrackingEvents group yields at most one Tracking for the type, so at most one
            // URL per group is fired.
            Tracking trackingObj = trackingEvents.getTrackingMapByType(eventType);

            if (trackingObj != null)
                fireTrackingUrl(trackingObj.getTrackingUrl());
        }
    }

    /**
     * Fire the actual tracking url with the help of future.
     *
     * @param url
     */
    @SuppressLint("NewApi")
    private void fireTrackingUrl(String url) {
        if (RFMLog.canLogDebug())
            RFMLog.d(logTag, "adTracking", "Fire tracking URL" + url);
        // Each URL gets its own FetchURLTask on the shared executor; a rejected submit is logged
        // and that URL is not fetched.
        FetchURLTask fetchURLTask = new FetchURLTask(url, null, null);
        try {
            trackingFuture = RFMExecutorService.instance().getExecutorService().submit(fetchURLTask);
        } catch (Exception e) {
            RFMLog.e(logTag, "adTracking", "Failed to firing tracking URLs" + e.getMessage()
                    + e.getCause());
        }
    }

    void reportLoadFailure(String errMsg) {
        // Only the action name is broadcast; errMsg is not included.
        BaseBroadcastReceiver.broadcastAction(context, broadcastId, "on_mediator_did_fail_to_load_ad");
    }

    /*
    Back press is allowed only when the video can be closed
     */
    @Override
    public boolean allowBackPress() {
        // True when there is no view or when the view reports that the video can be closed.
        return (creativeView == null || creativeView.canCloseVideo());
    }
}
