package com.syrodex.sdk.epvast.player;

/**
 * Implemented by the app: tells the SDK where the publisher content stands, so ad breaks can
 * start at their cue points.
 */
public interface EPContentProgressProvider {

    /**
     * @return current position and duration of the publisher content
     */
    public EPVideoProgressUpdate getPublisherContentProgress();
}
