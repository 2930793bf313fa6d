/*
 * Captures an Activity's screen size, density, status bar height, title bar height and full-screen
 * flag once, at construction, and exposes them as pixel and dp values. The usable-height getters
 * subtract the status and title bars unless the window is full screen. Every dp conversion divides
 * by density and falls back to a pixel value when density is not positive.
 */
package com.syrodex.sdk.ui.mediator;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;

import com.syrodex.util.RFMLog;

/**
 * @hide
 *
 * When initialized, this class studies the current device and screen parameters,
 * and stores the extracted information as read-only values. The height of the
 * usable screen area excluding the status bar and other UI elements is also
 * accessible from here.
 */
class ScreenDisplayMetrics {
    /**
     * Filled once in the constructor; no method changes these fields afterwards.
     */
    private DisplayMetrics displayMetrics;
    private int statusBarHeight;
    private int contentTop;
    private int titleBarHeight;
    private boolean fullScreen;

    protected ScreenDisplayMetrics(Context context) {
        super();
        displayMetrics = MediatorUtils.getDisplayMetrics(context);
        statusBarHeight = MediatorUtils.getStatusBarHeight(context);
        try {
            // Works only when the context is an Activity; any other context throws here, and the
            // catch leaves contentTop at 0. getTop is 0 until the content view has been laid out,
            // which also gives a title bar height of 0.
            contentTop = ((Activity)context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
            if (contentTop > 0) {
                // Whatever lies between the status bar and the content view counts as title bar,
                // e.g. contentTop 168 and statusBarHeight 72 give 96.
                titleBarHeight = contentTop - statusBarHeight;
            } else {
                titleBarHeight = 0;
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            titleBarHeight = 0;
        }
        this.fullScreen = MediatorUtils.isFullscreenWindow(context);
        if(RFMLog.canLogVerbose()) {
            RFMLog.v("ScreenDisplayMetrics", "deviceInfo", "Device Screen details in pixels, width= " + displayMetrics.widthPixels + ", height= " + displayMetrics.heightPixels + ", density= " + displayMetrics.density+ ", Full Screen App= "+ fullScreen + ", Status Bar Height= " + statusBarHeight + ", titleBar Height=" + titleBarHeight);
        }
    }// end of constructor


    protected float getDensity(){ return displayMetrics.density; }

    protected int getWidthPixels(){ return displayMetrics.widthPixels; }

    protected int getHeightPixels(){ return displayMetrics.heightPixels; }

    protected int getWidthDp(){
        return (displayMetrics.density > 0) ? (int)(displayMetrics.widthPixels/displayMetrics.density) : displayMetrics.widthPixels;
    }

    protected int getHeightDp(){
        return (displayMetrics.density > 0) ? (int)(displayMetrics.heightPixels/displayMetrics.density) : displayMetrics.widthPixels;
    }

    protected int getContentTop(){
        return contentTop;
    }

    // It's taken into consideration that this screen might contain a title bar.
    protected int getUsableHeightPixels() {
        if (fullScreen) {
            return displayMetrics.heightPixels;
        }
        // e.g. 1920 - 72 - 96 = 1752 pixels.
        return (displayMetrics.heightPixels - statusBarHeight - titleBarHeight);
    }

    protected int getUsableHeightDp() {
        if (fullScreen) {
            return (displayMetrics.density > 0) ? (int)(displayMetrics.heightPixels/displayMetrics.density) : displayMetrics.heightPixels;
        }
        // The bars are subtracted before dividing, e.g. (1920 - 72 - 96) / 3.0 = 584 dp; the int
        // cast truncates any fraction.
        return (displayMetrics.density > 0) ? (int)((displayMetrics.heightPixels - statusBarHeight - titleBarHeight)/displayMetrics.density) : (displayMetrics.heightPixels - statusBarHeight - titleBarHeight);
    }
}
