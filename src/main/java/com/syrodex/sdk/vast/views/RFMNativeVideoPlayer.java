package com.syrodex.sdk.vast.views;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syrodex.sdk.AdState;
import com.syrodex.sdk.ui.mediator.VASTCreativeView;
import com.syrodex.sdk.vast.RFMVastInfo;
import com.syrodex.sdk.video.BaseVideoPlayer;
import com.syrodex.sdk.video.VideoPlayer;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

/**
 * Inline video player of a native ad, built by RFMNativeMediaView. It plays the best matching
 * media file of the VAST info, under a NativeCreativeController bar, and reports playback
 * through the VASTCreativeViewListener, which fires the VAST trackers. The media view passes on
 * visibility changes: with autoplay on, the video plays while it is in focus.
 */
public class RFMNativeVideoPlayer extends BaseVideoPlayer implements VASTCreativeView, NativeCreativeController.MediaPlayerControl {

	/**
	 * Flow: STATE_TO_TRANSITION, then STATE_TRANSITION in displayCreative(), then STATE_PLAYING
	 * once prepared, then STATE_COMPLETE. STATE_ERROR is set on load or playback failure.
	 */
	static final int STATE_ERROR         = -1;
	static final int STATE_TO_TRANSITION = 0;
	static final int STATE_TRANSITION    = 1;
	static final int STATE_PLAYING       = 2;
	static final int STATE_COMPLETE      = 3;

	private String logTag = RFMNativeVideoPlayer.class.getSimpleName();

	private Context context;
	private VASTCreativeViewListener listener;
	private AdState.AdStateRO adState;
	private RFMVastInfo vastInfo;
	private Uri adVideoUri;
	private int playbackState = STATE_TO_TRANSITION;
	private NativeCreativeController controls;

	private boolean autoplay = true;
	private boolean inFocus = false;
	/**
	 * Set when the video is paused for lost focus, so that regaining focus resumes it even with
	 * autoplay off; a pause by the user stays paused.
	 */
	private boolean pausedForFocus = false;
	private boolean started = false;
	private int quartilesFired = 0;

	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateQuartiles();
			if (isPlaying()) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public RFMNativeVideoPlayer(Context context, AttributeSet attrs, AdState.AdStateRO adState) {
		super(context, attrs);
		this.context = context;
		this.adState = adState;
		// The default controller starts muted and shows no full-screen button: the native video
		// plays inline, without sound until the user turns it on.
		muted = true;

		this.addPlayerCallback(new VideoPlayer.PlayerCallback() {
			@Override
			public void onPrepared() {
				if (playbackState == STATE_TRANSITION) {
					playbackState = STATE_PLAYING;
				}
				if (controls != null) {
					controls.show();
				}
				if (autoplay && inFocus) {
					start();
				}
			}

			@Override
			public void onPlay() {
			}

			@Override
			public void onPause() {
				// Pause and resume events are sent only for a video that has started.
				if (started && playbackState == STATE_PLAYING && listener != null) {
					listener.onPauseEvent();
				}
			}

			@Override
			public void onResume() {
				if (started && playbackState == STATE_PLAYING && listener != null) {
					listener.onResumeEvent();
				}
			}

			@Override
			public void onCompleted() {
				handler.removeCallbacks(progressRunnable);
				playbackState = STATE_COMPLETE;
				if (controls != null) {
					controls.hide();
				}
				if (listener != null) {
					listener.onCompleteEvent(true);
				}
			}

			@Override
			public void onInfo(int what, int extra) {
			}

			@Override
			public void onError(int what, int extra) {
				handler.removeCallbacks(progressRunnable);
				playbackState = STATE_ERROR;
				if (controls != null) {
					controls.hide();
				}
				String errorMessage = "Error while attempting to play Video Ad, Error: What=" + what + ", Extra=" + extra;
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "native", errorMessage);
				}
				if (listener != null) {
					listener.onAdFailedToDisplay(errorMessage, false);
				}
			}
		});
	}

	public void setVASTCreativeViewListener(VASTCreativeViewListener vastCreativeListener) {
		listener = vastCreativeListener;
	}

	/**
	 * With autoplay on, the prepared video starts as soon as it is in focus.
	 */
	public void setAutoplay(boolean enabled) {
		autoplay = enabled;
	}

	@Override
	public void loadAdContent(RFMVastInfo adInfo) {
		if (adInfo == null) {
			if (listener != null) {
				listener.onAdLoadFailed("Vast info missing", false);
			}
			return;
		}

		vastInfo = adInfo;
		String videoUrl = vastInfo.getBestMatchUriStr();
		if (!RFMUtils.isValidURL(videoUrl)) {
			playbackState = STATE_ERROR;
			if (listener != null) {
				listener.onAdLoadFailed("Could not load Vast Video from URI " + videoUrl, false);
			}
			return;
		}
		adVideoUri = Uri.parse(videoUrl);

		controls = new NativeCreativeController(context);
		controls.setMediaPlayer(this);
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	@Override
	public void displayCreative() {
		// A failed load has already been reported.
		if (adVideoUri == null) {
			return;
		}
		// The control bar lies over the view the media view laid this player out in, in place
		// of the platform media controller.
		if (getParent() instanceof ViewGroup) {
			disablePlaybackControls();
			controls.setAnchorView((View) getParent());
		}
		playbackState = STATE_TRANSITION;
		setVideoURI(adVideoUri);
	}

	/**
	 * Called by RFMNativeMediaView on every visibility check: out of focus the video pauses, back
	 * in focus it resumes, and with autoplay on a prepared video that has not started yet starts.
	 */
	public void updatePlaybackForFocus(boolean hasFocus) {
		inFocus = hasFocus;
		if (playbackState != STATE_PLAYING) {
			return;
		}
		if (hasFocus) {
			if (!isPlaying() && (pausedForFocus || (autoplay && !started))) {
				pausedForFocus = false;
				start();
			}
		} else if (isPlaying()) {
			pause();
			pausedForFocus = true;
		}
	}

	@Override
	public void start() {
		// Plays only a prepared video that has not completed.
		if (playbackState != STATE_PLAYING) {
			return;
		}
		super.start();
		// The first start is the impression.
		if (!started) {
			started = true;
			if (listener != null) {
				listener.onImpressionEvent();
				listener.onCreativeViewEvent();
				listener.onStartEvent();
			}
		}
		handler.removeCallbacks(progressRunnable);
		handler.postDelayed(progressRunnable, 1000);
	}

	/**
	 * Fires each quartile event once, when the playback position has passed it.
	 */
	private void updateQuartiles() {
		int duration = getDuration();
		int position = getCurrentPosition();
		while (quartilesFired < 3 && duration > 0 && position >= (long) duration * (quartilesFired + 1) / 4) {
			quartilesFired++;
			if (listener == null) {
				continue;
			}
			if (quartilesFired == 1) {
				listener.onFirstQuartileEvent();
			} else if (quartilesFired == 2) {
				listener.onMidpointEvent();
			} else {
				listener.onThirdQuartileEvent();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap shows the controls and is a click on the video.
		if (event.getAction() == MotionEvent.ACTION_UP && controls != null) {
			controls.show();
			if (listener != null) {
				listener.onVideoClickEvent();
			}
		}
		return true;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	/**
	 * The native video plays inline only; its controller shows no full-screen button.
	 */
	@Override
	public void toggleFullScreen(boolean exit) {
	}

	@Override
	public void toggleVolumeControl(boolean mute) {
		muted = mute;
		if (mute) {
			muteMediaPlayer();
		} else {
			unmuteMediaPlayer();
		}
	}

	@Override
	public void resetAdView() {
		handler.removeCallbacks(progressRunnable);
		if (controls != null) {
			controls.hide();
		}
	}

	@Override
	public void destroy() {
		playbackState = STATE_COMPLETE;
		resetAdView();
		stopPlayback();
		if (controls != null) {
			controls.releaseContext();
		}
	}
}
