/*
 * Keeps one bitmap per snapshot slot (banner, interstitial, fullscreen) in static fields.
 * captureSnapshot fills a slot, the getters read it, and clear resets all three. A capture copies
 * a view's drawing cache, shrinks large images to 800 px wide, and stores the result in the slot
 * chosen by the image id.
 */
package com.syrodex.sdk.adissue;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.syrodex.util.RFMLog;

class SnapshotStore
{
	private static Bitmap banner=null,interstitial=null,fullscreen=null;
	private static String logTag="AdIssueUtil";
	
	static Bitmap getBanner()
	{
		return banner;
	}

	static Bitmap getInterstitial()
	{
		return interstitial;
	}

	static Bitmap getFullscreen()
	{
		return fullscreen;
	}
	
	
	/**
	 * Any id other than the two named files fills the banner slot. A failed capture stores null in
	 * its slot, replacing an older image, and still returns true; false comes only from a null
	 * view or a thrown exception such as a null id.
	 */
	synchronized static boolean captureSnapshot(ViewGroup viewBelow,String imageId)
	{
		final int MAX_WIDTH = 800;
		final int MAX_HEIGHT = 600;
		if(RFMLog.canLogVerbose()) RFMLog.v(logTag, "adQuality", "Into captureSnapshot for image Id  = "+imageId);
		
		if(viewBelow == null)
		{
			if(RFMLog.canLogVerbose()) RFMLog.v(logTag, "adQuality", "No view available for a snapshot");
			return false;
		}
		boolean ret=false;
		
		Bitmap bitmap = null;
		// Get the background screenshot
		viewBelow.setDrawingCacheEnabled(true);
		try 
		{
			if(viewBelow.getDrawingCache(true) == null)
			{
				bitmap = null;
			}
			else
			{
				// Copied so the image stays usable after the drawing cache is disabled below.
				bitmap = Bitmap.createBitmap(viewBelow.getDrawingCache(true));
			}
		} 
		catch (Exception e)
		{
			if(RFMLog.canLogVerbose()) e.printStackTrace();
			bitmap = null;
		}
		
		if(bitmap == null)
		{
			if(RFMLog.canLogVerbose())RFMLog.v(logTag, "adQuality","Bitmap is null, running low in memory");
		}
		viewBelow.setDrawingCacheEnabled(false);
		try
		{
			try
			{
				// resize the bitmap
				if(bitmap != null && bitmap.getWidth() > MAX_WIDTH && bitmap.getHeight() > MAX_HEIGHT)
				{
					float reduction = ((float) (bitmap.getWidth() - MAX_WIDTH)) / bitmap.getWidth();
					int newWidth = MAX_WIDTH;
					int newHeight = (int) (bitmap.getHeight() - bitmap.getHeight() * reduction);
					if(newHeight <= 0)
					{
						newHeight = bitmap.getHeight();
						newWidth = bitmap.getWidth();
					}
					bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
				}
			}
			catch (Exception e) 
			{
				if(RFMLog.canLogDebug()) e.printStackTrace();
			} 
			if(imageId.equals("fullscreen.png"))
			{
				fullscreen = bitmap;
			}
			else if (imageId.equals("interstitial.png")) 
			{
				interstitial = bitmap;
			}
			else 
			{
				banner = bitmap;
			}
			ret=true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}



	static void clear()
	{
		fullscreen=null;
		interstitial=null;
		banner=null;
	}
}
