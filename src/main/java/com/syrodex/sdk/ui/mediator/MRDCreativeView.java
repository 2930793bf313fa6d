package com.syrodex.sdk.ui.mediator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.syrodex.sdk.AdState.AdStateRO;
import com.syrodex.sdk.HTMLBrowserView;
import com.syrodex.sdk.OrientationManager;
import com.syrodex.sdk.RFMPvtUtils;
import com.syrodex.util.GenericAsyncTask;
import com.syrodex.util.GooglePlayServiceHandler;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.ImageResponseHandler;
import com.syrodex.util.RFMJSSDKBridge;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.TaskResponseHandler;
import com.syrodex.util.image.RFMImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * @hide
 * 
 * <br>
 * MRDCreativeView is View that holds MRAID creative <br>
 * Registers a receiver for the in-app browser dismissed broadcast, for the
 * first part or, in case of a two part expand ad, for the second part<br>
 * 
 */
@android.annotation.SuppressLint("ViewConstructor") 
public class MRDCreativeView extends BaseWebView implements
		MRDSecondpartListener, GooglePlayServiceHandler, ImageResponseHandler, 
		RFMJSSDKBridge.RFMJSCommandHandler, TaskResponseHandler {

	/**
	 * States of the creative. changeState records the old value in previousState, and
	 * stateProperty turns the new one into the MRAID state string. Both expanded variants are
	 * reported to the page as 'expanded'.
	 */
	protected enum MRDCreativeViewStates {
		MRAID_CREATIVE_STATE_HIDDEN, MRAID_CREATIVE_STATE_LOADING, 
		MRAID_CREATIVE_STATE_DEFAULT,MRAID_CREATIVE_STATE_RESIZED, 
		MRAID_CREATIVE_STATE_EXPANDED, MRAID_CREATIVE_STATE_EXPANDED_MODAL
	}
	
	/**
	 * Callbacks to the hosting ad view. The isBrowserIntent flag is true when the full-screen
	 * content is the in-app browser opened by openInBrowser or closed through the broadcast
	 * receiver. It is false when it is an expanded creative shown by expandAd or by the
	 * second-part callbacks.
	 */
	public interface CreativeViewListener {
		/**
		 * Listener notification when Ad is loaded or failed. 
		 */
		void onAdLoaded();
		void onAdLoadFailed(String message);
		
		/**
		 * Listeners notification when MRAID Ad is shown full screen or dismissed from full screen
		 */
		void onFullScreenAdWillDisplay(boolean isBrowserIntent);
		void onFullScreenAdDisplayed(boolean isBrowserIntent);
		void onFullScreenAdWillDismiss(boolean isBrowserIntent);
		void onFullScreenAdDismissed(boolean isBrowserIntent);
		
		/**
		 * listener notification when Interstitial Ad is dismissed 
		 */
		void onInterstitialAdWillDismiss();
		void onInterstitialAdDismissed();
		
		/**
		 * listener notification when the in-app browser is displayed or dismissed 
		 */
		void onBrowserIntentDismissed();
		void onBrowserIntentDisplay();
		
		/**
		 * listener notification when Ad is resized, dismissed from resized state or has failed to resize 
		 */
		void onAdResized(int widthPixels, int heightPixels);
		void onResizedAdDismissed();
		void onAdResizeFailed(String message);
		
		/**
		 * Mraid store image to Gallery callback notifications for success or failure.
		 */
		void storeImageToGalleryStatus(boolean success, String message);
		
		/**
		 * listener notification when the user touches the Ad, performs the ad issue gesture,
		 * or an automatic redirect is blocked
		 */
		void onAdTouched();
		void onGestureDetected();
		void onAutoRedirectBlocked(String link);
	}
	
	/**
	 * Placement kinds that notifyReady reports as placementType 'inline', 'interstitial' or
	 * 'unknown'. prepareAd picks inline or interstitial from the ad state.
	 */
	protected enum MRDCreativePlacementTypes {
		MRAID_CREATIVE_PLACEMENT_DEFAULT, 
		MRAID_CREATIVE_PLACEMENT_INTERSTITIAL, 
		MRAID_CREATIVE_PLACEMENT_UNKNOWN
	}
	
	/**
	 * Current and previous state. After construction they are written only through changeState, so
	 * each change also reaches the page as a change event.
	 */
	private MRDCreativeViewStates currentState;
	private MRDCreativeViewStates previousState;
	private MRDCreativePlacementTypes placementType;
	
	/**
	 * Log tag; expandAd gives a second-part instance its own tag.
	 */
	private String logTag = "MRDCreativeView";
	
	private MRDWebViewClient webViewClient;
	private MRDChromeClient chromeClient;
	private CreativeViewListener listener;
	/**
	 * Bridge built with this view as its command handler. The WebViewClient passes it the requests
	 * addressed to the JS bridge marker host.
	 */
	protected RFMJSSDKBridge jsBridge;
	/**
	 * Task started by processGetDeviceInfo, kept so resetAdView can close it.
	 */
	private GooglePlayServicesTask advertisingTask = null;  
	
	/**
	 * This field and the next three track HTML5 full-screen content shown through MRDChromeClient:
	 * the view WebKit supplies, the black container (id 1003) that holds it, a VideoView found
	 * inside it, and the callback used to tell WebKit the view was hidden.
	 */
	private View customView;
	private FrameLayout customViewContainer;
	private VideoView videoView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Receiver for the in-app browser's dismissed broadcast. registerDismissedReceiver keeps at
	 * most one of them registered for each instance.
	 */
	private MRDBroadcastReceiver broadcastReceiver;
	/**
	 * Becomes true once HTML is handed to the WebView, and notifyReady sends it to the page as the
	 * viewable property.
	 */
	private boolean adViewable = false;
	/**
	 * Read-only view of the ad's lifecycle (banner, landing, resized, interstitial, init). This
	 * class only queries it and never changes it.
	 */
	private AdStateRO adState;
	/**
	 * Display density, used to turn MRAID dp values into pixels and back. For example, a resize
	 * width of 320 becomes 640 pixels at density 2.0.
	 */
	private float density;
	/**
	 * Last known configuration orientation. It is refreshed on each load, by getCurrentOrientation
	 * and by onOrientationChanged.
	 */
	private int orientation;

	/**
	 * Position and size in pixels. xPos and yPos come from getLocationInWindow in onMeasure and
	 * are reported to the page unscaled. Width and height are divided by density when reported.
	 */
	protected class ViewDimensions{
		protected int width;
		protected int height;
		
		protected int xPos;
		protected int yPos;
		
		public ViewDimensions(int _xpos, int _ypos, int _width, int _height){
			this.xPos =_xpos;
			this.yPos = _ypos;
			this.width = _width;
			this.height = _height;
		}
	}
	/**
	 * When true, showInterstitial and a one-part expandAd add no native close button. It is set by
	 * the expand and usecustomclose commands.
	 */
	private boolean customCloseButton = false;
	/**
	 * Records the expand command's lockOrientation parameter.
	 */
	private boolean lockOrientation = false;

	/**
	 * Picture URL held between the storePicture confirmation dialog and the download that follows
	 * it.
	 */
	private String pendingImageUrl = null;

	/**
	 * currentDimensions follows resizes and measures. defaultDimensions keeps the first measured
	 * position and size, so closeCurrentAd can put the position back. Both stay null until the
	 * first onMeasure.
	 */
	private ViewDimensions currentDimensions = null;
	private ViewDimensions defaultDimensions = null;
	
	
	private String mraidJsPath = "";
	/**
	 * Layout params the view had in its original parent. A close path reuses them when it puts the
	 * view back at originalIndex.
	 */
	private ViewGroup.LayoutParams originalLayoutParams = null;
	/**
	 * Window root frame captured by expandAd. closeSecondPart and onSecondPartLoaded search it
	 * because a one-part... rather, because expandAd may have detached this view, in which case
	 * its own getRootView would reach only itself.
	 */
	private FrameLayout rootView = null;
	/**
	 * Reused buffer of change-event properties that onMeasure builds and clears on every pass.
	 */
	private ArrayList<String> pendingProperties = new ArrayList<String>();
	/**
	 * Download task of a second part; resetSecondPart cancels it and drops it.
	 */
	private GenericAsyncTask loadTask = null;
	/**
	 * On a second part, the first part that created it; it receives load, failure and close
	 * notices.
	 */
	private MRDSecondpartListener secondPartListener = null;
	/**
	 * True only on the second-part instance made by expandAd. It decides which broadcast action is
	 * used, how close is routed, and whether onTaskCompleted does anything.
	 */
	private boolean secondPart = false;
	/**
	 * Set just before about:blank is loaded during a reset, so the matching onPageFinished is
	 * consumed without running the ready sequence.
	 */
	private boolean resettingWebView = false;
	
	/**
	 * On a first part, the second-part instance from a two-part expand. It is set back to null
	 * after that instance is reset.
	 */
	private MRDCreativeView secondPartView;
	private OrientationManager orientationManager;
	
	// parent and child index the web view had before it was moved for resize, expand or interstitial
	private SoftReference<ViewGroup> originalParent;
	/**
	 * Index that resizeAd, expandAd or showInterstitial found for this view in its parent. The
	 * close paths insert the view back at this index.
	 */
	private int originalIndex = 0;
	
	/**
	 * Fill-parent layout params centred in a FrameLayout, held once as a static and shared by all
	 * instances.
	 */
	private static final FrameLayout.LayoutParams DEFAULT_DIMENSION = new FrameLayout.LayoutParams(RFMUtils.getFillParentLP(),
			RFMUtils.getFillParentLP(),Gravity.CENTER);
	
	/**
	 * Construct MRD Creative view
	 * @param context
	 * @param adParamsRO
	 */
	public MRDCreativeView(Context context,AdStateRO adParamsRO) {
		this(context, null, null, adParamsRO, null, false);
	}
	
	/**
	 * Construct MRD Creative view
	 * @param context
	 * @param attrs set of attribute sent to view 
	 * @param adParamsRO
	 */
	public MRDCreativeView(Context context, AttributeSet attrs, AdStateRO adParamsRO) {
		this(context, attrs, null, adParamsRO, null, false);
	}
	
	/**
	 * Construct MRD Creative view
	 * @param context
	 * @param listener MRDCreativeView Listener to notify back after handling the Mraid Ad 
	 * @param adParamsRO
	 */
	public MRDCreativeView(Context context, CreativeViewListener listener,AdStateRO adParamsRO) {
		this(context, null, listener, adParamsRO, null, false);
	}
	
	@android.annotation.SuppressLint("ClickableViewAccessibility") 
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	public MRDCreativeView(Context context, AttributeSet attrs, CreativeViewListener listener,AdStateRO adParamsRO,
			RFMAdForensicsTouchGesture touchGesture, boolean fullScreen) {
		// BaseWebView receives the touch gesture object. Both states start as HIDDEN and are set
		// directly, so no change event is sent before any page exists.
		super(context, attrs, touchGesture);
		this.listener = listener;
		setmCreativeViewPrevState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_HIDDEN);
		setmCreativeViewState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_HIDDEN);
		this.adState = adParamsRO;
		orientationManager = new OrientationManager(getContext());
		
		//Disable ad if database cache is inaccesible. 
		if(WebViewDatabase.getInstance(context)== null){
			if(RFMLog.canLogErr()){
				Log.e(logTag, "Disabling ad webview because local cache file is inaccessbile.see bug : http://code.google.com/p/android/issues/detail?id=10789");
			}
			return;
		}
		
		WebSettings webSettings;
		CookieManager cookieManager;
		MRDCreativeView mraidCreativeView = this;
		
		mraidCreativeView.setBackgroundColor(Color.TRANSPARENT);
		// clearCache(true) together with LOAD_NO_CACHE below means each creative load fetches its
		// resources fresh instead of from the WebView cache.
		mraidCreativeView.clearCache(true);
		
		webSettings = mraidCreativeView.getSettings();
		// JavaScript and DOM storage let the MRAID script and the creative run in the page.
		// Geolocation requests from the page still go through the prompt in MRDChromeClient.
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        
		// Cookies are accepted through the shared CookieManager, which covers the whole process
		// and not just this view.
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
        
		mraidCreativeView.setScrollbarFadingEnabled(true);
		mraidCreativeView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// Each client is created once for each instance. Both are inner classes, so they read and
		// write this view's fields directly.
		if(webViewClient == null){
			webViewClient = new MRDWebViewClient();
		}
		mraidCreativeView.setWebViewClient(webViewClient);
		this.adViewable = false;
		if(chromeClient==null){
			chromeClient = new MRDChromeClient();
		}
		mraidCreativeView.setWebChromeClient(chromeClient);
		
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		this.density = metrics.density;
		this.orientation = context.getResources().getConfiguration().orientation;
		
		
		// Device capabilities are set up here. A failure is only logged, and construction goes on.
		try{
			MediatorUtils.initDeviceCapabilities(context);
		}catch(Exception e){
			if (RFMLog.canLogErr()) {
				Log.e(logTag, " Could not get device information required for MRAID Ad");
			}
		}
		this.setFocusable(true);
		
		this.jsBridge = new RFMJSSDKBridge(this);
		
		// On API 11 and later, a software layer is used when hardware acceleration is not allowed.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB && !RFMUtils.isHwAccelerationAllowed()){
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// BaseWebView's touch listener requests focus on touch, so that input fields inside the
		// creative get focus, and feeds the ad issue gesture
	}
	
	/**
	 * Records a user touch and tells the listener on every call, so onAdTouched can fire many
	 * times for one ad.
	 */
	@Override
	protected void setHasDetectedUserTouch(boolean status) {
		this.userTouchDetected = status;
		if(this.listener != null){
			this.listener.onAdTouched();
		}
	}
	
	/**
	 * Touch handling counts as enabled once a user touch has been recorded, or while the ad is in
	 * its landing view.
	 */
	@Override
	protected boolean isTouchEnabled() {
		return this.userTouchDetected || this.adState.isAdInLandingView();
	}
	
	/**
	 * Passes the ad-issue gesture found by BaseWebView on to the listener.
	 */
	@Override
	protected void sendAdIssueData() {
		if(this.listener != null){
			this.listener.onGestureDetected();
		}
	}
	
	/**
	 * Prepare MRAID ad for loading the contents
	 */
	private void prepareAd(){
		
		// Both branches register the dismissed receiver, whose action follows secondPart. Only a
		// first part sets its placement type here, from whether the ad state is interstitial.
		if(!secondPart){
			registerDismissedReceiver();
			
			if (adState.isAdInterstitial()) {
				setmCreativePlacementType(MRDCreativePlacementTypes.MRAID_CREATIVE_PLACEMENT_INTERSTITIAL);
			}else{
				setmCreativePlacementType(MRDCreativePlacementTypes.MRAID_CREATIVE_PLACEMENT_DEFAULT);
			}
		}else{
			Log.v(logTag, "Not resetting the Ad on loading Second part");
			registerDismissedReceiver();
		}
	}
	
	/**
	 * register Mraid Broadcast receiver to get notified when the in-app browser is dismissed
	 *  
	 */
	private void registerDismissedReceiver(){
		
		String dismissIntentID = "";
		
		if(RFMLog.canLogVerbose()){
			Log.v(logTag, "registerCustUrlDismissedReceiver ");
		}
		// An existing receiver is unregistered and replaced, so calling this twice does not leave
		// two receivers on the context.
		if(this.broadcastReceiver == null){
			if(RFMLog.canLogVerbose()){
				Log.v(logTag, "mMRDBroadcastReceiver == null ");
			}
			this.broadcastReceiver = new MRDBroadcastReceiver();
		}else{
			if(RFMLog.canLogVerbose()){
				Log.v(logTag, "mMRDBroadcastReceiver != null ");
			}
			this.unregisterDismissedReceiver();
			this.broadcastReceiver = new MRDBroadcastReceiver();
		}
		
		// openInBrowser passes the same action string as close_intent, so each part's receiver
		// hears only the browser that part opened.
		if(secondPart){
			dismissIntentID = "com.syrodex.sdk.rfmad.twopart.mrdbrowser.dismissed";
			Log.v(logTag, "registerCustUrlDismissedReceiver for mraidSecondPart ");
		}
		else{
				dismissIntentID = "com.syrodex.sdk.rfmad.mrdbrowser.dismissed";
				Log.v(logTag, "registerCustUrlDismissedReceiver for mraidFirstPart ");
		}
		IntentFilter filter = new IntentFilter(dismissIntentID);
    	
		// The receiver is registered on the view's context. resetAdView and resetSecondPart
		// unregister it.
		this.getContext().registerReceiver(this.broadcastReceiver, filter);
	}
	
	/**
	 * Load Mraid ad to webview if the response contains HTML contents
	 * @param html creative code
	 * @param baseUrl
	 * @param width
	 * @param height
	 */
	public void loadAdContent(String html, String baseUrl, int width, int height) {

		// Always loads as a first part: secondPart is cleared before prepareAd, so the first-part
		// broadcast action and the placement type are used.
		this.secondPart = false;
		this.prepareAd();
		
		// Null HTML only logs an error; no state change or listener callback follows.
		if (html != null) {	
			if(RFMLog.canLogVerbose()){
				Log.v(logTag, new StringBuilder("loading HTML data:").append(html).toString());
			}
			if (html != null) {
				// Without a base URL a fixed default is used, and it becomes the page origin for
				// relative resources.
				if(baseUrl == null){
					baseUrl = "http://mrp.adserver.example";
				}
				
				// The ready event is not sent here. It comes later from onPageFinished, through
				// processAdRequestSuccess and notifyReady.
				this.loadDataWithBaseURL(baseUrl,buildHtmlDocument(html), "text/html", "utf-8", null);
				this.adViewable = true;
				this.orientation = this.getContext().getResources().getConfiguration().orientation;
				if(RFMLog.canLogVerbose()){
					Log.v(logTag, new StringBuilder("MRDAd orientation:").append(this.orientation).toString());
				}
				// LOADING is announced to the page at once; notifyReady later moves it to DEFAULT.
				this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_LOADING);
				
			} else {
				if(RFMLog.canLogErr()){
					Log.e(logTag,"No HTML data");
				}
			}
		}else{
			if(RFMLog.canLogErr()){
				Log.e(logTag,"adParams null");
			}
		}
	}
	
	/**
	 * unregister Mraid broadcast receiver
	 */
	private void unregisterDismissedReceiver() {
		// Unregistering a receiver the context does not know throws. The exception is logged, and
		// in that case the field keeps its value.
		if(this.broadcastReceiver!=null){
			try{
				
					if(RFMLog.canLogInfo()) {
						Log.i(logTag, "Unregistering Broadcast receiver ... ");
					}
					getContext().unregisterReceiver(this.broadcastReceiver);
				
				this.broadcastReceiver = null;
			}catch(Exception e){
				if(RFMLog.canLogVerbose()){
					Log.v(logTag, new StringBuilder("Exception while unregistering Broadcast Receiver:").append(e.getLocalizedMessage()).toString());
				}
			}
		}else{
			if(RFMLog.canLogVerbose()){
				Log.v(logTag, "Could not unregister Broadcast Receiver ");
			}
		}
		
	}
	
	/**
	 * Reset AD view
	 */
	public void resetAdView(){
		
		// Teardown order: stop listening for the browser, put a resized ad back into its parent,
		// blank the WebView, reset any second part, close the advertising-info task, restore
		// orientation, and finally announce HIDDEN.
		this.unregisterDismissedReceiver();
		
		 try{
			
			// Only a resized ad is closed here. closeCurrentAd reads originalParent, which
			// resizeAd set.
			if (this.adState.isAdResized()) {
				this.closeCurrentAd();
			}	
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				Log.v(logTag, new StringBuilder("Exception while clearing up views:").append(e.getLocalizedMessage()).toString());
			}
		}
						
		if(this != null){
			if(RFMLog.canLogVerbose()){
				Log.v(logTag, "Webkit reset - clearHistory, clearCache and load 'about:blank'");
			}
			try {
				this.clearHistory();
				// The flag is raised before loadUrl, so the onPageFinished for about:blank returns
				// early instead of treating the blank page as a loaded ad.
				this.resettingWebView = true;
				this.clearCache(true);
				this.loadUrl("about:blank");
			
			} catch (Exception e) {}
		}
		
		// The second part is blanked and unregistered through its own resetSecondPart, and then
		// forgotten.
		if(this.secondPartView != null){
			this.secondPartView.resetSecondPart();
			this.secondPartView = null;
		}
		
		if(this.advertisingTask != null){
			this.advertisingTask.close();
		}
		
		this.orientationManager.resetOrientation();
		this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_HIDDEN);
	}
	
	/**
	 * For 2 part Mraid Ad, reset the Second part Ad webview and unregister broadcasts
	 */
	private void resetSecondPart(){
		
		// Same blanking as resetAdView. It also cancels and drops the download task and
		// unregisters the second part's receiver.
		if(this != null){
			if(RFMLog.canLogVerbose()){
				Log.v(logTag, "Webkit reset for 2 part Mraid");
			}
			this.clearHistory();
			this.resettingWebView = true;
			this.clearCache(true);
			this.loadUrl("about:blank");
			
			if(this.loadTask != null){
				this.loadTask.cancelTask();
				this.loadTask = null;
			}
			this.unregisterDismissedReceiver();
		}
		this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_HIDDEN);
	}
	
	/**
	 * If the ad has no html tag, this method "wraps" it with a <html><body>
	 * and adds the rfm_mraid.js script to the head.
	 * 
	 * @param data
	 * @return
	 */
	private String buildHtmlDocument(String data){
		
		// Fragments without a literal lowercase <html> tag are wrapped in a minimal document with
		// zero body margin. The check is exact, so '<HTML>' or an html tag with attributes is
		// wrapped as well.
		if(data.indexOf("<html>") == -1){
			StringBuffer html = new StringBuffer();
			html.append("<html><head></head><body style='margin:0;padding:0;'>");
			html.append(data);
			html.append("</body></html>");
			data = html.toString();
		}
		
		// The script file is rewritten on every build. String.replace puts the script tag after
		// each literal '<head>', unless the document already contains the path; a head tag with
		// attributes gets no script tag.
		this.mraidJsPath = prepareMraidScript();
		if(!data.contains(this.mraidJsPath)){
			data = data.replace("<head>", new StringBuilder("<head><script src='").append(this.mraidJsPath).append("'></script>").toString());
		}

		if(RFMLog.canLogVerbose()){
			Log.v(logTag, new StringBuilder("final HTML: ").append(data).toString());
		}
		
		StringBuffer html = new StringBuffer();
		html.append(data);
		return html.toString();
	}
	
	/**
	 * This method loads rfm_mraid.js from the Jar, writes it to the app files directory
	 * and returns its file:// path, or an empty string on failure
	 * 
	 */
	private String prepareMraidScript() {
		
		// Resets the path first, so any failure below returns empty.
		this.mraidJsPath = "";
		FileOutputStream fileOutput;
		String mraidFileName = "rfm_mraid.js";
		String mraidScriptJar = "js/rfm_mraid.js";
		ClassLoader loader = MRDCreativeView.class.getClassLoader();
		// The script is read as a class-loader resource. Empty content skips the write entirely.
		URL mraidPath = loader.getResource(mraidScriptJar);
		
		String mraidContent = RFMMediatorUtils.getStringFromFile(mraidScriptJar,mraidPath, logTag);
		
		if(mraidContent.length() != 0){
			
			// The copy goes to the app's private files directory under a fixed name and overwrites
			// the file from any earlier load.
			String mraidJSLocalPath = this.getContext().getFilesDir().getAbsolutePath() + File.separator + mraidFileName;
			
			File mraidJsFile = new File(mraidJSLocalPath);
			try {
				fileOutput = new FileOutputStream(mraidJsFile);
				try {
					// getBytes encodes with the platform default charset.
					fileOutput.write(mraidContent.getBytes());
				} finally {
				    // Closing in finally releases the stream even when write throws; that
				    // exception then reaches the outer catch.
				    fileOutput.close();
				}
			    
			    // The path is set only after a successful write, so the page never references a
			    // file that was not written.
			    this.mraidJsPath = "file://" + mraidJSLocalPath;
			    
			}catch(Exception e){
				
				if(RFMLog.canLogErr()) {
					Log.e(logTag, new StringBuilder("Error while reading mraid.js file").append(e.getMessage()).append(e.getCause()).toString());
				}
				this.mraidJsPath = "";
			}
		}
		if(RFMLog.canLogVerbose()) {
			Log.v(logTag, new StringBuilder("rfm_mraid.js path: ").append(this.mraidJsPath).toString());
		}
		return this.mraidJsPath;
	}
	
	/**
	 * Back button press handling for full screen Ad viewing
	 * @see android.webkit.WebView#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while HTML5 full-screen content is shown hides that content instead of navigating
		// the WebView back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (customView != null)) {
			this.chromeClient.onHideCustomView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * @return Android configuration orientation value
	 */
	public int getCurrentOrientation(){
		// Reads the current configuration and refreshes the cached orientation as a side effect.
		Configuration config = MRDCreativeView.this.getResources().getConfiguration();
		this.orientation = config.orientation;
		return config.orientation;	
	}
	
	/**
	 * Method to close the ad by webview close event that is handled
	 * 
	 * @param commandParams MRAID parameters
	 * @return true if succeeds , false otherwise
	 */
	private boolean handleClose(HashMap<String,String> commandParams){
		
		// A first part with an active second part forwards the close to it. The second part then
		// calls this view's onSecondPartClosed, which runs closeSecondPart.
		boolean ret = false;
		
		if(!this.secondPart){
			if(this.secondPartView != null){
				this.secondPartView.handleClose(commandParams);
			}else{
				// Without a second part, the first part closes itself. A second part without a
				// listener leaves the result false. Orientation is reset on every path.
				ret = this.closeCurrentAd();
			}
			
		}else if(this.secondPartListener!=null){
			this.secondPartListener.onSecondPartClosed();
			ret = true;
		}
		
		this.orientationManager.resetOrientation();
		
		return ret;
	}
	
	/**
	 * 
	 * @param commandParams MRAID parameters from the webview
	 * @return true if succeeds , false otherwise
	 */
	private boolean handleOpen(HashMap<String,String> commandParams){
		
		// The url parameter holds the raw remainder that handleMraidUrl cut after the open prefix.
		// A missing url returns false.
		String url = commandParams.get("url");
		boolean ret = false;  
		
		if( url != null){
			// Links that RFMMediatorUtils classifies as special app links or video links go to an
			// ACTION_VIEW intent. The result is true even when the launch throws.
			if(RFMMediatorUtils.isRequestSpecialAppLink(url)||RFMMediatorUtils.isRequestVideoLink(url)){
					// Open with an intent
				
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						this.getContext().startActivity(intent);
						
						// Outside interstitials, leaving for another app is reported to the page
						// as the modal expanded state.
						if(!this.adState.isAdInterstitial()){
							changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED_MODAL);
						}
						ret = true;
					}catch(Exception e){
						if(RFMLog.canLogErr()) {
							Log.e(logTag, new StringBuilder("exception in starting activity ").append(e.getLocalizedMessage()).toString());
						}
						ret = true;
					}
					
			}else if(url.startsWith("tel:")){
				
				// openPhone returning false or throwing both become an error event with code
				// 'tel'; either way the command counts as handled.
				try{
					if(!MediatorUtils.openPhone(this.getContext(), url) ){
						if(RFMLog.canLogVerbose()){
							Log.v(this.logTag,"Device does not support Telephony");
						}
						this.fireErrorEvent("Device does not support Telephony","tel");
					}
				}catch(Exception e){
					if(RFMLog.canLogErr()){
						if(RFMLog.canLogVerbose()){
							Log.v(this.logTag,"Device does not support Telephony");
						}
						e.printStackTrace();
					}
					this.fireErrorEvent("Device does not support Telephony", "tel");
				}
				ret =  true;
				
			}else if(url.startsWith("sms")){

				// The 'sms' prefix test also matches 'smsto:' URLs.
				if(RFMLog.canLogVerbose()) {
					Log.v(this.logTag,new StringBuilder("Open SMS for Uri = ").append(url).append(" Uri.parse ").append(Uri.parse(url)).toString());
				}
				
				try{
					if(!MediatorUtils.openSms(this.getContext(), url)){
						
						this.fireErrorEvent("Device does not support Sms","sms");
						if(RFMLog.canLogVerbose()){
							Log.v(this.logTag,"Device does not support Sms");
						}
					}
				}catch(Exception e){
					this.fireErrorEvent("Device does not support Sms", "sms");
					if(RFMLog.canLogErr()){
						Log.v(this.logTag,"Device does not support Sms");
						e.printStackTrace();
					}	
				}
				ret = true;
				
			}else if(url.startsWith("webcal")){
				
				// A webcal link is not parsed. The calendar handler gets an empty parameter map,
				// and the command returns true.
				processMraidCalEventWithParams(new HashMap<String,String>());
				ret = true;
				this.adState.isAdInterstitial();
			}else{
				// Any other URL opens in the in-app browser, and the page sees EXPANDED_MODAL
				// unless the ad is an interstitial.
				ret = this.openInBrowser(commandParams.get("url"));
				if(!this.adState.isAdInterstitial()){
					this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED_MODAL);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Opens the url in the in-app browser, which broadcasts its close intent when dismissed
	 * 
	 * @param url to open
	 * @return true
	 */
	private boolean openInBrowser(String url) {
		if(RFMLog.canLogVerbose()){
			Log.v(logTag, new StringBuilder("open:").append(url).toString());
		}
		
		try{
			// Banner ads announce the full-screen browser before the activity starts. After it
			// starts, second parts, landing views and interstitials get onBrowserIntentDisplay,
			// while banner or resized ads get onFullScreenAdDisplayed(true).
			if(this.adState.isAdInBannerView()&&this.listener!= null){
				this.listener.onFullScreenAdWillDisplay(true);
			}
			
			// HTMLBrowserView receives the URL and the action to broadcast when it is closed. That
			// action matches the one registerDismissedReceiver chose for this part.
			Intent intent = new Intent(this.getContext(), HTMLBrowserView.class);
			
			intent.putExtra("cust_url", url);
			
			if(secondPart){
				intent.putExtra("close_intent", "com.syrodex.sdk.rfmad.twopart.mrdbrowser.dismissed");
			}else{
				intent.putExtra("close_intent", "com.syrodex.sdk.rfmad.mrdbrowser.dismissed");
			}
			
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getContext().startActivity(intent);
			
			if(this.listener != null){
				//Notifying listener that Custom URL opens Mraid Internal browser for fulscreen display 
				if(this.secondPart || this.adState.isAdInLandingView() || this.adState.isAdInterstitial()){
					this.listener.onBrowserIntentDisplay();
					
				}else if(this.adState.isAdInBannerView()||this.adState.isAdResized()){
					
					
					this.listener.onFullScreenAdDisplayed(true);
				}
			}
		}catch(Exception e){
			if(RFMLog.canLogErr()) {
				Log.e(logTag, new StringBuilder("could not launch activity, exception:").append(e.getLocalizedMessage()).toString());
			}
		}
		// Returns true even when the launch threw, so the page still gets nativeCallComplete.
		return true;
	}
	
	/**
	 * 
	 * Method to initiate image download manager to download the image from the url
	 */
	protected final void downloadPendingImage() {
		
		// Does nothing unless processMraidStorePicture left a URL.
		if(this.pendingImageUrl == null){
			return;
		}
		
		try{
			// With a network, the image manager fetches the image and later calls sendResponse on
			// this view. Without a network, an offline error event is sent. The pending URL is
			// cleared in both cases.
			if(RFMPvtUtils.checkNetworkStatus(this.getContext())) {				
				RFMImageManager imgMgr = RFMImageManager.getImageLoaderInstance(this.getContext());
				imgMgr.getImage(pendingImageUrl, this, true);
			}else{
				if(RFMLog.canLogInfo()) {
					Log.i(logTag, "Network not available, could not start Image Download");
				}
				this.fireErrorEvent("Your device may be offline", "storepicture");
			}
			this.pendingImageUrl = null;
		}catch(Exception e){
			e.printStackTrace();
			this.fireErrorEvent("Could not store image to Gallery", "storepicture");
		}
	}
	
	/**
	 * Play the video file with an intent 
	 * 
	 * @param videouri
	 */
	public void playVideo(String videouri){
		try {
			// Exceptions from opening the video are only printed; the command still reports
			// success.
			RFMMediatorUtils.openVideo(this.getContext(), videouri);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * method to process the mraid play video command and open it in default video player
	 *
	 * @param commandParams
	 * @return
	 */
	public boolean processMraidPlayVideo(HashMap<String,String> commandParams){
		
		boolean ret = false;
		// Needs a 'uri' parameter; without it the command returns false.
		if(null != commandParams && commandParams.containsKey("uri")){
			String videouri = commandParams.get("uri");
			this.playVideo(videouri);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Asks the user with an AlertDialog whether the image should be stored to the Gallery
	 * @param commandParams 
	 * @return true if succeeds , false otherwise
	 */
	public boolean processMraidStorePicture(HashMap<String,String> commandParams) {
		
		boolean ret = false;
		// Returns true as soon as the dialog is shown. The page learns the outcome later:
		// nativeCallComplete from sendResponse, or an error event from the cancel button, the
		// offline check or a failed save.
		if(null!=commandParams  && commandParams.containsKey("uri")){
			String uri = commandParams.get("uri");
			
			if(RFMLog.canLogVerbose()) {
				Log.v(this.logTag, new StringBuilder("storePicture with uri =").append(uri).toString());
			}
			this.pendingImageUrl = uri;
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getContext());
			
			alertBuilder.setMessage("Image will be stored to Gallery(Camera)");
			alertBuilder.setTitle("Store Image");
			
			// OK starts the download of the URL stored just above. Cancel clears it and reports
			// that the user refused.
			alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					MRDCreativeView.this.downloadPendingImage();				
				}
			});
			
			alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.cancel();
					MRDCreativeView.this.pendingImageUrl = null;
					MRDCreativeView.this.fireErrorEvent("User denied storing image to Gallery", "storepicture");
				}
			});
			 
			AlertDialog alert = alertBuilder.create();
			alert.show();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Method to handle the mraid client side calendar event creator
	 * 
	 * @param calEventParams
	 * @return boolean
	 */
	@SuppressLint("NewApi")
	public boolean processMraidCalEventWithParams(HashMap<String,String> calEventParams){
		
		// Returns false only when calendars are unavailable. Once an add is tried, the result is
		// true even if it threw.
		if(!MediatorUtils.isCalendarAvailable()){
			if(RFMLog.canLogVerbose()){
				Log.v(this.logTag, "Calendar event not supported on this version of Android");
			}
			return false;
		}
		
		try{
			MediatorUtils.addCalendarEvent(this.getContext(),calEventParams);
		}catch(NoClassDefFoundError e){
			e.printStackTrace();
			if(RFMLog.canLogErr()){
				Log.v(this.logTag,"Device does not allow Calendar Events");
			}
		}catch(Exception e){
			e.printStackTrace();
			if(RFMLog.canLogErr()){
				Log.v(this.logTag,"Could not set Calendar Event on this device");
			}
		}
		return true;
	}
	
	/**
	 * Method to know which mraid features can be supported on this device
	 * 
	 * @param feature
	 * @return boolean
	 */
	public boolean supports(String feature){
		
		boolean ret = false;
		// Feature names match case-insensitively; null or any other name gives false. For example,
		// 'StorePicture' is answered by isStorePictureAvailable.
		if(feature != null){
			
			if(feature.equalsIgnoreCase("sms")){
				
				ret = MediatorUtils.isSmsAvailable();
			
			}else if(feature.equalsIgnoreCase("tel")){
			
				ret = MediatorUtils.isPhoneAvailable();

			}else if(feature.equalsIgnoreCase("calendar")){
			
				ret = MediatorUtils.isCalendarAvailable();

			}else if(feature.equalsIgnoreCase("storepicture")){
		
				ret = MediatorUtils.isStorePictureAvailable();

			}else if(feature.equalsIgnoreCase("inlinevideo")){	
		
				ret = MediatorUtils.isInlineVideoAvailable();
			}	
		}
		return ret;
	}
	
	/**
	 * Returns "true" if the given feature is supported by the 
	 * current platform and device, "false" otherwise
	 * 
	 * @param feature
	 * @return support
	 */
	private String featureSupportString(String feature){
		// The result is written unquoted into the supports object, as true or false.
		return String.valueOf(supports(feature));	
	}
	
	/**
	 * Handles the dynamic resizing of Ads.
	 * Resize takes the current position, adds the offsets and checks the bounds:
	 * the size has to be at least 80 pixels and fit on the device. If the Ad may
	 * not go off screen, the position and size are moved back onto the screen,
	 * otherwise the resize fails when the close region would not be visible.
	 * 
	 * @param newWidth
	 * @param newHeight
	 * @param offsetX
	 * @param offsetY
	 * @param customClosePosition
	 * @param allowOffScreen
	 * @return true if succeeds , false otherwise
	 */
	private boolean resizeAd(int newWidth, int newHeight,int offsetX, int offsetY,
			String customClosePosition, boolean allowOffScreen) {
		
		FrameLayout contentView;
		FrameLayout resizeBackground = null;
		ViewGroup parent;
		boolean bgviewExisted = false;
		
		FrameLayout holderFrameLayout = null;
		
		// Close button size in pixels, rounded to the nearest value: at density 2.0 it is (int)(68
		// + 0.5) = 68 wide by (int)(64 + 0.5) = 64 high.
		int CLOSE_BTN_WIDTH = (int) ((34 * this.density) + 0.5f);
		int CLOSE_BTN_HEIGHT = (int) ((32 * this.density) + 0.5f);
		
		DisplayMetrics displayMetrics = MediatorUtils.getDisplayMetrics(this.getContext());
		
		// An ad in its landing view cannot be resized; the page gets a 'resize' error and the
		// result is false.
		if(this.adState.isAdInLandingView()){
			fireErrorEvent("Cannot resize when Ad is in Expanded state","resize");
			if(RFMLog.canLogVerbose()) {
				Log.v(this.logTag, "Cannot resize when Ad is in Expanded state");
			}
			
			return false;
		}
		
		if(RFMLog.canLogVerbose()){
			Log.v(this.logTag, new StringBuilder("mraid resizeAd, properties: w=").append(newWidth)
					.append(" h=").append(newHeight)
					.append(" offetX = ").append(offsetX)
					.append(" offsetY = ").append(offsetY)
					.append(" CustomClosePosition = ").append(customClosePosition)
					.append(" allowOffScreen = ").append(allowOffScreen)
					.toString());
		}
		
		// Sizes arrive already in pixels, because processMraidCommand multiplied the dp values by
		// density. The 80-pixel floor is therefore 40 dp at density 2.0 but 80 dp at density 1.0.
		if (newWidth < 80 || newHeight < 80) {
			
			if(this.adState.isAdInBannerView()&&this.listener!= null){
				this.listener.onAdResizeFailed("Could not Resize, dimensions too small");
			}
			this.fireErrorEvent("Cannot resize, requested Ad size cannot accomodate close-event-region","resize");
			if(RFMLog.canLogVerbose()) {
				Log.v(this.logTag, "Cannot resize, requested Ad size cannot accomodate close-event-region");
			}
			return false;
		}
		
		// A size larger than the display in either direction fails. Only banner ads also tell the
		// listener.
		if (newWidth > displayMetrics.widthPixels || newHeight > displayMetrics.heightPixels) {
			if(this.adState.isAdInBannerView()&&this.listener!= null){
				this.listener.onAdResizeFailed("Could not Resize, dimensions too big");
			}
			this.fireErrorEvent("Cannot resize, requested Adsize is too big for device","resize");
			if(RFMLog.canLogVerbose()) {
				Log.v(this.logTag, "Cannot resize, requested Adsize is too big for device");
			}
			return false;
		}
		
		if(newWidth <= 0) {
			newWidth = RFMUtils.getFillParentLP();
		}

		if (newHeight <=0) {
			newHeight = RFMUtils.getFillParentLP();
		}

		// The activity content frame and any earlier background (id 1001) are looked up from the
		// window root.
		contentView = (FrameLayout) this.getRootView().findViewById(android.R.id.content);

		resizeBackground = (FrameLayout) this.getRootView().findViewById(1001);
		// A background that already exists means the view sits inside it from an earlier resize,
		// so only size and position change below. Otherwise a new frame is created that swallows
		// every touch reaching it.
		if (resizeBackground != null) {
			bgviewExisted = true;
		} else {
			resizeBackground = new FrameLayout(this.getContext());
			resizeBackground.setOnTouchListener(new View.OnTouchListener() {
                @android.annotation.SuppressLint("ClickableViewAccessibility") 
				public boolean onTouch(View v, MotionEvent event)
                {  
                    return true;  
                }  
            });				
			resizeBackground.setId(1001);
		}
		
		parent = (ViewGroup) this.getParent();
		
		// Offsets are relative to the current position, so repeated resizes add up. From x=100, an
		// offsetX of 50 gives 150, and a further resize with 50 gives 200, because
		// currentDimensions is updated at the end.
		int newXPos = this.currentDimensions.xPos + offsetX;
		int newYPos = this.currentDimensions.yPos + offsetY;
		
		if(RFMLog.canLogVerbose()){
			Log.v(this.logTag, new StringBuilder("mraid resizeAd: newXPos=").append(newXPos)
					.append(" newYPos=").append(newYPos)
					.append(" width = ").append(newWidth)
					.append(" height = ").append(newHeight)
					.append(" Device W=").append(displayMetrics.widthPixels)
					.append(" Device H=").append(displayMetrics.heightPixels)
					.toString());
		}
		
		// When the ad must stay on screen, each axis is pulled back. A start outside the screen
		// becomes 0. An overflow either shrinks the size to the screen (when the start is 0) or
		// shifts the start. On a 1080-pixel-wide screen, x=900 with width 400 overflows, so x
		// becomes 1080 - 400 = 680.
		if(allowOffScreen == false){
			if( newXPos<0 || newXPos >displayMetrics.widthPixels){
				newXPos = 0;
			}
			if (newXPos + newWidth > displayMetrics.widthPixels) { 
				if(newXPos == 0){
					newWidth = displayMetrics.widthPixels;
				}else{
					newXPos = displayMetrics.widthPixels - newWidth;
				}
			}
			
			if(newXPos > displayMetrics.widthPixels){
				newXPos = this.currentDimensions.xPos;
			}
			
			// The vertical axis follows the same rules. On a 1920-pixel-high screen, y=1800 with
			// height 300 becomes y = 1920 - 300 = 1620.
			if( newYPos<0 || newYPos >displayMetrics.heightPixels){
				newYPos = 0;
			}
			
			if (newYPos + newHeight > displayMetrics.heightPixels) {
				if(newYPos == 0){
					newHeight = displayMetrics.heightPixels;
				}else{
					newYPos = displayMetrics.heightPixels - newHeight;
				}
				
			}
			
		}else{
			// When the ad may go off screen, the resize is refused only if the edges that hold the
			// close region would leave the screen. With no position or 'top-right', the right edge
			// must fit. Any 'top' position needs y >= 0, any 'bottom' position needs y + height
			// within the screen, and any 'right' position needs the right edge to fit.
			boolean valid = true;

			if (customClosePosition == null || customClosePosition.equalsIgnoreCase("top-right")) {
				if (newXPos + newWidth > displayMetrics.widthPixels) {
					valid = false;
				}
			}
			
			if (customClosePosition != null && customClosePosition.indexOf("top") >= 0) {
				if (newYPos < 0) {
					valid = false;
				}		
			}

			if (customClosePosition != null && customClosePosition.indexOf("bottom") >= 0) {
				if (newYPos + newHeight > displayMetrics.heightPixels) {
					valid = false;
				}		
			}

			if (customClosePosition != null && customClosePosition.indexOf("right") >= 0) {
				if (newXPos + newWidth > displayMetrics.widthPixels) {
					valid = false;
				}		
			}

			if (valid == false) {
				
				if(this.adState.isAdInBannerView()&&this.listener!= null){
					this.listener.onAdResizeFailed("Could not Resize");
				}
				this.fireErrorEvent("Cannot resize, requested Ad size cannot accomodate close-event-region","resize");
				
				if(RFMLog.canLogVerbose()) {
					Log.v(this.logTag, "Cannot resize, requested Ad size cannot accomodate close-event-region");
				}
				return false;
			}		
		}
		
		// Without a parent, content frame or background, nothing moves. True is still returned,
		// with no state change or callback.
		if (parent == null || contentView == null || resizeBackground == null) {
			if(RFMLog.canLogErr()){
				Log.e(this.logTag, "parent,content or bgview null");
			}
			return true;
		}
		
		holderFrameLayout = new FrameLayout(this.getContext());
		holderFrameLayout.setId(1002);
		
		// First resize only. The view's slot is found by identity, and a placeholder with the same
		// layout params takes that index. Parent, index and params are saved for closeCurrentAd to
		// reverse. If the view is not found, idx ends at the child count and the placeholder is
		// appended.
		if (bgviewExisted == false) {
			int idx;
			int max;
			
			max = parent.getChildCount();
			
			for (idx = 0; idx < max; idx++) {
				if (parent.getChildAt(idx) == this) {
					break;
				}
			}
			originalIndex = idx;
			ViewGroup.LayoutParams originalLayoutParams = this.getLayoutParams();
			parent.addView(holderFrameLayout, idx, originalLayoutParams);
			
			this.originalLayoutParams = originalLayoutParams;
			parent.removeView(this);
			
			originalParent = new SoftReference<ViewGroup>(parent);
		
			resizeBackground.addView(this);
			
			this.setId(1);
		}
		
		// The view itself takes the new pixel size. Its on-screen position comes from the margins
		// on the background frame set below.
		FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(newWidth,newHeight);
		this.setLayoutParams(newLayoutParams);

		ImageButton customCloseBtn;
		Bitmap bit;
		customCloseBtn = new ImageButton(this.getContext());
		bit = RFMMediatorUtils.getBitmapImage("bitmaps/rfm_browser_close.png",
				MRDCreativeView.class.getClassLoader().getResource("bitmaps/rfm_browser_close.png"),this.logTag);
		customCloseBtn.setImageBitmap(bit);
		customCloseBtn.setBackgroundColor(Color.TRANSPARENT);
		
		// Without a close position the close button goes to the top-right corner
        FrameLayout.LayoutParams bkgrndLayoutParams;
        // With no position, the button sits 15 pixels below the top and 15 pixels inside the right
        // edge. For a 640-pixel ad at left 0 and density 2.0, leftMargin = 640 - 68 - 15 = 557.
        if(customClosePosition == null){
        	bkgrndLayoutParams = new FrameLayout.LayoutParams(CLOSE_BTN_WIDTH,CLOSE_BTN_HEIGHT);
        	bkgrndLayoutParams.topMargin = 15;
        	bkgrndLayoutParams.gravity = Gravity.TOP;
        	bkgrndLayoutParams.leftMargin = this.getLeft() + newLayoutParams.width - CLOSE_BTN_WIDTH - 15 ;
        	customCloseBtn.setId(1004);
        	customCloseBtn.setLayoutParams(bkgrndLayoutParams);
        	// On a repeated resize a new button is configured but not added, because the
        	// background was reused.
        	if(bgviewExisted == false){
        		resizeBackground.addView(customCloseBtn);
        	}
        }else{
        	 Log.v(this.logTag, new StringBuilder(" @#@$@# Into MRDCreativeView2 set close button with position :")
             .append(customClosePosition).toString());
        	//Close Button
             FrameLayout.LayoutParams buttonLayout =
                     new FrameLayout.LayoutParams( CLOSE_BTN_WIDTH, CLOSE_BTN_HEIGHT );

             // Vertical placement: a position starting with 'top' is 15 pixels from the top, one
             // containing 'bottom' moves to height - button - 15, exactly 'center' is centred, and
             // anything else falls back to 15 from the top.
             if ( customClosePosition.indexOf("top") == 0 ) {
                     buttonLayout.topMargin = 15;
                     buttonLayout.gravity = Gravity.TOP;
             }
             else if ( customClosePosition.indexOf("bottom") >= 0 ) {
                     buttonLayout.topMargin = newHeight - CLOSE_BTN_HEIGHT - 15;
                     buttonLayout.gravity = Gravity.BOTTOM;
             }
             else if ( customClosePosition.equalsIgnoreCase("center") ) {
                     buttonLayout.topMargin = newHeight / 2- CLOSE_BTN_HEIGHT;
                     buttonLayout.gravity = Gravity.CENTER;
             }
             else {
                     buttonLayout.topMargin = 15;

             }
             
             // Set the button alignment
             if ( customClosePosition.indexOf("left") >= 0 ) {
                     // Horizontal placement: 'left' gives 15, 'right' gives width - button - 15,
                     // and 'center' gives width/2 - button with CENTER gravity. For 'bottom-right'
                     // on a 640x400 ad at density 2.0, the margins are left 557 and top 400 - 64 -
                     // 15 = 321.
                     buttonLayout.leftMargin = 15;
             }
             else if ( customClosePosition.indexOf("right") >= 0 ) {
                     buttonLayout.leftMargin = newWidth - CLOSE_BTN_WIDTH - 15;
             }
             else if ( customClosePosition.indexOf("center") >= 0 ) {
            	 buttonLayout.leftMargin = newWidth / 2 - CLOSE_BTN_WIDTH;
            	 buttonLayout.gravity = Gravity.CENTER;
             }
             customCloseBtn.setId(1004);
         	 customCloseBtn.setLayoutParams(buttonLayout);	
         	 if(bgviewExisted == false){
           		 resizeBackground.addView(customCloseBtn);
           	 }
        }
        customCloseBtn.setId(1004);
		// The button closes a first part in place. In a second part, it asks the first part to
		// close. Orientation is reset either way.
		customCloseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				boolean ret = false;
				if(!MRDCreativeView.this.secondPart){
					if(RFMLog.canLogVerbose()){ Log.v(MRDCreativeView.this.logTag, " First part of MRADI being closed "); }
					ret = MRDCreativeView.this.closeCurrentAd();
				}else{
					if(RFMLog.canLogVerbose()){
						Log.v(MRDCreativeView.this.logTag, " Second part of MRADI being closed ");
					}
					if(MRDCreativeView.this.secondPartListener != null){
						MRDCreativeView.this.secondPartListener.onSecondPartClosed();
						
					}
				}
				MRDCreativeView.this.orientationManager.resetOrientation();
			}
		});
		
		newLayoutParams = new FrameLayout.LayoutParams(newWidth,newHeight);
		
		// The hidden black container (id 1003) for HTML5 full-screen content is created once and
		// added to the content frame. MRDChromeClient shows it when WebKit asks for a custom view.
		if (this.customViewContainer == null) {
			this.customViewContainer = new FrameLayout(this.getContext());
			if ((this.customViewContainer != null) && (contentView != null)) {
				this.customViewContainer.setBackgroundColor(Color.BLACK);
				this.customViewContainer.setId(1003);
				this.customViewContainer.setVisibility(View.GONE);
				
				this.customViewContainer.setLayoutParams(newLayoutParams);
				
				contentView.addView(this.customViewContainer);
			}
		}
		
		newLayoutParams.leftMargin = newXPos;
		newLayoutParams.topMargin= newYPos;
		
		// The background frame carries both size and position, so the ad appears at (newXPos,
		// newYPos) inside the content frame.
		bkgrndLayoutParams = new FrameLayout.LayoutParams(newWidth, newHeight);
		bkgrndLayoutParams.leftMargin = newXPos;
		bkgrndLayoutParams.topMargin = newYPos;
		

		resizeBackground.setLayoutParams(bkgrndLayoutParams);
		
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag, new StringBuilder(" MRDCreativeView trying to set new cordinates to X= ").append(newXPos)
					.append("| Y= ").append(newYPos)
					.append(" bg x =").append(bkgrndLayoutParams.leftMargin)
					.append(" bg y = ").append(bkgrndLayoutParams.topMargin)
					.toString());
		}
		
		// The new position is saved so the next offsets and currentPosition reports start from it.
		if(this.currentDimensions != null){
			this.currentDimensions.xPos = newXPos;
			this.currentDimensions.yPos = newYPos;
		}
		
		// Only a newly created background is attached; a reused one is already in the content
		// frame.
		if (bgviewExisted == false && contentView != null) {
			contentView.addView(resizeBackground);
		}
		
		this.requestFocus(FOCUS_DOWN);
		
		// Banner listeners are told the new size in pixels.
		if(this.adState.isAdInBannerView()&&this.listener!= null){
			this.listener.onAdResized(newWidth, newHeight);
		}
		
		this.setScrollbarsEnabled(true);
		
		this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_RESIZED);
		return true;
	}
	
	/**
	 * Notifies the MRAID JS script that a native call has completed
	 * 
	 * @param call
	 */
	protected final void fireNativeCallComplete(String call) {
		
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag, new StringBuilder("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.nativeCallComplete('").append(call)
				.append("');").toString());
		}
		// Loaded as a javascript: URL. The window.mrdbridge check makes the call do nothing until
		// the script has defined the bridge.
		super.loadUrl(new StringBuilder("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.nativeCallComplete('").append(call)
				.append("');").toString());
	}
	
	/**
	 * Sends an error event to the MRAID JS script
	 * 
	 * @param message
	 * @param errorcode
	 */
	protected final void fireErrorEvent(String message, String errorcode) {
		
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag, new StringBuilder("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireErrorEvent('").append(message)
				.append("','").append(errorcode).append("')").toString());
		}
		// The message and the code become two single-quoted string arguments of fireErrorEvent in
		// the page.
		super.loadUrl(new StringBuilder("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireErrorEvent('").append(message)
				.append("','").append(errorcode).append("')").toString());
	}
	
	/**
	 * Fire change event notification every time , there is a change in MRAID properties
	 *  
	 * @param properties
	 */
	private void fireChangeEvent(ArrayList<String> properties) {
				
		// List.toString gives '[a: 1, b: 2]', and dropping the brackets gives the object literal
		// '{a: 1, b: 2}'. An empty list becomes '{}' and is still sent.
		String propString = properties.toString();
		if(propString.length() < 2){
			return;
		}
		propString = "{" + propString.substring(1, propString.length() - 1) + "}";
		
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag, new StringBuilder("loading:javascript:window.mrdbridge.fireChangeEvent(eval((").append(propString).append(")));").toString());
		}
		
		super.loadUrl(new StringBuilder("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireChangeEvent(").append(propString).append(");").toString());
	}
	
	/**
	 * Fires the ready event with the initial MRAID properties; once done the ad can 
	 * accept the commands from MRAID JS
	 */
	protected final void notifyReady() {
		
		// The state moves to DEFAULT first, with its own change event, so the ready payload below
		// already reports 'default'.
		this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_DEFAULT);
		
		ArrayList<String> properties = new ArrayList<String>();
			
		{
			// Gives text such as "supports: {sms: true, tel:false, calendar:true,
			// storePicture:true, inlineVideo:true}".
			StringBuffer supported = new StringBuffer();
			supported.append("supports: {")
				.append("sms: ").append(this.featureSupportString("sms"))
				.append(", tel:").append(this.featureSupportString("tel"))
				.append(", calendar:").append(this.featureSupportString("calendar"))
				.append(", storePicture:").append(this.featureSupportString("storepicture"))
				.append(", inlineVideo:").append(this.featureSupportString("inlinevideo"))
				.append("}");
			
			if(RFMLog.canLogInfo()) {
				Log.i(this.logTag, new StringBuilder("Supported features == ").append(supported.toString()).toString());
			}
			properties.add(supported.toString());
		}
			
		{
		StringBuffer placement = new StringBuffer();
		String placementType = "placementType: '";
		
		switch(getmCreativePlacementType()){
			
			case MRAID_CREATIVE_PLACEMENT_DEFAULT:
				placement.append(placementType).append("inline");
				break;
				
			case MRAID_CREATIVE_PLACEMENT_INTERSTITIAL:
				placement.append(placementType).append("interstitial");
				break;
				
			case MRAID_CREATIVE_PLACEMENT_UNKNOWN:
				placement.append(placementType).append("unknown");
				break;
				
			default:
				placement.append(placementType).append("unknown");	
		}
		placement.append("'");
		properties.add(placement.toString());
		}
		
		// Positions, sizes and state come from the same builders that onMeasure and changeState
		// use, so the ready event and later change events describe the view the same way.
		properties.add(screenSizeProperty());
		StringBuffer vb = new StringBuffer();
		String viewablestring  =  this.adViewable?"true":"false";
		vb.append("viewable: '").append(viewablestring).append("'");
		
		properties.add(vb.toString());
		
		properties.add(currentPositionProperty());
		
		properties.add(defaultPositionProperty());
		
		properties.add(maxSizeProperty());
		
		properties.add(screenSizeProperty());

		properties.add(stateProperty());
		
		StringBuffer expandProp = new StringBuffer();
		DisplayMetrics displayMetrics = MediatorUtils.getDisplayMetrics(this.getContext());
		// Expand width and height are in dp. Outside a full-screen window the status bar is
		// subtracted: at 1080x1920 pixels, density 3.0 and a 72-pixel status bar, the result is
		// width 360.0 and height (1920 - 72) / 3 = 616.0.
		if(MediatorUtils.isFullscreenWindow(this.getContext())){
			expandProp.append("expandProperties: {")
				.append("width: ").append(displayMetrics.widthPixels/displayMetrics.density)
				.append(", height: ").append(displayMetrics.heightPixels/displayMetrics.density)
				.append(", useCustomClose: false, isModal:true}");	
		}else{
				
			expandProp.append("expandProperties: {")
			.append("width: ").append(displayMetrics.widthPixels/displayMetrics.density)
			.append(", height: ").append((displayMetrics.heightPixels - MediatorUtils.getStatusBarHeight(this.getContext()))/displayMetrics.density)
			.append(", useCustomClose: false, isModal:true}");
		}
		
		properties.add(expandProp.toString());
		
		String propString = properties.toString();
		
		if(propString.length() < 2){
			return;
		}
		propString = "{" + propString.substring(1, propString.length() - 1) + "}";
		
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag, new StringBuilder("loading:javascript:window.mrdbridge.fireChangeEvent(eval((").append(propString).append(")));").toString());
		}
		
		// Unlike later changes, this payload goes through fireReadyEvent, which marks the ad ready
		// to accept commands.
		super.loadUrl(new StringBuilder("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireReadyEvent(").append(propString).append(");").toString());
		
	}
	
	/**
	 * Method for Mraid state
	 * @return
	 */
	private String stateProperty(){
			
			StringBuffer state = new StringBuffer();
			String stateType = "state: '";
			
			switch(getmCreativeViewState()){
				
				case MRAID_CREATIVE_STATE_HIDDEN:
					state.append(stateType).append("hidden");
					break;
					
				case MRAID_CREATIVE_STATE_LOADING:
					state.append(stateType).append("loading");
					break;
					
				case MRAID_CREATIVE_STATE_DEFAULT:
					state.append(stateType).append("default");
					break;
					
				case MRAID_CREATIVE_STATE_RESIZED:
					state.append(stateType).append("resized");
					break;
					
				case MRAID_CREATIVE_STATE_EXPANDED:
					state.append(stateType).append("expanded");
					break;
				
				case MRAID_CREATIVE_STATE_EXPANDED_MODAL:
					state.append(stateType).append("expanded");
					break;	
				// Any state without its own case is reported as 'loading'.
				default:
					state.append(stateType).append("loading");	
			}
			state.append("'");
			return state.toString();
	}
	
	private String screenSizeProperty(){
		
		StringBuffer screenSize = new StringBuffer();
		DisplayMetrics displayMetrics = MediatorUtils.getDisplayMetrics(this.getContext());
		
		// Sizes are in dp when density is positive: 1080x1920 at density 3.0 gives width 360.0,
		// height 640.0. Otherwise raw pixels are sent.
		if(displayMetrics.density>0){
			screenSize.append("screenSize: {width: ").append(displayMetrics.widthPixels/displayMetrics.density).append(", height: ").append(displayMetrics.heightPixels/displayMetrics.density).append("}");	
		}else{
			screenSize.append("screenSize: {width: ").append(displayMetrics.widthPixels).append(", height: ").append(displayMetrics.heightPixels).append("}");
		}
		
		
		return screenSize.toString();
	}
	
	private String maxSizeProperty(){
		
		StringBuffer maxSize = new StringBuffer();
		DisplayMetrics displayMetrics = MediatorUtils.getDisplayMetrics(this.getContext());
		// The same dp conversion as screenSize. Outside a full-screen window the status bar height
		// is subtracted from the height before dividing.
		if(MediatorUtils.isFullscreenWindow(this.getContext())){	
			maxSize.append("maxSize: {width: ").append(displayMetrics.widthPixels/displayMetrics.density).append(", height: ").append(displayMetrics.heightPixels/displayMetrics.density).append("}");
		}else{
			
			maxSize.append("maxSize: {width: ").append(displayMetrics.widthPixels/displayMetrics.density)
						.append(", height: ").append((displayMetrics.heightPixels - MediatorUtils.getStatusBarHeight(this.getContext()))/displayMetrics.density).append("}");
				
		}
		return maxSize.toString();
	}
	
	private String currentPositionProperty(){
		
		StringBuffer currentPositionDimensions = new StringBuffer();
		// Density below 1.0 is raised to 1.0, so sizes are never scaled up. At density 2.0 a
		// 640x100 pixel view reports width 320.0 and height 50.0, while x and y stay in pixels.
		float scale = this.density;
		if(scale<1.0f){
			scale = 1.0f;
		}
		if(this.currentDimensions != null){
			currentPositionDimensions.append("currentPosition: {")
				.append("x:").append(this.currentDimensions.xPos).append(", ")
				.append("y:").append(this.currentDimensions.yPos).append(", ")
				.append("width: ").append(this.currentDimensions.width/scale).append(", ")
				.append("height: ").append(this.currentDimensions.height/scale).append("}");
		}else{
			// Zero values are reported until onMeasure has recorded the first dimensions.
			currentPositionDimensions.append("currentPosition: {x: 0.0, y:0.0 , width: 0.0, height: 0.0}");
		}
		
		return currentPositionDimensions.toString();
	}
	
	private String defaultPositionProperty(){
		
		StringBuffer defaultPositionDimensions = new StringBuffer();
		float scale = this.density;
		if(scale<1.0f){
			scale = 1.0f;
		}
		
		// Same scaling as currentPosition, applied to the first measured position and size.
		if(this.defaultDimensions != null){
			
			defaultPositionDimensions.append("defaultPosition: {")
				.append("x:").append(this.defaultDimensions.xPos).append(", ")
				.append("y:").append(this.defaultDimensions.yPos).append(", ")
				.append("width: ").append(this.defaultDimensions.width/scale).append(", ")
				.append("height: ").append(this.defaultDimensions.height/scale).append("}");
		}else{
			defaultPositionDimensions.append("defaultPosition: {x:0.0, y:0.0, width: 0.0, height: 0.0}");
		}
		
		return defaultPositionDimensions.toString();
	}
	
	
	/**
	 * 
	 * @return true
	 */
	@android.annotation.SuppressLint("NewApi") 
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	private boolean showInterstitial() {
		
		if(RFMLog.canLogVerbose()) {
			Log.v(logTag, "display intersititial ad");
		}
		
		FrameLayout bgView = null;
		ImageButton customCloseBtn = null;
		ViewGroup parent;
		RelativeLayout.LayoutParams bkgrndLayoutParams = null;
		FrameLayout holderFrameLayout = null;
		
		// Create a new transparent layout, the webview and the close button
		// will be added to it.
		bgView = new FrameLayout(this.getContext());	
		
		// Unlike resize and expand, the interstitial frame is added to the view's own parent and
		// fills it, instead of going into the activity content frame.
		parent = (ViewGroup) this.getParent();
	
		// Without a parent nothing changes, yet true is returned.
		if (parent == null) {
			if(RFMLog.canLogErr()){
				Log.e(this.logTag, "parent,content or bgview null");
			}
			return true;
		}
		bgView.setOnTouchListener(new View.OnTouchListener() {
			
			@android.annotation.SuppressLint("ClickableViewAccessibility") 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		bgView.setBackgroundColor(Color.TRANSPARENT);
		bgView.setId(1001);
		
		int idx;
		int max;
		
		//create a dummy empty view as a place holder
		//to hold the position where the webview was located
			
		max = parent.getChildCount();
		
		// The slot is found by identity and the placeholder takes the same index and params. If
		// the view is not found, idx ends at the child count.
		for (idx = 0; idx < max; idx++) {
			if (parent.getChildAt(idx) == this) {
				break;
			}
		}
		
		originalIndex = idx;
		
		if(RFMLog.canLogVerbose()){
			Log.v(logTag, new StringBuilder("setting holder at idx:").append(originalIndex).append("of max:").append(max).toString());
		}
		
		holderFrameLayout = new FrameLayout(this.getContext());
		holderFrameLayout.setId(1002);
		
		ViewGroup.LayoutParams originalLayoutParams = this.getLayoutParams();
		
		parent.addView(holderFrameLayout, idx, originalLayoutParams);
		
		this.originalLayoutParams = originalLayoutParams;
		parent.removeView(this);
		
		
		originalParent = new SoftReference<ViewGroup>(parent);
		float scale = this.getResources().getDisplayMetrics().density;
		
		bkgrndLayoutParams = new RelativeLayout.LayoutParams(RFMUtils.getFillParentLP(), RFMUtils.getFillParentLP());
		bkgrndLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// The view fills the transparent frame. A RelativeLayout rule is attached, but FrameLayout
		// only uses the size part of those params.
		bgView.addView(this,bkgrndLayoutParams);
		
		FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(RFMUtils.getFillParentLP(), RFMUtils.getFillParentLP());
	
		// The close button is skipped when the ad asked for a custom close. It closes through
		// handleClose(null), which ends in closeInterstitial for an interstitial.
		if (!this.customCloseButton) {
			//Close Button
			customCloseBtn = new ImageButton(this.getContext());

			try{
				Bitmap bit;
				bit = RFMMediatorUtils.getBitmapImage("bitmaps/rfm_browser_close.png",
						MRDCreativeView.class.getClassLoader().getResource("bitmaps/rfm_browser_close.png"),this.logTag);
				customCloseBtn.setImageBitmap(bit);
			}catch(Exception e){
			}
			
			customCloseBtn.setBackgroundColor(Color.TRANSPARENT);

            // The button is added to the background view, in its top right corner
            FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams((int)((34*scale)+0.5f), (int)((32*scale)+0.5f));
           
            buttonLayout.gravity = Gravity.TOP | Gravity.RIGHT;
           
            customCloseBtn.setId(1004);
            bgView.addView(customCloseBtn, buttonLayout);
            customCloseBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	MRDCreativeView.this.handleClose(null);
                }
            });	
		}
			
		// The black container for full-screen content is placed in the same parent, so it can
		// cover the interstitial.
		if (this.customViewContainer == null) {
			
			this.customViewContainer = new FrameLayout(this.getContext());
			if ((this.customViewContainer != null) && (parent != null)) {
				this.customViewContainer.setBackgroundColor(Color.BLACK);
				this.customViewContainer.setId(1003);
				this.customViewContainer.setVisibility(View.GONE);
				
				parent.addView(this.customViewContainer, newLayoutParams);
			}
		}
		
		if (parent != null) {
			parent.addView(bgView, newLayoutParams);
		}
		
		this.requestFocus(FOCUS_DOWN);
		
		this.setScrollbarsEnabled(true);
		return true;
	}
	
	@android.annotation.SuppressLint("ClickableViewAccessibility") 
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	private boolean expandAd(int newWidth, int newHeight, String url) {

		FrameLayout contentView = null;
		ViewGroup parent;
		boolean bgviewCreated = true;
		
		DisplayMetrics displayMetrics = MediatorUtils.getDisplayMetrics(this.getContext());
		
		// A landing view that is already expanded, or any modal expanded ad, is refused with a
		// 'resize' error; true is returned and nothing moves.
		if ((this.adState.isAdInLandingView() && currentState.equals(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED))
				|| currentState.equals(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED_MODAL)) {
			
			this.fireErrorEvent("Cannot resize when Ad is in Expanded state", "resize");
			return true;
		}
		
		MRDCreativeView viewToExpand = this; //without a second part url the first part itself is expanded
		//The second part MRDCreativeView is being maintained with a temporary Tag name "two-part"
		if(url != null){
			// For a two-part expand, a fresh instance is built with the same listener and ad
			// state. It is marked as a second part and gets a GenericAsyncTask whose result
			// reaches its onTaskCompleted. This view becomes its secondPartListener, so its
			// loading and closing come back here.
			this.secondPartView= new MRDCreativeView(this.getContext(),this.listener,this.adState);
			this.secondPartView.setTag("two-part");
			// prepareAd sets the placement type for a first part only; the second part shows the same ad
			this.secondPartView.setmCreativePlacementType(getmCreativePlacementType());
			
			viewToExpand = this.secondPartView;
			
			viewToExpand.secondPart = true;
			viewToExpand.loadTask = new GenericAsyncTask(viewToExpand);
			viewToExpand.logTag = "MRDCreativeViewSecondPart";
			
			if(RFMLog.canLogVerbose()){
				Log.v(viewToExpand.logTag, new StringBuilder("Into loadMraidFromURL  ").append(url).toString());
			}
			
			// From API 11, AsyncTask.execute runs tasks one after another, so the thread-pool
			// executor lets this download run alongside other tasks. Before API 11, execute
			// already runs them in parallel.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			    viewToExpand.loadTask.execute(new Object[]{url, null});
			} else {
				viewToExpand.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{url, null});
			}
			
			viewToExpand.secondPartListener = this;
			if(RFMLog.canLogVerbose()){
				Log.v(this.logTag," Loading two-part Mraid Ad");
			}
		}
		
		if(RFMLog.canLogVerbose()){
			Log.v(this.logTag, new StringBuilder("mraid expand: w=").append(newWidth)
					.append(" h=").append(newHeight).toString());
		}
		
		FrameLayout bgView = null;
		
		contentView = (FrameLayout) this.getRootView().findViewById(android.R.id.content);
		
		// The root frame is kept because this view may be detached below, after which
		// closeSecondPart and onSecondPartLoaded can no longer reach the window through it.
		this.rootView = (FrameLayout) this.getRootView();
		
		bgView = (FrameLayout) this.getRootView().findViewById(1001);
		// An existing background means the ad was resized and already sits inside it. The
		// background is white while a second part loads and transparent otherwise;
		// onSecondPartLoaded clears the white.
		if (bgView != null) {
			bgviewCreated = false;
			bgView.setId(1001);
			if(url == null){
				bgView.setBackgroundColor(Color.TRANSPARENT);
			}else {
				bgView.setBackgroundColor(Color.WHITE);
			}
			
		} else {
			bgView = new FrameLayout(this.getContext());
			bgView.setOnTouchListener(new View.OnTouchListener() {
	            @android.annotation.SuppressLint("ClickableViewAccessibility") 
				public boolean onTouch(View v, MotionEvent event) {  	
	                   return true;  
	              }  
			     });	
			
			bgView.setId(1001);
			if(url == null){
				bgView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				bgView.setBackgroundColor(Color.WHITE);
			}
						
		}
		
		parent = (ViewGroup) this.getParent();
		
		// Without a parent, content frame or background, nothing moves and true is returned.
		if(parent == null || contentView == null || bgView == null) {
			if(RFMLog.canLogErr()){
				Log.e(this.logTag, "parent,content or bgview null");
			}
			
			return true;
			
		}
		
		// A one-part expand of a banner announces full screen here and confirms it at the end. For
		// two parts, onSecondPartLoaded sends the confirmation.
		if(this.adState.isAdInBannerView() && (url == null) && this.listener != null){
			this.listener.onFullScreenAdWillDisplay(false);
		}
		
		int idx;
		int max;
		
		max = parent.getChildCount();
		
		for (idx = 0; idx < max; idx++) {
			if (parent.getChildAt(idx) == this) {
				break;
			}
		}
		
		originalIndex = idx;
		
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag,new StringBuilder("setting holder at idx:").append(originalIndex).append("of max:").append(max).toString());
		}
		FrameLayout holderFrameLayout = null;
		// A placeholder left by an earlier resize is reused instead of creating a second one.
		holderFrameLayout = (FrameLayout) this.getRootView().findViewById(1002);
		
		if(holderFrameLayout == null){
			holderFrameLayout = new FrameLayout(this.getContext());
			holderFrameLayout.setId(1002);
		}
		
		// Only when the background is new is this view swapped for the placeholder and detached. A
		// resized ad already left its parent in resizeAd.
		if(bgviewCreated){
			ViewGroup.LayoutParams originalLayoutParams = this.getLayoutParams();
			
			parent.addView(holderFrameLayout, idx, originalLayoutParams);
			
			this.originalLayoutParams = originalLayoutParams;
			parent.removeView(this);
			
			originalParent = new SoftReference<ViewGroup>(parent);
		}
		
		if (newWidth <= 0) {
			RFMUtils.getFillParentLP();
		}
		
		if (newHeight <= 0) {
			RFMUtils.getFillParentLP();
		}
		
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		
		FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(RFMUtils.getFillParentLP(),RFMUtils.getFillParentLP());
		FrameLayout.LayoutParams bkgrndLayoutParams = new FrameLayout.LayoutParams(RFMUtils.getFillParentLP(),RFMUtils.getFillParentLP());
		
		// Both branches give this view fill-parent params. In the two-part case this applies to
		// the first part, not the second.
		if(url != null){
			this.setLayoutParams(newLayoutParams);
			this.setScrollbarsEnabled(true);
		}else{
			viewToExpand.setLayoutParams(newLayoutParams);
		}
			
		
		// A new background receives viewToExpand: this view for one part, the second part for two
		// parts. A resized ad getting a second part has this view swapped out for it.
		if(bgviewCreated){
			
			if(RFMLog.canLogVerbose()) {
				Log.v(this.logTag, new StringBuilder("Added viewToExpand wti w= ").append(width).append(" h= ").append(height)
						.append(" On a device with W = ").append(displayMetrics.widthPixels)
						.append(" device with H = ").append(displayMetrics.heightPixels).toString());
			}
			bgView.addView(viewToExpand);
		}else{
			
			if(this.adState.isAdResized() && (url != null)){
				try{
					bgView.removeView(this);
				}catch(Exception e){}
				bgView.addView(viewToExpand);
			}
		}
		
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag, new StringBuilder(" Custom Close button flag ").append(this.customCloseButton).toString());
		}
		
		// A one-part expand honours useCustomClose. A two-part expand always gets the native
		// button.
		if ((this.customCloseButton == false) || (url != null)) {
			
			ImageButton customCloseBtn = new ImageButton(this.getContext());
			Bitmap bit;
			bit = RFMMediatorUtils.getBitmapImage("bitmaps/rfm_browser_close.png",
					MRDCreativeView.class.getClassLoader().getResource("bitmaps/rfm_browser_close.png"),this.logTag);
			customCloseBtn.setImageBitmap(bit);
			customCloseBtn.setBackgroundColor(Color.TRANSPARENT);
			
			// The close button is always displayed on the top right corner
            FrameLayout.LayoutParams buttonLayout =
                    new FrameLayout.LayoutParams( (int) (34*this.density + 0.5f),
                    	(int)(32*this.density + 0.5f) );	
            
            buttonLayout.topMargin = 15;
            buttonLayout.gravity = Gravity.RIGHT;
            
            int left = width;
            
            // The left margin keeps the button 15 pixels inside the right edge: on a 1080-pixel
            // screen at density 2.0, 1080 - 68 - 15 = 997.
            left = left - ((int) (34*this.density + 0.5f)) - 15 ;
            
            buttonLayout.leftMargin = left;
            if(RFMLog.canLogVerbose()){
            	Log.v(this.logTag, new StringBuilder(" Setting closeButton at left = ").append(buttonLayout.leftMargin)
            			.append(" and tope ").append(buttonLayout.topMargin).toString());
            }
            
            customCloseBtn.setId(1004);
            // The button is added only to a new background, or to a reused one that now holds a
            // second part; its click goes through handleClose(null).
            if(bgviewCreated) {
            	bgView.addView(customCloseBtn, buttonLayout);
            	customCloseBtn.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {  
	                	MRDCreativeView.this.handleClose(null);
	                }
	            });	
            }else if(this.adState.isAdResized() && (url != null)){
	            bgView.addView(customCloseBtn, buttonLayout);
	            customCloseBtn.setOnClickListener(new View.OnClickListener() {
	                  public void onClick(View v) {  
	                	MRDCreativeView.this.handleClose(null);
	                }
	             });	
            }          	
		}
					
		if (this.customViewContainer == null) {	
			this.customViewContainer = new FrameLayout(this.getContext());
			
			if ((this.customViewContainer != null) && (contentView != null)) {
				this.customViewContainer.setBackgroundColor(Color.BLACK);
				this.customViewContainer.setId(1003);
				this.customViewContainer.setVisibility(View.GONE);
				
				this.customViewContainer.setLayoutParams(bkgrndLayoutParams);
				
				// A reused background keeps the container created by resizeAd; a new one from here
				// is attached only with a new background.
				if(bgviewCreated){
					contentView.addView(this.customViewContainer);	
				}else{
					this.adState.isAdResized();
				}
			}
		}
		
		bgView.setLayoutParams(bkgrndLayoutParams);
		
		if (contentView != null) {
			if(bgviewCreated){
				contentView.addView(bgView);
			}
		}
		
		if(this.adState.isAdInBannerView() && (url == null) && this.listener != null){
			this.listener.onFullScreenAdDisplayed(false);
		}	
		
		this.setScrollbarsEnabled(true);
		// Every path returns true, so the expand command's result does not depend on this call.
		return true;
	}
	
	/**
	 * 
	 * @return true
	 */
	private boolean closeCurrentAd() {
		
		boolean ret = true;
		
		// Interstitials and two-part landing views have their own close paths. Everything else is
		// moved back from the background frame.
		if (this.adState.isAdInterstitial()) {
			this.closeInterstitial();
			
		} else if(this.adState.isAdInLandingView() && this.secondPartView != null) {
			this.closeSecondPart();
	
		} else {
			ViewGroup parent;
			FrameLayout bgview;
			FrameLayout contentView;
			FrameLayout placeHolder;
			
			MRDCreativeView mraidCreativeView = this;
			
			// The view is taken out of the background (id 1001) and put back where the placeholder
			// stands: same parent, same index, original layout params. Without a background, only
			// an error is logged.
			contentView = (FrameLayout) mraidCreativeView.getRootView().findViewById(android.R.id.content);
			bgview = (FrameLayout) mraidCreativeView.getRootView().findViewById(1001);

			if (bgview == null) {
				if(RFMLog.canLogErr()){
					Log.e(mraidCreativeView.logTag, "bgview null");
				}
			} else {
			
				if (this.adState.isAdInLandingView() && mraidCreativeView.listener != null) {
					mraidCreativeView.listener.onFullScreenAdWillDismiss(false);
				}	
				
				bgview.removeView(mraidCreativeView);

				ImageButton closeButton = (ImageButton) mraidCreativeView.getRootView().findViewById(1004);
				if(closeButton != null) {
					mraidCreativeView.removeView(closeButton);
				}
				
				// originalParent must have been set by a resize or expand; the soft reference is
				// read here and cleared afterwards.
				parent = originalParent.get();

				placeHolder = (FrameLayout) parent.findViewById(1002);
				
				contentView.removeView(bgview);
				
				mraidCreativeView.requestLayout();
				
				// The view is inserted at the saved index before the placeholder is removed. The
				// placeholder shifts to index + 1, so removing it leaves the view at its original
				// position.
				parent.addView(mraidCreativeView, originalIndex, mraidCreativeView.originalLayoutParams);
				
				parent.removeView(placeHolder);
				
				parent.invalidate();
			
				originalParent.clear();

				// The dismissed callback matches how the ad was shown: full screen for a landing
				// view, resize dismissal for a resized ad.
				if (mraidCreativeView.adState.isAdInLandingView()) {
					
					if (mraidCreativeView.listener != null) {
						mraidCreativeView.listener.onFullScreenAdDismissed(false);
					}
				} else if (mraidCreativeView.adState.isAdResized()){
					
					if (mraidCreativeView.listener != null) {
						mraidCreativeView.listener.onResizedAdDismissed();
					}
				}
				
				mraidCreativeView.setScrollbarsEnabled(false);
				
				// The state goes back to DEFAULT and the position to the default one, so the next
				// resize offsets start from the original spot.
				mraidCreativeView.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_DEFAULT);
				if(mraidCreativeView.currentDimensions != null && mraidCreativeView.defaultDimensions != null){
					mraidCreativeView.currentDimensions.xPos = mraidCreativeView.defaultDimensions.xPos;
					mraidCreativeView.currentDimensions.yPos = mraidCreativeView.defaultDimensions.yPos;
				}
			}
		}	
		this.orientationManager.resetOrientation();
		return ret;
	}
	
	private boolean closeInterstitial(){
		
		FrameLayout bgview = (FrameLayout) this.getRootView().findViewById(1001);
		FrameLayout placeHolder;
	
		if(RFMLog.canLogVerbose()) {
			Log.v(logTag, "Close interstitial ad");
		}
		
		if (bgview == null) {
			if(RFMLog.canLogErr()) {
				Log.e(logTag, "bgview null");
			}
			
			return true;
		}
		
		// All view-tree steps run inside one try. A failure is logged, and the scrollbars, HIDDEN
		// state and both dismiss callbacks still follow.
		try{
			bgview.removeView(this);
			
			ImageButton closeButton = (ImageButton) this.getRootView().findViewById(1004);
			if(closeButton != null) {
				this.removeView(closeButton);
			}
			ViewGroup parent;
			parent = originalParent.get();
			
			placeHolder = (FrameLayout) parent.findViewById(1002);
		
			parent.removeView(bgview);
			
			this.requestLayout();
			
			// A view can have only one parent, so any remaining parent is removed before the view
			// is added back.
			if(this.getParent() != null){
				ViewGroup grp = (ViewGroup) this.getParent();
				grp.removeView(this);
			}
			parent.addView(this, originalIndex, originalLayoutParams);
			
			parent.removeView(placeHolder);
			
			parent.invalidate();
				
			originalParent.clear();
			
		}catch(Exception e){
			if(RFMLog.canLogErr()) {
				Log.e(logTag, new StringBuilder("Errors while clearing Interstitial Ad ").append(e.toString()).toString());
			}
			
		}
		
		this.setScrollbarsEnabled(false);
		
		// HIDDEN rather than DEFAULT, since the interstitial leaves the screen.
		this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_HIDDEN);
		
		if(this.listener != null){
			this.listener.onInterstitialAdWillDismiss();
		}
		
		if(this.listener != null){
			this.listener.onInterstitialAdDismissed();
		}
		
		return true;
	}
	
	
	private boolean closeSecondPart(){
		if (RFMLog.canLogVerbose()) {
			Log.v(this.logTag, "Remove Second Part MRaid");
		}
		FrameLayout contentView;
		FrameLayout bgview;
		FrameLayout placeHolder;
			
		// Searches the stored root frame from expandAd, because this view was detached when it
		// expanded.
		contentView = (FrameLayout) rootView.findViewById(android.R.id.content);
		bgview = (FrameLayout) rootView.findViewById(1001);
		if (bgview == null) {
			if(RFMLog.canLogErr()){
				Log.e(this.logTag, "removeSecondPartMRaid, bgview null");
			}
			return true;	
		}

		if(this.adState.isAdInLandingView()&&this.listener!= null){
			this.listener.onFullScreenAdWillDismiss(false);
		}
		
		bgview.removeView(this);

		ImageButton closeButton = (ImageButton) rootView.findViewById(1004);
		if(closeButton != null) {
			this.secondPartView.removeView(closeButton);
		}

		ViewGroup parent;
		parent = originalParent.get();

		placeHolder = (FrameLayout) parent.findViewById(1002);
		
		contentView.removeView(bgview);
		
		this.requestLayout();
		
		// Same order as in closeCurrentAd: insert at the saved index first, then remove the
		// shifted placeholder.
		parent.addView(this, originalIndex, this.originalLayoutParams);
		
		parent.removeView(placeHolder);
		
		parent.invalidate();
	
		originalParent.clear();

		if(this.adState.isAdInLandingView() && this.listener != null){
			this.listener.onFullScreenAdDismissed(false);
		}
		this.setScrollbarsEnabled(false);
		
		this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_DEFAULT);
		
		// The first part returns to DEFAULT, and the second part is blanked, unregistered and
		// forgotten.
		this.secondPartView.resetSecondPart();
		this.secondPartView = null;
		
		return true;
	}
	
	/**
	 * @return the mCreativeViewState
	 */
	public MRDCreativeViewStates getmCreativeViewState() {
		return this.currentState;
	}

	/**
	 * @param mCreativeViewState the mCreativeViewState to set
	 */
	public void setmCreativeViewState(MRDCreativeViewStates mCreativeViewState) {
		this.currentState = mCreativeViewState;
	}

	/**
	 * @return the mCreativeViewPrevState
	 */
	public MRDCreativeViewStates getmCreativeViewPrevState() {
		return this.previousState;
	}

	/**
	 * @param mCreativeViewPrevState the mCreativeViewPrevState to set
	 */
	public void setmCreativeViewPrevState(
			MRDCreativeViewStates mCreativeViewPrevState) {
		this.previousState = mCreativeViewPrevState;
	}
	
	/**
	 * @return the mCreativePlacementType
	 */
	public MRDCreativePlacementTypes getmCreativePlacementType() {
		return this.placementType;
	}

	/**
	 * @param mCreativePlacementType the mCreativePlacementType to set
	 */
	public void setmCreativePlacementType(MRDCreativePlacementTypes mCreativePlacementType) {
		this.placementType = mCreativePlacementType;
	}

	/**
	 * @return the listener
	 */
	public CreativeViewListener getMrdCreativeViewListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	protected final void setMrdCreativeViewListener(CreativeViewListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the customCloseButton
	 */
	public boolean isUseCustomCloseButton() {
		return customCloseButton;
	}

	/**
	 * @param customCloseButton the customCloseButton to set
	 */
	public void setUseCustomCloseButton(boolean customCloseButton) {
		this.customCloseButton = customCloseButton;
	}

	/**
	 * @return the lockOrientation
	 */
	public boolean isLockOrientation() {
		return lockOrientation;
	}

	/**
	 * @param lockOrientation the lockOrientation to set
	 */
	public void setLockOrientation(boolean lockOrientation) {
		this.lockOrientation = lockOrientation;
	}
	
	/**
	 * MRAID Internal State management, fires a change event with the new state
	 */
	private synchronized void changeState(MRDCreativeViewStates state){
		
		// synchronized so the previous and current pair changes together. Every call, even one to
		// the same state, sends a change event with only the state, for example {state:
		// 'resized'}.
		if(RFMLog.canLogDebug()){
			Log.d(logTag, new StringBuilder("Changing Mraid State : ").append(getmCreativeViewState()).append(" --> ").append(state).toString());
		}
		setmCreativeViewPrevState(getmCreativeViewState());
		setmCreativeViewState(state);
		//fire change event for state
		String propString = "{" + stateProperty() + "}";
		
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag, new StringBuilder("loading:javascript:window.mrdbridge.fireChangeEvent(").append(propString).append(");").toString());
		}
		
		super.loadUrl(new StringBuilder("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireChangeEvent(").append(propString).append(");").toString());
	}

	public void onOrientationChanged(int orientation){
		// Only caches and logs. Size changes reach the page through activityConfigurationChanged.
		this.orientation = orientation;
		if(RFMLog.canLogVerbose()) {
			Log.v(this.logTag, new StringBuilder("orientation changed to ").append(orientation).toString());
		}
	}
	
	/**
	 * Enables or disables the vertical scroll bar, the horizontal one stays disabled
	 */
	private void setScrollbarsEnabled(boolean enabled){
		this.setVerticalScrollBarEnabled(enabled);
		this.setHorizontalScrollBarEnabled(false);
	}
	
	/**
	 * Each instance registers for one action only, so a given receiver reaches just one of the two
	 * branches.
	 */
	private class MRDBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(RFMLog.canLogVerbose()) {
				Log.v(logTag, new StringBuilder(" onReceive  MRDBroadcastReceiver - ").append(secondPart)
						.append("  | getAction() = ").append(intent.getAction())
					
						.toString());
			}
			
			String dismissedIntent = "com.syrodex.sdk.rfmad.twopart.mrdbrowser.dismissed";
			
			// Second-part action: only a move from the browser to the landing view is reported, as
			// onBrowserIntentDismissed. Any other case is ignored.
			if(dismissedIntent.equals(intent.getAction())){
				
				if (adState.isTransitionFromBrowserToLanding()) {
					
					if (RFMLog.canLogVerbose()) {
						Log.v(logTag, new StringBuilder(" 1 AD isTransitionFromBrowserToLanding - ")
								.append(adState.getCurrentState().name())
								.append(" , SecondBrowserDismissed ").append(secondPart)
								.toString());
					}
					if(listener != null){
						listener.onBrowserIntentDismissed();
						return;
					}
				}
			}else if("com.syrodex.sdk.rfmad.mrdbrowser.dismissed".equals(intent.getAction())){
				
				// First-part action: a move to the landing view reports browser dismissal.
				// Otherwise a first part in landing or interstitial state reports the full-screen
				// browser dismissed, with isBrowserIntent true.
				if (adState.isTransitionFromBrowserToLanding()) {
					
					if (RFMLog.canLogVerbose()) {
						Log.v(logTag, new StringBuilder(" 2 AD isTransitionFromBrowserToLanding - ")
								.append(adState.getCurrentState().name())
								.append(" , BrowserDismissed ")
								.toString());
					}
					
					if(listener != null){
						listener.onBrowserIntentDismissed();
						return;
					}
					
				}else{
					
					if (RFMLog.canLogVerbose()) {
						Log.v(logTag, new StringBuilder(" Tryng to onFullScreenAdDismissed- ")
								.append(adState.getCurrentState().name())
								.append(" , =FullScreenDismissed ")
								.toString());
					}
					
					if(!secondPart && (adState.isAdInLandingView()||adState.isAdInterstitial())){				
						if(listener != null){
							listener.onFullScreenAdWillDismiss(true);
							listener.onFullScreenAdDismissed(true);
						}
					}
				}
			}
		}
		
	}
	
	private class MRDChromeClient extends WebChromeClient{
		
		/**
		 * Alias of the outer view, used for its fields and logging.
		 */
		private MRDCreativeView mraidCreative = MRDCreativeView.this; 
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			
			try{
				// Console messages are only logged, and returning true marks them as handled. A
				// TypeError is only logged, with no further action.
				if(cm != null && cm.message() != null){
					if(RFMLog.canLogVerbose()) {
						Log.v(this.mraidCreative.logTag, new StringBuilder("JS onConsoleMessage:").append(cm.message()).append(" ").append(cm.sourceId()).toString());
					}

					if(RFMLog.canLogVerbose()) {
						Log.v(this.mraidCreative.logTag, new StringBuilder("JS index ConsoleMessage:").append(cm.message().indexOf("TypeError:")).toString());
					}
					if(cm.message().indexOf("TypeError:")>=0){
						if(RFMLog.canLogVerbose()) {
							
							Log.v(this.mraidCreative.logTag, "Refresh WebView "); 
						}
					}
				}
			}catch(Exception e){
				if(RFMLog.canLogVerbose()) {
					Log.v(this.mraidCreative.logTag, new StringBuilder("onConsoleMessage, ").append(e.toString()).toString());
				}
			}
			return true;
		}
		@Override
		public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
			if(message != null & RFMLog.canLogVerbose())
				Log.v(this.mraidCreative.logTag, new StringBuilder("JS Alert:").append(message).toString());
			// Alerts are confirmed at once, so no dialog is shown and the page script continues.
			result.confirm();
			return true;
		}
		
		/**
		 * WebKit shows this spinner while a full-screen video loads.
		 */
		public View getVideoLoadingProgressView () {
           return new ProgressBar(MRDCreativeView.this.getContext());
         }
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if(RFMLog.canLogVerbose()){
				Log.v(this.mraidCreative.logTag, "in onShowCustomView");
			}
			
			// The ad and its background are hidden while full-screen content covers the screen.
			this.mraidCreative.setVisibility(View.INVISIBLE);
			try{
				View bgview = this.mraidCreative.getRootView().findViewById(1001);
				if (bgview != null) {
					bgview.setVisibility(View.INVISIBLE);
				}
				// If no resize, expand or interstitial created the container, one is made here
				// over the content frame.
				if (this.mraidCreative.customViewContainer == null) {
					FrameLayout contentView = (FrameLayout) this.mraidCreative.getRootView().findViewById(android.R.id.content);
					FrameLayout container = new FrameLayout(this.mraidCreative.getContext());
					container.setBackgroundColor(Color.BLACK);
					container.setId(1003);
					contentView.addView(container, new FrameLayout.LayoutParams(RFMUtils.getFillParentLP(), RFMUtils.getFillParentLP()));
					this.mraidCreative.customViewContainer = container;
				}
			
				this.mraidCreative.customViewCallback = callback;
			
				// Only one custom view at a time. A second request is answered by hiding it at
				// once, though the stored callback has already been replaced by the new one.
				if (this.mraidCreative.customView != null) {
					callback.onCustomViewHidden();
					return;
				}
				this.mraidCreative.customViewContainer.addView(view);
				this.mraidCreative.customView = view;
				this.mraidCreative.customViewContainer.setVisibility(View.VISIBLE);
				
				// When WebKit's view is a FrameLayout whose focused child is a VideoView, playback
				// is driven natively with controls, full-screen window flags and the listeners
				// below.
				if (view instanceof FrameLayout) {
				      
				      FrameLayout frame = (FrameLayout) view;
				      
				      if (frame.getFocusedChild() instanceof VideoView) {
				    	  VideoView
						  videoView = (VideoView) frame.getFocusedChild();
				    	  this.mraidCreative.videoView = videoView;
				    	 
				    	if(RFMLog.canLogDebug()){
				    		Log.d(this.mraidCreative.logTag,"process video view instance");
				    	}
				        // The VideoView's context is cast to Activity to set the full-screen
				        // window flag; any failure falls to the outer catch.
				        Activity activity = (Activity) videoView.getContext();
				        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				                               WindowManager.LayoutParams.FLAG_FULLSCREEN);
				        
				        videoView.setMediaController(new MediaController(this.mraidCreative.getContext()));
				        // On completion, playback stops, WebKit is told the view is hidden, the
				        // player is reset, and the custom view is removed.
				        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				        	
				        	@Override
				        	public void onCompletion(MediaPlayer mp) {
				        		if(RFMLog.canLogDebug()){
				        			Log.d(MRDChromeClient.this.mraidCreative.logTag, "MP onCompletion");
				        		}
				        		try{
				        			
				        			if(MRDChromeClient.this.mraidCreative.videoView != null){
				        				MRDChromeClient.this.mraidCreative.videoView.stopPlayback();
										MRDChromeClient.this.mraidCreative.videoView = null;
				        			}
				        			
				        		}catch(Exception e){
				        			if(RFMLog.canLogErr()){
					        			Log.v(MRDChromeClient.this.mraidCreative.logTag, new StringBuilder("exceptions while stopping MP ").append(e.getLocalizedMessage()).toString());
					        		}	
				        		}
				        		MRDChromeClient.this.mraidCreative.customViewCallback.onCustomViewHidden();
				        		try{
				        			
				        			mp.stop();
									mp.reset();
				        		}catch(Exception e){
				        			if(RFMLog.canLogVerbose()){
				        				Log.v(MRDChromeClient.this.mraidCreative.logTag, "exception in ending MP");
				        			}
				        			
				        		}
				        		MRDChromeClient.this.onHideCustomView();
				        	}
						});
				        // Errors stop, reset and release the player. Returning false leaves
				        // VideoView's own error handling in place.
				        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							
							@Override
							public boolean onError(MediaPlayer mp, int err, int xtra) {
								if(RFMLog.canLogDebug()){
									Log.d(MRDChromeClient.this.mraidCreative.logTag, String.format("MP onError err:%x,xtra=%x", err,xtra));
								}
								
								try{
									mp.stop();
									mp.reset();
									mp.release();
								}catch(Exception e){
				        			if(RFMLog.canLogErr()){
					        			Log.v(MRDChromeClient.this.mraidCreative.logTag, "exception in ending MP");
					        		}
				        		}
								return false;
							}
						});
				        videoView.setOnKeyListener(new View.OnKeyListener() {
				        	
				        	@Override
				        	public boolean onKey(View v, int keyCode, KeyEvent event) {
				        		
				        		if(RFMLog.canLogVerbose()) {
									Log.v(MRDChromeClient.this.mraidCreative.logTag,new StringBuilder("Custom view container key event:").append(keyCode).toString());
				        		}			
				        		// Back stops playback, tells WebKit the view is hidden and removes
				        		// the custom view. True consumes the key.
				        		if (keyCode == KeyEvent.KEYCODE_BACK) {
				        		
				        			try{
				        				if(v instanceof VideoView){
				        					VideoView vd = (VideoView) v;
				        					vd.stopPlayback();
				        				}
				        			}catch(Exception e){
					        			if(RFMLog.canLogErr()){
						        			Log.v(MRDChromeClient.this.mraidCreative.logTag, "exception on key event while playing MP ");
						        		}
					        		}
				        			MRDChromeClient.this.mraidCreative.customViewCallback.onCustomViewHidden();
				        			MRDChromeClient.this.mraidCreative.chromeClient.onHideCustomView();
									return true;	
				        		}
				        		return false;
								}
							});
				        
				        videoView.requestFocus(View.FOCUS_DOWN);
				        videoView.start();
				      }
				}
			}catch(Exception e){
				if(RFMLog.canLogErr()){
					Log.e(this.mraidCreative.logTag, "Problems while displaying custom view, e.g. playing MP");
				}
			}
		}
		@Override
		public void onHideCustomView() {
			
			// Does nothing when no custom view is shown; otherwise it undoes onShowCustomView and
			// makes the ad and its background visible again.
			if (this.mraidCreative.customView == null) {
				return;
			}

			try {
				this.mraidCreative.customView.setVisibility(View.GONE);
				this.mraidCreative.customViewContainer.removeView(this.mraidCreative.customView);
			} catch (Exception e) {
				if(RFMLog.canLogErr()) {
					Log.e(this.mraidCreative.logTag, "Problems while hiding custom view for embedded video ");
					e.printStackTrace();
				}
			}
			
			this.mraidCreative.customView = null;
			this.mraidCreative.customViewContainer.setVisibility(View.GONE);

			View bgview = this.mraidCreative.getRootView().findViewById(1001);
			if (bgview != null) {
				bgview.setVisibility(View.VISIBLE);
			}
			
			this.mraidCreative.setVisibility(View.VISIBLE);
		}
		
		@Override 
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) { 
			
		    // Each geolocation request asks the user. OK grants it for this request only, since
		    // the retain flag is false.
		    super.onGeolocationPermissionsShowPrompt(origin, callback); 

		    if(RFMLog.canLogVerbose()) {
		    	Log.v(this.mraidCreative.logTag, "Geolocation prompt");
		    }
		    // ask the user before granting location permission to the WebView javascript 
		    try{
		    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.mraidCreative.getContext());
		    	alertBuilder.setTitle("Location");
		    	alertBuilder.setMessage(new StringBuilder(String.valueOf(origin)).append(" would like to use your location").toString());
		    	alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			callback.invoke(origin, true, false);
		    		}
		    	});
		    	alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.cancel();
		    		}
		    	});
		    	// Both the cancel button and dismissing the dialog deny the request through this
		    	// listener.
		    	alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
		    			callback.invoke(origin, false, false);
		    		}
		    	});
		    	alertBuilder.create().show();
		    }catch(Exception e){
		    	if(RFMLog.canLogErr()) {
		    		Log.e(this.mraidCreative.logTag, "Could not show geolocation prompt");
		    	}
		    	// If the dialog cannot be shown, the request is denied.
		    	callback.invoke(origin, false, false);
		    }
		    
		}
	}
	
	/**
	 * Private web view client class to handle various WebViewClient callbacks
	 */
	private class MRDWebViewClient extends WebViewClient{

		private MRDCreativeView mraidCreative = MRDCreativeView.this; 
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String decodedUrl;
			
			try {
				// Percent escapes are decoded first. A malformed escape throws
				// IllegalArgumentException, and the raw URL is used instead.
				decodedUrl = URLDecoder.decode(url, "UTF-8");
			} catch (IllegalArgumentException e) {
				decodedUrl = url;
			} catch (UnsupportedEncodingException e) {
				if(RFMLog.canLogErr()){
					Log.e(this.mraidCreative.logTag, new StringBuilder("failed to decode url:").append(url).toString());
				}
				return true;
			}
			
			if(RFMLog.canLogVerbose()){
				Log.v(this.mraidCreative.logTag, new StringBuilder("shd override:").append(decodedUrl).toString());
			}

			boolean ret = false;
			
			// about: URLs load normally, which lets the about:blank of a reset go through.
			if( URLUtil.isAboutUrl(decodedUrl) ) {
				if(RFMLog.canLogVerbose()){
					Log.v(this.mraidCreative.logTag, "Blank page load");
				}
				ret = false;
				return ret;
			}
			
			// Telephone links are handled natively and never load in the WebView; failures reach
			// the page as a 'tel' error.
			if(decodedUrl.startsWith("tel:")){
				
				try{
					if(!MediatorUtils.openPhone(this.mraidCreative.getContext(), decodedUrl) ){
						if(RFMLog.canLogVerbose()){
							Log.v(this.mraidCreative.logTag,"Device does not support Telephony");
						}
						this.mraidCreative.fireErrorEvent("Device does not support Telephony","tel");
					}
				}catch(Exception e){
					if(RFMLog.canLogErr()){
						if(RFMLog.canLogVerbose()){
							Log.v(this.mraidCreative.logTag,"Device does not support Telephony");
						}
						e.printStackTrace();
					}
					this.mraidCreative.fireErrorEvent("Device does not support Telephony", "tel");
				}
				ret =  true;
				return ret;
			}
			
			if(decodedUrl.startsWith("sms")){
						
				if(RFMLog.canLogVerbose()) {
					Log.v(this.mraidCreative.logTag,new StringBuilder("Open SMS for Uri = ").append(decodedUrl).append(" Uri.parse ").append(Uri.parse(decodedUrl)).toString());
				}
				
				try{
					if(!MediatorUtils.openSms(this.mraidCreative.getContext(), decodedUrl)){
						this.mraidCreative.fireErrorEvent("Device does not support Sms","sms");
						if(RFMLog.canLogVerbose()){
							Log.v(this.mraidCreative.logTag,"Device does not support Sms");
						}
					}
				}catch(Exception e){
					this.mraidCreative.fireErrorEvent("Device does not support Sms", "sms");
					if(RFMLog.canLogErr()){
						Log.v(this.mraidCreative.logTag,"Device does not support Sms");
						e.printStackTrace();
					}
						
				}
				return true;
			}
			
			if ( decodedUrl.startsWith("mraid") ){
				ret = handleMraidUrl(decodedUrl);
				return ret;
			}
			else if ( decodedUrl.contains("rfm_js.rfm.rubiconproject") ) {
				// RFM JS requests are handled in shouldInterceptRequest / onLoadResource
				return true;
			}
			else if( RFMMediatorUtils.isRequestSpecialAppLink(decodedUrl)||RFMMediatorUtils.isRequestVideoLink(decodedUrl)) {
				// Special app and video links leave the app through ACTION_VIEW. A failed launch
				// is only logged.
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(decodedUrl));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try{
					this.mraidCreative.getContext().startActivity(i);
				}catch(Exception e){
					Log.e(this.mraidCreative.logTag, new StringBuilder("exception in launching phone activity ").append(e.getLocalizedMessage()).toString());
				}
				return true;
			}
			else if( URLUtil.isHttpUrl(decodedUrl) || URLUtil.isHttpsUrl(decodedUrl) ) {
				// Web links open in the in-app browser, so the ad view itself does not navigate
				// away from the creative.
				ret = this.mraidCreative.openInBrowser(decodedUrl);
				return ret;
			}
			else if ( decodedUrl.startsWith("rtb") ) {
				// URLs starting with 'rtb' are consumed without any action.
				return true;
			}
			else {
				// Any other scheme is loaded into the WebView by hand, and the method then returns
				// false.
				view.loadUrl(decodedUrl);
			}
			
			return ret;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			
			// shouldInterceptRequest(WebView, String) exists only from API 11. On older releases,
			// bridge requests are caught here when the resource loads.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && url.contains("rfm_js.rfm.rubiconproject")) {
			
				if(RFMLog.canLogVerbose()){
					Log.v(this.mraidCreative.logTag, new StringBuilder("Intercepting RFM JS request from onLoadResource,   ").append(url).toString());
				}
				
				if(MRDCreativeView.this.jsBridge.processRFMJSRequest(url)){
					if(RFMLog.canLogVerbose()){
						Log.v(this.mraidCreative.logTag,"RFM_JS command executed");
					}
				}
			}
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url){
			// Bridge requests are executed and then answered with the response the bridge builds.
			// Every other request gets default handling.
			if (url != null && url.contains("rfm_js.rfm.rubiconproject") ) {

				if(RFMLog.canLogVerbose()){
					Log.v(this.mraidCreative.logTag, new StringBuilder("Intercepting RFM JS request  ").append(url).toString());
				}
				
				if(MRDCreativeView.this.jsBridge.processRFMJSRequest(url)){
					if(RFMLog.canLogVerbose()){
						Log.v(this.mraidCreative.logTag,"RFM_JS command executed");
					}
				}
				return RFMJSSDKBridge.getWebResourceResponseForRFMJS(url);
			} else {
				return super.shouldInterceptRequest(view, url);
			}
		}
		
		private boolean handleMraidUrl(String url) {
			
			URI uri = null;
			boolean ret = false;
			
			// A URL that fails to parse is retried with spaces encoded as %20. If both attempts
			// fail, the command is dropped and false is returned.
			try {
				uri = URI.create(url);
			} catch (Exception e) { 
					String msg = " Could not create URI object of request URL " + url;
					Log.e(this.mraidCreative.logTag, msg);
					e.printStackTrace();
			}
			
			if(uri == null){
				try {
					String encodedUrl = url.replace(" ", "%20");
					uri = URI.create(encodedUrl);
				}catch(Exception e){
						e.printStackTrace();
						if(RFMLog.canLogErr()){
							Log.e(this.mraidCreative.logTag, new StringBuilder(" Could not create URI object of encoded request URL ").append(url).toString());
						}
				}
			}
			
			if(uri == null) {
				if(RFMLog.canLogErr()){
					Log.v(this.mraidCreative.logTag, new StringBuilder("Could not process mraid request Url = ").append(url).toString());
				}
				return ret;
			}
			
			String commandType = uri.getHost();
			if(commandType == null) {
				return ret;
			}
			HashMap<String,String> commandParams = new HashMap<String,String>();
			
			if(RFMLog.canLogVerbose()){
				Log.v(this.mraidCreative.logTag, new StringBuilder("mrd command uri:").append(url)
						.append(" commandType = ").append(commandType).toString());
			}
			
			// For open, the URL is not split into parameters. The text after the prefix becomes
			// the url value, so a target URL with its own query string such as "a=1&b=2" is not
			// broken at the ampersand.
			if(!"open".equalsIgnoreCase(commandType)){
				
				List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
				
				for (NameValuePair nameValuePair : params) {
					commandParams.put(nameValuePair.getName(), nameValuePair.getValue());
					if(RFMLog.canLogVerbose()){
						Log.v(this.mraidCreative.logTag, new StringBuilder("mrd param key:").append(nameValuePair.getName())
							.append(":val:").append(nameValuePair.getValue()).toString());
					}
				}
			}else{
				
				commandParams.put("url", url.replace("mraid://open?url=", ""));
				if(RFMLog.canLogVerbose()){
					Log.v(this.mraidCreative.logTag, new StringBuilder("mrd param key:").append("url")
						.append(":val:").append(url.replace("mraid://open?url=", "")).toString());
				}
			}
				
			// A successful command is confirmed to the page with nativeCallComplete; a failed one
			// is only logged.
			ret = MRDCreativeView.this.processMraidCommand(commandType, commandParams);
				
			if(ret == true){
				//storepicture sends its own notification once the image is stored
				if(!commandType.equalsIgnoreCase("storepicture")){
					MRDCreativeView.this.fireNativeCallComplete(commandType);
				}
			}else if(RFMLog.canLogInfo()){
				Log.i(this.mraidCreative.logTag, new StringBuilder("Could not execute MRAID command ").append(commandType).toString());
			}
			return true;
		}
		
		private void processAdRequestSuccess(String title){
			
			if(RFMLog.canLogDebug()){
				Log.d(this.mraidCreative.logTag, new StringBuilder("Ad request success:").append(title)
						.append(":state:").append(this.mraidCreative.adState.getCurrentState()).toString());
			}
			
			// An interstitial is moved into its full-screen frame before the ready event, so the
			// page sees the view already displayed.
			if (adState.isAdInterstitial()) {
				this.mraidCreative.showInterstitial();
			}
			
			this.mraidCreative.notifyReady();	
			this.mraidCreative.setVisibility(View.VISIBLE);
			
		
			// A first part tells the host listener the ad loaded; a second part tells its first
			// part, which then switches to EXPANDED.
			if(!secondPart){
					
					if(RFMLog.canLogVerbose()) {
						Log.v(this.mraidCreative.logTag, " Loading MRAID creative ");
					}
					
					if(this.mraidCreative.listener != null){
						this.mraidCreative.listener.onAdLoaded();
					}
			}else{
				
						if(RFMLog.canLogVerbose()) {
							Log.v(this.mraidCreative.logTag, new StringBuilder(" Loading two part MRAID creative ").append(this.mraidCreative.adState.getCurrentState().name()).toString());
						}
						
						if(secondPart&&this.mraidCreative.secondPartListener!= null){
							this.mraidCreative.secondPartListener.onSecondPartLoaded();
						}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			if(RFMLog.canLogVerbose()) {
				Log.v(this.mraidCreative.logTag, new StringBuilder("onPageStartedurl: ").append(url).toString());
			}
			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			if(RFMLog.canLogDebug()){
				Log.d(this.mraidCreative.logTag, new StringBuilder("adwebview error:").append(description).append(":code:").append(errorCode).append(":failing url:").append(failingUrl).toString());
			}
			// Errors for bridge requests are ignored, so they do not fail the ad.
			if(failingUrl.contains("rfm_js.rfm.rubiconproject")) {
				return;
			}
			
			// Description and code are joined without a separator: "Host not found" with code -2
			// gives "Host not found-2".
			String errstr = new StringBuilder(String.valueOf(description)).append(errorCode).toString();
			
			if(RFMLog.canLogDebug()){
				Log.d(this.mraidCreative.logTag, new StringBuilder("Ad request failed:").append(errstr).append(":state:").append(this.mraidCreative.adState.getCurrentState()).toString());
			}
			
			this.mraidCreative.fireErrorEvent("Failed to load ad", "load");
			
			if(this.mraidCreative.listener != null){
				this.mraidCreative.listener.onAdLoadFailed(errstr);
			}
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			if(RFMLog.canLogVerbose()){
				Log.v(this.mraidCreative.logTag, new StringBuilder("onPageFinished url = ").append(url)
						.append("  | mraidSecondPart= ").append(secondPart)
						.append(" | !url.contains(about:blank) = ").append(url.contains("about:blank"))
						.append(" AdState =  ").append(adState.getCurrentState().name())
						.append(" MRDCreativeView.this.resetWebView = ").append(resettingWebView)
						.toString());
			}
			
			// The page finishing after a reset is consumed here, and the flag is cleared for the
			// next load.
			if(this.mraidCreative.resettingWebView){
				this.mraidCreative.resettingWebView = false;
				if(RFMLog.canLogVerbose()) {
					Log.v(this.mraidCreative.logTag, "Reset webview complete");
				}
				return;
			}
			
				// javascript: URLs that call the bridge are not page loads and are skipped.
				if(!(url.contains("window.mrdbridge"))){
				String title = view.getTitle();
				
				if(RFMLog.canLogVerbose()){
					Log.v(this.mraidCreative.logTag, new StringBuilder("page finished url:").append(url)
						.append(":title:").append(title)
						.append(":height:").append(view.getContentHeight()).toString());
				}
					
				// A second part that finishes about:blank counts as loaded.
				if(this.mraidCreative.secondPart&&url.contains("about:blank")){
					if(RFMLog.canLogVerbose()) {
						Log.v(this.mraidCreative.logTag, "Run processAdRequestSuccess for Second Part ");
					}
					
					this.processAdRequestSuccess(title);	
					
				}else if(this.mraidCreative.adState.isAdInBannerView() || this.mraidCreative.adState.isAdInLandingView() || this.mraidCreative.adState.isAdInInit()){		
					
					// In banner, landing or init state, only a second part runs the success path,
					// and only for URLs without 'close'. A first part in these states gets no
					// success handling here.
					if(this.mraidCreative.secondPart && (this.mraidCreative.adState.isAdInBannerView() || this.mraidCreative.adState.isAdInLandingView())){
						
						if(!url.contains("close")){
							this.processAdRequestSuccess(title);
						}else{
							if(RFMLog.canLogVerbose()){
								Log.v(this.mraidCreative.logTag, "onPageFinished url: Closed Landing View ");
							}
						}
					}
					
				}else{
					// Every other ad state, such as an interstitial, runs the success path.
					this.processAdRequestSuccess(title);
				}
			}
			if(RFMLog.canLogVerbose()) {
				Log.v(this.mraidCreative.logTag, "page finished proc");
			}
			
			super.onPageFinished(view, url);
		}
	}

	public void activityConfigurationChanged(Configuration newConfig){
		
		if(RFMLog.canLogVerbose()){
			Log.v(this.logTag, new StringBuilder("RFMAd current::new:").append(newConfig.orientation).toString());
		}
		
		// Only screen size and max size are sent after a configuration change; position and size
		// follow from the next onMeasure.
		ArrayList<String> properties = new ArrayList<String>();
		
		properties.add(screenSizeProperty());
		properties.add(maxSizeProperty());
		
		this.fireChangeEvent(properties);	
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.syrodex.sdk.ui.mediator.MRDSecondpartListener#onSecondPartLoaded()
	 */
	@Override
	public void onSecondPartLoaded() {

		if(RFMLog.canLogVerbose()){
			Log.v(this.logTag," Mraid two-part Ad, Second Part Loaded ");
		}
		
		// The white background shown while the second part loaded becomes transparent now that its
		// content is ready.
		if(this.rootView != null){
			FrameLayout bgView = null;
			bgView = (FrameLayout) this.rootView.findViewById(1001);
			if(bgView!=null){
				bgView.setBackgroundColor(Color.TRANSPARENT);
			}
			
		}
		// EXPANDED replaces the EXPANDED_MODAL that the expand command set earlier.
		this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED);
		if(this.adState.isAdInBannerView()&&this.listener!= null){
			this.listener.onFullScreenAdDisplayed(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.syrodex.sdk.ui.mediator.MRDSecondpartListener#onSecondPartLoadFailed(java.lang.String)
	 */
	@Override
	public void onSecondPartLoadFailed(String message) {
		if(RFMLog.canLogVerbose()){
			Log.v(this.logTag," Second Part Ad onSecondPartLoadFailed ");
		}
		
		// A failed second-part load restores the first part in the same way as a close.
		this.closeSecondPart();
	}

	/*
	 * (non-Javadoc)
	 * @see com.syrodex.sdk.ui.mediator.MRDSecondpartListener#onSecondPartClosed()
	 */
	@Override
	public void onSecondPartClosed() {
		
		if(RFMLog.canLogVerbose()){
			Log.v(this.logTag," Second Part Ad onSecondPartClosed ");
		}
		this.closeSecondPart();
	}

	@android.annotation.SuppressLint("DrawAllocation") 
	@Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);

       // The buffer is cleared first, so each measure sends only the properties built during this
       // pass.
       this.pendingProperties.clear();

       // The sizes come from the measure specs and are in pixels.
       int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
       int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

       int[] location = new int[2];
       this.getLocationInWindow(location);
       // The measured size also becomes the default size for gesture detection in BaseWebView.
       setDefaultGestureSize(measuredWidth, measuredHeight);

       if(RFMLog.canLogVerbose()){
	       Log.v(this.logTag, new StringBuilder("View size changed with, width = ").append(measuredWidth)
				   .append(" height = ").append(measuredHeight).toString());
       }
       // The first measure sets both current and default dimensions from the window location.
       // Later measures only update the current size and keep the position that resizes maintain.
       if(this.currentDimensions == null){
    	   this.currentDimensions = new ViewDimensions(location[0],location[1],measuredWidth,measuredHeight);
    	   this.defaultDimensions = new ViewDimensions(location[0],location[1],measuredWidth,measuredHeight);
    	   this.pendingProperties.add(currentPositionProperty());
    	   this.pendingProperties.add(defaultPositionProperty());
       }else{
    	   this.currentDimensions.width = measuredWidth;
    	   this.currentDimensions.height = measuredHeight;
    	   this.pendingProperties.add(currentPositionProperty());
       }
       
       float scale = this.density;
       if(scale<1.0f){
    	   scale = 1.0f;
       }
       String sizeProperty;
       if(this.currentDimensions != null){
    	   sizeProperty = new StringBuilder("size: {width: ").append(this.currentDimensions.width/scale)
    			   .append(", height: ").append(this.currentDimensions.height/scale).append("}").toString();
       }else{
    	   DisplayMetrics displayMetrics = MediatorUtils.getDisplayMetrics(this.getContext());
    	   sizeProperty = new StringBuilder("size: {width: ").append(displayMetrics.widthPixels)
    			   .append(", height: ").append(displayMetrics.heightPixels).append("}").toString();
       }
       // The size property uses the same density floor as the position builders: a 640x100 pixel
       // view at density 2.0 reports width 320.0 and height 50.0.
       pendingProperties.add(sizeProperty);
    	  
       // The change event is sent on every measure pass, even when nothing changed.
       this.fireChangeEvent(this.pendingProperties);
    }
	
	@Override
	public void sendResponse(String sequenceId, Bitmap img, String errorEvent) {
	
	try{
			boolean saved = false;
			
			// A null image counts as a failed save.
			if(img!=null){
				saved = MediatorUtils.saveBitmapToGallery(this.getContext(), img);
			}	
			
			// Success and failure reach both the host listener and the page. Success confirms the
			// command with nativeCallComplete, and failure sends a 'storepicture' error.
			if(saved){
				
				if(RFMLog.canLogVerbose()) {
					Log.v(logTag, " image saved on this device ");
				}
				
				if(this.listener != null){
					this.listener.storeImageToGalleryStatus(true, "");
				}
				this.fireNativeCallComplete("storepicture");
			}else{
				if(RFMLog.canLogVerbose()) {
					Log.v(logTag, " Could not save imge on this device ");
				}
				
				if(this.listener != null){
					this.listener.storeImageToGalleryStatus(false, "");
				}	
				this.fireErrorEvent("Could not store image to Gallery", "storepicture");	
			}
		}catch(Exception e){
			if(RFMLog.canLogVerbose()) {
				Log.v(logTag, new StringBuilder("Errors while storing image to gallery, ").append(e.getLocalizedMessage()).toString());
			}
			
			if(this.listener != null){
				this.listener.storeImageToGalleryStatus(false, e.getLocalizedMessage());
			}
			this.fireErrorEvent("Could not store image to Gallery", "storepicture");	
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.syrodex.util.TaskResponseHandler#onTaskCompleted(java.lang.String, java.lang.Object, java.lang.String)
	 */
	@Override
	public void onTaskCompleted(String url, Object item, String errorCode) {
		// Only a second part handles downloads; the downloaded item is expected to be the HTML
		// string.
		if(this.secondPart) {
			String html = (String) item;
			try {
				String mraidContentBaseUrl = "";
				
				// prepareAd registers the second-part receiver before the HTML loads.
				this.prepareAd();
					if(RFMLog.canLogVerbose()){
						Log.v(this.logTag, new StringBuilder("loading HTML data:").append(html).toString());
					}
					if (html != null) {
						
						// The fetched URL becomes the base URL, so relative resources in the
						// second part resolve against it.
						mraidContentBaseUrl = url;
							
						if(mraidContentBaseUrl == null){
							mraidContentBaseUrl = "http://mrp.adserver.example";
						}
						
						html = buildHtmlDocument(html);
						
						if(RFMLog.canLogVerbose()){
							Log.v(this.logTag, new StringBuilder("loading HTML data: ContentBaseUrl = ").append(mraidContentBaseUrl).toString());
						}
						
						this.loadDataWithBaseURL(mraidContentBaseUrl,html, "text/html", "utf-8", null);
						this.adViewable = true;
						this.orientation = this.getContext().getResources().getConfiguration().orientation;
						if(RFMLog.canLogVerbose()){
							Log.v(this.logTag, new StringBuilder("MRDAd orientation:").append(this.orientation).toString());
						}
						// LOADING is announced and the view shown. onPageFinished later runs the
						// success path and notifies the first part.
						this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_LOADING);
						this.setVisibility(View.VISIBLE);

						this.setScrollbarsEnabled(true);
					} else {
						if(RFMLog.canLogErr()){
							Log.e(this.logTag,new StringBuilder("Expand command denied, No data available, Ad in ").append(this.adState.getCurrentState()).toString());
						}
						
						// Null HTML or any exception tells the first part the load failed. The
						// first part then runs closeSecondPart, and this view is hidden.
						if(this.secondPartListener!= null) {
							this.secondPartListener.onSecondPartLoadFailed("Could not expand resources while expanding ");
						}
						
						this.setVisibility(View.GONE);
					}
				} catch(Exception e) {
					if(RFMLog.canLogErr()) {
						Log.e(this.logTag, new StringBuilder("Expand command denied, exceptions while loading date ").append(e.getLocalizedMessage()).toString());
					}
					
					if(this.secondPartListener!= null) {
						this.secondPartListener.onSecondPartLoadFailed("Could not expand resources while expanding ");
					}
					
					this.setVisibility(View.GONE);
				}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.syrodex.util.GooglePlayServiceHandler#sendAdvertisingInfo(java.util.HashMap, android.content.Context, java.lang.String)
	 */
	@Override
	public void sendAdvertisingInfo(HashMap<String, String> advertisingData, Context applicationContext, String errorMessage){
		// Handles the response for the get device information command
		
		String jsCommand = this.jsBridge.getDeviceInfoScript(advertisingData, "");
		
		// The device-info script from the bridge is loaded into the page as a javascript: URL.
		try{
			this.loadUrl(jsCommand);
		}catch(Exception e){
			if(RFMLog.canLogVerbose()) {
				e.printStackTrace();
				Log.v(this.logTag, " Errors while sendind device information to Webkit ");	
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.syrodex.sdk.RFMJSCommandHandler#processGetDeviceInfo(java.util.HashMap)
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	@Override
	public boolean processGetDeviceInfo(HashMap<String, String> callbackId) {
		boolean succeded = true;
		// Returns false when no task could be started. Otherwise the result reaches the page later
		// through sendAdvertisingInfo.
		this.advertisingTask = GooglePlayServicesTask.fetchAdvertisingInfoAsTask(MRDCreativeView.this, this.getContext(),this.logTag);
		
		if(this.advertisingTask==null){
			succeded = false;
		}
		return succeded;
	}
	
	/**
	 * Method for processing MRAID javascript commands into native invocation
	 * @param cmd
	 * @param commandParams
	 * @return
	 */
	private boolean processMraidCommand(String cmd, HashMap commandParams){
		boolean success = true;
		// The command string is switched on by its hashCode, and each case checks the string with
		// equals. A command that matches no case reaches the log below and returns false.
		switch(cmd.hashCode()) {
			case 3417674:
				if (cmd.equals("open")) {
					return handleOpen(commandParams);
				}
				break;
			case 608220129:
				if (cmd.equals("setorientationproperties")) {
					// Both allowOrientationChange and forceOrientation must be present; the
					// OrientationManager applies them using the ad state.
					if(null!=commandParams && commandParams.containsKey("allowOrientationChange") && commandParams.containsKey("forceOrientation")){
						String forceOrientation = (String)commandParams.get("forceOrientation");
						OrientationManager.Orientation orientation = this.orientationManager.parseOrientation(forceOrientation);
						boolean allowOrientationChange = Boolean.valueOf((String)commandParams.get("allowOrientationChange"));
						success = this.orientationManager.setOrientation(orientation,allowOrientationChange,adState);
					}else{
						success = false;
					}
					return success;
				}
				break;
			case -934437708:
				if (cmd.equals("resize")) {
					// Resize values come in as dp strings, are parsed, and are then turned into
					// pixels using density.
					String newWidthS = (String)commandParams.get("width");
					String newHeightS = (String)commandParams.get("height");
					String offsetXS = (String)commandParams.get("offsetX");
					String offsetYS =(String) commandParams.get("offsetY");
					int newWidth = MediatorUtils.parseIntSafe(newWidthS);
					int newHeight = MediatorUtils.parseIntSafe(newHeightS);
					int offsetX = MediatorUtils.parseIntSafe(offsetXS);
					int offsetY = MediatorUtils.parseIntSafe(offsetYS);
					
					// When not given, the close position defaults to 'top-right'. Off-screen
					// placement is allowed only when allowOffscreen is the text "true".
					String customClosePosition = "top-right";
					
					boolean allowOffscreen = true;
					if(commandParams.containsKey("customClosePosition")){
						customClosePosition = (String)commandParams.get("customClosePosition");
					}
					if(commandParams.containsKey("allowOffscreen") && "true".equalsIgnoreCase((String)commandParams.get("allowOffscreen"))){
						allowOffscreen = true;
					}else{
						allowOffscreen = false;
					}

					// Truncating conversion to pixels: 320x50 dp at density 1.5 becomes 480x75.
					// The 75-pixel height then fails the 80-pixel minimum in resizeAd.
					newWidth = (int)(newWidth * this.density);
					newHeight = (int)(newHeight * this.density);
					offsetX = (int)(offsetX * this.density);
					offsetY = (int)(offsetY * this.density);
					
					success = resizeAd(newWidth,newHeight,offsetX,offsetY,customClosePosition,allowOffscreen);
					
					if(success){
						this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_RESIZED);
					}
					return success;
				}
				break;
			case 94756344:
				if (cmd.equals("close")) {
					return handleClose(commandParams);
				}
				break;
			case -1503025504:
				if (cmd.equals("createcalendarevent")) {
					return processMraidCalEventWithParams(commandParams);
				}
				break;
			case -1205414659:
				if (cmd.equals("storepicture")) {
					return processMraidStorePicture(commandParams);
				}
				break;
			case -1856607801:				
				if (cmd.equals("playvideo")) {
					return processMraidPlayVideo(commandParams);
				}
				break;
			case -1289167206:
				if (cmd.equals("expand")) {
					
					// A second part cannot expand again; the command returns false.
					if(this.secondPart){
						
						if (RFMLog.canLogVerbose()) {
							Log.v(this.logTag, "Cannot expand Ad ");
						}
						success = false;
					}else{
						String widthS=(String) commandParams.get("width");
						String heightS=(String) commandParams.get("height");
						String modal=(String) commandParams.get("isModal");
														
						// An expand without isModal is treated as modal and ends in
						// EXPANDED_MODAL.
						if (modal == null) {
							modal = "true";
						}
						int newWidth = MediatorUtils.parseIntSafe(widthS);
						int newHeight = MediatorUtils.parseIntSafe(heightS);

						Log.v(this.logTag, new StringBuilder("Use Custom Close = ").append(commandParams.containsKey("useCustomClose"))
								.append(" | Get Val= ").append("true".equalsIgnoreCase((String)commandParams.get("useCustomClose")))
								.toString());
						
						// The custom-close and orientation-lock flags are taken from this command
						// each time, and reset to false when absent.
						if (commandParams.containsKey("useCustomClose") && "true".equalsIgnoreCase((String)commandParams.get("useCustomClose"))) {
							this.setUseCustomCloseButton(true);
						} else{
							this.setUseCustomCloseButton(false);
						}
						if(commandParams.containsKey("lockOrientation") && "true".equalsIgnoreCase((String)commandParams.get("lockOrientation"))){
							this.setLockOrientation(true);
						}else{
							this.setLockOrientation(false);
						}
						
						success = true;
						// The url parameter chooses the two-part path. Sizes are passed in pixels,
						// and expandAd's result is ignored, so the command reports success.
						this.expandAd((int)(newWidth * this.density),(int)(newHeight * this.density),(String)commandParams.get("url"));
							
						if(modal.equalsIgnoreCase("true")){
							this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED_MODAL);
						}else{
							this.changeState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED);
						}
					}
					return success;
				}
				break;
			case -24043200:
				if (cmd.equals("usecustomclose")) {
						
					// Only the text "true" turns custom close on; any other value or a missing one
					// turns it off.
					if ("true".equalsIgnoreCase((String)commandParams.get("useCustomClose"))) {
						this.setUseCustomCloseButton(true);
					} else{
						this.setUseCustomCloseButton(false);
					}
					return true;
				}
				break;
		default:
				break;
		}
		
		// Unknown commands and hash matches that fail the equals check end here and return false.
		if(RFMLog.canLogErr()) {
			Log.e(this.logTag, new StringBuilder("cannot process mraid command:").append(cmd).toString());
		}
		return false;	
	}
	
}
