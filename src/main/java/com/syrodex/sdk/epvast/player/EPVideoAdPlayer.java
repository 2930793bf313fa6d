package com.syrodex.sdk.epvast.player;

/**
 * The video player of the app, which plays the ad media the SDK hands it and reports its playback
 * events back through the callbacks added to it.
 */
public interface EPVideoAdPlayer {

    /**
     * Playback events the player reports to the SDK.
     */
    public interface VideoAdPlayerCallback {
        public void onPlay();
        public void onVolumeChanged(int percentage);
        public void onPause();
        public void onResume();
        /**
         * Called once the media is ready, when getAdProgress knows the duration.
         */
        public void onPrepared();
        public void onError();
        public void onEnded();
    }

    /**
     * Loads the media at the given URL (remote URL or path of the cached file).
     */
    public void loadAd(String url);

    public void playAd();

    public void pauseAd();

    public void resumeAd();

    public void addCallback(VideoAdPlayerCallback callback);

    /**
     * @return current position and duration of the ad media
     */
    public EPVideoProgressUpdate getAdProgress();
}
