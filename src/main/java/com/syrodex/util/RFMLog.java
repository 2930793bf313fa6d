/*
 * Gates Android log output behind one static level that starts at SILENT and changes only through
 * setRFMLogLevel. The helpers v, d, i and e put a source and a description into a small map,
 * render it with buildLogMessage as a JSON-like line prefixed "[RFMLog] ", and write it under the
 * RFMSDK tag. formatLog instead takes a map built by the caller and sends it through writeLog,
 * which picks the Log method from the level. Because the level is shared static state, a change
 * applies to every caller at once.
 */
package com.syrodex.util;

import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class performs RFM log related operations
 * 
 */
public class RFMLog {
	@Retention(RetentionPolicy.SOURCE)
	public @interface RFMLOG_LEVEL {
	}

	/**
	 * Levels are ordered so that a higher setting admits every lower one; with the level at INFO
	 * (3), ERR, WARN and INFO messages pass while DEBUG and VERBOSE are dropped.
	 */
	public static final int SILENT = 0;
	public static final int ERR = 1;
	public static final int WARN = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
    public static final int VERBOSE = 5;
	/**
	 * A message at level L is written only when L is at most this value, so at SILENT (0) nothing
	 * reaches Log.
	 */
	private static int currentLogLevel = SILENT;

	public static final String LOG_EVENT_ADREQUEST = "adRequest";
	public static final String LOG_EVENT_ADREQUESTSTATUS = "adRequestStatus";
	public static final String LOG_EVENT_ADEVENT = "adEvent";
	public static final String LOG_EVENT_AUTOREDITECT = "autoRedirectBlock";
	public static final String LOG_EVENT_ADQUALITY = "adQuality";
	public static final String LOG_EVENT_ADTRACKING = "adTracking";
	public static final String LOG_EVENT_BROWSER = "custombrowser";
	public static final String LOG_EVENT_CLEANUP = "cleanUp";
	public static final String LOG_EVENT_DEVICEINFO = "deviceInfo";
	public static final String LOG_EVENT_RFM = "rfm";
	public static final String LOG_EVENT_VAST = "vast";
	public static final String LOG_EVENT_NATIVE = "native";
	public static final String LOG_EVENT_MRAID_EVENT = "mraidEvent";
	public static final String LOG_EVENT_LOADURL = "loadurl";
	public static final String LOG_EVENT_REPORTING = "adReporting";
	public static final String LOG_EVENT_NETWORK = "network";
	public static final String LOG_EVENT_MRAIDSTATE = "mraidstate";
	public static final String LOG_EVENT_GOOGLEPLAY = "googleplayservices";
	public static final String LOG_EVENT_SMARTTAG = "smarttag";
	public static final String LOG_EVENT_STATCHANGE = "stateChange";
	public static final String LOG_EVENT_CACHE = "cache";
	public static final String LOG_EVENT_SOURCE = "src";
	public static final String LOG_EVENT_DESC = "desc";
	public static final String LOG_EVENT_ERROR = "error";
	public static final String LOG_EVENT_WEBCONSOLE = "webconsole";
	public static final String LOG_EVENT_WEBALERT = "webalert";
	public static final String LOG_EVENT_WEBPROMPT = "webprompt";
	public static final String LOG_EVENT_WEBCONFIRM = "webconfirm";
	public static final String LOG_EVENT_USERINTERACTION = "userinteraction";

	public static final String SDK_LOGTAG = "RFMSDK";

	public static boolean canLogErr() {
		return (currentLogLevel >= ERR);
	}

	public static boolean canLogInfo() {
		return (currentLogLevel >= INFO);
	}

	public static boolean canLogDebug() {
		return (currentLogLevel >= DEBUG);
	}

	public static boolean canLogVerbose() {
		return (currentLogLevel >= VERBOSE);
	}

	/**
	 * The level is checked before the map and string are built, so nothing is allocated when
	 * verbose output is off.
	 */
	public static void v(String c, String key, String value) {
		if (canLogVerbose()) {
			Log.v(SDK_LOGTAG, RFMLog.buildLogMessage(key,RFMLog.createLogMap(c, value)));
		}
	}

	public static void d(String c, String key, String value) {
		if (canLogDebug()) {
			Log.d(SDK_LOGTAG, RFMLog.buildLogMessage(key,RFMLog.createLogMap(c, value)));
		}
	}

	public static void i(String c, String key, String value) {
		if (canLogInfo()) {
			Log.i(SDK_LOGTAG, RFMLog.buildLogMessage(key,RFMLog.createLogMap(c, value)));
		}
	}

	public static void e(String c, String key, String value) {
		if (canLogErr()) {
			Log.e(SDK_LOGTAG, RFMLog.buildLogMessage(key,RFMLog.createLogMap(c, value)));
		}
	}

	/**
	 * errLevel is checked here before the message is built, and again inside writeLog.
	 */
	public static void formatLog(String tag, String event,	Map<String, String> data, int errLevel) {

		if (errLevel <= currentLogLevel) {
			writeLog(tag,RFMLog.buildLogMessage(event,data),errLevel);
		}
	}
	
	/**
	 * On success the map holds two entries, keyed "desc" and "src"; if a put throws, the map is
	 * returned with whatever entries were already added.
	 */
	private static Map<String,String> createLogMap(String src,String desc)
	{
		Map<String, String> logMap = new WeakHashMap<String,String>(2);
		try
		{
			logMap.put(LOG_EVENT_DESC, desc);
			logMap.put(LOG_EVENT_SOURCE, src);
		}
		catch(Exception ex){
			//Cannot do much, leaving the map empty
		}
		return logMap;
	}
	
	/**
	 * Example: event "cache" with data {desc: "hit"} gives [RFMLog]
	 * {"event":"cache","data":{"desc":"hit"}}. Entries come in the map's key iteration order, not
	 * insertion order, and a null value is appended as the text null.
	 */
	private static String buildLogMessage(String event,	Map<String, String> data)
	{
		StringBuffer sb = new StringBuffer();
		try{	
			sb.append("[RFMLog] ");
	
			if (event != null) {
				sb.append("{").append("\"event\"").append(":").append("\"").append(event).append("\",");
			}
	
			if (data != null && data.size() > 0) 
			{
				sb.append("\"data\":{");
				// True once an entry has been written, so a comma goes before every entry after
				// the first.
				boolean entryWritten = false;
	
				Set<String> keys = data.keySet();
				String value = null;
				for (String key : keys) {
	
					if (entryWritten) {
						sb.append(",");
					}
					value = data.get(key);
					sb.append("\"").append(key).append("\"").append(":")
							.append("\"").append(value).append("\"");
					entryWritten = true;
	
				}
				sb.append("}}");
			}
			return sb.toString();
		}
		catch(Exception ex){
			// Any exception discards the partial text, so callers receive an empty string rather
			// than a half-built message.
			sb = new StringBuffer();
			return sb.toString();
		}
	}

	protected static void writeLog(String tag, String msg, int errLevel) {

		if (errLevel <= currentLogLevel) {
			try 
			{
				// ERR, WARN and VERBOSE log under the caller's tag, while INFO, DEBUG and the
				// default case use SDK_LOGTAG. A negative errLevel always passes the check above
				// and lands in the default case, so it is logged at info.
				switch (errLevel) {
				case SILENT:
					// Do nothing
					break;
				case ERR:
					Log.e(tag, msg);
					break;
				case WARN:
					Log.w(tag, msg);
					break;
				case INFO:
					Log.i(SDK_LOGTAG, msg);
					break;
				case DEBUG:
					Log.d(SDK_LOGTAG, msg);
					break;
				case VERBOSE:
					Log.v(tag, msg);
					break;
				default:
					Log.i(SDK_LOGTAG, msg);
				}
			} catch (Exception ex) {
				// A failure inside Log is reported under the tag "RFMLog" at info, whatever the
				// current level is.
				Log.i("RFMLog", "RFM Logger is down, cannot formatLog "	+ ex.toString());
			}
		}
	}

	public static void setRFMLogLevel(int level) {
		
		// Only SILENT through VERBOSE (0 to 5) are accepted; any other value
		// resets the level to SILENT.
		if (level < SILENT || level > VERBOSE) 
		{
			Map<String, String> logMap = new WeakHashMap<String, String>();
			logMap.put("info",
					"RFM log level can be RFMLog.ERR / RFMLog.DEBUG / RFMLog.INFO");
			logMap.put("desc", "RFM log level cannot be set to " + level	+ ", log level defaulted to SILENT");
			logMap.put("type", "setloglevel");
			// This line prints only if the level is already INFO or higher, because the reset to
			// SILENT comes after it. The next line then writes the same message without checking
			// the level, so the rejection is logged at least once and sometimes twice.
			RFMLog.formatLog("RFMLog", "loglevel", logMap, INFO);
			Log.i(SDK_LOGTAG, buildLogMessage("loglevel", logMap));
			currentLogLevel = SILENT;
		} 
		else 
		{
			currentLogLevel = level;
		}
	}


}
