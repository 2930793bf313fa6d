/*
 * Captures a view's rendered drawing cache as a bitmap, shrinks it to at most 800 pixels wide, and
 * keeps it in one of three static slots chosen by image id. The getters read those slots, and
 * cleanSnapshotMemory clears them all. Capture is synchronized, but the getters and the clear
 * method are not.
 */
package com.syrodex.sdk.adissue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.syrodex.util.RFMLog;

public class AdIssueUtil {
    private static String logTag = "AdIssueUtil";

    public static final String INTERSTITIAL_IMG = "interstitial.png";
    public static final String BANNER_IMG = "banner.png";
    public static final String FULLSCREEN_IMG = "fullscreen.png";

    private static Bitmap bannerSnapshot;
    private static Bitmap interstitialSnapshot;
    private static Bitmap fullscreenSnapshot;

    public static Bitmap getBannerSnapshot() {
    	return bannerSnapshot;
    }

    public static Bitmap getInterstitialSnapshot() {
    	return interstitialSnapshot;
    }

    public static Bitmap getFullscreenSnapshot() {
    	return fullscreenSnapshot;
    }

    /**
     * Returns false for a null view or when storing throws; otherwise true, even when no bitmap
     * was produced.
     */
    public static synchronized boolean captureSnapshot(final ViewGroup v, final String imageId) {
		boolean result = false;
		int width = 800;
		int height = 600;
		if (RFMLog.canLogVerbose()) {
	    	RFMLog.v(logTag, "adQuality", "Into captureSnapshot for image Id  = " + imageId);
		}
	
		if (v == null) {
	    	if (RFMLog.canLogVerbose()) {
	    		RFMLog.v(logTag, "adQuality", "No view available for a snapshot");
			}
			return false;
		}
	
		View view = v;
		Bitmap bitmap = null;
		// The drawing cache must be on for getDrawingCache to render the view; it is turned off
		// again once the copy is taken.
		view.setDrawingCacheEnabled(true);
		
		try {
	    	if (view.getDrawingCache(true) != null) {
	    		bitmap = Bitmap.createBitmap(view.getDrawingCache(true));
	    	} 
		} catch (Exception e) {
		    if (RFMLog.canLogVerbose()) {
		    	e.printStackTrace();
		    }
	    	bitmap = null;   
		}
	
		if (bitmap == null) {
	    	if (RFMLog.canLogVerbose()) {
	    		RFMLog.v(logTag, "adQuality", "Bitmap is null, running low in memory");
	    	}
		}
		
		view.setDrawingCacheEnabled(false);
		try {
			// A failed downscale keeps the unscaled snapshot
			try {
				// Scales only when both sides exceed 800x600, keeping the aspect ratio; for
				// example, 1600x1200 gives overFlow 800, factor 0.5 and height 600, so the result
				// is 800x600.
				if( (bitmap != null) && ((bitmap.getWidth() > width) && (bitmap.getHeight()) > height )) {
			    	int overFlow = bitmap.getWidth() - width;
			    	float factor = overFlow / (float)bitmap.getWidth();
			    	height = (int) (bitmap.getHeight() - bitmap.getHeight() * factor);
			    	if(height <= 0 ) {
			    		height = bitmap.getHeight();
			    		width = bitmap.getWidth();
			    	}
			    	bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
				}
			} catch (Exception e) {
				if (RFMLog.canLogDebug()) {
					e.printStackTrace();
				}
			}
			// Any id other than the fullscreen and interstitial names, including an unknown one,
			// fills the banner slot; a null bitmap empties that slot.
			if (imageId.equals(AdIssueUtil.FULLSCREEN_IMG)) {
		    	fullscreenSnapshot = bitmap;
			} else if (imageId.equals(AdIssueUtil.INTERSTITIAL_IMG)) {
		    	interstitialSnapshot = bitmap;
			} else {
		    	bannerSnapshot = bitmap;
			}
			result = true;
			bitmap = null;
		} catch (Exception e) {
	    	e.printStackTrace();
		} finally {
			bitmap = null;
		}
	
		return result;
    }

    /**
     * Drops the static references so the bitmaps can be garbage collected.
     */
    public static void cleanSnapshotMemory() {
		fullscreenSnapshot = null;
		interstitialSnapshot = null;
		bannerSnapshot = null;
    }

}
