/*
 * Callbacks for when a forensics report submission starts and finishes.
 */
package com.syrodex.sdk.adissue;

public interface RFMAdForensicsStatusListener {
	public void rfmAdForensicsReportStarted();

	public void rfmAdForensicsReportCompleted(boolean success, String errorCode);
}
