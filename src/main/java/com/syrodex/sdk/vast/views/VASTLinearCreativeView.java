/*
 * Plays a VAST linear video ad in an Android video player view and reports its tracking events to
 * a VASTCreativeViewListener. loadAdContent reads the server parameters and wraps the view in a
 * black frame with progress, play, close, countdown and skip overlays. It then picks the media
 * URI. displayCreative sets that URI, or a cached file when one is present, starts a load timeout
 * and a once-a-second progress thread, and calls start(). A small playbackState machine decides
 * which events fire: start() reports impression events only in TRANSITION, onPrepared moves the
 * state to PLAYING, and reportSuccessCompletionAndDestroy turns PLAYING or ERROR into a completion
 * or failure report. stopCondition is shared with the progress thread, and opening it ends that
 * thread.
 */
package com.syrodex.sdk.vast.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrodex.sdk.AdState;
import com.syrodex.sdk.OrientationManager;
import com.syrodex.sdk.RFMConstants;
import com.syrodex.sdk.ui.mediator.VASTCreativeView;
import com.syrodex.sdk.vast.RFMVastInfo;
import com.syrodex.sdk.vast.VASTUtils;
import com.syrodex.sdk.vast.VASTXMLInfo;
import com.syrodex.sdk.video.BaseVideoPlayer;
import com.syrodex.sdk.video.VideoPlayer;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.image.Drawables;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class VASTLinearCreativeView extends BaseVideoPlayer implements VASTCreativeView, VASTLinearMediaController.MediaPlayerControl {

	/**
	 * Playback lifecycle: TO_TRANSITION until displayCreative sets TRANSITION, PLAYING once
	 * onPrepared arrives in TRANSITION, COMPLETE after reportSuccessCompletionAndDestroy. ERROR
	 * comes from loadVideoContent, from a player error before completion, or from a timeout before
	 * playback.
	 */
	static final int STATE_ERROR         = -1;
	static final int STATE_TO_TRANSITION = 0;
	static final int STATE_TRANSITION    = 1;
	static final int STATE_PLAYING       = 2;
	static final int STATE_COMPLETE      = 3;

	private String logTag = VASTLinearCreativeView.class.getSimpleName();

	private Context context;
	private VASTCreativeViewListener listener;
	private RFMVastInfo vastInfo;
	/**
	 * Position handed to seekTo() by the next start(), which then resets it; 0 means no pending
	 * seek.
	 */
	private int pendingSeekPosition;
	/**
	 * Keyed by the whole second at which a quartile falls. SparseArray keeps its keys sorted, and
	 * the progress thread relies on this to take the earliest pending quartile with keyAt(0).
	 */
	private SparseArray<String> quartileEvents;
	private int playbackState = STATE_TO_TRANSITION;

	private OrientationManager orientationManager;
    
    /**
     * Starts closed, so the progress loop waits one second per tick. Opening it (resetAdView,
     * destroy, reportSuccessCompletionAndDestroy) makes block() return true and ends the loop.
     * Nothing here closes it again, so once it is open any later progress thread exits after its
     * first pass.
     */
    private ConditionVariable stopCondition = new ConditionVariable(false);
    private AdState.AdStateRO adState;
    
    private VASTLinearMediaController controls;
    
    private boolean skipEnabled = false;
    /**
     * Seconds of playback before the skip button is enabled, compared against the rounded playback
     * position in updateCountdown.
     */
    private long skipOffset = 3L;
	/**
	 * Server 'playback' option, kept within 0..2. PLAYBACK_SOUNDOFF mutes the player and puts the
	 * controller into its sound-off mode.
	 */
	private int playbackMode = 1;
    
    private Runnable progressRunnable;
    private Thread progressThread;
    private TextView countdownView;
    private ImageButton closeButton;
    private Button skipButton;
    private ImageButton playButton;
	private ProgressBar progressBar;
    private DisplayMetrics displayMetrics;
    /**
     * Half-transparent black in #AARRGGBB form, used behind the countdown and skip overlays.
     */
    private String overlayColor = "#80000000";
	private final int CLOSE_BUTTON_ID = 2003;
	private final int SKIP_BUTTON_ID = 2004;

	/**
	 * True only when adVideoUri is non-null and passes RFMUtils.isValidURL; displayCreative
	 * computes it again.
	 */
	private boolean videoValid = false;
	/**
	 * Media file chosen from the inline ad for the ad's width and height; stays null on the
	 * loadVideoContent path.
	 */
	private Uri adVideoUri;
	/**
	 * URI last passed to setVideoURI. It is compared with the ad's URI to decide whether the
	 * custom controls and touch handling apply.
	 */
	private Uri currentVideoUri;

	private Handler handler;
	private Runnable timeoutRunnable;

	public VASTLinearCreativeView(Context context) {
		this(context, null);
	}

	public VASTLinearCreativeView(Context context, AdState.AdStateRO adState) {
		this(context, null, null, adState);
	}

	public VASTLinearCreativeView(Context context, AttributeSet attrs, AdState.AdStateRO adState) {
		this(context, attrs, null, adState);
	}

	public VASTLinearCreativeView(Context context, VASTCreativeViewListener listener, AdState.AdStateRO adState) {
		this(context, null, listener, adState);
	}

    /**
     * adState is dereferenced in initialize(), the progress thread and the overlay helpers, so it
     * must be non-null before any load method runs. vastInfo starts as an empty RFMVastInfo so the
     * flag reads in initialize() have an object on the loadVideoContent path.
     */
    public VASTLinearCreativeView(Context context, AttributeSet attrs, VASTCreativeViewListener listener, AdState.AdStateRO adState) {
        super(context, attrs);
        this.listener = listener;
        this.adState = adState;
        this.pendingSeekPosition = 0;
		this.quartileEvents = new SparseArray<String>(4 + 1);
        this.orientationManager = new OrientationManager(context);
        this.displayMetrics = getResources().getDisplayMetrics();
		this.context = context;
		this.vastInfo = new RFMVastInfo();
    }

	public void setVASTCreativeViewListener(VASTCreativeViewListener vastCreativeListener) {
		listener = vastCreativeListener;
	}

	/**
	 * Failure path with no ad info: the overlays are still built, the state becomes ERROR, and the
	 * listener gets onAdFailedToDisplay marked non-critical.
	 */
	public void loadVideoContent(String failReason) {
		initialize();
		adVideoUri = null;
		playbackState = STATE_ERROR;
		reportLoadFailure(failReason, true);
	}

    @Override
    public void loadAdContent(RFMVastInfo adInfo) {
    	// A null adInfo is reported as a critical load failure (isNonCritical false), and no views
    	// are built.
    	if(adInfo == null) {
			if(listener != null) {
				listener.onAdLoadFailed("Vast info missing", false);
			}
    		return;
    	}	

    	vastInfo = adInfo;
        // Must run before initialize(), which reads skipEnabled and playbackMode when it decides
        // on the skip overlay and on muting.
        setVastParams(adInfo.getServerParams());
        initialize();
        VASTXMLInfo xmlInfo = this.vastInfo.getVASTXMLInfo();
		if(xmlInfo != null) {
			adVideoUri = VASTUtils.getBestMatchedMediaFileUri(xmlInfo.getInLine(), xmlInfo.getAdWidth(), xmlInfo.getAdHeight(),getContext());
		}

		videoValid = (adVideoUri != null && RFMUtils.isValidURL(adVideoUri.toString()));

		// onAdLoaded is reported whether or not videoValid is true; an invalid URI only surfaces
		// when displayCreative runs.
		try {
			if(this.vastInfo.isCacheableAd()) {
				if(listener != null) {
					listener.onAdLoaded();
				}
			} else {
				if(listener != null) {
					listener.onAdLoaded();
				}
			}
		} catch(Exception e) {
			if(RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}

    }

    /**
     * Reads three optional keys. 'skipEnabled' turns skipping on only for a case-insensitive
     * 'true' and otherwise leaves the flag unchanged, but an exception such as a null value forces
     * false. 'skipOffset' is parsed as seconds: '7' gives 7, '-5' clamps to 0 and 'abc' gives 0,
     * so skipping is allowed from the start.
     */
    private void setVastParams(Map<String, Object> serverParams) {
		if(serverParams == null || serverParams.size() <= 0) {
            return;
        }

        try {
        	if(serverParams.containsKey("skipEnabled")) {
				if(serverParams.get("skipEnabled").toString().equalsIgnoreCase(Boolean.TRUE.toString())) {
					skipEnabled = true;
				}
			}
        } catch(Exception e) {
			skipEnabled = false;
        }

		try {
			if(serverParams.containsKey("skipOffset")) {
				skipOffset = Long.parseLong(serverParams.get("skipOffset").toString());
				if(skipOffset < 0) {
					skipOffset = 0;
				}
			}
		} catch(Exception e) {
			skipOffset = 0;
		}

        try {
			if(serverParams.containsKey("playback")) {
				// Example: '2' is kept, while '3' or '-1' falls back to 1; 'x' throws and also
				// ends at 1.
				playbackMode = Integer.parseInt(serverParams.get("playback").toString());
				if(playbackMode < 0 || playbackMode > 2) {
					playbackMode = 1;
				}
			}
        } catch(Exception e) {
			if(RFMLog.canLogDebug()) {
				RFMLog.d(logTag, "adRequestStatus", "Failed to obtain playback option from RFM response " + e.getMessage());
			}
			playbackMode = 1;
        }
    };

	// Wraps this view in a frame layout together with the progress, play, close, countdown and skip overlays
    private void initialize() {
		// context must be an Activity, or this cast throws.
		Activity activity = (Activity) context;
		FrameLayout rootLayout = new FrameLayout(activity);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		// When the view is already attached, the new frame takes its slot at the same index with
		// this view's layout params. This view is then removed, because a view that still has a
		// parent cannot be added to rootLayout below.
		ViewGroup parent = (ViewGroup) this.getParent();
		if(parent != null) {
			int index = 0;

			// First find the index of create view
			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (parent.getChildAt(i) == this) {
					index = i;
					break;
				}
			}
			rootLayout.setId(2001);
			parent.addView(rootLayout, index, this.getLayoutParams());
			parent.removeView(this);
		}

        rootLayout.setBackgroundColor(Color.BLACK);

		FrameLayout.LayoutParams fullRule = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        FrameLayout.LayoutParams centerRule = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
		progressBar.setVisibility(View.GONE);

		playButton = new ImageButton(activity);
		playButton.setBackgroundColor(0x000000);
		playButton.setImageDrawable(Drawables.MEDIA_PLAY_OVERLAY.createDrawable(this.getContext()));

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				playButton.setVisibility(View.GONE);
				start();
			}
		});
		// Children are drawn in the order they are added, so the progress bar, the play button and
		// the later overlays sit above the video.
		rootLayout.addView(this, fullRule);
		rootLayout.addView(progressBar, centerRule);
        rootLayout.addView(playButton, centerRule);

        // Close, countdown and skip overlays exist only for interstitials, and the countdown only
        // for rewarded video.
        if(adState.isAdInterstitial()) {
            RelativeLayout closeLayout = createCloseLayout(activity);
            if(closeLayout != null) {
                rootLayout.addView(closeLayout, fullRule);
            }

			if(vastInfo.isRewardedVideo()) {
				rootLayout.addView(createCountdownLayout(activity), fullRule);
			}

            if(skipEnabled) {
                RelativeLayout skipLayout = createSkipLayout(activity);
                if(skipLayout != null) {
					rootLayout.addView(skipLayout, fullRule);
                }
				// With skipping on, the close button starts hidden, and updateSkipVisibility later
				// swaps it with the skip button. closeButton is non-null here because
				// createCloseLayout ran just above in the same interstitial branch.
				closeButton.setVisibility(View.INVISIBLE);
            }
        }

        boolean wifiMode = (this.playbackMode == VASTUtils.PLAYBACK_SOUNDOFF);
        controls = new VASTLinearMediaController(context, adState.isAdInterstitial(), vastInfo.isfullScreen(), wifiMode, vastInfo.isRewardedVideo());
        // At this point currentVideoUri is still null, so updateControls takes its non-matching
        // branch and clears the controller's anchor.
        updateControls();

        this.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onPrepared() {
				// Quartile seconds come from the duration in ms: 10000 ms gives 2.5→3, 5.0→5 and
				// 7.5→8, since Math.round rounds halves up. When two quartiles round to the same
				// second, the later put replaces the earlier. For example, 2000 ms puts
				// firstQuartile and midpoint both at 1, and only midpoint remains.
				quartileEvents.put(Math.round((getDuration() * 0.25f) / 1000), "firstQuartile");
            	quartileEvents.put(Math.round((getDuration() * 0.5f) / 1000), "midpoint");
            	quartileEvents.put(Math.round((getDuration() * 0.75f) / 1000), "thirdQuartile");
				// Preparation ends the load timeout. Only a prepare in TRANSITION moves the state
				// to PLAYING and shows the skip button; in any other state skip is hidden and
				// close is shown.
				cancelTimeout();
            	progressBar.setVisibility(View.GONE);
				if(playbackState == STATE_TRANSITION) {
					playbackState = STATE_PLAYING;
					updateSkipVisibility(true);
				} else {
					updateSkipVisibility(false);
				}
            }

            @Override
            public void onPlay() {
            }



            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {
				// Playback resumes through start() (the controls' play button), which reports here
				// after a pause; resume() below is VideoView's reopen after suspend, which nothing calls.
				if(playbackState == STATE_PLAYING && listener != null) {
					listener.onResumeEvent();
				}
            }

            @Override
            public void onCompleted() {
				reportSuccessCompletionAndDestroy(true);
            }

			@Override
			public void onInfo(int what, int extra) {
				// Buffering
				if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					progressBar.setVisibility(View.VISIBLE);
				}
				// Buffering ended
				else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					progressBar.setVisibility(View.GONE);
				}
			}

            @Override
            public void onError(int what, int extra) {
				String errorMessage = null;
				// Only an error before COMPLETE or ERROR changes the state; otherwise errorMessage
				// stays null and the log line carries null. Nothing is reported here. An error
				// before onPrepared leaves the load timeout pending, and when it fires, onTimeout
				// finds ERROR and reports onAdFailedToDisplay.
				if(playbackState == STATE_TO_TRANSITION || playbackState == STATE_TRANSITION || playbackState == STATE_PLAYING) {
					playbackState = STATE_ERROR;
					errorMessage = "Error while attempting to play Video Ad, Error: What=" + what + ", Extra=" + extra;
				}
				if(RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "vast", errorMessage);
				}

				if(controls != null && controls.isShowing()) {
					controls.hide();
				}
				progressBar.setVisibility(View.GONE);
            }
        });

        // Sound-off mode mutes the player as soon as the views are built, before any URI is set.
        if(this.playbackMode == VASTUtils.PLAYBACK_SOUNDOFF) {
            muteMediaPlayer();
        }

		// removeAllViews drops every other child of the original parent, including the frame
		// inserted above. The frame is then added back to fill the parent.
		if(parent != null) {
			ViewGroup.LayoutParams adFrame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			parent.removeAllViews();
			parent.addView(rootLayout, adFrame);
		}
    }

    /**
     * The close button calls destroy() directly, so it sends the dismiss callbacks without a
     * completion or failure event.
     */
    private RelativeLayout createCloseLayout(Activity activity) {
        if(!adState.isAdInterstitial()) {
            return null;
        }
		closeButton = new ImageButton(activity);
		closeButton.setBackgroundColor(0x000000);
		closeButton.setImageDrawable(Drawables.CLOSE_INDICATOR.createDrawable(this.getContext()));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				VASTLinearCreativeView.this.destroy();
			}
		});
		closeButton.setId(CLOSE_BUTTON_ID);

		RelativeLayout layout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams rule = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rule.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rule.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layout.addView(closeButton, rule);

		return layout;
    }

	/**
	 * Builds the rewarded countdown bubble at the top left with 10dp margins. The circle drawable
	 * replaces the plain background colour; setBackground needs API 16, and older devices use
	 * setBackgroundDrawable. If building the text view throws, the inner frame may lack it, but
	 * the outer layout is still returned.
	 */
	private RelativeLayout createCountdownLayout(Activity activity) {
		RelativeLayout frame = new RelativeLayout(activity);
		try {
			countdownView = new TextView(activity);
			countdownView.setBackgroundColor(Color.parseColor(overlayColor));
			countdownView.setTextColor(Color.WHITE);
			countdownView.setGravity(Gravity.CENTER);
			countdownView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				countdownView.setBackground(RFMUtils.drawCircle((int) (30 * displayMetrics.density), (int) (35 * displayMetrics.density), Color.parseColor(overlayColor)));
			} else {
				countdownView.setBackgroundDrawable(RFMUtils.drawCircle((int) (30 * displayMetrics.density), (int) (35 * displayMetrics.density), Color.parseColor(overlayColor)));
			}

			RelativeLayout.LayoutParams rule = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rule.addRule(RelativeLayout.CENTER_IN_PARENT);
			frame.addView(countdownView, rule);
		} catch (Exception e) {
			if(RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}

		RelativeLayout layout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams rule = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.setBackgroundColor(Color.TRANSPARENT);

		rule.leftMargin = (int) (10 * displayMetrics.density);
		rule.topMargin = (int) (10 * displayMetrics.density);
		rule.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rule.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layout.addView(frame, rule);

		return layout;
	}

	/**
	 * Gives the custom controller this player. When the playing URI is the ad's, the built-in
	 * MediaController is detached and the custom one is anchored to the parent (or to this view
	 * when unattached) and disabled; otherwise the anchor is cleared. Called from initialize() and
	 * after every setVideoURI.
	 */
	private void updateControls() {

		if(controls != null) {
			controls.setMediaPlayer(this);
		}

		if(isVideoUriMatched()) {
			if(controls != null) {
				setMediaController(null);

				View anchorView = (View)this.getParent() instanceof View ? (View)this.getParent() : this;
				controls.setAnchorView(anchorView);
				controls.setEnabled(false);
			}
		} else {
			if(controls != null) {
				controls.clearAnchorView();
			}

			if(vastInfo.isfullScreen()) {
				toggleFullScreen(true);
			}
		}
	}

	/**
	 * Background loop: the first pass runs at once, then one pass per second until stopCondition
	 * opens. Each pass reports at most one quartile. For interstitials it also posts a countdown
	 * and skip update to the UI thread, since views may only be changed there.
	 */
	private void startProgressThread() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    do {
                    	// Position in ms rounded to whole seconds, the same unit as the quartile
                    	// keys; for example, 4600 ms gives 5.
                    	int progressSeconds = Math.round(getCurrentPosition() / 1000f);
                        if (playbackState == STATE_PLAYING) {
		                    // The earliest pending quartile at or before the current second is taken, so a
		                    // tick that passes over its second still reports it.
		                    String event = null;
		                    int eventKey = 0;
		                    if (quartileEvents.size() > 0 && quartileEvents.keyAt(0) <= progressSeconds) {
		                        eventKey = quartileEvents.keyAt(0);
		                        event = quartileEvents.valueAt(0);
		                    }
		                    if (event != null) {
		                        // Each quartile is reported once, though the position may stay on its second
		                        // (paused, buffering) for several ticks.
		                        quartileEvents.remove(eventKey);
		                        // Only one quartile per tick: if several are overdue, they go out
		                        // on successive ticks, earliest first.
		                        switch (event) {
		                            case "firstQuartile":
		                            	listener.onFirstQuartileEvent();
		                                break;
		                            case "midpoint":
		                            	listener.onMidpointEvent();
		                                break;
		                            case "thirdQuartile":
		                            	listener.onThirdQuartileEvent();
		                                break;
									default:
										break;
		                        }
		                    }
	                    }

	                    if(adState.isAdInterstitial()) {
	                        try {
	                        	((Activity) context).runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                	updateCountdown(skipEnabled);
	                                }
	                            });
	                        } catch (Exception e) {
								if(RFMLog.canLogVerbose()) {
									e.printStackTrace();
								} else if(RFMLog.canLogDebug()) {
									RFMLog.d(logTag, "adRequestStatus", "Failed to update Progress counter");
								}
	                        }
	                    }

                    } while (!stopCondition.block(1000));
                } catch(Exception e) {
					if(RFMLog.canLogDebug()) {
						RFMLog.d(logTag, "adRequestStatus", "Failed to get details about the video");
					} else if(RFMLog.canLogVerbose()) {
						e.printStackTrace();
					}
                }
            }
        };
		progressThread = new Thread(progressRunnable);
        progressThread.start();
    }

	/**
	 * For a cacheable ad with a cached path, the current URI only has to contain that path,
	 * because displayCreative plays Uri.fromFile(path), whose string embeds it. Otherwise the URI
	 * must equal adVideoUri. Returns false while no URI has been set.
	 */
	private boolean isVideoUriMatched() {
		return (vastInfo.isCacheableAd() && vastInfo.getCachedVideoURI() != null ?
			(currentVideoUri != null && currentVideoUri.toString().contains(vastInfo.getCachedVideoURI())) :
			(currentVideoUri != null && currentVideoUri.equals(adVideoUri)));

	}

	/**
	 * currentVideoUri is recorded before super.setVideoURI so that updateControls sees the new
	 * URI. The progress bar stays visible until onPrepared or the end of buffering hides it.
	 */
	@Override
	public void setVideoURI(Uri videoURI) {
		currentVideoUri = videoURI;
		super.setVideoURI(videoURI);
		updateControls();
		progressBar.setVisibility(View.VISIBLE);
	}

    @Override
    public void resetAdView() {
		if(stopCondition != null) {
            stopCondition.open();
        }
		cancelTimeout();
    }

    @Override
    public void destroy() {
        // Order: stop playback and the load timeout, notify will-dismiss, stop the progress thread,
        // leave full screen, notify dismissed.
        stopPlayback();
        cancelTimeout();
        if(listener != null) {
            listener.onInterstitialAdWillDismiss();
        }
        if(stopCondition != null) {
            stopCondition.open();
        }
        if(isFullScreen()) {
            toggleFullScreen(false);
        }
		if(listener != null) {
			listener.onInterstitialAdDismissed();
		}
    }

    /**
     * isNonCritical is passed straight through: loadVideoContent passes true, and the invalid-URI
     * path in reportSuccessCompletionAndDestroy passes false.
     */
    private void reportLoadFailure(String errorMessage, boolean isNonCritical) {
        if(RFMLog.canLogDebug()) {
        	RFMLog.d(logTag, "adRequest", "Request failed:"+errorMessage);
        }

		if(listener != null) {
            listener.onAdFailedToDisplay(errorMessage, isNonCritical);
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isVideoUriMatched()) {
			// controls is created in initialize(). The gesture is taken so that its ACTION_UP
			// arrives: a tap shows or hides the controls and is a click on the video.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				if(!controls.isShowing()) {
					controls.show();
				} else {
					controls.hide();
				}
				if(listener != null) {
					listener.onVideoClickEvent();
				}
			}
			return true;
		}

		// When the ad's URI is not playing, the event still goes to super, but false is returned,
		// so the rest of the gesture is not delivered to this view.
		super.onTouchEvent(event);
		return false;
	}

	@Override
	public void start() {

		if(RFMLog.canLogVerbose()) {
			RFMLog.v(logTag, "adRequestStatus", "start() ");
		}

		if (pendingSeekPosition != 0) {
			this.seekTo(pendingSeekPosition);
			pendingSeekPosition = 0;
		}
		super.start();

		if(playbackState == STATE_TRANSITION  && listener != null) {
			listener.onImpressionEvent();
			listener.onCreativeViewEvent();
			listener.onStartEvent();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if(playbackState == STATE_PLAYING && listener != null) {
			listener.onPauseEvent();
		}

	}

	@Override
	public void resume() {
		super.resume();
		if(playbackState == STATE_PLAYING && listener != null) {
			listener.onResumeEvent();
		}
	}


	/**
	 * Always true, so destroy() always calls toggleFullScreen(false).
	 */
	@Override
	public boolean isFullScreen() {
		return true;
	}

	@Override
	public void toggleFullScreen(boolean fullScreen) {
	}

	@Override
	public void toggleVolumeControl(boolean mute) {
		if(mute) {
			muteMediaPlayer();
		} else {
			unmuteMediaPlayer();
		}
	}

	@Override
	public void displayCreative() {


		Uri videoUri = adVideoUri;
		videoValid = (adVideoUri != null && RFMUtils.isValidURL(adVideoUri.toString()));

		if(!videoValid) {
			playbackState = VASTLinearCreativeView.STATE_COMPLETE;
			reportSuccessCompletionAndDestroy(false);
			return;
		}

		if(vastInfo.isCacheableAd() && vastInfo.getCachedVideoURI() != null)
		{
			String cachedVideoPath = vastInfo.getCachedVideoURI();
			try {
				if (cachedVideoPath != null && cachedVideoPath.length() > 0) {
					videoUri = Uri.fromFile(new File(cachedVideoPath));
				}
			} catch (Exception e) {
				videoUri = null;
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
			}
		}

		// Started before the URI is set, so the first ticks see TRANSITION and report no
		// quartiles, while countdown updates begin at once for interstitials.
		startProgressThread();

		if(videoValid) {
			playbackState = STATE_TRANSITION;
			// With false, the player is muted only in sound-off mode.
			setVolumeControl(false);
			startTimeout();
			setVideoURI(videoUri);
		} else {
			playbackState = STATE_ERROR;
			reportSuccessCompletionAndDestroy(false);
		}

		// Full-screen ads ask OrientationManager for landscape; a failure is only logged, and
		// playback goes on.
		if(vastInfo.isfullScreen()) {
			try {
				if (forceLandscape()) {
					if (RFMLog.canLogVerbose()) {
						RFMLog.v(logTag, "adRequestStatus", "Successfully forced landscape");
					}
				} else if (RFMLog.canLogVerbose()) {
					RFMLog.v(logTag, "adRequestStatus", "Failed to force landscape");
				}
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
			}
		}

		playButton.setVisibility(View.GONE);

		start();
	}

    private boolean forceLandscape() throws Exception {
        return orientationManager.setOrientation(OrientationManager.Orientation.LANDSCAPE, true, adState);
    }
    
    /**
     * A skip is reported as a completion with reportComplete false, unlike the true passed from
     * onCompleted.
     */
    private void onSkipClicked() {
    	reportSuccessCompletionAndDestroy(false);
    }

    /**
     * Ends the ad. From PLAYING the listener gets onCompleteEvent(reportComplete), which is true
     * only from onCompleted; from ERROR it gets onAdFailedToDisplay. Both cases then move to
     * COMPLETE and destroy. In the other states, only an invalid URI is reported before destroy.
     * Since COMPLETE is set, a later call sends no second completion or failure report.
     */
    private void reportSuccessCompletionAndDestroy(boolean reportComplete) {
    
    	if(this.playbackState == STATE_PLAYING || this.playbackState == STATE_ERROR) {
            if(listener != null) {
				if(this.playbackState == STATE_PLAYING) {
					listener.onCompleteEvent(reportComplete);
				} else {
					listener.onAdFailedToDisplay("Failed to load Vast Video load from URI " + adVideoUri, false);
				}
            }
            playbackState = STATE_COMPLETE;
            destroy();
        } else {
			if(!videoValid) {
				reportLoadFailure("Could not load Vast Video from URI " + adVideoUri, false);
			}
			destroy();
        }
     
        if(controls != null && controls.isShowing()) {
            controls.hide();
        }
        stopCondition.open();
    }

    /**
     * muted is the inherited flag. Passing false mutes only when playbackMode is sound-off, so
     * other modes stay audible.
     */
    private void setVolumeControl(boolean unmute) {
		if(unmute) {
			muted = false;
		} else {
			muted = this.playbackMode == VASTUtils.PLAYBACK_SOUNDOFF;
		}
	}
    
    /**
     * The skip button starts disabled and invisible, 150dp wide at the bottom right, 5dp from the
     * edge and 50dp up. updateCountdown enables it once skipOffset seconds have played.
     */
    private RelativeLayout createSkipLayout(Activity activity) {

    	if(!adState.isAdInterstitial()) {
            return null;
        }

		skipButton = new Button(activity);
		skipButton.setBackgroundColor(Color.parseColor(overlayColor));
		skipButton.setTextColor(Color.WHITE);
		skipButton.setTextSize(14f);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			skipButton.setAllCaps(false);
		}

		// The initial text shows the full offset; for example, skipOffset 3 gives
		// SKIP_OFFSET_MESSAGE followed by '3 seconds'.
		skipButton.setText(RFMConstants.SKIP_OFFSET_MESSAGE + skipOffset + " seconds");
        skipButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onSkipClicked();
            }
        });
        skipButton.setEnabled(false);
		skipButton.setVisibility(View.INVISIBLE);
		skipButton.setId(SKIP_BUTTON_ID);

		RelativeLayout layout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams rule = new RelativeLayout.LayoutParams((int)(150 * displayMetrics.density), RelativeLayout.LayoutParams.WRAP_CONTENT);
		rule.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rule.rightMargin = (int)(5 * displayMetrics.density);
		rule.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rule.bottomMargin = (int)(50 * displayMetrics.density);
		layout.addView(skipButton, rule);
        return layout;
    }

	/**
	 * synchronized because it is reached both from onPrepared and from countdown updates posted by
	 * the progress thread. With skipping off, the close button is simply shown. Otherwise skip and
	 * close swap: show brings up skip and removes close from layout, and false does the reverse.
	 */
	private synchronized void updateSkipVisibility(boolean show) {

		if(!adState.isAdInterstitial()) {
			return;
		}

		if(!skipEnabled) {
			if (closeButton != null) {
				closeButton.setVisibility(View.VISIBLE);
			}
			return;
		}

		try {
			if (show) {
				if (skipButton != null) {
					skipButton.setVisibility(View.VISIBLE);
				}

				if (closeButton != null) {
					closeButton.setVisibility(View.GONE);
				}
			} else {
				if (skipButton != null) {
					skipButton.setVisibility(View.GONE);
				}
				if (closeButton != null) {
					closeButton.setVisibility(View.VISIBLE);
				}
			}
		} catch(Exception e) {
			if(RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the UI thread once per progress tick. Remaining seconds are round(duration/1000)
	 * minus round(position/1000); for example, 30000 ms and 12400 ms give 30 - 12 = 18. Outside
	 * PLAYING the skip button is hidden. In PLAYING, offset = skipOffset - progress: skipOffset 3
	 * at 2 s shows '1 second', and at 3 s the offset of 0 enables the button.
	 */
	private synchronized void updateCountdown(boolean isSkippable) {

		int progress = Math.round(getCurrentPosition() / 1000f);
        try {
            if(countdownView != null) {
				int counter = Math.round(getDuration() / 1000f) - progress;
				countdownView.setText(String.format(Locale.US, "%d", counter));
            }
        } catch(Exception e) {
        	if(RFMLog.canLogVerbose()) {
        		e.printStackTrace();
        	}
        }

        if(isSkippable) {

            if (playbackState != STATE_PLAYING) {
				updateSkipVisibility(false);
            } else {
				updateSkipVisibility(true);
            	int offset = (int)(skipOffset - progress);
            	if(offset <= 0) {
					try {
						// The isEnabled check makes the switch to SKIP_AD_MESSAGE happen once;
						// later ticks leave the text alone.
						if (skipButton != null && !skipButton.isEnabled()) {
							if (RFMLog.canLogDebug()) {
								RFMLog.d(logTag, "adRequestStatus", "Enable Skip button");
							}
							skipButton.setText(RFMConstants.SKIP_AD_MESSAGE);
							skipButton.setEnabled(true);
						}
					} catch (Exception e) {
						if (RFMLog.canLogVerbose()) {
							e.printStackTrace();
						} else if (RFMLog.canLogDebug()) {
							RFMLog.d(logTag, "adRequestStatus", "Failed to update Skip button text");
						}
					}
            	}
            	else {
					if (RFMLog.canLogDebug()) {
						RFMLog.d(logTag, "adRequestStatus", "Update Skip message");
					}

					try {
						if (skipButton != null) {
							skipButton.setText( RFMConstants.SKIP_OFFSET_MESSAGE + offset + (offset == 1 ? " second" : " seconds"));
							if(!skipButton.isShown()) {
								skipButton.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						if (RFMLog.canLogVerbose()) {
							e.printStackTrace();
						} else if (RFMLog.canLogDebug()) {
							RFMLog.d(logTag, "adRequestStatus", "Failed to update Skip button text");
						}
					}
            	}
            }
        }
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the timeout runs on that thread. Any
	 * earlier pending timeout is removed first so that only one is pending at a time, and
	 * VIDEO_TIMEOUT is the delay in milliseconds.
	 */
	private void startTimeout() {

		if(handler != null && timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
		}

		handler = new Handler();
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				if (RFMLog.canLogDebug()) {
					Map<String, String> event = new WeakHashMap<String, String>();
					event.put("type", "timeout");
					event.put("desc", "Failed to load Vast Video");
					RFMLog.formatLog(logTag, "adRequestStatus", event, RFMLog.DEBUG);
				}
				onTimeout();
			}
		};

		handler.postDelayed(timeoutRunnable, RFMConstants.VIDEO_TIMEOUT);
	}

	private void onTimeout() {
		// A timeout while STATE_PLAYING is ignored. Before playback it becomes an error report. In
		// STATE_COMPLETE or STATE_ERROR it falls through to the same report; destroy() cancels the
		// timeout, so a destroyed view gets none.
		if(playbackState == STATE_TRANSITION || playbackState == STATE_TO_TRANSITION) {
			playbackState = STATE_ERROR;
		} else if(playbackState == STATE_PLAYING) {
			if(RFMLog.canLogVerbose()) {
				RFMLog.v(logTag, "adRequestStatus", "Video Ad is playing, close the timer");
			}
			return;
		}
		reportSuccessCompletionAndDestroy(false);
	}

	/**
	 * The handler is kept; removeCallbacks does nothing if the runnable has already run or was
	 * removed.
	 */
	private void cancelTimeout() {
		if(handler != null) {
			handler.removeCallbacks(timeoutRunnable);
		}

		if(RFMLog.canLogVerbose()) {
			RFMLog.v(logTag, "adRequestStatus", "Cancel video timer");
		}
	}

	/**
	 * True when there is no skip button (skipping off, not an interstitial, or views not built
	 * yet) or once the button has been enabled after skipOffset seconds.
	 */
	public boolean canCloseVideo() {
		return skipButton == null || skipButton.isEnabled();
	}
}
