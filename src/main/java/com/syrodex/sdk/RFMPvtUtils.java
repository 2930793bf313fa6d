/*
 * Static helpers for the SDK: the device id, display metrics, density-matched PNG icons read from
 * the jar on the class path, decoding of URLs encoded more than once, URL classification, a
 * network check and a class lookup. getBitmap picks a file name from the screen density and passes
 * the class-loader URL to loadBitmapFromJar, which opens that jar and decodes the entry.
 * Process-wide state is a lazily created HTTP context and cookie store, both guarded by the class
 * lock, and a hardware-acceleration flag.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syrodex.util.RFMLog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarFile;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressLint({ "SimpleDateFormat" }) 
public class RFMPvtUtils {
	
	// Returns the Settings.Secure ANDROID_ID string for the device.
	public static String fetchDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	// Reads the metrics of the default display through WindowManager; getBitmap uses their density
	// to pick an icon size.
	protected static DisplayMetrics getDisplayMetrics(Context context) 
	{
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		
		display.getMetrics(dm);
		
		return dm;
	}
	
	// Opens the jar that holds the resource and decodes the named entry. Example: url.getFile() of
	// a jar URL gives file:/data/app/x.jar!/close.png; removing the scheme and cutting at the
	// first ! leaves /data/app/x.jar. Any exception, including the one a null url causes, is
	// printed and the method returns null.
	private static Bitmap loadBitmapFromJar(String resourceName,URL url,String tag) 
    {
    	Bitmap bitmap = null;
    	InputStream inputStream = null;
    	JarFile jarFile = null;
    	
        try 
        {
        	String jarPath = url.getFile();
        	
        	//Have to do this to remove "file:"
        	if(jarPath.startsWith("file:"))
        	{
        		jarPath = jarPath.substring(5);
        	}
        	
        	int jarPathIndex = jarPath.indexOf("!");
        	
        	// Only a ! after index 0 is cut; a path without ! is opened as it stands.
        	if(jarPathIndex > 0)
        	{
        		jarPath = jarPath.substring(0,jarPathIndex);
        	}
        	
        		
        	jarFile = new JarFile(jarPath);
        	
        	inputStream = jarFile.getInputStream(jarFile.getJarEntry(resourceName));
        	bitmap = BitmapFactory.decodeStream(inputStream);
        	jarFile.close();
        }
        catch (Exception exception) 
        {
        	exception.printStackTrace();
        }
        finally 
        {
        	if (inputStream != null) 
        	{
        		try
        		{
        			inputStream.close();
        			inputStream = null;
        		}
        		catch(Exception exception)
        		{
        			if(RFMLog.canLogErr())
        				RFMLog.e(tag, "error", "Exception in laoding bitmap for MBSBrowserView :E:"+exception.getLocalizedMessage());
        		}
            }
        	if (jarFile != null) 
        	{
        		try
        		{
        			jarFile.close();
        		}
        		catch(Exception exception)
        		{
        			if(RFMLog.canLogErr())
        				RFMLog.e(tag, "error", "Exception in laoding bitmap for MBSBrowserView :E:"+exception.getLocalizedMessage());
        		}
        	}
        }
        
        return bitmap;
    }
	
	// Returns the fully decoded URL, or the input unchanged if an exception escapes
	// decodeUrlRepeatedly.
	public static String decodeUrl(String url)
	{
		String returnValue = url;
		
		
		try {
				returnValue = decodeUrlRepeatedly(url);				
		} 
		catch (Exception e) {
			if(RFMLog.canLogVerbose())
			{
				RFMLog.v("RFMPvtUtils", "decodeurl", "Error while trying to decode Url " + url + " error: " + e.getMessage());
			}
		} 		
		
		return returnValue;
		
	}
	
	// Decodes at most five times and stops as soon as a pass changes nothing. Example: a%2520b
	// becomes a%20b, then a b, and the third pass returns a b unchanged, so the loop breaks.
	// URLDecoder also turns + into a space.
	protected static String decodeUrlRepeatedly(String url)
	{
		final int MAX_TRIES = 5;
		String previousDecodeResult = url;
		String decodeResult = url;
		int decodeCount = 0;
		while(decodeCount < MAX_TRIES)
		{
			try 
			{
			
				decodeResult = URLDecoder.decode(previousDecodeResult, "UTF-8");
				if(decodeResult.equals(previousDecodeResult))
				{
					break;
				}
				else
				{
					previousDecodeResult = decodeResult;
				}
			} 
			catch (Exception e) 
			{
				if(RFMLog.canLogErr())
				{
					e.printStackTrace();
				}
				// A malformed escape such as a trailing % makes decode throw; every % is then
				// removed so the next pass can succeed, while decodeResult keeps the last good
				// result.
				if(previousDecodeResult.contains("%"))
				{
					previousDecodeResult = previousDecodeResult.replaceAll("%", "");
				}
			}
			finally
			{
				// Counted in finally so that failing passes also use up one of the five tries.
				decodeCount++;
			}
		}
		
		return decodeResult;
	}
	
	// When isDensityIndependent is set, a density above 2 picks name3x.png, exactly 2 picks
	// name2x.png and anything lower picks name.png; for example, icon close at density 3.0 loads
	// close3x.png. Otherwise name.png is used.
	public static Bitmap getBitmap(Context context,String iconName,boolean isDensityIndependent)
	{
		Bitmap bitmap = null;
        DisplayMetrics displayMetrics = getDisplayMetrics(context);

        String path = "";
        if(!isDensityIndependent)
        {
            path = "" + iconName + ".png";
        }
        else
        {
            if (displayMetrics.density > 2f) {
                path = "" + iconName + "3x.png";
            } 
            else if (displayMetrics.density == 2f) 
            {
                path = "" + iconName + "2x.png";
            }
            else
            {
            	path = "" + iconName + ".png";
            }
        }
        // The class loader locates the PNG; its URL serves only to find the jar, and the entry
        // itself is read by path name.
        URL url = context.getClassLoader().getResource(path);
        bitmap = loadBitmapFromJar(path, url, "ImageUtils");
        
        return bitmap;
	}
	
	// True for the mailto, geo and market prefixes, or for Google Maps and Play Store addresses
	// found anywhere in the string; all checks are case-sensitive.
	protected static boolean isMailOrMapUrl(String url)
	{
		boolean mapOrMail = false;
		
		if(url.startsWith("mailto:") ||  url.startsWith("geo:0,0?q=") || 
				url.startsWith("market://") || url.contains("maps.google.com/maps") ||
				url.contains("play.google.com/store")) {
			mapOrMail = true;
		}
		
		return mapOrMail;
	}
	
	
	// This is a case-sensitive suffix test, so both a.MP4 and a.mp4?x=1 return false.
	protected static boolean isVideoFile(String url) {
		boolean isVideoFile = false;

		if (url.endsWith(".mp4") || url.endsWith(".webm") || url.endsWith(".mpeg") || url.endsWith(".3gp") || url.endsWith(".wmv") || url.endsWith(".avi") || url.endsWith(".mov")) {
			isVideoFile = true;
		}

		return isVideoFile;
	}
	
	// Created lazily and shared by every caller in the process; the synchronized getters stop two
	// threads from creating separate instances.
	private static HttpContext httpContext = null;

	private static CookieStore cookieStore = null;

	public static synchronized HttpContext getHttpContextInstance() {
		if (null == httpContext) {
			httpContext = new BasicHttpContext();
		}
		return httpContext;
	}

	public static synchronized CookieStore getCookieStoreInstance() {
		if (null == cookieStore) {
			cookieStore = new BasicCookieStore();
		}
		return cookieStore;
	}

	/**
	 * Flag to control hardware acceleration from application user.
	 */
	private static boolean hwAccelerationAllowed = false;

	/**
	 * Method returns whether hardware acceleration is allowed.
	 * 
	 * @return true if hardware acceleration is allowed, false otherwise.
	 */
	public static boolean isHwAccelerationAllowed()
	{
		return hwAccelerationAllowed;
	}

	/**
	 * Method sets whether hardware acceleration is allowed.
	 * 
	 * @param hwAccelerationAllowed
	 *            : true to allow hardware acceleration, false otherwise.
	 */
	public static void setHwAccelerationAllowed(boolean hwAccelerationAllowed) {
		RFMPvtUtils.hwAccelerationAllowed = hwAccelerationAllowed;
	}
	
	/**
	 * Method returns the fill-parent layout parameter value, which is the
	 * same on all API levels.
	 * 
	 * @return layoutParam value - ViewGroup.LP.FILL_PARENT or
	 *         ViewGroup.LP.MATCH_PARENT
	 */
	@SuppressWarnings("deprecation")
	public static int getFillParentLP() {
		// FILL_PARENT and MATCH_PARENT have the same value, -1, so both branches give the same
		// layout size.
		return (Build.VERSION.SDK_INT >= 8) ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.MATCH_PARENT;
	}
	
	// Returns true when the app lacks ACCESS_NETWORK_STATE or the connectivity query throws,
	// because the state cannot be read in those cases; otherwise it returns true only when an
	// active network reports that it is connected.
	public static boolean checkNetworkStatus(Context context) {
		boolean enabled = false;

		if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
			enabled = true;
			if(RFMLog.canLogDebug())
			{
				RFMLog.d("RFMPvtUtils","network","No permission to check satus");
			}
		}
		else {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (null != info && info.isConnected()) {
                	enabled = true;
                	if(RFMLog.canLogVerbose())
            		{
                		RFMLog.v("RFMPvtUtils","network","Network available");
            		}
                }
			} catch (Exception ignored) {
				enabled = true;
			}
		}

		return enabled;
	}
	
	// Class.forName throws ClassNotFoundException for an unknown name, which gives false; a
	// successful lookup also initializes the class.
	public static boolean isClassAvailable(String className)
	{
		boolean found = false;
		
		try
		{
			Class<?> classObj = Class.forName(className);
			
			if (classObj != null)
			{
				found = true; 
			}
		}
		catch(Exception e)
		{
			found = false;
		}
		
		return found;
	}
	
}
