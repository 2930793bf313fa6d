package com.syrodex.sdk.video;

/**
 * Interface to extend by video player implementations like {@link VideoView}, etc
 */
public interface VideoPlayer {

  /**
   * Callbacks to notify about actions on the VideoPlayer.
   */
  public interface PlayerCallback {
    /**
     * Sent when the media player is prepared.
     */
    public void onPrepared();

    /**
     * Sent when the media starts playing.
     */
    public void onPlay();

    /**
     * Sent when the media is paused.
     */
    public void onPause();

    /**
     * Sent when the media is resumed.
     */
    public void onResume();

    /**
     * Sent when the media is completed.
     */
    public void onCompleted();

    /**
     * Sent when there is a notification.
     *
     * @param what i.e., {@link MediaPlayer#MEDIA_INFO_BUFFERING_START},
     *             {@link MediaPlayer#MEDIA_INFO_BUFFERING_END},
     *             {@link MediaPlayer#MEDIA_INFO_BAD_INTERLEAVING},
     *             {@link MediaPlayer#MEDIA_INFO_METADATA_UPDATE}
     *             {@link MediaPlayer#MEDIA_INFO_NOT_SEEKABLE},
     *             {@link MediaPlayer#MEDIA_INFO_UNKNOWN},
     *             {@link MediaPlayer#MEDIA_INFO_VIDEO_TRACK_LAGGING}
     * @param extra Aditional information for the {@code what} notification.
     */
    public void onInfo(int what, int extra);

    /**
     * Sent when an error occurred.
     *
     * @param what
     *            i.e., {@link MediaPlayer#MEDIA_ERROR_NOT_VALID_FOR_STREAMING}
     *            , {@link MediaPlayer#MEDIA_ERROR_SERVER_DIED},
     *            {@link MediaPlayer#MEDIA_ERROR_UNKNOWN},
     *
     * @param extra Aditional information for the {@code what} error.
     */
    public void onError(int what, int extra);

  }

  /**
   * Sets the path of the Video URI source for VideoPlayer.
   *
   * @param path Video URI source.
   */
  public void setVideoPath(String path);

  /**
   * Takes the VideoPlayer to the play state.
   */
  public void play();

  /**
   * Pauses the player.
   */
  public void pause();

  /**
   * Gets the current playback position.
   *
   * @return The current position in milliseconds.
   */
  public int getCurrentPosition();

  /**
   * Seeks to specified time position.
   *
   * @param msec The offset in milliseconds from the start to seek to.
   */
  public void seekTo(int msec);

  /**
   * Gets the duration of the current video set to this player.
   *
   * @return The duration of the current video in milliseconds.
   */
  public int getDuration();

  /**
   * Stops playback of the video.
   */
  public void stopPlayback();

  /**
   * Disables playback controls for this player.
   */
  public void disablePlaybackControls();

  /**
   * Enables playback controls for this player.
   */
  public void enablePlaybackControls();

  /**
   * Adds a player callback object.
   *
   * @param callback {@link PlayerCallback} callback to receive events.
   */
  public void addPlayerCallback(PlayerCallback callback);

  /**
   * Removes a player callback.
   *
   * @param callback {@link PlayerCallback} to remove.
   */
  public void removePlayerCallback(PlayerCallback callback);

}
