/*
 * Mediator for MRAID creatives, which takes one of two paths chosen by isFullScreenInterstitial.
 * For a full-screen interstitial, loadAd only keeps the AdResponse and reports success, and
 * displayCreative later registers a new broadcast receiver and launches RFMActivity with the
 * creative HTML and the handler's IDs. Otherwise loadAd builds a CreativeWebView at once, and
 * displayCreative makes it visible. Callbacks from the web view are forwarded to the mediator
 * listener, and resetMediatorAdView tears down the view and the receiver.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.Intent;
import android.view.View;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMActivity;
import com.syrodex.sdk.RFMAdHandler;
import com.syrodex.sdk.RFMBroadcastReceiver;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

public class MraidMediator extends RFMBaseMediator {

	private CreativeWebView creativeView;
	/**
	 * Set only on the interstitial path and read by openFullScreenActivity, so loadAd must run
	 * before displayCreative there.
	 */
	private AdResponse adResponse;
	/**
	 * Replaced on each interstitial display by registerBroadcastReceiver, which unregisters the
	 * previous receiver first.
	 */
	private RFMBroadcastReceiver broadcastReceiver;

	@Override
	public void init(RFMMediatorListener listener, RFMAdHandler adHandler) {
		super.init(listener, adHandler);
	}

	@Override
	public void loadAd(AdResponse adResponse) {

		if (this.isReset)
			return;
		try {
			if (isFullScreenInterstitial()) {

				this.adResponse = adResponse;
				if (mediatorListener != null) {
					mediatorListener.OnMediatorDidFinishLoadingAd("MRAID", null);
				}
			} else {
				// The view gets the handler's context, a new forwarding listener, the handler's
				// read-only ad state and its touch gesture object. The loaded view is then passed
				// to the handler's load-creative listener, if one is set.
				creativeView = new CreativeWebView(this.getRfmAdHandler().getContext(), null, createCreativeListener(), this
						.getRfmAdHandler().getAdStateRO(), this.rfmAdHandler.getRFMAdForensicsTouchGesture());
				creativeView.loadAdResponse(adResponse, this.rfmAdHandler.getCurrentRequestServerUrl());

				if (this.rfmAdHandler.getLoadCreativeListener() != null) {
					this.rfmAdHandler.getLoadCreativeListener().onCreativeLoaded(creativeView);
				}
			}

		} catch (Exception ex) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMApiMediator", "error", "Failed to load Ad, " + ex.toString());
			}
			// Any exception during loading is reported as a load failure, with the flag set to
			// true.
			if (mediatorListener != null) {
				mediatorListener.OnMediatorDidFailToLoadAd("Failed to load html", true);
			}
		}

	}

	private CreativeWebView.CreativeListener createCreativeListener() {

		return new CreativeWebView.CreativeListener() {

			@Override
			public void onAdLoaded() {
				if (isReset)
					return;

				if (mediatorListener != null) {
					// A cacheable ad is reported as displayed at this point; any other ad is
					// reported as finished loading.
					if (rfmAdHandler.isCacheableAd())
						mediatorListener.OnMediatorDidDisplayedAd("rfm");
					else
						mediatorListener.OnMediatorDidFinishLoadingAd("rfm", null);
				}

			}

			@Override
			public void onLoadFailed(String message) {
				if (isReset)
					return;

				if (mediatorListener != null) {
					mediatorListener.OnMediatorDidFailToLoadAd("Failed to load ad", true);
				}

			}

			@Override
			public void setBannerInline(boolean isInlineBanner) {
			}

			@Override
			public void setBrowserOpen(boolean isBrowserOpen) {
				if (mediatorListener != null) {
					mediatorListener.OnMediatorDidPresentFullScreenAd(isBrowserOpen);
				}

			}

			@Override
			public void setLandingOpen(boolean isLandingOpen) {
			}

			@Override
			public void setInterstitialOpen(boolean isInterstitialOpen) {
				// The open state is forwarded to the listener's dismiss callback with the same
				// flag.
				if (mediatorListener != null) {
					mediatorListener.OnMediatorDidDismissFullScreenAd(isInterstitialOpen);
				}

			}

			@Override
			public void onBrowserDismissed() {
				if (mediatorListener != null) {
					mediatorListener.OnBrowserDismissed();
				}
			}

			@Override
			public void onInterstitialOpened() {

				if (mediatorListener != null) {
					mediatorListener.OnMediatorDidPresentFullScreenAd(true);
				}
			}

			@Override
			public void onInterstitialClosed() {
			}

			@Override
			public void onAdReset() {

				if (mediatorListener != null) {
					mediatorListener.OnMediatorDidDismissInterstitialAd();
				}

			}

			@Override
			public void onUserTouched() {

				if (mediatorListener != null) {
					mediatorListener.onAdTouched();
				}

			}

			@Override
			public void onAdIssueRequested() {

				if (mediatorListener != null) {
					mediatorListener.onGestureDetected();
				}

			}

			@Override
			public void onJsEvent(String hostUri) {
				// A JavaScript event from the creative is reported to the listener as a blocked
				// automatic redirect to that host URI.
				if (mediatorListener != null) {
					mediatorListener.onAutoRedirectBlocked(hostUri);
				}
			}
		};
	}

	@Override
	public void loadAdWithParams(String jsonAdParams) {

	}

	@Override
	public void resetMediator() {
		super.resetMediator();

	}

	/**
	 * Tears down in this order: clean up the view, detach it from the handler's view, destroy it,
	 * then unregister the receiver and reset the base mediator. Returns early once isReset is set,
	 * and swallows every exception.
	 */
	@Override
	public void resetMediatorAdView() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMApiMediator", "cleanUp", "Reset RFMCreativeView ");
		}
		try {

			if (this.isReset)
				return;

			if (this.creativeView != null) {
				creativeView.cleanUp();
				if (rfmAdHandler != null && rfmAdHandler.getView() != null) {
					rfmAdHandler.getView().removeView(creativeView);
				}
				creativeView.destroy();
			}

			if (this.broadcastReceiver != null) {
				this.broadcastReceiver.unregister(this.broadcastReceiver);
			}
			this.resetMediator();

		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * A new ID is stored on the handler before registering, so openFullScreenActivity passes the
	 * same ID that the receiver listens on.
	 */
	private void registerBroadcastReceiver() {
		long broadcastId = RFMUtils.createID();
		this.getRfmAdHandler().setBroadcastId(broadcastId);
		if (broadcastReceiver != null) {
			broadcastReceiver.unregister(broadcastReceiver);
		}
		broadcastReceiver = new RFMBroadcastReceiver(mediatorListener, broadcastId);
		broadcastReceiver.register(broadcastReceiver, this.getRfmAdHandler().getContext());
	}

	@Override
	public boolean displayCreative() {

		if (isFullScreenInterstitial()) {
			registerBroadcastReceiver();
			openFullScreenActivity();
			return true;
		} else {
			if (creativeView != null) {
				creativeView.setVisibility(View.VISIBLE);
				if (mediatorListener != null) {
					mediatorListener.OnMediatorDidDisplayedAd("MRAID");
				}
				return true;
			} else {
				if (mediatorListener != null) {
					mediatorListener.OnMediatorDidFailedToDisplayAd("mrd creative view is missing", true);
				}
				return false;
			}
		}
	}

	private void openFullScreenActivity() {

		// The extras carry the creative HTML, both broadcast IDs, the request URL and the
		// handler's hashCode as the ad key. NEW_TASK allows the start from a non-Activity context.
		Intent activityIntent = new Intent(this.getRfmAdHandler().getContext(), RFMActivity.class);
		activityIntent.putExtra("creativeType", "MRAID");
		activityIntent.putExtra("html", adResponse.getCreativeCode().toString());
		activityIntent.putExtra("broadcastid", this.rfmAdHandler.getBroadcastId());
		activityIntent.putExtra("adissuebroadcastid", this.rfmAdHandler.getAdIssueReporterBroadcastId());
		activityIntent.putExtra("requrl", this.rfmAdHandler.getCurrentRequestServerUrl());
		activityIntent.putExtra("adkey", this.rfmAdHandler.hashCode());
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.getRfmAdHandler().getContext().startActivity(activityIntent);
	}
}
