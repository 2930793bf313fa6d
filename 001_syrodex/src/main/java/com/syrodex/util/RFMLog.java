/*
 * Writes SDK messages to the Android log under a single threshold held in logLevel, which starts
 * at VERBOSE and is changed only by setRFMLogLevel. Each entry point compares its level with that
 * threshold before any formatting. It then builds a JSON-like text from an event name and a small
 * string map and hands it to Log. The v, d, i and e helpers always use the RFMSDK tag and a map of
 * description and source. formatLog takes any map and goes through writeLog, which picks the tag
 * per level.
 */
package com.syrodex.util;

import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class RFMLog 
{

	/**
	 * Levels are compared numerically: a message passes when its level is at or below logLevel, so
	 * a threshold of SILENT (0) turns off the v, d, i and e helpers.
	 */
	public static final int SILENT = 0;
	public static final int ERR = 1;
	public static final int WARN = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
	public static final int VERBOSE= 5;

	//change level depending on how you want to view logs:
	private static int logLevel = VERBOSE;

	/**
	 * Source retention means the annotation is dropped at compile time and leaves nothing in the
	 * class file.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface RFMLOG_LEVEL {

	}
	/**
	 * There is no WARN check here; WARN output is reachable only through formatLog or writeLog.
	 */
	public static boolean canLogErr(){
		return logLevel>=ERR;
	}
	public static boolean canLogInfo(){
		return logLevel>=INFO;
	}
	public static boolean canLogDebug(){
		return logLevel>=DEBUG;
	}
	public static boolean canLogVerbose(){
		return logLevel>=VERBOSE;
	}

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
	public static final String LOG_EVENT_SMARTTAG= "smarttag";
	public static final String LOG_EVENT_STATCHANGE = "stateChange";
	public static final String LOG_EVENT_CACHE = "cache";
	// log keys
	public static final String LOG_EVENT_SOURCE = "src";
	public static final String LOG_EVENT_DESC = "desc";
	public static final String LOG_EVENT_ERROR = "error";
	public static final String LOG_EVENT_WEBCONSOLE = "webconsole";
	public static final String LOG_EVENT_WEBALERT = "webalert";
	public static final String LOG_EVENT_WEBPROMPT = "webprompt";
	public static final String LOG_EVENT_WEBCONFIRM = "webconfirm";
	public static final String LOG_EVENT_USERINTERACTION = "userinteraction";
	/**
	 * Tag used by the v, d, i and e helpers, and by writeLog for INFO, DEBUG and unlisted levels.
	 */
	public static final String SDK_LOGTAG = "RFMSDK";


	/**
	 * The level check comes first, so a suppressed message costs no map or string building.
	 */
	public static void v(String moduleName, String event,  String logDesc){
		if(canLogVerbose()){
			Log.v(SDK_LOGTAG,formatMessage(event, createLogMap(moduleName, logDesc)));
		}
	}
	public static void d(String moduleName, String event, String logDesc){
		if(canLogDebug()){
			Log.d(SDK_LOGTAG,formatMessage(event, createLogMap(moduleName, logDesc)));
		}
	}
	public static void i(String moduleName, String event, String logDesc){
		if(canLogInfo()){
			Log.i(SDK_LOGTAG,formatMessage(event, createLogMap(moduleName, logDesc)));
		}
	}
	public static void e(String moduleName, String event, String logDesc){
		if(canLogErr()){
			Log.e(SDK_LOGTAG,formatMessage(event, createLogMap(moduleName, logDesc)));
		}
	}
	/**
	 * This early return repeats writeLog's check so the message is not formatted when it would be
	 * dropped; for example, level DEBUG (4) under threshold INFO (3) returns here.
	 */
	public static void formatLog(String module, String event, Map<String, String> logMode, int level){
		if(level>logLevel){
			return;
		}
		String logMsg = formatMessage(event, logMode);
		writeLog(module,logMsg, level);

	}

	/**
	 * A null description or source is stored as a null value and later appended as the text null.
	 */
	private static Map<String, String> createLogMap(String src, String desc){
		Map<String, String> logInfo = null;
		logInfo = new WeakHashMap<String, String>(2);
		try{
			logInfo.put(LOG_EVENT_DESC, desc);
			logInfo.put(LOG_EVENT_SOURCE, src);

		}catch(Exception e){}

		return logInfo;

	}

	/**
	 * For event cache, desc x and src M the result is [RFMLog] {"event":"cache","data":{...}} with
	 * the two pairs in the map's iteration order. Any exception yields an empty string instead.
	 */
	private static String formatMessage(String event, Map<String, String> logInfo){
		StringBuffer logMsg = null;
		try{
			logMsg = new StringBuffer();
			logMsg.append("[RFMLog] ");
			if(event!=null){
				logMsg.append("{").append("\"event\"").append(":").append("\"").append(event).append("\",");
			}
			if(logInfo!=null && logInfo.size()>0){
				logMsg.append("\"data\"").append(":").append("{");
				// i counts the pairs written so far, so a comma goes before every pair except the
				// first.
				int i = 0;
				for(String key:logInfo.keySet()){
					if(i>0){
						logMsg.append(",");
					}
					String val = logInfo.get(key);
					logMsg.append("\"").append(key).append("\"").append(":").append("\"").append(val).append("\"");
					i++;
				}
				logMsg.append("}");
				logMsg.append("}");
			}
		}catch(Exception e){

			logMsg = new StringBuffer();
		}

		return logMsg.toString();
	}
	/**
	 * ERR, WARN and VERBOSE are tagged with module; INFO, DEBUG and any unlisted value use
	 * SDK_LOGTAG; SILENT writes nothing.
	 */
	protected static void writeLog(String module, String msg, int level){
		if(level>logLevel){
			return;
		}
		try {
			switch (level) {
			case  SILENT:
				break;
			case  ERR:
				Log.e(module, msg);
				break;
			case  WARN:
				Log.w(module, msg);
				break;
			case  INFO:
				Log.i(SDK_LOGTAG, msg);
				break;
			case  DEBUG:
				Log.d(SDK_LOGTAG, msg);
				break;
			case  VERBOSE:
				Log.v(module, msg);
				break;

			default:
				Log.i(SDK_LOGTAG,msg);
				break;
			}
		} catch (Exception e) {
			// Failures inside Log are reported under a fixed tag rather than thrown to the caller.
			Log.i("RFMLog", "RFM Logger is down, cannot formatLog "+e.toString());
		}
	}
	public static void setRFMLogLevel(int level){
		// Only SILENT through DEBUG are accepted; any other value, VERBOSE included, logs a notice
		// and sets the threshold to SILENT, so VERBOSE can only come from the initial value.
		if (level < SILENT ||level > DEBUG ) {
			Map<String, String> logMap = new WeakHashMap<String, String>();
			logMap.put("info","RFM log level can be RFMLog.ERR / RFMLog.DEBUG / RFMLog.INFO");
			logMap.put("desc","RFM log level cannot be set to " + level + ", log level defaulted to SILENT");
			logMap.put("type","setloglevel");
			// The notice goes out before logLevel changes, so formatLog tests it against the old
			// threshold, while the Log.i below writes it regardless of level.
			RFMLog.formatLog("RFMLog", "loglevel",logMap, INFO);
			Log.i(SDK_LOGTAG, formatMessage("loglevel", logMap));
			logLevel = SILENT;
		} else {
			logLevel = level;
		}
	}
}
