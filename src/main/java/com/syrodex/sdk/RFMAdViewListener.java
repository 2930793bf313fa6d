package com.syrodex.sdk;

/**
 * Interface definition for callbacks invoked by an RFMAdView.
 */
public interface RFMAdViewListener extends RFMAdListener {

	/**
	 * The Call back used to implement the action to be done when an Ad is received.
	 * @param view - The RFMAdView object.
	 */
	public void onAdReceived(RFMAdView view);
	
	/**
	 * The Call back used to implement the action to be done when an Ad request fails.
	 * @param view - The RFMAdView object.
	 */
	public void onAdFailed(RFMAdView view);
	
	/**
	 * The Call back used to implement the action to be done when the Ad state is being changed.
	 * @param adView - The RFMAdView object.
	 * @param event - The event which has occurred.
	 */
	public void onAdStateChangeEvent(RFMAdView adView, RFMAdViewEvent event);
	
	/**
	 * The Call back used to implement the action to be done when the Ad is resized.
	 * @param view - The RFMAdView object..
	 * @param newWidth - The new Width of the Ad .
	 * @param newHeight - The new Height of the Ad.
	 */
	public void onAdResized(RFMAdView view, int newWidth, int newHeight);
	
	/**
	 * The Call back used to implement the action to be done when the Ad is being displayed.
	 * @param view The RFMAdView object.
	 */
	public void didDisplayAd(RFMAdView view);
	
	/**
	 * The Call back used to implement the action to be done when a requested Ad to display fails.
	 * @param view - The RFMAdView object.
	 * @param msg - The error message.
	 */
	public void didFailedToDisplayAd(RFMAdView view, String msg);
	/* This enumerator defines the events that will be sent back by the listener during
	 * standard ad lifecycle.
	 */
	public static enum RFMAdViewEvent {
		/**
		 * These events are passed to onAdStateChangeEvent. Constants follow declaration order, so
		 * inserting or reordering them changes ordinal() and compareTo results.
		 */
		FULL_SCREEN_AD_WILL_DISPLAY,
		FULL_SCREEN_AD_DISPLAYED,
		FULL_SCREEN_AD_WILL_DISMISS,
		FULL_SCREEN_AD_DISMISSED,
		RESIZED_AD_DISPLAYED,
		RESIZED_AD_DISMISSED,
		RESIZED_AD_FAILED,
		
		AD_DISMISSED,
		/**
		 * Switch statements over this enum should handle the cache-related events as well as the
		 * full-screen and resize ones. An unhandled constant falls through to default.
		 */
		AD_AVAILABLE_FROMCACHE,
		AD_NOTAVAILABLE
		} 
}
