package com.syrodex.sdk;

import android.content.Context;

/**
 * Public entry for interstitial ads. The ad is requested typed interstitial and shown full screen
 * in RFMActivity when show() is called.
 */
public class RFMInterstitialAd {

	private final RFMAdHandler adHandler;

	public RFMInterstitialAd(Context context) {
		adHandler = new RFMAdHandler(context, null, null);
		// there is no view to host the ad in place, so the mediators hand it to RFMActivity
		adHandler.setFullScreenForInterstitial(true);
	}

	public void setRFMInterstitialAdListener(RFMInterstitialAdViewListener listener) {
		adHandler.setRFMAdViewListener(listener);
	}

	public void setOnCompleteListener(RFMInterstitialAdOnCompleteListener listener) {
		adHandler.setRFMInterstitialAdOnCompleteListener(listener);
	}

	public boolean requestRFMAd(RFMAdRequest request) {
		request.setAdType(RFMAdRequest.RFM_INTERSTITIAL_TYPE);
		return adHandler.requestRFMAd(request);
	}

	public boolean requestCachedRFMAd(RFMAdRequest request) {
		request.setAdType(RFMAdRequest.RFM_INTERSTITIAL_TYPE);
		return adHandler.requestCachedRFMAd(request);
	}

	/**
	 * Shows the received ad full screen.
	 *
	 * @return true if the ad was shown
	 */
	public boolean show() {
		try {
			return adHandler.showCachedAd();
		} catch (RFMException e) {
			return false;
		}
	}

	public void reset() {
		adHandler.rfmAdViewDestroy();
	}

	/**
	 * Completion events of a full-screen ad, keyed by the request's app id.
	 */
	public interface RFMInterstitialAdOnCompleteListener {
		void onCompleted(String appId);

		void onCompletedWithData(String appId, String data);

		void onFailed(String appId, String data);

		void onError(String appId);
	}
}
