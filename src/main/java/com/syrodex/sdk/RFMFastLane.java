package com.syrodex.sdk;

import android.content.Context;

import java.util.Map;

/**
 * Public entry for fast lane: pre-fetches an ad for an app id before any ad view asks for it, so
 * that the next request for that app id is served from the cache.
 */
public class RFMFastLane {

	private final Context context;

	public RFMFastLane(Context context) {
		this.context = context;
	}

	public boolean preFetchAd(RFMAdRequest request, RFMFastLaneAdListener listener) {
		return AdManager.getInstance().requestFastLaneAd(context, request, listener);
	}

	public interface RFMFastLaneAdListener {
		public void onAdReceived(Map<String, String> fastLaneData);

		public void onAdFailed(String error);
	}
}
