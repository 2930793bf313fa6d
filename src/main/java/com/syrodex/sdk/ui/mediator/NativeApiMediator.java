/*
 * Loads a native ad for the mediator framework. loadAd takes the parsed native response from the
 * AdResponse, or builds one from the creative code as JSON, and reports a failure through
 * mediatorListener when neither yields a response. When the response carries a video asset, its
 * VAST tag is extracted through VASTXMLHandler, and success is reported only from that callback.
 * The result is turned into an RFMVastInfo, packed into the extras Bundle and attached to the
 * video asset as an RFMNativeMediaView before success is reported. resetMediatorAdView later uses
 * the same nativeAdResponse to clear cached image and video entries before destroying it.
 */
package com.syrodex.sdk.ui.mediator;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.NativeConfigInfo;
import com.syrodex.sdk.RFMNativeAdResponse;
import com.syrodex.sdk.RFMNativeAssets;
import com.syrodex.sdk.vast.RFMVastInfo;
import com.syrodex.sdk.vast.VASTUtils;
import com.syrodex.sdk.vast.VASTXMLHandler;
import com.syrodex.sdk.vast.VASTXMLInfo;
import com.syrodex.sdk.vast.views.RFMNativeMediaView;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;

import java.util.HashMap;
import java.util.Map;

public class NativeApiMediator extends RFMBaseMediator
{
	/* Log TAG for the Native Mediator class */
	public static final String LOG_TAG = "NativeApiMediator";
	// native ad response - required for rendering of all components
	// of the ad
	RFMNativeAdResponse nativeAdResponse = null;
	private NativeConfigInfo nativeConfigInfo = null;

	// holds additional meta data for rendering of video component
	// of ad
	Bundle extras = new Bundle();

	@Override
	public void loadAd(AdResponse adResponseInfo)
	{
		// A null response fails at once with isMediationDone false, and nothing else is loaded.
		if (null == adResponseInfo)
		{
			if (null != mediatorListener)
			{
				mediatorListener.OnMediatorDidFailToLoadAd("Invalid response from RFM", false);
			}
		}
		else
		{
			// The already parsed native response is preferred. Only when it is absent is the
			// creative code's string form parsed as JSON, and null is passed when there is no
			// creative code.
			nativeAdResponse = adResponseInfo.getNativeAdResponse();
			if(nativeAdResponse == null)
			{
				nativeAdResponse =
						RFMNativeAdResponse.fromJSON((null != adResponseInfo.getCreativeCode() ?
								adResponseInfo.getCreativeCode().toString() : null));
			}
			// Reached when both sources yield no response, so the load fails without any video
			// handling.
			if(nativeAdResponse == null)
			{
				if (null != mediatorListener)
				{
					mediatorListener.OnMediatorDidFailToLoadAd("No native Ads available", false);
				}
			}
			else
			{
				final RFMNativeAssets nativeAssets = nativeAdResponse.getNativeAssets();
				// A video asset needs its VAST tag resolved first, so notifyNativeLoaded is
				// deferred to the VAST callback. Ads without video report success here,
				// synchronously.
				if(null != nativeAssets && null != nativeAssets.getVideo())
				{
					loadVastTag(nativeAssets.getVideo().getVastTag());
				}
				else
				{
					notifyNativeLoaded();
				}
			}
		}
	}

	@Override
	public void loadAdWithParams(String jsonAdParams)
	{
		/* We are not using this method for the time being */
	}

	@Override
	public void resetMediatorAdView()
	{
		// Reset may come before any load succeeded, hence the guard. clearCache reads URLs from
		// the response, so it runs before destroy() is called.
		if (null != nativeAdResponse)
		{
			clearCache();
			nativeAdResponse.destroy();
		}
	}

	@Override
	public boolean displayCreative()
	{
		// Nothing is displayed by this mediator; the native response was already handed over in
		// OnMediatorDidFinishLoadingAd.
		return false;
	}

	private void notifyNativeLoaded()
	{
		if (null != mediatorListener)
		{
			// "native" matches this mediator's key in the base class mediator map.
			mediatorListener.OnMediatorDidFinishLoadingAd("native", nativeAdResponse);
		}
	}


	/*
	extracts the vast xml of the native video in background
	@param vastTag
	 */
	private void loadVastTag(@NonNull final String vastTag)
	{
		// VAST extraction errors are reported with isMediationDone true, unlike the failures in
		// loadAd, which pass false.
		final VASTXMLHandler.VASTXMLHandlerListener listener = new VASTXMLHandler.VASTXMLHandlerListener()
		{
			@Override
			public void onError(String error)
			{
				//** notify the listener and return
				if(null != mediatorListener)
					mediatorListener.OnMediatorDidFailToLoadAd(error, true);
			}

			@Override
			public void onSuccess(VASTXMLInfo vastXMLInfo)
			{
				handleVastInfo(vastXMLInfo);
			}
		};
		new VASTXMLHandler(listener).extractVastInBackground(vastTag, rfmAdHandler.getUserAgent());
	}


	private void handleVastInfo(final VASTXMLInfo vastXMLInfo)
	{
        final RFMVastInfo rfmVastInfo = buildVastInfo(vastXMLInfo);

        //** if rfmVastInfo is null, return;
        if (rfmVastInfo == null)
        {
			/* Unable to parse vast tag, return the raw native response */
            RFMLog.i(LOG_TAG, "native", "Failed to parse Vast tag in native Ad, return raw response for native video");
			// A VAST build failure still counts as a successful load, and the response is handed
			// over without a media view on its video asset.
			notifyNativeLoaded();
            return;
        }

		// A fresh Bundle per VAST result keeps keys from an earlier load from carrying over. The
		// media view built in attachVideoMedia receives this bundle, so it must be filled first.
		extras = new Bundle();
		extras.putString("creativeType", "vast2");
		extras.putLong("adkey",rfmAdHandler.hashCode());
		extras.putLong("broadcastid",rfmAdHandler.getBroadcastId());
		extras.putSerializable("RFMVastInfo", rfmVastInfo);

        /**
         * bundle all the details required for creating a video creative
         */
		attachVideoMedia(rfmVastInfo.getBestMatchUriStr(), null);
		notifyNativeLoaded();
	}
	private void attachVideoMedia(String videoUrl, String cacheUrl)
	{
		final RFMNativeMediaView videoMediaView = new RFMNativeMediaView(rfmAdHandler.getContext(), null, extras);

		// Assumes the assets and video are non-null, which holds because this path starts only
		// from loadAd's video branch.
		RFMNativeAssets.Video videoAds = nativeAdResponse.getNativeAssets().getVideo();

		if(cacheUrl != null)
			videoAds.setCachedUrl(cacheUrl);

		videoAds.setUrl(videoUrl);
		videoAds.setMediaView(videoMediaView);
	}

	private RFMVastInfo buildVastInfo(final VASTXMLInfo vastXMLInfo)
	{
		// Native video is set up as unskippable and starting with sound off.
		final Map<String, Object> serverParams = new HashMap<String, Object>();
		serverParams.put("skipEnabled", false);
		serverParams.put("playback", VASTUtils.PLAYBACK_SOUNDOFF);

        final RFMVastInfo vastInfo = new RFMVastInfo();

		if (rfmAdHandler == null)
			return vastInfo;

		try
		{
			vastInfo.setIsfullScreen(false);
			vastInfo.setAdHeight(rfmAdHandler.getHeight());
			vastInfo.setAdWidth(rfmAdHandler.getWidth());
			vastInfo.setCacheableAd(rfmAdHandler.isCacheableAd());

			// Picks the media file that best fits the ad handler's width and height; when none
			// fits, the best-match URI stays unset.
			final Uri bestMatchedUri = VASTUtils.getBestMatchedMediaFileUri(vastXMLInfo.getInLine(),
					rfmAdHandler.getWidth(), rfmAdHandler.getHeight(), rfmAdHandler.getContext());
			if (bestMatchedUri != null)
			{
				vastInfo.setBestMatchUriStr(bestMatchedUri.toString());
			}
			vastInfo.setVASTXMLInfo(vastXMLInfo);
			vastInfo.setServerParams(serverParams);
			vastInfo.setIsRewardedVideo(false);
		}
		catch (Exception e)
		{
            if (RFMLog.canLogVerbose())
            {
                e.printStackTrace();
            }
            // Any exception while filling the info yields null, which handleVastInfo treats as a
            // parse failure.
            return null;
		}
		return vastInfo;
	}
	/*
	clears cached images and video of the ad
	 */
	private void clearCache()
	{
		// Image and video clearing sit in separate try blocks, so a failure in one still lets the
		// other run.
		try
		{
			clearImageCache();
		}
		catch (Exception e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
		}
		try
		{
			clearVideoCache();
		}
		catch (Exception e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
		}
	}
	private void clearImageCache() throws Exception
	{
		if (RFMLog.canLogDebug())
		{
			RFMLog.d(NativeApiMediator.LOG_TAG, "native", "Attempt to clear images from cache");
		}

		String key = null;
		if(nativeAdResponse.getImage(1) != null &&
				nativeAdResponse.getImage(1).getUrl() != null)
		{
			// Cache entries are keyed by the decimal string of the URL's hashCode; only images 1
			// and 3 are removed.
			key = Integer.toString(nativeAdResponse.getImage(1).getUrl().hashCode());
			RFMCacheManager.instance(rfmAdHandler.getContext()).remove(key, RFMCacheManager.IMAGE);
		}
		if(nativeAdResponse.getImage(3) != null &&
				nativeAdResponse.getImage(3).getUrl() != null)
		{
			key = Integer.toString(nativeAdResponse.getImage(3).getUrl().hashCode());
			RFMCacheManager.instance(rfmAdHandler.getContext()).remove(key, RFMCacheManager.IMAGE);
		}
	}

	private boolean clearVideoCache() throws Exception
	{
		if (RFMLog.canLogDebug())
		{
			RFMLog.d(NativeApiMediator.LOG_TAG, "native", "Attempt to clear video from cache");
		}
		// nothing to clear without a video
		if(nativeAdResponse.getVideo() == null)
			return false;

		// Uses the same keying as the images, the video URL's hashCode as a decimal string, and
		// returns the cache manager's remove result.
		String key = Integer.toString(nativeAdResponse.getVideo().getUrl().hashCode());
		return RFMCacheManager.instance(rfmAdHandler.getContext()).remove(key, RFMCacheManager.VIDEO);
	}
}
