/*
 * Loads a VAST video ad from an ad server response and shows it inline or in the full-screen
 * RFMActivity. loadAd stores the skip, playback and rewarded settings in serverParams and parses
 * the creative XML through VASTXMLHandler; onVastParsed merges settings and XML into vastInfo,
 * then either reports loading finished or first downloads the best-matching media file into the
 * disk cache. displayCreative later checks that cached file for cacheable ads, registers a
 * broadcast receiver under a fresh id and starts the inline view or the activity. init must
 * precede loadAd, and resetMediatorAdView cancels the download, destroys the inline view and
 * unregisters the receiver.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMActivity;
import com.syrodex.sdk.RFMAdHandler;
import com.syrodex.sdk.RFMBroadcastReceiver;
import com.syrodex.sdk.vast.RFMVastInfo;
import com.syrodex.sdk.vast.VASTUtils;
import com.syrodex.sdk.vast.VASTXMLHandler;
import com.syrodex.sdk.vast.VASTXMLInfo;
import com.syrodex.sdk.vast.views.VASTLinearCreativeView;
import com.syrodex.sdk.video.VASTConfigInfo;
import com.syrodex.util.CacheCriteria;
import com.syrodex.util.DownloadStreamTask;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.TaskResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Class to load and manage video ads in inline/fullscreen mode.
 *
 */
public class VASTApiMediator extends RFMBaseMediator {

    public static final String LOG_TAG = "VASTApiMediator";
    /**
     * Settings copied from VASTConfigInfo: skipEnabled, playback and rewardedVideo always,
     * skipOffset only when skipping is enabled; attached to vastInfo once the XML is parsed.
     */
    private Map<String, Object> serverParams;
    /**
     * Serializable state for the view: full-screen flag, ad size, cacheable flag, parsed XML,
     * server params and, for cached ads, the local video path; it travels in a Bundle for inline
     * ads and in an Intent extra for full-screen ones.
     */
    private RFMVastInfo vastInfo;
    /**
     * Kept so resetMediatorAdView can cancel a video download that is still running.
     */
    private DownloadStreamTask downloadTask;
    /**
     * Created only on the inline path; full-screen ads run in RFMActivity instead.
     */
    private VastImplementation vastImplementation;
    /**
     * Set by registerBroadcastReceiver and unregistered in resetMediatorAdView.
     */
    private RFMBroadcastReceiver broadcastReceiver;

    @Override
    public void init(RFMBaseMediator.RFMMediatorListener listener, RFMAdHandler adHandler) {
        super.init(listener, adHandler);
        if (RFMLog.canLogVerbose())
            RFMLog.v(LOG_TAG, "adRequestStatus", "init VAST Ad mediator");

        //Always create a new instance to reset data
        vastInfo = createVastInfo();
        // A fresh map per init; loadAd relies on it, and if init has not run, storeServerParams
        // throws and loadAd reports that as a VAST parse error.
        serverParams = new HashMap<>();
    }

    /**
     * Starts from an empty RFMVastInfo and copies the full-screen flag, height, width and
     * cacheable flag from the handler in that order; an exception stops the copying and keeps what
     * was already set, so a null ad request leaves every field at its default.
     */
    private RFMVastInfo createVastInfo() {
        RFMVastInfo rfmVastInfo = new RFMVastInfo();
        if (rfmAdHandler == null) {
            return rfmVastInfo;
        }
        try {
            rfmVastInfo.setIsfullScreen(rfmAdHandler.getAdRequest().isInterstitialFullScreen());
            rfmVastInfo.setAdHeight(rfmAdHandler.getHeight());
            rfmVastInfo.setAdWidth(rfmAdHandler.getWidth());
            rfmVastInfo.setCacheableAd(rfmAdHandler.isCacheableAd());
        } catch (Exception e) {
            // Ignore this exception
        }
        return rfmVastInfo;
    }

    private void startInlineCreative() {
        // The view reports start, completion and display failures as broadcasts keyed by this id.
        registerBroadcastReceiver();
        Bundle extras = new Bundle();
        extras.putString("creativeType", RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2);
        // The handler's hashCode, widened to long, identifies the ad; broadcastid is read after
        // registerBroadcastReceiver stored the new id, so that call must stay first.
        extras.putLong("adkey", rfmAdHandler.hashCode());
        extras.putLong("broadcastid", rfmAdHandler.getBroadcastId());
        extras.putSerializable("RFMVastInfo", vastInfo);

        // The view is created, handed to the handler's creative listener, and only then loaded and
        // shown; load and show act on the views that createAdView built.
        vastImplementation = new VastImplementation(rfmAdHandler.getContext(), rfmAdHandler.getAdStateRO(), extras);
        VASTLinearCreativeView creativeView = (VASTLinearCreativeView) vastImplementation.createAdView();
        if (rfmAdHandler.getLoadCreativeListener() != null) {
            rfmAdHandler.getLoadCreativeListener().onCreativeLoaded(creativeView);
        }
        vastImplementation.load();
        vastImplementation.show();
    }

    @Override
    public void loadAd(AdResponse adResponseObj) {
        // A reset mediator ignores further responses.
        if (isReset) return;
        if (adResponseObj == null) {
            reportLoadError("No video ad response from ad server.");
        } else {
            try {
                // Without the config there are no skip or playback settings, so loading stops with
                // an error.
                if (adResponseObj.getVastConfigInfo() == null) {
                    reportLoadError("An error occurred while trying to parse VAST xml, the vast config info is missing");
                    return;
                }
                // Settings are stored before parsing starts because applyVastInfo reads them when
                // parsing succeeds, including the rewardedVideo flag it unboxes.
                storeServerParams(adResponseObj.getVastConfigInfo(), adResponseObj.isRewardedVideo());

                //Process the VAST
                extractVast(adResponseObj.getCreativeCode().toString());
            } catch (Exception _ex) {
                // Any exception here, such as missing creative code, is reported as a generic VAST
                // parse failure.
                if (RFMLog.canLogErr())
                    RFMLog.e(LOG_TAG, "error", "Failed to load vast video " + _ex.toString());
                if (RFMLog.canLogVerbose())
                    _ex.printStackTrace();
                reportLoadError("An error occurred while trying to parse VAST xml");
            }
        }
    }

    @Override
    public void loadAdWithParams(String jsonAdParams) {
    }

    @Override
    public void resetMediatorAdView() {
        // Skipped when isReset is already set.
        if (isReset) return;
        // Cancels a media download still in progress.
        if (downloadTask != null)
            downloadTask.cancel(true);

        // Only set for inline ads.
        if (vastImplementation != null)
            vastImplementation.destroy();

        try {
            // A failing unregister is only logged, so the base reset still runs.
            if (broadcastReceiver != null)
                broadcastReceiver.unregister(broadcastReceiver);
        } catch (Exception e) {
            if (RFMLog.canLogDebug())
                RFMLog.d(LOG_TAG, "adRequestStatus", "Failed to unregister Broadcast received " + e.getMessage());
        }
        super.resetMediator();
    }

    /**
     * Makes a new id on each call and stores it on the handler, where the extras for the inline
     * view or the activity read it; the receiver is built with mediatorListener and this id.
     */
    private void registerBroadcastReceiver() {
        // lets broadcast register , if it is full screen interstitial...
        // get broadcastid
        long id = RFMUtils.createID();
        rfmAdHandler.setBroadcastId(id);
        broadcastReceiver = new RFMBroadcastReceiver(mediatorListener, id);
        broadcastReceiver.register(broadcastReceiver, rfmAdHandler.getContext());
    }

    @Override
    public boolean displayCreative() {
        // Cacheable ads need an unexpired cached file; otherwise display fails with the reset flag
        // set and nothing is registered or launched.
        if (rfmAdHandler.isCacheableAd()) {
            String videoFilePath = getCachedVideoPath();
            if (RFMLog.canLogVerbose())
                RFMLog.v(LOG_TAG, "cache", "Video file from Cache " + videoFilePath);
            if (videoFilePath == null) {
                if (mediatorListener != null)
                    mediatorListener.OnMediatorDidFailedToDisplayAd("Video from cache is not available", true);
                return false;
            }
            // The local path reaches the view inside vastInfo.
            vastInfo.setCachedVideoURI(videoFilePath);
        }

        // The full-screen path registers first so the Intent in launchFullScreen carries the new
        // id; the inline path registers inside startInlineCreative.
        if (isFullScreenInterstitial()) {
            registerBroadcastReceiver();
            launchFullScreen();
        } else {
            startInlineCreative();
        }
        return true;
    }

    private void launchFullScreen() {
        final Intent intent = new Intent(rfmAdHandler.getContext(), RFMActivity.class);
        intent.putExtra("creativeType", RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2);
        intent.putExtra("adkey", rfmAdHandler.hashCode());
        intent.putExtra("broadcastid", rfmAdHandler.getBroadcastId());
        intent.putExtra("RFMVastInfo", vastInfo);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity,
        // as Android requires.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rfmAdHandler.getContext().startActivity(intent);
    }

    /**
     * This method will reports the vast xml parsing failure.
     *
     * @param error
     */
    private void reportLoadError(String error) {
        // Every load failure here is reported with the reset flag set.
        if (mediatorListener != null)
            mediatorListener.OnMediatorDidFailToLoadAd(error, true);
    }

    /**
     * Store all vars which we want to pass from server
     *
     * @param info
     * @param rewardedVideo
     */
    private void storeServerParams(@NonNull VASTConfigInfo info, boolean rewardedVideo) {
        // Only a value of 1 enables skipping; any other value stores false and no skipOffset.
        if (info.getSkipEnabled() == 1) {
            serverParams.put("skipEnabled", true);
            serverParams.put("skipOffset", info.getSkipOffset());
        } else {
            serverParams.put("skipEnabled", false);
        }
        serverParams.put("playback", info.getPlayBack());
        serverParams.put("rewardedVideo", rewardedVideo ? true : false);
    }

    //============================================ VAST process ====================================================

    /**
     * Extract VAST
     *
     * @param creativeCode
     */
    private void extractVast(@NonNull String creativeCode) {
        // onError forwards the parser's reason as a load failure with the reset flag set;
        // onSuccess continues in onVastParsed.
        VASTXMLHandler vastXMLHandler = new VASTXMLHandler(new VASTXMLHandler.VASTXMLHandlerListener() {
            @Override
            public void onError(String reason) {
                if (mediatorListener != null)
                    mediatorListener.OnMediatorDidFailToLoadAd(reason, true);
            }

            @Override
            public void onSuccess(VASTXMLInfo vastXMLInfo) {
                onVastParsed(vastXMLInfo);
            }
        });

        // Parsing runs in the background and is given the handler's user agent.
        vastXMLHandler.extractVastInBackground(creativeCode, rfmAdHandler.getUserAgent());
    }

    /**
     * After VAST has been parsed, load creative view with VASTXMLInfo
     *
     * @param vastXMLInfo
     */
    private void onVastParsed(VASTXMLInfo vastXMLInfo) {
        // vastInfo is filled first so both the cached and non-cached paths carry the parsed XML
        // and settings.
        applyVastInfo(vastXMLInfo);
        if (rfmAdHandler.isCacheableAd()) {
            // The media file is matched against the size applyVastInfo just copied from the
            // handler onto vastXMLInfo, replacing whatever size it held before.
            Uri fileURI = VASTUtils.getBestMatchedMediaFileUri(vastXMLInfo.getInLine(),
                    vastXMLInfo.getAdWidth(), vastXMLInfo.getAdHeight(), rfmAdHandler.getContext());

            //download video in background and cache it.
            cacheVideo(fileURI);
        } else {
            //Non-cached ad, loading is done
            if (mediatorListener != null)
                mediatorListener.OnMediatorDidFinishLoadingAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2, null);
        }
    }

    /**
     * Apply vastInfo retrieved from the server
     *
     * @param vastXMLInfo
     */
    private void applyVastInfo(VASTXMLInfo vastXMLInfo) {
        // Recreated from the handler if missing.
        if (vastInfo == null)
            vastInfo = createVastInfo();
        // The handler's ad size replaces the size held in vastXMLInfo.
        vastXMLInfo.setAdWidth(vastInfo.getAdWidth());
        vastXMLInfo.setAdHeight(vastInfo.getAdHeight());
        vastInfo.setVASTXMLInfo(vastXMLInfo);
        vastInfo.setServerParams(serverParams);
        vastInfo.setCacheableAd(rfmAdHandler.isCacheableAd());
        // Unboxes the flag storeServerParams put in; this throws if the flag was never stored.
        vastInfo.setIsRewardedVideo((Boolean) serverParams.get("rewardedVideo"));
    }

    /**
     * Download video and cache it
     **/
    private boolean cacheVideo(Uri uri) {
        // create cache criteria
        CacheCriteria videoCacheCriteria = new CacheCriteria();
        // The app id is the cache key, so one cached video is kept per app id and
        // getCachedVideoPath finds it with the same key; expiry comes from the handler and size is
        // capped at MAX_VIDEO_SIZE.
        videoCacheCriteria.setCacheData(true);
        videoCacheCriteria.setCacheDataType(RFMCacheManager.VIDEO);
        videoCacheCriteria.setCacheExpiry(rfmAdHandler.getExpiry());
        videoCacheCriteria.setCacheKey(rfmAdHandler.getAdRequest().getRFMAppId());
        videoCacheCriteria.setMaxAllowedSize(RFMCacheManager.MAX_VIDEO_SIZE);

        // A null URI starts no download and is reported as a load failure.
        if (uri != null) {
            // The context is passed through a WeakReference.
            downloadTask = new DownloadStreamTask(uri.toString(), null, new WeakReference<>(rfmAdHandler.getContext()), videoCacheCriteria,
                    new TaskResponseHandler() {
                        @Override
                        public void onTaskCompleted(@NonNull String urlRequested, Object response, String error) {
                            // A reported error or a null response ends loading with a failure.
                            if (error != null || response == null) {
                                if (RFMLog.canLogDebug())
                                    RFMLog.v(LOG_TAG, "adRequestStatus", "Failed to download video from URL = " + urlRequested + ", with error = " + error);
                                if (mediatorListener != null)
                                    mediatorListener.OnMediatorDidFailToLoadAd(error, true);
                                return;
                            }
                            try {
                                // The response maps cache key to stored file path; the path is
                                // only logged here, and displayCreative looks it up again through
                                // getCachedVideoPath.
                                Map<String, String> _map = (Map<String, String>) response;
                                String key = rfmAdHandler.getAdRequest().getRFMAppId();
                                String path = _map.get(key);
                                RFMLog.v(LOG_TAG, "adRequestStatus", "Download video complete and cached " + key + " | cached at location " + path);
                                if (mediatorListener != null)
                                    mediatorListener.OnMediatorDidFinishLoadingAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2, null);
                            } catch (Exception _ex) {
                                if (RFMLog.canLogVerbose())
                                    _ex.printStackTrace();
                            }
                        }
                    });
            try {
                RFMAsyncTask.executeOnExecutor(downloadTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            reportLoadError("No matching video media file found in VAST");
        }
        // The result is always false, and onVastParsed does not use it.
        return false;
    }

    /**
     * Returns null when the VIDEO entry for the app id has expired or the lookup throws; otherwise
     * the path the disk cache holds for that key.
     */
    private String getCachedVideoPath() {
        String filePath = null;
        try {
            boolean hasExpired = RFMCacheManager.instance(rfmAdHandler.getContext()).hasCacheEntryExpired(rfmAdHandler.getAdRequest().getRFMAppId(), RFMCacheManager.VIDEO);
            if (!hasExpired)
                filePath = RFMCacheManager.instance(rfmAdHandler.getContext()).getFilePathDiskCache(rfmAdHandler.getAdRequest().getRFMAppId());
        } catch (Exception e) {
            if (RFMLog.canLogVerbose())
                RFMLog.v(LOG_TAG, "vast", "Failed to fetch Video file from Cache " + e.getMessage());
            filePath = null;
        }
        return filePath;
    }
}
