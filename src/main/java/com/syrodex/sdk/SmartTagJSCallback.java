package com.syrodex.sdk;

/**
 * Receives the content that a SmartTag page hands to its JavaScript interface.
 */
public interface SmartTagJSCallback {
	public void processJavaScript(String html, String api, String contentType);
}
