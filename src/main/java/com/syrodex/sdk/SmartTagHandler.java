/*
 * Runs an ad creative's HTML in an off-screen WebView and extracts the ad markup, API and content
 * type the page declares. processRevvSmartTag loads the creative and starts a three-second
 * timeout. When the page finishes, the WebView client injects a script that reads meta tags and
 * the ad element and calls back through the SMT_TAG_IFC bridge, which reaches
 * processSmartTagResponse through processJavaScript. That method moves to the handler's thread,
 * strips CDATA markers, passes the result to responseHandler, cancels the timeout and destroys the
 * WebView. The current WebView, the response text and the timeout pair are shared fields that each
 * new load overwrites.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrodex.util.RFMLog;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartTagHandler implements SmartTagJSCallback
{
	
	/**
	 * Response content retrieved from web-view content of SmartTag Message
	 */
	private String responseContent = "";
	
	
	/**
	 * Handler returning received response to calling object.
	 */
	private SmartTagResponseHandler responseHandler = null;
	
	/**
	 * Handler used to post the processing of the SmartTag response.
	 */
	Handler handler = new Handler();
	
	/**
	 * A new one is created on each load; cancelTimeout assumes processRevvSmartTag has already set
	 * it and timeoutRunnable.
	 */
	private Handler timeoutHandler;
	
	private Runnable timeoutRunnable;
	private final long timeoutMillis = 3000;
	
	/**
	 * The WebView of the load in progress; it is cleared once the response or the timeout destroys
	 * it.
	 */
	private WebView smartTagWebView;
	
	/**
	 * responseHandler may be null, in which case results are processed but delivered nowhere.
	 */
	public SmartTagHandler(SmartTagResponseHandler _smartTagResponseHandler)
	{
		responseHandler = _smartTagResponseHandler;
	}
	
	/**
	 * Does nothing for a null response. Each call builds a fresh WebView and replaces
	 * smartTagWebView, so a response releases only the latest load. getCreativeCode must be
	 * non-null because its text is loaded as the page.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void processRevvSmartTag(AdResponse adResponse, Context context) 
	{
		if(adResponse == null)
		{
			return;
		}
		
		// Create a new WebView object for processing Rev SmartTag HTML
		// content.
		final WebView webView = new WebView(context);
		smartTagWebView = webView;
		// Reset so that a failed CDATA strip leaves an empty string rather than the previous ad's
		// content.
		responseContent = "";
		
		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);

		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDatabaseEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		
		if (RFMLog.canLogVerbose() && (adResponse.getCreativeCode() != null) && RFMLog.canLogVerbose()) 
		{
			Map<String, String> arguments = new WeakHashMap<String, String>();
			arguments.put("type", "load smarttag");
			arguments.put("desc", adResponse.getCreativeCode().toString());
			RFMLog.formatLog("SmartTagHandler", "adRequestStatus", arguments, RFMLog.VERBOSE);
		}
		
		adResponse.setCreativeApi("rfm");
		
		// Add JavaScript interface through which the SmartTag content
		// reports back to this handler.
		webView.addJavascriptInterface(new SmartTagJavaScript(this), "SMT_TAG_IFC");
		
		// A single client instance is created lazily and reused by every WebView this handler
		// loads.
		if (null == webViewClient) {
			webViewClient = new SmartTagWebViewClient();
		}
		// To capture the JavaScript callbacks from WebView, we need to
		// register WebViewClient and WebChromeClient for
		// our WebView object
		webView.setWebViewClient(webViewClient);
		// Returning true tells WebView that the client has handled alerts and console messages, so
		// WebView neither shows a dialog nor logs them itself.
		webView.setWebChromeClient(new WebChromeClient() 
		{
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
			{
				return true;
			}
							
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) 
			{
				return true;
			}
		});
		
		// The creative markup is loaded as inline HTML, and its completion triggers onPageFinished
		// in SmartTagWebViewClient.
		webView.loadData(adResponse.getCreativeCode().toString(),"text/html","utf-8");
		
		timeoutHandler = new Handler();
		
	    timeoutRunnable = new Runnable() 
	    {
	        @Override
	        public void run() 
	        {
	        	if(RFMLog.canLogVerbose())
	        	{
	        		Map<String, String> arguments = new WeakHashMap<String, String>();
		            arguments.put("type", "load smarttag");
		            
		            arguments.put("desc", "timedout, no response within "+ timeoutMillis +" milliseconds");
		        	
		        	RFMLog.formatLog("SmartTagHandler","adRequestStatus", arguments, RFMLog.VERBOSE);
	        	}
	        	
	        	// On timeout loading stops and the WebView is released; responseHandler is not called.
	        	webView.stopLoading();
	        	// The field is cleared only if it still points at this WebView, so a timeout from
	        	// an older load does not drop a newer one.
	        	if (smartTagWebView == webView)
	        	{
	        		smartTagWebView = null;
	        	}
	        	webView.destroy();
	        }
	    };
	    
	    // The timeout runs on the thread that called processRevvSmartTag, three seconds after the
	    // load starts.
	    timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
	}
	
	
	SmartTagWebViewClient webViewClient;
	
	/**
	 * Removes the pending timeout runnable so it does not run stopLoading and destroy on a WebView
	 * the response has already released.
	 */
	private void cancelTimeout()
	{
		timeoutHandler.removeCallbacks(timeoutRunnable);
	}

	private class SmartTagWebChromeClient extends WebViewClient 
	{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			try 
			{
				Uri uri = Uri.parse(url);
				if ("rtb".equals(uri.getScheme())) 
				{
					return true;
				}
			} 
			catch (NullPointerException e) 
			{
				if(RFMLog.canLogErr())
				{
					Map<String, String> arguments = new WeakHashMap<String, String>();

					arguments.put("type", "load smarttag");
					arguments.put("error", e.toString());

					RFMLog.formatLog("SmartTagHandler","error", arguments, RFMLog.ERR);
				}
			}

			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) 
		{
			if(RFMLog.canLogErr())
			{
				Map<String, String> arguments = new WeakHashMap<String, String>();

				arguments.put("type", "load smarttag");
				arguments.put("error", description);

				RFMLog.formatLog("SmartTagHandler","error", arguments, RFMLog.ERR);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{

		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			if ((view == null) || (url == null)) 
			{
				return;
			}

			// Intercept the smart tag creative type from view using JS
			// and invoke Interface
			try 
			{
				StringBuilder jsToCheckRTB = new StringBuilder();
				jsToCheckRTB.append("javascript:if(window['SMT_TAG_IFC'] != undefined )")
					.append("{  var rtbcapi = null;\tvar rtbAd = null;var cType = null;")
					.append("if( document.getElementsByName('rtbcapi')[0]){")
					.append("rtbcapi=document.getElementsByName('rtbcapi')[0].getAttribute('content');")
					.append("window.SMT_TAG_IFC.logMessage('printing rtbcapi '+rtbcapi);")
					.append("if(document.getElementsByName('cTyp')[0])")
					.append("{cType =document.getElementsByName('cTyp')[0].getAttribute('content');}")
					.append("if(document.getElementById('rtbad')){")
					.append("rtbAd = document.getElementById('rtbad').outerHTML;window.SMT_TAG_IFC.logMessage('case 1=');")
					.append("}else if (document.getElementById('jsonContent')){")
					.append("rtbAd = document.getElementById('jsonContent').innerHTML;window.SMT_TAG_IFC.logMessage('case 2='+rtbAd);}}")
					.append("window.SMT_TAG_IFC.logMessage(rtbAd);")
					.append("window.SMT_TAG_IFC.logMessage('end of content');")
					.append("window.SMT_TAG_IFC.getSmartTagContent(rtbAd,rtbcapi,cType);}");
				view.loadUrl(jsToCheckRTB.toString());
				view.removeAllViews();
				
			} catch (Exception exception) 
			{
				if (RFMLog.canLogVerbose()) 
				{
					exception.printStackTrace();
				}

				// Report an empty result on failure
				processSmartTagResponse(null, null, null);
			}
		}
	}

	/**
	 * Keeps navigation inside the WebView except for rtb: links, and runs the extraction script
	 * when a page finishes loading.
	 */
	private class SmartTagWebViewClient extends WebViewClient 
	{
		
		/**
		 * Returning true stops the WebView from navigating to rtb: URLs; any other URL, or a null
		 * that makes Uri.parse throw, returns false and loads normally.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			try 
			{
				Uri uri = Uri.parse(url);
				if ("rtb".equals(uri.getScheme())) 
				{
					return true;
				}
			} 
			catch (NullPointerException e) 
			{
				if(RFMLog.canLogErr())
				{
					Map<String, String> arguments = new WeakHashMap<String, String>();

					arguments.put("type", "load smarttag");
					arguments.put("error", e.toString());

					RFMLog.formatLog("SmartTagHandler","error", arguments, RFMLog.ERR);
				}
			}

			return false;
		}

		/**
		 * Load errors are only logged here; this callback reports no result of its own.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) 
		{
			if(RFMLog.canLogErr())
			{
				Map<String, String> arguments = new WeakHashMap<String, String>();

				arguments.put("type", "load smarttag");
				arguments.put("error", description);

				RFMLog.formatLog("SmartTagHandler","error", arguments, RFMLog.ERR);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{

		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// A null view or url ends the callback without reporting, which leaves the timeout to
			// release the WebView.
			if ((view == null) || (url == null)) 
			{
				return;
			}

			// Intercept the smart tag creative type from view using JS
			// and invoke Interface
			try 
			{
				// The script runs only if the SMT_TAG_IFC bridge is present. It reads the content
				// of the meta named rtbcapi and, only when that meta exists, the cTyp meta and the
				// ad markup: the outerHTML of element rtbad, or else the innerHTML of element
				// jsonContent. getSmartTagContent is called either way, so a page without the
				// rtbcapi meta reports three nulls.
				StringBuilder jsToCheckRTB = new StringBuilder();
				jsToCheckRTB.append("javascript:if(window['SMT_TAG_IFC'] != undefined )")
					.append("{  var rtbcapi = null;\tvar rtbAd = null;var cType = null;")
					.append("if( document.getElementsByName('rtbcapi')[0]){")
					.append("rtbcapi=document.getElementsByName('rtbcapi')[0].getAttribute('content');")
					.append("window.SMT_TAG_IFC.logMessage('printing rtbcapi '+rtbcapi);")
					.append("if(document.getElementsByName('cTyp')[0])")
					.append("{cType =document.getElementsByName('cTyp')[0].getAttribute('content');}")
					.append("if(document.getElementById('rtbad')){")
					.append("rtbAd = document.getElementById('rtbad').outerHTML;window.SMT_TAG_IFC.logMessage('case 1=');")
					.append("}else if (document.getElementById('jsonContent')){")
					.append("rtbAd = document.getElementById('jsonContent').innerHTML;window.SMT_TAG_IFC.logMessage('case 2='+rtbAd);}}")
					.append("window.SMT_TAG_IFC.logMessage(rtbAd);")
					.append("window.SMT_TAG_IFC.logMessage('end of content');")
					.append("window.SMT_TAG_IFC.getSmartTagContent(rtbAd,rtbcapi,cType);}");
				// Passing the script as a javascript: URL evaluates it in the loaded page; the
				// bridge call then arrives on a WebView background thread.
				view.loadUrl(jsToCheckRTB.toString());
				view.removeAllViews();
				
			} catch (Exception exception) 
			{
				if (RFMLog.canLogVerbose()) 
				{
					exception.printStackTrace();
				}

				// Report an empty result on failure
				processSmartTagResponse(null, null, null);
			}
		}
	}
	

	/**
	 * Method Process response from SmartTag WebView control.
	 * 
	 * @param htmlBody
	 *            - String representing response received from SmartTag
	 *            WebControl
	 * @param apiType
	 *            - String representing API type in response
	 * @param contentType
	 *            - String representing content type in response
	 */
	@JavascriptInterface
	private void processSmartTagResponse(final String htmlBody, final String apiType, final String contentType) 
	{
		if (RFMLog.canLogVerbose()) 
		{
			Map<String, String> arguments = new WeakHashMap<String, String>();
			arguments.put("type", "load smarttag");
			arguments.put("api", apiType);
			arguments.put("cType", contentType);
			arguments.put("htmlBody", htmlBody);

			RFMLog.formatLog("SmartTagHandler","adRequestStatus", arguments, RFMLog.VERBOSE);

		}

		// Posted to handler so that delivery, the timeout cancel and the WebView destroy run on
		// the handler's thread rather than the JavaScript bridge thread, since a WebView must be
		// used from its own thread.
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (null != htmlBody) 
				{
					try 
					{
						String patternString = "(/\\*<!\\[(CDATA)\\[)|(/\\*<!--\\[(CDATA)\\[)|(<!\\[(CDATA)\\[)|" +
								"(<!--\\[(CDATA)\\[)|(\\]\\]>\\*/)|(\\]\\]-->\\*/)|(\\]\\]>)|(\\]\\]-->)";

						Pattern pattern = Pattern.compile(patternString);
						Matcher matcher = pattern.matcher(htmlBody);
						responseContent = matcher.replaceAll("");
					}
					catch (Exception exception) 
					{
						// If stripping throws, responseContent keeps its earlier value and is
						// still delivered below.
						if(RFMLog.canLogErr())
						{
							Map<String, String> map = new WeakHashMap<String, String>();

							map.put("type", "process smarttag");
							map.put("error", exception.toString());

							RFMLog.formatLog("SmartTagHandler", "error", map, RFMLog.ERR);
						}
					}
				} 
				else 
				{
					// No content received, so return null
					responseContent = null;
				}
				// apiType and contentType are passed on unchanged and may be null.
				if (null != responseHandler) 
				{
					responseHandler.processSmartTag(responseContent, apiType,contentType);
				}
				
				// Cleanup follows delivery: the timeout is cancelled and the current WebView
				// destroyed, whether or not a handler received the result.
				cancelTimeout();
				if (null != smartTagWebView)
				{
					smartTagWebView.destroy();
					smartTagWebView = null;
				}
			}
		});
	}

	/**
	 * Entry point for the SmartTagJavaScript bridge; it forwards the page's values unchanged.
	 */
	@Override
	public void processJavaScript(String htmlBody, String apiType, String contentType)
	{
		processSmartTagResponse(htmlBody, apiType, contentType);
	}
}
