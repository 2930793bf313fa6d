/*
 * Locks and releases the screen orientation of the Activity held as context on behalf of an ad.
 * setOrientation first asks canForceOrientation whether the activity's manifest entry permits the
 * change, then stores allowOrientation and forcedOrientation and has applyOrientation request the
 * orientation through setRequestedOrientation. The first request of a cycle saves the activity's
 * previous requested orientation. resetOrientation restores that saved value and clears it, so a
 * lock followed by a reset returns the activity to its earlier setting. The three-argument
 * setOrientation stores the values but applies them only while the ad is in landing view or is an
 * interstitial.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.syrodex.util.RFMLog;

/*
This class is used to handle appropriate orientation handling for interstitials and ad views.
 */

public class OrientationManager {

	private Context context;
	private String logTag = "OrientationManager";
	private boolean allowOrientation = true;
	private Orientation forcedOrientation = Orientation.NONE;

	/**
	 * Null means nothing is saved. It is filled only once per lock cycle, so repeated locks never
	 * overwrite the original value with a forced one.
	 */
	private Integer savedRequestedOrientation;

	public final static String ALLOWORIENTATION = "allowOrientationChange";
	public final static String FORCEORIENTATION = "forceOrientation";

	/**
	 * Orientation used when calling activity.setRequestedOrientation() */
	public enum Orientation {

		PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
		LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
		NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		private final int value;

		private Orientation(final int orientation) {
			value = orientation;
		}

		int getValue() {
			return value;
		}
	}


	public OrientationManager(final Context context) {
		this.context = context;
	}


	/**
	 * Sets the specified orientation. If forcing orientation, make sure the activity has the appropriate configChanges set.
	 */
	public boolean setOrientation(final Orientation orientation, final boolean allowOrientation) {

		// When forcing is not permitted, neither stored field changes and nothing is requested.
		if (canForceOrientation(orientation)) {
			this.allowOrientation = allowOrientation;
			forcedOrientation = orientation;
			applyOrientation();

			return true;
		}

		if(RFMLog.canLogErr())
			Log.e(logTag, "Unable to force orientation, check manifest for configChange and setSize");

		return false;
	}


	public boolean setOrientation(final Orientation orientation, final boolean allowOrientation,
			AdState.AdStateRO adStateRO) {

		if (canForceOrientation(orientation)) {
			this.allowOrientation = allowOrientation;
			forcedOrientation = orientation;

			if(RFMLog.canLogVerbose())
			RFMLog.v(logTag, "Orientation ","Interstitial = "+adStateRO.isAdInterstitial()+
			" | Ad State == "+adStateRO.getCurrentState().name());

			// The new values are already stored at this point. When the ad is neither in landing
			// view nor interstitial, they are kept but not applied, and the method reports false.
			if(adStateRO.isAdInLandingView() || adStateRO.isAdInterstitial())
			{
				applyOrientation();
				return true;
			}
			else
			{
				return false;
			}
		}

		if(RFMLog.canLogErr())
			Log.e(logTag, "Unable to force orientation, check manifest for configChange and setSize");
		return false;
	}

	@SuppressLint("InlinedApi")
	private boolean canForceOrientation(final Orientation orientation) {

		// NONE is allowed without checking the manifest.
		if (orientation == Orientation.NONE) {
			return true;
		}

		// The context is treated as an Activity; every later step reads its manifest entry through
		// the PackageManager.
		final Activity activity = (Activity)context;

		if (activity == null) {
			return false;
		}

		ActivityInfo info;

		try {
			info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, activity.getClass()), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		final int currentOrientation = info.screenOrientation;

		// A manifest that fixes the orientation permits only that same value. For example, a
		// portrait-locked activity accepts PORTRAIT and rejects LANDSCAPE.
		if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			return (currentOrientation == orientation.getValue());
		}

		/*
		 * Activity supports changing orientation if it is explicitly added in the manifest w/ configChanges keyword.
		 */
		final int config = info.configChanges;
		// An unspecified manifest orientation needs orientation in configChanges. From API 13 on
		// it also needs screenSize, because rotation changes the screen size on those versions as
		// well.
		boolean canForce = hasConfigFlag(config, ActivityInfo.CONFIG_ORIENTATION);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			canForce = canForce && hasConfigFlag(config, ActivityInfo.CONFIG_SCREEN_SIZE);
		}

		return canForce;
	}

	public void resetOrientation() {
		try{
		// The saved value is cleared even when nothing was restored. Exceptions are logged and
		// never rethrown to the caller.
		if (context != null && savedRequestedOrientation != null) {
			((Activity)context). setRequestedOrientation(savedRequestedOrientation);
		}
		savedRequestedOrientation = null;

		}
		catch(Exception e)
		{
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
			else
				if(RFMLog.canLogDebug())
					RFMLog.d(logTag, "mraidEvent", "Failed to reset orientation, "+e.getMessage());
		}

	}

	private void applyOrientation() {
		if (forcedOrientation == Orientation.NONE) {
			// With NONE, allowing rotation releases the lock. Disallowing it pins the orientation
			// the configuration reports now, as the matching requested orientation.
			if (allowOrientation) {
				resetOrientation();
			}
			else {
				// For example, if the configuration reports landscape,
				// SCREEN_ORIENTATION_LANDSCAPE is requested, which keeps the current orientation
				// fixed.
				final int orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? Orientation.LANDSCAPE.getValue() : Orientation.PORTRAIT.getValue();
				applyRequestedOrientation(orientation);
			}
		}
		else {
			applyRequestedOrientation(forcedOrientation.getValue());
		}
	}

	private void applyRequestedOrientation(final int orientation) {
		if (context == null)
			return;
		// The activity's own requested orientation is captured only before the first forced value,
		// so resetOrientation can restore it.
		if (savedRequestedOrientation == null) {
			savedRequestedOrientation = ((Activity)context).getRequestedOrientation();
		}

		((Activity)context).setRequestedOrientation(orientation);
	}

	private static boolean hasConfigFlag(final int config, final int flag) {
		return (config & flag) != 0;
	}

	/**
	 * Only the exact lowercase strings match; null, "Portrait" or any other value gives NONE.
	 */
	public Orientation parseOrientation(final String value) {
		Orientation o = Orientation.NONE;
		if("portrait".equals(value))
			o = Orientation.PORTRAIT;
		else if("landscape".equals(value))
			o = Orientation.LANDSCAPE;
		return o;

	}
	/**
	 * Maps 0 to "portrait" and 1 to "landscape"; every other integer gives "none".
	 */
	public static String parseOrientationToString(final int value) {
		switch(value)
		{
		case 0: return "portrait";
		case 1: return "landscape";
		default: return "none";
		}
	}
}
