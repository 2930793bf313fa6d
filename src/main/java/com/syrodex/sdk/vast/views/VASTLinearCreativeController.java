/*
 * Builds a bottom control bar for video playback (play/pause button, elapsed time, seek bar, total
 * duration, full-screen button) and drives a MediaPlayerControl from it. The caller sets the
 * player with setMediaPlayer and a ViewGroup anchor with setAnchorView, which builds the child
 * views and binds them to fields and listeners. show adds this view to the anchor, refreshes icons
 * and times, and queues a progress tick and a delayed fade-out on the handler; hide removes the
 * view again. While the bar is showing, the media is playing and the user is not dragging, the
 * handler ticks once per playback second to refresh the seek bar and time texts. Touch, trackball,
 * key and seek-bar events go back through show, which restarts the auto-hide timeout.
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

import com.syrodex.sdk.RFMPvtUtils;
import com.syrodex.util.RFMLog;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VASTLinearCreativeController extends FrameLayout {
	
	private MediaPlayerControl mediaPlayer;
	private WeakReference<Context> contextRef;
	private ProgressBar progressBar;
	private TextView durationText;
	private TextView currentTimeText;
	private boolean showing;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress
	 * leaves the seek bar alone and the progress loop stops.
	 */
	private boolean tracking;
	private boolean interstitial;
	private boolean fullScreen;
	private boolean prevNextListenersSet;
	private boolean prevNextHidden;
	private View.OnClickListener nextListener;
	private View.OnClickListener prevListener;
	StringBuilder formatBuilder;
	Formatter formatter;
	private ImageButton playPauseButton;
	private ImageButton forwardButton;
	private ImageButton rewindButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton fullScreenButton;
	
	/**
	 * Messages use the codes declared in MessageHandler (FADE_OUT, SHOW_PROGRESS), so
	 * removeMessages calls in show, hide and the seek listener match what is queued here.
	 */
	private Handler handler =  new ControllerHandler(this);;
	
	/**
	 * Holds the controller only through a WeakReference, so queued delayed messages keep no strong
	 * reference to the view; a message is dropped when the controller is gone or has no player.
	 */
	private static class ControllerHandler extends Handler{
		
		//Creating WeakReference for the Controller object
	    private final WeakReference<VASTLinearCreativeController> controllerRef; 
		ControllerHandler(VASTLinearCreativeController vastLinearCreativeController) {
	        controllerRef = new WeakReference<VASTLinearCreativeController>(vastLinearCreativeController);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	VASTLinearCreativeController vastLinearCreativeController = controllerRef.get();
	    	if (vastLinearCreativeController == null || vastLinearCreativeController.mediaPlayer == null) 
	    	    return;

	    	int pos;
	        switch (msg.what) {
	        	case MessageHandler.FADE_OUT:
	        		vastLinearCreativeController.hide();
	        		break;
	            case MessageHandler.SHOW_PROGRESS:
	                pos = vastLinearCreativeController.updateProgress();
	                if (!vastLinearCreativeController.tracking && vastLinearCreativeController.showing && vastLinearCreativeController.mediaPlayer.isPlaying()) {
	                    msg = obtainMessage(MessageHandler.SHOW_PROGRESS);
	                    // Aligns the next tick with the next whole second of playback, e.g. pos
	                    // 2300 gives a 700 ms delay so the texts update near 3000; the loop stops
	                    // once the bar is hidden, paused or being dragged.
	                    sendMessageDelayed(msg, 1000 - (pos % 1000));
	                }
	                break;
	        }
	    }
	}

	/**
	 * Interface to control Media Player
	 */
	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen(boolean enterFullScreen);
	}


	/**
	 * Used when inflated from XML: full screen is on and interstitial stays false, so bindViews
	 * hides the full-screen button and asks the player to go full screen.
	 */
	public VASTLinearCreativeController(Context context, AttributeSet attrs) {
		super(context, attrs);
		contextRef = new WeakReference<Context>(context);
		this.fullScreen = true;
		this.prevNextHidden = true;
	}

	/**
	 * With fullscreen true, bindViews calls setFullScreen(true), which reaches the player only if
	 * setMediaPlayer was called before setAnchorView.
	 */
	public VASTLinearCreativeController(Context context, boolean interstitial, boolean fullscreen) {
		super(context);
		contextRef = new WeakReference<Context>(context);
		this.interstitial = interstitial;
		this.fullScreen = fullscreen;
	}

	public VASTLinearCreativeController(Context context) {
		this(context, true, true);
	}

	@Override
	public void onFinishInflate() {

	}

	/**
	 * If called before setAnchorView, the buttons are still null and both updates do nothing; show
	 * refreshes them again later.
	 */
	public void setMediaPlayer(MediaPlayerControl player) {
		mediaPlayer = player;
		updatePausePlay();
		updateFullScreen();
		
	}

	/**
	 * Set the view that acts as the anchor for the controller view.
	 * @param view The view to which to anchor the controller when it is visible.
	 */
	public void setAnchorView(View view) {
		anchorView = view;

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				);

		// Clears any earlier bar so repeated calls never stack two control rows.
		removeAllViews();
		addView(createControlsLayout(), frameParams);
	}
	/**
	 * Removes the anchor view and all child views
	 */
	public void removeAnchorView() {
		// hide must run before anchorView is cleared, because hide does nothing without an anchor.
		hide();
		anchorView = null;
		removeAllViews();
	}
	
	
	private String backgroundColor = "#80000000"; // Semi-transparent black
 
	@SuppressLint("InflateParams")
	protected View createControlsLayout() {
		LinearLayout rl = new LinearLayout(contextRef.get());
		rl.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		rl.setOrientation(LinearLayout.HORIZONTAL);
		// These numeric IDs are the keys bindViews passes to findViewById; changing one here means
		// changing it there too.
		rl.setId(10001);
		rl.setBackgroundColor(Color.parseColor(backgroundColor));

		LinearLayout.LayoutParams playPausebuttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		playPausebuttonParams.gravity = Gravity.BOTTOM;

		LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		durationParams.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout.LayoutParams stretchButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 3 dp to pixels for the duration text margins, e.g. 6 px at a density of 2.0.
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, contextRef.get().getResources().getDisplayMetrics());
		stretchButtonParams.setMargins(dp, dp, dp, dp);
		stretchButtonParams.gravity = Gravity.CENTER_VERTICAL;

		ImageButton playPauseButton = new ImageButton(contextRef.get());
		playPauseButton.setBackgroundColor(Color.TRANSPARENT);
		playPauseButton.setId(10002);
		playPauseButton.setImageBitmap(RFMPvtUtils.getBitmap(contextRef.get(),"bitmaps/ic_media_pause", false));
		rl.addView(playPauseButton, playPausebuttonParams);

		TextView currentTime = new TextView(contextRef.get());
		currentTime.setTextColor(Color.WHITE);
		currentTime.setId(10003);
		rl.addView(currentTime, durationParams);

		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the seek bar take all width left after the buttons and texts.
		progressParams.weight = 1f;
		progressParams.gravity = Gravity.CENTER_VERTICAL;


		SeekBar seekBar = new SeekBar(contextRef.get());
		seekBar.setId(10007);
		seekBar.setBackgroundColor(android.R.color.transparent);
		rl.addView(seekBar, progressParams);

		TextView durationVast = new TextView(contextRef.get());
		durationVast.setTextColor(Color.WHITE);
		durationVast.setId(10005);
		rl.addView(durationVast, stretchButtonParams);

		ImageButton stretchButton = new ImageButton(contextRef.get());
		stretchButton.setBackgroundColor(android.R.color.transparent);
		stretchButton.setId(10006);
		stretchButton.setImageBitmap(RFMPvtUtils.getBitmap(contextRef.get(),"bitmaps/ic_media_fullscreen_stretch", false));
		rl.addView(stretchButton, durationParams);
		bindViews(rl);
		return rl;
	}

	private void bindViews(View rl){
		
		
		playPauseButton = (ImageButton) rl.findViewById(10002);
		if (playPauseButton != null) {
			playPauseButton.requestFocus();
			playPauseButton.setOnClickListener(playPauseListener);
		}
		if (fullScreen) {
			setFullScreen(true);
		}

		// The full screen button is only shown for interstitials that are not already full screen
		if (!fullScreen && interstitial) {
			fullScreenButton = (ImageButton) rl.findViewById(10006);
			if (fullScreenButton != null) {
				fullScreenButton.setVisibility(VISIBLE);
				fullScreenButton.requestFocus();
				fullScreenButton.setOnClickListener(fullScreenListener);
			}
		} else {
			fullScreenButton = (ImageButton) rl.findViewById(10006);
			if (fullScreenButton != null) {
				fullScreenButton.setVisibility(GONE);
			}
		}

		// The seek bar works in permille (0 to 1000); updateProgress and onProgressChanged both
		// convert against this range.
		progressBar = (ProgressBar) rl.findViewById(10007);
		if (progressBar != null) {
			if (progressBar instanceof SeekBar) {
				((SeekBar) progressBar).setOnSeekBarChangeListener(seekBarListener);
			}
			progressBar.setMax(1000);
		}

		durationText = (TextView) rl.findViewById(10005);
		currentTimeText = (TextView) rl.findViewById(10003);
		// formatTime reuses this builder and formatter on every tick instead of allocating new
		// ones.
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		updatePrevNextButtons();
	}
	
	public void show() {
		show(5000);
	}
	
	/**
	 * If the Rewind and forward buttons are present, disable the forward or rewind button depending
	 * on whether the movie can be backed up, or advanced to the end
	 */
	private void updateSeekButtons() {
		// Only ever disables; rewind and forward buttons are never re-enabled here.
		// IncompatibleClassChangeError from the player calls is swallowed, leaving the buttons as
		// they were.
		if (mediaPlayer == null) return;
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
	
	
	private View anchorView;  
	/**
	 * Show the controller on screen. It will go away
	 * automatically after the given timeout in milliseconds; 0 keeps it shown.
	 */
	public void show(int timeout) {

		// The view is added to the anchor once; when already showing, the call only refreshes
		// icons and progress and re-arms the timeout.
		if (!showing && anchorView != null) {
			updateProgress();

			if (playPauseButton != null) {
				playPauseButton.requestFocus();
			}

			updateSeekButtons();


			// Full width, content height, pinned to the bottom; the anchor must be a ViewGroup for
			// the cast below.
			FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

			((ViewGroup) anchorView).addView(this, tlp);
			showing = true;
		}
		updatePausePlay();
		updateFullScreen();
		// cause the progress bar to be updated even if showing is already true
		handler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);

		// Pending fade-outs are replaced only for a nonzero timeout; with 0 nothing is cleared or
		// queued, so a fade already pending still fires.
		Message msg = handler.obtainMessage(MessageHandler.FADE_OUT);
		if (timeout != 0) {
			handler.removeMessages(MessageHandler.FADE_OUT);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	public boolean isShowing() {
		// here check if this view is not hidden, then it is showing
		return showing;
	}
	/**
	 * Hide the controller.
	 */
	public void hide() {
		if (anchorView == null) return;		
		// Removing the view stops the progress loop; an IllegalArgumentException is logged and
		// showing is still reset below.
		try { ((ViewGroup) anchorView).removeView(this);
		handler.removeMessages(MessageHandler.SHOW_PROGRESS);
		} catch (IllegalArgumentException ex) {
			if(RFMLog.canLogDebug()){
				RFMLog.e("RFMMediaController", "error","Failed to hide Video view");
			}  
		}
		showing = false;
	}


	/**
	 * Example: 3725000 ms gives 3725 s, hours 1, minutes 2, seconds 5, so "1:02:05"; 65000 ms
	 * gives "01:05". setLength(0) is needed because the formatter appends to the shared builder.
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	private int updateProgress() {
		// Returns 0 without touching the views while the user drags, so the thumb is not moved
		// under their finger.
		if (mediaPlayer == null || tracking) {
			return 0;
		}
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (progressBar != null) {
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				progressBar.setProgress( (int) pos);
			}
			int percent = mediaPlayer.getBufferPercentage();
			// Buffer percent 0..100 is scaled by 10 into the 0..1000 bar range.
			progressBar.setSecondaryProgress(percent * 10);
		}
		if (durationText != null)
			durationText.setText(formatTime(duration));
		if (currentTimeText != null)
			currentTimeText.setText(formatTime(position));
		// The handler uses this position to time the next tick.
		return position;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch shows the bar and restarts the 5 s timeout; the event is consumed.
		show(5000);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(5000);
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With no player every key event is consumed and ignored.
		if(mediaPlayer==null) {
			return true;
		}
		int keyCode = event.getKeyCode();
		// Acts only on the first down event, so holding a key or releasing it toggles nothing, yet
		// those events are still consumed below.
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
				updatePausePlay();
				show(5000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				updatePausePlay();
				show(5000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Volume keys go on to normal dispatch without re-showing the bar.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (uniqueDown) {
				hide();
			}
			return true;
		}
		// Any other key re-shows the bar, then is dispatched normally.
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
			// Requests the opposite of the player's current full-screen state; updateFullScreen in
			// show then swaps the icon.
			setFullScreen(mediaPlayer != null && !mediaPlayer.isFullScreen());
			show(5000);
		}
	};

	/**
	 * The icon shows the action a tap would take: pause while playing, play otherwise.
	 */
	public void updatePausePlay() {
		if (playPauseButton == null || mediaPlayer == null) {
			return;
		}

		if (mediaPlayer.isPlaying()) {
			playPauseButton.setImageBitmap(RFMPvtUtils.getBitmap(getContext(),"bitmaps/ic_media_pause", false));
		} else {
			playPauseButton.setImageBitmap(RFMPvtUtils.getBitmap(getContext(),"bitmaps/ic_media_play", false));
		}
	}

	public void updateFullScreen() {
		if (fullScreenButton == null || mediaPlayer == null) {
			return;
		}

		if (mediaPlayer.isFullScreen()) {
			fullScreenButton.setImageBitmap(RFMPvtUtils.getBitmap(getContext(),"bitmaps/ic_media_fullscreen_shrink", false));
		} else {
			fullScreenButton.setImageBitmap(RFMPvtUtils.getBitmap(getContext(),"bitmaps/ic_media_fullscreen_stretch", false));
		}
	}

	private void togglePlayPause() {
		if (mediaPlayer == null) return;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
		updatePausePlay();
	}

	private void setFullScreen(boolean requestFullscreen) {
		if (mediaPlayer == null) return;
		mediaPlayer.toggleFullScreen(requestFullscreen);
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// A one-hour timeout keeps the bar up during the drag; clearing SHOW_PROGRESS stops
			// ticks from fighting the thumb.
			show(3600000);
			tracking = true;
			handler.removeMessages(MessageHandler.SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Ignores changes when the player can seek neither way, and ignores changes made by
			// updateProgress.
			if (mediaPlayer == null || !(mediaPlayer.canSeekBackward() || mediaPlayer.canSeekForward()) ) {
				return;
			}
			if (!fromuser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}

			long duration = mediaPlayer.getDuration();
			// Maps permille back to milliseconds, e.g. progress 250 of duration 120000 seeks to
			// 30000; long math avoids overflow.
			long newposition = (duration * progress) / 1000L;
			mediaPlayer.seekTo( (int) newposition);
			if (currentTimeText != null)
				currentTimeText.setText(formatTime( (int) newposition));
		}

		public void onStopTrackingTouch(SeekBar bar) {
			// tracking is cleared first because updateProgress returns early while it is set; the
			// final message restarts the tick loop.
			tracking = false;
			updateProgress();
			updatePausePlay();
			show(5000);
			handler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);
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
			// Next and previous stay disabled without a listener even when enabling.
			nextButton.setEnabled(enabled && nextListener != null);
		}
		if (prevButton != null) {
			prevButton.setEnabled(enabled && prevListener != null);
		}
		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}
		// Runs after the loop so rewind and forward the player cannot perform stay disabled.
		updateSeekButtons();
		super.setEnabled(enabled);
	}

	
	private View.OnClickListener rewindListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayer == null) {
				return;
			}


			int pos = mediaPlayer.getCurrentPosition();
			// Steps 5000 ms back from the current position and refreshes the bar at once rather
			// than waiting for the next tick.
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
			// Steps 15000 ms forward; the player's seekTo decides how far past the end is allowed.
			pos += 15000; // milliseconds
			mediaPlayer.seekTo(pos);
			updateProgress();

			show(5000);
		}
	};

	/**
	 * A null listener both clears the click handler and disables the button.
	 */
	private void updatePrevNextButtons() {
		if (nextButton != null) {
			nextButton.setOnClickListener(nextListener);
			nextButton.setEnabled(nextListener != null);
		}

		if (prevButton != null) {
			prevButton.setOnClickListener(prevListener);
			prevButton.setEnabled(prevListener != null);
		}
	}

	/**
	 * Buttons are made visible only when prevNextHidden is false; the XML constructor sets it
	 * true.
	 */
	public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
		nextListener = next;
		prevListener = prev;
		prevNextListenersSet = true;
		updatePrevNextButtons();
		// Show the next and previous buttons if they are present and not hidden.
		if (nextButton != null && !prevNextHidden) {
			nextButton.setVisibility(View.VISIBLE);
		}

		if (prevButton != null && !prevNextHidden) {
			prevButton.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Same tick and fade-out logic as ControllerHandler, also holding the controller weakly; its
	 * two constants are the message codes used throughout.
	 */
	private  static class MessageHandler extends Handler{
	    private final WeakReference<VASTLinearCreativeController> mView; 
	    static final int FADE_OUT = 1;
		static final int SHOW_PROGRESS = 2;
		MessageHandler(VASTLinearCreativeController view){
	        mView = new WeakReference<VASTLinearCreativeController>(view);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	VASTLinearCreativeController view = mView.get();
	   	    if (view == null || view.mediaPlayer == null) 
	    	    return;
			
	   	    int pos;
            switch (msg.what) {
            case FADE_OUT:
                view.hide();
                break;
            case SHOW_PROGRESS:
                pos = view.updateProgress();
                if (!view.tracking && view.showing && view.mediaPlayer.isPlaying()) {
                    msg = obtainMessage(SHOW_PROGRESS);
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                }
                break;
            }
	    }
	}
}
