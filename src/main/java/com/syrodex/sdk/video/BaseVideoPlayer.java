/*
 * Wraps VideoView so that playback events reach a list of PlayerCallback objects, tracking a
 * stopped, paused or playing state to tell a first start apart from a resume. Every constructor
 * runs initialize, which installs the view's own completion, error, prepared and, on newer
 * platform levels, info listeners through super; the public completion and error setters throw so
 * those two cannot be replaced. The MediaPlayer handed to the prepared listener is kept so volume
 * can be set on it, and the muted flag is applied when preparation finishes. onDestroy releases
 * the surface, stops that player and clears the controller.
 */
package com.syrodex.sdk.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syrodex.util.RFMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the {@link VideoPlayer} interface by extending {@link VideoView}. This
 * class should be mainly used for playing videos in the application.
 */
public class BaseVideoPlayer extends VideoView implements VideoPlayer {
  // States of this player
  private static enum PlaybackState {
    STOPPED, PAUSED, PLAYING
  }

  // Current playback state
  private PlaybackState playbackState;
  // Listener callbacks
  private final List<PlayerCallback> callbacks = new ArrayList<PlayerCallback>(1);
  // Video controller
  private MediaController mediaController;
  // To cache the muted state
  protected boolean muted = false;
  // MediaPlayer used for controlling events sent from mediaPlayer.
  private MediaPlayer mediaPlayer;

  public BaseVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  public BaseVideoPlayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public BaseVideoPlayer(Context context) {
    super(context);
    initialize();
  }

  // Initializes this class
  private void initialize() {
    // Starting at STOPPED makes the first start() report onPlay rather than onResume.
    playbackState = PlaybackState.STOPPED;
    mediaController = new MediaController(getContext());
    mediaController.setAnchorView(this);
    enablePlaybackControls();

    // On completion the controller is detached, the player reset to idle and rebound to this
    // view's surface holder, and the controller reattached; the state returns to STOPPED so the
    // next start() fires onPlay again.
    super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        disablePlaybackControls();
        mediaPlayer.reset();
        mediaPlayer.setDisplay(getHolder());
        enablePlaybackControls();
        playbackState = PlaybackState.STOPPED;
        for (PlayerCallback callback : callbacks) {
          callback.onCompleted();
        }
      }
    });

    // Returning true marks the error as handled, so VideoView neither shows its own error dialog
    // nor falls through to the completion listener.
    super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer player, int what, int extra) {
        playbackState = PlaybackState.STOPPED;
        for (PlayerCallback callback : callbacks) {
          callback.onError(what, extra);
        }
        return true;
      }
    });

    super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer pMediaPlayer) {
        // The player reference exists only from this point on; before preparation, setVolume logs
        // and does nothing.
        mediaPlayer = pMediaPlayer;
        // Reapplies the muted flag to the newly prepared player.
        if (muted) {
          muteMediaPlayer();
        } else {
          unmuteMediaPlayer();
        }
        for (PlayerCallback callback : callbacks) {
          callback.onPrepared();
        }
      }
    });

    // At JELLY_BEAN and below no info listener is set, so callbacks never receive onInfo there.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      super.setOnInfoListener(new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
          for (PlayerCallback callback : callbacks) {
            callback.onInfo(what, extra);
          }
          // Returning false leaves the info event unconsumed.
          return false;
        }
      });
    }
  }

  /**
   * Called to release resources and perform clean up.<br>
   * This API clean up the surface, stop the current playback and remove the media controller
   */
  public void onDestroy() {
    // All steps share one try, so a failure in an earlier step skips the later ones and is only
    // logged.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        // Surface release is attempted only from ICE_CREAM_SANDWICH on.
        getHolder().getSurface().release();
      }
      if (mediaPlayer != null)
        mediaPlayer.stop();
      if (mediaController != null)
        mediaController.removeAllViews();
    } catch (Exception e) {
      if (RFMLog.canLogVerbose()) {
        e.printStackTrace();
      }
      if (RFMLog.canLogDebug()) {
        RFMLog.d(LOG_TAG, "cleanUp", "Error while VideView is released , " + e.toString());
      }
    }
  }

  private static final String LOG_TAG = "BaseVideoPlayer";

  /*
   * (non-Javadoc)
   *
   * @see android.widget.VideoView#setOnCompletionListener(android.media.MediaPlayer. OnCompletionListener)
   */
  @Override
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    // Keeps the listener installed in initialize in place; clients receive completion through
    // addPlayerCallback instead.
    throw new UnsupportedOperationException();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.widget.VideoView#setOnErrorListener(android.media.MediaPlayer.OnErrorListener)
   */
  @Override
  public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
    throw new UnsupportedOperationException();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.syrodex.sdk.video.VideoPlayer#play()
   */
  @Override
  public void play() {
    start();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.widget.VideoView#start()
   */
  @Override
  public void start() {
    super.start();
    // The old state decides the callback: from STOPPED every callback gets onPlay, from PAUSED
    // onResume, and a repeated start while PLAYING notifies nobody.
    PlaybackState oldState = playbackState;
    playbackState = PlaybackState.PLAYING;
    switch (oldState) {
      case STOPPED:
        for (PlayerCallback callback : callbacks) {
          callback.onPlay();
        }
        break;
      case PAUSED:
        for (PlayerCallback callback : callbacks) {
          callback.onResume();
        }
        break;
      case PLAYING:
        break;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.widget.VideoView#pause()
   */
  @Override
  public void pause() {
    // onPause is sent on every call, even when already paused or stopped.
    super.pause();
    playbackState = PlaybackState.PAUSED;
    for (PlayerCallback callback : callbacks) {
      callback.onPause();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.widget.VideoView#stopPlayback()
   */
  @Override
  public void stopPlayback() {
    super.stopPlayback();
    // Only the state is reset here; no callback is notified of a stop.
    playbackState = PlaybackState.STOPPED;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.syrodex.sdk.video.VideoPlayer#disablePlaybackControls()
   */
  @Override
  public void disablePlaybackControls() {
    // Passing null detaches the controller; enablePlaybackControls reattaches the one created in
    // initialize.
    setMediaController(null);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.syrodex.sdk.video.VideoPlayer#enablePlaybackControls()
   */
  @Override

  public void enablePlaybackControls() {
    setMediaController(mediaController);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.syrodex.sdk.video.VideoPlayer#addPlayerCallback(com.syrodex.sdk.video.VideoPlayer.PlayerCallback)
   */
  @Override
  public void addPlayerCallback(PlayerCallback callback) {
    // Duplicates are kept, so a callback added twice is notified twice, and each remove takes away
    // one occurrence.
    callbacks.add(callback);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.syrodex.sdk.video.VideoPlayer#removePlayerCallback(com.syrodex.sdk.video.VideoPlayer.PlayerCallback)
   */
  @Override
  public void removePlayerCallback(PlayerCallback callback) {
    callbacks.remove(callback);
  }

  public void unmuteMediaPlayer() {
    // setVolume takes an inverted scale, so 100 yields full volume and 0 silence.
    setVolume(100);
  }

  public void muteMediaPlayer() {
    setVolume(0);
  }

  /**
   * volume = 100 - input is mapped to 1 - ln(volume)/ln(100); for input 50, volume 50 gives 1 -
   * 3.912/4.605, about 0.15, input 100 gives 1.0 and input 0 gives 0.0.
   */
  private void setVolume(int volumeInteger) {
    if (mediaPlayer == null) {
      if (RFMLog.canLogInfo()) {
        RFMLog.i(LOG_TAG, "vast",
            "Media player handler is not available to handle volume controls");
      }
      return;
    }
    try {
      final int maxVolume = 100;
      int volume = maxVolume - volumeInteger;
      // These numbers give a good curve to go from maxVolume to 0
      double log1 = (volume > 0) ? Math.log(volume) : 0.0;
      double log2 = Math.log(100.0);
      float logVolume = (float) (1.0 - (log1 / log2));

      // The same gain goes to the left and right channels.
      mediaPlayer.setVolume(logVolume, logVolume);
    } catch (Exception e) {
      if (RFMLog.canLogInfo()) {
        RFMLog.i(LOG_TAG, "vast",
            "Media player handler is not available to handle volume controls, " + e.toString());
      }
    }
  }
}
