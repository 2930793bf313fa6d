package com.syrodex.sdk;

/**
 * Events of a native ad on the view the app registered for it.
 */
public interface RFMNativeAdEventsListener {
	public void onAdWasClicked();
}
