/*
 * Renders an ad creative's HTML in a WebView and routes everything the creative does: link clicks,
 * JS dialogs, bridge commands, full-screen video and close requests. The constructor runs
 * setupWebView, which installs CreativeViewClient and CreativeChromeClient, builds the JS bridge
 * and registers a dismiss receiver; loadAdResponse then loads the HTML, and onPageFinished or
 * onReceivedError reports the outcome to the CreativeListener. Unless isTouchEnabled() allows it,
 * clicks and dialogs are passed to the listener as event strings instead of being acted on.
 * showBannerAt and wrapInContainer move this view into a placeholder, leaving a wrapper at its old
 * slot and recording originalIndex, originalLayoutParams and parentRef, which handleClose uses to
 * put it back. cleanUp must be called at the end to unregister the receiver and destroy the
 * WebView.
 */
package com.syrodex.sdk.ui.mediator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.view.Window;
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
import com.syrodex.util.GooglePlayServiceHandler;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.RFMJSSDKBridge;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.image.Drawables;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings("deprecation")
class CreativeWebView extends BaseWebView implements GooglePlayServiceHandler,
		RFMJSSDKBridge.RFMJSCommandHandler {

	/**
	 * The listener is told on every call, whether the flag is being set or cleared.
	 */
	@Override
	protected void setHasDetectedUserTouch(boolean hasDetectedUserTouch) {
		this.userTouchDetected = hasDetectedUserTouch;
		if (listener != null) {
			listener.onUserTouched();
		}
	}

	/**
	 * Set by processGetDeviceInfo and closed in cleanUp if a task was started.
	 */
	private GooglePlayServicesTask deviceInfoTask = null;

	/**
	 * Read-only ad state that drives touch gating, load reporting and which close path handleClose
	 * takes.
	 */
	private AdState.AdStateRO adState;
	private CreativeListener listener;
	/**
	 * Created once by setupWebView and reused if setup runs again; the chrome client is also
	 * called directly from the back-key handlers.
	 */
	private CreativeViewClient webViewClient;
	private CreativeChromeClient chromeClient;

	// full screen custom view (e.g. embedded video) state
	private View customView;
	/**
	 * Black overlay that hosts full-screen custom views; it exists only after wrapInContainer or
	 * showBannerAt has run, and until then onShowCustomView refuses to show anything.
	 */
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private VideoView fullscreenVideo;

	/**
	 * The listener and adState are assigned before setup because the clients installed in
	 * setupWebView read them in their callbacks.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	CreativeWebView(Context context, AttributeSet attrs,
			CreativeListener listener,
			AdState.AdStateRO adState,
			RFMAdForensicsTouchGesture forensicsTouchGesture) {
		super(context, attrs, forensicsTouchGesture);

		MediatorUtils.createHiddenWebView(context);

		setListener(listener);

		this.adState = adState;

		// When the WebView database cannot be opened, the constructor returns here, so no clients,
		// JS bridge or dismiss receiver are installed and cleanUp later finds no receiver to
		// unregister.
		if (WebViewDatabase.getInstance(context) == null) {

			if (RFMLog.canLogErr()) {
				RFMLog
						.e(
								"RFMCreativeView",
								"adinitialization",
								"Disabling ad webview because local cache file is inaccessbile.see bug : http://code.google.com/p/android/issues/detail?id=10789");
			}

			return;
		}

		setupWebView(context, attrs);

		// Drops to a software layer on Honeycomb and later when hardware acceleration is not
		// allowed; older releases have no layer types to set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& !RFMUtils.isHwAccelerationAllowed()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Screen density, used to turn dp constants into pixels. At density 2.0 a 320 dp width becomes
	 * 640 px.
	 */
	private float density;

	/**
	 * JavaScript, DOM storage and geolocation must be on for the creative and its bridge commands
	 * to run. Cookie acceptance goes through the process-wide CookieManager, so it applies to
	 * every WebView in the app, not just this one.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(Context context, AttributeSet attrs) {

		setBackgroundColor(Color.TRANSPARENT);

		WebSettings webSettings = getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setJavaScriptEnabled(true);

		// Allow cookies
		CookieManager.getInstance().setAcceptCookie(true);

		// Enable scroll bar and allow fading
		setScrollbarFadingEnabled(true);
		// Scroll bars are drawn over the content rather than taking up layout space.
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

		if (this.webViewClient == null) {
			this.webViewClient = new CreativeViewClient();
		}
		setWebViewClient(webViewClient);
		// Empty; called right after the view client is set.
		reserveHook();

		if (this.chromeClient == null) {
			this.chromeClient = new CreativeChromeClient();
		}
		setWebChromeClient(this.chromeClient);

		density = getResources().getDisplayMetrics().density;

		// The bridge is given this view as its command handler, so device-info and ad-issue
		// commands come back through processGetDeviceInfo and sendAdIssueData.
		jsBridge = new RFMJSSDKBridge(this);

		setFocusable(true);

		// Registration here must be matched by the unregister in cleanUp, or the receiver stays
		// registered on the context.
		registerDismissReceiver();

	}

	/**
	 * Reuses an existing receiver instance but registers it every time it is called; only
	 * setupWebView calls it.
	 */
	private void registerDismissReceiver() {
		if (dismissReceiver == null) {
			dismissReceiver = new DismissReceiver();
		}

		// register for broadcast receivers
		IntentFilter intentFilter = new IntentFilter(CLOSE_ACTION);
		getContext().registerReceiver(dismissReceiver, intentFilter);

	}

	/**
	 * Loads the creative markup as UTF-8 HTML with a null base URL. The result is not returned; it
	 * arrives later through CreativeViewClient's onPageFinished or onReceivedError. A null
	 * response is only logged.
	 */
	protected void loadAdResponse(AdResponse adResponse, String requestUrl) {

		if (adResponse != null) {

			String adContent = adResponse.getCreativeCode().toString();

			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMCreativeView", "adRequestStatus", "content " + adContent);
			}

			if (adContent != null) {
				loadDataWithBaseURL(null, adContent, "text/html", "utf-8", null);
			} else {

				if (RFMLog.canLogDebug()) {

					// Log maps are built only when debug logging is on, so a missing creative is
					// otherwise silent.
					Map<String, String> errorInfo = new WeakHashMap<String, String>();
					errorInfo.put("desc", "no creative info available");
					errorInfo.put("type", "ad load failed");

					RFMLog.formatLog("RFMCreativeView", "adRequestStatus", errorInfo,
							4);
				}
			}
		} else {

			if (RFMLog.canLogDebug()) {

				Map<String, String> errorInfo = new WeakHashMap<String, String>();
				errorInfo.put("desc", "invalid response from RFM Server");
				errorInfo.put("type", "ad load failed");

				RFMLog.formatLog("RFMCreativeView", "adRequestStatus", errorInfo,
						4);
			}

		}
	}

	/**
	 * Unregisters the dismiss receiver and tears down the web view.
	 */
	protected void cleanUp() {

		if (dismissReceiver != null) {

			try {

				if (RFMLog.canLogVerbose()) {
					Map<String, String> errorInfo = new WeakHashMap<String, String>();
					errorInfo.put("desc", "Unregister Broadcast Receiver");
					errorInfo.put("type", "unregister receiver");
					RFMLog
							.formatLog("RFMCreativeView", "cleanUp", errorInfo, 5);
				}

				// Unregistering a receiver that is not registered throws; the exception is caught
				// and logged so the rest of the teardown still runs.
				getContext().unregisterReceiver(dismissReceiver);
			} catch (Exception e1) {

				if (RFMLog.canLogDebug()) {
					Map<String, String> errorInfo = new WeakHashMap<String, String>();
					errorInfo.put("error", e1.toString());
					errorInfo.put("desc", "Unregister Broadcast Receiver");
					errorInfo.put("type", "unregister receiver");
					RFMLog.formatLog("RFMCreativeView", "error",
							errorInfo, 4);
				}
			}

		} else {

			if (RFMLog.canLogVerbose()) {
				Map<String, String> errorInfo = new WeakHashMap<String, String>();
				errorInfo.put("desc", "Failed to unregister, receiver missing");
				errorInfo.put("type", "unregister receiver");
				RFMLog.formatLog("RFMCreativeView", "cleanUp", errorInfo, 5);
			}

		}

		// remove the hidden web view
		try {
			// Failures here are ignored on purpose so that the WebView teardown below is still
			// attempted.
			MediatorUtils.removeHiddenWebView();
		} catch (Exception e) {
		}

		try {
			clearHistory();
			// Set before about:blank is loaded so that the onPageFinished it triggers is swallowed
			// rather than reported as a loaded ad. If any step in this block throws, the steps
			// after it are skipped silently, so destroy() runs last.
			skipNextPageFinish = true;
			clearCache(true);
			loadUrl("about:blank");
			removeAllViews();
			destroy();
		} catch (Exception ee) {
		}

		// Stops any pending advertising-info fetch so it does not call back into a destroyed view.
		if (deviceInfoTask != null) {
			deviceInfoTask.close();
		}
	}

	// This is used to intercept touch, so as to ignore it
	// if there are any child views
	@Override
	protected boolean isTouchEnabled() {

		// do not allow touch when the creative view
		// is in loading state, even if the user had
		// touched the creative view already.
		if (adState.getCurrentState().name().equalsIgnoreCase(
				AdState.AdViewState.BANNER_REQ.name())
				|| adState.getCurrentState().name().equalsIgnoreCase(
						AdState.AdViewState.INTERSTITIAL_REQ.name())) {
			return false;
		}

		// Outside the two request states, touch counts as enabled once a user touch was recorded
		// (handleClose clears it again) or while the ad is in the landing view. When this is
		// false, link clicks and JS dialogs are forwarded to the listener instead of being acted
		// on.
		if (userTouchDetected) {
			return true;
		}

		if (adState.isAdInLandingView()) {
			return true;
		}

		return false;
	}

	// Forwards an event to the listener
	private void forwardEvent(String event) {
		// Does nothing when no listener is set; the raw URL or the prefixed dialog text is passed
		// through unchanged.
		if (listener != null) {
			listener.onJsEvent(event);
		}
	}

	/**
	 * Decides what happens to each navigation and resource request from the creative, and turns
	 * page-load results into listener callbacks.
	 */
	private class CreativeViewClient extends WebViewClient {

		/**
		 * The branches are checked in order, so the scheme or prefix that matches first wins.
		 * Returning true stops the WebView from loading the URL itself; about: URLs are always
		 * left to the WebView.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (URLUtil.isAboutUrl(url)) {
				return false;// Let WebView handle it
			}

			boolean handled = false;
			// Read once per navigation, so every branch below sees the same gating decision.
			boolean isTouchEnabled = isTouchEnabled();
			// We're about to handle the click, we proess it else we
			// will forward it to main application
			if (url.startsWith("tel:")) {

				if (!isTouchEnabled) {
					forwardEvent(url);
				} else {
					// Open the dialer
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						getContext().startActivity(intent);
					} catch (Exception e) {

						if (RFMLog.canLogErr()) {

							Map<String, String> errorInfo = new WeakHashMap<String, String>();
							errorInfo.put("error", e.toString());
							errorInfo.put("desc",
									"Failed to launch phone activity");
							errorInfo.put("type", "open telephony");

							RFMLog.formatLog("RFMCreativeView", "error",
									errorInfo, 1);
						}

						if (RFMLog.canLogVerbose()) {
							e.printStackTrace();
						}
					}
				}
				return true;
			} else if (url.startsWith("sms")) {
				if (!isTouchEnabled) {
					forwardEvent(url);
				} else {
					try {
						MediatorUtils.openSms(getContext(), url);
					} catch (Exception e) {
						if (RFMLog.canLogErr()) {
							RFMLog.v("RFMCreativeView", "error",
									"Device does not support Sms");
						}

						if (RFMLog.canLogVerbose()) {
							e.printStackTrace();
						}
					}
				}
				return true;
			} else if (RFMUtils.isRequestSpecialAppLink(url)
					|| RFMUtils.isRequestVideoLink(url)) {
				if (!isTouchEnabled) {
					forwardEvent(url);
				} else {
					openIntentUrl(url);
				}
				return true;
			} else if (url.startsWith("mbsjs") || url.startsWith("rfmjs")) {
				if (!isTouchEnabled) {
					forwardEvent(url);
					return true;
				} else {
					String[] cmd = url.split("::");
					if (RFMLog.canLogVerbose()) {
						RFMLog.v("RFMCreativeView", "rfmjsevent", url);
					}

					if (cmd.length > 2 && "event".equals(cmd[1])) {

						String action = cmd[2];
						if ("bannerclick".equals(action)) {
							// Landscape uses the banner box and portrait the expanded box, both
							// scaled from dp. At density 1.5, portrait gives a height of (int)(427
							// * 1.5) = 640 px and a top offset of (int)(5 * 1.5) = 7 px.
							if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
								handled = showBannerAt(
										(int) (bannerLeft * density),
										(int) (bannerTop * density),
										(int) (bannerWidth * density),
										(int) (bannerHeight * density), false);
							} else {
								handled = showBannerAt(
										(int) (expandedLeft * density),
										(int) (expandedTop * density),
										(int) (expandedWidth * density),
										(int) (expandedHeight * density), true);
							}
						} else if ("closelanding".equals(action)) {
							handled = handleClose();
						} else if ("opencusturl".equals(action)) {
							// Actions that take an argument need a fourth part; without one,
							// handled stays false.
							if (cmd.length > 3) {
								handled = openCustomUrl(cmd[3]);
							}
						} else if ("browser".equals(action)) {
							if (cmd.length > 3) {
								handled = openBrowser(cmd[3]);
							}
						} else if ("map".equals(action)) {
							if (cmd.length > 3) {
								handled = openMap(cmd[3]);
							}
						}
					}
				}
			} else if (url.contains("jsbridge.adserver.example")) {
				return true;// nothing to do
			} else if (isHttpLink(url)) {
				if (!isTouchEnabled) {
					forwardEvent(url);
					return true;
				}
				handled = openCustomUrl(url);
			} else if (url.startsWith("rtb")) {
				// URLs with this prefix are consumed without doing anything.
				handled = true;
			} else {
				// Any other scheme is loaded into this same view, and handled stays false.
				view.loadUrl(url);
			}
			return handled;
		}

		

		@Override
		public void onLoadResource(WebView view, String url) {
			// shouldInterceptRequest only exists from Honeycomb onward, so bridge commands are
			// caught here on older releases only; the version check stops a command from running
			// twice on newer ones.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (url.contains("jsbridge.adserver.example")) {
					if (RFMLog.canLogVerbose()) {
						RFMLog.v("RFMCreativeView", "rfmJS",
								"Intercepting RFM JS request from onLoadResource, "
										+ url);
					}
					if (jsBridge.processRFMJSRequest(url)) {
						if (RFMLog.canLogVerbose()) {
							RFMLog.v("RFMCreativeView", "rfmJS", "RFM_JS command executed");
						}
					}
				}
			}
		}

		/**
		 * Runs the bridge command and hands back the bridge's own response for that URL. Every
		 * other URL goes to the default implementation and loads normally.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			// used to process rfm_js commands
			if (url != null) {

				if (url.contains("jsbridge.adserver.example")) {
					if (RFMLog.canLogVerbose()) {
						RFMLog.v("RFMCreativeView", "rfmJS",
								"Intercepting RFM JS request  " + url);
					}

					if (jsBridge.processRFMJSRequest(url)) {
						if (RFMLog.canLogVerbose()) {
							RFMLog.v("RFMCreativeView", "rfmJS", "RFM_JS command executed");
						}
					}

					return RFMJSSDKBridge.getWebResourceResponseForRFMJS(url);
				}
			}

			return super.shouldInterceptRequest(view, url);
		}

		private boolean isHttpLink(String url) {

			boolean handled = false;

			if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
				handled = true;
			}

			return handled;
		}

		/**
		 * Returns true even if no activity could be launched, because openIntentUrl catches and
		 * logs that failure.
		 */
		private boolean openMap(String url) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMCreativeView", "openmap", url);
			}
			openIntentUrl(url);

			return true;
		}

		private boolean openBrowser(String url) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMCreativeView", "openurl", url);
			}
			openIntentUrl(url);
			return true;
		}

		/**
		 * FLAG_ACTIVITY_NEW_TASK is needed because getContext() may not be an Activity. A missing
		 * handler for the URL is logged, not thrown.
		 */
		private void openIntentUrl(String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMCreativeView", "opentask", url);
			}

			try {
				getContext().startActivity(intent);
			} catch (Exception e) {
				RFMLog.e("RFMCreativeView", "error", "Failed to launch url " + url
						+ e.getLocalizedMessage());

			}
		}

		/**
		 * When the ad is a banner, the listener is first told the banner is inline.
		 * HTMLBrowserView gets the URL plus CLOSE_ACTION, which DismissReceiver listens for when
		 * the browser closes. Landing and interstitial ads then report an interstitial opened, and
		 * other states report the browser open. Returns true whether or not the launch succeeded.
		 */
		private boolean openCustomUrl(String currentUrl) {

			try {

				if (adState.isAdInBannerView() && listener != null) {
					listener.setBannerInline(true);
				}

				Intent intent = new Intent(getContext(), HTMLBrowserView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("cust_url", currentUrl);
				// This tells the Browser what Intent dismiss me.
				intent.putExtra("close_intent", CLOSE_ACTION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);

				if (listener != null) {
					if (adState.isAdInLandingView()
							|| adState.isAdInterstitial()) {
						listener.onInterstitialOpened();
					} else {
						listener.setBrowserOpen(true);
					}
				}

			} catch (Exception e) {
				if (RFMLog.canLogErr()) {
					RFMLog.e("RFMCreativeView", "error",
							"Error while launching url  " + currentUrl
									+ ", message ="
									+ e.getLocalizedMessage() );
				}
			}

			return true;
		}

		private void onCreativeLoadFailed(String errorMsg) {
			if (RFMLog.canLogDebug()) {
				Map<String, String> logInfo = new WeakHashMap<String, String>();
				logInfo.put("src", "RFMCreativeView");
				logInfo.put("desc", "Failed to load creative content");
				logInfo.put("error", errorMsg);

				RFMLog.formatLog("RFMCreativeView", "error", logInfo,
						4);
			}

			if (listener != null) {
				listener.onLoadFailed(errorMsg);
			}
		}

		/**
		 * Interstitials are moved into their full-screen container before onAdLoaded fires, so the
		 * listener sees the final layout.
		 */
		private void onCreativeLoaded(String title) {

			if (RFMLog.canLogDebug()) {
				Map<String, String> logInfo = new WeakHashMap<String, String>();
				logInfo.put("desc", "Loaded Ad");
				logInfo.put("type", "adload");
				RFMLog.formatLog("RFMCreativeView", "adRequestStatus", logInfo,
						4);
			}

			// handle interstitial loading
			if (adState.isAdInterstitial()) {
				// wrap the view in a parent container
				wrapInContainer();
			}

			if (listener != null) {
				listener.onAdLoaded();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Cleared at the start of every page so an error from an earlier page does not block
			// the next success.
			loadFailed = false;
		}

		/**
		 * Set by onReceivedError and checked in onPageFinished, so a page that failed is never
		 * also reported as loaded.
		 */
		private boolean loadFailed = false;

		/**
		 * The failure message is the description followed directly by the code. For example, "Host
		 * lookup failed" with code -2 becomes "Host lookup failed-2".
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			if (RFMLog.canLogDebug()) {
				Map<String, String> logInfo = new WeakHashMap<String, String>();
				logInfo.put("error", description);
				logInfo.put("code", Integer.toString(errorCode));
				logInfo.put("falingURL", failingUrl);
				logInfo.put("type", "adload");
				RFMLog.formatLog("RFMCreativeView", "error", logInfo, 4);
			}

			// errors of RFM JS requests are ignored
			if (failingUrl != null
					&& failingUrl.contains("jsbridge.adserver.example")) {
				return;
			}
			
			loadFailed = true;
			onCreativeLoadFailed(description + errorCode);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			String title = view.getTitle();

			// Runs before the skip check, so it happens on every finished page, including the one
			// that follows cleanUp.
			MediatorUtils.removeHiddenWebView();
			// skip the callback that follows the cleanup
			if (skipNextPageFinish) {
				skipNextPageFinish = false;
				return;
			}

			// Success is reported only if no error occurred and the ad is in none of the
			// banner-view, landing-view or init states, so a page that loads while a banner is
			// expanded does not fire onAdLoaded again.
			if (!loadFailed && !adState.isAdInBannerView() && !adState.isAdInLandingView()
					&& !adState.isAdInInit()) {
				onCreativeLoaded(title);
			}
			super.onPageFinished(view, url);

		}

	}

	/**
	 * Handles console output, JS dialogs, full-screen video and geolocation prompts for the
	 * creative.
	 */
	private class CreativeChromeClient extends WebChromeClient {

		public boolean onConsoleMessage(ConsoleMessage cm) {

			try {
				if (RFMLog.canLogDebug()) {
					RFMLog.d("RFMCreativeView", "jsconsole", "JS onConsoleMessage:" + cm.message()
							+ " " + cm.sourceId());
				}
			} catch (Exception e1) {

			}

			// Returning true marks every console message as handled, so only the debug log above
			// records it.
			return true;

		}

		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			try {

				if (RFMLog.canLogVerbose()) {
					Map<String, String> logInfo = new WeakHashMap<String, String>();
					logInfo.put("desc", message);
					logInfo.put("type", "jsalert");
					RFMLog.formatLog("RFMCreativeView", "rfmJS", logInfo, 4);
				}

				// With touch enabled, returning false leaves the WebView to show its default
				// alert. Otherwise the alert is confirmed silently and passed on as "jsalert: "
				// plus the message, with a space after the colon.
				if (isTouchEnabled()) {
					return false;
				}

				if (result != null)
					result.confirm();

				if (listener != null) {
					listener.onJsEvent("jsalert: " + message);
				}

			} catch (Exception e1) {
				if (RFMLog.canLogDebug()) {
					RFMLog
							.d("RFMCreativeView", "error", "Exception on JsPrompt, "
									+ e1.toString());
				}
			}

			return true;
		}

		/**
		 * Same gating as onJsAlert. An ungated confirm is always answered positively and forwarded
		 * as "jsconfirm:" plus the message, with no space.
		 */
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			try {

				if (message != null && RFMLog.canLogDebug()) {
					Map<String, String> logInfo = new WeakHashMap<String, String>();
					logInfo.put("desc", message);
					logInfo.put("type", "jsconform");
					RFMLog.formatLog("RFMCreativeView", "rfmJS", logInfo, 4);
				}

				if (isTouchEnabled()) {
					return false;
				}

				if (result != null) {
					result.confirm();
				}

				forwardEvent("jsconfirm:" + message);

			} catch (Exception e1) {
				if (RFMLog.canLogDebug()) {
					RFMLog
							.d("RFMCreativeView", "error", "Exception on JsConfirm, "
									+ e1.toString());
				}
			}
			return true;
		}

		/**
		 * An ungated prompt is confirmed without a value from this code and forwarded as
		 * "jsprompt:" plus the message.
		 */
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {

			try {

				if (message != null && RFMLog.canLogDebug()) {
					Map<String, String> logInfo = new WeakHashMap<String, String>();
					logInfo.put("desc", message);
					logInfo.put("type", "jsprompt");
					RFMLog.formatLog("RFMCreativeView", "rfmJS", logInfo, 4);
				}

				if (isTouchEnabled()) {
					return false;
				}

				if (result != null) {
					result.confirm();
				}

				forwardEvent("jsprompt:" + message);

			} catch (Exception e1) {
				if (RFMLog.canLogDebug()) {
					RFMLog.v("RFMCreativeView", "error", "Exception on JsPrompt, " + e1.toString());
				}
			}

			return true;

		}

		public View getVideoLoadingProgressView() {
			// A new spinner is built on each call; it is what the WebView shows while video is
			// buffering.
			return new ProgressBar(
					CreativeWebView.this.getContext());
		}

		/**
		 * Shows the WebView's full-screen view inside customViewContainer and hides this view and
		 * the ad placeholder. Only one custom view is kept at a time. When the view is a
		 * FrameLayout whose focused child is a VideoView, this code runs playback itself: it adds
		 * a media controller, sets the activity window full screen, and handles completion, errors
		 * and the back key.
		 */
		public void onShowCustomView(View view, CustomViewCallback callback) {
			try {
				if (customViewContainer == null) {
					callback.onCustomViewHidden();
					return;
				}
				CreativeWebView.this.setVisibility(View.GONE);
				// Just to make sure that ad container is
				// already invisible.
				View adContainer = getRootView().findViewById(
						CreativeWebView.this.placeholderId);
				if (adContainer != null) {
					adContainer.setVisibility(View.INVISIBLE);
				}

				// Stored so that the completion and back-key paths can tell the WebView the custom
				// view has closed.
				customViewCallback = callback;

				// if a view already exists then immediately terminate the new
				// one
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}
				customViewContainer.addView(view);
				customView = view;

				customViewContainer.setVisibility(View.VISIBLE);

				if (view instanceof FrameLayout) {
					FrameLayout mv = (FrameLayout) view;
					if (mv.getFocusedChild() instanceof VideoView) {
						VideoView videoView = ((VideoView) mv.getFocusedChild());
						fullscreenVideo = videoView;
						videoView.setMediaController(new MediaController(
								CreativeWebView.this.getContext()));

						int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
						// The cast assumes the VideoView was created with an Activity context; if
						// not, the exception is caught by the outer handler.
						Window window = ((Activity) videoView.getContext())
								.getWindow();
						window.setFlags(flags, flags);

						videoView
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									// Order on completion: stop playback, tell the WebView the
									// view is hidden, release the player, then restore this view
									// through onHideCustomView.
									@Override
									public void onCompletion(MediaPlayer mediaPlayer) {
										try {
											if (fullscreenVideo != null) {
												fullscreenVideo.stopPlayback();
												fullscreenVideo = null;

											}
											customViewCallback
													.onCustomViewHidden();
										} catch (Exception e) {
											if (RFMLog.canLogErr()) {
												RFMLog
														.e(
																"RFMCreativeView",
																"error",
																"Error while stopping media player"
																		+ e.getLocalizedMessage());
											}
										}

										try {

											mediaPlayer.stop();
											mediaPlayer.release();

										} catch (Exception e) {
											if (RFMLog.canLogErr()) {
												RFMLog
														.e(
																"RFMCreativeView",
																"error",
																"Error while stopping media player"
																		+ e.getLocalizedMessage());
											}
										}

										onHideCustomView();
									}
								});
						videoView
								.setOnErrorListener(new MediaPlayer.OnErrorListener() {

									@Override
									public boolean onError(MediaPlayer mediaPlayer,
											int what, int extra) {
										// Codes are printed in hex, so what = 100 appears as 64.
										RFMLog
												.e(
														"RFMCreativeView",
														"error",
														String
																.format(
																		"MP onError err:%x,xtra=%x",
																		what,
																		extra));

										try {
											mediaPlayer.stop();
											mediaPlayer.reset();
											mediaPlayer.release();
										} catch (Exception e) {
											RFMLog
													.e(
															"RFMCreativeView",
															"error",
															"Error while ending media player "
																	+ e
																			.getMessage());

										}
										return false;
									}
								});

						videoView.setOnKeyListener(new OnKeyListener() {

							public boolean onKey(View v, int keyCode,
									KeyEvent event) {

								if (RFMLog.canLogVerbose()) {
									RFMLog.v("RFMCreativeView", "adEvent",
											"Custom view container key event:" + keyCode);
								}

								// Back stops playback, notifies the WebView, hides the overlay and
								// consumes the key; all other keys pass through.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									try {
										if (v instanceof VideoView) {
											((VideoView) v).stopPlayback();
										}
									} catch (Exception ex) {
										if (RFMLog.canLogErr()) {
											RFMLog
													.e(
															"RFMCreativeView",
															"error",
															"Error on key event while playing MP "
																	+ ex
																			.getMessage());
										}
									}
									customViewCallback.onCustomViewHidden();
									chromeClient.onHideCustomView();
									return true;
								}

								return false;
							}
						});

						// Focus goes to the video so its key listener receives the back key.
						videoView.requestFocus(View.FOCUS_DOWN);
						videoView.start();
					}
				}
			} catch (Exception e) {
				if (RFMLog.canLogErr()) {
					RFMLog
							.e(
									"RFMCreativeView",
									"error",
									"Problems while displaying custom view, e.g. playing MP "
											+ e.getMessage());
				}
			}
		}

		/**
		 * Does nothing when no custom view is shown. Otherwise it removes the view, hides the
		 * overlay, and makes the ad placeholder and this view visible again. It does not call
		 * customViewCallback itself; the callers that need it do so first.
		 */
		public void onHideCustomView() {

			if (customView == null)
				return;

			try {
				customView.setVisibility(View.GONE);
				customViewContainer.removeView(customView);
			} catch (Exception e) {

				if (RFMLog.canLogErr()) {
					RFMLog.e("RFMCreativeView", "error",
							"Problems while hiding custom view for embedded video ");
					e.printStackTrace();
				}

			}

			customView = null;
			customViewContainer.setVisibility(View.GONE);
			// Show the ad container again.
			View adContainer = getRootView().findViewById(placeholderId);
			if (adContainer != null) {
				adContainer.setVisibility(View.VISIBLE);
			}

			CreativeWebView.this.setVisibility(View.VISIBLE);

		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// The origin is always denied, and the false retain flag means the answer is not
			// remembered, so the prompt can come again.
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Do not grant permission without user consent
			callback.invoke(origin, false, false);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open full-screen custom view first; otherwise the WebView's normal key
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (null != customView) {
				chromeClient.onHideCustomView();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	// Original position of the ad, used for restoration on close.
	private int originalIndex = 0;
	/**
	 * The layout params, together with originalIndex and parentRef, are written by wrapInContainer
	 * or showBannerAt and read by the close methods to put the view back in its old slot. The
	 * parent is held only softly, so the closes skip the restore step if it has been collected.
	 */
	private ViewGroup.LayoutParams originalLayoutParams;
	private SoftReference<ViewGroup> parentRef;

	/**
	 * Returns a Configuration orientation constant; shouldOverrideUrlLoading compares it with
	 * ORIENTATION_LANDSCAPE to choose the banner box.
	 */
	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	private void reserveHook() {
	}

	/**
	 * For interstitial view, we wrap it with a FrameLayout placeholder that
	 * holds the web view and the close button, and leave a wrapper layout at
	 * the original position in the parent so that the web view can be put
	 * back when the interstitial is closed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private boolean wrapInContainer() {
		boolean containerWasAdded = true;
		FrameLayout placeholderLayout = new FrameLayout(getContext());
		ViewGroup parent = (ViewGroup) getParent();
		// A view with no parent is left as it is, and the method still returns true.
		if (parent == null) {
			return containerWasAdded;
		}

		if (placeholderLayout == null) {
			return containerWasAdded;
		}
		// The placeholder consumes every touch that reaches it, so views behind the interstitial
		// do not receive them.
		placeholderLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		placeholderLayout.setBackgroundColor(Color.TRANSPARENT);

		placeholderLayout.setId(placeholderId);
		int count = parent.getChildCount();
		int i;
		// If this view is not found, i ends at count and the wrapper is appended at the end.
		for (i = 0; i < count; i++) {
			if (parent.getChildAt(i) == this) {
				break;
			}
		}
		// i is the position we want to pop to when the interstitial is closed
		originalIndex = i;
		FrameLayout wrapperLayout = new FrameLayout(getContext());
		wrapperLayout.setId(wrapperId);

		// Step 1 : Put the wrapper at the web view's place in the parent
		ViewGroup.LayoutParams params = this.getLayoutParams();
		// Example: in a parent with children [A, this, B], the wrapper goes in at index 1, which
		// pushes this to index 2; removing this leaves [A, wrapper, B].
		parent.addView(wrapperLayout, i, params);

		// Store the original layout params for restoration onClose
		originalLayoutParams = params;

		// Step 2 : Remove the web view from the parent
		parent.removeView(this);

		// Store the parent in a soft reference for retrieval onClose
		parentRef = new SoftReference<ViewGroup>(parent);

		// Step 3. Insert the webview as child of the placeholder
		// <Placeholder> -> <Webview>
		placeholderLayout.addView(this, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// One params object is shared by the overlay and the placeholder, so both fill the parent.
		FrameLayout.LayoutParams fillParent = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// Add close button to the placeholder
		addCloseButton(placeholderLayout);

		// add overlay for full screen video
		if (customViewContainer == null) {
			// Made only the first time and added before the placeholder, so it lies under it;
			// onShowCustomView hides this view to reveal it.
			customViewContainer = new FrameLayout(getContext());
			if (customViewContainer == null || parent == null) {
				return containerWasAdded;
			}
			customViewContainer.setBackgroundColor(Color.BLACK);
			customViewContainer.setId(overlayId);
			customViewContainer.setVisibility(View.GONE);
			parent.addView(customViewContainer, fillParent);
		}

		// Step 4, Add the placeholder to the parent
		parent.addView(placeholderLayout, fillParent);

		// Request focus for interstitials.
		requestFocus(View.FOCUS_DOWN);
		setScrollbarsEnabled(true);

		return true;
	}

	/**
	 * One ImageButton is reused for every placeholder. It is removed from its previous parent
	 * before being added, because a view with a parent already cannot be added elsewhere. Its size
	 * is 50 dp, so at density 3.0 it is 150 x 150 px, pinned to the top right. A click runs
	 * handleClose.
	 */
	private synchronized void addCloseButton(ViewGroup placeholderLayout) {

		// create button if it is not there
		if (closeButton == null) {
			closeButton = new ImageButton(this.getContext());
		}

		applyCloseIcon();

		closeButton.setBackgroundColor(Color.TRANSPARENT);
		// width and height of close button is 50dp.
		int closeButtonLayoutParamWidth = (int) (50 * density);
		int closeButtonLayoutParamHeight = (int) (50 * density);

		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				closeButtonLayoutParamWidth, closeButtonLayoutParamHeight);

		layoutParam.gravity = Gravity.RIGHT | Gravity.TOP;

		closeButton.setLayoutParams(layoutParam);
		closeButton.setId(closeButtonId);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				handleClose();

			}
		});

		// specifically come out of the view.
		try {
			ViewGroup closeParent = (ViewGroup) closeButton.getParent();
			if (closeParent != null) {
				closeParent.removeView(closeButton);
			}
		} catch (Exception e) {

			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}

		}

		// add the button to the current view group.
		try {
			placeholderLayout.addView(closeButton);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {

		super
				.onMeasure(widthMeasureSpec,
						heightMeasureSpec);

		// measure the default gesture
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setDefaultGestureSize(measuredWidth, measuredHeight);

	}

	/**
	 * Does nothing until addCloseButton has created the button; drawable failures are only printed
	 * when verbose logging is on.
	 */
	private void applyCloseIcon() {
		try {
			if (closeButton == null) {
				return;
			}

			// apply the image icon to the button
			closeButton.setImageDrawable(Drawables.CLOSE_INDICATOR
					.createDrawable(getContext()));
		} catch (Exception e) {

			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Moves this view out of its parent into a transparent placeholder added to the activity's
	 * content frame, padded by (x, y). A wrapper keeps the old slot, as in wrapInContainer, and
	 * the page is then sent platHandleEvent(0). closeLanding reverses this by removing the
	 * placeholder from the content frame.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private boolean showBannerAt(int x, int y, int width, int height,
			boolean resizeonclick) {
		boolean containerWasAdded = true;
		// The Top App Container
		FrameLayout topAppContainer = (FrameLayout) getRootView().findViewById(
				android.R.id.content);
		// <placeholder> <wrapper> <parent>
		FrameLayout placeholderLayout = new FrameLayout(getContext());

		ViewGroup parent = (ViewGroup) getParent();
		// If there is no parent or no content frame, nothing is moved and true is returned.
		if (parent == null || topAppContainer == null
				|| placeholderLayout == null) {
			return containerWasAdded;
		}

		if (adState.isAdInBannerView() && listener != null) {
			listener.setBannerInline(false);
		}
		placeholderLayout.setBackgroundColor(Color.TRANSPARENT);
		// The offset is applied as padding on the full-screen placeholder, so the view sits x px
		// from the left and y px from the top.
		placeholderLayout.setPadding(x, y, 0, 0);

		placeholderLayout.setId(placeholderId);
		int count = parent.getChildCount();
		int i;
		for (i = 0; i < count; i++) {
			if (parent.getChildAt(i) == this) {
				break;
			}
		}
		// i is the position we want to pop to when the banner is closed
		originalIndex = i;
		FrameLayout wrapperLayout = new FrameLayout(getContext());
		wrapperLayout.setId(wrapperId);

		// Step 1 : Put the wrapper at the web view's place in the parent
		ViewGroup.LayoutParams params = this.getLayoutParams();
		parent.addView(wrapperLayout, i, params);

		// Store the original layout params for restoration onClose
		originalLayoutParams = params;

		// Step 2 : Remove the web view from the parent
		parent.removeView(this);

		// Store the parent in a soft reference for retrieval onClose
		parentRef = new SoftReference<ViewGroup>(parent);

		// Step 3. Insert the webview as child of the placeholder
		// <Placeholder> -> <Webview>
		RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		wrapParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		placeholderLayout.addView(this, wrapParams);

		FrameLayout.LayoutParams fillParent = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// add overlay for full screen video
		if (customViewContainer == null) {
			customViewContainer = new FrameLayout(getContext());
			if (customViewContainer == null || topAppContainer == null) {
				return containerWasAdded;
			}
			customViewContainer.setBackgroundColor(Color.BLACK);
			customViewContainer.setId(overlayId);
			customViewContainer.setVisibility(View.GONE);
			topAppContainer.addView(customViewContainer, fillParent);
		}

		// Step 4, Add the placeholder to the top app container
		if (topAppContainer != null) {
			topAppContainer.addView(placeholderLayout, fillParent);
		}

		// update the state that we have sent request finished
		loadUrl("javascript:platHandleEvent(0);");

		// Request focus for banners.
		requestFocus(View.FOCUS_DOWN);

		if (adState.isAdInBannerView() && listener != null) {
			listener.setBrowserOpen(false);
		}
		setScrollbarsEnabled(true);
		return true;
	}

	/**
	 * Clearing the touch flag means later clicks are forwarded again until a new touch is
	 * recorded. Interstitials go through closeInterstitial and every other state through
	 * closeLanding.
	 */
	private boolean handleClose() {
		// reset touch flag
		userTouchDetected = false;
		boolean handled = false;

		if (adState.isAdInterstitial()) {
			handled = closeInterstitial();
		} else {
			handled = closeLanding();
		}
		return handled;
	}

	/**
	 * Undoes wrapInContainer. The close button is removed, the page is blanked with about:blank,
	 * and this view goes back to its parent. The listener then gets onInterstitialClosed followed
	 * by onAdReset. Returns true on every path, including when no placeholder is found.
	 */
	private boolean closeInterstitial() {
		// remove the close button
		FrameLayout placeholderLayout = (FrameLayout) getRootView()
				.findViewById(placeholderId);

		if (placeholderLayout == null) {
			return true;
		}

		ImageButton closeButton;
		closeButton = (ImageButton) getRootView().findViewById(closeButtonId);
		if (closeButton != null) {
			try {
				placeholderLayout.removeView(closeButton);
			} catch (Exception e) {

				RFMLog
						.e(
								"RFMCreativeView",
								"error",
								"Failed to close Interstitial, could not remove Close Button "
										+ e.getMessage());

			}
		}

		// clear the content explicitly
		try {
			loadUrl("about:blank");
		} catch (Exception e1) {

			if (RFMLog.canLogDebug()) {

				RFMLog.d("RFMCreativeView", "cleanUp",
						"Errors while clearing content from Interstitial Ad "
								+ e1.toString());
			}

		}

		try {
			// Remove webview from the layout to restore parent hier
			placeholderLayout.removeView(this);

			// Re-inserting at originalIndex while the wrapper still holds that index pushes the
			// wrapper one place down; removing it afterwards leaves this view exactly where it
			// started.
			ViewGroup parent = parentRef.get();
			// Every level above wrapper should now be restored
			if (parent != null) {
				FrameLayout wrapper = (FrameLayout) parent
						.findViewById(wrapperId);

				// Remove the second layer of placeholders
				parent.removeView(placeholderLayout);

				// Request layout action on current view
				requestLayout();

				// Finally insert the webview to the current parent where it was
				// originally at originalIndex, and restore the
				// originalLayoutParams
				parent.addView(this, originalIndex, originalLayoutParams);

				// Now remove the wrapper layout
				parent.removeView(wrapper);

				// Request the hierarchy to refresh
				parent.invalidate();
			}
			parentRef.clear();
		} catch (Exception e) {

			if (RFMLog.canLogErr()) {

				RFMLog.e("RFMCreativeView", "error",
						"Errors while clearing Interstitial Ad "
								+ e.toString());
			}

		}

		setScrollbarsEnabled(false);

		if (listener != null) {
			listener.onInterstitialClosed();
		}

		if (listener != null) {
			listener.onAdReset();
		}

		return true;
	}

	/**
	 * Undoes showBannerAt. The placeholder is removed from the content frame rather than from the
	 * original parent, and the view is restored at originalIndex in the same way as
	 * closeInterstitial. Unlike the interstitial close, the page is not blanked; it is sent
	 * platHandleEvent(2) instead.
	 */
	private boolean closeLanding() {
		// get hold of top activity's parent
		FrameLayout topAppContainer = (FrameLayout) getRootView().findViewById(
				android.R.id.content);
		// <placeholder> <wrapper> <parent>
		FrameLayout placeholderLayout = (FrameLayout) getRootView()
				.findViewById(placeholderId);
		if (placeholderLayout == null) {
			return true;
		}

		if (adState.isAdInLandingView() && listener != null) {
			listener.setLandingOpen(false);
		}

		// Remove webview from the layout to restore parent hier
		placeholderLayout.removeView(this);

		ViewGroup parent = parentRef.get();
		// Every level above wrapper should now be restored
		if (parent != null) {
			FrameLayout wrapper = (FrameLayout) parent.findViewById(wrapperId);
			// Remove the second layer of placeholders
			topAppContainer.removeView(placeholderLayout);
			// Request layout action on current view
			requestLayout();

			// Finally insert the webview to the current parent
			// where it was originally
			// at originalIndex
			parent.addView(this, originalIndex, originalLayoutParams);

			// Now remove the wrapper layout
			parent.removeView(wrapper);

			// Request the hierarchy to refresh
			parent.invalidate();
		}
		parentRef.clear();
		if (adState.isAdInLandingView() && listener != null) {
			listener.setInterstitialOpen(false);
		}

		setScrollbarsEnabled(false);
		loadUrl("javascript:platHandleEvent(2);");
		return true;
	}

	public void setListener(CreativeListener l) {
		listener = l;
	}

	private void setScrollbarsEnabled(boolean enabled) {
		setVerticalScrollBarEnabled(enabled);
		// Horizontal scrolling stays disabled in both cases; only the vertical bar follows the
		// flag.
		setHorizontalScrollBarEnabled(false);
	}

	// Use a single instance of many different buttons
	private ImageButton closeButton;

	private static Integer baseViewId = 2000;
	/**
	 * These ids are the same for every instance. The close methods find the placeholder and button
	 * by searching the whole window from getRootView(), and the wrapper by searching the saved
	 * parent.
	 */
	private int closeButtonId = 1004;
	private int placeholderId = 2001;
	private int wrapperId = 2002;
	private int overlayId = 2003;

	/**
	 * Passed to HTMLBrowserView as its close intent and used as the only action in the dismiss
	 * receiver's filter.
	 */
	private static final String CLOSE_ACTION = "com.syrodex.sdk.rfmad.rfmbrowser.dismissed";

	/**
	 * The banner box is in dp and is used in landscape; shouldOverrideUrlLoading multiplies it by
	 * density before calling showBannerAt.
	 */
	private static int bannerLeft = 0;
	private static int bannerTop = 5;
	private static int bannerWidth = 320;
	private static int bannerHeight = 267;

	/**
	 * The expanded box is in dp and is used in portrait; it is 160 dp taller than the banner box.
	 */
	private static int expandedLeft = 0;
	private static int expandedTop = 5;
	private static int expandedWidth = 320;
	private static int expandedHeight = 427;

	// used during close intent dismiss
	private DismissReceiver dismissReceiver;

	// set during cleanup so that the next onPageFinished callback
	// is skipped
	private boolean skipNextPageFinish = false;

	/**
	 * When the browser closes while the state moves from browser to landing or interstitial, the
	 * listener gets onBrowserDismissed. Otherwise, if a landing or interstitial ad is showing,
	 * both of those are marked open again.
	 */
	private class DismissReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (CLOSE_ACTION.equals(intent.getAction())) {
				if (adState.isTransitionFromBrowserToLanding()
						|| adState.isTransitionFromBrowserToInterstitial()) {

					if (listener != null) {
						listener.onBrowserDismissed();
					}

				} else if (adState.isAdInLandingView()
						|| adState.isAdInterstitial()) {

					if (listener != null) {
						listener.setLandingOpen(true);
						listener.setInterstitialOpen(true);
					}

				}
			}
		}
	}

	// Center params are used to animate views to center
	static final FrameLayout.LayoutParams centeredParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	/**
	 * The host's side of this view: it receives load results, forwarded events and open or closed
	 * state changes. Every call site here checks for a null listener before calling.
	 */
	interface CreativeListener {

		void onLoadFailed(String errorMessage);

		void onAdLoaded();

		void onAdReset();

		void onJsEvent(String jsEvent);

		void onInterstitialOpened();

		void onInterstitialClosed();

		void onUserTouched();

		void onBrowserDismissed();

		void setInterstitialOpen(boolean isInterstitialOpen);

		void setBrowserOpen(boolean isBrowserOpen);

		void setLandingOpen(boolean isLandingOpen);

		void setBannerInline(boolean isBannerInline);

		void onAdIssueRequested();

	}

	// IMPLEMENTATION OF GOOGLE PLAY SERVICES FUNCTIONALITY
	@Override
	public boolean processGetDeviceInfo(HashMap<String, String> logInfo) {

		// Starts an asynchronous fetch of advertising info with this view as the handler; the
		// result arrives later in sendAdvertisingInfo. The return value only says whether a task
		// was created.
		deviceInfoTask = GooglePlayServicesTask.fetchAdvertisingInfoAsTask(this,
				getContext(), "RFMCreativeView");

		return (deviceInfoTask != null);
	}

	@Override
	public void sendAdvertisingInfo(
			HashMap<String, String> infoMap,
			Context context,
			String tag) {

		// The bridge builds a script from infoMap, and loadUrl runs it in the page; a failure is
		// logged and not passed back.
		String rfmJSResult = this.jsBridge.getDeviceInfoScript(infoMap,
				"");

		try {
			this.loadUrl(rfmJSResult);
		} catch (Exception e) {

			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}

			if (RFMLog.canLogErr()) {
				Map<String, String> errorInfo = new WeakHashMap<String, String>();
				errorInfo.put("type", "rfmJS");
				errorInfo.put("desc", "failed tos send device information to Webkit");
				errorInfo.put("error", e.toString());
				RFMLog.formatLog("RFMCreativeView", "error", errorInfo, 1);
			}
		}
	}

	/**
	 * Created in setupWebView and used both for intercepted bridge requests and for building the
	 * device-info script.
	 */
	private RFMJSSDKBridge jsBridge;

	@Override
	public void sendAdIssueData() {

		// Passes the bridge's ad-issue command on to the listener, if one is set.
		if (listener != null) {
			listener.onAdIssueRequested();
		}

	}

}
