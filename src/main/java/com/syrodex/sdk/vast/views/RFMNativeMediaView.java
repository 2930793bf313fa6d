package com.syrodex.sdk.vast.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.syrodex.sdk.VisibilityTracker;
import com.syrodex.sdk.ui.mediator.AdImplementation;
import com.syrodex.sdk.ui.mediator.VASTCreativeView;
import com.syrodex.sdk.vast.RFMVastInfo;
import com.syrodex.sdk.vast.elements.ClickTracking;
import com.syrodex.sdk.vast.elements.Impression;
import com.syrodex.sdk.vast.elements.Tracking;
import com.syrodex.sdk.vast.elements.TrackingEvents;
import com.syrodex.sdk.vast.elements.VideoClicks;
import com.syrodex.util.FetchURLTask;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 
 * NativeMediaView is a High level view,
 * which manages the native video creative views. Based on user interaction and callbacks
 * from the video player it fires the tracking events that are defined in the VAST info.
 *
 */
public class RFMNativeMediaView extends RelativeLayout implements VisibilityTracker.VisibilityListener, AdImplementation
{
    /***
    * Interface listener used to give load callback after video is loaded.
    */
   public interface LoadVideoListener
   {
       /**
        * callback when Native Video Ad has been loaded successfully.
        */
       public void onVideoAdLoadSuccess();

       /**
        * callback when Native Video Ad load request has failed with error.
        */
       public void onVideoAdLoadFailure(String errorMsg);

       /**
        * callback when Native Video has finished playing to completion.
        */
       public void onVideoCompleted();
       
       /**
        * callback when user has clicked on Native Video Ad.
        */
       public void onVideoClicked();

   }
   
   private RFMNativeVideoPlayer videoPlayer;
   private Context context;
   private LoadVideoListener loadListener;
   private boolean loaded = false;
   private RFMVastInfo vastInfo;
   /**
    * Holds the current player; load, show and resetAdViews act on every entry.
    */
   private List<VASTCreativeView> creativeViews = new ArrayList<VASTCreativeView>(3);
   private final String logTag = "NativeMediaView";
   /**
    * Holds only the most recently submitted tracking request, so resetAdViews can cancel that one
    * request but none submitted before it.
    */
   private Future trackingTask = null;

@Override
public void onVisibilityChanged(boolean hasFocus) {
	// Visibility can change before createAdView or after destroy, when there is no player to
	// update.
	if(videoPlayer != null){
		videoPlayer.updatePlaybackForFocus(hasFocus);
	}
}

/**
    * Constructor to create Native Video View.
    */
   public RFMNativeMediaView(@NonNull Context context)
   {
       this(context, null);
   }

   /**
    * Constructor to create Native Video View.
    */
   public RFMNativeMediaView(@NonNull Context context, AttributeSet attrs)
   {
       this(context, attrs, null);
   }
   
   /**
    * Constructor for Native Video view.
    * @param context
    * @param attrs
    * @param vastInfoBundle bundle that may carry the VAST info
    */
   public RFMNativeMediaView(@NonNull Context context, AttributeSet attrs, Bundle vastInfoBundle)
   {
       super(context, attrs);
       this.context = context;
       // Without a bundle vastInfo stays null, and every tracking and click handler below then
       // fires nothing.
       if(null != vastInfoBundle){
    	   vastInfo = readVastInfo(vastInfoBundle);
       }
   }

   /**
    * Set Callback listener for Native Video Ad success/failure events.
    * @param videoListener - callback to deliver success/failure events.
    */
   public void setLoadVideoListener(LoadVideoListener videoListener)
   {
       this.loadListener = videoListener;
   }
   
   /**
    * Creates the video player, lays it out, loads the creative and shows it.
    */
   public void loadVideo(int width, int height)
   {
	   // Order matters: createAdView sets videoPlayer and adds it to creativeViews, which
	   // layoutVideoPlayer dereferences and load and show iterate.
	   createAdView();
       layoutVideoPlayer(width, height);
       load();
       show();
   }
   
   /**
    * use this method to add the video player to this {@link RelativeLayout} with the END_OF rule
    * 
    * @param width Width of Ad view within parentview
    * @param height height of Ad view within parentview 
    * 
    */
   protected void layoutVideoPlayer(int width, int height)
   {
       //params for video player
       RelativeLayout.LayoutParams videoPlayerParams = new RelativeLayout.LayoutParams(
               width, height);
       
       setBackgroundColor(Color.TRANSPARENT);
       videoPlayerParams.addRule(RelativeLayout.END_OF);
       videoPlayer.setLayoutParams(videoPlayerParams);

       addView(videoPlayer, videoPlayerParams);
       videoPlayer.setVisibility(View.VISIBLE);
   }


	/**
	 * method to load the creative in subviews
	 */
	@Override
	public void load() {
		for (VASTCreativeView creativeView : creativeViews) {
			creativeView.loadAdContent(vastInfo);
		}
	}

    /**
     * Show the ad
     */
    @Override
    public void show() {
    	
    	//call displayCreative to start playing each view 
    	for (VASTCreativeView creativeView : creativeViews) {
			creativeView.displayCreative();
		}
    }

   /**
    * Allow back press on interstitial ad
    */
   @Override
   public boolean allowBackPress() {
	    return true;
   }
   
   @Override
   public View createAdView() 
   {
	   // A player from an earlier call is released and replaced.
	   if (videoPlayer != null) {
		   videoPlayer.destroy();
		   removeView(videoPlayer);
		   creativeViews.remove(videoPlayer);
	   }
	   // The listener is bound before the player joins creativeViews, so callbacks raised during
	   // load already reach this view.
	   videoPlayer = new RFMNativeVideoPlayer(context, null, null);
	   bindCreativeViewListener();
	   creativeViews.add(videoPlayer);
	   return videoPlayer;
   }
   
   /**
    * set autoplay property
    */
   public void setAutoplay(boolean enabled)
   {
	   if(videoPlayer != null){
		   videoPlayer.setAutoplay(enabled);
	   }
   }
   
   /**
    * Method to destroy Native Video Ad view and release the resources.
    */
   @Override
   public void destroy()
   {
	   // Destroy the video player added on the Ad view.
	   if (videoPlayer != null)
	   {
		   // The player stays in creativeViews, so resetAdViews below still calls resetAdView on
		   // it after this destroy.
		   videoPlayer.destroy();
		   videoPlayer = null;
	   }

	   // set all references to null.
	   loadListener = null;
	   // reset all ad views.
	   resetAdViews();
	   // Cleared last; a later collapse or dismiss callback then casts a null context, and the
	   // resulting exception is caught there.
	   context = null;
   }
   
    /**
     * Reset all ad views and cancel the pending tracking task; called from {@link #destroy()}.
     */
    void resetAdViews()
    {
 	   for (VASTCreativeView creativeView : creativeViews)  {
 		   if(null != creativeView) {
 			   creativeView.resetAdView();
 		   }
       }
 	   // cancel(true) interrupts the request if it is running; a failure here is only printed when
 	   // verbose logging is on.
 	   try{
			if(trackingTask != null) {
				trackingTask.cancel(true);
			}
 	   } catch (Exception ex) {
 		   if(RFMLog.canLogVerbose()) 
 			   ex.printStackTrace();
 	   }
    }
    
    /**
     * Method to read VAST info.
     * @param bundle
     * @return the VAST info from the bundle, or a new empty one
     */
    private RFMVastInfo readVastInfo(Bundle bundle) {
		if (bundle != null) {
			Serializable storedInfo = bundle.getSerializable("RFMVastInfo");
			// Only an RFMVastInfo under the "RFMVastInfo" key is used; anything else yields a new
			// empty RFMVastInfo, so vastInfo is non-null after a bundle is given.
			if (storedInfo != null && storedInfo instanceof RFMVastInfo) {
				vastInfo = (RFMVastInfo) storedInfo;
				return vastInfo;
			}
		}
		return new RFMVastInfo();
	}
    
    /**
     * Binds the creative view listener
     */
	private void bindCreativeViewListener() {
		if (videoPlayer == null) {
			return;
		}
		videoPlayer.setVASTCreativeViewListener(new VASTCreativeView.VASTCreativeViewListener() {

			@Override
			public void onAdLoaded() {

				RFMLog.d(logTag, "native", "Loaded Native Video Ad");
				if (loadListener != null) {
					loadListener.onVideoAdLoadSuccess();
				}
			}

			@Override
			public void onAdLoadFailed(String errorMsg, boolean isAdConsumed) {

				RFMLog.d(logTag, "native",
						"Failed to load Native Video Ad");
				// isAdConsumed is ignored; load and display failures both reach the listener as
				// onVideoAdLoadFailure.
				if (loadListener != null) {
					loadListener.onVideoAdLoadFailure(errorMsg);
				}
			}

			@Override
			public void onAdFailedToDisplay(String errorMsg, boolean isAdConsumed) {

				RFMLog.d(logTag, "native",
						"Failed to display Native Video Ad");
				if (loadListener != null) {
					loadListener.onVideoAdLoadFailure(errorMsg);
				}
			}

			@Override
			public void onCreativeViewEvent() {
				if (RFMLog.canLogVerbose()) {
					RFMLog.v(logTag, "adEvent",
							"VAST onCreativeViewEvent triggered");
				}
				fireTrackingEvents("creativeView");
			}

			@Override
			public void onImpressionEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "adEvent",
							"VAST onImpressionEvent triggered");
				}
				// One request per Impression element, each submitted as its own task.
				if(null != vastInfo && null != vastInfo.getVASTXMLInfo()) {
					for(Impression  impression :vastInfo.getVASTXMLInfo().getImpressions()){
						fireTrackingUrl(impression.getImpressionUrl());
					}
				}
			}

			@Override
			public void onStartEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "adEvent",
							"VAST onStartEvent triggered");
				}
				fireTrackingEvents("start");
			}

			@Override
			public void onFirstQuartileEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "adEvent",
							"VAST onFirstQuartileEvent triggered");
				}
				fireTrackingEvents("firstQuartile");
			}

			@Override
			public void onMidpointEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "adEvent",
							"VAST onMidpointEvent triggered");
				}
				fireTrackingEvents("midpoint");
			}

			@Override
			public void onThirdQuartileEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "adEvent",
							"VAST onThirdQuartileEvent triggered");
				}
				fireTrackingEvents("thirdQuartile");
			}

			@Override
			public void onCompleteEvent(boolean isVideoCompleted) {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "adRequestStatus",
							"VAST onCompleteEvent triggered");
				}
				// The listener hears of completion before the "complete" URLs are submitted,
				// whatever the value of isVideoCompleted.
				if (loadListener != null) {
					loadListener.onVideoCompleted();
				}
				fireTrackingEvents("complete");
			}

			@Override
			public void onPauseEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.v(logTag, "userinteraction",
							"VAST onPauseEvent triggered");
				}
				fireTrackingEvents("pause");
			}

			@Override
			public void onResumeEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "userinteraction",
							"VAST onResumeEvent triggered");
				}
				fireTrackingEvents("resume");
			}

			@Override
			public void onExpandEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "userinteraction",
							"VAST onExpandEvent triggered");
				}
				fireTrackingEvents("expand");
			}

			@Override
			public void onCollapseEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "userinteraction",
							"VAST onCollapseEvent triggered");
				}
				fireTrackingEvents("collapse");
				// Only a full-screen ad finishes the host; context must be an Activity, otherwise
				// the cast throws and the exception is caught.
				if (null != vastInfo && vastInfo.isfullScreen()) {
					try {
						((Activity) context).finish();
					} catch (Exception e) {
						if(RFMLog.canLogVerbose()) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onVideoClickEvent() {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "userinteraction",
							"VAST onVideoClickEvent triggered");
				}
				String clickUrl = null;
				
				if(null != vastInfo && null != vastInfo.getVASTXMLInfo()) {
					
					// Click-tracking URLs of every VideoClicks element fire; clickUrl ends up
					// holding the last element's click-through URL.
					for(VideoClicks videoClickElement: vastInfo.getVASTXMLInfo().getVideoClicks()) {
						for(ClickTracking clickTrackingElement: videoClickElement.getClickTrackingList()) {
							fireTrackingUrl(clickTrackingElement.getClickTrackingUrl());
						}
						clickUrl = videoClickElement.getClickThroughUrl();
						if(null != clickUrl && !clickUrl.isEmpty()){
							// the click-through URL is not opened here
						}
					}
					
					// The click reaches the listener only when VAST XML info exists, even if it
					// holds no VideoClicks.
					if (loadListener != null) {
						loadListener.onVideoClicked();
					}
				}
			}

			@Override
			public void onInterstitialAdWillDismiss() {
			}

			@Override
			public void onInterstitialAdDismissed() {
				// The cast fails when context is not an Activity or is null after destroy; either
				// way the exception is caught.
				try {
					((Activity) context).finish();
				} catch (Exception e) {
					if(RFMLog.canLogVerbose()) {
						e.printStackTrace();
					}
				}
			}

		});
	}
    /**
     * Method to fire tracking Events.
     * @param event the VAST tracking event type
     */
    private void fireTrackingEvents(String event)
    {
    	if(null != vastInfo && null != vastInfo.getVASTXMLInfo()) {
    		 // The event string must match the VAST type name, e.g. "firstQuartile"; each
    		 // TrackingEvents group supplies at most one Tracking for it.
    		 for(TrackingEvents trackingEventList : vastInfo.getVASTXMLInfo().getTrackingEvents()){
    			 Tracking trackingEvent = trackingEventList.getTrackingMapByType(event);
    			 if(null != trackingEvent){
    				 fireTrackingUrl(trackingEvent.getTrackingUrl());
    			 }
    		 }
    	}
    }
    /**
     * Method to fire tracking URL.
     * @param trackingUrl the URL to request
     */
    @SuppressLint("NewApi")
	private void fireTrackingUrl(String trackingUrl)
    {
    	if (RFMLog.canLogDebug()) 
 		   RFMLog.d(logTag, "adTracking", "Fire tracking URL" + trackingUrl);
        // Each URL is fetched on the shared executor, so tracking never blocks the caller's
        // thread.
        FetchURLTask fetchTracking = new FetchURLTask(trackingUrl, null, null);
		try {
			trackingTask = RFMExecutorService.instance().getExecutorService().submit(fetchTracking);
		} catch (Exception e) {
			// A rejected submit is logged and swallowed; the remaining URLs of the same event are
			// still submitted.
			RFMLog.e(logTag, "adTracking", "Failed to firing tracking URLs"+ e.getMessage() + e.getCause());
		}
    }
}
