/*
 * Loads and shows MRAID ads for the ad handler in one of two ways. A full-screen interstitial
 * loads nothing here: it is reported as loaded at once, and at display time a fresh broadcast
 * receiver is registered and RFMActivity is started with the creative HTML and IDs in the intent.
 * Any other ad gets a receiver under a new broadcast ID, and then an MraidImplementation built
 * from a Bundle with the same values plus size. Its view goes to the handler's creative listener
 * before loading. Reset destroys the implementation and unregisters the receiver.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMActivity;
import com.syrodex.sdk.RFMAdHandler;
import com.syrodex.sdk.RFMBroadcastReceiver;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.util.List;

public class MRDApiMediator extends RFMBaseMediator {
    private AdResponse adResponse;
    private MraidImplementation mraidImplementation;
    private MRDCreativeView creativeView;
    private RFMBroadcastReceiver broadcastReceiver;

    @Override
    public void init(RFMBaseMediator.RFMMediatorListener rfmMediatorListener, RFMAdHandler adHandler) {
        super.init(rfmMediatorListener, adHandler);
    }

    @Override
    public void loadAdWithParams(String params) {
    }

    @Override
    public void loadAd(AdResponse adResponse) {
        // Once the mediator is reset, further load requests are ignored.
        if (isReset) {
            return;
        }
        try {
            this.adResponse = adResponse;
            // The full-screen path defers all creative work to displayCreative, which registers
            // the receiver and launches the activity.
            if(isFullScreenInterstitial()){
                if (this.mediatorListener != null) {
                    this.mediatorListener.OnMediatorDidFinishLoadingAd("MRAID", null);
                }
            }else{
                // The receiver must be registered first: it stores the new broadcast ID on the
                // handler, and prepareExtras reads that ID so the creative's broadcasts match this
                // receiver.
                registerReceiver();
                loadMraidCreative();
            }
        } catch (Exception ex) {
            if (RFMLog.canLogErr()) {
                RFMLog.e("MRDApiMediator", "adload", "Failed to load MRAID Ad, " + ex.toString());
                ex.printStackTrace();
            }
            // Any exception during loading is reported to the listener as a load failure.
            if (mediatorListener != null) {
                mediatorListener.OnMediatorDidFailToLoadAd("Failed to load MRAID Ad", true);
            }
        }
    }

    @Override
    public void resetMediatorAdView() {
        if (RFMLog.canLogVerbose()) {
            RFMLog.v("MRDApiMediator", "mraidreset", "Reset MRDCreative");
        }
        try {
            // A second reset returns here, so the implementation and receiver are torn down only
            // once.
            if (isReset) {
                return;
            }
            if (mraidImplementation != null) {
                mraidImplementation.destroy();
                if (rfmAdHandler != null) {
                }
            }
            if (broadcastReceiver != null) {
                broadcastReceiver.unregister(broadcastReceiver);
            }
            creativeView = null;


            resetMediator();
        } catch (Exception ex) {
            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void activityAdPositionChanged(Rect rect) {
    }

    /**
     * Carries the same keys as prepareExtras except width and height. FLAG_ACTIVITY_NEW_TASK lets
     * startActivity work when the handler's context is not an Activity.
     */
    private void launchActivity() {
        Intent intent = new Intent(rfmAdHandler.getContext(), RFMActivity.class);
        intent.putExtra("creativeType", "MRAID");
        intent.putExtra("html", adResponse.getCreativeCode().toString());

        intent.putExtra("broadcastid", rfmAdHandler.getBroadcastId());
        intent.putExtra("adissuebroadcastid", rfmAdHandler.getAdIssueReporterBroadcastId());
        intent.putExtra("requrl", rfmAdHandler.getCurrentRequestServerUrl());
        intent.putExtra("adkey", rfmAdHandler.hashCode());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rfmAdHandler.getContext().startActivity(intent);
    }

    /**
     * Any earlier implementation is destroyed before a new one replaces it. Its view is handed to
     * the load-creative listener before load() starts filling it.
     */
    private void loadMraidCreative() {
        Bundle extras = prepareExtras();
        if (mraidImplementation != null) {
            mraidImplementation.destroy();
        }
        mraidImplementation = new MraidImplementation(rfmAdHandler.getContext(), rfmAdHandler.getAdStateRO(),rfmAdHandler.getRFMAdForensicsTouchGesture(), false, extras);
        creativeView = (MRDCreativeView) mraidImplementation.createAdView();
        if(rfmAdHandler.getLoadCreativeListener() != null) {
            rfmAdHandler.getLoadCreativeListener().onCreativeLoaded(creativeView);
        }
        mraidImplementation.load();
    }

    /**
     * Unregisters the previous receiver so that only one listens at a time. Each call creates a
     * new ID and stores it on the handler.
     */
    private void registerReceiver(){
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister(broadcastReceiver);
        }
        long broadcastID = RFMUtils.createID();
        rfmAdHandler.setBroadcastId(broadcastID);
        broadcastReceiver = new RFMBroadcastReceiver(mediatorListener, broadcastID);
        broadcastReceiver.register(broadcastReceiver, rfmAdHandler.getContext());
    }

    private Bundle prepareExtras() {
        Bundle extras = new Bundle();
        extras.putString("html", adResponse.getCreativeCode().toString());
        extras.putLong("broadcastid", rfmAdHandler.getBroadcastId());
        extras.putLong("adissuebroadcastid", rfmAdHandler.getAdIssueReporterBroadcastId());
        extras.putString("requrl", rfmAdHandler.getCurrentRequestServerUrl());
        extras.putInt("adkey", rfmAdHandler.hashCode());
        // The request's width and height are cast to int, so fractional sizes are truncated.
        extras.putInt("width", (int)rfmAdHandler.getAdRequest().getRFMAdWidth());
        extras.putInt("height", (int)rfmAdHandler.getAdRequest().getRFMAdHeight());

        return extras;
    }

    @Override
    public boolean displayCreative() {

        // Full-screen ads always report success here, after a fresh receiver and the activity
        // launch. Inline ads fail when no implementation exists, and that failure is sent only if
        // a listener is set.
        if(isFullScreenInterstitial()){
            registerReceiver();
            launchActivity();
            return true;
        }else if (mraidImplementation != null){
            mraidImplementation.show();
            if (this.mediatorListener != null) {
               this.mediatorListener.OnMediatorDidDisplayedAd("MRAID");
            }
            return true;
        } else if(mediatorListener!=null){
            mediatorListener.OnMediatorDidFailedToDisplayAd("mrd creative view is missing", true);
            return false;
        }

        return false;
    }

    /**
     * A null list does nothing. Each response replaces the previous implementation and receiver,
     * so only the last non-full-screen ad stays loaded.
     */
    public void loadAds(List<AdResponse> adResponses) {
        if (adResponses == null) {
            return;
        }
        for (AdResponse adResponse : adResponses) {
            loadAd(adResponse);
        }
    }
}
