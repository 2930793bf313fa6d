/*
 * Builds a bottom control bar in code and drives a MediaPlayerControl through it. setAnchorView
 * must come first: it builds the views and binds them to fields. show then attaches this view to
 * the anchor, refreshes progress and icons, and queues handler messages. Message what 1 hides the
 * bar after a timeout, and what 2 refreshes progress about once per second of playback while the
 * bar is showing and the player is playing. Touch, trackball and key events restart the timeout,
 * and the scrubbing flag suspends automatic progress updates while the user drags the seek bar.
 */
package com.syrodex.sdk.vast.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrodex.util.RFMLog;
import com.syrodex.util.image.Drawables;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for a media player: a "Play/Pause" button, time
 * labels, a progress slider, a volume button and a full screen button. It
 * takes care of synchronizing the controls with the state of the player.
 * <p>
 * The controls are placed over the view specified with setAnchorView() and
 * disappear after a period of inactivity.
 */

public class NativeCreativeController extends FrameLayout {
	private final String TAG = "NativeCreativeController";
	private MediaPlayerControl mediaPlayer;
	/**
	 * Held weakly and cleared by releaseContext; createControlsView reads it, so it must still be
	 * set when setAnchorView runs.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * Set by the first show that attaches or reveals the bar and cleared by hide; it gates the
	 * attach work in show and the periodic refresh loop.
	 */
	private boolean showing;
	private boolean isInterstitial;
	private boolean useFullScreen;
	/**
	 * True while the user drags the seek bar. updateProgress returns early and the refresh loop
	 * stops while it is set, so player updates do not move the thumb under the finger.
	 */
	private boolean scrubbing;
	private boolean rewardedVideo;
	private View anchorView;// needed to place the controller over
	private ImageButton fullScreenButton;
	private ImageButton playPauseButton;
	private ImageButton forwardButton;
	private ImageButton rewindButton;
	private ImageButton volumeButton;
	private boolean muted;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ProgressBar progressBar;
	private TextView currentTimeView;
	private TextView durationView;
	/**
	 * The formatter writes into this builder; formatTime clears the builder before each use, so
	 * one pair serves every time label.
	 */
	private StringBuilder formatBuilder;
	private Formatter formatter;
	private boolean prevNextSet;
	private boolean navHidden;
	private View.OnClickListener nextListener;
	private View.OnClickListener prevListener;
	/**
	 * Carries what 1 (hide after timeout) and what 2 (refresh progress) messages; it reaches this
	 * controller only through a weak reference.
	 */
	private Handler handler = new ControllerHandler(this);

	/**
	 * Create a new controller to manage the Player.
	 * 
	 * @param context
	 * @param attrs
	 */
	public NativeCreativeController(Context context, AttributeSet attrs) {
		// Used for layout inflation: the full screen button ends up hidden because useFullScreen
		// is true, and the ad counts as not interstitial, not rewarded and not muted.
		super(context, attrs);
		contextRef = new WeakReference<Context>(context);
		useFullScreen = true;
		navHidden = true;
		muted = false;
	}

	/**
	 * Create a new controller to manage the Player.
	 * 
	 * @param context
	 * @param isInterstitialAd
	 * @param useFullscreen
	 * @param muteVolume
	 *            Initial state of the volume button
	 * @param isRewardedVideo
	 *            Disables seeking and hides the time labels
	 */
	public NativeCreativeController(Context context, boolean isInterstitialAd,
			boolean useFullscreen, boolean muteVolume, boolean isRewardedVideo) {
		// Builds no views; the controls exist only after setAnchorView is called.
		super(context);
		contextRef = new WeakReference<Context>(context);
		this.isInterstitial = isInterstitialAd;
		this.useFullScreen = useFullscreen;
		this.muted = muteVolume;
		this.rewardedVideo = isRewardedVideo;
	}

	/**
	 * Create a new controller to manage the Player with default arguments.
	 * 
	 * @param context
	 */
	public NativeCreativeController(Context context) {
		// Defaults are interstitial, full screen, muted and not rewarded.
		this(context, true, true, true, false);
	}

	/**
	 * Set the player controlled by this view and refresh the icons.
	 * 
	 * @param player
	 *            The player to control.
	 */
	void setMediaPlayer(MediaPlayerControl player) {
		// If setAnchorView has not built the buttons yet, both icon updates return early; show
		// refreshes them later.
		mediaPlayer = player;
		updatePlayPauseIcon();
		updateFullScreenIcon();
	}

	/**
	 * Set the view that acts as the anchor for the control view. This can for
	 * example be a VideoView, or your Activity's main view.
	 * 
	 * @param view
	 *            The view to which to anchor the controller when it is visible.
	 */
	void setAnchorView(View view) {
		anchorView = view;

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		// Clearing old children first means a second call replaces the bar instead of stacking
		// another one, and bindControls then rebinds every control field to the new views.
		removeAllViews();
		addView(createControlsView(), frameParams);
	}

	/**
	 * bindControls finds each child by these ids within the controls layout, so the values must
	 * stay distinct from one another.
	 */
	private final int controlsId = 10001;
	private final int playPauseId = 10002;
	private final int currentTimeId = 10003;
	private final int durationId = 10005;
	private final int volumeId = 10006;
	private final int fullScreenId = 10007;
	private final int seekBarId = 10008;
	/**
	 * ARGB colour string parsed by Color.parseColor for the bar background.
	 */
	private String backgroundColor = "#80000000";

	@SuppressLint("InflateParams")
	private View createControlsView() {

		// Children go in the order play/pause, current time, seek bar, duration, volume, full
		// screen. Only the seek bar has weight 1, so it takes all the width the wrap-content items
		// leave over.
		LinearLayout controlsView = new LinearLayout(contextRef.get());
		controlsView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		controlsView.setOrientation(LinearLayout.HORIZONTAL);
		controlsView.setId(controlsId);
		controlsView.setBackgroundColor(Color.parseColor(backgroundColor));

		LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomLayoutParams.gravity = Gravity.BOTTOM;
		LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		centerLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams volumeButtonParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomLayoutParams.gravity = Gravity.BOTTOM;
		// Converts 3 dp to pixels for the current display (for example 6 px at density 2.0); these
		// params are used for the duration label.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				3, contextRef.get().getResources().getDisplayMetrics());
		seekBarParams.setMargins(margin, margin, margin, margin);
		seekBarParams.gravity = Gravity.CENTER_VERTICAL;

		ImageButton playPauseImageButton = new ImageButton(contextRef.get());
		playPauseImageButton.setBackgroundColor(Color.TRANSPARENT);
		playPauseImageButton.setId(playPauseId);
		// Starts with the pause icon; updatePlayPauseIcon replaces it once a player is set.
		playPauseImageButton.setImageDrawable(Drawables.MEDIA_PAUSE
				.createDrawable(getContext()));

		TextView currentTimeTextView = new TextView(contextRef.get());
		currentTimeTextView.setTextColor(Color.WHITE);
		currentTimeTextView.setId(currentTimeId);

		LinearLayout.LayoutParams seekBarWrapperParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		seekBarWrapperParams.weight = 1.0f;
		seekBarWrapperParams.gravity = Gravity.CENTER_VERTICAL;

		SeekBar seekBar = new SeekBar(contextRef.get());
		seekBar.setId(seekBarId);
		seekBar.setBackgroundColor(Color.TRANSPARENT);

		TextView durationTextView = new TextView(contextRef.get());
		durationTextView.setTextColor(Color.WHITE);
		durationTextView.setId(durationId);

		// Assigned to the field here rather than a local, because updateVolumeIcon reads the field
		// to set the initial icon.
		volumeButton = new ImageButton(contextRef.get());
		volumeButton.setBackgroundColor(Color.TRANSPARENT);
		volumeButton.setId(volumeId);

		updateVolumeIcon();

		// This local shadows the field; bindControls later sets the field by looking the button up
		// by id.
		ImageButton fullScreenButton = new ImageButton(contextRef.get());
		fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
		fullScreenButton.setId(fullScreenId);
		fullScreenButton
				.setImageDrawable(Drawables.MEDIA_FULLSCREEN_STRETCH
						.createDrawable(getContext()));

		controlsView.addView(playPauseImageButton, bottomLayoutParams);
		controlsView.addView(currentTimeTextView, centerLayoutParams);
		controlsView.addView(seekBar, seekBarWrapperParams);
		controlsView.addView(durationTextView, seekBarParams);
		controlsView.addView(volumeButton, volumeButtonParams);
		controlsView.addView(fullScreenButton, centerLayoutParams);

		// Must run after the children are added, since it finds them by id inside controlsView.
		bindControls(controlsView);

		// Applied after binding, so a rewarded ad keeps the seek listener but the disabled bar
		// cannot be dragged.
		if (rewardedVideo) {
			seekBar.setEnabled(false);
			durationTextView.setVisibility(View.INVISIBLE);
			currentTimeTextView.setVisibility(View.INVISIBLE);
		}

		return controlsView;
	}

	private void bindControls(View v) {
		playPauseButton = (ImageButton) v.findViewById(playPauseId);
		if (playPauseButton != null) {
			playPauseButton.requestFocus();
			playPauseButton.setOnClickListener(playPauseListener);
		}
		volumeButton = (ImageButton) v.findViewById(volumeId);
		if (volumeButton != null) {
			volumeButton.requestFocus();
			volumeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag flips before the player is told, so toggleVolumeControl receives
					// the new state, with true meaning muted.
					muted = !muted;
					mediaPlayer.toggleVolumeControl(muted);
					updateVolumeIcon();
				}
			});
			volumeButton.setVisibility(View.VISIBLE);
		}

		if (useFullScreen || isInterstitial) { // The full screen button is
													// only shown for
													// non-interstitial ads
													// without full screen
			fullScreenButton = (ImageButton) v.findViewById(fullScreenId);
			if (fullScreenButton != null) {
				fullScreenButton.setVisibility(View.GONE);
			}
		} else {
			fullScreenButton = (ImageButton) v.findViewById(fullScreenId);
			if (fullScreenButton != null) {
				fullScreenButton.setVisibility(View.VISIBLE);
				fullScreenButton.requestFocus();
				fullScreenButton.setOnClickListener(fullScreenListener);

			}
		}
		// The seek bar is bound as a ProgressBar on a fixed 0-1000 scale. updateProgress and
		// onProgressChanged convert between milliseconds and thousandths of the duration.
		progressBar = (ProgressBar) v.findViewById(seekBarId);
		if (progressBar != null) {
			if (progressBar instanceof SeekBar) {
				((SeekBar) progressBar).setOnSeekBarChangeListener(seekBarListener);
			}
			progressBar.setMax(1000);
		}

		durationView = (TextView) v.findViewById(durationId);
		currentTimeView = (TextView) v.findViewById(currentTimeId);
		formatBuilder = new StringBuilder();
		// Time text is formatted with the device's default locale.
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		updateNavListeners();
	}

	/**
	 * Show the controller on screen. It will go away automatically after 5
	 * seconds of inactivity.
	 */
	public void show() {
		show(5000);
	}

	/**
	 * Disable seek buttons if the player cannot seek.
	 */
	private void updateSeekButtons() {
		if (mediaPlayer == null) {
			return;
		}

		try {

			if (rewindButton != null && !mediaPlayer.canSeekBackward()) {
				rewindButton.setEnabled(false);
			}
			if (forwardButton != null && !mediaPlayer.canSeekForward()) {
				forwardButton.setEnabled(false);
			}

		} catch (IncompatibleClassChangeError ex) {
		}
	}

	/**
	 * Show the controller on screen. It will go away automatically after
	 * 'timeout' milliseconds of inactivity.
	 * 
	 * @param timeout
	 *            The timeout in milliseconds. Use 0 to show the controller
	 *            until hide() is called.
	 */
	public void show(int timeout) {
		// The attach and refresh work runs only when the bar is not already showing; repeated
		// calls skip it but still refresh the icons and restart the timers.
		if (!showing && anchorView != null) {
			updateProgress();

			if (playPauseButton != null) {
				playPauseButton.requestFocus();
			}

			updateSeekButtons();

			FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

			// The first show adds this view to the anchor, which must be a ViewGroup, at full
			// width along the bottom. Later shows only make it visible again, because hide sets
			// GONE without detaching it.
			if (getParent() == null) {
				((ViewGroup) anchorView).addView(this, tlp);
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.VISIBLE);
			}

			showing = true;
		}
		updatePlayPauseIcon();

		updateFullScreenIcon();

		// Starts the progress refresh loop at once; ControllerHandler reschedules it while
		// playback continues.
		handler.sendEmptyMessage(2);

		Message msg = handler.obtainMessage(1);
		// A nonzero timeout replaces any pending hide, so each interaction restarts the countdown.
		// For example, show(5000) at 2 s after an earlier show(5000) moves the hide from 5 s to 7
		// s.
		if (timeout != 0) {
			handler.removeMessages(1);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	boolean isShowing() {
		return showing;
	}

	void hide() {
		if (anchorView == null) {
			return;
		}

		// Only changes visibility, so the view stays attached to the anchor. The refresh loop is
		// cancelled, but a pending hide message is left queued.
		try {
			setVisibility(View.GONE);
			handler.removeMessages(2);

		} catch (IllegalArgumentException ex) {
			if (RFMLog.canLogDebug()) {
				RFMLog.e("RFMMediaController", "error",
						"Failed to hide Video view");
			}
		}
		// Cleared even when setVisibility threw, so the next show goes through the attach and
		// refresh path again.
		showing = false;
	}

	private String formatTime(int timeMs) {
		// Example: 3,725,000 ms is 3725 s and gives 1:02:05, while 65,000 ms gives 01:05; the hour
		// field appears only when it is above zero.
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// Formatter appends to its builder, so without this reset each label would carry the text
		// of earlier calls.
		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Returns the current position in ms. It returns 0, and leaves the bar and labels untouched,
	 * when there is no player or the user is scrubbing.
	 */
	private int updateProgress() {
		if (mediaPlayer == null || scrubbing) {
			return 0;
		}
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (progressBar != null) {
			// A non-positive duration skips the bar update and avoids division by zero; for
			// example, position 30,000 of 120,000 ms sets progress to 250.
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				progressBar.setProgress((int) pos);
			}
			int percent = mediaPlayer.getBufferPercentage();
			// The buffer percentage (0-100) is scaled to the bar's 0-1000 range, so 40% becomes
			// 400.
			progressBar.setSecondaryProgress(percent * 10);
		}

		if (durationView != null)
			durationView.setText(formatTime(duration));
		if (currentTimeView != null)
			currentTimeView.setText(formatTime(position));

		return position;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch and restarts the 5 s hide countdown.
		show(5000);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		// Returns false so the trackball event still reaches other handlers.
		show(5000);
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With no player attached, every key is consumed and nothing happens.
		if (mediaPlayer == null) {
			return true;
		}

		int keyCode = event.getKeyCode();
		// True only for the first ACTION_DOWN of a press, so key repeats and key-ups are consumed
		// without toggling again.
		final boolean uniqueDown = event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				togglePlayPause();
				show(5000);
				if (playPauseButton != null) {
					playPauseButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if (uniqueDown && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				updatePlayPauseIcon();
				show(5000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				updatePlayPauseIcon();
				show(5000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Volume keys take the default dispatch and do not re-show the controller.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			// Back and menu hide the bar on the first press and are always consumed, so they never
			// reach super.
			if (uniqueDown) {
				hide();
			}
			return true;
		}

		// Any other key keeps the controller visible and then falls through to normal dispatch.
		show(5000);
		return super.dispatchKeyEvent(event);
	}

	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			togglePlayPause();
			show(5000);
		}
	};

	private View.OnClickListener fullScreenListener = new View.OnClickListener() {
		public void onClick(View v) {
			RFMLog.d(TAG, "native", "Full screen clicked ");
			// Always passes exit as false; the following show refreshes the icon from
			// isFullScreen.
			requestFullScreen(false);
			show(5000);
		}
	};

	void updatePlayPauseIcon() {
		if (playPauseButton == null || mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			playPauseButton.setImageDrawable(Drawables.MEDIA_PAUSE
					.createDrawable(getContext()));
		} else {
			playPauseButton.setImageDrawable(Drawables.MEDIA_PLAY
					.createDrawable(getContext()));
		}
	}

	void updateFullScreenIcon() {

		if (fullScreenButton == null || mediaPlayer == null) {
			return;
		}
		// Shows the shrink icon while the player reports full screen and the stretch icon
		// otherwise.
		if (mediaPlayer.isFullScreen()) {
			fullScreenButton
					.setImageDrawable(Drawables.MEDIA_FULLSCREEN_SHRINK
							.createDrawable(getContext()));
		} else {
			fullScreenButton
					.setImageDrawable(Drawables.MEDIA_FULLSCREEN_STRETCH
							.createDrawable(getContext()));
		}
	}

	private void togglePlayPause() {
		if (mediaPlayer == null) {
			return;
		}

		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}

		updatePlayPauseIcon();
	}

	private void updateVolumeIcon() {
		if (volumeButton == null) {
			return;
		}

		// A failure to create a drawable is logged, not thrown, and the button keeps its previous
		// icon.
		try {
			if (muted) {
				volumeButton.setImageDrawable(Drawables.VOLUME_OFF
						.createDrawable(getContext()));
			} else {
				volumeButton.setImageDrawable(Drawables.VOLUME_ON
						.createDrawable(getContext()));
			}

		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			} else if (RFMLog.canLogDebug()) {
				RFMLog.d(TAG, "vast",
						"Failed to set icon for Volume button");
			}
		}
	}

	private void requestFullScreen(boolean exit) {
		if (mediaPlayer == null) {
			return;
		}

		mediaPlayer.toggleFullScreen(exit);
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// A one-hour timeout (3,600,000 ms) keeps the bar from hiding mid-drag. The refresh
			// loop is stopped, and onStopTrackingTouch restores the 5 s timeout.
			show(3600000);

			scrubbing = true;

			handler.removeMessages(2);
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			// Changes are also ignored when the player can seek in neither direction.
			if (mediaPlayer == null
					|| !(mediaPlayer.canSeekBackward() || mediaPlayer
							.canSeekForward()) || !fromuser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position (fromuser is false when applied
				// programmatically)
				return;
			}

			// Maps the 0-1000 value back to ms; for example, progress 250 on a 120,000 ms clip
			// seeks to 30,000 ms. It seeks on every drag step and updates only the current-time
			// label, because updateProgress is blocked while scrubbing.
			long newposition = (long) mediaPlayer.getDuration() * progress
					/ 1000L;
			mediaPlayer.seekTo((int) newposition);
			if (currentTimeView != null)
				currentTimeView.setText(formatTime((int) newposition));
		}

		public void onStopTrackingTouch(SeekBar bar) {
			// Must be cleared before updateProgress, which would otherwise return early without
			// refreshing the bar.
			scrubbing = false;
			updateProgress();
			updatePlayPauseIcon();
			show(5000);

			// Ensure that progress is properly updated in the future,
			// the call to show() does not guarantee this because it is a
			// no-op if we are already showing.
			handler.sendEmptyMessage(2);
		}
	};

	@Override
	public void setEnabled(boolean enabled) {
		if (forwardButton != null) {
			forwardButton.setEnabled(enabled);
		}

		if (rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}

		if (nextButton != null) {
			nextButton.setEnabled(enabled && nextListener != null);
		}

		if (prevButton != null) {
			prevButton.setEnabled(enabled && prevListener != null);
		}

		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}

		updateSeekButtons();
		super.setEnabled(enabled);
	}

	private View.OnClickListener rewindListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayer == null) {
				return;
			}

			int pos = mediaPlayer.getCurrentPosition();
			pos -= 5000; // milliseconds
			mediaPlayer.seekTo(pos);
			updateProgress();

			show(5000);
		}
	};

	private View.OnClickListener forwardListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayer == null) {
				return;
			}

			int pos = mediaPlayer.getCurrentPosition();
			pos += 15000; // milliseconds
			mediaPlayer.seekTo(pos);
			updateProgress();

			show(5000);
		}
	};

	private void updateNavListeners() {
		if (nextButton != null) {
			nextButton.setOnClickListener(nextListener);
			nextButton.setEnabled(nextListener != null);
		}

		if (prevButton != null) {
			prevButton.setOnClickListener(prevListener);
			prevButton.setEnabled(prevListener != null);
		}
	}

	public void setPrevNextListeners(View.OnClickListener next,
			View.OnClickListener prev) {
		nextListener = next;
		prevListener = prev;
		prevNextSet = true;

		updateNavListeners();
		if (nextButton != null && !navHidden) {
			nextButton.setVisibility(View.VISIBLE);
		}

		if (prevButton != null && !navHidden) {
			prevButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep the controller alive. Messages
	 * for a collected controller, or for one with no player, are dropped.
	 */
	private static class ControllerHandler extends Handler {
		private final WeakReference<NativeCreativeController> controllerRef;

		ControllerHandler(NativeCreativeController controller) {
			this.controllerRef = new WeakReference<NativeCreativeController>(
					controller);
		}

		@Override
		public void handleMessage(Message msg) {
			NativeCreativeController controller = controllerRef.get();
			if (controller == null || controller.mediaPlayer == null) {
				return;
			}

			int pos;
			switch (msg.what) {
			case 1:
				controller.hide();
				break;

			case 2:
				pos = controller.updateProgress();
				if (!controller.scrubbing && controller.showing
						&& controller.mediaPlayer.isPlaying()) {
					msg = obtainMessage(2);
					// The next refresh lands on the next whole second of playback; at position
					// 2,300 ms the delay is 700 ms. The loop ends once the user scrubs, the bar
					// hides or playback pauses, and show or onStopTrackingTouch restarts it.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	}

	/**
	 * An interface through which this controller drives the media player.
	 */
	interface MediaPlayerControl {
		void start();

		void pause();

		/**
		 * Times are in milliseconds, as formatTime and the seek math divide and scale by 1000.
		 */
		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		/**
		 * Expected as 0-100; updateProgress multiplies it by 10 for the seek bar.
		 */
		int getBufferPercentage();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen(boolean exit);

		/**
		 * Receives the new muted state after the volume button flips it.
		 */
		void toggleVolumeControl(boolean muted);
	}

	void releaseContext() {
		// Call only once the controls are built; setAnchorView needs the context to create views.
		contextRef = null;
	}
}
