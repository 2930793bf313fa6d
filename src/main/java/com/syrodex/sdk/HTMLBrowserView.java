/*
 * An in-app browser activity: onCreate builds a web view above a bottom toolbar of back, forward,
 * reload and close buttons, then loads the URL given in the CUST_URL extra. BrowserWebViewClient
 * routes navigation: dial links go to the dialer, app and video links go to other apps, and
 * everything else stays in this view. It also hands requests whose URL contains the bridge host to
 * RFMJSSDKBridge. BrowserChromeClient drives the title-bar progress, fullscreen video through a
 * shared overlay container, and geolocation prompts. The toolbar and web view are found again by
 * fixed numeric ids, and on destroy a broadcast with the close action goes out and any pending
 * advertising task is closed.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.VideoView;

import com.syrodex.sdk.ui.mediator.BaseWebView;
import com.syrodex.util.GooglePlayServiceHandler;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.RFMJSSDKBridge;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.TaskResponseHandler;
import com.syrodex.util.image.Drawables;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Implements three callbacks: the bridge asks for device info through processGetDeviceInfo, the
 * Play services task answers through sendAdvertisingInfo, and onTaskCompleted receives fetched
 * HTML to show.
 */
@SuppressLint({ "SetJavaScriptEnabled", "Registered" })
public class HTMLBrowserView extends Activity implements GooglePlayServiceHandler, RFMJSSDKBridge.RFMJSCommandHandler, TaskResponseHandler {
	private BrowserViewListener  browserViewListener;
	
	private BrowserWebView webView;
	private BrowserChromeClient chromeClient;
	// Set while a page's VideoView plays fullscreen so the completion listener can stop it; set
	// back to null once playback ends.
	private VideoView fullscreenVideoView; 
	
	// The view the page asked to show fullscreen; it is non-null exactly while one is displayed,
	// and onShowCustomView uses it to refuse a second one.
	private View customView;
	// Black overlay laid on android.R.id.content above the normal layout, kept GONE until a custom
	// view is shown.
	private FrameLayout customViewContainer;
	// Callback from the most recent onShowCustomView; the video listeners call it to tell WebView
	// the fullscreen view is gone.
	private WebChromeClient.CustomViewCallback customViewCallback;
	
	// Intent extra keys read in onCreate: the page URL to open and the action string for the close
	// broadcast.
	public static final String CUST_URL = "cust_url";
	public static final String CLOSE_INTENT_ACTION = "close_intent";
	
	private RFMJSSDKBridge jsBridge;
	private GooglePlayServicesTask advertisingTask = null;

	// Static, so it is shared by every instance; onCreate overwrites it with the
	// CLOSE_INTENT_ACTION extra each time, and broadcastCloseIntent sends whatever it holds when
	// an instance is destroyed.
	private static String closeIntentAction = "com.syrodex.sdk.rfmad.htmlbrowser.dismissed";
	
	interface BrowserViewListener {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		// Root layout
		RelativeLayout rlMain = new RelativeLayout(this);
		if(webView!=null){
			webView = null;
		}
		// The bridge receives every request whose URL contains the bridge host, from
		// shouldInterceptRequest or, below API 11, from onLoadResource.
		jsBridge = new RFMJSSDKBridge(this);
		webView = new BrowserWebView(this);
		
		// Progress indicator in the title bar
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		
		super.onCreate(savedInstanceState);


		// Toolbar layout
		LinearLayout llToolbar = new LinearLayout(this);
		llToolbar.setOrientation(LinearLayout.HORIZONTAL);
		int buttonBkground = Color.TRANSPARENT;
		// Id 10001 is the anchor for the web view's ABOVE rule, so the page never extends under
		// the buttons.
		llToolbar.setId(10001);
		// A weight sum of 100 with four buttons of weight 25 each gives every button a quarter of
		// the toolbar width.
		llToolbar.setWeightSum(100);
		llToolbar.setBackgroundColor(Color.LTGRAY);

		// The webview
		LayoutParams lpWV = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpWV.addRule(RelativeLayout.ABOVE, 10001);
		rlMain.addView(webView, lpWV);

		RFMUtils.fetchScreenSize(this);

		// The toolbar layout
		LayoutParams lpTB = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpTB.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlMain.addView(llToolbar, lpTB);
		LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconLP.weight = 25;
		iconLP.gravity = Gravity.BOTTOM;

		// Back Button
		ImageButton backButton = new ImageButton(this);
		backButton.setBackgroundColor(buttonBkground);
		backButton.setId(10002);
		// Both arrows start disabled; updateNavigationButtons enables them once the view has
		// history.
		setButtonEnabled(backButton, false);
		llToolbar.addView(backButton, iconLP);
		backButton.setImageDrawable(Drawables.BACK_ARROW.createDrawable(this));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		//Foward button
		ImageButton forwardButton = new ImageButton(this);
		forwardButton.setBackgroundColor(buttonBkground);
		forwardButton.setId(10003);
		setButtonEnabled(forwardButton, false);
		forwardButton.setImageDrawable(Drawables.FORWARD_ARROW.createDrawable(getBaseContext()));
		llToolbar.addView(forwardButton, iconLP);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goForward();
			}
		});
		// Reload Button
		ImageButton reloadButton = new ImageButton(this);
		reloadButton.setImageDrawable(Drawables.RELOAD.createDrawable(getBaseContext()));
		reloadButton.setBackgroundColor(buttonBkground);
		LinearLayout.LayoutParams reloadLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		reloadLP.weight = 25;
		reloadLP.gravity = Gravity.BOTTOM;
		llToolbar.addView(reloadButton, reloadLP);
		// Reload looks the web view up by id 10005, which is assigned further down, rather than
		// through the field.
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((WebView) HTMLBrowserView.this.findViewById(10005)).reload();
			}
		});

		// Close button
		ImageButton closeButton = new ImageButton(this);
		closeButton.setImageDrawable(Drawables.BROWSER_CLOSE.createDrawable(getBaseContext()));
		closeButton.setBackgroundColor(buttonBkground);
		llToolbar.addView(closeButton, reloadLP);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() leads to onDestroy, which sends the close broadcast.
				finish();
			}
		});
		// The new view has no history yet, so this leaves both arrows disabled; onPageFinished
		// repeats the check after each load.
		updateNavigationButtons(webView);
		
		//WebView layout.
		webView.setBackgroundColor(Color.LTGRAY);
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		// JavaScript and DOM storage let pages and bridge scripts run; geolocation requests are
		// routed to onGeolocationPermissionsShowPrompt below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		
		CookieManager.getInstance().setAcceptCookie(true);

		// getStringExtra returns null for a missing extra, and that value then replaces the static
		// close action.
		Intent intent = getIntent();

		// Action of the broadcast sent when the browser closes
		setCloseIntentAction(intent.getStringExtra(CLOSE_INTENT_ACTION));
		
		webView.setId(10005);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// Below API 11 no layer type can be set; from API 11 on, software rendering is forced
		// whenever RFMUtils reports that hardware acceleration is not allowed.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
			if(RFMUtils.isHwAccelerationAllowed() == false){
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}
		}
		webView.setWebViewClient(new BrowserWebViewClient());
		// Content is set before the custom-view container is added, so the container becomes a
		// later child of android.R.id.content and draws above the main layout.
		setContentView(rlMain);
		
		// The chrome client is created once per instance and reused if onCreate runs again on the
		// same object.
		if(chromeClient == null){
			chromeClient = new BrowserChromeClient();
		}
		webView.setWebChromeClient(chromeClient);
		
		webView.requestFocus(View.FOCUS_DOWN);

		FrameLayout contentView = (FrameLayout) findViewById(android.R.id.content);
		// Built only once; it starts black and GONE, so it stays invisible until a page enters
		// fullscreen.
		if(customViewContainer == null){
			customViewContainer = new FrameLayout(getApplicationContext());
			if(contentView!=null){
				customViewContainer.setBackgroundColor(0xFF000000);
				customViewContainer.setVisibility(View.GONE);
				contentView.addView(customViewContainer, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		}
		
		String url = intent.getStringExtra(CUST_URL);
		if (RFMLog.canLogInfo()) {
			Map<String, String> loginfo = new WeakHashMap<String, String>();
			loginfo.put("url", url);
			loginfo.put("type", "open browser");
			RFMLog.formatLog("HTMLBrowserView", "userinteraction", loginfo, RFMLog.INFO);
		}
		// Loading starts only after every client and setting above is in place, so the first
		// request already passes through the interception hooks.
		webView.loadUrl(url);
	}
	
	protected class HtmlJavaScriptInterface{
		@SuppressWarnings("unused")
		public void processHTML(String content){
			if(RFMLog.canLogVerbose()){
				RFMLog.v("HTMLBrowserView", "custombrowser", "content:"+content);
			}
		}

        @SuppressWarnings("unused")
        public void logMessage(String message){
            if(RFMLog.canLogVerbose()){
                RFMLog.v("HTMLBrowserView", "custombrowser", "message = "+message);
            }
        }
	}
	
	public BrowserViewListener getmBrowserViewListener() {
		return browserViewListener;
	}

	public void setmBrowserViewListener( BrowserViewListener mBrowserViewListener) {
		this.browserViewListener = mBrowserViewListener;
	}

	@Override
	public boolean processGetDeviceInfo(HashMap<String, String> dataDict) {
		
		// Starts an asynchronous lookup whose result comes back through sendAdvertisingInfo; true
		// only means the task was started. The task is kept so onDestroy can close it.
		advertisingTask = GooglePlayServicesTask.fetchAdvertisingInfoAsTask(this, this, "HTMLBrowserView");
		return advertisingTask != null;
	}

	@Override
	public void sendAdvertisingInfo(HashMap<String, String> advertisingInfo, Context context, String callerTag) {
		// The bridge turns the advertising map into a script URL, and loadUrl runs it in the
		// current page; any failure is logged at verbose level and otherwise dropped.
		String deviceInfoScript = jsBridge.getDeviceInfoScript(advertisingInfo, "");
		try{
			webView.loadUrl(deviceInfoScript);
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
				RFMLog.v("HTMLBrowserView", "error", "Errors while sending device information to Webkit");
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The broadcast goes out before the superclass teardown on every destroy, whether the
		// close button, the back key or the system ended the activity.
		broadcastCloseIntent();
		
		if (advertisingTask != null) {
			advertisingTask.close();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// goBack returns true only when it stepped back, so the back key walks page history first
		// and falls to the default handling once no history is left.
		if (keyCode == KeyEvent.KEYCODE_BACK && goBack()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private class BrowserWebViewClient extends WebViewClient
	 {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A tel: link opens the dialer with the number filled in instead of loading in the
			// page; a launch failure is logged and the link is still consumed.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					HTMLBrowserView.this.startActivity(intent);
				} catch (Exception e) {
					RFMLog.e("HTMLBrowserView", "error",
							"exception in launching phone activity " + e.getLocalizedMessage());
				}
				return true;
			}

		     //App links and video links are opened outside this browser.
		     if(RFMUtils.isRequestSpecialAppLink(url) || RFMUtils.isRequestVideoLink(url)){
		    	 launchAppLink(url);
			 }else{
				 view.loadUrl(url);
			 }
			 // Returning true in every branch means WebView never loads a URL on its own; ordinary
			 // links load through view.loadUrl, which keeps them in this view.
			 return true;
		}
		 
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	
        	// Errors for rfm_js requests are ignored
        	if(failingUrl != null && failingUrl.contains("rfm_js.rfm.rubiconproject")){
        		return;
        	}
        	
        	// Only host-lookup failures are logged, but every error that gets past the bridge
        	// check replaces the page with about:blank.
        	if(errorCode == ERROR_HOST_LOOKUP){
        		if (RFMLog.canLogInfo()) {
        			Map<String, String> loginfo = new WeakHashMap<String, String>();
        			loginfo.put("url", failingUrl);
        			loginfo.put("type", "Failed to load");
        			RFMLog.formatLog("HTMLBrowserView", "error", loginfo, RFMLog.INFO);
        		} 
            }
        	HTMLBrowserView.this.webView.loadUrl("about:blank");
        }
        
        /**
         * Hands the URL to whichever app handles ACTION_VIEW, started in its own task; if no app
         * can take it, the error is logged and the browser stays on the current page.
         */
        private void launchAppLink(String url){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                HTMLBrowserView.this.startActivity(intent);
            }catch (Exception e) {
            	if(RFMLog.canLogErr()){
            		Map<String, String> loginfo = new WeakHashMap<String, String>();
					loginfo.put("error", e.toString());
					loginfo.put("url", url);
					loginfo.put("type", "Failed to launch");
					RFMLog.formatLog("HTMLBrowserView", "error", loginfo, RFMLog.ERR);
				}
            }
        }
        
		 @Override
		 public void onPageStarted (WebView view,String url,Bitmap favicon){
			 super.onPageStarted(view, url, favicon);
		 }
		 
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Keeps the arrows in step with history after each completed load, including loads
			// caused by back and forward.
			updateNavigationButtons(view);

		}
		
		public void onLoadResource(WebView view, String url) {

			//This is implemented for intercept RFM_JS command for versions < 11
			//This is to distinguish RFM API calls.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if(url.contains("rfm_js.rfm.rubiconproject")) {
					if(RFMLog.canLogVerbose()) {
						RFMLog.v("HTMLBrowserView", "custombrowser", "Intercepting RFM JS request from onLoadResource, "+url);
					}
					boolean success = jsBridge.processRFMJSRequest(url);
					if (success && RFMLog.canLogVerbose()) {
						RFMLog.v("HTMLBrowserView", "custombrowser", "RFM_JS command executed");
					}
				}
			}
	        return;
	    }
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
			//This is to distinguish RFM API calls.
			if(url!=null && url.contains("rfm_js.rfm.rubiconproject")){

				if(RFMLog.canLogVerbose()) {
					RFMLog.v("HTMLBrowserView", "custombrowser", "Intercepting RFM JS request  " + url);
				}

				boolean success = jsBridge.processRFMJSRequest(url);
				if (success  && RFMLog.canLogVerbose()) {
					RFMLog.v("HTMLBrowserView", "custombrowser", "RFM_JS command executed");
				}
				
				// The bridge supplies the response for this request, so it is not fetched from the
				// network.
				return RFMJSSDKBridge.getWebResourceResponseForRFMJS(url);
			}
			
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	private class BrowserChromeClient extends WebChromeClient {

		 @Override
	     public boolean onJsAlert(WebView view, String url, String message, JsResult result){
            // Confirming at once dismisses the alert without showing a dialog; the message only
            // reaches the verbose log.
            result.confirm();
            try{
                if(RFMLog.canLogVerbose()) {
                    RFMLog.v("HTMLBrowserView", "jsalert","message:"+message);
                }
            }catch(Exception e){
                //ignore
            }
	    	return true;
	    }
		
		@Override
		 public boolean onConsoleMessage (ConsoleMessage consoleMessage){
			 try{
				 RFMLog.v("HTMLBrowserView", "consolemessage", consoleMessage.message() + " " + consoleMessage.sourceId());
			 } catch(Exception e){
				 //ignore
			 }
			 //Always return true so that the webkit internal consolemessage wouldn't print out.
			return true;
		}
		
		 @Override
		public void onProgressChanged(WebView view, int progress) {
			try{
				// The cast relies on the web view having been built with an Activity, as onCreate
				// does; any failure in this method is swallowed.
				Activity view_activity = (Activity)view.getContext();
		        
		        view_activity.setTitle("Loading...");
		        // Activity progress runs from 0 to 10000 while WebView reports 0 to 100, so
		        // progress 40 becomes 4000 and 100 fills the bar at 10000.
		        view_activity.setProgress(progress * 100);
		        // At 100 the "Loading..." title is replaced by the page title, or by the URL when
		        // the page has no title, and the bar is hidden.
		        if(progress == 100) {
		        	if(view.getTitle()!=null){
		        		view_activity.setTitle(view.getTitle());
		        	}else{
		        		view_activity.setTitle(view.getUrl());
		        	}
		        	view_activity.setProgressBarVisibility(false);
		        }
			}catch(Exception e){
				//ignore
			}
		}
		 
		 @Override
		 public View getVideoLoadingProgressView (){
			 return new ProgressBar(HTMLBrowserView.this);
		 }
		 
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// The web view is hidden and the callback stored before the duplicate check, so both
			// happen in every case.
			webView.setVisibility(View.GONE);
			customViewCallback = callback;
			// Only one custom view can show at a time; a new one is refused by telling its
			// callback it is already hidden.
			if(customView!=null){
				callback.onCustomViewHidden();
				return;
			}
			customViewContainer.addView(view);
			customView = view;
			customViewContainer.setVisibility(View.VISIBLE);
			// Fullscreen video handling applies only when the view is a FrameLayout whose focused
			// child is a VideoView; any other view is just shown in the container.
			if(view instanceof FrameLayout){
				FrameLayout frame = (FrameLayout)view;
				if(frame.getFocusedChild() instanceof VideoView){
					VideoView videoView = (VideoView)frame.getFocusedChild();
					fullscreenVideoView = videoView;
					// Sets FLAG_FULLSCREEN on the window of the activity that owns the video;
					// onHideCustomView clears it again.
					int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
					videoView.setMediaController(new MediaController(HTMLBrowserView.this));
					((Activity)videoView.getContext()).getWindow().setFlags(flags, flags);
					
					videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

						@Override
						public void onCompletion(MediaPlayer mp) {
							// On completion the video is stopped, WebView is told the view is
							// gone, the player is released, and the container is torn down through
							// onHideCustomView.
							if(fullscreenVideoView!=null){
					            fullscreenVideoView.stopPlayback();
					            fullscreenVideoView = null;
							}
							customViewCallback.onCustomViewHidden();
							try{
					    		mp.stop();
					    		mp.release();
					    	}catch(Exception e){
					    		RFMLog.e("HTMLBrowserView", "error","Error while ending media player " + e.getMessage());
					    	}
							onHideCustomView();
						}
						
					});
					
					videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				        @Override
				        public boolean onError(MediaPlayer mp, int what, int extra)
				        {
                            // %x prints both codes in hex, so a what value of 100 appears as 64.
                            RFMLog.e("HTMLBrowserView", "error",  String.format("MP onError err:%x,xtra=%x", what, extra));
				        	
				        	try{
				        		mp.stop();
				        		mp.reset();
				        		mp.release();
				        	}catch(Exception e){
				        		RFMLog.e("HTMLBrowserView", "error","Error while ending media player " + e.getMessage());
				        	}
				            // Returning false reports the error as not handled, after the player
				            // has already been stopped, reset and released.
				            return false;
				        }
				    });
					
					videoView.setOnKeyListener(new View.OnKeyListener() {
						
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							
							if (RFMLog.canLogVerbose()) {
								RFMLog.v("HTMLBrowserView", "videoview", "Custom view container key event:" + keyCode);
							}

							// Back stops playback and tells WebView to leave fullscreen, and
							// consuming the key keeps it from reaching other handlers.
							if(keyCode == KeyEvent.KEYCODE_BACK){
								if(v instanceof VideoView){
									((VideoView)v).stopPlayback();
								}
								customViewCallback.onCustomViewHidden();
								return true;
							}
							return false;
						}
					});
					// Focus moves to the video so its key listener gets the back key, and then
					// playback starts.
					videoView.requestFocus(View.FOCUS_DOWN);
					videoView.start();
				}
				
			}
		}
		
		@Override
		public void onHideCustomView() {
			// Does nothing when no custom view is shown, so a repeated call is harmless.
			if(customView == null){
				return;
			}
			
			customView.setVisibility(View.GONE);
			customViewContainer.removeView(customView);
			customView = null;

			customViewContainer.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			HTMLBrowserView.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		@Override
		 public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback){
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			try{
				// The callback takes origin, allow and retain flags; retain is false in every
				// branch, so Allow or Deny holds for this request only. Cancelling the dialog or
				// failing to show it also refuses.
				new AlertDialog.Builder(HTMLBrowserView.this)
						.setMessage(origin + " would like to use your current location.")
						.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
			}catch(Exception e){
				callback.invoke(origin, false, false);
			}
		}
	 }
	
	// Reads canGoBack and canGoForward from the given view and dims or restores the buttons with
	// ids 10002 and 10003; a button that is not found is skipped.
	private void updateNavigationButtons(WebView view) {
		ImageButton backButton = (ImageButton)findViewById(10002);
		if (backButton != null) {
			if (!view.canGoBack()) {
				setButtonEnabled(backButton,false);
			} else {
				setButtonEnabled(backButton,true);
			}
		}
		
		ImageButton forwardButton = (ImageButton)findViewById(10003);
		if (forwardButton != null) {
			if (!view.canGoForward()) {
				setButtonEnabled(forwardButton,false);
			} else {
				setButtonEnabled(forwardButton,true);
			}
		}
		
	}
	
	// Disabled buttons become unclickable and dimmed. Above API 11 alpha is a float, 1.0 or 0.25;
	// at API 11 and below the int overload takes 0 to 255, so 255 or 128, about half.
	private void setButtonEnabled(ImageButton button,boolean enabled) {
		try{
			if (enabled) {
				button.setClickable(true);
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
					button.setAlpha(1.0f);
				}else{
					button.setAlpha(255);
				}
			} else {
				button.setClickable(false);
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
					button.setAlpha((float) .25);
				}else{
					button.setAlpha(128);
				}
			}
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
		}
	}
	
	// Returns true only when a history step was taken; a missing view or any exception counts as
	// no step.
	private boolean goBack() {
		try{
			WebView webView = (WebView) findViewById(10005);
			if (webView.canGoBack()) {
				webView.goBack();
			} else
				return false;
		
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
			return false;
		}
		
		return true;
	}
	
	// Forward counterpart of goBack; only the toolbar button calls it.
	private boolean goForward() {
		try{
			WebView webView = (WebView) findViewById(10005);
			if (webView.canGoForward()) {
				webView.goForward();
			} else
				return false;
		
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onTaskCompleted(@NonNull String taskOwnerID, Object response, String error) {
		if(response!=null){
			// A non-null response is shown as an HTML string, with the task owner id as the base
			// URL for relative links; a null response leaves the page unchanged and the error is
			// not used.
			webView.loadDataWithBaseURL(taskOwnerID, response.toString(), "text/html","UTF-8", "");
		}
	}

	// Web view subclass with touch always enabled; it records user touches in userTouchDetected
	// and sends no ad issue data.
	private class BrowserWebView extends BaseWebView{

		public BrowserWebView(Context context) {
			super(context);
			
		}
		
		@Override
		protected void setHasDetectedUserTouch(boolean val){
			userTouchDetected = val;
		}
		
		@Override
		protected boolean isTouchEnabled(){
			return true;
		}
		
		@Override
		protected void sendAdIssueData(){
			
		}
	};
	
	// Broadcast that the browser view was closed
	private void broadcastCloseIntent(){
		// Sends an implicit broadcast with the current static action; any failure is logged at
		// debug level only, so destruction goes on.
		try{
			Intent intent = new Intent();
			intent.setAction(closeIntentAction);
			sendBroadcast(intent);
			if (RFMLog.canLogInfo()) {
				Map<String, String> loginfo = new WeakHashMap<String, String>();
				loginfo.put("desc", "Browser view was closed");
				loginfo.put("type", "close browser");
				RFMLog.formatLog("HTMLBrowserView", "userinteraction", loginfo, RFMLog.INFO);
			}
		}catch(Exception e){
			if (RFMLog.canLogDebug()) {
				RFMLog.d("HTMLBrowserView", "custombrowser", "Failed to broadcast browser close event");
			}
		}
		
	}

	
	// Static accessors for the action shared by all instances; a new value affects the next close
	// broadcast from any open browser.
	public static String getCloseIntentAction() {
		return closeIntentAction;
	}

	public static void setCloseIntentAction(String mIntentAction) {
		closeIntentAction = mIntentAction;
	}
}
