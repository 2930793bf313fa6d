/*
 * Builds one JSON ad-issue report in memory: a root object holding flat string fields, plus a
 * nested "event" object and "creative" and "latency" arrays. The nested containers are created
 * once in initialize and put into the root, so the map-based setters that add to them change the
 * root report too. Every setter and getter catches its own exceptions and prints the stack trace
 * only when error logging is enabled, so a failure leaves the report as it was instead of
 * propagating. clear() discards everything and rebuilds empty containers.
 */
package com.syrodex.sdk.adissue;

import android.os.Build;

import com.syrodex.util.RFMLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdIssueData {

	/**
	 * Root report. getAdIssue hands out this same instance, so callers see later changes until
	 * clear replaces it.
	 */
	private JSONObject adIssue;
	private JSONObject event;
	private JSONArray latency;
	private JSONArray creatives;

	private final String trackerIdKey = "trackerId";
	private final String rfmAppIdKey = "rfmAppId";
	private final String revvCrIdKey = "revvCrId";
	private final String deviceIdKey = "deviceId";
	private final String deviceTypeKey = "deviceType";
	private final String rfmSdkReqKey = "rfmSDKReq";
	private final String revvRespKey = "revvResp";
	private final String reportTimeKey = "reportTime";
	private final String osKey = "os";
	private final String osVerKey = "osver";

	/**
	 * Read once when the class loads, from the running device's release string.
	 */
	final static String osVersion = Build.VERSION.RELEASE;

	public AdIssueData() {
		initialize();
	}

	/**
	 * The containers must exist before they are put into the root, because the root holds these
	 * same objects and later additions go through the fields.
	 */
	private void initialize() {
		adIssue = new JSONObject();
		event = new JSONObject();
		creatives = new JSONArray();
		latency = new JSONArray();
		try {
			adIssue.put("event", event);
			adIssue.put("creative", creatives);
			adIssue.put("latency", latency);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setTrackerId(String trackerId) {
		try {
			// With Android's JSONObject, putting a null value removes the key instead of storing
			// null, so a null argument here and in the other setters deletes the field.
			adIssue.put(trackerIdKey, trackerId);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public String getTrackerId() {
		try {
			// get throws when the key is absent, and the catch turns that into a null return, for
			// example before the manager's sendAdIssueData has set a tracker id.
			return adIssue.get(trackerIdKey).toString();
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}

		return null;
	}

	public void setRfmAppId(String rfmAppId) {
		try {
			adIssue.put(rfmAppIdKey, rfmAppId);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setRevvCrId(String revvCrId) {
		try {
			adIssue.put(revvCrIdKey, revvCrId);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setDeviceId(String deviceId) {
		try {
			adIssue.put(deviceIdKey, deviceId);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public String getDeviceId() {
		try {
			return adIssue.get(deviceIdKey).toString();
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}

		return null;
	}

	public String getRfmSdkReq() {
		try {
			String rfmSdkReq = null;

			// A missing key is checked for first, so absence returns null without an exception
			// being logged.
			if (adIssue.has(rfmSdkReqKey)) {
				rfmSdkReq = adIssue.getString(rfmSdkReqKey);
			}

			return rfmSdkReq;
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}

		return null;
	}

	public void setRfmSdkReq(String rfmSdkReq) {
		try {
			adIssue.put(rfmSdkReqKey, rfmSdkReq);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setRevvResp(String revvResp) {
		try {
			adIssue.put(revvRespKey, revvResp);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setReportTime(String reportTime) {
		try {
			adIssue.put(reportTimeKey, reportTime);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setOSName(String osName) {
		try {
			adIssue.put(osKey, osName);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setOSVerNumber(String OSVerNumber) {

		try {
			adIssue.put(osVerKey, OSVerNumber);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setDeviceType(String deviceType) {
		try {
			adIssue.put(deviceTypeKey, deviceType);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public JSONObject getAdIssue() {
		return adIssue;
	}

	public JSONObject getEvent() {
		return event;
	}

	/**
	 * Any key can be set here, including "event", "creative" or "latency". Setting one of those
	 * replaces the nested container in the root while the matching field still refers to the old
	 * one.
	 */
	public void setAdIssueObject(String key, String value) {
		try {
			adIssue.put(key, value);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	/**
	 * Nulls the fields, clears stored snapshots, then rebuilds. Objects previously returned by
	 * getAdIssue or getEvent keep their old contents and are no longer part of the report.
	 */
	public void clear() {
		adIssue = null;
		event = null;
		creatives = null;
		latency = null;

		SnapshotStore.clear();
		initialize();
	}

	/**
	 * Each call appends one new JSON object, copied from the map, to the creative array.
	 */
	public void setCreativeObject(Map<String, String> creativeObject) {

		try {
			JSONObject creative = new JSONObject();
			Set<Entry<String, String>> set = creativeObject.entrySet();
			Iterator<Entry<String, String>> iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> mentry = iterator.next();

				creative.put(mentry.getKey().toString(), mentry.getValue());
				// Removing through the iterator empties the caller's map while it is copied. The
				// map must therefore support removal, and it holds none of these entries
				// afterwards.
				iterator.remove();
			}

			creatives.put(creative);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public void setLatencyObject(Map<String, String> latencyObject) {

		try {
			JSONObject lat = new JSONObject();
			Set<Entry<String, String>> set = latencyObject.entrySet();
			Iterator<Entry<String, String>> iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> mentry = iterator.next();
				lat.put(mentry.getKey().toString(), mentry.getValue());
				iterator.remove();
			}
			latency.put(lat);
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

	public JSONArray getLatency() {
		return latency;
	}

	/**
	 * Unlike the creative and latency setters, entries are merged into the single event object, so
	 * a repeated key overwrites the earlier value. The map is emptied the same way.
	 */
	public void setEventObject(Map<String, String> eventObject) {
		try {
			Set<Entry<String, String>> set = eventObject.entrySet();
			Iterator<Entry<String, String>> iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> mentry = iterator.next();
				event.put(mentry.getKey().toString(), mentry.getValue());
				iterator.remove();
			}
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
		}
	}

}
