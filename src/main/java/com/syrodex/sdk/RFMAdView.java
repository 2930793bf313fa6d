package com.syrodex.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import com.syrodex.sdk.adissue.RFMAdForensicsStatusListener;
import com.syrodex.sdk.ui.mediator.RFMAdForensicsTouchGesture;
import com.syrodex.sdk.vast.views.VASTLinearCreativeView;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.util.HashMap;

/**
 * View that requests and displays RFM ads.
 */
public class RFMAdView extends FrameLayout {

	static {
		new LayoutParams(RFMPvtUtils.getFillParentLP(), RFMPvtUtils.getFillParentLP(), Gravity.CENTER);
	}
	
	public static boolean adColonyAd = false;
	
	public static String adtype = "adcol";
	
	/*
	 * current app context
	 */
	private Context context;
	
	/*
	 * Current ad server URL
	 */
	protected String mCurrentRequestServerUrl;
	/*
	 * Ad View listener to notify states
	 */
	private RFMAdViewListener listener;
	/*
	 * screen density of device
	 */
	private float density;
	/*
	 * orientation 
	 */
	private int orientation;
	/*
	 * Current ad request
	 */
	private RFMAdRequest adRequest;
	/*
	 * Interstitial display mode
	 */
	private boolean interstitialFullScreen;
	/*
	 * Set when a cached ad is requested
	 */
	private boolean cacheableAd=false;

	/*
	 * Time at which the view was created
	 */
	private volatile long creationTime=0;
	
	private Uri videoPlaybackUri;
	
	/*Video Ad Position */
	private String videoAdPosition;
	
	/*
	 * Current state of the view
	 */
	private AdState adState;
	
	/*
	 * Read-only wrapper around the state.
	 */
	private AdStateProxy adStateReader;

	/*
	 * Controller that requests, shows and resets the ads of this view
	 */
	private RFMAdHandler adHandler;

	public String getCurrentRequestServerUrl() {
		return mCurrentRequestServerUrl;
	}
	

	/**
	 * Constructor for the RFMAdView with no listener.
	 */
	public RFMAdView(Context context) {
		this(context,null,null);
	}
	
	/**
	 * Constructor for the RFMAdView with no listener.
	 */
	public RFMAdView(Context context, AttributeSet attrs) {
		this(context,attrs,null);
	}
	/**
	 * Constructor for the RFMAdView.
	 * @param listener Ad Panel Listener
	 */
	public RFMAdView(Context context, RFMAdViewListener listener) {
		this( context, null, listener);
	}

    @SuppressWarnings("deprecation")
	/**
	 * 
	 * Constructor for the RFMAdView.
     * 
     * @param context - Context.
     * @param attrs - AttributeSet.
	 * @param listener - Ad Panel Listener.
	 */
	public RFMAdView(Context context, AttributeSet attrs, RFMAdViewListener listener) {

		super(context, attrs);
		
		// The context must be stored before the WebView below is created, because that WebView is
		// built from this field.
		setmContext(context);

		// without an accessible WebView database the view stays disabled
		WebViewDatabase webViewDB;

		
			webViewDB=WebViewDatabase.getInstance(context);
		
		// This early return leaves the handler, listener, adState, adStateReader and userAgent
		// unset. Methods that use them need a view whose constructor got past this point.
		if (webViewDB == null) {
			if (RFMLog.canLogErr()) {
				Log.e("RFMAdView",
						"Disabling ad webview because local cache file is inaccessbile."
								+ "see bug : http://code.google.com/p/android/issues/detail?id=10789");
			}
			return;
		}
		
		// The handler owns the state that this view reads; it hands over each creative view to add.
		adHandler = new RFMAdHandler(context, listener, this);
		adHandler.setLoadCreativeListener(new RFMAdHandler.LoadCreativeListener() {
			@Override
			public void onCreativeLoaded(final View creative) {
				removeAllViews();
				addView(creative, new LayoutParams(RFMPvtUtils.getFillParentLP(), RFMPvtUtils.getFillParentLP(), Gravity.CENTER));
			}
		});

		setRFMAdViewListener(listener);

        // Transparent background
		this.setBackgroundColor(Color.argb(0,0,0,0));
		
		setScrollbarFadingEnabled(true);
        
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// "none" is the no-video marker that hasVideoContent and RFMAdRequest.setRFMAdAsVideo test
		// against.
		videoAdPosition = "none";
		
		adState=adHandler.getAdState();
	
		// The proxy reads adState on every call, so it always reflects the current state object.
		adStateReader=new AdStateProxy();
		
		// retrieve device density
		setmDensity(getResources().getDisplayMetrics().density);
		adHandler.setDensity(getmDensity());

		// retrieve device orientation
		Configuration config = context.getResources().getConfiguration();
		orientation = config.orientation;
		if (RFMLog.canLogVerbose()) {
			Log.v("RFMAdView", "RFMAd orientation:" + orientation);
		}
		
		setFocusable(true);

		// Set default Server URL
		mCurrentRequestServerUrl = "http://mrp.adserver.example";

		// This WebView is created only to read the default user agent string and is not added to
		// the layout.
		WebView web = new WebView(this.context);
		userAgent = web.getSettings().getUserAgentString();
		web.destroy();

		// Use software rendering unless hardware acceleration was allowed
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !RFMUtils.isHwAccelerationAllowed()) {
			// The hardware-acceleration setting is read here, at construction only. Changing it
			// later through enableHWAcceleration does not alter views that already exist.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Cookie acceptance is switched on through the shared CookieManager instance, not per
		// view.
		CookieManager.getInstance().setAcceptCookie(true);
		cacheableAd = false;
		// Set last, only once the constructor has finished the setup above.
		creationTime=System.currentTimeMillis();

	}
    /**
     * Sets interstitial to full screen interstitial
     * 
     * @param fullscreen - boolean 
     * 
     */
	public void setFullScreenForInterstitial(boolean fullscreen) {
		interstitialFullScreen = fullscreen;
		adHandler.setFullScreenForInterstitial(fullscreen);
	}
    
    /**
     * Returns a boolean to to display interstitial ad in full screen view.
     * 
     * @return boolean  
     */
	public boolean isInterstitialFullScreen() {
		return interstitialFullScreen;
	}

	/**
	 * Resets the ad state and asks the AdManager to reset this view.
	 *  
	 */
	public void rfmAdViewDestroy() {

		if (RFMLog.canLogVerbose()) {
			Log.v("RFMAdView", "AdView Destroy called");
		}

		if (RFMLog.canLogVerbose()) {
			Log.v("RFMAdView", "Reset ADView ");
		}
		// The handler resets the state before AdManager is asked to reset this view.
		adHandler.rfmAdViewDestroy();

	}

	/**
	 * Notification for the change in orientation. 
	 * 
	 * @param newConfig The new Configuration
	 * 
	 */
	public void activityConfigurationChanged(Configuration newConfig) {

		// Notify about orientation changes
		if (newConfig.orientation != orientation) {

			if (RFMLog.canLogVerbose()) {
				Log.v("RFMAdView", "RFMAd current:" + orientation
						+ ":new:" + newConfig.orientation);
			}

			// The new orientation is stored before AdManager is notified, so a change is forwarded
			// only once per orientation value.
			orientation = newConfig.orientation;
			// AdManager receives the new configuration under the key "Configuration".
			HashMap<String,Object> hmap=new HashMap<String,Object>();
			hmap.put("Configuration", newConfig);
			AdManager.getInstance().dispatchAction(4, adHandler, hmap);
		}
	}

	/**
	 * Set the RFMAdViewListener. This listener has callback methods to
	 * determine the state of RFMAdView.
	 * 
	 * @param listener
	 * 
	 */
	public void setRFMAdViewListener(RFMAdViewListener listener) {
		setmRFMAdViewListener(listener);
	}
	
	/**
	 * 
	 * Set the RFMInterstitialAdViewListener. This listener has callback methods to
	 * determine the state of RFMInterstitialAdViewListener.
	 * 
	 * @param listener
	 */
	public void setRFMAdViewListener(RFMInterstitialAdViewListener listener) {
		// Stored in the same field as the RFMAdViewListener overload.
		setmRFMAdViewListener(listener);
	}

	/**
	 * Set the listener that hears when an ad issue report starts and completes.
	 */
	public void setRFMAdForensicsStatusListener(RFMAdForensicsStatusListener listener) {
		adHandler.setRFMAdForensicsStatusListener(listener);
	}

	/**
	 * Set the gesture that starts an ad issue report on the creatives of this view, in place of the
	 * default two-finger hold.
	 */
	public void setRFMAdForensicsTouchGesture(RFMAdForensicsTouchGesture gesture) {
		adHandler.setRFMAdForensicsTouchGesture(gesture);
	}

	/**
	 * Sets video playback uri.
	 * @param uri
	 * @param videoadposition
	 */
	public void setVideoContent(Uri uri, String videoadposition) {

		videoPlaybackUri = uri;
		videoAdPosition = videoadposition;
	}

	/**
	 * Returns whether this adview has video content, based on the ad position.
	 * @return boolean has vedio content
	 */
	public boolean hasVideoContent() {
		// Both "none" and "solo" count as having no video content.
		if (!"none".equals(videoAdPosition)
				&& !"solo".equals(videoAdPosition)) {
			return true;
		}
		return false;
	}

	/**
	 * Gets video playback uri.
	 * @return VideoUri
	 */
	public Uri getVideoPlaybackUri() {
		return videoPlaybackUri;
	}

	/**
	 * Gets video ad position.
	 * @return String
	 */
	public String getVideoAdPosition() {
		return videoAdPosition;
	}
	
	/**
	 * This is application entry point.
	 * Application start ad request using this method.
	 * 
	 * @param request
	 */
	public boolean requestRFMAd(RFMAdRequest request) {

		if (RFMLog.canLogVerbose()) {
			Log.v(
					"RFMAdView",
					" Information from APP "
							+ request.getRFMServerName() + " PUB " + request.getRFMPubId()
							+ " appId " + request.getRFMAppId()
							+ " Interstitial =  "
							+ request.isAdInterstitial()
							+ adStateReader.getCurrentState() + "Prev state "
							+ adState.getPrevViewState());
		
		}
		// The handler destroys the previous ad when a banner is showing, or when an interstitial
		// is shown now or was shown in the previous state.

		// request must be non-null, since it is dereferenced in the log above and the line below.
		// The video position set below overwrites any value the caller set on it.
		adRequest = request;
		
		// Set Video Ad position in Ad Request
		adRequest.setRFMAdAsVideo(videoAdPosition);
		
		boolean newAdRequest=false;
		// The result comes straight from the handler's request.
		if (cacheableAd) {
			newAdRequest = adHandler.requestCachedRFMAd(adRequest);
		} else {
			newAdRequest = adHandler.requestRFMAd(adRequest);
		}
		
		
		return newAdRequest;

	}
	
    /**
     * Requests a cached Ad.
     * 
     * @param request - The {@link RFMAdRequest}.
     * 
     * @return true if successful. false otherwise.
     */
	public boolean requestCachedRFMAd(RFMAdRequest request) {
		
		// Only the constructor sets this flag to false. Once a cached ad is requested, later calls
		// to requestRFMAd still report isCacheableAd() as true.
		cacheableAd=true;
		return requestRFMAd(request);
	}
	
	public boolean isCacheableAd()
	{
		return cacheableAd;
	}
	/**
     * Returns the current ad request object associated with the view.
     * 
     * @return {@link RFMAdRequest}
     */
	protected RFMAdRequest getAdRequest() {
		return adRequest;
	}
    /**
     * Allows or disallows hardware acceleration for this view.
     * 
     * @param flag - boolean.
     * 
     */
    public void enableHWAcceleration(boolean flag){
		// The setting is stored by the handler in RFMUtils, and this view's layer type is not
		// changed here. It takes effect when a view is constructed.
		adHandler.enableHWAcceleration(flag);
    }
   
  //overriding to disable the software layer for VAST video views
  	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  	public void addView(View child, int index, ViewGroup.LayoutParams params) {
  		// Adding a VAST linear creative removes the software layer. Nothing here switches it back
  		// when the child is removed.
  		if(child instanceof VASTLinearCreativeView) {
  			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
  			    setLayerType(View.LAYER_TYPE_NONE, null);
  		}
  		super.addView(child, index, params);
  	}
  	
  	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  	public void addView(View child, ViewGroup.LayoutParams params) {
  		if(child instanceof VASTLinearCreativeView) {
  			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
  			    setLayerType(View.LAYER_TYPE_NONE, null);
  		}
  		super.addView(child, params);
  	}
  	
  	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  	public void addView(View child, int index) {
  		if(child instanceof VASTLinearCreativeView) {
  			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
  			    setLayerType(View.LAYER_TYPE_NONE, null);
  		}
  		super.addView(child, index);
  	}
  	
  	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  	public void addView(View child) {
  		if(child instanceof VASTLinearCreativeView) {
  			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
  			    setLayerType(View.LAYER_TYPE_NONE, null);
  		}
  		super.addView(child);
  	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// consume back keys
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back presses are always consumed and never reach super, so the hosting activity does
			// not see them while this view has focus.
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Logs orientation change events.
	 */
	public void onOrientationChanged(int orientation) {
		if (RFMLog.canLogVerbose()) {
			Log.v("RFMAdView", "orientation changed to " + orientation);
		}
	}

	public Context getmContext() {
		return context;
	}

	public void setmContext(Context mContext) {
		this.context = mContext;
	}

	protected RFMAdViewListener getRFMAdViewListener() {
		return listener;
	}
	
	public void setmRFMAdViewListener(RFMAdViewListener mRFMAdViewListener) {
		this.listener=mRFMAdViewListener;
		adHandler.setRFMAdViewListener(mRFMAdViewListener);
	}

	public float getmDensity() {
		return density;
	}

	public void setmDensity(float mDensity) {
		this.density = mDensity;
	}
	
	/**
	 * Synchronized on this view. setmAdDownloadStatus below is not.
	 */
	protected synchronized void changeStateToNew(AdState.AdViewState newState,String classname) {
	
		adState.setViewState(newState,classname);
	}
	
	protected void setmAdDownloadStatus(AdState.DownloadState newStatus,String classname) {
	
		adState.setDownloadState(newStatus,classname);
	}
	
	// Puts the ad view back into its initial state
	protected void resetAdStateToInit(String classname) {
		
		// The view state is reset before the download status.
		changeStateToNew(AdState.AdViewState.INIT,classname);
		setmAdDownloadStatus(AdState.DownloadState.DOWNLOAD_INIT,classname);
	}

	public AdState.AdStateRO getAdStateRO() {
		return adStateReader;
	}
	/**
	 * 
	 * Read-only view of the ad state of this view
	 *
	 */
	final class AdStateProxy implements AdState.AdStateRO {
		
		private RFMAdView adView;
		
		AdStateProxy() {
			adView = RFMAdView.this;
		}
		
		public final AdState.AdViewState getRFMAdViewState() {
			return adView.adState.getViewState();
		}
		public final AdState.AdViewState getRFMAdViewPrevState() {
			return adView.adState.getPrevViewState();
		}
		public final AdState.AdViewState getCurrentState() {
			return adView.adState.getViewState();
		}
		public final AdState.DownloadState getmAdDownloadStatus() {
			return adView.adState.getDownloadState();
		}
		public final boolean isTransitionFromBrowserToLanding() {
			return adView.adState.isTransitionFromBrowserToLanding();
		}
		public final boolean isTransitionFromBrowserToInterstitial() {
			return adView.adState.isTransitionFromBrowserToInterstitial();
		}
		public final boolean isAdInLandingView() {
			return adView.adState.isAdInLandingView();
		}
		public final boolean isAdInBannerView() {
			return adView.adState.isAdInBannerView();
		}
		
		public final boolean isAdInInit() {
			return adView.adState.isAdInInit();
		}
		
		public final boolean isAdInWaiting() {
			return adView.adState.isAdInWaiting();
		}
		
		public final boolean isAdInterstitial() {
			return adView.adState.isAdInterstitial();
		}
		
		public final boolean isAdResized() {
			return adView.adState.isAdResized();
		}
		
		public final boolean isAdInPreCacheState(){
			return adView.adState.isAdInPreCacheState();
		}
		
		public final boolean isAdReadyToDisplay() {
			return adView.adState.isAdReadyToDisplay();
		}
	} // end of class AdStateProxy
	
	/**
	 * Checks if the Ad is ready to display.
	 * @return boolean
	 */
	public boolean isAdAvailableToDisplay() {

		if (adState.getViewState() == AdState.AdViewState.READY_TO_DISPLAY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Displays the Ad if it is ready.
	 *
	 * @return always false.
	 */
	public boolean displayAd() {
		
		// Readiness here comes from adState.isAdReadyToDisplay(), while isAdAvailableToDisplay
		// compares the current state with READY_TO_DISPLAY.
		if (adState.isAdReadyToDisplay()) {
			
			AdManager.getInstance().dispatchAction(1, adHandler, null);
	
		} else {
			Log.v("RFMAdView", "Could not display Ad ");

		}

		// Returns false whether or not the display action was dispatched.
		return false;
	}
	
    private String userAgent;
    
    public String getUserAgent() {
    	return userAgent;
    }
	/**
	 * Clears the cached Ads.
	 * 
	 */
    public static void clearAds() {
		if (RFMLog.canLogDebug()) {
			Log.v("RFMAdView", "Clear Ads called from RFMAdView");
		}

		// This goes through the AdManager singleton, so it applies to every view, not just one
		// instance.
		AdManager.getInstance().reset();
	}

}
