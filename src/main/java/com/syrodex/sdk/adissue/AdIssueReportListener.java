package com.syrodex.sdk.adissue;

/**
 * Interface which receives callback about upload process
 */
public interface AdIssueReportListener {

	/**
	 * Callback when upload data process is started
	 */
	public void uploadDataStarted();

	/**
	 * Callback when upload data process is ended
	 * @param success - if data is uploaded successfully
	 * @param description - description
	 */
	public void uploadDataEnded(boolean success, String description);
}
