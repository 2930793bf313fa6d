/*
 * Collects ad-issue forensics data for one ad into an AdIssueData and submits it through an
 * AdIssueReporter. Callers feed it request and response details, typed report fragments and
 * creative entries through the overloaded collectAdIssueData, and may capture a screenshot of the
 * ad. They then call sendAdIssueData, which fills in derived fields such as the tracker id before
 * handing the data to the reporter. Collected data stays across sends until clearAdIssueData is
 * called.
 */
package com.syrodex.sdk.adissue;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdIssueManager {

	public enum REPORT_TYPE {
		RFM_SDK_REQ, REVV_RESP, RFM_SERVER_LATENCY, CREATIVE_LATENCY, SMARTTAG_LATENCY, SMARTTAG_CREATIVE_CODE, RFM_CREATIVE_CODE, USER_REPORTED_EVENT, AUTO_REPORTED_EVENT
	};

	private final String logTag = "AdIssueManager";

	private AdIssueReporter	reporter;
	private Context         context;
	private AdIssueData		adIssueData;

	/**
	 * The listener, full-screen flag and receiver id are passed unchanged to the reporter. Only
	 * the context is kept here, for device-id lookup and snapshots.
	 */
	public AdIssueManager(Context context, RFMAdForensicsStatusListener mListener, boolean isFullScreen, long adIssueBCReceiverId) {

		this.context = context;
		adIssueData = new AdIssueData();
		reporter = new AdIssueReporter(context, mListener, isFullScreen,  adIssueBCReceiverId);
	}

	/**
	 * Fills the fixed identity fields. reportTime is the current time in milliseconds since the
	 * epoch, as a decimal string.
	 */
	public void collectAdIssueData(RFMAdRequest rfmAdRequest, AdResponse rfmAdResponse) {

		adIssueData.setRfmAppId(rfmAdRequest.getRFMAppId());

		adIssueData.setRevvCrId(parseCreativeId(rfmAdResponse));

		adIssueData.setDeviceId(findDeviceId(rfmAdRequest));
		adIssueData.setDeviceType("4");
		adIssueData.setReportTime(Long.toString(System.currentTimeMillis()));
		adIssueData.setOSName("Android");
		adIssueData.setOSVerNumber(AdIssueData.osVersion);
	}

	/**
	 * Latency and creative types each append a new {"typ","val"} entry, whereas the two event
	 * types merge into the single event object, so the later call wins on each key.
	 * SMARTTAG_LATENCY and SMARTTAG_CREATIVE_CODE reach default and are ignored.
	 */
	public void collectAdIssueData(REPORT_TYPE reportType, String data) {

		switch (reportType) {
		case RFM_SDK_REQ:
			adIssueData.setRfmSdkReq(data);
			break;
		case REVV_RESP:
			adIssueData.setRevvResp(data);
			break;
		case RFM_SERVER_LATENCY: {
			HashMap<String, String> lat = new HashMap<String, String>();
			lat.put("typ", "rfmServer");
			lat.put("val", data);
			adIssueData.setLatencyObject(lat);
			break;
		}
		case CREATIVE_LATENCY: {
			HashMap<String, String> lat = new HashMap<String, String>();
			lat.put("typ", "creative");
			lat.put("val", data);
			adIssueData.setLatencyObject(lat);

			break;
		}
		case RFM_CREATIVE_CODE: {
			HashMap<String, String> cr = new HashMap<String, String>();
			cr.put("typ", "rfm");
			cr.put("val", data);
			adIssueData.setCreativeObject(cr);
			break;
		}
		case USER_REPORTED_EVENT: {

			HashMap<String, String> event = new HashMap<String, String>();
			event.put("eventTyp", "AQ Issue");
			event.put("eventSubTyp", "User Reported");
			event.put("comments", (data == null) ? "" : data);
			adIssueData.setEventObject(event);
			break;
		}
		case AUTO_REPORTED_EVENT: {

			HashMap<String, String> event = new HashMap<String, String>();
			event.put("eventTyp", "AQ Issue");
			event.put("eventSubTyp", "Auto Redirect");
			event.put("comments", (data == null) ? "" : data);
			adIssueData.setEventObject(event);
			break;
		}
		default:
			break;
		}
	}

	public String getAdIssueRequest() {
		return adIssueData.getRfmSdkReq();
	}

	/**
	 * Same shape as the RFM_CREATIVE_CODE case but with a caller-chosen type: ("x", "y") appends
	 * {"typ":"x","val":"y"}.
	 */
	public void collectAdIssueData(String key, String value) {

		Map<String, String> creative = new HashMap<String, String>();
		creative.put("typ", key);
		creative.put("val", value);
		adIssueData.setCreativeObject(creative);
	}

	public void captureSnapshot(ViewGroup container, AdState.AdStateRO adState) {

		if (adState.isAdInterstitial())
			SnapshotStore.captureSnapshot(container, "interstitial.png");
		else if (adState.isAdInBannerView())
			SnapshotStore.captureSnapshot(container, "banner.png");
		else if (adState.isAdInLandingView()) {
			// In the landing-view case the passed container is ignored and the window's root view
			// is captured instead. This needs context to be an Activity, or the cast throws.
			container = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
			SnapshotStore.captureSnapshot(container, "fullscreen.png");
		} else
			SnapshotStore.captureSnapshot(container, "banner.png");
	}

	/**
	 * Latency is summed first. The tracker id is then derived from the device id set by the
	 * request overload; without one, the text "null" goes into the hash input. A default event is
	 * added next, and only then is the data submitted.
	 */
	public void sendAdIssueData() {

		sumLatency();

		adIssueData.setTrackerId(generateTrackerId(adIssueData.getDeviceId()));

		JSONObject eventJSON = adIssueData.getEvent();

		// If no event was collected, a user-reported event with empty comments is filled in, so
		// the submitted report carries one.
		if (eventJSON != null && eventJSON.length() == 0)
			collectAdIssueData(REPORT_TYPE.USER_REPORTED_EVENT, "");

		reporter.submitReport(adIssueData);
	}

	public void setForensicServer(String serverName) {
		reporter.setServerUrl(serverName);
	}

	public void clearAdIssueData() {
		adIssueData.clear();
	}

	// The summed latency is computed but not added to the report.
	private void sumLatency() {
		try {
			JSONArray lat = adIssueData.getLatency();

			long latency = 0;
			boolean hastotal = false;
			// An entry typed "total" is left out of the sum. A non-numeric val makes parseLong
			// throw, which ends the loop through the catch.
			for (int i = 0; i < lat.length(); i++) {
				JSONObject obj = lat.getJSONObject(i);
				String val = obj.getString("val");
				String typ = obj.getString("typ");

				if (typ != null && typ.equals("total"))
					hastotal = true;
				else if (val != null)
					latency += Long.parseLong(val);
			}
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	private String generateTrackerId(String deviceid)
	{
		// Example: device id "abc" at time T gives "abc_T_and". Its String.hashCode, which may be
		// negative, is joined with a random four-digit number, such as "-91234567_4821", and the
		// timestamp makes repeated calls for one device differ.
		deviceid = deviceid +"_"+System.currentTimeMillis() +"_and";

		String trackerIdHash = deviceid.hashCode() +"_"+randomNumberInRange();
		 if (RFMLog.canLogVerbose())
			RFMLog.v(logTag, "adissuemanager", "generateTrackerId  trackerIdHash : " + trackerIdHash);

		return trackerIdHash;
	}

	private String findDeviceId(RFMAdRequest rfmAdRequest)
	{
		List<Pair<String, String>> adInfoList = (List) rfmAdRequest.getAdInfoAsParams();
		String udidString = "udid";
		String deviceId = null;

		// Scans every pair, so if "udid" appears more than once the last value wins. With no match
		// it falls back to RFMUtils.fetchDeviceId.
		for(Pair<String, String> values : adInfoList)
		{
			String key = values.first.toString();
			String value = values.second.toString();

			if(key.equals(udidString))
			{
				deviceId = value;
			}
		}

		if(deviceId == null)
		{
			deviceId = RFMUtils.fetchDeviceId(context);	
		}

		return deviceId;
	}

	/**
	 * Returns the id after the first marker found, checking the markers in this order. It returns
	 * "" when no marker matches or the end delimiter is missing, because indexOf then returns -1
	 * and fails the endIndex >= startIndex check.
	 */
	private String parseCreativeId(AdResponse rfmAdResponse)
	{
		String rubiconCreativeString = "window.rubicon_creative =";
		String revvCreativeString = "crId =";
		String chocolateCreativeString = "creative_id";

		String creativeResponseString = rfmAdResponse.getCreativeCode().toString();

		String creativeIdString = "";

		if(creativeResponseString.contains(rubiconCreativeString))
		{
			// The offset skips the 25-character marker plus two more characters. The end is five
			// characters before the next "." after that point.
			int startIndex = creativeResponseString.indexOf(rubiconCreativeString) + 27;
			int endIndex   = creativeResponseString.indexOf(".", startIndex) - 5 ;

			if (endIndex >= startIndex)
				creativeIdString = creativeResponseString.substring(startIndex, endIndex);
		}
		else if(creativeResponseString.contains(revvCreativeString))
		{
			// Skips the 6-character marker plus two characters. For "crId = 'ab12';" the start is
			// 8 (the 'a') and the end is the closing quote at 12, giving "ab12".
			int startIndex = creativeResponseString.indexOf(revvCreativeString) + 8;
			int endIndex   = creativeResponseString.indexOf("'", startIndex);

			if (endIndex >= startIndex)
				creativeIdString = creativeResponseString.substring(startIndex, endIndex);

		}
		else if(creativeResponseString.contains(chocolateCreativeString))
		{
			// Skips the 11-character key plus two characters and reads up to the next comma.
			int startIndex = creativeResponseString.indexOf(chocolateCreativeString) + 13;
			int endIndex   = creativeResponseString.indexOf(",", startIndex);

			if (endIndex >= startIndex)
				creativeIdString = creativeResponseString.substring(startIndex, endIndex);

		}

		if (RFMLog.canLogVerbose()) {
			RFMLog.v(logTag, "adReporting", "parseResponseForCreativeId from response : " + rfmAdResponse.getCreativeCode());
			RFMLog.v(logTag, "adReporting", "parseResponseForCreativeId creativeIdString : " + creativeIdString);
		}

		return creativeIdString;
	}

	private int randomNumberInRange()
	{
		int min = 1000;
		int max = 9999;
		Random random = new Random();
		// nextInt(9000) yields 0 to 8999, so adding 1000 gives 1000 to 9999 inclusive.
		return random.nextInt(max - min + 1) + min;
	}
}
