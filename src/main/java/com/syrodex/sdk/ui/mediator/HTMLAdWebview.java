/*
 * Hosts an HTML ad creative in a WebView and turns what the page does into native actions and
 * listener callbacks. The constructor runs setupWebView. That method enables JavaScript, DOM
 * storage and cookies, installs MediatorWebViewClient and QuietWebChromeClient, registers
 * DismissReceiver, and creates the RFMJSSDKBridge with this view as its command handler.
 * loadCreative feeds the creative markup in, and MediatorWebViewClient then reports onAdLoaded or
 * onAdLoadFailed, hands bridge URLs to the bridge, and sends clicks to the dialer, an outside app
 * or the in-app HTMLBrowserView. The listener, adState and advertisingTask are shared by the inner
 * classes, and cleanUp must run when the view is discarded so the receiver is unregistered and the
 * advertising task is closed.
 */
package com.syrodex.sdk.ui.mediator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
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

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.HTMLBrowserView;
import com.syrodex.sdk.RFMPvtUtils;
import com.syrodex.util.GooglePlayServiceHandler;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.RFMJSSDKBridge;
import com.syrodex.util.RFMLog;

import java.util.HashMap;

public class HTMLAdWebview extends WebView implements GooglePlayServiceHandler, RFMJSSDKBridge.RFMJSCommandHandler {
    /**
     * Created at the end of setupWebView with this view as its command handler. The web view
     * clients pass it every URL that contains the RFM JS marker substring, and sendAdvertisingInfo
     * asks it for the device-info script.
     */
    private RFMJSSDKBridge jsBridge; // Platform-specific JSSDK bridging

    /**
     * Listener interface for listening to the HTML WebView rendering events.
     */
    public interface HTMLAdWebViewListener{
        public void onAdLoaded();
        public void onAdLoadFailed(String reason);
        /**
         * Every caller in this file passes true for withInterruption.
         */
        public void onFullScreenAdDisplayed(boolean withInterruption);
        public void onFullScreenAdDismissed(boolean withInterruption);
        public void onFullScreenAdWillDisplay(boolean withInterruption);
        public void onFullScreenAdWillDismiss(boolean withInterruption);
    }
    
    /**
     * Only setupWebView calls setWebChromeClient, so an instance stored later through the setter
     * is not installed on the view until setupWebView runs again.
     */
    private QuietWebChromeClient chromeClient;
    /**
     * Built by setupWebView only when still null, so a client stored through the setter before
     * setupWebView runs is the one that gets installed.
     */
    private MediatorWebViewClient webViewClient;
    /**
     * May stay null; every place that raises an event checks it first and drops the event when no
     * listener is set.
     */
    private HTMLAdWebViewListener listener;
    /**
     * Registered for the browser-dismissed action in registerDismissReceiver and unregistered in
     * cleanUp; the same instance is reused if registration happens again.
     */
    private DismissReceiver dismissReceiver;
    /**
     * Read-only ad state. The clients use isAdInBannerView to decide whether to announce the
     * in-app browser, and DismissReceiver uses isAdInLandingView to decide whether to announce its
     * dismissal.
     */
    private AdState.AdStateRO adState;
    
    
    @SuppressLint("ClickableViewAccessibility")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public HTMLAdWebview(Context context, AttributeSet attrs, AdState.AdStateRO adState) {
        super(context, attrs);
        // Assigned before setupWebView so that the receiver and clients registered there find a
        // state object when their callbacks fire.
        this.adState = adState;
        RFMMediatorUtils.setDeviceCapabilities(context);
        setupWebView(context, attrs);

        // setLayerType only exists from Honeycomb on, hence the version guard; below that the
        // layer type is left alone.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (!RFMPvtUtils.isHwAccelerationAllowed()) {
                // A software layer is forced only when the SDK reports that hardware acceleration
                // is not allowed.
                this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
        }


        // A null database is only logged; construction carries on and the view is still configured
        // and usable.
        WebViewDatabase webviewDB = WebViewDatabase.getInstance(context);
        if (webviewDB==null && RFMLog.canLogErr()) {
            RFMLog.e(
                "HTMLAdWebview",
                "adinitialization",
                "Disabling ad webview because local cache file is inaccessbile." +
                "see bug : http://code.google.com/p/android/issues/detail?id=10789");
        }

        // When a finger lifts, the view takes focus if it lacks it, so inputs inside the creative
        // can receive the keyboard. Returning false leaves the event to the WebView's normal touch
        // handling, so taps and scrolling still work.
        this.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    public HTMLAdWebview(Context context, AdState.AdStateRO adState) {
        this(context, null, adState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView(Context context, AttributeSet attrs) {
        // A transparent background lets the host layout show through wherever the creative draws
        // nothing.
        setBackgroundColor(Color.TRANSPARENT);

        final WebSettings settings = getSettings();

        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // Creatives rely on scripts, and the bridge works through URLs that scripts request, so
        // JavaScript has to stay on.
        settings.setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is a process-wide singleton, so this accepts cookies for every WebView in
        // the app, not only this one.
        cookieManager.setAcceptCookie(true);

        setScrollbarFadingEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        if (webViewClient == null) {
            webViewClient = new MediatorWebViewClient();
        }
        setWebViewClient(webViewClient);
        if (chromeClient == null) {
            chromeClient = new QuietWebChromeClient();
        }
        setWebChromeClient(chromeClient);

        setFocusable(true);

        // Each call to setupWebView registers the receiver again, so every registration needs a
        // matching cleanUp.
        registerDismissReceiver();

        // The bridge is created last, after the clients that forward URLs to it are installed; no
        // page has loaded yet at this point.
        jsBridge = new RFMJSSDKBridge(this);
    }

    private void registerDismissReceiver() {
        if (dismissReceiver == null) {
            dismissReceiver = new DismissReceiver();
        }
        // The action string must match the one DismissReceiver checks in onReceive, or dismissals
        // are ignored.
        getContext().registerReceiver(
                dismissReceiver,
                new IntentFilter("com.syrodex.sdk.rfmad.htmlbrowser.dismissed"));
    }

    /**
     * Loads the HTML creative into the webView
     * @param adResponse AdResponse object from which the creative resource is picked
     */
    protected void loadCreative(AdResponse adResponse, String requestUrl) {
        // A null adResponse loads nothing and raises no listener event. The markup is loaded with
        // a null base URL, so relative references resolve against about:blank and not against
        // requestUrl. The result reaches the listener later through
        // MediatorWebViewClient.onPageFinished or onReceivedError.
        if (adResponse != null) {
            String strData = adResponse.getCreativeCode().toString();
            if (strData != null) {
                loadDataWithBaseURL(null, strData, "text/html", "utf-8", null);
            }
        }
    }

    /**
     * Clean up method. Unregisters the receiver for the dismissal event of the
     * browser intent and closes the advertising info task.
     */
    protected void cleanUp() {

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when cleanUp runs twice; it is caught and logged so the rest of
        // the cleanup still runs.
        if (dismissReceiver != null) {
            try {
                getContext().unregisterReceiver(dismissReceiver);
            } catch(Exception e) {
                RFMLog.e("HTMLAdWebview", "error", "exception in unregisterReceiver:" + e.getLocalizedMessage());
            }
        }
        try {
            // Any failure here is swallowed so that the advertising task below is still closed.
            RFMMediatorUtils.clearWebViewMem();
        } catch(Exception rfmEx) { }

        // advertisingTask is only set by processGetDeviceInfo, so it stays null when the page
        // never asked for device info.
        if (advertisingTask != null) {
            advertisingTask.close();
        }
    }

    private class HTMLAdWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            return true;
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation to the requesting origin for this request only; the false third
            // argument means the choice is not remembered.
            callback.invoke(origin, true, false);
        }       
    }
    
    private class HTMLAdWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Checks run in order and the first match decides: about URLs load normally, tel opens
            // the dialer, bridge-marker URLs go to the bridge, app and video links open outside
            // the app, and http or https URLs open the in-app browser. Anything else is loaded
            // into this view.
            if(URLUtil.isAboutUrl(urlString)) {
                // Allow the webview to load about urls
                return false;
            } else if (urlString.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch(Exception e) {
                    RFMLog.e("HTMLAdWebview", "error", "exception in launching phone activity " + e.getLocalizedMessage());
                }
                return true;
            } else {
                // Requests to the RFM JS SDK are handled natively by the bridge
                if (urlString.contains("rfm_js.rfm.rubiconproject")) {
                    HTMLAdWebview.this.jsBridge.processRFMJSRequest(urlString);
                    return true;
                } else if (RFMMediatorUtils.isRequestSpecialAppLink(urlString)) {
                    launchActionViewForExitingAppWithUrl(urlString);
                    return true;
                } else if (RFMMediatorUtils.isRequestVideoLink(urlString)) {
                    launchActionViewForExitingAppWithUrl(urlString);
                    return true;
                } else if (RFMMediatorUtils.isRequestVideoLink(urlString)) {
                    launchActionViewForExitingAppWithUrl(urlString);
                    return true;
                } else if (isUrlRequestBannerClickForExternalUrl(urlString)) {
                    return processOpenCustURL(urlString);
                }
            }
            view.loadUrl(urlString);

            return false;
        }

        /**
         * Provided as a work-around when interceptRequest on the webview resourceFetch
         * is not available (Pre Honeycomb Android environments).
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            // On Honeycomb and later, shouldInterceptRequest already hands these URLs to the
            // bridge. The version check keeps the same command from being processed twice.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB &&
                    url.contains("rfm_js.rfm.rubiconproject")) {
                boolean commandStatus = HTMLAdWebview.this.jsBridge.processRFMJSRequest(url);
                if (commandStatus && RFMLog.canLogVerbose()) {
                    RFMLog.v(
                            "HTMLAdWebview",
                            "rfmjs",
                            "RFM_JS command executed");
                }
            }
        }

        /**
         * Inspects URL requests of resources within the HTML creative. We use this to intercept
         * calls to the RFM JavaScript SDK
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Bridge requests are answered by RFMJSSDKBridge.getWebResourceResponseForRFMJS
            // instead of the default handling. Every other URL goes through the superclass.
            if (url != null && url.contains("rfm_js.rfm.rubiconproject")) {
                boolean commandStatus = HTMLAdWebview.this.jsBridge.processRFMJSRequest(url);
                if (commandStatus && RFMLog.canLogVerbose()) {
                    RFMLog.v(
                        "HTMLAdWebview",
                        "rfmjs",
                        "RFM_JS command executed");
                }
                return RFMJSSDKBridge.getWebResourceResponseForRFMJS(url);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        private boolean isUrlRequestBannerClickForExternalUrl(String urlString) {
            boolean rvStatus = false;
            if (URLUtil.isHttpUrl(urlString) || URLUtil.isHttpsUrl(urlString)) {
                rvStatus = true;
            }
            return rvStatus;
        }

        private boolean processOpenCustURL(String urlString) {
            try {
                // will-display and displayed are only announced while the ad sits in a banner, and
                // they bracket startActivity.
                if (HTMLAdWebview.this.adState.isAdInBannerView()) {
                    if (HTMLAdWebview.this.listener != null) {
                        HTMLAdWebview.this.listener.onFullScreenAdWillDisplay(true);
                    }
                }
                Intent i = new Intent(getContext(), HTMLBrowserView.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("cust_url", urlString);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);

                if (HTMLAdWebview.this.adState.isAdInBannerView()) {
                    if (HTMLAdWebview.this.listener != null) {
                        HTMLAdWebview.this.listener.onFullScreenAdDisplayed(true);
                    }
                }

            } catch (Exception e) {
                if (RFMLog.canLogErr()) {
                    if (RFMLog.canLogErr()) {
                        RFMLog.e("HTMLAdWebview", "error", "error in launching activity " + e.getLocalizedMessage());
                    }
                }
            }
            // Returns true even when the launch fails, so the WebView never navigates to the
            // clicked URL itself.
            return true;
        }

        private void launchActionViewForExitingAppWithUrl(String urlString) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch(Exception e) {
                RFMLog.e("HTMLAdWebview", "error", "activity launch failed with exception " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        /**
         * Unlike MediatorWebViewClient, this client keeps no failure flag, so onPageFinished still
         * reports onAdLoaded after an error.
         */
        @Override
        public void onReceivedError(WebView view, int errCode, String description,
                String failingUrl) {
            // Filter error caused by server side rfm js implementation
            if(failingUrl.contains("rfm_js.rfm.rubiconproject")) {
                return;
            }
            if (HTMLAdWebview.this.listener != null) {
                HTMLAdWebview.this.listener.onAdLoadFailed(description);
            }
            super.onReceivedError(view, errCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (HTMLAdWebview.this.listener != null) {
                HTMLAdWebview.this.listener.onAdLoaded();
            }
            super.onPageFinished(view, url);
        }
    }

    private class MediatorWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            boolean handled;
            if (URLUtil.isAboutUrl(urlString)) {
                // Allow the webview to load about urls
                handled = false;
            } else {
                if (urlString.startsWith("tel:")) {
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call. FLAG_ACTIVITY_NEW_TASK is required because getContext() may not be an
                    // Activity.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getContext().startActivity(intent);
                    } catch(Exception e) {
                        RFMLog.e("HTMLAdWebview", "error", "exception in launching phone activity " + e.getLocalizedMessage());
                    }
                    // Returns true even if the dialer could not start, so the WebView never tries
                    // to load the tel: URL itself.
                    return true;
                }
                // Requests to the RFM JS SDK are handled natively by the bridge
                if (urlString.contains("rfm_js.rfm.rubiconproject")) {
                    // The bridge's success result is ignored here; the navigation is consumed
                    // either way.
                    HTMLAdWebview.this.jsBridge.processRFMJSRequest(urlString);
                    return true;
                }
                // The isRequestVideoLink branch below is never reached, because video links
                // already return here.
                if (RFMMediatorUtils.isRequestSpecialAppLink(urlString) || RFMMediatorUtils.isRequestVideoLink(urlString)) {
                    launchActionViewForExitingAppWithUrl(urlString);
                    return true;
                }
                if (RFMMediatorUtils.isRequestVideoLink(urlString)) {
                    launchActionViewForExitingAppWithUrl(urlString);
                    return true;
                }
                if (isUrlRequestBannerClickForExternalUrl(urlString)) {
                    handled = processOpenCustURL(urlString);
                } else {
                    // Loads the URL into this same view and returns handled false.
                    view.loadUrl(urlString);
                    handled = false;
                }
            }
            return handled;
        }

        /**
         * Provided as a work-around when interceptRequest on the webview resourceFetch
         * is not available (Pre Honeycomb Android environments).
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            // Runs only before Honeycomb, where shouldInterceptRequest is not available. Because
            // of the version check, newer devices never process a bridge URL in both callbacks.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB &&
                    url.contains("rfm_js.rfm.rubiconproject") &&
                    HTMLAdWebview.this.jsBridge.processRFMJSRequest(url) && RFMLog.canLogVerbose()) {
                RFMLog.v(
                        "HTMLAdWebview",
                        "rfmjs",
                        "RFM_JS command executed");
            }
        }

        /**
         * Inspects URL requests of resources within the HTML creative. We use this to intercept
         * calls to the RFM JavaScript SDK
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // WebView calls this on a background thread, so the bridge command runs off the UI
            // thread. The bridge's response is returned in place of the superclass default.
            if (url != null && url.contains("rfm_js.rfm.rubiconproject")) {
                if (HTMLAdWebview.this.jsBridge.processRFMJSRequest(url) && RFMLog.canLogVerbose()) {
                    RFMLog.v(
                        "HTMLAdWebview",
                        "rfmjs",
                        "RFM_JS command executed");
                }
                return RFMJSSDKBridge.getWebResourceResponseForRFMJS(url);
            }
            return super.shouldInterceptRequest(view, url);
        }

        private boolean isUrlRequestBannerClickForExternalUrl(String urlString) {
            boolean rvStatus = false;
            if (URLUtil.isHttpUrl(urlString) || URLUtil.isHttpsUrl(urlString)) {
                rvStatus = true;
            }
            return rvStatus;
        }

        /**
         * Uses the "cust_url" extra to pass the click target to HTMLBrowserView. SINGLE_TOP reuses
         * a browser that is already on top, and NEW_TASK allows launching from a context that is
         * not an Activity. Since startActivity returns before the browser appears,
         * onFullScreenAdDisplayed fires right after the launch request. Both callbacks are skipped
         * unless the ad is in a banner view.
         */
        private boolean processOpenCustURL(String urlString) {
            try {
                if (HTMLAdWebview.this.adState.isAdInBannerView() && HTMLAdWebview.this.listener != null) {
                    HTMLAdWebview.this.listener.onFullScreenAdWillDisplay(true);
                }
                Intent i = new Intent(getContext(), HTMLBrowserView.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("cust_url", urlString);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                if (HTMLAdWebview.this.adState.isAdInBannerView() && HTMLAdWebview.this.listener != null) {
                    HTMLAdWebview.this.listener.onFullScreenAdDisplayed(true);
                }
            } catch (Exception e) {
                if (RFMLog.canLogErr() && RFMLog.canLogErr()) {
                    RFMLog.e("HTMLAdWebview", "error", "error in launching activity " + e.getLocalizedMessage());
                }
            }
            // Always reports the URL as handled, even after a failed launch that was only logged.
            return true;
        }

        private void launchActionViewForExitingAppWithUrl(String urlString) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch(Exception e) {
                RFMLog.e("HTMLAdWebview", "error", "activity launch failed with exception " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reset on every page start, so a failure on an earlier load does not suppress
            // onAdLoaded for the next one.
            loadFailed = false;
        }

        /**
         * Set by onReceivedError and read by onPageFinished. A page that errors and then finishes
         * reports only onAdLoadFailed; a clean page reports only onAdLoaded.
         */
        private boolean loadFailed = false;

        @Override
        public void onReceivedError(WebView view, int errCode, String description,
                String failingUrl) {
            // Filter error caused by server side rfm js implementation
            if(failingUrl.contains("rfm_js.rfm.rubiconproject")) {
                // Errors on bridge-marker URLs are dropped before loadFailed is set, so a failing
                // bridge call does not turn a good load into a failure.
                return;
            }
            loadFailed = true;
            if (HTMLAdWebview.this.listener != null) {
                HTMLAdWebview.this.listener.onAdLoadFailed(description);
            }
            super.onReceivedError(view, errCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished also fires after an error, so the flag is what keeps a failed load
            // from being reported twice.
            if (!loadFailed && HTMLAdWebview.this.listener != null) {
                HTMLAdWebview.this.listener.onAdLoaded();
            }
            super.onPageFinished(view, url);
        }
    }

    @SuppressWarnings("unused")
    private class HTMLAdBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Same check as DismissReceiver: the action must match and the ad must be in its
            // landing view.
            if(
                "com.syrodex.sdk.rfmad.htmlbrowser.dismissed".equals(intent.getAction()) &&
                HTMLAdWebview.this.adState.isAdInLandingView()
            ) {
                if (HTMLAdWebview.this.listener != null) {
                    HTMLAdWebview.this.listener.onFullScreenAdWillDismiss(true);
                    HTMLAdWebview.this.listener.onFullScreenAdDismissed(true);
                }

            }
        }
    }

    /**
     * Returning true from onJsAlert and onConsoleMessage marks them as handled, so no dialog
     * appears and nothing goes to the default console output.
     */
    private class QuietWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Denies geolocation to every origin and does not remember the choice. This differs
            // from HTMLAdWebChromeClient, which grants it.
            callback.invoke(origin, false, false);
        }       
    }

    public HTMLAdWebViewListener getmHTMLAdWebViewListener() {
        return listener;
    }

    /**
     * Can be set at any time; events raised while it is null are lost, not queued.
     */
    public void setmHTMLAdWebViewListener(HTMLAdWebViewListener mHTMLAdWebViewListener) {
        this.listener = mHTMLAdWebViewListener;
    }

    public QuietWebChromeClient getmHTMLAdWebChromeClient() {
        return chromeClient;
    }

    public void setmHTMLAdWebChromeClient(QuietWebChromeClient mHTMLAdWebChromeClient) {
        this.chromeClient = mHTMLAdWebChromeClient;
    }

    public MediatorWebViewClient getmHTMLAdWebViewClient() {
        return webViewClient;
    }

    public void setmHTMLAdWebViewClient(MediatorWebViewClient mHTMLAdWebViewClient) {
        this.webViewClient = mHTMLAdWebViewClient;
    }

    /**
     * Registered in registerDismissReceiver. When the browser-dismissed broadcast arrives while
     * the ad is in its landing view, it reports will-dismiss and then dismissed, always in that
     * order and both with interruption true.
     */
    private class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(
                "com.syrodex.sdk.rfmad.htmlbrowser.dismissed".equals(intent.getAction()) &&
                adState.isAdInLandingView()
            ) {
                if (listener != null) {
                    listener.onFullScreenAdWillDismiss(true);
                    listener.onFullScreenAdDismissed(true);
                }
            }
        }
    }

    /**
     * Null until processGetDeviceInfo starts a task; cleanUp closes it if present.
     */
    protected GooglePlayServicesTask advertisingTask = null;

    @Override
    public boolean processGetDeviceInfo(HashMap<String, String> map){
        // Passes this view as the GooglePlayServiceHandler and ignores the incoming map. The
        // return value tells the caller only whether a task object was created.
        advertisingTask = GooglePlayServicesTask.fetchAdvertisingInfoAsTask(
                this, getContext(), "HTMLAdWebview");
        return (advertisingTask != null);
    }

    @Override
    public void sendAdvertisingInfo(HashMap<String, String> deviceParams, Context context,
        String TAG){
        // The bridge builds a script from deviceParams with an empty second argument, and loadUrl
        // runs it in the page. Failures are printed only when verbose logging is on.
        String devInfoScript = jsBridge.getDeviceInfoScript(deviceParams, "");
        try {
            loadUrl(devInfoScript) ;
        } catch (Exception e) {
            if(RFMLog.canLogVerbose()) {
                e.printStackTrace();
                RFMLog.v("HTMLAdWebview", "googleplayservices", "Errors while sendind device information to Webkit ") ;
            }
        }
    }
}
