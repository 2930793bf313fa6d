package com.syrodex.sdk.epvast;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.syrodex.sdk.AdRequestTask;
import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdResponseHandler;
import com.syrodex.sdk.EPRFMAd;
import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMError;
import com.syrodex.sdk.epvast.player.EPContentProgressProvider;
import com.syrodex.sdk.vast.VASTUtils;
import com.syrodex.sdk.vast.VASTXMLHandler;
import com.syrodex.sdk.vast.VASTXMLInfo;
import com.syrodex.util.CacheCriteria;
import com.syrodex.util.DownloadStreamTask;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;
import com.syrodex.util.TaskResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Drives one VAST flow: it requests an ad, parses the VAST XML, caches the video if the ad allows
 * it, and after a pre-roll it chains one mid-roll request.
 */
class EPVastResponseHandler {

    private final String logTag = "EPVastResponseHandler";
    private Context context;
    private EPRFMAdsManager player;
    private EPRFMAd ad;
    private String userAgent;
    private WeakReference<EPRFMAdsLoader.LoaderCallback> adsLoaderRef;
    private DownloadStreamTask downloadTask;
    /** A prefetched mid-roll, held until its break starts so that it does not replace the ad in play. */
    private VASTXMLInfo midRollVastInfo;
    private String midRollMediaUrl;


    EPVastResponseHandler(Context context) {
        this.context = context;
        // This WebView exists only to read the user agent string, which is sent with both the ad
        // request and the VAST extraction.
        WebView webView = new WebView(context);
        userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
    }

    void initPlayer(EPRFMAdDisplayContainer container, EPContentProgressProvider contentProgressProvider, EPRFMAdsLoader loader, TreeMap<Integer, Boolean> midRollFreq) {
        try {
            // The player is built only once, so later calls with another container are ignored. If
            // the constructor throws, the player stays null, and play, requestAds and
            // handleVastInfo all dereference it.
            if (player == null) {
                player = new EPRFMAdsManager(container, contentProgressProvider, context, loader, midRollFreq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse the vast data and download creative if available
     *
     * @param vastAdPosition position of the requested ad
     * @param vastData - vast data
     */
    private void parseVastXml(final RFMAdRequest.VastAdPosition vastAdPosition, @NonNull String vastData) {
        VASTXMLHandler vastXMLHandler = new VASTXMLHandler(new VASTXMLHandler.VASTXMLHandlerListener() {
            @Override
            public void onError(String error) {
                RFMLog.e(logTag, "vast", "Failed to parse VAST xml");
                adsLoaderRef.get().onError(RFMError.VAST_PARSE_ERROR);
            }

            @Override
            public void onSuccess(final VASTXMLInfo parsedVastInfo) {
                RFMLog.i(logTag, "vast", "successfully parsed VAST xml");
                handleVastInfo(vastAdPosition, parsedVastInfo);
            }

        });

        vastXMLHandler.extractVastInBackground(vastData, userAgent);
    }

    /**
     * Set the vast info and download the video if the ad is cacheable, otherwise request mid roll ads
     *
     * @param vastAdPosition position of the requested ad
     * @param parsedVastInfo parsed vast data
     */
    private void handleVastInfo(RFMAdRequest.VastAdPosition vastAdPosition, VASTXMLInfo parsedVastInfo) {
        Uri videoUri = VASTUtils.getBestMatchedMediaFileUri(parsedVastInfo.getInLine(), parsedVastInfo.getAdWidth(), parsedVastInfo.getAdHeight(), context);
        // With no matching media file the loader is told of an error.
        if (videoUri == null) {
            adsLoaderRef.get().onError(RFMError.VAST_PARSE_ERROR);
            return;
        }
        // The VAST info is set before the caching decision, so the player has it on both branches;
        // a mid-roll's is held until its break starts (requestAds).
        if (vastAdPosition == RFMAdRequest.VastAdPosition.MID) {
            midRollVastInfo = parsedVastInfo;
            midRollMediaUrl = null;
        } else {
            this.player.setVastInfo(parsedVastInfo);
        }

        // For a cacheable ad, the mid-roll request waits until the download completes. Otherwise
        // it is sent at once.
        if (this.ad.isCacheableAd()) {
            downloadVideo(vastAdPosition, videoUri);
        } else {
            requestMidRollAds(vastAdPosition);
        }
    }

    private void notifyLoader() {
        adsLoaderRef.get().onLoaded();
    }

    /**
     * This will start video
     */
    public void play() {
        this.player.startAd();
    }

    /**
     * This will request mid roll ads after a pre roll ad
     *
     * @param vastAdPosition position of the current ad
     */
    private void requestMidRollAds(final RFMAdRequest.VastAdPosition vastAdPosition) {
        // Only a pre-roll chains to a mid-roll. A mid-roll response ends the chain, so each
        // pre-roll leads to at most one mid-roll request.
        if (vastAdPosition == RFMAdRequest.VastAdPosition.PRE) {
            requestAds(RFMAdRequest.VastAdPosition.MID, adsLoaderRef, this.ad);
        }
    }

    /**
     * This will download video and set downloaded video to video player
     *
     * @param vastAdPosition position of the current ad
     * @param videoUri uri of the video to download
     * @return false if there is no video uri, true if the download was started
     */
    private boolean downloadVideo(final RFMAdRequest.VastAdPosition vastAdPosition, final Uri videoUri) {
        // The cache is keyed by the app id, and the download response map is read back with that
        // same key. The size cap is 5 * 1024 * 1024 = 5,242,880 bytes.
        CacheCriteria cacheCriteria = new CacheCriteria();
        cacheCriteria.setCacheData(true);
        cacheCriteria.setCacheDataType(RFMCacheManager.VIDEO);
        cacheCriteria.setCacheExpiry(0);
        cacheCriteria.setCacheKey(this.ad.getRFMAppId());
        cacheCriteria.setMaxAllowedSize(RFMCacheManager.MAX_VIDEO_SIZE);

        // The caller ignores this result, and handleVastInfo already reports a missing media file
        // to the loader before it calls this, so a null URI does not reach here from it.
        if (videoUri == null) {
            return false;
        }

        this.downloadTask = new DownloadStreamTask(videoUri.toString(), null, new WeakReference<Context>(context), cacheCriteria, new TaskResponseHandler() {
            /**
             * This is callback method for download video task
             */
            @Override
            public void onTaskCompleted(@NonNull String urlRequested, Object response, String error) {
                /** check whether response is valid; if it is, set the cached video (or the original url)
                 as media url, otherwise log the failure and fall back to the original url */
                if (error != null || response == null) {
                    // A failed download is logged and falls back to the remote URL, so the video
                    // can still stream and the mid-roll request still follows.
                    if (RFMLog.canLogDebug()) {
                        RFMLog.v(logTag, "adRequestStatus", "Failed to download video from URL = " + urlRequested + ", with error = " + error);
                    }
                    setMediaUrl(vastAdPosition, videoUri.toString());
                    requestMidRollAds(vastAdPosition);
                    return;
                }
                try {

                    // The response is expected to map the cache key to the cached video. A
                    // different type throws here and ends in the catch below.
                    HashMap<String, String> cachedFiles = ((HashMap<String, String>) response);
                    if (cachedFiles.size() > 0) {

                        String cachedVideoPath = cachedFiles.get(ad.getRFMAppId());
                        // A missing or empty cache entry falls back to the remote URL, so the
                        // video can still stream.
                        if (cachedVideoPath != null && !cachedVideoPath.isEmpty()) {
                            setMediaUrl(vastAdPosition, cachedVideoPath);
                        } else {
                            setMediaUrl(vastAdPosition, videoUri.toString());
                        }
                    } else {
                        setMediaUrl(vastAdPosition, videoUri.toString());
                    }
                    // The mid-roll is requested only after the media URL has been set.
                    requestMidRollAds(vastAdPosition);
                } catch (Exception e) {
                    if (RFMLog.canLogVerbose()) {
                        e.printStackTrace();
                    }
                }
            }
        });

        try {
            RFMAsyncTask.executeOnExecutor(downloadTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private void setMediaUrl(RFMAdRequest.VastAdPosition vastAdPosition, String mediaUrl) {
        if (vastAdPosition == RFMAdRequest.VastAdPosition.MID) {
            midRollMediaUrl = mediaUrl;
        } else {
            player.setMediaUrl(mediaUrl);
        }
    }

    public void release() {
        this.player.releaseLock();
        if (downloadTask != null) {
            downloadTask.cleanTask();
        }
    }

    /**
     * This method will do an ad request for fetching vast data
     *
     * @param vastAdPosition video position, null if it is a normal request OR some value if it is an internal request
     */
    void requestAds(final RFMAdRequest.VastAdPosition vastAdPosition, WeakReference<EPRFMAdsLoader.LoaderCallback> adsLoader, EPRFMAd rfmAd) {
        // At a mid-roll break (dispatchAd), the prefetched mid-roll reaches the player.
        if (midRollVastInfo != null) {
            this.player.setVastInfo(midRollVastInfo);
            if (midRollMediaUrl != null) {
                this.player.setMediaUrl(midRollMediaUrl);
            }
            midRollVastInfo = null;
        }
        // If an earlier response already set a media URL, the loader is told it is loaded before
        // the new request goes out.
        if (this.player.getMediaUrl() != null && !this.player.getMediaUrl().isEmpty()) {
            notifyLoader();
        }

        // These are stored before the request starts because the async callbacks read them.
        this.ad = rfmAd;
        this.adsLoaderRef = adsLoader;

        AdResponseHandler handler = new AdResponseHandler() {
            @Override
            public void processAdResponse(String mediatorName, List<AdResponse> adResponseInfo, Map<String, String> configData, long netBanner, String vastData) {
                handleAdResponses(vastAdPosition, adResponseInfo);
            }
        };

        AdRequestTask adRequestTask = new AdRequestTask(handler, userAgent, new WeakReference<Context>(context), 1, true);

        String hostUrl = rfmAd.getRFMServerName();

        // A null position leaves whatever video position the ad already carries.
        if (vastAdPosition != null) {
            rfmAd.setVideoPos(vastAdPosition);
        }


        List args = rfmAd.createRFMRequestParamsList(this.context);

        try {
            // The path is appended with no separator, so the server name must already end with
            // one.
            RFMAsyncTask.executeOnExecutor(adRequestTask, hostUrl + "ad_request", args);
        } catch (Exception ex) {
            if (RFMLog.canLogInfo()) {
                RFMLog.i(logTag, "adRequest", "Failed to request Ad, " + ex.toString());
            }
        }
    }

    public void pause() {
        if (this.player != null) {
            this.player.pause();
        }
    }

    public void resume() {
        if (this.player != null) {
            this.player.resume();
        }
    }


    private void handleAdResponses(RFMAdRequest.VastAdPosition vastAdPosition, List<AdResponse> adResponses) {

        if (adResponses != null && adResponses.size() > 0) {
            // Only the first response is used, and the rest are ignored.
            AdResponse adResponse = adResponses.get(0);
            player.applyConfig(adResponse.getVastConfigInfo());

            //Parse vast data
            parseVastXml(vastAdPosition, adResponses.get(0).getCreativeCode().toString());

        } else {
            // With no response, an error is reported and play() is still called.
            this.adsLoaderRef.get().onError(RFMError.NO_RESPONSE_FROM_SERVER_ERROR);
            this.play();
        }
    }

}
