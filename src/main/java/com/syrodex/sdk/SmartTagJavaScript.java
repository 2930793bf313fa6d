package com.syrodex.sdk;

import android.webkit.JavascriptInterface;

import com.syrodex.util.RFMLog;

public class SmartTagJavaScript
{

	/**
	 * Callback receiving the SmartTag content.
	 */
	private SmartTagJSCallback jsCallback = null;
	

	public SmartTagJavaScript(SmartTagJSCallback _smartTagJavaScriptHandler)
	
	{
		jsCallback = _smartTagJavaScriptHandler;
	}
	
	/**
	 * Method logs message received from SmartTag console with "V" (Verbose) logging level.
	 * 
	 * @param logMsgStr - String representing message received from SmartTag WebView control.
	 */
	@JavascriptInterface
	public void logMessage(String logMsgStr) 
	{
		if (RFMLog.canLogVerbose() && (null != logMsgStr)) 
		{
			RFMLog.v("SmartTagJavascriptInterface", "jsinterfacelog", logMsgStr);
		}
	}
	
	/**
	 * Method processes response from SmartTag WebView control.
	 * 
	 * @param html - String representing html content of SmartTag response.
	 * @param api - String representing API type.
	 * @param cType - String representing content type.
	 */
	@JavascriptInterface
	public void getSmartTagContent(String html, String api, String cType) 
	{
		// Without a callback the response is dropped. Any argument may be null when the page lacks
		// the expected markers.
		if (null != jsCallback) 
		{
			jsCallback.processJavaScript(html, api, cType);
		}
	}
}
