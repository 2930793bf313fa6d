/*
 * Turns ad issue upload broadcasts into calls on an RFMIssueUploadListener. getIntentFilter
 * subscribes to three action names, which must match the strings AdIssueReporter broadcasts.
 * onReceive acts only when matchesIdentifier accepts the intent for the id passed to the
 * constructor, then maps each action to one listener method.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syrodex.util.RFMLog;

/**
 * Receives the ad issue upload progress that AdIssueReporter broadcasts under the ad issue
 * broadcast id and hands it to the upload listener.
 */
public class RFMIssueUploadProgressBroadcastReceiver extends BaseBroadcastReceiver {

	private final RFMIssueUploadListener listener;

	public RFMIssueUploadProgressBroadcastReceiver(RFMIssueUploadListener listener, long broadcastIdentifier) {
		super(broadcastIdentifier);
		this.listener = listener;
	}

	@Override
	public IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("on_ad_issue_upload_started");
		intentFilter.addAction("on_ad_issue_upload_success");
		intentFilter.addAction("on_ad_issue_upload_failure");
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null listener makes every broadcast a no-op.
		if (listener == null || !matchesIdentifier(intent)) {
			return;
		}
		String action = intent.getAction();
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMIssueUploadReceiver", "adIssue", "Received " + action);
		}
		// Any other action falls through with no callback.
		if ("on_ad_issue_upload_started".equals(action)) {
			listener.onIssueUploadStarted();
		} else if ("on_ad_issue_upload_success".equals(action)) {
			listener.onIssueUploadSuccess();
		} else if ("on_ad_issue_upload_failure".equals(action)) {
			listener.onIssueUploadFailed();
		}
	}
}
