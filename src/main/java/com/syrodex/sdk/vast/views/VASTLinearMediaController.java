/*
 * Builds a bottom control bar for a video (play/pause, current time, seek bar, end time, volume
 * and full-screen toggle) and relays user input to a MediaPlayerControl. setAnchorView builds the
 * row of child views; showWithTimeout attaches this frame to the bottom of the anchor ViewGroup,
 * and hide removes it. A MessageHandler runs two loops on shared state: message 1 hides the bar
 * after a timeout, and message 2 refreshes progress about once a second. The flags showing,
 * dragging and muted are shared by the listeners, the handler and the key and touch callbacks.
 * setMediaPlayer should run before setAnchorView, because forced full screen and the icon updates
 * do nothing while no player is set.
 */
package com.syrodex.sdk.vast.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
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
 * A video control bar with play-pause-seek-fullscreen-volume controls. It can
 * be hidden without any interruption to the regular flow of the UI.
 */
class VASTLinearMediaController extends FrameLayout
{

	/**
	 * Log tag used only by the debug message in updateVolumeIcon.
	 */
	private final String tag = "VASTLinearCreativeController";
	private MediaPlayerControl mediaPlayer;
	/**
	 * createControls reads the context through get() for every new child view, so the context must
	 * still be reachable when setAnchorView runs.
	 */
	private WeakReference<Context> contextRef;
	private ProgressBar progressBar;
	private TextView endTimeView;
	private TextView currentTimeView;
	private StringBuilder formatBuilder;
	private Formatter formatter;
	private ImageButton playPauseButton;
	private ImageButton fullScreenButton;
	private ImageButton volumeButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
	private View anchorView;
	/**
	 * True from the moment showWithTimeout adds this view to the anchor until hide; it stops the
	 * view from being added twice.
	 */
	private boolean showing;
	/**
	 * Set while the user's finger is on the seek bar; while it is true, updateProgress returns 0
	 * and changes nothing, and the progress loop stops rescheduling itself.
	 */
	private boolean dragging;
	private View.OnClickListener nextClickListener;
	private View.OnClickListener previousClickListener;
	/**
	 * Message 1 means hide and message 2 means refresh the progress; see
	 * MessageHandler.handleMessage.
	 */
	private Handler handler = new MessageHandler(this);
	/**
	 * When true, createControls disables the seek bar and makes both time labels invisible.
	 */
	private boolean seekingDisabled;
    private boolean fullScreenHidden;
    private boolean fullScreenForced;
    private boolean muted;

    /**
     * Commands the controller sends to the media player.
     */
    interface MediaPlayerControl {
        public abstract void start();
        public abstract void pause();
        public abstract int getDuration();
        public abstract int getCurrentPosition();
        public abstract void seekTo(int i);
        public abstract boolean isPlaying();
        public abstract int getBufferPercentage();
        public abstract boolean canSeekBackward();
        public abstract boolean canSeekForward();
        public abstract boolean isFullScreen();
        public abstract void toggleFullScreen(boolean forceFullScreen);
        public abstract void toggleVolumeControl(boolean mute);
    }

    /**
     * Only stores the flags; no child views exist until setAnchorView calls createControls.
     */
    VASTLinearMediaController(Context context, boolean fullScreenHidden, boolean fullScreenForced, boolean muted, boolean seekingDisabled) {
		super(context);
		contextRef = new WeakReference<Context>(context);
        this.fullScreenHidden = fullScreenHidden;
        this.fullScreenForced = fullScreenForced;
        this.muted = muted;
        this.seekingDisabled = seekingDisabled;
	}

	/**
	 * The icon refreshes are no-ops until setAnchorView has bound the buttons, so in that case the
	 * icons get updated on the next showWithTimeout.
	 */
	void setMediaPlayer(MediaPlayerControl mediaPlayerControl) {
        this.mediaPlayer = mediaPlayerControl;
        updatePlayPauseButton();
        updateFullScreenButton();
    }

    /**
     * Set the view group that acts as the anchor for the control view.
     * 
     * @param anchorView
     *            The view to which to anchor the controller when it is visible.
     */
    void setAnchorView(View anchorView) {
        this.anchorView = anchorView;

        // The control row fills this frame, and this frame is itself laid out at the anchor's
        // bottom by showWithTimeout.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        // Clearing first makes a repeat call replace the old row instead of stacking a second one.
        removeAllViews();
        addView(createControls(), frameParams);
    }

    /**
     * After this, showWithTimeout never attaches the bar and hide returns at once; the showing
     * flag keeps its value.
     */
    void clearAnchorView(){
    	anchorView=null;
    	removeAllViews();
    }

    /**
     * Fixed ids let bindControls find the views that createControls built with findViewById.
     */
    private final int CONTROLS_ID=0x00002711;
    private final int PLAY_PAUSE_ID=0x00002712;
    private final int CURRENT_TIME_ID=0x00002713;
    private final int END_TIME_ID=0x00002715;
    private final int VOLUME_ID=0x00002716;
    private final int FULLSCREEN_ID=0x00002717;
    private final int SEEK_BAR_ID=0x00002718;
    /**
     * ARGB string parsed by Color.parseColor: black with alpha 0x80, so about half transparent.
     */
    private String backgroundColor="#80000000";//default background color

    @SuppressLint("InflateParams")
	private View createControls() {
        LinearLayout linearLayout = new LinearLayout(contextRef.get());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setId(CONTROLS_ID);
        linearLayout.setBackgroundColor(Color.parseColor(backgroundColor));

        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		frameParams.gravity=Gravity.BOTTOM;

        LinearLayout.LayoutParams frameParamsCentered = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		frameParamsCentered.gravity=Gravity.CENTER_VERTICAL;
		
        LinearLayout.LayoutParams frameParamsFullWidthCentered = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // No margins and no gravity; used only for the volume button.
        LinearLayout.LayoutParams frameParamsFullWidthCenteredNoMargin = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		frameParams.gravity=Gravity.BOTTOM;
		
		int marginSpacingInDp=3;
        // Converts 3 dp to pixels with the display density, for example 6.0 at density 2.0; the
        // margins below cast it to int, which truncates.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)marginSpacingInDp, contextRef.get().getResources().getDisplayMetrics());       		

        frameParamsFullWidthCentered.setMargins((int) px, (int) px,
        		(int) px, (int) px);
		frameParamsFullWidthCentered.gravity=Gravity.CENTER_VERTICAL;
		
		
        // This local hides the field; bindControls later sets the field by looking this button up
        // by id.
        ImageButton playPauseButton = new ImageButton(contextRef.get());        
		playPauseButton.setBackgroundColor(Color.TRANSPARENT);
		playPauseButton.setId(PLAY_PAUSE_ID);
		// Starts as the pause icon; updatePlayPauseButton sets the right one once a player is set
		// and the bar is shown.
		playPauseButton.setImageDrawable(Drawables.MEDIA_PAUSE.createDrawable(getContext()));
		
		TextView currentTimeTextView = new TextView(contextRef.get());
		currentTimeTextView.setTextColor(Color.WHITE);
		currentTimeTextView.setId(CURRENT_TIME_ID);
        LinearLayout.LayoutParams frameParamsSeekbar = new  LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the seek bar all the width the other wrap-content children leave free.
		frameParamsSeekbar.weight=1;
		frameParamsSeekbar.gravity=Gravity.CENTER_VERTICAL;
		
		SeekBar seekBar= new SeekBar(contextRef.get());
		seekBar.setId(SEEK_BAR_ID);
		seekBar.setBackgroundColor(Color.TRANSPARENT);
		
		TextView endTimeTextView = new TextView(contextRef.get());
		endTimeTextView.setTextColor(Color.WHITE);
		endTimeTextView.setId(END_TIME_ID);

        // Assigned straight to the field because updateVolumeIcon reads the field to pick the
        // muted or unmuted icon.
        volumeButton = new ImageButton(contextRef.get());
        volumeButton.setBackgroundColor(Color.TRANSPARENT);
        volumeButton.setId(VOLUME_ID);
        updateVolumeIcon();

        ImageButton fullScreenButton = new ImageButton(contextRef.get());
        fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullScreenButton.setId(FULLSCREEN_ID);        
        fullScreenButton.setImageDrawable(Drawables.MEDIA_FULLSCREEN_STRETCH.createDrawable(getContext()));;
        // Children are added left to right: play/pause, current time, seek bar, end time, volume,
        // full screen.
        linearLayout.addView(playPauseButton, frameParams);
		linearLayout.addView(currentTimeTextView, frameParamsCentered);
        linearLayout.addView(seekBar, frameParamsSeekbar);
        linearLayout.addView(endTimeTextView, frameParamsFullWidthCentered);
        linearLayout.addView(volumeButton, frameParamsFullWidthCenteredNoMargin);
        linearLayout.addView(fullScreenButton, frameParamsCentered);

        // Must run after all children are added, since it finds them by id inside this row.
        bindControls(linearLayout);
        // INVISIBLE keeps the labels' space, so the row layout does not shift.
        if (seekingDisabled) {
        	seekBar.setEnabled(false);
        	endTimeTextView.setVisibility(View.INVISIBLE);
        	currentTimeTextView.setVisibility(View.INVISIBLE);
        }
        return linearLayout;
    }

	/**
	 * Looks the children up by id, stores them in the fields and attaches the listeners; it also
	 * sets up the formatter used by stringForTime.
	 */
	private void bindControls(View rootView){
    	playPauseButton=(ImageButton) rootView.findViewById(PLAY_PAUSE_ID);
        if (playPauseButton != null) {
        	playPauseButton.requestFocus();
        	playPauseButton.setOnClickListener(playPauseListener);
        }
        
        volumeButton = (ImageButton) rootView.findViewById(VOLUME_ID);
        if (volumeButton != null) {
            volumeButton.requestFocus();
            // Flips muted, tells the player and swaps the icon; mediaPlayer is read without a null
            // check, so a player must be set before the first click.
            volumeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    muted = !muted;
                    mediaPlayer.toggleVolumeControl(muted);
                    updateVolumeIcon();
                }
            });
            volumeButton.setVisibility(View.VISIBLE);
        }

        // Only takes effect if setMediaPlayer() ran before setAnchorView(); otherwise
        // requestFullScreen() returns at once.
        if (fullScreenForced) {
            requestFullScreen(true);
        }

        // GONE removes the button from the layout entirely, and no click listener is attached in
        // this branch.
        if (fullScreenForced || fullScreenHidden) {
            fullScreenButton=(ImageButton) rootView.findViewById(FULLSCREEN_ID);
            if(fullScreenButton!=null) {
                fullScreenButton.setVisibility(View.GONE);
            }
        } else {
            fullScreenButton=(ImageButton) rootView.findViewById(FULLSCREEN_ID);
            if(fullScreenButton!=null){
                fullScreenButton.setVisibility(View.VISIBLE);
                fullScreenButton.requestFocus();
                fullScreenButton.setOnClickListener(fullScreenListener);
            }
        }

        progressBar = (ProgressBar) rootView.findViewById(SEEK_BAR_ID);
        if (progressBar != null) {
            if(progressBar instanceof SeekBar){
                ((SeekBar)progressBar).setOnSeekBarChangeListener(seekBarListener);
            }
            // The scale is per mille of the duration; updateProgress multiplies the buffer
            // percentage by 10 so it uses the same scale.
            progressBar.setMax(1000);
        }

        // endTimeView is the end-time text and gets the duration; currentTimeView is the
        // current-time text and gets the position.
        endTimeView=(TextView) rootView.findViewById(END_TIME_ID);
        currentTimeView=(TextView) rootView.findViewById(CURRENT_TIME_ID);
        
        formatBuilder=new StringBuilder();
        // The formatter writes into formatBuilder, which stringForTime empties before each use so
        // that results do not pile up.
        formatter=new Formatter(formatBuilder, Locale.getDefault());
        
        updateNextPreviousButtons();

    }

	/**
	 * Shows the bar with a five-second auto-hide.
	 */
	public void show() {
		showWithTimeout(5000);
	}

	/**
	 * Disables rewind and forward when the player cannot seek that way; it never enables them
	 * again.
	 */
	private void updateNavigationButtons() {
		if (mediaPlayer == null) {
			return;
		}
        try {
            if (rewindButton != null && ! mediaPlayer.canSeekBackward()) {
                rewindButton.setEnabled (false);
            }

            if (forwardButton != null && !mediaPlayer.canSeekForward()) {
                forwardButton.setEnabled (false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // leave the buttons as they are
        }
	}

	/**
	 * Adds this view to the anchor only on the first call while hidden, then on every call
	 * refreshes the icons, starts the progress loop and reschedules the hide. A timeout of 0
	 * schedules no hide, and any hide still pending from an earlier call is left in place.
	 */
	public void showWithTimeout(int timeout) {
		if (!showing && anchorView != null) {
			updateProgress();
			if (playPauseButton != null) {
				playPauseButton.requestFocus();
			}
			updateNavigationButtons();
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM);
			((ViewGroup) anchorView).addView(this, frameParams);
			
			showing = true;
		}
		updatePlayPauseButton();
        updateFullScreenButton();
        // One immediate refresh; handleMessage then keeps rescheduling it while playing.
        handler.sendEmptyMessage(2);
        Message msg = handler.obtainMessage(1);
        if (timeout != 0) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

	boolean isShowing() {
		return showing;
	}
	
	/**
	 * Removes the bar from the anchor and cancels pending progress refreshes; if the removal
	 * throws IllegalArgumentException, that is logged and showing is still cleared.
	 */
	void hide() {
		if (anchorView == null) {
			return;
		}

        try {
            ((ViewGroup) anchorView).removeView(this);
            handler.removeMessages(2);
        } catch (IllegalArgumentException ex) {
        	if(RFMLog.canLogDebug()){
        		RFMLog.e("RFMMediaController", "error", "Failed to hide Video view");
        	}
        }
        showing = false;
    }

    /**
     * Example: 3,725,000 ms is 3725 s, which gives 1:02:05; 65,000 ms gives 01:05, because hours
     * appear only when they are above zero.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Example: position 30,000 of duration 120,000 gives 1000 × 30000 / 120000 = 250. The long
     * math matters because 1000 × position overflows int past about 2,147,483 ms. When the
     * duration is 0, the bar keeps its value but the labels are still set. The return value is the
     * position, which the handler uses to align its next tick.
     */
    private int updateProgress() {
        if (mediaPlayer == null || dragging) {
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
            // Example: a buffer of 45 percent becomes 450 on the 0 to 1000 scale.
            progressBar.setSecondaryProgress(percent * 10);
        }

		if (endTimeView != null)
			endTimeView.setText(stringForTime(duration));

		if (currentTimeView != null)
			currentTimeView.setText(stringForTime(position));

        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        showWithTimeout(5000);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showWithTimeout(5000);
        return false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mediaPlayer == null) {
            return true;
        }
       
        int keyCode  = event.getKeyCode();
        // Only the first ACTION_DOWN of a key counts, so held keys and key-up events do not toggle
        // again.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode ==  KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode ==  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode ==  KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayPause();
                showWithTimeout(5000);
                if (playPauseButton != null) {
                    playPauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode ==  KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePlayPauseButton();
                showWithTimeout(5000);
            }
            return true;
        } else if (keyCode ==  KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode ==  KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayPauseButton();
                showWithTimeout(5000);
            }
            return true;
        } else if (keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode ==  KeyEvent.KEYCODE_VOLUME_UP
                || keyCode ==  KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys go to the default handling without resetting the hide timer.
            return super.dispatchKeyEvent(event);
        } else if (keyCode ==  KeyEvent.KEYCODE_BACK
                || keyCode ==  KeyEvent.KEYCODE_MENU) {
            // Back and Menu hide the bar and are consumed, so they do not reach the default
            // handling.
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key keeps the bar visible, then goes to the default handling.
        showWithTimeout(5000);
        return super.dispatchKeyEvent(event);
    }

    private OnClickListener playPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            showWithTimeout(5000);
        }
    };

    private OnClickListener fullScreenListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // false asks the player to toggle full screen instead of forcing it.
            requestFullScreen(false);
            showWithTimeout(5000);
        }
    };

    /**
     * Shows the pause icon while playing and the play icon while paused.
     */
    protected void updatePlayPauseButton() {
        if (playPauseButton == null || mediaPlayer == null) {
            return;
        }
        if(mediaPlayer.isPlaying()){
        	playPauseButton.setImageDrawable(Drawables.MEDIA_PAUSE.createDrawable(getContext()));
        } else {
            playPauseButton.setImageDrawable(Drawables.MEDIA_PLAY.createDrawable(getContext()));
        }
    }

    private void updateFullScreenButton() {
        if (fullScreenButton == null || mediaPlayer == null) {
            return;
        }
        if(mediaPlayer.isFullScreen()){
            fullScreenButton.setImageDrawable(Drawables.MEDIA_FULLSCREEN_SHRINK.createDrawable(getContext()));
        } else {
            fullScreenButton.setImageDrawable(Drawables.MEDIA_FULLSCREEN_STRETCH.createDrawable(getContext()));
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
        updatePlayPauseButton();
    }

    private void updateVolumeIcon() {
        if (volumeButton == null) {
            return;
        }

        try {
            if (muted) {
                volumeButton.setImageDrawable(Drawables.VOLUME_OFF.createDrawable(getContext()));
            } else {
                volumeButton.setImageDrawable(Drawables.VOLUME_ON.createDrawable(getContext()));
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            } else if(RFMLog.canLogDebug()) {
                RFMLog.d(tag, "vast", "Failed to set icon for Volume button");
            }
        }
    }

    private void requestFullScreen(boolean forceFullScreen) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.toggleFullScreen(forceFullScreen);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // One hour (3,600,000 ms), so the bar stays up for the whole drag.
            showWithTimeout(3600000);
            dragging = true;
            // By removing these pending progress messages we make sure
            // that we won't update the progress while the user adjusts
            // the seekbar.
            handler.removeMessages(2);
        }
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // If the player cannot seek either way, drag changes are ignored.
            if (mediaPlayer == null || (!mediaPlayer.canSeekBackward() && !mediaPlayer.canSeekForward())) {
                // Seeking is not possible, so there is nothing to do here.
                return;
            }

            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mediaPlayer.getDuration();
            // Example: progress 250 on a 120,000 ms video seeks to 30,000 ms. It seeks on every
            // user change during the drag, and it sets the current-time label directly because
            // updateProgress is paused while dragging.
            long newposition = (duration * progress) / 1000L;
            mediaPlayer.seekTo( (int) newposition);
            if (currentTimeView != null) {
                currentTimeView.setText(stringForTime( (int) newposition));
            }
        }
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // dragging must be cleared first, or updateProgress would return 0 without updating.
            dragging = false;
            updateProgress();
            updatePlayPauseButton();
            showWithTimeout(5000);
            // Ensure that progress is properly updated in the future.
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
			nextButton.setEnabled(enabled && nextClickListener != null);
		}
		if (previousButton != null) {
			previousButton.setEnabled(enabled && previousClickListener != null);
		}
		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}
		updateNavigationButtons();
		super.setEnabled(enabled);
	}

	private OnClickListener rewindListener = new OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayer == null) {
				return;
			}
			
			int position=mediaPlayer.getCurrentPosition();
			// Steps back five seconds from the current position, then refreshes the bar and the
			// hide timer.
			position-=5000;// milliseconds
			mediaPlayer.seekTo(position);
			updateProgress();
            showWithTimeout(5000);
		}
	};

	private OnClickListener forwardListener = new OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayer == null) {
				return;
			}
			
			int position = mediaPlayer.getCurrentPosition();
			// Steps forward fifteen seconds.
			position += 15000; // milliseconds
			mediaPlayer.seekTo(position);
			updateProgress();
            showWithTimeout(5000);
		}
	};

	/**
	 * Static and holding only a weak reference, so pending delayed messages do not keep the
	 * controller alive.
	 */
	private static class MessageHandler extends Handler{
		private final WeakReference<VASTLinearMediaController> controllerRef;

		MessageHandler(VASTLinearMediaController controller){
			this.controllerRef=new WeakReference<VASTLinearMediaController>(controller);
		}
		
		@Override
        public void handleMessage(Message msg) {
			VASTLinearMediaController controller=controllerRef.get();
			if(controller == null)
				return;
			// With no player, both hide and refresh messages are dropped.
			if(controller.mediaPlayer == null)
				return;			
			
            int pos;
            switch (msg.what) {
                case 1:
                	controller.hide();
                    break;
                case 2:
                    pos = controller.updateProgress();
                    if (!controller.dragging && controller.showing && controller.mediaPlayer.isPlaying()) {
                        msg = obtainMessage(2);
                        // Aligns the next refresh to the next whole second: at position 12,300 it
                        // waits 700 ms. The loop stops when dragging, hidden or paused, and the
                        // next showWithTimeout restarts it.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }



    /**
     * Attaches the current listeners and enables each button only when it has one.
     */
    private void updateNextPreviousButtons() {
        if (nextButton != null) {
            nextButton.setOnClickListener( nextClickListener );
            nextButton.setEnabled(nextClickListener != null);
        }
        if (previousButton != null) {
            previousButton.setOnClickListener( previousClickListener );
            previousButton.setEnabled(previousClickListener != null);
        }
    }
	
	
}
