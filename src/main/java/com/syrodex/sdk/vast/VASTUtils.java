/*
 * Chooses which VAST media file to play and toggles an Activity's action bar around ad display,
 * and also holds shared constants and lookup maps for VAST settings. Media selection filters
 * InLine media files down to progressive mp4 or webm. It then keeps the file whose aspect ratio is
 * closest to the requested size, breaking ties by the highest bitrate the device allows. The
 * action bar helpers act on both the framework action bar and, through reflection, any support
 * action bar, and record the last hide or show in one static flag shared by all callers.
 */
package com.syrodex.sdk.vast;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.syrodex.sdk.vast.elements.InLine;
import com.syrodex.sdk.vast.elements.MediaFile;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides some utility methods related to VAST
 */
public class VASTUtils {
    /**
     * Shared across all activities: true after the last successful hide, false after the last
     * successful show, and false before either is called.
     */
    private static boolean actionBarHidden=false;
    private static String logTag = "Vast";

    /**
     * Returns null when inLine is null, when no media file qualifies, or when the chosen URL fails
     * validation or parsing.
     */
    public static Uri getBestMatchedMediaFileUri (InLine inLine, int width, int height, Context context) {

        MediaFile bestMediaFile = null;
        if (inLine == null) {
            return null;
        }
        List<MediaFile> mediafileList = inLine.getCreatives().getLinearCreative().getLinear().getMediaFiles().getMediaFileList();
        int maxBitRate = RFMUtils.getMaxBitrateForVideo(context);
        if (mediafileList != null) {
            for(MediaFile mediaFile: mediafileList) {
                String delivery = mediaFile.getDelivery();
                // Files with no delivery attribute are still considered; only files naming a
                // delivery other than progressive are skipped.
                if (delivery != null && !delivery.equalsIgnoreCase(DELIVERY_PROGRESSIVE)) {
                    if(RFMLog.canLogVerbose()) {
                        RFMLog.v(logTag, "adRequestStatus", "Skipping Streaming type Media file from VAST response");
                    }
                    continue;
                }
                String type = mediaFile.getType();
                if(type.equals("video/mp4") || type.equals("video/webm")){
                    // The first qualifying file is kept whatever its bitrate. A later file
                    // replaces it only by matching the target aspect ratio better, or equally well
                    // with a higher bitrate.
                    if(bestMediaFile == null){
                        bestMediaFile = mediaFile;
                    } else {
                        // e.g. a 1280x720 target gives 1.778, so a 640x360 file (1.778, diff 0)
                        // beats a 640x480 file (1.333, diff 0.444).
                        float idealAspectRatio = (float)width/height;
                        float currentAspectRatio = ((float)bestMediaFile.getWidth()/bestMediaFile.getHeight());
                        float newAspectRatio = ((float)mediaFile.getWidth()/mediaFile.getHeight());
                        float currentAspectRatioDiff = Math.abs(currentAspectRatio - idealAspectRatio);
                        float newAspectRatioDiff = Math.abs(newAspectRatio - idealAspectRatio);
                        int currentBitrate = bestMediaFile.getBitrateAsInt();
                        if(newAspectRatioDiff < currentAspectRatioDiff){
                            bestMediaFile = mediaFile;
                        } else if( newAspectRatioDiff == currentAspectRatioDiff ){
                            //If same aspect ratio, we compare bitrates.  We want the best bitrate we can use
                            int newBitrate = mediaFile.getBitrateAsInt();
                            try {
                                if (RFMLog.canLogVerbose()) {
                                    RFMLog.v(logTag, "adRequestStatus", " C ="+ newBitrate + " | best " + currentBitrate  + " | max = " + maxBitRate);
                                }
                                // A higher bitrate wins only if it stays within the device
                                // maximum, e.g. with a max of 2000 a 1500 file replaces a 1000
                                // one, but a 2500 file does not.
                                if(newBitrate > currentBitrate && newBitrate <= maxBitRate ){
                                    bestMediaFile = mediaFile;
                                }
                            }catch (Exception e){
                                if(RFMLog.canLogVerbose()){
                                    e.printStackTrace();
                                }
                            }
                            
                        }
                    }
                }
            }
        }
        if (bestMediaFile != null) {
            try {
                // Any exception from validation or parsing returns null instead of propagating.
                return Uri.parse(RFMUtils.validateURL(bestMediaFile.getVideoUrl()));
            } catch (Exception e) {
                return null;
            }
        } else if(RFMLog.canLogDebug()){
            RFMLog.d(logTag, "adRequestStatus", "Failed to obtain a media file from VAST response");
        }
        return null;
    }

    public final static int PLAYBACK_SOUNDON = 1;
    public final static int PLAYBACK_SOUNDOFF = 2;

    public final static String VAST_SKIP = "skipEnabled";
    public final static String VAST_SKIP_OFFSET = "skipOffset";
    public final static String VAST_PLAYBACK = "playback";

    public final static int VAST_SKIP_ENABLED = 1;
    public final static int VAST_SKIP_DISABLED = 0;
    public final static int DEFAULT_SKIP_OFFSET = 0;
    public final static int DEFAULT_MAXDURATION = 30;

    /**
     * Pairs each supported MIME type with a string code; the protocol and delivery maps below
     * follow the same pattern.
     */
    public static Map<String, String> supportedMIMES = new HashMap<String, String>();
    static {
        supportedMIMES.put("video/mp4", "1");
        supportedMIMES.put("video/webm","2");
    }

    public static Map<String, String> supportedProtocols = new HashMap<String, String>();
    static {
        supportedProtocols.put("Vast 2.0", "2");
        supportedProtocols.put("VAST 2.0 Wrapper","5");
    }

    public static Map<String, String> supportedDelivery = new HashMap<String, String>();
    static {
        supportedDelivery.put("progressive", "2");
    }

    public final static String BOXING_ALLOWED="1";

    public final static String DELIVERY_PROGRESSIVE="progressive";

    public static boolean isActionBarHidden(){
        return actionBarHidden;
    }

    /**
     * Returns true if either the framework action bar or a support action bar is showing. The
     * framework check runs only on Honeycomb and later.
     */
    public static boolean isActivityActionBarShowing(Activity activity){
        boolean isActionbarShowing = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                isActionbarShowing = true;
            }
        }
        //check for support action bar
        try {
            // Reflection reaches getSupportActionBar on activities that define it. A missing
            // method, a null bar or any invoke failure is swallowed and leaves the framework
            // result unchanged.
            Method m = activity.getClass().getMethod("getSupportActionBar");
            Object actionBar = m.invoke(activity);
            Method m1 = actionBar.getClass().getMethod("isShowing");
            if ((Boolean)m1.invoke(actionBar)) {
                isActionbarShowing = true;
            }
        }catch(Exception ignored){}

        return isActionbarShowing;
    }
    /**
     * Hides the framework bar and any support bar; the static flag becomes true if either hide
     * call succeeds.
     */
    public static void hideActivityActionBar(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
                actionBarHidden = true;
            }
        }
        //check for support action bar
        try {
            Method m = activity.getClass().getMethod("getSupportActionBar");
            Object actionBar = m.invoke(activity);
            Method m1 = actionBar.getClass().getMethod("hide");
            m1.invoke(actionBar);
            actionBarHidden = true;
        }catch(Exception ignored){

        }
    }

    /**
     * Mirror of hideActivityActionBar: shows both bars and sets the flag to false if either show
     * call succeeds.
     */
    public static void showActivityActionBar(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
                actionBarHidden = false;
            }
        }
        //check for support action bar
        try {
            Method m = activity.getClass().getMethod("getSupportActionBar");
            Object actionBar = m.invoke(activity);
            Method m1 = actionBar.getClass().getMethod("show");
            m1.invoke(actionBar);
            actionBarHidden = false;
        }catch(Exception ignored){
        }
    }
}
