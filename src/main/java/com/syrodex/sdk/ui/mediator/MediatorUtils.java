/*
 * Static helpers the mediator uses to reach device features: it saves a bitmap to the public
 * Pictures directory and the media store, opens dialer, SMS and calendar-insert screens through
 * intents, and reads screen and window facts. The capability flags are static state shared by all
 * callers. initDeviceCapabilities fills them once and returns early when inlineVideoAvailable is
 * already non-null. openPhone and openSms read those flags, so both return false until
 * initialization has found a phone radio. addCalendarEvent turns a string map into an insert
 * Intent, using parseCalendar for times and buildRecurrenceRule for the RRULE. On API 19 only, a
 * 1x1 invisible WebView window can be added and later removed.
 */
package com.syrodex.sdk.ui.mediator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;

import com.syrodex.util.RFMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class contains utility function for the mediator
 * 
 */
@SuppressLint("SimpleDateFormat")
class MediatorUtils {

	/**
	 * Capability flags start false and stay so until initDeviceCapabilities runs; addCalendarEvent
	 * also rewrites calendarAvailable on each call.
	 */
	private static Boolean telephonyAvailable = false;
	private static Boolean smsAvailable = false;
	private static Boolean calendarAvailable = false;
	private static Boolean storePictureAvailable = false;
	/**
	 * Null means detection has not run yet, and initDeviceCapabilities uses that as its run-once
	 * marker.
	 */
	private static Boolean inlineVideoAvailable = null;

	/**
	 * Returns 0 for null, non-numeric or out-of-range input, so a caller cannot tell a real "0"
	 * from a bad value: "12" gives 12, while "12px" and "2147483648" both give 0.
	 */
	protected static int parseIntSafe(String intStr) {
		if (intStr == null)
			return 0;
		try {
			return Integer.parseInt(intStr);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Creates an empty file named RP, then the current time as yyyyMMdd_HHmmss, then an
	 * underscore, a random part from createTempFile and .jpg. Creation failures propagate to the
	 * caller as exceptions.
	 */
	@SuppressLint("SimpleDateFormat")
	protected static File createImageFile() throws Exception {

		File imageFile = null;
		try {
			// Create an image file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "RP" + timeStamp + "_";

			File storageDir = getPicturesDirectory();
			// Both branches sit under the verbose check, so the missing-directory message is only
			// logged at verbose level, even though it is written at debug.
			if (RFMLog.canLogVerbose()) {
				if (storageDir != null)
					RFMLog.v("RFMMediatorUtils", "gallery", "path:" + storageDir.getAbsolutePath());
				else
					RFMLog.d("RFMMediatorUtils", "gallery", "Gallery directory is not available");
			}
			// createTempFile creates the file on disk, so the exists() check in
			// saveBitmapToGallery passes whenever this call succeeds.
			imageFile = File.createTempFile(imageFileName, /* prefix */
			".jpg", /* suffix */
			storageDir /* directory */
			);
			return imageFile;
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Only resolves the shared external Pictures path and does not create it. If the directory is
	 * missing, createTempFile fails with an IOException.
	 */
	private static File getPicturesDirectory() throws Exception {
		try {
			File file = null;
			String dir = "";
			file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dir);
			return file;
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Writes the bitmap as a JPEG at quality 85 into a new file from createImageFile, then asks
	 * MediaStore.insertImage to add that file to the gallery. Returns true only when the media
	 * store returns a URI string, and false when no file could be created. Exceptions are printed
	 * and rethrown.
	 */
	protected static boolean saveBitmapToGallery(Context context, Bitmap bitmap) throws Exception {

		File imageFile = null;
		OutputStream outStream = null;
		boolean status = false;
		try {

			imageFile = createImageFile();
			if (imageFile == null || !imageFile.exists()) {
				return status;
			}
			outStream = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
			// Flush and close before insertImage so the media store reads a complete file. The
			// finally block closes the stream again, which also covers the exception path; closing
			// an already closed FileOutputStream has no effect.
			outStream.flush();
			outStream.close();
			// insertImage returns null on failure, which leaves status false.
			String fileUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), imageFile.getAbsolutePath(),
					imageFile.getName(), imageFile.getName());
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMMediatorUtils", "downloadimage", "Downloaded image at " + fileUrl);
			}
			if (fileUrl != null) {
				status = true;
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (imageFile != null) {
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
		}
		return status;
	}

	/**
	 * Opens the calendar's insert screen prefilled from the map; the user confirms there, and this
	 * code does not write the event. Returns false below API 14, or when startActivity throws. The
	 * keys read are description, location, summary, start, end, status, transparency and
	 * exceptionDates, plus the recurrence keys that buildRecurrenceRule reads.
	 */
	@SuppressLint("NewApi")
	protected static boolean addCalendarEvent(Context context, HashMap<String, String> calendarMap) throws NoClassDefFoundError,
			Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			calendarAvailable = false;
			return false;
		} else {
			calendarAvailable = true;
		}

		Calendar.getInstance();
		Calendar.getInstance();

		Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
		// NEW_TASK lets the activity start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (calendarMap.containsKey("description"))
			intent.putExtra(CalendarContract.Events.DESCRIPTION, calendarMap.get("description"));
		if (calendarMap.containsKey("location"))
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, calendarMap.get("location"));
		if (calendarMap.containsKey("summary"))
			intent.putExtra(CalendarContract.Events.TITLE, calendarMap.get("summary"));

		if (calendarMap.containsKey("start")) {
			// A malformed start string yields the current time rather than an error. The calendar
			// keeps the device's default zone even when the string carries an offset, so
			// EVENT_TIMEZONE is always the device's zone ID.
			Calendar calStart = MediatorUtils.parseCalendar(calendarMap.get("start"));
			intent.putExtra("beginTime", calStart.getTimeInMillis());
			intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, calStart.getTimeZone().getID());
		}

		if (calendarMap.containsKey("end")) {
			Calendar calEnd = MediatorUtils.parseCalendar(calendarMap.get("end"));
			intent.putExtra("endTime", calEnd.getTimeInMillis());
		}

		if (calendarMap.containsKey("status"))
			intent.putExtra(CalendarContract.Events.STATUS, calendarMap.get("status"));

		if (calendarMap.containsKey("transparency")) {
			// Only the word transparent, in any case, marks the event free; every other value,
			// empty included, marks it busy.
			intent.putExtra(CalendarContract.Events.AVAILABILITY, "transparent".equalsIgnoreCase(calendarMap.get("transparency"))
					? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY);
		}

		// An empty map or one with no recurrence keys gives an empty string, and then no RRULE
		// extra is added.
		String rrule = MediatorUtils.buildRecurrenceRule(calendarMap);
		if (rrule != null && rrule.length() > 0) {
			intent.putExtra(CalendarContract.Events.RRULE, rrule);
		}

		if (calendarMap.containsKey("exceptionDates")) {
			try {
				String edates = calendarMap.get("exceptionDates");
				// Splitting any string yields at least one element, so the EXDATE= prefix is
				// always written. Values pass through unchanged, so "a,b" becomes EXDATE=a,b.
				String[] exceptions = edates.split(",");
				StringBuffer sb = new StringBuffer();
				if (exceptions.length > 0) {
					sb.append("EXDATE=");
				}
				Calendar calEx = null;
				for (int i = 0; i < exceptions.length; i++) {
					sb.append(exceptions[i]);
					if (i < exceptions.length - 1) {
						sb.append(",");
					}
				}
				intent.putExtra(CalendarContract.Events.EXDATE, sb.toString());
			} catch (Exception ex) {
				if (RFMLog.canLogVerbose()) {
					ex.printStackTrace();
				}

				if (RFMLog.canLogDebug()) {
					RFMLog.d("RFMMediatorUtils", "calendarevent", "Problem while handling device calendar recurrence rule for RFM Ad");
				}

			}

		}
		try {
			// A missing calendar app or a refused start is logged and turns into false, not an
			// exception.
			context.startActivity(intent);
		} catch (Exception ex) {

			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
			if (RFMLog.canLogErr()) {
				RFMLog.e("RFMMediatorUtils", "calendarevent", "Cannot schedule Calendar event as specified, " + ex.toString());
			}
			return false;
		}

		return true;
	}

	/**
	 * Expects the yyyy-MM-dd'T'HH:mmZ pattern; an offset written with a colon, such as +05:30, is
	 * accepted too. On any parse error it returns the current time, so callers cannot detect the failure.
	 */
	protected static Calendar parseCalendar(String time) {
		// The calendar is created before parsing, so a failed parse returns the current time. A
		// successful parse changes only the instant and keeps the device's default zone.
		Calendar cal = Calendar.getInstance();
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
			// Only an offset at the very end is rewritten, so "+05:30" becomes "+0530"; a colon
			// anywhere else is left alone.
			Date date = dateFormat.parse(time.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
			cal.setTime(date);
		} catch (Exception ex) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMMediatorUtils", "prasetime", "Could not convert provided string " + time
						+ " to timestamp format yyyy-MM-dd'T'HH:mm:ss.SSSZ, " + ex.toString());
			}
		}
		return cal;
	}

	// Maps 0 (Sunday) to 6 (Saturday) onto the RRULE day codes
	private static String dayOfWeekCode(int dayOfWeek) {
		// Any other value, including the -1 that buildRecurrenceRule uses for an unparsable day,
		// gives an empty string.
		String d = "";
		switch (dayOfWeek) {
		case 0:
			d = "SU";
			break;
		case 1:
			d = "MO";
			break;
		case 2:
			d = "TU";
			break;
		case 3:
			d = "WE";
			break;
		case 4:
			d = "TH";
			break;
		case 5:
			d = "FR";
			break;
		case 6:
			d = "SA";
			break;
		}
		return d;
	}

	/**
	 * Builds an RRULE body from optional map keys, always in the order FREQ, INTERVAL, BYMONTHDAY,
	 * BYDAY, BYMONTH, BYYEARDAY, BYWEEKNO, UNTIL, and ends each part with a semicolon. Each key
	 * has its own catch, so a bad value drops or truncates only its own part. For example,
	 * frequency=weekly, interval=2 and daysInWeek=1,3 give FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;.
	 */
	protected static String buildRecurrenceRule(HashMap<String, String> eventMap) {
		StringBuilder sb = new StringBuilder("");
		if (eventMap == null || eventMap.isEmpty())
			return sb.toString();
		try {
			String frequency = "";

			if (eventMap.containsKey("frequency")) {
				try {
					String freqStr = eventMap.get("frequency");
					if (freqStr.equalsIgnoreCase("daily")) {
						sb.append("FREQ=DAILY");
					} else if (freqStr.equalsIgnoreCase("weekly")) {
						sb.append("FREQ=WEEKLY");
					} else if (freqStr.equalsIgnoreCase("monthly")) {
						sb.append("FREQ=MONTHLY");
					} else if (freqStr.equalsIgnoreCase("yearly")) {
						sb.append("FREQ=YEARLY");
					}
					// The semicolon is appended even for an unrecognised frequency, so a value
					// such as hourly leaves a bare leading ";".
					sb.append(";");
				} catch (Exception ex) {
				}
			}

			if (eventMap.containsKey("interval")) {
				try {
					// A non-numeric interval throws here, and its catch leaves out the whole
					// INTERVAL part.
					Integer interval = Integer.parseInt(eventMap.get("interval"));
					if (interval != null) {
						sb.append("INTERVAL=").append(interval.toString()).append(";");
					}
				} catch (Exception ex) {
				}
			}

			if (eventMap.containsKey("daysInMonth")) {
				try {
					String dMonth = eventMap.get("daysInMonth");
					// Month-day values are copied as given, without any range check; the same
					// holds for BYMONTH, BYYEARDAY and BYWEEKNO below.
					String[] daysInMonth = dMonth.split(",");
					if (daysInMonth.length > 0) {
						sb.append("BYMONTHDAY=");
					}
					for (int i = 0; i < daysInMonth.length; i++) {
						String day = daysInMonth[i];
						sb.append(day);
						if (i < daysInMonth.length - 1) {
							sb.append(",");
						}
					}
					sb.append(";");
				} catch (Exception ex) {
				}
			}

			if (eventMap.containsKey("daysInWeek")) {
				try {
					String dWeek = eventMap.get("daysInWeek");
					String[] daysInWeek = dWeek.split(",");
					int day = -1;
					if (daysInWeek.length > 0) {
						sb.append("BYDAY=");
					}
					for (int i = 0; i < daysInWeek.length; i++) {
						day = -1;
						try {
							// An unparsable entry stays -1 and maps to an empty code, so "1,x"
							// gives BYDAY=MO,;.
							day = Integer.parseInt(daysInWeek[i]);
						} catch (Exception ex) {

						}
						sb.append(dayOfWeekCode(day));
						if (i < daysInWeek.length - 1) {
							sb.append(",");
						}
					}

					sb.append(";");
				} catch (Exception ex) {
				}
			}

			if (eventMap.containsKey("monthsInYear")) {
				try {
					String mInYear = eventMap.get("monthsInYear");
					String[] monthsInYear = mInYear.split(",");
					if (monthsInYear.length > 0) {
						sb.append("BYMONTH=");
					}
					for (int i = 0; i < monthsInYear.length; i++) {
						sb.append(monthsInYear[i]);
						if (i < monthsInYear.length - 1) {
							sb.append(",");
						}
					}
					sb.append(";");
				} catch (Exception ex) {
				}
			}

			if (eventMap.containsKey("daysInYear")) {
				try {
					String dYear = eventMap.get("daysInYear");
					String[] daysInYear = dYear.split(",");
					if (daysInYear.length > 0) {
						sb.append("BYYEARDAY=");
					}
					for (int i = 0; i < daysInYear.length; i++) {
						sb.append(daysInYear[i]);
						if (i < daysInYear.length - 1) {
							sb.append(",");
						}
					}
					sb.append(";");
				} catch (Exception ex) {
				}
			}

			if (eventMap.containsKey("weeksInMonth")) {
				try {
					String wInMonth = eventMap.get("weeksInMonth");
					String[] weeksInMonth = wInMonth.split(",");
					if (weeksInMonth.length > 0) {
						// Values from the weeksInMonth key are emitted under BYWEEKNO unchanged.
						sb.append("BYWEEKNO=");
					}
					for (int i = 0; i < weeksInMonth.length; i++) {
						sb.append(weeksInMonth[i]);
						if (i < weeksInMonth.length - 1) {
							sb.append(",");
						}
					}
					sb.append(";");
				} catch (Exception ex) {
				}
			}

			if (eventMap.containsKey("expires")) {
				try {
					// The expiry becomes UNTIL in yyyyMMdd form, read in the device's default
					// zone. An unparsable expiry falls back to today's date through parseCalendar.
					String exp = eventMap.get("expires");
					String date = "";
					Calendar cal = null;
					/*
					 * A colon three characters from the end (as in a +hh:mm offset) is removed so that the
					 * value matches the yyyy-MM-dd'T'HH:mmZ pattern
					 */
					if (exp.lastIndexOf(":") == (exp.length() - 3)) {
						StringBuffer stb = new StringBuffer();
						int colonIndex = exp.lastIndexOf(":");
						stb.append(exp.substring(0, colonIndex)).append(
								exp.substring((colonIndex + 1), exp.length()));
						cal = parseCalendar(stb.toString());
					} else {
						cal = parseCalendar(exp);
					}
					Integer year = cal.get(Calendar.YEAR);
					String sYear = year.toString();
					// The one-digit padding only affects years 0 to 9, because a normal year
					// already has four digits.
					if (sYear != null && sYear.length() == 1) {
						sYear = "0" + sYear;
					}
					// January starts from 0
					Integer month = cal.get(Calendar.MONTH) + 1;
					String sMonth = month.toString();
					// For example, Calendar.MONTH 8 becomes 9 and is padded to 09.
					if (sMonth != null && sMonth.length() == 1) {
						sMonth = "0" + sMonth;
					}
					Integer day = cal.get(Calendar.DAY_OF_MONTH);
					String sDay = day.toString();
					if (sDay != null && sDay.length() == 1) {
						sDay = "0" + sDay;
					}
					// Year, month and day are joined with no separators, giving the yyyyMMdd form
					// used by UNTIL.
					date = sYear + sMonth + sDay;
					sb.append("UNTIL=").append(date).append(";");

				} catch (Exception ex) {

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMMediatorUtils", "scheduleevent", "Recurrence Rule: " + sb.toString());
		}
		return sb.toString();
	}

	/**
	 * These keep the invisible WebView and the WindowManager it was added to, so that
	 * removeHiddenWebView can detach it later. If either referent has been collected, get()
	 * returns null, and the resulting failure is swallowed in removeHiddenWebView.
	 */
	private static WeakReference<WebView> hiddenWebView = null;
	private static WeakReference<WindowManager> windowManager = null;

	protected static void removeHiddenWebView() {
		// Only used on KitKat (API 19)
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT)
			return;

		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMMediatorUtils", "webviewmem", "reset invisible WebView on KITKAT");
		}

		// Any failure is ignored, including a view that was never added or was already removed.
		// The fields are not cleared afterwards.
		try {

			if (windowManager != null && hiddenWebView != null)
				windowManager.get().removeViewImmediate(hiddenWebView.get());

		} catch (Exception ex) {
		}

	}

	protected static void createHiddenWebView(Context context) {
		// Adds a 1x1 invisible WebView window, only on KitKat (API 19)
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT)
			return;
		// The previous view is detached first, so repeated calls keep at most one hidden window
		// attached.
		removeHiddenWebView();
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMMediatorUtils", "webviewmem", "create invisible WebView on KITKAT");
		}
		// Built on the application context, so the view holds no Activity.
		hiddenWebView = new WeakReference<WebView>(new WebView(context.getApplicationContext()));
		hiddenWebView.get().setBackgroundColor(Color.TRANSPARENT);
		hiddenWebView.get().loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
		WindowManager.LayoutParams hiddenWindowLayout = new WindowManager.LayoutParams();
		hiddenWindowLayout.width = 1;
		hiddenWindowLayout.height = 1;
		// A toast-type window with the not-focusable and not-touchable flags sits on screen
		// without taking input away from the app.
		hiddenWindowLayout.type = WindowManager.LayoutParams.TYPE_TOAST;
		hiddenWindowLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		hiddenWindowLayout.format = PixelFormat.TRANSPARENT;
		hiddenWindowLayout.gravity = Gravity.START | Gravity.LEFT | Gravity.TOP;
		windowManager = new WeakReference<WindowManager>((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		windowManager.get().addView(hiddenWebView.get(), hiddenWindowLayout);
	}

	/**
	 * Fills metrics from the default display of the window service, in pixels.
	 */
	protected static DisplayMetrics getDisplayMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}

	/**
	 * A context that is not an Activity throws ClassCastException here, which the catch turns into
	 * false.
	 */
	protected static boolean isFullscreenWindow(Context context) {
		try {
			return (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	protected static int getStatusBarHeight(Context context) {
		try {
			int statusBarHeight = 0;
			// Looks up the platform dimension named status_bar_height. It returns 0 when that
			// resource is absent or the lookup throws.
			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
			}
			return statusBarHeight;
		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMMediatorUtils", "statusbar", "Exceptions while estimating device's screen dimensions "
						+ ex.toString());
			}
		}
		return 0;
	}

	protected static ScreenDisplayMetrics createDeviceInfo(Context context) {
		return new ScreenDisplayMetrics(context);
	}

	protected static void initDeviceCapabilities(Context context) {

		if(inlineVideoAvailable != null){
			return; // capabilities are detected only once
		}
		
		// A device with no phone radio gets both telephony and SMS off; every other phone type
		// turns both on.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			telephonyAvailable = false;
			smsAvailable = false;
		} else {
			telephonyAvailable = true;
			smsAvailable = true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			inlineVideoAvailable = true;
		} else {
			inlineVideoAvailable = false;
		}

		// Checks only that the manifest requests the permission, not that it is granted. The flag
		// is only ever set to true here, never cleared.
		if (hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			storePictureAvailable = true;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			calendarAvailable = false;
		} else {
			calendarAvailable = true;
		}

		if (RFMLog.canLogVerbose()) {
			// The map is built only for this verbose log call.
			Map<String, String> infoMap = new WeakHashMap<String, String>();
			infoMap.put("sms", smsAvailable.toString());
			infoMap.put("telephony", telephonyAvailable.toString());
			infoMap.put("storePicture", storePictureAvailable.toString());
			infoMap.put("inlinevideo", inlineVideoAvailable.toString());
			infoMap.put("calendar", calendarAvailable.toString());
			RFMLog.formatLog("RFMMediatorUtils", "deviceinfo", infoMap, 5);
		}
	}

	/**
	 * Returns false before initDeviceCapabilities has run or on a device with no radio.
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
	 */
	protected static boolean openPhone(Context context, String uri) throws Exception {
		if (!telephonyAvailable)
			return false;
		try {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMMediatorUtils", "openphone", "Uri = " + uri + " Uri.parse " + Uri.parse(uri));
			}
			if (uri == null) {
				return false;
			}

			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// startActivitySafely returns false instead of throwing when no app handles the
				// intent.
				return startActivitySafely(context, intent);

			} catch (Exception ex) {
				RFMLog.e("RFMMediatorUtils", "error", "Error while launching phone activity " + ex.toString());
				throw ex;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Like openPhone, returns false until initDeviceCapabilities has found a phone radio, and
	 * false for a null uri.
	 */
	protected static boolean openSms(Context context, String uri) throws Exception {
		if (!smsAvailable)
			return false;
		try {

			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMMediatorUtils", "opensms", "Uri = " + uri + " Uri.parse " + Uri.parse(uri));
			}

			if (uri == null)
				return false;
			String smsuri = null;
			// Rewrites the number after the scheme into an "smsto:" URI
			String[] uriParts = uri.split(":");
			if (uriParts[1] != null) {
				smsuri = new String("smsto:" + uriParts[1]);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("address", smsuri);
			intent.setData(Uri.parse(smsuri));

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A second attempt repeats the same intent, and the last attempt builds it again
			// without FLAG_ACTIVITY_NEW_TASK.
			boolean result = startActivitySafely(context, intent);

			if (!result) {
				result = startActivitySafely(context, intent);
			}

			if (!result) {

				intent = new Intent(Intent.ACTION_VIEW);
				if (smsuri != null) {
					intent.putExtra("address", smsuri);
					intent.setData(Uri.parse(smsuri));
				}
				result = startActivitySafely(context, intent);

			}
			return result;

		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
			throw ex;
		}
	}

	/**
	 * Resolving the handler first means a missing app yields false instead of an
	 * ActivityNotFoundException. A SecurityException or any other exception also yields false.
	 */
	protected static boolean startActivitySafely(Context context, Intent intent) {
		// Try safely
		try {
			PackageManager packageManager = context.getPackageManager();
			if (intent.resolveActivity(packageManager) != null) {
				context.startActivity(intent);
				return true;
			} else {
				return false;
			}
		} catch (SecurityException ex) {
			return false;
		} catch (Exception ex) {
			return false;
		}

	}

	protected static boolean isPhoneAvailable() {
		return telephonyAvailable;
	}

	protected static boolean isSmsAvailable() {
		return smsAvailable;
	}

	protected static boolean isCalendarAvailable() {
		return calendarAvailable;
	}

	/**
	 * Call initDeviceCapabilities first: before that the field is null, and unboxing it throws
	 * NullPointerException.
	 */
	protected static boolean isInlineVideoAvailable() {
		return inlineVideoAvailable;
	}

	protected static boolean isStorePictureAvailable() {
		return storePictureAvailable;
	}

	/**
	 * Scans the permissions that the app's own manifest requests, using an exact string match. It
	 * returns false when the package lookup fails or the manifest requests no permissions.
	 */
	protected static boolean hasPermission(final Context context, final String permission) {
		try {
			final PackageManager packageManager = context.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (packageInfo.requestedPermissions != null) {
				for (String p : packageInfo.requestedPermissions) {
					if (p.equals(permission)) {
						return true;
					}
				}
			}
			return false;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
