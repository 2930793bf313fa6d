/*
 * Plays one VAST video ad on the player supplied by a display container, and watches the
 * publisher's content position to decide when a pre-roll or mid-roll is due. The constructor calls
 * initialize, which registers player callbacks and builds a listener. Each listener event fires
 * the matching VAST tracking URLs from the parsed XML, and some also broadcast status actions.
 * setVastInfo supplies the media URL that startAd plays; without it startAd only resumes content.
 * startAd adds overlay buttons, pauses content, plays the ad and starts a thread that ticks once a
 * second on the UI thread, while finishAd, onEnded and onError clear the overlays and hand
 * playback back to content.
 */
package com.syrodex.sdk.epvast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.ConditionVariable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.syrodex.sdk.BaseBroadcastReceiver;
import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMConstants;
import com.syrodex.sdk.epvast.player.EPContentProgressProvider;
import com.syrodex.sdk.epvast.player.EPVideoAdPlayer;
import com.syrodex.sdk.epvast.player.EPVideoProgressUpdate;
import com.syrodex.sdk.ui.mediator.VASTCreativeView;
import com.syrodex.sdk.vast.RFMVastInfo;
import com.syrodex.sdk.vast.VASTUtils;
import com.syrodex.sdk.vast.VASTXMLInfo;
import com.syrodex.sdk.vast.elements.ClickTracking;
import com.syrodex.sdk.vast.elements.Impression;
import com.syrodex.sdk.vast.elements.Tracking;
import com.syrodex.sdk.vast.elements.TrackingEvents;
import com.syrodex.sdk.vast.elements.VideoClicks;
import com.syrodex.sdk.video.VASTConfigInfo;
import com.syrodex.util.FetchURLTask;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;
import com.syrodex.util.image.Drawables;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Future;

/**
 * Reports the ad's progress through getAdProgress. The view and tick code casts the context to
 * Activity, so these paths need an Activity context.
 */
class EPRFMAdsManager implements ContentProgressProvider {

  private static final String TAG = "EPRFMAdsManager";

  /**
   * Only PLAYING drives ad-side ticking (quartiles, skip button). Every other value makes the tick
   * watch the content position instead. ENDED also makes onEnded return early.
   */
  private static final int VIDEO_STATE_PLAYING = 2;
  private static final int VIDEO_STATE_PAUSED = 0;
  private static final int VIDEO_STATE_ENDED = 3;
  private static final int VIDEO_STATE_ERROR = -1;

  private EPVideoAdPlayer adPlayer;
  private Context context;
  private VASTCreativeView.VASTCreativeViewListener creativeViewListener;
  private String mediaUrl;
  private boolean skipEnabled;
  /**
   * Seconds before skip is allowed. It is compared with the ad's current time rounded to whole
   * seconds.
   */
  private long skipOffset;
  /**
   * applyConfig keeps a configured value only if it is 1 or 2. Values above 2 become 1, and zero
   * or negative values leave the current one unchanged.
   */
  private int playBackOption;
  /**
   * Passed with every broadcastAction call.
   */
  private long broadcastId;
  private EPRFMAdsLoader adsLoader;
  private ImageButton closeButton;
  private Button skipButton;
  private String skipButtonColor;
  /**
   * Opening this lock ends the tick thread that is blocking on it. startProgressTracking replaces
   * it with a closed one for each new thread.
   */
  private ConditionVariable progressLock = new ConditionVariable(false);
  /**
   * Maps a whole-second position to a quartile name. Entries are removed as they fire, so each
   * fires at most once per computeQuartiles.
   */
  private SparseArray<String> quartileEvents;
  private int playState;
  private Runnable progressRunnable;
  private EPRFMAdDisplayContainer displayContainer;
  private EPContentProgressProvider contentProgressProvider;
  private DisplayMetrics displayMetrics;
  private Thread progressThread;
  /**
   * Shared with the caller. Keys are content seconds where an ad is due: false means not yet
   * dispatched and true means already dispatched. A second with no key has no ad.
   */
  private TreeMap<Integer, Boolean> positionFired;
  private RFMVastInfo vastInfo;
  /**
   * Set by initialize so a repeated call does not register a second player callback or replace the
   * listener.
   */
  private boolean started;

  private Future trackingFuture = null;


  EPRFMAdsManager(EPRFMAdDisplayContainer displayContainer,
      EPContentProgressProvider contentProgressProvider, Context context, EPRFMAdsLoader rfmAdsLoader, TreeMap<Integer, Boolean> positionFired) {
    this.skipEnabled = false;
    // Defaults stay in effect unless applyConfig overrides them.
    this.skipOffset = 3L;
    this.playBackOption = 1;
    this.broadcastId = 1;
    playState = VIDEO_STATE_PAUSED;
    skipButtonColor = "#80000000";
    this.displayContainer = displayContainer;
    this.contentProgressProvider = contentProgressProvider;
    this.context = context;
    // Density converts the skip layout's dp sizes to pixels.
    this.displayMetrics = this.context.getResources().getDisplayMetrics();
    this.adsLoader = rfmAdsLoader;
    this.positionFired = positionFired;
    initialize();
  }

  public void initialize(){
      if(started)
        return;

      started = true;
      // The callbacks below drive playState, which the tick thread reads to choose between ad and
      // content work.
      this.adPlayer = displayContainer.getPlayer();
      this.adPlayer.addCallback(new EPVideoAdPlayer.VideoAdPlayerCallback() {
          @Override
          public void onPlay()
          {
            // start has been reported by startAd, with impression and creativeView.
            playState = VIDEO_STATE_PLAYING;

          }

          @Override
          public void onVolumeChanged(int percentage)
          {


          }

          // Reports VAST pause before recording the state.
          @Override
          public void onPause()
          {
            creativeViewListener.onPauseEvent();
            playState = VIDEO_STATE_PAUSED;

          }

          @Override
          public void onResume()
          {
            creativeViewListener.onResumeEvent();
            playState = VIDEO_STATE_PLAYING;

          }

          // Quartile keys need the real duration, which is read here once the media is prepared.
          @Override
          public void onPrepared()
          {
            playState = VIDEO_STATE_PLAYING;
            computeQuartiles(adPlayer.getAdProgress().getDuration());

          }

          // Clears the overlays, gives playback back to content and reports a display failure.
          // State ERROR stops ad-side ticking.
          @Override
          public void onError()
          {
            displayContainer.getAdContainer().removeAllViews();
            adsLoader.notifyResumeContent();
            creativeViewListener.onAdFailedToDisplay("EPRFMAdsManager error", true);
            playState = VIDEO_STATE_ERROR;

          }

          @Override
          public void onEnded()
          {
            // Same teardown as finishAd (clear the overlays, give playback back to the content),
            // then report completion.
            if (playState == VIDEO_STATE_ENDED)
              return;
            displayContainer.getAdContainer().removeAllViews();
            adsLoader.notifyResumeContent();
            creativeViewListener.onCompleteEvent(true);
            playState = VIDEO_STATE_ENDED;
          }
      });

      // Capacity 5, though computeQuartiles puts at most three entries.
      quartileEvents = new SparseArray<>(5);
      // Each event method logs, then fires the VAST tracking URLs for its event type. Load,
      // display and start or complete events also broadcast an action to receivers.
      creativeViewListener = new VASTCreativeView.VASTCreativeViewListener() {
          public void onAdLoaded() {
              BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                      "on_mediator_did_finish_loading_ad");
          }

          public void onAdLoadFailed(String errMsg, boolean resetAdView) {


              BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                      "on_mediator_did_fail_to_load_ad");
          }

          public void onAdFailedToDisplay(String errMsg, boolean resetAdview) {

              BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                      "on_mediator_did_failed_to_display_ad");
          }

          public void onInterstitialAdWillDismiss() {
          }

          // Closing depends on the context being an Activity; a failed cast is caught and only
          // logged.
          public void onInterstitialAdDismissed() {
              try {
                  // vast finished, close ad.
                  ((Activity)context).finish();
              }catch (Exception e){
                  if(RFMLog.canLogVerbose())
                      e.printStackTrace();
              }
          }

          public void onCreativeViewEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "adEvent",
                          "VAST onCreativeViewEvent triggered");
              fireTrackingEvents("creativeView");
          }

          public void onImpressionEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "adEvent",
                          "VAST onImpressionEvent triggered");
              // Fires every impression URL in the VAST XML. Without parsed info, nothing is fired.
              if (vastInfo != null && vastInfo.getVASTXMLInfo() != null) {
                  List<Impression> impressionList = vastInfo.getVASTXMLInfo()
                          .getImpressions();
                  for (Impression impression : impressionList)
                      fireTrackingUrl(impression.getImpressionUrl());
              }
          }

          public void onStartEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "adEvent",
                          "VAST onStartEvent triggered");
              fireTrackingEvents("start");
              BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                      "on_video_ad_started");
          }

          public void onFirstQuartileEvent() {

              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "adEvent",
                          "VAST onFirstQuartileEvent triggered");
              fireTrackingEvents("firstQuartile");
          }

          public void onMidpointEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "adEvent",
                          "VAST onMidpointEvent triggered");
              fireTrackingEvents("midpoint");
          }

          public void onThirdQuartileEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "adEvent",
                          "VAST onThirdQuartileEvent triggered");
              fireTrackingEvents("thirdQuartile");
          }

          // Complete tracking and on_mediator_did_displayed_ad are always sent.
          // on_video_ad_complete is sent only when the video reached its end.
          public void onCompleteEvent(boolean videoPlayedTillTheEnd) {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "adRequestStatus",
                          "VAST onCompleteEvent triggered");
              fireTrackingEvents("complete");
              if (videoPlayedTillTheEnd)
                  BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                          "on_video_ad_complete");

              BaseBroadcastReceiver.broadcastAction(context, broadcastId,
                      "on_mediator_did_displayed_ad");
          }

          public void onPauseEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "userinteraction",
                          "VAST onPauseEvent triggered");
              fireTrackingEvents("pause");
          }

          public void onResumeEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "userinteraction",
                          "VAST onResumeEvent triggered");
              fireTrackingEvents("resume");
          }

          public void onExpandEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "userinteraction",
                          "VAST onExpandEvent triggered");
              fireTrackingEvents("expand");
          }

          public void onCollapseEvent() {
              // Collapse event
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "userinteraction",
                          "VAST onCollapseEvent triggered");
              fireTrackingEvents("collapse");
          }

          public void onVideoClickEvent() {
              if (RFMLog.canLogVerbose())
                  RFMLog.v(TAG, "userinteraction",
                          "VAST onVideoClickEvent triggered");
              if (vastInfo != null && vastInfo.getVASTXMLInfo() != null) {
                  List<VideoClicks> videoClicksList = vastInfo.getVASTXMLInfo()
                          .getVideoClicks();
                  // Fires every click tracking URL across all VideoClicks entries. The last
                  // non-empty click-through wins: for entries "a" then "", "a" is opened.
                  String clickThroughUrl = null;
                  for (VideoClicks videoClicks : videoClicksList) {
                      List<ClickTracking> clickTrackingList = videoClicks
                              .getClickTrackingList();
                      for (ClickTracking clickTracking : clickTrackingList) {
                          fireTrackingUrl(clickTracking.getClickTrackingUrl());
                      }
                      String currentUrl = videoClicks.getClickThroughUrl();
                      if (currentUrl != null && !currentUrl.isEmpty())
                          clickThroughUrl = currentUrl;
                  }

                  if (clickThroughUrl != null && !clickThroughUrl.isEmpty()) {
                      // ACTION_VIEW hands the URL to whatever app handles it. If no app is found,
                      // startActivity throws, and the error is logged.
                      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      try {
                          context.startActivity(intent);
                      } catch (Exception e) {
                          RFMLog.e(TAG,"error","Failed to launch browser from vast ad"+e.getLocalizedMessage());
                      }
                  }
              }
          }
      };
  }


  /**
   * Each URL is fetched as a task on the shared executor, so the caller does not wait. Only the
   * latest future is kept, and a rejected submission is logged.
   */
  private void fireTrackingUrl(String url){
      if(RFMLog.canLogDebug())
          RFMLog.d(TAG,"adTracking","Fire tracking URL"+url);
      FetchURLTask fetchURLTask = new FetchURLTask(url,null,null);
      try {
          trackingFuture = RFMExecutorService.instance().getExecutorService().submit(fetchURLTask);
      }catch (Exception e){
          RFMLog.e(TAG,"adTracking","Failed to firing tracking URLs"+e.getMessage()+e.getCause());
      }
  }

  /**
   * Looks up the event name in every TrackingEvents block and fires the URL of each block that has
   * it. With no VAST info, nothing is fired.
   */
  private void fireTrackingEvents(String  event) {
    if (vastInfo == null || vastInfo.getVASTXMLInfo() == null)
      return;
    List<TrackingEvents> trackingEventsList = vastInfo.getVASTXMLInfo().getTrackingEvents();
    for (TrackingEvents trackingEvents : trackingEventsList) {
      Tracking tracking = trackingEvents.getTrackingMapByType(event);
      if (tracking != null) {
        fireTrackingUrl(tracking.getTrackingUrl());
      }
    }

  }


  /**
   * A null event, and names other than the three below, are ignored.
   */
  private void dispatchQuartileEvent(String event){
    if(event == null)
      return;

    switch (event){
      case "firstQuartile":
        creativeViewListener.onFirstQuartileEvent();
        Log.d(TAG, "first quartile event" );
        break;

      case "midpoint":
        creativeViewListener.onMidpointEvent();
        Log.d(TAG, "mid quartile event" );
        break;

      case "thirdQuartile":
        creativeViewListener.onThirdQuartileEvent();
        Log.d(TAG, "third quartile event" );
        break;
    }
  }

  /**
   * Posts the skip button update to the UI thread. A failed cast or post is caught and logged.
   */
  private void updateProgress(final int progress,final float duration){


    try{
      ((Activity)context).runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
              updateSkipButton(progress,duration,skipEnabled);
        }
      });
    }catch (Exception e){
      if(RFMLog.canLogVerbose())
        e.printStackTrace();
      else if(RFMLog.canLogDebug())
        RFMLog.d(TAG,"adRequestStatus","Failed to update Progress counter");
    }
  }

  /**
   * The keys are whole seconds. For a 30 s ad: Math.round(7.5)=8, 15, and Math.round(22.5)=23. An
   * event fires once, on the first tick whose rounded current time reaches its key. An earlier
   * ad's keys are dropped.
   */
  private void computeQuartiles(float duration)
  {
    quartileEvents.clear();
    // A zero or negative duration leaves the map empty, so no quartile event fires for this ad.
    if(duration <= 0)
      return;

    // Keys can collide on short ads, and the later put replaces the earlier. For a 1 s ad the keys
    // are round(0.25)=0, round(0.5)=1 and round(0.75)=1, so midpoint is replaced by thirdQuartile.
    quartileEvents.put(Math.round(duration * 0.25f),"firstQuartile");
    quartileEvents.put(Math.round(duration * 0.5f),"midpoint");
    quartileEvents.put(Math.round(duration * 0.75f),"thirdQuartile");
  }


  private void startProgressTracking(){
    // Each thread ticks until its own lock is opened: opening the previous lock stops the earlier
    // thread, and the new thread gets a closed lock of its own.
    if(progressLock!=null)
      progressLock.open();
    // The runnable blocks on this local copy, so reassigning the field later still lets the old
    // lock stop only its own thread.
    final ConditionVariable lock = progressLock = new ConditionVariable(false);

    progressRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // The body runs before block(1000) waits up to a second. block returns true once the
          // lock is opened, which ends the loop, so at least one tick is always posted.
          do
          {
            ((Activity)context).runOnUiThread(new Runnable() {
              @Override
              public void run()
              {

                if(playState == VIDEO_STATE_PLAYING){
                  EPVideoProgressUpdate videoProgressUpdate = adPlayer.getAdProgress();
                  int adCurrTimeInSec = Math.round(videoProgressUpdate.getCurrentTime());
                  float duration = videoProgressUpdate.getDuration();
                  // SparseArray keeps keys sorted, so index 0 is the next quartile due. The loop
                  // catches up on any that were missed: with keys 8, 15 and 23, a tick at second
                  // 16 fires firstQuartile and then midpoint.
                  while(quartileEvents.size() > 0 && quartileEvents.keyAt(0) <= adCurrTimeInSec){
                    String quartileEvent = quartileEvents.valueAt(0);
                    quartileEvents.removeAt(0);
                    dispatchQuartileEvent(quartileEvent);
                  }
                  updateProgress(adCurrTimeInSec,duration);
                }


                // While no ad is playing (before play, paused, ended or failed), the content
                // position decides whether an ad is due.
                if(playState != VIDEO_STATE_PLAYING)
                {
                  EPVideoProgressUpdate videoProgressUpdate = contentProgressProvider.getPublisherContentProgress();
                  int playPosition = Math.round(videoProgressUpdate.getCurrentTime());
                  // A null value means no ad slot at this second, and true means it was already
                  // dispatched. The mark is set before dispatch so the slot fires once.
                  Boolean fired = positionFired.get(playPosition);
                  if(fired != null && !fired){
                    positionFired.put(playPosition,true);
                    RFMAdRequest.VastAdPosition adPosition;
                    // Second 0 of the content is a pre-roll, and any later slot is a mid-roll. For
                    // example, key 0 gives PRE and key 30 gives MID.
                    if(playPosition == 0){
                      adPosition = RFMAdRequest.VastAdPosition.PRE;
                    }else{
                      adPosition = RFMAdRequest.VastAdPosition.MID;
                    }
                    adsLoader.dispatchAd(adPosition);
                  }
                }

              }
            });

          }while(!lock.block(1000L));
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    };

    // Each call starts a new thread. The previous one exits after its own lock was opened above.
    progressThread = new Thread(progressRunnable);
    progressThread.start();
  }

  void setMediaUrl(String mediaUrl)
  {
    this.mediaUrl = mediaUrl;
  }

  String getMediaUrl()
  {
    return mediaUrl;
  }


  /**
   * With no media URL, content is simply resumed. Tracking still starts in both cases, so content
   * positions keep being checked for due ads.
   */
  public void startAd(){

    if(mediaUrl == null || mediaUrl.isEmpty())
    {
      adsLoader.notifyResumeContent();
    }else{


      FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
      ViewGroup adContainer = this.displayContainer.getAdContainer();

      RelativeLayout closeLayout = createCloseLayout((Activity)context);
      if (closeLayout != null)
      {

        adContainer.addView(closeLayout,overlayParams);
      }

      // The close button starts invisible when skip is on. updateSkipButton later chooses which of
      // the two is shown.
      if(skipEnabled){
        RelativeLayout skipLayout = createSkipLayout((Activity)context);
        if (skipLayout != null){
          adContainer.addView(skipLayout,overlayParams);
        }
        closeButton.setVisibility(View.INVISIBLE);
      }

      // Content is paused before the ad media is loaded and played.
      adsLoader.notifyPauseContent();

      // Play on load
      adPlayer.loadAd(mediaUrl);
      adPlayer.playAd();
      if(creativeViewListener != null)
      {
        // Impression, creativeView and start are reported right after playAd, in this order,
        // without waiting for onPlay.
        creativeViewListener.onImpressionEvent();
        creativeViewListener.onCreativeViewEvent();
        creativeViewListener.onStartEvent();
      }
    }
    startProgressTracking();

  }

  /**
   * Builds a top-right close button that ends the ad. It stores the button in closeButton, which
   * startAd and setButtonsVisible change later.
   */
  private RelativeLayout createCloseLayout(Activity parentActivity)
  {
    closeButton = new ImageButton(parentActivity);
    closeButton.setBackgroundColor(Color.TRANSPARENT);
    closeButton.setImageDrawable(Drawables.CLOSE_INDICATOR.createDrawable(parentActivity));
    closeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finishAd();
      }
    });
    RelativeLayout closeLayout = new RelativeLayout(parentActivity);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    closeLayout.addView(closeButton, params);
    return closeLayout;
  }

  private RelativeLayout createSkipLayout(Activity parentActivity)
  {
    skipButton = new Button(parentActivity);
    skipButton.setBackgroundColor(Color.parseColor(skipButtonColor));
    skipButton.setTextColor(Color.WHITE);
    skipButton.setTextSize(12);
    skipButton.setAllCaps(false);
    // The initial countdown uses the configured offset. Ticks replace this text once playback
    // begins.
    skipButton.setText(RFMConstants.SKIP_OFFSET_MESSAGE + skipOffset + " seconds");
    skipButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finishAd();
      }
    });
    // The skip button starts disabled and hidden until updateSkipButton shows it and, once the
    // offset passes, enables it.
    skipButton.setEnabled(false);
    skipButton.setVisibility(View.INVISIBLE);
    RelativeLayout skipLayout = new RelativeLayout(parentActivity);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            (int) (130 * displayMetrics.density), ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    params.rightMargin = (int) (0 * displayMetrics.density);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    params.bottomMargin = (int) (20.0F * displayMetrics.density);
    skipLayout.addView(skipButton, params);
    return skipLayout;
  }

  /**
   * True shows skip and removes close from layout (GONE). False does the reverse. Null buttons are
   * skipped.
   */
  private synchronized void setButtonsVisible(boolean isSkipCanBeVisible)
  {
    try{
      if (isSkipCanBeVisible)
      {
        if (skipButton != null)
          skipButton.setVisibility(View.VISIBLE);
        if (closeButton != null)
          closeButton.setVisibility(View.GONE);
      }
      else
      {
        if (skipButton != null)
          skipButton.setVisibility(View.GONE);
        if (closeButton != null)
          closeButton.setVisibility(View.VISIBLE);
      }
    }catch (Exception e){
      if(RFMLog.canLogVerbose())
        e.printStackTrace();
    }
  }

  /**
   * Reuses one RFMVastInfo across calls. It picks the media file that best matches the ad's width
   * and height and stores its string form as the URL startAd plays.
   */
  void setVastInfo(VASTXMLInfo vastXMLInfo) {
    if (vastInfo == null)
      vastInfo = new RFMVastInfo();

    vastInfo.setVASTXMLInfo(vastXMLInfo);
    setMediaUrl((VASTUtils.getBestMatchedMediaFileUri(
            vastXMLInfo.getInLine(), vastXMLInfo.getAdWidth(), vastXMLInfo.getAdHeight(), context)).toString());
  }

  /**
   * A null config keeps the defaults. Each setting is read in its own try, so a failing getter
   * resets only that setting.
   */
  void applyConfig(VASTConfigInfo config) {
    if(config == null)
      return;

    try
    {
      // This only ever switches skip on. An earlier true stays true unless a later read throws.
      if (config.getSkipEnabled() == VASTUtils.VAST_SKIP_ENABLED)
        skipEnabled = true;
    }
    catch (Exception e)
    {
      skipEnabled = false;
    }
    try
    {
      // A negative offset becomes 0, so the skip button is enabled on the first playing tick.
      skipOffset = config.getSkipOffset();
      if (skipOffset < 0)
        skipOffset = 0;
    }
    catch (Exception e)
    {
      skipOffset = 0;
    }
    try
    {
      if (config.getPlayBack() > 0)
      {
        playBackOption = config.getPlayBack();
        if (playBackOption < 0 || playBackOption > 2)
          playBackOption = 1;
      }
    }
    catch (Exception e)
    {
      if(RFMLog.canLogDebug())
        RFMLog.d(TAG,"adRequestStatus","Failed to obtain playback option from RFM response "+e.getMessage());
      playBackOption = 1;
    }
  }

  /**
   * Runs only when skip is configured. While the ad is not playing, close is shown and skip is
   * hidden.
   */
  private synchronized void updateSkipButton(long currentPosition, float duration, boolean useSkip)
  {
    if (!useSkip)
      return;

    if (playState != VIDEO_STATE_PLAYING) {
      setButtonsVisible(false);
      return;
    }
    else
      setButtonsVisible(true);

    // Whole seconds left before skip. With offset 5, position 2 gives 3 and the text ends in "
    // seconds". Position 4 gives 1 with the singular. Position 5 gives 0, which enables the
    // button.
    int secFromSkip = (int) (skipOffset - currentPosition);
    if (secFromSkip <= 0)
    {
      try
      {
        // update skip button.
        if (skipButton != null && !skipButton.isEnabled())
        {
          if (RFMLog.canLogDebug())
            RFMLog.d(TAG, "adRequestStatus", "Enable Skip button");
          skipButton.setText(RFMConstants.SKIP_AD_MESSAGE);
          skipButton.setEnabled(true);
        }
      }
      catch (Exception e)
      {
        if (RFMLog.canLogVerbose())
          e.printStackTrace();
        else if (RFMLog.canLogDebug())
          RFMLog.d(TAG, "adRequestStatus", "Failed to update Skip button text");
      }
    }
    else
    {
      if (RFMLog.canLogDebug())
        RFMLog.d(TAG, "adRequestStatus", "Update Skip message");
      try
      {
        if (skipButton != null)
        {
          String secondsMessage;
          if (secFromSkip == 1)
            secondsMessage = " second";
          else
            secondsMessage = " seconds";
          skipButton.setText(RFMConstants.SKIP_OFFSET_MESSAGE + secFromSkip + secondsMessage);
          skipButton.setEnabled(false);
          if (!skipButton.isShown())
            skipButton.setVisibility(View.VISIBLE);
        }
      }
      catch (Exception e)
      {
        if (RFMLog.canLogVerbose())
          e.printStackTrace();
        else if (RFMLog.canLogDebug())
          RFMLog.d(TAG, "adRequestStatus", "Failed to update Skip button text");
      }
    }
  }

  /**
   * ENDED is set first, so later ticks skip ad work and onEnded returns early. Completion tracking
   * is not fired here; only the displayed action is broadcast.
   */
  private void finishAd(){

    playState = VIDEO_STATE_ENDED;
    displayContainer.getAdContainer().removeAllViews();
    adsLoader.notifyResumeContent();
    BaseBroadcastReceiver.broadcastAction(context, broadcastId,
            "on_mediator_did_displayed_ad");
  }

  /**
   * Opening the lock ends the tick thread before the player pauses. No tick runs again until
   * resume starts a new thread.
   */
  public void pause()
  {
    if(progressLock != null)
      progressLock.open();
    creativeViewListener.onPauseEvent();
    adPlayer.pauseAd();
    adsLoader.notifyAdPaused();
  }

  /**
   * A new tick thread is started before playback resumes, so quartiles and skip updates continue.
   */
  public void resume()
  {
    startProgressTracking();
    creativeViewListener.onResumeEvent();
    adPlayer.resumeAd();
    adsLoader.notifyAdResumed();
  }

  @Override
  public EPVideoProgressUpdate getAdProgress(){
    return adPlayer.getAdProgress();
  }

  /**
   * Ends the tick thread without touching playback. Content position checks stop too, until a new
   * thread is started.
   */
  public void releaseLock(){
    if(progressLock != null)
      progressLock.open();
  }
}
