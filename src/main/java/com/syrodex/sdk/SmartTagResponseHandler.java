package com.syrodex.sdk;

/**
 * Receives the resolved content of a SmartTag.
 */
public interface SmartTagResponseHandler {
	public void processSmartTag(String content, String apiType, String contentType);
}
