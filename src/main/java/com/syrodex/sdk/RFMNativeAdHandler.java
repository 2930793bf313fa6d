package com.syrodex.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.vast.RFMVastInfo;
import com.syrodex.sdk.vast.VASTUtils;
import com.syrodex.sdk.vast.VASTXMLHandler;
import com.syrodex.sdk.vast.VASTXMLInfo;
import com.syrodex.sdk.vast.views.RFMNativeMediaView;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

public class RFMNativeAdHandler {

	private Context context;
	private RFMAdListener adListener;
	private String currentRequestServerUrl;
	private String userAgent;
	private RFMAdRequest adRequest;
	private Queue<RFMNativeAdResponse> adResponseQueue;
	private final String logTag = "RFMNativeAdHandler";
	private int requestCount;
	Bundle nativeBundle = new Bundle();

	RFMNativeAdHandler(Context context) {
		this.context = context;
		initialize();
	}

	private void initialize() {
		currentRequestServerUrl = "http://adserver.example";
		// A WebView is built only to read the platform user agent string. Creating a WebView
		// belongs on the UI thread, so this handler should be constructed there.
		userAgent = (new WebView(context)).getSettings().getUserAgentString();
		adResponseQueue = new LinkedList<RFMNativeAdResponse>();
		// This turns on cookie acceptance process-wide through the shared CookieManager, not just
		// for this handler.
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/**
	 * Use to set RFMAdRequest object. It will pull information for adRequest
	 * while firing ad slot request.
	 * 
	 * @param adRequest
	 *            Request parameters for ad request.
	 */
	public void setRFMAdRequest(RFMAdRequest adRequest) {
		this.adRequest = adRequest;
	}

	/**
	 * Use to get internal RFMAdRequest
	 * 
	 * @return Currently set request paramters as RFMAdRequest object
	 */
	public RFMAdRequest getAdRequest() {
		return adRequest;
	}

	/**
	 * Use to set listener to get callbacks.
	 * 
	 * @param listener
	 *            Ad listener
	 */
	public void setRFMAdVListener(RFMAdListener listener) {
		setAdListener(listener);
	}

	/**
	 * Use to set listener to get callbacks for display ads.
	 * 
	 * @param listener
	 *            To get callbacks
	 */
	public void setRFMAdViewListener(RFMAdViewListener listener) {
		setAdListener(listener);
	}

	/**
	 * Use to set listener to get callbacks for Interstitial Ads.
	 * 
	 * @param listener
	 *            To get callbacks.
	 */
	public void setRFMAdViewListener(RFMInterstitialAdViewListener listener) {
		setAdListener(listener);
	}

	/**
	 * Use to enable/disable HW acceleration.
	 * 
	 * @param enable
	 *            True to enable HW acceleration, False otherwise.
	 */
	public void enableHWAcceleration(boolean enable) {
		RFMUtils.setHwAccelerationAllowed(enable);
	}


	/**
	 * Use to request Cached RFM Ad from Server.
	 * 
	 * @param adRequest
	 *            RFMAdRequest Contains Request parameters.
	 * @return {@link Boolean} Return True when request is fired and False when
	 *         request not fired.
	 */
	public boolean requestCachedRFMAd(RFMAdRequest adRequest) {
		// The cacheable flag is written onto the caller's request object, so it stays set if that
		// object is reused.
		adRequest.setCacheableAd(true);
		return this.startRequest(adRequest);
	}

	/**
	 * Use to detect if requested ad is cacheable or not.
	 * 
	 * @return True if current ad is cacheable, False otherwise
	 */
	public boolean isCacheableAd() {
		return (this.adRequest != null && this.adRequest.isCacheableAd());
	}

	/**
	 * Use to request RFM Ad from Server.
	 * 
	 * @param adRequest
	 *            RFMAdRequest Contains Request parameters.
	 * @return {@link Boolean} Return True when request fired and False when
	 *         request not fired.
	 */
	public boolean requestRFMAd(RFMAdRequest adRequest) {
		adRequest.setCacheableAd(false);
		return this.startRequest(adRequest);
	}

	/**
	 * The request is stored first because requestAd reads it back through getAdRequest.
	 */
	private boolean startRequest(RFMAdRequest adRequest) {
		this.adRequest = adRequest;
		return this.requestAd(this);
	}

	private boolean requestAd(final RFMNativeAdHandler nativeAdHandler) {

		boolean isAdRequested = false;

		if (nativeAdHandler == null) {
			return false;
		}

		RFMAdRequest adRequest = nativeAdHandler.getAdRequest();
		RFMAdListener adViewListener = nativeAdHandler.getAdListener();

		// The listener is cast to RFMNativeAd.RFMNativeAdListener here and in the callbacks, so
		// any listener set on this handler must implement that interface.
		if (adRequest == null){

			if (null != adViewListener) {

				((RFMNativeAd.RFMNativeAdListener) adViewListener).onAdRequested("Ad Request Denied: Request information is missing", false);
			}
			return false;
		}

		// Server name, pub id and app id are all required. If any one is null, the request is
		// denied before any network check.
		if (adRequest.getRFMServerName() == null
				|| adRequest.getRFMPubId() == null
				|| adRequest.getRFMAppId() == null) {
			if (null != adViewListener) {
				adViewListener
						.onAdRequested(
								"Ad Request Denied: Set ServerName, Pub Id and App Id for RFM Ads",
								false);
			}
			return false;
		}

		// checking for internet connection
		if (!RFMUrlConnection.isNetworkAvailable(nativeAdHandler.getContext())) {
			
			if (RFMLog.canLogInfo()) {
				// log
				WeakHashMap<String, String> infoMap = new WeakHashMap<String, String>();
				infoMap.put("type", "network error");
				infoMap.put("desc", "network not available, device may be offline");
				RFMLog.formatLog(logTag, "adRequestStatus", infoMap, RFMLog.INFO);
			}
			if (null != adViewListener) {
				adViewListener
						.onAdRequested(
								"Ad Request Denied:Network not available",
								false);
			}
			return false;
		}

		List list;

		this.requestCount = 0;

		// The task id is this handler's hash code, so every request fired by one handler carries
		// the same id.
		final long taskId = nativeAdHandler.hashCode();
		final String serverName = adRequest.getRFMServerName();

		// Creating request list
		list = adRequest.createRFMRequestParamsList(nativeAdHandler.getContext());

		// The request is counted as fired unless executeOnExecutor throws. On an exception the
		// flag is cleared and no success callback is sent.
		isAdRequested = true;
		// Creating task to execute
		AdRequestTask task = new AdRequestTask(
				new AdResponseHandler() {
					@Override
					public void processAdResponse(
							String responseData,
							List<AdResponse> response,
							Map<String, String> analyticsData,
							long taskId, String errorMessage) {
						handleAdResponse(responseData, response,
								analyticsData, taskId, errorMessage);
					}
				}
				, nativeAdHandler.getUserAgent(),
				new WeakReference<Context>(nativeAdHandler.getContext()),
				taskId, true
			);
	
		try {	

				// Generate url
				if(adRequest.hasRequestedCustomData()){
					RFMAsyncTask.executeOnExecutor(task,
							serverName + "native-sample", list);
				}else{
					RFMAsyncTask.executeOnExecutor(task,
							serverName + "ad_request", list);
				}
			
		} catch (Exception e) {

			isAdRequested = false;
			if (RFMLog.canLogInfo())
				RFMLog.i(logTag, "adRequest", "Failed to request Ad, " + e.toString());
		}

		// onAdRequested(..., true) fires as soon as the task is queued, before any reply. The
		// reply arrives later through handleAdResponse.
		if (isAdRequested && nativeAdHandler.getAdListener() != null) {
			if (RFMLog.canLogInfo())
				RFMLog.i(logTag, "adRequestStatus", "Requesting ad from RFM ...");
			((RFMNativeAd.RFMNativeAdListener) nativeAdHandler.getAdListener()).onAdRequested(adRequest.getRequestUrl(), true);
		}

		return isAdRequested;
	}

	/**
	 * Called with the task's parsed replies. A null response, a null list or an empty list all end
	 * in onAdFailed. Only the first response is used and the rest are dropped.
	 */
	private void handleAdResponse(String responseData, List<AdResponse> response, Map<String, String> analyticsData, long taskId, String errorMessage) {

		if (responseData == null || response == null || response.size() == 0) {
			
				if (getAdListener() != null)
					((RFMNativeAd.RFMNativeAdListener) getAdListener()).onAdFailed(adRequest.getRFMAppId(), errorMessage != null ? errorMessage : "no ads found for the given criteria");

				return;
			
		}

		RFMNativeAdResponse adResponse =response.get(0).getNativeAdResponse();
		if(adResponse.hasVideo() == false){

			// Enqueue and peek happen under the queue lock. onAdReceived gets the head of the
			// queue, which is the oldest response not yet removed, and not necessarily the one
			// just added.
			synchronized (adResponseQueue) {
				adResponseQueue.add(response.get(0).getNativeAdResponse());
				if (getAdListener() != null)
					((RFMNativeAd.RFMNativeAdListener) getAdListener())
							.onAdReceived(adResponseQueue.peek());
			}
		}else {
			handleNativeVideo(adResponse);
		}

	}

	public void success(RFMNativeAdResponse adResponse) {

		synchronized (adResponseQueue) {
			adResponseQueue.add(adResponse);
			((RFMNativeAd.RFMNativeAdListener) getAdListener())
					.onAdReceived(adResponseQueue.peek());
		}
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @return the currentRequestServerUrl
	 */
	public String getCurrentRequestServerUrl() {
		return currentRequestServerUrl;
	}

	/**
	 * Use to get listener
	 * 
	 * @return the current ad listener
	 */
	protected RFMAdListener getAdListener() {
		return adListener;
	}

	private void setAdListener(RFMAdListener listener) {
		adListener = listener;
	}

	public Queue<RFMNativeAdResponse> getAdResponseQueue() {
		return adResponseQueue;
	}

	public String getUserAgent() {
		return userAgent;
	}



	/**
	 * Cleanup Ad view
	 */
	public void rfmAdViewDestroy() {
		if (RFMLog.canLogInfo())
			RFMLog.i(logTag, "cleanUp", "Clean up Ad View");
		this.resetAdView();
	}

	void resetAdView() {
		if (RFMLog.canLogVerbose())
			RFMLog.v(logTag, "cleanUp","Requesting AdManager for resetAdView");
	}


	
   

    /**
     * Video ads resolve asynchronously. The VAST tag is fetched and parsed in the background, and
     * the ad is delivered only from onSuccess or as a raw fallback.
     */
    private void handleNativeVideo(@NonNull final RFMNativeAdResponse response){
		VASTXMLHandler xmlHandler = new VASTXMLHandler(new VASTXMLHandler.VASTXMLHandlerListener() {
			@Override
			public void onError(final String msg) {

				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "native","Parsing failed for Native Video "+msg);
				}

				
				((RFMNativeAd.RFMNativeAdListener) getAdListener()).onAdFailed(adRequest.getRFMAppId(), msg);
			}

			public void onSuccess(VASTXMLInfo vastXMLInfo) {
				handleVastInfo(vastXMLInfo, response);

			}
		});


		RFMNativeAssets assets = response.getNativeAssets();
		if(assets != null && assets.getVideo() != null){
			xmlHandler.extractVastInBackground(assets.getVideo().getVastTag(), getUserAgent());
		}else{
			((RFMNativeAd.RFMNativeAdListener) getAdListener()).onAdFailed(adRequest.getRFMAppId(), "Invalid Native Ad response");
		}
	}


	/**
	 * When no RFMVastInfo can be built, the raw response is still delivered through success, just
	 * without a media view attached.
	 */
	private void handleVastInfo(VASTXMLInfo vastXMLInfo, RFMNativeAdResponse response) {

		RFMVastInfo vastInfo = createVastInfo(vastXMLInfo);

		if (vastInfo == null) {

			RFMLog.i(logTag, "native","Failed to parse Vast tag in native Ad, return raw response for native video");
			this.success(response);
			return;
		}

		// Each video response gets a fresh bundle. setupVideoAsset reads nativeBundle next, so the
		// bundle must be filled before that call.
		nativeBundle = new Bundle();
		nativeBundle.putString("creativeType", "vast2");
		// adkey is this handler's hash code and is the same for every video it loads. broadcastid
		// is created new for each response.
		nativeBundle.putLong("adkey", hashCode());
		nativeBundle.putLong("broadcastid", RFMUtils.createID());
		nativeBundle.putSerializable("RFMVastInfo", vastInfo);

		// The best match string stays null when no media file matched, and the video URL is then
		// set to null.
		setupVideoAsset(vastInfo.getBestMatchUriStr(), null, response);

		this.success(response);
	}


	private void setupVideoAsset(String bestMatchUriStr, String cachedUrl, RFMNativeAdResponse response) {

		RFMNativeMediaView mediaView = new RFMNativeMediaView(getContext(), null, nativeBundle);
		RFMNativeAssets.Video video = response.getNativeAssets().getVideo();
		if(cachedUrl != null){
			video.setCachedUrl(cachedUrl);

		}	
		video.setUrl(bestMatchUriStr);
		video.setMediaView(mediaView);
	}


	/**
	 * The settings are fixed for native video: not full screen, not skippable and not rewarded,
	 * sized from the current request. Any exception returns null, which handleVastInfo treats as a
	 * parse failure.
	 */
	private RFMVastInfo createVastInfo(VASTXMLInfo vastInfo) {

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("skipEnabled", Boolean.FALSE);
		map.put("playback", 2);

		RFMVastInfo mediaInfo = new RFMVastInfo();
			try {

				mediaInfo.setIsfullScreen(false);
				mediaInfo.setAdHeight(this.getHeight());
				mediaInfo.setAdWidth(this.getWidth());
				mediaInfo.setCacheableAd(isCacheableAd());

				Uri videoUrl = VASTUtils.getBestMatchedMediaFileUri(vastInfo.getInLine(), this.getWidth(), this.getHeight(),this.getContext());

				if(videoUrl!=null){
					mediaInfo.setBestMatchUriStr(videoUrl.toString());
				}
				mediaInfo.setVASTXMLInfo(vastInfo);
				mediaInfo.setServerParams(map);
				mediaInfo.setIsRewardedVideo(false);
				return mediaInfo;
			} catch (Exception e) {

				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
				return null;

			}

	}

	/**
	 * The cast drops any fractional part, so 250.9 gives 250. A request must already be set.
	 */
	public int getHeight() {
		return (int) this.adRequest.getRFMAdHeight();
	}

	/**
	 * Use to get Ad Width
	 * 
	 * @return Ad width as int value
	 */
	public int getWidth() {
		return (int) this.adRequest.getRFMAdWidth();
	}

}
