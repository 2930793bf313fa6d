/*
 * Drives one MRDCreativeView as an AdImplementation and turns each of the view's callbacks into a
 * broadcast action tagged with broadcastId. A receiver registered under that ID then hears about
 * loads, resizes, full-screen and browser changes, touches and gestures. Its settings come from a
 * Bundle read once in the constructor. Callers go createAdView, then load, then show, and destroy
 * resets the view and unregisters the issue-upload receiver. A detected gesture also registers a
 * receiver for issue-upload progress under adIssueBroadcastId, which drives a progress dialog on
 * the hosting Activity.
 */
package com.syrodex.sdk.ui.mediator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.syrodex.sdk.AdState;
import com.syrodex.sdk.BaseBroadcastReceiver;
import com.syrodex.sdk.RFMIssueUploadListener;
import com.syrodex.sdk.RFMIssueUploadProgressBroadcastReceiver;
import com.syrodex.sdk.adissue.AdIssueReportProgressDialog;
import com.syrodex.util.RFMLog;

public class MraidImplementation implements AdImplementation, MRDCreativeView.CreativeViewListener {

    private MRDCreativeView creativeView;
    /**
     * Stays -1 when the Bundle has no broadcastid; broadcasts are still sent with that value.
     */
    private long broadcastId = -1;
    private AdState.AdStateRO adState;
    /**
     * Decides whether a finished load is broadcast as displayed or as finished loading.
     */
    private boolean fullScreen = false;
    private String html;
    private String requestUrl;

    private int width;
    private int height;
    private long adIssueBroadcastId = -1;

    private RFMIssueUploadProgressBroadcastReceiver issueUploadReceiver;
    private AdIssueReportProgressDialog issueReportDialog;

    private RFMAdForensicsTouchGesture touchGesture;
    private Context context;

    public MraidImplementation(@NonNull Context context,
                               @NonNull AdState.AdStateRO adState,
                               @NonNull RFMAdForensicsTouchGesture touchGesture,
                               boolean fullScreen,
                               @NonNull Bundle extras) {

        this.context = context;
        this.adState = adState;
        this.touchGesture = touchGesture;
        this.fullScreen = fullScreen;
        readExtras(extras);
    }

    /**
     * Builds a new view on each call, and must run before load and show, which both use
     * creativeView directly.
     */
    @Override
    public View createAdView() {
        createCreativeView();
        return this.creativeView;
    }

    @Override
    public void load() {
        this.creativeView.loadAdContent(html, requestUrl, width, height);
    }

    @Override
    public void show() {
        this.creativeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void destroy() {
        // Leaves creativeView null, so load or show after destroy needs a new createAdView first.
        resetCreativeView();
        this.creativeView = null;

        if (this.issueUploadReceiver != null) {
            this.issueUploadReceiver.unregister(this.issueUploadReceiver);
            this.issueUploadReceiver = null;
        }
    }

    private void createCreativeView() {
        this.creativeView = new MRDCreativeView(this.context, null, this, this.adState, touchGesture, fullScreen);
    }

    private void resetCreativeView() {
        if (this.creativeView != null) {
            this.creativeView.resetAdView();
        }
    }

    /**
     * Missing size keys default to 320 by 480; missing html or requrl stay null.
     */
    private void readExtras(@NonNull Bundle extras) {
        this.broadcastId = extras.getLong("broadcastid", -1);
        this.adIssueBroadcastId = extras.getLong("adissuebroadcastid", -1);
        this.html = extras.getString("html");
        this.requestUrl = extras.getString("requrl");
        this.width = extras.getInt("width", 320);
        this.height = extras.getInt("height", 480);
    }

    private void registerIssueReceiver() {
        // Each callback casts context to Activity and skips the dialog while that Activity is
        // finishing. Success and failure update the dialog made in onIssueUploadStarted and make
        // it dismissible.
        RFMIssueUploadListener adIssueListener = new RFMIssueUploadListener() {
            @Override
            public void onIssueUploadStarted() {
                if (!((Activity) context).isFinishing()) {
                    issueReportDialog = new AdIssueReportProgressDialog(context, AdIssueReportProgressDialog.PROGRESS_TYPE);
                    issueReportDialog.setTitleText("Reporting Creative");
                    issueReportDialog.show();
                }
            }

            @Override
            public void onIssueUploadSuccess() {
                if (!((Activity) context).isFinishing()) {
                    issueReportDialog.setCancelable(true);
                    issueReportDialog.setCanceledOnTouchOutside(true);
                    issueReportDialog.setTitleText("Report Sent")
                            .changeAlertType(AdIssueReportProgressDialog.SUCCESS_TYPE);
                }
            }

            @Override
            public void onIssueUploadFailed() {
                if (!((Activity) context).isFinishing()) {
                    issueReportDialog.setCancelable(true);
                    issueReportDialog.setCanceledOnTouchOutside(true);
                    issueReportDialog.setTitleText("Report Failed")
                            .changeAlertType(AdIssueReportProgressDialog.ERROR_TYPE);
                }
            }
        };

        // Unregisters any earlier receiver, so repeated gestures keep a single registration.
        if (this.issueUploadReceiver != null) {
            this.issueUploadReceiver.unregister(this.issueUploadReceiver);
        }
        this.issueUploadReceiver = new RFMIssueUploadProgressBroadcastReceiver(adIssueListener, adIssueBroadcastId);
        this.issueUploadReceiver.register(this.issueUploadReceiver, context);
    }

    @Override
    public void onAdLoaded() {
        // A full-screen creative is reported as displayed as soon as it loads, while an inline one
        // is reported only as loaded.
        if (this.fullScreen) {
            BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_did_displayed_ad");
        } else {
            BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_did_finish_loading_ad");
        }
    }

    /**
     * Only the action is broadcast; errMsg is not passed on.
     */
    public void onAdLoadFailed(String errMsg) {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_did_fail_to_load_ad");
    }

    @Override
    public void onFullScreenAdWillDisplay(boolean isBrowserIntent) {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_will_present_full_screen_ad");
    }

    @Override
    public void onFullScreenAdDisplayed(boolean isBrowserIntent) {
        // true: the user opened the landing page in the browser; false: the ad itself went full screen.
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, isBrowserIntent ? "on_mediator_did_present_browser" : "on_mediator_did_present_full_screen_ad");
    }

    @Override
    public void onFullScreenAdWillDismiss(boolean isBrowserIntent) {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_will_dismiss_full_screen_ad");
    }

    @Override
    public void onFullScreenAdDismissed(boolean isBrowserIntent) {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_did_dismiss_full_screen_ad");
    }

    @Override
    public void onInterstitialAdWillDismiss() {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_will_dismiss_interstitial_ad");
    }

    /**
     * After the broadcast, the hosting Activity is finished. A context that is not an Activity
     * throws here, and the exception is printed only at verbose logging.
     */
    @Override
    public void onInterstitialAdDismissed() {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_did_dismiss_interstitial_ad");
        try {
            ((Activity) this.context).finish();
        } catch (Exception ex) {
            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBrowserIntentDismissed() {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_browser_dismissed");
    }

    @Override
    public void onBrowserIntentDisplay() {
        // Opening the browser is reported as a full-screen presentation opened by the user.
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_did_present_browser");
    }

    /**
     * The new width and height are not put in the broadcast.
     */
    @Override
    public void onAdResized(int width, int height) {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_did_resized");
    }

    @Override
    public void onResizedAdDismissed() {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_resized_ad_dismissed");
    }

    @Override
    public void onAdResizeFailed(String message) {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_resized_ad_failed");
    }

    /**
     * Neither status nor message reaches the broadcast, so success and failure send the same
     * action.
     */
    @Override
    public void storeImageToGalleryStatus(boolean status, String message) {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_mediator_response_message");
    }

    @Override
    public void onAdTouched() {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_ad_touched");
    }

    /**
     * The issue receiver is registered before the gesture is broadcast, so progress broadcasts
     * from a report started by this gesture are heard.
     */
    @Override
    public void onGestureDetected() {
        registerIssueReceiver();
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_gesture_detected");
    }

    @Override
    public void onAutoRedirectBlocked(String link) {
        BaseBroadcastReceiver.broadcastAction(this.context, broadcastId, "on_auto_redirect_blocked");
    }

    /**
     * Always true, so back presses are never blocked for MRAID creatives.
     */
    @Override
    public boolean allowBackPress() {
        return true;
    }
}
