/*
 * Holds VAST playback helpers: picking the linear creative's media file whose shape best fits a
 * target size, and checking, hiding or showing the host activity's action bar. Each action bar
 * helper handles the platform bar on API 11 and above, then, through reflection, any bar returned
 * by a getSupportActionBar method on the activity. A static flag records the last successful hide
 * or show, shared across all activities.
 */
package com.syrodex.sdk.vast.views;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import com.syrodex.sdk.vast.elements.InLine;
import com.syrodex.sdk.vast.elements.MediaFile;

import java.util.List;

public class VASTUtils
{
	private static boolean actionBarHidden = false;
	
	/**
	 * Considers only video/mp4 and video/webm; a later file replaces the best only with a strictly
	 * closer aspect ratio, so ties keep the earlier one. Example: target 1280x720 (1.778), 640x480
	 * (1.333) then 854x480 (1.779) picks 854x480. Returns null when nothing qualifies.
	 */
	public static Uri getBestMatchedMediaFileUri(InLine vastInlineObject , int desiredWidth, int desiredHeight)
	{
		List<MediaFile> mediaFileList= vastInlineObject.getCreatives().getLinearCreative().getLinear().getMediaFiles().getMediaFileList();
		MediaFile bestMatchedMediaFile = null;
		if(mediaFileList!=null)
		{
			for(MediaFile m : mediaFileList)
			{
				String type=m.getType();
				if(type.equals("video/mp4") || type.equals("video/webm") )
				{
					if(bestMatchedMediaFile==null)
					{
						bestMatchedMediaFile=m;
					}
					else
					{
						float aspectRatio=(float)desiredWidth/(float)desiredHeight;
						float bestMatchAspectRatio=(float) bestMatchedMediaFile.getWidth() / bestMatchedMediaFile.getHeight();
						float thisMediaFileAspectRatio=(float) m.getWidth() / m.getHeight();
						float bestMatchDiff=Math.abs(bestMatchAspectRatio - aspectRatio);
						float thisMediaFileDiff=Math.abs(thisMediaFileAspectRatio - aspectRatio);

						if(thisMediaFileDiff < bestMatchDiff)
							bestMatchedMediaFile=m;
					}
				}
			}
		}
		if(bestMatchedMediaFile!=null)
		{
			return Uri.parse(bestMatchedMediaFile.getVideoUrl());
		}
		return null;
	}

	public static boolean isActionBarHidden()
	{
		return actionBarHidden;
	}
	
    /**
     * True if either bar is showing; reflection failures such as a missing method are ignored and
     * leave the platform result.
     */
    public static boolean isActivityActionBarShowing(Activity activity){
        boolean shown = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            ActionBar sActionBar = activity.getActionBar();
              if (sActionBar != null && sActionBar.isShowing())
                shown =true;}
        try{
            Object sSupportActionBar =activity.getClass().getMethod("getSupportActionBar").invoke(activity);
            if ((Boolean)sSupportActionBar.getClass().getMethod("isShowing").invoke(sSupportActionBar))
                shown =true;}
        catch (Exception ignored){}
         return shown;}

    /**
     * The flag turns true if either bar was hidden.
     */
    public static void hideActivityActionBar(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            ActionBar sActionBar = activity.getActionBar();
            if(sActionBar != null){
                sActionBar.hide();
                actionBarHidden = true;}}
        try{
            Object sSupportActionBar =activity.getClass().getMethod("getSupportActionBar").invoke(activity);
            sSupportActionBar.getClass().getMethod("hide").invoke(sSupportActionBar);
            actionBarHidden = true;}
             catch (Exception ignored){}}

    /**
     * The flag turns false if either bar was shown.
     */
    public static void showActivityActionBar(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                ActionBar sActionBar = activity.getActionBar();
                if(sActionBar != null){
                     sActionBar.show();
                         actionBarHidden = false;}}
        try
        {
            Object sSupportActionBar =activity.getClass().getMethod("getSupportActionBar").invoke(activity);
             sSupportActionBar.getClass().getMethod("show").invoke(sSupportActionBar);
             actionBarHidden = false;}
          catch (Exception ignored){}
	}	
}
