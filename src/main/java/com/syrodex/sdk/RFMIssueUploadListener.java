package com.syrodex.sdk;

/**
 * Notified of the progress of an ad issue report upload, as AdIssueReporter broadcasts it.
 */
public interface RFMIssueUploadListener {
	public void onIssueUploadStarted();

	public void onIssueUploadSuccess();

	public void onIssueUploadFailed();
}
