package com.syrodex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import com.syrodex.util.FetchURLTask;
import com.syrodex.util.ImageCacheListener;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;
import com.syrodex.util.VideoCacheListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the response for a Native ad request to the RFM Sdk.
 * 
 */

public class RFMNativeAdResponse {

	private String responseJson;
	private RFMNativeAssets.Link link;
	private RFMNativeAssets nativeAssets;
	private Set<String> impressionTrackers;
	private int layout;
	private View registeredView;
	private View.OnClickListener clickListener;
	private VisibilityTracker visibilityTracker;
	private ArrayList<ImpressionHandler> impressionHandlers;
	private RFMNativeAdEventsListener eventsListener;
	private String adChoicesOptUrl;
	private RFMNativeAssets.Image adChoiceIcon;

	private RFMNativeAdResponse() {
	}

	/**
	 * Get access to the JSON response String that RFM provided
	 * 
	 * @return JSON String
	 */
	public String getResponseAsJSONString() {
		return responseJson;
	}

	/**
	 * Gets the layout
	 * 
	 * @return the layout
	 */
	public int getLayout() {
		return layout;
	}

	/**
	 * @return the URL that points to information on how users can opt-out
	 *         interest based advertising.
	 */
	public String getAdChoicesOptURL() {
		return adChoicesOptUrl;
	}

	/**
	 * @return the ad choices icon image.
	 */
	public RFMNativeAssets.Image getAdChoiceIconImage() {
		return adChoiceIcon;
	}

	/**
	 * Get impression tracker Url set by ad network
	 * 
	 * @return Set of impression URL
	 */
	public Set<String> getImpressionTrackers() {
		return impressionTrackers;
	}

	/**
	 * Gets the Native Assets this response is associated by RFM
	 * 
	 * @return assets
	 */
	public RFMNativeAssets getNativeAssets() {
		return nativeAssets;
	}

	private void setLink(RFMNativeAssets.Link _link) {
		link = _link;
	}

	/**
	 * Get the link set by ad network
	 * 
	 * @return Link
	 */
	public RFMNativeAssets.Link getLink() {
		return link;
	}

	private void setImpressionTrackers(Set<String> _impressionTrackers) {
		this.impressionTrackers = _impressionTrackers;
	}

	public void setLayout(int _layout) {
		this.layout = _layout;
	}

	void setAdChoicesOptUrl(String _adChoicesOptUrl) {
		this.adChoicesOptUrl = _adChoicesOptUrl;
	}

	void setAdChoiceIcon(RFMNativeAssets.Image _adChoiceIcon) {
		this.adChoiceIcon = _adChoiceIcon;
	}

	private void setNativeAssets(RFMNativeAssets _nativeAssets) {
		this.nativeAssets = _nativeAssets;
	}

	/**
	 * The top-level "native" object is required, while "link", "imptrackers" and "assets" are
	 * optional. Null input or any parse error returns null rather than a partly filled response.
	 */
	public static RFMNativeAdResponse fromJSON(final String jsonStr) {
		if(null == jsonStr) {
			return null;
		}

		RFMNativeAdResponse rsp = new RFMNativeAdResponse();
		rsp.responseJson = jsonStr;

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONObject nativeObj = jsonObject.getJSONObject("native");
			if (nativeObj.has("link")) {
				rsp.setLink(RFMNativeAssets.Link
						.parseLink(nativeObj.getJSONObject("link")));
			}

			if (nativeObj.has("imptrackers")) {
				final JSONArray imptrackers = nativeObj.getJSONArray("imptrackers");
				// A set is used, so a duplicated impression URL gets only one handler.
				final Set<String> impUrls = new HashSet<String>();
				for (int i = 0; i < imptrackers.length(); i++) {
					impUrls.add(imptrackers.getString(i));
				}
				rsp.setImpressionTrackers(impUrls);
			}
			if (nativeObj.has("assets")) {
				rsp.setNativeAssets(RFMNativeAssets.parseAssets(nativeObj
						.getJSONArray("assets")));
			}
		} catch (Exception ex) {
			if(RFMLog.canLogVerbose()){
				ex.printStackTrace();
			}
			return null;
		}

		return rsp;
	}

	/**
	 * Helper function to access the title as a Title object.
	 * 
	 * @return RFMNativeAssets.Title
	 */
	public RFMNativeAssets.Title getTitle() {
		return (nativeAssets != null ? nativeAssets.getAdTitle()
				: null);
	}

	/**
	 * Helper function to get data asset
	 * 
	 * @param assetType
	 * @return RFMNativeAssets.AssetData
	 */
	public RFMNativeAssets.AssetData<String> getDataAsset(
			int assetType) {
		return (nativeAssets != null ? nativeAssets
				.getDataAsset(assetType) : null);
	}

	/**
	 * Helper function to access an image as an Image Object
	 * 
	 * @param assetTag
	 * @return RFMNativeAssets.Image
	 */
	public RFMNativeAssets.Image getImage(int assetTag) {
		return (nativeAssets != null ? nativeAssets.getImage(assetTag) : null);
	}


	/**
	 * Registers the view with this RFMNativeAdResponse. You must pass in a non-null or the view
	 * will not be registered.
	 * 
	 * @param v
	 *            View to be registered.
	 * @param eventsListener
	 *            Event listener for the native ad
	 * @return True if the view was registered, false otherwise.
	 */
	public boolean registerView(View v, RFMNativeAdEventsListener eventsListener) {
		// Registering the same view again is refused. To move the ad to a different view, call
		// unregisterView first so the old view loses its click listener.
		if (v == null || registeredView == v) {
			return false;
		}

		this.eventsListener = eventsListener;
		visibilityTracker = VisibilityTracker.create(v, 1);
		// setup impression trackers.
		impressionHandlers = new ArrayList<ImpressionHandler>(
				impressionTrackers != null ? impressionTrackers.size() : 0);
		// Each tracker URL gets one impression handler, and all of them watch the same visibility
		// tracker.
		if (impressionTrackers != null) {
			for (String url : impressionTrackers) {
				ImpressionHandler handler = ImpressionHandler.create(url, visibilityTracker);
				impressionHandlers.add(handler);
			}
		}
		registeredView = v;
		setupClickListener();
		v.setOnClickListener(clickListener);
		Handler cleanUpHandler = new Handler(Looper.getMainLooper());
		cleanUpHandler.removeCallbacks(cleanupRunnable);

		return true;
	}

	/**
	 * Creates the click listener that fires the click trackers and notifies
	 * the events listener.
	 */
	private void setupClickListener() {
		// The listener reads link and eventsListener at click time, so later changes to either are
		// seen.
		clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Without a link nothing fires, not even onAdWasClicked.
				if (link == null) {
					if (RFMLog.canLogDebug()) {
						RFMLog.d(
								"RFMNativeAdResponse",
								"native",
								"Failed to set click trackers, information unavailable");
					}
					return;
				}
				Set<String> clickTrackers = link.getClickTrackers();
				if (clickTrackers != null) {
					for (String clickTracker : clickTrackers) {
						fireClickTracker(clickTracker);
					}
				}
				if (eventsListener != null) {
					eventsListener.onAdWasClicked();
				}
			}
		};
	}

	private void fireClickTracker(String url) {
		// The tracker URL is fetched on the shared executor. A submit failure is only logged, and
		// the click is still reported to the events listener.
		FetchURLTask task = new FetchURLTask(url, null, null);
		try {
			RFMExecutorService.instance().getExecutorService().submit(task);
			RFMLog.d("RFMNativeAdResponse", "loadurl", "Fired Click Tracker");
		} catch (Exception e) {
			RFMLog.e("RFMNativeAdResponse", "adTracking",
					"Failed to fire tracking URLs" + e.getMessage() + e.getCause());
		}
	}

	private boolean destroyed = false;

	/**
	 * Cleans up the resources when a {@link View} is registered with this
	 * object.
	 */
	private Runnable cleanupRunnable = new Runnable() {
		@Override
		public void run() {
			destroyed = true;
			registeredView = null;
			eventsListener = null;
			if (visibilityTracker != null) {
				visibilityTracker.stop();
				visibilityTracker = null;
			}
			clickListener = null;
			impressionTrackers = null;
			impressionHandlers = null;
			if (adChoiceIcon != null) {
				adChoiceIcon = null;
			}
		}
	};


	/**
	 * Gets {@link RFMNativeAssets.Video} which contains the vast url for the current {@link RFMNativeAdResponse}
	 * @return {@link RFMNativeAssets.Video} or null if the response has no video.
	 */
	public RFMNativeAssets.Video getVideo(){
		return nativeAssets != null ? nativeAssets.getVideo() : null;
	}


	/**
	 * Returns whether the given response has a video vast url encapsulated in it or not.
	 * @return True if the response has a vast url, false otherwise.
	 */
	public boolean hasVideo(){
		return !(nativeAssets == null || nativeAssets.getVideo() == null);
	}

	/**
	 * Call to clean up the native ad when it's no longer being displayed.
	 */
	public void unregisterView() {
		// This detaches the click listener and stops visibility tracking. The events listener and
		// impression handlers are kept.
		if (registeredView != null) {
			registeredView.setOnClickListener(null);
		}
		if (visibilityTracker != null) {
			visibilityTracker.stop();
			visibilityTracker = null;
		}
		registeredView = null;
	}

	/**
	 * Destroys the current native ad.
	 */
	public void destroy() {

		try {
			nativeAssets.destroy();

		}catch (Exception e){

			if (RFMLog.canLogDebug()) {
				RFMLog.d(
						"RFMNativeAdResponse",
						"native",
						"Failed while cleaning video view " + e.getMessage());
			}
		}

		if (visibilityTracker != null) {
			visibilityTracker.stop();
		}

		if (clickListener != null) {
			clickListener = null;
		}

		if (eventsListener != null) {
			eventsListener = null;
		}

	}


	/**
	 * Caches the video asset of the current response.
	 *
	 * @param context - {@link Context}
	 * @param videoListener - VideoCacheListener to get callbacks.
	 */
	public void preCacheVideo(@NonNull Context context,  @NonNull VideoCacheListener videoListener) {
         // A response built from JSON without "assets" has none, and that is reported as a failure.
         if (nativeAssets == null) {
             videoListener.onVideoFailedToCache("No video available to cache");
             return;
         }
         nativeAssets.cacheVideo(context, videoListener);
	}


	/**
	 * Caches the Native Ad image assets for the RFMNativeAdResponse.
	 *
	 * @param context
	 * @param imageCacheListener
	 */

	public void preCacheImages(@NonNull Context context, @NonNull ImageCacheListener imageCacheListener) {
		if (nativeAssets == null) {
			imageCacheListener.onImagesFailedToCache("No images to cache");
			return;
		}
		nativeAssets.preCacheImages(context, imageCacheListener);
	}
}
