package com.syrodex.sdk;

/**
 * Thrown when an ad operation is not allowed for the current request.
 */
public class RFMException extends Exception {

	public static final String defaultErrorMessage = "Ad request is neither cacheable nor interstitial";
	public static final int defaultErrorCode = 1;

	private final int errorCode;

	public RFMException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
