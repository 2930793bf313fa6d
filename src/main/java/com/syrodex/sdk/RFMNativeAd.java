package com.syrodex.sdk;

import android.content.Context;

/**
 * Public entry for native ads: requests an ad typed native and hands its assets to the listener.
 */
public class RFMNativeAd {

	private final RFMAdHandler adHandler;

	public RFMNativeAd(Context context) {
		adHandler = new RFMAdHandler(context, null, null);
	}

	public void setRFMNativeAdListener(RFMNativeAdListener listener) {
		adHandler.setRFMAdVListener(listener);
	}

	public boolean requestRFMAd(RFMAdRequest request) {
		request.setAdType(RFMAdRequest.RFM_NATIVE_TYPE);
		return adHandler.requestRFMAd(request);
	}

	public void reset() {
		adHandler.rfmAdViewDestroy();
	}

	public interface RFMNativeAdListener extends RFMAdListener {
		public void onAdReceived(RFMNativeAdResponse response);

		public void onAdFailed(String appId, String error);
	}
}
