package com.syrodex.sdk.epvast.player;

/**
 * Represents an update of the video playback progress.
 */
public final class EPVideoProgressUpdate {

    private float currentTime;
    private float duration;

    /**
     * Convenience instance for not yet started progress update.
     */
    public static final EPVideoProgressUpdate VIDEO_TIME_NOT_READY = new EPVideoProgressUpdate(-1, -1);

    /**
     * Initializes progress update.
     *
     * @param currentTimeMs current position (in milliseconds) of the media playback
     * @param durationMs    duration (in milliseconds) of the media
     */
    public EPVideoProgressUpdate(long currentTimeMs, long durationMs) {
        // Milliseconds become float seconds, for example 1500 ms gives 1.5f.
        currentTime = currentTimeMs / 1000f;
        duration = durationMs / 1000f;
    }

    /**
     * Gets the current position.
     *
     * @return current position of video in seconds
     */
    public float getCurrentTime() {
        return currentTime;
    }

    /**
     * Gets the duration of the video.
     *
     * @return duration of video in seconds
     */
    public float getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        EPVideoProgressUpdate other = (EPVideoProgressUpdate) obj;
        // Comparing bit patterns makes NaN equal NaN and keeps 0.0f apart from -0.0f, unlike ==.
        if (Float.floatToIntBits(currentTime) != Float.floatToIntBits(other.currentTime)) {
            return false;
        }

        if (Float.floatToIntBits(duration) != Float.floatToIntBits(other.duration)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(currentTime);
        result = 31 * result + Float.floatToIntBits(duration);
        return result;
    }

    @Override
    public String toString() {
        return "VideoProgressUpdate [mCurrentTime=" + currentTime + ", mDuration=" + duration + "]";
    }
}
