package com.syrodex.sdk.vast;

import android.os.AsyncTask;

import com.syrodex.sdk.vast.elements.VAST;
import com.syrodex.util.RFMLog;

/**
 * This class handles parsing of a vast xml in the background if called
 */

public class VASTXMLParsingTask extends AsyncTask<String, Void, VAST> {
	private final String logTag = "VASTXMLParsingTask";
	private VASTXMLHandler.VASTXMLParserListener parserListener;
	private String errorMsg = null;

	/**
	 * With a null listener, the outcome is only logged.
	 */
	public VASTXMLParsingTask(VASTXMLHandler.VASTXMLParserListener parserListener) {
		this.parserListener = parserListener;
	}

	@Override
	protected VAST doInBackground(String... params) {
		// execute fetch process in background
		return parseVast(params);
	}

	@Override
	protected void onPostExecute(VAST vast) {
		// a signal to VASTXMLHandler a parsing of VAST xml is completed
		deliverResult(vast);
	}

	/**
	 * The XML is expected at index 0. Any exception, including an empty array, yields null and
	 * keeps its message for deliverResult.
	 */
	protected VAST parseVast(String... xmlData) {
		VAST vast = null;
		try {
			vast = new VAST(xmlData[0]);
		} catch (Exception e) { //All errors must be caught as VAST parser listener must report an error or report success
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			errorMsg = e.getLocalizedMessage();
		}
		return vast;
	}

	/**
	 * When a listener is set, exactly one of onSuccess or onError fires. onError receives null if
	 * the exception had no message.
	 */
	protected void deliverResult(VAST vast) {
		if (vast != null) {
			if (parserListener != null) {
				parserListener.onSuccess(vast);
			} else {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "cache", "Successfully parsed VAST data");
				}
			}
		} else {
			if (parserListener != null) {
				parserListener.onError(errorMsg);
			} else {
				if (RFMLog.canLogDebug()) {
					RFMLog.d(logTag, "cache", "Failed to parse VAST xml, error: " + errorMsg);
				}
			}
		}
	}
}
