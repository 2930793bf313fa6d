package com.syrodex.sdk;

/**
 * Callback shared by every ad listener: tells whether an ad request was sent.
 */
public interface RFMAdListener {

	/**
	 * @param requestUrlOrError - The request URL on success, the reason for a denial otherwise.
	 * @param success - Whether the request was sent.
	 */
	public void onAdRequested(String requestUrlOrError, boolean success);
}
