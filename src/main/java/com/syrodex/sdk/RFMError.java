package com.syrodex.sdk;

/**
 * Errors reported to the app through the video ad API.
 */
public enum RFMError {
	VAST_PARSE_ERROR,
	NO_RESPONSE_FROM_SERVER_ERROR
}
