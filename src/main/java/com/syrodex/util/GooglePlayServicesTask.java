/*
 * Reads the advertising ID and limit-ad-tracking flag from Google Play services, falling back to a
 * device ID, and keeps the result in a static map shared by every instance and the static methods.
 * fetchAdvertisingInfoAsTask builds a task and schedules it through RFMAsyncTask. The background
 * step stores the fetched map in the static cache, and onPostExecute passes that cache to the
 * handler while holding the lock. fetchAdvertisingInfo is the synchronous path and reuses the
 * cache when it is not empty. close clears the handler and the shared cache.
 */
package com.syrodex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * GooglePlayServicesTask Class To Launch background task to fetch device info from Google Play Services
 */
public class GooglePlayServicesTask extends AsyncTask<String, Void, String>{
	
	public static final String LOG_TAG = "GooglePlayServicesTask";
	
	private GooglePlayServiceHandler handler = null;
	private Boolean running = false; 
	private final Object runningLock = new Object();
	private Context context = null;
	private String logTag = null;
	/**
	 * Written by loadAdvertisingInfo and by a successful fetchLatestAdvertisingInfo; it may be
	 * null after close or after a failed background fetch.
	 */
	private static HashMap<String, String> advertisingInfo = new HashMap<String, String>();
	
	/**
	 * A successful lookup yields a map with AdvertisingId and LimitedAdTracking; the fallback map
	 * holds DeviceId alone.
	 */
	public static final String ADVERTISING_ID = "AdvertisingId";
	public static final String DEVICE_ID = "DeviceId";
	public static final String LIMITED_ADTRACKING = "LimitedAdTracking";
	
	
	public GooglePlayServicesTask(GooglePlayServiceHandler playServiceHandler, Context mContext, String logTag) {
		handler = playServiceHandler;
		context = mContext;
		this.logTag = logTag;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return loadAdvertisingInfo(params);
	}
	
	/**
	 * Params are ignored. It overwrites the shared cache with whatever the fetch returns,
	 * including the fallback map or null. Returning null means onPostExecute always receives null,
	 * so the handler reads the cache instead.
	 */
	protected String loadAdvertisingInfo(String... params) {
		running = true;
		GooglePlayServicesTask.advertisingInfo = GooglePlayServicesTask.fetchLatestAdvertisingInfo(context);
		return null;		
	}

	protected void onPostExecute(final String result) {
		notifyHandler(result);
	}
	
	/**
	 * Synchronized call to community handler to pass advertising info back to parent
	 */
	protected void notifyHandler(final String result) {
		// Shares its lock with close, so a close either happens before delivery, leaving no
		// handler, or waits until delivery ends.
		synchronized(runningLock) {
			running = false;
			if(handler != null) {
				handler.sendAdvertisingInfo(advertisingInfo,context,logTag);
			}
		}
	}
	
	
	/**
	 * Fetch the advertizing info. It will return the last fetched information. 
	 */
	public static HashMap<String, String> fetchAdvertisingInfo(Context mContext){
		// A null or empty cache, for example after close, triggers a fresh blocking lookup on the
		// caller's thread.
		if(advertisingInfo != null && !advertisingInfo.isEmpty()){
			return advertisingInfo;
		}
		else{
			return fetchLatestAdvertisingInfo(mContext);
		}
	}
	
	/*
	 * Fetches the latest advertising info fetched from google play services
	 * if no info fetched. It will return device id
	 */
	@SuppressLint("UseValueOf")
	public static HashMap<String, String> fetchLatestAdvertisingInfo(Context mContext){
		AdvertisingIdClient.Info adInfo = null;
		try {
			// The advertising ID is requested only when the status is SUCCESS; any other status
			// leaves adInfo null and leads to the device-ID fallback.
			int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
			if(status == ConnectionResult.SUCCESS){
				// A blocking call that throws IllegalStateException on the main thread, which is
				// one reason this work runs in the background.
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
			}else{
				if(RFMLog.canLogInfo()){
					RFMLog.i(LOG_TAG, "fetchadvertizingInfo", "GooglePlayServices is not Available");
				}
			}
		}
		//If there is an issue with Google play services it could give IO exception.
		catch (IOException e) {
		   if(RFMLog.canLogVerbose()){
				e.printStackTrace();			
			}	
		   Map<String, String> data = new WeakHashMap<String, String>();
		   data.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
		   data.put("error", e.getMessage());
		   RFMLog.formatLog(LOG_TAG, "error", data, RFMLog.ERR);
		} 
		catch (GooglePlayServicesNotAvailableException e) {
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();			
			}
			Map<String, String> data = new WeakHashMap<String, String>();
			data.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			data.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", data, RFMLog.ERR);
		} 
		catch (IllegalStateException e) {
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();			
			}
			Map<String, String> data = new WeakHashMap<String, String>();
			data.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			data.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", data, RFMLog.ERR);
		} 
		catch (GooglePlayServicesRepairableException e) {
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();			
			}
			Map<String, String> data = new WeakHashMap<String, String>();
			data.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			data.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", data, RFMLog.ERR);
		} 
		catch (Exception e) {
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();			
			}
			Map<String, String> data = new WeakHashMap<String, String>();
			data.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			data.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", data, RFMLog.ERR);
		}
		
		// On success it returns, for example, {AdvertisingId: id, LimitedAdTracking: "false"} and
		// stores the same map in the cache.
		if(adInfo != null){
			String advertisingId = adInfo.getId();
            boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            
            HashMap<String, String> returnValue = new HashMap<String, String>();
            returnValue.put(ADVERTISING_ID, advertisingId);
            returnValue.put(LIMITED_ADTRACKING, Boolean.toString(limitAdTracking));
            
            if(RFMLog.canLogInfo()){
            	RFMLog.formatLog(LOG_TAG, "deviceInfo", returnValue, RFMLog.INFO);
            }
            
            advertisingInfo = returnValue;
			return returnValue;
        }else{
        	//did not obtained device info, use deviceId
        	try{
        		// This method does not cache the fallback map; only loadAdvertisingInfo stores it,
        		// so a synchronous caller queries Play services again next time.
        		HashMap<String, String> returnValue = new HashMap<String, String>();
        		String deviceId = RFMUtils.fetchDeviceId(mContext);
        		if(RFMLog.canLogInfo()){
        			RFMLog.i(LOG_TAG, "deviceInfo", "Failed to obtain device info from GooglePlayServerice, using device Id" + deviceId);
                }
        		returnValue.put(DEVICE_ID, deviceId);
        		return returnValue;
        	}
        	catch(Exception e){
        		if(RFMLog.canLogVerbose()){
    				e.printStackTrace();			
    			}
        		Map<String, String> data = new WeakHashMap<String, String>();
        		data.put("desc", "Failed to device Id on device with Andorid version:"+Build.VERSION.SDK_INT);
    		   	data.put("error", e.getMessage());
    		   	RFMLog.formatLog(LOG_TAG, "error", data, RFMLog.ERR);
    		   	// If the device ID cannot be read, both static fetchers can return null, and a
    		   	// background run leaves the cache null.
    		   	return null;
        	}
        	
        }
	}
	
	public void close() {
		synchronized(runningLock) {
			this.running = false;
			this.handler = null;
			// The cache is static, so this clears it for every instance, not only this task.
			this.advertisingInfo = null;
		}
	}
	
	/**
	 * Fetches device info as Asynch Task
	 */
	public static GooglePlayServicesTask fetchAdvertisingInfoAsTask(GooglePlayServiceHandler playServiceHandler, Context mContext, String logTag){
		GooglePlayServicesTask task = new GooglePlayServicesTask(playServiceHandler, mContext, logTag);
		try{
           // No parameters are needed. A scheduling failure is only logged, and the task is still
           // returned so the caller can close it.
           RFMAsyncTask.executeOnExecutor(task, new String[0]);  
        }catch(Exception e){
        	if(RFMLog.canLogVerbose()){
				e.printStackTrace();			
			}
        	Map<String, String> data = new WeakHashMap<String, String>();
        	data.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
		   	data.put("error", e.getMessage());
		   	RFMLog.formatLog(LOG_TAG, "error", data, RFMLog.ERR);
        }
		return task;
	}
}
