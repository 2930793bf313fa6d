/*
 * Routes ad events that arrive as broadcast intents to an RFMMediatorListener. getIntentFilter
 * registers every name in ACTIONS, and the base class holds the broadcast id given to the
 * constructor. onReceive drops an intent when there is no listener or when the inherited
 * matchesIdentifier rejects it, then maps the action string to one listener call. Intent extras
 * are never read, so each call gets constant arguments.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syrodex.sdk.ui.mediator.RFMBaseMediator;
import com.syrodex.util.RFMLog;

/**
 * Receives the events that an ad shown in RFMActivity broadcasts under its broadcast id and calls
 * the mediator listener method of the same name. The broadcasts carry no arguments, so the
 * listener gets fixed ones; a full-screen presentation comes as two actions, for the ad itself and
 * for the browser that the user opened.
 */
public class RFMBroadcastReceiver extends BaseBroadcastReceiver {

	/**
	 * Each entry must match a case label in onReceive exactly. A name added here without a case
	 * lands in default and is ignored, and a case added without an entry here is never delivered
	 * through this filter.
	 */
	private static final String[] ACTIONS = { "on_mediator_did_finish_loading_ad",
			"on_mediator_did_fail_to_load_ad", "on_mediator_did_displayed_ad",
			"on_mediator_did_failed_to_display_ad", "on_mediator_will_present_full_screen_ad",
			"on_mediator_did_present_full_screen_ad", "on_mediator_did_present_browser",
			"on_mediator_will_dismiss_full_screen_ad", "on_mediator_did_dismiss_full_screen_ad",
			"on_mediator_will_dismiss_interstitial_ad", "on_mediator_did_dismiss_interstitial_ad",
			"on_browser_dismissed", "on_mediator_did_resized",
			"on_mediator_resized_ad_dismissed", "on_mediator_resized_ad_failed",
			"on_mediator_response_message", "on_ad_touched", "on_gesture_detected",
			"on_auto_redirect_blocked", "on_video_ad_started", "on_video_ad_complete" };

	/**
	 * May be null, in which case onReceive ignores every broadcast before checking the action.
	 */
	private final RFMBaseMediator.RFMMediatorListener listener;

	public RFMBroadcastReceiver(RFMBaseMediator.RFMMediatorListener listener, long broadcastIdentifier) {
		// The id is kept by the base class, which matchesIdentifier uses to filter intents in
		// onReceive.
		super(broadcastIdentifier);
		this.listener = listener;
	}

	@Override
	public IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		for (String action : ACTIONS) {
			intentFilter.addAction(action);
		}
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null || !matchesIdentifier(intent)) {
			return;
		}
		String action = intent.getAction();
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMBroadcastReceiver", "adEvent", "Received " + action);
		}
		// Arguments below are constants because the intent is not inspected: null payloads, fixed
		// error texts, true for the boolean flags and 0 by 0 for a resize.
		switch (action) {
		case "on_mediator_did_finish_loading_ad":
			listener.OnMediatorDidFinishLoadingAd(null, null);
			break;
		case "on_mediator_did_fail_to_load_ad":
			listener.OnMediatorDidFailToLoadAd("Failed to load ad", true);
			break;
		case "on_mediator_did_displayed_ad":
			listener.OnMediatorDidDisplayedAd(null);
			break;
		case "on_mediator_did_failed_to_display_ad":
			listener.OnMediatorDidFailedToDisplayAd("Failed to display ad", true);
			break;
		case "on_mediator_will_present_full_screen_ad":
			listener.OnMediatorWillPresentFullScreenAd(true);
			break;
		case "on_mediator_did_present_full_screen_ad":
			// False marks the ad itself; the browser action below passes true, so the listener can
			// tell the two apart only by this flag.
			listener.OnMediatorDidPresentFullScreenAd(false);
			break;
		case "on_mediator_did_present_browser":
			listener.OnMediatorDidPresentFullScreenAd(true);
			break;
		case "on_mediator_will_dismiss_full_screen_ad":
			listener.OnMediatorWillDismissFullScreenAd(true);
			break;
		case "on_mediator_did_dismiss_full_screen_ad":
			listener.OnMediatorDidDismissFullScreenAd(true);
			break;
		case "on_mediator_will_dismiss_interstitial_ad":
			listener.OnMediatorWillDismissInterstitialAd();
			break;
		case "on_mediator_did_dismiss_interstitial_ad":
			listener.OnMediatorDidDismissInterstitialAd();
			break;
		case "on_browser_dismissed":
			listener.OnBrowserDismissed();
			break;
		case "on_mediator_did_resized":
			listener.OnMediatorDidResized(0, 0);
			break;
		case "on_mediator_resized_ad_dismissed":
			listener.OnMediatorResizedAdDismissed();
			break;
		case "on_mediator_resized_ad_failed":
			listener.OnMediatorResizedAdFailed("Failed to resize ad");
			break;
		case "on_mediator_response_message":
			listener.OnMediatorResponseMessage(null);
			break;
		case "on_ad_touched":
			listener.onAdTouched();
			break;
		case "on_gesture_detected":
			listener.onGestureDetected();
			break;
		case "on_auto_redirect_blocked":
			listener.onAutoRedirectBlocked("Auto redirect blocked");
			break;
		case "on_video_ad_started":
			listener.onVideoAdStarted();
			break;
		case "on_video_ad_complete":
			listener.onVideoAdComplete();
			break;
		// Only reached by an action that is registered in the filter but has no case above.
		default:
			break;
		}
	}
}
