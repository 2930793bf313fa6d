/*
 * Static helpers for the ad mediator layer: they read images and text out of the jar file that
 * holds a given URL, sort link URLs into kinds, hand phone, SMS, video and calendar actions to
 * other apps through intents, save bitmaps to the picture gallery, and read display and network
 * state. setDeviceCapabilities fills the shared static capability flags once, and openPhoneDialer,
 * openSMSConversation and the doesDeviceSupport getters read them, so it should run before those.
 * Calendar parameters flow through updateCalendarEvent, which converts times with
 * convertStrToTimestamp and builds the recurrence rule with mraidV2RRuleAdapterMap before it
 * starts an insert activity. One HttpContext and one CookieStore are created lazily and shared by
 * all callers, and on KitKat a weakly held 1x1 WebView window is added and removed.
 */
package com.syrodex.sdk.ui.mediator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.syrodex.util.RFMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class acts as a helper class to all the Mediator compliant classes. It 
 * contains utility functions which significantly help in functioning of a 
 * mediator compliant framework.
 * 
 */
@SuppressLint("SimpleDateFormat")
class RFMMediatorUtils {

	/**
	 * Capability flags shared by the whole class; they stay false until setDeviceCapabilities sets
	 * them, and updateCalendarEvent also rewrites the calendar flag on each call.
	 */
	private static Boolean deviceSupportsTelephony 				= false;
	private static Boolean deviceSupportsSms 	   				= false;
	private static Boolean deviceSupportsCalendar  				= false;
	private static Boolean deviceSupportsStoringImage 			= false;
	/**
	 * Null means setDeviceCapabilities has not run yet, and that method uses this null as its
	 * run-once guard; doesDeviceSupportInlineVideo unboxes it, so calling that getter first throws
	 * NullPointerException.
	 */
	private static Boolean deviceSupportsInlineVideo 			= null;

	private static final String LOG_TAG							= "RFMMediatorUtils";

	/**
	 * Created on first request by the synchronized getters below and never reset, so every caller
	 * shares the same context and cookies for the life of the process.
	 */
	private static HttpContext _httpContext						= null;
	private static CookieStore _cookieStore						= null;

	/**
	 * Returns the ANDROID_ID secure setting as read through the context's content resolver.
	 */
	protected static String fetchDeviceId(Context context)
	{
		return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	}

	/**
	 * Parses a decimal int and returns 0 for null or unparsable input; for example "42" gives 42,
	 * while "4x", "" and "3.5" all give 0.
	 */
	protected static int getIntFromString(String intString)
	{
		if (intString == null) {
			return 0;
		}
		int intValue = 0;
		try{
			intValue= Integer.parseInt(intString);
		} catch (NumberFormatException e) {
			//Do nothing
		}

		return intValue;

	}

	/*
	 * The method fetches a bitmap from within jar resource
	 */
	protected static Bitmap getBitmapImage (String source, URL url,String log_tag)
	{
		// The url is expected to point inside a jar, so url.getFile() reads like
		// "file:/path/app.jar!/entry"; removing "file:" and cutting at the first "!" leaves
		// "/path/app.jar", and source names the entry inside it. Any exception is printed and null
		// is returned; BitmapFactory also yields null when the bytes are not an image.
		InputStream ins 			= null;
		
		Bitmap imgBitmap 			= null;
		JarEntry entry				= null;
		String bitmapFile 			= null;
		JarFile jarFile 			= null;
		try {
			bitmapFile = url.getFile();

			/*
			 *  Strip the "file:" prefix from the file name
			 */
			if (bitmapFile.startsWith("file:")) {
				// 5 is the length of "file:".
				bitmapFile = bitmapFile.substring(5);
			}

			/*
			 *  USE SPLITTER TO GET NAME OF THE JAR FILE SECTION
			 */
			int pos = bitmapFile.indexOf("!");
			// Everything from the "!" on is the entry path inside the jar, which is not part of
			// the file path JarFile needs.
			if (pos > 0) {
				bitmapFile = bitmapFile.substring(0,pos);
			}

			jarFile = new JarFile(bitmapFile);
			entry = jarFile.getJarEntry(source);
			ins = jarFile.getInputStream(entry);
			imgBitmap = BitmapFactory.decodeStream(ins);
			// The jar is closed here on success and again in finally; the second close sits in its
			// own empty catch, so it cannot mask the result.
			jarFile.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			bitmapFile = null;
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (Exception e) {
				}
			}
			jarFile = null;
			entry = null;
			if (ins != null) 
			{
				try {
					ins.close();
				} catch (Exception e) {
					if (RFMLog.canLogErr()) {
						RFMLog.e(log_tag, "loadimage", "Error while laoding image " + e.getMessage());
					}
				}
				ins = null;

			}
		}
		return imgBitmap;
	}

	/**
	 * Resolves the jar path the same way as getBitmapImage, then reads the named entry as UTF-8
	 * text. The result is "" when anything fails, so callers cannot tell an empty entry from a
	 * failure.
	 */
	protected static String getStringFromFile (String source, URL url,String log_tag)
	{
		StringBuffer outBuf 				= null;
		InputStream ins 					= null;
		BufferedReader rd					= null;
		JarFile jarFile						= null;
		String outputString					= "";

		try {			
			String srcFile = url.getFile();
			/*
			 *  Strip the "file:" prefix from the file name
			 */
			if (srcFile.startsWith("file:")) {
				srcFile = srcFile.substring(5);
			}

			/*
			 * 
			 * USE SPLITTER TO GET NAME OF THE JAR FILE SECTION
			 */
			int pos = srcFile.indexOf("!");
			if (pos > 0) {
				srcFile = srcFile.substring(0,pos);
			}

			jarFile = new JarFile(srcFile);
			JarEntry entry = jarFile.getJarEntry(source);
			ins = jarFile.getInputStream(entry);

			outBuf = new StringBuffer();
			String line = "";
			rd = new BufferedReader(new InputStreamReader(ins,"UTF-8"));

			int num = 0;
			// Reads one UTF-16 char at a time until read() returns -1 at end of stream, keeping
			// every char, including line breaks, unchanged.
			while( (num = rd.read()) != -1 ) {
				char ch = (char) num;				
				outBuf.append(ch);
			}
			/*
			 * Close the inputStream right away
			 */
			ins.close();
			
			outputString = outBuf.toString();

		
			/*
			 * Disabled Verbose Logging as this is a debug only feature
			 */
			if (RFMLog.canLogVerbose()) {
			}
			jarFile.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Resetting here discards any partial text, so a failed read always returns "".
			outputString = "";
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (Exception e) {
				}
			}

			if (ins != null) 
			{
				try {
					ins.close();
				} catch (Exception e) {
					if (RFMLog.canLogVerbose()) {
						RFMLog.v(log_tag, "readfromfile","Failed to load string from file:" + e.getLocalizedMessage());
					}
					// A failure while closing the stream in finally also turns the result into "",
					// even after a full read.
					outputString = "";
				}
				ins = null;
			}
		}		
		return outputString;
	}

	/**
	 * True for mail, geo query, app-market and map or store web links, which callers open in
	 * another app; url must be non-null, since startsWith is called on it directly.
	 */
	protected static boolean isRequestSpecialAppLink(String url)
	{
		boolean isSpecialLink = false;
		if (url.startsWith("mailto:") || 
				url.startsWith("geo:0,0?q=") || 
				url.startsWith("market://") || 
				(url.contains("maps.google.com/maps")) ||
				(url.contains("play.google.com/store"))
				)
		{
			isSpecialLink = true;
		}
		return isSpecialLink;
	}

	/**
	 * The suffix test is case-sensitive and runs on the whole string, so "clip.mp4" matches but
	 * "clip.MP4" and "clip.mp4?x=1" do not.
	 */
	protected static boolean isRequestVideoLink(String url)
	{
		boolean isVideo = false;
		if (url.endsWith(".mp4") || 
				url.endsWith(".webm") || 
				url.endsWith(".mpeg") ||
				url.endsWith(".3gp") ||
				url.endsWith(".wmv") ||
				url.endsWith(".avi") ||
				url.endsWith(".mov")) 
		{
			isVideo = true;
		}

		return isVideo;
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls still get one shared BasicHttpContext.
	 */
	public synchronized static HttpContext getHttpContextInstance()	{

		if (_httpContext == null) {
			_httpContext = new BasicHttpContext();		
		}
		return _httpContext;
	}

	/**
	 * Same pattern as getHttpContextInstance; a single BasicCookieStore holds cookies for every
	 * caller.
	 */
	public synchronized static CookieStore getCookieStoreInstance() {

		if (_cookieStore == null) {
			_cookieStore = new BasicCookieStore();

		}
		return _cookieStore;
	}

	
	/**
	 * The file name is "RP", a yyyyMMdd_HHmmss timestamp and "_", then the random part
	 * createTempFile adds, then ".jpg". createTempFile creates the empty file on disk, which is
	 * why the exists() check in storePictureToGallery passes.
	 */
	@SuppressLint("SimpleDateFormat")
	protected static File createImageFile() throws Exception {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "RP" + timeStamp + "_";
		File galleryDir = getGalleryDir();

		if (RFMLog.canLogVerbose()) {
			if (galleryDir != null) {
				RFMLog.v(LOG_TAG, "gallery", "path:" + galleryDir.getAbsolutePath());
			} else {
				RFMLog.d(LOG_TAG, "gallery", "Gallery directory is not available");
			}
		}

		File imageFile = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				galleryDir      /* directory */
				);

		return imageFile;
	}

	/**
	 * Returns the Pictures folder of external storage: API 8 and later use the public-directory
	 * call, and older builds build the path by string. Appending "" leaves the path unchanged; the
	 * catch rethrows the same exception.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO) @SuppressLint("NewApi")
	public static File getGalleryDir() throws Exception {
		// Get the directory for the user's public pictures directory.         
		File storageDir = null;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				storageDir =	new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES),
						"");			   
			} else {
				storageDir =	new File(Environment.getExternalStorageDirectory() + "/Pictures" +
						""); 
			}
		}
		catch (Exception ex) {
			throw ex;
		}     
		return storageDir;
	}


	/*
	 * Store Picture to gallery and return true if it has been stored, otherwise return false
	 */
	protected static boolean storePictureToGallery(Context context,Bitmap imgBm) throws Exception {
		// Compresses the bitmap as JPEG at quality 85 into a new temp file in the gallery folder,
		// then asks MediaStore to insert the image from that path. The result is true only when
		// MediaStore returns a URI; exceptions are printed and rethrown rather than turned into
		// false.
		OutputStream fOut = null;
		File imgFile = null;
		boolean success = false;
		try {
			imgFile = createImageFile();

			if ((null != imgFile) && (imgFile.exists())) {

				fOut = new FileOutputStream(imgFile);
				imgBm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				fOut.flush();
				fOut.close();

				String insertedImageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), 
						imgFile.getAbsolutePath(), imgFile.getName(), imgFile.getName()
						);

				if (RFMLog.canLogDebug()) {
					RFMLog.d(LOG_TAG, "downloadimage", "Downloaded image at " + insertedImageUri);
				}
				success = (insertedImageUri != null);
			} else {

				success = false;
			}

		} catch (IOException ioe) {
			success = false;
			ioe.printStackTrace();
			throw ioe;
		} catch (Exception ex )  {
			success = false;
			ex.printStackTrace();
			throw ex;
		} finally {
			if (imgFile != null) {
				imgFile = null;
			}

			// Closes the stream when an exception struck after it was opened but before the close
			// inside the try.
			if (fOut != null)
			{
				try {
					fOut.close();
				} catch (IOException e) {
				}
				fOut = null;
			}
		}

		return success;
	}


	/**
	 * CalendarContract needs API 14, so older builds return false at once and clear the calendar
	 * flag. Otherwise the map keys become insert-intent extras: description to DESCRIPTION,
	 * location to EVENT_LOCATION, summary to TITLE, start and end to begin and end times, status
	 * to STATUS and transparency to AVAILABILITY. The result is true only when startActivity does
	 * not throw.
	 */
	@SuppressLint("NewApi")
	public static boolean updateCalendarEvent(Context context, HashMap<String, String> calEventParams)
			throws NoClassDefFoundError, Exception
			{

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deviceSupportsCalendar = false;
			return false;
		} else {
			deviceSupportsCalendar = true;
		}
		// Both default to now, but they reach the intent only when the matching "start" or "end"
		// key is present.
		Calendar beginTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();

		Intent intent = new Intent(Intent.ACTION_INSERT)
		.setData(Events.CONTENT_URI);

		// The flag is needed to start an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (calEventParams.containsKey("description")) {
			String desc = calEventParams.get("description");
			intent.putExtra(Events.DESCRIPTION, desc);
		}

		if (calEventParams.containsKey("location")) {
			String location = calEventParams.get("location");

			intent.putExtra(Events.EVENT_LOCATION, location);
		}

		if (calEventParams.containsKey("summary")) {
			String summary = calEventParams.get("summary");
			intent.putExtra(Events.TITLE, summary);
		}

		if (calEventParams.containsKey("start")) {
			String startTimeStr = calEventParams.get("start");

			// removeOffsetColon turns a trailing "-05:00" into "-0500", the form the Z pattern
			// letter parses; if parsing still fails, convertStrToTimestamp returns the current
			// time.
			beginTime = convertStrToTimestamp(removeOffsetColon(startTimeStr));


			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
			// The zone comes from the Calendar object, which keeps the device default zone after
			// setTime, not the offset written in the string.
			intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, beginTime.getTimeZone().getID());

		}

		if (calEventParams.containsKey("end")) {
			String endTimeStr = calEventParams.get("end");
			
			endTime = convertStrToTimestamp(removeOffsetColon(endTimeStr));

			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());

		}


		if (calEventParams.containsKey("status")) {
			String statusStr = calEventParams.get("status");
			intent.putExtra(CalendarContract.Events.STATUS, statusStr);
		}

		if (calEventParams.containsKey("transparency")) {
			String transparency= calEventParams.get("transparency");
			// "transparent" in any case maps to AVAILABILITY_FREE; every other value, including an
			// empty one, maps to AVAILABILITY_BUSY.
			intent.putExtra(CalendarContract.Events.AVAILABILITY, "transparent".equalsIgnoreCase(transparency) ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY);
		}

		// The whole parameter map is passed; the adapter reads only the recurrence keys and
		// returns "" when none are present.
		String retVar = mraidV2RRuleAdapterMap(calEventParams);

		if (retVar != null && retVar.length() > 0) {
			intent.putExtra(Events.RRULE, retVar);
		}
		if (calEventParams.containsKey("exceptionDates")) {
			try {
				String exceptionDatesStr = calEventParams.get("exceptionDates");

				// split on a non-empty string always gives at least one element, so the "EXDATE="
				// prefix is always written; "a,b" becomes "EXDATE=a,b" with each item copied
				// verbatim.
				String[] exceptionDates = exceptionDatesStr.split(",");

				StringBuffer androidExDateStr = new StringBuffer();
				if (exceptionDates.length > 0) {
					androidExDateStr.append("EXDATE=");
				}
				String exceptDateStr = null;
				for (int j = 0; j < exceptionDates.length; j++){
					exceptDateStr = exceptionDates[j];
					androidExDateStr.append(exceptDateStr);
					if (j < exceptionDates.length-1) {
						androidExDateStr.append(",");
					}
				}

				intent.putExtra(CalendarContract.Events.EXDATE, androidExDateStr.toString());
			} catch (Exception ex) {
				if (RFMLog.canLogVerbose()) {
					ex.printStackTrace();
				}
				if (RFMLog.canLogDebug()) {
					RFMLog.d(LOG_TAG, "calendarevent", "Problem while handling device calendar recurrence rule for RFM Ad");
				}
			}
		}

		try 
		{
			// When no app handles the insert intent, startActivity throws, and that is logged and
			// returns false.
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			if (RFMLog.canLogErr()) {
				RFMLog.e(LOG_TAG, "calendarevent", "Cannot schedule Calendar event as specified, "+ e.toString());
			}
		}

		return false;
			}

	/**
	 * Runs its detection only once: a non-null inline-video flag means an earlier call finished.
	 * Telephony and SMS both follow the phone type, inline video needs API 11, calendar needs API
	 * 14, and image storing follows whether the manifest requests WRITE_EXTERNAL_STORAGE.
	 */
	public static void setDeviceCapabilities(Context context){
		TelephonyManager tmgr = null;

		if (deviceSupportsInlineVideo != null) {
			return;
		}

		tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		if (tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			deviceSupportsTelephony = false;
			deviceSupportsSms		= false;
		} else {
			deviceSupportsTelephony = true;
			deviceSupportsSms		= true;
		}

		//Check if version supports inline video
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			deviceSupportsInlineVideo = true;
		} else {
			deviceSupportsInlineVideo = false;
		}

		// This flag is only ever set to true, never back to false, and it reflects the
		// requested-permission list, not a runtime grant.
		if (hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")){
			deviceSupportsStoringImage = true;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deviceSupportsCalendar = false;
		} else {
			deviceSupportsCalendar = true;
		}

		if (RFMLog.canLogVerbose()) {
			// The map exists only to hand the flags to the verbose formatter.
			Map<String,String> deviceData =
					new WeakHashMap<String,String> ();
			deviceData.put("sms", String.valueOf(deviceSupportsSms));
			deviceData.put("telephony", String.valueOf(deviceSupportsTelephony));
			deviceData.put("storePicture", String.valueOf(deviceSupportsStoringImage));
			deviceData.put("inlinevideo", String.valueOf(deviceSupportsInlineVideo));
			deviceData.put("calendar", String.valueOf(deviceSupportsCalendar));

			RFMLog.formatLog(LOG_TAG,"deviceinfo",deviceData,5);
		}
	}


	/**
	 * Returns false without trying when the telephony flag is false, which includes any call made
	 * before setDeviceCapabilities. Otherwise it opens the dialer prefilled with the URI, not a
	 * call. Launch failures are logged and rethrown, and a missing dialer app gives false through
	 * openActivityIntent.
	 */
	public static boolean openPhoneDialer(Context context,String phoneUri) throws Exception
	{
		boolean success = false;
		if (deviceSupportsTelephony == false) {
			return false;
		}
		try {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "openphone", "Uri = " + phoneUri + " Uri.parse " + Uri.parse(phoneUri));
			}

			if (phoneUri == null) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUri));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				success = openActivityIntent(context, intent);	
			} catch (Exception ex ) 
			{
				RFMLog.e(LOG_TAG, "error", "Error while launching phone activity "+ ex.toString());
				throw(ex);
			}

		} catch (Exception e){
			e.printStackTrace();
			throw(e);
		}

		return success;

	}

	/**
	 * Rewrites the URI to the smsto scheme using the text after the first colon: "sms:5551234"
	 * splits into ["sms","5551234"] and becomes "smsto:5551234", and a third part after a further
	 * colon is dropped. A URI with no colon makes smsValues[1] throw
	 * ArrayIndexOutOfBoundsException, which is rethrown.
	 */
	public static boolean openSMSConversation(Context context, String smsUri) throws Exception
	{
		boolean success = false;
		if (deviceSupportsSms == false) {
			return false;
		}
		try {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "opensms", "Uri = " + smsUri + " Uri.parse " + Uri.parse(smsUri));
			}
			Intent intent = null;

			if (smsUri == null) {
				return success;
			}

			String[] smsValues = smsUri.split(":");

			// Recipient phone number
			if (smsValues[1] != null) {
				smsUri = new String("smsto:" + smsValues[1]);
			}

			intent = new Intent( Intent.ACTION_VIEW);
			// The full smsto URI, not just the number, goes into the "address" extra.
			intent.putExtra("address", smsUri);
			intent.setData(Uri.parse(smsUri));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			success = openActivityIntent(context, intent);

			if (success == false) {
				success = openActivityIntent(context, intent);				
			}

			// The last attempt builds a plain VIEW intent without the new-task flag; it resolves
			// the same way but is started without that flag.
			if (success == false) {
				intent = new Intent( Intent.ACTION_VIEW);

				if (smsUri != null) {
					intent.putExtra("address", smsUri);
					intent.setData(Uri.parse(smsUri));				
				}

				success = openActivityIntent(context, intent);				
			}

		} catch (Exception e){
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();		
			}
			throw e;
		}

		return success;
	}

	/**
	 * Opens the URI with whatever app handles VIEW for it. Any exception, including no matching
	 * app or starting from a non-Activity context without the new-task flag, is logged and returns
	 * false instead of propagating.
	 */
	public static boolean openVideo(Context context, String movieuri) throws Exception
	{

		try {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "openvideo", "Uri = " + movieuri + " Uri.parse " + Uri.parse(movieuri));
			}

			if (movieuri == null) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(movieuri));
			context.startActivity(intent);

		} catch (Exception e){
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();		
			}

			RFMLog.e(LOG_TAG, "error", "Error while launching video" + e.toString());
			return false; 

		}

		return true;
	}

	/**
	 * resolveActivity returns null when no installed app can handle the intent, so that case gives
	 * false without an exception. True means only that startActivity returned normally.
	 */
	public static boolean openActivityIntent(Context context, Intent activityIntent)
	{
		try {

			if (activityIntent.resolveActivity(context.getPackageManager()) == null) {
				return false;
			} else {
				context.startActivity(activityIntent);	
			}

		}catch (SecurityException se ) {
			
			return false;
		}catch (Exception e){
			return false;
		}

		return true;
	}

	/*
	 * Verifies that the device supports telephony
	 * 
	 */
	public static boolean doesDeviceSupportTelephony(){
		// Reads the cached flag; it stays false until setDeviceCapabilities has run on a device
		// with a phone radio.
		return deviceSupportsTelephony;
	}

	public static boolean doesDeviceSupportSms() {
		return deviceSupportsSms;
	}
	
	public static boolean doesDeviceSupportCalendarEvents() {	
		return deviceSupportsCalendar;
	}

	/**
	 * Unboxes the Boolean field, so it throws NullPointerException if setDeviceCapabilities has
	 * not run yet.
	 */
	public static boolean doesDeviceSupportInlineVideo() {
		return deviceSupportsInlineVideo;
	}
	public static boolean doesDeviceSupportStoreImage() {
		return deviceSupportsStoringImage;
	}

	/**
	 * Checks the permissions the app's manifest requests, by exact string match, not whether they
	 * are granted at runtime. A lookup failure or an empty request list gives false.
	 */
	public static boolean hasPermission(final Context context, final String permission) {
		try {
			PackageInfo info =
					context.getPackageManager().getPackageInfo(context.getPackageName(),
							PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String p : info.requestedPermissions) {
					if (p.equals(permission)) {
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The pattern needs minutes without seconds and an offset without a colon, for example
	 * "…T10:30-0500"; a string carrying seconds or a colon in the offset fails to parse. On
	 * failure the returned Calendar still holds the current time in the default zone.
	 */
	public static Calendar convertStrToTimestamp(String timeStr) {
		Calendar timeStamp = Calendar.getInstance();

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

			Date parsedDate1 = sdf.parse(timeStr);
			timeStamp.setTime(parsedDate1);
		} catch (Exception ex) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d(LOG_TAG, "prasetime", "Could not convert provided string " + timeStr + " to timestamp format yyyy-MM-dd'T'HH:mm:ss.SSSZ, " + ex.toString());
			}
		}

		return  timeStamp;

	}

	private static String removeOffsetColon(String timeStr) {
		// Only a colon inside a trailing ±HH:MM offset is removed: "+05:30" at the end becomes
		// "+0530", while a string ending in "Z" or in a time with no offset is left as is. Null
		// passes through as null.
		return (timeStr == null) ? null : timeStr.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
	}



	// Constants
	public static final String MRAID_FREQUENCY 			= "frequency";
	/**
	 * Keys read by both recurrence adapters, from the JSON "recurrence" object or from the flat
	 * parameter map.
	 */
	public static final String MRAID_INTERVAL 			= "interval";
	public static final String MRAID_EXPIRES 			= "expires";
	public static final String MRAID_EXCEPTION_DATES 	= "exceptionDates";
	public static final String MRAID_DAYSINWEEK 		= "daysInWeek";
	public static final String MRAID_DAYSINMONTH 		= "daysInMonth";
	public static final String MRAID_DAYSINYEAR 		= "daysInYear";
	public static final String MRAID_WEEKSINMONTH 		= "weeksInMonth";
	public static final String MRAID_MONTHSINYEAR 		= "monthsInYear";

	/**
	 * Frequency values, compared case-insensitively; any other value produces no FREQ part.
	 */
	public static final String MRAID_DAILY 				= "daily";
	public static final String MRAID_WEEKLY 			= "weekly";
	public static final String MRAID_YEARLY 			= "yearly";
	public static final String MRAID_MONTHLY 			= "monthly";



	/**
	 * Index order is the day number used by getWeekDayStr: 0 is SU through 6 is SA.
	 */
	public static final String[] MRAID_DAYS  = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

	/**
	 * Expects a top-level object with a "recurrence" object and emits semicolon-terminated parts
	 * in a fixed order: FREQ, INTERVAL, BYMONTHDAY, BYDAY, BYMONTH, BYYEARDAY, BYWEEKNO, UNTIL.
	 * For example {"recurrence":{"frequency":"weekly","interval":2,"daysInWeek":[1,3]}} gives
	 * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;". Each part has its own try, so a failure in one does
	 * not stop the later parts, and unparsable JSON gives "".
	 */
	public static String mraidV2RRuleAdapterJson(String mraidV2RRuleStr)
	{
		StringBuffer androidRRuleStr = new StringBuffer("");

		try {
			JSONObject jsonObj = new JSONObject(mraidV2RRuleStr);

			if (!jsonObj.has("recurrence")) {
				return androidRRuleStr.toString();
			}
			JSONObject recurrentValue = (JSONObject)jsonObj.get("recurrence");

			String recurrentValueStr = "";

			if (recurrentValue.has(MRAID_FREQUENCY)) {
				try {
					recurrentValueStr = recurrentValue.getString(MRAID_FREQUENCY);
					if (recurrentValueStr.equalsIgnoreCase(MRAID_DAILY)) {
						androidRRuleStr.append("FREQ=DAILY");
					} else if (recurrentValueStr.equalsIgnoreCase(MRAID_WEEKLY)) {
						androidRRuleStr.append("FREQ=WEEKLY");
					} else if (recurrentValueStr.equalsIgnoreCase(MRAID_MONTHLY)) {
						androidRRuleStr.append("FREQ=MONTHLY");
					} else if (recurrentValueStr.equalsIgnoreCase(MRAID_YEARLY)) {
						androidRRuleStr.append("FREQ=YEARLY");
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 			{			}
			}

			if (recurrentValue.has(MRAID_INTERVAL)) {
				try {
					Integer integerVal = (Integer) recurrentValue.getInt(MRAID_INTERVAL);
					if (integerVal != null) {
						androidRRuleStr.append("INTERVAL=" + integerVal.toString() + ";");
					}
				}catch (Exception ex) 	{		}
			}

			if (recurrentValue.has(MRAID_DAYSINMONTH)) {
				try {
					JSONArray daysInMonth = (JSONArray)recurrentValue.get(MRAID_DAYSINMONTH);

					if (daysInMonth.length() > 0) {
						androidRRuleStr.append("BYMONTHDAY=");
					}

					Integer daysInMonthInt = null;
					for (int j = 0; j < daysInMonth.length(); j++) {
						// Array elements are cast to Integer, so they must be JSON integers; any
						// other element type throws, and the empty catch ends this part.
						daysInMonthInt = (Integer) daysInMonth.get(j);
						androidRRuleStr.append(daysInMonthInt.toString());
						if (j < daysInMonth.length()-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 	{		}
			}

			if (recurrentValue.has(MRAID_DAYSINWEEK)) {
				try {
					JSONArray daysInWeek = recurrentValue.getJSONArray(MRAID_DAYSINWEEK);

					if (daysInWeek.length() > 0) {
						androidRRuleStr.append("BYDAY=");
					}
					Integer dayInWeekInt = null;
					for (int j = 0; j < daysInWeek.length(); j++) {
						dayInWeekInt = (Integer) daysInWeek.get(j);
						// Day numbers outside 0 to 6 give an empty name through getWeekDayStr.
						androidRRuleStr.append(getWeekDayStr(dayInWeekInt));
						if (j < daysInWeek.length()-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 	{		}
			}

			if (recurrentValue.has(MRAID_MONTHSINYEAR)) {
				try {
					JSONArray monthsInYear = (JSONArray) recurrentValue.get(MRAID_MONTHSINYEAR);

					if (monthsInYear.length() > 0) {
						androidRRuleStr.append("BYMONTH=");
					}
					Integer monthInYearInt = null;
					for (int j = 0; j < monthsInYear.length(); j++) {
						monthInYearInt = (Integer) monthsInYear.get(j);
						androidRRuleStr.append(monthInYearInt.toString());
						if (j < monthsInYear.length()-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 	{		}
			}

			if (recurrentValue.has(MRAID_DAYSINYEAR)) {
				try {
					JSONArray daysInYear = (JSONArray)recurrentValue.get(MRAID_DAYSINYEAR);

					if (daysInYear.length() > 0) {
						androidRRuleStr.append("BYYEARDAY=");
					}
					Integer dayInYearInt = null;
					for (int j = 0; j < daysInYear.length(); j++) {
						dayInYearInt = (Integer) daysInYear.get(j);
						androidRRuleStr.append(dayInYearInt.toString());
						if (j < daysInYear.length()-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 				{			}
			}
			if (recurrentValue.has(MRAID_WEEKSINMONTH)) {
				try {
					JSONArray weeksInMonth = (JSONArray)recurrentValue.get(MRAID_WEEKSINMONTH);

					if (weeksInMonth.length() > 0) {
						androidRRuleStr.append("BYWEEKNO=");
					}

					Integer weekInMonthInt = null;
					for (int j = 0; j < weeksInMonth.length(); j++) {
						weekInMonthInt = (Integer) weeksInMonth.get(j);
						androidRRuleStr.append(weekInMonthInt.toString());
						if (j < weeksInMonth.length()-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");

				}catch (Exception ex) 		{			}
			}

			if (recurrentValue.has(MRAID_EXPIRES)) {
				try {
					recurrentValueStr = recurrentValue.getString(MRAID_EXPIRES);

					int lastIndex = recurrentValueStr.lastIndexOf(":");
					Calendar expiryDate = Calendar.getInstance();

					// A colon third from the end is taken as the offset colon and removed, so
					// "…T10:00-05:00" is parsed as "…T10:00-0500".
					if ( lastIndex == recurrentValueStr.length() - 3) {
						//remove last colon
						StringBuffer recurrentBuffer = new StringBuffer();
						recurrentBuffer.append(recurrentValueStr.substring(0, lastIndex)).append(recurrentValueStr.substring(lastIndex + 1, recurrentValueStr.length()));

						expiryDate = convertStrToTimestamp(recurrentBuffer.toString());

					} else {
						expiryDate = convertStrToTimestamp(recurrentValueStr);
					}
					
					String yearStr = (Integer.valueOf(expiryDate.get(Calendar.YEAR))).toString();
					// Calendar.MONTH counts from 0, so 1 is added; month, day, hour and minute are
					// zero-padded, giving UNTIL=YYYYMMDDTHHMM00 in the device default zone.
					String monthStr = String.format(Locale.US, "%02d", expiryDate.get(Calendar.MONTH) + 1);
					String dayStr = String.format(Locale.US, "%02d", expiryDate.get(Calendar.DAY_OF_MONTH));

					androidRRuleStr.append("UNTIL=")
					.append(yearStr)
					.append(monthStr)
					.append(dayStr)
					.append(String.format(Locale.US, "T%02d%02d00", expiryDate.get(Calendar.HOUR_OF_DAY), expiryDate.get(Calendar.MINUTE)))
					.append(";");

				}catch (Exception ex) 	{			}
			}

		}catch (JSONException ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
		}
		return androidRRuleStr.toString();

	}

	/**
	 * Maps 0 to 6 to the two-letter day names in MRAID_DAYS, from 0 for SU to 6 for SA; any other
	 * number gives "".
	 */
	public static String getWeekDayStr(int dayInt){
		String retdayStr = "";
		switch(dayInt) {
		case 0:
			retdayStr = MRAID_DAYS[0];
			break;
		case 1:
			retdayStr = MRAID_DAYS[1];
			break;
		case 2:
			retdayStr =  MRAID_DAYS[2];
			break;
		case 3:
			retdayStr =  MRAID_DAYS[3];
			break;
		case 4:
			retdayStr =  MRAID_DAYS[4];
			break;
		case 5:
			retdayStr =  MRAID_DAYS[5];
			break;
		case 6:
			retdayStr =  MRAID_DAYS[6];
			break;
		default:
			retdayStr = "";
		}

		return retdayStr;
	}

	/**
	 * The flat-map form of the JSON adapter, with the same part order. Here list values are
	 * comma-separated strings copied verbatim, except days in week, which become day names. Keys
	 * other than the recurrence keys are ignored, so {frequency=daily, interval=3, daysInWeek=0,6,
	 * summary=x} gives "FREQ=DAILY;INTERVAL=3;BYDAY=SU,SA;". An empty map gives "".
	 */
	public static String mraidV2RRuleAdapterMap(HashMap<String, String> mraidV2RRuleMap)
	{
		StringBuilder androidRRuleStr = new StringBuilder("");

		if(mraidV2RRuleMap!=null & mraidV2RRuleMap.isEmpty()) {
			return androidRRuleStr.toString();
		}

		try {

			String recurrentValueStr = "";

			if (mraidV2RRuleMap.containsKey(MRAID_FREQUENCY)) {
				try {
					recurrentValueStr = mraidV2RRuleMap.get(MRAID_FREQUENCY);

					if (recurrentValueStr.equalsIgnoreCase(MRAID_DAILY)) {
						androidRRuleStr.append("FREQ=DAILY");
					} else if (recurrentValueStr.equalsIgnoreCase(MRAID_WEEKLY)) {
						androidRRuleStr.append("FREQ=WEEKLY");
					} else if (recurrentValueStr.equalsIgnoreCase(MRAID_MONTHLY)) {
						androidRRuleStr.append("FREQ=MONTHLY");
					} else if (recurrentValueStr.equalsIgnoreCase(MRAID_YEARLY)) {
						androidRRuleStr.append("FREQ=YEARLY");
					}

					androidRRuleStr.append(";");
				} catch (Exception ex) 			{			}
			}

			if (mraidV2RRuleMap.containsKey(MRAID_INTERVAL)) {
				try {

					String strVal = mraidV2RRuleMap.get(MRAID_INTERVAL);
					// A non-numeric interval such as "two" throws here, and the empty catch leaves
					// out the whole INTERVAL part.
					Integer integerVal = Integer.parseInt(strVal);

					if (integerVal != null) {
						androidRRuleStr.append("INTERVAL=" + integerVal.toString() + ";");
					}
				}catch (Exception ex) 	{		}
			}

			if (mraidV2RRuleMap.containsKey(MRAID_DAYSINMONTH)) {
				try {
					String daysInMonthStr = mraidV2RRuleMap.get(MRAID_DAYSINMONTH);

					String[] daysInMonth = daysInMonthStr.split(",");

					if (daysInMonth.length > 0) {
						androidRRuleStr.append("BYMONTHDAY=");
					}

					String dayInMonthStr = null;
					for (int j = 0; j < daysInMonth.length; j++) {

						dayInMonthStr = daysInMonth[j];
						androidRRuleStr.append(dayInMonthStr);
						if (j < daysInMonth.length-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 	{		}
			}

			if (mraidV2RRuleMap.containsKey(MRAID_DAYSINWEEK)) {
				try {
					String daysInWeekStr = mraidV2RRuleMap.get(MRAID_DAYSINWEEK);
					String[] daysInWeek = daysInWeekStr.split(",");

					if (daysInWeek.length > 0) {
						androidRRuleStr.append("BYDAY=");
					}

					int daysInWeekInt;
					String dayInWeekStr = null;
					for (int j = 0; j < daysInWeek.length; j++) {

						// Reset for each entry, so an unparsable entry stays -1 and maps to an
						// empty name: "1,x" becomes "BYDAY=MO,;".
						daysInWeekInt = -1;
						try {
							daysInWeekInt = Integer.parseInt(daysInWeek[j]);
						} catch (Exception exx) { }
						dayInWeekStr = getWeekDayStr(daysInWeekInt);
						androidRRuleStr.append(dayInWeekStr);
						if (j < daysInWeek.length-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 	{		}
			}

			if (mraidV2RRuleMap.containsKey(MRAID_MONTHSINYEAR)) {
				try {
					String monthsInYearStr = mraidV2RRuleMap.get(MRAID_MONTHSINYEAR);
					String[] monthsInYear = monthsInYearStr.split(",");

					if (monthsInYear.length > 0) {
						androidRRuleStr.append("BYMONTH=");
					}

					String monthInYearStr = null;
					for (int j = 0; j < monthsInYear.length; j++) {
						monthInYearStr = monthsInYear[j];
						androidRRuleStr.append(monthInYearStr);
						if (j < monthsInYear.length-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 	{		}
			}

			if (mraidV2RRuleMap.containsKey(MRAID_DAYSINYEAR)) {
				try {
					String daysInYearStr = mraidV2RRuleMap.get(MRAID_DAYSINYEAR);
					String[] daysInYear = daysInYearStr.split(",");

					if (daysInYear.length > 0) {
						androidRRuleStr.append("BYYEARDAY=");
					}

					String dayInYearStr = null;
					for (int j = 0; j < daysInYear.length; j++) {

						dayInYearStr = daysInYear[j];

						androidRRuleStr.append(dayInYearStr);
						if (j < daysInYear.length-1) {
							androidRRuleStr.append(",");
						}
					}

					androidRRuleStr.append(";");
				}catch (Exception ex) 				{			}
			}
			if (mraidV2RRuleMap.containsKey(MRAID_WEEKSINMONTH)) {
				try {
					String weeksInMonthStr = mraidV2RRuleMap.get(MRAID_WEEKSINMONTH);
					String[] weeksInMonth = weeksInMonthStr.split(",");

					if (weeksInMonth.length > 0) {
						androidRRuleStr.append("BYWEEKNO=");
					}

					String weekInMonthStr = null;
					for (int j = 0; j < weeksInMonth.length; j++) {
						weekInMonthStr = weeksInMonth[j];
						androidRRuleStr.append(weekInMonthStr);
						if (j < weeksInMonth.length-1) {
							androidRRuleStr.append(",");
						}
					}
					androidRRuleStr.append(";");
				}catch(Exception ex) 		{			}
			}
			if (mraidV2RRuleMap.containsKey(MRAID_EXPIRES)) {
				try {
					String yearStr = null;
					String monthStr = null;
					String dayStr = null;

					recurrentValueStr = mraidV2RRuleMap.get(MRAID_EXPIRES);

					int lastIndex = recurrentValueStr.lastIndexOf(":");

					Calendar expiryDate = Calendar.getInstance();

					if ( lastIndex == recurrentValueStr.length() - 3) {
						//remove last colon
						StringBuffer recurrentBuffer = new StringBuffer();
						recurrentBuffer.append(recurrentValueStr.substring(0, lastIndex)).append(recurrentValueStr.substring(lastIndex + 1, recurrentValueStr.length()));
						expiryDate = convertStrToTimestamp(recurrentBuffer.toString());

					} else {
						expiryDate = convertStrToTimestamp(recurrentValueStr);
					}

					// Values shorter than two characters get one leading zero, so month 3 becomes
					// "03" and day 9 becomes "09".
					yearStr = expiryDate.get(Calendar.YEAR) +"";

					if (yearStr != null && yearStr.length() == 1) {
						yearStr = "0" + yearStr;
					}

					monthStr = expiryDate.get(Calendar.MONTH) + 1 + "";

					if (monthStr != null && monthStr.length() == 1) {
						monthStr = "0" + monthStr;
					}

					dayStr = expiryDate.get(Calendar.DAY_OF_MONTH) + "";

					if (dayStr != null && dayStr.length() == 1) {
						dayStr = "0" + dayStr;
					}

					// Unlike the JSON adapter, UNTIL here carries only the date as YYYYMMDD, with
					// no time part.
					String dateUntillStr = yearStr + monthStr + dayStr;

					androidRRuleStr.append("UNTIL=")
					.append(dateUntillStr)
					.append(";");

				}catch (Exception ex) 	{			}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "scheduleevent", "Recurrence Rule: " +androidRRuleStr.toString() );
		}
		return androidRRuleStr.toString();

	}

	/**
	 * URL-encodes the whole string as UTF-8, checks the encoded form with URI.create, then decodes
	 * it again. Because decoding reverses encoding, ordinary text comes back equal to the input,
	 * for example "a b/c" goes to "a+b%2Fc" and back to "a b/c". Null is returned only when a
	 * UTF-8 encoding exception is reported.
	 */
	public static String parseURI(String urlString)
	{
		String newUrlString = null;
		try {
			newUrlString = URLEncoder.encode (urlString, "utf-8");
		} catch (UnsupportedEncodingException e) {

			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			newUrlString = null;
		}

		if (newUrlString == null ) {
			return null;
		}

		try {
			URI urlObj = URI.create(newUrlString);
			newUrlString = URLDecoder.decode(urlObj.toString(),"UTF-8");

		} catch (UnsupportedEncodingException e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			newUrlString = null;

		} 

		return newUrlString;		
	}

	/**
	 * Without ACCESS_NETWORK_STATE, or when the connectivity lookup throws, the state is unknown
	 * and the method reports true. False comes back only when the permission is granted and no
	 * active network is connected.
	 */
	public static boolean checkNetworkStatus(Context context)
	{
		
		boolean status  = false;
		
		String nwPermission = "android.permission.ACCESS_NETWORK_STATE";
		int nwPerm = context.checkCallingOrSelfPermission(nwPermission);
		
		if(nwPerm == PackageManager.PERMISSION_DENIED) 
		{
			status = true;
			if (RFMLog.canLogDebug()) {
				RFMLog.d(LOG_TAG, "network", "No permission to check satus");
			}
		} else {
			
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 

				NetworkInfo nwInfo = cm.getActiveNetworkInfo();

				if ((nwInfo != null) && (nwInfo.isConnected())) { 
					status = true;
				} 
			} catch (Exception e) {
				status = true;
			}
		}
		
		return status;
	}

	/**
	 * An instance method, not static: inserts a reminder row for the event and returns the new
	 * row's id parsed from the returned URI. Minutes is the lead time and method is a reminder
	 * method value.
	 */
	@SuppressLint("NewApi") long addReminder(ContentResolver cr, long eventID, int minutes, int method) {

		Uri uri = CalendarContract.Reminders.CONTENT_URI;

		ContentValues cv = new ContentValues();
		cv.put("event_id", eventID);
		cv.put("minutes", minutes);
		cv.put("method", method);

		Uri newReminder = cr.insert(uri, cv);
		return ContentUris.parseId(newReminder);
	}


	/**
	 * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
	 * one, which may be IPv4 or IPv6. The result is null when none exists or the interface list
	 * cannot be read.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d(LOG_TAG, "ipaddress", "Error while obtaining ip for device");
			}
		}
		return null;
	}

	/**
	 * Held weakly so these static fields do not keep the WebView or window manager alive; get()
	 * may return null after collection.
	 */
	private static WeakReference<WebView> webView 			= null;
	private static WeakReference<WindowManager> windowManager 	= null;
	
	/**
	 * Acts only on API 19 and removes the WebView window added by clearWebViewDeadlock. Every
	 * failure is swallowed, including a null from a cleared weak reference or a view that was
	 * never added.
	 */
	public static void clearWebViewMem()
	{
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "webviewmem", "reset invisible WebView on KITKAT");				
			}
			
			try {
				if (windowManager != null && webView != null) {
					windowManager.get().removeViewImmediate(webView.get());
				}
			} catch (Exception ex) {}
			
		}
	}
	
	/**
	 * On API 19 only, removes any earlier window, then adds a new 1x1 transparent WebView, loaded
	 * with an empty HTML document, at the top-left corner. It uses a toast-type window that takes
	 * neither focus nor touches. The application context is used so the WebView is not tied to the
	 * calling activity.
	 */
	public static void clearWebViewDeadlock(Context context){
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			
			clearWebViewMem();
			
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "webviewmem", "create invisible WebView on KITKAT");
			}
			
			
			webView = new  WeakReference<WebView>(new WebView(context.getApplicationContext()));
			webView.get().setBackgroundColor(Color.TRANSPARENT);
			webView.get().loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.width = 1;
			params.height = 1;
			params.type = WindowManager.LayoutParams.TYPE_TOAST;
			params.flags =WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			params.format = PixelFormat.TRANSPARENT;
			params.gravity = Gravity.START | Gravity.TOP;

			windowManager =  new WeakReference<WindowManager>((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)); 
			windowManager.get().addView(webView.get(), params);
		}
	}

	/**
	 * Returns a new DisplayMetrics filled from the default display of the window manager.
	 */
	protected static DisplayMetrics getDisplayMetrics(Context context)
	{
		DisplayMetrics metrics = null;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		metrics =  new DisplayMetrics();
		display.getMetrics(metrics);
		
		return metrics;
	}

	/**
	 * The context must be an Activity; any other context fails the cast, which is caught and gives
	 * false. True means the window flags include FLAG_FULLSCREEN.
	 */
	public static boolean isAppInFullScreenMode(Context context)
	{
		try {
			int  flags = ((Activity)context).getWindow().getAttributes().flags;
			return ((flags &  WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		} catch (Exception ex)  {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Looks up the platform dimension "status_bar_height" by name and returns its pixel size; the
	 * result is 0 when the resource does not exist or the lookup throws.
	 */
	public static int getStatusBarHeight(Context context) 
	{   
		int result = 0;
		try {
			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = context.getResources().getDimensionPixelSize(resourceId);
			}
		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "statusbar", "Exceptions while estimating device's screen dimensions " + ex.toString());
			}
		}
		return result;
	}

	/**
	 * The content view's top offset minus the status bar height: a content top of 120 px with a 50
	 * px status bar gives 70. A top of 0 returns 0 directly, and a non-Activity context is caught
	 * and also gives 0.
	 */
	protected static int getTitleBarHeight(Context context)
	{
		int result = 0;
		try{
			result = ((Activity)context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

			if( result == 0){
				return 0;
			}
			result = result - getStatusBarHeight(context);
		} catch (Exception ex)  {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	protected static ScreenDisplayMetrics getScreenDisplayMetrics(Context context)
	{

		// Builds a new ScreenDisplayMetrics from the context on each call; nothing is cached.
		return new ScreenDisplayMetrics(context);
	}
}
