/*
 * Shows an ad creative in a WebView and controls how the creative may leave the ad or take over
 * the screen. loadCreative loads the HTML, and RFMAdWebViewClient.shouldOverrideUrlLoading routes
 * each navigation by its scheme. Dial, SMS, external-app and browser actions run only when
 * isTouchEnabled allows them; otherwise the listener gets onAutoRedirectBlocked. JavaScript
 * alerts, confirms and prompts pass through the same gate in RFMAdWebChromeClient. An interstitial
 * load calls expandToFullScreen, and a bannerclick command calls showWithPadding; closeAd undoes
 * either one using a placeholder, the static childIndex and the static parentRef. The constructor
 * registers a dismiss receiver, so cleanUp must run to unregister it and destroy the WebView.
 */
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
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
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

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.HTMLBrowserView;
import com.syrodex.sdk.RFMPvtUtils;
import com.syrodex.util.GooglePlayServiceHandler;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.RFMJSSDKBridge;
import com.syrodex.util.RFMLog;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

class RFMCreativeView extends BaseWebView implements GooglePlayServiceHandler, RFMJSSDKBridge.RFMJSCommandHandler
	{
		/**
		 * Holds the pending advertising-info fetch. processGetDeviceInfo sets it and cleanUp
		 * closes it.
		 */
		protected GooglePlayServicesTask advertisingInfoTask = null;
		
		@Override
		public  boolean   processGetDeviceInfo(HashMap<String,String> state) 
		{ 
			// Passes this view as the handler, so the fetched values come back through
			// sendAdvertisingInfo. Returns true only when a task object was created.
			advertisingInfoTask = GooglePlayServicesTask.fetchAdvertisingInfoAsTask(this,RFMCreativeView.this.getContext(),"RFMCreativeView");
			return (advertisingInfoTask != null)?true : false;
		}
		
	    @Override
		public void   sendAdvertisingInfo(HashMap<String,String>advertisingInfo,Context con,String LOG_TAG) 
	    {
    		// The bridge builds a script URL, and loadUrl runs it in the loaded page.
    		String javascriptCommand = jsBridge.getDeviceInfoScript(advertisingInfo,"");
			try
			{
				// A failure here is logged and never rethrown, so the page simply does not receive
				// the device info.
				loadUrl(javascriptCommand);
			}
			catch(Exception e)
			{
				if(RFMLog.canLogVerbose())
					e.printStackTrace();
				if (RFMLog.canLogErr()) 
				{
					WeakHashMap<String, String> logData = new WeakHashMap<String, String>();
					logData.put("type", "rfmJS");
					logData.put("desc", "failed tos send device information to Webkit");
					logData.put("error",e.toString());
					RFMLog.formatLog("RFMCreativeView", "error", logData, 1);
				}
			}	
	    
	    }
		
		 @Override
		    public void sendAdIssueData() {
		        // Does nothing when no listener is set.
		        if(listener != null) {
		            listener.onGestureDetected();
		        }
		    }


		
		/**
		 * Callbacks from this view to its host. The boolean argument is true when the event comes
		 * from the in-app browser (processOpenCustURL or the dismiss broadcast) and false when it
		 * comes from showWithPadding or closeFullScreen.
		 */
		public interface RFMCreativeViewListener
		{
			public void onAdLoaded();
			
			public void onAdLoadFailed(String errorCause);
			
			public void onFullScreenAdWillDisplay(boolean isBrowserIntent);
			
			public void onFullScreenAdDisplayed(boolean isBrowserIntent);
			
			public void onFullScreenAdWillDismiss(boolean isBrowserIntent);
			
			public void onFullScreenAdDismissed(boolean isBrowserIntent);

			public void onBrowserIntentDismissed();
			
			public void onBrowserIntentDisplay();
			
			public void onInterstitialAdWillDismiss();
			
			public void onInterstitialAdDismissed();
			
			public void onAdTouched();

           public void onGestureDetected();

			 /**
				 * 
				 * @param message
				 *            the blocked action; messages from JS dialogs are
				 *            prefixed with the dialog type (alert, prompt &amp; confirm)
				 */
				public void onAutoRedirectBlocked(String message);
			
		}
		

		
		/**
		 * Returns true only when the state is neither BANNER_REQ nor INTERSTITIAL_REQ, and a user
		 * touch has been recorded or the ad is in its landing view. For example, in a banner state
		 * with no touch it returns false, so a tel: link is blocked and reported.
		 */
		@Override
		protected boolean					isTouchEnabled()
		{
			boolean takeAction = false;
			// Compares enum names case-insensitively rather than comparing the enum values
			// directly.
			boolean reqState = adState.getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.BANNER_REQ.name()) || adState.getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.INTERSTITIAL_REQ.name());
			if (!reqState)
			{
				if (userTouchDetected || adState.isAdInLandingView())
				{
					takeAction = true;
				}
			}
			return takeAction;
		}

		/**
		 * 
		 * @param s
		 *            informs the caller (adview or mraidview) which action
		 *            has been blocked with the message.
		 */
		void informAutoRedirectBlock(String s)
		{
			if (listener != null)
			{
				listener.onAutoRedirectBlocked(s);
			}
		}

		/**
		 * Decides, URL by URL, whether the WebView navigates or the SDK acts instead. Returning
		 * true consumes the navigation, and returning false lets the WebView load the URL itself.
		 */
		private class RFMAdWebViewClient extends WebViewClient
		{
		    @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
		    	// about: URLs, such as the about:blank loaded by cleanUp, are left to the
		    	// WebView's default handling.
		    	if(URLUtil.isAboutUrl(url))
		    	{
		    		return false;
		    	}
				boolean retval = false;
				// The application can handle the URLs directly.
				boolean isSafeTakeAction = isTouchEnabled();
				// tel: links open the dialer with the number filled in; they never place a call
				// directly.
				if (url.startsWith("tel:"))
				{
					if(!isSafeTakeAction)
					{	informAutoRedirectBlock(url);
					retval = true;
					}
					else
					{
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							// NEW_TASK is required because getContext() is not guaranteed to be an
							// Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try
						{
							getContext().startActivity(intent);
						}
						catch (Exception e)
						{
							if (RFMLog.canLogErr()) 
							{
								WeakHashMap<String, String> logData = new WeakHashMap<String, String>();
								logData.put("error", e.toString());
								logData.put("desc", "Failed to launch phone activity");
								logData.put("type", "open telephony");
								RFMLog.formatLog("RFMCreativeView", "error", logData, 1);
							}
							if (RFMLog.canLogVerbose()) 
							{
								 e.printStackTrace();
							}
						}
						// Returns true even when the launch failed, so the WebView never tries to
						// load the tel: URL as a page.
						retval = true;
					}
				}
				else if(url.startsWith("sms"))
				{
					if(!isSafeTakeAction)
					{	
						informAutoRedirectBlock(url);
						retval = true;
					}
					else
					{
						try
						{
							RFMMediatorUtils.openSMSConversation(getContext(),url);
							
						} 
						catch (Exception e) 
						{
							if (RFMLog.canLogErr()) 
							{
								RFMLog.v("RFMCreativeView", "error","Device does not support Sms");
							}
							if(RFMLog.canLogVerbose())
							{
								e.printStackTrace();
							}
						}
						retval = true;
					}
				}
				else if (RFMMediatorUtils.isRequestSpecialAppLink(url) || RFMMediatorUtils.isRequestVideoLink(url))
				{
					if(!isSafeTakeAction)
					{	informAutoRedirectBlock(url);
						retval = true;
					}
					else
					{
						// Let an external app handle special app and video links
						launchActionViewForExitingAppWithUrl(url);
						retval = true;
					}
				}
				else if (url.startsWith("mbsjs") || url.startsWith("rfmjs"))
				{
					if(!isSafeTakeAction)
					{	
						informAutoRedirectBlock(url);
						retval = true;
					}
					else
					{
						String arg[] = url.split("::");
						if (RFMLog.canLogVerbose()) 
						{
							RFMLog.v("RFMCreativeView", "rfmjsevent",url);
						}
						if ((arg.length > 2) && "event".equals(arg[1]))
						{
							String event=arg[2];
							if ("bannerclick".equals(event)) 
							{
								// Converts the dp box to pixels. In portrait at density 2, the
								// expanded box gives left 0, top 10, width 640 and height 854.
								// showWithPadding uses the left and top values as the wrapper's
								// padding.
								retval = (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) ? 
														showWithPadding((int) (bannerLeft * density),
																		(int) (bannerTop * density),
																		(int) (bannerWidth * density),
																		(int) (bannerHeight * density),false)
														: showWithPadding((int) (expandedLeft * density),
																		(int) (expandedTop * density),
																		(int) (expandedWidth * density),
																		(int) (expandedHeight * density),true);
							} 
							else if ("closelanding".equals(event))
							{
								retval = closeAd();
							} 
							else if ("opencusturl".equals(event))
							{
								// Without a fourth part the command is not consumed and retval
								// stays false.
								if (arg.length > 3)
								{
									retval = processOpenCustURL(arg[3]);
								}
							} 
							else if ("browser".equals(event))
							{
								if (arg.length > 3)
								{
									retval = processOpenBrowserURL(arg[3]);
								}
							} 
							else if ("map".equals(event))
							{
								if (arg.length > 3)
								{
									retval = processOpenMapURL(arg[3]);
								}
							}
						}
					}
				}
				else if (url.contains("rfm_js.rfm.rubiconproject"))
				{
					// processing of js commands occurs in onLoadResource and shouldInterceptRequest methods 
					retval=true;
				}
				else if (isUrlRequestBannerClickForExternalUrl(url))
				{
					if(!isSafeTakeAction)
					{	
						informAutoRedirectBlock(url);
						retval = true;
					}
					else
					{
						retval = processOpenCustURL(url);
					}
				}
				else if (url.startsWith("rtb"))
				{
					// URLs starting with "rtb" are consumed with no action.
					retval = true;
				}
				else
				{
					// Let the webview load any other URL itself.
					view.loadUrl(url);
					// The URL is loaded into this same WebView, and true stops the default
					// navigation from loading it a second time.
					retval = true;
				}

				return retval;
			}
		    
		    @Override
		    public void onLoadResource(WebView view, String url) 
		    {
		    	// shouldInterceptRequest is not available below Honeycomb, so RFM JS requests are handled here
		    	if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB &&
		    	   url.contains("rfm_js.rfm.rubiconproject"))
				{
					if (RFMLog.canLogVerbose())
					{
						RFMLog.v("RFMCreativeView","rfmJS", "Intercepting RFM JS request from onLoadResource, "+ url);
					}
					if(jsBridge.processRFMJSRequest(url))
					{
						if (RFMLog.canLogVerbose())
						{
							RFMLog.v("RFMCreativeView","rfmJS", "RFM_JS command executed");
						}
					}
				}
		    }
		    
		    /*
		     * intercepting the rfm_js urls
		     */
			@Override
		    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		    public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
		    {
		    	WebResourceResponse resourceResponse=null;
				// Guarding against null matters here because this method may run on a background
				// WebView thread for every resource request.
				if (url!=null && url.contains("rfm_js.rfm.rubiconproject"))
				{
					if (RFMLog.canLogVerbose())
					{
						RFMLog.v("RFMCreativeView","rfmJS", "Intercepting RFM JS request  "+ url);
					}
					if(jsBridge.processRFMJSRequest(url))
					{
						if (RFMLog.canLogVerbose())
						{
							RFMLog.v("RFMCreativeView","rfmJS", "RFM_JS command executed");
						}
					}
					// Answers the intercepted request with whatever response the bridge builds for
					// the URL, instead of the default loading.
					resourceResponse=RFMJSSDKBridge.getWebResourceResponseForRFMJS(url);
				}
				else
				{
					resourceResponse = super.shouldInterceptRequest(view, url);
				}
				return resourceResponse;
		    }

			private boolean	isUrlRequestBannerClickForExternalUrl(String url)
			{
				return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
			}

			/**
			 * Opens a map URL through the external ACTION_VIEW path and always reports it as
			 * consumed.
			 */
			private boolean processOpenMapURL(String urlBody)
			{
				boolean retval = false;

				if (RFMLog.canLogDebug()) 
				{
					RFMLog.d("RFMCreativeView", "openmap",urlBody);
				}
				launchActionViewForExitingAppWithUrl(urlBody);
				retval = true;
				return retval;
			}

			/**
			 * Opens the URL in an external app, not the in-app browser, and always reports it as
			 * consumed.
			 */
			private boolean processOpenBrowserURL(String urlBody)
			{
				boolean retval = false;
				if (RFMLog.canLogDebug()) {
					RFMLog.d("RFMCreativeView", "openurl", urlBody);
				}
				launchActionViewForExitingAppWithUrl(urlBody);
				retval = true;

				return retval;
			}

			/**
			 * Launch failures are only logged, so callers report success either way.
			 */
			private void launchActionViewForExitingAppWithUrl(String urlBody)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBody));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (RFMLog.canLogDebug())
				{
					RFMLog.d("RFMCreativeView", "opentask", urlBody);
				}
				try
				{
					getContext().startActivity(intent);
				}
				catch (Exception e)
				{
					RFMLog.e("RFMCreativeView", "error", "Failed to launch url " + urlBody + e.getLocalizedMessage());
				}
			}

			/**
			 * Always returns true. onFullScreenAdWillDisplay(true) fires in banner state before
			 * the browserOpen check, so it also fires when a browser is already open and nothing
			 * is launched.
			 */
			private boolean processOpenCustURL(String arg)
			{
				try
				{
					 if (adState.isAdInBannerView())
					 {
						 if (listener != null)
						 {
							 listener.onFullScreenAdWillDisplay(true);
						 }
					 }
				 if (browserOpen)
					{
						// A browser is already open.
						return true;
					}
					else
					{
						// Set before the launch. The catch below and the dismiss broadcast are the
						// two places that reset it.
						browserOpen = true;
					}
					Intent i = new Intent(getContext(), HTMLBrowserView.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("cust_url", arg);
					// This action string is the one registerDismissReceiver filters on, so closing
					// the browser reaches RFMBroadcastReceiver.
					i.putExtra("close_intent", "com.syrodex.sdk.rfmad.rfmbrowser.dismissed");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					getContext().startActivity(i);
					if (listener != null)
					{
						// In landing or interstitial state the browser opens over an already
						// full-screen ad, so a different callback fires than in banner state.
						if (adState.isAdInLandingView() || adState.isAdInterstitial())
						{
							listener.onBrowserIntentDisplay();
						}
						else
						{
							listener.onFullScreenAdDisplayed(true);
						}
					}
				}
				catch (Exception e)
				{
					if (RFMLog.canLogErr()) 
					{
						RFMLog.e("RFMCreativeView", "error","Error while launching url  " + arg + ", message =" + e.getLocalizedMessage());
					}
					browserOpen = false;
				}

				return true;
			}

			/**
			 * Logs the failure and lets the listener know about the problem.
			 */
			private void processAdRequestFailed(String msg)
			{
				if (RFMLog.canLogDebug())
				{
					Map<String, String> data = new WeakHashMap<String, String>();
					data.put("src", "RFMCreativeView");
					data.put("desc", "Failed to load creative content");
					data.put("error", msg);
					RFMLog.formatLog("RFMCreativeView", "error", data, 4);
				}
				if (listener != null)
				{
					listener.onAdLoadFailed(msg);
				}
			}

			/**
			 * For an interstitial the view moves into its overlay before onAdLoaded, so the
			 * listener sees it already expanded.
			 */
			private void processAdRequestSuccess(String title)
			{
				if (RFMLog.canLogDebug())
				{
					Map<String, String> data = new WeakHashMap<String, String>();
					data.put("desc", "Loaded Ad");
					data.put("type", "adload");
					RFMLog.formatLog("RFMCreativeView", "adRequestStatus", data, 4);
				}
				if (adState.isAdInterstitial())
				{
					expandToFullScreen();
				}
				if (listener != null)
				{
					listener.onAdLoaded();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				if (RFMLog.canLogDebug()) 
				{
					Map<String, String> data = new WeakHashMap<String, String>();
					data.put("error", description);
					data.put("code", Integer.toString(errorCode));
					data.put("falingURL", failingUrl);
					data.put("type", "adload");
					RFMLog.formatLog("RFMCreativeView", "error", data, 4);
				}

				// Ignore js failed url
				if(failingUrl != null && failingUrl.contains("rfm_js.rfm.rubiconproject"))
				{
					return;
				}

				// The message is the description followed directly by the code, for example "Host
				// lookup failed" and -2 give "Host lookup failed-2".
				processAdRequestFailed(description + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{

				String title = view.getTitle();

				RFMMediatorUtils.clearWebViewMem();

				// cleanUp sets this flag just before loading about:blank, so the blank page
				// finishing is not reported as a loaded ad. The flag is consumed on the first page
				// finish after it is set.
				if (isDismissPending)
				{
					isDismissPending = false;
					return;
				}
				// Report success only when not in banner, landing or init state.
				if (!adState.isAdInBannerView() && !adState.isAdInLandingView() && !adState.isAdInInit())
				{
					processAdRequestSuccess(title);
				}
				super.onPageFinished(view, url);
			}
		} /* End of Embedded class RFMAdWebViewClient */


		private class RFMAdWebChromeClient extends WebChromeClient
		{
			/*
			 * Logs the clientside javascript console messages
			 * to wrapper, level DEBUG
			 */
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				try
				{
					if (RFMLog.canLogDebug()){
						RFMLog.d("RFMCreativeView","jsconsole", "JS onConsoleMessage:"+
								consoleMessage.message() + " " + consoleMessage.sourceId());
					}
				}
				catch(Exception e){}
				
				// Returning true marks the message as handled, so only this log line records it.
				return true;
			}
			
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				try
				{
					if(RFMLog.canLogVerbose())
					{
						Map<String, String> logData = new WeakHashMap<String, String>();
						logData.put("desc", message);
						logData.put("type", "jsalert");
						RFMLog.formatLog("RFMCreativeView", "rfmJS", logData, 4);
					}
					// When touch is allowed, returning false lets the WebView show its normal
					// dialog. Otherwise the dialog is confirmed at once so the page's script is
					// not left waiting, the block is reported, and true tells the WebView the
					// dialog was handled.
					boolean isSafe = isTouchEnabled();
					if(isSafe)
					{	
						return false;
					}
					else
					{
						if(result != null)
						{
							result.confirm();
						}
						if(listener != null)
						{
							listener.onAutoRedirectBlocked("jsalert: "+message);
						}
					}
				}
				catch(Exception e)
				{
					if(RFMLog.canLogDebug())
					{
						RFMLog.d("RFMCreativeView", "error","Exception on JsPrompt, "+e.toString());
					}
				}
				return true;				
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url,String message, JsResult result) 
			{
				try
				{
					if(null != message && RFMLog.canLogDebug())
					{
						Map<String, String> logData = new WeakHashMap<String, String>();
						logData.put("desc", message);
						logData.put("type", "jsconform");
						RFMLog.formatLog("RFMCreativeView", "rfmJS", logData, 4);
					}
					
					if(isTouchEnabled())
					{	
						return false;
					}
					else
					{
						if(result != null)
						{
							result.confirm();
						}
						// Unlike onJsAlert, this reports through informAutoRedirectBlock, and the
						// prefix has no space after the colon.
						informAutoRedirectBlock("jsconfirm:"+message);
					}
				}
				catch(Exception e)
				{
					if(RFMLog.canLogDebug())
					{
						RFMLog.d("RFMCreativeView", "error","Exception on JsConfirm, "+e.toString());
					}
				}
				return true;
			}
			

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
			{
				try
				{
					if(message != null && RFMLog.canLogDebug())
					{
						Map<String, String> logData = new WeakHashMap<String, String>();
						logData.put("desc", message);
						logData.put("type", "jsprompt");
						RFMLog.formatLog("RFMCreativeView", "rfmJS", logData, 4);
					}
					
					if(isTouchEnabled())
					{	
						return false;
					}
					else
					{
						if(result != null)
						{
							// The prompt is confirmed without a value, so the page receives no
							// user input.
							result.confirm();
						}
						informAutoRedirectBlock("jsprompt:"+message);
					}
				}
				catch(Exception e)
				{
					if(RFMLog.canLogDebug())
					{
						RFMLog.v("RFMCreativeView", "error","Exception on JsPrompt, "+e.toString());
					}
				}
				return true;
			}
			
			@Override
			public View getVideoLoadingProgressView() 
			{
				// A plain spinner is shown while inline video is loading.
				return new ProgressBar(getContext());
			}
			
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback)
			{
				try
				{
					// Hides the ad and its wrapper so the full-screen custom view is the only
					// visible content.
					RFMCreativeView.this.setVisibility(View.GONE);
					// hide the full screen wrapper while the custom view is shown
					View wrapperView = getRootView().findViewById(wrapperId);
					wrapperView.setVisibility(View.INVISIBLE);
					
					// The callback is stored before the duplicate check, so later hide calls use
					// the most recent callback.
					customViewCallback = callback;
					// Only one custom view is shown at a time; a second request is told at once
					// that it was hidden.
					if(customView != null)
					{
						callback.onCustomViewHidden();
						return;
					}
					customViewContainer.addView(view);
					customView = view;
					customViewContainer.setVisibility(View.VISIBLE);
					
					// Player wiring happens only when the custom view is a FrameLayout whose
					// focused child is a VideoView; any other custom view is just shown in the
					// container.
					if(view instanceof FrameLayout)
					{
						FrameLayout fl = (FrameLayout) view;
						View focusedChild = fl.getFocusedChild();
						if(focusedChild instanceof VideoView)
						{
							VideoView mVideoView = (VideoView) focusedChild;
							fullscreenVideo = mVideoView;
							MediaController mc = new MediaController(getContext());
							mVideoView.setMediaController(mc);
							((Activity) mVideoView.getContext()).getWindow().setFlags(
								    WindowManager.LayoutParams.FLAG_FULLSCREEN,
								    WindowManager.LayoutParams.FLAG_FULLSCREEN);
							// On completion: stop playback, tell the WebView the view is hidden,
							// release the player, then restore the ad with onHideCustomView.
							mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
								
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									try
									{
										if(fullscreenVideo != null)
										{
											fullscreenVideo.stopPlayback();
											fullscreenVideo = null;
										}
										customViewCallback.onCustomViewHidden();
									}
									catch(Exception e)
									{
										if(RFMLog.canLogErr()) RFMLog.e("RFMCreativeView","error","Error while stopping media player" + e.getLocalizedMessage());
									}
		
									try
									{
										mp.stop();
										mp.release();
									}
									catch(Exception e)
									{
										if(RFMLog.canLogErr()) RFMLog.e("RFMCreativeView","error","Error while stopping media player" + e.getLocalizedMessage());
									}
									onHideCustomView();
									
								}
							});
							
							// Returning false from onError means the platform then calls the
							// completion listener, so an error takes the same cleanup path as the
							// video ending.
							mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
		
									@Override
									public boolean onError(MediaPlayer mp, int what, int extra)
									{
										RFMLog.e("RFMCreativeView","error",String.format("MP onError err:%x,xtra=%x", what,extra));
										try
										{
											mp.stop();
											mp.reset();
											mp.release();
										}
										catch(Exception e)
										{
											RFMLog.e("RFMCreativeView","error","Error while ending media player "+e.getMessage());
										}
										return false;
									}
								});
							
							mVideoView.setOnKeyListener(new View.OnKeyListener()
							{
								@Override
								public boolean onKey(View v, int keyCode, KeyEvent event)
								{
									if(RFMLog.canLogVerbose())RFMLog.v("RFMCreativeView","adEvent", "Custom view container key event:" + keyCode);
									// Back stops playback and closes the custom view; any other
									// key passes through.
									if(keyCode == KeyEvent.KEYCODE_BACK)
									{
										try
										{
											if(v instanceof VideoView)
											{
												((VideoView)v).stopPlayback();
											}
										}
										catch(Exception e)
										{
											if(RFMLog.canLogErr()) RFMLog.e("RFMCreativeView","error","Error on key event while playing MP "+e.getMessage());
										}
										customViewCallback.onCustomViewHidden();
										chromeClient.onHideCustomView();
										return true;
									}
									return false;
								}
							});
							
							mVideoView.requestFocus(View.FOCUS_DOWN);
							mVideoView.start();
						}
					}
				}
				catch(Exception e)
				{
					if(RFMLog.canLogErr()) RFMLog.e("RFMCreativeView","error","Problems while displaying custom view, e.g. playing MP "+e.getMessage());
				}
			}
			
			@Override
			public void onHideCustomView()
			{
					// A no-op when no custom view is showing, so repeated calls from back,
					// completion and the WebView are harmless.
					if(customView == null)
					{
						return;
					}
					try
					{
						customView.setVisibility(View.GONE);
						customViewContainer.removeView(customView);
					}
					catch(Exception e)
					{
						if(RFMLog.canLogErr()) 
						{
							RFMLog.e("RFMCreativeView","error","Problems while hiding custom view for embedded video ");
							e.printStackTrace();
						}
					}
					customView = null;
					customViewContainer.setVisibility(View.GONE);
					// show the full screen wrapper again
					View wrapperView = getRootView().findViewById(wrapperId);
					// Reverses the hiding done in onShowCustomView, showing the wrapper first and
					// then this view.
					wrapperView.setVisibility(View.VISIBLE);
					RFMCreativeView.this.setVisibility(View.VISIBLE);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
			{
				// The super call runs first; then a dialog asks the user. OK grants access and
				// Cancel denies it, and the false third argument means the choice is not
				// remembered.
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				try
				{
					new AlertDialog.Builder(getContext())
						.setMessage(origin + " wants to use your location.")
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								callback.invoke(origin, false, false);
							}
						})
						.show();
				}
				catch(Exception e)
				{
					if(RFMLog.canLogErr()) RFMLog.e("RFMCreativeView","error","Could not show location prompt "+e.getMessage());
					// If the dialog cannot be shown, access is denied, so the page's request still
					// gets an answer.
					callback.invoke(origin, false, false);
				}
			}
		} /* End of Embedded class RFMAdWebChromeClient */


		private RFMAdWebViewClient			webViewClient				= null;
		private RFMAdWebChromeClient		chromeClient	= null;
		/**
		 * Black full-screen container for HTML5 custom views. It is created lazily by
		 * expandToFullScreen or showWithPadding.
		 */
		private	FrameLayout					customViewContainer;
		private View						customView;
		private WebChromeClient.CustomViewCallback	customViewCallback;
		private VideoView					fullscreenVideo;
		private float						density;
		/**
		 * This flag is static, so all instances share it. At most one HTMLBrowserView is launched
		 * until a dismiss broadcast resets it; a failed launch resets it at once.
		 */
		private static boolean				browserOpen					= false;
		private AdState.AdStateRO			adState;
		/**
		 * The layout params the view had before it was moved into an overlay, restored by
		 * closeInterstitial and closeFullScreen.
		 */
		private ViewGroup.LayoutParams		originalLayoutParams;
		/**
		 * Static soft reference to the parent the view was taken from. It is shared by all
		 * instances and cleared after a close.
		 */
		private static SoftReference<ViewGroup>	parentRef;
		private int							orientation;
		private RFMJSSDKBridge				jsBridge;
		private RFMCreativeViewListener		listener;
		private ImageButton					closeButton;
		/**
		 * Holds 1004 until assignViewIds replaces it during initWebView.
		 */
		private int							closeButtonId				= 1004;
		private RFMBroadcastReceiver		dismissReceiver;

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Back first closes an open custom view; otherwise the key goes to the normal WebView
			// handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && customView != null)
			{
				chromeClient.onHideCustomView();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		public int getCurrentOrientation()
		{
			return getResources().getConfiguration().orientation;
		}

		private void setupHooks()
		{
		}

		@SuppressLint("ClickableViewAccessibility")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public RFMCreativeView(Context context, AttributeSet attrs, RFMCreativeViewListener creativeViewListener,
									AdState.AdStateRO state, RFMAdForensicsTouchGesture touchGesture)
		{
			// The listener and ad state are set before the database check, so they exist even when
			// initialization stops early.
			super(context, attrs,touchGesture);
			RFMMediatorUtils.setDeviceCapabilities(context);
			setListener(creativeViewListener);

			this.adState = state;

			if (WebViewDatabase.getInstance(context) == null)
			{
				if (RFMLog.canLogErr())
				{
					RFMLog.e("RFMCreativeView",
							"adinitialization",
							"Disabling ad webview because local cache file is inaccessbile." + "see bug : http://code.google.com/p/android/issues/detail?id=10789");
				}

				// Returns without initWebView, leaving the view with no clients, bridge or dismiss
				// receiver.
				return;
			}

			initWebView(context, attrs);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				if (!RFMPvtUtils.isHwAccelerationAllowed())
				{
					// Falls back to a software layer when hardware acceleration is not allowed.
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		private void initWebView(Context context, AttributeSet attrs)
		{
			// Transparent, so the host layout shows through areas the creative does not paint.
			setBackgroundColor(Color.TRANSPARENT);
			//set WebView specific settings
			final WebSettings webSettings = this.getSettings();
			webSettings.setDomStorageEnabled(true);
			webSettings.setGeolocationEnabled(true);
			webSettings.setJavaScriptEnabled(true);

			CookieManager.getInstance().setAcceptCookie(true);
			this.setScrollbarFadingEnabled(true);
			this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			if (webViewClient == null)
			{
				webViewClient = new RFMAdWebViewClient();
			}
			// The clients are created once and reused if initWebView ever runs again on this
			// instance.
			this.setWebViewClient(webViewClient);
			
			setupHooks();
			if (chromeClient == null)
			{
				chromeClient = new RFMAdWebChromeClient();
			}
			this.setWebChromeClient(chromeClient);
			this.density = getResources().getDisplayMetrics().density;
			orientation = context.getResources().getConfiguration().orientation;

			// The bridge is created only here, so any path that skips initWebView leaves jsBridge
			// null.
			jsBridge = new RFMJSSDKBridge(this);
			setFocusable(true);
			// Registers the receiver on every successful construction; cleanUp has to unregister
			// it to avoid leaking the receiver.
			registerDismissReceiver();
			try
			{
				// Each instance takes a block of ten ids from the static counter. The first gets
				// 2000, giving wrapper 2001, placeholder 2002, background 2003 and close button
				// 2004; the next gets 2010.
				assignViewIds(nextViewId.intValue());
				nextViewId = nextViewId.intValue() + 10;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		
		}
		
		/**
		 * Static counter shared by all instances, so ids from different ads do not collide in the
		 * same view tree.
		 */
		private static Integer	nextViewId		= 2000;
		/**
		 * These defaults match the first block and are overwritten by assignViewIds.
		 */
		private int		wrapperId			= 2001;
		private int		placeholderId		= 2002;
		private int		backgroundId		= 2003;
		/**
		 * Static slot index of the view in its original parent, written on expand and read on
		 * close.
		 */
		private static int	childIndex		= 0;
		
		/**
		 * Receives the in-app browser's dismiss broadcast, reports it to the listener, and allows
		 * the next browser launch.
		 */
		private class RFMBroadcastReceiver extends BroadcastReceiver
		{
			public RFMBroadcastReceiver()
			{
				super();
			}

			@Override
			public void onReceive(Context context, Intent intent)
			{
				if ("com.syrodex.sdk.rfmad.rfmbrowser.dismissed".equals(intent.getAction()))
				{
				   
					// Outside a browser-to-landing or browser-to-interstitial transition, only
					// landing or interstitial state reports the full-screen dismiss pair. In
					// banner state only the flag is reset.
					if(!adState.isTransitionFromBrowserToLanding() &&
					     !adState.isTransitionFromBrowserToInterstitial())
					{
						if (adState.isAdInLandingView() || adState.isAdInterstitial())
						{
							if (listener != null)
							{
								listener.onFullScreenAdWillDismiss(true);
								listener.onFullScreenAdDismissed(true);
							}
						}
					}
					else
					{
						if (listener != null)
						{
							// During a transition the listener is told that only the browser
							// closed.
							listener.onBrowserIntentDismissed();
						}
					}

					// Reset on every dismiss broadcast, whatever the state.
					browserOpen = false;
				}
			}
		}
		
		// padding offsets (in dp) used when a banner click expands the ad
		private static int	bannerLeft				= 0;
		private static int	bannerTop					= 5;
		private static int	bannerWidth				= 320;
		private static int	bannerHeight				= 267;
		private static int	expandedLeft				= 0;
		private static int	expandedTop				= 5;
		private static int	expandedWidth				= 320;
		private static int	expandedHeight				= 427;

		private boolean				isDismissPending			= false;

		
		/**
		 * Derives the four view ids from the given base; for base 2010 they are 2011, 2012, 2013
		 * and 2014.
		 */
		public synchronized void assignViewIds(int accumulator)
	    {
            if (RFMLog.canLogVerbose())
            {
                RFMLog.v("RFMCreativeView", "adRequestStatus", "FFFF# Into Counter init : " + accumulator);
            }
            wrapperId = accumulator + 1;
            placeholderId = accumulator + 2;
            backgroundId = accumulator + 3;
            closeButtonId = accumulator + 4;
	    }
		
		private void registerDismissReceiver()
		{
			if (dismissReceiver == null)
			{
				dismissReceiver = new RFMBroadcastReceiver();
			}
			// Registered on the view's context for the same action the browser intent carries in
			// close_intent.
			getContext().registerReceiver(dismissReceiver, new IntentFilter("com.syrodex.sdk.rfmad.rfmbrowser.dismissed"));
		}

		/**
		 * Loads the creative HTML with a null base URL. Success or failure arrives later through
		 * onPageFinished or onReceivedError. The failure branches here only log and send no
		 * listener callback.
		 */
		protected void loadCreative(final AdResponse response, String requestUrl)
		{
			String content = null;
			if (response != null)
			{
				content = response.getCreativeCode().toString();
				if (RFMLog.canLogVerbose())
				{
					RFMLog.v("RFMCreativeView", "adRequestStatus", "content " + content);
				}
				if (content != null)
				{
					this.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
				}
				else
				{
					if (RFMLog.canLogDebug()) 
					{
						WeakHashMap<String, String> logData = new WeakHashMap<String, String>();
						logData.put("desc", "no creative info available");
						logData.put("type", "ad load failed");
						RFMLog.formatLog("RFMCreativeView", "adRequestStatus", logData, 4);
					}
				}
			}
			else
			{

				if (RFMLog.canLogDebug()) 
				{
					WeakHashMap<String, String> logData = new WeakHashMap<String, String>();
					logData.put("desc", "invalid response from RFM Server");
					logData.put("type", "ad load failed");
					RFMLog.formatLog("RFMCreativeView", "adRequestStatus", logData, 4);
				}
			}
		}

		protected void cleanUp()
		{
			// When the constructor stopped early, no receiver exists and this branch is skipped.
			if (dismissReceiver != null)
			{
				try
				{
					if (RFMLog.canLogVerbose())
					{
						WeakHashMap<String, String> logData = new WeakHashMap<String, String>();
						logData.put("desc", "Unregister Broadcast Receiver");
						logData.put("type", "unregister receiver");
						RFMLog.formatLog("RFMCreativeView", "cleanUp", logData, 5);
					}
					getContext().unregisterReceiver(dismissReceiver);
				}
				catch(Exception e)
				{
					if (RFMLog.canLogDebug()) 
					{
						WeakHashMap<String, String> logData = new WeakHashMap<String, String>();
						logData.put("error", e.toString());
						logData.put("desc", "Unregister Broadcast Receiver");
						logData.put("type", "unregister receiver");
						RFMLog.formatLog("RFMCreativeView", "error", logData, 4);
					}
				}
			}
			else 
			{
				if (RFMLog.canLogVerbose())
				{
					WeakHashMap<String, String> logData = new WeakHashMap<String, String>();
					logData.put("desc", "Failed to unregister, receiver missing");
					logData.put("type", "unregister receiver");
					RFMLog.formatLog("RFMCreativeView", "cleanUp", logData, 5);
				}
			}
			
			try
			{
				// Runs before the WebView is torn down.
				RFMMediatorUtils.clearWebViewMem();
			}
			catch(Exception e){}
			
			if (this != null) 
			{
				try {
					clearHistory();
					// Set before about:blank is loaded so onPageFinished skips the success
					// callback for the blank page.
					isDismissPending = true;
					clearCache(true);
					loadUrl("about:blank");
					destroy();
				} catch (Exception e) {
				}
			}
			// Closes any advertising-info fetch still pending.
			if(advertisingInfoTask != null)
				advertisingInfoTask.close();
		}

		@Override
		protected void setHasDetectedUserTouch(boolean hasTouch)
		{
			// Stores the flag isTouchEnabled reads. The listener hears onAdTouched on every call,
			// even when hasTouch is false.
			userTouchDetected = hasTouch;
			if (listener != null)
			{
				listener.onAdTouched();
			}
		}

		/**
		 * Fill-parent, centered params shared as a static constant.
		 */
		static final FrameLayout.LayoutParams	fillParentCenterParams		= new FrameLayout.LayoutParams(RFMPvtUtils.getFillParentLP(), RFMPvtUtils.getFillParentLP(), Gravity.CENTER);
		
		/**
		 * Interstitial expansion: the view is moved out of its slot into a touch-blocking wrapper
		 * added to the same parent, and a close button is placed on top. Always returns true.
		 */
		@SuppressLint("ClickableViewAccessibility")
		private boolean expandToFullScreen()
		{
			/* Disable user interactions behind  */
			FrameLayout blindSpot = new FrameLayout(getContext());
			final ViewGroup parent = (ViewGroup) this.getParent();
			if(parent == null|| blindSpot == null){
				// Failed to get the current layout. Just break
				// from here
				return true;
			}
			blindSpot.setOnTouchListener(new View.OnTouchListener()
			{
				
				@Override
				public boolean onTouch(View v, MotionEvent e)
				{
					// Returning true consumes every touch that reaches the wrapper, so views
					// behind the ad cannot be tapped.
					return true;
				}
			});
			blindSpot.setBackgroundColor(Color.TRANSPARENT);
			blindSpot.setId(wrapperId);

			// Find the index from its parent's view
			int currIndex = 0, count = parent.getChildCount();
			// If the view is not found, currIndex ends equal to count, so the placeholder is
			// appended.
			for (currIndex = 0; currIndex < count; currIndex++)
			{
				if (parent.getChildAt(currIndex) == this)
					break;
			}
			childIndex = currIndex;

			// Replace this with a placeholder layout
			FrameLayout placeHolder = new FrameLayout(getContext());
			placeHolder.setId(placeholderId);
			// Use the original layout params for the placeholder so the webview keeps its size when re-added
			ViewGroup.LayoutParams placeHolderLP = getLayoutParams();
			parent.addView(placeHolder, currIndex, placeHolderLP);
			originalLayoutParams = placeHolderLP;
			// Removed only after the placeholder is inserted. For children [A, this, B], index 1
			// gives [A, P, this, B], then [A, P, B].
			parent.removeView(this);
			parentRef = new SoftReference<ViewGroup>(parent);
			// Add it to the full screen view
			RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			blindSpot.addView(this,rlLayoutParams);

			// Setup close button and add it to the parent wrapper
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(RFMPvtUtils.getFillParentLP(), RFMPvtUtils.getFillParentLP());
			addCloseButton(blindSpot);

			// The custom-view container is added before the wrapper, so the wrapper is drawn above
			// it.
			if (customViewContainer == null)
			{
				customViewContainer = new FrameLayout(getContext());
				if(customViewContainer != null && parent != null)
				{
					customViewContainer.setBackgroundColor(Color.BLACK);
					customViewContainer.setId(backgroundId);
					customViewContainer.setVisibility(View.GONE);
					parent.addView(customViewContainer, fl);
				}
			}
			parent.addView(blindSpot, fl);
			this.requestFocus(View.FOCUS_DOWN);

			// Enable the scroll bars
			setScrollBarsVisible(true);
			
			return true;
		}

		private synchronized void addCloseButton(ViewGroup parent)
		{
			// The button is created once per instance and reused on later expansions.
			if (closeButton == null)
			{
				closeButton = new ImageButton(getContext());
			}
			loadCloseButtonImage();

			closeButton.setBackgroundColor(Color.TRANSPARENT);
			// 50 dp square; at density 3 it is 150 px.
			int size = (int) (50 * density);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);

			params.gravity = Gravity.RIGHT | Gravity.TOP;
			closeButton.setLayoutParams(params);
			closeButton.setId(closeButtonId);

			// Tapping the button closes the ad whichever expansion path placed it.
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					closeAd();
				}
			});

			try
			{
				// the button may still be attached to a previous parent
				ViewParent v = closeButton.getParent();

				if (v != null)
				{
					((ViewGroup) v).removeView(closeButton);
				}
			}
			catch (Exception e)
			{
				if(RFMLog.canLogVerbose()) e.printStackTrace();
			}
			try
			{
				parent.addView(closeButton);
			}
			catch(Exception e)
			{
				if(RFMLog.canLogVerbose()) e.printStackTrace();
			}
		}

		@Override
		protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			// Passes the measured spec sizes on to the gesture tracking in the base class.
			setDefaultGestureSize(width, height);
		}

		private void loadCloseButtonImage()
		{
			try
			{
				if(closeButton== null)return;

				// non-system scaling for retina devices
				String imagePath = null;

				// Density above 2, for example 2.625, picks the 3x image; exactly 2 picks 2x;
				// anything lower, for example 1.5, picks the base image.
				if (density > 2)
				{
					imagePath = "bitmaps/close_indicator3x.png";
				}
				else if (density == 2)
				{
					imagePath = "bitmaps/close_indicator2x.png";
				}
				else
				{
					imagePath = "bitmaps/close_indicator.png";
				}

				URL  u = RFMCreativeView.class.getClassLoader().getResource(imagePath);
				
				closeButton.setImageBitmap(RFMMediatorUtils.getBitmapImage(imagePath,u,"RFMCreativeView"));
			}
			catch(Exception e)
			{
				if(RFMLog.canLogVerbose())e.printStackTrace();
			}
		}


		private boolean closeAd()
		{
			boolean handle = false;
			// Cleared first, so after closing, redirects are blocked again until the next touch.
			userTouchDetected = false;
			handle = adState.isAdInterstitial() ? 
								closeInterstitial() : 
								closeFullScreen();

			return handle;
		}

		private boolean closeInterstitial()
		{
			FrameLayout wrapper = (FrameLayout) getRootView().findViewById(wrapperId);
			// With no wrapper in the tree this returns true with no listener callbacks.
			if(wrapper == null){
				return true;
			}
	
			ImageButton closeBtn = (ImageButton) getRootView().findViewById(closeButtonId);
			if(closeBtn != null){
				try{
					wrapper.removeView(closeBtn);
				}catch(Exception e){
					RFMLog.e("RFMCreativeView","error","Failed to close Interstitial, could not remove Close Button " + e.getMessage());
				}
			}
			try
			{

				// Restores the original slot. With parent [A, P, B, C, W]: removing W gives [A, P,
				// B, C], adding this at childIndex 1 gives [A, this, P, B, C], and removing P
				// gives [A, this, B, C].
				ViewGroup parent = (parentRef != null) ? parentRef.get() : null;
				if (parent != null)
				{
					wrapper.removeView(this);
					FrameLayout pholder = (FrameLayout) parent.findViewById(placeholderId);
					parent.removeView(wrapper);
					this.requestLayout();
					parent.addView(this,childIndex, originalLayoutParams);
					parent.removeView(pholder);
					parent.invalidate();
				}
				if (parentRef != null)
					parentRef.clear();
			}
			catch (Exception e)
			{
				if (RFMLog.canLogErr()) 
					RFMLog.e("RFMCreativeView","error","Errors while clearing Interstitial Ad " + e.toString());
			}
			
			setScrollBarsVisible(false);
			// The dismiss callbacks fire even when restoring the layout above failed.
			if (listener != null)
			{
				listener.onInterstitialAdWillDismiss();
			}
			if (listener != null)
			{
				listener.onInterstitialAdDismissed();
			}
			return true;
		}

		private boolean closeFullScreen()
		{
			// showWithPadding added its wrapper to the content root, so this removes it from there
			// rather than from the original parent.
			FrameLayout rootView = (FrameLayout) getRootView().findViewById(android.R.id.content);
			FrameLayout wrapper = (FrameLayout) getRootView().findViewById(wrapperId);
			if(wrapper == null){
				// Failed to get the current layout. Just break from
				// here
				return true;
			}
			// Only the landing state gets the will-dismiss and dismissed pair here.
			if (adState.isAdInLandingView())
			{
				if (listener != null)
				{
					listener.onFullScreenAdWillDismiss(false);
				}
			}
			wrapper.removeView(this);
			ViewGroup parent = parentRef.get();
			FrameLayout holder = (FrameLayout) parent.findViewById(placeholderId);
			rootView.removeView(wrapper);
			this.requestLayout();
			parent.addView(this, childIndex, originalLayoutParams);
			parent.removeView(holder);
			parent.invalidate();
			parentRef.clear();
			if (adState.isAdInLandingView())
			{
				if (listener != null)
				{
					listener.onFullScreenAdDismissed(false);
				}
			}
			setScrollBarsVisible(false);
			// Tells the creative's script that the ad closed, using the page's own event function.
			loadUrl("javascript:platHandleEvent(2);");
			return true;
		}
		
		/**
		 * @param listener
		 *            the listener to set
		 */
		public void setListener(RFMCreativeViewListener listener)
		{
			this.listener = listener;
		}

		/**
		 * Only vertical scrolling follows the flag; horizontal scroll bars are always off.
		 */
		private void setScrollBarsVisible(boolean visible)
		{
			setVerticalScrollBarEnabled(visible);
			setHorizontalScrollBarEnabled(false);
		}


		/**
		 * Moves the webview into a full screen wrapper padded by left and top.
		 */
		@SuppressLint("ClickableViewAccessibility")
		private boolean showWithPadding(int left, int top, int width, int height, boolean isTopBar)
		{ 
			FrameLayout rootView = (FrameLayout) getRootView().findViewById(android.R.id.content);
			FrameLayout blindSpot = new FrameLayout(getContext());

			final ViewGroup  parent = (ViewGroup) this.getParent();
			if(parent == null || blindSpot== null||	rootView == null){
				// Failed to get the current layout. Just break
				// from here
				return true;
			}
			
			// The will-display and displayed callbacks fire only when starting from banner state.
			if (adState.isAdInBannerView())
			{
				{
					if (listener != null)
					{
						listener.onFullScreenAdWillDisplay(false);
					}
				}
			}

			blindSpot.setBackgroundColor(Color.TRANSPARENT);
			// Only left and top become padding, so the ad is offset from the top-left corner of
			// the screen.
			blindSpot.setPadding(left, top, 0, 0);
			blindSpot.setId(wrapperId);
			

			// Find the index from its parent's view
			int currIndex = 0, count = parent.getChildCount();
			for (currIndex = 0; currIndex < count; currIndex++)
			{
				if (parent.getChildAt(currIndex) == this)
					break;
			}
			childIndex = currIndex;

			// Replace this with a placeholder layout
			FrameLayout placeHolder = new FrameLayout(getContext());
			placeHolder.setId(placeholderId);
			// Use the original layout params for the placeholder so the webview keeps its size when re-added
			ViewGroup.LayoutParams placeHolderLP = getLayoutParams();
			parent.addView(placeHolder, currIndex, placeHolderLP);
			originalLayoutParams = placeHolderLP;
			parent.removeView(this);
			parentRef = new SoftReference<ViewGroup>(parent);
			// Add it to the full screen view
			RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			blindSpot.addView(this,rlLayoutParams);

			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(RFMPvtUtils.getFillParentLP(), RFMPvtUtils.getFillParentLP());

			if (customViewContainer == null)
			{
				customViewContainer = new FrameLayout(getContext());
				if(customViewContainer != null && rootView != null)
				{
					customViewContainer.setBackgroundColor(Color.BLACK);
					customViewContainer.setId(backgroundId);
					customViewContainer.setVisibility(View.GONE);
					// The container sits under the wrapper on the content root and stays hidden
					// until a custom view is shown.
					rootView.addView(customViewContainer, fl);
				}
			}
			
			if (rootView != null)
			{
				rootView.addView(blindSpot, fl);
			}
			// Tells the creative's script that the ad has expanded, before focus moves to it.
			this.loadUrl("javascript:platHandleEvent(0);");
			this.requestFocus(View.FOCUS_DOWN);

			if (adState.isAdInBannerView())
			{
				if (listener != null)
				{
					listener.onFullScreenAdDisplayed(false);
				}
			}
			// Enable the scroll bars
			setScrollBarsVisible(true);
			return true;

		}
	}
