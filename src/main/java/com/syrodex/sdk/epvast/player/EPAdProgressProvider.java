package com.syrodex.sdk.epvast.player;

/**
 * Gives the playback progress of the ad.
 */
public interface EPAdProgressProvider {

    /**
     * @return current position and duration of the ad media
     */
    public EPVideoProgressUpdate getAdProgress();
}
