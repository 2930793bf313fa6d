/*
 * Saves, reads, removes and clears string values in one private SharedPreferences file, named by
 * the constant below, through static helpers. The CacheServiceIF methods store and fetch nothing
 * and report failure. Each helper swallows exceptions and prints them only when debug logging is
 * on.
 */
package com.syrodex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefService implements CacheServiceIF<String> {

	public static final String SHARED_PREFERENCE_NAME = "rfmsdk";

	/**
	 * Does nothing and returns false, as removeData does; getData always returns null.
	 */
	@Override
	public boolean cacheData(String keyIn, String data) {
		return false;
	}

	@Override
	public String getData(String key, int dataType) {
		return null;
	}

	@Override
	public boolean removeData(String keyIn) {
		return false;
	}

	/**
	 * Save a value in sharedPrefs
	 */
	public static void saveToCache(Context applicationContext, String key, String value) {
		// Any null argument makes the call a silent no-op.
		if(key == null || value == null || applicationContext == null) {
			return;
		}

		try {
			SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, value);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so a read right after this call sees the value.
			editor.apply();
		} catch(Exception e) {
			if (RFMLog.canLogDebug()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read from the sharedprefs
	 */
	public static String readFromCache(Activity activity, String key) {
		if(key == null || activity == null) {
			return null;
		}
		String result = null;
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			// Null is returned for a missing key, and also for null arguments or a failure.
			result = sharedPreferences.getString(key, null);
		} catch(Exception e) {
			if (RFMLog.canLogDebug()) {
				e.printStackTrace();
			}
		}

		return result;
	}
	/**
	 * Remove a key-value pair from the sharedPrefs
	 */
	public static void removeFromCache(Context applicationContext, String key) {
		if(key == null || applicationContext == null) {
			return;
		}

		try {
			SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(key);
			editor.apply();
		} catch(Exception e) {
			if (RFMLog.canLogDebug()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears all cache from sharedpreferences
	 */
	public static void clearAllCache(Context context) {

		// There is no null check, so a null context throws inside the try and is only logged.
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			editor.apply();
		} catch(Exception e){
			if(RFMLog.canLogDebug()){
				e.printStackTrace();
			}
		}
	}
}
