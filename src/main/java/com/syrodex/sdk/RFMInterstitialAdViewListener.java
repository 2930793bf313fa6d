/*
 * Extends RFMAdViewListener with two more callbacks for interstitial ads, each taking the
 * RFMAdView involved; an implementer must define both along with the inherited ones.
 */
package com.syrodex.sdk;

/**************************************************************************************************
 * 
 * RFM SDK specific InterstitialAdView Listener
 * 
 * 
 **************************************************************************************************/

public interface RFMInterstitialAdViewListener extends RFMAdViewListener {
	public void onInterstitialAdWillDismiss(RFMAdView rfmAdView);

	public void onInterstitialAdDismissed(RFMAdView rfmAdView);
}
